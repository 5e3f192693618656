/*
 * Plays an album that LazyGridViewer wrote as a slide show. list_filepath names the .album file, a
 * JSON array of {remote_path, local_path, abs_path, text} for a remote folder, or of {local_path}
 * alone ("file://" URIs) when "from" is "FavoriteActivity". A remote entry is shown from its
 * local_path, downloaded from remote_path the first time its page or the one before is built.
 * The pager moves on every SLIDE_DELAY ms while the screen is in front, and starts over after the
 * last page; a swipe still turns pages by hand. dir_path (the grid's thumbnail folder) or pic_path
 * tells which folder the grid shows, and Back goes back to that grid. Each play press writes a
 * new album, so the album file and its folder_path are deleted when this screen closes.
 */
package com.cyvato.school.tcpa.image;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class LazyAlbumViewer extends LazyImageViewer {

	private static final String tag = "LazyAlbumViewer";

	private static final int SLIDE_DELAY = 3000;

	private String listFile = "";
	private String albumFolder = "";

	private Handler slideHandler = new Handler();

	private Runnable slide = new Runnable() {
		@Override
		public void run() {
			int count = pictures.size();
			if (count > 1 && pager.getAdapter() != null) {
				pager.setCurrentItem((pager.getCurrentItem() + 1) % count, true);
			}
			slideHandler.postDelayed(this, SLIDE_DELAY);
		}
	};

	@Override
	protected void readExtras(Bundle b) {
		isLocal = "FavoriteActivity".equals(b.getString("from"));
		if (isLocal) {
			picPath = b.getString("pic_path");
			folder = picPath.substring(0, picPath.lastIndexOf("/") + 1);
		} else {
			// The grid passes its thumbnail folder; the grid itself takes the remote folder.
			folder = b.getString("dir_path").replace(CyvaToEnv.THUMB_LOCATION_NO_SLASH,
					CyvaToEnv.CYVATO_URL);
		}
		listFile = b.getString("list_filepath");
		albumFolder = b.getString("folder_path");
		backToGrid = true;
	}

	@Override
	protected void loadPictures(Bundle b) {
		try {
			StringBuilder text = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(listFile), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line);
			}
			reader.close();

			JSONArray array = new JSONArray(text.toString());
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				String local = object.getString("local_path");
				if (isLocal) {
					addPicture(local.replace("file://", ""));
				} else {
					addPicture(object.getString("remote_path"), local);
				}
			}
		} catch (Exception e) {
			Log.w(tag, "reading album " + listFile + " failed, " + e.getMessage());
		}
		position = 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		slideHandler.postDelayed(slide, SLIDE_DELAY);
	}

	@Override
	protected void onPause() {
		super.onPause();
		slideHandler.removeCallbacks(slide);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing()) {
			new File(listFile).delete();
			FileUtils.deleteFolder(new File(albumFolder));
		}
	}
}
