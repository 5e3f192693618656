package com.cyvato.school.tcpa.view.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.cyvato.school.tcpa.R;

/**
 * A list of choices, each a radio button labelled with its text, of which the one at checked
 * is marked. getItem returns the text.
 */
public class SingleChoiceAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private String[] mItems;

	private int mChecked;

	public SingleChoiceAdapter(Context context, String[] items, int checked) {
		mInflater = LayoutInflater.from(context);
		mItems = items;
		mChecked = checked;
	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public Object getItem(int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(R.layout.single_choice_item, parent, false);
		}
		RadioButton radio = (RadioButton) v.findViewById(R.id.radio);
		radio.setText(mItems[position]);
		radio.setChecked(position == mChecked);
		return v;
	}
}
