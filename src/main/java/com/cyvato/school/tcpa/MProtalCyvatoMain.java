/*
 * Acts as the main portal screen. On creation it restores fields from the "pref"
 * SharedPreferences, prepares database tables and the CyvaToEnv domain settings, then starts
 * CyvaToService, the transfer controller and the favorites list. Five image buttons share one
 * click listener, which opens the resource list, group share, contacts, channel and push-station
 * screens; group share and contacts open only after a WebDAV login check. Static flags in
 * MPortalMain are set before each screen switch and read back in onPause and onResume.
 * Re-authentication, device unlinking, update and exit prompts all run through AlertDialogs, with
 * background work handing results to Handlers on the main thread.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Toast;

import com.cyvato.school.tcpa.command.transfer.TransferController;
import com.cyvato.school.tcpa.contact.ContactManagerRoot;
import com.cyvato.school.tcpa.contact.ShareManager;
import com.cyvato.school.tcpa.eBook.EBookActivity;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.recycle.RecycleManagerEX;
import com.cyvato.school.tcpa.service.LocalManipulate;
import com.cyvato.school.tcpa.service.MyFavoriteList;
import com.cyvato.school.tcpa.service.SettingsInfo;
import com.cyvato.school.tcpa.service.CyvaToService;
import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.video.ChannelSelector;
import com.cyvato.school.tcpa.video.UChannelRoot;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

/**
 * The public preference fields below are filled by restore_record and written by save_record;
 * onCreate copies some of them into CyvaToSiteInfo.
 */
public class MProtalCyvatoMain extends Activity {
	/**
	 * Request code shared by the settings, contact, share and short-link screens. onActivityResult
	 * treats every result with this code as a settings result carrying "Sort" and "Animation"
	 * extras.
	 */
	private static final int SETTINGS_MANAGER = 0;

	private String tag = MProtalCyvatoMain.class.getSimpleName();
	private ScrollView scrollView;
	private ImageButton btnContact;
	private ImageButton btnGroupShared;
	private ImageButton btnResourcelist;
	private ImageButton btnUChannel;
	private ImageButton btnPushStation;

	private CyvaToService mMyService;

	private boolean update_check = true;
	
	/**
	 * These defaults match the ones in restore_record, which overwrites every field from the
	 * "pref" file before onCreate reads them.
	 */
	public boolean animation = false;
	public boolean transmission = true;
	/**
	 * 15*1024*1024 = 15,728,640 bytes. On later runs this value is copied unchanged into
	 * CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE.
	 */
	public long size_limit = 15*1024*1024;
	public boolean share_notify = true;
	public boolean file_browser = true;
	public boolean video_player = true;
	public int selectedSort = 0;
	public boolean photo_upload = false;
	public boolean wifi_upload = true;
	
	/** 判斷 home 鍵有沒有被觸發 */
	public boolean homeKeyPressed = false;
	
