/*
 * Hosts the portal page in a WebView and turns its downloads into local files that can be opened
 * or copied to a WebDAV server. At start, a worker thread asks SchoolAPI for user details up to
 * three times and builds the start address from them. It then hands off to a main-thread Handler
 * that loads that address, or the bare home page if none was built. Each download offer lets the
 * user download, download and open, or download and upload; the choice sets the open and upload
 * flags that the completion receiver reads when DownloadManager finishes. Uploads log in with the
 * site details that IsDeviceLink copies from the database into CyvaToSiteInfo, ask before
 * overwriting, and run in UploadTask, which offers a retry when the file is not found afterwards.
 */
package com.cyvato.school.tcpa;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyvato.school.tcpa.api.SchoolAPI;
import com.cyvato.school.tcpa.api.SystemAPI;
import com.cyvato.school.tcpa.browser.FileBrowserUploadFolderSelector;
import com.cyvato.school.tcpa.command.Command;
import com.cyvato.school.tcpa.command.OpenFileCommand;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.CyvaToService;
import com.cyvato.school.tcpa.service.WebDAVSite;
import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.service.exception.ErrorURLException;
import com.cyvato.school.tcpa.service.exception.CyvaToFileNotFoundException;
import com.cyvato.school.tcpa.service.exception.CyvaToHttpException;
import com.cyvato.school.tcpa.service.exception.CyvaToIOException;
import com.cyvato.school.tcpa.util.DeviceUtils;

import java.io.IOException;
import java.net.SocketException;
import java.util.HashMap;
import java.util.List;

public class MProtalWebView extends SherlockActivity {
	private String tag = "MProtalWebView";
	
