/*
 * Wraps the portal's contact endpoints. Each call resolves the user id, appends an action and its
 * parameters to the contact_request path, sends a GET through MakeRequest and reads the "message"
 * field of the JSON reply. A single lazily created instance is shared until reset() drops it.
 * Failures are logged and become empty or false results rather than exceptions.
 */
package com.cyvato.school.tcpa.api;

import android.net.Uri;
import android.util.Log;

import com.cyvato.school.tcpa.HttpToolkit;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactAPI {
    private static final String tag="ContactAPI";
    
	private static ContactAPI instance = null;
	public static ContactAPI getInstance() {
		if ( instance == null ) {
			instance = new ContactAPI();
		}
		return instance;
	}
	
	public static void reset() {
		if ( instance != null )
			instance = null;
	}
    
    /* api */
	// getContactList&userId=$userId
    private String contactAPI="/api/contact_request.php?action=";

    /**
     * The message value is turned back into text and parsed as an array, so it may arrive either
     * as an array or as a string holding one. Each entry becomes a map with ACCOUNT from cid,
     * NICKNAME, EMAIL and a CHECKBOX value of "gone". An entry without an email gets no EMAIL key,
     * and a literal "null" email becomes empty. Any other failure ends the loop but keeps the
     * entries already added.
     */
    public ArrayList<HashMap<String, Object>> getContacts() {
    	String userId = getUserId();
    	String API = CyvaToEnv.PORTAL_URI+contactAPI;
    	API = API + "getContactList&userId=" + userId;
    	ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();
    	try {
    		String result = MakeRequest(API);
    		JSONObject job = new JSONObject(result.trim());
    		JSONArray contact_ar = new JSONArray(job.get("message").toString());
    		for(int i=0;i<contact_ar.length();i++){
    			JSONObject c = contact_ar.getJSONObject(i);
                HashMap<String, Object> res;
                res = new HashMap<String, Object>();
                String account="";
                String nickname = "";
                String email = "";
                	
                account =  c.getString("cid");
                nickname = c.getString("nickname");                    	
                res.put("ACCOUNT",account);
                res.put("NICKNAME",nickname);
                
                try {
                	email = c.getString("email");
                	if ("null".equals(email)) {
                		email = "";
                	} 
                	res.put("EMAIL", email);
                } catch(Exception ex) {
                	Log.w(tag, "無 email");
                }
                
                //hide the checkbox
                res.put("CHECKBOX", "gone");
                
                contacts.add(res);
    		}
    	} catch (Exception ex) {
            Log.w(tag, "取得聯絡人列表失敗, "+ex.getMessage());
    	}
    	return contacts;
    }
	
    /**
     * If the request fails the result is empty. If the reply is not JSON, the raw reply text is
     * returned in place of the message.
     */
    public String addContact(String id) {
    	String userId = getUserId();
    	String API = CyvaToEnv.PORTAL_URI+contactAPI;
    	API = API + "addContact&userId=" + userId + "&contactId=" + id;
    	
    	String result = "";
    	JSONObject job = null;
    	try {
    		result = MakeRequest(API);
    		job = new JSONObject(result);
    		result = "" + job.getString("message");
    		
    	} catch (Exception ex) {
            Log.w(tag, "新增聯絡人失敗, "+ex.getMessage());
    	}
    	
    	return result;
    }
    
    /**
     * Follows the same shape as addContact, with the delContact action.
     */
    public String delContact(String id) {
    	String userId = getUserId();
    	String API = CyvaToEnv.PORTAL_URI+contactAPI;
    	API = API + "delContact&userId=" + userId + "&contactId=" + id;
    	String result = "";
    	JSONObject job = null;
    	try {
    		result = MakeRequest(API);
    		job = new JSONObject(result);
    		result = job.getString("message");
    	} catch (Exception ex) {
            Log.w(tag, "刪除聯絡人失敗, "+ex.getMessage());
    	}
    	return result;
    }
    
    /**
     * Returns true only when the server echoes back exactly the new nickname. The nickname is
     * URI-encoded so spaces and non-ASCII text survive in the query.
     */
    public Boolean updateContactNickName(String contactId, String nickname) {
    	String userId = getUserId();
    	String API = CyvaToEnv.PORTAL_URI+contactAPI;
    	API = API + "renameContactNickname&userId=" + userId + "&contactId=" + contactId + "&contactNickname=" + Uri.encode(nickname);
    	Boolean status = false;
    	String result = "";
    	JSONObject job = null;
    	try {
    		result = MakeRequest(API);
    		job = new JSONObject(result);
    		String updateStatus = job.getString("message");
    		if( updateStatus.equals(nickname) ) status = true;
    		else status=false;
    	} catch (Exception ex) {
            Log.w(tag, "修改聯絡人暱稱失敗, "+ex.getMessage());
    	}
    	return status;
    }
    
	/**
	 * Repeats the request while the toolkit's statusCode stays -1, at most three times. For
	 * example, two results of -1 followed by 200 mean three calls. The result is the trimmed last
	 * reply, or empty on an exception.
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
	
	/**
	 * A username containing @ is exchanged for the id returned by the uid endpoint, with + written
	 * as %2B so it is not read as a space. Any other username is used as it is, and a failed
	 * lookup gives an empty id.
	 */
	public String getUserId() {
		String result = "";
		String username = CyvaToSiteInfo.USERNAME;
		int i = username.lastIndexOf("@");
		if ( i != -1 ) {
			try {
				String url = CyvaToEnv.PORTAL_URI+"/api/uid.php?email=" + username;
				url.replace("+", "%2B");
				url = url.replace("+", "%2B");
				result = MakeRequest(url);
			} catch(Exception e) {
				Log.v(tag, "get user id failed : " + e.getMessage());
			}
			return result;
		}
		return username;
	}
}
