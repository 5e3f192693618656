/*
 * Shows a list of e-book entries made from a remote system list and a locally saved user list, and
 * lets the user open, add, edit, delete, back up and restore them. onCreate starts GrabList, which
 * reads both lists off the UI thread, replaces sys_list and user_list, starts the icon downloads
 * and binds the adapter. Edits change user_list in memory, and SaveTask writes it to mListPath on
 * pause or before a backup. Restores come back through onActivityResult, replace the local file
 * and run GrabList again. The change and stillInThisPage flags work with MPortalMain's lock fields
 * so a passcode screen opens on the resume after a pause this activity did not start itself.
 */
package com.cyvato.school.tcpa.eBook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.MPortalMain;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.SecurityNo;
import com.cyvato.school.tcpa.SendFileDialog;
import com.cyvato.school.tcpa.ViewManager;
import com.cyvato.school.tcpa.api.SystemAPI;
import com.cyvato.school.tcpa.avatar.CropperActivity;
import com.cyvato.school.tcpa.browser.FileBrowser;
import com.cyvato.school.tcpa.browser.GetFileDialog;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.service.PlayerService;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.view.list.IconListViewAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class EBookActivity extends SherlockActivity {
	private static final String tag = "eBookActivity";
	/**
	 * File holding the user list as a JSON array; GrabList reads it, SaveTask rewrites it, and a
	 * restore copies a chosen file over it.
	 */
	private static final String mListPath = CyvaToEnv.SaveUBooksDir+"/.ubooks";
	private static final String mSavePath = CyvaToEnv.SaveUBooksDir;
	/**
	 * Source of the system list that GrabList fetches; it is parsed by str2List like the local
	 * file.
	 */
	private static final String remote_path = "http://updates.example/version/update_book_case.txt";  
	private static final int ID = 3950; 
	/**
	 * Request codes matched in onActivityResult: a pick result goes on to cropImage, and a crop
	 * result is shown in the edit dialog's image.
	 */
	private static final int IMAGE_PICK = 7239;
	private static final int IMAGE_CROP = 7241;
	/**
	 * Shared by both restore menu entries, so results from GetFileDialog and FileBrowser take the
	 * same branch.
	 */
	private static final int restoreID = 3952;
	
	private ImageView uploadImageView;
	/**
	 * Passed to CropperActivity as the "temp" extra; the edit dialog's OK handler moves any file
	 * found here into mSavePath as the entry's icon.
	 */
	private static final String tempImagePath = Environment.getExternalStorageDirectory() + "/.avatar.jpg";
	IconListViewAdapter iconAdapter;
	ProgressDialog waitDialog;
	ActionBar bar = null;
	
	ListView lv = null;
	/**
	 * Backing list of the adapter, rebuilt by setAdapter as sys_list followed by user_list, so
	 * list positions index into it.
	 */
	ArrayList<HashMap<String,Object>> ch_list = new ArrayList<HashMap<String,Object>>();
	/**
	 * Replaced wholesale by GrabList; it is never saved, so a deleted system entry comes back on
	 * the next load.
	 */
	ArrayList<HashMap<String,Object>> sys_list = new ArrayList<HashMap<String,Object>>();
	/**
	 * The only list SaveTask persists.
	 */
	ArrayList<HashMap<String,Object>> user_list = new ArrayList<HashMap<String,Object>>();
	/**
	 * Set true by a pause that this activity did not start through its own launches; onResume then
	 * checks the device lock.
	 */
	private boolean stillInThisPage = false;
	/**
	 * Set true just before this activity launches its own screens, so the following pause does not
	 * arm the lock check.
	 */
	private boolean change= false;
	/**
	 * Guards the save in onPause: false while GrabList runs and when the local file exists but
	 * read back empty, so an unread list never overwrites it.
	 */
	private boolean listLoaded = false;

	/**
	 * Takes a path to a JSON array file, copies the file named by its first object's "file_path"
	 * over mListPath, deletes the input file and reloads through GrabList. An empty array or
	 * missing key throws, leaving ex_status false so nothing reloads.
	 */
	class ReadnLoad extends AsyncTask<String, String, String>{
	    ArrayList<HashMap<String,Object>> target = new ArrayList<HashMap<String,Object>>();
	    String path = "";
	    String dir_path = "";
	    int amount = 0;
	    boolean ex_status = false;
		
	    @Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	    
		@Override
		protected String doInBackground(String... arg) {
			path = arg[0];
			try {
	            FileInputStream fis = new FileInputStream(path);
	            InputStreamReader isr = new InputStreamReader(fis);
	            BufferedReader br = new BufferedReader(isr);
				String line = "";
				String contents = "";
				// Lines are joined without line breaks, which JSON parsing does not need.
				while((line = br.readLine())!=null){
					contents += line;
				}
				br.close();
				JSONArray array = new JSONArray(contents);
				amount = array.length();
				JSONObject object = array.getJSONObject(0);
				String file_path = object.getString("file_path");
				String name = object.getString("fileName");
				Log.v(tag,"file_path = "+file_path);
				Log.v(tag,"name = "+name);
				File old = new File(mListPath); 
				old.delete();
				FileUtils.copyFile(file_path, mListPath);
				
				File file = new File(path);
				if (file.exists()){
					file.delete();
				}
				
				// Reached only when every step above succeeded; onPostExecute reloads only in that
				// case.
				ex_status = true; 
			} catch (Exception e) {
				Log.w(tag,"讀取清單失敗, "+e.getMessage());
			}
			return null;
		}
		
		@Override
		public void onPostExecute(String result){
			if(ex_status){
				GrabList task = new GrabList();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mListPath, remote_path);
			}
		}
	}
	/**
	 * Writes the given list as a JSON array of name, url, dsc and icon strings; a missing key
	 * becomes "null" through the string concatenation.
	 */
	class SaveList extends AsyncTask<ArrayList<HashMap<String,Object>>, String, String>{
		ArrayList<HashMap<String,Object>> temp_list = new ArrayList<HashMap<String,Object>>();
		String store_path = mListPath.replace(".upl", "test.upl");
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	    
		@Override
		protected String doInBackground(ArrayList<HashMap<String,Object>>... arg) {
			temp_list = arg[0];
			try {
				JSONArray array = new JSONArray();
				for( HashMap<String,Object> res : temp_list ){
					JSONObject object = new JSONObject();
					String name = ""+res.get("name");
					String url = ""+res.get("url");
					String dsc = ""+res.get("dsc");
					String icon = ""+res.get("icon");
					object.put("name", name);
					object.put("url", url);
					object.put("dsc", dsc);
					object.put("icon", icon);
					array.put(object);
				}
				
				String enc = "UTF-8";
				int size = 1024*8;
				File file = new File(store_path);
				// Writes only when no file is at store_path; otherwise it logs and leaves the
				// existing file as is.
				if (!file.exists()){
					FileOutputStream fout = new FileOutputStream(store_path);
					OutputStreamWriter oWriter = new OutputStreamWriter(fout,enc);
					BufferedWriter bw = new BufferedWriter(oWriter,size);
					String str_array = array.toString();
					fout.write(str_array.getBytes());
					fout.close();
					bw.close();
				} else Log.w(tag,"檔案沒被刪除");
			} catch (Exception e) {
				Log.w(tag,"寫入失敗, "+e.getMessage());
			}
			return null;
		}
		
		@Override
		public void onPostExecute(String result){
		}
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
		// Stops playback, then opens the tapped entry's url in EBookWebView; a failed stop command
		// is logged and does not block opening.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			try{
			  command_sender(PlayerService.PLAYER_STOP);
			}catch(Exception e){
				Log.w(tag,"send cmd failed, "+e.getMessage());
			}
			@SuppressWarnings("unchecked")
			HashMap<String,Object> res = (HashMap<String,Object>) parent.getAdapter().getItem(position);
			String url = ""+res.get("url");
			Log.d(tag,"url = "+url);
			if(! (url.contains("http://") || url.contains("https://")) ){
				url = "http://"+url;
				Log.d(tag,"url = "+url);
			}
			Intent intent = new Intent(EBookActivity.this, EBookWebView.class);
			intent.putExtra("type", "remote");
			intent.putExtra("dest", url);
			// Marks the coming pause as caused by this activity, so returning from the web view
			// does not open the passcode screen.
			change = true;
			startActivity(intent);
			return;
		}
	};
	private AdapterView.OnItemLongClickListener itemlongClickListener = new AdapterView.OnItemLongClickListener(){
		// Returning true consumes the long press, so the item click does not also fire.
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
			@SuppressWarnings("unchecked")
			HashMap<String,Object> res = (HashMap<String,Object>) parent.getAdapter().getItem(position);
			showOptions(res);
			return true;
		}
	};
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Starts an analytics session and logs an event; onStop ends the session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("UChannel");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_activity);
		findviews();
    	// mkdir creates only the last folder level; DownloadImageAndSet uses mkdirs for the same
    	// folder later.
    	if (!(new File(mSavePath).exists())){
    		new File(mSavePath).mkdir();
    	}

		//後方action bar的控制
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		bar = getSupportActionBar();
		bar.setDisplayShowTitleEnabled(true);
		bar.setTitle( getResources().getString(R.string.eBook) );
		bar.setIcon(R.drawable.ic_menu_home);
		
    	// Paired with ViewManager.unRegister in the back-key handling of onKeyDown.
    	ViewManager.register(this);

		// First load; GrabList shows a progress dialog until both lists are read and the list view
		// is bound.
		GrabList task = new GrabList();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mListPath,remote_path);
	}
	
	private void findviews(){
		/** ListView **/
		lv = (ListView) findViewById(R.id.listview);
	}
	
	/**
	 * Must run after GrabList swaps in new list objects, because ch_list copies the entries of
	 * whatever sys_list and user_list hold at that moment. A new adapter is created each time
	 * rather than refreshed.
	 */
	private void setAdapter(){
		ch_list.clear();
		ch_list.addAll(sys_list);
		ch_list.addAll(user_list);
		
		iconAdapter = new IconListViewAdapter(this,ch_list,mSavePath);
		lv.setAdapter(iconAdapter);
	}
	private void setlistener(){
		lv.setOnItemClickListener(itemClickListener);
		lv.setOnItemLongClickListener(itemlongClickListener);
	}
	@Override
	protected void onResume(){
		super.onResume();
		// All three conditions must hold: a device lock exists, it has not been passed since the
		// last outside pause, and that pause came from outside this activity.
		if(MPortalMain.hasDeviceLock == true && MPortalMain.checkDevicePass == false && stillInThisPage == true){
			change=true;
			Intent intent = new Intent(EBookActivity.this, SecurityNo.class);
			startActivity(intent);
		}else{
			// Reset only when no passcode screen opens, so the next pause counts as leaving the
			// app unless a launcher sets it again.
			change = false;
		}
	}
	/**
	 * The chosen row is matched by comparing its label with string resources, not by index. Edit
	 * is allowed only for entries found in user_list; contains compares maps by content, so a
	 * system entry equal to a user entry also passes.
	 */
	private void showOptions(final HashMap<String,Object> res){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		final int menu = R.array.channel_selector_option_menu;
		final String[] items = getResources().getStringArray(menu);
		builder.setItems(menu, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				if(items[which].equals( getString(R.string.channel_selector_menu_edit) )){
					if(user_list.contains(res)){
						showEditDialog(res);
					}else{
						Toast.makeText(getApplicationContext(), "系統預設清單無法被編輯", Toast.LENGTH_SHORT).show();
					}
				}else if(items[which].equals(getString(R.string.channel_selector_menu_delete))){
					showDeleteDialog(res);
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	private void showDeleteDialog(final HashMap<String,Object>res){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("");
		alert.setCancelable(true);
		String name = ""+res.get("name"); 
		alert.setMessage(getResources().getString(R.string.ch_remove_msg)+name);
		alert.setPositiveButton(getResources().getString(R.string.ch_remove_ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				// Removes from user_list first; remove drops the first map equal by content.
				// Deleting from sys_list changes only the in-memory list until the next load.
				if (user_list.contains(res)){
					user_list.remove(res); 
				}else if (sys_list.contains(res)){
					sys_list.remove(res);
				}
				setAdapter();
			}
		});
		alert.setNegativeButton(getResources().getString(R.string.ch_remove_cancel), null);
		alert.show();

	}
	@Override
	protected void onPause(){
		// Saves user_list on a pause once GrabList has loaded it. SaveTask runs with "" as its
		// command, so no backup follows.
		if(listLoaded){
			SaveTask task = new SaveTask();
			task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, "" );
		}
		if(change){
			stillInThisPage = false;
		}else{
			MPortalMain.checkDevicePass = false;
			stillInThisPage = true;
		}
		super.onPause();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	/**
	 * Returns "" on any failure, including a missing file; line breaks are dropped while joining.
	 */
	private String request_local(String local_path){
		String tmp ="",payload = "";
		try {
			FileInputStream fis = new FileInputStream(local_path);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			String contents = "";
			while((tmp = br.readLine())!=null){
				contents += tmp;
			}
			br.close();
			payload = contents;
		}
		catch ( Exception e ){
			Log.w(tag,"讀取本地清單失敗, "+e.getMessage());
		}
		return payload;
	}
	/**
	 * Reads the response one byte at a time into a growable buffer and decodes it with the default
	 * charset; any failure returns "", which str2List turns into an empty list.
	 */
	private String request(String sv_path){
		String payload = "";
		try {
			URL list_url = new URL(sv_path);
			URLConnection conn = list_url.openConnection();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(4096);
			
			while(true){
				int current = bis.read();
				if (current == -1) break;
				baf.append( (byte)current );
			}
			String resp = new String(baf.toByteArray());
			payload = resp;
		}
		catch ( Exception e ){
			Log.w(tag,"取得遠端清單失敗, "+e.getMessage());
		}
		return payload;
	}
	/**
	 * Expects the local list path as arg[0] and the remote list address as arg[1]; both reads
	 * happen in doInBackground and the results are applied on the UI thread.
	 */
	class GrabList extends AsyncTask<String,String,String>{
		ArrayList<HashMap<String,Object>> remote = new ArrayList<HashMap<String,Object>>();
		ArrayList<HashMap<String,Object>> local = new ArrayList<HashMap<String,Object>>();
		boolean localOk = false;
		@Override
		protected void onPreExecute(){
			// Cleared here so a pause during loading does not save the user_list from before this
			// load.
			listLoaded = false;
			waitDialog = ProgressDialog.show(EBookActivity.this, "", getResources().getString(R.string.dialog_in_progress));
		}
		@Override
		protected String doInBackground(String... arg) {
			String local_path = arg[0];
			String sv_path = arg[1]; 
			
			String resp = request(sv_path);
			remote = str2List(resp);

			String localPayload = request_local(local_path);
			local = str2List(localPayload);
			// True when there is no local file or it read back non-empty. Example: the file exists
			// but cannot be read, request_local returns "", localOk is false, and onPause skips
			// saving so the file survives.
			localOk = !new File(local_path).exists() || !"".equals(localPayload);
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			if(waitDialog!=null){
				if(waitDialog.isShowing()){
					waitDialog.dismiss();
				}
			}
			// The lists are assigned before startDownloadIcon because that task iterates sys_list;
			// setAdapter comes after so the view shows the new lists.
			sys_list = remote;
			listLoaded = localOk;
			user_list = local;
			
			startDownloadIcon();
			setAdapter();
			setlistener();
		}
	}
	
	/**
	 * Builds one map per JSON object with "name" and "url" always present and "dsc" and "icon"
	 * only when given. An object missing name or url throws and stops parsing, keeping the entries
	 * before it; invalid JSON or "" gives an empty list.
	 */
	private ArrayList<HashMap<String,Object>> str2List(String payload) {
		ArrayList<HashMap<String,Object>> temp = new ArrayList<HashMap<String,Object>>();
		try {
			JSONArray array = new JSONArray(payload);
			for (int i=0;i<array.length();i++){
				JSONObject object = (JSONObject) array.getJSONObject(i);
				String name = object.getString("name");
				String url = object.getString("url");

				HashMap<String,Object> res = new HashMap<String,Object>();
				res.put("name",name);
				res.put("url",url);
				if(object.has("dsc")){
					res.put("dsc", object.getString("dsc"));
				}
				if(object.has("icon")){
					// Kept as the raw JSON value rather than a string; readers call toString or
					// String.valueOf on it.
					res.put("icon", object.get("icon"));
				}
				temp.add(res);
			}
		} catch( Exception e ){
			Log.w(tag,"拆解 json 失敗, "+e.getMessage());
		}
		return temp;
	}
	
	private void showEditDialog( final HashMap<String,Object> res){
		// A null entry means adding a new one; otherwise the dialog edits the given user_list
		// entry in place.
		final boolean editing = res!=null?true:false;

		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.image_data_dialog, (ViewGroup) findViewById(R.id.image_dialog_linearLayout));
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		if (editing)
			alert.setTitle(R.string.bookcase_edit_book);
		else
			alert.setTitle(R.string.bookcase_add_book);
		alert.setView(dialogLayout);
		
		TextView name_hint = (TextView)dialogLayout.findViewById(R.id.editNameLabel);
		name_hint.setText(getResources().getString(R.string.channel_name));
		final EditText name_edit = (EditText)dialogLayout.findViewById(R.id.editNameEditText);
		name_edit.setHint("ex.口袋碟");
		
		TextView dsc_hint = (TextView)dialogLayout.findViewById(R.id.editDscLabel);
		dsc_hint.setText( getResources().getString(R.string.description) );
		final EditText dsc_edit = (EditText)dialogLayout.findViewById(R.id.editDscEditText);
		dsc_edit.setHint("ex.好用的雲端硬碟" );
		
		TextView url_hint = (TextView)dialogLayout.findViewById(R.id.editUrlLabel);
		url_hint.setText(getResources().getString(R.string.bookcase_book_url));
		final EditText url_edit = (EditText)dialogLayout.findViewById(R.id.editUrlEditText);
		url_edit.setHint("ex.books.example");


		uploadImageView = (ImageView)dialogLayout.findViewById(R.id.editImageView);
		uploadImageView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The picker opens only when SystemAPI reports a connection; change is set so the
				// pause it causes does not arm the lock check.
				boolean is_conn = SystemAPI.getInstance().isConnected(EBookActivity.this);
				if(is_conn){
	    			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	    			intent.setType( "image/*" );
	    			intent.addCategory(Intent.CATEGORY_OPENABLE);
	    			
	    			change=true;
	    			startActivityForResult( intent, IMAGE_PICK );
				}else{
					Toast.makeText(EBookActivity.this, "no connection", Toast.LENGTH_SHORT).show();
				}
			}
    	});
		
		
		
		alert.setPositiveButton(getResources().getString(R.string.ch_dialog_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				closeKB(name_edit);closeKB(url_edit);closeKB(dsc_edit);
				String name = ""+name_edit.getText();
				String url = ""+url_edit.getText();
				url = url.trim();
				String dsc = ""+dsc_edit.getText();
				
				// Only the url is trimmed, so a url of spaces is rejected while a name of spaces
				// is accepted.
				if ( "".equals(name) || "".equals(url) ){
					Toast.makeText( EBookActivity.this, getResources().getString(R.string.eBook_empty_msg), Toast.LENGTH_LONG ).show();
					Log.w(tag,"欄位空白, n="+name+", u="+url);
				}else{
					if ( editing ){
						// indexOf finds the first map equal by content, and its fields are
						// replaced in place, so notifyDataSetChanged is enough to show the change.
						// The change reaches disk only through a later SaveTask.
						int index = user_list.indexOf(res);
						HashMap<String,Object> target = user_list.get(index);
						target.remove("name");
						target.put("name",name);
						target.remove("url");
						target.put("url",url);
						target.remove("dsc");
						target.put("dsc",dsc);
						
						File imageFile = new File(tempImagePath);
						if (imageFile.exists()){
							// The icon file is named after the new name, e.g. name "Math" gives
							// mSavePath + "/.Math.jpg"; renaming the entry without a new picture
							// leaves the old icon path.
							String renamePath = mSavePath+"/."+name+".jpg";
							Log.i(tag, "renamePath: "+renamePath);
							imageFile.renameTo( new File( renamePath ) );
							res.put("icon", renamePath);
						} 
						
						iconAdapter.notifyDataSetChanged();
					}
					else{
						HashMap<String,Object> res = new HashMap<String,Object>();
						res.put("name",name);
						res.put("url",url);
						res.put("dsc", dsc);
						
						File imageFile = new File(tempImagePath);
						if (imageFile.exists()){
							String renamePath = mSavePath+"/."+name+".jpg";
							imageFile.renameTo( new File( renamePath ) );
							res.put("icon", renamePath);
						}
						
						
						// A new entry is always appended to user_list and setAdapter rebuilds
						// ch_list, placing it after every system entry.
						user_list.add(res);
						setAdapter();
					}
				}
				return;
			}});
		// Pre-fills the fields from the entry being edited; called after the OK listener is set
		// but before show.
		if(res!=null){
			if(res.containsKey("name")) name_edit.setText(res.get("name").toString());
			if(res.containsKey("dsc")) dsc_edit.setText(res.get("dsc").toString());
			if(res.containsKey("url")) url_edit.setText(res.get("url").toString());
			if(res.containsKey("icon")){
				// set Image-view
				uploadImageView.setImageBitmap( BitmapFactory.decodeFile(res.get("icon").toString()) );
			}
		}
		alert.setNegativeButton(getResources().getString(R.string.ch_dialog_cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				closeKB(name_edit);closeKB(url_edit);
				return;
			}
		});
		alert.show();
		return;
	}
	private void closeKB(View v){
		// Hides the soft keyboard for the given field's window; the dialog handlers call it for
		// each field before reading or dismissing.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
	    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}


	/********************* s.e.n.d. f.i.l.e. ************************/
	private void backup(){
		// Asks for a backup file name; reached from SaveTask's onPostExecute after an
		// "online_backup" save, so the copy below takes the list just written.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle( getResources().getString(R.string.ch_backup) );
		TextView name_hint = new TextView(this);
		name_hint.setText(getResources().getString(R.string.ch_backup_name));
		final EditText name_edit = new EditText(this);
		name_edit.setSingleLine();
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		name_hint.setPadding(5, 5, 5, 5);
		name_edit.setPadding(5, 5, 5, 5);
		layout.addView(name_hint);
		layout.addView(name_edit);
		
		alert.setView(layout);
		alert.setPositiveButton(getResources().getString(R.string.ch_backup_ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				closeKB(name_edit);
				final String filename = ""+name_edit.getText();
				if(!"".equals(filename)){
					// Copies the saved list to the cache as <name>.upl, then opens SendFileDialog.
					// Example: "mine" gives CYVATO_LOCAL_CACHE + "/mine.upl". The copy runs off the
					// UI thread.
					Thread t = new Thread( new Runnable(){
						public void run(){
							String origin_path = mListPath;
							String new_name = filename+".upl";
							String new_path = CyvaToEnv.CYVATO_LOCAL_CACHE+"/"+new_name;
							FileUtils.copyFile(origin_path, new_path);

							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							Bundle bundle = new Bundle();
							bundle.putString("channel", new_path);
							intent.putExtras(bundle);
							intent.setClass(EBookActivity.this, SendFileDialog.class);
							change=true;
							startActivityForResult(intent,ID);
						}
					});
					t.start();
				}else{
					Log.v(tag, "檔案名稱空白, 放棄操作");
				}
			}
		});
		alert.setNegativeButton(getResources().getString(R.string.ch_backup_cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				closeKB(name_edit);
				return;
			}
		});
		alert.show();
	}

	
	/********************* on.a.c.t.r.e.s.u.l.t. ************************/ 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each branch checks its own request code; IMAGE_PICK passes the chosen image to
		// cropImage, and IMAGE_CROP decodes the file at the returned uri's path into the last edit
		// dialog's image.
		if ( requestCode == IMAGE_PICK ){
			if ( resultCode == RESULT_OK ){
	    		if ( data != null ){
	    			Uri uri = data.getData();
	    			Log.i(tag, "Uri = " + uri.toString());
	    			
	    			cropImage( uri );
	    		}
	    	}
		}else if ( requestCode == IMAGE_CROP ){
			if ( resultCode == RESULT_OK ){
				if ( data != null ){
					Uri mImageCaptureUri = data.getData();
					Log.i(tag, "Uri = " + mImageCaptureUri.toString());
					
					try{
						if(uploadImageView!=null){
							Bitmap bm = BitmapFactory.decodeFile(mImageCaptureUri.getPath());
							uploadImageView.setImageBitmap(bm);
						}
					}catch (Exception e)
					{
						Log.w(tag,"failed at receiving crop image bitmap, " + e.getMessage() );
					}
				}
			}
		}else if( requestCode == ID ){
			if( resultCode==RESULT_OK ){
				Log.d(tag,"ok");
			}else if( resultCode==RESULT_CANCELED ){
				Log.d(tag,"canceled");
			}
		}else if( requestCode == restoreID ){	
			if( resultCode == RESULT_OK ){
				Log.d(tag,"restore ok");
				try {
					// Missing extras throw and land in the catch below, leaving the current lists
					// as they are.
					int server_index = data.getExtras().getInt("type");
					// 978: restored list is an e-book backup
					if(server_index==978){
						String path = data.getExtras().getString("list_path");
						// The chosen file replaces the saved list, and GrabList then reloads both
						// lists from scratch.
						File file = new File(mListPath);
						file.delete();
						FileUtils.copyFile(path, mListPath);
						GrabList task = new GrabList();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mListPath, remote_path);
					}else if(server_index==998){
						// Hands the "store_path" extra to ReadnLoad, which reloads the lists
						// itself when it succeeds.
						new ReadnLoad().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.getExtras().getString("store_path"));
					}
				}catch ( Exception e) {
					Log.w(tag,"取得備份檔失敗, "+e.getMessage());
				}
			}
		}
	}
	/****************** c.r.o.p. i.m.a.g.e. **********************/
    private void cropImage( Uri uri ){
    	Intent intent = new Intent();
    	intent.setData( uri );
    	intent.putExtra( "temp", tempImagePath );
    	intent.setClass( this, CropperActivity.class );
    	// Set before launching the cropper so its pause does not arm the lock check.
    	change=true;
    	startActivityForResult( intent, IMAGE_CROP );
    }
	/******************************************************************************** option menu */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case R.id.AddItem:
			showEditDialog(null);
			break;
		case R.id.BackupItem:
			// Saves first; SaveTask sees the "online_backup" command and opens the backup dialog
			// when done.
			new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "online_backup");
			break;
		case R.id.RestoreItem:
			// Both restore entries return to onActivityResult under restoreID with the file filter
			// set to "upl".
			startActivityForResult(new Intent(this, GetFileDialog.class).putExtra("filter_ext", "upl"), restoreID);
			break;
		case R.id.RestoreLocalItem:
			startActivityForResult(new Intent(this, FileBrowser.class).putExtra("origin_path", "/dav/webdav.php/").putExtra("root", "/mnt/")
					.putExtra("sd_path", "sdcard/").putExtra("filter_ext", "upl").putExtra("single_mode", "single_mode"), restoreID);
			break;
		case android.R.id.home:
			// The home button is handled as a back press, so it goes through the same
			// return-to-main logic in onKeyDown.
			KeyEvent event1 = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT);
			onKeyDown(KeyEvent.KEYCODE_BACK, event1);
			break;
		default:
			Log.v(tag,"default");
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.channel_manager, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clears and inflates ebook_menu each time the menu is prepared, so this menu replaces the
		// one set in onCreateOptionsMenu before it is shown.
		menu.clear();
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.ebook_menu, menu);		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onKeyDown(int i, KeyEvent keyevent)
	{
		boolean flag = true;
		
		// Home opens the launcher; back starts MPortalMain only when ViewManager does not already
		// hold it, then unregisters and finishes. Both handled keys return true, and every other
		// key goes to the superclass.
		if (i == KeyEvent.KEYCODE_HOME)
		{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		}
		else
		{
			if (i == KeyEvent.KEYCODE_BACK)
			{
				if(ViewManager.contains( "MPortalMain" )){
					
				}else{
					Intent intent = new Intent(this,MPortalMain.class);
					startActivity(intent);
				}
				
				ViewManager.unRegister(this);
				finish();
			}
			else
			{
				flag = super.onKeyDown(i, keyevent);
			}
		}
		return flag;
	}
	// send commands
	private void command_sender(int cmd){
		// Sends cmd to PlayerService through startService; the extras other than cmd carry fixed
		// values.
		Intent intent = new Intent();
		intent.putExtra("cmd",cmd);
		/*** fake values : START ***/ 
		intent.putExtra("playlist_name","dummy");
		intent.putExtra("playlist_path","dummy");
		intent.putExtra("song_index",0);
		/*** fake values : END ***/
		intent.setClass(EBookActivity.this, PlayerService.class);
		startService(intent);
	}

	/*********************** 原有圖片下載 *****************************/
	private static boolean isInsideSaveDir(File file) throws IOException {
		// Compares canonical paths, so ".." and links are resolved first. The separator is
		// appended so a sibling folder whose name starts with the same text does not count.
		// Example: an entry name of "../x" resolves outside mSavePath and returns false.
		String base = new File(mSavePath).getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	private void startDownloadIcon() {
		// Runs in parallel with other tasks on the thread pool; onPostExecute refreshes the
		// adapter set in setAdapter.
		DownloadImageAndSet downloadIconTask = new DownloadImageAndSet();
		downloadIconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	class DownloadImageAndSet extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			File file = new File( mSavePath );
			if( !file.exists() ) file.mkdirs();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Names and icon addresses are copied from sys_list before any network work starts.
			ArrayList<String> arrNameList = new ArrayList<String>();
			ArrayList<String> arrIconList = new ArrayList<String>();
			// str2List guarantees "name" and "url" only; an entry without "icon" gets "null",
			// whose download fails in the per-icon try below.
			for( HashMap<String,Object> res : sys_list ){
				arrNameList.add(res.get("name").toString());
				arrIconList.add(String.valueOf(res.get("icon")));
			}
			
			// One client and one request object are reused for each icon in turn.
			HttpClient client = new DefaultHttpClient();
			HttpEntity entity;
			HttpGet request = new HttpGet();
			
			for (int i = 0; i < arrNameList.size(); i++) {
				try {
					// Each icon is saved under the entry's name with no extension; names that
					// resolve outside mSavePath are skipped.
					File iconFile = new File(mSavePath + "/" + arrNameList.get(i));
					if (!isInsideSaveDir(iconFile)) {
						Log.w(tag, "icon name outside save folder: " + arrNameList.get(i));
						continue;
					}
					request.setURI( new URI(arrIconList.get(i)) );
					HttpResponse response = client.execute(request);
					entity = response.getEntity();
					BufferedOutputStream bufferStream = new BufferedOutputStream(new FileOutputStream(iconFile));
					// Writes the whole response body to the file; any failure for one icon skips
					// only that icon.
					entity.writeTo(bufferStream);
					bufferStream.flush();
					bufferStream.close();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (Exception e) {
					// 跳過抓圖失敗的 icon
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try{
				// Refreshes the rows once all downloads finish; any error from the refresh is
				// ignored.
				iconAdapter.notifyDataSetChanged();
			}catch (Exception e) {}
		}
	}
	/**
	 * Writes user_list to mListPath as a JSON array; arg[0] is a command, and "online_backup"
	 * opens the backup dialog after the save.
	 */
	class SaveTask extends AsyncTask<String,String,String>{
		String cmd="";
		ProgressDialog saveDialog;
		boolean saveFailed = false;
		@Override
		protected void onPreExecute(){
			saveDialog = ProgressDialog.show(EBookActivity.this, "", getResources().getString(R.string.ch_store_msg));
		}
		@Override
		protected String doInBackground( String... arg) {
			cmd = arg[0];
			// The old list is moved to ".bak" before writing; the backup is deleted after a
			// successful write and moved back after an exception.
			File bak = new File(mListPath + ".bak");
			try {
	    		// 先保留舊檔，寫入成功後再刪除
	    		File f = new File(mListPath);
	    		if (f.exists()){
	    			bak.delete();
	    			f.renameTo(bak);
	    		}
				
				JSONArray array = new JSONArray();
				for( HashMap<String,Object> res : user_list ){
					JSONObject object = new JSONObject();
					String name = ""+res.get("name");
					String url = ""+res.get("url");
					object.put("name", name);
					object.put("url", url);
					// Unlike name and url, dsc and icon are written only when present, so str2List
					// reads back the same keys.
					if(res.containsKey("dsc")){
						object.put("dsc",res.get("dsc"));
					}
					if(res.containsKey("icon")){
						object.put("icon",res.get("icon"));
					}
					
					array.put(object);
				}
				
				String enc = "UTF-8";
				int size = 1024*8;
				File file = new File(mListPath);
				
				// Writes only when the old file was moved away; if the rename failed the old file
				// stays and this save is skipped.
				if (!file.exists()){
					FileOutputStream fout = new FileOutputStream(mListPath);
					OutputStreamWriter oWriter = new OutputStreamWriter(fout,enc);
					BufferedWriter bw = new BufferedWriter(oWriter,size);
					String str_array = array.toString();
					fout.write(str_array.getBytes());
					fout.close();
					bw.close();
				} else Log.w(tag,"檔案沒被刪除");
				bak.delete();
			} catch (Exception e) {
				Log.w(tag,"寫入清單失敗, "+e.getMessage());
				saveFailed = true;
				if (bak.exists()){
					new File(mListPath).delete();
					bak.renameTo(new File(mListPath));
				}
			}
    		return null;
		}
		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed before the failure toast and before any backup dialog opens.
			if( saveDialog!=null )if(saveDialog.isShowing())saveDialog.dismiss();
			if( saveFailed ) Toast.makeText(getApplicationContext(), "寫入清單失敗", Toast.LENGTH_SHORT).show();
			if("online_backup".equals(cmd)){
				backup();
			}
		}
	}
}
