/*
 * Gathers the database file's location, name and version, plus the names of its tables and
 * columns, as static final constants so that every class referring to them spells them the same
 * way. Columns used by several tables are declared once near the top. The per-table sections below
 * either reuse those columns or add their own. Because constants like these are inlined where they
 * are used, a changed value reaches only classes compiled against it.
 */
package com.cyvato.school.tcpa.environment;

public class DataBaseSettings {
	
	/*******************************************************************
	 * 資料庫規格參數
	 *******************************************************************/
	public static final String DB_PATH = "/data/data/com.cyvato.school.tcpa/databases/"; // 資料庫路徑
    /**
     * DB_PATH ends with '/', so DB_PATH + DB_NAME gives
     * "/data/data/com.cyvato.school.tcpa/databases/CyvaToDB.db". The path spells out the package
     * name literally and does not follow any change to it.
     */
    public static final String DB_NAME = "CyvaToDB.db"; // 資料庫檔案名稱
    public static final int DB_VERSION_NUMBER = 2;
    
	/****************************************************************** 
	 * 資料庫共用欄位名稱
	 ******************************************************************/
    public static final String DB_COLUMN_ID = "_id";
    /**
     * These shared names are meant to be reused by the table sections rather than repeated as new
     * strings, as the ApplicationSecurity password column below does.
     */
    public static final String DB_COLUMN_URL = "URL";
    public static final String DB_COLUMN_USERNAME = "USERNAME";
    public static final String DB_COLUMN_PASSWORD = "PASSWORD";
    public static final String DB_COLUMN_DISPLAY_NAME = "DISPLAY_NAME";
    public static final String DB_COLUMN_PLAYLIST_NAME = "PLAYLIST_NAME";
    public static final String DB_COLUMN_DOMAIN = "DOMAIN";
    		
    /**
     * These gateway, portal, cyvato and thumb column names equal the keys in Item.DomainInfoItem
     * character for character, except the 6G free portal entry below.
     */
    public static final String DB_COLUMN_GATEWAY_URL = "GATEWAY_URL";  
    public static final String DB_COLUMN_GATEWAY_PATH = "GATEWAY_PATH";
    public static final String DB_COLUMN_PORTAL_URI = "PORTAL_URI"; 
    public static final String DB_COLUMN_PORTAL_URI_6GFREE = "PORTAL_URI_6G_FREE";
    public static final String DB_COLUMN_CYVATO_URL = "CYVATO_URL";
    public static final String DB_COLUMN_THUMB_DAV = "THUMB_DAV";
        
    public static final String DB_COLUMN_PLAYLIST_SONG_TITLE = "SONG_TITLE";
    /**
     * SONG_PATH and SONG_LOCAL_PATH are distinct columns, so one playlist entry can record two
     * different paths for the same song.
     */
    public static final String DB_COLUMN_PLAYLIST_SONG_PATH = "SONG_PATH";
    public static final String DB_COLUMN_PLAYLIST_SONG_LOCAL_PATH = "SONG_LOCAL_PATH";
    public static final String DB_COLUMN_SERVER_TYPE = "SERVER_TYPE";
    
    public static final String DB_COLUMN_GRAB_SONGS_SET = "GRAB_SONGS_SET";
    public static final String DB_COLUMN_GRAB_SONGS_LOCATION = "GRAB_SONGS_LOCATION";
    
    /**
     * The stored column string is SHOW_TRANSMISSION_ALERT, not the constant's name, and its
     * companion is plain FILES_SIZE. Anything matching stored data must use these string values.
     */
    public static final String DB_COLUMN_TRANSMISSION_ALERT_SET = "SHOW_TRANSMISSION_ALERT";
    public static final String DB_COLUMN_TRANSMISSION_ALERT_FILES_SIZE = "FILES_SIZE";
    
    public static final String DB_COLUMN_SHOW_ANIMATION = "SHOW_ANIMATION";
    
    public static final String DB_COLUMN_LIST_SORT = "LIST_SORT";
    
    /****************************************************************** 
     * SiteManager 資料庫表格名稱
   	 ******************************************************************/
    public static final String DB_TABLE_SITE_MANAGER = "SiteManager";
    
