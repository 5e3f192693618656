/*
 * Shows files and folders from a list of string-keyed maps, one map per row, binding each row
 * through a ViewHolder kept as the view's tag. Image and video files show a thumbnail loaded by
 * the Universal Image Loader singleton when a thumbnail file exists, and a type icon when it does
 * not. The row check box is checked only when the entry's "itemListCheckBox" value is "selected".
 * selectAll and deselectAll rewrite that value for the entries in select_list.
 */
package com.cyvato.school.tcpa.view.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.environment.CyvaToEnv;
import com.cyvato.school.tcpa.service.IconParser;
import com.cyvato.school.tcpa.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>List adapter that shows file items with a thumbnail, size, last modified time
 * and a selection check box.
 * </p>
 */
public class FileListAdapter extends BaseAdapter {

	Context mContext;

	LayoutInflater mInflater;

	DisplayImageOptions options;

	/**
	 * The caller's list is stored as is, so rows reflect it at draw time.
	 */
	ArrayList<HashMap<String, Object>> mData;

	/**
	 * Starts empty; selectAll and deselectAll act only on the maps placed in this list.
	 */
	ArrayList<HashMap<String, Object>> select_list = new ArrayList<HashMap<String, Object>>();

	/**
	 * When true, getView makes each row's check box visible.
	 */
	boolean multiMode;

	public FileListAdapter(Context context, ArrayList<HashMap<String, Object>> data, boolean mode) {
		
		
		mData = data;

		mContext = context;
		
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		multiMode = mode;

		// ImageLoader is a process-wide singleton. Only an adapter that finds it uninitialised
		// applies this configuration; every adapter builds options.
		setConfig();

	}

	private void setConfig() {

		// Images cached in memory and on disc are bounded to 60x60.
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(
				mContext)
				.memoryCacheExtraOptions(60, 60)
				.discCacheExtraOptions(60, 60, null).build();

		if (!ImageLoader.getInstance().isInited()) {

			ImageLoader.getInstance().init(configuration);
		}

		// resetViewBeforeLoading clears a recycled row's old picture before loading; ic_empty is
		// shown for an empty URI or a failed load, and bitmaps use RGB_565 with a 300 ms fade-in.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_empty)
				.resetViewBeforeLoading(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();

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

		// Ids are plain positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		HashMap<String, Object> res = (HashMap<String, Object>) getItem(position);

		String abs_path = "" + res.get("itemAbsPath");

		// The thumbnail lives under the thumbnail location in place of the CYVATO_URL part, with
		// ".jpg" appended.
		String thumb_path = (abs_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH)) + ".jpg";

		// Only "true", in any letter case, marks a directory; a missing key reads as "null" and is
		// treated as a file.
		String type = "" + res.get("itemType");
		boolean isDir = Boolean.parseBoolean(type);

		ViewHolder holder;

		if(convertView == null) {
		
			holder = new ViewHolder();
			
			convertView = mInflater.inflate(R.layout.file_listitem, null);
			holder.Checkbox = (CheckBox) convertView.findViewById(R.id.CheckBox1);
			holder.imageView = (ImageView) convertView.findViewById(R.id.ResImageView);
			holder.FileText = (TextView) convertView.findViewById(R.id.ResourceTextView);
			holder.FileSizeText = (TextView) convertView.findViewById(R.id.FileSizeTextView);
			holder.LastModifiedText = (TextView) convertView.findViewById(R.id.LastModifiedTimeTextView);
			
			convertView.setTag(holder);
		}
		
		else {
			
			holder = (ViewHolder) convertView.getTag();
		}
		

		
			// Cancels any pending load for this recycled image view, so an older position's
			// thumbnail cannot land on this row.
			ImageLoader.getInstance().cancelDisplayTask(holder.imageView);

			if(isDir) {
				
				holder.FileText.setText("" + res.get("itemText"));
				// "itemImage" must hold a drawable id as a decimal string, or parseInt throws.
				holder.imageView.setImageResource(Integer.parseInt("" + res.get("itemImage")));
				
				holder.FileSizeText.setText("");
				holder.LastModifiedText.setText("" + res.get("itemTime"));
			}

			else {

				String fileName = "" + res.get("itemText");
				
				holder.FileText.setText("" + fileName);
	
				String ext = FileUtils.getExtension(fileName);
	
				// Files whose extension maps to the image icon get a thumbnail, except "tif".
				if(IconParser.file_Icon(ext) == R.drawable.image && !"tif".equals(ext)) {
	
					// A thumbnail is used only if one already exists on disc; otherwise the image
					// icon is shown.
					if(new File(thumb_path).exists()) {

						ImageLoader.getInstance().displayImage("file://" + thumb_path, holder.imageView, options);
					}
	
					else {

						holder.imageView.setImageResource(R.drawable.image);
					}
					
	
				}
	
				else {
	
					if(IconParser.file_Icon(ext) == R.drawable.video) {
	
						if(new File(thumb_path).exists()) {

							ImageLoader.getInstance().displayImage("file://" + thumb_path, holder.imageView, options);
						}
	
						else {

							holder.imageView.setImageResource(R.drawable.video);
						}
					}
	
					else {
	
						// Other file types use the icon id stored under "itemFileImage".
						holder.imageView.setImageResource(Integer.parseInt("" + res.get("itemFileImage")));
					}
				}
	
				holder.FileSizeText.setText("" + res.get("itemSize"));
				holder.LastModifiedText.setText("" + res.get("itemTime"));
			}
			
			// The box is never hidden here, so when multiMode is false the layout's own visibility
			// applies.
			if(multiMode) {
				
				holder.Checkbox.setVisibility(View.VISIBLE);
			}
			
			String check = "" + res.get("itemListCheckBox");
			
			// Any other value, including a missing key ("null"), leaves the box unchecked.
			if("selected".equals(check)) {
				
				holder.Checkbox.setChecked(true);
			}
			
			else {
				
				holder.Checkbox.setChecked(false);
			}
		return convertView;
	}
	
	/**
	 * Marks every map in select_list as "selected" in place; nothing here notifies the list, so
	 * rows change only when they are redrawn.
	 */
	public void selectAll() {
		
		for(HashMap<String, Object> res : select_list) {
			
			String check = "" + res.get("itemListCheckBox");
			
			if("selected".equals(check)) {
				
				
			}
			
			res.remove("itemListCheckBox");
			res.put("itemListCheckBox", "selected");
		}
	}
	
	/**
	 * Clears the selection mark on every map in select_list to an empty string, which getView
	 * treats as unchecked.
	 */
	public void deselectAll() {

		for(HashMap<String, Object> res : select_list) {
			
			String check = "" + res.get("itemListCheckBox");
			
			if("selected".equals(check)) {
				
				
			}
			
			res.remove("itemListCheckBox");
			res.put("itemListCheckBox", "");
		}
	}
	
	/**
	 * Views of one row, found once when the row is inflated and reused through the view's tag.
	 */
	private class ViewHolder {

		TextView FileText, FileSizeText, LastModifiedText;
		ImageView imageView;
		CheckBox Checkbox;
	}

}
