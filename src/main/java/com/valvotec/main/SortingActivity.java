/*
 * Shows the sort fields saved for one screen, named by the "activity" extra, as rows the user can
 * tap. A row opens SortingTypeActivity for that field, doneButton returns to MainFragmentActivity,
 * and getEditSortType opens DragNDropListActivity. Each outgoing Intent carries the screen name,
 * so the next screen reads the same "<name>_sortby" setting.
 */
package com.valvotec.main;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valvotec.util.CommonActivity;

import java.util.ArrayList;
import java.util.List;

public class SortingActivity extends CommonActivity{
	ArrayList<String> list = new ArrayList<String>();
	ListAdapter listAdapter;
	String [] sortByList;
	String [] listData;
	String activity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sortlist);		
		activity	=	getIntent().getStringExtra("activity");
		((TextView)findViewById(R.id.tabname)).setText("Sorting "+activity);
		((TextView)findViewById(R.id.sortback)).setText(activity);	
		// Entries look like "Due_Date DESC". An empty setting still splits into one empty string,
		// so it gives one blank row.
		sortByList		=	getSetting(activity+"_sortby", "").split(",");
		TableLayout tl		=	(TableLayout)findViewById(R.id.dynamicsorting);
		tl.removeAllViews();		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for(int i=0;i<sortByList.length;i++){
			View v					=	inflater.inflate(R.layout.sortitems, null);
			final LinearLayout item	=	(LinearLayout)v.findViewById(R.id.item);
			TextView tv				=	((TextView)v.findViewById(R.id.rowTextView));
			// The label for "Due_Date DESC" is "Due Date ", with a trailing space. That label is
			// what a tap sends on as the field.
			tv.setText(sortByList[i].replace("_", " ").replace("DESC", "").replace("ASC", ""));
			item.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View c) {							
					TextView tv			=	((TextView)c.findViewById(R.id.rowTextView));

					Intent sortType		=	new Intent(getApplicationContext(), SortingTypeActivity.class);
					sortType.putExtra("field", tv.getText());
					sortType.putExtra("activity", activity);
					sortType.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					startActivity(sortType);
					// Finishing here, with CLEAR_TOP on the new Intent, keeps only one sorting
					// screen on the stack. SortingTypeActivity.onBack recreates this one.
					finish();
					
				}
			});
			tl.addView(v);			
		}	
	
		
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		exitAppAnimate();
	}
	
	/**
	 * Only the entry at index 1 of the running-task list is checked. When its base activity's
	 * short name contains this package name, synchronization is force-stopped.
	 */
	private void exitAppAnimate() {

    	ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);

        for (int c = 0; c < taskInfo.size(); c++) {

             if (c == 1) {

                String className = taskInfo.get(c).baseActivity.toShortString();

                if (className.indexOf(getPackageName()) > -1) {
                	
                	SynchronizationComponent.getInstance().forceStopSynchronization();
                        Log.i("SERVICE", "Services stopped");
                }

            }
        }
    }
	
	public void doneButton(View v){				
		Intent mainIntent		=	new Intent(getApplicationContext(), MainFragmentActivity.class);
		Bundle bundle			=	new Bundle();
		bundle.putString("sortActivity", activity);
		bundle.putString("more", "sort");
		mainIntent.putExtras(bundle);
		mainIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity(mainIntent);
		finish();
	}	
	
	/**
	 * This handler does not finish, so this screen stays beneath the editor.
	 */
	public void getEditSortType(View v){	
		Intent editSortType		=	new Intent(getApplicationContext(), DragNDropListActivity.class);
		editSortType.putExtra("activity", activity);
		editSortType.putExtra("LIST", sortByList);
		editSortType.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity(editSortType);
		
	}
	
	/**
	 * Back does nothing here, so the user leaves through the handler methods or a row tap.
	 */
	@Override
    public void onBackPressed() {
    }
	
}
