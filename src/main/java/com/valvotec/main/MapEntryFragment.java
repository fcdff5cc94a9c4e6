/*
 * Shows, in a dialog, the stored records of one kind named by the "activity" argument, limited to
 * the uuids passed in "uuids", and lets the user open one, start a new one or mark one deleted.
 * onCreateView reads the arguments, sets the title, highlighted tab and button wiring for that
 * kind, then calls getData(date), which starts LoadListData. That task posts its work to the UI
 * thread, where rows become maps in entriesList and are bound through an EntryAdapter. Tapping a
 * row rebuilds the shared fields and fieldsmultimedia lists from attribute_metadata, DefaultFields
 * and the record's attachments JSON, hands them to the host through click.save, and dismisses the
 * dialog. The host activity must implement the four callback interfaces checked in onAttach, and
 * every handler reads and writes the same uuid, fields and fieldsmultimedia members.
 */
package com.valvotec.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CustomAlertDialog;
import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.PermissionUtils;
import com.valvotec.util.ScreenUtil;
import com.valvotec.util.SwipeDetector;
import com.valvotec.util.ToastUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every user action here ends in a call on one of the host callbacks (mCallback, click, fclick, t)
 * rather than in navigation done by the fragment itself.
 */
public class MapEntryFragment extends DialogFragment {
	/**
	 * Replaced by a new adapter on every load; the delete confirmation calls notifyDataSetChanged
	 * on whichever adapter was built last.
	 */
	EntryAdapter adapter;
	/**
	 * Assigned in onAttach by casting the host activity, so it is non-null once the fragment is
	 * attached.
	 */
	EntryFragment.OnEntrySelectedListener mCallback;
	Common.TabClick t;
	Button sortbtn,btn,alldates,backdone;
	ListView listView;
	/**
	 * The record kind; it selects the title and tab, is used directly as the table name in SQL,
	 * and prefixes setting keys such as "<activity>_alldates". It stays "" when there are no
	 * arguments.
	 */
	String activity = "";
	LogEntryFragment.FieldClickInterface click;
	FieldFragment.FieldListener fclick;
	View view = null;
	/**
	 * Holds the failure-count query for one inspection row and is closed as soon as its single
	 * value is read.
	 */
	Cursor curEqp;
	/**
	 * Attribute list for the entry being created or opened. The new button and row taps clear and
	 * refill it, and the contact result overwrites its first four entries in place.
	 */
	private ArrayList<Field> fields = new ArrayList<Field>();
	/**
	 * Attachment list passed along with fields. Opening an existing row clears and refills it,
	 * while the new button, btn1, btn2 and the permission result each append one "Picture"
	 * placeholder to whatever it already holds.
	 */
	private ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	/**
	 * One map per listed row, kept in list order, so the position given to onItemClick indexes
	 * straight into it.
	 */
	ArrayList<HashMap<String, String>> entriesList = new ArrayList<HashMap<String, String>>();
	/**
	 * Passed to every callback as is; nothing in this class adds to it.
	 */
	ArrayList<String> VehicleUUID = new ArrayList<String>();
	 /**
	  * Request code for the contact picker, matched again in onActivityResult.
	  */
	 private final int PICK_CONTACT = 1;
	int index = 0;
	Context context;
	/**
	 * getdatesvalue is the day shown on the alldates button in yyyy-MM-dd form, stepped by
	 * previous/next; datevalue is the date handed to the most recent load, null when all dates are
	 * shown.
	 */
	String getdatesvalue,datevalue;
	IDDLDbAdapter dbAdapter; 
	ApplicationUtil appUtil;
	SwipeDetector swipeDetector;
	/**
	 * Written only while loading IDDLInspection rows when the failure table exists, and copied
	 * into each row's "countFail" entry.
	 */
	int failureCount = 0;
	/**
	 * Delete icon of the most recently clicked row; the confirm handler hides it, so a row must
	 * have been clicked before the confirmation is used.
	 */
	ImageView deleteButton;
	/**
	 * Not assigned in this class, so every Picture placeholder gets the field's default null value
	 * as its type.
	 */
	String exttype;
	public MapEntryFragment()
	{
		
	}
	/**
	 * Increments GlobalData.appvisibility; onStop decrements it, so the counter goes up and down
	 * once per start/stop pair.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.d("onStart ", "called");
		GlobalData.appvisibility++;
	}
	@Override
	public void onStop() {
		super.onStop();
		Log.d("onstop", "called");
		GlobalData.appvisibility--;
	}
	/**
	 * Starts as a random id, is replaced with a new random id by the new button and with the row's
	 * uuid on every row click; the delete confirmation and all callbacks use whatever value it
	 * holds last.
	 */
	String uuid =  UUID.randomUUID().toString();
	/**
	 * Captured when the fragment is created; it supplies today's date when no "dateval" argument
	 * is given.
	 */
	public Calendar c = Calendar.getInstance();
	/**
	 * Placed between the quotes of the in('...') clause of the list query, so it decides which
	 * rows are shown.
	 */
	String uuids = null;
	/**
	 * Reads the arguments, builds the layout for the current kind, starts the first load and wires
	 * every button; all listeners capture the members above, not copies.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		Bundle b = getArguments();
		if(b != null)
		{
		activity = b.getString("activity");
		uuids = b.getString("uuids");
		}
		// The application context is kept for settings and database access so they don't hold on
		// to the activity.
		context = getActivity().getApplicationContext();
	    appUtil = new ApplicationUtil(context);
		dbAdapter = IDDLDbAdapter.getInstance(context);
		view = inflater.inflate(R.layout.entries, container,false);
		sortbtn = (Button) view.findViewById(R.id.sortbtn);
		alldates = (Button) view.findViewById(R.id.alldates);
		// "0" means the list shows all dates with no day stepping; any other stored value switches
		// to a single-day view.
		String getcurrentdate = appUtil.getSetting(context, activity+"_alldates", "0");
		final Button previous = (Button) view.findViewById(R.id.previous);
		final Button next = (Button) view.findViewById(R.id.next);
		// Local copy of the same view as the alldates member, final so the posted runnable and
		// listeners can use it.
		final Button alldates = (Button) view.findViewById(R.id.alldates);
		btn = (Button) view.findViewById(R.id.newbtn);
		backdone = (Button) view.findViewById(R.id.backdone);
	
		
		// A "dateval" argument fixes the shown day; otherwise today's date is formatted as
		// yyyy-MM-dd from the calendar captured at construction.
		if(b.getString("dateval")!=null)
		{
			getdatesvalue = b.getString("dateval");
		}
		else
		{
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
			getdatesvalue = date.format(c.getTime());
		}
		TextView entries = (TextView) view.findViewById(R.id.entriestitle);
		// Each kind sets its title and highlighted tab; DriverLog also hides the bottom footer,
		// and the kinds reached through the More tab turn backdone into a "More" button through
		// setButtonMore.
		if(activity.equals("DriverLog"))
		{
			entries.setText("Entries");
			LinearLayout EntryFooter = (LinearLayout) view.findViewById(R.id.linearLayoutBottom);
			EntryFooter.setVisibility(View.GONE);
			setTabBarStyle(view,view.findViewById(R.id.logmenu));
		}
		else if(activity.equals("IDDLInspection"))
		{
			Button sort = (Button) view.findViewById(R.id.sortbtn);
			sort.setVisibility(View.INVISIBLE);
			entries.setText("Inspections");
			backdone.setVisibility(View.INVISIBLE);
			setTabBarStyle(view,view.findViewById(R.id.inspectiontab));
		}
		else if(activity.equals("Vehicle"))
		{
			backdone.setVisibility(View.INVISIBLE);
			entries.setText("Equipment");
			setTabBarStyle(view,view.findViewById(R.id.EquipmentTab));
		}
		else if(activity.equals("Reports"))
		{
			entries.setText(activity);
			setTabBarStyle(view,view.findViewById(R.id.ReportsTab));
		}
		else if(activity.equals("Reports"))
		{
			entries.setText(activity);
		}
		else if(activity.equals("DriverInfo"))
		{
			entries.setText(activity);
		}
		else if(activity.equals("Load"))
		{
			entries.setText(activity);
			setTabBarStyle(view,view.findViewById(R.id.MoreTab));
			setButtonMore();
		}
		else if(activity.equals("History"))
		{
			entries.setText(activity);
			setTabBarStyle(view,view.findViewById(R.id.MoreTab));
			btn.setVisibility(View.INVISIBLE);
			setButtonMore();
		}else if(activity.equals("Expense"))
		{
			entries.setText("Expenses");
			setTabBarStyle(view,view.findViewById(R.id.MoreTab));
			setButtonMore();
		}
		else if(activity.equals("Activity"))
		{
			entries.setText("Activities");
			setTabBarStyle(view,view.findViewById(R.id.MoreTab));
			setButtonMore();
		}
		else if(activity.equals("Contact"))
		{
			entries.setText("Contacts");
			setTabBarStyle(view,view.findViewById(R.id.MoreTab));
			setButtonMore();
		}
		else if(activity.equals("LogOut"))
		{
			entries.setText(activity);
			setTabBarStyle(view,view.findViewById(R.id.MoreTab));
		}
		
		else if(activity.equals("Help"))
		{
			entries.setText(activity);
			setTabBarStyle(view,view.findViewById(R.id.MoreTab));
		}
		else if(activity.equals("Vehicle"))
		{
			entries.setText(activity);
		}
		
		// In all-dates mode the day arrows are hidden and the load runs with a null date;
		// otherwise the button shows the day and the load is posted to the main looper, so it runs
		// after onCreateView has returned the view.
		if(getcurrentdate.equals("0"))
		{
			previous.setVisibility(View.GONE);
			next.setVisibility(View.GONE);
			getData(null);
        }
        else
        {
        	alldates.setText(getdatesvalue);
        	Handler handler=new Handler();
        	handler.post(new Runnable()
        	{
				@Override
				public void run() 
				{
					getData(getdatesvalue);
				}
			});
        }
		
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Resets the stored scroll position for this kind to "0" before a new entry is
				// opened.
				appUtil.setSetting(context, "ScrollView_"+activity, "0");
				uuid = UUID.randomUUID().toString();
				// The timestamp is formatted in the device's default time zone; the trailing Z is
				// a literal character, not a zone conversion.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				Date date = new Date();
				String dnow= formatter.format(date);
				 
					if(activity.equals("DriverLog"))
					{
					}
					else if(activity.equals("Vehicle"))
					{
					}
					else if(activity.equals("Load"))
					{
					}
					else if(activity.equals("Expense"))
					{
					}
					else if(activity.equals("Activity"))
					{
					}
					else if(activity.equals("Contact"))
					{
					}
					else if(activity.equals("IDDLInspection"))
					{
					}
					
					// Default attributes for a new entry come from DefaultFields rows for this
					// kind: column 4 is read as the attribute type and column 5 as its default
					// value.
					fields.clear();
            		
            		String Q = "select * from DefaultFields WHERE Activities='"+activity+"'";
					
					Cursor c = dbAdapter.rawQuery(Q,null);
					c.moveToFirst();
					while (c.isAfterLast() == false) {
						// "Date and time" gets the current timestamp and "Location" the stored
						// "Location" setting, instead of the row's default.
						String values = "";
						if(c.getString(4).equals("Date and time"))
						{
							values = dnow;
							
						}
						else if(c.getString(4).equals("Location"))
						{
							values = appUtil.getSetting(context, "Location", "");
							
						}
						
						else if(c.getString(4).equals("Weight"))
						{
							// A unit default is stored as an array of unit and amount; for example
							// ["Lbs",10] splits into ["Lbs" and 10], which clean to Lbs and 10 and
							// become "10 Lbs". A value without a comma is used unchanged.
							String[] defaultvalues = c.getString(5).split(",");
							if(defaultvalues.length>1)
							{
								defaultvalues[0]= defaultvalues[0].replace("[\"", "");
								defaultvalues[0]= defaultvalues[0].replace("\"", "");
								defaultvalues[1]= defaultvalues[1].replace("]", "");
								values = defaultvalues[1]+" "+defaultvalues[0];
							}
							else
							{
								values = c.getString(5);
							}
						}
						
						else if(c.getString(4).equals("Money"))
						{
							String[] defaultvalues = c.getString(5).split(",");
							if(defaultvalues.length>1)
							{
								defaultvalues[0]= defaultvalues[0].replace("[\"", "");
								defaultvalues[0]= defaultvalues[0].replace("\"", "");
								defaultvalues[1]= defaultvalues[1].replace("]", "");
								values = defaultvalues[1]+" "+defaultvalues[0];
							}
							else
							{
								values = c.getString(5) ;
							}
						}
						else if(c.getString(4).equals("Distance"))
						{
							String[] defaultvalues = c.getString(5).split(",");
							if(defaultvalues.length>1)
							{
								defaultvalues[0]= defaultvalues[0].replace("[\"", "");
								defaultvalues[0]= defaultvalues[0].replace("\"", "");
								defaultvalues[1]= defaultvalues[1].replace("]", "");
								values = defaultvalues[1]+" "+defaultvalues[0];
							}
							else
							{
								values = c.getString(5);
							}
						}
						else if(c.getString(4).equals("Quantity"))
						{
							String[] defaultvalues = c.getString(5).split(",");
							if(defaultvalues.length>1)
							{
								defaultvalues[0]= defaultvalues[0].replace("[\"", "");
								defaultvalues[0]= defaultvalues[0].replace("\"", "");
								defaultvalues[1]= defaultvalues[1].replace("]", "");
								values = defaultvalues[1]+" "+defaultvalues[0];
							}
							else
							{
								values = c.getString(5);
							}
						}
						else
						{
							values = c.getString(5);
						}
								// Columns 2, 3 and 4 give name, second value and type; column 8 is
								// passed before column 7, the same order the row-click handler
								// uses for DefaultFields.
								fields.add(new Field(c.getString(2), c.getString(3), c.getString(4), values,c.getString(6),c.getString(8),c.getString(7)));
						c.moveToNext();
					}
					c.close();
				
				
				// Contacts don't go to the host yet; the footer is swapped for the contact row,
				// whose btn1 and btn2 handlers continue the flow.
				if(activity.equals("Contact"))
				{
					LinearLayout foter = (LinearLayout) view.findViewById(R.id.enterymapfooter);
					LinearLayout contact = (LinearLayout) view.findViewById(R.id.contact);
					foter.setVisibility(View.GONE);
					contact.setVisibility(View.VISIBLE);
				}
				else if(activity.equals("IDDLInspection"))
				{
					// An inspection is only started when a Vehicle table exists; otherwise a
					// dialog asks the user to define a vehicle first.
					if(appUtil.checkTableExists("Vehicle"))
					{
					mCallback.getTypeOdometer(activity, uuid, fields, fieldsmultimedia, VehicleUUID,"","","","","","","","","new");
					}
					else
					{
						CustomAlertDialog.Builder alertDialog = new CustomAlertDialog.Builder(MapEntryFragment.this.getActivity());
						alertDialog.setTitle("No vehicles");
						alertDialog.setMessage("Please define at least one vehicle to "+"create an inspection");
						alertDialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog,int which) 
							{
								dialog.dismiss();
							}
						});
					alertDialog.create().show();
					}
				}	
				else
				{
				// These three kinds get a Picture placeholder appended before the host is told a
				// new entry was requested.
				if(activity.equals("Load")||activity.equals("Expense")||activity.equals("Vehicle"))
				{
				Field f = new Field("Picture","",exttype,"","1",0,"image/jpg");
				fieldsmultimedia.add(f);
				}
				mCallback.newButtonClicked(fields,fieldsmultimedia,uuid,"new",activity,VehicleUUID);
				}
				
			}
		});
		// For DriverLog the back button restarts MainFragmentActivity with CLEAR_TOP, which
		// finishes the activities stacked above an existing instance.
		if(activity.equals("DriverLog"))
		{
			Button bck = (Button) view.findViewById(R.id.backdone);
			bck.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),MainFragmentActivity.class );
		            intent.setFlags(Intent. FLAG_ACTIVITY_CLEAR_TOP);
		            startActivity(intent);
				}
			});
		}
		// Sorting and the all-dates toggle are left entirely to the host; this fragment only
		// forwards the current kind.
		view.findViewById(R.id.sortbtn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mCallback.sorting(activity);
			}
		});
		view.findViewById(R.id.alldates).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mCallback.allDates(activity);
			}
		});
		// Opens a blank contact using the fields built by the last press of the new button, after
		// adding a Picture placeholder.
		view.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Field f = new Field("Picture","",exttype,"","1",0,"image/jpg");
			fieldsmultimedia.add(f);
			fclick.fieldBackClcik(activity,uuid,fields,fieldsmultimedia,VehicleUUID, "", "", "", "", "","", "","","new");
			}
		});
		// Without READ_CONTACTS a permission request is made instead; onRequestPermissionsResult
		// then opens the picker when the grant arrives.
		view.findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(!PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS))
            	{
            		String[] perms = { Manifest.permission.READ_CONTACTS };
					PermissionUtils.requestPermissions(getActivity(), perms, PermissionUtils.READ_CONTACTS_PERMISSION_REQUEST_CODE);
            	}
				else
				{
				Field f = new Field("Picture","",exttype,"","1",0,"image/jpg");
				fieldsmultimedia.add(f);
		        Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
		        startActivityForResult(intent, PICK_CONTACT);
				}
			}
		});
		// Goes back one day. Date.setDate normalizes out-of-range days, so stepping back from the
		// 1st of March gives the last day of February. The list is then reloaded for the new day.
		view.findViewById(R.id.previous).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date olddate =null;
				try {
					  olddate = sdf.parse(getdatesvalue);
						olddate.setDate(olddate.getDate()-1);
					} catch (ParseException e) {
						e.printStackTrace();
						ToastUtil.ToastShort(getActivity(), "Error");
					}
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			    getdatesvalue = formatter.format(olddate);
			    Button alldates = (Button) view.findViewById(R.id.alldates);
				alldates.setText(getdatesvalue);
				getData(getdatesvalue);
			}
		});
		// Goes forward one day the same way; day 32 of a 31-day month rolls to the 1st of the next
		// month.
		view.findViewById(R.id.next).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date olddate =null;
				try {
						olddate =sdf.parse(getdatesvalue);
						olddate.setDate(olddate.getDate()+1);
					} catch (ParseException e) {
						e.printStackTrace();
						ToastUtil.ToastShort(getActivity(), "Error");
					}
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				getdatesvalue = formatter.format(olddate);
			    Button alldates = (Button) view.findViewById(R.id.alldates);
				alldates.setText(getdatesvalue);
				getData(getdatesvalue);
			}
		});
		// Deletion is soft: the row of the last clicked uuid is flagged deleted=1 and synced=0, so
		// it stays in the table and is marked for the next sync. The host is told through
		// getDeleted.
		view.findViewById(R.id.delteentries).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dbAdapter.execSQL("UPDATE "+activity+" set deleted = 1,synced=0 WHERE uuid='"+uuid+"'");
				deleteButton.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				listView.invalidateViews();
				mCallback.getDeleted(activity);
			}
		});
		// Cancelling only hides the confirmation popup; the flagged row and the delete icon are
		// left as they are.
		view.findViewById(R.id.keepentries).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				LinearLayout deletepop = (LinearLayout) view.findViewById(R.id.deletepopupentries);
				deletepop.setVisibility(View.GONE);
			}
		});
		return view;
	}
	/**
	 * Highlights the tab view2 with the selected background, icon tint and text color, then resets
	 * every other tab present in this layout to no background, the fixed tint color and the normal
	 * title color. Tabs missing from the layout are skipped through the null checks.
	 */
	private void setTabBarStyle(View view,View view2) {
		// view2 must be one of the five tab ids below; any other view gets only the background
		// color.
		view2.setBackgroundColor(getResources().getColor(R.color.TabBarButtonHightlightColor));
		
		if(view2.getId()==R.id.logmenu)
		{
		
			ImageView img = (ImageView) view.findViewById(R.id.logimg);
			Drawable icon = img.getDrawable();
		    icon.setColorFilter(getResources().getColor(R.color.SelectedImageColor),PorterDuff.Mode.MULTIPLY);
		    TextView txt = (TextView) view.findViewById(R.id.log_tab_text);
			  txt.setTextColor(getResources().getColor(R.color.SelectedTextColor));
		}
		else if(view2.getId()==R.id.inspectiontab)
		{
			ImageView inscimg = (ImageView) view.findViewById(R.id.inspecimg);
			  Drawable icon = inscimg.getDrawable();
			  icon.setColorFilter(getResources().getColor(R.color.SelectedImageColor),PorterDuff.Mode.MULTIPLY);
			  TextView ins_tab = (TextView) view.findViewById(R.id.ins_tab_text);
			  ins_tab.setTextColor(getResources().getColor(R.color.SelectedTextColor));
		}else if(view2.getId()==R.id.EquipmentTab)
		{
			ImageView eqpimg = (ImageView) view.findViewById(R.id.eqpimg);
			Drawable icon = eqpimg.getDrawable();
			icon.setColorFilter(getResources().getColor(R.color.SelectedImageColor),PorterDuff.Mode.MULTIPLY);
			TextView eqp_tab = (TextView) view.findViewById(R.id.eqp_tab_text);
			  eqp_tab.setTextColor(getResources().getColor(R.color.SelectedTextColor));
		}else if(view2.getId()==R.id.ReportsTab)
		{
			ImageView reportimg = (ImageView) view.findViewById(R.id.reportimg);
			Drawable icon = reportimg.getDrawable();
			icon.setColorFilter(getResources().getColor(R.color.SelectedImageColor),PorterDuff.Mode.MULTIPLY);
			TextView report_tab = (TextView) view.findViewById(R.id.report_tab_text);
			  report_tab.setTextColor(getResources().getColor(R.color.SelectedTextColor));
		}else if(view2.getId()==R.id.MoreTab)
		{
			ImageView reportimg = (ImageView) view.findViewById(R.id.moreimg);
			Drawable icon = reportimg.getDrawable();
			icon.setColorFilter(getResources().getColor(R.color.SelectedImageColor),PorterDuff.Mode.MULTIPLY);
			TextView more_tab = (TextView) view.findViewById(R.id.more_tab_text);
			  more_tab.setTextColor(getResources().getColor(R.color.SelectedTextColor));
		}
		
		// Each reset block runs only when that tab exists and is not the selected one, so the
		// highlight set above is never undone.
		if (view.findViewById(R.id.logmenu)!=null)
		{
			if(view2.getId()!= R.id.logmenu)	
			{
			view.findViewById(R.id.logmenu).setBackgroundColor(0);
			ImageView img = (ImageView) view.findViewById(R.id.logimg);
			Drawable icon = img.getDrawable();
		    icon.setColorFilter(0xFFB2B2B2,PorterDuff.Mode.MULTIPLY);
		    TextView txt = (TextView) view.findViewById(R.id.log_tab_text);
			txt.setTextColor(getResources().getColor(R.color.TabsTitleColor));
			}
		}
		if (view.findViewById(R.id.inspectiontab)!=null)
		{
			if(view2.getId()!= R.id.inspectiontab)
			{
				view.findViewById(R.id.inspectiontab).setBackgroundColor(0);
				ImageView inscimg = (ImageView) view.findViewById(R.id.inspecimg);
				  Drawable icon = inscimg.getDrawable();
				  icon.setColorFilter(0xFFB2B2B2,PorterDuff.Mode.MULTIPLY);
				  TextView ins_tab = (TextView) view.findViewById(R.id.ins_tab_text);
				  ins_tab.setTextColor(getResources().getColor(R.color.TabsTitleColor));
			}
		}
		if (view.findViewById(R.id.EquipmentTab)!=null)
		{
			if(view2.getId()!= R.id.EquipmentTab)
			{
				view.findViewById(R.id.EquipmentTab).setBackgroundColor(0);
				ImageView eqpimg = (ImageView) view.findViewById(R.id.eqpimg);
				Drawable icon = eqpimg.getDrawable();
				icon.setColorFilter(0xFFB2B2B2,PorterDuff.Mode.MULTIPLY);
				TextView eqp_tab = (TextView) view.findViewById(R.id.eqp_tab_text);
				  eqp_tab.setTextColor(getResources().getColor(R.color.TabsTitleColor));
			}
		}
		if (view.findViewById(R.id.ReportsTab)!=null)
		{
			if(view2.getId()!= R.id.ReportsTab)
			{
				view.findViewById(R.id.ReportsTab).setBackgroundColor(0);
				ImageView reportimg = (ImageView) view.findViewById(R.id.reportimg);
				Drawable icon = reportimg.getDrawable();
				icon.setColorFilter(0xFFB2B2B2,PorterDuff.Mode.MULTIPLY);
				TextView report_tab = (TextView) view.findViewById(R.id.report_tab_text);
				  report_tab.setTextColor(getResources().getColor(R.color.TabsTitleColor));
			}
		}
		if (view.findViewById(R.id.MoreTab)!=null)
		{
			if(view2.getId()!= R.id.MoreTab)
			{
				view.findViewById(R.id.MoreTab).setBackgroundColor(0);
				ImageView reportimg = (ImageView) view.findViewById(R.id.moreimg);
				Drawable icon = reportimg.getDrawable();
				icon.setColorFilter(0xFFB2B2B2,PorterDuff.Mode.MULTIPLY);
				TextView more_tab = (TextView) view.findViewById(R.id.more_tab_text);
				  more_tab.setTextColor(getResources().getColor(R.color.TabsTitleColor));
				
			}
		}
	}
	
