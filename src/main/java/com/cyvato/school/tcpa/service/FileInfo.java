/*
 * Describes one entry of a file listing: name, type, paths, size, modification time, sync state
 * and favorite flag. toMap flattens an entry into a HashMap for list display, and
 * FileInfoListComparator sorts those maps. The first and third constructors compute the sync state
 * from the local copy's modification time using FileModificationDateHelper, and look the favorite
 * flag up in MyFavoriteList. The second constructor takes the sync state as given. All three force
 * directories to No_Sync.
 */
package com.cyvato.school.tcpa.service;

import android.util.Log;

import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.util.UnitUtils;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.httpclient.URIException;
import org.apache.webdav.lib.WebdavResource;

public class FileInfo {

	private String parent;
	private FileTypeEnum fileType;
	private SyncState syncState = SyncState.No_Sync;
	private long lastModified;
	private long fileSize;
	private String fileName;
	private String absolutePath;
	private String canonicalPath;
	private String filePath;
	private boolean fileInMyFavorite = false;
	/**
	 * This is written only through setThumbCheckBoxStatus, which only the WebdavResource
	 * constructor calls. toMap exposes it as itemListCheckBox for files; directories get the
	 * string Dir instead.
	 */
	private String thumbCheckBoxStatus="";
		
	public enum FileTypeEnum {File, Directory};
	public enum SyncState {Sync_OK, Syncing, No_Sync};

	public FileInfo(String aName, FileTypeEnum aType , String aAbsolutePath,
			String aCanonicalPath, String aParentPath, String localFilePath,Boolean exists,	   long aLength, long aLastModified) {
	    this.fileName = aName;
	    this.fileType = aType;
	    this.absolutePath = aAbsolutePath;
	    this.canonicalPath = aCanonicalPath;	
	    this.parent = aParentPath;
		this.filePath = localFilePath;
		this.fileSize = aLength;
		this.lastModified = aLastModified;
		// This call must come after fileName, fileType, filePath and lastModified are assigned,
		// because setSyncState reads filePath, lastModified and fileType.
		setSyncState(CyvaToEnv.CYVATO_LOCAL_DIR, exists);
		Log.i("debug_tag", "localFilePath= "+localFilePath);
		// The favorite lookup joins CyvaToEnv.CYVATO_LOCAL_DIR directly to localFilePath, with no
		// separator added.
		setIsFavorite(CyvaToEnv.CYVATO_LOCAL_DIR+localFilePath);
	}
	
	public FileInfo(String aName, FileTypeEnum aType, String aAbsolutePath, String aCanonicalPath,  String aParentPath, String localFilePath, SyncState state,
			long aLength, long aLastModified) {		
	    this.fileName = aName;
	    this.fileType = aType;
	    this.canonicalPath = aCanonicalPath;
	    this.absolutePath = aAbsolutePath;
	    this.fileSize = aLength;
	    this.lastModified = aLastModified;
		this.parent = aParentPath;
		this.filePath = localFilePath;
		
		// The passed state is ignored for directories. This constructor never calls setIsFavorite,
		// so fileInMyFavorite keeps its default of false.
		if (fileType == FileTypeEnum.Directory) {
			this.syncState = SyncState.No_Sync;
		} else{
			this.syncState = state;
		}
	}

	public FileInfo(WebdavResource aWabDavResource,
			String parentPath, String filePath, String localDownloadPath, boolean exists) {
		setType(aWabDavResource);
		setName(aWabDavResource);
	    setAbsolutePath(aWabDavResource);
	    setCanonicalPath(aWabDavResource);
		setLength(aWabDavResource);
		setLastModified(aWabDavResource);		
		setParent(parentPath);
		setFilePath(filePath);
		// This runs after setType, setLastModified and setFilePath, because the sync check reads
		// the type, the server time and the file path that those calls store.
		setSyncState(localDownloadPath, exists);
		setIsFavorite(localDownloadPath+filePath);
		setThumbCheckBoxStatus("");
		
	}

	private void setThumbCheckBoxStatus(String value){
		thumbCheckBoxStatus = value;
	}
	
	private String getThumbCheckBoxStatus(){
		return thumbCheckBoxStatus;
	}
	
