/*
 * String helpers for local file paths and server URLs, plus size reports for local storage and the
 * user's server quota. The path helpers are plain string operations; fullURLPath and headUri parse
 * through commons-httpclient URL types. The size methods go through LocalManipulate and SystemAPI
 * and format bytes with UnitUtils.convertUnit, and getAllSize first overwrites several CyvaToEnv
 * endpoint fields from the database.
 */
package com.cyvato.school.tcpa.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;

import com.cyvato.school.tcpa.api.SystemAPI;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.service.LocalManipulate;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;
import com.cyvato.school.tcpa.service.exception.ErrorURLException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.URIException;

public class PathUtils {
    public static final String SDCARD_PATH = "/mnt/sdcard/";

    public static final String es_path = "/sdcard/";
    /**
     * Evaluated once when the class loads, from the current external storage directory plus a
     * trailing slash.
     */
    public static final String SDCARD_PATH_NEW = Environment
            .getExternalStorageDirectory().toString() + "/";
    private static String tag = "PathUtils";

    /**
     * Returns everything before the last slash: "/a/b.txt" gives "/a". A path with no slash, or
     * whose only slash is the first character such as "/a", gives "/".
     */
    public static String dirname(String noBeDir) {
        String Direct = noBeDir;
        int i = noBeDir.lastIndexOf("/");
        if (i > 0) {
            Direct = noBeDir.substring(0, i);
        } else {
            Direct = "/";
        }
        return Direct;
    }

    /**
     * Returns the text after the last slash, or the whole string when there is none; a trailing
     * slash yields an empty string.
     */
    public static String filename(String abs_file_name) {
        String file_name = abs_file_name;
        int i = abs_file_name.lastIndexOf("/");
        if (i >= 0) {
            file_name = abs_file_name.substring(i + 1);
        }
        return file_name;
    }

    /**
     * Joins the root URL with folderPath after stripping the root's own path from folderPath, so
     * "/dav/docs" and "/docs" under a root path "/dav" both land once under the root. A
     * URIException from the root is wrapped in ErrorURLException.
     */
    public static String fullURLPath(HttpURL rootURL, String folderPath)
            throws ErrorURLException {
        try {
            Log.i("here", "getFolderPath: " + getFolderPath(rootURL.getURI(), rootURL.getPath(), folderPath));
            return getFolderPath(rootURL.getURI(), rootURL.getPath(), folderPath);
        } catch (URIException e) {
            throw new ErrorURLException(e);
        }
    }

    private static String getFolderPath(String absRootURL, String relRootPath, String aPath) {
        String dirPath = noHeadURI(relRootPath, aPath);
        if (absRootURL.endsWith("/")) {
            absRootURL = absRootURL.substring(0, absRootURL.length() - 1);
        }
        if (!dirPath.startsWith("/")) {
            dirPath = "/" + dirPath;
        }
        return absRootURL + dirPath;
    }

    /*
     * if the fullURI is http://[HOST][/PATH] , this method will return only
     * /PATH
     */
    public static String noHeadURI(String headURI, String fullURI) {
        String uri = fullURI;
        if (fullURI.startsWith(headURI)) {
            uri = fullURI.substring(headURI.length(), fullURI.length());
        }
        return uri;
    }

