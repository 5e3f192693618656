/*
 * Pages through the pictures of one folder with swipes, starting at pic_path. The folder is a
 * remote one (pic_path is a file URL under CYVATO_URL) or, when "from" is "FavoriteActivity", a
 * local favorites folder (pic_path is a file path). LazyGridViewer passes its grid instead: the
 * local thumbnail URIs in "payload" and the tapped "position". FetchTask builds the page list on a
 * pool thread, from the payload or from the folder's listing, then sets the pager's adapter.
 * A remote picture is shown from its copy in the local cache (CYVATO_URL swapped for
 * CYVATO_LOCAL_CACHE, the place LazyGridViewer's albums name too); DownloadTask fetches the copy
 * the first time the page or its neighbour is built, and the cached thumbnail stands in until
 * then. The grid button opens LazyGridViewer on the same folder.
 */
package com.cyvato.school.tcpa.image;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.cyvato.school.tcpa.MPortalMain;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.SecurityNo;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.FileInfoListComparator;
import com.cyvato.school.tcpa.service.IconParser;
import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class LazyImageViewer extends Activity {

	private static final String tag = "LazyImageViewer";

	/**
	 * The pictures in page order: remote URLs, or file paths when isLocal.
	 */
	protected ArrayList<String> pictures = new ArrayList<String>();
	/**
	 * Parallel to pictures: the file each page is read from.
	 */
	protected ArrayList<String> localPaths = new ArrayList<String>();
	/**
	 * The server's modification time of the remote pictures that the folder listing gave; a cache
	 * copy older than it is fetched again.
	 */
	private HashMap<String, Long> remoteTimes = new HashMap<String, Long>();
	/**
	 * Pages whose download is running; their cache file may still be partial.
	 */
	private HashSet<Integer> fetching = new HashSet<Integer>();

	protected int position = 0;
	protected boolean isLocal = false;
	protected String picPath = "";
	/**
	 * The folder the grid button opens: a remote folder URL or a local folder, ending in "/".
	 */
	protected String folder = "";
	/**
	 * Set when a grid started this screen; the grid finished itself, so Back opens it again.
	 */
	protected boolean backToGrid = false;

	protected CustomViewPager pager;
	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private WebDavManipulate mani = null;
	private ProgressDialog waitDialog = null;

	/**
	 * change is set before this screen opens another one itself; stillInThisPage then tells
	 * onResume whether the app came back from the background and must ask for the device lock.
	 */
	private boolean stillInThisPage = false;
	private boolean change = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_viewer_lazy);
		pager = (CustomViewPager) findViewById(R.id.pager);
		Button gridBtn = (Button) findViewById(R.id.gridBtn);
		gridBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGrid();
			}
		});

		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.ic_empty).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		Bundle b = getIntent().getExtras();
		readExtras(b);
		new FetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, b);
	}

	protected void readExtras(Bundle b) {
		isLocal = "FavoriteActivity".equals(b.getString("from"));
		picPath = b.getString("pic_path");
		folder = picPath.substring(0, picPath.lastIndexOf("/") + 1);
		backToGrid = b.containsKey("payload");
	}

	/**
	 * The grid that shows the same folder.
	 */
	protected Class<?> gridClass() {
		return LazyGridViewer.class;
	}

	/**
	 * Runs on a worker thread and fills pictures, localPaths and position.
	 */
	protected void loadPictures(Bundle b) {
		String[] payload = b.getStringArray("payload");
		String current = picPath.replace("file://", "");
		if (payload != null) {
			for (String uri : payload) {
				String path = uri.replace("file://", "");
				if (!isLocal) {
					// A cached thumbnail "<THUMB_LOCATION_NO_SLASH>/a/p.png.jpg" stands for the
					// picture "<CYVATO_URL>/a/p.png".
					path = path.replace(CyvaToEnv.THUMB_LOCATION_NO_SLASH, CyvaToEnv.CYVATO_URL);
					path = path.substring(0, path.lastIndexOf("."));
				}
				addPicture(path);
			}
			position = b.getInt("position", 0);
		} else if (isLocal) {
			File[] files = new File(current).getParentFile().listFiles();
			if (files != null) {
				Arrays.sort(files);
				for (File f : files) {
					if (f.isFile() && isPicture(f.getName())) {
						addPicture(f.getAbsolutePath());
					}
				}
			}
			position = Math.max(0, pictures.indexOf(current));
		} else {
			listRemoteFolder();
			position = Math.max(0, pictures.indexOf(current));
		}
		if (pictures.isEmpty()) {
			addPicture(current);
			position = 0;
		}
	}

	/**
	 * Lists the remote folder in the order of the file list's current sort.
	 */
	private void listRemoteFolder() {
		String target = "/dav/webdav.php" + folder.replace(CyvaToEnv.CYVATO_URL, "");
		WebDavManipulate m = manipulate();
		if (m == null) {
			return;
		}
		try {
			ArrayList<HashMap<String, Object>> list = m.list(target, CyvaToEnv.CYVATO_LOCAL_DIR)
					.getFileInfoListByMap();
			Collections.sort(list, FileInfoListComparator.getComparator());
			for (HashMap<String, Object> res : list) {
				if (!(Boolean) res.get("itemType") && isPicture("" + res.get("itemText"))) {
					String url = "" + res.get("itemAbsPath");
					addPicture(url);
					remoteTimes.put(url, (Long) res.get("itemPreciseTime"));
				}
			}
		} catch (Exception e) {
			Log.w(tag, "listing " + target + " failed, " + e.getMessage());
		}
	}

	/**
	 * A local picture is read where it is; a remote one from its cache copy.
	 */
	protected void addPicture(String picture) {
		addPicture(picture, isLocal ? picture
				: picture.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.CYVATO_LOCAL_CACHE));
	}

	protected void addPicture(String picture, String localPath) {
		pictures.add(picture);
		localPaths.add(localPath.replace("file://", ""));
	}

	/**
	 * Images open here, except tif, which the list shows no thumbnail for either.
	 */
	private boolean isPicture(String name) {
		String ext = FileUtils.getExtension(name).toLowerCase();
		return IconParser.file_Icon(ext) == R.drawable.image && !"tif".equals(ext);
	}

	/**
	 * Logs in once with the site's account; null when that fails.
	 */
	private synchronized WebDavManipulate manipulate() {
		if (mani == null) {
			WebDavManipulate m = new WebDavManipulate(CyvaToEnv.CYVATO_URL,
					CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
			if (m.login()) {
				mani = m;
			} else {
				Log.w(tag, "login failed");
			}
		}
		return mani;
	}

	class FetchTask extends AsyncTask<Bundle, String, String> {
		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(LazyImageViewer.this, "",
					getResources().getString(R.string.msg_progress_loading), true, true);
		}

		@Override
		protected String doInBackground(Bundle... arg) {
			loadPictures(arg[0]);
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			pager.setAdapter(new PicturePagerAdapter());
			pager.setCurrentItem(position);
		}
	}

	/**
	 * One ImageView a page, tagged with its position so a finished download finds it.
	 */
	class PicturePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pictures.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int pos) {
			ImageView iv = new ImageView(LazyImageViewer.this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setTag(pos);
			container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			showPicture(pos, iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int pos, Object object) {
			imageLoader.cancelDisplayTask((ImageView) object);
			container.removeView((View) object);
		}
	}

	private void showPicture(int pos, ImageView iv) {
		File file = new File(localPaths.get(pos));
		if (isLocal) {
			imageLoader.displayImage("file://" + file.getAbsolutePath(), iv, options);
			return;
		}
		Long remoteTime = remoteTimes.get(pictures.get(pos));
		if (!fetching.contains(pos) && file.exists() && remoteTime != null
				&& file.lastModified() < remoteTime) {
			file.delete();
		}
		if (!fetching.contains(pos) && file.exists()) {
			imageLoader.displayImage("file://" + file.getAbsolutePath(), iv, options);
		} else {
			// The list's thumbnail, "<THUMB_LOCATION_NO_SLASH>/a/p.png.jpg", stands in.
			String thumb = pictures.get(pos).replace(CyvaToEnv.CYVATO_URL,
					CyvaToEnv.THUMB_LOCATION_NO_SLASH) + ".jpg";
			if (new File(thumb).exists()) {
				imageLoader.displayImage("file://" + thumb, iv, options);
			} else {
				iv.setImageResource(R.drawable.image);
			}
			if (!fetching.contains(pos)) {
				fetching.add(pos);
				// execute runs the downloads one after another.
				new DownloadTask(pos).execute();
			}
		}
	}

	/**
	 * Fetches one remote picture into its cache folder, then shows it if its page still exists.
	 */
	class DownloadTask extends AsyncTask<String, String, String> {
		private final int pos;

		DownloadTask(int pos) {
			this.pos = pos;
		}

		@Override
		protected String doInBackground(String... arg) {
			String local = localPaths.get(pos);
			WebDavManipulate m = manipulate();
			if (m != null) {
				try {
					m.download_thumb(pictures.get(pos), local.substring(0, local.lastIndexOf("/")), false);
				} catch (Exception e) {
					Log.w(tag, "download " + pictures.get(pos) + " failed, " + e.getMessage());
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			fetching.remove(pos);
			ImageView iv = (ImageView) pager.findViewWithTag(pos);
			if (iv != null) {
				imageLoader.displayImage("file://" + localPaths.get(pos), iv, options);
			}
		}
	}

	private Intent gridIntent() {
		Intent intent = new Intent(this, gridClass());
		intent.putExtra("dir_path", folder);
		if (isLocal) {
			intent.putExtra("from", "FavoriteActivity");
			intent.putExtra("pic_path", picPath);
		}
		return intent;
	}

	private void openGrid() {
		change = true;
		startActivity(gridIntent());
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (backToGrid) {
				openGrid();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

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

	@Override
	protected void onResume() {
		super.onResume();
		if (MPortalMain.hasDeviceLock && !MPortalMain.checkDevicePass && stillInThisPage) {
			change = true;
			startActivity(new Intent(this, SecurityNo.class));
		} else {
			change = false;
		}
	}

	@Override
	protected void onDestroy() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		super.onDestroy();
	}
}
