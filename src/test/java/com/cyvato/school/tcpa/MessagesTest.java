/*
 * Drives the message center, the message detail screen and push handling through a Host from
 * HomeTest, checking both what the screens show and what the server's state file records after
 * each step. Deletes are confirmed by clicking a dialog button, and the main looper is idled
 * before the list or the state is read. The push test feeds raw message strings to
 * GCMIntentService, counts the notifications posted, follows one notification's intent and then
 * unlinks the device from the settings screen. Each test sets host first, because press and push
 * hand it to HomeTest.await.
 */
package com.cyvato.school.tcpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvato.school.tcpa.api.StandInServer;
import com.cyvato.school.tcpa.message.MessageCenter;
import com.cyvato.school.tcpa.message.MessageDetail;
import com.cyvato.school.tcpa.util.DeviceUtils;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(HostRunner.class)
public class MessagesTest {
	/**
	 * Set at the start of each test; press and push read it, so it must be assigned before either
	 * is called.
	 */
	private Host host;

	/**
	 * Looked up again on every call, so each count comes from whatever adapter the view holds at
	 * that moment.
	 */
	private ListView list(Activity center) throws Exception {
		return (ListView) center.findViewById(R.id.message_listview);
	}

	/**
	 * Returns the whole state file as UTF-8 text. Tests search it by substring, so each check
	 * relies on the exact field order and the absence of spaces after colons and commas.
	 */
	private static String server() throws Exception {
		return new String(Files.readAllBytes(StandInServer.data("state.json").toPath()), "UTF-8");
	}

