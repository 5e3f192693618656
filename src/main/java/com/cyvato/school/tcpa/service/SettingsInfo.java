/*
 * Holds one site's list sort order and animation switch. The set methods change only memory, and
 * setSortType also tells FileInfoListComparator. The update methods also write to the database,
 * and they act only when the new value differs from the current one.
 */
package com.cyvato.school.tcpa.service;

import com.cyvato.school.tcpa.environment.SiteEnum;
import com.cyvato.school.tcpa.service.db.DataBaseHelper;

public class SettingsInfo {
	private SiteEnum.ListSortType sortType = null;

	private boolean animationState;

	private String mSiteId = "";

	/**
	 * Defaults are sort by name and animation on, until a set or update call changes them.
	 */
	public SettingsInfo(String aSiteId) {
		mSiteId = aSiteId;
		sortType = SiteEnum.ListSortType.BY_NAME;
		animationState = true;
	}

	public void setSortType(int aSortType) {
		sortType = SiteEnum.toSortType(aSortType);
		FileInfoListComparator.setSort(sortType);
	}

	public SiteEnum.ListSortType getSortType() {
		return sortType;
	}

	public void updateSortType(SiteEnum.ListSortType type) {
		// An unchanged value skips both the database write and the comparator update.
		if (sortType != type) {
			sortType = type;

			DataBaseHelper db = DataBaseHelper.getInstance();
			db.updateSortType(mSiteId, type.toInt());

			FileInfoListComparator.setSort(type);
		}
	}

	public void setAnimationState(boolean state) {
		animationState = state;
	}

	public boolean getAnimationState() {
		return animationState;
	}

	public void updateAnimationState(boolean state) {
		if (state != animationState) {
			animationState = state;

			DataBaseHelper db = DataBaseHelper.getInstance();
			db.updateAnimationState(mSiteId, state);
		}
	}
}
