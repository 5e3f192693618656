/*
 * Shows the signed-in main screen as a three-tab host (web portal, message center, cloud app) when
 * a linked site exists in the local database, and otherwise sends the user to LogoView and stops
 * the background service. onCreate starts and binds CyvaToService, and the bind callback reads the
 * gesture-lock setting and may open SecurityNo. onResume either rechecks the account in
 * CheckUserData after a push-station visit or runs doOnResume, which refreshes the avatar, clears
 * the cache, checks storage, starts the photo uploader and launches the GCM and message-count
 * tasks. The tab listener and title-bar buttons share the static MProtalItems holder, and the
 * static flags stillInThisPage, change and checkDevicePass are set in onPause and read by
 * checkDevicePass to decide when the gesture password must be entered again.
 */
package com.cyvato.school.tcpa;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.readystatesoftware.viewbadger.BadgeView;
import com.cyvato.school.tcpa.api.SchoolAPI;
import com.cyvato.school.tcpa.api.SystemAPI;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.message.MessageCenter;
import com.cyvato.school.tcpa.service.ApplicationSecurity;
import com.cyvato.school.tcpa.service.LocalManipulate;
import com.cyvato.school.tcpa.service.PhotoUploader;
import com.cyvato.school.tcpa.service.CyvaToService;
import com.cyvato.school.tcpa.service.WebDAVSite;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.util.DeviceUtils;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.widget.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * M Protal 登入以後的Controller
 *
 */
public class MPortalMain extends TabActivity {
	//tab layout
	private TabHost tabhost;
	private TabWidget tabWidget;
	private Button btnLogin;//登入按鈕
	public ImageButton btnMain;
	public ImageButton btnRight;
	private ViewPager mViewPager;
	private String tag = "MPortalMain";//tag for debug
	/**
	 * Read from the "pref_photo_upload" preference in doOnResume; check_upload_service uses it to
	 * decide whether PhotoUploader is started or told to scan.
	 */
	private boolean photo_upload = false;//如果為true則啟動上傳服務
	/**
	 * Request code passed to startActivityForResult when SettingsView is opened.
	 */
	private final static int SETTINGS_MANAGER = 0;
	private ProgressDialog progressDialog;
	/**
	 * Built in setupTabForBadge over the message-center tab icon; update_message_count shows or
	 * hides it, so that tab must be set up before any count arrives.
	 */
	private BadgeView badge;
	private View target;
	private View view;
	private ImageView msgBadge;
	public static String deviceid;//device id
	private LayoutInflater inflater;
	/**
	 * When true at onResume and the network is up, CheckUserData validates the account before
	 * doOnResume runs; it is reset to false once the data is found unchanged.
	 */
	public static boolean goToPushStation = false;// 進入webview push station 按鈕會回到登入頁以後會判斷device與使用者資料是否有變

	/**
	 * Set true by onPause when the screen is left other than through settings or SecurityNo;
	 * checkDevicePass asks for the password only while it is true.
	 */
	public static boolean stillInThisPage = false;
	/**
	 * Set true before opening settings or SecurityNo so the next onPause treats the exit as
	 * internal and leaves stillInThisPage false; doOnResume clears it again.
	 */
	public static boolean change = false;
	/**
	 * While true the gesture-password screen is not opened; onPause resets it to false whenever
	 * the screen is left other than through settings.
	 */
	public static boolean checkDevicePass = false;//判斷是否要輸入手勢密碼
	/**
	 * Set from the stored check-box status when the service connects; doOnResume calls
	 * checkDevicePass only while it is true.
	 */
	public static boolean hasDeviceLock = false;//是否需要輸入手勢密碼
	/**
	 * An AsyncTask can execute only once, so every restart replaces this field with a fresh
	 * CheckShare instead of re-running the old one.
	 */
	private CheckShare CheckShareTask = new CheckShare();
	/**
	 * Avatar state is loaded from the "pref" preferences in onCreate and written back in onPause;
	 * the check date is in milliseconds and the version is the number taken from the server file
	 * name.
	 */
	private String avatar_path = "";
	private int avatar_version = 0;
	private long avatar_check_date = 0;

	public ApplicationSecurity applicationSecurity = new ApplicationSecurity();
	/**
	 * Static, so the tab activities and this screen reach the same title views, web view and
	 * message center through it.
	 */
	public static MProtalItems mi = new MProtalItems();

