/*
 * Shows the detail page for either a video or a live channel, chosen by an intent extra, and lets
 * the user play it or save it locally. A play tap stops the background PlayerService and opens
 * VideoViewer with a stream URL built from the video fields or from the channel URL. Video and
 * complementary-file downloads run on AsyncTasks that write into CYVATO_LOCAL_DIR, report through
 * ongoing notifications and share one retry counter, trying. On mobile data, GetSize and
 * openTransmissionAlert gate downloads through the checkSize flag. onPause and onResume use change
 * and stillInThisPage to decide when to show the device-lock screen.
 */
package com.cyvato.school.tcpa.video;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.cyvato.school.tcpa.EmptyForNotification;
import com.cyvato.school.tcpa.FavoriteActivity;
import com.cyvato.school.tcpa.MPortalMain;
import com.cyvato.school.tcpa.OttWebView;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.SecurityNo;
import com.cyvato.school.tcpa.ViewManager;
import com.cyvato.school.tcpa.api.OttAPI;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.PlayerService;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.UnitUtils;
import com.cyvato.school.tcpa.widget.CustomLinkTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class UChannelVideoDetail extends SherlockActivity {

	// notification ids of the file and video downloads
	private static final int FILE_NOTIFICATION_ID = 89588958;
	/**
	 * Each download kind reuses one fixed id, so its progress, completion and failure
	 * notifications replace each other in place instead of stacking.
	 */
	private static final int VIDEO_NOTIFICATION_ID = 80268026;

	private ImageButton btnBack, btnPlay;
	private TextView tvMenuLeft, tvViewTimes, tvPublisher, tvPublishTime, tvVideoNameLabel,
	                  tvLength, tvVideoName, tvDownloadVideo, tvDownloadFile;
	private CustomLinkTextView tvDescription;
	private ImageView ivArrow, ivPlay;
	private LinearLayout layoutDetail;
	/**
	 * isExpand starts true because the detail panel is visible on entry. isVideo is filled in init
	 * from the "video_or_channel" extra and selects every video-versus-channel branch below.
	 */
	private boolean isExpand = true, isVideo;
	private String tag = "UChannelVideoDetail";
	/**
	 * Set true by onPause when the pause was not caused by this page's own navigation. onResume
	 * then shows SecurityNo if the device lock is on and not yet passed.
	 */
	private boolean stillInThisPage = false;
	/**
	 * Set true just before this page starts its own activity (player, web link, lock screen), so
	 * the following onPause does not arm the lock check.
	 */
	private boolean change = false;
	/**
	 * Base of the stream URL, which is cmsServer + cfile + "_" + first type + endtype. For
	 * example, cfile "abc" with types "hd,sd" plays ".../abc_hd.mp4".
	 */
	private String cmsServer = "http://video.school.example/videos/output/";
	private String endtype = ".mp4";
	/**
	 * cfile, playtype and videoLength come from the intent only in video mode, and channelUrl only
	 * in channel mode. thumbPath is read in both modes.
	 */
	private String thumbPath, cfile = "", playtype = "", videoLength = "", channelUrl = "";
	/**
	 * Static, so the last decoded thumbnail is held at class level rather than per activity
	 * instance.
	 */
	private static Bitmap bm;
	ProgressDialog mDialog;
	/**
	 * Obtained only in onCreate's video branch. That is enough because the download row, the only
	 * path to the tasks that post notifications, is hidden in channel mode.
	 */
	NotificationManager notificationManager;

	View.OnClickListener btnClick = new View.OnClickListener(){

		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.iv_play:

				try{
					// Stops any audio the PlayerService is playing before the video player opens.
					// A failure is only logged and playback still starts.
					command_sender(PlayerService.PLAYER_STOP);
				} catch (Exception e)
				{
					Log.w(tag, "send cmd failed, " + e.getMessage());
				}

				/* 去播放那支影片 */
				String url = "";
				Log.d(tag, "url = " + url);
				Intent intent = new Intent(UChannelVideoDetail.this, VideoViewer.class);
				if(isVideo){
					//播放段的type只取第一個
					if(playtype.contains(",")){
						// Keeps only the first type, so "hd,sd" becomes "hd". This overwrites the
						// field, so later downloads use the same trimmed value.
						playtype = playtype.substring(0, playtype.indexOf(","));
					}
							
					url = cmsServer + cfile + "_"  +  playtype + endtype;
					Log.d(tag, "url = " + url);
					
					intent.putExtra("from", "UChannelVideoDetail");
					// cfile and length go along only for videos; a channel passes just the type
					// and destination.
					intent.putExtra("cfile", cfile);
					intent.putExtra("length", videoLength);
				}
				else{
					url = channelUrl;
				}
				intent.putExtra("type", "remote");
				intent.putExtra("dest", url);
				// Marks the coming pause as self-caused so returning from the player does not
				// trigger the lock screen.
				change = true;
				startActivity(intent);
				break;

			case R.id.tv_download_video:
				final String videoName = tvVideoName.getText().toString(); 
				// Same "<title>.mp4" path that DownloadVideo writes to, so an earlier download of
				// this title is detected here.
				File vfile = new File(CyvaToEnv.CYVATO_LOCAL_DIR + "/" + videoName + ".mp4");
				if(!vfile.exists())
					downloadVideo(videoName);
				else{
					// The negative button carries the OK label and re-downloads, overwriting the
					// existing file. The positive button carries the cancel label and does
					// nothing.
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(UChannelVideoDetail.this)
	                .setTitle(getResources().getString(R.string.toast_favorite_exist))
	                .setMessage(getResources().getString(R.string.alert_dialog_overwrite_context))
	                .setNegativeButton(getResources().getString(R.string.alert_dialog_ok), 
	                       new DialogInterface.OnClickListener() {
	                          
	                          public void onClick(DialogInterface dialog, int whichButton) {

	          					downloadVideo(videoName);
	                          }
	                })
	                .setPositiveButton(getResources().getString(R.string.alert_dialog_cancel),
	                                   new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {}
					});

					AlertDialog dialog = dialogBuilder.create();
					dialog.show();
				}


				break;
				
			case R.id.tv_download_file:
				// The file branch runs only when external storage reports MEDIA_MOUNTED; otherwise
				// noSDDialog explains why.
				if(isSDExist()){
					// An empty name means CheckFileName has not resolved it yet. Running it again
					// with "reCheck" makes its onPostExecute call downloadFile() once the name is
					// known.
					if(mFileName.equals("")){
						CheckFileName cf = new CheckFileName();
						cf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "reCheck");
					}
					else{
						// With a resolved name, the existing-file check and overwrite prompt
						// mirror the video branch.
						File file = new File(CyvaToEnv.CYVATO_LOCAL_DIR + "/" + mFileName);
						if(!file.exists())
							downloadFile(mFileName);
						else{
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(UChannelVideoDetail.this)
			                .setTitle(getResources().getString(R.string.toast_favorite_exist))
			                .setMessage(getResources().getString(R.string.alert_dialog_overwrite_context))
			                .setNegativeButton(getResources().getString(R.string.alert_dialog_ok), 
			                       new DialogInterface.OnClickListener() {
			                          
			                          public void onClick(DialogInterface dialog, int whichButton) {
	
			                        	  downloadFile(mFileName);
			                          }
			                })
			                .setPositiveButton(getResources().getString(R.string.alert_dialog_cancel),
			                                   new DialogInterface.OnClickListener() {
	
								public void onClick(DialogInterface dialog, int whichButton) {}
							});
	
							AlertDialog dialog = dialogBuilder.create();
							dialog.show();
						}
					}
				}
				else
					noSDDialog();
		
				break;
			case R.id.btn_back:
				btnBackDoSomething();
				break;
			}            
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.uchannel_video_detail);

		// init must run first because it sets isVideo, which the check below depends on.
		init();
		
		if(isVideo){
			// Resolves the complementary file's name early in the background so the file button
			// can usually start a download at once.
			CheckFileName cf = new CheckFileName();
			cf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
	}

	private void init(){

		// Registered with ViewManager here and unregistered in btnBackDoSomething before
		// finishing.
		ViewManager.register(this);

		btnBack = (ImageButton)findViewById(R.id.btn_back);
		btnPlay = (ImageButton)findViewById(R.id.btn_video_thumb);
		tvDownloadVideo = (TextView)findViewById(R.id.tv_download_video);
		tvDownloadFile = (TextView)findViewById(R.id.tv_download_file);

		btnBack.setOnClickListener(btnClick);

		// The thumbnail button is 90% of screen width with a 4:3 height. A 1080-pixel-wide screen
		// gives 972 x 729.
		ViewGroup.LayoutParams para = btnPlay.getLayoutParams();
		para.width = (int)(CyvaToEnv.SCREEN_WIDTH * 0.9);
		para.height = (int)(para.width * (3f / 4f));
		btnPlay.setLayoutParams(para);

		ivPlay = (ImageView)findViewById(R.id.iv_play);
		ivPlay.setOnClickListener(btnClick);
		tvVideoName = (TextView)findViewById(R.id.tv_video_name);
		tvDescription = (CustomLinkTextView)findViewById(R.id.tv_video_description);
		tvViewTimes = (TextView)findViewById(R.id.tv_viewed_times);
		tvPublisher = (TextView)findViewById(R.id.tv_publisher);
		tvPublishTime = (TextView)findViewById(R.id.tv_publish_time);
		tvLength = (TextView)findViewById(R.id.tv_video_length);
		
		Intent it = getIntent();
		// The "video_or_channel" extra must be present, since it is trimmed directly. Only the
		// exact value "video" selects video mode.
		isVideo = it.getStringExtra("video_or_channel").trim().equals("video");
		layoutDetail = (LinearLayout)findViewById(R.id.layoutDetail);
		tvMenuLeft = (TextView)findViewById(R.id.tvMenuLeft);
		tvVideoNameLabel = (TextView)findViewById(R.id.tv_video_name_label);
		ivArrow = (ImageView)findViewById(R.id.ivArrow);
		ivArrow.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Each arrow tap flips isExpand and both the arrow icon and the detail panel's
				// visibility together, so the three stay in step.
				if(isExpand){
					isExpand = false;
					ivArrow.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_action_down_item));
					layoutDetail.setVisibility(View.GONE);
				}
				else{
					isExpand = true;
					ivArrow.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_action_up_item));
					layoutDetail.setVisibility(View.VISIBLE);
				}
			}
		});
		if(isVideo){
			tvVideoName.setText(it.getStringExtra("title"));
			Log.i(tag, "video title: " + tvVideoName.getText());
			tvDescription.GenerateLink(it.getStringExtra("content"));
			tvViewTimes.setText(it.getStringExtra("play_times"));
			tvPublisher.setText(it.getStringExtra("username"));
			String time = it.getStringExtra("last_modified").trim();
			// Shows at most the first 11 characters of "last_modified". Shorter values are shown
			// whole.
			if(time.length() >= 11){
				tvPublishTime.setText(time.substring(0, 11));
			}
			else{
				tvPublishTime.setText(time);
			}
			videoLength = it.getStringExtra("length").trim();
			tvLength.setText(videoLength);

			cfile = it.getStringExtra("cfile").trim();
			playtype = it.getStringExtra("types").trim();
			
			// "allow_download" may be absent, so it is null-checked before trimming. Only the
			// value "1" enables the video download button.
			String allow = it.getStringExtra("allow_download");
			if(allow != null){
				allow = allow.trim();
			}
			Log.i(tag, "allow: " + allow);
			if(allow != null && allow.equals("1")){
				Log.i(tag, "allow download");
				tvDownloadVideo.setOnClickListener(btnClick);
			}
			else{
				Log.i(tag, "not allow download");
				tvDownloadVideo.setVisibility(View.GONE);
			}		
			
			// Unlike "allow_download", "file_download" must be present. Any value other than "1"
			// removes the file button.
			String fileDownload = it.getStringExtra("file_download").trim();
			if(!fileDownload.equals("1")){
				tvDownloadFile.setVisibility(View.GONE);
				// With the file button gone, the video download button is re-anchored to the
				// parent's right edge.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				 params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				 tvDownloadVideo.setLayoutParams(params);
				
				// Null, as opposed to "", marks that there is no complementary file. CheckFileName
				// then skips its request and counts the run as done.
				mFileName = null;
			}
			else{
				tvDownloadFile.setOnClickListener(btnClick);
			}
			
			// Hides the whole download row when neither download is allowed.
			if(!fileDownload.equals("1") && (allow == null || !allow.equals("1"))){
				findViewById(R.id.layoutDownload).setVisibility(View.GONE);
			}
		}
		else{
			// Channel mode relabels the header and name label and hides every video-only row,
			// including downloads.
			tvMenuLeft.setText(getResources().getString(R.string.ott_channel_info));
			tvVideoNameLabel.setText(getResources().getString(R.string.ott_channel_name));
			channelUrl = it.getStringExtra("url");
			tvVideoName.setText(it.getStringExtra("name"));
			tvDescription.GenerateLink(it.getStringExtra("description"));
			
			findViewById(R.id.layoutDownload).setVisibility(View.GONE);
			findViewById(R.id.layoutHasView).setVisibility(View.GONE);
			findViewById(R.id.layoutPublisher).setVisibility(View.GONE);
			findViewById(R.id.layoutPublishTime).setVisibility(View.GONE);
			findViewById(R.id.layoutLength).setVisibility(View.GONE);
		}
		
		thumbPath = it.getStringExtra("thumb");
		Log.i(tag, "thumbPath: " + thumbPath);		
		
		tvDescription.setLinkTextColor(getResources().getColor(R.color.title_blue));
		// Links in the description open in OttWebView. change is set so that pause does not arm
		// the lock screen.
		tvDescription.setTextLinkClickListener(new CustomLinkTextView.TextLinkClickListener() {			
			@Override
			public void onTextLinkClick(View textView, String clickedString) {
				Log.i(tag, "hyper link url: " + clickedString);
				Intent it = new Intent();
				it.setClass(UChannelVideoDetail.this, OttWebView.class);
				it.putExtra("url", clickedString);
				change = true;
				startActivity(it);
			}
		});
		
		// Runs last because it needs both thumbPath and the already-sized btnPlay.
		setImage();
	}

	/**
	 * Shared by the on-screen back button and the hardware back key, so the page always leaves
	 * ViewManager before it finishes.
	 */
	public void btnBackDoSomething(){

		ViewManager.unRegister(this);
		finish();
	}
	
	/**
	 * Called from CheckFileName.onPostExecute after a "reCheck" lookup. If the name is still
	 * empty, it shows a toast telling the user to check the network or that the file may not
	 * exist.
	 */
	private void downloadFile(){
		if(!mFileName.equals("")){
			File file = new File(CyvaToEnv.CYVATO_LOCAL_DIR + "/" + mFileName);
			if(!file.exists())
				downloadFile(mFileName);
			else{
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(UChannelVideoDetail.this)
                .setTitle(getResources().getString(R.string.toast_favorite_exist))
                .setMessage(getResources().getString(R.string.alert_dialog_overwrite_context))
                .setNegativeButton(getResources().getString(R.string.alert_dialog_ok), 
                       new DialogInterface.OnClickListener() {
                          
                          public void onClick(DialogInterface dialog, int whichButton) {

                        	  downloadFile(mFileName);
                          }
                })
                .setPositiveButton(getResources().getString(R.string.alert_dialog_cancel),
                                   new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {}
				});

				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
			}
		}
		else{
			//仍取不到檔名時，提示使用者檢查連線
			Toast.makeText(UChannelVideoDetail.this, "請檢查網路連線，如連線正常，代表檔案不存在",
					1000).show();
		}
	}
	
	/**
	 * Requests the server's getVideo action with filename cfile_firstType, such as "abc_hd".
	 * videoName becomes only the local file name.
	 */
	private void downloadVideo(String videoName){
		if(playtype.contains(",")){
			playtype = playtype.substring(0, playtype.indexOf(","));
		}
		
		// The type is trimmed here too because a download can start without the play button having
		// trimmed it first.
		String url = OttAPI.OttSite + "/api/download?action=getVideo"
				+ "&filename=" + cfile
				+ "_" + playtype;
		DownloadVideo dv = new DownloadVideo();		
		dv.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, videoName);
	}
	
	/**
	 * The request URL depends only on cfile; filename is passed through to DownloadFile as the
	 * local name to save under.
	 */
	private void downloadFile(String filename) {
		String url = OttAPI.OttSite + "/api/download?action=getComplementary"
				+ "&filename=" + cfile;
		url = url.trim();

		DownloadFile df = new DownloadFile();
		df.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, filename);
	}

	/**
	 * Sends a command to PlayerService through startService. The playlist extras are fixed values
	 * and the index is 0.
	 */
	private void command_sender(int cmd){

		Intent intent = new Intent();
		intent.putExtra("cmd", cmd);
		intent.putExtra("playlist_name", "dummy");
		intent.putExtra("playlist_path", "dummy");
		intent.putExtra("song_index", 0);
		intent.setClass(this, PlayerService.class);
		startService(intent);
	}

	private void setImage (){

		// With a null or empty thumbPath, nothing is decoded and the button keeps its layout
		// image.
		if(thumbPath!=null && !thumbPath.equals ("")){
			File file = new File (thumbPath);
			Log.i(tag, file.exists() + "");
			
			
			Log.i (tag, "start bitmap!");
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first decode reads only the image size, so computeSampleSize can pick a
			// downscale factor before any pixels are loaded.
			opts.inJustDecodeBounds = true;
			
			Log.i(tag, "BitmapFactory.decodeFile() sss????");
			BitmapFactory.decodeFile (thumbPath, opts);
			Log.i(tag, "BitmapFactory.decodeFile() sss");
			
			// Budget of 300*300 = 90000 pixels. A 1280x720 image gives ceil(sqrt(921600/90000)) =
			// ceil(3.2) = 4, so it decodes at 320x180.
			opts.inSampleSize = computeSampleSize (opts, -1, 300 * 300);
			opts.inJustDecodeBounds = false;
			
			if (file.exists() && file.length() != 0) {
				
				Log.i (tag, "進入判斷是否用預設圖檔的判斷式");
				
				// A .tif thumbnail, a missing file or an empty file all show the bundled default
				// image instead.
				if(FileUtils.getExtension (thumbPath).equals ("tif")){
					
					Log.i (tag, "set default ddd");
					try {
					
						bm = BitmapFactory.decodeResource(btnPlay.getResources(), R.drawable.logo_background_2);
						setImageBitmap(btnPlay, bm);
					}
					catch(OutOfMemoryError ex) {}
				}
				else{
					try {
						
						bm = BitmapFactory.decodeFile (thumbPath, opts);
						setImageBitmap (btnPlay, bm);
						Log.i (tag, "set video image");
					}
					catch(OutOfMemoryError ex) {}	
				}
			}
			else {
				
				Log.i (tag, "set default ddd");
				try {
					
					bm = BitmapFactory.decodeResource(btnPlay.getResources(), R.drawable.logo_background_2);
					setImageBitmap(btnPlay, bm);
				}
				catch(OutOfMemoryError ex) {}
			}
		}
	}
	
	/**
	 * Rounds the initial factor up to a power of two when it is 8 or less, and otherwise up to a
	 * multiple of 8. Initial 3 gives 4, 5 gives 8, and 11 gives (11+7)/8*8 = 16.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
	    int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

	    int roundedSize;
	    if (initialSize <= 8) {
	        roundedSize = 1;
	        while (roundedSize < initialSize) {
	            roundedSize <<= 1;
	        }
	    } 
	    else {
	        roundedSize = (initialSize + 7) / 8 * 8;
	    }

	    return roundedSize;
	}

	public void setImageBitmap (ImageButton iv_Image, Bitmap bm) {

		iv_Image.setImageBitmap(bm);
	}
	
	/**
	 * The pixel budget sets a lower bound on the factor and the minimum side sets an upper bound;
	 * -1 turns either off. With minSideLength -1 the upper bound is 128, so a larger lower bound
	 * is returned as is.
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
	    double w = options.outWidth;
	    double h = options.outHeight;
	
	    int lowerBound = (maxNumOfPixels == -1) ? 1 :
	            (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
	    int upperBound = (minSideLength == -1) ? 128 :
	            (int) Math.min(Math.floor(w / minSideLength),
	                    Math.floor(h / minSideLength));
	
	    if (upperBound < lowerBound) {
	        // return the larger one when there is no overlapping zone.
	        return lowerBound;
	    }
	
	    if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
	        return 1;
	    } 
	    else if (minSideLength == -1) {
	        return lowerBound;
	    } 
	    else {
	        return upperBound;
	    }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed here so it runs the same unregister-and-finish path as the on-screen
		// button.
		if(keyCode == KeyEvent.KEYCODE_BACK){

			btnBackDoSomething();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	protected void onRestart() {

		super.onRestart();
	}

	protected void onResume() {

		super.onResume();

		// checkDevicePass is static in MPortalMain and is cleared in onPause on every pause this
		// page did not cause itself. Setting change here keeps the lock screen's own pause from
		// re-arming the check.
		if(MPortalMain.hasDeviceLock && !MPortalMain.checkDevicePass && stillInThisPage){

			change = true;
			Intent intent = new Intent(UChannelVideoDetail.this,SecurityNo.class);
			startActivity(intent);
		}

		// Every resume clears change, so it covers only the pause right after the play or link
		// click sets it.
		change = false;
	}

	protected void onPause() {

		super.onPause();

		// After a self-caused pause the lock is not re-armed. After any other pause, the device
		// pass is reset and the next resume shows the lock screen.
		if(change){

			stillInThisPage = false;
		}
		else{

			MPortalMain.checkDevicePass = false;
			stillInThisPage = true;
		}
	}
	
	//取得檔名
	String mFileName = ""; 
	/**
	 * Retry counter shared by CheckFileName, DownloadFile and DownloadVideo, where 3 means idle or
	 * succeeded. A task resets it to 0 when it finds 3, and each failed run adds 1. Three failures
	 * in a row, 0→1→2→3, end the retries.
	 */
	int trying = 3;
	/**
	 * While true, downloads on mobile data go through the size alert. Confirming the alert or a
	 * below-threshold GetSize clears it, and only cancelling the alert sets it back.
	 */
	boolean checkSize = true;
	/**
	 * Content length seen by CheckFileName. DownloadFile compares it with the alert threshold
	 * before starting.
	 */
	int dfileSize = -1;
	
	class CheckFileName extends AsyncTask<String, String, String>{
		
		/**
		 * Only the first run started with "reCheck" sets this. Retries pass "", so only that first
		 * task calls downloadFile() at its end.
		 */
		boolean reCheck = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... param) {

			if(trying == 3)
				trying = 0;
			
			String check = param[0];
			if(check != null){
				reCheck = check.trim().equals("reCheck");
			}

			HttpURLConnection conn = null;
          
			try {                                                 
				// When mFileName is null there is no request, and trying goes straight to 3 as a
				// finished run.
				if (mFileName != null) {
          		
					String url = OttAPI.OttSite + "/api/download?action=getComplementary"
	      				+ "&filename=" + cfile;
					url = url.trim();
					URL urlCall = new URL(url);
					Log.i(tag, "url: " + url);
					conn = (HttpURLConnection) urlCall.openConnection();
					conn.connect();

					conn.setInstanceFollowRedirects(false);
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						String msg = conn.getResponseCode() + " " + conn.getResponseMessage();
						Log.w(tag, "msg");
						// A non-200 reply returns early, but finally still counts it as a failed
						// attempt, so onPostExecute retries.
						return "Server returned HTTP " + msg;
					}
					
					Map<String, List<String>> head = conn.getHeaderFields();
					Log.i(tag, "keyset: " + head.keySet().toString());
					// The header value is a List, so toString gives text such as "[attachment;
					// filename=notes.pdf]". A missing header throws here and counts as a failure.
					String contentDiposition = head.get("Content-Disposition").toString();
					Log.i(tag, "contentDiposition: " + contentDiposition);
					// Below Lollipop, the header's ISO-8859-1 bytes are reinterpreted as UTF-8 so
					// non-ASCII names come out as intended.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
						String utf8 = new String(contentDiposition.getBytes("iso-8859-1"), "UTF-8");
						contentDiposition = utf8;
						Log.i(tag, "contentDiposition in UTF-8: " + utf8);						
					}
					
					dfileSize = conn.getContentLength();

					// The name runs from just after "filename=" (9 characters) to the closing
					// bracket. "[attachment; filename=notes.pdf]" yields "notes.pdf".
					mFileName = contentDiposition.substring(contentDiposition.lastIndexOf("filename=") + 9,
							contentDiposition.lastIndexOf("]"));
					Log.i(tag, "mFileName: " + mFileName);				
				}
				
				// Reached only when nothing threw, marking success so finally skips the increment.
				trying = 3;
			} catch (Exception e) {
				Log.i(tag, "取得檔名失敗");
				e.printStackTrace();
			} finally {
				if(trying < 3)
					trying++;
				if (conn != null) {
					conn.disconnect();
				}
			}

			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			Log.i(tag, "trying: " + trying);
			// A failed run with attempts left starts a fresh lookup. When reCheck is set,
			// downloadFile() still runs right away on whatever mFileName holds now.
			if(trying < 3){
				CheckFileName cf = new CheckFileName();
				cf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			}
			
			if(reCheck)
				downloadFile();
		}
	}										
	
	/**
	 * Downloads the complementary file into CYVATO_LOCAL_DIR with an ongoing progress notification.
	 * Parameters are the URL and the file name.
	 */
	class DownloadFile extends AsyncTask<String, Integer, String> {

		Notification notification;
		boolean showAlert = false, downloadSuc = false;
		String filename = "", fileSize = "";

		public DownloadFile() {
			notification = new Notification(R.drawable.icon_downloading, getText(R.string.notify_downloading),
					System.currentTimeMillis());
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			
			// On mobile data with alerts enabled and a known size above the threshold, this run
			// only raises the alert from onPostExecute; doInBackground does nothing.
			if (checkSize && CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G() 
					&& dfileSize > CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE){
				showAlert = true;
			}
			else{
				// The toast and the initial ongoing notification appear only on a first attempt.
				// Retries run with trying at 1 or 2 and reuse the notification already shown.
				if (trying == 3) {
					Toast.makeText(UChannelVideoDetail.this, getResources().getString(R.string.dialog_in_progress),
							Toast.LENGTH_SHORT).show();
					notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_view);
					notification.contentView.setTextViewText(R.id.FileSizeTextView, "");
					notification.contentView.setTextViewText(R.id.ProgressTextView, String.valueOf(0) + "%");
					notification.contentView.setProgressBar(R.id.NotifyProgressBar, 100, 0, false);
					notification.contentView.setImageViewResource(R.id.NotifyImageView, R.drawable.icon_downloading);
					notification.contentView.setTextViewText(R.id.NotifyFileTextView, mFileName);
					notification.flags = Notification.FLAG_ONGOING_EVENT;
					notificationManager.notify(FILE_NOTIFICATION_ID, notification);
				}
			}
				
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

			super.onProgressUpdate(progress);
			
			if (notification != null && notification.contentView != null) {
				notification.contentView.setTextViewText(R.id.ProgressTextView, String.valueOf(progress[0]) + "%");
				notification.contentView.setProgressBar(R.id.NotifyProgressBar, 100, progress[0], false);
				// progress holds percent, whole part, two-digit fraction and unit index as
				// produced by convertUnit. A fraction of 0 shows only the whole part, as in "3KB/
				// " + fileSize.
				if (progress[2] <= 0)
					notification.contentView.setTextViewText(R.id.FileSizeTextView, progress[1] + unit[progress[3]] + "/ " + fileSize);
				else
					notification.contentView.setTextViewText(R.id.FileSizeTextView, progress[1] + "." + String.format("%02d", progress[2]) + unit[progress[3]] + "/ " + fileSize);
				notificationManager.notify(FILE_NOTIFICATION_ID, notification);
			}

			super.onProgressUpdate(progress);
		}

		@Override
		protected String doInBackground(String... param) {
			// When the alert was chosen in onPreExecute, no download runs and onPostExecute opens
			// the alert instead.
			if(!showAlert){

				Log.i(tag, "params[0] url: " + param[0]);
				Log.i(tag, "params[1] filename: " + param[1]);
				if(trying == 3)
					trying = 0;

				InputStream ips = null;
				OutputStream ops = null;
				HttpURLConnection conn = null;
				try {
					URL url = new URL(param[0].trim());
					Log.i(tag, "url: " + param[0].trim());
					conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					conn.setInstanceFollowRedirects(false);
					Map<String, List<String>> head = conn.getHeaderFields();
					//request failed
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						String msg = conn.getResponseCode() + " " + conn.getResponseMessage();
						Log.w(tag, "msg: " + msg);
						return "Server returned HTTP " + msg;
					}

					Log.i(tag, "download video!!");
					//filename
					filename = param[1].trim();
					Log.i(tag, "filname: " + filename);
					//CyvaToEnv Local Path
					String folderPath = CyvaToEnv.CYVATO_LOCAL_DIR + "/";
					File folder = new File(folderPath);
					Log.i(tag, "folderPath: " + folderPath);
					// mkdirs returns true only when it creates the folder, so false is logged when
					// the folder already exists.
					boolean folderExist = folder.mkdirs();
					Log.i(tag, param[1] + " folderExist: " + folderExist);
					//file length
					int filesize = conn.getContentLength();
					Log.d(tag, "file length = " + filesize);
					// With no known length, fileSize stays "" and no progress is published, but
					// the download still runs.
					if(filesize > 0)
						fileSize = UnitUtils.convertUnit(filesize);
					//Get Filename
					if (filename == null || "".equals(filename)) {
	
						String contentDiposition = head.get("Content-Disposition").toString();
						Log.i(tag, "contentDiposition: " + contentDiposition);	
						String utf8 = new String(contentDiposition.getBytes("iso-8859-1"), "UTF-8");
						Log.i(tag, "contentDiposition in UTF-8: " + utf8);
						filename = utf8.substring(utf8.lastIndexOf("filename=") + 9,	utf8.lastIndexOf("]"));
						Log.i(tag, "filename: " + filename);
					}
					//file exist?
					if (filename == null || "".equals(filename)) {
						Log.d(tag, "no file on server");
					} 
					else {
	
						File file = new File(folderPath + filename);
						// A name resolving outside the download folder throws before any file is
						// opened; the catch below treats it as a failed attempt.
						if (!isInsideFolder(folder, file)) {
							throw new IOException("invalid file name: " + filename);
						}
						boolean fExist = file.exists();
						Log.i(tag, filename + " Exist: " + fExist);
						//InputStream & OutputStream
						ips = conn.getInputStream();
						Log.i(tag, "start download " + filename);
						ops = new FileOutputStream(folderPath + filename);
						byte[] buffer = new byte[4096];
						int len = 0;
						long total = 0;
						int oldProgress = 0;
						int[] total_value = null;
						//read until the end of the stream
						while ((len = ips.read(buffer)) != -1) {
							if (isCancelled()) {
								ips.close();
								return null;
							} 
							else {
	
								total += len;
								if (filesize > 0) {
									// Computed in long before the cast, so large files do not
									// overflow. Publishing only on a one-point rise caps updates
									// at about one per percent.
									int p = (int) (total * 100 / filesize);
									if (p - oldProgress >= 1) {
										total_value = convertUnit(total);
										publishProgress(p, total_value[0], total_value[1], total_value[2]);
										oldProgress = p;
									}
								}
								//write to local path
								ops.write(buffer, 0, len);
							}
						}
						// Success sets trying to 3 so finally does not count this run as a
						// failure.
						downloadSuc = true;
						trying = 3;
					}
				} 
				catch (Exception e) {
	
					e.printStackTrace();
					Log.w(tag, "get filename from url failed, " + e.getMessage());
				} 
				finally {
	
					try {
						if (ips != null) {
							Log.i(tag, "ips close");
							ips.close();
						} 
						else {
							Log.i(tag, "ips not close");
						}
						if (ops != null) {
							ops.close();
						}
					} 
					catch (Exception e) {
	
						Log.w(tag, "close IO failed, " + e.getMessage());
					}
	
					if (conn != null) {
						Log.i(tag, "disconnect server");
						conn.disconnect();
					}
					//count the failed attempt
					if(trying < 3)
						trying++;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			Log.i(tag, "trying: " + trying);
			// Type 1 tells openTransmissionAlert to restart the file download if the user
			// confirms.
			if(showAlert){
				openTransmissionAlert(1);
			}
			else{
				// Success swaps the ongoing notification for a completion one under the same id.
				// Tapping it opens FavoriteActivity, which is given that id through a static
				// field.
				if (downloadSuc) {
					Log.i(tag, "下載成功");
					notification = new Notification(R.drawable.icon_downloading, getText(R.string.notify_downloading),
					System.currentTimeMillis());
					notification.contentView = new RemoteViews(getPackageName(),
					R.layout.notification_complete);
					notification.contentView.setImageViewResource(R.id.NotifyImageView,
					R.drawable.icon_downloading);
					notification.contentView.setTextViewText(R.id.infoText, mFileName+
					getResources().getString(R.string.toast_msg_download_ok));
					PendingIntent contentIntent = PendingIntent.getActivity(UChannelVideoDetail.this,
					0, new Intent(UChannelVideoDetail.this, FavoriteActivity.class), 0);
					notification.contentIntent = contentIntent;
					FavoriteActivity.notification_file_id = FILE_NOTIFICATION_ID;
					Vibrator vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
					vibrator.vibrate(300);
					notificationManager.notify(FILE_NOTIFICATION_ID, notification);
			  	}
				else {
					// With attempts left, the download restarts under mFileName, not the name this
					// task actually used.
					if (trying < 3) {
						downloadFile(mFileName);
					} 
					else {
						Log.i(tag, "下載失敗");
						// After the last attempt a failure notification replaces the progress one.
						// It opens EmptyForNotification and passes the id both as an extra and
						// through a static field.
						notification = new Notification(R.drawable.icon_downloading, getText(R.string.notify_downloading),
						System.currentTimeMillis());
						notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_complete);
						notification.contentView.setImageViewResource(R.id.NotifyImageView, R.drawable.icon_downloading);
						notification.contentView.setTextViewText(R.id.infoText,
						mFileName + getResources().getString(R.string.failed_op_title));
						PendingIntent contentIntent = PendingIntent.getActivity(UChannelVideoDetail.this,
						0, new Intent(UChannelVideoDetail.this, EmptyForNotification.class).putExtra("id",
						String.valueOf(FILE_NOTIFICATION_ID)), 0);
						notification.contentIntent = contentIntent;
						EmptyForNotification.notification_file_id = FILE_NOTIFICATION_ID;
						Vibrator vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
						vibrator.vibrate(300);
						notificationManager.notify(FILE_NOTIFICATION_ID, notification);
					}
				}
			}
		}
	}
	
	/**
	 * Downloads the video as "<title>.mp4" into CYVATO_LOCAL_DIR. Parameters are the URL and the
	 * title.
	 */
	class DownloadVideo extends AsyncTask<String, Integer, String> {

		Notification notification;
		boolean showAlert = false;
		String site = "";
			
		boolean downloadSuc = false;
		String fileSize = "";

		public DownloadVideo() {
			notification = new Notification(R.drawable.icon_downloading, getText(R.string.notify_downloading),
					System.currentTimeMillis());
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// Unlike the file task, this alert needs no known size. Any mobile connection diverts
			// to GetSize, which then checks the real size.
			if (checkSize && CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G()){
				showAlert = true;
			}
			else{
				if (trying == 3) {
					Toast.makeText(UChannelVideoDetail.this, getResources().getString(R.string.dialog_in_progress),
							Toast.LENGTH_SHORT).show();
					notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_view);
					notification.contentView.setTextViewText(R.id.FileSizeTextView, "");
					notification.contentView.setTextViewText(R.id.ProgressTextView, String.valueOf(0) + "%");
					notification.contentView.setProgressBar(R.id.NotifyProgressBar, 100, 0, false);
					notification.contentView.setImageViewResource(R.id.NotifyImageView, R.drawable.icon_downloading);
					notification.contentView.setTextViewText(R.id.NotifyFileTextView, tvVideoName.getText().toString() + ".mp4");
					notification.flags = Notification.FLAG_ONGOING_EVENT;
					notificationManager.notify(VIDEO_NOTIFICATION_ID, notification);
				}
			}				
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

			if (notification != null && notification.contentView != null) {
				notification.contentView.setTextViewText(R.id.ProgressTextView, String.valueOf(progress[0]) + "%");
				notification.contentView.setProgressBar(R.id.NotifyProgressBar, 100, progress[0], false);

				// Here a fraction of 1 or less shows only the whole part, so a value such as 2.01
				// MB appears as "2MB".
				if (progress[2] <= 1)
					notification.contentView.setTextViewText(R.id.FileSizeTextView, progress[1] + unit[progress[3]] + "/ " + fileSize);
				else
					notification.contentView.setTextViewText(R.id.FileSizeTextView, progress[1] + "." + String.format("%02d", progress[2]) + unit[progress[3]] + "/ "
							+ fileSize);
				notificationManager.notify(VIDEO_NOTIFICATION_ID, notification);
			}

			super.onProgressUpdate(progress);
		}

		@Override
		protected String doInBackground(String... param) {
			
			if(!showAlert){
				
				if(trying == 3)
					trying = 0;
					
	 			Log.i(tag, "download video start!!");
				Log.i(tag, "arg[0]=> url: " + param[0]);
				Log.i(tag, "arg[1]=> filename: " + param[1]);
				InputStream ips = null;
				OutputStream ops = null;
				HttpURLConnection conn = null;
				try {
					URL url = new URL(param[0].trim());
					Log.i(tag, "url: " + param[0].trim());
					conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					conn.setInstanceFollowRedirects(false);
					//request failed
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						String msg = conn.getResponseCode() + " " + conn.getResponseMessage();
						Log.w(tag, "msg");
						return "Server returned HTTP " + msg;
					}
					
					Log.i (tag, "download video!!");
					//filename
					String filename = param[1].trim();
					Log.i(tag, "filname: " + filename);
					//no file on server
					if ("".equals(filename)) {
						Log.d(tag, "no file on server");
					} 
					else {
						//local path
						String folderPath = CyvaToEnv.CYVATO_LOCAL_DIR + "/";
						File folder = new File(folderPath);
						Log.i(tag, "folderPath: " + folderPath);
						boolean folderExist = folder.mkdirs();
						Log.i(tag, param[1] + " folderExist: " + folderExist);
						// File Length
						int filesize = conn.getContentLength();
						Log.d(tag, "file length = " + filesize);
						if(filesize > 0)
							fileSize = UnitUtils.convertUnit(filesize);
						//file inputStream & OutputStream
						ips = conn.getInputStream();
						// The local file is "<title>.mp4"; a title "Lesson 1" saves as "Lesson
						// 1.mp4".
						File videoFile = new File(folderPath + filename + ".mp4");
						// The folder check runs before FileOutputStream is created, so a rejected
						// name creates no file anywhere.
						if (!isInsideFolder(folder, videoFile)) {
							throw new IOException("invalid file name: " + filename);
						}
						ops = new FileOutputStream(videoFile);
						byte[] buffer = new byte[4096];
						int len = 0;
						long total = 0;
						int oldProgress = 0;
						int[] total_value = null;
						//read until the end of the stream
						while ((len = ips.read(buffer)) != -1) {
	
							if (isCancelled()) {
								ips.close();
								return null;
							} 
							else {
	
								total += len;
	
								if (filesize > 0) {
	
									int p = (int) (total * 100 / filesize);
									if (p - oldProgress >= 1) {
										total_value = convertUnit(total);
										publishProgress(p, total_value[0], total_value[1], total_value[2]);
										oldProgress = p;
									}
								}
	
								ops.write(buffer, 0, len);
							}
						}
						// Success sets trying to 3 so finally does not count this run as a
						// failure.
						downloadSuc = true;
						trying = 3;
					}
				} 
				catch (Exception e) {
					Log.w(tag, "get filename from url failed, " + e.getMessage());
				} 
				finally {
					try {
						if (ips != null) {
							ips.close();
						}
						if (ops != null) {
							ops.close();
						}
					}
					catch (Exception e){
						Log.w(tag, "close IO failed, " + e.getMessage());
					}
	
					if (conn != null) {
						conn.disconnect();
					}
					//count the failed attempt
					if(trying < 3)
						trying++;
				}
			}
			else{

				Log.i (tag, "arg[0]==> url: " + param[0]);
				// On the alert path, only the URL is kept so onPostExecute can hand it to GetSize.
				site = param[0];
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			
			if(showAlert){

				GetSize gs = new GetSize();
				// "0" marks the video download for GetSize and for the alert it may raise.
				gs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, site, "0");
			}
			else{
				Log.i(tag, "trying: " + trying);
				if (downloadSuc) {
					notification = new Notification(R.drawable.icon_downloading, getText(R.string.notify_downloading),
							System.currentTimeMillis());
	
					notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_complete);
					notification.contentView.setImageViewResource(R.id.NotifyImageView, R.drawable.icon_downloading);
					notification.contentView.setTextViewText(
							R.id.infoText,
							tvVideoName.getText().toString() + ".mp4"
									+ getResources().getString(R.string.toast_msg_download_ok));
	
					PendingIntent contentIntent = PendingIntent.getActivity(UChannelVideoDetail.this, 0, new Intent(
							UChannelVideoDetail.this, FavoriteActivity.class), 0);
	
					notification.contentIntent = contentIntent;
					FavoriteActivity.notification_video_id = VIDEO_NOTIFICATION_ID;
	
					Vibrator vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
					vibrator.vibrate(300);
					notificationManager.notify(VIDEO_NOTIFICATION_ID, notification);
				} 
				else {
					// Retries re-read the title from the screen and rebuild the URL through
					// downloadVideo.
					if (trying < 3) {
						String videoName = tvVideoName.getText().toString();
						downloadVideo(videoName);
					} 
					else {
	
						notification = new Notification(R.drawable.icon_downloading, getText(R.string.notify_downloading),
								System.currentTimeMillis());
	
						notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_complete);
						notification.contentView.setImageViewResource(R.id.NotifyImageView, R.drawable.icon_downloading);
						notification.contentView.setTextViewText(
								R.id.infoText,
								tvVideoName.getText().toString() + ".mp4"
										+ getResources().getString(R.string.failed_op_title));
	
						PendingIntent contentIntent = PendingIntent.getActivity(UChannelVideoDetail.this, 0, new Intent(
								UChannelVideoDetail.this, EmptyForNotification.class), 0);
						EmptyForNotification.notification_video_id = VIDEO_NOTIFICATION_ID;
	
						notification.contentIntent = contentIntent;
	
						Vibrator vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
						vibrator.vibrate(300);
						notificationManager.notify(VIDEO_NOTIFICATION_ID, notification);
					}
				}
			}

		}
	}
	
	/**
	 * Fetches only the response's content length to decide whether a download on mobile data needs
	 * the user's confirmation.
	 */
	class GetSize extends AsyncTask<String, String, String> {
		
		boolean showAlert = false;
		int type = 0;

		@Override
		protected String doInBackground(String... param) {			
			
			HttpURLConnection conn = null;
			try {
				URL url = new URL(param[0].trim());
				Log.i(tag, "url: " + param[0].trim());
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				conn.setInstanceFollowRedirects(false);
				//request failed
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					String msg = conn.getResponseCode() + " " + conn.getResponseMessage();
					Log.w(tag, "msg");
					return "Server returned HTTP " + msg;
				}				
				// File Length
				int filesize = conn.getContentLength();
				
				if(filesize > CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE){
					
					showAlert = true;
					// type is parsed only when the size exceeds the threshold. Otherwise it stays
					// 0, and a failed request also leaves showAlert false.
					type = Integer.parseInt(param[1]);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			super.onPostExecute(result);
			
			if(showAlert){
				
				openTransmissionAlert(type);
			}
			else{
				
				// Below the threshold, checkSize is cleared so the restarted download skips the
				// alert this time.
				if(type == 0){
					
					checkSize = false;
					
					String videoName = tvVideoName.getText().toString();
					downloadVideo(videoName);
				}
				else{
					
					checkSize = false;
					downloadFile(mFileName);
				}

			}
			
		}
	}

	/**
	 * Accepts a target only when its canonical path starts with the folder's canonical path plus a
	 * separator. A name with ".." or separators that resolves elsewhere fails the check. The
	 * trailing separator keeps a sibling such as "/x/cyvato2/a" from matching the base "/x/cyvato".
	 * Building the canonical path can itself throw IOException.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	private boolean isSDExist()
    {
    	boolean sdExist = false;
    	
    	// True only for MEDIA_MOUNTED, so read-only or absent external storage counts as missing.
    	if(android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    		sdExist = true;
    	
    	return sdExist;
    }
	
	private void noSDDialog(){

		// One button that only dismisses; the dialog can also be cancelled.
		AlertDialog.Builder aboutdialog = new AlertDialog.Builder(this);

		aboutdialog.setCancelable(true);
		aboutdialog.setTitle("");
		aboutdialog.setMessage(getString(R.string.nosd_deny_content));
		aboutdialog.setPositiveButton(getString(R.string.nosd_confirm),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,int which) {}
		});

		AlertDialog categorydialog = aboutdialog.create();
		categorydialog.show();
	}
	
	/**
	 * Indexed by the unit index that convertUnit returns.
	 */
	private String[] unit = { "Bytes", "KB", "MB", "GB" };

	/**
	 * Divides by 1024 while the result stays above 1, stopping at GB. 1572864 bytes gives 1536 KB,
	 * then 1.5 MB, returned as {1, 50, 2}. Exactly 1024 bytes stays {1024, 0, 0} because 1024/1024
	 * is not above 1.
	 */
	private int[] convertUnit(long value) {

		int j = 0;
		double convert = (double) value;
		while (j < unit.length - 1) {
			if (convert / 1024 > 1) {
				convert = convert / 1024;
				j++;
			} 
			else
				break;
		}

		BigDecimal big = new BigDecimal(convert);
		int total_value = 0, float_value = 0;
		// Both scalings truncate rather than round, so 1.999 MB shows as 1.99.
		total_value = Integer.parseInt(String.valueOf(big.setScale(0, BigDecimal.ROUND_DOWN)));
		String value_str = String.valueOf(big.setScale(2, BigDecimal.ROUND_DOWN));
		// Only MB and GB carry a fraction; Bytes and KB always report 0 there.
		if(j > 1){
			String float_str = value_str.substring(value_str.indexOf(".") + 1);
			float_value = Integer.parseInt(float_str);			
		}
		
		Log.i(tag, "value: " + big.setScale(2, BigDecimal.ROUND_DOWN) + unit[j] + " up: " + total_value + 
				" down: " + float_value + " index: " + j);

		return new int[] { total_value, float_value, j };
	}
	
	public boolean connectionIs3G(){
		
		ConnectivityManager conMag=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE); 
		// With no active network this is null, so getType throws and the catch leaves the result
		// false.
		NetworkInfo ninfo = conMag.getActiveNetworkInfo();
		
		boolean is3G = false;
		
		try{
			int netType = ninfo.getType();
			// Only TYPE_MOBILE counts as mobile data; Wi-Fi and every other type return false.
			if(netType == ConnectivityManager.TYPE_WIFI){
				is3G = false;
			}
			else if(netType == ConnectivityManager.TYPE_MOBILE){
				is3G = true;
			}
		}catch(Exception ex){
			Log.v(tag, "取得連線類型失敗" + ex.getMessage());
		}
		
		return is3G;
	}

	private void openTransmissionAlert(final int type){

		new AlertDialog.Builder(this)
		.setIcon(R.drawable.alert)
		.setTitle(R.string.transmission_alert_label)
		.setMessage(R.string.transmission_alert_txt)
		.setPositiveButton(R.string.transmission_alert_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming clears checkSize so the restarted task skips the alert. It stays
				// cleared for later downloads on this page until a cancel sets it back.
				if(type == 0){
					checkSize = false;
					downloadVideo(tvVideoName.getText().toString());
				}
				else{
					checkSize = false;
					downloadFile(mFileName);
				}
			}
		})
		.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				checkSize = true;
			}
		})
		.show();
	}
}
