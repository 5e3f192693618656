/*
 * Signs a user in to a server reached through a "/dav/webdav.php" address, and offers entry points
 * for registration. Pressing login shows a wait dialog, turns the domain field into a host name
 * and starts CheckAndLogin. CheckAndLogin probes the server's "/ok.html" page; if the server
 * answers, it fills CyvaToEnv and the input strings, then login() checks the credentials on a
 * worker thread and signals loadingHandler. On the main thread, the handler either saves the site
 * through DataBaseHelper and opens InitialPage, or picks an error toast. The steps pass results
 * through activity fields such as waitDialog, loginSuccessful, domain_location and the input
 * strings, so each step depends on the one before it having set them.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.api.SystemAPI;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.initial.InitialPage;
import com.cyvato.school.tcpa.service.EasySSLSocketFactory;
import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.util.UnitUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LoginView extends Activity
{

	private final String tag = "LoginView";
	public String newUserText = null;
	private EditText email_edit = null, pw_edit = null;
	private Button cyvatoUserBtn, newUserBtn, autoBtn, semi_autoBtn;
	private Button serverBtn = null,loginBtn = null, regBtn = null,forgetPWBtn = null;
	private LinearLayout domain_layout = null;
	private EditText domain_edit = null;
	private boolean CustomServer = false;
	/**
	 * Set by the worker thread in login() just before it messages loadingHandler, which reads it
	 * to choose between saving the site and reporting an error.
	 */
	private boolean loginSuccessful = false;

    private String domain_location = "";
    /**
     * Filled only after the server check passes. inputPhone and inputID always end up holding the
     * same value.
     */
    private String inputPhone = "",inputURL = "",inputID = "",inputPass = "";
    private ProgressDialog loadingProgressDialog = null;
    private ProgressDialog waitDialog = null;
	/**
	 * Counts serverAlive calls for the whole life of the activity. Nothing shown resets it, so
	 * serverAlive's cap of two retries covers all calls together, not each login attempt.
	 */
	private int isConnect_time;
	/**
	 * Holds the last response seen by serverAlive; servercheck uses its own local variable of the
	 * same name.
	 */
	private HttpResponse getResponse = null;

	@Override
	protected void onPause()
	{
		super.onPause();

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Opens an analytics session, which is closed again in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_view_ex);
		// findviews must run before setlistener, because setlistener calls methods on the buttons
		// that findviews assigns.
		findviews();
		setlistener();
		// Registers the activity so that ViewManager.clearViews can close it after a successful
		// login; the back key unregisters it.
		ViewManager.register(this);

	}

	private void findviews()
	{
		email_edit = (EditText) findViewById(R.id.email_edit);
		pw_edit = (EditText) findViewById(R.id.pw_edit);
		serverBtn = (Button) findViewById(R.id.serverBtn);
		loginBtn = (Button) findViewById(R.id.loginBtn);
		regBtn = (Button) findViewById(R.id.regBtn);
		forgetPWBtn = (Button) findViewById(R.id.forgetPWBtn);
		domain_layout = (LinearLayout) findViewById(R.id.domain_layout);
		domain_edit = (EditText) findViewById(R.id.domain_edit);
	}

	private void setlistener()
	{

		serverBtn.setOnClickListener(serverBtnClick);
		loginBtn.setOnClickListener(loginBtnClick);
		regBtn.setOnClickListener(regBtnClickListener);
		forgetPWBtn.setOnClickListener(forgetPWBtnClick);
	}

	private OnClickListener serverBtnClick = new OnClickListener() {
		public void onClick(View v) {
			closeAllKB();
			showServerList();
		}
	};

	/**
	 * Offers the server names from domain_menu_list; the chosen entry decides what domain_edit
	 * holds when login is pressed.
	 */
	private void showServerList()
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(LoginView.this);
		builder.setItems(R.array.domain_menu_list, new DialogInterface.OnClickListener() {
			String[] items = getResources().getStringArray(R.array.domain_menu_list);
			String[] urls = getResources().getStringArray(R.array.domain_url_list);

			public void onClick(DialogInterface dialog, int which) {
				// The index equal to the URL array's length is the menu entry just past the last
				// URL. It shows the domain field, emptied, so a custom server can be typed. Any
				// other index hides the field and writes that entry's URL into it, so the login
				// listener reads domain_edit in both cases.
				if (which == urls.length) {
					String server_name = items[which];
					serverBtn.setText(server_name);
					domain_layout.setVisibility(View.VISIBLE);
					domain_edit.setText("");
				}
				else {
					domain_layout.setVisibility(View.GONE);
					String server_name = items[which];
					String server_url = urls[which];
					serverBtn.setText(server_name);
					domain_edit.setText(server_url);
					Log.d(tag, "===" + server_name + "===");
					Log.i(tag, server_url);
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	private OnClickListener loginBtnClick = new OnClickListener() {
		public void onClick(View v) {

			Log.i(tag, "loginBtnClick");
			closeAllKB();
			// A new dialog is built only when none is showing, so repeated taps do not stack
			// dialogs.
			if (waitDialog == null || !waitDialog.isShowing()) {
				waitDialog = new ProgressDialog(LoginView.this);
				waitDialog.setTitle("");
				waitDialog.setMessage(getResources().getString(
						R.string.msg_progress_loading));
				waitDialog.setIndeterminate(true);
				waitDialog.setCancelable(true);
				// Cancelling only dismisses the dialog. CheckAndLogin and the login thread keep
				// running, and can still open InitialPage afterwards.
				waitDialog.setOnCancelListener(loadingProgressDialogOnCancelListener);
				waitDialog.show();
			}

			// Without an active network, no task starts, the dialog is dismissed and a
			// login-failed toast appears.
			if (connection_check()) {
				Log.i(tag, "pass connection check");
				CheckAndLogin task = new CheckAndLogin();
				String domain = domain_edit.getText().toString();
				domain = domain.trim();
				String domainUrls[] = getResources().getStringArray(R.array.domain_url_list);
				String domainList[] = getResources().getStringArray(R.array.domain_menu_list);

				// If the typed text ends with a menu entry's name, it is replaced by that entry's
				// URL; the first matching entry wins.
				for (int i = 0; i < domainList.length; i++) {
					if (domain.endsWith(domainList[i])) {
						domain = domainUrls[i];
						break;
					}
				}

				if (domain.equals("")) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,CyvaToEnv.DEFAULT_URL);
				}
				else {
					domain = domain.toLowerCase();
					if (domain.startsWith("https://")) {
						domain = domain.replaceAll("https://", "");
					}
					else if (domain.startsWith("http://")) {
						domain = domain.replaceAll("http://", "");
					}
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,domain);
				}
				return;
			}
			else {
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				toast(getResources().getString(R.string.msg_login_failed));
				return;
			}
		}
	};

	private OnClickListener forgetPWBtnClick = new OnClickListener() {

		@Override
		public void onClick(View v)
		{
			startActivity(new Intent(LoginView.this, ForgetPW.class));
		}
	};

	private OnClickListener regBtnClickListener = new OnClickListener() {
		public void onClick(View v) {

			TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// Builds a ten-character random prefix. The new Random's hash code is made
			// non-negative, then left-padded with zeros or cut to ten characters; for example
			// 12345 becomes "0000012345".
			String randomText = String.valueOf(Math.abs(new Random().hashCode()));
			while (randomText.length() < 10) {
				randomText = "0" + randomText;
			}
			if (randomText.length() > 10) {
				randomText = randomText.substring(0, 10);
			}
			String randomNumber = String.valueOf(Math.abs(new Random().nextInt()));

			// Only with a ready SIM does the flow ask the server about the subscriber; otherwise
			// it goes straight to SignUp.
			if (telMgr.getSimState() == TelephonyManager.SIM_STATE_READY) {

				// 有門號
				final String MIN = telMgr.getSubscriberId().substring(5);
				// The min parameter joins three parts: the random prefix, the subscriber id
				// without its first five characters, and a random non-negative number.
				final String SIGN_UP_URL = CyvaToEnv.SIGN_UP_URL + "?min=" + randomText + MIN + randomNumber;
				final String query_location = CyvaToEnv.QUERY_URL;

				// The query runs on its own thread, so the UI stays responsive while it POSTs the
				// trimmed subscriber id as "min" to CyvaToEnv.QUERY_URL.
				new Thread(new Runnable() {
				public void run() {
				int result = 0;
				try {

					HttpClient client = new DefaultHttpClient();
					HttpPost request = new HttpPost(query_location);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("min", MIN));
					if (params != null && params.size() > 0) {
						request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					}

					HttpResponse response = client.execute(request);
					// The response body must parse as an integer. Otherwise an exception is logged
					// and no screen opens. A 1 opens NewUserRegister with the sign-up URL; any
					// other number opens SignUp with "auto" set to true.
					result = Integer.valueOf(EntityUtils.toString(response.getEntity()));
					Log.w(tag, "result = " + result);

					if (result != 1) {
						Intent regIntent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putBoolean("auto", true);
						regIntent.putExtras(bundle);
						regIntent.setClass(LoginView.this, SignUp.class);
						startActivity(regIntent);
					}
					else {
						Bundle newUserRegisterBundle = new Bundle();
						newUserRegisterBundle.putString("RegisterURL", SIGN_UP_URL);
						Intent newUserRegisterIntent = new Intent();
						newUserRegisterIntent.putExtras(newUserRegisterBundle);
						newUserRegisterIntent.setClass(LoginView.this, NewUserRegister.class);
						startActivity(newUserRegisterIntent);
					}
				} catch (Exception e) {
					Log.w(tag, "query server failed : " + e.getMessage());
				}
				}
				}).start();

			}
			else {
				// 沒有門號
				Intent regIntent = new Intent();
				// With no ready SIM, SignUp is opened without extras.
				regIntent.setClass(LoginView.this, SignUp.class);
				startActivity(regIntent);
			}

		}
	};

	private OnCancelListener loadingProgressDialogOnCancelListener = new OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// User cancelled the dialog
			waitDialog.dismiss();
		}
	};

	/**
	 * A Handler built in a field initializer is bound to the thread that constructs the activity,
	 * the main thread. That lets handleMessage touch views even though login() signals it from a
	 * worker thread.
	 */
	private Handler loadingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}

			Log.v(tag, "login? " + loginSuccessful);
			if (loginSuccessful) {

				try {
					// If there is no DataBaseHelper instance, nothing is saved and the activity
					// stays on screen with the dialog dismissed.
					if (DataBaseHelper.getInstance() != null) {
						DataBaseHelper.getInstance().createDataBase();
						// The id returned for the new site becomes CyvaToSiteInfo.ID. The static
						// fields below then describe the signed-in account for later screens.
						String siteId = DataBaseHelper.getInstance().newSite(inputPhone, inputURL, inputID, inputPass, SiteEnum.ServerType.CYVATO);

						CyvaToSiteInfo.PHONE_NUM = inputPhone;
						CyvaToSiteInfo.ANIMATION_STATE = true;
						CyvaToSiteInfo.ID = siteId;
						CyvaToSiteInfo.LIST_SORT = 0;
						CyvaToSiteInfo.PASSWORD = inputPass;
						CyvaToSiteInfo.URL = inputURL;
						CyvaToSiteInfo.USERNAME = inputID;

						CyvaToEnv.CYVATO_URL = inputURL;
						// The gateway uses port 8443 on the same host; e.g. "example.org" gives
						// "example.org:8443/AudioGateTest/".
						CyvaToEnv.GATEWAY_PATH = domain_location + ":8443/AudioGateTest/";
						CyvaToEnv.GATEWAY_URL = domain_location;
						CyvaToEnv.PORTAL_URI = "https://" + domain_location;
						CyvaToEnv.PORTAL_URI_6GFREE =  "https://" + domain_location;
						// Swaps the WebDAV script for the thumbnail script in the same path, e.g.
						// ".../dav/webdav.php" becomes ".../dav/thumbdav.php".
						CyvaToEnv.THUMB_DAV = (inputURL.replace("/dav/webdav.php", "/dav/thumbdav.php"));
						
						// The stored domain info is reset, checked and then written with the same
						// addresses just assigned to CyvaToEnv.
						DataBaseHelper.getInstance().resetDomainInfo();
						DataBaseHelper.getInstance().CheckDomainInfo();
						DataBaseHelper.getInstance().StoreDomainInfo(inputURL, "https://" + domain_location + ":8443/AudioGateTest/",
								domain_location, "https://" + domain_location, "https://" + domain_location,
								inputURL.replace("/dav/webdav.php", "/dav/thumbdav.php"));
						
						int size = DataBaseHelper.getInstance().getSites().size();
						// Navigation happens only when at least one site is stored. InitialPage
						// then replaces this activity, and every registered view is cleared.
						if(size > 0) {
							Intent intent = new  Intent();
							intent.setClass(LoginView.this, InitialPage.class);
							startActivity(intent);
							LoginView.this.finish();
							ViewManager.clearViews();
						}
					}
					
				} catch (IOException e) {
					// An IOException from the database steps leaves the user on this page with an
					// invalid-login toast.
					toast(getResources().getString(R.string.login_invalid_error));
				}

			}
			else {
				// Tells the two failure causes apart by asking the server whether the username is
				// unused. A reply of "true", or an empty id, is reported as a wrong phone number;
				// any other reply as a wrong password. This request runs on the main thread.
				HttpToolkit tk = new HttpToolkit();
				String temp = tk.check_unuse(CyvaToEnv.IDcheck_API, "username", inputID);
				temp = temp.trim();
				if ("true".equals(temp) || "".equals(inputID)) {

					toast(getResources().getString(R.string.phone_num_error));

				} else {
					toast(getResources().getString(R.string.password_error));
				}
			}
		}
	};

	/**
	 * The status and url fields carry doInBackground's results to onPostExecute on the main
	 * thread.
	 */
	class CheckAndLogin extends AsyncTask<String, String, String> {
		boolean status = false;
		String url = "";

		@Override
		public void onPreExecute()
		{
			Log.i(tag, "start to check and login");
		}

		@Override
		protected String doInBackground(String... arg)
		{
			url = arg[0];

			if (url.lastIndexOf("http") == -1)
				url = "https://" + url;

			if (url.lastIndexOf("/dav/webdav.php") == -1)
				url = url + "/dav/webdav.php";

			String dummy = url.replace("/dav/webdav.php", "/ok.html");
			Log.i(tag, "dummy= " + dummy);
			status = servercheck(dummy);
			// serverAlive, with its retries, is tried only when servercheck fails.
			if (!status) {
				status = serverAlive(dummy);
			}
			Log.i(tag, "domain = " + url + " exist?= " + status);

			return null;
		}

		public void onPostExecute(String result)
		{
			Log.i(tag, "server status = " + status);
			if (status) {
				domain_location = url.replace("/dav/webdav.php", "").replace("https://", "");
				Log.w(tag, "login domain = " + domain_location);

				CyvaToEnv.PORTAL_URI = url.replace("/dav/webdav.php", "");
				CyvaToEnv.GATEWAY_PATH = domain_location + ":8443/AudioGateTest/";
				CyvaToEnv.GATEWAY_URL = domain_location;
				CyvaToEnv.PORTAL_URI = "https://" + domain_location;
				CyvaToEnv.PORTAL_URI_6GFREE =  "https://" + domain_location;
				CyvaToEnv.THUMB_DAV = (inputURL.replace("/dav/webdav.php", "/dav/thumbdav.php"));
				
				CyvaToEnv.host_alternative = "https://" + domain_location;
				
				inputPhone = email_edit.getText().toString();
				// Input containing "@" is treated as an email and replaced by the user id that
				// getUserId fetches from the portal; that call needs CyvaToEnv.PORTAL_URI, which
				// is set just above. An empty result replaces the input if the lookup fails.
				if (inputPhone.lastIndexOf("@") != -1) {
					String temp = getUserId(inputPhone);
					inputPhone = temp;
				}
				inputPass = pw_edit.getText().toString();
				inputID = inputPhone;
				inputURL = url;
				
				Log.w(tag, "url = " + url);
				Log.v(tag, "inputURL = " + inputURL);
				Log.i(tag, "start to login");
				// Starts the credential check; the wait dialog stays up until loadingHandler
				// dismisses it.
				login(inputPhone, inputURL, inputPass);
			}
			else {
				// When the server cannot be reached, the dialog is dismissed and a
				// server-not-found toast is shown instead of logging in.
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				toast(getResources().getString(R.string.server_not_found));
				return;
			}
		}
	}

	/**
	 * Looks up and wires a second set of buttons, separate from the views that findviews assigns.
	 */
	private void initializeButtons()
	{
		cyvatoUserBtn = (Button) findViewById(R.id.cyvatoUserBtn);
		newUserBtn = (Button) findViewById(R.id.newUserBtn);
		newUserText = newUserBtn.getText().toString();

		cyvatoUserBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LoginView.this, LoginInfoView.class));
			}
		});

		// The new-user button shares the register button's listener, so both follow the same
		// SIM-based sign-up flow.
		newUserBtn.setOnClickListener(regBtnClickListener);

		autoBtn = (Button) findViewById(R.id.autoBtn);
		autoBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(LoginView.this, AutoSignUp.class);
				startActivity(intent);
			}
		});

		semi_autoBtn = (Button) findViewById(R.id.semi_autoBtn);
		semi_autoBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				Bundle data = new Bundle();
				// The semi-automatic button passes "fullauto" as false; the automatic button
				// passes no extras.
				data.putBoolean("fullauto", false);
				intent.putExtras(data);
				intent.setClass(LoginView.this, AutoSignUp.class);
				startActivity(intent);

			}
		});
	}

	/**
	 * Runs SignUpTask with one empty argument, which its doInBackground never reads.
	 */
	private void autoSignUp()
	{
		SignUpTask AutoRegTask = new SignUpTask();
		AutoRegTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}

	/**
	 * The check runs off the main thread. loginSuccessful is written before sendEmptyMessage, so
	 * the handler reads the finished result. Its message code 0 is never inspected.
	 */
	private void login(final String phoneNum, final String inputURL, final String inputPass) {    
		new Thread(new Runnable() {
			public void run()
			{

				WebDavManipulate resource = new WebDavManipulate(inputURL, phoneNum, inputPass);
				Log.i(tag, "inputURL: "+inputURL);
				Log.i(tag, "phoneNum: "+phoneNum);
				loginSuccessful = resource.login();
				loadingHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	private void toast(String text)
	{
		// Shows a long, centered toast with enlarged text. It relies on the toast's view being a
		// LinearLayout whose first child is a TextView.
		Toast t = Toast.makeText(getApplication(), text, Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		LinearLayout layout = (LinearLayout) t.getView();

		View view = layout.getChildAt(0);
		((TextView) view).setTextSize(25);
		t.show();

	}

	/**
	 * Asks the portal's "/api/uid.php" for the user id that belongs to an email and returns the
	 * trimmed response body. The request runs synchronously on the caller's thread, and the method
	 * returns "" when the request fails.
	 */
	public String getUserId(String email)
	{
		String userId = "";
		try {
			String result = "";
			String s = CyvaToEnv.PORTAL_URI + "/api/uid.php?email=" + Uri.encode(email);
			try {
				// Any "+" still left in the query string is written out as "%2B".
				s = s.replace("+", "%2B");
				HttpToolkit tk = new HttpToolkit();
				String resp = tk.trustAllHost(s);
				int status = tk.statusCode;
				Log.d(tag, "response : " + resp);
				Log.d(tag, "status Code " + status);
				result = resp.trim();
			} catch (Exception k) {
				Log.w(tag, "backup plan failed : " + k.getMessage());
			}

			userId = result;

			Log.d(tag, "userid = " + userId);

		} catch (Exception e) {
			Log.v(tag, "get user id failed : " + e.getMessage());
		}

		return userId;
	}

	/**
	 * Returns true only if an active network exists. With none, getActiveNetworkInfo returns null,
	 * getType throws, and the catch returns false.
	 */
	public boolean connection_check()
	{
		ConnectivityManager CM = (ConnectivityManager) LoginView.this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = CM.getActiveNetworkInfo();
		try {
			
            ni.getType();
            return true;
		} catch (Exception e) {
			Log.w(tag, "取得連線種類失敗, " + e.getMessage());
			return false;
		}
	}

	/**
	 * Counts the server as present on status 200 or 401; a 401 means the host answered but wants
	 * credentials. If the plain client throws, the check is repeated through
	 * HttpToolkit.trustAllHost, using that call's statusCode.
	 */
	public boolean servercheck(String url)
	{
		HttpResponse getResponse = null;

		int result = -1;
		try {

			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			String retSrc = null;

			Log.d(tag, "就緒");

			getResponse = client.execute(request);
			retSrc = EntityUtils.toString(getResponse.getEntity());
			result = getResponse.getStatusLine().getStatusCode();
			Log.d(tag, "status = " + retSrc);
			Log.d(tag, "status code = " + result);

			return ((result == 200) || (result == 401));

		} catch (Exception e) {
			Log.w(tag, "server is dead or connection failed");
			Log.w(tag, "error : " + e.getMessage());

			HttpToolkit tk = new HttpToolkit();
			String resp = tk.trustAllHost(url);
			int r = tk.statusCode;
			Log.w(tag, "trust, statusCode= " + r);
			Log.w(tag, "resp = " + resp);
			return ((r == 200) || (r == 401));

		}

	}

	/**
	 * Accepts only status 200. Trace: the first call raises the counter to 1, and a non-200 reply
	 * waits one second and recurses. At 2 it may wait and recurse once more. At 3 it returns
	 * false. Later logins get no retries at all.
	 */
	private boolean serverAlive(String url)
	{
		boolean result = false;
		this.isConnect_time++;
		DefaultHttpClient client = null;

		try {

			HttpGet get = new HttpGet(url);
			client = createHttpClient();
			getResponse = client.execute(get);
			StatusLine status = getResponse.getStatusLine();
			int r = status.getStatusCode();
			Log.w(tag, "failed, status code= " + r);

			if (status.getStatusCode() == HttpStatus.SC_OK) {
				result = true;
			}
			else if (status.getStatusCode() != HttpStatus.SC_OK
					&& isConnect_time <= 2) {
				// retry after a short pause
				synchronized (this) {
					// Object.wait needs the monitor of this, so it must sit inside synchronized
					// (this); without it, an IllegalMonitorStateException would be thrown and
					// caught below.
					wait(1000);
				}
				result = serverAlive(url);
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			// Every call, recursive ones included, builds its own client and shuts down that
			// client's connection manager.
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		return result;

	}

	/**
	 * Builds a pooled, thread-safe client used by serverAlive for its probes.
	 */
	protected static DefaultHttpClient createHttpClient()
	{

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// The https scheme's default port is 8443, so an https URL without an explicit port is
		// sent to 8443, not 443.
		schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(), 8443));
		HttpParams params = new BasicHttpParams();
		// max total connections
		params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
		// max connections per route
		params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
		// Turns off Expect: 100-continue, so request bodies are sent without waiting for an
		// interim reply.
		params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		DefaultHttpClient client = new DefaultHttpClient(cm, params);

		client.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(final HttpRequest request, final HttpContext context)
					throws HttpException, IOException
			{
				// Every request made through this client carries a "Mozilla/5.0" User-Agent
				// header.
				request.addHeader("User-Agent", "Mozilla/5.0");
			}

		});

		return client;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		boolean result;
		// The search key is swallowed. The back key unregisters the activity, finishes it and ends
		// the whole process. Every other key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			result = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			ViewManager.unRegister(this);
			this.finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			result = true;
		}
		else
			return super.onKeyDown(keyCode, event);

		return result;
	}

	@Override
	protected void onResume()
	{

		super.onResume();

	}

	/**
	 * Opens LoginInfoView and finishes this activity, so back does not return here.
	 */
	private void gotoLoginInfoView()
	{
		startActivity(new Intent(LoginView.this, LoginInfoView.class));
		this.finish();
	}

	/**
	 * Collects account figures after a login and writes them as JSON to
	 * CyvaToEnv.CyvaTo_SYSINFO_PATH, then opens InitialPage. A wait dialog is shown during the
	 * update and dismissed when it ends.
	 */
	class InfoUpdate extends AsyncTask<String, String, String> {

		ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
		int gsc = 0, psc = 0, recv = 0, pa = 0;
		long total = 0, used = 0, remain = 0;
		String temp = "", used_title = "", remain_title = "";
		String total_title = "", sd_path = CyvaToEnv.CyvaTo_SYSINFO_PATH;

		@Override
		protected void onPreExecute() {
			Log.d(tag, "開始更新 ヽ(ﾟ∀ﾟ)ﾉ");
			waitDialog = ProgressDialog.show(LoginView.this, "",
					getString(R.string.dialog_reading_msg));
		}

		@Override
		protected String doInBackground(String... arg)
		{
			try {

				WebDavManipulate wdm = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME,
						CyvaToSiteInfo.PASSWORD);
				if (wdm.login()) {
					// gsc, psc and recv are counts of share folders, short URLs and the files
					// under "/GroupShared", taken from the sizes of the lists returned.
					temp_list = CM4allAPI.getInstance().getShareFolders("", "", "", "", "", "");
					gsc = temp_list.size();
					temp_list.clear();
					temp_list = CM4allAPI.getInstance().getShortURLList("", "");
					psc = temp_list.size();
					temp_list.clear();
					temp_list = wdm.list("/GroupShared", CyvaToEnv.CYVATO_LOCAL_CACHE).getFileInfoListByMap();
					recv = temp_list.size();
					temp_list.clear();

					temp = CM4allAPI.getInstance().getCurrentUsedSpace(CyvaToSiteInfo.USERNAME,
							CyvaToSiteInfo.PASSWORD);
					// Used space and total both arrive as strings. A non-numeric reply throws from
					// parseLong into the outer catch, which skips writing the file.
					used = Long.parseLong(temp);
					used_title = UnitUtils.convertUnit(used);

					temp = CM4allAPI.getInstance().getCurrentProductName(CyvaToSiteInfo.USERNAME,
							CyvaToSiteInfo.PASSWORD);
					total = Long.parseLong(temp);
					total_title = UnitUtils.convertUnit(total);

					remain = total - used;
					remain_title = UnitUtils.convertUnit(remain);

					try {
						// pa is the used share of the total expressed in degrees of a circle; for
						// example, used 25 and total 100 give 0.25 × 360 = 90.
						float p = (used / (float) total) * 360;
						pa = (int) p;
					} catch (Exception k) {
						Log.w(tag, "計算百分比失敗, " + k.getMessage());
					}

					try {
						File f = new File(sd_path);
						// The old file is deleted first, and the new one is written only if it is
						// gone; if the delete fails, a warning is logged and the old file stays.
						if (f.exists())
							f.delete();

						JSONObject object = new JSONObject();
						object.put("gsc", gsc);
						object.put("psc", psc);
						object.put("recv", recv);
						object.put("pa", pa);

						object.put("use", used_title);
						object.put("total", total_title);
						object.put("remain", remain_title);

						String charset = "UTF-8";
						int buffer_size = 8192;

						if (!(new File(sd_path).exists())) {
							Log.d(tag, "寫入本地端檔案");

							FileOutputStream out = new FileOutputStream(sd_path);
							try {
							OutputStreamWriter osw = new OutputStreamWriter(out, charset);
							BufferedWriter bw = new BufferedWriter(osw, buffer_size);
							// The JSON text is written to the FileOutputStream as bytes in the
							// platform default charset.
							out.write(object.toString().getBytes());
							out.close();
							bw.close();
							} finally {
								out.close();
							}

						}
						else
							Log.w(tag, "檔案沒被刪除");

					}

					catch (Exception k) {
						Log.w(tag, "寫入系統資訊失敗, " + k.getMessage());
					}

				}
			} catch (Exception e) {
				Log.w(tag, "嘗試更新系統資訊失敗, " + e.getMessage());
			}
			return null;
		}

		public void onPostExecute(String result)
		{
			Log.d(tag, "更新─wwﾍ√ﾚvv～─(ﾟ∀ﾟ)─wwﾍ√ﾚvv～(ﾟ∀ﾟ)─完成");
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}

			// InitialPage opens whether or not the update succeeded.
			Intent intent = new  Intent();
			intent.setClass(LoginView.this, InitialPage.class);
			startActivity(intent);
			LoginView.this.finish();
			ViewManager.clearViews();

		}

	}

	/**
	 * Derives an account from the device id, checks that its username and email are free, then
	 * registers it; status ends as 1, -1 or 0.
	 */
	class SignUpTask extends AsyncTask<String, String, String> {
		int status = 0;
		String userId = "", payload_id, payload_pw, payload_email;
		boolean id_check = true, email_check = true;

		@Override
		protected void onPreExecute()
		{
			String id = SystemAPI.getInstance().getAndroidID(LoginView.this);
			String mac = SystemAPI.getInstance().getMacAddress(LoginView.this);
			Log.d(tag, "( ﾟ∀ﾟ )>ID = " + id);
			Log.d(tag, "（ﾟＡﾟ）wifi Mac = " + mac);

			String hash = SystemAPI.getInstance().getMD5(id);
			Log.d(tag, "hash = " + hash);

			// The id is "qq" followed by the first eight characters of the hash, for ten
			// characters in all.
			hash = "qq" + hash.substring(0, 8);
			Log.d(tag, "(ﾟДﾟ)> hashID = " + hash);
			userId = hash;

			waitDialog = ProgressDialog.show(LoginView.this, "",
					getString(R.string.dialog_in_progress), true, true);
		}

		@Override
		protected String doInBackground(String... arg)
		{

			int result = 0;
			String temp;
			payload_id = userId;
			payload_pw = userId;
			// The derived id doubles as the password, and the email is built from it.
			payload_email = userId + "@msn.com.abc";

			HttpToolkit tk = new HttpToolkit();
			// Only a trimmed reply of "true" keeps a check passing; any other reply marks that
			// value as taken.
			temp = tk.check_unuse(CyvaToEnv.IDcheck_API, "username", payload_id);
			temp = temp.trim();
			if ("true".equals(temp)) {
				;
			}
			else {
				id_check = false;
			}

			temp = tk.check_unuse(CyvaToEnv.EMAILcheck_API, "email", payload_email);
			temp = temp.trim();
			if ("true".equals(temp)) {
				;
			}
			else {
				email_check = false;
			}

			Log.d(tag, "id_check = " + id_check + ", email_check = " + email_check);
			// Registration is attempted only when both the username and the email pass. A reply of
			// "1" sets 1, any other reply -1, and an exception leaves 0.
			if (id_check && email_check) {

				try {
					String resp = tk.trustAllHost_reg(CyvaToEnv.regAPI, payload_id, payload_pw, payload_email);

					if ("1".equals(resp.trim())) {
						result = 1;
					}
					else {
						result = -1;
					}
					int status = tk.statusCode;
					Log.d(tag, "tk response : " + resp);
					Log.d(tag, "tk status Code " + status);
				} catch (Exception k) {
					Log.w(tag, "backup plan failed : " + k.getMessage());
				}

			}

			status = result;
			return null;
		}

		public void onPostExecute(String result)
		{

			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}

			// The outcome is only logged; no screen changes after sign-up.
			if (status == 1) {
				Log.d(tag, "註冊 id, userId = " + userId);

			}
			else {
				Log.d(tag, "註冊失敗, " + status);

			}

		}

	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Ends the analytics session started in onStart.
		FlurryAgent.onEndSession(this);
	}

	private void closeAllKB()
	{
		// The keyboard is hidden for each input field in turn; any exception is logged, and the
		// remaining fields are then skipped.
		try {
			closeKB(email_edit);
			closeKB(pw_edit);
			closeKB(domain_edit);
		} catch (Exception e) {
			Log.w(tag, "關閉鍵盤失敗, " + e.getMessage());
		}
	}

	private void closeKB(View v)
	{
		// Hides the soft keyboard through the window token of the given view.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

}
