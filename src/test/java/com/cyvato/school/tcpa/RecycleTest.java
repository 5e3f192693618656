/*
 * Tests the recycle bin, the downloads browser, the older favourites send screen and the download
 * history by driving them from a Host whose top screen starts as the cloud file list. Each test
 * seeds files in one of two ways: on the StandInServer, made with PickerTest.cloudFile and binned
 * with DeleteAPI, or under PickerTest.SD on the device. It then reaches a screen through the title
 * selector or an explicit intent, clicks list rows by the value in a named column, and picks
 * context options by their string. Every action that starts work is followed by host.settle()
 * before the toasts, list columns and stored files are checked. Names carry System.nanoTime() so
 * they do not collide with files left in the shared storage.
 */
package com.cyvato.school.tcpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.cyvato.school.tcpa.api.DeleteAPI;
import com.cyvato.school.tcpa.api.StandInServer;
import com.cyvato.school.tcpa.browser.Location_FileDialog;
import com.cyvato.school.tcpa.image.LazyImageViewer;
import com.cyvato.school.tcpa.recycle.RecycleManager;
import com.cyvato.school.tcpa.recycle.RecycleManagerEX;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.text.TextEditor;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The recycle bin, the downloaded files (favourites) and the download history. */
@RunWith(HostRunner.class)
public class RecycleTest {

	/** Opens one of the places in the title selector of alice's files. */
	static Activity place(Host host, int button, Class<?> screen) throws Exception {
		// The selector is opened on whatever screen is on top, so callers must be on the file
		// list, and the dialog it shows is taken as the latest dialog.
		host.top().findViewById(R.id.ResourceListTitleSelector).performClick();
		Dialog selector = ShadowDialog.getLatestDialog();
		selector.findViewById(button).performClick();
		// Settling lets the click start the chosen screen, and until then returns that screen once
		// it is on top.
		host.settle();
		return PickerTest.until(host, screen);
	}

	/**
	 * Clicks an option by its text rather than a fixed position: the option's string is looked up
	 * in the menu's string array and that index is clicked. For example, if the array holds A, B
	 * and the option names B, item 1 is clicked.
	 */
	static void choose(int array, int option) {
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		String[] items = options.getContext().getResources().getStringArray(array);
		shadowOf(options).clickOnItem(Arrays.asList(items).indexOf(options.getContext().getString(option)));
	}

	/** Moves files of the test's own from alice's docs to the bin, as deleting them does. */
	static String[] binned(int count) throws Exception {
		// Each file is made in docs with the content "binned", which is what the recovery tests
		// read back from the server afterwards.
		String[] names = new String[count];
		for (int i = 0; i < count; i++) {
			names[i] = PickerTest.cloudFile("docs", "binned");
			// The delete must succeed, or the bin would not hold the file the test then looks for.
			assertTrue(new DeleteAPI().deleteItems("/dav/webdav.php/docs", names[i]));
		}
		return names;
	}

	@Test
	public void binItemIsRecoveredToItsFolder() throws Exception {
		Host host = PickerTest.files();
		String name = binned(1)[0];
		Activity bin = place(host, R.id.btnRecycle, RecycleManagerEX.class);
		PickerTest.click((ListView) bin.findViewById(R.id.listview), "FILE_NAME", name);
		choose(R.array.recycle_manager_extra_menu, R.string.recycle_extra_menu_recover);
		host.settle();
		// Recovery must do three things: show the success toast, put the file back in docs with
		// its content, and drop its row from the bin.
		assertEquals(bin.getString(R.string.recycle_response_success), ShadowToast.getTextOfLatestToast());
		assertEquals("binned", PickerTest.read(StandInServer.data("dav/alice/docs/" + name)));
		assertFalse(PickerTest.column((ListView) bin.findViewById(R.id.listview), "FILE_NAME").contains(name));
	}