	public WebView webview; 
	/**
	 * Base address: getSiteInit appends the user query to it, and getSiteHandler loads it bare
	 * when no query was built.
	 */
	public String homePage = "http://203.0.113.10/phne/index.aspx";
	/**
	 * Becomes true once the lookup returns details; it ends the retry loop and stops onResume from
	 * starting another lookup.
	 */
	private boolean hasCheck = false;
	public String finalSite = "";
	int fx = 0;
	int fy = 0;
	int lx = 0;
	int ly = 0;		
	private ProgressBar progressBar;
	private ProgressDialog progressDialog;
	/**
	 * Created with the activity on the main thread, so the message sent by getSiteInit's worker is
	 * handled here, where the WebView may be touched.
	 */
	Handler getSiteHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (site != null && !site.trim().equals("")) {
				site = site.trim();
				webview.loadUrl(site);
				finalSite = site;
			} else {
				webview.loadUrl(homePage);
				finalSite = homePage;
			}
		}
		
	};
	/**
	 * Written by the getSiteInit worker and read by getSiteHandler after the worker's message;
	 * empty means no details were found.
	 */
	String site = "";
	
	private static final int SETTINGS_MANAGER = 0;
	/**
	 * Holds one folder path under a fixed key, so each three-argument downloadItems call replaces
	 * the previous one; onComplete reads it when uploading.
	 */
	HashMap<String, String> folderPathMap = new HashMap<String, String>();
	AlertDialog dialog = null;
	/**
	 * Set by each downloadItems call; onComplete queries it for the finished download.
	 */
	DownloadManager dm = null;
	/**
	 * Download directory path set by downloadItems and UploadTask; onComplete prefixes it to the
	 * file title to open the file, and it is cleared after an upload succeeds or is cancelled.
	 */
	String filePath = "";
	/**
	 * Set from the dialog choice before a download starts and read by onComplete when any download
	 * finishes, so the latest choice decides what a completion does.
	 */
	boolean open = false;
	boolean upload = false;
	
	private MProtalItems mi;
	private ImageButton btnMain;
	private ImageButton btnRight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m_protal_webview);
		ViewManager.register(this);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar_mProtal);
		
		webview = (WebView) findViewById(R.id.webView_mProtal);
		// MPortalMain.mi must already be set when this activity is created; the buttons taken from
		// it are used by the page callbacks that initWebView installs.
		mi = MPortalMain.mi;
		mi.setMpWeb(this);
		mi.setWebView(webview);
		btnMain = mi.getBtnMain();
		btnRight = mi.getBtnRight();
		initWebView();
		
		// The service is stopped again from the exit dialog in onKeyDown.
		getApplicationContext().startService(new Intent(MProtalWebView.this, CyvaToService.class));
		
		// Runs after initWebView, so the WebView already has its clients when the first page
		// loads.
		getSiteInit();
		
	}
	
	private void getSiteInit() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean isConnected = SystemAPI.getInstance().isConnected(
						MProtalWebView.this);
				Log.i(tag, "isConnected: " + isConnected);

				// Without a connection no lookup is made, site stays as it was, and the Handler
				// falls back to the home page if site is empty.
				if (isConnected) {
					String deviceId = DeviceUtils.getUniqueID(MProtalWebView.this);
					Log.i(tag, "device id: " + deviceId);

					String[] urlInfo = null;
					int trying = 0;

					// Up to three attempts. With urlInfo {"a","b","c"}, site becomes homePage +
					// "?uid=a&type=b&deviceid=c"; a failed attempt leaves site empty.
					while (urlInfo == null && trying < 3 && !hasCheck) {
						urlInfo = SchoolAPI.getInstance().showPowerAndGetUrlInfo(
								deviceId);
						trying++;
						if (urlInfo != null) {
							hasCheck = true;
							site = homePage + "?uid="
									+ urlInfo[0] + "&type="
									+ urlInfo[1] + "&deviceid="
									+ urlInfo[2];
						}else{
							site = "";
						}
					}
				}


				// Sent after failed lookups as well, so a page is loaded either way.
				getSiteHandler.sendEmptyMessage(0);
			}

		}).start();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Repeats the lookup while none has found details, for example after the connection comes
		// back.
		if(!hasCheck){
			getSiteInit();
		}
	}
	
	private void initWebView(){
		WebSettings websettings=webview.getSettings();
		
		websettings.setSupportZoom(true);
		websettings.setUseWideViewPort(true);
		websettings.setLoadWithOverviewMode(true);
		websettings.setBuiltInZoomControls(true);
		
		websettings.setJavaScriptEnabled(true);
		websettings.setLoadWithOverviewMode(true);
		websettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		// No cache, so Reload in the options menu fetches the page from the network again.
		websettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		websettings.setAllowContentAccess(true);
		// setPluginState only exists from API 8, so older devices use setPluginsEnabled instead.
		if (Build.VERSION.SDK_INT < 8) {
			webview.getSettings().setPluginsEnabled(true);
		} else {
		    webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
   		// The two clients differ only in that this one, for API 8 and up, overrides
   		// onReceivedSslError and cancels the load on any certificate error.
   		if(Build.VERSION.SDK_INT >= 8){
   			webview.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error){ 
	                handler.cancel() ; 
			    } 

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.i(tag, "shouldOverrideUrlLoading webview url: "+webview.getUrl());
					// The default result is false, so the WebView loads each link itself.
					return super.shouldOverrideUrlLoading(view, url);
				}
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					mi.setCurrentUrl(webview.getUrl());
					Log.i(tag, "onPageStarted webview url: "+webview.getUrl());
					try{
						// A tel: link is stopped here; devices reporting no phone radio get a
						// toast, others open the dialer with the number.
						if (url.startsWith("tel:")) {
							webview.stopLoading();
							
					    	if(isTablet(MProtalWebView.this) == true){
					    		//平板
					    		Toast.makeText(MProtalWebView.this, getString(R.string.cannot_dial), Toast.LENGTH_LONG).show();
					    	}else{
					    		//手機
					    		Log.i(tag, "tel: " + url);
					    		Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
								startActivity(it);
					    	}
						}
						
						// The main button shows a back arrow only on tab 0 with history to return
						// to, and the home icon otherwise.
						if (mi.getCurrentTab() == 0 && webview.canGoBack()) {
							btnMain.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_previous_selector));
					    } else {
					    	btnMain.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_home_invisible));
					    }
					} catch (Exception e) {
						e.printStackTrace();
					}
					super.onPageStarted(view, url, favicon);
				}
				
				@Override 
			    public void onPageFinished(WebView view, String url) {
					Log.i(tag, "onPageFinished webview url: "+webview.getUrl());
			    	try {
				    	// A tel: entry that reached the history is left again by going back.
				    	if (url.startsWith("tel:")) {
				    		webview.goBack();
				    	}
				    	
				    	if (mi.getCurrentTab() == 0 && webview.canGoBack()) {
							btnMain.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_previous_selector));
					    } else {
					    	btnMain.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_home_invisible));
					    }
				    	
					} catch (Exception e) {
						e.printStackTrace();
					}
			        super.onPageFinished(view, url); 
			    }
				
				@Override
				public void onLoadResource(WebView view, String url) {
					Log.i(tag, "onLoadResource webview url: "+webview.getUrl());
					super.onLoadResource(view, url);
				}
   				
   			});
   		}else{
   			webview.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.i(tag, "shouldOverrideUrlLoading webview url: "+webview.getUrl());
					return super.shouldOverrideUrlLoading(view, url);
				}
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					mi.setCurrentUrl(webview.getUrl());
					Log.i(tag, "onPageStarted webview url: "+webview.getUrl());
					try{
						if (url.startsWith("tel:")) {
							webview.stopLoading();
							
					    	if(isTablet(MProtalWebView.this) == true){
					    		//平板
					    		Toast.makeText(MProtalWebView.this, getString(R.string.cannot_dial), Toast.LENGTH_LONG).show();
					    	}else{
					    		//手機
					    		Log.i(tag, "tel: " + url);
					    		Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
								startActivity(it);
					    	}
						}
						
						if (mi.getCurrentTab() == 0 && webview.canGoBack()) {
							btnMain.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_previous_selector));
					    } else {
					    	btnMain.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_home_invisible));
					    }
					} catch (Exception e) {
						e.printStackTrace();
					}
					super.onPageStarted(view, url, favicon);
				}
				
				@Override 
			    public void onPageFinished(WebView view, String url) {
					Log.i(tag, "onPageFinished webview url: "+webview.getUrl());
					try {
				    	if (url.startsWith("tel:")) {
				    		webview.goBack();
				    	}
				    	
				    	if (mi.getCurrentTab() == 0 && webview.canGoBack()) {
							btnMain.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_previous_selector));
					    } else {
					    	btnMain.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_home_invisible));
					    }
					} catch (Exception e) {
						e.printStackTrace();
					}
			        super.onPageFinished(view, url); 
			        
			    }
				
				@Override
				public void onLoadResource(WebView view, String url) {
					Log.i(tag, "onLoadResource webview url: "+webview.getUrl());
					super.onLoadResource(view, url);
				}
   			});
   		}
   		
   		
   		webview.setWebChromeClient(new WebChromeClient() {
			@Override 
			public void onProgressChanged(WebView view, int newProgress) { 
				// The window progress feature counts to 10000, so the WebView's 0 to 100 is
				// scaled: 50 becomes 5000.
				MProtalWebView.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100); 
				// The bar appears when a load starts below 100 and is hidden again at 100.
				if (newProgress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
					progressBar.setVisibility(ProgressBar.VISIBLE);
				}
					
				progressBar.setProgress(newProgress);
				if (newProgress == 100) {
					progressBar.setVisibility(ProgressBar.GONE); 
				}
				
				super.onProgressChanged(view, newProgress); 
			} 
		});
   		
   		// For each download the WebView offers, a file name is worked out and the user picks what
   		// to do with it.
   		webview.setDownloadListener(new DownloadListener() {

				
				@Override
				public void onDownloadStart(final String url, String userAgent, String contentDisposition,
				        String mimetype, long contentLength) {
					Log.i(tag, "url: " + url);
					Log.i(tag, "userAgent: " + userAgent);
					Log.i(tag, "contentDisposition: " + contentDisposition);
					Log.i(tag, "mimetype: " + mimetype);
					String fileName = "";
					// WebView passes null when the server sends no content disposition; a later
					// parameter and the quotes around the name are not part of it.
					if (contentDisposition != null && contentDisposition.toLowerCase().contains("filename")) {
						fileName = contentDisposition.substring(contentDisposition
								.indexOf("filename") + 8);
						fileName = fileName.trim();
						Log.i(tag, "fileName: " + fileName);
						if (fileName.contains("=")) {
							fileName = fileName.replace("=", "");
							Log.i(tag, "fileName: " + fileName);
						}
						fileName = fileName.split(";")[0].replace("\"", "").trim();
					} else {
						// Without a disposition the last URL segment is used: .../files/a.pdf
						// gives a.pdf.
						fileName = url.substring(url.lastIndexOf("/") + 1);
					}
					final String file_name = baseFileName(fileName);
					
					// Options are matched by their text against single string resources, so each
					// array entry must equal one of those strings exactly, or a click does
					// nothing.
					final String[] option = getResources().getStringArray(R.array.ebook_download);
		
					AlertDialog.Builder builder = new AlertDialog.Builder(MProtalWebView.this).setTitle("")
							.setItems(option, new DialogInterface.OnClickListener() {
								// handle button click
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String[] items = getResources().getStringArray(R.array.ebook_download);
									if (items[which].equals(getResources().getString(R.string.ebook_download))) { // 下載
										open = false;
										upload = false;
										downloadItems(url, file_name);
									} else if (items[which].equals(getResources().getString(R.string.ebook_download_and_open_file))) {
										open = true;
										upload = false;
										downloadItems(url, file_name);
									} else if (items[which].equals(getResources().getString(R.string.ebook_download_and_upload))) {
										open = false;
										upload = true;
										if (!file_name.equals("")) {
											// IsDeviceLink also loads the stored login into
											// CyvaToSiteInfo, which uploadItems later logs in
											// with.
											if (IsDeviceLink()) {
												Intent it = new Intent();
												it.setClass(MProtalWebView.this, FileBrowserUploadFolderSelector.class);
												it.putExtra("from", "MProtalWebView");
												it.putExtra("filePath", filePath);
												it.putExtra("uploadfileName", file_name);
												it.putExtra("url", url);
												MPortalMain.change = true;
												startActivity(it);
											} else {
												Toast.makeText(
												        MProtalWebView.this,
												        getResources().getString(
												                R.string.not_login_msg),
												        Toast.LENGTH_LONG)
												        .show();
											}
										} else {
											Toast.makeText(
											        MProtalWebView.this,
											        getResources().getString(
											                R.string.failed_op_title),
											        Toast.LENGTH_LONG).show();
										}
										filePath = "";
									}
								}
							});
					
		
					dialog = builder.create();
					dialog.show();
		
				}

			});
	}
	
	/**
	 * Counts any device whose phone type is PHONE_TYPE_NONE as a tablet, so such devices get a
	 * toast for tel: links instead of the dialer.
	 */
	public static boolean isTablet(Context context) {
		TelephonyManager tel = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int type = tel.getPhoneType();
		if (type == TelephonyManager.PHONE_TYPE_NONE) { // Tablet
			return true;
		} else
			return false;
	}
	
	/**
	 * Keeps only the text after the last / or \: "x\\y/a.pdf" gives a.pdf, a name with neither
	 * separator is kept whole, and "." or ".." give an empty name.
	 */
	private static String baseFileName(String name) {
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (base.equals(".") || base.equals("..")) {
			return "";
		}
		return base;
	}
	
	private void downloadItems(String url, String file_name) {
		// The name is reduced again so the destination stays directly in the public Download
		// directory.
		file_name = baseFileName(file_name);
		String dir = Environment.DIRECTORY_DOWNLOADS;
		Log.i(tag, "dir: " + dir);
		DownloadManager.Request request = new DownloadManager.Request(
		        Uri.parse(url));
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(1);
		request.setDestinationInExternalPublicDir(dir, file_name);

		dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		dm.enqueue(request);

		// Matches where setDestinationInExternalPublicDir puts the file, since DIRECTORY_DOWNLOADS
		// is the Download folder on external storage.
		filePath = Environment.getExternalStorageDirectory().toString()
		        + "/Download/";
		Log.i(tag, "filePath: " + filePath);
		// The receiver is registered on the first download only and then serves all later ones.
		if (!receiverRegistered) {
			registerReceiver(onComplete, new IntentFilter(
			        DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			receiverRegistered = true;
		}
	}
	
	/**
	 * Same as the private downloadItems, and also records folderPath for the upload onComplete
	 * starts.
	 */
	public void downloadItems(String url, String file_name, String folderPath) {
		file_name = baseFileName(file_name);
		String dir = Environment.DIRECTORY_DOWNLOADS;
		Log.i(tag, "dir: " + dir);
		DownloadManager.Request request = new DownloadManager.Request(
		        Uri.parse(url));
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(1);
		request.setDestinationInExternalPublicDir(dir, file_name);

		dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		dm.enqueue(request);

		filePath = Environment.getExternalStorageDirectory().toString()
		        + "/Download/";
		Log.i(tag, "filePath: " + filePath);
		
		String id = "extra_download_id";
		folderPathMap.put(id, folderPath);
		
		if (!receiverRegistered) {
			registerReceiver(onComplete, new IntentFilter(
			        DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			receiverRegistered = true;
		}
	}
	
	/**
	 * Runs when a download finishes. It looks the download up by id and, by the open and upload
	 * flags, opens the file or starts the upload.
	 */
	BroadcastReceiver onComplete = new BroadcastReceiver() {
		
		@Override
		public void onReceive(final Context ctxt, Intent intent) {
			Bundle extras = intent.getExtras();
			DownloadManager.Query q = new DownloadManager.Query();
			q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
			Cursor c = dm.query(q);
			String title = "";
			// The title stays empty when the download did not succeed or is not found, and opening
			// or uploading still go ahead with that empty name.
			if (c.moveToFirst()) {
				int columnIndex = c
				        .getColumnIndex(DownloadManager.COLUMN_STATUS);
				if (c.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
					columnIndex = c
					        .getColumnIndex(DownloadManager.COLUMN_TITLE);
					title = baseFileName(c.getString(columnIndex));
				}
			}
			Log.i(tag, "title: " + title);
			uploadfileName = title;
			if (open) {
				Command openCommand = new OpenFileCommand(MProtalWebView.this, filePath
				        + title);
				openCommand.execute();		
			} else if (upload) {
				String id = "extra_download_id";
				final String finalUploadUrl = folderPathMap.get(id);
				// uploadItems logs in and checks the server, which the UI thread may not do.
				new Thread(new Runnable() {
					public void run() {
						uploadItems(uploadfileName, finalUploadUrl);
					}
				}).start();
			}
			Log.i(tag, "here " +title);
		}
	};
	
	String uploadfileName;
	WebDavManipulate mani = null;
	/** Set once onComplete is registered; registered twice, it would get each broadcast twice. */
	private boolean receiverRegistered = false;
	
	private Handler myThreadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
		}
		
	};
	
	/**
	 * Runs on a worker thread. It logs in with CyvaToSiteInfo's credentials, creates the folder if
	 * it is missing, and then asks before overwriting or starts UploadTask. A failed login or a
	 * caught exception only logs.
	 */
	public void uploadItems(String uploadfileName, String folderPath){
		try {
			Log.i(tag, "uploadItems filePath: " + filePath);
			// Kept in a field because UploadTask and reUpload upload through this logged-in
			// instance, so this method must run before any UploadTask.
			mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL,
			        CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
			if (mani.login()) {
				if (!folderPath.equals("")) {
					// Example: folderPath docs is checked as /docs/, and the file then as
					// /docs/a.pdf; an empty folderPath means the root, /.
					boolean isExist = mani.isFileExists("/" + folderPath + "/");
	
					if (!isExist) {
						mani.mkdir(folderPath);
					}
				}
				String finalUploadUrl;
				if (folderPath.equals("")) { // root folder
					finalUploadUrl = "/";
					if (mani.isFileExists(finalUploadUrl + uploadfileName)) {
						Log.i(tag, "site 1");
						showOverWriteDialog(uploadfileName, finalUploadUrl);
					} else {
						UploadTask task = new UploadTask();
						task.executeOnExecutor(
						        AsyncTask.THREAD_POOL_EXECUTOR, uploadfileName,
						        finalUploadUrl);
					}
				} else {
					finalUploadUrl = "/" + folderPath + "/";
					if (mani.isFileExists(finalUploadUrl + uploadfileName)) {
						Log.i(tag, "site 2");
						showOverWriteDialog(uploadfileName, finalUploadUrl);
					} else {
						UploadTask task = new UploadTask();
						task.executeOnExecutor(
						        AsyncTask.THREAD_POOL_EXECUTOR, uploadfileName,
						        finalUploadUrl);
					}
				}
			} else {
				Log.i("here", "login fail");
			}
		} catch (CyvaToHttpException e) {
			e.printStackTrace();
		} catch (CyvaToFileNotFoundException e) {
			e.printStackTrace();
		} catch (ErrorURLException e) {
			e.printStackTrace();
		} catch (CyvaToIOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * OK starts the upload to the same folder; Cancel or any dismissal clears filePath.
	 */
	private void showOverWriteDialog(final String uploadfileName, final String finalUploadUrl) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(MProtalWebView.this)
				.setTitle(uploadfileName + " "
				        + getResources().getString(R.string.alert_dialog_overwrite_title))
				.setMessage(R.string.alert_dialog_overwrite_context)
				.setPositiveButton(R.string.alert_dialog_ok,
				        new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog,
					                int which) {
					        	UploadTask task = new UploadTask();
								task.executeOnExecutor(
								        AsyncTask.THREAD_POOL_EXECUTOR, uploadfileName, finalUploadUrl);
					        }
				        })
				.setNegativeButton(R.string.alert_dialog_cancel,
				        new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog,
					                int which) {
					        	filePath = "";
					        }
				        })
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						filePath = "";
					}
				});

		// uploadItems asks from a worker thread; the dialog is made on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				dialog = builder.create();
				dialog.show();
			}
		});
	}
	
	/**
	 * Called from UploadTask.onPostExecute on the main thread, so the dialog is shown directly; OK
	 * runs a fresh UploadTask with the same name and folder.
	 */
	public void reUpload(final String uploadFileName, final String finalUploadUrl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MProtalWebView.this)
		.setTitle(uploadFileName + " "
				+ getResources().getString(R.string.ebook_upload_fail))
		.setMessage(R.string.ebook_reupload)
		.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						
						UploadTask task = new UploadTask();
						task.executeOnExecutor(
								  AsyncTask.THREAD_POOL_EXECUTOR, uploadFileName, finalUploadUrl);
					}
				}).setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						filePath = "";
					}
				});
		dialog = builder.create();
		dialog.show();
	}
	
	
	/**
	 * Parameters are the file name and a server folder path such as /docs/. It uploads the file
	 * from the Download directory through mani, then checks that the file exists on the server.
	 */
	class UploadTask extends AsyncTask<String, String, String> {
		boolean doUpload = false;
		boolean uploaded = false;
		String fildPath = "";
		String uploadfileName = "";
		String finalUploadUrl = "";
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			Log.i(tag, "params[0] uploadfileName: " + params[0]);
			Log.i(tag, "params[1] finalUploadUrl: " + params[1]);
			// Set again here because the dialogs clear filePath before the upload may run.
			filePath = Environment
			        .getExternalStorageDirectory().toString()
			        + "/Download/";
			uploadfileName = params[0];
			finalUploadUrl = params[1];
			try {
				// Example: folder /docs/ and a.pdf upload to /dav/webdav.php/docs/ from
				// .../Download/a.pdf.
				mani.upload("/dav/webdav.php" + finalUploadUrl, filePath + uploadfileName);
			} catch (CyvaToHttpException e) {
				e.printStackTrace();
			} catch (CyvaToFileNotFoundException e) {
				e.printStackTrace();
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (ErrorURLException e) {
				e.printStackTrace();
			} catch (CyvaToIOException e) {
				e.printStackTrace();
			}
			
			// Whether the file arrived is asked here, as the UI thread may not reach the server.
			uploaded = mani.isFileExists((finalUploadUrl.endsWith("/") ? finalUploadUrl : finalUploadUrl + "/") + uploadfileName);
			// Set once the upload and the check have run; exceptions from the upload are caught
			// above, so a failed upload reaches here too.
			doUpload = true;
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			Log.i(tag, "doUpload:");
			if (doUpload) {
				if (!finalUploadUrl.endsWith("/")) {
					finalUploadUrl = finalUploadUrl + "/";
				}
				if (uploaded) {
					Toast.makeText(
					        MProtalWebView.this,
					        getResources().getString(
					                R.string.ebook_upload_success),
					        Toast.LENGTH_SHORT).show();
					filePath = "";
				} else {
					reUpload(uploadfileName, finalUploadUrl);
				}
			}
		}
		
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {//攔截實體按鈕
		// Back first steps through page history; with none left, it asks whether to leave, and the
		// exit choice stops CyvaToService before finishing.
		if ( (keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.exit_desc))
				.setNegativeButton(R.string.exit_app_title, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ViewManager.unRegister(MProtalWebView.this.getParent());
						MProtalWebView.this.getParent().getApplicationContext()
						.stopService(new Intent(MProtalWebView.this.getParent(), CyvaToService.class));
						
						finish();
						ViewManager.unRegister(MProtalWebView.this);
					}
				})
				.setPositiveButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
		// True for every Back press, so the system never closes the activity itself; other keys
		// get the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.Reload:
				Log.i(tag, "reload url: "+webview.getUrl());
				// Reloads the current address; with caching off, this comes from the network.
				webview.loadUrl(webview.getUrl());
				break;
			case R.id.GoForward:
				if (webview.canGoForward()) {
					webview.goForward();
				}
				break;
			case R.id.GoBack:
				if (webview.canGoBack()) {
					webview.goBack();
				}
				break;
			case R.id.Setting:
				showSettingsActivity();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private DataBaseHelper myDBHelper;

	/**
	 * Only the first stored site is used; its fields are copied into CyvaToSiteInfo's static
	 * fields, which uploadItems and showSettingsActivity read. An empty table returns false.
	 */
	private boolean IsDeviceLink() {
		openDataBase();
		List<WebDAVSite> sites = myDBHelper.getSites();
		if (sites.size() != 0) {
			CyvaToSiteInfo.PHONE_NUM = sites.get(0).getDisplayName();
			CyvaToSiteInfo.URL = sites.get(0).getUrl();
			Log.i(tag, "URL: "+CyvaToSiteInfo.URL);
			CyvaToSiteInfo.USERNAME = sites.get(0).getUsername();
			CyvaToSiteInfo.PASSWORD = sites.get(0).getPassword();
			CyvaToSiteInfo.ID = sites.get(0).getId();
			CyvaToSiteInfo.LIST_SORT = sites.get(0).getListSortType().toInt();
			CyvaToSiteInfo.ANIMATION_STATE = sites.get(0).getAnimationState();
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Makes a new helper on each call; an IOException while creating or opening the database ends
	 * the app with an Error.
	 */
	private void openDataBase() {
		myDBHelper = DataBaseHelper.newInstance(this);
		try {
			myDBHelper.createDataBase();
			myDBHelper.openDataBase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		} catch (Exception e) {

		}
	}
	
	/**
	 * Passes the current CyvaToSiteInfo values to SettingsView, so IsDeviceLink must have filled
	 * them for the screen to show stored settings.
	 */
	private void showSettingsActivity() {
		Intent intent = new Intent(this, SettingsView.class);
		intent.putExtra("Sort", CyvaToSiteInfo.LIST_SORT);
		intent.putExtra("Animation", CyvaToSiteInfo.ANIMATION_STATE);
		intent.putExtra("Username", CyvaToSiteInfo.USERNAME);
		intent.putExtra("PhoneNum", CyvaToSiteInfo.PHONE_NUM);
		MPortalMain.change = true;
		startActivityForResult(intent, 0);
	}

}
