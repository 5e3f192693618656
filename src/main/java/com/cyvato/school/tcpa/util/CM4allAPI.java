/*
 * Wraps a web portal's HTTP API for an Android client. Each method builds a GET query on
 * CyvaToEnv.PORTAL_URI (or on the media gateway), sends it, and turns the JSON or plain-text reply
 * into HashMap lists, booleans or strings for screens. Most instance methods first resolve the
 * user id through getUserId, which itself calls the portal when CyvaToSiteInfo.USERNAME holds an
 * "@", so one public call can cost two round trips. Sending usually tries DefaultHttpClient first;
 * when that throws, the same URL goes through MakeRequest, which retries via HttpToolkit up to
 * three times. Failures are logged and become empty lists, "", false, null or 0 instead of
 * exceptions.
 */
package com.cyvato.school.tcpa.util;

import android.net.Uri;
import android.util.Log;

import com.cyvato.school.tcpa.HttpToolkit;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.CustomSSLSocketFactory;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Apart from the fixed endpoint strings, methods keep nothing between calls. Each builds its own
 * URL and client, so calls depend on each other only through getUserId and the global settings in
 * CyvaToEnv and CyvaToSiteInfo.
 */
public class CM4allAPI {
	/**
	 * Evaluated once, when the class is first loaded, so DataBaseHelper must already be able to
	 * answer GetDomainInfo at that moment. If the map lacks "PORTAL_URI", string concatenation
	 * turns the missing value into the text "null".
	 */
	private static String CYVATO_ROOT = DataBaseHelper.getInstance().GetDomainInfo().get("PORTAL_URI")+"/api/used.php?username=";
	/**
	 * The shared object handed out by getInstance; null until the first call, and null again after
	 * reset.
	 */
	private static CM4allAPI instance = null;
	private int isConnect_time;
	
	/**
	 * Endpoint fragments appended to CyvaToEnv.PORTAL_URI. The two ending in "?" need a full
	 * "action=..." pair added next. The others already end in "action=" and need only the action
	 * name, e.g. RecycleAPI + "getRecycleList&userId=...".
	 */
	String MessageCenter_API = "/api/notification_request.php?";
	String ShortURL_API = "/api/publicshare_request.php?";
	String RecycleAPI = "/api/recycle_request.php?action=";
	String groupshareAPI = "/api/groupshare_request.php?action=";
	String contactAPI = "/api/contact_request.php?action=";
	String systemGroupAPI = "/api/system_group_request.php?action=";
	
	/**
	 * Creates the object on the first call and returns that same object afterwards, until reset
	 * clears it.
	 */
	public static CM4allAPI getInstance(){
		if(instance == null)
			instance = new CM4allAPI();
		return instance;
	}
	/**
	 * Only drops the static reference. Callers that still hold the old object keep using it, and
	 * the next getInstance builds a fresh one.
	 */
	public static void reset(){
		if(instance != null){
			instance = null;
		}
	}
	private CM4allAPI(){
	}
	
	public String getWebDAVAccount(String account, String password) throws MalformedURLException, ParserConfigurationException, SAXException, IOException {
		createPostData(account, password);
		return "";
	} 
	
	/**
	 * Returns the "size" value from used.php as text, or "" when the HTTPS POST or the JSON parse
	 * fails. The request body is the single form field that createPostData builds from the
	 * account.
	 */
	public static String getCurrentUsedSpace(String account, String password) throws MalformedURLException, ParserConfigurationException, SAXException, IOException {
     	String s_q = "size";
		String postData = createPostData(account, password);
		String API = CyvaToEnv.PORTAL_URI+"/api/used.php?username=";
		return getResultFromURL(API, postData, s_q);
	} 