    /**
     * Decodes percent escapes and plus signs as UTF-8; the catch covers only an unsupported
     * charset, so malformed escapes still throw IllegalArgumentException.
     */
    public static String decoderUrl(String str) {
        String uri = str;
        try {
            uri = URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return uri;
    }

    /**
     * Returns the path part of a URL, using the HTTPS parser when AppUtils.isSecureProtocol
     * reports true, and "/" when parsing fails.
     */
    public static String headUri(String fullURL) {
        String headUri = "/";
        HttpURL rootURL;
        try {
            if (AppUtils.isSecureProtocol(fullURL)) {
                rootURL = new HttpsURL(fullURL);
            } else {
                rootURL = new HttpURL(fullURL);
            }
            headUri = rootURL.getPath();
        } catch (URIException e) {
            headUri = "/";
        }
        return headUri;
    }

    /**
     * Removes one trailing slash only; "a//" becomes "a/".
     */
    public static String noLastSlashUrl(String fullURL) {
        String aURL = fullURL;
        if (aURL.endsWith("/"))
            aURL = aURL.substring(0, aURL.length() - 1);
        return aURL;
    }

    public static String paserPathFromFileManager(Activity self, String fullPath) {
        int index = -1;
        String result = "";
        index = fullPath.indexOf(SDCARD_PATH);
        if (index != -1) {
            result = fullPath.substring(index);
        } else {
            index = fullPath.indexOf(SDCARD_PATH_NEW);
            if (index != -1) {
                result = fullPath.substring(index);
            } else {
                index = fullPath.indexOf(es_path);
                if (index != -1) {
                    result = fullPath.substring(index);
                } else {
                    result = getRealPathFromURI(self, Uri.parse(fullPath));
                }
            }
        }
        return result;
    }

    /**
     * Reads the DATA column of the first row through managedQuery, which ties the cursor to the
     * activity's lifecycle. Returns null when there is no cursor or no row.
     */
    private static String getRealPathFromURI(Activity self, Uri contentUri) {
        String path = null;
        String[] proj = {MediaColumns.DATA};
        Cursor cursor = self.managedQuery(contentUri, proj, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        }
        return path;
    }

    /**
     * The directory size is computed twice, once for the log and once for the result.
     */
    public static String getAllocatedSize() {
        LocalManipulate mLocalManipulate = LocalManipulate.newInstance();
        File root = new File(mLocalManipulate.getRootPath());
        Log.i(tag, "local.getDirSize(root): " + mLocalManipulate.getDirSize(root));
        return UnitUtils.convertUnit(mLocalManipulate.getDirSize(root));
    }

    /**
     * Sums the cache and thumbnail directory sizes, creating each directory first when it is
     * missing.
     */
    public static String getCacheSize() {
        long cache_size = 0;
     LocalManipulate mLocalManipulate = LocalManipulate.newInstance();
     File cache_file = new File(CyvaToEnv.CYVATO_LOCAL_CACHE);
     if(! cache_file.exists()) {
     cache_file.mkdirs();
     }
     cache_size = mLocalManipulate.getDirSize(cache_file);

     File thumb_cache_file = new File(CyvaToEnv.THUMB_LOCATION);
     if(! thumb_cache_file.exists()) {
     thumb_cache_file.mkdirs();
     }
     cache_size = cache_size + mLocalManipulate.getDirSize(thumb_cache_file);
     Log.i(tag, "cache_size: " + cache_size);

        return UnitUtils.convertUnit(cache_size);
    }

    /**
     * Reloads the CyvaToEnv endpoints from the stored domain info before querying usage and quota.
     * A missing key throws before the try. A failed request or parse leaves that half as "null",
     * e.g. "null of null".
     */
    public static String getAllSize() {
        String aboxsize = null;
        String allsize = null;
        String phoneNum;
        String password;
        phoneNum = CyvaToSiteInfo.PHONE_NUM;
        password = CyvaToSiteInfo.PASSWORD;

        HashMap<String, Object> mapTemp = new HashMap<String, Object>();
        mapTemp = DataBaseHelper.getInstance().GetDomainInfo();
        CyvaToEnv.CYVATO_URL = mapTemp.get("CYVATO_URL").toString();
        CyvaToEnv.GATEWAY_PATH = mapTemp.get("GATEWAY_PATH").toString();
        CyvaToEnv.GATEWAY_URL = mapTemp.get("GATEWAY_URL").toString();
        CyvaToEnv.PORTAL_URI = mapTemp.get("PORTAL_URI").toString();
        CyvaToEnv.PORTAL_URI_6GFREE =  mapTemp.get("PORTAL_URI_6GFREE").toString();
        CyvaToEnv.THUMB_DAV = mapTemp.get("THUMB_DAV").toString();
        try {
            SystemAPI mAgentAPI = SystemAPI.getInstance();
            // Both values are byte counts parsed as long; if the used-space request or its parse
            // fails, the quota request is skipped too.
            String asysQuoata = mAgentAPI.getUserUsed();
            aboxsize = UnitUtils.convertUnit(Long.parseLong(asysQuoata));

            String asysQuotal = mAgentAPI.getUserQuota();
            allsize = UnitUtils.convertUnit(Long.parseLong(asysQuotal));
        } catch (Exception e) {
            Log.w("debug_tag", "error :" + e.getMessage());
        }
        return aboxsize + " of "+ allsize;
    }
}
