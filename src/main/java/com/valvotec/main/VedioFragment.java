/*
 * Records a video for one multimedia field and stores it under the app's files directory. onCreate
 * reads the field lists and caller context from the fragment arguments, picks the field by Index,
 * builds the target path iddl/<uuid>/<field name>.mp4 and at once launches a video-capture
 * chooser. onActivityResult copies the returned video into that file and records its path and
 * length on the field. It then hands both lists back through the host activity's FieldListener,
 * together with the other saved arguments.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.valvotec.util.Common;
import com.valvotec.util.Field;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class VedioFragment extends Common{
	String getValue;
	String attname;
	String attvalue;
	String index, exttype;
	Field obj;
	
	public String current = null;
	File destination;
    String uuid;
	String activity = "";

	String listitem;

	private ArrayList<Field> fields = new ArrayList<Field>();
	private ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();

	ArrayList<String> VehicleUUID = new ArrayList<String>();
	String ReturnActivity = "";
	String linkuuid = "";
	String action;
	String LicensePlate = "";
	String act = "";
	String insUuid = "";
	/**
	 * Set in onAttach from the host activity. A host that does not implement FieldListener leaves
	 * it null, because the cast failure is swallowed.
	 */
	FieldFragment.FieldListener fclick;
	View view = null;

	public static int VIDEO_CAPTURED = 1;

	public static final int TAKE_PICTURE = 0;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			fclick = (FieldFragment.FieldListener) activity;
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = this.getArguments();
		if (b != null) {
			listitem = b.getString("LISTITEM");
			exttype = b.getString("exttype");
			index = b.getString("Index");
			fields = b.getParcelableArrayList("FIELDS-KEYS");
			fieldsmultimedia = b.getParcelableArrayList("FIELDS-KEYS-MULTI");

			// Index arrives as a string and is parsed each time it is used, both here and when the
			// field is written back.
			obj = fieldsmultimedia.get(Integer.parseInt(index));

			getValue = obj.type;
			attname = obj.name;
			attvalue = obj.val;

			uuid = b.getString("uuid");
			action = b.getString("action");
			activity = b.getString("activity");
			linkuuid = b.getString("LINK-UUID");
			ReturnActivity = b.getString("LINK-Activity");
			VehicleUUID = b.getStringArrayList("VEHICLE-UUID");
			// These extras are read only for the inspection-failure caller. Otherwise insUuid, act
			// and LicensePlate keep their empty defaults and are still passed back.
			if (activity.equals("IDDLInspectionFailure")) {
				insUuid = b.getString("INS-UUID");
				LicensePlate = b.getString("LICENSE-PLATE");
				act = b.getString("act");
			}
		}

		String UUId = uuid;
		String path = getActivity().getFilesDir().getAbsolutePath()
				+ File.separator + "iddl/" + UUId;
		// Create the folder.
		File folder = new File(path);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// The file is named after the field, so a second capture for the same field overwrites the
		// earlier video.
		current = attname + ".mp4";
		destination = new File(folder, current);

		Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// Capture starts as soon as the fragment is created, and the result returns to
		// onActivityResult under the request code VIDEO_CAPTURED.
		startActivityForResult(
				Intent.createChooser(videoIntent, "Take Video"),
				VIDEO_CAPTURED);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == getActivity().RESULT_OK
				&& requestCode == VIDEO_CAPTURED) {
			boolean copied = false;
			if (resultCode == getActivity().RESULT_OK) {

				if (requestCode == VIDEO_CAPTURED) {

					try {

						Log.e("videopath", "videopath");

						Uri uri = data.getData();

						AssetFileDescriptor videoAsset = getActivity()
								.getContentResolver()
								.openAssetFileDescriptor(uri, "r");
						FileInputStream fis = videoAsset.createInputStream();
						FileOutputStream fos = new FileOutputStream(destination);

						byte[] buf = new byte[1024];
						int len;
						// Copies in 1 KB chunks until read reports no more bytes.
						while ((len = fis.read(buf)) > 0) {
							fos.write(buf, 0, len);
						}

						fis.close();
						fos.close();
						copied = true;

					} catch (Exception ex) {

						ex.printStackTrace();
					}
				}
			}
			
			// The path and length are stored only when the copy succeeded.
			if (copied) {
				obj.filelength = destination.length();
				obj.val = destination.toString();
			}
			

			// If the copy failed, the field goes back unchanged and the listener is still called
			// with the lists.
			fieldsmultimedia.set(Integer.parseInt(index), obj);

			fclick.fieldBackClcik(activity, uuid, fields, fieldsmultimedia,
					VehicleUUID, linkuuid, ReturnActivity, index, exttype, "",
					insUuid, act, LicensePlate, action);
		}
	}

}
