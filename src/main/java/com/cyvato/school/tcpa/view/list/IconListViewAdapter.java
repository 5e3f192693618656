/*
 * Feeds a ListView from a list of maps; each row shows a title from name, a detail line from dsc
 * and an icon. Row views are recycled through the view tag, so getView resets the detail text and
 * the icon on every call; this stops a reused row from showing an earlier item's data. An icon
 * value starting with http is read from a file inside iconDir named after the item's name, and any
 * other value is decoded as a local file path.
 */
package com.cyvato.school.tcpa.view.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvato.school.tcpa.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class IconListViewAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private ArrayList<HashMap<String, Object>> m_dataSource;
	private String iconDir;
	/**
	 * Pixel size used as the icon view's maximum width, maximum height and minimum height.
	 */
	private int mSize = 220; // Image Size



	public IconListViewAdapter(Context context, ArrayList<HashMap<String, Object>> _dataSource, String _iconDir)
	{
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_dataSource = _dataSource;
		iconDir = _iconDir;
 }

	public int getCount() {
		return m_dataSource.size();
	}

	public Object getItem(int position) {
		return m_dataSource.get(position);
	}

	/**
	 * Every row reports id 0, so ids cannot tell rows apart.
	 */
	public long getItemId(int index) {
		return 0;
	}


	public View getView(int position, View convertView, ViewGroup parent) {
		// reusing view, or create a new CustomView
		viewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.icon_listview_item, null);
			holder = new viewHolder();
			holder.titleTextView = (TextView)convertView.findViewById(R.id.titleView);
			holder.detailTextView = (TextView)convertView.findViewById(R.id.detailView);
			holder.iconView = (ImageView)convertView.findViewById(R.id.iconView);
			convertView.setTag(holder);
		} else {
			holder = (viewHolder)convertView.getTag();
		}


		// set the data to be displayed
		HashMap<String, Object> data = m_dataSource.get(position);

		// name is read before the containsKey check below, so every map needs a name entry or this
		// line throws. The same name also names the cached icon file.
		String name  = data.get("name").toString();
		TextView title = holder.titleTextView;
		if (data.containsKey("name")) {
			
			title.setText(name);
		}
		
		TextView detail = holder.detailTextView;
		if (data.containsKey("dsc"))
			detail.setText(data.get("dsc").toString());
		else
			detail.setText("");


		// set the drawable image (logo)
		 ImageView ivIcon = holder.iconView;
		if (data.containsKey("icon"))
		{
			ivIcon.setAdjustViewBounds(true);
			ivIcon.setMaxHeight(mSize);
			ivIcon.setMaxWidth(mSize);
			ivIcon.setMinimumHeight(mSize);
			ivIcon.setMaxWidth(mSize);
			
			String iconSource = data.get("icon").toString();
			// Any value not starting with http is decoded straight from that path at full size,
			// with no shrinking.
			if (iconSource.startsWith("http") )
			{
				// Only the local copy of a remote icon is used. If no file exists yet at
				// iconDir/name, the icon is cleared.
				String icon_path = iconDir +"/"+ name;
				File file = new File(icon_path);
				if (file.exists())
				{
					// If an OutOfMemoryError occurs, the icon is cleared so a recycled view does
					// not show the icon it showed before.
					try
					{
						Bitmap bm = BitmapFactory.decodeFile(icon_path);
						ivIcon.setImageBitmap(bm);
					}
					catch(OutOfMemoryError e)
					{
						ivIcon.setImageBitmap(null);
					}

				}
				else
					ivIcon.setImageBitmap(null);
			}
			else
				ivIcon.setImageBitmap(BitmapFactory.decodeFile(iconSource));

		}
		else
			ivIcon.setImageBitmap(null);
		
		return convertView;
	}

	private static class viewHolder {
		TextView titleTextView;
		TextView detailTextView;
		ImageView iconView;
	}
	
}
