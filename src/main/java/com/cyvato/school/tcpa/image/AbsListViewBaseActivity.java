package com.cyvato.school.tcpa.image;

import android.app.Activity;
import android.widget.AbsListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

/**
 * Base of the screens that show a list or grid of images through the shared ImageLoader. The
 * subclass sets listView in onCreate; while it is flung, loading pauses.
 */
public abstract class AbsListViewBaseActivity extends Activity {

	protected AbsListView listView;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onResume() {
		super.onResume();
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, true));
	}
}
