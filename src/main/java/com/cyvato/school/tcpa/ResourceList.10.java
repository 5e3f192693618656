package com.cyvato.school.tcpa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.Toast;
import com.cyvato.school.tcpa.browser.FileBrowserEX;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.image.LazyPhotoAndVideoGrid;
import com.cyvato.school.tcpa.image.LazyPhotoGrid;
import com.cyvato.school.tcpa.image.LazyVideoGrid;
import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.text.TextEditor;
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.UnitUtils;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceList extends AbstractListActivity {
	
	public static DomainController domain;
	public static ResourceList ma;

	/**
	 * Values for currentMode. IN_NORMAL is -1, so it never equals any of the other modes.
	 */
	public static int IN_NORMAL = -1;
	public static int IN_MOVE_PASTE= 2;
	public static int IN_SELECTALL = 3;
	public static int IN_PICKFILE = 4;

	
	private boolean file_browser = true;
	
	public enum TYPEINTRANSMISSION {
		MONOPOLIZEDOWNLOAD,
		ASYNCDOWNLOADFILE, ASYNCDOWNLOADFILE_MULTI, ASYNCUPLOADFILE, ASYNCUPLOADFILE_MULTI, ASYNCDOWNLOADFILE_MULTI_FAVORITE
	};

	//**************************************
	// UI Components
	//**************************************
	public ImageButton filesdownloadBtn = null;

	
	
	
	public static boolean reboot_status = true;


	//**************************************
	// Logic Data
	//**************************************
	
	private boolean change = false;
	private String tmpFilePath = "";
	
	private ArrayList<HashMap<String, Object>> file_list = null;
	
	private Boolean gs_mode = false;
	private int Upload_targetID = 5566;

	public int currentMode = ResourceList.IN_NORMAL;
	
	/**
	 * Keeps only the items in ori_list that some shared-folder permission row marks as readable.
	 * If there are no rows, the result is empty.
	 */
	private ArrayList<HashMap<String, Object>> GetReadableList(ArrayList<HashMap<String, Object>> ori_list) {
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		JSONArray json_array = new JSONArray();
		json_array = CM4allAPI.getInstance().getSharedFolderPermissions();
		
		try {
			for(HashMap<String, Object> ori_res: ori_list) {
				String dir_path = "" + ori_res.get("itemAbsPath");
				Boolean status = false;
				for (int i = 0; i < json_array.length(); i++) {
					JSONObject row = json_array.getJSONObject(i);
			        String target = "" + row.getString("target");
			        String proof = "" + row.getString("permission");
			        
			        // A row matches when its target appears anywhere in the item path, not only as
			        // a prefix. Only permission "1" or "3" makes an item readable, and one
			        // matching row is enough to keep it.
			        if(dir_path.contains(target) && ("1".equals(proof) || "3".equals(proof)) ) {
			        	status = true;
			        }
				}
				
				if(status) {
					result.add(ori_res);
				}
			}
		}catch(Exception e) {
			Log.w("debug_tag", "取得 JSON Object 失敗, " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Returns the permission string of the first row whose target appears in the given path.
	 * Returns "-1" when no row matches or reading fails before a match; later matching rows are
	 * never consulted.
	 */
	private String GetCurrentPermission(String current_dir_path) {
		String result = "-1";
		JSONArray json_array = new JSONArray();
		json_array = CM4allAPI.getInstance().getSharedFolderPermissions();
		
		try {
			for (int i = 0; i < json_array.length(); i++) {
				JSONObject row = json_array.getJSONObject(i);
		        String target = "" + row.getString("target");
		        
		        if(current_dir_path.contains(target)) {
		        	result = "" + row.getString("permission");
		        	break;
		        }
			}
		}catch (Exception e) {
			Log.w("debug_tag", "取得 JSON Object 物件失敗, " + e.getMessage());
		}
		
		return result;
	}
	
	private void NoPermissionAlert() {
		Log.v("debug_tag", "沒有操作權限");
		
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getResources().getString(R.string.access_denied_title));
		b.setMessage(getResources().getString(R.string.access_denied_msg));
		b.setPositiveButton(getResources().getString(R.string.alert_dialog_ok), null);
		b.setCancelable(true);
		b.show();
	}
	
	//Click the Menu Item and then execute the actions
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cleared on every menu action, before any case runs.
		reboot_status = false;
		String dir_path = DomainController.getCurrentURI();

		// The list adapter is rebuilt for every menu item except while a file is being picked.
		if(currentMode!=IN_PICKFILE)
			setResourceListAdapter();

		switch (item.getItemId()) {

		case 1:
			
			if (detectNetworkFailed()) {
				return true;
			}

			// Inside the group folder, the "/dav/webdav.php" prefix is stripped before the check
			// task runs. The second argument selects the action: "2" for create, "3" for upload.
			if(dir_path.contains("/dav/webdav.php/GroupShared")) {		//判斷是否在我的GC資料夾
				dir_path = dir_path.replace("/dav/webdav.php", "");
				Log.v("debug_tag", "dir_path = " + dir_path);
				CheckAndUpload task = new CheckAndUpload();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dir_path, "2");	//2代表造資料夾
				
				return true;
			}
			else {
				showDialog(2);
			}

			break;

		case 2:
			
			if (detectNetworkFailed()) {
				return true;
			}

			if(dir_path.contains("/dav/webdav.php/GroupShared")) {
				dir_path = dir_path.replace("/dav/webdav.php", "");
				Log.v("debug_tag", "dir_path = " + dir_path);
				CheckAndUpload task = new CheckAndUpload();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dir_path, "3");	//3代表上傳
				
				return true;
			}
			else {
				showDialog(3);
			}
			break;

		case 3: {
			if (detectNetworkFailed())

				return true;

			DownloadThumbs downloadThumbsTask = new DownloadThumbs();

			Log.w("debug_tag", "重新整理 " + DomainController.getCurrentURI());

			String test = DomainController.getCurrentURI().replace(
					"/dav/webdav.php", "");

			// Stripping the prefix from the root URI leaves an empty string, so it is mapped to
			// "/" before opening and fetching thumbnails.
			if ("".equals(test))
				test = "/";

			openFolder(test);
			downloadThumbsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, test);
			return true;
		}

		case 4:
			Intent helpActivityIntent = new Intent(this, Help.class);
			change = true;
			startActivity(helpActivityIntent);
			break;

		case 5:

			showSettingsActivity();
			break;

		case 6: {
			ArrayList<HashMap<String, Object>> selectedList = domain
					.getSelectedList(DomainController.getCurrentListItem());
			final int total = selectedList.size();
			
			if (total == 0) {
				AppUtils.showToastLong(ma, R.string.no_files_process);
				filesdownloadBtn.setSelected(false);

			} else {
				// The transmission alert is shown only when the alert setting is on and the
				// connection is 3G; otherwise the download starts at once.
				if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G()) {
					transmissionAlertCheck(selectedList,
							TYPEINTRANSMISSION.ASYNCDOWNLOADFILE_MULTI);

				} else {
					multiFileProcessDownload(selectedList);
				}
			}
			setResourceListAdapter();
			break;
		}

		case 7: {
			ArrayList<HashMap<String, Object>> selectedList = domain
					.getSelectedList(DomainController.getCurrentListItem());
			final int total = selectedList.size();
			
			if (total == 0) {
				AppUtils.showToastLong(ma, R.string.no_files_process);
				filesdownloadBtn.setSelected(false);
			} else {
				if(DomainController.getCurrentURI().contains("/GroupShared")) {		//判斷是否在我的GC資料夾		
					
					CheckAndCopy task = new CheckAndCopy();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedList);
					// Breaking here skips the adapter reset and pick_target below, so the folder
					// view stays where it is.
					break;
				}
				else {
					Log.v("debug_tag", "not in gs");
					multiFileProcessCopy(selectedList);
				}

			}
			setResourceListAdapter();
			pick_target(); // 選擇目標資料夾

			break;
		}

		case 8:
			if (currentMode == IN_MOVE_PASTE) // 移動
			{
				// Only the first held item is compared. A move is refused when that item's path
				// equals the current folder plus "/" plus its name. For example, folder
				// "/dav/webdav.php/a" and item "b" give "/dav/webdav.php/a/b".
				if (domain.getTmpListItem().get(0).get("itemPath").toString().equals(
						DomainController.getCurrentURI() + "/"
								+ domain.getTmpListItem().get(0).get("itemText").toString())) {
					resetMultiMode();
					AppUtils.showToastLong(ma, R.string.dont_move);
				} else {
					pasteFiles();

				}
			} else {
				pasteFiles();
			}
			setResourceListAdapter();
			break;

		case 9: {
			ArrayList<HashMap<String, Object>> selectedList = domain
					.getSelectedList(DomainController.getCurrentListItem());
			final int total = selectedList.size();

			if (total == 0) {
				AppUtils.showToastLong(ma, R.string.no_files_process);
				filesdownloadBtn.setSelected(false);

			} else {
				if(DomainController.getCurrentURI().contains("/GroupShared")) {		//判斷是否在我的GC資料夾
					//不允許移動群組資料夾
					Toast.makeText(this, "無法使用此功能", Toast.LENGTH_SHORT).show();
					filesdownloadBtn.setSelected(false);
					setResourceListAdapter();
					
					break;
				}
				else {
					multiFileProcessMove(selectedList);
				}
			}
			setResourceListAdapter();
			pick_target(); // 選擇目標資料夾
			break;
		}

		case 10: {
			ArrayList<HashMap<String, Object>> selectedList = domain
					.getSelectedList(DomainController.getCurrentListItem());
			final int total = selectedList.size();

			if (total == 0) {
				AppUtils.showToastLong(ma, R.string.no_files_process);
				filesdownloadBtn.setSelected(false);

			} else {
				// This check includes the trailing slash, unlike the copy, move and favorite
				// cases, which test "/GroupShared".
				if(DomainController.getCurrentURI().contains("/GroupShared/")) {		//判斷是否在我的GC資料夾
					//不允許刪除群組資料夾
					Toast.makeText(this, "無法使用此功能", Toast.LENGTH_SHORT).show();
					filesdownloadBtn.setSelected(false);
					setResourceListAdapter();
					break;
				}
				else {
					multiFileProcessDelete(selectedList);
				}

			}
			setResourceListAdapter();
			break;
		}

		case 11: {
			ArrayList<HashMap<String, Object>> selectedList = domain.getSelectedList(DomainController.getCurrentListItem());
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			
			// Both branches add the item, so list always ends up the same as selectedList.
			for(HashMap<String, Object> res: selectedList) {
				Boolean type = (Boolean)res.get("itemType");
				if(!type) {
					list.add(res);
				}
				else {
					list.add(res);
				}
			}
			
			final int total = list.size();

			if (total == 0) {
				AppUtils.showToastLong(ma, R.string.no_files_process);
				filesdownloadBtn.setSelected(false);

			} else {

				if(DomainController.getCurrentURI().contains("/GroupShared")) {		//判斷是否在我的GC資料夾
					CheckAndAddFavorite task = new CheckAndAddFavorite();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, list);
					
					break;
				}
				
				ProcessFavoriteFiles processFavoriteFiles = new ProcessFavoriteFiles();
				processFavoriteFiles.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, list);

			}
			setResourceListAdapter();
			break;
		}

		case 12:
			// The mode is set before selecting, so selectAllItems runs in IN_SELECTALL.
			currentMode = IN_SELECTALL;
			selectAllItems();
			break;

		case 13:
			// The mode returns to normal before the multi-select state is cleared and the list is
			// redrawn.
			currentMode = IN_NORMAL;
			resetMultiMode();
			setResourceListAdapter();
			break;

				// Item 16 adds to the playlist and then goes back with 2, the same argument item
				// 18 passes on its own.
				case 16:
					 add_to_playlist(); 
					 back_to_playnow(2);
					 break;
				
				case 17:
					 back_to_playnow(1);
					 break;
				
				case 18:
					back_to_playnow(2);
					break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Returns every file under the folder, descending into subfolders recursively; items with
	 * itemType true are treated as folders. Each level creates its own WebDavManipulate and logs
	 * in again. A failed login yields an empty list for that level, and an exception keeps only
	 * the files gathered before it.
	 */
	private ArrayList<HashMap<String, Object>> scanFolder(HashMap<String, Object> selectedRes) {
		// declare variables
		ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();

		WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL,
				CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
		Boolean login_status = mani.login();
		if (login_status) {
			ArrayList<HashMap<String,Object>> fileinfo = new ArrayList<HashMap<String,Object>>();
			String folderPath = "" + selectedRes.get("itemAbsPath");
			// The list call takes a path relative to the server, so the base URL is removed from
			// the absolute path.
			folderPath = folderPath.replace(CyvaToEnv.CYVATO_URL, "");
			Log.d("debug_tag", "folderPath = " + folderPath);
			try {
				fileinfo = (ArrayList<HashMap<String, Object>>) mani.list(folderPath, CyvaToEnv.CYVATO_LOCAL_DIR).getFileInfoListByMap();

				// Collect files, descending into sub folders
				for (HashMap<String, Object> res : fileinfo) {
					Boolean type = (Boolean) res.get("itemType");
					if (!type) {
						file_list.add(res);
					} else {
						file_list.addAll(scanFolder(res));
					}
				}
			}catch(Exception e) {
				Log.w("debug_tag", "無法取得資料夾檔案清單, " + e.getMessage());
			}
		}

		return file_list;
	}

	

	

	

	

	/**
	 * 新功能切換問Wifi
	 */
	private void wifiOnlyDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getResources().getString(R.string.app_name));
		alert.setMessage(R.string.favorite_add_wifi_warning);

		alert.setCancelable(true);
		alert.setPositiveButton(getResources().getString(R.string.alert_dialog_ok), null);
		alert.show();
	}

	

	/**
	 * Goes back to the root folder so a target folder can be picked
	 */
	private void pick_target() {
		domain.setDefaultPath("/dav/webdav.php");
		gs_mode = false;
		openFolder("/dav/webdav.php");
	}

	
	
	/**
	 * Creates the menu items
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		// Only item ids 1 to 5 are added here. The other ids handled in onOptionsItemSelected must
		// be added elsewhere to be reachable.
		menu.add(0, 1, 0, R.string.menu_new).setIcon(R.drawable.ic_menu_add_big);
		menu.add(0, 2, 1, R.string.menu_upload).setIcon(R.drawable.ic_menu_upload);
		menu.add(0, 3, 2, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh_72_white);
		menu.add(0, 4, 3, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, 5, 4, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);

		

		return true;
	}

	/**
	 * Create the dialogs
	 */
	public Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
		case 2: {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.alert_dialog_new_title);
			b.setItems(R.array.createitems_ex,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							if (!detectNetworkFailed()) {

								String[] choices = getResources()
										.getStringArray(R.array.createitems_ex);
								// The choice is matched by its label, not its position. The array
								// entries must therefore equal these string resources exactly, or
								// the tap does nothing.
								if (choices[which]
										.equals(getResources()
												.getString(
														R.string.new_folder_item))) {
									// Create A Folder
									openCreateFolderDialog();
									return;
								} else if (choices[which]
										.equals(getResources()
												.getString(
														R.string.new_audio_item))) {

									// Start to record audio
									Intent intent = new Intent(
											MediaStore.Audio.Media.RECORD_SOUND_ACTION);
									change = true;
									// Request code 998 is also used when picking audio to upload,
									// so both results arrive under the same code.
									startActivityForResult(intent,
											998 /* Record_request_code */);
									return;
								} else if (choices[which]
	                   									.equals(getResources()
	                   											.getString(
	                   													R.string.new_video_item))) {
	                   								// start to record video
	                   								Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
	                   								change=true;
	                   								startActivityForResult(intent, 996);
	                   								return;
	                   							}else if (choices[which]
	                   									.equals(getResources()
	                   											.getString(
	                   													R.string.new_picture_item))) {
	                   								// start to CameraActivity
	                   								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	                   								
	                   							    String thisTime = UnitUtils.getTimeNow();
	                   							    
	                   							    // The camera writes to the URI passed as
	                   							    // EXTRA_OUTPUT. The path is kept in tmpFilePath so
	                   							    // it is still known after this click returns.
	                   							    String tmpIFileStr = Environment.getExternalStorageDirectory() + "/" + thisTime + ".jpg";
	                   							    
	                   							    tmpFilePath = tmpIFileStr;	                   							    
	                   							    
	                   								Uri outputFileUri = FileUtils.getUri(tmpIFileStr);                   								
	                   								intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);                   								
	                   								change=true;
	                   								startActivityForResult(intent, 997);
	                   								return;
	                   							}else if (choices[which]
								.equals(getResources().getString(
										R.string.new_text_item))) {
								
		               					String folder_path = DomainController.getCurrentURI();

		               					Bundle bundle = new Bundle();
		               					bundle.putString("folder_path", folder_path);

		               					Intent intent = new Intent(ResourceList.this, TextEditor.class);
		               					intent.putExtras(bundle);
		               					
		               					// Start TextEditor
		               					change=true;
		               					startActivityForResult(intent, 991);
		               					
		               					return;
		               				}
							}
						}

					});

			dialog = b.create();
			break;
		}
		case 3: {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.alert_dialog_upload_title);
			b.setItems(R.array.uploaditems,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							if (!detectNetworkFailed()) {

								String[] choices = getResources()
										.getStringArray(R.array.uploaditems);
								// The ACTION_GET_CONTENT action stays on the intent even when an
								// explicit class is set below for the grid pickers.
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_GET_CONTENT);

								if (choices[which].equals(getResources()
										.getString(
												R.string.upload_audio_item))) {
									// Upload the audio
									intent.setType("audio/*");
									
									change=true;
									
									startActivityForResult(intent,
											998 /* Audio_request_code */);
								} else if (choices[which]
										.equals(getResources()
												.getString(
														R.string.upload_anyfile_item))) {
									// Upload any file
									
									if(!file_browser){
	                                    try {
	                                        intent.setType("file/*");
	                                    
	                                    	change=true;
	                                    
	                                    	startActivityForResult(intent,
	                                                                    999 /* File_request_code */);
	                                    } catch (ActivityNotFoundException e) {
	                                            AppUtils.showToastLong(
	                                                            ResourceList.this,
	                                                            R.string.install_file_manager);
	                                    }
									}
									else{
										// The file browser needs external storage mounted. It is
										// started for a result with Upload_targetID (5566) and
										// given the current remote folder as origin_path.
										if (Environment.getExternalStorageState().equals(
												Environment.MEDIA_MOUNTED)) {
											Intent i = new Intent();
											i.setClass(ResourceList.this, FileBrowserEX.class);                               
											i.putExtra("origin_path", DomainController.getCurrentURI());
											i.putExtra("root", "/mnt/");
											i.putExtra("sd_path", "sdcard/");
											change=true;
											startActivityForResult(i,
													Upload_targetID);
										} else {
											Toast.makeText(ResourceList.this, "偵測不到外部儲存裝置", Toast.LENGTH_SHORT).show();
				
										}
									}
								} else if (choices[which]
										.equals(getResources()
												.getString(
														R.string.upload_video_item))) {

									// Upload the video
									intent.setClass(ResourceList.this, LazyVideoGrid.class);
									
									change=true;
									
									startActivity(intent);

								} else if (choices[which]
										.equals(getResources()
												.getString(
														R.string.upload_picture_and_video_item))) {

									intent.setClass(ResourceList.this,
											LazyPhotoAndVideoGrid.class);
									
									change=true;
									
									startActivity(intent);

								} else {

									// Upload pictures
									intent.setClass(ResourceList.this, LazyPhotoGrid.class);
									
									change=true;
									
									startActivity(intent);

								}
							}
						}

					});

			dialog = b.create();
			break;
		}
		// Combined dialog offering create folder, new text and upload; it is not opened from the
		// menu cases shown.
		case 4: {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.alert_dialog_new_title);
			b.setItems(R.array.createitems_exx,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							if (!detectNetworkFailed()) {

								String[] choices = getResources()
										.getStringArray(R.array.createitems_exx);
								
								
								if (choices[which].equals(getResources()
										.getString(R.string.new_folder_item))) {
									
									
									// Create A Folder									
									openCreateFolderDialog();
	                                return;
	                                
									
								} else if (choices[which]
	               									.equals(getResources()
	               											.getString(
	               													R.string.new_text_item))) {
	               								// Create a Text
				               					String folder_path = DomainController.getCurrentURI();
	
				               					Bundle bundle = new Bundle();
				               					bundle.putString("folder_path", folder_path);
	
				               					Intent intent = new Intent(ResourceList.this, TextEditor.class);
				               					intent.putExtras(bundle);
				               					
				               					// Start TextEditor
				               					change=true;
				               					startActivityForResult(intent, 991);
				               					
				               					return;
	               							}
								
								else if(choices[which]
			               					.equals(getResources().getString(
			               							R.string.menu_upload))) { //IF USER TAP THE UPLOADITEM
		               					
		               					// Repeats the network check made before the dialog; the
		               					// outcome is the same as menu item 2.
		               					if (detectNetworkFailed()) {
		               						return;
		               					}

		               					String dir_path = DomainController.getCurrentURI();

		               					if(dir_path.contains("/dav/webdav.php/GroupShared")) {
		               						dir_path = dir_path.replace("/dav/webdav.php", "");
		               						Log.v("debug_tag", "dir_path = " + dir_path);

		               						CheckAndUpload task = new CheckAndUpload();
		               						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dir_path, "3");

		               						return;
		               					}
		               					else {
		               						showDialog(3);
		               					}
		               					
		               					return;
	               				}
							}

						}

					});

			dialog = b.create();
			break;
		}
		}

		return dialog;

	}


}
