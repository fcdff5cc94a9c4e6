/*
 * Shows the same prefilled email form as a dialog without a title bar. onCreateView reads the
 * record from the fragment arguments, copies its media into <external storage>/iddl/<uuid>, builds
 * the body and subject, and collects attachment URIs in uris1. The send button fires one
 * multi-attachment intent through a chooser. The back button or a cancelled send dismisses the
 * dialog. While the dialog is started it also holds one count in GlobalData.appvisibility.
 */
package com.valvotec.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.valvotec.util.Common;
import com.valvotec.util.Field;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class SendMailFragmentTablet extends DialogFragment{



	EditText body;
	String ImagePath;

	@Override
	public void onStart() {

		super.onStart();

		Log.d("onStart ","called");

		// Each start adds one to the shared counter and each stop in onStop takes one away, so the
		// two calls must stay paired.
		GlobalData.appvisibility ++ ;
	}

	public void onStop(){
		super.onStop();

		Log.d("onstop","called");

		GlobalData.appvisibility -- ;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Theme 0 lets the dialog use the default theme for the no-title style.
		int style = DialogFragment.STYLE_NO_TITLE;
		int theme = 0;
		setStyle(style, theme);
	}

	/**
	 * Returns a fresh fragment with no arguments; the caller must set arguments holding at least
	 * "activity" before it is shown, since onCreateView reads them with no null check.
	 */
	public SendMailFragmentTablet newInstace(){
		SendMailFragmentTablet f = new SendMailFragmentTablet();

		return f;

	}

	String attribute;
	String text;
	EditText subject;

	String title;
	String subtitle;
	EditText to, cc;

	/**
	 * Name/value entries of the record; each becomes one "name - val" line of the body.
	 */
	ArrayList<Field> fields = new ArrayList<Field>();
	/**
	 * Media entries: val is a file path and contentType chooses the copy branch.
	 */
	ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();

	ArrayList<String> VehicleUUID = new ArrayList<String>();
	ArrayList<String> resultType = new ArrayList<String>();
	ArrayList<String>  uris = new ArrayList<String>();
	Button sendButton;
	String uuid = "";
	String activity = "";
	String exttype = "";
	String linkuuid = "";
	String ReturnActivity = "";
	String subjectString = "";
	/**
	 * Attachment URIs built in onCreateView and sent with every press of send.
	 */
	ArrayList<Uri> uris1= new ArrayList<Uri>();

	View view = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.sendmail, container, false);

		Bundle bundle = getArguments();
		activity = bundle.getString("activity");

		// For "PDF" only the fixed report is attached; the field lists keep their empty defaults,
		// so both loops are skipped.
		if(!activity.equals("PDF")){
			uuid = bundle.getString("uuid");
			fields = bundle.getParcelableArrayList("FIELDS-KEYS");
			fieldsmultimedia = bundle.getParcelableArrayList("FIELDS-KEYS-MULTI");
			title = bundle.getString("TITLE");
			subtitle = bundle.getString("SUB-TITLE");
		}

		body = (EditText) view.findViewById(R.id.body);
		sendButton = (Button) view.findViewById(R.id.sendbtn);
		to = (EditText) view.findViewById(R.id.too);
		cc = (EditText) view.findViewById(R.id.ccc);
		subject = (EditText) view.findViewById(R.id.subject);

		for(int i=0;i<fieldsmultimedia.size();i++){

			File extStore = null;

			try {
				// Adds the file at val to the device image store under the name "title"; a missing
				// file is only logged.
				MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), fieldsmultimedia.get(i).val , "title" , null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			Bitmap bmp=BitmapFactory.decodeFile(fieldsmultimedia.get(i).val);
			String path = Environment.getExternalStorageDirectory().toString()+ "/iddl/" + uuid ;

			File dir = new File(path);

			if(!dir.exists()){
				dir.mkdirs();
			}

			if(fieldsmultimedia.get(i).contentType.equals("audio/mp3")){

				try{
					extStore = new File(dir, fieldsmultimedia.get(i).name + ".3gp");

					// Source path is val with each "png" replaced by "3gp", e.g. "/x/a.png"
					// becomes "/x/a.3gp"; the copy keeps the entry's name.
					FileInputStream  filein = new FileInputStream(fieldsmultimedia.get(i).val.replace("png", "3gp"));
					FileOutputStream fileout = new FileOutputStream( extStore );

					int n = 0;
					byte[] buffer = new byte[128];

					// read returns -1 at end of stream, which ends the 128-byte copy loop.
					while( (n = filein.read( buffer, 0, 128) ) > -1 )
					{
						fileout.write( buffer, 0, n );
					}
					//           Free Resources.
					filein.close(); 
					fileout.close(); 
				}catch ( Exception e)
				{
					e.printStackTrace();
				}

			}else if(fieldsmultimedia.get(i).contentType.equals("video/mp4")){

				try{
					extStore = new File(dir, fieldsmultimedia.get(i).name + ".mp4");

					FileInputStream  filein = new FileInputStream(fieldsmultimedia.get(i).val.replace("png", "mp4"));
					FileOutputStream fileout = new FileOutputStream( extStore );

					int n = 0;
					byte[] buffer = new byte[128];

					while( (n = filein.read( buffer, 0, 128) ) > -1 )
					{
						fileout.write( buffer, 0, n );
					}
					//           Free Resources.
					filein.close(); 
					fileout.close(); 
				}catch ( Exception e)
				{
					e.printStackTrace();
				}

			}else if(fieldsmultimedia.get(i).contentType.equals("image/jpg")){

				try {
					// Entries named "Signature", or with no name, are skipped, so they are never
					// attached.
					if(fieldsmultimedia.get(i).name != null && !fieldsmultimedia.get(i).name.equals("Signature")){

						extStore = new File(dir, fieldsmultimedia.get(i).name + ".png");
						FileOutputStream stream = new FileOutputStream(extStore);
						// PNG is lossless, so the quality value 100 has no effect.
						bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);

						stream.flush();
						stream.close();
					}
				} catch (Exception e) {
					Log.v("log_tag", e.toString());
				}
			}
			// Only entries whose branch set extStore add a URI; any other contentType is left out.
			if(extStore!=null){
				Uri uri = Uri.fromFile(extStore);
				uris1.add(uri);
			}
		}

		if(activity.equals("PDF")){
			Uri uri = Uri.fromFile(new File("/sdcard/report.pdf"));
			uris1.add(uri);
		}

		if(!activity.equals("PDF")){
			text = title+" - "+subtitle+"\n";
			text += "\n";
			text += "-----------\n";
		}

		// The subject is chosen again for every field, but each pass scans all fields, so the last
		// matching field sets the result.
		for(int i = 0 ; i < fields.size(); i++){
			text += fields.get(i).name+" - "+fields.get(i).val+"\n";

			if(activity.equals("DriverLog")){

				for(Field field : fields){
					if(field.name.equals("Type Driver Log")){
						subjectString = "Mobile Warrior - DriverLog - " +field.val; 
					}
				}

			}else if(activity.equals("IDDLInspection")){
				for(Field field : fields){
					if(field.name.equals("Date")){
						subjectString = "Mobile Warrior - IDDLInspection - " +field.val; 
					}
				}
			}
			else if(activity.equals("Vehicle")){
				for(Field field : fields){
					if(field.name.equals("Name")){
						subjectString = "Mobile Warrior - Vehicle - " +field.val; 
					}
				}
			}
			else if(activity.equals("Activity")){
				for(Field field : fields){
					if(field.name.equals("Description")){
						subjectString = "Mobile Warrior - Activity - " +field.val; 
					}
				}
			}
			else if(activity.equals("Contact")){
				// The subject relies on "First Name" X coming before "Last Name" Y, giving "Mobile
				// Warrior - Contact - X Y".
				for(Field field : fields){
					if(field.name.equals("First Name")){
						subjectString = "Mobile Warrior - Contact - " +field.val; 
					}else if(field.name.equals("Last Name")){
						subjectString = subjectString+" "+field.val; 
					}
				}
			}
			else if(activity.equals("Load")){
				for(Field field : fields){
					if(field.name.equals("Description")){
						subjectString = "Mobile Warrior - Load - " +field.val; 
					}
				}
			}
			else if(activity.equals("Expense")){
				for(Field field : fields){
					if(field.name.equals("Description")){
						subjectString = "Mobile Warrior - Expense - " +field.val; 
					}
				}
			} else if(activity.equals("IDDLDriverInformation")){
				// With "Name" N before "Email" E the subject is "Mobile Warrior  - N -E".
				for(Field field : fields){
					if(field.name.equals("Name")){
						subjectString = "Mobile Warrior  - " +field.val; 
					}
					if(field.name.equals("Email")){
						subjectString = subjectString + " -"+field.val; 
					}
				}
			}
		}

		// Unlike the phone screen, the multimedia footer is added for every type except PDF,
		// driver information included.
		if(!activity.equals("PDF")){
			text += "-----------\n";
			text += "\n";
			text += "Multimedia\n";
			text += "-----------\n";
			text += "Icon attached to email\n";
		}

		// PDF reports always get this fixed subject, whatever the loops set.
		if(activity.equals("PDF")){
			subjectString = "Mobile Warrior Report";
		}

		body.setText(text);
		subject.setText(subjectString);

		view.findViewById(R.id.sendbtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				sendButton = (Button) view.findViewById(R.id.sendbtn);
				to = (EditText) view.findViewById(R.id.too);
				cc = (EditText) view.findViewById(R.id.ccc);
				subject = (EditText) view.findViewById(R.id.subject);
				String t = to.getText().toString();
				String cccc = cc.getText().toString();
				String sub = subject.getText().toString();

				// The To and CC boxes are each sent as a single-entry address array.
				Intent i = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
				i.putExtra(android.content.Intent.EXTRA_EMAIL,  new String[]{t});  
				i.putExtra(android.content.Intent.EXTRA_CC,  new String[]{cccc});  
				// A blind copy to Common.BCC_EMAILID is added to every message.
				i.putExtra(android.content.Intent.EXTRA_BCC,  new String[]{Common.BCC_EMAILID});  
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, sub);
				i.putExtra(android.content.Intent.EXTRA_TEXT   , body.getText().toString());
				i.setType("plain/text");
				i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris1);

				// Request code 2 ties the chooser result to onActivityResult.
				startActivityForResult(Intent.createChooser(i, "Choose an Email client :"), 2);

			}
		});


		view.findViewById(R.id.backsendmail).setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View arg0) {
				// Closes the dialog without sending.
				getDialog().dismiss();
			}
		});

		return view;
	}

	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		// Result code 0 is Activity.RESULT_CANCELED, so the dialog closes only when the send for
		// request 2 was cancelled.
		if(reqCode == 2 && resultCode == 0){

			getDialog().dismiss();
		}
	}




}
