package com.cyvato.school.tcpa;

import android.util.Log;

import com.cyvato.school.tcpa.service.EasySSLSocketFactory;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP calls through EasySSLSocketFactory, which checks certificates against the system trust
 * store and the host name. The String methods never return null: "" when no answer came.
 * statusCode holds the HTTP status of the last call, or -1 when no response came.
 */
public class HttpToolkit {
	private static final String tag = "HttpToolkit";

	/** The time it takes for our client to timeout */
	public static final int HTTP_TIMEOUT = 30 * 1000; // milliseconds

	public int statusCode = -1;

	public HttpToolkit() {
	}

	/** GET, returns the body whatever the status. */
	public String trustAllHost(String url) {
		return request(url, null);
	}

	/** The registration POST, with the same fields as the sign-up form sends. */
	public String trustAllHost_reg(String url, String name, String pw, String email) {
		List<NameValuePair> payload = new ArrayList<NameValuePair>();
		payload.add(new BasicNameValuePair("option", "com_users"));
		payload.add(new BasicNameValuePair("format", "xmlrpc"));
		payload.add(new BasicNameValuePair("task", "cloud.AccountCreate"));
		payload.add(new BasicNameValuePair("name", name));
		payload.add(new BasicNameValuePair("password", pw));
		payload.add(new BasicNameValuePair("email", email));
		payload.add(new BasicNameValuePair("productname", "Basic-6GB"));
		payload.add(new BasicNameValuePair("server_name", "key1"));
		payload.add(new BasicNameValuePair("server_password", "YOUR_SERVER_PASSWORD"));
		return request(url, payload);
	}

	/** POSTs field=value; the server answers "true" when the value is still free. */
	public String check_unuse(String url, String field, String value) {
		List<NameValuePair> payload = new ArrayList<NameValuePair>();
		payload.add(new BasicNameValuePair(field, value));
		return request(url, payload);
	}

	/** POSTs each {tag, value} object of the array as a form field. */
	public String send_post_multi(String url, JSONArray array) {
		List<NameValuePair> payload = new ArrayList<NameValuePair>();
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				payload.add(new BasicNameValuePair(item.getString("tag"), item.getString("value")));
			}
		} catch (Exception e) {
			Log.w(tag, "bad post fields, " + e.getMessage());
			statusCode = -1;
			return "";
		}
		return request(url, payload);
	}

	/** GET; the response when the status is 200, else null. */
	public static HttpResponse runHttpURL(String url) {
		DefaultHttpClient client = createHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(toURI(url)));
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return response;
			}
			Log.w(tag, "Invalid response from server: " + response.getStatusLine());
		} catch (Exception e) {
			Log.w(tag, "runHttpURL failed, " + e.getMessage());
		}
		client.getConnectionManager().shutdown();
		return null;
	}

	/** A GET when payload is null, else a form POST. */
	private String request(String url, List<NameValuePair> payload) {
		statusCode = -1;
		String body = "";
		DefaultHttpClient client = createHttpClient();
		try {
			HttpRequestBase request;
			if (payload == null) {
				request = new HttpGet(toURI(url));
			} else {
				HttpPost post = new HttpPost(toURI(url));
				post.setEntity(new UrlEncodedFormEntity(payload, "UTF-8"));
				request = post;
			}
			HttpResponse response = client.execute(request);
			statusCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				body = EntityUtils.toString(entity, "UTF-8");
			}
		} catch (Exception e) {
			Log.w(tag, "request failed, " + e.getMessage());
		} finally {
			client.getConnectionManager().shutdown();
		}
		return body;
	}

	/**
	 * Quotes the characters a URI may not hold (spaces, non-ASCII and the like), so unencoded
	 * URLs work too; existing escapes such as %2B are kept.
	 */
	private static URI toURI(String url) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i = url.offsetByCodePoints(i, 1)) {
			int ch = url.codePointAt(i);
			String text = new String(Character.toChars(ch));
			if (ch <= 0x20 || ch >= 0x7f || "\"<>\\^`{|}".indexOf(ch) >= 0) {
				text = URLEncoder.encode(text, "UTF-8").replace("+", "%20");
			}
			sb.append(text);
		}
		return new URI(sb.toString());
	}

	private static DefaultHttpClient createHttpClient() {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(), 443));

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		return new DefaultHttpClient(cm, params);
	}
}
