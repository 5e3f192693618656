/*
 * Calls the portal's account and invite tasks. Each public call resolves the user id, lists tag
 * and value pairs, packs them with DataWrapper into a JSON array of tag/value objects, and posts
 * that array through MakePostRequest as a multipart request. Replies are plain text: "1" means
 * success for the verification calls, and "-1" means no invite code. A single lazily created
 * instance is shared until reset(). getUserId looks up the id with a direct HttpClient GET and
 * falls back to the retrying MakeRequest.
 */
package com.cyvato.school.tcpa.api;

import android.util.Log;

import com.cyvato.school.tcpa.HttpToolkit;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EventAPI {
	private static final String tag = "EventAPI";

	private static EventAPI instance = null;
	public static EventAPI getInstance() {
		if ( instance == null ) {
			instance = new EventAPI();
		}
		return instance;
	}
	
	public static void reset() {
		if ( instance != null )
			instance = null;
	}
	
	private String Invite_API = "/home/index.php";
	private String Invite_Prefix = "/u/";
	private String User_API_ID = "/api/uid.php";
	private String User_API_MAIL = "/api/uemail.php";
	
	/*
	 * 要求帳戶 Email 驗證
	 */
	public boolean VerifyAccount(String verifyEmail) {
		// Asks the server to start email verification for this account and address. It returns
		// true only when the trimmed reply is exactly "1", and any exception leaves it false.
		String id = getUserId();
		String API = CyvaToEnv.PORTAL_URI + Invite_API;
		String result = "";
		boolean status = false;
		
		ArrayList<String> tag_ar = new ArrayList<String>();
		ArrayList<String> value_ar = new ArrayList<String>();
		tag_ar.add("option");		value_ar.add("com_users");
		tag_ar.add("format");		value_ar.add("xmlrpc");
		tag_ar.add("task");			value_ar.add("cloud.AccountEmailUpdate");
		tag_ar.add("server_name");	value_ar.add("key1");
		tag_ar.add("server_password");	value_ar.add("SERVER_PASSWORD_PLACEHOLDER");
		tag_ar.add("name");			value_ar.add(id);
		tag_ar.add("email");		value_ar.add(verifyEmail);
		try {
			JSONArray payload = new JSONArray();
			payload = DataWrapper(tag_ar, value_ar);
			result = MakePostRequest(API, payload).trim();
			if ( "1".equals(result) ) status = true;
			else status = false;
			
		} catch (Exception ex) {
            Log.w(tag, "要求帳戶 email 驗證失敗, "+ex.getMessage());
		}
		return status;
	}
	
	public boolean getVerifiedStatus() {
		// Asks whether the account's email is already validated. As with VerifyAccount, only a
		// reply of "1" counts as true.
		String id = getUserId();
		String API = CyvaToEnv.PORTAL_URI + Invite_API;
		String result = "";
		boolean status = false;
		
		ArrayList<String> tag_ar = new ArrayList<String>();
		ArrayList<String> value_ar = new ArrayList<String>();
		tag_ar.add("option");		value_ar.add("com_cyvato");
		tag_ar.add("format");		value_ar.add("xmlrpc");
		tag_ar.add("task");			value_ar.add("emailvalidate.emailValidated");
		tag_ar.add("name");		value_ar.add(id);
		try {
			JSONArray payload = new JSONArray();
			payload = DataWrapper(tag_ar, value_ar);
			result = MakePostRequest(API, payload).trim();
			if ( "1".equals(result) ) status = true;
			else status = false;
			
		} catch (Exception ex) {
            Log.w(tag, "組合 payload 失敗, "+ex.getMessage());
		}
		return status;
	}
	
	public String getInviteLink() {
		// Turns the reply code into a full link, so a code of abc becomes PORTAL_URI + "/u/abc". A
		// reply of "-1" or an empty reply is returned unchanged, so callers see those values
		// directly.
		String id = getUserId();
		String API = CyvaToEnv.PORTAL_URI + Invite_API;
		String result = "";
		
		ArrayList<String> tag_ar = new ArrayList<String>();
		ArrayList<String> value_ar = new ArrayList<String>();
		tag_ar.add("option");		value_ar.add("com_cyvato");
		tag_ar.add("format");		value_ar.add("xmlrpc");
		tag_ar.add("task");			value_ar.add("Invite.getInviteCode");
		tag_ar.add("name");		value_ar.add(id);
		try {
			JSONArray payload = new JSONArray();
			payload = DataWrapper(tag_ar, value_ar);
			result = MakePostRequest(API, payload).trim();
			if ( !"-1".equals(result) && result.length() > 0 )
				result = CyvaToEnv.PORTAL_URI + Invite_Prefix + result;
		} catch (Exception ex) {
            Log.w(tag, "組合 payload 失敗, "+ex.getMessage());
		}
		return result;
	}
	
	/*
	 * 產生 JSON Array 資料結構, 供 multipart POST request 夾帶使用 
	 */
	private JSONArray DataWrapper(ArrayList<String> tag_ar, ArrayList<String> value_ar) {
		// Pairs tags and values by index. If the counts differ, nothing is packed and an empty
		// array is returned. For example, tags [option, name] with values [com_cyvato, 42] give
		// [{"tag":"option","value":"com_cyvato"},{"tag":"name","value":"42"}].
		JSONArray payload = new JSONArray();
		if ( tag_ar.size() != value_ar.size() ) {
			String rt = tag_ar.size() + ", value = " + value_ar.size();
			Log.w(tag, "警告, 資料與標籤數量不一致, 停止 JSON Array 封裝, key = "+rt);
			return payload;
		}
		
		JSONObject add_obj = null;
		try {
			for (int i=0;i<tag_ar.size();i++) {
				String key = tag_ar.get(i);
				String value = value_ar.get(i);
				add_obj = ObjectWrapper(key, value);
				payload.put(add_obj);
			}
		} catch (Exception ex) {
			Log.w(tag, "封裝過程出現問題, "+ex.getMessage());
		}
		return payload;
	}
	
	/*
	 * 生成 JSONObject key-value structure 
	 */
	private JSONObject ObjectWrapper(String key, String value) {
		String ta = "tag";
		String v = "value";
		// If a put fails, it is logged and the partly filled object is still returned.
		JSONObject data_obj = new JSONObject();
		try { // put key - value
			data_obj.put(ta, key);
			data_obj.put(v, value);
		} catch (Exception ex) {
			Log.w(tag, "JSONObject 封裝失敗, "+ex.getMessage());
		}
		
		return data_obj;
	}
	
	/**
	 * Sends one multipart POST with no retry and returns the raw reply untrimmed, which callers
	 * trim. An exception gives an empty string, which matches neither "1" nor a usable invite
	 * code.
	 */
	public String MakePostRequest(String url, JSONArray payload) {
		String API = url;
		String result = "";
		try {
            HttpToolkit tk = new HttpToolkit();
            String resp = tk.send_post_multi(API, payload);
            int status = tk.statusCode;  
        	
            Log.d(tag,"response : " + resp);
            Log.d(tag,"status Code "+ status);
            result = resp;
		} catch (Exception ex) {
			Log.w(tag, "streaming post request failed, "+ex.getMessage());
		}
		
		return result;
	}
	
	public String getUserEmail() {
		// Posts the resolved user id under the "username" tag to the email endpoint and returns
		// the trimmed reply, or empty on failure.
		String username = getUserId();
		String result = "";
    	String URL = CyvaToEnv.PORTAL_URI+User_API_MAIL;
    	ArrayList<String> keys = new ArrayList<String>();
    	ArrayList<String> values = new ArrayList<String>();
    	
		try {
			keys.add("username");
			values.add(username);
			JSONArray payload = new JSONArray();
			payload = DataWrapper(keys, values);
			result = MakePostRequest(URL, payload).trim();
			
		} catch (Exception e) {
			Log.w(tag, "取得使用者 email 失敗, "+e.getMessage());
		}
    	
		return result;
	}
	
	/**
	 * A username without @ is returned as it is. Otherwise the uid endpoint is called with +
	 * encoded as %2B, using the encoded URI on the GET, and the client is shut down in the finally
	 * block. Only a 200 status sets the id, and any other status leaves it empty. If the direct
	 * call throws, the same encoded URL is retried through MakeRequest.
	 */
	public String getUserId() {
		String result = "";
		String username = CyvaToSiteInfo.USERNAME;
		int i = username.lastIndexOf("@");
		if ( i != -1 ) {
			try {
				String url = CyvaToEnv.PORTAL_URI+"/api/uid.php?email=" + username;
				String after_fix = url.replace("+", "%2B");
				
				try {
					URI test = new URI(after_fix);
					
					HttpClient client = new DefaultHttpClient();
					String retSrc;
					int status;
					try {
						HttpGet request = new HttpGet(url);
						request.setURI(test);
						HttpResponse response = client.execute(request);
						retSrc = EntityUtils.toString(response.getEntity());
						status = response.getStatusLine().getStatusCode();
					} finally {
						client.getConnectionManager().shutdown();
					}
					Log.d(tag, status + " status = " + retSrc );
					if (status == 200) {
						result = retSrc.trim();
					}
				} catch(Exception ex) {
					Log.w(tag, "plan a failed : " + ex.getMessage());
					url = url.replace("+", "%2B");
					result = MakeRequest(url);
				}
				
				Log.d(tag, "userid = " + result);
			} catch(Exception e) {
				Log.v(tag, "get user id failed : " + e.getMessage());
			}
		} else
			return username;
		
		return result;
	}


	/**
	 * Repeats the toolkit request while statusCode stays -1, up to three times, so a first result
	 * of 200 means a single call. Returns the trimmed last reply, or empty on an exception.
	 */
	public String MakeRequest(String URL) {
		String API = URL;
		String result = "";
		try {
	    	int status = -1;
	        int count = 0;
	        HttpToolkit tk = new HttpToolkit();
	        String resp = "";
	        while ( status == -1 && count < 3 ) {
	        	resp = tk.trustAllHost(API);
	            status = tk.statusCode;  
	            count ++;
	        }
	        Log.d(tag,"response : " + resp);
	        Log.d(tag,"status Code "+ status);
	        result = resp.trim();
	    }catch ( Exception k ) { Log.w(tag,"backup plan failed : "+k.getMessage()); };
	    return result;
	}
}
