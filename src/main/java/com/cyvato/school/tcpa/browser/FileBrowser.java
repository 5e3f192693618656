/*
 * Lets the user browse device folders, starting at root plus sd_path from the launching intent,
 * and pick files, optionally only those with one extension. Each listing is built and sorted on a
 * worker thread, which replaces file_list and signals myThreadHandler; the handler then rebuilds
 * the adapter and breadcrumb on the UI thread. In normal mode a tapped file is saved at once. In
 * multi-choose mode files are toggled and saved through the upload action. The save runs
 * SaveAndUpload, which writes the chosen paths as a JSON array to a timestamped .upload cache file
 * and returns its path with FILE_SELECTION_OK. Back climbs one folder at a time and returns
 * FILE_SELECTION_ABORT at root.
 */
package com.cyvato.school.tcpa.browser;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.FileInfoListComparator;
import com.cyvato.school.tcpa.service.IconParser;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.UnitUtils;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileBrowser extends SherlockActivity {

	private static final String tag = "FileBrowser";
	private static final int IN_NORMAL = 0;
	private static final int IN_MULTICHOOSE = 1;
	/**
	 * Static, so it is shared by all instances; onResume resets it to IN_NORMAL each time the
	 * screen comes back.
	 */
	private static int currentMode = IN_NORMAL;
	private static String filter_ext = "";
	private ListView file_lv = null;
	private CustomListAdapter adapter = null;
	private TextView emptyText = null, title_path = null;
	/**
	 * One map per row, keyed by the item* names that the adapter and click listener read; itemType
	 * true marks a folder, false a file.
	 */
	private ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
	/**
	 * In multi-choose mode these are the same map objects as in file_list, so toggling a map's
	 * itemListCheckBox also changes its visible row.
	 */
	private ArrayList<HashMap<String, Object>> select_list = new ArrayList<HashMap<String, Object>>();
	private ActionBar bar = null;
	private boolean contextual_menu_open = false;
	private ProgressDialog waitDialog = null,progressDialog = null;
	/**
	 * onCreate overwrites these defaults from the extras; root + sd_path is the first folder
	 * listed, and root is where back navigation stops.
	 */
	private String root = "/mnt/", sd_path = "sdcard/", origin_path = "", store_path = "";
	public final int FILE_SELECTION_OK = 998, FILE_SELECTION_ABORT = -998;
	private Handler focus_alternate_handler = new Handler();
	/**
	 * filter_status is set when the extras carry filter_ext. single_mode is set by the mere
	 * presence of a single_mode extra, whatever its value, and then blocks the switch to
	 * multi-choose mode.
	 */
	private boolean filter_status = false, single_mode = false;
	
	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on every pause means this screen is never resumed; each launch starts a fresh
		// listing.
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry an extras bundle with origin_path, root and sd_path.
		origin_path = bundle.getString("origin_path");
		root = bundle.getString("root");
		sd_path = bundle.getString("sd_path");
		Log.v(tag, "origin_path = "+origin_path);
		
		setContentView(R.layout.file_browser);
		
		// action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		bar = getSupportActionBar();
		bar.setDisplayShowTitleEnabled(true);
		bar.setTitle(getResources().getString(R.string.file_browser_activity_title));
		bar.setIcon(R.drawable.ic_menu_home);
		
		// check ext filter
		if(bundle.containsKey("filter_ext")){
			filter_ext = bundle.getString("filter_ext");
			filter_status = true;
		}
		else{
			filter_ext = "";
			filter_status = false;
		}
		
		// check  single_mode
		if(bundle.containsKey("single_mode"))
			single_mode = true;
		else
			single_mode = false;
		
		// check receive title modify
		if(bundle.containsKey("mod_title")){
			String title = bundle.getString("mod_title");
			bar.setTitle(title);
		}
		
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume relists from root + sd_path in normal mode. getList returns before its
		// worker finishes, so setAdapter here binds the current file_list, and myThreadHandler
		// binds the new one once it is ready.
		currentMode = IN_NORMAL;
		title_path.setText(root+sd_path);
		getList(root+sd_path);
		setAdapter();
		setlistener();
	}
	
	private void init(){
		file_lv = (ListView) findViewById(R.id.file_listview);
		emptyText = (TextView) findViewById(R.id.EmptyTextView);
		title_path = (TextView) findViewById(R.id.title_path);
	}
	
	private void setlistener(){
		file_lv.setOnItemClickListener(file_lv_click_listener);
		file_lv.setOnFocusChangeListener(fileListFocusListener);
	}
	
	// set file list first focus
	private View.OnFocusChangeListener fileListFocusListener = new View.OnFocusChangeListener(){
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				// Posted to the front of the queue so the first row is selected right after the
				// list gains focus, ahead of other pending messages.
				focus_alternate_handler.postAtFrontOfQueue(new Runnable(){
					public void run() {
						file_lv.setSelection(0);
					}
				});
			}
		}
	};
	
	private AdapterView.OnItemClickListener file_lv_click_listener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			HashMap<String, Object> selectedRes = (HashMap<String, Object>) parent.getAdapter().getItem(position);
			if((Boolean) selectedRes.get("itemType") == false){// file
				if(currentMode != IN_MULTICHOOSE){// single mod
					// In normal mode a tap on a file saves just that file at once and returns it
					// to the caller.
					select_list.add(selectedRes);
					save_list();
				}
				else{// multi mod
					// itemListCheckBox holds "selected" for a chosen file and "" otherwise, so
					// each tap flips between the two and keeps select_list in step; the contains
					// checks prevent duplicate entries.
					if("selected".equals(selectedRes.get("itemListCheckBox"))){
						if(select_list.contains(selectedRes)){
							select_list.remove(selectedRes);
							Log.v(tag, "del "+selectedRes.get("itemText"));
						}

						selectedRes.remove("itemListCheckBox");
						selectedRes.put("itemListCheckBox", "");
					}
					else{
						selectedRes.remove("itemListCheckBox");
						selectedRes.put("itemListCheckBox", "selected");
						if(!select_list.contains(selectedRes)){
							select_list.add(selectedRes);
							Log.v(tag, "add "+selectedRes.get("itemText"));
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
			else{// folder
				// Opening a folder leaves multi-choose mode and drops the selection made so far.
				if(currentMode==IN_MULTICHOOSE)
					single_mode();
				String aUri = "" + selectedRes.get("itemAbsPath");
				Log.v(tag, "aUri = " + aUri);
				openFolder(aUri);
			}
		}
	};

	private void openFolder(String folderURI) {

		// The empty check below runs right away, before the worker thread has built the new list;
		// myThreadHandler later sets the adapter, breadcrumb and empty text from the real result.
		file_list.clear();
		getList(folderURI);

		if (file_list.size()==0) {
			// update adapter
			adapter.notifyDataSetChanged();
			// update breadcrumb
			this.title_path.setText(folderURI);
			// show empty text
			this.emptyText.setText(R.string.empty_folder);
		}
	}

	/**
	 * Sorts in place; it is called both on the listing worker thread and on the UI thread from the
	 * adapter setters.
	 */
	public static void sortByName(final ArrayList<HashMap<String, Object>> list){
		Comparator<HashMap<String, Object>> comparator = new FileInfoListComparator.SortByName();
		// The sort type is read from CyvaToSiteInfo.LIST_SORT on every call, so a changed setting
		// applies to the next listing.
		FileInfoListComparator.setSort(SiteEnum.toSortType(CyvaToSiteInfo.LIST_SORT));
		Collections.sort(list, comparator);
	}

	private ArrayList<HashMap<String, Object>> getList(final String root){
		
		// Non-cancelable loading dialog, dismissed by myThreadHandler once the listing is done;
		// the root parameter shadows the field of the same name.
		progressDialog = ProgressDialog.show(FileBrowser.this,
				getString(R.string.msg_progress_loading), getString(R.string.msg_progress_login), true, false);

		// Listing runs on a worker thread that swaps in a new file_list once it is filled and
		// sorted, so the UI thread never sorts a list still being filled. The filled list reaches
		// the UI through myThreadHandler, not through this method's return value.
		new Thread(new Runnable(){
			public void run() {
				ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
				File f = new File(root);
				File[] files = f.listFiles();
				// unreadable or missing folder
				if(files == null)
					files = new File[0];

				for(int i=0;i<files.length;i++){
					HashMap<String, Object> map = new HashMap<String, Object>();
					File file = files[i];
					String filename = file.getName();

					// IGNORE some files and some dirs
					if(filename.substring(0, 1).equals(".") == false){
						if(!(filename.equals("com.vbox.android") || filename.equals("iDC"))){
							if(file.isDirectory()){
								map.put("itemDirText", file.getName());
								map.put("itemFileText", "");
								map.put("itemSize", "");
								map.put("itemTime", UnitUtils.convertTime(file.lastModified()));
								map.put("itemFileImage", String.valueOf(R.drawable.folder_blue));
								map.put("itemSyncStateIcon", "");
								map.put("itemType", true);/* folder is true, file is false */
								map.put("itemAbsPath", file.getPath());
								map.put("itemPath", file.getParent());
								map.put("itemText", file.getName());
								// "dir" marks a folder, separate from the "" and "selected" states
								// a file toggles between.
								map.put("itemListCheckBox", "dir");
							}
							else
							{
								map.put("itemDirText", "");
								map.put("itemFileText", file.getName());
								map.put("itemSize", UnitUtils.convertUnit(file.length()));
								map.put("itemTime", UnitUtils.convertTime(file.lastModified()));
								// The icon resource id is stored as a string, chosen by IconParser
								// from the lowercased extension.
								map.put("itemFileImage", String.valueOf(IconParser.file_Icon(FileUtils.getExtension(file.getName()).toLowerCase())));
								map.put("itemSyncStateIcon", "");
								map.put("itemType", false);/* folder is true, file is false */
								map.put("itemAbsPath", file.getPath());
								map.put("itemPath", file.getParent());
								map.put("itemText", file.getName());
								map.put("itemListCheckBox", "");
							}

							// Example: with filter_ext "pdf", report.PDF is kept because its
							// extension is lowercased first, notes.txt is dropped, and every
							// folder is kept so the user can still navigate. filter_ext itself is
							// compared as given.
							if(filter_status){
								if(!file.isDirectory()){
									String ext = FileUtils.getExtension(file.getName()).toLowerCase();
									if(filter_ext.equals(ext))
										list.add(map);
								}
								else
									list.add(map);
							}
							else
								list.add(map);
						}
					}
				}
				sortByName(list);
				// The finished list replaces file_list in one assignment, so the UI never sees a
				// half-built list.
				file_list = list;
				myThreadHandler.sendEmptyMessage(0);
			}
		}).start();

		return file_list;
	}
	
	private Handler myThreadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// An empty listing skips refreshListTitle, which reads the first row's itemPath for
			// the breadcrumb.
			if (file_list.size()==0) {
				setAdapter();
				emptyText.setText(R.string.empty_folder);
			}
			else {
				emptyText.setText("");
				setAdapter();
				refreshListTitle();
			}

			if(progressDialog!=null && progressDialog.isShowing())
				progressDialog.dismiss();
		}
	};

	private void setAdapter(){
		sortByName(file_list);
		// Normal-mode adapter, bound to five views with no checkbox.
		adapter = new CustomListAdapter(this, file_list, R.layout.file_browser_listitem,
				Item.FileList.ITEMS_FOR_FAVORITE,
				new int[] { R.id.DirTextView, R.id.FileTextView, R.id.FileSizeTextView, R.id.LastModifiedTimeTextView,
							R.id.File_ResImageView });
		file_lv.setAdapter(adapter);	
	}
	
	private void setAdapters(){
		sortByName(file_list);
		// Multi-choose adapter, which uses a different row layout and adds CheckBox1 to the bound
		// views.
		adapter = new CustomListAdapter(this, file_list, R.layout.file_browser_listitems,
				Item.FileList.ITEMS_FOR_FAVORITE_SELECT,
				new int[] { R.id.DirTextView, R.id.FileTextView, R.id.FileSizeTextView, R.id.LastModifiedTimeTextView,
							R.id.File_ResImageView, R.id.CheckBox1 });
		file_lv.setAdapter(adapter);	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean result = true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// The parent is the breadcrumb up to and including its last slash, after any trailing
			// slash is dropped. Example: with root "/mnt/" and breadcrumb "/mnt/sdcard/", this
			// gives "/mnt/", equal to root, so the browser aborts. From "/mnt/sdcard/Music" it
			// gives "/mnt/sdcard/" and lists that folder.
			String current_path = title_path.getText()+"";
			if(current_path.endsWith("/"))
				current_path = current_path.substring(0, current_path.length()-1);
			current_path = current_path.substring(0, current_path.lastIndexOf("/")+1);
			if(current_path.equals(root)){
				if(currentMode==IN_MULTICHOOSE)
					single_mode();
				// back() already calls finish(); super.onKeyDown then handles the key as usual.
				back(FILE_SELECTION_ABORT);
				result = super.onKeyDown(keyCode, event);
			}
			else {
			
				if(currentMode==IN_MULTICHOOSE)
					single_mode();
				if(emptyText.getText().length() != 0)
					emptyText.setText("");
				getList(current_path);
			}
		}
		else
			result = super.onKeyDown(keyCode, event);
		return result; 
	}
	
	/**
	 * Always reports RESULT_OK; the caller tells success from abort by the type extra, 998 or
	 * -998, and reads store_path, which stays empty unless SaveAndUpload ran.
	 */
	private void back(int type){
		Intent intent = new Intent();
		intent.putExtra("type", type);
		intent.putExtra("store_path", store_path);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void refreshListTitle(){
		
		// Shows the parent folder of the first row as the breadcrumb; myThreadHandler calls it
		// only when file_list is non-empty.
		if(file_list != null)
			title_path.setText(file_list.get(0).get("itemPath")
					.toString());
		else
			title_path.setText(root);
	}
	
	private String getCurrentPath(){
		String title = title_path.getText()+"";
		return title;
	}
	
	private void save_list(){
		SaveAndUpload task = new SaveAndUpload();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	
	/**
	 * Both mode switches rebuild the adapter, clear the selection and ask for a menu rebuild,
	 * which onPrepareOptionsMenu makes from currentMode.
	 */
	private void single_mode(){
		currentMode = IN_NORMAL;
		setAdapter();
		select_list.clear();
		invalidateOptionsMenu();
	}
	
	private void multi_mode(){
		currentMode = IN_MULTICHOOSE;
		setAdapters();
		select_list.clear();
		invalidateOptionsMenu();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			back(FILE_SELECTION_ABORT);
			break;
			
		case R.id.upload:
			save_list();
			break;
			
		case R.id.CancelMultiSelect:
			single_mode();
			break;
			
		case R.id.multiSelect:
			// Ignored when the launch carried a single_mode extra.
			if(!single_mode)
				multi_mode();
			break;

		default:
			Log.d(tag, "default");
		}
		return super.onOptionsItemSelected(item);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.file_browser_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared and reinflated on every prepare so the menu matches currentMode: the normal
		// menu, or the contextual one in multi-choose mode.
		menu.clear();
		if(currentMode==IN_NORMAL)
			getSupportMenuInflater().inflate(R.menu.file_browser_menu, menu);
		else
			getSupportMenuInflater().inflate(R.menu.file_browser_contextual_menu, menu);

        return super.onPrepareOptionsMenu(menu);
	}
	
	class SaveAndUpload extends AsyncTask<String,String,String>{
		
		/**
		 * Snapshot of select_list taken on the UI thread in onPreExecute, so taps after the save
		 * starts don't change what is written.
		 */
		ArrayList<HashMap<String, Object>> tmp_list  = new ArrayList<HashMap<String, Object>>();
		/**
		 * path stays empty if an exception comes before it is set, and that empty path is still
		 * returned to the caller as store_path.
		 */
		String dir_path = CyvaToEnv.CYVATO_LOCAL_CACHE + "/", path = "", time = "";
		
		@Override
		protected void onPreExecute() {
			tmp_list.addAll(select_list);
			// This dialog is cancelable, but dismissing it does not cancel the task.
			waitDialog = ProgressDialog.show(FileBrowser.this, getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.dialog_title), true, true);
		}
		
		@Override
		protected String doInBackground(String... arg){
			
			try{
				// create cache dir
				File home = new File(dir_path);
				if(!home.exists())
					home.mkdir();
				
				// the file name format: <timestamp>.upload
				Time t = new Time();
				t.setToNow();
				// Names have one-second resolution; two saves in the same second get the same
				// name, and the exists check below then leaves the first file as it is.
				time = t.format("%Y-%m-%d-%H-%M-%S");
				String filename = time+".upload";
				Log.v(tag,"filename = "+filename);
				
				JSONArray array = new JSONArray();
				for(HashMap<String, Object> res : tmp_list){
					JSONObject object = new JSONObject();
					// Each entry holds the absolute path under file_path and the display name
					// under fileName.
					object.put("file_path", ""+ res.get("itemAbsPath"));
					object.put("fileName", ""+ res.get("itemText"));
					array.put(object);
				}
				
				// write data to local cache
				path = dir_path + filename;
				String charset = "UTF-8";
				int buffer_size = 8192;
				Log.v(tag,"save_path"+path);
				File file = new File(path);
				if(!file.exists())
				{
					FileOutputStream out = new FileOutputStream(path);
					OutputStreamWriter osw = new OutputStreamWriter(out, charset);
					BufferedWriter bw = new BufferedWriter(osw, buffer_size);
					try {
						String rawData = array.toString();
						out.write(rawData.getBytes());
					} finally {
						out.close();
						bw.close();
					}
				}
			}
			catch(Exception e){
				Log.w(tag,"儲存清單失敗, "+e.getMessage());
			}
		
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			if(waitDialog!=null&&waitDialog.isShowing()){
				waitDialog.dismiss();
			}
			
			try{
				// read data from local cache
				FileInputStream fis = new FileInputStream(path);
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader br = new BufferedReader(isr);
				String line, content = "";
				while( (line=br.readLine())!=null ){
					content += line;
				}		    	
				br.close();
				
				// parse the data
				JSONArray array = new JSONArray(content);
				for(int i=0; i<array.length(); i++){
					JSONObject object = array.getJSONObject(i);
					String file_path = object.getString("file_path");
					String name = object.getString("fileName");
					Log.v(tag,"file_path = "+file_path);
					Log.v(tag,"name = "+name);
				}
				
			}
			catch(Exception e){
				Log.w(tag,"讀取檔案失敗, "+e.getMessage());
			}
			
			// call back the select file
			store_path = path;
			back(FILE_SELECTION_OK);
		}
		
	}

}
