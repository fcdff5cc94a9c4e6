/*
 * Shows one record's fields and media attachments as tappable rows in a non-editable dialog, hands
 * each edit off to the host activity, and on save writes the record and its link JSON to the local
 * SQLite database. onAttach must run first: it casts the host to the listener interfaces and
 * builds appUtil and dbAdapter, which onCreateDialog and the row builders use. The arguments
 * bundle supplies the field lists, record ids, link ids and vehicle entries, which become shared
 * mutable state that row taps remove from and then redraw. Saving writes the record under
 * vehicleUuid, updates link rows and links columns, returns the state through fieldListener and
 * dismisses.
 */
package com.valvotec.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.Field;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.RulesetInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Holds the dialog's state in package-private fields so the anonymous click listeners below can
 * read and change it after onCreateDialog returns.
 */
public class VehiclePopupFragment extends DialogFragment {

	View view = null;

	Dialog dialog;

	Context context;

	/**
	 * Replaced from the arguments in onCreateDialog and again in onStart; row delete taps remove
	 * from this list and rebuild the rows.
	 */
	ArrayList<Field> fields = new ArrayList<Field>();
	/**
	 * The first entry's val is overwritten with the local Icon.png path by
	 * createMultimediaFieldView.
	 */
	ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();

	String attname, attval;
	String type;
	
	ImageView deleteBtn;
	LinearLayout fieldrow;
	LinearLayout plus;
	TableLayout linlActivityContainer;

	/**
	 * Each entry has the form "type =uuid=name =license plates " and is split on '='; the uuid is
	 * always the second token.
	 */
	ArrayList<String> VehicleUUID = new ArrayList<String>();

	DatePicker dpResult;
	/**
	 * Empty defaults let the listeners pass these values to the host before or without any
	 * arguments.
	 */
	String uuid = "", action = "", activity = "", exttype = "", selector = "", linkactivity = "";
	String returnActivity="";
	String linkuuid = "";
	String attribute,PicType;
	ApplicationUtil appUtil;
	Field obj;
	IDDLDbAdapter dbAdapter;
	int day, month, year, hour, minute;
	Cursor curEquipment;
	/**
	 * LicensePlate and act are passed through to every host callback as they are; nothing in this
	 * class assigns them.
	 */
	String attvalue, LicensePlate = "", act = "", getValue;
	PopupWindow popUp;
	
	String rule_file;
    
    String insUuid = "";
    String typeClass="";
	String listItem="";
    
    /**
     * Kept as a field because createVehicleField uses it as its loop index.
     */
    int j = 0;

    Field ObjField = new Field();
    Field ObjFieldMedia = new Field();

    TextView maintitle;
    
    /**
     * Set from the active ruleset in createFieldView; when false, a "Waiting Time" value is shown
     * as "Off Duty".
     */
    boolean wait_time_rule = false;
    
    /**
     * A new random id for each fragment instance; save writes the record under this id, not under
     * uuid, which names the record the dialog was opened from.
     */
    String vehicleUuid = UUID.randomUUID().toString();

    
	/**
	 * Implemented by the host activity. Every method takes the same long positional list so the
	 * full dialog state travels with each hand-off; the meaning of the trailing strings depends on
	 * the call site, and for row taps the eighth argument carries the tapped row's index as text.
	 */
	public interface FieldClicker {
		public void onFieldClicked(String uuid, String title, ArrayList<Field> field, ArrayList<Field> multifield,
				ArrayList<String> allstickies, String allStickies, String llstickies, String lstickies, String type, String val, String string, String string2, String string3, String string4); 

		public void getSticky(String activity, String uuid, ArrayList<Field> field, ArrayList<Field> multifield,
				ArrayList<String> allstickies, String allStickies, String llstickies,String lstickies, String type, String val, String string, String string2, String string3, String string4);

		public void getLocation(String activity, String uuid, ArrayList<Field> field, ArrayList<Field> multifield,
				ArrayList<String> allstickies, String allStickies, String llstickies,String lstickies, String type, String val, String string, String string2, String string3, String string4);

		public void getVehicle(String activity, String uuid, ArrayList<Field> field, ArrayList<Field> multifield,
				ArrayList<String> allstickies, String allStickies, String hrefval,String lstickies, String type, String val, String string, String string2, String string3, String string4);

		public void getVehiclePopUpDialog(String activity, String uuid, ArrayList<Field> field, ArrayList<Field> multifield,
				ArrayList<String> allstickies, String allStickies, String llstickies,String lstickies, String type, String val, String string, String string2, String string3, String string4); 
		
		public void getMultimediaOption(String activity, String uuid, ArrayList<Field> field, ArrayList<Field> multifield,
				ArrayList<String> allstickies, String allStickies, String llstickies,String lstickies, String type, String val, String string, String string2, String string3, String string4);

		public void getTimeZone(String activity, String uuid, ArrayList<Field> field, ArrayList<Field> multifield,
				ArrayList<String> allstickies, String allStickies, String llstickies,String lstickies, String type, String val, String string, String string2, String string3, String string4);

		public void getChangeActivity(String activity, String uuid, ArrayList<Field> field, ArrayList<Field> multifield,
				ArrayList<String> allstickies, String allStickies, String llstickies,String lstickies, String type, String val, String string, String string2, String string3, String string4);
		
		public void showNewAttribute(String activity, String uuid, ArrayList<Field> field, ArrayList<Field> multifield,
				ArrayList<String> allstickies, String allStickies, String llstickies,String lstickies, String type, String val, String string, String string2, String string3, String string4); 

    	public void editType(String activity, String uuid, ArrayList<Field> field, ArrayList<Field> multifield,
    			ArrayList<String> allstickies, String allStickies, String llstickies,String lstickies, String type, String val, String string, String string2, String string3, String string4);

