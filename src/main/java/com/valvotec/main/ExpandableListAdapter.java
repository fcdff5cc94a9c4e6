/*
 * Backs an expandable list of groups with checkbox rows and keeps group and child selection in
 * step. Groups come from the header list by position. Each group's children are looked up in the
 * map by that group's title, so every title needs a map entry. Ticking a child recomputes its
 * group's box from all of the group's children. Ticking a group box copies its state to every
 * child. Both paths then call notifyDataSetChanged, so the list redraws from the updated data
 * objects, which getChildData hands out.
 */
package com.valvotec.main;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private Context _context;
	private List<GroupHeaderData> _listDataHeader;
	/**
	 * Child lists are keyed by group title, not position, so two groups with the same title would
	 * share one child list.
	 */
	private HashMap<String, List<ChildItemData>> _listDataChild;

	public ExpandableListAdapter(Context context,List<GroupHeaderData> listDataHeader,
			HashMap<String, List<ChildItemData>> listChildData) {

		this._context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Resolves the group by position, then its children by that group's title; it requires a
		// map entry for that title.
		return this._listDataChild.get(this._listDataHeader.get(groupPosition).getTitle()).get(childPosititon);
				
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, and hasStableIds returns false, so the list does not count on
		// ids surviving data changes.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPos, final int childPos,
			boolean isLastChild, View convertView, ViewGroup parent) {

		final ChildHolder childHolder;
		final ChildItemData childItem = (ChildItemData) getChild(groupPos, childPos);
		String childText = childItem.getItemName();

		// Only a fresh row is inflated and searched with findViewById; a recycled row carries its
		// holder in the view tag.
		if (convertView == null) {

			LayoutInflater infalInflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = infalInflater.inflate(R.layout.list_item, null);
			childHolder = new ChildHolder();
			childHolder.lblListItem = (TextView) convertView
					.findViewById(R.id.lblListItem);
			childHolder.itemSelect = (CheckBox) convertView
					.findViewById(R.id.lblListItemCheckbox);
			convertView.setTag(childHolder);

		} else {
			childHolder = (ChildHolder) convertView.getTag();
		}

		// Box state and text are set on every bind, because a recycled row still shows whatever
		// item it displayed last.
		childHolder.itemSelect.setChecked(childItem.isSelected());
		childHolder.lblListItem.setText(childText);
		
		// A new listener is set on each bind so that the captured childItem and groupPos match the
		// item now shown, not the row's previous item.
		childHolder.itemSelect.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				// Read after the click has toggled the box, so this is the new state.
				boolean isSelected = childHolder.itemSelect.isChecked();
				childItem.setSelected(isSelected);
				GroupHeaderData groupHeadData = (GroupHeaderData) getGroup(groupPos);
				List<ChildItemData> groupList = _listDataChild.get(groupHeadData.getTitle());
				// the group is checked only when all of its children are
				boolean isAllSelected = true;
				// Example: with three children and one unticked, the loop breaks at that child and
				// the group is unticked. Ticking it makes all three selected and the group ticked.
				// An empty list leaves isAllSelected true.
				for(ChildItemData childData: groupList){
					if(!childData.isSelected()){
						isAllSelected = false;
						break;
					}
				}
				groupHeadData.setSelected(isAllSelected);
				notifyDataSetChanged();				
			}
		});

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this._listDataChild.get(this._listDataHeader.get(groupPosition).getTitle()).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this._listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this._listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPos, boolean isExpanded, View convertView, ViewGroup parent) {

		final GroupHolder groupHolder;
		
		GroupHeaderData groupData = (GroupHeaderData) getGroup(groupPos);		
		String headerTitle = groupData.getTitle();
		
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = infalInflater.inflate(R.layout.list_group, null);
			groupHolder = new GroupHolder();

			groupHolder.lblListHeader = (TextView) convertView
					.findViewById(R.id.lblListHeader);
			groupHolder.selectAll = (CheckBox) convertView
					.findViewById(R.id.lblListHeaderCheckbox);
			groupHolder.groupIndicator = (ImageView) convertView
					.findViewById(R.id.groupIndicator);
			convertView.setTag(groupHolder);

		} else{
			groupHolder = (GroupHolder) convertView.getTag();
		}

		groupHolder.selectAll.setChecked(groupData.isSelected);
		groupHolder.lblListHeader.setText(headerTitle);
		groupHolder.lblListHeader.setTypeface(null, Typeface.BOLD);
		// The arrow points up while the group is open and down while it is collapsed.
		if(isExpanded){
			groupHolder.groupIndicator.setBackgroundResource(R.drawable.arrow_up);
		}else {
			groupHolder.groupIndicator.setBackgroundResource(R.drawable.arrow_down);
		}
		
		groupHolder.selectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Group state cascades down: every child takes the new value, overwriting
				// individual choices.
				boolean isSelected = groupHolder.selectAll.isChecked();
				GroupHeaderData groupData = (GroupHeaderData) getGroup(groupPos);
				groupData.setSelected(isSelected);
				List<ChildItemData> groupChildList = _listDataChild.get(groupData.getTitle());
				for(ChildItemData childData: groupChildList){
					childData.setSelected(isSelected);
				}
				notifyDataSetChanged();
			}
		});
		
		return convertView;
	}
	
	/**
	 * Returns the field itself, so callers see the selections made through the checkboxes.
	 */
	public HashMap<String, List<ChildItemData>> getChildData(){
		return this._listDataChild;		
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	static class GroupHolder{
		TextView lblListHeader;
		CheckBox selectAll;
		ImageView groupIndicator;
	}
	
	static class ChildHolder{
		TextView lblListItem;
		CheckBox itemSelect;
	}

}
