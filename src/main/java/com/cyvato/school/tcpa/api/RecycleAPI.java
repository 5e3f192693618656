/*
 * Wraps the server's recycle-bin endpoint: each public operation resolves the current user id,
 * builds parallel tag and value lists, packs them with DataWrapper into a JSON array of {tag,
 * value} objects, posts it through MakePostRequest and parses the JSON reply. getUserId swaps an
 * email-style username for the id returned by the uid endpoint, so every operation first makes
 * that extra POST when the username contains "@". The listing methods turn each server item into a
 * HashMap with display keys plus itemType, itemText and itemPreciseTime for sorting, all parsed
 * with one shared UTC date format. Failures are logged and turned into empty lists or false rather
 * than thrown.
 */
package com.cyvato.school.tcpa.api;

import android.util.Log;

import com.cyvato.school.tcpa.HttpToolkit;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.util.FileUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecycleAPI {
	
	private static final String tag = "RecycleAPI";
	
	/**
	 * Created on the first getInstance call and dropped by reset, so the next call builds a fresh
	 * object with its own date format.
	 */
	private static RecycleAPI instance = null;
	
	//変数宣言
	private String RecycleAPI = "/api/recycle_request.php";
	/**
	 * Appended to the portal base URI by getUserId to exchange an email address for a user id.
	 */
	private String EmailAPI = "/api/uid.php";
	/**
	 * Turns recycleTimeUtc strings into epoch milliseconds for itemPreciseTime; it is shared by
	 * every listing call on this instance.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public RecycleAPI() {
		// Without this the parser would use the device time zone and shift every itemPreciseTime
		// by the local offset.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	///////////////////////////////////////
	public static RecycleAPI getInstance() {
		// The first call builds the instance and later calls return the same one until reset
		// clears it.
		if (instance == null) {
			instance = new RecycleAPI();
		}
		return instance;
	}

	///////////////////////////////////////
	public static void reset() {
		// Clearing the reference makes the next getInstance construct a new object.
		if (instance != null) {
			instance = null;
		}
		
		return;
	}
	
	///////////////////////////////////////////////////////////////////////
	//取得本人的回收桶列表
	public ArrayList<HashMap<String, Object>> getRecycleList(){
		
		// getUserId runs first and may itself POST to the uid endpoint; the list request then
		// carries only action getRecList and userId, with no filter.
		String response_result = "",  user_id = "";
		ArrayList<HashMap<String, Object>> recycleData = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> recycleSet;
		
		user_id = getUserId();
		
		String levelUrl = CyvaToEnv.PORTAL_URI + RecycleAPI;
		ArrayList<String> rt = new ArrayList<String>();
		ArrayList<String> rv = new ArrayList<String>();
		
		rt.add("action");
		rv.add("getRecList");
		rt.add("userId");
		rv.add(user_id);
		
		try { 
			
			// Produces [{tag:action,value:getRecList},{tag:userId,value:...}] in the order the
			// pairs were added.
			JSONArray rContext = DataWrapper(rt, rv);
			// MakePostRequest returns an empty string on failure, so new JSONObject then throws
			// and the inner catch leaves the list empty.
			response_result = MakePostRequest(levelUrl, rContext).trim();
			
			try {
				
				String dir_path, file_name, file_size, isDirStr, recycledDate = "";
				String itemSN, originSource, assignPath;
				
				JSONObject JSONResponse = new JSONObject(response_result);
				// Here items must be a JSON array; getRecycleSubList also accepts an object keyed
				// by index.
				JSONArray items = JSONResponse.getJSONArray("items");
				
				// An exception on any item ends the loop, so rows already added are kept and the
				// remaining items are dropped.
				for(int i=0; i<items.length(); i++){
					
					JSONObject item = items.getJSONObject(i);
					
					// The value is not used, but a missing or non-boolean ifFromDb still throws
					// and stops parsing.
					item.getBoolean("ifFromDb");	//不重要 先擱著
					itemSN = item.getString("sn");
					originSource = item.getString("sourcePath");
					assignPath = item.getString("assignPath");
					recycledDate = item.getString("recycleTimeLocal");
					String recycleTimeUtc = item.getString("recycleTimeUtc");
					file_size = item.getString("sizeHuman");
					// getString also converts a JSON boolean to the text "true" or "false", so
					// IS_DIR is always stored as a string.
					isDirStr = item.getString("isDir");
					dir_path = item.getString("dirname");
					file_name = item.getString("basename");
		
					recycleSet = new HashMap<String, Object>();
					recycleSet.put("ORIGIN_PATH", originSource);
					recycleSet.put("ASSIGN_PATH", assignPath);
					recycleSet.put("SN", itemSN);
					recycleSet.put("RECYCLED_DATE", recycledDate);
					recycleSet.put("TITLE_PATH", dir_path);
					recycleSet.put("FILE_NAME", file_name);
					recycleSet.put("FILE_EXT", FileUtils.getExtension(file_name));
					recycleSet.put("FILE_SIZE", file_size);
					recycleSet.put("IS_DIR", isDirStr);
					recycleSet.put("CHECKBOX", "gone");
					
					// Defaults of 0 and false remain when parsing fails; because parseBoolean
					// comes after the date parse, a bad timestamp also leaves isDir false, and the
					// row is still added.
					long preciseTime = 0;
					boolean isDir = false;
					try{
						preciseTime = sdf.parse(recycleTimeUtc).getTime();
						isDir = Boolean.parseBoolean(isDirStr);
					}catch(Exception e){
						Log.w(tag, "sorting data insert failed, " + e.getMessage());
					}
					//推入排序所需的參數 : itemType, itemText, itemPreciseTime
					recycleSet.put("itemType", isDir);
					recycleSet.put("itemText", file_name);
					recycleSet.put("itemPreciseTime", preciseTime);
					
					//加入資料容器中
					recycleData.add(recycleSet);
				}
				
			}catch(Exception Je){
				Log.w(tag, "拆解 json object 失敗, " + Je.getMessage());
			}
			
		}catch(Exception e){
			Log.w(tag, "get recycle list failed : " + e.getMessage());
		}

		return recycleData;
	}
	
	///////////////////////////////////////////////////////////////////////
	//在回收桶裡面做搜尋
	//META: sn, assignPath
	public ArrayList<HashMap<String, Object>> getRecycleSubList(String search_sn, String search_assignPath){
		// Same request as getRecycleList plus sn and assignPath, so the server returns only the
		// entries that match them.
		String response_result = "", user_id = "";
		ArrayList<HashMap<String, Object>> recycleData = new ArrayList<HashMap<String, Object>>();
		
		user_id = getUserId();
		
		String levelUrl = CyvaToEnv.PORTAL_URI + RecycleAPI;
		ArrayList<String> rt = new ArrayList<String>();
		ArrayList<String> rv = new ArrayList<String>();
		
		rt.add("action");
		rv.add("getRecList");
		rt.add("userId");
		rv.add(user_id);
		rt.add("sn");
		rv.add(search_sn);
		rt.add("assignPath");
		rv.add(search_assignPath);

		try { 
			
			JSONArray rContext = DataWrapper(rt, rv);
			response_result = MakePostRequest(levelUrl, rContext).trim();
	
			//response 是 json object ex:
			//{"items": {"0": {"ifFromDb": true, "sn": "...", "sourcePath": "...", "assignPath": "...", "recycleTimeLocal": "...", "recycleTimeUtc": "...", "sizeHuman": "...", "isDir": false, "dirname": "...", "basename": "..."} } }
			//失敗時改以 json array 解析
			try {

				JSONObject JObject = new JSONObject(response_result);
				// First attempt: items as an object keyed "0", "1", and so on; item i is fetched
				// by the string key i, so the keys must run contiguously from 0 or getJSONObject
				// throws and the fallback runs.
				JSONObject items = JObject.getJSONObject("items");
				
				String sn, dir_path, file_name, assignPath_path, originSource, file_size, isDirStr, recycledDate = "";
				for(int i=0; i<items.length(); i++){
					
					HashMap<String, Object> recycleSet;
					JSONObject item = items.getJSONObject(i+"");
					
					item.getBoolean("ifFromDb");	//不重要
					sn = item.getString("sn");
					originSource = item.getString("sourcePath");
					assignPath_path = item.getString("assignPath");
					recycledDate = item.getString("recycleTimeLocal");
					String recycleTimeUtc = item.getString("recycleTimeUtc");
					file_size = item.getString("sizeHuman");
					isDirStr = item.getString("isDir");
					dir_path = item.getString("dirname");
					file_name = item.getString("basename");
		
					recycleSet = new HashMap<String, Object>();
					recycleSet.put("ORIGIN_PATH", originSource);
					recycleSet.put("ASSIGN_PATH", assignPath_path);
					recycleSet.put("SN", sn);
					recycleSet.put("RECYCLED_DATE", recycledDate);
					recycleSet.put("TITLE_PATH", dir_path);
					recycleSet.put("FILE_NAME", file_name);
					recycleSet.put("FILE_EXT", FileUtils.getExtension(file_name));
					recycleSet.put("FILE_SIZE", file_size);
					recycleSet.put("IS_DIR", isDirStr);
					recycleSet.put("CHECKBOX", "gone");

					long preciseTime = 0;
					boolean isDir = false;
					try{
						preciseTime = sdf.parse(recycleTimeUtc).getTime();
						isDir = Boolean.parseBoolean(isDirStr);
					}catch(Exception e){
						Log.w(tag, "sorting data insert failed, " + e.getMessage());
					}

					//推入排序所需的參數 : itemType, itemText, itemPreciseTime
					recycleSet.put("itemType", isDir);
					recycleSet.put("itemText", file_name);
					recycleSet.put("itemPreciseTime", preciseTime);

					//加入資料容器中
					recycleData.add(recycleSet);
				}
				
			}catch(Exception Je){
				Log.w(tag, "拆解 json object 失敗, " + Je.getMessage());
				
				// Fallback when items is not an object: the reply is parsed again and items is
				// read as text and then as an array, the same shape getRecycleList expects.
				try {
	
					JSONObject JSONResponse = new JSONObject(response_result);
					// getString returns the array's JSON text, which new JSONArray parses back
					// into an array.
					JSONArray items = new JSONArray(JSONResponse.getString("items"));
					
					String sn, dir_path, file_name, assignPath_path, originSource, file_size, isDirStr, recycledDate = "";
					for(int i=0; i<items.length(); i++){
						
						HashMap<String, Object> recycleSet;
						JSONObject item = items.getJSONObject(i);
						
						item.getBoolean("ifFromDb");	//不重要
						sn = item.getString("sn");
						originSource = item.getString("sourcePath");
						assignPath_path = item.getString("assignPath");
						recycledDate = item.getString("recycleTimeLocal");
						String recycleTimeUtc = item.getString("recycleTimeUtc");
						file_size = item.getString("sizeHuman");
						isDirStr = item.getString("isDir");
						dir_path = item.getString("dirname");
						file_name = item.getString("basename");
			
						recycleSet = new HashMap<String, Object>();
						recycleSet.put("ORIGIN_PATH", originSource);
						recycleSet.put("ASSIGN_PATH", assignPath_path);
						recycleSet.put("SN", sn);
						recycleSet.put("RECYCLED_DATE", recycledDate);
						recycleSet.put("TITLE_PATH", dir_path);
						recycleSet.put("FILE_NAME", file_name);
						recycleSet.put("FILE_EXT", FileUtils.getExtension(file_name));
						recycleSet.put("FILE_SIZE", file_size);
						recycleSet.put("IS_DIR", isDirStr);
						recycleSet.put("CHECKBOX", "gone");
	
						long preciseTime = 0;
						boolean isDir = false;
						try{
							preciseTime = sdf.parse(recycleTimeUtc).getTime();
							isDir = Boolean.parseBoolean(isDirStr);
						}catch(Exception e){
							Log.w(tag, "sorting data insert failed, "  + e.getMessage());
						}
	
						//推入排序所需的參數 : itemType, itemText, itemPreciseTime
						recycleSet.put("itemType", isDir);
						recycleSet.put("itemText", file_name);
						recycleSet.put("itemPreciseTime", preciseTime);
	
						//加入資料容器中
						recycleData.add(recycleSet);
					}
					
				}catch(Exception Je2){
					Log.w(tag, "拆解 json array 失敗, " + Je.getMessage());

				}
			}
			
		}catch(Exception e){
			Log.w(tag, "get recycle list failed : " + e.getMessage());
		}

		return recycleData;
	}
	
	/////////////////////////////////////////////////////////
	//還原回收桶單一物件
	public boolean recoverItem(String sn){
		
		// Restores one entry by its sn without an assignPath, unlike the two-argument overload.
		String response_result = "", revRecInfo = sn, user_id = "";
		boolean isSuccess = false;
		
		user_id = getUserId();
		
		String levelUrl = CyvaToEnv.PORTAL_URI + RecycleAPI;
		
		ArrayList<String> rt = new ArrayList<String>();
		ArrayList<String> rv = new ArrayList<String>();

		rt.add("action");
		rv.add("revRec");
		rt.add("userId");
		rv.add(user_id);
		rt.add("sn");
		rv.add(revRecInfo);
	
		try { 
			
			JSONArray rContext = DataWrapper(rt, rv);
			response_result = MakePostRequest(levelUrl, rContext).trim();
			
			//success, json obj : items.status contains "success"
			try{
				
				JSONObject JSONResponse =  new JSONObject(response_result);
				// Success requires items to be an object whose status contains "success", so a
				// value such as "partial_success" also counts.
				JSONObject item = JSONResponse.getJSONObject("items");
				
				String status = item.getString("status");
				
				if(status.contains("success")){
					isSuccess = true;
				}
				
			}catch(Exception je){
				isSuccess = false;
				Log.w(tag, "recovery failed, " + je.getMessage());
			}

		}catch(Exception e){
			Log.w(tag, "recovery failed, " + e.getMessage());
		}
	
		return isSuccess;
	}
	///////////////////////////////////////////////////////////
	//還原回收桶單一物件 (指定還原位置)
	public boolean recoverItem(String sn, String assignPath){
		
		// Same request as recoverItem(sn) with assignPath added as the restore destination.
		String response_result = "", revRecInfo = sn, user_id = "";
		boolean isSuccess = false;
		
		user_id = getUserId();
		
		String levelUrl = CyvaToEnv.PORTAL_URI + RecycleAPI;
		
		ArrayList<String> rt = new ArrayList<String>();
		ArrayList<String> rv = new ArrayList<String>();
	
		rt.add("action");
		rv.add("revRec");
		rt.add("userId");
		rv.add(user_id);
		rt.add("sn");
		rv.add(revRecInfo);
		rt.add("assignPath");
		rv.add(assignPath);
	
		try { 
			
			JSONArray rContext = DataWrapper(rt, rv);
			response_result = MakePostRequest(levelUrl, rContext).trim();
			
			//success, json obj : items.status contains "success"
			try{
				
				JSONObject JSONResponse =  new JSONObject(response_result);
				JSONObject item = JSONResponse.getJSONObject("items");
				
				String status = item.getString("status");
				
				if(status.contains("success")){
					isSuccess = true;
				}
				
			}catch(Exception je){
				isSuccess = false;
				Log.w(tag, "recovery failed, " + je.getMessage());
			}
		
		}catch(Exception e){
			Log.w(tag, "recovery failed, " + e.getMessage());
		}
	
		return isSuccess;
	}
	
	//還原或清除資料 //type表動作 : 1 recover, 其他 delete
	public boolean ItemsModified(ArrayList<HashMap<String, Object>> file_list, int type){
		
		boolean isSuccess = false;
		String response_result = "", user_id = "";
		user_id = getUserId();
		
		String levelUrl = CyvaToEnv.PORTAL_URI + RecycleAPI;
	
		ArrayList<String> rt = new ArrayList<String>();
		ArrayList<String> rv = new ArrayList<String>();
	
		rt.add("action");
		// Any type other than 1, for example 0 or 2, sends delRec.
		if(type == 1){
			rv.add("revRec");
		}else{
			rv.add("delRec");
		}
		rt.add("userId");
		rv.add(user_id);
		
		//檔案清單為空--》尚未選擇欲處理的檔案
		if(file_list.size() == 0){
			// An empty selection returns false before any request is made, though getUserId has
			// already run by then.
			return false;
		}
		
		try{
			
			String recoveryItemSN = "";
			String recoveryItemDest = "";
			// Builds pipe-joined lists in selection order so that the nth sn pairs with the nth
			// assignPath: rows A and B give sn "A|B" and assignPath "pathA|pathB"; a missing key
			// becomes the text "null" through string concatenation.
			for(HashMap<String, Object> item : file_list){
				
				String sn = item.get("SN") + "";
				recoveryItemSN = recoveryItemSN + sn + "|";
				
				String assign_path = item.get("ASSIGN_PATH") + "";
				recoveryItemDest = recoveryItemDest + assign_path + "|";
				
				Log.d(tag, item.get("FILE_NAME") + ", sn= " + sn + ", assign = " + assign_path);
			}
			
			// Drops the trailing separator; if building fails at any point, the request is still
			// sent but without sn and assignPath.
			recoveryItemSN = recoveryItemSN.substring(0, recoveryItemSN.lastIndexOf("|"));
			recoveryItemDest = recoveryItemDest.substring(0, recoveryItemDest.lastIndexOf("|"));
			rt.add("sn");
			rv.add(recoveryItemSN);
			rt.add("assignPath");
			rv.add(recoveryItemDest);
			
		}catch(Exception e){
			Log.w(tag, "組裝 payload 失敗, " + e.getMessage());
		}
		
		try{
	
			JSONArray rContext = DataWrapper(rt, rv);
			response_result = MakePostRequest(levelUrl, rContext).trim();

			JSONObject JSONResponse =  new JSONObject(response_result);
			// Here items is read as an array and only the first element's status decides the
			// result; an empty array leaves the result false.
			JSONArray item = new JSONArray(JSONResponse.getString("items"));

			if(item.length() > 0){

				JSONObject obj = item.getJSONObject(0);
				String status = obj.getString("status");
				
				if(status.contains("success")){
					isSuccess = true;
				}
				else {
					isSuccess = false;
				}
				
			}
			
		}catch(Exception e){
			isSuccess = false;
			Log.w(tag, "檔案還原失敗, " + e.getMessage());
		}
	
		return isSuccess;
	}
	
	//Clear Recycle
	public boolean clearRecycle(){
		boolean isSuccess = false;
		String response_result = "", userId = "";
		
		userId = getUserId();
		String levelUrl = CyvaToEnv.PORTAL_URI + RecycleAPI;
		
		ArrayList<String> rt = new ArrayList<String>();
		ArrayList<String> rv = new ArrayList<String>();
		
		// The action tag is added twice, first revRec and then delRec, and both pairs go into the
		// payload in that order.
		try{
			rt.add("action");
			rv.add("revRec");
	
			rt.add("userId");
			rv.add(userId);
			
			rt.add("action");
			rv.add("delRec");

			JSONArray rContext = DataWrapper(rt, rv);
			response_result = MakePostRequest(levelUrl, rContext).trim();
			
			JSONObject JSONResponse =  new JSONObject(response_result);
			
			// Success only when the trimmed items text is exactly "true", which is also what
			// getString gives for a JSON boolean true.
			String status = JSONResponse.getString("items").trim();
			
			//success (clear all) : true
			if("true".equals(status)){
				isSuccess = true;
			}else{
				isSuccess = false;
			}
			
		}catch(Exception e){
			isSuccess = false;
			Log.w(tag, "清空資源回收桶失敗, " + e.getMessage());
		}
		
		return isSuccess;
	}

	///////////////////////////////////////////////////////////////////////////////////
	////casual operations////////
	 
	//移至回收桶
	public boolean moveToRecycle(String targetDirs, String targetFiles){
		
		// Posts action recycle with the dir and files strings passed through unchanged, so the
		// caller decides how they are delimited.
		boolean isSuccess = false;
		String response_result = "", userId = "";
		
		userId = getUserId();

		String levelUrl = CyvaToEnv.PORTAL_URI + RecycleAPI;
		
		ArrayList<String> rt = new ArrayList<String>();
		ArrayList<String> rv = new ArrayList<String>();

		try {
   
			//POST
			rt.add("action");
			rv.add("recycle");
			rt.add("userId");
			rv.add(userId);
			rt.add("dir");
			rv.add(targetDirs);
			rt.add("files");
			rv.add(targetFiles);
			
			JSONArray rContext = DataWrapper(rt, rv);
			response_result = MakePostRequest(levelUrl, rContext).trim();

			try {
				
				JSONObject JSONResponse =  new JSONObject(response_result);
				
				//status : success <<<<<<<<<<<<<<<<<<<<<
				String status = JSONResponse.getString("status");
				
				// Unlike the restore calls, status is read from the top level of the reply, not
				// from under items.
				if(status.contains("success")){
					isSuccess = true;
				}
				else{
					isSuccess = false;
				}
				
			} catch (Exception Je) {
				isSuccess = false;
				Log.w(tag, "檔案刪除失敗, " + Je.getMessage());
			}
			
		} catch (Exception je) {
			isSuccess = false;
			Log.w(tag, "檔案刪除失敗, " + je.getMessage());
		}
		
		return isSuccess;

	}
	
	//執行 HTTP POST 請求 (with stream)
	public String MakePostRequest(String APIendPoint, JSONArray rv){
		
		// Returns the raw body whatever the HTTP status, because statusCode is only logged; on an
		// exception the result is an empty string, which the callers' JSON parsing then rejects.
		String responseStr = "";
		String API = APIendPoint;
		
		int status_code;
		String response_content;
		
		try{
			
	        // Hold an instance of HttpToolkit
	        HttpToolkit mtoolkit = new HttpToolkit();
	        // A new HttpToolkit is created on each call, so no connection state carries over
	        // between requests.
	        response_content = mtoolkit.send_post_multi(API, rv);
	        status_code = mtoolkit.statusCode;
	        Log.d(tag, "response : " + response_content);
	        Log.d(tag, "status Code " + status_code);
	        
	        //return result
	        responseStr = response_content;
	        
		}catch(Exception e){
			Log.w(tag, "streaming post request failed, " + e.getMessage());
		}
	
		return responseStr;
	}
	
	//取得 user_id
	public String getUserId(){
		
		String response_result = "";
		// A username without "@" is returned unchanged as the user id and no request is made.
		String user_id = CyvaToSiteInfo.USERNAME;
		
		String levelUrl = CyvaToEnv.PORTAL_URI + EmailAPI;
		
		if(user_id.lastIndexOf("@") != -1){

			//get user id by email address
			ArrayList<String> rt = new ArrayList<String>();
			ArrayList<String> rv = new ArrayList<String>();
			
			try{
	 
				//　[{tag:email, value: user@mail.example}] 的形式
				rt.add("email");
				rv.add(user_id);
				
				JSONArray wrapperContext = DataWrapper(rt, rv);

				response_result = MakePostRequest(levelUrl, wrapperContext).trim();

			}catch(Exception e){
				Log.w(tag, "get user id failed : " + e.getMessage());
			}
			// For an email address the trimmed uid reply replaces it, or an empty string if the
			// POST failed, and the caller then sends that empty id.
			user_id = response_result;
		}
		
		return user_id;
	}
	
	//make data wrapper (JSONArray might be better than ArrayList)
	//[{tag:address, value: tmp}, {}, {}]
	private JSONArray DataWrapper(ArrayList<String> rt, ArrayList<String> rv){
		
		JSONArray contentArray = new JSONArray();
		
		// Mismatched list sizes give an empty array, so the POST carries no fields at all.
		if(rt.size() == rv.size()){

			
			//make each slot (= JSONObject)
			try {
				
			// <tag, value> ; all values are in String (even boolean item)
				String RT, RV;
				// Order is kept, and a repeated tag, as in clearRecycle, appears as two separate
				// entries.
				for(int i=0; i<rt.size(); i++){
					
					RT = rt.get(i);
					RV = rv.get(i);
					
					JSONObject WrappedObject = ObjectWrapper(RT, RV);
					contentArray.put(WrappedObject);
					
				}
			
			}catch(Exception e){
				Log.w(tag, "封裝過程出現問題, " + e.getMessage());
			}

		}else{

			String rt_rv = rt.size() + ", value = " + rv.size();
			Log.w(tag, "警告, 資料與標籤數量不一致, 停止 JSON Array 封裝, key = " + rt_rv);
			
		}
		
		return contentArray;
	}
	
	//<tag, value> ; all values are in String (even boolean item)
	private JSONObject ObjectWrapper(String t, String v){
		
		// A null v leaves out the value key, because JSONObject.put with null removes the mapping.
		String tagKey = "tag", valueKey = "value";
		JSONObject item = new JSONObject();
		
		try{
			
			item.put(tagKey, t);
			item.put(valueKey, v);
			
		}catch(Exception e){
			Log.w(tag, "JSONObject 封裝失敗, " + e.getMessage());
		}

		return item;
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	//目的, 把來源端的路徑分割成 dir_path, file_name 的 JSON Object
	public JSONObject FilePathSplit(String target){
		
		JSONObject filePathObj = new JSONObject();
		
		try{

			String dir_path, file_name;
			
			//#1. 找到檔名開始的點
			int marker_index = target.lastIndexOf("/");
			
			if(marker_index != -1){
				dir_path = target.substring(0, marker_index);
				if("".equals(dir_path)){
					dir_path = "/";
				}
				file_name = target.substring(marker_index+1, target.length());
				
			}else{
				// With no slash, both fields hold the whole input, for example "b.txt" in each.
				dir_path = target;
				file_name = target;
			}

			//filePathObj: {dir_path, file_name}
			try{
				filePathObj.put("dir_path", dir_path);
				filePathObj.put("file_name", file_name);
						
			}catch(Exception k){
				Log.w("debug_tag", "JSON 處理失敗, " + k.getMessage());
			}
			
		}catch(Exception e){
			Log.w("debug_tag", "路徑處理失敗" + e.getMessage());
		}
		
		return filePathObj;
	}
	
}
