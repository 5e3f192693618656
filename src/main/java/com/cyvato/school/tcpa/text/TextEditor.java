/*
 * Activity for writing a new plain text file or editing an existing one. The launching intent
 * supplies folder_path and, for an edit, file_path. With file_path, the file is read into the edit
 * box on a background task and saving overwrites it. Without it, the user names a new file saved
 * in the external storage root. Targets under the GroupShared WebDAV folder first fetch
 * shared-folder permissions on a background task. A successful write returns the path as
 * RESULT_OK; leaving without saving returns RESULT_CANCELED.
 */
package com.cyvato.school.tcpa.text;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.util.CM4allAPI;
import com.cyvato.school.tcpa.util.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextEditor extends SherlockActivity {

	private String tag = "TextEditor";
	
	EditText text_edit = null;
	
	private ActionBar bar 			= null;
	
	private String default_path 	= Environment.getExternalStorageDirectory().toString() + "/";
	private String sd_path 			= "";
	private String folder_path		= "";
	
	/**
	 * onCreate sets this true only when the intent carried file_path, which also fills
	 * update_file_path and update_file_name.
	 */
	private boolean update_file 	= false;
	private String update_file_path = "";
	private String update_file_name	= "";
	
	/**
	 * Result of the most recent writeFile call; processSave reads it right after the call.
	 */
	private boolean write_ok		= false;
	
	/**
	 * An AsyncTask instance runs only once, so this one serves just the single load started in
	 * onCreate.
	 */
	LoadTask load_task = new LoadTask();
	/**
	 * Shared by both background tasks. Each onPostExecute dismisses it if it is still showing.
	 */
	ProgressDialog waitDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_editor_layout);
		
		// getExtras returns null when the intent has no extras, so the launcher must pass at least
		// folder_path.
		Bundle envelope = getIntent().getExtras();
		folder_path = envelope.getString("folder_path");
		Log.d(tag, "folder_path = " + folder_path);
		
		if (envelope.containsKey("file_path")) {
			update_file = true;
			update_file_path	= envelope.getString("file_path");
			update_file_name	= FileUtils.getName(update_file_path);
		} else {
			update_file			= false;
			update_file_path	= "";
		}
		
		bar = getSupportActionBar();
		
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle("文字編輯器"); 
		bar.setDisplayShowTitleEnabled(true);
		bar.setIcon(R.drawable.ic_menu_home);
		
		findviews();
		setlistener();
		
		if (update_file) {
			// The file is read off the main thread. The text reaches the edit box in
			// LoadTask.onPostExecute.
			load_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {update_file_path});
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void findviews() {
		text_edit = (EditText) this.findViewById(R.id.text_edit);
	}
	
	private void setlistener() {

	}
	
	/**
	 * An existing file is saved under its own name without asking. A new file first opens the name
	 * dialog.
	 */
	private void showFilenameDialog() {
		
		if (update_file) {
			saveToFile(update_file_name);
		} else {
			showFileNameInputDialog(false);
		}
		
	}
	
	/**
	 * force_save skips saveToFile and its permission check and writes straight to the storage
	 * root. showWarning passes true after an overwrite is refused.
	 */
	private void showFileNameInputDialog(final boolean force_save) {
		AlertDialog.Builder builder 		= new AlertDialog.Builder(TextEditor.this);
		View alertView 						= getLayoutInflater().inflate(R.layout.new_text, null);
		final EditText name_edit 			= (EditText)alertView.findViewById(R.id.new_text_name);
		
		if (update_file) {
			name_edit.setText(update_file_name);
		}
		
		builder.setCancelable(true);
		builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				closeKB(name_edit);
				
				// Concatenating with an empty string turns the Editable into a String.
				String filename = "" + name_edit.getText();

				filename 		= checkFileName(filename);
				
				String filePath = "";
				
				if (force_save) {					
					// For example, input notes becomes notes.txt in checkFileName and is written
					// as the storage root plus /notes.txt.
					filePath = default_path + "/" + filename;
					processSave(filePath);
					
				} else {
					saveToFile(filename);
				}
				
				Toast.makeText(TextEditor.this, "存檔: " + filename, Toast.LENGTH_SHORT).show();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				closeKB(name_edit);
			}
		});
		builder.setView(alertView);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void saveToFile(String fileName) {
		
		// Only GroupShared targets go through the server permission lookup. The WebDAV prefix is
		// removed so the path can be compared with the permission targets.
		if (folder_path.contains("/dav/webdav.php/GroupShared")) {
			
			String dir_path = folder_path.replace("/dav/webdav.php", "");
			
			CheckAndSave check_sync_point 	= new CheckAndSave();
			check_sync_point.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {dir_path, fileName});			
						
		} else {
			String filePath;
			
			// A new file goes to the storage root whatever folder_path holds. An edited file is
			// overwritten at its original path.
			if (!update_file) {
				filePath 	= default_path + "/" + fileName;
				processSave(filePath);
			} else {
				filePath 	= update_file_path;
				processSave(filePath);
			}
		}
		
	}

	/**
	 * Writes the file, returns its path under TEXT_FILE_PATH as RESULT_OK, and closes the editor.
	 * If the write fails, a message is shown and the editor stays open.
	 */
	private void processSave(String filePath) {

		writeFile(filePath, text_edit.getText().toString());
		if (!write_ok) {
			Toast.makeText(TextEditor.this, "存檔失敗", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent 		= new Intent();
		intent.putExtra(CyvaToEnv.TEXT_FILE_PATH, filePath);

		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * write_ok is cleared first, so any IOException leaves it false. append is false, so existing
	 * content is replaced rather than extended.
	 */
	private void writeFile(String filePath, String content) {
		
		File file 				= new File(filePath);
		FileWriter fw 			= null;
		BufferedWriter bw 		= null;
		write_ok				= false;
		try {
			fw 		= new FileWriter(file, false);
			bw 		= new BufferedWriter(fw);
			// Newlines become CRLF, so "a\nb" is written as "a\r\nb".
			bw.write(content.replace("\n", "\r\n"));
			bw.close();
			write_ok = true;
		} catch (IOException e) {
			Log.e(tag, e.getMessage());
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * 拼湊正確的文件名稱
	 */
	private String checkFileName(String fileName) {
		// An empty entry takes the new_text_hint string as is, with no .txt added. Other names get
		// .txt unless they already end with it, so memo becomes memo.txt and memo.txt stays
		// unchanged.
		String correctFileName 			= "";
		
		// 如果文件名稱為空
		if (fileName.equals("")) {
			correctFileName 		= getResources().getString(R.string.new_text_hint);
		} else {
			correctFileName 		= fileName;
			
			if (!correctFileName.endsWith(".txt")) {
				correctFileName 	= correctFileName + ".txt";
			}
		}
		
		return correctFileName;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The save prompt is shown, and the back event is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) { //點選返回鍵
			
			showSaveHintDialog();
			
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.text_editor_menu, menu);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {

		switch (menuitem.getItemId()) {
			// Action Bar Icon
			case android.R.id.home: {
				
				// Home asks about saving instead of finishing at once. The editor then closes
				// through processSave or exit.
				closeKB(text_edit);
				showSaveHintDialog();
				
				break;
			}
			
			case R.id.save_note:
				
				closeKB(text_edit);
				showFilenameDialog();
				
				break; 
		}

		return super.onOptionsItemSelected(menuitem);
	}
	
    /**
     * Returns the permission of the first entry whose target occurs anywhere within dir_path. It
     * returns "-1" when nothing matches or the JSON cannot be read. It runs from
     * CheckAndSave.doInBackground, off the main thread.
     */
    private String GetCurrentPermission(String dir_path) {

    	String permission = "-1";
    	 
    	JSONArray permissions_array					= new JSONArray();
  		
    	permissions_array		= CM4allAPI.getInstance().getSharedFolderPermissions();

  		try {
  			
  	    	// A null array throws inside the try as well and also leaves the result at "-1".
  	    	for (int i=0; i < permissions_array.length(); i++) {
    	    	  	    	   
    	    	JSONObject permission_item		= permissions_array.getJSONObject(i);
    	    	
    	    	String target 					= permission_item.getString("target") + "";
    	    	  
    	    	if (dir_path.contains(target)) {

    	    		permission   				= permission_item.getString("permission") + "";
    	    		
    	    		return permission;
    	    	}
    	  	}
  		} catch (Exception e) {
  			Log.w(tag, "取得 JSON Object 物件失敗, " + e.getMessage());
  		}
  		
  		return permission;
    }
    
	/**
	 * Receives dir_path and fileName. The looked-up permission stays in a field that onPostExecute
	 * reads on the main thread.
	 */
	class CheckAndSave extends AsyncTask<String, String, String>  {

		String fileName = "";
		String dir_path = "";
		String permission = "-1";
		
		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(TextEditor.this, "", "處理中...");
		}

		@Override
		protected String doInBackground(String... arg) {
			dir_path 		= arg[0];
			fileName		= arg[1];
			
			permission		= GetCurrentPermission(dir_path);
			
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			
            if (waitDialog != null && waitDialog.isShowing()) {
            	waitDialog.dismiss();
            }
            

			// Permission "3" allows saving only new files. An existing GroupShared file is not
			// overwritten; showWarning offers a new name instead. Any other value, including "-1"
			// from a failed lookup, blocks the save.
			if ("3".equals(permission)) {
				if (!update_file) {
					String filePath 	= default_path + "/" + fileName;
					processSave(filePath);
				} else {
					showWarning();
				}
			} else {
				showPermissionWarning();
			}

		}
	}
	
	/**
	 * Reads line by line and rejoins each line with \n. CRLF written by writeFile therefore comes
	 * back as LF, and the text always ends with a newline. Returns "" on any failure.
	 */
	private String request_local(String local_path) {

	    String payload 						= "";
	    BufferedReader br 					= null;

		try {
		    
		    FileInputStream fis				= new FileInputStream(local_path);
		    InputStreamReader isr			= new InputStreamReader(fis);
		    br 								= new BufferedReader(isr);
		    StringBuilder sb 				= new StringBuilder();
		    
		    String readLine 				= null;

		    while ((readLine = br.readLine()) != null) {
		        sb.append(readLine + "\n");
		    }
		    
		    br.close();

		    payload 						= sb.toString();
		    
		} catch (Exception e) {
			Log.w(tag, "loading content failed, " + e.getMessage());
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		
		return payload;
	}
	
	/**
	 * Reads the given path off the main thread and places the content in text_edit once done.
	 */
	class LoadTask extends AsyncTask<String, String, String>  {

		String content = "";
		String path = "";
		
		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(TextEditor.this, "", "loading...");
		}

		@Override
		protected String doInBackground(String... arg) {
			path 	= arg[0];
			content = request_local(path);
			
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			
            if (waitDialog != null && waitDialog.isShowing()) {
            	waitDialog.dismiss();
            }
            
            text_edit.setText(content);

		}
	}
	
	/**
	 * Leaves without saving and signals RESULT_CANCELED to the caller.
	 */
	private void exit() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Cancel does nothing, leaving the editor open with its text.
	 */
	private void showWarning() {
		AlertDialog.Builder builder 		= new AlertDialog.Builder(TextEditor.this);
		
		builder.setMessage("群組分享內的檔案無法被覆寫 !!\n是否要重新命名後上傳 ?");
		builder.setCancelable(true);
		builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showFileNameInputDialog(true);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void showPermissionWarning() {

		AlertDialog.Builder builder 		= new AlertDialog.Builder(TextEditor.this);
		
		builder.setMessage("很抱歉\n你的權限不足, 無法儲存");
		builder.setCancelable(true);
		builder.setPositiveButton("確定", null);

		AlertDialog dialog = builder.create();
		dialog.show();

	}
	
	/**
	 * Save takes the same route as the save menu item. Not saving finishes with RESULT_CANCELED.
	 */
	private void showSaveHintDialog() {
		AlertDialog.Builder builder 		= new AlertDialog.Builder(TextEditor.this);
		builder.setTitle("");
		builder.setCancelable(true);
		builder.setMessage("離開前是否要儲存文件?");
		
		builder.setPositiveButton("儲存", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showFilenameDialog();
			}
			
		});
		
		builder.setNegativeButton("不儲存", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				exit();
			}
			
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Hides the soft keyboard tied to v's window. A null view is ignored.
	 */
	private void closeKB(View v) {
		
    	if (v != null) {
    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    	}
    	
    }
}
