/*
 * Backs an AdapterView with a list of ResolveInfo entries. getCount caps how many cells the grid
 * asks for, and getView inflates or reuses a cell, then fills its icon and label through the
 * PackageManager taken from the context.
 */
package com.cyvato.school.tcpa.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvato.school.tcpa.R;

import java.util.List;

/**
 * A grid of apps to pick from: each cell of the given layout shows an activity's icon
 * (R.id.ItemImage) and label (R.id.ItemText). At most max cells are shown; -1 shows them all.
 */
public class IconGridAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private PackageManager mPackageManager;

	private int mResource;

	private List<ResolveInfo> mApps;

	private int mMax;

	public IconGridAdapter(Context context, int resource, List<ResolveInfo> apps, int max) {
		mInflater = LayoutInflater.from(context);
		mPackageManager = context.getPackageManager();
		mResource = resource;
		mApps = apps;
		mMax = max;
	}

	@Override
	public int getCount() {
		// A negative max means no cap; otherwise the smaller of max and the list size wins, e.g.
		// max 8 gives 8 cells with 12 apps and 5 with 5 apps.
		return (mMax < 0) ? mApps.size() : Math.min(mMax, mApps.size());
	}

	@Override
	public Object getItem(int position) {
		return mApps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Passing attachToRoot false lets the grid add the cell itself.
			v = mInflater.inflate(mResource, parent, false);
		}
		ResolveInfo app = mApps.get(position);
		((ImageView) v.findViewById(R.id.ItemImage)).setImageDrawable(app.loadIcon(mPackageManager));
		((TextView) v.findViewById(R.id.ItemText)).setText(app.loadLabel(mPackageManager));
		return v;
	}
}
