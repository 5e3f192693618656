package com.cyvato.school.tcpa.image;

import android.os.Bundle;

/**
 * The picture pager that GridViewer opens (extras from="GridViewer", pic_path). GridViewer
 * finishes itself on the way, so Back and the grid button lead to it again.
 */
public class ImageViewer extends LazyImageViewer {

	@Override
	protected void readExtras(Bundle b) {
		super.readExtras(b);
		backToGrid = true;
	}

	@Override
	protected Class<?> gridClass() {
		return GridViewer.class;
	}
}
