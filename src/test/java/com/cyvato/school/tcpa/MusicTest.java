/*
 * Exercises playlists stored as .m3u files under CyvaToEnv.ABOX_PLAYLIST, together with the
 * PlayNow and SortMusicView screens, PlayerService and FolderPlayer, starting each test from a
 * fresh login. openPlaylists logs in, empties the playlist folder and opens Playlists. create,
 * pick and answer then drive the dialogs and pickers, and until repeats host.settle() until a
 * condition holds. Assertions read the .m3u files straight from disk and inspect the data source
 * given to the static players PlayerService.mMediaPlayer and FolderPlayerService.mMediaPlayer
 * through Robolectric shadows. Each test sets ShadowMediaPlayer's media info provider so the
 * shadow player has a duration for every source.
 */
package com.cyvato.school.tcpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.cyvato.school.tcpa.api.StandInServer;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.music.FolderPlayer;
import com.cyvato.school.tcpa.service.FolderPlayerService;
import com.cyvato.school.tcpa.service.PlayerService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/** Playlists, PlayNow, PlayerService and FolderPlayer, from the program's start. */
@RunWith(HostRunner.class)
public class MusicTest {

	/** Settles until the condition holds: the app's network tasks may outlast one quiet spell. */
	private static Host until(Host host, Callable<Boolean> done) throws Exception {
		// Stops after 60 s of wall-clock time. The condition is then checked once more, so a
		// timeout fails as an assertion instead of returning a host on the wrong screen.
		for (long end = System.currentTimeMillis() + 60000; !done.call() && System.currentTimeMillis() < end; ) host.settle();
		assertTrue(done.call());
		return host;
	}

	private static Host until(Host host, Class<?> screen) throws Exception {
		// Uses isInstance, so a subclass of screen also counts as reached.
		return until(host, () -> screen.isInstance(host.top()));
	}

	/** A device with a storage card that holds no playlists yet, alice logged in, her playlists opened from ResourceList's title dialog. */
	private static Host openPlaylists() throws Exception {
		Host host = until(Host.start(), CustomLoginView.class);
		((EditText) host.top().findViewById(R.id.etAccount)).setText("alice");
		((EditText) host.top().findViewById(R.id.etPass)).setText("alice123");
		host.top().findViewById(R.id.tvLogin).performClick();
		until(host.settle(), MPortalMain.class);
		// Deletes the playlist folder after login so playlists left by an earlier test cannot
		// change the counts.
		com.cyvato.school.tcpa.util.FileUtils.deleteTree(new File(CyvaToEnv.ABOX_PLAYLIST));
		host.top().startActivity(new Intent(host.top(), Playlists.class).putExtra("last_time_playlist_path", "")
				.putExtra("last_location", "/dav/webdav.php"));
		return until(host.settle(), Playlists.class);
	}

