/*
 * Dialog form of the sort-field list. onCreateDialog inflates the layout through getContentView
 * and fills it with one row per entry of the "<name>_sortby" preference. It wires the same host
 * callbacks as SortingFragment and dismisses the dialog after each one. getSetting reads the
 * preference directly, and onStart and onStop keep a shared visibility count.
 */
package com.valvotec.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SortingFragmentTablet extends DialogFragment{
	EntryFragment.OnEntrySelectedListener	entrySelectedListener;	
	DashBoardFragment.OnDashBoardClick		dashBoardClick;
	ArrayList<String> list = new ArrayList<String>();
	Dialog dialog;
	String [] sortByList;
	String [] listData;
	String activity						=	"";
	View view							=	null;
	/**
	 * Returns a new instance without arguments. The caller must set arguments holding "activity"
	 * before the dialog is created, since onCreateDialog reads them.
	 */
	public SortingFragmentTablet newInstace(){
		return new SortingFragmentTablet();
	}
	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		dashBoardClick			=	(DashBoardFragment.OnDashBoardClick) a;
		entrySelectedListener	=	(EntryFragment.OnEntrySelectedListener)a;
	}
	
  
  @Override  
  public Dialog onCreateDialog(Bundle savedInstanceState) {  
     AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  
  
     // getContentView must run first, because it assigns the view field that every lookup below
     // uses.
     builder.setView(getContentView());
    
     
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
					String fieldName	=	((TextView)c.findViewById(R.id.rowTextView)).getText().toString();
					entrySelectedListener.sortingType(activity, fieldName);
					// dialog is assigned only after this wiring, but clicks can only arrive after
					// the dialog is created, so it is set by then.
					dialog.dismiss();
					
				}
			});
			tl.addView(customView);			
		}
		
		view.findViewById(R.id.sortback).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dashBoardClick.getEntries(activity);
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.editbtn).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				entrySelectedListener.dragNDropView(activity, sortByList);
				dialog.dismiss();
			}
		});
		
		dialog = builder.create();
     return dialog; 
  }
  
  public View getContentView(){
	  view			= 	getActivity().getLayoutInflater().inflate(R.layout.sortlist, null);
	  return view;
  }
  
  /**
   * Reads from the private "IDDLPref" preferences. Any exception, such as the one from a null host
   * activity, is logged and "" is returned, which splits into one blank row.
   */
  public String getSetting(String key, String defval){
		String settings	=	"";
		try{
			SharedPreferences prefs 	= 	getActivity().getSharedPreferences("IDDLPref",Context.MODE_PRIVATE);
			settings					= 	prefs.getString(key, defval);
		}catch(Exception ex){
			ex.printStackTrace();			
		}
		return settings;
	}
	
		
	  /*
	   * Counts the dialog as visible.
	   */
		@Override
		public void onStart() {
			super.onStart();
			Log.d("onStart ", "called");
				GlobalData.appvisibility++;
		}

  /*
   * Counts the dialog as no longer visible.
   */
  @Override
	public void onStop() {
		super.onStop();
		Log.d("onstop", "called");
		GlobalData.appvisibility--;

	}
}
