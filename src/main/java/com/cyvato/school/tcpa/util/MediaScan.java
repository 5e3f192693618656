package com.cyvato.school.tcpa.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.cyvato.school.tcpa.environment.CyvaToEnv;

public class MediaScan {
    private static final String tag = "MediaScan";

    public static void FavoriteMediaScan(Context context) {
        String path = "file://" + CyvaToEnv.CYVATO_LOCAL_DIR;
        context.sendBroadcast(new Intent(scanAction(), Uri.parse(path)));
        Log.d(tag, "media scan path = " + path);
    }

    /**
     * Same broadcast for the whole external storage root.
     */
    public static void SDMediaScan(Context context) {
        String path = "file://" + Environment.getExternalStorageDirectory();
        context.sendBroadcast(new Intent(scanAction(), Uri.parse(path)));
        Log.d(tag, "media scan path = " + path);
    }

    /**
     * From Android 4.4 the media-mounted broadcast is reserved to the system and sending it
     * throws, so the scan of the given path is asked for instead.
     */
    private static String scanAction() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                ? Intent.ACTION_MEDIA_MOUNTED : Intent.ACTION_MEDIA_SCANNER_SCAN_FILE;
    }
}
