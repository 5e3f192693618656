/*
 * Keeps one shared WebDAV connection, created on the first getInstance call, for listing a remote
 * folder and renaming an item in it. Login is attempted while the instance's fields initialize,
 * and isLogin retries it until one attempt succeeds. rename checks the new name against the
 * current listing and renames on the server. It then moves the matching local cache entry and
 * thumbnail so they follow the new name. getList stores each successful listing in file_list.
 */
package com.cyvato.school.tcpa.tab;

import android.util.Log;

import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.FileInfoList;
import com.cyvato.school.tcpa.service.WebDavManipulate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class BGWorker {
	
	private static BGWorker instance = null;
	
	private String tag = "BGWorker";
	
	ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String,Object>>();
	
	WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
	/**
	 * Runs during construction, so the first getInstance call performs the network login.
	 */
	boolean login_status 	= mani.login();
	
	BGWorker() {
		
	}
	
	public static BGWorker getInstance() {
        if (instance == null) {
                instance = new BGWorker();
        }
        return instance;
	}
	
	public boolean isLogin() {		
		if (!login_status) {
			login_status = mani.login();
		}
		
		return login_status;
	}
	
	/**
	 * Returns 0 when the server rename succeeds and 2 when list already holds an item named
	 * newName. It returns 1 when newName equals ext, the server refuses, or anything throws. The
	 * local moves happen only for paths that exist and never change the returned code.
	 */
	public int rename(String newName, String ext, final String absPath, final ArrayList<HashMap<String, Object>> list) {

		boolean result;
		
		if (newName.equals(ext)) {
			return 1;
		}
		
		// check same exist

		if (existInCurrentList(newName, list)) {
			return 2;
		}
		
		try {

			result = mani.rename(newName, absPath);

			if (result) {
				
				// 更新 CYVATO_LOCAL_CACHE
				Log.v(tag, "absPath = " + absPath);
				// Maps the server path onto the local cache, e.g. CYVATO_URL + "/a/b.txt" becomes
				// CYVATO_LOCAL_CACHE + "/a/b.txt".
				String local_path = absPath.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.CYVATO_LOCAL_CACHE);
				Log.v(tag, "local_path = " + local_path);
				
				String temp;
				
				int index = local_path.lastIndexOf("/");
				temp = local_path.substring(0, index);
				temp = temp + "/" + newName;
				
				File fi = new File(local_path);
				if (fi.exists()) {
					fi.renameTo(new File(temp));
				}
				
				// 更新縮圖庫
				temp = absPath.replace(CyvaToEnv.CYVATO_LOCAL_CACHE, CyvaToEnv.THUMB_LOCATION_NO_SLASH);
				File ff = new File(temp);
				
				// An empty ext marks a folder, whose thumbnail is the mapped path itself. A file's
				// thumbnail adds .jpg after the full file name, so b.txt.jpg becomes c.txt.jpg.
				if ("".equals(ext)) {
					temp = absPath.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH);
					ff = new File(temp);
					
					if (ff.exists()) {

						temp = temp.substring(0, temp.lastIndexOf("/") + 1);
						temp = temp + newName;
						
						ff.renameTo(new File(temp));
						Log.w("debug_tag", "資料夾, 新路徑= " + temp);
					}
					
				} else {
					
					// 更新縮圖庫					
					temp = absPath.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH) + ".jpg";
					ff = new File(temp);
					
					if (ff.exists()) {
						
						temp = temp.substring(0, temp.lastIndexOf("/") + 1);
						temp = temp + newName + ".jpg";
						
						ff.renameTo(new File(temp));
						Log.w("debug_tag", "檔案, 新路徑 = " + temp);
					}
				}
				return 0;
			} else {			
				return 1;
			}

		} catch (Exception e) {
			Log.w(tag, "重新命名失敗, " + e.getMessage());
			return 1;
		}
	}
	
	/**
	 * Exact, case-sensitive match on each entry's itemText. Every entry must have that key, since
	 * a missing one throws on toString.
	 */
	public boolean existInCurrentList(String fileName, ArrayList<HashMap<String, Object>> current_list) {
		
		boolean result = false;
		
		Iterator<HashMap<String, Object>> iterator = current_list.iterator();
        HashMap<String, Object> map;
        
        String item_name;
        while (iterator.hasNext()) {
                map = iterator.next();
                item_name = map.get("itemText").toString();
                if (item_name.equals(fileName)) {
                        result = true;
                }
        }
        
        return result;
	}
	
	/**
	 * Returns null when the listing is null or throws, and file_list then keeps its earlier value.
	 */
	public ArrayList<HashMap<String, Object>> getList(String uri) {
		try {
			FileInfoList list_temp = mani.list(uri, CyvaToEnv.CYVATO_LOCAL_CACHE);
			if (list_temp != null) {
				file_list = list_temp.getFileInfoListByMap();
				return file_list;
			}
		} catch (Exception e) {
			Log.w(tag, "取得列表失敗, " + e.getMessage());
		}
		
		return null;
	}
}
