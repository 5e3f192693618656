package com.cyvato.school.tcpa;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.cyvato.school.tcpa.command.OpenFileCommand;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.image.LazyImageViewer;
import com.cyvato.school.tcpa.music.FolderPlayer;
import com.cyvato.school.tcpa.service.IconParser;
import com.cyvato.school.tcpa.service.PlayerService;
import com.cyvato.school.tcpa.text.TextEditor;
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.util.AudioServlet;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.PathUtils;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * main functionality: display a folder / file view
 * 
 */
public class ResourceList extends AbstractListActivity {

	private static String debug_tag = "ResourceList";
	public static boolean reboot_status = true;
	private static boolean safty =false ;
	private boolean change = false;
	private CustomListAdapter listAdapter = null;

	private ImageButton searchBtn = null;
	private EditText searchBox = null;

	private ProgressDialog progressDialog = null;
	private AudioServlet audioservlet = null;

	public ImageButton filesdownloadBtn =null;
	private Button file_add = null ;
	private Button file_select_all = null ;
	private LinearLayout extra_menu_layout = null ;

	private boolean video_player = true;

	public static ResourceList ma = null;
	public static DomainController domain = null;

	public enum OPERATIONAFTERDOWNLOADFILE{OPEN,SHARE,MYFAVORITE};

	//============ for multi-file action mode==========================
	private ArrayList<HashMap<String, Object>> need_download_list = new ArrayList<HashMap<String, Object>>();

	/**
	 * Modes for currentMode. Item clicks treat both paste modes the same way.
	 */
	public static int IN_NORMAL = -1;
	public static int IN_COPY_PASTE = 1;
	public static int IN_MOVE_PASTE = 2;


