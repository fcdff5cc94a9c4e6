/*
 * Shows the attachment picture screen of PhotoFragmentTablet inside a fragment container instead
 * of a dialog. onCreateView runs the inherited onCreateDialog only for its side effects, then
 * returns the inherited view field, so that call must have set it. The listener passes a camera
 * request, with the record's field lists and identifiers, to whoever implements it.
 */
package com.valvotec.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvotec.util.Field;

import java.util.ArrayList;

/**
 * Phone twin of PhotoFragmentTablet: picture of one attachment field (camera, gallery or
 * signature), shown in the hub's container instead of a dialog.
 */
public class PhotoFragment extends PhotoFragmentTablet {

	/**
	 * Takes a picture with the camera for the attachment at the given index.
	 */
	public interface PhotoFragmentListner {
		void getCamera(String activity, String uuid, ArrayList<Field> fields, ArrayList<Field> fieldsmultimedia,
					   ArrayList<String> VehicleUUID, String linkuuid, String ReturnActivity, String index, String exttype,
					   String note, String insUuid, String act, String LicensePlate, String action, String check);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// builds the content and its handlers as the dialog does; the dialog itself is never shown
		onCreateDialog(savedInstanceState);
		// Returning null here would leave the fragment with no UI.
		return view;
	}
}
