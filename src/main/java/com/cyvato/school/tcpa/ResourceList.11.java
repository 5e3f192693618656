package com.cyvato.school.tcpa;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import com.cyvato.school.tcpa.command.transfer.TransferController;
import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.SettingsInfo;
import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.util.AppUtils;
import com.cyvato.school.tcpa.util.PathUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ResourceList extends AbstractListActivity  {

	public enum OPERATIONAFTERDOWNLOADFILE{
		OPEN, SHARE, MYFAVORITE
	}
	public enum TYPEINTRANSMISSION{
		MONOPOLIZEDOWNLOAD, ASYNCDOWNLOADFILE, ASYNCDOWNLOADFILE_MULTI, ASYNCUPLOADFILE, ASYNCUPLOADFILE_MULTI, ASYNCDOWNLOADFILE_MULTI_FAVORITE
	}
	private boolean change = false;
	private SwipeRefreshLayout swipeLayout;
	private ImageView arrow;
	private ListView resourceListView = null;
	private ImageButton homeBtn = null;
	private static TransferController transfer = null;
	private String tmpFilePath = "";
	private String selectedFileName = "";
	private long tempModificationDate = 0;
	private long serverFileSize = 0;
	private String openUploadFilePath = "";	
	private HashMap<String, Object> tempSelectedResForAddToMyFavorite;
	public static DomainController domain;
	public ImageButton filesdownloadBtn = null;
	/* Mode define here*/
	public static int IN_NORMAL = -1;	
	public static int IN_MOVE_PASTE = 2;
	public static int IN_SELECTALL = 3;
	public static int IN_PICKFILE = 4;
	
	private static String debug_tag="ResourceList";
	public boolean homeKeyPressed = false;
	public static boolean reboot_status = true;

	private ArrayList<String> path_record = new ArrayList<String>();
	private Boolean gs_mode = false;

	private ImageButton backBtn = null, refreshBtn = null, sortBtn = null;
	/**
	 * Request codes for the favorite and upload picker results handled in onActivityResult.
	 */
	private int Favorite_targetID = 3345678, Upload_targetID = 5566;
	private SettingsInfo settings;
	private boolean isRefresh = false;
	public int currentMode = IN_NORMAL;
	static private String currentPath = "";
	/* end mode define*/
	
	private void scanFolder(HashMap<String, Object> selectedRes, String currentPath, String selected_path){	
		// Each scan logs in with a fresh WebDAV session; if login fails nothing is listed.
		WebDavManipulate mani = new WebDavManipulate(
				CyvaToEnv.CYVATO_URL,
				CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);	// start WebDAV model			
		Boolean login_status = mani.login();
		
		if(login_status){
			ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
			String folderPath = ""+selectedRes.get("itemAbsPath");
			folderPath = folderPath.replace(CyvaToEnv.CYVATO_URL, "");
			Log.d("debug_tag", "folderPath = "+folderPath);		
			
			try {
				temp_list = mani.list(folderPath, CyvaToEnv.CYVATO_LOCAL_DIR).getFileInfoListByMap();
				// An empty folder listing is skipped; listing failures are only logged.
				if(temp_list.size()>0){
					AddToFavorite(temp_list, currentPath, selected_path);
				}					
			} catch (Exception e) {
				Log.w("debug_tag", "無法取得資料夾檔案清單, "+e.getMessage());
			}				
		}	
	}
	
	/**
	 * Works out where each listed item would be stored: itemAbsPath minus PORTAL_URI and
	 * currentPath is appended to selected_path, so "/a/b.txt" under "/fav" gives "/fav/a/b.txt"
	 * and folder "/fav/a/"; the values are only logged.
	 */
	private void AddToFavorite(ArrayList<HashMap<String, Object>> favo_list, String currentPath, String selected_path){
		for(HashMap<String, Object> res:favo_list){
			
			String fileName = ""+res.get("itemText");
			String download_path = ""+res.get("itemAbsPath");							
			String temp = download_path.replace(CyvaToEnv.PORTAL_URI, "").replace(currentPath, "");
			
			String store_path = selected_path + temp;
			// replace removes every occurrence of the file name, not only the trailing one.
			String store_folder = store_path.replace(fileName, "");
			
			Log.v("debug_tag", "---");
			Log.v("debug_tag", "store_path = "+ store_path);
			Log.v("debug_tag", "store_folder = "+ store_folder);
			Log.v("debug_tag", "---");
		}			
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(debug_tag, "Result, 選單 intent 結果處理區塊");

		if (requestCode == 20141225){
		    SiteEnum.ListSortType sort = SiteEnum.toSortType(data.getIntExtra("Sort", 0));
		    boolean aniState = data.getBooleanExtra("Animation", true);
			CyvaToSiteInfo.ANIMATION_STATE = aniState;
		    CyvaToSiteInfo.LIST_SORT = sort.toInt();
		    settings.updateSortType(sort);
		    settings.updateAnimationState(aniState);
		}
		
		else if (requestCode == Favorite_targetID){
			try{				
				// A null intent or missing extras falls into the catch and is only logged; any
				// type other than 999 cancels and leaves multi-select mode.
				int type = data.getExtras().getInt("type");
				
				if(type == 999){
					String path = data.getExtras().getString("selected_path");
					Log.d("debug_tag", "selected path= "+path);
					ArrayList<HashMap<String, Object>> tmp_list = new ArrayList<HashMap<String, Object>>();					
					tmp_list.addAll(DomainController.getTmpListItem_fa());
					
					String currentPath = DomainController.getCurrentURI();
					// The WebDAV prefix is added only when absent, so it is never doubled:
					// "/GroupShared/a" becomes "/dav/webdav.php/GroupShared/a".
					if(currentPath.lastIndexOf("/dav/webdav.php") == -1){
						currentPath = "/dav/webdav.php"+currentPath;
					}
					DomainController.getLocalRootPath();
					
					Log.v("debug_tag", "currentPath = " + currentPath);
					// With the transmission alert on over 3G, SizeCalc runs first instead of
					// downloading; both tasks receive {currentPath, selected path}.
					if(CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G()){
						Log.w("debug_tag", "3g mode");
						SizeCalc task = new SizeCalc();						
						task.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] {currentPath, path});
					}else{
						Log.w("debug_tag", "wifi mode");
						DownloadFavoriteEX task = new DownloadFavoriteEX();						
						task.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] {currentPath, path});
					}				
					
				}else{
					Toast.makeText(this, getResources().getString(R.string.favorite_cancel_operation), Toast.LENGTH_SHORT).show();
					resetMultiMode();
				}			
			}catch(Exception e){			
				Log.w("debug_tag", "取得回應字串失敗, "+e.getMessage());	
			}
		}
		
		else if(requestCode == Upload_targetID){
			try{				
				int type = data.getExtras().getInt("type");
				
				if(type==998){
					String path = data.getExtras().getString("store_path");	
					ReadAndUpload task = new ReadAndUpload();			
					task.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] {path});
				}else{
					Toast.makeText(this, getResources().getString(R.string.file_browser_cancel_upload), Toast.LENGTH_SHORT).show();   
				}
			}catch(Exception e){			
				Log.w("debug_tag", "訊息拆解失敗, "+e.getMessage());
			}
			// Multi-select mode is reset whether the upload started, was cancelled or the result
			// could not be read.
			resetMultiMode();
		}
		
		else if (requestCode == 993) {
			// The opened file is re-uploaded only when it changed against the recorded
			// modification date and server size and still exists locally.
			boolean _modified = domain.checkLocalModified(
					openUploadFilePath, tempModificationDate, serverFileSize);				
			File file = new File(openUploadFilePath);
			if (_modified && file.exists()) {
				asyncUploadFile(openUploadFilePath,false); 
			}
		}
		else if (resultCode!=RESULT_CANCELED || data!= null){
			if (requestCode == 997 && resultCode == RESULT_OK ){
				if(!detectNetworkFailed()){
					asyncUploadFile(tmpFilePath);
				}
			} else if (requestCode == 997 && resultCode == RESULT_CANCELED ){
			}
			else if (requestCode == 995 && resultCode == RESULT_OK ){
				if(!detectNetworkFailed()){
					tmpFilePath = data.getStringExtra(CyvaToEnv.TEXT_FILE_PATH);
					asyncUploadFile(tmpFilePath);
				}
			} else if (requestCode == 995 && resultCode == RESULT_CANCELED ){
			}
			else if (requestCode == 991 && resultCode == RESULT_OK) {
				if(!detectNetworkFailed()){
					Log.d("debug_tag", "上傳文字檔位置 "+tmpFilePath);
					tmpFilePath = data.getStringExtra(CyvaToEnv.TEXT_FILE_PATH);
					asyncUploadFileWithoutCheck(tmpFilePath);
				}
			} else if (requestCode == 991 && resultCode == RESULT_CANCELED) {
				Log.d("debug_tag", "放棄文字檔");
			}
			else if (requestCode == 992){
			    // Unlike the 20141225 branch, animation defaults to false here; 992 is the code
			    // showSettingsActivity uses.
			    SiteEnum.ListSortType sort = SiteEnum.toSortType(data.getIntExtra("Sort", 0));
			    boolean aniState = data.getBooleanExtra("Animation", false);
				CyvaToSiteInfo.ANIMATION_STATE = aniState;
			    CyvaToSiteInfo.LIST_SORT = sort.toInt();
			    settings.updateSortType(sort);
			    settings.updateAnimationState(aniState);
				domain.doUpperDir();
				refreshListTitle();
				refreshDataSetChanged();
			}
			else if (requestCode == 996 && resultCode == RESULT_CANCELED){
			}
			else {
				Uri uri = data.getData();
				String fp = AppUtils.extractFileFromContent(this, uri);
				// When the content resolver reports a plain file, the request code is rewritten to
				// 999 so the switch below resolves the raw URI itself; any other result uploads
				// the extracted path fp directly.
				if (fp.equals("file"))
					requestCode = 999;
				if (resultCode == RESULT_OK) {
					switch (requestCode) {
							case 999:
							String file_location = uri.toString();
							Log.w(ResourceList.debug_tag, "intent uri= "+file_location);
							int index = file_location.indexOf("/sdcard/");
							if(index!=-1){
								index = file_location.indexOf("content://");
								if(index!=-1){
									int sub_index = file_location.indexOf("sdcard")-1;
									file_location = file_location.substring(sub_index);
								}else{
									file_location = PathUtils.paserPathFromFileManager(getParent(),file_location);
								}
							}else{
								// Other URIs are resolved through the MediaStore DATA column; a
								// null cursor leaves file_location as the empty string.
								String[] proj = {MediaStore.Audio.Media.DATA};				
								Cursor cursor = managedQuery(Uri.parse(file_location), proj, null, null, null);
								int column_index = 0;
								String result = "";
								if(cursor != null){
									column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
									cursor.moveToFirst();
									result = cursor.getString(column_index);
								}
								file_location = result;								
							}	
							
							Log.w(ResourceList.debug_tag, "after convertion, uri= "+file_location);
							if(!detectNetworkFailed()){
								asyncUploadFile(file_location);
							}
							break;						
						default:
							if(!detectNetworkFailed()){
								asyncUploadFile(fp);
							}
							break;

						}
					}
				}// end of else
			}// end of else

	}
	
	private void showSettingsActivity(){
		ViewManager.unRegister(this);
		Intent intent = new Intent(this,SettingsView.class);
		intent.putExtra("Sort", CyvaToSiteInfo.LIST_SORT);
		intent.putExtra("Animation", CyvaToSiteInfo.ANIMATION_STATE);
		intent.putExtra("Username", CyvaToSiteInfo.USERNAME);
		intent.putExtra("PhoneNum", CyvaToSiteInfo.PHONE_NUM);
    	intent.putExtra("Size", PathUtils.getAllocatedSize());
    	intent.putExtra("Abox_Size", PathUtils.getAllSize());
    	intent.putExtra("Cache_Size", PathUtils.getCacheSize());
		
		// The activity unregisters and finishes right after launching settings, with change set to
		// true.
		startActivityForResult(intent, 992);
		change = true;
		finish();
	}

	
	/**
	 * Returns true after showing a toast when offline; callers go on only on false.
	 */
	public boolean detectNetworkFailed() {	//帳號登入狀況
		if(!DomainController.isConnect()){
			AppUtils.showToastLong(this, R.string.msg_network_failed);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean callback=false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:	
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// The context menu opens only in normal mode, with the download button unselected and
			// no toolbar button focused; the key is still passed to super afterwards.
			if(currentMode==IN_NORMAL &&
				!filesdownloadBtn.isSelected()&&
				currentMode != IN_PICKFILE
				&& !(homeBtn.isFocused()||backBtn.isFocused()||refreshBtn.isFocused()||filesdownloadBtn.isFocused()||sortBtn.isFocused())){
				try{
					HashMap<String, Object> selectedRes = (HashMap<String, Object>) resourceListView.getSelectedItem();
					String name = ""+selectedRes.get("itemText");
					String path = ""+selectedRes.get("itemAbsPath");
					String url = path.replace(name, "");
					// Items under GroupShared first check read permission in a background task
					// before any menu is shown.
					if(url.contains("/dav/webdav.php/GroupShared/")){
						Log.v("debug_tag", "gs 長按選單");
						CheckReadPermission task = new CheckReadPermission();				
						task.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new HashMap[] {selectedRes});
					}else{
						showContextDialog(selectedRes, "-2");
					}	
				}catch(Exception e){
					Log.w("debug_tag", "detection failed, "+e.getMessage());
				}
			}
			callback = super.onKeyDown(keyCode,event);
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		    callback =  super.onKeyDown(keyCode,event);
		    break;
		/* Home Key */
		case KeyEvent.KEYCODE_HOME:
			// Home is consumed and the launcher started explicitly, with reboot_status cleared.
			callback = true;
			reboot_status=false;
			homeKeyPressed=true;
			Log.i("homeKeyPressed", "homeKeyPressed....................");
			
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			
			break;
		/* Back Key*/
		case KeyEvent.KEYCODE_BACK:
			reboot_status=false;
			callback = true;
			if (currentMode==IN_NORMAL ||
					currentMode== IN_SELECTALL ){
				resetMultiMode();
			}
			/* 在GS，防止到X區*/
			Boolean special = false;
			// In gs_mode the GroupShared, MediaWizard and U-Drive roots count as top level, so
			// Back leaves the screen instead of climbing above them.
			if(gs_mode && "/GroupShared".equals(DomainController.getCurrentURI().replace("/dav/webdav.php", ""))) special = true;
			else if(gs_mode && "/MediaWizard".equals(DomainController.getCurrentURI().replace("/dav/webdav.php", ""))) special = true;
			else if(gs_mode && "/U-Drive".equals(DomainController.getCurrentURI().replace("/dav/webdav.php", ""))) special = true;
			
			Log.v("debug_tag", "current = "+DomainController.getCurrentURI()+" special = "+special);
			// At the top level Back leaves for MPortalMain, starting it only if ViewManager does
			// not already hold it.
			if (domain.isLocatRoot() || domain.getTitle().length()== 0|| special ){
				if (currentMode != IN_PICKFILE) {
					ViewManager.unRegister(this);
					dismissAllDialog();
					reboot_status=false;
					if(!ViewManager.contains("MPortalMain"))
						startActivity(new Intent(this, MPortalMain.class));
					finish();
					callback = super.onKeyDown(keyCode, event);
				}else{
					Log.d(debug_tag, "按下返回鍵");
					// In pick-file mode path_record works as a stack: the last entry is dropped
					// and the one before it reloaded; with a single entry that entry is reloaded,
					// so the list must never be empty here.
					int index = path_record.size();
					if(index>1){
						String temp = path_record.get(index-2);
						path_record.remove(index-1);
						Log.d(debug_tag, "temp= "+temp);
						currentPath = temp;
						LoadFile task = new LoadFile();
						task.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] { temp  });
					}else{
						Log.d(debug_tag, "根目錄");
						String temp = path_record.get(index-1);
						currentPath = temp;
						LoadFile task = new LoadFile();
						task.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] { temp });
					}
					
				}
			} else {
				domain.doUpperDir();
				clearCurrentListItem();
				// The loading dialog appears only when the domain history is empty.
				if(domain.isHistoryEmpty()){
					showLoadingBackDialog();									
				}				
				refreshListTitle();
				createLoadingListForBackThread();
				
			}

			break;// case KeyEvent.KEYCODE_BACK:

		default:
			callback =  super.onKeyDown(keyCode,event);
			break;
		}
		return callback;
	}// end of onKeyDown

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode,event);
	}
	
	
	private void openFolder(String folderURI) {	//WEBDAV model
		if (!detectNetworkFailed()) {		
			
			if(folderURI.contains("MediaWizard") || folderURI.contains("U-Drive")){		//由於U Drive and MW不允許到X
				arrow.setVisibility(View.INVISIBLE);
			}else{				
				arrow.setVisibility(View.VISIBLE);
			}
			
			Log.v(debug_tag, "打開目錄");
			Log.v(debug_tag, "folderURI= "+folderURI);
			if(folderURI.lastIndexOf("/dav/webdav.php")==-1){
				folderURI="/dav/webdav.php"+folderURI;
			}
			Log.v(debug_tag, "after patch= "+folderURI);			
			if (currentMode==IN_NORMAL ||
					currentMode== IN_SELECTALL){
				resetMultiMode();
			} 
			setResourceListAdapter();
			// Move-paste mode resets the list for the folder instead of entering it.
			if(currentMode != IN_MOVE_PASTE) domain.doEnterDir(folderURI);
			else domain.resetListItem(folderURI);
			clearCurrentListItem();
			// A swipe refresh sets isRefresh to skip the loading dialog once; it is cleared at
			// once so later opens show it again.
			if(!isRefresh){
				showLoadingDialog();				
			}			
			isRefresh = false;
			refreshListTitle();
			createLoadingListThread();
			swipeLayout.setRefreshing(false);
		}
	}

	private void monopolizeDownload(HashMap<String, Object> selectedRes,	OPERATIONAFTERDOWNLOADFILE operationAfterDownloadFile) {
		// With the transmission alert on, a file already present locally skips the alert check.
		if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE) {
			String serverFileFolder = selectedRes.get("itemFilePath").toString();
			String davFilePath = selectedRes.get("itemPath").toString();
			String localFolder = DomainController.getLocalRootPath()
					+ PathUtils.dirname(serverFileFolder);
			if (domain.checkLocalExist(localFolder, davFilePath))
				monopolizeDownload1(selectedRes, operationAfterDownloadFile);
			else
				transmissionAlertCheck(selectedRes,	operationAfterDownloadFile,	TYPEINTRANSMISSION.MONOPOLIZEDOWNLOAD);
		}
		else
			monopolizeDownload1(selectedRes, operationAfterDownloadFile);
	}

	public void monopolizeDownload1(HashMap<String, Object> selectedRes,
			OPERATIONAFTERDOWNLOADFILE operationAfterDownloadFile) {

		
		String fileName = selectedRes.get("itemText").toString();
		selectedFileName = fileName;
		// Nothing happens unless transfer reports storage for this file name.
		if (transfer.isStorageExist(this, fileName)) {
			domain.doEnterDir(selectedRes.get("itemPath").toString());
			clearCurrentListItem();
			domain.doUpperDir();

			String serverFileFolder = selectedRes.get("itemFilePath")
					.toString();
			String davFilePath = selectedRes.get("itemPath").toString();
			String localFolder = DomainController.getLocalRootPath()
					+ PathUtils.dirname(serverFileFolder);
			// itemPreciseTime and itemPreciseSize must be non-null Long values, or the unboxing
			// casts throw.
			long serverFileModificationDate = (Long)selectedRes.get("itemPreciseTime");
			long serverFileTotalSize = (Long)selectedRes.get("itemPreciseSize");
		
			if (operationAfterDownloadFile == OPERATIONAFTERDOWNLOADFILE.OPEN) {
				openDownloadFile(fileName, serverFileFolder, davFilePath,
						serverFileModificationDate,serverFileTotalSize
						);
			}
			else if (operationAfterDownloadFile == OPERATIONAFTERDOWNLOADFILE.SHARE) {
				transfer.monopolizeShareFile(this, fileName, serverFileFolder,
						davFilePath,serverFileModificationDate,
						serverFileTotalSize
						);
			}
			else if (operationAfterDownloadFile == OPERATIONAFTERDOWNLOADFILE.MYFAVORITE) {
				// The map is kept in tempSelectedResForAddToMyFavorite for addToMyFavorite to
				// read.
				tempSelectedResForAddToMyFavorite = selectedRes;
				Log.w(debug_tag, "fileName= " + fileName);				
				Log.w(debug_tag, "serverFileFolder= " + serverFileFolder);	
				Log.w(debug_tag, "davFilePath= " + davFilePath);	
				if (domain.checkLocalExist(localFolder, davFilePath)) {
					addToMyFavorite();
					refreshDataSetChanged();
				} 
				else {
					if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G()) {
						transmissionAlertCheck(selectedRes, null, TYPEINTRANSMISSION.ASYNCDOWNLOADFILE);
					} else { // download file
						String absFilePath = selectedRes.get("itemFilePath").toString();
						long serverFileModificationSize = (Long)selectedRes.get("itemPreciseSize");
						asyncDownloadFile(absFilePath, davFilePath, serverFileModificationDate,serverFileModificationSize);
					}
					// addToMyFavorite runs right after the download starts, without waiting for it
					// to finish.
					addToMyFavorite();
					refreshDataSetChanged();
				}
			}

		}

	}// end of monopolizeDownload1

	
}
