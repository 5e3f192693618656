package com.cyvato.school.tcpa.view.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of a CustomCoverFlow. A subclass builds each item in getCoverFlowItem, and gets back
 * as reusableView a view it returned before (or null).
 */
public abstract class CustomCoverFlowAdapter extends BaseAdapter {

	public abstract View getCoverFlowItem(int position, View reusableView, ViewGroup parent);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		return getCoverFlowItem(position, convertView, parent);
	}
}
