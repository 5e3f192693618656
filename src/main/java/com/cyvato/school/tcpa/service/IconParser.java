/*
 * Maps a file to a drawable resource id for display. parse picks an icon from a FileInfo's
 * directory flag or extension, file_Icon does the same from a bare extension string, and the
 * getSyncStateRes overloads pick a sync badge from a sync state plus a favorite flag. Every lookup
 * is a stateless static chain of string comparisons over the constants below. Types outside every
 * group fall back to the unknown icon.
 */
package com.cyvato.school.tcpa.service;

import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.util.FileUtils;

public class IconParser {
	/**
	 * Drawable resource ids resolved once at class load; parse and file_Icon return these
	 * directly, so changing one here changes the result of both lookups.
	 */
	private static final int ICON_TEXT = R.drawable.file_txt;
	private static final int ICON_HTML = R.drawable.file_html;
	private static final int ICON_IMAGE = R.drawable.image;
	private static final int ICON_PDF = R.drawable.file_pdf;
	private static final int ICON_EXCEL = R.drawable.file_xls;
	private static final int ICON_POWERPOINT = R.drawable.file_ppt;
	private static final int ICON_WORD = R.drawable.file_doc;
	private static final int ICON_MUSIC = R.drawable.music;
	private static final int ICON_VIDEO = R.drawable.video;
	private static final int ICON_APK = R.drawable.file_apk;
	private static final int ICON_FOLDER = R.drawable.folder_blue;
	private static final int ICON_UNKNOWN = R.drawable.unknown;
	private static final int ICON_SYNC_OK = R.drawable.sync_ok;
	private static final int ICON_SYNCING = R.drawable.syncing;
	private static final int ICON_PLAYLIST = R.drawable.playlist2;
	private static final int ICON_IN_FAVORITE_SYNC_OK = R.drawable.sync_favorite;
	private static final int ICON_IN_FAVORITE_NO_SYNC = R.drawable.non_sync_favorite;
	
	public static int parse(FileInfo file) {
		// Default kept when the name has no extension or an extension outside every group, for
		// example "notes.xyz" returns ICON_UNKNOWN.
		int icon = ICON_UNKNOWN;
		// Directories get the folder icon regardless of name, so a folder named "photos.jpg" still
		// shows as a folder.
		if (file.isDir()) {
			icon = ICON_FOLDER;
		}else{
			// Lowercased before matching, so "Photo.JPG" yields "jpg" and the image icon.
			String type = FileUtils.getExtension(file.getName()).toLowerCase();
			if(!type.equals("")){
				if (type.equals("txt")) {
					icon = ICON_TEXT;
				}else if (type.equals("html") || type.equals("htm") || type.equals("php")) {
					icon = ICON_HTML;
				}else if (type.equals("jpg") || type.equals("bmp") || type.equals("png")
						|| type.equals("gif") || type.equals("tif") || type.equals("tiff") || type.equals("jpeg")) {
					icon = ICON_IMAGE;
				}else if (type.equals("pdf")) {
					icon = ICON_PDF;
				}else if (type.equals("xls") || type.equals("xlsx")) {
					icon = ICON_EXCEL;
				}else if (type.equals("ppt") || type.equals("pptx")) {
					icon = ICON_POWERPOINT;
				}else if (type.equals("doc") || type.equals("docx")) {
					icon = ICON_WORD;
				}else if (type.equals("apk")) {
					icon = ICON_APK;
				}else if (type.equals("mp3") || type.equals("wav") || type.equals("ogg")
						|| type.equals("mid") || type.equals("midi") || type.equals("amr")
						|| type.equals("dcf") || type.equals("wma") || type.equals("aac")
						|| type.equals("ac3")|| type.equals("imy")|| type.equals("flac")
						|| type.equals("wmf") || type.equals("m4a")) {
					icon = ICON_MUSIC;
				}else if (type.equals("mpeg") || type.equals("3gp") || type.equals("mp4")
						|| type.equals("mov") || type.equals("mpg") || type.equals("wmv") || type.equals("3gpp")
						|| type.equals("avi")|| type.equals("mkv") || type.equals("flv")  || type.equals("rm")  
						|| type.equals("rmvb") || type.equals("m4v") || type.equals("mts")) {
					icon = ICON_VIDEO;
				}
			}
		}
		return icon;
	}
	