	/**
	 * Same request to the same endpoint as getCurrentUsedSpace, but reads the "quota" key of the
	 * reply instead of "size".
	 */
	public static String getCurrentProductName(String account, String password) throws MalformedURLException, ParserConfigurationException, SAXException, IOException {
     	String s_q = "quota";
		String postData = createPostData(account, password);
		String API = CyvaToEnv.PORTAL_URI+"/api/used.php?username=";
		return getResultFromURL(API, postData, s_q);
	} 
	/**
	 * Form-encodes the account as a single field, e.g. account "a b@x" gives "username=a+b%40x".
	 * UTF-8 is a charset every Java platform must support, so the catch is not reached in
	 * practice. A null account makes URLEncoder throw NullPointerException, which is not caught
	 * here.
	 */
	private static String createPostData(String account, String password) {
		String data ="";
		try {
			data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(account, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return data;
	}
	/**
	 * Fetches the system-wide group list, which needs no user id, from an object whose "result"
	 * array holds systemGroupName and systemGroupId. Each entry becomes a map with GROUP_NAME,
	 * GROUP_ID and CHECKBOX "gone", the same keys getGroups produces. The HTTP status is only
	 * logged, so an error-page body goes to the JSON parser and yields an empty list. A bad entry
	 * midway keeps the entries added before it.
	 */
	public ArrayList<HashMap<String, Object>> GetSystemGroups(){
		
		String content = CyvaToEnv.PORTAL_URI+systemGroupAPI+"getSystemGroupList";
		String result;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(content);
			HttpResponse response = client.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			Log.d("debug_tag", status + " status = "+ retSrc);
			result = retSrc.trim();
		} catch (Exception e) {
			Log.w("debug_tag","get system group list failed : "+e.getMessage());
			// The direct client threw (for example no connection, or a URL it cannot parse), so
			// the same URL is sent again through MakeRequest. MakeRequest's "" on failure then
			// leads to an empty list.
			result = MakeRequest(content);
		}
		ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();
		
		try {
			JSONObject jObj  = new JSONObject(result);
			JSONArray plain = jObj.getJSONArray("result");
			for(int i=0;i<plain.length();i++){
				JSONObject item = plain.getJSONObject(i);

				String groupname = item.getString("systemGroupName");
				String groupid = item.getString("systemGroupId");
				
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("GROUP_NAME", groupname);
				res.put("GROUP_ID", groupid);
				res.put("CHECKBOX","gone");
				contacts.add(res);
			}
			return contacts;
			
		} catch (Exception e) {
			Log.w("debug_tag","get group list JSON decode failed : " + e.getMessage());
		}
		return contacts;
	}
	/**
	 * Lists the contacts of one system group, passed as the dpid query value exactly as given,
	 * without encoding. Entries are read from the object's "result" array into NICKNAME, ACCOUNT,
	 * optional EMAIL and CHECKBOX "gone".
	 */
	public ArrayList<HashMap<String, Object>> GetSystemGroupContact(String groupId){
		String content = CyvaToEnv.PORTAL_URI+systemGroupAPI+"getContactListBySystemGroupId&dpid="+groupId;
		
		String result;
		try
		{
			
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(content);
			Log.v("debug_tag","content = "+request.getURI());
			HttpResponse response = client.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			Log.d("debug_tag", status + " status = "+ retSrc);
			result = retSrc.trim();
		}catch (Exception e){
			Log.w("debug_tag","plan a failed : "+e.getMessage());
			result = MakeRequest(content);
		}
		
		ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();
		
		// MakeRequest returns "" after its own failures, and the direct path can also yield an
		// empty body. Both cases skip the parse and give an empty list.
		if(!"".equals(result)){
			try {
				JSONObject jObj  = new JSONObject(result);
				JSONArray plain = jObj.getJSONArray("result");
				for(int i=0;i<plain.length();i++){
					JSONObject item = plain.getJSONObject(i);

					String nickname = item.getString("nickname");
					String contact = item.getString("contact");
					
					HashMap<String, Object> res = new HashMap<String, Object>();
					res.put("NICKNAME", nickname);
					res.put("ACCOUNT", contact);
					// email is optional. getString throws JSONException for a missing key, which
					// is swallowed here, so the contact is kept without an EMAIL entry.
					try{
						String email = item.getString("email");
						res.put("EMAIL", email);
					}catch(Exception e){}
					res.put("CHECKBOX","gone");
					contacts.add(res);
				}
				return contacts;
				
			} catch (Exception e) {
				Log.w("debug_tag","get contact in system group "+ groupId + " failed");
				Log.w("debug_tag","reason : " + e.getMessage());
			}
		}
		return contacts;
	}
	
	/**
	 * Queries the media gateway for a group-shared file's source path and only logs the returned
	 * fileName. Nothing is returned, and every failure is reduced to a log line.
	 */
	public void APItest(String userName, String password, String folderName, String fileName){
		String url = "https://media.example/sapi/media_gateway.php?";
		url += "action=getGroupSharedSourcePath&userId="+userName;
		try {
			url += "&dir="+URLEncoder.encode(folderName,"UTF-8");
			url += "&fileName="+URLEncoder.encode(fileName,"UTF-8");
			// URLEncoder encodes a space as "+" and a literal "+" as "%2B", so this swap changes
			// only spaces. For example, folder "my docs" becomes "my+docs" and then "my%20docs".
			url = url.replace("+", "%20");
			Log.v("dubug_tag","url = "+url);
			String result = MakeRequest(url);
			JSONObject object = new JSONObject(result);
			String temp = ""+object.getString("fileName");
			Log.v("debug_tag","filename = "+temp);
		} catch (Exception e) {
			Log.w("debug_tag","錯誤, "+e.getMessage());
		}
		
	}
	
	/**
	 * Builds the gateway AudioServlet URL for a file and returns the body the gateway sends for
	 * it, with all whitespace removed. Returns "" when the probe never answers 200 or anything
	 * throws.
	 */
	public String createPlayURI(String userName, String password, String folderName, String fileName, Boolean player){
		String TAG = "createPlayURI";
		String inputID = userName;
		String inputPassword = password;
		String result = "";
		
	    // The password, dir and fileName are URL-encoded; the user id is appended as given.
	    String downloadURL = CyvaToEnv.GATEWAY_PATH+"AudioServlet?user="+inputID+"&password="+URLEncoder.encode(inputPassword);
		try {
			downloadURL += "&dir="+URLEncoder.encode(folderName,"UTF-8");
			downloadURL += "&fileName="+URLEncoder.encode(fileName,"UTF-8");
			
			String API = downloadURL;
			String checkURL = "http://" + CyvaToEnv.GATEWAY_URL + ":8080/ok.html"; 

			// status starts at -1 so the loop runs. It ends after three probes, or as soon as
			// HttpToolkit reports any status other than -1. A probe answering 404 therefore stops
			// the loop without fetching, while 200 fetches once and then also stops.
			int status = -1;
	        int count = 0;
	        HttpToolkit tk = new HttpToolkit();
	        // check that the gateway is up before requesting the play URI
	        while(status == -1 && count < 3){
	        	tk.trustAllHost(checkURL);
	        	status = tk.statusCode;
	        	if(status == 200){
	        		// runHttpURL can hand back null, in which case result stays "" even though the
	        		// probe succeeded.
	        		HttpResponse res = HttpToolkit.runHttpURL(API);
	        		if(res != null){
		        		HttpEntity entity = res.getEntity();
			            InputStream instream = entity.getContent();
			            
			            ByteArrayOutputStream content2 = new ByteArrayOutputStream();
				        
				        int readBytes = 0;
				        byte[] sBuffer = new byte[4096];
				        // Copies the whole body in 4096-byte chunks, because a single read can
				        // return fewer bytes than the response holds; -1 marks the end of the
				        // stream.
				        while ((readBytes = instream.read(sBuffer)) != -1) {
				            content2.write(sBuffer, 0, readBytes);
				        }
				        String dataAsString = new String(content2.toByteArray());
				        
			            String r = dataAsString.toString();
			            result = r.replaceAll("\\s+","");
	        		}
			    }
	        	count++;
	        }
		}
		catch (Exception e){
			Log.w(TAG,"網址編碼失敗, "+e.getMessage());
		}
        return result;
	}

	/**
	 * Deletes one notification by its serial number for the current user. Returns true only when
	 * the reply parses and its "status" is exactly "success". An unparsable reply, a missing key
	 * or any other status gives false.
	 */
	public boolean deleteMessage(int sn){
		
		String UserId = getUserId();
		String API;
	    API = CyvaToEnv.PORTAL_URI+MessageCenter_API;
	    boolean ex_result;
		API += "action=delNotification&userId="+UserId;
		API += "&sn="+sn;
		String result = MakeRequest(API);
		
		try {
			JSONObject object = new JSONObject(result);
			String status = object.getString("status");
			if("success".equals(status)){
				ex_result = true;
			}else{
				ex_result = false;
			}
		} catch (Exception e) {
			Log.w("debug_tag","取得刪除結果失敗, "+e.getMessage());
			ex_result = false;
		}
		return ex_result;
		
	}
	
	/**
	 * Turns a "yyyy-MM-dd HH:mm:ss" timestamp, read in the device's default time zone, into a
	 * count plus a unit suffix, using only the largest non-zero unit. Months count as 30 days and
	 * years as 12 of those, i.e. 360 days. Returns null on a parse failure and when less than one
	 * second has passed.
	 */
	public String timeDiffCalc(String createDate){
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	Date create_date = sdf.parse(createDate);
	    	Date now_date = new Date();
	    	
	    	// elapsed time in seconds
	    	long elapsedSeconds = (now_date.getTime() - create_date.getTime()) / 1000;
	    	// Each line divides the running total, so these are whole units since creation. For
	    	// example, 45 days gives elapsedDays 45, elapsedmonth 1 and elapsedYear 0.
	    	long elapsedMinutes = elapsedSeconds / 60;
	    	long elapsedHours = elapsedMinutes / 60;
	    	long elapsedDays = elapsedHours / 24;
	    	long elapsedmonth = elapsedDays / 30;
	    	long elapsedYear = elapsedmonth / 12;
	    	
	    	// Reduces each total to its remainder below the next unit. Continuing the 45-day case,
	    	// elapsedDays becomes 15 and elapsedmonth stays 1, so the month branch is chosen and
	    	// the label starts with "1". Only the chosen unit is shown, so the 15 days are
	    	// dropped.
	    	elapsedSeconds %= 60;
	    	elapsedMinutes %= 60;
	    	elapsedHours %= 24;
	    	elapsedDays %= 30;
	    	elapsedmonth %= 12;
	    	
	    	String result = null;
	    	
	    	// A future timestamp makes every value zero or negative, because Java's % keeps the
	    	// sign. No branch then matches and null is returned, the same as for a difference
	    	// under one second.
	    	if(elapsedYear > 0){
	    		result = elapsedYear+"年前";
	    	}else if(elapsedmonth > 0){
	    		result = elapsedmonth+"月前";
	    	}else if(elapsedDays > 0){
	    		result = elapsedDays+"天前";
	    	}else if(elapsedHours > 0){
	    		result = elapsedHours+"小時前";
	    	}else if(elapsedMinutes > 0){
	    		result = elapsedMinutes+"分鐘前";
	    	}else if(elapsedSeconds > 0){
	    		result = elapsedSeconds+"秒前";
	    	}
	    	return result;
		}catch(Exception e){
			Log.w("debug_tag","轉換日期失敗, "+e.getMessage());
			return null;
		}
	}
	/**
	 * Fetches notifications for the current user. A negative limit leaves the limit parameter out;
	 * any other value, including 0, is sent as given. The first missing key in an entry throws,
	 * ends the loop and keeps the entries read so far. The link value is stored under DIR_PATH.
	 */
	public ArrayList<HashMap<String, Object>> getMessages(int limit){
		String UserId = getUserId();
		String API = CyvaToEnv.PORTAL_URI+MessageCenter_API;
		ArrayList<HashMap<String, Object>> message_list = new ArrayList<HashMap<String, Object>>();
		// Both branches start from the same base and differ only in whether "&limit=" is appended.
		if(limit < 0){
			API = CyvaToEnv.PORTAL_URI+MessageCenter_API;
			API += "action=getNotification&userId="+UserId;
		}else{
			API = CyvaToEnv.PORTAL_URI+MessageCenter_API;
			API += "action=getNotification&userId="+UserId;
			API += "&limit="+limit;
		}
		String result = MakeRequest(API);
		try {
			JSONObject object = new JSONObject(result);
			String result2 = object.getString("notificationList");
			JSONArray list = new JSONArray(result2);
			Log.w("debug_tag","訊息共有 "+list.length()+" 筆");
			for(int i=0;i<list.length();i++){
				HashMap<String, Object> res = new HashMap<String, Object>();
				object = list.getJSONObject(i);
				String sn = ""+object.getString("sn");
				String appId = ""+object.getString("appId");
				String publisher = ""+object.getString("publisher");
				object.getString("uid");
				String message = ""+object.getString("message");
				String link = ""+object.getString("link");
				String readed = ""+object.getString("readed");
				String createDate = ""+object.getString("createDate");
				
				res.put("APP_ID", appId);
				String date = createDate;
				// BRIFE_DATE keeps the first ten characters, which is the "yyyy-MM-dd" part of a
				// full timestamp. A createDate shorter than ten characters throws
				// StringIndexOutOfBoundsException, which ends the loop the same way a missing key
				// does.
				date = date.substring(0, 10);
				res.put("BRIFE_DATE",date);
				
				res.put("SN", sn);
				res.put("PUBLISHER", publisher);
				res.put("MESSAGE", message);
				res.put("DIR_PATH", link);
				res.put("READED", readed);
				res.put("DATE", createDate);
				res.put("CHECKBOX","gone");
				message_list.add(res);
			}
		} catch (Exception e) {
			Log.w("debug_tag","取得訊息失敗, "+e.getMessage());
		}
		return message_list;
	}
	/**
	 * A limit of -1 takes the branch in getMessages that sends no limit parameter.
	 */
	public ArrayList<HashMap<String, Object>> getAllMessages(){
		return getMessages(-1);
	}
	/**
	 * Asks the portal to reset the current user's unread notification count. Returns true only for
	 * a reply whose status is "success".
	 */
	public boolean MarkMessageAsRead(){
		String UserId = getUserId();
		String API = CyvaToEnv.PORTAL_URI+MessageCenter_API;
		
		boolean ex_result ;
		API = CyvaToEnv.PORTAL_URI+MessageCenter_API;
		API += "action=resetNotificationCount&userId="+UserId;
		String result = MakeRequest(API);
		
		try {
			JSONObject object = new JSONObject(result);
			String status = object.getString("status");
			if("success".equals(status)){
				ex_result = true;
			}else{
				ex_result = false;
			}
		} catch (Exception e) {
			Log.w("debug_tag","取得執行狀態失敗, "+e.getMessage());
			ex_result = false;	
		}
		return ex_result;
	}
	/**
	 * Returns the unread count. The count stays 0 when the request fails, when the status is not
	 * "success", or when "count" is not a plain decimal integer: "12" gives 12, but "12.0" throws
	 * NumberFormatException and leaves 0.
	 */
	public int getMessageAmount(){
		String UserId = getUserId();
		String API = CyvaToEnv.PORTAL_URI+MessageCenter_API;
		API = CyvaToEnv.PORTAL_URI+MessageCenter_API;
		API += "action=getNotificationCount&userId="+UserId;
		String result = MakeRequest(API);
		int amount = 0;
		try {
			JSONObject object = new JSONObject(result);
			String status = object.getString("status");
			if("success".equals(status)){
				String temp;
				temp = object.getString("count");
				amount = Integer.parseInt(temp);
				Log.w("debug_tag","notification number = "+amount);
			}
		} catch (Exception e) {
			Log.w("debug_tag","取得訊息數量失敗, "+e.getMessage());
		}
		return amount;
	}
	/**
	 * Deletes the public share whose target equals the given value. target is appended unencoded,
	 * so it must already be valid inside a query string. Returns true only for status "success".
	 */
	public Boolean removeShortURL(String target){
		String UserId = getUserId();
		String API = CyvaToEnv.PORTAL_URI+ShortURL_API;
		
		API = CyvaToEnv.PORTAL_URI+ShortURL_API;
		API += "action=deleteItemByTarget&userId="+UserId;
		API += "&target="+target;
		String result = MakeRequest(API);
		Boolean ex_result;
		try {
			JSONObject object = new JSONObject(result);
			
			String status = object.getString("status");
			if("success".equals(status)){
				ex_result = true;
			}else{
				ex_result = false;
			}
		}catch(Exception e){
			Log.w("debug_tag","取得 JSON 物件失敗, "+e.getMessage());
			ex_result = false;
		}
		
		return ex_result;
	}
	
