/*
 * Shows the short links returned by ShortLinkAPI in a list and lets the user edit, share or remove
 * them. There are two modes: in normal mode, tapping a row opens an edit dialog, and in
 * multi-select mode rows are ticked and then removed together. Each network call runs in an
 * AsyncTask on the thread pool and ends in loadData or setList, so the screen is always rebuilt
 * through GetData, which fetches, sorts with the shared FileInfoListComparator and rebinds the
 * adapter. The handlers share list, selected_list and currentMode, and each row map's CHECKBOX
 * entry mirrors whether that map is in selected_list.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.api.ShortLinkAPI;
import com.cyvato.school.tcpa.api.SystemAPI;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.FileInfoListComparator;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;
import com.cyvato.school.tcpa.view.list.SingleChoiceAdapter;
import com.cyvato.school.tcpa.widget.IconGridAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ShortLinkManager extends Activity {
	/**
	 * Pull-to-refresh container around the list. It is enabled and disabled by onListScroll and
	 * stopped by GetData when a swipe started the load.
	 */
	private SwipeRefreshLayout swipeLayout;
	
	private ListView 				LinkList = null;
	private CustomListAdapter 		listAdapter = null;
	private static final String 	tag = "ShortLinkManager";
	private ImageButton 			homeBtn = null;
	private ImageButton 			backBtn = null;
	private ImageButton 			refreshBtn = null;
	private ImageButton 			multiBtn = null;
	private TextView 				empty_text = null;
	private ImageButton 			sortBtn = null;
	/**
	 * Set true in onPause so that the next onResume knows the user is coming back to this screen
	 * rather than entering it for the first time. This lets the device-lock screen be skipped on
	 * first entry.
	 */
	private boolean 				stillInThisPage = false;
	/**
	 * Consulted by onPause to decide whether this pause was caused by launching the lock screen
	 * from onResume.
	 */
	private boolean					change = false;
	
	private Button file_process = null;
	private Button file_add		= null;
	private Button file_select_all = null;
	private Button file_ok      = null;
	private Button file_cancel      = null;
	private LinearLayout extra_menu_layout = null;
	private LinearLayout extra_menu_select_layout = null;
	
	private final int 	IN_NORMAL = 1;
	private final int 	IN_MULTI_SELECT = 2;
	/**
	 * Mode flag read by setList, refresh_extra_menu, the row click handler and the back key. It
	 * decides which row layout is bound and whether taps select rows or open the edit dialog.
	 */
	private int 		currentMode = IN_NORMAL;
	
	/**
	 * Tracks whether the select-all button currently means "deselect all". The row click handler
	 * keeps it in sync by comparing selected_list.size() with list.size().
	 */
	private boolean IS_SELECT_ALL = false;
	
	/**
	 * Rows for the adapter, each a map of link fields keyed by names such as SHORTLINK, TARGET,
	 * DEADLINE and CHECKBOX. GetData replaces this reference wholesale on a worker thread, so
	 * adapters built earlier keep pointing at the old list until setList rebinds.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Holds the same map instances that are in list, not copies. Removing or adding here must go
	 * together with flipping the map's CHECKBOX value, or the ticks and the selection drift apart.
	 */
	private ArrayList<HashMap<String, Object>>selected_list = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Shared by every task. Each task overwrites it in onPreExecute and dismisses it in
	 * onPostExecute only if it is still showing.
	 */
	private ProgressDialog waitDialog = null;
	/**
	 * Main-thread handler used to post the scroll-to-top runnable ahead of other queued work when
	 * the list gains focus.
	 */
	private Handler focus_alternate_handler = new Handler();
	
	/**
	 * True while a load was started by a swipe gesture. GetData then skips the modal progress
	 * dialog and instead stops the swipe spinner and clears this flag when done.
	 */
	private boolean  isRefresh  = false;
	
	/**
	 * Starts the analytics session; onStop ends it, so the two must stay paired.
	 */
	@Override
    protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession( this, "YOUR_FLURRY_API_KEY");
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// Custom title must be requested before setContentView, otherwise the window rejects the
		// feature; setFeatureInt below can only apply the title layout after the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.short_link_manager);
		
		getWindow().setFlags(
			    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, 
			    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
		);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.short_link_manager_title);
		
		// findviews must run before setlistener because the listeners are attached to the views it
		// looks up; loadData then starts the first fetch.
		findviews();
		setlistener();
		// Restores the saved sort order into the shared comparator; GetData reads that comparator
		// on its worker thread when it sorts, so it is set before the first load.
		getSortSetting();
		loadData();
		ViewManager.register(this);
	}
	
	/**
	 * Reads the integer under "pref_sorting" in the "pref" preferences, defaulting to 0 when
	 * unset, converts it with SiteEnum.toSortType and installs it on FileInfoListComparator.
	 */
	private void getSortSetting(){
		FileInfoListComparator.getComparator();
		int type = getSharedPreferences("pref" , 0).getInt("pref_sorting", 0);
		Log.d(tag, "type = " + type);
		SiteEnum.ListSortType sort =SiteEnum.toSortType(type);
		FileInfoListComparator.setSort(sort);
	}
	
	/**
	 * Starts GetData on the thread pool executor; the empty string argument is ignored by the
	 * task.
	 */
	private void loadData(){
		GetData task = new GetData();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	
	private void findviews(){
		swipeLayout = (SwipeRefreshLayout)findViewById(R.id.ShortLinkSwipeLayout);
		swipeLayout.setOnRefreshListener(onSwipeToRefresh);
		swipeLayout.setColorSchemeResources(R.color.main_title);
		homeBtn = (ImageButton)findViewById(R.id.homeBtn);
		backBtn = (ImageButton)findViewById(R.id.backBtn);
		multiBtn = (ImageButton)findViewById(R.id.multiBtn);
		LinkList = (ListView)findViewById(R.id.ShortLinkList);
		empty_text = (TextView)findViewById(R.id.EmptyTextView);
		file_process = (Button)findViewById(R.id.file_process);
		file_add = (Button)findViewById(R.id.file_add);
		file_select_all = (Button)findViewById(R.id.file_select_all);
		extra_menu_layout = (LinearLayout)findViewById(R.id.extra_menu_layout); 
		file_ok     = (Button)findViewById(R.id.file_ok);
		file_cancel = (Button)findViewById(R.id.file_cancel);
		extra_menu_select_layout = (LinearLayout)findViewById(R.id.extra_menu_select_layout);
		sortBtn = (ImageButton)findViewById(R.id.sortBtn);
	}
	
	private void setlistener(){
		homeBtn.setOnClickListener(homeBtnClickListener);
		backBtn.setOnClickListener(backBtnClick);
		multiBtn.setOnClickListener(multiBtnClick);
		LinkList.setOnItemClickListener(listitemclicklistener);
		LinkList.setOnScrollListener(onListScroll);
		file_process.setOnClickListener(FileProcessClick);
		file_select_all.setOnClickListener(FileSelectAllClick);
		
		// When the list gains focus, a runnable posted at the front of the queue moves the
		// selection to row 0, so focus lands on the first link rather than on a previous position.
		LinkList.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
						
						@Override
						public void run() {
							LinkList.setSelection(0);
						}
					});
				}
			}
		});
		sortBtn.setOnClickListener(sortBtnClick);
	}
	
	/**
	 * Runs ResetTask, which clears every row's tick and then calls setList to rebind with the
	 * layout for the current mode.
	 */
	private void reset_list(){
		ResetTask task = new ResetTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	
	/**
	 * Rebuilds the adapter for the current mode, shows the empty-folder message when there are
	 * zero rows (an empty string otherwise), and shows or hides the bottom menu to match the mode.
	 */
	private void setList(){
		if (currentMode == IN_NORMAL) {
			setAdapter();
		}else{
			setAdapters();
		}
		
		if (list.size() == 0) {
			empty_text.setText(R.string.empty_folder_short_link_manager);
		}else{
			empty_text.setText("");
		}
		refresh_extra_menu();
    }
	
	/**
	 * The extra menu with process and select-all buttons is visible in multi-select mode only.
	 */
	private void refresh_extra_menu() {
		if (currentMode == IN_NORMAL) {
			extra_menu_layout.setVisibility(View.GONE);
		}else{
			extra_menu_layout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Binds the four Item.ShortLinkItem.ITEM fields to path, file name, URL and expiry views in
	 * the plain row layout.
	 */
	private void setAdapter(){
		listAdapter = new CustomListAdapter(this,list,R.layout.short_link_list_item,Item.ShortLinkItem.ITEM, 
				new int[] {R.id.link_dir_path,R.id.link_file_name,R.id.link_url,R.id.link_expire_date});
        LinkList.setAdapter(listAdapter);
    }
	
	/**
	 * Multi-select variant: the ITEMS key set adds a fifth field bound to CheckBox1, which shows
	 * the map's CHECKBOX value.
	 */
	private void setAdapters(){
		listAdapter = new CustomListAdapter(this,list,R.layout.short_link_list_items,Item.ShortLinkItem.ITEMS, 
				new int[] {R.id.link_dir_path,R.id.link_file_name,R.id.link_url,R.id.link_expire_date,R.id.CheckBox1});
        LinkList.setAdapter(listAdapter);
    }
	
	/**
	 * Clears the current rows and notifies the adapter first, so the stale list disappears before
	 * GetData replaces it.
	 */
	private void refresh_list(){
		list.clear();
		listAdapter.notifyDataSetChanged();
		loadData();
	}
	
	// swipe-to-refresh is only enabled while the list is scrolled to the top
	private OnScrollListener onListScroll = new OnScrollListener(){
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		    if(firstVisibleItem == 0){
		    	swipeLayout.setEnabled(true);
		    }else{
		    	swipeLayout.setEnabled(false);
		    }
		}
	};
	
	/**
	 * Marks the load as a swipe refresh before reloading, so GetData does not also pop a modal
	 * progress dialog.
	 */
	private OnRefreshListener onSwipeToRefresh = new  OnRefreshListener(){
		public void onRefresh() {
			swipeLayout.setRefreshing(true);
			isRefresh = true;
			if (currentMode == IN_MULTI_SELECT) {
				currentMode = IN_NORMAL;
				selected_list.clear();
			}
			refresh_list();
		}};
	
	/**
	 * Opens a single-choice dialog for sort order and preselects the row that matches the
	 * comparator's current type.
	 */
	private OnClickListener sortBtnClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			FileInfoListComparator.getComparator();
			int checkedItem = 0;
			// Maps sort type codes to dialog rows: 0 goes to row 0, 5 to row 1, 2 to row 2 and 6
			// to row 3. Any other code leaves row 0 checked.
			switch(FileInfoListComparator.getType().toInt()){
			case 0:
				checkedItem = 0;
				break;
			case 2:
				checkedItem = 2;
				break;
			case 5:
				checkedItem = 1;
				break;
			case 6:
				checkedItem = 3;
				break;
			}
			
			AlertDialog.Builder b2 = new AlertDialog.Builder(ShortLinkManager.this);
			final String[] items = getResources().getStringArray(R.array.file_list_sort_option);
			b2.setCancelable(true);
			final AlertDialog dialog = b2.create();
			View alertView = LayoutInflater.from(ShortLinkManager.this).inflate(R.layout.sort_dialog, null);
			ListView lv = (ListView)alertView.findViewById(R.id.sortlist);
			SingleChoiceAdapter adapter = new SingleChoiceAdapter(ShortLinkManager.this, items, checkedItem);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The chosen label is compared against file_list_sort_option by text and
					// mapped back through the same code table: for example, row 1 installs type 5.
					// A label matching none of the four leaves the sort unchanged.
					String item = (String)((Adapter)parent.getAdapter()).getItem(position);
					RadioButton button = (RadioButton) view.findViewById(R.id.radio);
					if (item.equals(items[0])) {
						FileInfoListComparator.getComparator();
						SiteEnum.ListSortType sort = SiteEnum.toSortType(0);
						FileInfoListComparator.setSort(sort);
					}else if(item.equals(items[1])){
						FileInfoListComparator.getComparator();
						SiteEnum.ListSortType sort = SiteEnum.toSortType(5);
						FileInfoListComparator.setSort(sort);
					}else if(item.equals(items[2])){
						FileInfoListComparator.getComparator();
						SiteEnum.ListSortType sort = SiteEnum.toSortType(2);
						FileInfoListComparator.setSort(sort);
					}else if(item.equals(items[3])){
						FileInfoListComparator.getComparator();
						SiteEnum.ListSortType sort = SiteEnum.toSortType(6);
						FileInfoListComparator.setSort(sort);
					}
					dialog.dismiss();
					
					// A new sort drops any selection and returns to normal mode before reloading,
					// because refresh_list rebuilds the rows and the old maps would no longer be
					// in list.
					if (currentMode == IN_MULTI_SELECT) {
						currentMode = IN_NORMAL;
						selected_list.clear();
					}
					refresh_list();
				}
			});
			dialog.setView(alertView,0, 0, 0, 0);
			dialog.show();
		}
	};
	
	/**
	 * Unregisters this screen, also finishes the registered ResourceList instance if there is one,
	 * starts MPortalMain only when it is not already registered with ViewManager, then finishes.
	 */
	private OnClickListener homeBtnClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			ViewManager.unRegister(ShortLinkManager.this);
			if (ViewManager.contains("ResourceList")) {		
				ViewManager.unRegister(ResourceList.ma);
				ResourceList.ma.finish();
			}			
			if (!ViewManager.contains("MPortalMain")) {			
				startActivity(new Intent(ShortLinkManager.this, MPortalMain.class));
			}
			finish();
		}
	};
	
	/**
	 * Routes the on-screen back button through onKeyDown with KEYCODE_BACK, so it follows exactly
	 * the hardware back path: leave the screen in normal mode, or leave multi-select mode.
	 */
	private OnClickListener backBtnClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT);
			onKeyDown(KeyEvent.KEYCODE_BACK, event);
		}
	};
	
	private OnClickListener refreshBtnClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			refresh_list();
		}
	};
	
	/**
	 * Toggles between the two modes. Either way the selection is emptied and ResetTask clears the
	 * ticks before rebinding with the other row layout.
	 */
	private OnClickListener multiBtnClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if (currentMode == IN_NORMAL) {
				currentMode = IN_MULTI_SELECT;
				selected_list.clear();
				IS_SELECT_ALL = false;
				file_select_all.setText(getString(R.string.file_select_all_text));
				reset_list();
			}else{
				currentMode = IN_NORMAL;
				selected_list.clear();
				reset_list();
			}
		}
	};
	
	/**
	 * Opens the bulk action menu, or shows a short toast instead when nothing is ticked.
	 */
	private OnClickListener FileProcessClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(selected_list.size()==0){
				Toast.makeText(getApplicationContext(), R.string.file_select_nothing, Toast.LENGTH_SHORT).show();
			}else{
				showOptions();
			}
		}
	};
	
	/**
	 * Toggles every row at once and swaps the button label so it always offers the opposite
	 * action.
	 */
	private OnClickListener FileSelectAllClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(IS_SELECT_ALL){
				deselect_all();
				
				IS_SELECT_ALL = false;
				file_select_all.setText(getString(R.string.file_select_all_text));
			}else{
				select_all();
				
				IS_SELECT_ALL = true;
				file_select_all.setText(getString(R.string.file_deselect_all_text));
			}
		}
	};
	
	/**
	 * In normal mode a tap opens the edit dialog for that row. In multi-select mode it flips the
	 * row's CHECKBOX value between "selected" and the empty string and adds or removes the same
	 * map in selected_list.
	 */
	private OnItemClickListener listitemclicklistener = new OnItemClickListener(){
		@Override
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HashMap<String, Object>  target = (HashMap<String, Object>)((Adapter)parent.getAdapter()).getItem(position);
			
			if (currentMode == IN_NORMAL) {				
				popup(target);
				return;
			}
			
			// equals is called on the stored value, so every row map is expected to carry a
			// non-null CHECKBOX entry; ResetTask, select_all and deselect_all always write one.
			if (target.get("CHECKBOX").equals("selected")) {
				if(selected_list.contains(target)){
					selected_list.remove(target);
					Log.v(tag, "del " + target.get("SHORTLINK_TITLE"));
				}
				target.remove("CHECKBOX");
				target.put("CHECKBOX", "");
			}else{
				target.remove("CHECKBOX");
				target.put("CHECKBOX", "selected");
				if(!selected_list.contains(target)){
					selected_list.add(target);
					Log.v(tag, "add " + target.get("SHORTLINK_TITLE"));
				}
			}
			
			// Keeps the select-all label consistent with manual ticking: for example, with 3 rows,
			// ticking the third one makes sizes 3 and 3 equal, so the button switches to
			// deselect-all.
			if(selected_list.size()==list.size()){
				IS_SELECT_ALL = true;
				file_select_all.setText(getString(R.string.file_deselect_all_text));
			}else{
				IS_SELECT_ALL = false;
				file_select_all.setText(getString(R.string.file_select_all_text));	
			}
			
			listAdapter.notifyDataSetChanged();
		}
	};
	/**
	 * Bounds for the expiry date picker in popup. Both are rewritten each time a dialog is built
	 * and whenever the picked date changes.
	 */
	Calendar		min	= Calendar.getInstance();
	Calendar		max	= Calendar.getInstance();
	
	/**
	 * Clears every row's tick off the main thread, then rebinds through setList on the main thread
	 * under a progress dialog.
	 */
	class ResetTask extends AsyncTask<String, String, String>{
		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(ShortLinkManager.this,"", getString(R.string.dialog_in_progress));
		}
		
		@Override
		protected String doInBackground(String... arg) {
			for(HashMap<String, Object> res:list){
				res.remove("CHECKBOX");
				res.put("CHECKBOX", "");
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			setList();
		}
	}

	/**
	 * Removes each selected link on a worker thread, one call per map's TARGET value, logging each
	 * result. Afterwards it returns to normal mode and reloads from the server.
	 */
	class StopSharing extends AsyncTask<String, String, String>{
		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(ShortLinkManager.this,"", getString(R.string.dialog_in_progress));
		}
		
		@Override
		protected String doInBackground(String... arg) {
			Log.v(tag, "===");
			// A failure on one link is only logged and the loop continues, so a partial removal
			// still ends with a full reload that shows what actually remains.
			for(HashMap<String, Object> res:selected_list){
				String target = res.get("TARGET")+"";				
				boolean status =  stop_sharing(target);
				Log.i(tag, "item = " + res.get("FILE_NAME") + ", " + status);
			}
			Log.v(tag, "===");
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			currentMode = IN_NORMAL;
			loadData();
		}
	}
	
	/**
	 * Removes the single link whose target is passed as the first argument. It then reports
	 * success or failure in a toast and reloads the list.
	 */
	class CloseShare extends AsyncTask<String, String, String>{
		Boolean status = false;
		
		@Override
		protected void onPreExecute() {
			String content = getResources().getString(R.string.short_link_dialog_title);
			waitDialog = ProgressDialog.show(ShortLinkManager.this,content, content );
		}
		
		@Override
		protected String doInBackground(String... arg) {
			String target = arg[0];
			status =  stop_sharing(target);
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			
			if(this.status){
				toast(getResources().getString(R.string.remove_success)  );
			}else{
				toast(getResources().getString(R.string.remove_failed)  );
			}
			
			loadData();
		}
	}
	
	/**
	 * Arguments are, in order, target, new deadline as yyyy-MM-dd, and password. The boolean
	 * result from updateShortURL picks the success or failure toast, and the list is reloaded
	 * either way.
	 */
	class UpdateShare extends AsyncTask<String, String, String>{
		Boolean status = false;
		
		@Override
		protected void onPreExecute() {
			String content = getResources().getString(R.string.short_link_dialog_title);
			waitDialog = ProgressDialog.show(ShortLinkManager.this,content, content );
		}
		
		@Override
		protected String doInBackground(String... arg) {
			String target = arg[0];
			String deadline = arg[1];
			String password = arg[2];
			status =  ShortLinkAPI.getInstance().updateShortURL(target, deadline, password);
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			
			if(this.status){
				toast(getResources().getString(R.string.update_success)  );
			}else{
				toast(getResources().getString(R.string.update_failed)  );
			}
			
			loadData();
		}
	}
	
	/**
	 * Fetches all short links on a worker thread, sorts them with the current comparator and
	 * rebinds the list in onPostExecute. It is the common endpoint of every other task.
	 */
	class GetData extends AsyncTask<String, String, String>{
		ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();
		
		@Override
		protected void onPreExecute() {
			// A swipe refresh already shows its own spinner, so the modal dialog is shown only for
			// other loads.
			if( !isRefresh )
				waitDialog = ProgressDialog.show(ShortLinkManager.this,"", getResources().getString(R.string.short_link_dialog_content));
		}
		
		@Override
		protected String doInBackground(String... arg) {
			// The two strings passed are localised labels used when the API builds row text.
			payload = ShortLinkAPI.getInstance().getShortURLList(getResources().getString(R.string.short_list_item_title),getResources().getString(R.string.short_link_item_expire_title));
			// retry once when the first request returns nothing
			if(payload.size() == 0) {
				payload = ShortLinkAPI.getInstance().getShortURLList(getResources().getString(R.string.short_list_item_title),getResources().getString(R.string.short_link_item_expire_title));
			}
			
			// Sorting happens here on the worker thread, so a sort chosen in the dialog takes
			// effect only through a reload.
			FileInfoListComparator sorter = FileInfoListComparator.getComparator();
			Collections.sort(payload, sorter);
			
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			// Exactly one of the two indicators is cleared, matching the one onPreExecute started;
			// isRefresh is reset so the next non-swipe load shows the dialog again.
			if( !isRefresh ){
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
			}else{
				swipeLayout.setRefreshing(false);
				isRefresh = false;
			}
			
			list = payload;
			setList();
		}
	}
	
	/**
	 * Builds the per-link dialog: a read-only short URL with copy and send buttons, a password
	 * field, an expiry DatePicker limited to a window, save and cancel buttons, and a remove
	 * button that dismisses the dialog and runs CloseShare.
	 */
	private void popup(HashMap<String, Object> res){
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		
        //if you press back key, dialog is to be canceled.
        alert.setCancelable(true);
        
        LayoutInflater inflater = LayoutInflater.from(this);
        View alertView = inflater.inflate(R.layout.short_link_pop,  null);
        alert.setView( alertView );
        
        // Concatenating with an empty string turns each map value into text; a missing key becomes
        // the text "null" rather than throwing.
        final String short_link = "" + res.get("SHORTLINK");
        final String target = "" + res.get("TARGET");
        String pwd = "" + res.get("PASSWORD");
        final DatePicker dp = (DatePicker)alertView.findViewById(R.id.datePicker1); 
        EditText et = (EditText)alertView.findViewById(R.id.short_link); 
        Button copyBtn = (Button)alertView.findViewById(R.id.copyBtn); 
        Button removeBtn = (Button)alertView.findViewById(R.id.removeLinkBtn); 
        Button sendBtn = (Button)alertView.findViewById(R.id.sendBtn); 
        TextView hintText = (TextView)alertView.findViewById(R.id.short_link_hint); 
        final EditText pw_edit = (EditText)alertView.findViewById(R.id.pw_edit); 
        
        pw_edit.setText(pwd);
        
        et.setText(short_link);
        // The link itself is shown but not editable; only password and expiry are sent back on
        // save.
        et.setEnabled(false);
        
        copyBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Below API level 11 the older android.text ClipboardManager is the service type;
				// newer levels return the android.content one, so the cast must match the running
				// version.
				if(Build.VERSION.SDK_INT<11){
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(short_link);
				}else{
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(short_link);
				}
				Toast.makeText(ShortLinkManager.this, R.string.already_copy_to_clipboard, Toast.LENGTH_LONG).show();
			}
        });
        
        // The edit dialog is closed before the share grid opens, so the two dialogs never stack.
        sendBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				alert.dismiss();
				showSendChooser(short_link);
			}
		});

        String createDate = "" + res.get("CREATE_DATE");
        String deadline = "" + res.get("DEADLINE");
        String limit = "" + res.get("LIMIT");//時間限制
        
        final int i;
        // The hint shows LIMIT plus one: for example, LIMIT "7" is displayed as 8 between the two
        // hint strings.
        if (!"".equals(limit)) {
        	int ds = Integer.parseInt(limit.trim());
        	ds += 1;
            String a = getString(R.string.short_link_hint_title_a);
            String b = getString(R.string.short_link_hint_title_b);
            
            hintText.setText(a +" "+ ds +" "+ b);
        }
        
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
        try {
    		// The lower bound is one second before now, so a date chosen for today still passes
    		// the min check.
    		Date temp = new Date();
    		temp.setTime(new Date().getTime() - 1*1000);
        	min.setTime( temp );
  
			Date date = sdf.parse(createDate);
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			
			int days = 0;
			// The upper bound is CREATE_DATE plus 365 days when the site reports a paid user,
			// otherwise plus the LIMIT days: for example, created 2020-01-10 with LIMIT 7 gives a
			// max of 2020-01-17.
			if(new SystemAPI().isPaidUser(CyvaToSiteInfo.USERNAME)){
				days = 365;
			}else{
				days = Integer.parseInt(limit.trim());
			}
			
			c.add(Calendar.DATE, days);

			// Formatting and reparsing with yyyy-MM-dd drops the time of day, so max is midnight
			// at the start of that date.
			String max_date = sdf.format(c.getTime());
			date = sdf.parse(max_date);
			max.setTime(date);
			
			sdf2.parse(deadline);
			// The picker opens on the stored DEADLINE date. The same day count is kept in i for
			// the change listener.
			c.setTime( sdf2.parse(deadline));
			i = days ;
			
            // If any parse in this block throws, the catch below only logs it, the picker is never
            // initialised and it has no change listener, so no bounds are enforced for that
            // dialog.
            dp.init(c.get(Calendar.YEAR), 
            		c.get(Calendar.MONTH), 
            		c.get(Calendar.DAY_OF_MONTH), 
            		new OnDateChangedListener(){
	            		@Override
						public void onDateChanged(DatePicker view, int year, int month, int day) {
	            			// Inside the listener the window is recomputed from the current
	            			// moment, not from CREATE_DATE: min is now minus one second and max is
	            			// today plus i days at midnight.
	            			Calendar now = Calendar.getInstance();

	            			Date d = new Date();
	            			d.setTime(now.getTimeInMillis() - 1*1000);
	            			min.setTime(d);
	            			
	            			now.add(Calendar.DATE, i);
	            			
	            			String max_temp = sdf.format(now.getTime());
		            		try {
		            			d = sdf.parse(max_temp);
		            		} catch (Exception e) {
		            			Log.w(tag, "設定時間上限失敗 ," + e.getMessage());
		            		}
		            		
		            		max.setTime(d);
		            		
		            		// newDate carries today's time of day with the picked date. So picking
		            		// today lands just after min and is accepted, while picking yesterday
		            		// is earlier than min and snaps back.
		            		Calendar newDate = Calendar.getInstance();
		            		newDate.set(year, month, day);
		            		
							// keep the picked date between min and max
							if ((min != null) && min.after(newDate)) {
								// Re-initialising the picker with the bound date and this same
								// listener snaps the selection back inside the window; the
								// listener then runs again for the new date, which is inside the
								// bounds.
								dp.init(min.get(Calendar.YEAR),
										min.get(Calendar.MONTH), 
										min.get(Calendar.DAY_OF_MONTH),
										this);
							} else if ((max != null) && max.before(newDate)) {
								dp.init(max.get(Calendar.YEAR),
										max.get(Calendar.MONTH),
										max.get(Calendar.DAY_OF_MONTH),
										this);
							}
						}
            		
            });
		} catch (Exception e) {
			Log.w(tag, "date convertion failed, " + e.getMessage());
		}
        
        // Reads the picker's current date into a Calendar, formats it as yyyy-MM-dd and sends it
        // with the edited password to UpdateShare, which reloads the list afterwards.
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.save_share_link), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int day = dp.getDayOfMonth();
				int month = dp.getMonth();
            	int year = dp.getYear();

            	Calendar b = Calendar.getInstance();
            	b.set(Calendar.YEAR, year);
            	b.set(Calendar.MONTH, month);
            	b.set(Calendar.DAY_OF_MONTH, day);
            	
        		String new_deadline = sdf2.format(b.getTime());
        		
        		String password = pw_edit.getText() + "";
        		
        		UpdateShare task = new UpdateShare();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{target, new_deadline, password});
			}
		});      
        
        // Cancel only logs. The dialog closes without any request, so edits to the date or
        // password are dropped.
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.unsave_share_link), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.v(tag, "cancel");
			}
		});

        removeBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				alert.dismiss();
				CloseShare task = new CloseShare();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{target});
			}
		});
        
		alert.show();
	}
	
	private void sendWithOldSchool(AlertDialog alert, final String short_link) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, short_link);
		startActivity(Intent.createChooser(intent, getResources().getString(R.string.context_menu_share_link)));
		alert.dismiss();
	}
	
	private void showSendChooser(String short_link){
		share_link(short_link);
	}
	
	/**
	 * Finds every activity that accepts a plain-text ACTION_SEND carrying the URL and passes them
	 * to the share grid.
	 */
	private void share_link(String shortURL){
		PackageManager pm = getPackageManager();
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shortURL);

		List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
		showIconGridWithExtend(resInfo, shortURL);
	}
	
	/**
	 * Shows a grid of a filtered subset of the share targets plus a copy button. The filter keeps
	 * a target when its package or activity name matches one of a fixed set of strings; the first
	 * matching check wins through continue.
	 */
	private void showIconGridWithExtend(List<ResolveInfo> resInfo, final String msg) {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		
		View alertView = LayoutInflater.from(this).inflate(R.layout.short_link_gridview, null);
	    
		TextView title = (TextView)alertView.findViewById(R.id.dialog_title);
		title.setText(R.string.share_grid_dialog_title);
		
	    GridView gv = (GridView)alertView.findViewById(R.id.gridView);
	    
	    // only messaging, mail and social apps are offered as share targets
	    List<ResolveInfo> resInfo_filter = new ArrayList<ResolveInfo>();
	    final List<Intent> intentList = new ArrayList<Intent>(); 
	    
	    // Every accepted target adds exactly one entry to resInfo_filter and one to intentList in
	    // the same order, so a grid position indexes the right intent. Any new branch must add to
	    // both lists.
	    for(ResolveInfo res : resInfo) {
	    	final String name = res.activityInfo.name;
    		final String package_name = res.activityInfo.packageName;
    		
    		final Intent share = getShareIntent(package_name, name, msg);
    		
        	if("com.android.mms".equals(package_name)){
        		resInfo_filter.add(res);
        		intentList.add(share);
        		continue;
        	}
        	
        	if(name.contains("com.google.android.gm")){
        		resInfo_filter.add(res);
        		intentList.add(share);
        		continue;
        	}
        	
        	// This group gets its own intent instead of getShareIntent's: it also carries a
        	// subject extra and adds the reset-task flag.
        	if(name.contains("com.facebook")){
        		resInfo_filter.add(res);
        		
        		Intent facebook_share = new Intent(android.content.Intent.ACTION_SEND);
        		facebook_share.setType("text/plain");
        		facebook_share.putExtra(Intent.EXTRA_SUBJECT, "share from examplesync app");
        		facebook_share.putExtra(Intent.EXTRA_TEXT, msg);
        		
        		facebook_share.addCategory(Intent.CATEGORY_LAUNCHER);
        		facebook_share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        		ComponentName comp = new ComponentName(package_name, name);
        		facebook_share.setComponent(comp);
        		intentList.add(facebook_share);
				continue;
        	}	        	
        	
        	if(name.contains("jp.naver.line.android")){
        		resInfo_filter.add(res);
        		intentList.add(share);
				continue;
        	}	        	
        	
        	if(name.contains("com.tencent")){
        		resInfo_filter.add(res);
        		intentList.add(share);
				continue;
        	}
        	
        	if(name.contains("com.twitter.android")){
        		resInfo_filter.add(res);
        		intentList.add(share);
        	}
	    }
	    
	    // IconGridAdapter receives the filtered targets and the number 6.
	    IconGridAdapter adapter = new IconGridAdapter(this, R.layout.short_link_gridview_item, resInfo_filter, 6);
        gv.setAdapter(adapter);
        // Launches the explicit intent paired with the tapped icon, then closes the grid.
        gv.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(intentList.get(position));
				dialog.dismiss();
			}
        });
        
	    dialog.setView(alertView, 0, 0, 0, 0);
        // The dialog's single button copies the link to the clipboard and closes the grid instead
        // of launching an app.
        dialog.setButton(getString(R.string.share_grid_dialog_copy),new DialogInterface.OnClickListener(){
	  	  @Override
	  	  public void onClick(DialogInterface dialog, int which) {
	  		  copyToClip(msg);
	  		  dialog.dismiss();
	  		  return;
	  	  }
        });
        
        dialog.show();
    }
    
    /**
     * Builds an explicit ACTION_SEND for one component. NEW_TASK is set so the target opens in its
     * own task.
     */
    private Intent getShareIntent(String package_name, String name, String msg){
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, msg);

        share.addCategory(Intent.CATEGORY_LAUNCHER);
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName comp = new ComponentName(package_name, name);
        share.setComponent(comp);
        return share;
    }
    
    /**
     * Same version split as the popup's copy button, followed by a long toast confirming the copy.
     */
    private void copyToClip(String shortURL){
        if (Build.VERSION.SDK_INT < 11) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(shortURL);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(shortURL);
        }
        Toast.makeText(ShortLinkManager.this, R.string.already_copy_to_clipboard, Toast.LENGTH_LONG).show();
    }
	/**
	 * Bulk action menu for the selected rows. Items are matched by their text against the disable
	 * label, and any other label is only logged.
	 */
	private void showOptions(){
		AlertDialog.Builder b2 = new AlertDialog.Builder(ShortLinkManager.this);
		
		b2.setTitle("");
		
		final int menu = R.array.short_link_manager_extra_menu;
		final String[] items = getResources().getStringArray(menu);
		b2.setItems(menu, new DialogInterface.OnClickListener(){
			  @Override
			  public void onClick(DialogInterface dialog, int which) {
				  if (items[which].equals( getString(R.string.short_link_manager_extra_menu_disable))) {
					  cancel_sharing();
				  }else{
					  Log.w(tag, "option not found, " + items[which]);
				  }
			  }
		});
		
		AlertDialog dialog = b2.create();
		dialog.show();
	}
	
	private void cancel_sharing() {
		StopSharing task = new StopSharing();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	
	
	/**
	 * Thin wrapper over ShortLinkAPI.removeShortURL; it makes a network request, so it is called
	 * only from the worker threads of StopSharing and CloseShare.
	 */
	private boolean stop_sharing(String target){
		boolean status =  ShortLinkAPI.getInstance().removeShortURL(target);
		return status;
	}
	
	/**
	 * Ticks every row and adds each map not already in selected_list, so calling it twice does not
	 * duplicate entries.
	 */
	private void select_all(){
		for(HashMap<String, Object> res:list){
			res.remove("CHECKBOX");
			res.put("CHECKBOX", "selected");
			if(!selected_list.contains(res)){
				selected_list.add(res);
			}	
		}
		
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Removes every row from selected_list and blanks its tick, then refreshes the adapter so the
	 * checkboxes clear.
	 */
	private void deselect_all(){
		for(HashMap<String, Object> res:list){
			if(selected_list.contains(res)){
				selected_list.remove(res);
			}
			res.remove("CHECKBOX");
			res.put("CHECKBOX", "");
		}
		
		listAdapter.notifyDataSetChanged();
	}
	
	private void toast(String payload){
		Toast.makeText(this,  payload, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows SecurityNo when a device lock is set, the lock has not been passed since the last
	 * pause, and this is a return to the screen rather than the first entry, since stillInThisPage
	 * is false until the first onPause.
	 */
	@Override
	protected void onResume() {	
		super.onResume();
		
		if (MPortalMain.hasDeviceLock && !MPortalMain.checkDevicePass && stillInThisPage) {
			change = true;
			Intent it = new Intent(ShortLinkManager.this , SecurityNo.class);
			startActivity(it);
		}else{
			change = false;
		}
	}

	/**
	 * When the pause was not caused by the lock check, it clears MPortalMain.checkDevicePass and
	 * marks the screen as visited, so the next resume requires the device pass again.
	 */
	@Override
	protected void onPause() {
		
		super.onPause();
		if (change) {
			stillInThisPage = false;
		}else{
			MPortalMain.checkDevicePass = false;
			stillInThisPage = true;
		}
	}

	/**
	 * Home starts the launcher. Back leaves the screen in normal mode, or returns to normal mode
	 * from multi-select. Both return true to consume the key, and all other keys go to the default
	 * handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {  
        	if (currentMode == IN_NORMAL) {
        		ViewManager.unRegister(this);
            	// When no ResourceList is registered, a new one is started with the last_location
            	// extra, trimmed, as its data URI, falling back to "/GroupShared/" when the extra
            	// is absent.
            	if (!ViewManager.contains("ResourceList")) {
            		Intent it = new Intent(this , ResourceList.class);
    		        String lastLocation;
    		        if(this.getIntent().getStringExtra("last_location")!=null)
    		          lastLocation = this.getIntent().getStringExtra("last_location").trim();
    		        else
    		          lastLocation = "/GroupShared/";
    		        
    		        Uri uri = Uri.parse(lastLocation);
    		        it.setData(uri);
    		        startActivity(it);
            	}
            	
            	finish();
        	}else{
        		// Back in multi-select mode stays on this screen: it empties the selection and
        		// rebinds the plain layout through ResetTask.
        		currentMode = IN_NORMAL;
				selected_list.clear();
				reset_list();
        	}
        }else{
        	return super.onKeyDown(keyCode, event);
        }
               
        return true;
    }

	/**
	 * Closes the analytics session opened in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
