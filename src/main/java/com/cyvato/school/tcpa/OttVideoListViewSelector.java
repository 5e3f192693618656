/*
 * Shows the videos of one classification as a thumbnail list inside an activity group, loads them
 * off the main thread and lets the user sort, search and open them. GrabData fetches rows from
 * OttAPI, keeps those whose groupname matches the classification in videoInfo, and fills in each
 * row's local thumb path. The spinner sorts the shown list in place, and SearchVideo filters
 * videoInfo by title or content into searchVideoInfo. DownloadVideoThumbs tasks then fetch the
 * first ten thumbnails, and the scroll listener fetches the rest. inSearchMode decides which of
 * the two lists every listener indexes, and Back first closes the keyboard, then leaves search,
 * then closes the page.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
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

/**
 * Runs as a child of an activity group: the layout inflater, dialogs, toasts and connectivity
 * checks use getParent() as their context. Opening a video or leaving the page swaps the group's
 * content view instead of starting or finishing an activity the usual way.
 */
public class OttVideoListViewSelector extends Activity 
{
	/**
	 * Shared by GrabData and SearchVideo: each onPreExecute replaces it and each onPostExecute
	 * dismisses whichever dialog is current.
	 */
	private ProgressDialog dialog;
    private ImageButton btnBack;
	private ImageButton btnRefresh;
	private ImageButton btnClear;
	private ImageView ivSearch;
	private EditText etSearch;
	/**
	 * Index of the last row whose thumbnail download has been queued. The loaders set it to
	 * min(size, 10) - 1, and the scroll listener moves it forward; it never moves back. An empty
	 * list leaves the previous value in place.
	 */
	private int last_download_position = 0;
	private String tag = "OttVideoListViewSelector";
	InputMethodManager imm;
	/**
	 * Two spinner labels, index 0 for latest and index 1 for hot. onItemSelected chooses the sort
	 * by comparing the label text, not the index.
	 */
	private String[] mode;
	private Spinner spinner;
    
    View viewParent;
    private ListView lv;
    private VideoListViewAdapterForOTT adapter;
    MProtalItems mi;
	
	/**
	 * Thumbnail size handed to every adapter; it is recomputed in init and on each configuration
	 * change.
	 */
	private int imageWidth;
	private int imageHeight;
    /**
     * Scratch reference that the click handler and onConfigurationChanged point at the list being
     * shown. In GrabData it briefly holds the full, unfiltered API result.
     */
    private ArrayList<HashMap<String, String>> info;
	/**
	 * Rows of the current classification, each a map with keys such as username, title, content,
	 * thumb, localPath, last_modified and play_times. GrabData replaces the list object, so an
	 * adapter keeps the old list until a new adapter is set.
	 */
	private ArrayList<HashMap<String, String>> videoInfo = new ArrayList<HashMap<String, String>>();
	/**
	 * Holds the same map objects as videoInfo, in the same order, so a localPath written by either
	 * download task is seen through both lists.
	 */
	private ArrayList<HashMap<String, String>> searchVideoInfo = new ArrayList<HashMap<String, String>>();
	private String classfication = "";
	private TextView tv_classfication;
	private String searchItem = "";
	/**
	 * Set by the Enter key for a non-empty term and cleared by Back. It selects the list for
	 * clicks, scroll downloads, sorting and rotation.
	 */
	private boolean inSearchMode = false;
	/**
	 * Together with change, makes onResume show the lock screen only when the previous pause was
	 * not caused by that lock screen.
	 */
	private boolean stillInThisPage = false;
	private boolean change = false;
	
