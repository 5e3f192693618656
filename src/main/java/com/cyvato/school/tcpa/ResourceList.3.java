package com.cyvato.school.tcpa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.CyvaToService;
import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.util.AudioServlet;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists folders and files on the server. When opened from "PlayNow", it becomes a picker that adds
 * the selected files to a playlist.
 */
public class ResourceList extends AbstractListActivity {
	/**
	 * Holds the most recently created instance; it is set in onCreate.
	 */
	public static ResourceList ma;
	public static int IN_PICKFILE = 4;
	private static String debug_tag = "ResourceList";
	public static boolean reboot_status = true;
	public static String activity_from = "";
	public static String playlist_path = "";
	public static String playlist_name = "";
	/**
	 * Static, so the folder path is shared by every instance of this activity.
	 */
	private static String currentPath = "";
	// UI component
	private ImageView arrow;
	private SwipeRefreshLayout swipeLayout;
	private RelativeLayout titleSelector;
	private LayoutInflater inflater = null;
	private ListView resourceListView = null;
	// UI component in Title bar
	private ImageButton homeBtn = null;
	private TextView emptyText = null;
	// AnimationListener
	private LayoutAnimationController layoutAniController = null;
	private LayoutAnimationController layoutAniForBackController = null;
	// Music Service
	private AudioServlet audioservlet = null;
	public ImageButton filesdownloadBtn = null;
	// For Home press
	public boolean homeKeyPressed = false;
	// Save the file want to download
	private ArrayList<HashMap<String, Object>> need_download_list = new ArrayList<HashMap<String, Object>>();
	// Select all
	private ImageButton selectAllBtn = null;
	// For　FileList
	ListView Filelist = null;
	// FileList Adapter
	public CustomListAdapter Filelist_adapter = null;
	// 紀錄被點選Folder之Path, 用來作為返回上階層使用
	private ArrayList<String> path_record = new ArrayList<String>();
	// 記錄被點選Music之Path
	private ArrayList<HashMap<String, Object>> song_list = new ArrayList<HashMap<String, Object>>();
	// Cancel and add buttons for AddToPlaylist
	private Button addBtn = null;
	private Button cancelBtn = null;
	private Boolean gs_mode = false;
	private ImageButton backBtn = null;
	private TextView backTxt = null;
	private ImageButton refreshBtn = null;
	private TextView refreshTxt = null;
	private ImageButton sortBtn = null;
	private ImageButton menuBtn = null;
	private ImageButton dummyBtn = null;
	// For 檔案處理
	private Button file_process = null;
	private Button file_add = null;
	private Button file_select_all = null;
	private Button file_ok = null;
	private Button file_cancel = null;
	private LinearLayout extra_menu_layout = null;
	private LinearLayout extra_menu_select_layout = null;

