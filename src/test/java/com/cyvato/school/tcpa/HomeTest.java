/*
 * Drives the logged-in home screen through Host. Each test starts the app and logs in through the
 * login screen, then waits on MPortalMain with await, which settles the host until the wanted
 * screen is on top and AsyncTask's pool has no active thread. tab taps a tab indicator and returns
 * the screen that the LocalActivityManager reports as current. click taps a view and returns
 * whatever is on top once await stops. The tests cover the portal page's URL and the message
 * badge, the cloud-apps buttons and the exit prompt, a portal download sent to a chosen cloud
 * folder, the dashboard's space figures and player, and the PIN lock on the next start.
 */
package com.cyvato.school.tcpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.app.DownloadManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.cyvato.school.tcpa.api.StandInServer;
import com.cyvato.school.tcpa.browser.FileBrowserUploadFolderSelector;
import com.cyvato.school.tcpa.contact.ContactManagerRoot;
import com.cyvato.school.tcpa.message.MessageCenter;
import com.cyvato.school.tcpa.service.PlayerService;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.util.DeviceUtils;
import com.cyvato.school.tcpa.video.UChannelRoot;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class HomeTest {
	/**
	 * Set by each test before click is used, because click settles this host and reads its top
	 * screen.
	 */
	private Host host;

	/** Starts the app on a device with a storage card and logs in to the home screen. */
	static Host home(String user, String password) throws Exception {
		// Waiting for CustomLoginView rather than settling once covers a launcher screen that has
		// not yet moved on to the login screen.
		Host host = await(Host.start(), CustomLoginView.class);
		((EditText) host.top().findViewById(R.id.etAccount)).setText(user);
		((EditText) host.top().findViewById(R.id.etPass)).setText(password);
		// The tap starts the login request, and await keeps settling until MPortalMain is on top.
		host.top().findViewById(R.id.tvLogin).performClick();
		return await(host, MPortalMain.class);
	}

	/** Settles until the screen on top is the given one and no background task is running. */
	static Host await(Host host, Class<?> screen) throws Exception {
		// The platform's AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, so its active
		// count tells whether a task is still running.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		host.settle();
		// At most 31 settles in all, the first one plus up to 30. The loop stops early once the
		// screen is on top and no pool thread is active. If the screen never comes, the host is
		// returned anyway and the caller's assertions fail.
		for (int i = 0; i < 30 && (!screen.isInstance(host.top()) || pool.getActiveCount() > 0); i++) host.settle();
		return host;
	}

	/** Taps the tab's indicator, as the user does, and gives the screen it shows. */
	static Activity tab(Host host, int index) throws Exception {
		// The top screen must be MPortalMain, or the cast throws ClassCastException.
		MPortalMain main = (MPortalMain) host.top();
		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(index).performClick();
		// Settling lets the tab's screen be started in place before the current activity is read
		// back.
		await(host, MPortalMain.class);
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Reads the host field, so the test must have set it first. The returned screen is the one on
	 * top when await stops, which is the opened one only if it arrived.
	 */
	private Activity click(Activity screen, int id, Class<?> opens) throws Exception {
		screen.findViewById(id).performClick();
		return await(host, opens).top();
	}

	/**
	 * Depth-first search that returns the first BadgeView found in the view's tree, or null when
	 * it holds none.
	 */
	private static BadgeView badge(View view) {
		if (view instanceof BadgeView) return (BadgeView) view;
		if (!(view instanceof ViewGroup)) return null;
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			BadgeView badge = badge(((ViewGroup) view).getChildAt(i));
			if (badge != null) return badge;
		}
		return null;
	}

	@Test
	public void homeScreenLoadsThePortalCountsMessagesSwitchesTabsAndOpensSettings() throws Exception {
		host = home("bob", "bob123");
		MPortalMain main = (MPortalMain) host.top();
		MProtalWebView web = (MProtalWebView) main.getLocalActivityManager().getCurrentActivity();
		// The page loads after the screen appears, so up to 20 more settles are allowed until the
		// WebView has a URL.
		for (int i = 0; i < 20 && web.webview.getUrl() == null; i++) host.settle();
		// The home page must be loaded with the user id, type Y and the device's unique id as
		// query parameters.
		assertEquals(web.homePage + "?uid=bob&type=Y&deviceid=" + DeviceUtils.getUniqueID(main), web.webview.getUrl());
		View messagesTab = ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(1);
		// Before the messages tab is opened, its badge must read 1 and be visible.
		assertEquals("1", badge(messagesTab).getText().toString());
		assertEquals(View.VISIBLE, badge(messagesTab).getVisibility());

		assertTrue(tab(host, 2) instanceof MProtalCyvatoMain);
		assertEquals(main.getString(R.string.cyvato_cloud), ((TextView) main.findViewById(R.id.txt_tap_name)).getText().toString());
		assertTrue(tab(host, 1) instanceof MessageCenter);
		// Opening the message center must hide the badge.
		assertEquals(View.GONE, badge(messagesTab).getVisibility());
		assertTrue(tab(host, 0) instanceof MProtalWebView);
		// Loading a second page and firing onPageStarted lets the screen note it. After moving
		// away to about:blank, the right-hand button must bring the WebView back to that page.
		web.webview.loadUrl(web.homePage + "?page=2");
		shadowOf(web.webview).getWebViewClient().onPageStarted(web.webview, web.webview.getUrl(), null);
		web.webview.loadUrl("about:blank");
		main.findViewById(R.id.btn_right).performClick();
		assertEquals(web.homePage + "?page=2", web.webview.getUrl());

		Activity settings = click(main, R.id.btn_user_avatar, SettingsView.class);
		// The username must be handed to the settings screen in the Username extra.
		assertEquals("bob", settings.getIntent().getStringExtra("Username"));
	}

	@Test
	public void cloudAppsButtonsOpenTheirScreensAndBackAsksBeforeExit() throws Exception {
		host = home("bob", "bob123");
		MPortalMain main = (MPortalMain) host.top();
		Activity cloud = tab(host, 2);
		Activity files = click(cloud, R.id.btn_resourcelist, ResourceList.class);
		assertEquals("bob", files.getIntent().getStringExtra("Username"));
		// Finishing the screen lets the next await pop it and resume the home screen before the
		// next button is tapped.
		files.finish();
		// The group-shared button opens the same list screen, with /GroupShared/ as its intent
		// data.
		assertEquals("/GroupShared/", click(cloud, R.id.btn_groupshared, ResourceList.class).getIntent().getDataString());
		host.top().finish();
		click(cloud, R.id.btn_contact, ContactManagerRoot.class).finish();
		click(cloud, R.id.btn_uchannel, UChannelRoot.class).finish();
		await(host, MPortalMain.class);

		// The push-station app is not installed on the test device, so the app must offer a dialog
		// instead of opening it.
		cloud.findViewById(R.id.btn_push_station).performClick();
		await(host, MPortalMain.class);
		AlertDialog store = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.not_installed_push_station), shadowOf(store).getTitle().toString());
		// The negative button leads to the app's store page. Idling the main looper runs the click
		// so that the started activity can be read.
		store.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("https://play.google.com/store/apps/details?id=school.cis.tcpa", market.getDataString());

		// Back goes straight to the cloud screen's onKeyDown. The app must ask before exiting, and
		// the exit dialog must stay showing.
		cloud.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals(main.getString(R.string.exit_app_title), shadowOf(exit).getTitle().toString());
	}

	@Test
	public void aPortalDownloadIsUploadedToTheChosenCloudFolder() throws Exception {
		host = home("alice", "alice123");
		MProtalWebView web = (MProtalWebView) ((MPortalMain) host.top()).getLocalActivityManager().getCurrentActivity();
		// Calls the WebView's download listener as a link on the page would, with the file name in
		// the Content-Disposition header, type text/plain and length 2.
		shadowOf(web.webview).getDownloadListener().onDownloadStart("https://cloud.school.example/ok.html", "",
				"attachment; filename=\"HomeDownload.txt\"", "text/plain", 2);
		// Picks the third item of the dialog that opens, which must lead to
		// FileBrowserUploadFolderSelector.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		FileBrowserUploadFolderSelector selector = (FileBrowserUploadFolderSelector) await(host, FileBrowserUploadFolderSelector.class).top();
		ListView folders = (ListView) selector.findViewById(R.id.file_listview);
		// Rows are maps keyed by itemDirText, and every row labelled docs is opened.
		for (int i = 0; i < folders.getAdapter().getCount(); i++) {
			if ("docs".equals(((Map<?, ?>) folders.getAdapter().getItem(i)).get("itemDirText"))) folders.performItemClick(null, i, 0);
		}
		await(host, FileBrowserUploadFolderSelector.class);
		// A hand-built menu item with the id R.id.complete confirms the chosen folder, as the
		// action bar's item would.
		selector.onOptionsItemSelected(new ActionMenuItem(selector, 0, R.id.complete, 0, 0, ""));
		await(host, MPortalMain.class);

		DownloadManager dm = (DownloadManager) web.getSystemService(Context.DOWNLOAD_SERVICE);
		// The shadow's request ids are not known ahead of time, so ids 0 to 9 are scanned for the
		// first one that holds a request. If none does, id stops at 9.
		long id = 0;
		while (id < 9 && shadowOf(dm).getRequest(id) == null) id++;
		DownloadManager.Request request = shadowOf(dm).getRequest(id);
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/HomeDownload.txt"));
		request.setTitle("HomeDownload.txt");
		// The test writes the file the download would have saved and marks the request successful.
		// It then broadcasts completion with that id so the app uploads the file.
		File saved = new File(Environment.getExternalStorageDirectory(), "Download/HomeDownload.txt");
		saved.getParentFile().mkdirs();
		Files.write(saved.toPath(), "ok".getBytes("UTF-8"));
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		web.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		await(host, MPortalMain.class);
		// The file's content must reach the docs folder in alice's storage on the server, and the
		// success toast must show.
		assertEquals("ok", new String(Files.readAllBytes(StandInServer.data("dav/alice/docs/HomeDownload.txt").toPath()), "UTF-8"));
		assertEquals(web.getString(R.string.ebook_upload_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dashboardShowsTheSpaceFromTheServerOpensMessagesAndControlsThePlayer() throws Exception {
		host = home("carol", "carol123");
		// CyvaTo is started directly from the home screen rather than through a tap.
		host.top().startActivity(new Intent(host.top(), CyvaTo.class));
		Activity dashboard = await(host, CyvaTo.class).top();
		// For carol, the dashboard must show 0 Bytes used and 6.00 GB left, with two decimals and
		// a unit, plus her account's contact address.
		assertEquals("0 Bytes", ((TextView) dashboard.findViewById(R.id.space_used_content)).getText().toString());
		assertEquals("6.00 GB", ((TextView) dashboard.findViewById(R.id.space_remain_content)).getText().toString());
		assertEquals("carol+class@mail.example", ((TextView) dashboard.findViewById(R.id.user_info_content)).getText().toString());

		dashboard.findViewById(R.id.msgCenterBtn).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		dashboard.findViewById(R.id.main_playBtn).performClick();
		// peekNextStartedService reads the intent without removing it. No settle has run since the
		// tap, so the start request is still queued.
		Intent player = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(PlayerService.class.getName(), player.getComponent().getClassName());
		assertEquals(PlayerService.PLAYER_RESTORE, player.getIntExtra("cmd", -1));
	}

	@Test
	public void aSetPinLocksTheHomeScreenOnTheNextStart() throws Exception {
		// The first login keeps the account. Setting a PIN in the database then makes the next
		// Host.start stop at SecurityNo instead of the home screen.
		home("carol", "carol123");
		DataBaseHelper.getInstance().updateApplicationPassword(true, "1234");
		host = await(Host.start(), SecurityNo.class);
		assertEquals(SecurityNo.class, host.top().getClass());
	}
}
