package com.cyvato.school.tcpa;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ParseException;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.cyvato.school.tcpa.api.OttAPI;
import com.cyvato.school.tcpa.command.transfer.TransferController;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.util.DeviceUtils;
import com.cyvato.school.tcpa.view.list.CustomCoverFlowAdapter;
import com.cyvato.school.tcpa.view.list.NotRepeatableViewPagerAdapter;
import com.cyvato.school.tcpa.widget.CustomCoverFlow;
import com.cyvato.school.tcpa.widget.CustomLinkVerticalMarqueeTextView;
import com.cyvato.school.tcpa.widget.CustomScrollView;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Runs as a child of a parent activity: toasts, both progress dialogs, the connectivity check and
 * the web view intent use getParent() as their context.
 */
public class MPortalOTT extends SherlockActivity {
	private static String tag = "MPortalOTT";
	/**
	 * Shared holder taken from MPortalMain.mi in init; onCreate stores this activity in it, which
	 * lets the static FlowAdapter call back into this instance.
	 */
	MProtalItems mi;

	private static final int EXIT_APP = 2;
	private static final int EXIT_TRANS_APP = 3;

	/**
	 * Chooses which views go into vc: true adds the cover flow page (childViews), false adds the
	 * channel rows (channelViews); btnRightDoSomething removes the matching set before a refresh.
	 */
	private boolean inVideoPage = true;
	LinearLayout vc;
	ArrayList<HashMap<String, String>> groupInfo = new ArrayList<HashMap<String, String>>();
	/**
	 * Video records keyed by field name; GrabInfo replaces the list and adds "groupname" and
	 * "localPath" to each record, and setCoverFlow cuts it to its first 12 entries.
	 */
	ArrayList<HashMap<String, String>> allUserInfo = new ArrayList<HashMap<String, String>>();
	/**
	 * Channel records that setChannelView reads through the keys name, description, channel_no,
	 * thumb, last_modified and url.
	 */
	ArrayList<HashMap<String, String>> channelInfo = new ArrayList<HashMap<String, String>>();
	/**
	 * Ad records with thumb and last_modified; the list size also sets the wrap point of the
	 * banner rotation in ImageHandler.
	 */
	ArrayList<HashMap<String, String>> adInfo = new ArrayList<HashMap<String, String>>();
	/**
	 * bannerViews and bannerIVs are parallel lists in the same order as adInfo, so the position
	 * passed to DownloadAdThumbs indexes straight into bannerIVs.
	 */
	private ArrayList<View> bannerViews;
	private ArrayList<ImageView> bannerIVs;

	private NotRepeatableViewPagerAdapter adapter;

	/**
	 * Views added to vc are tracked here and in channelViews so that a refresh can remove exactly
	 * those views again.
	 */
	ArrayList<View> childViews = new ArrayList<View>();
	ArrayList<View> channelViews = new ArrayList<View>();

	/**
	 * GrabInfo starts a new MeasureSpeed only when this one is not running, so at most one speed
	 * dialog is active.
	 */
	MeasureSpeed mTask = new MeasureSpeed();
	/**
	 * Exit flag for the MeasureSpeed loop; GrabInfo.onPostExecute sets it to true and
	 * MeasureSpeed.onPostExecute resets it to false so the next refresh measures again.
	 */
	boolean allOK = false;

