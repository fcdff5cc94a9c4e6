package com.valvotec.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import com.google.gson.Gson;
import com.valvotec.util.Common;
import com.valvotec.util.Field;
import com.valvotec.util.ImageLoader;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public class LogEntryFragment extends Common{

    View view = null;
    ArrayList<Field> fields = new ArrayList<Field>();
    ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
    ArrayList<String> VehicleUUID = new ArrayList<String>();
    LinearLayout fieldrow;
    TextView subtitle;
    String uuid = "";
    FieldClickInterface click;
    MultimediaFragmentTablet.MultimediaListener mclick;
    TableLayout linlActivityContainer;
    String type;
    String action = "";
    
    String activity = "";
    private boolean ifexttype;
    String exttype = "";
    String ReturnActivity ="";
    String linkuuid = "";
  
    String LicensePlate = "";
    
    String act = "";
    String insUuid = "";
    Field ObjFieldMedia = new Field();
    boolean isEnabled = false;
    String PicType;
	String attribute;

    public void maintainRecordState(String uuid, ArrayList<Field> fields) {
        // save the fields and uuid in the settings

            Gson gson = new Gson();
            String jsonfields = gson.toJson(fields);
            // The uuid and the JSON of the field list are stored as a pair so the record can be
            // restored together later.
            setSetting("ifta_uuid", uuid);
            setSetting("record_state", jsonfields);
        
    }
    
    public void maintainExpenseRecordState(String uuid, ArrayList<Field> fields) {
        // save the fields and uuid in the settings
    
        Gson gson = new Gson();
        String jsonfields = gson.toJson(fields);
        // The same pairing is used here, under separate keys so that it does not overwrite the
        // stored inspection record.
        setSetting("expense_uuid", uuid);
        setSetting("expenseRecord_state", jsonfields);
        
    }

    // Extracts the uuid from the link string in the first column of the cursor
    public String getuuidFromLink(Cursor tempcursor) {
        String uuid = "";
        // Besides a non-empty result, the cursor must already sit on a row, because getString(0)
        // reads the current position. Without a colon the result stays empty.
        if ((tempcursor.getCount() > 0)
                && (!tempcursor.getString(0).equals(""))
                && (tempcursor.getString(0).contains(":"))) {
            String activity = tempcursor.getString(0);

            if (activity.contains("Vehicle")) {
                int startVehicle = activity.lastIndexOf("Vehicle");
                // lastIndexOf points at the V of Vehicle; adding 10 skips the seven letters plus
                // the three characters of the quote, colon, quote that follow, so the substring
                // starts at the vehicle value.
                String vehicleString = activity.substring(startVehicle + 10);
                int endVehicle = vehicleString.indexOf('"');
                String vehicle = vehicleString.substring(0, endVehicle);
                // The whole "Vehicle":"value" pair is rebuilt and removed so the colon search
                // below cannot land inside it.
                String in = "\"Vehicle\":\"" + vehicle + "\"";
                activity = activity.replace(in, "");
            }
           
            if (activity.contains(":")) {
                // The uuid runs from two characters after the last colon (skipping the colon and
                // the opening quote) up to the last quote; for "Uuid":"abc" this yields abc.
                int start = activity.lastIndexOf(":");
                int end = activity.lastIndexOf('"');
                uuid = activity.substring(start + 2, end);

            }
        }
        return uuid;
    }

    @SuppressLint("NewApi")
	public void createMultimediaFieldView() {
		TextView atitle;
		ImageView imgview, delimgview;
		LinearLayout fieldrow;

		TableLayout linl = (TableLayout) view.findViewById(R.id.dynamicmultimedias);
		// Old rows are cleared first so that each rebuild, including the one after a delete, does
		// not append duplicates.
		linl.removeAllViews();
		final LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (int i = 0; i < fieldsmultimedia.size(); i++) {
			final View row = inflater
					.inflate(R.layout.multimediadynamiclayout, null);

			// to disable the fields by default do the following
			if (activity.equals("IDDLInspection") && isEnabled == false && ifexttype == false) {
				row.findViewById(R.id.fieldrowmulti).setBackgroundColor(
						Color.LTGRAY);
				row.findViewById(R.id.fieldrowmulti).setEnabled(false);
				row.findViewById(R.id.minusimage).setEnabled(false);
			} else if (activity.equals("IDDLInspection") && isEnabled == true && ifexttype == true) {
				row.findViewById(R.id.fieldrowmulti).setBackgroundResource(
						R.drawable.plain);
				row.findViewById(R.id.fieldrowmulti).setEnabled(true);
				row.findViewById(R.id.fieldrowmulti).setEnabled(true);
			}

			// Tags keep each part of a row findable. The row has "FieldView"+i, the minus icon has
			// the Integer i, the delete icon "00"+i and the clickable row "000"+i. findViewWithTag
			// compares with equals, so the Integer tag never matches the String tags.
			row.setTag("FieldView" + i);
			atitle = (TextView) row.findViewById(R.id.atitle);
			imgview = (ImageView) row.findViewById(R.id.minusimage);
			imgview.setTag(i);

			delimgview = (ImageView) row.findViewById(R.id.detaildeletebtn);
			delimgview.setTag("00" + i);

			ImageView imgsign = (ImageView) row.findViewById(R.id.sighn);
			if (activity.equals("Load"))
				imgsign.setImageResource(R.drawable.equipments);
			else if (activity.equals("Vehicle"))
				imgsign.setImageResource(R.drawable.equipments);
			else if (activity.equals("Expense"))
				imgsign.setImageResource(R.drawable.money);

			fieldrow = (LinearLayout) row.findViewById(R.id.fieldrowmulti);
			ObjFieldMedia = fieldsmultimedia.get(i);

			type = ObjFieldMedia.contentType;
			PicType = ObjFieldMedia.type;
			atitle.setText(ObjFieldMedia.name);
			attribute = ObjFieldMedia.name;
			String mediaPath = this.getImagePath(ObjFieldMedia.name,  uuid);
			
			 // An empty path means no media file is stored for this field under the current uuid.
			 if ( !mediaPath.equals(""))
		        {
				 ObjFieldMedia.val = mediaPath;
				if (type.equals("audio/mp3"))
					imgsign.setImageResource(R.drawable.audio);
				else if (type.equals("video/mp4"))
					imgsign.setImageResource(R.drawable.video);
				else if (type.equals("image/jpg")) {
					File imgFile = new File(ObjFieldMedia.val);

					Bitmap myBitmap = decodeBitmapFromFilePath(ObjFieldMedia.val);
					String nameImage = "";
					if (activity.equals("Vehicle") || activity.equals("Load"))
						nameImage = "Icon";
					else if (activity.equals("Contact")
							|| activity.equals("IDDLInspectionFailure"))
						nameImage = "Picture";
					else if (activity.equals("Expense"))
						nameImage = "Receipt";

					// Only the field whose name matches this activity's main picture (Icon,
					// Picture or Receipt) is shown in the large image view.
					if (ObjFieldMedia.name.equalsIgnoreCase(nameImage)) {
						ImageView myImage = (ImageView) view
								.findViewById(R.id.imageView1);
						myImage.setImageBitmap(myBitmap);
					}

					if (myBitmap == null) {
						if (activity.equals("Load"))
							imgsign.setImageResource(R.drawable.equipments);
						else if (activity.equals("Vehicle"))
							imgsign.setImageResource(R.drawable.equipments);
						else if (activity.equals("Expense"))
							imgsign.setImageResource(R.drawable.money);
					} else {
						final ProgressBar img = (ProgressBar) row
								.findViewById(R.id.progressbar);
						// The progress bar replaces the icon while ImageLoader reads the file, and
						// loading starts only if the file still exists on disk.
						img.setVisibility(View.VISIBLE);
						imgsign.setVisibility(View.INVISIBLE);
						if (imgFile.exists()) {
							ImageLoader loader = new ImageLoader(imgsign, img,
									ObjFieldMedia.val);
							loader.execute();
						}

					}

				}
			} else {
				if (!action.equals("new")) {
					imgsign.setVisibility(View.VISIBLE);
				} 
			}

			// The minus icon is shown only when Removable is exactly "1".
			if (ObjFieldMedia.Removable.equals("1"))
				imgview.setVisibility(View.VISIBLE);
			else
				imgview.setVisibility(View.GONE);
			imgview.setTag(i);

			// Integer.parseInt drops the leading zeros, so "0003" is read back as index 3 in the
			// click handler.
			fieldrow.setTag("000" + i);

			fieldrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// preventing double clicks
					
					if (isAlreadyOpened()) return;
					
					ObjFieldMedia.type = "";
					String BundleContentType = fieldsmultimedia.get(
							Integer.parseInt(v.getTag().toString())).contentType;

					String BundleName = fieldsmultimedia.get(
							Integer.parseInt(v.getTag().toString())).name;

					// The content type of the tapped row, not of the last row built, chooses the
					// audio, video or photo screen.
					if (BundleContentType.equals("audio/mp3"))
						mclick.getAudio(activity, uuid, fields, fieldsmultimedia,
								VehicleUUID, linkuuid, ReturnActivity, ""
										+ Integer.parseInt(v.getTag()
												.toString()), exttype, "",insUuid, act, LicensePlate, action,"1");
					else if (BundleContentType.equals("video/mp4"))
						mclick.getVideo(activity, uuid, fields, fieldsmultimedia,
								VehicleUUID, linkuuid, ReturnActivity, ""
										+ Integer.parseInt(v.getTag()
												.toString()), exttype, "",insUuid, act, LicensePlate, action,"1");
					else if (BundleContentType.equals("image/jpg")) {
						ObjFieldMedia.type = "";
						mclick.getPgotoFragment(activity, uuid, fields, fieldsmultimedia,
								VehicleUUID, linkuuid, ReturnActivity, ""
										+ Integer.parseInt(v.getTag()
												.toString()), exttype, "", insUuid, act, LicensePlate, action,"0");

					}

					 
				}
			});
			imgview.setOnClickListener(new View.OnClickListener() {

				@Override
				@SuppressLint("NewApi")
				public void onClick(View tempv) {
					Log.d("TAg", "clicked" + tempv.getTag());

					// The icons sit two levels below the row view, so the search for the matching
					// delete icon starts from the grandparent.
					View rowview = (View) tempv.getParent().getParent();
					ImageView imgdelete = (ImageView) rowview
							.findViewWithTag("00" + tempv.getTag());
					ImageView img = (ImageView) rowview.findViewWithTag(tempv
							.getTag());

					imgdelete.setVisibility(View.VISIBLE);
					img.setImageResource(R.drawable.minus_icon_rotate);

				}
			});
			
			delimgview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// "00"+i parses back to i. The entry at that index is removed and the whole
					// list is rebuilt, so the remaining rows are renumbered.
					fieldsmultimedia.remove(Integer.parseInt(v.getTag()
							.toString()));
					createMultimediaFieldView();

				}
			});
			
			linl.addView(row);

		}

	}

    public void createVehicleField() {

        ImageView imgview, delimgview;
        LinearLayout fieldrow;
        StringTokenizer st;
        linlActivityContainer = (TableLayout) view
               .findViewById(R.id.dynamiceqp);
        linlActivityContainer.removeAllViews();

        final LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < VehicleUUID.size(); i++) {

            // Each pass puts this entry's name in front of the subtitle text, so with several
            // entries the names pile up in reverse order.
            TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
            final View row = inflater.inflate(R.layout.dynamicvehicleadd,
                    null);

            row.findViewById(R.id.fieldrow).setEnabled(true);
            row.findViewById(R.id.minusimageeqp).setEnabled(true);

            row.setTag("FieldView" + i);
           
            imgview = (ImageView) row.findViewById(R.id.minusimageeqp);
            delimgview = (ImageView) row.findViewById(R.id.editimage);
            imgview.setTag(i);
            
            delimgview.setTag("123" + i);
            // The delete handler reads the index back through getId. remove(int) then drops the
            // entry by position, not by value.
            delimgview.setId(i);

            fieldrow = (LinearLayout) row.findViewById(R.id.fieldrow);
            imgview.setTag(i);

            fieldrow.setTag("000" + i);
            String EqpUuid = VehicleUUID.get(i);

            String key = "", value = "", UUID = "";

            // entries are "key=link=name=uuid"; the second token is skipped
            st = new StringTokenizer(EqpUuid, "=");
            if (st.hasMoreTokens())
                key = st.nextToken();
            if (st.hasMoreTokens())
                st.nextToken();
            if (st.hasMoreTokens())
                value = st.nextToken();
            if (st.hasMoreTokens())
                UUID = st.nextToken();

            subtitle.setText(value + " - " + subtitle.getText().toString());

            TextView aattvalue, vehiclename;
            aattvalue = (TextView) row.findViewById(R.id.aattvalue);
            vehiclename = (TextView) row.findViewById(R.id.vehiclename);
            vehiclename.setText(value);

            aattvalue.setText(key + ": " + UUID);

            final int k = i;
            fieldrow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // preventing double clicks
                	if (isAlreadyOpened()) return;
                      changeEquipment(view);
                    click.getVehicle(activity, uuid, fields, fieldsmultimedia, VehicleUUID, linkuuid, activity, Integer.toString(k), exttype, "",uuid, act, LicensePlate, action);
                }
            });

            linlActivityContainer.addView(row);
            imgview.setOnClickListener(new View.OnClickListener() {

              @SuppressLint("NewApi")
			  @Override
              public void onClick(View tempv) {
                  // The edit icon is found by the "123"+i tag and the minus icon by its Integer
                  // tag, both under the same row.
                  View rowview = (View) tempv.getParent().getParent();
                  ImageView imgedit = (ImageView) rowview
                        .findViewWithTag("123" + tempv.getTag());
                  ImageView img = (ImageView) rowview.findViewWithTag(tempv
                        .getTag());

                  imgedit.setVisibility(View.VISIBLE);
                  imgedit.setImageResource(R.drawable.deletex);
                  img.setImageResource(R.drawable.minus_icon_rotate);

              }
          });
             delimgview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VehicleUUID.remove(v.getId());
				// The field lists are rebuilt after a removal. The vehicle list is redrawn only
				// for an IDDLInspection.
				createFieldView();
				createMultimediaFieldView();
				if(activity.equals("IDDLInspection")){
					createVehicleField();
				}
			}
		});

        }

    }

    // helper functions
    public static long getDifference(String DateStart, String DateEnd) {
        // The 'Z' is a quoted literal, so both times are read in the device's default time zone.
        // Because both use the same zone, the difference is unaffected.
        String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        
        Date dateStart = null, dateEnd = null;
        long diffInHours = 0;
        try {
            dateStart = sdf.parse(DateStart);
            dateEnd = sdf.parse(DateEnd);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        

        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(dateStart);

        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(dateEnd);

        long startTime = calendarStart.getTimeInMillis();
        long diffTime = calendarEnd.getTimeInMillis() - startTime;

        diffInHours = diffTime / (1000 * 60 * 60);
        long diffInMinutes = diffTime / (1000 * 60);
        // The result is in milliseconds, not hours. For 10:00:00.000 to 11:30:00.000 it returns
        // 5400000, and it is negative when the end is before the start.
        return diffTime;
    }

    
}
