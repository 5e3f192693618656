/*
 * Opens one SQLite file through SQLiteOpenHelper and gives typed reads and writes for each table,
 * each statement a separate call with no transaction around a group of them. Every table is made
 * by a "create table if not exists" statement, so onCreate, onUpgrade and the check methods can
 * all run them again on an existing file. The settings tables hold one row each: saveSingleRow
 * updates that row or inserts it when there is none, and the check methods seed default rows.
 * Readers walk a cursor into model objects or maps and close the cursor in a finally block.
 * newInstance must run before getInstance or openDataBase_history is used.
 */
package com.cyvato.school.tcpa.service.db;

import static com.cyvato.school.tcpa.environment.DataBaseSettings.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.service.ApplicationSecurity;
import com.cyvato.school.tcpa.service.MyFavorite;
import com.cyvato.school.tcpa.service.WebDAVSite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's own database (CyvaToDB.db): sites, domain info, the PIN lock, download history,
 * favorites, the transmission alert, grab-songs settings and the playlist download queue. It
 * creates its tables itself; names come from DataBaseSettings. newInstance makes the shared
 * instance that getInstance returns (null until then).
 */
public class DataBaseHelper extends SQLiteOpenHelper {
	private static final String tag = "DataBaseHelper";

	/**
	 * Set once by newInstance; openDataBase_history dereferences it, so calling that before
	 * newInstance throws a NullPointerException.
	 */
	private static DataBaseHelper mInstance = null;

	/** Transmission alert size limit in MB, used until the user sets one. */
	private static final int DEFAULT_ALERT_FILES_SIZE = 15;

	/**
	 * The "if not exists" lets every create statement run again on a database that already has the
	 * table, without error.
	 */
	private static final String CREATE = "create table if not exists ";
	/**
	 * With autoincrement, SQLite does not hand out the id of a deleted row again; insert returns
	 * this id, which newSite and newFavorite pass back as a string.
	 */
	private static final String ID = DB_COLUMN_ID + " integer primary key autoincrement";

	/**
	 * newSite sets neither the sort nor the animation column, so a new site starts with sort type
	 * 0 and animation on (1).
	 */
	private static final String CREATE_SITE_MANAGER = CREATE + DB_TABLE_SITE_MANAGER + " (" + ID
			+ ", " + DB_COLUMN_DISPLAY_NAME + " text, " + DB_COLUMN_URL + " text, "
			+ DB_COLUMN_USERNAME + " text, " + DB_COLUMN_PASSWORD + " text, "
			+ DB_COLUMN_SERVER_TYPE + " text, " + DB_COLUMN_LIST_SORT + " integer default 0, "
			+ DB_COLUMN_SHOW_ANIMATION + " integer default 1);";

	/**
	 * Defaults of 0 and '' give a row with the lock off and an empty password.
	 */
	private static final String CREATE_APPLICATION_SECURITY = CREATE + DB_TABLE_APPLICATION_SECURITY
			+ " (" + ID + ", " + DB_TABLE_APPLICATION_SECURITY_COLUMN_PASSWORD_SET + " integer default 0, "
			+ DB_TABLE_APPLICATION_SECURITY_COLUMN_PASSWORD + " text default '');";

	/**
	 * Holds at most one row, written through saveSingleRow and seeded from CyvaToEnv by
	 * CheckDomainInfo.
	 */
	private static final String CREATE_DOMAIN_INFO = CREATE + DB_TABLE_DOMAIN_INFO + " (" + ID + ", "
			+ DB_COLUMN_CYVATO_URL + " text, " + DB_COLUMN_GATEWAY_PATH + " text, "
			+ DB_COLUMN_GATEWAY_URL + " text, " + DB_COLUMN_PORTAL_URI + " text, "
			+ DB_COLUMN_PORTAL_URI_6GFREE + " text, " + DB_COLUMN_THUMB_DAV + " text);";

