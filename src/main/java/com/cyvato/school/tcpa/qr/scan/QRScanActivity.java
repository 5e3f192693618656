package com.cyvato.school.tcpa.qr.scan;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Shows the camera preview and decodes its frames until one holds a QR code made of
 * CyvaToEnv.QR_HEADER and an account id, as QRDisplayActivity shows it. It then finishes with
 * RESULT_OK and the id in the "id" extra. Back leaves with RESULT_CANCELED.
 */
public class QRScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String tag = "QRScanActivity";

	private final QRCodeReader reader = new QRCodeReader();
	private SurfaceHolder holder;
	private boolean surfaceReady = false;
	private Camera camera = null;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_scan);
		holder = ((SurfaceView) findViewById(R.id.qr_preview)).getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
			camera.setPreviewCallback(this);
			if (surfaceReady) {
				startPreview();
			}
		} catch (RuntimeException e) {
			Log.w(tag, "camera unavailable, " + e.getMessage());
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Log.w(tag, "preview failed, " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}

	/**
	 * Preview frames come in the default NV21 format, whose first width*height bytes are the
	 * luminance that zxing reads. A frame without a readable code, or with another text, is
	 * skipped.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (isFinishing()) {
			return;
		}
		Camera.Size size = cam.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
				data, size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			if (text.startsWith(CyvaToEnv.QR_HEADER)) {
				Intent result = new Intent();
				result.putExtra("id", text.substring(CyvaToEnv.QR_HEADER.length()));
				setResult(RESULT_OK, result);
				finish();
			}
		} catch (ReaderException e) {
			// no QR code in this frame
		} finally {
			reader.reset();
		}
	}
}
