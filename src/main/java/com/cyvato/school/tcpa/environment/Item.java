/*
 * Groups string keys into nested holder classes, one per list or record kind, and pairs many of
 * them with String arrays that list keys in a fixed order. Many arrays come in pairs where the
 * second adds a checkbox key to the first, e.g. FileList.ITEMS and FileList.FILES. Keys in
 * different holders often share one string; for example, "itemText" appears in FileList,
 * HistoryItemList and MyFavoriteItemList, so a value put under one of these keys is found under
 * the others. Each array is one shared instance, so writing into its elements affects every user.
 */
package com.cyvato.school.tcpa.environment;

public final class Item {

	// 應用程式密碼鎖
	public static final class ApplicationSecurity {
		/**
		 * "Password" is also the value of SiteList.PASS, so in one shared map or store the two
		 * keys address the same entry.
		 */
		public static final String PASSWORD = "Password";
		public static final String PASSWORD_STATUS = "PasswordStatus";
		public static final String CHECKBOX_STATUS = "CheckBoxStatus";
		public static final String HOMEKEY_RESUME_STATUS = "homekeyResumeStatus";
		/**
		 * Four keys named by position, "FirstLetter" through "FourLetter", kept apart from the
		 * single PASSWORD key above.
		 */
		public static final String FIRSTPASSWORD = "FirstLetter";
		public static final String SECONDPASSWORD = "SecondLetter";
		public static final String THIRDPASSWORD = "ThirdLetter";
		public static final String FOURPASSWORD = "FourLetter";
	}

	// 網域資訊
	public static final class DomainInfoItem {
		public static final String GATEWAY_URL = "GATEWAY_URL";
		public static final String GATEWAY_PATH = "GATEWAY_PATH";
		public static final String PORTAL_URI = "PORTAL_URI";
		public static final String PORTAL_URI_6GFREE = "PORTAL_URI_6GFREE";
		public static final String CYVATO_URL = "CYVATO_URL";
		public static final String THUMB_DAV = "THUMB_DAV";
	}

	// 檔案排序清單
	public static final class FileList {
		/**
		 * PATH, ABS_PATH, PAR_PATH and FILE_PATH hold four distinct strings, so each path form of
		 * an entry is kept under its own key.
		 */
		public static final String PATH = "itemPath";
		public static final String ABS_PATH = "itemAbsPath";
		public static final String PAR_PATH = "itemParentPath";
		public static final String TEXT = "itemText";
		public static final String TIME = "itemTime";
		public static final String SIZE = "itemSize";
		public static final String IMAGE = "itemImage";
		public static final String LISTCHECKBOX = "itemListCheckBox";
		public static final String SYNC_STATE_ICON = "itemSyncStateIcon";

		public static final String TYPE = "itemType";
		
		public static final String IS_FAVORITE = "itemFavorite";
		public static final String FILE_PATH = "itemFilePath";
		
		/**
		 * These sit beside TIME and SIZE as separate keys, and none of them appears in any array
		 * below.
		 */
		public static final String PRECISE_TIME = "itemPreciseTime";
		public static final String SIZE_IN_NUMBER = "itemSizeInNumber";
		public static final String PRECISESIZE = "itemPreciseSize";
		
		/**
		 * Separate directory and file text/image keys; the favorite and send-file arrays below use
		 * these instead of TEXT and IMAGE.
		 */
		public static final String DIR_TEXT = "itemDirText";
		public static final String FILE_TEXT = "itemFileText";		
		public static final String DIR_IMAGE = "itemDirImage";
		public static final String FILE_IMAGE = "itemFileImage";
		public static final String FILES_DOWNLOAD = "itemFilesDownload";
		
		/**
		 * FILES repeats ITEMS in the same order and adds LISTCHECKBOX as a sixth key. ITEMSS keeps
		 * only IMAGE, TEXT and TIME, with IMAGE first.
		 */
		public static final String[] ITEMS = {TEXT, SIZE, TIME, IMAGE, SYNC_STATE_ICON};
		public static final String[] ITEMSS = {IMAGE, TEXT, TIME};
		/**
		 * ITEMS_FOR_FAVORITE_SELECT is ITEMS_FOR_FAVORITE plus LISTCHECKBOX at the end. The
		 * favorite arrays use only FILE_IMAGE, while ITEMS_FOR_SEND_FILE has both image keys and
		 * adds SYNC_STATE_ICON.
		 */
		public static final String[] ITEMS_FOR_FAVORITE = {DIR_TEXT, FILE_TEXT, SIZE, TIME, FILE_IMAGE};
		public static final String[] ITEMS_FOR_FAVORITE_SELECT = {DIR_TEXT, FILE_TEXT, SIZE, TIME, FILE_IMAGE, LISTCHECKBOX};
		public static final String[] ITEMS_FOR_SEND_FILE = {DIR_TEXT, FILE_TEXT, SIZE, TIME, DIR_IMAGE, FILE_IMAGE, SYNC_STATE_ICON};
		public static final String[] FILES = {TEXT, SIZE, TIME, IMAGE, SYNC_STATE_ICON, LISTCHECKBOX};
		
