package com.cyvato.school.tcpa.widget;

/**
 * A member row of the group-share list: the contact's name and whether the folder is shared with
 * that contact.
 */
public class ExpandListChild {

	private String name = "";

	private Object tag;

	private boolean shared = false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}
}
