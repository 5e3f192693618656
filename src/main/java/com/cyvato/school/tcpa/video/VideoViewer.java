/*
 * The app's own video player. Extras: "type" is "remote" (dest is a stream URL, MP4 or an HLS
 * .m3u8 playlist) or "local_file" (dest is a file path). The video pages of the video site add
 * "cfile", the site's name of the video, with "from" and "length": dest is then
 * "<server>/<cfile>_<quality>.mp4". For those, CheckTask first asks the site whether that quality
 * has finished converting and where this user stopped last time, and playback resumes there; the
 * position is sent back whenever the screen goes away, and 0 once the video has played to its
 * end. The "size" extra is not needed here.
 */
package com.cyvato.school.tcpa.video;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.cyvato.school.tcpa.MPortalMain;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.SecurityNo;
import com.cyvato.school.tcpa.api.OttAPI;

public class VideoViewer extends Activity {

	private static final String tag = "VideoViewer";

	private VideoView videoView;

	private String type = "";
	private String dest = "";
	private String cfile = "";

	/**
	 * Where playback starts, in ms; the site keeps positions in seconds.
	 */
	private int startAt = 0;
	private boolean prepared = false;
	private boolean completed = false;

	/**
	 * change is set before this screen opens another one itself; stillInThisPage then tells
	 * onResume whether the app came back from the background and must ask for the device lock.
	 */
	private boolean stillInThisPage = false;
	private boolean change = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.video_viewer);

		Bundle b = getIntent().getExtras();
		type = b.getString("type");
		dest = b.getString("dest");
		if (b.getString("cfile") != null) {
			cfile = b.getString("cfile");
		}
		Log.d(tag, "type = " + type + ", dest = " + dest);

		videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				if (startAt > 0) {
					videoView.seekTo(startAt);
				}
				videoView.start();
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				completed = true;
				finish();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.w(tag, "playback error " + what + "/" + extra + ", " + dest);
				Toast.makeText(VideoViewer.this, R.string.video_play_failed, Toast.LENGTH_LONG).show();
				finish();
				return true;
			}
		});

		if ("".equals(cfile)) {
			play();
		} else {
			new CheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
	}

	private void play() {
		if ("local_file".equals(type)) {
			videoView.setVideoPath(dest);
		} else {
			videoView.setVideoURI(Uri.parse(dest));
		}
		videoView.requestFocus();
	}

	/**
	 * Asks the video site whether the quality in dest is converted and for the last position.
	 */
	class CheckTask extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... arg) {
			OttAPI api = new OttAPI();
			// "<server>/abc_360.mp4" with cfile "abc" gives the quality "360".
			String quality = dest.substring(dest.lastIndexOf(cfile + "_") + cfile.length() + 1,
					dest.lastIndexOf("."));
			if (!api.isVideoProgressFinish(cfile, quality)) {
				return false;
			}
			try {
				startAt = (int) (Double.parseDouble(api.getLastTime(cfile).trim()) * 1000);
			} catch (Exception e) {
				Log.d(tag, "no last position for " + cfile);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean ready) {
			if (isFinishing()) {
				return;
			}
			if (ready) {
				play();
			} else {
				Toast.makeText(VideoViewer.this, R.string.video_not_ready, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!"".equals(cfile) && prepared) {
			final String seconds = completed ? "0" : "" + videoView.getCurrentPosition() / 1000;
			// Resuming later starts from here rather than from startAt.
			startAt = completed ? 0 : videoView.getCurrentPosition();
			new Thread(new Runnable() {
				@Override
				public void run() {
					new OttAPI().setVideoStartTime(cfile, seconds);
				}
			}).start();
		}
		if (change) {
			stillInThisPage = false;
		} else {
			MPortalMain.checkDevicePass = false;
			stillInThisPage = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (MPortalMain.hasDeviceLock && !MPortalMain.checkDevicePass && stillInThisPage) {
			change = true;
			startActivity(new Intent(this, SecurityNo.class));
		} else {
			change = false;
		}
	}
}
