/*
 * Splash activity that starts and binds the app's background service and, once it connects,
 * decides where the user goes next. CheckAllStatus asks the school API whether this device is
 * authorised and compares the returned account with stored user data. Depending on that and on
 * connectivity, it opens the main portal, runs CheckAndLogin, or runs Logout. CheckAndLogin probes
 * the school server, fills the shared CyvaToEnv fields and starts a WebDAV login whose result
 * reaches loadingHandler. The handler then saves the site and domain info to the database and
 * opens the initial page, or falls back to the login screen. The connection object's fields carry
 * the account, password and URL between these steps.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.api.SchoolAPI;
import com.cyvato.school.tcpa.api.SystemAPI;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.initial.InitialPage;
import com.cyvato.school.tcpa.service.ApplicationSecurity;
import com.cyvato.school.tcpa.service.EasySSLSocketFactory;
import com.cyvato.school.tcpa.service.CyvaToService;
import com.cyvato.school.tcpa.service.WebDAVSite;
import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.util.DeviceUtils;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.UnitUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.binary.StringUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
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
import org.json.JSONObject;

public class LogoView extends Activity {
	private static final String TAG = "LogoView";

	private CyvaToService mMyService;
	private DataBaseHelper myDBHelper;
	public boolean passwordEnable = false;
	private ProgressDialog loadingProgressDialog = null;
	private ProgressDialog waitDialog = null;
	private String domain_location = "";
	/**
	 * Set to true only when the school API answers "success" for this device; loadingHandler
	 * checks it again before saving the site.
	 */
	boolean loginStatus = false;
	/**
	 * Filled by CheckAllStatus and reused by Logout to unlink the same device.
	 */
	String deviceId = "";
	

	/**
	 * Replaced by the database row when verifyApplicationSecurity runs.
	 */
	public ApplicationSecurity applicationSecurity = new ApplicationSecurity();

	/**
	 * Most of the start-up logic lives in this connection object, so its fields (url, accountId,
	 * password, loginSuccessful, the retry counter) are shared by every task and helper inside it.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes a local bind, where the binder is CyvaToService's own MyBinder.
			mMyService = ((CyvaToService.MyBinder) service).getService();
			mMyService.clearDomainController();
			// 取得終端螢幕解析度
			DeviceUtils.setScreenSize(LogoView.this);
			Log.i("AAA", "screen width: " + CyvaToEnv.SCREEN_WIDTH);
			Log.i("AAA", "screen height: " + CyvaToEnv.SCREEN_HEIGHT);		
			
			// Status checking starts only after the service is bound, so the tasks can rely on
			// mMyService being set.
			CheckAllStatus task = new CheckAllStatus();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mMyService = null;
		}

		// Builds the school WebDAV URL from resources, checks that the server answers, and if so
		// sets the environment URLs and calls login(); otherwise it shows a "server not found"
		// toast.
		class CheckAndLogin extends AsyncTask<String, String, String> {
			boolean status = false;
			
			String school_url = "";
			
			public void onPreExecute() {
			}
			protected String doInBackground(String... arg) {
				school_url = getResources().getString(R.string.school_domain);
				if(school_url.lastIndexOf("http") == -1){
					school_url = "https://" + school_url;
				}
				if(school_url.lastIndexOf("/dav/webdav.php") == -1){
					school_url = school_url + "/dav/webdav.php";
				}
				String dummy = school_url.replace("/dav/webdav.php", "/ok.html");
				
				Log.w(TAG, "dummy= " + dummy);
				
				// serverAlive is tried only when servercheck reports the server unreachable.
				status = servercheck(dummy);
				if (!status) {
					status = serverAlive(dummy);
				}
				Log.w(TAG, "domain = " + school_url + " exist?= " + status);
				
				return null;
			}

			public void onPostExecute(String result) {
				Log.w(TAG, "server status = " + status);
				
				if(status){
					domain_location = school_url.replace("/dav/webdav.php", "").replace("https://", "");
					
					Log.w(TAG, "login domain = " + domain_location);
					CyvaToEnv.PORTAL_URI = school_url.replace("/dav/webdav.php", "");
					CyvaToEnv.GATEWAY_PATH = domain_location+":8443/AudioGateTest/";
					CyvaToEnv.GATEWAY_URL = domain_location;
					
					CyvaToEnv.PORTAL_URI = "https://" + domain_location;
					CyvaToEnv.PORTAL_URI_6GFREE = "https://" + domain_location;
					CyvaToEnv.THUMB_DAV = url.replace("/dav/webdav.php", "/dav/thumbdav.php");
					
					CyvaToEnv.host_alternative = "https://" + domain_location;
					
					url = school_url;
					Log.w(TAG, "school_url = " + school_url);
					Log.v(TAG, "url = " + url);
					
					// Login starts only after the server has answered.
					login();
					
				}else{
					String msg = getResources().getString(R.string.server_not_found);
					toast(msg);
				}
			}
			
		}

		// Created during activity construction on the main thread, so handleMessage runs on the
		// main thread and may touch dialogs and start activities.
		private Handler loadingHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (loadingProgressDialog != null
						&& loadingProgressDialog.isShowing()) {
					loadingProgressDialog.dismiss();
				}

				Log.v(TAG, "login? " + loginSuccessful);
				// The digit added to the failure text tells the cases apart: 1 means database
				// setup threw IOException, 2 means the WebDAV login worked but the device was not
				// authorised, 3 means the WebDAV login failed.
				if (loginSuccessful) {
					if(loginStatus)
					{
						try {
							if (DataBaseHelper.getInstance() != null) {
								// The database must exist before newSite can insert into it;
								// accountId is stored as both display name and username.
								DataBaseHelper.getInstance().createDataBase();
									String site_id_temp = DataBaseHelper
											.getInstance().newSite(
													accountId, url, accountId,
													password,
													SiteEnum.ServerType.CYVATO);
	
								CyvaToSiteInfo.PHONE_NUM = accountId;
								CyvaToSiteInfo.ANIMATION_STATE = true;
								CyvaToSiteInfo.ID = site_id_temp;
								CyvaToSiteInfo.LIST_SORT = 0;
								CyvaToSiteInfo.PASSWORD = password;
								CyvaToSiteInfo.URL = url;
								CyvaToSiteInfo.USERNAME = accountId;
								
								CyvaToEnv.CYVATO_URL = url;
								CyvaToEnv.GATEWAY_PATH = domain_location+":8443/AudioGateTest/";
								CyvaToEnv.GATEWAY_URL = domain_location;
								CyvaToEnv.PORTAL_URI = "https://" + domain_location;
								CyvaToEnv.PORTAL_URI_6GFREE = "https://" + domain_location;
								CyvaToEnv.THUMB_DAV = url.replace("/dav/webdav.php", "/dav/thumbdav.php");
								
								// Domain info is cleared, checked and then rewritten, so the
								// database holds one current set of URLs matching the CyvaToEnv
								// values set just above.
								DataBaseHelper.getInstance().resetDomainInfo();
								DataBaseHelper.getInstance().CheckDomainInfo();
								DataBaseHelper.getInstance().StoreDomainInfo(
										url, 
										"https://" +domain_location+":8443/AudioGateTest/",
										domain_location, 
										"https://" +domain_location,
										"https://" +domain_location,
										url.replace("/dav/webdav.php", "/dav/thumbdav.php"));
	
								List<WebDAVSite> sites1 = DataBaseHelper
										.getInstance().getSites();
								// InitialPage opens only when at least one site is stored; if none
								// is, the splash stays on screen with no toast.
								if (sites1.size() > 0) {
									openViewWithoutSplash(InitialPage.class);
								}
	
							}
						} catch (IOException e) {
							String text = getResources().getString(R.string.login_failed) + "1";
							toast(text);
							startActivity(new Intent(LogoView.this, CustomLoginView.class));
						}
					}else{
						String text = getResources().getString(R.string.login_failed) + "2";
						toast(text);
						startActivity(new Intent(LogoView.this, CustomLoginView.class));
					}
				} else {
					String text = getResources().getString(R.string.login_failed) + "3";
					toast(text);
					startActivity(new Intent(LogoView.this, CustomLoginView.class));
				}

			}

		};

		// Enlarges the toast text to 25 by casting the default toast view to a LinearLayout whose
		// first child is the TextView.
		private void toast(String msg) {
			Toast toast = Toast.makeText(getApplication(), msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0); 
			LinearLayout toastLayout = (LinearLayout) toast.getView();
		    View mView = (View)toastLayout.getChildAt(0); 
		    TextView mTextView = (TextView) mView; //set text size
		    mTextView.setTextSize(25);
			toast.show();
		}

		// Returns true when a plain GET to url gets status 200 or 401. A 401 still proves a live
		// server that wants credentials.
		public boolean servercheck(String url) {

			boolean reachable;
			
			try{
		        HttpClient client = new DefaultHttpClient();  // HttpClient
		        // GET
		        final HttpGet request = new HttpGet(url); // GET request

		        Log.d(TAG, "就緒");
		        
		        final HttpResponse response = client.execute(request);
		        String retSrc = EntityUtils.toString(response.getEntity());
		        
		        int result = response.getStatusLine().getStatusCode();

		        Log.d(TAG, "status = " + retSrc);
		        Log.d(TAG, "status code = " + result);
		        
		        reachable = ( (result == 200 ) || (result == 401 ) )? true: false;

		    }catch (Exception e) {
		    	Log.w(TAG, "server is dead or connection failed");
				Log.w(TAG, "error : " + e.getMessage());
		    	
		    	// If the default client throws, for example during the TLS handshake, the request
		    	// is repeated through HttpToolkit.trustAllHost, and its statusCode decides the
		    	// result.
		    	HttpToolkit tk = new HttpToolkit();
				String resp = tk.trustAllHost(url);
				int r = tk.statusCode;
				
				Log.w(TAG, "trust, statusCode= " + r);
				Log.w(TAG, "resp = " + resp);
				
				reachable = ( (r == 200 ) || (r == 401 ) )? true: false;
		    }

			return reachable;
		}
		
		private HttpResponse getResponse = null;
        // Counts serverAlive calls. It is only ever incremented, so the retry budget below is
        // shared by every call on this connection object.
        private int isConnect_time;
		
		// Returns true only on status 200. Any exception is printed and gives false.
		private boolean serverAlive(String fullURL) {
            isConnect_time ++;
            boolean result = false;
            try {
                HttpGet httpGet = new HttpGet(fullURL);
                
                DefaultHttpClient  httpClient =  createHttpClient();
                
                getResponse = httpClient.execute(httpGet);
                StatusLine status = getResponse.getStatusLine();
                // The connection manager is shut down once the status line is read; the response
                // body is never consumed.
                httpClient.getConnectionManager().shutdown();
                
                int r = status.getStatusCode();
                Log.w(TAG, "failed, status code= " + r);
                
                // Non-200 answers are retried after one second while the counter is at most 2. On
                // a first use, calls 1 and 2 retry and call 3 does not, so at most three requests
                // are made.
                if(status.getStatusCode() == 200) {
                    result = true;
                } else if (status.getStatusCode() != 200 && isConnect_time <= 2){
                    // retry after a short pause
                    synchronized (this){wait(1000);}
                    result = serverAlive(fullURL);
                }
            } catch (Exception e) {
            	e.printStackTrace();
            }
            
            return result;
    	}
		
		// Builds a client with a thread-safe pool of 30 connections in total and 30 per route,
		// HTTP/1.1, no Expect: 100-continue, and a Mozilla/5.0 User-Agent added to every request.
		protected DefaultHttpClient createHttpClient() {
	        final SchemeRegistry supportedSchemes = new SchemeRegistry();
	 
	        supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        
	        supportedSchemes.register(new Scheme("https", new EasySSLSocketFactory(), 8443));
	 
	        final HttpParams params = new BasicHttpParams();
	        params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
	        params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
	        params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	 
	        final ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, supportedSchemes);
	 
	        final DefaultHttpClient httpClient = new DefaultHttpClient(ccm, params);
	 
	        httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
	            public void process(final HttpRequest request, final HttpContext context) throws HttpException,
	                    IOException {
	                request.addHeader("User-Agent", "Mozilla/5.0");
	                
	            }
	        });
	 
	        return httpClient;
	    }
		

		// url, accountId and password are written by CheckAllStatus and CheckAndLogin before
		// login() reads them on its worker thread.
		String url = "";
		String accountId = "";
		String password = "";
		private boolean loginSuccessful = false;

		// Shows a progress dialog, runs the WebDAV login on a new thread and reports back through
		// loadingHandler.
		private void login() {
			String str = "";
			loadingProgressDialog = new ProgressDialog(LogoView.this);
			loadingProgressDialog.setTitle(str);
			loadingProgressDialog.setMessage(getResources().getString(R.string.msg_progress_loading));
			loadingProgressDialog.setIndeterminate(true);
			// Cancelling only dismisses the dialog. The worker thread keeps running and the
			// handler still receives its message.
			loadingProgressDialog.setCancelable(true);
			loadingProgressDialog
					.setOnCancelListener(loadingProgressDialogOnCancelListener);
			loadingProgressDialog.show();

			new Thread(new Runnable() {

				@Override
				public void run() {
					WebDavManipulate resource = new WebDavManipulate(url,
							accountId, password);
					boolean login = resource.login();
					// The result is stored before the message is sent, so the handler reads the
					// value this thread produced.
					loginSuccessful = login;
					loadingHandler.sendEmptyMessage(0);
				}
			}).start();
		}

		// OnCancelListener for ProgressDialogs
		private DialogInterface.OnCancelListener loadingProgressDialogOnCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				loadingProgressDialog.dismiss();
			}
		};
		
		// Works out on a background thread whether this device is authorised and whether its
		// account matches the stored user data, then chooses the next screen.
		class CheckAllStatus extends AsyncTask<String, String, String> {
			boolean conn = false;
			boolean same = false;
			
			
			protected void onPreExecute() {
				loadingProgressDialog = new ProgressDialog(LogoView.this);
				loadingProgressDialog.setTitle("");
				loadingProgressDialog.setMessage(getResources().getString(R.string.msg_progress_loading));
				loadingProgressDialog.setIndeterminate(true);
				// Not cancellable, so the user cannot skip the routing decision.
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog.show();
			}

			@Override
			protected String doInBackground(String... params) {
				/** 需判斷設備權限 **/
				String powerRequest = getResources().getString(R.string.school_powerRequest);
				deviceId = DeviceUtils.getUniqueID(LogoView.this);
				
				String[] result = SchoolAPI.getInstance().checkPowerAndGetInfo(deviceId, powerRequest);
				
				// result[0] must be "success". Index 1 holds the account and index 2 the password,
				// each trimmed when present.
				if(result != null && result[0].trim().equals("success")){ 
					loginStatus = true;
					
					if(result[1] != null)
						accountId = result[1].trim();
					if(result[2] != null)
						password = result[2].trim();
					
					// The password arrives Base64-encoded and is decoded to a UTF-8 string before
					// use.
					password = StringUtils.newStringUtf8(Base64.decode(password, Base64.DEFAULT));
					
				}
				
				conn = SystemAPI.getInstance().hasUserData(LogoView.this);
				
				if(conn)
					same = SystemAPI.getInstance().isUserDataSame(LogoView.this, accountId, password);
				return null;
			}

			@SuppressWarnings("deprecation")
			@Override
			protected void onPostExecute(String result) {
			
				// Routing: with stored data, an authorised matching account, or no network at all,
				// opens MPortalMain. An authorised account that differs resets the security
				// settings and logs in again. Without authorisation, or without stored data,
				// Logout runs.
				if(conn)
				{
					if(loginStatus && same)
					{
						openViewWithoutSplash(MPortalMain.class);
					}else if(!DeviceUtils.isConnection(LogoView.this)){//網路未連接
						openViewWithoutSplash(MPortalMain.class);
					}else{
						if(loginStatus)
						{
							DataBaseHelper.newInstance(LogoView.this).resetApplicarionSecurity();
							
							CheckAndLogin task = new CheckAndLogin();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
						}else
						{
							Logout lTask = new Logout();
							lTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
						}					
					}
				}else{
					Logout lTask = new Logout();
					lTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				}
				
			}
		}
		
		// Unlinks the device from the school API, deletes the local data folder, then sends the
		// user to the login screen.
		class Logout extends AsyncTask<String, String, String> {
			
			
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... params) {
				// Unlinking comes first, so a failed folder deletion is only logged and cannot
				// stop it.
				SchoolAPI.getInstance().unlink(deviceId);
				
				try{
					File f = new File(CyvaToEnv.CYVATO_LOCAL_DIR);
					if(f.exists()){
						FileUtils.deleteFolder(f);
					}
				}catch(Exception e){
					Log.i(TAG, "資料夾刪除失敗");
					e.printStackTrace();
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				sso_check();				
			}
		}
		
		// Logs in with the saved site credentials, gathers share, link and received-file counts
		// plus storage usage, writes them as JSON to the system-info path, then opens InitialPage.
		class InfoUpdate extends AsyncTask<String, String, String> {
			ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
			/**
			 * gsc, psc and recv hold list sizes. pa holds the used share of storage as an angle
			 * from 0 to 360.
			 */
			int gsc = 0, psc = 0, recv = 0, pa = 0;
			
			long total = 0, used = 0, remain = 0;
			String temp = "", used_title = "", remain_title="", total_title="";
			String sd_path = CyvaToEnv.CyvaTo_SYSINFO_PATH;
			
			
			protected void onPreExecute() {
				Log.d(TAG, "開始更新 ヽ(ﾟ∀ﾟ)ﾉ");

				waitDialog = ProgressDialog.show(LogoView.this, "", LogoView.this.getString(R.string.dialog_reading_msg));
			}

			@Override
			protected String doInBackground(String... params) {
				try {
					WebDavManipulate wdm = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
					// 登入雲端
					if (wdm.login()) {
						temp_list = CM4allAPI.getInstance().getShareFolders("", "", "", "", "", "");
						gsc = temp_list.size();
						temp_list.clear();
						temp_list = CM4allAPI.getInstance().getShortURLList("", "");
						psc = temp_list.size();
						temp_list.clear();
						// recv counts the entries listed under "/GroupShared", using the local
						// cache directory.
						temp_list = wdm.list("/GroupShared", CyvaToEnv.CYVATO_LOCAL_CACHE).getFileInfoListByMap();
						recv = temp_list.size();
						temp_list.clear();
						
						//系統控制
						CM4allAPI.getInstance();
						temp = CM4allAPI.getCurrentUsedSpace(CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
						// A non-numeric answer makes parseLong throw. The outer catch then logs it
						// and the JSON file is not written.
						used = Long.parseLong(temp);
						used_title = UnitUtils.convertUnit(used);
						
						CM4allAPI.getInstance();
						temp = CM4allAPI.getCurrentProductName(CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
						total = Long.parseLong(temp);
						total_title = UnitUtils.convertUnit(total);
						
						remain = total - used;
						remain_title = UnitUtils.convertUnit(remain);
						
						try{
							// Used over total scaled to degrees: 1 GB used of 4 GB gives 0.25 ×
							// 360 = 90.
							float palf = ( (float)used / (float)total)*360.0f;
							pa = (int)palf;
						}catch(Exception k){
							Log.w(TAG, "計算百分比失敗, " + k.getMessage());
						}
						
						
						try{
							//寫入資訊
							File f = new File(sd_path);
							// Any old file is deleted first, and new content is written only if
							// the deletion worked; otherwise a warning is logged.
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
							
							String fileWrite = object.toString();
							
							String filePath = sd_path;
							String charset  = "UTF-8";
							int buffer_size = 1024 * 8;
							
							File file = new File(filePath);
				
							if ( !file.exists() ) {
								Log.d(TAG, "寫入本地端檔案");
								FileOutputStream out = new FileOutputStream(filePath);
				
								OutputStreamWriter osw = new OutputStreamWriter(out, charset);
								BufferedWriter bw = new BufferedWriter(osw, buffer_size);
								// The JSON bytes are written through the raw FileOutputStream. The
								// buffered writer wraps the same stream but writes nothing.
								out.write(fileWrite.getBytes());
								out.close();
								bw.close();
							}else{
								Log.w(TAG, "檔案沒被刪除");
							}
						}catch(Exception k){
							Log.w(TAG, "寫入系統資訊失敗, " + k.getMessage());
						}
					}
							
				} catch (Exception e) {
					Log.w(TAG, "嘗試更新系統資訊失敗, " + e.getMessage());
				}

				return null;
			}
			
			@SuppressWarnings("deprecation")
			@Override
			public void onPostExecute(String result) {
			
				Log.d(TAG, "更新─wwﾍ√ﾚvv～─(ﾟ∀ﾟ)─wwﾍ√ﾚvv～(ﾟ∀ﾟ)─完成");
				if (waitDialog != null && waitDialog.isShowing()) {
				}

				// Runs whether or not the update succeeded: it opens InitialPage, finishes this
				// activity and clears the views tracked by ViewManager.
				Intent intent = new Intent();
				intent.setClass(LogoView.this, InitialPage.class);
					
				// 開啟
				startActivity(intent);
					// 結束
				finish();
				ViewManager.clearViews();
					
			}
		}

	};	
	

	/**
	 * Full-screen splash. The service is started and then bound through the application context,
	 * so it outlives this activity, and the bind callback drives the start-up flow.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 全螢幕
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 設定layout
		setContentView(R.layout.logo_ex);
		// start service
		this.getApplicationContext().startService(new Intent(this, CyvaToService.class)); 
		// bind service
		this.getApplicationContext().bindService(new Intent(this, CyvaToService.class),
				mServiceConnection, Service.BIND_AUTO_CREATE);
		

	}


	/**
	 * Waits 1.5 seconds on a background thread, then opens viewCls and finishes this activity,
	 * keeping the splash visible meanwhile.
	 */
	@SuppressWarnings("rawtypes")
	private void openView(final Class viewCls) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Intent AppStartIntent = new Intent(LogoView.this, viewCls);
				startActivity(AppStartIntent);
				finish();
			}
		}).start();
	}
	
	/**
	 * Opens viewClass at once and finishes this activity, so Back does not return to the splash.
	 */
	private void openViewWithoutSplash(@SuppressWarnings("rawtypes") Class viewClass) {
		Intent intent = new Intent(this, viewClass);
		startActivity(intent);
		finish();
	}
	

	/**
	 * Returns true when the database holds at least one site and copies the first site's fields
	 * into CyvaToSiteInfo. With no sites it changes nothing.
	 */
	private boolean IsDeviceLink() {

		openDataBase();

		boolean isLink = false;
		List<WebDAVSite> mySite = this.myDBHelper.getSites();
		if (mySite.size() == 0)
			isLink = false;
		else {
			isLink = true;
			CyvaToSiteInfo.PHONE_NUM = ((WebDAVSite) mySite.get(0))
					.getDisplayName();
			CyvaToSiteInfo.URL = ((WebDAVSite) mySite.get(0)).getUrl();
			CyvaToSiteInfo.USERNAME = ((WebDAVSite) mySite.get(0))
					.getUsername();
			CyvaToSiteInfo.PASSWORD = ((WebDAVSite) mySite.get(0))
					.getPassword();
			CyvaToSiteInfo.ID = ((WebDAVSite) mySite.get(0)).getId();
			CyvaToSiteInfo.LIST_SORT = ((WebDAVSite) mySite.get(0))
					.getListSortType().toInt();
			CyvaToSiteInfo.ANIMATION_STATE = ((WebDAVSite) mySite.get(0))
					.getAnimationState();
		}

		return isLink;
	}

	/**
	 * Creates the database if needed, then opens it. An IOException during creation is turned into
	 * an Error.
	 */
	private void openDataBase() {
		this.myDBHelper = DataBaseHelper.newInstance(this);
		try {
			this.myDBHelper.createDataBase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}

		try {
			this.myDBHelper.openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}
	}

	/**
	 * Uses a separate helper instance that is opened, read and closed here, so myDBHelper is left
	 * untouched.
	 */
	private void verifyApplicationSecurity() {
		DataBaseHelper myDBHelper = new DataBaseHelper(this);
		// 開啟資料庫
		myDBHelper.openDataBase();
		applicationSecurity = myDBHelper.selectApplicationSecurity();
		// 結束myDBHelper
		myDBHelper.close();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each analytics session started here is ended in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The unbind goes through the application context because the bind in onCreate did too;
		// the two must match.
		this.getApplicationContext().unbindService(mServiceConnection);
	}

	/**
	 * Sends the user to the login screen and closes the splash.
	 */
	private void sso_check(){
			openViewWithoutSplash(CustomLoginView.class);
	}
	
}