    /****************************************************************** 
     * ApplicationSecurity 資料庫表格名稱
   	 ******************************************************************/
    public static final String DB_TABLE_APPLICATION_SECURITY = "ApplicationSecurity";
    
    public static final String DB_TABLE_APPLICATION_SECURITY_COLUMN_PASSWORD_SET = "PASSWORD_SET";
    /**
     * Aliases the shared DB_COLUMN_PASSWORD, so its value is "PASSWORD" and it follows any change
     * to that constant.
     */
    public static final String DB_TABLE_APPLICATION_SECURITY_COLUMN_PASSWORD = DB_COLUMN_PASSWORD;
        
    /****************************************************************** 
     * DomainInfo 資料庫表格名稱
   	 ******************************************************************/
    public static final String DB_TABLE_DOMAIN_INFO = "DomainInfo";
        
    /****************************************************************** 
     * GrabSongs 資料庫表格名稱
   	 ******************************************************************/
    public static final String DB_TABLE_GRAB_SONGS = "GrabSongs";
   
    /****************************************************************** 
     * History 資料庫表格名稱與欄位名稱
     ******************************************************************/
    public static final String DB_TABLE_HISTORY = "History";
    
    /**
     * Holds the same "_id" string as DB_COLUMN_ID but as its own literal, so editing one does not
     * change the other.
     */
    public static final String DB_TABLE_HISTORY_COLUMN_ID = "_id";
    public static final String DB_TABLE_HISTORY_COLUMN_ITEM_PATH = "HISTORY_PATH";
    public static final String DB_TABLE_HISTORY_COLUMN_ITEM_NAME = "HISTORY_NAME";
   
    /**
     * TIME, SIZE, PRECISETIME and PRECISESIZE are four separate columns, so a history row carries
     * both a TIME and a PRECISETIME value.
     */
    public static final String DB_TABLE_HISTORY_COLUMN_TIME = "HISTORY_TIME";
    public static final String DB_TABLE_HISTORY_COLUMN_SIZE = "HISTORY_SIZE";
    public static final String DB_TABLE_HISTORY_COLUMN_IMAGE= "HISTORY_IMAGE";
    
    public static final String DB_TABLE_HISTORY_COLUMN_PRECISETIME = "HISTORY_PRECISETIME";
    public static final String DB_TABLE_HISTORY_COLUMN_PRECISESIZE = "HISTORY_PRECISESIZE";

    /****************************************************************** 
     * MyFavorite 資料庫表格名稱
     ******************************************************************/
    public static final String DB_TABLE_MY_FAVORITE = "MyFavorite";
    
    /**
     * Another separate "_id" literal. This constant, the History id and DB_COLUMN_ID agree only
     * while all three literals are kept equal.
     */
    public static final String DB_TABLE_MY_FAVORITE_COLUMN_ID = "_id";
    public static final String DB_TABLE_MY_FAVORITE_COLUMN_ABSURL = "ABSURL";
    public static final String DB_TABLE_MY_FAVORITE_COLUMN_ITEM_NAME = "ITEM_NAME";
    public static final String DB_TABLE_MY_FAVORITE_COLUMN_IMAGE= "IMAGE";
    
    public static final String DB_TABLE_MY_FAVORITE_COLUMN_TIME = "TIME";
    public static final String DB_TABLE_MY_FAVORITE_COLUMN_SIZE = "SIZE";
    public static final String DB_TABLE_MY_FAVORITE_COLUMN_SYNCSTATEICON= "SYNCSTATEICON";
    public static final String DB_TABLE_MY_FAVORITE_COLUMN_ITEM_LOCALPATH = "ITEM_LOCALPATH";
    
    public static final String DB_TABLE_MY_FAVORITE_COLUMN_PRECISETIME = "PRECISESIZE";
    
    /****************************************************************** 
     * PlaylistDownload 資料庫表格名稱
     ******************************************************************/
    public static final String DB_TABLE_PLAYLIST_DOWNLOAD = "PlaylistDownload";
    
    /****************************************************************** 
     * TransmissionAlert 資料庫表格名稱
     ******************************************************************/
    public static final String DB_TABLE_TRANSMISSION_ALERT = "TransmissionAlert";
    
}
