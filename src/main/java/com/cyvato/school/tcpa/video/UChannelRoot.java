/*
 * Loads marquee links, an advertisement list and a list of user videos in a background task, then
 * builds an auto-rotating advertisement banner and a vertical stack of horizontal cover-flow rows
 * of up to 12 videos each. getInfo starts GrabInfo, whose onPostExecute runs on the main thread
 * and calls setAdInfo and then, on SDK levels above 15, setCoverFlow. Thumbnails are cached as
 * files. The adapters and banner setup start download tasks that write only inside their thumbnail
 * folders, as checked by isInsideFolder. A finished download either refreshes the row adapter
 * stored in childAdapter or rebuilds the banner from the cache. The static ucRoot gives the static
 * adapter access to the live activity, handler drives banner rotation, and pendingThumbs keeps
 * each local thumbnail path to one download at a time.
 */
package com.cyvato.school.tcpa.video;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.cyvato.school.tcpa.MPortalMain;
import com.cyvato.school.tcpa.OttWebView;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.SecurityNo;
import com.cyvato.school.tcpa.ViewManager;
import com.cyvato.school.tcpa.api.OttAPI;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.util.DeviceUtils;
import com.cyvato.school.tcpa.view.list.CustomCoverFlowAdapter;
import com.cyvato.school.tcpa.view.list.NotRepeatableViewPagerAdapter;
import com.cyvato.school.tcpa.widget.CustomCoverFlow;
import com.cyvato.school.tcpa.widget.CustomLinkVerticalMarqueeTextView;
import com.cyvato.school.tcpa.widget.CustomLinkVerticalMarqueeTextView.TextLinkClickListener;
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

public class UChannelRoot extends SherlockActivity {
	/**
	 * Static so the static nested FlowAdapter and ImageHandler can log under the same tag.
	 */
	private static String tag = "UChannelRoot";
	private ImageButton btnRefresh;
	private ImageButton btnBack;
	private CustomLinkVerticalMarqueeTextView tvMarquee;
	private TextView tvNotSupport;

	private ViewPager vpBanner;
	private CirclePageIndicator cpIndicator;

	private ArrayList<View> bannerViews;
	private ArrayList<ImageView> bannerIVs;
	private NotRepeatableViewPagerAdapter adapter;

	/**
	 * Replaced by setAdInfo and setAdInfo2 on every banner build. The page listeners and
	 * ImageHandler itself read this field when an event arrives, so they always reach the newest
	 * handler, and onDestroy clears its queue.
	 */
	public ImageHandler handler;

	ArrayList<String> channelCategoryList = new ArrayList<String>();
	HashMap<String, ArrayList<HashMap<String, String>>> channelCategoryMaps = new HashMap<String, ArrayList<HashMap<String, String>>>();

	/**
	 * Set in onPause and read in setOnResume to decide whether the lock screen must open on the
	 * next resume.
	 */
	private boolean stillInThisPage = false; // false for do not check
												// password,true for check
												// password
	private boolean change = false;
	private static final int EXIT_APP = 2;
	private static final int EXIT_TRANS_APP = 3;
	/**
	 * Set in onCreate and again in every onResume, and cleared in onDestroy only while it still
	 * points at the destroyed instance. FlowAdapter and the cover-flow click listeners reach the
	 * activity through it.
	 */
	public static UChannelRoot ucRoot;

	ArrayList<HashMap<String, String>> groupInfo = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> groupList = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> allUserInfo = new ArrayList<HashMap<String, String>>();
	/**
	 * Filled by GrabInfo. Index i here matches index i in bannerViews and bannerIVs, and
	 * ImageHandler uses its size to wrap the rotation.
	 */
	ArrayList<HashMap<String, String>> adInfo = new ArrayList<HashMap<String, String>>();

	/**
	 * Placeholder images for ads with no cached file, picked by i % 4. For example, the ad at i =
	 * 5 gets index 1, slideshow2.
	 */
	private int[] banner = { R.drawable.slideshow1, R.drawable.slideshow2,
			R.drawable.slideshow3, R.drawable.slideshow4 };

	/**
	 * Holds every row added to vc, so a refresh can remove exactly those rows and leave the other
	 * children of the scroll content alone.
	 */
	ArrayList<View> childViews = new ArrayList<View>();
	ArrayList<View> channelViews = new ArrayList<View>();
	ArrayList<ImageView> channelIVs = new ArrayList<ImageView>();
	LinearLayout vc;

	/**
	 * Maps a trimmed group name to the adapter of its row, so a finished DownloadVideoThumbs can
	 * notify only the row it downloaded for. A later row with the same name replaces the earlier
	 * entry.
	 */
	HashMap<String, FlowAdapter> childAdapter = new HashMap<String, FlowAdapter>();
	/**
	 * Shared by GrabInfo and MeasureSpeed. Whichever task shows a dialog last owns this reference,
	 * and its onPostExecute dismisses it.
	 */
	ProgressDialog dialog = null;
	MeasureSpeed mTask = new MeasureSpeed();

	/**
	 * Loop condition for MeasureSpeed, which samples until this becomes true and then resets it to
	 * false.
	 */
	boolean allOK = false;

	int imageWidth;
	int imageHeight;

	/**
	 * Static pixel size passed into every FlowAdapter and set once in init.
	 */
	static int thumbWidth;
	static int thumbHeight;

	/**
	 * setContentView must come before init, because init looks up its views by id. The network
	 * fetch starts only when DeviceUtils reports a connection, and otherwise a toast is shown and
	 * the screen stays empty until refresh.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uchannel_root);
		ViewManager.register(this);

		init();
		ucRoot = this;
		if (DeviceUtils.isConnection(this))
			getInfo();
		else
			Toast.makeText(
					UChannelRoot.this,
					getResources().getString(R.string.msg_network_failed),
					Toast.LENGTH_SHORT).show();

	}

	/**
	 * Decodes the whole file at path and shows it in iv. If decoding runs out of memory, the error
	 * is logged and iv keeps its current image. BitmapFactory.decodeFile returns null for a file
	 * it cannot read or decode, which leaves iv with no bitmap.
	 */
	public void setImage(ImageView iv, String path) {
		Bitmap bm;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inSampleSize = 1;
		opts.inJustDecodeBounds = false;
		try {
			bm = BitmapFactory.decodeFile(path);
			iv.setImageBitmap(bm);
		} catch (OutOfMemoryError e) {
			Log.i(tag, "setImage fail");
		}
	}

