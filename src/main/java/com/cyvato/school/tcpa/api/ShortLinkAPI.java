/*
 * Wraps the portal's public-share endpoint so the app can create, list, update and delete short
 * links for the current user's files. Each public operation first resolves the user id through
 * getUserId, packs its parameters with DataWrapper into a JSON array of tag/value pairs, sends
 * them with MakePostRequest or a GET through MakeRequest, and parses the JSON reply. Failures are
 * logged and turned into false, an empty object, an empty string or a partial list rather than
 * thrown. One shared instance is handed out by getInstance, and reset drops it so the next call
 * builds a new one.
 */
package com.cyvato.school.tcpa.api;

import android.util.Log;

import com.cyvato.school.tcpa.HttpToolkit;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShortLinkAPI {

	/**
	 * Lazily created shared instance; it is null until the first getInstance call and again after
	 * reset.
	 */
	private static ShortLinkAPI instance = null;
	private static final String tag = "ShortLinkAPI";
	/**
	 * Endpoint path appended to PORTAL_URI by every request; svType adds a query string to it,
	 * while the other operations post to it bare.
	 */
	String ShortURL_API = "/api/publicshare_request.php";
	
	public static ShortLinkAPI getInstance() {
		
		if(instance == null){
			instance = new ShortLinkAPI();
		}
		
		return instance;
	}
	
	/**
	 * After reset the next getInstance call creates a fresh object; ShortURL_API is the only
	 * instance field, so nothing else carries over.
	 */
	public static void reset(){

		if (instance != null)
			instance = null;
		
		return ;
	}

	/**
	 * Sends a GET for the share manager list and returns true only when the trimmed reply is
	 * empty; MakeRequest also returns an empty string when an exception occurs, which yields true
	 * as well.
	 */
	public Boolean svType() {
		
		String userId       = this.getUserId();
		String API          = CyvaToEnv.PORTAL_URI + this.ShortURL_API +
                              "?action=getPublicShareManagerList&userId=" + userId;
		String result 		= this.MakeRequest(API).toString();
		
		return ("".equals(result))?true:false;
	}
	
	/**
	 * Asks the server to delete the share named by the token; the result is true only when the
	 * first entry of the reply's items array has status Delete successed, and false for any other
	 * status or parse error.
	 */
	public Boolean removeShortURL(String target){
		
		String userId       = this.getUserId();
		String API          = CyvaToEnv.PORTAL_URI + this.ShortURL_API;
		ArrayList<String> keys   = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		Boolean status      = false;
		
		keys.add("action");    values.add("deleteByToken");
		keys.add("userId");    values.add(userId);
		keys.add("token");     values.add(target);
		
		JSONArray  array    = DataWrapper(keys, values);
		String result       = this.MakePostRequest(API, array).trim();
		try{
			JSONObject object   = new JSONObject(result);
			JSONArray items     =  new JSONArray(object.getString("items"));
			String status_tag  = items.getJSONObject(0).getString("status");
			status = "Delete successed".equals(status_tag)?true:false;
		}catch(Exception e){
			Log.w(ShortLinkAPI.tag, "取得 JSON 物件失敗, " + e.getMessage());
		}
		
		return status;
	}
	
	/**
	 * Always sends both token and deadline; success is read from property.status, not from the
	 * items array that removeShortURL checks.
	 */
	public Boolean updateShortURL(String token, String deadline){

		String userId       = this.getUserId();
		String API          = CyvaToEnv.PORTAL_URI + this.ShortURL_API;
		ArrayList<String> keys   = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		Boolean status      = false;
		
		keys.add("action");    values.add("updateByToken");
		keys.add("userId");    values.add(userId);
		keys.add("token");     values.add(token);
		keys.add("deadline");  values.add(deadline);
		
		JSONArray  array    = DataWrapper(keys, values);
		String result       = this.MakePostRequest(API, array).trim();
		try{
			JSONObject object   = new JSONObject(result);
			JSONObject property =  object.getJSONObject("property");
			String temp         = property.getString("status");
			status = "Update successed".equals(temp)?true:false;
		}catch(Exception e){
			Log.w(ShortLinkAPI.tag, "取得 JSON 物件失敗, " + e.getMessage());
		}		
		
		return status;
	}

	// 更新分享的短網址資訊
	public Boolean updateShortURL(String token, String deadline, String password){

		String userId       = this.getUserId();
		String API          = CyvaToEnv.PORTAL_URI + this.ShortURL_API;
		ArrayList<String> keys   = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		Boolean status      = false;
		
		keys.add("action");    values.add("updateByToken");
		keys.add("userId");    values.add(userId);
		keys.add("token");     values.add(token);
		// 如果不為單一空白字元，才進行更新
		if (!" ".equals(deadline)){
			keys.add("deadline");  values.add(deadline);
		}
		if (!" ".equals(password)){
			keys.add("pwd");       values.add(password);
		}
		
		// With deadline set to a single space and password abc, the array holds four pairs:
		// action, userId, token and pwd, so no deadline field is posted.
		JSONArray  array    = DataWrapper(keys, values);
		String result       = this.MakePostRequest(API, array).trim();
		try{
			JSONObject object   = new JSONObject(result);
			JSONObject property =  object.getJSONObject("property");
			String temp         = property.getString("status");
			status = "Update successed".equals(temp)?true:false;
		}catch(Exception e){
			Log.w(ShortLinkAPI.tag, "取得 JSON 物件失敗, " + e.getMessage());
		}		
		
		return status;
	}

	
	// 取得短網址列表
	public ArrayList<HashMap<String, Object>> getShortURLList(String short_link_label, String deadline_label){

		String userId       = this.getUserId();
		String API          = CyvaToEnv.PORTAL_URI + this.ShortURL_API;
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		ArrayList<String> keys   = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		
		keys.add("action");    values.add("getListByUser");
		keys.add("userId");    values.add(userId);
		
		JSONArray arr = this.DataWrapper(keys, values);
		String result = this.MakePostRequest(API, arr).trim();
		try{
			JSONObject object = new JSONObject(result);
			String temp       = object.getString("items");
			// The value is read only as a check: getString throws when the reply has no status,
			// which jumps to the outer catch and returns an empty list.
			object.getString("status");
			JSONArray array   = new JSONArray(temp);
			// An exception on any item ends the loop, so the caller gets only the maps built
			// before it.
			for(int i=0; i<array.length(); i++){
				HashMap<String, Object> res = new HashMap<String, Object>();
				JSONObject obj    = array.getJSONObject(i);
				String uid_owner  = obj.getString("uid");
				String source  	  = obj.getString("sourcePath");
				String token      = obj.getString("token");
				String createDate = obj.getString("insertTimeLocal");
				String createDateUTC = obj.getString("insertTimeUtc");
				String deadline   = obj.getString("deadlineLocal");
				String shortUrl   = obj.getString("shortUrl");
				String limit      = obj.getString("shareLimitDays");
				String password   = obj.getString("pwd").trim();
				String file_name = "";

				// A password that reads as the text null is stored as an empty string.
				password = ("null".equals(password))?"":password;
				
				String dir_path   = "";
				
				// If the split fails, DIR_PATH and FILE_NAME stay empty, because FilePathSplit
				// catches its own errors and getString on its empty result then throws here.
				try{
					JSONObject r      = this.FilePathSplit(source);
					dir_path  = r.getString("dir_path");
					file_name = r.getString("file_name");
				}catch(Exception e){
					Log.w(ShortLinkAPI.tag, "拆解 json 失敗, " + e.getMessage());
				}
				 
				
		        res.put("SOURCE", source);
		        res.put("FILE_NAME", file_name);
		        res.put("DIR_PATH", dir_path);
		        
		        res.put("OWNER", uid_owner);
		        res.put("TARGET", token);
		        res.put("CREATE_DATE", createDate);
		        res.put("DEADLINE", deadline);
		        res.put("SHORTLINK", shortUrl);
		        res.put("LIMIT", limit);
		        res.put("PASSWORD", password);
		        
		        // Display strings are plain concatenation, so a label Link: with shortUrl x gives
		        // Link:x unless the label carries its own space.
		        String shortUrl_title  = short_link_label + shortUrl;
		        String deadline_title  = deadline_label   + deadline;
		        
		        
		        res.put("SHORTLINK_TITLE", shortUrl_title);
		        res.put("DEADLINE_TITLE", deadline_title);
		        res.put("CHECKBOX", "");

		        
		        // Creation time in epoch milliseconds, stored as itemPreciseTime for sorting; it
		        // stays 0 when the UTC timestamp is missing or not in yyyy-MM-dd HH:mm:ss form.
		        long date = 0;
		        
		        try{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// Parsing in UTC keeps the value independent of the device's time zone.
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					date = sdf.parse(createDateUTC).getTime();
		        }catch(Exception k){
		        	Log.w("ShortLinkAPI", "sorting patch failed, " + k.getMessage());
		        }

		        res.put("itemText", file_name);
		        res.put("itemPreciseTime", date);
		        res.put("itemType", false);

		        
		        list.add(res);
			}		
		}catch(Exception e){
			Log.w(ShortLinkAPI.tag, "取得 JSON 物件失敗, " + e.getMessage());
		}		
		
		return list;		
	}
	
	/**
	 * Creates a share for the source path with action insert and returns its shortUrl and
	 * deadlineLocal; after any failure the returned object is empty, so callers must check that
	 * the keys exist.
	 */
	public JSONObject getShortURLAndDeadline(String src){
		
		String userId       = this.getUserId();
		String API          = CyvaToEnv.PORTAL_URI + this.ShortURL_API;
		JSONObject object   = new JSONObject();
		String result       = "";
		ArrayList<String> keys   = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		
		
		keys.add("action");    values.add("insert");
		keys.add("userId");    values.add(userId);
		keys.add("sourcePath");values.add(src);

		
		JSONArray  array    = DataWrapper(keys, values);
		
		try{
			result = this.MakePostRequest(API, array).trim();
			JSONObject temp = new JSONObject(result);
			JSONObject tempResult =  temp.getJSONObject("property");
			object.put("shortUrl", tempResult.getString("shortUrl"));
			object.put("deadline", tempResult.getString("deadlineLocal"));
		}catch(Exception e){
			Log.w(ShortLinkAPI.tag, "拆解回應字串失敗, " + e.getMessage());
		}
		return object;
	}
	
	/**
	 * Splits at the last slash: /docs/a.txt gives /docs and a.txt, /a.txt gives / and a.txt, and a
	 * path with no slash puts the whole path in both fields. A trailing slash leaves file_name
	 * empty, and a null source is caught and yields an empty object.
	 */
	public JSONObject FilePathSplit(String source){
		
		JSONObject object = new JSONObject();

		try{   
			String dir_path  = "";
			String file_name = "";			
			int split_index  = source.lastIndexOf("/");
			
			if (split_index != -1){
				dir_path  = source.substring(0, split_index);
				dir_path  = ("".equals(dir_path))?"/":dir_path;
				file_name = source.substring(split_index + 1, source.length());
			}else{
				dir_path = file_name = source;
			}
			
			try{
				object.put("dir_path", dir_path);
				object.put("file_name", file_name);
			}catch(Exception k){
				Log.w(ShortLinkAPI.tag, "JSON 處理失敗, " + k.getMessage());
			}
		}catch(Exception e){
			Log.w(ShortLinkAPI.tag, "路徑處理失敗" + e.getMessage());
		}
		
		return object;
	}
	
	/**
	 * Repeats the GET while the toolkit's statusCode stays -1, at most three times, and returns
	 * the trimmed body of the last try, or an empty string if an exception occurs.
	 */
	public String MakeRequest(String URL){
		
		String API = URL;
		String result = "";

		try{
			// 建立將 SSL 檢查關閉的 http client, 最多重試三次
			int status = -1;
			int count  = 0;
			String resp = "";
			
			HttpToolkit tk = new HttpToolkit();
			while(status == -1 && count < 3){
				resp   = tk.trustAllHost(API);
				status = tk.statusCode;
				count++;        		
			}
             
			Log.d(ShortLinkAPI.tag, "response : " + resp);
			Log.d(ShortLinkAPI.tag, "status Code " + status + "");
			result = resp.trim();
		}catch(Exception k){
			Log.w(ShortLinkAPI.tag, "backup plan failed : " + k.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Posts the tag/value array and returns the body untrimmed, so callers trim it themselves; an
	 * exception yields an empty string, and the status code is only logged.
	 */
	public String MakePostRequest(String url, JSONArray array){
		
		String API = url;
		String result = "";
		
        try{
        	HttpToolkit tk = new HttpToolkit();
        	String resp    = tk.send_post_multi(API, array);
        	int status     = tk.statusCode;
        	Log.d(ShortLinkAPI.tag, "status Code " + status + "");
        	result = resp;
        }catch(Exception e){
        	Log.w(ShortLinkAPI.tag, "streaming post request failed, " + e.getMessage());
        }
        
        return result;
	}

	// 從 Portal 取得使用者的 id, 帳號不含 @ 時直接使用帳號
	public String getUserId(){
		String userId = "";
		String username = CyvaToSiteInfo.USERNAME;
		// An account with no @ is used as the user id directly, with no network call.
		int lastIndexOf = username.lastIndexOf("@");

		try{
			if (lastIndexOf == -1) {
				return username;
			}
			
			// Plus signs are escaped as %2B so a plus-addressed email keeps its plus in the query
			// instead of being read as a space.
			String url	      = CyvaToEnv.PORTAL_URI + "/api/uid.php?email=" + username;
			String after_fix  = url.replace("+", "%2B");
			String result = "";
			

            // backup plan A
        	org.apache.http.client.HttpClient client  = new DefaultHttpClient();
        	try{
    			URI test = new URI(after_fix);        	      
        	   	org.apache.http.client.methods.HttpGet request = new HttpGet(url);
        	   	       	   	
    			// The request is built from the raw url, but its URI is replaced with the escaped
    			// one, so the escaped form is what gets sent.
    			request.setURI(test);

                org.apache.http.HttpResponse response = client.execute(request);	
                String retSrc     = EntityUtils.toString(response.getEntity());
                int status        = response.getStatusLine().getStatusCode();

            	Log.d(ShortLinkAPI.tag, status + " status = " + retSrc);
            	// Only a 200 reply is taken as the id; any other status leaves the result empty.
            	if (status == 200) {
            		result = retSrc.trim();
            	}
        	}catch(Exception e){
        		Log.w(ShortLinkAPI.tag, "plan a failed : " + e.getMessage());
        		// On an exception the escaped url is retried through MakeRequest and its
        		// three-attempt loop.
        		url = url.replace("+", "%2B");
        		result = this.MakeRequest(url);
        	}finally{
        		// Runs on every path, so each call releases its client's connections before
        		// returning.
        		client.getConnectionManager().shutdown();
        	}
        	
            userId = result;
            Log.d(ShortLinkAPI.tag, "userid = " + userId);
            		
		}catch(Exception k){
			Log.v(ShortLinkAPI.tag, "get user id failed : " + k.getMessage());
		}
		
		return userId;
	}
	
	/**
	 * Pairs keys[i] with values[i] as tag/value objects in list order; if the sizes differ nothing
	 * is wrapped and an empty array is returned, and a failure partway returns the pairs added so
	 * far.
	 */
	private JSONArray DataWrapper(ArrayList<String> keys, ArrayList<String> values){
		
		JSONArray array = new JSONArray();
		
		if(keys.size() == values.size()){
			try{
				for(int i=0; i<keys.size(); i++){
					String key      = keys.get(i);
					String value    = values.get(i);

					JSONObject obj  = this.ObjectWrapper(key, value);
					
					array.put(obj);
				}
				
			}catch(Exception e){
				Log.w(ShortLinkAPI.tag, "封裝過程出現問題, " + e.getMessage());
			}		
		}else{
			String rt = keys.size() + ", value = " + values.size();
			Log.w(ShortLinkAPI.tag, "警告, 資料與標籤數量不一致, 停止 JSON Array 封裝, key = " + rt);
		}
		
		return array;
	}
	
	
	/**
	 * Every posted parameter uses the fixed key names tag and value, so action with insert becomes
	 * an object whose tag is action and whose value is insert.
	 */
	private JSONObject ObjectWrapper(String key, String value){
		
		String k = "tag";
		String v = "value";
		
		JSONObject object = new JSONObject();
		
		try{
			object.put(k, key);
			object.put(v, value);
		}catch(Exception e){
			Log.w(ShortLinkAPI.tag, "JSONObject 封裝失敗, " + e.getMessage());
		}
		return object;
	}
}