	@Test
	public void binnedFolderOpensToItsContents() throws Exception {
		Host host = PickerTest.files();
		String folder = "dir" + System.nanoTime();
		// The folder is made straight in the server's storage, and one file is placed inside it
		// before the folder is binned.
		StandInServer.data("dav/alice/docs/" + folder).mkdirs();
		PickerTest.cloudFile("docs/" + folder, "inside");
		assertTrue(new DeleteAPI().deleteItems("/dav/webdav.php/docs", folder));
		Activity bin = place(host, R.id.btnRecycle, RecycleManagerEX.class);
		ListView rows = (ListView) bin.findViewById(R.id.listview);
		PickerTest.click(rows, "FILE_NAME", folder);
		host.settle();
		List<Object> names = PickerTest.column((ListView) bin.findViewById(R.id.listview), "FILE_NAME");
		// Opening the binned folder replaces the rows with its contents, so the single file made
		// inside it must be the only row.
		assertEquals(1, names.size());
		assertTrue(names.get(0).toString().endsWith(".txt"));
	}

	@Test
	public void severalBinItemsAreDeletedForGoodTogether() throws Exception {
		Host host = PickerTest.files();
		String[] names = binned(2);
		Activity bin = place(host, R.id.btnRecycle, RecycleManagerEX.class);
		// Multi-select mode makes row clicks add to a selection instead of opening a row.
		bin.findViewById(R.id.multiBtn).performClick();
		host.settle();
		for (String name : names) PickerTest.click((ListView) bin.findViewById(R.id.listview), "FILE_NAME", name);
		bin.findViewById(R.id.file_process).performClick();
		// A delete from the bin removes the item for good, so the test checks both the list and
		// the server storage.
		choose(R.array.recycle_manager_extra_menu, R.string.recycle_extra_menu_delete);
		host.settle();
		assertEquals(bin.getString(R.string.recycle_response_success), ShadowToast.getTextOfLatestToast());
		for (String name : names) {
			assertFalse(PickerTest.column((ListView) bin.findViewById(R.id.listview), "FILE_NAME").contains(name));
			assertFalse(StandInServer.data("dav/alice/docs/" + name).exists());
		}
	}

