/*
 * Builds a prefilled email for a record and hands it to an email app chosen by the user.
 * onCreateView reads the record from the fragment arguments, copies its media files into a
 * per-record folder on external storage, and collects their URIs in uris1. It then writes a body
 * listing each field, picks a subject from one field chosen by the record type, and fills the
 * form. The send button sends the edited form and uris1 as one multi-attachment intent. The back
 * button, or a cancelled send, pops this fragment off the back stack.
 */
package com.valvotec.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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

public class SendMailFragment extends Common{

	EditText body;
	String ImagePath;

	String attribute;
	String text;
	EditText subject;
	String title;
	String subtitle;
	EditText to, cc;

	/**
	 * Name/value entries of the record; each becomes one "name - val" line of the body, and some
	 * also feed the subject.
	 */
	ArrayList<Field> fields = new ArrayList<Field>();
	/**
	 * Media entries: val is a file path and contentType picks how the file is copied and attached.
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
	 * Attachment URIs filled once in onCreateView and sent as EXTRA_STREAM on every press of send.
	 */
	ArrayList<Uri> uris1= new ArrayList<Uri>();

	View view = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.sendmail, container, false);
		Bundle bundle = getArguments();
		// Arguments must be set and hold "activity", because getString and equals are called on
		// them with no null check.
		activity = bundle.getString("activity");

		// For "PDF" no other keys are read, so fields and fieldsmultimedia stay empty lists and
		// both loops below do nothing.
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
				// Inserts the file at val into the device image store under the name "title"; a
				// missing file only prints a stack trace and the loop goes on.
				MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), fieldsmultimedia.get(i).val , "title" , null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			Bitmap bmp=BitmapFactory.decodeFile(fieldsmultimedia.get(i).val);

			// All copies for one record go to <external storage>/iddl/<uuid>, created with any
			// missing parents on first use.
			String path = Environment.getExternalStorageDirectory().toString()+ "/iddl/" + uuid ;

			File dir = new File(path);

			if(!dir.exists()){
				dir.mkdirs();
			}
			if(fieldsmultimedia.get(i).contentType.equals("audio/mp3")){
				try{
					extStore = new File(dir, fieldsmultimedia.get(i).name + ".3gp");

					// The source path comes from val with every "png" replaced, e.g. "/x/rec1.png"
					// becomes "/x/rec1.3gp".
					FileInputStream  filein = new FileInputStream(fieldsmultimedia.get(i).val.replace("png", "3gp"));
					FileOutputStream fileout = new FileOutputStream( extStore );

					int n = 0;
					byte[] buffer = new byte[128];

					// Copies 128 bytes at a time until read returns -1 at end of stream; a read of
					// 0 bytes keeps the loop going.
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
					// Entries named "Signature", or with no name, are not written, so extStore
					// stays null and no attachment is added.
					if(fieldsmultimedia.get(i).name != null && !fieldsmultimedia.get(i).name.equals("Signature")){
						extStore = new File(dir, fieldsmultimedia.get(i).name + ".png");
						FileOutputStream stream = new FileOutputStream(extStore);
						bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);

						stream.flush();
						stream.close();
					}
				} catch (Exception e) {
					Log.v("log_tag", e.toString());
				}
			}

			// Only entries that reached a copy branch attach a file; any other contentType
			// attaches nothing.
			if(extStore!=null){
				Uri uri = Uri.fromFile(extStore);
				uris1.add(uri);
			}
		}

		if(activity.equals("PDF")){
			// The PDF case attaches one file at a fixed path.
			Uri uri = Uri.fromFile(new File("/sdcard/report.pdf"));
			uris1.add(uri);
		}

		if(!activity.equals("PDF")){
			text = title+" - "+subtitle+"\n";
			text += "\n";
			text += "-----------\n";
		}

		for(int i = 0 ; i < fields.size(); i++){
			text += fields.get(i).name+" - "+fields.get(i).val+"\n";

			if(activity.equals("DriverLog")){

				// Every field is scanned and the last one named "Type Driver Log" sets the
				// subject; the other types below work the same way with their own field name.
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
			}else if(activity.equals("Vehicle")){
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
				// The result depends on field order: with "First Name" X before "Last Name" Y the
				// subject is "Mobile Warrior - Contact - X Y".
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
				// With "Name" N before "Email" E the subject is "Mobile Warrior  - N -E"; if Email
				// comes first, the Name match later resets the subject and drops E.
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


		// The multimedia footer is left out for PDF reports and for driver information.
		if(!activity.equals("PDF") && !activity.equals("IDDLDriverInformation")){


			text += "-----------\n";
			text += "\n";
			text += "Multimedia\n";
			text += "-----------\n";
			text += "Icon attached to email\n";
		}

		// Set after the field loop so a PDF report always gets this fixed subject.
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

				// To and CC are each sent as one address holding the whole text typed in that box.
				Intent i = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
				i.putExtra(android.content.Intent.EXTRA_EMAIL,  new String[]{t});  
				i.putExtra(android.content.Intent.EXTRA_CC,  new String[]{cccc});  
				// Every message also gets a blind copy to the BCC_EMAILID address from Common.
				i.putExtra(android.content.Intent.EXTRA_BCC,  new String[]{BCC_EMAILID});  
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, sub);
				i.putExtra(android.content.Intent.EXTRA_TEXT   , body.getText().toString());
				i.setType("plain/text");
				i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris1);

				// Request code 2 is the one onActivityResult checks.
				startActivityForResult(Intent.createChooser(i, "Choose an Email client :"), 2);
			}
		});


		view.findViewById(R.id.backsendmail).setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View arg0) {
				// Back removes this screen without sending.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		return view;
	}

	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		// Result code 0 is Activity.RESULT_CANCELED, so only a cancelled send for request 2 closes
		// this screen.
		if(reqCode == 2 && resultCode == 0){

			getActivity().getSupportFragmentManager().popBackStack();
		}


	}
}
