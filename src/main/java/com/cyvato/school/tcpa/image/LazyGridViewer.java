/*
 * Shows a grid of image thumbnails for one folder and lets the user open a single image or build
 * an album from all images or only the checked ones. The folder is either a remote folder, whose
 * thumbnails are cached under a local thumbnail directory, or a local favorites folder. onCreate
 * reads the intent extras, sets up the shared ImageLoader, then runs FetchTask (remote) or
 * LocalFetchTask (local) on the thread pool; each one fills imageUrls and then calls setAdapter on
 * the UI thread. FetchTask may start DownloadThumbs, which fetches missing or stale thumbnails and
 * posts to update_handler so the grid redraws. The play button runs SaveAndWatch or
 * LocalSaveAndWatch, which write a timestamped .album JSON file and open LazyAlbumViewer with it,
 * while the static currentMode and the checked array are shared by the adapter and both save
 * tasks.
 */
package com.cyvato.school.tcpa.image;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.cyvato.school.tcpa.MPortalMain;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.ResourceList;
import com.cyvato.school.tcpa.SecurityNo;
import com.cyvato.school.tcpa.ViewManager;
import com.cyvato.school.tcpa.api.SystemAPI;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.FileInfoListComparator;
import com.cyvato.school.tcpa.service.IconParser;
import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.service.exception.ErrorURLException;
import com.cyvato.school.tcpa.service.exception.CyvaToFileNotFoundException;
import com.cyvato.school.tcpa.service.exception.CyvaToIOException;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.util.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * listView and imageLoader are used here but not declared in this class, so they are inherited
 * from AbsListViewBaseActivity.
 */
public class LazyGridViewer extends AbsListViewBaseActivity {

	private final static String tag = "LazyGridViewer";
	
	
	/**
	 * In IN_NORMAL the grid shows plain thumbnails and the save tasks take every image; in
	 * IN_CHOOSE each cell has a checkbox and the save tasks take only the checked images.
	 */
	private final static int IN_NORMAL = 1;
	private final static int IN_CHOOSE = 2;
	
	private final static String sd_path = CyvaToEnv.CACHE_DIR_PATH;
	
	/**
	 * Static, so the value outlives any one instance; onCreate resets it to IN_NORMAL every time.
	 */
	private static int currentMode = IN_NORMAL;
	
	ImageAdapter adapter;
	
	ImageButton multiBtn;
	ImageButton playBtn;
	DisplayImageOptions options;
	
	String from = "";
	/**
	 * Set to true only when the "from" extra equals "FavoriteActivity". It switches loading,
	 * saving, opening and Back handling between the local and remote paths.
	 */
	boolean isLocal = false;
	
	/**
	 * stillInThisPage and change are read and written only by onPause and onResume to decide when
	 * to show the device lock screen.
	 */
	private boolean stillInThisPage = false;
	private boolean change = false;
	
	/**
	 * Used by FetchTask to count the thumbnails already present in the local thumbnail folder.
	 */
	ImageFilter filter = new ImageFilter();
	
	String[] imageUrls = {};
	ArrayList<HashMap<String, Object>> pic_list = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> select_list = new ArrayList<HashMap<String, Object>>();
	/**
	 * One flag per imageUrls entry. It is reallocated as all false each time an ImageAdapter is
	 * built, so switching mode or reloading drops earlier selections.
	 */
	private boolean[] checked;
	String pic_path = "";
	/**
	 * remote_dir_path keeps the folder exactly as received. For remote folders dir_path is the
	 * same text with CYVATO_URL swapped for THUMB_LOCATION_NO_SLASH, which is the local thumbnail
	 * folder; for example "<CYVATO_URL>/a/b/" becomes "<THUMB_LOCATION_NO_SLASH>/a/b/".
	 */
	String remote_dir_path = "";
	String dir_path = "";
	
	ProgressDialog waitDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView, and setFeatureInt for the
		// custom title only works after the content view is set, so these three calls must stay in
		// this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.grid_viewer_lazy);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.grid_title_lazy);
		
