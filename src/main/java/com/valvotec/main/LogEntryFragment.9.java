package com.valvotec.main;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.TextView;
import com.valvotec.util.Common;
import com.valvotec.util.Field;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

public class LogEntryFragment extends Common {

	ArrayList<Field> fields = new ArrayList<Field>();
	ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	ArrayList<String> VehicleUUID = new ArrayList<String>();
	String uuid = "";
	String activity = "";
	String linkuuid = "";
	String typeClass = "";
	FieldFragment.FieldListener fieldListener;
	TextView maintitle;
	TextView subtitle;
	Context context;
	String mailText = "";
	String mailSubject = "";
	private String multiMediaFilePath;
	ArrayList<Uri> uris1 = new ArrayList<Uri>();

	/**
	 * Builds the attachment URIs in uris1 and the mail body and subject from the multimedia and
	 * plain field lists. uris1 is never cleared here, so a second call appends to the URIs already
	 * there.
	 */
	private void createMailTextAndUri() {
		boolean isSignatureFound = false;
		File file = null;
		for (int i = 0; i < fieldsmultimedia.size(); i++) {

			try {
				file = null;
				if ((fieldsmultimedia.get(i).val) != null) {

					// Each non-null value is also inserted into the system image store with a
					// fixed title. A missing file is only logged, and the loop goes on.
					MediaStore.Images.Media.insertImage(
							getActivity().getContentResolver(),
							fieldsmultimedia.get(i).val, "title", null);
				}

			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}

			// Decoded for every multimedia field whatever its type, but only the image branch uses
			// the bitmap.
			Bitmap bitmap = BitmapFactory
					.decodeFile(fieldsmultimedia.get(i).val);

			String path = multiMediaFilePath + uuid;
			File dir = new File(path);
			if (!dir.exists())
				dir.mkdirs();
			if (fieldsmultimedia.get(i).contentType.equals("audio/mp3")) {
				try {
					File destinationFile = null;

					FileInputStream in = null;

					try {

						destinationFile = new File(dir,
								fieldsmultimedia.get(i).name + ".3gp");
 
						in = new FileInputStream(
								fieldsmultimedia.get(i).val.replace("png", "3gp"));
 
						FileOutputStream out = new FileOutputStream(
								destinationFile);
 
						int bytesRead;
						byte[] buf = new byte[128];
						// Copies in 128-byte chunks until read returns -1; a read of zero bytes
						// writes nothing and the loop goes on.
						while ((bytesRead = in.read(buf, 0, 128)) > -1) {
							out.write(buf, 0, bytesRead);
						}

						in.close();
						out.close();

					}

					catch (Exception ex) {
						ex.printStackTrace();
					}
					// If opening or copying failed after the File object was built,
					// destinationFile is still set, so its URI is added to the attachment list
					// even when the copy is missing or partial.
					file = destinationFile;

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (fieldsmultimedia.get(i).contentType.equals("video/mp4")) {
				try {
					File destinationFile = null;

					FileInputStream in = null;

					try {

						destinationFile = new File(dir,
								fieldsmultimedia.get(i).name + ".mp4");
 
						in = new FileInputStream(
								fieldsmultimedia.get(i).val.replace("png", "mp4"));
 
						FileOutputStream out = new FileOutputStream(
								destinationFile);
 
						int bytesRead;
						byte[] buf = new byte[128];
						while ((bytesRead = in.read(buf, 0, 128)) > -1) {
							out.write(buf, 0, bytesRead);
						}

						in.close();
						out.close();

					}

					catch (Exception ex) {
						ex.printStackTrace();
					}
					file = destinationFile;

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (fieldsmultimedia.get(i).contentType.equals("image/jpg")) {
				file = null;
				File destinationFile = null;
				try {
					// Only image fields with a name other than "Signature" are written out as PNG;
					// a null name or "Signature" leaves file null, so nothing is attached for that
					// field.
					if ((fieldsmultimedia.get(i).name != null)
							&& (!fieldsmultimedia.get(i).name.equals("Signature"))) {

						destinationFile = new File(dir,
								fieldsmultimedia.get(i).name + ".png");
						FileOutputStream out = new FileOutputStream(
								destinationFile);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
						out.close();
						// This flag decides whether the "Multimedia" footer is appended to the
						// mail text further down.
						isSignatureFound = true;
						file = destinationFile;

					}

				} catch (Exception e) {
					e.printStackTrace();
					Log.v("log_tag", e.toString());
					destinationFile.deleteOnExit();
				}
			}
			if (file != null) {
				Uri u = Uri.fromFile(file);
				uris1.add(u);
			}

		}

		// PDF mode attaches a fixed report file, skips the title header, and later overrides the
		// subject.
		if (activity.equals("PDF")) {

			uris1.add(Uri.fromFile(new File("/sdcard/report.pdf")));
		}
		if (!activity.equals("PDF")) {
			mailText = maintitle.getText() + " - " + subtitle.getText() + "\n";
			mailText += "\n";
			mailText += "-----------\n";
		}
		// The subject is recomputed on every pass of this loop. Because the inner loops scan the
		// whole list each time, the last matching field wins.
		for (int i = 0; i < fields.size(); i++) {

			mailText += fields.get(i).name + " - " + fields.get(i).val + "\n";
			if (activity.equals("DriverLog")) {
				for (Field field : fields) {
					if (field.name.equals("Type Driver Log")) {
						mailSubject = "Mobile Warrior - DriverLog - "
								+ field.val;
					}
				}
			} else if (activity.equals("IDDLInspection")) {
				for (Field field : fields) {
					if (field.name.equals("Date")) {
						mailSubject = "Mobile Warrior - IDDLInspection - "
								+ field.val;
					}
				}
			} else if (activity.equals("IDDLInspectionFailure")) {
				// Only this branch depends on the current field: the subject is set from
				// "Equipment Name", and every "Name" field found afterwards is appended to it.
				if (fields.get(i).name.equals("Equipment Name")) {

					mailSubject = "Vehicle(" + fields.get(i).val + ") ";
					for (Field field : fields) {
						if (field.name.equals("Name")) {
							mailSubject = mailSubject + "InspectionFailure "
									+ field.val;
						}
					}
				}
			} else if (activity.equals("Vehicle")) {
				for (Field field : fields) {
					if (field.name.equals("Name")) {
						mailSubject = "Mobile Warrior - Vehicle - " + field.val;
					}
				}
			} else if (activity.equals("Activity")) {
				for (Field field : fields) {
					if (field.name.equals("Description")) {
						mailSubject = "Mobile Warrior - Activity - "
								+ field.val;
					}
				}
			} else if (activity.equals("Contact")) {
				for (Field field : fields) {
					if (field.name.equals("First Name")) {
						mailSubject = "Mobile Warrior - Contact - " + field.val;
					} else if (field.name.equals("Last Name")) {
						mailSubject = mailSubject + " " + field.val;
					}
				}
			} else if (activity.equals("Load")) {
				for (Field field : fields) {
					if (field.name.equals("Description")) {
						mailSubject = "Mobile Warrior - Load - " + field.val;
					}
				}
			} else if (activity.equals("Expense")) {
				for (Field field : fields) {
					if (field.name.equals("Description")) {
						mailSubject = "Mobile Warrior - Expense - "
								+ field.val;
					}
				}
			} else if (activity.equals("IDDLDriverInformation")) {
				for (Field field : fields) {
					if (field.name.equals("Name")) {
						mailSubject = "Mobile Warrior  - " + field.val;
					}
					// An "Email" field is appended to the current subject, so its order relative
					// to "Name" matters.
					if (field.name.equals("Email")) {
						mailSubject = mailSubject + " -" + field.val;
					}
				}
			}
		}

		if ((!activity.equals("PDF")) && (isSignatureFound == true)) {
			mailText += "-----------\n";
			mailText += "\n";
			mailText += "Multimedia\n";
			mailText += "-----------\n";
			mailText += "Icon attached to email\n";
		}
		// Runs last, so in PDF mode this fixed subject replaces anything set in the loop.
		if ((activity.equals("PDF"))) {
			mailSubject = "Mobile Warrior Report";
		}
	}

	// Looks the value up in the fragment's own field list; the list argument is not read.
	private double getEnteredOdometerValue(ArrayList<Field> fieldList,
			String FieldName) {

		// Returns 0 when the field is absent or its value is empty. Only the first field with a
		// matching name is used. A value that is not numeric throws NumberFormatException.
		double Odometer_Value = 0;
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).name.equals(FieldName)) {

				if (!fields.get(i).val.equals("")) {
					Odometer_Value = Double.parseDouble(fields.get(i).val);
				}
				break;
			}
		}
		return Odometer_Value;
	}

	private void runOCommand(double odometer, String odometerValueUnit) {

		// With the pattern "#.00" there are always two decimals and no forced leading zero, so 0.5
		// formats as ".50" and 1234.5 as "1234.50".
		DecimalFormat df = new DecimalFormat("#.00");
		Intent i = new Intent("Command_O_Sender");
		i.putExtra("Odometer", df.format(odometer));
		i.putExtra("OdometerUnit", odometerValueUnit);
		context.sendBroadcast(i);
	}

	/**
	 * Opens the IFTA record linked to this expense. The link comes from linkuuid when it is set,
	 * otherwise from the expense row's links column. Nothing happens unless both tables exist and
	 * a linked uuid is found.
	 */
	private void showIFTALinkInExpense() {
		Cursor mCursor = null;
		String linkedUUID = "";
		if (checkTable("IFTA") && checkTable("Expense")) {
			if (linkuuid != null && !linkuuid.equals("")) {
				linkedUUID = linkuuid;
			}
			else {
				try {
					// If the row is missing, moveToFirst fails and the lookup below may throw. The
					// catch leaves linkedUUID empty, so the IFTA screen is not opened.
					Cursor lCursor = dbAdapter.rawQuery("SELECT links FROM Expense WHERE deleted != 1 AND uuid = ?", new String[] { uuid });
					lCursor.moveToFirst();
					String IFTA_UUID = getExpenseOrIftaUuidFromLink(lCursor);
					lCursor.close();
					linkedUUID = IFTA_UUID;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Single quotes are doubled because the uuid is placed directly into the SQL text.
			mCursor = select("*", "IFTA", "WHERE deleted != 1 AND uuid = '" + linkedUUID.replace("'", "''") + "'");
		}
		
		ArrayList<Field> tmpFields = new ArrayList<Field>();
		if (!linkedUUID.equals("") && mCursor != null && mCursor.moveToFirst()) {
			
			// Every attachment entry from all matching rows is collected. Each value is itself a
			// JSON string holding "length" and "content_type". A malformed row is logged and
			// skipped.
			while (!mCursor.isAfterLast()) {
				try {
					JSONObject anotherJSONObject;
					Field field = new Field();
					JSONObject jsonObject = new JSONObject(
							mCursor.getString(mCursor
									.getColumnIndex("attachments")));
					Iterator<String> keys = jsonObject.keys();

					while (keys.hasNext()) {
						field = new Field();
						field.name = keys.next();
						anotherJSONObject = new JSONObject(
								jsonObject.getString(field.name));
						// A length that is not an integer throws NumberFormatException, which the
						// JSONException handler does not catch.
						field.filelength = Integer.parseInt(anotherJSONObject
								.getString("length"));
						field.contentType = anotherJSONObject
								.getString("content_type");
						tmpFields.add(field);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	
				mCursor.moveToNext();
			}
			ArrayList<Field> iftaFields = getDefaultFieldsWithValue("IFTA", linkedUUID);
			String EXTENDED_VALUE_TYPE_Quantity = "Quantity";
			for (int i=0; i<iftaFields.size(); i++) {
				Field field = iftaFields.get(i);
				if (field.name.equals("Fuel")) {
					// temp is the same object as field, so these assignments also change the entry
					// inside iftaFields that is passed to the listener below.
					Field temp = field;
	
					temp.name = "Fuel";
					temp.type = "ARRAY";
					temp.extendedtype = EXTENDED_VALUE_TYPE_Quantity;
					temp.val = temp.getVal();
					temp.Removable = "0";
					temp.isSticky = "0";
					temp.isDefault = "1";
					temp.position = 5;
					fields.set(i, temp);
					break;
				}
			}
			fieldListener.fieldBackClcik("IFTA", linkedUUID, iftaFields, tmpFields,
					VehicleUUID, uuid, "Expense", "", typeClass, "", "", "",
					"", "edit");
		}
		// The cursor is closed here whether or not the listener was called.
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
	}

	/**
	 * Callback set for field-screen navigation. Every method takes the same parameter list, so
	 * callers pass identical context to each.
	 */
	public interface FieldClickInterface {
		public void onFieldClicked(String Activity,
				String uuid, ArrayList<Field> fields,
				ArrayList<Field> Multimediafields, ArrayList<String> VehicleUUID, String linkUuid,
				String fromActivity, String cookie, String typeClass, String param1, String param2, String latitude, String longitude, String mode);

		public void getAttributeListDetail(String Activity, String uuid,
				ArrayList<Field> fields, ArrayList<Field> Multimediafields, ArrayList<String> VehicleUUID, String linkUuid,
				String fromActivity, String cookie, String typeClass, String param1, String param2, String latitude, String longitude, String mode);

		public void getChangeActivity(String Activity, String uuid,
				ArrayList<Field> fields, ArrayList<Field> Multimediafields, ArrayList<String> VehicleUUID, String linkUuid,
				String fromActivity, String cookie, String typeClass, String param1, String param2, String latitude, String longitude, String mode);

		public void save(String Activity, String uuid,
				ArrayList<Field> fields, ArrayList<Field> Multimediafields, ArrayList<String> VehicleUUID, String linkUuid,
				String fromActivity, String cookie, String typeClass, String param1, String param2, String latitude, String longitude, String mode);

		public void editType(String Activity, String uuid,
				ArrayList<Field> fields, ArrayList<Field> Multimediafields, ArrayList<String> VehicleUUID, String linkUuid,
				String fromActivity, String cookie, String typeClass, String param1, String param2, String latitude, String longitude, String mode);

		public void getMultimediaOption(String Activity, String uuid,
				ArrayList<Field> fields, ArrayList<Field> Multimediafields, ArrayList<String> VehicleUUID, String linkUuid,
				String fromActivity, String cookie, String typeClass, String param1, String param2, String latitude, String longitude, String mode);

		public void getLocation(String Activity, String uuid,
				ArrayList<Field> fields, ArrayList<Field> Multimediafields, ArrayList<String> VehicleUUID, String linkUuid,
				String fromActivity, String cookie, String typeClass, String param1, String param2, String latitude, String longitude, String mode);

		public void getTimeZone(String Activity, String uuid,
				ArrayList<Field> fields, ArrayList<Field> Multimediafields, ArrayList<String> VehicleUUID, String linkUuid,
				String fromActivity, String cookie, String typeClass, String param1, String param2, String latitude, String longitude, String mode);

		public void getVehicle(String Activity, String uuid,
				ArrayList<Field> fields, ArrayList<Field> Multimediafields, ArrayList<String> VehicleUUID, String linkUuid,
				String fromActivity, String cookie, String typeClass, String param1, String param2, String latitude, String longitude, String mode);

		public void showNewAttribute(String Activity, String uuid,
				ArrayList<Field> fields, ArrayList<Field> Multimediafields, ArrayList<String> VehicleUUID, String linkUuid,
				String fromActivity, String cookie, String typeClass, String param1, String param2, String latitude, String longitude, String mode);

		public void getSticky(String Activity, String uuid,
				ArrayList<Field> fields, ArrayList<Field> Multimediafields, ArrayList<String> VehicleUUID, String linkUuid,
				String fromActivity, String cookie, String typeClass, String param1, String param2, String latitude, String longitude, String mode);
	}

}
