/*
 * Camera upload. Started by the main screens while the photo upload setting is on, it records the
 * camera's photos (MediaStore images under a DCIM folder) in the upload_log table of LogDBHelper
 * and uploads those not yet sent to the CyvaToEnv.CAMERA_FOLDER folder of the user's drive, on
 * Wi-Fi only unless the "pref_wifi_upload" setting is off. The int extra "cmd" steers it, and each
 * change of progress is broadcast on CyvaToEnv.FILTER_CAMERA_UPLOAD with upload_total (photos
 * recorded), upload_amount (photos uploaded) and upload_status (1 running, -1 paused).
 */
package com.cyvato.school.tcpa.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.environment.Pref;
import com.cyvato.school.tcpa.service.db.DBConstants;
import com.cyvato.school.tcpa.service.db.LogDBHelper;

import java.io.File;

public class PhotoUploader extends Service {
	/** Scan for new photos and upload them; also what a start without "cmd" does. */
	public static final int OPEN_SCAN = 1;
	/** Stop after the photo being sent, until UPLOAD_RESUME. */
	public static final int UPLOAD_PAUSE = 2;
	public static final int UPLOAD_RESUME = 3;
	/** Stop uploading and end the service. */
	public static final int STOP = 4;

	private static final String tag = "PhotoUploader";

	private volatile boolean paused = false, stopped = false;
	private Thread worker = null;
	private int total = 0, amount = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int cmd = OPEN_SCAN;
		Bundle bundle = intent == null ? null : intent.getExtras();
		if (bundle != null && bundle.containsKey("cmd")) {
			cmd = bundle.getInt("cmd");
		}
		switch (cmd) {
		case UPLOAD_PAUSE:
			paused = true;
			report();
			break;
		case UPLOAD_RESUME:
			paused = false;
			start();
			break;
		case STOP:
			stopped = true;
			stopSelf();
			break;
		default:
			start();
			break;
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	/** Runs one scan-and-upload pass on a worker thread, unless one is running or uploads are paused. */
	private synchronized void start() {
		if (paused || (worker != null && worker.isAlive())) {
			report();
			return;
		}
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				LogDBHelper helper = new LogDBHelper(PhotoUploader.this);
				SQLiteDatabase db = helper.getWritableDatabase();
				try {
					// Unlinking drops upload_log without deleting the database, so it is made again.
					helper.onCreate(db);
					scan(db);
					upload(db);
				} catch (Exception e) {
					Log.w(tag, "upload pass failed, " + e.getMessage());
				} finally {
					db.close();
				}
				report();
			}
		});
		worker.start();
	}

	/** Records each camera photo once; _data is unique, so known photos are skipped. */
	private void scan(SQLiteDatabase db) {
		String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_TAKEN };
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
				MediaStore.Images.Media.DATA + " like ?", new String[] { "%/DCIM/%" }, null);
		if (c == null) {
			return;
		}
		while (c.moveToNext()) {
			ContentValues values = new ContentValues();
			values.put(DBConstants.KEY_PATH, c.getString(0));
			values.put(DBConstants.KEY_TITLE, c.getString(1));
			values.put(DBConstants.KEY_NEW_TITLE, c.getString(1));
			values.put(DBConstants.KEY_DATE, c.getLong(2));
			values.put(DBConstants.KEY_DATE_TAKEN, c.getLong(3));
			values.put(DBConstants.KEY_UPLOAD, false);
			db.insertWithOnConflict(DBConstants.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}
		c.close();
	}

	private void upload(SQLiteDatabase db) throws Exception {
		SharedPreferences pref = getSharedPreferences(Pref.pref, Context.MODE_PRIVATE);
		if (!pref.getBoolean(Pref.pref_photo_upload, false)) {
			stopSelf();
			return;
		}
		total = (int) DatabaseUtils.queryNumEntries(db, DBConstants.TABLE_NAME);
		amount = (int) DatabaseUtils.queryNumEntries(db, DBConstants.TABLE_NAME, DBConstants.KEY_UPLOAD + " = 1");
		report();
		if (pref.getBoolean(Pref.pref_wifi_upload, true) && !onWifi()) {
			return;
		}

		WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
		if (!mani.login()) {
			return;
		}
		String folder = "/" + CyvaToEnv.CAMERA_FOLDER + "/";
		if (!mani.isFileExists(folder)) {
			mani.mkdir(CyvaToEnv.CAMERA_FOLDER);
		}
		Cursor c = db.query(DBConstants.TABLE_NAME, new String[] { DBConstants.KEY_PATH },
				DBConstants.KEY_UPLOAD + " = 0", null, null, null, DBConstants.KEY_DATE);
		try {
			while (c.moveToNext() && !paused && !stopped) {
				String path = c.getString(0);
				if (new File(path).exists() && mani.upload("/dav/webdav.php" + folder, path)) {
					ContentValues values = new ContentValues();
					values.put(DBConstants.KEY_UPLOAD, true);
					db.update(DBConstants.TABLE_NAME, values, DBConstants.KEY_PATH + " = ?", new String[] { path });
					amount++;
					report();
				}
			}
		} finally {
			c.close();
		}
	}

	private boolean onWifi() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private void report() {
		Intent intent = new Intent(CyvaToEnv.FILTER_CAMERA_UPLOAD);
		intent.putExtra("upload_total", total);
		intent.putExtra("upload_amount", amount);
		intent.putExtra("upload_status", paused ? -1 : 1);
		sendBroadcast(intent);
	}
}
