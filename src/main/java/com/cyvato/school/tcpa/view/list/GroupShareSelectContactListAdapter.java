/*
 * Builds the rows of a contact picker list. Each row shows a contact's nickname, a checkbox whose
 * starting state comes from contactShared, and, for a non-empty jpg avatar path, a shrunken avatar
 * image. The row count comes from the contactName array passed to ArrayAdapter, so contactList and
 * contactShared must hold at least that many entries, and every contact map needs a NICKNAME entry
 * or toString throws. Built rows are cached per position in holderMaps, and getView and
 * getCheckBox both read that cache. The observer methods use a private DataSetObservable and do
 * not call super.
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
import java.util.ArrayList;
import java.util.HashMap;

public class GroupShareSelectContactListAdapter extends ArrayAdapter<String>
{
    private final Activity context;
	/**
	 * Static, so it holds only the last avatar decoded by any instance; each row keeps its image
	 * through its own ImageView.
	 */
	private static Bitmap bm;
	private ArrayList<HashMap<String,Object>> contactList = new ArrayList<HashMap<String,Object>>();
	/**
	 * Read only when a row is first built; the adapter never writes the user's later checkbox
	 * changes back into this array.
	 */
	private final boolean[] contactShared;
	private boolean inSearchMode = false;	//是否为搜寻模式
	/**
	 * Maps a position to its built row. An entry stays until it is replaced for the same position.
	 */
	private HashMap<Integer,ViewHolder> holderMaps =  new HashMap<Integer,ViewHolder>();
	private final DataSetObservable mDataSetObservable = new DataSetObservable();
	private String tag= "GroupShareSelectContactListAdapter";
    
    public GroupShareSelectContactListAdapter(Activity context, String[] contactName, 
    		boolean[] contactShared, ArrayList<HashMap<String,Object>> contactList, boolean inSearchMode)
    {
        super(context, R.layout.gs_contact_select_items, contactName);

        this.context = context;
        this.contactShared = contactShared;
        this.contactList = contactList;
        this.inSearchMode = inSearchMode;
        holderMaps =  new HashMap<Integer,ViewHolder>();
    }
    
    public boolean isInSearchMode() {
		return inSearchMode;
	}

	public void setInSearchMode(boolean inSearchMode) {
		this.inSearchMode = inSearchMode;
	}

	public void registerDataSetObserver(DataSetObserver observer){
        mDataSetObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer){
        mDataSetObservable.unregisterObserver(observer);
    }

    /**
     * Signals only the observers added through registerDataSetObserver above. holderMaps is not
     * cleared, so rows already built keep the name and checkbox they were built with.
     */
    public void notifyDataSetChanged(){
        mDataSetObservable.notifyChanged();
    }

    public void notifyDataSetInvalidated(){
        mDataSetObservable.notifyInvalidated();
    }

    //图像对象的设置
    static class ViewHolder {
        View rootView;
    	TextView contactName;
        ImageView contactAvatar;
        CheckBox contactShare;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {  
    	
    	ViewHolder holder;
    	String owner = "";
    	
    	// A cached row is reused only when the framework offers a view and this position was built
    	// before. The cached row is returned instead of the offered view.
    	if(view != null && holderMaps.containsKey(position))
    		holder = holderMaps.get(position);
    	else
    	{
    		LayoutInflater inflater = context.getLayoutInflater();
    		holder = new ViewHolder();
	        view = inflater.inflate(R.layout.gs_contact_select_items, null, true);
	 
	        holder.rootView = view;
	        holder.contactAvatar = (ImageView) holder.rootView.findViewById(R.id.ivContact);
	        holder.contactName = (TextView) holder.rootView.findViewById(R.id.tvContact);
	        holder.contactShare = (CheckBox) holder.rootView.findViewById(R.id.cbContact);
	        
	        //設定目前遊標所在位置的聯絡人姓名
	        holder.contactName.setText(contactList.get(position).get("NICKNAME").toString());
	        // The checkbox state is taken from contactShared just once, here, when the row is
	        // built.
	        holder.contactShare.setChecked(contactShared[position]);
    		
    		if(holderMaps.containsKey(position))
				holderMaps.remove(position);
			holderMaps.put(position, holder);
    	}
	        
	        //设定聯絡人圖示
	 	   	String avatarPath = "";
	 	   	// The avatar step runs for cached and new rows alike. An absent or empty path skips it
	 	   	// and leaves whatever image the row already shows.
	 	   	if(contactList.get(position).get("avatar_path")!=null)
			avatarPath = contactList.get(position).get("avatar_path").toString();
			    
			if(!avatarPath.equals(""))
			{
				   owner = contactList.get(position).get("NICKNAME").toString();
				   Log.i(tag, "avatar path: "+avatarPath);
				   File file = new File(avatarPath);
				   Log.i(tag, "owner: "+owner);
				   Log.i(tag, "start bitmap!");
				   BitmapFactory.Options opts = new BitmapFactory.Options();
				   opts.inJustDecodeBounds = true;	//只取資料
				   // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight,
				   // which computeSampleSize needs before the real decode.
				   BitmapFactory.decodeFile(avatarPath, opts);
				   // Example: a 640x480 avatar gives ceil(sqrt(307200/10000)) = 6, which rounds up
				   // to 8, so the avatar decodes at 80x60.
				   opts.inSampleSize = computeSampleSize(opts, -1, 10000);	//將picture shrink到可以容納到Opts容量
				   opts.inJustDecodeBounds = false;
					
				   if (file.exists())
				   {
					   if (file.length() != 0)
					   {
						   Log.i(tag, "進入gs判斷式");
						   // Only an extension of exactly jpg is decoded; other files leave the
						   // row's earlier image. An OutOfMemoryError is printed and the row is
						   // left as it was.
						   if(FileUtils.getExtension(avatarPath).equals("jpg"))	//jpg
						   {
							   try
							   {
								   bm = BitmapFactory.decodeFile(avatarPath, opts);
								   this.setImageBitmap(holder.contactAvatar, bm);
								   Log.i(tag, "setViewImage owner");
							   }
							   catch (OutOfMemoryError e)
							   {
								   e.printStackTrace();
							   }	
						   }
					   }
				   }
			 }
	        return holder.rootView;
    }
    
    /**
     * Throws a NullPointerException for any position that getView has not built yet, because
     * holderMaps has no entry for it.
     */
    public View getCheckBox(int position){
    	
    	return holderMaps.get(position).contactShare;
    }
    
    //設定聯絡人勾選狀態
    public void setViewCheckBox(View layout, boolean isShared)
    {
        CheckBox contactShare = (CheckBox) layout.findViewById(R.id.cbContact);
        contactShare.setChecked(isShared);
    }
    
    /**
     * Turns the raw factor into the inSampleSize actually used. Up to 8 it rounds up to a power of
     * two (3 becomes 4, 6 becomes 8); above 8 it rounds up to a multiple of 8 (9 becomes 16).
     * Rounding up only shrinks the image more, so the pixel limit still holds.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) 
    {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
 
        int roundedSize;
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
    
    //設置圖片的方法 
    public void setImageBitmap(ImageView v, Bitmap bm) 
    {
        v.setImageBitmap(bm);
    }
    
    /**
     * A value of -1 turns a limit off. lowerBound is the smallest factor that brings the shrunk
     * image within maxNumOfPixels. upperBound is the largest factor that keeps both sides at least
     * minSideLength, or 128 when that limit is off. If the two clash, the pixel limit wins.
     * getView passes -1 for minSideLength, so it gets lowerBound.
     */
    private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) 
    {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (maxNumOfPixels == -1) ? 1 :(int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
 
        if (upperBound < lowerBound) 
        	return lowerBound;
 
        if ((maxNumOfPixels == -1) && (minSideLength == -1)) 
            return 1;
        else if (minSideLength == -1) 
            return lowerBound;
        else 
            return upperBound;
    }
}
