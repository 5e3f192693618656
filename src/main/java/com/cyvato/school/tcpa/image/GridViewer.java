/*
 * Shows a grid of cached image thumbnails for one remote folder and leads on to the single-image
 * viewer, a slideshow or the folder list. onResume runs GetImageList, which lists the local
 * thumbnail folder (starting DownloadThumbs in parallel when fewer thumbnails exist than the
 * server reports), fills pic_list and then sets the adapter and listeners on the UI thread. The
 * static currentMode switches between plain viewing and checkbox selection, and select_list holds
 * the checked entries. The play button runs SaveAndWatch, which writes the chosen entries to a
 * JSON ".album" file and opens AlbumViewer. Each item map carries LOCAL_PATH, REMOTE_PATH,
 * itemText, itemType and itemAbsPath.
 */
package com.cyvato.school.tcpa.image;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.ResourceList;
import com.cyvato.school.tcpa.environment.SiteEnum;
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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridViewer extends Activity {
	
	private static final int IN_NORMAL = 1;
	private static final int IN_CHOOSE = 2;
	
	/**
	 * Static, so every instance shares it; onResume puts it back to IN_NORMAL each time the screen
	 * comes forward.
	 */
	private static int currentMode = IN_NORMAL;
	private static final String sd_path = CyvaToEnv.CACHE_DIR_PATH;
	
	ProgressDialog pd;
	private GridView gv = null;
	private GridAdapter adapter = null;
	private ImageButton multiBtn = null;
	private ImageButton playBtn = null;
	
	private String tag = "GridViewer";
	private String dir_path = "";
	/**
	 * Replaced as a whole by GetImageList on its background thread, then read on the UI thread in
	 * setAdapter and by SaveAndWatch.
	 */
	private ArrayList<HashMap<String, Object>> pic_list = new ArrayList<HashMap<String, Object>>();
	private String remote_dir_path = "";
	
	/**
	 * Holds the same map objects as pic_list; contains and remove go by HashMap.equals, so
	 * membership is by content.
	 */
	private ArrayList<HashMap<String, Object>> select_list = new ArrayList<HashMap<String, Object>>();
	
	private View.OnClickListener multiBtnClick = new View.OnClickListener(){
		public void onClick(View V){
			if(currentMode == IN_NORMAL){
				currentMode = IN_CHOOSE;
			}else{
				currentMode = IN_NORMAL;
			}
			// Selections never carry over between modes; a fresh adapter makes getView run again
			// and choose the item layout for the new mode.
			select_list.clear();
			setAdapter();
		}
	};
	
	private View.OnClickListener playBtnClick = new View.OnClickListener(){
		public void onClick(View V){
			/* 
			 * 開始輪播，把要輪播的 item 內容寫入暫存檔，
			 * 格式為 JSONArray，結構為：
			 * 
			 * 	[{
			 * 		"remote_path" : "",		== 檔案 url
			 * 		"local_path" : "",		== 檔案儲存的位置
			 * 		"abs_path" : "",
			 * 		"text" : "", 			== 檔案名稱
			 * },
			 * 	...]
			 */
			
			SaveAndWatch task = new SaveAndWatch();
			// The single argument is ignored by SaveAndWatch.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
			
		}
	};
	
	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onCreate(Bundle savendInstanceState){
		super.onCreate(savendInstanceState);
		// A custom title must be requested before setContentView, and setFeatureInt can only
		// follow it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		Bundle bundle = this.getIntent().getExtras();
		if(!"".equals(bundle)){
			remote_dir_path = bundle.getString("dir_path");
			dir_path = remote_dir_path;
			
			// Turns the remote folder URL into its local thumbnail folder by swapping the
			// CYVATO_URL prefix for THUMB_LOCATION_NO_SLASH; onKeyDown and GetImageList rely on
			// this mapping.
			dir_path = dir_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH);
			
			Log.v(tag, "remote_dir_path = " + remote_dir_path);
			Log.v(tag, "dir_path = " + dir_path);
		}
		
		setContentView(R.layout.grid_viewer);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.grid_title);
		
		findviews();
	}
	
	private void findviews(){
		gv = (GridView)findViewById(R.id.gridview);
		multiBtn = (ImageButton)findViewById(R.id.multiBtn);
		playBtn = (ImageButton)findViewById(R.id.playBtn);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		currentMode = IN_NORMAL;
		
		GetImageList task = new GetImageList();
    	// Runs again on every resume, so the grid is rebuilt from disk each time the screen
    	// returns.
    	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
	}
	
	private void setAdapter(){
		adapter = new GridAdapter(GridViewer.this, pic_list);
		gv.setAdapter(adapter);
		// setAdapter is called again on every mode switch, so the item listener is set again with
		// it.
		gv.setOnItemClickListener(gvItemClickListener);
	}
	
	private void setListener(){
		// Attached only after GetImageList ends, so the buttons do nothing until the first list is
		// shown.
		multiBtn.setOnClickListener(multiBtnClick);
		
		playBtn.setOnClickListener(playBtnClick);
		playBtn.setOnFocusChangeListener(playBtnFocusListener);
		multiBtn.setOnFocusChangeListener(multiBtnFocusListener);
	}
	
	private View.OnFocusChangeListener multiBtnFocusListener = new View.OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				multiBtn.setImageResource(R.drawable.mutidata_white);
			}else{
				multiBtn.setImageResource(R.drawable.mutidata);
			}
			
		}
	};
	
	private View.OnFocusChangeListener playBtnFocusListener = new View.OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				playBtn.setImageResource(R.drawable.pic_play_btn_select);
			}else{
				playBtn.setImageResource(R.drawable.pic_play_btn);
			}
			
		}
	};
	
	private AdapterView.OnItemClickListener gvItemClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			
			HashMap<String, Object> res = (HashMap<String, Object>)((Adapter)parent.getAdapter()).getItem(position);
			String s = "" + res.get("itemText");
			String remotePath = "" + res.get("REMOTE_PATH");
			
			// In selection mode a tap on the tile does nothing; only the checkbox changes
			// select_list.
			if(currentMode==IN_NORMAL){
				
				changeMode(remotePath);
			}
		}
	};
	
	/**
	 * Closes this screen and opens ImageViewer with the tapped image's remote path and "from" set
	 * to "GridViewer".
	 */
	private void changeMode(String remotePath){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		
		bundle.putString("from", "GridViewer");
		bundle.putString("pic_path", remotePath);
		intent.putExtras(bundle);
		
		intent.setClass(GridViewer.this, ImageViewer.class);
		finish();
		startActivity(intent);
	}
	
	/**
	 * Wraps pic_list directly, so later changes to that list show up only when a new adapter is
	 * set.
	 */
	public class GridAdapter extends BaseAdapter{
		private Context context;
		private LayoutInflater inflater;
		private ArrayList<HashMap<String, Object>> list;
		
		public GridAdapter(Context c, ArrayList<HashMap<String, Object>> mList) {
			context = c;
			list = mList;
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position; 
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			
			// A recycled view is reused as is, so the layout picked here holds only for newly
			// inflated views.
			if(convertView == null){
				if(currentMode == IN_NORMAL){
					v = inflater.inflate(R.layout.grid_viewer_item, parent, false);
				}else{
					v = inflater.inflate(R.layout.grid_viewer_items, parent, false);
				}
			}else{
				v = convertView;
			}
			
			ImageView iv = (ImageView)v.findViewById(R.id.thumbImage);
			
			HashMap<String, Object> res = (HashMap<String, Object>)list.get(position);
			String path = "" + res.get("LOCAL_PATH");
			
			// Decodes each thumbnail at a power-of-two or multiple-of-eight sample size from
			// getScale, on the UI thread, every time a cell is bound.
			BitmapFactory.Options opts = getScale(path);
			Bitmap bm = BitmapFactory.decodeFile(path, opts);
			
			iv.setImageBitmap(bm);
			
			if(currentMode == IN_CHOOSE){
				CheckBox cb = (CheckBox)v.findViewById(R.id.itemCheckBox);
				// A new listener is set on every bind, so a recycled checkbox always acts on the
				// entry now shown in it.
				cb.setOnClickListener(new View.OnClickListener()
			    {
					@Override
					public void onClick(View v) {
						Log.v(tag, "onclick");
						String path = "" + res.get("REMOTE_PATH");
			        	if(select_list.contains(res)){
			        		Log.v(tag, "remove " + path);
			        		select_list.remove(res);
			        	}else{
			        		Log.v(tag, "add " + path);
			        		select_list.add(res);
			        	}
					}
			    });
			
				// Checked state is set from select_list on each bind, because recycled views keep
				// the previous item's state.
				if(select_list.contains(res)){
					cb.setChecked(true);
				}else{
					cb.setChecked(false);
				}
			}
			
			return v;
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		Log.d(tag, "onPause");
		
		// Recycles the bitmaps held by the grid's child views; any child that fails to cast or is
		// absent throws, and that is logged and the loop goes on.
		int count = gv.getCount();
		for(int i=0; i<count; i++){
			try{
				ImageView iv = (ImageView)gv.getChildAt(i);
				BitmapDrawable bd = (BitmapDrawable)iv.getDrawable(); 
				if(bd != null){
					Bitmap bm = bd.getBitmap();
					if(bm != null && bm.isRecycled() == false){
						bm.recycle();
					}
				}
			}
			catch(Exception e){
				Log.w(tag, "failed to recycle bitmap, " + e.getMessage());
			}
		}
		System.gc();
		Log.v(tag, "gc complete");
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		
		boolean ret = true;
		
		// Both keys are consumed here (ret stays true), so the default handling never runs for
		// them.
		if (keyCode == KeyEvent.KEYCODE_HOME)
		{
			Intent MyIntent = new Intent();
			MyIntent.setAction(Intent.ACTION_MAIN);
			MyIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(MyIntent);
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
				Thread r = new Thread(new Runnable() {
					
					@Override
					public void run() {
						Intent intent = new Intent();
						String target = "";
						
						// Reverses the onCreate mapping to get the server-relative folder path; a
						// bare "/" becomes the WebDAV root "/dav/webdav.php" before ResourceList
						// opens on it.
						target = dir_path.replace(CyvaToEnv.THUMB_LOCATION_NO_SLASH, "");
						
						if("/".equals(target)) 
							target = "/dav/webdav.php";
			    		
						Uri uri = Uri.parse(target);
			            intent.setData(uri);
			            intent.setClass(GridViewer.this, ResourceList.class);
			            finish();
			            startActivity(intent);
					}
				});
				r.start();
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
	
	/**
	 * Sizes up to 8 round up to a power of two and larger ones to a multiple of 8. Example: an
	 * initial size of 3 gives 1, 2, 4 and returns 4; an initial size of 10 gives (10+7)/8*8 = 16.
	 */
	public static int computeSampleSize(
	        BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
	    int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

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
	 * A value of -1 turns off a limit. lowerBound is the smallest factor that brings w*h under
	 * maxNumOfPixels, and upperBound the largest that keeps both sides at least minSideLength.
	 * With only a pixel cap, lowerBound is returned.
	 */
	private static int computeInitialSampleSize(
	        BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
	    double w = options.outWidth;
	    double h = options.outHeight;

	    int lowerBound = (maxNumOfPixels == -1) ? 1 :
	            (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
	    int upperBound = (minSideLength == -1) ? 128 :
	            (int) Math.min(Math.floor(w / minSideLength),
	            Math.floor(h / minSideLength));

	    if (upperBound >= lowerBound) {
	        if (maxNumOfPixels == -1 && minSideLength == -1) {
	            return 1;
	        } else if (minSideLength == -1) {
	            return lowerBound;
	        } else {
	            return upperBound;
	        }
	    }

	    return lowerBound;
	}
	
	/**
	 * Reads only the image bounds, then asks for a factor that keeps the decoded image under
	 * 48*48*1000 = 2,304,000 pixels. Example: a 4000x3000 file gives
	 * ceil(sqrt(12,000,000/2,304,000)) = 3, rounded to 4. A file that isn't there keeps scale 1.
	 */
	private BitmapFactory.Options getScale(String path){
		BitmapFactory.Options opts = new BitmapFactory.Options();
		
		int scale = 1;
		
		File file = new File(path);
		if(file.exists()){
			opts.inJustDecodeBounds = true;
			
			BitmapFactory.decodeFile(path, opts);
			
			scale = computeSampleSize(opts
					  , -1, 48 * 48 * 1000);
		}
		
		// A fresh Options is returned so inJustDecodeBounds is false and the caller's decode gives
		// back real pixels.
		BitmapFactory.Options opts1 = new BitmapFactory.Options();
		opts1.inSampleSize = scale;
		
		return opts1;
	}
	
	/**
	 * Thumbnails are stored as the original name plus an extra extension, so the last extension is
	 * cut off and the one before it is checked. Example: "photo.png.jpg" becomes "photo.png",
	 * whose "png" must map to the image icon.
	 */
	public class ImageFilter implements FilenameFilter
	{
		@Override
		public boolean accept(File a_dir, String a_name) {
			
			String ext = "";
			int dotLocation = a_name.lastIndexOf(".");
			boolean ret = false;
			
			if(dotLocation != -1){
				try{
					a_name = a_name.substring(0, dotLocation);
				}
				catch(Exception e){
					Log.w(tag, "filename = " + a_name);
					Log.w(tag, "image check failed at filting, "+e.getMessage());
					return ret;
				}
			}	
			
			ext = FileUtils.getExtension(a_name);
			
			if(IconParser.file_Icon(ext) == R.drawable.image)
				ret = true;
			
			return ret;
		}
		
	}
	
	class DownloadThumbs extends AsyncTask<String, String, String> {
		
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		
		@Override 
        protected void onPreExecute(){
		}
		
		@Override
	    protected String doInBackground(String... arg) { // 開執行緒執行工作
			
			// arg[0] is the folder path with CYVATO_URL removed; the list call needs it under the
			// "/dav/webdav.php" prefix.
			String target = arg[0];
			if (target.lastIndexOf("/dav/webdav.php") == -1)
				target = "/dav/webdav.php" + target;
			
			boolean result;
			String path = arg[0];
			
			// Logs in with the stored site credentials; if login fails nothing is downloaded.
			WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL,
					CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);

			result = mani.login();

			if (result)
			{
				if (list != null)
				{
					String temp_dir = "";
					if (path.lastIndexOf("/dav/webdav.php/") == -1)
						temp_dir = "/dav/webdav.php/" + path;
				
					//目錄中的項目
					try {
						// If listing throws, list stays the empty list from the field, so the loop
						// below does nothing.
						list = mani.list(target.replace("%20", " "),CyvaToEnv.CYVATO_LOCAL_DIR).getFileInfoListByMap();
					} catch (Exception e){
						Log.w(tag, "取得列表失敗, " + e.getMessage());
					}
					
					Log.v(tag, "list size = " + list.size());
					for (HashMap<String, Object> res : list)
					{
						String name = res.get("itemText").toString();
						String ext = FileUtils.getExtension(name);
						ext = ext.toLowerCase();
						
						// Only entries whose extension maps to the image or video icon get
						// thumbnails; "tif" is excluded below.
						if (IconParser.file_Icon(ext) != R.drawable.image && IconParser.file_Icon(ext) != R.drawable.video) {
						}
						//圖片/影片直接找
						else{
							if (!("tif".equals(ext))) {
								String file_path = CyvaToEnv.CYVATO_URL + res.get("itemPath").toString().replace("/dav/webdav.php", "");
		
								String temp = "";
								temp = file_path.replace(name, "");
								// Builds the local folder the thumbnail goes into by taking the
								// file name out of the remote URL and swapping the URL prefix for
								// the thumbnail root; it is created when missing.
								temp = temp.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH);
								
								Log.d(tag, "temp= " + temp);
								
								File file = new File(temp);
								if (!file.exists()) {
									file.mkdirs();
								}
								
								String extra_ext = ".jpg";
								
								file_path += extra_ext;
								// The local thumbnail is the remote path plus ".jpg" under the
								// thumbnail root; for a missing file lastModified is 0, so it
								// always counts as older than the server copy.
								File file1 = new File(file_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH));
								Date local_time = new Date(file1.lastModified());
								
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
								String test = "" + res.get("itemTime");
								Date remote_time = new Date();
								
								try{
									// itemTime is expected as "yyyy/MM/dd HH:mm"; if parsing fails
									// remote_time stays at now, so the thumbnail is fetched unless
									// the local file is dated later than now.
									remote_time = sdf.parse(test);
								}catch(ParseException pe){
									Log.w(tag, "remote time parse failed.");
								}
								
								if (!local_time.after(remote_time)) {
									try{
										Log.v(tag, "下載 " + name);
										
										// Server thumbnails live in a ".thumbs" subfolder beside
										// the file, e.g. ".../dir/a.png.jpg" is fetched as
										// ".../dir/.thumbs/a.png.jpg".
										file_path = file_path.replace(name, ".thumbs"+"/" + name);
										Log.d(tag, "file_path = " + file_path);							
										mani.download_thumb(file_path, CyvaToEnv.THUMB_LOCATION_NO_SLASH+arg[0], false);
									}catch(CyvaToFileNotFoundException fnfe){
										Log.w(tag, "download thumbs error1 : " + fnfe.getMessage());
									}catch(SocketException se){
										Log.w(tag, "download thumbs error2 : " + se.getMessage());
									}catch(ErrorURLException re){
										Log.w(tag, "download thumbs error3 : " + re.getMessage());
									}catch(CyvaToIOException ioe){
										Log.w(tag, "download thumbs error4 : " + ioe.getMessage());
									}
								}
							}
						}
					}
				} else {
					Log.w(tag, "download thumbs, failed at login manipulate...");
				}
			}
			
			return null;
	    }

	    @Override
	    public void onPostExecute(String result) { // 做完doInBackground後，繼續執行的工作
	    	
	    }
	}
	
	//目前只能列出單層目錄的檔案，不能取出子目錄中的檔案
	class GetImageList extends AsyncTask<String, String, String> {
		
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		
		@Override 
        protected void onPreExecute(){
			pd = ProgressDialog.show(GridViewer.this, "", getResources().getString(R.string.imageviewer_dialog_content)); // 處理中動畫
		}
		
		@Override
	    protected String doInBackground(String... arg) { // 開執行緒執行工作
			
			JSONArray js_array;
			File home = new File(dir_path);
			if (!home.exists()){
				home.mkdirs();
			}
			
			js_array = new JSONArray();
			
			String target = remote_dir_path.replace(CyvaToEnv.CYVATO_URL, "");
			js_array = CM4allAPI.getInstance().ImageRequest(
	    			CyvaToSiteInfo.USERNAME, target);
			
			// The comparison uses thumbnails already on disk against the server's image count from
			// CM4allAPI; a shortfall starts DownloadThumbs, which runs in parallel and is not
			// waited for, so this pass shows only files present now.
			int amount = home.listFiles(new ImageFilter()).length;
			
			Log.d(tag, "amount = " + amount);
			Log.d(tag, "list size = " + js_array.length());
			
			if (amount < js_array.length()) {
				Log.w(tag, "缺縮圖, 下載");
				DownloadThumbs task = new DownloadThumbs();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {remote_dir_path.replace(CyvaToEnv.CYVATO_URL, "")});
			}
			
			if (home.listFiles(new ImageFilter()).length > 0) {
				for(File file : home.listFiles(new ImageFilter())){
					
					String filename = file.getName();
					
					try{
						//保留原檔名，去除多餘副檔名
						int index = filename.lastIndexOf(".jpg");
						filename = filename.substring(0, index);
					}
					catch(Exception e){
						Log.w(tag, "取得原檔名失敗, " + e.getMessage());
					}
					
					HashMap<String, Object> res = new HashMap<String, Object>();
					res.put("LOCAL_PATH", file.getPath());
					
					String remote_path = "";
					try{
						remote_path = file.getAbsolutePath();
						remote_path = remote_path.replace(CyvaToEnv.THUMB_LOCATION_NO_SLASH, CyvaToEnv.CYVATO_URL);
						// Maps the thumbnail file back to its remote URL and drops the added
						// ".jpg", e.g. ".../a.png.jpg" becomes ".../a.png".
						remote_path = remote_path.substring(0, remote_path.lastIndexOf("."));
					}
					catch(Exception e){
						Log.w(tag, "cant get canonical path, " + e.getMessage());
					}
					
					res.put("REMOTE_PATH", remote_path);
					
					res.put("itemText", filename);
					res.put("itemType", false);
					res.put("itemAbsPath", remote_path);
					
					list.add(res);
				}
				
				FileInfoListComparator sorter = FileInfoListComparator.getComparator();
				SiteEnum.ListSortType sort = SiteEnum.toSortType(0);
				FileInfoListComparator.setSort(sort);
				// The sort mode is set on the shared comparator before sorting, so it changes what
				// every later use of that comparator sees.
				Collections.sort(list, sorter);
			}
			
			// Assigned even when no thumbnails exist, so the grid is emptied rather than left with
			// the old list.
			pic_list = list;
			
			return null;
	    }

	    @Override
	    public void onPostExecute(String result) { // 做完doInBackground後，繼續執行的工作
	    	if(pd != null){
        		if(pd.isShowing())
        			pd.dismiss();
        	}
	    	
	    	// Runs on the UI thread only after doInBackground has replaced pic_list, so the
	    	// adapter always wraps the new list.
	    	setAdapter();
	    	setListener();
	    	
	    }
	}
	
	//存入暫存檔案
	class SaveAndWatch extends AsyncTask<String, String, String> {
		
		String filePath = "";
		String path = "";
		String time = "";
		
		@Override 
        protected void onPreExecute(){
			
		}
		
		@Override
	    protected String doInBackground(String... arg) { // 開執行緒執行工作
			
			try{
			
				filePath = sd_path;
				
				File home = new File(filePath);
				
				if(!home.exists())
					home.mkdir();
				
				//取得形式化的現在時間，目前使用YYYY-mm-dd-HH-ii-ss形式
				Time t = new Time();
				t.setToNow();
				// The timestamp names both the album file and the local folder prefix for each
				// entry, so one play press gives one matching pair.
				time = t.format("%Y-%m-%d-%H-%M-%S");
				String filename = time + ".album";
				
				JSONArray array = new JSONArray();
				
				// Selection mode writes only the checked entries; an empty selection writes "[]".
				// Normal mode writes every tile in grid order.
				if(currentMode == IN_CHOOSE){
					//選取模式
					
					Log.v(tag, "選取模式");
					Iterator<HashMap<String, Object>> it = select_list.iterator();
					
					while(it.hasNext()){
						HashMap<String, Object> res = it.next();
						String remote_path = "" + res.get("REMOTE_PATH");
						
						String local_path = remote_path;
						// local_path moves the remote URL under sd_path plus the timestamp;
						// AlbumViewer is given that same folder as folder_path.
						local_path = local_path.replace(CyvaToEnv.CYVATO_URL, sd_path+time);
						
						JSONObject object = new JSONObject();
						object.put("remote_path", remote_path);
						object.put("local_path", local_path);
						object.put("abs_path",   "" + res.get("itemAbsPath"));
						object.put("text", "" + res.get("itemText"));
					
						array.put(object);
						
					}
					
				}else{
					//普通模式
					
					Log.v(tag, "普通模式");
					Iterator<HashMap<String, Object>> it = pic_list.iterator();
					
					while(it.hasNext()){
						HashMap<String, Object> res = it.next();
						String remote_path = "" + res.get("REMOTE_PATH");
						
						String local_path = remote_path;
						local_path = local_path.replace(CyvaToEnv.CYVATO_URL, sd_path+time);
						
						JSONObject object = new JSONObject();
						object.put("remote_path", remote_path);
						object.put("local_path",  local_path);
						object.put("abs_path",    "" + res.get("itemAbsPath"));
						object.put("text", "" + res.get("itemText"));
					
						array.put(object);
					}
				}
				
				path = sd_path + filename;
				
				String charset = "UTF-8";
				int buffer_size = 8192;
				
				File file = new File(path);
				// An album file that already exists for this second is not overwritten.
				if(!file.exists()){
					FileOutputStream out = new FileOutputStream(path);
					OutputStreamWriter osw = new OutputStreamWriter(out, charset);
					BufferedWriter bw = new BufferedWriter(osw, buffer_size);
					
					String rawData = array.toString();
					out.write(rawData.getBytes());
					
					out.close();
					bw.close();
				}
			}
			catch(Exception e){
				// Any failure is only logged; onPostExecute then finds no album file and opens
				// nothing.
				Log.w(tag, "寫入失敗");
			}
			return null;
	    }

	    @Override
	    public void onPostExecute(String result) { // 做完doInBackground後，繼續執行的工作
	    	
	    	Intent intent = new Intent();
	    	Bundle bundle = new Bundle();
	    	File album = new File(path);
	    	if (!album.exists() || album.length() == 0) {
	    		return;
	    	}
	    	// Passes the album folder, the JSON list file and the local thumbnail folder, then
	    	// closes this screen.
	    	bundle.putString("folder_path", sd_path + time + "/");
	    	bundle.putString("list_filepath", path);
	    	bundle.putString("dir_path", dir_path);
	    	
	    	intent.putExtras(bundle);
	    	intent.setClass(GridViewer.this, AlbumViewer.class);
	    	finish();
	    	startActivity(intent);
	    }
	}
	
	
}
