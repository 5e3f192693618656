package com.cyvato.school.tcpa.image;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * The upload picker of LazyPhotoGrid listing the device's images followed by its videos.
 */
public class LazyPhotoAndVideoGrid extends LazyPhotoGrid {

	@Override
	protected Uri[] getMediaUris() {
		return new Uri[] { MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI };
	}
}
