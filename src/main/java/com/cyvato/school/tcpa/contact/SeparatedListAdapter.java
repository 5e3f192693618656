/*
 * Maps a flat list position to a section by walking the sections in order, each taking its
 * adapter's count plus one header row, and subtracting that size until the position falls inside
 * one. getItem, getItemViewType and getView all repeat this walk, so counts are read afresh on
 * every call. getItemViewType also adds up the view types of the sections it passes, to give each
 * section its own range of type numbers.
 */
package com.cyvato.school.tcpa.contact;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.cyvato.school.tcpa.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins several adapters into one list, each section led by a header row with its title. View
 * type 0 is the header; each section's own types follow, in the order the sections were added
 * (two sections of one type each give types 1 and 2, so getViewTypeCount is 3). Header rows
 * cannot be picked.
 */
public class SeparatedListAdapter extends BaseAdapter {

	private static final int TYPE_SECTION_HEADER = 0;

	private final ArrayAdapter<String> headers;

	private final List<Adapter> sections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.list_header);
	}

	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.add(adapter);
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections) {
			// The extra one is the section's header row, so sections of 2 and 0 items give 4 rows.
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		for (int s = 0; s < sections.size(); s++) {
			Adapter adapter = sections.get(s);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return headers.getItem(s);
			}
			if (position < size) {
				return adapter.getItem(position - 1);
			}
			// With sections of 2 and 3 items, position 4 loses the first section's 3 rows and
			// becomes 1, the second section's first item.
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (Adapter adapter : sections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (Adapter adapter : sections) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position < size) {
				// Adding the types of the earlier sections keeps each section in its own range, so
				// a view is recycled only within its section.
				return type + adapter.getItemViewType(position - 1);
			}
			position -= size;
			type += adapter.getViewTypeCount();
		}
		// Past the last row; the list recycles no view for this type.
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Item types start at 1, so only header rows give type 0.
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int s = 0; s < sections.size(); s++) {
			Adapter adapter = sections.get(s);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return headers.getView(s, convertView, parent);
			}
			if (position < size) {
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
		}
		return null;
	}
}