	/**
	 * FileInfoListComparator reads four of these keys with casts: itemType as Boolean,
	 * itemPreciseTime and itemPreciseSize as Long, and itemText. Their boxed types must stay as
	 * they are, or sorting fails with a ClassCastException.
	 */
	public HashMap<String, Object> toMap() {
		HashMap<String, Object> newMap = new HashMap<String, Object>();
		newMap.put("itemText", getName());
		newMap.put("itemTime", UnitUtils.convertTime(this.getLastModified()));
		newMap.put("itemPreciseTime", this.getLastModified());
		newMap.put("itemPath", getPath());
		newMap.put("itemFilePath", getFilePath());
		newMap.put("itemAbsPath", getAbsolutePath());
		newMap.put("itemParentPath", getParentPath());
		newMap.put("itemType", isDir());
		newMap.put("itemImage", IconParser.parse(this));
		newMap.put("itemSyncStateIcon", IconParser.getSyncStateRes(this));
		newMap.put("itemListCheckBox", (isDir()? "Dir": getThumbCheckBoxStatus()));
		newMap.put("itemSizeInNumber", (isDir()? 0l : getLength()));
		// For a file, the converted size is followed by a comma and a space; a directory gets an
		// empty string.
		newMap.put("itemSize", (isDir()? "" : 
			(UnitUtils.convertUnit(this.getLength()))+", "));
		newMap.put("itemPreciseSize", (isDir()? 0l : getLength()));
		// Exactly one of itemDirImage and itemFileImage holds the icon; the other is null,
		// depending on isDir().
		newMap.put("itemDirImage", (isDir()? IconParser.parse(this) : null));
		newMap.put("itemFileImage", (!isDir()? IconParser.parse(this) : null));
		newMap.put("itemDirText", (isDir()? getName() : ""));
		newMap.put("itemFileText", (isDir()? "" : getName()));
		newMap.put("itemFavorite", isFavorite());
	
		return newMap;
	}

	private void setType(WebdavResource aWebDav) {
		if (aWebDav.isCollection()) {
			this.fileType = FileTypeEnum.Directory;
		} else {
			this.fileType = FileTypeEnum.File;
		}
	}

	//validation of syncstate
	private void setSyncState(String localDiskPath, boolean exists) {
		// The path is a plain concatenation with no separator. filePath must therefore supply any
		// slash that localDiskPath lacks.
		String localDownloadFileUri = localDiskPath + filePath;

		File localDownloadFile = new File(localDownloadFileUri);
		// java.io.File.lastModified() returns 0 when the file is missing or cannot be read.
		// Existence itself is taken from the caller's exists flag, not checked here.
		long localFileModification = (localDownloadFile.lastModified());
		SyncState tmpSyncState = SyncState.No_Sync;
		FileModificationDateHelper fileModificationDateHelper = new FileModificationDateHelper(
				this.lastModified);
		tmpSyncState = fileModificationDateHelper.checkSyncState(exists,
				localFileModification);
		// Directories are overridden after the helper runs, so they end as No_Sync even when the
		// times match.
		if (this.fileType == FileTypeEnum.Directory) {
			tmpSyncState = SyncState.No_Sync;
		}
		this.syncState = tmpSyncState;
		
		
		File fileDownload = new File(localDownloadFileUri);
	}

	private void setName(WebdavResource aWebDav) {
		this.fileName = aWebDav.getDisplayName();
	}
	
	//get Absolute Path
	private void setAbsolutePath(WebdavResource aWebdav){
		try {
			// If the URI cannot be produced, the catch sets absolutePath to an empty string rather
			// than leaving it unset.
			this.absolutePath = aWebdav.getHttpURL().getURI();
		} catch (URIException e) {
			this.absolutePath = "";
		}
		
	}

	private void setCanonicalPath(WebdavResource aWebDav) {
		this.canonicalPath = aWebDav.getPath();;
	}
	
	private void setLength(WebdavResource aWebDav) {
		this.fileSize = aWebDav.getGetContentLength();
	}

	private void setLastModified(WebdavResource aWebDav) {
		this.lastModified = aWebDav.getGetLastModified();
	}

	private void setParent(String parentPath) {
		this.parent = parentPath;
	}
	
	private void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	private void setIsFavorite(String localFileLocation) {
		// The favorite flag is a single lookup made at construction time. Later changes to the
		// favorites list do not update an existing FileInfo.
		this.fileInMyFavorite = MyFavoriteList.checkFileinMyFavorite(localFileLocation);
	}

	public FileTypeEnum getType() {
		return this.fileType;
	}
	
	public SyncState getSyncState() {
		return this.syncState;
	}

	public String getName() {
		return this.fileName;
	}

	public String getAbsolutePath() {
		
	    return absolutePath;
	}
	
	
	public String getPath() {
		return this.canonicalPath;
	}

	public long getLength() {
		return this.fileSize;
	}
	public long getLastModified() {
		return lastModified;
	}

	public String getParentPath() {
		return parent;
	}
	
	public String getFilePath() {
		return this.filePath;
	}
	
	public boolean isDir() {
		return this.fileType == FileTypeEnum.Directory;
	}

	public boolean isFavorite() {
		return this.fileInMyFavorite;
	}


}
