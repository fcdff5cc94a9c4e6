/*
 * Records and plays back one audio clip for a single multimedia field, stored as a .3gp file in a
 * folder named after the uuid argument under the app's files directory. onCreateDialog reads the
 * field lists and index from the arguments, builds the file path and wires the record, play and
 * back buttons. The record and play buttons each switch between start and stop, and each hides the
 * other button while it runs. Recording and playback share mRecorder, mPlayer, mypath and the
 * chronometer. The back button hands the lists to the host activity, first writing the file path
 * and size into the field unless the action is view.
 */
package com.valvotec.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;

import com.valvotec.util.Field;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AudioFragmentTablet extends DialogFragment{
    private static final String LOG_TAG = "AudioRecordTest";
    Field obj;

    /**
     * Returns a fragment with no arguments, but onCreateDialog reads index, action, activity and
     * uuid from the arguments bundle, so they must be set before the dialog is shown.
     */
    public AudioFragmentTablet newInstace()
    {
        AudioFragmentTablet frag = new  AudioFragmentTablet();
        return frag;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("onStart ","called");
        // Raised here and lowered in onStop, so the counter only changes while this dialog is
        // started.
        GlobalData.appvisibility++;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("onstop","called");
        GlobalData.appvisibility--;
    }

    MultimediaFragmentTablet.MultimediaListener click;
    LogEntryFragment.FieldClickInterface click1;
    FieldFragment.FieldListener fclick;
    Chronometer myChronometer;
    Button recordbtn; Button playbtn;
    private MediaRecorder mRecorder = null;
    private MediaPlayer   mPlayer = null;
    String exttype;
    String uuid;
    String action;
    String getValue;
    String attname;
    String attvalue;
    String listitem;
    String index;
    String activity="";
    File directory; 
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If a cast fails, the remaining casts are skipped and the exception is swallowed, so
        // those listener fields keep their earlier values.
        try{
            click = (MultimediaFragmentTablet.MultimediaListener)activity;
            click1 = (LogEntryFragment.FieldClickInterface)activity;
            fclick = (FieldFragment.FieldListener)activity;
        }
        catch(Exception e){}
}
    /**
     * The audio file this dialog records to and plays from; it is set in onCreateDialog before any
     * button can be pressed.
     */
    File mypath=null;
    private ArrayList<Field> fields = new ArrayList<Field>();
    private ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
    ArrayList<String> VehicleUUID = new ArrayList<String>();
    String LicensePlate="";
    String act="";
    String insUuid="";
    Dialog dialog;
     @Override
     public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // getContentView inflates the layout and stores it in view, and the findViewById calls
        // below depend on that.
        builder.setView(getContentView());
        Bundle args = getArguments();
        if(args != null)
        {
            listitem = args.getString("LISTITEM");
            exttype = args.getString("exttype");
            index = args.getString("Index");
            fields = args.getParcelableArrayList("FIELDS-KEYS");
            fieldsmultimedia = args.getParcelableArrayList("FIELDS-KEYS-MULTI");
            // Index arrives as a string and is parsed into a position in fieldsmultimedia: "2"
            // selects the third entry. obj is the field that receives the file path on save.
            obj = fieldsmultimedia.get(Integer.parseInt(index));
            getValue = obj.type;
            attname = obj.name;
            attvalue = obj.val;
            uuid = args.getString("uuid");
            action = args.getString("action");
            activity = args.getString("activity");
            linkuuid = args.getString("LINK-UUID");
            ReturnActivity = args.getString("LINK-Activity");
            VehicleUUID = args.getStringArrayList("VEHICLE-UUID");
            
            // The inspection keys are read only for this caller; for any other caller insUuid,
            // LicensePlate and act keep their empty defaults.
            if(activity.equals("IDDLInspectionFailure"))
            {
            	insUuid = args.getString("INS-UUID");
            	LicensePlate = args.getString("LICENSE-PLATE");
            	act = args.getString("act");
            }
        }
        
        // This is the same list entry as obj, fetched again; its name becomes the file name.
        Field tempfields= fieldsmultimedia.get(Integer.parseInt(index));
        String root = getActivity().getFilesDir().getAbsolutePath();
        // With uuid "abc" and field name "voice", the clip is written to
        // <files>/iddl/abc/voice.3gp.
        String path = root + File.separator + "iddl" + "/"+uuid;
        File directory1 = new File(path);
        // mkdirs also creates the iddl parent folder if it is missing.
        if (!directory1.exists()) {
            directory1.mkdirs();
        }
       
        mypath = new File(directory1,tempfields.name+ ".3gp");
        
            myChronometer = (Chronometer) view.findViewById(R.id.timer);
        recordbtn = (Button) view.findViewById(R.id.record);
            playbtn = (Button)view.findViewById(R.id.play);
            
               // view shows play only, edit shows both buttons, and any other action shows record
               // only.
               if(action.equals("view"))
               {
               	recordbtn.setVisibility(Button.GONE);
               	playbtn.setVisibility(Button.VISIBLE);
               }
               else if(action.equals("edit"))
               {
               	recordbtn.setVisibility(Button.VISIBLE);
               	playbtn.setVisibility(Button.VISIBLE);
               }
               else
               {
               	recordbtn.setVisibility(Button.VISIBLE);
               	playbtn.setVisibility(Button.GONE);
               }

            recordbtn.setText("Record");
            recordbtn.setOnClickListener(new View.OnClickListener() {
                // Each listener keeps its own flag. The flag flips after onRecord runs, so the
                // first click starts recording and the second stops it.
                boolean mStartRecording = true;
                @Override
                public void onClick(View view) {
                    onRecord(mStartRecording);
 
                    if(mStartRecording)
                    {
                        playbtn.setVisibility(Button.GONE);
                        recordbtn.setText("Stop");
                    }
                    else
                    {
                        playbtn.setVisibility(Button.VISIBLE);
                        playbtn.setText("Play");
                        recordbtn.setText("Record");
                        
                    }
                     mStartRecording =  !(mStartRecording);
                   
 
                }
            });

            playbtn.setText("Play");
            playbtn.setOnClickListener(new View.OnClickListener() {
                // This flag works the same way as the record flag: odd clicks start playback and
                // even clicks stop it.
                boolean mStartPlaying = true;
                @Override
                public void onClick(View view) {
 
                    onPlay(mStartPlaying);
                    if(mStartPlaying)  {
                    	
                    	playbtn.setText("Stop");
                    	recordbtn.setVisibility(Button.GONE);
                    } else
                    {
                        playbtn.setText("Play");
                        // After playback stops, record comes back only if the action lets the user
                        // edit.
                        if(action.equals("view"))
                        {
                        	recordbtn.setVisibility(Button.GONE);
                        }
                        else
                        {
                        	recordbtn.setVisibility(Button.VISIBLE);
                        }
                        
                        
                    }
                    mStartPlaying = !(mStartPlaying);
                }
 
            });
            
            
            Button save = (Button)view.findViewById(R.id.audiobackbutton);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	
                	// In view mode nothing is recorded, so the lists go back through the save
                	// callback without changes.
                	if(action.equals("view"))
              	    {
                		click1.save(activity,uuid, fields, fieldsmultimedia,VehicleUUID,linkuuid,ReturnActivity,index,exttype,"",insUuid,act,LicensePlate,action);
                        dialog.dismiss();
              	    }
                	else
                	{
                		// stopRecording does nothing when no recorder is active, so the file is
                		// finalized whether or not the user pressed Stop first.
                		stopRecording();
                		obj.val = mypath.toString();
                        
                        // File.length gives 0 when nothing was ever recorded to mypath.
                        obj.filelength = mypath.length();
                		// obj already is this entry; the set call writes it back at the same
                		// position.
                		fieldsmultimedia.set(Integer.parseInt(index), obj);
                		fclick.fieldBackClcik(activity,uuid, fields, fieldsmultimedia,VehicleUUID,linkuuid,ReturnActivity,index,exttype,"",insUuid,act,LicensePlate,action);
                        dialog.dismiss();
                	}
                	
                    
                }
 
            });
            
            dialog = builder.create();
            return dialog;
        }
        View view = null;
     private View getContentView() {
         LayoutInflater inflater = getActivity().getLayoutInflater();
         view = inflater.inflate(R.layout.audiorecorder, null);
 
         return view ;
     }
     String linkuuid="";
     String ReturnActivity="";
     /**
      * Resetting the base to the current elapsed time makes the timer count from zero for each new
      * take.
      */
     private void onRecord(boolean start) {
    	 
         if (start) {
 
             startRecording();
    	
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
 
     /**
      * The file is opened through a FileInputStream and its descriptor is passed on. A missing
      * file raises FileNotFoundException, which is an IOException, so it is only logged.
      */
     private void startPlaying() {
        mPlayer = new MediaPlayer();
        try {
            FileInputStream fd = new FileInputStream(mypath.toString());
            
             mPlayer.setDataSource(fd.getFD());
             
            // prepare() is synchronous, so start() below runs on a player that is ready.
            mPlayer.prepare();
             // When the track ends, the timer stops and both buttons get their idle labels; record
             // is shown again only when the action lets the user edit.
             mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            
            @Override
            public void onCompletion(MediaPlayer mp) {
            	
            	myChronometer.stop();
            	playbtn.setVisibility(Button.VISIBLE);
            	recordbtn.setVisibility(action.equals("view") ? Button.GONE : Button.VISIBLE);
            	playbtn.setText("Play");
                recordbtn.setText("Record");
            	// The player is stopped but not released; stopPlaying or onPause releases it
            	// later.
            	mp.stop();
            	
             }
             });
             
            mPlayer.start();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
        }
     }
 
     /**
      * Releasing and nulling the player lets a later start create a fresh one, and keeps onPause
      * from releasing it twice.
      */
     private void stopPlaying() {
         if(mPlayer != null){
             mPlayer.release();
         }
         mPlayer = null;
     }
 
     /**
      * MediaRecorder needs the audio source set before the output format, and the format set
      * before the output file and encoder. This order builds an AMR narrow-band 3GP file.
      */
     private void startRecording() {
        mRecorder = new MediaRecorder();
         mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
         mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mypath.toString());
         mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
 
         try {
            mRecorder.prepare();
         } catch (IOException e) {
             Log.e(LOG_TAG, "prepare() failed");
             mRecorder.release();
             mRecorder = null;
             return;
         }
 
         // start() runs only after prepare() succeeded.
         mRecorder.start();
     }
     
     private void stopRecording() {
    	 if(mRecorder != null){
            try {
                // stop() throws RuntimeException when no valid audio was captured, for example
                // after a very short take. Catching it lets release() still run.
                mRecorder.stop();
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "stop() failed");
            }
            mRecorder.release();
    	 }
         mRecorder = null;
     }
     
     @Override
     public void onPause() {
         super.onPause();
         // Anything still recording or playing when the dialog pauses is released here without
         // stop(). The fields are nulled so that stopRecording and stopPlaying then skip them.
         if (mRecorder != null) {
 			mRecorder.release();
 			mRecorder = null;
 		}
 
 		if (mPlayer != null) {
 			mPlayer.release();
 			mPlayer = null;
 		}
     }
     
     
 }