	/**
	 * Column order matters: Historylistfile reads "select *" by index (2 path, 3 time, 5 size,
	 * 7 image).
	 */
	private static final String CREATE_HISTORY = CREATE + DB_TABLE_HISTORY + " ("
			+ DB_TABLE_HISTORY_COLUMN_ID + " integer primary key autoincrement, "
			+ DB_TABLE_HISTORY_COLUMN_ITEM_PATH + " text, " + DB_TABLE_HISTORY_COLUMN_ITEM_NAME + " text, "
			+ DB_TABLE_HISTORY_COLUMN_TIME + " text, " + DB_TABLE_HISTORY_COLUMN_PRECISETIME + " integer, "
			+ DB_TABLE_HISTORY_COLUMN_SIZE + " text, " + DB_TABLE_HISTORY_COLUMN_PRECISESIZE + " integer, "
			+ DB_TABLE_HISTORY_COLUMN_IMAGE + " integer);";

	/**
	 * The path comes first: Historylistfile compares column 0 of "select *" with history paths to
	 * keep the files of favorites.
	 */
	private static final String CREATE_MY_FAVORITE = CREATE + DB_TABLE_MY_FAVORITE + " ("
			+ DB_TABLE_MY_FAVORITE_COLUMN_ABSURL + " text, "
			+ DB_TABLE_MY_FAVORITE_COLUMN_ID + " integer primary key autoincrement, "
			+ DB_TABLE_MY_FAVORITE_COLUMN_ITEM_NAME + " text, " + DB_TABLE_MY_FAVORITE_COLUMN_IMAGE + " integer, "
			+ DB_TABLE_MY_FAVORITE_COLUMN_TIME + " text, " + DB_TABLE_MY_FAVORITE_COLUMN_SIZE + " text, "
			+ DB_TABLE_MY_FAVORITE_COLUMN_SYNCSTATEICON + " integer default 0, "
			+ DB_TABLE_MY_FAVORITE_COLUMN_ITEM_LOCALPATH + " text, "
			+ DB_TABLE_MY_FAVORITE_COLUMN_PRECISETIME + " integer);";

	/**
	 * One settings row: the alert flag (0 or 1) and the size limit in MB.
	 */
	private static final String CREATE_TRANSMISSION_ALERT = CREATE + DB_TABLE_TRANSMISSION_ALERT + " ("
			+ ID + ", " + DB_COLUMN_TRANSMISSION_ALERT_SET + " integer, "
			+ DB_COLUMN_TRANSMISSION_ALERT_FILES_SIZE + " integer);";

	/**
	 * One settings row: the grab flag (0 or 1) and a location text.
	 */
	private static final String CREATE_GRAB_SONGS = CREATE + DB_TABLE_GRAB_SONGS + " (" + ID + ", "
			+ DB_COLUMN_GRAB_SONGS_SET + " integer, " + DB_COLUMN_GRAB_SONGS_LOCATION + " text);";

	/**
	 * A queued song is matched by playlist name and song path together; there is no unique
	 * constraint, so addPlaylistDownload inserts a duplicate unless the caller checks
	 * searchPlaylistTable first.
	 */
	private static final String CREATE_PLAYLIST_DOWNLOAD = CREATE + DB_TABLE_PLAYLIST_DOWNLOAD + " ("
			+ ID + ", " + DB_COLUMN_PLAYLIST_NAME + " text, " + DB_COLUMN_PLAYLIST_SONG_PATH + " text, "
			+ DB_COLUMN_PLAYLIST_SONG_LOCAL_PATH + " text);";

	/**
	 * Kept so that openDataBase_history can find the database file's path.
	 */
	private final Context myContext;

	public DataBaseHelper(Context context) {
		// Nothing is opened here; SQLiteOpenHelper creates or opens the file on the first
		// getReadableDatabase or getWritableDatabase, running onCreate for a new file and
		// onUpgrade when DB_VERSION_NUMBER is higher than the stored version.
		super(context, DB_NAME, null, DB_VERSION_NUMBER);
		myContext = context;
	}

