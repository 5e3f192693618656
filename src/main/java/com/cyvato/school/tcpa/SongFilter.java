/*
 * Filters directory listings down to names ending in lowercase ".mp3"; the File argument is
 * ignored.
 */
package com.cyvato.school.tcpa;

import java.io.File;
import java.io.FilenameFilter;

public class SongFilter implements FilenameFilter {
	  @Override
	  public boolean accept(File file, String name) {
	    if ( name.endsWith(".mp3") ) {
	      return true;
	    }
	    else {
	      return false;
	    }
	  }
	}
