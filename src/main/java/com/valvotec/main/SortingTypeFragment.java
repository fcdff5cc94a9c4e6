/*
 * Fragment form of the direction picker. It reads the screen name from the "activity" argument and
 * the field from "sort-by". It highlights ascending unless the matching entry of the
 * "<name>_sortby" setting contains DESC. When a button is tapped, it saves the whole list with
 * that entry rewritten. The back label hands control to the host through sorting().
 */
package com.valvotec.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valvotec.util.Common;

import java.util.ArrayList;

public class SortingTypeFragment extends Common{
	String fieldName;
	Button ascending,descending;
	String [] sortByList;	
	String [] listData;
	EntryFragment.OnEntrySelectedListener	entrySelectedListener;	
	ArrayList<String> list = new ArrayList<String>();	
	String activity							=	"";
	String updateList						=	"";
	View view								=	null;
	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);		
		// The host must implement OnEntrySelectedListener, or this cast throws ClassCastException.
		entrySelectedListener	=	(EntryFragment.OnEntrySelectedListener)a;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {						
		view						= 	inflater.inflate(R.layout.sortingtype, container, false);
		
		Bundle bundle				=	getArguments();
		 
		 activity				=	bundle.getString("activity");
		 // The field is used as given. Matching replaces underscores with spaces and trims, so
		 // "Due_Date", "Due Date" and "Due Date " all match the entry "Due_Date DESC".
		 fieldName				=	bundle.getString("sort-by");
		
		ascending				=	(Button)view.findViewById(R.id.ascending);
		descending				=	(Button)view.findViewById(R.id.descending);
	
		((TextView)view.findViewById(R.id.typebackbtn)).setText(activity);		
		((TextView)view.findViewById(R.id.textviewlevel)).setText(fieldName.replace("_", " "));
		
		sortByList	=	  getSetting(activity+"_sortby", "").split(",");		
	
		ascending.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.round_button_navbar_hover));
		descending.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.round_button_navbar));
		
		// The highlight only switches for a matching DESC entry; with no match, ascending stays
		// highlighted.
		for(int i=0;i<sortByList.length;i++){
			String orginalFieldName		=	sortByList[i].replace("_", " ").replace("DESC", "").replace("ASC", "");
			if(fieldName.replace("_", " ").trim().equals(orginalFieldName.trim())){
				if(sortByList[i].contains("DESC")){;
					ascending.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.round_button_navbar));
					descending.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.round_button_navbar_hover));
				}
			}	
		}
		
		// Each tap rebuilds the string from the array read when the view was made. Matching
		// entries become "Field_Name ASC" and the others are copied, so "Name DESC,Due_Date DESC"
		// with field "Due_Date" saves "Name DESC,Due_Date ASC".
		ascending.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {				
				updateList	=	"";
				ascending.setBackgroundDrawable(SortingTypeFragment.this.getResources().getDrawable(R.drawable.round_button_navbar_hover));
				descending.setBackgroundDrawable(SortingTypeFragment.this.getResources().getDrawable(R.drawable.round_button_navbar));				
				for(int i=0;i<sortByList.length;i++){
					String orginalFieldName		=	sortByList[i].replace("_", " ").replace("DESC", "").replace("ASC", "");
					if(fieldName.replace("_", " ").trim().equals(orginalFieldName.trim())){
						updateList			=	updateList+orginalFieldName.trim().replace(" ", "_")+" "+"ASC"+","; 
					}else{
						updateList			=	updateList+sortByList[i]+",";
					}		
				}
				
				updateList					=	updateList.substring(0, updateList.length()-1);			
				setSetting(activity+"_sortby",updateList);
			}
		});
		
		descending.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {				
				updateList	=	"";
				ascending.setBackgroundDrawable(SortingTypeFragment.this.getResources().getDrawable(R.drawable.round_button_navbar));
				descending.setBackgroundDrawable(SortingTypeFragment.this.getResources().getDrawable(R.drawable.round_button_navbar_hover));				
				for(int i=0;i<sortByList.length;i++){
					String orginalFieldName		=	sortByList[i].replace("_", " ").replace("DESC", "").replace("ASC", "");
					if(fieldName.replace("_", " ").trim().equals(orginalFieldName.trim())){
						updateList			=	updateList+orginalFieldName.trim().replace(" ", "_")+" "+"DESC"+","; 
					}else{
						updateList			=	updateList+sortByList[i]+",";
					}		
				}
				
				// Strips the comma the loop leaves after the last entry.
				updateList			=	updateList.substring(0, updateList.length()-1);
				setSetting(activity+"_sortby",updateList);
			}
		});		
		
		// Returns to the field list through the host. Nothing is saved here, since each button tap
		// saves at once.
		view.findViewById(R.id.typebackbtn).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				entrySelectedListener.sorting(activity);
			}
		});		
		return view;
		
		
		
	}

	
}
