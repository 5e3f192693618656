package com.cyvato.school.tcpa.environment;

import android.os.Environment;

/**
 * Process-wide settings: paths, endpoints and feature flags. Non-final fields can be reassigned at
 * runtime, and every reader sees the change.
 */
public class CyvaToEnv {
	public final static String ROOT = "/mnt/sdcard/";
	/**
	 * DOWN_ROOT + DOWN_SD_PATH gives "/mnt/sdcard/", the same text as ROOT.
	 */
	public final static String DOWN_ROOT = "/mnt/";
	public static final String DOWN_SD_PATH = "sdcard/";
	public static final String SD_PATH = "tcpa/";

	// Provides the CyvaTo environment variable
	public static String CYVATO_URL = "https://cloud-drive.example/dav/webdav.php";
	/**
	 * Resolved once when the class loads; a later change of the external storage location is not
	 * reflected here.
	 */
	public static String CYVATO_LOCAL_DIR = Environment
	.getExternalStorageDirectory().toString() + "/tcpa";
	public static String CYVATO_VERSION = "1.0";
	public static String CONTENT_FOLDER_NAME = "tcpa";
	public static String TMP_FOLDER_NAME = "tmp";
	public static String FEEDBACK_EMAIL = "support@cloud-drive.example";
	public static String SIGN_UP_URL = "http://m.cloud-drive.example/aptg/";
	public static String QUERY_URL = "http://m.cloud-drive.example/aptg/ajax/ifaptg.php";
	public static String TEMP_EXTENSION_NAME = ".cyvato";

	public static String TEXT_FILE_PATH = "TextFilePath";
	public static String URI = "URI";

	/* Notification update time */
	public static int NOTIFY_UPDATE_TIME = 500;

	public static int DEFAULT_BUFFER_SIZE = 4096;

	/* Android to Gateway variables */
	public static String GATEWAY_PATH = "https://cloud-drive.example:8443/AudioGateTest/";
	public static String GATEWAY_URL = "cloud-drive.example";

	public static String PORTAL_URI = "https://cloud-drive.example";
	public static String PORTAL_URI_6GFREE = "https://cloud-drive.example";

	public static String WEB_REG = "https://cloud-drive.example/home/register.html";

	// GCM flag
	public static final boolean GCM = true;

	// this flag will keep logcat debugging message from GCM
	public static final boolean GCM_DEBUG = true;

	/**
	 * Compile-time constants are inlined into the classes that read them, so branches under a
	 * false flag are dropped and changing a flag needs those classes rebuilt.
	 */
	public static final boolean NEW_VERSION = true;

	public static final boolean CTRL_PADDING = true;

	public static final boolean HLS = true;

	public static final boolean FULLSCREEN_VIEWER = true;

	public static final boolean TV_EDITION = false;

	public static final boolean DELETE_FAVORITE = false;

	public static final boolean DELETE_PLAYLIST = false;

	public static final boolean BLOCK_APK = false;

	public static final boolean SWITCH_WITH_THREAD = false;

	/**
	 * Fixed path, not based on external storage: ROOT + SD_PATH + this suffix gives
	 * "/mnt/sdcard/tcpa/.tcpa-playlists/".
	 */
	public static String ABOX_PLAYLIST = ROOT + SD_PATH + ".tcpa-playlists/";

	/**
	 * Computed once from CYVATO_URL at class load, so it must stay declared after it; reassigning
	 * CYVATO_URL later does not update this, and a URL without that suffix is kept whole.
	 */
	public static String host_alternative = CYVATO_URL.replace(
			"/dav/webdav.php", "");

	// Camera upload
	public static final String CAMERA_FOLDER = "CameraUpload";

	// Support show http response directly.
	public static final boolean SHOW_HTTP_RESP = true;

	// initial materials at first.
	public static final boolean INITIAL_AT_FIRST = true;

	// indicate using internal user agent for music_box playing.
	public static final boolean MUSIC_FORCE_USE_INTERNAL_PLAYER = false;

	// Indicate the label of this device.
	public static final String TV_LABEL = "yy";
	public static final boolean TV_DEFAULT_PLAYER_OFF = false;

