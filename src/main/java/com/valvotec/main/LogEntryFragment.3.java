package com.valvotec.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CommonData;
import com.valvotec.util.Field;
import com.valvotec.util.blackbox.BlackBoxValues;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogEntryFragment extends Common {

	Context context;
	FieldClickInterface click;
	FieldFragment.FieldListener fieldListener;
	NewAttributeFragment.NewAttributeListener boolClick;
	BlackBoxValues blackBoxValues;
	LinearLayout plus;
	LinearLayout midnightOdometer, endOdometer;
	LinearLayout fieldrow;
	ImageView deleteBtn;
	TextView maintitle, eqpHead, performInspection;
	TextView subtitle;
	String attvalue;
	private boolean ifexttype;
	View view = null;
	ArrayList<Field> fields = new ArrayList<>();
	ArrayList<Field> fieldsmultimedia = new ArrayList<>();
	ArrayList<String> VehicleUUID = new ArrayList<>();
	String uuid = "";
	String action = "";
	String activity = "";
	String exttype = "";
	String selector = "";
	String ReturnActivity = "";
	String linkuuid = "";
	String LicensePlate = "";
	String act = "";
	String insUuid = "";
	String typeClass = "";
	String listItem = "";
	boolean wait_time_rule = false;
	boolean isEnabled = false;

	/**
	 * Strips one matching pair of surrounding quotes, double or single, after trimming, so a link
	 * value such as "\"abc\"" or "'abc'" becomes abc. A lone quote character, or quotes that do
	 * not match at both ends, is returned unchanged.
	 */
	private static String linkValue(String raw) {
		String value = raw.trim();
		if (value.length() > 1
				&& ((value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"')
				|| (value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\''))) {
			value = value.substring(1, value.length() - 1);
		}
		return value;
	}

	/**
	 * Rebuilds the whole attribute table from fields, one inflated row per field, and wires the
	 * click handlers for each row. It is called again after a row is deleted, so every step here
	 * must tolerate running repeatedly on the same view. Any Throwable is passed to rethrow$
	 * rather than swallowed.
	 */
	public void createFieldView() {

		try {

			// The key includes a trailing space and must match the stored setting exactly.
			String owner = getSetting("OWNER ", "");

			TableLayout table = (TableLayout) view
					.findViewById(R.id.dynamics);

			maintitle = ((TextView) view.findViewById(R.id.fieldheading));
			subtitle = (TextView) view.findViewById(R.id.subtitle);

			// Clears old rows first, because this method is re-entered after a delete; without
			// this, rows would be duplicated.
			table.removeAllViews();
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			Field f3 = new Field();
			Field f4 = new Field();

			String odometerVal = "";
			// The admin list is shown only for driver information, and only when the AdminList
			// setting holds a JSON array. A parse failure leaves the section partly filled, but
			// the field rows below are still built.
			if (activity.equals("IDDLDriverInformation")) {
				String AdminListInfo = getSetting("AdminList", "");
				if (!AdminListInfo.equals("")) {
					try {
						view.findViewById(R.id.adminListHeading)
								.setVisibility(View.VISIBLE);
						TableLayout adminTable = (TableLayout) view
								.findViewById(R.id.dynamicAdminList);
						adminTable.setVisibility(View.VISIBLE);
						adminTable.removeAllViews();

						JSONArray jsonArray = new JSONArray(AdminListInfo);
						for (int i = 0; i < jsonArray.length(); i++) {
							View createThisView = inflater.inflate(
									R.layout.detail_itemlistrow, null);
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							((TextView) createThisView
									.findViewById(R.id.entrytype))
									.setText(jsonObject
											.getString("company_name"));
							((TextView) createThisView
									.findViewById(R.id.entrydate))
									.setText("UserId: "
											+ jsonObject.getString("email"));
							createThisView.findViewById(R.id.imageView1)
									.setVisibility(View.GONE);
							adminTable.addView(createThisView);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// Takes the odometer from the newest non-deleted log, but only when that log is On
			// Duty. Otherwise odometerVal stays empty, and the Off Duty carry-over further down
			// never fires.
			if (checkTable("DriverLog")
					&& (activity.equals("DriverLog") || activity
							.equals("IDDLInspection"))) {
				Cursor cursor = null;
				try {
					cursor = dbAdapter
							.rawQuery(
									"SELECT Type_Driver_Log, Odometer, Start FROM DriverLog"
											+ " WHERE deleted != 1 ORDER BY Start DESC LIMIT 1",
									null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							// getString(0) on a null Type_Driver_Log would throw here; the catch
							// below absorbs it and odometerVal stays empty.
							if (cursor.getString(0).equals("On Duty")) {
								odometerVal = cursor.getString(1);
							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				}

			}

			// These flags persist across loop iterations. isOffDuty is set on the "Type Driver
			// Log" row and read on a later "Odometer" row, so that row must come after the type
			// row in fields for the carry-over to work.
			boolean isOffDuty = false;
			boolean iftaType = false;
			for (int i = 0; i < fields.size(); i++) {

				View createThisView = inflater.inflate(R.layout.dynamiclayout,
						null);

				// Inspection rows are greyed out and disabled unless both isEnabled and ifexttype
				// are true. Mixed combinations keep the layout's default look.
				if (activity.equals("IDDLInspection") && !isEnabled
						&& !ifexttype) {
					createThisView.findViewById(R.id.fieldrow)
							.setBackgroundColor(Color.LTGRAY);
					createThisView.findViewById(R.id.fieldrow).setEnabled(false);
					createThisView.findViewById(R.id.minusimage).setEnabled(
							false);
				} else if (activity.equals("IDDLInspection") && isEnabled
						&& ifexttype) {
					createThisView.findViewById(R.id.fieldrow)
							.setBackgroundDrawable(
									getResources().getDrawable(
											R.drawable.plain));
					createThisView.findViewById(R.id.fieldrow).setEnabled(true);
					createThisView.findViewById(R.id.minusimage).setEnabled(
							true);
				}
				// The tags below form a lookup scheme. The minus image is tagged i (an Integer),
				// the delete button "0"+i, and the row "000"+i. The minus-image handler finds the
				// delete button by "0"+tag, and the row and delete handlers recover i with
				// Integer.parseInt. For example, "0003" parses to 3. Changing any prefix breaks
				// those lookups.
				createThisView.setTag("FieldView" + i);
				TextView ftitle = (TextView) createThisView
						.findViewById(R.id.atitle);
				TextView attvalue = (TextView) createThisView
						.findViewById(R.id.attvalue);
				TextView ifta_Driver = (TextView) createThisView
						.findViewById(R.id.exp_link);
				ImageView imageview = (ImageView) createThisView
						.findViewById(R.id.minusimage);
				imageview.setTag(i);

				// deleteBtn and fieldrow are fields that are overwritten on every pass. After the
				// loop they refer to the last row only; handlers read their own view through v
				// instead.
				deleteBtn = (ImageView) createThisView
						.findViewById(R.id.detaildeletebtn);
				deleteBtn.setTag("0" + i);

				fieldrow = (LinearLayout) createThisView
						.findViewById(R.id.fieldrow);

				Field f1 = fields.get(i);
				// The first field's value is used as the default title for every activity, so
				// fields must not be empty when this method runs.
				Field f2 = fields.get(0);
				// typeClass is taken from the "IFTA Type" row. State/Prov defaulting below only
				// applies when that row comes earlier in fields than State/Prov.
				if (activity.equals("IFTA")) {
					if (f1.name.equals("IFTA Type")) {
						typeClass = f1.val;
						iftaType = true;
					}

				}
				if (activity.equals("IFTA")) {
					if (null != typeClass && typeClass.equals("Fuel")
							&& f1.name.equals("State/Prov")) {
						// The Location setting wins over MapLocation. The second comma-separated
						// part is used as the state, e.g. "Austin, TX, USA" gives "TX". It is
						// accepted only if it matches a jurisdiction_values entry, ignoring case,
						// and the stParam text itself is stored.
						String dripLocation = getSetting("Location", "");
						if (dripLocation.equals("")) {
							dripLocation = getSetting("MapLocation", "");
						}

						if (!dripLocation.equals("")
								&& dripLocation.contains(",")) {
							String[] tempArry = dripLocation.split(",");
							String stParam = "";
							if (tempArry != null && tempArry.length > 1) {
								stParam = tempArry[1].trim();
							}
							String[] locstrings = getResources()
									.getStringArray(R.array.jurisdiction_values);
							for (String stateName : locstrings) {
								if (stParam.equalsIgnoreCase(stateName)) {
									f1.val = stParam;
									break;
								}
							}

						}
					}
				}

				boolean isType = false;

				if (ReturnActivity != null
						&& ReturnActivity.equals("Expense")) {
					isType = true;
				}
				// The link to the expense is shown only for Fuel rows of a Fuel-type IFTA record
				// that was not opened from an Expense, which prevents navigating back into the
				// record you came from.
				if (activity.equals("IFTA") && f1.name.equals("Fuel")
						&& typeClass != null && typeClass.equals("Fuel")
						&& isType == false) {
					ifta_Driver.setVisibility(View.VISIBLE);
				} else {
					ifta_Driver.setVisibility(View.GONE);
				}

				// When the waiting-time rule is off, "Waiting Time" is presented as "Off Duty".
				// The stored value is not changed.
				if (!wait_time_rule && f2.val.equals("Waiting Time")) {
					maintitle.setText("Off Duty");
				} else {
					maintitle.setText(f2.val);
				}

				// Each branch below rescans all fields on every row pass, so the header ends up
				// the same whichever row is being built. The per-row f1 checks act only on that
				// row.
				if (activity.equals("Contact")) {
					for (Field f : fields) {
						if (f.name.equals("First Name")) {
							maintitle.setText(f.val);
						} else if (f.name.equals("Last Name")) {
							maintitle
									.setText(maintitle.getText() + " " + f.val);
						} else if (f.name.equals("Company")) {
							subtitle.setText(f.val);
						}
					}
					ImageView imageView1 = (ImageView) view
							.findViewById(R.id.imageView1);
					imageView1.setImageResource(R.drawable.contactimage);
				} else if (activity.equals("DriverLog")) {
					String OffDuty = "";
					// An Off Duty entry following an On Duty log with a known odometer lets an
					// empty Odometer row inherit that reading.
					if (f1.name.equals("Type Driver Log")
							&& f1.val.equals("Off Duty") && !odometerVal.equals(
							"")) {
						isOffDuty = true;
					} else if (f1.name.equals("Odometer") && isOffDuty
							&& f1.val.equals("")) {
						f1.val = odometerVal;
					} else if (f1.name.equals("Start")) {
						// A missing Start is filled with the current UTC time in ISO form, e.g.
						// 2020-01-02T03:04:05.000Z, so the subtitle conversion always has input.
						if (f1.val == null || f1.val.equals("")) {
							SimpleDateFormat sdf1 = new SimpleDateFormat(
									"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
							Date date1 = new Date();
							sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
							f1.val = sdf1.format(date1);
						}
						subtitle.setText(convertGMTtoTimeZone(f1.val,
								"MM/dd/yy h:mm aa", null));
					}
					// Remark is filled with "Waiting Time" only when it is empty and the type row
					// precedes it in fields, because OffDuty is set while scanning the type row.
					for (Field f : fields) {
						if (f.name.equals("Type Driver Log")) {
							maintitle.setText(f.val);
							if (f.val.equals("Waiting Time")) {
								for (Field remark : fields) {
									if (remark.name.equals("Remark")) {
										OffDuty = "Waiting Time";
										break;
									}
								}

							}
						} else if (f.name.equals("Remark")) {
							if (f.val.equals("")) {
								if (!OffDuty.equals("")) {
									f.val = OffDuty;
								}
							}
						}
					}

					// Removable "0" hides the minus image further down, so the log type cannot be
					// removed.
					if (f1.name.equals("Type Driver Log"))
						f1.Removable = "0";
					ImageView imageView1 = (ImageView) view
							.findViewById(R.id.imageView1);
					imageView1.setImageResource(R.drawable.driving_icon);
				} else if (activity.equals("Expense")) {
					// The field is renamed in place. Later passes, and the data handed to click
					// handlers, see "Taxes Paid?" rather than "Tax Paid".
					if (f1.name.equals("Tax Paid")) {
						f1.name = "Taxes Paid?";
						if (action.equals("new"))
							f1.val = "Yes";
					}
					if (f1.name.equals("Fuel Type")) {
						if (f1.val.equals("") && action.equals("new"))
							f1.val = "Diesel";
					}
					if (f1.name.equals("Fuel")) {
						String owner_rulename = getSetting("rulename", "");
						String fuel_unit = "";
						if (owner_rulename.contains("Canada")
								|| owner_rulename.contains("Mexico")) {
							fuel_unit = " L";
						} else {
							fuel_unit = " Gal";
						}
						// Only the numeric part before the first space is kept, and the unit is
						// reapplied from the rule name. For example, "12.5 Gal" under a Canada
						// rule becomes "12.5 L". An empty value becomes " L" or " Gal".
						String[] split_fuel = f1.val.split(" ");
						if (split_fuel != null && split_fuel.length > 0) {

							f1.val = split_fuel[0] + fuel_unit;
						}

					}
					if (f1.name.equals("Category")) {
						if (f1.val.equals("") && action.equals("new"))
							f1.val = "Fuel";
					}
					for (Field f : fields) {
						if (f.name.equals("Description")) {
							maintitle.setText(f.val);
						} else if (f.name.equals("Date")) {
							subtitle.setText("Date: "
									+ convertGMTtoTimeZone(f.val,
											"MM/dd/yy h:mm aa", null));
						} else if (f.name.equals("Cost")) {
							subtitle.setText(subtitle.getText() + " Cost: "
									+ f.val);
						}
					}
					ImageView imageView1 = (ImageView) view
							.findViewById(R.id.imageView1);
					imageView1.setImageResource(R.drawable.moneyatt);
				} else if (activity.equals("IDDLInspection")) {
					// Any Type other than the four listed maps to preTrip.
					if (f1.name.equals("Type")) {
						String val = f1.val;
						if (val.equals("Load Check")) {
							setSetting("typeodometer", "check");
						} else if (val.equals("Post-trip")) {
							setSetting("typeodometer", "postTrip");
						} else if (val.equals("Daily")) {
							setSetting("typeodometer", "daily");
						} else if (val.equals("Failed")) {
							setSetting("typeodometer", "Failed");
						} else {
							setSetting("typeodometer", "preTrip");
						}

					}
					// midnightOdometer, endOdometer, eqpHead and performInspection are fields that
					// must be assigned before this runs for an inspection; a null here throws and
					// is rethrown.
					if (f1.name.equals("Midnight odometer")) {
						midnightOdometer.setVisibility(View.GONE);
					} else if (f1.name.equals("End odometer")) {
						endOdometer.setVisibility(View.GONE);
					}

					// These rows are built and kept in the table but hidden, so their indices
					// still line up with fields.
					if (f1.name.equals("Start Inspection")
							|| f1.name.equals("End Inspection")) {
						createThisView.setVisibility(View.GONE);
					}
					for (Field f : fields) {
						if (f.name.equals("Date")) {
							maintitle.setText(""
									+ convertGMTtoTimeZone(f.val,
											"MM/dd/yy h:mm aa", null));
						} else if (f.name.equals("Type")) {
							subtitle.setText(f.val);
						}
						if (f.name.equals("Type")) {
							if (f.val.equals("Load Check")
									|| f.val.equals("Post-trip")
									|| f.val.equals("Daily")
									|| f.val.equals("Failed")) {

								midnightOdometer.setVisibility(View.GONE);
								endOdometer.setVisibility(View.GONE);
							}
							if (f.val.equals("Failed")) {
								eqpHead.setVisibility(View.GONE);
								performInspection.setVisibility(View.GONE);
							}
						}

					}
					if (f1.name.equals("Location")) {
						f1.Removable = "0";
					}

					ImageView imageView1 = (ImageView) view
							.findViewById(R.id.imageView1);
					imageView1.setImageResource(R.drawable.inspections);
				} else if (activity.equals("IDDLInspectionFailure")) {
					ImageView imageView1 = (ImageView) view
							.findViewById(R.id.imageView1);
					imageView1.setImageResource(R.drawable.inspections);
					subtitle.setText("");
				} else if (activity.equals("Vehicle")) {
					for (Field f : fields) {
						if (f.name.equals("Name")) {
							maintitle.setText(f.val);
						} else if (f.name.equals("Type")) {
							subtitle.setText(f.val);
						} else if (f.name.equals("License Plates")) {
							subtitle.setText(subtitle.getText() + ": " + f.val);
						}
					}
					ImageView imageView1 = (ImageView) view
							.findViewById(R.id.imageView1);
					imageView1.setImageResource(R.drawable.equipments);
				} else if (activity.equals("Load")) {
					if (f1.name.equals("Description")) {
						maintitle.setText(f1.val);
					} else if (f1.name.equals("Distance")) {
						createThisView.setVisibility(View.GONE);
					}
					ImageView imageView1 = (ImageView) view
							.findViewById(R.id.imageView1);
					imageView1.setImageResource(R.drawable.equipments);
				} else if (activity.equals("IDDLDriverInformation")) {
					activity = "IDDLDriverInformation";
					ImageView imageView1 = (ImageView) view
							.findViewById(R.id.imageView1);
					for (Field f : fields) {
						if (f.name.equals("Name")) {
							maintitle.setText(f.val.replace("_", " "));

						} else if (f.name.equals("Email")) {
							subtitle.setText("UserId : " + f.val);
						}
					}
					imageView1.setVisibility(View.GONE);
				} else if (activity.equals("Activity")) {
					activity = "Activity";
					String s = "";
					for (Field f : fields) {
						if (f.name.equals("Description")) {
							maintitle.setText(f.val);
						} else if (f.name.equals("Project")) {
							String sk = f.val;
							if (sk.equals("")) {
								subtitle.setText("No Project:");
							} else {
								subtitle.setText(f.val);
							}
						} else if (f.name.equals("Start")) {
							s = f.val;
						} else if (f.name.equals("End")) {
							// 3600000 is the number of milliseconds in an hour. s must be set by a
							// Start row earlier in fields than End, otherwise the difference is
							// taken from an empty start.
							String ss = f.val;
							subtitle.setText(subtitle.getText() + ": Duration: "
									+ (getDifference(s, ss) / 3600000)
									+ " hour");
						}
					}
					ImageView imageView1 = (ImageView) view
							.findViewById(R.id.imageView1);
					imageView1.setImageResource(R.drawable.activitycellimage);
				} else if (activity.equals("IFTA")) {

					for (Field f : fields) {
						// Writes the remembered typeClass back to the IFTA Type field, so a type
						// chosen earlier is kept when the view is rebuilt.
						if (iftaType == true) {
							if (f.name.equals("IFTA Type")) {
								f.val = typeClass;
								maintitle.setText(f.val);
							}
						}
						if (f.name.equals("Start")) {
							String ss = convertGMTtoTimeZone(f.val,
									"MM/dd/yy h:mm aa", null);
							subtitle.setText(ss);
						}
						// "Equipment" is renamed to "Equipment Number" so both spellings are
						// treated alike from now on.
						if (f.name.equals("Equipment Number")
								|| f.name.equals("Equipment")) {
							f.name = "Equipment Number";
							if (!VehicleUUID.isEmpty()) {
								// Uses the most recent VehicleUUID entry and takes its third
								// "="-separated token, e.g. "a=b=Truck12" gives "Truck12". An
								// entry with fewer than three tokens throws
								// NoSuchElementException.
								StringTokenizer st = new StringTokenizer(VehicleUUID.get(VehicleUUID.size()-1), "=");
								st.nextToken();
								st.nextToken();
								f.val = st.nextToken();
							} else {
								// With no vehicle chosen, the default equipment comes from three
								// sources, tried in order. First, the single assigned vehicle.
								// Second, the single driver-owned power unit. Third, the newest
								// Truck linked from Pre-trip inspections since the last reset. The
								// result fills the field only if it is still empty.
								String assignedEquipment = "";
								ApplicationUtil util = new ApplicationUtil(context);
								int numberOfAssignedNVehicles = util.getNumberOfAssignedVehicle(owner);
								int numOfPartialOffices = util.getNumberOfDriverOwnedPowerUnits(owner);
								if (numberOfAssignedNVehicles == 1) {

									Cursor OwnerEq = null;
									try {

										// owner is wrapped in % wildcards, so it matches anywhere
										// inside MWEditAccess.
										OwnerEq = Common.dbAdapter.rawQuery("SELECT Type, Name FROM Vehicle WHERE deleted != 1 AND Type NOT IN ("+util.getNonPowerUnitsAsString(null)+") AND MWEditAccess LIKE ?",
												new String[]{"%"+owner+"%"});
										if(OwnerEq != null && OwnerEq.moveToFirst()) {
											assignedEquipment = OwnerEq.getString(OwnerEq.getColumnIndex("Name"));
										}
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										if (OwnerEq != null && !OwnerEq.isClosed())
											OwnerEq.close();
									}

								} else if (numOfPartialOffices == 1) {
									Cursor OwnerEq = null;
									try {
										OwnerEq = Common.dbAdapter.rawQuery("SELECT Type, Name FROM Vehicle WHERE deleted != 1 AND Type NOT IN ("+util.getNonPowerUnitsAsString(null)+") AND Owner = ?",
												new String[]{owner});
										if(OwnerEq != null && OwnerEq.moveToFirst()) {
											assignedEquipment = OwnerEq.getString(OwnerEq.getColumnIndex("Name"));
										}
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										if (OwnerEq != null && !OwnerEq.isClosed())
											OwnerEq.close();
									}

								} else if (checkTable("IDDLInspection")) {
									Cursor Inspec = null;
									String locatedState = getTimeZoneId(getSetting("ZoneID", "GMT").replace(" ", "_"));
									DateTimeFormatter sdf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
									// Inspections are counted from FirstLogDateAfterReset, read in
									// the driver's zone. With no reset date, the search starts
									// from the current time.
									DateTime dateTime = getSetting("FirstLogDateAfterReset", "").equals("") ? new DateTime() : new DateTime(getSetting("FirstLogDateAfterReset", ""), DateTimeZone.forID(locatedState));

									try {
										Inspec = dbAdapter.rawQuery("SELECT links FROM IDDLInspection"
																		+ " WHERE deleted != 1 AND DATETIME(Date) >="
																		+ " Datetime('"+sdf.print(dateTime)+"') "
																		+ "AND Type = 'Pre-trip' AND owner = ? "
																		+ "ORDER BY Date DESC", new String[]{owner});
										if (Inspec != null) {
											if (Inspec.moveToFirst()) {
												for (; !Inspec.isAfterLast(); Inspec.moveToNext()) {
													String links = Inspec.getString(0);
													// links looks like "key:uuid,key:uuid}". Each entry
													// is split on ":", a trailing "}" is removed, and
													// linkValue strips any quotes before the uuid
													// lookup.
													if (links.contains(",")) {
														String[] link = Inspec.getString(0).split(",");
														// the first truck found among the links ends this record only
														for(String ss : link) {
															String[] substring = ss.split(":");
															if(substring.length > 1) {
																if(substring[1].contains("}")) {
																	substring[1] = substring[1].replace("}", "");

																}
																Cursor equip = null;
																try {
																	equip = dbAdapter.rawQuery("SELECT Type, Name FROM Vehicle WHERE deleted != 1 AND uuid = ?", new String[]{linkValue(substring[1])});
																	if (equip != null && equip.moveToFirst()
																			&& equip.getString(0).equals("Truck")) {
																		assignedEquipment = equip.getString(1);
																		// break leaves only the inner link loop; the outer
																		// cursor loop continues, so a later, older
																		// inspection can overwrite assignedEquipment.
																		break;
																	}
																	equip.close();
																} catch (Exception e) {
																	e.printStackTrace();
																}
															}
														}
													} else {
														String[] link = Inspec.getString(0).split(":");
														if (link.length > 1) {
															if(link[1].contains("}")) {
																link[1] = link[1].replace("}", "");

															}
															Cursor equip = null;
															try {
																equip = dbAdapter.rawQuery("SELECT Type, Name FROM Vehicle WHERE deleted != 1 AND uuid = ?", new String[]{linkValue(link[1])});
																if(equip != null) {
																	if(equip.moveToFirst()) {

																		if (equip.getString(0).equals("Truck")) {
																			assignedEquipment = equip.getString(1);
																			// This break ends the cursor loop itself, so the
																			// newest single-link inspection that points at a
																			// Truck wins.
																			break;
																		}
																	}
																}
															} catch (Exception e) {
																e.printStackTrace();
															}

														}
													}

												}
											}

										}
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										if (Inspec != null && !Inspec.isClosed())
											Inspec.close();
									}
								}
								if (f.val.equals(""))
									f.val = assignedEquipment;
							}

						}
						if (f.name.equals("State/Prov")) {
							// Once a valid selector is stored in listItem, rebuilds keep showing
							// it even after selector becomes empty.
							if (selector == null) {
								selector = "";
							} else {
								if (selector != null && !selector.equals("")) {
									String[] locstrings = getResources()
											.getStringArray(
													R.array.jurisdiction_values);
									ArrayList<String> list = new ArrayList<String>();
									list.addAll(Arrays.asList(locstrings));
									if (list.contains(selector)) {
										f.val = selector;
										listItem = selector;
									}
								} else {
									if (listItem != null && !listItem.equals(""))
										f.val = listItem;
								}
							}
						}
						if (f.name.equals("Odometer")) {
							if (action.equals("new")) {
								if (f.val == null || f.val.equals("")) {
									// With ELD on, the live black-box reading is used. Otherwise
									// the newest odometer is taken across inspections, driver logs
									// and history, ordered by record date. Only tables that exist
									// are included in the UNION.
									if (getSetting("ELD", "false").equals("true")) {
										f.val = Double.toString(blackBoxValues.odometer);
									} else {
										try {
											String sql = "";
											String[] sqlArgs = null;
											if (checkTable("IDDLInspection")) {
												// The schema is probed with a single row to decide
												// whether the inspection column is Odometer or
												// Start_odometer. owner binds only to the inspection
												// query, which is always first in the UNION.
												Cursor cursor = dbAdapter.rawQuery("SELECT * FROM IDDLInspection LIMIT 0, 1", null);
												cursor.moveToFirst();
												if (cursor.getColumnIndex("Odometer") == -1 && cursor.getColumnIndex("Start_odometer") != -1)
													sql = "SELECT Start_odometer AS Odometer, IDDLInspection.Date AS RecordDate FROM IDDLInspection WHERE deleted != 1 AND Type != 'Failed' AND Owner = ?";
												else
													sql = "SELECT Odometer AS Odometer, IDDLInspection.Date AS RecordDate FROM IDDLInspection WHERE deleted != 1 AND Type != 'Failed' AND Owner = ?";
												sqlArgs = new String[]{owner};
												if (cursor != null && !cursor.isClosed())
													cursor.close();
											}
											if (checkTable("DriverLog")) {
												if (!sql.equals("")) {
													sql = sql + " UNION ";
												}
												sql = sql + "SELECT Odometer, DriverLog.Start AS RecordDate FROM DriverLog WHERE deleted != 1";
											}
											if (checkTable("History")) {
												if (!sql.equals("")) {
													sql = sql + " UNION ";
												}
												sql = sql + "SELECT Odometer, History.Time AS RecordDate FROM History WHERE deleted != 1";
											}
											if (!sql.equals("")) {
												try {
													sql = sql + " ORDER BY RecordDate DESC LIMIT 1 ";
													Cursor cursor = dbAdapter.rawQuery(sql, sqlArgs);
													if (cursor != null) {
														if (cursor.moveToFirst()) {
															f.val = cursor.getString(cursor.getColumnIndex("Odometer"));
														}
													}
													if (cursor != null && !cursor.isClosed())
														cursor.close();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}
						}

					}
					ImageView imageView1 = (ImageView) view
							.findViewById(R.id.imageView1);
					imageView1.setImageResource(R.drawable.ifta_place_holder);
				}

				// Field names may use underscores in place of spaces, so both spellings get the
				// short "Type" title.
				if (f1.name.replace("_", " ").equals("Type Driver Log")) {
					ftitle.setText("Type");
				} else if (activity.equals("Vehicle")
						&& f1.name.equals("Name")) {

					ftitle.setText("Number");
				} else if (activity.equals("IDDLInspectionFailure")
						&& f1.name.equals("Vehicle ID")) {
					ftitle.setText("License Plate Number");
				} else if (activity.equals("Vehicle")
						&& f1.name.equals("Black Box Serial")) {

					String deviceTitle = "ELD";
					ApplicationUtil utility = new ApplicationUtil(context);
					if (utility.isAOBRDSubscription()) {
						deviceTitle = "AOBRD";
					}
					ftitle.setText(deviceTitle + " ID");
				} else {
					// "%23" is shown as "#".
					ftitle.setText(f1.name.replace("%23", "#"));
				}

				// An empty date is filled with the current UTC time so parsing cannot fail on it.
				// The parsed date and the dd-MMM formatter here are not used further.
				if (f1.extendedtype.equals("Date and time")) {
					SimpleDateFormat sdf1 = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
					Calendar calendar = Calendar.getInstance(Locale.US);
					Date date = calendar.getTime();
					try {
						if (f1.val == null || f1.val.equals("")) {
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
							sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
							f1.val = sdf.format(new Date());
						}
						date = sdf1.parse(f1.val);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					SimpleDateFormat sdf = new SimpleDateFormat(
							"dd-MMM-yyyy h:mm:ss aa", Locale.US);
					if (activity.equals("Load")) {
						if (f1.name.equals("PickUp")) {
							subtitle.setText(convertTime(f1.val,
									"MM/dd/yy h:mm aa"));
							attvalue.setText(convertTime(f1.val,
									"MM/dd/yy h:mm aa"));
						} else if (f1.name.equals("Delivery")) {
							attvalue.setText(convertTime(f1.val,
									"MM/dd/yy h:mm aa"));
						} else if (f1.name.equals("Actual PickUp")) {
							attvalue.setText(convertTime(f1.val,
									"MM/dd/yy h:mm aa"));
							// This sentinel date marks an actual pickup that has not happened, so
							// the subtitle keeps the planned pickup time.
							if (!f1.val.equals("2222-01-01T23:59:59.000Z")) {
								subtitle.setText(convertTime(f1.val,
										"MM/dd/yy h:mm aa"));
							}
						} else if (f1.name.equals("Actual Delivery")) {
							attvalue.setText(convertTime(f1.val,
									"MM/dd/yy h:mm aa"));
						} else {
							attvalue.setText(convertTime(f1.val,
									"MM/dd/yy h:mm aa"));
						}
					} else {
						attvalue.setText(convertGMTtoTimeZone(f1.val,
								"MM-dd-yy h:mm aa", null));
					}

				} else if (f1.extendedtype.equals("Location")) {
					// Values containing a double quote are treated as structured location text and
					// resolved to a name; plain text is shown as-is.
					if (f1.val != null && f1.val.contains("\"")) {
						attvalue.setText(getLocationNameFromLocationField(f1.val));
					} else {
						if (f1.val != null) {
							attvalue.setText(f1.val);
						}
					}
				}

				else {
					if (f1.val != null) {
						if (!wait_time_rule
								&& f1.val.replace("_", " ").equals(
										"Waiting Time")) {
							attvalue.setText("Off Duty");
						} else if (f1.name.equals("Status")) {
							if (f1.val.equals("Yes")) {
								attvalue.setText("Pass");
							} else {
								attvalue.setText("Fail");
							}
						} else {
							attvalue.setText(f1.val.replace("_", " "));
						}

					}
				}

				if (f1.Removable.equals("1"))
					imageview.setVisibility(View.VISIBLE);
				else
					imageview.setVisibility(View.GONE);

				if (f1.name.equals("RestrictedDrivers")
						&& activity.equals("Telemetry")) {
					createThisView.setVisibility(View.GONE);
				}
				// These rows are hidden, not removed, so click tags still map to the same index in
				// fields.
				if ((f1.name.equals("Status") || f1.name.equals("Result")
						|| f1.name.equals("Sequence ID") || f1.name
						.equals("Total Engine Hours"))
						&& (activity.equals("IDDLInspection") || activity
								.equals("Vehicle")))
					createThisView.setVisibility(View.GONE);

				if (f1.name.equals("Origin")
						&& !activity.equals("Telemetry")) {
					createThisView.setVisibility(View.GONE);
				} else if ((f1.name.equals("ELD ID") || f1.name.equals("AOBRD ID"))
						&& !activity.equals("Telemetry")
						&& !activity.equals("Vehicle")) {
					createThisView.setVisibility(View.GONE);
				} else if (activity.equals("Load")
						&& (f1.name.equals("Travel Time") || f1.name
								.equals("Type"))) {
					createThisView.setVisibility(View.GONE);
				} else if (activity.equals("IFTA")
						&& (f1.name.equals("Vehicle") || f1.name
								.equals("Equipment"))) {
					imageview.setVisibility(View.GONE);

				} else if (f1.name.equals("Event Record Status")
						|| (f1.name.equals("Event Record Origin")
								&& (activity.equals("DriverLog")
										|| activity.equals("Telemetry")))) {
					createThisView.setVisibility(View.GONE);
				}
				// Stored values use spaces for New York and Los Angeles, but the zone lookup needs
				// the underscore IDs. The abbreviation follows whether standard time is currently
				// in effect; the zones listed as "No DST" are fixed.
				if (f1.name.equals("Time Zone")) {
					if (f1.val.equals("America/Anchorage")) {
						if (isStandardOffset("America/Anchorage"))
							attvalue.setText("AKST");
						else
							attvalue.setText("AKDT");
					} else if (f1.val.equals("America/Chicago")) {
						if (isStandardOffset("America/Chicago"))
							attvalue.setText("CST");
						else
							attvalue.setText("CDT");
					} else if (f1.val.equals("America/New York")) {
						if (isStandardOffset("America/New_York"))
							attvalue.setText("EST");
						else
							attvalue.setText("EDT");
					} else if (f1.val.equals("Pacific/Honolulu")) {
						if (isStandardOffset("Pacific/Honolulu"))
							attvalue.setText("HST");
						else
							attvalue.setText("HDT");
					} else if (f1.val.equals("America/Denver")) {
						if (isStandardOffset("America/Denver"))
							attvalue.setText("MST");
						else
							attvalue.setText("MDT");
					} else if (f1.val.equals("America/Los Angeles")) {
						if (isStandardOffset("America/Los_Angeles"))
							attvalue.setText("PST");
						else
							attvalue.setText("PDT");
					} else if (f1.val.equals("America/Halifax")) {
						if (isStandardOffset("America/Halifax"))
							attvalue.setText("AST");
						else
							attvalue.setText("ADT");
					} else if (f1.val.equals("America/St_Johns")) {
						if (isStandardOffset("America/St_Johns"))
							attvalue.setText("NST");
						else
							attvalue.setText("NDT");
					} else if (f1.val.equals("America/Miquelon")) {
						if (isStandardOffset("America/Miquelon"))
							attvalue.setText("PMST");
						else
							attvalue.setText("PMDT");
					} else if (f1.val.equals("America/Dawson_Creek")) {
						attvalue.setText("MST No DST");
					} else if (f1.val.equals("America/Regina")) {
						attvalue.setText("CST No DST");
					} else if (f1.val.equals("America/Resolute")) {
						attvalue.setText("EST No DST");
					} else if (f1.val.equals("America/St_Thomas")) {
						attvalue.setText("AST No DST");
					}
				}
				if (f1.name.equals("Odometer")
						|| f1.name.equals("Start odometer")
						|| f1.name.equals("Midnight odometer")
						|| f1.name.equals("End odometer")) {
					// Blank or literal "null" readings show as 0.0. Any other non-numeric value
					// makes BigDecimal throw, and the whole build is rethrown.
					if (f1.val == null || f1.val.equals("")
							|| f1.val.equalsIgnoreCase("null")) {
						attvalue.setText("0.0");
					} else {
						BigDecimal amount;
						amount = new BigDecimal(f1.val);
						attvalue.setText(getOneDecimalFormatedValue(amount));
					}
				}
				if (activity.equals("IDDLInspectionFailure")
						&& (f1.name.equals("Equipment Name") || f1.name
								.equals("Vehicle ID"))) {

					imageview.setVisibility(View.GONE);

				}

				imageview.setTag(i);
				fieldrow.setTag("000" + i);

				fieldrow.setOnClickListener(new View.OnClickListener() {

					@SuppressWarnings("unchecked")
					@Override
					public void onClick(View v) {

						// Ignores taps while another editor is open, so two screens are not
						// stacked for one field.
						if (isAlreadyOpened()) {
							return;
						}
						// The row tag "000"+i parses back to i. fields must not have changed size
						// since the build, or this picks the wrong field.
						Field f = fields.get(Integer.parseInt(v.getTag()
								.toString()));
						if (f.name.replace("_", " ").equals("Type Driver Log")
								&& activity.equals("DriverLog")) {
							click.editType(activity, uuid, fields,
									fieldsmultimedia, VehicleUUID, linkuuid,
									ReturnActivity,
									""
											+ Integer.parseInt(v.getTag()
													.toString()), exttype, "",
									insUuid, ReturnActivity, LicensePlate,
									action);
						} else if (f.name.equals("Time Zone")
								&& activity.equals("IDDLDriverInformation")) {
							click.getTimeZone(activity, uuid, fields,
									fieldsmultimedia, VehicleUUID, linkuuid,
									ReturnActivity,
									""
											+ Integer.parseInt(v.getTag()
													.toString()), f.extendedtype,
									f.val, insUuid, "", LicensePlate, action);

						}

						else if (f.extendedtype.equals("Location")) {

							if (activity.equals("IFTA")) {
								exttype = typeClass;
							}
							click.getLocation(activity, uuid, fields,
									fieldsmultimedia, VehicleUUID, linkuuid,
									ReturnActivity,
									""
											+ Integer.parseInt(v.getTag()
													.toString()), exttype,
									listItem, insUuid, ReturnActivity,
									LicensePlate, action);
						} else if (f.name.equals("Type")
								&& (activity.equals("Activity") || activity
										.equals("Vehicle"))) {
							click.getChangeActivity(activity, uuid, fields,
									fieldsmultimedia, VehicleUUID, linkuuid,
									ReturnActivity, "", "other",
									"" + Integer.parseInt(v.getTag().toString()),
									insUuid, ReturnActivity, LicensePlate,
									action);
						} else if (f.name.equals("Type")
								&& activity.equals("IDDLInspection")) {
							// not editable here
						} else if (f.name.equals("Status")
								&& (activity.equals("IDDLInspection") || activity
										.equals("Vehicle"))) {
							// not editable here
						} else if (f.name.equals("Time Code")
								&& (activity.equals("DriverLog") || activity
										.equals("IDDLInspection"))) {
							if (activity.equals("DriverLog")) {
								CommonData data = new CommonData(context);
								int count = data
										.getNumberOfRecordsInTable("Time_Code");
								if (count > 0)
									click.getAttributeListDetail(
											activity,
											uuid,
											fields,
											fieldsmultimedia,
											VehicleUUID,
											linkuuid,
											ReturnActivity,
											""
													+ Integer.parseInt(v
															.getTag().toString()),
											f.extendedtype, f.val, insUuid,
											ReturnActivity, LicensePlate,
											action);
								else
									click.getChangeActivity(activity, uuid,
											fields, fieldsmultimedia,
											VehicleUUID, linkuuid,
											ReturnActivity,
											""
													+ Integer.parseInt(v
															.getTag().toString()),
											f.extendedtype, f.val, insUuid,
											ReturnActivity, LicensePlate,
											action);
							} else
								click.getChangeActivity(activity, uuid,
										fields, fieldsmultimedia, VehicleUUID,
										linkuuid, ReturnActivity,
										""
												+ Integer.parseInt(v.getTag()
														.toString()),
										f.extendedtype, f.val, insUuid,
										ReturnActivity, LicensePlate, action);

						} else if (f.name.equals("Project Number")
								&& activity.equals("DriverLog")) {
							CommonData data = new CommonData(context);
							int count = data
									.getNumberOfRecordsInTable("Project_Number");
							if (count > 0)
								click.getAttributeListDetail(activity, uuid,
										fields, fieldsmultimedia, VehicleUUID,
										linkuuid, ReturnActivity,
										""
												+ Integer.parseInt(v.getTag()
														.toString()),
										f.extendedtype, f.val, insUuid,
										ReturnActivity, LicensePlate, action);
							else
								click.onFieldClicked(
										uuid,
										activity,
										fields,
										fieldsmultimedia,
										VehicleUUID,
										linkuuid,
										ReturnActivity,
										""
												+ Integer.parseInt(v.getTag()
														.toString()),
										f.extendedtype, f.val, insUuid,
										ReturnActivity, LicensePlate, action);
						} else if (f.name.equals("Fuel Type")
								&& activity.equals("Expense")) {
							click.getChangeActivity(activity, uuid, fields, fieldsmultimedia, VehicleUUID,
									linkuuid, ReturnActivity, "" + Integer.parseInt(v.getTag().toString()),
									f.name, selector, insUuid, ReturnActivity, LicensePlate, action);
						} else if (f.name.equals("Pay Type") && activity.equals("Expense")) {
							click.getChangeActivity(activity, uuid, fields, fieldsmultimedia, VehicleUUID,
									linkuuid, ReturnActivity, "" + Integer.parseInt(v.getTag().toString()),
									f.name, selector, insUuid, ReturnActivity, LicensePlate, action);
						} else if (f.name.equals("Fuel")
								&& activity.equals("Expense")
								&& ReturnActivity != null
								&& ReturnActivity.equals("IFTA")) {

							click.onFieldClicked(uuid, activity, fields,
									fieldsmultimedia, VehicleUUID, selector,
									ReturnActivity, "" + Integer.parseInt(v
											.getTag().toString()),
											f.extendedtype, f.val, insUuid,
											ReturnActivity, LicensePlate,
											action);
						} else if (f.name.equals("Fuel") && activity.equals("IFTA")
								&& ReturnActivity != null && ReturnActivity.equals("Expense")) {

							click.onFieldClicked(uuid, activity, fields,
									fieldsmultimedia, VehicleUUID, linkuuid,
									ReturnActivity, "" + Integer.parseInt(v
											.getTag().toString()),
											f.extendedtype, f.val, insUuid,
											ReturnActivity, LicensePlate,
											action);
						} else if (f.name.equals("Category")
								&& activity.equals("Expense")) {
							CommonData data = new CommonData(context);
							int count = data
									.getNumberOfRecordsInTable("Expense_Category");
							if (count > 0)
								click.getAttributeListDetail(activity, uuid,
										fields, fieldsmultimedia, VehicleUUID,
										linkuuid, ReturnActivity,
										""
												+ Integer.parseInt(v.getTag()
														.toString()),
										f.extendedtype, f.val, insUuid,
										ReturnActivity, LicensePlate, action);
							else
								click.onFieldClicked(
										uuid,
										activity,
										fields,
										fieldsmultimedia,
										VehicleUUID,
										linkuuid,
										ReturnActivity,
										""
												+ Integer.parseInt(v.getTag()
														.toString()),
										f.extendedtype, f.val, insUuid,
										ReturnActivity, LicensePlate, action);
						} else if (f.extendedtype.equals("Boolean")) {
							boolClick.getBooleanFragment(
									uuid,
									activity,
									fields,
									fieldsmultimedia,
									VehicleUUID,
									linkuuid,
									ReturnActivity,
									"" + Integer.parseInt(v.getTag().toString()),
									f.extendedtype, f.val, insUuid,
									ReturnActivity, LicensePlate, action);
						} else if ((f.name.equals("Jurisdiction") && activity
								.equals("Vehicle"))
								|| (activity.equals("IDDLDriverInformation") && f.name
										.equals("Driver License State"))) {
							click.getChangeActivity(activity, uuid, fields,
									fieldsmultimedia, VehicleUUID, linkuuid,
									ReturnActivity,
									""
											+ Integer.parseInt(v.getTag()
													.toString()), f.name, f.val,
									insUuid, ReturnActivity, LicensePlate,
									action);

						} else if (f.name.equals("IFTA Type")
								&& activity.equals("IFTA")) {
							// not editable here
						} else if ((f.name.equals("Equipment Number")
								|| f.name.equals("Equipment") || f.name
									.equals("Vehicle"))
								&& activity.equals("IFTA")) {

							click.getVehicle("IFTA-Vehicle", uuid,
									fields, fieldsmultimedia, VehicleUUID,
									linkuuid, ReturnActivity, "", typeClass,
									listItem, insUuid, act, LicensePlate,
									action);

						} else if ((f.name.equals("Odometer") || f.name
								.equals("Equipment"))
								&& activity.equals("IFTA")) {
							click.onFieldClicked(
									uuid,
									activity,
									fields,
									fieldsmultimedia,
									VehicleUUID,
									linkuuid,
									ReturnActivity,
									""
											+ Integer.parseInt(v.getTag()
													.toString()), typeClass,
									listItem, insUuid, ReturnActivity,
									LicensePlate, action);
						} else if (f.name.equals("Fuel")
								&& activity.equals("IFTA")
								&& typeClass.equals("Fuel")) {
							// The record state is saved before moving on to the linked expense.
							// The expense uuid comes first from the IFTA links, then from
							// linkuuid. If none is found, a new expense is started with a blank
							// Receipt image slot.
							maintainRecordState(uuid, fields);
							String expUuid = "";
							Cursor recordCursor = null, ExpenseCursor = null;
							if (checkTable("IFTA") && checkTable("Expense")) {
								try {
									ExpenseCursor = dbAdapter.rawQuery("SELECT links FROM IFTA"
											+ " WHERE deleted != 1 AND uuid = ?", new String[]{uuid});
									if (ExpenseCursor != null && ExpenseCursor.moveToFirst()) {
										expUuid = getExpenseOrIftaUuidFromLink(ExpenseCursor);
									}
									if (ExpenseCursor != null && !ExpenseCursor.isClosed())
										ExpenseCursor.close();

									if (expUuid.equals("") && linkuuid != null && !linkuuid.equals("")) {
										expUuid = linkuuid;
									}
									recordCursor = dbAdapter.rawQuery("SELECT * FROM Expense"
											+ " WHERE deleted != 1 AND uuid = ?", new String[]{expUuid});

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (expUuid != null && !expUuid.equals("") && recordCursor != null
									&& recordCursor.moveToFirst()) {

								fieldsmultimedia.clear();
								for (; !recordCursor.isAfterLast(); recordCursor.moveToNext()) {
									JSONObject jsAttachment = null;
									try {
										jsAttachment = new JSONObject(recordCursor.getString(
												recordCursor.getColumnIndex("attachments")));
										// Each attachment key becomes one multimedia field, with
										// its length and content type. A malformed attachment only
										// skips the rest of that record.
										@SuppressWarnings("unchecked")
										Iterator<String> i = jsAttachment.keys();
										Field multiMediaField = new Field();
										while (i.hasNext()) {
											multiMediaField = new Field();
											multiMediaField.name = i.next();
											JSONObject object = new JSONObject(jsAttachment.getString(multiMediaField.name));
											multiMediaField.filelength = Integer.parseInt(object.getString("length"));
											multiMediaField.contentType = object.getString("content_type");
											fieldsmultimedia.add(multiMediaField);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}
								if (recordCursor != null && !recordCursor.isClosed())
									recordCursor.close();
								ArrayList<Field> expenseFields = getDefaultFieldsWithValue("Expense",
										expUuid);
								fieldListener.fieldBackClcik("Expense", expUuid,
										expenseFields, fieldsmultimedia, VehicleUUID,
										uuid, "IFTA", "", "Text", uuid,
										"", "", "", "edit");
							} else {
								fieldsmultimedia.clear();
								Field imageField = new Field("Receipt",
														"", exttype, "", "1", 0, "image/jpg");
								fieldsmultimedia.add(imageField);
								ArrayList<Field> expenseFields = getDefaultFields("Expense");
								fieldListener.fieldBackClcik("Expense", UUID
										.randomUUID().toString(), expenseFields,
										fieldsmultimedia, VehicleUUID, uuid,
										"IFTA", "", typeClass, uuid, "", "", "",
										"new");
							}
						} else if (f.name.equals("Fuel")
								&& activity.equals("IFTA")) {
							click.onFieldClicked(
									uuid,
									activity,
									fields,
									fieldsmultimedia,
									VehicleUUID,
									linkuuid,
									ReturnActivity,
									""
											+ Integer.parseInt(v.getTag()
													.toString()), typeClass,
									listItem, insUuid, ReturnActivity,
									LicensePlate, action);
						}

						else

						if (f.name.equals("State/Prov")
								&& activity.equals("IFTA")) {
							click.getChangeActivity(activity, uuid, fields,
									fieldsmultimedia, VehicleUUID, linkuuid,
									ReturnActivity,
									""
											+ Integer.parseInt(v.getTag()
													.toString()), typeClass,
									"State/Prov", insUuid, ReturnActivity,
									LicensePlate, action);
						}

						else if (f.name.equals("Start")
								&& activity.equals("IFTA")) {
							click.onFieldClicked(
									uuid,
									activity,
									fields,
									fieldsmultimedia,
									VehicleUUID,
									linkuuid,
									ReturnActivity,
									""
											+ Integer.parseInt(v.getTag()
													.toString()), typeClass,
											listItem, insUuid,
											ReturnActivity, LicensePlate,
											action);
						} else if (f.name.equals("Protocol")
								&& activity.equals("Vehicle")) {
							click.getChangeActivity(activity, uuid, fields,
									fieldsmultimedia, VehicleUUID, linkuuid,
									ReturnActivity,
									""
											+ Integer.parseInt(v.getTag()
													.toString()), f.name, f.val,
									insUuid, ReturnActivity, LicensePlate,
									action);
						} else if (f.name
								.equals("Vehicle ID")
								&& activity.equals("IDDLInspectionFailure")
								|| f.name.equals("Equipment Name")
								&& activity.equals("IDDLInspectionFailure")) {

							click.getVehicle(activity, uuid, fields,
									fieldsmultimedia, VehicleUUID, uuid,
									ReturnActivity, "", exttype, "", insUuid,
									act, LicensePlate, action);

						} else {
							click.onFieldClicked(uuid,
									activity,
									fields,
									fieldsmultimedia,
									VehicleUUID,
									linkuuid,
									ReturnActivity,
									""
											+ Integer.parseInt(v.getTag()
													.toString()), f.extendedtype,
											f.val, insUuid, ReturnActivity,
											LicensePlate, action);
						}
					}
				});

				imageview.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(View v) {
						// The delete button is found two levels up by the "0"+index tag and
						// revealed, while the minus icon rotates; the row itself is unchanged.
						View v1 = (View) v.getParent().getParent();
						ImageView ivarrow = (ImageView) v1
								.findViewWithTag("0" + v.getTag());
						ImageView imageview1 = (ImageView) v1.findViewWithTag(v
								.getTag());
						ivarrow.setVisibility(View.VISIBLE);
						imageview1.setImageResource(R.drawable.minus_icon_rotate);

					}
				});

				deleteBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Removes by index, then rebuilds, which renumbers all tags. Stale views
						// must not be reused.
						fields.remove(Integer.parseInt(v.getTag().toString()));
						createFieldView();
					}
				});

				// plus is reassigned and its listener reset on every pass; only the last one
				// matters.
				plus = (LinearLayout) view.findViewById(R.id.plusbtn);

				plus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						click.showNewAttribute(activity, uuid, fields,
								fieldsmultimedia, VehicleUUID, linkuuid,
								ReturnActivity, "", exttype, "", insUuid,
								act, LicensePlate, action);

					}

				});


				table.addView(createThisView);

			}


		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}

	}

}