	/**
	 * Changes the deadline of the share with the given target. deadline is sent exactly as passed,
	 * in whatever format the server expects. Uses the same success rule as removeShortURL.
	 */
	public Boolean updateShortURL(String target, String deadline){
		String UserId = getUserId();
		String API = CyvaToEnv.PORTAL_URI+ShortURL_API;
		
		API = CyvaToEnv.PORTAL_URI+ShortURL_API;
		API += "action=updateDeadlineByTarget&userId="+UserId;
		API += "&target="+target;
		API += "&deadline="+deadline;
		String result = MakeRequest(API);
		Boolean ex_result;
		try {
			JSONObject object = new JSONObject(result);
			String status = object.getString("status");
			if("success".equals(status)){
				ex_result = true;
			}else{
				ex_result = false;
			}
		}catch(Exception e){
			Log.w("debug_tag","取得 JSON 物件失敗, "+e.getMessage());
			ex_result = false;
		}
		
		return ex_result;
	}
	
	/**
	 * Lists the user's public shares. The two labels are prefixed to shortUrl and deadline to make
	 * display strings, e.g. label "Link: " and shortUrl "abc" give SHORTLINK_TITLE "Link: abc".
	 * Every row also carries the account-wide publicShareLimitDays as LIMIT, plus an empty
	 * CHECKBOX where other lists use "gone". Missing top-level keys give an empty list; a bad item
	 * keeps the rows before it.
	 */
	public ArrayList<HashMap<String, Object>> getShortURLList(String short_link_label, String deadline_label){
		String UserId = getUserId();
		String API = CyvaToEnv.PORTAL_URI+ShortURL_API;
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		
		API = CyvaToEnv.PORTAL_URI+ShortURL_API;
		API += "action=getPublicShareManagerList&userId="+UserId;
		String result = MakeRequest(API);
		
		try {
			String payload = result;
			JSONObject object = new JSONObject(payload);
			String temp = object.getString("items");
			String limit = object.getString("publicShareLimitDays");
			object.getString("status");
			JSONArray array = new JSONArray(temp);
			for(int i=0;i<array.length();i++){
				HashMap<String, Object> res = new HashMap<String, Object>();
				JSONObject obj = array.getJSONObject(i);

				String uid_owner = obj.getString("uid_owner");
				String source = obj.getString("source");
				String target = obj.getString("target");
				String createDate = obj.getString("createDate");
				String deadline = obj.getString("deadline");
				String shortUrl = obj.getString("shortUrl");
				
				String dir_path = "";
		    	String file_name = "";
		    	// A failed split leaves DIR_PATH and FILE_NAME as "" but still adds the row with
		    	// its other fields.
		    	try{
		    		JSONObject r = FilePathSplit(source);
		    		dir_path = r.getString("dir_path");
		    		file_name = r.getString("file_name");
		    	}catch(Exception d){
		    		Log.w("debug_tag","拆解 json 失敗, "+d.getMessage());
		    	}
				
				res.put("SOURCE", source);

		    	res.put("FILE_NAME", file_name);
				res.put("DIR_PATH", dir_path);
				res.put("OWNER", uid_owner);
				res.put("TARGET", target);
				res.put("CREATE_DATE", createDate);
				res.put("DEADLINE", deadline);
				res.put("SHORTLINK", shortUrl);
				res.put("LIMIT", limit);
				res.put("SHORTLINK_TITLE",short_link_label+shortUrl);
				res.put("DEADLINE_TITLE",deadline_label+deadline);
				res.put("CHECKBOX","");
				
				list.add(res);
				
			}

	
		}catch(Exception e){
			Log.w("debug_tag","取得 JSON 物件失敗, "+e.getMessage());
			
		}
		
		return list;
	}
	
	/**
	 * Looks up who owns a group-shared folder. folderName is URL-encoded; userId is appended as
	 * given. The reply is expected to be a JSON array; an unparsable reply or an entry without
	 * uid_owner leaves the result "".
	 */
	public String getOwnerID(String userId, String folderName){
		String key = "uid_owner";
		String url = CyvaToEnv.PORTAL_URI+CyvaToEnv.GROUPSHARED_GET_OWNER_ID_API+"?action=getGroupShareOwner&userId="+userId+"&folder="+URLEncoder.encode(folderName);
		String result = MakeRequest(url);
		String ownerId = "";		
		Log.i("here", "userID: "+userId);
		Log.i("here", "folderName: "+folderName);
		Log.i("here", "url: "+url);
		Log.i("here", "result: "+result);
		try {
			JSONArray arr = new JSONArray(result);
			JSONObject object = null;
			// the owner is taken from the last entry
			for (int i = 0; i < arr.length(); i++) {
				object = arr.getJSONObject(i);
			}
			// With an empty array, object stays null, so ownerId remains "".
			if (object != null) {
				ownerId = object.getString(key);
			}
		} catch (JSONException e) {
			Log.w("debug_tag","取得 JSON 物件失敗"+e);
		}
		Log.i("here", "ownerId: "+ownerId);
		return ownerId;
	}
	
    /**
     * 將檔案路徑拆解
     * @param source file path
     * @return JSONObject containing dir_path and file_name
     */
    public JSONObject FilePathSplit(String source){
    	// Splits a path at its last "/" into dir_path and file_name. "/a/b.txt" gives "/a" and
    	// "b.txt"; "/b.txt" gives an empty dir, which becomes "/"; "/a/" gives "/a" and "". With
    	// no "/" at all, "b.txt" is used for both keys. A null source throws inside the outer try,
    	// so an empty object comes back, and the callers' getString then throws, which they catch.
    	JSONObject object = new JSONObject();
    	try{
    		int split_index = source.lastIndexOf("/");
    		String dir_path,file_name;
    		if(split_index != -1){
	    		dir_path = source.substring(0, split_index);
	    		if("".equals(dir_path))
	    			dir_path = "/";
	    		file_name = source.substring(split_index+1,source.length());
    		}else{
    			dir_path = source;
    			file_name = source;
    		}
    		try{
    			object.put("dir_path", dir_path);
    			object.put("file_name", file_name);
    		}catch(Exception k){
    			Log.w("debug_tag","JSON 處理失敗, "+k.getMessage());
    		}
		}catch(Exception e){
			Log.w("debug_tag","路徑處理失敗"+e.getMessage());
		}
    	return object;
    	
    }


	/**
	 * Returns the short URL for a source path, creating the public share first when the lookup
	 * says the item is not shared. Only spaces and "+" are escaped here; every other character of
	 * src goes into the query as given.
	 */
	public String getShortURL(String src){
		String UserId = getUserId();
		String API = CyvaToEnv.PORTAL_URI+ShortURL_API;
		src = src.replace(" ", "%20");
		src = src.replace("+", "%2B");
		
		API = CyvaToEnv.PORTAL_URI+ShortURL_API;
		API += "action=getMySharedItemBySourceInDealine&userId="+UserId;
		API += "&source="+src;
		String result = MakeRequest(API);
		// Any reply containing the text "Is Not Shared" switches to insertMyItem, and that second
		// reply is the one parsed below; otherwise the lookup reply itself is parsed.
		if(result.lastIndexOf("Is Not Shared") != -1){
			// not shared yet, publish it first
			API = CyvaToEnv.PORTAL_URI+ShortURL_API;
			API += "action=insertMyItem&userId="+UserId;
			API += "&source="+src;
			result = MakeRequest(API);
		}else{
			Log.v("debug_tag","已分享");
		}
		
		// On success, result becomes the bare shortUrl value. If parsing fails, result still holds
		// the raw reply, which is returned unchanged unless it contains "error". For example, a
		// reply "error: no file" gives "".
		try {
			JSONObject object = new JSONObject(result);
			result = ""+object.getString("shortUrl");
			Log.v("debug_tag","short url = "+result);
		}catch(Exception e){
			Log.w("debug_tag","取得 JSON 物件失敗");
		}
		if(result.lastIndexOf("error") != -1){
			result = "";
		}
		return result;
	}
	
	/**
	 * Same lookup-then-insert flow as getShortURL, but returns the whole parsed reply object so
	 * callers can read more than shortUrl. An unparsable reply yields an empty JSONObject.
	 */
	public JSONObject getShortURLAndDeadline(String src){
		String UserId = getUserId();
		String API = CyvaToEnv.PORTAL_URI+ShortURL_API;
		JSONObject object = new JSONObject();
		
		src = src.replace(" ", "%20");
		src = src.replace("+", "%2B");
		
		API = CyvaToEnv.PORTAL_URI+ShortURL_API;
		API += "action=getMySharedItemBySourceInDealine&userId="+UserId;
		API += "&source="+src;
		String result = MakeRequest(API);
		if(result.lastIndexOf("Is Not Shared") != -1){
			// not shared yet, publish it first
			API = CyvaToEnv.PORTAL_URI+ShortURL_API;
			API += "action=insertMyItem&userId="+UserId;
			API += "&source="+src;
			result = MakeRequest(API);
		}else{
			Log.v("debug_tag","已分享");
		}
		
		try {
			object = new JSONObject(result);
			result = ""+object.getString("shortUrl");
		}catch(Exception e){
			Log.w("debug_tag","取得 JSON 物件失敗");
		}
		if(result.lastIndexOf("error") != -1){
		}
		return object;
	}
	
