/*
 * Records a video for a multimedia field from a dialog fragment. onCreateDialog reads the field
 * lists and caller context from the arguments, sets the target file iddl/<uuid>/<field name>.mp4
 * under the files directory, launches a video-capture chooser and returns an empty placeholder
 * dialog. onActivityResult copies the captured video into that file, stores its path and length on
 * the chosen field, returns the lists through the host's FieldListener and dismisses the dialog.
 * While the fragment is started, onStart and onStop hold the shared GlobalData.appvisibility
 * counter one higher.
 */
package com.valvotec.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;

import com.valvotec.util.Field;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class VedioFragmentTablet extends DialogFragment {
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
	Dialog dialog;

	private ArrayList<Field> fields = new ArrayList<Field>();
	private ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();

	ArrayList<String> VehicleUUID = new ArrayList<String>();
	String ReturnActivity = "";
	String linkuuid = "";
	String action;
	String LicensePlate = "";
	String act = "";
	String insUuid = "";
	FieldFragment.FieldListener fclick;
	View view = null;
	public static int VIDEO_CAPTURED = 1;

	public static final int TAKE_PICTURE = 0;

	/**
	 * This is an instance method, so a caller needs an existing instance to get a fresh one. The
	 * new fragment has no arguments until setArguments is called; without them onCreateDialog
	 * skips reading them.
	 */
	public VedioFragmentTablet newInstace() {
		return new VedioFragmentTablet();

	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("onStart ","called");
		// Paired with the decrement in onStop, so the shared count rises by one for each started
		// fragment and drops back when it stops.
		GlobalData.appvisibility=GlobalData.appvisibility+1;
		
	}
	@Override
	public void onStop() {
		super.onStop();
		Log.d("onstop","called");
		GlobalData.appvisibility=GlobalData.appvisibility-1;	
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			fclick = (FieldFragment.FieldListener) activity;
		} catch (Exception e) {
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
	      // With no content view, the dialog is an empty placeholder that stays up while the
	      // capture activity runs.
	      builder.setView(null);
		Bundle b = this.getArguments();
		if (b != null) {
			listitem = b.getString("LISTITEM");
			exttype = b.getString("exttype");
			index = b.getString("Index");
			fields = b.getParcelableArrayList("FIELDS-KEYS");
			fieldsmultimedia = b.getParcelableArrayList("FIELDS-KEYS-MULTI");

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
		current = attname + ".mp4";
		destination = new File(folder, current);

		Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// Capture starts while the dialog is being built, so any rebuild of the dialog launches
		// capture again.
		startActivityForResult(
				Intent.createChooser(videoIntent, "Take Video"),
				VIDEO_CAPTURED);

		dialog = builder.create();

		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == getActivity().RESULT_OK
				&& requestCode == VIDEO_CAPTURED) {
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
						while ((len = fis.read(buf)) > 0) {
							fos.write(buf, 0, len);
						}

						fis.close();
						fos.close();

					} catch (Exception ex) {

						ex.printStackTrace();
						// A failed copy returns here, so the field stays as it was, the listener
						// is not called and the dialog is not dismissed.
						return;
					}
				}
			}
		
			// The stored length and path come from the destination file once the copy completed.
			obj.filelength = destination.length();
			obj.val = destination.toString();

			// Index is parsed again from its string form so the updated field goes back into the
			// same slot.
			fieldsmultimedia.set(Integer.parseInt(index), obj);

			fclick.fieldBackClcik(activity, uuid, fields, fieldsmultimedia,
					VehicleUUID, linkuuid, ReturnActivity, index, exttype, "",
					insUuid, act, LicensePlate, action);
			// Dismissed only after the listener has received the updated lists.
			dialog.dismiss();
		}
	}

}