	/**
	 * Kept as fields so that refresh and search() can skip starting a run while one is RUNNING; an
	 * AsyncTask can run only once, so a fresh instance is made each time.
	 */
	GrabData task = new GrabData();
	SearchVideo searchTask = new SearchVideo();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Inflated with the parent's context because this activity lives inside a group.
        viewParent = LayoutInflater.from(getParent()).inflate(R.layout.ott_video_selector, null);
        setContentView(viewParent);
        init();
    }

	private void init() 
	{
		ViewManager.register(this);
		mi = MPortalMain.mi;
		mi.setOttSelector(this);
		mi.setOttLevel(1);
		mi.getmOtt().tvMarquee.pauseMarquee();
		imm =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// The order here fixes the spinner positions, and the first entry is selected by default.
		mode = new String[]{getResources().getString(R.string.ott_last_videos), getResources().getString(R.string.ott_hot_videos)};
		lv = (ListView)this.findViewById(R.id.lv_ott_select);
		
		// download thumbs of the rows that became visible once scrolling stops
		lv.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				// Acts only once scrolling stops. It queues positions last_download_position+1 up
				// to the last visible position. Example: with last 9 and endPos 14, rows 10 to 14
				// are queued and last becomes 14. Rows above the mark are never queued again, and
				// a long fling queues every row it passed.
				if(scrollState == SCROLL_STATE_IDLE)
				{
					int endPos = lv.getLastVisiblePosition();
					int po;
					if(inSearchMode)
					{
						while(last_download_position < endPos)
		        		{
		        			po = last_download_position+1;
		        			checkAndDownloadThumbsForSearch(searchVideoInfo.get(po).get("thumb").toString(), po+"");
		        			last_download_position = last_download_position +1;
		        		}
	        		}
	        		else
	        		{
        				while(last_download_position < endPos)
        				{
		        			po = last_download_position+1;
		        			checkAndDownloadThumbs(videoInfo.get(po).get("thumb").toString(), po+"");
		        			last_download_position = last_download_position +1;
	        			}
	        		}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) 
			{
				
			}
		});
		
        lv.setOnItemClickListener(new ListView.OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The position indexes the list the adapter shows, so it must come from the same
				// list that inSearchMode selects.
				if(inSearchMode)
				{
					info = searchVideoInfo;
				}
				else
				{
					info = videoInfo;
				}
				// Saves the states of the group's children before the detail page replaces the
				// content.
				MportalOttVideoGroupTab.group.getLocalActivityManager().saveInstanceState();
				Intent it = new Intent();
				it.setClass(OttVideoListViewSelector.this, OttVideoDetail.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				// Every listed key must be present in the row, or toString throws; the thumb extra
				// is the local path, passed without toString.
				it.putExtra("username", info.get(position).get("username").toString());
				it.putExtra("title", info.get(position).get("title").toString());
				it.putExtra("content", info.get(position).get("content").toString());
				it.putExtra("time", info.get(position).get("time").toString());
				it.putExtra("length", info.get(position).get("length").toString());
				it.putExtra("thumb", info.get(position).get("localPath"));
				it.putExtra("cfile", info.get(position).get("cfile").toString());
				it.putExtra("last_modified", info.get(position).get("last_modified").toString());
				it.putExtra("types", info.get(position).get("types").toString());
				it.putExtra("allow_download", info.get(position).get("allow_download").toString());
				it.putExtra("file_download", info.get(position).get("file_download").toString());
				it.putExtra("play_times", info.get(position).get("play_times").toString());
				it.putExtra("video_or_channel", "video");
				
				// start the detail page as a child activity of the group
				Window w = MportalOttVideoGroupTab.group.getLocalActivityManager().startActivity("OttVideoDetail", it);
	    	    View v = w.getDecorView();
	    	    // While the detail page is shown, the header's right button gets the
	    	    // home-invisible icon.
	    	    btnRefresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_home_invisible));
	    	    MportalOttVideoGroupTab.group.setContentView(v);
			}
		});
        
        
        // The classification chosen before this page was opened becomes the header title and the
        // GrabData filter key.
        classfication = mi.getClassfication();
        tv_classfication = mi.getTvMain();
        tv_classfication.setText(classfication);
        spinner = (Spinner)viewParent.findViewById(R.id.spinner_classification);
        ArrayAdapter<String> sp_adapter;
        sp_adapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item, mode);
        sp_adapter.setDropDownViewResource(R.layout.ott_spinner_item);
        spinner.setAdapter(sp_adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) 
			{
				Log.i(tag, "position: "+position);
				Log.i(tag, "mode: "+mode[position]);
				// temp aliases the live list, so the sort happens in place and the new adapter
				// shows the new order.
				ArrayList<HashMap<String, String>> temp;
				if(inSearchMode)
				{
					temp = searchVideoInfo;
				}
				else
				{
					temp = videoInfo;
				}
				if(mode[position].equals(getResources().getString(R.string.ott_last_videos)))
				{
					Comparator<HashMap<String, String>> comparator = new Comparator<HashMap<String, String>>()
					{
						@Override
						public int compare(HashMap<String, String> lhs,
								HashMap<String, String> rhs) 
						{
							// Sorts newest first by comparing the strings. With the fixed-width,
							// zero-padded "yyyy-MM-dd HH:mm:ss" layout, string order matches time
							// order; a null last_modified throws.
							return rhs.get("last_modified").compareTo(lhs.get("last_modified"));
						}
					};
					Collections.sort(temp, comparator);
				}
				else if(mode[position].equals(getResources().getString(R.string.ott_hot_videos)))
				{
					Comparator<HashMap<String, String>> comparator = new Comparator<HashMap<String, String>>()
					{
						@Override
						public int compare(HashMap<String, String> lhs,
								HashMap<String, String> rhs) 
						{
							// parseInt throws NumberFormatException on a missing or non-numeric
							// play count, which ends the sort.
							int r = Integer.parseInt(rhs.get("play_times"));
							int l = Integer.parseInt(lhs.get("play_times"));
							// Returns 1 when rhs has more plays, which puts higher counts first.
							// Example: l=5 and r=12 gives 1, so rhs comes first. Comparing instead
							// of subtracting cannot overflow.
							return r > l ? 1 : (r < l ) ? -1 : 0;
						}
					};
					Collections.sort(temp, comparator);
				}
				
				// rebuild the local thumb paths after sorting
				for(int i=0;i<temp.size();i++)
			    {
					String imagePath = temp.get(i).get("thumb").toString();
					// The local path is the thumb folder, the trimmed username, then the thumb
					// after its last '/'. Example: thumb "p/q/c.jpg" with user "u" gives
					// ".../video_thumbs/u/c.jpg".
					imagePath = CyvaToEnv.THUMB_LOCATION+"video_thumbs/"+temp.get(i).get("username").toString().trim()+"/"+imagePath.substring(imagePath.lastIndexOf("/")+1);
					temp.get(i).put("localPath", imagePath);
					// Only the first ten rows are fetched at once; the scroll listener continues
					// from row 10.
					if(i<10)
					{
						if(inSearchMode)
						{
							checkAndDownloadThumbsForSearch(temp.get(i).get("thumb").toString(), i+"");
						}
						else
						{
							checkAndDownloadThumbs(temp.get(i).get("thumb").toString(), i+"");
						}
						last_download_position = i;
					}
			    }
                    
				// A new adapter is built because the list was reordered and the thumb paths were
				// rewritten.
				adapter = new VideoListViewAdapterForOTT(OttVideoListViewSelector.this,temp,imageWidth, imageHeight);
		        lv.setAdapter(adapter);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
			}
		});
        etSearch = (EditText)findViewById(R.id.et_search);
        // Starts unfocused so that Back closes the page instead of first clearing the search
        // field.
        etSearch.clearFocus();
        ivSearch = (ImageView)findViewById(R.id.iv_search);
        
        // Any edit shows the clear button; Enter and Back hide it again.
        etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				if(btnClear.getVisibility() == View.INVISIBLE)
				{
					btnClear.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) 
			{
				if(btnClear.getVisibility() == View.INVISIBLE)
				{
					btnClear.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				if(btnClear.getVisibility() == View.INVISIBLE)
				{
					btnClear.setVisibility(View.VISIBLE);
				}
			}
		});
        
		// Thumbnails are a third of the screen width at a 4:3 ratio. Example: width 1080 gives 360
		// by 270.
		imageWidth = CyvaToEnv.SCREEN_WIDTH/3;
		Log.i(tag, "imageWidth: "+imageWidth);		
		imageHeight = imageWidth*3/4;
		Log.i(tag, "init imageWidth: "+imageWidth+" imageHeight: "+imageHeight);
		
		// These header buttons are shared with other pages, so setListener binds this page's
		// handlers again on every onResume.
		btnBack = mi.getBtnMain();
		btnRefresh = mi.getBtnRight();
		// Must be set before any text callback fires; the watcher above is registered earlier, but
		// it runs only on user input, which comes after init.
		btnClear = (ImageButton)findViewById(R.id.btnClear);
        
        // Without a connection nothing loads; the list stays empty and a toast is shown.
        if (DeviceUtils.isConnection(getParent())) 
        {
        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
        else
        {
	       	 Toast.makeText(getParent(), getResources().getString(R.string.msg_network_failed), Toast.LENGTH_SHORT).show();
        }
	}
	
	public void search()
	{
		// PENDING covers the instance created with the field, and FINISHED covers a completed run;
		// an Enter press during a RUNNING search is ignored.
		if(searchTask.getStatus() == AsyncTask.Status.PENDING || searchTask.getStatus() == AsyncTask.Status.FINISHED)
		{
			searchTask = new SearchVideo();
			searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Reads CyvaToEnv.SCREEN_WIDTH again and rebuilds the adapter so the rows pick up the new
		// thumbnail size.
		imageWidth = CyvaToEnv.SCREEN_WIDTH/3;
		Log.i(tag, "imageWidth: "+imageWidth);		
		imageHeight = imageWidth*3/4;
		Log.i(tag, "onConfigurationChanged imageWidth: "+imageWidth+" imageHeight: "+imageHeight);
		if(inSearchMode)
		{
			info = searchVideoInfo;
		}
		else
		{
			info = videoInfo;
		}
		adapter = new VideoListViewAdapterForOTT(OttVideoListViewSelector.this,info,imageWidth, imageHeight);
        lv.setAdapter(adapter);
	}
	
	@Override
    protected void onResume() 
	{
		super.onResume();
		// Shows the lock screen when a device lock is set, the passcode is unchecked and the last
		// pause was an ordinary one. Setting change makes the pause caused by SecurityNo clear
		// stillInThisPage, so returning from it does not open it again.
		if(MPortalMain.hasDeviceLock && !MPortalMain.checkDevicePass && stillInThisPage) 
    	{
	       	 change = true;
	       	 startActivity(new Intent(this, SecurityNo.class));		
    	} 
	  	 else
	  		 change = false;
	  	 // Runs on every resume because the shared header buttons may have been rebound by another
	  	 // page.
	  	 setListener();
	}

	public void btnRightDoSomething()
	{
		if (DeviceUtils.isConnection(getParent())) 
		{
			// Raises OttAPI.refresh before reloading; the reload starts only when no GrabData run
			// is active.
			OttAPI.refresh = true;
        	if(task.getStatus() == AsyncTask.Status.PENDING || task.getStatus() == AsyncTask.Status.FINISHED)
    		{
        		task = new GrabData();
        		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    		}
		}
		else
        {
	       	 Toast.makeText(getParent(), getResources().getString(R.string.msg_network_failed), Toast.LENGTH_SHORT).show();
        }
	}
	
	public void setBtnRightListener()
	{
		btnRefresh.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				btnRightDoSomething();
			}
        });
	}
	
	/**
	 * Back acts in three steps: close the keyboard, then leave search by reloading the full list,
	 * and only then close this page.
	 */
	public void btnBackDoSomething()
	{
		if(etSearch.hasFocus())
		{
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			etSearch.clearFocus();
			btnClear.setVisibility(View.INVISIBLE);
		}
		else if(inSearchMode)
    	{
			if (DeviceUtils.isConnection(getParent())) 
			{
				inSearchMode = false;
	        	// Leaving search fetches from the API again instead of reusing videoInfo; this
	        	// local task is not stored in the task field.
	        	GrabData task = new GrabData();
	        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			}
			else
	        {
		       	 Toast.makeText(getParent(), getResources().getString(R.string.msg_network_failed), Toast.LENGTH_SHORT).show();
	        }
    	}
    	else
    	{
        	// The order matters: unregister, reset the header, hand the right button back, destroy
        	// this child, then show the parent page's decor view.
        	ViewManager.unRegister(this);
        	
    		btnBack.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_home_invisible));
    	    mi.setOttLevel(0);
    	    mi.getTvMain().setText(getResources().getString(R.string.home));
    	    mi.getmOtt().setBtnRightListener();
    	    MportalOttVideoGroupTab.group.getLocalActivityManager().destroyActivity("OttVideoListViewSelector", isFinishing());
    		mi.getmOtt().setOnResume();
    		MportalOttVideoGroupTab.group.setContentView(MPortalMain.mi.getmOtt().getWindow().getDecorView());
    	}
	}
	
	public void setBtnBackListener()
	{
		btnBack.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				btnBackDoSomething();
			}
        });
	}
	public void setListener()
	{
		setBtnRightListener();
        setBtnBackListener();
        btnClear.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// Clears only while the button is shown; an invisible button can still get clicks
				// if it is reached by other means.
				if(btnClear.getVisibility() == View.VISIBLE)
				etSearch.setText("");
			}
		});
        
        etSearch.setOnTouchListener(new View.OnTouchListener() 
        {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				Log.i("hey", "onTouch");
				if(btnClear.getVisibility() == View.INVISIBLE)
				{
					btnClear.setVisibility(View.VISIBLE);
				}
				// Returns false so the touch still reaches the EditText and places the cursor.
				return false;
			}
		});
        
        etSearch.setOnKeyListener(new View.OnKeyListener() 
        {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				boolean flag = false;
				Log.i("hey", "keyCode: "+keyCode);
				// Both key down and key up arrive for Enter; acting only on ACTION_DOWN runs one
				// search per press.
				if ((keyCode == KeyEvent.KEYCODE_ENTER)&& (event.getAction()==KeyEvent.ACTION_DOWN)) 
				{
					flag = true;
					// Trimmed and lowercased; SearchVideo lowercases title and content as well, so
					// matching ignores case. An empty term clears search mode, but the search
					// still runs and, since every string contains "", it lists every row in
					// videoInfo order.
					searchItem = etSearch.getText().toString().trim().toLowerCase();
					Log.i("hey", "SearchItem: "+searchItem);
					if(searchItem.equals(""))
					{
						inSearchMode = false;
					}
					else
					{
						inSearchMode = true;
					}
					btnClear.setVisibility(View.INVISIBLE);
					ivSearch.setVisibility(View.VISIBLE);
					search();
					// Returns true to consume Enter so the field gets no newline.
					return flag;
				}
				return flag;
			}
		});
	}
	/**
	 * Canonical paths resolve ".." and symbolic links. Requiring the separator after base rejects
	 * siblings such as "video_thumbs2" and the folder itself. Example: a username of "../x"
	 * resolves outside base and returns false.
	 */
	private boolean isInsideThumbFolder(String path) throws IOException
	{
		String base = new File(CyvaToEnv.THUMB_LOCATION+"video_thumbs/").getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base + File.separator);
	}
	private void  checkAndDownloadThumbs(String imageUrl, String position)
	{
		// The row is looked up by index now and kept on the task; a position past the end of
		// videoInfo throws IndexOutOfBoundsException.
		DownloadVideoThumbs task = new DownloadVideoThumbs();
		task.row = videoInfo.get(Integer.parseInt(position));
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl, position);
	}
	private void  checkAndDownloadThumbsForSearch(String imageUrl, String position)
	{
		// Same as checkAndDownloadThumbs, but the row comes from searchVideoInfo, so the position
		// must index that list.
		DownloadVideoThumbsForSearch task = new DownloadVideoThumbsForSearch();
		task.row = searchVideoInfo.get(Integer.parseInt(position));
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl, position);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// A pause caused by the lock screen clears stillInThisPage. Any other pause resets the
		// passcode check and marks the page for a lock check on resume.
		if(change)
		{
			stillInThisPage = false;
		}
		else
		{
			MPortalMain.checkDevicePass = false;
			stillInThisPage = true;
	  	 	
		}
	}
	 protected void onStop()
	 {
		 super.onStop();
	 }
	
	@Override
    protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
    protected void onRestart() 
	{
		super.onRestart();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back is always consumed and follows the same three steps as btnBackDoSomething. Other
		// keys go to the default handling.
		boolean result = true;
		
		if(keyCode == KeyEvent.KEYCODE_BACK) 
		{
			Log.i("hey", "onKeyDown KEYCODE_BACK");
			if(etSearch.hasFocus())
			{
				Log.i("hey", "onKeyDown KEYCODE_BACK etSearch.hasFocus()");
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				etSearch.clearFocus();
				btnClear.setVisibility(View.INVISIBLE);
			}
	    	else if(inSearchMode)
	    	{
	    		Log.i("hey", "onKeyDown KEYCODE_BACK inSearchMode");
	    		if (DeviceUtils.isConnection(getParent())) 
				{
					inSearchMode = false;
		        	GrabData task = new GrabData();
		        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				}
				else
		        {
			       	 Toast.makeText(getParent(), getResources().getString(R.string.msg_network_failed), Toast.LENGTH_SHORT).show();
		        }
	    	}
	    	else
	    	{
	    		Log.i("hey", "onKeyDown KEYCODE_BACK else");
	    		ViewManager.unRegister(this);
	    		mi.setOttLevel(0);
	    		mi.getTvMain().setText(getResources().getString(R.string.home));
	    	    btnBack.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_home_invisible));
	    		mi.getmOtt().setBtnRightListener();
	    		
	    		MportalOttVideoGroupTab.group.getLocalActivityManager().destroyActivity("OttVideoListViewSelector", isFinishing());
	    		mi.getmOtt().setOnResume();
	    		MportalOttVideoGroupTab.group.setContentView(MPortalMain.mi.getmOtt().getWindow().getDecorView());
	    	}
			return true;
		} 
		else 
		{
			// Let system handle all other keys
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Fetches one thumbnail per instance. row must be set before execute; hasChange is written in
	 * the background and read in onPostExecute.
	 */
	class DownloadVideoThumbs extends AsyncTask<String, Integer, String> 
	{
		boolean hasChange = false;
		HashMap<String, String> row;

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		@SuppressWarnings("resource")
		@Override
		protected String doInBackground(String... arg) 
		{
			Log.i(tag, "images url==> arg[0]: " + arg[0]);
			Log.i(tag, "position arg[1]: " + arg[1]);
			HttpURLConnection conn = null;
			InputStream input = null;
			OutputStream output = null;

			try 
			{
				// The remote address is the site root plus "/" plus the trimmed thumb path.
				URL url = new URL(OttAPI.OttSite+"/" + arg[0].trim());
				Log.i(tag, "url: " + OttAPI.OttSite+"/" + arg[0].trim());
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				conn.setInstanceFollowRedirects(false);
				// A non-200 reply returns a message, which onPostExecute ignores because hasChange
				// stays false.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) 
				{
					String msg;
					msg = conn.getResponseCode() + " " + conn.getResponseMessage();
					Log.w(tag, msg);
					return "Server returned HTTP " + msg;
				}

				// download the file
				int position = Integer.parseInt(arg[1]);
				String filename = arg[0].trim();
				// Keeps the part after the last '/'; a thumb ending in '/' gives an empty name and
				// nothing is downloaded.
				filename = filename.substring(filename.lastIndexOf("/") + 1);
				Log.i(tag, arg[1]+" filname: " + filename);
				if (!"".equals(filename)) 
				{
					String tempFilName = filename;
					tempFilName.replace(".jpg", "");
					// The row is taken when the task is queued, so a re-sort or reload in between
					// does not change which row is updated.
					String target = CyvaToEnv.THUMB_LOCATION+"video_thumbs/"+row.get("username").toString().trim()+"/"+ filename;
					Log.i(tag, arg[0]+" target: " + target);
					// Refuses to write when the username or file name would lead the target
					// outside the thumb folder.
					if (!isInsideThumbFolder(target))
					{
						Log.w(tag, "thumb path outside thumb folder: " + target);
						return null;
					}

					// make sure the folder exists
					File folder = new File(CyvaToEnv.CYVATO_LOCAL_DIR + "/");
					folder.mkdirs();
					String folderPath = CyvaToEnv.THUMB_LOCATION+"video_thumbs/"+row.get("username").toString().trim()+"/";
					File folder1 = new File(folderPath);
					Log.i(tag, "folderPath: " + folderPath);
					// mkdirs returns false when the folder already exists, so false is normal here
					// and is only logged.
					boolean folderExist = folder1.mkdirs();

					File file = new File(target);
					Log.i(tag, arg[0]+" folderExist: " + folderExist);

					// With no local copy, the download always happens.
					if (file.exists() == false) 
					{
						// no local file
						int fileLength = conn.getContentLength();
						Log.d(tag, "file length = " + fileLength);

						// download the file
						input = conn.getInputStream();
						// Data goes to a ".part" file and is renamed only after the last read, so
						// a file exists at target only once it is complete.
						output = new FileOutputStream(target + ".part");

						byte data[] = new byte[4096];
						int count;
						while ((count = input.read(data)) != -1) 
						{
							// allow canceling
							if (isCancelled()) 
							{
								input.close();
								return null;
							}
							output.write(data, 0, count);
						}
						
						output.close();
						new File(target + ".part").renameTo(file);
						// The row map is shared with the adapter's list, so the new path shows
						// after notifyDataSetChanged.
						row.remove("localPath");
						row.put("localPath", target);
						hasChange = true;
						return null;
					}

					// check against lastmodified time
					java.util.Date local_time = new java.util.Date(file
							.lastModified());

					// get remote last modified time, format: yyyy-MM-dd HH:mm:ss
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					Date date = new Date();
					String time = row.get("last_modified")
							.toString();
					// If parsing fails, remote_time stays the current time, which is after the
					// local file's time, so the file is downloaded again.
					Date remote_time = date;
					try {
						remote_time = sdf.parse(time);
					} catch (ParseException e) 
					{
						Log.w(tag, "remote time parse failed.");
					}

					// Downloads again only when the server's last_modified is later than the local
					// file's modification time.
					if (remote_time.after(local_time)) 
					{
						// download new one
						int fileLength = conn.getContentLength();
						Log.d(tag, "file length = " + fileLength);

						// download the file
						input = conn.getInputStream();
						output = new FileOutputStream(target + ".part");

						byte data[] = new byte[4096];
						int count;
						while ((count = input.read(data)) != -1) 
						{
							// allow canceling
							if (isCancelled()) 
							{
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
						hasChange = true;
					} 
					else 
					{
						// nothing is changed
						Log.d(tag, "nothing changed, using old avatar");
					}

				} 
				else 
				{
					// no filname got from the url
					Log.d(tag, "no avatar record on server");
				}

			} 
			catch (Exception e) 
			{
				Log.w(tag, "get filename from url failed, " + e.getMessage());
				return null;
			} 
			finally 
			{
				try 
				{
					if (input != null) 
					{
						input.close();
					}
					if (output != null) 
					{
						output.close();
					}
				} 
				catch (Exception e) 
				{
					Log.w(tag, "close IO failed, " + e.getMessage());
				}

				if (conn != null) 
				{
					conn.disconnect();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			// Only a written file triggers a redraw. It notifies whichever adapter is current,
			// which may belong to the other list.
			if (hasChange) 
			{
				try 
				{
					Log.v(tag, "refresh notify");
					adapter.notifyDataSetChanged();
				} 
				catch (Exception e) 
				{
					Log.w(tag, "listview update failed, " + e.getMessage());
				}
			}
		}

	}
	
	/**
	 * Same steps as DownloadVideoThumbs; only the list that row came from differs.
	 */
	class DownloadVideoThumbsForSearch extends AsyncTask<String, Integer, String> 
	{
		boolean hasChange = false;
		HashMap<String, String> row;

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		@SuppressWarnings("resource")
		@Override
		protected String doInBackground(String... arg) 
		{
			Log.i(tag, "images url==> arg[0]: " + arg[0]);
			Log.i(tag, "position arg[1]: " + arg[1]);
			HttpURLConnection conn = null;
			InputStream input = null;
			OutputStream output = null;

			try 
			{
				URL url = new URL(OttAPI.OttSite+"/" + arg[0].trim());
				Log.i(tag, "url: " + OttAPI.OttSite+"/" + arg[0].trim());
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				conn.setInstanceFollowRedirects(false);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) 
				{
					String msg;
					msg = conn.getResponseCode() + " " + conn.getResponseMessage();
					Log.w(tag, msg);
					return "Server returned HTTP " + msg;
				}

				// download the file
				int position = Integer.parseInt(arg[1]);
				String filename = arg[0].trim();
				filename = filename.substring(filename.lastIndexOf("/") + 1);
				Log.i(tag, arg[1]+" filname: " + filename);
				if (!"".equals(filename)) 
				{
					String tempFilName = filename;
					tempFilName.replace(".jpg", "");
					String target = CyvaToEnv.THUMB_LOCATION+"video_thumbs/"+row.get("username").toString().trim()+"/"+ filename;
					Log.i(tag, arg[0]+" target: " + target);
					if (!isInsideThumbFolder(target))
					{
						Log.w(tag, "thumb path outside thumb folder: " + target);
						return null;
					}

					// make sure the folder exists
					File folder = new File(CyvaToEnv.CYVATO_LOCAL_DIR + "/");
					folder.mkdirs();
					String folderPath = CyvaToEnv.THUMB_LOCATION+"video_thumbs/"+row.get("username").toString().trim()+"/";
					File folder1 = new File(folderPath);
					Log.i(tag, "folderPath: " + folderPath);
					boolean folderExist = folder1.mkdirs();

					File file = new File(target);
					Log.i(tag, arg[0]+" folderExist: " + folderExist);

					if (file.exists() == false) 
					{
						// no local file
						int fileLength = conn.getContentLength();
						Log.d(tag, "file length = " + fileLength);

						// download the file
						input = conn.getInputStream();
						output = new FileOutputStream(target + ".part");

						byte data[] = new byte[4096];
						int count;
						while ((count = input.read(data)) != -1) 
						{
							// allow canceling
							if (isCancelled()) 
							{
								input.close();
								return null;
							}
							output.write(data, 0, count);
						}
						
						output.close();
						new File(target + ".part").renameTo(file);
						row.remove("localPath");
						row.put("localPath", target);
						hasChange = true;
						return null;
					}

					// check against lastmodified time
					java.util.Date local_time = new java.util.Date(file
							.lastModified());

					// get remote last modified time, format: yyyy-MM-dd HH:mm:ss
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					Date date = new Date();
					String time = row.get("last_modified")
							.toString();
					Date remote_time = date;
					try {
						remote_time = sdf.parse(time);
					} catch (ParseException e) 
					{
						Log.w(tag, "remote time parse failed.");
					}

					if (remote_time.after(local_time)) 
					{
						// download new one
						int fileLength = conn.getContentLength();
						Log.d(tag, "file length = " + fileLength);

						// download the file
						input = conn.getInputStream();
						output = new FileOutputStream(target + ".part");

						byte data[] = new byte[4096];
						int count;
						while ((count = input.read(data)) != -1) 
						{
							// allow canceling
							if (isCancelled()) 
							{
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
						hasChange = true;
					} 
					else 
					{
						// nothing is changed
						Log.d(tag, "nothing changed, using old avatar");
					}

				} 
				else 
				{
					// no filname got from the url
					Log.d(tag, "no avatar record on server");
				}

			} 
			catch (Exception e) 
			{
				Log.w(tag, "get filename from url failed, " + e.getMessage());
				return null;
			} 
			finally 
			{
				try 
				{
					if (input != null) 
					{
						input.close();
					}
					if (output != null) 
					{
						output.close();
					}
				} 
				catch (Exception e) 
				{
					Log.w(tag, "close IO failed, " + e.getMessage());
				}

				if (conn != null) 
				{
					conn.disconnect();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			if (hasChange) 
			{
				try 
				{
					Log.v(tag, "refresh notify");
					adapter.notifyDataSetChanged();
				} 
				catch (Exception e) 
				{
					Log.w(tag, "listview update failed, " + e.getMessage());
				}
			}
		}

	}
	
	class GrabData extends AsyncTask<String,String,String>
    {
		@Override
		protected void onPreExecute() 
		{
			// Shown on the parent's window. Cancelling the dialog hides it but does not stop the
			// task.
			dialog = ProgressDialog.show(OttVideoListViewSelector.this.getParent(),
					getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.dialog_in_progress),
					true/* indeterminate */, true/* cancel */);
		}
		@Override
		protected String doInBackground(String... params) 
		{
			OttAPI api = new OttAPI();
			
			// For the latest-videos classification, all user videos are tagged with that label as
			// groupname, so the filter below keeps every row; other classifications keep only rows
			// whose groupname matches.
			if(classfication.equals(getResources().getString(R.string.ott_last_videos)))
			{
				info = api.getAllUserVideoInfo();
				for(int i =0;i<info.size();i++)
				{
					info.get(i).put("groupname", getResources().getString(R.string.ott_last_videos));
				}
			}
			else
			{
				info = api.getVideoInfo();
			}
			
			// keep only the videos of the current classification
			String tempClassfication;
			// A new list object replaces videoInfo; the old adapter keeps the old list until
			// onPostExecute sets a new adapter.
			videoInfo = new ArrayList<HashMap<String,String>> ();
			for(int i = 0 ;i < info.size(); i++)
			{
				// Every row needs a groupname, or toString throws and the task ends without
				// result.
				tempClassfication = info.get(i).get("groupname").toString();
				if(tempClassfication.equals(classfication))
				{
					videoInfo.add(info.get(i));
				}
			}
			
			for(int i=0;i<videoInfo.size();i++)
		    {
				String imagePath = videoInfo.get(i).get("thumb").toString();
				// Same local path rule as the spinner listener. Every row needs "thumb" and a
				// "username".
				imagePath = CyvaToEnv.THUMB_LOCATION+"video_thumbs/"+videoInfo.get(i).get("username").toString().trim()+"/"+imagePath.substring(imagePath.lastIndexOf("/")+1);
		    	videoInfo.get(i).put("localPath", imagePath);
		    	
                //lazy load async task
		    	if(i<10)
		    	{
	            	// The catch keeps one bad row from stopping the loop over the rest.
	            	try
	            	{
	            		checkAndDownloadThumbs(videoInfo.get(i).get("thumb").toString(), i+"");
	            		last_download_position = i;
	    			}catch(Exception e){e.printStackTrace();}
		    	}
			}
			
			return null;
		}
    	@Override
		protected void onPostExecute(String result)
    	{
    		super.onPostExecute(result);
    		if (dialog!=null && dialog.isShowing()) 
    		{
    			dialog.dismiss();
			}
    		// The adapter is built on the main thread once the list is complete.
    		adapter = new VideoListViewAdapterForOTT(OttVideoListViewSelector.this,videoInfo,imageWidth, imageHeight);
            lv.setAdapter(adapter);
    	}
    }
	
	class SearchVideo extends AsyncTask<String,String,String>
    {
		@Override
		protected void onPreExecute() 
		{
			dialog = ProgressDialog.show(OttVideoListViewSelector.this.getParent(),
					getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.dialog_in_progress),
					true/* indeterminate */, true/* cancel */);
		}
		@Override
		protected String doInBackground(String... params) 
		{
			// Searches only videoInfo, the current classification's rows, without calling the API.
			searchVideoInfo = new ArrayList<HashMap<String,String>> ();
			String cont = "";
			String ti = "";
			Log.i("hey", "SearchVideo searchItem: "+searchItem);
			for(int i=0; i<videoInfo.size(); i++)
			{
				cont = videoInfo.get(i).get("content").toString().toLowerCase();
				ti = videoInfo.get(i).get("title").toString().toLowerCase();
				Log.i("hey", i+" content: "+cont);
				Log.i("hey", i+" title: "+ti);
				// Substring match on content or title; an empty term matches every row.
				if(cont.contains(searchItem) || ti.contains(searchItem))
				{
					Log.i("hey", i+" add to search info");
					searchVideoInfo.add(videoInfo.get(i));
				}
			}
			
			for(int i=0;i<searchVideoInfo.size();i++)
		    {
				String imagePath = searchVideoInfo.get(i).get("thumb").toString();
				imagePath = CyvaToEnv.THUMB_LOCATION+"video_thumbs/"+searchVideoInfo.get(i).get("username").toString().trim()+"/"+imagePath.substring(imagePath.lastIndexOf("/")+1);
		    	searchVideoInfo.get(i).put("localPath", imagePath);
                //lazy load async task
		    	if(i<10)
		    	{
	            	try
	            	{
	            		checkAndDownloadThumbsForSearch(searchVideoInfo.get(i).get("thumb").toString(), i+"");
	            		last_download_position = i;
	    			}catch(Exception e){e.printStackTrace();}
		    	}
			}
			return null;
		}
    	@Override
		protected void onPostExecute(String result)
    	{
    		super.onPostExecute(result);
    		if (dialog!=null && dialog.isShowing()) 
    		{
    			dialog.dismiss();
			}
    		// Hides the keyboard and clears focus so that the next Back leaves search instead of
    		// only closing the keyboard.
    		if (imm.isActive()) 
    		{
    			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
    		etSearch.clearFocus();
    		// The shown list becomes searchVideoInfo, which the listeners then index while
    		// inSearchMode is set.
    		adapter = new VideoListViewAdapterForOTT(OttVideoListViewSelector.this,searchVideoInfo,imageWidth, imageHeight);
            lv.setAdapter(adapter);
    	}
    }
}
