/*
 * Keeps the local content folder in step with a remote listing. syncLocalWithList lists one folder
 * under the root path and keeps entries whose names appear in the given FileInfo list or match a
 * saved favorite by name. It deletes the rest and returns their names. One shared instance holds
 * the root and temp paths built from external storage, and getDirSize totals disk usage
 * recursively.
 */
package com.cyvato.school.tcpa.service;

import android.os.Environment;
import android.util.Log;

import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class LocalManipulate {

	private final static String tag = "LocalManipulate";
	/**
	 * Shared instance created lazily by newInstance; release clears it, so the next newInstance
	 * builds a fresh one and reads the storage paths again.
	 */
	private static LocalManipulate instance = null;
	
	private String localRootPath;
	private String localTmpPath;

	public static LocalManipulate newInstance() {
		if (instance == null) {
			instance = new LocalManipulate();
		}
		return instance;
	}

	public void release() {
		instance = null;
	}

	private LocalManipulate() {
		localRootPath = Environment.getExternalStorageDirectory() + "/"
				+ CyvaToEnv.CONTENT_FOLDER_NAME;
		localTmpPath = Environment.getExternalStorageDirectory() + "/"
				+ CyvaToEnv.TMP_FOLDER_NAME + "/"
				+ CyvaToEnv.CONTENT_FOLDER_NAME;
	}

	public ArrayList<String> syncLocalWithList(String parentFolder,
			ArrayList<FileInfo> list) {
		// parentFolder is appended to the root with no separator, so it is expected to begin with
		// "/". A missing folder makes listFiles return null, which findFileHadDelete treats as
		// nothing to delete.
		File parentFile = new File(localRootPath + parentFolder);
		File[] localFiles = parentFile.listFiles();

		ArrayList<File> needDeleteList = findFileHadDelete(localFiles,
				list);

		return deleteFiles(needDeleteList);
	};

	private ArrayList<File> findFileHadDelete(File[] localFiles,
			ArrayList<FileInfo> list) {

		ArrayList<File> needDeleteList = new ArrayList<File>();
		if (localFiles != null) {
			ArrayList<MyFavorite> myFavorites;
			
			for (File file : localFiles) {

				boolean isFind = findByFileName(file, list);

				if (!isFind) {
					myFavorites = new ArrayList<MyFavorite>();
					
					// Favorites are reloaded from the database for each unmatched file, so the
					// name check sees the current favorites.
					MyFavoriteList.refresh();
					MyFavoriteList list2 = MyFavoriteList.newInstance();
					
					if (list2.findMyFavoriteByName(file.getName()) == null) {
						needDeleteList.add(file);
						Log.w(tag, "刪除 " + file.getName());
					} else {
						Log.w(tag, "do nothing" + list2.findMyFavoriteByName(file.getName()));
					}
				}
			}
			return needDeleteList;

		} else {
			return needDeleteList;
		}
	}
	
	/**
	 * Matches by exact name only, so a local "a.txt" checked against a remote "A.txt" is not
	 * found.
	 */
	private boolean findByFileName(File file, ArrayList<FileInfo> list) {
		boolean isFind = false;
		Iterator<FileInfo> it = list.iterator();
		FileInfo webDAVFile;
		while (it.hasNext()) {
			webDAVFile = it.next();
			if (webDAVFile.getName().equals(file.getName())) {
				isFind = true;
				break;
			}
		}
		return isFind;
	}

	private ArrayList<String> deleteFiles(ArrayList<File> needDeleteList) {
		ArrayList<String> fileNameList = new ArrayList<String>();
		for (File file : needDeleteList) {
			if (file.isDirectory()) {
				FileUtils.deleteFolder(file);
			} else {
				file.delete();
			}
			// Names are collected for every entry handed in, whatever the outcome of the delete
			// call.
			fileNameList.add(file.getName());
			Log.d(tag, "刪除" + file.getName());
		}

		return fileNameList;
	}

	public long getDirSize(File dir) {
		if (dir == null) {
			return 0;
		}
		if (!dir.isDirectory()) {
			return 0;
		}
		long dirSize = 0;
		File[] files = dir.listFiles();
		if (files == null) {
			return dirSize;
		}

		for (File file : files) {
			if (file.isFile()) {
				dirSize += file.length();
			} else {
				// A directory's own length value is added before its contents. The total therefore
				// counts directory entries as the file system reports them, as well as file bytes.
				dirSize += file.length();
				dirSize += getDirSize(file); // 递归调用继续统计
			}
		}
		return dirSize;
	}

	public String getRootPath() {
		return localRootPath;
	}

	public String getLocalFullPath(String localLocation) {
		return getRootPath() + localLocation;
	}

	public String getTmpPath() {
		return localTmpPath;
	}
}