	public static DataBaseHelper newInstance(Context context) {
		if (mInstance == null) {
			// The application context is kept rather than the caller's, since this one instance
			// outlives any single screen.
			mInstance = new DataBaseHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	public static DataBaseHelper getInstance() {
		return mInstance;
	}

	/**
	 * Runs once, when the database file is first created; the order of the statements does not
	 * matter, as no table refers to another.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_SITE_MANAGER);
		db.execSQL(CREATE_APPLICATION_SECURITY);
		db.execSQL(CREATE_DOMAIN_INFO);
		db.execSQL(CREATE_HISTORY);
		db.execSQL(CREATE_MY_FAVORITE);
		db.execSQL(CREATE_TRANSMISSION_ALERT);
		db.execSQL(CREATE_GRAB_SONGS);
		db.execSQL(CREATE_PLAYLIST_DOWNLOAD);
	}

	/** Every create is "if not exists", so an upgrade only adds the tables that are missing. */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(tag, "database update from " + oldVersion + " to " + newVersion);
		onCreate(db);
	}

	/** Makes the database file and its tables when they are missing. */
	public void createDataBase() throws IOException {
		// Called only for its side effect: the helper caches the connection, so the returned
		// database is not needed here.
		getWritableDatabase();
	}

	public void openDataBase() {
		getWritableDatabase();
	}

	/** A connection of its own on the same file, for raw history queries; the caller closes it. */
	public static SQLiteDatabase openDataBase_history() {
		String path = mInstance.myContext.getDatabasePath(DB_NAME).getPath();
		// The flags hold no create flag, so this throws when the file does not exist yet;
		// createDataBase or openDataBase makes it first.
		return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
	}

	private boolean isEmpty(String table) {
		// True when the table has zero rows.
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), table) == 0;
	}

	/** Tables with a single settings row: update it, or insert it when there is none. */
	private void saveSingleRow(String table, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		// With a null where clause the update touches every row; 0 rows changed means the table is
		// empty, so the first call inserts and every later call overwrites the same row.
		if (db.update(table, values, null, null) == 0) {
			db.insert(table, null, values);
		}
	}

	/* ---------------- sites ---------------- */

	/** Returns the new site's id. */
	public String newSite(String displayName, String url, String username, String password,
			SiteEnum.ServerType type) {
		ContentValues values = new ContentValues();
		values.put(DB_COLUMN_DISPLAY_NAME, displayName);
		values.put(DB_COLUMN_URL, url);
		values.put(DB_COLUMN_USERNAME, username);
		values.put(DB_COLUMN_PASSWORD, password);
		values.put(DB_COLUMN_SERVER_TYPE, type.name());
		// insert returns -1 when the row could not be added, so the id handed back is then "-1".
		return String.valueOf(getWritableDatabase().insert(DB_TABLE_SITE_MANAGER, null, values));
	}

	public List<WebDAVSite> getSites() {
		List<WebDAVSite> sites = new ArrayList<WebDAVSite>();
		// Ordered by id, so sites come back in the order they were added.
		Cursor c = getReadableDatabase().query(DB_TABLE_SITE_MANAGER, null, null, null, null, null,
				DB_COLUMN_ID);
		try {
			while (c.moveToNext()) {
				WebDAVSite site = new WebDAVSite();
				site.setId(c.getString(c.getColumnIndex(DB_COLUMN_ID)));
				site.setDisplayName(c.getString(c.getColumnIndex(DB_COLUMN_DISPLAY_NAME)));
				site.setUrl(c.getString(c.getColumnIndex(DB_COLUMN_URL)));
				site.setUsername(c.getString(c.getColumnIndex(DB_COLUMN_USERNAME)));
				site.setPassword(c.getString(c.getColumnIndex(DB_COLUMN_PASSWORD)));
				// Stored as type.name() by newSite; valueOf throws IllegalArgumentException on a
				// name that is not a constant of ServerType.
				site.setType(SiteEnum.ServerType.valueOf(c.getString(c.getColumnIndex(DB_COLUMN_SERVER_TYPE))));
				site.setListSortType(SiteEnum.toSortType(c.getInt(c.getColumnIndex(DB_COLUMN_LIST_SORT))));
				// Stored as 1 or 0 by updateAnimationState; any non-zero value reads as on.
				site.setAnimationState(c.getInt(c.getColumnIndex(DB_COLUMN_SHOW_ANIMATION)) != 0);
				sites.add(site);
			}
		} finally {
			c.close();
		}
		return sites;
	}

	public void deleteAllSite() {
		getWritableDatabase().delete(DB_TABLE_SITE_MANAGER, null, null);
	}

	public void updatePassword(String username, String password) {
		ContentValues values = new ContentValues();
		values.put(DB_COLUMN_PASSWORD, password);
		// Changes the password of every site with this username, not of one site.
		getWritableDatabase().update(DB_TABLE_SITE_MANAGER, values, DB_COLUMN_USERNAME + "=?",
				new String[] { username });
	}

	public void updateSortType(String siteId, int sortType) {
		ContentValues values = new ContentValues();
		values.put(DB_COLUMN_LIST_SORT, sortType);
		getWritableDatabase().update(DB_TABLE_SITE_MANAGER, values, DB_COLUMN_ID + "=?",
				new String[] { siteId });
	}

	public void updateAnimationState(String siteId, boolean state) {
		ContentValues values = new ContentValues();
		values.put(DB_COLUMN_SHOW_ANIMATION, state ? 1 : 0);
		getWritableDatabase().update(DB_TABLE_SITE_MANAGER, values, DB_COLUMN_ID + "=?",
				new String[] { siteId });
	}

	/* ---------------- domain info ---------------- */

	/** Makes sure the table holds a row, filled from CyvaToEnv when it is empty. */
	public void CheckDomainInfo() {
		// The create runs first, so the emptiness check below never reads a missing table.
		getWritableDatabase().execSQL(CREATE_DOMAIN_INFO);
		if (isEmpty(DB_TABLE_DOMAIN_INFO)) {
			StoreDomainInfo(CyvaToEnv.CYVATO_URL, CyvaToEnv.GATEWAY_PATH, CyvaToEnv.GATEWAY_URL,
					CyvaToEnv.PORTAL_URI, CyvaToEnv.PORTAL_URI_6GFREE, CyvaToEnv.THUMB_DAV);
		}
	}

	public void resetDomainInfo() {
		// Leaves the table empty; the next CheckDomainInfo fills it again from the CyvaToEnv
		// values.
		getWritableDatabase().delete(DB_TABLE_DOMAIN_INFO, null, null);
	}

	public void StoreDomainInfo(String cyvatoUrl, String gatewayPath, String gatewayUrl,
			String portalUri, String portalUri6GFree, String thumbDav) {
		ContentValues values = new ContentValues();
		values.put(DB_COLUMN_CYVATO_URL, cyvatoUrl);
		values.put(DB_COLUMN_GATEWAY_PATH, gatewayPath);
		values.put(DB_COLUMN_GATEWAY_URL, gatewayUrl);
		values.put(DB_COLUMN_PORTAL_URI, portalUri);
		values.put(DB_COLUMN_PORTAL_URI_6GFREE, portalUri6GFree);
		values.put(DB_COLUMN_THUMB_DAV, thumbDav);
		saveSingleRow(DB_TABLE_DOMAIN_INFO, values);
	}

	/**
	 * Keys are those of Item.DomainInfoItem; the 6G free column (PORTAL_URI_6G_FREE) is handed out
	 * as PORTAL_URI_6GFREE. Empty when no row is stored.
	 */
	public HashMap<String, Object> GetDomainInfo() {
		HashMap<String, Object> info = new HashMap<String, Object>();
		Cursor c = getReadableDatabase().query(DB_TABLE_DOMAIN_INFO, null, null, null, null, null, null);
		try {
			// Only the first row is read; saveSingleRow keeps the table at one row.
			if (c.moveToFirst()) {
				info.put("CYVATO_URL", c.getString(c.getColumnIndex(DB_COLUMN_CYVATO_URL)));
				info.put("GATEWAY_PATH", c.getString(c.getColumnIndex(DB_COLUMN_GATEWAY_PATH)));
				info.put("GATEWAY_URL", c.getString(c.getColumnIndex(DB_COLUMN_GATEWAY_URL)));
				info.put("PORTAL_URI", c.getString(c.getColumnIndex(DB_COLUMN_PORTAL_URI)));
				info.put("PORTAL_URI_6GFREE", c.getString(c.getColumnIndex(DB_COLUMN_PORTAL_URI_6GFREE)));
				info.put("THUMB_DAV", c.getString(c.getColumnIndex(DB_COLUMN_THUMB_DAV)));
			}
		} finally {
			c.close();
		}
		return info;
	}

	/* ---------------- application security (PIN lock) ---------------- */

	/** PASSWORD_SET 0 means no lock; with no row stored, the lock is off. */
	public ApplicationSecurity selectApplicationSecurity() {
		ApplicationSecurity security = new ApplicationSecurity();
		Cursor c = getReadableDatabase().query(DB_TABLE_APPLICATION_SECURITY, null, null, null, null,
				null, null);
		try {
			if (c.moveToFirst()) {
				security.setCheckBoxStatus(c.getInt(c.getColumnIndex(DB_TABLE_APPLICATION_SECURITY_COLUMN_PASSWORD_SET)));
				security.setPassword(c.getString(c.getColumnIndex(DB_TABLE_APPLICATION_SECURITY_COLUMN_PASSWORD)));
			}
		} finally {
			c.close();
		}
		return security;
	}

	public void updateApplicationPassword(boolean checkStatus, String password) {
		ContentValues values = new ContentValues();
		// Stored as 1 or 0; selectApplicationSecurity reads it back as an int.
		values.put(DB_TABLE_APPLICATION_SECURITY_COLUMN_PASSWORD_SET, checkStatus ? 1 : 0);
		values.put(DB_TABLE_APPLICATION_SECURITY_COLUMN_PASSWORD, password);
		saveSingleRow(DB_TABLE_APPLICATION_SECURITY, values);
	}

	public void resetApplicarionSecurity() {
		// Writes a row with the lock off and an empty password instead of deleting it, so a row
		// always remains afterwards.
		updateApplicationPassword(false, "");
	}

	/* ---------------- history ---------------- */

	public void Create_History() {
		getWritableDatabase().execSQL(CREATE_HISTORY);
	}

	/**
	 * @param localRoot the local root folder
	 * @param itemPath the downloaded file's full local path
	 */
	public void newHistory(String localRoot, String itemPath, String time, long preciseTime,
			String size, long preciseSize, int image) {
		ContentValues values = new ContentValues();
		// The parameters cross over: localRoot goes into the path column (1) and the full file
		// path into the name column (2), which is the index Historylistfile reads as the path.
		values.put(DB_TABLE_HISTORY_COLUMN_ITEM_PATH, localRoot);
		values.put(DB_TABLE_HISTORY_COLUMN_ITEM_NAME, itemPath);
		values.put(DB_TABLE_HISTORY_COLUMN_TIME, time);
		values.put(DB_TABLE_HISTORY_COLUMN_PRECISETIME, preciseTime);
		values.put(DB_TABLE_HISTORY_COLUMN_SIZE, size);
		values.put(DB_TABLE_HISTORY_COLUMN_PRECISESIZE, preciseSize);
		values.put(DB_TABLE_HISTORY_COLUMN_IMAGE, image);
		getWritableDatabase().insert(DB_TABLE_HISTORY, null, values);
	}

	public void deleteHistory() {
		getWritableDatabase().delete(DB_TABLE_HISTORY, null, null);
	}

	public void deleteHistory(String id) {
		getWritableDatabase().delete(DB_TABLE_HISTORY, DB_TABLE_HISTORY_COLUMN_ID + "=?",
				new String[] { id });
	}

	/* ---------------- favorites ---------------- */

	/** Returns the new favorite's id. */
	public String newFavorite(String localPath, String itemName, String time, long preciseTime,
			String size, int image) {
		ContentValues values = new ContentValues();
		// The same local path fills both the URL column and the local-path column, so
		// queryFavorites returns it as both itemPath and itemLocalPath; the sync icon column keeps
		// its default of 0.
		values.put(DB_TABLE_MY_FAVORITE_COLUMN_ABSURL, localPath);
		values.put(DB_TABLE_MY_FAVORITE_COLUMN_ITEM_LOCALPATH, localPath);
		values.put(DB_TABLE_MY_FAVORITE_COLUMN_ITEM_NAME, itemName);
		values.put(DB_TABLE_MY_FAVORITE_COLUMN_TIME, time);
		values.put(DB_TABLE_MY_FAVORITE_COLUMN_PRECISETIME, preciseTime);
		values.put(DB_TABLE_MY_FAVORITE_COLUMN_SIZE, size);
		values.put(DB_TABLE_MY_FAVORITE_COLUMN_IMAGE, image);
		return String.valueOf(getWritableDatabase().insert(DB_TABLE_MY_FAVORITE, null, values));
	}

	/** null when no favorite has this id. */
	public MyFavorite getFavorite(String id) {
		List<MyFavorite> list = queryFavorites(DB_TABLE_MY_FAVORITE_COLUMN_ID + "=?", new String[] { id });
		// Ids are unique, so the list holds zero or one favorite.
		return list.isEmpty() ? null : list.get(0);
	}

	public List<MyFavorite> getFavorites() {
		return queryFavorites(null, null);
	}

	private List<MyFavorite> queryFavorites(String selection, String[] args) {
		List<MyFavorite> list = new ArrayList<MyFavorite>();
		Cursor c = getReadableDatabase().query(DB_TABLE_MY_FAVORITE, null, selection, args, null, null,
				DB_TABLE_MY_FAVORITE_COLUMN_ID);
		try {
			while (c.moveToNext()) {
				MyFavorite favorite = new MyFavorite();
				favorite.setId(c.getString(c.getColumnIndex(DB_TABLE_MY_FAVORITE_COLUMN_ID)));
				favorite.setItemPath(c.getString(c.getColumnIndex(DB_TABLE_MY_FAVORITE_COLUMN_ABSURL)));
				favorite.setItemLocalPath(c.getString(c.getColumnIndex(DB_TABLE_MY_FAVORITE_COLUMN_ITEM_LOCALPATH)));
				favorite.setItemName(c.getString(c.getColumnIndex(DB_TABLE_MY_FAVORITE_COLUMN_ITEM_NAME)));
				favorite.setTime(c.getString(c.getColumnIndex(DB_TABLE_MY_FAVORITE_COLUMN_TIME)));
				favorite.setPreciseTime(c.getLong(c.getColumnIndex(DB_TABLE_MY_FAVORITE_COLUMN_PRECISETIME)));
				favorite.setSize(c.getString(c.getColumnIndex(DB_TABLE_MY_FAVORITE_COLUMN_SIZE)));
				favorite.setImage(c.getInt(c.getColumnIndex(DB_TABLE_MY_FAVORITE_COLUMN_IMAGE)));
				list.add(favorite);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public void deleteFavorite(String id) {
		getWritableDatabase().delete(DB_TABLE_MY_FAVORITE, DB_TABLE_MY_FAVORITE_COLUMN_ID + "=?",
				new String[] { id });
	}

	public void deleteFavorites() {
		getWritableDatabase().delete(DB_TABLE_MY_FAVORITE, null, null);
	}

	/* ---------------- transmission alert ---------------- */

	/** Makes sure the table holds a row: alert on, DEFAULT_ALERT_FILES_SIZE MB. */
	public void checkTransmissionAlertTable() {
		// The create runs first, so the emptiness check never reads a missing table.
		getWritableDatabase().execSQL(CREATE_TRANSMISSION_ALERT);
		if (isEmpty(DB_TABLE_TRANSMISSION_ALERT)) {
			// On an empty table saveSingleRow inserts the default row: alert on, 15 MB.
			resetTransmissionAlertState();
		}
	}

	public void resetTransmissionAlertState() {
		ContentValues values = new ContentValues();
		values.put(DB_COLUMN_TRANSMISSION_ALERT_SET, 1);
		values.put(DB_COLUMN_TRANSMISSION_ALERT_FILES_SIZE, DEFAULT_ALERT_FILES_SIZE);
		saveSingleRow(DB_TABLE_TRANSMISSION_ALERT, values);
	}

	/** The alert's size limit in MB. */
	public long getTransmissionAlertFilesSize() {
		// Kept when the table has no row, so callers get 15 MB before checkTransmissionAlertTable
		// has seeded one.
		long size = DEFAULT_ALERT_FILES_SIZE;
		Cursor c = getReadableDatabase().query(DB_TABLE_TRANSMISSION_ALERT,
				new String[] { DB_COLUMN_TRANSMISSION_ALERT_FILES_SIZE }, null, null, null, null, null);
		try {
			if (c.moveToFirst()) {
				// Only the size column is queried, so it is column 0 of the cursor.
				size = c.getLong(0);
			}
		} finally {
			c.close();
		}
		return size;
	}

	/* ---------------- music ---------------- */

	/** Makes sure the table holds a row: grabbing off, no location. */
	public void checkGrabSongsTable() {
		getWritableDatabase().execSQL(CREATE_GRAB_SONGS);
		if (isEmpty(DB_TABLE_GRAB_SONGS)) {
			ContentValues values = new ContentValues();
			values.put(DB_COLUMN_GRAB_SONGS_SET, 0);
			values.put(DB_COLUMN_GRAB_SONGS_LOCATION, "");
			// Written only when the table is empty, so a location the user set is never
			// overwritten here.
			saveSingleRow(DB_TABLE_GRAB_SONGS, values);
		}
	}

	public void checkPlaylistDownloadTable() {
		// No row is seeded: the download queue starts empty and grows through addPlaylistDownload.
		getWritableDatabase().execSQL(CREATE_PLAYLIST_DOWNLOAD);
	}

	/** Queues a playlist song for download: its local copy path and its server path. */
	public void addPlaylistDownload(String playlistName, String localPath, String songPath) {
		ContentValues values = new ContentValues();
		values.put(DB_COLUMN_PLAYLIST_NAME, playlistName);
		// The parameters come in the order local path then song path, unlike the columns, so
		// callers must keep the two apart.
		values.put(DB_COLUMN_PLAYLIST_SONG_LOCAL_PATH, localPath);
		values.put(DB_COLUMN_PLAYLIST_SONG_PATH, songPath);
		getWritableDatabase().insert(DB_TABLE_PLAYLIST_DOWNLOAD, null, values);
	}

	/** True when the song is already queued for this playlist. */
	public boolean searchPlaylistTable(String playlistName, String songPath) {
		// Counts matching rows; duplicates still give true, and an empty table gives false.
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), DB_TABLE_PLAYLIST_DOWNLOAD,
				DB_COLUMN_PLAYLIST_NAME + "=? and " + DB_COLUMN_PLAYLIST_SONG_PATH + "=?",
				new String[] { playlistName, songPath }) > 0;
	}

	public void RemovePlaylist(String playlistName) {
		// Drops every queued song of the playlist at once, whatever its song path.
		getWritableDatabase().delete(DB_TABLE_PLAYLIST_DOWNLOAD, DB_COLUMN_PLAYLIST_NAME + "=?",
				new String[] { playlistName });
	}

	public void RemoveFromPlaylistTable(String playlistName, String songPath) {
		// Drops only this song's rows, duplicates included; PlayerService's download calls it
		// after each song it fetches.
		getWritableDatabase().delete(DB_TABLE_PLAYLIST_DOWNLOAD,
				DB_COLUMN_PLAYLIST_NAME + "=? and " + DB_COLUMN_PLAYLIST_SONG_PATH + "=?",
				new String[] { playlistName, songPath });
	}
}
