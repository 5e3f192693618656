/*
 * Keeps a stack of folder snapshots so a file list can step back: record pushes a folder URL with
 * a copy of its item list, getUpperPath peeks at the newest URL, and undo pops and returns that
 * list. updateHistory and insertHistory find a stacked snapshot by folder URL and edit its item
 * maps in place, setting the sync-state icon through IconParser. Each item is a map keyed by
 * strings such as "itemText", "itemFavorite" and "itemListCheckBox". getSelectedList and
 * getMultiFileList only filter a given list and leave the stack alone.
 */
package com.cyvato.school.tcpa.domain;

import com.cyvato.school.tcpa.service.FileInfo;
import com.cyvato.school.tcpa.service.IconParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class TemporaryManager {

	/**
	 * Newest snapshot on top; the constructor fills it, so it is never null afterwards.
	 */
	private Stack<History> undoHistory = null;

	public static class History {
		protected final String uri;
		protected final ArrayList<HashMap<String, Object>> list;

		public History(String key, ArrayList<HashMap<String, Object>> value) {
			uri = key;
			list = value;
		}

		public String getURI() {
			return uri;
		}

		public ArrayList<HashMap<String, Object>> getListItems() {
			return list;
		}

	}

	public TemporaryManager() {
		undoHistory = new Stack<History>();
	}

	/*
	 * undoHistory records the folders accessed in this round, including the
	 * older histories
	 */

	public void eraseTempHistory() {
		if (!undoHistory.empty()) {
			undoHistory.removeAllElements();
		}
	}

	public void record(String currentURL, ArrayList<HashMap<String, Object>> history) {
		// Only the list is cloned, so later adds or removes on the caller's list miss the
		// snapshot, while the item maps stay shared and icon edits show in both.
		History temp = new History(currentURL, (ArrayList<HashMap<String, Object>>) history.clone());
		undoHistory.push(temp);
	}

	/**
	 * On a Stack, lastElement is the top, so this peeks at the URL undo would pop next.
	 */
	public String getUpperPath() {
		if (undoHistory.size() != 0)
			return undoHistory.lastElement().getURI();
		else
			return null;
	}

	public ArrayList<HashMap<String, Object>> undo() {

		if (undoHistory.size() == 0)
			return null;

		return undoHistory.pop().getListItems();
	}

	public boolean updateHistory(String folderURL, String fileName) {

		boolean ret = false;

		ArrayList<HashMap<String, Object>> mapList = getRecord(folderURL);
		if (mapList != null) {
			HashMap<String, Object> map = findItemByName(mapList, fileName);
			if (map != null) {
				markItemSyncState(map, FileInfo.SyncState.Sync_OK);
			}
			// True whenever the folder has a snapshot, even if no item is named fileName.
			ret = true;
		}

		return ret;
	}

	public boolean insertHistory(String folderURL, String fileName, HashMap<String, Object> map) {

		boolean ret = false;

		ArrayList<HashMap<String, Object>> mapList = getRecord(folderURL);
		if (mapList != null) {

			HashMap<String, Object> formerMap = findItemByName(mapList, fileName);

			if (formerMap != null) {
				// Dropping the old entry keeps one map per name; the new map goes to the end of
				// the list.
				mapList.remove(formerMap);
			}

			mapList.add(map);

			markItemSyncState(map, FileInfo.SyncState.No_Sync);

			ret = true;
		}

		return ret;
	}

	private ArrayList<HashMap<String, Object>> getRecord(String fileUrl) {

		// Stack iteration runs bottom to top, so if a URL was recorded twice, the oldest snapshot
		// is edited.
		for (History aHistory : undoHistory) {
			if (aHistory.getURI().equals(fileUrl)) {
				return aHistory.getListItems();
			}
		}

		return null;
	}

	private HashMap<String, Object> findItemByName(ArrayList<HashMap<String, Object>> mapList, String name) {

		for (HashMap<String, Object> map : mapList) {
			if (map.get("itemText").toString().equals(name)) {
				return map;
			}
		}

		return null;

	}

	private void markItemSyncState(HashMap<String, Object> map, FileInfo.SyncState syncState) {

		// Unboxing needs "itemFavorite" to hold a Boolean.
		boolean isFavorite = (Boolean) map.get("itemFavorite");

		map.remove("itemSyncStateIcon");
		map.put("itemSyncStateIcon", IconParser.getSyncStateRes(isFavorite, syncState));
	}

	public boolean isEmpty() {
		return undoHistory.isEmpty();
	}

	public ArrayList<HashMap<String, Object>> getSelectedList(ArrayList<HashMap<String, Object>> maplist) {
		if (maplist != null) {
			ArrayList<HashMap<String, Object>> mapList = (ArrayList<HashMap<String, Object>>) maplist.clone();
			// Loops over the original while removing from the clone, so the list being iterated
			// never changes; for items marked selected, dir, unselected only the first stays.
			for (HashMap<String, Object> map : maplist) {
				if (!map.get("itemListCheckBox").equals("selected")) {
					mapList.remove(map);
				}
			}
			return mapList;
		} else {
			return null;
		}
	}

	public ArrayList<HashMap<String, Object>> getMultiFileList(ArrayList<HashMap<String, Object>> maplist) {
		if (maplist != null) {
			ArrayList<HashMap<String, Object>> mapList = (ArrayList<HashMap<String, Object>>) maplist.clone();
			for (HashMap<String, Object> map : maplist) {
				// Only "dir" entries are dropped; files stay whether or not they are checked.
				if (map.get("itemListCheckBox").equals("dir")) {
					mapList.remove(map);
				}
			}
			return mapList;
		} else {
			return null;
		}
	}
}
