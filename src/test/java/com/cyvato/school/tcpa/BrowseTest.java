/*
 * Exercises the ResourceList file browser end to end. files logs alice in and taps a tab button,
 * then tests drive the list with tap, pick, confirm and back and check both the rows and the files
 * under StandInServer.data for alice. Server content is changed directly on disk before or during
 * a test to set up cases such as new folders, large files or files removed after listing. Local
 * results are checked under CyvaToEnv cache and thumbnail paths, the clipboard, and the intents in
 * host.handedOut.
 */
package com.cyvato.school.tcpa;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.cyvato.school.tcpa.api.StandInServer;
import com.cyvato.school.tcpa.browser.Location_FileDialog;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.image.LazyImageViewer;
import com.cyvato.school.tcpa.music.FolderPlayer;
import com.cyvato.school.tcpa.text.TextEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Browsing and working on the cloud files (ResourceList), through the real screens. */
@RunWith(HostRunner.class)
public class BrowseTest {

	/** Logs alice in and opens her files from the cloud tab, as a user does. */
	static Host files(int button) throws Exception {
		Host host = until(Host.start(), CustomLoginView.class);
		((EditText) host.top().findViewById(R.id.etAccount)).setText("alice");
		((EditText) host.top().findViewById(R.id.etPass)).setText("alice123");
		host.top().findViewById(R.id.tvLogin).performClick();
		until(host, MPortalMain.class);
		((TabActivity) host.top()).getLocalActivityManager().getActivity("CyvatoMain").findViewById(button).performClick();
		return until(host, ResourceList.class);
	}

	/** Settles until the given screen is on top (the machine may be slow). */
	static Host until(Host host, Class<?> screen) throws Exception {
		// Tries at most five settles and then asserts, unlike AccountTest.until, which only waits;
		// a screen that never comes up fails the test here.
		for (int i = 0; i < 5 && !screen.isInstance(host.settle().top()); i++);
		assertEquals(screen, host.top().getClass());
		return host;
	}

	static List<String> rows(Host host) {
		ListView list = (ListView) host.top().findViewById(R.id.ResourceListView);
		List<String> rows = new ArrayList<String>();
		// Each adapter item is a map, and the row label is its itemText value; a missing value
		// shows as the text null.
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add("" + ((Map<?, ?>) list.getAdapter().getItem(i)).get("itemText"));
		return rows;
	}

	static void tap(Host host, String name, boolean longTap) throws Exception {
		ListView list = (ListView) host.top().findViewById(R.id.ResourceListView);
		// Looks rows up by label, so the first row with that name is the one tapped.
		int i = rows(host).indexOf(name);
		assertTrue(name + " in " + rows(host), i >= 0);
		// Calls the long-click listener directly with a null view and the position as id, as there
		// is no real touch to trigger it.
		if (longTap) list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		else list.performItemClick(null, i, i);
		host.settle();
	}

