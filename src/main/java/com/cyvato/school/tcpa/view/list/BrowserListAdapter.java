/*
 * Renders a file browser list from a list of maps, one map per entry, and reuses recycled rows
 * through a view holder kept in each row's tag. Directory rows show a name, an icon resource and a
 * time. File rows also show a size, a checkbox in multi-select mode and a thumbnail chosen by
 * extension. Images load asynchronously through the shared ImageLoader, videos get a thumbnail
 * made on the spot, and any other file gets the icon resource from its map.
 */
package com.cyvato.school.tcpa.view.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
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
import com.cyvato.school.tcpa.service.IconParser;
import com.cyvato.school.tcpa.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class BrowserListAdapter extends BaseAdapter {

    Context mContext;
    /**
     * The list is kept by reference, not copied, so later changes made by the caller are read on
     * the next getView.
     */
    ArrayList<HashMap<String, Object>> mData;
    LayoutInflater mInflater;
    /**
     * When true, file rows show their checkbox; directory rows hide it either way.
     */
    boolean multiMode;
    DisplayImageOptions options;

    public BrowserListAdapter(Context context, ArrayList<HashMap<String, Object>> fillMaps, boolean bl) {
        mData = fillMaps;
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.multiMode = bl;
        setConfig();
    }

    private void setConfig() {
        // Cached thumbnails are limited to 60x60, in memory and on disc.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)
                .memoryCacheExtraOptions(60, 60)
                .discCacheExtraOptions(60, 60, null).build();
        // ImageLoader is a process-wide singleton, so only the first configuration passed to init
        // takes effect and later adapters reuse it.
        if (ImageLoader.getInstance().isInited() == false) {
            ImageLoader.getInstance().init(config);
        }
        // Rows with no URI or a failed load show ic_empty. Clearing the view before each load
        // keeps a recycled row from briefly showing its old image, and RGB_565 uses two bytes per
        // pixel instead of four.
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_empty).resetViewBeforeLoading(true).cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).bitmapConfig(Bitmap.Config.RGB_565)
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
        return position;
    }

    private class ViewHolder {
        TextView FileText;
        TextView DirText;
        ImageView imageView;
        TextView FileSizeText;
        TextView LastModifiedText;
        CheckBox Checkbox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HashMap<String, Object> res = (HashMap<String, Object>) getItem(position);
        ViewHolder holder;
        // Concatenating with the empty string turns a missing value into the text "null", so a row
        // with no itemType counts as a file, because parseBoolean("null") is false.
        String abs_path = "" + res.get("itemAbsPath");
        String type = "" + res.get("itemType");
        boolean isDir = Boolean.parseBoolean(type);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.file_browser_listitems, null);
            holder.Checkbox = (CheckBox) convertView.findViewById(R.id.CheckBox1);
            holder.imageView = (ImageView) convertView.findViewById(R.id.File_ResImageView);
            holder.DirText = (TextView) convertView.findViewById(R.id.DirTextView);
            holder.FileText = (TextView) convertView.findViewById(R.id.FileTextView);
            holder.FileSizeText = (TextView) convertView.findViewById(R.id.FileSizeTextView);
            holder.LastModifiedText = (TextView) convertView.findViewById(R.id.LastModifiedTimeTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Cancels any load still pending for this ImageView, so an image requested for the row's
        // earlier position cannot land on it after reuse.
        ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
        if (isDir) {
            holder.DirText.setText("" + res.get("itemDirText"));
            holder.FileText.setText("");
            // itemFileImage must hold a drawable resource id as a number or numeric string;
            // anything else makes parseInt throw.
            holder.imageView.setImageResource(Integer.parseInt("" + res.get("itemFileImage")));
            holder.FileSizeText.setText("");
            holder.LastModifiedText.setText("" + res.get("itemTime"));
            holder.Checkbox.setVisibility(View.GONE);
        } else {
            String fileName = "" + res.get("itemFileText");
            holder.FileText.setText("" + fileName);
            holder.DirText.setText("");
            String ext = FileUtils.getExtension(fileName);
            if (IconParser.file_Icon(ext) == R.drawable.image && !"tif".equals(ext)) {
                ImageLoader.getInstance().displayImage("file://" + abs_path, holder.imageView, options);
            } else if (IconParser.file_Icon(ext) == R.drawable.video) {
                // The video thumbnail is made synchronously on the calling thread; a null result
                // falls back to the icon resource from the map.
                Bitmap bm = ThumbnailUtils.createVideoThumbnail(abs_path, MediaStore.Video.Thumbnails.MICRO_KIND);
                if (bm != null) {
                    holder.imageView.setImageBitmap(bm);
                } else {
                    holder.imageView.setImageResource(Integer.parseInt("" + res.get("itemFileImage")));
                }
            } else {
                holder.imageView.setImageResource(Integer.parseInt("" + res.get("itemFileImage")));
            }
            holder.FileSizeText.setText("" + res.get("itemSize"));
            holder.LastModifiedText.setText("" + res.get("itemTime"));
            if (multiMode) {
                holder.Checkbox.setVisibility(View.VISIBLE);
            }
            String check = "" + res.get("itemListCheckBox");
            // Only the exact string "selected" checks the box, and any other value, including a
            // missing one, clears it, so a recycled row keeps no old check.
            if ("selected".equals(check)) {
                holder.Checkbox.setChecked(true);
            } else {
                holder.Checkbox.setChecked(false);
            }
        }

        return convertView;
    }

}