	@Test
	public void binSortedByNameInverseListsTheLaterNameFirst() throws Exception {
		Host host = PickerTest.files();
		String[] names = binned(2);
		Activity bin = place(host, R.id.btnRecycle, RecycleManagerEX.class);
		// Position 1 of the sort dialog is taken here as sorting by name in reverse order.
		bin.findViewById(R.id.sortBtn).performClick();
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sortlist);
		options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
		host.settle();
		List<Object> rows = PickerTest.column((ListView) bin.findViewById(R.id.listview), "FILE_NAME");
		// The second binned name is made after the first and is expected to sort after it, so a
		// reversed sort must list it first. Both names must be present.
		assertTrue(rows.indexOf(names[1]) >= 0 && rows.indexOf(names[1]) < rows.indexOf(names[0]));
	}

	@Test
	public void downloadedPictureOpensInTheImageViewer() throws Exception {
		Host host = PickerTest.files();
		File dir = new File(PickerTest.SD, "tcpa/fav-" + System.nanoTime());
		dir.mkdirs();
		// deviceFile takes a path relative to SD, so the SD prefix is cut from the folder path.
		// The remainder starts with "/tcpa/".
		PickerTest.deviceFile(dir.getPath().substring(PickerTest.SD.getPath().length()) + "/class.png", "png");
		Activity favourites = place(host, R.id.btnMyFavorite, FavoriteActivity.class);
		// The downloads screen opens at the tcpa folder, so the new folder is clicked by its bare
		// name.
		PickerTest.click((ListView) favourites.findViewById(R.id.file_listview), "itemText", dir.getName());
		host.settle();
		PickerTest.click((ListView) favourites.findViewById(R.id.file_listview), "itemText", "class.png");
		host.settle();
		Activity viewer = PickerTest.until(host, LazyImageViewer.class);
		// The viewer is given the picture's full device path in the pic_path extra.
		assertEquals(dir + "/class.png", viewer.getIntent().getStringExtra("pic_path"));
	}

	@Test
	public void openedCloudFileIsInTheHistorySearchedAndCleared() throws Exception {
		Host host = PickerTest.files();
		String name = PickerTest.cloudFile("docs", "seen");
		ListView files = (ListView) host.top().findViewById(R.id.ResourceListView);
		// Opening docs and then the file shows it in the TextEditor. Finishing the editor returns
		// to ResourceList, and the file list's title selector is reached from there.
		PickerTest.click(files, "itemText", "docs");
		host.settle();
		PickerTest.click(files, "itemText", name);
		PickerTest.until(host.settle(), TextEditor.class).finish();
		PickerTest.until(host.settle(), ResourceList.class);
		Activity history = place(host, R.id.btnHistoryList, Historylistfile.class);
		ListView rows = (ListView) history.findViewById(R.id.HistoryListView);
		// The history must hold exactly the one file opened above.
		assertEquals(Arrays.asList((Object) name), PickerTest.column(rows, "itemText"));
		PickerTest.click(rows, "itemText", name);
		// Opening a history entry is expected to report that no application is available.
		assertEquals(history.getString(R.string.application_not_available), ShadowToast.getTextOfLatestToast());

		history.findViewById(R.id.multiBtn).performClick();
		history.findViewById(R.id.file_process).performClick();
		// The search option shows the query field, and a query that matches nothing leaves the
		// list empty.
		choose(R.array.history_extra_menu, R.string.history_extra_menu_search);
		((EditText) history.findViewById(R.id.SearchQueryEditText)).setText("zzz");
		host.settle();
		assertEquals(0, rows.getAdapter().getCount());

		history.findViewById(R.id.file_process).performClick();
		choose(R.array.history_extra_menu, R.string.history_extra_menu_reset);
		// The reset asks for confirmation; only after the positive button does the history list
		// become empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(0, ((ListView) history.findViewById(R.id.HistoryListView)).getAdapter().getCount());
	}

	@Test
	public void olderBinScreenRestoresTheChosenItem() throws Exception {
		Host host = PickerTest.files();
		String name = binned(1)[0];
		// The older bin screen has no selector entry, so it is started by intent from the top
		// screen.
		host.top().startActivity(new Intent(host.top(), RecycleManager.class));
		RecycleManager bin = (RecycleManager) PickerTest.until(host.settle(), RecycleManager.class);
		PickerTest.click((ListView) bin.findViewById(R.id.recycle_listview), "FILE_NAME", name);
		// The restore action is fired by calling onOptionsItemSelected with a menu item carrying
		// restore_recycle, without opening the screen's menu.
		bin.onOptionsItemSelected(new ActionMenuItem(bin, 0, R.id.restore_recycle, 0, 0, ""));
		host.settle();
		assertEquals("binned", PickerTest.read(StandInServer.data("dav/alice/docs/" + name)));
		assertFalse(PickerTest.column((ListView) bin.findViewById(R.id.recycle_listview), "FILE_NAME").contains(name));
	}

	/** Opens a device folder among the downloads (FavoriteActivity) in multi-select mode; its rows. */
	private static ListView selecting(Host host, String folder) throws Exception {
		// The folder is clicked by the name it has among the tcpa contents, and multi-select is
		// then switched on inside it.
		Activity favourites = place(host, R.id.btnMyFavorite, FavoriteActivity.class);
		ListView rows = (ListView) favourites.findViewById(R.id.file_listview);
		PickerTest.click(rows, "itemText", folder);
		host.settle();
		favourites.findViewById(R.id.multiBtn).performClick();
		host.settle();
		return rows;
	}

	@Test
	public void newFolderIsMadeAndAFileDeletedAmongTheDownloads() throws Exception {
		String dir = "tcpa/nf-" + System.nanoTime();
		Host host = PickerTest.files();
		PickerTest.deviceFile(dir + "/gone.txt", "x");
		// substring(5) cuts "tcpa/" to leave the name listed on the downloads screen, e.g.
		// "tcpa/nf-123" gives "nf-123".
		ListView rows = selecting(host, dir.substring(5));
		Activity favourites = host.top();
		favourites.findViewById(R.id.file_add).performClick();
		AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) naming.findViewById(R.id.new_folder_name)).setText("made");
		// Confirming the name makes the folder on the device and adds its row in the same open
		// list.
		naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(new File(PickerTest.SD, dir + "/made").isDirectory());
		assertTrue(PickerTest.column(rows, "itemText").contains("made"));

		PickerTest.click(rows, "itemText", "gone.txt");
		favourites.findViewById(R.id.file_process).performClick();
		// Deleting a selected download removes both the device file and its row.
		choose(R.array.favorite_extra_menu, R.string.extra_menu_delete);
		host.settle();
		assertFalse(new File(PickerTest.SD, dir + "/gone.txt").exists());
		assertFalse(PickerTest.column(rows, "itemText").contains("gone.txt"));
	}

	@Test
	public void downloadedFileIsCopiedToTheDeviceFolderPicked() throws Exception {
		String from = "tcpa/from-" + System.nanoTime(), to = "to-" + System.nanoTime();
		Host host = PickerTest.files();
		PickerTest.deviceFile(from + "/kept.txt", "copy me");
		new File(PickerTest.SD, "tcpa/" + to).mkdirs();
		// As above, substring(5) leaves the folder name without "tcpa/".
		ListView rows = selecting(host, from.substring(5));
		Activity favourites = host.top();
		PickerTest.click(rows, "itemText", "kept.txt");
		favourites.findViewById(R.id.file_process).performClick();
		choose(R.array.favorite_extra_menu, R.string.extra_menu_copy);
		Activity picker = PickerTest.until(host.settle(), Location_FileDialog.class);
		// The picker is walked from the device root down to tcpa and then to the target folder
		// before OK is pressed.
		PickerTest.click((ListView) picker.findViewById(R.id.file_listview), "itemText", "tcpa");
		host.settle();
		PickerTest.click((ListView) picker.findViewById(R.id.file_listview), "itemText", to);
		host.settle();
		picker.findViewById(R.id.okBtn).performClick();
		host.settle();
		// The picker's result is handed back to the downloads screen with receiveResult, and the
		// copy runs once that result arrives.
		shadowOf(favourites).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		host.settle();
		assertEquals("copy me", PickerTest.read(new File(PickerTest.SD, "tcpa/" + to + "/kept.txt")));
		// A copy keeps the source file in place.
		assertTrue(new File(PickerTest.SD, from + "/kept.txt").exists());
	}

	/** Marks the device file as a favourite, picks it in Favorites' file list to send, and opens folder `to` on the send screen. */
	private static Activity sendScreen(Host host, File file, String to) throws Exception {
		// The file is recorded as a favourite in the database, so the older Favorites screen lists
		// it.
		DataBaseHelper.getInstance().newFavorite(file.getPath(), file.getName(), "", 0, "3 B", 0);
		host.top().startActivity(new Intent(host.top(), Favorites.class));
		Favorites favourites = (Favorites) PickerTest.until(host.settle(), Favorites.class);
		// The files tab is shown, and the row is clicked so it is chosen before the menu action
		// with id 1 opens the send screen.
		favourites.findViewById(R.id.Favorite_FilesButton).performClick();
		PickerTest.click((ListView) favourites.findViewById(R.id.FavoritesListView), "itemText", file.getName());
		favourites.onOptionsItemSelected(new RoboMenuItem(1));
		Activity send = PickerTest.until(host.settle(), Location_SendFileDialog.class);
		// Clicking the target folder opens it on the send screen, so the send button sends the
		// file there.
		PickerTest.click((ListView) send.findViewById(R.id.ResourceListView), "itemText", to);
		host.settle();
		return send;
	}

	@Test
	public void olderFavouritesSendTheChosenFileToADeviceFolder() throws Exception {
		String to = "sent-" + System.nanoTime();
		new File(PickerTest.SD, to).mkdirs();
		Host host = PickerTest.files();
		File kept = PickerTest.deviceFile("tcpa/fav" + System.nanoTime() + ".txt", "fav");
		Activity send = sendScreen(host, kept, to);
		send.findViewById(R.id.Send_This_Folder_Button).performClick();
		host.settle();
		// The sent copy keeps the file's name and content.
		assertEquals("fav", PickerTest.read(new File(PickerTest.SD, to + "/" + kept.getName())));
	}

	@Test
	public void aFavouriteWhoseFileIsGoneIsReportedAsNotSent() throws Exception {
		String to = "sent-" + System.nanoTime();
		new File(PickerTest.SD, to).mkdirs();
		Host host = PickerTest.files();
		File gone = PickerTest.deviceFile("tcpa/gone" + System.nanoTime() + ".txt", "gone");
		Activity send = sendScreen(host, gone, to);
		// The file is removed after it was chosen but before sending, so the send must fail with
		// the execution_failed toast.
		assertTrue(gone.delete());
		send.findViewById(R.id.Send_This_Folder_Button).performClick();
		host.settle();
		assertEquals(send.getString(R.string.execution_failed), ShadowToast.getTextOfLatestToast());
	}
}
