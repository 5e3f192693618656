package com.cyvato.school.tcpa.service;

import com.cyvato.school.tcpa.environment.SiteEnum;

/** 位置管理裡的 站台Server資料物件 */
public class WebDAVSite {
	/** 站台名稱*/
	private static String displayName="";
	/** 站台網址*/
	private static String url="";
	/** 使用者名稱*/
	private static String username="";
	/** 站台密碼*/
	private static String password="";
	/** 透明度狀態*/
	private boolean animationState = true;
	/** 站台類型，預設None*/
	private SiteEnum.ServerType serverType = SiteEnum.ServerType.NONE;
	/** 站台列表排序*/
	private SiteEnum.ListSortType sortType = SiteEnum.ListSortType.BY_NAME;
	/** 站台 id*/
	private String id = "";
	/** 站台icon*/
	private int siteIcon = 0;
	
	/** 取得 站台 icon*/
	public int getSiteIcon() {
		return siteIcon;
	}
	/** 設定 站台 icon*/
	public void setSiteIcon(int siteIcon) {
		this.siteIcon = siteIcon;
	}
	/**
	 * 設定站台名稱 
	 * @param displayName 站台名稱
	 */
	public void setDisplayName(String displayName) {
		WebDAVSite.displayName = displayName;
	}
	/**
	 * 站台名稱 
	 * @return displayName 站台名稱
	 */
	public static String getDisplayName() {
		return displayName;
	}
	/**
	 * 設定 Url 
	 * @param url 站台url
	 */
	public void setUrl(String url) {
		WebDAVSite.url = url;
	}
	/**
	 * 取得站台url 
	 * @return url 站台url
	 */
	public static String getUrl() {
		return url;
	}
	/**
	 * 設定密碼資料 
	 * @param password 站台密碼
	 */
	public void setPassword(String password) {
		WebDAVSite.password = password;
	}
	/**
	 * 取得密碼資料 
	 * @return password 站台密碼
	 */
	public static String getPassword() {
		return password;
	}
	/**
	 * 設定使用者名稱 
	 * @param username 站台使用者
	 */
	public void setUsername(String username) {
		WebDAVSite.username = username;
	}
	/**
	 * 取得使用者名稱 
	 * @return username 站台使用者名稱
	 */
	public static String getUsername() {
		return username;
	}
	/**
	 * 設定Server類別
	 * @param type Server類別
	 */
	public void setType(SiteEnum.ServerType type) {
		serverType = type;
	}
	/**
	 * 取得Server類別 
	 * @return Server類別
	 */
	public SiteEnum.ServerType getType() {
		return serverType;
	}
	/**
	 * 設定排序方式
	 * @param type 排序方式
	 */
	public void setListSortType(SiteEnum.ListSortType type){
		sortType = type;
	}
	/**
	 * 取得排序方式
	 * @return type 排序方式
	 */
	public SiteEnum.ListSortType getListSortType(){
		return sortType;
	}
	/** 設定透明度
	 * @param state
	 */
	public void setAnimationState(boolean state){
		animationState = state;
	}
	public boolean getAnimationState(){
		return animationState;
	}
	
	public void setId(String in)
	{
		id = in;
	}
	public String getId(){
		return id;
	}
}
