/*
 * Static helpers for activities: they show short or long toasts from text or string resources,
 * hide the soft keyboard, read the app's version name, test a URL's scheme and look up the file
 * path behind a media content Uri.
 */
package com.cyvato.school.tcpa.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class AppUtils {

	public static void showToastShort(Activity currentActivity, int resourceStringID) {
		showToastShort(currentActivity, currentActivity.getText(resourceStringID).toString());
	}

	public static void showToastShort(Activity currentActivity, String strMsg) {
		Toast.makeText(currentActivity, strMsg, Toast.LENGTH_SHORT).show();
	}
	
	public static void showToastLong(Activity currentActivity, int resourceStringID) {
		showToastLong(currentActivity, currentActivity.getText(resourceStringID).toString());
	}
	/**
	 * Joins the first resource text, relatedResult and the second resource text with no
	 * separators; e.g. texts "Found " and " items" around "3" give "Found 3 items".
	 */
	public static void showToastLong(Activity currentActivity, int resourceStringID,String relatedResult,int mid_resourceStringID) {
		showToastLong(currentActivity, currentActivity.getText(resourceStringID).toString() +
									   relatedResult +
									   currentActivity.getText(mid_resourceStringID).toString());

	}

	public static void showToastLong(Activity currentActivity, String strMsg) {
		Toast.makeText(currentActivity, strMsg, Toast.LENGTH_LONG).show();
	}

	/**
	 * A null view makes this a no-op; otherwise that view's window token tells the input method
	 * manager which keyboard to hide.
	 */
	public static void closeKeyboard(Activity currentActivity, View eventFocus) {
		if (eventFocus != null){
			InputMethodManager imm = (InputMethodManager) 
					currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(eventFocus.getWindowToken(), 0);
		}
	}

	/**
	 * On a failed package lookup the error is logged and the empty string is returned.
	 */
	public static String getAppVersion(Activity currentActivity) {
		String versionName = "";
		try {
			PackageInfo pinfo = currentActivity.getPackageManager().getPackageInfo(
					currentActivity.getPackageName(), 0);

			versionName = pinfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			Log.e("U-Sync", "Package Name Not Found");
		}
		return versionName;
	}

	public static boolean isSecureProtocol(String httpURL) {
		return (httpURL.toLowerCase()).startsWith("https");
	}

	/**
	 * Returns the DATA column of the first row. A null cursor gives "file", and an empty cursor
	 * gives the empty string.
	 */
	public static String extractFileFromContent(Activity currentActivity, Uri uri) {
		String file = "";
		String[] proj = { MediaStore.Images.Media.DATA,MediaStore.Images.Media.DATA,MediaStore.Images.Media.DATA };

		Cursor cursor = currentActivity.managedQuery(uri, proj, null, null, null);

		if (cursor == null) {
			file = "file";
		} else {
			if (cursor.moveToFirst()) {
				do {
					int columnCount = cursor.getColumnCount();
					for (int i = 0; i < columnCount; i++) {
						String fName = cursor.getColumnName(i);
						file = cursor.getString(cursor.getColumnIndex(fName));
						if (fName.equals(MediaStore.Images.Media.DATA))
							return file;
					}

				} while (cursor.moveToNext());
			}
			file = "";
		}
		return file;
	}
}