	/**
	 * Starts a fresh LoadListData on the shared thread pool, so loads started in quick succession
	 * can overlap; a null date means no single-day filter.
	 */
	@SuppressLint("NewApi") public void getData(String date)
	{
		new LoadListData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,date);
	}
	
	/**
	 * doInBackground only records the date and posts everything else to the UI thread, so the
	 * queries and the list binding all run on the main thread.
	 */
	protected class LoadListData extends AsyncTask<String, String, String> 
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(final String... params)
		{
			// Stored in a member before the runnable is posted, so the runnable reads the date of
			// the latest request.
			datevalue = params[0];
			getActivity().runOnUiThread(new Runnable()
			{
				public void run() 
				{
			    	LinearLayout foter = (LinearLayout) view.findViewById(R.id.enterymapfooter);
					// When no table exists for this kind the footer, sort and date controls are
					// hidden and no rows are loaded.
					if(appUtil.checkTableExists(activity)==false)
					{
						foter.setVisibility(View.GONE);
						sortbtn.setVisibility(View.INVISIBLE);
						alldates.setVisibility(View.INVISIBLE);
					}
					else
					{
						foter.setVisibility(View.VISIBLE);
						sortbtn.setVisibility(View.VISIBLE);
						alldates.setVisibility(View.VISIBLE);
					}
					// Inspections never show the sort button, even when their table exists.
					if(activity.equals("IDDLInspection"))
					{
					sortbtn = (Button) view.findViewById(R.id.sortbtn);
					sortbtn.setVisibility(View.INVISIBLE);
					}
					if(appUtil.checkTableExists(activity))
					{
					Date date = new Date();  
					DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					DateTime tt = new DateTime();
					if(appUtil.getSetting(context, "setting_"+activity,"").equals("0"))
					{
						tt = tt.minusDays(7);
					}
					else if(appUtil.getSetting(context, "setting_"+activity,"").equals("1"))
					{
						tt = tt.minusDays(14);
					}
					else if(appUtil.getSetting(context, "setting_"+activity,"").equals("2"))
					{
						tt = tt.minusMonths(1);
					}
					else if(appUtil.getSetting(context, "setting_"+activity,"").equals("3"))
					{
						tt = tt.minusMonths(3);
					}
					else if(appUtil.getSetting(context, "setting_"+activity,"").equals("4"))
					{
						tt = tt.minusMonths(6);
					}
					else if(appUtil.getSetting(context, "setting_"+activity,"").equals("5"))
					{
						tt = tt.minusYears(1);
					}
					else
					{
						tt = tt.minusMonths(6);
					}
					appUtil.getSetting(context, activity+"_sortby","created");
					String qury = null;
					String qury1 = null;
					if(activity.equals("DriverLog"))
					{
						qury =  " DATE(Start) = '"+datevalue+"' and DATE(Start) >= '"+fmt.print(tt)+"'";
						qury1 =  "DATE(Start)>='"+fmt.print(tt)+"'";
					}
					else if(activity.equals("IDDLInspection"))
					{
						qury =  " DATE(Date) = '"+datevalue+"' and DATE(Date) >= '"+fmt.print(tt)+"'";
						qury1 =  "DATE(Date)>='"+fmt.print(tt)+"'";
					}
					else if(activity.equals("Load"))
					{
						qury =  " DATE(Start) = '"+datevalue+"'";
						qury1 =  "DATE(Start)>='"+fmt.print(tt)+"'";
					}
					else if(activity.equals("Expense"))
					{
						qury =  " DATE(Date) = '"+datevalue+"'";
						qury1 =  "DATE(Date)>='"+fmt.print(tt)+"'";
					}
					else if(activity.equals("Activity"))
					{
						qury =  " DATE(Start) = '"+datevalue+"'";
						qury1 =  "DATE(Start)>='"+fmt.print(tt)+"'";
					}
					else
					{
						qury =  " DATE(created) = '"+datevalue+"'";
						qury1 =  "DATE(created)>='"+fmt.print(tt)+"'";
					}
					// Rows come from getData(columns, table, query), which already moves the
					// cursor to its first row. Column 0 is later read as the row's uuid.
					Cursor c;
					if(datevalue!=null)
		        	{
						c = getData("*", activity,"WHERE uuid in('"+uuids+"') ");
		        	}
					else
					 {
				    	c = getData("*", activity,"WHERE uuid in('"+uuids+"') ");
					 }
					// Cleared first so a reload replaces the previous rows instead of appending to
					// them.
					entriesList.clear();
					for(int i=0;i<c.getCount();i++)
					{
						HashMap<String, String> map = new HashMap<String, String>();
						// Counts links from a vehicle attached to this inspection to non-deleted
						// failure records whose links text contains this inspection's uuid. The
						// count is kept in failureCount for the row's "countFail" entry.
						if(activity.equals("IDDLInspection") && c.getCount() > 0)
						{
							if(appUtil.checkTableExists("IDDLInspectionFailure"))
							{
						    curEqp = dbAdapter.rawQuery("SELECT count(source_uuid) FROM link WHERE  destination_uuid in (SELECT uuid from IDDLInspectionFailure  WHERE deleted=0 AND links like '%"+c.getString(0)+"%') AND source_uuid in (SELECT uuid from Vehicle WHERE uuid in (select destination_uuid from link WHERE source_uuid='"+c.getString(0)+"' AND name='Vehicle'))", null);
							curEqp.moveToFirst(); 
							failureCount = curEqp.getInt(0);
							curEqp.close();
							}
							if(appUtil.checkTableExists("Vehicle") && appUtil.checkTableExists("link"))
							{
							// Only one vehicle name is kept per inspection: the one that sorts
							// last by Name among non-deleted vehicles linked to it.
							Cursor d = dbAdapter.rawQuery("SELECT * from Vehicle WHERE deleted !=1 AND uuid in (select destination_uuid from link WHERE source_uuid='"+c.getString(0)+"' AND name='Vehicle') order by Name desc limit 1", null);
							d.moveToFirst(); 
							for(int j=0;j<d.getCount();j++)
							{
								map.put("VEHICLE", d.getString(d.getColumnIndex("Name")));
								d.moveToNext();
							}
							d.close();
							}
							// A null Date is skipped, because convertGMTtoLocal would not get a
							// parseable string.
							if(c.getString(c.getColumnIndex("Date"))!=null)
							map.put("da", convertGMTtoLocal(c.getString(c.getColumnIndex("Date")),"dd-MM-yy h:mm aa"));
							map.put("typ", c.getString(c.getColumnIndex("Type")));
							
						}
						if(activity.equals("Contact"))
						{
							map.put("First_Name", c.getString(c.getColumnIndex("First_Name")));
							map.put("Last_Name", c.getString(c.getColumnIndex("Last_Name")));
							map.put("company", c.getString(c.getColumnIndex("Company")));

						}
						if(activity.equals("History"))
						{
							map.put("Time", convertGMTtoLocal(c.getString(c.getColumnIndex("Time")),"dd-MM-yy h:mm aa"));
						}
						if(activity.equals("Vehicle"))
						{	
							// Rows owned by the value stored under "OWNER " get sharedImage "0";
							// all others get "1". The click handler repeats this comparison using
							// the "owner" entry.
							if(appUtil.getSetting(context, "OWNER ","").equals(c.getString(c.getColumnIndex("owner"))))
							{
								map.put("sharedImage", "0");
							}
							else
							{
								map.put("sharedImage", "1");
							}
							map.put("vhehicltype", c.getString(c.getColumnIndex("Type")));
							map.put("owner", c.getString(c.getColumnIndex("owner")));
							map.put("vhehiclename", c.getString(c.getColumnIndex("Name")));
							map.put("numplate", c.getString(c.getColumnIndex("License_Plates")));
						}
						if(activity.equals("Activity"))
						{
							map.put("Description", c.getString(c.getColumnIndex("Description")));
							map.put("project", c.getString(c.getColumnIndex("Project")));
							map.put("start", c.getString(c.getColumnIndex("Start")));
							map.put("end", c.getString(c.getColumnIndex("End")));
						}
						if(activity.equals("Load") )
						{	
							if(appUtil.getSetting(context, "OWNER ","").equals(c.getString(c.getColumnIndex("owner"))))
							{
								map.put("sharedImage", "0");
							}
							else
							{
								map.put("sharedImage", "1");
							}
							map.put("descrip", c.getString(c.getColumnIndex("Description")));
							map.put("completed", c.getString(c.getColumnIndex("Completed")));
							// getColumnIndex returns -1 when the column is absent, so Receiver,
							// and with it owner, is only added for tables that have it.
							if(c.getColumnIndex("Receiver") != -1)
							{
								map.put("receiver", c.getString(c.getColumnIndex("Receiver")));
								map.put("owner", c.getString(c.getColumnIndex("owner")));
							}
						}
						
						// DriverLog reads named columns. Every other kind reads by position:
						// column 0 as uuid, 2 as date, 16 as both type and number, and 18 as
						// description.
						if(activity.equals("DriverLog"))
						{	
							if(c.getString(c.getColumnIndex("Start"))!= null)
							map.put("date", convertGMTtoLocal(c.getString(c.getColumnIndex("Start")),"dd-MM-yy h:mm aa"));
							map.put("type", c.getString(c.getColumnIndex("Type_Driver_Log")));
							map.put("uuid", c.getString(c.getColumnIndex("uuid")));
							map.put("countFail", ""+failureCount);
							map.put("activity",activity);
						}
						else
						{
							map.put("uuid", c.getString(0));
							map.put("date", c.getString(2));
							map.put("type", c.getString(16));
							map.put("number", c.getString(16));
							map.put("discription", c.getString(18));
							map.put("countFail", ""+failureCount);
							map.put("activity",activity);
						}
						
					 	// Runs after the generic branch, so for expenses it overwrites "date" and
					 	// "type" with the converted Date and the Pay_Type.
					 	if(activity.equals("Expense") )
					 	{	
					 		map.put("date", convertGMTtoLocal(c.getString(c.getColumnIndex("Date")),"dd-MM-yy h:mm aa")); 
					 		map.put("type", c.getString(c.getColumnIndex("Pay_Type")));
					 		map.put("totalcost", c.getString(c.getColumnIndex("Cost")));
					 	}
						entriesList.add(map);
						c.moveToNext();
					}
					c.close();
		    		// Dual-pane mode is detected from the host layout containing article_fragment
		    		// and is passed to the adapter with the screen size and density.
		    		listView = (ListView) view.findViewById(R.id.listview);
					boolean mDualPane = getActivity().findViewById(R.id.article_fragment) != null;
					adapter = new EntryAdapter(context,entriesList,ScreenUtil.getScreenInches(getActivity()),ScreenUtil.getScreenDPI(getActivity()),mDualPane);
					// Activity.runOnUiThread runs the action at once when called on the UI thread,
					// which is where this code already is.
					getActivity().runOnUiThread(new Runnable()
					{
						public void run() 
						{
							listView.setAdapter(adapter);
						}
					});
					// The swipe detector sees the touch before the click, and onItemClick reads
					// its last action to tell a tap from a swipe.
					swipeDetector = new SwipeDetector();
					listView.setOnTouchListener(swipeDetector);
					listView.setSelector(R.drawable.selector);
			    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			    	{
			    		@SuppressWarnings("deprecation")
						@SuppressLint("NewApi")
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			    		{
			    			// Records the clicked row's uuid both in the member used by delete and
			    			// callbacks and in the "recentUUID<activity>" setting.
			    			HashMap<String, String> map = new HashMap<String, String>();
			    			map = entriesList.get(position);
			    			deleteButton = (ImageView) view.findViewById(R.id.deletebtn);
			    			uuid = map.get("uuid");
			    			appUtil.setSetting(context, "recentUUID"+activity, uuid);
			    			Log.i("Click Tag", swipeDetector.getAction().name());
		        			// A tap opens the entry. Vehicle and Load rows owned by someone else
		        			// show the delete icon and the host's shared dialog instead of
		        			// opening.
		        			if (swipeDetector.getAction() == SwipeDetector.Action.Click)
		        			{
		        				
		        				Log.i("Click Tag", "Inside Click");
		        				deleteButton.setVisibility(View.INVISIBLE);
		        				if(activity.equals("Vehicle")||activity.equals("Load"))
			    				{
			    					if(!appUtil.getSetting(context, "OWNER ","").equals(map.get("owner")))
			    					{
			    						deleteButton.setVisibility(View.VISIBLE);
			    						mCallback.getSharedDialog();
			    					}
			    					else
			    					{
				    				long id1 =  parent.getSelectedItemId();
									 uuid = map.get("uuid");
									// Metadata rows for this record, in position order, describe
									// each attribute; the second cursor reads the record's
									// attachments column.
									Cursor getSettings = select("*","attribute_metadata","where uuid = '"+uuid+"' order by position asc");
									Cursor getSettings1 = select("attachments","'"+activity+"'","where uuid = '"+uuid+"'");
									
									fields.clear();
									// For each metadata row, column 1 is the attribute name and
									// its stored value is read through getvalue. DefaultFields is
									// matched on the name with underscores turned to spaces, so
									// License_Plates matches "License Plates".
									if(appUtil.checkTableExists("DefaultFields"))
				            		{
				            		for (int i = 0; i < getSettings.getCount(); i++) 
				            		{
				            		String value = getvalue(getSettings.getString(1), activity,"WHERE uuid = '"+uuid+"'");
				            		Cursor getSettings3 = select("*","DefaultFields","where Activities = '"+activity+"' AND name='"+getSettings.getString(1).replace("_"," ")+"'");
				            		// select has already moved to the first row, so isFirst is
				            		// true only when a DefaultFields match exists; its type then
				            		// drives ParseExtendedTypes and its columns supply the last
				            		// three Field values.
				            		if(getSettings3.isFirst())
				            		{
				            			value = ParseExtendedTypes(getSettings3.getString(4),value);
				            		 fields.add(new Field(getSettings.getString(1), getSettings.getString(3), getSettings.getString(4), value,getSettings3.getString(6),getSettings3.getString(8),getSettings3.getString(7)));
				            		}
				            		else
				            		{
				            			// Without a DefaultFields match the metadata type column
				            			// is used and the last three Field values are fixed to
				            			// "1", "0", "0".
				            			value = ParseExtendedTypes(getSettings.getString(4),value);
				            			fields.add(new Field(getSettings.getString(1), getSettings.getString(3), getSettings.getString(4), value,"1","0","0"));
				            		}
				            		getSettings3.close();
				            		
				            		getSettings.moveToNext();
				            		}
				            		}
									// The attachments text is a JSON object keyed by attachment
									// name, each value holding length and content_type. For
									// example
									// {"a.jpg":{"length":2048,"content_type":"image/jpeg"}} yields
									// one Field named a.jpg with filelength 2048.
									fieldsmultimedia.clear();
				            		// A null attachments column leaves fieldsmultimedia empty.
				            		if(getSettings1.getString(0)!=null)
				            		{
				            		for (int i = 0; i < getSettings1.getCount(); i++) 
				            		{
				            		try {
				            	           JSONObject job = new JSONObject(getSettings1.getString(0));
				            	       Iterator iterator1 = job.keys();Field f = new Field();
				            	       while(iterator1.hasNext())
				            	       {
				            	       	f = new Field();
				            	       	String keys = (String) iterator1.next();
				            	       	f.name = keys;
				            	          JSONObject j2 = new JSONObject(job.getString(keys));
				            	          f.filelength = Integer.parseInt(j2.getString("length"));
				            	          f.contentType = j2.getString("content_type");
					            	       fieldsmultimedia.add(f);
				            	       }
				            	       
				            	}catch (JSONException e) {
				            	 e.printStackTrace();
				            	}
				            		getSettings1.moveToNext();
				            	
				            		}
				            		}
				            		getSettings.close(); 
				            		getSettings1.close(); 
									// The rebuilt lists go to the host through click.save, and
									// then this dialog is dismissed.
									click.save(activity,uuid,fields,fieldsmultimedia,VehicleUUID,"","","","","", "", "","","");
									getDialog().dismiss();
			    					}
			    				}
			    				else
			    				{
				    				// Same rebuild as the owned Vehicle/Load branch above, for
				    				// every other kind.
				    				long id1 =  parent.getSelectedItemId();
									 uuid = map.get("uuid");
									Cursor getSettings = select("*","attribute_metadata","where uuid = '"+uuid+"' order by position asc");
									
									Cursor getSettings1 = select("attachments","'"+activity+"'","where uuid = '"+uuid+"'");
									
									fields.clear();
									if(appUtil.checkTableExists("DefaultFields"))
				            		{
				            		for (int i = 0; i < getSettings.getCount(); i++) 
				            		{
				            		String value = getvalue(getSettings.getString(1), activity,"WHERE uuid = '"+uuid+"'");
				            		Cursor getSettings3 = select("*","DefaultFields","where Activities = '"+activity+"' AND name='"+getSettings.getString(1).replace("_"," ")+"'");
				            		if(getSettings3.isFirst())
				            		{
				            			
				            		value = ParseExtendedTypes(getSettings3.getString(4),value);
				            		 fields.add(new Field(getSettings.getString(1), getSettings.getString(3), getSettings.getString(4), value,getSettings3.getString(6),getSettings3.getString(8),getSettings3.getString(7)));
				            		}
				            		else
				            		{
				            		value = ParseExtendedTypes(getSettings.getString(4),value);
				            		fields.add(new Field(getSettings.getString(1), getSettings.getString(3), getSettings.getString(4), value,"1","0","0"));
				            		}
				            		getSettings3.close();
				            		
				            		getSettings.moveToNext();
				            		}
				            		}
									fieldsmultimedia.clear();
				                    if(getSettings1.getString(0)!=null)
				                    {
								    	 for (int i = 0; i < getSettings1.getCount(); i++) 
									     {
								    	try {
								    	      JSONObject job = new JSONObject(getSettings1.getString(0));
								    	      Iterator iterator1 = job.keys();Field f = new Field();
								    	      while(iterator1.hasNext())
								    	      {
								    	      	f = new Field();
								    	      	String keys = (String) iterator1.next();
								    	      	f.name = keys;
								    	         JSONObject j2 = new JSONObject(job.getString(keys));
								    	         f.filelength = Integer.parseInt(j2.getString("length"));
								    	         f.contentType = j2.getString("content_type");
									    	     fieldsmultimedia.add(f);
								    	      }
								    	      
								    	}catch (JSONException e) {
								    	e.printStackTrace();
								    	}
								    	 getSettings1.moveToNext();
								    	 }
									     }
								    	 getSettings.close();
								    	 getSettings1.close();
									click.save(activity,uuid,fields,fieldsmultimedia,VehicleUUID,"","","","","", "", "","","");
									getDialog().dismiss();
			    				}
		        			}
		        			else
		        			{
			            		// A swipe toggles the row's delete icon. For Vehicle and Load rows
			            		// owned by someone else, the icon is shown again straight after
			            		// being hidden, so for them it stays visible.
			            		if(deleteButton.getVisibility()==View.VISIBLE)
			            		{
			            			deleteButton.setVisibility(View.GONE);
			    					if(activity.equals("Vehicle")||activity.equals("Load"))
				    				{
				    					if(!appUtil.getSetting(context, "OWNER ","").equals(map.get("owner")))
				    					{
				    						deleteButton.setVisibility(View.VISIBLE);
				    					}
				    				}
			            		}
			            		else
			            		{
			            			deleteButton.setVisibility(View.VISIBLE);
			            		}
			            		// Pressing the icon only opens the confirmation popup; the record
			            		// is flagged by the delteentries handler.
			            		deleteButton.setOnClickListener(new View.OnClickListener() {
			    					public void onClick(View v) {
			    						LinearLayout deletepop = (LinearLayout) MapEntryFragment.this.view.findViewById(R.id.deletepopupentries);
			    						deletepop.setVisibility(View.VISIBLE);
			    						deleteButton.setVisibility(View.GONE);
										}
									});						
		        			}
							}    
					});
					}
				}
			});
			// The result is unused; all work has already been posted to the UI thread.
			return null;
	        }
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
			}
	}
	
	/**
	 * The host must implement all four interfaces; if one cast fails, a ClassCastException with
	 * the host's name is thrown and the fragment does not attach.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try {
			mCallback = (EntryFragment.OnEntrySelectedListener) activity;
			click = (LogEntryFragment.FieldClickInterface) activity;
			t = (Common.TabClick) activity;
            fclick = (FieldFragment.FieldListener) activity;
		} catch (ClassCastException e) {
			 throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}
	/**
	 * Forwards a list position unchanged to the host's onEntrySelected.
	 */
	public void onListViewClick(int index)
	{
		mCallback.onEntrySelected(index);
	}
	/**
	 * Same stepping as the previous button handler; the View parameter is not read, and the
	 * alldates button is looked up in this fragment's own view.
	 */
	public void previousDate(View view)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date olddate =null;
		try {
				olddate = sdf.parse(getdatesvalue);
				olddate.setDate(olddate.getDate()-1);
			} catch (ParseException e) {
				e.printStackTrace();
				ToastUtil.ToastShort(getActivity(), "Error");
			}
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	     getdatesvalue = formatter.format(olddate);
	     Button alldates = (Button) this.view.findViewById(R.id.alldates);
		alldates.setText(getdatesvalue);
		getData(getdatesvalue);
	}
	/**
	 * Mirror of previousDate, adding one day; Date.setDate rolls the month over when the day
	 * passes its end.
	 */
	public void nextDate(View view)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date olddate =null;
		try {
				olddate = sdf.parse(getdatesvalue);
				olddate.setDate(olddate.getDate()+1);
			} catch (ParseException e) {
				e.printStackTrace();
				ToastUtil.ToastShort(getActivity(), "Error");
			}
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		getdatesvalue = formatter.format(olddate);
	     Button alldates = (Button) this.view.findViewById(R.id.alldates);
			alldates.setText(getdatesvalue);
		getData(getdatesvalue);
	}
	/**
	 * Turns the backdone button into a "More" button that hands the click to the host's getMore.
	 */
	public void setButtonMore(){
		Button btn = (Button) view.findViewById(R.id.backdone);
		btn.setText("More");
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				t.getMore(v);
				
			}
		});
		
	}
	/**
	 * Must be called only after a load has set listView; single-choice mode keeps the tapped row
	 * activated.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		listView.setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}
	/**
	 * Handles the contact picker result. It reads the contact's display name, then its phone
	 * numbers and emails, keeping the last one of each. It fills the first four fields in order:
	 * first name, second name, email, phone.
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
	super.onActivityResult(reqCode, resultCode, data);
	if(reqCode==PICK_CONTACT){
		if(resultCode==Activity.RESULT_OK){
			Uri contactData = data.getData();
			// A cancelled pick never reaches this point; an empty cursor skips all work.
			Cursor c =  getActivity().managedQuery(contactData, null, null, null, null);
			if(c.moveToFirst())
			{
				String phNumber = "";
				String email = null;
				for(int i=0;i<c.getCount();i++)
				{
					String id = "" ;
					String name = c.getString(c.getColumnIndex(Data.DISPLAY_NAME));
					id = c.getString(c.getColumnIndex(Data._ID));
					// Phone rows are only queried when HAS_PHONE_NUMBER is above zero.
					if (Integer.parseInt(c.getString(c.getColumnIndex(Data.HAS_PHONE_NUMBER))) > 0) {
					    Cursor phones = getActivity().getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID +" = ?", new String[]{id}, null);
					    while (phones.moveToNext()) {
					      phNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
					    }
					  }
					// Emails are queried under the same phone-number test, so a contact without a
					// phone number leaves email null.
					if (Integer.parseInt(c.getString(c.getColumnIndex(Data.HAS_PHONE_NUMBER)))> 0)
				       {
				             Cursor emailCur = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,null,ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
				             while (emailCur.moveToNext())
				             {
				                email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
				            }
				       }
					c.moveToNext();
					// Only the first two words of the name are kept: a three-word name loses its
					// last word.
					StringTokenizer tokens = new StringTokenizer(name, " ");
					// A display name may consist of a single word
					String firstName = tokens.hasMoreTokens() ? tokens.nextToken() : "";
					String secondName = tokens.hasMoreTokens() ? tokens.nextToken() : "";
					Field fin =new Field(); 
					// fields must hold at least four entries, as built by the new button for
					// Contact. The same Field objects are changed and set back at the same index.
					fin = this.fields.get(0);
                    fin.val = firstName;
                    this.fields.set(0,fin);
                    fin = this.fields.get(1);
                    fin.val = secondName;
                    this.fields.set(1,fin);
                    fin = this.fields.get(2);
                    fin.val = email;
                    this.fields.set(2,fin);
                    fin = this.fields.get(3);
                    fin.val = phNumber;
                    this.fields.set(3,fin);
                    
                    // The filled contact goes to the host as a new entry under the current uuid.
                    fclick.fieldBackClcik(activity,uuid,fields,fieldsmultimedia,VehicleUUID, "", "", "", "", "","", "","","new");
				}
			}
		}
	}
	}
	/**
	 * Saves the SQL text under the "Sql" setting before running it, and returns the cursor moved
	 * to its first row. The caller must close the cursor.
	 */
	public Cursor getData(String columns,String table,String query)
	{
		appUtil.setSetting(context, "Sql", "select "+columns+" from "+table+" "+query);
		Cursor c = dbAdapter.rawQuery("select "+columns+" from "+table+" "+query, null);
		c.moveToFirst();
		return c;
	}
	/**
	 * Parses the stored timestamp and rewrites it in the requested layout. Parsing and formatting
	 * both use the device's default time zone, so the clock time is unchanged; for example a time
	 * part of 14:05:00.000Z becomes "2:05 PM" after the dd-MM-yy date.
	 */
	public String convertGMTtoLocal(String gmtdate,String format)
	 {
		 SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				SimpleDateFormat df1 = new SimpleDateFormat("dd-MM-yy h:mm aa");
				SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy h:mm:ss aa");
		      Date curDate = null;
		      try {
		    	  curDate = df.parse(gmtdate);
			} catch (ParseException e) {
			e.printStackTrace();
			}
		      // Only "dd-MM-yy h:mm aa" is recognized; any other format string gets the
		      // dd-MMM-yyyy h:mm:ss aa layout.
		      if(format.equals("dd-MM-yy h:mm aa"))
		      {
		    	  gmtdate = df1.format(curDate);
		      }
		      else
		    	  gmtdate = df2.format(curDate);
		return gmtdate;
	    }
	    /**
	     * Same as getData(columns, table, query) without saving the SQL text; the caller must
	     * close the returned cursor.
	     */
	    public Cursor select(String columns,String table,String query)
        {
            	Cursor c = dbAdapter.rawQuery("SELECT "+columns+" FROM "+table+" "+query, null);
    			c.moveToFirst();
        		return c;
        }
       /**
        * Returns the first row's value of one column, or "" when the table is missing, no row
        * matches or the value is null (through ifnull).
        */
       public String getvalue(String coulumn,String tablename,String condition)
       {
       	String returnValue = ""; 
           if(appUtil.checkTableExists(tablename))
           {
       	// The column name is wrapped in square brackets, SQLite's identifier quoting, so names
       	// containing spaces still work.
       	Cursor d = dbAdapter.rawQuery("SELECT  ifnull(["+coulumn+"],'') FROM "+tablename+" "+condition, null);
       	if(d.getCount()>0) 
       	{
       		d.moveToFirst();
       		returnValue = d.getString(0).toString();
       	}
       	d.close();
           }
       	return returnValue;
       }
       /**
        * Turns a stored attribute value into display text by type; types not listed are returned
        * unchanged.
        */
       public String ParseExtendedTypes(String attributeType,String val)
       {
    	   if(attributeType.equals("Boolean"))
    	   {
    		   // Boolean "0" shows as No, and any other value, including "", shows as Yes.
    		   if(val.equals("0"))
    		   {
    			   val ="No";
    		   }
    		   else
    		   {
    			   val ="Yes";
    		   }
    	   }
    	   else if(attributeType.equals("Weight"))
    	   {
    		   String[] defaultvalues =val.split(",");
				if(defaultvalues.length>1)
				{
					defaultvalues[0]= defaultvalues[0].replace("[\"", "");
					defaultvalues[0]= defaultvalues[0].replace("\"", "");
					defaultvalues[1]= defaultvalues[1].replace("]", "");
					// An empty unit falls back to a default, so ["",5] becomes "5 Lbs"; Money
					// falls back to USD and Distance to Mi in the same way.
					if(defaultvalues[0].equals(""))
					{
						defaultvalues[0] = "Lbs";
					}
					val = defaultvalues[1]+" "+defaultvalues[0];
				}
    	   }
    	   else if(attributeType.equals("Money"))
    	   {
    		   String[] defaultvalues =val.split(",");
				if(defaultvalues.length>1)
				{
					defaultvalues[0]= defaultvalues[0].replace("[\"", "");
					defaultvalues[0]= defaultvalues[0].replace("\"", "");
					defaultvalues[1]= defaultvalues[1].replace("]", "");
					if(defaultvalues[0].equals(""))
					{
						defaultvalues[0] = "USD";
					}
					val = defaultvalues[1]+" "+defaultvalues[0];
				}
    	   }
    	   else if(attributeType.equals("Distance"))
    	   {
				 String[] defaultvalues =val.split(",");
					if(defaultvalues.length>1)
					{
						defaultvalues[0]= defaultvalues[0].replace("[\"", "");
						defaultvalues[0]= defaultvalues[0].replace("\"", "");
						defaultvalues[1]= defaultvalues[1].replace("]", "");
						if(defaultvalues[0].equals(""))
						{
							defaultvalues[0] = "Mi";
						}
						val = defaultvalues[1]+" "+defaultvalues[0];
					}
    	   }
    	   else if(attributeType.equals("Location"))
    	   {
    		   if(val.length() > 0)
    		   {
    		   // Drops everything up to the first quote and the last two characters, then removes
    		   // brackets; for example ["12.3,45.6"] becomes 12.3,45.6. An empty value is left as
    		   // is.
    		   val = val.substring(val.indexOf("\"")+1,val.length()-2).replace("[", "").replace("]", "");
    		   }
    	   }
    	   else if(attributeType.equals("Quantity"))
    	   {
    		   String[] defaultvalues =val.split(",");
    		   if(defaultvalues.length>1)
   				{
   					defaultvalues[0]= defaultvalues[0].replace("[\"", "");
   					defaultvalues[0]= defaultvalues[0].replace("\"", "");
   					defaultvalues[1]= defaultvalues[1].replace("]", "");
   					if(defaultvalues[0].equals(""))
   					{
   						// Quantity uses the same array layout and the same Lbs fallback as Weight.
   						defaultvalues[0] = "Lbs";
   					}
   					val = defaultvalues[1]+" "+defaultvalues[0];
   				}
    	   }
    	   return val;
       }
       /**
        * Continues the contact flow of btn2: once READ_CONTACTS is granted, a Picture placeholder
        * is added and the picker is opened. A denial does nothing.
        */
       @Override
		public void onRequestPermissionsResult(int reqCode, @NonNull String[] reqPermissions, @NonNull int[] grantResult) 
           {
         	 super.onRequestPermissionsResult(reqCode,reqPermissions,grantResult);
         	 switch(reqCode)
         	 {
         	 case PermissionUtils.READ_CONTACTS_PERMISSION_REQUEST_CODE:
         		 if(grantResult.length > 0 &&  grantResult[0] == PackageManager.PERMISSION_GRANTED) 
             	 {
         			Field f = new Field("Picture","",exttype,"","1",0,"image/jpg");
        			fieldsmultimedia.add(f);
         		 Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    		     startActivityForResult(intent, PICK_CONTACT);
             	 }
         		break;
         	 }
           }
		public void getNewEntries() {
			
		}
	
}
