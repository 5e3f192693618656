/*
 * Covers the pickers and editors that move files between the device card (Host.CARD) and the
 * user's cloud folder kept in StandInServer's data directory. files logs in and opens ResourceList
 * from the main tab. Each test then starts a picker or editor and drives it through its views,
 * dialogs or menu items. Uploads are checked by reading the server's copy with uploaded, and
 * downloads by reading the card. For screens started for a result, answer passes the finished
 * screen's result to its caller by hand. Media is a ContentProvider registered under
 * MediaStore.AUTHORITY so LazyPhotoGrid finds a picture. File names carry System.nanoTime() so
 * runs do not share files.
 */
package com.cyvato.school.tcpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.cyvato.school.tcpa.api.StandInServer;
import com.cyvato.school.tcpa.browser.FileBrowser;
import com.cyvato.school.tcpa.browser.FileBrowserEX;
import com.cyvato.school.tcpa.browser.FileBrowserUploadFolderSelector;
import com.cyvato.school.tcpa.browser.GetFileDialog;
import com.cyvato.school.tcpa.browser.Location_FileDialog;
import com.cyvato.school.tcpa.browser.Location_FileDialogEX;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.image.LazyPhotoGrid;
import com.cyvato.school.tcpa.text.TextEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Device file pickers, the cloud folder and file pickers, the text editors and the send dialogs. */
@RunWith(HostRunner.class)
public class PickerTest {
	/** The device's storage, where the app's pickers look (/mnt/sdcard). */
	static final File SD = Host.CARD;

	static Activity until(Host host, Class<?> screen) throws Exception {
		// Settles at most six times, then requires the exact class, unlike MusicTest's isInstance,
		// and returns the top activity.
		for (int i = 0; i < 6 && !screen.isInstance(host.top()); i++) host.settle();
		assertEquals(screen, host.top().getClass());
		return host.top();
	}

	/** Logs alice in and opens her files, as from the cloud tab. */
	static Host files() throws Exception {
		Host host = Host.start();
		until(host, CustomLoginView.class);
		((EditText) host.top().findViewById(R.id.etAccount)).setText("alice");
		((EditText) host.top().findViewById(R.id.etPass)).setText("alice123");
		host.top().findViewById(R.id.tvLogin).performClick();
		host.settle();
		TabActivity main = (TabActivity) until(host, MPortalMain.class);
		// The resource-list button lives in the "CyvatoMain" child activity of the tab host, so it
		// is found through the LocalActivityManager.
		main.getLocalActivityManager().getActivity("CyvatoMain").findViewById(R.id.btn_resourcelist).performClick();
		host.settle();
		until(host, ResourceList.class);
		return host.settle();
	}