	// Thumbnail directory.
	public static String THUMB_LOCATION = Environment
			.getExternalStorageDirectory().toString() + "/" + SD_PATH
			+ ".thumbs/";
	/**
	 * Same folder as THUMB_LOCATION without the trailing slash; the ".thumbs" literal must match
	 * in both.
	 */
	public static String THUMB_LOCATION_NO_SLASH = Environment
			.getExternalStorageDirectory().toString() + "/" + SD_PATH
			+ ".thumbs";
	public static String THUMB_DAV = "https://cloud-drive.example/dav/thumbdav.php";

	// Camera Upload service filter name
	public static final String FILTER_CAMERA_UPLOAD = "android.intent.action.upload-sso";

	// Player filter name
	public static final String FILTER_PLAYER = "android.intent.action.progress-sso";

	// Avatar Variables
	public static final long AVATAR_PERIOD = 30000;
	public static final String AVATAR_URL = "/avatar/";
	public static String THUMB_AVATAR = Environment.getExternalStorageDirectory().toString() + "/" + SD_PATH + ".avatar/";
	/**
	 * Same folder as THUMB_AVATAR without the trailing slash; keep the two literals in step.
	 */
	public static String THUMB_AVATAR_NO_SLASH = Environment
	.getExternalStorageDirectory().toString() + "/" + SD_PATH + ".avatar";

	public static final String FLURRY_API = "YOUR_FLURRY_API_KEY";
	public static final String FLURRY_EVENT_MUSIC = "MusicBox";
	public static final String FLURRY_EVENT_PHOTO = "PhotoViewer";
	public static final String FLURRY_EVENT_GROUPSHARE = "GroupMg";
	public static final String FLURRY_EVENT_CHANNEL = "UChannel";
	public static final String FLURRY_EVENT_SHORTLINK = "FileshareMg";
	public static final String FLURRY_EVENT_EMAILSHARELINK = "EmailShareLink";
	

	// GroupShare Variables
	public static String GROUPSHARED_GET_OWNER_ID_API = "/api/groupshare_request.php";
	
	public static final String PROJECT_ID = "YOUR_GCM_PROJECT_ID";

	public static final String SCHOOL_NAME = "ntua";

	public static final String QR_HEADER = "u-sync/qfaxpcvk/";

	public static final int QR_NUMBER = 2345;

	// Indicate the unknown email case.
	public static final String FAKE_MAIL = "@yahoo.com.ccc";

	public static String DEFAULT_URL = "https://cloud-drive.example/dav/webdav.php";
	
	public static String regAPI = "https://cloud-drive.example/home/index.php";
	public static String IDcheck_API = "https://cloud-drive.example/m/ajax/checkuser.php";
	public static String EMAILcheck_API = "https://cloud-drive.example/m/ajax/checkemail.php";
	public static String TOS = "http://cloud-drive.example/m/terms_of_service.html";	
	
	public static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=com.cyvato.school.tcpa";
	
	/* Cache Directory */
	public static final String CACHE_DIR_PATH = Environment
			.getExternalStorageDirectory().toString() + "/" + SD_PATH + ".tcpa-cache/";
	
	/**
	 * Resolves to "<storage>/tcpa/.tcpa", a hidden folder inside CYVATO_LOCAL_DIR; no trailing
	 * slash, so add "/" before a file name. The same holds for the two paths below.
	 */
	public static final String CYVATO_LOCAL_CACHE = Environment.getExternalStorageDirectory().toString()+ "/" + SD_PATH + ".tcpa";

	public static final String CyvaTo_SYSINFO_PATH = Environment
			.getExternalStorageDirectory().toString() + "/" + SD_PATH + ".tcpa_info";

	public static final String PLAYER_RECORD_PATH = Environment
			.getExternalStorageDirectory().toString() + "/" + SD_PATH + ".tcpa_play_info";

	// Favorite
	public static String FavoriteDir = "tcpa/";
	
	// EBooks Directory
	public static String SaveUBooksDir =  Environment
			.getExternalStorageDirectory() + "/" + SD_PATH + ".EBooks";

	// UChannel Directory
	public static String SaveUChannelDir =  Environment
			.getExternalStorageDirectory() + "/" + SD_PATH + ".UChannel";

	/**
	 * Zero until assigned, so readers must cope with 0, e.g. before dividing by it.
	 */
	public static int SCREEN_WIDTH = 0;
	public static int SCREEN_HEIGHT = 0;

}
