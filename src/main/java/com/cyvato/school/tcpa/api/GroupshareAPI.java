/*
 * Wraps the portal's groupshare_request.php actions for folder sharing: reading which groups and
 * contacts a path is shared with, changing that list and setting its permission level. Each call
 * resolves the user id, appends the action and parameters to the fixed base URL, escapes "+" as
 * "%2B", and sends the URL through MakeRequest. The two read methods return null when the reply
 * cannot be parsed. The update methods return false. Paths have any "/dav/webdav.php" segment
 * removed before they are sent, so the server sees paths relative to the share root.
 */
package com.cyvato.school.tcpa.api;

import android.util.Log;

import com.cyvato.school.tcpa.HttpToolkit;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupshareAPI {
	private final static String tag = "GroupshareAPI";
	private static GroupshareAPI instance = null;
	/**
	 * A fixed base URL, unlike getUserId's lookup, which goes through CyvaToEnv.PORTAL_URI.
	 */
	private String GroupshareAPI = "https://portal.example/api/groupshare_request.php?action=";
	
	public static GroupshareAPI getInstance(){
		if(instance == null){
			instance = new GroupshareAPI();
		}
		return instance;
	}
	
	public static void reset(){
		if(instance != null){
			instance = null;
		}
	} 

	//取得目前所在路徑的群組分享設定
	public ArrayList<HashMap<String,Object>> getShareFolder(String allow_all, String allow_download, String allow_upload, String deny, String group, String contact){
		// The six string arguments are display labels: four name the permission levels, and group
		// and contact are prefixed to the joined names.
		String userId = this.getUserId();
		String url = GroupshareAPI;
		
		url += "getGroupShareManagerList&userId="+userId;		
		ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		
		String result = "";
		
		try {
			// Escaping "+" stops the server from decoding it as a space.
			url = url.replace("+", "%2B");
			result = this.MakeRequest(url);
		} catch (Exception e) {
			Log.w(tag, "取得分享清單失敗, "+e.getMessage());
		}

		try {
			// The reply must be a top-level JSON array; the "" left by a failed request fails to
			// parse, so the method returns null.
			JSONArray array = new JSONArray(result);
			for(int i=0; i<array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				String path = item.getString("source");
				String gids = item.getString("gids");
				String uids = item.getString("uids");
				String permission = item.getString("permission");
				HashMap<String,Object> res = new HashMap<String,Object>();
				res.put("PATH", path);
				res.put("GIDS", gids);
				res.put("UIDS", uids);
				res.put("PERMISSION", permission);
				// Permission "3" maps to allow_all, "2" to allow_upload, "1" to allow_download,
				// and any other value to deny.
				if ("3".equals(permission))
					res.put("PERMISSION_DISPLAY", allow_all);
				else if("2".equals(permission))
					res.put("PERMISSION_DISPLAY", allow_upload);
				else if("1".equals(permission))
					res.put("PERMISSION_DISPLAY" , allow_download);
				else
					res.put("PERMISSION_DISPLAY", deny);
				
				// gids處理
				JSONArray group_array = new JSONArray(gids);
				// gids is itself a JSON array string. Names are joined with ", ", and the trailing
				// separator is cut at the last comma, so A and B give "A, B, " and then "A, B"; no
				// groups give "".
				String group_name = "",  group_id = "";
				for (int j=0; j<group_array.length(); j++) {
					JSONObject temp = group_array.getJSONObject(j);
					group_name += temp.getString("name")+", ";
					group_id += temp.getString("gid")+", ";
				}
				if(group_name.length()!=0)
					group_name = group_name.substring(0, group_name.lastIndexOf(","));
				if(group_id.length()!=0)
					group_id = group_id.substring(0, group_id.lastIndexOf(","));
				
				// The label is prepended with no separator between it and the names.
				res.put("GROUP_LIST", group+group_name);
				res.put("GROUP_ID_LIST", group_id);
				
				// uids處理
				JSONArray contact_array = new JSONArray(uids);
				String contact_name = "", contact_id = "";
				for (int j=0; j<contact_array.length(); j++) {
					JSONObject temp = contact_array.getJSONObject(j);
					contact_name += temp.getString("nickname")+", ";
					contact_id += temp.getString("uid")+", ";
				}
				if(contact_name.length()!=0)
					contact_name = contact_name.substring(0, contact_name.lastIndexOf(","));
				if(contact_id.length()!=0)
					contact_id = contact_id.substring(0, contact_id.lastIndexOf(","));
				
				res.put("CONTACT_LIST",contact+contact_name);
				res.put("CONTACT_ID_LIST", contact_id);
				
				list.add(res);
				
			}	
		} catch (Exception e) { 
			Log.w(tag, "JSON 解析失敗, "+e.getMessage());
			// Any parse error discards all rows built so far and returns null.
			return null;
		}
		return list;
	}
	
	//取得已經分享的清單及權限
	public ArrayList<HashMap<String,Object>> getShareList(String RelativePath){
		String userId = this.getUserId();
		String url = GroupshareAPI;
		ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		String rel_path = RelativePath;
		
		//去除 /dav/webdav.php
		if(rel_path.lastIndexOf("/dav/webdav.php") != -1){
			// Removes every occurrence, so "/dav/webdav.php/docs/a" becomes "/docs/a".
			rel_path = rel_path.replace("/dav/webdav.php", "");
		}
		 
		url += "getGroupShareList&userId="+userId+"&source="+rel_path;
		Log.v("debug_tag","url = "+url);
		try {
			url = url.replace("+", "%2B");
			String result = this.MakeRequest(url);
			
			JSONObject raw = new JSONObject(result);
			
			// The list holds group rows (GROUP_ID), then contact rows (ACCOUNT), then one
			// PERMISSION row; callers tell them apart by their keys.
			JSONArray group_array = new JSONArray(raw.getString("groupNameArray"));
			
			for(int i=0; i<group_array.length(); i++) {
				JSONObject item = group_array.getJSONObject(i);
				HashMap<String, Object> res = new HashMap<String, Object>();
				String gid = item.getString("gid");
				String name = item.getString("name");
				res.put("GROUP_ID", gid);
				res.put("GROUP_NAME", name);
				list.add(res);
			}
			
			JSONArray user_array = new JSONArray(raw.getString("userArray"));
			
			for(int i=0; i<user_array.length(); i++) {
				JSONObject item = user_array.getJSONObject(i);
				HashMap<String, Object> res = new HashMap<String, Object>();
				String id = item.getString("contact");
				String nickname = item.getString("nickname");
				res.put("ACCOUNT", id);
				res.put("NICKNAME", nickname);
				list.add(res);
			}
	
			int permission = 0;
			// A permission of "false" is read as 1; any other value must parse as an integer, or
			// the method returns null.
			if ("false".equals(raw.getString("permission"))) {
				permission = 1;
			} else {
				permission = Integer.parseInt(raw.getString("permission"));
			}
			Log.d(tag, "permission = "+permission);
			HashMap<String,Object> res = new HashMap<String,Object>();
			res.put("PERMISSION", ""+permission);
			// On success this PERMISSION row is always the last element.
			list.add(res);
			
		} catch (Exception e) {
			Log.w(tag, "取得分享清單失敗, "+e.getMessage());
			return null;
		}
		return list;
	}
	
	//更新分享資料
	public Boolean updateShareList(String gids, String uids, String RelativePath){
		String userId = this.getUserId();
		String url = GroupshareAPI;
		url += "";
		String rel_path = "";
		rel_path = RelativePath;
		
		String result = "";
		
		Log.v("GroupshareAPI", "RelativePath = "+rel_path);
		//去除 /dav/webdav.php
		if(rel_path.lastIndexOf("/dav/webdav.php") != -1){
			rel_path = rel_path.replace("/dav/webdav.php", "");
		}
		Log.v("GroupshareAPI", "fixed RelativePath = "+rel_path);
		
		// gids and uids are inserted as given; only "+" is escaped below.
		url += "updateGroupShare&userId="+userId+"&source="+rel_path+"&gids="+gids+"&uids="+uids;
		url.replace("+", "%2B");
		Log.v("debug_tag", "update groupshare url = "+url);
		try {
			url = url.replace("+", "%2B");
			result = this.MakeRequest(url);
		} catch (Exception e) {
			Log.w(tag, "更新分享清單失敗, "+e.getMessage());
		}
		
		// True only when the trimmed reply is exactly "true"; a failed request gives "" and so
		// false.
		return ("true".equals(result)) ? true : false ;
	}
	
	//更新permission
	public Boolean updatePermission(String RelativePath,String permission){
		Log.v(tag,"===update Permission "+permission+"===");
		
		String userId = this.getUserId();
		String url = GroupshareAPI;
		String rel_path = "";
		rel_path = RelativePath;
		if(rel_path.lastIndexOf("/dav/webdav.php") != -1){
			rel_path = rel_path.replace("/dav/webdav.php", "");
		}
		url += "updatePermission&userId="+userId+"&source="+rel_path+"&permission="+permission;
		Log.v(tag,"url = "+url);
		String after_fix = url.replace("+", "%2B");
		
		Log.v(tag,"after_fix = "+after_fix);
		
		Boolean b = false;
		try {
			url = url.replace("+", "%2B");
			String result = this.MakeRequest(url);
			// Wrapping the reply as the value of "name" lets JSONObject unquote a bare JSON string
			// reply.
			result = "{\"name\":"+result+"}";
			JSONObject name_array = new JSONObject(result);
			result = name_array.getString("name");
			// 取 "files" 之後的路徑與來源比對
			result = result.substring(result.lastIndexOf("files")+5, result.length());
			Log.v(tag,"result = "+result);
			
			if(rel_path.equals(result)){
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			Log.w(tag, "更新權限失敗, "+e.getMessage());
		}
		// Reached only when an exception was caught, so it returns false.
		return b;
		
	}
	
	//最多嘗試三次, 直到取得狀態碼
	public String MakeRequest(String URL){
		// Behaves like GroupAPI.MakeRequest: up to three tries while statusCode stays -1, a
		// trimmed result, and "" on an exception.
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
	
	public String getUserId(){
		String userId = "";
		// Returns the username unchanged unless it contains "@"; in that case it returns the
		// portal's uid reply, or "" on failure.
		String username = CyvaToSiteInfo.USERNAME;
	
		/* username 含 "@" 時向 portal 查詢 uid */
		if(username.lastIndexOf("@") != -1)
		{	/* Exist */
			try{
				String url = CyvaToEnv.PORTAL_URI+"/api/uid.php?email="+username;
				url.replace("+", "%2B");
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
}
