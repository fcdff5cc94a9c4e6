/*
 * Shows a black-box command screen with a spinner of labelled raw commands, sent as local
 * broadcasts. When the box type is "ULBotech" it also shows a binary-frame toggle, two buttons
 * that start a confirm dialog or broadcast a data-command request, and two status labels. onAttach
 * casts the host activity to four callback interfaces, onCreate builds the refresh receiver, and
 * onCreateView wires the views. onStart and onStop register and unregister that receiver for
 * "fragmentupdater" broadcasts, which reload the stored moving and engine status into the labels.
 * The spinner listener writes the chosen raw command into the shared command field, and the send
 * button reads it.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.Field;
import com.valvotec.util.blackbox.BlackBoxValues;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public class ConfigViewFragment extends Common {
	View view = null;
	ApplicationUtil appUtil;
	ConfigViewListener configViewListener;
	BlackBoxValues blackBoxValues;
	/**
	 * Assigned only when boxType is "ULBotech" and otherwise left null, so RefreshViewReceiver
	 * checks them before writing.
	 */
	TextView sttBit01Text, sttBit09Text;
	ToggleButton ulbotechToggleButton; 
	LogEntryFragment.FieldClickInterface click;
	BlackBoxTriggerFragment.TriggerListener triggerClick;
	DashBoardFragment.OnDashBoardClick dashBoardClick;
	ArrayList<Field> fields = new ArrayList<Field>();
	ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	ArrayList <String> VehicleUUID = new ArrayList<String>();
	RefreshViewReceiver refreshViewReceiver;
	String uuid = UUID.randomUUID().toString(); 
	/**
	 * Maps spinner labels to the text actually sent. A LinkedHashMap keeps insertion order, so the
	 * spinner lists labels in the order they are put below.
	 */
	LinkedHashMap<String,String> commandsMap;
	/**
	 * The raw command the Send button will write. It is null or empty when nothing usable is
	 * selected.
	 */
	String command = "";
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
		
		// Any failed cast is rethrown as a ClassCastException naming the activity, so the host
		// must implement all four interfaces before this fragment can attach.
		try {
			click = (LogEntryFragment.FieldClickInterface)activity;
			configViewListener = (ConfigViewListener)activity;
			dashBoardClick =(DashBoardFragment.OnDashBoardClick)activity;
			triggerClick = (BlackBoxTriggerFragment.TriggerListener)activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(activity.toString()+ " must implement OnHeadlineSelectedListener");
		}
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per fragment so that onStart registers, and onStop unregisters, the same
		// object.
		refreshViewReceiver = new RefreshViewReceiver();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.config_view, container,false);
		appUtil = new ApplicationUtil(getActivity());
		blackBoxValues = BlackBoxValues.INSTANCE;
		
		if((LinearLayout)view.findViewById(R.id.MoreTab) != null){
			setTabBarStyle(view,view.findViewById(R.id.MoreTab));
		}
		
		// Hides the side list pane while this screen is shown, when the host layout has one.
		if(getActivity().findViewById(R.id.headlines_fragment)!=null){
			getActivity().findViewById(R.id.headlines_fragment).setVisibility(View.GONE);
		}
		
		// Shows only the command panel that matches boxType. Any other value leaves both panels as
		// the layout defines them.
		if(blackBoxValues.boxType.equals("ELM")){
			view.findViewById(R.id.elmCommandsLayout).setVisibility(View.VISIBLE);
		}else if(blackBoxValues.boxType.equals("ULBotech")){
			view.findViewById(R.id.ulbotechCommandsLayout).setVisibility(View.VISIBLE);
			ulbotechToggleButton = (ToggleButton)view.findViewById(R.id.toggleBtn);
			sttBit01Text  = (TextView)view.findViewById(R.id.sttBit01Text);
			sttBit09Text  = (TextView)view.findViewById(R.id.sttBit09Text);
			
		}
		
		Spinner spinner = (Spinner) view.findViewById(R.id.spinner1);
		
		List<String> list = new ArrayList<String>();
		// For example, selecting "ATZ (Reset)" makes command "ATZ".
		commandsMap = new LinkedHashMap<String,String>();
		commandsMap.put("0902 (VIN Number)", "0902");
		commandsMap.put("FEEC (VIN Number)", "FEEC");
		commandsMap.put("010D (Vehicle Speed)", "010D");
		commandsMap.put("FEF1 (Vehicle Speed)", "FEF1");
		commandsMap.put("ATZ (Reset)", "ATZ");
		commandsMap.put("ATI (Version Id)", "ATI");
		commandsMap.put("ATIGN (Ignition Monitor)", "ATIGN");
		commandsMap.put("ATDPN (Describe Protocol Number)", "ATDPN");
		commandsMap.put("ATDP (Describe Protocol)", "ATDP");
		commandsMap.put("0131 (Odometer Value)", "0131");
		commandsMap.put("FEC1 (Vehicle Distance)", "FEC1");
		commandsMap.put("F004 (Engine Speed)", "F004");
		commandsMap.put("FEE5 (Engine Hours)", "FEE5");
		
		for (String key : commandsMap.keySet()) {
			
			list.add(key);
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				String selectedItem = parentView.getItemAtPosition(position)
						.toString();
				// The adapter holds exactly the map's keys, so looking up the selected label
				// always finds its command.
				command = commandsMap.get(selectedItem);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {

			}
		});
		// Seeds command from the spinner's first selection, "0902 (VIN Number)" right after
		// setAdapter, so Send works before the user picks anything. The selected item is a String,
		// so the map lookup succeeds.
		command = commandsMap.get(spinner.getSelectedItem());
		
		view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<Field> backvalues =new ArrayList<Field>();
				ArrayList<Field> modifybackvalues =new ArrayList<Field>();
				ArrayList <String> uuidbacklist = new ArrayList<String>();
				// Returns to the "BlackBoxSettings" trigger screen with empty lists and blank
				// strings.
				triggerClick.showTriggerSetting("BlackBoxSettings","",backvalues, modifybackvalues,uuidbacklist, "", "", "", "", "", "", "", "", "");
			}
		});
		
			
		view.findViewById(R.id.sendBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(command!=null && !command.equals("")){
					
					Toast.makeText(getActivity(), "Sending Command = "+command , Toast.LENGTH_SHORT).show();
					sendCommand(command);
					
				}else{
					Toast.makeText(getActivity(), "Please select command" , Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		if(blackBoxValues.boxType.equals("ULBotech")){
			
			if(ulbotechToggleButton != null){
				// The setting is stored as the text "true" or "false", with "false" when it is
				// absent. It is mirrored into the toggle's checked state.
				String binFrame = appUtil.getSetting(getActivity(), "BinFrame","false");
				if(binFrame.equals("true"))
					ulbotechToggleButton.setChecked(true);
				else
					ulbotechToggleButton.setChecked(false);
				
				view.findViewById(R.id.toggleBtn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The new state is saved first and then broadcast globally as the
							// "BinFrameState" extra of "BinFrame_State_Update". Failures are only
							// logged.
							appUtil.setSetting(getActivity(), "BinFrame", Boolean.toString(ulbotechToggleButton.isChecked()));
							Intent intent = new Intent("BinFrame_State_Update");
							intent.putExtra("BinFrameState", ulbotechToggleButton.isChecked());
							getActivity().sendBroadcast(intent);
						
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}	
			
			view.findViewById(R.id.sendUlbotechCommandBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Only starts BBDialogActivity with ConfirmType "SendULBotechCommand".
						// Nothing is sent from this fragment.
						Intent callDialog = new Intent(getActivity(), BBDialogActivity.class);
						callDialog.putExtra("ConfirmType", "SendULBotechCommand");
						callDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivity().startActivity(callDialog);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			
			view.findViewById(R.id.sendDataCommandBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						appUtil.showToastMessage("Sending <OBP/HVP> command sequence...", Toast.LENGTH_SHORT);
						// A global broadcast, unlike sendCommand, which goes through
						// LocalBroadcastManager.
						Intent intent = new Intent("SendCommand_Update");
						intent.putExtra("Command", "DataCommands");
						getActivity().sendBroadcast(intent);
						
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			});
		}
		
		return view;
	}
	
	public interface ConfigViewListener{
		public void showConfigView();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Registered on the activity context, so it hears global "fragmentupdater" broadcasts only
		// between onStart and onStop.
		getActivity().registerReceiver(refreshViewReceiver, new IntentFilter("fragmentupdater"));
		
	}
	@Override
	public void onStop() {
		super.onStop();
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered. Ignoring it keeps onStop from failing.
			getActivity().unregisterReceiver(refreshViewReceiver);
		} catch (IllegalArgumentException ex) {}
	}
	
	private void sendCommand(String command){
		Intent intent = new Intent();
		intent.setAction("ACTION_WRITE");
		// The command goes out with a trailing carriage return, for example "ATZ" becomes "ATZ\r".
		// It is delivered in-process only, to receivers of "ACTION_WRITE".
		intent.putExtra("EXTRA_WEITE", command + '\r');
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}
	
	private class RefreshViewReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Both values default to "-1" when unset, and anything at or below zero is shown
				// as 0: stored "-1" displays "0" and "3" displays "3". A non-numeric setting
				// throws, is logged, and leaves the labels unchanged.
				int movingstatus = Integer.parseInt(appUtil.getSetting(context, "ULBotech_MovingStatus", "-1"));
				int engstatus = Integer.parseInt(appUtil.getSetting(context, "ULBotech_EngineStatus", "-1"));
				
				if(sttBit01Text != null)
					sttBit01Text.setText(Integer.toString(movingstatus > 0? movingstatus: 0));
				if(sttBit09Text != null)
					sttBit09Text.setText(Integer.toString(engstatus > 0? engstatus : 0));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
