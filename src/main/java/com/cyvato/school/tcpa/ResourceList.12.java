package com.cyvato.school.tcpa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.api.DeleteAPI;
import com.cyvato.school.tcpa.command.DownloadFileCommand;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.ApplicationSecurity;
import com.cyvato.school.tcpa.service.MyFavoriteList;
import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.util.PathUtils;
import com.cyvato.school.tcpa.view.dialog.CustomProgressDialog;
import com.cyvato.school.tcpa.view.list.CustomListAdapter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity that lists the current WebDAV folder held in the static domain, with delete, rename,
 * new-folder, unshare and download actions. Every list refresh ends in refreshListView, which
 * rebinds the adapter to DomainController.getCurrentListItem().
 */
public  class ResourceList extends AbstractListActivity {
	
	public static DomainController domain;
	/**
	 * Assigned only in onResume when a backup view is restored; refreshListTitle reads it for the
	 * empty-title case, so it must be set before a title with length 0 reaches that method.
	 */
	public static ResourceList ma;
	private static String debug_tag = "ResourceList";
	
	public static boolean reboot_status = true;
	private ImageView arrow;
	private boolean stillInThisPage = false;
	private boolean change = false;
	private LayoutInflater inflater = null;
	
		
	private ListView resourceListView = null;
	private CustomListAdapter listAdapter = null;
	private TextView emptyText = null;
	private AlertDialog renameAlertDialog = null;
	private EditText fileNameEditText = null;
	private CustomProgressDialog openFileProgressDialog = null;
	private Dialog loadingProgressDialog = null;
	private AlertDialog newFolderDialog = null;
	private ProgressDialog progressDialog = null;
	
	private CyvaToHandler h = null;
	

	public boolean homeKeyPressed = false;

	
	public ApplicationSecurity applicarionSecurity = new ApplicationSecurity();

	// used to prevent share refresh self many times
	public int share_a = 0;

	boolean innerChange = false;
	boolean inGroupSharedTop = false;
	
	
	ArrayList<HashMap<String, Object>> backupList = new ArrayList<HashMap<String, Object>>();

	public enum RefreshState {
		Next,
		Back
	}