    	public void save(String activity, String uuid, ArrayList<Field> field, ArrayList<Field> multifield,
    			ArrayList<String> allstickies, String allStickies, String llstickies,String lstickies, String type, String val, String string, String string2, String string3, String string4);
	}

	// Your callback object
	FieldClicker click;
	/**
	 * These four listeners are also cast from the host in onAttach, so the host must implement all
	 * of them.
	 */
	MultimediaFragmentTablet.MultimediaListener mclick;
	NewAttributeFragment.NewAttributeListener boolClick;
	FieldFragment.FieldListener fieldListener;
	LogEntryFragment.FieldClickInterface fieldClickInterface;
	
	/**
	 * Returns a new fragment that cannot be cancelled by back press or outside touch; it sets no
	 * arguments, so the caller must call setArguments before showing it, since onStart reads them
	 * without a null check.
	 */
	public VehiclePopupFragment newInstance() {
		VehiclePopupFragment pg = new VehiclePopupFragment();
		pg.setCancelable(false);
		return pg;
	}

	public void onCreate(Bundle b) {
		super.onCreate(b);
		// The popup window is tied to the host activity and is created before onCreateDialog runs.
		popUp = new PopupWindow(getActivity());
	}

	@SuppressLint("InflateParams")
	public Dialog onCreateDialog(Bundle savedInstances) {
		// Inflated with no parent because the AlertDialog supplies the container once the view is
		// set on the builder.
		view = getActivity().getLayoutInflater().inflate(
				R.layout.log_entry, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);

		// Without arguments every field keeps its empty default; with them, "activity" must be
		// present because it is compared right away.
		Bundle b = getArguments();
	
		if(b !=null)
		{
			fields = b.getParcelableArrayList("FIELDS-KEYS");
			fieldsmultimedia = b.getParcelableArrayList("FIELDS-KEYS-MULTI");
			typeClass = b.getString("type");

			uuid = b.getString("uuid");
			action = b.getString("action");
			activity = b.getString("activity");
			exttype = b.getString("exttype");
            selector = b.getString("selector");

			linkuuid = b.getString("LINK-UUID");
			returnActivity = b.getString("LINK-Activity");
			VehicleUUID = b.getStringArrayList("VEHICLE-UUID");
			// Only IFTA records carry a list item, which is later passed back in fieldBackClcik.
			if(activity.equals("IFTA"))
			{
				listItem = b.getString("LISTITEM");
			}
		}

		
		// Keeps the soft keyboard hidden while the dialog is up, since values are edited in other
		// screens.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		TextView contacts = (TextView) view.findViewById(R.id.contacts);
		TextView loadtracking = (TextView) view
				.findViewById(R.id.loadtracking);
		TextView sharedcontent = (TextView) view
				.findViewById(R.id.sharedcontent);
		TableLayout dynamicseqp = (TableLayout) view
				.findViewById(R.id.dynamiceqp);
		
		LinearLayout addeqp = (LinearLayout) view.findViewById(R.id.eqp);
		LinearLayout linearLayoutBottom = (LinearLayout) view
				.findViewById(R.id.linearLayoutBottom);

	
		// The equipment list, the add-equipment row and the bottom bar of the shared layout are
		// hidden in this dialog.
		dynamicseqp.setVisibility(View.GONE);
		addeqp.setVisibility(View.GONE);
		linearLayoutBottom.setVisibility(View.GONE);
		
		// Highlights the equipment tab and dims any other tab the layout contains.
		LinearLayout il = (LinearLayout) view.findViewById(R.id.EquipmentTab);
		if (il != null) {
			setTabBarStyle((LinearLayout) view
					.findViewById(R.id.EquipmentTab));
		}

		contacts.setText("Contact");
		loadtracking.setText("Activity");
		sharedcontent.setText("Shared Content");

		Button back = (Button) view.findViewById(R.id.btn_back);
		back.setVisibility(View.VISIBLE);
		// Back returns the unsaved state to the host through getVehicle, with returnActivity in
		// the activity slot, then closes without writing anything.
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				fieldClickInterface.getVehicle(returnActivity, uuid,
						fields, fieldsmultimedia,
						VehicleUUID, linkuuid,
						returnActivity, "",
						exttype, "",
						uuid, act,
						LicensePlate, action);
				dismiss();
			}
		});
		// The rows are drawn once here; they need the inflated view and the appUtil built in
		// onAttach.
		createFieldView();
		createMultimediaFieldView();
		Button save = (Button) view.findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View arg0) {

				// An invalid record leaves the dialog open and writes nothing.
				boolean ret = appUtil.isValidVehicleRecord(vehicleUuid, fields, getActivity());
				if (!ret) {
					return;
				}
				
		    	String owner = appUtil.getSetting(context, "OWNER ", "");
		    	String source = appUtil.getSetting(context, "SOURCE", "");
		    	
		    	// Builds a JSON object of attachment stubs keyed by media name. For media "Photo"
		    	// of type image/jpg and length 1200 the result is
		    	// {"Photo":{"stub":"true","length":"1200","revpos":"5","content_type":"image/jpg"}};
		    	// a comma separates entries except after the last, and an empty list gives "{}".
		    	String attachments = "{";
		    	for (int i = 0; i < fieldsmultimedia.size(); i++) {
		    		Field f = fieldsmultimedia.get(i);
		    		
		           	long filelength = f.filelength;
		           	String content_type = f.contentType;
		           	
		           	attachments += "\"" + f.name + "\":";
		           	attachments += "{\"stub\":\"true\",\"length\":\"" + filelength + "\",";
		           	attachments += "\"revpos\":\"5\",\"content_type\":\"" + content_type + "\"}";
		           			           	
		           	if (i < fieldsmultimedia.size() - 1) {
		           		attachments += ",";
		           	}
		    	}
				attachments += "}";

				String sLat = appUtil.getSetting(context, "Latitude", "");
				String sLong = appUtil.getSetting(context, "Longitude", "");
				String mapLat = appUtil.getSetting(context, "MapLatitude", "");
				String mapLong = appUtil.getSetting(context, "MapLongitude", "");
				String loc = appUtil.getSetting(context, "Location", "");	
				
				// "0.0" is both the default and the trigger for falling back: a stored
				// LocationDistance of "0.0" is replaced by MapDistance, and the direction works
				// the same way.
				String mapDist = appUtil.getSetting(context, "LocationDistance", "0.0");
				String mapDir = appUtil.getSetting(context, "LocationDirection", "0.0");
				if (mapDist.equals("0.0")) {
					mapDist = appUtil.getSetting(context, "MapDistance", "0.0");
				}
				if (mapDir.equals("0.0")) {
					mapDir = appUtil.getSetting(context, "MapDirection", "0.0");
				}	
				
				// With no map position stored, the device latitude and longitude are used instead.
				if (mapLat.equals("")) {
					mapLat = sLat;
				}
				if (mapLong.equals("")) {
					mapLong = sLong;
				}
				
				Common c = new Common();
				// Writes the fields into the table named by activity under vehicleUuid; the
				// arguments are positional, so their order must match createOrModifyTable.
				c.createOrModifyTable(activity, fields, owner, source,
						vehicleUuid, action, loc, "", "", "", sLong, sLat, "0", "", "", 0, "", "", mapLong, mapLat, mapDist, mapDir);	
				
				// Values go through sqlEscapeString, but the table name is concatenated as given,
				// so activity must be a valid table name.
				dbAdapter
						.execSQL("update " + activity + " set attachments ="
								+ DatabaseUtils.sqlEscapeString(attachments) + " WHERE uuid="
								+ DatabaseUtils.sqlEscapeString(vehicleUuid));
				
				// A link row (linkuuid, uuid, activity) is written only for a new record that has
				// both ids set; INSERT OR REPLACE keeps a repeat save from adding a second row.
				if (linkuuid != null) {
					if (linkuuid.equals("") == false) {
						if (uuid != null && uuid.equals("") == false) {
							if (action.equals("new")) {
								// Vehicles linked from an inspection or IFTA entry are handled below
								if (!activity.equals("Vehicle")
										|| (returnActivity != null
										&& !returnActivity.equals("IDDLInspection")
										&& !returnActivity.equals("IFTA"))) {
									dbAdapter.execSQL("INSERT OR REPLACE INTO link VALUES("
									+ DatabaseUtils.sqlEscapeString(linkuuid) + ", "
									+ DatabaseUtils.sqlEscapeString(uuid) + ", "
									+ DatabaseUtils.sqlEscapeString(activity) + ")");
								}
									
							}
						}
					}
				}
				
				// Same condition as above: a Vehicle is skipped unless returnActivity is set and
				// is neither IDDLInspection nor IFTA.
				if (uuid != null) {
					if (!activity.equals("Vehicle")
							|| (returnActivity != null
							&& !returnActivity.equals("IDDLInspection")
							&& !returnActivity.equals("IFTA"))) {
						// Builds a JSON map from link name to destination uuid for every link
						// whose source is uuid, leaving out "Activity" links.
						String linkstr = "{";
						if (appUtil.checkTableExists("link") == true)
						{
							Cursor curPerson = new Common().select("*", "link",
								"WHERE source_uuid=" + DatabaseUtils.sqlEscapeString(uuid) + " and name !='Activity'");
							// isFirst is true only when the cursor sits on its first row, so an
							// empty result adds no entries.
							if (curPerson.isFirst() == true)
							{
								int i = 0;
								while (!curPerson.isAfterLast()) {
									String destinationuuid = curPerson.getString(curPerson.getColumnIndex("destination_uuid"));
									String name = curPerson.getString(curPerson.getColumnIndex("name"));
									// The counter counts all rows, not rows per name: links Driver
									// to a and Vehicle to b give "Driver":"a" and "Vehicle 1":"b".
									if (i > 0) {
										linkstr += "\""
												+ name
												+ " " + i + "\":\""
												+ destinationuuid
												+ "\",";
										
									} else {
										linkstr += "\""
												+ name
												+ "\":\""
												+ destinationuuid
												+ "\",";
										
									}
									curPerson.moveToNext();
									i++;
								}
							}
							curPerson.close();
						}

						if (appUtil.checkTableExists("link") == true) {
							
							// For each vehicle entry, only the first link row found for its uuid
							// becomes that vehicle's links column. For "Truck =abc=12 =XYZ " the
							// id is "abc".
							for (int k = 0; k < VehicleUUID.size(); k++) {
								String linkvehiclestr = "{";
								StringTokenizer st = new StringTokenizer(VehicleUUID.get(k), "=");
								
								st.nextToken();
								String id = st.nextToken();
								
								Cursor curV = new Common().select("*", "link",
										"WHERE source_uuid=" + DatabaseUtils.sqlEscapeString(id) + " and name !='Activity'");
								curV.moveToFirst();
								if (curV.getCount() > 0) {
									String destinationuuid = curV.getString(curV.getColumnIndex("destination_uuid"));
									linkvehiclestr += "\"" + curV.getString(curV.getColumnIndex("name"))
											+ "\":\"" + destinationuuid
											+ "\",";
	
									// The entry's trailing "\"," is cut off and "\"}" is
									// added, which closes the object. An entry with no link
									// row is skipped.
									linkvehiclestr = linkvehiclestr.substring(0, linkvehiclestr.length() - 2) + "\"}";
	
									// Also resets the synced column to '0' on the vehicle row.
									dbAdapter.execSQL("UPDATE Vehicle set links=" + DatabaseUtils.sqlEscapeString(linkvehiclestr)
													+ ",synced = '0' WHERE uuid="
													+ DatabaseUtils.sqlEscapeString(id));
									curV.close();
								}
							}
						}
	
						// Each entry ends with "\","; the last two characters are dropped and
						// "\"}" is added. With no entries, "{" alone becomes "{}".
						if (linkstr.length() > 2) {
							linkstr = linkstr.substring(0, linkstr.length() - 2) + "\"";
						}
						linkstr += "}";
						
						// When the parent table exists and this is not an Activity record, the
						// links go onto the parent record linkuuid; otherwise they go onto the
						// record just written.
						if (appUtil.checkTableExists(returnActivity)== true && activity.equals("Activity")== false) {
							dbAdapter.execSQL("UPDATE " + returnActivity
									+ " set links=" + DatabaseUtils.sqlEscapeString(linkstr) + ",synced = '0' WHERE uuid="
									+ DatabaseUtils.sqlEscapeString(linkuuid));
						} else {
							dbAdapter.execSQL("UPDATE " + activity
									+ " set links=" + DatabaseUtils.sqlEscapeString(linkstr) + ",synced = '0' WHERE uuid="
									+ DatabaseUtils.sqlEscapeString(vehicleUuid));
						}
					}
				}
	
				// A vehicle created from an inspection or IFTA entry is not linked in the database
				// above; instead it is appended to VehicleUUID, which is handed back to the
				// caller.
				if (returnActivity != null) {
					if (activity.equals("Vehicle")) {
						if (returnActivity.equals("IDDLInspection") || returnActivity.equals("IFTA")) {
							// Requires at least one field, since get(0) throws on an empty list.
							ObjField = fields.get(0);
							String vehicleType = "";
							String n = "";
							String v = "";

							for (Field f : fields) {
								if (f.name.equals("Type")) {
									vehicleType = f.val;
								}

								if (f.name.equals("Name")) {
									n = f.val;
								}

								if (f.name.equals("License_Plates")) {
									v = f.val;
								}
							}

							// With Type "Truck", Name "12", License_Plates "XYZ" and uuid abc this
							// adds "Truck =abc=12 =XYZ ", the format createVehicleField and the
							// link loop split on '='.
							VehicleUUID.add(vehicleType + " =" + vehicleUuid + "=" + n
									+ " =" + v + " ");
						}
					}
				}
				// Clears the flag that a row tap sets to "true" before handing off.
				appUtil.setSetting(context, "vehiclePopUp","");
				// The presence of fragment_container picks between the static saved fields of the
				// phone and the tablet entry fragment.
				if (getActivity().findViewById(R.id.fragment_container) != null)
				{
					fieldListener.fieldBackClcik(returnActivity, uuid,
							EntryVehicleFragment.savedFields, fieldsmultimedia,
							VehicleUUID, uuid,
							returnActivity, "",
							exttype, listItem, "",
							"", 
							"", "new");
				}
				else
				{
					fieldListener.fieldBackClcik(returnActivity, uuid,
							EntryVehicleFragmentTablet.savedFields, fieldsmultimedia,
							VehicleUUID, uuid,
							returnActivity, "",
							exttype, listItem, "",
							"", 
							"", "new");
				}
				
		    	
				dismiss();
			}
		});

		LinearLayout multimedia = (LinearLayout) view
				.findViewById(R.id.multimedia);
		multimedia.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View arg0) {
				
		    	// Media, equipment and sticky hand-offs use vehicleUuid, the id the record will be
		    	// saved under.
		    	click.getMultimediaOption(activity, vehicleUuid, fields, fieldsmultimedia,
		    			VehicleUUID, linkuuid, returnActivity, "", exttype, "", insUuid, act,
		    			LicensePlate, action);
		    	
			}
		});
		
		View eqp = view.findViewById(R.id.eqp);
		eqp.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View arg0) {
				
		    	click.getVehicle(activity, vehicleUuid, fields, fieldsmultimedia,
		    			VehicleUUID, linkuuid, returnActivity, "", exttype, "", insUuid, act,
		    			LicensePlate, action);
		    	
			}
		});
		
		View sticky = view.findViewById(R.id.sticky);
		sticky.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View arg0) {
				
		    	// Unlike the other hand-offs, this one passes returnActivity in the twelfth slot
		    	// instead of act.
		    	click.getSticky(activity, vehicleUuid, fields, fieldsmultimedia,
		    			VehicleUUID, linkuuid, returnActivity, "", exttype, "", insUuid, returnActivity,
		    			LicensePlate, action);
		    	
			}
		});
		
		dialog = builder.create();

		return dialog;
	}

	/**
	 * Gives l the highlight colour; each other tab found in the layout gets a transparent
	 * background and its icon dimmed by a multiply colour filter. Tabs absent from the layout are
	 * skipped.
	 */
	@SuppressWarnings("deprecation")
	private void setTabBarStyle(LinearLayout l) {

		l.setBackgroundColor(getResources().getColor(
				R.color.TabBarButtonHightlightColor));
		if (view.findViewById(R.id.logmenu) != null) {
			if (l.getId() != R.id.logmenu) {
				((LinearLayout) view.findViewById(R.id.logmenu))
						.setBackgroundColor(Color.TRANSPARENT);
				((ImageView) view.findViewById(R.id.logimg))
						.getDrawable()
						.setColorFilter(0xffb2b2b2, PorterDuff.Mode.MULTIPLY);
			}
		}

		if (view.findViewById(R.id.inspectiontab) != null) {
			if (l.getId() != R.id.inspectiontab) {
				((LinearLayout) view.findViewById(R.id.inspectiontab))
						.setBackgroundColor(Color.TRANSPARENT);
				((ImageView) view.findViewById(R.id.inspecimg))
						.getDrawable()
						.setColorFilter(0xffb2b2b2, PorterDuff.Mode.MULTIPLY);
			}
		}
		if (view.findViewById(R.id.EquipmentTab) != null) {
			if (l.getId() != R.id.EquipmentTab) {
				((LinearLayout) view.findViewById(R.id.EquipmentTab))
						.setBackgroundColor(Color.TRANSPARENT);
				((ImageView) view.findViewById(R.id.eqpimg))
						.getDrawable()
						.setColorFilter(0xffb2b2b2, PorterDuff.Mode.MULTIPLY);
			}
		}
		if (view.findViewById(R.id.ReportsTab) != null) {
			if (l.getId() != R.id.ReportsTab) {
				((LinearLayout) view.findViewById(R.id.ReportsTab))
						.setBackgroundColor(Color.TRANSPARENT);
				((ImageView) view.findViewById(R.id.reportimg))
						.getDrawable()
						.setColorFilter(0xffb2b2b2, PorterDuff.Mode.MULTIPLY);
			}
		}
		if (view.findViewById(R.id.MoreTab) != null) {
			if (l.getId() != R.id.MoreTab) {
				((LinearLayout) view.findViewById(R.id.MoreTab))
						.setBackgroundColor(Color.TRANSPARENT);
				((ImageView) view.findViewById(R.id.moreimg))
						.getDrawable()
						.setColorFilter(0xffb2b2b2, PorterDuff.Mode.MULTIPLY);
			}
		}

	}

	/**
	 * Reassigns fields from the arguments each time the dialog starts; the rows are not rebuilt
	 * here, and the arguments must not be null.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Bundle b = getArguments();
		fields = b.getParcelableArrayList("FIELDS-KEYS");
	}



	/**
	 * The host must implement all five interfaces; any missing one raises a ClassCastException
	 * with a fixed message. The application context, appUtil and dbAdapter set here are used by
	 * every later method.
	 */
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		try {
			click = (FieldClicker) activity;
			mclick = (MultimediaFragmentTablet.MultimediaListener) activity;
			boolClick = (NewAttributeFragment.NewAttributeListener) activity;
			context = activity.getApplicationContext();
			appUtil = new ApplicationUtil(context);
			dbAdapter = IDDLDbAdapter.getInstance(context);
			fieldListener = (FieldFragment.FieldListener) activity;
			fieldClickInterface = (LogEntryFragment.FieldClickInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}

	}

	/**
	 * Clears and redraws one row per field. Tags carry the row index: the minus icon holds i as an
	 * Integer, the delete button "0"+i and the row "000"+i, so row 3 has "03" and "0003", both
	 * parsing back to 3.
	 */
	public void createFieldView() {
		TableLayout h = (TableLayout) view.findViewById(R.id.dynamics);
		maintitle = (TextView) view
				.findViewById(R.id.fieldheading);
		TextView subtitle = (TextView) view.findViewById(R.id.subtitle);

		h.removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		Field ObjField1 = new Field();
		Field f = new Field();
		
		// With no ruleset chosen, "us_standard" is stored and used.
		rule_file = appUtil.getSetting(context, "rule", "");
		if (rule_file.equals("")) {
			appUtil.setSetting(context, "rule","us_standard");
			rule_file = appUtil.getSetting(context, "rule", "");
		}
		
      	RulesetInfo iRuleset = RulesetInfo.getInstance(appUtil.getSetting(context, "rulename", ""), rule_file, context);
		wait_time_rule = iRuleset.isWaitTime();
		
		for (int i = 0; i < fields.size(); i++) {

			View v = inflater.inflate(R.layout.dynamiclayout, null);
			v.setTag("FieldView" + i);

			TextView attsname = (TextView) v.findViewById(R.id.atitle);
			TextView attsvalue = (TextView) v
					.findViewById(R.id.attvalue);
			TextView exp_link = (TextView) v.findViewById(R.id.exp_link);
			final ImageView minusimge = (ImageView) v
					.findViewById(R.id.minusimage);
			minusimge.setTag(i);
			// deleteBtn and fieldrow are shared fields reassigned for every row, so each listener
			// must be attached within the same iteration.
			deleteBtn = (ImageView) v.findViewById(R.id.detaildeletebtn);
			deleteBtn.setTag("0" + i);
			fieldrow = (LinearLayout) v.findViewById(R.id.fieldrow);

			Field field = fields.get(i);
			// The title is taken from the first field on every pass; for a Vehicle it is then
			// replaced by Name.
			ObjField1 = fields.get(0);
			
			exp_link.setVisibility(View.GONE);
			
			if (!wait_time_rule) {
				if (ObjField1.val.equals("Waiting Time")) {
					maintitle.setText("Off Duty");
				} else {
				   maintitle.setText(ObjField1.val);
				}
			} else {
				maintitle.setText(ObjField1.val);
			}
		
			if (activity.equals("Vehicle")) {
				// Each pass sets the subtitle to Type and then appends the plates, so with Type
				// before "License Plates" it reads "Truck: XYZ" rather than growing each time.
				for (Field f12 : fields) {

					if (f12.name.equals("Name")) {
						maintitle.setText(f12.val);
					} else if (f12.name.equals("Type")) {
						subtitle.setText(f12.val);
					} else if (f12.name.equals("License Plates")) {
						subtitle.setText(subtitle.getText() + ": "
								+ f12.val);
					}
				}
				
				ImageView img = (ImageView)view.findViewById(R.id.imageView1);
				img.setImageResource(R.drawable.equipments);
			}

			// Labels are adjusted for display: "Type_Driver_Log" shows as "Type", a Vehicle's
			// "Name" as "Number", and "%23" becomes "#", so "Unit%23" shows as "Unit#".
			if (field.name.replace("_", " ").equals("Type Driver Log")) {
				attsname.setText("Type");
			} else {
				if (activity.equals("Vehicle")) {
					if (field.name.equals("Name")) {
						attsname.setText("Number");
					} else {
						attsname.setText(field.name.replace("%23", "#"));
					}
				} else {
					attsname.setText(field.name.replace("%23", "#"));
				}
			}
			// A missing date is filled with the current GMT time in ISO form and stored back into
			// the field, then shown in local time as "MM-dd-yy h:mm aa".
			if (field.extendedtype.equals("Date and time")) {

				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				Date convertedDate = null;
				try {

					if (field.val == null) {
						String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
						DateFormat dateFormat = new SimpleDateFormat(pattern);
						dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
						field.val = dateFormat.format(new Date());
					}
					
					convertedDate = formatter.parse(field.val);
				}

				catch (ParseException e) {

					e.printStackTrace();
				}

				SimpleDateFormat sdf = new SimpleDateFormat(
						"dd-MMM-yyyy h:mm:ss aa");
				attsvalue.setText(new Common().convertGMTtoTimeZone(field.val,
						"MM-dd-yy h:mm aa", null));

			} else {
				// A null value leaves the row blank. Underscores show as spaces, and a Status of
				// "Yes" shows "Pass" while any other value shows "Fail".
				if (field.val != null) {
					if (!wait_time_rule) {
						if (field.val.replace("_", " ").equals("Waiting Time")) {
							attsvalue.setText("Off Duty");
						} else {
							if (field.name.equals("Status")) {
								if (field.val.equals("Yes")) {
									attsvalue.setText("Pass");
								} else {
									attsvalue.setText("Fail");
								}
							} else {
								attsvalue.setText(field.val.replace("_", " "));
							}
						}
					} else {
						if (field.name.equals("Status")) {
							if (field.val.equals("Yes")) {
								attsvalue.setText("Pass");
							} else {
								attsvalue.setText("Fail");
							}
						} else {
							attsvalue.setText(field.val.replace("_", " "));
						}
					}
				}
			}
			
			if (field.Removable.equals("1")) {
				minusimge.setVisibility(View.VISIBLE);
			} else {
				minusimge.setVisibility(View.GONE);
			}

			// Known zone ids are shown as abbreviations, so "America/New_York" shows "EST"; any
			// other id keeps the text set above.
			if (field.name.equals("Time Zone")) {
				if (field.val.equals("America/Anchorage")) {
					attsvalue.setText("AKST");
				} else if (field.val.equals("America/Chicago")) {
					attsvalue.setText("CST");
				} else if (field.val.equals("America/New_York")) {
					attsvalue.setText("EST");
				} else if (field.val.equals("Pacific/Honolulu")) {
					attsvalue.setText("HST");
				} else if (field.val.equals("America/Denver")) {
					attsvalue.setText("MST");
				} else if (field.val.equals("America/Los_Angeles")) {
					attsvalue.setText("PST");
				} else if (field.val.equals("America/Halifax")) {
					attsvalue.setText("AST");
				} else if (field.val.equals("America/St_Johns")) {
					attsvalue.setText("NST");
				} else if (field.val.equals("America/Miquelon")) {
					attsvalue.setText("PMST");
				} else if (field.val.equals("America/Dawson_Creek")) {
					attsvalue.setText("MST No DST");
				} else if (field.val.equals("America/Regina")) {
					attsvalue.setText("CST No DST");
				} else if (field.val.equals("America/Resolute")) {
					attsvalue.setText("EST No DST");
				} else if (field.val.equals("America/Blanc-Sablon")) {
					attsvalue.setText("AST No DST");
				}
			}
			
			minusimge.setTag(i);
			fieldrow.setTag("000" + i);
			fieldrow.setOnClickListener(new View.OnClickListener() { 

				@Override
				public void onClick(View arg0) {
					// The flag tells later code that the edit came from this popup; save clears
					// it.
					appUtil.setSetting(context, "vehiclePopUp", "true");
					// Parses the row tag "000"+i back to i. Location fields go first, then a field
					// named Type, then Boolean fields, and all others go to the generic handler;
					// the dialog closes after any of them.
					Field field = fields.get(Integer.parseInt(arg0.getTag()
							.toString()));
					if (field.extendedtype.equals("Location")) {
						click.getLocation(activity, uuid, fields, fieldsmultimedia,
                    			VehicleUUID, linkuuid, returnActivity, "" + Integer.parseInt(arg0.getTag().toString()), exttype, "", insUuid, returnActivity,
                    			LicensePlate, action);						
					}  else if (field.name.equals("Type")) {
						click.getChangeActivity(activity, uuid, fields, fieldsmultimedia,
								VehicleUUID, linkuuid, returnActivity, "", "other", "" + Integer.parseInt(arg0.getTag().toString()), insUuid, returnActivity,
								LicensePlate, action);
					} else if (field.extendedtype.equals("Boolean")) {
						boolClick.getBooleanFragment(uuid, activity, fields, fieldsmultimedia,
								VehicleUUID, linkuuid, returnActivity, "" + Integer.parseInt(arg0.getTag().toString()), field.extendedtype, field.val, insUuid, returnActivity,
								LicensePlate, action);
					} else {
						click.onFieldClicked(uuid, activity, fields,
                    			fieldsmultimedia, VehicleUUID, linkuuid, 
                    			returnActivity,
                    			"" + Integer.parseInt(arg0.getTag().toString()), field.extendedtype, field.val,
                    			insUuid, returnActivity, LicensePlate, action);
					}
					
					dismiss();
				}
			});
			
			
	        minusimge.setOnClickListener(new View.OnClickListener() {
		        @SuppressLint("NewApi")
                @Override
		        public void onClick(View arg0) {
	        		
	        		// The delete button is found through the row's grandparent, so this relies on
	        		// the row layout's nesting; its tag is "0" plus the minus icon's index.
	        		View parent = (View) arg0.getParent().getParent();
	        		ImageView imagedelete = (ImageView) parent.findViewWithTag("0" + arg0.getTag());
		        	ImageView minus_img = (ImageView) parent.findViewWithTag(arg0.getTag());
		        	
		        	imagedelete.setVisibility(View.VISIBLE);
		        	
		        	minus_img.setImageResource(R.drawable.minus_icon_rotate);
		        }
	       });
	        
	        deleteBtn.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View arg0) {
		        	
				   // Removing by index and then rebuilding renumbers the tags: deleting row 1 of
				   // three leaves rows tagged 0 and 1.
				   fields.remove(Integer.parseInt(arg0.getTag().toString()));
				   createFieldView();

			   }
           });
			
			plus = (LinearLayout) view.findViewById(R.id.plusbtn);
			// The plus listener is set inside the loop, so with no fields this method never
			// attaches it.
			plus.setOnClickListener(new View.OnClickListener() { 

				@Override
				public void onClick(View arg0) {
					click.showNewAttribute(activity, uuid, fields, fieldsmultimedia,
							VehicleUUID, linkuuid, returnActivity, "", exttype, "", insUuid, act,
							LicensePlate, action);
				}
			});
			
			h.addView(v);
		}
	}

	// Multimedia Dynamic fields
	public void createMultimediaFieldView() {
		// The first media field's value is pointed at Icon.png under files/iddl/<uuid>.
		Field signField = null;
		
		if (fieldsmultimedia.size() != 0) {
			signField = fieldsmultimedia.get(0);
		}
		
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.equipments);
		
		try {
			File dirpath = new File(getActivity().getFilesDir()
					.getAbsolutePath() + File.separator + "iddl/" + uuid);
			if (!dirpath.exists()) {
				dirpath.mkdirs();
			}

			File imagepath = new File(dirpath, "Icon.png");
			if (signField != null) {
				signField.val = imagepath.toString();
			}
			File c = new File(imagepath.toString());
			// The default icon is written as PNG only when the file is absent; any failure is
			// logged and the rows are still drawn.
			if (!c.exists()) {
				FileOutputStream out = new FileOutputStream(c);

				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
			}
		} catch (Exception e) {
			Log.v("log_tag", e.toString());
		}

		TableLayout h = (TableLayout) view
				.findViewById(R.id.dynamicmultimedias);
		h.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (int i = 0; i < fieldsmultimedia.size(); i++) {

			View v = inflater.inflate(R.layout.multimediadynamiclayout,
					null);
			v.setTag("FieldView" + i);

			TextView attsname = (TextView) v.findViewById(R.id.atitle);
			final ImageView minusimge = (ImageView) v
					.findViewById(R.id.minusimage);
			
			minusimge.setTag(i);
			final ImageView deleteBtn = (ImageView) v
					.findViewById(R.id.detaildeletebtn);
			// Media delete buttons use "00"+i, which does not clash with the minus icon's Integer
			// tag inside the same row.
			deleteBtn.setTag("00" + i);

			ImageView sign = (ImageView) v.findViewById(R.id.sighn);
			sign.setImageResource(R.drawable.equipments);
			LinearLayout fieldrowmulti = (LinearLayout) v
					.findViewById(R.id.fieldrowmulti);

			ObjFieldMedia = fieldsmultimedia.get(i);
			type = ObjFieldMedia.contentType;
			PicType = ObjFieldMedia.type;
			attsname.setText(ObjFieldMedia.name);
			attribute = ObjFieldMedia.name;

			// The icon follows the content type; image/jpg rows show a reduced copy of the file at
			// val, and other types keep the default icon.
			if (type.equals("audio/mp3")) {
				sign.setImageResource(R.drawable.audio);
			} else if (type.equals("video/mp4")) {
				sign.setImageResource(R.drawable.video);
			} else if (type.equals("image/jpg")) {
				if (ObjFieldMedia.val != null) {
					sign.setImageBitmap(decodeFile(new File(
							ObjFieldMedia.val)));
				}
			}

			if (ObjFieldMedia.Removable.equals("1")) {
				minusimge.setVisibility(View.VISIBLE);
			} else {
				minusimge.setVisibility(View.GONE);
			}

			minusimge.setTag(i);
			fieldrowmulti.setTag("000" + i);

			fieldrowmulti.setOnClickListener(new View.OnClickListener() { 

				@Override
				public void onClick(View arg0) {

					// ObjFieldMedia is the shared field that the loop leaves holding the last
					// row's media, so this clears that entry's type, not the tapped one's.
					ObjFieldMedia.type = "";
					String mediaType = fieldsmultimedia.get(
							Integer.parseInt(arg0.getTag().toString()))
							.contentType;
					String mediaName = fieldsmultimedia.get(
							Integer.parseInt(arg0.getTag().toString()))
							.name;
					// Audio and video open with "1" as the last argument and images with "0"; any
					// other content type does nothing on tap.
					if (mediaType.equals("audio/mp3")) {
						mclick.getAudio(activity, uuid, fields,
                    			fieldsmultimedia, VehicleUUID, linkuuid, returnActivity, "" + Integer.parseInt(arg0.getTag()
							.toString()), exttype, "", insUuid, act,
                    			LicensePlate, action, "1");
					} else if (mediaType.equals("video/mp4")) {
						mclick.getVideo(activity, uuid, fields,
                    			fieldsmultimedia, VehicleUUID, linkuuid, returnActivity, "" + Integer.parseInt(arg0.getTag()
								.toString()), exttype, "", insUuid, act,
                    			LicensePlate, action, "1");
					} else if (mediaType.equals("image/jpg")) {
						ObjFieldMedia.type = "";
						mclick.getPgotoFragment(activity, uuid, fields,
								fieldsmultimedia, VehicleUUID, linkuuid, returnActivity, "" + Integer.parseInt(arg0.getTag().toString()), exttype, "", insUuid, act,
								LicensePlate, action, "0");	
					}

				}
			});

	        minusimge.setOnClickListener(new View.OnClickListener() {
		        @SuppressLint("NewApi")
                @Override
		        public void onClick(View view) {
		        	Log.d("TAg", "clicked" + view.getTag());
	        		
	        		View parent = (View) view.getParent().getParent();
	        		ImageView imagedelete = (ImageView) parent.findViewWithTag("00" + view.getTag());
		        	ImageView minus_img = (ImageView) parent.findViewWithTag(view.getTag());
		        	
		        	imagedelete.setVisibility(View.VISIBLE);
		        	
		        	minus_img.setImageResource(R.drawable.minus_icon_rotate);
		        }
	       });
	
	       deleteBtn.setOnClickListener(new View.OnClickListener() {
			
            @Override
			public void onClick(View arg0) {
		        	
				    // Removes by the index parsed from the "00"+i tag, so "002" removes index 2,
				    // then redraws so the remaining tags match.
				    fieldsmultimedia.remove(Integer.parseInt(arg0.getTag().toString()));
				    createMultimediaFieldView();
			}
           });
			h.addView(v);
		}

	}

	// Load Dynamic Vehicle
	public void createVehicleField() {
		// Rebuilds the equipment rows from VehicleUUID, and adds each vehicle's name to the front
		// of the subtitle: with entries named 12 and 7 and subtitle "S", it ends as "7 - 12 - S".
		TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
		linlActivityContainer = (TableLayout) view
				.findViewById(R.id.dynamiceqp);
		linlActivityContainer.removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (j = 0; j < VehicleUUID.size(); j++) {

			subtitle = (TextView) view.findViewById(R.id.subtitle);

			View v = inflater.inflate(R.layout.dynamicvehicleadd, null);
			v.setTag("FieldView" + j);

			ImageView minusimge = (ImageView) v
					.findViewById(R.id.minusimageeqp);
			ImageView deleteBtn = (ImageView) v.findViewById(R.id.editimage);

			minusimge.setTag(j);
			deleteBtn.setTag("123" + j);
			// The delete button's view id is set to the entry index, which its click handler uses
			// to remove the entry.
			deleteBtn.setId(j);
			LinearLayout fieldrow = (LinearLayout) v
					.findViewById(R.id.fieldrow);

			minusimge.setTag(j);
			fieldrow.setTag("000" + j);

			// Entry format: "type =uuid=name =license plates "
			StringTokenizer st = new StringTokenizer(VehicleUUID.get(j), "=");

			String attrname = st.nextToken();

			st.nextToken();
			String v23 = st.nextToken();

			subtitle.setText(v23 + " - "
					+ subtitle.getText().toString());

			String attrvalue = st.nextToken();

			TextView attsname = (TextView) v.findViewById(R.id.vehiclename);

			TextView attsvalue = (TextView) v.findViewById(R.id.aattvalue);

			attsname.setText(v23 + "");
			attsvalue.setText(attrname + ": " + attrvalue);

			fieldrow.setOnClickListener(new View.OnClickListener() {
								
				@Override
				public void onClick(View arg0) {
					click.getVehicle(activity, uuid, fields, fieldsmultimedia,
	    					VehicleUUID, uuid, returnActivity, "", exttype, "", insUuid, act,
	            			LicensePlate, action);

				}
			});

			linlActivityContainer.addView(v);

			minusimge.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View view) {

					View parent = (View) view.getParent().getParent();
					ImageView imagedelete = (ImageView) parent
							.findViewWithTag("123" + view.getTag());
					ImageView minus_img = (ImageView) parent
							.findViewWithTag(view.getTag());

					imagedelete.setVisibility(View.VISIBLE);

					imagedelete.setImageResource(R.drawable.deletex);
					minus_img.setImageResource(R.drawable.minus_icon_rotate);
				}
			});

			deleteBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removes by the view id set above, then redraws so the ids match the new
					// positions.
					VehicleUUID.remove(v.getId());
					createVehicleField();

				}
			});
		}
	}

	/**
	 * The first pass reads only the image size. The scale doubles while halving both sides would
	 * still leave each at 200 or more: 1600x1200 gives 800x600, then 400x300, and stops before
	 * 200x150, so the sample size is 4. A missing file returns null.
	 */
	protected Bitmap decodeFile(File f) {
		try {

			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new FileInputStream(f), null, o);

			final int REQUIRED_SIZE = 200;

			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
		} catch (FileNotFoundException e) {
		}
		return null;
	}

	public Cursor getData(String values, String table, String condition) {
		// The query is stored in the "Sql" setting before MCTD# is quoted, so the stored text
		// differs from what runs.
		String query = "select " + values + " from " + table + " " + condition;

		appUtil.setSetting(context, "Sql", query);

		// Quotes the column so SQLite reads the # as part of its name: WHERE MCTD#='5' becomes
		// WHERE "MCTD#"='5'.
		condition = condition.replace("MCTD#", "\"MCTD#\"");
		Cursor cur = dbAdapter.rawQuery("select " + values + " from " + table
				+ " " + condition, null);
		// The cursor is returned already on its first row, and the caller must close it.
		cur.moveToFirst();

		return cur;
	}

}