	private static void answer(Host host, String text) throws Exception {
		// The latest dialog's custom view must itself be an EditText, or the cast fails. The text
		// is entered there and the positive button confirms it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	/** Creates a playlist from the Playlists screen; it opens in PlayNow. */
	private static void create(Host host, String name) throws Exception {
		host.top().findViewById(R.id.addListBtn).performClick();
		host.settle();
		answer(host, name);
		// The new playlist opens in PlayNow, whose texts then include its name.
		until(host, PlayNow.class);
		assertTrue(host.texts().contains(name));
	}

	/**
	 * Returns the index of the first item whose map holds value under key, or -1. Items must be
	 * Maps. Since value.equals is used, a null stored value never matches.
	 */
	private static int row(ListView list, String key, String value) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (value.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get(key))) return i;
		}
		return -1;
	}

	@Test
	public void playlistsAreCreatedRenamedAndDeletedTogether() throws Exception {
		Host host = openPlaylists();
		create(host, "Mix");
		host.top().findViewById(R.id.backBtn).performClick();
		until(host.settle(), Playlists.class);
		create(host, "Jazz");
		host.top().findViewById(R.id.backBtn).performClick();
		until(host.settle(), Playlists.class);
		// Only *.m3u files are playlists, and not the "._" files other systems leave beside them.
		new File(CyvaToEnv.ABOX_PLAYLIST + "notes.txt").createNewFile();
		new File(CyvaToEnv.ABOX_PLAYLIST + "._Jazz.m3u").createNewFile();
		// Refresh rescans the folder. Of Mix.m3u, Jazz.m3u, notes.txt and ._Jazz.m3u, only the
		// first two are listed.
		host.top().findViewById(R.id.refreshBtn).performClick();
		ListView list = (ListView) host.top().findViewById(R.id.PlaylistView);
		assertEquals(2, list.getAdapter().getCount());

		// Item 0 of the long-press menu renames: answering "Rock" moves Mix.m3u to Rock.m3u on
		// disk.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "NAME", "Mix"), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.settle();
		answer(host, "Rock");
		until(host, () -> host.texts().contains("Rock"));
		assertTrue(new File(CyvaToEnv.ABOX_PLAYLIST + "Rock.m3u").exists());
		assertFalse(new File(CyvaToEnv.ABOX_PLAYLIST + "Mix.m3u").exists());

		// Multi-select, select all, process, and item 0 of the following dialog deletes both
		// playlist files. The list then shows the empty-folder text.
		host.top().findViewById(R.id.multiBtn).performClick();
		host.top().findViewById(R.id.file_select_all).performClick();
		host.top().findViewById(R.id.file_process).performClick();
		host.settle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		until(host.settle(), () -> ((ListView) host.top().findViewById(R.id.PlaylistView)).getAdapter().getCount() == 0);
		assertFalse(new File(CyvaToEnv.ABOX_PLAYLIST + "Jazz.m3u").exists() || new File(CyvaToEnv.ABOX_PLAYLIST + "Rock.m3u").exists());
		assertTrue(host.texts().contains(host.top().getString(R.string.empty_folder_playlists)));
	}

	/** Ticks a row of ResourceList's mp3 picker: a folder opens, a file is selected. */
	private static void pick(Host host, String title) throws Exception {
		final ListView list = (ListView) host.top().findViewById(R.id.FilePickerView);
		// The picker's rows load after the screen opens, so the wait covers both a null adapter
		// and a title not yet listed.
		until(host, () -> list.getAdapter() != null && row(list, "Title", title) != -1);
		list.performItemClick(null, row(list, "Title", title), 0);
		host.settle();
	}

	@Test
	public void songsFromTheCloudAreDownloadedAfterAskingAndThenPlayFromTheDevice() throws Exception {
		Host host = openPlaylists();
		// Every source reports 1000 ms, so the shadow player can prepare any path or URL it is
		// given.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		create(host, "Songs");
		host.top().findViewById(R.id.addSongBtn).performClick();
		until(host.settle(), ResourceList.class);
		pick(host, "music");
		pick(host, "tone.mp3");
		// pick_file hands the ticked song back to PlayNow, which lists it by name without ".mp3".
		host.top().findViewById(R.id.pick_file).performClick();
		until(host.settle(), PlayNow.class);
		assertTrue(host.texts().contains("tone"));

		// The host's network is mobile data, so PlayNow asks before the download.
		until(host, () -> host.texts().contains(host.top().getString(R.string.transmission_alert_label)));
		// Accepting the prompt starts the download. The copy lands inside the playlist's own
		// folder, mirroring the cloud path music/tone.mp3.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final File local = new File(CyvaToEnv.ABOX_PLAYLIST + "Songs/music/tone.mp3");
		// Waits by byte length until the whole file is written, then until the synchronization
		// text disappears.
		until(host.settle(), () -> local.length() == 2369);
		until(host, () -> !host.texts().contains(host.top().getString(R.string.synchronization)));

		ListView list = (ListView) host.top().findViewById(R.id.PlaylistView);
		// Tapping row 0 now plays the downloaded copy: the data source is the local path, not a
		// URL.
		list.performItemClick(null, 0, 0);
		host.settle();
		assertEquals(DataSource.toDataSource(local.getPath()), shadowOf(PlayerService.mMediaPlayer).getDataSource());
	}

	private static String m3u(String name) throws Exception {
		// Reads the playlist file name + ".m3u" from the playlist folder.
		return new String(Files.readAllBytes(new File(CyvaToEnv.ABOX_PLAYLIST + name + ".m3u").toPath()), "UTF-8");
	}

	private static void drag(ListView list, int from, int to) {
		// Drags by the move_item handle: down at the handle's horizontal centre, 1 px below the
		// top of row from, then move and up 1 px below the top of row to. getChildAt counts
		// laid-out rows, so both rows must be on screen. drag(list, 1, 0) puts the second song
		// first.
		View handle = list.getChildAt(from).findViewById(R.id.move_item);
		float x = handle.getLeft() + handle.getWidth() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, list.getChildAt(from).getTop() + 1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, list.getChildAt(to).getTop() + 1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, list.getChildAt(to).getTop() + 1, 0));
	}

	/** What the service's player was last given to play. */
	private static String playing() throws Exception {
		return source(PlayerService.mMediaPlayer);
	}

	private static String source(MediaPlayer player) throws Exception {
		// The private "dataSource" field of Robolectric's DataSource is read by reflection to get
		// the plain string, so callers can test its prefix and suffix.
		Field source = DataSource.class.getDeclaredField("dataSource");
		source.setAccessible(true);
		return (String) source.get(shadowOf(player).getDataSource());
	}

	@Test
	public void refusedDownloadsStreamThroughTheGatewayAndSongsAreSortedAndRemoved() throws Exception {
		StandInServer.start();
		File cloud = StandInServer.data("dav/alice/MusicTest");
		cloud.mkdirs();
		// Seeds two cloud copies of one song. REPLACE_EXISTING lets a rerun overwrite copies left
		// behind.
		for (String name : new String[] {"a.mp3", "b.mp3"}) {
			Files.copy(Paths.get("stubs/server/seed/dav/alice/music/tone.mp3"), new File(cloud, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Host host = openPlaylists();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		create(host, "Band");
		host.top().findViewById(R.id.addSongBtn).performClick();
		until(host.settle(), ResourceList.class);
		pick(host, "MusicTest");
		pick(host, "a.mp3");
		pick(host, "b.mp3");
		host.top().findViewById(R.id.pick_file).performClick();
		until(host.settle(), PlayNow.class);
		until(host, () -> host.texts().contains(host.top().getString(R.string.transmission_alert_label)));
		// Declining the download keeps both songs remote.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// The first song streams from the gateway's link, then the next one follows it; the list ends there.
		ListView list = (ListView) host.top().findViewById(R.id.PlaylistView);
		list.performItemClick(null, 0, 0);
		until(host.settle(), () -> playing().endsWith("/b.mp3"));
		// The source is a URL, and no copy of a.mp3 was written under the playlist's folder.
		assertTrue(playing().startsWith("http"));
		assertFalse(new File(CyvaToEnv.ABOX_PLAYLIST + "Band/MusicTest/a.mp3").exists());

		host.top().findViewById(R.id.sortBtn).performClick();
		until(host.settle(), SortMusicView.class);
		// Moving row 1 above row 0 and saving writes b.mp3 before a.mp3 in Band.m3u.
		drag((ListView) host.top().findViewById(R.id.drag_list_view), 1, 0);
		host.top().findViewById(R.id.saveBtn).performClick();
		until(host.settle(), PlayNow.class);
		assertTrue(m3u("Band").indexOf("/b.mp3") < m3u("Band").indexOf("/a.mp3"));

		// Left once without saving, the sort screen later saves the songs left after a removal.
		host.top().findViewById(R.id.sortBtn).performClick();
		until(host.settle(), SortMusicView.class).top().findViewById(R.id.cancelBtn).performClick();
		until(host.settle(), PlayNow.class);
		host.top().findViewById(R.id.multiBtn).performClick();
		((ListView) host.top().findViewById(R.id.PlaylistView)).performItemClick(null, 0, 0);
		host.top().findViewById(R.id.file_process).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(host.settle(), () -> !m3u("Band").contains("/b.mp3"));
		assertTrue(m3u("Band").contains("/a.mp3"));
		host.top().findViewById(R.id.sortBtn).performClick();
		// Saving the sort screen here must keep a.mp3, showing it works from the list left after
		// the removal.
		until(host.settle(), SortMusicView.class).top().findViewById(R.id.saveBtn).performClick();
		until(host.settle(), PlayNow.class);
		assertTrue(m3u("Band").contains("/a.mp3"));
		// Removes the seeded cloud folder so other tests' pickers do not list it. This runs only
		// if every assertion above passed.
		for (File song : cloud.listFiles()) song.delete();
		cloud.delete();
	}

	@Test
	public void songsOfTheSameTitleKeepTheirOwnLinksWhenSorted() throws Exception {
		Host host = openPlaylists();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Both entries share the title "tone" but point to one.mp3 and two.mp3. After a save with
		// no moves, both links must still be in the file.
		Files.write(Paths.get(CyvaToEnv.ABOX_PLAYLIST + "Twice.m3u"), ("#EXTM3U\n#EXTINF:-1, tone\n" + CyvaToEnv.CYVATO_URL
				+ "/music/one.mp3\n#EXTINF:-1, tone\n" + CyvaToEnv.CYVATO_URL + "/music/two.mp3\n").getBytes("UTF-8"));
		host.top().findViewById(R.id.refreshBtn).performClick();
		ListView playlists = (ListView) host.top().findViewById(R.id.PlaylistView);
		playlists.performItemClick(null, row(playlists, "NAME", "Twice"), 0);
		until(host.settle(), PlayNow.class).top().findViewById(R.id.sortBtn).performClick();
		until(host.settle(), SortMusicView.class).top().findViewById(R.id.saveBtn).performClick();
		until(host.settle(), PlayNow.class);
		assertTrue(m3u("Twice").contains("/music/one.mp3"));
		assertTrue(m3u("Twice").contains("/music/two.mp3"));
	}

	@Test
	public void anMp3InACloudFolderPlaysInTheFolderPlayerFromTheGatewaysStream() throws Exception {
		Host host = openPlaylists();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// ResourceList is opened straight on the cloud music folder. Tapping tone.mp3 hands
		// playback to FolderPlayer, whose source is a media link rather than the cloud path.
		host.top().startActivity(new Intent(host.top(), ResourceList.class).setData(Uri.parse("/dav/webdav.php/music")));
		until(host.settle(), ResourceList.class);
		final ListView list = (ListView) host.top().findViewById(R.id.ResourceListView);
		until(host, () -> list.getAdapter() != null && row(list, "itemText", "tone.mp3") != -1);
		list.performItemClick(null, row(list, "itemText", "tone.mp3"), 0);
		until(host.settle(), FolderPlayer.class);
		until(host, () -> FolderPlayerService.mMediaPlayer != null && source(FolderPlayerService.mMediaPlayer).endsWith("/tone.mp3"));
		assertTrue(source(FolderPlayerService.mMediaPlayer).startsWith("https://media.example/s/"));
		assertTrue(host.texts().contains("tone.mp3"));
	}

	@Test
	public void playNowPausesSeeksLoopsAndSetsTheVolumeOfTheServicesPlayer() throws Exception {
		Host host = openPlaylists();
		// The song is copied to the path a download of Live's entry would take, so PlayNow plays
		// the local file without asking.
		final File local = new File(CyvaToEnv.ABOX_PLAYLIST + "Live/music/tone.mp3");
		local.getParentFile().mkdirs();
		Files.copy(Paths.get("stubs/server/seed/dav/alice/music/tone.mp3"), local.toPath());
		Files.write(Paths.get(CyvaToEnv.ABOX_PLAYLIST + "Live.m3u"),
				("#EXTM3U\n#EXTINF:-1, tone\n" + CyvaToEnv.CYVATO_URL + "/music/tone.mp3\n").getBytes("UTF-8"));
		host.top().findViewById(R.id.refreshBtn).performClick();
		ListView playlists = (ListView) host.top().findViewById(R.id.PlaylistView);
		playlists.performItemClick(null, row(playlists, "NAME", "Live"), 0);
		until(host.settle(), PlayNow.class);
		final PlayNow screen = (PlayNow) host.top();

		SeekBar volume = (SeekBar) screen.findViewById(R.id.vol_seekbar);
		// The listener is fired by hand, as a finished touch would fire it, and sets the music
		// stream to 5.
		volume.setProgress(5);
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		assertEquals(5, ((AudioManager) screen.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

		// The listener acts as the user on what the screen shows: pause, play again, seek near the
		// end of the 3 s song; with loop on it starts over at once, and loop is turned off again.
		final List<String> seen = new ArrayList<String>();
		// One-element arrays let the lambda and the receiver update shared counters. starts counts
		// requests for the local file, and sought holds the uptime of the seek.
		final int[] starts = {0};
		final long[] sought = {0};
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// The second request for the local file is the loop's restart after the seek. It
			// counts as "again soon" when within 1500 ms of the seek, and loop is switched off
			// there so playback then ends.
			if (source.equals(DataSource.toDataSource(local.getPath())) && ++starts[0] == 2) {
				seen.add(SystemClock.uptimeMillis() - sought[0] < 1500 ? "again soon" : "again late");
				screen.findViewById(R.id.loop_button).performClick();
			}
			// 3000 ms, so seeking to 2500 leaves 500 ms to play before the end.
			return new ShadowMediaPlayer.MediaInfo(3000, 0);
		});
		screen.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int status = intent.getIntExtra("playback_status", -1);
				// Each branch keys on seen.size(), so the steps run once and in order: first play,
				// then pause and the check that the player is stopped, then play again and the
				// seek.
				if (seen.isEmpty() && status == PlayerService.PLAYER_PLAY) {
					seen.add("playing");
					screen.findViewById(R.id.playBtn).performClick();
				} else if (seen.size() == 1 && status == PlayerService.PLAYER_PAUSE) {
					seen.add("paused " + PlayerService.mMediaPlayer.isPlaying());
					screen.findViewById(R.id.playBtn).performClick();
				} else if (seen.size() == 2 && status == PlayerService.PLAYER_PLAY) {
					seen.add("playing");
					sought[0] = SystemClock.uptimeMillis();
					PlayNow.seekbarProgress.setProgress(2500);
					shadowOf(PlayNow.seekbarProgress).getOnSeekBarChangeListener().onStopTrackingTouch(PlayNow.seekbarProgress);
				}
			}
		}, new IntentFilter(CyvaToEnv.FILTER_PLAYER));
		// Loop is switched on before row 0 is started, so reaching the end restarts the song.
		screen.findViewById(R.id.loop_button).performClick();
		((ListView) screen.findViewById(R.id.PlaylistView)).performItemClick(null, 0, 0);
		// Done once four steps are recorded and the player has stopped after loop was turned off.
		until(host.settle(), () -> seen.size() == 4 && !PlayerService.mMediaPlayer.isPlaying());
		assertEquals(Arrays.asList("playing", "paused false", "playing", "again soon"), seen);

		// Back on Playlists, the mini player plays the remembered playlist again.
		screen.findViewById(R.id.backBtn).performClick();
		until(host.settle(), Playlists.class);
		host.top().findViewById(R.id.playBtn).performClick();
		// The mini player's play button on Playlists requests the local file a third time.
		until(host.settle(), () -> starts[0] == 3);
		assertEquals(DataSource.toDataSource(local.getPath()), shadowOf(PlayerService.mMediaPlayer).getDataSource());
	}

	@Test
	public void onWifiThePlaylistsMissingSongsAreDownloadedWithoutAsking() throws Exception {
		Host host = openPlaylists();
		ConnectivityManager network = (ConnectivityManager) host.top().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow reports a connected Wi-Fi network, so opening the playlist starts the
		// download with no prompt.
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Files.write(Paths.get(CyvaToEnv.ABOX_PLAYLIST + "Wifi.m3u"),
				("#EXTM3U\n#EXTINF:-1, tone\n" + CyvaToEnv.CYVATO_URL + "/music/tone.mp3\n").getBytes("UTF-8"));
		host.top().findViewById(R.id.refreshBtn).performClick();
		ListView playlists = (ListView) host.top().findViewById(R.id.PlaylistView);
		playlists.performItemClick(null, row(playlists, "NAME", "Wifi"), 0);
		until(host.settle(), PlayNow.class);
		final File local = new File(CyvaToEnv.ABOX_PLAYLIST + "Wifi/music/tone.mp3");
		// Waits until the file is complete, then checks that the transmission prompt was never
		// shown.
		until(host, () -> local.length() == 2369);
		assertFalse(host.texts().contains(host.top().getString(R.string.transmission_alert_label)));
	}

	@Test
	public void aDeviceFolderPlaysItsMp3FilesOnlyInTheFolderPlayer() throws Exception {
		Host host = openPlaylists();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The nanoTime suffix gives each run a fresh folder. notes.txt is copied too, but it is
		// not an mp3.
		File folder = new File(Environment.getExternalStorageDirectory(), "tcpa/Fav" + System.nanoTime());
		folder.mkdirs();
		for (String name : new String[] {"x.mp3", "y.mp3", "notes.txt"}) {
			Files.copy(Paths.get("stubs/server/seed/dav/alice/music/tone.mp3"), new File(folder, name).toPath());
		}
		// As FavoriteActivity opens a tapped mp3.
		host.top().startActivity(new Intent(host.top(), FolderPlayer.class).putExtra("folder_path", folder.getPath())
				.putExtra("remote", false).putExtra("preload", folder.getPath() + "/y.mp3"));
		until(host.settle(), FolderPlayer.class);
		until(host, () -> FolderPlayerService.mMediaPlayer != null && source(FolderPlayerService.mMediaPlayer).endsWith("/y.mp3"));
		assertEquals(folder.getPath() + "/y.mp3", source(FolderPlayerService.mMediaPlayer));
		// Only x.mp3 and y.mp3 are listed, not notes.txt.
		assertEquals(2, ((ListView) host.top().findViewById(R.id.listview)).getAdapter().getCount());
	}
}
