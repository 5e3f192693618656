/*
 * Shows a test screen for the shared group folder. On creation it logs in to the WebDAV server
 * with the site credentials, shows the login result in a text view, and logs the names of the
 * entries under "/GroupShared/". Tapping that text opens ResourceList on the same folder. Back
 * returns to MPortalMain, Home goes to the launcher, and a Flurry session is kept open between
 * onStart and onStop.
 */
package com.cyvato.school.tcpa.contact;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.MPortalMain;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.ResourceList;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.FileInfoList;
import com.cyvato.school.tcpa.service.WebDavManipulate;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupShare extends Activity {

	@Override
	protected void onStart() {
		super.onStart();
		/** Flurry統計客戶端啟動 */
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	private TextView tv = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupshare);
		// test() assigns tv, so it must run before the listener below is attached; its network
		// login and listing run on a worker thread.
		test();
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bb = new Bundle();
				bb.putString("playlist_path", "/GroupShared");
				Intent intSetting = new Intent();
				// ResourceList gets the folder as the intent's data URI; finishing first takes
				// this screen off the back stack.
				Uri data = Uri.parse("/GroupShared/");
				intSetting.setData(data);
				intSetting.setClass(GroupShare.this, ResourceList.class);
				GroupShare.this.finish();
				startActivity(intSetting);
			}
		});
	}

	private void test() {
		tv = (TextView)this.findViewById(R.id.textview1);
		new Thread(new Runnable() {
			public void run() {
				// Credentials come from the static CyvaToSiteInfo fields, so the login uses whatever
				// they hold as this screen opens.
				WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
				final boolean status = mani.login();
				// Shows the literal "true" or "false" from the login attempt, on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						tv.setText(status + "");
					}
				});
				try {
					if (status == true) {
						// The local content folder on external storage is passed along with the
						// remote path to list().
						String movie = Environment.getExternalStorageDirectory() + "/" + CyvaToEnv.CONTENT_FOLDER_NAME;
						FileInfoList fileList = mani.list("/GroupShared/", movie);
						ArrayList<HashMap<String, Object>> list = fileList
								.getFileInfoListByMap();
						for (int i = 0; i < list.size(); i++) {
							Log.d("debug_tag", "name = " + list.get(i).get("itemText"));
						}
					}
				} catch (Exception e) {
					// Any failure while listing is only logged; the screen still shows the login
					// status.
					Log.w("debug_tag", "grab file list failed");
				}
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/** 若點擊Home鍵 */
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back always returns to MPortalMain explicitly, not to whatever screen came before,
			// and finishes this one.
			Intent intent = new Intent();
			intent.setClass(this, MPortalMain.class);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.group_share, menu);
		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Flurry統計客戶端停止
		FlurryAgent.onEndSession(this);
	}
}
