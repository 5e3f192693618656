/*
 * Shows the local files recorded in the History table of the history database, one list row per
 * file that still exists on disk. getHistoryDir reads the rows, deletes rows whose file is gone,
 * builds one map per row and sorts the maps with the shared FileInfoListComparator. setListAdapter
 * wraps the maps in a new CustomListAdapter. Every mode change, sort change, swipe or clear goes
 * through refresh(), which sets the mode buttons and rebuilds the adapter from the database.
 * Search text filters the current adapter, and a tap opens the stored path through
 * OpenFileCommand. Lifecycle methods work with MPortalMain's static lock flags, the
 * ApplicationSecurity record and ViewManager registration.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.command.Command;
import com.cyvato.school.tcpa.command.OpenFileCommand;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.service.ApplicationSecurity;
import com.cyvato.school.tcpa.service.FileInfoListComparator;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.PathUtils;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;
import com.cyvato.school.tcpa.view.list.SingleChoiceAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Registers with ViewManager in onCreate and unregisters before finishing through home or back, so
 * other screens can test whether it is still on the stack by its simple class name.
 */
public class Historylistfile extends Activity
{
	private String tag = Historylistfile.class.getSimpleName();
	private static final int MENU_CLEAR_HISTORY    = Menu.FIRST;
	private static final int MENU_REFRESH          = Menu.FIRST + 1 ;
	private static final int MENU_CANCLE           = Menu.FIRST + 2 ;
	/**
	 * Static, so all instances share it; it stays null until open_search or
	 * search_BtnClickListener looks it up, and clearSearchQueryText and searchBoxWatcher depend on
	 * that lookup having run.
	 */
	private static EditText searchBox = null;

	//資料庫
    SQLiteDatabase db;
    int max_favorite_id;
    /**
     * Set from SELECT Max(_id) each time getHistoryDir reaches its first cursor row.
     */
    int max_history_id;
    /**
     * True only after a pause that did not come from opening the lock screen; onResume opens
     * SecurityNo only when it is true, so the first resume after onCreate never opens it.
     */
    private boolean stillInThisPage = false;
    private boolean change = false;
    private ListView HistoryItemListView = null;
	/**
	 * Replaced by a new instance on each setListAdapter call; searchBoxWatcher filters whichever
	 * instance is current at the time of the keystroke.
	 */
	public CustomListAdapter listAdapter = null;
	private ImageButton homeBtn = null;
	private ImageButton backBtn = null;
	private ImageButton refreshBtn = null;
	private ImageButton multiBtn = null;
	private TextView empty_text = null;
	private ImageButton sortBtn = null;
	private Button file_process = null;
	private Button file_add = null;
	private Button file_select_all = null;
	private Button file_ok = null;
	private Button file_cancel = null;
	private LinearLayout extra_menu_layout = null;
	private LinearLayout extra_menu_select_layout = null;
	private ImageButton searchBtn = null;
	private ImageButton search_Btn = null;
	public boolean homeKeyPressed = false;
	private TextView resourcelisttitleview = null;
	/**
	 * Created by showLoadingBackDialog and dismissed by myThreadHandler, so
	 * createLoadingListThread must follow showLoadingBackDialog, as it does in
	 * onOptionsItemSelected.
	 */
	private Dialog loadingProgressDialog = null;
	private ImageView split_line = null;
	
 	private static final int IN_NORMAL = 1;
 	private static final int IN_MULTI_SELECT = 2;
 	public ApplicationSecurity applicarionSecurity = new ApplicationSecurity();
 	/**
 	 * Reassigned to a new list at the start of each getHistoryDir call, and that same list is
 	 * returned.
 	 */
 	ArrayList<HashMap<String, Object>> listItem = null;
 	private int currentMode = IN_NORMAL;
 	ArrayList<HashMap<String, Object>> list = null;
	/**
	 * Turns the History time column into epoch milliseconds for itemPreciseTime; text not in this
	 * pattern makes parse throw and leaves the value at 0.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	/**
	 * Built during construction on the UI thread, so Runnables posted to it run there.
	 */
	private Handler focus_alternate_handler = new Handler();
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Set only by a swipe so that refresh knows to stop the swipe spinner; refresh clears it only
	 * in its IN_NORMAL branch, which is why the swipe handler sets that mode first.
	 */
	private boolean isRefresh = false;
	
