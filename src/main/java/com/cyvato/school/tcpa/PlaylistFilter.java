/*
 * Accepts only file names that end in ".m3u" exactly, whatever the directory.
 */
package com.cyvato.school.tcpa;

import java.io.File;
import java.io.FilenameFilter;

public class PlaylistFilter implements FilenameFilter
{
	public boolean accept ( File dir, String filename )
	{
		return filename.endsWith ( ".m3u" );
	}
}
