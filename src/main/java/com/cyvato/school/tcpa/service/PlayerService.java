/*
 * Plays the songs of an M3U playlist (see M3Uparser) in a background service driven by command
 * intents, in the way FolderPlayerService plays a folder. Each intent carries "cmd", the playlist
 * name and path, "song_index" and, for a seek, "seek_time". A song plays from its local copy under
 * ABOX_PLAYLIST/<playlist name> when that exists, or else is streamed through MediaAPI.
 * PLAYER_DOWNLOAD fetches the missing local copies, first asking the user through an "asking"
 * broadcast when on mobile data with the transmission alert on. Progress and state are broadcast
 * on CyvaToEnv.FILTER_PLAYER every half second.
 */
package com.cyvato.school.tcpa.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.cyvato.school.tcpa.M3Uparser;
import com.cyvato.school.tcpa.api.MediaAPI;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class PlayerService extends Service implements Runnable, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	/** Commands 0-7 have the same codes as FolderPlayerCMD. */
	public static final int PLAYER_STOP = 0;
	public static final int PLAYER_PLAY = 1;
	/** Pauses a playing song and resumes a paused one. */
	public static final int PLAYER_PAUSE = 2;
	public static final int PLAYER_NEXT = 3;
	public static final int PLAYER_PREVIOUS = 4;
	public static final int PLAYER_SEEK = 5;
	public static final int PLAYER_LOOPALL = 6;
	public static final int PLAYER_NONLOOP = 7;
	/**
	 * Plays the remembered song of the remembered playlist again. A playlist path in the intent
	 * that names another existing file replaces the remembered one, starting at "song_index";
	 * the "dummy" path the main screens send keeps it.
	 */
	public static final int PLAYER_RESTORE = 8;
	/** The last song has ended without looping: stop, and start from the first song next time. */
	public static final int PLAYER_ENDPLAY = 9;
	public static final int PLAYER_DOWNLOAD = 10;
	public static final int PLAYER_ALLOW_DOWNLOAD = 11;
	public static final int PLAYER_DENY_DOWNLOAD = 12;
	/** Sent before a playlist is renamed or deleted: no further song is downloaded. */
	public static final int PLAYER_RENAME_BREAK = 13;

	private static final String tag = "PlayerService";

	/** Set to null in onDestroy, which also ends the loop in run. */
	public static MediaPlayer mMediaPlayer = null;

	/**
	 * The songs of the current playlist, each with "Title" and "Path" (the URL or local path as
	 * written in the file). Songs with an empty title are left out, as the playlist screens do, so
	 * song_index matches their row positions.
	 */
	public static ArrayList<HashMap<String, Object>> song_list = new ArrayList<HashMap<String, Object>>();
	/** Static, so that a RESTORE after the service was recreated still finds the last playlist. */
	private static String playlist_path = "", playlist_name = "";
	private static int song_index = 0;

	private String song_title = "";
	private boolean LoopEntireList = false;
	private int current_status = PLAYER_STOP;
	private int elapsed = 0, total = 0;
	/** True while the run loop is alive. */
	private boolean running = false;
	/** While set, run does not read position or duration from the player. */
	private boolean switching_songs = false;
	/** Counts the songs started by play; a stream lookup for an older one is dropped. */
	private int play_generation = 0;
	/** One-shot flags: the next broadcast carries them and clears them. */
	private boolean update = false, asking = false;

	private boolean downloading = false, break_download = false;
	/** The playlist whose download waits for the user's answer; "" when none waits. */
	private String asked_name = "", asked_path = "";

	private AudioManager mAudioManager = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnPreparedListener(this);
		LoopEntireList = getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("pref_music_loop", false);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mAudioManager.abandonAudioFocus(mAudioFocusListener);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			Bundle bundle = intent.getExtras();
			int cmd = bundle.getInt("cmd");
			String new_name = bundle.getString("playlist_name");
			String new_path = bundle.getString("playlist_path");
			int new_index = bundle.getInt("song_index");
			Log.d(tag, "cmd = " + cmd);

			switch (cmd) {
			case PLAYER_PLAY:
				load(new_name, new_path, new_index);
				play();
				break;
			case PLAYER_RESTORE:
				if (new File(new_path).exists() && (!new_path.equals(playlist_path) || song_list.isEmpty())) {
					load(new_name, new_path, new_index);
				}
				play();
				break;
			case PLAYER_STOP:
			case PLAYER_ENDPLAY:
				if (current_status != PLAYER_STOP) {
					current_status = PLAYER_STOP;
					mMediaPlayer.stop();
				}
				if (cmd == PLAYER_ENDPLAY) {
					song_index = 0;
				}
				break;
			case PLAYER_NEXT:
				// Wraps at both ends: with 5 songs, next of 4 is 0 and previous of 0 is 4.
				song_index = song_index + 1 >= song_list.size() ? 0 : song_index + 1;
				play();
				break;
			case PLAYER_PREVIOUS:
				song_index = song_index - 1 < 0 ? song_list.size() - 1 : song_index - 1;
				play();
				break;
			case PLAYER_PAUSE:
				if (mMediaPlayer.isPlaying()) {
					current_status = PLAYER_PAUSE;
					mMediaPlayer.pause();
				} else if (current_status == PLAYER_PAUSE) {
					current_status = PLAYER_PLAY;
					mMediaPlayer.start();
				}
				break;
			case PLAYER_SEEK:
				if (current_status == PLAYER_PLAY || current_status == PLAYER_PAUSE) {
					mMediaPlayer.seekTo(bundle.getInt("seek_time"));
				}
				break;
			case PLAYER_LOOPALL:
				LoopEntireList = true;
				break;
			case PLAYER_NONLOOP:
				LoopEntireList = false;
				break;
			case PLAYER_DOWNLOAD:
				if (!downloading) {
					if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && onMobileData()) {
						asked_name = new_name;
						asked_path = new_path;
						asking = true;
						startReporting();
					} else {
						download(new_name, new_path);
					}
				}
				break;
			case PLAYER_ALLOW_DOWNLOAD:
				if (!"".equals(asked_path) && !downloading) {
					download(asked_name, asked_path);
				}
				asked_name = asked_path = "";
				break;
			case PLAYER_DENY_DOWNLOAD:
				asked_name = asked_path = "";
				break;
			case PLAYER_RENAME_BREAK:
				break_download = true;
				break;
			}
		} catch (Exception e) {
			Log.w(tag, "command failed, " + e.getMessage());
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/** Stops the player and reads the playlist file, whose songs replace song_list. */
	private void load(String name, String path, int index) {
		switching_songs = true;
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		playlist_name = name;
		playlist_path = path;
		song_index = index;
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		try {
			M3Uparser.M3UHolder mh = new M3Uparser().parseFile(new File(path));
			for (int i = 0; i < mh.getSize(); i++) {
				if (!"".equals(mh.getName(i))) {
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("Title", mh.getName(i));
					item.put("Path", mh.getUrl(i));
					list.add(item);
				}
			}
		} catch (Exception e) {
			Log.w(tag, "reading " + path + " failed, " + e.getMessage());
		}
		song_list = list;
	}

	/** Starts the song at song_index; when there is none, or it fails at once, the status is stop. */
	private boolean play() {
		switching_songs = true;
		try {
			String path = "" + song_list.get(song_index).get("Path");
			song_title = "" + song_list.get(song_index).get("Title");
			current_status = PLAYER_PLAY;
			File local = new File(path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.ABOX_PLAYLIST + playlist_name));
			synchronized (this) {
				play_generation++;
				mMediaPlayer.reset();
			}
			if (local.exists()) {
				// A local copy is prepared on this thread; onPrepared then starts it.
				mMediaPlayer.setDataSource(local.getPath());
				mMediaPlayer.prepare();
			} else {
				// For CYVATO_URL + "/music/a.mp3" the folder is "/music/" and the file "a.mp3".
				String filename = new File(path).getName();
				String dir_path = path.replace(CyvaToEnv.CYVATO_URL, "").replace(filename, "");
				new RemotePlay().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dir_path, filename);
			}
			return true;
		} catch (Exception e) {
			Log.w(tag, "play failed, " + e.getMessage());
			current_status = PLAYER_STOP;
			return false;
		}
	}

	/** Asks MediaAPI for the stream URL of the current user's file and prepares the player on it. */
	class RemotePlay extends AsyncTask<String, String, String> {
		private final int generation = play_generation;

		@Override
		protected String doInBackground(String... arg) {
			String remote_path = MediaAPI.getInstance().getAudioStreamUrl(CyvaToSiteInfo.USERNAME, arg[0], arg[1]);
			Log.d(tag, "remote path = " + remote_path);
			synchronized (PlayerService.this) {
				if (generation != play_generation) {
					return null;
				}
				try {
					mMediaPlayer.setDataSource(remote_path);
					mMediaPlayer.prepareAsync();
				} catch (Exception e) {
					Log.w(tag, "stream failed, " + e.getMessage());
					current_status = PLAYER_STOP;
					switching_songs = false;
					startReporting();
				}
			}
			return null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A stream stopped while it was still being prepared is not started.
		if (current_status == PLAYER_PLAY) {
			mMediaPlayer.start();
		}
		switching_songs = false;
		startReporting();
	}

	/**
	 * Moves on to the next song that can be played; after the last song it wraps only when looping.
	 * A song that fails at once is skipped, at most once round the list.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (current_status == PLAYER_STOP) {
			return;
		}
		for (int tries = 0; tries < song_list.size(); tries++) {
			if (song_index + 1 >= song_list.size()) {
				if (!LoopEntireList) {
					break;
				}
				song_index = -1;
			}
			song_index++;
			if (play()) {
				return;
			}
		}
		current_status = PLAYER_STOP;
	}

	private synchronized void startReporting() {
		if (!running) {
			running = true;
			new Thread(this).start();
		}
	}

	/** Broadcasts the state every half second while a song is playing or paused, or news waits. */
	@Override
	public void run() {
		while (mMediaPlayer != null) {
			try {
				Thread.sleep(500);
				if (current_status == PLAYER_PLAY && !switching_songs && mMediaPlayer.isPlaying()) {
					elapsed = mMediaPlayer.getCurrentPosition();
					total = mMediaPlayer.getDuration();
				}
			} catch (Exception e) {
				Log.w(tag, "update failed, " + e.getMessage());
			}
			// A song being switched to has no position of its own yet: the last song's would read as its end.
			if (switching_songs && current_status == PLAYER_PLAY && !update && !asking) continue;
			Intent intent = new Intent(CyvaToEnv.FILTER_PLAYER);
			intent.putExtra("progress", elapsed);
			intent.putExtra("elapsed_time", elapsed);
			intent.putExtra("total_time", total);
			intent.putExtra("song_index", song_index);
			intent.putExtra("song_title", song_title);
			intent.putExtra("playback_status", current_status);
			intent.putExtra("loop_all", LoopEntireList);
			intent.putExtra("playlist_path", playlist_path);
			intent.putExtra("playlist_name", playlist_name);
			if (update) {
				intent.putExtra("update", true);
				update = false;
			}
			if (asking) {
				intent.putExtra("asking", true);
				asking = false;
			}
			sendBroadcast(intent);
			synchronized (this) {
				if (current_status == PLAYER_STOP && !update && !asking) {
					running = false;
					return;
				}
			}
		}
		running = false;
	}

	/**
	 * Downloads, on a worker thread, each song of the playlist whose URL is on CYVATO_URL and has
	 * no local copy yet, to the place play looks for it. Each finished song leaves the
	 * PlaylistDownload table and makes the next broadcast carry "update".
	 */
	private void download(final String name, final String path) {
		downloading = true;
		break_download = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					M3Uparser.M3UHolder mh = new M3Uparser().parseFile(new File(path));
					WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
					if (mani.login()) {
						for (int i = 0; i < mh.getSize() && !break_download; i++) {
							String url = mh.getUrl(i);
							File local = new File(url.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.ABOX_PLAYLIST + name));
							if (!url.startsWith(CyvaToEnv.CYVATO_URL) || local.exists()) {
								continue;
							}
							try {
								mani.download_no_msg(url, local.getParent(), false, PlayerService.this, 0);
								DataBaseHelper.getInstance().RemoveFromPlaylistTable(name, url);
								update = true;
								startReporting();
							} catch (Exception e) {
								Log.w(tag, "download of " + url + " failed, " + e.getMessage());
							}
						}
					}
				} catch (Exception e) {
					Log.w(tag, "download failed, " + e.getMessage());
				}
				downloading = false;
			}
		}).start();
	}

	private boolean onMobileData() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/** Pauses on every kind of focus loss; regaining focus does not resume. */
	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange != AudioManager.AUDIOFOCUS_GAIN && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				current_status = PLAYER_PAUSE;
			}
		}
	};
}