	/** Picks the entry with this label from the open dialog's list. */
	static void pick(Host host, String label) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Uses the alert dialog's own list when it has one; otherwise it searches the dialog's
		// view tree for the first ListView, which covers custom dialog layouts.
		ListView list = dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null
				? ((AlertDialog) dialog).getListView() : find(dialog.getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matches on the item's string form, so the adapter items must print as their labels.
			if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				host.settle();
				return;
			}
		}
		throw new AssertionError("no " + label);
	}

	/** Types into the open dialog (when text is given) and confirms it. */
	static void confirm(Host host, String text) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Fills the first EditText found in the dialog; null skips typing for confirmations
		// without input.
		if (text != null) find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	static <T extends View> T find(View view, Class<T> type) {
		// Depth-first: returns the view itself if it matches, else the first match among its
		// children in order, else null.
		if (type.isInstance(view)) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	static void back(Host host) throws Exception {
		// Sends the back key to onKeyDown directly, so the screen's own back handling runs.
		host.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.settle();
	}

	static File server(String path) {
		// Path on the server's disk inside alice's dav folder, where tests create files or check
		// results.
		return StandInServer.data("dav/alice/" + path);
	}

	@Test
	public void browsesFoldersWithThumbnailsGoesBackSortsAndRefreshes() throws Exception {
		Host host = files(R.id.btn_resourcelist);
		List<String> root = rows(host);
		assertTrue(root.containsAll(asList("docs", "music", "photos", "videos")));
		assertFalse(root.contains("GroupShared") || root.contains("U-Drive"));
		tap(host, "photos", false);
		assertTrue(rows(host).contains("sunset.jpg"));
		// The thumbnail is stored under the thumbnail folder with .jpg appended to the file's
		// path, here photos/sunset.jpg.jpg.
		assertTrue(new File(CyvaToEnv.THUMB_LOCATION_NO_SLASH, "photos/sunset.jpg.jpg").isFile());
		back(host);
		assertTrue(rows(host).containsAll(asList("docs", "music", "photos", "videos")));

		host.top().findViewById(R.id.sortBtn).performClick();
		pick(host, "Name (Z to A)");
		root = rows(host);
		assertTrue(root.indexOf("videos") < root.indexOf("photos") && root.indexOf("music") < root.indexOf("docs"));

		assertTrue(server("BrowseSwiped").mkdir());
		// An accented letter, a space and a # sign in one folder name, opened below to check that
		// such a name still lists its content.
		server("Fête C#").mkdir();
		new FileOutputStream(server("Fête C#/menu.txt")).close();
		// Reads SwipeRefreshLayout's private mListener by reflection to call onRefresh as a swipe
		// would, without a touch gesture.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(host.top().findViewById(R.id.ResourceListSwipeRefreshLayout))).onRefresh();
		host.settle();
		assertTrue(rows(host).contains("BrowseSwiped"));
		tap(host, "Fête C#", false);
		assertEquals(asList("menu.txt"), rows(host));
	}

	@Test
	public void opensEachFileWithItsViewer() throws Exception {
		Host host = files(R.id.btn_resourcelist);
		tap(host, "photos", false);
		tap(host, "sunset.jpg", false);
		assertEquals(LazyImageViewer.class, host.top().getClass());
		host.top().finish();
		until(host, ResourceList.class);
		back(host);
		tap(host, "music", false);
		tap(host, "tone.mp3", false);
		assertEquals(FolderPlayer.class, host.top().getClass());
		host.top().finish();
		until(host, ResourceList.class);
		back(host);
		tap(host, "docs", false);
		tap(host, "readme.txt", false);
		assertEquals(TextEditor.class, host.top().getClass());
		assertTrue(host.texts().toString().contains("Welcome to the school cloud drive."));
	}

	@Test
	public void makesRenamesCopiesMovesAndDeletesIntoTheRecycleBin() throws Exception {
		Host host = files(R.id.btn_resourcelist);
		new FileOutputStream(server("music/BrowseMultiA.txt")).close();
		new FileOutputStream(server("music/BrowseMultiB.txt")).close();
		tap(host, "docs", false);
		// Menu item 1 opens the menu that offers New folder.
		host.top().onOptionsItemSelected(new RoboMenuItem(1));
		pick(host, "New folder");
		confirm(host, "BrowseOps");
		assertTrue(server("docs/BrowseOps").isDirectory());

		tap(host, "BrowseOps", true);
		pick(host, "Rename");
		confirm(host, "BrowseOps2");
		assertTrue(server("docs/BrowseOps2").isDirectory());

		tap(host, "readme.txt", true);
		pick(host, "Copy");
		// After Copy the target is chosen by tapping from the root, docs then BrowseOps2, and
		// file_ok pastes into it.
		tap(host, "docs", false);
		tap(host, "BrowseOps2", false);
		host.top().findViewById(R.id.file_ok).performClick();
		host.settle();
		assertEquals(asList("readme.txt"), rows(host));
		assertTrue(server("docs/BrowseOps2/readme.txt").isFile());

		back(host);
		tap(host, "BrowseOps2", true);
		pick(host, "Move");
		tap(host, "music", false);
		host.top().findViewById(R.id.file_ok).performClick();
		host.settle();
		assertTrue(server("music/BrowseOps2/readme.txt").isFile());
		assertFalse(server("docs/BrowseOps2").exists());

		tap(host, "BrowseOps2", true);
		pick(host, "Delete");
		confirm(host, null);
		assertFalse(rows(host).contains("BrowseOps2"));
		assertFalse(server("music/BrowseOps2").exists());
		boolean recycled = false;
		// Searches every entry under recycle, since the name of the entry made for this deletion
		// is not known in advance.
		for (File bin : StandInServer.data("recycle").listFiles()) recycled |= new File(bin, "BrowseOps2/readme.txt").isFile();
		assertTrue(recycled);

		// FilesDownloadButton switches the list to multiple selection; taps then mark rows, and
		// file_process opens the action menu for them.
		host.top().findViewById(R.id.FilesDownloadButton).performClick();
		tap(host, "BrowseMultiA.txt", false);
		tap(host, "BrowseMultiB.txt", false);
		host.top().findViewById(R.id.file_process).performClick();
		host.settle();
		pick(host, "Delete");
		confirm(host, null);
		assertFalse(server("music/BrowseMultiA.txt").exists() || server("music/BrowseMultiB.txt").exists());
	}

	@Test
	public void groupSharedLeavesToTheHomeWhileUDriveAndMediaWizardGoBackToTheFolder() throws Exception {
		Host host = files(R.id.btn_groupshared);
		// Group shares are labelled with their owner, here bob.
		assertTrue(rows(host).contains("shared - [owner - bob]"));
		tap(host, "shared - [owner - bob]", false);
		assertTrue(rows(host).contains("board.jpg"));
		back(host);
		// Two backs leave the group share for the home screen, whereas back from U-Drive below
		// returns to the folder.
		back(host);
		until(host, MPortalMain.class);

		((TabActivity) host.top()).getLocalActivityManager().getActivity("CyvatoMain").findViewById(R.id.btn_resourcelist).performClick();
		until(host, ResourceList.class);
		tap(host, "videos", false);
		host.top().findViewById(R.id.ResourceListTitleSelector).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnUDrive).performClick();
		host.settle();
		assertTrue(rows(host).contains("notes.txt"));
		back(host);
		assertTrue(rows(host).contains("clip.mp4"));
		host.top().findViewById(R.id.ResourceListTitleSelector).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnMediaWizard).performClick();
		host.settle();
		assertTrue(host.texts().contains("MediaWizard"));
	}

	@Test
	public void sharesALinkConvertsAVideoAndAddsAFavourite() throws Exception {
		Host host = files(R.id.btn_resourcelist);
		String gone = "Gone" + System.nanoTime() + ".txt";
		new FileOutputStream(server("docs/" + gone)).close();
		tap(host, "docs", false);
		server("docs/" + gone).delete(); // gone from the server after it was listed, so it gets no link
		tap(host, gone, true);
		pick(host, "Share link");
		assertEquals(host.top().getString(R.string.execution_failed), ShadowToast.getTextOfLatestToast());
		tap(host, "readme.txt", true);
		pick(host, "Share link");
		confirm(host, null);
		ClipboardManager clip = (ClipboardManager) host.top().getSystemService(Context.CLIPBOARD_SERVICE);
		// The assertion message shows the clipboard text when it is not an https link.
		assertTrue(String.valueOf(clip.getText()), String.valueOf(clip.getText()).startsWith("https://"));

		back(host);
		tap(host, "videos", false);
		tap(host, "clip.mp4", true);
		pick(host, "Convert video");
		// The convert dialog reports three conversions left, and confirming writes clip_phone.mp4
		// into MediaWizard on the server.
		assertTrue(host.texts().contains("Conversions left: 3. Convert for:"));
		confirm(host, null);
		assertTrue(server("MediaWizard/clip_phone.mp4").isFile());

		File favourite = new File("/mnt/sdcard/tcpa/clip.mp4");
		// Deletes any earlier copy so the final check proves a fresh download.
		favourite.delete();
		Activity list = host.top();
		tap(host, "clip.mp4", true);
		pick(host, "Add to My Favorites");
		Activity picker = until(host, Location_FileDialog.class).top();
		picker.findViewById(R.id.okBtn).performClick();
		host.settle();
		// Delivers the picker's result code and intent to the list activity, which then saves the
		// favourite.
		shadowOf(list).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		host.settle();
		assertTrue(favourite.isFile());
	}

	@Test
	public void openWithOnAFileNeverOpenedFetchesItAndOffersTheChooser() throws Exception {
		Host host = files(R.id.btn_resourcelist);
		String name = "Send" + System.nanoTime() + ".txt";
		java.nio.file.Files.write(server("docs/" + name).toPath(), "to send".getBytes());
		tap(host, "docs", false);
		tap(host, name, true);
		pick(host, "Open with / send");
		assertEquals(ResourceList.class, host.top().getClass());
		// The last intent in host.handedOut is the chooser started while the list stayed on top.
		Intent chooser = host.handedOut.get(host.handedOut.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		File sent = new File(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());
		assertEquals(new File(CyvaToEnv.CYVATO_LOCAL_CACHE, "docs/" + name), sent);
		// Seven bytes, the length of to send, so the whole file was fetched into the cache before
		// being offered.
		assertEquals(7, sent.length());
	}

	@Test
	public void otherFilesAreFetchedToTheCacheAndOpenedButABigOneOnMobileDataAsksFirst() throws Exception {
		Host host = files(R.id.btn_resourcelist);
		new FileOutputStream(server("docs/BrowseSmall.pdf")).close();
		RandomAccessFile big = new RandomAccessFile(server("docs/BrowseBig.pdf"), "rw");
		// 15 MiB, large enough to raise the transmission alert, while the empty BrowseSmall.pdf
		// opens without asking.
		big.setLength(15 * 1024 * 1024);
		big.close();
		tap(host, "docs", false);
		tap(host, "BrowseSmall.pdf", false);
		assertTrue(new File(CyvaToEnv.CYVATO_LOCAL_CACHE, "docs/BrowseSmall.pdf").isFile());

		tap(host, "BrowseBig.pdf", false);
		assertTrue(host.texts().contains(host.top().getString(R.string.transmission_alert_txt)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.settle();
		assertFalse(new File(CyvaToEnv.CYVATO_LOCAL_CACHE, "docs/BrowseBig.pdf").exists());
	}

	@Test
	public void takenNamesAreRefusedAndAPasteIntoTheSameFolderCopiesUnderANewName() throws Exception {
		Host host = files(R.id.btn_resourcelist);
		new FileOutputStream(server("photos/BrowseRules.txt")).close();
		tap(host, "photos", false);
		host.top().onOptionsItemSelected(new RoboMenuItem(1));
		pick(host, "New folder");
		// sunset.jpg already exists in photos as a file, so a folder of that name is refused.
		confirm(host, "sunset.jpg");
		assertEquals(host.top().getString(R.string.toast_folder_existed_name), ShadowToast.getTextOfLatestToast());
		tap(host, "BrowseRules.txt", true);
		pick(host, "Copy");
		tap(host, "photos", false);
		host.top().findViewById(R.id.file_ok).performClick();
		host.settle();
		// A copy pasted into its own folder gets the copy_ prefix.
		assertTrue(server("photos/copy_BrowseRules.txt").isFile());
		tap(host, "BrowseRules.txt", true);
		pick(host, "Rename");
		// copy_BrowseRules has no extension, yet it is refused as taken by copy_BrowseRules.txt.
		confirm(host, "copy_BrowseRules");
		assertEquals(host.top().getString(R.string.alert_dialog_name_exist), ShadowToast.getTextOfLatestToast());
		tap(host, "BrowseRules.txt", true);
		pick(host, "Move");
		tap(host, "photos", false);
		host.top().findViewById(R.id.file_ok).performClick();
		host.settle();
		// Moving into the folder the file is already in is refused, and the file stays where it
		// was.
		assertEquals(host.top().getString(R.string.dont_move), ShadowToast.getTextOfLatestToast());
		assertTrue(server("photos/BrowseRules.txt").isFile());
	}

	@Test
	public void songPickedInTheAudioPickerIsUploadedToTheOpenFolder() throws Exception {
		File song = new File("/mnt/sdcard/BrowseTest-" + System.nanoTime() + "/picked.mp3");
		song.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(song);
		out.write(new byte[] {1, 2, 3});
		out.close();
		Host host = files(R.id.btn_resourcelist);
		tap(host, "music", false);
		host.top().onOptionsItemSelected(new RoboMenuItem(2));
		pick(host, "Music");
		Intent asked = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*");
		// Menu item 2 then Music asks for audio; the test answers with a file URI as a picker
		// would, and 3 bytes on the server show the upload happened.
		shadowOf(host.top()).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
		host.settle();
		assertEquals(3, server("music/picked.mp3").length());
	}
}
