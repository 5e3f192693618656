/*
 * Logs a user in to a WebDAV server, taking the account either from an installed portal app or
 * from a manual dialog, then saves the site and opens InitialPage. onResume calls sso_check, which
 * fills the phone and password fields and starts CheckAndLogin, or falls back to backToPortal or
 * the manual dialog. CheckAndLogin turns the server name into a .../dav/webdav.php url, probes it,
 * sets the CyvaToEnv fields and calls login(phone, url, pass). That method runs
 * WebDavManipulate.login on a thread and messages loadingHandler, which stores the site and starts
 * InfoUpdate. The input fields, domain_location and loginSuccessful carry state between these
 * steps, and failures loop back to login().
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.api.SchoolAPI;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.initial.InitialPage;
import com.cyvato.school.tcpa.service.EasySSLSocketFactory;
import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.util.DeviceUtils;
import com.cyvato.school.tcpa.util.UnitUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class LoginInfoView extends Activity {
	/**
	 * Name of the SharedPreferences file and of the one key that restore_record and save_record
	 * use.
	 */
	public static final String pref = "pref";
	public static final String pref_first = "pref_first";
	private Button loginBtn = null;
	private EditText phoneNum = null, password = null; 
	/**
	 * Written by the background thread in login(phone, url, pass) before it sends the message, and
	 * read by loadingHandler once that message arrives.
	 */
	private boolean loginSuccessful = false;
	/**
	 * Set in CheckAndLogin.onPostExecute and read later by loadingHandler; inputID is always set
	 * to the same value as inputPhone.
	 */
	private String inputPhone="",inputURL="",inputID="",inputPass = "";
	private ProgressDialog loadingProgressDialog = null,waitDialog;
	private Button forgetBtn = null;
	private TextView domain_view = null;
	private EditText domain_name = null;
	private String domain_location = "";
	private Spinner domainSp = null;
	/**
	 * domain_list holds the spinner labels and domain_url_list the server at the same position;
	 * the last label stands for a typed-in domain.
	 */
	private String[] domain_list = null,domain_url_list = null,sso_domain_list = null;
	/**
	 * Counts serverAlive attempts; it is kept across calls on this activity instance and limits
	 * the retries in serverAlive.
	 */
	private int isConnect_time;
	private String tag = "LoginInfoView"; 
	/**
	 * True when no portal app can supply the account; login() shows the manual dialog only while
	 * this is set.
	 */
	private boolean manual_login = false;
	private DialogInterface.OnCancelListener loadingProgressDialogOnCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			loadingProgressDialog.dismiss();
		}
	};
	@Override
	protected void onStart() {
		super.onStart();
		// Starts an analytics session that onStop ends with onEndSession.
		FlurryAgent.onStartSession(LoginInfoView.this, "YOUR_FLURRY_API_KEY");
	}
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.site_setting);
		initializeWidgets();
		// Registered here, unregistered on the back key, and cleared with ViewManager.clearViews
		// after InfoUpdate opens InitialPage.
		ViewManager.register(this);
		

	}
	@Override
	public void onResume(){
		super.onResume();
		// Runs on every resume, so the portal check repeats each time the user comes back to this
		// screen.
		sso_check();// 確認是否可由Portal取得登入資訊
	}
	// 由Portal應用程式取得登入資訊，失敗則回到Portal
	private void sso_check(){
		// The school server name and the portal app's package name both come from string
		// resources.
		String school_Domain = getResources().getString(R.string.school_domain);
		String school_PortalApp = getResources().getString(R.string.school_portal);
		if(DeviceUtils.isAppInstalled(this, school_PortalApp))
		{
			try
			{
				String device_id = DeviceUtils.getUniqueID(this);
				String domain = "https://"+school_Domain;
				Log.d(tag, "domain = "+domain);
				JSONObject resp = SchoolAPI.getInstance().getAuth2(domain,device_id);
				// A missing "loginStatus", "userId" or "password" key throws, which the catch
				// below treats like a failed login.
				boolean status = resp.getBoolean("loginStatus");
				Log.w(tag, "resp loginStatus = "+status);
				if(status){
					String userId = resp.getString("userId");
					String pw = resp.getString("password");
					phoneNum.setText(userId);
					password.setText(pw);
					CheckAndLogin cal = new CheckAndLogin();
					cal.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{school_Domain});
				}else{
					Log.d(tag, "取得密碼失敗");
					backToPortal(school_PortalApp);
				}
			}catch (Exception k) {
				Log.w(tag, "failed, "+k.getMessage());
				backToPortal(school_PortalApp);
			}
		}else{
			// With no portal app installed, the user must type the account in.
			manual_login = true;
			login();
		}
	}
	// 回到Portal
	private void backToPortal(String packageName){
		Log.d(tag, "packageName = "+packageName);
		// Checks again so that a missing package falls back to manual login instead of launching a
		// null intent.
		if(DeviceUtils.isAppInstalled(this, packageName))
	    {
			Log.d(tag, "target found");
			manual_login = false;
			// This activity finishes, and the portal is relaunched SINGLE_TOP with data whose only
			// part is the query callback=Y.
			finish();
			Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
			launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			Uri data = Uri.parse("?callback=Y"); 
			launch.setData(data);
			startActivity(launch);
	    }else{
	    	manual_login = true;
	    	login();
	    }
	}
	private void clear_edit(){
		phoneNum.setText("");
		password.setText("");
	}
	private void login(){
		// When the account came from the portal, failures do not reopen the dialog.
		if(manual_login){
			clear_edit();
			showLoginDialog();
		}
	}
	/**
	 * The typed id and password are copied into the screen's phoneNum and password fields because
	 * CheckAndLogin.onPostExecute reads them from there; the server text goes to CheckAndLogin as
	 * its argument. The dialog cannot be cancelled, so the login button is its only way out.
	 */
	private void showLoginDialog(){
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		
		View alertView = LayoutInflater.from(this).inflate(R.layout.manual_login_dialog, null);
		final EditText id_edit = (EditText)alertView.findViewById(R.id.id_edit);
		final EditText pw_edit = (EditText)alertView.findViewById(R.id.pw_edit);
		final EditText sv_edit = (EditText)alertView.findViewById(R.id.sv_edit);
		b.setPositiveButton(getString(R.string.login), new AlertDialog.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				String id = ""+id_edit.getText();
				String pw = ""+pw_edit.getText();
				String sv = ""+sv_edit.getText();
				phoneNum.setText(id);
				password.setText(pw);
				closeKB(id_edit);
				closeKB(pw_edit);
				closeKB(sv_edit);
				CheckAndLogin cal = new CheckAndLogin();
				cal.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{sv});
			}
		});
		AlertDialog dialog = b.create();
		dialog.setView(alertView, 0, 0, 0, 0);
		dialog.setCancelable(false);
		dialog.show();
	}
	/**
	 * Shows the given id, password and domain in editable fields; the single button finishes the
	 * activity.
	 */
	private void testDialog(String id,String pw,String domain){
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		View alertView = LayoutInflater.from(this).inflate(R.layout.test_dialog, null);
		final EditText id_edit = (EditText)alertView.findViewById(R.id.id_edit);
		final EditText pw_edit = (EditText)alertView.findViewById(R.id.pw_edit);
		final EditText sv_edit = (EditText)alertView.findViewById(R.id.sv_edit);
		id_edit.setText(id);
		pw_edit.setText(pw);
		sv_edit.setText(domain);
		b.setPositiveButton("關閉", new AlertDialog.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}
		});
		AlertDialog dialog = b.create();
		dialog.setView(alertView, 0, 0, 0, 0);
		dialog.setCancelable(false);
		dialog.show();
	}
	private void initializeWidgets() {
		loginBtn = (Button)findViewById(R.id.loginBtn);
		phoneNum = (EditText)findViewById(R.id.phone_num);
		password = (EditText)findViewById(R.id.password);
		
		forgetBtn = (Button)findViewById(R.id.forgetBtn);
		domain_name = (EditText)findViewById(R.id.domain_name);
		domain_view = (TextView)findViewById(R.id.domain_view);
		domainSp = (Spinner)findViewById(R.id.domain_spinner);
		// Loaded together so that a spinner position indexes domain_list and domain_url_list
		// alike.
		domain_list = getResources().getStringArray(R.array.domain_list);
		domain_url_list = getResources().getStringArray(R.array.domain_url_list);
		sso_domain_list = getResources().getStringArray(R.array.sso_domain_list);
		ArrayAdapter<String> domainList_adapter = new ArrayAdapter<String>(this,R.layout.spinner_style,domain_list);
		domainList_adapter.setDropDownViewResource(R.layout.spinner_style_context);
		domainSp.setAdapter(domainList_adapter);
		domainSp.setOnItemSelectedListener(SpinnerSelectListener);// 設定監聽器，一旦有點擊動作發生便會回傳被選到的值
		// The manual domain starts empty; it stays hidden until the last spinner entry is chosen.
		domain_name.setText("");
		findViewById(R.id.domain_spinner);
		forgetBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				forget_pass();
			}
		});
		loginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					closeKB(phoneNum);
					closeKB(password);
					closeKB(domain_name);
				}catch(Exception c){
					Log.w(tag, "關閉鍵盤失敗, "+c.getMessage());
				}
				// Only starts a server check when some network is active.
				if(connection_check()){
					//檢查網域服務是否存在
					
					CheckAndLogin cal = new CheckAndLogin();
					int position = domainSp.getSelectedItemPosition();
					String s1 = domain_list[position];
					// Last entry means a typed domain. For example, with four labels position 3
					// uses domain_name with all spaces removed (" a b.com " becomes "ab.com"), and
					// an empty result falls back to domain_url_list[0].
					if(position==domain_list.length-1){
						//自行取址
						
						String name = domain_name.getText().toString();
						//清理非法輸入
						name = name.trim().replace(" ", "");
						Log.w("debug_tag", "name = "+name);
						if("".equals(name)){
							cal.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{domain_url_list[0]});
						}else{
							cal.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{name});
						}
					}else{
						//selecting list, casting by its value
						cal.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{domain_url_list[position]});
					}
				}else{
					toast("請檢查網路連線");
				}
			
			}
		});
		
		
		
	}
	/**
	 * Returns true whenever getActiveNetworkInfo gives an object; it checks that an active network
	 * exists, not its connected state.
	 */
	public boolean connection_check(){
		ConnectivityManager CM = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = CM.getActiveNetworkInfo();
		boolean result = true;
		try{
			// 無連線時info為null
			info.getType();
			
		}catch(Exception e){
			Log.w("debug_tag", "取得連線種類失敗, "+e.getMessage());
			result = false;
		}
		return result;
	}
	//確認伺服器是否存在 - 偵測連線與 http response
	public boolean servercheck(String url){
		boolean result = false;
		try{
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			Log.d("debug_tag", "就緒");
			HttpResponse response = client.execute(request);
			// The body is read only so that it can be logged.
			String status = EntityUtils.toString(response.getEntity());
			int statusCode = response.getStatusLine().getStatusCode();
			Log.d("debug_tag", "status = "+status);
			Log.d("debug_tag", "status code = "+statusCode);
	        result = ((statusCode == 200)||(statusCode == 401));
	        
		}catch(Exception e){
			Log.w("debug_tag", "server is dead or connection failed");
			Log.w("debug_tag", "error : "+e.getMessage());
			HttpToolkit tk = new HttpToolkit();
			String ret = tk.trustAllHost(url);
			int statusCode = tk.statusCode;
			Log.w("debug_tag", "trust, statusCode= "+statusCode);
			Log.w("debug_tag", "resp = "+ret);
			result = ((statusCode == 200)||(statusCode == 401));
		}
		return result;
	}
	private HttpResponse getResponse = null;
	/**
	 * Unlike servercheck, only 200 counts here. After a non-200 reply it waits one second and
	 * calls itself while isConnect_time is at most 2, so the first use sends at most three
	 * requests; an exception returns false with no retry. Each call shuts down its own client's
	 * connection manager in finally.
	 */
	private boolean serverAlive(String url){
		boolean result = false;
		isConnect_time++;
		DefaultHttpClient client = createHttpClient();
		try{
			HttpGet get = new HttpGet(url);
			getResponse = client.execute(get);
			StatusLine status = getResponse.getStatusLine();
			int r = status.getStatusCode();
			Log.w("debug_tag", "failed, status code= "+r);
			if(status.getStatusCode()==200){
				//正確回傳值
				result = true;
			}else if(status.getStatusCode()!=200){
				if(isConnect_time<=2){
					// wait needs this object's monitor, so the block is synchronized; it works as
					// a one-second pause.
					synchronized(this) {
						this.wait(1000);
					}
					result = serverAlive(url);
				}
				
			
			}
	        
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			client.getConnectionManager().shutdown();
		}
		
		return result;
	}
	//http多執行緒
	protected static DefaultHttpClient createHttpClient() {
		// https is registered with port 8443, so an https url with no explicit port connects to
		// 8443; http uses 80.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https",
				new EasySSLSocketFactory(), 8443));
		HttpParams httpParams = new BasicHttpParams();
		
		// Caps the pool at 30 connections in total and 30 per route; the thread-safe manager lets
		// one client serve several threads.
		httpParams.setParameter("http.conn-manager.max-total", new Integer(30));
		httpParams.setParameter("http.conn-manager.max-per-route",	new ConnPerRouteBean(30));
		
		// Turns off Expect: 100-continue, so request bodies go out without waiting for an interim
		// reply.
		httpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		ClientConnectionManager cm = new ThreadSafeClientConnManager(
				httpParams, schemeRegistry);
		DefaultHttpClient client = new DefaultHttpClient(cm, httpParams);
		// Every request from this client gets a User-Agent header added.
		client.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(HttpRequest request, HttpContext paramHttpContext)
					throws HttpException, IOException {
				request.addHeader("User-Agent", "Mozilla/5.0");
			}
		});
		return client;

    }
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(LoginInfoView.this);
	}
	/**
	 * Returns true when nothing has been saved under pref_first yet.
	 */
	private boolean restore_record(){
		SharedPreferences settings = getSharedPreferences(pref, 0);
		String data = settings.getString(pref_first, "");
		return "".equals(data);
	}
	/**
	 * commit writes the value before returning.
	 */
	private void save_record(String input){
		SharedPreferences settings = getSharedPreferences(pref, 0);
		settings.edit().putString(pref_first, input).commit();
	}
	/**
	 * Asks for an email in a cancellable dialog; OK hides the keyboard and posts the email with
	 * ForgetRequest, and Cancel only hides the keyboard.
	 */
	private void forget_pass(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.forget_pass_title));
		alert.setMessage(getResources().getString(R.string.forget_pass_hint));
		
		final EditText editText = new EditText(this);
		editText.setText("");
		alert.setView(editText);
		alert.setCancelable(true);// 點選dialog外可關閉
		
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				//取得EditText資料
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);// 関閉鍵盤
				String payload = ""+editText.getText();
				ForgetRequest fr = new ForgetRequest();
				fr.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{payload});
			}
		};
		
		DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);// 関閉鍵盤
			}
		};
		
		alert.setPositiveButton(getResources().getString(R.string.alert_dialog_ok), OkClick);
		alert.setNegativeButton(getResources().getString(R.string.alert_dialog_cancel), CancelClick);
		alert.show();
		
	}
	/**
	 * Sends a password reminder request. doInBackground posts four tag/value pairs to a fixed
	 * portal url, and onPostExecute reports success only when the trimmed reply is exactly "1".
	 */
	class ForgetRequest extends AsyncTask<String, String, String>
	{
		String email = "", response = "";
		JSONArray array = new JSONArray();
		@Override
        protected void onPreExecute() {
			// waitDialog is the same field InfoUpdate uses; this dialog can be cancelled by the
			// user.
			waitDialog = ProgressDialog.show(LoginInfoView.this, getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_in_progress), true, true);
        }
		@Override
		protected String doInBackground(String... arg) {
			try{
				email = arg[0];
				HttpToolkit tk = new HttpToolkit();
				String url = "https://portal.example/home/index.php";
				JSONObject obj1 = new JSONObject();
				obj1.put("tag", "option");
				obj1.put("value", "com_users");
				
				JSONObject obj2 = new JSONObject();
				obj2.put("tag", "format");
				obj2.put("value", "xmlrpc");
				
				JSONObject obj3 = new JSONObject();
				obj3.put("tag", "task");
				obj3.put("value", "pwreset.RemindSend");
				
				JSONObject obj4 = new JSONObject();
				obj4.put("tag", "email");
				obj4.put("value", email);
				
				// The pairs are added in this order: option, format, task, then the email.
				array.put(obj1);array.put(obj2);array.put(obj3);array.put(obj4);
				response = tk.send_post_multi(url, array).trim();
			}catch(Exception e){
				Log.w("debug_tag", "重設密碼失敗, "+e.getMessage());
			}
		return null;
		}
		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()){
				waitDialog.dismiss();
			}
			// A dialog cannot be shown on a finishing activity, so the result is dropped in that
			// case.
			if(LoginInfoView.this.isFinishing()){
				return;
			}
			AlertDialog.Builder alert = new AlertDialog.Builder(LoginInfoView.this);
			alert.setTitle(getResources().getString(R.string.pw_reset_title));
			if("1".equals(response)){
				alert.setMessage(getResources().getString(R.string.pw_reset_mail_notify));
			}else{
				alert.setMessage(getResources().getString(R.string.pw_reset_mail_error));
			}
			alert.setPositiveButton(getResources().getString(R.string.alert_dialog_ok), null);
			alert.setCancelable(true);
			alert.show();
        }
	}
	/**
	 * Shows the domain text field and its label only while the last entry, the typed-domain
	 * choice, is selected, and focuses the field for typing.
	 */
	private AdapterView.OnItemSelectedListener SpinnerSelectListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapter, View view, int position,
				long arg3) {
			String obj = ""+adapter.getItemAtPosition(position);
			Log.d("debug_tag", position+" = "+obj);
				// 最後一項為自行輸入網域
				if(position==domain_list.length-1){
					domain_name.setVisibility(View.VISIBLE);
					domain_view.setVisibility(View.VISIBLE);
					domain_name.requestFocus();
				}else{
					domain_name.setVisibility(View.INVISIBLE);
					domain_view.setVisibility(View.INVISIBLE);
				}
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		 
		}
	};
	/************* Toast ***************
	 * 
	 *  Notifying the user by toast message
	 */
	
	private void toast(String show_message){
		// Centred long toast with 25-size text; this expects the toast's default view to be a
		// LinearLayout whose first child is a TextView, or the casts throw.
		Toast temp = Toast.makeText(getApplication(), show_message, Toast.LENGTH_LONG);
		temp.setGravity(Gravity.CENTER,0,0);
		LinearLayout layout = (LinearLayout)temp.getView();
		View view = layout.getChildAt(0);
		((TextView)view).setTextSize(25);
		temp.show();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	ViewManager.unRegister(this);
        	this.finish();
            break;
        case KeyEvent.KEYCODE_SEARCH:
            // 不處理搜尋鍵
            break;
        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }
        return result;
	}
	
	/**
	 * Requires a non-empty numeric phone and a non-empty password, and toasts only the first
	 * problem found.
	 */
	private boolean checkFields(String inputPhone, String inputPass) {
		boolean isOk= false;

		if (inputPhone.length() == 0 || !UnitUtils.isNumeric(inputPhone)) {
			AppUtils.showToastShort(this, R.string.phone_num_error);
		}  else if (inputPass.length() == 0) {
			AppUtils.showToastShort(this, R.string.password_error);
		}  else{
			isOk = true;
		}

		return isOk;
	}
	
	/**
	 * Shows a cancellable progress dialog, then does the blocking WebDAV login on a new thread and
	 * signals loadingHandler with an empty message. The handler reads the input fields rather than
	 * these parameters; CheckAndLogin sets both from the same values.
	 */
	private void login(final String phoneNum, final String inputURL, final String inputPass) {
		/*	******************  Web DAV Login  ********************/
		loadingProgressDialog = new ProgressDialog(LoginInfoView.this);
		loadingProgressDialog.setTitle("");
		loadingProgressDialog.setMessage(getResources().getString(
				R.string.msg_progress_loading));
		loadingProgressDialog.setIndeterminate(true);
		loadingProgressDialog.setCancelable(true);
		loadingProgressDialog.setOnCancelListener(loadingProgressDialogOnCancelListener);
		loadingProgressDialog.show();
		new Thread() {
					@Override
					public void run() {	
						
						WebDavManipulate resource = new WebDavManipulate(inputURL, phoneNum , inputPass);
						loginSuccessful = resource.login();		
						loadingHandler.sendEmptyMessage(0);
					
					}
				}.start();
	}
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views.
	 */
	private Handler loadingHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
				loadingProgressDialog.dismiss();
			}
			Log.v("debug_tag", "login? "+loginSuccessful);
			if(loginSuccessful) {
				try {
						// With no DataBaseHelper instance nothing is stored and the screen stays
						// as it is.
						if (DataBaseHelper.getInstance() != null) {
							DataBaseHelper.getInstance().createDataBase();
							// newSite returns the id that is then stored in CyvaToSiteInfo.ID.
							String siteId = DataBaseHelper.getInstance().newSite(
									inputPhone, inputURL,
									inputID, inputPass, SiteEnum.ServerType.CYVATO);
							CyvaToSiteInfo.PHONE_NUM = inputPhone;
							CyvaToSiteInfo.ANIMATION_STATE = true;
							CyvaToSiteInfo.ID = siteId;
							CyvaToSiteInfo.LIST_SORT = 0;
							CyvaToSiteInfo.PASSWORD = inputPass;
							CyvaToSiteInfo.URL = inputURL;
							CyvaToSiteInfo.USERNAME = inputID;
							CyvaToEnv.CYVATO_URL = inputURL;
							CyvaToEnv.GATEWAY_PATH = domain_location+":8443/AudioGateTest/";
							CyvaToEnv.GATEWAY_URL = domain_location;
							CyvaToEnv.PORTAL_URI = "https://"+domain_location;
							CyvaToEnv.PORTAL_URI_6GFREE = "https://"+domain_location;
							CyvaToEnv.THUMB_DAV = inputURL.replace("/dav/webdav.php", "/dav/thumbdav.php");
							// The domain table is reset, checked, then filled with the same values
							// just set in CyvaToEnv.
							DataBaseHelper.getInstance().resetDomainInfo();// 重設domain 資料表
							DataBaseHelper.getInstance().CheckDomainInfo();
							//將網址資訊一併儲存
							DataBaseHelper.getInstance().StoreDomainInfo(inputURL, "https://"+domain_location+":8443/AudioGateTest/", domain_location, "https://"+domain_location, "https://"+domain_location, inputURL.replace("/dav/webdav.php", "/dav/thumbdav.php"));
							// InfoUpdate, which leads on to InitialPage, only runs when at least
							// one site is stored.
							if(DataBaseHelper.getInstance().getSites().size()>0){
								InfoUpdate iu = new InfoUpdate();
								iu.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
							}
							
						}
					} 
				catch (IOException ioe) {
						// Tells the user the login is invalid, then asks again; login() reopens
						// the dialog only in manual mode.
						toast(getResources().getString(R.string.login_invalid_error));
						login();// 再次要求登入
						
					}
			}
			else {
				
				//repeat -- wrong password?
				HttpToolkit tk = new HttpToolkit();
				// Asks the id-check API whether the username is unused; "true" or an empty id
				// means the account does not exist, anything else is treated as a wrong password.
				String idUnused = tk.check_unuse(CyvaToEnv.IDcheck_API, "username", inputID).trim();
				if("true".equals(idUnused) || "".equals(inputID)){
					toast("帳號不存在");
					login();
				}else{
					toast("密碼錯誤");
					login();
				}
			}
		}
	};
	/**
	 * Returns the result of CM4allAPI.getWebDAVAccount, or an empty string when any of the four
	 * checked exceptions is thrown.
	 */
	private String getWebDAVAccount(String account,String password){
		String result = "";
		try {
			result = CM4allAPI.getInstance().getWebDAVAccount(
					account, password);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Logs in again and collects counts and storage figures, writes them as JSON to
	 * CyvaTo_SYSINFO_PATH, then opens InitialPage. onPostExecute navigates whether or not the
	 * update worked.
	 */
	class InfoUpdate extends AsyncTask<String, String, String>
	{
		ArrayList<HashMap<String,Object>> temp_list = new ArrayList<HashMap<String,Object>>();
		int gsc = 0,psc = 0,recv = 0,pa = 0;
		long total = 0;
		long used = 0;
		long remain = 0;
		String temp = "";
		String used_title = "";
		String remain_title = "";
		String total_title = "";
		String sd_path = CyvaToEnv.CyvaTo_SYSINFO_PATH;
		public InfoUpdate() {
		}
		@Override
        protected void onPreExecute() {
			Log.d(tag, "開始更新 ヽ(ﾟ∀ﾟ)ﾉ");
			waitDialog = ProgressDialog.show(LoginInfoView.this, "", getString(R.string.dialog_reading_msg));
        }
		
		@Override
		protected String doInBackground(String... arg) {
			try{
			WebDavManipulate wdm = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
				// If this login fails nothing is collected or written, yet onPostExecute still
				// opens InitialPage.
				if(wdm.login()){
					//1. 取得群組分享數量
						temp_list = CM4allAPI.getInstance().getShareFolders("","","","","","");
						gsc = temp_list.size();
						temp_list.clear(); // initiate for mem used
					//2. 取得個人分享數量
						temp_list = CM4allAPI.getInstance().getShortURLList("", "");
						psc = temp_list.size();
						temp_list.clear(); // initiate for mem used
					//3. 取得收收匣
						temp_list = wdm.list("/GroupShared",CyvaToEnv.CYVATO_LOCAL_CACHE).getFileInfoListByMap();
						recv = temp_list.size();
						temp_list.clear(); // initiate for mem used
					//4. 計算已使用容量&可用容量
						
						temp = CM4allAPI.getInstance().getCurrentUsedSpace(CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
						// A reply that is not a number throws here, and the outer catch then skips
						// every later step, including the file write.
						used = Long.parseLong(temp);
						used_title = UnitUtils.convertUnit(used);
					//總容量
						temp = CM4allAPI.getInstance().getCurrentProductName(CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
						total = Long.parseLong(temp);
						total_title = UnitUtils.convertUnit(total);
					//5. 剩餘容量
						remain = total - used;
						remain_title = UnitUtils.convertUnit(remain);
					// pa is the used share of 360, e.g. used 250 of total 1000 gives 0.25*360 =
					// 90. Float division does not throw: total 0 with used 0 gives NaN, cast to 0,
					// and with used above 0 gives Infinity, cast to Integer.MAX_VALUE.
					try{
						float a = used;
						float b = total;
						float p = a/b;
						p*=360;
						pa = (int)p;
					}catch(Exception k){
						Log.w(tag, "計算百分比失敗, "+k.getMessage());
					}
					try{
						// 5. write json to local disk
						File f = new File(sd_path);
						// The old file is removed first, and the write below happens only if that
						// removal worked.
						if(f.exists()){
							f.delete();
						}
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
						if(!new File(sd_path).exists()){
							// 寫入檔案
							Log.d(tag, "寫入本地端檔案");
							FileOutputStream out; 
							OutputStreamWriter osw;
							BufferedWriter bw; 
							out = new FileOutputStream(sd_path);
							osw = new OutputStreamWriter(out, charset); 
					        bw = new BufferedWriter(osw,buffer_size); 
					        // The JSON text is written as bytes straight through the
					        // FileOutputStream.
					        out.write(object.toString().getBytes());
					        out.close();
					        bw.close();
						}else{
							Log.w(tag, "檔案沒被刪除");
						}
					}catch(Exception k){
						Log.w(tag, "寫入系統資訊失敗, "+k.getMessage());
					}
				
				}
			}catch(Exception e){
				Log.w(tag, "嘗試更新系統資訊失敗, "+e.getMessage());
			}

			return null;
		}
		@Override
		public void onPostExecute(String result) {
			Log.d(tag, "更新─wwﾍ√ﾚvv～─(ﾟ∀ﾟ)─wwﾍ√ﾚvv～(ﾟ∀ﾟ)─完成");
			if (waitDialog != null && waitDialog.isShowing()){
				waitDialog.dismiss();
			}
			// InitialPage is started, then this screen finishes and every view registered with
			// ViewManager is cleared.
			Intent intent = new Intent();
			intent.setClass(LoginInfoView.this,InitialPage.class);
			startActivity(intent);
			LoginInfoView.this.finish();
			ViewManager.clearViews();
		}

	}
	/************  Close Keyboard ************/
	private void closeKB(View v){
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);// close keyboard by user
	}
	/**
	 * Normalises the given server name into a WebDAV url and checks it answers. On success it
	 * fills CyvaToEnv and the input fields and calls login(phone, url, pass); otherwise it shows
	 * an error and asks again.
	 */
	class CheckAndLogin extends AsyncTask<String, String, String>
	{
		boolean status = false;
		String url = "";
		public CheckAndLogin() {
		}
		@Override
        public void onPreExecute() {           
        }
		@Override
		protected String doInBackground(String... arg) {
			url = arg[0];
			if(url.lastIndexOf("http")==-1){
				url = "https://"+url;
			}
			if(url.lastIndexOf("/dav/webdav.php")==-1){
				url = url+("/dav/webdav.php");
			}
			String dummy = url.replace("/dav/webdav.php", "/ok.html");
			Log.w("debug_tag","dummy= "+dummy);
			status = servercheck(dummy);
			if(!status){
				// Second check through the pooled client, which sends https to port 8443 and
				// accepts only 200.
				status = serverAlive(dummy);
			}
			Log.w("debug_tag", "domain = "+url+" exist?= "+status);
			return null;
		}
		@Override
        public void onPostExecute(String result) { 
			Log.w("debug_tag", "server status = "+status);
			if(status){
				domain_location = url.replace("/dav/webdav.php", "").replace("https://","").replace("http://","");
				Log.w("debug_tag","login domain = "+domain_location);
				CyvaToEnv.PORTAL_URI = url.replace("/dav/webdav.php", "");
				CyvaToEnv.GATEWAY_PATH = domain_location+":8443/AudioGateTest/";
				CyvaToEnv.GATEWAY_URL = domain_location;
				CyvaToEnv.PORTAL_URI = "https://"+domain_location;
				CyvaToEnv.PORTAL_URI_6GFREE = "https://"+domain_location;
				CyvaToEnv.THUMB_DAV = inputURL.replace("/dav/webdav.php", "/dav/thumbdav.php");
				CyvaToEnv.host_alternative = "https://"+domain_location;// 替代host
				// 以phone number或email取獲用戶資料
				inputPhone = phoneNum.getText().toString();
				// A value with "@" is treated as an email and swapped for the user id from
				// getUserId, which is an empty string on failure.
				if(inputPhone.lastIndexOf("@")!=-1){
					String temp = getUserId(inputPhone);
					inputPhone = temp;
				}
				inputPass = password.getText().toString();
				inputID = inputPhone;
				inputURL = url;
				Log.w("debug_tag", "url = "+url);
					Log.v("debug_tag","inputURL = "+inputURL);
					login(inputPhone,inputURL,inputPass);
				
			}else{
				toast(getResources().getString(R.string.server_not_found));
				login();// 再次要求登入
			}
     }
}
	/**
	 * 透過api根據email取得user id
	 * @param email
	 * @return user id，失敗時為空字串
	 */
	public String getUserId(String email){
		String result = "";
		try{
			String url = CyvaToEnv.PORTAL_URI+"/api/uid.php?email="+Uri.encode(email);
			try{
				url = url.replace("+", "%2B");// 解決URL編碼問題
				HttpToolkit tk = new HttpToolkit();
				String response = tk.trustAllHost(url);
				int statusCode = tk.statusCode;
				Log.d("debug_tag", "response : "+response);
				Log.d("debug_tag", "status Code "+statusCode);
				// Only a 200 reply is accepted; its trimmed body becomes the user id.
				if(statusCode==200) result = response.trim();
			}catch(Exception k){
				Log.w("debug_tag","backup plan failed : "+k.getMessage());
			}
			Log.d("debug_tag", "userid = "+result);
		}catch(Exception e){
			Log.v("debug_tag", "get user id failed : "+e.getMessage());
		}
		return result;
	}
}
