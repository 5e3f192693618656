/*
 * Robolectric tests that drive the video channel, OTT, own channel list and e-book screens from
 * the home screen, the way a user would. Each test gets a Host from MediaTest or PickerTest. It
 * then clicks views, calls menu handlers with ActionMenuItem objects or fires shadow callbacks,
 * and calls host.settle() so that started activities and pending work run before it asserts.
 * Assertions check the top activity, the visible texts, files on disk, server-side data or
 * Robolectric shadows. Private helpers wrap the steps that tests repeat: searching the view tree,
 * adding channels and books, backing up, restoring, offering a web download and choosing an upload
 * folder. ShadowAlertDialog.getLatestAlertDialog and ShadowToast return only the most recent
 * dialog or toast, so each is read right after the action that produced it.
 */
package com.cyvato.school.tcpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ActivityGroup;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.VideoView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.cyvato.school.tcpa.api.OttAPI;
import com.cyvato.school.tcpa.api.StandInServer;
import com.cyvato.school.tcpa.eBook.EBookActivity;
import com.cyvato.school.tcpa.eBook.EBookWebView;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.video.ChannelSelector;
import com.cyvato.school.tcpa.video.UChannelVideoDetail;
import com.cyvato.school.tcpa.video.UChannelVideoSelector;
import com.cyvato.school.tcpa.video.VideoViewer;
import com.cyvato.school.tcpa.widget.CustomCoverFlow;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Tests share no objects, only files under the CyvaToEnv folders and the server's data. That is
 * why tests delete the files they check, or give them unique names with System.nanoTime.
 */
@RunWith(HostRunner.class)
public class ChannelTest {

