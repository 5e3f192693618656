/*
 * Reads the playlists the app writes: "#EXTM3U", then for each song an "#EXTINF:-1, <title>" line
 * followed by the song's URL or local path on the next line.
 */
package com.cyvato.school.tcpa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class M3Uparser {

	/**
	 * The songs of one file in file order. A path line with no "#EXTINF" line before it gets the
	 * title "", which callers skip.
	 */
	public static class M3UHolder {
		private final ArrayList<String> names = new ArrayList<String>();
		private final ArrayList<String> urls = new ArrayList<String>();

		public int getSize() {
			return urls.size();
		}

		public String getName(int index) {
			return names.get(index);
		}

		public String getUrl(int index) {
			return urls.get(index);
		}
	}

	/**
	 * The title is the text after the first comma of the "#EXTINF" line, trimmed, so the
	 * "#EXTINF:-1, A" that the writers produce gives back "A". Other "#" lines and blank lines are
	 * skipped.
	 */
	public M3UHolder parseFile(File file) throws IOException {
		M3UHolder holder = new M3UHolder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String title = "";
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("#EXTINF")) {
					int comma = line.indexOf(",");
					title = comma == -1 ? "" : line.substring(comma + 1).trim();
				} else if (line.length() > 0 && !line.startsWith("#")) {
					holder.names.add(title);
					holder.urls.add(line);
					title = "";
				}
			}
		} finally {
			reader.close();
		}
		return holder;
	}
}
