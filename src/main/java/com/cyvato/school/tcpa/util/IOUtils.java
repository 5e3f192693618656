package com.cyvato.school.tcpa.util;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

	/**
	 * Closes quietly: null is ignored and a failure is only logged.
	 */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				Log.w("IOUtils", "close failed, " + e.getMessage());
			}
		}
	}
}
