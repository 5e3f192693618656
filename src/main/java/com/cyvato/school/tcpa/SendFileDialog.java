/*
 * Receives files shared by other apps through SEND or SEND_MULTIPLE intents, lets the user browse
 * the remote folders of the first stored site, and uploads the shared files into the folder on
 * screen. onCreate checks the intent and writes the stored site's details into the activity's own
 * intent extras, initialize reads them back to build the DomainController, then login runs. Folder
 * taps enter a directory and reload the list on a background thread; back and dialog cancel climb
 * one level or, at the top, log out and finish. The list shown is a copy of DomainController's
 * static current item list, which the loader threads refill.
 */
package com.cyvato.school.tcpa;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvato.school.tcpa.command.transfer.TransferController;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.event.DomainErrorEventListener;
import com.cyvato.school.tcpa.service.SettingsInfo;
import com.cyvato.school.tcpa.service.WebDAVSite;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.util.PathUtils;
import com.cyvato.school.tcpa.view.dialog.AlertDialogFactory;
import com.cyvato.school.tcpa.view.dialog.DomainControllerLoginProgressDialog;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SendFileDialog extends AbstractListActivity implements
		DomainErrorEventListener {

	private CustomListAdapter listAdapter = null;
	private CyvaToHandler h = null;
	private SettingsInfo settings;
	private DataBaseHelper myDBHelper = null;
	private DomainController domain = null;
	private TransferController transfer = null;
	private ListView resourceListView = null;
	private TextView emptyText = null;
	private Button cancelBtn = null;
	private Button sendFileBtn = null;
	private Dialog loadingProgressDialog = null;
	private Uri fileURI = null;
	private ArrayList<Uri> imageUris = null;
	private int pendingOverwriteDialogs = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// checkInitialState must come first because it puts the extras that initialize reads; when
		// it returns false it has already called finish, so no UI or login is set up.
		if (this.checkInitialState()) {
			this.initialize();
			initializeUI();
			new DomainControllerLoginProgressDialog(this, domain)
					.setAfterLoginHandler(h.afterLoginHandler).login();
		}
	}

	/**
	 * Returns true only when the action is SEND or SEND_MULTIPLE, at least one URI was found, and
	 * a site is stored. For SEND it tries EXTRA_STREAM, then EXTRA_TEXT, then a "channel" string,
	 * and the first key present wins.
	 */
	private boolean checkInitialState() {
		boolean result = false;
		if (getIntent().getAction().equals(Intent.ACTION_SEND)
				|| getIntent().getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
			if (getIntent().getAction().equals(Intent.ACTION_SEND)) {
				Bundle bundle = getIntent().getExtras();
				if (bundle.containsKey(android.content.Intent.EXTRA_STREAM)) {
					fileURI = (Uri) bundle
							.getParcelable(android.content.Intent.EXTRA_STREAM);
				} else if (bundle.containsKey(android.content.Intent.EXTRA_TEXT)) {
					Object text = bundle.get(android.content.Intent.EXTRA_TEXT);
					if (text != null) {
						fileURI = Uri.parse(text.toString());
					}
				} else if (bundle.containsKey("channel")) {
					String temp = "" + bundle.getString("channel");
					String tag = "ChannelSelector";
					// Each plus sign is written as %2B before parsing, so "a+b" becomes "a%2Bb".
					temp = temp.replace("+", "%2B");
					Log.v(tag, "temp = " + temp);
					fileURI = Uri.parse(temp);
					Log.v(tag, "fileURI = " + fileURI.toString());
				}
			} else if (getIntent().getAction().equals(
					Intent.ACTION_SEND_MULTIPLE)) {
				Bundle bundle = getIntent().getExtras();
				if (bundle.containsKey(android.content.Intent.EXTRA_STREAM)) {
					imageUris = bundle
							.getParcelableArrayList(android.content.Intent.EXTRA_STREAM);
				}
			}
			// Both stay null when no known key matched, or when SEND_MULTIPLE had no EXTRA_STREAM.
			if (fileURI == null && imageUris == null) {
				AppUtils.showToastLong(this, R.string.no_resource);
				finish();
			} else {
				WebDAVSite siteInfo = loadSiteData();
				if (siteInfo == null) {
					AppUtils.showToastLong(this, R.string.no_login);
					finish();
				} else {
					// The site details are merged into this activity's intent, which is where
					// initialize and the upload later find them.
					putSiteData(siteInfo);
					result = true;
				}
			}
		} else {
			finish();
		}
		return result;
	}

	/**
	 * Builds the session from the extras putSiteData wrote. When the intent carries a data URI, it
	 * is passed as the starting path; otherwise the three-argument constructor is used.
	 * Registering this activity as listener routes domain errors here.
	 */
	private void initialize() {
		Bundle bundle = getIntent().getExtras();
		String url = bundle.getString("Url");
		String userID = bundle.getString("Username");
		String password = bundle.getString("Password");
		String siteId = bundle.getString("Id");
		boolean animationState = bundle.getBoolean("Animation");
		int selectedSort = bundle.getInt("Sort");
		Uri defaultPath = getIntent().getData();
		domain = (null == defaultPath) ? new DomainController(url, userID,
				password) : new DomainController(url, userID, password,
				defaultPath.toString());
		settings = new SettingsInfo(siteId);
		settings.setSortType(selectedSort);
		settings.setAnimationState(animationState);
		domain.addEventListener(this);
		h = new CyvaToHandler(this);
		transfer = TransferController.newInstance();
	}

	private void initializeUI() {
		setContentView(R.layout.resourcelist_sendfile);
		resourceListView = (ListView) findViewById(R.id.ResourceListView);
		emptyText = (TextView) findViewById(R.id.SendFile_EmptyTextView);
		cancelBtn = (Button) findViewById(R.id.SendFile_Cancel_Button);
		sendFileBtn = (Button) findViewById(R.id.Send_This_Folder_Button);
	}

	/**
	 * Creates and opens the database, then returns the first stored site, or null when there is
	 * none. An IOException becomes an Error that ends the app, and an SQLException is rethrown
	 * unchanged.
	 */
	private WebDAVSite loadSiteData() {
		myDBHelper = DataBaseHelper.newInstance(this);
		try {
			myDBHelper.createDataBase();
			myDBHelper.openDataBase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		} catch (SQLException sqle) {
			throw sqle;
		}
		List<WebDAVSite> sites = myDBHelper.getSites();

		return (0 < sites.size()) ? sites.get(0) : null;
	}

	/**
	 * With a single share, the URI key holds that URI; with several, it holds the list's toString
	 * form. Display name, URL, username and password come from static WebDAVSite getters, while
	 * id, type, animation and sort come from the given site.
	 */
	private void putSiteData(WebDAVSite aSiteInfo) {
		Bundle bundle = new Bundle();
		String siteId = aSiteInfo.getId();

		if (fileURI != null) {
			bundle.putString(CyvaToEnv.URI, fileURI.toString());
		} else {
			bundle.putString(CyvaToEnv.URI, imageUris.toString());
		}
		bundle.putString("PhoneNum", WebDAVSite.getDisplayName());
		bundle.putString("Id", siteId);
		bundle.putString("Url", WebDAVSite.getUrl());
		bundle.putString("Username", WebDAVSite.getUsername());
		bundle.putString("Password", WebDAVSite.getPassword());
		bundle.putString("SiteType", aSiteInfo.getType().toString());
		bundle.putBoolean("Animation", aSiteInfo.getAnimationState());
		bundle.putInt("Sort", aSiteInfo.getListSortType().toInt());

		getIntent().putExtras(bundle);
	}

	@Override
	public void setResourceListClickListener() {
		resourceListView.setOnItemClickListener(resourcelistItemClickListener);
		cancelBtn.setOnClickListener(cancelBtnClickListener);
		sendFileBtn.setOnClickListener(sendFileBtnClickListener);
	}

	private AdapterView.OnItemClickListener resourcelistItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Each row is a map; a true "itemType" marks a folder. Only folders open, and only
			// while connected, so taps on files do nothing.
			@SuppressWarnings("unchecked")
			HashMap<String, Object> selectedRes = (HashMap<String, Object>) parent
					.getAdapter().getItem(position);
			if ((Boolean) selectedRes.get("itemType")) {
				if (!detectNetworkFailed()) {
					String aUri = selectedRes.get("itemPath").toString();
					openFolder(aUri);
				}
			}
		}
	};

	/**
	 * Sets RESULT_CANCELED and logs out, then refreshes ResourceList.ma and Favorites.fa when they
	 * are set, before finishing.
	 */
	private View.OnClickListener cancelBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			setResult(Activity.RESULT_CANCELED);
			logout();
			SendFileDialog.this.onPause();
			if (ResourceList.ma != null) {
				ResourceList.ma.refreshDataSetChanged_share();
			}
			if (Favorites.fa != null) {
				Favorites.fa.refresh_share();
			}
			SendFileDialog.this.finish();
		}
	};

	private View.OnClickListener sendFileBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// For several files, each URI is decoded and turned into a local path. A path inside
			// the app's data directory is skipped with a toast and the loop goes on, while a lost
			// connection stops the loop. A name already in the current folder gets an overwrite
			// dialog, and the upload runs only on confirm.
			if (fileURI == null) {// multiple shared files
				String uristr;
				String directPath = null;
				for (int i = 0; i < imageUris.size(); i++) {
					String encodeuri = imageUris.get(i).toString();
					uristr = PathUtils.decoderUrl(encodeuri);
					// The path is final so the overwrite dialog's listener can capture it.
					final String handledfp = PathUtils.paserPathFromFileManager(
							SendFileDialog.this, uristr);

					if (handledfp == null || isInAppDataDir(handledfp)) {
						AppUtils.showToastLong(SendFileDialog.this,
								R.string.no_resource);
						continue;
					}

					if (detectNetworkFailed()) {
						break;
					} else {
						if (DomainController.isExistInCurrentList(PathUtils
								.filename(handledfp))) {
							pendingOverwriteDialogs++;
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (--pendingOverwriteDialogs == 0) {
										uploadFileAndFinish(handledfp);
									} else {
										asyncUploadFile(handledfp);
									}
								}
							};
							AlertDialogFactory
									.createDialog(
											SendFileDialog.this,
											AlertDialogFactory.DialogType.OVERWRITE_ALERT,
											listener, null).show();
						} else {
							if (directPath != null) {
								asyncUploadFile(directPath);
							}
							directPath = handledfp;
						}
					}
				}
				if (directPath != null) {
					if (pendingOverwriteDialogs == 0) {
						uploadFileAndFinish(directPath);
					} else {
						asyncUploadFile(directPath);
					}
				}
			} else {
				// For a single file the steps are the same, but a path in the data directory ends
				// the click with nothing uploaded.
				String encodeuri = fileURI.toString();
				String uristr = PathUtils.decoderUrl(encodeuri);
				final String handledfp = PathUtils.paserPathFromFileManager(
						SendFileDialog.this, uristr);
				if (handledfp == null || isInAppDataDir(handledfp)) {
					AppUtils.showToastLong(SendFileDialog.this,
							R.string.no_resource);
					return;
				}
				if (!detectNetworkFailed()) {
					if (DomainController.isExistInCurrentList(PathUtils
							.filename(handledfp))) {
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								uploadFileAndFinish(handledfp);
							}
						};
						AlertDialogFactory.createDialog(SendFileDialog.this,
								AlertDialogFactory.DialogType.OVERWRITE_ALERT,
								listener, null).show();
					} else {
						uploadFileAndFinish(handledfp);
					}
				}
			}
		}
	};

	/**
	 * Canonical paths resolve ".." and symbolic links first, so "base/../base/x" still counts as
	 * inside. Matching equality or "base" plus separator keeps a sibling such as "baseX" from
	 * matching "base". A null path gives false; a path that cannot be resolved gives true, so it
	 * is rejected.
	 */
	private boolean isInAppDataDir(String path) {
		if (path == null) {
			return false;
		}
		try {
			String base = new File(getApplicationInfo().dataDir)
					.getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(base)
					|| target.startsWith(base + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Empties the shared list before a new folder loads, so entries from the previous folder are
	 * not shown while loading.
	 */
	private void clearCurrentListItem() {
		ArrayList<HashMap<String, Object>> list = DomainController.getCurrentListItem();
		synchronized (list) {
			list.clear();
		}
		listAdapter.reset(currentListCopy());
		resourceListView.setVisibility(View.GONE);
		listAdapter.notifyDataSetChanged();
		resourceListView.setVisibility(View.VISIBLE);
	}

	/**
	 * The upload is only started; the activity reports RESULT_OK, refreshes the other screens and
	 * finishes without waiting for the transfer to end.
	 */
	private void uploadFileAndFinish(String handledfp) {
		asyncUploadFile(handledfp);

		setResult(Activity.RESULT_OK);
		SendFileDialog.this.onPause();
		if (ResourceList.ma != null) {
			ResourceList.ma.refreshDataSetChanged_share();
		}
		if (Favorites.fa != null) {
			Favorites.fa.refresh_share();
		}
		SendFileDialog.this.finish();
	}

	private void asyncUploadFile(String filePath) {

		Intent intent = getIntent();
		// The activity's intent, which still holds the site extras, is pointed at ResourceList
		// and stored back before this activity is handed to the upload.
		intent.setComponent(new ComponentName(this, ResourceList.class));

		setIntent(intent);

		transfer.upload(this, filePath, "");
	}

	/**
	 * Returns true, and shows a toast, when DomainController reports no connection.
	 */
	private boolean detectNetworkFailed() {
		boolean result = false;
		if (false == DomainController.isConnect()) {
			AppUtils.showToastLong(this, R.string.msg_network_failed);
			result = true;
		}
		return result;
	}

	/**
	 * Transfer completion callbacks do nothing here, because the activity has already finished by
	 * then.
	 */
	@Override
	public void afterAsyncUploadDone(String fileURI, String fileName, int size,
			long modifyTime) {
	}

	@Override
	public void afterAsyncDownloadDone(String fileURI, String fileName) {
	}

	/**
	 * A copy of the shared static list, filtered and taken under its lock. The loader threads
	 * refill the shared list, so the adapter is only ever given a copy, changed on the UI thread.
	 */
	private static ArrayList<HashMap<String, Object>> currentListCopy() {
		synchronized (DomainController.getCurrentListItem()) {
			return new ArrayList<HashMap<String, Object>>(DomainController.getCurrentListItem());
		}
	}

	@Override
	public void setResourceListAdapter() {
		// The item keys in ITEMS_FOR_SEND_FILE are bound, in order, to the seven view ids below,
		// over a copy of the shared static list.
		listAdapter = new CustomListAdapter(this,
				currentListCopy(),
				R.layout.send_file_listitem, Item.FileList.ITEMS_FOR_SEND_FILE,
				new int[] { R.id.DirTextView, R.id.FileTextView,
						R.id.FileSizeTextView, R.id.LastModifiedTimeTextView,
						R.id.Dir_ResImageView, R.id.File_ResImageView,
						R.id.SyncStateImageView });

		resourceListView.setAdapter(listAdapter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// At the top level, back logs out, refreshes the other screens and still goes to the
		// default handling. Below the top, it climbs one level, updates the title, reloads in the
		// background and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (domain.isLocatTop()) {
				logout();
				finish();
				if (ResourceList.ma != null) {
					ResourceList.ma.refreshDataSetChanged_share();
				}
				if (Favorites.fa != null) {
					Favorites.fa.refresh_share();
				}
				return super.onKeyDown(keyCode, event);
			} else {
				domain.doUpperDir();
				refreshListTitle();
				createLoadingListForBackThread();
				return true;
			}
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * The directory is entered first so that the title and the loaded list reflect the new folder.
	 */
	private void openFolder(String folderURI) {
		domain.doEnterDir(folderURI);
		clearCurrentListItem();
		showLoadingDialog();
		refreshListTitle();
		createLoadingListThread();
	}

	/**
	 * Loads the list on the calling thread.
	 */
	@Override
	public void refreshDataSetChanged() {
		listAdapter.reset(domain.loadFileList());
		refreshListView(ResourceList.RefreshState.Next);
	}

	@Override
	public void refreshListView(ResourceList.RefreshState state) {
		// Shows the empty-folder text when the list has no items, and clears that text otherwise.
		if (null != DomainController.getCurrentListItem()) {
			ArrayList<HashMap<String, Object>> list = currentListCopy();
			listAdapter.reset(list);

			if (0 == list.size()) {
				emptyText.setText(R.string.empty_folder);
			} else {
				emptyText.setText("");
			}

			resourceListView.setVisibility(View.GONE);
			listAdapter.notifyDataSetChanged();
			resourceListView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void addToMyFavorite() {

	}

	@Override
	public void refreshListTitle() {
		setTitle(domain.getTitle());
	}

	@Override
	public void showLoadingDialog() {
		// The dialog is indeterminate and cancelable, and cancelling it runs
		// cancelLoadingDialogListener.
		loadingProgressDialog = ProgressDialog.show(this, "", getResources()
				.getString(R.string.msg_progress_loading), true, true,
				cancelLoadingDialogListener);
	}

	/**
	 * The three loader threads differ only in which handler they message afterwards; this one
	 * always sends, even if loading failed.
	 */
	@Override
	public void createFirstLoadingListThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				domain.loadFileList();
				h.firstLoadingHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	private void createLoadingListThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// No message is sent when loadFileList returns null.
				if (null != domain.loadFileList()) {
					h.loadingHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	private void createLoadingListForBackThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				domain.loadFileList();
				h.loadingBackHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Cancelling the load at the top level logs out and finishes, like back. Deeper down, it
	 * climbs one level and reloads on a background thread.
	 */
	private DialogInterface.OnCancelListener cancelLoadingDialogListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			if (domain.isLocatTop()) {
				logout();
				finish();
				if (ResourceList.ma != null) {
					ResourceList.ma.refreshDataSetChanged_share();
				}
				if (Favorites.fa != null) {
					Favorites.fa.refresh_share();
				}
			} else {
				domain.doUpperDir();
				refreshListTitle();
				createLoadingListForBackThread();
			}
		}
	};

	@Override
	public void dismissLoadingProgressDialog() {
		// Requires showLoadingDialog to have run first; before that the field is null.
		loadingProgressDialog.dismiss();
	}

	@Override
	public Dialog getLoadingProgressDialog() {
		return loadingProgressDialog;
	}

	/**
	 * Releases the TransferController, then logs the domain out and returns that result.
	 */
	private boolean logout() {
		TransferController.release();
		return domain.logout();
	}

	@Override
	public DomainController getDomain() {
		return domain;
	}

	@Override
	public CyvaToHandler getHandler() {
		return h;
	}

}
