/*
 * Holds the fields of one item: its id, remote and local paths, name, display and precise time and
 * size, and an image resource id. toMap flattens them into a map with string keys.
 */
package com.cyvato.school.tcpa.service;

import com.cyvato.school.tcpa.R;

import java.util.HashMap;

public class History{
	private String mId = "";
	private String mPath = "";
	private String mLocalPath = "";
	private String mItemName = "";
	private String mTime = "";
	private String mSize = "";
	private long mPreciseSize = 0;
	private long mPreciseTime = 0;
	private int mImage = 0;
	
	/**
	 * Holds the last getImage result and is overwritten on each call.
	 */
	String sImage = "";
	
	public History(){
		
	}
	public void setId(String id){
		this.mId = id;
	}	
	public String getId(){
		return this.mId;
	}
	
	public void setItemPath(String path){
		this.mPath = path;
	}	
	public String getItemPath(){
		return this.mPath;
	}
	
	public void setItemLocalPath(String path){
		this.mLocalPath = path;
	}	
	public String getItemLocalPath(){
		return this.mLocalPath;
	}

	public void setItemName(String Name){
		this.mItemName = Name;
	}	
	public String getItemName(){
		return this.mItemName;
	}

	public void setTime(String Time){
		this.mTime = Time;
	}	
	public String getTime(){
		return this.mTime;
	}
	
	public void setPreciseTime(long Time){
		this.mPreciseTime = Time;
	}	
	public long getPreciseTime(){
		return this.mPreciseTime;
	}

	public void setSize(String Size){
		this.mSize = Size;
	}	
	public String getSize(){
		return this.mSize;
	}

	public void setPreciseSize(long Size){
		this.mPreciseSize = Size;
	}	
	public long getPreciseSize(){
		return this.mPreciseSize;
	}

	public void setImage(int Image){
		this.mImage = Image;
	}	
	public String getImage(){
		// For the image resource id this returns the item path instead of the id; for any other
		// id, such as 0, it returns the id as a decimal string.
		if(this.mImage == R.drawable.image){
			sImage = this.getItemPath();
		}else{
			sImage = String.valueOf(this.mImage);
		}
		return  sImage;
	}
	
	/**
	 * The keys mix letter case, and the name is stored under itemText, the same key the player
	 * reads for item titles.
	 */
	public HashMap<String, Object> toMap(){
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("Id", this.getId());
		map.put("itemText", this.getItemName());
		map.put("ItemPath", this.getItemPath());		
		map.put("Time", this.getTime());
		map.put("PreciseTime", this.getPreciseTime());
		map.put("Size", this.getSize());
		map.put("PreciseSize", this.getPreciseSize());
		map.put("Image", this.getImage());
		map.put("ItemLocalPath", this.getItemLocalPath());

		return map;
	}
}
