/*
 * Holds the in-memory list of favorites behind one shared instance. refresh fills it from the
 * database, and callers search it by item name or by local path. The list is a static field
 * assigned only in the constructor, so newInstance must run before the static methods that read or
 * change it. getSelectedList filters row maps by their checkbox value.
 */
package com.cyvato.school.tcpa.service;

import com.cyvato.school.tcpa.service.db.DataBaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MyFavoriteList {
	
	private static ArrayList<MyFavorite> myFavoriteList = null;

	private static MyFavoriteList myFavorites = null;

	/**
	 * Each construction replaces the static list with an empty one, so after releaseInstance the
	 * next newInstance starts empty until refresh is called.
	 */
	protected MyFavoriteList() {
		myFavoriteList = new ArrayList<MyFavorite>();
	}

	public static MyFavoriteList newInstance() {
		if (myFavorites == null) {
			myFavorites = new MyFavoriteList();
		}
		return myFavorites;
	}

	public static void releaseInstance() {
		if (myFavorites != null) {
			myFavorites = null;
		}
	}

	public int getSize() {
		return myFavoriteList.size();
	}

	public ArrayList<MyFavorite> getMyFavoriteList() {
		return myFavoriteList;
	}
	
	public MyFavorite findMyFavoriteByName(String myFavortieName) {
		Iterator<MyFavorite> it = myFavoriteList.iterator();
		MyFavorite myFavorite;
		while (it.hasNext()) {
			myFavorite = it.next();
			String myFavoriteItemName = myFavorite.getItemName();
			
			if (myFavortieName.equals(myFavoriteItemName)) {
				return myFavorite;
				}
		}
		return null;
	}

	public ArrayList<HashMap<String, Object>> getMyFavoriteListByMap() {

		ArrayList<HashMap<String, Object>> maplist = new ArrayList<HashMap<String, Object>>();
		for (MyFavorite myFavorites : myFavoriteList) {
			maplist.add(myFavorites.toMap());
		}

		return maplist;
	}

	public static void addTempFavorite(MyFavorite tempFavorite) {
		myFavoriteList.add(tempFavorite);
	}

	public static void deleteFavorite(String id) {
		if (!id.equals("")) {

			// Removes the entry from memory only while the database still returns a favorite for
			// this id, and removes only the first entry with a matching id.
			MyFavorite delFavorite = DataBaseHelper.getInstance().getFavorite(id);
			if (delFavorite != null) {
				Iterator<MyFavorite> it = myFavoriteList.iterator();
				while (it.hasNext()) {
					if (id.equals(it.next().getId())) {
						it.remove();
						break;
					}
				}
			}
		}
	}

	public static void refresh() {
		if (DataBaseHelper.getInstance() != null) {

			List<MyFavorite> list = DataBaseHelper.getInstance()
					.getFavorites();
			// The list is cleared and refilled in place, so references obtained earlier from
			// getMyFavoriteList see the new contents.
			myFavoriteList.clear();
			for (MyFavorite myFavorite : list) {
				myFavoriteList.add(myFavorite);
			}
		}
	}

	public static boolean checkFileinMyFavorite(String localFileLocation) {		
		return !getMatchFavoriteId(localFileLocation).equals("");
	}

	public static String getMatchFavoriteId(String localFileLocation) {
		MyFavoriteList myFavorite_temp = MyFavoriteList.newInstance();
		List<MyFavorite> myFavoriteList = myFavorite_temp.getMyFavoriteList();

		for (MyFavorite myFavorite : myFavoriteList) {
			String favoriteLocalLocation = myFavorite.getItemLocalPath();
			if (favoriteLocalLocation.equals(localFileLocation)) {
				return myFavorite.getId();
			}
		}
		return "";
	}
	
	public ArrayList<HashMap<String, Object>> getSelectedList(
			ArrayList<HashMap<String, Object>> maplist){
		if(maplist != null){
			// Shallow clone: the maps are shared and only the list is new. Removing from the clone
			// while iterating the original leaves the list being walked unchanged.
			ArrayList<HashMap<String, Object>> clone_synclist 
				= (ArrayList<HashMap<String, Object>>) maplist.clone();
			
			Iterator<HashMap<String, Object>> it = maplist.iterator();
			HashMap<String, Object> temp_map;
			while (it.hasNext()) {
				temp_map = it.next();
				// Keeps only rows whose itemListCheckBox is exactly "selected"; a row without that
				// key makes equals run on null and throw.
				if (!temp_map.get("itemListCheckBox").equals("selected")) {
					clone_synclist.remove(temp_map);
				}
			}
			return clone_synclist;
		}else{
			return null;
		}
	}
}
