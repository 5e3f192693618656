/*
 * Shows video entries from videoInfo as rows. Each row has a title, a description, a length, a
 * publish date cut to its first 11 characters, and a thumbnail sized by the constructor's width
 * and height. Rows are cached per position in holderMaps; text is filled only when a row is built,
 * while the thumbnail step runs on every getView call. Both notify methods empty that cache before
 * signalling the private DataSetObservable, so the next getView rebuilds rows from the current
 * videoInfo maps.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoListViewAdapterForOTT extends ArrayAdapter<HashMap<String,String>>
{
	private final Activity context;
	/**
	 * Maps a position to its built row. It is package-visible, and both notify methods empty it.
	 */
	HashMap<Integer,ViewHolder> holderMaps =  new HashMap<Integer,ViewHolder>();

	private static Bitmap bm;
	
	private final DataSetObservable mDataSetObservable = new DataSetObservable();
	private ArrayList<HashMap<String,String>> videoInfo;
	/**
	 * Thumbnail view size in pixels, written into the view's layout params when a row is built.
	 */
	private final int height;
	private final int width;
	private String tag = "VideoListViewAdapterForOTT";
	
	public VideoListViewAdapterForOTT(Activity context, ArrayList<HashMap<String,String>> videoInfo, int width, int height) 
	{
	        super(context, R.layout.mpro_ott_listitems, videoInfo);
	        
	        this.context = context;		
	        this.videoInfo = videoInfo;		
	        this.width=width;
	        this.height=height;
	        holderMaps =  new HashMap<Integer,ViewHolder>();
	}



	//图像对象的设置
	static class ViewHolder {
		TextView videoTitle;
		TextView videoDescription;
		TextView Length;
		TextView publishDate;
		ImageView imageView;
        View rootView;
    }

	  //让Adapter支持資料来源物件变化时可以更新介面元件
	public void registerDataSetObserver(DataSetObserver observer){
		mDataSetObservable.registerObserver(observer);
	}
	  
	public void unregisterDataSetObserver(DataSetObserver observer){
		mDataSetObservable.unregisterObserver(observer);
	}
	      
	/**
	 * Clearing holderMaps first makes getView rebuild every row, so edited text in videoInfo shows
	 * up. Without the clear, a cached row would keep its old text.
	 */
	public void notifyDataSetChanged(){
		holderMaps.clear();
		mDataSetObservable.notifyChanged();
	}
	      
	public void notifyDataSetInvalidated(){
		holderMaps.clear();
		mDataSetObservable.notifyInvalidated();
	}
	        
	@Override
    public View getView(int position, View view, ViewGroup parent)
	{		
		    ViewHolder holder;
		    
		    // A cached row is reused only when the framework offers a view and this position is
		    // cached. The cached row is returned instead of the offered view.
		    if(view != null && holderMaps.containsKey(position))
	        	holder = holderMaps.get(position);
		    else
		    {

		        LayoutInflater inflater = context.getLayoutInflater();
		        holder = new ViewHolder();
		        view = inflater.inflate(R.layout.mpro_ott_listitems, null, true);

		        holder.videoTitle = (TextView) view.findViewById(R.id.tv_video_name);
		        holder.videoDescription = (TextView) view.findViewById(R.id.tv_description);
		        
		        holder.Length = (TextView) view.findViewById(R.id.tv_video_length);
		        
		        holder.publishDate  = (TextView)view.findViewById(R.id.tv_publish_time);
			        
		        holder.imageView = (ImageView)view.findViewById(R.id.btn_video_image);
		        
		        // Every thumbnail gets the constructor's width and height, whatever the size of
		        // the decoded image.
		        ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
	        	params.width = width;
	        	params.height = height;
	        	holder.imageView.setLayoutParams(params);

			   	//設定目前的影片名稱
			   	String vName = videoInfo.get(position).get("title");
		        Log.i(tag, "vName: "+vName);
		        
		        if(vName != null)
		        	holder.videoTitle.setText(vName);
		        else
		        	holder.videoTitle.setText("");
		        
		        //設定目前的影片說明
		        String vDescription = videoInfo.get(position).get("content");
		        Log.i(tag, "vDescription: "+vDescription);
		        
		        if(vDescription != null)
		        	holder.videoDescription.setText(vDescription);
		        else
		        	holder.videoDescription.setText("");
		        
		      //設定目前的影片長度
		        String vVideoLength = videoInfo.get(position).get("length");
		        
		        if(vVideoLength != null)
		        	holder.Length.setText(vVideoLength);
		        else
		        	holder.Length.setText("");
		        
		      //設定目前的影片上傳時間
		        String vPublishTime = videoInfo.get(position).get("last_modified");
		        
		        // Values shorter than 11 characters, or missing ones, show an empty date instead
		        // of throwing in substring.
		        if(vPublishTime != null && vPublishTime.length() >= 11)
		        	holder.publishDate.setText(vPublishTime.substring(0, 11));
		        else
		        	holder.publishDate.setText("");
		        	
		        view.setBackgroundResource(R.drawable.ott_video_selector);
		        holder.rootView = view;
		    
		    	if(holderMaps.containsKey(position))
					holderMaps.remove(position);
				holderMaps.put(position, holder);
		    }
		    
		    //設定影片縮圖
		    String videoImagePath = videoInfo.get(position).get("localPath");
		    
		    // A null or empty path, a missing or empty file, or a tif extension skips this step
		    // and leaves the row's current thumbnail in place.
		    if(videoImagePath != null)
		    {
		    	Log.i(tag, "videoImagePath: "+videoImagePath);
		    	
		    	if(videoImagePath != null)
		    	{
		    		if(!videoImagePath.equals(""))
		    		{
		    			File file = new File(videoImagePath);
		    			Log.i(tag, ""+file.exists());
		    			
		    			Log.i(tag, "start bitmap!");
		    			BitmapFactory.Options opts = new BitmapFactory.Options();
		    			opts.inJustDecodeBounds = true;	//只取資料
		    			
		    			Log.i(tag, "BitmapFactory.decodeFile() sss????");
		    			// This bounds-only decode fills outWidth and outHeight for
		    			// computeSampleSize without allocating pixels.
		    			BitmapFactory.decodeFile(videoImagePath, opts);
		    			Log.i(tag, "BitmapFactory.decodeFile() sss");
		    			
		    			// Example: with the 90000-pixel limit, a 1920x1080 frame gives
		    			// ceil(sqrt(2073600/90000)) = 5, rounded up to 8, and decodes at 240x135.
		    			// A 640x360 image gives 2 and decodes at 320x180.
		    			opts.inSampleSize = computeSampleSize(opts, -1, 90000);	//將picture shrink到可以容納到Opts容量
		    			opts.inJustDecodeBounds = false;
		    			if(file.exists())
		    			{
		    				if(file.length() != 0)
		    				{
		    					Log.i(tag, "進入判斷是否用預設圖檔的判斷式");
		    					// Every extension except tif is tried. A file the decoder cannot
		    					// read gives null, which clears the image, while an
		    					// OutOfMemoryError is only printed.
		    					if(!FileUtils.getExtension(videoImagePath).equals("tif"))
		    					{
		    						try
		    						{
		    							bm = BitmapFactory.decodeFile(videoImagePath, opts);
		    							this.setImageBitmap( holder.imageView, bm);
		    							Log.i(tag, "set video image");
		    						}
		    						catch (OutOfMemoryError e)
		    						{
		    							e.printStackTrace();
		    						}
		    					}
		    				}
		    			}
		    		}
		    	}
		    }

		    return holder.rootView;
	}
	
	
	

	    /**
	     * Rounds the raw factor up to a power of two when it is 8 or less (5 becomes 8), and
	     * otherwise up to the next multiple of 8 (10 becomes 16). Rounding up only makes the
	     * decoded image smaller.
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
	     * lowerBound is the smallest factor that keeps the shrunk image within maxNumOfPixels.
	     * upperBound is the largest factor that keeps both sides at least minSideLength, or 128
	     * when that is -1. The pixel limit wins when the two clash. getView passes minSideLength
	     * -1 with a real pixel limit, so it always receives lowerBound.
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
