package com.cyvato.school.tcpa.view.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.service.IconParser;
import com.cyvato.school.tcpa.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>List adapter that binds, like SimpleAdapter, the value under from[i] of each row's map to
 * the view with id to[i] of the row layout. from may be longer than to; the extra keys are not
 * shown.
 * </p>
 * <ul>
 * <li>TextView: the value as text, "" when missing.</li>
 * <li>CheckBox: the state text. "gone" and "Dir" (a folder row) hide the box; "selected" and
 * "playing" (the song now playing) tick it; anything else shows it empty.</li>
 * <li>ImageView: an Integer (or digits) is a drawable resource, other text a local image file.
 * The icon of an image or video file row (itemImage, itemFileImage) shows the cached thumbnail
 * "itemAbsPath with CYVATO_URL swapped for THUMB_LOCATION_NO_SLASH" + ".jpg" when it exists, and a
 * GroupShared row whose owner avatar has been fetched ("hasAvatar") shows the ownerImage file.</li>
 * </ul>
 * <p>The list is kept by reference, so changes to it show after notifyDataSetChanged. getFilter
 * shows only the rows whose itemText contains the typed text.</p>
 */
public class CustomListAdapter extends BaseAdapter implements Filterable {

	private LayoutInflater mInflater;

	private int mResource;

	private String[] mFrom;

	private int[] mTo;

	/**
	 * The list given to the constructor or reset; mData is it or the filtered part of it.
	 */
	private List<? extends Map<String, ?>> mOriginal;

	private List<? extends Map<String, ?>> mData;

	private Filter mFilter;

	public CustomListAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mOriginal = data;
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		// The loader is a process-wide singleton; the first adapter to need it configures it.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	/**
	 * Shows another list, unfiltered; the caller then calls notifyDataSetChanged.
	 */
	public void reset(List<? extends Map<String, ?>> data) {
		mOriginal = data;
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(mResource, parent, false);
		}
		Map<String, ?> row = mData.get(position);
		int count = Math.min(mFrom.length, mTo.length);
		for (int i = 0; i < count; i++) {
			View view = v.findViewById(mTo[i]);
			if (view != null) {
				bindView(view, row, mFrom[i]);
			}
		}
		return v;
	}

	private void bindView(View view, Map<String, ?> row, String key) {
		Object value = row.get(key);
		// CheckBox is a TextView too, so it is tested first.
		if (view instanceof CheckBox) {
			CheckBox cb = (CheckBox) view;
			String state = "" + value;
			if ("gone".equals(state) || "Dir".equalsIgnoreCase(state)) {
				cb.setVisibility(View.GONE);
			} else {
				cb.setVisibility(View.VISIBLE);
				cb.setChecked("selected".equals(state) || "playing".equals(state));
			}
			// The row's click sets the state in the map; the box only shows it.
			cb.setClickable(false);
			cb.setFocusable(false);
		} else if (view instanceof TextView) {
			((TextView) view).setText(value == null ? "" : value.toString());
		} else if (view instanceof ImageView) {
			bindImage((ImageView) view, row, key, value);
		}
	}

	private void bindImage(ImageView iv, Map<String, ?> row, String key, Object value) {
		ImageLoader loader = ImageLoader.getInstance();
		// A recycled row may still be loading another picture into this view.
		loader.cancelDisplayTask(iv);

		if (Item.FileList.IMAGE.equals(key) || Item.FileList.FILE_IMAGE.equals(key)) {
			String avatar = "" + row.get(Item.FileList.OWNER_IMAGE);
			if (row.containsKey("hasAvatar") && new File(avatar).exists()) {
				loader.displayImage("file://" + avatar, iv);
				return;
			}
			if (!Boolean.parseBoolean("" + row.get(Item.FileList.TYPE))) {
				String ext = FileUtils.getExtension("" + row.get(Item.FileList.TEXT)).toLowerCase();
				int icon = IconParser.file_Icon(ext);
				if ((icon == R.drawable.image && !"tif".equals(ext)) || icon == R.drawable.video) {
					String thumb = ("" + row.get(Item.FileList.ABS_PATH)).replace(CyvaToEnv.CYVATO_URL,
							CyvaToEnv.THUMB_LOCATION_NO_SLASH) + ".jpg";
					if (new File(thumb).exists()) {
						loader.displayImage("file://" + thumb, iv);
						return;
					}
				}
			}
		}

		if (value instanceof Integer) {
			iv.setImageResource((Integer) value);
		} else if (value == null || "".equals(value.toString())) {
			iv.setImageDrawable(null);
		} else if (value.toString().matches("\\d+")) {
			iv.setImageResource(Integer.parseInt(value.toString()));
		} else if (new File(value.toString()).exists()) {
			loader.displayImage("file://" + value, iv);
		} else {
			iv.setImageDrawable(null);
		}
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					List<? extends Map<String, ?>> source = mOriginal;
					if (constraint == null || constraint.length() == 0) {
						results.values = source;
						results.count = source.size();
					} else {
						String text = constraint.toString().toLowerCase();
						ArrayList<Map<String, ?>> found = new ArrayList<Map<String, ?>>();
						for (Map<String, ?> row : source) {
							if (("" + row.get(Item.FileList.TEXT)).toLowerCase().contains(text)) {
								found.add(row);
							}
						}
						results.values = found;
						results.count = found.size();
					}
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					mData = (List<? extends Map<String, ?>>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return mFilter;
	}
}