	/**
	 * Sends a GET through HttpToolkit.trustAllHost, retrying while the toolkit's statusCode stays
	 * -1, with at most three attempts in all. The body of the last attempt is returned trimmed,
	 * whatever its status. Any exception during the attempts or the trim gives "". Most other
	 * methods use this as their second route after the direct client throws.
	 */
	public String MakeRequest(String URL){
		String API = URL;
		String result = "";
    	try {
    		
			int status = -1;
	        int count = 0;
	        HttpToolkit tk = new HttpToolkit();
	        
			String resp = "";
	        
	        while(status == -1 && count < 3){
        		resp = tk.trustAllHost(API);
	        	status = tk.statusCode;
	        	count++;
	        }
	        
        	Log.d("debug_tag", "response : " + resp);
        	Log.d("debug_tag", "status Code " + status);
        	
    		result = resp.trim();
    		
    	}catch(Exception k){
	        Log.w("debug_tag","backup plan failed : "+k.getMessage());
	    }
    	return result;
	}
	
	/**
	 * Posts the JSONArray through HttpToolkit.send_post_multi in a single attempt, with no retry,
	 * and returns the body untrimmed; gives "" if anything throws. convertReq calls it and trims
	 * the reply itself.
	 */
	public String MakePostRequest(String url, JSONArray array){
		String API = url;
		String result = "";
	    try {
			
	    	HttpToolkit tk = new HttpToolkit();
	    	
	    	String resp = tk.send_post_multi(API, array);
    		int status = tk.statusCode;

    		Log.d("debug_tag", "response : " + resp);
	    	Log.d("debug_tag", "status Code " + status);
	    	result = resp;
	    	
	    }catch(Exception e) {
	      Log.w("debug_tag", "streaming post request failed, "+e.getMessage());
	    }
	    
	    return result;
		
	}
	
    /**
     * Moves one item into the recycle bin; dir and src get only spaces and "+" escaped. The
     * reply's returnArray must hold "success" and "error" arrays. The move counts as done only
     * when success has at least one entry and error has none: success ["/a.txt"] with error []
     * gives true, while [] with [] gives false. A missing key or a parse failure gives false.
     */
    public Boolean moveToRecycle(String dir, String src){
		Boolean isOK = false;
		String UserId = getUserId();
		String API = CyvaToEnv.PORTAL_URI+RecycleAPI;
		dir = dir.replace(" ", "%20");
		dir = dir.replace("+", "%2B");
		src = src.replace(" ", "%20");
		src = src.replace("+", "%2B");
		
		API += "moveToRecycle&userId="+UserId+"&dir="+dir+"&src="+src;
		String result = MakeRequest(API);
		try {
			JSONObject object = new JSONObject(result);
			
			JSONObject retArray = object.getJSONObject("returnArray");

			String temp = retArray.getString("success");
			JSONArray success = new JSONArray(temp);
			
			for(int i=0;i<success.length();i++){
				Log.i("debug_tag",i+" "+success.get(i).toString());
			}

			temp = retArray.getString("error");
			JSONArray failed = new JSONArray(temp);
			for(int i=0;i<failed.length();i++){
				Log.w("debug_tag",i+" "+failed.get(i).toString());
			}
			
			isOK = success.length() > 0 && failed.length() == 0 ? true : false;
			
		}catch(Exception e){
			Log.w("debug_tag","JOSNObject decode failed");
			isOK = false;
		}
		return isOK;

	}
	
	/**
	 * Lists the recycle bin. Each row keeps the server's originPath and recycledDate, which
	 * ItemModified and ItemsModified later send back. Each row also gets TITLE_PATH and FILE_NAME,
	 * split from originPath for display.
	 */
	public ArrayList<HashMap<String, Object>> GetRecycleList(){
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		String UserId = getUserId();
		String API = CyvaToEnv.PORTAL_URI+RecycleAPI;
		
		API += "getRecycleList&userId="+UserId;
		String result;
		try
		{
			// new URI rejects characters that are illegal in a URI with URISyntaxException, which
			// sends the request down the MakeRequest route instead. setURI then applies that same
			// parsed value to the request.
			URI test = new URI(API);
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(API);
			request.setURI(test);
			HttpResponse response = client.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			Log.d("debug_tag", status + " status = "+ retSrc);
			result = retSrc.trim();
		}catch (Exception e){
			Log.w("debug_tag","plan a failed : "+e.getMessage());
			result = MakeRequest(API);
		}
		try {
			JSONObject object = new JSONObject(result);
			
			String temp = object.getString("recycleList");
			JSONArray array = new JSONArray(temp);
			for(int i=0;i<array.length();i++){
				HashMap<String, Object> res = new HashMap<String, Object>();
				JSONObject attr = array.getJSONObject(i);
				String originPath = attr.getString("originPath");
				String recycledDate = attr.getString("recycledDate");
				res.put("ORIGIN_PATH", originPath);
				res.put("RECYCLED_DATE", recycledDate);
				res.put("CHECKBOX","gone");
				
				String dir_path = "";
		    	String file_name = "";
		    	try{
		    		JSONObject r = FilePathSplit(originPath);
		    		dir_path = r.getString("dir_path");
		    		file_name = r.getString("file_name");
		    	}catch(Exception k){
		    		Log.w("debug_tag","拆解 json 失敗, "+k.getMessage());
		    	}
		    	
		    	res.put("TITLE_PATH", dir_path);
		    	res.put("FILE_NAME", file_name);
		    	
				list.add(res);
			}
		}catch(Exception e){
			Log.w("debug_tag","JOSNObject decode failed");
		}
		return list;
	}

	/**
	 * Restores ("restore") or permanently deletes ("remove") one recycle-bin row, using the
	 * ORIGIN_PATH and RECYCLED_DATE of a map from GetRecycleList. A missing key turns into the
	 * text "null" through concatenation. Any other type leaves the action name empty, and the
	 * request is still sent. Returns true only when status is "success" and result is the string
	 * "true".
	 */
	public Boolean ItemModified(String type,HashMap<String, Object> payload){
		String UserId = getUserId();
		String path = ""+payload.get("ORIGIN_PATH");
		String date = ""+payload.get("RECYCLED_DATE");
		
		String API = CyvaToEnv.PORTAL_URI+RecycleAPI;
		
		if("restore".equals(type)){
			// Only originPath is URL-encoded; recycledDate is appended exactly as GetRecycleList
			// received it.
			API += "revertRecycle&userId="+UserId+"&originPath="+URLEncoder.encode(path);
			API += "&recycledDate="+date;
		}else if("remove".equals(type)){
			API += "deleteRecycle&userId="+UserId+"&originPath="+URLEncoder.encode(path);
			API += "&recycledDate="+date;
		}
		Log.v("debug_tag","url = "+API);
		String result = MakeRequest(API);
		Boolean isOK = false;
		
		try {
			JSONObject object = new JSONObject(result);
			String status = object.getString("status");
			if("success".equals(status)){
				String temp = object.getString("result");
				isOK = "true".equals(temp) ? true : false;
			}else{
				isOK = false;
			}
		}catch(Exception e){
			Log.w("debug_tag","JOSNObject decode failed");
			isOK = false;
		}
		return isOK;
	}
	
	/**
	 * Empties the whole recycle bin for the current user. Uses the same status and result rule as
	 * ItemModified.
	 */
	public Boolean clearRecycleBin(){
		Boolean isOK = false;
		String UserId = getUserId();
		String API = CyvaToEnv.PORTAL_URI+RecycleAPI;
		String result;
		API += "cleanUpRecycle&userId="+UserId;
		
		try
		{
			URI test = new URI(API);
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(API);
			request.setURI(test);
			HttpResponse response = client.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			Log.d("debug_tag", status + " status = "+ retSrc);
			result = retSrc.trim();
		}catch (Exception e){
			Log.w("debug_tag","plan a failed : "+e.getMessage());
			result = MakeRequest(API);
		}
		try {
			JSONObject object = new JSONObject(result);
			String status = object.getString("status");
			if("success".equals(status)){
				String temp = object.getString("result");
				isOK = "true".equals(temp) ? true : false;
			}else{
				isOK = false;
			}
		}catch(Exception e){
			Log.w("debug_tag","JOSNObject decode failed");
			isOK = false;
		}

		return isOK;
	}
	
	/**
	 * Restores or deletes several recycle-bin rows in one request. Paths and dates are joined with
	 * "|" in matching order, so the n-th path pairs with the n-th date.
	 */
	public ArrayList<String> ItemsModified(String type,ArrayList<HashMap<String, Object>> payload){
		ArrayList<String> success_list = new ArrayList<String>();
		String originPath = "&originPath=";
		String recycledDate = "&recycledDate=";
		String UserId = getUserId();
		String API = CyvaToEnv.PORTAL_URI+RecycleAPI;
		
		if("restore".equals(type)){
			API += "revertSelectedRecycle&userId="+UserId;
		}else if("remove".equals(type)){
			API += "deleteSelectedRecycle&userId="+UserId;
		}
		
		try {
			for(HashMap<String, Object> res : payload){
	        	// Two rows give "&originPath=/a|/b|" and "&recycledDate=d1|d2|". The next lines
	        	// cut at the last "|", leaving "/a|/b" and "d1|d2". An empty payload has no "|",
	        	// so substring(0, -1) throws and nothing is sent.
	        	originPath += res.get("ORIGIN_PATH")+"|";
	        	recycledDate += res.get("RECYCLED_DATE")+"|";
	        }
        	originPath = originPath.substring(0, originPath.lastIndexOf("|"));
        	recycledDate = recycledDate.substring(0, recycledDate.lastIndexOf("|"));
	        API += originPath+recycledDate;
	        Log.v("debug_tag","url = "+API);
	        String result = MakeRequest(API);
	        Log.v("debug_tag","result = "+result);
		}catch(Exception e){
			Log.w("debug_tag","轉換處理陣列失敗, "+e.getMessage());
		}
		
		return success_list;
	}
	
