/*
 * Wraps the portal's contact_request.php actions so the app can list, create, rename and delete
 * contact groups, change group membership, and read system groups. Every public call first
 * resolves the current user's id with getUserId, builds a GET URL on groupAPI, sends it through
 * MakeRequest and unpacks the "message" field of the JSON reply. List methods return rows as
 * HashMaps with upper-case keys such as GROUP_ID, ACCOUNT and NICKNAME. On failure they log a
 * warning and return an empty or partial list, "" or false rather than throwing. A single lazily
 * created instance is shared until reset clears it.
 */
package com.cyvato.school.tcpa.api;

import android.util.Log;

import com.cyvato.school.tcpa.HttpToolkit;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupAPI {
	private final static String tag = "GroupAPI";
	private static GroupAPI instance = null;
	/**
	 * Set when the instance is constructed, so PORTAL_URI is read at that moment; each method
	 * appends an action name and its query parameters.
	 */
	private String groupAPI = CyvaToEnv.PORTAL_URI+"/api/contact_request.php?action=";
	public static GroupAPI getInstance() {
		if(instance == null) {
			instance = new GroupAPI();
		}
		return instance;
	}
	
	/**
	 * After reset, the next getInstance builds a new object, and groupAPI picks up the current
	 * PORTAL_URI again.
	 */
	public static void reset() {
		if(instance != null) {
			instance = null;
		}
	} 
	
	//取得user的所有群組
	public ArrayList<HashMap<String,Object>> getGroups(){
		// getUserId can make its own network request first, so one call here may cost two round
		// trips.
		String userId = this.getUserId();
		String url = groupAPI;
		
		url += "getGroupList&userId="+userId;		
		ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		
		try {
			String result = this.MakeRequest(url);
			JSONObject raw = new JSONObject(result.trim());
			// Calling toString and reparsing accepts "message" either as a JSON array or as a
			// string that holds one.
			JSONArray array = new JSONArray(raw.get("message").toString());

			for(int i=0; i<array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				String groupid = item.getString("id");
				String groupname = item.getString("name");
				HashMap<String,Object> res = new HashMap<String,Object>();
				res.put("GROUP_ID", groupid);
				res.put("GROUP_NAME", groupname);
				// Every row starts with CHECKBOX set to "gone".
				res.put("CHECKBOX", "gone");
				list.add(res);
			}	
		} catch (Exception e) {
			// Rows parsed before the failure stay in the list, so a bad item leaves a partial
			// result; a failed request leaves it empty.
			Log.w(tag, "取得群組失敗, "+e.getMessage());
		}
		return list;
	}
	
	//取得群組內聯絡人
	public ArrayList<HashMap<String,Object>> getGroupContact(String groupId){
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
		
		String userId = this.getUserId();
		String url = groupAPI;
		
		url += "getContactListByGroupId&userId="+userId+"&groupId="+groupId;
		
		try {
			String result = this.MakeRequest(url);
			JSONObject raw = new JSONObject(result.trim());
			JSONArray array = new JSONArray(raw.get("message").toString());
						
			for(int i=0; i<array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				HashMap<String, Object> res = new HashMap<String, Object>();
				String cid = item.getString("cid");
				String nickname = item.getString("nickname");
				res.put("ACCOUNT", cid);
				res.put("NICKNAME", nickname);
				// Email is optional per contact: if it is missing, the row is still added but has
				// no EMAIL key, and a literal "null" becomes "".
				try{
					String email = item.getString("email");
					if("null".equals(email)) {
						email = "";
					}
					res.put("EMAIL", email);
				}catch(Exception e) {
					Log.w(tag, "無 email");
				}
				
				res.put("CHECKBOX", "gone");
				list.add(res);
			}
		} catch (Exception e) {
			Log.w(tag, "取得群組內聯絡人失敗, "+e.getMessage());
		}
		
		return list;
	}
	
	
	//新增群組
	public String createGroup(String groupName) {
		String userId = this.getUserId();
		String url = groupAPI;
		
		// Only the name is URL-encoded ("A B" becomes "A+B"); userId and ids are appended as they
		// are.
		url += "addGroup&userId="+userId+"&groupName="+encodeParam(groupName);
		
		String result = "";
		try {
			result = this.MakeRequest(url);
			JSONObject item = new JSONObject(result);
			// If the reply is not JSON with a "message" field, result still holds the raw trimmed
			// reply; it is "" only when the request itself failed.
			result = item.getString("message");
		} catch (Exception e) {
			Log.w(tag, "新增群組失敗 , "+e.getMessage());
		}
		return result;
	}
	
	//刪除群組
	public String delGroup(String groupId) {
		String userId = this.getUserId();
		String url = groupAPI;
		
		url += "delGroup&userId="+userId+"&groupId="+groupId;
		Log.v(tag, "url = "+url);
		
		String result = "";
		try {
			result = this.MakeRequest(url);
			JSONObject item = new JSONObject(result);
			result = item.getString("message");
		} catch (Exception e) {
			Log.w(tag, "刪除群組失敗, "+e.getMessage());
		}
		
		return result;
	}
	
	//修改群組名稱
	public Boolean renameGroup(String groupId, String newName) {
		String userId = this.getUserId();
		String url = groupAPI;
		
		url +=  "renameGroup&userId="+userId+"&groupId="+groupId+"&groupName="+encodeParam(newName);
		
		Boolean b = false;
		try {
			String result = this.MakeRequest(url);
	    	JSONObject mjson = new JSONObject(result);
	    	result = mjson.getString("message");
			// True only when the message is exactly "true"; any other text or any exception gives
			// false.
			b = ("true".equals(result)) ? true : false;
		} catch (Exception e) {
			Log.w(tag, "修改群組名稱失敗, "+e.getMessage());
		}
		return b;
	}
	
	//新增群組聯絡人
	public String addContact2Group(String groupId, ArrayList<HashMap<String,Object>> contact_list) {
		String userId = this.getUserId();
		String url = groupAPI;
		
		url += "addContactToGroup&userId="+userId+"&groupId="+groupId+"&contacts=";
		
		String result = "";
		// Joins the ACCOUNT values with ";", so contacts a, b, c give contacts=a;b;c; an empty
		// list sends an empty value, and a row without ACCOUNT adds "null".
		for(int i=0; i< contact_list.size(); i++) {
			String id = "" + contact_list.get(i).get("ACCOUNT");
			Log.v(tag, "" + contact_list.get(i).get("NICKNAME"));
			url += id;
			if(i < contact_list.size()-1) {
				url += ";";
			}
		}
		
		Log.v(tag, "url = "+url);
		try {
			result = this.MakeRequest(url);
			JSONObject item = new JSONObject(result);
			result = "" + item.getString("message");  
		} catch (Exception e) {
			Log.w(tag, "新增群組聯絡人失敗, "+e.getMessage());
		}
		return result; 
	}
	
	//刪除群組聯絡人
	public String removeContact2Group(String groupId, ArrayList<HashMap<String,Object>> contact_list) {
		String userId = this.getUserId();
		String url = groupAPI;
		
		url += "removeContactFromGroup&userId="+userId+"&groupId="+groupId+"&contacts=";
		
		String result = "";
		// Builds the same ";"-joined ACCOUNT list as addContact2Group.
		for(int i=0; i< contact_list.size(); i++) {
			String id = "" + contact_list.get(i).get("ACCOUNT");
			Log.v(tag, "" + contact_list.get(i).get("NICKNAME"));
			url += id;
			if(i < contact_list.size()-1) {
				url += ";";
			}
		}
		
		Log.v(tag, "url = "+url);
		try {
			result = this.MakeRequest(url);
			JSONObject item = new JSONObject(result);
			result = "" + item.getString("message");  
		} catch (Exception e) {
			Log.w(tag, "刪除群組聯絡人失敗, "+e.getMessage());
		}
		
		return result; 
	}
	
	
	//檢查系統群組是否開啟
	public Boolean checkSystemGroup() {
		String userId = this.getUserId();
		String url = groupAPI;
		
		url += "checkSystemGroupEnable&userId="+userId;
		String result = "";
		try {
			result = this.MakeRequest(url);
			JSONObject item = new JSONObject(result);
			result = "" + item.getString("message");
		} catch (Exception e) {
			Log.w(tag, "檢查系統群組是否開啟失敗, "+e.getMessage());
		}
		// Anything other than an exact "true" message, including a failed request, counts as
		// disabled.
		return ("true".equals(result)) ? true : false ;
	}
	
	
	//取得user的所有系統群組
	public ArrayList<HashMap<String,Object>> getSystemGroups(){
		String userId = this.getUserId();
		String url = groupAPI;
		
		url += "getSystemGroupList&userId="+userId;		
		ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		
		try {
			String result = this.MakeRequest(url);
			JSONObject raw = new JSONObject(result.trim());
			JSONArray array = new JSONArray(raw.get("message").toString());
			for(int i=0; i<array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				// The "s" prefix turns system group id 7 into "s7", keeping it distinct from user
				// group 7 under the same GROUP_ID key.
				String groupid = "s"+item.getString("id");
				String groupname = item.getString("name");
				HashMap<String,Object> res = new HashMap<String,Object>();
				res.put("GROUP_ID", groupid);
				res.put("GROUP_NAME", groupname);
				res.put("CHECKBOX", "gone");
				list.add(res);
			}	
		} catch (Exception e) {
			Log.w(tag, "取得群組失敗, "+e.getMessage());
		}
		return list;
	}
	
	
	//取得系統群組內聯絡人
	public ArrayList<HashMap<String,Object>> getSysGroupContacts(String groupId){
		String userId = this.getUserId();
		String url = groupAPI;
		
		url += "getContactListBySystemGroupId&userId="+userId+"&systemGroupId="+groupId;
		
		ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		
		try {
			String result = this.MakeRequest(url);
			result = new JSONObject(result).getString("message");
			JSONArray array = new JSONArray(result);
			
			for(int i=0; i<array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				HashMap<String, Object> res = new HashMap<String, Object>();
				// ACCOUNT comes from the "contact" field here, and no CHECKBOX key is set, unlike
				// the rows from getGroupContact.
				String id = item.getString("contact"); 
				String name = item.getString("nickname");
				res.put("ACCOUNT", id);
				res.put("NICKNAME", name);
				res.put("EMAIL", "");  //系統群組沒有email, 加空字串
				list.add(res);
			}
		} catch (Exception e) {
			Log.w(tag, "取得系統群組聯絡人失敗, "+e.getMessage());
		}
		
		return list;
	}
	
	
	
	//最多嘗試三次, 直到取得狀態碼
	public String MakeRequest(String URL){
		String API = URL;
		String response = "";
		String result = "";
		try{
			int status = -1;
			int count = 0;

			HttpToolkit tk = new HttpToolkit();
			
			while(status == -1 && count < 3){
				response = tk.trustAllHost(API);
				status = tk.statusCode;
				count++;
			}
			Log.d(tag, "response : "+response);
			Log.d(tag, "status Code "+status);
			result = response.trim();
			
		}catch(Exception k){
			Log.w(tag, "backup plan failed : "+k.getMessage());
		}
		return result;
	}
	
	/**
	 * A username without "@" is returned unchanged. With "@", the trimmed uid.php reply is
	 * returned instead, or "" if that request fails.
	 */
	public String getUserId(){
		String userId = "";
		String username = CyvaToSiteInfo.USERNAME;
		/* username 含 "@" 時向 portal 查詢 uid */
		if(username.lastIndexOf("@") != -1)
		{	/* Exist */
			try{
				String url = CyvaToEnv.PORTAL_URI+"/api/uid.php?email="+username;
				url.replace("+", "%2B");
				// Replacing "+" with "%2B" keeps a plus sign in the email from being decoded as a
				// space by the server.
				url = url.replace("+", "%2B");
				String result = this.MakeRequest(url);
				userId = result;
			}catch(Exception e)
			{
				Log.v(tag, "get user id failed : "+e.getMessage());
			}
			username = userId;
		}
		
		return username;
	}
	
	/**
	 * URL-encodes a single query value in UTF-8 and falls back to the raw value if the charset is
	 * rejected.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
