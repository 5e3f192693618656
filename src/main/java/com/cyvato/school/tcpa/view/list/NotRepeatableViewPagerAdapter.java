/*
 * Hands a ViewPager the views of one list, one page per view, adding a view to the container when
 * its page is built and removing it when that page is dropped.
 */
package com.cyvato.school.tcpa.view.list;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over a fixed list of views, one page each, with no wrap-around after the last.
 */
public class NotRepeatableViewPagerAdapter extends PagerAdapter {

	/**
	 * Kept by reference; a view can have only one parent, so it must not sit in another layout
	 * when its page is added.
	 */
	private List<View> mViews;

	public NotRepeatableViewPagerAdapter(List<View> views) {
		mViews = views;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A page is keyed by its own view, which is why instantiateItem returns the view.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViews.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
