/*
 * Shows the detail page for one video or live channel, filled from the launching intent, and lets
 * the user play it or save the video or its complementary file to local storage. The shared click
 * listener sends play taps to VideoViewer with a built stream URL, and sends download taps through
 * storage and overwrite checks to the AsyncTask classes. CheckFileName fetches the complementary
 * file's name and size up front. DownloadVideo and DownloadFile stream to disk while updating a
 * progress notification, and on mobile data they may first pass through GetSize and
 * openTransmissionAlert. The fields trying, checkSize, mFileName and dfileSize carry state between
 * these tasks, and onPause and onResume together decide when coming back to the page must pass the
 * device-lock screen.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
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
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvato.school.tcpa.api.OttAPI;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.PlayerService;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.UnitUtils;
import com.cyvato.school.tcpa.video.VideoViewer;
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

/**
 * Dialogs and toasts are built on getParent(), and leaving the page goes through
 * MportalOttVideoGroupTab.group, so this activity runs as a child inside that group rather than on
 * its own.
 */
public class OttVideoDetail extends Activity {

	/** Log tag.*/
	private String tag = "OttVideoDetail";
	private TextView tvTitle, tvVideoName, tvPublisher, tvPublishTime,
			tvLength, tvViewTimes;
	private CustomLinkTextView tvDescription;
	private TextView tvDownloadFile, tvDownloadVideo;
	private ImageButton btnBack, btnRight, btnPlay;
	private ImageView ivPlay;
	/**
	 * Set in init from the video_or_channel extra; it decides which views init fills or hides and
	 * whether a play tap builds a stream URL or uses channelUrl as is.
	 */
	private boolean isVideo;
	/**
	 * Set true by onPause when the page is left without one of its own navigations, so the next
	 * onResume knows the user went away and may need the lock screen.
	 */
	private boolean stillInThisPage = false;
	/**
	 * Raised just before this page starts one of its own activities, so onPause treats that pause
	 * as in-app navigation and does not demand the device lock on return.
	 */
	private boolean change = false;
	private String thumbPath;
	/**
	 * Static, so the most recently decoded thumbnail is held by the class and shared by every
	 * instance of this page rather than kept per page.
	 */
	private static Bitmap bm = null;

	/**
	 * Base of the streaming URL; the play tap appends cfile, an underscore, the first play type
	 * and endtype.
	 */
	private String cmsServer = "http://video.school.example/videos/output/";
	private String endtype = ".mp4";
	private String cfile = "";
	/**
	 * Raw types extra, possibly a comma-separated list; the play and download paths cut it to its
	 * first entry and store that back, so later uses see only that entry.
	 */
	private String playtype = "";
	private String videoLength = "";
	private String channelUrl = "";

	/** control all button in this page.*/
	View.OnClickListener btnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_main:
				btnBackDoSomething();
				break;

			case R.id.iv_play:
				/** stop playing audio.*/
				try {
					command_sender(PlayerService.PLAYER_STOP);
				} catch (Exception e) {
					Log.w(tag, "send cmd failed, " + e.getMessage());
				}
				/** jump to video playing activity.*/
				Intent t = new Intent(OttVideoDetail.this, VideoViewer.class);
				String url;
				/** build the playback url and extras.*/
				if (isVideo) {
					// Only the first listed type is streamed: with cfile "abc" and playtype
					// "480,720" the field becomes "480" and the URL ends in "abc_480.mp4".
					if (playtype.contains(",")) {
						playtype = playtype.substring(0, playtype.indexOf(","));
					}
					url = cmsServer + cfile + "_" + playtype + endtype;
					Log.d(tag, "url = " + url);
					t.putExtra("from", "OttVideoDetail");
					t.putExtra("cfile", cfile);
					t.putExtra("length", videoLength);
				} else {
					url = channelUrl;
				}
				t.putExtra("type", "remote");
				t.putExtra("dest", url);
				// Marks the coming pause as in-app navigation so returning from the player does
				// not trigger the device-lock check in onResume.
				change = true;
				startActivity(t);
				break;

