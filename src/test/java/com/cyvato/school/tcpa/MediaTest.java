/*
 * Exercises media screens reached from the cloud file list. It covers a picture fetched into the
 * cache and shown in grid and album, a video whose stream is reachable, the user's QR code decoded
 * with ZXing and fed back through the scanner's preview callback, and a picked picture cropped and
 * uploaded as the avatar. NATIVE graphics mode gives real bitmaps whose pixels can be read. home,
 * until and folder settle the Host up to three extra times to outlast slow background work.
 */
package com.cyvato.school.tcpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.VideoView;

import com.cyvato.school.tcpa.api.StandInServer;
import com.cyvato.school.tcpa.avatar.CropperActivity;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.image.LazyAlbumViewer;
import com.cyvato.school.tcpa.image.LazyGridViewer;
import com.cyvato.school.tcpa.image.LazyImageViewer;
import com.cyvato.school.tcpa.qr.scan.QRScanActivity;
import com.cyvato.school.tcpa.qr.view.QRDisplayActivity;
import com.cyvato.school.tcpa.video.VideoViewer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {

	/** Logs alice in and returns the home screen (MPortalMain). */
	static Host home() throws Exception {
		Host host = Host.start();
		for (int i = 0; i < 3 && host.top() instanceof LogoView; i++) host.settle(); // a slow start under load
		((EditText) host.top().findViewById(R.id.etAccount)).setText("alice");
		((EditText) host.top().findViewById(R.id.etPass)).setText("alice123");
		host.top().findViewById(R.id.tvLogin).performClick();
		return until(host, MPortalMain.class);
	}

	/** Settles again while a slow background task (under load) keeps the screen from changing. */
	static Host until(Host host, Class<? extends Activity> screen) throws Exception {
		// Up to four settles in all: one first, then up to three more while the top screen's class
		// differs. The host comes back even if the screen never appears.
		for (int i = 0; i < 3 && host.settle().top().getClass() != screen; i++);
		return host;
	}

	/** The home screen's cloud tab, then its button. */
	static Host cloudButton(Host host, int id) throws Exception {
		TabActivity main = (TabActivity) host.top();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		host.settle();
		main.getLocalActivityManager().getCurrentActivity().findViewById(id).performClick();
		return host.settle();
	}

	static void tap(Host host, int listId, String text) throws Exception {
		AdapterView<?> list = (AdapterView<?>) host.top().findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The first item whose toString contains the text is tapped, with the row view at the
			// same index. If nothing matches, an AssertionError is thrown.
			if (list.getAdapter().getItem(i).toString().contains(text)) {
				list.performItemClick(list.getChildAt(i), i, i);
				host.settle();
				return;
			}
		}
		throw new AssertionError("no " + text + " in the list");
	}

	static Host folder(String name) throws Exception {
		// Logs in, opens the cloud file list and taps into the named folder.
		Host host = cloudButton(home(), R.id.btn_resourcelist);
		tap(host, R.id.ResourceListView, name);
		return host;
	}

	@Test
	public void aPictureOpensFetchedAndItsGridAndAlbumShowTheFolder() throws Exception {
		Host host = folder("photos");
		tap(host, R.id.ResourceListView, "sunset");
		LazyImageViewer viewer = (LazyImageViewer) host.top();
		// The pager must hold exactly one page.
		assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
		// The viewer must save the picture in the local cache under the folder's path. A length
		// equal to the server's copy shows the fetch has finished.
		File cached = new File(CyvaToEnv.CYVATO_LOCAL_CACHE + "/photos/sunset.jpg");
		long size = StandInServer.data("dav/alice/photos/sunset.jpg").length();
		for (int i = 0; i < 3 && cached.length() != size; i++) host.settle(); // the fetch, under load
		assertEquals(size, cached.length());

		viewer.findViewById(R.id.gridBtn).performClick();
		host.settle();
		assertEquals(LazyGridViewer.class, host.top().getClass());
		host.top().findViewById(R.id.playBtn).performClick();
		until(host, LazyAlbumViewer.class);
		assertEquals(LazyAlbumViewer.class, host.top().getClass());
		assertEquals(1, ((ViewPager) host.top().findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void aVideoFilePlaysItsStreamInTheViewer() throws Exception {
		Host host = folder("videos");
		tap(host, R.id.ResourceListView, "clip.mp4");
		assertEquals(VideoViewer.class, host.top().getClass());
		String uri = shadowOf((VideoView) host.top().findViewById(R.id.video_view)).getVideoURIString();
		assertTrue(uri, uri.endsWith("/clip.mp4"));
		// The stream is opened directly to show it is served with HTTP 200.
		HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void theUsersQrCodeReadsAsTheIdAndScanningItGivesTheIdBack() throws Exception {
		Host host = home();
		host.top().findViewById(R.id.btn_user_avatar).performClick();
		host.settle();
		host.top().findViewById(R.id.qrCodeBtn).performClick();
		host.settle();
		assertEquals(QRDisplayActivity.class, host.top().getClass());
		Bitmap qr = ((BitmapDrawable) ((ImageView) host.top().findViewById(R.id.qr_image)).getDrawable()).getBitmap();
		// getPixels fills one ARGB int per pixel, row by row, with a stride equal to the width.
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		assertEquals("u-sync/qfaxpcvk/alice", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

		// The camera's preview frame (NV21: its luminance first) holds the shown code.
		host.top().startActivity(new Intent(host.top(), QRScanActivity.class));
		host.settle();
		QRScanActivity scan = (QRScanActivity) host.top();
		Camera camera = Camera.open();
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 holds width times height luminance bytes, then half as many chroma bytes, hence the
		// factor 3/2. For example, 640x480 gives 460800 bytes, of which the first 307200 are
		// luminance.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Filling with 255 makes every part outside the copied code white.
		java.util.Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < qr.getHeight() && y < size.height; y++)
			for (int x = 0; x < qr.getWidth() && x < size.width; x++)
				frame[y * size.width + x] = (byte) (pixels[y * qr.getWidth() + x] & 0xff);
		// The frame is fed straight to the preview callback. The scanner must then set RESULT_OK
		// with the id in its result intent.
		scan.onPreviewFrame(frame, camera);
		ShadowActivity s = shadowOf(scan);
		assertEquals(Activity.RESULT_OK, s.getResultCode());
		assertEquals("alice", s.getResultIntent().getStringExtra("id"));
	}

	@Test
	public void aPickedPictureIsCroppedAndUploadedAsTheAvatar() throws Exception {
		Host host = home();
		host.top().findViewById(R.id.btn_user_avatar).performClick();
		host.settle();
		SettingsView settings = (SettingsView) host.top();
		String before = avatarName();
		settings.findViewById(R.id.circle_iv).performClick();
		host.settle();
		// The system's picker answers with a picture.
		File picked = new File(settings.getCacheDir(), "picked.png");
		Bitmap square = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		square.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(picked);
		square.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Stands in for the system picker's answer with a file Uri, using the settings screen's
		// own IMAGE_PICK request code.
		shadowOf(settings).callOnActivityResult(settings.IMAGE_PICK, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Activity cropper = until(host, CropperActivity.class).top();
		cropper.findViewById(R.id.cropBtn).performClick();
		PickerTest.answer(host, settings, cropper);
		until(host, SettingsView.class);
		for (int i = 0; i < 3 && avatarName().equals(before); i++) host.settle(); // the upload, under load
		// Each upload must raise the avatar's numbered name by one, for example from 7 to 8.
		assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(avatarName()));
		java.awt.image.BufferedImage avatar = javax.imageio.ImageIO.read(StandInServer.data("avatars/alice.jpg"));
		// The stored avatar must be 400 by 400 even though the picked square was 200 by 200.
		assertEquals(400, avatar.getWidth());
		assertEquals(400, avatar.getHeight());
	}

	/** The avatar's version, as the server names it. */
	private static String avatarName() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://cloud.school.example/avatar/alice").openConnection();
		String name = c.getHeaderField("Content-Disposition");
		c.disconnect();
		// Keeps only the digits before .jpg. For example, attachment; filename="12.jpg" gives 12.
		// A header that does not match comes back unchanged.
		return name.replaceAll(".*filename=\"?(\\d+)\\.jpg.*", "$1");
	}
}
