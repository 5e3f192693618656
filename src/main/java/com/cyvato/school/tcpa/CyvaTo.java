/*
 * Runs the app's home dashboard. When created, it restores saved preferences and server domain
 * settings. On every resume it clears the cache, checks storage and unread messages, and makes
 * sure the photo upload service matches the user's choice; it then shows account statistics, first
 * from a local snapshot file and then, when online, fresh from the server. When a portal app is
 * installed, a server-side device check decides between refreshing those statistics and wiping all
 * local account data through unlink. The background tasks collect values in their own fields and
 * copy them into the activity's display fields on the UI thread, where display_data or
 * display_data_land draws them for the current orientation; two broadcast receivers keep the mini
 * player and the upload counter in step with their services.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.readystatesoftware.viewbadger.BadgeView;
import com.cyvato.school.tcpa.api.SchoolAPI;
import com.cyvato.school.tcpa.api.SystemAPI;
import com.cyvato.school.tcpa.command.transfer.TransferController;
import com.cyvato.school.tcpa.contact.ContactManager;
import com.cyvato.school.tcpa.contact.ShareManager;
import com.cyvato.school.tcpa.eBook.EBookActivity;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.message.MessageCenter;
import com.cyvato.school.tcpa.message.MessageDialogActivity;
import com.cyvato.school.tcpa.recycle.RecycleManagerEX;
import com.cyvato.school.tcpa.service.ApplicationSecurity;
import com.cyvato.school.tcpa.service.LocalManipulate;
import com.cyvato.school.tcpa.service.MyFavoriteList;
import com.cyvato.school.tcpa.service.PhotoUploader;
import com.cyvato.school.tcpa.service.PlayerService;
import com.cyvato.school.tcpa.service.SettingsInfo;
import com.cyvato.school.tcpa.service.CyvaToService;
import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.util.DeviceUtils;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.UnitUtils;
import com.cyvato.school.tcpa.video.ChannelSelector;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;
import com.cyvato.school.tcpa.view.list.MenuIconAdapter;
import com.cyvato.school.tcpa.view.list.SingleChoiceAdapter;
import com.cyvato.school.tcpa.widget.ProgressCircle;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

/**
 * onPause calls finish, so each instance lives through one resume-pause cycle, and coming back
 * builds a new instance that runs onCreate again. The AsyncTask and Thread fields below can each
 * be started only once, so this means each is started once per instance.
 */
public class CyvaTo extends Activity {	
	/**
	 * Request code shared by the settings, contact, share and short link screens. onActivityResult
	 * treats every result under this code as a settings result and reads its Sort and Animation
	 * extras.
	 */
	private static final int SETTINGS_MANAGER = 0;
	/**
	 * Ids for onCreateDialog. showExitDialog picks EXIT_TRANS_APP while TransferController reports
	 * a transfer in progress, and EXIT_APP otherwise, so only the message text differs.
	 */
	private static final int EXIT_APP = 2;
	private static final int EXIT_TRANS_APP = 3;
	
	public final int createCount = 1;
	
	public int HomeKeyCount = 0;
	
	private ProgressDialog progressDialog = null;
	/**
	 * homeKeyPressed is set by the HOME branch of onKeyDown and read by onStart. onStart opens
	 * SecurityHomeKey only when the stored security option is on, then clears the flag.
	 */
	public boolean backgroundApplication = false;
	public boolean homeKeyPressed = false;
	//安全性認證
	public ApplicationSecurity applicarionSecurity = new ApplicationSecurity();
                        
	/**
	 * The fields from animation through wifi_upload mirror the "pref" SharedPreferences.
	 * restore_record overwrites them in onCreate, and save_record writes every one of them back
	 * together.
	 */
	public boolean animation = false;
	//傳輸提醒
	public boolean transmission = true;
	/**
	 * 1024*1024*15 is 15,728,640 bytes. On later runs onCreate copies this value into
	 * CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE, while the first run takes the size from the
	 * database instead.
	 */
	public long size_limit = 1024*1024*15;		//預設為 15 MB
	public boolean share_notify = true;
	
	public boolean file_browser = true;
	public boolean video_player = true;
	//預設排序
	public int selectedSort = 0;
	
	/**
	 * Auto-upload switch. check_upload_service starts or signals PhotoUploader only while it is
	 * true, and the upload counter shows 0/0 while it is false.
	 */
	public boolean photo_upload = false;
	public boolean wifi_upload = true;
	
	/**
	 * Counters drawn by display_data. gs_count is the size of the share folder list, ps_count the
	 * size of the short URL list, and recv_count the number of entries listed under /GroupShared.
	 */
	public int gs_count = 0,
			ps_count = 0,
			recv_count = 0;
	
	/**
	 * percent receives usage as an angle (used/total*360) and drives the quota circle. percent_old
	 * receives the plain 0-100 percentage for the landscape bar, so 25% usage stores 90 and 25.
	 */
	public int percent = 0, percent_old = 0;
	
	/**
	 * Placeholder until InfoRead or display_data_land rebuilds it as the used and total texts
	 * joined by " of ".
	 */
	public String usage_info_display = "0.00GB of 0.00GB";
	public long space_used = 0, space_total = 0, space_remain = 0;
	public String used_display = "", remain_display = "", total_display = "";
	public String user_info_display = "loading...";
	
	private final String tag = "CyvaTo";
	
	/**
	 * Filled by getRes just before a popup is shown. Zero means not yet measured, and then popup
	 * and msg_popup fall back to fixed widths of 300 and 400 pixels.
	 */
	private int screen_width = 0,
			screen_height = 0;
	private float screen_density = 0;
	
	/**
	 * When false, onCreate skips the version check and only logs that it did; nothing in this
	 * class changes it from true.
	 */
	private boolean update_check = true;
	
	/**
	 * Created in onCreate, only when update_check is on, before checkUpdate starts. The
	 * checkUpdate worker thread posts showUpdate through this handler to reach the UI thread.
	 */
	private Handler mHandler;
	NotificationManager mNotifyManager;
	NotificationCompat.Builder mBuilder;
	
	/**
	 * These buttons, like the text views and frames below, come from R.layout.main. init fetches
	 * them again after each configuration change, because setContentView replaces every view.
	 */
	private ImageButton 
						//播放器元件
						main_playlist, main_prev, main_play, main_next, main_playnow,
						//群組共享
						groupshareBtn,
						//媒體精靈
						mediawizardBtn,
						//U-Drive
						UDriveBtn,
						//我的收藏
				    	myFavoriteBtn,
				    	//檔案瀏覽
						resourceListBtn,
						//說明選單
						settingBtn2,
						//通訊錄管理
						contactBtn,
						//歷史紀錄
						historyBtn,
						//管理介面
						settingBtn,
						//分享管理
						shareManagerBtn,
						//訊息通知
						MessageCenterBtn,
						//播放清單
						playlistBtn;

	private TextView
						//群組共享
						groupshareTxt,
						//媒體精靈
						mediawizardTxt,
						//U-Drive
						UDriveTxt,
						//我的收藏
						myFavoriteTxt, 
						//檔案瀏覽
						resourceListTxt,
						//說明選單
						settingTxt,
						//通訊錄管理
						contactTxt,
						//歷史紀錄
						historyTxt,
						//管理介面
						shareManagerTxt,
						//播放清單
						playlistTxt;
	
	private LinearLayout
				//群組共享
				frame_groupshare,
				//媒體精靈
				frame_media_wizard,
				//U-Drive
				frame_udrive,
				//我的收藏
				frame_favorite,
				//檔案瀏覽
				frame_file,
				//播放清單
				frame_playlist,
				//說明選單
				frame_setting,
				//訊息通知
				frame_message_center;
	
	/**
	 * Draws the quota as a ring; display_data resets it to zero and then steps it up percent
	 * times.
	 */
	private ProgressCircle quota_circle;
	
	private TextView gs_info, 
					ps_info,
					recv_info,
					space_used_info,
					space_remain_info,
					user_info,
					usage_info_land,
					upload_info,
					upload_title;
					
	private ProgressBar usage_progressbar;
	private LinearLayout info_layout,
						loading_layout;
	private ImageView upload_icon;
	
	/**
	 * Bound after unlink or unlinkConfirm have wiped local data and reset the service. Once
	 * connected, it clears the domain controller and opens LoginInfoView so the device can be
	 * linked again.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Casts the binder returned by CyvaToService to its MyBinder type to reach the running
			// service instance.
			mMyService = ((CyvaToService.MyBinder)service).getService();
			mMyService.clearDomainController();
			startActivity(new Intent(CyvaTo.this, LoginInfoView.class));
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mMyService = null;
		}
	};
	/**
	 * Null until the binding above connects, and null again after the service disconnects.
	 */
	private CyvaToService mMyService;

	//gcm
	GCMCheck gcmCheck = new GCMCheck();
	/**
	 * Reports this device's push registration id to the server. onPreExecute, on the UI thread,
	 * checks the device and manifest and either starts registration or reads the existing id.
	 * doInBackground then sends the id, with the device's unique key, only when a registration
	 * already existed.
	 */
	class GCMCheck extends AsyncTask<String, String, String>{
		boolean isReg = false;
		String regId = "", hashKey = "";
		
		@Override
		protected void onPreExecute(){
			try {
				GCMRegistrar.checkDevice(CyvaTo.this);
				GCMRegistrar.checkManifest(CyvaTo.this);
				hashKey = DeviceUtils.getUniqueID(CyvaTo.this);
				isReg = GCMRegistrar.isRegistered(CyvaTo.this);
				if (!isReg){
					// Registration completes later, so no id is known yet and isReg stays false;
					// doInBackground therefore sends nothing in this run.
					GCMRegistrar.register(CyvaTo.this, "GCM_SENDER_ID");
				}else{
					regId = GCMRegistrar.getRegistrationId(CyvaTo.this);
				}
			} catch (Exception e) {
				// Any failure in these checks leaves isReg false, so nothing is reported.
				Log.w("CyvaTo", "gcm reg check failed, " + e.getMessage());
			}
		}
		
		@Override
		protected String doInBackground(String... arg) {
			//已註冊則回報 regId
			if (isReg){
				SystemAPI.getInstance().sendRegID(hashKey, regId);
			}
			
			return null;
		}
	}
	
	/**
	 * Redraws the portrait statistics on any message, whatever its content.
	 */
	private Handler update_handler = new Handler(){
		@Override
		public void handleMessage(Message m){
			display_data();
		}
	};
	
