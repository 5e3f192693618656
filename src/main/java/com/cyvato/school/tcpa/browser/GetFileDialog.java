/*
 * Lets the user browse folders on the remote WebDAV site, pick one file, download it into the
 * cache directory and hand its local path back to the calling activity as the result. onCreate
 * reads an optional extension filter, then GrabData logs in, creates the shared WebDavManipulate
 * in mani and lists the root; ReadFolder and DownAndReturn reuse mani, so they only work after
 * GrabData has assigned it. Folder clicks run ReadFolder, which first records the current listing
 * in tempManager. The back key restores that listing with undo, or re-reads the parent folder when
 * nothing is stored. All tasks share waitDialog, file_list and currentFolder, and each ends by
 * rebuilding the adapter.
 */
package com.cyvato.school.tcpa.browser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.domain.TemporaryManager;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.FileInfoListComparator;
import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GetFileDialog extends SherlockActivity {

	private static final String tag="GetFileDialog";
	DomainController domain;

	CustomListAdapter listAdapter;
	ListView listview;
	/**
	 * Assigned only in GrabData.doInBackground; ReadFolder and DownAndReturn rely on it having
	 * been set there.
	 */
	WebDavManipulate mani;

	ArrayList<HashMap<String, Object>> old_list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Backing list for the ListView; several places replace it by reference, so setAdapter must
	 * run after each swap for the new list to show.
	 */
	ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Path with the server URL stripped; "/dav/webdav.php/" and "/" both count as the root for the
	 * back key.
	 */
	String currentFolder = "/dav/webdav.php/"; // 用來記錄現在所在路徑
	/**
	 * Only ever 0 or 2: the first back press at the root shows a hint and sets 2, the next one
	 * finishes; a back press outside the root resets it to 0.
	 */
	int back_count =0;

	/**
	 * When true, only folders and files whose lower-cased extension equals filter_ext are listed,
	 * so a filter_ext with uppercase letters never matches a file.
	 */
	private boolean filter_status = false;
	private String filter_ext = "";

	private ActionBar bar = null;
	

	private TemporaryManager tempManager;
	
	// ListView的點選事件
	private AdapterView.OnItemClickListener listViewItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 取得目前選取的item
			HashMap<String, Object> selectedRes = (HashMap<String, Object>) ((Adapter) parent
					.getAdapter()).getItem(position);

			// The value is turned into a string before parsing, so a missing itemType gives
			// "null", which parses as false, and the entry is handled as a file.
			Boolean isFolder = Boolean.parseBoolean("" + selectedRes.get("itemType"));
			// ------------------------------
			// 確認這個item是folder 或是 file
			if(isFolder){
				String path = "" + selectedRes.get("itemAbsPath");
				// Strips the server URL so the path has the same relative form as currentFolder.
				path = path.replace(CyvaToEnv.CYVATO_URL, "");
				
				// 點選folder , 打開folder
				GetFileDialog.this.openFolder(path);
			}else{
				String res_name = "" + selectedRes.get("itemText");

				// 點選file，下載後回傳
				back(selectedRes);
			}
			// -------------------------------
		}
	};
	
	ProgressDialog waitDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resourcelist);
		Bundle bundle = this.getIntent().getExtras(); // 栞入條件
		if(bundle != null && bundle.containsKey("filter_ext")){
			this.filter_status=true;
			this.filter_ext = bundle.getString("filter_ext");
		}else{
			this.filter_status=false;
		}
		
		tempManager = new TemporaryManager();
		// Actionbar
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		bar = this.getSupportActionBar();
		bar.setDisplayShowTitleEnabled(true);
		bar.setTitle(this.getResources().getString(R.string.getfile_dg_title));

		bar.setIcon(R.drawable.ic_menu_home);

		findviews(); // 找出View物件
		setlistener(); // 設定監聽物件

		// 開始登入Portal, 再取得網站檔案結構，並顯示於ListView中
		GrabData task = new GrabData();
		// The first listing always starts at the root, whatever currentFolder holds.
		task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "/dav/webdav.php/" });
	}

	// 找出View物件
	private void findviews() {
		listview = (ListView) findViewById(R.id.ResourceListView);
	}

	/**
	 * 設定ListView的監聽事件
	 */
	private void setlistener() {
		// listView被點選的監聽器
		listview.setOnItemClickListener(listViewItemClick);
	}

	/**
	 * 設定ListView的adapter
	 */
	private void setAdapter() {
		// 設定Adapter //需要傳遞的資料用的Map 需要傳遞的資料介面內的元件ID
		listAdapter = new CustomListAdapter(this, file_list,
				R.layout.file_listitem, Item.FileList.ITEMS, new int[] {
						R.id.ResourceTextView, R.id.FileSizeTextView,
						R.id.LastModifiedTimeTextView, R.id.ResImageView,
						R.id.SyncStateImageView });
		// A new adapter is built every time instead of notifying the old one, because file_list
		// may now be a different list object.
		listview.setAdapter(listAdapter);
	}

	// 下載選取的檔案，並將路徑回傳給呼叫者
	class DownAndReturn extends AsyncTask<HashMap<String, Object>, String, String> {
		HashMap<String, Object> res = new HashMap<String, Object>();
		boolean download_result = false;
		String list_path = "";
		@Override
		protected void onPreExecute() {
			//通知使用者目前正在讀取
			waitDialog = ProgressDialog.show(GetFileDialog.this, "", getResources().getString(R.string.msg_progress_loading));
			
		}

		@SuppressWarnings("unchecked")
		@Override
		protected String doInBackground(HashMap<String, Object>... arg) {
			
			this.res=arg[0];
			try {
				// create directory
				File dir = new File(CyvaToEnv.CACHE_DIR_PATH);
				// The return value is ignored, so an existing cache directory is fine.
				dir.mkdirs();
	
				String fileName=""+res.get("itemText"); //檔名
				String download_path=""+res.get("itemAbsPath");
				// Uses PORTAL_URI here, while folder clicks strip CYVATO_URL.
				download_path = download_path.replace(CyvaToEnv.PORTAL_URI ,"");
				// Only the directory is passed to download_thumb, so this returned path assumes
				// the file is saved under its listed name (itemText).
				this.list_path = CyvaToEnv.CACHE_DIR_PATH+fileName;
				
				mani.download_thumb(download_path, CyvaToEnv.CACHE_DIR_PATH, false);
				// Set only when download_thumb returns without throwing; any exception leaves it
				// false.
				this.download_result=true;
			} catch (Exception e) {
	
				Log.w(tag, "下載頻道備份檔失敗, "+ e.getMessage());	
			}

			return null;
		}

		@Override
		public void onPostExecute(String result) {

			//關閉讀取動畫
			if(waitDialog!=null&&waitDialog.isShowing()){
				waitDialog.dismiss();
			}
			
			// On failure a toast is shown and the activity finishes without setResult, so the
			// caller receives Android's default canceled result.
			if (this.download_result) {
				Intent intent = new Intent();
				intent.putExtra("type", 978);
				intent.putExtra("list_path", this.list_path);

				GetFileDialog.this.setResult(Activity.RESULT_OK, intent);
				GetFileDialog.this.finish();
			} else {
				Toast.makeText(GetFileDialog.this, "還原失敗",
						Toast.LENGTH_SHORT).show();

				GetFileDialog.this.finish();
			}
		}
	}
	
	class GrabData extends AsyncTask<String, String, String> {
		boolean login_status=false;
		boolean list_ok=false;
		/**
		 * Stays empty when login or listing fails, so the list is then shown empty.
		 */
		ArrayList<HashMap<String, Object>> dummy = new ArrayList<HashMap<String, Object>>();
		String dir="";
		@Override
		protected void onPreExecute() {
			//通知使用者目前正在做登入的動作
			if(waitDialog!=null&&waitDialog.isShowing()){
				waitDialog.dismiss();
			}
			// The two true flags make the dialog indeterminate and cancelable by the user.
			waitDialog = ProgressDialog.show(GetFileDialog.this, "", getResources().getString(R.string.msg_progress_loading),true,true);
		
		}

		@SuppressWarnings("unchecked")
		@Override
		protected String doInBackground(String... arg) {
			try {
				// Credentials come from the static CyvaToSiteInfo fields; each run creates a new
				// client and logs in again.
				mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL,CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
				login_status = mani.login();
				if(login_status){
					dir = arg[0];
					Log.d(tag,"dir = "+dir);
					// Lists against CYVATO_LOCAL_DIR, while ReadFolder uses CYVATO_LOCAL_CACHE.
					dummy = mani.list(dir,CyvaToEnv.CYVATO_LOCAL_DIR).getFileInfoListByMap();
					list_ok = true;
				}else{
					Log.w(tag, "登入失敗");
				}
			} catch (Exception e) {
				
				Log.w(tag, "失敗, "+ e.getMessage());
				
			} 
			
			return null;
			
		}

		@Override
		public void onPostExecute(String reuslt) {
			// 顯示查詢的結果
			if(filter_status){ //有設定過濾的副檔名
				// Filtered entries are appended to file_list, which is still the empty list
				// created with the activity.
				for(HashMap<String, Object> res: dummy ){
					Boolean isFolder = Boolean.parseBoolean("" + res.get("itemType"));
					if(isFolder){
						
						file_list.add(res);
					}else{
						String fileName=""+res.get("itemText");
						
						String ext= FileUtils.getExtension(fileName).toLowerCase();
						if(filter_ext.equals(ext)){
							file_list.add(res);
						}
					}
				}
			}else{
				// Without a filter the fetched list is adopted as is.
				file_list = dummy;
			}
			GetFileDialog.sortByName(file_list);
			setAdapter(); // 結構建立完成，開始填入 listView的adapter
			if(!list_ok){
				Toast.makeText(GetFileDialog.this, "讀取失敗", Toast.LENGTH_SHORT).show();
			}
			
			//關閉讀取動畫
			if(waitDialog!=null&&waitDialog.isShowing()){
				waitDialog.dismiss();
			}
			
		}
	}
	
	// 讀取資料夾內容
	class ReadFolder extends AsyncTask<String, String, String> {
		ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
		String folderPath = ""; // 記錄開啟哪個路徑
		boolean read_ok = false;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the new listing replaces file_list, so onKeyDown can
			// restore this folder with undo.
			tempManager.record(currentFolder, file_list); //記錄現在在呼叫前資料
			
			waitDialog = ProgressDialog.show(
					GetFileDialog.this,
					"",
					GetFileDialog.this.getResources().getString(
							R.string.msg_progress_loading)); // WaitDialog代表目前進度
		}

		@Override
		protected String doInBackground(String... arg) {
			this.folderPath = arg[0]; // 記錄要開啟的路徑
			this.folderPath = this.folderPath.replace(CyvaToEnv.CYVATO_URL, "");
			// An empty path or "/" after stripping means the root.
			if ("".equals(this.folderPath) || "/".equals(this.folderPath)) {
				this.folderPath = "/dav/webdav.php/";
			}
			
			try {
				// If this throws, file_list keeps its previous content and currentFolder is not
				// changed.
				temp_list = mani.list(this.folderPath,CyvaToEnv.CYVATO_LOCAL_CACHE).getFileInfoListByMap(); 
	
				if(filter_status){ //有設定過濾的副檔名
					ArrayList<HashMap<String, Object>> filtered = new ArrayList<HashMap<String, Object>>();
					for(HashMap<String, Object> res: temp_list ){
						Boolean isFolder = Boolean.parseBoolean("" + res.get("itemType"));
						if(isFolder){
							
							filtered.add(res);
						}else{
							String fileName=""+res.get("itemText");
							
							String ext= FileUtils.getExtension(fileName).toLowerCase();
							if(filter_ext.equals(ext)){
								filtered.add(res);
							}
						}
					}
					temp_list = filtered;
				}
				
				GetFileDialog.sortByName(temp_list);
				read_ok = true;
			} catch (Exception e) {
				Log.w(tag, "read folder failed, " + e.getMessage());
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss(); // 結束WaitDialog,進度進入列表
			}
			
			// Updated only after the task finishes, so the back key uses the old path while a load
			// is still running.
			if (read_ok) {
				old_list = file_list;
				file_list = temp_list;
				currentFolder = this.folderPath;
				setAdapter(); // 顯示以開啟資料夾
			} else {
				tempManager.undo();
				Toast.makeText(GetFileDialog.this, "讀取失敗", Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 下載檔案並回傳
	private void back(HashMap<String, Object> res) {
		DownAndReturn task = new DownAndReturn();
		task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, res);
	}

	// 開啟資料夾
	private void openFolder(String path) {
		ReadFolder task = new ReadFolder();
		task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
				path // Folder
				});
	}

	/**
	 * Sort by resource name
	 * 
	 * @param file_list
	 *            table content list
	 */
	public static void sortByName(ArrayList<HashMap<String, Object>> file_list) {
		Comparator<HashMap<String, Object>> comper = new FileInfoListComparator.SortByName();
		// The sort order comes from the site's LIST_SORT setting and is set statically on
		// FileInfoListComparator before each sort.
		FileInfoListComparator.setSort(SiteEnum.toSortType(CyvaToSiteInfo.LIST_SORT));
		Collections.sort(file_list, comper);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// The Home key is handled by launching the home screen intent, and the event is reported
		// as consumed.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {

			Log.d(tag, "folder = "+currentFolder);
			if ("/dav/webdav.php/".equals(currentFolder) || "/".equals(currentFolder)) {
				if (back_count == 2) {
					GetFileDialog.this.finish();
				} else {
					Toast.makeText(GetFileDialog.this, this.getResources().getString(R.string.getfile_dg_return),Toast.LENGTH_SHORT).show();
					back_count = 2;
				}
			} else { 
				back_count=0;
				
				String temp = currentFolder;
				// Drops a trailing slash, then takes everything before the last slash as the parent,
				// e.g. "/dav/webdav.php/a/b" becomes "/dav/webdav.php/a"; an empty, "/" or
				// "/dav/webdav.php" result maps back to the root.
				if(temp.endsWith("/")){
					temp = temp.substring(0, temp.length() - 1);
				}
				int index =temp.lastIndexOf("/");
				if(index!=-1){
					temp = temp.substring(0, index);
				}
				if("/".equals(temp)||"".equals(temp)||"/dav/webdav.php".equals(temp)){
					temp = "/dav/webdav.php/";
				}
				
				ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
				// Returns the listing recorded by the last ReadFolder, or null when nothing is
				// stored; a stored listing is shown without any network call.
				temp_list = tempManager.undo(); //回復記憶體中的資料
				
				if(temp_list!=null){
					file_list = temp_list;
					currentFolder = temp;
					setAdapter();
				}else{
					
					// With nothing to undo, the parent is fetched again, and ReadFolder records
					// the current listing first.
					ReadFolder task = new ReadFolder();
					task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, temp);
				}
			}
		} else { // 其他按鍵交給父類別處理
			// Other keys, such as menu or volume, keep their default handling.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

}
