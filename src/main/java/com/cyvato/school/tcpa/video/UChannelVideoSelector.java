/*
 * Lists the videos of one classification, taken from the intent's "groupname" extra, and lets the
 * user sort them by newest or most played and filter them by a text search over title and content.
 * GrabData fetches rows through OttAPI on a pool thread and keeps those whose groupname matches.
 * It then sets each row's localPath and starts thumbnail downloads. SearchVideo filters videoInfo
 * into searchVideoInfo in the same way, and inSearchMode decides which of the two lists the
 * scroll, click, sort and rotation handlers read. Thumbnail tasks share a running count capped at
 * 10, write to a ".part" file before renaming it, tag their row with downloadThumbTag and refresh
 * the adapter only when a file was written. onPause and onResume use flags in MPortalMain to open
 * the SecurityNo screen when a device lock is set.
 */
package com.cyvato.school.tcpa.video;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import java.text.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.cyvato.school.tcpa.MPortalMain;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.SecurityNo;
import com.cyvato.school.tcpa.ViewManager;
import com.cyvato.school.tcpa.api.OttAPI;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.util.DeviceUtils;
import com.cyvato.school.tcpa.view.list.VideoListViewAdapterForOTT;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class UChannelVideoSelector extends SherlockActivity {

	/**
	 * Number of thumbnail downloads now running. It is changed only through the synchronized
	 * tryStartThumbTask and endThumbTask, because it is raised from GrabData's pool thread and
	 * from the scroll listener but lowered in onPostExecute on the main thread.
	 */
	private int currentTaskItems=0;
	
	// xml view
	private TextView tv_classfication;
	private Spinner spinner;
	private ListView lv;
	private ImageButton btnBack;
	private ImageButton btnRefresh;
	private EditText etSearch;
	private ImageView ivSearch;
	private ImageButton btnClear;
	
	// Mode string array
	private String[] mode;
	/**
	 * Scratch reference to a row list. The click and rotation handlers point it at the list being
	 * shown, and GrabData uses it to hold the whole fetched list before filtering.
	 */
	private ArrayList<HashMap<String,String>> info;
	
	// progress dialog
	private ProgressDialog dialog;
	
	// image size
	private int imageWidth;
	/**
	 * Kept at 3:4 of imageWidth; for example, a SCREEN_WIDTH of 720 gives a width of 240 and a
	 * height of 180.
	 */
	private int imageHeight;
	
	// Image download info
	String downloadThumbTag="has_download";
	
	private String tag = "UChannelVideoSelector";
	
	// android adapter
	private VideoListViewAdapterForOTT adapter;
	
	// video lists and classification from intent
	private ArrayList<HashMap<String,String>> videoInfo = new ArrayList<HashMap<String,String>>();
	/**
	 * Holds the very same HashMap objects as videoInfo, so a localPath or download tag set through
	 * one list is seen through the other.
	 */
	private ArrayList<HashMap<String,String>> searchVideoInfo = new ArrayList<HashMap<String,String>>();
	/**
	 * Trimmed "groupname" extra. GrabData keeps a row only when its groupname equals this text
	 * exactly.
	 */
	private String classfication = "";
	
	/**
	 * Trimmed, lower-cased query. An empty query matches every row, because String.contains("") is
	 * true.
	 */
	private String searchItem = "";
	
	// flag
	private boolean inSearchMode = false;
	/**
	 * Set in onPause when the user leaves this page without the lock screen being opened; onResume
	 * reads it to decide whether to show the lock screen.
	 */
	private boolean stillInThisPage = false;
	/**
	 * True right after onResume has opened SecurityNo, so that the onPause that follows does not
	 * reset MPortalMain.checkDevicePass.
	 */
	private boolean change = false;
	
	// keyboard input
	InputMethodManager imm;
	
	// tasks for loading and searching
	GrabData task = new GrabData();
	/**
	 * An AsyncTask runs only once, so search() replaces this instance with a new one whenever it
	 * is pending or finished; the first instance is only read for its status.
	 */
	SearchVideo searchTask = new SearchVideo();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uchannel_video_selector);
		
		// init looks up views, so it must run after setContentView.
		init();
  }

	/**
	 * Wires every view, then starts the first GrabData when the device is online. Without a
	 * connection the list stays empty until refresh is pressed.
	 */
	private void init() {
		// register to ViewManager to control activity
		ViewManager.register(this);
		
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		
		// init data
		mode = new String[]{getResources().getString(R.string.ott_last_videos), getResources().getString(R.string.ott_hot_videos)};
		
		// init UI
		lv = (ListView)findViewById(R.id.lv_ott_select);
		// download thumbs of the visible items when scrolling stops
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Thumbnails are requested only when scrolling stops, so a fling does not start a
				// task for every row that passes by.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Visible adapter positions are used directly as indexes into the list that
					// backs the current adapter.
					int firPos = lv.getFirstVisiblePosition();
    			int endPos = lv.getLastVisiblePosition();
        // download images
					if (inSearchMode) {
        		// Search mode uses searchVideoInfo, which is the list the search adapter was built
        		// from.
        		for (int po=firPos; po<= endPos; po++) {
    					// Rows that already carry downloadThumbTag are skipped; a row without the
    					// tag, for example after a failed download, is tried again on the next
    					// idle scroll.
    					if(!searchVideoInfo.get(po).containsKey(downloadThumbTag))
    					{
    						// Once 10 downloads are running, the remaining visible rows are left
    						// for a later idle scroll.
    						if (tryStartThumbTask()) {
    							checkAndDownloadThumbsForSearch(searchVideoInfo.get(po).get("thumb").toString(), ""+po);
    						}
    					}
    				}
						
					} else {
						for (int po=firPos; po<= endPos; po++) {
    					if(!videoInfo.get(po).containsKey(downloadThumbTag))
    					{
    						if (tryStartThumbTask()) {
    							checkAndDownloadThumbs(videoInfo.get(po).get("thumb").toString(), ""+po);
    						}
    					}
    				}
					}				
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      	// The clicked position indexes whichever list backs the adapter in the current mode.
      	Intent it = new Intent();
      	if (inSearchMode) {
     			info = searchVideoInfo;
     		} else {
     			info = videoInfo;
     		}
      	it.setClass(UChannelVideoSelector.this, UChannelVideoDetail.class)
      		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  			// Each of these keys must be present in the row, because toString() is called on every
  			// value.
  			it.putExtra("username", info.get(position).get("username").toString());
  			it.putExtra("title", info.get(position).get("title").toString());
  			it.putExtra("content", info.get(position).get("content").toString());
  			it.putExtra("time", info.get(position).get("time").toString());
  			it.putExtra("length", info.get(position).get("length").toString());
  			// Passes the local file path, not the server-relative thumb path, so the detail screen
  			// can load the cached image.
  			it.putExtra("thumb", info.get(position).get("localPath"));
  			it.putExtra("cfile", info.get(position).get("cfile").toString());
  			it.putExtra("file", info.get(position).get("file").toString());
  			it.putExtra("playurl", info.get(position).get("playurl").toString());
  			it.putExtra("last_modified", info.get(position).get("last_modified").toString());
  			it.putExtra("types", info.get(position).get("types").toString());
  			it.putExtra("allow_download", info.get(position).get("allow_download").toString());
  			it.putExtra("file_download", info.get(position).get("file_download").toString());
  			it.putExtra("play_times", info.get(position).get("play_times").toString());
  			// Marks the item as a single video for the detail screen.
  			it.putExtra("video_or_channel", "video");
  			startActivity(it);
       }
			
		});
		
		// classification TextView init
		tv_classfication = (TextView)findViewById(R.id.tv_classification);
		// The launching intent must carry a "groupname" extra; it is trimmed so that it matches
		// the rows' groupname values in GrabData.
		classfication = getIntent().getStringExtra("groupname").trim();
		tv_classfication.setText(classfication);
		
		// Spinner init
		spinner = (Spinner)findViewById(R.id.spinner_classification);
		ArrayAdapter<String> sp_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mode);
		// The closed spinner uses the platform item layout, while the open dropdown uses the app's
		// own row layout.
		sp_adapter.setDropDownViewResource(R.layout.ott_spinner_item);
		spinner.setAdapter(sp_adapter);
		// Spinner on item click
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      	Log.i(tag, "position: " + position);
        Log.i(tag, "mode: " + mode[position]);
      	Log.i(tag, "position: " + position);
        Log.i(tag, "mode: " + mode[position]);
      	
      	// Sorting happens in place on the list now being shown, and in search mode only the search
      	// results are reordered.
      	ArrayList<HashMap<String,String>> temp;
      	if (inSearchMode) {
     			temp = searchVideoInfo;
     		} else {
     			temp = videoInfo;
     		}
      	
      	// Sort list
        // last videos
      	if (mode[position].equals(getResources().getString(R.string.ott_last_videos))) {
      		// define compare
      		java.util.Comparator<HashMap<String,String>> comparator = new java.util.Comparator<HashMap<String,String>>() {
      			
      			@Override
      			public int compare(HashMap<String,String> lhs, HashMap<String,String> rhs) {
      				// Newest first, by comparing the "last_modified" strings in reverse. This
      				// matches time order only while every value is fixed-width text in the same
      				// "yyyy-MM-dd HH:mm:ss" form that the download tasks parse.
      				return rhs.get("last_modified").compareTo(lhs.get("last_modified"));
      			};
      		};
      		Collections.sort(temp, comparator);
      		
        // Hot videos
      	} else if (mode[position].equals(getResources().getString(R.string.ott_hot_videos))) {
      		// define compare
      		java.util.Comparator<HashMap<String,String>> comparator = new java.util.Comparator<HashMap<String,String>>() {
      			
      			@Override
      			public int compare(HashMap<String,String> lhs, HashMap<String,String> rhs) {
      				int r = Integer.parseInt(rhs.get("play_times"));
      				int l = Integer.parseInt(lhs.get("play_times"));
      				// Descending by play count; for example, rows with 5 and 12 plays sort as 12,
      				// then 5. A non-numeric "play_times" makes parseInt throw.
      				return r>l?1:r<l?-1:0;
      			};
      		};
      		Collections.sort(temp, comparator);
      	}
      	
    		// The local path must match the target the download tasks write. It is THUMB_LOCATION
    		// + "video_thumbs/" + the trimmed username + "/" + the text after the last "/" of thumb.
    		// Example: thumb "up/a/b.jpg" with username " amy " gives ".../video_thumbs/amy/b.jpg".
    		for (int i=0; i<temp.size();i++) {
    			String imagePath = temp.get(i).get("thumb").toString();
    			imagePath = CyvaToEnv.THUMB_LOCATION + "video_thumbs/" + temp.get(i).get("username").toString().trim()
            	+ "/" + imagePath.substring(imagePath.lastIndexOf("/") + 1);
    			// Rewrites localPath for every row with the same path the download tasks store, so
    			// rows keep pointing at their cache files after the reorder.
    			temp.get(i).put("localPath", imagePath);
    		}
    		// A new adapter is built after every selection, so the list is redrawn in the new
    		// order.
    		adapter = new VideoListViewAdapterForOTT(UChannelVideoSelector.this, temp, imageWidth, imageHeight);
    		lv.setAdapter(adapter);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) { }
			
		});
		
		// Search
		etSearch = (EditText)findViewById(R.id.et_search);
		// Keeps the search box unfocused on entry, so the keyboard does not open by itself.
		etSearch.clearFocus();
		ivSearch = (ImageView)findViewById(R.id.iv_search);
		etSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit reveals the clear button; onKey hides it again once a search is
				// submitted.
				if (btnClear.getVisibility()==View.INVISIBLE) {
          btnClear.setVisibility(View.VISIBLE);
       }
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				 if (btnClear.getVisibility()==View.INVISIBLE) {
	          btnClear.setVisibility(View.VISIBLE);
	       }
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				 if (btnClear.getVisibility()==View.INVISIBLE) {
	          btnClear.setVisibility(View.VISIBLE);
	       }
			}
		});
		
		
		// init screen size
		imageWidth = CyvaToEnv.SCREEN_WIDTH / 3;
    Log.i(tag, "imageWidth: " + imageWidth);
    // Thumbnail height is three quarters of a third of the screen width.
    imageHeight = imageWidth * 3 / 4;
    
		// init buttons
		btnBack = (ImageButton)findViewById(R.id.btn_back);
		btnRefresh = (ImageButton)findViewById(R.id.btn_refresh);
		btnClear = (ImageButton)findViewById(R.id.btnClear);
		
		// init button button listener
		setListener();
		
		// first time, GrabData
    if (DeviceUtils.isConnection(UChannelVideoSelector.this)) {
      // The empty string argument is not read by GrabData.
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
     } else {
    	 	Toast.makeText(UChannelVideoSelector.this,getResources().getString(R.string.msg_network_failed), Toast.LENGTH_SHORT).show();
     }
	}
	
	/**
	 * A search requested while another is still running is dropped rather than queued.
	 */
	public void search() {
  	if (searchTask.getStatus() == AsyncTask.Status.PENDING || searchTask.getStatus() == AsyncTask.Status.FINISHED) {
  		searchTask = new SearchVideo();
			searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
		}
  }
	
	// when the screen rotation is changed
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the thumbnail size from CyvaToEnv.SCREEN_WIDTH as it stands at the moment of
		// the configuration change.
		imageWidth = CyvaToEnv.SCREEN_WIDTH / 3;
		Log.i(tag, "imageWidth: " + imageWidth);
		imageHeight = imageWidth * 3 / 4;
		if (inSearchMode) {
 			info = searchVideoInfo;
 		} else {
 			info = videoInfo;
 		}
		// Rebuilds the adapter over the current mode's list so the rows are laid out again at the
		// new size.
		adapter = new VideoListViewAdapterForOTT(UChannelVideoSelector.this, info, imageWidth,imageHeight);
		lv.setAdapter(adapter);
	}
	
	/**
	 * Opens the lock screen only when a device lock is set, the password has not been confirmed,
	 * and onPause recorded that the user left this page normally.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	// Device lock
		if (MPortalMain.hasDeviceLock && !MPortalMain.checkDevicePass && stillInThisPage) {
			// Tells the next onPause that the lock screen caused this pause.
			change = true;
			startActivity(new Intent(UChannelVideoSelector.this, SecurityNo.class));
		} else {
			change = false;
		}
	}
	
	public void btnRightDoSomething() {
   	if (DeviceUtils.isConnection(UChannelVideoSelector.this)) {
      // Sets the shared OttAPI.refresh flag before the new fetch starts.
      OttAPI.refresh = true;
  	  // A refresh pressed while the field's GrabData is still running is ignored.
  	  if (task.getStatus() == AsyncTask.Status.PENDING || task.getStatus() == AsyncTask.Status.FINISHED) {
  		  task = new GrabData();
  		  task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    	}
   	} else {
   	 	Toast.makeText(UChannelVideoSelector.this,getResources().getString(R.string.msg_network_failed), Toast.LENGTH_SHORT).show();
   	}
  }
	
	public void setBtnRightListener() {
		btnRefresh.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				btnRightDoSomething();
			} 
		});
	}
	
	/**
	 * Back is handled in three stages: first close the keyboard and drop focus, then leave search
	 * mode by reloading the full list, and only then close the page. onKeyDown applies the same
	 * stages to the hardware back key.
	 */
	public void btnBackDoSomething() {
		if (etSearch.hasFocus()) {  // hide keyboard first
 			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			etSearch.clearFocus();
			btnClear.setVisibility(View.INVISIBLE);
		  
  	} else if (inSearchMode) {  // search mode
  		if (DeviceUtils.isConnection(UChannelVideoSelector.this)) {
  			// The flag is cleared before the reload, so the handlers read videoInfo again.
  			inSearchMode = false;
  			// This GrabData is local and is not stored in the field, so btnRightDoSomething's
  			// running check does not see it.
  			GrabData task = new GrabData();
			  task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
  	  } else {
  	  	Toast.makeText(UChannelVideoSelector.this,getResources().getString(R.string.msg_network_failed), Toast.LENGTH_SHORT).show();
  	  }
  		
  	} else {  // normal mode
  		// Unregisters from ViewManager before finishing, which undoes the register call made in
  		// init.
  		ViewManager.unRegister(this);
			finish();
  	}
  }
	
	public void setBtnBackListener() {
		btnBack.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				btnBackDoSomething();
			}
		});
	}

	public void setListener() {
		// Refresh 
		setBtnRightListener();
		
		// Back
		setBtnBackListener();
		
		// Clearing the text does not leave search mode; only submitting an empty query or pressing
		// back does that.
		btnClear.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				if (btnClear.getVisibility()==View.VISIBLE) {
	        etSearch.setText("");
	     }
			}
		});

		etSearch.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
      	Log.i("hey", "onTouch");
      	if (btnClear.getVisibility()==View.INVISIBLE) {
          btnClear.setVisibility(View.VISIBLE);
       }
      	// Returning false lets the EditText still handle the touch itself, to take focus and place
      	// the cursor.
      	return false;
      }
			
		});
		
		etSearch.setOnKeyListener(new View.OnKeyListener() {
			
       @Override
       public boolean onKey(View v,int keyCode,KeyEvent event){
      	 boolean b=false;
        	Log.i("hey", "keyCode: "+keyCode);
           // Only the key-down of Enter counts, so a single press does not start two searches.
           if (keyCode == KeyEvent.KEYCODE_ENTER &&event.getAction()==KeyEvent.ACTION_DOWN) {
           	searchItem = etSearch.getText().toString().trim().toLowerCase();
           	Log.i("hey", "SearchItem: " + searchItem);
        		// An empty query turns search mode off, but search() still runs; because ""
        		// matches every row, searchVideoInfo is filled with every row.
        		if (searchItem.equals("")) {
        			inSearchMode = false;
        		} else {
        			inSearchMode = true;
        		}
        		// The clear button is hidden and the search icon shown once the query is
        		// submitted.
        		btnClear.setVisibility(View.INVISIBLE);
        		ivSearch.setVisibility(View.VISIBLE);
        		search();
           	b=true;
           }
           return b;
       }
    });
		
	}
  
	// download thumbs
  private void checkAndDownloadThumbs(String imageUrl, String position) {
		DownloadVideoThumbs task = new DownloadVideoThumbs();
		// The row is taken when the task is created, so the task fills in and tags that same row
		// object even if the list is re-sorted or replaced before the task runs.
		task.row = videoInfo.get(Integer.parseInt(position));
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{imageUrl,position});
	}
  
  // download thumbs for search
  private void checkAndDownloadThumbsForSearch(String imageUrl, String position) {
		DownloadVideoThumbsForSearch task = new DownloadVideoThumbsForSearch();
		task.row = searchVideoInfo.get(Integer.parseInt(position));
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{imageUrl,position});
	}
  
  // take a download slot if fewer than 10 downloads are running
  private synchronized boolean tryStartThumbTask() {
		// Allows at most 10 downloads at once; the caller must call endThumbTask once for every
		// true it receives.
		if (currentTaskItems<10) {
			currentTaskItems++;
			return true;
		}
		return false;
	}
  
  // give back a download slot
  private synchronized void endThumbTask() {
		// Called from each download task's onPostExecute, and by GrabData when starting a task
		// throws.
		currentTaskItems--;
	}
  
  // check that a thumb path stays inside the video thumbs folder
  private boolean isInsideThumbFolder(String path) throws IOException {
		// Canonical paths resolve "." and ".." segments, so a username or file name containing
		// ".." cannot reach outside the thumbs folder.
		String basePath = new File(CyvaToEnv.THUMB_LOCATION + "video_thumbs/").getCanonicalPath();
		String targetPath = new File(path).getCanonicalPath();
		// The separator is appended so that the folder itself and sibling folders such as
		// "video_thumbs2" are rejected; only paths strictly inside it are accepted.
		return targetPath.startsWith(basePath + File.separator);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResume: after a normal pause the password check is reset, so coming back
		// asks for it again.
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
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
  protected void onRestart() {
  	super.onRestart();
  }
	
	 @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
		 boolean b=false;
       if (keyCode == KeyEvent.KEYCODE_BACK) {
       	Log.i("hey", "onKeyDown KEYCODE_BACK");
          // Same three-stage back handling as btnBackDoSomething; each stage consumes the key by
          // returning true.
          if (etSearch.hasFocus()) {  // hide keyboard first
          	Log.i("hey", "onKeyDown KEYCODE_BACK etSearch.hasFocus()");
     			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    			etSearch.clearFocus();
    			btnClear.setVisibility(View.INVISIBLE);
    		  b=true;
          } else if (inSearchMode) {  // search mode
          	Log.i("hey", "onKeyDown KEYCODE_BACK inSearchMode");
       		if (DeviceUtils.isConnection(UChannelVideoSelector.this)) {
       			inSearchMode = false;
       			GrabData task = new GrabData();
    			  task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
       	  } else {
       	  	Toast.makeText(UChannelVideoSelector.this,getResources().getString(R.string.msg_network_failed), Toast.LENGTH_SHORT).show();
       	  }
       		b=true;
       	  }
       	  else {  // normal mode
       		Log.i("hey", "onKeyDown KEYCODE_BACK else");
       		ViewManager.unRegister(this);
    			finish();
    			b=true;
       	 }
       }
       else {
           // Keys other than back are left to the default handling.
           b = super.onKeyDown(keyCode, event);
       }
       return b;
   }
  
  class DownloadVideoThumbs extends AsyncTask<String, Integer, String> {
		
		/**
		 * Set only when a file was written, so onPostExecute refreshes the list only when there is
		 * a new image to show.
		 */
		boolean hasChange=false;
		// the row this task reads and tags, taken when the task is made
		HashMap<String,String> row;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg) {		
			Log.i(tag, "images url==> arg[0]: " + arg[0]);
			Log.i(tag, "position arg[1]: " + arg[1]);
			
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            // arg[0] is the server-relative thumb path, appended to OttAPI.OttSite.
            URL url = new URL(OttAPI.OttSite + "/" + arg[0].trim());
            Log.i(tag,"url: " + OttAPI.OttSite + "/" + arg[0].trim());
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            connection.setInstanceFollowRedirects(false);
            // On any non-200 status the task returns before tagging the row, so a later idle
            // scroll retries it.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            	String msg = connection.getResponseCode() + " "
                        + connection.getResponseMessage();
            	Log.w(tag,"msg: " + msg);
            	return "Server returned HTTP " + msg;
            }
            
            // using filename from url to check image
            int position = Integer.parseInt(arg[1]);
            String filename = arg[0].trim();
            // Keeps the text after the last "/", for example "up/a/b.jpg" gives "b.jpg". A thumb
            // path ending in "/" gives an empty name and takes the else branch.
            filename = filename.substring(filename.lastIndexOf("/")+1);
            Log.i(tag,arg[1] + " filname: " + filename);
            
            if (!"".equals(filename)) {
              String tempFilName = filename; 
              tempFilName.replace(".jpg", "");
              
							// if local thumb doesn't exist, download
            	String target = CyvaToEnv.THUMB_LOCATION 
            			+ "video_thumbs/"
            			+ row.get("username").toString().trim() 
            			+ "/" + filename;
            	Log.i(tag,arg[0] + " target: " + target);
            	String folderPath = CyvaToEnv.THUMB_LOCATION 
            			+ "video_thumbs/"
            			+ row.get("username").toString().trim() + "/";
            	
            	// Both the per-user folder and the file target are checked before anything is
            	// created or written.
            	if (!isInsideThumbFolder(folderPath) || !isInsideThumbFolder(target)) {
            		Log.w(tag, "thumb path outside thumb folder: " + target);
            		// A rejected path is still tagged, so it is not requested again on every
            		// scroll.
            		row.put(downloadThumbTag, "");
            		return null;
            	}
            	
            	File folder = new File(folderPath);
            	Log.i(tag,"folderPath: " + folderPath);
            	// mkdirs returns false when the folder already exists; the result is only logged.
            	boolean folderExist = folder.mkdirs();
            	
            	File file = new File(target);
							Log.i(tag,arg[0] + " folderExist: " + folderExist);
            	if (!file.exists()) {
            		// this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                // download the file
                Log.d(tag, "file length = " + fileLength);
                input = connection.getInputStream();
                // Bytes go to a ".part" file that is renamed only after the whole body is read, so
                // a cut-off download never appears under the target name, which file.exists()
                // would take as a finished thumbnail.
                output = new FileOutputStream(target + ".part");
                byte data[] = new byte[4096];
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop when the task is cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    output.write(data, 0, count);
                }
                output.close();
                new File(target + ".part").renameTo(file);
                row.remove("localPath");
                // localPath now points at the written file, so the adapter can show it after
                // notifyDataSetChanged.
                row.put("localPath", target);
                hasChange=true;
                row.put(downloadThumbTag, "");
                return null;
            	}
            	
            	// download again if the remote video is newer than the local thumb
            	Date local_time = new Date(file.lastModified());
            	// The pattern has no zone, so the text is read in the device's default time zone.
            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            	String time = row.get("last_modified").toString();
            	Date remote_time = new Date();
            	try {
            		remote_time = sdf.parse(time);
            	} catch (ParseException e) {
            		Log.w(tag, "remote time parse failed.");
            	}
            	
            	if (remote_time.after(local_time)) {
            		// download
            		// this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                // download the file
                Log.d(tag, "file length = " + fileLength);
                input = connection.getInputStream();
                output = new FileOutputStream(target + ".part");
                byte data[] = new byte[4096];
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop when the task is cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    output.write(data, 0, count);
                }
                output.close();
                new File(target + ".part").renameTo(file);
                Log.d(tag, "download ok");
                row.remove("localPath");
                row.put("localPath", target);
                hasChange=true;
                row.put(downloadThumbTag, "");
                return null;
            	}
           	
            	// The local file is up to date; the code falls through to tag the row without
            	// reading the response body.
            	Log.d(tag,"nothing changed, using old avatar");
            	
            } else {
            	Log.d(tag,"no avatar record on server");
            }
            
            // Rows that need no download, or whose thumb has no file name, are tagged here so
            // scrolling does not retry them.
            row.put(downloadThumbTag, "");
            
        } 
        catch (Exception e) {
        	// Any failure, including a bad URL or an IOException, leaves the row untagged, so it
        	// is retried on a later idle scroll.
        	Log.w(tag,"get filename from url failed, " + e.getMessage());
        } 
        finally {
            // Runs on every exit path, including the early returns, so the streams are closed and
            // the connection is released.
            try {
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
            } 
            catch (Exception e) {
            	Log.w(tag,"close IO failed, " + e.getMessage());
            }
            if (connection != null)
                connection.disconnect();
        }
		return null;
	}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (hasChange) {
	      try {
	      	Log.v(tag, "refresh notify");
	        adapter.notifyDataSetChanged();
	      } catch (Exception e) {
	      	Log.w(tag, "listview update failed, " + e.getMessage());
	      }
			}
			// Frees the download slot taken in tryStartThumbTask.
			endThumbTask();
		}
		
	}
  
  
	/**
	 * Same download steps as DownloadVideoThumbs, but created for rows of searchVideoInfo. Because
	 * those rows are shared with videoInfo, the file, localPath and tag it writes also serve the
	 * full list.
	 */
	class DownloadVideoThumbsForSearch extends AsyncTask<String, Integer, String> {
		
		boolean hasChange=false;
		// the row this task reads and tags, taken when the task is made
		HashMap<String,String> row;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg) {
			Log.i(tag, "images url==> arg[0]: " + arg[0]);
			Log.i(tag, "position arg[1]: " + arg[1]);

      InputStream input = null;
      OutputStream output = null;
      HttpURLConnection connection = null;
      try {
          URL url = new URL(OttAPI.OttSite + "/" + arg[0].trim());
          Log.i(tag,"url: " + OttAPI.OttSite + "/" + arg[0].trim());
          connection = (HttpURLConnection) url.openConnection();
          connection.connect();

          // expect HTTP 200 OK, so we don't mistakenly save error report
          // instead of the file
          connection.setInstanceFollowRedirects(false);
          if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          	String msg = connection.getResponseCode() + " "
                  + connection.getResponseMessage();
          	Log.w(tag,"msg: " + msg);
          	// Untagged on a bad status, so an idle scroll in search mode asks for it again.
          	return "Server returned HTTP " + msg;
          }
          
          // using filename from url to check image
          int position = Integer.parseInt(arg[1]);
          String filename = arg[0].trim();
          filename = filename.substring(filename.lastIndexOf("/")+1);
          Log.i(tag,arg[1] + " filname: " + filename);
          
          if (!"".equals(filename)) {
              String tempFilName = filename; 
              tempFilName.replace(".jpg", "");
            
							// if local thumb doesn't exist, download
        	  String target = CyvaToEnv.THUMB_LOCATION 
          			+ "video_thumbs/"
          			+ row.get("username").toString().trim() 
          			+ "/" + filename;
          	Log.i(tag,arg[0] + " target: " + target);
          	String folderPath = CyvaToEnv.THUMB_LOCATION 
          			+ "video_thumbs/"
          			+ row.get("username").toString().trim() + "/";
          	
          	// The same containment check keeps search-mode downloads inside the thumbs folder.
          	if (!isInsideThumbFolder(folderPath) || !isInsideThumbFolder(target)) {
          		Log.w(tag, "thumb path outside thumb folder: " + target);
          		row.put(downloadThumbTag, "");
          		return null;
          	}
          	
          	File folder = new File(folderPath);
          	Log.i(tag,"folderPath: " + folderPath);
          	boolean folderExist = folder.mkdirs();
          	
          	File file = new File(target);
						Log.i(tag,arg[0] + " folderExist: " + folderExist);
          	if (!file.exists()) {
          		// this will be useful to display download percentage
              // might be -1: server did not report the length
              int fileLength = connection.getContentLength();
              // download the file
              Log.d(tag, "file length = " + fileLength);
              input = connection.getInputStream();
              // The same ".part" then rename order as the main task, so a partial file is never
              // mistaken for a finished one.
              output = new FileOutputStream(target + ".part");
              byte data[] = new byte[4096];
              int count;
              while ((count = input.read(data)) != -1) {
                  // stop when the task is cancelled
                  if (isCancelled()) {
                      input.close();
                      return null;
                  }
                  output.write(data, 0, count);
              }
              output.close();
              new File(target + ".part").renameTo(file);
              row.remove("localPath");
              row.put("localPath", target);
              hasChange=true;
              row.put(downloadThumbTag, "");
              return null;
          	}
          	
          	// download again if the remote video is newer than the local thumb
          	Date local_time = new Date(file.lastModified());
          	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          	String time = row.get("last_modified").toString();
          	Date remote_time = new Date();
          	try {
          		// An unparseable time leaves remote_time at the current time, which usually forces
          		// a fresh download.
          		remote_time = sdf.parse(time);
          	} catch (ParseException e) {
          		Log.w(tag, "remote time parse failed.");
          	}
          	
          	if (remote_time.after(local_time)) {
          		// download
          		// this will be useful to display download percentage
              // might be -1: server did not report the length
              int fileLength = connection.getContentLength();
              // download the file
              Log.d(tag, "file length = " + fileLength);
              input = connection.getInputStream();
              output = new FileOutputStream(target + ".part");
              byte data[] = new byte[4096];
              int count;
              while ((count = input.read(data)) != -1) {
                  // stop when the task is cancelled
                  if (isCancelled()) {
                      input.close();
                      return null;
                  }
                  output.write(data, 0, count);
              }
              output.close();
              new File(target + ".part").renameTo(file);
              Log.d(tag, "download ok");
              row.remove("localPath");
              row.put("localPath", target);
              hasChange=true;
              row.put(downloadThumbTag, "");
              return null;
          	}
         	
          	Log.d(tag,"nothing changed, using old avatar");
          	
          } else {
          	Log.d(tag,"no avatar record on server");
          }
          
          // Tags the shared row, so neither list requests it again.
          row.put(downloadThumbTag, "");
          
      } 
      catch (Exception e) {
      	Log.w(tag,"get filename from url failed, " + e.getMessage());
      } 
      finally {
          try {
              if (input != null)
                  input.close();
              if (output != null)
                  output.close();
          } 
          catch (Exception e) {
          	Log.w(tag,"close IO failed, " + e.getMessage());
          }
          if (connection != null)
              connection.disconnect();
      }
		return null;
	}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (hasChange) {
	      try {
	      	Log.v(tag, "refresh notify");
	        // Refreshes whichever adapter is current; if the list shown no longer holds this row,
	        // the refresh is only a redraw.
	        adapter.notifyDataSetChanged();
	      } catch (Exception e) {
	      	Log.w(tag, "listview update failed, " + e.getMessage());
	      }
			}
			// Each finished search-mode download frees its slot, just as in the main task.
			endThumbTask();
		}
		
	}

  
	/**
	 * Loads the video list. It shows a progress dialog, fetches and filters rows on a pool thread,
	 * starts the first thumbnail downloads, then shows the full list through a new adapter.
	 */
	class GrabData extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and cancelable, so the user can dismiss it while the
			// fetch continues.
			dialog = ProgressDialog.show(UChannelVideoSelector.this, getResources().getString(R.string.dialog_title), 
		  		 getResources().getString(R.string.dialog_in_progress), true ,true);
		}

		@Override
		protected String doInBackground(String... params) {
            
      // The all-users classification fetches every video, and each fetched row gets that
      // groupname so the filter below keeps all of them. Any other classification fetches the
      // videos assigned to the user's groups, which the filter narrows to this group.
      if (classfication.equals(getResources().getString(R.string.ott_all_user))) {
       	info = new OttAPI().getAllUserVideoInfo();
       	for (int i=0; i<info.size(); i++) {
    			info.get(i).put("groupname", getResources().getString(R.string.ott_all_user));
    		}
      } else {
       	info = new OttAPI().getVideoInfo();
      }
       	
  		// A new list is built instead of clearing the old one, so the adapter still showing the
  		// old rows is not changed under it while this runs.
  		videoInfo = new ArrayList<HashMap<String, String>>();
    		for(int i=0;i<info.size();i++)
    		{
    			// Rows are kept only when groupname equals classfication exactly; for the
    			// all-users case every row has just been given that name.
    			if(info.get(i).get("groupname").toString().equals(classfication)){
    				videoInfo.add(info.get(i));
    			}
    		}
    		
    		// set local thumb paths and start thumb downloads
    		for (int i=0; i<videoInfo.size();i++) {
    			String imagePath = videoInfo.get(i).get("thumb").toString();
    			imagePath = CyvaToEnv.THUMB_LOCATION + "video_thumbs/" + videoInfo.get(i).get("username").toString().trim()
            	+ "/" + imagePath.substring(imagePath.lastIndexOf("/") + 1);
    			videoInfo.get(i).put("localPath", imagePath);
    			
    			// Downloads start in list order until 10 are running; the rest wait for an idle
    			// scroll.
    			if (tryStartThumbTask()) {
    				try {
    					checkAndDownloadThumbs(videoInfo.get(i).get("thumb").toString(),""+i);
					} catch (Exception e) {
						// If starting the task throws, the slot taken just above is given back.
						endThumbTask();
						e.printStackTrace();
					}
    			}
    		}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog may already have been cancelled by the user, so it is dismissed only
			// while showing.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			
			// After a load the full videoInfo list is shown, which also ends any search display.
			adapter = new VideoListViewAdapterForOTT(UChannelVideoSelector.this, videoInfo, imageWidth, imageHeight);
			lv.setAdapter(adapter);
		}

	}
	
	/**
	 * Filters the loaded videoInfo rows by searchItem, sets their thumb paths, starts downloads
	 * for untagged rows and then shows the results.
	 */
	class SearchVideo extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(UChannelVideoSelector.this, getResources().getString(R.string.dialog_title), 
		  		 getResources().getString(R.string.dialog_in_progress), true ,true);
		}

		@Override
		protected String doInBackground(String... params) {
            
      // A new list is assigned rather than cleared, so the adapter still showing earlier results
      // is not changed while this runs.
      searchVideoInfo = new ArrayList<HashMap<String,String>>();
      Log.i("hey", "SearchVideo searchItem: " + searchItem);

      for(int i=0;i<videoInfo.size();i++)
  		{
    		// Title and content are lower-cased to match the lower-cased searchItem, which makes
    		// the search case-insensitive.
    		String cont = videoInfo.get(i).get("content").toString().toLowerCase();
    		String ti = videoInfo.get(i).get("title").toString().toLowerCase();
    		Log.i("hey", i + " content: " + cont);
    		Log.i("hey", i + " title: " + ti);
    		// Substring match on either field; for example, the query "math" matches the title
    		// "Mathematics 101".
    		if(cont.contains(searchItem) || ti.contains(searchItem)){
    			Log.i("hey", i + " add to search info");
    			searchVideoInfo.add(videoInfo.get(i));
    		}
  		}
    		
    		// set local thumb paths and start thumb downloads
    		for (int i=0; i<searchVideoInfo.size();i++) {
    			String imagePath = searchVideoInfo.get(i).get("thumb").toString();
    			imagePath = CyvaToEnv.THUMB_LOCATION + "video_thumbs/" + searchVideoInfo.get(i).get("username").toString().trim()
            	+ "/" + imagePath.substring(imagePath.lastIndexOf("/") + 1);
    			searchVideoInfo.get(i).put("localPath", imagePath);
    			
    			// Rows already tagged, for example during the earlier load, are not downloaded
    			// again.
    			if (!searchVideoInfo.get(i).containsKey(downloadThumbTag) && tryStartThumbTask()) {
    				try {
	    				checkAndDownloadThumbsForSearch(searchVideoInfo.get(i).get("thumb").toString(), ""+i);
					} catch (Exception e) {
						e.printStackTrace();
					}
    			}
    		}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// Closes the keyboard and drops focus from the search box once the results are ready.
			if (imm.isActive()) {
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      }
			etSearch.clearFocus();
			// The list now shows the search results, and inSearchMode tells the other handlers to
			// read searchVideoInfo.
			adapter = new VideoListViewAdapterForOTT(UChannelVideoSelector.this, searchVideoInfo, imageWidth, imageHeight);
			lv.setAdapter(adapter);
		}

	}

}