	/**
	 * The dialog must already be showing. Idling the main looper lets the callbacks the click
	 * posted run before the screen and the state are checked.
	 */
	private void press(int button) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		HomeTest.await(host, MPortalMain.class);
	}

	@Test
	public void messageCenterListsResetsTheCountAndDeletesOneOrAll() throws Exception {
		host = HomeTest.home("carol", "carol123");
		// Tab index 1 is cast to MessageCenter, so the message center has to sit at that index of
		// the main tabs.
		MessageCenter center = (MessageCenter) HomeTest.tab(host, 1);
		assertEquals(2, list(center).getAdapter().getCount());
		// Before any delete, message sn 5 is stored for this user with readed "1".
		assertTrue(server().contains("\"sn\":5,\"uid\":\"carol\",\"appId\":\"cloud\",\"publisher\":\"bob\",\"message\":\"Bob shared a folder with you\",\"link\":\"/GroupShared/\",\"readed\":\"1\""));

		// The long-click listener is called directly on row 0, which opens the single-delete
		// prompt that the positive press confirms.
		list(center).getOnItemLongClickListener().onItemLongClick(list(center), list(center).getChildAt(0), 0, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list(center).getAdapter().getCount());
		// The trailing comma keeps the check from matching a longer number such as "sn":50.
		assertTrue(!server().contains("\"sn\":5,"));

		// btn_right on the top screen opens the delete-all prompt. Once it is confirmed the list
		// is empty and the label shows "No Message!".
		host.top().findViewById(R.id.btn_right).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list(center).getAdapter().getCount());
		assertEquals("No Message!", ((TextView) center.findViewById(R.id.txt_message_center)).getText().toString());
	}

	@Test
	public void messageDetailOpensItsFolderOrTheWebAddressInItsTextAndDeletesIt() throws Exception {
		host = HomeTest.home("alice", "alice123");
		MessageCenter center = (MessageCenter) HomeTest.tab(host, 1);
		// Row 0 of this account's list is the folder-share message. Tapping its text opens
		// ResourceList with the message's link as the intent data.
		list(center).performItemClick(list(center).getChildAt(0), 0, 0);
		Activity detail = HomeTest.await(host, MessageDetail.class).top();
		assertTrue(host.texts().contains("Bob shared a folder with you"));
		detail.findViewById(R.id.msg).performClick();
		assertEquals("/GroupShared/", HomeTest.await(host, ResourceList.class).top().getIntent().getDataString());
		// The folder screen and the detail are both finished, returning to the main screen before
		// the last row is opened.
		host.top().finish();
		detail.finish();
		HomeTest.await(host, MPortalMain.class);

		// The last row's text holds a web address that is made into exactly one clickable span.
		// Clicking it opens OttWebView with that address in the "url" extra.
		int last = list(center).getAdapter().getCount() - 1;
		list(center).performItemClick(list(center).getChildAt(last), last, 0);
		TextView text = (TextView) HomeTest.await(host, MessageDetail.class).top().findViewById(R.id.msg);
		ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(1, links.length);
		links[0].onClick(text);
		Activity web = HomeTest.await(host, OttWebView.class).top();
		assertEquals("http://video.campus.example/help/android/help.html", web.getIntent().getStringExtra("url"));
		web.finish();
		Activity detail2 = HomeTest.await(host, MessageDetail.class).top();
		detail2.findViewById(R.id.ivDelete).performClick();
		// In the detail's delete prompt, the negative button is the one that carries out the
		// delete. Afterwards a dialog titled del_msg_success shows and sn 3 is gone from the
		// state.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		HomeTest.await(host, MessageDetail.class);
		assertEquals(detail2.getString(R.string.del_msg_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(!server().contains("\"sn\":3,"));
	}

	@Test
	public void pushRegistersTheDeviceShowsAndAcknowledgesMessagesAndOpensTheApp() throws Exception {
		host = HomeTest.home("alice", "alice123");
		Application app = RuntimeEnvironment.getApplication();
		// Device registrations in the state are keyed by this ID and hold the user and the GCM
		// registration id.
		String hash = DeviceUtils.getUniqueID(app);
		assertTrue(server().contains("\"" + hash + "\":{\"uid\":\"alice\",\"regId\":\"" + GCMRegistrar.getRegistrationId(app) + "\"}"));

		// Of the three pushes, only two post notifications, so the string that is not JSON posts
		// none. Notifications are looked up by msgId (5 here). The "allNews" message 7 is stored
		// without a uid, while message 5 keeps one. Both list this device's hash as acked.
		push(app, "{\"msgId\":5,\"msg\":\"New file in GroupShared\",\"msgTitle\":\"News\"}");
		push(app, "{\"msgId\":7,\"msg\":\"School closes early on Friday\",\"msgTitle\":\"allNews\"}");
		push(app, "not json");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(2, shadowOf(nm).size());
		Notification shown = shadowOf(nm).getNotification(5);
		assertEquals("New file in GroupShared", shadowOf(shown).getContentText().toString());
		assertTrue(server().contains("\"5\":{\"uid\":\"alice\",\"message\":\"New file in GroupShared\",\"acked\":[\"" + hash + "\"]}"));
		assertTrue(server().contains("\"7\":{\"message\":\"School closes early on Friday\",\"acked\":[\"" + hash + "\"]}"));

		// Sending the notification's content intent starts LogoView rather than the message
		// screen.
		shown.contentIntent.send();
		assertEquals(LogoView.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
		HomeTest.await(host, MPortalMain.class);

		// Unlinking from settings and confirming returns to the login screen, unregisters GCM and
		// removes the device's entry keyed by hash.
		host.top().findViewById(R.id.btn_user_avatar).performClick();
		HomeTest.await(host, SettingsView.class).top().findViewById(R.id.Unlink_Device_Btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		HomeTest.await(host, CustomLoginView.class);
		assertTrue(!GCMRegistrar.isRegistered(app));
		assertTrue(!server().contains("\"" + hash + "\":{\"uid\""));
	}

	private void push(Application app, String message) throws Exception {
		// Starts GCMIntentService with the GCM message action and the raw text in the "message"
		// extra, so a malformed payload reaches the service unchanged.
		app.startService(new Intent(GCMBaseIntentService.ACTION_MESSAGE).setClassName(app, GCMIntentService.class.getName())
				.putExtra("message", message));
		HomeTest.await(host, MPortalMain.class);
	}
}
