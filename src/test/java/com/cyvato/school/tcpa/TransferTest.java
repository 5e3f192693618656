/*
 * Drives the app through its screens to check background downloads and uploads, their final
 * notifications and toasts, opening a tapped song, and the camera upload. home logs in and stores
 * the running Host in the static current, which every other helper settles, so each test reaches
 * home first, directly or through myFiles or photoUploadTurnedOn. Lists and pickers fill in the
 * background, so taps go through rowOf, which settles until the row appears. answer then hands a
 * finished picker's result back to the screen that asked for it, and await waits for the notice a
 * transfer posts when it ends.
 */
package com.cyvato.school.tcpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.cyvato.school.tcpa.api.StandInServer;
import com.cyvato.school.tcpa.browser.FileBrowserEX;
import com.cyvato.school.tcpa.browser.Location_FileDialog;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.service.db.LogDBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Background transfers with their notifications, and the camera upload. */
@RunWith(HostRunner.class)
public class TransferTest {
	/** A device folder of this test's own, on the storage card the pickers browse. */
	private final File card = new File("/mnt/sdcard/TransferTest-" + System.nanoTime());

	/**
	 * Set by home and read by every other helper, so it holds the Host of whichever test called
	 * home last.
	 */
	private static Host current;

	/** Starts the program on a device with a storage card and logs alice in. */
	private static Activity home() throws Exception {
		current = Host.start();
		// until asserts that the login screen is on top, so the fields below are looked up on it.
		until(current, CustomLoginView.class);
		((EditText) current.top().findViewById(R.id.etAccount)).setText("alice");
		((EditText) current.top().findViewById(R.id.etPass)).setText("alice123");
		// Login runs in the background, so until may settle up to six times before the main portal
		// shows.
		current.top().findViewById(R.id.tvLogin).performClick();
		return until(current, MPortalMain.class);
	}