	/**
	 * Runs the same reload as the refresh button and also leaves multi-select mode.
	 */
	private OnRefreshListener onSwipeToRefresh = new OnRefreshListener() {
		@Override
		public void onRefresh() {
			swipeLayout.setRefreshing(true); 
			isRefresh = true;
			currentMode = IN_NORMAL;
			refresh();
		}
	};
	
	/**
	 * Enables the swipe only while row 0 is the first visible row, so a downward drag in a
	 * scrolled list scrolls the list and does not trigger a reload.
	 */
	private OnScrollListener onListScroll = new OnScrollListener(){
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (firstVisibleItem==0) {
				swipeLayout.setEnabled(true);
			}else {
				swipeLayout.setEnabled(false);
			}  
		}
	};
	
	/**
	 * Goes through onKeyDown with KEYCODE_BACK so the on-screen button acts like the hardware back
	 * key: it leaves multi-select mode or closes the screen.
	 */
	private OnClickListener backBtnClick = new OnClickListener(){
		public void onClick(View v) {
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT);
			onKeyDown(KeyEvent.KEYCODE_BACK, event);
		}
	};
	
	private OnClickListener refreshBtnClick = new OnClickListener(){
		public void onClick(View v) {
			currentMode = IN_NORMAL;
			refresh();
		}
	};
	
	/**
	 * Toggles the button's selected state and the mode together; refresh then sets the selected
	 * state again from currentMode, so both stay in step.
	 */
	private OnClickListener multiBtnClick = new OnClickListener(){
		public void onClick(View v) {
			if (multiBtn.isSelected()){
				multiBtn.setSelected(false);
				currentMode = IN_NORMAL;
				refresh();
			}
			else{
				multiBtn.setSelected(true);
				currentMode = IN_MULTI_SELECT;
				refresh();
			}
		}
	};
	
	/**
	 * 排序按鈕點擊事件
	 * 檔案排序功能
	 * */
	private OnClickListener sortBtnClick = new OnClickListener(){
		// Maps the comparator's current type to the row shown as checked: type 0 goes to row 0, 5
		// to 1, 2 to 2 and 6 to 3, and any other type checks row 0.
		public void onClick(View v) {
			int checkedItem = 0;
			int sortStatus = FileInfoListComparator.getComparator().getType().toInt();
			// map the stored sort type to the position in the option list
			switch(sortStatus){
			case 0:
				checkedItem = 0;
				break;
			case 5:
				checkedItem = 1;
				break;
			case 2:
				checkedItem = 2;
				break;
			case 6:
				checkedItem = 3;
				break;
			default:
				checkedItem = 0;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(Historylistfile.this);
			// The click handler matches the chosen text against items[0] to items[3], so this
			// array needs at least four entries in the order of the mapping above; a text matching
			// none of the four changes no sort but still closes the dialog and reloads.
			final String[] items = getResources().getStringArray(R.array.file_list_sort_option);
			builder.setCancelable(true);
			// Created before the view is set so the final reference can be captured by the item
			// listener, which dismisses it.
			final AlertDialog dialog = builder.create();
			LayoutInflater inflater = LayoutInflater.from(Historylistfile.this);   
			View responseView = inflater.inflate(R.layout.sort_dialog, null);
			ListView lv = (ListView) responseView.findViewById(R.id.sortlist); 
			SingleChoiceAdapter sa = new SingleChoiceAdapter(Historylistfile.this, items, checkedItem); 		
			lv.setAdapter(sa);
			lv.setOnItemClickListener(new OnItemClickListener() {
	 				@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id){
	 					// Picks the sort by comparing the row text, not the position, so two
	 					// options with equal text both choose the first matching type.
	 					String item_text = (String) ((Adapter) parent.getAdapter()).getItem(position);
	 					RadioButton rb = (RadioButton)view.findViewById(R.id.radio);
					    if (item_text.equals(items[0])){
					    	SiteEnum.ListSortType sort = SiteEnum.toSortType(0);
							FileInfoListComparator.getComparator().setSort(sort);
					     }
					     else if (item_text.equals(items[1])){
					    	SiteEnum.ListSortType sort = SiteEnum.toSortType(5);
							FileInfoListComparator.getComparator().setSort(sort);
					     }
					     else if (item_text.equals(items[2])){
					    	SiteEnum.ListSortType sort = SiteEnum.toSortType(2);
							FileInfoListComparator.getComparator().setSort(sort);
					     }
					     else if (item_text.equals(items[3])){
					    	SiteEnum.ListSortType sort = SiteEnum.toSortType(6);
							FileInfoListComparator.getComparator().setSort(sort);
					     }
						// The new type is not written to the "pref_sorting" preference here, so
						// the next onCreate puts back the saved type through getSortSetting.
						dialog.dismiss();
						currentMode = IN_NORMAL;
						refresh();
					}
				});	
			dialog.setView(responseView, 0, 0, 0, 0);	
			dialog.show();
		}
	};
		
	/**
	 * Opens the dialog built by showOptionMenu, which offers search and clear history.
	 */
	private OnClickListener FileProcessClick = new OnClickListener(){
		public void onClick(View v) {
			showOptionMenu();
		}
	};
	
	/**
	 * Shows a toast only; the list is not changed.
	 */
	private OnClickListener FileAddClick = new OnClickListener(){
		public void onClick(View v) {
			Toast.makeText(getApplicationContext(), R.string.file_function_not_available,
				Toast.LENGTH_SHORT).show();
		}
	};
	
	private boolean IS_SELECT_ALL = false;
	private OnClickListener FileSelectAllClick = new OnClickListener(){
		public void onClick(View v) {
			Toast.makeText(getApplicationContext(), R.string.file_function_not_available,
				Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Reads the row map from the adapter, so after a search filter the position refers to the
	 * filtered rows; every map built by getHistoryDir holds "ItemPath", which the call below needs
	 * to be non-null.
	 */
	private OnItemClickListener HistoryListItemClickListener = new OnItemClickListener(){
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			HashMap<String, Object> selectedRes = (HashMap) ((Adapter)parent.getAdapter()).getItem(position);
			
			// String concatenation turns a missing "itemText" into the text "null" rather than a
			// null reference; if extension lookup throws, the warning is logged and ext stays
			// empty.
			String fn = ""+selectedRes.get("itemText");
			String ext = "";
			try {
				ext = FileUtils.getExtension(fn).toLowerCase();
			} catch (Exception e){
				Log.w(tag, "取得副檔名失敗, " + e.getMessage());
			}
			
			"apk".equals(ext);
			// Passes the absolute path stored from column 2 of the History row.
			Command cmd = new OpenFileCommand(Historylistfile.this, selectedRes.get("ItemPath").toString());
			cmd.execute();
		}
	};
	
	/**
	 * If the ResourceList screen is registered, its static instance is unregistered and finished;
	 * MPortalMain is started only when it is not already registered, then this screen finishes.
	 */
	private OnClickListener homeBtnItemClickListener = new OnClickListener(){
		public void onClick(View v) {
			ViewManager.unRegister(Historylistfile.this);
			if (ViewManager.contains(ResourceList.class.getSimpleName())){
				ViewManager.unRegister(ResourceList.ma);
				ResourceList.ma.finish();
			}
			if (!ViewManager.contains(MPortalMain.class.getSimpleName())){
				startActivity(new Intent(Historylistfile.this, MPortalMain.class));
			}
			finish();
		}
	};
	
	private OnClickListener search_BtnClickListener = new OnClickListener(){
		public void onClick(View v) {
			searchBtn = (ImageButton) findViewById(R.id.SearchButton);
			searchBox = (EditText) findViewById(R.id.SearchQueryEditText);
			if (!search_Btn.isSelected()){
				homeBtn.setVisibility(View.GONE);
				search_Btn.setVisibility(View.GONE);
				resourcelisttitleview.setVisibility(View.GONE); 
				split_line.setVisibility(View.GONE);
				searchBtn.setVisibility(View.VISIBLE);
				searchBox.setVisibility(View.VISIBLE);
			    ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			    searchBox.requestFocus();
				searchBox.addTextChangedListener(searchBoxWatcher);
				searchBox.setOnFocusChangeListener(searchTextOnFocusListener);
				searchBox.setOnKeyListener(searchTextOnKeyListener);
				searchBtn.setOnClickListener(searchBtnClickListener);
				search_Btn.setSelected(true);
		    }
		}
	};
	
	/**
	 * Clears the text first so the watcher filters with an empty string before the search views
	 * are hidden, then restores the title bar views.
	 */
	private OnClickListener searchBtnClickListener = new OnClickListener(){
		public void onClick(View v) {
			clearSearchQueryText();
			closeKeyboard();	
			homeBtn.setVisibility(View.VISIBLE);
			resourcelisttitleview.setVisibility(View.VISIBLE); 
			split_line.setVisibility(View.VISIBLE);
			searchBtn.setVisibility(View.GONE);
			searchBox.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Consumes only the key-down of BACK; it then closes the search the same way as the close
	 * button, and the event does not reach onKeyDown, so the screen stays open.
	 */
	private OnKeyListener searchTextOnKeyListener = new OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
					clearSearchQueryText();
					closeKeyboard();	
					homeBtn.setVisibility(View.VISIBLE);
					resourcelisttitleview.setVisibility(View.VISIBLE); 
					split_line.setVisibility(View.VISIBLE);
					searchBtn.setVisibility(View.GONE);
					searchBox.setVisibility(View.GONE);
				
				return true;
			}
			return false;
		}
	};
	
	/**
	 * Hides the keyboard as soon as the search box loses focus, for example when the list takes
	 * focus.
	 */
	private OnFocusChangeListener searchTextOnFocusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				AppUtils.closeKeyboard(Historylistfile.this, v);
			}
		}
	};
	
	/**
	 * Runs the adapter filter on each change with the whole current text s, not just the inserted
	 * characters.
	 */
	private TextWatcher searchBoxWatcher = new TextWatcher(){
		public void onTextChanged(CharSequence s, int start, int before, int count){
			if (searchBox.getText().length()==0){
				searchBtn.setImageResource(R.drawable.cancel);
			}else{
				searchBtn.setImageResource(R.drawable.cancel);
			}
			listAdapter.getFilter().filter(s);
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		public void afterTextChanged(Editable s){}
	};
	
	/**
	 * Built on the UI thread, so handleMessage runs there; setListAdapter queries the database
	 * again, so the list loaded by the worker thread is not handed on.
	 */
	private Handler myThreadHandler = new Handler(){
	    @Override
	    public void handleMessage(Message msg){
	    	loadingProgressDialog.dismiss();
	    	setListAdapter();
	    }
	};
	
	private OnFocusChangeListener homeBtnFocusListener = new OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				homeBtn.setImageResource(R.drawable.ic_menu_home_white);
			} else {
				homeBtn.setImageResource(R.drawable.ic_menu_home);
			}
		}
	};
	
	private OnFocusChangeListener searchBtnFocusListener = new OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				search_Btn.setImageResource(R.drawable.ic_btn_search_white);
			} else {
				search_Btn.setImageResource(R.drawable.ic_btn_search);
			}
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters: the custom title must be requested before setContentView and set after
		// it, views are looked up before use, and getSortSetting runs before setListAdapter so the
		// first list is already in the saved order.
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.history_list);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.history_listtitle);
		
		findviews();
		getSortSetting();
		setListAdapter();
		setListeners();
		ViewManager.register(Historylistfile.this);
		
		homeKeyPressed = false;
		// Called directly so the window type is set during creation as well as when the system
		// attaches the window.
		onAttachedToWindow();
	}
	
	/**
	 * Reads "pref_sorting" from the private "pref" file, using 0 when no value is stored, and
	 * installs it on the shared comparator that getHistoryDir later sorts with.
	 */
	private void getSortSetting(){
		FileInfoListComparator.getComparator();
		SharedPreferences settings = getSharedPreferences("pref", Context.MODE_PRIVATE);
		int type = settings.getInt("pref_sorting", 0);
		Log.d(tag, "type = " + type);
    	SiteEnum.ListSortType sort = SiteEnum.toSortType(type);						 	
		FileInfoListComparator.getComparator().setSort(sort);
	}

	/**
	 * The search button and search box are not looked up here; open_search and
	 * search_BtnClickListener look them up.
	 */
	private void findviews()
	{
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.HistorySwipeLayout);
		swipeLayout.setOnRefreshListener(onSwipeToRefresh);
		swipeLayout.setColorSchemeResources(R.color.main_title);
		
		HistoryItemListView = (ListView) findViewById(R.id.HistoryListView);
		homeBtn = (ImageButton) findViewById(R.id.homeBtn);
		backBtn = (ImageButton) findViewById(R.id.backBtn);
		multiBtn = (ImageButton) findViewById(R.id.multiBtn);
		empty_text = (TextView) findViewById(R.id.EmptyTextView);
		sortBtn = (ImageButton) findViewById(R.id.sortBtn);
		file_process = (Button) findViewById(R.id.file_process);
		file_add = (Button) findViewById(R.id.file_add);
		file_select_all = (Button) findViewById(R.id.file_select_all);
		extra_menu_layout = (LinearLayout) findViewById(R.id.extra_menu_layout);
		file_ok = (Button) findViewById(R.id.file_ok);
		file_cancel = (Button) findViewById(R.id.file_cancel);
		extra_menu_select_layout = (LinearLayout) findViewById(R.id.extra_menu_select_layout);
		resourcelisttitleview = (TextView) findViewById(R.id.TitleLabel);
		split_line = (ImageView) findViewById(R.id.split_line);
	}

    /**
     * Rows are read by column index: 0 is the _id passed to deleteHistory, 2 the file path, 3 the
     * time text, 5 the size and 7 the image value. Any exception is logged, and rows added before
     * it stay in the returned list.
     */
    private ArrayList<HashMap<String, Object>> getHistoryDir()
    { 	
    	listItem = new ArrayList<HashMap<String, Object>>();
    	String query;
    	
    	Cursor result = null;
    	try{
    		db = DataBaseHelper.openDataBase_history();
	    	query = "SELECT Max(_id) FROM History;";
	    	result = db.rawQuery(query, null);
	    	// An aggregate without GROUP BY returns one row even for an empty table, so this
	    	// branch also runs then, and the loop below makes no passes.
	    	if (result.moveToFirst()) {
		    	max_history_id = result.getInt(0);
		    	
		    	query = "SELECT * FROM History;";
		    	result.close();
		    	result = db.rawQuery(query, null);
		    	// newest entries first
		    	result.moveToLast(); 
		    	for (int i = 0; i < result.getCount(); i++){
	    	    	File f = new File(result.getString(2)); 
	    	    	HashMap<String, Object> map = new HashMap<String, Object>();
	    	    	if (f.exists()) {
		    			String htext = PathUtils.filename(result.getString(2));
		    			String time = result.getString(3);
		    			map.put("itemText", htext);
		    			// The size text gets ", " appended before it is stored.
		    			map.put("Size", "" + result.getString(5) + ", ");
		    			map.put("Time", time);
		    			map.put("Image", result.getString(7));
		    			map.put("ItemPath", result.getString(2));
		    			long ctime = 0;
		    			try {
		    				ctime = sdf.parse(time).getTime();
		    			} catch (Exception e){
		    				Log.w(tag, "sdf convert failed, " + e.getMessage());
		    			}				    			
		    			map.put("itemType", false);
		    			map.put("itemText", htext);
		    			// Stays 0 when the time text could not be parsed.
		    			map.put("itemPreciseTime", ctime);
		    			listItem.add(map);
		    		}else {
		    			// A row whose file no longer exists is deleted by its _id and is not added
		    			// to the list.
		    			DataBaseHelper.getInstance().deleteHistory(result.getString(0));
		    		}
		    		result.moveToPrevious();
		    	}
		    	// Closed here on success; the finally block checks isOpen so it does not close the
		    	// handle twice.
		    	db.close();
	    	}
    	}catch (Exception e) {
    		Log.w(tag, "grab history failed");
    	}finally {
    		if (result != null) {
    			result.close();
    		}
    		if (db != null && db.isOpen()) {
    			db.close();
    		}
    	}
    	
    	// Sets the empty-list message here, so every reload updates it.
    	if (listItem.size()==0){
    		empty_text.setText(R.string.empty_folder_history);
		}else{
			empty_text.setText("");
		}
    	// Collections.sort is stable, so rows the comparator ranks equal keep the newest-first
    	// order from the backward read.
    	final FileInfoListComparator comparator = FileInfoListComparator.getComparator();
		Collections.sort(listItem, comparator);
    	
    	return listItem;
    }
    
    /**
     * Binds the keys in Item.HistoryItemList.ITEMS, in order, to the four view ids of each row;
     * each call reloads from the database.
     */
    public void setListAdapter(){
    	listAdapter = new CustomListAdapter(this, getHistoryDir(), R.layout.historylistitem, 
    		Item.HistoryItemList.ITEMS,
    		new int[]{R.id.ResourceTextView, R.id.LastModifiedTimeTextView, R.id.FileSizeTextView, R.id.History_ResImageView});
		HistoryItemListView.setAdapter(listAdapter);
	}
    
    public void setListeners()
    {
    	HistoryItemListView.setOnItemClickListener(HistoryListItemClickListener);
    	HistoryItemListView.setOnScrollListener(onListScroll);
    	
		homeBtn.setOnClickListener(homeBtnItemClickListener);
		backBtn.setOnClickListener(backBtnClick);
		multiBtn.setOnClickListener(multiBtnClick);
		sortBtn.setOnClickListener(sortBtnClick);
		file_process.setOnClickListener(FileProcessClick);
		file_add.setOnClickListener(FileAddClick);
		file_select_all.setOnClickListener(FileSelectAllClick);
	    // When the list gains focus, a Runnable is posted at the front of the queue so selecting
	    // row 0 runs before other pending messages.
	    HistoryItemListView.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
						public void run() {
							HistoryItemListView.setSelection(0);
						}
					});
				}
			}
    	});
    }
    
    /**
     * Matches the chosen row by its text: the search option first returns to normal mode and
     * reloads, then opens the search bar, and the reset option opens ClearHistoryDialog.
     */
    private void showOptionMenu(){
		AlertDialog.Builder builder = new AlertDialog.Builder(Historylistfile.this);
		builder.setTitle("");
		final String[] items = getResources().getStringArray(R.array.history_extra_menu);
		builder.setItems(R.array.history_extra_menu, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item){
			    if (items[item].equals(getString(R.string.history_extra_menu_search))){
			    	currentMode = IN_NORMAL;
			    	refresh();
			    	open_search();
				}else if (items[item].equals(getString(R.string.history_extra_menu_reset))){
					ClearHistoryDialog();    
				}else{
					Log.i(tag, "例外選項, " + items[item]);		
				}
		    }
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
    
    /**
     * Looks up the search views each time, then shows the keyboard with SHOW_FORCED and gives the
     * box focus.
     */
    private void open_search(){
 	       
    	searchBtn = (ImageButton) findViewById(R.id.SearchButton);
		searchBox = (EditText) findViewById(R.id.SearchQueryEditText);

  		homeBtn.setVisibility(View.GONE);
		resourcelisttitleview.setVisibility(View.GONE); 
		split_line.setVisibility(View.GONE);
		searchBtn.setVisibility(View.VISIBLE);
		searchBox.setVisibility(View.VISIBLE);
	    ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	    searchBox.requestFocus();
		searchBox.addTextChangedListener(searchBoxWatcher);
		searchBox.setOnFocusChangeListener(searchTextOnFocusListener);
		searchBox.setOnKeyListener(searchTextOnKeyListener);
		searchBtn.setOnClickListener(searchBtnClickListener);
    }
    
    /**
     * Both modes rebuild the adapter from the database; only normal mode also clears isRefresh and
     * stops the swipe spinner.
     */
    private void refresh(){		 
		if (currentMode == IN_NORMAL){
			multiBtn.setSelected(false);
			refresh_extra_menu();
			setListAdapter();
			listAdapter.notifyDataSetChanged();
			if (isRefresh) {
				isRefresh = false;
				swipeLayout.setRefreshing(false);
			}
		}else if (currentMode == IN_MULTI_SELECT){
			multiBtn.setSelected(true);
			refresh_extra_menu();
			setListAdapter();
			listAdapter.notifyDataSetChanged();
		}
    }
    
    /**
     * extra_menu_select_layout is hidden in every branch; only multi-select mode shows
     * extra_menu_layout.
     */
    private void refresh_extra_menu(){
    	if (currentMode == IN_NORMAL){
    		extra_menu_layout.setVisibility(View.GONE);
    		extra_menu_select_layout.setVisibility(View.GONE);
    	}else if (currentMode == IN_MULTI_SELECT){
    		extra_menu_layout.setVisibility(View.VISIBLE);
    		extra_menu_select_layout.setVisibility(View.GONE);
    	}else{
    		extra_menu_layout.setVisibility(View.GONE);
    		extra_menu_select_layout.setVisibility(View.GONE);
    	}
    }
	
	/**
	 * Returns true so the menu can be shown; no items are added here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * MENU_REFRESH shows the blocking progress dialog first, because the handler that runs after
	 * the worker thread dismisses it.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CLEAR_HISTORY:
			ClearHistoryDialog();
			break;
		case MENU_REFRESH:
			showLoadingBackDialog();
            createLoadingListThread();
			break;
		default:
			break;
		}
		return true;
	}
	
	public void ClearHistoryDialog(){
		new AlertDialog.Builder(this)
			.setTitle(R.string.history_view)
			.setMessage(R.string.clear_history_view_ok)
			.setIcon(android.R.drawable.ic_menu_help)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				// Clears the history. A local copy named by a history row is kept only while some
				// MyFavorite row has that path in its first column. If MyFavorite is empty, the
				// whole CYVATO_LOCAL_DIR tree is deleted instead. In every case the History rows
				// are removed afterwards and the list reloads.
				public void onClick(DialogInterface dialog, int whichButton) {
					String query = "";
					Cursor resulthis, srcResult;
		    		// Reuses the db field, and it is closed again at the end of this handler.
		    		db = DataBaseHelper.openDataBase_history();			
					query = "SELECT Max(_id) FROM History;";
					resulthis = db.rawQuery(query, null);
					srcResult = db.rawQuery(query, null);
					
					Log.w(tag, "刪除歷史紀錄 -> CyvaToEnv.CYVATO_LOCAL_DIR = " + CyvaToEnv.CYVATO_LOCAL_DIR);
					if (!resulthis.moveToFirst() && !srcResult.moveToFirst()) {
						File logFD = new File(CyvaToEnv.CYVATO_LOCAL_DIR+"/");
						if (logFD.exists()) {
		     				FileUtils.deleteTree(logFD);
						}
					}
					// keep local files that are still referenced by favorites
					if (resulthis.moveToFirst()) {
						query = "SELECT * FROM History;";
						resulthis.close();
						resulthis = db.rawQuery(query, null);
						String favoritesQuery = "SELECT * FROM MyFavorite;";
						srcResult.close();
						srcResult = db.rawQuery(favoritesQuery,null);
						resulthis.moveToFirst();
						if (srcResult.moveToFirst()) {
			    	    	// For each History row whose file exists, srcResult is rewound and
			    	    	// scanned in full, counting rows whose column 0 exactly equals the
			    	    	// stored path, so the work grows with History rows times MyFavorite
			    	    	// rows.
			    	    	for (int i = 0; i < resulthis.getCount(); i++) {
			    	    		File f = new File(resulthis.getString(2));
			    	    		srcResult.moveToFirst();
			    	    		int favoritesnum = 0;
			    	    		if (f.exists()) {
				    	    		for (int j = 0 ; j < srcResult.getCount(); j++) {
				    	    			if (srcResult.getString(0).equals(resulthis.getString(2))) {
				    	    				favoritesnum++;
				    	    			}
				    	    			srcResult.moveToNext();
				    	    		}
				    	    		if (favoritesnum == 0) {
						    			f.delete();
						    			Log.d(tag, "最愛沒有檔案");
						    		}
			    	    		}
			    	    		resulthis.moveToNext();
		    	    		}
		    			}else {
		    				File logFD = new File(CyvaToEnv.CYVATO_LOCAL_DIR+"/");
		    				if (logFD.exists()) {
		    					FileUtils.deleteTree(logFD);
		    				}
		    			}
					}
					resulthis.close();
					srcResult.close();
					// Runs after both cursors are closed and before db is closed, so the reload
					// that follows sees no History rows.
					DataBaseHelper.getInstance().deleteHistory();
					db.close();
					currentMode = IN_NORMAL;
					refresh();
				}
			}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
						
				}
			}).show();
	}
	
	/**
	 * Needs searchBox to have been looked up first.
	 */
	public void clearSearchQueryText() {
		searchBox.setText("");
	}
	
	/**
	 * Uses the view that has focus at the time of the call to hide the keyboard.
	 */
	public void closeKeyboard() {
	    View focusedView = getWindow().getCurrentFocus();
	    AppUtils.closeKeyboard(this, focusedView);
	}
	
	/**
	 * Opens SecurityNo only when MPortalMain reports a device lock, the lock has not been passed,
	 * and this screen was paused before; change then makes the pause caused by SecurityNo skip the
	 * reset in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	    if(MPortalMain.hasDeviceLock&&MPortalMain.checkDevicePass==false&&stillInThisPage){
	    	change = true;
	    	Intent lockintent = new Intent(Historylistfile.this, SecurityNo.class);
    		startActivity(lockintent);
	    }else{
	    	change=false;
	    }
	}
	
	@Override
	protected void onPause() {		
		super.onPause();
		// change is set only while onResume opens the lock screen; that pause skips the reset.
		// Any other pause clears checkDevicePass and marks the page as visited, so the next resume
		// asks for the lock unless checkDevicePass is set in between.
		if(change){
			stillInThisPage = false;
		}else{
			MPortalMain.checkDevicePass=false;
			stillInThisPage = true;
		}
	}
	
	/**
	 * HOME sets homeKeyPressed and opens the launcher, and onStart then asks for SecurityHomeKey.
	 * BACK is always consumed: in normal mode the screen closes, in multi-select mode it only
	 * returns to normal mode.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			homeKeyPressed  = true;
    		Intent intent = new Intent();
    		intent.setAction(Intent.ACTION_MAIN);
    		intent.addCategory(Intent.CATEGORY_HOME);
    		startActivity(intent);
    		return true;
        }else if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (currentMode == IN_NORMAL){
	        	ViewManager.unRegister(this);
				if (!ViewManager.contains(ResourceList.class.getSimpleName())){
					Intent it = new Intent(this, ResourceList.class);
			    	String last_uri = "";
			    	if (getIntent().getStringExtra("last_location") != null) {
			    		last_uri = getIntent().getStringExtra("last_location").trim();
			    	}
		    		// The "last_location" extra is trimmed; without it, ResourceList is started
		    		// with an empty Uri.
		    		Uri uri = Uri.parse(last_uri);
		    		it.setData(uri);
		    		startActivity(it);
				}
				finish();
        	}else if(currentMode == IN_MULTI_SELECT){
        		currentMode = IN_NORMAL;
        		refresh();
        	}
            return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}	
    }
	
	/**
	 * Loads off the UI thread; the progress dialog from showLoadingBackDialog must already exist,
	 * because the handler dismisses it.
	 */
	public void createLoadingListThread(){
	       new Thread(new Runnable() {
	            public void run() {
	                // getHistoryDir returns the list it creates at its start, so the check passes
	                // and the empty message is sent once loading ends.
	                if (getHistoryDir() != null){
	                    myThreadHandler.sendEmptyMessage(0);
	                }
	            }
	        }).start();
	    }

		 
	    /**
	     * Indeterminate and not cancelable, so it blocks the screen until myThreadHandler
	     * dismisses it.
	     */
	    public void showLoadingBackDialog(){
	    	loadingProgressDialog = ProgressDialog.show(Historylistfile.this, "",
	                                    getResources().getString(R.string.msg_progress_loading), true, false);
	    }
	    
	    @Override
		public void onAttachedToWindow() {
		        // The KEYCODE_HOME branch of onKeyDown relies on this window type.
		        // Only before Android 4.0; later versions refuse this window type to apps.
		        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		        super.onAttachedToWindow();
		}
	    /**
	     * Reads the ApplicationSecurity record on each start; when its check box status is
	     * non-zero and HOME was pressed, SecurityHomeKey is opened once, and otherwise the flag is
	     * just cleared. The Flurry session opened here is ended in onStop.
	     */
	    @Override
  		protected void onStart() {
  			DataBaseHelper cyvaTo = new DataBaseHelper(this);
  			cyvaTo.openDataBase();
  			applicarionSecurity = cyvaTo.selectApplicationSecurity();
  			cyvaTo.close();

  			if (applicarionSecurity.getCheckBoxStatus() != 0) {
  				if (homeKeyPressed) {
  					homeKeyPressed = false;
  					Intent securityintent = new Intent(this, SecurityHomeKey.class);
  					startActivity(securityintent);
  				}
  			} else {
  				homeKeyPressed = false;
  			}
  			super.onStart();
  			//Flurry
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
  		}

		@Override
		protected void onStop(){
			// Ends the Flurry session that onStart opens, so each start is paired with one stop.
			super.onStop();
			//Flurry
			FlurryAgent.onEndSession(this);
		}

}