	static File deviceFile(String name, String text) throws Exception {
		// name may include folders, which are created. An existing file is overwritten with the
		// UTF-8 text.
		File f = new File(SD, name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	/** Puts a text file of the test's own into alice's cloud folder; returns its name. */
	static String cloudFile(String folder, String text) throws Exception {
		String name = "t" + System.nanoTime() + ".txt";
		// The folder must already exist on the server, since Files.write creates no parent
		// folders.
		Files.write(StandInServer.data("dav/alice/" + folder + "/" + name).toPath(), text.getBytes("UTF-8"));
		return name;
	}

	/** What the server holds at path once the upload, which runs on the app's own threads, has put text there. */
	static String uploaded(Host host, String path, String text) throws Exception {
		File f = StandInServer.data(path);
		// Up to six settles. If the text never matches, the current content is returned so the
		// caller's assertEquals shows the difference; a missing file makes read throw.
		for (int i = 0; i < 6 && !(f.exists() && read(f).equals(text)); i++) host.settle();
		return read(f);
	}

	/** Hands the finished screen's result back to the screen that started it for one. */
	static void answer(Host host, Activity caller, Activity screen) throws Exception {
		// Waits up to six settles for the screen to finish, then feeds its intent, result code and
		// result data to the caller's onActivityResult through receiveResult.
		for (int i = 0; i < 6 && !screen.isFinishing(); i++) host.settle();
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		host.settle();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** One column of a list's rows, e.g. the names. */
	static List<Object> column(ListView list, String key) {
		List<Object> values = new ArrayList<Object>();
		// Rows must be HashMaps. A row without the key adds null.
		for (int i = 0; i < list.getCount(); i++) values.add(((HashMap<?, ?>) list.getItemAtPosition(i)).get(key));
		return values;
	}

	/**
	 * Clicks the first row whose value under key equals text, passing the position as the id.
	 * getChildAt(i) is null for a row that is not laid out. An unlisted text fails the test.
	 */
	static void click(ListView list, String key, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			if (text.equals(((HashMap<?, ?>) list.getItemAtPosition(i)).get(key))) {
				list.performItemClick(list.getChildAt(i), i, i);
				return;
			}
		}
		throw new AssertionError(text + " not listed");
	}

	@Test
	public void cloudTextFileIsEditedAndSavedBack() throws Exception {
		Host host = files();
		// The cloud file uses CRLF line ends. The editor shows "first\n", and the saved
		// "edited\nlines" comes back to the server as "edited\r\nlines", so line ends are
		// converted both ways.
		String name = cloudFile("docs", "first\r\n");
		Activity list = host.top();
		ListView files = (ListView) list.findViewById(R.id.ResourceListView);
		click(files, "itemText", "docs");
		host.settle();
		click(files, "itemText", name);
		host.settle();
		TextEditor editor = (TextEditor) until(host, TextEditor.class);
		assertEquals("first\n", ((EditText) editor.findViewById(R.id.text_edit)).getText().toString());
		((EditText) editor.findViewById(R.id.text_edit)).setText("edited\nlines");
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.settle();
		// Back with unsaved text keeps the editor open behind a dialog. Cancelling that dialog
		// leaves the text, and save_note then uploads it.
		assertFalse(editor.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		editor.onOptionsItemSelected(new ActionMenuItem(editor, 0, R.id.save_note, 0, 0, ""));
		host.settle();
		answer(host, list, editor);
		assertEquals("edited\r\nlines", uploaded(host, "dav/alice/docs/" + name, "edited\r\nlines"));
	}

	@Test
	public void fileSharedFromAnotherAppIsSentToTheChosenFolder() throws Exception {
		Host host = files();
		String name = "share-" + System.nanoTime() + ".txt";
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(deviceFile(name, "shared")));
		// The share is resolved through the package manager, so the screen declared for text/plain
		// sends is the one started; it must be SendFileDialog.
		ActivityInfo target = host.top().getPackageManager().resolveActivity(share, 0).activityInfo;
		host.top().startActivity(share.setClassName(target.packageName, target.name));
		Activity send = until(host.settle(), SendFileDialog.class);
		ListView rows = (ListView) send.findViewById(R.id.ResourceListView);
		click(rows, "itemText", "docs");
		host.settle();
		// The row object shown inside docs, kept to compare by identity after going back.
		Object shown = rows.getAdapter().getItem(0);
		// Going back loads the parent listing on a background thread into DomainController's
		// shared list.
		send.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// the back load refills the shared list on its thread; the rows shown change only on the UI thread
		List<HashMap<String, Object>> loaded = com.cyvato.school.tcpa.domain.DomainController.getCurrentListItem();
		// Polls up to 100 times, 50 ms apart (about 5 s), locking the list so the read does not
		// race the loader. It stops once the parent listing with docs is in it.
		for (int i = 0; i < 100; i++, Thread.sleep(50)) synchronized (loaded) { if (String.valueOf(loaded).contains("itemText=docs")) break; }
		// Identity check: the adapter still hands out the very row shown before going back.
		assertTrue(shown == rows.getAdapter().getItem(0));
		host.settle();
		click(rows, "itemText", "docs");
		host.settle();
		// With docs reopened, the send button uploads the shared file into it.
		send.findViewById(R.id.Send_This_Folder_Button).performClick();
		host.settle();
		assertEquals("shared", uploaded(host, "dav/alice/docs/" + name, "shared"));
	}

	@Test
	public void cloudFileIsDownloadedToTheDeviceFolderPicked() throws Exception {
		Host host = files();
		Activity list = host.top();
		String name = cloudFile("docs", "kept");
		ListView files = (ListView) list.findViewById(R.id.ResourceListView);
		click(files, "itemText", "docs");
		host.settle();
		for (int i = 0; i < files.getCount(); i++) {
			if (name.equals(((HashMap<?, ?>) files.getItemAtPosition(i)).get("itemText"))) files.getOnItemLongClickListener().onItemLongClick(files, null, i, i);
		}
		ListView menu = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.poplist);
		// The download entry is found by its label in longclickfilecontext, so its position
		// follows that array's order.
		int download = Arrays.asList(list.getResources().getStringArray(R.array.longclickfilecontext)).indexOf(list.getString(R.string.settings_downloads_label));
		menu.performItemClick(null, download, download);
		Activity picker = until(host.settle(), Location_FileDialog.class);
		// OK without moving returns the folder the picker starts in, /mnt/sdcard/tcpa, which the
		// download then fills.
		picker.findViewById(R.id.okBtn).performClick();
		host.settle();
		assertEquals("/mnt/sdcard/tcpa", shadowOf(picker).getResultIntent().getStringExtra("selected_path"));
		answer(host, list, picker);
		// Waits up to six settles for the downloaded file to appear on the card.
		for (int i = 0; i < 6 && !new File(SD, "tcpa/" + name).exists(); i++) host.settle();
		assertEquals("kept", read(new File(SD, "tcpa/" + name)));
	}

	@Test
	public void channelListBackedUpToTheCloudIsRestoredFromIt() throws Exception {
		Host host = files();
		Activity list = host.top();
		String name = "backup-" + System.nanoTime() + ".upl";
		File backup = new File(CyvaToEnv.CYVATO_LOCAL_CACHE, name);
		backup.getParentFile().mkdirs();
		Files.write(backup.toPath(), "[]".getBytes());
		// A channel list given by the "channel" extra is sent from the local cache to the cloud
		// root.
		list.startActivity(new Intent(Intent.ACTION_SEND).setClass(list, SendFileDialog.class).putExtra("channel", backup.getPath()));
		until(host.settle(), SendFileDialog.class).findViewById(R.id.Send_This_Folder_Button).performClick();
		host.settle();
		assertEquals("[]", uploaded(host, "dav/alice/" + name, "[]"));

		list.startActivity(new Intent(list, GetFileDialog.class).putExtra("filter_ext", "upl"));
		Activity picker = until(host.settle(), GetFileDialog.class);
		ListView files = (ListView) picker.findViewById(R.id.ResourceListView);
		for (int i = 0; i < files.getCount(); i++) {
			String text = "" + ((HashMap<?, ?>) files.getItemAtPosition(i)).get("itemText");
			// With filter_ext "upl", every row is either an .upl file or a name without a dot.
			assertTrue(text, text.endsWith(".upl") || text.indexOf('.') < 0);
		}
		click(files, "itemText", name);
		host.settle();
		// Picking the backup returns type 978 and a local list_path holding the downloaded list.
		assertEquals(978, shadowOf(picker).getResultIntent().getIntExtra("type", 0));
		assertEquals("[]", read(new File(shadowOf(picker).getResultIntent().getStringExtra("list_path"))));
	}

	@Test
	public void backupPickerListsOnlyBackupFilesAndReturnsThePickedOne() throws Exception {
		Host host = files();
		Activity list = host.top();
		String name = "list-" + System.nanoTime();
		deviceFile(name + ".upl", "[]");
		deviceFile(name + ".txt", "no");
		// Rooted at /mnt/ with sd_path "sdcard/", the single-mode picker filtered to "upl" lists
		// the .upl file and hides its .txt sibling.
		list.startActivity(new Intent(list, FileBrowser.class).putExtra("origin_path", "/dav/webdav.php/").putExtra("root", "/mnt/")
				.putExtra("sd_path", "sdcard/").putExtra("filter_ext", "upl").putExtra("single_mode", "single_mode"));
		Activity picker = until(host.settle(), FileBrowser.class);
		List<Object> names = column((ListView) picker.findViewById(R.id.file_listview), "itemText");
		assertTrue(names.contains(name + ".upl"));
		assertFalse(names.contains(name + ".txt"));
		click((ListView) picker.findViewById(R.id.file_listview), "itemText", name + ".upl");
		host.settle();
		Intent picked = shadowOf(picker).getResultIntent();
		// The pick returns type 998 and a store_path whose file text names the picked file.
		assertEquals(998, picked.getIntExtra("type", 0));
		assertTrue(read(new File(picked.getStringExtra("store_path"))).contains(name + ".upl"));
	}

	@Test
	public void newTextFileIsNamedAsTextAndUploadedToTheOpenFolder() throws Exception {
		Host host = files();
		Activity list = host.top();
		// Saving a new text asks for a name in a dialog. ".txt" is appended, and the upload goes
		// to the folder given by folder_path.
		list.startActivityForResult(new Intent(list, TextEditor.class).putExtra("folder_path", "/dav/webdav.php"), 991);
		TextEditor editor = (TextEditor) until(host.settle(), TextEditor.class);
		((EditText) editor.findViewById(R.id.text_edit)).setText("new");
		editor.onOptionsItemSelected(new ActionMenuItem(editor, 0, R.id.save_note, 0, 0, ""));
		String name = "memo" + System.nanoTime();
		AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) naming.findViewById(R.id.new_text_name)).setText(name);
		naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		answer(host, list, editor);
		assertEquals("new", uploaded(host, "dav/alice/" + name + ".txt", "new"));
	}

	@Test
	public void fileBrowserLeftWithoutAPickUploadsNothing() throws Exception {
		Host host = files();
		Activity list = host.top();
		list.startActivityForResult(new Intent(list, FileBrowserEX.class).putExtra("origin_path", "/dav/webdav.php")
				.putExtra("root", "/mnt/").putExtra("sd_path", "sdcard/"), 5566);
		FileBrowserEX picker = (FileBrowserEX) until(host.settle(), FileBrowserEX.class);
		// android.R.id.home leaves without a pick. Once the result reaches the caller, it shows
		// the cancel-upload toast.
		picker.onOptionsItemSelected(new ActionMenuItem(picker, 0, android.R.id.home, 0, 0, ""));
		host.settle();
		answer(host, list, picker);
		assertEquals(list.getString(R.string.file_browser_cancel_upload), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareOfTheAppsOwnDataIsRefused() throws Exception {
		Host host = files();
		File own = new File(host.top().getApplicationInfo().dataDir, "own-" + System.nanoTime() + ".txt");
		own.getParentFile().mkdirs();
		Files.write(own.toPath(), "secret".getBytes());
		host.top().startActivity(new Intent(Intent.ACTION_SEND).setClass(host.top(), SendFileDialog.class)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("/mnt/sdcard/../.." + own.getPath()))));
		Activity send = until(host.settle(), SendFileDialog.class);
		send.findViewById(R.id.Send_This_Folder_Button).performClick();
		host.settle();
		assertEquals(send.getString(R.string.no_resource), ShadowToast.getTextOfLatestToast());
		assertFalse(StandInServer.data("dav/alice/" + own.getName()).exists());
	}

	@Test
	public void shareBeforeAnyLoginIsRefused() throws Exception {
		Host host = Host.start();
		Activity login = until(host, CustomLoginView.class);
		// With no login, the share shows no_login and the login screen stays on top.
		login.startActivity(new Intent(Intent.ACTION_SEND).setClass(login, SendFileDialog.class)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(deviceFile("refused.txt", "x"))));
		host.settle();
		assertEquals(login.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
		assertEquals(CustomLoginView.class, host.top().getClass());
	}

	@Test
	public void olderEditorsNewTextFileIsUploadedToTheOpenFolder() throws Exception {
		Host host = files();
		Activity list = host.top();
		list.startActivityForResult(new Intent(list, TextEditorView.class), 995);
		Activity editor = until(host.settle(), TextEditorView.class);
		((EditText) editor.findViewById(R.id.EditorText)).setText("older");
		// Menu item 2 of TextEditorView opens the naming dialog. The name is used as given, with
		// its own ".txt".
		editor.onOptionsItemSelected(new RoboMenuItem(2));
		String name = "old" + System.nanoTime() + ".txt";
		AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
		new File(SD, name).mkdirs(); // a folder on the card holds the name, so the text cannot be written
		((EditText) naming.findViewById(R.id.new_text_name)).setText(name);
		naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		// The editor shows its save-failure toast and stays open.
		assertEquals("存檔失敗", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		name = "old" + System.nanoTime() + ".txt";
		editor.onOptionsItemSelected(new RoboMenuItem(2));
		((EditText) naming.findViewById(R.id.new_text_name)).setText(name);
		naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		answer(host, list, editor);
		assertEquals("older", uploaded(host, "dav/alice/" + name, "older"));
	}

	@Test
	public void deviceFolderPickerHandsBackTheFolderOpened() throws Exception {
		Host host = files();
		Activity list = host.top();
		// The tcpa folder must exist so it can be listed and opened. OK then returns type 999 and
		// its path.
		new File(SD, "tcpa").mkdirs();
		list.startActivity(new Intent(list, Location_FileDialogEX.class).putExtra("origin_path", "/dav/webdav.php")
				.putExtra("root", "/mnt/").putExtra("sd_path", "sdcard/"));
		Activity picker = until(host.settle(), Location_FileDialogEX.class);
		click((ListView) picker.findViewById(R.id.file_listview), "itemText", "tcpa");
		host.settle();
		picker.findViewById(R.id.okBtn).performClick();
		host.settle();
		assertEquals(999, shadowOf(picker).getResultIntent().getIntExtra("type", 0));
		assertEquals("/mnt/sdcard/tcpa", shadowOf(picker).getResultIntent().getStringExtra("selected_path"));
	}

	@Test
	public void webDownloadIsSentOnToTheCloudFolderPicked() throws Exception {
		Host host = files();
		// The sub folder lets the selector go two levels deep.
		StandInServer.data("dav/alice/docs/sub").mkdirs();
		Activity list = host.top();
		String url = "https://cloud.school.example/ok.html";
		list.startActivity(new Intent(list, FileBrowserUploadFolderSelector.class).putExtra("from", "MProtalWebView")
				.putExtra("filePath", "").putExtra("uploadfileName", "ok.html").putExtra("url", url));
		FileBrowserUploadFolderSelector picker = (FileBrowserUploadFolderSelector) until(host.settle(), FileBrowserUploadFolderSelector.class);
		ListView folders = (ListView) picker.findViewById(R.id.file_listview);
		// Only folders are listed: "docs" is present, "U-Drive" is left out and no row has
		// itemType false.
		assertTrue(column(folders, "itemDirText").contains("docs"));
		assertFalse(column(folders, "itemDirText").contains("U-Drive"));
		assertFalse(column(folders, "itemType").contains(false));
		click(folders, "itemDirText", "docs");
		host.settle();
		click(folders, "itemDirText", "sub");
		host.settle();
		picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.settle();
		// Back from sub goes up a level instead of closing, so "sub" is listed again.
		assertFalse(picker.isFinishing());
		assertTrue(column(folders, "itemDirText").contains("sub"));
		picker.onOptionsItemSelected(new ActionMenuItem(picker, 0, R.id.complete, 0, 0, ""));
		host.settle();
		DownloadManager downloads = (DownloadManager) picker.getSystemService(Context.DOWNLOAD_SERVICE);
		// complete queues the web address with DownloadManager as request 0.
		assertEquals(Uri.parse(url), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
	}

	/** The device's media store (Robolectric has none): the pictures put in it, under /mnt/sdcard. */
	public static class Media extends ContentProvider {
		/**
		 * Static, so the provider instance Robolectric builds reads the pictures each test adds.
		 */
		static final List<File> PICTURES = new ArrayList<File>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only EXTERNAL_CONTENT_URI yields rows, with ids starting at 1. The loop condition
			// gives an empty cursor for any other URI. Projection, selection and order are
			// ignored.
			MatrixCursor rows = new MatrixCursor(new String[] { "_id", "_data", "_size" });
			for (int i = 0; uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) && i < PICTURES.size(); i++) {
				rows.addRow(new Object[] { i + 1, PICTURES.get(i).getPath(), PICTURES.get(i).length() });
			}
			return rows;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void pictureTickedInThePhotoPickerIsUploadedToTheOpenFolder() throws Exception {
		Host host = files();
		Activity list = host.top();
		String name = "photo" + System.nanoTime() + ".jpg";
		Media.PICTURES.add(deviceFile(name, "jpeg"));
		// Registering the provider under MediaStore.AUTHORITY routes the picker's media queries to
		// it, so the grid shows exactly the one picture.
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		list.startActivity(new Intent(list, LazyPhotoGrid.class));
		Activity picker = until(host.settle(), LazyPhotoGrid.class);
		GridView grid = (GridView) picker.findViewById(R.id.PhoneImageGrid);
		assertEquals(1, grid.getCount());
		// A cell built with no view to reuse. Clicking its CheckBox child ticks picture 0, and
		// selectBtn then uploads it to the open folder.
		ViewGroup cell = (ViewGroup) grid.getAdapter().getView(0, null, grid);
		for (int i = 0; i < cell.getChildCount(); i++) {
			if (cell.getChildAt(i) instanceof CheckBox) cell.getChildAt(i).performClick();
		}
		picker.findViewById(R.id.selectBtn).performClick();
		assertEquals("jpeg", uploaded(host, "dav/alice/" + name, "jpeg"));
	}
}