	/**
	 * Depth-first, pre-order search that returns the first view which is an instance of type,
	 * including v itself, or null when none matches. A view that is not a ViewGroup runs the loop
	 * zero times because the instanceof test sits in the loop condition.
	 */
	private static View find(View v, Class<?> type) {
		if (type.isInstance(v)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Clicks every TextView whose text equals the given text exactly, with case counted. Buttons
	 * are TextViews, so a "More" button is matched too. A match returns only from that branch, so
	 * sibling branches are still walked and each matching view gets its own click.
	 */
	private static void click(View v, String text) {
		if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
			v.performClick();
			return;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) click(((ViewGroup) v).getChildAt(i), text);
	}

	/** Opens the screen on a card that holds no own channel or book list yet. */
	private static Host open(Class<? extends Activity> screen) throws Exception {
		// Starts from the home screen. Deleting the saved .upl channel list and .ubooks book list
		// means the screen starts with only the entries from the update files.
		Host host = MediaTest.home();
		new File(CyvaToEnv.SaveUChannelDir, ".upl").delete();
		new File(CyvaToEnv.SaveUBooksDir, ".ubooks").delete();
		host.top().startActivity(new Intent(host.top(), screen));
		// Waits until the requested screen is the top activity and returns the host with it on
		// top.
		return MediaTest.until(host, screen);
	}

	@Test
	public void aCoverFlowVideoResumesWhereItStoppedAndDownloadsWithANotification() throws Exception {
		// The channel button opens the channel root screen, which shows the notice text and a
		// cover flow with one item per video.
		Host host = MediaTest.cloudButton(MediaTest.home(), R.id.btn_uchannel);
		Activity root = host.top();
		assertTrue(host.texts().contains("Exam week starts on Monday"));
		AdapterView<?> flow = (AdapterView<?>) find(root.getWindow().getDecorView(), CustomCoverFlow.class);
		// The server lists two videos, so the cover flow adapter holds exactly two items.
		assertEquals(2, flow.getAdapter().getCount());
		// Stores a 12-second start time for lesson1 before the video is opened, so that playback
		// is expected to resume there.
		assertTrue(new OttAPI().setVideoStartTime("lesson1", "12"));
		// Position 1 is Lesson 1, which the next assertions confirm.
		flow.performItemClick(flow, 1, 1);
		host.settle();
		assertEquals(UChannelVideoDetail.class, host.top().getClass());
		assertTrue(host.texts().contains("Lesson 1"));
		Activity detail = host.top();

		detail.findViewById(R.id.iv_play).performClick();
		host.settle();
		VideoView video = (VideoView) host.top().findViewById(R.id.video_view);
		ShadowVideoView shadow = shadowOf(video);
		assertEquals("http://video.school.example/videos/output/lesson1_360.mp4", shadow.getVideoURIString());
		// The shadow VideoView never prepares by itself, so the prepared callback is fired by
		// hand. That callback is where playback seeks to the stored start time.
		shadow.getOnPreparedListener().onPrepared(null);
		// The stored 12 seconds times 1000 gives 12000 ms.
		assertEquals(12000, video.getCurrentPosition());
		// Seeking to 30000 ms and then finishing the viewer should store 30, in seconds, as the
		// last time for lesson1.
		video.seekTo(30000);
		host.top().finish();
		host.settle();
		// The stored time may arrive after finish returns, so this polls up to 50 times at 100 ms,
		// about 5 seconds, before the real assertion.
		for (int i = 0; i < 50 && !"30".equals(new OttAPI().getLastTime("lesson1").trim()); i++) Thread.sleep(100);
		assertEquals("30", new OttAPI().getLastTime("lesson1").trim());

		// The downloaded copy is named after the video's title plus .mp4. Deleting it first makes
		// the exists check prove that this download wrote it.
		File copy = new File(CyvaToEnv.CYVATO_LOCAL_DIR, "Lesson 1.mp4");
		copy.delete();
		detail.findViewById(R.id.tv_download_video).performClick();
		host.settle();
		assertTrue(copy.exists());
		// An equal length to the server's lesson1_360.mp4 shows that the whole file was saved.
		assertEquals(StandInServer.data("www/videos/output/lesson1_360.mp4").length(), copy.length());
		NotificationManager nm = (NotificationManager) detail.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download also posts at least one notification.
		assertTrue(shadowOf(nm).size() > 0);

		detail.finish();
		host.settle();
		root.findViewById(R.id.tvMore).performClick();
		host.settle();
		// The More link on the root opens the full video list, which shows both lessons.
		assertEquals(UChannelVideoSelector.class, host.top().getClass());
		assertTrue(host.texts().containsAll(Arrays.asList("Lesson 1", "Lesson 2")));

		// A group's page lists the videos assigned to that group alone.
		host.top().startActivity(new Intent(host.top(), UChannelVideoSelector.class).putExtra("groupname", "Class A12"));
		// Passing groupname "Class A12" limits the list to that group, so only Lesson 1 remains.
		host.settle();
		assertTrue(host.texts().contains("Lesson 1") && !host.texts().contains("Lesson 2"));
	}

	@Test
	public void theOttScreensStartInTheirGroupAndListAllVideos() throws Exception {
		Host host = open(MportalOttVideoGroupTab.class);
		// This screen is an ActivityGroup. Its pages run inside the group's LocalActivityManager,
		// so the current page is read from there instead of host.top().
		ActivityGroup group = (ActivityGroup) host.top();
		assertEquals(MPortalOTT.class, group.getLocalActivityManager().getCurrentActivity().getClass());
		AdapterView<?> flow = (AdapterView<?>) find(group.getWindow().getDecorView(), CustomCoverFlow.class);
		assertEquals(2, flow.getAdapter().getCount());
		// The group's button is found by its text "More", not by an id.
		click(group.getWindow().getDecorView(), "More");
		host.settle();
		assertEquals(OttVideoListViewSelector.class, group.getLocalActivityManager().getCurrentActivity().getClass());
		assertTrue(host.texts().containsAll(Arrays.asList("Lesson 1", "Lesson 2")));
		AdapterView<?> list = (AdapterView<?>) group.getLocalActivityManager().getCurrentActivity().findViewById(R.id.lv_ott_select);
		// The list's default order puts Lesson 2 first, so position 1 opens Lesson 1.
		list.performItemClick(list.getChildAt(1), 1, 1);
		host.settle();
		assertEquals(OttVideoDetail.class, group.getLocalActivityManager().getCurrentActivity().getClass());
		assertTrue(host.texts().containsAll(Arrays.asList("Lesson 1", "Published by")));
		group.getLocalActivityManager().getCurrentActivity().findViewById(R.id.iv_play).performClick();
		host.settle();
		// Playing starts VideoViewer as a top-level activity outside the group. The URL travels in
		// the dest extra.
		assertEquals(VideoViewer.class, host.top().getClass());
		assertEquals("http://video.school.example/videos/output/lesson1_360.mp4", host.top().getIntent().getStringExtra("dest"));
		host.top().finish();
		host.settle();
		Activity detail = group.getLocalActivityManager().getCurrentActivity();
		// Back on the detail page inside the group returns to the list. The missing "Published by"
		// text shows that the detail page is gone.
		detail.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		host.settle();
		assertTrue(host.texts().containsAll(Arrays.asList("Lesson 1", "Lesson 2")) && !host.texts().contains("Published by"));
	}

	/**
	 * Reads the "title" value of the adapter's item at index i. This assumes each item is a Map
	 * with a title entry.
	 */
	private static String title(AdapterView<?> list, int i) {
		return ((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("title").toString();
	}

	@Test
	public void theMarqueeLinksToItsPageAndTheGroupListSortsAndSearches() throws Exception {
		Host host = MediaTest.cloudButton(MediaTest.home(), R.id.btn_uchannel);
		Activity root = host.top();
		// The marquee's text is a Spanned. Calling onClick on its first ClickableSpan acts as
		// tapping the link.
		android.widget.TextView marquee = (android.widget.TextView) root.findViewById(R.id.tvMarquee);
		((android.text.Spanned) marquee.getText()).getSpans(0, marquee.length(), android.text.style.ClickableSpan.class)[0]
				.onClick(marquee);
		host.settle();
		assertEquals(OttWebView.class, host.top().getClass());
		// The link opens OttWebView with the help page address in the url extra.
		assertEquals("http://video.campus.example/help/android/help.html", host.top().getIntent().getStringExtra("url"));
		host.top().finish();
		host.settle();

		root.findViewById(R.id.tvMore).performClick();
		host.settle();
		Activity selector = host.top();
		AdapterView<?> list = (AdapterView<?>) selector.findViewById(R.id.lv_ott_select);
		// Before sorting, Lesson 2 comes first.
		assertEquals("Lesson 2", title(list, 0));
		((android.widget.Spinner) selector.findViewById(R.id.spinner_classification)).setSelection(1);
		// Choosing the spinner's second entry re-sorts the list. After settling, Lesson 1 is
		// first.
		host.settle();
		assertEquals("Lesson 1", title(list, 0));

		EditText search = (EditText) selector.findViewById(R.id.et_search);
		// The search field takes focus and then an Enter key. The padded, upper-case " DECIMALS "
		// still matches only Lesson 2, so the search is expected to trim the text and ignore case.
		search.requestFocus();
		search.setText(" DECIMALS ");
		search.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
		host.settle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Lesson 2", title(list, 0));
	}

	/** Opens Lesson 1's page from UChannelRoot's full list. */
	private static Activity lessonOne(Host host) throws Exception {
		// The More link opens the full list. Position 1 is Lesson 1 because Lesson 2 comes first.
		host.top().findViewById(R.id.tvMore).performClick();
		host.settle();
		AdapterView<?> list = (AdapterView<?>) host.top().findViewById(R.id.lv_ott_select);
		list.performItemClick(list.getChildAt(1), 1, 1);
		// settle returns the host, so the detail page is read straight from top().
		return host.settle().top();
	}

	@Test
	public void aVideosWorksheetDownloadsWithANotificationAndItsDescriptionLinkOpens() throws Exception {
		Host host = MediaTest.cloudButton(MediaTest.home(), R.id.btn_uchannel);
		Activity detail = lessonOne(host);
		assertEquals(UChannelVideoDetail.class, detail.getClass());
		// The worksheet is saved under its server file name in CYVATO_LOCAL_DIR. It is deleted
		// first so the length check proves that this download wrote it.
		File sheet = new File(CyvaToEnv.CYVATO_LOCAL_DIR, "lesson1-worksheet.txt");
		sheet.delete();
		detail.findViewById(R.id.tv_download_file).performClick();
		host.settle();
		assertEquals(StandInServer.data("www/videos/files/lesson1-worksheet.txt").length(), sheet.length());
		NotificationManager nm = (NotificationManager) detail.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).size() > 0);

		// The description holds a clickable link. Its first span opens the same help page in
		// OttWebView.
		android.widget.TextView description = (android.widget.TextView) detail.findViewById(R.id.tv_video_description);
		((android.text.Spanned) description.getText()).getSpans(0, description.length(), android.text.style.ClickableSpan.class)[0]
				.onClick(description);
		host.settle();
		assertEquals(OttWebView.class, host.top().getClass());
		assertEquals("http://video.campus.example/help/android/help.html", host.top().getIntent().getStringExtra("url"));
	}

	/**
	 * Adds an own channel through the AddItem menu entry. The dialog is taken as the latest
	 * AlertDialog, so nothing else may open a dialog in between. The description is always "Own".
	 */
	private static void channel(ChannelSelector channels, String name, String url) {
		channels.onOptionsItemSelected(new ActionMenuItem(channels, 0, R.id.AddItem, 0, 0, ""));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editNameEditText)).setText(name);
		((EditText) dialog.findViewById(R.id.editUrlEditText)).setText(url);
		((EditText) dialog.findViewById(R.id.editDscEditText)).setText("Own");
		// The positive button saves the channel. Callers settle afterwards before they read the
		// list.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Native graphics mode makes the bitmap encoding and decoding in the icon crop work on real
	 * pixels.
	 */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void anOwnChannelIsEditedWithACroppedIconAndKept() throws Exception {
		Host host = open(ChannelSelector.class);
		ChannelSelector channels = (ChannelSelector) host.top();
		channel(channels, "Old", "http://channels.example/live/old.m3u8");
		host.settle();
		AdapterView<?> list = (AdapterView<?>) channels.findViewById(R.id.listview);
		// An own channel is appended after the update-file entries, so it sits at count minus 1.
		int own = list.getAdapter().getCount() - 1;
		// The long-press listener is called directly. In its options dialog, item 0 is edit.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(own), own, own);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Old", ((EditText) edit.findViewById(R.id.editNameEditText)).getText().toString());

		// Tapping the icon starts an ACTION_GET_CONTENT picker for a result. Peeking leaves that
		// intent in the queue.
		edit.findViewById(R.id.editImageView).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(channels).peekNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		host.settle();
		// A 200 by 200 PNG in the cache folder serves as the image the user picked.
		File picked = new File(channels.getCacheDir(), "icon.png");
		android.graphics.Bitmap square = android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.FileOutputStream out = new java.io.FileOutputStream(picked);
		square.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Returns the picked file to the channel screen with RESULT_OK and the request code it
		// asked with. This leads on to CropperActivity.
		shadowOf(channels).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
		Activity cropper = MediaTest.until(host, com.cyvato.school.tcpa.avatar.CropperActivity.class).top();
		cropper.findViewById(R.id.cropBtn).performClick();
		PickerTest.answer(host, channels, cropper);
		// After cropping, the edit dialog's image view shows a drawable.
		assertTrue(((android.widget.ImageView) edit.findViewById(R.id.editImageView)).getDrawable() != null);

		((EditText) edit.findViewById(R.id.editNameEditText)).setText("Renamed");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		// The count is unchanged at own plus 1, so the edit replaced the entry and did not add a
		// new one.
		assertEquals(own + 1, list.getAdapter().getCount());
		java.util.Map<?, ?> entry = (java.util.Map<?, ?>) list.getAdapter().getItem(own);
		assertEquals("Renamed", entry.get("name"));
		// The icon path is SaveUChannelDir followed by "/." plus the name plus ".jpg", so
		// "Renamed" gives "/.Renamed.jpg".
		assertEquals(CyvaToEnv.SaveUChannelDir + "/.Renamed.jpg", entry.get("icon"));
		assertTrue(new File(CyvaToEnv.SaveUChannelDir, ".Renamed.jpg").length() > 0);
		// Finishing the screen writes the list to the .upl file. The check below reads that file
		// for the new name and icon path, and passes the content as the failure message.
		channels.finish();
		host.settle();
		String kept = PickerTest.read(new File(CyvaToEnv.SaveUChannelDir, ".upl"));
		assertTrue(kept, kept.contains("Renamed") && kept.contains(".Renamed.jpg"));
	}