			case R.id.tv_download_video:
				/** judge sd card exists or not.*/
				if (isSDExist()) {
					// The local copy is named after the displayed title plus ".mp4", the same name
					// DownloadVideo writes, so this existence check matches what a download would
					// create.
					String videoName = tvVideoName.getText().toString();
					/** create file object.*/
					File f = new File(CyvaToEnv.CYVATO_LOCAL_DIR + "/"
							+ videoName + ".mp4");
					if (!f.exists()) {
						/** download video.*/
						downloadVideo(videoName);
					} else {
						// On overwrite, the button labelled ok is registered as the negative
						// button and restarts the download over the existing file; the cancel
						// button does nothing.
						AlertDialog.Builder b = new AlertDialog.Builder(
								getParent())
								.setTitle(
										getResources().getString(
												R.string.toast_favorite_exist))
								.setMessage(
										getResources()
												.getString(
														R.string.alert_dialog_overwrite_context))
								.setNegativeButton(
										getResources().getString(
												R.string.alert_dialog_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												/** download video.*/
												downloadVideo(videoName);
											}
										})
								.setPositiveButton(
										getResources().getString(
												R.string.alert_dialog_cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										});
						AlertDialog dialog = b.create();
						dialog.show();
					}
				} else { // sd card not exist
					noSDDialog();
				}
				break;

			case R.id.tv_download_file:
				/** judge sd card exists or not.*/
				if (isSDExist()) {
					// An empty name means CheckFileName has not yet found one, so it is run again
					// with "reCheck", and its onPostExecute then calls downloadFile() to continue
					// this tap.
					if (mFileName.equals("")) {
						CheckFileName task = new CheckFileName();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								"reCheck");
					} else {
						/** create file object.*/
						File f2 = new File(CyvaToEnv.CYVATO_LOCAL_DIR + "/"
								+ mFileName);
						if (!f2.exists()) {
							/** download file.*/
							downloadFile(mFileName);
						} else {
							AlertDialog.Builder b = new AlertDialog.Builder(
									getParent())
									.setTitle(
											getResources()
													.getString(
															R.string.toast_favorite_exist))
									.setMessage(
											getResources()
													.getString(
															R.string.alert_dialog_overwrite_context))
									.setNegativeButton(
											getResources()
													.getString(
															R.string.alert_dialog_ok),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													/** download file.*/
													downloadFile(mFileName);
												}
											})
									.setPositiveButton(
											getResources()
													.getString(
															R.string.alert_dialog_cancel),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											});
							AlertDialog dialog = b.create();
							dialog.show();
						}
					}
				} else { // sd card not exist
					noSDDialog();
				}

				break;

			default:;
			}
		}
	};

	/**
	 * Name of the complementary file: empty until CheckFileName reads it from the server, or null
	 * when init finds that file downloads are off, which makes CheckFileName skip its request.
	 */
	String mFileName = "";
	/** The number of trying.*/
	int trying = 3;
	/** notification manager.*/
	NotificationManager notificationMangger;
	/** progress bar dialog.*/
	ProgressDialog mDialog;
	/** Check file size or not.*/
	boolean checkSize = true;

	/** Size of the file to download.*/
	int dfileSize = -1;

	/** Units for showing the file size.*/
	private final String[] unit = { "Bytes", "KB", "MB", "GB" };

	/**
	 * Registers this page with MPortalMain before init, so the main screen's back handling can
	 * reach it while it is shown.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ott_video_detail);
		/** assign level as 2 for key back */
		MPortalMain.mi.setOttLevel(2);
		/** put Activity for form MPortalMain could use. */
		MPortalMain.mi.setOttDetail(this);
		/** pause marquee. */
		MPortalMain.mi.getmOtt().tvMarquee.pauseMarquee();
		/** initialization.*/
		init();

		/** fetch the file name.*/
		if (isVideo) {
			// The complementary file's name and size are fetched in the background as soon as a
			// video page opens, so dfileSize is known before DownloadFile's onPreExecute compares
			// it with the alert threshold.
			CheckFileName task = new CheckFileName();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			// Downloads can only be started in video mode, where the download row stays visible,
			// so the notification manager is obtained only here.
			notificationMangger = (NotificationManager) this
					.getSystemService(NOTIFICATION_SERVICE);
		}
	}

	/**
	 * var init initial the variable.
	 */
	private void init() {
		/** Register this class name. */
		ViewManager.register(this);

		// The back and right buttons belong to the shared title bar; the right button's earlier
		// listener is replaced with one that does nothing while this page is shown.
		btnBack = MPortalMain.mi.getBtnMain();
		btnRight = MPortalMain.mi.getBtnRight();
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/** Do nothing.*/
			}
		});

		btnPlay = (ImageButton) findViewById(R.id.btn_video_thumb);
		btnBack.setOnClickListener(btnClick);

		/** button for downloading the video. */
		tvDownloadVideo = (TextView) findViewById(R.id.tv_download_video);
		/** button for downloading the file.*/
		tvDownloadFile = (TextView) findViewById(R.id.tv_download_file);

		// The thumbnail is 90 percent of the screen width at a 320:180 ratio; a 1080-pixel screen
		// gives width 972 and height 972 * 180 / 320 = 546 after integer division.
		ViewGroup.LayoutParams p = btnPlay.getLayoutParams();
		p.width = (int) (CyvaToEnv.SCREEN_WIDTH * 0.9);
		p.height = (p.width * 180 / 320);
		btnPlay.setLayoutParams(p);

		ivPlay = (ImageView) findViewById(R.id.iv_play);
		ivPlay.setOnClickListener(btnClick);

		tvTitle = MPortalMain.mi.getTvMain();
		tvVideoName = (TextView) findViewById(R.id.tv_video_name);
		tvDescription = (CustomLinkTextView) findViewById(R.id.tv_video_description);
		tvViewTimes = (TextView) findViewById(R.id.tv_viewed_times);
		tvPublisher = (TextView) findViewById(R.id.tv_publisher);
		tvPublishTime = (TextView) findViewById(R.id.tv_publish_time);
		tvLength = (TextView) findViewById(R.id.tv_video_length);

		Intent it = getIntent();
		// Any value other than "video", after trimming, selects channel mode.
		isVideo = it.getStringExtra("video_or_channel").trim().equals("video");
		if (isVideo) {
			tvVideoName.setText(it.getStringExtra("title"));
			tvDescription.GenerateLink(it.getStringExtra("content"));
			tvViewTimes.setText(it.getStringExtra("play_times"));
			tvPublisher.setText(it.getStringExtra("username"));
			// The publish time shows at most its first 11 characters; shorter values are shown
			// whole.
			String time = it.getStringExtra("last_modified").trim();
			if (time.length() >= 11)
				tvPublishTime.setText(time.substring(0, 11));
			else
				tvPublishTime.setText(time);
			videoLength = it.getStringExtra("length").trim();
			tvLength.setText(videoLength);

			/** depositDownloadFileName */
			cfile = it.getStringExtra("cfile").trim();
			playtype = it.getStringExtra("types").trim();

			// The video download link is wired only when allow_download is exactly "1" after
			// trimming; a missing or other value hides it.
			String allow = it.getStringExtra("allow_download");
			if (allow != null)
				allow = allow.trim();
			Log.i(tag, "allow: " + allow);
			if (allow != null && allow.equals("1")) {
				Log.i(tag, "allow download");
				tvDownloadVideo.setOnClickListener(btnClick);
			} else {
				Log.i(tag, "not allow download");
				tvDownloadVideo.setVisibility(View.GONE);
			}

			// When file_download is not "1" the file link is hidden, the video link moves to the
			// right edge, and mFileName becomes null so CheckFileName sends no request.
			String fileDownload = it.getStringExtra("file_download").trim();
			if (!fileDownload.equals("1")) {
				tvDownloadFile.setVisibility(View.GONE);

				final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				tvDownloadVideo.setLayoutParams(params);
				mFileName = null;
			} else {
				tvDownloadFile.setOnClickListener(btnClick);
			}
			// With both kinds of download disabled the whole download row is hidden.
			if (!fileDownload.equals("1")
					&& (allow == null || !allow.equals("1")))
				findViewById(R.id.layoutDownload).setVisibility(View.GONE);

		} else {
			// Channel mode plays the given url directly and hides the download, views, publisher,
			// time and length rows, since the intent carries none of those values here.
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
		tvTitle.setText("");
		tvDescription.setLinkTextColor(getResources().getColor(
				R.color.title_blue));
		// Links in the description open in OttWebView; change is raised first so that navigation
		// skips the lock check.
		tvDescription
				.setTextLinkClickListener(new CustomLinkTextView.TextLinkClickListener() {

					@Override
					public void onTextLinkClick(View view, final String str) {
						Log.i(tag, "hyper link url: " + str);
						Intent it = new Intent();
						it.setClass(OttVideoDetail.this, OttWebView.class);
						it.putExtra("url", str);
						change = true;
						startActivity(it);
					}
				});

		setImage();
	}

	/**
	 * Handles both the title back button and the hardware back key, choosing between two ways out
	 * based on the intent's from extra.
	 */
	public void btnBackDoSomething() {
		Intent it = getIntent();
		String from = it.getStringExtra("from");
		// Opened from MPortalOTT: the back button is disarmed, that screen's right-button listener
		// restored, and the tab group returns to its root.
		if (from != null && from.trim().equals("MPortalOTT")) {
			MPortalMain.mi.getBtnMain().setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
			MPortalMain.mi.getmOtt().setBtnRightListener();
			MportalOttVideoGroupTab.group.backToRoot();
		} else {
			/** Unregister and destroyActivity. */
			ViewManager.unRegister(this);
			MPortalMain.mi.getBtnRight().setImageDrawable(
					getResources()
							.getDrawable(R.drawable.ic_title_refresh_selector));
			MPortalMain.mi.getOttSelector().setListener();
			MPortalMain.mi.setOttLevel(1);
			MportalOttVideoGroupTab.group.getLocalActivityManager()
					.destroyActivity("OttVideoDetail", this.isFinishing());
			MportalOttVideoGroupTab.group.setContentView(MPortalMain.mi
					.getOttSelector().getWindow().getDecorView());
		}
	}

	/**
	 * downloadFile is a function to download the complementary.
	 */
	private void downloadFile() {
		// Called from CheckFileName after a "reCheck" run; it repeats the file-button logic once a
		// name may have been found, downloading directly or asking about overwrite.
		if (!mFileName.equals("")) {
			/** create file object.*/
			File f2 = new File(CyvaToEnv.CYVATO_LOCAL_DIR + "/" + mFileName);
			if (!f2.exists()) // 檔案不存在直接載
			{
				downloadFile(mFileName);
			} else { // 檔案已存在則詢問是否覆蓋
				AlertDialog.Builder b = new AlertDialog.Builder(getParent())
						.setTitle(
								getResources().getString(
										R.string.toast_favorite_exist))
						.setMessage(
								getResources()
										.getString(
												R.string.alert_dialog_overwrite_context))
						.setNegativeButton(
								getResources().getString(
										R.string.alert_dialog_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										/** download file.*/
										downloadFile(mFileName);
									}
								})
						.setPositiveButton(
								getResources().getString(
										R.string.alert_dialog_cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
				AlertDialog dialog = b.create();
				dialog.show();
			}
		} else {
			// Reached when the name fetch still produced no name.
			Toast.makeText(getParent(), "請檢查網路連線，如連線正常，代表檔案不存在",
					1000).show();
		}
	}

	/**
	 * Download video.
	 * 
	 * @param videoName
	 *            video's title.
	 */
	private void downloadVideo(String videoName) {
		// Uses the same first-type rule as playback, so "480,720" downloads "cfile_480".
		if (playtype.contains(",")) {
			playtype = playtype.substring(0, playtype.indexOf(","));
		}
		// The server file is cfile plus the type, for example "abc_480", while videoName is only
		// the title the local copy is saved under.
		String downloadUrl = OttAPI.OttSite
				+ "/api/download?action=getVideo&filename=" + cfile + "_"
				+ playtype;
		DownloadVideo task = new DownloadVideo();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadUrl,
				videoName);
	}

	/**
	 * Start download complementary.
	 * @param filename the complementary's filename
	 */
	private void downloadFile(String filename) {
		// The request always names cfile; the filename argument is only the local save name passed
		// to DownloadFile.
		String url = OttAPI.OttSite
				+ "/api/download?action=getComplementary&filename=" + cfile;
		url = url.trim();
		DownloadFile task = new DownloadFile();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, filename);
	}

	/**
	 * Only the command varies; the playlist extras are fixed values and index 0, and the intent
	 * goes to PlayerService through startService.
	 */
	private void command_sender(int the_cmd) {
		Intent intent = new Intent();
		intent.putExtra("cmd", the_cmd);
		intent.putExtra("playlist_name", "dummy");
		intent.putExtra("playlist_path", "dummy");
		intent.putExtra("song_index", 0);
		intent.setClass(OttVideoDetail.this, PlayerService.class);
		/** 開啟播放service. */
		startService(intent);
	}

	/**
	 * Setting the preview image of video.
	 */
	private void setImage() {
		// Without a thumbnail path nothing is set and the button keeps its layout image.
		if (thumbPath == null || thumbPath.equals("")) {
			return;
		}
		File file = new File(thumbPath);
		Log.i(tag, file.exists() + "");
		Log.i(tag, "start bitmap!");
		// Two-pass decode: the first pass reads only the dimensions into opts, which
		// computeSampleSize turns into a downscale factor for the real decode below.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		Log.i(tag, "BitmapFactory.decodeFile() sss????");
		BitmapFactory.decodeFile(thumbPath, opts);
		Log.i(tag, "BitmapFactory.decodeFile() sss");
		// Targets about 300 * 300 pixels with no side limit; a 1200 x 900 image gives
		// ceil(sqrt(1080000 / 90000)) = 4, so it decodes at 300 x 225.
		opts.inSampleSize = computeSampleSize(opts, -1, 300 * 300);
		opts.inJustDecodeBounds = false;

		// A missing or empty thumbnail file falls back to the bundled logo image; an
		// OutOfMemoryError is swallowed, leaving the button unchanged.
		if (!file.exists() || file.length() == 0) {
			Log.i(tag, "set default ddd");
			/**
			 * Decoding may run out of memory, so put a "try-catch".
			 */
			try {
				bm = BitmapFactory.decodeResource(btnPlay.getResources(),
						R.drawable.logo_background_2);
				setImageBitmap(btnPlay, bm);
			} catch (OutOfMemoryError OOM) {
			}
		} else {

			Log.i(tag, "進入判斷是否用預設圖檔的判斷式");
			// Any extension other than tif is decoded from the file; tif files get the same
			// fallback logo as a missing file.
			if (!FileUtils.getExtension(thumbPath).equals("tif")) {
				try {
					bm = BitmapFactory.decodeFile(thumbPath, opts);
					setImageBitmap(btnPlay, bm);
					Log.i(tag, "set video image");
				} catch (OutOfMemoryError OOM) {

				}
			} else {
				Log.i(tag, "set default ddd");
				/**
				 * Decoding may run out of memory, so put a "try-catch".
				 */
				try {
					bm = BitmapFactory.decodeResource(btnPlay.getResources(),
							R.drawable.logo_background_2);
					setImageBitmap(btnPlay, bm);
				} catch (OutOfMemoryError OOM) {
				}
			}
		}
	}

	/**
	 * get scale for image compress.
	 * 
	 * @param options
	 * @param minSideLength
	 * @param maxNumOfPixels
	 * @return
	 */
	public static int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		// Rounds the initial factor up to a power of two while it is 8 or less (3 becomes 4) and
		// above that up to a multiple of 8 (10 becomes 16).
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	/**
	 * setImageBitmap set the image of the Activity.
	 * 
	 * @param view
	 *            (ImageView).
	 * @param bm
	 *            (Bitmap, set the image).
	 */
	public void setImageBitmap(ImageButton view, Bitmap bm) {
		view.setImageBitmap(bm);
	}

	/**
	 * Gives the smallest factor that keeps the pixel count within maxNumOfPixels and the largest
	 * that keeps both sides at least minSideLength; -1 switches either limit off.
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		// Lower bound: a 1200 x 900 image with a limit of 90000 pixels needs a factor of
		// ceil(3.46) = 4.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / maxNumOfPixels));
		// With no side limit the upper bound is a fixed 128.
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
				.floor(w / minSideLength), Math.floor(h / minSideLength));
		// When the pixel limit needs more shrinking than the side limit allows, the pixel limit
		// wins.
		if (upperBound < lowerBound)
			return lowerBound;
		if ((maxNumOfPixels == -1) && (minSideLength == -1))
			return 1;
		else if (minSideLength == -1)
			return lowerBound;
		else
			return upperBound;
	}

	/**
	 * Back is consumed here and runs the same exit as the title back button instead of finishing
	 * the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/** onKeyDown when keycode is KeyEvent.KEYCODE_BACK. */
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			btnBackDoSomething();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Shows the SecurityNo lock screen when the device lock is on, has not been passed, and the
	 * last pause was not an in-app navigation.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (MPortalMain.hasDeviceLock && !MPortalMain.checkDevicePass
				&& stillInThisPage) {
			change = true;
			startActivity(new Intent(OttVideoDetail.this, SecurityNo.class));
		} else {
			// Otherwise the flag is reset, so that it only excuses the one navigation that set
			// it.
			change = false;
		}
	}

	/**
	 * A pause caused by this page's own navigation only clears stillInThisPage; any other pause
	 * marks the device pass as used up, so the next resume asks for the lock again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (change) {
			stillInThisPage = false;
		} else {
			MPortalMain.checkDevicePass = false;
			stillInThisPage = true;
		}
	}

	/**
	 * Check SD Card.
	 */
	private boolean isSDExist() {
		// True only when external storage reports MEDIA_MOUNTED; read-only and other states count
		// as no card.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Informational dialog on the parent activity; its only button closes it.
	 */
	private void noSDDialog() {
		AlertDialog.Builder b2 = new AlertDialog.Builder(getParent());
		b2.setCancelable(true);
		b2.setTitle("");
		b2.setMessage(getString(R.string.nosd_deny_content));
		b2.setPositiveButton(getString(R.string.nosd_confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						/** Do nothing.*/
					}
				});
		AlertDialog alert = b2.create();
		alert.show();
	}

	/**
	 * CheckFileName phrases the string for checking file name.
	 */
	class CheckFileName extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Reads the complementary file's name and size from the download URL's response headers
		 * into mFileName and dfileSize, sharing the trying counter with the download tasks.
		 */
		@Override
		protected String doInBackground(String... params) {
			/** Check trying.*/
			if (trying == 3) {
				// 3 means no attempt is in progress, so a fresh run starts at 0; retries keep the
				// raised value so the finally block counts them.
				trying = 0;
			}
			// Only the "reCheck" marker, set by the file-download button, makes onPostExecute go
			// on to downloadFile().
			if (params[0] != null) {
				reCheck = params[0].trim().equals("reCheck");
			}

			HttpURLConnection urlConnection = null;
			try {
				// Null means file downloads are disabled; the request is skipped and the run
				// counts as a success.
				if (mFileName != null) {
					String d_url = OttAPI.OttSite
							+ "/api/download?action=getComplementary&filename="
							+ cfile;
					d_url = d_url.trim();
					URL url = new URL(d_url);
					Log.i(tag, "url: " + d_url);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.connect();
					urlConnection.setInstanceFollowRedirects(false);
					// A non-200 status is returned as a message, and the finally block counts it
					// as a failed attempt.
					if (urlConnection.getResponseCode() != 200) {
						String msg = String.valueOf(urlConnection
								.getResponseCode())
								+ " "
								+ urlConnection.getResponseMessage();
						Log.w(tag, msg);
						return "Server returned HTTP " + msg;
					}
					// The header map gives each value as a list, so the string below looks like
					// "[attachment; filename=x.pdf]"; a missing header makes toString throw, which
					// the catch treats as a failed attempt.
					Map<String, List<String>> headMap = urlConnection
							.getHeaderFields();
					Log.i(tag, "keyset: " + headMap.keySet().toString());
					String contentDiposition = (headMap
							.get("Content-Disposition")).toString();
					// file name decode
					Log.i(tag, "contentDiposition: " + contentDiposition);
					// below API 21 the header is re-decoded as UTF-8
					if (android.os.Build.VERSION.SDK_INT < 21) {
						// On these API levels the header text is turned back into bytes as
						// ISO-8859-1 and read again as UTF-8, so a UTF-8 name read as Latin-1
						// comes out right.
						contentDiposition = new String(
								(contentDiposition.getBytes("iso-8859-1")),
								"UTF-8");
						Log.i(tag, "contentDiposition in UTF-8: "
								+ contentDiposition);
					}
					// -1 when the server gives no length; DownloadFile's size check then never
					// raises the alert.
					dfileSize = urlConnection.getContentLength();
					// Takes the text after the last "filename=" (9 characters) up to the closing
					// bracket of the list: "[attachment; filename=notes.pdf]" yields "notes.pdf".
					mFileName = contentDiposition.substring(contentDiposition
							.lastIndexOf("filename=") + 9, contentDiposition
							.lastIndexOf("]"));
					Log.i(tag, "mFileName: " + mFileName);
				}
				// Success puts the counter back to idle, and the finally block then leaves it
				// alone.
				trying = 3;
			} catch (Exception e) {
				Log.i(tag, "取得檔名失敗");
				e.printStackTrace();
				return null;
			} finally {
				// Each failure raises the counter by one; reaching 3 stops the retries in
				// onPostExecute.
				if (trying < 3) {
					trying++;
				}
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			return null;
		}

		/**
		 * Written by doInBackground on the worker thread and read afterwards in onPostExecute.
		 */
		boolean reCheck = false;

		/**
		 * Runs after every attempt: a failed one starts another attempt, which is given "" so the
		 * retry never repeats the reCheck step.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.i(tag, "trying: " + trying);
			if (trying < 3) {
				CheckFileName task = new CheckFileName();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			}
			// Also runs when the name was not found; downloadFile() then shows its connection
			// toast.
			if (reCheck) {
				downloadFile();
			}
		}
	}

	/**
	 * Download the complementary.
	 * 
	 * 
	 */
	class DownloadFile extends AsyncTask<String, Integer, String> {
		/** Show the transmission alert instead of downloading.*/
		boolean showAlert = false;
		/** save the file's name.*/
		String filename = "";
		/** mark the download file was successful or not.*/
		boolean downloadSuc = false;
		/** file size.*/
		String fileSize = "";

		/**
		 * Built with the task so onPreExecute and onProgressUpdate can fill and update the same
		 * object under one notification id.
		 */
		Notification notification = new Notification(R.drawable.icon_downloading,
				getText(R.string.notify_downloading),
				System.currentTimeMillis());

		/**
		 * Decides on the UI thread whether this run downloads or only leads to the mobile-data
		 * size warning.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The warning is needed only when checkSize is set, the site enables the alert, the
			// connection is mobile and the size prefetched by CheckFileName exceeds the site
			// limit.
			if (checkSize && CyvaToSiteInfo.TRANSMISSION_ALERT_STATE
					&& connectionIs3G()
					&& dfileSize > CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE) {
				showAlert = true;
			} else {
				// Only the first attempt shows the toast and the progress notification; on retries
				// the content view stays unset, so onProgressUpdate leaves the notification
				// untouched.
				if (trying == 3) {
					Toast.makeText(getParent(),
							getResources().getString(R.string.dialog_in_progress),
							Toast.LENGTH_SHORT).show();

					// 顯示下載開始的訊息匣
					notification.contentView = new RemoteViews(
							getPackageName(), R.layout.notification_view);
					notification.contentView.setTextViewText(
							R.id.FileSizeTextView, "");
					notification.contentView.setTextViewText(
							R.id.ProgressTextView, String.valueOf(0) + "%");
					notification.contentView.setProgressBar(
							R.id.NotifyProgressBar, 100, 0, false);
					notification.contentView.setImageViewResource(
							R.id.NotifyImageView,
							R.drawable.icon_downloading);
					notification.contentView.setTextViewText(
							R.id.NotifyFileTextView, mFileName);
					notification.flags = Notification.FLAG_ONGOING_EVENT;
					// The same id is used by the completion or failure notification in
					// onPostExecute, so that one replaces this progress notification.
					notificationMangger.notify(89588958, notification);
				}
			}
		}

		/**
		 * values are percent, whole size, two hundredths digits and an index into unit, as
		 * returned by convertUnit and published by doInBackground.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (notification != null && notification.contentView != null) {
				notification.contentView.setTextViewText(R.id.ProgressTextView,
						String.valueOf(values[0]) + "%");
				notification.contentView.setProgressBar(R.id.NotifyProgressBar,
						100, values[0], false);
				// Hundredths of 0 or 1 show only the whole number: 1.5 MB arrives as 1, 50, 2 and
				// reads "1.50MB/ " followed by the total size.
				if (values[2] <= 1) {
					notification.contentView.setTextViewText(
							R.id.FileSizeTextView,
							values[1] + unit[values[3]] + "/ " + fileSize);
				} else {
					notification.contentView.setTextViewText(
							R.id.FileSizeTextView, values[1] + "." + String.format("%02d", values[2])
									+ unit[values[3]] + "/ " + fileSize);
				}
				notificationMangger.notify(89588958, notification);
			}
			super.onProgressUpdate(values);
		}

		/**
		 * Streams the complementary file into the local folder, publishing progress and raising or
		 * resetting trying for onPostExecute to judge.
		 */
		@Override
		protected String doInBackground(String... params) {
			if (!showAlert) {
				Log.i(tag, "params[0] url: " + params[0]);
				Log.i(tag, "params[1] filename: " + params[1]);
				// Same counter rule as CheckFileName: 3 means idle and a fresh download starts at
				// 0.
				if (trying == 3) {
					trying = 0;
				}
				HttpURLConnection urlConnection = null;
				InputStream input = null;
				OutputStream output = null;
				try {
					URL url = new URL(params[0].trim());
					Log.i(tag, "url: " + params[0].trim());
					/** initial connection */
					urlConnection = (HttpURLConnection) url.openConnection();
					/** connect to server */
					urlConnection.connect();
					urlConnection.setInstanceFollowRedirects(false);
					// The headers are kept so a missing save name can still be taken from
					// Content-Disposition below.
					Map<String, List<String>> headMap = urlConnection
							.getHeaderFields();
					/** checking connection */
					if (urlConnection.getResponseCode() != 200) {
						String msg = String.valueOf(urlConnection
								.getResponseCode())
								+ " "
								+ urlConnection.getResponseMessage();
						Log.w(tag, "msg: " + msg);
						return "Server returned HTTP " + msg;
					}
					Log.i(tag, "download video!!");
					filename = params[1].trim();
					Log.i(tag, "filname: " + filename);
					String folderPath = CyvaToEnv.CYVATO_LOCAL_DIR + "/";
					File folder = new File(folderPath);
					Log.i(tag, "folderPath: " + folderPath);
					// mkdirs returns false when the folder already exists, so its result is only
					// logged.
					boolean folderExist = folder.mkdirs();
					Log.i(tag, params[1] + " folderExist: " + folderExist);
					int fileLength = urlConnection.getContentLength();
					Log.d(tag, "file length = " + fileLength);
					// A blank save name is taken from the response header, re-decoded as UTF-8 on
					// every API level, unlike CheckFileName.
					if (filename == null || "".equals(filename)) {
						String contentDiposition = (headMap
								.get("Content-Disposition")).toString();
						Log.i(tag, "contentDiposition: " + contentDiposition);
						contentDiposition = new String(
								(contentDiposition.getBytes("iso-8859-1")),
								"UTF-8");
						Log.i(tag, "contentDiposition in UTF-8: "
								+ contentDiposition);
						filename = contentDiposition.substring(contentDiposition
								.lastIndexOf("filename=") + 9, contentDiposition
								.lastIndexOf("]"));

						Log.i(tag, "filename: " + filename);
					}
					// Nothing is written when no name is known or the name resolves outside the
					// download folder; both leave downloadSuc false, so they count as failed
					// attempts.
					if (filename == null || "".equals(filename)) {
						/** no file on server */
						Log.d(tag, "no file on server");
					} else if (!isInFolder(folder, new File(folderPath + filename))) {
						/** file name points outside the download folder */
						Log.w(tag, "invalid file name: " + filename);
					} else {
						File f = new File(folderPath + filename);
						Boolean fExist = f.exists();
						Log.i(tag, filename + " Exist: " + fExist);
						/** download the file */
						input = urlConnection.getInputStream();
						Log.i(tag, "start download " + filename);
						output = new FileOutputStream(folderPath + filename);
						// Without a positive Content-Length no total size or percent can be
						// computed, and the file is written without progress updates.
						if (fileLength > 0) {
							fileSize = UnitUtils.convertUnit(fileLength);
						}
						byte data[] = new byte[4096];
						long total = 0;
						int temp = 0;
						int count;
						// Reads in 4096-byte blocks; a cancelled task closes the stream and
						// returns, and the finally block closes the rest.
						while ((count = input.read(data)) != -1) {
							if (isCancelled()) {
								input.close();
								return null;
							}
							total += count;
							if (fileLength > 0) {
								// Progress is published only when the whole percent rises by at
								// least one, so a 2,000,000-byte file reports at 20,000 bytes,
								// 40,000 bytes and so on, at most about 100 times.
								int pre = (int) (total * 100 / fileLength);
								if (pre - temp >= 1) {
									int size[] = convertUnit(total);
									publishProgress(pre, size[0], size[1],
											size[2]);
									temp = pre;
								}
							}
							/** writing data to file */
							output.write(data, 0, count);
						}
						// Set only after the last block is written.
						downloadSuc = true;
						trying = 3;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.w(tag, "get filename from url failed, " + e.getMessage());
				} finally {
					/** close connection */
					try {
						if (input != null) {
							Log.i(tag, "ips close");
							input.close();
						} else {
							Log.i(tag, "ips not close");
						}
						if (output != null) {
							output.close();
						}
					} catch (Exception e) {
						Log.w(tag, "close IO failed, " + e.getMessage());
					}
					if (urlConnection != null) {
						Log.i(tag, "disconnect server");
						/** disconnect the connection */
						urlConnection.disconnect();
					}

					// Every failed attempt, including exceptions, non-200 replies and rejected
					// names, raises the counter here.
					if (trying < 3) {
						trying++;
					}
				}
			}
			return null;
		}

		/**
		 * Decides between the success notification, another attempt, the final failure
		 * notification, or the size warning.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!showAlert) {
				Log.i(tag, "trying: " + trying);
				if (downloadSuc) {
					Log.i(tag, "下載成功");
					notification = new Notification(R.drawable.icon_downloading,
							getText(R.string.notify_downloading),
							System.currentTimeMillis());
					notification.contentView = new RemoteViews(
							getPackageName(), R.layout.notification_complete);
					notification.contentView.setImageViewResource(
							R.id.NotifyImageView,
							R.drawable.icon_downloading);
					notification.contentView.setTextViewText(
							R.id.infoText,
							mFileName
									+ getResources().getString(
											R.string.toast_msg_download_ok));
					// Tapping the success notification opens FavoriteActivity, which is also told
					// the notification id through its static field.
					PendingIntent pendingIntent = PendingIntent.getActivity(
							getParent(), 0, new Intent(getParent(),
									FavoriteActivity.class), 0);
					notification.contentIntent = pendingIntent;
					FavoriteActivity.notification_file_id = 89588958;
					((Vibrator) getApplication().getSystemService(
							Service.VIBRATOR_SERVICE)).vibrate(300);
					notificationMangger.notify(89588958, notification);
					// Resetting checkSize means the next download checks the size again.
					checkSize = true;
				} else {
					// Retries reuse mFileName as the save name until the counter reaches 3.
					if (trying < 3) {
						/** retry download the file */
						downloadFile(mFileName);
					} else {
						Log.i(tag, "下載失敗");
						notification = new Notification(R.drawable.icon_downloading,
								getText(R.string.notify_downloading),
								System.currentTimeMillis());
						notification.contentView = new RemoteViews(
								getPackageName(),
								R.layout.notification_complete);
						notification.contentView
								.setImageViewResource(R.id.NotifyImageView,
										R.drawable.icon_downloading);
						notification.contentView
								.setTextViewText(R.id.infoText, mFileName
										+ getResources().getString(
												R.string.failed_op_title));
						// The failure notification opens EmptyForNotification and carries its id
						// both as an extra and in a static field.
						PendingIntent pendingIntent = PendingIntent
								.getActivity(getParent(), 0, new Intent(
										getParent(),
										EmptyForNotification.class)
										.putExtra("id", "89588958"), 0);
						notification.contentIntent = pendingIntent;
						EmptyForNotification.notification_file_id = 89588958;
						((Vibrator) getApplication().getSystemService(
								Service.VIBRATOR_SERVICE)).vibrate(300);
						notificationMangger.notify(89588958, notification);
						checkSize = true;
					}
				}
			} else {
				// The file path goes straight to the warning dialog, because the size was already
				// known from CheckFileName.
				openTransmissionAlert(1);
			}
		}
	}

	/**
	 * Download video.
	 * 
	 */
	class DownloadVideo extends AsyncTask<String, Integer, String> {

		/**
		 * When set, doInBackground only records the URL in site and onPostExecute asks GetSize to
		 * measure the video instead of downloading.
		 */
		boolean showAlert = false;
		String site = "";
		/** Download success.*/
		boolean downloadSuc = false;
		/** File size varchar. */
		String fileSize = "";

		Notification notification = new Notification(R.drawable.icon_downloading,
				getText(R.string.notify_downloading),
				System.currentTimeMillis());

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Unlike DownloadFile, no size is known yet, so any mobile connection with the alert
			// enabled routes through GetSize first.
			if (checkSize && CyvaToSiteInfo.TRANSMISSION_ALERT_STATE
					&& connectionIs3G()) {
				showAlert = true;
			} else {
				// Only the first attempt posts the progress notification; retries leave the
				// content view unset and their progress is not shown.
				if (trying == 3) {
					// Here will hint you the message of download not done.
					Toast.makeText(getParent(),
							getResources().getString(R.string.dialog_in_progress),
							Toast.LENGTH_SHORT).show();
					/**
					 * Show the downloading notification.
					 */
					notification.contentView = new RemoteViews(
							getPackageName(), R.layout.notification_view);
					notification.contentView.setTextViewText(
							R.id.FileSizeTextView, "");
					notification.contentView.setTextViewText(
							R.id.ProgressTextView, String.valueOf(0) + "%");
					notification.contentView.setProgressBar(
							R.id.NotifyProgressBar, 100, 0, false);
					notification.contentView.setImageViewResource(
							R.id.NotifyImageView,
							R.drawable.icon_downloading);
					notification.contentView.setTextViewText(
							R.id.NotifyFileTextView,
							tvVideoName.getText().toString() + ".mp4");
					notification.flags = Notification.FLAG_ONGOING_EVENT;
					// Video downloads use their own notification id, so a video and a
					// complementary file can be tracked at the same time.
					notificationMangger.notify(80268026, notification);
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (notification != null && notification.contentView != null) {
				notification.contentView.setTextViewText(R.id.ProgressTextView,
						String.valueOf(values[0]) + "%");
				notification.contentView.setProgressBar(R.id.NotifyProgressBar,
						100, values[0], false);
				// Same display rule as DownloadFile: hundredths of 0 or 1 are dropped.
				if (values[2] <= 1) {
					notification.contentView.setTextViewText(
							R.id.FileSizeTextView,
							values[1] + unit[values[3]] + "/ " + fileSize);
				} else {
					notification.contentView.setTextViewText(
							R.id.FileSizeTextView, values[1] + "." + String.format("%02d", values[2])
									+ unit[values[3]] + "/ " + fileSize);
				}
				notificationMangger.notify(80268026, notification);
			}
			super.onProgressUpdate(values);
		}

		/**
		 * Saves the video as the given title plus ".mp4" in the local folder, with the same
		 * counter, progress and cleanup rules as DownloadFile.
		 */
		@Override
		protected String doInBackground(String... arg) {
			if (!showAlert) {
				if (trying == 3) {
					trying = 0;
				}
				Log.i(tag, "download video start!!");
				Log.i(tag, "arg[0]=> url: " + arg[0]);
				Log.i(tag, "arg[1]=> filename: " + arg[1]);
				HttpURLConnection urlConnection = null;
				InputStream input = null;
				OutputStream output = null;
				try {
					URL url = new URL(arg[0].trim());
					Log.i(tag, "url: " + arg[0].trim());
					/** initial connection */
					urlConnection = (HttpURLConnection) url.openConnection();
					/** connect to server */
					urlConnection.connect();
					urlConnection.setInstanceFollowRedirects(false);
					/** checking connection */
					if (urlConnection.getResponseCode() != 200) {
						String msg = String.valueOf(urlConnection
								.getResponseCode())
								+ " "
								+ urlConnection.getResponseMessage();
						Log.w(tag, msg);
						return "Server returned HTTP " + msg;
					}
					Log.i(tag, "download video!!");
					String filename = arg[1].trim();
					Log.i(tag, "filname: " + filename);
					// An empty title counts as a failed attempt because downloadSuc stays false.
					if ("".equals(filename)) {
						/** no file on server */
						Log.d(tag, "no file on server");
					} else {
						String folderPath = CyvaToEnv.CYVATO_LOCAL_DIR + "/";
						File folder = new File(folderPath);
						Log.i(tag, "folderPath: " + folderPath);
						boolean folderExist = folder.mkdirs();
						Log.i(tag, arg[1] + " folderExist: " + folderExist);
						// The title becomes part of the path, so a title that resolves outside the
						// folder is refused; the early return still passes through the finally
						// block and counts as a failure.
						if (!isInFolder(folder, new File(folderPath + filename
								+ ".mp4"))) {
							/** file name points outside the download folder */
							Log.w(tag, "invalid file name: " + filename);
							return null;
						}
						int fileLength = urlConnection.getContentLength();
						Log.d(tag, "file length = " + fileLength);
						/** download the file */
						input = urlConnection.getInputStream();
						/** set the store address */
						output = new FileOutputStream(folderPath + filename
								+ ".mp4");
						if (fileLength > 0) {
							fileSize = UnitUtils.convertUnit(fileLength);
						}
						byte data[] = new byte[4096];
						long total = 0;
						int temp = 0;
						int count;
						// Same 4096-byte loop with one-percent progress steps as in DownloadFile.
						while ((count = input.read(data)) != -1) {
							if (isCancelled()) {
								input.close();
								return null;
							}
							total += count;
							if (fileLength > 0) {
								int pre = (int) (total * 100 / fileLength);
								if (pre - temp >= 1) {
									int size[] = convertUnit(total);
									publishProgress(pre, size[0], size[1],
											size[2]);
									temp = pre;
								}
							}
							/** writing data to file */
							output.write(data, 0, count);
						}
						downloadSuc = true;
						trying = 3;
					}
				} catch (Exception e) {
					Log.w(tag, "get filename from url failed, " + e.getMessage());
				} finally {
					/** close connection */
					try {
						if (input != null)
							input.close();
						if (output != null)
							output.close();
					} catch (Exception e) {
						Log.w(tag, "close IO failed, " + e.getMessage());
					}
					if (urlConnection != null)
						/** disconnect the connection */
						urlConnection.disconnect();

					if (trying < 3) {
						trying++;
					}
				}
			} else {
				Log.i(tag, "arg[0]=> url: " + arg[0]);
				// In alert mode nothing is downloaded; the URL is kept for GetSize in
				// onPostExecute.
				site = arg[0];
			}
			return null;
		}

		/**
		 * Mirrors DownloadFile's ending but names the notification after the title plus ".mp4" and
		 * uses the video notification id.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!showAlert) {
				Log.i(tag, "trying: " + trying);
				if (downloadSuc) {
					notification = new Notification(R.drawable.icon_downloading,
							getText(R.string.notify_downloading),
							System.currentTimeMillis());
					notification.contentView = new RemoteViews(
							getPackageName(), R.layout.notification_complete);
					notification.contentView.setImageViewResource(
							R.id.NotifyImageView,
							R.drawable.icon_downloading);
					notification.contentView.setTextViewText(
							R.id.infoText,
							tvVideoName.getText().toString()
									+ ".mp4"
									+ getResources().getString(
											R.string.toast_msg_download_ok));
					PendingIntent pendingIntent = PendingIntent.getActivity(
							getParent(), 0, new Intent(getParent(),
									FavoriteActivity.class), 0);
					notification.contentIntent = pendingIntent;
					FavoriteActivity.notification_video_id = 80268026;
					((Vibrator) getApplication().getSystemService(
							Service.VIBRATOR_SERVICE)).vibrate(300);
					notificationMangger.notify(80268026, notification);
					checkSize = true;
				} else {
					// Retries take the title from the view again and rebuild the URL through
					// downloadVideo.
					if (trying < 3) {
						String videoName = tvVideoName.getText().toString();
						downloadVideo(videoName);
					} else {
						notification = new Notification(R.drawable.icon_downloading,
								getText(R.string.notify_downloading),
								System.currentTimeMillis());
						notification.contentView = new RemoteViews(
								getPackageName(),
								R.layout.notification_complete);
						notification.contentView
								.setImageViewResource(R.id.NotifyImageView,
										R.drawable.icon_downloading);
						notification.contentView.setTextViewText(R.id.infoText,
								tvVideoName.getText().toString() + ".mp4"
										+ getResources().getString(R.string.failed_op_title));
						PendingIntent pendingIntent = PendingIntent
								.getActivity(getParent(), 0, new Intent(
										getParent(),
										EmptyForNotification.class), 0);
						EmptyForNotification.notification_video_id = 80268026;
						notification.contentIntent = pendingIntent;
						((Vibrator) getApplication().getSystemService(
								Service.VIBRATOR_SERVICE)).vibrate(300);
						notificationMangger.notify(80268026, notification);
						checkSize = true;
					}
				}
			} else {
				// "0" tells GetSize this is a video, but it parses that value only when the size
				// exceeds the limit.
				GetSize gs = new GetSize();
				gs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, site, "0");
			}
		}
	}

	/** check that a file lies inside the given folder.*/
	private static boolean isInFolder(File folder, File file) throws IOException {
		// Canonical paths resolve "..", so a name such as "../x.mp4" is rejected; the added
		// separator keeps a sibling folder whose name starts the same from passing the prefix
		// test.
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/** convert unit for calculating the size.*/
	private int[] convertUnit(final long num) {
		// Divides by 1024 while the result stays above 1, up to GB: 1,572,864 bytes gives 1536 KB,
		// then 1.5 MB, and returns {1, 50, 2}.
		double fileSize = num;
		int i = 0, up, down;

		for (i = 0; i < unit.length - 1; i++) {
			// The test is strict, so exactly 1024 bytes stays at 1024 Bytes rather than 1 KB.
			if (fileSize / 1024 > 1.0) { // 檔案大於1024就提升1個單位，否則確定最後大小這樣就可以避免判斷是GB還
											// 是
											// MB還是KB
				fileSize /= 1024.0;
			} else {
				break;
			}
		}
		// 保留二位小數
		BigDecimal abig = new BigDecimal(fileSize);

		// The whole part is truncated, not rounded; 4.88 KB gives 4.
		up = Integer.parseInt(String.valueOf(abig.setScale(0, BigDecimal.ROUND_DOWN)));
		String value = String.valueOf(abig.setScale(2, BigDecimal.ROUND_DOWN));
		// Hundredths are kept only for MB and GB; Bytes and KB report 0 so they display as whole
		// numbers.
		down = (i > 1) ? Integer.parseInt(value
				.substring(value.indexOf(".") + 1)) : 0;
		Log.i(tag, "value: " + value + unit[i] + " up: " + up + " down: " + down
				+ " index: " + i);
		return new int[] { up, down, i };
	}

	/** check connection 3g or not. */
	public boolean connectionIs3G() {
		// 取得系統的連線管理員
		ConnectivityManager CM = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// 透過連線管理員來取得網路目前的狀態
		NetworkInfo activeNetworkInfo = CM.getActiveNetworkInfo();
		// Wi-Fi and every type other than mobile count as not mobile; with no active network the
		// info is null, the call throws, and the answer is false.
		try {
			int netType = activeNetworkInfo.getType();

			if (netType == ConnectivityManager.TYPE_WIFI) {
				return false;
			} else if (netType == ConnectivityManager.TYPE_MOBILE) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			Log.v(tag, "取得連線類型失敗" + e.getMessage());
			return false;
		}
	}

	/**
	 * open download files window.
	 * 
	 * @param type
	 *            (0:video, 1:file).
	 */
	private void openTransmissionAlert(final int type) {
		// Asks whether to download a large file over mobile data; type 0 restarts the video
		// download and any other value restarts the file download.
		new AlertDialog.Builder(getParent()).setIcon(R.drawable.alert)
				.setTitle(R.string.transmission_alert_label)
				.setMessage(R.string.transmission_alert_txt)
				.setPositiveButton(R.string.transmission_alert_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Clearing checkSize lets the restarted task pass onPreExecute
								// without raising this dialog again.
								if (type == 0) {
									checkSize = false;
									String videoName = tvVideoName.getText()
											.toString();
									downloadVideo(videoName);
								} else {
									checkSize = false;
									downloadFile(mFileName);
								}
							}
						})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Declining keeps checkSize set, so the next download attempt on
								// mobile asks again.
								checkSize = true;
							}
						}).show();
	}

	/**
	 * Check the download size before downloading.
	 * 
	 * 
	 */
	class GetSize extends AsyncTask<String, String, String> {
		/** Show the transmission alert.*/
		boolean showAlert = false;
		/** video or file.*/
		int type = 0;

		/**
		 * Reads only the response length of the download URL to decide whether the mobile-data
		 * warning is needed; the body is not read.
		 */
		@Override
		protected String doInBackground(String... params) {
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(params[0].trim());
				Log.i(tag, "url: " + params[0].trim());
				/** initial connection */
				urlConnection = (HttpURLConnection) url
						.openConnection();
				/** connect to server */
				urlConnection.connect();
				urlConnection.setInstanceFollowRedirects(false);
				/** checking connection */
				if (urlConnection.getResponseCode() != 200) {
					String msg = String.valueOf(urlConnection.getResponseCode())
							+ " " + urlConnection.getResponseMessage();
					Log.w(tag, msg);
					return "Server returned HTTP " + msg;
				}
				int fileLength = urlConnection.getContentLength();
				// A length of -1 (unknown) never exceeds the limit, so unknown sizes download
				// without a warning.
				if (fileLength > CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE) {
					showAlert = true;
					// The download type is parsed only here, so without the alert type stays 0.
					type = Integer.parseInt(params[1]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Any failure in doInBackground leaves showAlert false, so errors here also lead
			// straight to a download.
			if (showAlert) {
				openTransmissionAlert(type);
			} else {
				// Without the alert, type is still 0 here, so this branch starts the video
				// download with checkSize cleared to skip a second size check.
				if (type == 0) {
					checkSize = false;
					String videoName = tvVideoName.getText().toString();
					downloadVideo(videoName);
				} else {
					checkSize = false;
					downloadFile(mFileName);
				}
			}
		}
	}
}
