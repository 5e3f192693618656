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

@RunWith(HostRunner.class)
public class ChannelTest {

	private static View find(View v, Class<?> type) {
		if (type.isInstance(v)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	private static void click(View v, String text) {
		if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
			v.performClick();
			return;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) click(((ViewGroup) v).getChildAt(i), text);
	}

	private static Host open(Class<? extends Activity> screen) throws Exception {
		Host host = MediaTest.home();
		host.top().startActivity(new Intent(host.top(), screen));
		return MediaTest.until(host, screen);
	}

	@Test
	public void aCoverFlowVideoResumesWhereItStoppedAndDownloadsWithANotification() throws Exception {
		Host host = MediaTest.cloudButton(MediaTest.home(), R.id.btn_uchannel);
		Activity root = host.top();
		assertTrue(host.texts().contains("Exam week starts on Monday"));
		AdapterView<?> flow = (AdapterView<?>) find(root.getWindow().getDecorView(), CustomCoverFlow.class);
		assertEquals(2, flow.getAdapter().getCount());
		assertTrue(new OttAPI().setVideoStartTime("lesson1", "12"));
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
		shadow.getOnPreparedListener().onPrepared(null);
		assertEquals(12000, video.getCurrentPosition());
		video.seekTo(30000);
		host.top().finish();
		host.settle();
		for (int i = 0; i < 50 && !"30".equals(new OttAPI().getLastTime("lesson1").trim()); i++) Thread.sleep(100);
		assertEquals("30", new OttAPI().getLastTime("lesson1").trim());

		detail.findViewById(R.id.tv_download_video).performClick();
		host.settle();
		File copy = new File(CyvaToEnv.CYVATO_LOCAL_DIR, "Lesson 1.mp4");
		assertTrue(copy.exists());
		assertEquals(StandInServer.data("www/videos/output/lesson1_360.mp4").length(), copy.length());
		NotificationManager nm = (NotificationManager) detail.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).size() > 0);

		detail.finish();
		host.settle();
		root.findViewById(R.id.tvMore).performClick();
		host.settle();
		assertEquals(UChannelVideoSelector.class, host.top().getClass());
		assertTrue(host.texts().containsAll(Arrays.asList("Lesson 1", "Lesson 2")));
	}

	@Test
	public void theOttScreensStartInTheirGroupAndListAllVideos() throws Exception {
		Host host = open(MportalOttVideoGroupTab.class);
		ActivityGroup group = (ActivityGroup) host.top();
		assertEquals(MPortalOTT.class, group.getLocalActivityManager().getCurrentActivity().getClass());
		AdapterView<?> flow = (AdapterView<?>) find(group.getWindow().getDecorView(), CustomCoverFlow.class);
		assertEquals(2, flow.getAdapter().getCount());
		click(group.getWindow().getDecorView(), "More");
		host.settle();
		assertEquals(OttVideoListViewSelector.class, group.getLocalActivityManager().getCurrentActivity().getClass());
		assertTrue(host.texts().containsAll(Arrays.asList("Lesson 1", "Lesson 2")));
	}

	@Test
	public void aLinkedPageOpensAndItsFileDownloadsUnderTheServersName() throws Exception {
		Host host = MediaTest.home();
		String page = "http://video.campus.example/help/android/help.html";
		host.top().startActivity(new Intent(host.top(), OttWebView.class).putExtra("url", page));
		host.settle();
		WebView web = (WebView) host.top().findViewById(R.id.ottWebView);
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getDownloadListener().onDownloadStart("http://video.campus.example/videos/files/lesson1-worksheet.txt",
				"", "attachment; filename=sheet.txt", "text/plain", 10);
		shadowOf(((OttWebView) host.top()).dialog).clickOnItem(0);
		DownloadManager dm = (DownloadManager) host.top().getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		DownloadManager.Request request = shadowOf(dm).getRequest(0) != null ? shadowOf(dm).getRequest(0) : shadowOf(dm).getRequest(1);
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/sheet.txt"));
	}

	@Test
	public void aQualityStillConvertingIsNotPlayed() throws Exception {
		Host host = MediaTest.home();
		Intent intent = new Intent(host.top(), VideoViewer.class).putExtra("type", "remote").putExtra("cfile", "lesson1")
				.putExtra("dest", "http://video.school.example/videos/output/lesson1_720.mp4");
		host.top().startActivity(intent);
		host.settle();
		assertEquals(MPortalMain.class, host.top().getClass());
		assertEquals(host.top().getString(R.string.video_not_ready), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aChannelFromTheUpdateFileAndAnOwnHlsOnePlayInTheViewer() throws Exception {
		Host host = open(ChannelSelector.class);
		ChannelSelector channels = (ChannelSelector) host.top();
		AdapterView<?> list = (AdapterView<?>) channels.findViewById(R.id.listview);
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.settle();
		assertEquals(VideoViewer.class, host.top().getClass());
		assertEquals("http://video.school.example/videos/output/lesson2_360.mp4",
				shadowOf((VideoView) host.top().findViewById(R.id.video_view)).getVideoURIString());
		host.top().finish();
		host.settle();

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
		Host host = open(EBookActivity.class);
		assertTrue(host.texts().contains("Reader guide"));
		AdapterView<?> list = (AdapterView<?>) host.top().findViewById(R.id.listview);
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.settle();
		assertEquals(EBookWebView.class, host.top().getClass());
		assertEquals("http://updates.example/help/android/help.html", host.top().getIntent().getStringExtra("dest"));
	}

	@Test
	public void anOwnBookNeedsANameAndAnAddressAndOpensOverHttp() throws Exception {
		Host host = open(EBookActivity.class);
		EBookActivity books = (EBookActivity) host.top();
		String[] address = { " ", "updates.example/help/android/help.html" };
		for (String url : address) {
			books.onOptionsItemSelected(new ActionMenuItem(books, 0, R.id.AddItem, 0, 0, ""));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.editNameEditText)).setText("My notes");
			((EditText) dialog.findViewById(R.id.editUrlEditText)).setText(url);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			host.settle();
		}
		assertEquals(books.getString(R.string.eBook_empty_msg), ShadowToast.getTextOfLatestToast());
		AdapterView<?> list = (AdapterView<?>) books.findViewById(R.id.listview);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(list.getChildAt(1), 1, 1);
		host.settle();
		assertEquals("http://updates.example/help/android/help.html", host.top().getIntent().getStringExtra("dest"));
	}
}
