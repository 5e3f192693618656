/*
 * Backs a two-level list of groups and their children, where each row has a check box that toggles
 * a shared flag on the model item. Built rows are cached per position in gHolderMaps and
 * cHolderMaps, and the cached row is returned whatever convertView is passed in. Check box clicks
 * flip the model flag, then update the static collections in GroupShareSelect (gis holds group
 * ids, ais holds accounts), then call notifyDataSetChanged. That call reaches observers through
 * the adapter's own DataSetObservable. Child rows also show an avatar decoded from a path in
 * GroupShareSelect.groupInfo, downsampled by computeSampleSize.
 */
package com.cyvato.school.tcpa.view.list;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvato.school.tcpa.GroupShareSelect;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.util.FileUtils;
import com.cyvato.school.tcpa.widget.ExpandListChild;
import com.cyvato.school.tcpa.widget.ExpandListGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ExpandListAdapter extends BaseExpandableListAdapter {

	/**
	 * The constructor stores the caller's list itself, so edits the caller makes to it are seen on
	 * the next getView or count call.
	 */
	private ArrayList<ExpandListGroup> groups;
  	private static Bitmap bm;
	private Context context;
	private String tag = "ExpandListAdapter";
	
	/**
	 * One holder per group position; once a position has an entry, getGroupView returns that
	 * holder's root view instead of building a new one.
	 */
	HashMap<Integer,GroupViewHolder> gHolderMaps=new HashMap<Integer,GroupViewHolder>();
	/**
	 * Keyed by group position, then child position, so a child row is cached only under the group
	 * it was built for.
	 */
	HashMap<Integer, HashMap<Integer, ChildViewHolder>> cHolderMaps=new HashMap<Integer, HashMap<Integer, ChildViewHolder>>();
	
	/**
	 * Registration and notification are routed through this observable, so observers added by the
	 * list view receive the notifyDataSetChanged calls made by the click listeners below.
	 */
	private final DataSetObservable mDataSetObservable = new DataSetObservable();
	
	
	boolean shared = false;
	
	public ExpandListAdapter(Context context, ArrayList<ExpandListGroup> groups) {
		this.context = context;
		this.groups = groups;
		
		gHolderMaps = new HashMap<Integer,GroupViewHolder>();
		cHolderMaps = new HashMap<Integer, HashMap<Integer, ChildViewHolder>>();
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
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

	@Override
	public ExpandListChild getChild(int groupPosition, int childPosition) {
		ExpandListGroup group = groups.get(groupPosition);
		ExpandListChild child = group.getChildItem(childPosition);
		return null;
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getChildrenCount();
	}
	
	@Override
	public ExpandListGroup getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}
	
	@Override
	public int getGroupCount() {
		return groups.size();
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
							ViewGroup parent) {
		View rowView = convertView;
		
		// A new row is built when there is no recycled view or no holder for this position;
		// otherwise the cached row is reused, so its text and initial check state are the ones set
		// when it was built.
		if((rowView == null) || !gHolderMaps.containsKey(groupPosition) ) {			
			ExpandListGroup group = getGroup(groupPosition);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.expandlist_group_item, null);
			//holder
			final GroupViewHolder gHolderTemp = new GroupViewHolder();
			
			gHolderTemp.rootView = rowView;
			
			gHolderTemp.tv = (TextView) rowView
					.findViewById(R.id.tvGroup);
			gHolderTemp.tv.setText(group.getName());
			
			gHolderTemp.checkBox = (CheckBox) rowView
					.findViewById(R.id.cbGroup);
			gHolderTemp.checkBox.setChecked(group.isShared());
			
			
			//arrow add for check box expand indicator
			gHolderTemp.ivArrow = (ImageView) rowView
					.findViewById(R.id.ivArrowIndicator);
			
			//if shared, trace the group id
			gHolderTemp.checkBox.setOnClickListener(new Group_CheckBox_Click(groupPosition));
			if(gHolderMaps.containsKey(groupPosition)){
				gHolderMaps.remove(groupPosition);
			}
			//record the group view holder
			gHolderMaps.put(groupPosition, gHolderTemp);
		}
		
		// Runs for new and cached rows alike, so the arrow always follows the current isExpanded
		// value.
		setArrow(groupPosition,isExpanded);
		return gHolderMaps.get(groupPosition).rootView;
	}
	
			
	/**
	 * Does nothing when the position has no holder yet or the layout has no arrow view; otherwise
	 * shows the down arrow when expanded and the right arrow when collapsed.
	 */
	public void setArrow(int groupPosition,boolean isExpand){
		
		if(gHolderMaps.get(groupPosition)!=null)
		{
			if(gHolderMaps.get(groupPosition).ivArrow!=null){
				if(isExpand){
					gHolderMaps.get(groupPosition).ivArrow.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.init_down_arrow_select));
					Log.i(tag,groupPosition+"isExpand arrow");
				}
				else{
					gHolderMaps.get(groupPosition).ivArrow.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.init_right_arrow_select));				
				}
			}
		}
	}
		
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		ExpandListGroup group = groups.get(groupPosition);
		ChildViewHolder cHolderTemp = null;
		ExpandListChild child = group.getChildItem(childPosition);
		
		// Same caching rule as groups: build only when there is no recycled view or no holder
		// stored for this group and child pair.
		if(rowView == null || !cHolderMaps.containsKey(groupPosition) 
				|| !cHolderMaps.get(groupPosition).containsKey(childPosition) ) {
			
			Log.i(tag, "groupPosition: "+ groupPosition + " childPosition: "+childPosition 
					+ "isLastChild? "+isLastChild + " nickname: " + child.getName());
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.expandlist_child_item, null);
			
			//holder
			cHolderTemp = new ChildViewHolder();
			//record root view
			cHolderTemp.rootView = rowView;	
			
			//set text
			cHolderTemp.tv = (TextView) cHolderTemp.rootView.findViewById(R.id.tvChild);
			cHolderTemp.tv.setText(child.getName());
			
			cHolderTemp.checkBox = (CheckBox) cHolderTemp.rootView.findViewById(R.id.cbChild);
			//set the checkbox states
			cHolderTemp.checkBox.setChecked(child.isShared());
			cHolderTemp.checkBox.setOnClickListener(new Child_CheckBox_Click(groupPosition,childPosition));
			

			cHolderTemp.imageView = (ImageView) cHolderTemp.rootView.findViewById(R.id.ivChild);			

			// A one-entry map merged into the group's existing map, or stored as that map when the
			// group has none yet.
			HashMap<Integer,ChildViewHolder> childPostionTemp = new HashMap<Integer,ChildViewHolder>();
			childPostionTemp.put(childPosition, cHolderTemp);
			
			//avoid the repeated child for one group
			if(cHolderMaps.containsKey(groupPosition)){
				if(cHolderMaps.get(groupPosition).containsKey(childPosition)){
					cHolderMaps.get(groupPosition).remove(childPosition);
				}
				
			}
			if(cHolderMaps.containsKey(groupPosition)){
				cHolderMaps.get(groupPosition).putAll(childPostionTemp);
			}else{
				cHolderMaps.put(groupPosition, childPostionTemp);
			}

		}
		
		// The avatar is reloaded on every call, for cached and new rows alike.
		String avatar_filepath = "";
		
		// groupInfo is indexed by group, then child, and each entry is a map holding
		// "avatar_path"; when groupInfo is empty the path stays empty and no image is set.
		if(GroupShareSelect.groupInfo.size()>0) 
		{
			avatar_filepath = GroupShareSelect.groupInfo.get(groupPosition).get(childPosition).get("avatar_path").toString();
		}
		
		
		if(!avatar_filepath.equals("")){
			String owner = child.getName();
			Log.i(tag, childPosition + " avatar path: "+avatar_filepath);
			File avatar = new File(avatar_filepath);
			Log.i(tag, childPosition +  " owner: "+owner);
			Log.i(tag, childPosition+" start bitmap!");
			BitmapFactory.Options opts=new BitmapFactory.Options();
			//decode only the bounds first to pick a sample size
			opts.inJustDecodeBounds=true;
			BitmapFactory.decodeFile(avatar_filepath, opts);
			// maxNumOfPixels 10000 with minSideLength -1 caps only the pixel count. For a 400x300
			// image, sqrt(120000/10000) is about 3.46, so ceil gives 4; 4 is already a power of
			// two, so the decode comes out at 100x75, or 7500 pixels.
			opts.inSampleSize = computeSampleSize(opts, -1, 10000);
			
			opts.inJustDecodeBounds = false;
			// Decoding happens only for an existing, non-empty file whose extension equals "jpg"
			// exactly; otherwise the image view is left as it was.
			if(avatar.exists() && avatar.length()!= 0 && FileUtils.getExtension(avatar_filepath).equals("jpg")){
				//ifThe image is too big
				try{
					bm = BitmapFactory.decodeFile(avatar_filepath, opts);
					setImageBitmap(cHolderMaps.get(groupPosition).get(childPosition).imageView, bm);
					Log.i(tag, childPosition+" setViewImage owner");
				}catch(OutOfMemoryError e){
					e.printStackTrace();
				}
			}

		}

		return cHolderMaps.get(groupPosition).get(childPosition).rootView;
	}

	public boolean getSharedStaute(){
		return shared;
	}
	
	//for avatar setting
	public static int computeSampleSize(BitmapFactory.Options options,
	        int minSideLength, int maxNumOfPixels) {
	    int initialSize = computeInitialSampleSize(options, minSideLength,
	            maxNumOfPixels);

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
	
	public void setImageBitmap(ImageView v, Bitmap bm) {
		v.setImageBitmap(bm);
	}
	
	//for avatar
	private static int computeInitialSampleSize(BitmapFactory.Options options,
	        int minSideLength, int maxNumOfPixels) {
	    // lowerBound is the smallest factor that keeps w*h/factor² within maxNumOfPixels;
	    // upperBound is the largest factor that keeps both sides at least minSideLength, or 128
	    // when that is -1. Example with minSideLength 50 on 400x300: min(floor(8), floor(6)) gives
	    // 6.
	    double w = options.outWidth;
	    double h = options.outHeight; 
	    int lowerBound = (maxNumOfPixels == -1) ? 1 :
	            (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
	    int upperBound = (minSideLength == -1) ? 128 :
	            (int) Math.min(Math.floor(w / minSideLength),
	            Math.floor(h / minSideLength));
	    // When the pixel cap needs more shrinking than the side limit allows, the pixel cap wins.
	    if (upperBound < lowerBound) {
	        // return the larger one when there is no overlapping zone.
	        return lowerBound;
	    }
	    if ((maxNumOfPixels == -1) &&
	            (minSideLength == -1)) { 
	        return 1;
	    } else if (minSideLength == -1) {
	        return lowerBound;
	    } else {
	        return upperBound;
	    }
	}
	
	
	
	/**
	 * Flips the child's shared flag, then adds its account to ais when now shared, or removes it
	 * when not.
	 */
	class Child_CheckBox_Click implements View.OnClickListener {

		private int groupPosition;
		private int childPosition;

		Child_CheckBox_Click(int groupPosition,int childPosition) {
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
		}

		@Override
		public void onClick(View v) {
			groups.get(groupPosition).getChildItem(childPosition).setShared(!groups.get(groupPosition).getChildItem(childPosition).isShared());
			// extract the account of the clicked contact
			String ACCOUNT = GroupShareSelect.contactsInGroup.get(childPosition).get("ACCOUNT").toString();
			
			if(groups.get(groupPosition).getChildItem(childPosition).isShared()){
				GroupShareSelect.ais.add(ACCOUNT);
				
			}
			
			else{
				GroupShareSelect.ais.remove(ACCOUNT);
			}
				
			// Records on the shared GroupShareSelect instance that a child box was clicked.
			GroupShareSelect.gss.hasClickCB = true;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Toggles the group's shared flag and keeps gis holding this group's id exactly when the group
	 * is shared; the contains checks stop duplicate adds.
	 */
	class Group_CheckBox_Click implements View.OnClickListener {

		private int groupPosition;

		Group_CheckBox_Click(int groupPosition) {
			this.groupPosition = groupPosition;
		}
		
		/*
		 * trace the ids of the shared groups
		 */
		@Override
		public void onClick(View v) {
			groups.get(groupPosition).toggle();
			// The group id is taken from group_id_list at the same index as the group position.
			String groupID = GroupShareSelect.group_id_list.get(groupPosition);
			Log.i(tag, "groupPosition " + groupPosition + " :" + groups.get(groupPosition).isShared());
			if(groups.get(groupPosition).isShared()){
				Log.i(tag, "add group: " + groupID);
				if(!GroupShareSelect.gis.contains(groupID)){
					GroupShareSelect.gis.add(groupID);
				}
			}
			else{
				Log.i(tag, "remove group: " + groupID);
				if(GroupShareSelect.gis.contains(groupID)){
					GroupShareSelect.gis.remove(groupID);
				}
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows cannot be selected; choices are made only through their check boxes.
		return false;
	}
	
	
	//for Child CheckBox setting
	public void setChildViewCheckBox(View view,boolean isShared){
		if(view != null){
			CheckBox contactShare = (CheckBox) view.findViewById(R.id.cbChild);
			contactShare.setChecked(isShared);
		}
	}
	
	public void setChildViewCheckBox(CheckBox cb,boolean isShared){
		if(cb!=null){
			cb.setChecked(isShared);
		}
	}
	
	//for group button
	public void setGroupViewCheckBox(View view,boolean isShared){
		if(view != null){
			CheckBox contactShare = (CheckBox) view.findViewById(R.id.cbGroup);
			contactShare.setChecked(isShared);
		}
	}
	
	public void setGroupViewCheckBox(CheckBox cb,boolean isShared){
		if(cb!=null){
			cb.setChecked(isShared);
		}
	}
	
	/**
	 * View Holder for Store the info(Group and Child) using the HashMap<Integer,Object>
	 */
	
	static class GroupViewHolder{
		View rootView;
		TextView tv;
		CheckBox checkBox;
		ImageView ivArrow;		
	}
	
	/**
	 * Cached views of one child row, stored in cHolderMaps.
	 */
	static class ChildViewHolder{
		View rootView;
		TextView tv;
		CheckBox checkBox;
		ImageView imageView;
	}

}
