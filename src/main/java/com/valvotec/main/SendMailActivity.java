/*
 * Prepares an email about one form record and launches a mail client to send it. onCreate reads
 * the record's fields from the launching intent, copies each multimedia item into a per-record
 * folder on external storage and collects file URIs for attachment, then prefills the body with
 * "name - value" lines and picks a subject from the fields according to the "activity" extra. The
 * "PDF" mode instead attaches a report file and uses a fixed subject. sendMail, wired as a button
 * handler, turns the edited fields into a send-multiple intent and closes the screen five seconds
 * later.
 */
package com.valvotec.main;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valvotec.util.CommonActivity;
import com.valvotec.util.Field;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SendMailActivity extends CommonActivity
{
	Button sendButton;
	EditText to;
	EditText cc;
	EditText subject, body;
	String attribute,text;
	String title,subtitle;
	/**
	 * Stays an empty list in PDF mode, since no field extras are read then, so every loop over
	 * fields or fieldsmultimedia does nothing.
	 */
	private ArrayList<Field> fields = new ArrayList<Field>();
	ArrayList<Field> fieldsmultimedia = new ArrayList<Field>();
	ArrayList<String> VehicleUUID = new ArrayList<String>();
	ArrayList<String> resultType = new ArrayList<String>();
	ArrayList<String> uris = new ArrayList<String>();
	String uuid = "",activity = "",exttype = "",linkuuid = "", ReturnActivity = "", subjectString="";
	String ImagePath;
	/**
	 * Attachment URIs built in onCreate and sent by sendMail: one per multimedia entry, plus the
	 * report in PDF mode.
	 */
	ArrayList<Uri> uris1 = new ArrayList<Uri>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendmailreport);

		Intent i = getIntent();
		activity = i.getStringExtra("activity");
		// The "activity" extra is required; equals is called on it directly, here and below.
		if(!activity.equals("PDF"))
		{
			uuid = i.getStringExtra("uuid");
			fields = i.getParcelableArrayListExtra("FIELDS-KEYS");
			fieldsmultimedia = i.getParcelableArrayListExtra("FIELDS-KEYS-MULTI");
			title = i.getStringExtra("TITLE");
			subtitle = i.getStringExtra("SUB-TITLE");
		}
		body = (EditText) findViewById(R.id.body);
		sendButton = (Button) findViewById(R.id.sendbtn);
		to = (EditText) findViewById(R.id.too);
		cc = (EditText) findViewById(R.id.ccc);
		subject = (EditText) findViewById(R.id.subject);

		for(int k = 0; k<fieldsmultimedia.size(); k++)
		{
			Uri uri = null;
			try { 
				// Every multimedia path is also registered with the device gallery, whatever its
				// content type; a missing file is only logged.
				MediaStore.Images.Media.insertImage(getContentResolver(), fieldsmultimedia.get(k).val, "title", null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			Bitmap bm = BitmapFactory.decodeFile(fieldsmultimedia.get(k).val);
			// Copies go to iddl/<uuid> under external storage; the folder is created on first use.
			String dirname=Environment.getExternalStorageDirectory().toString()+"/iddl/"+ uuid + "";
			File directory = new File(dirname);
			
			if(!directory.exists())
				directory.mkdirs();
			File httpImageFile = null;
				
			if(fieldsmultimedia.get(k).contentType.equals("audio/mp3"))
			{
				try {
					httpImageFile = new File(directory, fieldsmultimedia.get(k).name + ".3gp");
					// The stored path names an image; the audio source is found by replacing every
					// "png" in it with "3gp", so "/x/clip.png" maps to "/x/clip.3gp".
					File file = new File(fieldsmultimedia.get(k).val.replace("png", "3gp"));
					@SuppressWarnings("resource")
					InputStream in = new FileInputStream(file);
					OutputStream out = new FileOutputStream(httpImageFile);

					// Copy the bits from input stream to output stream
					byte[] buf = new byte[128];
					int len;
					// read returns -1 at end of stream, so every chunk of up to 128 bytes,
					// including a final short one, is written before the loop stops.
					while ((len = in.read(buf, 0, buf.length)) > -1) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			else if(fieldsmultimedia.get(k).contentType.equals("video/mp4"))
			{
				try {
					httpImageFile = new File(directory, fieldsmultimedia.get(k).name + ".mp4");
					// Same path rewrite for video, with "mp4" replacing "png".
					File file = new File(fieldsmultimedia.get(k).val.replace("png", "mp4"));
					@SuppressWarnings("resource")
					InputStream in = new FileInputStream(file);
					OutputStream out = new FileOutputStream(httpImageFile);

					// Copy the bits from input stream to output stream
					byte[] buf = new byte[128];
					int len;
					while ((len = in.read(buf, 0, buf.length)) > -1) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			else if(fieldsmultimedia.get(k).contentType.equals("image/jpg"))
			{
				try
				{
					httpImageFile = new File(directory, fieldsmultimedia.get(k).name + ".png");
					FileOutputStream out = new FileOutputStream(httpImageFile);
					// Images are re-encoded from the decoded bitmap as PNG rather than copied byte
					// for byte; the quality value has no effect on lossless PNG.
					bm.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
					out.close();
				}
				catch (Exception e)
				{
					Log.v("log_tag", e.toString());
				}
			}
			
			// The attachment points at the copy in the record folder, not at the source file.
			uri = Uri.fromFile(httpImageFile);
			uris1.add(uri);
		}
		
		if(activity.equals("PDF"))
		{
			// The report is attached from a fixed path; its existence is not checked here.
			String path = "/sdcard/report.pdf";
	        File fileIn = new File(path);
			Uri uri = android.net.Uri.fromFile(fileIn);
			uris1.add(uri);
		}
		
		if(!activity.equals("PDF"))
		{
			text = title +" - "+ subtitle + "\n";
			text = text + "\n";
			text = text + "-----------\n";
		}
		
		// Appends one body line per field, and for each one rescans all fields for the subject, so
		// the subject is rebuilt once per field and the last matching field in list order wins.
		for(int k = 0; k<fields.size(); k++)
		{
			text = text + fields.get(k).name  + " - " + fields.get(k).val + "\n";
			if(activity.equals("DriverLog"))
			{
				for(Field ivalue : fields ) 
				{
					if(ivalue.name.equals("Type Driver Log"))
						subjectString = "Mobile Warrior - DriverLog - "  + ivalue.val ;
				}
			}
			else if(activity.equals("IDDLInspection"))
			{
				for(Field ivalue : fields ) 
				{
					if(ivalue.name.equals("Date"))
						subjectString = "Mobile Warrior - IDDLInspection - "  + ivalue.val ;
				}
			}
			else if(activity.equals("Vehicle"))
			{
				for(Field ivalue : fields ) 
				{
					if(ivalue.name.equals("Name"))
						subjectString = "Mobile Warrior - Vehicle - "  + ivalue.val ;
				}
			}
			else if(activity.equals("Activity"))
			{
				for(Field ivalue : fields ) 
				{
					if(ivalue.name.equals("Description"))
						subjectString = "Mobile Warrior - Activity - "  + ivalue.val ;
				}
			}
			else if(activity.equals("Contact"))
			{
				for(Field ivalue : fields ) 
				{
					// Gives "Mobile Warrior - Contact - <first> <last>" only when First Name comes
					// before Last Name in the list; otherwise the first-name assignment overwrites
					// the appended last name.
					if(ivalue.name.equals("First Name"))
						subjectString = "Mobile Warrior - Contact - "  + ivalue.val ;
					else if(ivalue.name.equals("Last Name"))
						subjectString = subjectString + " " + ivalue.val;
				}
			}
			else if(activity.equals("Load"))
			{
				for(Field ivalue : fields ) 
				{
					if(ivalue.name.equals("Description"))
						subjectString = "Mobile Warrior - Load - "  + ivalue.val ;
				}
			}
			else if(activity.equals("Expense"))
			{
				for(Field ivalue : fields ) 
				{
					if(ivalue.name.equals("Description"))
						subjectString = "Mobile Warrior - Expense - "  + ivalue.val ;
				}
			}
			else if(activity.equals("IDDLDriverInformation"))
			{
				for(Field ivalue : fields ) 
				{
					// Email is appended after Name in the same way, so Name must precede Email in
					// the list for both to appear.
					if(ivalue.name.equals("Name"))
						subjectString = "Mobile Warrior  - "  + ivalue.val ;
					if(ivalue.name.equals("Email"))
						subjectString = subjectString + " -" + ivalue.val ;
				}
			}
		}
		if(!activity.equals("PDF"))
		{
			text = text + "-----------\n";
			text = text + "\n";
			
			text = text + "Multimedia\n";
			text = text + "-----------\n";
			text = text + "Icon attached to email\n";
		}
		
		// In report mode this fixed subject replaces anything set above.
		if(activity.equals("PDF"))
			subjectString = "Mobile Warrior Report" ; 
		
		// In report mode nothing is appended to text, so the body starts empty.
		body.setText(text);
		subject.setText(subjectString);
	}
	
	
	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();

		// Leaving the app, for example with Home, may stop synchronization, as decided in
		// exitAppAnimate.
		exitAppAnimate();
	}

	private void exitAppAnimate()
	{
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Only the task at position 1 of the running-task list is examined; if its base activity's
		// short name contains this package name, synchronization is force-stopped and the scan
		// ends.
		List<ActivityManager.RunningTaskInfo> foregroundTaskInfo = am.getRunningTasks(Integer.MAX_VALUE);
		for (int i = 0; i < foregroundTaskInfo.size(); i++) {
			if (i == 1) {
				String foregroundTaskPackageName = foregroundTaskInfo.get(i).baseActivity.toShortString();
				if (foregroundTaskPackageName.indexOf(getPackageName()) > -1)
				{
					SynchronizationComponent.getInstance().forceStopSynchronization();
					Log.i("SERVICE", "Services stopped");
					break;
				}
			}
		}
	}

	/**
	 * Back does nothing, so the screen closes only through getBack or after sending.
	 */
	@Override
	public void onBackPressed()
	{
    }

	/**
	 * Button handler; it reads the views at tap time, so edits the user made to the prefilled text
	 * are what get sent.
	 */
	public void sendMail(View v)
	{	
		sendButton = (Button) findViewById(R.id.sendbtn);
		to = (EditText) findViewById(R.id.too);
		cc = (EditText) findViewById(R.id.ccc);
		subject = (EditText) findViewById(R.id.subject);
		
		String toString = to.getText().toString();
		String ccString = cc.getText().toString();
		subject.getText().toString();
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		// Each of To and CC goes out as a one-element array, so a field holding several addresses
		// is passed as a single string.
		emailIntent.putExtra(emailIntent.EXTRA_EMAIL,new String[]{toString});
		emailIntent.putExtra(emailIntent.EXTRA_CC,new String[]{ccString});
		// The CC text is sent as BCC as well.
		emailIntent.putExtra(emailIntent.EXTRA_BCC,new String[]{ccString});
		emailIntent.putExtra(emailIntent.EXTRA_SUBJECT,subject.getText().toString());
		emailIntent.putExtra(emailIntent.EXTRA_TEXT,body.getText().toString());
		emailIntent.setType("plain/text");
		emailIntent.putParcelableArrayListExtra(emailIntent.EXTRA_STREAM, uris1);
		startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
		
		final Handler handler = new Handler();
		// Closes the screen five seconds after the chooser opens, on this thread's looper, whether
		// or not a mail was sent.
		handler.postDelayed(new Runnable() {
		  @Override
		  public void run() {
		   finish();
		    
		  }
		}, 5000);
	}	
	
	/**
	 * Button handler that closes the screen without sending.
	 */
	public void getBack(View v)
	{
		finish();
	}
}