	ServiceConnection mServiceConnevtion = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mMyService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Each new binding clears the service's domain controller before the link state is
			// read.
			mMyService = ((CyvaToService.MyBinder) service).getService();
			mMyService.clearDomainController();
			// For a linked site the security row is loaded first: check-box status 0 means no
			// gesture lock, and any other value turns the lock on and opens SecurityNo unless
			// checkDevicePass is already true.
			if (IsDeviceLink()) {// 如果是裝置連線則設定
				Log.i(tag, "onServiceConnected");
				verifyApplicationSecurity();
				int dbCheckBoxNumber = applicationSecurity.getCheckBoxStatus();
				Log.i(tag, "dbCheckBoxNumber: " + dbCheckBoxNumber);
				if (dbCheckBoxNumber == 0) {
					hasDeviceLock = false;
				} else {
					hasDeviceLock = true;
					checkDevicePassFirst();
				}

			} else {
				hasDeviceLock = false;
			}

		}
	};
	/*
	 * 切換tab監聽事件
	 */
	TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {

		// Runs after each tab switch: records the tab in mi, reattaches btnClick to both title
		// buttons, and sets title and icons per tab, with tab 0 showing refresh and a back arrow,
		// tab 1 showing the trash icon, marking messages read and recounting them, and tab 2
		// showing the cloud title.
		@Override
		public void onTabChanged(String arg0) {
			Log.i("here", "onTabChange");
			mi.setCurrentTab(tabhost.getCurrentTab());
			btnMain.setOnClickListener(btnClick);
			btnRight.setOnClickListener(btnClick);
			// On the web tab the left button shows a back arrow only when the web view has
			// history; otherwise it gets the invisible icon and does nothing visible.
			if (tabhost.getCurrentTab() == 0) {
				tvMain.setText(getResources().getString(R.string.app_name));
				if (IsDeviceLink()) {
					btnRight.setImageDrawable(getResources().getDrawable(R.drawable.ic_title_refresh_selector));
					webview = mi.getWebView();
					if (mi.getWebView().canGoBack()) {
						btnMain.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_previous_selector));
					} else {
						btnMain.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_home_invisible));
					}
				}

			} else {
				btnRight.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_home_invisible));
				btnMain.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_home_invisible));
				if (tabhost.getCurrentTab() == 1) {
					tvMain.setText(getResources().getString(R.string.app_name));
					if (IsDeviceLink()) {
						// Replaces the indicator's default click each time tab 1 is entered, so a
						// tap on the already selected tab scrolls the message list back to the top
						// instead of reselecting it.
						tabWidget.getChildAt(1).setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Log.i("here", "onClick1");
								tvMain.setText(getResources().getString(R.string.app_name));
								if (tabhost.getCurrentTab() != 1) {
									tabhost.setCurrentTab(1);
									mi.setCurrentTab(1);
									mark_as_read();
									// Only a finished task is replaced; a count that is still
									// running is left alone rather than started twice.
									if (CheckShareTask.getStatus() == Status.FINISHED) {
										Log.i("here", "ocCick1 CheckShareTask");
										CheckShareTask = new CheckShare();
										CheckShareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
									}
									btnRight.setImageDrawable(getResources().getDrawable(R.drawable.trash_can_back));
									btnMain.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_home_invisible));
								} else {
									if (mi.getMsgCenter().message_listview.getFirstVisiblePosition() != 0) {
										mi.getMsgCenter().message_listview.setSelection(0);
									}
								}
							}
						});
						btnRight.setImageDrawable(getResources().getDrawable(R.drawable.trash_can_back));
						mark_as_read();
						// Entering the message tab marks everything read on the server and then
						// refreshes the badge count.
						if (CheckShareTask.getStatus() == Status.FINISHED) {
							CheckShareTask = new CheckShare();
							CheckShareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
						}
					}

				} else if (tabhost.getCurrentTab() == 2) {
					tvMain.setText(getResources().getString(R.string.cyvato_cloud));
					if (IsDeviceLink()) {
						// Same pattern as tab 1: a second tap on the selected cloud tab scrolls
						// its scroll view to the top.
						tabWidget.getChildAt(2).setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Log.i("here", "onClick2");
								tvMain.setText(getResources().getString(R.string.cyvato_cloud));
								if (tabhost.getCurrentTab() != 2) {
									tabhost.setCurrentTab(2);
									mi.setCurrentTab(2);
									btnRight.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_home_invisible));
									btnMain.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_home_invisible));
								} else {
									if (mi.getScrollView().getScrollY() != 0) {
										mi.getScrollView().scrollTo(0, 0);
									}
								}
							}
						});
					}
				}
			}
		}
	};

	/**
	 * Dismisses progressDialog for any message, whatever its content.
	 */
	private Handler myThreadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
		}

	};

	/**
	 * One listener serves all title-bar buttons and dispatches by view id, with behaviour
	 * depending on the current tab.
	 */
	OnClickListener btnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_main:
					if (tabhost.getCurrentTab() == 0) {
						// Fetched from mi at click time, since the web tab's WebView lives in
						// another activity.
						webview = mi.getWebView();
						if (webview.canGoBack())
							webview.goBack();
					} else if (tabhost.getCurrentTab() == 1) {// 通知
					} else if (tabhost.getCurrentTab() == 2) {

					}
					break;
				case R.id.btn_user_avatar://顯示設定
					showSettingsActivity();
					break;
				// Logs out locally: opens LogoView, unregisters this screen, stops the service and
				// finishes; findview and CheckUserData take the same exit path.
				case R.id.btn_login:
					Intent intent = new Intent();
					intent.setClass(MPortalMain.this, LogoView.class);
					startActivity(intent);
					ViewManager.unRegister(MPortalMain.this);
					getApplicationContext().stopService(new Intent(MPortalMain.this, CyvaToService.class));
					finish();
					break;
				case R.id.btn_right:// 重新整理網頁
					if (tabhost.getCurrentTab() == 0) {
						if (IsDeviceLink()) {

							// Reloads mi's current URL rather than webview.getUrl(); the two are
							// logged side by side because they can differ.
							webview = mi.getWebView();
							Log.i(tag, "webview: " + webview);
							Log.i(tag, "webview before url:" + webview.getUrl());

							Log.i(tag, "webview after url:" + mi.getCurrentUrl());

							//重新載入目前的url
							webview.loadUrl(mi.getCurrentUrl());
						}
					} else if (tabhost.getCurrentTab() == 1) {// 通知
						// On the message tab the right button deletes every message through the
						// message center.
						if (IsDeviceLink()) {
							mi.getMsgCenter().deleteAll();
						}
					} else if (tabhost.getCurrentTab() == 2) {

					}
					break;
			}
		}
	};

	private DataBaseHelper myDBHelper;
	private WebView webview;
	private CyvaToService mMyService;
	private DomainController domain;
	private TextView tvMain;
	private CircleImageView btnSetting;

	/**
	 * Starts unstarted (PENDING) so doOnResume's status check runs it on the first resume.
	 */
	GCMCheck gcmCheck = new GCMCheck();
	/**
	 * The first doOnResume skips setAvatar because findview already called it during onCreate.
	 */
	private boolean isInit = true;

	/**
	 * M Protal主要頁面設定
	 *
	 * @param icicle
	 */
	@Override
	protected void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		// 載入版面
		setContentView(R.layout.mpro_main);
		ViewManager.register(this);

		// The service is started as well as bound, so it keeps running after onDestroy unbinds it
		// until stopService is called.
		getApplicationContext().startService(new Intent(this, CyvaToService.class));
		getApplicationContext().bindService(new Intent(this, CyvaToService.class), mServiceConnevtion, Context.BIND_AUTO_CREATE);

		//如果沒有螢幕尺寸則從新設定
		if (CyvaToEnv.SCREEN_WIDTH == 0) {
			DeviceUtils.setScreenSize(MPortalMain.this);
		}

		findview();

		//read settings
		SharedPreferences settings = getSharedPreferences("pref", MODE_PRIVATE);
		// Missing keys give an empty path, version 0 and check date 0, which setAvatar treats as a
		// new user.
		avatar_path = settings.getString("pref_avatar_path", "");
		avatar_version = settings.getInt("pref_avatar_version", 0);
		avatar_check_date = settings.getLong("pref_avatar_check_date", 0);
	}

	/**
	 * 初始化元件 (findView/ImageView/TextView)
	 */
	private void findview() {
		// findViews
		tabhost = (TabHost) findViewById(android.R.id.tabhost);
		tabWidget = tabhost.getTabWidget();
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(btnClick);
		btnMain = (ImageButton) findViewById(R.id.btn_main);
		btnMain.setOnClickListener(btnClick);
		btnRight = (ImageButton) findViewById(R.id.btn_right);
		btnRight.setOnClickListener(btnClick);
		btnSetting = (CircleImageView) findViewById(R.id.btn_user_avatar);
		btnSetting.setOnClickListener(btnClick);
		tvMain = (TextView) findViewById(R.id.txt_tap_name);

		// Hands the title-bar views and this activity to the shared mi holder so code outside this
		// class can reach them.
		mi.setTvMain(tvMain);
		mi.setBtnRight(btnRight);
		mi.setBtnLogin(btnLogin);
		mi.setBtnMain(btnMain);
		mi.setMpMain(MPortalMain.this);
		tvMain.setText(getResources().getString(R.string.app_name));
		// IsDeviceLink also copies the first stored site into CyvaToSiteInfo, which the tabs and
		// settings read.
		if (IsDeviceLink()) {

			//webview
			setupTab(MProtalWebView.class, "mProtal",
					getResources().getString(R.string.app_name), R.drawable.ic_tab_home_selector);
			//cyvato icon
			setAvatar();
			//messagecenter 利用badger
			setupTabForBadge(MessageCenter.class, "NotificationCenter",
					getResources().getString(R.string.message_center_label), R.drawable.ic_tab_notification_selector);
			//cloud app
			setupTab(MProtalCyvatoMain.class, "CyvatoMain", getResources().getString(R.string.cyvato_cloud),
					R.drawable.ic_tab_cloud_app_selector);

			// Selecting tab 2 and then tab 0 makes the tab host start the cloud tab's activity up
			// front while still showing the home tab.
			tabhost.setCurrentTab(2);
			tabhost.setCurrentTab(0);

			// The change listener is attached only after these selections, so the initial switches
			// do not run onTabChanged.
			mi.setPreviousTab(tabhost.getCurrentTab());
			mi.setCurrentTab(tabhost.getCurrentTab());
			tabhost.setOnTabChangedListener(onTabChangeListener);
			// Tab 0's indicator tap switches to the web tab from another tab; when the web tab is
			// already selected it reloads homePage unless the page is already there.
			tabWidget.getChildAt(0).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.i("here", "onClick0");
					tvMain.setText(getResources().getString(R.string.app_name));
					if (IsDeviceLink() && mi.getWebView() != null) {
						if (tabhost.getCurrentTab() != 0) {
							tabhost.setCurrentTab(0);
							mi.setCurrentTab(0);
							btnMain.setOnClickListener(btnClick);
							btnRight.setOnClickListener(btnClick);
							btnRight.setImageDrawable(getResources().getDrawable(R.drawable.ic_title_refresh_selector));
							webview = mi.getWebView();
							if (mi.getWebView().canGoBack()) {
								btnMain.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_previous_selector));
							} else {
								btnMain.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_home_invisible));
							}
						} else {
							if (!mi.getWebView().getUrl().equals(mi.getMpWeb().homePage)) {
								mi.getWebView().loadUrl(mi.getMpWeb().homePage);
							}
						}
					}
				}
			});
		} else {
			// No linked site: go to LogoView and shut down, the same exit as the login button.
			Intent intent = new Intent();
			intent.setClass(MPortalMain.this, LogoView.class);
			startActivity(intent);
			ViewManager.unRegister(MPortalMain.this);
			getApplicationContext().stopService(new Intent(MPortalMain.this, CyvaToService.class));
			finish();
		}
	}

	/* 設定tab */
	private void setupTab(final Class<?> tabClass, final String tabName,
						  final String tabLebel, final Integer iconId) {
		// The CyvatoMain tab uses the second indicator layout, and a null iconId leaves the
		// layout's default image.
		Intent intent = new Intent().setClass(this, tabClass);
		View tab;
		if (tabName.equals("CyvatoMain")) {
			tab = LayoutInflater.from(MPortalMain.this).inflate(R.layout.main_tab_indicator_2, null);
		} else {
			tab = LayoutInflater.from(MPortalMain.this).inflate(R.layout.main_tab_indicator, null);
		}
		ImageView image = (ImageView) tab.findViewById(R.id.tabImageView);
		TextView text = (TextView) tab.findViewById(R.id.tabTextView);
		if (iconId != null) {
			image.setImageResource(iconId);
		}
		text.setText(tabLebel);
		TabHost.TabSpec spec = tabhost.newTabSpec(tabName).setIndicator(tab)
				.setContent(intent);
		tabhost.addTab(spec);
	}

	/* 設定tab for badge*/
	private void setupTabForBadge(final Class<?> tabClass, final String tabName,
								  final String tabLebel, final Integer iconId) {
		// Like setupTab, but the icon view is kept in msgBadge and a BadgeView is attached to it
		// for the unread count.
		Intent intent = new Intent().setClass(this, tabClass);
		View tab;
		tab = LayoutInflater.from(MPortalMain.this).inflate(R.layout.main_tab_indicator, null);
		msgBadge = (ImageView) tab.findViewById(R.id.tabImageView);
		target = msgBadge;
		badge = new BadgeView(MPortalMain.this, target);
		TextView text = (TextView) tab.findViewById(R.id.tabTextView);

		if (iconId != null) {
			msgBadge.setImageResource(iconId);
		}

		int imageWidth = msgBadge.getWidth();
		int imageHeight = msgBadge.getHeight();

		Log.i(tag, "tab name:" + tabName);
		Log.i(tag, "image width: " + imageWidth);
		Log.i(tag, "image height: " + imageHeight);
		text.setText(tabLebel);
		TabHost.TabSpec spec = tabhost.newTabSpec(tabName).setIndicator(tab)
				.setContent(intent);
		tabhost.addTab(spec);
	}

	/**
	 * A positive count shows it as text in the badge, for example 3 shows "3" at size 10 in
	 * position 4; zero or a negative count hides the badge.
	 */
	private void update_message_count(int count) {
		if (count > 0) {
			//try to add badge to message center button
			badge.setText("" + count);
			badge.setTextSize(10);
			badge.setBadgePosition(4);
			badge.show();
		} else {
			Log.i(tag, "不顯示badge!");
			badge.hide();
		}
	}

	private void mark_as_read() {
		// The server call runs on a plain thread so the UI thread is not blocked; its result is
		// only logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Boolean ex_result = CM4allAPI.getInstance().MarkMessageAsRead();
				Log.d(MPortalMain.this.tag, "標示已讀取 " + ex_result);
			}
		}).start();
	}

	/**
	 * 設定user avatar
	 */
	private void setAvatar() {
		// Three cases: a saved path whose file exists is shown at once and refreshed from the
		// server only when more than 30 s have passed since the last check and the device is
		// online; a saved path with a missing file, or no saved path, is fetched whenever online.
		// Any exception, including from getAvatar, is only logged.
		Log.d(tag, "setAvatar: " + avatar_path);
		//設定user avatar
		try {
			Bitmap bm;
			boolean connected;
			long current, offset;
			if (!("".equals(avatar_path))) {
				//old user
				File file = new File(avatar_path);
				if (file.exists()) {
					Uri uri = Uri.parse("file://" + avatar_path);
					bm = MediaStore.Images.Media.getBitmap(
							getContentResolver(), uri);
					btnSetting.setImageBitmap(bm);

					Time t = new Time();
					t.setToNow();
					current = t.toMillis(true);
					Log.d(tag, "current = " + current);
					//間隔時間
					offset = 30 * 1000;
					connected = SystemAPI.getInstance().isConnected(this);
					Log.d(tag, "connected? " + connected);
					//檢查時間
					if (current > avatar_check_date + offset && connected) {
						Log.d(tag, "update");
						// Stamped before the download starts, so resumes within the next 30 s do
						// not fetch again even if this download fails.
						avatar_check_date = current;
						getAvatar();
					} else {
						Log.d(tag, "use current");
					}
				} else {
					Log.w(tag, "cant find user avatar file from pref path");
					connected = SystemAPI.getInstance().isConnected(this);
					Log.d(tag, "connected? " + connected);
					if (connected) {
						getAvatar();
					}
				}
			} else {
				//new user
				connected = SystemAPI.getInstance().isConnected(this);
				Log.d(tag, "connected? " + connected);
				if (connected) {
					getAvatar();
				}
			}
		} catch (Exception e) {
			Log.w(tag, "set bm failed, " + e.getMessage());
		}
	}

	private void getAvatar() {
		// setSite loads the domain settings into CyvaToEnv before SystemAPI is asked for the
		// avatar URL; the download then runs on the thread pool.
		setSite();
		String url = SystemAPI.getInstance().getAvatarAPI();
		GetAvatarInfo avatarInfoTask = new GetAvatarInfo();
		avatarInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	private void showSettingsActivity() {
		// Marks the exit as internal so onPause does not set stillInThisPage, and no password is
		// asked when the user returns from settings.
		change = true;
		Intent intent = new Intent(MPortalMain.this, SettingsView.class);
		intent.putExtra("Sort", CyvaToSiteInfo.LIST_SORT);
		intent.putExtra("Animation", CyvaToSiteInfo.ANIMATION_STATE);
		intent.putExtra("Username", CyvaToSiteInfo.USERNAME);
		intent.putExtra("PhoneNum", CyvaToSiteInfo.PHONE_NUM);
		startActivityForResult(intent, SETTINGS_MANAGER);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// HOME launches the launcher, and BACK on tabs 1 or 2 returns to tab 0. BACK on tab 0 does
		// nothing in every case, since the tab 1 and 2 branches cannot match there. BACK and HOME
		// are always reported as handled, so BACK never closes this activity.
		Log.i("hey", "MPortalMain  onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			// 產生Home事件的Intent物件
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			// 執行Home
			startActivity(intent);
		} else if (tabhost.getCurrentTab() == 0 && mi.getOttLevel() == 0) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Log.i("hey", "MPortalMain  Keyback");
			}

		} else if (tabhost.getCurrentTab() == 1) {// 通知
			if (keyCode == KeyEvent.KEYCODE_BACK)
				tabhost.setCurrentTab(0);
		} else if (tabhost.getCurrentTab() == 2) {
			if (keyCode == KeyEvent.KEYCODE_BACK)
				tabhost.setCurrentTab(0);
		}
		return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || super.onKeyDown(keyCode, event);
	}

	/*
	 * 檢查photo upload 服務
	 */
	private boolean checkServiceStatus() {
		// Scans all running services for PhotoUploader's class name.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			// 取得正在運行的服務名稱
			if (PhotoUploader.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fetches the unread count and, when positive, the messages themselves; a progress dialog is
	 * shown only while the message tab is selected, and the badge is updated on the UI thread.
	 */
	class CheckShare extends AsyncTask<String, String, String> {
		int amount = 0;
		int dialog_amount = 0;
		ArrayList<HashMap<String, Object>> notify_list = new ArrayList<HashMap<String, Object>>();

		@Override
		protected void onPreExecute() {
			if (tabhost.getCurrentTab() == 1) {
				if (progressDialog == null || !progressDialog.isShowing()) {
					progressDialog = ProgressDialog.show(MPortalMain.this,
							getResources().getString(R.string.dialog_title),
							getResources().getString(R.string.dialog_in_progress), true, true);
				}
			}


			Log.i(tag, "確認訊息數量!");
		}

		@Override
		protected String doInBackground(String... arg) {
			//檢查是否有留言，或未瀏覽
			try {
				// On any failure amount stays 0, so onPostExecute hides the badge.
				amount = CM4allAPI.getInstance().getMessageAmount();
				if (amount > 0) {
					dialog_amount = amount;
					Log.v("debug_tag", "dialog amount = " + dialog_amount);
					notify_list = CM4allAPI.getInstance().getMessages(dialog_amount);
				}
			} catch (Exception e) {
				Log.w(tag, "取得訊息數量失敗, " + e.getMessage());
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// dialog_amount is set only when amount is positive, so this is the same as testing
			// amount.
			if (dialog_amount > 0) {
				update_message_count(amount);
			} else {
				Log.i(tag, "沒有訊息！");
				update_message_count(0);
			}

			Log.i(tag, "確認完畢!");

		}

	}

	/**
	 * 清除快取蒐藏的檔案
	 */
	private boolean clearCacheDir() {
		// A missing cache folder counts as success; otherwise the result of the folder delete is
		// returned.
		String path = CyvaToEnv.CACHE_DIR_PATH;
		Log.v(tag, "path = " + path);
		File file = new File(path);
		if (file.exists()) {
			Boolean result = false;
			result = FileUtils.deleteFolder(file);
			Log.w(tag, "刪除快取結果 " + result);
			return result;
		} else {
			Log.v(tag, "資料夾不存在");
			return true;
		}
	}

	/**
	 * 判斷SDCard是否存在
	 *
	 * @return
	 */
	private boolean isSDExist() {
		// True only when external storage is mounted with read and write access.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 判斷sd是否存在dialog
	 */
	private void showSDDialog() {
		// Information only; the confirm button just closes the dialog.
		AlertDialog.Builder b = new AlertDialog.Builder(MPortalMain.this);
		b.setCancelable(true);
		b.setTitle("");
		b.setMessage(getString(R.string.nosd_hint_content));
		b.setPositiveButton(getString(R.string.nosd_confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});
		AlertDialog alert = b.create();
		alert.show();
	}

	/**
	 * 執行photo 上傳service
	 */
	private void check_upload_service() {
		// 檢查上傳服務是否存在
		boolean status = checkServiceStatus();
		// Running and enabled sends cmd OPEN_SCAN to the existing service, not running and enabled
		// starts it, and when uploads are disabled nothing is done, even if the service is already
		// running.
		Log.d(tag, "photo upload service: " + status);
		// 檢查
		if (!status && photo_upload) {
			// 啟動服務
			Intent intent = new Intent(MPortalMain.this, PhotoUploader.class);
			startService(intent);
		} else if (status && photo_upload) {
			// 觸發掃瞄
			Intent intent = new Intent(MPortalMain.this, PhotoUploader.class);
			Bundle bundle = new Bundle();
			bundle.putInt("cmd", PhotoUploader.OPEN_SCAN);
			intent.putExtras(bundle);
			startService(intent);
		}
	}

	/**
	 * 取消連線刪除sqlite的設定、相簿與播放清單的暫存檔
	 */
	private void unlink() {
		// Removes the temp tree, resets the transfer, security and domain tables, deletes history,
		// sites and favourites, then removes the thumbnail folder and the system info file;
		// failures are logged and the remaining steps are skipped.
		try {
			File file_dir = new File(LocalManipulate.newInstance().getTmpPath());// 清除tmp路徑下的資料
			if (file_dir.exists()) {
				FileUtils.deleteTree(file_dir);
			}
			// 把高解析度功能與背景切換資訊關閉及重置
			DataBaseHelper.getInstance().resetTransmissionAlertState();
			// 重置手勢密碼檢查
			DataBaseHelper.getInstance().resetApplicarionSecurity();
			// 重置domain
			DataBaseHelper.getInstance().resetDomainInfo();
			// 清除歷史紀錄
			DataBaseHelper.getInstance().deleteHistory();
			// 清除資料庫的設定資料
			DataBaseHelper.getInstance().deleteAllSite();
			// 清除收藏
			DataBaseHelper.getInstance().deleteFavorites();
			File file;
			boolean status;
			file = new File(CyvaToEnv.CYVATO_LOCAL_DIR);
			if (file.exists()) {
			}
			// 刪除縮圖資料夾
			file = new File(CyvaToEnv.THUMB_LOCATION);
			status = false;
			if (file.exists()) {
				status = FileUtils.deleteFolder(new File(
						CyvaToEnv.THUMB_LOCATION));
			}
			Log.w(tag, "刪除縮圖資料夾 " + status);
			file = new File(CyvaToEnv.ABOX_PLAYLIST);
			if (file.exists()) {
			}
			status = false;
			Log.w(tag, "刪除播放清單資料夾 " + status);
			// 刪除系統info
			File system_info = new File(CyvaToEnv.CyvaTo_SYSINFO_PATH);
			if (system_info.exists()) {
				status = system_info.delete();
			}
			Log.w(tag, "刪除系統資訊" + status);
		} catch (Exception e) {
			Log.w(tag, "清除資料失敗, " + e.getMessage());
		}

		// Runs even when the cleanup threw, so the views are cleared and the service is reset and
		// rebound in every case.
		ViewManager.clearViews();
		resetService();
		getApplicationContext().bindService(new Intent(this, CyvaToService.class), mServiceConnevtion, Context.BIND_AUTO_CREATE);
	}

	/**
	 * 檢查手機(SDcard)空間
	 */
	@SuppressWarnings("deprecation")
	private void checkAvailableSpace() {
		// Free space is available blocks times block size divided by 1048576; for example 10,000
		// blocks of 4096 bytes is about 39.06 MB, which is under 50 and shows the warning.
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				String sdcard = Environment.getExternalStorageDirectory().getPath();
				StatFs stat = new StatFs(sdcard);
				long blockSize = stat.getBlockSize();
				long ablocks = stat.getAvailableBlocks();
				float freeSpaceMB = (ablocks * blockSize) / 1048576.0f;
				if (freeSpaceMB < 50) {
					AlertDialog alert = new AlertDialog.Builder(MPortalMain.this)
							.create();
					alert.setTitle(R.string.space_warning_title);
					alert.setMessage(this.getString(R.string.space_warning_content));
					alert.show();
				}
			}
		} catch (Exception e) {
			Log.w(tag, "空間檢查失敗, " + e.getMessage());
		}
	}

	/**
	 * Downloads the avatar named by the server; hasAvatar decides whether onPostExecute redisplays
	 * it.
	 */
	class GetAvatarInfo extends AsyncTask<String, Integer, String> {
		boolean hasAvatar = false;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg) {
			HttpURLConnection conn = null;
			InputStream input = null;
			FileOutputStream output = null;
			String target = "";
			String filename = "";
			try {
				conn = (HttpURLConnection) new URL(arg[0]).openConnection();
				conn.connect();
				conn.setInstanceFollowRedirects(false);

				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					String msg = new StringBuilder()
							.append(conn.getResponseCode()).append(" ")
							.append(conn.getResponseMessage()).toString();
					Log.w(tag, msg);
					return "Server returned HTTP " + msg;
				} else {
					// The name is taken after "filename=" with the quotes stripped, so attachment;
					// filename="12.jpg" gives 12.jpg; a missing header throws and is caught below,
					// leaving hasAvatar false.
					String content_disposition = conn.getHeaderField("Content-Disposition");
					filename = content_disposition.split("filename=")[1].replace("filename=", "").replace("\"", "").trim();
					if (!"".equals(filename)) {
						hasAvatar = true;
					} else {
						hasAvatar = false;
						Log.d(tag, "no avatar record on server");
						return filename;
					}
				}

				int fileLength = conn.getContentLength();

				int version = 0;
				try {
					// The version is the part before the last dot, so "12.jpg" gives 12; a
					// non-numeric name means no avatar.
					version = Integer.parseInt(filename.substring(0, filename
							.lastIndexOf(".")));
					Log.d(tag, "version = " + version);
				} catch (Exception e) {
					Log.w(tag, "get filename from url failed, " + e.getMessage());
					hasAvatar = false;
					return filename;
				}

				target = Environment.getExternalStorageDirectory() + "/tcpa/.thumbs";
				new File(target).mkdirs();
				// The local file is named ".avatar" plus the server name, for example
				// .avatar12.jpg in the hidden .thumbs folder.
				target += "/.avatar" + filename;
				// No download when the stored version is not older and the file is already on
				// disk; hasAvatar stays true, so the existing image is shown again.
				if (avatar_version >= version) {
					if (new File(target).exists()) {
						Log.d(tag, "nothing changed, using old avatar");
						return filename;
					}
				}
				Log.d(tag, "file length = " + fileLength);

				input = conn.getInputStream();
				output = new FileOutputStream(target);

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				// Copies in 4096-byte chunks, stopping if the task is cancelled; progress is
				// reported only when the length is known, for example 2048 of 8192 bytes gives 25.
				while ((count = input.read(data)) != -1) {
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;

					if (fileLength > 0) // only if total length is known
						publishProgress((int) (total * 100 / fileLength));

					output.write(data, 0, count);
				}

				//remove old
				if (avatar_version != version) {
					try {
						File old = new File(avatar_path);
						if (old.exists()) {
							boolean removed = old.delete();
							Log.d(tag, "remove old avatar : " + removed);
						}
					} catch (Exception e) {
						Log.w(tag, "remove old avatar after renew failed, "
								+ e.getMessage());
					}
				}

				//update version
				avatar_path = target;
				avatar_version = version;
				Log.d(tag, "download ok");
			} catch (Exception e) {
				Log.w(tag, "get filename from url failed, " + e.getMessage());
				hasAvatar = false;
			} finally {
				try {
					if (input != null)
						input.close();
					if (output != null)
						output.close();
				} catch (Exception e) {
					Log.w(tag, "close IO failed, " + e.getMessage());
				}

				if (conn != null)
					conn.disconnect();
			}
			return filename;
		}

		@Override
		public void onPostExecute(String result) {
			// The check date was stamped just before this download, so setAvatar now only displays
			// the new file without fetching again.
			if (hasAvatar) {
				setAvatar();
			}
		}
	}

	/**
	 * 重新執行service
	 */
	private void resetService() {
		Intent intent = new Intent();
		// Asks the running CyvaToService to reset through its start command.
		intent.putExtra("cmd", "reset");
		intent.setClass(MPortalMain.this, CyvaToService.class);
		startService(intent);
	}

	/*
	 * onResume
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.w(tag, "onResume");
		// A linked site either waits for CheckUserData, which calls doOnResume when the account is
		// unchanged, or resumes directly; an unlinked site only switches the title bar to the
		// login button.
		if (IsDeviceLink()) {//如果原本是連線狀態
			if (goToPushStation && DeviceUtils.isConnection(MPortalMain.this)) {// 導到push station再判斷使用者資料是否有改變
				CheckUserData checkUserDataTask = new CheckUserData();
				checkUserDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			} else {
				doOnResume();
			}

		} else {//原本是斷線模式
			btnLogin.setVisibility(View.VISIBLE);
			btnSetting.setVisibility(View.INVISIBLE);
		}
	}

	private void doOnResume() {

		// The password check comes first; change is cleared afterwards, so a later pause away from
		// the app marks stillInThisPage again.
		if (hasDeviceLock) {
			checkDevicePass();
		}
		change = false;
		btnLogin.setVisibility(View.INVISIBLE);
		btnSetting.setVisibility(View.VISIBLE);
		if (!isInit)
			setAvatar();
		else
			isInit = false;
		// clear sdcard cache
		clearCacheDir();
		// sd card
		if (!isSDExist()) {
			showSDDialog();
		} else {
			checkAvailableSpace();
		}
		// 檢查是否要起動上傳服務
		photo_upload = getSharedPreferences("pref", MODE_PRIVATE).getBoolean("pref_photo_upload", false);
		check_upload_service();

		// Restarts only a task that has finished or never started, so a registration still in
		// flight is not duplicated.
		if (gcmCheck.getStatus() == Status.FINISHED || gcmCheck.getStatus() == Status.PENDING) {
			gcmCheck = new GCMCheck();
			gcmCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
		// Same rule for the message count; onPause cancels it, but a cancelled task only becomes
		// FINISHED once it ends.
		if (CheckShareTask.getStatus() == Status.FINISHED || CheckShareTask.getStatus() == Status.PENDING) {
			CheckShareTask = new CheckShare();
			CheckShareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
	}

	/*
	 * onPause
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.w(tag, "onPause");
		// save values
		SharedPreferences setting = getSharedPreferences("pref",
				MODE_PRIVATE);
		// Saves the avatar state that onCreate reads back.
		setting.edit().putString("pref_avatar_path", avatar_path).commit();
		setting.edit().putInt("pref_avatar_version", avatar_version).commit();
		setting.edit().putLong("pref_avatar_check_date", avatar_check_date)
				.commit();

		// 略過其他訊息的檢查
		if (!CheckShareTask.isCancelled()) {
			Log.w(tag, "略過訊息檢查");
			CheckShareTask.cancel(true);
		}
		// change is true when the pause comes from settings or SecurityNo, which do not require
		// the password afterwards; any other exit clears checkDevicePass and marks
		// stillInThisPage, so the next resume asks again when a lock is set.
		if (change) {//設定鍵
			stillInThisPage = false;
		} else {//不是設定鍵(返回鍵或切到別的app)
			checkDevicePass = false;
			stillInThisPage = true;
		}
	}

	/**
	 * Blocks the screen with an uncancellable dialog while the school API is asked for this
	 * device's rights and account data.
	 */
	class CheckUserData extends AsyncTask<String, String, String> {
		ProgressDialog loadingProgressDialog;
		String[] accountInfo;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingProgressDialog = new ProgressDialog(MPortalMain.this);
			loadingProgressDialog.setTitle("");
			loadingProgressDialog.setMessage(getResources().getString(R.string.msg_progress_loading));
			loadingProgressDialog.setIndeterminate(true);
			loadingProgressDialog.setCancelable(false);
			loadingProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			accountInfo = SchoolAPI.getInstance()
					.checkPowerAndGetInfo(DeviceUtils.getUniqueID(MPortalMain.this), getResources().getString(R.string.school_powerRequest));
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Elements 1 and 2 of the result are compared with the stored user data; a null result
			// or changed data logs the user out to LogoView, the same path as the login button.
			if ((accountInfo != null) && (SystemAPI.getInstance().isUserDataSameNotModified(MPortalMain.this, accountInfo[1], accountInfo[2]))) {
				if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
					loadingProgressDialog.dismiss();
				}
				goToPushStation = false;
				doOnResume();
			} else {// 使用者資料有變
				Intent intent = new Intent();
				ViewManager.unRegister(MPortalMain.this);
				getApplicationContext().stopService(new Intent(MPortalMain.this, CyvaToService.class));
				intent.setClass(MPortalMain.this, LogoView.class);
				if (loadingProgressDialog != null && loadingProgressDialog.isShowing())
					loadingProgressDialog.dismiss();
				startActivity(intent);
				finish();
			}
		}
	}


	@Override
	protected void onStart() {
		Log.w(tag, "onStart");
		super.onStart();
		// Analytics session is opened here and closed in onStop, so each visible period is one
		// session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}


	@Override
	protected void onStop() {
		Log.w(tag, "onStop");
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		// Only the binding ends here; the started service stays alive until stopService.
		getApplicationContext().unbindService(mServiceConnevtion);
		super.onDestroy();
	}

	class GCMCheck extends AsyncTask<String, String, String> {
		/**
		 * Device and manifest checks and registration run in onPreExecute on the UI thread;
		 * doInBackground sends the id with the device key only when already registered, so a fresh
		 * registration is not sent by this task.
		 */
		boolean isReg = false;
		String regId = "";
		String hashKey = "";

		@Override
		protected void onPreExecute() {
			try {
				GCMRegistrar.checkDevice(MPortalMain.this);
				GCMRegistrar.checkManifest(MPortalMain.this);
				hashKey = DeviceUtils.getUniqueID(MPortalMain.this);
				isReg = GCMRegistrar.isRegistered(MPortalMain.this);
				Log.d(tag, "註冊? " + isReg);
				if (!isReg) {
					GCMRegistrar.register(MPortalMain.this, "YOUR_GCM_SENDER_ID");//project id
				} else {
					regId = GCMRegistrar.getRegistrationId(MPortalMain.this);
				}
			} catch (Exception e) {
				Log.w(tag, "gcm reg check failed, " + e.getMessage());
			}
		}

		@Override
		protected String doInBackground(String... arg) {
			Log.i("here", "hash key: " + hashKey);
			Log.i("here", "regId: " + regId);
			Log.i("here", "isReg: " + isReg);
			if (isReg) {
				SystemAPI.getInstance().sendRegID(hashKey, regId);
			}
			return null;
		}
	}

	public boolean IsDeviceLink() {
		// Reads the stored sites; an empty list means not linked. Otherwise the first site fills
		// the static CyvaToSiteInfo fields, so every call also refreshes them.
		boolean rtrnValue = false;// 是否為完成連線設定
		openDataBase();
		List<WebDAVSite> sites = myDBHelper.getSites();
		if (sites.size() == 0) {

			rtrnValue = false;
		} else {
			CyvaToSiteInfo.PHONE_NUM = sites.get(0).getDisplayName();
			CyvaToSiteInfo.URL = sites.get(0).getUrl();
			Log.i(tag, "URL: " + CyvaToSiteInfo.URL);
			CyvaToSiteInfo.USERNAME = sites.get(0).getUsername();
			CyvaToSiteInfo.PASSWORD = sites.get(0).getPassword();
			CyvaToSiteInfo.ID = sites.get(0).getId();
			CyvaToSiteInfo.LIST_SORT = sites.get(0).getListSortType().toInt();
			CyvaToSiteInfo.ANIMATION_STATE = sites.get(0).getAnimationState();
			rtrnValue = true;

		}

		return rtrnValue;
	}

	private void openDataBase() {
		// A new helper is taken on each call, and an IOException while creating the database is
		// rethrown as an Error.
		myDBHelper = DataBaseHelper.newInstance(MPortalMain.this);
		try {
			myDBHelper.createDataBase();

			myDBHelper.openDataBase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		} catch (SQLException sqle) {

		} catch (Exception e) {
		}
	}

	public void setSite() {
		// Copies the stored domain map into CyvaToEnv; a missing key makes toString throw, which
		// setAvatar's catch logs when this runs from getAvatar.
		DataBaseHelper.getInstance().CheckDomainInfo();
		HashMap<String, Object> temp = new HashMap<String, Object>();
		temp = DataBaseHelper.getInstance().GetDomainInfo();
		Log.i(tag, "CyvaToEnv.CYVATO_URL :"+CyvaToEnv.CYVATO_URL);
		CyvaToEnv.CYVATO_URL = temp.get("CYVATO_URL").toString();
		Log.i(tag, "after change CyvaToEnv.CYVATO_URL :"+CyvaToEnv.CYVATO_URL);
		CyvaToEnv.GATEWAY_PATH = temp.get("GATEWAY_PATH").toString();
		CyvaToEnv.GATEWAY_URL = temp.get("GATEWAY_URL").toString();
		CyvaToEnv.PORTAL_URI = temp.get("PORTAL_URI").toString();
		CyvaToEnv.PORTAL_URI_6GFREE = temp.get("PORTAL_URI_6GFREE").toString();
		CyvaToEnv.THUMB_DAV = temp.get("THUMB_DAV").toString();
	}

	// for手勢使用
	private void verifyApplicationSecurity() {
		Log.i(tag, "Main verifyApplicationSecurity");
		// Uses its own helper, opened and closed here, so myDBHelper is not affected.
		DataBaseHelper tempDB = new DataBaseHelper(this);// 建立SQLite Server物件
		tempDB.openDataBase();// 開啟SQLite

		applicationSecurity = tempDB.selectApplicationSecurity();
		tempDB.close();

	}

	// 檢查連上服務是否有密碼
	public void checkDevicePassFirst() {
		// Opens SecurityNo unless checkDevicePass is already true, at the point where the service
		// connects.
		if (!checkDevicePass) {
			Intent intent = new Intent();
			intent.setClass(MPortalMain.this, SecurityNo.class);
			startActivity(intent);
		}
	}

	// 回到此頁面時,如果上次有密碼請重新再輸入
	public void checkDevicePass() {
		// Asks only after the screen was left outside the app; setting change first makes the
		// pause caused by SecurityNo clear stillInThisPage, so the prompt is not repeated on
		// return.
		if (!checkDevicePass && stillInThisPage) {
			MPortalMain.change = true;
			startActivity(new Intent(MPortalMain.this, SecurityNo.class));
		}
	}

}
