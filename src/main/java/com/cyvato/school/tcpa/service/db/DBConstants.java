/*
 * Holds the name of the upload log table and its column names as string constants. They match the
 * columns in LogDBHelper's create statement.
 */
package com.cyvato.school.tcpa.service.db;

public class DBConstants {
	
	/**
	 * Table name
	 */

	public static final String TABLE_NAME = "upload_log";
	
	/**
	 * Table keys
	 */
	
	/*
	 * ORIGIN_FILE_NAME
	 */

	public static final String KEY_TITLE = "title";
	
	/*
	 * NEW_FILE_NAME
	 */
	
	public static final String KEY_NEW_TITLE = "new_title";
	
	/*
	 * FILE_PATH
	 */
	
	public static final String KEY_PATH = "_data";
	
	/**
	 * DATE_ADDED
	 */
	
	public static final String KEY_DATE = "date_added";
	
	/**
	 * DATE_TAKEN
	 */
	
	public static final String KEY_DATE_TAKEN = "date_taken";
	
	
	/**
	 * FILE HASH VALUE
	 */
	
	public static final String KEY_HASH = "hash";
	
	/**
	 * IS UPLOAD
	 */

	public static final String KEY_UPLOAD 		= "upload";
	
	/**
	 * Column for the download flag. Like upload, the create statement declares it boolean.
	 */
	public static final String KEY_DOWNLOAD 		= "download";
	
}