		public static final String OWNER_FILE_NAME = "ownerFileName";
		public static final String OWNER_IMAGE = "ownerImage";
		public static final String OWNER = "owner";
		public static final String OWNER_ID = "ownerId";
        public static final String PERMISSION = "permission";
        /**
         * FILESS and ITEMSSS differ only by LISTCHECKBOX. FILESS puts it between OWNER and
         * PERMISSION rather than at the end, so PERMISSION is index 7 in FILESS but 6 in ITEMSSS.
         */
        public static final String[] FILESS = {OWNER_FILE_NAME, SIZE, TIME, IMAGE, SYNC_STATE_ICON, OWNER, LISTCHECKBOX, PERMISSION};
        
        public static final String[] ITEMSSS = {OWNER_FILE_NAME, SIZE, TIME, IMAGE, SYNC_STATE_ICON, OWNER, PERMISSION};
	}

	// 檔案項目
	public static final class FileItem {
		/**
		 * Upper-case keys, distinct from FileList's "item..." strings; ITEM lists all three in
		 * declaration order.
		 */
		public static final String FILENAME = "FILENAME";
		public static final String PATH = "PATH";
		public static final String CHECKBOX = "CHECKBOX";
		public static final String[] ITEM = {FILENAME, PATH, CHECKBOX};
	}
	
	// 最愛項目資料庫表欄位名稱(排序清單)
	public static final class FavoItem {
		public static final String PATH = "PATH";
		public static final String ABS_PATH = "ABS_PATH";
		public static final String TYPE = "TYPE";
		/**
		 * TEXt holds "TEXT"; the lower-case t in the field name does not carry into the value.
		 */
		public static final String TEXt = "TEXT";
		public static final String TIME = "TIME";
		public static final String SIZE = "SIZE";
		public static final String SYNC_STATE_ICON = "SYNC_STATE_ICON";
		public static final String DIR_TEXT = "DIR_TEXT";
		public static final String FILE_TEXT = "FILE_TEXT";		
		public static final String DIR_IMAGE = "DIR_IMAGE";
		public static final String FILE_IMAGE = "FILE_IMAGE";
	}

	// 歷史紀錄清單
	public static final class HistoryItemList {
		public static final String ID = "Id";
		public static final String ITEM_PATH = "ItemPath";
		public static final String ITEM_LOCALPATH = "ItemLocalPath";
		/**
		 * ITEM_NAME is "itemText", the same string as FileList.TEXT, while the other keys here use
		 * capitalised words such as "Time".
		 */
		public static final String ITEM_NAME = "itemText";
		public static final String TIME = "Time";
		public static final String SIZE = "Size";
		public static final String IMAGE = "Image";
		public static final String PRECISE_TIME = "PreciseTime";
		public static final String PRECISE_SIZE = "PreciseSize";
		/**
		 * Orders TIME before SIZE, whereas FileList.ITEMS orders SIZE before TIME.
		 */
		public static final String[] ITEMS = {ITEM_NAME, TIME, SIZE, IMAGE};
	}

	// 我的最愛清單
	public static final class MyFavoriteItemList {
		public static final String ID = "Id";
		public static final String URL = "Url";
		public static final String ITEM_PATH = "ItemPath";
		public static final String ITEM_LOCALPATH = "ItemLocalPath";
		public static final String ITEM_NAME = "itemText";
		/**
		 * TYPE, LISTCHECKBOX and FILES_DOWNLOAD hold the same strings as the FileList keys of
		 * those names, and ITEM_NAME matches FileList.TEXT.
		 */
		public static final String TYPE = "itemType";
		public static final String TIME = "Time";
		public static final String SIZE = "Size";
		public static final String IMAGE = "Image";
		public static final String SYNC_STATE_ICON = "SyncStateIcon";
		public static final String LISTCHECKBOX = "itemListCheckBox";
		public static final String FILES_DOWNLOAD = "itemFilesDownload";
		public static final String PRECISE_TIME = "PreciseTime";
		public static final String PRECISE_SIZE = "PreciseSize";
		/**
		 * FILES is ITEMS plus LISTCHECKBOX. Unlike HistoryItemList.ITEMS, both arrays include
		 * SYNC_STATE_ICON.
		 */
		public static final String[] ITEMS = {ITEM_NAME, TIME, SIZE, IMAGE, SYNC_STATE_ICON};
		public static final String[] FILES = {ITEM_NAME, TIME, SIZE, IMAGE, SYNC_STATE_ICON, LISTCHECKBOX};
	}
	