	/**
	 * Receives the binder when CyvaToService is bound. In this class binding happens only at the
	 * end of the unlink flow. The cast requires the service to return its MyBinder.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mMyService = ((CyvaToService.MyBinder) service).getService();
			// A fresh connection clears the service's domain controller, which is the last step of
			// the unlink reset.
			mMyService.clearDomainController();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// mMyService is null after a disconnect, so any caller must check it first.
			mMyService = null;
		}
	};

	ProgressDialog progressDialog;
	AlertDialog exitdialog;

	/**
	 * One listener serves all five main buttons and dispatches on the clicked view id.
	 */
	View.OnClickListener btnClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_resourcelist:
				account_check();
				loginSite();
				break;
			case R.id.btn_groupshared:
				// Group share and contacts open only when account_check returns true. Otherwise
				// the user sees only the network-failure toast that account_check shows.
				if(account_check())
					showGroupShareActivity();
				break;
			case R.id.btn_contact:
				if(account_check())
					showContactManagerActivity();
				break;
			case R.id.btn_uchannel:
				showChannelActivityV2();
				break;
			case R.id.btn_push_station:
				showPushStation();
				break;
			}
		}
	};

	/**
	 * Posted when the push-station package has no launch intent. The negative button, labelled
	 * confirm, opens the store page. The positive button, labelled cancel, only closes the dialog.
	 */
	private Runnable showPushStationInGooglePlay = new Runnable() {
		@Override
		public void run() {
			new AlertDialog.Builder(MProtalCyvatoMain.this)
					.setTitle(R.string.not_installed_push_station)
					.setMessage(
							getResources().getString(
									R.string.not_installed_push_station)
									+ "\n\n"
									+ getResources().getString(
											R.string.enter_android_market))
					.setNegativeButton(
							getResources().getString(R.string.alert_dialog_confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent intent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/details?id=school.cis.tcpa"));
									startActivity(intent);
								}
							})
					.setPositiveButton(
							getResources().getString(R.string.alert_dialog_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		}
	};
	
	/**
	 * Runs on the main thread with the result of a password retry from ShowAuthDialog's worker
	 * thread. It closes the progress dialog, shows a toast and, on success, sends CyvaToService
	 * the "renew_pw" command.
	 */
	private Handler auth_handler = new Handler() {
	    @Override
		public void handleMessage(Message msg) {
	    	if (progressDialog!= null && progressDialog.isShowing())
	    		progressDialog.dismiss();
	    	
	    	Bundle b = new Bundle();
	    	b = msg.getData();
	    	// A message without the "login_status" key reads as false and is reported as a failed
	    	// login.
	    	boolean login_status = b.getBoolean("login_status");
	    	if (!login_status) {
	    		Toast.makeText(MProtalCyvatoMain.this, "登入失敗...", Toast.LENGTH_SHORT).show();
	    	} else {
	    		Toast.makeText(MProtalCyvatoMain.this, "登入成功", Toast.LENGTH_SHORT).show();
	    		Intent intent = new Intent();
				intent.putExtra("cmd", "renew_pw");
				intent.setClass(MProtalCyvatoMain.this, CyvaToService.class);
				startService(intent);
	    	}
	    }
	};

	private Handler myThreadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
		}
	};

	private MProtalItems mi;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mpro_usyn_select_main);

		// mi comes from a static field of MPortalMain, so that field must be set before this
		// activity is created. findview and showExitDialog both dereference it.
		mi = MPortalMain.mi;
		
		// 找到所有布局
		findview();

		// 設定所有布局的事件監聽
		setListener();

		// restore_record loads the saved fields and also reports whether "pref_db" has never been
		// written, which marks a first run.
		if (restore_record()) {
			// 第一次進來程式
			DataBaseHelper.getInstance().Create_History();// 創造歷史db
			DataBaseHelper.getInstance().checkTransmissionAlertTable();
			CyvaToSiteInfo.TRANSMISSION_ALERT_STATE = true;
			// The database stores the alert size in megabytes, and it is scaled to bytes here. For
			// example, a stored 15 becomes 15*1024*1024 = 15,728,640.
			CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE = DataBaseHelper.getInstance().getTransmissionAlertFilesSize()*1024*1024;
			DataBaseHelper.getInstance().CheckDomainInfo();
			// Writing any non-empty "pref_db" value sends later launches to the else branch. The
			// same call saves the current defaults of every preference field.
			save_record("not first time");// 紀錄副程式
		} else {// 非第一次進來程式
			// A failure here is only logged, and startup continues.
			try {
				// 建立歷史紀錄 db
				DataBaseHelper.getInstance().Create_History();
			} catch (Exception e) {
				Log.w(tag, "產生歷史紀錄 db 失敗, " + e.getMessage());
			}

			// Only the non-first-run path copies the restored preferences into CyvaToSiteInfo. The
			// first-run branch sets only the transmission flag and size.
			CyvaToSiteInfo.ANIMATION_STATE = animation;
			CyvaToSiteInfo.TRANSMISSION_ALERT_STATE = transmission;
			CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE = size_limit;
			CyvaToSiteInfo.LIST_SORT = selectedSort;

			try {
				// 讀取 domain 資料並存回 db
				DataBaseHelper.getInstance().CheckDomainInfo();
                                // Any exception from these reads, such as a null entry for one
                                // key, lands in the catch below. The catch finishes the activity
                                // before host_alternative is set or the values are stored back.
                                CyvaToEnv.CYVATO_URL = DataBaseHelper.getInstance().GetDomainInfo().get("CYVATO_URL").toString();
                                CyvaToEnv.GATEWAY_PATH = DataBaseHelper.getInstance().GetDomainInfo().get("GATEWAY_PATH").toString();
                                CyvaToEnv.GATEWAY_URL = DataBaseHelper.getInstance().GetDomainInfo().get("GATEWAY_URL").toString();
                                CyvaToEnv.PORTAL_URI = DataBaseHelper.getInstance().GetDomainInfo().get("PORTAL_URI").toString();
                                CyvaToEnv.PORTAL_URI_6GFREE = DataBaseHelper.getInstance().GetDomainInfo().get("PORTAL_URI_6GFREE").toString();
                                CyvaToEnv.THUMB_DAV = DataBaseHelper.getInstance().GetDomainInfo().get("THUMB_DAV").toString();
	                        // The alternative host is CYVATO_URL with "/dav/webdav.php" removed. A
	                        // URL ending in that path keeps only the part before it. A URL without
	                        // it is left unchanged.
	                        CyvaToEnv.host_alternative = CyvaToEnv.CYVATO_URL.replace("/dav/webdav.php", "");
	                        // The values just read are written back unchanged, together with the
	                        // derived alternative host, which is not stored.
	                        DataBaseHelper.getInstance().StoreDomainInfo(CyvaToEnv.CYVATO_URL, CyvaToEnv.GATEWAY_PATH, CyvaToEnv.GATEWAY_URL, CyvaToEnv.PORTAL_URI, CyvaToEnv.PORTAL_URI_6GFREE, CyvaToEnv.THUMB_DAV);
			} catch (Exception e) {
				Log.w(tag, "讀取 domain 失敗, 載入預設值");
				// finish() only schedules the close. The rest of onCreate, including the service
				// start, still runs.
				finish();
			}
		}

		try {
			// 建立音樂下載與播放清單資料表
			DataBaseHelper.getInstance().checkGrabSongsTable();
			DataBaseHelper.getInstance().checkPlaylistDownloadTable();
		} catch (Exception e) {
			Log.w(tag, "檢查音樂下載列表失敗, " + e.getMessage());
			finish();
		}

		loadMyFavorites();

		// The service is started on the application context without binding. Binding happens only
		// in unlinkConfirm.
		getApplicationContext().startService(
				new Intent(MProtalCyvatoMain.this, CyvaToService.class));

		initTransferController();
		
		// The activity is registered here and unregistered only by the exit dialog's confirm
		// button. checkUpdate checks this registration before it posts its prompt.
		ViewManager.register(this);
		homeKeyPressed = false;   //若不是手動按下 home, 則改回 false
		onAttachedToWindow();
		
	}

	// 宣告所有布局元件
	private void findview() {

		scrollView = (ScrollView) findViewById(R.id.MproMain_ScrollView);
		mi.setScrollView(scrollView);

		btnContact = (ImageButton) findViewById(R.id.btn_contact);

		btnGroupShared = (ImageButton) findViewById(R.id.btn_groupshared);

		btnResourcelist = (ImageButton) findViewById(R.id.btn_resourcelist);

		btnUChannel = (ImageButton) findViewById(R.id.btn_uchannel);
		btnPushStation = (ImageButton) findViewById(R.id.btn_push_station);

		// Each main button is made a square one fifth of the screen width. For a width of 1080
		// that is 216 pixels per side.
		int imageSize = (int) (CyvaToEnv.SCREEN_WIDTH / 5);

		// main button size setting
		mainImageButtonSize(btnContact, imageSize, imageSize);
		mainImageButtonSize(btnGroupShared, imageSize, imageSize);
		mainImageButtonSize(btnResourcelist, imageSize, imageSize);
		mainImageButtonSize(btnUChannel, imageSize, imageSize);
		mainImageButtonSize(btnPushStation, imageSize, imageSize);
	}

	private void mainImageButtonSize(ImageButton mainButton, int width,
			int height) {
		// The button needs layout params from the inflated layout; only their width and height are
		// replaced.
		ViewGroup.LayoutParams params = mainButton.getLayoutParams();
		params.width = width;
		params.height = height;
		mainButton.setLayoutParams(params);
	}

	// 設定所有布局的事件監聽
	private void setListener() {
		btnContact.setOnClickListener(btnClick);
		btnGroupShared.setOnClickListener(btnClick);
		btnResourcelist.setOnClickListener(btnClick);
		btnUChannel.setOnClickListener(btnClick);
		btnPushStation.setOnClickListener(btnClick);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A result with no Intent leaves the stored sort and animation settings untouched.
		if (data == null)
		{
			return;
		}

		switch (requestCode)
		{
		case SETTINGS_MANAGER:

			SettingsInfo settings = new SettingsInfo(CyvaToSiteInfo.ID);

			// Missing extras fall back to sort 0 and animation on (true). A result Intent without
			// them therefore resets both settings to those values.
			SiteEnum.ListSortType sort = SiteEnum.toSortType(data.getIntExtra("Sort", 0));

			boolean aniState = data.getBooleanExtra("Animation", true);
			CyvaToSiteInfo.ANIMATION_STATE = aniState;
			CyvaToSiteInfo.LIST_SORT = sort.toInt();

			// The new values are kept in CyvaToSiteInfo for this session and also saved in the
			// settings for site CyvaToSiteInfo.ID.
			settings.updateSortType(sort);
			settings.updateAnimationState(aniState);
			break;
		}
	}

	private void initTransferController() {
		// The transfer controller is created once at startup. The exit dialog releases it and
		// showExitDialog queries it.
		TransferController.newInstance();
	}

	private void loadMyFavorites() {
		// The singleton is created before refresh is called on it.
		MyFavoriteList.newInstance();
		MyFavoriteList.refresh();
	}

	/**
	 * The timeout dialog's only button closes this activity. setCancelable(false) stops the back
	 * key from dismissing it.
	 */
	private void showdialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.login_failed));
		alert.setMessage(getResources().getString(R.string.timed_out_message));

		alert.setCancelable(false);

		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		alert.setNeutralButton(getResources().getString(R.string.dialog_ok),
				OkClick);
		alert.show();
	}

	private Handler mHandler;

	private void showPushStation() {
		// A non-null launch intent means the push-station package is installed. change is not set
		// on this path, so onPause takes its else branch.
		if (this.getPackageManager().getLaunchIntentForPackage("school.cis.tcpa") != null) {
			MPortalMain.goToPushStation = true;
			Intent it = this.getPackageManager().getLaunchIntentForPackage("school.cis.tcpa");
			MPortalMain.checkDevicePass = false;
			startActivity(it);
		} else {
			// When the package is missing, the store prompt is posted to a Handler created on the
			// main thread, so it runs after the current click returns.
			mHandler = new Handler();
			mHandler.post(showPushStationInGooglePlay);
		}
	}

	private void showChannelActivityV2() {
		Intent intent = new Intent(this, UChannelRoot.class);
		MPortalMain.change = true;
		startActivity(intent);
	}

	/** 看看設備有沒有連上網路 */
	private boolean isConnection() {

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] infos = cm.getAllNetworkInfo();
			if (infos != null) {
				for (NetworkInfo info : infos) {
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Attempts a WebDAV login with the stored site credentials. For example, if the first login
	 * fails, retry becomes 1; if the second also fails, retry reaches 2 and the loop ends with
	 * false.
	 */
	private boolean account_check() {
		boolean connect = isConnection();
		Log.v(tag, "connected ? " + connect);
		int retry = 0;
		boolean login_status = false;
		
		if (connect) { // 有 network
			WebDavManipulate mani = new WebDavManipulate(
					CyvaToEnv.CYVATO_URL,
					CyvaToSiteInfo.USERNAME,
					CyvaToSiteInfo.PASSWORD);
			// 最多嘗試登入兩次
			while (retry < 2 && !login_status) {
				login_status = mani.login();
				retry++;
			}
			// The offline case and repeated login failure both show the same network-failure toast
			// and both return false.
			if (!login_status) {// 網路有問題
				Toast.makeText(this,
						getResources().getString(R.string.msg_network_failed),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this,
					getResources().getString(R.string.msg_network_failed),
					Toast.LENGTH_SHORT).show();
		}
		return login_status;
	}

	/**
	 * Passes the current site credentials and list settings as extras. "Animation" and "Sort" are
	 * the same keys that onActivityResult reads back from the settings screen.
	 */
	private void loginSite() {
		Intent siteIntent = new Intent(this, ResourceList.class);
		Bundle bundle = new Bundle();
		bundle.putString("PhoneNum", CyvaToSiteInfo.PHONE_NUM);
		bundle.putString("Url", CyvaToSiteInfo.URL);
		bundle.putString("Username", CyvaToSiteInfo.USERNAME);
		bundle.putString("Password", CyvaToSiteInfo.PASSWORD);
		bundle.putString("Id", CyvaToSiteInfo.ID);
		bundle.putBoolean("Animation", CyvaToSiteInfo.ANIMATION_STATE);
		bundle.putInt("Sort", CyvaToSiteInfo.LIST_SORT);
		siteIntent.putExtras(bundle);
		// change is set before every in-app startActivity, so the following onPause clears
		// stillInThisPage and leaves checkDevicePass unchanged.
		MPortalMain.change = true;
		startActivity(siteIntent);
	}

	private void showEBookActivty() {
		Intent intent = new Intent(this, EBookActivity.class);
		MPortalMain.change = true;
		startActivity(intent);
	}

	private void showShortLinkManagerActivity() {
		Intent intent = new Intent(this, ShortLinkManager.class);
		MPortalMain.change = true;
		startActivityForResult(intent, SETTINGS_MANAGER);
	}

	private void showContactManagerActivity() {
		Intent intent = new Intent(this, ContactManagerRoot.class);
		MPortalMain.change = true;
		startActivityForResult(intent, SETTINGS_MANAGER);
	}

	private void showShareManagerActivity() {
		Intent intent = new Intent(this, ShareManager.class);
		MPortalMain.change = true;
		startActivityForResult(intent, SETTINGS_MANAGER);
	}

	// 群組分享
	private void showGroupShareActivity() {
		Intent intent = new Intent();
		Uri uri = Uri.parse("/GroupShared/");
		intent.setData(uri);
		intent.setClass(this, ResourceList.class);
		MPortalMain.change = true;
		startActivity(intent);
	}

	private void showMediaWizardActivity() {
		Intent intent = new Intent();
		Uri uri = Uri.parse("/MediaWizard/");
		intent.setData(uri);
		intent.setClass(this, ResourceList.class);
		MPortalMain.change = true;
		startActivity(intent);
	}

	private void showUDriveActivity() {
		Intent intent = new Intent();
		Uri uri = Uri.parse("/U-Drive/");
		intent.setData(uri);
		intent.setClass(this, ResourceList.class);
		MPortalMain.change = true;
		startActivity(intent);
	}

	private void showRecycleActivity() {
		Intent intent = new Intent(this, RecycleManagerEX.class);
		MPortalMain.change = true;
		startActivity(intent);
	}

	private void showChannelActivity() {
		Intent intent = new Intent(this, ChannelSelector.class);
		MPortalMain.change = true;
		startActivity(intent);
	}

	/**
	 * Passes the current sort, animation state, user name and phone number. The settings screen's
	 * answer comes back through onActivityResult under SETTINGS_MANAGER.
	 */
	private void showSettingsActivity() {
		Intent intent = new Intent(this, SettingsView.class);
		intent.putExtra("Sort", CyvaToSiteInfo.LIST_SORT);
		intent.putExtra("Animation", CyvaToSiteInfo.ANIMATION_STATE);
		intent.putExtra("Username", CyvaToSiteInfo.USERNAME);
		intent.putExtra("PhoneNum", CyvaToSiteInfo.PHONE_NUM);
		MPortalMain.change = true;
		startActivityForResult(intent, SETTINGS_MANAGER);
	}

	private void showPlaylistActivity() {
		// The playlist screen opens only when external storage is mounted; otherwise the no-SD
		// dialog appears.
		if (isSDExist()) {
			Log.d(tag, "playlist sd 檢查通過");
			Bundle bundle = new Bundle();
			bundle.putString("last_time_playlist_path", "");

			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(this, Playlists.class);
			MPortalMain.change = true;
			startActivity(intent);
		} else {
			noSDDialog();
		}
	}

	/**
	 * Any state other than MEDIA_MOUNTED, including a read-only mount, counts as absent.
	 */
	private boolean isSDExist() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * The dialog's only button has an empty handler, so clicking it just closes the dialog.
	 */
	private void noSDDialog() {
		AlertDialog.Builder b2 = new AlertDialog.Builder(this);
		b2.setCancelable(true);
		b2.setTitle("");
		b2.setMessage(getString(R.string.nosd_deny_content));

		b2.setPositiveButton(getString(R.string.nosd_confirm),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int whichButton) {

					}

				});
		AlertDialog alert = b2.create();
		alert.show();
	}
	
	/**
	 * Each key is committed in its own edit, so the ten writes are separate synchronous commits.
	 * If the process stops partway, earlier keys remain saved.
	 */
	private void save_record(String input) {
		//get本地的 資料庫 狀態
		SharedPreferences settings = getSharedPreferences("pref", 0);
		
		settings.edit().putString("pref_db", input).commit();
		settings.edit().putBoolean("pref_animation", animation).commit();
		settings.edit().putBoolean("pref_transmission", transmission).commit();
		settings.edit().putLong("pref_sizelimit", size_limit).commit();
		settings.edit().putBoolean("pref_share_notify", share_notify).commit();
		settings.edit().putBoolean("pref_file_browser", file_browser).commit();
		settings.edit().putBoolean("pref_video_player", video_player).commit();
		settings.edit().putInt("pref_sorting", selectedSort).commit();
		settings.edit().putBoolean("pref_photo_upload", photo_upload).commit();
		settings.edit().putBoolean("pref_wifi_upload", wifi_upload).commit();
	}

	/**
	 * Every field is loaded before the marker is checked, so both branches of onCreate see
	 * restored values. On a first run these are the defaults shown here.
	 */
	private boolean restore_record() {
		//get本地的 資料庫 狀態
		SharedPreferences settings = getSharedPreferences("pref", 0);
		String version = settings.getString("pref_db", "");
		
		animation = settings.getBoolean("pref_animation", false);
		transmission = settings.getBoolean("pref_transmission", true);
		size_limit = settings.getLong("pref_sizelimit", 15*1024*1024); //15MB
		share_notify = settings.getBoolean("pref_share_notify",true);
		file_browser = settings.getBoolean("pref_file_browser",true);
		video_player = settings.getBoolean("pref_video_player",true);
		selectedSort = settings.getInt("pref_sorting", 0);
		photo_upload = settings.getBoolean("pref_photo_upload", false);
		wifi_upload = settings.getBoolean("pref_wifi_upload", true);
		
		if ("".equals(version)) { return true; } //第一次
		else return false;

	}

	/**
	 * With change set, the pause comes from a screen switch started here, and only stillInThisPage
	 * is cleared. Otherwise checkDevicePass is cleared and stillInThisPage is set.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(MPortalMain.change){
			MPortalMain.stillInThisPage = false;
		}else{
			MPortalMain.checkDevicePass = false;
			MPortalMain.stillInThisPage = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing change on resume means only a switch started after this point counts as in-app
		// navigation in the next onPause.
		MPortalMain.change = false;
	}
	
	/**
	 * doInBackground runs site_check off the main thread, and onPostExecute reports on the main
	 * thread. arg[0] is parsed as the current login state.
	 */
	class SiteCheck extends AsyncTask<String, String, String> {

		boolean login_status = false;
		boolean status = false;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg) {
			login_status = Boolean.parseBoolean(arg[0]);
			status = site_check();
			return null;
		}

		@Override
		public void onPostExecute(String result) {

			// The re-auth dialog appears only when the portal answers and login_status is false.
			// Every other outcome, including an already valid login, shows the network-failure
			// toast.
			if (status && !login_status) {
				ShowAuthDialog();
			} else {
				Toast.makeText(MProtalCyvatoMain.this,
						getResources().getString(R.string.msg_network_failed),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Probes PORTAL_URI plus "/ok.html". A 200 or a 401 both count as reachable, because either
	 * way the server answered. r stays -1 when the request throws, which gives false.
	 */
	private boolean site_check() {

		String url = CyvaToEnv.PORTAL_URI + "/ok.html";
		int r = -1;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			r = conn.getResponseCode();
		} catch (Exception e) {
			Log.w("debug_tag", "site check failed, " + e.getMessage());
		} finally {
			if (conn != null) {
				// The connection is released in finally, whether or not a response code was read.
				conn.disconnect();
			}
		}

		Log.w("debug_tag", "statusCode= " + r);

		return (r == 200 || r == 401) ? true : false;

	}

	/**
	 * Builds a dialog with a password box and three buttons. Login retries with the typed password
	 * on a worker thread, change closes the dialog and asks to unlink the device, and cancel only
	 * closes it.
	 */
	private void ShowAuthDialog() {

		AlertDialog.Builder b2 = new AlertDialog.Builder(this);
		View alertView = LayoutInflater.from(this).inflate(R.layout.re_auth_dialog, null);
		b2.setView(alertView);
		final AlertDialog alert = b2.create();
		alert.setCancelable(true);

		EditText pw_edit = (EditText) alertView.findViewById(R.id.pw_edit);
		Button loginBtn = (Button) alertView.findViewById(R.id.loginBtn);
		Button changeBtn = (Button) alertView.findViewById(R.id.changeBtn);
		Button cancelBtn = (Button) alertView.findViewById(R.id.cancelBtn);

		final EditText fianl_pw_edit = pw_edit;
		loginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close_kb(fianl_pw_edit);
				// Concatenating with "" turns the field's Editable into a String.
				final String pw = "" + fianl_pw_edit.getText();
				
				// This progress dialog is dismissed by auth_handler once the worker thread sends
				// its result.
				progressDialog = ProgressDialog.show(MProtalCyvatoMain.this, "", "驗證中...");
				
				new Thread(new Runnable(){
                    public void run() {
                            try {
                            		// The new password is stored in the database and in
                            		// CyvaToSiteInfo before it is verified. A failed login
                            		// therefore leaves it saved.
                            		DataBaseHelper.getInstance().updatePassword(CyvaToSiteInfo.USERNAME, pw);
                                	CyvaToSiteInfo.PASSWORD = pw;
                                    // The worker waits three seconds before the login attempt, so
                                    // the progress dialog stays up at least that long.
                                    Thread.sleep(3000);
                                    
                        			WebDavManipulate tester = new WebDavManipulate( CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, pw );
                        			boolean login_status = tester.login();
                        			Log.d(tag, "login_status = " + login_status);
                        			
                        			// The result reaches the main thread through auth_handler as a
                        			// Bundle under "login_status".
                        			Message m = new Message();
                                    Bundle data = new Bundle();
                                    data.putBoolean("login_status", login_status);
                                    m.setData(data);
                                    auth_handler.sendMessage(m);
                                    
                                    // On failure the re-auth dialog stays open so another password
                                    // can be tried.
                                    if (login_status) {
                                    	alert.cancel();
                                    }
                            } catch (Exception e) {
                                    Log.w(tag, "sleep failed, " + e.getMessage());
                            }
                    }
	            }).start();
				
			}
		});
		
		changeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close_kb(fianl_pw_edit);
				alert.cancel();
				unlinkConfirm();
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close_kb(fianl_pw_edit);
				alert.cancel();
			}
		});
		alert.show();
	}

	/**
	 * Hides the soft keyboard using the window token of the given view, here the password field.
	 */
	private void close_kb(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * On confirm, local state is wiped in order: the temp folder, the database resets and
	 * deletions, then the local, thumbnail and playlist folders and the system-info file. An
	 * exception skips the remaining deletions, but the view clear, service reset and rebind after
	 * the catch still run.
	 */
	private void unlinkConfirm() {

		new AlertDialog.Builder(this)
				.setTitle(R.string.unlink_device_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.unlink_device_tip)
				.setPositiveButton(R.string.alert_dialog_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {

									// 刪除暫存資料夾
									File file = new File(LocalManipulate
											.newInstance().getTmpPath());
									if (file.exists()) {
										FileUtils.deleteTree(file);
									}

									// 回復 db 中 transmission state, security, domain 資訊,
									// 並刪除歷史紀錄, 站台與我的最愛
	
									DataBaseHelper.getInstance()
											.resetTransmissionAlertState();
									DataBaseHelper.getInstance()
											.resetApplicarionSecurity();
									DataBaseHelper.getInstance()
											.resetDomainInfo();
									DataBaseHelper.getInstance()
											.deleteHistory();
									DataBaseHelper.getInstance()
											.deleteAllSite();
									DataBaseHelper.getInstance()
											.deleteFavorites();
									
									file = new File(CyvaToEnv.CYVATO_LOCAL_DIR);
									
									if ( file.exists() ) {
										FileUtils.deleteFolder(new File(CyvaToEnv.CYVATO_LOCAL_DIR));
									}

									file = new File(CyvaToEnv.THUMB_LOCATION);

									boolean status = false;
									if ( file.exists() ) {
										status = FileUtils.deleteFolder(new File(CyvaToEnv.THUMB_LOCATION));
									}
									
									Log.w(tag, "刪除縮圖資料夾 " + status);
									
									file = new File(CyvaToEnv.ABOX_PLAYLIST);
									
									if ( file.exists() ) {
										status = FileUtils.deleteFolder(new File(CyvaToEnv.ABOX_PLAYLIST));
									}
									
									Log.w(tag, "刪除播放清單資料夾 " + status);
									
									file = new File(CyvaToEnv.CyvaTo_SYSINFO_PATH);
									
									if ( file.exists() ) {
										// File.delete removes the system-info path only if it is a
										// file or an empty directory.
										status = file.delete();
									}
									
									Log.w(tag, "刪除系統資訊" + status);
									
								} catch (Exception e) {
									Log.w(tag, "清除資料失敗, " + e.getMessage());
								}
								
								// 清除緩存
								ViewManager.clearViews();
								resetService();

								// rebind service
								getApplicationContext()
										.bindService(
												new Intent(
														MProtalCyvatoMain.this,
														CyvaToService.class),
												mServiceConnection,
												Context.BIND_AUTO_CREATE);
							}
						})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// User clicked Cancel button
							}
						}).show();
	}

	/**
	 * Sends the "reset" command through startService, which also starts the service if it is not
	 * running.
	 */
	private void resetService() {
		Intent intent = new Intent();
		intent.putExtra("cmd", "reset");
		intent.setClass(MProtalCyvatoMain.this, CyvaToService.class);
		startService(intent);
	}

	/**
	 * Builds the exit dialog but does not show it; onKeyDown shows it. The positive button,
	 * labelled cancel, only logs. The negative button, labelled confirm, tears the app down.
	 */
	public void exitDialog(String exitMessage) {
		exitdialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_menu_help)
				.setTitle(R.string.exit_app_title)
				.setMessage(exitMessage)
				.setPositiveButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String loginStr = "按下取消不做事";
								Log.i("hey", loginStr);
							}
						})
				.setNegativeButton(R.string.alert_dialog_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,		// 確定離開程式
									int whichButton) {
								String loginStr = "結束口袋碟";
								Log.i("hey", loginStr);
								// Shared singletons are released and this screen is unregistered
								// before the service is stopped.
								TransferController.release();
								MyFavoriteList.releaseInstance();
								ViewManager.unRegister(MProtalCyvatoMain.this);
								getApplicationContext()
										.stopService(
												new Intent(
														MProtalCyvatoMain.this,
														CyvaToService.class));

								MProtalCyvatoMain.this.finish();
								// killProcess ends the whole process right after finish(), so the
								// lifecycle callbacks that finish() would trigger may not run.
								android.os.Process
										.killProcess(android.os.Process.myPid());
							}
						}).create();
	}

	/**
	 * Back is consumed: it builds a new exit dialog with the message from showExitDialog and shows
	 * it. Home starts the launcher's main activity. Any other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// 按下返回鍵
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			exitDialog(showExitDialog());
			exitdialog.show();
		}
		// 手動按 home
		else if ( keyCode == KeyEvent.KEYCODE_HOME ) {
			
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
	        intent.addCategory(Intent.CATEGORY_HOME);
	        startActivity(intent);
	
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Returns the exit-dialog text: the transfer-warning message only when the device is linked
	 * and a transfer is running, and the plain exit message in every other case.
	 */
	public String showExitDialog() {
		String Str;
		Log.i("hey", "showExitDialog");
		// 檢測是否已登入
		if (mi.getMpMain().IsDeviceLink()) {
			// 是否有檔案正在傳輸
			if (TransferController.newInstance().isTransmit()) {
				Log.i("hey", "檔案正在傳輸中");
				Str = getResources().getString(R.string.exit_trans_desc);
			} else {
				Log.i("hey", "沒有檔案在傳輸");
				Str = getResources().getString(R.string.exit_desc);
			}
		} else {
			Log.i("hey", "沒有檔案在傳輸也沒登入");
			Str = getResources().getString(R.string.exit_desc);
		}
		return Str;
	}
	
	// 檢查是否有新版本
    private Thread checkUpdate = new Thread() {
		@Override
		public void run() {
			try{
				URL updateURL = new URL("http://updates.example/version/update_phone_plus.txt"); 
				URLConnection conn = updateURL.openConnection();   
				InputStream is = conn.getInputStream();   
			    BufferedInputStream bis = new BufferedInputStream(is);
			    // 50 is only the buffer's initial capacity; it grows as bytes are appended.
			    ByteArrayBuffer baf = new ByteArrayBuffer(50);
			    int current = 0;
			    while ((current = bis.read()) != -1) {
			      baf.append((byte) current);
			    }
			    String s = new String(baf.toByteArray());
			
			    PackageInfo info = getPackageManager().getPackageInfo("com.cyvato.school.tcpa", 0);
				int curVersion = info.versionCode;
			    // Integer.valueOf throws on any non-digit text, such as a trailing line break. The
			    // exception lands in the catch below and no prompt is shown.
			    int newVersion = Integer.valueOf(s);
				if (newVersion > curVersion && ViewManager.contains("MProtalCyvatoMain"))
					mHandler.post(showUpdate);
				
			}catch(Exception e){ 
				Log.i("Web Excepiton", e.getMessage()); 
				}
		}
	};
	
	/**
	 * Yes opens the app's store page and sets change, so onPause treats the switch as in-app
	 * navigation. No only closes the dialog.
	 */
	private Runnable showUpdate = new Runnable(){
		@Override
		public void run() {
			new AlertDialog.Builder(MProtalCyvatoMain.this)
			.setTitle(R.string.New_version_title)
			.setMessage(getResources().getString(R.string.New_version) + "\n\n" + getResources().getString(R.string.enter_android_market))
			.setPositiveButton("Yes",
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{	
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id=com.cyvato.school.tcpa"));
					MPortalMain.change = true;
					startActivity(intent);
				}
			}
			)
			.setNegativeButton("No",
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			}
			).show();
		}
	};
}
