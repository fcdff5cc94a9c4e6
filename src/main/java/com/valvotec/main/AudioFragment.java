/*
 * Records and plays back an audio clip for one multimedia field, stored as a 3GP file under the
 * app's files directory at iddl/<uuid>/<field name>.3gp. The Record and Play buttons each toggle
 * between start and stop through a flag held in their own listener, and a Chronometer shows
 * elapsed time. At most one MediaRecorder and one MediaPlayer are held, and they are released on
 * stop or in onPause. The back button either saves unchanged in view mode, or stores the file path
 * and byte length in the field and returns the lists to the host.
 */
package com.valvotec.main;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;

import com.valvotec.util.Common;
import com.valvotec.util.Field;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AudioFragment extends Common {
	private static final String LOG_TAG = "AudioRecordTest";
	String attname,attvalue;
	String listitem;
	String action;
	String index,uuid;
	String getValue;
	Field obj;
	Chronometer myChronometer;
	Button recordbtn,playbtn;
	MultimediaFragmentTablet.MultimediaListener click;
	FieldFragment.FieldListener fclick;
	LogEntryFragment.FieldClickInterface click1;
	
	private ArrayList<Field> fields=new ArrayList<Field>(); 
	private ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	ArrayList<String> VehicleUUID = new ArrayList<String>(); 
	
	String LicensePlate="";
	String act="";
	String insUuid = "";

	String activity="";
	String ReturnActivity="";
	String linkuuid="";
	
	View view=null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
			// All three casts share one try, so if the host lacks the first interface, none of the
			// listeners is set. The exception is swallowed, and any listener left unset stays
			// null.
			try {
				click =(MultimediaFragmentTablet.MultimediaListener) activity;
				click1 =(LogEntryFragment.FieldClickInterface) activity;
				fclick =(FieldFragment.FieldListener) activity;
			} catch (Exception e) {
				
			}
		}

	/**
	 * A null value means no recorder or player is active. stopRecording, stopPlaying and onPause
	 * all rely on this.
	 */
	private MediaRecorder mRecorder = null;
	private MediaPlayer   mPlayer = null;
	String exttype="";
	File directory;
	File mypath=null;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.audiorecorder, container, false);
		Bundle bundle = getArguments();
		if (bundle != null){
			listitem = bundle.getString("LISTITEM");
			exttype  = bundle.getString("exttype");
			index = bundle.getString("Index");
			fields =bundle.getParcelableArrayList("FIELDS-KEYS"); 
			fieldsmultimedia = bundle.getParcelableArrayList("FIELDS-KEYS-MULTI");
			obj = fieldsmultimedia.get(Integer.parseInt(index));
			getValue = obj.type;
			attname = obj.name;
			attvalue = obj.val;
			
			uuid = bundle.getString("uuid");
			action = bundle.getString("action");
			activity = bundle.getString("activity");
			linkuuid = bundle.getString("LINK-UUID");
			ReturnActivity = bundle.getString("LINK-Activity");
			VehicleUUID = bundle.getStringArrayList("VEHICLE-UUID");
			
			// Only inspection-failure screens pass these extra values; for other activities, the
			// empty-string defaults remain.
			if(activity.equals("IDDLInspectionFailure")){
				insUuid = bundle.getString("INS-UUID");
				LicensePlate = bundle.getString("LICENSE-PLATE");
				act = bundle.getString("act");
			}
			
		}
			
		Field obfield = fieldsmultimedia.get(Integer.parseInt(index));
   	
		// For a uuid of "abc" this becomes <filesDir>/iddl/abc. mkdirs also creates the iddl
		// parent directory when it is missing.
		String dirpath =getActivity().getFilesDir().getAbsolutePath()+File.separator+"iddl/"+this.uuid;
		File iddl = new File(dirpath);
		if(!iddl.exists()){
			iddl.mkdirs();
		}
		
		// The file is named after the field, so a new recording for the same field and uuid
		// overwrites the earlier one.
		mypath = new File(iddl, obfield.name+".3gp");
		
		myChronometer = (Chronometer)view.findViewById(R.id.timer);
		recordbtn = (Button) view.findViewById(R.id.record);
		playbtn = (Button) view.findViewById(R.id.play);
		
		// In "view" mode only Play is shown, in "edit" mode both buttons are shown, and any other
		// action shows only Record.
		if(action.equals("view")){
			recordbtn.setVisibility(View.GONE);
			playbtn.setVisibility(View.VISIBLE);
		}else if(action.equals("edit")){
			recordbtn.setVisibility(View.VISIBLE);
			playbtn.setVisibility(View.VISIBLE);
		}else{
			recordbtn.setVisibility(View.VISIBLE);
			playbtn.setVisibility(View.GONE);
		}
		
		recordbtn.setText("Record");
		recordbtn.setOnClickListener(new View.OnClickListener() {
	        // True means the next click starts recording. The flag flips after each click, so
	        // clicks alternate between start and stop.
	        boolean  mStartRecording = true;
			@Override
			public void onClick(View v) {
				onRecord(mStartRecording);
				if(mStartRecording)
				{
					// Play is hidden while recording and comes back, labelled "Play", once
					// recording stops.
					playbtn.setVisibility(View.GONE);
					recordbtn.setText("Stop");
				}
				else
				{
					playbtn.setVisibility(View.VISIBLE);
					playbtn.setText("Play");
					recordbtn.setText("Record");
				}
				mStartRecording = !mStartRecording;
			}
		});
		
		playbtn.setText("Play");
		playbtn.setOnClickListener(new View.OnClickListener() {
	        boolean mStartPlaying = true;
			@Override
			public void onClick(View v) {
				onPlay(mStartPlaying);
				if(mStartPlaying)
				{
					playbtn.setText("Stop");
					recordbtn.setVisibility(View.GONE);
				}
				else
				{
					playbtn.setText("Play");
					if(action.equals("view")){
						recordbtn.setVisibility(View.GONE);
					}else{
						recordbtn.setVisibility(View.VISIBLE);
					}
				}	
				mStartPlaying = !mStartPlaying;
			}
		});
		
		view.findViewById(R.id.audiobackbutton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// View mode saves without touching the file. Other modes first stop any recording
				// in progress so the file is complete before its path and size go into the field.
				if(action.equals("view")){
					click1.save(activity, uuid, fields, fieldsmultimedia, VehicleUUID,linkuuid,ReturnActivity,index,exttype,"",insUuid, act, LicensePlate,action);
				}else{
					stopRecording();
					obj.val = mypath.toString();
		          	// File.length returns 0 when the file does not exist, so leaving without ever
		          	// recording stores a length of 0.
		          	obj.filelength= mypath.length();
		          	fieldsmultimedia.set(Integer.parseInt(index), obj);
		          	fclick.fieldBackClcik(activity, uuid, fields, fieldsmultimedia, VehicleUUID,linkuuid,ReturnActivity,index,exttype,"",insUuid, act, LicensePlate,action);
				}
			}
		});	
		
		return view;
	}
	
	private void onRecord(boolean start) {
        if (start) {
        	startRecording();
        	// Resetting the base to the current elapsed time makes the timer count from zero on
        	// each start.
        	myChronometer.setBase(SystemClock.elapsedRealtime());
			myChronometer.start();
		} else {
			stopRecording();
			myChronometer.stop();
		}
    }
	
	private void onPlay(boolean start) {
        if (start) {
            startPlaying();
            myChronometer.setBase(SystemClock.elapsedRealtime());
    		myChronometer.start();
        } else {
            stopPlaying();
            myChronometer.stop();
        }
    }
	
	private void startPlaying() {
		
		// Runs chmod to add other-read permission to the file. If the command cannot start, the
		// IOException is logged and playback is still attempted.
		String permission = "chmod o+r " + mypath.toString();
		try {
			Runtime.getRuntime().exec(permission);
		} catch (IOException e) {
			Log.e("SetPermissions", "Couldn't set permissions", e);
		}
		
	    mPlayer = new MediaPlayer();
	    try 
	    {
	    	FileInputStream containerId = new FileInputStream(mypath.toString());
	    	// The player reads from the stream's file descriptor rather than from the path.
	    	mPlayer.setDataSource(containerId.getFD());
	    	mPlayer.prepare();
	    	
	    	// When playback ends on its own, this restores the same button state as a manual stop,
	    	// with Record kept hidden in view mode.
	    	mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mPlayer) {
					
					//Stop the timer
	                myChronometer.stop();

	                //Show the play button, and record unless the action is view
	                playbtn.setVisibility(View.VISIBLE);
	                recordbtn.setVisibility(action.equals("view") ? View.GONE : View.VISIBLE);

	                //Change text on buttons
	                playbtn.setText("Play");
	                recordbtn.setText("Record");

	                //stop the Media player
	                mPlayer.stop();
				}
			});
	    
	    	mPlayer.start();
	    } 
	    catch (IOException e) 
	    {
	    	Log.e(LOG_TAG, "prepare() failed");
	    }
	}
	
	private void stopPlaying() {
	    // mPlayer is null here if onPause already released it.
	    if (mPlayer != null) {
	        mPlayer.release();
	    }
	    mPlayer = null;
	}
	
	private void startRecording() {
		// MediaRecorder requires the audio source before the output format, and the format before
		// the output file and encoder; all of these must be set before prepare.
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(mypath.toString());
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try 
		{
			mRecorder.prepare();
		} 
		catch (IOException e) 
		{
			Log.e(LOG_TAG, "prepare() failed");
			// After a failed prepare, the recorder is released and nulled, so later calls to
			// stopRecording and onPause skip it.
			mRecorder.release();
			mRecorder = null;
			return;
		}

		// start() runs only after prepare() succeeded.
		mRecorder.start();
	}

	private void stopRecording() {
		if(mRecorder !=null){
			// MediaRecorder.stop() throws if no valid audio has arrived yet.
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				Log.e(LOG_TAG, "stop() failed");
			}
			// Release runs even when stop threw, so the recorder's resources are freed either way.
			mRecorder.release();
		}
		mRecorder = null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pausing releases the recorder and player without calling stop. Nulling them makes later
		// stop calls do nothing.
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		
		if (mPlayer != null) {
	        mPlayer.release();
	        mPlayer = null;
	    }		
	}
	
	public void onBackClick(View view)
    {
		action.equals("view");
    }
}
