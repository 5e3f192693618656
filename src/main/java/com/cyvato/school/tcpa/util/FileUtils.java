package com.cyvato.school.tcpa.util;

import android.net.Uri;
import android.util.Log;

import com.cyvato.school.tcpa.api.SystemAPI;
import com.cyvato.school.tcpa.service.exception.CyvaToMakeDirsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Local file helpers. Copies and moves report failure through their result and never throw.
 */
public class FileUtils {
	private static final String tag = "FileUtils";

	public static Uri getUri(File file) {
		return Uri.fromFile(file);
	}

	public static Uri getUri(String path) {
		return getUri(new File(path));
	}

	public static boolean getFileExists(String path) {
		return new File(path).exists();
	}

	/**
	 * The text after the last dot of the file name, without the dot; "" when the name has none.
	 * "/a/b.tar.gz" gives "gz", "/a.dir/readme" gives "".
	 */
	public static String getExtension(String path) {
		String name = getName(path);
		int dot = name.lastIndexOf(".");
		return (dot >= 0) ? name.substring(dot + 1) : "";
	}

	/** The last part of the path, extension kept. */
	public static String getName(String path) {
		return PathUtils.filename(path);
	}

	public static void mkDirNotExist(String path) throws CyvaToMakeDirsException {
		File dir = new File(path);
		if (!dir.exists() && !dir.mkdirs()) {
			throw new CyvaToMakeDirsException();
		}
	}

	/** Deletes the folder with everything in it; true when it is gone. */
	public static boolean deleteFolder(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteFolder(file);
				} else {
					file.delete();
				}
			}
		}
		return folder.delete();
	}

	/** Deletes the folder with everything in it. */
	public static void deleteTree(File root) {
		deleteFolder(root);
	}

	/** Copies one file, replacing the target. */
	public static boolean copyFile(String fromPath, String toPath) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(fromPath);
			new File(toPath).getAbsoluteFile().getParentFile().mkdirs();
			out = new FileOutputStream(toPath);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return true;
		} catch (Exception e) {
			Log.w(tag, "copy " + fromPath + " failed, " + e.getMessage());
			return false;
		} finally {
			IOUtils.close(in);
			IOUtils.close(out);
		}
	}

	/** Copies the folder's content into toPath, which is made when missing. */
	public static boolean copyFolder(String fromPath, String toPath) {
		File target = new File(toPath);
		target.mkdirs();
		File[] files = new File(fromPath).listFiles();
		if (files == null) {
			return false;
		}
		boolean result = true;
		for (File file : files) {
			String to = new File(target, file.getName()).getPath();
			if (file.isDirectory()) {
				result &= copyFolder(file.getPath(), to);
			} else {
				result &= copyFile(file.getPath(), to);
			}
		}
		return result;
	}

	/** Renames the file, or copies and deletes it when a rename is not possible. */
	public static boolean move(File from, File to) {
		if (from.renameTo(to)) {
			return true;
		}
		return copyFile(from.getPath(), to.getPath()) && from.delete();
	}

	public static boolean moveFolder(String fromPath, String toPath) {
		File from = new File(fromPath);
		if (from.renameTo(new File(toPath))) {
			return true;
		}
		return copyFolder(fromPath, toPath) && deleteFolder(from);
	}

	/** The product (quota) of the signed-in account, as the server's used.php reports it. */
	public static String getCurrentProductName() {
		return SystemAPI.getInstance().getUserQuota();
	}
}