	// ========================= 轉檔 ==========================
	
	public String getConvertStatus(){
		// Reports media conversion usage as "times/limit", e.g. convertTimes "3" and convertLimit
		// "10" give "3/10". Any isPaidUser value other than exactly "false" counts as paid, so
		// "true" gives "3/-1". If decoding stops partway, the values read so far remain: a missing
		// convertLimit gives "3/", and an unusable reply gives "/".
		String username = getUserId();
		String API = CyvaToEnv.PORTAL_URI+"/api/mcused.php?username="+username;
		String times = "";
		String limit = "";
		String result;
		try
		{
			URI test = new URI(API);
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(API);
			request.setURI(test);
			HttpResponse response = client.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			Log.d("debug_tag", status + " status = "+ retSrc);
			result = retSrc.trim();
		}catch (Exception e){
			Log.w("debug_tag","plan a failed : "+e.getMessage());
			result = MakeRequest(API);
		}
		
		try {
			JSONObject object = new JSONObject(result);
			times = object.getString("convertTimes");
			limit = object.getString("convertLimit");
			String temp = object.getString("isPaidUser");
			boolean paid;
			if("false".equals(temp)){
				paid = false;
			}else{
				paid = true;
			}
			// paid users have no conversion limit
			if(paid){
				limit = "-1";
			}
		}catch(Exception e){
			Log.w("debug_tag","JOSNObject decode failed");
		}
		return times+"/"+limit;
	}
	
	/**
	 * Requests a media conversion by posting five tag/value objects in a fixed order: username,
	 * file (the given path), folder fixed to "/MediaWizard/", devicetype (the given type) and
	 * email. getMail calls getUserId again and then uemail.php, so with an "@" username this costs
	 * three portal calls before the post. Returns true only when the trimmed reply is exactly "1".
	 */
	public Boolean convertReq(String relatedPath, String type){
		String username = getUserId();
		String mail = getMail();
		String result = "";
		String API = CyvaToEnv.PORTAL_URI+"/api/mcadd.php";
		// k and v hold the two key names that every object in the posted array uses.
		String k = "tag";
		try{
			String v = "value";
			JSONArray array = new JSONArray();
			try{
				JSONObject user = new JSONObject();
				user.put(k,"username");
				user.put(v,username);
				JSONObject file = new JSONObject();
				file.put(k,"file");
				file.put(v,relatedPath);
				JSONObject dir_path = new JSONObject();
				dir_path.put(k,"folder");
				dir_path.put(v,"/MediaWizard/");
				JSONObject format = new JSONObject();
				format.put(k,"devicetype");
				format.put(v,type);
				JSONObject mailbox = new JSONObject();
				mailbox.put(k,"email");
				mailbox.put(v,mail);

				array.put(user);
				array.put(file);
				array.put(dir_path);
				array.put(format);
				array.put(mailbox);
			}catch(Exception ee){
				Log.w("debug_tag","JSON 處理失敗, "+ee.getMessage());
			}
			
			result = MakePostRequest(API, array).trim();
		}catch(Exception e){
			Log.w("debug_tag","要求轉檔失敗, "+e.getMessage());
		}
		return "1".equals(result) ? true : false;
	}
	
