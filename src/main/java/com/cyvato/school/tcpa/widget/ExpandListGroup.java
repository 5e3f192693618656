package com.cyvato.school.tcpa.widget;

import java.util.ArrayList;

/**
 * A group row of the group-share list: its name, whether the folder is shared with the whole
 * group, and its members.
 */
public class ExpandListGroup {

	private String name = "";

	private boolean shared = false;

	private ArrayList<ExpandListChild> items = new ArrayList<ExpandListChild>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public void toggle() {
		shared = !shared;
	}

	public void setItems(ArrayList<ExpandListChild> items) {
		this.items = items;
	}

	public ExpandListChild getChildItem(int position) {
		return items.get(position);
	}

	public int getChildrenCount() {
		return items.size();
	}
}