	/**
	 * A tap on the upload counter acts on the last status the uploader broadcast: -1 sends
	 * UPLOAD_RESUME, 1 sends UPLOAD_PAUSE, and any other value is only logged. With auto-upload
	 * off, it offers to turn auto-upload on instead.
	 */
	private View.OnClickListener uploadCancelClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (photo_upload){
				//上傳暫停中 > 繼續上傳
				if (upload_status == -1){
					photo_cmd_sender(PhotoUploader.UPLOAD_RESUME);
				}else if (upload_status == 1){	//上傳中 > 上傳暫停 
					photo_cmd_sender(PhotoUploader.UPLOAD_PAUSE);
				}else{
					Log.i("CyvaTo", "cant define cmd type, " + upload_status);
				}
			}else{
				Log.d("CyvaTo", "upload not enabled...");
				uploadAlertDialog();
			}
		}
	};
	
	/**
	 * Fetches fresh statistics from the server on a pool thread and keeps them in the task's own
	 * fields. It writes them to the snapshot file that InfoRead loads, then copies them into the
	 * activity on the UI thread in onPostExecute.
	 */
	class InfoUpdate extends AsyncTask<String, String, String>{
		private String sd_path = CyvaToEnv.CyvaTo_SYSINFO_PATH;
		
		ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
		
		int gsc = 0;
		int psc = 0;
		int recv = 0;
		int pa = 0;
		int per = 0;
		long total = 0, used = 0, remain = 0;
		String temp = "";
		String used_title = "", remain_title = "", total_title = "", user_title = "";
		
		@Override
		protected void onPreExecute(){
			Log.d("CyvaTo", "開始更新 ヽ(ﾟ∀ﾟ)ﾉ");
		}
		
		/**
		 * Every step depends on the WebDAV login. Any exception inside aborts the remaining steps,
		 * including the snapshot write.
		 */
		@Override
		protected String doInBackground(String... arg) {
			try {
				// If login returns false, nothing is fetched. onPostExecute still runs and copies
				// the default zeros and empty strings over whatever InfoRead had loaded.
				WebDavManipulate wdm = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
				boolean login_status = wdm.login();
				if (login_status){
					//取得群組共享個數
					temp_list = CM4allAPI.getInstance().getShareFolders("", "", "", "", "", "");
					// Each count is just the size of the returned list. The list is cleared before
					// the variable is reused for the next call.
					gsc = temp_list.size();
					temp_list.clear();
					
					//取得短網址個數
					temp_list = CM4allAPI.getInstance().getShortURLList("", "");
					psc = temp_list.size();
					temp_list.clear();
					
					//取得群組共享個數
					temp_list = wdm.list("/GroupShared", CyvaToEnv.CYVATO_LOCAL_CACHE).getFileInfoListByMap();
					recv = temp_list.size();
					temp_list.clear();
					
					//取得 user account
					user_title = SystemAPI.getInstance().getUserEmailById(CyvaToSiteInfo.USERNAME);
					
					//取得用量
					temp = SystemAPI.getInstance().getUserUsed();
					// The used and quota replies must be plain numbers. A value Long.parseLong
					// cannot read throws into the outer handler, so nothing after it is computed
					// or written.
					used = Long.parseLong(temp);
					used_title = UnitUtils.convertUnit(used);
					
					temp = SystemAPI.getInstance().getUserQuota();
					total = Long.parseLong(temp);
					total_title = UnitUtils.convertUnit(total);
					// For used 3 GB and total 10 GB, remain is 7 GB before UnitUtils turns it into
					// text.
					remain = total-used;
					remain_title = UnitUtils.convertUnit(remain);
					
					//取得百分比
		    		try{
		    			// Floats avoid integer division. Used 2.5e9 and total 1e10 give a ratio of
		    			// 0.25, so p is 90 degrees and per is 25.
		    			float a = used, b = total;
		    			float p = a/b*360;	// 先把已經使用的佔該等份計算並轉換成百分比，然後轉換成角度值
		    			per = (int) ((a/b)*100);
		    			pa = (int) p;	
		    		}catch(Exception e){
		    			Log.w("CyvaTo", "計算百分比失敗, " + e.getMessage());
		    		}
					
		    		//寫入系統暫存
					try{
						// The old snapshot is deleted first, and a new one is written only if that
						// delete worked. If the file still exists, the write is skipped with a
						// warning and InfoRead keeps reading the old data.
						File f = new File(sd_path);
						if (f.exists())
							f.delete();
						
						// These keys must match the ones InfoRead reads back. Renaming one here
						// without changing it there stops InfoRead's parse at that key.
						JSONObject object = new JSONObject();
						object.put("gsc", gsc);
						object.put("psc", psc);
						object.put("recv", recv);
						object.put("pa", pa);
						object.put("per", per);
						object.put("use", used_title);
						object.put("total", total_title);
						object.put("remain", remain_title);
						object.put("mail", user_title);
						
						String charset = "UTF-8";
						int buffer_size = 8*1024;
						
						File sys_file = new File(sd_path); 
						if (!sys_file.exists()){
							Log.d("CyvaTo", "寫入本地端檔案");
							FileOutputStream out = new FileOutputStream(sd_path);
							OutputStreamWriter osw = new OutputStreamWriter(out, charset);
							BufferedWriter bw = new BufferedWriter(osw, buffer_size);
							try {
								// The JSON bytes are written to out directly, using the platform's
								// default charset.
								out.write(object.toString().getBytes());
							} finally {
								out.close();
								bw.close();
							}
						}else{
							Log.w("CyvaTo", "檔案沒被刪除");
						}
					}catch(Exception e){
						Log.w("CyvaTo", "寫入系統資訊失敗, " + e.getMessage());
					}
				}
			} catch (Exception e) {
				Log.w("CyvaTo", "嘗試更新系統資訊失敗, " + e.getMessage());
			}
			return null;
		}
		
		/**
		 * Runs on the UI thread. The ViewManager check keeps it from touching views once onPause
		 * has unregistered the activity, and the current orientation picks which draw method shows
		 * the copied values.
		 */
		@Override
		public void onPostExecute(String result){
			Log.d("CyvaTo", "更新─wwｍ√ﾞvv～─(ﾟ∀ﾟ)─wwｍ√ﾞvv～(ﾟ∀ﾟ)─完成");
			
			//自身被註冊且沒被移除
			if (ViewManager.contains("CyvaTo")){
				gs_count = gsc;
				ps_count = psc;
				recv_count = recv;
				percent = pa;
				percent_old = per;
				used_display = used_title;
				remain_display = remain_title;
				total_display = total_title;
				user_info_display = user_title;
				
				// Any orientation value other than portrait, landscape or -1 still copies the
				// values but draws nothing until the next display call.
				int screen = getResources().getConfiguration().orientation;
				if (screen == Configuration.ORIENTATION_PORTRAIT){
					display_data();
				}else if (screen == Configuration.ORIENTATION_LANDSCAPE){
					display_data_land();
				}else if (screen == -1){
					if (info_layout != null){
						display_data();
					}
				}
			}
		}
	}
	
	/**
	 * Cancelled in onPause. It is started either directly from onResume or from school_check once
	 * the server accepts this device.
	 */
	private InfoUpdate InfoUpdateTask = new InfoUpdate();
	
	/**
	 * Loads the last snapshot written by InfoUpdate, so the dashboard has values at once, even
	 * offline. A missing file leaves every field at its default.
	 */
	class InfoRead extends AsyncTask<String, String, String>{
		int gsc = 0;
		int psc = 0;
		int recv = 0;
		int pa = 0;
		int per = 0;
		String total_title = "", used_title = "", remain_title = "", user_title = "";
		private String sd_path = CyvaToEnv.CyvaTo_SYSINFO_PATH;
		
		@Override
		protected void onPreExecute(){}
		
		@Override
		protected String doInBackground(String... arg) {
			try {
				File f = new File(sd_path);
				if (f.exists()){
					FileInputStream fis = new FileInputStream(sd_path);  
					InputStreamReader isr = new InputStreamReader(fis);
					BufferedReader br = new BufferedReader(isr);
					String str1 = "";
					String str2 = "";
					// Lines are joined without separators, which suits the single-line JSON that
					// InfoUpdate writes.
					while((str1 = br.readLine()) != null)
					str2 += str1;
					br.close();
					
					String payload = str2;
					JSONObject object;
					// Keys are read in order. A missing or mistyped key throws, leaving that field
					// and every later one at its default while earlier fields keep their parsed
					// values.
					try {
						object = new JSONObject(payload);
						gsc = object.getInt("gsc");
						psc = object.getInt("psc");
						recv = object.getInt("recv");
						pa = object.getInt("pa");
						per = object.getInt("per");
						total_title = object.getString("total");
						used_title = object.getString("use");
						remain_title = object.getString("remain");
						user_title = object.getString("mail");
					} catch (Exception k) {
						Log.w("CyvaTo", "拆解 JSON 失敗, " + k.getMessage());
					}
				}else{
					Log.d("CyvaTo", "找不到暫存檔");
				}
			} catch (Exception e) {
				Log.w("CyvaTo", "讀取暫存系統資訊失敗, " + e.getMessage());
			}
			return null;
		}
		
		/**
		 * Unlike InfoUpdate, this also rebuilds usage_info_display from the used and total texts.
		 * Otherwise it copies and draws the same way, under the same ViewManager check.
		 */
		@Override
		public void onPostExecute(String reuslt){
			//自身被註冊且沒被移除
			if (ViewManager.contains("CyvaTo")){
				gs_count = gsc;
				ps_count = psc;
				recv_count = recv;
				
				percent = pa;
				percent_old = per;
				
				used_display = used_title;
				remain_display = remain_title;
				total_display = total_title;
				user_info_display = user_title;
				usage_info_display = used_title + " of " + total_title; 
				
				int screen = getResources().getConfiguration().orientation;
				if (screen == Configuration.ORIENTATION_PORTRAIT){
					display_data();
				}else if (screen == Configuration.ORIENTATION_LANDSCAPE){
					display_data_land();
				}else if (screen == -1){
					if (info_layout != null){
						display_data();
					}
				}
			}
			
		}
	}
	
	private InfoRead InfoReadTask = new InfoRead();
	
	/**
	 * Warns when mounted external storage has less than 50 MB free. An unmounted card skips the
	 * check, and any failure is only logged.
	 */
	private void checkAvailableSpace(){
		try{
			String status = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(status)) {
				String sdcard = Environment.getExternalStorageDirectory().getPath();
				StatFs statFs = new StatFs(sdcard);
				long blockSize = statFs.getBlockSize();
				long ablocks = statFs.getAvailableBlocks();
				
				// Free bytes are available blocks times block size, divided by 1048576 to get
				// megabytes. For example, 12,800 blocks of 4096 bytes is 52,428,800 bytes, exactly
				// 50 MB, which is not below 50, so no warning appears.
				float sd = (ablocks * blockSize) / 1048576F;
				if (sd < 50){
					AlertDialog alert = new AlertDialog.Builder(CyvaTo.this).create();
					alert.setTitle(R.string.space_warning_title);
					alert.setMessage(this.getString(R.string.space_warning_content));
					alert.show();
				}
			}
		}catch(Exception e){
			Log.w(tag, "空間檢查失敗, " + e.getMessage());
		}	
	}
	
	/**
	 * The order matters. Local checks and the snapshot read come first so the screen fills without
	 * network, then the push check, and the server refresh last, only when connected. InfoRead and
	 * InfoUpdate both run on the thread pool, so whichever finishes later decides the values
	 * shown.
	 */
	@Override
	protected void onResume() {
		Log.w(tag, "Cyvato onResume");
		super.onResume();
		//清除系統快取，避免佔據過多空間
		clearCacheDir();
		
		//檢查訊息通知
		checkShareMSG();
		
		if (!isSDExist()){
			showSDDialog();
		}else{
			//剩餘空間檢查
			checkAvailableSpace();
		}
		
		//檢查上一次上傳是否還在執行
		check_upload_service();
		
		//取得系統資訊(單機版)
		InfoReadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		//start gcm check
		gcmCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		
		//檢查連線狀態
		Boolean connect = SystemAPI.getInstance().isConnected(CyvaTo.this);
		// Offline, only the snapshot values stay on screen. Online with the portal app installed,
		// the refresh waits for school_check; without the app, the refresh starts at once.
		if (connect){
			/*************************
			 *	版本判別 ( start ) 	 *
			 *************************/
			//查詢portal在手機上的package name
			String packageName = DeviceUtils.PortalLookUp(CyvaTo.this, CyvaToEnv.PORTAL_URI);
			Log.d(tag, "looking portal for " + CyvaToEnv.PORTAL_URI);
			Log.d(tag, "portal packageName = " + packageName);
			
			//有安裝portal app
			if (DeviceUtils.isAppInstalled(CyvaTo.this, packageName)){
				//發送checkPower
				String checkPower = getResources().getString(R.string.school_checkPower);
				school_check(checkPower);
			}else{
				//取得系統資訊(新版, Web 版)
				InfoUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			}
			/*************************
			 *	版本判別 ( end ) 	 *
			 ************************/
		}
	}
	
	/**
	 * Asks the server whether this device is still authorised, using the given checkPower string.
	 * A false answer wipes local account data through unlink, and a true one starts InfoUpdate.
	 * When offline it does nothing.
	 */
	private void school_check(final String checkPower){
		//檢查連線狀態
		Boolean connect = SystemAPI.getInstance().isConnected(CyvaTo.this);
		if (connect){
			final String hashKey = DeviceUtils.getUniqueID(CyvaTo.this);
			// The check goes to the server, which the UI thread may not do; its result is acted
			// on from the UI thread.
			new Thread(new Runnable() {
				public void run() {
					// The check runs on a worker thread. Both outcomes are handled back on the UI
					// thread, because unlink and the task start touch the activity.
					final Boolean loginStatus = SchoolAPI.getInstance().checkAuth(hashKey, checkPower);
					runOnUiThread(new Runnable() {
						public void run() {
							//檢查結果為非關聯狀況
							if (!loginStatus){
								//清空所有相關資料並跳掉
								unlink();
							}else{
								//取得系統資訊(新版, Web 版)
								InfoUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
							}
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * Acts only when auto-upload is on. If PhotoUploader is not running it is started plainly; if
	 * it is running it gets an OPEN_SCAN command. With auto-upload off, a running uploader is left
	 * alone.
	 */
	private void check_upload_service(){
		boolean status = checkServiceStatus();
		Log.d("CyvaTo", "photo upload service: " + status);
		
		//沒在上傳, 但有設定自動上傳 > 啟動上傳服務
		if (!status && photo_upload){
			Intent intent = new Intent(CyvaTo.this, PhotoUploader.class);
			startService(intent);
		//有上傳運作, 有設定自動上傳 > 告知可以上傳了
		}else if (status && photo_upload){
			Intent intent = new Intent(CyvaTo.this, PhotoUploader.class);
			Bundle bundle = new Bundle();
			bundle.putInt("cmd", PhotoUploader.OPEN_SCAN);
			intent.putExtras(bundle);
			startService(intent);
		}
	}
	
	/**
	 * Searches every running service for PhotoUploader's class name. Returns true at the first
	 * match and false when nothing matches.
	 */
	private boolean checkServiceStatus(){
		boolean result = false;
		
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE); 
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE); 
		for (ActivityManager.RunningServiceInfo service : services) { 
			if(PhotoUploader.class.getName().equals(service.service.getClassName())){ 
				result = true; 
				break;
			}
		}
		
		return result;
	}
	
	//地端資料 異動用顯示
	private void display_data_land(){
		// Draws the landscape statistics. The bar shows percent_old on its 0-100 scale, and the
		// usage text is rebuilt from the used and total strings on each call.
		Drawable customDrawable = getResources().getDrawable(R.drawable.custom_progressbar);
		usage_progressbar.setProgressDrawable(customDrawable);
		usage_progressbar.setProgress(percent_old);

		user_info.setText(user_info_display);
		usage_info_display = used_display + " of " + total_display;
		usage_info_land.setText(usage_info_display);
	}
	
	//資料顯示
	private void display_data(){
		//歸零
		quota_circle.setProgress(0);
		// The circle is first reset to zero with its default colours. After the counters and texts
		// are filled, the loop below calls incrementProgress once per unit of percent, so 25%
		// usage, stored as 90, takes 90 calls.
		quota_circle.setText("0%");
		quota_circle.setTextColor(Color.BLACK);
		quota_circle.setBarColor(0xFF4F93D5);
		
		gs_info.setText(gs_count+"");
		ps_info.setText(ps_count+"");
		recv_info.setText(recv_count+"");
		space_used_info.setText(used_display);
		space_remain_info.setText(remain_display);
		user_info.setText(user_info_display);
		
		//設定目前的百分比與顯示文字
		for (int i=0; i<percent; i++)
			quota_circle.incrementProgress();
	}
	
	/**
	 * A "login fail" status extra first queues a dialog that closes the screen. Then come the
	 * window feature, layout, views, listeners and receivers, followed by first-run or restored
	 * settings, the database tables, the background service and ViewManager registration. The
	 * version check runs last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w(tag, "Cyvato onCreate");
		try {
			Bundle getStatus = getIntent().getExtras();
			if (getStatus != null){
				String msg = getStatus.getString("status");
				if ("login fail".equals(msg))
					showdialog();
			}
		} catch (Exception e) {
			Log.v(tag, e.getMessage());
		}
		
		//自訂標題列
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// requestWindowFeature must come before setContentView, or Android throws. The custom
		// title layout can be set only after both.
		setContentView(R.layout.main);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		//Title Bar
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		
		// init must run before setlistener, which attaches handlers to the views init fetched. reg
		// registers the two receivers that onPause later unregisters.
		init();
		setlistener();
		reg();
		
		//首次執行
		if (restore_record()){
			//初始化系統資料
			DataBaseHelper.getInstance().Create_History();
			//初始化傳輸通知紀錄資料表，並讀取相關設定
			DataBaseHelper.getInstance().checkTransmissionAlertTable();
			// First run, detected by restore_record finding no pref_db value. The alert size comes
			// from the database in megabytes, so 15 becomes 15,728,640 bytes, and save_record then
			// marks later runs and stores every preference.
			CyvaToSiteInfo.TRANSMISSION_ALERT_STATE = true;
			CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE = DataBaseHelper.getInstance().getTransmissionAlertFilesSize()*1024*1024;
			//載入domain資料
			DataBaseHelper.getInstance().CheckDomainInfo();
			//紀錄狀態
			save_record("not first time");
		}else{
			//從DB讀取資料
			try {
				// Later runs reuse the stored database; a failure creating the history table is
				// only logged.
				DataBaseHelper.getInstance().Create_History();
			} catch (Exception e) {
				Log.w(tag, "產生歷史紀錄 db 失敗, " + e.getMessage());
			}
			
			//初始化設定值
			CyvaToSiteInfo.ANIMATION_STATE = animation;
			// Copies the settings that restore_record loaded from SharedPreferences into the
			// shared CyvaToSiteInfo values that other screens read.
			CyvaToSiteInfo.TRANSMISSION_ALERT_STATE = transmission;
			CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE = size_limit;
			CyvaToSiteInfo.LIST_SORT = selectedSort;
			
			//載入domain資料
			try{
				DataBaseHelper.getInstance().CheckDomainInfo();
				// Each stored domain value replaces the matching CyvaToEnv static. A missing key
				// makes toString throw, which is caught and closes the screen.
				CyvaToEnv.CYVATO_URL 	    		= DataBaseHelper.getInstance().GetDomainInfo().get("CYVATO_URL").toString();
				CyvaToEnv.GATEWAY_PATH			= DataBaseHelper.getInstance().GetDomainInfo().get("GATEWAY_PATH").toString();
				CyvaToEnv.GATEWAY_URL			= DataBaseHelper.getInstance().GetDomainInfo().get("GATEWAY_URL").toString();
				CyvaToEnv.PORTAL_URI				= DataBaseHelper.getInstance().GetDomainInfo().get("PORTAL_URI").toString();
				CyvaToEnv.PORTAL_URI_6GFREE 		= DataBaseHelper.getInstance().GetDomainInfo().get("PORTAL_URI_6GFREE").toString();
				CyvaToEnv.THUMB_DAV				= DataBaseHelper.getInstance().GetDomainInfo().get("THUMB_DAV").toString();
	
				//取得 CM4AllApi 用的 host 名稱
				CyvaToEnv.host_alternative = CyvaToEnv.CYVATO_URL.replace("/dav/webdav.php", "");
				//儲存初始資料至db
				DataBaseHelper.getInstance().StoreDomainInfo(CyvaToEnv.CYVATO_URL, CyvaToEnv.GATEWAY_PATH, CyvaToEnv.GATEWAY_URL
															, CyvaToEnv.PORTAL_URI, CyvaToEnv.PORTAL_URI_6GFREE, CyvaToEnv.THUMB_DAV);
			}catch(Exception e){
				Log.w(tag, "讀取 domain 失敗, 載入預設值");
				// finish only schedules the close, so the rest of onCreate still runs after this.
				finish();
			}
		}
		
		// A failure checking the song download and playlist download tables also closes the
		// screen, and here too onCreate carries on after finish.
		try {
			//初始化下載清單紀錄資料表，並確認相關設定
			DataBaseHelper.getInstance().checkGrabSongsTable();
			DataBaseHelper.getInstance().checkPlaylistDownloadTable();
		} catch (Exception e) {
			Log.w(tag, "檢查音樂下載列表失敗, " + e.getMessage());
			finish();
		}
		
		loadMyFavorites();
		
		// CyvaToService is started on the application context, so it is not tied to this activity;
		// the exit dialog stops it the same way.
		getApplicationContext().startService(new Intent(CyvaTo.this, CyvaToService.class));
		initTransferController();
		
		// The async tasks and the update thread look this activity up in ViewManager before
		// touching the screen. onPause and the exit dialog remove it again.
		ViewManager.register(this);
		homeKeyPressed = false;
		
		// Called here by hand as well as by the framework when the window attaches.
		onAttachedToWindow();
		
		//更新檢查
		if (update_check){
			mHandler = new Handler();
	        
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	        // The stored time defaults to the current time. Any stored time at least 2 ms old
	        // passes the check below. On the very first run the check runs only if 2 ms pass
	        // between the two clock reads.
	        long lastUpdateTime = prefs.getLong("lastUpdateTime", System.currentTimeMillis());
	        long currentTime = System.currentTimeMillis();
	        // getPackageInfo throws NameNotFoundException when the package named here is not
	        // installed; the exception is caught and printed, and the check continues.
	        try {
	            int curVersion = getPackageManager().getPackageInfo("com.cyvato.android", 0).versionCode;
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();
	        }
	        
	        if ((lastUpdateTime+1) < currentTime){
	        	lastUpdateTime = System.currentTimeMillis();
	        	SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
	        	editor.putLong("lastUpdateTime", lastUpdateTime);
	        	editor.commit();
	        	// The new time is saved before the thread starts. checkUpdate is a Thread, which
	        	// can be started only once, and each instance runs onCreate once.
	        	checkUpdate.start();
	        }
		}else{
			Log.d(tag, "關閉更新檢查");
		}
		
	}
	
	/**
	 * Looks up every dashboard view in the current content view. onConfigurationChanged calls it
	 * again because the earlier references point to discarded views.
	 */
	private void init(){
		Log.d(tag, "初始化元件");
		
		myFavoriteBtn = (ImageButton) findViewById(R.id.CYVATO_My_Favorite_Btn);
		resourceListBtn = (ImageButton) findViewById(R.id.CYVATO_Resource_List_Btn);
		playlistBtn = (ImageButton) findViewById(R.id.CYVATO_Playlist_Btn);
		
		settingBtn2 = (ImageButton) findViewById(R.id.settingBtn);
		groupshareBtn = (ImageButton) findViewById(R.id.CYVATO_Groupshare_Btn);
		mediawizardBtn = (ImageButton) findViewById(R.id.CYVATO_MediaWizard_Btn);
		UDriveBtn = (ImageButton) findViewById(R.id.CYVATO_UDrive_Btn);
		MessageCenterBtn = (ImageButton) findViewById(R.id.msgCenterBtn);
		
		myFavoriteTxt = (TextView) findViewById(R.id.cyvato_my_favorite_btn_text);
		resourceListTxt = (TextView) findViewById(R.id.cyvato_resourcelist_btn_text);
		playlistTxt = (TextView) findViewById(R.id.cyvato_playlist_btn_text);
		groupshareTxt = (TextView) findViewById(R.id.cyvato_groupshare_btn_text);
		mediawizardTxt = (TextView) findViewById(R.id.cyvato_media_wizard_btn_text);
		UDriveTxt = (TextView) findViewById(R.id.cyvato_udrive_btn_text);
		
		frame_file = (LinearLayout) findViewById(R.id.frame_file);
		frame_favorite = (LinearLayout) findViewById(R.id.frame_favorite);
		frame_groupshare = (LinearLayout) findViewById(R.id.frame_groupshare);
		frame_media_wizard = (LinearLayout) findViewById(R.id.frame_media_wizard);
		frame_udrive = (LinearLayout) findViewById(R.id.frame_udrive);
		frame_playlist = (LinearLayout) findViewById(R.id.frame_playlist);
		frame_message_center = (LinearLayout) findViewById(R.id.frame_message_center);
		frame_setting = (LinearLayout) findViewById(R.id.frame_setting);
		
		quota_circle = (ProgressCircle) findViewById(R.id.quata_circle);
		gs_info = (TextView) findViewById(R.id.gs_info_content);
		ps_info = (TextView) findViewById(R.id.ps_info_content);
		recv_info = (TextView) findViewById(R.id.recv_info_content);
		space_used_info = (TextView) findViewById(R.id.space_used_content);
		space_remain_info = (TextView) findViewById(R.id.space_remain_content);
		info_layout = (LinearLayout) findViewById(R.id.info_layout);
		loading_layout = (LinearLayout) findViewById(R.id.loading_layout);
		user_info = (TextView) findViewById(R.id.user_info_content);
		
		user_info = (TextView) findViewById(R.id.user_info_content);
		usage_progressbar = (ProgressBar) findViewById(R.id.usage_progressbar);
		usage_info_land = (TextView) findViewById(R.id.usage_info_land);
		
		//播放器元件
		main_playlist = (ImageButton) findViewById(R.id.main_playlistBtn);
		main_prev = (ImageButton) findViewById(R.id.main_prevBtn);
		main_play = (ImageButton) findViewById(R.id.main_playBtn);
		main_next = (ImageButton) findViewById(R.id.main_nextBtn);
		main_playnow = (ImageButton) findViewById(R.id.main_playnowBtn);
		//上傳顯示
		upload_info = (TextView) findViewById(R.id.upload_info_content);
		upload_title = (TextView) findViewById(R.id.upload_info_title);
		upload_icon = (ImageView) findViewById(R.id.upload_icon);
	}
	
	//由於目前的主選單沒有選單物件，所以控制不到上面的選項
	private void setlistener(){
		// Icons and their text labels share one listener, so tapping either opens the same screen;
		// the focus listeners highlight each tile's frame. The mini player buttons get listeners
		// only in portrait.
		Log.v(tag, "set listener");
		myFavoriteBtn.setOnClickListener(myFavoriteBtnClickListener);
		resourceListBtn.setOnClickListener(resourceListBtnClickListener);
		
		myFavoriteTxt.setOnClickListener(myFavoriteBtnClickListener);
		resourceListTxt.setOnClickListener(resourceListBtnClickListener);
		playlistTxt.setOnClickListener(playlistBtnCLickListener);
		
		playlistBtn.setOnClickListener(playlistBtnCLickListener);
		settingBtn2.setOnClickListener(settingBtnClickListener);
		
		groupshareBtn.setOnClickListener(groupshareBtnClickListener);
		groupshareTxt.setOnClickListener(groupshareBtnClickListener);
		
		mediawizardBtn.setOnClickListener(mediawizardBtnClickListener);
		mediawizardTxt.setOnClickListener(mediawizardBtnClickListener);
		
		UDriveBtn.setOnClickListener(udriveBtnClickListener);
		UDriveTxt.setOnClickListener(udriveBtnClickListener);
		
		MessageCenterBtn.setOnClickListener(mcBtnClickListener);
		
		resourceListBtn.setOnFocusChangeListener(resourceListBtnFocusListener);
		myFavoriteBtn.setOnFocusChangeListener(myFavoriteBtnFocusListener);
		playlistBtn.setOnFocusChangeListener(playlistBtnFocusListener);
		
		groupshareBtn.setOnFocusChangeListener(groupshareBtnFocusListener);
		mediawizardBtn.setOnFocusChangeListener(mediawizardBtnFocusListener);
		UDriveBtn.setOnFocusChangeListener(UdriveBtnFocusListener);
		
		settingBtn2.setOnFocusChangeListener(settingBtnFocusListener);
		MessageCenterBtn.setOnFocusChangeListener(mcBtnFocusListener);
		
		//播放器size主導
		if(getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT){	//Portrait Mode
			main_playlist.setOnClickListener(mainPlaylistClick);
			main_prev.setOnClickListener(mainPrevClick);
			main_play.setOnClickListener(mainPlayClick);
			main_next.setOnClickListener(mainNextClick);
			main_playnow.setOnClickListener(mainPlaynowClick);
		}
		
		// Both the upload title and the counter trigger the pause, resume or enable action.
		upload_title.setOnClickListener(uploadCancelClick);
		upload_info.setOnClickListener(uploadCancelClick);
	}
	
	/**
	 * Offers to enable auto-upload. OK sets photo_upload and saves every preference through
	 * save_record, which also marks the app as past its first run, then starts or signals the
	 * uploader.
	 */
	private void uploadAlertDialog(){
		AlertDialog.Builder b2 = new AlertDialog.Builder(CyvaTo.this);
		b2.setTitle("");
		b2.setMessage(R.string.photo_upload_main_enable);
		b2.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				photo_upload = true;
				save_record("not first time");
				check_upload_service();
			}
		});
		
		b2.setNegativeButton(R.string.dialog_cancel, null);
		
		AlertDialog dialog = b2.create();
		dialog.setCancelable(true);
		dialog.show();
	}
	
	/**
	 * Handles the uploader's "upload-sso" broadcasts. An amount of 3 and a total of 10 show
	 * "3/10", with the pause icon while status is 1 and the go icon otherwise; with auto-upload
	 * off it shows "0/0". Any exception, such as missing extras, is swallowed.
	 */
	class UploadStatusReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			try{
				upload_total = "" + bundle.getInt("upload_total");
				upload_amount = "" + bundle.getInt("upload_amount");
				upload_status = bundle.getInt("upload_status");
				
				String text = upload_amount + "/" + upload_total;
				
				if (!photo_upload){
					upload_icon.setImageResource(R.drawable.upload_go);
					upload_info.setText("0/0");
				}else{
					//上傳圖示狀態
					if (upload_status == 1){	//上傳中
						upload_icon.setImageResource(R.drawable.upload_pause);
					}else{
						upload_icon.setImageResource(R.drawable.upload_go);
					}
					
					upload_info.setText(text);
				}
			}catch(Exception e){
				
			}
		}
	}
	
	private void initTransferController(){
		TransferController.newInstance();
	}
	
	private void loadMyFavorites(){
		MyFavoriteList.newInstance();
		MyFavoriteList.refresh();
	}
	
	/**
	 * Builds the two exit dialogs on demand for showDialog; any other id returns null.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch(id) {
        case EXIT_APP:    
            dialog = createExitDialog(R.string.exit_desc);
            break;
        case EXIT_TRANS_APP:
        	dialog = createExitDialog(R.string.exit_trans_desc);
        	break;
        }
        
        return dialog;
    }
	
	/**
	 * The two exit dialogs differ only in their message; cancel does nothing.
	 */
	private Dialog createExitDialog(int messageID){
		return new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_menu_help)
		.setTitle(R.string.exit_app_title)
		.setMessage(messageID)
		.setNegativeButton(R.string.alert_dialog_cancel, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						/* User clicked Cancel */
						/* Nothing will be done */
					}
				}
		)
		.setPositiveButton(R.string.alert_dialog_confirm, 
				new DialogInterface.OnClickListener() {
					// Confirm tears down in this order: stop playback, release the transfer
					// controller and favourites list, drop this activity from ViewManager, stop
					// CyvaToService, then finish.
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked OK so do some stuff */
						stop_music();
						
						TransferController.release();
						MyFavoriteList.releaseInstance();
						ViewManager.unRegister(CyvaTo.this);
						
						getApplicationContext().stopService(new Intent(CyvaTo.this, CyvaToService.class));
						
						before_close();
						finish();
					}
				}
		)
		.create();
	}
	
	public void before_close(){
	}
	
	/**
	 * Sends PLAYER_STOP only when the last player broadcast reported playing or paused.
	 * current_status starts at PLAYER_STOP, so nothing is sent if no broadcast has arrived.
	 */
	private void stop_music(){
		try{
			if (current_status == PlayerService.PLAYER_PLAY || current_status == PlayerService.PLAYER_PAUSE){
				Log.i(tag, "停止音樂播放");
				command_sender(PlayerService.PLAYER_STOP);
			}
		}catch(Exception e){
			Log.w(tag, "停止音樂失敗, " + e.getMessage());
		}
	}
	
	/**
	 * Opens the file browser, passing the current site's credentials and list settings from
	 * CyvaToSiteInfo as extras.
	 */
	private void loginSite(){
		Intent siteIntent = new Intent(CyvaTo.this, ResourceList.class);
		Bundle bundle = new Bundle();
		bundle.putString("PhoneNum", CyvaToSiteInfo.PHONE_NUM);
		bundle.putString("Url", CyvaToSiteInfo.URL);
		bundle.putString("Username", CyvaToSiteInfo.USERNAME);
		bundle.putString("Password", CyvaToSiteInfo.PASSWORD);
		bundle.putString("Id", CyvaToSiteInfo.ID);
		bundle.putBoolean("Animation", CyvaToSiteInfo.ANIMATION_STATE);
		bundle.putInt("Sort", CyvaToSiteInfo.LIST_SORT);
		siteIntent.putExtras(bundle);
		startActivity(siteIntent);
	}
	
	/**
	 * Each focus listener paints its tile's frame orange while the button has focus and white
	 * otherwise.
	 */
	private Button.OnFocusChangeListener 
			resourceListBtnFocusListener = new Button.OnFocusChangeListener()
	 		{
	 			@Override
	 			public void onFocusChange(View v, boolean hasFocus) {
	 				if (hasFocus){  
	 					frame_file.setBackgroundResource(R.drawable.orange_piece);
	 				}  
	 				else{
	 					frame_file.setBackgroundResource(R.drawable.white_piece);
	 				}
	 			}
			};
			
	private Button.OnFocusChangeListener 
			myFavoriteBtnFocusListener = new Button.OnFocusChangeListener()
	 		{
	 			@Override
	 			public void onFocusChange(View v, boolean hasFocus) {
	 				if (hasFocus){  
	 					frame_favorite.setBackgroundResource(R.drawable.orange_piece);
	 				}  
	 				else{
	 					frame_favorite.setBackgroundResource(R.drawable.white_piece);
	 				}
	 			}
			};

	private Button.OnFocusChangeListener 
			playlistBtnFocusListener = new Button.OnFocusChangeListener()
	 		{
	 			@Override
	 			public void onFocusChange(View v, boolean hasFocus) {
	 				if (hasFocus){  
	 					frame_playlist.setBackgroundResource(R.drawable.orange_piece);
	 				}  
	 				else{
	 					frame_playlist.setBackgroundResource(R.drawable.white_piece);
	 				}
	 			}
			};
			
	/**
	 * The settings tile, like the message center tile, goes back to pop_bg instead of white and
	 * also swaps its button image.
	 */
	private Button.OnFocusChangeListener
			settingBtnFocusListener = new Button.OnFocusChangeListener()
	 		{
	 			@Override
	 			public void onFocusChange(View v, boolean hasFocus) {
	 				if (hasFocus){  
	 					frame_setting.setBackgroundResource(R.drawable.orange_piece);
	 					settingBtn2.setImageResource(R.drawable.grid_select);
	 				}  
	 				else{
	 					frame_setting.setBackgroundResource(R.drawable.pop_bg);
	 					settingBtn2.setImageResource(R.drawable.grid_backup);
	 				}
	 			}
			};
			
	private Button.OnFocusChangeListener 
			groupshareBtnFocusListener = new Button.OnFocusChangeListener()
	 		{
	 			@Override
	 			public void onFocusChange(View v, boolean hasFocus) {
	 				if (hasFocus){  
	 					frame_groupshare.setBackgroundResource(R.drawable.orange_piece);
	 				}  
	 				else{
	 					frame_groupshare.setBackgroundResource(R.drawable.white_piece);
	 				}
	 			}
			};
	
	private Button.OnFocusChangeListener 
			mediawizardBtnFocusListener = new Button.OnFocusChangeListener()
	 		{
	 			@Override
	 			public void onFocusChange(View v, boolean hasFocus) {
	 				if (hasFocus){  
	 					frame_media_wizard.setBackgroundResource(R.drawable.orange_piece);
	 				}  
	 				else{
	 					frame_media_wizard.setBackgroundResource(R.drawable.white_piece);
	 				}
	 			}
			};
			
	private Button.OnFocusChangeListener 
			UdriveBtnFocusListener = new Button.OnFocusChangeListener()
	 		{
	 			@Override
	 			public void onFocusChange(View v, boolean hasFocus) {
	 				if (hasFocus){  
	 					frame_udrive.setBackgroundResource(R.drawable.orange_piece);
	 				}  
	 				else{
	 					frame_udrive.setBackgroundResource(R.drawable.white_piece);
	 				}
	 			}
			};
	
	private Button.OnFocusChangeListener 
			mcBtnFocusListener = new Button.OnFocusChangeListener()
	 		{
	 			@Override
	 			public void onFocusChange(View v, boolean hasFocus) {
	 				if (hasFocus){  
	 					frame_message_center.setBackgroundResource(R.drawable.orange_piece);
	 					MessageCenterBtn.setImageResource(R.drawable.msg_icon_btnnn_select);
	 				}  
	 				else{
	 					frame_message_center.setBackgroundResource(R.drawable.pop_bg);
	 					MessageCenterBtn.setImageResource(R.drawable.msg_icon_btnnn);
	 				}
	 			}
			};
			
	/**
	 * Favourites need mounted external storage; without it, noSDDialog explains why nothing opens.
	 */
	private Button.OnClickListener 
					myFavoriteBtnClickListener = new Button.OnClickListener() {
						@Override
						public void onClick(View v){
							if (isSDExist()){
								Log.d(tag, "favorite sd 檢查通過");
								Intent favoritesActivityIntent = new Intent(CyvaTo.this, FavoriteActivity.class);
						    	startActivity(favoritesActivityIntent);
							}else{
								noSDDialog();
							}
						}
					};
			
	/**
	 * account_check blocks until the login attempts finish, and only a successful login opens the
	 * browser.
	 */
	private Button.OnClickListener 
			resourceListBtnClickListener = new Button.OnClickListener() {
				@Override
				public void onClick(View v){		
					if (account_check())
						loginSite();	
			    }
			};
	
	private Button.OnClickListener 
				historyBtnClickListener = new Button.OnClickListener() {
					@Override
					public void onClick(View v){
						progressDialog = ProgressDialog.show(CyvaTo.this, 
					 			getString(R.string.msg_progress_loading), 
					 			getString(R.string.msg_progress_login), 
					 			true, false);
						// The progress dialog is dismissed right after it is shown. The worker
						// thread then starts Historylistfile and sleeps five seconds, which holds
						// up nothing on the UI thread.
						progressDialog.dismiss();
						
						
						new Thread(new Runnable() {
							@Override
							public void run() {
								Intent historyActivityIntent = new Intent(CyvaTo.this, Historylistfile.class);
						    	startActivity(historyActivityIntent);
						    	try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
					
							}
						}).start();
					}
			};
			
	/**
	 * Measures the screen first so popup can size itself, then toggles the menu.
	 */
	private Button.OnClickListener 
		settingBtnClickListener = new Button.OnClickListener() {
			@Override
			public void onClick(View v){
				getRes();
				popup();
			}
		};
	
	private PopupWindow popup = null;
	private void popup(){
		// Converts 5 dp to pixels and passes it as the vertical offset below the button; at
		// density 2.0 this is 10 px.
		int xoffset = (int) (5 * screen_density);
		
		// The menu is built only on the first tap; later taps just show or hide it.
		if (popup == null){
			//顯示用就好
			View popview = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pop, null);
			popview.setBackgroundColor(0x00FFFFFF);
			
			ListView lv = (ListView) popview.findViewById(R.id.poplist);
			ArrayList<String> list = new ArrayList<String>();
			ArrayList<Integer> icon_list = new ArrayList<Integer>();
			
			// Labels and icons are paired by index, so both lists must keep the same order and
			// length.
			list.add(getResources().getString(R.string.cyvato_contact_btn_label));
			icon_list.add(R.drawable.ic_contact_manager);
			
			list.add(getResources().getString(R.string.cyvato_sharemanager_btn_label));
			icon_list.add(R.drawable.ic_groupshare_manager);
			
			list.add(getResources().getString(R.string.short_link_label));
			icon_list.add(R.drawable.ic_shortlink_manager);
			
			list.add(getResources().getString(R.string.history_view));
			icon_list.add(R.drawable.ic_recent);
			
			list.add(getResources().getString(R.string.recycle_label));
			icon_list.add(R.drawable.ic_recycle_manager);
			
			list.add(getResources().getString(R.string.channel_selector_label));
			icon_list.add(R.drawable.ic_uchannel);
			
			list.add(getResources().getString(R.string.eBook));
			icon_list.add(R.drawable.main_ebook);
			
			list.add(getResources().getString(R.string.settings_label));
			icon_list.add(R.drawable.ic_setting);
			
			//默認顯示的圖示
			ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
			for (int i=0; i<list.size(); i++){
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("ICON", icon_list.get(i));
				item.put("TITLE", list.get(i));
				items.add(item);
			}
			
			MenuIconAdapter adapter = new MenuIconAdapter(CyvaTo.this, items);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(lvItemClick);
			
			// Half the screen width once getRes has run, for example 540 px on a 1080 px screen,
			// and 300 px otherwise.
			int width = 300;
			if (screen_width != 0)
				width = screen_width/2;
			
			popup = new PopupWindow(popview, width, LayoutParams.WRAP_CONTENT, true);
			//有背景圖的做法
			popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_bg));
			popup.showAsDropDown(settingBtn2, 0, xoffset);
		}else{
			if (popup.isShowing())
				popup.dismiss();
			else
				popup.showAsDropDown(settingBtn2, 0, xoffset);
		}
		
	}
	
	int ID = 5566;
	/**
	 * Posts a simulated progress notification under id 0: 21 steps from 0 to 100 in fives, one
	 * second apart. The finished state is then posted under ID, so it appears as a separate
	 * notification.
	 */
	private void test(){
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    mBuilder = new NotificationCompat.Builder(this);
	    mBuilder.setContentTitle("Picture Download")
	        .setContentText("Download in progress")
	        .setSmallIcon(R.drawable.grid);
		 
	    new Thread(new Runnable() {
	        @Override
	        public void run() {
	           
	            for (int incr = 0; incr <= 100; incr+=5) {
	                mBuilder.setProgress(100, incr, false);
	                mNotifyManager.notify(0, mBuilder.build());
	                
	                try {
	                    // Sleep for 1 second
	                    Thread.sleep(1*1000);
	                } catch (InterruptedException e) {
	                    Log.d("CyvaTo", "sleep failure");
	                }
	            }
	            // When the loop is finished, updates the notification
	            //如果 id 是一樣的就會覆蓋...
	            //用一個全域變數去記錄 id 就可以將 notification 留在系統上
	            mBuilder.setContentText("Download complete")
	            // Removes the progress bar
	                    .setProgress(0,0,false);
	            mNotifyManager.notify(ID, mBuilder.build());
	        }
	    }).start(); 
	}
	
	/**
	 * Routes each click by comparing the clicked title with the same string resources used to
	 * build the menu. The server-backed entries require account_check first, and the popup is
	 * dismissed after any item.
	 */
	private AdapterView.OnItemClickListener lvItemClick = new AdapterView.OnItemClickListener(){
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HashMap<String, Object> item = (HashMap<String, Object>) parent.getAdapter().getItem(position);
			String res = item.get("TITLE") + "";
			
			if (getResources().getString(R.string.history_view).equals(res)){
				Intent historyActivityIntent = new Intent(CyvaTo.this, Historylistfile.class);
		    	startActivity(historyActivityIntent);
			}else if (getResources().getString(R.string.settings_label).equals(res)){
				showSettingsActivity();
			}else if (getResources().getString(R.string.cyvato_contact_btn_label).equals(res)){
				if (account_check())
					showContactManagerActivity();
			}else if (getResources().getString(R.string.cyvato_sharemanager_btn_label).equals(res)){
				if (account_check())
					showShareManagerActivity();
			}else if (getResources().getString(R.string.recycle_label).equals(res)){
				if (account_check())
					showRecycleActivity();
			}else if (getResources().getString(R.string.short_link_label).equals(res)){
				if (account_check())
					showShortLinkManagerActivity();
			}else if (getResources().getString(R.string.channel_selector_label).equals(res)){
				showChannelActivity();
			}else if (getResources().getString(R.string.eBook).equals(res)){
				showEBookActivty();
			}else if (getResources().getString(R.string.message_center_label).equals(res)){
				showMessageActivity();
			}
			
			if (popup.isShowing())
				popup.dismiss();
		}
	};
	
	private View.OnClickListener 
				playlistBtnCLickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPlaylistActivity();
					}
			};
	
	private Handler myThreadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			progressDialog.dismiss();
		}
	};
	
	//認證完成後通知
	private Handler auth_handler = new Handler(){
		// Receives the test-login result sent from ShowAuthDialog's worker. It closes the wait
		// dialog and shows a toast with the result; on success it sends CyvaToService the
		// "renew_pw" command.
		@Override
		public void handleMessage(Message m){
			if (waitDialog != null && waitDialog.isShowing())
				waitDialog.dismiss();
			
			Bundle status = new Bundle();
			status = m.getData();
			boolean login_status = status.getBoolean("login_status");
			if (!login_status){
				Toast.makeText(CyvaTo.this, "登入失敗...", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(CyvaTo.this, "登入成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.putExtra("cmd", "renew_pw");
				intent.setClass(CyvaTo.this, CyvaToService.class);
				startService(intent);
			}
		}
	};
	
	//notify test
	private Handler notify_handler = new Handler(){
		// Each message from notify_test redraws the download notification with its count and
		// amount.
		@Override
		public void handleMessage(Message m){
			Bundle status = new Bundle();
			status = m.getData();
			int amount = status.getInt("amount");
			int count = status.getInt("count");	/* 開始時為 0 */
			
			notification(count, amount);
		}
	};
	
	/**
	 * A fixed id, so each notification() call replaces the previous notification instead of adding
	 * another.
	 */
	int notifyID = 55666;
	
	/**
	 * Each of the three manager screens returns through onActivityResult under SETTINGS_MANAGER.
	 */
	private void showShortLinkManagerActivity(){
		Intent intent = new Intent(CyvaTo.this, ShortLinkManager.class);
		startActivityForResult(intent, SETTINGS_MANAGER);
	}
	
	private void showContactManagerActivity(){
		Intent intent = new Intent(CyvaTo.this, ContactManager.class);
		startActivityForResult(intent, SETTINGS_MANAGER);
	}
	
	private void showShareManagerActivity(){
		Intent intent = new Intent(CyvaTo.this, ShareManager.class);
		startActivityForResult(intent, SETTINGS_MANAGER);		
	}
	
	/**
	 * The folder shortcuts open ResourceList with the folder path as the intent data; this one
	 * uses "/GroupShared/".
	 */
	private void showGroupShareActivity(){
		Intent groupshareActivityIntent = new Intent();
    	Uri resourceUri = Uri.parse("/GroupShared/");
    	groupshareActivityIntent.setData(resourceUri);
        groupshareActivityIntent.setClass(CyvaTo.this, ResourceList.class);
        startActivity(groupshareActivityIntent);
	}
	
	private void showMediaWizardActivity(){
		Intent mediawizardActivityIntent = new Intent();
    	Uri resourceUri = Uri.parse("/MediaWizard/");
    	mediawizardActivityIntent.setData(resourceUri);
        mediawizardActivityIntent.setClass(CyvaTo.this, ResourceList.class);
        startActivity(mediawizardActivityIntent);
	}
	
	private void showUDriveActivity(){
		Intent udriveActivityIntent = new Intent();
    	Uri resourceUri = Uri.parse("/U-Drive/");
    	udriveActivityIntent.setData(resourceUri);
        udriveActivityIntent.setClass(CyvaTo.this, ResourceList.class);
        startActivity(udriveActivityIntent);
	}
	
	private void showRecycleActivity(){
		Intent intent = new Intent(CyvaTo.this, RecycleManagerEX.class);
		startActivity(intent);
	}
	
	/**
	 * finish only schedules the close, so the new screen still starts. The message center, channel
	 * selector and eBook screens replace the dashboard rather than stacking on top of it.
	 */
	private void showMessageActivity(){
		Intent intent = new Intent(CyvaTo.this, MessageCenter.class);
		finish();
		startActivity(intent);
	}
	
	private void showChannelActivity(){
		Intent intent = new Intent(CyvaTo.this, ChannelSelector.class);
		finish();
		startActivity(intent);
	}
	
	/**
	 * Passes the current sort, animation, user and phone values; the changed sort and animation
	 * values come back through onActivityResult.
	 */
	private void showSettingsActivity(){
		Intent intent = new Intent(CyvaTo.this, SettingsView.class);
		intent.putExtra("Sort", CyvaToSiteInfo.LIST_SORT);
		intent.putExtra("Animation", CyvaToSiteInfo.ANIMATION_STATE);
		intent.putExtra("Username", CyvaToSiteInfo.USERNAME);
		intent.putExtra("PhoneNum", CyvaToSiteInfo.PHONE_NUM);
		startActivityForResult(intent, SETTINGS_MANAGER);
	}
	
	/**
	 * Needs mounted external storage, and passes an empty last_time_playlist_path to Playlists.
	 */
	private void showPlaylistActivity(){
		if (isSDExist()){
			Log.d(tag, "playlist sd 檢查通過");
			Bundle bundle = new Bundle();
			bundle.putString("last_time_playlist_path", "");
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(CyvaTo.this, Playlists.class);
			startActivity(intent);
		}else{
			noSDDialog();
		}
	}
	
	/**
	 * Returns early only for a cancelled result with no intent; a cancelled result that carries
	 * data is still applied.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if ((resultCode == RESULT_CANCELED) && (data == null))
			return;
		
		switch (requestCode){
			case SETTINGS_MANAGER:
				// The Sort extra, default 0, becomes a SiteEnum sort type. Together with the
				// Animation flag, default true, it is stored both in CyvaToSiteInfo and per site
				// through SettingsInfo.
				SettingsInfo settings = new SettingsInfo(CyvaToSiteInfo.ID);
				SiteEnum.ListSortType sort = SiteEnum.toSortType(data.getIntExtra("Sort", 0));
				boolean aniState = data.getBooleanExtra("Animation", true);
				CyvaToSiteInfo.ANIMATION_STATE = aniState;
				
				CyvaToSiteInfo.LIST_SORT = sort.toInt();
				settings.updateSortType(sort);
				settings.updateAnimationState(aniState);
				break;
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Returning true consumes the key. HOME sets homeKeyPressed and opens the home screen, BACK
	 * shows the exit dialog instead of closing, SEARCH is swallowed, and every other key gets the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean ret = true;
		
		switch (keyCode){
		case KeyEvent.KEYCODE_HOME:
			homeKeyPressed = true;
			
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			break;
		case KeyEvent.KEYCODE_BACK:
			DataBaseHelper db = DataBaseHelper.getInstance();
			showExitDialog();
			break;
			
		case KeyEvent.KEYCODE_SEARCH:
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		
		return ret;
	}
	
	/**
	 * Reads the published version number and compares it with the installed version code of the
	 * package named below. If the published number is higher and the dashboard is still
	 * registered, it posts showUpdate to the UI thread; any failure is only logged.
	 */
	private Thread checkUpdate = new Thread(){
		public void run(){
			try {
				URL updateURL = new URL("http://updates.example/version/update_phone.txt");
		        URLConnection conn = updateURL.openConnection();
		        InputStream is = conn.getInputStream();
		        BufferedInputStream bis = new BufferedInputStream(is);
		        ByteArrayBuffer baf = new ByteArrayBuffer(50);
		        
		        int current = 0;
		        // Reads the whole reply byte by byte into a buffer that starts at 50 bytes and
		        // grows as needed.
		        while((current=bis.read())!=-1){
		        	baf.append((byte)current);
		        }   
		        /* Convert the Bytes read to a String. */
		        String s = new String(baf.toByteArray());
		        int curVersion = getPackageManager().getPackageInfo("com.cyvato.android", 0).versionCode;
		        // The reply must contain only digits. Integer.valueOf throws on anything else,
		        // including a trailing newline, and the catch then skips the dialog.
		        int newVersion = Integer.valueOf(s);
		        		        
		        if (newVersion > curVersion){
		        	if (ViewManager.contains(tag))
		        		mHandler.post(showUpdate);	
		        }
		    } catch (Exception e) {
		        Log.i("Web Excepiton", e.getMessage());
		    }
		}
	};
	
	/**
	 * Yes opens this app's store page; No only closes the dialog.
	 */
	private Runnable showUpdate = new Runnable(){
		public void run(){
			new AlertDialog.Builder(CyvaTo.this)
				.setTitle(R.string.New_version_title)
				.setMessage(getResources().getString(R.string.New_version) + "\n\n" 
							+ getResources().getString(R.string.enter_android_market))
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.cyvato.school.tcpa"));
						startActivity(intent);
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				})
				.show();
		}
	};
	
	/**
	 * Adds a single Exit item, which onOptionsItemSelected routes to showExitDialog.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_FINISH, 0, getResources().getString(R.string.menu_exit)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return true;
    }
	
	//（2）prepare menu時呼叫
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
 
    }
	
	/**
	 * Both branches set R.layout.main and let Android pick the resource for the new orientation.
	 * They re-fetch views, re-attach listeners and redraw the stored values without refetching.
	 * The receivers keep working because they write to fields that init has just refreshed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			//需要替換成側放模式
			setContentView(R.layout.main);
			//重取元件
			init();
			//重設監聽
			setlistener();
			//顯示資料
			display_data_land();
		}else{
			//需要替換成正放模式
			setContentView(R.layout.main);
			init();
			setlistener();
			display_data();
		}
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Lists the sort options with the first one checked. Picking one only shows a toast and closes
	 * the dialog; no sort setting is written.
	 */
	private void showSortDialog(){
		AlertDialog.Builder b2 = new AlertDialog.Builder(this);
		final String[] items = getResources().getStringArray(R.array.file_list_sort_option);
		int checkedItem = 0;
		
		b2.setCancelable(true);
		final AlertDialog dialog = b2.create();
		
		View alertView = LayoutInflater.from(this).inflate(R.layout.sort_dialog, null);
		ListView lv = (ListView) alertView.findViewById(R.id.sortlist);
		SingleChoiceAdapter adapter = new SingleChoiceAdapter(this, items, checkedItem);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String item = (String) parent.getAdapter().getItem(position);
				RadioButton button = (RadioButton) view.findViewById(R.id.radio);
				Toast.makeText(CyvaTo.this, "select " + item, Toast.LENGTH_SHORT).show();
			
				dialog.dismiss();
			}
		});
		
		dialog.setView(alertView, 0, 0, 0, 0);
		dialog.show();
	}
	
	/**
	 * Registration completes asynchronously, so the id read right after register may still be
	 * empty. An existing id is only logged.
	 */
	private void regGCM(){
		String ProjectID = "GCM_SENDER_ID";
		String tag = "gcm";
		try {
			GCMRegistrar.checkDevice(CyvaTo.this);
			GCMRegistrar.checkManifest(CyvaTo.this);
			String regId = GCMRegistrar.getRegistrationId(CyvaTo.this);
			if ("".equals(regId)){
				Log.d(tag, "嘗試註冊...");
				GCMRegistrar.register(CyvaTo.this, ProjectID);		//SENDER_ID 就是之前申辦的 ProjectID
				regId = GCMRegistrar.getRegistrationId(CyvaTo.this);
				Log.d(tag, "註冊結束");
			}else{
				Log.d(tag, "已註冊");
				Log.d(tag, "regId = " + regId);
			}
		} catch (Exception e) {
			Log.w(tag, "註冊 gcm 失敗, " + e.getMessage());
		}
	}
	
	/**
	 * Unregisters only when an id exists, then logs the resulting state.
	 */
	private void unRegGCM(){
		try {
			String regId = GCMRegistrar.getRegistrationId(CyvaTo.this);
			//沒註冊直接叫 unreg 也不會有任何錯誤, 但最好還是判斷一下
			if (!"".equals(regId)){
				GCMRegistrar.unregister(CyvaTo.this);
				boolean regStatus = GCMRegistrar.isRegistered(CyvaTo.this);
				Log.d(tag, "regStatus = " + regStatus);
			}
		} catch (Exception e) {
			Log.w(tag, "取消註冊失敗, " + e.getMessage());
		}
	}
	
	/**
	 * Shows the current registration state, with buttons that call regGCM and unRegGCM.
	 */
	private void showGCMDialog(){
		boolean status = false;
		try {
			status = GCMRegistrar.isRegistered(CyvaTo.this);
		} catch (Exception e1) {
			Log.w(tag, "");
		}
		
		AlertDialog.Builder b2 = new AlertDialog.Builder(this);	
		b2.setTitle("GCM test");
		b2.setMessage("GCM reg / unreg test" + "\n" + "regStatus = " + status);
		
		b2.setPositiveButton("reg", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				regGCM();
			}
		});
		
		b2.setNegativeButton("unreg", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				unRegGCM();
			}
		});
		
		AlertDialog dialog = b2.create();
		dialog.show();
	}
	
	/**
	 * A random id makes each call add a new notification rather than replace one, and the id
	 * doubles as its title. Tapping opens MessageDialogActivity and removes the notification.
	 */
	private void showNotification(Context context, String msg){
		Random ran = new Random();
		int id = ran.nextInt();
		
		Intent intent = new Intent();
		intent.setClass(context, MessageDialogActivity.class);
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		
		NotificationCompat.Builder b3 = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.icon)
			.setContentTitle(id + "")
			.setContentText(msg);
		b3.setContentIntent(contentIntent);
		b3.setAutoCancel(true);
		NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		nm.notify(id, b3.build());
	}
	
	/**
	 * Menu.FIRST, which is 1.
	 */
	private final static int MENU_FINISH = Menu.FIRST;
	@Override
	//（3）事件處理
    public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case MENU_FINISH:
				showExitDialog();
				break;
		}
	
		return true;
    }
	
	/**
	 * The true argument makes the progress indeterminate, so the 100 and 20 values are not drawn.
	 * The fixed id 333 makes each call replace the previous notification.
	 */
	private void showNotification(){
		Intent emptyIntent = new Intent();
		final int NOT_USED = 293045;
		PendingIntent pendingIntent = PendingIntent.getActivity(this, NOT_USED, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
			.setProgress(100, 20, true)
			.setSmallIcon(R.drawable.notification_icon)
			.setContentInfo("this is info")
			.setContentTitle("this is title")
			.setContentText("how do you turn this on")
			.setContentIntent(pendingIntent)
			;
		
		int notifyID = 333;
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(notifyID, builder.build());
	}

	/**
	 * upload_status starts at 1, so a tap before any broadcast arrives sends UPLOAD_PAUSE; the
	 * counter strings start empty.
	 */
	UploadStatusReceiver upload_receiver = null;
	String upload_total = "", upload_amount = "";
	int upload_status = 1;
	/**
	 * Starts as PLAYER_STOP, so the first play tap sends PLAYER_RESTORE. The playlist fields stay
	 * empty until the player broadcasts them.
	 */
	int current_status = PlayerService.PLAYER_STOP;
	String playlist_path = "", playlist_name = "", song_title = "";
	PlayerReceiver receiver = null;
	/**
	 * Handles the player's "progress-sso" broadcasts: stores status, song and playlist, and
	 * switches the play button between its pause and play images.
	 */
	class PlayerReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			try{
				current_status = bundle.getInt("playback_status");
				song_title = bundle.getString("song_title");
				playlist_path = bundle.getString("playlist_path");
				playlist_name = bundle.getString("playlist_name");
				
				if (current_status == PlayerService.PLAYER_PLAY)
					main_play.setImageResource(R.drawable.playback_pause_mini_selector);
				else
					main_play.setImageResource(R.drawable.playback_play_mini_selector);
				
			}catch(Exception e){
				
			}
		}
	}
	
	private View.OnClickListener mainPlaylistClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showPlaylistActivity();
		}
	};
	
	private View.OnClickListener mainPrevClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (current_status == PlayerService.PLAYER_PLAY){
				command_sender(PlayerService.PLAYER_PREVIOUS);
			}
		}
	};
	
	/**
	 * STOP sends RESTORE, both PAUSE and PLAY send PLAYER_PAUSE, and any other status sends -1.
	 */
	private View.OnClickListener mainPlayClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			int cmd = -1;
			if (current_status == PlayerService.PLAYER_STOP)
				cmd = PlayerService.PLAYER_RESTORE;
			else if (current_status == PlayerService.PLAYER_PAUSE){
				cmd = PlayerService.PLAYER_PAUSE;
			}else if (current_status == PlayerService.PLAYER_PLAY){
				cmd = PlayerService.PLAYER_PAUSE;
			}
			
			command_sender(cmd);
		}
	};
	
	private View.OnClickListener mainNextClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (current_status == PlayerService.PLAYER_PLAY){
				command_sender(PlayerService.PLAYER_NEXT);
			}
		}
	};
	
	/**
	 * Opens PlayNow only when both playlist path and name are non-empty. Before any player
	 * broadcast both are empty, so nothing opens.
	 */
	private View.OnClickListener mainPlaynowClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Log.d(tag, "path = " + playlist_path);
			Log.d(tag, "name = " + playlist_name);
			
			if (!"".equals(playlist_path) && !"".equals(playlist_name)){
				Bundle bundle = new Bundle();
				bundle.putString("playlist_path", playlist_path);
				bundle.putString("playlist_name", playlist_name);
				
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(CyvaTo.this, PlayNow.class);
				startActivity(intent);
			}
		}
	};
	
	/**
	 * Registers the player and upload receivers. onPause unregisters both, and since the screen
	 * finishes there, each instance does this once.
	 */
	private void reg(){
		receiver = new PlayerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.progress-sso");
		registerReceiver(receiver, filter);
		
		upload_receiver = new UploadStatusReceiver();
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("android.intent.action.upload-sso");
		registerReceiver(upload_receiver, filter2);
		Log.i(tag, "註冊監聽器");
	}
	
	/**
	 * Every command carries the fixed "dummy" playlist extras and song index 0 alongside cmd.
	 */
	private void command_sender(int cmd){
		Intent intent = new Intent();
		intent.putExtra("cmd", cmd);
		//播放服務需要帶入預設值
		intent.putExtra("playlist_name", "dummy");
		intent.putExtra("playlist_path", "dummy");
		intent.putExtra("song_index", 0);
		intent.setClass(CyvaTo.this, PlayerService.class);
		startService(intent);
	}
	
	/**
	 * Commands reach PhotoUploader as the "cmd" int extra of a service start.
	 */
	private void photo_cmd_sender(int cmd){
		Intent intent = new Intent(CyvaTo.this, PhotoUploader.class);
		Bundle bundle = new Bundle();
		bundle.putInt("cmd", cmd);
		intent.putExtras(bundle);
		startService(intent);
	}
	
	/**
	 * Returns whether the stored credentials can log in, blocking the calling UI thread on join
	 * while a worker makes up to two tries; for example, false then true returns true after two
	 * round trips. On failure, SiteCheck decides between the password dialog and a network toast.
	 * Offline, it shows the toast and returns false.
	 */
	private boolean account_check(){
		boolean login_status = false;
		boolean connect = isConnection();
		Log.v(tag, "connected ? " + connect);
		if (connect){
			final WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
			// The login goes to the server, which the UI thread may not do, so a worker makes the
			// tries; the caller rests on the result, so this waits for it.
			final boolean[] status = {login_status};
			Thread login = new Thread(new Runnable() {
				public void run() {
					int retry = 0;
					// Stops at the first success, so at most two logins are made.
					while(retry < 2 && !status[0]){
						status[0] = mani.login();
						retry++;
					}
				}
			});
			login.start();
			try {
				login.join();
			} catch (InterruptedException e) {
				Log.w(tag, "login interrupted, " + e.getMessage());
			}
			login_status = status[0];
			
			if (!login_status){
				SiteCheck task = new SiteCheck();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "" + login_status);
			}
			
		}else{
			Toast.makeText(CyvaTo.this, "請檢查網路連線", Toast.LENGTH_SHORT).show();
		}
		
		return login_status;
	}
	
	private void showEBookActivty(){
		Intent intent = new Intent(CyvaTo.this, EBookActivity.class);
		finish();
		startActivity(intent);
	}
	
	/**
	 * Runs site_check off the UI thread. The failed login state arrives as the string "false" and
	 * is parsed back into a boolean.
	 */
	class SiteCheck extends AsyncTask<String, String, String>{
		boolean login_status = false;
		boolean status = false;
		
		@Override
		protected void onPreExecute(){
			
		}
		
		@Override
		protected String doInBackground(String... arg) {
			login_status = Boolean.parseBoolean(arg[0]);
			status = site_check();
			return null;
		}
		
		@Override
		public void onPostExecute(String result){
			// The password dialog appears only when the portal answers but the login failed;
			// otherwise the toast blames the network.
			if (status && !login_status){
				ShowAuthDialog();
			}else{
				Toast.makeText(CyvaTo.this, "請檢查網路連線", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Requests ok.html under PORTAL_URI through HttpToolkit and counts 200 or 401 as reachable,
	 * since a 401 still means the server answered.
	 */
	private boolean site_check(){
		boolean status = false;
		
		String url = CyvaToEnv.PORTAL_URI + "/ok.html";
		
		HttpToolkit tk = new HttpToolkit();
		String resp = tk.trustAllHost(url);
		int r = tk.statusCode;
		
		Log.w("debug_tag", "trust, statusCode= " + r);
		Log.w("debug_tag", "resp = " + resp);
		
		if (r == 200 || r == 401)
			status = true;
		
		return status;
	}
	
	/**
	 * Lets the user retry with a new password, unlink the device, or cancel. Each button hides the
	 * keyboard before acting.
	 */
	private void ShowAuthDialog(){
		AlertDialog.Builder b2 = new AlertDialog.Builder(CyvaTo.this);
		View alertView = LayoutInflater.from(CyvaTo.this).inflate(R.layout.re_auth_dialog, null);
		
		b2.setView(alertView);
		final AlertDialog alert = b2.create(); 
		alert.setCancelable(true);
		
		final EditText pw_edit = (EditText) alertView.findViewById(R.id.pw_edit);
		Button loginBtn = (Button) alertView.findViewById(R.id.loginBtn);
		Button changeBtn = (Button) alertView.findViewById(R.id.changeBtn);
		Button cancelBtn = (Button) alertView.findViewById(R.id.cancelBtn);
		
		loginBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close_kb(pw_edit);
				
				final String pw = pw_edit.getText() + "";
				waitDialog = ProgressDialog.show(CyvaTo.this, "", "驗證中...");
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The typed password replaces the stored one in the database and in
							// CyvaToSiteInfo before the test, so it stays in effect whatever the
							// result. The three-second pause comes before the test login.
							DataBaseHelper.getInstance().updatePassword(CyvaToSiteInfo.USERNAME, pw);
							CyvaToSiteInfo.PASSWORD = pw;
							Thread.sleep(3000);
							
							WebDavManipulate tester = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, pw);
							boolean login_status = tester.login();
							Log.d(tag, "login_status = " + login_status);
							
							Message m = new Message();
							Bundle data = new Bundle();
							
							data.putBoolean("login_status", login_status);
							m.setData(data);
							auth_handler.sendMessage(m);
							// The result goes to auth_handler on the UI thread. The dialog is
							// cancelled only on success, so the user can try again.
							if (login_status){
								alert.cancel();
							}
						} catch (Exception e) {
							Log.w(tag, "sleep failed, " + e.getMessage());
						}
					}
				}).start();
			}
		});
		
		changeBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close_kb(pw_edit);
				alert.cancel();
				unlinkConfirm();
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close_kb(pw_edit);
				alert.cancel();
			}
		});
		
		alert.show();
	}
	
	/**
	 * Asks for confirmation, then wipes the temporary files, the account tables, the local
	 * folders, the thumbnails, the playlists and the statistics snapshot. It then clears open
	 * views, resets CyvaToService and binds to it, so mServiceConnection opens LoginInfoView.
	 */
	private void unlinkConfirm(){
		new AlertDialog.Builder(this)
			.setTitle(R.string.unlink_device_title)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.unlink_device_tip)
			.setPositiveButton(R.string.alert_dialog_confirm, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try{
										File file = new File(LocalManipulate.newInstance().getTmpPath());
										if(file.exists())
											FileUtils.deleteTree(file);
										
										DataBaseHelper.getInstance().resetTransmissionAlertState();
										DataBaseHelper.getInstance().resetApplicarionSecurity();
										DataBaseHelper.getInstance().resetDomainInfo();
										DataBaseHelper.getInstance().deleteHistory();
										DataBaseHelper.getInstance().deleteAllSite();
										DataBaseHelper.getInstance().deleteFavorites();
										
										File cyvatoDir = new File(CyvaToEnv.CYVATO_LOCAL_DIR);
										if (cyvatoDir.exists())
											FileUtils.deleteFolder(new File(CyvaToEnv.CYVATO_LOCAL_DIR));
										
										// status reports only the most recent folder delete, and
										// keeps its earlier value when that folder is absent.
										boolean status = false;
										File cyvatoDir2 = new File(CyvaToEnv.THUMB_LOCATION);
										if (cyvatoDir2.exists())
											status = FileUtils.deleteFolder(new File(CyvaToEnv.THUMB_LOCATION));
										
										Log.w(tag, "刪除縮圖資料夾 " + status);
										
										File cyvatoDir3 = new File(CyvaToEnv.ABOX_PLAYLIST);
										if (cyvatoDir3.exists())
											status = FileUtils.deleteFolder(new File(CyvaToEnv.ABOX_PLAYLIST));
										
										Log.w(tag, "刪除播放清單資料夾 " + status);
										
										File sysInfo = new File(CyvaToEnv.CyvaTo_SYSINFO_PATH);
										if (sysInfo.exists())
											status = sysInfo.delete();
										Log.w(tag, "刪除系統資訊" + status);
										
									}catch(Exception e){
										Log.w(tag, "清除資料失敗, " + e.getMessage());
									}
									
									ViewManager.clearViews();
									resetService();
									getApplicationContext().bindService(new Intent(CyvaTo.this, CyvaToService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
								}
		})
		.setNegativeButton(R.string.alert_dialog_cancel, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}
		)
		.show();
	}
	
	/**
	 * Runs without confirmation when school_check reports the device is not authorised. It clears
	 * the same database tables as unlinkConfirm, deletes the temporary tree, the thumbnails and
	 * the snapshot, and ends with the same reset and rebind.
	 */
	private void unlink(){
		try{
			File file = new File(LocalManipulate.newInstance().getTmpPath());
			if(file.exists())
				FileUtils.deleteTree(file);
			
			DataBaseHelper.getInstance().resetTransmissionAlertState();
			DataBaseHelper.getInstance().resetApplicarionSecurity();
			DataBaseHelper.getInstance().resetDomainInfo();
			DataBaseHelper.getInstance().deleteHistory();
			DataBaseHelper.getInstance().deleteAllSite();
			DataBaseHelper.getInstance().deleteFavorites();
			
			File cyvatoDir = new File(CyvaToEnv.CYVATO_LOCAL_DIR);
			cyvatoDir.exists();
			
			boolean status = false;
			File cyvatoDir2 = new File(CyvaToEnv.THUMB_LOCATION);
			if (cyvatoDir2.exists())
				status = FileUtils.deleteFolder(new File(CyvaToEnv.THUMB_LOCATION));
			
			Log.w(tag, "刪除縮圖資料夾 " + status);
			
			File cyvatoDir3 = new File(CyvaToEnv.ABOX_PLAYLIST);
			cyvatoDir3.exists();
			status = false;
			
			Log.w(tag, "刪除播放清單資料夾 " + status);
			
			File sysInfo = new File(CyvaToEnv.CyvaTo_SYSINFO_PATH);
			if (sysInfo.exists())
				status = sysInfo.delete();
			Log.w(tag, "刪除系統資訊" + status);
			
		}catch(Exception e){
			Log.w(tag, "清除資料失敗, " + e.getMessage());
		}
		
		ViewManager.clearViews();
		resetService();
		getApplicationContext().bindService(new Intent(CyvaTo.this, CyvaToService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Sends the "reset" command through a service start.
	 */
	private void resetService(){
		Intent intent = new Intent();
		intent.putExtra("cmd", "reset");
		intent.setClass(CyvaTo.this, CyvaToService.class);
		startService(intent);
	}
	
	/**
	 * True as soon as any network reports CONNECTED. False when the manager or its list is null or
	 * no network is connected.
	 */
	private boolean isConnection(){
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null){
			NetworkInfo[] infos = cm.getAllNetworkInfo();
			if (infos != null){
				for (NetworkInfo networkInfo : infos){
					if (networkInfo.getState() == NetworkInfo.State.CONNECTED)
						return true;
				}
			}
		}
		
		return false;
	}
	
	private void close_kb(View v){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	/**
	 * Set by ShowAuthDialog's login button and dismissed by auth_handler.
	 */
	ProgressDialog waitDialog;
	
	//get notify test
	private void get_notify(){
		// Calls the message count and message list APIs on a worker thread; their return values
		// are not used here.
		new Thread(new Runnable() {
			@Override
			public void run() {
				CM4allAPI.getInstance().getMessageAmount();
				Log.v("debug_tag", "-----------------");
				CM4allAPI.getInstance().getAllMessages();
			}
		}).start();
	}
	
	/**
	 * Sends 100 progress updates 200 ms apart, about 20 seconds in all, through notify_handler to
	 * the UI thread.
	 */
	private void notify_test(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				int amount = 100;
				
				Message m = new Message();
				Bundle data = new Bundle();
				for (int i=0; i<amount; i++){
					try {
						Thread.sleep(200);
						data.putInt("amount", amount);
						data.putInt("count", i);
						m.setData(data);
						notify_handler.sendMessage(m);
					} catch (Exception e) {
						Log.w("debug_tag", "sleep failed, " + e.getMessage());
					}
				}
			}
		}).start();
	}
	
	/**
	 * Builds the notification with the deprecated Notification constructor and a custom
	 * RemoteViews layout: an indeterminate bar and "count/amount" text, such as 5/100.
	 */
	@SuppressWarnings("deprecation")
	private void notification(int count, int amount){		
		Notification notification = new Notification(R.drawable.icon_downloading, getText(R.string.notify_downloading), System.currentTimeMillis());
		notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_view_ex);		
		
		notification.contentView.setProgressBar(R.id.NotifyProgressBar, 100, 0, true);
		notification.contentView.setTextViewText(R.id.NotifyFileTextView, "測試測試測試" + ".rar");
		notification.contentView.setTextViewText(R.id.ProgressTextView, count + "/" + amount);		
		
		PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyID, null, 0);
		notification.contentIntent = pendingIntent;
		
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 		
		manager.notify(notifyID, notification);
	}
	
	/**
	 * Returns true when the cache folder does not exist; otherwise returns whatever deleteFolder
	 * reports.
	 */
	private boolean clearCacheDir(){
		boolean status = true;
		
		String path = CyvaToEnv.CACHE_DIR_PATH;
		Log.v("CyvaTo", "path = " + path);
		File file = new File(path);
		
		if (file.exists()){
			status = false;
			status = FileUtils.deleteFolder(file);
		    
			Log.w("CyvaTo", "刪除快取結果 " + status);
		}else{
			Log.v("CyvaTo", "資料夾不存在");
			status = true;
		}
		
		return status;
	}
	
	/**
	 * Creates an empty .nomedia file in the thumbnail and cache folders so Android's media scanner
	 * skips them. Both paths must end with a separator, because the file name is appended
	 * directly.
	 */
	private void NoMediaCheck(){
		File test = new File(CyvaToEnv.THUMB_LOCATION + ".nomedia");
		
		if (!test.exists()){
			try{
				Log.v("CyvaTo", "沒有 .nomedia 檔案, 建立一個");
				test.createNewFile();
			}catch(Exception e){
				Log.w("CyvaTo", e.getMessage());
			}
		}
		
		File test2 = new File(CyvaToEnv.CACHE_DIR_PATH + ".nomedia");
		if (!test2.exists()){
			try{
				Log.v("CyvaTo", "沒有 .nomedia 檔案, 建立一個");
				test2.createNewFile();
			}catch(Exception e){	
				Log.w("CyvaTo", e.getMessage());
			}
		}
	}
	
	/**
	 * Chooses the exit message according to whether a transfer is running.
	 */
	public void showExitDialog(){
		if (TransferController.newInstance().isTransmit()){
			showDialog(EXIT_TRANS_APP);
		}else{
			showDialog(EXIT_APP);
		}
	}
	
	/**
	 * Called by the framework and also by hand from onCreate.
	 */
	@Override
	public void onAttachedToWindow(){
		// Only before Android 4.0; later versions refuse this window type to apps.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onStart(){
		//安全性檢查
		DataBaseHelper CyvaToDbHelper = new DataBaseHelper(this);
		// Reads the security setting from the database on every start. A nonzero checkbox status
		// together with a pending HOME press opens SecurityHomeKey, and the flag ends up false in
		// every case.
		CyvaToDbHelper.openDataBase();
		applicarionSecurity = CyvaToDbHelper.selectApplicationSecurity();
		CyvaToDbHelper.close();	
		if(applicarionSecurity.getCheckBoxStatus()!=0){
			if(homeKeyPressed){
				homeKeyPressed = false;
				Intent HomeKeyIntnet = new Intent(this, SecurityHomeKey.class);
				startActivity(HomeKeyIntnet);
			}
		}else{
			homeKeyPressed = false;
		}
		
		// The analytics session started below is ended in onStop.
		Log.w(tag, "Cyvato onStart");
		super.onStart();
		//Flurry
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
	
	/**
	 * Cancels the message and statistics tasks so their results are dropped, and unregisters both
	 * receivers registered in onCreate. It then removes this screen from ViewManager and finishes,
	 * so every departure from the dashboard ends this instance.
	 */
	@Override
	protected void onPause(){
		Log.w(tag, "Cyvato onPuase");

		if (!CheckShareTask.isCancelled()){
			Log.w(tag, "略過訊息檢查");
			CheckShareTask.cancel(true);
		}
		if (!InfoUpdateTask.isCancelled()){
			Log.w(tag, "略過系統資訊檢查");
			InfoUpdateTask.cancel(true);
		}
		
		// Unregistering a receiver twice throws, so each one is unregistered here exactly once and
		// its field is cleared.
		unregisterReceiver(receiver);
		receiver = null;
		unregisterReceiver(upload_receiver);
		upload_receiver = null;
		ViewManager.unRegister(this);
		finish();
		super.onPause();
	}
	
	@Override
	protected void onStop(){
		Log.w(tag, "CyvaTo onStop");
		super.onStop();
		//Flurry
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy(){
		Log.w(tag, "CyvaTo onDestroy");
		super.onDestroy();
	}
	
	/**
	 * Shows a blocking progress dialog while a worker reads the product name into CyvaToSiteInfo;
	 * the handler below closes it.
	 */
	private void getProductName(){
		progressDialog = ProgressDialog.show(this, 
	 			getString(R.string.msg_progress_loading), 
	 			getString(R.string.msg_progress_login), 
	 			true, false);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				CyvaToSiteInfo.PRODUCT_NAME = FileUtils.getCurrentProductName();
				myThreadHandler_prod.sendEmptyMessage(0);
			}
		}).start();
	}
	
	private Handler myThreadHandler_prod = new Handler(){
		@Override
		public void handleMessage(Message msg){
			progressDialog.dismiss();
			// The "free-6GB" product switches PORTAL_URI to its own portal address; a null or any
			// other name leaves it unchanged.
			if (CyvaToSiteInfo.PRODUCT_NAME != null && CyvaToSiteInfo.PRODUCT_NAME.equals("free-6GB")){
				CyvaToEnv.PORTAL_URI = CyvaToEnv.PORTAL_URI_6GFREE;
			}
		}
	};
	
	//紀錄資料
	private void save_record(String input){
		//類別, 寫入內容
		SharedPreferences settings = getSharedPreferences("pref", 0);
		// Each key gets its own synchronous commit. The input string is stored under pref_db, and
		// any non-empty value there marks later runs as not first.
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
	
	//讀取資料
	private boolean restore_record(){
		SharedPreferences settings = getSharedPreferences("pref", 0);
		String version = settings.getString("pref_db", "");
		animation = settings.getBoolean("pref_animation", false);
		transmission = settings.getBoolean("pref_transmission", true);
		size_limit = settings.getLong("pref_sizelimit", 1024L*1024*15);
		share_notify = settings.getBoolean("pref_share_notify", true);
		file_browser = settings.getBoolean("pref_file_browser", true);
		video_player = settings.getBoolean("pref_video_player", true);
		selectedSort = settings.getInt("pref_sorting", 0);
		photo_upload = settings.getBoolean("pref_photo_upload", false);
		wifi_upload = settings.getBoolean("pref_wifi_upload", true);
		
		return "".equals(version);
	}
	
	/**
	 * Can be dismissed only with OK, which closes the screen.
	 */
	private void showdialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.login_failed));
		alert.setMessage(getResources().getString(R.string.timed_out_message));
		alert.setCancelable(false);
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		alert.setNeutralButton(getResources().getString(R.string.dialog_ok), OkClick);
		alert.show();
	}
	
	private CheckShare CheckShareTask = new CheckShare();
	
	/**
	 * Fetches the unread count and, when it is positive, up to three messages: 7 unread fetches 3,
	 * and 2 unread fetches 2.
	 */
	class CheckShare extends AsyncTask<String, String, String>{
		int amount = 0, dialog_amount = 0;
		ArrayList<HashMap<String, Object>> notify_list = new ArrayList<HashMap<String, Object>>();
		
		@Override
		protected void onPreExecute(){}
		
		@Override
		protected String doInBackground(String... arg) {
			try {
				amount = CM4allAPI.getInstance().getMessageAmount();
				if (amount > 0){
					dialog_amount = (amount < 3)? amount : 3;
					Log.v("debug_tag", "dialog amount = " + dialog_amount);
					notify_list = CM4allAPI.getInstance().getMessages(dialog_amount);
				}
			} catch (Exception e) {
				Log.w(tag, "取得訊息數量失敗, " + e.getMessage());
			}
			
			return null;
		}
		
		/**
		 * The badge shows the full unread count, not the number fetched. It is drawn only when
		 * dialog_amount is positive, so a failure fetching the count shows no badge.
		 */
		@Override
		public void onPostExecute(String result){
			
			//第一印象更新未讀訊息數字
			if (dialog_amount > 0){
				update_message_count(amount);
			}
			
			if (dialog_amount > 0 && share_notify){
				if (!share_notify){					
					AlertDialog alert = new AlertDialog.Builder(CyvaTo.this).create();
					alert.setCancelable(true);
					LayoutInflater inflater = LayoutInflater.from(CyvaTo.this);
					//客制化 Title
					View titleView = inflater.inflate(R.layout.message_dialog_title, null);
					//加入需要客制化的元件
					TextView title = (TextView) titleView.findViewById(R.id.MSGDialogTitleLabel);
					title.setText(amount + getResources().getString(R.string.msg_dialog_title_back));
					alert.setCustomTitle(titleView);
					
					View alertView = inflater.inflate(R.layout.pop_msg, null);
					alert.setView(alertView);
					
					ListView pop_lv = (ListView) alertView.findViewById(R.id.poplist);
					ArrayList<HashMap<String, Object>> msg_center_data = notify_list;
					
					// The keys in Item.MessageCenter.DIALOG_ITEMS fill the title, content and date
					// views, in that order.
					CustomListAdapter listAdapter = new CustomListAdapter(CyvaTo.this, msg_center_data, R.layout.message_item, Item.MessageCenter.DIALOG_ITEMS, 
							new int[]{R.id.msg_title, R.id.msg_content, R.id.msg_date});
					pop_lv.setAdapter(listAdapter);
					
					alert.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.more_item_label), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mark_as_read();
							showMessageActivity();
						}
					});
					
					alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.msg_dialog_close), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mark_as_read();
						}
					});
					
					alert.show();
				}
			}
		}
	}
	
	/**
	 * Attaches a new BadgeView to the message center button on every call.
	 */
	private void update_message_count(int count){
		View target = findViewById(R.id.msgCenterBtn);
		BadgeView badge = new BadgeView(CyvaTo.this, target);
		badge.setText(count + "");
		badge.setBadgePosition(4);
		badge.show();
	}
	
	/**
	 * Runs CheckShareTask on the thread pool; onPause cancels it.
	 */
	private void checkShareMSG(){
		CheckShareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	
	private PopupWindow msg_pop = null;
	/**
	 * mcBtnClickListener sets msg_pop to null first, so the popup is rebuilt on every tap. The
	 * list starts empty and fills once a worker thread has fetched five messages.
	 */
	private void msg_popup(){
		int xoffset = (int) (5 * screen_density);
		
		if (msg_pop == null){
			//顯示用就好
			View popview = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.msg_pop, null);
			popview.setBackgroundColor(0x00FFFFFF);
			
			final ArrayList<HashMap<String, Object>> msg_list = new ArrayList<HashMap<String, Object>>();
				
			ListView lv = (ListView) popview.findViewById(R.id.poplist);
			final CustomListAdapter listAdapter = new CustomListAdapter(CyvaTo.this, msg_list, R.layout.message_item_mini, Item.MessageCenter.DIALOG_ITEMS, 
			new int[]{R.id.msg_title, R.id.msg_content, R.id.msg_date});
			lv.setAdapter(listAdapter);
			// The messages come from the server, which the UI thread may not call; the list is
			// filled from the UI thread when they arrive.
			new Thread(new Runnable() {
				public void run() {
					final ArrayList<HashMap<String, Object>> fetched = CM4allAPI.getInstance().getMessages(5);
					runOnUiThread(new Runnable() {
						public void run() {
							msg_list.addAll(fetched);
							listAdapter.notifyDataSetChanged();
						}
					});
				}
			}).start();
			
	        Button moreBtn = (Button) popview.findViewById(R.id.moreBtn);
			moreBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// More closes the popup, then requires account_check before opening the
					// message center.
					if (msg_pop.isShowing()){
						msg_pop.dismiss();
					}
					
					if (account_check())
						showMessageActivity();
				}
			});
			
			// Three quarters of the screen width once measured, for example 810 px on a 1080 px
			// screen, and 400 px otherwise.
			int width = 400;
			if (screen_width != 0){
				width = (int) (screen_width*0.75);
				int height = (int) (screen_height*0.75);
			}
			
			msg_pop = new PopupWindow(popview, width, LayoutParams.WRAP_CONTENT, true);
			//有背景圖的做法
			msg_pop.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_bg));
			msg_pop.showAsDropDown(MessageCenterBtn, 0, xoffset);
		}else{
			if (msg_pop.isShowing()){
				msg_pop.dismiss();
			}else{
				msg_pop.showAsDropDown(MessageCenterBtn, 0, xoffset);
			}
		}
		
	}
	
	/**
	 * Marks messages read on a worker thread; the result is only logged.
	 */
	private void mark_as_read(){
		//啟動執行緒做解讀
		new Thread(new Runnable(){
			@Override
			public void run() {
				Boolean ex_result =  CM4allAPI.getInstance().MarkMessageAsRead();
				Log.d("CyvaTo", "標示已讀取 " + ex_result);
			}
		}).start();
	}
	
	/**
	 * Offline, the tap does nothing. Online, it measures the screen, rebuilds and shows the popup,
	 * and marks messages read.
	 */
	private View.OnClickListener mcBtnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (isConnection()){
				getRes();
				msg_pop = null;
				msg_popup();
				mark_as_read();
			}
		}
	};
	
	private View.OnClickListener contactBtnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			showContactManagerActivity();
		}
	};
	
	private View.OnClickListener shareBtnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			showShareManagerActivity();
		}
	};
	
	/**
	 * Each of the three folder shortcuts needs a successful account_check first.
	 */
	private View.OnClickListener groupshareBtnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (account_check())
				showGroupShareActivity();
		}
	};
	
	private View.OnClickListener mediawizardBtnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (account_check())
				showMediaWizardActivity();
		}
	};
	
	private View.OnClickListener udriveBtnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (account_check())
				showUDriveActivity();
		}
	};
	
	/**
	 * Stores the pixel width, height and density used to size the popups.
	 */
	private void getRes(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		screen_width = dm.widthPixels;
		screen_height = dm.heightPixels;
		screen_density = dm.density;
	}
	
	
	/**
	 * Only MEDIA_MOUNTED counts; a read-only card or any other state returns false.
	 */
	private boolean isSDExist(){
		boolean status = false;
		
		String sdcardState = Environment.getExternalStorageState();
		if (sdcardState.equals(Environment.MEDIA_MOUNTED)){
			status = true;
		}else{
			status = false;
		}
		
		return status;
	}
	
	/**
	 * Shown on resume when storage is missing, and OK only closes it. noSDDialog below is the
	 * version shown when a feature that needs storage is tapped.
	 */
	private void showSDDialog(){
		AlertDialog.Builder b2 = new AlertDialog.Builder(CyvaTo.this);
		b2.setCancelable(true);
		b2.setTitle("");
		b2.setMessage(getString(R.string.nosd_hint_content));
		b2.setPositiveButton(getString(R.string.nosd_confirm),new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		AlertDialog alert = b2.create();
		alert.show();
	}
	
	private void noSDDialog(){
		AlertDialog.Builder b2 = new AlertDialog.Builder(CyvaTo.this);
		b2.setCancelable(true);
		b2.setTitle("");
		b2.setMessage(getString(R.string.nosd_deny_content));
		b2.setPositiveButton(getString(R.string.nosd_confirm),new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		AlertDialog alert = b2.create();
		alert.show();
	}
}
