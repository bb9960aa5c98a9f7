/*
 * Plain data holder with one getter and setter per field and no checks. Until set, name stays
 * null, itemId 0 and hasSub false.
 */
package org.norraren.android.snapshop.beans;

/**
 * One row of a selection list: the item's id and name, and whether it has a "sub" level.
 */
public class MultiSelectionBean {

	private int itemId;
	private String name;
	private boolean hasSub;

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isHasSub() {
		return hasSub;
	}

	public void setHasSub(boolean hasSub) {
		this.hasSub = hasSub;
	}
}
