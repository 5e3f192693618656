/*
 * Runs the settings screen. onCreate restores the stored preferences into the checkboxes, copies
 * the stored domain info into the static CyvaToEnv fields, and starts background tasks that fill
 * in storage sizes and fetch the user avatar. Each background job is an AsyncTask on the thread
 * pool whose onPostExecute updates the views, and several of them share the waitDialog field. The
 * preference fields are read from the "pref" SharedPreferences in restore_record and written back
 * by save_record on each onPause, unless an unlink has set reset; in that case the preferences are
 * cleared and the API singletons reset instead. The change, stillInThisPage and homeKeyPressed
 * flags carry state across onPause, onStart and onResume to decide when a lock screen is shown.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.cyvato.school.tcpa.api.ContactAPI;
import com.cyvato.school.tcpa.api.EventAPI;
import com.cyvato.school.tcpa.api.GroupAPI;
import com.cyvato.school.tcpa.api.GroupshareAPI;
import com.cyvato.school.tcpa.api.MediaAPI;
import com.cyvato.school.tcpa.api.RecycleAPI;
import com.cyvato.school.tcpa.api.ReqTools;
import com.cyvato.school.tcpa.api.SchoolAPI;
import com.cyvato.school.tcpa.api.ShortLinkAPI;
import com.cyvato.school.tcpa.api.SystemAPI;
import com.cyvato.school.tcpa.avatar.CropperActivity;
import com.cyvato.school.tcpa.command.transfer.TransferController;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.event.TransferEventHandler;
import com.cyvato.school.tcpa.qr.view.QRDisplayActivity;
import com.cyvato.school.tcpa.service.ApplicationSecurity;
import com.cyvato.school.tcpa.service.LocalManipulate;
import com.cyvato.school.tcpa.service.PhotoUploader;
import com.cyvato.school.tcpa.service.StreamCopy;
import com.cyvato.school.tcpa.service.CyvaToService;
import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.service.db.LogDBHelper;
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.util.DeviceUtils;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.PathUtils;
import com.cyvato.school.tcpa.widget.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SettingsView extends Activity {
   /**
    * Progress dialog used only by ClearCache; the other tasks use waitDialog, and UnlinkTask uses
    * unlinkDialog.
    */
   private ProgressDialog pd;
    /**
     * Set in onPause when the pause was not caused by this screen opening one of its own
     * activities; onResume then shows SecurityNo if a device lock is set and has not yet been
     * passed.
     */
    private boolean stillInThisPage = false;
    /**
     * Set to true just before this screen starts one of its own activities (help, QR display,
     * security settings, cropper), so the following onPause does not treat the move as leaving the
     * app. onResume clears it again unless it launches the lock screen itself.
     */
    private boolean change = false;

    /**
     * Request codes for the image picker and the cropper; onActivityResult switches on them to
     * chain pick, crop and upload.
     */
    final int IMAGE_PICK = 7239;
    final int IMAGE_CROP = 7240;
    private CheckBox animationCheck = null;
    private CheckBox securityCheckBox = null;
    private Button sortBtn = null;
    private Button feedbackBtn = null;
    private Button inviteBtn = null;
    private Button unlinkDeviceBtn = null;
    private Button clearUploadsBtn = null;
    private Button clearDownloadsBtn = null;
    private Button helpBtn = null;
    private Button aptgBtn = null;
    private Button qrCodeBtn = null;
    private CircleImageView civ = null;
    private ImageView aptgSplit;
    private TextView sortText = null;
    private TextView localSizeText = null;
    private TextView localCacheText = null;
    private TextView abox_SizeText = null;
    private TextView versionText = null;
    private TextView phoneText = null;
    private CheckBox transmissionAlertCheckBox= null;
    private TextView Player_Text;
    /**
     * Labels loaded from R.array.sort_list. selectedSort indexes into this array, both for the
     * label and as the checked item of the sort dialog.
     */
    private String[] sortArray = null;
    /**
     * Starts from the "Sort" intent extra in initialize, but setCheckBox then calls
     * restore_record, which always overwrites it with the stored "pref_sorting" value, or with 0
     * when nothing is stored.
     */
    private int selectedSort = 0;
    /**
     * Dialog id passed to showDialog by the sort button and matched in onCreateDialog.
     */
    private static final int DIALOG_SORT = 999;
    /**
     * Follows the same pattern as selectedSort: the "Animation" extra is read first and then
     * replaced by the stored pref_animation value in setCheckBox.
     */
    private boolean animationState = true;
    /**
     * Set only after a successful unlink. onPause then clears the preferences and resets the API
     * singletons instead of saving the current checkbox states.
     */
    private boolean reset = false;

    private String tag = "SettingsView";

    /**
     * Shared transfer controller, used by the clear-uploads and clear-downloads buttons to stop
     * running transfers.
     */
    private TransferController transfer = null;
    private DomainController domain = null;
    /**
     * Static, so every instance of this screen shares it. The clear-uploads and clear-downloads
     * buttons set it to false, and a SafeLock task sets it back to true after three seconds. While
     * it is false, the Back key is consumed without leaving.
     */
    private static boolean safe_to_leave = true;
    public Boolean defaultCheckBoxStatus = false;
    /**
     * Copy of the lock status read from the database; 1 is the only value that shows the security
     * checkbox as checked.
     */
    public int defaultCheckBoxNumber = 0;
    public String defaultPassword = "";
    public boolean resumeOnHomeKey = false;
	public boolean backgroundApplication = false;

	/**
	 * Set when KEYCODE_HOME reaches onKeyDown. onStart consumes it to show SecurityHomeKey when an
	 * application lock is stored.
	 */
	public boolean homeKeyPressed = false;
    /**
     * Replaced by a freshly read database row on each verifyApplicationSecurity call, so
     * getCheckBoxStatus reflects the stored state at the last read; a nonzero status means a lock
     * is set.
     */
    public ApplicationSecurity applicarionSecurity = new ApplicationSecurity();

    /**
     * Filled only once the service is bound, which happens after a successful unlink in
     * UnlinkTask.onPostExecute.
     */
    private CyvaToService mMyService;
    /**
     * Records that bindService was called, so onDestroy unbinds only a connection that exists.
     */
    private boolean serviceBound = false;
    /**
     * On connection, takes the service from its binder and clears its domain controller; the
     * reference is dropped if the service disconnects.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mMyService = ((CyvaToService.MyBinder) service).getService();
            mMyService.clearDomainController();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mMyService = null;
        }
    };

    /**
     * In-memory copies of the stored preferences, filled by restore_record; these initial values
     * match the defaults restore_record uses.
     */
    public boolean animation = false;
    public boolean transmission = true;
    public boolean share_notify = true;
    public boolean file_browser = true;
    public boolean video_player = true;
    public boolean photo_upload = false;
    public boolean wifi_upload = true;
    /**
     * Local file path of the cached avatar image. It stays empty until an avatar is downloaded or
     * uploaded, and save_record writes it to preferences.
     */
    String avatar_path = "";
    /**
     * Version number taken from the avatar's server file name. A download is skipped while this is
     * at least the server's version and the file exists.
     */
    int avatar_version = 0;
    /**
     * Time in milliseconds of the last avatar refresh check; setAvatar refetches only when more
     * than 30 seconds have passed since then.
     */
    long avatar_check_date = 0;

    private Button clearCacheBtn = null;

    private CheckBox shareNotifyCheckBox = null;
    private CheckBox fileBrowserCheckBox = null;
    private CheckBox videoPlayerCheckBox = null;

    private CheckBox photoUploadCheckBox = null;
    private CheckBox wifiUploadCheckBox = null;
    private TextView wifiUploadText;
    private ImageView wifiUploadSeparate;


    /**
     * Sets the layout before initialize, because initialize looks up every view by id and would
     * get null views otherwise. Registering with ViewManager lets the unlink path close this
     * screen along with the others, and lets the Back handler check which screens are open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.w(tag, "SettingsView onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
		// FLAG_FORCE_NOT_FULLSCREEN keeps the status bar visible on this screen whatever the theme
		// asks for.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
       		WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		initialize();
        // The service is only started here; binding waits until an unlink finishes.
        getApplicationContext().startService(new Intent(this, CyvaToService.class));
        ViewManager.register(this);
		homeKeyPressed=false;
        // Called directly so the window type is set during onCreate as well as when the window
        // actually attaches.
        onAttachedToWindow();
    }

    /**
     * Reads the extras, finds the views, then fills them. setCheckBox must run after the views are
     * found and before setListener, so its initial setChecked calls happen while no checked-change
     * listener is attached and cannot launch the security screens.
     */
    private void initialize() {
        transfer = TransferController.getInstance();
        selectedSort = getIntent().getIntExtra("Sort", 0);
        animationState = getIntent().getBooleanExtra("Animation", false);
        sortArray = getResources().getStringArray(R.array.sort_list);

        sortBtn = (Button) findViewById(R.id.FileList_Sort_Btn);
        feedbackBtn = (Button) findViewById(R.id.Feedback_Btn);
        inviteBtn = (Button) findViewById(R.id.Invite_Btn);
        unlinkDeviceBtn = (Button) findViewById(R.id.Unlink_Device_Btn);
        clearUploadsBtn = (Button) findViewById(R.id.Clear_Uploads_Btn);
        clearDownloadsBtn = (Button) findViewById(R.id.Clear_Downloads_Btn);
        sortText = (TextView) findViewById(R.id.FileList_Sort_Text);
        localSizeText = (TextView) findViewById(R.id.Website_Localspace_Used_Text);
        localCacheText = (TextView) findViewById(R.id.Local_Cache_Used_Text);
        abox_SizeText = (TextView) findViewById(R.id.Website_space_Used_Text);
        versionText = (TextView) findViewById(R.id.AppVersion_Text);
        phoneText = (TextView) findViewById(R.id.Phone_Num_Text);
        animationCheck = (CheckBox) findViewById(R.id.Animation_Checkbox);
        securityCheckBox = (CheckBox) findViewById(R.id.Security_Checkbox);
        helpBtn = (Button) findViewById(R.id.help_Btn);
        aptgBtn = (Button) findViewById(R.id.aptg_Btn);
        aptgSplit = (ImageView) findViewById(R.id.aptgSplit);
        qrCodeBtn = (Button) findViewById(R.id.qrCodeBtn);
        civ = (CircleImageView) findViewById(R.id.circle_iv);
        clearCacheBtn = (Button) findViewById(R.id.Clear_Cache_Btn);
        shareNotifyCheckBox = (CheckBox) findViewById(R.id.ShareNotify_Checkbox);
        fileBrowserCheckBox = (CheckBox) findViewById(R.id.FileBrowser_Checkbox);
        videoPlayerCheckBox = (CheckBox) findViewById(R.id.Player_Checkbox);
        transmissionAlertCheckBox = (CheckBox) findViewById(R.id.TransmissionAlert_Checkbox);
        Player_Text = (TextView) findViewById(R.id.Player_Text);
        photoUploadCheckBox = (CheckBox) findViewById(R.id.PhotoUpload_Checkbox);
        wifiUploadCheckBox = (CheckBox) findViewById(R.id.WifiUpload_Checkbox);
        wifiUploadText = (TextView) findViewById(R.id.WifiUpload_Text);
        wifiUploadSeparate = (ImageView) findViewById(R.id.WifiUploadSeparate);

		setCheckBox();
        setAvatar();
        setListener();
		
		// Copies six domain values from the database into static CyvaToEnv fields that later
		// network code reads. Each key must be present, because toString on a missing value throws
		// NullPointerException and aborts onCreate.
		HashMap<String,Object> temp = new HashMap<String,Object>();
		temp=DataBaseHelper.getInstance().GetDomainInfo();
        Log.i(tag, "CyvaToEnv.CYVATO_URL :" + CyvaToEnv.CYVATO_URL);
		CyvaToEnv.CYVATO_URL=temp.get("CYVATO_URL").toString();
        Log.i(tag, "after change CyvaToEnv.CYVATO_URL :" + CyvaToEnv.CYVATO_URL);
		CyvaToEnv.GATEWAY_PATH=temp.get("GATEWAY_PATH").toString();
		CyvaToEnv.GATEWAY_URL=temp.get("GATEWAY_URL").toString();
		CyvaToEnv.PORTAL_URI=temp.get("PORTAL_URI").toString();
		CyvaToEnv.PORTAL_URI_6GFREE=temp.get("PORTAL_URI_6GFREE").toString();
        CyvaToEnv.THUMB_DAV=temp.get("THUMB_DAV").toString();

        // Started last, once CyvaToEnv holds the stored domain values.
        setTextInfo();
    }

    private void setTextInfo() {
        // getInfoTask is a single field instance, and an AsyncTask runs only once, so a second
        // setTextInfo call on the same activity would throw IllegalStateException.
        getInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    GetInfoTask getInfoTask = new GetInfoTask();

    /**
     * Reads the allocated, total and cache sizes off the UI thread while a progress dialog is
     * shown, then writes them and the app version into the labels.
     */
    class GetInfoTask extends AsyncTask<String, String, String> {
        String size = "";
        String abox_size = "";
        String cache_size = "";

        @Override
        protected void onPreExecute() {
            waitDialog = ProgressDialog.show(SettingsView.this, "", getString(R.string.dialog_reading_msg));
        }

        /**
         * An exception stops the remaining reads and leaves those strings empty, so the matching
         * labels show blank. For example, if getAllSize throws, size is set but abox_size and
         * cache_size stay "".
         */
        @Override
        protected String doInBackground(String... arg) {
            try {
                size = PathUtils.getAllocatedSize();
                abox_size = PathUtils.getAllSize();
                cache_size = PathUtils.getCacheSize();
            } catch (Exception e) {
                Log.w(tag, "grab data failed, " + e.getMessage());
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            if (waitDialog != null && waitDialog.isShowing())
                waitDialog.dismiss();
            versionText.setText(AppUtils.getAppVersion(SettingsView.this));
            localSizeText.setText(size);
            localCacheText.setText(cache_size);
            abox_SizeText.setText(abox_size);
            // The phone number comes from the "PhoneNum" extra of the launching intent, not from a
            // lookup.
            phoneText.setText(getIntent().getStringExtra("PhoneNum"));
        }
    }
    
    /**
     * Posts the subscriber-id suffix to CyvaToEnv.QUERY_URL and returns true only when the
     * response body parses to the integer 1. Any exception, such as a missing subscriber id, a
     * network error or a non-numeric body, is logged and yields false. SIGN_UP_URL is built as a
     * side effect before the request is sent.
     */
    private boolean aptg_check(TelephonyManager tm){
		boolean isAPTG = false;
    	try {
    		String minString = "    ";
    		String userIDsring = "";
    		String randomIntString = "";
    			
    		int randomInt = new Random().hashCode();
        	randomInt = Math.abs(randomInt);
    			
    		String randomString = String.valueOf(randomInt);
    			
    		// Left-pads the random number with zeros to ten digits, so 12345 becomes "0000012345";
    		// the check below cuts anything longer to ten characters.
    		while(randomString.length() < 10){
    			randomString = "0" + randomString;
    		}
    			//最多10碼
    		if(randomString.length() > 10){
    			randomString = randomString.substring(0, 10);
    		}
    			
    		int randomIntInt = new Random().nextInt();
    		randomIntInt = Math.abs(randomIntInt);
    		randomIntString = String.valueOf(randomIntInt);
    			
    		// Drops the first five characters of the subscriber id and keeps the rest. A null id
    		// or one shorter than five characters throws, and the check returns false.
    		minString =tm.getSubscriberId().substring(5);
    		userIDsring = SystemAPI.getInstance().getUserId()+"";
    			
    		// The min parameter joins the padded random string, the trimmed subscriber id and a
    		// second random number.
    		SIGN_UP_URL = CyvaToEnv.SIGN_UP_URL+"?min="+randomString+minString+randomIntString+"&username="+userIDsring;
    			
    		String query_location = CyvaToEnv.QUERY_URL;
                
			HttpClient httpClient = new DefaultHttpClient(); 
            HttpPost httpRequest = new HttpPost(query_location);

            List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
            postParameters.add(new BasicNameValuePair("min", minString));
            
            
            if (postParameters != null && postParameters.size() > 0) {
                httpRequest.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
            }
 			
 			HttpResponse response = httpClient.execute(httpRequest);
 			
    		String resultString = EntityUtils.toString(response.getEntity());
				
        	// A body that is not a plain integer throws NumberFormatException here; the catch
        	// below turns it into false.
        	int countNum = Integer.valueOf(resultString ).intValue();
            
            if(countNum == 1){
            	isAPTG = true;
            }
		} catch (Exception e) {
			Log.w(tag, "aptg check failed, " + e.getMessage());
		}
		return isAPTG;
	}
    
    /**
     * Sign-up address built by aptg_check and handed to AptgUpdateActivity by aptgBtnClick; it
     * stays empty until aptg_check has run.
     */
    String SIGN_UP_URL = "";
	/**
	 * Shows or hides the aptg button and its separator together, based on the "isAPTG" flag in the
	 * message bundle. A message without that key reads as false and hides both.
	 */
	Handler aptg_handler = new Handler(){
        //接受Thread傳來的訊息
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = new Bundle();
            bundle = msg.getData();
            Boolean isAPTG = bundle.getBoolean("isAPTG");
	                
            if(isAPTG){
            	aptgSplit.setVisibility(View.VISIBLE);
            	aptgBtn.setVisibility(View.VISIBLE);
            }else{
            	aptgSplit.setVisibility(View.GONE);
            	aptgBtn.setVisibility(View.GONE);
            }
    	}
	};

    /**
     * restore_record runs first so the fields below hold the stored values, not the field
     * initializers.
     */
    private void setCheckBox() {
        restore_record();
        animationState = animation;
        animationCheck.setChecked(animationState);
        // selectedSort comes from preferences at this point, so a stored index outside sortArray
        // would throw ArrayIndexOutOfBoundsException.
        sortText.setText(sortArray[selectedSort].toString());

        shareNotifyCheckBox.setChecked(share_notify);
        fileBrowserCheckBox.setChecked(file_browser);
        videoPlayerCheckBox.setChecked(video_player);

        photoUploadCheckBox.setChecked(photo_upload);
        wifiUploadCheckBox.setChecked(wifi_upload);

        // With photo upload off, the Wi-Fi row is hidden and its box forced to checked, so the
        // next save_record stores pref_wifi_upload as true whatever was stored before.
        if(!photo_upload){
            setWifiUploadVisible(false);
        }

		// Only status 1 checks the box; 0 and any other value leave it unchecked.
		verifyApplicationSecurity();
		defaultCheckBoxNumber=applicarionSecurity.getCheckBoxStatus();
        if (defaultCheckBoxNumber == 1) {
             securityCheckBox.setChecked(true);
        }else{
            securityCheckBox.setChecked(false);
        }
        // The stored choice is also copied to the static CyvaToSiteInfo field, so code outside
        // this screen sees it before the user touches the checkbox.
        CyvaToSiteInfo.TRANSMISSION_ALERT_STATE=transmission;
        transmissionAlertCheckBox.setChecked(CyvaToSiteInfo.TRANSMISSION_ALERT_STATE);
    }

    /**
     * Handles three cases. If the stored path's file exists, it is shown at once and refreshed
     * from the server only when connected and more than 30 seconds have passed since
     * avatar_check_date. If the file is gone or the path is empty, a fetch starts whenever a
     * connection exists. Any exception, for example from decoding the bitmap, is logged and the
     * current image is kept.
     */
    private void setAvatar() {
        Log.d(tag, "setAvatar: " + avatar_path);

        try {
            if(!"".equals(avatar_path)){
                File file = new File(avatar_path);

                if(file.exists()) {
                    Uri uri = Uri.parse("file://" + avatar_path);

                    Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    civ.setImageBitmap(bm);

                    Time t = new Time();
                    t.setToNow();

                    long current = t.toMillis(true);
                    Log.d(tag, "current = " + current);

                    // Example: with avatar_check_date at 1,000,000 ms, a call at 1,025,000 ms
                    // reuses the file because 1,025,000 is not greater than 1,030,000, while a
                    // call at 1,031,000 ms refetches.
                    long offset = 30000;

                    boolean connected = SystemAPI.getInstance().isConnected(this);
                    Log.d(tag, "connected? " + connected);

                    if(current > avatar_check_date + offset && connected){
                        Log.d(tag, "update");
                        // Updating the check date before fetching is what ends the setAvatar,
                        // GetAvatarInfo, setAvatar cycle: the call made from onPostExecute lands
                        // inside the 30-second window and only shows the image.
                        avatar_check_date = current;

                        getAvatar();
                    }else {
                        Log.d(tag, "use current");
                        Log.i(tag, "current path: " + avatar_path);
                    }
                }else{
                    Log.w(tag, "cant find user avatar file from pref path");

                    boolean connected = SystemAPI.getInstance().isConnected(this);
                    Log.d(tag, "connected? " + connected);

                    if(connected)
                        getAvatar();
                }
            }else{
                // An empty path means no avatar has been stored yet, so fetch one when a
                // connection exists.
                boolean connected = SystemAPI.getInstance().isConnected(this);
                Log.d(tag, "connected? " + connected);

                if(connected)
                    getAvatar();
            }
        } catch (Exception e) {
            Log.w(tag, "set bm failed, " + e.getMessage());
        }
    }

    /**
     * Listeners are attached only after setCheckBox has set the initial states.
     */
    private void setListener(){
        // 設定排序按鈕
        sortBtn.setOnClickListener(sortClickListener);

        // 設定feedback按鈕
        feedbackBtn.setOnClickListener(feedbackClickListener);
        inviteBtn.setOnClickListener(inviteBtnClickListener);
        unlinkDeviceBtn.setOnClickListener(unlinkDeviceClickListener);
        clearUploadsBtn.setOnClickListener(clearUploadsClickListener);
        clearDownloadsBtn.setOnClickListener(clearDownloadsClickListener);
        securityCheckBox.setOnCheckedChangeListener(securityCheckBoxClickListener);
        helpBtn.setOnClickListener(helpClickListener);
        aptgBtn.setOnClickListener(aptgBtnClick);
        qrCodeBtn.setOnClickListener(qrCodeBtnClick);
        clearCacheBtn.setOnClickListener(CacheBtnClickListener);

        transmissionAlertCheckBox.setOnCheckedChangeListener(transmissionAlertClickListener);
        shareNotifyCheckBox.setOnClickListener(CBClickListener);
        fileBrowserCheckBox.setOnClickListener(CBClickListener);
        videoPlayerCheckBox.setOnClickListener(CBClickListener);
        securityCheckBox.setOnClickListener(CBClickListener);
        photoUploadCheckBox.setOnClickListener(CBClickListener);
        wifiUploadCheckBox.setOnClickListener(CBClickListener);

        // Checked-change listeners fire on programmatic setChecked calls as well as on taps, so
        // the calls in onResume and setWifiUploadVisible also reach them.
        videoPlayerCheckBox.setOnCheckedChangeListener(videoPlayerCheckBoxChange);
        photoUploadCheckBox.setOnCheckedChangeListener(photoUploadCheckBoxChange);
        civ.setOnClickListener(civClick);
    }

    /**
     * Hiding the Wi-Fi row also forces its box to checked, so Wi-Fi-only upload is the stored
     * state whenever photo upload is off.
     */
    private void setWifiUploadVisible(boolean visible){
        if(visible){
            wifiUploadCheckBox.setVisibility(View.VISIBLE);
            wifiUploadText.setVisibility(View.VISIBLE);
            wifiUploadSeparate.setVisibility(View.VISIBLE);
        }else{
            wifiUploadCheckBox.setChecked(true);
            wifiUploadCheckBox.setVisibility(View.GONE);
            wifiUploadText.setVisibility(View.GONE);
            wifiUploadSeparate.setVisibility(View.GONE);
        }
    }

    private OnCheckedChangeListener videoPlayerCheckBoxChange = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        }
    };

    /**
     * Keeps the Wi-Fi upload row visible only while photo upload is checked. Unchecking also
     * resets the Wi-Fi box to checked through setWifiUploadVisible.
     */
    private OnCheckedChangeListener photoUploadCheckBoxChange = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                setWifiUploadVisible(true);
            }else{
                setWifiUploadVisible(false);
            }
        }
    };

    /**
     * Starts the avatar change: the user picks any openable image, onActivityResult passes it to
     * the cropper, and the cropped file goes to UploadAvatar. Without a connection only a toast is
     * shown, since the chain ends in an upload.
     */
    private View.OnClickListener civClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean connected = SystemAPI.getInstance().isConnected(SettingsView.this);
            if(connected) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                startActivityForResult(intent, IMAGE_PICK);
            }else
                Toast.makeText(SettingsView.this, "no connection", Toast.LENGTH_SHORT).show();
        }
    };

    private OnClickListener CBClickListener = new OnClickListener(){
		public void onClick(View v){
		}
    };
    
	/**
	 * Updates both the static alert flag that other code reads and the transmission field that
	 * save_record stores.
	 */
	private OnCheckedChangeListener transmissionAlertClickListener = new OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
			if ( transmissionAlertCheckBox.isChecked() ) {
            	CyvaToSiteInfo.TRANSMISSION_ALERT_STATE=true;
                transmission = true;
			}
            else {
	            CyvaToSiteInfo.TRANSMISSION_ALERT_STATE=false;
                transmission = false;
            }
        }
     }; 
    
    /**
     * showDialog builds the sort dialog through onCreateDialog on first use and reuses it
     * afterwards.
     */
    private OnClickListener sortClickListener = new OnClickListener() {
        public void onClick(View v) {
            showDialog(DIALOG_SORT);
        }
    };
    
	private OnClickListener helpClickListener = new OnClickListener() {
        public void onClick(View v) {
			Intent helpActivityIntent = new Intent(SettingsView.this, Help.class);
            // Setting change marks this as a move inside the app, so returning does not bring up
            // the lock screen.
            change = true;
			startActivity(helpActivityIntent);
        }
     };  
    
	 /**
	  * Opens AptgUpdateActivity with SIGN_UP_URL under "RegisterURL"; an empty string is passed
	  * when aptg_check has not run.
	  */
	 private OnClickListener aptgBtnClick = new OnClickListener() {
		public void onClick(View v) {
			
			Intent intent = new Intent();
        	Bundle bundle = new Bundle();
        	bundle.putString("RegisterURL", SIGN_UP_URL);
        	intent.putExtras(bundle);
		    intent.setClass(SettingsView.this, AptgUpdateActivity.class);
            startActivity(intent);
	    }
	 };
	 
	 /**
	  * Shows the user's QR code, passing CyvaToSiteInfo.USERNAME as "id". Request code 2345 has no
	  * case in onActivityResult, so its result only reaches the default branch.
	  */
	 private OnClickListener qrCodeBtnClick = new OnClickListener() {
		public void onClick(View v) {
			
			Intent intent = new Intent();
        	Bundle bundle = new Bundle();
        	bundle.putString("id", CyvaToSiteInfo.USERNAME);
        	intent.putExtras(bundle);
		    intent.setClass(SettingsView.this, QRDisplayActivity.class);
            
		    change = true;
            startActivityForResult(intent, 2345);
	    }
	 };

    /**
     * Asks for confirmation, then unlinks in a fixed order: the push registration is removed on
     * the server, then the device is unlinked. Local data is wiped only when both calls succeed,
     * so a network failure at either step leaves everything in place and shows a toast.
     */
    private OnClickListener unlinkDeviceClickListener = new OnClickListener() {
        public void onClick(View v) {
            new AlertDialog.Builder(SettingsView.this)
                    .setTitle(R.string.unlink_device_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.unlink_device_tip)
                    .setPositiveButton(R.string.alert_dialog_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The device id identifies this device to both server calls.
                            String id = DeviceUtils.getUniqueID(SettingsView.this);
                            Log.i(tag, "unlink device id: " + id);

                            boolean gcm_flag = SystemAPI.getInstance().unRegistGCM(id);

                            if(gcm_flag) {
                                boolean flag = SchoolAPI.getInstance().unlink(id);

                                if (flag) {
                                    File tmp = new File(LocalManipulate.newInstance().getTmpPath());
                                    if(tmp.exists()) {
                                        FileUtils.deleteTree(tmp);
                                    }

                                    File avatar = new File(avatar_path);
                                    Log.i(tag, "avatar_path: " + avatar_path);

                                    if(avatar.exists()){
                                        Log.i(tag, "avatar delete");
                                        avatar.delete();
                                    }

                                    // Resets the stored alert, lock and domain records, and
                                    // deletes the history, site list and favorites held in the
                                    // database.
                                    DataBaseHelper.getInstance().resetTransmissionAlertState();
                                    DataBaseHelper.getInstance().resetApplicarionSecurity();
                                    DataBaseHelper.getInstance().resetDomainInfo();
                                    DataBaseHelper.getInstance().deleteHistory();
                                    DataBaseHelper.getInstance().deleteAllSite();
                                    DataBaseHelper.getInstance().deleteFavorites();

                                    // Sends the STOP command to the PhotoUploader service through
                                    // the "cmd" extra.
                                    Intent it = new Intent(SettingsView.this, PhotoUploader.class);
                                    Bundle bl = new Bundle();
                                    bl.putInt("cmd", PhotoUploader.STOP);
                                    it.putExtras(bl);
                                    startService(it);

                                    // Drops the upload_log table; the database and helper are
                                    // closed right after.
                                    LogDBHelper mDBHelper = new LogDBHelper(SettingsView.this);
                                    SQLiteDatabase mDB = mDBHelper.getWritableDatabase();
                                    mDB.execSQL("drop table if exists upload_log");
                                    mDB.close();
                                    mDBHelper.close();

                                    // From here on, onPause clears preferences instead of saving
                                    // them, so the deleted avatar path and the other settings are
                                    // not written back.
                                    reset = true;

                                    // Local GCM unregistration is best effort: checkDevice and
                                    // checkManifest throw when the device or manifest does not
                                    // support GCM, and any failure is logged without stopping the
                                    // unlink.
                                    try{
                                        GCMRegistrar.checkDevice(SettingsView.this);
                                        GCMRegistrar.checkManifest(SettingsView.this);

                                        String regId = GCMRegistrar.getRegistrationId(SettingsView.this);

                                        // Unregisters only when a registration id is held;
                                        // isRegistered is then read only for the log.
                                        if (!"".equals(regId)) {
                                            GCMRegistrar.unregister(SettingsView.this);
                                            boolean value = GCMRegistrar.isRegistered(SettingsView.this);
                                            Log.d(tag, "regStatus = " + value);
                                        }
                                    } catch (Exception e){
                                        Log.w(tag, "取消 GCM 註冊失敗, " + e.getMessage());
                                    }
                                    // The remaining file deletion and the move to the login screen
                                    // run in UnlinkTask.
                                    UnlinkTask unlinkTask = new UnlinkTask();
                                    unlinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                                }else {
                                    Toast.makeText(SettingsView.this, getResources().getString(R.string.msg_network_failed), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(SettingsView.this, getResources().getString(R.string.msg_network_failed), Toast.LENGTH_LONG).show();
                            }

                        }
                    })
                    .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }
    };

    /**
     * Blocks Back through safe_to_leave and, when no removals are pending, waits three seconds
     * before stopping the upload. SafeLock restores Back three seconds after it starts.
     */
    private OnClickListener clearUploadsClickListener = new OnClickListener() {
        public void onClick(View v) {
            safe_to_leave = false;

            if(transfer != null){
                // With removals still pending, nothing is stopped, but Back stays blocked until
                // SafeLock ends.
                if(TransferEventHandler.getPendingRemovalCount() == 0) {
                    try {
                        // wait requires holding the monitor of the object it is called on, here
                        // the listener itself; without the synchronized block it would throw
                        // IllegalMonitorStateException.
                        synchronized (this) {
                            wait(3000);
                        }

                        transfer.stopUpload();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            SafeLock safeLock = new SafeLock();
            safeLock.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    };
    
    /**
     * Runs when the box changes, by tap or by setChecked. It rereads the stored lock status and
     * opens a screen only when the box disagrees with it: checked with no lock stored opens
     * SecuritySetting1, unchecked with a lock stored opens SecurityNoSetting. When onResume sets
     * the box from a status of 0 or 1, neither condition holds and nothing opens.
     */
    private OnCheckedChangeListener securityCheckBoxClickListener = new
    OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
			verifyApplicationSecurity();
			defaultCheckBoxNumber=applicarionSecurity.getCheckBoxStatus();
     		if ( securityCheckBox.isChecked() ) {
                if (defaultCheckBoxNumber == 0) {
            		Bundle mBundle = new Bundle();
             		// The "CheckBoxStatus" extra tells the opened screen whether a lock is being
             		// turned on (true) or off (false).
             		mBundle.putBoolean("CheckBoxStatus",true);
             		Intent mIntent = new Intent();
             		mIntent.putExtras(mBundle);
             		mIntent.setClass(SettingsView.this, SecuritySetting1.class);
					change=true;
            		startActivity(mIntent);
                }    
		    }
            else if( !securityCheckBox.isChecked() ) {
				verifyApplicationSecurity();
				if ( applicarionSecurity.getCheckBoxStatus() != 0 ) {
					Bundle mBundle = new Bundle();
             		mBundle.putBoolean("CheckBoxStatus",false);
             		Intent mIntent = new Intent();
             		mIntent.putExtras(mBundle);
             		mIntent.setClass(SettingsView.this, SecurityNoSetting.class);
                    change = true;
            		startActivity(mIntent);
				}
            }
        }
    };

    
    /**
     * Follows the clear-uploads pattern with a one-second wait. After stopDownload, stop() holds
     * the download control flag for another 1.5 seconds and posts a cancel notification.
     */
    private OnClickListener clearDownloadsClickListener = new OnClickListener() {
        public void onClick(View v) {
            safe_to_leave = false;

            if(transfer != null){
                if(TransferEventHandler.getPendingRemovalCount() == 0) {
                    try {
                        synchronized (this) {
                            wait(1000);
                        }

                        transfer.stopDownload();
                        stop();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            SafeLock safeLock = new SafeLock();
            safeLock.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    };
	
	/**
	 * Shared by GetInfoTask, GetInviteLink, VerifyTask and UploadAvatar. Each task stores its own
	 * dialog here in onPreExecute and dismisses whatever the field holds in onPostExecute.
	 */
	private ProgressDialog waitDialog = null;
    /**
     * Fetching the link needs network calls, so it runs in GetInviteLink.
     */
    private OnClickListener inviteBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            GetInviteLink task = new GetInviteLink();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    };

    /**
     * Opens a chooser of mail apps addressed to CyvaToEnv.FEEDBACK_EMAIL, with the app version in
     * the subject; the message/rfc822 type limits the list to apps that handle mail.
     */
    private OnClickListener feedbackClickListener = new OnClickListener() {
        public void onClick(View v) {
            Intent it = new Intent(Intent.ACTION_SEND);
            it.putExtra(Intent.EXTRA_EMAIL, new String[]{CyvaToEnv.FEEDBACK_EMAIL});
            it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " for Android "
                    + AppUtils.getAppVersion(SettingsView.this) + " feedback");
            it.setType("message/rfc822");
            String titleLabel = getResources().getString(R.string.select_email_app_label);

            try {
                Intent mail_intent = Intent.createChooser(it, titleLabel);
                // only open the chooser when some app can handle the mail
                List<ResolveInfo> infos = getPackageManager().queryIntentActivities(it, 0);
                Log.d(tag, "size = " + infos.size());

                // With no matching app, the tap only writes a log entry; no dialog is shown.
                if (infos.size() > 0) {
                    startActivity(mail_intent);
                } else {
                    Log.w(tag, "無 email app 處理 intent");
                }
            } catch (Exception e) {
                Log.d(tag, "mail client error : " + e.getMessage());
            }
        }
    };

    /**
     * Checks the account's verified status off the UI thread. A verified account gets the invite
     * link; an unverified one gets its email address so the user can ask for a verification mail.
     */
    class GetInviteLink extends AsyncTask<String, String, String> {
        boolean verified = false;
        String invite_link = "";
        String mail = "";

        @Override
        protected void onPreExecute() {
            waitDialog = ProgressDialog.show(SettingsView.this, "", getString(R.string.dialog_reading_msg));
        }

        @Override
        protected String doInBackground(String... arg) {
            verified = false;
            invite_link = "";
            // Only one of invite_link and mail is filled; the other keeps its empty initial value.
            verified = EventAPI.getInstance().getVerifiedStatus();
            if (verified)
                invite_link = EventAPI.getInstance().getInviteLink();
            else
                mail = EventAPI.getInstance().getUserEmail();

            return null;
        }

        @Override
        public void onPostExecute(String result) {
            if (waitDialog != null && waitDialog.isShowing())
                waitDialog.dismiss();

            if (verified){
                showInviteLinkDialog(invite_link);
            }else{
                showVerifyPromptDialog(mail);
            }
        }
    }

    /**
     * Shows the address the verification mail will go to. The send button starts VerifyTask with
     * that address and closes the dialog at once, without waiting for the result.
     */
    private void showVerifyPromptDialog(final String mail) {
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle("");
        View alertView = LayoutInflater.from(this).inflate(R.layout.mail_verify_dialog, null);
        alert.setView(alertView, 0, 0, 0, 0);

        TextView mail_text = (TextView) alertView.findViewById(R.id.mail_text);
        TextView view = (TextView) alertView.findViewById(R.id.verify_text);

        mail_text.setText(mail);

        Button sendBtn = (Button) alertView.findViewById(R.id.sendBtn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VerifyTask task = new VerifyTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mail);
                alert.cancel();
            }
        });

        alert.setCancelable(true);
        alert.show();
    }

    /**
     * Asks the server to send a verification mail to the address given as the first argument, and
     * reports the outcome by toast: long on success, short on failure.
     */
    class VerifyTask extends AsyncTask<String, String, String> {
        boolean status = false;

        @Override
        protected void onPreExecute() {
            waitDialog = ProgressDialog.show(SettingsView.this, "", getString(R.string.dialog_in_progress));
        }

        @Override
        protected String doInBackground(String... arg) {
            status = false;
            String email = arg[0];

            status = EventAPI.getInstance().VerifyAccount(email);

            return null;
        }

        @Override
        public void onPostExecute(String result) {
            if (waitDialog != null && waitDialog.isShowing())
                waitDialog.dismiss();

            if (status) {
                Toast.makeText(getApplicationContext(), com.cyvato.school.tcpa.R.string.email_verify_dialog_send_response_done, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), com.cyvato.school.tcpa.R.string.email_verify_dialog_send_response_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the link with two actions, copy to clipboard or send by mail; either one closes the
     * dialog.
     */
    private void showInviteLinkDialog(final String invite_link) {
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle("");
        View alertView = LayoutInflater.from(this).inflate(R.layout.invite_link_dialog, null);
        alert.setView(alertView, 0, 0, 0, 0);

        TextView invite_link_text = (TextView) alertView.findViewById(R.id.invite_link);
        Button copyBtn = (Button) alertView.findViewById(R.id.copyBtn);
        Button shareBtn = (Button) alertView.findViewById(R.id.shareBtn);

        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipBoard(invite_link);
                alert.cancel();
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendByMail(invite_link);
                alert.cancel();
            }
        });

        invite_link_text.setText(invite_link);

        alert.setCancelable(true);
        alert.show();
    }

    /**
     * Devices below API 11 only have the older android.text.ClipboardManager. Both classes accept
     * setText, so the same text is copied either way.
     */
    private void copyToClipBoard(String text) {
        if (Build.VERSION.SDK_INT < 11){
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else{
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        }

        Toast.makeText(this, R.string.already_copy_to_clipboard, Toast.LENGTH_LONG).show();
    }

    /**
     * Shares the text as plain text through a chooser of apps that accept ACTION_SEND.
     */
    private void sendByOtherApps(String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getString(R.string.invite_friend_dialog_share_chooser_title)));
    }

    /**
     * Builds an HTML body of four paragraphs from string resources. String.format fills their %s
     * placeholders in order: the first gets the opening anchor, the second the link text with the
     * closing tag. For a link x that gives "<a href=x>" and "x</a>"; more than two placeholders
     * across the strings would throw MissingFormatArgumentException.
     */
    private void sendByMail(String text) {
        String emailContent = "<p>"+ getString(R.string.invite_friend_mail_content_a) +"</p><p>";
        emailContent += getString(R.string.invite_friend_mail_content_b) + "</p><p>";
        emailContent += getString(R.string.invite_friend_mail_content_c) + "</p><p>";
        emailContent += getString(R.string.invite_friend_mail_content_d) + "</p><p>";

        emailContent = String.format(emailContent, "<a href="+ text +">", text + "</a>");
        emailContent += "</p>";

        Intent intent = new Intent(Intent.ACTION_SEND);
        // Html.fromHtml turns the markup into styled text before it is placed in EXTRA_TEXT.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailContent));
        intent.setType("message/rfc822");
        String titleLabel = getString(R.string.select_email_app_label);
        startActivity(Intent.createChooser(intent, titleLabel));
    }

    private void showNoAppDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.email_dialog_title);
        builder.setMessage(R.string.email_dialog_content);
        builder.setNegativeButton(R.string.dialog_ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Deletes the app's local folders and files off the UI thread. Then, on the UI thread, it
     * closes every registered screen, binds the service so its domain controller is cleared, and
     * opens the login screen.
     */
    class UnlinkTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            unlinkDialog = ProgressDialog.show(SettingsView.this, "",
                    getString(R.string.dialog_in_progress));
        }

        @Override
        protected String doInBackground(String... arg) {
            File cyvato = new File(CyvaToEnv.CYVATO_LOCAL_DIR);
            if(cyvato.exists()) {
                FileUtils.deleteFolder(new File(CyvaToEnv.CYVATO_LOCAL_DIR));
            }

            // status is shared by every step and only overwritten when a path exists, so a log
            // line can repeat the previous step's result: after a successful thumbnail delete, a
            // missing playlist folder still logs true.
            boolean status = false;

            File thumb = new File(CyvaToEnv.THUMB_LOCATION);
            if(thumb.exists()) {
                status = FileUtils.deleteFolder(new File(CyvaToEnv.THUMB_LOCATION));
            }
            Log.w(tag, "刪除縮圖資料夾 " + status);

            File playlist = new File(CyvaToEnv.ABOX_PLAYLIST);
            if(playlist.exists()) {
                status = FileUtils.deleteFolder(new File(CyvaToEnv.ABOX_PLAYLIST));
            }
            Log.w(tag, "刪除播放清單資料夾 " + status);

            File sys_info = new File(CyvaToEnv.CyvaTo_SYSINFO_PATH);
            if(sys_info.exists()) {
                status = sys_info.delete();
            }
            Log.w(tag, "刪除系統資訊 " + status);

            File player_record = new File(CyvaToEnv.PLAYER_RECORD_PATH);
            if(player_record.exists()) {
                status = player_record.delete();
            }
            Log.w(tag, "刪除播放紀錄 " + status);

            return null;
        }

        @Override
        public void onPostExecute(String result) {
            if (unlinkDialog != null && unlinkDialog.isShowing())
                unlinkDialog.dismiss();

            // Closes every screen registered with ViewManager before the login screen opens.
            ViewManager.clearViews();

            // Bound through the application context, which is also the context onDestroy unbinds
            // from; the two must match. serviceBound records the binding for onDestroy.
            getApplicationContext().bindService(
                    new Intent(SettingsView.this, CyvaToService.class), mServiceConnection,
                    Context.BIND_AUTO_CREATE);
            serviceBound = true;

            Intent intent = new Intent();
            intent.setClass(SettingsView.this, CustomLoginView.class);
            startActivity(intent);
            SettingsView.this.finish();
        }
    }
    /**
     * Kept as a separate field so the unlink progress dialog is not replaced by one of the
     * waitDialog tasks.
     */
    ProgressDialog unlinkDialog;

    /**
     * Raises the StreamCopy download control flag, keeps it raised for 1.5 seconds, posts a
     * download-cancelled notification, and lowers the flag again. An exception in between is
     * caught without returning, so the flag is reset at the end on every path.
     */
    private void stop() {
		StreamCopy.SetDownloadControl(true);

        try {
            Thread.sleep(1500);

            // Fixed notification id, so a repeated cancel replaces the earlier notification
            // instead of adding another.
            int ID = 5566;
            NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent notifyIntent = new Intent(SettingsView.this, SettingsView.class);
            // Tapping the notification reopens this screen; FLAG_ACTIVITY_SINGLE_TOP reuses it
            // when it is already on top, and FLAG_AUTO_CANCEL removes the notification on tap.
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent appIntent = PendingIntent.getActivity(SettingsView.this, 0,
            	notifyIntent, 0);
        	Notification notification = new Notification(R.drawable.icon_downloading, getText(R.string.notify_download_cancel),
                    System.currentTimeMillis());
        	notification.setLatestEventInfo(SettingsView.this, getString(R.string.app_name), getString(R.string.notify_download_cancel),
                appIntent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
        	notification.contentIntent = appIntent;
        	mNotifyManager.notify(ID, notification);
        }catch(Exception e){
            Log.w(tag, "sleep failed, " + e.getMessage());
        }
        StreamCopy.SetDownloadControl(false);
    }

    /**
     * Only DIALOG_SORT is handled; any other id returns null. Tapping an item updates selectedSort
     * and the label at once, but the choice is stored only by the next save_record or returned in
     * the Back key result.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_SORT:
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsView.this);

                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle(R.string.menu_filelist_sort);
                // Because the activity caches the created dialog, the checked item is taken from
                // selectedSort only the first time; later openings keep the list's own selection.
                builder.setSingleChoiceItems(sortArray, selectedSort,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                selectedSort = item;
                                sortText.setText(sortArray[selectedSort]);
                                dialog.dismiss();
                            }
                        });
                dialog = builder.create();
                break;
        }
        return dialog;
    }

    /**
     * Home records the press and launches the home screen itself. Back leaves only when
     * safe_to_leave is true, returning the sort and animation choices; while it is false the key
     * is still consumed, so nothing happens. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
		// KEYCODE_HOME reaches this method only while the window type set in onAttachedToWindow is
		// in effect.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			this.homeKeyPressed = true;
			
			Intent i = new Intent();
	        i.setAction(Intent.ACTION_MAIN);
	        i.addCategory(Intent.CATEGORY_HOME);
	        startActivity(i);
	            
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returns true even when not leaving, so the key does not fall through to the default
            // Back behavior.
            if (safe_to_leave) {
                Intent intent = new Intent();
                intent.putExtra("Sort", selectedSort);
                // Returned to the caller through setResult; onPause also saves the same values.
                intent.putExtra("Animation", animationCheck.isChecked());
                setResult(RESULT_OK, intent);
                ViewManager.unRegister(SettingsView.this);
                // If the main screen is no longer registered, it is started again so that Back
                // does not leave the app without a main screen.
                if (!ViewManager.contains("MPortalMain"))
                    startActivity(new Intent(SettingsView.this, MPortalMain.class));
                finish();
            }
        }else{
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onAttachedToWindow() {
        // Only before Android 4.0; later versions refuse this window type to apps.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        super.onAttachedToWindow();
    }
	
	/**
	 * The home-key flag is cleared in both branches, so a press is acted on at most once, and only
	 * when a lock is stored.
	 */
	@Override
    protected void onStart() {
        verifyApplicationSecurity();

        if (applicarionSecurity.getCheckBoxStatus() != 0) {
            if (homeKeyPressed) {
                homeKeyPressed=false;
                startActivity(new Intent(this, SecurityHomeKey.class));
            }
        } else {
            homeKeyPressed= false;
        }
        Log.v(tag, "SettingsView onStart");

		super.onStart();
		// Starts an analytics session, closed again in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY"); 
	}
	
	/**
	 * Shows the device lock screen only when the previous pause left stillInThisPage true. After
	 * opening Help, change was true and onPause left stillInThisPage false, so returning shows
	 * nothing. After pressing Home, change was false and onPause set stillInThisPage true and
	 * cleared checkDevicePass, so returning opens SecurityNo when a device lock is set.
	 */
	@Override
        protected void onResume() {
            if (MPortalMain.hasDeviceLock && !MPortalMain.checkDevicePass && stillInThisPage) {
                change = true;
                startActivity(new Intent(this, SecurityNo.class));
            } else {
                change = false;
            }

            // Resyncs the checkbox with the stored status, since a security screen opened from
            // here may have changed it.
            verifyApplicationSecurity();
            defaultCheckBoxNumber = applicarionSecurity.getCheckBoxStatus();
            if (defaultCheckBoxNumber == 1) {
                 securityCheckBox.setChecked(true);
            }else{
                securityCheckBox.setChecked(false);
            }

            super.onResume();
        }
        
        /**
         * Runs on every pause, including moves to this screen's own activities, so settings are
         * stored before any of them starts.
         */
        @Override
        protected void onPause() {
            super.onPause();

            // After an unlink the preferences are wiped instead, so a later restore_record yields
            // only the defaults.
            if(!reset)
                save_record();
            else {
                Log.d(tag, "洗掉設定");
                reset_settings();
                reset_instances();
            }

            // Together with onResume, decides whether the next return counts as coming back from
            // outside the app.
            if (change) {
                stillInThisPage = false;
            } else {
                MPortalMain.checkDevicePass = false;
                stillInThisPage = true;
            }
        }

        @Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		// Unbinds only when UnlinkTask bound the service.
		if (serviceBound)
			getApplicationContext().unbindService(mServiceConnection);
		super.onDestroy();
	}

	/**
	 * Opens a new DataBaseHelper each time, reads the security row and closes the helper, so each
	 * caller sees the current stored status.
	 */
	private void verifyApplicationSecurity () {
		DataBaseHelper cyvaTo = new DataBaseHelper(this);
		cyvaTo.openDataBase();
        applicarionSecurity = cyvaTo.selectApplicationSecurity();
        cyvaTo.close();
	}

    /**
     * Writes every setting under the same keys restore_record reads, with a separate commit for
     * each, so each value is written to disk before the next put starts. The avatar fields are
     * included so that updates made by GetAvatarInfo and UploadAvatar persist.
     */
    public void save_record(){
        SharedPreferences settings = getSharedPreferences("pref", MODE_PRIVATE);
        settings.edit().putBoolean("pref_animation", animationCheck.isChecked()).commit();
        settings.edit().putBoolean("pref_transmission", transmissionAlertCheckBox.isChecked()).commit();
        settings.edit().putBoolean("pref_share_notify", shareNotifyCheckBox.isChecked()).commit();
        settings.edit().putBoolean("pref_file_browser", fileBrowserCheckBox.isChecked()).commit();
        settings.edit().putBoolean("pref_video_player", videoPlayerCheckBox.isChecked()).commit();
        settings.edit().putInt("pref_sorting", selectedSort).commit();
        settings.edit().putBoolean("pref_photo_upload", photoUploadCheckBox.isChecked()).commit();
        settings.edit().putBoolean("pref_wifi_upload", wifiUploadCheckBox.isChecked()).commit();
        settings.edit().putString("pref_avatar_path", avatar_path).commit();
        settings.edit().putInt("pref_avatar_version", avatar_version).commit();
        settings.edit().putLong("pref_avatar_check_date", avatar_check_date).commit();
    }

    /**
     * Defaults: animation off, transmission alerts on, share notify on, file browser on, video
     * player on, sort index 0, photo upload off, Wi-Fi-only upload on, no avatar path, version 0,
     * check date 0.
     */
    public void restore_record(){
        SharedPreferences settings = getSharedPreferences("pref", MODE_PRIVATE);
        animation = settings.getBoolean("pref_animation", false);
        transmission = settings.getBoolean("pref_transmission", true);
        share_notify = settings.getBoolean("pref_share_notify", true);
        file_browser = settings.getBoolean("pref_file_browser", true);
        video_player = settings.getBoolean("pref_video_player", true);
        selectedSort = settings.getInt("pref_sorting", 0);
        photo_upload = settings.getBoolean("pref_photo_upload", false);
        wifi_upload = settings.getBoolean("pref_wifi_upload", true);
        avatar_path = settings.getString("pref_avatar_path", "");
        avatar_version = settings.getInt("pref_avatar_version", 0);
        avatar_check_date = settings.getLong("pref_avatar_check_date", 0);
    }

    /**
     * Removes every key in "pref", the avatar fields included.
     */
    private void reset_settings(){
        SharedPreferences settings = getSharedPreferences("pref", MODE_PRIVATE);
        settings.edit().clear().commit();
    }

    /**
     * Called only from onPause after an unlink; it calls reset on each API singleton class.
     */
    private void reset_instances(){
        CM4allAPI.reset();
        ContactAPI.reset();
        EventAPI.reset();
        GroupAPI.reset();
        GroupshareAPI.reset();
        MediaAPI.reset();
        RecycleAPI.reset();
        ReqTools.reset();
        ShortLinkAPI.reset();
        SystemAPI.reset();
    }

    private OnClickListener CacheBtnClickListener = new OnClickListener() {
        public void onClick(View v) {
            ClearCache clearCache = new ClearCache();
            clearCache.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    };

    /**
     * Keeps Back disabled for three seconds after a clear-transfer tap by sleeping off the UI
     * thread, then sets safe_to_leave to true; an interrupted sleep also ends with it set to true.
     */
    class SafeLock extends AsyncTask<String, String, String>{

        @Override
        protected String doInBackground(String... params) {
            try {
                Thread.sleep(3000);
                safe_to_leave = true;
            }catch (Exception e){
                Log.w(tag, "" + e.getMessage());
                safe_to_leave = true;
            }

            return null;
        }
    }

    /**
     * Deletes the local cache folder, the thumbnail folder and the app's libs folder, then shows
     * the new cache size. Each step has its own try, so one failure does not stop the rest.
     */
    class ClearCache extends AsyncTask<String, String, String> {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        boolean delete_result = false;
        String cache_size = "";

        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(SettingsView.this,
                    getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.dialog_in_progress));
        }

        @Override
        protected String doInBackground(String... arg) {
            File cyvato = new File(CyvaToEnv.CYVATO_LOCAL_CACHE);
            if(cyvato.exists()) {
                try{
                    delete_result = FileUtils.deleteFolder(new File(CyvaToEnv.CYVATO_LOCAL_CACHE + "/"));
                }catch (Exception e){
                    Log.w(tag, "刪除暫存失敗, " + e.getMessage());
                }

                Log.v(tag, "delete_result = " + delete_result);
            }

            try {
                boolean result = false;
                File thumb = new File(CyvaToEnv.THUMB_LOCATION);

                if (thumb.exists())
                    result = FileUtils.deleteFolder(new File(CyvaToEnv.THUMB_LOCATION));

                Log.i(tag, "刪除縮圖資料夾 " + result);
                // The cache size is recomputed after both folder deletions, so the label shows
                // what is left.
                cache_size = PathUtils.getCacheSize();
            }catch (Exception e){
                Log.w(tag, "清除縮圖失敗 " + e.getMessage());
            }

            try {
                ContextWrapper c = new ContextWrapper(SettingsView.this);
                String test = c.getFilesDir().getPath();
                // Goes up one level from the files directory and appends "/libs":
                // "/data/data/pkg/files" becomes "/data/data/pkg/libs".
                int last = test.lastIndexOf(File.separator);
                test = test.substring(0, last);
                test += "/libs";
                Log.v(tag, "test= " + test);
                File f = new File(test);

                if (f.exists()) {
                    boolean result = FileUtils.deleteFolder(f);
                    Log.d(tag, "delete lib : " + result);
                }
            }catch (Exception e){
                Log.w(tag, "reset video codec failed, " + e.getMessage());
            }

            return null;
        }

        @Override
        public void onPostExecute(String result) {
            if(pd != null && pd.isShowing())
                pd.dismiss();

            // The label is updated only when the cache folder was deleted. When that folder did
            // not exist, delete_result stays false and the old size stays on screen, even if
            // thumbnails were removed.
            if (delete_result)
                localCacheText.setText(cache_size);
        }
    }

    /**
     * Looks up the file-system path of a media content URI through the DATA column of the first
     * row. A null cursor or a missing column throws; the cursor is closed in finally on every
     * path.
     */
    private String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Opens CropperActivity on the picked image, passing a ".avatar.jpg" path at the external
     * storage root under "temp". Setting change keeps the return from counting as leaving the app.
     */
    private void cropImage(Uri uri) {
        Intent intent = new Intent();
        intent.setData(uri);
        intent.setClass(this, CropperActivity.class);
        String local_path = Environment.getExternalStorageDirectory() + "/.avatar.jpg";
        intent.putExtra("temp", local_path);
        change = true;
        startActivityForResult(intent, IMAGE_CROP);
    }

    private void uploadImage(Uri uri) {
        String path = uri.toString().replace("file://", "");
        Log.i(tag, "path" + path);

        UploadAvatar task = new UploadAvatar();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }

    /**
     * Gets the avatar download address from SystemAPI; GetAvatarInfo does the download.
     */
    private void getAvatar(){
        String url = SystemAPI.getInstance().getAvatarAPI();

        GetAvatarInfo getAvatarInfo = new GetAvatarInfo();
        getAvatarInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Downloads the avatar only when the server has a newer version than the stored one, or when
     * the local file is gone. The version is the server file name read from the
     * Content-Disposition header; hasAvatar tells onPostExecute whether to redisplay.
     */
    class GetAvatarInfo extends AsyncTask<String, Integer, String> {
        boolean hasAvatar = false;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... arg) {
            String filename = "";
            HttpURLConnection conn = null;
            InputStream input = null;
            OutputStream output = null;

            try {
                URL url = new URL(arg[0]);
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();

                conn.setInstanceFollowRedirects(false);

                Log.i(tag, "" + url);
                // A non-200 status ends the task with an error string; hasAvatar stays false, so
                // nothing is redisplayed.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    String msg = "" + conn.getResponseCode() + " " + conn.getResponseMessage();
                    Log.w(tag, "msg" + msg);
                    return "Server returned HTTP " + msg;
                }

                String url_head = "Content-Disposition";
                String depo = conn.getHeaderField(url_head);

                Log.i(tag, "depo: " + depo);

                // For a header of attachment; filename="12.jpg", the split gives "\"12.jpg\"" and
                // stripping the quotes gives "12.jpg". A missing header makes depo null, and a
                // header without "filename=" has no second part; both throw, are logged, and the
                // task returns "" with hasAvatar false.
                filename = depo.split("filename=")[1]
                        .replace("filename=", "").replace("\"", "").trim();

                Log.i("SettingsView", "file name: " + filename);

                if(!"".equals(filename)) {
                    // the file name without extension is the avatar version
                    int version = Integer.parseInt(filename.substring(0, filename.lastIndexOf(".")));
                    Log.d(tag, "version = " + version);

                    // Downloads are saved under tcpa/.thumbs on external storage as ".avatar" plus
                    // the server name, for example ".avatar12.jpg"; mkdirs creates the folder when
                    // needed.
                    String target = Environment.getExternalStorageDirectory() + "/tcpa/.thumbs";
                    File dir = new File(target);
                    dir.mkdirs();
                    target += "/.avatar" + filename;

                    // With stored version 12, server version 12 and the file present, the old
                    // image is reused. avatar_path is not touched, so setAvatar shows the file it
                    // already points to.
                    if(avatar_version >= version && new File(target).exists()){
                        Log.d(tag, "nothing changed, using old avatar");
                        hasAvatar = true;
                        return filename;
                    }

                    // getContentLength returns -1 when the length is unknown, and the progress
                    // check below then skips progress.
                    int fileLength = conn.getContentLength();
                    Log.d(tag, "file length = " + fileLength);

                    input = conn.getInputStream();
                    output = new FileOutputStream(target);

                    byte data[] = new byte[4096];
                    long total = 0;

                    int count;
                    // Copies in 4096-byte chunks; progress is the percentage so far, so 8192 of
                    // 16384 bytes gives 50.
                    while ((count = input.read(data)) != -1) {

                        // Cancelling closes the input and returns null; the finally block still
                        // closes the output stream.
                        if (isCancelled()) {
                            input.close();
                            return null;
                        }
                        total += count;

                        if (fileLength > 0)
                            publishProgress((int) (total * 100 / fileLength));

                        output.write(data, 0, count);
                    }

                    // When the version changes, the previous file is deleted before avatar_path
                    // moves to the new one: .avatar11.jpg is removed once .avatar12.jpg has been
                    // written, leaving one avatar on disk.
                    if(avatar_version != version){
                        try{
                            File old_avatar = new File(avatar_path);
                            if(old_avatar.exists()){
                                boolean status = old_avatar.delete();

                                Log.d(tag, "remove old avatar : " + status);
                            }
                        }catch (Exception e){
                            Log.w(tag, "remove old avatar after renew failed, " + e.getMessage());
                        }
                    }

                    // These fields are written on the worker thread and persisted by the next
                    // save_record in onPause.
                    avatar_path = target;
                    avatar_version = version;
                    hasAvatar = true;
                    Log.d(tag, "download ok");
                }else{
                    hasAvatar = false;
                    Log.d(tag, "no avatar record on server");
                }
            } catch (Exception e) {
                Log.w(tag, "get filename from url failed, " + e.getMessage());
            } finally {
                // Streams are closed and the connection released on every path, including the
                // early returns above.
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

        /**
         * Redisplays through setAvatar. On a first download the path was empty, so setAvatar
         * refetches once more because avatar_check_date is still 0. That second run finds the same
         * version on disk and returns early, and the following setAvatar call falls inside the
         * 30-second window and stops.
         */
        @Override
        public void onPostExecute(String result) {
            if(hasAvatar)
                setAvatar();
        }
    }

    /**
     * Uploads the cropped image over WebDAV with the stored site credentials and registers it
     * through SystemAPI.avatarSubmit. It then moves the local file into the avatar folder under
     * the returned name and records the new path and version.
     */
    class UploadAvatar extends AsyncTask<String, String, String>{
        boolean avatar_upload = false;
        boolean login_status = false;
        @Override
        protected void onPreExecute(){
            waitDialog = ProgressDialog.show(SettingsView.this, "", getString(R.string.dialog_in_progress));
        }

        @Override
        protected String doInBackground(String... arg) {
            String path = arg[0];

            try{
                WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);

                Log.i(tag, "path: " + path);
                Log.i(tag, "cyvato url: " + CyvaToEnv.CYVATO_URL);
                Log.i(tag, "user name: " + CyvaToSiteInfo.USERNAME);
                // Nothing is uploaded when login fails; the dialog is still dismissed and the
                // current avatar redisplayed.
                login_status = mani.login();
                Log.i(tag, "status: " + login_status);

                if(login_status){
                    String filename = new File(path).getName();
                    Log.i(tag, "up filename: " + filename);

                    // The file goes to the WebDAV root under its own name.
                    avatar_upload = mani.upload("/", path, filename);
                    Log.d(tag, "upload result: " + avatar_upload);

                    if(avatar_upload){
                        // The returned name carries the new version, for example "13.jpg" for
                        // version 13. An empty answer leaves the local file, path and version
                        // unchanged.
                        String avatar = SystemAPI.getInstance().avatarSubmit();
                        Log.i(tag, "avatar: " + avatar);

                        if(!("".equals(avatar))) {
                            File file = new File(path);

                            // Replaces the file name in the path with the avatar folder and the
                            // new name: "/storage/x/.avatar.jpg" becomes
                            // "/storage/x//tcpa/.thumbs/.avatar13.jpg", which java.io.File reads
                            // with single separators.
                            String newPath = path.replace(filename, "/tcpa/.thumbs/.avatar" + avatar);
                            Log.i(tag, "new path: " + newPath);
                            boolean rename_result = file.renameTo(new File(newPath));
                            Log.d(tag, "rename_result = " + rename_result);

                            try{
                                File temp = new File(avatar_path);
                                if(temp.exists()) {
                                    boolean status = temp.delete();
                                    Log.d(tag, "remove old avatar : " + status);
                                }
                            }catch (Exception e){
                                Log.w(tag, "remove old avatar failed, " + e.getMessage());
                            }

                            // avatar_path moves only if the rename succeeded; the version is
                            // updated either way from the returned name.
                            if(rename_result) avatar_path = newPath;
                            avatar_version = Integer.parseInt(avatar.substring(0, avatar.lastIndexOf(".")));

                            Log.d(tag, "avatar_path = " + avatar_path);
                            Log.d(tag, "avatar version = " + avatar_version);
                        }
                    }
                }else{
                    Log.w(tag, "login failed");
                }
            }catch (Exception e){
                Log.w(tag, "upload avatar failed, " + e.getMessage());
            }

            return null;
        }

        /**
         * setAvatar runs even after a failed upload, redisplaying whatever avatar_path points to.
         */
        @Override
        public void onPostExecute(String reuslt){
            if (waitDialog != null && waitDialog.isShowing())
                waitDialog.dismiss();

            try {
                setAvatar();
            } catch (Exception e) {
                Log.w(tag, "set bm failed, " + e.getMessage());
            }
        }
    }

    /**
     * Chains the avatar flow: a picked image goes to cropImage, and a cropped result goes to
     * uploadImage. Results that are not RESULT_OK or carry no data are ignored, and other request
     * codes fall to the default case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch(requestCode){
            case IMAGE_PICK:
                if(resultCode == RESULT_OK) {
                    if(data != null) {
                        Uri uri = data.getData();
                        Log.i(tag, "Uri = " + uri.toString());
                        try {
                            // A failed path lookup is only logged and does not stop the crop step,
                            // which works on the URI itself.
                            getRealPathFromURI(this, uri);
                        } catch (Exception e) {
                            Log.e("FileSelectorTestActivity", "File select error", e);
                        }

                        cropImage(uri);
                    }
                }
                break;
            case IMAGE_CROP:
                if(resultCode == RESULT_OK) {
                    if(data != null) {
                        Uri uri = data.getData();
                        Log.i(tag, "Uri = " + uri.toString());

                        try{
                            uploadImage(uri);
                        }catch (Exception e){
                            Log.w(tag, "failed at receiving crop image bitmap, " + e.getMessage());
                        }
                    }
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
