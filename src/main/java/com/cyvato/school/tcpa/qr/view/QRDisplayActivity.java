/*
 * Shows a QR code on a screen with a custom title bar. onCreate sets up the window, sizes the code
 * from the display, then, if the launching intent carries an "id" extra, encodes a fixed prefix
 * plus that id through QREncoder and puts the bitmap into the image view. Without that extra, or
 * if encoding fails, the image view keeps whatever the layout gives it.
 */
package com.cyvato.school.tcpa.qr.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.qr.encoding.QREncoder;

public class QRDisplayActivity extends Activity {
    ImageView qr_image;
    String id = "";
    int size = 400;
    double ratio = 0.9;
    String tag = "QRDisplayActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom-title feature must be requested before setContentView, or Android throws;
        // setFeatureInt can only follow once the content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.qrdisplay_activity);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.qrdisplay_activity_title);
        findviews();

        // Computed before qr_gen runs, because qr_gen passes the size field to the encoder.
        size = getSize();
        Log.d(tag, "qrCode size = " + size);

        Bundle qr_info = getIntent().getExtras();
        if (qr_info != null && qr_info.containsKey("id")) {
            id = qr_info.getString("id");
            Bitmap bm = qr_gen(id);
            if (bm != null)
                qr_image.setImageBitmap(bm);
        }

    }

    private void findviews() {
        qr_image = (ImageView) findViewById(R.id.qr_image);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    // QR code edge: a fraction of the shorter screen side
    private int getSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int x = dm.widthPixels;
        int y = dm.heightPixels;
        float z = dm.density;
        if (x > y) {
            x = y;
        }
        // Example: a 1080x1920 display gives a shorter side of 1080, and 0.9 * 1080 = 972 pixels;
        // the cast truncates any fraction.
        return (int) (ratio * x);
    }

    private Bitmap qr_gen(String id) {
        Bitmap bitmap = null;
        try {
            QREncoder qrEncoder = new QREncoder("u-sync/qfaxpcvk/" + id, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), size);
            bitmap = qrEncoder.encodeAsBitmap();
        } catch (Exception e) {
            Log.w(tag, "failed, " + e.getMessage());
        }
        return bitmap;
    }

}