	/**
	 * Returns the trimmed body of uemail.php as the address, without any JSON decoding. Gives ""
	 * when both routes fail.
	 */
	public String getMail(){
		String username = getUserId();
		String result = "";
		try {
			String url = CyvaToEnv.PORTAL_URI+"/api/uemail.php?username="+username;
			try {
				URI test = new URI(url);
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet(url);
				request.setURI(test);
				HttpResponse response = client.execute(request);
				String retSrc = EntityUtils.toString(response.getEntity());
				int status = response.getStatusLine().getStatusCode();
				Log.d("debug_tag", status + " status = "+ retSrc);
				result = retSrc.trim();
			}catch (Exception e){
				Log.w("debug_tag","plan a failed : "+e.getMessage());
				result = MakeRequest(url);
			}

		}catch (Exception e) {
			Log.v("debug_tag","get user mail failed : "+e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Resolves a user id from an e-mail address and returns the trimmed reply text unchanged, or
	 * "" on failure. Uri.encode already percent-escapes "+" in the address, so the swap afterwards
	 * only affects characters of the base URL.
	 */
	public String getUserIdByEmail(String email){
		String userId = "";
		try{	
			String url = CyvaToEnv.PORTAL_URI+"/api/uid.php?email="+Uri.encode(email);
			url = url.replace("+", "%2B");
			String result = MakeRequest(url);
			userId = result;
		}catch(Exception e){
			Log.w("debug_tag","取得 userId 失敗, "+e.getMessage());
		}
		return userId;
	}
	
	/**
	 * Returns the id that most methods put into their URLs. A USERNAME without "@" is already the
	 * id and is returned with no request. One with "@" is treated as an e-mail and looked up
	 * through uid.php, and the trimmed body becomes the id. USERNAME must be non-null, because the
	 * "@" search runs before the try and a null throws to the caller. A failed lookup gives "",
	 * and callers then send an empty userId.
	 */
	public String getUserId(){
		String userId = "";
		String username = CyvaToSiteInfo.USERNAME;
		int isID = username.lastIndexOf("@");
		try{
			if(isID != -1){
				String url = CyvaToEnv.PORTAL_URI+"/api/uid.php?email="+Uri.encode(username);
				String after_fix = url.replace("+", "%2B");
				String result; 
				
				try
				{
					// The HttpGet is built from url, but setURI replaces its target with
					// after_fix, so after_fix is what is actually sent.
					URI test = new URI(after_fix);
					HttpClient client = new DefaultHttpClient();
					HttpGet request = new HttpGet(url);
					request.setURI(test);
					HttpResponse response = client.execute(request);
					String retSrc = EntityUtils.toString(response.getEntity());
					int status = response.getStatusLine().getStatusCode();
					Log.d("debug_tag", status + " status = "+ retSrc);
					result = retSrc.trim();
				}catch (Exception e){
					Log.w("debug_tag","plan a failed : "+e.getMessage());
					url = url.replace("+", "%2B");
					result = MakeRequest(url);
				}
				userId = result;
				Log.d("debug_tag","userid = "+userId);
			}else{
				userId = username;
			}
		}catch(Exception e){
			Log.v("debug_tag","get user id failed : "+e.getMessage());
		}
		return userId;
	}
	
	/**
	 * Stops group sharing of a folder. A "/dav/webdav.php" part is removed from the path, and the
	 * stripped path is also what the reply is compared with. True only when the decoded reply, cut
	 * after its last "files", equals that path.
	 */
	public Boolean closeShareFolder(String RelativePath){
		
		String UserId = getUserId();
		String url = CyvaToEnv.PORTAL_URI+groupshareAPI;
		
		// remove invalid character
		if(RelativePath.lastIndexOf("/dav/webdav.php") != -1){
			RelativePath = RelativePath.replace("/dav/webdav.php", "");
		}
		
		url += "removeGroupShare&userId="+UserId+"&source="+RelativePath;
		// after_fix differs from url only where the text had "+", which becomes "%2B". It is used
		// for the URI check and for the request.
		String after_fix = url.replace("+", "%2B");
		String result;
		try {
			URI test = new URI(after_fix);
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			request.setURI(test);
			HttpResponse response = client.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			Log.d("debug_tag", status + " status = "+ retSrc);
			result = retSrc.trim();
		}catch (Exception e){
			Log.w("debug_tag","plan a failed : "+e.getMessage());
			url = url.replace("+", "%2B");
			result = MakeRequest(url);
		}
		
		// get the successfully removed item
		try {
			// Wrapping the reply as the value of "name" lets JSONObject decode a quoted JSON
			// string, escapes included; a quoted "/u/files/Docs" becomes /u/files/Docs. If
			// decoding fails, result keeps the wrapped text, which then does not match the path.
			result = "{\"name\":" + result + "}";
			JSONObject object = new JSONObject(result);
			result = object.getString("name");
			// Keeps the text after the last "files", so "/u/files/Docs" gives "/Docs". With no
			// "files" the index is -1 + 5 = 4, so the first four characters are dropped instead.
			int index = result.lastIndexOf("files")+5;
			result = result.substring(index,result.length());
			Log.v("debug_tag","result = "+result);
		}catch(Exception e){
			Log.w("debug_tag","JOSNObject decode failed");
		}
		
		return RelativePath.equals(result) ? true : false;
	}
	
	/**
	 * Lists what has been shared with the current user as one {target, permission} object per
	 * entry. Each target is cut after its last "files", as in closeShareFolder. A failure partway
	 * keeps the objects added so far, and the returned array is never null.
	 */
	public JSONArray getSharedFolderPermissions(){
		
		String UserId = getUserId();
		String url = CyvaToEnv.PORTAL_URI+groupshareAPI;
		JSONArray array = new JSONArray();
		url += "getGroupShareByUidSharedWith&userId="+UserId;
		url = url.replace("+", "%2B");
		String result;
		result = MakeRequest(url);
				
		try {
			String temp = result;
			JSONArray input = new JSONArray(temp);
			
	        for(int i=0;i<input.length();i++){
	        	JSONObject object = input.getJSONObject(i);
	        	String target = ""+object.getString("target");
				target = target.substring(target.lastIndexOf("files")+5, target.length());
	        	String permission = ""+object.getString("permissions");
	        	Log.v("debug_tag","target = "+target);
	        	Log.v("debug_tag","permissions = "+permission);
	        	JSONObject output = new JSONObject();
	        	output.put("target", target);
	        	output.put("permission", permission);
	        	array.put(output);
	        }
		}catch(Exception e){
			Log.w("debug_tag","取得 JSON 資料失敗, "+e.getMessage());
		}
		return array;
	}
	/**
	 * Lists the folders the user shares. The string parameters are display labels stored as
	 * PERMISSION_DISPLAY: permission "3" maps to allow_all, "2" to allow_upload, "1" to
	 * allow_download, and anything else to deny. gids and uids arrive as JSON text. They are kept
	 * raw in GIDS and UIDS, and also turned into readable lists prefixed by the group and contact
	 * labels.
	 */
	public ArrayList<HashMap<String, Object>> getShareFolders(String allow_all, String allow_download, String allow_upload, String deny, String group, String contact){
		String UserId = getUserId();
		String url = CyvaToEnv.PORTAL_URI+groupshareAPI;
		ArrayList<HashMap<String, Object>> raw = new ArrayList<HashMap<String, Object>>();
		url += "getGroupShareManagerList&userId="+UserId;
		String result;
		try {
			
			try
			{
				URI test = new URI(url);
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet(url);
				request.setURI(test);
				HttpResponse response = client.execute(request);
				String retSrc = EntityUtils.toString(response.getEntity());
				int status = response.getStatusLine().getStatusCode();
				Log.d("debug_tag", status + " status = "+ retSrc);
				result = retSrc.trim();
			}catch (Exception e){
				Log.w("debug_tag","plan a failed : "+e.getMessage());
				url = url.replace("+", "%2B");
				result = MakeRequest(url);
			}
			
			JSONArray items = new JSONArray(result);
			for(int i=0;i<items.length();i++){
				JSONObject item = items.getJSONObject(i);
				String path = item.getString("source");
				String gids = item.getString("gids");
				String uids = item.getString("uids");
				String permission = item.getString("permission");
				
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("PATH", path);
				res.put("GIDS", gids);
				res.put("UIDS", uids);
				res.put("PERMISSION", permission);
				res.put("CHECKBOX", "");

				if("3".equals(permission)){
					res.put("PERMISSION_DISPLAY", allow_all);
				}else if("2".equals(permission)){
					res.put("PERMISSION_DISPLAY", allow_upload);
				}else if("1".equals(permission)){
					res.put("PERMISSION_DISPLAY", allow_download);
				}else{
					res.put("PERMISSION_DISPLAY", deny);
				}
				
				
				// Appends each group name followed by ", ", then cuts at the last comma: ["A","B"]
				// gives "A, B, " and then "A, B". An empty array leaves "", so GROUP_LIST is just
				// the group label.
				JSONArray array = new JSONArray(gids);
				String content = "";
				for(int j=0;j<array.length();j++){
					JSONObject temp = array.getJSONObject(j);
					content += temp.getString("name")+", ";
				}
				if(content.length() != 0)
					content = content.substring(0, content.lastIndexOf(","));
				res.put("GROUP_LIST", group+content);
				
				// The same joining turns contact nicknames into CONTACT_LIST.
				array = new JSONArray(uids);
				content = "";
				for(int j=0;j<array.length();j++){
					JSONObject temp = array.getJSONObject(j);
					content += temp.getString("nickname")+", ";
				}
				if(content.length() != 0)
					content = content.substring(0, content.lastIndexOf(","));
				res.put("CONTACT_LIST", contact+content);
				
				raw.add(res);
			}
		}catch(Exception e){
			Log.w("debug_tag","JSON decode failed : "+e.getMessage());
		}
		
		return raw;
	}
	/**
	 * Sets the permission code of a shared folder. The path is stripped and the reply is checked
	 * exactly as in closeShareFolder, so success means the portal echoed back the same path.
	 */
	public Boolean updatePermission(String RelativePath, String permission){
		Log.v("debug_tag","===update Permission "+permission+"===");
		String UserId = getUserId();
		String url = CyvaToEnv.PORTAL_URI+groupshareAPI;
		
		// remove invalid character
		if(RelativePath.lastIndexOf("/dav/webdav.php") != -1){
			RelativePath = RelativePath.replace("/dav/webdav.php", "");
		}
		
		url += "updatePermission&userId="+UserId+"&source="+RelativePath+"&permission="+permission;
		Log.v("debug_tag","url = "+url);
		String after_fix = url.replace("+", "%2B");
		Log.v("debug_tag","after_fix = "+after_fix);
		String result;
		
		try {
			URI test = new URI(after_fix);
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			request.setURI(test);
			HttpResponse response = client.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			Log.d("debug_tag", status + " status = "+ retSrc);
			result = retSrc.trim();
		}catch (Exception e){
			Log.w("debug_tag","plan a failed : "+e.getMessage());
			url = url.replace("+", "%2B");
			result = MakeRequest(url);
		}
		// get the successfully updated item
		try {
			result = "{\"name\":" + result + "}";
			JSONObject object = new JSONObject(result);
			result = object.getString("name");
			int index = result.lastIndexOf("files")+5;
			result = result.substring(index,result.length());
			Log.v("debug_tag","result = "+result);
		}catch(Exception e){
			Log.w("debug_tag","JOSNObject decode failed");
		}
		
		return RelativePath.equals(result) ? true : false;
	}

	/**
	 * Replaces the groups and contacts a folder is shared with. gids and uids are sent as given,
	 * in whatever form the server expects. Success requires the trimmed reply to be exactly
	 * "true".
	 */
	public Boolean updateShareList(String gids, String uids, String RelativePath){
		String UserId = getUserId();
		String url = CyvaToEnv.PORTAL_URI+groupshareAPI;
		Log.v("debug_tag","RelativePath = "+RelativePath);
		
		// remove invalid character
		if(RelativePath.lastIndexOf("/dav/webdav.php") != -1){
			RelativePath = RelativePath.replace("/dav/webdav.php", "");
		}
		Log.v("debug_tag","fixed RelativePath = "+RelativePath);
		
		url += "updateGroupShare&userId="+UserId+"&source="+RelativePath+"&gids="+gids+"&uids="+uids;
		String after_fix = url.replace("+", "%2B");
		Log.v("debug_tag","update groupshare url = "+url);
		String result;
		
		try {
			URI test = new URI(after_fix);
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			request.setURI(test);
			HttpResponse response = client.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			Log.d("debug_tag", status + " status = "+ retSrc);
			result = retSrc.trim();
		}catch (Exception e){
			Log.w("debug_tag","plan a failed : "+e.getMessage());
			url = url.replace("+", "%2B");
			result = MakeRequest(url);
		}
		
		return "true".equals(result) ? true:false;
	}
	
	/**
	 * Returns one mixed list for a shared folder: first a map per group (GROUP_ID, GROUP_NAME),
	 * then a map per user (NICKNAME, ACCOUNT), then a last map holding only PERMISSION. Callers
	 * must tell the kinds apart by their keys. A failure partway keeps what was added, so the
	 * trailing PERMISSION map may be missing.
	 */
	public ArrayList<HashMap<String, Object>> getShareList(String RelativePath){
		String UserId = getUserId();
		String url = CyvaToEnv.PORTAL_URI+groupshareAPI;
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// remove invalid character
		if(RelativePath.lastIndexOf("/dav/webdav.php") != -1){
			RelativePath = RelativePath.replace("/dav/webdav.php", "");
		}
		
		url += "getGroupShareList&userId="+UserId+"&source="+RelativePath;
		Log.v("debug_tag","url = "+url);
		String result;
		try {
			String after_fix = url.replace("+", "%2B");
			URI test = new URI(after_fix);
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			request.setURI(test);
			HttpResponse response = client.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			Log.d("debug_tag", status + " status = "+ retSrc);
			result = retSrc.trim();
		}catch (Exception e){
			Log.w("debug_tag","plan a failed : "+e.getMessage());
			url = url.replace("+", "%2B");
			result = MakeRequest(url);
		}
		
		try {
			JSONObject object = new JSONObject(result);
			JSONArray groupArray = new JSONArray(object.getString("groupNameArray"));
			for(int i=0;i<groupArray.length();i++){
				JSONObject array = groupArray.getJSONObject(i);
				HashMap<String, Object> res = new HashMap<String, Object>();
				String gid = array.getString("gid");
				String name = array.getString("name");
				
				res.put("GROUP_ID", gid);
				res.put("GROUP_NAME", name);
				list.add(res);
				Log.d("debug_tag","gid = "+gid);
				Log.d("debug_tag","name = "+name);
			}
			

			JSONArray userArray = new JSONArray(object.getString("userArray"));
			for(int i=0;i<userArray.length();i++){
				JSONObject array = userArray.getJSONObject(i);
				HashMap<String, Object> res = new HashMap<String, Object>();
				String nickname = array.getString("nickname");
				String contact = array.getString("contact");
				
				res.put("NICKNAME", nickname);
				res.put("ACCOUNT", contact);
				list.add(res);
				Log.d("debug_tag","nickname = "+nickname);
				Log.d("debug_tag","contactId = "+contact);
			}
			
			// parseInt only checks that the value is a decimal integer; a non-numeric permission
			// throws and the PERMISSION map is not added. The map stores the raw JSON value, not
			// the parsed int.
			int permission = Integer.parseInt(object.getString("permission"));
			Log.d("debug_tag","permission = "+permission);
			HashMap<String, Object> res = new HashMap<String, Object>();
			res.put("PERMISSION", object.get("permission"));
			list.add(res);
			
		}catch(Exception e){
			Log.w("debug_tag","get Contacts failed at decode JSON "+e.getMessage());
		}
		
		return list;
		
	}
	
	/**
	 * Renames a contact. True only when the reply, decoded as in closeShareFolder, equals the new
	 * nickname exactly, with case counting.
	 */
	public Boolean updateContactNickname(String contactId, String nickname){
		String UserId = getUserId();
		String url = CyvaToEnv.PORTAL_URI+contactAPI;
		String result;
		
		url +="renameContactNickname&userId="+UserId+"&contactId="+contactId;
		url += "&contactNickname="+URLEncoder.encode(nickname);
		
		Log.d("debug_tag","url = "+url);
		try {
			// The URI is built only for its check: a URISyntaxException moves the call to
			// MakeRequest. The HttpGet below parses url again on its own.
			new URI(url);
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			Log.v("debug_tag","content = "+request.getURI());
			HttpResponse response = client.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			Log.d("debug_tag", status + " status = "+ retSrc);
			result = retSrc.trim();
		}catch (Exception e){
			Log.w("debug_tag","plan a failed : "+e.getMessage());
			result = MakeRequest(url);
		}
		
		try {
			result = new JSONObject("{\"name\":" + result + "}").getString("name");
		}catch(Exception e){
			Log.w("debug_tag","group rename got some problem in JSON "+e.getMessage());
		}
		
		return nickname.equals(result) ? true : false;
	}
	/**
	 * Lists the user's contacts from a top-level JSON array, using the same map keys as
	 * GetSystemGroupContact. An empty reply yields an empty list, and a bad entry midway keeps the
	 * contacts before it.
	 */
	public ArrayList<HashMap<String, Object>> getContacts(){
		String UserId = getUserId();
		String url = CyvaToEnv.PORTAL_URI+contactAPI;
		ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();
		url += "getContactList&userId="+UserId;
		String result;
		try{
			try
			{
				URI test = new URI(url);
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet(url);
				request.setURI(test);
				HttpResponse response = client.execute(request);
				String retSrc = EntityUtils.toString(response.getEntity());
				int status = response.getStatusLine().getStatusCode();
				Log.d("debug_tag", status + " status = "+ retSrc);
				result = retSrc.trim();
			}catch (Exception e){
				Log.w("debug_tag","plan a failed : "+e.getMessage());
				result = MakeRequest(url);
			}
			
			Log.w("debug_tag","get contacts result = "+result);
			
			if(!"".equals(result)){
				JSONArray plain = new JSONArray(result);
				for(int i=0;i<plain.length();i++){
					JSONObject item = plain.getJSONObject(i);

					String nickname = item.getString("nickname");
					String contact = item.getString("contact");
					
					HashMap<String, Object> res = new HashMap<String, Object>();
					res.put("NICKNAME", nickname);
					res.put("ACCOUNT", contact);
					try{
						String email = item.getString("email");
						res.put("EMAIL", email);
					}catch(Exception e){}
					res.put("CHECKBOX","gone");
					contacts.add(res);
				}
			}
			return contacts;
			
		}catch(Exception e){
			Log.w("debug_tag","get Contacts failed at decode JSON "+e.getMessage());
		}
		
		return contacts;
	}
	/*
	 *  add contact
	 *  delete contact
	 */
	public String ContactModified(String action, String contactId, String contactNickname){
		
		// Adds or deletes a contact and returns the trimmed reply unparsed. Only "addContact"
		// sends the URL-encoded nickname. Any other action leaves the URL at the bare contact
		// endpoint, which is still requested.
		String UserId = getUserId();
		String url = CyvaToEnv.PORTAL_URI+contactAPI;
		String result;
		
		if("addContact".equals(action)){
			Log.v("debug_tag","新增聯絡人: "+contactId);
			url +=action+"&userId="+UserId+"&contactId="+contactId;
			url += "&contactNickname="+URLEncoder.encode(contactNickname);
			Log.v("debug_tag","url = "+url);
		}else if("delContact".equals(action)){
			Log.v("debug_tag","刪除聯絡人: "+contactId);
			url +=action+"&userId="+UserId+"&contactId="+contactId;
		}
		
		try
		{
			URI test = new URI(url);
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			request.setURI(test);
			HttpResponse response = client.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			Log.d("debug_tag", status + " status = "+ retSrc);
			result = retSrc.trim();
		}catch (Exception e){
			Log.w("debug_tag","plan a failed : "+e.getMessage());
			result = MakeRequest(url);
		}
		return result;
	}
	
	/**
	 * Lists the user's own groups from a top-level array of groupName/groupId items, producing the
	 * same GROUP_NAME/GROUP_ID/CHECKBOX maps as GetSystemGroups.
	 */
	public ArrayList<HashMap<String, Object>> getGroups(){
		
		String UserId = getUserId();
		String url = CyvaToEnv.PORTAL_URI+contactAPI;
		ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();
		
		url += "getGroupList&userId="+UserId;
		Log.v("debug_tag","get group, url = "+url);
		String result;
		try
		{
			URI test = new URI(url);
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			request.setURI(test);
			HttpResponse response = client.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			Log.d("debug_tag", status + " status = "+ retSrc);
			result = retSrc.trim();
		}catch (Exception e){
			Log.w("debug_tag","get group list failed : "+e.getMessage());
			result = MakeRequest(url);
		}
		try{
			JSONArray plain = new JSONArray(result);
			for(int i=0;i<plain.length();i++){
				JSONObject item = plain.getJSONObject(i);
				String groupname = item.getString("groupName");
				String groupid = item.getString("groupId");
				
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("GROUP_NAME", groupname);
				res.put("GROUP_ID", groupid);
				res.put("CHECKBOX","gone");
				contacts.add(res);
			}
			return contacts;
		}catch(Exception e){
			Log.w("debug_tag","get group list JSON decode failed : " + e.getMessage());
		}
		
		return contacts;
	}
	/*
	 * update group
	 */

	public String updateGroup(String groupName, ArrayList<HashMap<String, Object>> contact_list){
		// Sets the members of a named group from maps whose ACCOUNT values are joined without
		// encoding. Two maps holding "a" and "b" give "&contactId=a;b", and an empty list sends
		// "&contactId=" with nothing after it. Returns the trimmed reply unparsed.
		String UserId = getUserId();
		String url = CyvaToEnv.PORTAL_URI+contactAPI;
		String result;
		
		url +="updateContactInGroup&userId="+UserId+"&groupName="+URLEncoder.encode(groupName);
		url += "&contactId=";
		// contact ids are separated by ';'
		for(int i=0;i<contact_list.size();i++){
			String id = contact_list.get(i).get("ACCOUNT")+"";
			Log.v("debug_tag",contact_list.get(i).get("NICKNAME")+"");
			
			url += id;
			if(i < contact_list.size()-1)
				url +=";";
		}
		Log.d("debug_tag","update group url = "+url);
		
		try {
			URI test = new URI(url);
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			request.setURI(test);
			HttpResponse response = client.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			Log.d("debug_tag", status + " status = "+ retSrc);
			result = retSrc.trim();
		}catch (Exception e){
			Log.w("debug_tag","update group plan A failed : "+e.getMessage());
			result = MakeRequest(url);
		}
		
		
		return result;
	
	}

	/**
	 * Lists the members of a user group by name. Instead of calling MakeRequest, it retries
	 * through HttpToolkit inline, and an exception there stops the retries at once.
	 */
	public ArrayList<HashMap<String, Object>> getGroupContact(String groupName){
		ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();
		String UserId = getUserId();
		String url = CyvaToEnv.PORTAL_URI+contactAPI;
		String result = "";

		url +="getContactListByGroup&userId="+UserId+"&groupName="+URLEncoder.encode(groupName);
		try
		{
			new URI(url);
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			Log.v("debug_tag","content = "+request.getURI());
			HttpResponse response = client.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			Log.d("debug_tag", status + " status = "+ retSrc);
			result = retSrc.trim();
		}catch (Exception e){
			Log.w("debug_tag","plan a failed : "+e.getMessage());
			// Up to three attempts while statusCode stays -1; result holds the trimmed body of the
			// last attempt that finished. count only advances after a call that returns, and the
			// break handles a call that throws, so the loop always ends.
			int status = -1;
	        int count = 0;
	        HttpToolkit tk = null;
	        
	        while(status == -1 && count < 3){
				try{
					tk = new HttpToolkit();
					String resp = tk.trustAllHost(url);
		        	status = tk.statusCode;
		        	
		        	Log.d("debug_tag", "response : " + resp);
		        	Log.d("debug_tag", "status Code " + status);
		        	
		    		result = resp.trim();
		    		count++;
		    	}catch(Exception k){
			        Log.w("debug_tag","backup plan failed : "+k.getMessage());
			        break;
			    }
	        }
		}
		
		if(!"".equals(result)){
			try {
				JSONArray plain = new JSONArray(result);
				for(int i=0;i<plain.length();i++){
					JSONObject item = plain.getJSONObject(i);

					String nickname = item.getString("nickname");
					String contact = item.getString("contact");
					
					HashMap<String, Object> res = new HashMap<String, Object>();
					res.put("NICKNAME", nickname);
					res.put("ACCOUNT", contact);
					try{
						String email = item.getString("email");
						res.put("EMAIL", email);
					}catch(Exception e){
					}
					res.put("CHECKBOX","gone");
					contacts.add(res);
				}
				return contacts;
				
			} catch (Exception e) {
				Log.w("debug_tag","get contact in group "+ groupName + " failed");
				Log.w("debug_tag","reason : " + e.getMessage());
			}
		}
		return contacts;
		
	}
	
	/**
	 * Same as getGroupContact, except that the value is sent as the groupId parameter rather than
	 * groupName, so callers pass a group id here.
	 */
	public ArrayList<HashMap<String, Object>> getSchoolGroupContact(String groupName){
		ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();
		String UserId = getUserId();
		String url = CyvaToEnv.PORTAL_URI+contactAPI;
		String result = "";

		url +="getContactListByGroup&userId="+UserId+"&groupId="+URLEncoder.encode(groupName);
		try
		{
			new URI(url);
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			Log.v("debug_tag","content = "+request.getURI());
			HttpResponse response = client.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			Log.d("debug_tag", status + " status = "+ retSrc);
			result = retSrc.trim();
		}catch (Exception e){
			Log.w("debug_tag","plan a failed : "+e.getMessage());
			int status = -1;
	        int count = 0;
	        HttpToolkit tk = null;
	        
	        while(status == -1 && count < 3){
				try{
					tk = new HttpToolkit();
					String resp = tk.trustAllHost(url);
		        	status = tk.statusCode;
		        	
		        	Log.d("debug_tag", "response : " + resp);
		        	Log.d("debug_tag", "status Code " + status);
		        	
		    		result = resp.trim();
		    		count++;
		    	}catch(Exception k){
			        Log.w("debug_tag","backup plan failed : "+k.getMessage());
			        break;
			    }
	        }
		}
		
		if(!"".equals(result)){
			try {
				JSONArray plain = new JSONArray(result);
				for(int i=0;i<plain.length();i++){
					JSONObject item = plain.getJSONObject(i);

					String nickname = item.getString("nickname");
					String contact = item.getString("contact");
					
					HashMap<String, Object> res = new HashMap<String, Object>();
					res.put("NICKNAME", nickname);
					res.put("ACCOUNT", contact);
					try{
						String email = item.getString("email");
						res.put("EMAIL", email);
					}catch(Exception e){
					}
					res.put("CHECKBOX","gone");
					contacts.add(res);
				}
				return contacts;
				
			} catch (Exception e) {
				Log.w("debug_tag","get contact in group "+ groupName + " failed");
				Log.w("debug_tag","reason : " + e.getMessage());
			}
		}
		return contacts;
		
	}
	
	/**
	 * Renames a group; true only when the decoded reply equals newName.
	 */
	public Boolean renameGroup(String oldName,String newName){
		
		String UserId = getUserId();
		String url = CyvaToEnv.PORTAL_URI+contactAPI;
		String result;
		url +="renameGroup&userId="+UserId+"&groupName="+URLEncoder.encode(oldName);
		url += "&newGroupName="+URLEncoder.encode(newName);
		
		
		Log.d("debug_tag","url = "+url);
		try {
			new URI(url);
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			Log.v("debug_tag","content = "+request.getURI());
			HttpResponse response = client.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			Log.d("debug_tag", status + " status = "+ retSrc);
			result = retSrc.trim();
		}catch (Exception e){
			Log.w("debug_tag","plan a failed : "+e.getMessage());
			result = MakeRequest(url);
		}
		
		
		try {
			result = new JSONObject("{\"name\":" + result + "}").getString("name");
		}catch(Exception e){
			Log.w("debug_tag","group rename got some problem in JSON "+e.getMessage());
		}
		
		return newName.equals(result) ? true : false;
	}

	/**
	 * Creates a group and returns the trimmed reply text unparsed, or "" if both routes fail.
	 */
	public String createGroup(String groupName){
		String UserId = getUserId();
		String url = CyvaToEnv.PORTAL_URI+contactAPI;
		String result;
		url +="addGroup&userId="+UserId+"&groupName="+URLEncoder.encode(groupName);
		try {
			new URI(url);
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			HttpResponse response = client.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			Log.d("debug_tag", status + " status = "+ retSrc);
			result = retSrc.trim();
		}catch (Exception e){
			Log.w("debug_tag","plan a failed : "+e.getMessage());
			result = MakeRequest(url);
		}
		
		return result;
	
	}
	
	/**
	 * Deletes a group by name and returns the reply unparsed, like createGroup.
	 */
	public String deleteGroup(String groupName){
		String UserId = getUserId();
		String url = CyvaToEnv.PORTAL_URI+contactAPI;
		String result;
		
		url +="delGroup&userId="+UserId+"&groupName="+URLEncoder.encode(groupName);
		try
		{
			URI test = new URI(url);
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			request.setURI(test);
			HttpResponse response = client.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			Log.d("debug_tag", status + " status = "+ retSrc);
			result = retSrc.trim();
		}catch (Exception e){
			Log.w("debug_tag","plan a failed : "+e.getMessage());
			result = MakeRequest(url);
		}
		
		return result;
	
	}
	
	/**
	 * Fetches the thumbnail listing for a folder of the given user id and returns it as parsed, or
	 * an empty array. id and dir are appended as given, and only "+" is escaped afterwards.
	 */
	public JSONArray ThumbRequest(String id, String dir){
		String API = CyvaToEnv.PORTAL_URI+"/api/thumbnail_request.php?userId="+id+"&dir="+dir;
		JSONArray array = new JSONArray();
		try {
			String after_fix = API.replace("+", "%2B");
			String result = MakeRequest(after_fix);
		
			try {
				array = new JSONArray(result);
			} catch (Exception k) {
				Log.w("debug_tag","縮圖 array 寫入失敗, "+k.getMessage());
			}
		} catch (Exception e) {
			Log.w("debug_tag","取得縮圖失敗, "+e.getMessage());
		}
		
		return array;
	}
	
	/**
	 * Same listing as ThumbRequest, but filtered. An entry whose type key is missing throws and
	 * ends the loop, keeping the entries already copied.
	 */
	public JSONArray ImageRequest(String id, String dir){
		String API = CyvaToEnv.PORTAL_URI+"/api/thumbnail_request.php?userId="+id+"&dir="+dir;
		JSONArray array = new JSONArray();
		try {
			String after_fix = API.replace("+", "%2B");
			String result = MakeRequest(after_fix);
		
			try {
				JSONArray payload = new JSONArray(result);
				for(int i=0;i<payload.length();i++){
					JSONObject object = payload.getJSONObject(i);
					object.getString("path");
					String type = object.getString("type");
					object.getString("size");
					object.getString("modifyTime");
					// keep everything except videos
					if(!"video".equals(type)){
						array.put(object);
					}
		        	
				}
			} catch (Exception k) {
				Log.w("debug_tag","縮圖 array 寫入失敗, "+k.getMessage());
			}
		} catch (Exception e) {
			Log.w("debug_tag","取得縮圖失敗, "+e.getMessage());
		}
		return array;
	}
	
    /**
     * POSTs postData over HTTPS to urlString and returns the reply's s_q value as text, so a
     * number 1024 comes back as "1024". Every failure gives "": a malformed URL, a non-HTTPS URL
     * failing the cast, a network error or a missing key. Because all of these are caught, the
     * declared exceptions are not thrown in practice.
     */
    private static String getResultFromURL(String urlString, String postData, String s_q) throws MalformedURLException, IOException {
		try {

		    	// Passing null for the key and trust managers makes the context use the platform
		    	// defaults for both, with a fresh SecureRandom.
		    	SSLContext sc = SSLContext.getInstance("TLS");
		    	sc.init(null, null, new SecureRandom());

		    	URL url = new URL(urlString);
		    	HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		    	try {
		        conn.setSSLSocketFactory(sc.getSocketFactory());
		        conn.setDoOutput(true);
		        conn.setRequestMethod("POST");
		        // The body must be written and closed before getInputStream, which completes the
		        // request and waits for the reply.
		        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
		        try {
		        	wr.write(postData);
		        	wr.flush();
		        } finally {
		        	wr.close();
		        }

	           	DataInputStream dis = new DataInputStream(conn.getInputStream());
	           	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	           	try {
	           		byte[] chunk = new byte[4096];
	           		int n;
	           		while ((n = dis.read(chunk)) != -1) {
	           			buffer.write(chunk, 0, n);
	           		}
	           	} finally {
	           		dis.close();
	           	}
	           	byte[] inData = buffer.toByteArray();
				// The bytes are decoded with the platform default charset and must form a single
				// JSON object.
				JSONObject jArray = new JSONObject(new String(inData));
				return jArray.get(s_q).toString();
		    	} finally {
		    		// Runs on every path once the connection is open, including a parse failure.
		    		conn.disconnect();
		    	}
		        
		} catch (NoSuchAlgorithmException e) {
		    e.printStackTrace();
		} catch (KeyManagementException e) {
		    e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Log.w("debug_tag","failed, "+e.getMessage());
		}
		return "";
	}
	
	 /**
	  * Reads one value from an XML reply. An ERROR element anywhere in the tree is turned into a
	  * SAXException carrying its text. Otherwise the text of the first tagName element is
	  * returned, or "" when there is none. An element with no child node makes getFirstChild
	  * return null, which throws NullPointerException.
	  */
	 private static String parseXMLResponse(String response, String tagName)
	            throws ParserConfigurationException, SAXException, IOException
	    {
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        try {
	        	// refuse DOCTYPE declarations so external entities are never resolved
	        	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        } catch (ParserConfigurationException ignored) {
	        }
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        Document dom = builder.parse(new ByteArrayInputStream(response.getBytes()));
	        Element docEle = dom.getDocumentElement();
	        NodeList nl = docEle.getElementsByTagName("ERROR");
	        NodeList result = docEle.getElementsByTagName(tagName);
	        String value = "";
	        if(nl.getLength() > 0) {
	            Node n = nl.item(0);
	            throw new SAXException(n.getFirstChild().getNodeValue());
	        }
	        if(result.getLength() > 0){
	        	Node n = result.item(0);
	            value = n.getFirstChild().getNodeValue();
	        }
	        return value;
	    }
}
