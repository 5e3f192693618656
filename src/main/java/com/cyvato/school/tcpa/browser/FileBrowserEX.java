/*
 * Lets the user browse a storage tree and pick one or more files, then writes the picks as a JSON
 * array to a timestamped file in the local cache and hands that file's path back to the calling
 * activity. onCreate takes the start folder from the intent extras, and onResume lists it. getList
 * scans a folder on a worker thread and posts to myThreadHandler, which rebuilds the adapter on
 * the UI thread. The title TextView doubles as the current-path state that back navigation reads.
 * currentMode switches between single pick, where one tap saves at once, and multi pick, where
 * taps collect rows in select_list until upload; StorageCheck lets the user switch to another
 * mount under /mnt.
 */
package com.cyvato.school.tcpa.browser;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.FileInfoListComparator;
import com.cyvato.school.tcpa.service.IconParser;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.UnitUtils;
import com.cyvato.school.tcpa.view.list.BrowserListAdapter;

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

public class FileBrowserEX extends SherlockActivity {
	

	private static final String tag = "FileBrowser";
	private static final int IN_NORMAL = 0;
	private static final int IN_MULTICHOOSE = 1;

	/**
	 * Static, so the value is shared by every instance; onResume resets it to IN_NORMAL, and
	 * onPrepareOptionsMenu picks the menu by it.
	 */
	private static int currentMode = IN_NORMAL;
	private ListView file_lv = null;
	private BrowserListAdapter adapter = null;
	private TextView emptyText = null;
	private TextView title_path = null;
	/**
	 * Each row maps itemType to a Boolean (true for folders), itemAbsPath to the full path,
	 * itemPath to the parent folder, and itemListCheckBox to "dir" for folders or to "" or
	 * "selected" for files; getList's worker swaps in a whole new list.
	 */
	private ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Holds the same map objects as file_list, so flipping a row's itemListCheckBox here also
	 * shows in the adapter; SaveAndUpload copies it before working.
	 */
	private ArrayList<HashMap<String, Object>> select_list = new ArrayList<HashMap<String, Object>>();
	private ActionBar bar = null;
	private boolean contextual_menu_open = false; //選取模式的開關旗標
	private ProgressDialog waitDialog = null;
	private ProgressDialog progressDialog = null;
	/**
	 * root+sd_path is the start folder, and back navigation stops once the parent path equals
	 * root; for example "/mnt/" + "sdcard/" gives "/mnt/sdcard/".
	 */
	private String root = "/mnt/";
	private String sd_path = "sdcard/";
	private String origin_path = "";
	/**
	 * Compared with a lowercased file extension, and only while filter_status is true.
	 */
	private static String filter_ext = "";
	private String store_path  = "";
	/**
	 * Sent as the "type" extra; the activity result code is RESULT_OK in both cases, so callers
	 * tell OK from abort by this extra.
	 */
	public final int FILE_SELECTION_OK = 998;
	public final int FILE_SELECTION_ABORT = -998;
	/**
	 * The running storage scan; its onPostExecute sets this back to null so the next request
	 * starts a fresh scan.
	 */
	StorageCheck mCheck;
	private Handler focus_alternate_handler = new Handler();
	private boolean filter_status = false;
	private boolean single_mode = false;
	ProgressDialog checkDialog;
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// clear image cache
		ImageLoader.getInstance().destroy();
		// The storage scan must not show its dialog on the finished browser.
		if (mCheck != null) {
			mCheck.cancel(true);
		}
		if (checkDialog != null && checkDialog.isShowing()) {
			checkDialog.dismiss();
		}
		// Leaving the foreground ends the browse; unless back already set a result, the caller
		// gets RESULT_CANCELED.
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller must pass an extras bundle; root and sd_path together give the folder
		// onResume opens.
		Bundle bundle = this.getIntent().getExtras();
		origin_path = bundle.getString("origin_path");
		root = bundle.getString("root");
		sd_path = bundle.getString("sd_path");
		Log.v(tag, "origin_path = "+origin_path);
		setContentView(R.layout.file_browser);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		bar = getSupportActionBar();
		bar.setDisplayShowTitleEnabled(true);	
		bar.setTitle(this.getResources().getString(R.string.file_browser_activity_title));
		bar.setIcon(R.drawable.ic_menu_home);
		init();
		

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume restarts from the start folder in single-pick mode, so the folder the user
		// had opened is not kept.
		currentMode = IN_NORMAL;
		// set title
		title_path.setText(root+sd_path);
		getList(root+sd_path);
		setlistener();

	}
	

	private void init() {
		file_lv = (ListView) findViewById(R.id.file_listview);
		emptyText = (TextView) findViewById(R.id.EmptyTextView);
		title_path = (TextView) findViewById(R.id.title_path);

	}
	
	
	private void setlistener() {
		// 創建一個listener在所有的ListView項目上
		file_lv.setOnItemClickListener(file_lv_click_listener);
		file_lv.setOnFocusChangeListener(fileListFocusListener);
	}
	
	private void access_check() {
		
		if(mCheck == null) {
			newCheck();
		} else {
			// cancel(false) returns true only while the scan can still be cancelled, and only then
			// is a new one started; a finished scan has already cleared mCheck and takes the first
			// branch.
			if(mCheck.cancel(false)) {
				newCheck();
    		}
		}
	}
	
	private void newCheck() {
		//取得SD卡狀態
		mCheck = new StorageCheck();
		mCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	private void openFolder(String aURI) {
		// The rows are cleared before the load starts; myThreadHandler also sets the empty-folder
		// text once the worker's rows arrive.
		file_list.clear();
		getList(aURI);
		if (file_list.size() == 0) {
			adapter.notifyDataSetChanged();
			title_path.setText(aURI);
			emptyText.setText(R.string.empty_folder);
		}
	}

	public static void sortByName(ArrayList<HashMap<String, Object>> list) {
		Comparator<HashMap<String, Object>> ApkComparator =
				new FileInfoListComparator.SortByName();
		// Sets the shared sort type from the site setting before sorting in place; this runs on
		// the worker thread and on the UI thread.
		FileInfoListComparator.setSort(SiteEnum.toSortType(CyvaToSiteInfo.LIST_SORT));
		Collections.sort(list, ApkComparator);
	}
	
	
	private ArrayList<HashMap<String, Object>> getList(final String root) {
		// Indeterminate and not cancelable by the user; only myThreadHandler dismisses it.
		progressDialog = ProgressDialog.show(
	            this, getString(R.string.msg_progress_loading),
	            getString(R.string.msg_progress_login),
	            true, false
	    );		
				
		Thread myThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
	
				// The worker builds a fresh list and stores it in the field only once it is filled
				// and sorted, so the UI thread (the storage pick sorts right after getList) never
				// sorts a list still being filled. The handler reads the field after the message
				// below, so the adapter gets the complete, sorted list.
				ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
				// listFiles gives null when the path is not a readable folder, and that case is
				// listed as an empty folder.
				File f = new File(root);
				File[] files = f.listFiles(); // 列出所有檔案
				if (files == null) {
					files = new File[0];
				}
	
				for (int i = 0; i < files.length; i++) {
					boolean w, r;
					HashMap<String, Object> map = new HashMap<String, Object>();
					File file = files[i];
					r = file.canRead();
					w = file.canWrite();
					// only show the file and dir can be read
				   
					if (r) {
						// 不顯示系統隱藏檔案
						if (!file.getName().substring(0, 1).equals(".")
								&& !file.getName().equals("com.vbox.android")
								&& !file.getName().equals("iDC")) {
							// to mark the item in listview
							if (file.isDirectory()) {
								map.put("itemDirText", file.getName());
								map.put("itemFileText", "");
								map.put("itemSize", "");
								map.put("itemTime", UnitUtils.convertTime(file.lastModified()));
								// Icons are stored as the drawable resource id in string form.
								map.put("itemFileImage", String.valueOf(R.drawable.folder_blue));
								map.put("itemSyncStateIcon", ""); // 當為一般資料夾時要清空ICON
								map.put("itemType", true);
								map.put("itemAbsPath", file.getPath());
								map.put("itemPath", file.getParent());
								map.put("itemText", file.getName());
								map.put("itemListCheckBox", "dir"); // 此屬性當item為dir時是為dir的label，當為檔案時則為checkbox狀態		
							} else {
								map.put("itemDirText", "");
								map.put("itemFileText", file.getName());
								map.put("itemSize", UnitUtils.convertUnit(file.length()));
								map.put("itemTime", UnitUtils.convertTime(file.lastModified()));
								map.put("itemFileImage", String.valueOf(IconParser.file_Icon(FileUtils.getExtension(file.getName()).toLowerCase())));
								map.put("itemSyncStateIcon", "");
								map.put("itemType", false);
								map.put("itemAbsPath", file.getPath());
								map.put("itemPath", file.getParent());
								map.put("itemText", file.getName());
								map.put("itemListCheckBox", "");
							}
							
							// Folders always pass the filter so the user can still navigate; a
							// file passes only when its lowercased extension equals filter_ext, so
							// "Report.PDF" matches a filter of "pdf".
							if(filter_status) {
								if (!file.isDirectory()) {
									String file_ext = FileUtils.getExtension(file.getName())
											.toLowerCase();
	
									if (filter_ext.equals(file_ext)) {
										list.add(map);
									}
	
								} else {
									list.add(map);
								}
							} else {
								list.add(map);
							}
	
						}
					} else {
						// Unreadable entries are logged with their read and write flags and left
						// out of the list.
						Log.w(tag, file.getName()+","+r+","+w);
					}
				}
	
				// sort
				sortByName(list);
				file_list = list;
				myThreadHandler.sendEmptyMessage(0);
			}
		});
		myThread.start();
	
		// This is the list held before the worker swaps in the new one, not the freshly read rows;
		// the shown callers ignore it.
		return file_list;

	}
		
	/**
	 * Built during construction on the UI thread, so handleMessage runs there and may touch the
	 * views.
	 */
	private Handler myThreadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Log.d(tag, "畫面更新");
			// 當檔案清單為空，則顯示空白資料夾
			if (file_list.size() == 0) 	{
				setAdapter();
				emptyText.setText(R.string.empty_folder);
			} else {
				emptyText.setText("");
				refreshListTitle();
				setAdapter();
			}
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
		}
	};
	
	
	private void setAdapter() {
		
		sortByName(file_list);
		// Every call builds a fresh adapter in single-pick mode, which resets the list's scroll
		// position.
		adapter = new BrowserListAdapter(this, file_list, false);
		file_lv.setAdapter(adapter);
	}
	
	private void setAdapters() {
			
		sortByName(file_list);
		
		// 清空多選狀態
		for(HashMap<String, Object> res:file_list) {
			String  check = ""+res.get("itemListCheckBox");
			if("selected".equals(check)) {
				
			}
			res.remove("itemListCheckBox");
			res.put("itemListCheckBox", "");
		}
		
		// The true argument builds the adapter in multi-pick mode.
		adapter = new BrowserListAdapter(this, file_list, true);
		file_lv.setAdapter(adapter);
	}

	/**
	 * 處理下一層或上一層的動作
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean end = true;
		// 當按到back
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Trims the title to its parent by searching for "/" from length-2, which skips a
			// trailing slash: "/mnt/sdcard/DCIM/" and "/mnt/sdcard/DCIM" both give "/mnt/sdcard/",
			// and "/mnt/sdcard" gives "/mnt/", which equals the default root and aborts.
			String current_path = "" + title_path.getText();
			current_path = current_path.substring(0,
					current_path.lastIndexOf("/", current_path.length() - 2) + 1);

			if (current_path.equals(root) ) {
				if (currentMode == IN_MULTICHOOSE )
					single_mode();
				
				back(FILE_SELECTION_ABORT);
				end = super.onKeyDown(keyCode, event);

			} else {
				// 執行back動作時，檢查是否有無法讀取檔案的說明文字，有的話則清空
				if (emptyText.getText().length() != 0) {
					emptyText.setText("");
				}

				if (currentMode == IN_MULTICHOOSE)
					single_mode();

				// Multi-pick mode is left before the parent loads, so selections never carry over
				// across folders.
				getList(current_path);
			}

		} else {

			end = super.onKeyDown(keyCode, event);

		}
		return end;

	}

	private void back(int type) {
		Intent intent = new Intent();
		intent.putExtra("type", type);
		// store_path is empty unless SaveAndUpload has set it first.
		intent.putExtra("store_path", store_path);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void refreshListTitle() {
		if (file_list != null) {
			// itemPath is the parent of the listed entry, which is the folder being shown.
			title_path.setText(file_list.get(0).get("itemPath").toString());
		} else {
			title_path.setText(root);
		}
	}
	
	private String getCurrentPath() {
		String title = ""+title_path.getText();
		
		return title;
	}

	/**
	 * Writes the chosen rows as a JSON file, then finishes the activity with that file's path; it
	 * always reaches back(FILE_SELECTION_OK), even when saving failed.
	 */
	class SaveAndUpload extends AsyncTask<String, String, String> {
		
		ArrayList<HashMap<String, Object>> tmp_list = new ArrayList<HashMap<String, Object>>();
		
		String dir_path = CyvaToEnv.CYVATO_LOCAL_CACHE+"/";
		String path = "";
		String time = "";
		
		@Override
		protected void onPreExecute() {

			// Copied on the UI thread so later taps cannot change what the background step writes.
			tmp_list.addAll(select_list);
			
			waitDialog = ProgressDialog.show(FileBrowserEX.this,
					getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.dialog_title), true, true);

		}

		@Override
		protected String doInBackground(String... arg) {
			try {

				File home = new File(dir_path);
				if(!home.exists()) {
					// mkdir creates only the last folder level, and its result is not checked; a
					// failure surfaces as an exception when the file is opened.
					home.mkdir();
				}
				Time t = new Time();
				t.setToNow();
				// One name per second; when a file with that name already exists, nothing is
				// written and its existing content is what gets returned.
				time = t.format("%Y-%m-%d-%H-%M-%S");
				
				String filename = ""+time+".upload";
				Log.v(tag, "filename = "+filename);

				final String CHARSET = "UTF-8";
				final int BUFFER_SIZE = 8192;
				

				JSONArray array = new JSONArray();

				// Each pick becomes {"file_path": full path, "fileName": name}; an empty
				// select_list writes "[]".
				for (HashMap<String, Object> res : tmp_list) {
					JSONObject object = new JSONObject();
					object.put("file_path",
							"" + res.get("itemAbsPath"));
					object.put("fileName",
							"" + res.get("itemText"));
					
					array.put(object);
				}
				
				path = dir_path+filename;
				Log.v(tag, "save_path"+path);
				File file = new File(path);
				if (!file.exists()) {
					
				
					FileOutputStream out = new FileOutputStream(path);
					OutputStreamWriter osw = new OutputStreamWriter(out,
							CHARSET);
					BufferedWriter bw = new BufferedWriter(osw, BUFFER_SIZE);
	
					// The JSON text goes straight to the byte stream.
					String rawData = array.toString();
					try {
						out.write(rawData.getBytes());
					
					} finally {
						out.close();
						bw.close();
					}
				}
					
				
			}
			
			
			catch (Exception e) {
				Log.w(tag, "儲存清單失敗, "+e.getMessage());
			}
			return null;
		}

		public void onPostExecute(String result) {

			if (waitDialog != null) {
				if (waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
			}
			
			
			
			// read this file into InputStream 
	        try
	        {
	            // Reads the saved file back and logs each entry; a read or parse failure is logged
	            // and does not stop the result from being returned.
	            FileInputStream fis = new FileInputStream(path);
	 
	            InputStreamReader isr = new InputStreamReader(fis);
	 
	            BufferedReader br = new BufferedReader(isr);
	 
	            String str1;
	            String str2="";
	 
	            while((str1 = br.readLine()) != null)
	            {    
	                str2+=str1;
	            }
	            
	            br.close();
	            
	            JSONArray array = new JSONArray(str2);
	            for (int i=0; i < array.length(); i++)
	            {
	                JSONObject object = array.getJSONObject(i);
	                String file_path = object.getString("file_path");
	                String name = object.getString("fileName");
	                
	                Log.v(tag, "file_path = "+file_path);
	                Log.v(tag, "name = "+name);
	            
	            
	            
	            }
	        }
	        catch (Exception e)
	        {
	        	Log.w(tag, "讀取檔案失敗, "+e.getMessage());
	        }
			
			FileBrowserEX.this.store_path = path;
			back(FILE_SELECTION_OK);
		}
	}
	
	/**
	 * Offers a list of mounts under /mnt and, on a pick, makes that mount the new browse root.
	 */
	class StorageCheck extends AsyncTask<Void, Void, String> {

		ArrayList<HashMap<String, Object>> dev_list = new ArrayList<HashMap<String, Object>>();
		ArrayList<String> title_list = new ArrayList<String>();
		
		@Override
		protected void onPreExecute() {
			checkDialog = ProgressDialog.show(FileBrowserEX.this, "", getString(R.string.dialog_reading_msg));
	
		}
		
		@Override
		protected String doInBackground(Void... arg) {
			try {

				File mnt = new File("/mnt");
				File[] items = mnt.listFiles();
			

				// If /mnt cannot be listed, items is null and the loop throws; the catch logs it
				// and the chooser opens empty.
				for (File item : items) {
					// only add storage can be read or write
					if(item.canRead() && item.canWrite()) {
						HashMap<String, Object> res = new HashMap<String, Object>();
						String phy_path  = item.getAbsolutePath();
						String title  = item.getName();
						
						res.put("phy_path", phy_path);
						res.put("title", title);
						
						
						dev_list.add(res);
						title_list.add(title);
					}
				}
				
			}
			catch (Exception e) {
				Log.w(tag, "get dev list failed, "+e.getMessage());
			}
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {

			if (checkDialog != null) {
				if (checkDialog.isShowing()) {
					checkDialog.dismiss();
				}
			}
			
			// Cleared so access_check starts a new scan next time instead of trying to cancel this
			// finished one.
			mCheck = null;
			
			// end of check
			// show up dialog to select which storage to browse
			AlertDialog.Builder b2 = new AlertDialog.Builder(FileBrowserEX.this);
			final String[] items = title_list.toArray(new String[title_list.size()]);
			b2.setItems(items,  new DialogInterface.OnClickListener() {
				
				
				public void onClick(DialogInterface dialog, int which) {
					HashMap<String, Object> item = dev_list.get(which);
					root = ""+item.get("phy_path");
					String title = ""+item.get("title");
					// Removes the mount name to get its parent: "/mnt/usb" with title "usb" gives
					// root "/mnt/" and sd_path "usb/".
					root = root.replace(title, "");
					sd_path = title+"/";
					Log.d(tag, "sd_path = "+sd_path);
					Log.d(tag, "root = "+root);
					title_path.setText(root+sd_path); 
					getList(root+sd_path);
					// Runs at once on whatever file_list holds now; myThreadHandler rebuilds the
					// adapter again when the new rows arrive.
					setAdapter();
	
				}
				
			});
			b2.setCancelable(true);
			AlertDialog dialog = b2.create();
			dialog.show();			
		}
	}
	
	private void save_list() {

		SaveAndUpload task = new SaveAndUpload();
		// The "" argument is ignored by doInBackground.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

	}
	

	private void single_mode() {
		
		// currentMode must change before invalidateOptionsMenu, since onPrepareOptionsMenu picks
		// the menu by it.
		currentMode = IN_NORMAL;
		setAdapter();
		select_list.clear();
		
		// refresh option menu
		invalidateOptionsMenu();
	}
	
	private void multi_mode() {
		
		// setAdapters clears the selected marks first, so select_list and the row flags start
		// empty together.
		currentMode = IN_MULTICHOOSE;
		setAdapters();
		select_list.clear();
		
		// refresh option menu
		invalidateOptionsMenu();		
	}
	
	
	private View.OnFocusChangeListener fileListFocusListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFoucs) {
			if (hasFoucs) {
				// Posted to the front of the queue so the first row is selected before other
				// pending work runs.
				focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
					public void run() {
						// 確認已改變過來
						file_lv.setSelection(0);
					}
				});

			}
		}
	};
	
	private AdapterView.OnItemClickListener file_lv_click_listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			final HashMap<String, Object> selectedRes;
			
			selectedRes = (HashMap<String, Object>) parent.getAdapter().getItem(
					position); // 取得使用者選的清單項目

			// A false itemType marks a file; in single-pick mode one tap saves and then finishes
			// the activity.
			if (!(Boolean) selectedRes.get("itemType")) {
				if( currentMode != IN_MULTICHOOSE ) {
					select_list.add(selectedRes);
					save_list();
				}
				else {
					// 多選
					if("selected".equals(selectedRes.get("itemListCheckBox"))) {
						// Toggles the same map object the adapter shows; the contains checks keep
						// select_list free of duplicates.
						if(select_list.contains(selectedRes)) {
							select_list.remove(selectedRes);
							
							Log.v(tag, "del "+selectedRes.get("itemText"));
						}									
						selectedRes.remove("itemListCheckBox");
						selectedRes.put("itemListCheckBox", "");																		
					} else {							
						selectedRes.remove("itemListCheckBox");
						selectedRes.put("itemListCheckBox", "selected");							
						
						if(!select_list.contains(selectedRes)) {
							select_list.add(selectedRes);
							
							Log.v(tag, "add "+selectedRes.get("itemText"));
						}
					}
					
					// 更新多選圖示
					adapter.notifyDataSetChanged();
				}
			} else {

				// 選到目錄時，結束多選模式
				if(currentMode == IN_MULTICHOOSE)
					single_mode();

				String aUri = "" + selectedRes.get("itemAbsPath");
				Log.v(tag, "aUri = "+aUri);
				openFolder(aUri);

			}

		}
	};

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
		case android.R.id.home:
			back(FILE_SELECTION_ABORT);
			break;
		
		// Saves whatever select_list holds, even when it is empty.
		case R.id.upload:
			save_list();
			break;
			
		case R.id.multiSelect:
			multi_mode();
			break;

		case R.id.CancelMultiSelect:
			single_mode();
			break;
		case R.id.usb:
			// Starts a storage scan, or restarts one that is still running.
			access_check();
			break;
			
	
		default:
			Log.d(tag, "default");
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		
		 MenuInflater inflater = getSupportMenuInflater();
		  // onPrepareOptionsMenu replaces this menu each time it runs.
		  inflater.inflate(R.menu.file_browser_menu, menu);
		  return super.onCreateOptionsMenu(menu);
		
	}
	
	 @Override
	 public boolean onPrepareOptionsMenu(Menu menu) {
	    // The menu is rebuilt from scratch on every call, so the items always match currentMode.
	    menu.clear();
	    
	    
	    if(currentMode == IN_NORMAL) {
	    	 MenuInflater inflater = getSupportMenuInflater();
	 	    inflater.inflate(R.menu.file_browser_menu, menu);
	    } else {
	    	 MenuInflater inflater = getSupportMenuInflater();
	 	    inflater.inflate(R.menu.file_browser_contextual_menu, menu);
	    }
	    
	    return super.onPrepareOptionsMenu(menu);
	}

}
