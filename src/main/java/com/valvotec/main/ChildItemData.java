/*
 * Holds one device row. The id, name and sub-line are fixed at construction, and the selected flag
 * is the only value that can change afterwards, through setSelected.
 */
package com.valvotec.main;

/**
 * One selectable telemetry device row of the assign-telemetry list.
 */
public class ChildItemData {

	private final String id;
	private final String itemName;
	private final String subItem;
	private boolean selected;

	public ChildItemData(String id, String itemName, String subItem, boolean selected) {
		this.id = id;
		this.itemName = itemName;
		this.subItem = subItem;
		this.selected = selected;
	}

	public String getId() {
		return id;
	}

	public String getItemName() {
		return itemName;
	}

	public String getSubItem() {
		return subItem;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
