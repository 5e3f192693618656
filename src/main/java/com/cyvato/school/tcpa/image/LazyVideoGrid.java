package com.cyvato.school.tcpa.image;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * The upload picker of LazyPhotoGrid listing the device's videos instead of its images.
 */
public class LazyVideoGrid extends LazyPhotoGrid {

	@Override
	protected Uri[] getMediaUris() {
		return new Uri[] { MediaStore.Video.Media.EXTERNAL_CONTENT_URI };
	}
}