	/**
	 * Starts fresh childViews and childAdapter collections, then appends rows to vc. The first row
	 * comes from allUserInfo, followed by at most one row per groupList entry, each made from the
	 * groupInfo entries whose groupname matches.
	 */
	private void setCoverFlow() {
		childViews = new ArrayList<View>();
		childAdapter = new HashMap<String, FlowAdapter>();
		LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
		View flowview;

		// Keeps at most the first 12 items and stores the shortened list back into allUserInfo, so
		// the click handlers and the more link below read the shortened list. For example, 30
		// items stop at i = 11 with 12 kept, and 5 items stop at i = 4 with all 5 kept.
		if (allUserInfo != null && allUserInfo.size() > 0) {
			ArrayList<HashMap<String, String>> temp = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < allUserInfo.size(); i++) {
				if (temp.size() < 12)
					temp.add(allUserInfo.get(i));

				if ((i == allUserInfo.size() - 1) || temp.size() == 12) {
					Log.i(tag, "i: " + i + "temp size: " + temp.size()
							+ "+ break loop1!!");
					allUserInfo = temp;
					break;
				}

			}
		}

		if (allUserInfo.size() > 0) {
			flowview = inflater.inflate(R.layout.custom_cover_flow_items, null);
			final CustomCoverFlow customCoverFlow = (CustomCoverFlow) flowview
					.findViewById(R.id.ccf);

			final FlowAdapter adapter = new FlowAdapter(allUserInfo,
					thumbWidth, thumbHeight);

			customCoverFlow.setUnselectedSaturation(1.0f);
			customCoverFlow.setUnselectedScale(1.0f);
			customCoverFlow.setSpacing(10);
			customCoverFlow.setMaxRotation(0);
			customCoverFlow.setScaleDownGravity(1.0f);
			customCoverFlow.setActionDistance(Integer.MAX_VALUE);
			customCoverFlow.setInfo(allUserInfo);
			customCoverFlow.setUnselectedAlpha(1.0f);
			customCoverFlow.setAdapter(adapter);
			// GrabInfo gives every item in allUserInfo the same groupname. DownloadVideoThumbs
			// passes that name back, so its notifications find this adapter.
			childAdapter.put(allUserInfo.get(0).get("groupname").toString()
					.trim(), adapter);
			customCoverFlow.setGravity(android.view.Gravity.CENTER_VERTICAL);
			// Item click listeners are attached only on SDK levels other than 14 and 15, so taps
			// on those versions open nothing.
			if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {

			} else {
				customCoverFlow.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Reads the list the widget got from setInfo, so position indexes the same
						// items the adapter shows. Every key read here must exist in the item, or
						// toString throws a NullPointerException inside the click handler. The
						// thumb extra carries the local cached path built in GrabInfo.
						ArrayList<HashMap<String, String>> videoInfo = customCoverFlow
								.getInfo();
						Intent it = new Intent();
						it.setClass(UChannelRoot.ucRoot,
								UChannelVideoDetail.class);
						it.putExtra("username", videoInfo.get(position)
								.get("username").toString());
						it.putExtra("title", videoInfo.get(position)
								.get("title").toString());
						it.putExtra("content", videoInfo.get(position)
								.get("content").toString());
						it.putExtra("time", videoInfo.get(position).get("time")
								.toString());
						it.putExtra("length", videoInfo.get(position)
								.get("length").toString());
						it.putExtra("thumb", videoInfo.get(position)
								.get("localPath").toString());
						it.putExtra("cfile", videoInfo.get(position)
								.get("cfile").toString());
						it.putExtra("file", videoInfo.get(position).get("file")
								.toString());
						it.putExtra("playurl", videoInfo.get(position)
								.get("playurl").toString());
						it.putExtra("last_modified",
								videoInfo.get(position).get("last_modified")
										.toString());
						it.putExtra("types", videoInfo.get(position).get("types")
								.toString());
						it.putExtra("allow_download",
								videoInfo.get(position).get("allow_download")
										.toString());
						it.putExtra("file_download",
								videoInfo.get(position).get("file_download")
										.toString());
						it.putExtra("play_times", videoInfo.get(position)
								.get("play_times").toString());
						// Unlike the group rows below, this row adds no "from" extra.
						it.putExtra("video_or_channel", "video");

						startActivity(it);
					}
				});
			}

			final TextView tvMoreAll = (TextView) flowview
					.findViewById(R.id.tvMore);
			TextView tvClass = (TextView) flowview.findViewById(R.id.tvClass);

			tvClass.setText(allUserInfo.get(0).get("groupname").toString()
					.trim());

			// Reads allUserInfo when the link is clicked, so it uses the list as it stands at that
			// moment.
			tvMoreAll.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (allUserInfo.size() > 0) {
						String classfication = allUserInfo.get(0)
								.get("groupname").toString().trim();
						Intent it = new Intent();
						it.setClass(UChannelRoot.this,
								UChannelVideoSelector.class);
						it.putExtra("groupname", classfication);
						startActivity(it);
					}
				}
			});

			// With three or more items the row opens on the second item; with one or two it keeps
			// the widget's default selection.
			if (allUserInfo.size() > 2)
				customCoverFlow.setSelection(1);

			vc.addView(flowview);
			childViews.add(flowview);
		}

		Log.i(tag, "groupList size: " + groupList.size() + " groupInfo size: "
				+ groupInfo.size());
		// For each group, scans all of groupInfo and collects up to 12 matches in their list order
		// into one row.
		if (groupList.size() > 0) {
			for (int j = 0; j < groupList.size(); j++) {
				Log.i(tag, "j: " + j);
				if (groupInfo != null && groupInfo.size() > 0) {

					ArrayList<HashMap<String, String>> temp = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < groupInfo.size(); i++) {
						Log.i(tag, "i: " + i);
						Log.i(tag,
								"groupInfo groupname: "
										+ groupInfo.get(i).get("groupname")
										+ " groupList group_name: "
										+ groupList.get(j).get("group_name"));
						// Compares the trimmed groupname against group_name untrimmed, with exact,
						// case-sensitive equality.
						if (groupInfo.get(i).get("groupname").toString().trim()
								.equals(groupList.get(j).get("group_name"))) {
							if (temp.size() < 12)
								temp.add(groupInfo.get(i));
						}

						// The row is built when the scan reaches the last entry or the row fills
						// up. For example, with 20 entries and matches at i = 2 and i = 7, the row
						// is built at i = 19 with 2 items, while a 12th match ends the scan at
						// once.
						if ((i == groupInfo.size() - 1) || temp.size() == 12) {
							if (temp.size() > 0) {
								// temp is not declared final, so this final alias lets the
								// anonymous more-link listener capture the list.
								final ArrayList<HashMap<String, String>> temp2 = temp;
								flowview = inflater.inflate(
										R.layout.custom_cover_flow_items, null);
								final CustomCoverFlow customCoverFlow = (CustomCoverFlow) flowview
										.findViewById(R.id.ccf);

								final FlowAdapter adapter = new FlowAdapter(
										temp, thumbWidth, thumbHeight);

								customCoverFlow.setUnselectedSaturation(1.0f);
								customCoverFlow.setUnselectedScale(1.0f);
								customCoverFlow.setSpacing(10);
								customCoverFlow.setMaxRotation(0);
								customCoverFlow.setScaleDownGravity(1.0f);
								customCoverFlow.setActionDistance(Integer.MAX_VALUE);
								customCoverFlow.setUnselectedAlpha(1.0f);
								customCoverFlow.setAdapter(adapter);
								childAdapter.put(
										temp.get(0).get("groupname").toString()
												.trim(), adapter);
								customCoverFlow
										.setGravity(android.view.Gravity.CENTER_VERTICAL);
								customCoverFlow.setInfo(temp);

								if (Build.VERSION.SDK_INT == 14
										|| Build.VERSION.SDK_INT == 15) {

								} else {
									customCoverFlow
											.setOnItemClickListener(new OnItemClickListener() {
												public void onItemClick(
														AdapterView<?> parent,
														View view,
														int position, long id) {

													ArrayList<HashMap<String, String>> videoInfo = customCoverFlow
															.getInfo();
													Intent it = new Intent();
													it.setClass(
															UChannelRoot.ucRoot,
															UChannelVideoDetail.class);
													// Tells the detail screen which screen opened it;
													// only group rows send this extra.
													it.putExtra("from",
															"UChannelRoot");
													it.putExtra(
															"username",
															videoInfo
																	.get(position)
																	.get("username")
																	.toString());
													it.putExtra(
															"title",
															videoInfo
																	.get(position)
																	.get("title")
																	.toString());
													it.putExtra(
															"content",
															videoInfo
																	.get(position)
																	.get("content")
																	.toString());
													it.putExtra(
															"time",
															videoInfo
																	.get(position)
																	.get("time")
																	.toString());
													it.putExtra(
															"length",
															videoInfo
																	.get(position)
																	.get("length")
																	.toString());
													it.putExtra(
															"thumb",
															videoInfo
																	.get(position)
																	.get("localPath")
																	.toString());
													it.putExtra("cfile",
															videoInfo
																	.get(position)
																	.get("cfile")
																	.toString());
													it.putExtra("file",
															videoInfo
																	.get(position)
																	.get("file")
																	.toString());
													it.putExtra("playurl",
															videoInfo
																	.get(position)
																	.get("playurl")
																	.toString());
													it.putExtra(
															"last_modified",
															videoInfo
																	.get(position)
																	.get("last_modified")
																	.toString());
													it.putExtra("types",
															videoInfo
																	.get(position)
																	.get("types")
																	.toString());
													it.putExtra(
															"allow_download",
															videoInfo
																	.get(position)
																	.get("allow_download")
																	.toString());
													it.putExtra(
															"file_download",
															videoInfo
																	.get(position)
																	.get("file_download")
																	.toString());
													it.putExtra(
															"play_times",
															videoInfo
																	.get(position)
																	.get("play_times")
																	.toString());
													it.putExtra(
															"video_or_channel",
															"video");
													startActivity(it);
												}
											});
								}

								final TextView tvMoreGroup = (TextView) flowview
										.findViewById(R.id.tvMore);
								TextView tvClassGroup = (TextView) flowview
										.findViewById(R.id.tvClass);

								tvClassGroup.setText(temp.get(0).get(
										"groupname").toString().trim());

								tvMoreGroup
										.setOnClickListener(new OnClickListener() {
											public void onClick(View v) {
												if (temp2.size() > 0) {
													String classfication = temp2
															.get(0)
															.get("groupname")
															.toString().trim();
													Intent it = new Intent();
													it.setClass(
															UChannelRoot.this,
															UChannelVideoSelector.class);
													it.putExtra("groupname",
															classfication);
													startActivity(it);
												}
											}
										});

								if (temp.size() > 2)
									customCoverFlow.setSelection(1);

								vc.addView(flowview);
								childViews.add(flowview);
							}

							Log.i(tag, "i: " + i + "temp size: " + temp.size()
									+ "+ continue: loop2!!");
							// Ends the scan for this group whether or not a row was built, so a
							// group never gets a second row.
							break;
						}

					}

				}

			}
		}
	}

	/**
	 * Sizes the banner to the full screen width at a 300:850 height ratio. Multiplying before
	 * dividing keeps precision: a width of 1080 gives 324000 / 850 = 381, whereas dividing first
	 * would give 300.
	 */
	public void setBannerSize(){
		LayoutParams params = vpBanner.getLayoutParams();
        params.width = CyvaToEnv.SCREEN_WIDTH;
        params.height = CyvaToEnv.SCREEN_WIDTH*300/850;
        vpBanner.setLayoutParams(params);
	}
	
	/**
	 * Wires the buttons, the marquee and the banner, and computes the image and thumbnail sizes.
	 * It must run after setContentView and before any fetch result arrives, because onPostExecute
	 * uses vpBanner, tvMarquee and vc.
	 */
	private void init() {

		btnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				btnRefreshDoSomething();
			}
		});

		btnBack = (ImageButton) findViewById(R.id.btn_back);

		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				btnBackDoSomething();
			}
		});

		tvMarquee = (CustomLinkVerticalMarqueeTextView) findViewById(R.id.tvMarquee);
		tvMarquee.setSelected(true);
		tvMarquee.setMovementMethod(new ScrollingMovementMethod());
		// The marquee starts paused. setOnResume resumes it, onPause pauses it again and onDestroy
		// stops it.
		tvMarquee.pauseMarquee();
		tvMarquee.setLinkTextColor(getResources().getColor(R.color.gray));
		tvMarquee.setTextLinkClickListener(new TextLinkClickListener() {
			public void onTextLinkClick(View textView, String url) {
				Log.i(tag, "hyper link url: " + url);
				String s = url.trim();
				if (!s.equals("")) {
					if (!s.startsWith("http"))
						s = "http://" + s;

					Intent it = new Intent();
					it.setClass(UChannelRoot.this, OttWebView.class);
					it.putExtra("url", s);
					startActivity(it);
				}

			}
		});

		vpBanner = (ViewPager) findViewById(R.id.vpBanner);
		cpIndicator = (CirclePageIndicator) findViewById(R.id.cpIndicator);

		// The integer step W * 3 / 4 happens before the double multiply. For W = 1080 this gives
		// 810, then 729.0, so imageWidth is 729 and imageHeight is 729 * 80 / 320 = 182.
		imageWidth = (int) (CyvaToEnv.SCREEN_WIDTH * 3 / 4 * 0.9);
		Log.i(tag, "imageWidth: " + imageWidth);
		imageHeight = (int) (imageWidth * 80 / 320);

		// Fixed pixel size independent of the screen: 270 wide and 270 * 3 / 4 = 202 high.
		thumbWidth = 270;
		thumbHeight = (int) (thumbWidth * 3 / 4);

		Log.i(tag, "thumbWidth: " + thumbWidth);
		Log.i(tag, "thumbHeight: " + thumbHeight);

		// On SDK 15 and below a notice is shown, and GrabInfo and onPostExecute skip the video
		// list entirely.
		if (Build.VERSION.SDK_INT <= 15) {
			tvNotSupport = (TextView) findViewById(R.id.tv_not_suppout);
			tvNotSupport.setVisibility(View.VISIBLE);
		}
		
		setBannerSize();
		
		// Rows are added to the first child of the scroll view, which is assumed to be a
		// LinearLayout.
		CustomScrollView sv = (CustomScrollView) findViewById(R.id.ottScroolView);
		vc = (LinearLayout) sv.getChildAt(0);

	}

	/**
	 * Runs on the thread pool executor so it does not queue behind other tasks; the single empty
	 * argument is not read by doInBackground.
	 */
	public void getInfo() {

		GrabInfo task = new GrabInfo();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "" });
	}

	/**
	 * doInBackground fills marquee, allUserInfo and adInfo off the main thread, and onPostExecute
	 * builds the views from them on the main thread.
	 */
	class GrabInfo extends AsyncTask<String, String, String> {
		ArrayList<HashMap<String, String>> marquee;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog is indeterminate and cancelable by the user. It is stored in the shared
			// field so onPostExecute can dismiss it after the views are built.
			dialog = ProgressDialog.show(
					UChannelRoot.this,
					getResources().getString(R.string.dialog_title),
					getResources()
							.getString(R.string.dialog_in_progress), true,
					true);
		}

		@Override
		protected String doInBackground(String... params) {
			marquee = new OttAPI().getMarqueeText();
			if (Build.VERSION.SDK_INT > 15) {
				if (OttAPI.refresh) {
					allUserInfo = new OttAPI().getAllUserVideoInfo();
					OttAPI.refresh = true;
				} else {
					allUserInfo = new OttAPI().getAllUserVideoInfo();
				}
			}

			// Requests ads for the shorter screen side: a 1080 x 1920 portrait screen sends
			// "1080", and the same screen in landscape also sends "1080".
			if (CyvaToEnv.SCREEN_HEIGHT > CyvaToEnv.SCREEN_WIDTH) {
				adInfo = new OttAPI().getAdvertiseInfo(""
						+ CyvaToEnv.SCREEN_WIDTH);
			} else {
				adInfo = new OttAPI().getAdvertiseInfo(""
						+ CyvaToEnv.SCREEN_HEIGHT);
			}

			// Every all-users item gets the localized ott_all_user name as its groupname.
			// setCoverFlow uses it as the row key, and DownloadVideoThumbs hands it back for
			// notification.
			for (int i = 0; i < allUserInfo.size(); i++) {
				allUserInfo.get(i).put("groupname",
						getResources().getString(R.string.ott_all_user));
			}
			for (int i = 0; i < allUserInfo.size(); i++) {
				String temp = allUserInfo.get(i).get("thumb").toString();
				// Builds THUMB_LOCATION + "video_thumbs/" + username + "/" + the text after the
				// last "/". For thumb "a/b/x.jpg" and username "u", this gives
				// ".../video_thumbs/u/x.jpg".
				temp = CyvaToEnv.THUMB_LOCATION + "video_thumbs/"
						+ allUserInfo.get(i).get("username").toString().trim()
						+ "/" + temp.substring(temp.lastIndexOf("/") + 1);
				allUserInfo.get(i).put("localPath", temp);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Order: marquee links first, then the banner, then the video rows. The dialog is
			// dismissed only after all three.
			tvMarquee.GenerateLink(marquee);
			setAdInfo();

			// Matches the version check in doInBackground, so rows are built only when allUserInfo
			// was fetched.
			if (Build.VERSION.SDK_INT > 15)
				setCoverFlow();
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		}

	}

	/**
	 * Publishes the number of bytes received across the device in each one-second window and shows
	 * it in the shared dialog, scaled to a unit.
	 */
	class MeasureSpeed extends AsyncTask<String, Integer, String> {
		long reciveInSecond;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = ProgressDialog.show(
					UChannelRoot.this,
					getResources().getString(R.string.dialog_title),
					getResources()
							.getString(R.string.dialog_in_progress), true,
					true);
		}

		@Override
		protected String doInBackground(String... params) {
			// The sampling loop ends only when allOK becomes true; each pass sleeps about one
			// second between two byte-counter readings.
			while (!allOK) {
				long totalReciveBefore = TrafficStats.getTotalRxBytes();

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				long totalReciveAfter = TrafficStats.getTotalRxBytes();
				// The difference of two total-received counters about one second apart, taken as
				// bytes per second.
				reciveInSecond = totalReciveAfter - totalReciveBefore;
				publishProgress((int) reciveInSecond);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();

			allOK = false;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Each branch replaces reciveInSecond with its scaled value before showing it. For
			// example, 5000 bytes shows as 5000 / 1024 = 4 "Kbs /sec" and 3,000,000 shows as 2
			// "Mbs /sec", while values under 1024 are shown as raw bytes.
			int[] sizes = { 1024, 1024 * 1024, 1024 * 1024 * 1024,
					1024 * 1024 * 1024 * 1024 };

			if (reciveInSecond < sizes[0]) {
				if (dialog != null && dialog.isShowing())
					dialog.setMessage(getResources().getString(
							R.string.dialog_in_progress)
							+ "\n" + reciveInSecond + " bytes /sec");
			} else if (reciveInSecond >= sizes[0] && reciveInSecond < sizes[1]) {
				reciveInSecond = reciveInSecond / sizes[0];
				if (dialog != null && dialog.isShowing())
					dialog.setMessage(getResources().getString(
							R.string.dialog_in_progress)
							+ "\n" + reciveInSecond + " Kbs /sec");
			} else if (reciveInSecond >= sizes[1] && reciveInSecond < sizes[2]) {
				reciveInSecond = reciveInSecond / sizes[1];
				if (dialog != null && dialog.isShowing())
					dialog.setMessage(getResources().getString(
							R.string.dialog_in_progress)
							+ "\n" + reciveInSecond + " Mbs /sec");
			} else if (reciveInSecond >= sizes[2] && reciveInSecond < sizes[3]) {
				reciveInSecond = reciveInSecond / sizes[2];
				if (dialog != null && dialog.isShowing())
					dialog.setMessage(getResources().getString(
							R.string.dialog_in_progress)
							+ "\n" + reciveInSecond + " Gbs /sec");
			} else {
				if (dialog != null && dialog.isShowing())
					dialog.setMessage(getResources().getString(
							R.string.dialog_in_progress));
			}
		}
	}

	/**
	 * For each ad the local cache path is the .ad_thumb folder plus the text after the last "/" of
	 * the remote thumb path, so ads whose thumbs share a file name share one cache file. Download
	 * tasks get the remote path, the local path, the index and a retry count that starts at "0".
	 */
	private void setAdBanner() {
		for (int i = 0; i < adInfo.size(); i++) {
			String path = adInfo.get(i).get("thumb");
			path = CyvaToEnv.CYVATO_LOCAL_DIR + "/.ad_thumb/"
					+ path.substring(path.lastIndexOf("/") + 1);
			Log.i(tag, "set ad i: " + i + " path: " + path);
			File f = new File(path);
			// A cached file is shown at once and downloaded again only when it is older than two
			// hours or a refresh was requested.
			if (f.exists()) {
				setImage(bannerIVs.get(i), path);

				long local_time = f.lastModified();
				long remote_time = System.currentTimeMillis();
				// Two hours is 7,200,000 ms. A file written 90 minutes ago is 5,400,000 ms old and
				// is kept unless the refresh flag is set.
				long time = 2 * 60 * 60 * 1000L;
				if ((remote_time - local_time <= time) && !OttAPI.refresh) {
					Log.d(tag, "ad nothing changed, using old avatar");
				} else {
					Log.d(tag, "ad go to download");
					DownloadAdThumbs task = new DownloadAdThumbs();
					task.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] { adInfo.get(i).get("thumb"), path,
									"" + i, "0" });
				}
			} else {
				// Shows a placeholder until the download finishes and setAdInfo2 rebuilds the
				// banner.
				bannerIVs.get(i).setImageResource(banner[i % banner.length]);

				Log.d(tag, "ad go to download");
				DownloadAdThumbs task = new DownloadAdThumbs();
				task.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { adInfo.get(i).get("thumb"), path,
								"" + i, "0" });
			}

		}

	}

	/**
	 * Same cache lookup as setAdBanner but starts no downloads, so setAdInfo2 can run it after
	 * each finished download without starting new ones.
	 */
	private void setAdBanner2() {
		for (int i = 0; i < adInfo.size(); i++) {
			String path = adInfo.get(i).get("thumb");
			path = CyvaToEnv.CYVATO_LOCAL_DIR + "/.ad_thumb/"
					+ path.substring(path.lastIndexOf("/") + 1);
			Log.i(tag, "set ad i: " + i + " path: " + path);
			if (new File(path).exists())
				setImage(bannerIVs.get(i), path);
			else
				bannerIVs.get(i).setImageResource(banner[i % banner.length]);
		}

	}

	/**
	 * Builds one banner page per ad, with bannerIVs indexed like adInfo, then starts
	 * auto-rotation. setAdBanner must run after both lists are filled, because it indexes
	 * bannerIVs by ad position.
	 */
	private void setAdInfo() {
		bannerViews = new ArrayList<View>();
		bannerIVs = new ArrayList<ImageView>();

		LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
		View bv;
		ImageView iv;

		for (int i = 0; i < adInfo.size(); i++) {
			bv = inflater.inflate(R.layout.ott_banner_items, null);
			iv = (ImageView) bv.findViewById(R.id.ivBanner);

			bannerViews.add(bv);
			bannerIVs.add(iv);
		}

		// May start DownloadAdThumbs tasks; each success calls setAdInfo2, which rebuilds
		// everything made here.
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
			// Keeps the indicator in step and tells the handler the new page, so rotation
			// continues from a page the user picked.
			public void onPageSelected(int arg0) {
				cpIndicator.setCurrentItem(arg0);
				handler.sendMessage(Message.obtain(handler,
						ImageHandler.MSG_PAGE_CHANGED, arg0, 0));
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
				// State 0 is idle and schedules the next rotation three seconds later. State 1 is
				// dragging and sends KEEP_SILENT, which cancels the pending rotation because every
				// message clears queued MSG_UPDATE_IMAGE. State 2, settling, does nothing.
				switch (arg0) {
				case 0:
					handler.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE,
							ImageHandler.MSG_DELAY);
					break;

				case 1:
					handler.sendEmptyMessage(ImageHandler.MSG_KEEP_SILENT);
					break;
				}
			}
		});

		// The weak reference lets queued messages exist without holding the activity;
		// handleMessage drops a message once the activity is gone.
		handler = new ImageHandler(new WeakReference<UChannelRoot>(this));
		handler.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE,
				ImageHandler.MSG_DELAY);
	}

	/**
	 * Shown and dismissed within the same main-thread call of setAdInfo2.
	 */
	ProgressDialog dialog2;

	/**
	 * Rebuilds the whole banner from cached files only, without downloading. It resets the banner
	 * to page 0 and replaces the handler, restarting the three-second rotation. DownloadAdThumbs
	 * calls it after each successful download.
	 */
	private void setAdInfo2() {

		dialog2 = ProgressDialog.show(
				UChannelRoot.this,
				getResources().getString(R.string.dialog_title),
				getResources()
						.getString(R.string.dialog_in_progress), true,
				true);

		bannerViews = new ArrayList<View>();
		bannerIVs = new ArrayList<ImageView>();

		LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
		View bv;
		ImageView iv;

		for (int i = 0; i < adInfo.size(); i++) {
			bv = inflater.inflate(R.layout.ott_banner_items, null);
			iv = (ImageView) bv.findViewById(R.id.ivBanner);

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
			public void onPageSelected(int arg0) {
				cpIndicator.setCurrentItem(arg0);
				handler.sendMessage(Message.obtain(handler,
						ImageHandler.MSG_PAGE_CHANGED, arg0, 0));
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
				switch (arg0) {
				case 0:
					handler.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE,
							ImageHandler.MSG_DELAY);
					break;

				case 1:
					handler.sendEmptyMessage(ImageHandler.MSG_KEEP_SILENT);
					break;
				}
			}
		});

		handler = new ImageHandler(new WeakReference<UChannelRoot>(this));
		handler.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE,
				ImageHandler.MSG_DELAY);
		
		if(dialog2 !=null && dialog2.isShowing())
			dialog2.dismiss();
	}

	/**
	 * Static, so it holds no implicit activity reference and reaches the activity through ucRoot.
	 * It shows at most 12 items, each bound from its cached thumbnail or a placeholder while a
	 * download runs.
	 */
	private static class FlowAdapter extends CustomCoverFlowAdapter {
		/**
		 * notifyDataSetChanged from DownloadVideoThumbs reaches the cover-flow widget through the
		 * observers it registered here.
		 */
		private final DataSetObservable mDataSetObservable = new DataSetObservable();
		private String[] imagesPath;
		private String[] videosTitle;
		private ArrayList<HashMap<String, String>> videoInfo;
		int thumbWidth;
		int thumbsHeight;

		public FlowAdapter(ArrayList<HashMap<String, String>> videoInfo,
				int thumbWidth, int thumbHeight) {
			this.videoInfo = videoInfo;
			this.thumbsHeight = thumbHeight;
			this.thumbWidth = thumbWidth;

			// Copies localPath and title for the first min(size, 12) items; getCount returns that
			// number, so 15 items give 12.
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

		public int getCount() {
			return imagesPath.length;
		}

		/**
		 * Reads from the full list passed in, which setCoverFlow never makes longer than 12.
		 */
		public Object getItem(int i) {
			return videoInfo.get(i);
		}

		public long getItemId(int i) {
			return i;
		}

		/**
		 * Reuses the given view or creates a 300 x 338 CustomViewGroup, shows a placeholder, and
		 * then either loads the cached file or requests a download. A finished download notifies
		 * this adapter, and the item is bound again with the new file.
		 */
		public View getCoverFlowItem(int i, final View reuseableView,
				ViewGroup viewGroup) {
			CustomViewGroup customViewGroup = null;

			if (reuseableView != null) {
				customViewGroup = (CustomViewGroup) reuseableView;
			} else {
				customViewGroup = new CustomViewGroup(viewGroup.getContext());
				customViewGroup
						.setLayoutParams(new CustomCoverFlow.LayoutParams(300,
								338));
			}

			customViewGroup
					.setBackgroundResource(R.drawable.custom_cover_flow_selector);

			final File f = new File(imagesPath[i].trim());
			// The placeholder is set first so a reused view never keeps the previous item's
			// thumbnail while a download is pending.
			customViewGroup.getImageView().setImageResource(R.drawable.wizard_select);

			// only download if thumbs was download failed or updated!
			if (f.exists()) {
				// The server time is parsed as yyyy-MM-dd HH:mm:ss and compared with the file's
				// modification time; a newer server time means the cached file is out of date.
				Date local_time = new Date(f.lastModified());
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String time = videoInfo.get(i).get("time").toString().trim();

				// If parsing fails, remote_time stays at the current time, which is after the
				// file's modification time, so an unparsable time leads to a download request.
				Date remote_time = new Date();
				try {
					remote_time = sdf.parse(time);
				} catch (android.net.ParseException e) {
					Log.w(tag, "remote time parse failed.");
				} catch (java.text.ParseException e) {
					e.printStackTrace();
				}

				if (remote_time.after(local_time)) {
					ucRoot.checkAndDownloadThumbs(videoInfo.get(i)
							.get("thumb").toString().trim(), imagesPath[i]
							.trim(), videoInfo.get(i).get("username")
							.toString().trim(), videoInfo.get(i).get("time")
							.toString().trim(), videoInfo.get(i).get("groupname")
							.toString().trim());
					Log.d(tag, "go to download");
				} else {
					Log.d(tag, "nothing changed, using old avatar");
					ucRoot.setImage(customViewGroup.getImageView(),
							imagesPath[i]);
				}

			} else {
				ucRoot.checkAndDownloadThumbs(videoInfo.get(i).get("thumb")
						.toString().trim(), imagesPath[i].trim(), videoInfo
						.get(i).get("username").toString().trim(), videoInfo
						.get(i).get("time").toString().trim(), videoInfo.get(i)
						.get("groupname").toString().trim());
			}

			customViewGroup.getTv().setText(videosTitle[i]);

			LayoutParams layoutParams = customViewGroup.getRl()
					.getLayoutParams();
			// The cast applies before the division by 2. With thumbsHeight 202: 338.0 - 303.0 =
			// 35.0, then 35 / 2 = 17 px for the spacer, plus 202 for the image and 101 for the
			// title.
			layoutParams.height = (int) (338.0 - thumbsHeight * 1.5) / 2;
			customViewGroup.getRl().setLayoutParams(layoutParams);

			layoutParams = customViewGroup.getImageView().getLayoutParams();
			layoutParams.height = thumbsHeight;
			layoutParams.width = thumbWidth;
			customViewGroup.getImageView().setLayoutParams(layoutParams);

			layoutParams = customViewGroup.getTv().getLayoutParams();
			layoutParams.height = thumbsHeight / 2;
			customViewGroup.getTv().setLayoutParams(layoutParams);

			return customViewGroup;
		}

		/**
		 * Registered by the cover-flow widget, which is how notifyDataSetChanged reaches it.
		 */
		public void registerDataSetObserver(DataSetObserver observer) {
			mDataSetObservable.registerObserver(observer);
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			mDataSetObservable.unregisterObserver(observer);
		}

		public void notifyDataSetChanged() {
			mDataSetObservable.notifyChanged();
		}

		public void notifyDataSetInvalidated() {
			mDataSetObservable.notifyInvalidated();
		}
	}

	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved first. For base
	 * /x/thumbs, the file /x/thumbs/../a becomes /x/a and fails. /x/thumbs2/a also fails, because
	 * the prefix tested is /x/thumbs/ with the separator. An IOException from canonicalization
	 * goes to the caller.
	 */
	private static boolean isInsideFolder(File base, File file)
			throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(basePath)
				|| filePath.startsWith(basePath.endsWith(File.separator) ? basePath
						: basePath + File.separator);
	}

	/**
	 * Local paths with a thumbnail download in flight. They are added in checkAndDownloadThumbs
	 * and removed in onPostExecute, which runs on the main thread.
	 */
	private final HashSet<String> pendingThumbs = new HashSet<String>();

	private void checkAndDownloadThumbs(String imageUrl, String localpath,
			String username, String time, String groupname) {
		// HashSet.add returns false for a path already present, so binding the same item again
		// while its download runs starts no second task.
		if (!pendingThumbs.add(localpath))
			return;
		DownloadVideoThumbs task = new DownloadVideoThumbs();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { imageUrl, localpath, username, time, groupname });

	}

	/**
	 * Arguments in order: remote relative thumb path, local target path, username, server time and
	 * group name. The target file counts as cached only after a full, successful copy.
	 */
	class DownloadVideoThumbs extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		boolean hasChange = false;
		String groupname = "";
		String localPath = "";

		@Override
		protected String doInBackground(String... args) {
			Log.i(tag, "images url==> arg[0]: " + args[0]);
			Log.i(tag, "localpath arg[1]: " + args[1]);
			Log.i(tag, "username arg[2]: " + args[2]);
			Log.i(tag, "time arg[3]: " + args[3]);
			Log.i(tag, "groupname arg[4]: " + args[4]);
			// Kept in fields because onPostExecute needs them after doInBackground returns.
			groupname = args[4];
			localPath = args[1];

			HttpURLConnection conn = null;

			InputStream input = null;
			OutputStream output = null;

			try {
				URL url = new URL(OttAPI.OttSite + "/" + args[0].trim());
				Log.i(tag, "url: " + OttAPI.OttSite + "/" + args[0].trim());
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();

				conn.setInstanceFollowRedirects(false);
				// Any status other than 200 returns early with hasChange false. The output stream
				// was never opened, so the finally block deletes nothing.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					String msg = conn.getResponseCode() + " "
							+ conn.getResponseMessage();
					Log.w(tag, "msg");
					return "Server returned HTTP " + msg;
				}

				String filename = args[0].trim();
				// The text after the last "/"; a remote path ending in "/" yields an empty name
				// and nothing is downloaded.
				filename = filename.substring(filename.lastIndexOf("/") + 1);

				Log.i(tag, "filname: " + filename);

				if ("".equals(filename)) {
					Log.d(tag, "no avatar record on server");
					return null;
				}

				String tempFilName = filename;
				tempFilName.replace(".jpg", "");

				String target = args[1];
				Log.i(tag, args[0] + " target: " + target);

				// Each username gets its own folder. Both that folder and the target must
				// canonicalize inside video_thumbs, so a username such as "../x" stops the
				// download before any file is opened.
				String folderPath = CyvaToEnv.THUMB_LOCATION + "video_thumbs/"
						+ args[2] + "/";

				File thumbsBase = new File(CyvaToEnv.THUMB_LOCATION
						+ "video_thumbs/");
				if (!isInsideFolder(thumbsBase, new File(folderPath))
						|| !isInsideFolder(thumbsBase, new File(target))) {
					Log.w(tag, "thumb path outside of thumb folder: " + target);
					return null;
				}

				File folder = new File(folderPath);
				Log.i(tag, "folderPath: " + folderPath);
				// mkdirs returns false when the folder already exists, so a false value here is
				// only logged and does not stop the download.
				boolean folderExist = folder.mkdirs();

				Log.i(tag, args[0] + " folderExist: " + folderExist);

				int fileLength = conn.getContentLength();
				Log.d(tag, "file length = " + fileLength);
				input = conn.getInputStream();
				// FileOutputStream creates or truncates the target before copying starts.
				output = new FileOutputStream(target);

				byte data[] = new byte[4096];
				int count;

				// Copies in 4096-byte chunks and checks for cancellation between chunks.
				while ((count = input.read(data)) != -1) {
					if (isCancelled()) {
						input.close();
						return null;
					}
					output.write(data, 0, count);

				}
				// Set only after the whole body is copied; onPostExecute and the finally block
				// both depend on it.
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
				// If the file was opened but the copy did not finish because of an exception or
				// cancellation, the partial file is deleted so it is not later taken as a cached
				// thumbnail.
				if (output != null && !hasChange)
					new File(args[1]).delete();
				if (conn != null)
					conn.disconnect();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Releases the path whatever the outcome, so a later bind can retry a failed download.
			pendingThumbs.remove(localPath);
			try {
				// Only the adapter of the row named in the arguments is notified, and only when a
				// file was written.
				if (groupname != null && childAdapter.get(groupname) != null) {
					if (hasChange) {
						childAdapter.get(groupname).notifyDataSetChanged();
					}
				}

				Log.v(tag, groupname + " adapter refresh notify");
			} catch (Exception e) {
				Log.w(tag,
						groupname + " adapter update failed, " + e.getMessage());
			}
		}
	}

	/**
	 * Drives banner rotation. MSG_UPDATE_IMAGE moves to the next page and schedules itself again,
	 * MSG_KEEP_SILENT only cancels the pending rotation, MSG_BREAK_SILENT schedules a new one, and
	 * MSG_PAGE_CHANGED records the page shown.
	 */
	public static class ImageHandler extends Handler {

		protected static final int MSG_UPDATE_IMAGE = 1;
		protected static final int MSG_KEEP_SILENT = 2;
		protected static final int MSG_BREAK_SILENT = 3;
		protected static final int MSG_PAGE_CHANGED = 4;

		// handle delay, millis
		protected static final long MSG_DELAY = 3000;
		/**
		 * Index of the banner page the handler believes is shown, updated by MSG_UPDATE_IMAGE and
		 * MSG_PAGE_CHANGED.
		 */
		private int currentItem = 0;

		protected ImageHandler(WeakReference<UChannelRoot> wk) {
			weakReference = wk;
		}

		public int getCurrentItem() {
			return currentItem;
		}

		public void setCurrentItem(int current) {
			currentItem = current;
		}

		private WeakReference<UChannelRoot> weakReference;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d("BBB", "receive message " + msg.what);
			Log.i("BBB", "msg arg1: " + msg.arg1);

			// The activity may already be collected; the message is then ignored.
			UChannelRoot activity = weakReference.get();
			if (activity == null) {
				return;
			}

			// Every incoming message first removes any queued rotation, so at most one
			// MSG_UPDATE_IMAGE is pending and any other message pauses rotation until one is
			// scheduled again.
			if (activity.handler.hasMessages(MSG_UPDATE_IMAGE))
				activity.handler.removeMessages(MSG_UPDATE_IMAGE);

			switch (msg.what) {
			case MSG_UPDATE_IMAGE:
				Log.i("BBB", "up image currentItem: " + currentItem);
				// Wraps to the first page. With 4 ads, 3 goes to 0 and otherwise the index grows
				// by 1; with 0 or 1 ads the index stays 0.
				if (currentItem < activity.adInfo.size() - 1) {
					currentItem++;
				} else {
					currentItem = 0;
				}
				Log.i("BBB", "currentItem: " + currentItem);
				// Moving the pager fires onPageSelected, which sends MSG_PAGE_CHANGED with this
				// same index.
				activity.vpBanner.setCurrentItem(currentItem);

				// Re-arms the next rotation, repeating every three seconds until another message
				// clears it.
				activity.handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
				break;

			case MSG_KEEP_SILENT:
				Log.i("BBB", "keep silent");
				break;

			case MSG_BREAK_SILENT:
				activity.handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
				Log.i("BBB", "break silent");
				break;

			case MSG_PAGE_CHANGED:
				Log.i("BBB", "page changed");
				// arg1 carries the page index from onPageSelected.
				currentItem = msg.arg1;
				break;

			default:
				Log.i("BBB", "page do nothing");
				break;
			}
		}

	}

	/**
	 * With a connection, removes the current rows from vc and then refetches; setCoverFlow and
	 * setAdInfo build fresh rows and a fresh banner. Without one, only a toast is shown and the
	 * current content stays.
	 */
	public void btnRefreshDoSomething() {

		if (DeviceUtils.isConnection(this)) {
			if (vc != null) {
				for (int i = 0; i < childViews.size(); i++)
					vc.removeView(childViews.get(i));

				Log.i(tag, "vc!=null");
				Log.i(tag, "child view size: " + childViews.size());
			} else {
				Log.i(tag, "vc=null");
				Log.i(tag, "child view size: " + childViews.size());
			}
			// The refresh flag also makes setAdBanner download cached ad images again regardless
			// of their age.
			OttAPI.refresh = true;
			getInfo();

		} else {
			Toast.makeText(UChannelRoot.this,
					getResources().getString(R.string.msg_network_failed),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Attaches the same refresh handler that init already sets.
	 */
	public void setBtnRightListener() {
		btnRefresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				btnRefreshDoSomething();
			}
		});
	}

	/**
	 * Opens the lock screen when a device lock is enabled, the password has not been confirmed,
	 * and onPause marked this page as still open. It then clears change and resumes the paused
	 * marquee.
	 */
	public void setOnResume() {
		if (MPortalMain.hasDeviceLock) {
			if (!MPortalMain.checkDevicePass && stillInThisPage) {
				MPortalMain.change = true;
				startActivity(new Intent(this, SecurityNo.class));
			}
		}
		change = false;

		if (tvMarquee.isPaused())
			tvMarquee.resumeMarquee();
	}

	/**
	 * ucRoot is taken back here so the static callbacks target the instance being shown.
	 */
	protected void onResume() {
		ucRoot = this;
		setOnResume();
		super.onResume();
	}

	protected void onStop() {
		super.onStop();
	}

	/**
	 * When change is false, the password confirmation is cleared and stillInThisPage is set, so
	 * the next resume asks for the password again.
	 */
	protected void onPause() {
		super.onPause();
		if (change) {
			stillInThisPage = false;
		} else {
			MPortalMain.checkDevicePass = false;
			stillInThisPage = true;
		}
		tvMarquee.pauseMarquee();
	}

	protected void onStart() {
		super.onStart();

	}

	/**
	 * Clearing the handler's queue stops banner rotation messages from arriving after destroy.
	 */
	protected void onDestroy() {
		super.onDestroy();
		tvMarquee.stopMarquee();
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		// Cleared only if no newer instance has already replaced the static reference.
		if (ucRoot == this)
			ucRoot = null;
	}

	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Vertical cell made of a spacer, the thumbnail and a two-line gray title. getCoverFlowItem
	 * sets the heights of all three children and the image width.
	 */
	private static class CustomViewGroup extends LinearLayout {
		private RelativeLayout rl;
		private ImageView imageView;
		private TextView tv;

		private CustomViewGroup(Context context) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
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

			// The black background fills the space left by FIT_CENTER when the image ratio differs
			// from the view.
			imageView.setBackgroundColor(Color.BLACK);
			imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.wizard_select));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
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

	/**
	 * Downloads a channel thumbnail into path and shows it in channelIVs at the given position;
	 * the position arrives as a string and is parsed in the task.
	 */
	public void getChannelThumb(String url, String path, String channelNo,
			String position) {
		DownloadChannelThumbs task = new DownloadChannelThumbs();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { url, path,
				channelNo, position });
	}

	/**
	 * Downloads into the given local path and, on success, shows the file in channelIVs at the
	 * parsed position.
	 */
	class DownloadChannelThumbs extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		boolean hasChange = false;
		int position = 0;
		String path = "";

		@Override
		protected String doInBackground(String... arg) {
			Log.i(tag, "images url==> arg[0]: " + arg[0]);
			Log.i(tag, "localpath arg[1]: " + arg[1]);
			Log.i(tag, "channel no: arg[2] " + arg[2]);
			Log.i(tag, "position: arg[3] " + arg[3]);
			// This parse runs before the try block, so a non-numeric position is not caught by it.
			position = Integer.parseInt(arg[3].trim());
			path = arg[1].trim();

			HttpURLConnection conn = null;

			InputStream input = null;
			OutputStream output = null;

			try {
				URL url = new URL(OttAPI.OttSite + "/" + arg[0].trim());
				Log.i(tag, "url: " + OttAPI.OttSite + "/" + arg[0].trim());
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();

				conn.setInstanceFollowRedirects(false);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					String msg = conn.getResponseCode() + " "
							+ conn.getResponseMessage();
					Log.w(tag, "msg");
					return "Server returned HTTP " + msg;
				}

				// The channel number serves as the file name check; an empty channel number
				// downloads nothing.
				String filename = arg[2].trim();

				Log.i(tag, "filname: " + filename);

				if ("".equals(filename)) {
					Log.d(tag, "no avatar record on server");
					return null;
				}

				String target = arg[1];
				Log.i(tag, arg[0] + " target: " + target);

				// Creates the channel folder; the target path itself comes from the caller.
				String folderPath = CyvaToEnv.SaveUChannelDir + "/";

				File folder = new File(folderPath);
				Log.i(tag, "folderPath: " + folderPath);
				boolean folderExist = folder.mkdirs();

				Log.i(tag, arg[0] + " folderExist: " + folderExist);

				int fileLength = conn.getContentLength();
				Log.d(tag, "file length = " + fileLength);
				input = conn.getInputStream();
				output = new FileOutputStream(target);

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
				if (conn != null)
					conn.disconnect();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Updates the image only after a full download; a failure leaves the current image in
			// place.
			if (hasChange) {
				setImage(channelIVs.get(position), path);
			}
		}
	}

	/**
	 * Shared by the back button and the back key: it removes this activity from ViewManager and
	 * closes it.
	 */
	private void btnBackDoSomething() {
		ViewManager.unRegister(this);
		finish();
	}

	/**
	 * Back key presses are consumed here, and all other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			btnBackDoSomething();
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	};

	/**
	 * Arguments in order: remote path, local path under .ad_thumb, banner index and retry count. A
	 * failed attempt starts a new task with the count increased by one.
	 */
	class DownloadAdThumbs extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		boolean hasChange = false;
		String urlPath = "";
		int position = 0;
		String path = "";
		int trying = 0;

		@Override
		protected String doInBackground(String... args) {
			Log.i(tag, "images url==> arg[0]: " + args[0]);
			Log.i(tag, "localpath arg[1]: " + args[1]);
			Log.i(tag, "position: arg[2] " + args[2]);
			Log.i(tag, "trying: arg[3]" + args[3]);
			// Kept in fields so onPostExecute can show the file and start a retry with the same
			// values.
			urlPath = args[0].trim();
			position = Integer.parseInt(args[2].trim());
			path = args[1].trim();
			trying = Integer.parseInt(args[3].trim());

			HttpURLConnection conn = null;

			InputStream input = null;
			OutputStream output = null;

			try {
				URL url = new URL(OttAPI.OttSite + "/" + urlPath);
				Log.i(tag, "url: " + OttAPI.OttSite + "/" + urlPath);
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();

				conn.setInstanceFollowRedirects(false);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					String msg = conn.getResponseCode() + " "
							+ conn.getResponseMessage();
					Log.w(tag, "msg");
					return "Server returned HTTP " + msg;
				}

				String filename = args[2].trim();

				Log.i(tag, "filname: " + filename);

				if ("".equals(filename)) {
					Log.d(tag, "no avatar record on server");
					return null;
				}

				Log.i(tag, urlPath + " path: " + path);

				String folderPath = CyvaToEnv.CYVATO_LOCAL_DIR + "/.ad_thumb/";

				// The local path must canonicalize inside the .ad_thumb folder, or nothing is
				// written.
				if (!isInsideFolder(new File(folderPath), new File(path))) {
					Log.w(tag, "ad path outside of ad folder: " + path);
					return null;
				}

				File folder = new File(folderPath);
				Log.i(tag, "folderPath: " + folderPath);
				boolean folderExist = folder.mkdirs();

				Log.i(tag, urlPath + " folderExist: " + folderExist);

				int fileLength = conn.getContentLength();
				Log.d(tag, "file length = " + fileLength);
				input = conn.getInputStream();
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
				if (conn != null)
					conn.disconnect();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Shows the new file, then rebuilds the whole banner from the cache through
			// setAdInfo2, which starts no further downloads.
			if (hasChange) {
				Log.i(tag, "ad ss");

				// path already holds the full local file path
				setImage(bannerIVs.get(position), path);
				setAdInfo2();
			} else {
				Log.i(tag, "ad fail trying:" + trying);
				// Retries stop after count 3. A first call with "0" can retry with 1, 2 and 3, so
				// there are at most four attempts in all.
				if(trying<3){
					trying++;
					DownloadAdThumbs task = new DownloadAdThumbs();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{
							urlPath, path, "" + position, ""+trying});
				}
			}
		}
	}
}
