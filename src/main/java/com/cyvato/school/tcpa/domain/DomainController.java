/*
 * Wraps a WebDAV service and a local-storage helper so the app has one place to browse, transfer
 * and manage remote files. Navigation state lives in static fields: currentURI is the folder being
 * viewed and currentListItem holds its sorted entries, while a TemporaryManager keeps earlier
 * folders' lists so going up can reuse them. Callers move with doEnterDir, doUpperDir or
 * resetListItem and then call loadFileList to fill the list for the new currentURI. Most failures
 * are only printed; some become DomainErrorEvents fired through the inherited handler.
 */
package com.cyvato.school.tcpa.domain;

import android.util.Log;

import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.event.DomainErrorEvent;
import com.cyvato.school.tcpa.event.DomainErrorEventHandler;
import com.cyvato.school.tcpa.event.TransferEventListener;
import com.cyvato.school.tcpa.service.AbstractManipulate;
import com.cyvato.school.tcpa.service.FileInfo;
import com.cyvato.school.tcpa.service.FileInfoList;
import com.cyvato.school.tcpa.service.FileInfoListComparator;
import com.cyvato.school.tcpa.service.FileModificationDateHelper;
import com.cyvato.school.tcpa.service.LocalManipulate;
import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.service.exception.ErrorURLException;
import com.cyvato.school.tcpa.service.exception.CyvaToFileNotFoundException;
import com.cyvato.school.tcpa.service.exception.CyvaToHttpException;
import com.cyvato.school.tcpa.service.exception.CyvaToIOException;
import com.cyvato.school.tcpa.service.exception.CyvaToMakeDirsException;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.PathUtils;