		Bundle b = this.getIntent().getExtras();
		if (!"".equals(b)) {
			from = b.getString("from");
			// Only the favorites caller passes pic_path; from that point the folder is treated as
			// local.
			if (from != null && from.equals("FavoriteActivity")) {
				isLocal = true;
				pic_path = b.getString("pic_path");
			}
			remote_dir_path = b.getString("dir_path");
			dir_path = remote_dir_path;
			// Only remote folders are mapped to the thumbnail location; a local folder path is
			// used as given.
			if (!isLocal) {
				dir_path = dir_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH);
			}
			Log.v(tag, "remote_dir_path = " + remote_dir_path);
			Log.v(tag, "dir_path = " + dir_path);
		}
		
		// setConfig has to run before any adapter exists, because getView uses options and the
		// initialised loader. fetch_image gives imageUrls a first value, and findviews wires the
		// views before either task calls setAdapter.
		setConfig();
		fetch_image();
		findviews();
		// Clears any choose mode left over from an earlier instance, since currentMode is static.
		currentMode = IN_NORMAL;
		
		// Both loaders run on THREAD_POOL_EXECUTOR, so they do not wait behind other AsyncTasks on
		// the default serial executor.
		if (isLocal) {
			LocalFetchTask ltask = new LocalFetchTask();
			ltask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		} else {
			FetchTask task = new FetchTask();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
	}
	
	private void fetch_image() {
		ArrayList<String> temp_list = new ArrayList<String>();
		try {
			String dir_path = Environment.getExternalStorageDirectory().toString();
	        File file = new File(dir_path);
	        if (file.exists()) {
	        	// If the listing or a canonical path fails, the exception is caught below and
	        	// imageUrls keeps its previous value.
	        	File [] list = file.listFiles();
	        	for (File f : list) {
	        		String path = "file://" + f.getCanonicalPath();
	        		if (!f.isDirectory()) {
	        			temp_list.add(path);
	        		}	
	        	}
	        }
            imageUrls = temp_list.toArray(new String[temp_list.size()]);
        } catch (Exception e) {
        	Log.w(tag, "讀取清單失敗, " + e.getMessage());
        }
	}
	
	/**
	 * Binds the grid and both buttons; tapping any cell opens the pager at that cell's position.
	 */
	private void findviews() {
		listView = (GridView) findViewById(R.id.gridview);
        multiBtn = (ImageButton) findViewById(R.id.multiBtn);
        playBtn = (ImageButton) findViewById(R.id.playBtn);
  
        ((GridView) listView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startImagePagerActivity(position);
            }
        });
	
        multiBtn.setOnClickListener(multiBtnClick);
        playBtn.setOnClickListener(playBtnClick);
        
        multiBtn.setOnFocusChangeListener(multiBtnFocusListener);
        playBtn.setOnFocusChangeListener(playBtnFocusListener);
	}
	
	/**
	 * Toggles the mode and builds a new adapter, so every cell is inflated again with the layout
	 * of the new mode and checked starts over as all false.
	 */
	private View.OnClickListener multiBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	if (currentMode == IN_NORMAL) {
        		currentMode = IN_CHOOSE;
        	} else {
        		currentMode = IN_NORMAL;
        	}
        	select_list.clear();
            setAdapter();
        }
    };
    
	
	/**
	 * In choose mode with nothing checked, the mode falls back to normal so the album contains
	 * every image; then the local or remote save task runs.
	 */
	private View.OnClickListener playBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	
        	if (currentMode == IN_CHOOSE) {
	        	boolean hasSelected = false;
	        	for (boolean s : checked) {
	        		if (s) {
	        			hasSelected = true;
	        			break;
	        		}
	        	}
	        	if (!hasSelected) {
	        		currentMode = IN_NORMAL;
	        	}
        	}
        	
        	if (isLocal) {
        		LocalSaveAndWatch ltask = new LocalSaveAndWatch();
        		ltask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        	} else {
        		SaveAndWatch task = new SaveAndWatch();
        		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        	}
        }
    };
    
    /**
     * Created during construction on the UI thread, so handleMessage runs there. DownloadThumbs
     * sends an empty message after each thumbnail, and the redraw makes the loader pick up the new
     * file.
     */
    private Handler update_handler = new Handler() {
		// 回應事件
		@Override
		public void handleMessage(Message msg) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();		
			}
		}
	};

    private void setAdapter() {
        adapter = new ImageAdapter();
        ((GridView) listView).setAdapter(adapter);
    }

    /**
     * Passes the whole list and the tapped position to LazyImageViewer, then finishes this
     * activity.
     */
    private void startImagePagerActivity(int position) {
        Intent intent = new Intent(this, LazyImageViewer.class);
        intent.putExtra("payload", imageUrls);
        intent.putExtra("position", position);
        String path = imageUrls[position]; 
        if (!isLocal) {
        	Log.v(tag, "path = " + path);
        	path = path.replace("file://", "");
        	path = path.replace(CyvaToEnv.THUMB_LOCATION_NO_SLASH, CyvaToEnv.CYVATO_URL);
        	path = path.substring(0, path.lastIndexOf("."));
        	Log.v(tag, "path = " + path);
        } else {
        	intent.putExtra("from", "FavoriteActivity");
        }
        intent.putExtra("pic_path", path);
        startActivity(intent);
        finish();
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		if (change == true) {
			stillInThisPage = false;
		} else {
			MPortalMain.checkDevicePass = false;
			stillInThisPage = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if ((MPortalMain.hasDeviceLock == true)
				&& (MPortalMain.checkDevicePass == false)
				&& (stillInThisPage == true)) {
			change = true;
			this.startActivity(new Intent(LazyGridViewer.this, SecurityNo.class));
		} else {
			change = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			// Home Screen
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {

			// If the folder is local, or a ResourceList is already tracked by ViewManager, this
			// just finishes and reveals the earlier screen. Otherwise it opens a new ResourceList
			// at the remote folder.
			if (isLocal || ViewManager.contains("ResourceList")) {
				finish();
			} else {
				// Back
				Intent intent = new Intent();
				// Removing the thumbnail root from dir_path leaves the folder path; for example
				// "<THUMB_LOCATION_NO_SLASH>/a/" gives "/a/". A bare "/" means the top folder and
				// is sent as "/dav/webdav.php".
				String target = dir_path.replace(CyvaToEnv.THUMB_LOCATION_NO_SLASH, "");
				if ("/".equals(target)) {
					target = "/dav/webdav.php";
				}
				Uri uri = Uri.parse(target);
				intent.setData(uri);
				intent.setClass(LazyGridViewer.this, ResourceList.class);
				startActivity(intent);
				finish();
			}

		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * Writes the chosen remote images as a JSON array into sd_path plus a timestamp plus ".album",
	 * then opens LazyAlbumViewer on that file. filePath, path and time are fields so that
	 * onPostExecute can read what doInBackground set. If writing fails, the error is logged and
	 * the viewer is not started.
	 */
	class SaveAndWatch extends AsyncTask<String, String, String> {
		String filePath = "";
		String path = "";
		String time = "";
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg) {

			try {
				filePath = sd_path;
            	File home = new File(filePath);
        		if( ! home.exists() ) {
        			// mkdir creates only the last directory level, not missing parents.
        			home.mkdir();
        		}
        		
        		Time t = new Time();
        		t.setToNow();
        		// The timestamp has second resolution; if a file with that name already exists,
        		// the write below is skipped and the existing file is used.
        		time = t.format("%Y-%m-%d-%H-%M-%S");
        		String filename = time + ".album";
        		
        		JSONArray array = new JSONArray();
        		if (currentMode == IN_CHOOSE) {
        			Log.d(tag, "選取模式");
        			for (int i = 0; i < checked.length; i++) {
            			if (checked[i]) {
            				String temp = imageUrls[i].replace("file://", "");
            				Log.i(tag, "SaveAndWatch temp init: " + temp);
            				temp = temp.substring(0, temp.lastIndexOf("."));
            				Log.i(tag, "SaveAndWatch temp sub: " + temp);
            				String remote_path = temp.replace(CyvaToEnv.THUMB_LOCATION_NO_SLASH, CyvaToEnv.CYVATO_URL);
            				Log.i(tag, "SaveAndWatch remote_path: " + remote_path);
            				String local_path = remote_path;
            				Log.i(tag, "SaveAndWatch local_path init: " + local_path);
            				local_path = local_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.CYVATO_LOCAL_CACHE);
            				Log.i(tag, "SaveAndWatch local_path final: " + local_path);
            				
            				String name = temp.substring(temp.lastIndexOf("/") + 1, temp.length());
            				Log.d(tag, "SaveAndWatch name = " + name);
            				
                    		JSONObject object = new JSONObject();
                    		object.put("remote_path", remote_path);
                    		object.put("local_path", local_path);
                    		// abs_path always holds the same value as remote_path.
                    		object.put("abs_path", remote_path);
                    		object.put("text", name);
                    		array.put(object);
            			}
                    }
        		} else {
        			Log.d(tag, "普通模式");
        			// Normal mode applies the same mapping to every entry, in grid order.
        			for (int i = 0; i < imageUrls.length; i++) {
            				String temp = imageUrls[i].replace("file://", "");
            				temp = temp.substring(0, temp.lastIndexOf("."));
            				String remote_path = temp.replace(CyvaToEnv.THUMB_LOCATION_NO_SLASH, CyvaToEnv.CYVATO_URL);
            				String local_path = remote_path;
            				local_path = local_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.CYVATO_LOCAL_CACHE);  	
            				String name = temp.substring(temp.lastIndexOf("/") + 1, temp.length());
            				Log.d(tag, "name = " + name);
                    		
                    		JSONObject object = new JSONObject();
                    		object.put("remote_path", remote_path);
                    		object.put("local_path", local_path);
                    		object.put("abs_path", remote_path);
                    		object.put("text", name);
                    		array.put(object);
            			}
                	}
        		path = filePath + filename; 
            
            	String charset = "UTF-8";
            	int buffer_size = 8192;
        		File file = new File(path);
        		if (!file.exists()) {
        			FileOutputStream out = new FileOutputStream(path);					
        			OutputStreamWriter osw = new OutputStreamWriter(out, charset);
        			BufferedWriter bw = new BufferedWriter(osw, buffer_size);
        			
        			String rawData = array.toString();
        			out.write(rawData.getBytes());
					
					out.close();
					bw.close();
        		}
			} catch (Exception e) {
				Log.w(tag, "寫入失敗, " + e.getMessage());
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {	
			Intent intent = new Intent();
        	Bundle bundle = new Bundle();
        	File album = new File(path);
        	if (!album.exists() || album.length() == 0) {
        		return;
        	}
        	// folder_path is sd_path plus the same timestamp as the .album file, ending in "/";
        	// dir_path lets the viewer return to this folder.
        	bundle.putString("folder_path", filePath + time + "/");
        	bundle.putString("list_filepath", path);
        	bundle.putString("dir_path", dir_path);
        	intent.putExtras(bundle);
        	intent.setClass(LazyGridViewer.this, LazyAlbumViewer.class);
        	startActivity(intent);
        	finish();
		}
	}
	
	class LocalSaveAndWatch extends AsyncTask<String, String, String> {
		String filePath = "";
		String path = "";
		String time = "";
		String pic_path = "";
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg) {

			try {
				filePath = sd_path;
            	File home = new File(filePath);
        		if( ! home.exists() ) {
        			home.mkdir();
        		}
        		
        		Time t = new Time();
        		t.setToNow();
        		time = t.format("%Y-%m-%d-%H-%M-%S");
        		String filename = time + ".album";
        		
        		JSONArray array = new JSONArray();
        		if (currentMode == IN_CHOOSE) {
        			Log.d(tag, "選取模式");
        			// toInit makes sure only the first checked index becomes pic_path.
        			boolean toInit = true;
        			for (int i = 0; i < checked.length; i++) {
            			if (checked[i]) {
            				String local_path = imageUrls[i];
            				Log.i(tag, "LocalSaveAndWatch local_path: " + local_path);
                    		if (toInit) {
            					pic_path = local_path;
            					toInit = false;
            				}	
                    		JSONObject object = new JSONObject();
                    		object.put("local_path", local_path);
                    		array.put(object);
            			}
                    }
        		} else {
        			Log.d(tag, "普通模式");
        			for (int i = 0; i < imageUrls.length; i++) {
        				String local_path = imageUrls[i];
        				// In normal mode index 0 is the first image; with an empty list pic_path
        				// stays "".
        				if (i == 0) {
        					pic_path = local_path;
        				}	
                		JSONObject object = new JSONObject();
                		object.put("local_path", local_path);
                		array.put(object);
                	}
        		}
        		
        		path = filePath + filename;
        		
        		String charset = "UTF-8";
            	int buffer_size = 8192;
        		File file = new File(path);
        		if (!file.exists()) {
        			FileOutputStream out = new FileOutputStream(path);					
        			OutputStreamWriter osw = new OutputStreamWriter(out, charset);
        			BufferedWriter bw = new BufferedWriter(osw, buffer_size);
        			
        			String rawData = array.toString();
        			out.write(rawData.getBytes());
					
					out.close();
					bw.close();
        		}
			} catch (Exception e) {
				Log.w(tag, "寫入失敗, " + e.getMessage());
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			Intent intent = new Intent();
        	Bundle bundle = new Bundle();
        	bundle.putString("folder_path", filePath + time + "/");
        	bundle.putString("list_filepath", path);
        	File album = new File(path);
        	if (!album.exists() || album.length() == 0) {
        		return;
        	}
        	bundle.putString("pic_path", pic_path);
        	bundle.putString("from", "FavoriteActivity");
        	intent.putExtras(bundle);
        	intent.setClass(LazyGridViewer.this, LazyAlbumViewer.class);
        	startActivity(intent);
        	finish();
		}
	}
	
	/**
	 * Shows a progress dialog, collects the image files of the local folder on a worker thread,
	 * then builds the adapter. The two true arguments make the dialog indeterminate and
	 * cancelable.
	 */
	class LocalFetchTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(LazyGridViewer.this, "",
					getResources().getString(R.string.msg_progress_loading), true,
					true);
		}

		@Override
		protected String doInBackground(String... arg) {
			Log.v(tag, "dir_path = " + dir_path);
			File home = new File(dir_path.replace("file://", ""));
			Log.v(tag, "home = " + home);
			if( ! home.exists() ) {
    			home.mkdir();
    		}
			
			ArrayList<String> filePathList = new ArrayList<String>();
			File[] fileList = home.listFiles();
			// listFiles returns null when the path is not a readable directory; in that case
			// imageUrls is left as fetch_image set it.
			if (fileList != null) {
				Log.i("AAA", "filelist length: " + fileList.length);
				for (File s : fileList) {
					String filename = s.getAbsolutePath();
					Log.i("AAA", "filename: " + filename);
					String filetype = FileUtils.getExtension(s.getName());
					filetype = filetype.toLowerCase();
					Log.i("AAA", "filetype: " + filetype);
					// Files are kept only when their lower-cased extension maps to the image icon,
					// the same test used elsewhere to tell images apart.
					if (IconParser
							.file_Icon(filetype) == R.drawable.image) {
						filePathList.add(filename);
					}
				}
				
				// imageUrls is replaced by the images found, even when there are none.
				imageUrls = new String[filePathList.size()];
				if (filePathList.size() > 0) {
					for (int i = 0; i < filePathList.size(); i++) {
						imageUrls[i] = filePathList.get(i);	
						imageUrls[i] = changePath(imageUrls[i]);
						Log.i("AAA", "imageUrls[" + i + "]: " + imageUrls[i]);
					}
				}
			}
			
			Log.d(tag, "length = " + imageUrls.length);
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			// The adapter is built on the UI thread after imageUrls is final, because its
			// constructor sizes checked from it.
			setAdapter();
   		}
	}
    
	private String changePath(String filePath) {
		String s = filePath.substring(filePath.indexOf(CyvaToEnv.FavoriteDir));
		return "file://" + Environment.getExternalStorageDirectory().toString()
				+ "/" + s;
	}
	
	/**
	 * Asks the server through ImageRequest for the folder listing and turns each "image" entry
	 * into the URI of its local thumbnail. It sorts them by modify time, publishes the result to
	 * imageUrls, and afterwards starts DownloadThumbs when fewer thumbnails are cached than the
	 * listing has entries.
	 */
	class FetchTask extends AsyncTask<String, String, String> {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		ArrayList<String> path_list = new ArrayList<String>();
		ArrayList<HashMap<String, Object>> sort_list = new ArrayList<HashMap<String, Object>>();

		JSONArray array = new JSONArray();
		/**
		 * Number of files in the thumbnail folder that pass ImageFilter; compared with
		 * array.length() in onPostExecute.
		 */
		int amount = 0;
		
		/**
		 * Parses the server's modifyTime text; a task-local instance keeps it to one thread.
		 */
		SimpleDateFormat thumb_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(LazyGridViewer.this, "",
					getResources().getString(R.string.msg_progress_loading), true,
					true);
		}

		@Override
		protected String doInBackground(String... arg) {
			Log.v(tag, "FetchTask dir_path = " + dir_path);
			File home = new File(dir_path);
			if( ! home.exists() ) {
    			home.mkdirs();
    		}
			
			//取得使用者瀏覽路徑(絕對路徑)
			String target = remote_dir_path.replace(CyvaToEnv.CYVATO_URL, "");
			array = CM4allAPI.getInstance().ImageRequest(SystemAPI.getInstance().getUserId(), target);
			// Counted before any download starts, so it reflects only thumbnails already on disk.
			amount = home.listFiles(filter).length;
			Log.d(tag, "FetchTask amount = " + amount);
			Log.d(tag, "FetchTask list size = " + array.length());
			Log.v(tag, "FetchTask array = " + array.toString());
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject object = array.getJSONObject(i);
					String type = object.getString("type");
					// Non-image entries are skipped here, but array.length() in onPostExecute
					// still counts them.
					if ("image".equals(type)) {
						String path = object.getString("path");
						String date = object.getString("modifyTime");
						Log.d(tag, "FetchTask time = " + date);
						// If parsing fails, time stays 0 and that entry sorts as the oldest.
						long time = 0;
						try {
							Date remote = new Date();
							remote = thumb_sdf.parse(date);
							time = remote.getTime();
						} catch (Exception e) {
							Log.w(tag, "FetchTask convert date failed, " + e.getMessage());
						}
						//作業系統底下的絕對路徑
						try {
							int index = path.lastIndexOf("/");
							String sub_path = path.substring(index + 1, path.length());
							path = dir_path + sub_path;
						} catch (Exception k) {
							Log.w(tag, "FetchTask 轉換實體路徑失敗, " + k.getMessage());
						}
						//縮圖端點
						path = "file://" + path + ".jpg";
						
						path_list.add(path);
	                
	                    // The map uses the keys FileInfoListComparator expects: itemAbsPath,
	                    // itemType (false here) and itemPreciseTime.
	                    HashMap<String, Object> res = new HashMap<String, Object>();
	                    res.put("itemAbsPath", path);
	                    res.put("itemType", false);
	                    res.put("itemPreciseTime", time);
	                    sort_list.add(res);
					}
				} catch (Exception e) {
					Log.w(tag, "FetchTask 取得 JSON 物件失敗, " + e.getMessage());
				}
			}
			
			FileInfoListComparator sorter = new FileInfoListComparator.SortByTime();
            Collections.sort(sort_list, sorter);
            
            // path_list is cleared and rebuilt from sort_list in the reverse of the order that
            // SortByTime produces.
            path_list.clear();
            	
            for (int i = sort_list.size() - 1; i >= 0; i--) {
            	HashMap<String, Object> res = sort_list.get(i);
            	String path = res.get("itemAbsPath") + "";
            	path_list.add(path);
            	String time = res.get("itemPreciseTime") + "";
            }
		
			// Assigned on the worker thread; onPostExecute runs after this returns, so the adapter
			// sees the finished array.
			imageUrls = path_list.toArray(new String[path_list.size()]);
			Log.d(tag, "length = " + imageUrls.length);
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			setAdapter();
			
			//計算縮圖
			Log.i(tag, "FetchTask 缺縮圖？");
			// Fewer cached thumbnails than listed entries triggers a download for the folder,
			// passed as a path relative to CYVATO_URL.
			if (amount < array.length()) {
				Log.w(tag, "FetchTask 缺縮圖, 下載");
				DownloadThumbs task = new DownloadThumbs();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, remote_dir_path.replace(CyvaToEnv.CYVATO_URL, ""));
			} else {
				Log.i(tag, "FetchTask 不缺");
			}
   		}
	}
	
	
	/**
	 * Logs in over WebDAV with the site credentials, lists the remote folder, and downloads the
	 * thumbnail for each image or video (excluding tif) whose local copy is missing or not newer
	 * than the remote time. It signals update_handler after each file so the grid refreshes bit by
	 * bit.
	 */
	class DownloadThumbs extends AsyncTask<String, String, String> {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg) {
			//檢查傳入的路徑有無 /dav/webdav.php這個取得指定帳號路徑的前綴
			String target = arg[0];
			// The listing call needs the "/dav/webdav.php" prefix; it is added only when the path
			// does not already contain it.
			if (target.lastIndexOf("/dav/webdav.php") == -1) {
				target = "/dav/webdav.php" + target;
			}
			
			String path = arg[0];
			
			WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL,
					CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
			boolean result = mani.login();
			
			if (result) {
                //取得cm4all 指定的路徑
                if (list != null) {
                    if (path.lastIndexOf("/dav/webdav.php/") == -1) {
    					path = "/dav/webdav.php/" + path;
    				}
                    try {
                        // "%20" is turned back into spaces before listing. If listing throws, list
                        // stays the empty list it started as, and the loop below does nothing.
                        list = mani.list(target.replace("%20", " "), CyvaToEnv.CYVATO_LOCAL_DIR).getFileInfoListByMap();
                    } catch (Exception e) {
                    	Log.w(tag, "取得列表失敗, " + e.getMessage());
					}
                    Log.v(tag, "list size = " + list.size());
                    for (HashMap<String, Object> res : list) {
                    	String name = res.get("itemText").toString();
                    	String ext = FileUtils.getExtension(name);
                    	ext = ext.toLowerCase();
                    	if ((IconParser
            					.file_Icon(ext) == R.drawable.image
            					|| IconParser
            					.file_Icon(ext) == R.drawable.video)
            					&& !"tif".equals(ext)) {

                    		// Remote file URL, for example "<CYVATO_URL>/a/p.png" built from an
                    		// itemPath of "/dav/webdav.php/a/p.png".
                    		String file_path = CyvaToEnv.CYVATO_URL + 
                    				res.get("itemPath").toString().replace("/dav/webdav.php", "");
                    		
                			// Removing the file name leaves the folder; it is mapped to the local
                			// thumbnail folder and created with any missing parents.
                			String temp = file_path.replace(name, "");
                			temp = temp.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH);
                			Log.d(tag, "temp= " + temp);
                			File file = new File(temp);
                			if( ! file.exists() ) {  //建立檔案路徑
                				file.mkdirs();
                			}
                			
                			String extra_ext = ".jpg";
                			file_path = file_path + extra_ext;
                			File file1 = new File(file_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH));
                			// File.lastModified returns 0 for a missing file, so a thumbnail that
                			// is not there yet dates from the epoch and is always downloaded.
                			Date local_time = new Date(file1.lastModified());
                			
                			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                			String test = res.get("itemTime")+"";
                			Date remote_time = new Date();
                			try {
                				// If itemTime fails to parse, remote_time stays at the current
                				// time, so the thumbnail is downloaded unless the local copy is
                				// dated in the future.
                				remote_time = sdf.parse(test);
                			} catch (ParseException e) {
                				Log.w(tag, "remote time parse failed.");
                			}
                	    	
                	    	if (!local_time.after(remote_time)) {
                	    		try {
                	    			Log.v(tag, "下載 " + name);
                	    			// Thumbnails are fetched from a ".thumbs" subfolder:
                	    			// "<CYVATO_URL>/a/p.png.jpg" becomes
                	    			// "<CYVATO_URL>/a/.thumbs/p.png.jpg". The destination is the
                	    			// thumbnail root plus the folder argument.
                	    			file_path = file_path.replace(name, ".thumbs/" + name);
                	    			mani.download_thumb(file_path, CyvaToEnv.THUMB_LOCATION_NO_SLASH + arg[0], false);
    							
                	    			update_handler.sendEmptyMessage(0);
                	    		} catch (CyvaToFileNotFoundException e) {
                	    			Log.w(tag, "download thumbs error1 : " + e.getMessage());
                	    		} catch (SocketException e) {
                	    			Log.w(tag, "download thumbs error2 : " + e.getMessage());
                	    		} catch (ErrorURLException e) {
                	    			Log.w(tag, "download thumbs error3 : " + e.getMessage());
                	    		} catch (CyvaToIOException e) {
                	    			Log.w(tag, "download thumbs error4 : " + e.getMessage());
                	    		}
                	    	}
                    	}
                    }
                    return null;
                }
				Log.w(tag, "download thumbs, failed at login manipulate...");
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			
		}
	}
    

	/**
	 * Grid adapter over imageUrls; position is the index into imageUrls and checked alike. The
	 * layout of each cell is chosen by currentMode when it is inflated, and a mode change builds a
	 * new adapter, so recycled cells always match the mode.
	 */
	public class ImageAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		private Context context;

		ArrayList<HashMap<String, Object>> checked_list = new ArrayList<HashMap<String, Object>>();

		/**
		 * Allocates checked here, so the adapter must be created only after imageUrls has its
		 * final length.
		 */
		public ImageAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			checked = new boolean[imageUrls.length];
		}

		@Override
		public int getCount() {
			return imageUrls.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the URI; callers index imageUrls themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// The holder pattern lets a recycled cell skip findViewById. Only the choose-mode
			// layout has a checkbox, so holder.checkbox is null in normal mode.
			if (convertView == null) {
				holder = new ViewHolder();
				if (currentMode == IN_CHOOSE) {
					convertView = inflater.inflate(R.layout.grid_viewer_items_ex, null);
					holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
					holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
				} else {
					convertView = inflater.inflate(R.layout.grid_viewer_item_ex, null);
					holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
				}
				convertView.setTag(holder);
			} else {
                holder = (ViewHolder) convertView.getTag();
			}
			
			// Ids are set on every bind because recycled cells move between positions; the
			// checkbox listener reads its id to find which flag to flip.
			holder.imageview.setId(position);
			
			if (currentMode == IN_CHOOSE) {
				holder.checkbox.setId(position);
				// The click flips checked[id] and calls setChecked, so the box always shows the
				// stored flag, whatever toggle the click itself made.
				holder.checkbox.setOnClickListener(new View.OnClickListener() {
	            	@Override
	            	public void onClick(View v) {
	            		CheckBox cb = (CheckBox) v;
	            		int id = cb.getId();
	            		if (checked[id]) {
	            			cb.setChecked(false);
	            			checked[id] = false;		
	            		} else {
	            			cb.setChecked(true);
	            			checked[id] = true;
	            		}
	            	}
	            });
		        
		        // Restores the stored state so a recycled checkbox does not show the tick of
		        // another position.
		        holder.checkbox.setChecked(checked[position]);
			}
			
			// Loads in the background using options: ic_stub while loading and on failure, and
			// ic_empty for an empty URI.
			imageLoader.displayImage(imageUrls[position], holder.imageview, options);
			holder.id = position;
			
			return convertView;
		}
		
		class ViewHolder {
			CheckBox checkbox;
			ImageView imageview;
			int id;
		}
		
	}

    
    /**
     * Limits decoded images in memory and on disk to 720x1280, with disk copies stored as JPEG at
     * quality 80. Any earlier loader is destroyed before init, so this configuration is the one in
     * effect. RGB_565 uses 2 bytes per pixel instead of 4.
     */
    private void setConfig() {
        
    	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .memoryCacheExtraOptions(720, 1280)
                        // max width, max height
                .discCacheExtraOptions(720, 1280, null)
                .build();
    	if (imageLoader.isInited()) {
    		imageLoader.destroy();
    	}
        ImageLoader.getInstance().init(config);
        
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_stub).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }
    
    /**
     * Removes the last extension and then tests the extension that remains, which matches cached
     * thumbnails named like "p.png.jpg": it strips to "p.png", and "png" must map to the image
     * icon.
     */
    public class ImageFilter implements FilenameFilter {
	   	 @Override
	   	 public boolean accept(File dir, String filename) {
	   		 boolean result = false;
			 int index = filename.lastIndexOf(".");
			 if (index != -1) {
				 try {
					 filename = filename.substring(0, index);	
				 } catch (Exception e) {
					 Log.w(tag, "filename = " + filename);
					 Log.w(tag, "image check failed at filting, " + e.getMessage());
					 return result;
				 }
			 }
			 
			 String ext = FileUtils.getExtension(filename);
			 if (IconParser.file_Icon(ext) == R.drawable.image) {
				 result = true;
			 }
	   		 
	   	     return result;
	   	 }
   	}

	/**
	 * Swaps in the white icon while the button has focus (for example from a D-pad) and restores
	 * the normal one when focus leaves.
	 */
	private View.OnFocusChangeListener multiBtnFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				multiBtn.setImageResource(R.drawable.mutidata_white);
			} else {
				multiBtn.setImageResource(R.drawable.mutidata);
			}
		}
	};
	
	/**
	 * Same focus highlighting for the play button, using the selected and normal play icons.
	 */
	private View.OnFocusChangeListener playBtnFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				playBtn.setImageResource(R.drawable.pic_play_btn_select);
			} else {
				playBtn.setImageResource(R.drawable.pic_play_btn);
			}
		}
	};
	
}