	/** Opens My files from the cloud apps tab. */
	private static ResourceList myFiles() throws Exception {
		TabActivity main = (TabActivity) home();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		// Settling lets the tab's own activity start before getCurrentActivity is asked for it.
		current.settle();
		main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.btn_resourcelist).performClick();
		return (ResourceList) until(current, ResourceList.class);
	}

	/** Settles until the given screen is on top (the host gives up settling after 30 s). */
	private static Activity until(Host host, Class<?> screen) throws Exception {
		host.settle();
		// One settle, then up to five more while another screen is on top: six settles at most.
		for (int i = 0; i < 5 && !screen.isInstance(host.top()); i++) host.settle();
		// The loop stops on isInstance but this checks the exact class, so a subclass of the
		// wanted screen on top still fails here.
		assertEquals(screen, host.top().getClass());
		return host.top();
	}

	/** Settles until done holds (or a long while has passed), then once more for what it posted. */
	private static void await(java.util.function.BooleanSupplier done) throws Exception {
		// At most 100 settles. await never fails by itself, so callers check the condition again
		// after it.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) current.settle();
		current.settle();
	}

	/** Taps a row once it is listed (lists load in the background). */
	private static void tap(ListView list, String name) throws Exception {
		int p = rowOf(list, name);
		// The row view comes from the adapter, and the position doubles as the row id.
		list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
	}

	private static int rowOf(ListView list, String name) throws Exception {
		await(() -> index(list, name) >= 0);
		// await may end with the row still missing, so the check is repeated here and turned into
		// a failure that names the row.
		if (index(list, name) < 0) throw new AssertionError(name + " is not listed");
		return index(list, name);
	}

	@SuppressWarnings("unchecked")
	private static int index(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are maps keyed by itemText; a list whose items are not maps would throw
			// ClassCastException here.
			if (name.equals(((HashMap<String, Object>) list.getAdapter().getItem(i)).get("itemText"))) return i;
		}
		// -1 means the row is not listed, and rowOf keeps settling while it gets this.
		return -1;
	}

	/** The list in the open dialog; its row with the given text is tapped. */
	private static void choose(String text) {
		// Only the most recently shown dialog is searched, so the menu must be the last dialog
		// opened.
		ListView menu = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		for (int i = 0; i < menu.getCount(); i++) {
			// Items are compared by their string form, so this matches plain string items or items
			// whose toString is the label.
			if (text.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
				return;
			}
		}
		throw new AssertionError(text + " is not in the menu");
	}

	private static ListView listIn(View view) {
		if (view instanceof ListView) return (ListView) view;
		// Depth-first: the first ListView found in child order wins, and a view that is not a
		// ViewGroup ends the loop at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = listIn(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/** Hands the picker's answer back to the screen that asked for it, as the device does. */
	private static void answer(Activity caller, Activity picker) throws Exception {
		// The picker finishes itself once a choice is made; waiting for isFinishing makes sure its
		// result is set before it is read.
		await(picker::isFinishing);
		Intent request = picker.getIntent();
		int code = shadowOf(picker).getResultCode();
		Intent result = shadowOf(picker).getResultIntent();
		// receiveResult pairs the request intent with the request code the caller used to start
		// the picker, then calls the caller's onActivityResult.
		shadowOf(caller).receiveResult(request, code, result);
		current.settle();
	}

	/** Long-presses a file of the open folder, picks Download, and picks this test's folder. */
	private void download(ResourceList files, String name) throws Exception {
		ListView list = (ListView) files.findViewById(R.id.ResourceListView);
		int p = rowOf(list, name);
		// The long-press listener is called directly, with the position as the id, which opens the
		// file's context menu as a dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(p, null, list), p, p);
		current.settle();
		choose(files.getString(R.string.context_menu_download));
		Activity picker = until(current, Location_FileDialog.class);
		// The picker starts at the storage card, so the test folder is a row there, and tapping it
		// opens that folder.
		tap((ListView) picker.findViewById(R.id.file_listview), card.getName());
		current.settle();
		// OK takes the folder now open as the download target.
		picker.findViewById(R.id.okBtn).performClick();
		answer(files, picker);
	}

	/** The transfer's last notice (the progress notification has no text of its own). */
	private static Notification notification(Context context, int id) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(manager).getNotification(id);
		return n == null || n.extras.getCharSequence(Notification.EXTRA_TEXT) == null ? null : n;
	}

	private static String text(Notification n) {
		// String.valueOf turns a missing text into the word null instead of throwing.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void downloadedFileLandsInThePickedFolderWithADoneNotification() throws Exception {
		// The folder must exist before the picker lists the storage card, or tap would not find
		// it.
		card.mkdirs();
		ResourceList files = myFiles();
		tap((ListView) files.findViewById(R.id.ResourceListView), "docs");
		current.settle();
		download(files, "readme.txt");
		// 321 is the id this test reads the download's notification under, here and below.
		await(() -> notification(files, 321) != null);

		assertTrue(new File(card, "readme.txt").length() > 0);
		// Format arguments 1 and 1: one file done of one requested.
		assertEquals(String.format(files.getString(R.string.notify_downloaded_message), 1, 1), text(notification(files, 321)));
		boolean scanned = false;
		// Any media-scanner broadcast counts; the loop does not check which file it names.
		for (Intent sent : shadowOf(files.getApplication()).getBroadcastIntents()) scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction());
		assertTrue(scanned);

		// Downloaded again unchanged, the copy already there is kept and the download is done.
		Object copy = Files.readAttributes(new File(card, "readme.txt").toPath(), BasicFileAttributes.class).fileKey();
		((NotificationManager) files.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(321);
		// The old notice is cancelled first, so the await below waits for the new download's
		// notice instead of ending at once.
		download(files, "readme.txt");
		await(() -> notification(files, 321) != null);
		// An equal fileKey (on Unix-like systems its device and inode) shows the existing file was
		// left in place and not written anew.
		assertEquals(copy, Files.readAttributes(new File(card, "readme.txt").toPath(), BasicFileAttributes.class).fileKey());
		assertEquals(String.format(files.getString(R.string.notify_downloaded_message), 1, 1), text(notification(files, 321)));
	}

	@Test
	public void tappedSongInASharedFolderIsFetchedAloneAndOpenedInItsPlayer() throws Exception {
		// The server starts once per run, so the Shared folder added below stays there for later
		// tests in the same run.
		StandInServer.start();
		File shared = StandInServer.data("dav/alice/Shared");
		shared.mkdirs();
		// REPLACE_EXISTING keeps the copy from failing if tone.mp3 is already in Shared.
		Files.copy(StandInServer.data("dav/alice/music/tone.mp3").toPath(), new File(shared, "tone.mp3").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		ResourceList files = myFiles();
		ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
		IntentFilter plays = new IntentFilter(Intent.ACTION_VIEW);
		plays.addDataScheme("file");
		plays.addDataType("audio/*");
		// A player activity that takes file URIs of any audio type is registered, so the app's
		// view intent for the song has an activity to resolve to.
		shadowOf(files.getPackageManager()).addActivityIfNotPresent(player);
		shadowOf(files.getPackageManager()).addIntentFilterForActivity(player, plays);
		tap((ListView) files.findViewById(R.id.ResourceListView), "Shared");
		current.settle();
		tap((ListView) files.findViewById(R.id.ResourceListView), "tone.mp3");
		// The app starts the player for a result; peeking leaves the intent in the queue for the
		// read below.
		await(() -> shadowOf(files).peekNextStartedActivityForResult() != null);
		IntentForResult opened = shadowOf(files).getNextStartedActivityForResult();

		assertEquals(993, opened.requestCode);
		assertEquals("audio/mpeg", opened.intent.getType());
		// The song is fetched to a device file first: the intent carries a file path whose length
		// equals the server copy's and which keeps the Shared folder name.
		File copy = new File(opened.intent.getData().getPath());
		assertEquals(new File(shared, "tone.mp3").length(), copy.length());
		assertTrue(copy.getPath().endsWith("/Shared/tone.mp3"));
	}

	@Test
	public void fileGoneFromTheServerShowsTheDownloadErrorAndNoneDone() throws Exception {
		StandInServer.start();
		File gone = StandInServer.data("dav/alice/docs/gone.txt");
		// A file made only for this test, so deleting it below leaves the other docs files alone.
		FileOutputStream out = new FileOutputStream(gone);
		out.write("soon gone".getBytes("UTF-8"));
		out.close();
		card.mkdirs();
		ResourceList files = myFiles();
		tap((ListView) files.findViewById(R.id.ResourceListView), "docs");
		// gone.txt must be listed before it is removed from the server, so the row still shows
		// while the fetch fails.
		rowOf((ListView) files.findViewById(R.id.ResourceListView), "gone.txt");
		assertTrue(gone.delete());
		download(files, "gone.txt");
		await(() -> notification(files, 321) != null);

		assertEquals(String.format(files.getString(R.string.download_not_found_error), "gone.txt"), ShadowToast.getTextOfLatestToast());
		// Arguments 0 and 1: none done of one requested.
		assertEquals(String.format(files.getString(R.string.notify_downloaded_message), 0, 1), text(notification(files, 321)));
	}

	/** Opens docs, picks Upload any file and this test's device file; gone deletes it before the upload. */
	private ResourceList upload(String name, boolean gone) throws Exception {
		card.mkdirs();
		File local = new File(card, name);
		// The device file is written before the picker opens, so it is listed in the card folder.
		FileOutputStream out = new FileOutputStream(local);
		out.write("my homework".getBytes("UTF-8"));
		out.close();
		ResourceList files = myFiles();
		tap((ListView) files.findViewById(R.id.ResourceListView), "docs");
		// Waiting for a known row makes sure docs has loaded, so the upload goes to docs.
		rowOf((ListView) files.findViewById(R.id.ResourceListView), "readme.txt");
		// Menu item id 2 opens the upload menu dialog that choose reads next.
		files.onOptionsItemSelected(new RoboMenuItem(2));
		current.settle();
		choose(files.getString(R.string.upload_anyfile_item));
		Activity picker = until(current, FileBrowserEX.class);
		tap((ListView) picker.findViewById(R.id.file_listview), card.getName());
		current.settle();
		// Tapping the file is the choice. The picker then finishes on its own, which answer waits
		// for.
		tap((ListView) picker.findViewById(R.id.file_listview), name);
		current.settle();
		// Deleting the file after the pick but before the result is delivered makes the upload
		// find its source gone.
		if (gone) assertTrue(local.delete());
		answer(files, picker);
		// 123 is the id the upload's notification is read under.
		await(() -> notification(files, 123) != null);
		return files;
	}

	@Test
	public void pickedDeviceFileIsUploadedToTheOpenFolderWithADoneNotification() throws Exception {
		ResourceList files = upload("homework.txt", false);

		// The server copy holds exactly the bytes written above, so the whole content went
		// through.
		assertEquals("my homework", new String(Files.readAllBytes(StandInServer.data("dav/alice/docs/homework.txt").toPath()), "UTF-8"));
		assertEquals(String.format(files.getString(R.string.notify_uploaded_message), 1, 1), text(notification(files, 123)));
	}

	@Test
	public void deviceFileGoneBeforeItsUploadShowsTheUploadErrorAndNoneDone() throws Exception {
		ResourceList files = upload("lost.txt", true);

		assertFalse(StandInServer.data("dav/alice/docs/lost.txt").exists());
		// This error names the full device path, where the download error names only the file.
		assertEquals(String.format(files.getString(R.string.upload_not_found_error), new File(card, "lost.txt").getPath()),
				ShadowToast.getTextOfLatestToast());
		assertEquals(String.format(files.getString(R.string.notify_uploaded_message), 0, 1), text(notification(files, 123)));
	}

	/** The device's media store, holding one camera picture. */
	public static class Camera extends PickerTest.Media {
		/**
		 * Static, so photoUploadTurnedOn sets it before the provider is queried, and it stays set
		 * for later tests in the same JVM.
		 */
		static String picture;

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(columns);
			// The row fills the requested columns in order, so a query must ask for exactly four
			// columns or MatrixCursor.addRow throws IllegalArgumentException. The uri, selection
			// and sort order are ignored.
			c.addRow(new Object[] { picture, new File(picture).getName(), 1L, 1L });
			return c;
		}
	}

	/** Puts a new picture in the camera folder, logs in and ticks Photo upload in the settings. */
	private File photoUploadTurnedOn(boolean wifi) throws Exception {
		File dcim = new File(card, "DCIM/Camera");
		dcim.mkdirs();
		// The card folder's unique name goes into the picture name, so each test's upload lands
		// under its own name in CameraUpload.
		File photo = new File(dcim, "IMG_" + card.getName() + ".jpg");
		FileOutputStream out = new FileOutputStream(photo);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		Camera.picture = photo.getPath();
		// Registers Camera for the media store authority, so the app's media queries are answered
		// with the one picture.
		Robolectric.setupContentProvider(Camera.class, MediaStore.AUTHORITY);
		Activity main = home();
		// Only with wifi is the active network set to a connected WiFi one; otherwise it is left
		// as the host set it.
		if (wifi) {
			ConnectivityManager cm = (ConnectivityManager) main.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		}
		main.findViewById(R.id.btn_user_avatar).performClick();
		Activity settings = until(current, SettingsView.class);
		((CheckBox) settings.findViewById(R.id.PhotoUpload_Checkbox)).performClick();
		// Finishing the settings screen after ticking the box returns to the main portal, which
		// until checks.
		settings.finish();
		until(current, MPortalMain.class);
		return photo;
	}

	/** How many progress reports of the camera upload told these counts. */
	private static int reports(int total, int amount) {
		int n = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0])) {
			// Both extras default to -1, so a broadcast without counts never matches the
			// non-negative counts asked for.
			if (CyvaToEnv.FILTER_CAMERA_UPLOAD.equals(i.getAction()) && i.getIntExtra("upload_total", -1) == total
					&& i.getIntExtra("upload_amount", -1) == amount) n++;
		}
		return n;
	}

	private static int logged(File photo) {
		Cursor log = new LogDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("select upload from upload_log where _data = ?", new String[] { photo.getPath() });
		// Fails when the picture has no row in upload_log.
		assertTrue(log.moveToFirst());
		// The upload column reads 1 after a finished upload and 0 while the picture waits, as the
		// two tests below expect.
		return log.getInt(0);
	}

	@Test
	public void turningOnPhotoUploadSendsNewCameraPicturesToCameraUpload() throws Exception {
		File photo = photoUploadTurnedOn(true);
		// Waits for a report with a total of 1 and an amount of 1.
		await(() -> reports(1, 1) > 0);

		// Three bytes, as photoUploadTurnedOn wrote.
		assertEquals(3, StandInServer.data("dav/alice/CameraUpload/" + photo.getName()).length());
		assertEquals(1, logged(photo));
	}

	@Test
	public void cameraPicturesWaitForWifiWhileOnMobileData() throws Exception {
		File photo = photoUploadTurnedOn(false);
		// Two or more reports of 0 done out of 1 show the picture was reported more than once and
		// still not sent.
		await(() -> reports(1, 0) >= 2);

		// await does not fail by itself, so the count is checked again.
		assertTrue(reports(1, 0) >= 2);
		assertFalse(StandInServer.data("dav/alice/CameraUpload/" + photo.getName()).exists());
		assertEquals(0, logged(photo));
	}
}