	/** The list's backup menu item, under the name, sent to the cloud's top folder; the file the server holds. */
	private static String backUp(Host host, com.actionbarsherlock.app.SherlockActivity screen, String name) throws Exception {
		// The backup dialog's name field is found by type, as the first EditText in its view.
		screen.onOptionsItemSelected(new ActionMenuItem(screen, 0, R.id.BackupItem, 0, 0, ""));
		host.settle();
		AlertDialog backup = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) find(shadowOf(backup).getView(), EditText.class)).setText(name);
		backup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// SendFileDialog is sent to the folder it opens on, and the uploaded content is then read
		// back from the server.
		PickerTest.until(host.settle(), com.cyvato.school.tcpa.SendFileDialog.class).findViewById(R.id.Send_This_Folder_Button).performClick();
		return PickerTest.uploaded(host, "dav/alice/" + name + ".upl", "");
	}

	/** The list's restore-from-the-cloud menu item with the named backup; the list shown after. */
	private static AdapterView<?> restore(Host host, com.actionbarsherlock.app.SherlockActivity screen, String name) throws Exception {
		// Restoring opens GetFileDialog. The row whose itemText is the backup's file name is
		// picked, and the test then waits for the list screen to return to the top.
		screen.onOptionsItemSelected(new ActionMenuItem(screen, 0, R.id.RestoreItem, 0, 0, ""));
		Activity picker = PickerTest.until(host.settle(), com.cyvato.school.tcpa.browser.GetFileDialog.class);
		PickerTest.click((android.widget.ListView) picker.findViewById(R.id.ResourceListView), "itemText", name + ".upl");
		PickerTest.answer(host, screen, picker);
		MediaTest.until(host, screen.getClass());
		return (AdapterView<?>) screen.findViewById(R.id.listview);
	}

	@Test
	public void theOwnListIsBackedUpToTheCloudAndRestoredFromIt() throws Exception {
		Host host = open(ChannelSelector.class);
		com.cyvato.school.tcpa.util.FileUtils.deleteTree(new File(CyvaToEnv.CYVATO_LOCAL_CACHE)); // a new device: nothing cached yet
		ChannelSelector channels = (ChannelSelector) host.top();
		channel(channels, "Kept", "http://channels.example/live/kept.m3u8");
		host.settle();
		// The nanoTime suffix keeps each run's backup name new on the server.
		String name = "channels-" + System.nanoTime();
		String sent = backUp(host, channels, name);
		// The backup on the server holds the channel's URL.
		assertTrue(sent, sent.contains("kept.m3u8"));

		AdapterView<?> list = (AdapterView<?>) channels.findViewById(R.id.listview);
		int own = list.getAdapter().getCount() - 1;
		// Long-press, then item 1 (delete), then confirm. The count drops back to own.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(own), own, own);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(own, list.getAdapter().getCount());

		// Restoring brings Kept back at the index it had before.
		list = restore(host, channels, name);
		assertEquals(own + 1, list.getAdapter().getCount());
		assertEquals("Kept", ((java.util.Map<?, ?>) list.getAdapter().getItem(own)).get("name"));
	}

	@Test
	public void backLeavesASearchBeforeItLeavesTheList() throws Exception {
		Host host = MediaTest.cloudButton(MediaTest.home(), R.id.btn_uchannel);
		Activity root = host.top();
		root.findViewById(R.id.tvMore).performClick();
		host.settle();
		Activity selector = host.top();
		AdapterView<?> list = (AdapterView<?>) selector.findViewById(R.id.lv_ott_select);
		EditText search = (EditText) selector.findViewById(R.id.et_search);
		search.requestFocus();
		// The lower-case "lesson 1" narrows the list to one row.
		search.setText("lesson 1");
		search.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
		host.settle();
		assertEquals(1, list.getAdapter().getCount());
		android.view.KeyEvent back = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK);
		// The first Back clears the search but stays on the list, which shows both lessons again.
		// The second Back returns to the root.
		selector.onKeyDown(back.getKeyCode(), back);
		host.settle();
		assertEquals(selector, host.top());
		assertEquals(2, list.getAdapter().getCount());
		selector.onKeyDown(back.getKeyCode(), back);
		host.settle();
		assertEquals(root, host.top());
	}

	@Test
	public void aWorksheetNeedsACardAsksBeforeOverwritingAndIsHiddenWhenThereIsNone() throws Exception {
		Host host = MediaTest.cloudButton(MediaTest.home(), R.id.btn_uchannel);
		Activity detail = lessonOne(host);
		File sheet = new File(CyvaToEnv.CYVATO_LOCAL_DIR, "lesson1-worksheet.txt");
		sheet.delete();
		// With external storage removed, the download is refused with the no-card message and no
		// file is written.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
		detail.findViewById(R.id.tv_download_file).performClick();
		host.settle();
		assertTrue(host.texts().contains(detail.getString(R.string.nosd_deny_content)));
		assertTrue(!sheet.exists());

		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// A 3-byte "old" file already in place makes the download ask before it overwrites.
		sheet.getParentFile().mkdirs();
		java.nio.file.Files.write(sheet.toPath(), "old".getBytes());
		detail.findViewById(R.id.tv_download_file).performClick();
		host.settle();
		// The file is still 3 bytes while the question is open, so nothing is written before the
		// answer.
		assertEquals(3, sheet.length());
		// The dialog's negative button is the one that goes on with the overwrite here. Afterwards
		// the file matches the server's worksheet.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.settle();
		assertEquals(StandInServer.data("www/videos/files/lesson1-worksheet.txt").length(), sheet.length());

		detail.finish();
		AdapterView<?> list = (AdapterView<?>) host.settle().top().findViewById(R.id.lv_ott_select);
		// Position 0 is Lesson 2, which has no worksheet, so its download area is GONE.
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.settle();
		assertEquals(View.GONE, host.top().findViewById(R.id.layoutDownload).getVisibility());
	}

	/** Offers the page's file as a link the reader taps, answers the offer with the option at choice. */
	private static void offer(Host host, WebView web, String file, String name, int choice) throws Exception {
		// Calls the web view's download listener with an empty user agent, the disposition
		// "attachment; filename=" plus name, and the type text/html. In the offer dialog, the
		// tests use 0 to queue a download, 1 to download and then open it in a viewer, and 2 to
		// upload to the cloud.
		shadowOf(web).getDownloadListener().onDownloadStart(file, "", "attachment; filename=" + name, "text/html", 10);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		host.settle();
	}

	/** Picks the cloud folder in the upload folder selector and completes. */
	private static void uploadTo(Host host, String folder) throws Exception {
		// Waits for the folder selector, picks the row whose itemDirText equals the folder, then
		// completes with the complete menu item.
		com.cyvato.school.tcpa.browser.FileBrowserUploadFolderSelector selector = (com.cyvato.school.tcpa.browser.FileBrowserUploadFolderSelector)
				PickerTest.until(host, com.cyvato.school.tcpa.browser.FileBrowserUploadFolderSelector.class);
		PickerTest.click((android.widget.ListView) selector.findViewById(R.id.file_listview), "itemDirText", folder);
		host.settle();
		selector.onOptionsItemSelected(new ActionMenuItem(selector, 0, R.id.complete, 0, 0, ""));
		host.settle();
	}

	@Test
	public void anUpdateFileChannelIsNotEditedAndAnEditWithAnEmptyFieldIsDropped() throws Exception {
		Host host = open(ChannelSelector.class);
		ChannelSelector channels = (ChannelSelector) host.top();
		channel(channels, "Own", "http://channels.example/live/own.m3u8");
		host.settle();
		AdapterView<?> list = (AdapterView<?>) channels.findViewById(R.id.listview);
		// Row 0 comes from the update file. Choosing edit for it only shows the toast asserted
		// below.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("系統預設清單無法被編輯", ShadowToast.getTextOfLatestToast());

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.editNameEditText)).setText("Changed");
		((EditText) edit.findViewById(R.id.editUrlEditText)).setText("");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		java.util.Map<?, ?> own = (java.util.Map<?, ?>) list.getAdapter().getItem(1);
		assertEquals("Own", own.get("name"));
		assertEquals("http://channels.example/live/own.m3u8", own.get("url"));
	}

	@Test
	public void theOwnListIsRestoredFromABackupOnTheDevice() throws Exception {
		Host host = PickerTest.files();
		String name = "Restored" + System.nanoTime();
		// The device file is a JSON array with a single channel whose name is unique to this run.
		PickerTest.deviceFile(name + ".upl", "[{\"name\":\"" + name + "\",\"url\":\"http://channels.example/live/r.m3u8\"}]");
		host.top().startActivity(new Intent(host.top(), ChannelSelector.class));
		ChannelSelector channels = (ChannelSelector) PickerTest.until(host.settle(), ChannelSelector.class);
		// Restoring from the device opens FileBrowser. The restored channel becomes the list's
		// last entry.
		channels.onOptionsItemSelected(new ActionMenuItem(channels, 0, R.id.RestoreLocalItem, 0, 0, ""));
		Activity picker = PickerTest.until(host.settle(), com.cyvato.school.tcpa.browser.FileBrowser.class);
		PickerTest.click((android.widget.ListView) picker.findViewById(R.id.file_listview), "itemText", name + ".upl");
		PickerTest.answer(host, channels, picker);
		MediaTest.until(host, ChannelSelector.class);
		AdapterView<?> list = (AdapterView<?>) channels.findViewById(R.id.listview);
		assertEquals(name, ((java.util.Map<?, ?>) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).get("name"));
	}

	@Test
	public void aBookPageIsBrowsedBackAndForthAndItsFileDownloadedAndUploaded() throws Exception {
		Host host = MediaTest.home();
		String home = "http://updates.example/help/android/help.html", next = "http://updates.example/help/android/next.html";
		host.top().startActivity(new Intent(host.top(), EBookWebView.class).putExtra("type", "web").putExtra("dest", home));
		EBookWebView book = (EBookWebView) PickerTest.until(host.settle(), EBookWebView.class);
		WebView web = (WebView) book.findViewById(R.id.bookWebView);
		shadowOf(web).pushEntryToHistory(home); // the engine's history: the page loaded, then a link followed
		// A false return means the WebView loads the followed link itself, so it joins the
		// history.
		assertTrue(!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next));
		shadowOf(web).pushEntryToHistory(next);
		// GoBack and GoForward move through the two history entries. The Back key also goes back
		// in history while there is history to go back to.
		book.onOptionsItemSelected(new ActionMenuItem(book, 0, R.id.GoBack, 0, 0, ""));
		assertEquals(home, web.getUrl());
		book.onOptionsItemSelected(new ActionMenuItem(book, 0, R.id.GoForward, 0, 0, ""));
		assertEquals(next, web.getUrl());
		book.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(home, web.getUrl());

		String name = "book-" + System.nanoTime() + ".html";
		// The name is quoted inside the disposition. The request's destination ends in the bare
		// name, so the quotes are removed.
		offer(host, web, home, "\"" + name + "\"", 0);
		DownloadManager dm = (DownloadManager) book.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		// The single request is read from whichever of ids 0 and 1 holds it.
		DownloadManager.Request request = shadowOf(dm).getRequest(0) != null ? shadowOf(dm).getRequest(0) : shadowOf(dm).getRequest(1);
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/" + name));
		// With a null disposition, the file name comes from the link's last path segment,
		// help.html.
		shadowOf(web).getDownloadListener().onDownloadStart(home, "", null, "text/html", 10); // no disposition: the link's name
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Scans down from id 9 to the newest request. This assumes fewer than ten requests were
		// queued.
		long last = 9;
		while (shadowOf(dm).getRequest(last) == null) last--;
		assertTrue(shadowOf(shadowOf(dm).getRequest(last)).getDestination().getPath().endsWith("/Download/help.html"));

		// Choice 2 uploads the page itself. The uploaded length equals the server's help.html.
		offer(host, web, home, name, 2);
		uploadTo(host, "docs");
		assertEquals(StandInServer.data("www/help/android/help.html").length(), PickerTest.uploaded(host, "dav/alice/docs/" + name, "x").length());
		assertEquals(book.getString(R.string.ebook_upload_success), ShadowToast.getTextOfLatestToast());
		// Back with no earlier history leaves the reader for EBookActivity.
		book.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(EBookActivity.class, MediaTest.until(host, EBookActivity.class).top().getClass());
	}

	@Test
	public void aBookFileAlreadyInTheFolderIsOverwrittenOnceConfirmedAndANamelessOneIsRefused() throws Exception {
		Host host = MediaTest.home();
		String home = "http://updates.example/help/android/help.html";
		host.top().startActivity(new Intent(host.top(), EBookWebView.class).putExtra("type", "web").putExtra("dest", home));
		EBookWebView book = (EBookWebView) PickerTest.until(host.settle(), EBookWebView.class);
		WebView web = (WebView) book.findViewById(R.id.bookWebView);
		// Puts a file holding "old" in the cloud folder docs and returns its name. The upload then
		// meets an existing file.
		String name = PickerTest.cloudFile("docs", "old");
		// The offered name carries a folder part. The overwrite question still names only the
		// file, as the asserted title shows.
		offer(host, web, home, "notes/" + name, 2);
		uploadTo(host, "docs");
		AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
		// The title is the file name, a space, then the overwrite text.
		assertEquals(name + " " + book.getString(R.string.alert_dialog_overwrite_title), shadowOf(overwrite).getTitle().toString());
		assertEquals("old", PickerTest.read(StandInServer.data("dav/alice/docs/" + name)));
		// Confirming replaces the 3-byte "old" content with the page.
		overwrite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(StandInServer.data("www/help/android/help.html").length(), PickerTest.uploaded(host, "dav/alice/docs/" + name, "x").length());

		// A name of ".." is refused. The reader stays on top and shows the failed-operation toast.
		offer(host, web, home, "..", 2);
		assertEquals(EBookWebView.class, host.top().getClass());
		assertEquals(book.getString(R.string.failed_op_title), ShadowToast.getTextOfLatestToast());
	}

	/** The download manager finishes the page's last queued download as name, saved with text. */
	private static void downloaded(Activity screen, String name, String text) throws Exception {
		// Finds the newest request by scanning down from id 9.
		DownloadManager dm = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
		long id = 9;
		while (id > 0 && shadowOf(dm).getRequest(id) == null) id--;
		// Marks the request successful and writes the text to Download/name on external storage.
		// It does this before the broadcast, so the screen finds the finished file when it handles
		// the completion.
		shadowOf(dm).getRequest(id).setTitle(name);
		shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		File saved = new File(android.os.Environment.getExternalStorageDirectory(), "Download/" + name);
		saved.getParentFile().mkdirs();
		java.nio.file.Files.write(saved.toPath(), text.getBytes("UTF-8"));
		// Broadcasts the completion with the id, as DownloadManager does when a download ends.
		screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
	}

	@Test
	public void aLinkedPagesFileOpensInAViewerAndIsUploadedToTheChosenFolder() throws Exception {
		Host host = MediaTest.home();
		String page = "http://video.campus.example/help/android/help.html";
		host.top().startActivity(new Intent(host.top(), OttWebView.class).putExtra("url", page));
		OttWebView ott = (OttWebView) PickerTest.until(host.settle(), OttWebView.class);
		WebView web = (WebView) ott.findViewById(R.id.ottWebView);
		android.content.ComponentName viewer = new android.content.ComponentName("org.example.viewer", "org.example.viewer.View");
		shadowOf(ott.getPackageManager()).addActivityIfNotPresent(viewer);
		android.content.IntentFilter views = new android.content.IntentFilter(Intent.ACTION_VIEW);
		views.addDataType("text/*");
		shadowOf(ott.getPackageManager()).addIntentFilterForActivity(viewer, views);

		String name = "ott-" + System.nanoTime() + ".txt";
		// Choice 1 downloads the file and then opens it. Idling the main looper delivers the
		// completion broadcast before the started intent is read.
		offer(host, web, page, name, 1);
		downloaded(ott, name, "opened");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(ott).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, opened.intent.getAction());
		// The viewer is started with ACTION_VIEW on the file in the Download folder.
		assertTrue(opened.intent.getData().getPath().endsWith("/Download/" + name));

		String upload = "ott-" + System.nanoTime() + ".txt";
		// With choice 2, the upload waits for the download to finish, so the server ends up
		// holding the downloaded text "sent".
		offer(host, web, page, upload, 2);
		uploadTo(host, "docs");
		downloaded(ott, upload, "sent");
		assertEquals("sent", PickerTest.uploaded(host, "dav/alice/docs/" + upload, "sent"));
		assertEquals(ott.getString(R.string.ebook_upload_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLinkedPageOpensAndItsFileDownloadsUnderTheServersName() throws Exception {
		Host host = MediaTest.home();
		String page = "http://video.campus.example/help/android/help.html";
		host.top().startActivity(new Intent(host.top(), OttWebView.class).putExtra("url", page));
		host.settle();
		WebView web = (WebView) host.top().findViewById(R.id.ottWebView);
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		// The disposition carries an extra size parameter after the quoted name. The file is still
		// saved as sheet.txt.
		shadowOf(web).getDownloadListener().onDownloadStart("http://video.campus.example/videos/files/lesson1-worksheet.txt",
				"", "attachment; filename=\"sheet.txt\"; size=10", "text/plain", 10);
		// The offer dialog is read from OttWebView's dialog field directly.
		shadowOf(((OttWebView) host.top()).dialog).clickOnItem(0);
		DownloadManager dm = (DownloadManager) host.top().getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		DownloadManager.Request request = shadowOf(dm).getRequest(0) != null ? shadowOf(dm).getRequest(0) : shadowOf(dm).getRequest(1);
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/sheet.txt"));
	}

	@Test
	public void aQualityStillConvertingIsNotPlayed() throws Exception {
		Host host = MediaTest.home();
		// Asks for the 720 quality of lesson1, which the server treats as still converting.
		Intent intent = new Intent(host.top(), VideoViewer.class).putExtra("type", "remote").putExtra("cfile", "lesson1")
				.putExtra("dest", "http://video.school.example/videos/output/lesson1_720.mp4");
		host.top().startActivity(intent);
		host.settle();
		// The viewer does not stay open. The home screen is back on top, with the not-ready toast.
		assertEquals(MPortalMain.class, host.top().getClass());
		assertEquals(host.top().getString(R.string.video_not_ready), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aChannelFromTheUpdateFileAndAnOwnHlsOnePlayInTheViewer() throws Exception {
		Host host = open(ChannelSelector.class);
		ChannelSelector channels = (ChannelSelector) host.top();
		AdapterView<?> list = (AdapterView<?>) channels.findViewById(R.id.listview);
		// Row 0 comes from the update file and plays its 360 MP4 URL in VideoViewer.
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.settle();
		assertEquals(VideoViewer.class, host.top().getClass());
		assertEquals("http://video.school.example/videos/output/lesson2_360.mp4",
				shadowOf((VideoView) host.top().findViewById(R.id.video_view)).getVideoURIString());
		host.top().finish();
		host.settle();

		// An own HLS channel added after it sits at row 1. The viewer receives its m3u8 URL
		// unchanged.
		channels.onOptionsItemSelected(new ActionMenuItem(channels, 0, R.id.AddItem, 0, 0, ""));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editNameEditText)).setText("News");
		((EditText) dialog.findViewById(R.id.editUrlEditText)).setText("http://channels.example/live/news.m3u8");
		((EditText) dialog.findViewById(R.id.editDscEditText)).setText("Live news");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		list.performItemClick(list.getChildAt(1), 1, 1);
		host.settle();
		assertEquals("http://channels.example/live/news.m3u8",
				shadowOf((VideoView) host.top().findViewById(R.id.video_view)).getVideoURIString());
	}

	@Test
	public void aBookFromTheBookcaseOpensInTheReader() throws Exception {
		// A book listed without an icon leaves the others' icons to be fetched.
		StandInServer.start();
		// The server's bookcase file is edited in place. The original bytes are kept in seed and
		// written back in the finally block.
		java.nio.file.Path bookcase = StandInServer.data("www/version/update_book_case.txt").toPath();
		byte[] seed = java.nio.file.Files.readAllBytes(bookcase);
		// Replacing "}]" with "},{...}]" appends an entry without an icon before the closing
		// bracket. This relies on "}]" appearing only at the end.
		java.nio.file.Files.write(bookcase, new String(seed, "UTF-8").replace("}]", "},{\"name\":\"No cover\",\"url\":\"http://updates.example/\"}]").getBytes("UTF-8"));
		// The icon for "Reader guide" is stored under its book name. It is deleted first, so a
		// non-empty file proves it was fetched again.
		File icon = new File(CyvaToEnv.SaveUBooksDir, "Reader guide");
		icon.delete();
		try {
			Host host = open(EBookActivity.class);
			assertTrue(host.texts().contains("Reader guide"));
			assertTrue(icon.length() > 0);
			AdapterView<?> list = (AdapterView<?>) host.top().findViewById(R.id.listview);
			// Row 0 opens the reader with the book's address in the dest extra.
			list.performItemClick(list.getChildAt(0), 0, 0);
			host.settle();
			assertEquals(EBookWebView.class, host.top().getClass());
			assertEquals("http://updates.example/help/android/help.html", host.top().getIntent().getStringExtra("dest"));
		} finally {
			java.nio.file.Files.write(bookcase, seed);
		}
	}

	/** Adds a book of the user's own through the list's add dialog. */
	private static void book(EBookActivity books, String name, String url) {
		// Adds an own book through the AddItem dialog with only a name and an address. The latest
		// AlertDialog is that dialog.
		books.onOptionsItemSelected(new ActionMenuItem(books, 0, R.id.AddItem, 0, 0, ""));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editNameEditText)).setText(name);
		((EditText) dialog.findViewById(R.id.editUrlEditText)).setText(url);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void anOwnBookNeedsANameAndAnAddressAndOpensOverHttp() throws Exception {
		Host host = open(EBookActivity.class);
		EBookActivity books = (EBookActivity) host.top();
		String[] address = { " ", "updates.example/help/android/help.html" };
		for (String url : address) {
			book(books, "My notes", url);
			host.settle();
		}
		assertEquals(books.getString(R.string.eBook_empty_msg), ShadowToast.getTextOfLatestToast());
		AdapterView<?> list = (AdapterView<?>) books.findViewById(R.id.listview);
		// Two rows means the blank attempt added nothing.
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(list.getChildAt(1), 1, 1);
		host.settle();
		assertEquals("http://updates.example/help/android/help.html", host.top().getIntent().getStringExtra("dest"));
	}

	@Test
	public void theOwnBookListIsBackedUpToTheCloudAndRestoredFromIt() throws Exception {
		Host host = open(EBookActivity.class);
		EBookActivity books = (EBookActivity) host.top();
		String name = "books-" + System.nanoTime();
		book(books, "Kept", "http://updates.example/Kept");
		host.settle();
		// The backup holds Kept but not Later, which is added only after it.
		String sent = backUp(host, books, name);
		assertTrue(sent, sent.contains("Kept") && !sent.contains("Later"));
		book(books, "Later", "http://updates.example/Later");
		host.settle();
		AdapterView<?> list = (AdapterView<?>) books.findViewById(R.id.listview);
		// Three rows: the update-file book, Kept and Later.
		assertEquals(3, list.getAdapter().getCount());

		list = restore(host, books, name);
		// Restoring replaces the own list with the backup, so Later is gone and Kept sits at row
		// 1.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Kept", ((java.util.Map<?, ?>) list.getAdapter().getItem(1)).get("name"));
	}
}