	private View.OnClickListener backBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Handle the title back button like the back key
			KeyEvent event = new KeyEvent(0, 1);
			// 4 is KeyEvent.KEYCODE_BACK, so the title back button runs through the same onKeyDown
			// branch as the hardware back key.
			ResourceList.this.onKeyDown(4, event);
		}
	};

	private Handler focus_alternate_handler = new Handler();

	public int currentMode = ResourceList.IN_NORMAL;

	public enum TYPEINTRANSMISSION {
		MONOPOLIZEDOWNLOAD, ASYNCDOWNLOADFILE, ASYNCDOWNLOADFILE_MULTI, ASYNCUPLOADFILE, ASYNCUPLOADFILE_MULTI, ASYNCDOWNLOADFILE_MULTI_FAVORITE
	}

	// Message
	private Handler multi_download_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			multiFileProcessDownload(need_download_list);
		}
	};

	private View.OnClickListener selectAllBtnItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button's selected state flips first. CB_modified then gets 0 when clearing and 1
			// when selecting.
			if (selectAllBtn.isSelected()) {
				selectAllBtn.setSelected(false);
				CB_modified task = new CB_modified();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				selectAllBtn.setSelected(true);
				CB_modified task = new CB_modified();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
			}
		}
	};

	private AdapterView.OnItemClickListener FilelistClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			reboot_status = false;

			HashMap<String, Object> selectedRes = (HashMap<String, Object>) ((Adapter) parent.getAdapter()).getItem(position);

			// A TYPE of "true" marks a folder. Entering one clears the selection and pushes its
			// server-relative path onto path_record, the stack used to go back a level.
			if (Boolean.parseBoolean(selectedRes.get("TYPE").toString())) {
				song_list.clear();
				refresh();

				String Path = selectedRes.get("Path").toString();
				// replace strips every occurrence of the base URL, leaving only the path on the
				// server.
				Path = Path.replace(CyvaToEnv.CYVATO_URL, "");
				currentPath = Path;
				path_record.add(currentPath);
				new LoadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Path);
			} else {
				if ("selected".equals(selectedRes.get("CHECKBOX"))) {
					// contains and remove compare maps by content, so two rows with equal keys and
					// values count as one selection. The checks keep song_list free of duplicates.
					if (song_list.contains(selectedRes)) {
						song_list.remove(selectedRes);
					}
					selectedRes.remove("CHECKBOX");
					selectedRes.put("CHECKBOX", "");
				} else {
					selectedRes.remove("CHECKBOX");
					selectedRes.put("CHECKBOX", "selected");
					if (!song_list.contains(selectedRes)) {
						song_list.add(selectedRes);
					}
				}
				refresh();
			}
			Filelist_adapter.notifyDataSetChanged();
		}
	};

	private AdapterView.OnItemLongClickListener filelist_longclick_listener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			HashMap<String, Object> selectedRes = (HashMap<String, Object>) ((Adapter) parent.getAdapter()).getItem(position);

			// Returning true consumes the long press, so the normal click handler does not also
			// run for the same row.
			if (Boolean.parseBoolean(selectedRes.get("TYPE").toString())) {
				String Path = selectedRes.get("Path").toString();
				Path = Path.replace(CyvaToEnv.CYVATO_URL, "");
				new ScanDir().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Path);
			} else {
				Toast.makeText(getApplication(), "selected = " + selectedRes.get("Title"), Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	};

	/**
	 * The focus listeners only swap icons, showing the highlighted image while a button has focus,
	 * for remote or key navigation.
	 */
	private View.OnFocusChangeListener homeBtnFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				homeBtn.setImageResource(R.drawable.ic_menu_home_white);
			} else {
				homeBtn.setImageResource(R.drawable.ic_menu_home);
			}
		}
	};

	private View.OnFocusChangeListener filesdownloadBtnFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				filesdownloadBtn.setImageResource(R.drawable.mutidata_white);
			} else {
				filesdownloadBtn.setImageResource(R.drawable.mutidata);
			}
		}
	};

	private View.OnFocusChangeListener backBtnFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				backBtn.setImageResource(R.drawable.folder_up_white);
			} else {
				backBtn.setImageResource(R.drawable.folder_up);
			}
		}
	};

	private View.OnFocusChangeListener refreshBtnFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				refreshBtn.setImageResource(R.drawable.folder_refresh_select);
			} else {
				refreshBtn.setImageResource(R.drawable.folder_refresh);
			}
		}
	};

	private View.OnFocusChangeListener selectAllBtnFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				selectAllBtn.setImageResource(R.drawable.mutidata_white);
			} else {
				selectAllBtn.setImageResource(R.drawable.mutidata);
			}
		}
	};

	private View.OnFocusChangeListener sortBtnFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				sortBtn.setImageResource(R.drawable.sort_select);
			} else {
				sortBtn.setImageResource(R.drawable.sort);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(debug_tag, "ResourceList onCreate");
		super.onCreate(savedInstanceState);
		ma = this;

		// 3 is SOFT_INPUT_STATE_ALWAYS_HIDDEN, so the keyboard never opens on entry.
		getWindow().setSoftInputMode(3);
		// A custom title must be requested before setContentView, and its layout can only be set
		// with setFeatureInt after setContentView, so these three calls keep this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.resourcelist);
		// 2048 is FLAG_FORCE_NOT_FULLSCREEN, which keeps the status bar visible.
		getWindow().setFlags(2048, 2048);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.resourcelisttitle);
		this.inflater = LayoutInflater.from(this);

		findviews();

		this.layoutAniController = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_anim);
		this.layoutAniForBackController = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_back_anim);

		// An empty URL means the site info was never filled in, as when the activity is opened
		// from a notification before the main screen. The login details are then restored from the
		// intent extras.
		if (CyvaToSiteInfo.URL.equals("")) {
			Log.i("here", "Notification進入且MProtalMain未開啟");
			Bundle bundle = getIntent().getExtras();
			try {
				CyvaToSiteInfo.PHONE_NUM = bundle.getString("PhoneNum");
				CyvaToSiteInfo.URL = bundle.getString("Url");
				CyvaToSiteInfo.USERNAME = bundle.getString("Username");
				CyvaToSiteInfo.PASSWORD = bundle.getString("Password");
				CyvaToSiteInfo.ID = bundle.getString("Id");
				CyvaToSiteInfo.ANIMATION_STATE = bundle.getBoolean("Animation");
				CyvaToSiteInfo.LIST_SORT = bundle.getInt("Sort");
			} catch (Exception e) {
				Log.d("debug_tag", "缺少必要資訊, " + e.getMessage());
				finish();
			}
			DataBaseHelper myDBHelper = DataBaseHelper.newInstance(this);
			try {
				myDBHelper.createDataBase();
				myDBHelper.openDataBase();
			} catch (IOException e2) {
				// A failure to create the database is rethrown as an Error, which ends the
				// activity rather than continuing without storage.
				throw new Error("Unable to create database");
			} catch (SQLException sqle) {
				throw sqle;
			}
			Log.i("debug_tag", "由標題進入");

			findviews();
			setNormalListener();
		} else {
			Uri temp = getIntent().getData();
			String path = "";
			if (temp != null) {
				path = temp.toString();
			}
			Log.w("here", "temp = " + path);
			Bundle bundle = getIntent().getExtras();
			Boolean status;
			// getString returns null for a missing key without throwing, so status is false only
			// when the extras bundle itself is null.
			try {
				playlist_path = bundle.getString("playlist_path");
				status = true;
			} catch (Exception e3) {
				Log.w("debug_tag", "get playlist path failed " + e3.getMessage());
				status = false;
			}
			// Playlist picking is considered only when the URI contains none of the three shared
			// folder names and the extras could be read. Any of those folders selects the special
			// mode below.
			if (path.lastIndexOf("/GroupShared") == -1 && path.lastIndexOf("/MediaWizard") == -1
					&& path.lastIndexOf("/U-Drive") == -1 && status) {
				if (!"".equals(bundle)) {
					playlist_path = bundle.getString("playlist_path");
					Log.v("debug_tag", "播放清單位置= " + playlist_path);
					playlist_name = bundle.getString("playlist_name");
					Log.v("debug_tag", "播放清單名稱= " + playlist_name);
					activity_from = bundle.getString("from");
					Log.v("debug_tag", "來源= " + activity_from);
					if ("PlayNow".equals(activity_from)) {
						setContentView(R.layout.filepicker);
						getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.filepicker_title);
						// 8 is View.GONE and 4 is View.INVISIBLE; the hidden text labels still
						// keep their space.
						this.backBtn.setVisibility(8);
						this.backTxt.setVisibility(4);
						this.refreshTxt.setVisibility(4);
						this.homeBtn.setFocusable(false);
						this.backBtn.setFocusable(false);
						this.sortBtn.setFocusable(false);
						this.filesdownloadBtn.setFocusable(false);
						TextView FilePickerTitleLabel = (TextView) findViewById(R.id.FilePickerTitleLabel);
						FilePickerTitleLabel.setText(String.valueOf(getResources().getString(R.string.add_to)) + playlist_name);
						// setContentView replaced the layout, so the controls are looked up again
						// in the filepicker layout and their listeners attached to the new views.
						this.selectAllBtn = (ImageButton) findViewById(R.id.selectAllBtn);
						this.homeBtn = (ImageButton) findViewById(R.id.HomeBtn);
						this.backBtn = (ImageButton) findViewById(R.id.backBtnEX);
						this.refreshBtn = (ImageButton) findViewById(R.id.refreshBtnEX);
						this.Filelist = (ListView) findViewById(R.id.FilePickerView);
						this.selectAllBtn.setOnClickListener(this.selectAllBtnItemClickListener);
						this.homeBtn.setOnClickListener(this.homeBtnItemClickListener);
						this.backBtn.setOnClickListener(this.backBtnClick);
						this.refreshBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The last entry in path_record is the folder now shown, so
								// refresh reloads it. With an empty record nothing is reloaded and
								// only a warning is logged.
								if (ResourceList.this.path_record.size() > 0) {
									ResourceList.this.selectAllBtn.setSelected(false);
									ResourceList.this.song_list.clear();
									ResourceList.this.refresh();
									String target = ResourceList.this.path_record.get(ResourceList.this.path_record.size() - 1);
									Log.i("debug_tag", "refresh " + target);
									LoadFile loadFile = new LoadFile();
									loadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, target);
									ResourceList.this.Filelist_adapter.notifyDataSetChanged();
									return;
								}
								Log.w("debug_tag", "重新整理錯誤, 索引有問題");
							}
						});
						this.Filelist.setOnItemLongClickListener(this.filelist_longclick_listener);
						this.Filelist.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus) {
									// postAtFrontOfQueue runs the reset ahead of other pending
									// messages, so the first row is selected as soon as the list
									// gains focus.
									ResourceList.this.focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
										@Override
										public void run() {
											ResourceList.this.Filelist.setSelection(0);
										}
									});
								}
							}
						});
						// The mode is set before LoadTask starts, so the loaded list is handled as
						// a file picker.
						this.currentMode = IN_PICKFILE;
						LoadTask task = new LoadTask();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
						this.addBtn = (Button) findViewById(R.id.pick_file);
						this.cancelBtn = (Button) findViewById(R.id.pick_cancel);
						this.addBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Adding requires at least one selected file. Otherwise only a
								// toast is shown and the picker stays open.
								if (ResourceList.this.song_list.size() > 0) {
									ResourceList.this.add_to_playlist();
									ResourceList.this.back_to_playnow(2);
									return;
								}
								ResourceList resourceList = ResourceList.this;
								Toast.makeText(resourceList, resourceList.getString(R.string.file_select_nothing), Toast.LENGTH_SHORT).show();
							}
						});
						this.cancelBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ResourceList.this.back_to_playnow(2);
							}
						});
					} else {
						Log.i("debug_tag", "非音樂, 非特殊模式");
						findviews();
						setNormalListener();
					}
				}
			} else {
				Log.i("debug_tag", "特殊模式");
				findviews();
				setNormalListener();
				this.gs_mode = true;
				if (path.lastIndexOf("/U-Drive") != -1) {
					WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME,
							CyvaToSiteInfo.PASSWORD);
					mani.login();
					Boolean status2 = mani.isFileExists("/U-Drive");
					Log.v("debug_tag", "U-Drive exist ? " + status2);
					// When the U-Drive folder is absent, the dialog cannot be cancelled, so
					// confirming is the only way out. The main screen is started only if
					// ViewManager does not already hold it, which avoids a second copy.
					if (!status2) {
						ViewManager.unRegister(this);
						AlertDialog.Builder alert = new AlertDialog.Builder(this);
						alert.setTitle(getResources().getString(R.string.udrive_label));
						alert.setMessage(getResources().getString(R.string.udrive_unused_hint));
						alert.setCancelable(false);
						alert.setPositiveButton(getResources().getString(R.string.alert_dialog_confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (!ViewManager.contains("MPortalMain")) {
									ResourceList.this.startActivity(new Intent(ResourceList.this, MPortalMain.class));
								}
								ResourceList.this.finish();
							}
						});
						alert.show();
					}
				}
			}
		}
		// Starting the service before binding keeps it alive after the last client unbinds. Flag 1
		// is BIND_AUTO_CREATE.
		getApplicationContext().startService(new Intent(this, CyvaToService.class));
		getApplicationContext().bindService(new Intent(this, CyvaToService.class), this.mServiceConnection, 1);
		this.homeKeyPressed = false;
		onAttachedToWindow();
	}

	/**
	 * findViewById searches the current content view, so this must run after setContentView.
	 * Calling it again rebinds the fields and listeners to the current layout.
	 */
	private void findviews() {
		// for swipeRefreshLayout (Swipe To Refresh)
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.ResourceListSwipeRefreshLayout);
		swipeLayout.setOnRefreshListener(onSwipeToRefresh);
		swipeLayout.setColorSchemeResources(R.color.main_title);

		titleSelector = (RelativeLayout) findViewById(R.id.ResourceListTitleSelector);
		arrow = (ImageView) findViewById(R.id.IvArrow);

		resourceListView = (ListView) findViewById(R.id.ResourceListView);
		emptyText = (TextView) findViewById(R.id.EmptyTextView);
		emptyText.setVisibility(View.GONE);

		homeBtn = (ImageButton) findViewById(R.id.HomeButton);
		backBtn = (ImageButton) findViewById(R.id.backBtn);
		backTxt = (TextView) findViewById(R.id.backTxt);
		refreshTxt = (TextView) findViewById(R.id.refreshTxt);
		sortBtn = (ImageButton) findViewById(R.id.sortBtn);
		filesdownloadBtn = (ImageButton) findViewById(R.id.FilesDownloadButton);
		menuBtn = (ImageButton) findViewById(R.id.menuBtn);
		dummyBtn = (ImageButton) findViewById(R.id.dummydummy);
		menuBtn.setVisibility(View.GONE);
		dummyBtn.setVisibility(View.GONE);

		file_process = (Button) findViewById(R.id.file_process);
		file_add = (Button) findViewById(R.id.file_add);
		file_select_all = (Button) findViewById(R.id.file_select_all);
		extra_menu_layout = (LinearLayout) findViewById(R.id.extra_menu_layout);

		file_ok = (Button) findViewById(R.id.file_ok);
		file_cancel = (Button) findViewById(R.id.file_cancel);
		extra_menu_select_layout = (LinearLayout) findViewById(R.id.extra_menu_select_layout);
	}
}
