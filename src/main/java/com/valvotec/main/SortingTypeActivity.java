/*
 * Lets the user set one field's sort direction within a screen's saved sort list. onCreate reads
 * the field from the "field" extra and the list from "<name>_sortby". It highlights ascending
 * unless the matching entry contains DESC. Each of the two buttons rewrites that entry with ASC or
 * DESC and saves the whole list again. onBack returns to SortingActivity, and the system back key
 * is ignored.
 */
package com.valvotec.main;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valvotec.util.CommonActivity;

import java.util.List;

public class SortingTypeActivity extends CommonActivity{
	String fieldName;
	Button ascending,descending;
	String [] sortByList;
	TextView tv;
	String activity							=	"";
	String updateList						=	"";
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sortingtype);	
		ascending							=	(Button)findViewById(R.id.ascending);
		descending							=	(Button)findViewById(R.id.descending);
		Intent intent						=	getIntent();		
		// The label "Due Date " becomes "Due_Date_". Matching later turns underscores back into
		// spaces and trims, so the extra underscore does not matter.
		fieldName							=	intent.getStringExtra("field").replace(" ", "_");
		activity							=	intent.getStringExtra("activity");
		
		((TextView)findViewById(R.id.typebackbtn)).setText(activity);		
		((TextView)findViewById(R.id.textviewlevel)).setText(fieldName.replace("_", " "));
		
		sortByList	=	  getSetting(activity+"_sortby", "").split(",");		
	
		// Ascending is highlighted by default, including when no entry matches the field.
		ascending.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.round_button_navbar_hover));
		descending.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.round_button_navbar));
		
		for(int i=0;i<sortByList.length;i++){
			String orginalFieldName		=	sortByList[i].replace("_", " ").replace("DESC", "").replace("ASC", "");
			if(fieldName.replace("_", " ").trim().equals(orginalFieldName.trim())){
				if(sortByList[i].contains("DESC")){;
					ascending.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.round_button_navbar));
					descending.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.round_button_navbar_hover));
				}
			}	
		}
		
		// Rebuilds the list from the array read in onCreate, rewriting each matching entry and
		// copying the rest. Example: "Name ASC,Due_Date DESC" with field "Due_Date_" gives "Name
		// ASC,Due_Date ASC". The array is not refreshed after saving, but repeat taps still give
		// the right result, since only the chosen entry ever changes.
		ascending.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {				
				updateList	=	"";
				ascending.setBackgroundDrawable(SortingTypeActivity.this.getResources().getDrawable(R.drawable.round_button_navbar_hover));
				descending.setBackgroundDrawable(SortingTypeActivity.this.getResources().getDrawable(R.drawable.round_button_navbar));				
				for(int i=0;i<sortByList.length;i++){
					String orginalFieldName		=	sortByList[i].replace("_", " ").replace("DESC", "").replace("ASC", "");
					if(fieldName.replace("_", " ").trim().equals(orginalFieldName.trim())){
						updateList			=	updateList+orginalFieldName.trim().replace(" ", "_")+" "+"ASC"+","; 
					}else{
						updateList			=	updateList+sortByList[i]+",";
					}		
				}
				
				// Drops the comma the loop leaves after the last entry, before saving.
				updateList					=	updateList.substring(0, updateList.length()-1);			
				setSetting(activity+"_sortby",updateList);
			}
		});
		
		descending.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {				
				updateList	=	"";
				ascending.setBackgroundDrawable(SortingTypeActivity.this.getResources().getDrawable(R.drawable.round_button_navbar));
				descending.setBackgroundDrawable(SortingTypeActivity.this.getResources().getDrawable(R.drawable.round_button_navbar_hover));				
				for(int i=0;i<sortByList.length;i++){
					String orginalFieldName		=	sortByList[i].replace("_", " ").replace("DESC", "").replace("ASC", "");
					if(fieldName.replace("_", " ").trim().equals(orginalFieldName.trim())){
						updateList			=	updateList+orginalFieldName.trim().replace(" ", "_")+" "+"DESC"+","; 
					}else{
						updateList			=	updateList+sortByList[i]+",";
					}		
				}
				
				updateList			=	updateList.substring(0, updateList.length()-1);
				setSetting(activity+"_sortby",updateList);
			}
		});		
		
	}
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        exitAppAnimate();
    }

    /**
     * Same check as in SortingActivity: only the running task at index 1 is examined, and
     * synchronization stops when its base activity belongs to this package.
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
	/**
	 * Recreates the field list for the same screen; finishing keeps this screen off the stack.
	 */
	public void onBack(View v){		
		Intent sort			=	new Intent(getApplicationContext(), SortingActivity.class);
		sort.putExtra("activity", activity);
		sort.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );	    	
		startActivity(sort);
		finish();
	}
	
	@Override
    public void onBackPressed() {
    }
}
