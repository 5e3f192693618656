/*
 * Shows a web page in a WebView with back, forward, refresh and close buttons, and turns the
 * page's downloads into DownloadManager jobs that can then be opened or sent to a WebDAV server.
 * onCreate wires the views, configures the WebView and loads the "url" extra. A download choice
 * sets the open and upload flags and filePath, which the onComplete receiver reads when a job
 * finishes. Uploads run uploadItems on a worker thread, which starts UploadTask or an overwrite
 * prompt. onPause and onResume share the change and stillInThisPage flags to show SecurityNo after
 * the user returns.
 */
package com.cyvato.school.tcpa;

import android.app.AlertDialog;
import android.app.DownloadManager;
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
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.cyvato.school.tcpa.browser.FileBrowserUploadFolderSelector;
import com.cyvato.school.tcpa.command.Command;
import com.cyvato.school.tcpa.command.OpenFileCommand;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.service.exception.ErrorURLException;
import com.cyvato.school.tcpa.service.exception.CyvaToFileNotFoundException;
import com.cyvato.school.tcpa.service.exception.CyvaToHttpException;
import com.cyvato.school.tcpa.service.exception.CyvaToIOException;

import java.net.SocketException;
import java.util.HashMap;

public class OttWebView extends SherlockActivity {
	/**
	 * Set to the current instance in init, so it refers to the most recently created OttWebView.
	 */
	public static OttWebView oWeb;
	private String tag = "OttWebView";
	private ProgressBar progressBar;
	private ImageButton btnBack;
	private ImageButton btnRefresh;
	private ImageButton btnNext;
	private ImageButton btnFinish;
	private WebView myBrowser;
	/**
	 * True after a pause that this activity did not cause by opening one of its own screens;
	 * onResume then asks for the device lock.
	 */
	private boolean stillInThisPage = false;
	/**
	 * Set just before this activity starts SecurityNo or the folder selector, so the onPause that
	 * follows does not arm the lock check.
	 */
	private boolean change = false;
	/**
	 * Created and logged in by uploadItems; UploadTask calls this same instance, so uploadItems
	 * must run before any UploadTask.
	 */
	WebDavManipulate mani = null;
	/** Set once onComplete is registered; registered twice, it would get each broadcast twice. */
	private boolean receiverRegistered = false;
	AlertDialog dialog = null;
	/**
	 * Assigned by downloadItems before the receiver is registered, so onComplete finds it set.
	 */
	DownloadManager dm = null;
	/**
	 * Download folder path set by downloadItems and UploadTask and cleared after upload outcomes;
	 * onComplete joins it with the finished file's title.
	 */
	String filePath = "";
	/**
	 * Set by the download dialog and read by onComplete when a download finishes, so the most
	 * recent choice decides what happens.
	 */
	boolean open = false;
	boolean upload = false;
	TextView tvTitle;
	String uploadfileName;
	/**
	 * Upload folder stored by the three-argument downloadItems and read back by onComplete.
	 */
	HashMap<String, String> folderPathMap = new HashMap<String, String>();
	/**
	 * Last title shown; the WebViewClient callbacks compare against it before calling setText.
	 */
	String title = "";
	String homePage;
	// help pages keep the help title instead of the page title
	boolean showHelpTitle = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ott_webview);
		// The back and finish buttons and the back key each unregister before finishing.
		ViewManager.register(this);

		// init must run first, because setWebView and the code below use the views it looks up.
		init();
		setWebView();
		
		String type = getIntent().getStringExtra("type");
		// The help flag is set before loadUrl, so the first page callbacks already keep the help
		// title.
		if(type != null && type.equals("help")){
			showHelpTitle = true;
			tvTitle.setText(getResources().getString(R.string.helptitle));
		}
		else{
			showHelpTitle = false;
		}
		
		homePage = getIntent().getStringExtra("url");
		// Without a url extra the WebView stays blank.
		if (homePage != null) {
			myBrowser.loadUrl(homePage);
		}
	}

	private void init() {
		oWeb = this;
		tvTitle = (TextView) findViewById(R.id.txt_tap_name);
		btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
		btnFinish = (ImageButton) findViewById(R.id.btn_finish);
		myBrowser = (WebView) findViewById(R.id.ottWebView);
		progressBar = (ProgressBar) findViewById(R.id.ottProgressBar);
		btnNext = (ImageButton) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (myBrowser.canGoForward()) {
					myBrowser.goForward();
				}
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// With no history left, back closes the screen instead of navigating.
				if (!myBrowser.canGoBack()) {
					ViewManager.unRegister(OttWebView.this);
					OttWebView.this.finish();
				} else {
					myBrowser.goBack();
				}
			}
		});

		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads by loading the current URL again.
				myBrowser.loadUrl(myBrowser.getUrl());
			}
		});

		btnFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewManager.unRegister(OttWebView.this);
				finish();
			}
		});
	}

	/**
	 * Any device without a phone radio counts as a tablet.
	 */
	public static boolean isTablet(Context context) {
		TelephonyManager tel = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int type = tel.getPhoneType();
		if (type == TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		} else {
			return false;
		}
	}

	private void setWebView() {
		WebSettings webSettings = myBrowser.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);

		// enable plug-ins
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			myBrowser.getSettings().setPluginsEnabled(true);
		} else {
			myBrowser.getSettings().setPluginState(
					WebSettings.PluginState.ON);
		}

		// Both clients handle titles, tel: links and the forward icon the same way; only this one
		// overrides onReceivedSslError, which was added in API 8.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			myBrowser.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedSslError(WebView view,
						SslErrorHandler handler, SslError error) {
					handler.cancel(); // refuse pages with invalid certificates
				}

				@Override
				public void onLoadResource(WebView view, String url) {
					super.onLoadResource(view, url);
					Log.i(tag, "onLoadResource");
					if (!showHelpTitle){
						// Refreshes the shown title on every resource load, unless help mode keeps
						// the help title.
						if (title != view.getTitle()) {
							title = view.getTitle();
							tvTitle.setText(title);
						}
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.i(tag, "shouldOverrideUrlLoading");
					return super.shouldOverrideUrlLoading(view, url);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					Log.i(tag, "onPageFinished");
					try {
						// A tel: URL that reaches the finished state is dropped from history with
						// goBack, which returns to the page that linked it.
						if (url.startsWith("tel:")) {
							myBrowser.goBack();
						}
						if (!showHelpTitle){
							if (title != view.getTitle()) {
								title = view.getTitle();
								tvTitle.setText(title);
							}
						}
						// The forward icon uses the selector drawable only while forward history
						// exists.
						if (myBrowser.canGoForward()) {
							btnNext.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_action_next_item_selector));
						} else {
							btnNext.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_action_next_item));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					Log.i(tag, "onPageStarted");
					try {
						// tel: links are not loaded. Devices without a phone radio get a toast;
						// the others open the dialer with the number filled in.
						if (url.startsWith("tel:")) {
							myBrowser.stopLoading();
							if (isTablet(OttWebView.this)) {
								Toast.makeText(OttWebView.this,
										getString(R.string.cannot_dial),
										Toast.LENGTH_LONG).show();
							} else {
								Log.i(tag, "tel: " + url);
								Intent it = new Intent(
										Intent.ACTION_DIAL,
										Uri.parse(url));
								startActivity(it);
							}
						}
						if (!showHelpTitle){
							if (title != view.getTitle()) {
								title = view.getTitle();
								tvTitle.setText(title);
							}
						}
						if (myBrowser.canGoForward()) {
							btnNext.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_action_next_item_selector));
						} else {
							btnNext.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_action_next_item));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			});
		} else {
			// Client for releases before Froyo: the same handling as above, without a certificate
			// handler.
			myBrowser.setWebViewClient(new WebViewClient() {
				@Override
				public void onLoadResource(WebView view, String url) {
					super.onLoadResource(view, url);
					Log.i(tag, "onLoadResource");
					if (!showHelpTitle){
						if (title != view.getTitle()) {
							title = view.getTitle();
							tvTitle.setText(title);
						}
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.i(tag, "shouldOverrideUrlLoading");
					return super.shouldOverrideUrlLoading(view, url);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					Log.i(tag, "onPageFinished");
					try {
						if (url.startsWith("tel:")) {
							myBrowser.goBack();
						}
						if (!showHelpTitle){
							if (title != view.getTitle()) {
								title = view.getTitle();
								tvTitle.setText(title);
							}
						}
						if (myBrowser.canGoForward()) {
							btnNext.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_action_next_item_selector));
						} else {
							btnNext.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_action_next_item));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					Log.i(tag, "onPageStarted");
					try {
						if (url.startsWith("tel:")) {
							myBrowser.stopLoading();
							if (isTablet(OttWebView.this)) {
								Toast.makeText(OttWebView.this,
										getString(R.string.cannot_dial),
										Toast.LENGTH_LONG).show();
							} else {
								Log.i(tag, "tel: " + url);
								Intent it = new Intent(
										Intent.ACTION_DIAL,
										Uri.parse(url));
								startActivity(it);
							}
						}
						if (!showHelpTitle){
							if (title != view.getTitle()) {
								title = view.getTitle();
								tvTitle.setText(title);
							}
						}
						if (myBrowser.canGoForward()) {
							btnNext.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_action_next_item_selector));
						} else {
							btnNext.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_action_next_item));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			});
		}

		myBrowser.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {

				// Window progress runs from 0 to 10000, so WebView's 0–100 is scaled by 100;
				// progress 42 becomes 4200.
				OttWebView.this.getWindow().setFeatureInt(
						Window.FEATURE_PROGRESS, progress * 100);

				// The bar appears when a load starts and hides at 100, so it shows only while a
				// page is loading.
				if (progress < 100
						&& progressBar.getVisibility() == ProgressBar.GONE) {
					progressBar.setVisibility(ProgressBar.VISIBLE);
				}
				progressBar.setProgress(progress);
				if (progress == 100) {
					progressBar.setVisibility(ProgressBar.GONE);
				}

				super.onProgressChanged(view, progress);
			}
		});

		// Each download shows a choice dialog; nothing is fetched until the user picks an option.
		myBrowser.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(final String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Log.i(tag, "url: " + url);
				Log.i(tag, "userAgent: " + userAgent);
				Log.i(tag, "contentDisposition: " + contentDisposition);
				Log.i(tag, "mimetype: " + mimetype);

				// take the file name from the content disposition, else from the url
				String fileName = "";
				// With a content disposition of "attachment; filename=report.pdf", the text after
				// "filename" is "=report.pdf", and removing "=" leaves "report.pdf"; a later
				// parameter and the quotes around the name are dropped. WebView passes null when
				// the server sends no content disposition.
				if (contentDisposition != null && contentDisposition.toLowerCase().contains("filename")) {
					fileName = contentDisposition.substring(contentDisposition
							.indexOf("filename") + "filename".length()).trim();
					Log.i(tag, "fileName: " + fileName);
					if (fileName.contains("=")) {
						fileName = fileName.replace("=", "");
						Log.i(tag, "fileName: " + fileName);
					}
					fileName = fileName.split(";")[0].replace("\"", "").trim();
				} else {
					fileName = url.substring(url.lastIndexOf("/") + 1);
				}
				// Removes any folder part left in the name, so the file goes straight into
				// Downloads.
				fileName = baseFileName(fileName);

				final String file_name = fileName;
				final String[] option = getResources().getStringArray(
						R.array.ebook_download);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						OttWebView.this)
						.setTitle("")
						.setItems(option,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String[] items = getResources()
												.getStringArray(
														R.array.ebook_download);
										// Options are matched by their text, so
										// R.array.ebook_download must hold exactly these strings;
										// an item that matches none of them does nothing.
										if (items[which]
												.equals(getResources()
														.getString(
																R.string.ebook_download))) {
											open = false;
											upload = false;
											downloadItems(url, file_name);
										} else if (items[which].equals(getResources()
												.getString(
														R.string.ebook_download_and_open_file))) {
											open = true;
											upload = false;
											downloadItems(url, file_name);
										} else if (items[which].equals(getResources()
												.getString(
														R.string.ebook_download_and_upload))) {
											open = false;
											upload = true;
											// Uploading needs a name. baseFileName returns "" for
											// "." or "..", and a disposition such as "filename=;"
											// also leaves it empty, which leads to the failure
											// toast.
											if (!file_name.equals("")) {
												Intent it = new Intent();
												it.setClass(OttWebView.this,
														FileBrowserUploadFolderSelector.class);
												it.putExtra("from",
														"OttWebView");
												it.putExtra("filePath", filePath);
												it.putExtra("uploadfileName",
														file_name);
												it.putExtra("url", url);
												// change keeps onPause from arming the lock check
												// while the folder selector is in front.
												change = true;
												startActivity(it);
											} else {
												Toast.makeText(
														OttWebView.this,
														getResources()
																.getString(
																		R.string.failed_op_title),
														Toast.LENGTH_LONG)
														.show();
											}
											// Cleared whether or not the selector was started.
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
	 * Keeps what follows the last '/' or '\\': "docs\\sub/r.pdf" gives "r.pdf". A name with
	 * neither character comes back unchanged, and "." or ".." become empty.
	 */
	private static String baseFileName(String name) {
		String base = name.substring(Math.max(name.lastIndexOf('/'),
				name.lastIndexOf('\\')) + 1);
		if (base.equals(".") || base.equals("..")) {
			return "";
		}
		return base;
	}

	/**
	 * Used by the plain download and the download-and-open choices. The file is saved in the
	 * public Downloads directory under file_name, and its notification stays after completion.
	 */
	private void downloadItems(String url, String file_name) {
		String dir = Environment.DIRECTORY_DOWNLOADS;
		Log.i(tag, "dir: " + dir);
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(url));
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalPublicDir(dir, file_name);
		dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		dm.enqueue(request);
		// filePath is built to point at that Downloads directory; onComplete appends the file
		// title to it.
		filePath = Environment.getExternalStorageDirectory().toString()
				+ "/Download/";

		Log.i(tag, "filePath: " + filePath);
		// The receiver is registered once per activity, on the first download.
		if (!receiverRegistered) {
			registerReceiver(onComplete, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			receiverRegistered = true;
		}
	}

	/**
	 * Public variant that also records folderPath for the upload step; it applies baseFileName to
	 * the given name before use.
	 */
	public void downloadItems(String url, String file_name, String folderPath) {
		file_name = baseFileName(file_name);
		String dir = Environment.DIRECTORY_DOWNLOADS;
		Log.i(tag, "dir: " + dir);
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(url));
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalPublicDir(dir, file_name);
		dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		dm.enqueue(request);
		filePath = Environment.getExternalStorageDirectory().toString()
				+ "/Download/";
		Log.i(tag, "filePath: " + filePath);
		// The key is the constant extra name, not the enqueued id, so the map holds one folder,
		// the one from the latest call; onComplete reads it with the same key.
		String id = DownloadManager.EXTRA_DOWNLOAD_ID;
		folderPathMap.put(id, folderPath);
		if (!receiverRegistered) {
			registerReceiver(onComplete, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			receiverRegistered = true;
		}
	}

	BroadcastReceiver onComplete = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			// Finds the finished job by the id in the broadcast; title stays "" unless the job
			// reports STATUS_SUCCESSFUL.
			Bundle extras = intent.getExtras();
			DownloadManager.Query q = new DownloadManager.Query();
			q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
			Cursor c = dm.query(q);

			String title = "";
			if (c.moveToFirst()) {
				int status = c.getInt(c
						.getColumnIndex(DownloadManager.COLUMN_STATUS));
				if (status == DownloadManager.STATUS_SUCCESSFUL) {
					title = c.getString(c
							.getColumnIndex(DownloadManager.COLUMN_TITLE));
				}
			}

			Log.i(tag, "title: " + title);
			uploadfileName = title;

			// The flags from the most recent dialog choice decide the action; with neither set,
			// the downloaded file is simply left in place.
			if (open) {
				Command openCommand = new OpenFileCommand(OttWebView.this,
						filePath + title);
				openCommand.execute();
			} else if (upload) {
				final String finalUploadUrl = folderPathMap
						.get(DownloadManager.EXTRA_DOWNLOAD_ID);
				// uploadItems logs in and checks the server, which the UI thread may not do.
				new Thread(new Runnable() {
					public void run() {
						uploadItems(uploadfileName, finalUploadUrl);
					}
				}).start();
			}
			Log.i(tag, "here " + title);
		}
	};

	/**
	 * Uploads one file from Downloads, named by params[0], to the WebDAV folder in params[1], then
	 * asks the server whether it arrived; onPostExecute reports success or offers a retry.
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

			// Rebuilds the shared filePath, since a dialog may have cleared it after the download.
			filePath = Environment.getExternalStorageDirectory().toString()
					+ "/Download/";
			uploadfileName = params[0];
			finalUploadUrl = params[1];

			try {
				// The server path carries the WebDAV script prefix, so folder "/docs/" becomes
				// "/dav/webdav.php/docs/".
				mani.upload("/dav/webdav.php" + finalUploadUrl, filePath
						+ uploadfileName);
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
			// doUpload is set even after a caught exception, so success is decided by whether
			// the file exists on the server, which is asked here, as the UI thread may not reach it.
			uploaded = mani.isFileExists((finalUploadUrl.endsWith("/") ? finalUploadUrl : finalUploadUrl + "/") + uploadfileName);
			doUpload = true;
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			Log.i(tag, "doUpload:");
			if (doUpload) {
				// The slash is added so that reUpload retries with the same folder form that
				// uploadItems builds.
				if (!finalUploadUrl.endsWith("/")) {
					finalUploadUrl += "/";
				}

				if (uploaded) {
					Toast.makeText(
							OttWebView.this,
							getResources().getString(
									R.string.ebook_upload_success),
							Toast.LENGTH_SHORT).show();
					// filePath is cleared only on success.
					filePath = "";
				} else {
					reUpload(uploadfileName, finalUploadUrl);
				}

			}
		}
	}

	/**
	 * Asks before replacing a file that already exists on the server. OK starts an UploadTask;
	 * cancel or dismiss clears filePath.
	 */
	private void showOverWriteDialog(final String uploadfileName,
			final String finalUploadUrl) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(OttWebView.this)
				.setTitle(
						uploadfileName
								+ " "
								+ getResources().getString(
										R.string.alert_dialog_overwrite_title))
				.setMessage(R.string.alert_dialog_overwrite_context)
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								UploadTask task = new UploadTask();
								task.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										uploadfileName, finalUploadUrl);
							}
						})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								filePath = "";
							}
						})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Dismiss follows every way the dialog closes, including OK.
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
	 * Runs on the worker thread started by onComplete. It logs in with the CyvaToSiteInfo
	 * credentials, creates folderPath on the server if it is missing, then asks before overwriting
	 * or starts UploadTask. An empty folderPath means the WebDAV root.
	 */
	public void uploadItems(String uploadfileName, String folderPath) {
		try {
			Log.i(tag, "uploadItems filePath: " + filePath);
			mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME,
					CyvaToSiteInfo.PASSWORD);
			if (mani.login()) {
				String webDavDir = "/";

				if (!folderPath.equals("")) {
					// Existence is checked with slashes on both sides, e.g. "/docs/", while mkdir
					// gets the bare name.
					if (!mani.isFileExists(webDavDir + folderPath + "/")) {
						mani.mkdir(folderPath);
					}
				}
				final String finalUploadUrl;
				if (folderPath.equals("")) {
					finalUploadUrl = webDavDir;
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
					// With folder "docs", files go under "/docs/", and "/docs/report.pdf" is
					// checked for a clash.
					finalUploadUrl = webDavDir + folderPath + "/";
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
				// A failed login ends here with only a log line; no dialog or task follows.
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
	 * Shown from onPostExecute on the UI thread when the server does not list the file. OK retries
	 * with the same name and folder; cancel clears filePath.
	 */
	public void reUpload(final String uploadFileName,
			final String finalUploadUrl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(OttWebView.this)
				.setTitle(
						uploadFileName
								+ " "
								+ getResources().getString(
										R.string.ebook_upload_fail))
				.setMessage(R.string.ebook_reupload)
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								UploadTask task = new UploadTask();
								task.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										uploadFileName, finalUploadUrl);
							}
						})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								filePath = "";
							}
						});
		dialog = builder.create();
		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key works like the back button: it goes back in history first, then closes.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && myBrowser.canGoBack()) {
			Log.i(tag, "can go back");
			myBrowser.goBack();
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			ViewManager.unRegister(OttWebView.this);
			OttWebView.this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows SecurityNo only when a device lock is set, has not been passed, and the last pause
		// was not caused by this activity's own screens.
		if (MPortalMain.hasDeviceLock && !MPortalMain.checkDevicePass
				&& stillInThisPage) {
			change = true;
			// change is set so the pause this causes does not arm the check again; returning from
			// SecurityNo then finds stillInThisPage false.
			startActivity(new Intent(this, SecurityNo.class));
		} else {
			change = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Example: pressing Home pauses with change false, so the pass is reset and
		// stillInThisPage is set. On return, onResume starts SecurityNo with change true. That
		// pause clears stillInThisPage, so coming back from SecurityNo does not start it again.
		if (change) {
			stillInThisPage = false;
		} else {
			MPortalMain.checkDevicePass = false;
			stillInThisPage = true;
		}
	}

}
