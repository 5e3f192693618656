/*
 * Runs the same download flow as DownloadFileCommand, but the file lands in a folder chosen by the
 * caller instead of the mirror under the local root path. The constructor derives the file name
 * and temp subfolder from the target path. It keeps the first long as the modification time used
 * in the sync check and stores the second in the shared static size. execute checks the sync
 * state. When the file is unsynced it downloads into the temp folder and moves the file into the
 * target folder; when it is synced it passes the target folder to callForCompleteDownlaod.
 */
package com.cyvato.school.tcpa.command;

import android.util.Log;

import com.cyvato.school.tcpa.domain.DomainController;
import com.cyvato.school.tcpa.service.FileInfo;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.PathUtils;

import java.io.File;

public class DownloadFileCommandEX implements Command {

	private String pathOnWebDav = "";
	private String fileName 	= "";
	private String serverFolder = "";
	private String location 	= "";
	private boolean isOpenFile  = false;
	/**
	 * Destination folder supplied by the caller; initLocalFolder normalises it and creates it.
	 */
	private String targetFolder = "";
	private long mServerFileModificationDate = 0;
	private static long mServerFileModificationDate1 = 0;
	private static long mServerFileModificationSize  = 0;
	private DomainController domain = null;
	private static final String tag="DownloadFileCmdEX";
	
	
	/**
	 * aTargetFilePath only supplies the file name and the temp subfolder; aTargetFolder decides
	 * where the file ends up.
	 */
	public DownloadFileCommandEX(DomainController aDomain, String aTargetFilePath, String aFolderOnWebDAV,long serverFileModification,long serverFileModificationDate,boolean aIsOpenFile, String aTargetFolder) {
		super();
		
		pathOnWebDav = aFolderOnWebDAV;
		domain = aDomain;		
		fileName = PathUtils.filename(aTargetFilePath);
		serverFolder = PathUtils.dirname(aTargetFilePath);
		mServerFileModificationDate = serverFileModification;
		isOpenFile = aIsOpenFile;
		location = DomainController.getCurrentURI();
		// The callers hand the modification time first, then the size.
		setSize(serverFileModificationDate);
		targetFolder = aTargetFolder;
	}
	
	public boolean execute() {
		boolean result = true;
		// The temp folder still mirrors the server folder under getLocalTmpPath, even though the
		// final folder does not.
		String tempFolder = initTempFolder();
		Log.v(tag,"tempFolder = "+tempFolder);
		String tempFilePath = tempFolder + "/" + fileName;
		Log.v(tag,"tempFilePath = "+tempFilePath);
		String localFolder = initLocalFolder(); 
		String localFilePath = localFolder + "/" + fileName;
		Log.v(tag,"localFilePath = "+localFilePath);
		
		
		FileInfo.SyncState syncState = domain.checkFileSyncState(localFolder, pathOnWebDav, mServerFileModificationDate);
		
			if ( syncState == FileInfo.SyncState.No_Sync ){	
				result = domain.download(tempFolder, pathOnWebDav, isOpenFile);
				if(result){
					boolean temp = moveFileFromTo(tempFilePath, localFilePath);					
					// The move result is only logged; execute still returns the download result.
					Log.d(tag, "move result = "+temp);
				}
			}
			else if ( syncState == FileInfo.SyncState.Sync_OK ) {				
				domain.callForCompleteDownlaod(localFolder, pathOnWebDav, isOpenFile);
			}
			else {
				// Unknown sync states fail the command without downloading anything.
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
		// With targetFolder "/a/b/" the folder becomes "/a/b"; with "/a/b" it stays "/a/b/".
		String localFolder = targetFolder + "/";
		localFolder = localFolder.replace("//", ""); // removes every "//", e.g. one left by a trailing slash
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

	public static void setSize(long mServerFileModificationSize) {
		DownloadFileCommandEX.mServerFileModificationSize = mServerFileModificationSize;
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
