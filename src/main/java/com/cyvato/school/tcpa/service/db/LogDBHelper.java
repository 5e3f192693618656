/*
 * Opens the SQLite database file upload_log.db, which holds the upload_log table. SQLiteOpenHelper
 * calls onCreate when the file has no schema yet. It calls onUpgrade when the stored version is
 * below DBversion. The upgrade drops the log table and rebuilds it empty, so every logged row is
 * lost.
 */
package com.cyvato.school.tcpa.service.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LogDBHelper extends SQLiteOpenHelper {

	private static final String tag 					= "LogDBHelper";

	private static final String DBname 					= "upload_log.db";
	private static final int DBversion 					= 1;
	/**
	 * _data is unique, so the database rejects a second row with the same file path.
	 */
	private static final String DBcreate = "create table if not exists upload_log (_id integer primary key autoincrement, "
			+ "title text not null, "
			+ "new_title text not null, "
			+ "_data text unique not null, "
			+ "date_added date, "
			+ "date_taken date, "
			+ "hash text, "
			+ "upload boolean, "
			+ "download boolean"
			+ ");";
	
	private static final String setting_table_name 		= "settings";
	private static final String table_name 				= "upload_log";
	
	private static final String settingCreate 			= "create table settings (_id integer primary key autoincrement, title text not null, value text not null);";
	
	public LogDBHelper(Context context) {
		super(context, DBname, null, LogDBHelper.DBversion);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DBcreate);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(LogDBHelper.tag, "database update from " + oldVersion + " to " + newVersion);
		// The drop must come first because the create statement uses if not exists and would
		// otherwise keep the old table unchanged.
		db.execSQL("drop table if exists " + table_name);
		onCreate(db);
	}

	
	
}
