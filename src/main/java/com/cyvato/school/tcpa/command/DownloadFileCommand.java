/*
 * Downloads one server file into the local mirror of its folder, or reuses the local copy when it
 * is current. The constructor splits the target path into a file name and a folder, and records
 * the current URI. execute asks the DomainController for the sync state. When the file is unsynced
 * it downloads into a temp folder and moves the file under the local root; when it is in sync it
 * hands the existing local folder to callForCompleteDownlaod. The server size lives in a static
 * field, so the most recently constructed command sets it for every reader of getSize.
 */
package com.cyvato.school.tcpa.command;

import android.util.Log;

import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.service.FileInfo;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.PathUtils;

import java.io.File;

public class DownloadFileCommand implements Command {

	private String pathOnWebDav = "";
	private String fileName = "";
	private String serverFolder = "";
	private String location = "";
	private boolean isOpenFile = false;
	/**
	 * Server modification time that is compared against the local copy to decide whether a
	 * download is needed.
	 */
	private long mServerFileModificationDate = 0;
	private static long mServerFileModificationDate1 = 0;
	private static long mServerFileModificationSize = 0;
	private DomainController domain = null;
	private static final String tag="DownloadFileCmd";
	/**
	 * aTargetFilePath only shapes the local layout through its name and folder; aFolderOnWebDAV is
	 * the path that domain.download and the sync check receive.
	 */
	public DownloadFileCommand(DomainController aDomain, String aTargetFilePath, String aFolderOnWebDAV,long serverFileModificationDate,long serverFileModificationSize,boolean aIsOpenFile) {
		super();
		pathOnWebDav  = aFolderOnWebDAV;
		domain = aDomain;
		
		fileName = PathUtils.filename(aTargetFilePath);
		serverFolder = PathUtils.dirname(aTargetFilePath);
		mServerFileModificationDate = serverFileModificationDate;
		isOpenFile = aIsOpenFile;
		location = DomainController.getCurrentURI();
		
		setSize(serverFileModificationSize);
	}
	
	public boolean execute() {
		boolean result = true;
		String tempFolder = initTempFolder();
		Log.v(tag,"tempFolder = "+tempFolder);
		String tempFilePath = tempFolder + "/" + fileName;
		Log.v(tag,"tempFilePath = "+tempFilePath);
		// Both the temp and local folders are created if missing before any path built from them
		// is used.
		String localFolder = initLocalFolder(); 
		String localFilePath = localFolder + "/" + fileName;
		Log.v(tag,"locaFilePath = "+localFilePath);
		// Any state other than No_Sync or Sync_OK makes execute return false without touching
		// files.
		FileInfo.SyncState syncState = domain.checkFileSyncState(localFolder, pathOnWebDav, mServerFileModificationDate);
			if ( syncState == FileInfo.SyncState.No_Sync ){
				result = domain.download(tempFolder, pathOnWebDav, isOpenFile);
				
				if(result){
					// The move's result is ignored, so execute reports true once the download
					// itself succeeds.
					moveFileFromTo(tempFilePath, localFilePath);
				}
			}else if ( syncState == FileInfo.SyncState.Sync_OK ) {				
				domain.callForCompleteDownlaod(localFolder, pathOnWebDav, isOpenFile);
			}else {
				result = false;
			}
		return result;
	}
	
	private String initTempFolder() {
		String tempFolder = domain.getLocalTmpPath() + serverFolder;
		domain.mkNotExistDirs(tempFolder);
		return tempFolder;
	}
	private String initLocalFolder() {
		String localFolder = DomainController.getLocalRootPath() + serverFolder;
		domain.mkNotExistDirs(localFolder);
		return localFolder;
	}
	
	private boolean moveFileFromTo(String tempFilePath, String localFilePath) {
		File localFile = new File(localFilePath);
		File tmplocalFile = new File(tempFilePath);
		return FileUtils.move(tmplocalFile, localFile);
	}

	public void stop() {
		Log.d("CyvaTo", "Download File Command Stop!");
		String tempFolder = DomainController.getLocalRootPath() + serverFolder;
		domain.stopDownload(tempFolder, pathOnWebDav);
	}

	public String getLocation() {
		return location;
	}

	public DomainController getDomainController() {
		return domain;
	}

	/**
	 * These statics are shared by every instance; the constructor sets the size to its own.
	 */
	public static void setSize(long mServerFileModificationSize) {
		DownloadFileCommand.mServerFileModificationSize = mServerFileModificationSize;
	}

	public static long getSize() {
		return mServerFileModificationSize;
	}

	public static void setDate(long serverFileModificationDate) {
		mServerFileModificationDate1 = serverFileModificationDate;
	}
	
	public static long getDate() {
		return mServerFileModificationDate1;
	}
}
