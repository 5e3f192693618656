package com.cyvato.school.tcpa.api;

import android.util.Log;

import com.cyvato.school.tcpa.HttpToolkit;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the media gateway (the media_gateway.php API that CM4allAPI.APItest also calls) for stream
 * URLs of files in a user's folders. Each answer is a JSON object; a failed request gives "" or
 * false, never null.
 */
public class MediaAPI {
	private static final String tag = "MediaAPI";
	private static MediaAPI instance = null;
	private String MediaGateway = "https://media.example/sapi/media_gateway.php";

	public static MediaAPI getInstance() {
		if (instance == null) {
			instance = new MediaAPI();
		}
		return instance;
	}

	public static void reset() {
		instance = null;
	}

	/**
	 * GET action=getAudioStreamUrl&userId&dir&fileName, answered with {"url": ...}.
	 */
	public String getAudioStreamUrl(String userId, String dir, String fileName) {
		String result = "";
		try {
			String url = MediaGateway + "?action=getAudioStreamUrl&userId=" + encode(userId)
					+ "&dir=" + encode(dir) + "&fileName=" + encode(fileName);
			result = new JSONObject(new HttpToolkit().trustAllHost(url)).getString("url");
		} catch (Exception e) {
			Log.w(tag, "getAudioStreamUrl failed, " + e.getMessage());
		}
		return result;
	}

	/**
	 * The video counterpart, sent as a form POST with the fields action=getVideoStreamUrl, userId,
	 * dir and fileName, and answered with {"url": ...}.
	 */
	public String getStreamUrlPost(String userId, String dir, String fileName) {
		String result = "";
		try {
			JSONArray array = new JSONArray();
			array.put(field("action", "getVideoStreamUrl"));
			array.put(field("userId", userId));
			array.put(field("dir", dir));
			array.put(field("fileName", fileName));
			result = new JSONObject(new HttpToolkit().send_post_multi(MediaGateway, array)).getString("url");
		} catch (Exception e) {
			Log.w(tag, "getStreamUrlPost failed, " + e.getMessage());
		}
		return result;
	}

	/**
	 * GET action=checkStreamStatus&userId&url; true only for {"status": "ready"}, which means the
	 * HLS stream at url can be played.
	 */
	public boolean checkStreamStatus(String userId, String streamUrl) {
		try {
			String url = MediaGateway + "?action=checkStreamStatus&userId=" + encode(userId)
					+ "&url=" + encode(streamUrl);
			return "ready".equals(new JSONObject(new HttpToolkit().trustAllHost(url)).getString("status"));
		} catch (Exception e) {
			Log.w(tag, "checkStreamStatus failed, " + e.getMessage());
			return false;
		}
	}

	private static String encode(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
	}

	private static JSONObject field(String name, String value) throws Exception {
		JSONObject object = new JSONObject();
		object.put("tag", name);
		object.put("value", value);
		return object;
	}
}