	// 聯絡人資料庫表欄位名稱(排序清單)
	public static final class Contacts {
		/**
		 * ID and ACCOUNT both hold "ACCOUNT", so they name one and the same entry.
		 */
		public static final String ID = "ACCOUNT";
		public static final String ACCOUNT = "ACCOUNT";
		public static final String NICKNAME = "NICKNAME";
		public static final String EMAIL = "EMAIL";
		public static final String CHECKBOX = "CHECKBOX";
		public static final String GROUP = "GROUP";
		public static final String[] ITEM = {NICKNAME};
		public static final String[] ITEMS = {NICKNAME, EMAIL, CHECKBOX};
	}
	
	
	// 播放清單(排序清單)
	public static final class Playlist {
		public static final String NAME = "NAME";
		public static final String PATH = "PATH";
		/**
		 * Lower-case "image", unlike PlaylistItem.IMAGE "Image". String keys compare case by case,
		 * so the two never match.
		 */
		public static final String IMAGE = "image";
		public static final String COUNT = "COUNT";
		public static final String CHECKBOX = "CHECKBOX";
		public static final String[] ITEM = {NAME, PATH};
		/**
		 * ITEMS and ITEMSS differ only by CHECKBOX, which sits before PATH: PATH is index 4 in
		 * ITEMS but 3 in ITEMSS.
		 */
		public static final String[] ITEMS = {IMAGE, NAME, COUNT, CHECKBOX, PATH};
		public static final String[] ITEMSS = {IMAGE, NAME, COUNT, PATH};
	}
	
	// 選單List
	public static final class MainMenu {
		public static final String TITLE = "TITLE";
		public static final String ICON = "ICON";
	}

	// 播放清單選單List
	public static final class PlaylistItem {
		public static final String IMAGE = "Image";
		public static final String TYPE = "TYPE";
		public static final String TITLE = "Title";
		public static final String LENGTH = "Length";
		public static final String ARTIST = "Artist";
		public static final String ALBUM = "Album";
		public static final String PATH = "Path";
		public static final String LOCAL_PATH = "Local_path";
		public static final String CHECKBOX = "CHECKBOX";
		/**
		 * The three arrays grow step by step: TITLE and LENGTH, then CHECKBOX appended, then IMAGE
		 * put in front.
		 */
		public static final String[] ITEM = {TITLE, LENGTH};
		public static final String[] ITEMS = {TITLE, LENGTH, CHECKBOX};
		public static final String[] ITEMSS = {IMAGE, TITLE, LENGTH, CHECKBOX};
}
	
	// 多網址List
	public static final class SiteList {
		public static final String ANIMATION = "Animation";
		public static final String SORT = "Sort";
		public static final String ID = "Id";
		public static final String ICON = "SiteTypeIconRes";
		public static final String TYPE = "SiteType";
		public static final String URL = "Url";
		public static final String USER = "Username";
		public static final String PASS = "Password";
		public static final String SECURITY = "Security";
		public static final String SIZE = "Size";
		public static final String ABOX_SIZE = "Abox_Size";
		public static final String CACHE_SIZE = "Cache_Size";
		public static final String PHONE_NUM = "PhoneNum";
		/**
		 * Carries just ICON and PHONE_NUM; no other key in SiteList is in an array.
		 */
		public static final String[] ITEMS = {ICON, PHONE_NUM};
	}
	
	// 分享成員List
	public static final class SharedFolder {
		public static final String PATH = "PATH";
		public static final String GROUP_LIST = "GROUP_LIST";
		public static final String CONTACT_LIST = "CONTACT_LIST";
		public static final String PERMISSION = "PERMISSION";
		public static final String PERMISSION_DISPLAY = "PERMISSION_DISPLAY";
		public static final String GIDS = "GIDS";
		public static final String UIDS = "UIDS";
		public static final String CHECKBOX = "CHECKBOX";
		public static final String CONTACT_ID_LIST = "CONTACT_ID_LIST";
		public static final String GROUP_ID_LIST = "GROUP_ID_LIST";
		/**
		 * Both arrays list PERMISSION_DISPLAY but not PERMISSION, GIDS, UIDS or the ID list keys.
		 */
		public static final String[] ITEM = {PATH, GROUP_LIST, CONTACT_LIST, PERMISSION_DISPLAY};
		public static final String[] ITEMS = {PATH, GROUP_LIST, CONTACT_LIST, PERMISSION_DISPLAY, CHECKBOX};
	}

