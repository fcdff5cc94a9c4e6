package com.valvotec.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvotec.main.R;
import com.valvotec.util.retrofit.ApiInterface;
import com.valvotec.util.retrofit.ForegroundServiceGenerator;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.UUID;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ApplicationUtil {

	private Context context;

	//set ruleset based on rulesetName
	public void setDefaultRuleset (String rulesetName) {
		try {
			String stdType = "";
			try {
				String standardTypes = "";
				JSONArray standardTypesJsonArray;
				standardTypes = context.getString(R.string.StandardTypes);
				standardTypesJsonArray = new JSONObject(standardTypes).getJSONArray("standardtypes");

				for (int i = 0; i < standardTypesJsonArray.length(); i++) {
					JSONObject jsonObject = standardTypesJsonArray.getJSONObject(i);
					// The match is a substring test and the loop does not stop, so the last
					// matching entry in StandardTypes wins.
					if (rulesetName.contains(jsonObject.getString("Name"))) {
						stdType = jsonObject.getString("file");
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// If no standard type matched or parsing failed, the rule is chosen from the app
			// label, with US Standard as the default.
			if (stdType == null || stdType.equals("")) {
				String driverVersion = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
				if (driverVersion.equals("iDDL USA")) {
					SharedPrefUtil.setSetting(context, "rulename", "US Standard - 7/60 Rule");
					SharedPrefUtil.setSetting(context, "rule", "us_standard");
				} else if (driverVersion.equals("iDDL Canada") || driverVersion.equals("iDDL Driver 2")) {
					SharedPrefUtil.setSetting(context, "rulename", "Canada Cycle 1 - 7/70 Rule");
					SharedPrefUtil.setSetting(context, "rule", "canada_standard");
				}

				else if (driverVersion.equals("iDDL Mexico") || driverVersion.equals("iDDL Driver 3")) {
					SharedPrefUtil.setSetting(context, "rulename", "Mexico DayShift - 7/54 Rule");
					SharedPrefUtil.setSetting(context, "rule", "mexico_dayshift");
				}

				else if (driverVersion.equals("iDDL OilField") || driverVersion.equals("iDDL Driver 4")) {
					SharedPrefUtil.setSetting(context, "rulename", "Canada Oil Field - 24/294 Rule");
					SharedPrefUtil.setSetting(context, "rule", "canada_oilfieldexception");

				}  else if (driverVersion.equals("iDDL Australia")) {
					SharedPrefUtil.setSetting(context, "rulename", "BFM Driver - 7/84 Rule");
					SharedPrefUtil.setSetting(context, "rule", "bfm_driver");
				}  else if (driverVersion.equals("iDDL Bus")) {
					SharedPrefUtil.setSetting(context, "rulename", "Passenger - 7/60 Rule");
					SharedPrefUtil.setSetting(context, "rule", "passenger");
				} else {
					SharedPrefUtil.setSetting(context, "rulename", "US Standard - 7/60 Rule");
					SharedPrefUtil.setSetting(context, "rule", "us_standard");
				}

			} else {
				setSetting(context, "rule", stdType);
				setSetting(context, "rulename", rulesetName);
				System.out.println("##### Rulename ->" + getSetting(context, "rulename", ""));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies each downloaded record locally by inserting it as "new" or updating it as "edit".
	 * Records without a contentClass are skipped, and a failure on one record does not stop the
	 * rest.
	 */
	public synchronized void parseResponseData(Context context, CreateOrModifyRecordFromJSON createOrModifyRecordFromJSON, JsonArray jsonArray, String contentClass, String userPIN, String appCode, String token) {
        try {
            String modifyOrInsert = "new";
            for (JsonElement jsonElement : jsonArray) {
                JsonObject jsonObject2 = jsonElement.getAsJsonObject();
                if (jsonObject2.has("contentClass")) {
                    String coreRecordType = jsonObject2.get("contentClass").getAsString();
                    Cursor cursor;
                    boolean isNewRecord = true;

                    cursor = IDDLDbAdapter.getInstance(context).rawQuery("SELECT COUNT(*), synced, rev FROM " + quoteIdentifier(coreRecordType) + " WHERE uuid = ?", new String[]{jsonObject2.get("_id").getAsString()});
                    if (cursor != null) {
                        cursor.moveToFirst();
                        // COUNT(*) always yields exactly one row, so moveToFirst is safe here and
                        // a count of 0 means the uuid is not stored yet.
                        if (cursor.getInt(0) > 0) {
                            if(coreRecordType.equals("Vehicle")){
                                String recordRevision = cursor.getString(2);
                                String downloadedRecordRevision = "";

                                if(jsonObject2.has("_rev")){
                                    downloadedRecordRevision = jsonObject2.get("_rev").getAsString();
                                }
                                System.out.println("$$$$$$$$$$$$$$$$$ Db Record Revision = " + recordRevision);
                                System.out.println("$$$$$$$$$$$$$$$$$ Downloaded Record Revision = " + downloadedRecordRevision);
                                // The revision is split at the first "-" and only the leading part
                                // is compared as a number; for example, a stored "3-ab" against a
                                // downloaded "5-cd" gives 3 < 5, so the record counts as new.
                                String recordRevisionInRecord = recordRevision.substring(0, recordRevision.indexOf("-"));
                                String downloadedRecordRevisionInRecord = downloadedRecordRevision.substring(0, downloadedRecordRevision.indexOf("-"));

                                // A stored Vehicle is only replaced when the downloaded revision
                                // number is strictly greater; if either part is not all digits, it
                                // is kept as it is.
                                isNewRecord = false;
                                if(TextUtils.isDigitsOnly(recordRevisionInRecord) && TextUtils.isDigitsOnly(downloadedRecordRevisionInRecord)){
                                    int recordRevisionNumber = Integer.parseInt(recordRevisionInRecord);
                                    int downloadedRecordRevisionNumber = Integer.parseInt(downloadedRecordRevisionInRecord);
                                    if(downloadedRecordRevisionNumber > recordRevisionNumber)
                                        isNewRecord = true;
                                }
                                System.out.println("$$$$$$$$$$$$$$$$$ Is New Record = " + isNewRecord);
                            }
                            // skip records with local unsynced changes or no newer revision
                            if (cursor.getString(1).equals("0") || !isNewRecord) {
                                cursor.close();
                                continue;
                            }
                            modifyOrInsert = "edit";
                        }
                        cursor.close();
                    } else {
                        modifyOrInsert = "new";
                    }
                    try {
                        createOrModifyRecordFromJSON.createOrModifyRecord(jsonObject2, coreRecordType, modifyOrInsert, appCode, token, userPIN, false);
                        // This uses the contentClass argument for the whole batch, not the
                        // record's own class. The popup flags are raised once per processed
                        // record.
                        if(contentClass.equals("Vehicle")) {
                            String currentView = getSetting(context, "CurrentView", "");
                            System.out.println("%%%%%%%%%%%%%% Current View = " + currentView);
                            if(currentView.equals("Vehicle")) {
                                setSetting(context, "dialogpopup", "VehicleAssign");
                                context.sendBroadcast(new Intent("fragmentupdater"));
                            } else if(currentView.equals("IDDLInspection") || currentView.equals("IFTA")) {
                                setSetting(context, "startDialog", "true");
                                setSetting(context, "inspectionVehiclepopup", "true");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Wraps a table name in double quotes and doubles any quote inside it, so a"b becomes "a""b".
	 * This keeps the server-supplied class name a single SQL identifier.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Compares the first 17 characters ignoring case. Any input too short to hold a VIN makes the
	 * result false.
	 */
	public boolean isVinEqual(String vin, String vin2) {
		try {
			String vinToCompare1 = getValidVIN(vin);
			String vinToCompare2 = getValidVIN(vin2);
			return vinToCompare1.equalsIgnoreCase(vinToCompare2);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Rejects null, empty, or input shorter than 17 characters after trimming. The cut to the
	 * first 17 characters is taken from the untrimmed string.
	 */
	private String getValidVIN (String vin) throws Exception {
		if(TextUtils.isEmpty(vin) || vin.trim().length() < 17) {
			throw new Exception("Invalud VIN");
		}

		vin = vin.substring(0, 17);

		return vin;
	}

	/**
	 * This is a blocking network call, so it must not run on the main thread. It returns null on
	 * failure.
	 */
	public JSONArray getSubscriptionDetails() {
		JSONArray responseArray = null;
		try {
			String code = Properties.getSource();
			String pin = Properties.getPassword();
			ForegroundServiceGenerator foregroundServiceGenerator = ForegroundServiceGenerator.getInstance(context);
			Call<JsonArray> call = foregroundServiceGenerator.createService(ApiInterface.class, code, pin).getSubscriptionDetails();
			Response<JsonArray> Response = call.execute();
			if (Response.isSuccessful() && Response.body() != null) {
				responseArray = new JSONArray(Response.body().toString());
			} else {
				System.out.println("Response Code = " + Response.code());
				System.out.println("Response Url = " + Response.raw().request().url());
				System.out.println("Response ErrorBody = " + Response.errorBody().string());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseArray;
	}

	public boolean isValidJsonData (JsonObject jsonObject) {
		boolean isValidData = false;
		// All four required fields must be present. The optional ones are checked only when
		// present.
		if(jsonObject.has("VIN") && jsonObject.has("Type") && jsonObject.has("Name") && jsonObject.has("License Plates")) {
			JsonParser jsonParser = new JsonParser();
			try {
				isValidData = validateJsonObject(jsonObject.get("VIN"), jsonParser);
				isValidData = isValidData && validateJsonObject(jsonObject.get("Type"), jsonParser);
				isValidData = isValidData && validateJsonObject(jsonObject.get("Name"), jsonParser);
				isValidData = isValidData && validateJsonObject(jsonObject.get("License Plates"), jsonParser);

				if(jsonObject.has("Description")) {
					isValidData = isValidData && validateJsonObject(jsonObject.get("Description"), jsonParser);
				}
				if(jsonObject.has("Origin")) {
					isValidData = isValidData && validateJsonObject(jsonObject.get("Origin"), jsonParser);
				}
				if(jsonObject.has("Status")) {
					isValidData = isValidData && validateJsonObject(jsonObject.get("Status"), jsonParser);
				}
				if(jsonObject.has("Protocol")) {
					isValidData = isValidData && validateJsonObject(jsonObject.get("Protocol"), jsonParser);
				}

			} catch (Exception e) {
				e.printStackTrace();
				isValidData = false;
			}
		}
		return isValidData;
	}

	/**
	 * A field is valid only if it is a JSON object with a "value" key and non-empty
	 * extendedTypeName, attributeName and type. Any failure is thrown and turned into false by the
	 * caller.
	 */
	private boolean validateJsonObject (JsonElement jsonElement, JsonParser jsonParser) throws Exception {
		if(!jsonElement.isJsonObject()) {
			throw new Exception("Field is not a JsonObject");
		}
		JsonObject jsonObject = jsonParser.parse(jsonElement.toString()).getAsJsonObject();

		if(!jsonObject.has("value")) {
			throw new Exception("Value attribute not found");
		}

		if(!jsonObject.has("extendedTypeName") || TextUtils.isEmpty(jsonObject.get("extendedTypeName").getAsString())) {
			throw new Exception("extendedTypeName attribute or its value not found");
		}

		if(!jsonObject.has("attributeName") || TextUtils.isEmpty(jsonObject.get("attributeName").getAsString())) {
			throw new Exception("attributeName attribute or its value not found");
		}

		if(!jsonObject.has("type") || TextUtils.isEmpty(jsonObject.get("type").getAsString())) {
			throw new Exception("type attribute or its value not found");
		}

		return true;
	}

	/**
	 * Returns false when there is no History table, no matching entry, or any error.
	 */
	public boolean is160KmRulesetEnabled () {
		boolean isEnabled = false;
		Cursor cursor = null;
		try {
			String query;
			if(checkTableExists("History")) {
				// Only the newest ruleset history entry carrying a 160Km marker decides the state.
				// update160KmRuleState writes remarks that end in exactly these suffixes.
				query = "SELECT Remarks FROM History WHERE Type = 'Ruleset' AND (Remarks LIKE '%(Enabled 160Km)' OR Remarks LIKE '%(Disabled 160Km)') ORDER BY Time DESC LIMIT 1";
				cursor = IDDLDbAdapter.getInstance(context).rawQuery(query, null);
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();
					isEnabled = cursor.getString(0).endsWith("(Enabled 160Km)");

					try {
						if(checkTableExists("Settings")) {
							// This mirrors the state into Settings and marks the rows unsynced so
							// the change is uploaded. A failure here does not change the returned
							// value.
							query = "UPDATE Settings SET StartTrigger = '" + (isEnabled ? "1" : "0") + "', synced = 0 WHERE deleted != 1";
							IDDLDbAdapter.getInstance(context).execSQL(query);
						}

						// ELD_StartTrigger is the inverse of the rule state: "Off" when 160Km is
						// enabled.
						SharedPrefUtil.setSetting(context, "ELD_StartTrigger", isEnabled ? "Off" : "On");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			isEnabled = false;
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return isEnabled;
	}

	/**
	 * Writes the state to preferences, to Settings as unsynced, and to a Ruleset history entry, in
	 * that order.
	 */
	public void update160KmRuleState (Boolean isEnabled, Context context){
		try {
			SharedPrefUtil.setBoolean(context, "defaultSliderValue", isEnabled);

			if(checkTableExists("Settings")) {
				String query = "UPDATE Settings SET StartTrigger = '" + (isEnabled ? "1" : "0") + "', synced = 0 WHERE deleted != 1";
				IDDLDbAdapter.getInstance(context).execSQL(query);
			}

			SharedPrefUtil.setSetting(context, "ELD_StartTrigger", isEnabled ? "Off" : "On");

			String rulename = SharedPrefUtil.getSetting(context, "rulename", "");
			// The remark must end with "(Enabled 160Km)" or "(Disabled 160Km)" so that
			// is160KmRulesetEnabled can read the state back.
			String remarks = isEnabled ? "Ruleset change " + rulename + " (Disabled 160Km) > " + rulename + " (Enabled 160Km)" :
					"Ruleset change " + rulename + " (Enabled 160Km) > " + rulename + " (Disabled 160Km)";

			String formattedCurrentDateGMT = getCurrentDateGMT();
			new CommonData(context).createHistoryWithType("Ruleset", 0.0, 0.0, "", formattedCurrentDateGMT, "", remarks);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares calendar fields in each DateTime's own time zone, and false is returned if either
	 * value is null.
	 */
	public boolean isSameDay(DateTime dateTime1, DateTime dateTime2)
	{
		if(dateTime1 == null || dateTime2 == null)
			return false;

		return dateTime1.getYear() == dateTime2.getYear() &&
				dateTime1.getMonthOfYear() == dateTime2.getMonthOfYear() &&
				dateTime1.getDayOfMonth() == dateTime2.getDayOfMonth();
	}

	private double roundHalfUp(Double d) {
		return Math.floor(d + 0.5);
	}

	private static double DEGREES_TO_RADIANS(double x) {
		return x * 0.01746;
	}

	private static double RADIANS_TO_DEGREES(double x) {
		return x * 57.2737686139748;
	}

	/**
	 * The duration must be a numeric string; otherwise parseDouble throws.
	 */
	public String formatSecondsToMinutesHours(String duration) {
		double seconds = Double.parseDouble(duration);
		double minutes, hours, remaining_minutes;
		double minus = 1;
		// The sign is removed before rounding and put back as a leading "-", so -3690 s gives
		// "-01:02".
		if (seconds < 0) {
			seconds *= -1;
			minus = -1;
		}
		// Seconds are rounded to whole minutes before splitting. For example, 3690 s gives 61.5,
		// which rounds to 62 min and is shown as "01:02".
		minutes = roundHalfUp(seconds / 60);
		hours = minutes / 60;
		hours = Math.floor(hours);

		remaining_minutes = minutes - (hours * 60);

		NumberFormat formatter = NumberFormat.getInstance(new Locale("en_US",
				"US"));
		// Setting the minimum integer digits to 2 raises the maximum to 2 as well, so each part
		// has exactly two integer digits.
		formatter.setMaximumIntegerDigits(0);
		formatter.setMinimumIntegerDigits(2);
		formatter.setRoundingMode(RoundingMode.CEILING);
		String duration_string = (minus == 1 ? "" : "-")
				+ formatter.format(hours) + ":"
				+ formatter.format(remaining_minutes);
		return duration_string;
	}

	public boolean canUpdateRecord (String allowedOwners, String coreRecordOwner, String contentClass) {
		boolean canUpdate = false;
		try {
			String employee = SharedPrefUtil.getSetting(context, "OWNER", "");
			if(allowedOwners == null)
				allowedOwners = "";
			// The owner match is a substring test on allowedOwners. Telemetry and Vehicle records
			// can always be updated.
			if(allowedOwners.contains(employee) || coreRecordOwner.equals(employee)
					|| contentClass.equalsIgnoreCase("Telemetry") || contentClass.equalsIgnoreCase("Vehicle")) {
				canUpdate = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return canUpdate;
	}

	/**
	 * Returns false for null or for any string UUID.fromString rejects.
	 */
	public boolean isValidUUIDString (String uuidString) {
		UUID uuid = null;
		try {
			uuid = UUID.fromString(uuidString);
		} catch (Exception ignored) {}
		return uuid != null;
	}

	/**
	 * Runs on a background thread and only updates the stored "status". The caller is not
	 * notified.
	 */
	public void performLoginInBackground(String code, String pin) {
		AsyncTask.execute(() -> {
            try {
                ForegroundServiceGenerator foregroundServiceGenerator = ForegroundServiceGenerator.getInstance(context);
                Call<JsonObject> call = foregroundServiceGenerator.createService(ApiInterface.class, code, pin).performLogin();
                Response<JsonObject> Response = call.execute();
                if (Response.isSuccessful() && Response.body() != null) {
                    JsonObject jsonObject = Response.body();
                    String responseJSON = Response.body().toString();
                    System.out.println("Login Response = " + responseJSON);
                    // toString of a JsonElement keeps JSON quoting, so only a numeric 1003
                    // matches, not the string "1003".
                    if (jsonObject.get("status").toString().equals("1003")) {
                        SharedPrefUtil.setSetting(context, "status", "pending");
                    } else {
                        SharedPrefUtil.setSetting(context, "status", "OK");
                    }
                } else {
                    System.out.println("Response Code = " + Response.code());
                    System.out.println("Response Url = " + Response.raw().request().url());
                    System.out.println("Response ErrorBody = " + Response.errorBody().string());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
	}

	/**
	 * Unlike isVinEqual, there is no minimum length here: shorter values are compared whole,
	 * ignoring case.
	 */
	public boolean isEqualToVinNumber(String vehicleVinNumber, String DTCVinNumber){
		if(TextUtils.isEmpty(vehicleVinNumber) || TextUtils.isEmpty(DTCVinNumber))
			return false;

		String vin1 = vehicleVinNumber;
		if(17 < vehicleVinNumber.length())
			vin1 = vehicleVinNumber.substring(0, 17);

		String vin2 = DTCVinNumber;
		if(17 < DTCVinNumber.length())
			vin2 = DTCVinNumber.substring(0, 17);

		return vin1.equalsIgnoreCase(vin2);
	}

	//use this method to show keyboard for specific view provided
	public void showSoftKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null) {
			imm.showSoftInput(view, 4);
		}
	}

	//use this method to hide keyboard for specific view provided
	public void hideSoftKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null) {
			// Flag 0 means hide without any extra conditions.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

}
