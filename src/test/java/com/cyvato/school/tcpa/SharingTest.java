/*
 * The tests log in from the program's start with cloudTab and work through the sharing, short-link
 * and contact screens. Each result is checked both in the UI and on the server, through WebDAV
 * requests (dav, groupShared) or the program's own API singletons. The server is shared by all the
 * tests, so they create the folders, links and groups they need, and one of them gives its group a
 * unique name. The helpers open screens, feed Sherlock screens a fake menu item, find list rows by
 * value, and answer text dialogs. Each user's password is the user name plus "123", and dav relies
 * on that rule.
 */
package com.cyvato.school.tcpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.cyvato.school.tcpa.api.ShortLinkAPI;
import com.cyvato.school.tcpa.contact.ContactGroup;
import com.cyvato.school.tcpa.contact.ContactManager;
import com.cyvato.school.tcpa.contact.ShareManager;
import com.cyvato.school.tcpa.util.CM4allAPI;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing, short links, contacts and groups, run from the program's start. */
@RunWith(HostRunner.class)
public class SharingTest {

	/** Logs in from the first start and opens the cloud tab's screen. */
	static Activity cloudTab(Host host, String user, String password) throws Exception {
		while (!(host.top() instanceof CustomLoginView)) host.settle();
		((EditText) host.top().findViewById(R.id.etAccount)).setText(user);
		((EditText) host.top().findViewById(R.id.etPass)).setText(password);
		// After the login tap, the host settles at most 20 times while waiting for a TabActivity.
		// If none appears, the cast below throws.
		host.top().findViewById(R.id.tvLogin).performClick();
		for (int i = 0; i < 20 && !(host.top() instanceof TabActivity); i++) host.settle();
		// The cloud screen is an activity embedded in the tab host under the tag "CyvatoMain", so
		// it is taken from the LocalActivityManager rather than from host.top().
		return ((TabActivity) host.top()).getLocalActivityManager().getActivity("CyvatoMain");
	}

	/** GroupShared's title selector, then one of its buttons (ShareManager or ShortLinkManager). */
	static Activity fromGroupShared(Host host, Activity cloud, int button) throws Exception {
		cloud.findViewById(R.id.btn_groupshared).performClick();
		// The title selector opens a dialog whose buttons lead to the managers. The button id
		// passed in picks which one opens.
		host.settle().top().findViewById(R.id.ResourceListTitleSelector).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		return host.settle().top();
	}

	/** A WebDAV request as a user, the way any WebDAV client sends it. */
	static String dav(String method, String user, String path) throws Exception {
		// Builds the password from the user name. For example, "bob" sends Basic credentials for
		// "bob:bob123". Depth 1 limits PROPFIND to the folder and its direct children. The body is
		// returned whatever the status code, so a failed MKCOL passes silently.
		HttpRequest request = HttpRequest.newBuilder(URI.create("https://cloud.school.example/dav/webdav.php" + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user + "123").getBytes()))
				.header("Depth", "1").method(method, HttpRequest.BodyPublishers.noBody()).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	static String groupShared(String user) throws Exception {
		// PROPFIND hrefs are percent-encoded. Decoding them lets a plain contains check match
		// names such as "gss - [owner - bob]".
		return java.net.URLDecoder.decode(dav("PROPFIND", user, "/GroupShared/"), "UTF-8");
	}

