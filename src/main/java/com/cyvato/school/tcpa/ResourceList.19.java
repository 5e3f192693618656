package com.cyvato.school.tcpa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageButton;
import com.cyvato.school.tcpa.browser.Location_FileDialog;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceList extends AbstractListActivity {

	private static String debug_tag = "ResourceList";
	private static String currentPath = "";
	/**
	 * One field is shared by every task. Starting a task while another's dialog is showing
	 * replaces the reference to it.
	 */
	private ProgressDialog waitDialog;
	private boolean change = false;
	public ImageButton filesdownloadBtn = null;

/** 檔案和目錄的清單之陣列。 */
	private ArrayList<HashMap<String, Object>> file_list = null;
	private int Favorite_targetID = 3345678;

	public enum TYPEINTRANSMISSION {
		MONOPOLIZEDOWNLOAD,
		ASYNCDOWNLOADFILE,
		/** 下載單一實體檔案 for ArrayList. */
		ASYNCDOWNLOADFILE_MULTI,
		ASYNCUPLOADFILE,
		ASYNCUPLOADFILE_MULTI,
		ASYNCDOWNLOADFILE_MULTI_FAVORITE
		;
	}

	/*****
	 * 處理清單內的檔案們。
	 */
	class ProcessFile extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String> {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected String doInBackground(ArrayList<HashMap<String, Object>>... arg) {
			// This only stores the list and waits one second. All the download work runs in
			// onPostExecute on the UI thread.
			this.list = arg[0];
			try {
				Thread.sleep(1000);
			} catch (Exception e){
				Log.w("debug_tag", "sleep failed, " + e.getMessage());
			}
			return null;
		}
		@Override
		public void onPostExecute(String result) {
			for (HashMap<String, Object> selectedRes: this.list) {
				// A true itemType marks a directory. A missing key fails on unboxing and stops the
				// loop part way.
				if (!(Boolean) selectedRes.get("itemType")) { // 檔案
					ResourceList.this.processDownload(selectedRes);
				} else { // 目錄
					ResourceList.this.DownloadFolder(selectedRes);
				}
			}
			ResourceList.this.setResourceListAdapter();
			ResourceList.this.filesdownloadBtn.setSelected(false);
			ResourceList.this.currentMode = ResourceList.IN_NORMAL;
		}
	}

	/*****
	 * 搜尋資料夾列表，並製作清單成繞一圈
	 * (不包含sub-folder)
	 *
	 */
	class ScanDir extends AsyncTask<String, String, String> {
		ArrayList<HashMap<String, Object>> dir_list = new ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> final_list = new ArrayList<HashMap<String, Object>>();
		String dir_name = "";


		@Override
		protected String doInBackground(String... params) {
			String Path = params[0];
			// Takes the text after the last '/', so "/mnt/sdcard/music" gives "music". With no '/'
			// the whole path is used, and a trailing '/' gives an empty name.
			dir_name = Path.substring(Path.lastIndexOf("/")+1, Path.length());
			Log.d(debug_tag, "dir_name = " + dir_name);

			dir_list = getSongs(Path);
			Log.v(debug_tag, "====================================================");
			for (HashMap<String, Object> payload: dir_list) {
				// TYPE is read through toString(), so every entry needs one. A missing value
				// throws. Only entries whose TYPE parses as false go into final_list.
				if (!Boolean.parseBoolean(payload.get("TYPE").toString())) {
					final_list.add(payload);
				}

				Log.v(debug_tag, "name= " + payload.get("Title"));
				Log.v(debug_tag, "type= " + payload.get("TYPE"));
			}
			Log.v(debug_tag, "====================================================");

			return null;
		}

		@Override
		public void onPostExecute(String result) {
			// AddFullDir runs only when the scan returned more than one entry. It is passed the
			// filtered final_list, not dir_list.
			if (dir_list.size() > 1) AddFullDir(final_list, dir_name);
		}
	}

	/*******
	 * 收到檔案路徑後上傳該檔案。
	 *
	 */
	Handler upload_handler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			Bundle bundle = new Bundle();
        	bundle = msg.getData();
        	String file_path = bundle.getString("file_path");
        	// Only file_path is read from the bundle. This handler was built by the activity, so
        	// each upload starts on that activity's thread.
        	ResourceList.this.asyncUploadFile(file_path, true);
        }
    };

	/*****
	 * 讀取記錄檔並逐一上傳其中的檔案。
	 *
	 */
	class ReadAndUpload extends AsyncTask<String, String, String> {
		ArrayList<HashMap<String, Object>> target = new ArrayList<HashMap<String, Object>>();
		String path = "";
		String dir_path = "";
		int count = 0;
		int amount = 0;
		@Override
		protected void onPreExecute() {
        	// Read once on the UI thread, so every queued message carries the same directory.
        	dir_path = DomainController.getCurrentURI();
        	waitDialog = ProgressDialog.show(ResourceList.this,getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.msg_progress_loading), true, true);
		}

		@Override
		protected String doInBackground(String... arg) {
			this.path = arg[0];
			try{
				FileInputStream filein = new FileInputStream(path);
				InputStreamReader inputStreamReader = new InputStreamReader(filein);
				BufferedReader reader = new BufferedReader(inputStreamReader);
				String temp = "";
				String jsonIn = "";
				while((temp = reader.readLine()) != null) jsonIn += temp;
				reader.close();

				JSONArray jArray = new JSONArray(jsonIn);
				amount =  jArray.length();
				for (int i=0; i<this.amount; i++) {
					count = i+1;
					HashMap<String, Object> map = new HashMap<String, Object>();
					JSONObject jObj = jArray.getJSONObject(i);
					// A missing key throws here and ends the loop. Entries already posted still
					// upload, and the list file is kept.
					String file_path = jObj.getString("file_path");
					String filename = jObj.getString("fileName");
					Message m = new Message();
					Bundle data = new Bundle();
					data.putString("file_path", file_path);
					data.putString("dir_path", dir_path);
					m.setData(data);
					upload_handler.sendMessage(m);
                    // Keeps a 100 ms gap between posted uploads.
                    Thread.sleep(100);
				}
				// Reached only after every entry was posted without an exception.
				File file = new File(path);
				if (file.exists()) file.delete();
			}catch (Exception e) {
				Log.w("debug_tag", "讀取清單失敗, " + e.getMessage());
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if ((waitDialog!=null) & (waitDialog.isShowing())) waitDialog.dismiss();
		}
	}

	public enum RefreshState {
		Next, Back,
	}

	/*****
	 * 計算清單內所有檔案加起來的大小，有無超過限制大小
	 *
	 */
	class SizeCalc extends AsyncTask<String, String, String> {
		/**
		 * Shadows the static outer currentPath and is set from arg[0].
		 */
		String currentPath = "";
		String path = "";
		boolean over_size = false;
		ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();

		@Override
		protected void onPreExecute() {
			// Copied on the UI thread before the background pass reads it.
			temp_list.addAll(DomainController.getTmpListItem_fa());
			waitDialog = ProgressDialog.show(
					ResourceList.this,
					getResources().getString(R.string.calc_size_title),
					getResources().getString(R.string.calc_size_msg));
		}

		@Override
		protected String doInBackground(String... arg) {
			this.currentPath = (String) arg[0];
			this.path = (String) arg[1];
			long total_size = 0;
			for (HashMap<String, Object> res: temp_list) { // 算一下所有清單內的東西
				// Every entry needs a numeric size. A missing value becomes "null", and parseLong
				// throws.
				String size = "" + res.get("itemSizeInNumber");
				total_size += Long.parseLong(size);
			}
			// The limit is inclusive: a total equal to it already counts as over size.
			if (total_size >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE) {
				this.over_size = true;
			} else {
				this.over_size = false;
				// The shared list is rebuilt from the copy only when under the limit.
				DomainController.resetTmpListItem_fa();
				for (HashMap<String, Object> res: temp_list) {
					DomainController.insertItemToTmpList_fa(res);
				}

			}
			Log.v("debug_tag", "total_size = " + total_size + " , " + this.over_size);
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if ((waitDialog!=null) && (waitDialog.isShowing())) waitDialog.dismiss();
			if (this.over_size) {
				new AlertDialog.Builder(ResourceList.this)
		        .setIcon(android.R.drawable.ic_dialog_info)
		        .setTitle(R.string.transmission_alert_label)
		        .setMessage(R.string.transmission_alert_txt)
		        .setPositiveButton(R.string.transmission_alert_ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	DownloadFavoriteEX downloadFavo = new DownloadFavoriteEX();
		            	// On confirmation the same download starts with the paths saved by this
		            	// task.
		            	downloadFavo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
		            			new String[]{SizeCalc.this.currentPath, SizeCalc.this.path});
		            }
		        })
		        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	ResourceList.this.resetMultiMode();
		            }
		        }).show();
			} else {
				Log.v("debug_tag", "直接下載");
				DownloadFavoriteEX downloadFavo = new DownloadFavoriteEX();
            	downloadFavo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
            			new String[]{this.currentPath, this.path});
			}
		}
	}

	/*****
	 * 製作成調整結構，以方便下載。
	 *
	 */
	class ProcessDownloadFiles extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String> {
		ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
		boolean mobile_network_dir_check = false;

		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(ResourceList.this,
					"",
					getResources().getString(R.string.dialog_in_progress));
		}

		@Override
		protected String doInBackground(ArrayList<HashMap<String, Object>>... arg) {
			for (HashMap<String, Object> res: arg[0]) {
				if (!(Boolean) res.get("itemType")) { // 檔案
					this.file_list.add(res);
				} else { // 目錄
					// 行動網路下若開啟傳輸提醒，則不展開目錄
					if ((CyvaToSiteInfo.TRANSMISSION_ALERT_STATE) && (ResourceList.this.connectionIs3G())) {
						this.mobile_network_dir_check = true;
						// Stops at the first directory on a mobile connection with the alert on.
						// The whole selection is dropped and only the Wi-Fi dialog follows.
						break;
					}

					// Folder scanning runs on the background thread.
					this.file_list.addAll(ResourceList.this.scanFolder(res));
				}
			}
			return null;
		}

		@Override
        public void onPostExecute(String result) {
			if ((waitDialog!=null) && (waitDialog.isShowing())) waitDialog.dismiss();

			if (!mobile_network_dir_check) {	// 目錄正常，可以進行。
				ResourceList.this.filesdownloadBtn.setSelected(false);
				ResourceList.this.setResourceListAdapter();
				Log.d("debug_tag", "清單數量, " + file_list.size());

	            // The shared list is replaced with the flattened files before the picker opens.
	            DomainController.resetTmpListItem_fa();
	 			for (HashMap<String, Object> res: file_list) DomainController.insertItemToTmpList_fa(res);
	 			Intent intent = new Intent();
				intent.setClass(ResourceList.this, Location_FileDialog.class);
	  			intent.putExtra("origin_path", DomainController.getCurrentURI());	// 我現在的所在位置
	  			// Download mode roots the picker at "/mnt/" with "sdcard/" on top. The favorites
	  			// task uses "/mnt/sdcard/" and "tcpa/" and sets no mode.
	  			intent.putExtra("root", "/mnt/");	// SD Card根目錄
	  			intent.putExtra("sd_path", "sdcard/");	// 最上層目錄
	  			intent.putExtra("mode", "download");	// 目前模式為從雲端下載檔案
	  			change = true;
	  			// The picker's result comes back under Favorite_targetID, which both download
	  			// tasks share.
	  			startActivityForResult(intent, Favorite_targetID);
			} else { // 偵測到3G網路，需要做檢查。
				ResourceList.this.wifiOnlyDialog();
			}
		}
	}

	/*****
	 * 製作成調整結構，以方便下載。
	 */
	class ProcessFavoriteFiles extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String> {
		ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
		boolean mobile_network_dir_check = false;

		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(ResourceList.this,
					getResources().getString(R.string.process_favo_title),
					getResources().getString(R.string.process_favo_msg));
		}

		@Override
		protected String doInBackground(ArrayList<HashMap<String, Object>>... arg) {
			for (HashMap<String, Object> res: arg[0]) {
				if (!(Boolean) res.get("itemType")) { // 檔案
					this.file_list.add(res);
				} else { // 目錄
					// 行動網路下若開啟傳輸提醒，則不展開目錄
					if ((CyvaToSiteInfo.TRANSMISSION_ALERT_STATE) && (ResourceList.this.connectionIs3G())) {
						this.mobile_network_dir_check = true;
						break;
					}

					this.file_list.addAll(ResourceList.this.scanFolder(res));
				}
			}
			return null;
		}

		@Override
        public void onPostExecute(String result) {
			if ((waitDialog!=null) && (waitDialog.isShowing())) waitDialog.dismiss();
			if (!mobile_network_dir_check) {	// 目錄正常，可以進行。
				ResourceList.this.filesdownloadBtn.setSelected(false);
				ResourceList.this.setResourceListAdapter();
				Log.d("debug_tag", "清單數量, " + file_list.size());

	            DomainController.resetTmpListItem_fa();
	 			for (HashMap<String, Object> res: file_list) DomainController.insertItemToTmpList_fa(res);
	 			Intent intent = new Intent();
				intent.setClass(ResourceList.this, Location_FileDialog.class);
	  			intent.putExtra("origin_path", DomainController.getCurrentURI());	// 我現在的所在位置
	  			intent.putExtra("root", "/mnt/sdcard/");	// SD Card根目錄
	  			intent.putExtra("sd_path", "tcpa/");	// 最上層目錄
	  			change = true;
	  			startActivityForResult(intent, Favorite_targetID);
			} else { // 偵測到3G網路，需要做檢查。
				ResourceList.this.wifiOnlyDialog();
			}
		}
	}

	/**
	 * IN_NORMAL is static and set when the class loads, so this gets -1 even though it is declared
	 * below.
	 */
	public int currentMode = IN_NORMAL;
	public static int IN_NORMAL = -1;
}
