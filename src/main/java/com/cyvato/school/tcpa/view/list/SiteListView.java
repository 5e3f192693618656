/*
 * Wraps a ListView of sites. Each WebDAVSite becomes a map in list, and a SimpleAdapter shows that
 * map as an icon and a display name. The load, add, update and remove methods only change list,
 * and the screen shows the change once refreshSiteList notifies the adapter. So call
 * refreshSiteList after a batch of edits.
 */
package com.cyvato.school.tcpa.view.list;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.environment.Item;
import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.service.WebDAVSite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SiteListView {

	private ArrayList<HashMap<String, Object>> list;
	private ListView view = null;
	private SimpleAdapter listAdapter;

	public SiteListView(Context context, ListView view) {
		this.view = view;
		this.list = new ArrayList<HashMap<String, Object>>();
		this.listAdapter = getListViewAdapter(context);
		this.view.setAdapter(this.listAdapter);
		setListAnimation(context);
	}

	private void setListAnimation(Context context) {
		LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context,
				R.anim.layout_anim);
		this.view.setLayoutAnimation(controller);
	}

	private SimpleAdapter getListViewAdapter(Context context) {
		// Item.SiteList.ITEMS supplies the map keys that are bound, in order, to SiteImage and
		// SiteDisplayName.
		return  new SimpleAdapter(context, list, R.layout.site_listitem, Item.SiteList.ITEMS, new int[] {
				R.id.SiteImage, R.id.SiteDisplayName });
	}

	public void loadList(List<WebDAVSite> sites) {
		// Clears first, so list ends up matching sites instead of growing with each load.
		list.clear();
		for (WebDAVSite site : sites) {
			list.add(convertSiteToMap(site));
		}
	}

	private HashMap<String, Object> convertSiteToMap(WebDAVSite site) {
		HashMap<String , Object> map = new HashMap<String, Object>();
		// The map holds every site field, not just the two shown, so getSiteByIndex can hand them
		// all back. The display name is stored under PhoneNum.
		map.put("Id", site.getId());
		map.put("SiteTypeIconRes", getSiteIconRes(site.getType()));
		map.put("SiteType", site.getType());
		map.put("PhoneNum", site.getDisplayName());
		map.put("Url", site.getUrl());
		map.put("Username", site.getUsername());
		map.put("Password", site.getPassword());
		map.put("Sort", site.getListSortType().toInt());
		map.put("Animation", site.getAnimationState());
		return map;
	}

	private int getSiteIconRes(SiteEnum.ServerType type) {
		// Any type other than CYVATO or USER_DEFINE gives 0, so no icon is shown for it.
		int iconRes = 0;
		
		if (type == SiteEnum.ServerType.CYVATO) {
			iconRes = R.drawable.cyvato;
		} else if (type == SiteEnum.ServerType.USER_DEFINE) {
			iconRes = R.drawable.anywebdav;
		}
		
		return iconRes;
	}
	
	public void addSite(WebDAVSite site) {			
		list.add(convertSiteToMap(site));		
	}
	
	/**
	 * index must lie within list, or ArrayList throws IndexOutOfBoundsException; the same holds
	 * for removeSite and getSiteByIndex.
	 */
	public void updateSite(int index, WebDAVSite site)
	{
		list.set(index, convertSiteToMap(site));
	}
	
	public void removeSite(int index){
		list.remove(index);
	}
	
	public void refreshSiteList() {
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns the map held in list itself, so changes made to it show in the row after
	 * refreshSiteList.
	 */
	public HashMap<String, Object> getSiteByIndex(int index){
		return list.get(index);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.view.setOnItemClickListener(listener);
	}
	
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		this.view.setOnItemLongClickListener(listener);
	}
	

}
