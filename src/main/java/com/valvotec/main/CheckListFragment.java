/*
 * Reuses the tablet checklist's dialog-building code to produce a plain view, so the phone layout
 * can place it in a container like any other fragment.
 */
package com.valvotec.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvotec.util.Field;

import java.util.ArrayList;

/**
 * Phone twin of CheckListFragmentTablet: the same failure list of one vehicle and inspection
 * (arguments LICENSE-PLATE, VEHICLE-UUID and INS-UUID), shown in the hub's container instead of a
 * dialog.
 */
public class CheckListFragment extends CheckListFragmentTablet {

	/**
	 * Opens the inspection checklist of a vehicle.
	 */
	public interface CheckListListener {
		/**
		 * Implemented by MainFragmentActivity, which packs these values into arguments and opens
		 * the general list screen.
		 */
		void getGenralList(ArrayList<Field> fields, ArrayList<Field> fieldsmultimedia, String vehicleUuid, String insUuid,
						   String licensePlate, String act, ArrayList<String> VehicleUUID, String mode);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// builds the content and its handlers as the dialog does; the dialog itself is never shown
		onCreateDialog(savedInstanceState);
		// The order matters: the inherited view is returned only after onCreateDialog has run.
		return view;
	}
}
