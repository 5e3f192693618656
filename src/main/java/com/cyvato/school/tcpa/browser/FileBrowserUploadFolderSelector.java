/*
 * Lets the user pick a remote WebDAV folder to upload into, then hands the chosen folder to the
 * web view that opened the screen. Each list load runs in GrabList: it asks DomainController for
 * the entries at a path, keeps only directories, and updates the current path, title and parent
 * fields that drive both the action-bar title and Back navigation. Item clicks go one level down,
 * Back goes to parentPath, and the "complete" menu item turns the current path into a folder
 * relative to defaultPath. The change and stillInThisPage flags connect onPause and onResume so
 * that the device-lock screen is shown only after the user really left this page.
 */
package com.cyvato.school.tcpa.browser;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvato.school.tcpa.MPortalMain;
import com.cyvato.school.tcpa.MProtalWebView;
import com.cyvato.school.tcpa.OttWebView;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.SecurityNo;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.eBook.EBookWebView;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.view.list.BrowserUploadSelectorListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class FileBrowserUploadFolderSelector extends SherlockActivity {
	private final static String tag = "FileBrowserUploadFolderSelector";

	/**
	 * Holds the filtered directory rows; it is replaced, not cleared, on each load, and setAdapter
	 * builds a new adapter around it.
	 */
	private ListView file_lv = null;
	private BrowserUploadSelectorListAdapter adapter = null;
	private TextView emptyText = null;

	DomainController domain = null;
	private ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();

	private ActionBar bar = null;
	private ProgressDialog progressDialog = null;

	/**
	 * WebDAV root; every path passed to GrabList starts with it, and it is stripped off to build
	 * the upload folder.
	 */
	private String defaultPath = "/dav/webdav.php";
	private Handler focus_alternate_handler = new Handler();

	/**
	 * Title, parentPath and parentTitle are rewritten together in GrabList; Back relies on
	 * parentTitle being the last segment of parentPath.
	 */
	private String title = ""; // list title
	private String parentPath = ""; // current father directory path
	private String parentTitle = "";
	private boolean isBack = false;
	private String fileUploadName="";
	private String filePath="";
	private String url="";

	/**
	 * Set by onPause when the user left without going through finish() or the lock screen, so that
	 * the next onResume asks for the device lock.
	 */
	private boolean stillInThisPage = false;
	private boolean change = false;
	AlertDialog cancelDialog;
	ProgressDialog checkDialog;
	/**
	 * Once a load finds no network this stays true in this class, so later loads skip fetching and
	 * the menu and Back actions no longer show the cancel dialog.
	 */
	boolean cancel = false;

	AdapterView.OnItemClickListener file_lv_click_listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Marks a forward move so GrabList takes the new title from params[1] and moves the
			// old title into parentTitle.
			isBack = false;
			GrabList task = new GrabList();
			parentPath = file_list.get(position).get("itemParentPath")
					.toString();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
					file_list.get(position).get("itemPath").toString(),
					file_list.get(position).get("itemDirText").toString() });

		}
	};

	private View.OnFocusChangeListener fileListFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				// Posting at the front of the queue makes the selection reset to the first row run
				// before other pending UI work when the list gains focus.
				focus_alternate_handler.postAtFrontOfQueue(new Runnable() {

					@Override
					public void run() {

						file_lv.setSelection(0);
					}
				});
			}

		}
	};
	public String fromActivity = "";

	private String path = "";

	/**
	 * A pause caused by finish() or by opening the lock screen sets change first, so only other
	 * pauses clear checkDevicePass and arm the lock check.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (change) {
			stillInThisPage = false;
		} else {
			MPortalMain.checkDevicePass = false;
			stillInThisPage = true;
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(tag, "onCreate start");
		setContentView(R.layout.file_browser_upload_select);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		bar = getSupportActionBar();

		bar.setDisplayShowTitleEnabled(true);

		bar.setTitle(getResources().getString(R.string.file_upload_to));
		bar.setIcon(new ColorDrawable(getResources().getColor(
				android.R.color.transparent)));

		init();
		Intent it = getIntent();
		fromActivity = it.getStringExtra("from");
		fromActivity=fromActivity.trim();
		fileUploadName = it.getStringExtra("uploadfileName");
		fileUploadName=fileUploadName.trim();
		filePath = it.getStringExtra("filePath");
		filePath=filePath.trim();
		url = it.getStringExtra("url");
		url=url.trim();
		Log.i(tag, "onCreate end");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(tag, "onResume start");
		if (MPortalMain.hasDeviceLock && !MPortalMain.checkDevicePass
				&& stillInThisPage) {
			change = true;
			startActivity(new Intent(this, SecurityNo.class));
		} else {
			change = false;
		}
		// Every resume reloads from the root, so returning to this screen resets navigation to
		// defaultPath with isBack still at its last value.
		GrabList task = new GrabList();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				defaultPath);
		
		setlistener();
		Log.i(tag, "onResume end");
	}

	
	private void init() {
		// The WebDAV controller is built once with the site credentials and rooted at defaultPath
		// before any GrabList runs.
		domain = new DomainController(CyvaToEnv.CYVATO_URL,
				CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
		Log.i(tag, "domain: " + domain);
		file_lv = (ListView) findViewById(R.id.file_listview);
		emptyText = (TextView) findViewById(R.id.EmptyTextView);
		domain.setDefaultPath(defaultPath);
	}

	private void setlistener() {
		file_lv.setOnItemClickListener(file_lv_click_listener);
		file_lv.setOnFocusChangeListener(fileListFocusListener);
	}

	/**
	 * The negative button confirms the cancel and closes the screen with change set, so onPause
	 * does not arm the lock check; the positive button only dismisses the dialog.
	 */
	private void showCancelDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(
						getResources().getString(
								R.string.file_browser_cancel_upload))
				.setMessage(R.string.file_upload_cancel)
				.setNegativeButton(
						getResources().getString(R.string.switch_on),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Toast.makeText(
										FileBrowserUploadFolderSelector.this,
										getResources()
												.getString(
														R.string.file_browser_cancel_upload),
										Toast.LENGTH_LONG).show();
								change = true;
								finish();
							}
						}).setPositiveButton(getResources().getString(R.string.switch_off), new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                        }
	                    }); ;
		cancelDialog = builder.create();
		cancelDialog.show();

	}

	private void setAdapter() {
		adapter = new BrowserUploadSelectorListAdapter(this, file_list);
		file_lv.setAdapter(adapter);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Returns true for HOME and handled BACK so the default back behaviour (closing the
		// activity) is suppressed and BACK instead climbs one folder.
		boolean b = true;
		if(keyCode == KeyEvent.KEYCODE_HOME) {
		      Intent intent = new Intent();  
		      intent.setAction(Intent.ACTION_MAIN);  
		      intent.addCategory(Intent.CATEGORY_HOME);  
		      startActivity(intent);  
		} else {
			if(keyCode == KeyEvent.KEYCODE_BACK && !cancel) {
				// At the root there is no parent to return to, so BACK asks whether to cancel the
				// upload.
				if (path.equals(defaultPath)) {
					showCancelDialog();					
				} else {
					isBack = true;
					GrabList task = new GrabList();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parentPath);
				}
			} else {
				b = super.onKeyDown(keyCode, event);
			}
		}		
		return b;
	}
	
	public void refreshListTitle() {
		bar.setTitle(new StringBuilder(String.valueOf(fileUploadName)).append(getResources().getString(R.string.file_upload_to)).append(title).toString());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (!cancel) {
				showCancelDialog();
			} else {
				change = true;
				finish();
			}
			break;
		case R.id.complete:
			if (!cancel) {
				String folderPath = "";
				if(!path.equals(defaultPath)) {
					 // Turns an absolute path into one relative to the root, e.g.
					 // "/dav/webdav.php/docs/x" gives "docs/x"; at the root folderPath stays "".
					 folderPath = path.substring(defaultPath.length() + 1);
				} 
					
				// The caller named in the "from" extra decides which web view receives the folder;
				// an unknown value only shows the toast before closing.
				if(fromActivity.equals("EBookWebView"))
				{
					final EBookWebView eb=EBookWebView.eb;
					final String uploadFolder=folderPath;
					// uploadItems logs in and checks the server, which the UI thread may not do.
					new Thread(new Runnable() {
						public void run() {
							eb.uploadItems(filePath,fileUploadName,uploadFolder,url);
						}
					}).start();
				}
				else if(fromActivity.equals("MProtalWebView"))
				{
					MProtalWebView mw=MPortalMain.mi.getMpWeb();
					mw.downloadItems(url,fileUploadName,folderPath);
				}
				else if(fromActivity.equals("OttWebView"))
				{
					OttWebView ott=OttWebView.oWeb;
					ott.downloadItems(url,fileUploadName,folderPath);
				}
				
					Toast.makeText(this, getResources()
									.getString(R.string.process_favo_msg),
									Toast.LENGTH_LONG).show();
			}
			// Both cancel states close the screen, and change keeps onPause from arming the
			// device-lock check.
			change = true;
			finish();
			break;
		default:
			Log.d(tag, "default");
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Inflates the options menu of the folder selector.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.file_browser_upload_select_menu,
				menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing before reinflating stops the items from being added again each time the menu is
		// prepared.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.file_browser_upload_select_menu,
				menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	public boolean detectNetworkFailed() {
		return !DomainController.isConnect();

	}

	class GrabList extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i(tag, "GrabList start");
			// Indeterminate and not cancelable, so the user cannot interact until onPostExecute
			// dismisses it.
			progressDialog = ProgressDialog.show(
					FileBrowserUploadFolderSelector.this,
					getString(R.string.msg_progress_loading),
					getString(R.string.msg_progress_login), true, false);
		}

		@Override
		protected String doInBackground(String... params) {
			// check the network connect status before loading the list
			if (detectNetworkFailed()) {
				Log.i(tag, "detectNetworkFailed!!");
				cancel = true;
			}

			if (!cancel) {
				domain.resetListItem(params[0]);
				domain.loadFileList();
				temp_list = DomainController.getCurrentListItem();
				Log.i(tag, "temp_list: " + temp_list);
				Log.i(tag, "temp_list size: " + temp_list.size());
				file_list = new ArrayList<HashMap<String, Object>>();

				for (int i = 0; i < temp_list.size(); i++) {
					// "itemType" true marks a directory; files are dropped because only a target
					// folder can be chosen.
					boolean isDir = (Boolean) temp_list.get(i).get("itemType");

					if (isDir) {
						String foldername = temp_list.get(i)
								.get("itemDirText").toString();
						if(!foldername.equals("MediaWizard") && !foldername.equals("U-Drive") && !foldername.equals("GroupShared") && !foldername.equals("Recycled"))
						{
							file_list.add(temp_list.get(i));
						}
						
					}
				}
				path = params[0];
				// At the root, title becomes the resource-list label and both parent fields are
				// cleared.
				if (path.equals(defaultPath)) {
					title = getResources().getString(
							R.string.cyvato_resourcelist_btn_label);
					parentPath = "";
					parentTitle = "";
				} else {
					if (isBack) {
						// Back example: parentPath "/dav/webdav.php/a/b" and parentTitle "b" give
						// title "b", then parentPath "/dav/webdav.php/a" (the -1 removes the
						// slash) and parentTitle "a".
						title = parentPath.substring(parentPath
								.lastIndexOf(parentTitle));
						parentPath = parentPath.substring(0, parentPath
								.lastIndexOf(title) - 1);
						parentTitle = parentPath.equals(defaultPath) ? getResources().getString(
								R.string.cyvato_resourcelist_btn_label) : parentPath.substring(defaultPath
								.length() + 1);
					} else {
						parentTitle = title;
						title = params[1];
					}
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.i(tag, "onPostExecute");
			// With cancel set, the list and title are left as they were and only the
			// network-failure message is shown.
			if (!cancel) {
				if (file_list.size() == 0) {
					emptyText.setText(R.string.file_upload_hint);
				} else {
					emptyText.setText("");
				}
				refreshListTitle();
				setAdapter();
			} else {
				emptyText.setText(getResources().getString(
						R.string.msg_network_failed));
			}

			// Dismissed in both branches, so a failed load does not leave the blocking dialog on
			// screen.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}
}
