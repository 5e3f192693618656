/*
 * Plays a playlist of audio items, either local files or server streams, in a background service
 * that is driven by command intents. onStartCommand reads a command code and other fields from the
 * intent extras, loads the playlist JSON file through getSongs and calls playMusic. playMusic
 * prepares a local file on the calling thread, or hands a stream to the RemotePlay task for
 * asynchronous preparation. onPrepared starts playback and launches the run loop, which broadcasts
 * progress every half second, while onCompletion advances through the list. All of these share
 * song_list, song_index, current_status, the loop flag and the static mMediaPlayer.
 */
package com.cyvato.school.tcpa.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyvato.school.tcpa.api.MediaAPI;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.music.FolderPlayerCMD;
import com.cyvato.school.tcpa.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FolderPlayerService extends Service implements Runnable, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener{
		/**
		 * Static, so a later onCreate can release a player left by an earlier instance; it is set
		 * to null in onDestroy, which also ends the loop in run.
		 */
		public static MediaPlayer mMediaPlayer = null;
		
		String playlist_path = "", playlist_name = "";
		/**
		 * Position in song_list of the current item; next and previous wrap around the ends, and
		 * onCompletion either wraps or stops at the last item.
		 */
		int song_index = 0;
		String song_title = "";
		ArrayList<HashMap<String, Object>> song_list = new ArrayList<HashMap<String, Object>>();
		ArrayList<String> title_list = new ArrayList<String>();
		boolean LoopEntireList = false;
		// 0 = stop, 1 = play, 2 = pause
		int current_status = 0;
		/**
		 * Set while the progress thread from run is alive, so onPrepared starts a new thread only
		 * when none is running.
		 */
		boolean running = false;
		/**
		 * When true, the next broadcast from run carries an update extra and the flag is cleared.
		 */
		boolean update = false;
		/**
		 * True from a play command or an onCompletion advance until onPrepared starts the new
		 * track; while it is set, run does not read position or duration from the player.
		 */
		boolean switching_songs = false;
		/**
		 * Command codes as handled below: 0 stop, 1 play, 2 pause or resume, 3 next, 4 previous, 5
		 * seek, 6 loop on, 7 loop off.
		 */
		int cmd = 0;
		int seek_time = 0; // millisecond
		
		AudioManager mAudioManager = null;
		/** The stream task started last; only it may retry its preparation. */
		volatile RemotePlay remote_task = null;
				
		String tag = "FolderPlayerService";
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
		
		@Override
		public void onCreate() {
			Log.i(tag, "onCreate");
			super.onCreate();
			if(mMediaPlayer != null){
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.requestAudioFocus(
				mAudioFocusListener, 
				AudioManager.STREAM_MUSIC, 
				AudioManager.AUDIOFOCUS_GAIN
			);
		}
		
		@Override
		public void onDestroy() {
			// Setting the player to null also makes the run loop exit at its next check.
			super.onDestroy();
			if(mAudioManager != null){
				mAudioManager.abandonAudioFocus(mAudioFocusListener);
				Log.i(tag, "audio focus abandoned");
			}
			if(mMediaPlayer != null){
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			Log.w(tag, "FolderPlayerService onDestroy");
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			try{
				Bundle bundle = intent.getExtras();
				if(!"".equals(bundle)){
					cmd = bundle.getInt("cmd");
					Log.d(tag, "cmd = " + FolderPlayerCMD.trans(cmd));
					String new_playlist_name = bundle.getString("playlist_name");
					String new_playlist_path = bundle.getString("playlist_path");
					int new_song_index = bundle.getInt("song_index");
					seek_time = bundle.getInt("seek_time");
					
					// Play reloads the playlist from the given path and starts the item at the
					// given index; an index outside the list throws inside the inner try and is
					// only logged.
					if(cmd == 1){ // play
						// Set before stopping, so that run does not read position while the player
						// is being reset.
						switching_songs = true;
						if(mMediaPlayer.isPlaying()){
							mMediaPlayer.stop();
						}
						
						playlist_name = new_playlist_name;
						playlist_path = new_playlist_path;
						song_index = new_song_index;
						song_list = getSongs();
						
						current_status = cmd;
						
						try{
							String path = ("" + song_list.get(song_index).get("itemAbsPath"));
							Log.d(tag, "play: " + path);
							
							boolean remote = Boolean.parseBoolean(
								"" + song_list.get(song_index).get("remote"));
							playMusic(path, remote);
						}catch(Exception e){
							Log.w(tag, "cmd: play failed, " + e.getMessage());
						}
					}else if(cmd == 0){ // stop
						current_status = cmd;
						mMediaPlayer.stop();
					}else if(cmd == 3){ // play next
						if(mMediaPlayer.isPlaying()){
							mMediaPlayer.stop();
							mMediaPlayer.reset();
							Log.d(tag, "stop first");
						}
						int next_index = song_index + 1;
						// Wraps to the first item: with 5 items, index 4 becomes 0.
						if(next_index >= song_list.size()) next_index = 0;
						song_index = next_index;
						
						try{
							String path = ("" + song_list.get(song_index).get("itemAbsPath"));
							Log.d(tag, "play: " + path);
							
							current_status = 1;
							boolean remote = Boolean.parseBoolean("" + song_list.get(song_index).get("remote"));
							playMusic(path, remote);
						}catch(Exception e){
							Log.w(tag, "cmd play next failed, error : " + e.getMessage());
						}
						
					}else if(cmd == 4){ // play previous
						if(mMediaPlayer.isPlaying()){
							mMediaPlayer.stop();
							mMediaPlayer.reset();
							Log.d(tag, "stop first");
						}						
						
						int prev_index = song_index - 1;
						// Wraps to the last item: with 5 items, index 0 becomes 4; on an empty
						// list this gives -1, and the get below throws and is caught.
						if(prev_index < 0) prev_index = song_list.size() - 1;
						song_index = prev_index;
						
						try{
							String path = ("" + song_list.get(song_index).get("itemAbsPath"));
							Log.d(tag, "play: " + path);
							
							current_status = 1;
							boolean remote = Boolean.parseBoolean("" + song_list.get(song_index).get("remote"));
							playMusic(path, remote);
						}catch(Exception e){
							Log.w(tag, "cmd play prev failed, error : " + e.getMessage());
						}
					}else if(cmd == 2){ // pause / resume
						// Pauses on the player's actual state and resumes only from a paused
						// status, so a stopped player is not started.
						if(mMediaPlayer.isPlaying()){
							current_status = 2;
							mMediaPlayer.pause();
						}else if(current_status == 2){
							current_status = 1;
							mMediaPlayer.start();
						}
					}else if(cmd == 5){ // seek
						// Seeks only while playing or paused; seek_time is in milliseconds.
						if(current_status == 1
							|| current_status == 2
						){
							Log.i(tag, "seek to " + seek_time);
							try{
								mMediaPlayer.seekTo(seek_time);
							}catch(Exception e){
								Log.w(tag, "seek failed, " + e.getMessage());
							}
						}
					}else if(cmd == 6){ // loop entire list
						// Read by onCompletion to decide whether the last item wraps to the first.
						LoopEntireList = true;
					}else if(cmd == 7){ // don't loop
						LoopEntireList = false;
					}
				}
			}catch(Exception e){
				Log.w(tag, "service get bundle failed, " + e.getMessage());
			}			
			return super.onStartCommand(intent, flags, startId);
		}
		
		/**
		 * Reads the whole file as one JSON array and copies five fields of each object into a map.
		 * Lines are joined without separators. A missing file gives an empty list, and a parse
		 * error or a missing key stops reading and returns the items built so far.
		 */
		private ArrayList<HashMap<String, Object>> getSongs(){
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			ArrayList<String> titles = new ArrayList<String>();
			String content = "", line = "";

			// read content from playlist_path
			try{
				File file = new File(playlist_path);
				if(file.exists()){
					FileInputStream fis = new FileInputStream(playlist_path);
					InputStreamReader isr = new InputStreamReader(fis);
					BufferedReader br = new BufferedReader(isr);
					while((line = br.readLine()) != null){
						content += line;
					}
					br.close();
					
					JSONArray array = new JSONArray(content);
					HashMap<String, Object> item;
					JSONObject object;
					
					for(int i = 0; i < array.length(); i++){
						object = array.getJSONObject(i);
						item = new HashMap<String, Object>();
						item.put("itemAbsPath", object.get("itemAbsPath"));
						item.put("itemType", object.get("itemType"));
						item.put("itemText", object.get("itemText"));
						item.put("isPlaying", object.get("isPlaying"));
						item.put("remote", object.get("remote"));
						
						list.add(item);
						titles.add("" + object.get("itemText"));						
					}
				}
			}catch(Exception e){
				Log.w(tag, "" + e.getMessage());
			}
			
			return list;
		}
				
		@Override
		public void run() {
			int total = 1;
			int CurrentPosition = 0;
			int count = 1;
			
			while(mMediaPlayer != null && CurrentPosition < total){
				count = (count + 1) % 2;
				
				running = true;
				try{
					Thread.sleep(500);
					// Position and duration are read only while actually playing and not
					// switching, so a paused or preparing player keeps the last values.
					if(mMediaPlayer != null && current_status == 1 && !switching_songs && mMediaPlayer.isPlaying()){
						CurrentPosition = mMediaPlayer.getCurrentPosition();
						total = mMediaPlayer.getDuration();
					}
				}catch(Exception e){
					Log.w(tag, "update failed");
					Log.w(tag, "error : " + e.getMessage());
				}
				
				Intent intent = new Intent();
				intent.putExtra("progress", CurrentPosition);
				intent.putExtra("elapsed_time", CurrentPosition);
				intent.putExtra("total_time", total);
				intent.putExtra("song_index", song_index);
				intent.putExtra("song_title", song_title);
				intent.putExtra("playback_status", current_status);
				intent.putExtra("loop_all", LoopEntireList);
				intent.putExtra("playlist_path", playlist_path);
				
				if(update){
					intent.putExtra("update", update);
					update = false;
				}
				// Receivers listen for this action to update their progress display.
				intent.setAction("android.intent.action.folder_player_progress");
				sendBroadcast(intent);
			}
			running = false;
		}
		
		/**
		 * Background task that takes the item path, the server directory and the file name, asks
		 * MediaAPI for a stream URL for the current user and prepares the shared player
		 * asynchronously; onPrepared then starts it.
		 */
		class RemotePlay extends AsyncTask<String, String, String>
		{
			String path = "";
			String dir_path = "", filename = "";
			String remote_path = "";
			
			@Override
			protected String doInBackground(String ... arg) {
				path = arg[0];
				dir_path = arg[1];
				filename = arg[2];
				
				remote_path = MediaAPI.getInstance().getAudioStreamUrl(CyvaToSiteInfo.USERNAME, dir_path, filename);

				Log.d(tag, "remote path = " + remote_path);
				
				mMediaPlayer.reset();
				
				try{
					mMediaPlayer.setDataSource(remote_path);					
				}catch(IllegalArgumentException e){
					e.printStackTrace();
				}catch(SecurityException e){
					e.printStackTrace();
				}catch(IllegalStateException e){
					e.printStackTrace();
				}catch(IOException e){
					e.printStackTrace();
				}
				
				try{
					mMediaPlayer.prepareAsync();
					// The retry resets the player and prepares the same URL again, once, only if
					// the status is still play and no later stream task was started.
					Thread.sleep(2000);
					
					// 如果在switch song後過兩秒還沒開始播放, 再試一次
					if(remote_task == this
						&& current_status == 1 
						&& !mMediaPlayer.isPlaying()
					){
						Log.d(tag, "prepare twice");
						mMediaPlayer.reset();
						mMediaPlayer.setDataSource(remote_path);
						mMediaPlayer.prepareAsync();
					}
				}catch(IllegalStateException e){
					e.printStackTrace();
				}catch(Exception e){
					Log.w(tag, "" + e.getMessage());
				}
				
				return null;
			}
			
			@Override
			public void onPostExecute(String result){
				try{					
					String title = FileUtils.getName(path);
					Log.v(tag, "正在播放 : " + title);
					song_title = title;
				}catch(Exception k){
					try{
						Log.w(tag, "讀取標題失敗, " + k.getMessage());
					}catch(Exception e){
						Log.w(tag, "播放失敗, " + e.getMessage());
					}
				}
			}
		}
		
		/**
		 * Returns false only for failures seen right away: a missing local file, a failed local
		 * prepare, or an error while splitting a remote path. A remote item returns true as soon
		 * as its task is queued, even if streaming fails later.
		 */
		private boolean playMusic(String path, boolean remote){
			boolean success = true;
			
			if(remote){
				Log.d(tag, "remote");
				try{					
					String filename = new File(path).getName();
					// Directory for the stream request, made by removing the CYVATO_URL prefix and
					// the file name; for a path made of that prefix followed by /music/a.mp3, this
					// gives /music/. String.replace removes every occurrence of the file name.
					String dir_path = path.replace(CyvaToEnv.CYVATO_URL, "").replace(filename, "");
					
					RemotePlay task = new RemotePlay();
					remote_task = task;
					// The thread pool executor keeps the two-second wait in RemotePlay from
					// holding up tasks on the serial executor.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path, dir_path, filename);
				}catch(Exception e){
					Log.w(tag, "播放失敗, " + e.getMessage());
					success = false;
				}
			}else{
				File file = new File(path);
				if(file.exists()){
					try{
						mMediaPlayer.reset();
						mMediaPlayer.setDataSource(path);
						// Prepared synchronously on the calling thread, unlike remote items.
						mMediaPlayer.prepare();
						try{					
							String title = FileUtils.getName(path);
							Log.v(tag, "正在播放 : " + title);
							song_title = title;
						}catch(Exception k){
							Log.w(tag, "讀取標題失敗, " + k.getMessage());
						}
					}catch(Exception e){
						Log.w(tag, "播放失敗, " + e.getMessage());
						success = false;
					}
				}else{
					Log.w(tag, "無法播放, 檔案不存在");
					success = false;
				}
			}
			
			return success;
		}
		
		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.i(tag, "prepared ok");
			try{
				mMediaPlayer.start();
				switching_songs = false;
				if(!running){
					new Thread(this).start();
					running = true;
				}
			}catch(Exception e){
				Log.w(tag, "播放失敗, " + e.getMessage());
			}
		}
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d(tag, "complete");
			
			if(current_status == 0){
				Log.d(tag, "停止");
				Log.w(tag, "due to time = " + mMediaPlayer.getCurrentPosition());
			}else{
				boolean result = false; // play music
				int fail_time = 0;
				
				if(song_index + 1 == song_list.size() && LoopEntireList){
					song_index = -1;
				}else{
					Log.d(tag, "index = " + song_index + ", loop: " + LoopEntireList);
					if(song_index + 1 == song_list.size()){
						cmd = 0;
						current_status = cmd;
						mMediaPlayer.stop();
					}
				}
				// fail_time counts failures in a row, and the break ends the loop after as many
				// failures as the list has items.
				while(!result && song_index + 1 < song_list.size()){
					switching_songs = true;
					Log.w(tag, "current = " + song_index);
					song_index += 1;
					if(LoopEntireList && song_index >= song_list.size()){
						song_index = 0;
					}
					
					Log.d(tag, "index = " + song_index);
					
					String path = ("" + song_list.get(song_index).get("itemAbsPath"));
					Log.d(tag, "play: " + path);
					boolean remote = Boolean.parseBoolean("" + song_list.get(song_index).get("remote"));
					result = playMusic(path, remote);
					Log.i(tag, "continue play " + song_index + " result:" + result);
					if(!result){
						fail_time++;
					}else{
						fail_time = 0;
					}
					if(fail_time == song_list.size()){
						break;
					}
				}
			}
		}
		
		/**
		 * Pauses on every kind of focus loss, ducking included, and marks the status as paused;
		 * regaining focus does not resume playback.
		 */
		private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener(){
			@Override
			public void onAudioFocusChange(int focusChange) {
				switch(focusChange){
					case AudioManager.AUDIOFOCUS_GAIN:
						Log.i(tag, "audio focus gain");
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						if(tm != null && tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK){
						}
						break;
					case AudioManager.AUDIOFOCUS_LOSS:
						Log.i(tag, "loss audio focus");
						if(mMediaPlayer.isPlaying()){
							mMediaPlayer.pause();
							current_status = 2;
						}
						break;
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
						Log.i(tag, "loss audio focus transient");
						if(mMediaPlayer.isPlaying()){
							mMediaPlayer.pause();
							current_status = 2;
						}
						break;
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
						Log.i(tag, "loss audio focus transient can dock");
						if(mMediaPlayer.isPlaying()){
							mMediaPlayer.pause();
							current_status = 2;
						}
						break;
				}
			}
		};
		
		/**
		 * Loads the loop setting from private preferences under pref_music_loop, with false as the
		 * default.
		 */
		private void read_pref(){
			SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
			LoopEntireList = pref.getBoolean("pref_music_loop", false);
		}
}
