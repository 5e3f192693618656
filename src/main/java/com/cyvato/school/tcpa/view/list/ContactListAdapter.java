/*
 * Shows contact nicknames with a checkbox and an avatar, caching one view holder per position in
 * holderMaps so rows can later be reached by position. getView builds a row only when no view is
 * passed in or its position has no cached holder. The checkList array, shared with the caller,
 * decides whether each row's checkbox is shown. setImage decodes a jpg avatar into a cached row,
 * downsampled through computeSampleSize to about 150 by 150 pixels' worth.
 */
package com.cyvato.school.tcpa.view.list;

import android.app.Activity;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.util.FileUtils;

import java.io.File;
import java.util.HashMap;

public class ContactListAdapter extends ArrayAdapter<String> {

    HashMap<Integer, ViewHolder> holderMaps = new HashMap<Integer, ContactListAdapter.ViewHolder>();
    private final String tag = "ContactListAdapter";
    private final DataSetObservable mDataSetObservable = new DataSetObservable();
    private final Activity context;
    private final String[] contactList;
    /**
     * Static, so the most recently decoded avatar is held in one field shared by every instance.
     */
    private static Bitmap bm;

    /**
     * Shared by reference with the caller; a true entry shows that row's checkbox, and
     * setViewCheckBox writes its value back into the array.
     */
    private boolean[] checkList;

    public ContactListAdapter(Activity context, String[] contactList, String[] contactAvatar, boolean[] checkList) {
        super(context, R.layout.contact_group_listitem, contactList);
        this.contactList = contactList;
        this.context = context;
        this.checkList = checkList;
        holderMaps = new HashMap<Integer, ContactListAdapter.ViewHolder>();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers are kept only in mDataSetObservable, and the notify methods below fire only
        // that object.
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    @Override
    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        mDataSetObservable.notifyInvalidated();
    }

    static class ViewHolder {
        View rootView;
        TextView contactName;
        CheckBox cb;
        ImageView avatar;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A cached row is returned as it is, so its name and checkbox stay as they were when it
        // was built until setViewCheckBox or setImage changes them.
        if (view != null && holderMaps.containsKey(position)) {
            holder = holderMaps.get(position);
            Log.i(tag, holder.contactName.getText() + " site 2");
        } else {
            Log.i(tag, "site 1");
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.contact_contact_listitem, null, true);
            holder = new ViewHolder();
            holder.rootView = view;
            holder.contactName = (TextView) holder.rootView.findViewById(R.id.ContactsNickname);
            holder.cb = (CheckBox) holder.rootView.findViewById(R.id.CheckBox1);
            holder.avatar = (ImageView) holder.rootView.findViewById(R.id.ContactsImageView);

            String nickName = contactList[position];

            holder.contactName.setText(nickName);
            if (holderMaps.containsKey(position))
                holderMaps.remove(position);
            // position indexes checkList here, so checkList must be at least as long as
            // contactList.
            setViewCheckBox(holder.cb, position, checkList[position]);

            holderMaps.put(position, holder);
            Log.i(tag, "nickName: " + nickName);
        }

        return holder.rootView;
    }

    /**** Helper for sample size ****/

    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

        int roundedSize;
        // The first estimate is rounded up to a power of two when it is 8 or less, and up to a
        // multiple of 8 above that. For example, a 600 by 600 image with a limit of 150*150 pixels
        // gives ceil(sqrt(360000 / 22500)) = 4, which stays 4. A 3000 by 2000 image gives
        // ceil(sqrt(266.67)) = 17, which rounds to 24.
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    public void setImageBitmap(ImageView v, Bitmap bm) {
        v.setImageBitmap(bm);
    }

    private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        // lowerBound is the smallest factor that keeps the pixel count within maxNumOfPixels, and
        // upperBound is the largest that keeps both sides at least minSideLength. A value of -1
        // switches a limit off, giving 1 and 128 respectively.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength),
                Math.floor(h / minSideLength));

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        // When both limits are given and the bounds overlap, the side limit wins and upperBound is
        // returned.
        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /* cb edit mode */
    public void setViewCheckBox(View view, int position, Boolean bl) {
        // Only visibility changes: true shows the checkbox and false hides it with GONE, and its
        // checked state is left as it is.
        if (checkList[position] != bl)
            checkList[position] = bl;
        CheckBox cb = (CheckBox) view.findViewById(R.id.CheckBox1);
        if (bl)
            cb.setVisibility(View.VISIBLE);
        else {
            cb.setVisibility(View.GONE);
        }
    }

    public void setViewCheckBox(CheckBox cb, int position, Boolean bl) {
        if (checkList[position] != bl)
            checkList[position] = bl;
        if (bl)
            cb.setVisibility(View.VISIBLE);
        else {
            cb.setVisibility(View.GONE);
        }
    }

    public void resetAllCB() {
        // Walks positions 0 to size-1, so it expects holderMaps to hold every position from 0
        // without gaps.
        for (int i = 0; i < holderMaps.size(); i++) {
            setViewCheckBox(holderMaps.get(i).cb, i, false);
        }
    }

    public ImageView getImageView(int p) {
        if (holderMaps.containsKey(p)) {
            if (holderMaps.get(p).avatar != null) {
                return holderMaps.get(p).avatar;
            }
        }
        return null;
    }

    public void setImage(int p, String filePath) {
        ImageView iv = holderMaps.get(p).avatar;
        // A bitmap is decoded only when the path is non-empty, the row has an ImageView, the file
        // exists and is non-empty, and the extension equals jpg; in every other case the view
        // keeps its current image.
        if (filePath != null && !filePath.equals("") && iv != null) {
            Log.i(tag, "avatar path: " + filePath);
            File file;
            file = new File(filePath);
            Log.i(tag, file.exists() + "");
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inJustDecodeBounds = true;
            // read only the image bounds so the sample size can be computed
            BitmapFactory.decodeFile(filePath, o2);
            o2.inSampleSize = computeSampleSize(o2, -1, 150 * 150);
            o2.inJustDecodeBounds = false;
            if (file.exists() && file.length() != 0) {
                if (FileUtils.getExtension(filePath).equals("jpg")) {
                    try {
                        bm = BitmapFactory.decodeFile(filePath, o2);
                        setImageBitmap(iv, bm);
                        Log.i(tag, "setViewImage " + filePath);
                    } catch (OutOfMemoryError e) {
                        Log.i(tag, holderMaps.get(p).contactName.getText() + " setAvatar fail");
                    }
                } else {
                    Log.i(tag, "setViewImage default ddd");
                }
            }
        }
    }
}