	// 分享群組成員List
	public static final class Groups {
		public static final String GROUP_NAME = "GROUP_NAME";
		public static final String GROUP_ID = "GROUP_ID";
		public static final String PERMISSION = "PERMISSION";
		public static final String CHECKBOX = "CHECKBOX";
		/**
		 * ITEM pairs GROUP_NAME with GROUP_ID, while ITEMS swaps GROUP_ID for CHECKBOX; PERMISSION
		 * appears in neither.
		 */
		public static final String[] ITEM = {GROUP_NAME, GROUP_ID};
		public static final String[] ITEMS = {GROUP_NAME, CHECKBOX};
	}
	
	// (GridView)
	public static final class GridItem {
		public static final String REMOTE_PATH = "REMOTE_PATH";
		public static final String LOCAL_PATH = "LOCAL_PATH";
	}
	
	// 訊息中心
	public static final class MessageCenter {
		public static final String SN = "SN";
		public static final String APP_ID = "APP_ID";
		public static final String PUBLISHER = "PUBLISHER";
		public static final String MESSAGE = "MESSAGE";
		public static final String DATE = "DATE";
		public static final String BRIFE_DATE = "BRIFE_DATE";
		public static final String CHECKBOX = "CHECKBOX";
		public static final String DIR_PATH = "DIR_PATH";
		public static final String READED = "READED";
		public static final String[] DIALOG_ITEMS = {PUBLISHER, MESSAGE, DATE};
		public static final String[] ITEMS = {PUBLISHER, MESSAGE, DATE, CHECKBOX};
		/**
		 * ITEMS is DIALOG_ITEMS plus CHECKBOX. ITEMSS matches ITEMS except that BRIFE_DATE
		 * replaces DATE at index 2.
		 */
		public static final String[] ITEMSS = {PUBLISHER, MESSAGE, BRIFE_DATE, CHECKBOX};
	}
	
	// 回收列表
	public static final class RecycleItem {
		public static final String SN = "SN";
		public static final String TITLE_PATH = "TITLE_PATH";
		public static final String FILE_NAME = "FILE_NAME";
		public static final String FILE_EXT = "FILE_EXT";
		public static final String FILE_SIZE = "FILE_SIZE";
		/**
		 * IMAGE holds "FILE_ICON", not "IMAGE", so that string is what appears wherever this key
		 * is used.
		 */
		public static final String IMAGE = "FILE_ICON";
		public static final String RECYCLED_DATE = "RECYCLED_DATE";
		public static final String ORIGIN_PATH = "ORIGIN_PATH";
		public static final String ASSIGN_PATH = "ASSIGN_PATH";
		public static final String IS_DIR = "IS_DIR";
		public static final String CHECKBOX = "CHECKBOX";
		/**
		 * ITEM lacks IMAGE and starts with TITLE_PATH, while NEW_ITEM starts with IMAGE; NEW_ITEMS
		 * is NEW_ITEM plus CHECKBOX.
		 */
		public static final String[] ITEM = {TITLE_PATH, FILE_NAME, RECYCLED_DATE, CHECKBOX};
		public static final String[] NEW_ITEM = {IMAGE, TITLE_PATH, FILE_NAME, RECYCLED_DATE};
		public static final String[] NEW_ITEMS = {IMAGE, TITLE_PATH, FILE_NAME, RECYCLED_DATE, CHECKBOX};
	}
	
	// 捷徑列表
	public static final class ShortLinkItem {
		public static final String SHORTLINK_TITLE = "SHORTLINK_TITLE";// 捷徑名稱
		public static final String TARGET = "TARGET"; // 捷徑路徑
		public static final String SHORTLINK = "SHORTLINK";// 捷徑顯示路徑
		public static final String DIR_PATH = "DIR_PATH";// 資料夾路徑
		public static final String FILE_NAME = "FILE_NAME";
		public static final String CREATE_DATE = "CREATE_DATE";// 捷徑建立日期
		public static final String DEADLINE = "DEADLINE";
		public static final String DEADLINE_TITLE = "DEADLINE_TITLE";
		public static final String SOURCE = "SOURCE";
		public static final String LIMIT = "LIMIT";// 捷徑下載限制
		public static final String PASSWORD = "PASSWORD";// 捷徑密碼
		public static final String OWNER = "OWNER";
		public static final String CHECKBOX = "CHECKBOX";
		public static final String[] ITEM = {DIR_PATH, FILE_NAME, SHORTLINK_TITLE, DEADLINE_TITLE};
		/**
		 * ITEMS is ITEM plus CHECKBOX. TARGET, SHORTLINK, LIMIT, PASSWORD and the other remaining
		 * keys are in neither array.
		 */
		public static final String[] ITEMS = {DIR_PATH, FILE_NAME, SHORTLINK_TITLE, DEADLINE_TITLE, CHECKBOX};
	}	
}
