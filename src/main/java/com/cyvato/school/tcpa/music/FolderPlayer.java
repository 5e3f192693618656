/*
 * Builds a playlist of the MP3 files in one folder and controls their playback through
 * FolderPlayerService. At creation it reads the folder either from a WebDAV server or from local
 * storage on a background task. It sorts the tracks, writes them as a JSON playlist file under
 * external storage, and can start a preselected track. Each button, list tap and seek sends the
 * service an intent carrying a numeric cmd, the playlist name and path, a song index and sometimes
 * a seek time. The service reports back through the "android.intent.action.folder_player_progress"
 * broadcast, and MyReceiver copies that state into current_status, current_position, the seek bar,
 * the time labels, the list highlight and the bar animations.
 */
package com.cyvato.school.tcpa.music;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvato.school.tcpa.MPortalMain;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.SecurityNo;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.FileInfoListComparator;
import com.cyvato.school.tcpa.service.FolderPlayerService;
import com.cyvato.school.tcpa.service.IconParser;
import com.cyvato.school.tcpa.service.WebDavManipulate;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.util.UnitUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderPlayer extends Activity{

	/**
	 * Static, so it is reachable as FolderPlayer.seekbar; findview reassigns it, so it always
	 * points at the bar of the most recently created instance.
	 */
	public static SeekBar seekbar;
	
	TextView title_label, track_title, elapsed_time, total_time;
	ImageButton playBtn, prevBtn, nextBtn, loopBtn;
	ImageView bar1, bar2, bar3, bar4, bar5;
	ListView listview;
	
	FolderPlayerAdapter adapter;
	ProgressDialog waitDialog;
	
	private boolean stillInThisPage = false;
	private boolean change = false;
	
	boolean animate_status = false;
	
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Mirrors the service: MyReceiver overwrites it from "playback_status" on every broadcast, and
	 * the button handlers branch on it.
	 */
	int current_status = 0; // 1: 播放中, 2: pause中, 0: 停止
	String current_title = "";
	/**
	 * Index into list that is sent as song_index with most commands; MyReceiver replaces it with
	 * the index the service reports.
	 */
	int current_position = 0;
	/**
	 * Stays empty until saveToFile runs. MyReceiver ignores broadcasts whose playlist_path
	 * differs, so only this instance's playlist drives the UI.
	 */
	String playlist_path = "";
	String playlist_name = "";
	boolean looping = false;
	/**
	 * Taken from the "remote" extra; it picks the listing task and is stored with every playlist
	 * entry.
	 */
	boolean remote = true;
	String preload_path = "";
	
	/**
	 * Set to null in onPause so that onResume knows to register a new receiver.
	 */
	MyReceiver receiver = null;
	
	String tag = "FolderPlayer";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A custom title feature must be requested before setContentView, and the title layout can
		// only be set afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.folder_player);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.folder_player_title);
		
		findview();
		setlistener();
		// The receiver is registered before the list task starts, so broadcasts that follow the
		// preload start are not missed.
		reg();
		
		final Bundle bundle = this.getIntent().getExtras();
		
		// All three extras are required; if any one is missing the activity shows a toast and
		// closes without loading anything.
		if(null != bundle && bundle.containsKey("folder_path") && bundle.containsKey("remote") && bundle.containsKey("preload")){
			String folder_path = bundle.getString("folder_path");
			remote = bundle.getBoolean("remote");
			preload_path= bundle.getString("preload");
		
			Log.d(tag, "folder_path = " + folder_path);
			Log.d(tag, "remote = " + remote);
			
			if(remote){
				title_label.setText(getResources().getString(R.string.folder_player_title_label));
				GetList task = new GetList();
		    	// Runs on the thread pool executor so the listing does not queue behind other
		    	// AsyncTasks on the serial executor.
		    	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{folder_path, preload_path});
			}
			else{
				title_label.setText(getResources().getString(R.string.folder_player_title_label_local));
				GetLocalList task = new GetLocalList();
		    	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{folder_path, preload_path});
			}
		}
		else{
			toast("no payload...");
			finish();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();

		// stillInThisPage becomes true only in onPause, so this check is skipped on the first
		// resume. When the device lock is on and has not been passed, SecurityNo is shown on top
		// of the player.
		if((MPortalMain.hasDeviceLock == true && MPortalMain.checkDevicePass == false && stillInThisPage == true)){	
			change = true;
			startActivity(new Intent(FolderPlayer.this, SecurityNo.class));
		}
		change = false;
		
		// onPause clears receiver, so this re-registers after a pause. On the first resume,
		// onCreate has already registered, so no second receiver is added.
		if(receiver == null){
			reg();
		}
    }
	
	private void findview(){
		title_label = (TextView)findViewById(R.id.title_label);
		track_title = (TextView)findViewById(R.id.track_title);
		elapsed_time = (TextView)findViewById(R.id.elapsed_time);
		total_time = (TextView)findViewById(R.id.total_time);
		playBtn = (ImageButton)findViewById(R.id.playBtn);
		prevBtn = (ImageButton)findViewById(R.id.prevBtn);
		nextBtn = (ImageButton)findViewById(R.id.nextBtn);
		loopBtn = (ImageButton)findViewById(R.id.loopBtn);
		
		seekbar = (SeekBar)findViewById(R.id.seekbar);
		
		bar1 = (ImageView)findViewById(R.id.bar1);
		bar2 = (ImageView)findViewById(R.id.bar2);
		bar3 = (ImageView)findViewById(R.id.bar3);
		bar4 = (ImageView)findViewById(R.id.bar4);
		bar5 = (ImageView)findViewById(R.id.bar5);
		
		listview = (ListView)findViewById(R.id.listview);
	}
	
	private void setlistener(){
		playBtn.setOnClickListener(playBtnClick);
		prevBtn.setOnClickListener(prevBtnClick);
		nextBtn.setOnClickListener(nextBtnClick);
		loopBtn.setOnClickListener(loopBtnClick);
		listview.setOnItemClickListener(listItemClick);
		seekbar.setOnSeekBarChangeListener(seekbarChange);
		
		seekbar.setProgressDrawable(this.getResources().getDrawable(R.drawable.progressbar_color));
	}
	
	/**
	 * Linear search that compares the string form of each itemAbsPath with preload and returns the
	 * first matching index, or -1. For example, if the preload path sits third after sorting, the
	 * result is 2. It must run after sortByName so the index matches the saved playlist order.
	 */
	private int getPos(ArrayList<HashMap<String, Object>> payload, String preload){
		for(int i=0;i<payload.size();i++){
			HashMap<String, Object> res = payload.get(i);
			String compare_path = "" + res.get("itemAbsPath");
			
			if(preload.equals(compare_path)){
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Sets the comparator's sort type through a static call, using toSortType(0), then sorts
	 * payload in place. The sort type is set every time because it lives on the class rather than
	 * on this list.
	 */
	private void sortByName(ArrayList<HashMap<String, Object>> payload){
		FileInfoListComparator sorter = FileInfoListComparator.getComparator();
		SiteEnum.ListSortType sort = SiteEnum.toSortType(0);
		FileInfoListComparator.setSort(sort);
		Collections.sort(payload, sorter);

	}
	
	/**
	 * Writes path, text and type for each track, plus isPlaying false and the activity's remote
	 * flag, as one JSON array. The file name is the current time in milliseconds. As a side effect
	 * it sets playlist_name and playlist_path, which every later command sends to the service.
	 */
	private void saveToFile(ArrayList<HashMap<String, Object>> payload) throws JSONException, IOException{
		JSONArray array = new JSONArray();
		
		for(HashMap<String, Object> payloadItem : payload){
			JSONObject o = new JSONObject();
			o.put("itemAbsPath", payloadItem.get("itemAbsPath"));
			o.put("itemText", payloadItem.get("itemText"));
			o.put("itemType", payloadItem.get("itemType"));
			o.put("isPlaying", false);
			o.put("remote", remote);
			array.put(o);
		}
		
		File dir = new File(Environment.getExternalStorageDirectory() + "/.CyvaTo/");
		
		if(!dir.exists()){
			// mkdirs also creates any missing parent directories under external storage.
			dir.mkdirs();
		}
		
		String charset = "UTF-8";
		int buffer_size = 8192;
		Time t = new Time();
		t.setToNow();
		playlist_name = "" + t.toMillis(false);
		playlist_path = Environment.getExternalStorageDirectory() + "/.CyvaTo/" + playlist_name;
		File file = new File(playlist_path);
		
		// A file with the same millisecond name is replaced rather than appended to.
		if(file.exists()){
			file.delete();
		}
		
		FileOutputStream out = new FileOutputStream(playlist_path);
		try{
			OutputStreamWriter osw = new OutputStreamWriter(out, charset);
			BufferedWriter bw = new BufferedWriter(osw, buffer_size);   
	        String rawData = array.toString();
	        out.write(rawData.getBytes());
	        out.close();
	        bw.close();
		}
		finally{
			out.close();
		}
	}
	
	/**
	 * Reads the playlist file back into maps with the same five keys and logs each title. Any read
	 * or JSON error is only logged.
	 */
	private void test(){
		try{
			File file = new File(playlist_path);
			if(file.exists()){
				ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
				FileInputStream fis = new FileInputStream(playlist_path);
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader br = new BufferedReader(isr);
				
				String content = "";
				
				while(true){
					String line = br.readLine();
					
					if(line == null) break;
					// Lines are joined without separators. The file holds one JSON array written
					// as a single string, so nothing is lost.
					content = content + line;
				}
				
				br.close();
			
				String payload = content;
				
				JSONArray array = new JSONArray(payload);
				
				for(int i=0;i<array.length();i++){
					JSONObject object = array.getJSONObject(i);
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("itemAbsPath", object.get("itemAbsPath"));
					item.put("itemType", object.get("itemType"));
					item.put("itemText", object.get("itemText"));
					item.put("isPlaying", object.get("isPlaying"));
					item.put("remote", object.get("remote"));
					temp.add(item);
				}
				
				for(HashMap<String, Object> h : temp){
					String title = "" + h.get("itemText");
					Log.d(tag, "title = " + title);
				}
			}
		}
		catch(Exception e){
			Log.w(tag, "讀取清單列表失敗, " + e.getMessage());
		}
	}
	
	/**
	 * The adapter is built around the current list object, so this must run after list has been
	 * replaced by a task result.
	 */
	private void init() {
		adapter = new FolderPlayerAdapter(FolderPlayer.this, list);
		listview.setAdapter(adapter);
        adapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns true for HOME and BACK to consume them. Every other key goes to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_HOME) {     
			 Intent intent = new Intent();
			 intent.setAction(Intent.ACTION_MAIN);
			 intent.addCategory(Intent.CATEGORY_HOME);
			 startActivity(intent);
		} 
		else if(keyCode == KeyEvent.KEYCODE_BACK){
			
			// Playback is stopped with cmd 0 only when something is playing or paused, so leaving
			// does not leave the service playing this playlist.
			if(current_status == 1 || current_status == 2){
				command_sender(0);
			}
			
			finish();
		}
		else {
		      result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	private void toast(String text){
		Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Sends cmd together with the seek bar's current position as seek_time, the current playlist
	 * and current_position. Used for stop (0) and for the loop commands (6 and 7).
	 */
	private void command_sender(int cmd){
		int seek_time = seekbar.getProgress();
		
		Intent intent = new Intent();
		intent.putExtra("cmd", cmd);
		intent.putExtra("playlist_name", playlist_name);
		intent.putExtra("playlist_path", playlist_path);
		intent.putExtra("song_index", current_position);
		intent.putExtra("seek_time", seek_time);
		intent.setClass(FolderPlayer.this, FolderPlayerService.class);
		FolderPlayer.this.startService(intent);
	}
	
	private AdapterView.OnItemClickListener listItemClick = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// When the last track finishes, MyReceiver unregisters itself, so the same receiver
			// object is registered again before playback restarts.
			if(isCompleted == true){
				isCompleted = false;
				IntentFilter filter = new IntentFilter();
	            filter.addAction("android.intent.action.folder_player_progress");
				registerReceiver(receiver, filter);
			}
			
			@SuppressWarnings("unchecked")
			HashMap<String, Object> item = (HashMap<String, Object>)((Adapter)parent.getAdapter()).getItem(position);
			
			String s = "" + item.get("itemText");
			
			Intent intent = new Intent();
			intent.putExtra("cmd", 1);
			intent.putExtra("playlist_name", playlist_name);
			intent.putExtra("playlist_path", playlist_path);
			// The tapped row's position is sent, not current_position; the service's next
			// broadcast then updates current_position.
			intent.putExtra("song_index", position);
			intent.setClass(FolderPlayer.this, FolderPlayerService.class);
			FolderPlayer.this.startService(intent);
		}
		
	};
	
	private View.OnClickListener playBtnClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
			// Re-registers after completion but leaves isCompleted set, so the paused branch below
			// can use it to pick cmd 1.
			if(isCompleted == true){
				IntentFilter filter = new IntentFilter();
	            filter.addAction("android.intent.action.folder_player_progress");
				registerReceiver(receiver, filter);
			}
			
			// Status 1 sends cmd 2 and shows the play icon. Status 2 sends cmd 2 to resume and
			// shows the pause icon. Status 0 sends cmd 1 at current_position.
			if(current_status == 1){
				Intent intent = new Intent();
				intent.putExtra("cmd", 2);
				intent.putExtra("playlist_name", playlist_name);
				intent.putExtra("playlist_path", playlist_path);
				intent.putExtra("song_index", current_position);
				intent.setClass(FolderPlayer.this, FolderPlayerService.class);
				FolderPlayer.this.startService(intent);
				playBtn.setImageResource(R.drawable.playback_play_mini_selector);
			}
			else if(current_status == 2){
				Intent intent = new Intent();
				
				// After the playlist ended, cmd 1 starts the track at current_position again
				// instead of resuming with cmd 2.
				if(isCompleted == true){
					isCompleted = false;
					intent.putExtra("cmd", 1);
				}
				else{
					intent.putExtra("cmd", 2);
				}
				
				intent.putExtra("playlist_name", playlist_name);
				intent.putExtra("playlist_path", playlist_path);
				intent.putExtra("song_index", current_position);
				intent.setClass(FolderPlayer.this, FolderPlayerService.class);
				FolderPlayer.this.startService(intent);
				playBtn.setImageResource(R.drawable.playback_pause_mini_selector);
			}
			else if(current_status == 0){
				Intent intent = new Intent();
				intent.putExtra("cmd", 1);
				intent.putExtra("playlist_name", playlist_name);
				intent.putExtra("playlist_path", playlist_path);
				intent.putExtra("song_index", current_position);
				intent.setClass(FolderPlayer.this, FolderPlayerService.class);
				FolderPlayer.this.startService(intent);
			}
		}
		
	};
	
	private View.OnClickListener prevBtnClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// cmd 4 with the current index; the service chooses the neighbouring track and reports
			// it back in song_index.
			Intent intent = new Intent();
			intent.putExtra("cmd", 4);
			intent.putExtra("playlist_name", playlist_name);
			intent.putExtra("playlist_path", playlist_path);
			intent.putExtra("song_index", current_position);
			intent.setClass(FolderPlayer.this, FolderPlayerService.class);
			FolderPlayer.this.startService(intent);
		}
		
	};
	
	private View.OnClickListener nextBtnClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// cmd 3 with the current index; as with cmd 4, the new index arrives through
			// MyReceiver.
			Intent intent = new Intent();
			intent.putExtra("cmd", 3);
			intent.putExtra("playlist_name", playlist_name);
			intent.putExtra("playlist_path", playlist_path);
			intent.putExtra("song_index", current_position);
			intent.setClass(FolderPlayer.this, FolderPlayerService.class);
			FolderPlayer.this.startService(intent);
		}
		
	};
	
	private View.OnClickListener loopBtnClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
			// Flips the local flag and icon, then tells the service with cmd 6 (turning on) or cmd
			// 7 (turning off). MyReceiver later overwrites looping from "loop_all", so the
			// service's value prevails.
			if(looping == false){
				loopBtn.setImageResource(R.drawable.playback_loop_all_selector);
				command_sender(6);
				looping = true;
			}
			else{
				loopBtn.setImageResource(R.drawable.playback_loop_off_selector);
				command_sender(7);
				looping = false;
			}
		}
		
	};
	
	private SeekBar.OnSeekBarChangeListener seekbarChange = new SeekBar.OnSeekBarChangeListener(){

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
			// This also fires for every setProgress call from MyReceiver, so it keeps the play or
			// pause icon in step with current_status on each broadcast.
			if(current_status == 1){
				playBtn.setImageResource(R.drawable.playback_pause_mini_selector);
			}
			else{
				playBtn.setImageResource(R.drawable.playback_play_mini_selector);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
			// The bar's max is set to the track's total_time, so the progress is already a time in
			// the same unit the service reports.
			int seek_time = seekbar.getProgress();
			
			Intent intent = new Intent();
			intent.putExtra("cmd", 5);
			intent.putExtra("playlist_name", playlist_name);
			intent.putExtra("playlist_path", playlist_path);
			intent.putExtra("song_index", current_position);
			intent.putExtra("seek_time", seek_time);
			intent.setClass(FolderPlayer.this, FolderPlayerService.class);
			FolderPlayer.this.startService(intent);
		}
		
	};
	
	/**
	 * Applies one progress broadcast to the screen. Status and loop flag are read before the
	 * playlist check, so they change even for broadcasts about another playlist.
	 */
	private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            current_status = bundle.getInt("playback_status");
            looping = bundle.getBoolean("loop_all");
            String path = bundle.getString("playlist_path");
            
            if(!playlist_path.equals(path)) return;
            
            int percentage = bundle.getInt("progress");
            int pass = bundle.getInt("elapsed_time");
            int total = bundle.getInt("total_time");
            
            // Max is set before progress, so the new position is not clamped against the previous
            // track's length.
            seekbar.setMax(total);
            seekbar.setProgress(pass);
            
            String temp;
            // Milliseconds become m:ss with a zero-padded seconds part. For example, 65432 ms
            // gives 65 s, shown as "1:05", and 600000 ms gives "10:00". Minutes are not wrapped
            // into hours.
            int temp_time = pass / 1000;
            
            if((temp_time%60) < 10){
            	temp = (temp_time/60) + ":0" + (temp_time%60);
            }
            else{
            	temp = (temp_time/60) + ":" + (temp_time%60);
            }
            
            elapsed_time.setText(temp);
            
            temp_time = total / 1000;
            
            if((temp_time%60) < 10){
            	temp = (temp_time/60) + ":0" + (temp_time%60);
            }
            else{
            	temp = (temp_time/60) + ":" + (temp_time%60);
            }
            
            total_time.setText(temp);
	
            current_title = bundle.getString("song_title");
            track_title.setText(current_title);
            int song_index = bundle.getInt("song_index");
            
            if(song_index != current_position || (song_index == current_position)){
            	try{
            		
            		// Before a listing task finishes, adapter is null. The else branch then
            		// throws, and the catch below only logs it.
            		current_position = song_index;
	            	
	            	if(adapter != null && current_status == 1){
		            	adapter.set_index(current_position);
		            	adapter.playing(true);
		        		adapter.notifyDataSetChanged();
	            	}
	            	else{
	            		adapter.playing(false);
	            		adapter.notifyDataSetChanged();
	            	}
            	}
            	catch(Exception e){
            		Log.w(tag, "something wrong when setting playing icon, " + e.getMessage());
            	}
            }
            
            Log.i("AAA", "current status: " + current_status);
            Log.i("AAA", "current position: " + current_position);
            Log.i("AAA", "list size: " + list.size());
            Log.i("AAA", "pass: " + pass + " total: " + total);
            
            // Treats the last track as finished once fewer than 500 ms remain. For example, with 3
            // tracks, index 2 and total 180000, a pass of 179700 leaves 300 and triggers this. It
            // forces paused status, marks isCompleted and unregisters, so no further updates
            // arrive until the play button or a list tap registers again.
            if(current_position == list.size()-1 && (total-pass) < 500 && !looping){
            	Log.i("AAA", "最後一首歌且不循環，停下來");
            	elapsed_time.setText(temp);
            	current_status = 2; // pause play folder player
            	adapter.playing(false);
        		adapter.notifyDataSetChanged();
            	playBtn.setImageResource(R.drawable.playback_play_mini_selector);
            	isCompleted = true;
            	unregisterReceiver(receiver);
            }
            
            if(current_status == 1){
            	
            	// animate_status remembers the last state, so the bars are started or stopped only
            	// when the status changes, not on every broadcast.
            	if(animate_status == false){
	            	animate_status = true;
	            	
	            	animate(bar1.getBackground(), animate_status);
	            	animate(bar2.getBackground(), animate_status);
	            	animate(bar3.getBackground(), animate_status);
	            	animate(bar4.getBackground(), animate_status);
	            	animate(bar5.getBackground(), animate_status);
            	}
            }
            else{
            	
            	if(animate_status == true){
            		animate_status = false;
					
					animate(bar1.getBackground(), animate_status);
	            	animate(bar2.getBackground(), animate_status);
	            	animate(bar3.getBackground(), animate_status);
	            	animate(bar4.getBackground(), animate_status);
	            	animate(bar5.getBackground(), animate_status);
            	}
            }
        }
    }

	@Override
	public void onPause() {
		super.onPause();
		
		try{
			// This throws when the receiver is already unregistered, for example after the
			// end-of-playlist path. The exception is only logged.
			unregisterReceiver(receiver);
			receiver = null;
		}
		catch(Exception e){
			Log.w(tag, "取消註冊監聽器失敗, " + e.getMessage());
		}
		
		// Unless change is set, the lock pass is cleared and the page is marked as left. The next
		// onResume then sends the user to SecurityNo.
		if(change == true){
			stillInThisPage = false;
		}
		else{
			MPortalMain.checkDevicePass = false;
			stillInThisPage = true;
		}
	}

	private Handler update_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	/**
	 * Always creates a new receiver. Callers only invoke it from onCreate or when receiver is
	 * null, so two registrations do not stack.
	 */
	private void reg(){
		receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.folder_player_progress");
		registerReceiver(receiver, filter);
		Log.d(tag, "註冊監聽器");
	}
	
	/**
	 * Set by MyReceiver when the last track ends; read by the play button and list taps to
	 * re-register and to restart with cmd 1.
	 */
	private boolean isCompleted = false;
	
	/**
	 * Logs in to WebDAV and lists the folder in the background. It keeps only non-directory .mp3
	 * entries, then sorts them, locates the preload path and saves the playlist. On the UI thread
	 * it shows the list and starts the preload track if one was found.
	 */
	class GetList extends AsyncTask<String, String, String>{

		ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();
		/**
		 * Set to -1 if login fails or an exception occurs, as well as when getPos does not find
		 * the path.
		 */
		int preload_index = 0;
		
		@Override
	    protected void onPreExecute() {
			waitDialog = ProgressDialog.show(FolderPlayer.this, "",
					FolderPlayer.this.getString(R.string.dialog_in_progress));
	    }
		
		@Override
		protected String doInBackground(String... arg) {
			
			String folder_path = arg[0];
			String preload = arg[1];
			
			try{
				WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
				boolean login_status = mani.login();
				
				if(login_status == true){
					ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
					temp = mani.list(folder_path, CyvaToEnv.CYVATO_LOCAL_DIR).getFileInfoListByMap();
					Log.d(tag, "共 " + list.size() + " 項");
					Log.v(tag, "---");
					
					for(HashMap<String, Object> res : temp){
						String title = "" + res.get("itemText");
						
						// A directory is marked by an itemType whose string form is "true"; any
						// other value, null included, parses as false.
						boolean isDir = Boolean.parseBoolean("" + res.get("itemType"));
						
						if(isDir == true){
							continue;
						}
						
						// The extension is lower-cased first, so "Song.MP3" is kept as well.
						String ext = FileUtils.getExtension(title).toLowerCase();
						
						Log.v(tag, "title = " + title);
						
						if("mp3".equals(ext)){
							HashMap<String, Object> item = new HashMap<String, Object>();
							item.put("itemAbsPath", res.get("itemAbsPath"));
							item.put("itemText", res.get("itemText"));
							item.put("itemType", res.get("itemType"));
							item.put("isPlaying", false);
							// Each entry copies only the keys that saveToFile writes, plus the
							// remote flag.
							item.put("remote", remote);
							payload.add(item);
						}
					}
					
					Log.v(tag, "---");
					// sort list
					sortByName(payload);
					
					preload_index = getPos(payload, preload);
					
					// save to file
					saveToFile(payload);
				}
				else{
					Log.w(tag, "登入失敗");
					preload_index = -1;
				}
			}
			catch(Exception e){
				Log.w(tag, "取得列表失敗, " + e.getMessage());
				preload_index = -1;
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			
			if(waitDialog != null && waitDialog.isShowing()){
				waitDialog.dismiss();
			}
			
			// payload is filled on the worker thread but only read here, after doInBackground has
			// returned.
			list = payload;
			init();
			
			Log.d(tag, "preload index = " + preload_index);
			
			// -1 means the preload path was not in the folder, so nothing starts automatically.
			// Otherwise cmd 1 is sent with the playlist path that saveToFile just set.
			if(preload_index != -1){
				Intent intent = new Intent();
				intent.putExtra("cmd", 1);
				intent.putExtra("playlist_name", playlist_name);
				intent.putExtra("playlist_path", playlist_path);
				intent.putExtra("song_index", preload_index);
				intent.setClass(FolderPlayer.this, FolderPlayerService.class);
				FolderPlayer.this.startService(intent);
			}
		}
	}
	
	/**
	 * Local counterpart of GetList. It reads the folder with File.listFiles and adds size, time,
	 * icon and parent keys to each entry, of which saveToFile keeps only path, text and type.
	 */
	class GetLocalList extends AsyncTask<String, String, String>{

		ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();
		int preload_index = 0;
		
		@Override
	    public void onPreExecute() {
			waitDialog = ProgressDialog.show(FolderPlayer.this, "",
					FolderPlayer.this.getString(R.string.dialog_in_progress));
		}
		
		@Override
		protected String doInBackground(String... arg) {
			try{
				
				String folder_path = arg[0];
				String preload = arg[1];
				
				File f = new File(folder_path);
				// listFiles returns null when the path is not a readable directory. The loop then
				// throws, the catch logs it, and payload stays empty.
				File[] files = f.listFiles();
				
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					
					HashMap<String, Object> res = new HashMap<String, Object>();

					String ext = "";
					
					if (file.isDirectory()) {
						res.put("itemTime", UnitUtils.convertTime(file.lastModified()));
						res.put("itemFileImage", String.valueOf(R.drawable.folder_blue));
						res.put("itemType", true);
						res.put("itemAbsPath", file.getPath());
						res.put("itemPath", file.getParent());
						res.put("itemText", file.getName());
						
						res.put("itemListCheckBox", "");
					} else {
						ext = FileUtils.getExtension(file.getName()).toLowerCase();
						res.put("itemSize", UnitUtils.convertUnit(file.length()));
						res.put("itemTime", UnitUtils.convertTime(file.lastModified()));
						res.put("itemFileImage", String.valueOf(IconParser.file_Icon(ext)));
						res.put("itemType", false);
						res.put("itemAbsPath", file.getPath());
						res.put("itemPath", file.getParent());
						res.put("itemText", file.getName());
						
						res.put("itemListCheckBox", "");
					}
					
					
					// Directories keep ext as "", so only files with an mp3 extension reach the
					// playlist.
					if("mp3".equals(ext)){
						payload.add(res);
					}
				}
				
				// sort list
				sortByName(payload);
				
				preload_index = getPos(payload, preload);
				
				// save to file
				saveToFile(payload);
			}
			catch(Exception e){
				Log.w(tag, "取得本地列表失敗, " + e.getMessage());
				preload_index = -1;
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			
			if(waitDialog != null && waitDialog.isShowing()){
				waitDialog.dismiss();
			}
			
			list = payload;
			init();
			
			Log.d(tag, "preload index = " + preload_index);
			
			if(preload_index != -1){
				Intent intent = new Intent();
				intent.putExtra("cmd", 1);
				intent.putExtra("playlist_name", playlist_name);
				intent.putExtra("playlist_path", playlist_path);
				intent.putExtra("song_index", preload_index);
				intent.setClass(FolderPlayer.this, FolderPlayerService.class);
				FolderPlayer.this.startService(intent);
			}
		}
	}
	
	/**
	 * Each bar's background is cast to AnimationDrawable, so it must be an animation drawable, or
	 * a ClassCastException is thrown here.
	 */
	private void animate(Object background, boolean status){
		AnimationDrawable anim = (AnimationDrawable)background;
    	
    	if(status){
    		anim.start();
    	}
    	else{
    		anim.stop();
    	}
	}
}
