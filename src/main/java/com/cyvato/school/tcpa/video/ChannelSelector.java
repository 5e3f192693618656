/*
 * Shows a list of video channels built from two sources and lets the user play, edit, back up and
 * restore them. GrabList fetches a JSON list from remote_path into sys_list and reads the user's
 * own list from mListPath into user_list. setAdapter then concatenates the two into ch_list for
 * the ListView. Tapping a row stops PlayerService and opens VideoViewer on the row's url, and a
 * long press offers edit or delete. SaveTask writes user_list back to mListPath when the activity
 * pauses, but only once listLoaded says the local file was read. The change and stillInThisPage
 * flags let onPause and onResume tell this screen's own launches apart from leaving the app, so
 * the device-lock screen is shown only for the latter.
 */
package com.cyvato.school.tcpa.video;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.HttpToolkit;
import com.cyvato.school.tcpa.MPortalMain;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.SecurityNo;
import com.cyvato.school.tcpa.SendFileDialog;
import com.cyvato.school.tcpa.ViewManager;
import com.cyvato.school.tcpa.api.SystemAPI;
import com.cyvato.school.tcpa.avatar.CropperActivity;
import com.cyvato.school.tcpa.browser.FileBrowser;
import com.cyvato.school.tcpa.browser.GetFileDialog;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.service.PlayerService;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.view.list.IconListViewAdapter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelSelector extends SherlockActivity {
	private static final String tag = "ChannelSelector";
	/**
	 * Hidden JSON file holding the user's channels; GrabList reads it, SaveTask rewrites it, and
	 * restores overwrite it before reloading.
	 */
	private static final String mListPath = CyvaToEnv.SaveUChannelDir + "/.upl";
	private static final String mSavePath = CyvaToEnv.SaveUChannelDir;
	
	/**
	 * Remote JSON array of channels that becomes sys_list; it is re-fetched on every GrabList run
	 * and never saved locally.
	 */
	private static final String remote_path = "http://channels.example/version/update_hls_channel.txt";
	/**
	 * Set by onPause when the activity was left without one of its own launches; onResume then
	 * shows SecurityNo if a device lock is on and not yet passed.
	 */
	private boolean stillInThisPage = false;
	/**
	 * Set to true just before this activity starts one of its own screens, so the following
	 * onPause does not clear MPortalMain.checkDevicePass.
	 */
	private boolean change = false;
	/**
	 * True only after a GrabList run whose local read succeeded or found no file; it gates the
	 * save in onPause so an unread list is not written over the file as empty.
	 */
	private boolean listLoaded = false;
	/**
	 * Request code shared by both restore paths; onActivityResult handles it by reading the "type"
	 * extra.
	 */
	private static final int restoreID = 3922;
	/**
	 * Request code for SendFileDialog during backup; its result is only logged.
	 */
	private static final int ID = 3920;
	ActionBar bar = null;
	ListView lv = null;
	IconListViewAdapter iconAdapter;
	ProgressDialog waitDialog;
	/**
	 * Rows the adapter shows, rebuilt by setAdapter as sys_list followed by user_list, so system
	 * channels are listed first.
	 */
	ArrayList<HashMap<String, Object>> ch_list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Parsed from the remote list and replaced wholesale by each GrabList run, so deletions from
	 * it last only until the next load.
	 */
	ArrayList<HashMap<String, Object>> sys_list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Parsed from mListPath and edited in place by the dialogs; this is the only list SaveTask
	 * persists.
	 */
	ArrayList<HashMap<String, Object>> user_list = new ArrayList<HashMap<String, Object>>();
	/** avatar用 */
	private ImageView uploadImageView;
    /**
     * Image flow: IMAGE_PICK returns a chosen image, cropImage sends it to CropperActivity, and
     * IMAGE_CROP shows the result in uploadImageView.
     */
    private static final int IMAGE_PICK = 7239;
    private static final int IMAGE_CROP = 7241;
	// 將暫存檔命名為.avatar.jpg，並存放到SD卡目錄上
    private static final String tempImagePath = Environment.getExternalStorageDirectory() +
    		"/.avatar.jpg";
    /** avatar用 */
	
	@Override
	protected void onStart() {
		// Starts an analytics session and logs a UChannel event each time the screen becomes
		// visible; onStop ends the session.
		super.onStart();
		/** flurry */
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		// perform flurry event log (Event tracking)
		FlurryAgent.logEvent( "UChannel" );
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The layout must be set before findviews, which looks up the list view inside it.
        setContentView(R.layout.channel_activity);
        
        findviews();
        
        // mkdir creates only the last path segment; the folder holds the list file, downloaded
        // icons and renamed cropped images.
        if(!new File(mSavePath).exists()){
        	new File(mSavePath).mkdir();
        }
        
        /** ActionBar的home及title事項 */
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		bar = getSupportActionBar();
		bar.setDisplayShowTitleEnabled(true);
		bar.setTitle(getResources().
				getString(R.string.channel_selector_label));
		bar.setIcon(R.drawable.ic_menu_home);
		
		// Arguments are read by position in doInBackground: local file first, remote URL second.
		// Click listeners are attached only when this task finishes, so rows cannot be tapped
		// before then.
		GrabList  task = new GrabList (); 
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
			new String[] {mListPath, remote_path});
	}
	
	/** 對已有UI元件取得連結 */
	private void findviews() {
		lv = (ListView) findViewById(R.id.listview);
	}
	
	/***
	 * @name setAdapter
	 * @param
	 * @return void
	 * @see void   
	 * 
	 * 設置Adapter
	 */
	private void setAdapter() {
		// Clears and refills the shared list, then builds a new adapter around it rather than
		// notifying the old one; callers use this after any add or removal.
		ch_list.clear();
		ch_list.addAll(sys_list);
		ch_list.addAll(user_list);
		iconAdapter = new IconListViewAdapter(ChannelSelector.this,ch_list,mSavePath);
		lv.setAdapter(iconAdapter);
	}
	
	/***
	 * @name setlistener
	 * @param
	 * @return void
	 * @see void   
	 * 
	 * 設置事件listener
	 */	
	private void setlistener() {
		// Both listeners read the row's map through the adapter, which is the same map object held
		// in sys_list or user_list.
		lv.setOnItemClickListener(itemClickListener);
		lv.setOnItemLongClickListener(itemlongClickListener);
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		// Shows the lock screen only when returning from outside the app, as recorded by onPause
		// through stillInThisPage.
		if(MPortalMain.hasDeviceLock && 
				!MPortalMain.checkDevicePass && stillInThisPage){
			change = true;
			startActivity(new Intent(this, SecurityNo.class));
		}
		
    	// Cleared on every resume so the next onPause starts with no in-app launch recorded.
    	change = false;
    }
	
	/** 長按listItem的選單：編輯或刪除 */
	private void showOptions(final HashMap<String, Object> res) { 
		// Builds the long-press menu; the clicked position indexes the same string array passed to
		// setItems, and the choice is matched by text rather than position.
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle(""); 
		
		int menu = R.array.channel_selector_option_menu;
		final String[] items = getResources().getStringArray(menu);
		builder.setItems(menu, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(items[which].equals(getString(R.string.channel_selector_menu_edit))){
					// contains uses HashMap.equals, so the check compares contents. Rows from the
					// remote list can be deleted but not edited.
					if(user_list.contains(res)){
						showEditDialog(res);
					} else {
						Toast.makeText(getApplicationContext(), "系統預設清單無法被編輯", Toast.LENGTH_SHORT).show();
					}
				} else if(items[which].equals(getString(R.string.channel_selector_menu_delete))){
					showDeleteDialog(res);
				}
			}
		});
		AlertDialog dialog = builder.create(); 
		dialog.show(); 
	}
	
	/** 用來將頻道資料從清單刪除前 */ 
	private void showDeleteDialog(final HashMap<String, Object> res){
		AlertDialog.Builder alert = new AlertDialog.Builder(this); 
		alert.setTitle(""); 
		alert.setCancelable(true);
		// Concatenation turns a missing name into the text "null" instead of throwing.
		final String name = "" + res.get("name");
		alert.setMessage(getResources().getString(R.string.ch_remove_msg) + name);
		
		/** 在AlertDialog建立確定(OK)按鈕 */
		alert.setPositiveButton(
					getResources().getString(R.string.ch_remove_ok), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					// user_list is searched first; remove drops the first map with equal contents.
					// A removed system row returns after the next GrabList, because SaveTask
					// writes only user_list.
					if(user_list.contains(res)){
						user_list.remove(res);
					} else if(sys_list.contains(res)){
						sys_list.remove(res);
					}
					
					setAdapter();
				}
		});
		/** 取消：不做事，僅關閉視窗即可 */
		alert.setNegativeButton(
					getResources().getString(R.string.ch_remove_cancel), 
					null);
		alert.show();
	}
	
	/** 點選頻道後停止播放器並開啟影片播放 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try{
				command_sender(PlayerService.PLAYER_STOP);
			} catch(Exception e){
				Log.w(tag, "send cmd failed, " + e.getMessage());
			}
	        @SuppressWarnings("unchecked")
			HashMap<String, Object> res = (HashMap<String, Object>)
				((Adapter) parent.getAdapter()).getItem(position);
	        
	        // A row without a url yields the string "null", which is still passed to VideoViewer
	        // as the destination.
	        String url = "" + res.get("url");
	        
	        Log.d(tag, "url = " + url);
			Intent intent = new Intent(ChannelSelector.this, VideoViewer.class);
			intent.putExtra("type", "remote");
			intent.putExtra("dest", url);
			// Marks the launch as in-app so onPause keeps the device-pass state.
			change = true;
			startActivity(intent);
		}
	};

	/** 長按listView，編輯或刪除 */
	private AdapterView.OnItemLongClickListener itemlongClickListener = new AdapterView.OnItemLongClickListener(){
		@SuppressWarnings("unchecked")
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// getItem returns the map stored in ch_list, so showOptions and the dialogs act on the
			// same object that lives in one of the source lists.
			HashMap<String, Object> res = (HashMap<String, Object>)
					((Adapter) parent.getAdapter()).getItem(position);
			showOptions(res);
			return true;
		}
	};
	
	/***
	 * @name showEditDialog
	 * @param HashMap<String, Object> res
	 * @return void
	 * @see void   
	 * 
	 * 顯示由程式碼動態建立的對話盒並且按創建者需求左右其行為
	 */
	private void showEditDialog(final HashMap<String, Object> res) {
		// A null row means "add a new channel"; any other value opens the edit form filled with
		// that row.
		final boolean editMode = res != null;
		// 使用LayoutInflater來載入對話窗中的布局檔的介面對象 
		LayoutInflater inflater = getLayoutInflater();
		final View dialogLayout = inflater.inflate(R.layout.image_data_dialog, 
				(ViewGroup)findViewById(R.id.image_dialog_linearLayout));
		
		// 建立AlertDialog並設定名稱、按鈕等等 
		AlertDialog.Builder alert = new AlertDialog.Builder(this); 
		if(editMode) {
			alert.setTitle(R.string.ch_menu_edit_channel);
		} else {
			alert.setTitle(R.string.ch_menu_add_channel);
		}
		alert.setView(dialogLayout);
		
		// 設定name輸入
		// 使用findViewById()方法來從dialogLayout布局介面檔中取得介面物件
		TextView name_hint = (TextView) dialogLayout.findViewById(R.id.editNameLabel);
		name_hint.setText(getResources().getString(R.string.channel_name));
		final EditText name_edit = (EditText) dialogLayout.findViewById(R.id.editNameEditText);
		
		// 設定dsc輸入
		TextView dsc_hint = (TextView) dialogLayout.findViewById(R.id.editDscLabel);
		dsc_hint.setText(getResources().getString(R.string.description));
		final EditText dsc_edit = (EditText) dialogLayout.findViewById(R.id.editDscEditText);
		
		// 設定url輸入
		TextView url_hint = (TextView) dialogLayout.findViewById(R.id.editUrlLabel);
		url_hint.setText(getResources().getString(R.string.channel_location));
		final EditText url_edit = (EditText) dialogLayout.findViewById(R.id.editUrlEditText);
		
		// 點選icon時挑選圖片
		uploadImageView = (ImageView) dialogLayout.findViewById(R.id.editImageView);
		// The picker is offered only while SystemAPI reports a connection. The view is kept in the
		// field so onActivityResult can show the cropped preview in this open dialog.
		uploadImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	boolean connected = SystemAPI.getInstance().isConnected(ChannelSelector.this);
        		if(connected) {
        			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);        
	                intent.setType("image/*");      
	                intent.addCategory(Intent.CATEGORY_OPENABLE);
	                change = true;
	                startActivityForResult(intent, IMAGE_PICK); 
        		} else {
        			Toast.makeText(ChannelSelector.this, "no connection", Toast.LENGTH_SHORT).show();
        		}
            }
        });
		
		/** 在AlertDialog建立確定(OK)按鈕 */
		alert.setPositiveButton(
					getResources().getString(R.string.ch_dialog_ok), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					// Hides the keyboard for each field before the dialog closes.
					closeKB(name_edit);
					closeKB(url_edit);
					closeKB(dsc_edit);
					
					String  name = "" + name_edit.getText(),
							url = "" + url_edit.getText(),
							dsc = "" + dsc_edit.getText();
					
					// All three fields are required; if any is empty the dialog closes with only a
					// log line and nothing is changed.
					if("".equals(name) || "".equals(url) || "".equals(dsc)){
						Log.w(tag, "欄位空白, n=" + name + ", u=" + url);
					} else {
						if(editMode) {
							// 編輯
							int index = user_list.indexOf(res);
							HashMap<String, Object> target = user_list.get(index);
							target.remove("name");
							target.put("name", name);
							target.remove("url");
							target.put("url", url);
							target.remove("dsc");
							target.put("dsc", dsc);
							
							// If a cropped image is waiting at tempImagePath it is moved next to
							// the list, named after the channel. For example, name "News" becomes
							// mSavePath + "/.News.jpg". The move removes the temp file, so it is
							// not reused by the next dialog.
							File imageFile = new File(tempImagePath);
							if ( imageFile.exists() ){
								String renamePath = mSavePath + "/." + name + ".jpg";
								imageFile.renameTo(new File( renamePath ));
								res.put("icon", renamePath);
							}
							// A notify is enough here because the row's map object was changed in
							// place and ch_list still holds it.
							iconAdapter.notifyDataSetChanged();
						} else {
							// 新增
							HashMap<String,Object> res = new HashMap<String, Object>();
							res.put("name", name);
							res.put("url", url);
							res.put("dsc", dsc);
							
							File imageFile = new File(tempImagePath);
							if ( imageFile.exists() ){
								String renamePath = mSavePath + "/." + name + ".jpg";
								imageFile.renameTo(new File( renamePath ));
								res.put("icon", renamePath);
							}
							user_list.add(res);
							
							// A rebuild is needed because ch_list must gain the new row.
							setAdapter();
						}
					}
				}
		});
		
		// 若為編輯狀況，則將原本資料顯示出來
		if(res != null) {
			if(res.containsKey("name"))
				name_edit.setText(res.get("name").toString());
			if(res.containsKey("dsc"))
				dsc_edit.setText(res.get("dsc").toString());
			if(res.containsKey("url"))
				url_edit.setText(res.get("url").toString());
			if(res.containsKey("icon")) {
				uploadImageView.setImageBitmap(BitmapFactory.decodeFile(res.get("icon").toString()));
			}
		}
		
		// 取消：僅做關閉鍵盤
		alert.setNegativeButton(
					getResources().getString(R.string.ch_dialog_cancel), 
					new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel only hides the keyboard for the name and URL fields before the dialog
				// closes.
				closeKB(name_edit);
				closeKB(url_edit);
			}
		});
		alert.show(); 
	}
	
	/***
	 * @name closeKB
	 * @param View v
	 * @return void
	 * @see void   
	 * 
	 * 關閉虛擬鍵盤
	 */
	private void closeKB(View v) {
		// Hides the soft keyboard using the given view's window token.
		InputMethodManager imm = (InputMethodManager ) getSystemService(INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	/***
	 * @name backup
	 * @param
	 * @return void
	 * @see void   
	 * 
	 * 顯示動態產生對話盒用來存備份用的名稱
	 */
	private void backup() {
		// Asks for a backup name, then copies the saved list file and hands the copy to
		// SendFileDialog. It is called from SaveTask after saving, so the copy matches the current
		// user_list.
		AlertDialog.Builder alert = new AlertDialog.Builder(this); 
		alert.setTitle(getResources().getString(R.string.ch_backup));
		
		final TextView name_hint = new TextView(this);
		name_hint.setText(getResources().getString(R.string.ch_backup_name));
		final EditText name_edit = new EditText(this);
		name_edit.setSingleLine();
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		name_hint.setPadding(5, 5, 5, 5);
		name_edit.setPadding(5, 5, 5, 5);
		layout.addView(name_hint);
		layout.addView(name_edit);
		alert.setView(layout);
		
		/** 在AlertDialog建立確定(OK)按鈕 */
		alert.setPositiveButton(
					getResources().getString(R.string.ch_backup_ok), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					closeKB(name_edit);
					final String filename = "" + name_edit.getText();
					// An empty name ends the backup with only a log entry.
					if("".equals(filename)){
						Log.v(tag, "檔案名稱空白, 放棄操作");
					} else {
						// 將存在手機裏面的清單檔案複製到快取區
						// 並且由檔案傳送的Activity開啟傳送模式
						Thread go = new Thread(new Runnable(){
							public void run() {
								String origin_path = mListPath;
								// For example, "home" becomes CyvaToEnv.CYVATO_LOCAL_CACHE +
								// "/home.upl".
								String new_name  = filename + ".upl";
								
								// 備份到本地快取目錄
								String new_path = CyvaToEnv.CYVATO_LOCAL_CACHE + "/" + new_name;
								FileUtils.copyFile(origin_path, new_path);
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_SEND);
								Bundle bundle = new Bundle();
								bundle.putString("channel", new_path);
								intent.putExtras(bundle);
								intent.setClass(ChannelSelector.this, SendFileDialog.class);
								change = true;
								startActivityForResult(intent, ID);
							}
						});
						go.start();
					}
				}
		});
		
		// 取消：僅做關閉鍵盤
		alert.setNegativeButton(
				getResources().getString(R.string.ch_backup_cancel), 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				closeKB(name_edit);
			}
		});
		alert.show();
	}
	
	/***
	 * @name restore_remote
	 * @param
	 * @return void
	 * @see void   
	 * 
	 * 用動態產生的執行緒來呼叫取回檔案的GetFileDialog api
	 */
	private void restore_remote() {
		// Opens GetFileDialog limited to "upl" files; the chosen result arrives under restoreID.
		Thread go = new Thread(new Runnable(){
			public void run(){
				Intent intent = new Intent();
				intent.setClass(ChannelSelector.this, GetFileDialog.class);
				
				Bundle bundle = new Bundle();
				bundle.putString("filter_ext", "upl");
				intent.putExtras(bundle);
				startActivityForResult(intent, restoreID);
			}
		});
		go.start();
	}
	
	/***
	 * @name restore_local
	 * @param
	 * @return void
	 * @see void   
	 * 
	 * 用動態產生的執行緒來呼叫取回檔案的本地端FileBrowser api
	 */
	private void restore_local() {
		// Opens FileBrowser in single-selection mode limited to "upl" files; the result also
		// arrives under restoreID.
		Thread go = new Thread(new Runnable(){
			public void run(){
				Intent intent = new Intent();
				intent.setClass(ChannelSelector.this, FileBrowser.class);
				intent.putExtra("origin_path", "/dav/webdav.php/");
				intent.putExtra("root", "/mnt/");
				intent.putExtra("sd_path", "sdcard/");
				intent.putExtra("filter_ext", "upl");
				intent.putExtra("single_mode", "single_mode");
				intent.putExtra("mod_title", "選擇備份檔");
				startActivityForResult(intent, restoreID);
			}
		});
		go.start();
	}
	
	/**
	 * Sends each result by its request code: image pick, crop, backup send or restore.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/** avatar */
		if(requestCode == IMAGE_PICK) {
			// A picked image is passed straight on to cropping; a cancelled or empty pick does
			// nothing.
			if (resultCode == RESULT_OK && null != data) {  
				Uri uri = data.getData();
				Log.i(tag, "Uri = " + uri.toString());  
				cropImage(uri);
			}
		// 裁剪頭像的返回  
		} else if (requestCode == IMAGE_CROP) {
			// Decodes the file at the returned Uri's path and previews it in the open edit dialog;
			// decoding errors are only logged.
			if (resultCode == RESULT_OK && null != data) {  
				Uri uri = data.getData();
				Log.i(tag, "Uri = " + uri.toString());  
				try {
					// 取得裁剪后的图片  
					if(uploadImageView != null) {
						Bitmap bm = BitmapFactory.decodeFile(uri.getPath());
						// 將裁剪后的照片顯示出來  
						uploadImageView.setImageBitmap(bm);
					}
				} catch (Exception e) {  
					Log.w(tag, "failed at receiving crop image bitmap, " + e.getMessage());
				} 
			}
		} else if(requestCode == ID) {
			// The backup send result is only logged.
			if(resultCode == RESULT_OK) {
				Log.d(tag, "ok");
			} else if(resultCode == RESULT_CANCELED) {
				Log.d(tag, "canceled");
			}
		} else if(requestCode == restoreID) {
			// The "type" extra selects how the restored file is applied. Value 978 copies the file
			// at list_path over mListPath and reloads. Value 998 hands the file at store_path to
			// ReadnLoad, which locates the list inside it. Any missing extra throws and is logged.
			if(resultCode == RESULT_OK) {
				Log.d(tag, "restore ok");
				try{
					int type = data.getExtras().getInt("type");
					if(type == 978){
						String path = data.getExtras().getString("list_path");
						File file = new File(mListPath);
						
						// The old list is deleted before the copy so the restored file fully
						// replaces it.
						file.delete();
						FileUtils.copyFile(path, mListPath);
						
						GrabList  task = new GrabList (); 
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
							new String[] {mListPath, remote_path});
					} else if(type == 998){
						new ReadnLoad().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.getExtras().getString("store_path"));
					}
				} catch(Exception e){
					Log.w(tag, "取得備份檔失敗, " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Passes tempImagePath to CropperActivity; the edit dialog later looks for the cropped image
	 * at that path.
	 */
	private void cropImage(Uri uri) {
	    // 裁剪頭像的activity  
		Intent intent = new Intent();
		intent.setData(uri);
		intent.putExtra("temp", tempImagePath);
		intent.setClass(this, CropperActivity.class);
		change = true;
		startActivityForResult(intent, IMAGE_CROP);
	}
	
	@Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Backup first runs SaveTask with "online_backup", so the list file is written before
        // backup() copies it.
        switch ( item.getItemId() ) {
        	case R.id.AddItem:
        		showEditDialog(null);
        		break;
        	case R.id.BackupItem:
        		new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "online_backup");
        		break;
        	case R.id.RestoreItem:
        		restore_remote();
        		break;
        	case R.id.RestoreLocalItem:
        		restore_local();
        		break;
        	case android.R.id.home:
	    		// The home arrow is routed through onKeyDown as a Back press, so it uses the same
	    		// return-to-main logic.
	    		KeyEvent event = new KeyEvent(
	    				KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
        		break;
        	default:
        		Log.v(tag, "default");
	    		break;
    	}
        // The superclass is called after each case, including those already handled above.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
		getSupportMenuInflater().inflate(R.menu.channel_manager, menu);
    	return super.onCreateOptionsMenu(menu);
    }
    
	@Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
    	// The menu is cleared before inflating again so items are not added twice on each
    	// preparation.
    	menu.clear();
		getSupportMenuInflater().inflate(R.menu.channel_manager, menu);
    	return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
    protected void onPause() {
		// With no in-app launch recorded, leaving counts as exiting, so the device pass is reset
		// and onResume will ask for it on return.
		if(change){
			stillInThisPage = false;
		} else {
			MPortalMain.checkDevicePass = false;
			stillInThisPage = true;
		}
		
		// Saves user_list on every pause once loading has finished, so edits are written without
		// an explicit save action.
		if(listLoaded){
			SaveTask task = new SaveTask();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
        super.onPause();
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        /** flurry */
        FlurryAgent.onEndSession( this );
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result 	= true;
		if ( keyCode == KeyEvent.KEYCODE_HOME ) {
			Intent intent = new Intent();
			intent.setAction( Intent.ACTION_MAIN );
			intent.addCategory( Intent.CATEGORY_HOME );
			startActivity( intent );
		} else if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			if(!ViewManager.contains("MPortalMain")){
				startActivity(new Intent(ChannelSelector.this, MPortalMain.class));
			}
			finish();
		} else {
			result = super.onKeyDown( keyCode, event );
		}
		return result;
	}
	
	/**
	 * Sends a player command to PlayerService through startService, with fixed playlist extras and
	 * song index 0.
	 */
	private void command_sender(int cmd) {
		Intent intent = new Intent();
		intent.putExtra("cmd", cmd);	
		intent.putExtra("playlist_name", "dummy");	
		intent.putExtra("playlist_path", "dummy");	
		intent.putExtra("song_index", 0);
		intent.setClass(ChannelSelector.this, PlayerService.class);
		startService(intent);
	}
	
	/**
	 * Returns the response body, or "" on any failure; str2List turns "" into an empty list.
	 */
	private String request(String sv_path) {
	   	String result = "";
		try {
	    	Log.i(tag, "response code: ");
	    	HttpToolkit toolkit = new HttpToolkit();
	   		result = toolkit.trustAllHost(sv_path);
	   	} catch (Exception e) {
	    	Log.w(tag, "取得遠端清單失敗, " + e.getMessage());
	   	}
		return result;
	}
	
	/**
	 * Returns the whole file as one string, or "" if it is missing or unreadable; GrabList uses
	 * that "" to tell whether the read failed.
	 */
	private String request_local(String local_path) {
		// 使用FileInputStream來做為讀取檔案的方法
		String result = "";
		try {
			FileInputStream fis = new FileInputStream(local_path); 
			InputStreamReader isr = new InputStreamReader(fis); 
			BufferedReader br= new BufferedReader(isr);
			String line = "";
			String data = "";
			// Line breaks are dropped while joining, which JSON parsing tolerates: "[{\n}]"
			// becomes "[{}]".
			while((line = br.readLine()) != null){
				data += line;
			}
			br.close();
			result = data;
		} catch (Exception e) {
			Log.w(tag, "讀取本地清單失敗, " + e.getMessage());
		}	
		return result;
	}
	
	/**
	 * Parses a JSON array into row maps; name and url are required, while dsc and icon are copied
	 * only when present. A bad element stops parsing, but the rows parsed before it are still
	 * returned. Input "" gives an empty list.
	 */
	private ArrayList<HashMap<String, Object>> str2List(String jsonA) {
		ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
		try{
			JSONArray array = new JSONArray(jsonA);
			for(int i = 0; i < array.length(); i++){
				JSONObject object = array.getJSONObject(i);
				String name = object.getString("name");
				String url = object.getString("url");
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("name", name);
				res.put("url", url);
				if(object.has("dsc")){
					res.put("dsc", object.getString("dsc"));
				}
				if(object.has("icon")){
					res.put("icon", object.get("icon"));
				}
				temp.add(res);
			}
		} catch (Exception e) {
			Log.w(tag, "拆解 json 失敗, " + e.getMessage());
		}
		return temp;
	}

	/**
	 * Rebuilds ch_list from two parallel arrays matched by index, so both arrays must stay the
	 * same length.
	 */
	private void load_default() {
		String   name[] = {"壹電視新聞",
						   "探索世界",
						   "衛視中文台",
						   "衛視合家歡",
						   "星衛娛樂台",
						   "V音樂",
						   "MTV音樂台(亞洲)",
						   "法國時尚",
						   "HD電影台",
						   "民視新聞台",
						   "美麗電影台HD",
						   "天映電影",
						   "中天娛樂",
						   "龍祥時代",
						   "龍祥電影",
						   "東森亞洲",
						   "樂視電影",
						   "書畫頻道",
						   "讀書頻道",
						   "星空衛視",
						   "TVBS新聞台",
						   "年代新聞台",
						   "非凡新聞",
						   "中天新聞",
						   "東森財經新聞",
						   "博斯無限",
						   "鳳凰美洲台",
						   "三立台灣台",
						   "三立新聞台",
						   "壹電視綜合",
						   "中天亞洲台",
						   "東森台灣新聞",
						   "台視",
						   "中視",
						   "華視",
						   "民視",
						   "公視",
						   "台視",
						   "FX HD",
						   "衛視卡式台",
						   "美國旅遊",
						   "CinemaWord",
						   "WealthTV",
						   "漢天衛視",
						   "ZEE",
						   "印度影劇",
						   "OWS體育",
						   "NBA直播",
						   "博斯運動",
						   "衛視體育台",
						   "FOX體育台",
						   "SMART",
						   "baby",
						   "FOX Crime"
		};
		String 	 url[] = {"http://newshls-i.akamaihd.net/hls/live/202100/newshls/wifistream.m3u8",
						  "http://veryhd.shntv.cn/stream-1-48.m3u8",
						  "http://fw01.livem3u8.me.totiptv.com/live/29a09591a6604ff3b798cd7ef809e4bd.m3u8?bitrate=800", 
						  "http://fw01.livem3u8.me.totiptv.com/live//65f7358b813048a0898f5677e1793cf9.m3u8?bitrate=800",
						  "http://veryhd.shntv.cn/stream-1-58.m3u8",
						  "http://fw01.livem3u8.me.totiptv.com/live/9102f3553f3246ecbbc9738dd4803344.m3u8?bitrate=800",
						  "http://fw01.livem3u8.me.totiptv.com/live/ebce2f5139c54eda8b111e5923af9c9e.m3u8?bitrate=800",
						  "http://fw01.livem3u8.me.totiptv.com/live//91fbba1d5af544ac92a2c64e5d177e9d.m3u8?bitrate=800",
						  "http://veryhd.shntv.cn/stream-1-47.m3u8",
						  "http://veryhd.shntv.cn/stream-1-73.m3u8",
						  "http://veryhd.shntv.cn/stream-1-62.m3u8",
						  "http://fw01.livem3u8.me.totiptv.com/live/1c2276a2f1884b269ce281c3334e8f85.m3u8?bitrate=800",
						  "http://veryhd.shntv.cn/stream-1-22.m3u8",
						  "http://veryhd.shntv.cn/stream-1-23.m3u8",
						  "http://veryhd.shntv.cn/stream-1-38.m3u8",
						  "http://veryhd.shntv.cn/stream-1-44.m3u8",
						  "http://live.gslb.letv.com/gslb?stream_id=channel_1_pc&tag=live&ext=m3u8&sign=live_ipad",
						  "http://veryhd.shntv.cn/stream-3-cac.m3u8",
						  "http://veryhd.shntv.cn/stream-3-reading.m3u8",
						  "http://veryhd.shntv.cn/stream-1-03.m3u8",
						  "http://veryhd.shntv.cn/stream-1-55.m3u8",
						  "http://veryhd.shntv.cn/stream-1-56.m3u8",
						  "http://veryhd.shntv.cn/stream-1-49.m3u8",
						  "http://veryhd.shntv.cn/stream-1-50.m3u8",
						  "http://veryhd.shntv.cn/stream-1-51.m3u8",
						  "http://veryhd.shntv.cn/stream-1-52.m3u8",
						  "http://lv3.livem3u8.na.itv.cn/live/6bf6dfe3eeaa46118c318e950bc288bd.m3u8?bitrate=800&sni=true",
						  "http://veryhd.shntv.cn/stream-1-53.m3u8",
						  "http://veryhd.shntv.cn/stream-1-54.m3u8",
						  "http://veryhd.shntv.cn/stream-1-83.m3u8",
						  "http://veryhd.shntv.cn/stream-1-74.m3u8",
						  "http://veryhd.shntv.cn/stream-1-92.m3u8",
						  "http://veryhd.shntv.cn/stream-1-87.m3u8",
						  "http://veryhd.shntv.cn/stream-1-88.m3u8",
						  "http://veryhd.shntv.cn/stream-1-89.m3u8",
						  "http://veryhd.shntv.cn/stream-1-90.m3u8",
						  "http://veryhd.shntv.cn/stream-1-91.m3u8",
						  "http://lv3.livem3u8.na.itv.cn/live/b7f4f658a50c4234bfd8f2a0680a9f5f.m3u8?bitrate=800&sni=true",
						  "http://fw01.livem3u8.me.totiptv.com/live/2e0e4b05aa6e428593f3b45b710045b7.m3u8?bitrate=800",
						  "http://fw01.livem3u8.me.totiptv.com/live/c8233976dbba4a06a101780907447375.m3u8?bitrate=800",
						  "http://fw01.livem3u8.me.totiptv.com/live/4c136f4cb1fd4f62a583a029c2eb6c77.m3u8?bitrate=800",
						  "http://veryhd.shntv.cn/stream-1-61.m3u8",
						  "http://fw01.livem3u8.me.totiptv.com/live//ce9a1585f45d4379970b95308df3f879.m3u8?bitrate=800",
						  "http://lv3.livem3u8.na.itv.cn/live/0807eef5c6ba4794b9f7c763163d638b.m3u8?bitrate=800&sni=true",
						  "http://fw01.livem3u8.me.totiptv.com/live/7c75ad89c1cc417aa0f066133c0a2333.m3u8?bitrate=800",
						  "http://fw01.livem3u8.me.totiptv.com/live//18560c96b9f446bb87acb8981a2fe9c5.m3u8?bitrate=800",
						  "http://lv3.livem3u8.na.itv.cn/live/f4f4f6b6e6574e0b99f5346ddc8ab94a.m3u8?bitrate=800&sni=true",
						  "http://lv3.livem3u8.na.itv.cn/live/f4f4f6b6e6574e0b99f5346ddc8ab94a.m3u8?bitrate=800&sni=true",
						  "http://veryhd.shntv.cn/stream-1-13.m3u8",
						  "http://veryhd.shntv.cn/stream-1-66.m3u8",
						  "http://veryhd.shntv.cn/stream-1-68.m3u8",
						  "http://veryhd.shntv.cn/stream-1-21.m3u8",
						  "http://fw01.livem3u8.me.totiptv.com/live//7773f3cef0334a28ad248552ea63d9e7.m3u8?bitrate=800",
						  "http://fw01.livem3u8.me.totiptv.com/live/5028f7ff1d1b4d5f8189690233364737.m3u8?bitrate=800"
		};

		// Replaces whatever ch_list held; the source lists are left unchanged.
		ch_list.clear();
		for(int i = 0; i < name.length; i++){
			String n = name[i], u = url[i];
			HashMap<String, Object> res = new HashMap<String, Object>();
			// Rows whose URL contains "veryhd" are skipped.
			if (u.lastIndexOf("veryhd") == -1) {
				res.put("name", n);
				res.put("url", u);
				ch_list.add(res);
			}
		}
		// Logs the array length, which also counts the skipped rows.
		Log.v(tag, "添加 " + name.length + " 筆");
	}
	
	/**
	 * Shows the app's versionName in a toast; a lookup failure is only logged.
	 */
	private void show_ver() {
		try{
			String ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			Toast.makeText(getApplicationContext(), "版本 = " + ver, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.w(tag, "取得版本失敗, " + e.getMessage());
		}
	}
	
	
	/**
	 * Restores from a descriptor file: it reads a JSON array, takes file_path from its first
	 * element, copies that file over mListPath and deletes the descriptor. A reload starts only if
	 * every step succeeded.
	 */
	class ReadnLoad extends AsyncTask<String, String, String>{
		ArrayList<HashMap<String, Object>> target = new ArrayList<HashMap<String, Object>>();
		String path = "";
		String dir_path = "";
		int amount = 0;
		boolean ex_status = false;
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg) {
			path = arg[0];
			try{
				FileInputStream fis = new FileInputStream(path); 
				InputStreamReader isr = new InputStreamReader(fis); 
				BufferedReader br= new BufferedReader(isr);
				String line 	= "";
				String content 	= "";
				while((line = br.readLine()) != null){
					content += line;
				}
				br.close();
				JSONArray array = new JSONArray(content);
				amount = array.length();
				// An empty array throws here, so ex_status stays false and no reload happens.
				JSONObject object = array.getJSONObject(0);
				
				
				 String file_path  	= object.getString("file_path");
				 String name  		= object.getString("fileName");
				 
				 Log.v(tag, "file_path = " + file_path);
				 Log.v(tag, "name = " + name);
				
				
				// The current list is deleted before the copy so the new file replaces it.
				File old = new File(mListPath);
				old.delete();
				
				FileUtils.copyFile(file_path, mListPath);
				
	         	File file = new File(path);
				if(file.exists()){
					file.delete();
				}
				ex_status = true;
			} catch (Exception e){
				Log.w(tag, "讀取清單失敗, " + e.getMessage());
			}
			return null;
		}
		
        @Override
        public void onPostExecute(String result){
            // Reloads only on success; on failure the list shown stays as it was.
            if(ex_status) {
            	GrabList  task = new GrabList (); 
    			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
    				new String[] {mListPath, remote_path});
            }
        }
	}
	
	/**
	 * Serializes a given list as JSON to a side file next to mListPath.
	 */
	class SaveList extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String>{
		ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
		String store_path = "";
		
		{
			// replace works on the literal text: dir + "/.upl" becomes dir + "/test.upl".
			store_path = mListPath.replace(".upl", "test.upl");
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(ArrayList<HashMap<String, Object>>... arg) {
			temp_list = arg[0];
			try{
				JSONArray array = new JSONArray();
				for(HashMap<String, Object> res : temp_list){
					JSONObject object = new JSONObject();
					// Missing keys are written as the text "null", unlike SaveTask, which leaves
					// them out.
					String name = "" + res.get("name"),
						   url = "" + res.get("url"),
						   dsc = "" + res.get("dsc"),
						   icon ="" + res.get("icon");
					object.put("name", name);
					object.put("url", url);
					object.put("dsc", dsc);
					object.put("icon", icon);
					array.put(object);
				}
				
				String charset = "UTF-8";
				int buffer_size = 8192;
				
				File file = new File(store_path);
				// The file is written only when it does not already exist; an existing file is
				// left as it is and a warning is logged.
				if(!file.exists()) {
					FileOutputStream out = new FileOutputStream(store_path);
					OutputStreamWriter osw = new OutputStreamWriter(out, charset);
					BufferedWriter bw = new BufferedWriter(osw, buffer_size);
					String rawData = array.toString();
					out.write(rawData.getBytes());
					bw.close();
					out.close();
				} else {
					Log.w(tag, "檔案沒被刪除");
				}
			} catch (Exception e){
				Log.w(tag, "寫入失敗, " + e.getMessage());
			}
			return null;
		}
		
        @Override
        public void onPostExecute(String result){
        }
	}
	
	/**
	 * Loads both lists off the UI thread behind a progress dialog, then replaces sys_list and
	 * user_list, starts the icon download, and rebuilds the list and its listeners.
	 */
	class GrabList extends AsyncTask<String, String, String>{
		ArrayList<HashMap<String, Object>> remote = new ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> local = new ArrayList<HashMap<String, Object>>();
		boolean localOk = false;
		
		@Override
		protected void onPreExecute() {
			// Blocks saving during the load so a pause now cannot overwrite the file with a
			// half-loaded list.
			listLoaded = false;
			waitDialog = ProgressDialog.show(ChannelSelector.this, "", 
					getResources().getString(R.string.dialog_in_progress));
		}

		@Override
		protected String doInBackground(String... arg) {
			String local_path 	= arg[0], 
				    sv_path 	= arg[1];
			/** 遠端清單取得及處理 */
			String resp = request(sv_path);
			remote = str2List(resp);
			/** 本地清單取得及處理 */
			String localResp = request_local(local_path);
			local = str2List(localResp);
			// Example: if no file exists, this is true, since there is nothing to lose. If the
			// file exists but the read returned "", this is false, so onPause will not overwrite
			// it.
			localOk = !new File(local_path).exists() || !"".equals(localResp);
			
			return null;
		}
		
        @Override
        public void onPostExecute(String result){
            if(waitDialog != null && waitDialog.isShowing()) {
            	waitDialog.dismiss();
            }
            
            // 更新清單
            sys_list = remote;
            // Saving is enabled only when the local read is trusted, even though the lists are
            // replaced either way.
            listLoaded = localOk;
    		user_list = local;
    		// Must follow the sys_list assignment, because the download task reads sys_list to
    		// find icon URLs.
    		startDownloadIcon();
            setAdapter();
            // Listeners are attached after the first load finishes and re-set on each later load.
            setlistener();
        }
	}
	
	/**
	 * Writes user_list as a JSON array to mListPath. The old file is kept as ".bak" until the
	 * write succeeds and is put back if an exception occurs. A cmd of "online_backup" opens the
	 * backup dialog afterwards.
	 */
	class SaveTask extends AsyncTask<String, String, String>{
		String cmd = "";
		ProgressDialog saveDialog;
		boolean saveFailed = false;
		
		@Override
		protected void onPreExecute() {
			saveDialog = ProgressDialog.show(ChannelSelector.this, "", 
					getResources().getString(R.string.ch_store_msg));
		}

		@Override
		protected String doInBackground(String... arg) {
			cmd = arg[0];
			File bak = new File(mListPath + ".bak");
			try{
				// 先保留舊檔，寫入成功後再刪除
				File f = new File(mListPath);
				if(f.exists()){
					// Any earlier backup is removed first so the rename into it can succeed.
					bak.delete();
					f.renameTo(bak);
				}
				
				JSONArray array = new JSONArray();
				for(HashMap<String, Object> res : user_list){
					JSONObject object = new JSONObject();
					String name = "" + res.get("name"),
						   url = "" + res.get("url");
					object.put("name", name);
					object.put("url", url);
					// Optional keys are written only when present, matching what str2List reads
					// back.
					if(res.containsKey("dsc")){
						object.put("dsc", res.get("dsc"));
					}
					if(res.containsKey("icon")){
						object.put("icon", res.get("icon"));
					}
					array.put(object);
				}
				
				String charset = "UTF-8";
				int buffer_size = 8192;
				
				File file = new File(mListPath);
				// After the rename the file should be gone; if it is still there, it is left in
				// place and only a warning is logged.
				if(!file.exists()){
					FileOutputStream out = new FileOutputStream(mListPath);
					OutputStreamWriter osw = new OutputStreamWriter(out, charset);
					BufferedWriter bw = new BufferedWriter(osw, buffer_size);
					String rawData = array.toString();
					out.write(rawData.getBytes());
					bw.close();
					out.close();
				} else {
					Log.w(tag, "檔案沒被刪除");
				}
				// Success removes the backup, so a ".bak" remains only while a save is in
				// progress.
				bak.delete();
			} catch (Exception e){
				Log.w(tag, "寫入清單失敗, " + e.getMessage());
				saveFailed = true;
				// On failure the partly written file is dropped and the previous list is moved
				// back into place.
				if(bak.exists()){
					new File(mListPath).delete();
					bak.renameTo(new File(mListPath));
				}
			}
			return null;
		}
		
        @Override
        protected void onPostExecute(String result){
            if(saveDialog != null && saveDialog.isShowing()) {
            	saveDialog.dismiss();
            }
            if(saveFailed) {
            	Toast.makeText(getApplicationContext(), "寫入清單失敗", Toast.LENGTH_SHORT).show();
            }
            
            // Runs after the save has finished, so the backup copies the file just written.
            if("online_backup".equals(cmd)){
        		backup();
        	} 
        }
	}
	
	/**
	 * Compares canonical paths, which resolve ".." and links. The trailing separator stops
	 * "/s/ch2" from matching "/s/ch". Example: dir "/s/ch" with name "../x" resolves to "/s/x" and
	 * is rejected. An empty name resolves to "/s/ch" itself, which lacks the "/s/ch/" prefix and
	 * is also rejected.
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException {
		String base = dir.getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}
	
	/** 開始執行主要下載icon及檔案動作	 */
	private void startDownloadIcon() {
		// Downloads run in parallel with the adapter setup in GrabList's onPostExecute.
		DownloadImageAndSet downloadIconTask = 
				new DownloadImageAndSet();
		downloadIconTask.executeOnExecutor(
        		AsyncTask.THREAD_POOL_EXECUTOR, 
        		new String[]{});
	}
	
   /**
    * For each remote row that has an icon URL, saves the downloaded bytes to mSavePath under the
    * channel name, then refreshes the list.
    */
   class DownloadImageAndSet extends AsyncTask<String, String, String> { 
        @Override 
        protected void onPreExecute() { 
            super.onPreExecute();
        } 
	   
        @Override  
        protected String doInBackground(String... params) {
        	/** 取得清單中的指定物件檔名以及連結地址 */
        	ArrayList<String> arrNameList = new ArrayList<String>();
        	ArrayList<String> arrIconList = new ArrayList<String>();
        	
        	// Reads sys_list from the background thread; rows without an icon are skipped.
        	for (HashMap<String, Object> res: sys_list) {
        		// 沒有icon的頻道不需下載
        		if (res.get("icon") == null) {
        			continue;
        		}
        		arrNameList.add(res.get("name").toString());
        		arrIconList.add(res.get("icon").toString());
            }
        	
            // One client and one request object are reused for every icon; each entity is fully
            // consumed by writeTo before the next call.
            HttpClient httpClient = new DefaultHttpClient();  
            HttpEntity parts = null;
            URI uri = null;
            HttpGet request = new HttpGet();
            
            for(int i=0;i<arrNameList.size();i++) {
            	try {  
                    // The channel name is used directly as the file name, with no extension added.
                    File target = new File(mSavePath, arrNameList.get(i));
                    // A name that would resolve outside mSavePath is skipped with a warning and
                    // nothing is downloaded for it.
                    if (!isInsideDir(new File(mSavePath), target)) {
                        Log.w(tag, "skip icon, name = " + arrNameList.get(i));
                        continue;
                    }
                    uri = new URI(arrIconList.get(i));
                    request.setURI(uri);  
                    HttpResponse response = httpClient.execute(request);   
                    parts = response.getEntity();
                    /** 自動儲存圖片到指定位置 */
                    BufferedOutputStream bufferStream = 
            				new BufferedOutputStream(
            					new FileOutputStream(target));
                    
                    // finally closes the file even when writing the entity fails.
                    try {
                        parts.writeTo(bufferStream);
                        bufferStream.flush();
                    } finally {
                        bufferStream.close();
                    }
                } catch (URISyntaxException e) {  
                    e.printStackTrace();
                } catch (Exception e){
                }
            }
            return null;  
        }  
        
        @Override  
        protected void onPostExecute(String result) { 
            super.onPostExecute(result);
            try{
            	// Refreshes the rows so newly saved icons can appear; any exception here is
            	// ignored.
            	iconAdapter.notifyDataSetChanged();	
            } catch(Exception e){
            }
        } 
    }  
}
