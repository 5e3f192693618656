/*
 * Holds one saved favorite item: id, remote and local paths, display name, display and exact time
 * and size, and an icon id. toMap flattens it into a key/value form for list rows. It also adds a
 * visibility flag based on whether the local file exists at that moment.
 */
package com.cyvato.school.tcpa.service;

import java.io.File;
import java.util.HashMap;

public class MyFavorite {

	private String mId;

	private String mPath;

	private String mLocalPath;

	private String mItemName;

	private String mTime;

	private String mSize;

	private long mPreciseSize;
	
	private long mPreciseTime;

	private int mImage;

	/**
	 * Every string starts empty rather than null, so an unset field reads as an empty string.
	 */
	public MyFavorite() {
		mId = "";
		mPath = "";
		mLocalPath = "";
		mItemName = "";
		mTime = "";
		mSize = "";
		mPreciseSize = 0;
		mPreciseTime = 0;
		mImage = 0;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	public void setItemPath(String path) {
		mPath = path;
	}

	public String getItemPath() {
		return mPath;
	}

	public void setItemLocalPath(String localPath) {
		mLocalPath = localPath;
	}

	public String getItemLocalPath() {
		return mLocalPath;
	}

	public void setItemName(String itemName) {
		mItemName = itemName;
	}

	public String getItemName() {
		return mItemName;
	}

	public void setTime(String time) {
		mTime = time;
	}

	public String getTime() {
		return mTime;
	}
	
	public void setPreciseTime(long preciseTime) {
		mPreciseTime = preciseTime;
	}

	public long getPreciseTime() {
		return mPreciseTime;
	}

	public void setSize(String itemSize) {
		mSize = itemSize;
	}

	public String getSize() {
		return mSize;
	}

	public void setPreciseSize(long preciseSize) {
		mPreciseSize = preciseSize;
	}

	public long getPreciseSize() {
		return mPreciseSize;
	}

	public void setImage(int imageIconValue) {
		mImage = imageIconValue;
	}

	public int getImage() {
		return mImage;
	}

	/**
	 * Checks the disk on every call, so the result follows the file being added or removed after
	 * this object was built.
	 */
	public boolean getCheckBox() {
		File file = new File(getItemLocalPath());
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}
	
	public HashMap<String, Object> toMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("Id", getId());
		map.put("itemText", getItemName());
		map.put("ItemPath", getItemPath());
		map.put("Time", getTime());
		map.put("PreciseTime", getPreciseTime());
		map.put("Size", getSize());
		map.put("PreciseSize", getPreciseSize());
		map.put("Image", getImage());
		map.put("itemType", false);
		map.put("ItemLocalPath", getItemLocalPath());
		// An empty value when the local copy exists and "gone" otherwise; itemType is fixed to
		// false for every favorite.
		map.put("itemListCheckBox", getCheckBox() ? "" : "gone");
		return map;
	}
}
