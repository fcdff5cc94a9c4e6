/*
 * Builds the same sort-field rows from the "<name>_sortby" setting as SortingActivity, but hands
 * every action to the host activity instead of starting activities. A row tap calls sortingType
 * with the row label. The back label calls getEntries. The edit button calls dragNDropView with
 * the field order read when the view was built.
 */
package com.valvotec.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valvotec.util.Common;

import java.util.ArrayList;

public class SortingFragment extends Common{
	EntryFragment.OnEntrySelectedListener	entrySelectedListener;	
	DashBoardFragment.OnDashBoardClick		dashBoardClick;
	ArrayList<String> list = new ArrayList<String>();
	String [] sortByList;
	String [] listData;
	String activity						=	"";
	View view							=	null;
	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		// The host must implement both listener interfaces, or these casts throw
		// ClassCastException when the fragment attaches.
		dashBoardClick			=	(DashBoardFragment.OnDashBoardClick) a;
		entrySelectedListener	=	(EntryFragment.OnEntrySelectedListener)a;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {	
		view			= 	inflater.inflate(R.layout.sortlist, container, false);
		// Requires an arguments Bundle holding "activity"; without any arguments this call fails.
		activity		=	getArguments().getString("activity");
		
		((TextView)view.findViewById(R.id.tabname)).setText("Sorting "+activity);
		((TextView)view.findViewById(R.id.sortback)).setText(activity);	
		sortByList		=	getSetting(activity+"_sortby", "").split(",");
		TableLayout tl		=	(TableLayout)view.findViewById(R.id.dynamicsorting);
		tl.removeAllViews();
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		for(int i=0;i<sortByList.length;i++){
			View customView					=	layoutInflater.inflate(R.layout.sortitems, null);
			final LinearLayout item	=	(LinearLayout)customView.findViewById(R.id.item);
			TextView tv				=	((TextView)customView.findViewById(R.id.rowTextView));
			tv.setText(sortByList[i].replace("_", " ").replace("DESC", "").replace("ASC", ""));
			item.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View c) {
					// The label keeps the trailing space left after ASC or DESC is stripped, e.g.
					// "Due Date ", and the host receives it as is.
					String fieldName	=	((TextView)c.findViewById(R.id.rowTextView)).getText().toString();
					entrySelectedListener.sortingType(activity, fieldName);
					
				}
			});
			tl.addView(customView);			
		}
		
		
		view.findViewById(R.id.sortback).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dashBoardClick.getEntries(activity);
			}
		});
		view.findViewById(R.id.editbtn).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				entrySelectedListener.dragNDropView(activity, sortByList);
			}
		});
		return view;
	}
}
