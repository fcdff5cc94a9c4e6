/*
 * Pairs a fixed header title with a selection flag; the flag changes through setSelected or
 * through direct package-level access to the field.
 */
package com.valvotec.main;

/**
 * Group header row of the assign-telemetry list.
 */
public class GroupHeaderData {

	private final String title;
	/** Read directly by ExpandableListAdapter's group rows. */
	boolean isSelected;

	public GroupHeaderData(String title, boolean selected) {
		this.title = title;
		this.isSelected = selected;
	}

	public String getTitle() {
		return title;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean selected) {
		this.isSelected = selected;
	}
}
