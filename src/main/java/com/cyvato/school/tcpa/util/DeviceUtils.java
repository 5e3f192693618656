/*
 * Device and app helpers: builds a device id from hashed telephony and settings IDs, checks
 * installed packages against string-array resources, reports connectivity and stores the screen
 * size in CyvaToEnv. The sso_portal_list resource is the shared key, and its index links an entry
 * to the same index in sso_domain_list and sso_check_url_list, so those arrays must stay aligned.
 * The lookup methods return a default ("", -1 or false) instead of throwing.
 */
package com.cyvato.school.tcpa.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.environment.CyvaToEnv;

import java.util.Arrays;

public class DeviceUtils {
    private static final String tag = "DeviceUtils";

    /**
     * Returns an id shaped "xxxx-xxxx-xxxx-xxxx": the first half comes from the hash of the
     * telephony device ID, the second from the hash of ANDROID_ID. Each source falls back to a
     * fixed placeholder when it is null or its lookup throws, so devices lacking both share one
     * id. The literal result is kept only if the formatting itself throws.
     */
    public static String getUniqueID(Context context) {
        String id = "no-imei";
        String anID = "no-android-id";
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            id = tm.getDeviceId();
            if (id == null) {
                id = "no-imei";
            }
        } catch (Exception e) {
        }
        try {
            anID = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (anID == null) {
                anID = "no-android-id";
            }
        } catch (Exception e) {
        }
        String result = "0101-0101-0202-0202";
        try {
            result = getHexString(id.hashCode()) + "-"
                    + getHexString(anID.hashCode());
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Formats an int as eight zero-padded hex digits in two dash-separated groups of four.
     * Example: 255 gives "ff", padded to "000000ff", then "0000-00ff"; -1 uses its
     * two's-complement form, "ffff-ffff". Walking from the right, a dash is prefixed after every
     * fourth digit, which also puts one before the first digit, and that leading dash is stripped
     * at the end.
     */
    private static String getHexString(int amount) {

        String result = "";

        String tmp = Integer.toHexString(amount);

        int remain = 8 - tmp.length();

        char[] temps = new char[remain];

        Arrays.fill(temps, '0');

        tmp = new String(temps) + tmp;

        int count = 0;

        for (int i = tmp.length() - 1; i >= 0; i--) {

            count++;

            result = tmp.substring(i, i + 1) + result;

            if (count == 4) {

                count = 0;

                result = "-" + result;

            }

        }

        if (result.startsWith("-")) {

            result = result.substring(1, result.length());

        }

        return result;
    }

    /**
     * Only NameNotFoundException is read as not installed; other exceptions reach the caller.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        final PackageManager pm = context.getPackageManager();
        boolean val = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            val = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return val;
    }

    /**
     * Returns the index in sso_portal_list of the first installed package, in array order, or -1
     * when none is installed or the resource cannot be read.
     */
    public static int isAppInstalled(Context context) {
        int temp = -1;
        try {
            String[] sso_portal_list = context.getResources().getStringArray(
                    R.array.sso_portal_list);
            for (int i = 0; i < sso_portal_list.length; i++) {
                String portal = sso_portal_list[i];
                if (DeviceUtils.isAppInstalled(context, portal)) {
                    temp = i;
                    break;
                }
            }
        } catch (Exception ce) {
            Log.w(tag,
                    "something wrong during sso portal check, "
                            + ce.getMessage());
        }
        return temp;
    }

    /**
     * Same scan as the int overload, but returns the package name itself, or an empty string.
     */
    public static String isAppInstalled2(Context context) {
        String temp = "";
        try {
            String[] sso_portal_list = context.getResources().getStringArray(
                    R.array.sso_portal_list);
            for (int i = 0; i < sso_portal_list.length; i++) {
                String portal = sso_portal_list[i];
                if (DeviceUtils.isAppInstalled(context, portal)) {
                    temp = portal;
                    break;
                }
            }
        } catch (Exception ce) {
            Log.w(tag,
                    "something wrong during sso portal check, "
                            + ce.getMessage());
        }
        return temp;
    }

    public static String PortalLookUp(Context context, String require_domain) {
        String temp = "";
        try {
            String[] sso_domain_list = context.getResources().getStringArray(
                    R.array.sso_domain_list);
            String[] sso_portal_list = context.getResources().getStringArray(
                    R.array.sso_portal_list);
            for (int i = 0; i < sso_domain_list.length; i++) {
                String domain = sso_domain_list[i];
                domain = "https://" + domain;
                if (require_domain.equals(domain)) {
                    temp = sso_portal_list[i];
                    break;
                }
            }
        } catch (Exception ce) {
            Log.w(tag,
                    "something wrong during portal app lookup, "
                            + ce.getMessage());
        }
        return temp;
    }

    /**
     * Finds the given package name in sso_portal_list and returns the entry at the same index of
     * sso_check_url_list, or an empty string. Despite the local names, the arrays read are the
     * portal list and the check-URL list.
     */
    public static String APILookUp(Context context, String require_domain) {
        String temp = "";
        try {
            String[] sso_domain_list = context.getResources().getStringArray(
                    R.array.sso_portal_list);
            String[] sso_portal_list = context.getResources().getStringArray(
                    R.array.sso_check_url_list);
            for (int i = 0; i < sso_domain_list.length; i++) {
                String domain = sso_domain_list[i];
                if (domain.equals(require_domain)) {
                    temp = sso_portal_list[i];
                    break;
                }
            }
        } catch (Exception ce) {
            Log.w(tag,
                    "something wrong during auth api lookup, "
                            + ce.getMessage());
        }
        return temp;
    }

    /**
     * True if any network from getAllNetworkInfo is CONNECTED; connecting or suspended networks
     * don't count, and a missing service gives false.
     */
    public static boolean isConnection(Context context) {
        boolean isConn = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != cm) {
            NetworkInfo infoAry[] = cm.getAllNetworkInfo();
            if (infoAry != null) {
                for (NetworkInfo info : infoAry) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        isConn = true;
                        break;
                    }
                }
            }
        }
        return isConn;
    }

    /**
     * Writes the global CyvaToEnv screen size. From API 17, getRealSize gives the full display
     * without subtracting window decor. Older versions use getMetrics, which can report a smaller
     * area.
     */
    public static void setScreenSize(Activity context) {
        if (Build.VERSION.SDK_INT >= 17) {
            Display display = context.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            CyvaToEnv.SCREEN_WIDTH = size.x;
            CyvaToEnv.SCREEN_HEIGHT = size.y;
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            CyvaToEnv.SCREEN_WIDTH = metrics.widthPixels;
            CyvaToEnv.SCREEN_HEIGHT = metrics.heightPixels;
        }
    }
}
