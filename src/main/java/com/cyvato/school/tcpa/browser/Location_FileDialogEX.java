/*
 * A folder picker screen that lists one folder's subfolders and files and hands back the folder
 * shown in the title as the "selected_path" extra. The caller supplies origin_path, root and
 * sd_path as intent extras. Listing runs in three steps: getList starts a worker thread that
 * refills file_list, and myThreadHandler then rebuilds the adapter and the title on the main
 * thread. The title_path text acts as the current-folder state that the back key, folder creation
 * and the returned result all read. Each resume also runs CheckStorage, which scans for writable
 * USB mount points and offers them in a menu.
 */
package com.cyvato.school.tcpa.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.FileInfoListComparator;
import com.cyvato.school.tcpa.service.IconParser;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.UnitUtils;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class Location_FileDialogEX extends Activity
{
	private static final String tag = "Location_FileDialogEX";
	private CustomListAdapter listAdapter = null;
	/**
	 * Rows keyed by the item* names; getList's worker thread swaps in a new list, and
	 * myThreadHandler reads it only after the worker's message arrives.
	 */
	private ArrayList<HashMap<String, Object>> file_list=new ArrayList<HashMap<String,Object>>();
	private ListView file_lv = null;
	private Button okBtn = null;
	private Button cancelBtn = null;
	private Button newDirBtn = null;
	private TextView emptyText = null;
	private TextView title_path = null;
	
	private ProgressDialog progressDialog = null;
	/**
	 * Overwritten in onCreate from the extras; onKeyDown compares it with a parent path that ends
	 * in "/", so the caller's root must end in "/" too.
	 */
	private String root = "/mnt/sdcard/";
	private String sd_path = "CyvaTo/";
	private String origin_path = "";
	
	
	/**
	 * These go in the "type" extra, while the result code is always RESULT_OK, so the caller tells
	 * OK from abort only by "type".
	 */
	public final int PATH_SELECTION_OK = 999;
	public final int PATH_SELECTION_ABORT = -999;
	
	
	private Handler focus_alternate_handler = new Handler();//Used to reset the listview focus position when the list gains focus.
	
	
	
	/**
	 * Kept on the activity rather than in the task so that a new scan can dismiss a dialog still
	 * shown by an earlier one.
	 */
	ProgressDialog checkDialog = null;
	private CheckStorage checkTask = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The starting intent must carry extras, since the bundle is used without a null check.
		Bundle bundle = this.getIntent().getExtras();

		origin_path = bundle.getString("origin_path");
		
		
		root = bundle.getString("root");
		sd_path = bundle.getString("sd_path");

		Log.v(tag, "origin_path = "+origin_path);
		
		// Custom title features must be requested before setContentView, and setFeatureInt only
		// takes effect afterwards, so this order is required.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.location_pick_dir);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.location_pick_dir_title);
		
		// init must run first because setlistener attaches listeners to the views that init finds.
		init();
		setlistener();
		title_path.setText(root + sd_path);
		getList(root + sd_path);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning to this screen scans for storage and shows the menu
		// again.
		showStorageOptions();
	}

	private void showStorageOptions() {
		CheckStorage task = new CheckStorage();
		checkTask = task;
		// The thread pool executor keeps this scan from queuing behind other AsyncTasks on the
		// serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	

	/**
	 * The two lists are parallel: CheckStorage adds to both only for writable devices, so index
	 * which in devName maps to the same File in usbdev; picking one only shows a toast.
	 */
	private void showStorageMenu(final ArrayList<File> usbdev, ArrayList<String> devName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   String[] items = devName.toArray(new String[devName.size()]);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		           // The 'which' argument contains the index position
		           // of the selected item
		    	Toast.makeText(Location_FileDialogEX.this, "select "+usbdev.get(which).getAbsolutePath(), Toast.LENGTH_SHORT).show();
		    }
		});
		
		// Create the AlertDialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	
	private void init()
	{
		file_lv = (ListView)findViewById(R.id.file_listview);
		emptyText = (TextView) findViewById(R.id.EmptyTextView);
		okBtn = (Button) findViewById(R.id.okBtn);
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		newDirBtn = (Button) findViewById(R.id.newDirBtn);
		
		title_path = (TextView)findViewById(R.id.title_path);
	}
	
	
	private void setlistener()
	{
		file_lv.setOnItemClickListener(file_lv_click_listener);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back(PATH_SELECTION_ABORT);
			}
		});
		newDirBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createFolder();
			}
		});
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back(PATH_SELECTION_OK);
			}
		});
		file_lv.setOnFocusChangeListener(fileListFocusListener);
	}
	
	
	/**
	 * Asks for a name, creates that folder inside the folder shown in the title on a worker
	 * thread, then lets new_dir_handler report the result and reload the folder.
	 */
	private void createFolder()
	{
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		View alertView = this.getLayoutInflater().inflate(R.layout.new_folder, null);
		final EditText text = (EditText)alertView.findViewById(R.id.new_folder_name);
		alert.setView(alertView);
		alert.setCancelable(true);
		alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.alert_dialog_create), 
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				   imm.hideSoftInputFromWindow(text.getWindowToken(), 0); //強制隱藏鍵盤
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						String title="" + title_path.getText();
						// For example, title "/mnt/sdcard/CyvaTo" and name "A" give
						// "/mnt/sdcard/CyvaTo/A"; mkdir creates only the last segment and returns
						// false if it already exists or the parent is missing.
						String path=title+"/" +text.getText();
						Boolean result = false;
						try{
							File file = new File(path);
							result = file.mkdir();
						}catch(Exception ex){
							Log.w(tag, "建立資料夾失敗, "+ex.getMessage());
						}
						
						// The worker thread cannot touch views, so the result travels in a Message
						// bundle to the handler.
						Message message = new Message();
						Bundle data = new Bundle();
						data.putBoolean("result", result);
						message.setData(data);
						new_dir_handler.sendMessage(message);
					}
				}).start();
			}
		});
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.alert_dialog_cancel), 
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				   imm.hideSoftInputFromWindow(text.getWindowToken(), 0); //強制隱藏鍵盤
			}
		});
		alert.show();
	}
	
	
	/**
	 * Created on the main thread, so it can show the toast and reload the current folder; the
	 * reload makes a new folder appear in the list.
	 */
	Handler new_dir_handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = new Bundle();
			bundle = msg.getData();
			Boolean result = bundle.getBoolean("result");

			if (result) {
				Toast.makeText(Location_FileDialogEX.this, getResources().getString(R.string.folder_create_complete),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(Location_FileDialogEX.this, getResources().getString(R.string.folder_create_failed), Toast.LENGTH_SHORT)
						.show();
			}
			String path = "" + title_path.getText();
			openFolder(path);
		}
		
	};
	
	
	/**
	 * Listing finishes asynchronously; the list, its adapter and the empty text are updated by
	 * myThreadHandler once the worker is done.
	 */
	private void openFolder(String folderURI)
	{
		file_list.clear();
		
		getList(folderURI);
		if(file_list.size()==0){
			listAdapter.notifyDataSetChanged();
			title_path.setText(folderURI);
			emptyText.setText(R.string.empty_folder);
		}
	}
	

	
	/**
	 * Sort the files and folders. The folder is sorted in alphabetically front.
	 */
	public static void sortByName(ArrayList<HashMap<String, Object>> list)
	{
		Comparator<HashMap<String, Object>> comparator = new FileInfoListComparator.SortByName();
		// The sort mode comes from CyvaToSiteInfo.LIST_SORT and is set before every sort.
		FileInfoListComparator.setSort(SiteEnum.toSortType(CyvaToSiteInfo.LIST_SORT));
		Collections.sort(list, comparator);
	}
	
	/**
	 * Scan the files in a background thread and fill in the list.
	 */
	
	private ArrayList<HashMap<String, Object>> getList(final String root)
	{
		// Indeterminate and not cancelable by the user; only myThreadHandler dismisses it after
		// the listing arrives.
		progressDialog = ProgressDialog.show(Location_FileDialogEX.this, "", getString(R.string.msg_progress_login), true, false);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				file_list = new ArrayList<HashMap<String,Object>>();
				File f = new File(root);
				File[] files = f.listFiles();
				// listFiles() returns null for missing or unreadable folders
				if (files == null) {
					files = new File[0];
				}
				for (int i = 0; i < files.length; i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					File file = files[i];

					// Skips hidden names starting with "." and the two named entries, so they
					// never get a row.
					if (file.getName().substring(0, 1).equals(".") || 
							file.getName().equals("com.vbox.android") || 
							file.getName().equals("iDC")) {
						// do nothing
					} else {
						// Folder rows fill the Dir fields and leave the File fields empty, and
						// file rows do the reverse. itemType true marks a folder for the click
						// listener, and itemPath (the parent) is what the title shows.
						if (file.isDirectory()) {// 傳回true代表是路徑
							map.put("itemDirText", file.getName());
							map.put("itemFileText", "");
							map.put("itemSize", "");
							map.put("itemTime", UnitUtils.convertTime(file.lastModified()));
							map.put("itemDirImage", String.valueOf(R.drawable.folder_blue));
							map.put("itemFileImage", "");
							map.put("itemSyncStateIcon", "");
							map.put("itemType", true);
							map.put("itemAbsPath", file.getPath());
							map.put("itemPath", file.getParent());
							map.put("itemText", file.getName());
						} else {
							map.put("itemDirText", "");
							map.put("itemFileText", file.getName());
							map.put("itemSize", UnitUtils.convertUnit(file.length()));
							map.put("itemTime", UnitUtils.convertTime(file.lastModified()));
							map.put("itemDirImage", "");
							// The icon is chosen by the lowercased extension, so "Report.PDF" and
							// "report.pdf" get the same icon.
							map.put("itemFileImage", String.valueOf(IconParser.file_Icon(FileUtils.getExtension(file.getName()).toLowerCase())));
							map.put("itemSyncStateIcon", "");
							map.put("itemType", false);
							map.put("itemAbsPath", file.getPath());
							map.put("itemPath", file.getParent());
							map.put("itemText", file.getName());
						}
						file_list.add(map);
					}
				}
				
				sortByName(file_list);
				
				// An empty signal is enough: the data is already in file_list, which the handler
				// reads.
				myThreadHandler.sendEmptyMessage(0);
			}
		}).start();
		
		return file_list;
	}
	
	
	private Handler myThreadHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			
			// An empty folder still gets a new adapter so the old rows disappear, but the title is
			// left alone because refreshListTitle reads the first row.
			if(file_list.size()==0){
				setAdapter();
				emptyText.setText(R.string.empty_folder);
			}else{
				emptyText.setText("");
				setAdapter();
				refreshListTitle();
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			
		}
	};
	
	
	/**
	 * A new adapter is built on each load. The key order in Item.FileList.ITEMS_FOR_SEND_FILE must
	 * match the order of these view ids.
	 */
	private void setAdapter(){
		sortByName(file_list);
		listAdapter = new CustomListAdapter(this, file_list, 
				R.layout.location_send_file_listitem, Item.FileList.ITEMS_FOR_SEND_FILE, 
				new int[]{R.id.DirTextView,R.id.FileTextView,R.id.FileSizeTextView,R.id.LastModifiedTimeTextView, 
				R.id.Dir_ResImageView,R.id.File_ResImageView,R.id.SyncStateImageView} );
		file_lv.setAdapter(listAdapter);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		if (checkTask != null) {
			checkTask.cancel(true);
		}
		if (checkDialog != null && checkDialog.isShowing()) {
			checkDialog.dismiss();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			String current_path = ""+title_path.getText();
			if (current_path.endsWith("/") && !current_path.equals(root)) {
				current_path = current_path.substring(0, current_path.length()-1);
			}
			// Keeps everything up to and including the last "/". For example, "/mnt/sdcard/CyvaTo"
			// becomes "/mnt/sdcard/", and "/mnt/sdcard/CyvaTo/A" becomes "/mnt/sdcard/CyvaTo/".
			current_path = current_path.substring(0, current_path.lastIndexOf("/")+1);
			
			// Reaching root ends the picker with an abort result. Otherwise the parent folder is
			// listed and the key is consumed so the activity stays open.
			if(current_path.equals(root)){
				DomainController.resetTmpListItem_fa();
				back(PATH_SELECTION_ABORT);
				return super.onKeyDown(keyCode, event);
			}//判斷是否已經到上層目錄是否為SD-CARD根目錄
			else{
				if(emptyText.getText().length()!=0){
					emptyText.setText("");
				}
				getList(current_path);
				return true;
			}
		}
		
		else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
	private void back(int type)
	{
		listAdapter = null;
		
		Intent intent = new Intent();
		String selected_path = getCurrentPath();
		// Drops one trailing slash, so "/mnt/sdcard/" is returned as "/mnt/sdcard", while
		// "/mnt/sdcard/CyvaTo" is unchanged.
		if (selected_path.lastIndexOf("/") == (selected_path.length()-1)) {
			selected_path = selected_path.substring(0, selected_path.length()-1);
		}
		intent.putExtra("type", type);
		intent.putExtra("selected_path", selected_path);

		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Update the path title information.
	 */
	public void refreshListTitle()
	{
		if(file_list!=null){
			// Every row in a listing shares one parent, so the first row's itemPath is the folder
			// being shown; the list must be non-empty here.
			title_path.setText(file_list.get(0).get("itemPath").toString());
		}else{
			title_path.setText(root);
		}

	}
	
	/**
	 * Returns the path shown in the title.
	 */
	private String getCurrentPath()
	{
		String title = ""+title_path.getText();
		return title;
	}
	private View.OnFocusChangeListener fileListFocusListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				// Posted at the front of the queue so that the reset to the first row runs before
				// other pending work on this handler.
				focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
					
					@Override
					public void run() {
						file_lv.setSelection(0);
					}
				});
				
				
			}
		}
	};
	
	
	private AdapterView.OnItemClickListener file_lv_click_listener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HashMap<String, Object> selectedRes = (HashMap<String, Object>)parent.getAdapter().getItem(position);
			// Only folder rows react; tapping a file does nothing.
			if ((Boolean) selectedRes.get("itemType")) {
				String aUri = selectedRes.get("itemAbsPath") + "";

				Log.v(tag, "aUri = " + aUri);
				openFolder(aUri);
			}
			
		}
	};
	
	
	/**
	 * Scans mount points for removable storage in the background, then shows the writable ones
	 * through showStorageMenu.
	 */
	class CheckStorage extends AsyncTask<String, String, String> {

		ArrayList<File> usbdev = new ArrayList<File>();
		ArrayList<String> devName = new ArrayList<String>();
		
		
		
		@Override
		public void onPreExecute() {
			if (checkDialog != null && checkDialog.isShowing()) {
				checkDialog.dismiss();
			}
			checkDialog = ProgressDialog.show(Location_FileDialogEX.this, "", "尋找儲存裝置....");
		}

		@Override
		protected String doInBackground(String... arg) {
			try {
				Log.v(tag, "======");
				File f = new File("/mnt/usb");
				if (f.exists()) {
					// Each child of /mnt/usb is one device. Only writable ones go into both lists,
					// and their plain name is stored before the " - can write" suffix, which is
					// used only in the log.
					for (File file: f.listFiles()) {
						String device = file.getName();
			            boolean isWritable = file.canWrite();
			            if(isWritable){
			            	devName.add(device);
			            	device += " - can write";
			            	usbdev.add(file);
			        	}else{
			        		device += " - cant write";
			            }
			            
			            Log.d(tag, device + "");
					}
				}
				else {
					// The /mnt/usbdisk check only logs and adds nothing to the lists, so the menu
					// is empty in this case.
					Log.d(tag, "/mnt/usb not exist, try another");
					File usbdisk = new File("/mnt/usbdisk");
					if (usbdisk.exists()) {
						boolean isWritable = usbdisk.canWrite();
						if (isWritable) {
							Log.d(tag, "usddisk is writable");
						}
					}
				}

				Log.v(tag, "======");
				
			} catch (Exception ex) {
				Log.w(tag, "check storage devices failed, " + ex.getMessage());
			}

			// The return value is unused; onPostExecute reads the lists gathered in the fields
			// instead.
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if (checkDialog != null && checkDialog.isShowing()) {
				checkDialog.dismiss();
			}
			showStorageMenu(usbdev, devName);
		}
	}
	
}
