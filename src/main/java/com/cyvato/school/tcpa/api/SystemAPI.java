/*
 * Wraps the portal's HTTP endpoints and a few device and local-database queries behind one shared
 * object. Most portal calls follow the same path: build parallel key and value lists, pack them
 * with DataWrapper into an array of tag/value objects, POST with MakePostRequest, then read
 * "status" and one payload field from the JSON reply. Lookups by query string use MakeRequest
 * instead, which retries GET up to three times. Failures are logged and turned into an empty
 * string or false, never thrown, except for database open errors. The user-data checks copy the
 * first stored site row into the static CyvaToSiteInfo fields that getUserId and the request
 * builders then read.
 */
package com.cyvato.school.tcpa.api;

import android.content.Context;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.cyvato.school.tcpa.HttpToolkit;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.WebDAVSite;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemAPI {
    private static final String tag = "SystemAPI";
    /**
     * Lazily created shared instance; reset() clears it so the next getInstance() call builds a
     * fresh object with a new database helper.
     */
    private static SystemAPI instance = null;
    HashMap<String, Object> temp = new HashMap<String, Object>();
    private String avatarAPI =  "/api/avatar_request.php";
    private String GCMAPI   =   "/api/gcm_request.php";
    private String PN2ALL_API = "/api/pn2all_request.php";
    private String quotaAPI = "/api/used.php";
    /**
     * Ends in "action=", so each caller appends the action name and then its own "&userId=" or
     * "&userEmail=" parameter.
     */
    private String UserInfoAPI = "/api/user_info_request.php?action=";
    /**
     * Ends in "hashKey=", so unRegistGCM appends the key directly as the query value.
     */
    private String unRegistGcmAPI = "/api/gcm_request.php?action=delDevice&hashKey=";
    /**
     * Replaced on every openDataBase call; only the user-data checks use it, after opening.
     */
    private DataBaseHelper myDBHelper;
    
    public static SystemAPI getInstance() {
	if( instance == null)
	    instance = new SystemAPI();
	return instance;
    }

    public static void reset() {
	if( instance != null )
	    instance = null;
    }

    public String getAvatarAPI() {
	// getUserId may perform a network lookup when the stored username is an email address.
	String userId = getUserId();
	// Builds the per-user avatar path under the portal, e.g. user "u42" gives PORTAL_URI +
	// "/avatar/u42".
	String API = "" + CyvaToEnv.PORTAL_URI + "/avatar/"+userId;
	Log.i("SettingsView", "api: " + API);
	return API;
    }

    /**
     * 向 avatar API 送出 put 請求
     * @return  avatar URI (http)
     */
    public String avatarSubmit() {
	String userId = getUserId();
	// The POST body carries action=put and the resolved userId.
	String API = CyvaToEnv.PORTAL_URI + avatarAPI;
	Log.i("SettingsView", "avatarSubmit api: " + API);
	String avatarURI = "";
	try {
	    ArrayList<String> keys = new ArrayList<String>();
	    ArrayList<String> value = new ArrayList<String>();
	    String response = "";
	    JSONArray dataArray = new JSONArray();

	    keys.add("action");
	    value.add("put");

	    keys.add("userId");
	    value.add(userId);

	    dataArray = DataWrapper(keys, value);
	    // MakePostRequest returns "" on transport failure, so the JSON parse below fails and the
	    // method falls back to returning "".
	    response = MakePostRequest(API, dataArray).trim();
	    try {
		JSONObject j = new JSONObject(response);
		String stts = "" + j.getString("status");
		// Matches any status text containing "success"; only then is the "avatar" field read,
		// otherwise the empty default is returned.
		if( stts.contains("success")) {
		    avatarURI = "" + j.getString("avatar");
		}
	    }
	    catch(Exception e) {
		Log.w(tag, "拆解 JSON 失敗, " + e.getMessage());
	    }
	}
	catch(Exception e) {
	    Log.w(tag, "submit avatar failed, " + e.getMessage());
	}
	return avatarURI;
    }

    /**
     * 將 GCM regId 註冊到 portal
     * @param regId GCM 回應的 regId
     * @return boolean
     */
    public boolean sendRegID(String hashKey, String regId) {
	// The userId is resolved before the empty-regId check, so a lookup may still happen even when
	// no request is sent.
	String userId = getUserId();
	String API = CyvaToEnv.PORTAL_URI + GCMAPI;
	boolean flag = false;

	// An empty regId skips the request entirely and the method returns false; a null regId is not
	// checked here and reaches the request body as is.
	if( "".equals(regId)) {
	    Log.w(tag, "regId 空白, 放棄 send request");
	}
	else {
	    Log.d(tag, "submit gcm regId = " + regId);
	    ArrayList<String> keys = new ArrayList<String>();
	    ArrayList<String> value = new ArrayList<String>();
	    String response = "";
	    JSONArray dataArray = new JSONArray();
	    keys.add("action");
	    value.add("setDevice");

	    keys.add("hashKey");
	    value.add(hashKey);

	    keys.add("deviceId");
	    value.add(regId);

	    keys.add("userId");
	    value.add(userId);

	    try {
		dataArray = DataWrapper(keys, value);
		// Four fields are posted in order: action=setDevice, hashKey, deviceId (the regId) and
		// userId.
		response = MakePostRequest(API, dataArray).trim();
		JSONObject j = new JSONObject(response);
		String stts = "" + j.getString("status");
		if( stts.contains("success")) {
		    flag = true;
		}
	    }
	    catch(Exception e) {
		Log.w(tag, "紀錄 regId 失敗, " + e.getMessage());
	    }
	    
	}
	return flag;
    }

    /**
     * 送出 GCM msgId 進行 ACK 確認 (改用 GET method)
     * @param msgId msgId
     * @return 是否成功
     */    
    public boolean sendMsgACKByGet(String hashKey, String msgId) {
        // Starts true and is cleared on a non-success status or any exception, so false means the
        // acknowledgement was not confirmed.
        boolean flag = true;

	String text = "";
	Log.i(tag, "msgId:" + msgId);
	String API = "";

	// A msgId prefixed with "all" targets the PN2ALL endpoint and loses only its first "all", e.g.
	// "all123" is sent as "123"; other ids go to the GCMAPI endpoint unchanged.
	if (msgId.startsWith("all")) {
	    msgId = msgId.replaceFirst("all", "");
	    API = CyvaToEnv.PORTAL_URI + PN2ALL_API;
	} else {
	    API = CyvaToEnv.PORTAL_URI + GCMAPI;
	}

	Log.i(tag, "msgId:" + msgId);
	Log.i(tag, "API:" + API);

	// Both values are inserted into the query string without URL encoding.
	API += String.format("?action=updateJob&hashKey=%s&msgId=%s", hashKey, msgId);

	try {
	    HttpToolkit tk = new HttpToolkit();
	    // A single GET attempt, unlike MakeRequest, which retries.
	    text = tk.trustAllHost(API);
	    int statusCode = tk.statusCode;
	    Log.d(tag, "response : "+text);
	    Log.d(tag, "status Code "+statusCode);

	    JSONObject j = new JSONObject(text);
	    String stts = "" + j.getString("status");
	    if( !stts.contains("success")) {
		flag = false;
	    }
	} catch(Exception e) {
	    Log.i(tag, "訊息 ACK 失敗, " + e.getMessage());
	    flag = false;
	}

	return flag;
    }

    /**
     * 送出 GCM msgId 進行 ACK 確認
     * @param msgId msgId
     * @return 是否成功
     */    
    public boolean sendMsgACK(String hashKey, String msgId) {
	// userId is resolved here but not included in the posted fields below.
	String userId = getUserId();
	String API = CyvaToEnv.PORTAL_URI + GCMAPI;
	boolean flag = false;

	// Same endpoint selection as sendMsgACKByGet: an "all" prefix routes to PN2ALL and is stripped
	// once.
	if (msgId.startsWith("all")) {
	    msgId = msgId.replaceFirst("all", "");
	    API = CyvaToEnv.PORTAL_URI + PN2ALL_API;
	} else {
	    API = CyvaToEnv.PORTAL_URI + GCMAPI;
	}
	Log.i(tag, msgId);
	Log.i(tag, API);
	String response = "";
	ArrayList<String> keys = new ArrayList<String>();
	ArrayList<String> value = new ArrayList<String>();
	JSONArray dataArray = new JSONArray();

	keys.add("action");
	value.add("updateJob");

	keys.add("hashKey");
	value.add(hashKey);

	keys.add("msgId");
	value.add(msgId);

	try {
	    dataArray = DataWrapper(keys, value);
	    // Posts action=updateJob with hashKey and msgId; the result is true only when the reply's
	    // status contains "success".
	    response = MakePostRequest(API, dataArray).trim();
	    JSONObject j = new JSONObject(response);
	    String stts = "" + j.getString("status");
	    if( stts.contains("success")) {
		flag = true;
	    }
	}
	catch(Exception e) {
	    Log.w(tag, "訊息 ACK 失敗, " + e.getMessage());
	}
	return flag;
    }

    /**
     * 取消註冊GCM
     * @return boolean
     */
    public boolean unRegistGCM(String hashkey) {
    	// The hash key is appended raw to the query, so callers must pass a URL-ready value.
    	String API = CyvaToEnv.PORTAL_URI + unRegistGcmAPI + hashkey;
    	boolean flag = false;
    	
    	Log.i(tag, "unRegistGCM api: " + API);
    	try {
    	    String text = "";
	    HttpToolkit tk = new HttpToolkit();
	    // One GET attempt; any exception, including an unparseable reply, leaves the result false.
	    text = tk.trustAllHost(API);
    	    int statusCode = tk.statusCode;
    	    Log.d(tag, "response : "+text);
    	    Log.d(tag, "status Code "+statusCode);

    	    JSONObject j = new JSONObject(text);
    	    String stts = "" + j.getString("status");
    	    if( stts.contains("success")) {
    		flag = true;
    	    }
    	    
    	}
    	catch(Exception e) {
    	    Log.i(tag, "訊息 取消註冊GCM 失敗, " + e.getMessage());
    	}
    	return flag;
    }
        
    /**
     * 取得帳號的空間總量
     * @return user space quota
     */
    public String getUserQuota() {
	// Delegates to getUserSpace with the "quota" key of the reply.
	return getUserSpace("quota");
    }

    /**
     * 取得帳號已經使用的空間
     * @return user space size
     */	
    public String getUserUsed() {
	// Delegates to getUserSpace with the "size" key of the reply.
	return getUserSpace("size");
    }
    
    /**
     * 取得帳號使用空間資訊
     * option: size, quota
     * @return user space's info (size or quota)
     */	
    public String getUserSpace(String option) {
	String userId = getUserId();
	Log.i(tag, "userId: " + userId);
	String API = CyvaToEnv.PORTAL_URI + quotaAPI;
	String response = "";

	ArrayList<String> keys = new ArrayList<String>();
	ArrayList<String> value = new ArrayList<String>();
	JSONArray dataArray = new JSONArray();

	keys.add("username");
	value.add(userId);

	try {
	    // The body has a single field, username, carrying the resolved userId.
	    dataArray = DataWrapper(keys, value);
	    response = MakePostRequest(API, dataArray).trim();
	    Log.i(tag, "getUserSpace result: " + response);
	    try {
		JSONObject j = new JSONObject(response);
		// Returns whatever value sits under the requested key as a string; a missing key throws
		// and is turned into "".
		response = ("" + j.get(option).toString());
	    }
	    catch(Exception e) {
		// Resets the raw reply so callers never see unparsed text on failure.
		response = "";
		Log.w(tag, "拆解 JSON 失敗, " + e.getMessage());
	    }
	} catch(Exception e) {
	    // Reached if the reply is null when trimmed; response then stays "".
	    Log.w(tag, "取得空間總量失敗, " + e.getMessage());
	}
	return response;
    }

    /**
     * 取得指定 userId 的使用者 nickname
     * @param username 欲取得 nicknmame 的 userId (portal's account)
     * @return nicknmame 字串
     */
    public String getUserNickname(String username) {
	String nickname = "";
	try {
	    // username is appended without URL encoding, unlike the email lookup below.
	    String url = CyvaToEnv.PORTAL_URI + UserInfoAPI + "getUserNickname&userId=" + username;
	    String result = MakeRequest(url);
	    try {
		JSONObject j = new JSONObject(result);
		String status = j.getString("status");
		// Requires the status to equal "success" exactly, stricter than the contains check used by
		// the POST methods.
		if( "success".equals(status)) {
		    nickname = j.getString("message");
		}
		else {
		    Log.w(tag, "status = " + status);
		}
	    }
	    catch(Exception e) {
		Log.w(tag, "解析 JSON 失敗, " +e.getMessage());
	    }
	}
	catch(Exception e) {
	    Log.w(tag, "取得 nickname 失敗, " + e.getMessage());
	}
	return nickname;
    }

    /**
     * 取得指定 userId 的使用者 email
     * @param userId 欲取得 email 的 userId (portal's account)
     * @return user email 帳號
     */
    public String getUserEmail(String userId) {
	String email = "";
	try {
	    // Same request and status rules as getUserNickname, with the email read from the "message"
	    // field.
	    String url = CyvaToEnv.PORTAL_URI + UserInfoAPI + "getUserEmail&userId=" + userId;
	    String result = MakeRequest(url);
	    try {
		JSONObject j = new JSONObject(result);
		String status = j.getString("status");
		if( "success".equals(status)) {
		    email = j.getString("message");
		}
		else {
		    Log.w(tag, "status = " + status);
		}
	    }
	    catch(Exception e) {
		Log.w(tag, "解析 JSON 失敗, " +e.getMessage());
	    }
	}
	catch(Exception e) {
	    Log.w(tag, "取得使用者信箱失敗, " + e.getMessage());
	}	
	return email;
    }

    /**
     * 取得指定 email 的使用者 userId
     * @param email 欲取得 userId 的 email 帳號
     * @return userId 字串
     */
    public String getUserIdByEmailEX(String email) {
	String userId = "";
	try {
	    // The email is URL-encoded as UTF-8 before being placed in the query.
	    String url = CyvaToEnv.PORTAL_URI + UserInfoAPI + "getUserIdByEmail&userEmail=" + URLEncoder.encode(email, "UTF-8");
	    String result = MakeRequest(url);
	    try {
		JSONObject j = new JSONObject(result);
		String status = j.getString("status");
		if( "success".equals(status)) {
		    userId = j.getString("message");
		}
		else {
		    Log.w(tag, "status = " + status);
		}
	    }
	    catch(Exception e) {
		Log.w(tag, "解析 JSON 失敗, " +e.getMessage());
	    }	    
	}
	catch(Exception e) {
	    Log.w(tag, "取得使用者帳號失敗, " + e.getMessage());
	}
	return userId;
    }

    /**
     * Returns false unless a reply parses with status exactly "success", in which case the boolean
     * "message" field is returned; any parse failure also yields false.
     */
    public boolean isPaidUser(String email) {
	boolean stts = false;
	try {
	    String url = ""
		    + CyvaToEnv.PORTAL_URI + UserInfoAPI + "isPaidUser&userId=" + email;
	    String result = "";

	    try {
		JSONObject j = new JSONObject(result);
		String status = j.getString("status");
		if( "success".equals(status)) {
		    stts = j.getBoolean("message");
		}
		else {
		    stts = false;
		    Log.w(tag, "status = " + status);
		}
	    }
	    catch(Exception e) {
		Log.w(tag, "解析 JSON 失敗, " +e.getMessage());
	    }
	}
	catch(Exception e) {
	    Log.w(tag, "取得付費狀態失敗, " + e.getMessage());
	}
	return stts;
    }

    /**
     * 取得指定 email 的使用者 userId
     * @param email 欲取得 userId 的 email 帳號
     * @return userId 字串
     */
    public String getUserIdByEmail(String email) {
	String userid = "";
	try {
	    String API = CyvaToEnv.PORTAL_URI + "/api/uid.php?email="+Uri.encode(email);
	    // Rewrites every remaining "+" in the built URL to "%2B" before sending.
	    API = API.replace("+", "%2B");
	    String response = MakeRequest(API);
	    // The trimmed reply body itself is taken as the userId, with no JSON parsing; a failed
	    // request yields "".
	    userid = response;
	}
	catch(Exception e) {
	    Log.w(tag, "取得 userId 失敗, " + e.getMessage());
	}
	return userid;
    }

    /**
     * 取得指定 userId(username) 的使用者 email
     * @param username 欲取得 email 的 username (portal's account)
     * @return user email 字串
     */
    public String getUserEmailById(String username) {
	String email = "";
	try {
	    String API = CyvaToEnv.PORTAL_URI + "/api/uemail.php?username="+username;
	    // As with getUserIdByEmail, the raw reply body is the result.
	    email = MakeRequest(API);
	}
	catch(Exception e) {
	    Log.w(tag, "取得 user email 失敗, " + e.getMessage());
	}
	return email;
    }
    
    /**
     * 取得 userId
     * @return userId
     */
    public String getUserId() {
	// Reads the static username loaded by hasUserData or isUserDataSame; it must be set before
	// this call.
	String username = CyvaToSiteInfo.USERNAME;
	if( username.lastIndexOf("@") != -1 ) {
	    username = getUserIdByEmail( username );
	}
	return username;
    }

    /**
     * 是否連上網路
     * @param Context context
     * @return boolean
     */
    public boolean isConnected(Context context) {
	boolean flag = false;
	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo info = cm.getActiveNetworkInfo();
	// True only when an active network exists and reports itself available.
	if( info != null && info.isAvailable() ) {
	    flag = true;
	}
	return flag;
    }

    public String getAndroidID(Context context) {
	String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	return android_id;    	
    }

    public String getMacAddress(Context context) {
	String address = "";
	try {
	    WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	    // Any exception from the service or connection info yields "".
	    address = wifiInfo.getMacAddress();
	}
	catch(Exception e) {
	    Log.w(tag, "取得 address 失敗, " + e.getMessage());
	}
	return address;
    }
    
    /**
     * 以 MD5 算法取得 CheckSum
     * @param String 要算 checksum 的字串
     * @return String checksum
     */
    public String getMD5(String s) {
	String response = "";
	try {
	    MessageDigest dig = MessageDigest.getInstance("MD5");
	    // Hashes the bytes of the platform default charset, so the same text can hash differently
	    // on devices with other defaults.
	    dig.update(s.getBytes());
	    byte[] messageDigest = dig.digest();
	    StringBuffer hexString = new StringBuffer();
	    for (int i=0; i < messageDigest.length; i++)
		hexString.append(Integer.toHexString(0xFF & messageDigest[i]));    	    
	    response = hexString.toString();
	}
	catch(Exception e) {
	    Log.w(tag, "取得 MD5 hash 失敗, " + e.getMessage());
	}
	return response;
    }
    
    /**
     * 以 CRC32 算法取得 CheckSum
     * @param String 要算 checksum 的字串
     * @return String checksum
     */
    public String getCRC(String text) {
	String ret = "";
	try {
	    CRC32 crc = new CRC32();
	    crc.update(text.getBytes());
	    // The CRC is written in decimal, not hex, as a value from 0 to 4294967295.
	    ret = ""+crc.getValue();
	    while (ret.length() < 8) ret = "0" + ret;
	    // Keeps only the first eight decimal digits, e.g. 1234567890 becomes "12345678".
	    ret = ret.substring(0, 8);
	}
	catch(Exception e) {
	    Log.w(tag, "取得 checksum 失敗, " + e.getMessage());
	}
	return ret;
    }
    
    /**
     * 對指定的 url 用 GET method 得到回應字串 (最多嘗試 3 次)
     * @param s url
     * @return 回應字串
     */  
    private String MakeRequest(String s) {
	String API = s;
	String response = "";   	    
			
	try {
	    String text = "";
	    int statusCode = -1;
	    int count = 0;
	    HttpToolkit tk = new HttpToolkit();
	    
	    // Retries while the toolkit still reports statusCode -1, for at most three calls; any
	    // other status code, including an error code, ends the loop.
	    while ( statusCode == -1 && count < 3 ) {
		text = tk.trustAllHost(API);
		statusCode = tk.statusCode;
		count++;
	    }
		
	    Log.d(tag, "response : "+text);
	    Log.d(tag, "status Code "+statusCode);
	    // Trimmed here, so callers of MakeRequest get trimmed text while MakePostRequest callers
	    // trim themselves.
	    response = text.trim();
		
	}catch(Exception e) {
	    Log.w(tag, "backup plan failed : " + e.getMessage());
	}
	return response;
    }
    
    /**
     * 對指定的 url 用 POST method 得到回應字串
     * @param s url
     * @param JSONArray json 格式的參數陣列
     * @return 回應字串
     */    
    public String MakePostRequest(String s, JSONArray jsonArray) {
	String API = s;
	Log.i(tag,	"url: " + s);		
	String response = "";   	    
			
	try {
	    HttpToolkit tk = new HttpToolkit();
	    String text = "";
	    // A single POST attempt; the reply is returned untrimmed and "" on any exception.
	    text = tk.send_post_multi(API, jsonArray);
	    int statusCode = tk.statusCode;
	    Log.d(tag, "response : "+text);
	    Log.d(tag, "status Code "+statusCode);
	    response = text;
	}catch(Exception e) {
	    Log.w(tag, "streaming post request failed, " + e.getMessage());
	}
	return response;
    }

    /**
     * POST 對伺服器的陣列資料打包
     * @param keys 每個欄位代號
     * @param value 每個欄位的內容
     * @return 因 POST 需要而封裝好的 JSONArray
     */    
    private JSONArray DataWrapper(ArrayList<String> keys, ArrayList<String> value) {
	JSONArray array = new JSONArray();
	// Keys and values are paired by index; mismatched list sizes produce an empty array rather
	// than a partial one.
	if( keys.size() == value.size() ) {
	    try {
		for( int i=0; i<keys.size(); i++ ) {
		    String key = keys.get(i);
		    String val = value.get(i);
		    JSONObject obj = ObjectWrapper(key, val);
		    // e.g. keys [action, userId] with values [put, u1] yield
		    // [{"tag":"action","value":"put"},{"tag":"userId","value":"u1"}].
		    array.put(obj);
		}
	    }
	    catch(Exception e) {
		Log.w(tag, "封裝過程出現問題, " + e.getMessage());
	    }
	}
	else {
	    String rt = keys.size() + ", value = " + value.size();
	    Log.w(tag, "警告, 資料與標籤數量不一致, 停止 JSON Array 封裝, key = " + rt);
	}
	return array;
    }
    
    /**
     * POST 對伺服器的物件打包
     * @param key 欄位代號
     * @param value 內容
     * @return 因 POST 需要而封裝好的 JSONObject
     */    
    private JSONObject ObjectWrapper(String key, String value) {
	// field name
	String name = "tag";
	// Every posted field uses the fixed property names "tag" and "value", which the endpoints
	// read.
	String val = "value";
	JSONObject obj = new JSONObject();
	try {
	    obj.put(name, key);
	    obj.put(val, value);
	}
	catch(Exception e) {
	    Log.w(tag, "JSONObject 封裝失敗, " + e.getMessage());
	}
	return obj;
    }

    /**
     * 判斷 sqlite 是否有一筆或以上的使用者資料可用
     * @param Context context
     * @return 是否含有一筆或以上的使用者資料
     */    
    public boolean hasUserData(Context context) {
	boolean flag = false;
	// Opens or creates the database first; errors there are thrown, not caught.
	openDataBase(context);
	List<WebDAVSite> objects = myDBHelper.getSites();
	if( objects.size() == 0 ) {
	    flag = false;
	}
	else {
	    // Only the first stored site is used; its fields overwrite the static session values that
	    // getUserId and the portal requests read.
	    CyvaToSiteInfo.PHONE_NUM = objects.get(0).getDisplayName();
	    CyvaToSiteInfo.URL = objects.get(0).getUrl();
	    CyvaToSiteInfo.USERNAME = objects.get(0).getUsername();
	    CyvaToSiteInfo.PASSWORD = objects.get(0).getPassword();
	    CyvaToSiteInfo.ID = objects.get(0).getId();
	    CyvaToSiteInfo.LIST_SORT = objects.get(0).getListSortType().toInt();
	    CyvaToSiteInfo.ANIMATION_STATE = objects.get(0).getAnimationState();
	    flag = true;
	}
	return flag;
    }

    /**
     * 判斷 sqlite 是否有一筆或以上的使用者資料可用, 且與 userId 相同 (userId 為空或 error 時視為相同)
     * @param Context context
     * @param newUid 使用者帳號
     * @param password 密碼
     * @return 是否符合
     */    
    public boolean isUserDataSame(Context context, String newUid, String password) {
    	boolean flag = false;
    	openDataBase(context);
    	List<WebDAVSite> objects = myDBHelper.getSites();
    	
    	if( objects.size() == 0 ) {
    	    flag = false;
    	}
    	else {
    	    // An empty, null or "error" uid (case-insensitive) counts as a match, as does one
    	    // equal to the currently loaded username, compared before that field is overwritten.
    	    if ( newUid == null || newUid.equals("") || newUid.toLowerCase().equals("error") || CyvaToSiteInfo.USERNAME.equals(newUid))  {
	        CyvaToSiteInfo.PHONE_NUM = objects.get(0).getDisplayName();
	        CyvaToSiteInfo.URL = objects.get(0).getUrl();
	        CyvaToSiteInfo.USERNAME = objects.get(0).getUsername();

	        // Takes the password passed in rather than the stored one, unlike hasUserData.
	        CyvaToSiteInfo.PASSWORD = password;
	        CyvaToSiteInfo.ID = objects.get(0).getId();
	        CyvaToSiteInfo.LIST_SORT = objects.get(0).getListSortType().toInt();
	        CyvaToSiteInfo.ANIMATION_STATE = objects.get(0).getAnimationState();
	        flag = true; 
    	    }
    	    else
    	    	flag = false;
    	}
    	return flag;
    }
    
    /**
     * 判斷 sqlite user table與新的一樣, 不進行update動作
     * @param Context context
     * @param newUid 使用者帳號
     * @param password 密碼
     * @return 是否符合
     */ 
    public boolean isUserDataSameNotModified(Context context, String newUid, String password) {
    	boolean  flag = false;
    	openDataBase(context);
    	List<WebDAVSite> objects = myDBHelper.getSites();
	
    	if( objects.size() == 0 ) {
    	    flag = false;
    	}
    	else {
    	    // Same matching rule as isUserDataSame, but no static session fields are written.
    	    if ( newUid == null || newUid.equals("") || newUid.toLowerCase().equals("error") || CyvaToSiteInfo.USERNAME.equals(newUid))  {
    	        flag =true; 
    	    }
    	    else
    	        flag =false;
    	}
    	return flag;
    }
    
    /**
     *    Create,open local database
     */
    private void openDataBase(Context context) {
	// A new helper is taken on each call and replaces the previous one in myDBHelper.
	myDBHelper = DataBaseHelper.newInstance(context);
	try {
	    // Must run before openDataBase so the database exists; an IOException here becomes an
	    // unchecked Error.
	    myDBHelper.createDataBase();
	}
	catch(IOException ioe) {
	    throw new Error("Unable to create database");
	}

	try {
	    myDBHelper.openDataBase();
	}
	catch(SQLException sqle) {
	    // SQLException here is unchecked and is passed straight to the caller.
	    throw sqle;
	}
    }    

}
