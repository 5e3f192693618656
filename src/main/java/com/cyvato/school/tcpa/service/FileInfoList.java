/*
 * Collects FileInfo entries in insertion order, dropping entries whose name begins with a dot. It
 * supports lookup by name and conversion of every entry into the display maps used for sorting.
 */
package com.cyvato.school.tcpa.service;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class FileInfoList {

	private ArrayList<FileInfo> list = new ArrayList<FileInfo>();

	public void add(FileInfo aFileInfo) {
		boolean status = false;
		try{
			// A null name or an empty name makes this line throw. The catch then logs it, status
			// stays false, and the entry is still added.
			status = aFileInfo.getName().substring(0,1).equals(".");
		}catch(Exception e){
			Log.w("debug_tag", "識別錯誤"+aFileInfo.getName());
		}
		if (!status)
			list.add(aFileInfo);
	}

	public int getSize() {
		return this.list.size();
	}

	/**
	 * This returns the internal list itself, so changes a caller makes to it alter this object.
	 */
	public ArrayList<FileInfo> getFileInfoList() {
		return this.list;
	}

	public FileInfo findFileByName(String fileName) {
		FileInfo resultFileInfo = null;
		for (FileInfo aFileInfo : this.list) {
			// The match is exact and case-sensitive. The first match in insertion order wins, and
			// the method returns null when no name matches.
			if (aFileInfo.getName().equals(fileName)) {
				resultFileInfo = aFileInfo;
				break;
			} else {
				continue;
			}
		}
		return resultFileInfo;
	}

	public ArrayList<HashMap<String, Object>> getFileInfoListByMap() {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (FileInfo aFileInfo : this.list) {
			data.add(aFileInfo.toMap());
		}
		return data;
	}

}