import java.io.File;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DomainController extends  DomainErrorEventHandler{
	/**
	 * Static and assigned only in the constructor, so the static delete, move, copy and isConnect
	 * need an instance to have been built first; each new instance replaces the shared service,
	 * local helper and lists.
	 */
	private static AbstractManipulate service = null;
	private static LocalManipulate local = null;
	private static String currentURI = "";	
	/**
	 * Entries of the folder at currentURI; the list object also serves as the lock for reading or
	 * rewriting it.
	 */
	private static ArrayList<HashMap<String,Object>> currentListItem = null;
	private static ArrayList<HashMap<String,Object>> tmpListItem = null ;
	private DomainController domain ;
	private boolean isLogin = false;
	/**
	 * headURI marks the server root path; topPath is where browsing starts and can be deeper when
	 * set by the four-argument constructor or setDefaultPath.
	 */
	private static String headURI; 
	private String topPath ="";
	private String serverName = "口袋碟";
	private TemporaryManager tempManager = null; 
	private String serverURLPath;
	/**
	 * Set by doUpperDir so the next loadFileList tries the cached parent list before asking the
	 * server.
	 */
	private boolean isCallBack = false;
	
	public DomainController(String aURL, String aUserID, String aPassword ){		
		// The user ID is lowercased before it reaches the service.
		String s = aUserID.toLowerCase();
		service = new WebDavManipulate(aURL, s , aPassword);
		local = LocalManipulate.newInstance();
		currentListItem = new ArrayList<HashMap<String,Object>>();
		tempManager = new TemporaryManager();
		tmpListItem=new ArrayList<HashMap<String,Object>>();
		this.serverURLPath = PathUtils.noLastSlashUrl(aURL);
		// headURI, the starting currentURI and topPath all come from the server URL without its
		// trailing slash.
		String s1 = PathUtils.headUri(serverURLPath);
		headURI = s1;
		currentURI = s1; 
		topPath = s1;
	}	

	public DomainController(String aURL, String aUserID, String aPassword, String path ){
		this(aURL, aUserID, aPassword);
		currentURI = path;
		topPath = path;
	}
	
	public void setDefaultPath(String path ){
		currentURI = path;
		topPath = path;
	}
	
	public void addTransferEventListener(TransferEventListener listener){
		service.addTransferListener(listener);		
	}
	
	public void removeTransferEventListener(TransferEventListener listener){
		service.removeTransferListener(listener);			
	}
	
	public void login(){
		isLogin = service.login();
		
	}
	
	public boolean logout(){
		//erase temp history on logout
		tempManager.eraseTempHistory();
		// isLogin becomes false when service.logout reports true, and the method returns that same
		// result.
		isLogin = !service.logout();
		return !isLogin;
	}

	public ArrayList<HashMap<String,Object>> getList(String uri){
		try {
			// Returns null when the service gives no list or throws one of these exceptions;
			// loadFileList then leaves the folder empty.
			FileInfoList list = service.list( uri, local.getRootPath());
			if( list != null ) {			
				return list.getFileInfoListByMap();
			}
		} catch (CyvaToHttpException e) {
			e.printStackTrace();
		} catch (ErrorURLException e) {
			e.printStackTrace();
		} catch (CyvaToIOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static boolean delete(String path){
		boolean check = false;
		try {
			Log.v("debug_tag", "delete path= "+path);
			check = service.delDir(path);
		} catch (ErrorURLException e) {
			e.printStackTrace();
		} catch (CyvaToHttpException e) {	
			e.printStackTrace();
		} catch (CyvaToIOException e) {					
			// Only I/O failures reach listeners, as network failures; URL and HTTP errors are
			// printed and the method returns false.
			fireDomainErrorEvent(new DomainErrorEvent(
					DomainErrorEvent.DomainErrorType.NETWORK_FAILURE));
		}

		return check;
	}	

	public static boolean move(String sourceName, String destinationName){
		boolean moveStatus = false;
		try {
			moveStatus = service.moveDir(sourceName, destinationName);
		} catch (ErrorURLException e) {
			e.printStackTrace();
		} catch (CyvaToHttpException e) {
			e.printStackTrace();
		} catch (CyvaToIOException e) {
			fireDomainErrorEvent(new DomainErrorEvent(
					DomainErrorEvent.DomainErrorType.NETWORK_FAILURE));
		}
		return moveStatus;

	}	

	public static boolean copy(String sourceName, String destinationName){
		boolean copyStatus = false;
		try {
			Log.i("debug_tag", "sourceName= "+sourceName);
			Log.i("debug_tag", "destinationName= "+destinationName);
			copyStatus = service.copyDir(sourceName, destinationName);
			
		} catch (ErrorURLException e) {
			e.printStackTrace();
		} catch (CyvaToHttpException e) {
			e.printStackTrace();
		} catch (CyvaToIOException e) {			
			fireDomainErrorEvent(new DomainErrorEvent(
					DomainErrorEvent.DomainErrorType.NETWORK_FAILURE));			
		}

		return copyStatus;
	}
	
	/**
	 * @param newFolderName
	 * @return Integer , which means folderName type
	 * 			value is 1: folder name is empty <br>
	 * 			value is 2: folder name is exist in current path<br>
	 * 			value is 3: folder name can't create in server<br>
	 */
	public int mkDir(String newFolderName){
		boolean isSucc = false;
		int mkDirType = 0; // 0 means is true
		String name = newFolderName.trim();
		// The duplicate check runs before the empty check, and both use the trimmed name: " photos
		// " becomes "photos" and is created at currentURI + "/photos".
		if(isExistInCurrentList(name)) return 2;
		if(name.equals("")) return 1;
		
		String newFolderURI = getCurrentURI();
		newFolderURI += "/";
		newFolderURI += name;
		try {
			isSucc = service.mkdir(newFolderURI);
		} catch (CyvaToHttpException e) {
			e.printStackTrace();
		} catch (CyvaToIOException e) {
			e.printStackTrace();
		} catch (ErrorURLException e) {
			e.printStackTrace();
		}
		
		// Every caught exception leaves isSucc false, so any server-side failure gives code 3.
		if (isSucc)
			mkDirType = 0;
		else
			mkDirType = 3;

		return mkDirType; 
	}
	
	public void mkNotExistDirs(String downloadFoler){
		try {
			FileUtils.mkDirNotExist(downloadFoler);
		} catch (CyvaToMakeDirsException e) {
			e.printStackTrace();
		}
	}
	
	
	public boolean stopUpload(){
		return service.stopUpload();		
	}	
	
	public boolean upload(String folderURI, String localFilePath){

		boolean isSucc = false;
		try {
			boolean status = service.upload(folderURI,localFilePath);
			Log.i("debug_tag", "status "+status);
			// If the direct upload reports false, the file is uploaded to the WebDAV root and then
			// moved into the target folder.
			if(!status)
			{
				boolean uploaded = service.upload("/dav/webdav.php",localFilePath);
				String[] temp = localFilePath.split("/");
				String filename = temp[temp.length-1];
				// Example: folderURI "/dav/webdav.php/Docs" and localFilePath "/sdcard/a.pdf" give
				// filename "a.pdf" and s "Docs", so CYVATO_URL + "/a.pdf" moves to CYVATO_URL +
				// "/Docs/a.pdf".
				String s = folderURI.replace("/dav/webdav.php/", "");
				String programDir = CyvaToEnv.CYVATO_URL + "/" + s + "/" + filename;
				String source = CyvaToEnv.CYVATO_URL + "/" + filename;
				status = uploaded && DomainController.move(source, programDir);
				Log.i("debug_tag", "例外處理, status "+status);
				
			}
			// isSucc follows the final status, including the fallback upload and move.
			isSucc = status;
		} catch (CyvaToHttpException e) {
			e.printStackTrace();
		}catch (CyvaToFileNotFoundException e) {
			e.printStackTrace();	
			fireDomainErrorEvent(new DomainErrorEvent(localFilePath, DomainErrorEvent.DomainErrorType.UPLOAD_FILE_NOT_FOUND));
		} catch (ErrorURLException e) {
			e.printStackTrace();
		} catch(SocketException e){
			// Each failure kind maps to its own event type, and the event carries the local path;
			// URL and HTTP errors are only printed.
			e.printStackTrace();
			fireDomainErrorEvent(new DomainErrorEvent(localFilePath, DomainErrorEvent.DomainErrorType.NETWORK_FAILURE));				
		}catch (CyvaToIOException e) {
			e.printStackTrace();	
			fireDomainErrorEvent(new DomainErrorEvent(localFilePath, DomainErrorEvent.DomainErrorType.UPLOAD_IO_ERROR));
		}

		return isSucc;
	}
	
	public boolean download(String downloadFolder, String fileUri, boolean isOpenFile){

		boolean isSucc = false;
		try {
			service.download(fileUri, downloadFolder, isOpenFile);
			isSucc = true;
		} catch (CyvaToFileNotFoundException e) {
			// A missing file is reported as a name error when the download was meant to open it,
			// otherwise as download-not-found.
			if (!isOpenFile) {
				fireDomainErrorEvent(new DomainErrorEvent(fileUri,
						DomainErrorEvent.DomainErrorType.DOWNLOAD_FILE_NOT_FOUND));
			} else {
				fireDomainErrorEvent(new DomainErrorEvent(fileUri,
						DomainErrorEvent.DomainErrorType.Open_FILE_NAME_ERROR));
			}

		} catch (ErrorURLException e) {
			e.printStackTrace();
		} catch (CyvaToIOException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
			fireDomainErrorEvent(new DomainErrorEvent(DomainErrorEvent.DomainErrorType.NETWORK_FAILURE));
		}
		
		return isSucc;
	}	
	
	public void stopDownload(String tempFolder, String pathOnWebDav) {
		Log.d("CyvaTo", "DomainController Stop Download!");
		// The partial file's path is built the same way as the download target, so the service is
		// given the same local file it writes to.
		String localFileTmpPath = getLocalFileFullPath(tempFolder, pathOnWebDav);
		File localTmpFile = new File(localFileTmpPath);
		service.stopDownload(localTmpFile);
	}
	
	public void callForCompleteDownlaod(String localFolderPath, String fileURLPath, boolean isOpenFile){
		String localDownloadFilePath = getLocalFileFullPath(localFolderPath, fileURLPath);
		File localFile = new File(localDownloadFilePath);
		try {
			service.callForCompleteDownlaod(localFile, isOpenFile);
		} catch (ErrorURLException e) {
			e.printStackTrace();
		}
	}
	
	public FileInfo.SyncState checkFileSyncState (String localDownloadFolder, String fileUri, long serverFileModificationDate ){
		String localFilePath = getLocalFileFullPath(localDownloadFolder, fileUri);
		File localFile = new File(localFilePath);
		Boolean exists = FileUtils.getFileExists(localFilePath);
		FileModificationDateHelper _fileModificationDateHelper = new FileModificationDateHelper(serverFileModificationDate);
		// The sync state comes from whether the local copy exists and how its lastModified
		// compares with the server's modification date.
		FileInfo.SyncState _tmpSyncState = _fileModificationDateHelper.checkSyncState (exists, localFile.lastModified());
		return _tmpSyncState;
	}
	
	private String getLocalFileFullPath(String downloadFileFolder, String fileUri){
		String fileName = PathUtils.filename(fileUri);
		//make sure folder Path have "/" in the last index;
		String localFilePath;
		// Example: folder "/sdcard/cyvato/" plus "a.txt" gives "/sdcard/cyvato/a.txt";
		// "/sdcard/cyvato" gets the slash added and gives the same path.
		if (downloadFileFolder.lastIndexOf("/")+1 ==downloadFileFolder.length()){
			localFilePath = downloadFileFolder+ fileName;
		}else{
			localFilePath = downloadFileFolder+ "/" + fileName;
		}
		Log.d("CyvaTo", "local File Path is "+ localFilePath);
		return localFilePath;
	} 
	
	public static String getLocalDirFullPath(){
		// Maps the current remote folder onto local storage by dropping the headURI prefix from
		// currentURI and appending the rest to the local root.
		return getLocalRootPath() + PathUtils.noHeadURI(headURI,currentURI);
	}
						
	public static ArrayList<HashMap<String,Object>> getCurrentListItem(){
		synchronized(currentListItem)
		{
			// temp_list, temp_list2 and currentListItem all point to the same list, so this
			// filtering removes the reserved folders and ".cyvato" items in place from the shared
			// list while holding its lock.
			ArrayList<HashMap<String,Object>> temp_list = currentListItem;
			ArrayList<HashMap<String,Object>> temp_list2 = temp_list;
			for(int i=0; i<temp_list2.size(); i++)
			{
				HashMap<String, Object> res = temp_list2.get(i);
				String name = "" + res.get("itemText");
				if (name.equals("GroupShared")) {
					temp_list.remove(res);
					Log.d("debug_tag", "remove gs at " + i);
				}
				if (name.equals("MediaWizard")) {
					temp_list.remove(res);
					Log.d("debug_tag", "remove mw at " + i);
				}
				if (name.equals("Recycled")) {
					temp_list.remove(res);
					Log.d("debug_tag", "remove rc at " + i);
				}
				
				 try {
					String ext = FileUtils.getExtension(name);
					if ("cyvato".equals(ext)) {
						temp_list.remove(res);
					}
				} catch (Exception e) {
					Log.w("debug_tag", "取得副檔名失敗, " + e.getMessage());
				}
				// an item was removed: look at the one that moved into this slot
				if (i >= temp_list2.size() || temp_list2.get(i) != res) {
					i--;
				}
			}
			currentListItem = temp_list;
		}
		
		return currentListItem;
	}

	public ArrayList<HashMap<String,Object>> loadFileList(){
		// The path is captured before the fetch, which may be slow, so the result can be checked
		// against later navigation.
		String loadPath = currentURI;
		ArrayList<HashMap<String,Object>> list;
		if (isCallBack) { //上層
			// Going up reuses the list TemporaryManager cached on entry; if nothing is cached it
			// falls back to the server.
			list = tempManager.undo();
			if (list == null) {
				list = getList(currentURI);
			}
		} else { //下層或同層
			Log.v("debug_tag", "loadFile, currentURI="+currentURI);
			list = getList(currentURI);
		}
		
		synchronized(currentListItem){
			// If currentURI changed during the fetch, the result belongs to an old folder and is
			// dropped, and null is returned instead of overwriting the new folder's entries.
			if (!loadPath.equals(currentURI)) return null;
			currentListItem.clear();
			if(list != null) {
				// Entries are sorted with the shared comparator before being copied in; a null
				// fetch leaves the list empty.
				Collections.sort(list,FileInfoListComparator.getComparator());			
				currentListItem.addAll(list);
			}
		}
		
		isCallBack = false;
		// Returns the shared list itself, so callers see later reloads and filtering.
		return currentListItem;	
	}
	
	public void resetListItem(String aNewUrl){		
		isCallBack = false;
		// Jumping to a different path clears the back history, because the cached parent lists no
		// longer lead to the new folder.
		if (!aNewUrl.equals(currentURI)) {
			tempManager.eraseTempHistory();
			currentURI = aNewUrl;		
		}
	}

	public HashMap<String, Object> getSelectedListItem(int index) {
		synchronized (currentListItem) {
			HashMap<String, Object> item = currentListItem.get(index);
			return item;
		}
	} 
	
	public void updateFileHistory(String url, String fileName){
		tempManager.updateHistory(url, fileName);
	}
	
	public void insertFileHistory(String fileURI, String fileName, int size, long modifyTime){
		// Builds the entry for a file just added under fileURI, marked No_Sync, with its full URL,
		// server path, parent folder and path relative to headURI, and stores it in the history
		// for that folder.
		FileInfo fileInfo = new FileInfo (fileName, FileInfo.FileTypeEnum.File, serverURLPath + fileURI, fileURI + "/" +fileName
				, fileURI, PathUtils.noHeadURI(headURI, fileURI) + "/" + fileName, FileInfo.SyncState.No_Sync, size
				, modifyTime);
		tempManager.insertHistory(fileURI, fileName , fileInfo.toMap());
	}
	
	public void doEnterDir(String aNewUrl){	
		isCallBack = false;
		if (!aNewUrl.equals(currentURI)){			
			// The folder being left is recorded with its current list so doUpperDir and
			// loadFileList can restore it without a server call.
			tempManager.record(currentURI, currentListItem);
			currentURI = aNewUrl;			
		}
	}

	public void doUpperDir() {
		isCallBack = true;
		// Uses the parent recorded in history, else the path's dirname.
		String parentPath = tempManager.getUpperPath();
		if (parentPath == null)
			parentPath = PathUtils.dirname(currentURI);
		currentURI = parentPath;
	}

	public boolean isLogin() {
		return isLogin;
	}

	public static boolean isConnect(){
		return service.isConnect();
	}

	public static String getCurrentURI() {
		return currentURI;
	}

	public boolean isLocatTop(){
		return currentURI.equals(topPath);
	}
	
	public boolean isLocatRoot(){
		return currentURI.equals(headURI);
	}

	public String getTitle(){
		// strip a trailing slash from currentURI
		if(currentURI.length()-1 == currentURI.lastIndexOf("/")){
			currentURI += "/remove";
			currentURI = currentURI.replace("//remove", "");						 				
		}
		// At the root the title is serverName; elsewhere it is the folder's own name.
		return isLocatRoot()?serverName:PathUtils.filename(currentURI);
	}

	public String getLocalFullPath(String relativePath){
		return local.getLocalFullPath(relativePath);
	}
	
	public static String getLocalRootPath(){
		return local.getRootPath();
	}
	public String getLocalTmpPath(){
		return local.getTmpPath();
	}	
	
	public String getRootURI(){
		return topPath;
	}
	
	public boolean isHistoryEmpty(){
		return tempManager.isEmpty();
	}
	
	
	public boolean checkLocalModified(String openUploadFilePath, long fileModificationDate, long serverFileSize){
		File openFile = new File(openUploadFilePath);	
		Long localFileModificationDate = openFile.lastModified();	
		Long localFileSize = openFile.length();
						
		// Reports a local change only when both the modification date and the size differ from the
		// server values.
		if(localFileModificationDate!= fileModificationDate&&localFileSize!= serverFileSize)
		{	
			return true;			
		}else{
			
			return false;
		}
	}

	public int rename(String newName, String exetensionName, String absPath){
		int rename_type = 0;
		// Result codes: 0 success, 1 when newName equals exetensionName or the server rename
		// fails, 2 when the name is already in the current list.
		boolean isSameNameForGUI = newName.equals(exetensionName);

		if (isSameNameForGUI) {
			rename_type = 1;
		} else {
			if (isExistInCurrentList(newName)) {
				rename_type = 2;
			} else {
				try {
					boolean is_ok = service.rename(newName, absPath); 
					//Local folder & file rename
					if(is_ok){
						// After a successful server rename, a local copy with the old name in the
						// current local folder is renamed too.
						File f1 = new File(getLocalDirFullPath() + "/" + PathUtils.filename(absPath));
						if(f1.exists()){
							File f2 = new File(getLocalDirFullPath() + "/"+ newName);
							f1.renameTo(f2);							
						}
						
						String temp = getLocalDirFullPath() + "/" + PathUtils.filename(absPath);
						File oldFile = new File(temp);

						String local_old, local_new;
						File oldThumbFile;
						int pos;
						// An empty exetensionName is handled as a folder, whose thumbnail path is
						// absPath with CYVATO_URL swapped for the thumbnail location; files add
						// ".jpg". Example: CYVATO_URL + "/Docs/a.png" renamed to "b.png" moves
						// THUMB + "/Docs/a.png.jpg" to THUMB + "/Docs/b.png.jpg".
						if ("".equals(exetensionName)) {
							local_old = absPath.replace(
									CyvaToEnv.CYVATO_URL,
									CyvaToEnv.THUMB_LOCATION_NO_SLASH);
							oldThumbFile = new File(local_old);
							
							if (oldThumbFile.exists()) {
								pos = local_old.lastIndexOf("/") + 1;
								local_old = local_old.substring(0, pos);
								local_new = local_old + newName;
								oldThumbFile.renameTo(new File(local_new));
								Log.w("debug_tag", "資料夾, 新路徑= " + local_new);
							}
						} else {
							local_old = absPath.replace(
									CyvaToEnv.CYVATO_URL,
									CyvaToEnv.THUMB_LOCATION_NO_SLASH)
									+ ".jpg";
							oldThumbFile = new File(local_old);

							if (oldThumbFile.exists()) {
								pos = local_old.lastIndexOf("/") + 1;
								local_old = local_old.substring(0, pos);
								local_new = local_old + newName + ".jpg";
								oldThumbFile.renameTo(new File(local_new));
								Log.w("debug_tag", "檔案, 新路徑 = " + local_new);
							}
						}
					}						
					else{
						 rename_type = 1 ;	
					}
				} catch (ErrorURLException e) {
					rename_type = 1;
					e.printStackTrace();
				} catch (CyvaToHttpException e) {
					rename_type = 1;
					e.printStackTrace();
				} catch (CyvaToIOException e) {
					rename_type = 1;
					fireDomainErrorEvent(new DomainErrorEvent(
							DomainErrorEvent.DomainErrorType.NETWORK_FAILURE));
				
				} 
				
								
			}
		}
		return rename_type;
	}
	
	public static boolean isExistInCurrentList(String fileName){
		boolean result = false;
		// Goes through getCurrentListItem, so reserved folders and ".cyvato" items are filtered out
		// first and are never reported as existing; matching is exact and case-sensitive.
		ArrayList<HashMap<String,Object>> resItem = DomainController.getCurrentListItem();		
		synchronized(resItem){
			for(@SuppressWarnings("rawtypes") HashMap m : resItem){
				String itemName = m.get("itemText").toString();
				
				if(itemName.equals(fileName)){
					result = true;// folderName is exist
				}
			}
		}
		return result;
	}
	
	public ArrayList<HashMap<String,Object>> getSelectedList(ArrayList<HashMap<String,Object>> list){
		return tempManager.getSelectedList(list);				
	}	
	
	public ArrayList<HashMap<String,Object>> getMultifileList(ArrayList<HashMap<String,Object>> list){
		return tempManager.getMultiFileList(list);
	}
	
	public ArrayList<HashMap<String,Object>> getTmpListItem(){		
		// The instance and static _fa methods all work on the same static tmpListItem, which any
		// instance's constructor replaces.
		return tmpListItem;
	}

	public void resetTmpListItem() {
		if (tmpListItem != null) {
			tmpListItem.clear();
		}
	}

	public void insertItemToTmpList(HashMap<String, Object> map) {
		if (tmpListItem != null) {
			tmpListItem.add(map);
		}
	}
	public static ArrayList<HashMap<String,Object>> getTmpListItem_fa(){		
		return tmpListItem;
	}
 
	
	public static void insertItemToTmpList_fa(HashMap<String, Object> map) {
		if (tmpListItem != null) {
			tmpListItem.add(map);
		}
	}
	
	public static void resetTmpListItem_fa() {
		if (tmpListItem != null) {
			tmpListItem.clear();
		}
	}
	
	
	public boolean checkLocalExist(String localDownloadFolder, String fileUri) {
		// Builds the local path the same way downloads do, so it checks exactly the file a
		// download would write.
		String localFilePath = getLocalFileFullPath(localDownloadFolder,
				fileUri);
		Boolean exists = FileUtils.getFileExists(localFilePath);
		return exists;
	}
	
	public String getServerName() {
		return serverName;
	}	

}
