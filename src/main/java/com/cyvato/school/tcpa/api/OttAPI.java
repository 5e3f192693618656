/*
 * Fetches marquee, advert, channel and video lists plus playback positions from a video server,
 * and turns JSON replies into lists of string maps. Plain queries are GETs through
 * HttpToolkit.trustAllHost or MakeRequest. Video-list queries wrap tag/value pairs with
 * DataWrapper and post them through MakePostRequest, which retries. getList copies the chosen
 * fields of each JSON object into a HashMap. The three cached video-list methods keep the reply,
 * sorted newest first, in a one-line file under CyvaToEnv.CyvaTo_SYSINFO_PATH for 20 minutes, and
 * the shared static refresh flag forces a refetch.
 */
package com.cyvato.school.tcpa.api;

import android.util.Log;

import com.cyvato.school.tcpa.HttpToolkit;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OttAPI {

	/**
	 * Shared by every instance. When true, the next cached list method that finds its cache file
	 * present skips the cache and clears the flag, so the other two cached methods then go back to
	 * their own files if those are still fresh.
	 */
	public static boolean refresh = false;
	/**
	 * Base address put in front of every endpoint; being static, changing it redirects all
	 * instances at once.
	 */
	public static String OttSite = "http://video.campus.example";
	private String tag = "OttAPI";
	
	/**
	 * Expects a JSON array of objects that each carry title and url. If parsing fails partway, the
	 * entries added before the failure are returned; a reply that is not a JSON array yields an
	 * empty list.
	 */
	public ArrayList<HashMap<String, String>> getMarqueeText(){
		String API = OttSite + "/api/GetMarqueeList";
		HttpToolkit tk = new HttpToolkit();
		String result = tk.trustAllHost(API);

		ArrayList<HashMap<String, String>> rssInfo = new ArrayList<HashMap<String, String>>();

		try{
			JSONArray array = new JSONArray(result);
			for(int i=0; i<array.length(); i++){
				HashMap<String, String> hash = new HashMap<String, String>();
				JSONObject resp = array.getJSONObject(i);
				hash.put("title", resp.getString("title"));
				Log.i(tag, "title: " + resp.getString("title"));
				hash.put("url", resp.getString("url"));
				Log.i(tag, "url: " + resp.getString("url"));
				
				rssInfo.add(hash);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return rssInfo;
	}
	
	/**
	 * Saves the play position for the current CyvaToSiteInfo.USERNAME and file. Success means the
	 * reply contains "success" in any letter case as a substring; a null reply counts as failure.
	 */
	public boolean setVideoStartTime(String cfile, String startTime) {
		Log.i(tag, "start Time: " + startTime);
		// Each value is URL-encoded so spaces or ampersands in a file name stay inside one
		// parameter, e.g. "a b&c" becomes "a+b%26c".
		String API = OttSite + "/api/userVideoLog?" + "action=setPlayPosition"
				+ "&user=" + urlEncode(CyvaToSiteInfo.USERNAME) + "&" + "filename=" + urlEncode(cfile)
				+ "&" + "currentPosition=" + urlEncode(startTime);
		HttpToolkit tk = new HttpToolkit();
		String result = tk.trustAllHost(API);
		Log.i(tag, "result: " + result);
		if (result != null && result.toLowerCase().contains("success")) {
			Log.i(tag, "setVideoStartTime: true");
			return true;
		} else {
			Log.i(tag, "setVideoStartTime: false");
			return false;
		}
	}

	/**
	 * Returns the raw, untrimmed reply. Any reply containing "error" in any case is replaced by
	 * the literal "error", and null is passed through, so callers must check for both.
	 */
	public String getLastTime(String cfile) {
		String API = OttSite + "/api/userVideoLog?"
				+ "action=getPlayPosition&" + "user=" + urlEncode(CyvaToSiteInfo.USERNAME)
				+ "&" + "filename=" + urlEncode(cfile);
		HttpToolkit tk = new HttpToolkit();
		String result = tk.trustAllHost(API);

		if (result != null && result.toLowerCase().contains("error")) {
			result = "error";
		}

		return result;
	}

	public boolean isVideoProgressFinish(String cfile, String type) {
		// The server key joins file and type with an underscore: cfile "lec1" and type "mp4" query
		// filename=lec1_mp4.
		String API = OttSite + "/api/fileprogress?filename=" + urlEncode(cfile + "_" + type);
		HttpToolkit tk = new HttpToolkit();
		String result = tk.trustAllHost(API);

		Log.i(tag, "result: " + result);

		// Finished means the reply text contains "100" somewhere; this is a substring test, not a
		// numeric parse.
		if (result != null && result.contains("100")) {
			return true;
		} else {
			return false;
		}

	}

	public ArrayList<HashMap<String,String>> getAdvertiseInfo(String width){
		// width is appended to the query as given, without urlEncode.
		String API = OttSite + "/api/getAdvertiseList?width=" + width;
		
		String[] list = { "title", "thumb", "url", "last_modified" };
		ArrayList<HashMap<String,String>> adInfo = new ArrayList<HashMap<String,String>>();
		String tmp = "";
		HttpToolkit tk = new HttpToolkit();
		tmp = tk.trustAllHost(API);

		try {
			JSONArray array = new JSONArray(tmp);
			// Each map holds title, thumb, url and last_modified. If any element lacks one of
			// them, getList returns an empty list for the whole reply.
			adInfo = getList(array, list);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return adInfo;
	}

	/**
	 * Posts [{"tag":"action","value":"getGuestAllow"}] on every call, with no cache and no
	 * sorting. An empty or non-JSON reply makes the JSONArray constructor throw, and the method
	 * returns an empty list.
	 */
	public ArrayList<HashMap<String, Object>> getGuestVideoInfo() {

		String API = OttSite + "/api/getvideolist?";

		ArrayList<String> key = new ArrayList<String>();
		ArrayList<String> value = new ArrayList<String>();
		key.add("action");
		value.add("getGuestAllow");

		ArrayList<HashMap<String, Object>> videoInfo = new ArrayList<HashMap<String, Object>>();
		try {
			JSONArray array = DataWrapper(key, value);
			// Whitespace around the reply is trimmed before parsing.
			String result = MakePostRequest(API, array).trim();

			JSONArray array2 = new JSONArray(result);

			for (int i = 0; i < array2.length(); i++) {
				HashMap<String, Object> hash = new HashMap<String, Object>();
				JSONObject resp = array2.getJSONObject(i);
				hash.put("username", resp.getString("username"));
				Log.i(tag, "username: " + resp.getString("username"));
				hash.put("title", resp.getString("title"));
				Log.i(tag, "title: " + resp.getString("title"));
				hash.put("content", resp.getString("content"));
				Log.i(tag, "content: " + resp.getString("content"));
				hash.put("file", resp.getString("file"));
				Log.i(tag, "file: " + resp.getString("file"));
				hash.put("time", resp.getString("time"));
				Log.i(tag, "time: " + resp.getString("time"));
				hash.put("playurl", resp.getString("playurl"));
				Log.i(tag, "playurl: " + resp.getString("playurl"));
				hash.put("cfile", resp.getString("cfile"));
				Log.i(tag, "cfile: " + resp.getString("cfile"));
				hash.put("thumb", resp.getString("thumb"));
				Log.i(tag, "thumb: " + resp.getString("thumb"));
				hash.put("length", resp.getString("length"));
				Log.i(tag, "length: " + resp.getString("length"));
				hash.put("last_modified", resp.getString("last_modified"));
				Log.i(tag, "last_modified: " + resp.getString("last_modified"));
				hash.put("types", resp.getString("types"));
				Log.i(tag, "types: " + resp.getString("types"));
				hash.put("allow_download", resp.getString("allow_download"));
				Log.i(tag, "allow_download: " + resp.getString("allow_download"));
				videoInfo.add(hash);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return videoInfo;
	}

	/**
	 * For each object, copies only the keys named in list; extra fields are dropped. E.g. list
	 * {"title","url"} and [{"title":"A","url":"u","x":1}] give [{title=A, url=u}]. A missing key
	 * or a non-object element discards everything and returns an empty list, never a partial one.
	 */
	public ArrayList<HashMap<String, String>> getList(JSONArray array,
			String[] list) {
		ArrayList<HashMap<String, String>> list2 = new ArrayList<HashMap<String, String>>();
		if (array.length() == 0) {
			list2 = new  ArrayList<HashMap<String, String>>();
		}else{
			try {

				for (int i = 0; i < array.length(); i++) {
					HashMap<String, String> hash = new HashMap<String, String>();
					JSONObject resp = array.getJSONObject(i);
					for (int k = 0; k < list.length; k++) {
						hash.put(list[k], resp.getString(list[k]));
						Log.i(tag, list[k] + ": " + resp.getString(list[k]));
					}
					list2.add(hash);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				list2 = new ArrayList<HashMap<String, String>>();
			}
		}
		return list2;

	}
	
	/**
	 * Uses MakeRequest, so the GET is retried while no status is reported. A reply that does not
	 * parse yields an empty list.
	 */
	public ArrayList<HashMap<String, String>> getChannelInfo() {
		Log.i(tag, "getChannelInfo");
		String API = OttSite + "/api/getChannelList";
		String[] list = { "channel_no", "name", "url", "description",
				"thumb", "last_modified" };

		ArrayList<HashMap<String, String>> videoInfo = new ArrayList<HashMap<String, String>>();

		String result = MakeRequest(API);
	
		try {

			JSONArray array = new JSONArray(result);
			
			videoInfo = getList(array, list);

		} catch (JSONException e) {
			e.printStackTrace();
			videoInfo = new ArrayList<HashMap<String, String>>();
		}

		return videoInfo;
	}

	/**
	 * Posts action getUserAllow and caches the result in the file all_user. The file holds a
	 * single line of JSON, which the cache path reads back with readLine.
	 */
	public ArrayList<HashMap<String, String>> getAllUserVideoInfo() {
		Log.i(tag, "get getAllUserVideoInfo");
		String API = OttSite + "/api/getvideolist?";
		String[] list = { "username", "title", "content", "file", "time",
				"playurl", "cfile", "thumb", "length", "last_modified",
				"types", "allow_download", "file_download", "play_times" };

		ArrayList<String> key = new ArrayList<String>();
		ArrayList<String> value = new ArrayList<String>();
		key.add("action");
		value.add("getUserAllow");

		ArrayList<HashMap<String, String>> videoInfo = new ArrayList<HashMap<String, String>>();
		try {
			JSONArray array = DataWrapper(key, value);
			String folderPath = CyvaToEnv.CyvaTo_SYSINFO_PATH + "/";
			File f = new File(folderPath);
			f.mkdirs();

			String result;

			File group_assign = new File(folderPath + "all_user");

			// use the cached file unless it is missing, older than 20
			// minutes, or a refresh was requested
			if (group_assign.exists()) {

				// 1200000 ms is 20 × 60 × 1000, i.e. 20 minutes. A file written 19 minutes ago is
				// served from disk; one written 21 minutes ago is fetched again.
				if ((System.currentTimeMillis() - group_assign.lastModified()) <= 1200000
						&& refresh == false) {
					Log.i("hey", "all_user exist and last modified < 20 min h");
					FileReader fr = new FileReader(group_assign);
					BufferedReader br = new BufferedReader(fr);
					result = br.readLine();
					br.close();
					// The cached list is not sorted again here; it relies on the order in which it
					// was written below.
					array = new JSONArray(result);
					videoInfo = getList(array, list);

				} else {
					// The flag is cleared before fetching, so one refresh request forces exactly
					// one fetch, even if that fetch then throws.
					refresh = false;
					Log.i("hey",
							"all_user exist and last modified > 20 min or rehresh");
					result = MakePostRequest(API, array).trim();
					JSONArray array2 = new JSONArray(result);
					videoInfo = getList(array2, list);

					// Sorting happens only with two or more entries. The comparator compares
					// last_modified strings as text in descending order, so newest-first holds
					// only when the strings sort as text in time order, such as zero-padded
					// timestamps of one format. With zero or one entry, the raw trimmed reply is
					// cached unchanged.
					if (videoInfo.size() > 1) {
						Comparator<HashMap<String, String>> cp = new Comparator<HashMap<String, String>>() {
							@Override
							public int compare(HashMap<String, String> lhs,
									HashMap<String, String> rhs) {
								return rhs.get("last_modified").compareTo(
										lhs.get("last_modified"));
							}
						};
						Collections.sort(videoInfo, cp);
						// The sorted list is written back out, so the cache holds only the listed
						// keys, in the sorted order.
						result = listmapToJsonString(videoInfo);
					}
					// Rewriting the file resets lastModified and starts a new 20-minute window. If
					// the fetch or parse threw earlier, the old file and its age stay as they
					// were, and the next call tries again.
					group_assign.delete();
					group_assign.createNewFile();
					FileWriter fw = new FileWriter(folderPath + "all_user",
							false);
					BufferedWriter bw = new BufferedWriter(fw);
					try {
						bw.write(result);
					} finally {
						bw.close();
					}
				}
			} else {
				// No cache yet: fetch, sort and write as above. refresh is not cleared on this
				// path.
				Log.i("hey", "all_user not exist");
				result = MakePostRequest(API, array).trim();
				JSONArray array2 = new JSONArray(result);
				videoInfo = getList(array2, list);

				if (videoInfo.size() > 1) {
					Comparator<HashMap<String, String>> cp = new Comparator<HashMap<String, String>>() {
						@Override
						public int compare(HashMap<String, String> lhs,
								HashMap<String, String> rhs) {
							return rhs.get("last_modified").compareTo(
									lhs.get("last_modified"));
						}
					};
					Collections.sort(videoInfo, cp);
					result = listmapToJsonString(videoInfo);
				}

				group_assign.createNewFile();
				FileWriter fw = new FileWriter(folderPath + "all_user", false);
				BufferedWriter bw = new BufferedWriter(fw);
				try {
					bw.write(result);
				} finally {
					bw.close();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return videoInfo;
	}

	/**
	 * Posts action getGroupAssign with user set to CyvaToSiteInfo.USERNAME, and caches in
	 * group_assign using the same 20-minute and refresh rules. Maps also carry groupname. Errors
	 * are logged and whatever list was built is returned.
	 */
	public ArrayList<HashMap<String, String>> getVideoInfo() {
		Log.i(tag, "get getVideoInfo");
		String API = OttSite + "/api/getvideolist?";
		String[] list = { "username", "groupname", "title", "content", "file",
				"time", "playurl", "cfile", "thumb", "length", "last_modified",
				"types", "allow_download", "file_download" };

		ArrayList<String> key = new ArrayList<String>();
		ArrayList<String> value = new ArrayList<String>();
		key.add("action");
		// DataWrapper turns these parallel lists into
		// [{"tag":"action","value":"getGroupAssign"},{"tag":"user","value":<username>}].
		value.add("getGroupAssign");
		key.add("user");
		value.add(CyvaToSiteInfo.USERNAME);
		ArrayList<HashMap<String, String>> videoInfo = new ArrayList<HashMap<String, String>>();

		try {
			JSONArray array = DataWrapper(key, value);
			String folderPath = CyvaToEnv.CyvaTo_SYSINFO_PATH + "/";
			File f = new File(folderPath);
			f.mkdirs();

			String result = "";

			File group_assign = new File(folderPath + "group_assign");

			// use the cached file unless it is missing, older than 20
			// minutes, or a refresh was requested
			if (group_assign.exists()) {

				if ((System.currentTimeMillis() - group_assign.lastModified()) <= 1200000
						&& refresh == false) {
					Log.i("group",
							"group_assign exist and last modified < 20 min");
					FileReader fr = new FileReader(group_assign);
					BufferedReader br = new BufferedReader(fr);
					result = br.readLine();
					br.close();
					array = new JSONArray(result);
					// The file is read back as one line and parsed with the same field list used
					// when fetching.
					videoInfo = getList(array, list);

				} else {
					refresh = false;
					Log.i("group",
							"group_assign exist and last modified > 20 min or refresh");
					result = MakePostRequest(API, array).trim();
					JSONArray array2 = new JSONArray(result);
					videoInfo = getList(array2, list);

					if (videoInfo.size() > 1) {
						Comparator<HashMap<String, String>> cp = new Comparator<HashMap<String, String>>() {
							@Override
							public int compare(HashMap<String, String> lhs,
									HashMap<String, String> rhs) {
								return rhs.get("last_modified").compareTo(
										lhs.get("last_modified"));
							}
						};
						Collections.sort(videoInfo, cp);
						result = listmapToJsonString(videoInfo);
					}
					group_assign.delete();
					group_assign.createNewFile();
					FileWriter fw = new FileWriter(folderPath + "group_assign",
							false);
					BufferedWriter bw = new BufferedWriter(fw);
					try {
						bw.write(result);
					} finally {
						bw.close();
					}
				}
			} else {
				Log.i("group", "group_assign not exist");
				result = MakePostRequest(API, array).trim();
				JSONArray array2 = new JSONArray(result);
				videoInfo = getList(array2, list);

				if (videoInfo.size() > 1) {
					Comparator<HashMap<String, String>> cp = new Comparator<HashMap<String, String>>() {
						@Override
						public int compare(HashMap<String, String> lhs,
								HashMap<String, String> rhs) {
							return rhs.get("last_modified").compareTo(
									lhs.get("last_modified"));
						}
					};
					Collections.sort(videoInfo, cp);
					result = listmapToJsonString(videoInfo);
				}

				group_assign.createNewFile();
				FileWriter fw = new FileWriter(folderPath + "group_assign",
						false);
				BufferedWriter bw = new BufferedWriter(fw);
				try {
					bw.write(result);
				} finally {
					bw.close();
				}
			}
			// Logs the final JSON, whether it came from the cache or from the server.
			Log.i("group", "group_assign result: " + result);

		} catch (JSONException e) {
			Log.i(tag, "e: " + e);
		} catch (IOException e) {
			Log.i(tag, "e: " + e);
		} catch (Exception e) {
			Log.i(tag, "e: " + e);
		}

		return videoInfo;
	}

	/**
	 * Same as the two-argument getList, but when needGroupName is true each map also gets
	 * groupname set to the given value. The value is put after the listed fields, so it wins over
	 * any groupname those fields carried. E.g. groupname "g1" gives {title=A, ..., groupname=g1}.
	 */
	public ArrayList<HashMap<String, String>> getList(JSONArray array,
			String[] list, boolean needGroupName, String groupname) {
		ArrayList<HashMap<String, String>> list2 = new ArrayList<HashMap<String, String>>();

		if (array.length() == 0) {
			list2 = new ArrayList<HashMap<String, String>>();
		} else {

			try {

				for (int i = 0; i < array.length(); i++) {
					HashMap<String, String> hash = new HashMap<String, String>();
					JSONObject resp = array.getJSONObject(i);
					for (int k = 0; k < list.length; k++) {
						hash.put(list[k], resp.getString(list[k]));
						Log.i(tag, list[k] + ": " + resp.getString(list[k]));
					}
					if (needGroupName) {
						hash.put("groupname", groupname);
					}
					list2.add(hash);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				list2 = new ArrayList<HashMap<String, String>>();
			}
		}
		return list2;
	}

	/**
	 * Posts action getAll and caches in all_video. groupname is not sent to the server; it is only
	 * stamped on each map by getList. A cache written by one caller may hold that caller's
	 * groupname, but on reading it is replaced with the current argument.
	 */
	public ArrayList<HashMap<String, String>> getAllUserVideoInfo(
			String groupname) {

		String API = OttSite + "/api/getvideolist?";
		String[] list = { "username", "title", "content", "file", "time",
				"playurl", "cfile", "thumb", "length", "last_modified",
				"types", "allow_download", "file_download", "play_times" };

		ArrayList<String> key = new ArrayList<String>();
		ArrayList<String> value = new ArrayList<String>();
		key.add("action");
		value.add("getAll");

		// get all_video

		ArrayList<HashMap<String, String>> videoInfo = new ArrayList<HashMap<String, String>>();
		try {
			JSONArray array = DataWrapper(key, value);
			String folderPath = CyvaToEnv.CyvaTo_SYSINFO_PATH + "/";
			File f = new File(folderPath);
			f.mkdirs();

			String result;

			// all video, file name is "all_video"
			File group_assign = new File(folderPath + "all_video");

			// use the cached file unless it is missing, older than 20
			// minutes, or a refresh was requested
			if (group_assign.exists()) {

				// Same 20-minute and refresh rules as the other cached lists; this method also
				// clears refresh when it refetches.
				if ((System.currentTimeMillis() - group_assign.lastModified()) <= 1200000
						&& refresh == false) {
					Log.i("hey", "all_user exist and last modified < 20 min h");
					FileReader fr = new FileReader(group_assign);
					BufferedReader br = new BufferedReader(fr);
					result = br.readLine();
					br.close();
					array = new JSONArray(result);
					videoInfo = getList(array, list, true, groupname);

				} else {
					refresh = false;
					Log.i("hey",
							"all_user exist and last modified > 20 min or rehresh");
					result = MakePostRequest(API, array).trim();
					JSONArray array2 = new JSONArray(result);
					videoInfo = getList(array2, list, true, groupname);

					if (videoInfo.size() > 1) {
						Comparator<HashMap<String, String>> cp = new Comparator<HashMap<String, String>>() {
							@Override
							public int compare(HashMap<String, String> lhs,
									HashMap<String, String> rhs) {
								return rhs.get("last_modified").compareTo(
										lhs.get("last_modified"));
							}
						};
						Collections.sort(videoInfo, cp);

						// listmapToJsonString also writes the groupname key into the cache file,
						// alongside the listed fields.
						result = listmapToJsonString(videoInfo);
					}
					group_assign.delete();
					group_assign.createNewFile();
					FileWriter fw = new FileWriter(folderPath + "all_video",
							false);
					BufferedWriter bw = new BufferedWriter(fw);
					try {
						bw.write(result);
					} finally {
						bw.close();
					}
				}
			} else {
				Log.i("hey", "all_user not exist");
				result = MakePostRequest(API, array).trim();
				JSONArray array2 = new JSONArray(result);
				videoInfo = getList(array2, list, true, groupname);

				if (videoInfo.size() > 1) {
					Comparator<HashMap<String, String>> cp = new Comparator<HashMap<String, String>>() {
						@Override
						public int compare(HashMap<String, String> lhs,
								HashMap<String, String> rhs) {
							return rhs.get("last_modified").compareTo(
									lhs.get("last_modified"));
						}
					};
					Collections.sort(videoInfo, cp);

					result = listmapToJsonString(videoInfo);
				}

				group_assign.createNewFile();
				FileWriter fw = new FileWriter(folderPath + "all_video", false);
				BufferedWriter bw = new BufferedWriter(fw);
				try {
					bw.write(result);
				} finally {
					bw.close();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return videoInfo;
	}

	/**
	 * Retries only while statusCode stays -1, for at most 3 attempts. Any other status, including
	 * an error code, is accepted at once. E.g. attempt one reports -1 and attempt two reports 404:
	 * the loop stops after two tries and returns the 404 body, trimmed. A null body makes trim
	 * throw, and "" is returned.
	 */
	private String MakeRequest(String URL) {
		String API = URL;
		int status = -1;
		String result = "";

		int count = 0;
		try {
			HttpToolkit tk = new HttpToolkit();
			String resp = "";
			while (status == -1 && count < 3) {
				resp = tk.trustAllHost(API);
				count++;
				status = tk.statusCode;
			}
			Log.d(tag, "response : " + resp);
			Log.d(tag, "status Code " + status);
			
			result = resp.trim();
		} catch (Exception k) {
			Log.w(tag, "backup plan failed : " + k.getMessage());
		}
		return result;
	}

	/**
	 * Returns the last reply untrimmed, even if its status was not 200. If an exception escapes
	 * from inside the loop, the method returns whatever result held at that point.
	 */
	public String MakePostRequest(String url, JSONArray array) {
		String API = url;
		Log.i(tag, "url: " + url);
		String result = "";

		int trying = 0;

		String resp = "";

		try {
			HttpToolkit tk = new HttpToolkit();
			int status = -1;

			// retry up to three times while the response is not a usable 200
			while ((status != 200 || result.equals("") || result.equals("[]")) && trying < 3) {
				trying++;
				resp = tk.send_post_multi(API, array);
				status = tk.statusCode;

				result = resp;
				Log.d("hey", "trying: " + trying);
				Log.d(tag, "response : " + resp);
				Log.d(tag, "status Code " + status);
			}
		} catch (Exception e) {
			Log.w(tag, "streaming post request failed, " + e.getMessage());
		}
		return result;
	}

	/**
	 * Pairs k[i] with v[i] into objects {"tag":k[i],"value":v[i]}, in list order. If the sizes
	 * differ, it logs a warning and returns an empty array, and callers still post that empty
	 * array.
	 */
	private JSONArray DataWrapper(ArrayList<String> k, ArrayList<String> v) {

		JSONArray array = new JSONArray();

		if (k.size() == v.size()) {
			try {
				for (int i = 0; i < k.size(); i++) {
					String key = k.get(i);
					String value = v.get(i);
					JSONObject obj = ObjectWrapper(key, value);
					array.put(obj);
				}
			} catch (Exception e) {
				Log.w(tag, "封裝過程出現問題, " + e.getMessage());
			}
		} else {
			String rt = k.size() + ", value = " + v.size();
			Log.w(tag, "警告, 資料與標籤數量不一致, 停止 JSON Array 封裝, key = " + rt);
		}

		return array;
	}

	/**
	 * If a put fails, the object is returned with whatever keys it got before the failure.
	 */
	private JSONObject ObjectWrapper(String key, String value) {

		String k = "tag";
		String v = "value";
		JSONObject object = new JSONObject();

		try {
			object.put(k, key);
			object.put(v, value);
		} catch (Exception e) {
			Log.w(tag, "JSONObject 封裝失敗, " + e.getMessage());
		}

		return object;
	}

	private String urlEncode(String s) {
		// String.valueOf turns null into "null", so a null input is sent as that literal text
		// rather than throwing. E.g. "a b" encodes to "a+b".
		String str = String.valueOf(s);
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}

	/**
	 * Turns each map into a JSON object, with keys in HashMap iteration order rather than
	 * insertion order. The result is a single line with no newlines, which the readLine-based
	 * cache reads need. E.g. [{title=A}] becomes [{"title":"A"}].
	 */
	public String listmapToJsonString(List<HashMap<String, String>> listmap) {
		JSONArray array = new JSONArray();
		Iterator<?> l1 = listmap.iterator();
		while (l1.hasNext()) {
			JSONObject obj = new JSONObject();
			Map<String, String> m = (Map<String, String>) l1.next();
			Iterator<?> m1 = m.keySet().iterator();
			while (m1.hasNext()) {
				String key = (String) m1.next();
				String value = m.get(key);
				try {
					obj.put(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			array.put(obj);
		}
		return array.toString();
	}

}
