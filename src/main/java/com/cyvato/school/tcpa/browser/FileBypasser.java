/*
 * Activity whose nested AsyncTask logs into the WebDAV server with the site credentials and
 * downloads one fixed remote file into a "bypass" folder on external storage, recording success in
 * grab_result. The resume hook calls download(), whose body is empty.
 */
package com.cyvato.school.tcpa.browser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.TextView;

import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.WebDavManipulate;

import java.io.File;

public class FileBypasser extends Activity {
	ProgressDialog waitDialog;
	TextView tv1;
	/**
	 * Joined with target_file to form the remote path; it already ends with a slash.
	 */
	String target_folder = "/dav/webdav.php/pic/";
	String target_file = "snow_miku.jpg";
	/**
	 * Local folder under external storage that receives the downloaded file.
	 */
	String local_dir = Environment.getExternalStorageDirectory() + "/bypass/";
	
	String tag = "FileBypasser";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_bypass_activity);
		findviews();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		download();
	}
	
	private void findviews() {
		tv1 = (TextView) findViewById(R.id.tabTextView);
	}
	
	private void download() {
	}
	

    class Bypasser extends AsyncTask<String, String, String> {
    	/**
    	 * Starts false and is only set true when both login and download report success.
    	 */
    	boolean grab_result = false;
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected String doInBackground(String... arg0) {
			try {
				WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
				
				boolean login = mani.login();
				if (login) {
					File dir = new File(local_dir);
					// The local folder is created before downloading so the file has somewhere to
					// go.
					if (!dir.exists()) {
						dir.mkdirs();
					}
					
					String remote_path = target_folder + target_file;
					
					boolean download = mani.download(remote_path, local_dir, false);
					if (download) {
						grab_result = true;
					} else {
						grab_result = false;
					}					
				} else {
					Log.w(tag, "login failed");
					grab_result = false;
				}
			} catch (Exception ex) {
				Log.w(tag, "grab target failed, " + ex.getMessage());
				grab_result = false;
			}
			return null;
		}
	
		@Override
		public void onPostExecute(String res){
		}
	}

}