	/**
	 * Uses the same extension groups as parse, but takes the extension directly and compares it as
	 * given, without lowercasing, so callers pass lowercase text; "JPG" here returns ICON_UNKNOWN.
	 * It also maps "m3u" to the playlist icon, which parse does not.
	 */
	public static int file_Icon(String type) {
		int icon = ICON_UNKNOWN;
		if(!type.equals("")){
			if (type.equals("txt")) {
				icon = ICON_TEXT;
			}else if (type.equals("html") || type.equals("htm") || type.equals("php")) {
				icon = ICON_HTML;
			}else if (type.equals("jpg") || type.equals("bmp") || type.equals("png")
					|| type.equals("gif") || type.equals("tif") || type.equals("tiff") || type.equals("jpeg")) {
				icon = ICON_IMAGE;
			}else if (type.equals("pdf")) {
				icon = ICON_PDF;
			}else if (type.equals("xls") || type.equals("xlsx")) {
				icon = ICON_EXCEL;
			}else if (type.equals("ppt") || type.equals("pptx")) {
				icon = ICON_POWERPOINT;
			}else if (type.equals("doc") || type.equals("docx")) {
				icon = ICON_WORD;
			}else if (type.equals("apk")) {
				icon = ICON_APK;
			}else if (type.equals("mp3") || type.equals("wav") || type.equals("ogg")
					|| type.equals("mid") || type.equals("midi") || type.equals("amr")
					|| type.equals("dcf") || type.equals("wma") || type.equals("aac")
					|| type.equals("ac3")|| type.equals("imy")|| type.equals("flac")
					|| type.equals("wmf") || type.equals("m4a")) {
				icon = ICON_MUSIC;
			}else if (type.equals("mpeg") || type.equals("3gp") || type.equals("mp4")
					|| type.equals("mov") || type.equals("mpg") || type.equals("wmv") || type.equals("3gpp")
					|| type.equals("avi")|| type.equals("mkv")|| type.equals("flv") || type.equals("rm")  
					|| type.equals("m4v") || type.equals("rmvb") || type.equals("mts") ) {
				icon = ICON_VIDEO;
			}else if (type.equals("m3u")) {
				icon = ICON_PLAYLIST;
			}
		}
		return icon;
	}
	
	public static int getSyncStateRes(FileInfo file) {
		return getSyncStateRes(file.isFavorite(), file.getSyncState());
	}
	
	/**
	 * Non-favorite variant, so a No_Sync state here always yields 0.
	 */
	public static int getSyncStateRes(FileInfo.SyncState syncState) {
		return getSyncStateRes(false, syncState);
	}
	
	/**
	 * Returns 0 when no badge applies, which is the case for No_Sync on a non-favorite, so callers
	 * treat 0 as no icon rather than as a resource id. Syncing shows the same icon whether or not
	 * the item is a favorite, while Sync_OK and No_Sync switch to the favorite variants when
	 * isFavorite is true.
	 */
	public static int getSyncStateRes(boolean isFavorite, FileInfo.SyncState syncState) {
		int icon = 0;
		switch (syncState) {
		case Sync_OK:
			icon = isFavorite ? ICON_IN_FAVORITE_SYNC_OK : ICON_SYNC_OK;
			break;
		case Syncing:
			icon = ICON_SYNCING;
			break;
		case No_Sync:
			if(isFavorite) {
				icon = ICON_IN_FAVORITE_NO_SYNC;
			}
			break;
		}
		return icon;
	}
	
}