	/** Chooses an action-bar menu item of a Sherlock screen. */
	static void choose(com.actionbarsherlock.app.SherlockActivity screen, final int id) {
		// The proxy MenuItem answers only getItemId. Any other method returns null, which would
		// throw NullPointerException if the handler called a method with a primitive return type.
		screen.onOptionsItemSelected((com.actionbarsherlock.view.MenuItem) Proxy.newProxyInstance(SharingTest.class.getClassLoader(),
				new Class<?>[] {com.actionbarsherlock.view.MenuItem.class}, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getName().equals("getItemId") ? id : null;
					}
				}));
	}

	/** The row of a list whose item holds the value. */
	static int row(ListView list, String value) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Map items match when any value equals the text, and other items match by equals. If
			// no row matches, the result is -1.
			if (item instanceof java.util.Map ? ((java.util.Map<?, ?>) item).containsValue(value) : value.equals(item)) return i;
		}
		return -1;
	}

	/** The system group Class A12's row on GroupShareSelect's group tab. */
	static android.view.View classA12(android.widget.ExpandableListView groups) {
		for (int i = 0; i < groups.getExpandableListAdapter().getGroupCount(); i++) {
			// Each group row is built through the adapter, without reading the list's children, so
			// this works whether or not the rows have been laid out. No match ends the test with
			// an AssertionError.
			android.view.View group = groups.getExpandableListAdapter().getGroupView(i, false, null, groups);
			if (((android.widget.TextView) group.findViewById(R.id.tvGroup)).getText().toString().contains("Class A12")) return group;
		}
		throw new AssertionError("no Class A12");
	}

	static void tap(ListView list, int position) {
		// Builds the row's view and passes the position as the item id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void shortLinksAreCopiedEditedAndRemoved() throws Exception {
		Host host = Host.start();
		Activity cloud = cloudTab(host, "bob", "bob123");
		String url = ShortLinkAPI.getInstance().getShortURLAndDeadline("/shared/board.jpg").getString("shortUrl");
		// A second link for the same path, so the manager is expected to show two rows.
		ShortLinkAPI.getInstance().getShortURLAndDeadline("/shared/board.jpg");
		Activity links = fromGroupShared(host, cloud, R.id.btnShrotLink);
		ListView list = (ListView) links.findViewById(R.id.ShortLinkList);
		assertEquals(2, list.getAdapter().getCount());

		// The clipboard check expects row 0 to be the link whose shortUrl was kept.
		tap(list, 0);
		AlertDialog pop = ShadowAlertDialog.getLatestAlertDialog();
		pop.findViewById(R.id.copyBtn).performClick();
		assertEquals(url, ((ClipboardManager) links.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		((EditText) pop.findViewById(R.id.pw_edit)).setText("s3cret");
		Calendar late = Calendar.getInstance();
		// Asks for an expiry 30 days ahead.
		late.add(Calendar.DATE, 30);
		((DatePicker) pop.findViewById(R.id.datePicker1)).updateDate(late.get(Calendar.YEAR), late.get(Calendar.MONTH), late.get(Calendar.DAY_OF_MONTH));
		pop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(links.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());
		Calendar max = Calendar.getInstance();
		max.add(Calendar.DATE, 7);
		// The row is expected to show 7 days ahead at 23:59:59, so the chosen 30 days is capped at
		// 7.
		assertTrue(host.texts().contains(links.getString(R.string.short_link_item_expire_title) + new SimpleDateFormat("yyyy-MM-dd").format(max.getTime()) + " 23:59:59"));

		tap(list, 0);
		pop = ShadowAlertDialog.getLatestAlertDialog();
		// The password saved before is shown again when the link is reopened.
		assertEquals("s3cret", ((EditText) pop.findViewById(R.id.pw_edit)).getText().toString());
		pop.findViewById(R.id.sendBtn).performClick();
		assertEquals(links.getString(R.string.share_grid_dialog_title), ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		tap(list, 0);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.removeLinkBtn).performClick();
		host.settle();
		assertEquals(links.getString(R.string.remove_success), ShadowToast.getTextOfLatestToast());
		// After the removal, one link remains.
		assertEquals(1, list.getAdapter().getCount());

		links.findViewById(R.id.multiBtn).performClick();
		host.settle();
		links.findViewById(R.id.file_select_all).performClick();
		links.findViewById(R.id.file_process).performClick();
		// In multi-select mode, the first entry of the action list removes every selected link,
		// leaving the empty-folder text.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		host.settle();
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(host.texts().contains(links.getString(R.string.empty_folder_short_link_manager)));
	}

	@Test
	public void aFolderSharedWithAGroupShowsInTheMembersGroupShared() throws Exception {
		Host host = Host.start();
		Activity cloud = cloudTab(host, "bob", "bob123");
		// Creates bob's folder /gss. If it already exists, the server's error body is ignored.
		dav("MKCOL", "bob", "/gss");
		HashMap<String, Object> folder = new HashMap<String, Object>();
		folder.put("itemPath", "/gss/");
		folder.put("itemDirText", "gss");
		// Starts the share picker directly, with a map carrying the same keys it reads when opened
		// from the resource list.
		cloud.startActivity(new android.content.Intent(cloud, GroupShareSelect.class).putExtra("list", folder).putExtra("from", "ResourceList"));
		GroupShareSelect select = (GroupShareSelect) host.settle().top();
		android.widget.TabHost tabs = (android.widget.TabHost) select.findViewById(android.R.id.tabhost);
		// Tab 1 holds the groups, and tab 2 holds the permissions, where download/copy starts
		// switched on.
		tabs.setCurrentTab(1);
		host.settle();
		android.widget.ExpandableListView groups = (android.widget.ExpandableListView) select.findViewById(R.id.expGroupListView);
		classA12(groups).findViewById(R.id.cbGroup).performClick();
		tabs.setCurrentTab(2);
		assertTrue(((android.widget.Switch) select.findViewById(R.id.switch_download_copy)).isChecked());
		((android.widget.Switch) select.findViewById(R.id.switch_upload)).setChecked(true);
		choose(select, R.id.complete);
		host.settle();
		assertEquals(select.getString(R.string.groupshare_update_success), ShadowToast.getTextOfLatestToast());
		// carol's GroupShared listing is expected to show the folder with bob as its owner.
		assertTrue(groupShared("carol").contains("gss - [owner - bob]"));
	}

	@Test
	public void sharedFoldersAreListedOpenedAndStopped() throws Exception {
		Host host = Host.start();
		Activity cloud = cloudTab(host, "carol", "carol123");
		for (String name : new String[] {"sm1", "sm2", "sm3"}) {
			dav("MKCOL", "carol", "/" + name);
			// Each of the three folders is shared with the group id "sA12", so the manager is
			// expected to list three rows.
			CM4allAPI.getInstance().updateShareList("sA12", "", "/" + name + "/");
		}
		ShareManager shares = (ShareManager) fromGroupShared(host, cloud, R.id.btnSharedManager);
		ListView list = (ListView) shares.findViewById(R.id.SharedList);
		assertEquals(3, list.getAdapter().getCount());
		tap(list, 0);
		GroupShareSelect select = (GroupShareSelect) host.settle().top();
		android.widget.TabHost tabs = (android.widget.TabHost) select.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1);
		host.settle();
		android.widget.ExpandableListView groups = (android.widget.ExpandableListView) select.findViewById(R.id.expGroupListView);
		// Opening a shared folder shows its existing share with Class A12 as checked.
		assertTrue(((android.widget.CheckBox) classA12(groups).findViewById(R.id.cbGroup)).isChecked());
		// The home item returns to ShareManager, and the list view is fetched again from the
		// screen now on top.
		choose(select, android.R.id.home);
		shares = (ShareManager) host.settle().top();
		list = (ListView) shares.findViewById(R.id.SharedList);
		// Long-clicking row 0 offers to stop that share, and confirming it leaves two rows.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(shares.getString(R.string.close_complete), ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getAdapter().getCount());
		shares.findViewById(R.id.multiBtn).performClick();
		host.settle();
		shares.findViewById(R.id.file_select_all).performClick();
		shares.findViewById(R.id.file_process).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		host.settle();
		assertEquals(0, list.getAdapter().getCount());
		// Once every share has stopped, bob's GroupShared no longer lists carol's sm2.
		assertFalse(groupShared("bob").contains("sm2 - [owner - carol]"));
	}

	/** Types a text into the open dialog's field and confirms it. */
	static void answer(Host host, String text) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	@Test
	public void contactsAndGroupsAreKeptFromTheContactsHome() throws Exception {
		Host host = Host.start();
		cloudTab(host, "carol", "carol123").findViewById(R.id.btn_contact).performClick();
		com.cyvato.school.tcpa.contact.ContactManagerRoot home = (com.cyvato.school.tcpa.contact.ContactManagerRoot) host.settle().top();
		// The empty-contacts text is expected when the contacts home first opens.
		assertTrue(host.texts().contains(home.getString(R.string.empty_folder_contact)));
		choose(home, ContactManager.MENU_ADD_CONTACT);
		answer(host, "bob");
		assertEquals(home.getString(R.string.add_complete), ShadowToast.getTextOfLatestToast());
		choose(home, ContactManager.MENU_ADD_CONTACT);
		answer(host, "nobody");
		assertEquals(home.getString(R.string.contact_not_exist), ShadowToast.getTextOfLatestToast());
		// With a camera reported, adding a contact offers a choice list. Item 1 of that list
		// starts QRScanActivity.
		org.robolectric.Shadows.shadowOf(home.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
		choose(home, ContactManager.MENU_ADD_CONTACT);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		android.content.Intent scan = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(com.cyvato.school.tcpa.qr.scan.QRScanActivity.class.getName(), scan.getComponent().getClassName());
		// The scanned id has a trailing space. The later texts check expects plain "alice", so the
		// space does not reach the shown name.
		org.robolectric.Shadows.shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new android.content.Intent().putExtra("id", "alice "));
		assertEquals(home.getString(R.string.add_complete), ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) home.findViewById(R.id.notification_listview);
		// Long-clicking bob's row opens a rename dialog, which sets the name to "Bobby C".
		list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "bob"), 0);
		answer(host, "Bobby C");
		assertTrue(host.texts().containsAll(java.util.Arrays.asList("alice", "Bobby C")));

		choose(home, ContactManager.MENU_ADD_GROUP);
		answer(host, "Team");
		assertEquals(home.getString(R.string.create_group_complete), ShadowToast.getTextOfLatestToast());
		assertEquals(home, host.top()); // a user group is shown in place
		choose(home, ContactManager.MENU_ADD_CONTACT);
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		// Inside a user group, adding contacts shows a multi-choice list. Rows 0 and 1 are checked
		// to add both contacts.
		pick.getListView().setItemChecked(0, true);
		pick.getListView().setItemChecked(1, true);
		pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(host.texts().containsAll(java.util.Arrays.asList("Team", "alice", "Bobby C")));
		tap(list, row(list, "alice"));
		// The tap starts an action mode that the test cannot reach through public calls.
		// Reflection reads ActionBarSherlock's private mSherlock and its mActionMode, then runs
		// the delete item on that mode's menu.
		java.lang.reflect.Field sherlock = com.actionbarsherlock.app.SherlockActivity.class.getDeclaredField("mSherlock");
		sherlock.setAccessible(true);
		java.lang.reflect.Field mode = sherlock.get(home).getClass().getDeclaredField("mActionMode");
		mode.setAccessible(true);
		((com.actionbarsherlock.view.ActionMode) mode.get(sherlock.get(home))).getMenu().performIdentifierAction(R.id.delete, 0);
		host.settle();
		assertEquals(1, list.getAdapter().getCount());
	}

	/** The names of the user's own groups on the server. */
	static java.util.List<Object> groups() {
		java.util.List<Object> names = new java.util.ArrayList<Object>();
		// Collects the GROUP_NAME value of each group that the API returns.
		for (HashMap<String, Object> group : CM4allAPI.getInstance().getGroups()) names.add(group.get("GROUP_NAME"));
		return names;
	}

	@Test
	public void aUserGroupIsRenamedAndDeletedFromTheContactsHome() throws Exception {
		Host host = Host.start();
		cloudTab(host, "bob", "bob123").findViewById(R.id.btn_contact).performClick();
		ContactManager home = (ContactManager) host.settle().top();
		// The nanoTime suffix makes the group name unique on each run, so a group left over from
		// an earlier run cannot clash with it.
		String name = "Chess Club " + System.nanoTime();
		choose(home, ContactManager.MENU_ADD_GROUP);
		answer(host, name); // the new group is selected in the drop-down
		assertEquals(home, host.top());
		choose(home, R.id.menu_edit);
		answer(host, "Chess Team");
		java.util.List<Object> renamed = groups();
		// The rename must replace the old name on the server, not add a second group.
		assertTrue(renamed.contains("Chess Team") && !renamed.contains(name));

		choose(home, R.id.menu_delete);
		AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
		// The delete dialog is a multi-choice list, and only the renamed group's row is checked.
		delete.getListView().setItemChecked(row(delete.getListView(), "Chess Team"), true);
		delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertFalse(groups().contains("Chess Team"));
	}

	@Test
	public void aSchoolGroupOpensFromTheDropDownAndTakesNoNewMembers() throws Exception {
		Host host = Host.start();
		cloudTab(host, "alice", "alice123").findViewById(R.id.btn_contact).performClick();
		((com.actionbarsherlock.app.SherlockActivity) host.settle().top()).getSupportActionBar().setSelectedNavigationItem(1);
		ContactGroup group = (ContactGroup) host.settle().top();
		assertEquals("Class A12", group.getSupportActionBar().getTitle().toString());
		assertEquals(3, ((ListView) group.findViewById(R.id.contact_listview)).getAdapter().getCount());
		choose(group, ContactManager.MENU_ADD_CONTACT);
		// Adding a member to a school group is refused with a toast.
		assertEquals(group.getString(R.string.system_group_cannot_change), ShadowToast.getTextOfLatestToast());
	}

	/** Nothing in the program calls createShareLink, so it is called as an open file list would. */
	@Test
	public void theGatewayShareLinkIsSentByMail() throws Exception {
		Host host = Host.start();
		cloudTab(host, "alice", "alice123").findViewById(R.id.btn_groupshared).performClick();
		Activity files = host.settle().top();
		// Registers an app for ACTION_SEND of message/rfc822, so that sending a mail can start a
		// chooser.
		org.robolectric.Shadows.shadowOf(files.getPackageManager()).addResolveInfoForIntent(
				new android.content.Intent(android.content.Intent.ACTION_SEND).setType("message/rfc822"), new android.content.pm.ResolveInfo());
		com.cyvato.school.tcpa.service.ShareData.getInstance().createShareLink("alice", "alice123", "/docs", "readme.txt");
		android.content.Intent chooser = null;
		// Idles the main looper and sleeps 20 ms per round, up to 500 rounds (about 10 seconds of
		// sleep), until a started activity appears. If none appears, chooser stays null and the
		// next line throws.
		for (int i = 0; i < 500 && chooser == null; i++) {
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			chooser = org.robolectric.Shadows.shadowOf(files).getNextStartedActivity();
			Thread.sleep(20);
		}
		android.content.Intent mail = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		String text = mail.getCharSequenceExtra(android.content.Intent.EXTRA_TEXT).toString();
		// The mail text must quote the file name and carry a link on the server's port 8443 under
		// /s/.
		assertTrue(text.contains("\"readme.txt\"") && text.contains("https://cloud.school.example:8443/s/"));
	}
}