	@Override
	protected void onStart(){  
	      
        // The security setting is re-read from the database on every start. The home-key lock
        // screen opens only when the setting is on and homeKeyPressed is set, and the flag is
        // cleared either way, so one press shows the lock at most once.
        DataBaseHelper cyvaTo = new DataBaseHelper(this);
        cyvaTo.openDataBase();
        applicarionSecurity = cyvaTo.selectApplicationSecurity();
        cyvaTo.close();
        if(applicarionSecurity.getCheckBoxStatus()!=0 ){
            if(homeKeyPressed == true){
            	homeKeyPressed = false;
                startActivity(new Intent(this, SecurityHomeKey.class));
            }
        }else{
            homeKeyPressed = false;
        }

        super.onStart();        
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");     
    } 
	
		
	private void openDeleteDialog(final HashMap<String, Object> selectedRes, final boolean isFile) {
		new AlertDialog.Builder(this)
		  .setTitle(getResources().getString(
		    isFile ? R.string.alert_dialog_file : R.string.alert_dialog_folder)
		    + selectedRes.get("itemText"))
		  .setMessage(R.string.alert_dialog_delete_msg)
		  .setIcon(android.R.drawable.ic_menu_help)
		  .setPositiveButton(R.string.alert_item_delete, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
				   // The delete call runs inside the click callback itself. The list refresh and
				   // the toast follow only when it returns true; on failure the dialog simply
				   // closes with no message.
				   boolean isDelete = new DeleteAPI().deleteItems(
					     selectedRes.get("itemParentPath").toString(),
					     selectedRes.get("itemText").toString());
				   
				   if (isDelete) {
				    String absPath = selectedRes.get("itemAbsPath").toString();
				    String localFileLocation = DomainController.getLocalDirFullPath() + "/" + PathUtils.filename(absPath);

				    String matchFavoriteId = MyFavoriteList.getMatchFavoriteId(localFileLocation);
				    Log.d("CyvaTo", "id is : " + matchFavoriteId);
				   
				   refreshDataSetChanged();
				   AppUtils.showToastLong(ResourceList.this, 
				     isFile ? R.string.toast_file_delete_1 : R.string.toast_folder_delete_1, 
				     (String) selectedRes.get("itemText"), 
				     isFile ? R.string.toast_file_delete_2 : R.string.toast_folder_delete_2); 

				   }
				  }

			   private void cleanMyFavoriteRecord(String id) {
			    MyFavoriteList.deleteFavorite(id);
			    DataBaseHelper.getInstance().deleteFavorite(id);  
			    refreshDataSetChanged();
			   }
		  })
		  .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int whichButton) {
		  }
		  })
		  .show();
	}
		
	// stop share for GroupShare folder
	private void stopsharing(final HashMap<String, Object> selectedRes, final boolean isFile) {
		// Unsharing goes by itemPath, the DAV path, and not by itemAbsPath as delete does. The
		// refresh and the toast happen only on success.
		if (DomainController.delete(selectedRes.get("itemPath").toString())) {
			refreshDataSetChanged();
			AppUtils.showToastLong(ResourceList.this, 
				     isFile ? R.string.toast_file_delete_1 : R.string.toast_unshare_folder_1, 
				     (String) selectedRes.get("itemText"), 
				     isFile ? R.string.toast_file_delete_2 : R.string.toast_unshare_folder_2); 
		}
	}
	
	private void stopsharing_multi(final ArrayList<HashMap<String, Object>> list, 
			final boolean isFile) {
		
		// Each successful item triggers its own full refresh and toast, so unsharing N items
		// reloads the list N times.
		for (HashMap<String, Object> selectedRes : list) {
			if (DomainController.delete(selectedRes.get("itemPath").toString())) {
				refreshDataSetChanged();
				AppUtils.showToastLong(ResourceList.this, 
					     isFile ? R.string.toast_file_delete_1 : R.string.toast_unshare_folder_1, 
					     (String) selectedRes.get("itemText"), 
					     isFile ? R.string.toast_file_delete_2 : R.string.toast_unshare_folder_2); 
			}
		}
	}

	private void openCreateFolderDialog() {
		View newFolderDialogView = inflater.inflate(R.layout.new_folder, null);
		final EditText fdText = (EditText) newFolderDialogView.findViewById(R.id.new_folder_name);
		newFolderDialog = new AlertDialog.Builder(this).create();
		newFolderDialog.setButton(Dialog.BUTTON_POSITIVE, getResources().getString(R.string.alert_dialog_create),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						closeKeyboard(newFolderDialog, which);
						// The name is read on the UI thread before the worker starts and is passed
						// through as typed, empty or not. mkDir's result reaches new_dir_handler
						// under the keys "folderName" and "mkdirResult".
						final String folderName = fdText.getText().toString();

						new Thread(new Runnable() {
							public void run() {
								int mkdirResult = domain.mkDir(folderName);
								Message m = new Message();
								Bundle data = new Bundle();
								data.putString("folderName", folderName);
								data.putInt("mkdirResult", mkdirResult);
								m.setData(data);
								new_dir_handler.sendMessage(m);
							}
						}).start();
					}
				});
		newFolderDialog.setButton(Dialog.BUTTON_NEGATIVE, getResources().getString(R.string.alert_dialog_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Cancel */
						closeKeyboard(newFolderDialog, whichButton);
					}
				});
		newFolderDialog.setView(newFolderDialogView);
		newFolderDialog.show();
	}
		
	//refresh DateSetChanged
	@Override
	public void refreshDataSetChanged() {
		
		// Order: leave multi-select, hide the keyboard, rebind the adapter, reload the file list
		// on the calling thread, then redraw from the current list items.
		resetMultiMode();
		
		// close soft keyboard
		closeKeyboard();
		setResourceListAdapter();
		listAdapter.reset(domain.loadFileList());
		refreshListView(RefreshState.Next);
	}
	
	
	//refresh when get back from share
	public void refreshDataSetChanged_share() {
		
		 resourceListView.setVisibility(View.GONE);
		
		 // The upper-dir reload runs only while share_a is still 0 and the title is the
		 // resource-list label. share_a is incremented on every call, so later calls only notify
		 // the adapter.
		 if (domain.getTitle().equals(
	    getResources().getString(R.string.cyvato_resourcelist_btn_label)) && share_a == 0) {
		  domain.doUpperDir();
		  clearCurrentListItem();
		  // The loading dialog is shown only when going up has emptied the history.
		  if (domain.isHistoryEmpty()) {
		   showLoadingBackDialog();
		  }
		  refreshListTitle();
		  createLoadingListForBackThread();
		  listAdapter.reset(domain.loadFileList());
		  refreshListView(RefreshState.Next); 
		  refreshListTitle();
		 } else {
		  listAdapter.notifyDataSetChanged();
		  refreshListTitle();
		 }
		  
		resourceListView.setVisibility(View.VISIBLE);
		share_a++;
		
	}
	
	@Override
	public void refreshListView(final RefreshState state) {
		String uri = DomainController.getCurrentURI();
		Log.d("debug_tag", "目前路徑 = " + uri);
		
		// The back arrow is hidden anywhere under MediaWizard or U-Drive, matched by substring.
		if (DomainController.getCurrentURI().contains("MediaWizard")
			|| DomainController.getCurrentURI().contains("U-Drive")) {
			arrow.setVisibility(View.INVISIBLE);
		} else {
			arrow.setVisibility(View.VISIBLE);
		}

		listAdapter.reset(DomainController.getCurrentListItem());

		if (DomainController.getCurrentListItem().size() == 0) {
			
			if (emptyText.getVisibility() != View.VISIBLE) {
				emptyText.setVisibility(View.VISIBLE);
			}

			String text;
			// GroupShared and MediaWizard match by substring, so their subfolders get the same
			// hint. U-Drive and the DAV root match exactly, so a U-Drive subfolder falls through
			// to the generic text. GroupShared is tested first and wins when a path contains both.
			if (uri.contains("/GroupShared")) {
				text = getString(R.string.empty_folder_groupshare);
			} else if (uri.contains("/MediaWizard")) {
				text = getString(R.string.empty_folder_media_wizard);
			} else if (uri.equals("/dav/webdav.php/U-Drive")) {
				text = getString(R.string.udrive_unused_hint);
			} else if (uri.equals("/dav/webdav.php")) {
				text = getString(R.string.empty_folder_resource_list);
			} else {
				text = getString(R.string.empty_folder);
			}
			emptyText.setText(text);
		}
		else {
			// Only the text is cleared; emptyText stays visible once it has been shown.
			emptyText.setText("");
		}
		
		setResourceListAdapter();
		// The list is hidden around notifyDataSetChanged and shown again before the layout
		// animation for the given direction starts.
		resourceListView.setVisibility(View.GONE);
		
		listAdapter.notifyDataSetChanged();

		resourceListView.setVisibility(View.VISIBLE);
		setLayoutAnimation(state);
	}

	@Override
	public void refreshListTitle() {
		TextView resourcelisttitleview = (TextView) findViewById(R.id.TitleLabel);
		if (domain.getTitle().length() != 0) {
			String title = domain.getTitle();
			// Special folder names map to localized labels. Any other title loses everything from
			// the last " - [owner" onward, e.g. "Docs - [owner x]" becomes "Docs".
			if ("GroupShared".equals(title)) {
				resourcelisttitleview.setText(getResources().getString(R.string.groupshare_label));
			} else if ("MediaWizard".equals(title)) {
				resourcelisttitleview.setText(getResources().getString(R.string.media_wizard_label));
			} else if ("U-Drive".equals(title)) {
				resourcelisttitleview.setText(getResources().getString(R.string.udrive_label));
			} else if (domain.isLocatRoot()) {
				resourcelisttitleview.setText(getString(R.string.cyvato_resourcelist_btn_label));
			} else {
			
			 if(title.contains(" - [owner")){
				 title = title.substring(0, title.lastIndexOf(" - [owner"));
			 }
				
				resourcelisttitleview.setText(title);
				
			}
		} else {
			resourcelisttitleview.setText(ma.getString(R.string.app_name));
		}
	}

	@Override
	public void showLoadingDialog() {
		 // The dialog is shown only while ViewManager holds "ResourceList". It is created with
		 // cancelable false.
		 if (ViewManager.contains("ResourceList")) {
			 loadingProgressDialog = ProgressDialog.show(this, "",
				     getResources().getString(R.string.msg_progress_loading),
				     true, false, cancelLoadingDialogListener);
		}
		
	}
	
	public void showLoadingBackDialog() {
		 loadingProgressDialog = ProgressDialog.show(this, "",
				   getResources().getString(R.string.msg_progress_loading), true, false);
	}
	
	@Override
	public void createFirstLoadingListThread() {
		// Clearing this suppresses the login-failure redirect in onPause until onResume sets it
		// back to true.
		reboot_status = false;
		
		DownloadThumbs task = new DownloadThumbs();
		String path = DomainController.getCurrentURI();
		Log.v("debug_tag", "current uri = " + path);
		// The thumbnail task takes "/" for the DAV root and the URI unchanged for any other path.
		// It runs on the thread pool, at the same time as the list load below.
		if ("/dav/webdav.php".equals(path)) {
			//將/dav/webdav.php 改成"/"
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "/" });
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { path });
		}
		new Thread(new Runnable() {
			public void run() {
				domain.loadFileList();
				h.firstLoadingHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	public void createLoadingListThread() {
		new Thread(new Runnable() {
			public void run() {
				// When loadFileList returns null no message is sent.
				if (domain.loadFileList() != null)
					h.loadingHandler.sendEmptyMessage(0);
			}
		}).start();

	}
	
		
	private void createLoadingListForBackThread() {
		new Thread(new Runnable() {
			public void run() {
				if (domain.loadFileList() != null)
					h.loadingBackHandler.sendEmptyMessage(0);
			}
		}).start();

	}
	
		
	private void dismissAllDialog() {
		if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
			loadingProgressDialog.dismiss();
		}

		if (openFileProgressDialog != null && openFileProgressDialog.isShowing()) {
			openFileProgressDialog.dismiss();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	public Dialog getLoadingProgressDialog() {
		return loadingProgressDialog;
	}
	
	@Override
	public void  dismissLoadingProgressDialog(){
		if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
			loadingProgressDialog.dismiss();
		}
	}
	
	public ProgressDialog getOpenFileProgressDialog() {
		return openFileProgressDialog;
	}
	
	
	private void handleRename(HashMap<String, Object> selectedRes, int filefolderflag) {
		final String absPath = selectedRes.get("itemAbsPath").toString();
		final String fileNamewithExetesionName = selectedRes.get("itemText").toString();
		final String exetensionFileName ;
		// Flag 0 treats the item as a folder, so the whole name is edited and no extension is
		// kept. Otherwise the name is split at the last dot, e.g. "report.v2.pdf" gives
		// "report.v2" in the editor and ".pdf" appended back on confirm.
		if( filefolderflag == 0){
		  exetensionFileName = "";
		}else{
		  exetensionFileName = takeExetensionName(fileNamewithExetesionName);
		}
		final String fileName ;
		if( filefolderflag == 0){
		 fileName = fileNamewithExetesionName;
		}else{
		 fileName = trimExetensionName(fileNamewithExetesionName);
		}
		fileNameEditText = new EditText(this);
		renameAlertDialog = new AlertDialog.Builder(this)
				.setPositiveButton(R.string.alert_dialog_confirm,
				  getPositiveOnClickListener(absPath, exetensionFileName))
								.setNegativeButton(R.string.alert_dialog_cancel,
						getNegativeClickListener()).create();
		
		fileNameEditText.setSingleLine();
		fileNameEditText.setText(fileName);
		fileNameEditText.setSelection(0, fileName.length());
		
		renameAlertDialog.setView(fileNameEditText);
		renameAlertDialog.setTitle(getResources().getString(R.string.context_menu_rename));
		renameAlertDialog.setMessage(getResources().getString(
				R.string.alert_dialog_rename_msg));

		renameAlertDialog.show();
	}
		
	private String trimExetensionName(final String fileName) {
		String subTreatedFolderFile = fileName;
		// With no dot the name is returned unchanged. A leading-dot name such as ".bashrc" trims
		// to "", and takeExetensionName returns ".bashrc" for it.
		int dotPos = subTreatedFolderFile.lastIndexOf(".");

		if (dotPos != -1) {
			subTreatedFolderFile = subTreatedFolderFile.substring(0,dotPos);
		}
		return subTreatedFolderFile;
	}
	
	private String takeExetensionName (final String fileName){
		String exetensionName = "";
		int dotPos = fileName.lastIndexOf(".");

		if (dotPos == -1) {
			exetensionName = "";
		}else{
			exetensionName = fileName.substring(dotPos,fileName.length());
		}
		return exetensionName;
	}

	private DialogInterface.OnClickListener getPositiveOnClickListener(final String abs_path, final String exetensionName) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//加上檔案類型
				final String renameString = fileNameEditText.getText().toString()+exetensionName;
				closeKeyboard(renameAlertDialog, which);
				new Thread(new Runnable() {
					public void run() {
						int renameFlag = domain.rename(renameString, exetensionName, abs_path);
						Message m = new Message();
						Bundle data = new Bundle();
						data.putInt("renameFlag", renameFlag);
						m.setData(data);
						rename_handler.sendMessage(m);
					}
				}).start();
			}
		};
	}
	
	private DialogInterface.OnClickListener getNegativeClickListener() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				closeKeyboard(renameAlertDialog, whichButton);
			}
		};
	}
		
	private void closeKeyboard(final AlertDialog dialog, final int whichButton) {
		if (dialog != null) {
			// The dialog button serves as the view whose window token the keyboard is closed from;
			// a null dialog is skipped.
			View focusedView = dialog.getButton(whichButton);
			AppUtils.closeKeyboard(this, focusedView);
		}
	}
	
	private void closeKeyboard() {
		View focusedView = getWindow().getCurrentFocus();
		AppUtils.closeKeyboard(this, focusedView);
	}

	private void clearSearchQueryText() {
	}
	
	@Override
	public boolean onSearchRequested(){
		// Returns true without calling super, so the default search UI is never started.
		return true;
	}

	@Override
	public DomainController getDomain() {
		return domain;
	}

	@Override
	public CyvaToHandler getHandler() {
		return h;
	}

	@Override
	protected void onStop() {
		Log.v(debug_tag, "ResourceList onStop");
		super.onStop();
		FlurryAgent.onEndSession(this);	
	}
	
	@Override
	protected void onPause() {
		Log.v(debug_tag, "ResourceList onPause");
		if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
			loadingProgressDialog.dismiss();
		}
		
		// 驗證登入狀態，若在本頁登入失敗時需轉換回登入頁重新登入。
		try{
			boolean status;
			// The redirect to the login page needs reboot_status true, a failed login check, and
			// no MPortalMain in ViewManager. An exception from the check is only logged.
			status = domain.isLogin();
			Log.d(debug_tag, "狀態 reboot=" + reboot_status + " 登入? " + status);
			if (reboot_status && status == false && !ViewManager.contains("MPortalMain")) {
				Log.v(debug_tag, "觸發登入失敗");
				Log.i("here","觸發登入失敗");
			
				Intent mIntent = new Intent(ResourceList.this, MPortalMain.class);
				mIntent.putExtra("status", "login fail");
				change = true;
				startActivity(mIntent);
			}
		} catch (Exception e) {
			Log.w("debug_tag", "checking failed");
		}
		// After our own redirect stillInThisPage is false, so onResume shows no device lock.
		// Otherwise the device check is reset and the lock is demanded on return.
		if (change) {
			stillInThisPage = false;
		} else {
			MPortalMain.checkDevicePass = false;
			stillInThisPage = true;
		}
		
		super.onPause();
	}
	
	@Override
	protected void onRestart() {
		Log.v(debug_tag, "ResourceList onRestart");
		
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		Log.v(debug_tag, "ResourceList onResume");
		// The device lock opens only when a lock exists, it has not been passed, and the pause
		// happened while staying on this page.
		if ((MPortalMain.hasDeviceLock && !MPortalMain.checkDevicePass) && stillInThisPage) {
			change = true;
			Intent devicePasswordIntent = new Intent(this, SecurityNo.class);
			startActivity(devicePasswordIntent);
		}
		change = false;
		reboot_status=true;
		Log.v(debug_tag,"目前傳輸限制狀態 =" + CyvaToSiteInfo.TRANSMISSION_ALERT_STATE);

		HashMap<String, Object> temp = new HashMap<String, Object>();	
		temp = DataBaseHelper.getInstance().GetDomainInfo();
		// All six keys must be present in the map, or toString throws NullPointerException. The
		// values overwrite the static CyvaToEnv fields on every resume.
		CyvaToEnv.CYVATO_URL = temp.get("CYVATO_URL").toString();
		CyvaToEnv.GATEWAY_PATH = temp.get("GATEWAY_PATH").toString();
		CyvaToEnv.GATEWAY_URL = temp.get("GATEWAY_URL").toString();
		CyvaToEnv.PORTAL_URI = temp.get("PORTAL_URI").toString();
		CyvaToEnv.PORTAL_URI_6GFREE = temp.get("PORTAL_URI_6GFREE").toString();
		CyvaToEnv.THUMB_DAV = temp.get("THUMB_DAV").toString();
		
		restore_record();


		// recovery backup view
		if (listAdapter != null && innerChange == true) {
			ma = this;
			innerChange = false;
			Log.i("hey", "onResume set backup view ");
			// The group-shared layout binds seven views, including owner and permission. The
			// normal layout binds five. The view IDs pair by position with the key array passed
			// alongside them.
			if (inGroupSharedTop) {
				 listAdapter = new CustomListAdapter(ResourceList.this, backupList,
				   R.layout.gs_file_listitem, Item.FileList.ITEMSSS, 
				   new int[] { R.id.GS_ResourceTextView, 
						R.id.GS_FileSizeTextView,
						R.id.GS_LastModifiedTimeTextView,
						R.id.GS_ResImageView,
						R.id.GS_SyncStateImageView,
						R.id.GS_OwnerNameTextView,
						R.id.GS_Permission});
			} else {
				 listAdapter = new CustomListAdapter(ResourceList.this, backupList,
				   R.layout.file_listitem, Item.FileList.ITEMS, 
				   new int[] { R.id.ResourceTextView, 
						R.id.FileSizeTextView,
						R.id.LastModifiedTimeTextView,
						R.id.ResImageView,
						R.id.SyncStateImageView});
			}
			
			resourceListView.setAdapter(listAdapter);
				
		}

		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		Log.v(debug_tag, "ResourceList onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onAttachedToWindow() {
		// The window type is set before super, so it is in place as the window is attached.
		this.getWindow().setType (WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		super.onAttachedToWindow();
	}
	
	//處理資料夾下載整個資料夾內的功能
	public void DownloadFolder(HashMap<String, Object> selectedRes){
		ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
		WebDavManipulate mani = new WebDavManipulate(
				CyvaToEnv.CYVATO_URL, 
				CyvaToSiteInfo.USERNAME,
				CyvaToSiteInfo.PASSWORD);
		// Login runs synchronously with the stored credentials; a failed login returns without any
		// message.
		Boolean login_status = mani.login();
		if(login_status){
			//drop the first part of folderPath for fit API usage
			String folderPath = ""+ selectedRes.get("itemAbsPath");
			// replace removes every occurrence of CYVATO_URL, not only the leading one: with URL
			// "U", "U/dav/a" becomes "/dav/a". An empty listing does nothing, and a listing error
			// is only logged.
			folderPath = folderPath.replace(CyvaToEnv.CYVATO_URL,"");
			Log.d("debug_tag","folderPath = "+folderPath);
			try{
				temp_list = mani.list(folderPath, CyvaToEnv.CYVATO_LOCAL_DIR).getFileInfoListByMap();
				if(temp_list.size()>0){
					multiFileProcessDownload(temp_list);
				}
			}catch (Exception e){
				Log.w("debug_tag" , "無法取得資料夾清單, " +e.getMessage() );
			}
		}
	}
	
	public void multiFileProcessDownload(ArrayList<HashMap<String, Object>> list) {
		ProcessFile task = new ProcessFile();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,list);
	}
	
	private void processDownload(HashMap<String, Object> currentHashMap) {
		final String absFilePath = currentHashMap.get("itemFilePath").toString();
		final String davFilePath = currentHashMap.get("itemPath").toString();
		// Both values must be boxed Long; a null throws NullPointerException and any other type
		// throws ClassCastException. They go into static setters on DownloadFileCommand before the
		// download starts.
		final long serverFileModificationDate = (Long) currentHashMap.get("itemPreciseTime");
		final long serverFileModificationSize = (Long) currentHashMap.get("itemPreciseSize");
		DownloadFileCommand.setSize(serverFileModificationSize);
		DownloadFileCommand.setDate(serverFileModificationDate);
		ResourceList.asyncDownloadFile(absFilePath, davFilePath,
				serverFileModificationDate, serverFileModificationSize);
	}
}