	private View.OnClickListener refreshBtnClick = new View.OnClickListener() {

		public void onClick(View v) {
			if (!detectNetworkFailed()) {
				DownloadThumbs cover_load = new DownloadThumbs();

				Log.w("debug_tag",
						"重新整理 " + ResourceList.domain.getCurrentURI());

				// Strips the WebDAV prefix. If the current URI is exactly "/dav/webdav.php", the
				// result is empty and becomes the root "/".
				String test = domain.getCurrentURI().replace("/dav/webdav.php", "");
				if("".equals(test))
				{
					test="/";
				}
				Log.i("debug_tag", "test = " + test);

				openFolder(test);

				// 重新整理 , 動態加入
				cover_load.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, test);

			}
		}

	};

	View.OnClickListener backBtnClick = new View.OnClickListener() {

		public void onClick(View v) {
			// Back is sent through onKeyDown with KEYCODE_BACK, so the on-screen button behaves
			// the same as the hardware back key.
			KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_SOFT_LEFT);

			onKeyDown(KeyEvent.KEYCODE_BACK, key);

		}
	};

	private Handler focus_alternate_handler = new Handler();

	/*
	 * toggle the multi-select mode of the list
	 */
	private View.OnClickListener filesdownloadBtnItemClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			// clear all selected items no matter it is the same folder in
			// previous and current page or not
			deselectAllItems();

			// restore the text of the 'select all' button
			if (!file_select_all.getText().equals(
					getResources().getString(R.string.file_select_all_text))) {
				file_select_all.setText(R.string.file_select_all_text);
			}

			if (domain.getCurrentListItem().size() > 0) {

				// A second tap leaves multi-select mode and restores the normal adapter.
				// Selections were already cleared above in both cases.
				if (filesdownloadBtn.isSelected()) {// click to normal

					setResourceListAdapter();
					filesdownloadBtn.setSelected(false);

					extra_menu_layout.setVisibility(LinearLayout.GONE);

				} else {
					// set listview item style
					setResourceListAdapters();

					filesdownloadBtn.setSelected(true);
					// 選單上的按鈕設定為顯示
					extra_menu_layout.setVisibility(LinearLayout.VISIBLE);
					String path = domain.getCurrentURI();
					path = path.replace("/dav/webdav.php", "");
					// In the GroupShared root the add button is hidden, but it is kept in the
					// layout.
					if ("/GroupShared".equals(path)) {
						file_add.setVisibility(Button.INVISIBLE);
					} else {
						file_add.setVisibility(Button.VISIBLE);
					}

				}

			} else {// folder is empty, but fileDownLoadBtnStatus change
				if (filesdownloadBtn.isSelected()) {
					// not fileDownloadStatus

					setResourceListAdapter();
					filesdownloadBtn.setSelected(false);

					extra_menu_layout.setVisibility(LinearLayout.GONE);
				} else {
					// set listview item style
					setResourceListAdapters();

					filesdownloadBtn.setSelected(true);
					// 選單上的按鈕設定為顯示
					extra_menu_layout.setVisibility(LinearLayout.VISIBLE);
					String path = domain.getCurrentURI();
					path = path.replace("/dav/webdav.php", "");
					if ("/GroupShared".equals(path)) {
						file_add.setVisibility(Button.INVISIBLE);
					} else {
						file_add.setVisibility(Button.VISIBLE);
					}

				}
			}
		}

	};

	private AdapterView.OnItemClickListener resourcelistItemClickListener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		public void onItemClick(final AdapterView<?> parent, View view,
				final int position, long id) {

			// Cleared on any item click and by the home button.
			reboot_status = false;

			HashMap<String, Object> selectedRes = (HashMap<String, Object>) ((Adapter) parent
					.getAdapter()).getItem(position);

			closeKeyboard();

			if (filesdownloadBtn.isSelected()) {//download status ,switch to mode- selected checkbox image

				// In copy or move paste mode a tap opens the folder instead of toggling its
				// selection, so the user can pick a target. Taps on files do nothing in that mode.
				if(currentMode==IN_COPY_PASTE||currentMode==IN_MOVE_PASTE){
					safty=true;
				}else
					safty=false;
				if(safty){
					if ((Boolean) selectedRes.get("itemType")) {
						String aUri = selectedRes.get("itemPath").toString();
						openFolder(aUri);
					}
				}else{

					// The checkbox value only switches between "selected" and the empty string.
					// The adapter is told about the change so the row redraws.
					if (selectedRes.get("itemListCheckBox").equals("selected")) {

						selectedRes.remove("itemListCheckBox");
						selectedRes.put("itemListCheckBox", "");
					} else {

						selectedRes.remove("itemListCheckBox");
						selectedRes.put("itemListCheckBox", "selected");
					}
					listAdapter.notifyDataSetChanged();
				}

			} else {//it is not download status

				if (!(Boolean) selectedRes.get("itemType")) { //is file
					String filename;
					int dir_2 = 0;
					String dir = domain.getCurrentURI();
					String[] vElement = dir.split("/");
					// Sums the positions of the "dav", "webdav.php" and "Shared" segments. For
					// "/dav/webdav.php/Shared/x" the split gives ["", "dav", "webdav.php",
					// "Shared", "x"], so dir_2 = 1 + 2 + 3 = 6. A path without "Shared" gives 3.
					for (int i = 0; i < vElement.length; i++) {
						if (vElement[i].equals("dav")
								|| vElement[i].equals("webdav.php")
								|| vElement[i].equals("Shared")) {
							dir_2 += i;
						}
					}

					filename = selectedRes.get("itemText").toString();
					String filetype = FileUtils.getExtension(filename).toLowerCase();

					if (IconParser.file_Icon(filetype) == R.drawable.music
							|| IconParser.file_Icon(filetype) == R.drawable.video) {

						String localFolder = DomainController.getLocalRootPath()
								+ selectedRes.get("itemFilePath").toString();

						if (FileUtils.getFileExists(localFolder)) {

							OpenFileCommand openfile = new OpenFileCommand(
									ResourceList.this,localFolder);
							openfile.execute();

						} else {
							/**
							 * 0) media files (video/ audio) => play online
							 * 1) otherwise => download first then open
							 */
							if (dir_2 != 6) {

								audioservlet = AudioServlet.getInstance();
								String folder_path = selectedRes.get("itemAbsPath").toString();
								String filePath = PathUtils.dirname(folder_path);
								Log.v("debug_tag", "folder = " + filePath + "/");
								String fileName = selectedRes.get("itemText").toString();
								Log.v("debug_tag", "fileName = " + fileName);

								// Playback is stopped before a new stream starts. A failure here
								// is only logged and does not stop the new playback.
								try {
									command_sender(PlayerService.PLAYER_STOP);
								} catch (Exception e) {
									Log.w("debug_tag",
											"關閉音樂失敗, " + e.getMessage());
								}

								String media_type = "";
								if (IconParser.file_Icon(filetype) == R.drawable.music) {
									media_type = "audio";
								} else {
									media_type = "video";
								}
								String ext = FileUtils.getExtension(
										selectedRes.get("itemText").toString())
										.toLowerCase();
								// Only mp3 goes to FolderPlayer, with the folder given relative to
								// PORTAL_URI. mp4, or any media type when the portal URI has the
								// checked suffix, goes to PlayTask, and anything else gets a "not
								// supported" toast.
								if ("mp3".equals(ext)) {
									String target = "" + selectedRes.get("itemAbsPath");

									folder_path = PathUtils.dirname(target);
									folder_path = folder_path.replace(
											CyvaToEnv.PORTAL_URI, "");

									Intent list = new Intent();
									Bundle bundle = new Bundle();
									bundle.putString("folder_path", folder_path);
									bundle.putBoolean("remote", true);
									bundle.putString("preload", target);
									list.putExtras(bundle);

									list.setClass(ResourceList.this,
											FolderPlayer.class);
									change = true;
									startActivity(list);

								} else if ("mp4".equals(ext)
										|| CyvaToEnv.PORTAL_URI.endsWith("u-sync.com")) {

									// PlayTask receives its arguments in this order: media type,
									// folder path with a trailing slash, file name, the
									// video_player flag as a string, and the display size.
									PlayTask player = new PlayTask();
									player.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											media_type,
											(PathUtils.dirname(selectedRes
													.get("itemAbsPath")
													.toString())) + "/",
											selectedRes.get("itemText")
													.toString(),
											video_player + "", selectedRes.get("itemSize").toString()+"");

								} else {
									Toast.makeText(ResourceList.this,
											getResources().getString(
													R.string.video_not_support),
											Toast.LENGTH_LONG).show();
								}

							} else

							{

								Log.i(debug_tag, "else");
								monopolizeDownload(selectedRes,
										OPERATIONAFTERDOWNLOADFILE.OPEN);
							}

						}

					}

					else {

						String localFolder = DomainController.getLocalRootPath()
								+ selectedRes.get("itemFilePath").toString();
						String abs_folder = "" + selectedRes.get("itemAbsPath");
						String ext = FileUtils.getExtension(
								selectedRes.get("itemText").toString())
								.toLowerCase();

						if (IconParser.file_Icon(filetype) == R.drawable.image) {

							String file_size = "" + selectedRes.get("itemTime");

							Intent pic_view = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("pic_path", selectedRes.get("itemAbsPath").toString());
							pic_view.putExtras(bundle);
							pic_view.setClass(ResourceList.this,LazyImageViewer.class);
							startActivity(pic_view);
							return;

						}

						"apk".equals(ext);

						// =====================================================================
						// 開啟 Server 端檔案
						// =====================================================================
						String name = "" + selectedRes.get("itemText");
						String dir_path = "" + selectedRes.get("itemAbsPath");
						dir_path = dir_path.replace(name, "");


						// Files under GroupShared are checked and downloaded by CheckAndDownload.
						// All other files use the local cache below.
						if (dir_path.contains("/dav/webdav.php/GroupShared/")) {

							CheckAndDownload group = new CheckAndDownload();
							group.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									selectedRes);

						} else {
							// The cache path is the local path with CYVATO_LOCAL_DIR replaced by
							// CYVATO_LOCAL_CACHE.
							String cacheFolder = localFolder.replace(
									CyvaToEnv.CYVATO_LOCAL_DIR,
									CyvaToEnv.CYVATO_LOCAL_CACHE);

							Log.d("debug_tag",
									"cacheFolder = " + cacheFolder);

							File file = new File(cacheFolder);

							if (file.exists()) {

								// A remote time that does not parse as "yyyy/MM/dd HH:mm", or an
								// itemPreciseSize that is not a number, lands in the catch. It is
								// only logged, so nothing opens.
								try {

									String remote_time = "" + selectedRes.get("itemTime");
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
									Date local_date = new Date(file.lastModified());

									// 如果遠端檔案比本地端的檔案較新, 則下載遠端檔案
									if (sdf.parse(remote_time).getTime() > local_date.getTime()) {
										Log.d("debug_tag", "遠端檔案比較新, 重新下載");
										// download files
										long filesize = Long.parseLong(selectedRes.get("itemPreciseSize").toString());

										String remote_path = ""+ selectedRes.get("itemAbsPath");

										remote_path = remote_path.replace(
												CyvaToEnv.CYVATO_URL, "");
										String fileName = "" + selectedRes.get("itemText");

										// The alert is shown only when all three hold: alerts are
										// enabled, the connection is 3G, and the file is at least
										// the alert size. Otherwise the download starts right
										// away.
										if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE
												&& connectionIs3G()
												&& filesize >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE) {

											openTransmissionAlert(
													remote_path,
													cacheFolder, fileName);

										} else {

											DownloadAndOpen df = new DownloadAndOpen();
											df.executeOnExecutor(
													AsyncTask.THREAD_POOL_EXECUTOR,
													remote_path, cacheFolder,fileName);

										}

									} else {
										Log.d("debug_tag", "本地端已有檔案, 直接開啟");

										// open
										if ("txt".equals(ext)) {
											Log.d("debug_tag", "cacheFolder= "
													+ cacheFolder);
											String folder = domain.getCurrentURI();
											Bundle bundle = new Bundle();
											bundle.putString("folder_path",
													folder);
											bundle.putString("file_path",
													cacheFolder);

											Intent text = new Intent(
													ResourceList.this,
													TextEditor.class);
											text.putExtras(bundle);
											change = true;
											// Request code 991 identifies the TextEditor result
											// when it comes back to this activity.
											startActivityForResult(text,
													991);

										} else {

											OpenFileCommand openfile = new OpenFileCommand(
													ResourceList.this,
													cacheFolder);
											openfile.execute();

										}
									}
								} catch (Exception e) {
									Log.w("debug_tag", "convert date failed, " + e.getMessage());
								}
							} else {
								// download files
								long filesize = Long.parseLong(selectedRes
										.get("itemPreciseSize").toString());

								String remote_path = ""+ selectedRes.get("itemAbsPath");

								remote_path = remote_path.replace(CyvaToEnv.CYVATO_URL, "");
								String fileName = "" + selectedRes.get("itemText");

								if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE
										&& connectionIs3G()
										&& filesize >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE) {

									openTransmissionAlert(remote_path,
											cacheFolder, fileName);

								} else {

									DownloadAndOpen df = new DownloadAndOpen();
									df.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											remote_path, cacheFolder,fileName);

								}
							}

						}

					}

				} else

				{ // is folder
					String aUri = selectedRes.get("itemPath").toString();
					Log.d(debug_tag, "aUri= " + aUri);

					// Turns the folder URI into the path for the thumbnail task.
					// "/dav/webdav.php/My Docs" becomes "/dav/webdav.php/My%20Docs", then
					// "My%20Docs", and a leading slash is added below, giving "/My%20Docs".
					String payload = aUri.replaceAll("\\s", "%20");

					payload = payload.replace("/dav/webdav.php/", "");

					Log.d(debug_tag, "payload= " + payload);

					char[] payloadChars = payload.toCharArray();

					// 重新整理 , 動態加入
					DownloadThumbs cover_load = new DownloadThumbs();

					if (!"/".equals(payloadChars[0]) && payload.indexOf("/") != 0) {
						cover_load.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, "/" + payload);
					} else {

						cover_load.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, payload);
					}

					openFolder(aUri);
					Log.w("debug_tag", "uri= " + domain.getCurrentURI());
				}
			}

		}
	};

	private View.OnClickListener homeBtnItemClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			ViewManager.unRegister(ResourceList.this);

			dismissAllDialog();

			reboot_status =false;

			// MPortalMain is started only if ViewManager has no instance registered. This activity
			// finishes in either case.
			if(!ViewManager.contains("MPortalMain"))
			{

			startActivity(new Intent(ResourceList.this, MPortalMain.class));

			}



			finish();

		}
	};

	private View.OnClickListener refreshBtnItemClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			if (!detectNetworkFailed()) {
				showLoadingDialog();
				createLoadingListThread();

			}
		}
	};

	private View.OnClickListener searchBtnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// The button only closes the keyboard, and only when there is text. Filtering is done
			// by searchBoxWatcher.
			if (searchBox.getText().length() != 0) {
				closeKeyboard();
			}
		}
	};

	private View.OnFocusChangeListener searchTextOnFocusListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus)
				AppUtils.closeKeyboard(ResourceList.this, v);
		}
	};

	@SuppressWarnings("unchecked")
	private AdapterView.OnItemLongClickListener resourcelistItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			HashMap<String, Object> selectedRes = (HashMap<String, Object>) ((Adapter) parent
					.getAdapter()).getItem(position);

			showLongPressMenu(selectedRes);
			return true;
		}
	};

	/**
	 * 搜尋文字框的監聽器
	 */
	private TextWatcher searchBoxWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// The button icon is a search glass while the box is empty and a cancel icon
			// otherwise. The filter is applied on every change, including a change to empty.
			if (searchBox.getText().length() == 0)
				// when search text box text change,searchBtn will change image
				searchBtn.setImageResource(R.drawable.ic_search);
			else
				searchBtn.setImageResource(R.drawable.cancel);
			listAdapter.getFilter().filter(s);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	private HashMap<String, Object> udrive = null;
	private boolean is_udrive_exist = false;
	int current_task_num = 0;

	// shows the text passed as "msg"
	Handler toast_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = new Bundle();
			data = msg.getData();
			String text = data.getString("msg");
			Toast.makeText(ResourceList.this, text, Toast.LENGTH_SHORT).show();
		}
	};

	// uploads the file passed as "file_path", checking for overwrite
	Handler upload_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = new Bundle();
			data = msg.getData();
			String file_path = data.getString("file_path");
			asyncUploadFile(file_path, true);
		}
	};

	private Handler myThreadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
		}
	};

	// result of creating a new folder
	Handler new_dir_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = new Bundle();
			data = msg.getData();
			String folderName = data.getString("folderName");
			int mkdirResult = data.getInt("mkdirResult");
			Log.v("debug_tag", "mkdir result = " + mkdirResult);

			refreshDataSetChanged();

			// mkdirResult codes: 0 means created, 1 means the name was empty, 2 means the name
			// already exists, and any other value means creation failed. The list is refreshed
			// first in every case.
			if (mkdirResult == 0) {
				AppUtils.showToastLong(ResourceList.this, R.string.toast_folder_create_1, folderName,
						R.string.toast_folder_create_2);
			} else if (mkdirResult == 1) {
				AppUtils.showToastLong(ResourceList.this, R.string.toast_folder_empty_name);
			} else if (mkdirResult == 2) {
				AppUtils.showToastLong(ResourceList.this, R.string.toast_folder_existed_name);
			} else {
				AppUtils.showToastLong(ResourceList.this, R.string.toast_folder_create_1, folderName,
						R.string.toast_folder_create_3);
			}
		}
	};

	// cancelling the loading dialog leaves the top folder or goes one folder up
	private DialogInterface.OnCancelListener cancelLoadingDialogListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			if (domain.isLocatTop()) {
				ViewManager.unRegister(ResourceList.this);
				dismissAllDialog();
				finish();
			} else {
				domain.doUpperDir();
				refreshListTitle();
				refreshDataSetChanged();
			}
		}
	};

	// result of renaming a file or folder
	Handler rename_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = new Bundle();
			data = msg.getData();
			int renameFlag = data.getInt("renameFlag");

			// renameFlag codes: 0 means success and refreshes the list, 1 means failure, 2 means
			// the name already exists. Any other value shows nothing.
			if (renameFlag == 0) {
				refreshDataSetChanged();
				AppUtils.showToastLong(ResourceList.this,
						getResources().getString(R.string.alert_dialog_rename_success));
			} else if (renameFlag == 1) {
				AppUtils.showToastLong(ResourceList.this,
						getResources().getString(R.string.alert_dialog_rename_failure));
			} else if (renameFlag == 2) {
				AppUtils.showToastLong(ResourceList.this,
						getResources().getString(R.string.alert_dialog_name_exist));
			}
		}
	};


	// Handler: add the selected files to my favorites
	Handler multifile_add_favorite = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = new Bundle();
			data = msg.getData();
			Boolean status = data.getBoolean("result");

			// When result is true, the transmission alert is shown for need_download_list. When it
			// is false, the files are downloaded directly and AddFavoritesTask starts.
			if(status){
				multifavoriteTransmissionAlert(need_download_list);
			}else{
				multiFileProcessDownload(need_download_list);
				// add to my favorite;
				AddFavoritesTask add_task = new AddFavoritesTask();
				add_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
			}

		}
	};




	// Copy/Paste/Create/Delete===========================================start

	public int currentMode = IN_NORMAL;

	private Handler myCopyPasteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// This handler is used only after a copy or move finishes. The toast is chosen from
			// currentMode.
			progressDialog.dismiss();

			refreshDataSetChanged();// 刷新
			resetMultiMode();

			if (currentMode == IN_MOVE_PASTE) {
				AppUtils.showToastLong(ma, R.string.move_complete);
			} else if (currentMode == IN_COPY_PASTE) {
				AppUtils.showToastLong(ma, R.string.copy_complete);
			}

		}
	};

	// Copy/Paste/Create/Delete=====================================end===

}