	/**
	 * Owned by MeasureSpeed: shown in its onPreExecute, its text updated each second, dismissed in
	 * its onPostExecute.
	 */
	ProgressDialog dialog = null;
	ProgressDialog dialog2;
	/**
	 * Set in init to 270 by 202 and passed to every FlowAdapter; 270 * 3 / 4 = 810 / 4, which
	 * integer division truncates to 202.
	 */
	static int thumbWidth;
	static int thumbHeight;
	/**
	 * Derived in init from the screen width, e.g. 1080: 1080 * 3 / 4 = 810, times 0.9 gives 729,
	 * and the height is 729 * 80 / 320 = 182.
	 */
	int imageWidth;
	int imageHeight;
	private LinearLayout layoutSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mpro_ott_v2);
		// init must run before the next line, because it assigns mi from MPortalMain.mi and finds
		// the views that the later steps use.
		ViewManager.register(MPortalOTT.this);
		init();
		mi.setmOtt(MPortalOTT.this);
		mi.setOttLevel(0);
		// With no connection only a toast is shown; GrabInfo never starts, so the screen stays
		// empty and no speed dialog appears.
		if (DeviceUtils.isConnection(getParent())) {
			getInfo();
		} else {
			Toast.makeText(getParent(),
					getResources().getString(R.string.msg_network_failed),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Decodes the file at full size with default options and shows it; decodeFile returns null for
	 * a file it cannot decode, which clears the image, and an OutOfMemoryError is swallowed so the
	 * view keeps its previous image.
	 */
	public void setImage(ImageView iv, String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inSampleSize = 1;
		opts.inJustDecodeBounds = false;

		try {
			Bitmap bm = BitmapFactory.decodeFile(path);
			iv.setImageBitmap(bm);
		} catch (OutOfMemoryError e) {
		}
	}

	/**
	 * Shows the server marquee lines with clickable links; it is paused in init and onPause,
	 * resumed in setOnResume and stopped in onDestroy.
	 */
	public CustomLinkVerticalMarqueeTextView tvMarquee;

	/**
	 * Builds one cover flow page from allUserInfo, registers its FlowAdapter in childAdapter under
	 * the group name so that finished thumbnail downloads can notify it, and adds the page to vc
	 * in video mode.
	 */
	private void setCoverFlow() {
		// Fresh collections on each call, so views and adapters from an earlier refresh are not
		// reused or notified.
		childViews = new ArrayList<View>();
		childAdapter = new HashMap<String, FlowAdapter>();
		LayoutInflater inflater = LayoutInflater.from(MPortalOTT.this);
		if (allUserInfo != null && allUserInfo.size() > 0) {
			ArrayList<HashMap<String, String>> temp = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < allUserInfo.size(); i++) {
				if (temp.size() < 12) {
					temp.add(allUserInfo.get(i));
				}
				// The loop stops once 12 records are collected or the last record is reached: with
				// 20 records it breaks at i = 11 with 12, with 5 records at i = 4 with all 5.
				if (i == allUserInfo.size() - 1 || temp.size() == 12) {
					Log.i(tag, "i: " + i + "temp size: " + temp.size()
							+ "+ break loop1!!");
					allUserInfo = temp;
					break;
				}
			}
		}
		// An empty list, as on API 15 and below where GrabInfo never fetches videos, builds no
		// page at all.
		if (allUserInfo.size() > 0) {
			final View flowview1 = inflater.inflate(
					R.layout.custom_cover_flow_items, null);
			/** findViewById: da CustomCoverFlow */
			final CustomCoverFlow customCoverFlow = (CustomCoverFlow) flowview1
					.findViewById(R.id.ccf);
			final FlowAdapter adapter = new FlowAdapter(allUserInfo, thumbWidth,
					thumbHeight);
			customCoverFlow.setInfo(allUserInfo);
			customCoverFlow.setUnselectedAlpha(1.0f);
			customCoverFlow.setAdapter(adapter);
			// GrabInfo gives every record the same groupname, so the first record's value is the
			// key for the whole page.
			childAdapter.put(allUserInfo.get(0).get("groupname").toString()
					.trim(), adapter);

			customCoverFlow.setGravity(Gravity.CENTER_VERTICAL);

			// 這裡在API15以下會沒辦法點
			if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {

			} else {
				customCoverFlow.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The tapped position indexes the list given to setInfo above; every field
						// below is read with toString(), so a record missing any of these keys
						// throws a NullPointerException.
						ArrayList<HashMap<String, String>> videoInfo = customCoverFlow
								.getInfo();
						// Saves the hosted activities' state before the detail screen takes over
						// the group's content.
						MportalOttVideoGroupTab.group
								.getLocalActivityManager().saveInstanceState();
						Intent it = new Intent();
						it.setClass(MPortalMain.mi.getmOtt(),
								OttVideoDetail.class)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						it.putExtra("from", "MPortalOTT");
						it.putExtra("username", videoInfo.get(position)
								.get("username").toString());
						it.putExtra("title",
								videoInfo.get(position).get("title").toString());
						it.putExtra("content", videoInfo.get(position)
								.get("content").toString());
						it.putExtra("time",
								videoInfo.get(position).get("time").toString());
						it.putExtra("length",
								videoInfo.get(position).get("length").toString());
						it.putExtra("thumb", videoInfo.get(position)
								.get("localPath").toString());
						it.putExtra("cfile", videoInfo.get(position)
								.get("cfile").toString());
						it.putExtra("last_modified", videoInfo.get(position)
								.get("last_modified").toString());
						it.putExtra("types",
								videoInfo.get(position).get("types").toString());
						it.putExtra("allow_download", videoInfo.get(position)
								.get("allow_download").toString());
						it.putExtra("file_download", videoInfo.get(position)
								.get("file_download").toString());

						it.putExtra("play_times", videoInfo.get(position)
								.get("play_times").toString());
						it.putExtra("video_or_channel", "video");

						// The header switches to detail mode: the right button gets the invisible
						// home icon and the main button the back arrow.
						MPortalMain.mi
								.getBtnRight()
								.setImageDrawable(
										MPortalMain.mi
												.getmOtt()
												.getResources()
												.getDrawable(
														R.drawable.ic_menu_home_invisible));

						MPortalMain.mi
								.getBtnMain()
								.setImageDrawable(
										MPortalMain.mi
												.getmOtt()
												.getResources()
												.getDrawable(
														R.drawable.ic_action_previous_selector));

						// The decor view of the started OttVideoDetail window becomes the tab
						// group's whole content, replacing this page.
						Window w = MportalOttVideoGroupTab.group
								.getLocalActivityManager().startActivity(
										"OttVideoDetail", it);
						View v2 = w.getDecorView();
						MportalOttVideoGroupTab.group.setContentView(v2);

					}
				});

			}

			final TextView tvMoreAll = (TextView) flowview1
					.findViewById(R.id.tvMore);
			final TextView tvClass = (TextView) flowview1
					.findViewById(R.id.tvClass);
			tvClass.setText(allUserInfo.get(0).get("groupname").toString()
					.trim());
			tvMoreAll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stores the page's group name on mi before the list screen opens, then shows
					// that screen in the tab group the same way as the detail view.
					if (allUserInfo.size() > 0) {
						String classfication = allUserInfo.get(0)
								.get("groupname").toString().trim();
						mi.setClassfication(classfication);

						Intent it = new Intent();
						it.setClass(MPortalOTT.this,
								OttVideoListViewSelector.class).addFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Window w = MportalOttVideoGroupTab.group
								.getLocalActivityManager().startActivity(
										"OttVideoListViewSelector", it);
						View v2 = w.getDecorView();

						mi
								.getBtnMain()
								.setImageDrawable(
										getResources().getDrawable(
												R.drawable.ic_action_previous_selector));
						MportalOttVideoGroupTab.group.setContentView(v2);
					}

				}
			});
			// With three or more videos the flow starts on the second item, so items appear on
			// both sides of the centre.
			if (allUserInfo.size() > 2) {

				customCoverFlow.setSelection(1);
			}

			// The page is recorded in childViews even when it is not attached, so the bookkeeping
			// stays the same in both modes.
			if (inVideoPage) {
				vc.addView(flowview1);
			}

			childViews.add(flowview1);
		}
	}

	/** 設置廣告banner的大小 */
	public void setBannerSize() {
		/** vpBanner設定長與寬 */
		LayoutParams params = vpBanner.getLayoutParams();
		// The banner spans the full screen width at an 850:300 ratio, e.g. width 1080 gives 1080 *
		// 300 / 850 = 381 pixels high.
		params.width = CyvaToEnv.SCREEN_WIDTH;
		params.height = CyvaToEnv.SCREEN_WIDTH * 300 / 850;
		vpBanner.setLayoutParams(params);
	}

	private ViewPager vpBanner;
	private CirclePageIndicator cpIndicator;

	/**
	 * Finds and configures the views that later steps need (marquee, banner pager, indicator,
	 * scroll container), takes the shared header button and computes the image sizes.
	 */
	private void init() {
		mi = MPortalMain.mi;
		tvMarquee = (CustomLinkVerticalMarqueeTextView) findViewById(R.id.tvMarquee);
		tvMarquee.setSelected(true);
		tvMarquee.setMovementMethod(new ScrollingMovementMethod());
		tvMarquee.pauseMarquee();
		tvMarquee.setLinkTextColor(getResources().getColor(R.color.gray));
		tvMarquee
				.setTextLinkClickListener(new CustomLinkVerticalMarqueeTextView.TextLinkClickListener() {

					@Override
					public void onTextLinkClick(View view, String url) {
						Log.i(tag, "hyper link url: " + url);
						String s = url.trim();
						if (!s.equals("")) {
							if (!s.startsWith("http")) {
								s = "http://" + s;
							}
							Intent it = new Intent();
							it.setClass(getParent(), OttWebView.class);
							it.putExtra("url", s);
							startActivity(it);
						}
					}
				});
		vpBanner = (ViewPager) findViewById(R.id.vpBanner);
		cpIndicator = (CirclePageIndicator) findViewById(R.id.cpIndicator);
		// Only stored here; setBtnRightListener attaches the refresh action each time the page
		// resumes.
		btnRight = mi.getBtnRight();

		imageWidth = (int) (CyvaToEnv.SCREEN_WIDTH * 3 / 4 * 0.9);
		Log.i(tag, "imageWidth: " + imageWidth);
		imageHeight = imageWidth * 80 / 320;
		thumbWidth = 270;
		thumbHeight = thumbWidth * 3 / 4;
		Log.i(tag, "thumbWidth: " + thumbWidth);
		Log.i(tag, "thumbHeight: " + thumbHeight);

		layoutSwitch = (LinearLayout) findViewById(R.id.layoutSwitch);
		LayoutParams p = layoutSwitch.getLayoutParams();
		// The switch area is 60 percent of the screen width, e.g. 648 pixels on a 1080-wide
		// screen.
		p.width = (int) (CyvaToEnv.SCREEN_WIDTH * 0.6);
		layoutSwitch.setLayoutParams(p);

		// On API 15 and below a not-supported notice is shown; GrabInfo skips the video list on
		// those versions and the cover flow would not take clicks there.
		if (Build.VERSION.SDK_INT <= 15) {
			tvNotSupport = (TextView) findViewById(R.id.tv_not_suppout);
			tvNotSupport.setVisibility(View.VISIBLE);
		}

		// Must follow the vpBanner lookup above, since it changes that pager's layout parameters.
		setBannerSize();

		CustomScrollView sv = (CustomScrollView) findViewById(R.id.ottScroolView);
		// The scroll view's first child is the container that cover flow pages and channel rows
		// are added to and removed from.
		vc = (LinearLayout) sv.getChildAt(0);

	}

	/**
	 * Parallel to channelViews; DownloadChannelThumbs uses its position argument to pick the
	 * ImageView here.
	 */
	ArrayList<ImageView> channelIVs = new ArrayList<ImageView>();

	/**
	 * Inflates one clickable row per channel, sizes its image to a third of the screen width by a
	 * quarter of it (1080 gives 360 by 270), then shows the cached "<channel_no>.jpg" or downloads
	 * it when missing or stale.
	 */
	private void setChannelView() {
		channelViews = new ArrayList<View>();
		channelIVs = new ArrayList<ImageView>();
		LayoutInflater inflater = LayoutInflater.from(MPortalOTT.this);
		for (int i = 0; i < channelInfo.size(); i++) {
			View channelView = inflater
					.inflate(R.layout.uchannel_items, null);
			channelView.setClickable(true);
			channelViews.add(channelView);
			TextView tvChaName = (TextView) channelView
					.findViewById(R.id.tvChannelName);
			TextView tvChaDes = (TextView) channelView
					.findViewById(R.id.tvChannelDescription);
			tvChaName.setText(channelInfo.get(i).get("name").toString());
			tvChaDes.setText(channelInfo.get(i).get("description").toString());
			ImageView iv = (ImageView) channelView
					.findViewById(R.id.ivChannel);
			channelIVs.add(iv);
			LayoutParams p = iv.getLayoutParams();
			p.height = CyvaToEnv.SCREEN_WIDTH / 4;
			p.width = CyvaToEnv.SCREEN_WIDTH / 3;
			iv.setLayoutParams(p);

			final String path = CyvaToEnv.SaveUChannelDir
					+ "/"
					+ channelInfo.get(i).get("channel_no") + ".jpg";
			File f = new File(path);
			if (f.exists()) {
				Date local_time = new Date(f.lastModified());
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String time = channelInfo.get(i).get("last_modified").toString()
						.trim();
				Date remote_time = new Date();

				// If parsing fails, remote_time stays at the current time, which is after any past
				// file time, so the image is downloaded again.
				try {
					remote_time = sdf.parse(time);
				} catch (ParseException e1) {
					Log.w(tag, "remote time parse failed.");
				} catch (java.text.ParseException e1) {
					e1.printStackTrace();
				}
				// The image is downloaded only when the server's last_modified is later than the
				// file's modification time; otherwise the cached file is shown at once.
				if (remote_time.after(local_time)) {
					Log.d(tag, "go to download");
					getChannelThumb(channelInfo.get(i).get("thumb"), path,
							channelInfo.get(i).get("channel_no"),
							i + "");
				} else {
					Log.d(tag, "nothing changed, using old avatar");
					setImage(iv, path);

				}
			} else {
				Log.d(tag, "go to download");
				getChannelThumb(channelInfo.get(i).get("thumb"), path,
						channelInfo.get(i).get("channel_no"),
						i + "");
			}
			// A final copy of the index for the click listener, which reads the channel record at
			// click time.
			final int position = i;
			channelView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MportalOttVideoGroupTab.group
							.getLocalActivityManager().saveInstanceState();
					Intent it = new Intent();
					it.setClass(MPortalOTT.this, OttVideoDetail.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					it.putExtra("from", "MPortalOTT");
					it.putExtra("channel_no",
							channelInfo.get(position).get("channel_no"));
					it.putExtra("name", channelInfo.get(position).get("name"));
					it.putExtra("url", channelInfo.get(position).get("url"));
					it.putExtra("description",
							channelInfo.get(position).get("description"));
					it.putExtra("thumb", path);
					it.putExtra("video_or_channel", "channel");
					MPortalMain.mi
							.getBtnRight()
							.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_home_invisible));

					MPortalMain.mi
							.getBtnMain()
							.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_previous_selector));

					Window w = MportalOttVideoGroupTab.group
							.getLocalActivityManager().startActivity(
									"OttVideoDetail", it);
					View v2 = w.getDecorView();
					MportalOttVideoGroupTab.group.setContentView(v2);
				}
			});
		}
		// Rows are added to vc only in channel mode; in video mode they are only kept in
		// channelViews.
		if (!inVideoPage && vc != null) {
			for (int i = 0; i < channelViews.size(); i++) {
				vc.addView(channelViews.get(i));
			}
		}

		// Clears the refresh request that btnRightDoSomething raised once the channel views are
		// rebuilt.
		if (OttAPI.refresh) {
			OttAPI.refresh = false;
		}
	}

	/**
	 * Runs on the thread pool rather than the default serial executor: MeasureSpeed, started from
	 * GrabInfo.onPreExecute, loops until GrabInfo finishes, so on one serial thread GrabInfo could
	 * never run and the loop would never end.
	 */
	public void getInfo() {

		GrabInfo task = new GrabInfo();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "" });
	}

	/**
	 * Loads each ad image from "<CYVATO_LOCAL_DIR>/.ad_thumb/<last segment of thumb>", e.g. thumb
	 * "img/ad/a1.jpg" maps to ".ad_thumb/a1.jpg". A cached file is shown at once and downloaded
	 * again if stale; a missing file shows a bundled placeholder while it downloads with attempt
	 * count "0".
	 */
	private void setAdBanner() {
		for (int i = 0; i < adInfo.size(); i++) {
			String path = adInfo.get(i).get("thumb");
			path = CyvaToEnv.CYVATO_LOCAL_DIR
					+ "/.ad_thumb/"
					+ path.substring(path.lastIndexOf("/") + 1);
			Log.i(tag, "set ad i: " + i + " path: " + path);
			File f = new File(path);
			if (f.exists()) {
				setImage(bannerIVs.get(i), path);

				// check if need to re-download from server
				Date local_time = new Date(f.lastModified());
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String time = adInfo.get(i).get("last_modified").toString()
						.trim();
				Date remote_time = new Date();

				try {
					remote_time = sdf.parse(time);
				} catch (ParseException e) {
					Log.w(tag, "remote time parse failed.");
				} catch (java.text.ParseException e) {
					e.printStackTrace();
				}
				if (remote_time.after(local_time)) {
					Log.d(tag, "ad go to download");
					DownloadAdThumbs task = new DownloadAdThumbs();
					task.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] { adInfo.get(i).get("thumb"), path,
									i + "", "0" });
				} else {
					Log.d(tag, "ad nothing changed, using old avatar");
				}

			} else {
				// Placeholders cycle through the four bundled slides: ad index 5 gives 5 % 4 = 1,
				// the second slide.
				bannerIVs.get(i).setImageResource(banner[i % banner.length]);

				Log.d(tag, "ad go to download");
				DownloadAdThumbs task = new DownloadAdThumbs();
				task.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { adInfo.get(i).get("thumb"), path,
								i + "", "0" });

			}
		}
	}

	/**
	 * Same path rule and placeholder choice as setAdBanner but it starts no downloads, so a
	 * rebuild after a finished download does not set off more downloads.
	 */
	private void setAdBanner2() {

		for (int i = 0; i < adInfo.size(); i++) {
			String path = adInfo.get(i).get("thumb");
			path = CyvaToEnv.CYVATO_LOCAL_DIR
					+ "/.ad_thumb/"
					+ path.substring(path.lastIndexOf("/") + 1);
			Log.i(tag, "set ad i: " + i + " path: " + path);
			if (new File(path).exists())
				setImage(bannerIVs.get(i), path);
			else
				bannerIVs.get(i).setImageResource(banner[i % banner.length]);
		}
	}

	/**
	 * Creates one banner page per ad, attaches a fresh adapter and indicator, wires the page
	 * listener to the rotation handler and schedules the first automatic page change after
	 * MSG_DELAY.
	 */
	private void setAdInfo() {
		bannerViews = new ArrayList<View>();
		bannerIVs = new ArrayList<ImageView>();

		LayoutInflater inflater = LayoutInflater.from(MPortalOTT.this);
		for (int i = 0; i < adInfo.size(); i++) {
			View bv = inflater.inflate(R.layout.ott_banner_items, null);
			ImageView iv = (ImageView) bv.findViewById(R.id.ivBanner);
			bannerViews.add(bv);
			bannerIVs.add(iv);
		}
		setAdBanner();
		adapter = new NotRepeatableViewPagerAdapter(bannerViews);
		vpBanner.setAdapter(adapter);
		cpIndicator.setViewPager(vpBanner);
		cpIndicator.setCurrentItem(0);
		cpIndicator.setBackgroundColor(Color.TRANSPARENT);
		cpIndicator.setPageColor(Color.parseColor("#A6A6A6"));
		cpIndicator.setFillColor(Color.WHITE);
		cpIndicator.setStrokeColor(Color.DKGRAY);
		vpBanner.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// Tells the handler the page the user landed on, so the next automatic step
				// continues from there.
				cpIndicator.setCurrentItem(arg0);
				handler.sendMessage(Message
						.obtain(handler, ImageHandler.MSG_PAGE_CHANGED, arg0, 0));
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// State 0 is ViewPager's idle state and schedules the next automatic step; state 1
				// is dragging and sends KEEP_SILENT, which stops rotation because handleMessage
				// drops the pending update first.
				switch (arg0) {
				case 0:
					handler.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE,
							ImageHandler.MSG_DELAY);
					break;
				case 1:
					handler.sendEmptyMessage(ImageHandler.MSG_KEEP_SILENT);
					break;
				default:
					break;
				}
			}
		});
		// Created after the listener is attached; no page callback can run in between, since both
		// steps happen in this one UI-thread call.
		handler = new ImageHandler(new WeakReference<MPortalOTT>(this));
		handler.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE,
				ImageHandler.MSG_DELAY);
	}

	/**
	 * Rebuilds all banner pages, the adapter and a new handler like setAdInfo but through
	 * setAdBanner2, so it starts no downloads; DownloadAdThumbs calls it after each successful ad
	 * download, which also puts the indicator back to the first page.
	 */
	private void setAdInfo2() {
		dialog2 = ProgressDialog.show(getParent(), getResources()
				.getString(R.string.dialog_title), getResources().getString(
						R.string.dialog_in_progress), true, true);
		bannerViews = new ArrayList<View>();
		bannerIVs = new ArrayList<ImageView>();

		LayoutInflater inflater = LayoutInflater.from(MPortalOTT.this);
		for (int i = 0; i < adInfo.size(); i++) {
			View bv = inflater.inflate(R.layout.ott_banner_items, null);
			ImageView iv = (ImageView) bv.findViewById(R.id.ivBanner);
			bannerViews.add(bv);
			bannerIVs.add(iv);
		}
		setAdBanner2();
		adapter = new NotRepeatableViewPagerAdapter(bannerViews);
		vpBanner.setAdapter(adapter);
		cpIndicator.setViewPager(vpBanner);
		cpIndicator.setCurrentItem(0);
		cpIndicator.setBackgroundColor(Color.TRANSPARENT);
		cpIndicator.setPageColor(Color.parseColor("#A6A6A6"));
		cpIndicator.setFillColor(Color.WHITE);
		cpIndicator.setStrokeColor(Color.DKGRAY);
		vpBanner.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				cpIndicator.setCurrentItem(arg0);
				handler.sendMessage(Message
						.obtain(handler, ImageHandler.MSG_PAGE_CHANGED, arg0, 0));
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				switch (arg0) {
				case 0:
					handler.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE,
							ImageHandler.MSG_DELAY);
					break;
				case 1:
					handler.sendEmptyMessage(ImageHandler.MSG_KEEP_SILENT);
					break;
				default:
					break;
				}
			}
		});
		handler = new ImageHandler(new WeakReference<MPortalOTT>(this));
		handler.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE,
				ImageHandler.MSG_DELAY);
		if (dialog2 != null && dialog2.isShowing()) {
			dialog2.dismiss();
		}
	}

	/**
	 * Bundled fallback slides shown for ads whose image file is not cached yet.
	 */
	private int[] banner = { R.drawable.slideshow1, R.drawable.slideshow2,
			R.drawable.slideshow3, R.drawable.slideshow4 };
	private int currentBanner = 0;

	/**
	 * Cover flow adapter over at most 12 video records. It keeps its own DataSetObservable so that
	 * DownloadVideoThumbs can redraw the flow by calling notifyDataSetChanged, and as a static
	 * class it reaches the activity through MPortalMain.mi.getmOtt().
	 */
	private static class FlowAdapter extends CustomCoverFlowAdapter {
		private final DataSetObservable mDataSetObservable = new DataSetObservable();
		private ArrayList<HashMap<String, String>> videoInfo;
		private String[] imagesPath;
		private String[] videosTitle;
		int thumbWidth;
		int thumbHeight;

		public FlowAdapter(ArrayList<HashMap<String, String>> videoInfo,
				int thumbWidth, int thumbHeight) {
			this.videoInfo = videoInfo;
			this.thumbHeight = thumbHeight;
			this.thumbWidth = thumbWidth;
			// Paths and titles are copied for at most the first 12 records, and getCount returns
			// that copied length, e.g. 15 records still give 12 items.
			if (videoInfo.size() <= 12) {
				imagesPath = new String[videoInfo.size()];
				videosTitle = new String[videoInfo.size()];
				for (int i = 0; i < videoInfo.size(); i++) {
					imagesPath[i] = videoInfo.get(i).get("localPath")
							.toString();
					videosTitle[i] = videoInfo.get(i).get("title").toString();
				}
			} else {
				imagesPath = new String[12];
				videosTitle = new String[12];
				for (int i = 0; i < 12; i++) {
					imagesPath[i] = videoInfo.get(i).get("localPath")
							.toString();
					videosTitle[i] = videoInfo.get(i).get("title").toString();
				}
			}

		}

		@Override
		public int getCount() {
			return imagesPath.length;
		}

		@Override
		public Object getItem(int i) {
			// Returns the whole record map, so callers read fields by key.
			return videoInfo.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Builds or reuses one item, shows the cached thumbnail when it is fresh, and otherwise
		 * requests a download; after a successful download the group's adapter is notified, this
		 * method runs again, and the file now counts as fresh and is shown.
		 */
		@Override
		public View getCoverFlowItem(int i, View reuseableView, ViewGroup vg) {

			CustomViewGroup customViewGroup = null;

			if (reuseableView != null) {
				customViewGroup = (CustomViewGroup) reuseableView;
				// A reused view gets the placeholder again, so an earlier item's thumbnail is not
				// shown while this item's image is missing or downloading.
				customViewGroup.getImageView().setImageResource(
						R.drawable.wizard_select);
			} else {
				customViewGroup = new CustomViewGroup(vg.getContext());
				customViewGroup.setLayoutParams(new CustomCoverFlow.LayoutParams(
						300, 338));

			}
			customViewGroup
					.setBackgroundResource(R.drawable.custom_cover_flow_selector);
			// Freshness here is judged by the record's "time" field, while the download request is
			// given "last_modified" as its time argument.
			File f = new File(imagesPath[i].trim());
			if (f.exists()) {
				// check if need to re-download from server
				Date local_time = new Date(f.lastModified());
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String time = videoInfo.get(i).get("time").toString().trim();
				Date remote_time = new Date();

				try {
					remote_time = sdf.parse(time);
				} catch (ParseException e) {
					Log.w(tag, "remote time parse failed.");
				} catch (java.text.ParseException e) {
					e.printStackTrace();
				}
				// While the file is stale the item keeps the placeholder; checkAndDownloadThumbs
				// skips the request if the same path is already downloading.
				if (remote_time.after(local_time)) {
					MPortalMain.mi
							.getmOtt()
							.checkAndDownloadThumbs(
									videoInfo.get(i).get("thumb").toString()
											.trim(), imagesPath[i].trim(),
									videoInfo.get(i).get("username").toString()
											.trim(),
									videoInfo.get(i).get("last_modified")
											.toString().trim(),
									videoInfo.get(i).get("groupname")
											.toString().trim());
					Log.d(tag, "go to download");
				} else {
					Log.d(tag, "nothing changed, using old avatar");
					MPortalMain.mi.getmOtt().setImage(
							customViewGroup.getImageView(), imagesPath[i]);

				}
			} else {
				MPortalMain.mi
						.getmOtt()
						.checkAndDownloadThumbs(
								videoInfo.get(i).get("thumb").toString().trim(),
								imagesPath[i].trim(),
								videoInfo.get(i).get("username").toString()
										.trim(),
								videoInfo.get(i).get("last_modified").toString()
										.trim(),
								videoInfo.get(i).get("groupname").toString()
										.trim());

			}

			customViewGroup.getTv().setText(videosTitle[i]);

			LayoutParams p1 = customViewGroup.getRl().getLayoutParams();
			// Spacer above the thumbnail, e.g. thumbHeight 202: 338.0 - 303.0 = 35 after the cast,
			// and 35 / 2 = 17 pixels.
			p1.height = (int) (338.0 - thumbHeight * 1.5) / 2;
			customViewGroup.getRl().setLayoutParams(p1);

			p1 = customViewGroup.getImageView().getLayoutParams();
			p1.height = thumbHeight;
			p1.width = thumbWidth;
			customViewGroup.getImageView().setLayoutParams(p1);

			p1 = customViewGroup.getTv().getLayoutParams();
			// The two-line title gets half the thumbnail height, 101 pixels for 202.
			p1.height = thumbHeight / 2;
			customViewGroup.getTv().setLayoutParams(p1);

			return customViewGroup;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mDataSetObservable.registerObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mDataSetObservable.unregisterObserver(observer);
		}

		@Override
		public void notifyDataSetChanged() {
			mDataSetObservable.notifyChanged();
		}

		/**
		 * Notifies observers that the data set is no longer valid.
		 */
		@Override
		public void notifyDataSetInvalidated() {
			mDataSetObservable.notifyInvalidated();
		}

	}

	/**
	 * Local paths with a thumbnail download in progress; add returns false for a path already
	 * present, so repeated item rendering starts only one download per file until onPostExecute
	 * removes it.
	 */
	private final HashSet<String> pendingThumbs = new HashSet<String>();

	private void checkAndDownloadThumbs(String imageUrl, String localpath,
			String username, String time, String groupname) {
		if (!pendingThumbs.add(localpath))
			return;
		DownloadVideoThumbs task = new DownloadVideoThumbs();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
				imageUrl, localpath, username, time, groupname });
	}

	/**
	 * Resolves both paths to canonical form, so ".." parts and symbolic links are resolved, then
	 * requires the target to lie strictly below base; with base "/d/video_thumbs/",
	 * "/d/video_thumbs/u/a.jpg" passes, while "/d/video_thumbs/../a.jpg" becomes "/d/a.jpg" and
	 * fails, as do base itself and a sibling such as "/d/video_thumbs2/x".
	 */
	private static boolean isInsideFolder(String base, String target)
			throws IOException {
		String basePath = new File(base).getCanonicalPath();
		String targetPath = new File(target).getCanonicalPath();
		return targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * Downloads one video thumbnail; the arguments are the thumb path relative to OttAPI.OttSite,
	 * the local target, the username, a time stamp and the group name. A file fully written sets
	 * hasChange, and onPostExecute then notifies that group's adapter.
	 */
	class DownloadVideoThumbs extends AsyncTask<String, Integer, String> {
		String groupname = "";
		boolean hasChange = false;
		String localPath = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... arg) {
			Log.i(tag, "images url==> arg[0]: " + arg[0]);
			Log.i(tag, "localpath arg[1]: " + arg[1]);
			Log.i(tag, "username arg[2]: " + arg[2]);
			Log.i(tag, "time arg[3]: " + arg[3]);
			Log.i(tag, "groupname arg[4]: " + arg[4]);
			groupname = arg[4];
			localPath = arg[1];
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection conn = null;

			try {
				// The request URL is the site base, a "/" and the trimmed relative thumb path.
				URL url = new URL(OttAPI.OttSite + "/" + arg[0].trim());
				Log.i(tag, "url: " + OttAPI.OttSite + "/" + arg[0].trim());
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				conn.setInstanceFollowRedirects(false);
				// A non-200 status returns a message string; no file is opened, so nothing is
				// deleted and hasChange stays false.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					String msg = conn.getResponseCode() + " "
							+ conn.getResponseMessage();
					Log.w(tag, msg);
					return "Server returned HTTP " + msg;
				}
				// get filname from download url
				String filename = arg[0].trim();
				// The last path segment; it is empty when the thumb path ends with "/", which is
				// treated as the server having no image.
				filename = filename.substring(filename.lastIndexOf("/") + 1);
				Log.i(tag, "filname: " + filename);
				// file name == '' means there is no thumbnail at server site
				if ("".equals(filename)) {
					Log.d(tag, "no avatar record on server");
					return null;
				}

				// get local thumbs path
				String tempFilName = filename;
				tempFilName.replace(".jpg", "");
				String target = arg[1];

				Log.i(tag, arg[0] + " target: " + target);
				// The target must resolve under THUMB_LOCATION/video_thumbs/; otherwise nothing is
				// written. An IOException from canonicalization lands in the catch below and also
				// writes nothing.
				if (!isInsideFolder(CyvaToEnv.THUMB_LOCATION + "video_thumbs/",
						target)) {
					Log.w(tag, "thumbnail path outside folder: " + target);
					return null;
				}
				// check to see the directory is there or not for saving thumbnail
				String folderPath = CyvaToEnv.CYVATO_LOCAL_DIR + "/";
				File folder = new File(folderPath);
				folder.mkdirs();
				// Creates the per-username folder that GrabInfo used when it built localPath;
				// mkdirs returns false when the folder already exists, so a false value does not
				// mean failure.
				folderPath = CyvaToEnv.THUMB_LOCATION + "video_thumbs/" + arg[2]
						+ "/";
				folder = new File(folderPath);
				Log.i(tag, "folderPath: " + folderPath);
				boolean folderExist = folder.mkdirs();
				File f = new File(target);
				Log.i(tag, arg[0] + " folderExist: " + folderExist);

				// writing remote thumbnail to sdcard
				int fileLength = conn.getContentLength();
				Log.d(tag, "file length = " + fileLength);
				input = (InputStream) conn.getInputStream();
				output = new FileOutputStream(target);
				long total = 0;
				byte data[] = new byte[4096];
				int count;
				while ((count = input.read(data)) != -1) {
					// A cancelled task returns early; the finally block still closes the streams
					// and deletes the partial file, because hasChange is still false.
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
					if (fileLength > 0)
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
				// Set only after the whole body is copied, so every exception path above leaves it
				// false.
				hasChange = true;
			} catch (Exception e) {
				Log.w(tag, "get filename from url failed, " + e.getMessage());
			} finally {
				try {
					if (input != null)
						input.close();
					if (output != null)
						output.close();
				} catch (Exception e) {
					Log.w(tag, "close IO failed, " + e.getMessage());
				}
				// A target that was opened but not completed is deleted, so a truncated file is
				// not later shown or counted as a fresh cache.
				if (output != null && !hasChange) {
					new File(arg[1]).delete();
				}

				if (conn != null) {
					conn.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The path is released whether or not the download worked, so a later render of the
			// item can request it again.
			pendingThumbs.remove(localPath);
			try {
				if (groupname != null && childAdapter.get(groupname) != null
						&& hasChange) {
					childAdapter.get(groupname).notifyDataSetChanged();
				}
				Log.v(tag, groupname + " adapter refresh notify");
			} catch (Exception e) {
				Log.w(tag, groupname + " adapter update failed, "
						+ e.getMessage());
			}
		}
	}

	/**
	 * Maps group name to its cover flow adapter; setCoverFlow replaces the map and fills it, and
	 * DownloadVideoThumbs looks adapters up in it.
	 */
	HashMap<String, FlowAdapter> childAdapter = new HashMap<String, FlowAdapter>();

	/**
	 * Fetches the screen data off the UI thread and builds the views on it; onPreExecute starts
	 * the speed dialog task when it is not already running.
	 */
	class GrabInfo extends AsyncTask<String, String, String> {

		ArrayList<HashMap<String, String>> marquee;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (mTask.getStatus() != AsyncTask.Status.RUNNING) {
				mTask = new MeasureSpeed();
				mTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "" });
			}

		}

		@Override
		protected String doInBackground(String... params) {
			marquee = new OttAPI().getMarqueeText();
			// Videos are fetched only above API 15; on older versions allUserInfo keeps its
			// earlier content, which is empty on the first run.
			if (Build.VERSION.SDK_INT > 15) {
				if (OttAPI.refresh) {

					allUserInfo = new OttAPI().getAllUserVideoInfo();

					OttAPI.refresh = true;
				} else {

					allUserInfo = new OttAPI().getAllUserVideoInfo();
				}
			}

			// The ad request passes the shorter screen side as text, e.g. 1080 for a 1080 by 1920
			// screen in either orientation.
			if (CyvaToEnv.SCREEN_HEIGHT > CyvaToEnv.SCREEN_WIDTH) {
				adInfo = new OttAPI().getAdvertiseInfo(CyvaToEnv.SCREEN_WIDTH
						+ "");
			} else {
				adInfo = new OttAPI()
						.getAdvertiseInfo(CyvaToEnv.SCREEN_HEIGHT + "");
			}

			// Every record gets the same localized "latest videos" group name, which becomes the
			// single childAdapter key and the page title.
			for (int i = 0; i < allUserInfo.size(); i++) {
				allUserInfo.get(i).put(
						"groupname",
						getResources()
								.getString(R.string.ott_last_videos));
			}

			// localPath becomes THUMB_LOCATION + "video_thumbs/" + trimmed username + "/" + last
			// segment of thumb, e.g. user "u1" with thumb "a/b/c.jpg" gives
			// ".../video_thumbs/u1/c.jpg", the folder that DownloadVideoThumbs checks and creates.
			for (int i = 0; i < allUserInfo.size(); i++) {
				String temp = allUserInfo.get(i).get("thumb").toString();
				temp = CyvaToEnv.THUMB_LOCATION
						+ "video_thumbs/"
						+ allUserInfo.get(i).get("username").toString().trim()
						+ "/" + temp.substring(temp.lastIndexOf("/") + 1);
				allUserInfo.get(i).put("localPath", temp);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Builds the views from the fetched data: marquee, then banners, then the cover flow
			// where supported. Setting allOK last ends the MeasureSpeed loop, whose onPostExecute
			// then dismisses the dialog.
			tvMarquee.GenerateLink(marquee);
			setAdInfo();
			if (Build.VERSION.SDK_INT > 15) {
				setCoverFlow();
			}
			allOK = true;
		}
	}

	/**
	 * Downloads one ad image; the arguments are the relative URL, the local path, the banner
	 * position and the attempt number. A failure starts a new task with the count raised by one
	 * until it reaches 3, so attempts 0 to 3 give at most four tries.
	 */
	class DownloadAdThumbs extends AsyncTask<String, Integer, String> {
		boolean hasChange = false;
		String urlPath = "";
		int position = 0;
		String path = "";
		int trying = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... arg) {
			Log.i(tag, "images url==> arg[0]: " + arg[0]);
			Log.i(tag, "localpath arg[1]: " + arg[1]);
			Log.i(tag, "position: arg[2] " + arg[2]);
			Log.i(tag, "trying: arg[3]" + arg[3]);
			urlPath = arg[0].trim();
			position = Integer.parseInt(arg[2].trim());
			path = arg[1].trim();
			trying = Integer.parseInt(arg[3].trim());
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection conn = null;

			try {
				URL url = new URL(OttAPI.OttSite + "/" + urlPath);
				Log.i(tag, "url: " + OttAPI.OttSite + "/" + urlPath);
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				conn.setInstanceFollowRedirects(false);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					String msg = conn.getResponseCode() + " "
							+ conn.getResponseMessage();
					Log.w(tag, msg);
					return "Server returned HTTP " + msg;
				}
				String filename = arg[2].trim();
				Log.i(tag, "filname: " + filename);

				if ("".equals(filename)) {
					Log.d(tag, "no avatar record on server");
					return null;
				}

				// get local ad image path
				Log.i(tag, urlPath + " path: " + path);
				// writing remote ad image to sdcard
				String folderPath = CyvaToEnv.CYVATO_LOCAL_DIR + "/.ad_thumb/";

				File folder = new File(folderPath);
				Log.i(tag, "folderPath: " + folderPath);
				boolean folderExist = folder.mkdirs();
				Log.i(tag, urlPath + " folderExist: " + folderExist);
				int fileLength = conn.getContentLength();
				Log.d(tag, "file length = " + fileLength);
				input = (InputStream) conn.getInputStream();
				output = new FileOutputStream(path);

				byte data[] = new byte[4096];
				int count;
				while ((count = input.read(data)) != -1) {
					if (isCancelled()) {
						input.close();
						return null;
					}
					output.write(data, 0, count);
				}
				hasChange = true;
			} catch (Exception e) {
				Log.w(tag, "get filename from url failed, " + e.getMessage());
			} finally {
				try {
					if (input != null)
						input.close();
					if (output != null)
						output.close();
				} catch (Exception e) {
					Log.w(tag, "close IO failed, " + e.getMessage());
				}

				if (conn != null) {
					conn.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On success the image is shown at its position and all banners are rebuilt from the
			// cached files; otherwise a retry is queued while trying is below 3.
			if (hasChange) {
				Log.i(tag, "ad ss");
				setImage(bannerIVs.get(position), path);
				setAdInfo2();
			} else {
				Log.i(tag, "ad fail trying:" + trying);
				if (trying < 3) {
					trying++;
					DownloadAdThumbs task = new DownloadAdThumbs();
					task.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
									urlPath, path, position + "", trying + "" });

				}
			}

		}
	}

	/**
	 * Downloads one channel image; the arguments are the relative URL, the local path, the channel
	 * number and the position in channelIVs. The target must resolve under SaveUChannelDir, and on
	 * success the image at that position is set.
	 */
	class DownloadChannelThumbs extends AsyncTask<String, Integer, String> {
		boolean hasChange = false;
		int position = 0;
		String path = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... arg) {
			Log.i(tag, "images url==> arg[0]: " + arg[0]);
			Log.i(tag, "localpath arg[1]: " + arg[1]);
			Log.i(tag, "channel no: arg[2] " + arg[2]);
			Log.i(tag, "position: arg[3] " + arg[3]);
			position = Integer.parseInt(arg[3].trim());
			path = arg[1].trim();
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection conn = null;

			try {
				URL url = new URL(OttAPI.OttSite + "/" + arg[0].trim());
				Log.i(tag, "url: " + OttAPI.OttSite + "/" + arg[0].trim());
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				conn.setInstanceFollowRedirects(false);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					String msg = conn.getResponseCode() + " "
							+ conn.getResponseMessage();
					Log.w(tag, msg);
					return "Server returned HTTP " + msg;
				}
				String filename = arg[2].trim();
				Log.i(tag, "filname: " + filename);
				if ("".equals(filename)) {
					Log.d(tag, "no avatar record on server");
					return null;
				}

				// get local channel image path
				String target = arg[1];
				Log.i(tag, arg[0] + " target: " + target);
				if (!isInsideFolder(CyvaToEnv.SaveUChannelDir + "/", target)) {
					Log.w(tag, "channel image path outside folder: " + target);
					return null;
				}

				// writing remote channel image to sdcard
				String folderPath = CyvaToEnv.SaveUChannelDir
						+ "/";

				File folder = new File(folderPath);
				Log.i(tag, "folderPath: " + folderPath);
				boolean folderExist = folder.mkdirs();
				Log.i(tag, arg[0] + " folderExist: " + folderExist);

				int fileLength = conn.getContentLength();
				Log.d(tag, "file length = " + fileLength);
				input = (InputStream) conn.getInputStream();
				output = new FileOutputStream(target);

				long total = 0;
				byte data[] = new byte[4096];
				int count;
				while ((count = input.read(data)) != -1) {
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
					if (fileLength > 0)
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
				hasChange = true;
			} catch (Exception e) {
				Log.w(tag, "get filename from url failed, " + e.getMessage());
			} finally {
				try {
					if (input != null)
						input.close();
					if (output != null)
						output.close();
				} catch (Exception e) {
					Log.w(tag, "close IO failed, " + e.getMessage());
				}

				if (conn != null) {
					conn.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (hasChange) {
				setImage(channelIVs.get(position), path);
			}
		}
	}

	/**
	 * Wraps the four values as the DownloadChannelThumbs arguments and runs the task on the thread
	 * pool.
	 */
	public void getChannelThumb(String url, String path, String channelNo,
			String position) {

		DownloadChannelThumbs task = new DownloadChannelThumbs();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
				url, path, channelNo, position });

	}

	/**
	 * Shows a progress dialog whose text gives the device's received traffic per second, sampled
	 * once a second, until allOK is set; onProgressUpdate reads the field rather than the
	 * published value.
	 */
	class MeasureSpeed extends AsyncTask<String, Integer, String> {
		long reciveInSecond;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog
					.show(getParent(),
							getResources().getString(R.string.dialog_title),
							getResources().getString(
									R.string.dialog_in_progress), true, true);

		}

		@Override
		protected String doInBackground(String... params) {
			while (!allOK) {
				// TrafficStats counts bytes received over all of the device's interfaces, so other
				// apps' traffic is included in the figure.
				long totalReciveBefore = TrafficStats.getTotalRxBytes();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				long totalReciveAfter = TrafficStats.getTotalRxBytes();

				reciveInSecond = (totalReciveAfter - totalReciveBefore);
				publishProgress((int) reciveInSecond);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// Resets the flag so that a later refresh, through btnRightDoSomething, can run the
			// loop again.
			allOK = false;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			// Picks the unit by size: under 1024 shows bytes, under 1 MiB divides by 1024 (5000
			// becomes 4 Kbs), under 1 GiB divides by 1048576 (3000000 becomes 2 Mbs); any larger
			// value falls to the plain message.
			int[] sizes = new int[] { 1024, 1024 * 1024, 1024 * 1024 * 1024, 0 };

			if (reciveInSecond < sizes[0]) {
				if (dialog != null && dialog.isShowing()) {
					dialog.setMessage(getResources().getString(
							R.string.dialog_in_progress)
							+ "\n" + reciveInSecond + " bytes /sec");
				}

			} else if (reciveInSecond >= sizes[0] && reciveInSecond < sizes[1]) {
				reciveInSecond = reciveInSecond / sizes[0];
				if (dialog != null && dialog.isShowing()) {
					dialog.setMessage(getResources().getString(
							R.string.dialog_in_progress)
							+ "\n" + reciveInSecond + " Kbs /sec");
				}

			} else if (reciveInSecond >= sizes[1] && reciveInSecond < sizes[2]) {
				reciveInSecond = reciveInSecond / sizes[1];
				if (dialog != null && dialog.isShowing()) {
					dialog.setMessage(getResources().getString(
							R.string.dialog_in_progress)
							+ "\n" + reciveInSecond + " Mbs /sec");
				}

			} else if (reciveInSecond >= sizes[2] && reciveInSecond < sizes[3]) {
				reciveInSecond = reciveInSecond / sizes[2];
				if (dialog != null && dialog.isShowing()) {
					dialog.setMessage(getResources().getString(
							R.string.dialog_in_progress)
							+ "\n" + reciveInSecond + " Gbs /sec");
				}

			} else {
				if (dialog != null && dialog.isShowing()) {
					dialog.setMessage(getResources().getString(
							R.string.dialog_in_progress));
				}
			}

		}

	}

	/**
	 * Drives banner rotation with delayed messages; the weak reference lets the activity be
	 * collected while messages are still queued, and currentItem mirrors the pager's current page.
	 */
	public static class ImageHandler extends Handler {

		protected static final int MSG_UPDATE_IMAGE = 1;
		protected static final int MSG_KEEP_SILENT = 2;
		protected static final int MSG_BREAK_SILENT = 3;
		protected static final int MSG_PAGE_CHANGED = 4;

		// 輪播間隔時間
		protected static final long MSG_DELAY = 3000;

		// 使用弱引用避免Handler泄露
		private WeakReference<MPortalOTT> weakReference;
		private int currentItem = 0;

		protected ImageHandler(WeakReference<MPortalOTT> wk) {
			weakReference = wk;
		}

		public int getCurrentItem() {
			return currentItem;
		}

		public void setCurrentItem(int current) {
			this.currentItem = current;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d("BBB", "receive message " + msg.what);
			Log.i("BBB", "msg arg1: " + msg.arg1);
			MPortalOTT activity = weakReference.get();
			if (activity == null) {
				// Activity已經回收，無需再處理UI了
				return;
			}
			// 檢查消息佇列並移除未發送的消息
			if (activity.handler.hasMessages(MSG_UPDATE_IMAGE)) {
				activity.handler.removeMessages(MSG_UPDATE_IMAGE);
			}

			// Since every message first clears any pending MSG_UPDATE_IMAGE, KEEP_SILENT stops
			// rotation simply by not scheduling a new one, and PAGE_CHANGED during a swipe cancels
			// the pending step.
			switch (msg.what) {
			case MSG_UPDATE_IMAGE:
				Log.i("BBB", "up image currentItem: " + currentItem);
				// Advances and wraps by ad count: with 4 ads the pages go 0, 1, 2, 3, 0; with no
				// ads size - 1 is -1, so the item stays 0.
				if (currentItem < activity.adInfo.size() - 1) {
					currentItem++;
				} else {
					currentItem = 0;
				}
				Log.i("BBB", "currentItem: " + currentItem);
				activity.vpBanner.setCurrentItem(currentItem);
				// 准備下次輪播
				activity.handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE,
						MSG_DELAY);
				break;
			case MSG_KEEP_SILENT:
				Log.i("BBB", "keep silent");
				// 只要不發送消息就暫停了
				break;
			case MSG_BREAK_SILENT:
				activity.handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE,
						MSG_DELAY);
				Log.i("BBB", "break silent");
				break;
			case MSG_PAGE_CHANGED:
				// 記錄當前的頁號
				Log.i("BBB", "page changed");
				// arg1 carries the page index sent from onPageSelected.
				currentItem = msg.arg1;
				break;
			default:
				Log.i("BBB", "page do nothing");
				break;
			}
		}
	}

	/**
	 * Refreshes the screen: removes the views of the current mode from vc, raises OttAPI.refresh
	 * and runs getInfo again; without a connection only a toast is shown and the current views
	 * stay.
	 */
	public void btnRightDoSomething() {
		if (DeviceUtils.isConnection(getParent())) {
			if (vc != null) {
				if (inVideoPage) {
					for (int i = 0; i < childViews.size(); i++) {
						vc.removeView(childViews.get(i));
					}
				} else {
					for (int i = 0; i < channelViews.size(); i++) {
						vc.removeView(channelViews.get(i));
					}
				}
				Log.i(tag, "vc!=null");
				Log.i(tag, "child view size: " + childViews.size());
			} else {
				Log.i(tag, "vc=null");
				Log.i(tag, "child view size: " + childViews.size());
			}
			OttAPI.refresh = true;
			getInfo();
		} else {
			Toast.makeText(getParent(),
					getResources().getString(R.string.msg_network_failed),
					Toast.LENGTH_SHORT).show();
		}
	}

	public ImageHandler handler;
	private ImageButton btnRight;

	/**
	 * Attached in setOnResume, so the shared header button refreshes this page whenever it is in
	 * front.
	 */
	public void setBtnRightListener() {
		btnRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnRightDoSomething();

			}
		});
	}

	/**
	 * Applies the device-lock check, resumes the marquee, reattaches the header button and
	 * relabels the header. Trace: onPause with change false sets stillInThisPage true and
	 * checkDevicePass false, so the next resume shows SecurityNo and sets change; that screen's
	 * pause then clears stillInThisPage, so returning from it does not prompt again.
	 */
	public void setOnResume() {
		if (MPortalMain.hasDeviceLock && !MPortalMain.checkDevicePass
				&& MPortalMain.stillInThisPage) {
			MPortalMain.change = true;
			startActivity(new Intent(this, SecurityNo.class));
		} else {
			MPortalMain.change = false;
		}

		if (tvMarquee.isPaused()) {
			tvMarquee.resumeMarquee();
		}
		setBtnRightListener();
		mi.getTvMain().setText(getResources().getString(R.string.home));
		try {
			if (handler != null) {

				// Restarts banner rotation 3000 ms after resume; if the handler is delivering
				// messages again, each message first clears any pending update.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						Log.i("BBB", "在這裡避免handler睡著");
						handler.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE,
								ImageHandler.MSG_DELAY);
					}
				}, 3000);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private TextView tvNotSupport;

	@Override
	protected void onResume() {
		setOnResume();
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// change true means this pause was caused by opening SecurityNo; otherwise the lock is
		// armed again for the next resume.
		if (MPortalMain.change) {
			MPortalMain.stillInThisPage = false;
		} else {
			MPortalMain.checkDevicePass = false;
			MPortalMain.stillInThisPage = true;
		}
		tvMarquee.pauseMarquee();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		tvMarquee.stopMarquee();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Only chooses the exit text: the transfer warning when the device link is up and
	 * TransferController reports a transfer in progress, the plain exit text otherwise.
	 */
	public String showExitDialog() {
		Log.i("hey", "showExitDialog");
		if (mi.getMpMain().IsDeviceLink()) {
			if (TransferController.newInstance().isTransmit()) {
				Log.i("hey", "檔案正在傳輸中");
				return getResources().getString(R.string.exit_trans_desc);
			} else {
				Log.i("hey", "沒有檔案在傳輸");
				return getResources().getString(R.string.exit_desc);
			}
		} else {
			Log.i("hey", "沒有檔案在傳輸也沒登入");
			return getResources().getString(R.string.exit_desc);
		}
	}

	/**
	 * Cover flow item laid out vertically as a spacer, the thumbnail and a two-line centred title;
	 * getCoverFlowItem sets the heights of all three for each item.
	 */
	private static class CustomViewGroup extends LinearLayout {

		private RelativeLayout rl;
		private ImageView imageView;
		private TextView tv;

		private CustomViewGroup(Context context) {
			super(context);

			setOrientation(VERTICAL);
			setWeightSum(5);
			setGravity(Gravity.CENTER);
			rl = new RelativeLayout(context);
			imageView = new ImageView(context);
			tv = new TextView(context);

			LayoutParams layoutParamsRl = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			LayoutParams layoutParamsTv = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			rl.setLayoutParams(layoutParamsRl);

			tv.setLayoutParams(layoutParamsTv);
			tv.setLines(2);
			tv.setTextColor(Color.GRAY);
			tv.setGravity(Gravity.CENTER);

			/** 若是沒有load到圖片則會呈現cover flow第一張的黑色image */
			imageView.setBackgroundColor(Color.BLACK);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.wizard_select));
			imageView.setAdjustViewBounds(true);

			addView(rl);
			addView(imageView);
			addView(tv);

		}

		private RelativeLayout getRl() {
			return rl;
		}

		private TextView getTv() {
			return tv;
		}

		private ImageView getImageView() {
			return imageView;
		}

	}

}
