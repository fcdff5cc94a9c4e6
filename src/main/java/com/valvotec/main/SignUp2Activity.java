/*
 * Collects a driver's first name, last name, phone number and carrier registration id, either to
 * finish a new account sign-up or to edit driver details already stored on the device. onCreate
 * reads the "action" extra, prefills and wires the form, and sends both the continue button and
 * the end of the quick start video to saveInfoOrSignup. For "signUp", a background thread creates
 * the account on the server, registers the device, logs in, resets local tables, writes a fresh
 * driver row and opens LoaderActivity. Any other action updates the existing row and lets
 * checkStatus choose the next screen. The self-register button first downloads and plays the
 * video, and the video's completion then submits the form. The replay button, video view and media
 * player are static so that the static audio completion listener can reach them.
 */
package com.valvotec.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CommonActivity;
import com.valvotec.util.CommonData;
import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.CustomAlertDialog;
import com.valvotec.util.Field;
import com.valvotec.util.PermissionUtils;
import com.valvotec.util.Properties;
import com.valvotec.util.ToastUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignUp2Activity extends CommonActivity {
	String pass;
	String emailAddress;
	String source;
	/**
	 * uuid starts as a random id in onCreate and is replaced by ddlUuid for "logIn" and
	 * "editInfo". It keys the attribute_metadata and IDDLDriverInformation rows written during
	 * sign-up.
	 */
	String uuid;String password;String email;String remail;String cpass;
	EditText firstName,lastName,phone,carregId;
	/**
	 * Static so the static onComplitionListener can reset its label and animation. It always
	 * points at the button of the most recently created instance.
	 */
	static Button btnReplayAudio;
	ProgressDialog pDialog;
	/**
	 * Must be non-null once onCreate has read the extras, because onCreate and saveInfoOrSignup
	 * call action.equals without a null check. It becomes "logIn" after a successful sign-up.
	 */
	String action=null;
	/**
	 * Row id that the edit path uses in its UPDATE ... WHERE uuid clause, passed in as the "UUID"
	 * extra.
	 */
	String ddlUuid=null;
	String deviceid;
	String Carrier ="";
	String driverName="";
	String phoneNumber="";
	String mainOfficeAddress = "";
	String carrierMainTerminal = "";
	String co_Driver = "";
	String countryName="";
	String postalCode="";
	String stateName="";
	String carrierRegId="";
	/**
	 * When it equals "true" and the stored status is "OK", checkStatus opens
	 * DriverSignatureActivity instead of the main screen.
	 */
	String missingSignature="";
	private static VideoView videoView;
	/**
	 * Used both as the download target in DownloadFileFromURL and as the playback source in
	 * playVideoFullScreen, so the two always agree.
	 */
	String videoFilePath = Environment.getExternalStorageDirectory() + "/QuickStart.mp4";
	/**
	 * Static, so a welcome note started by an earlier instance is still seen by onCreate, which
	 * then shows "Playing" instead of starting a second player.
	 */
	private static MediaPlayer mMediaPlayer;
    Context context;
    /**
     * Set only by the self-register button. It is forwarded to LoaderActivity, makes checkStatus
     * call selfRegisterAccount, and is reset to false on each sign-up failure path.
     */
    boolean isSelfRegister = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		source = "";
		// A new sign-up gets a random row id. For "logIn" and "editInfo" it is overwritten below
		// with the passed-in UUID.
		uuid = UUID.randomUUID().toString();
		setContentView(R.layout.signup2);
		context = getApplicationContext();
		 Bundle extras = getIntent().getExtras();
	        if (extras != null) {
	           action = extras.getString("action");
	           // Sign-up arrives with the credentials typed on the previous screen. Only
	           // emailAddress and password feed the server calls, while email fills the stored
	           // Email column.
	           if(action.equals("signUp")){
				emailAddress = extras.getString("emailAddress");
	    	 	password = extras.getString("password");
	    	 	email = extras.getString("email");
				remail = extras.getString("remail");
				pass = extras.getString("pass");
				cpass = extras.getString("cpass");
				}else if(action.equals("logIn") || action.equals("editInfo")){
				ddlUuid = extras.getString("UUID");
				driverName=extras.getString("DriverName");
				countryName=extras.getString("Country");
				postalCode=extras.getString("PostalCode");
				phoneNumber=extras.getString("PhoneNumber");
				stateName=extras.getString("State");
				carrierRegId=extras.getString("CarrierRegistrationId");
				Carrier=extras.getString("Carrier");
				mainOfficeAddress = extras.getString("mainOfficeAddress");
					carrierMainTerminal = extras.getString("carrierMainTerminal");
					co_Driver = extras.getString("co_Driver");
				missingSignature=extras.getString("MissingSignature");
				
				emailAddress = getSetting("username", "");
				password = getSetting("PASSWORD", "");
				uuid = ddlUuid;
	    	}else{
	    		ddlUuid = extras.getString("UUID");
	    	}
	        }
		final Button btn = (Button) findViewById(R.id.cont2);
			
		firstName = (EditText)findViewById(R.id.firstname);
		lastName = (EditText)findViewById(R.id.lastname);
		phone = (EditText)findViewById(R.id.phone);
		carregId = (EditText)findViewById(R.id.carregid);
		videoView=(VideoView)findViewById(R.id.video_view);
		
		firstName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		lastName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);	
				
		Button btnClearFN = (Button)findViewById(R.id.btnClearFirstName);
		btnClearFN.setOnClickListener(new ClearButtonListener(btnClearFN));
		
		Button btnClearLN = (Button)findViewById(R.id.btnClearLastName);
		btnClearLN.setOnClickListener(new ClearButtonListener(btnClearLN));
		
		Button btnClearPno = (Button)findViewById(R.id.btnClearPhone);
		btnClearPno.setOnClickListener(new ClearButtonListener(btnClearPno));
		
		Button btnClearCRNo = (Button)findViewById(R.id.btnClearCarRegId);
		btnClearCRNo.setOnClickListener(new ClearButtonListener(btnClearCRNo));
		
		btnReplayAudio = (Button) findViewById(R.id.btnReplayAudio);

		if(action.equals("logIn") || action.equals("editInfo")){
			if(driverName != null && !driverName.equals("")){
				// A name without a space is taken as the first name only
				int spaceIndex = driverName.indexOf(" ");
				String fname = spaceIndex > -1 ? driverName.substring(0, spaceIndex) : driverName;
				// The last name is whatever follows the first name, trimmed below. For example,
				// "Ana Maria Lopez" gives "Ana" and "Maria Lopez", and "Ana" gives "Ana" and "".
				String lname = driverName.substring(fname.length(), driverName.length());
				firstName.setText(fname);
				lastName.setText(lname.trim());
			}
			
			phone.setText(phoneNumber);
			carregId.setText(carrierRegId);
			
			// Focus goes to the first empty field, checked in form order.
			if(firstName.getText().toString().equals("")){
				firstName.requestFocus();
			}else if(lastName.getText().toString().equals("")){
				lastName.requestFocus();
			}else if(phone.getText().toString().equals("")){
				phone.requestFocus();
			}else if(carregId.getText().toString().equals("")){
				carregId.requestFocus();
			}
			
			// Clear buttons are shown by hand here because the text watchers are attached only
			// after this prefill, so these setText calls do not trigger them.
			if(!firstName.getText().toString().equals(""))
				btnClearFN.setVisibility(View.VISIBLE);

			if(!lastName.getText().toString().equals(""))
				btnClearLN.setVisibility(View.VISIBLE);
			
			if(!phone.getText().toString().equals(""))
				btnClearPno.setVisibility(View.VISIBLE);
			
			if(!carregId.getText().toString().equals(""))
				btnClearCRNo.setVisibility(View.VISIBLE);
		} else {
			// For sign-up and other actions the phone field is filled from the device number,
			// possibly after a permission prompt.
			checkPhoneNumberPermission();
		}
		
		// Attached after the prefill, so from now on every edit shows or hides the matching clear
		// button.
		firstName.addTextChangedListener(new SignUp2TextWatcher(firstName));
		lastName.addTextChangedListener(new SignUp2TextWatcher(lastName));
		phone.addTextChangedListener(new SignUp2TextWatcher(phone));
		carregId.addTextChangedListener(new SignUp2TextWatcher(carregId));
		
		
		if (action.equals("editInfo")) {
			btn.setText("Save");
		}
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveInfoOrSignup();

			}
		});
		// The welcome note plays automatically only on sign-up, while the button still reads
		// "Replay Audio" and no shared player is currently playing. If a player from an earlier
		// instance is still playing, only the label is synced.
		if(btnReplayAudio.getText().toString().equals("Replay Audio") && action.equals("signUp")
				&& (mMediaPlayer == null || (mMediaPlayer != null && !mMediaPlayer.isPlaying())))
			playWelcomeNote();
		else if (mMediaPlayer != null && mMediaPlayer.isPlaying())
			btnReplayAudio.setText("Playing");
		else
			btnReplayAudio.setText("Replay Audio");
		
		btnReplayAudio.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps while the label reads "Playing" do nothing, so only one note plays at a
				// time.
				if(btnReplayAudio.getText().toString().equals("Replay Audio")){
					playWelcomeNote();
				}
			}
		});

		// Checks the same required fields as saveInfoOrSignup but does not submit. It sets
		// isSelfRegister and starts the storage permission and video download chain, and the
		// video's completion listener submits the form later.
		View self_register_btn = findViewById(R.id.btnSelfRegister);
		self_register_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int firstNameEdittextLength = firstName.length();
				int lastNameEdittextLength = lastName.length();
				int Phpone_numberem_Edittext_length = phone.length();

				String firsName_content = firstName.getText().toString();
				String lastname_content = lastName.getText().toString();
				String phone_text = phone.getText().toString();
				String carRegID = carregId.getText().toString();

				// Only the first failing check is reported. The carrier registration id is never
				// required.
				if (firstNameEdittextLength <= 0) {
					firstName.requestFocus();
					firstName.setError(getText(R.string.first_name));
					firstName.setPadding(5, 0, 0, 0);
				} else if (lastNameEdittextLength <= 0) {
					lastName.requestFocus();
					lastName.setError(getText(R.string.last_name));
					lastName.setPadding(5, 0, 0, 0);
				} else if (Phpone_numberem_Edittext_length <= 0) {
					phone.requestFocus();
					phone.setError(getText(R.string.phone));
					phone.setPadding(5, 0, 0, 0);
				} else {
					// The flag is set before the download starts so that the later submission and
					// checkStatus take the self-register route.
					isSelfRegister = true;
					try {
						// getCurrentFocus can be null when nothing has focus. Any exception from
						// hiding the keyboard is ignored so the download still starts.
						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					} catch (Exception e) {
					}

					checkPermission();
				}
			}
		});
	}

	private String getDevicePhoneNumber() {
		String phoneNumber = null;
		try {
			Logger TAG = LoggerFactory.getLogger("BB_LOGS");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// 0 is PackageManager.PERMISSION_GRANTED.
				if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == 0) {
					List<SubscriptionInfo> localList = SubscriptionManager.from(getApplicationContext()).getActiveSubscriptionInfoList();

					if (localList != null) {
						for(SubscriptionInfo mSubscriptionInfo:localList) {

							TAG.info("    ");
							TAG.info("####Device Phone Number: "+mSubscriptionInfo.getNumber());
							TAG.info("####Network Name: "+mSubscriptionInfo.getCarrierName());
							TAG.info("####Country ISO: "+mSubscriptionInfo.getCountryIso());
							TAG.info("####SIM Slot Index: "+mSubscriptionInfo.getSimSlotIndex());

							// The first SIM with a number wins. Later subscriptions are only
							// logged.
							if (!TextUtils.isEmpty(mSubscriptionInfo.getNumber()) && TextUtils.isEmpty(phoneNumber)) {
								phoneNumber = mSubscriptionInfo.getNumber();
							}
						}
					}
				}
			}

			TelephonyManager telephonyManager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

			if (ActivityCompat.checkSelfPermission(getApplicationContext(),  Manifest.permission.READ_PHONE_STATE) == 0) {

				// The TelephonyManager fallback runs only when the subscription scan found
				// nothing.
				if (telephonyManager != null && TextUtils.isEmpty(phoneNumber)) {

					phoneNumber = telephonyManager.getLine1Number();

					TAG.info("####Device Phone Number: "+phoneNumber);
					TAG.info("####Network Name: "+telephonyManager.getNetworkOperator());
					TAG.info("####Country ISO: "+telephonyManager.getNetworkCountryIso());
					TAG.info("####SIM Slot Index: "+telephonyManager.getSimState());

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Null and empty results both become "", so callers can pass the value straight to
		// setText.
		if (TextUtils.isEmpty(phoneNumber)) {
			phoneNumber = "";
		}

		return phoneNumber;
	}

	/**
	 * When PermissionUtils says to ask, it requests READ_PHONE_STATE and records that it asked,
	 * and the PHONE_NUMBER case of onRequestPermissionsResult fills the field. Otherwise it reads
	 * the number at once, which yields "" if the permission is not held.
	 */
	private void checkPhoneNumberPermission(){

		String[] permissions = {Manifest.permission.READ_PHONE_STATE};
		if (PermissionUtils.shouldAskForPermission(this, Manifest.permission.READ_PHONE_STATE)) {
			PermissionUtils.requestPermissions(this,permissions,PermissionUtils.PHONE_NUMBER_PERMISSION_REQUEST_CODE);
			PermissionUtils.markedPermissionAsAsked(this, Manifest.permission.READ_PHONE_STATE);
		} else {
			phone.setText(getDevicePhoneNumber());
		}


	}

	/**
	 * A permission request is made only when both write and read storage are denied. If either one
	 * is granted, the download starts immediately.
	 */
	public void checkPermission(){
		String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};

			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				PermissionUtils.requestPermissions(SignUp2Activity.this,permissions,PermissionUtils.STORAGE_PERMISSION_REQUEST_CODE);
			} else{
				// The video URL is the web service base URL plus a fixed path. The same URL is
				// built in onRequestPermissionsResult.
				new DownloadFileFromURL().execute(ConnectionUtil.getWebServiceBaseUrl(context)+"quickStartTrainingVideo/android/2.05/iDDL");
			}


	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case PermissionUtils.STORAGE_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// The Handler is created on the main thread, so the download starts in a later
					// pass of the main loop rather than inside the permission callback.
					final Handler handler = new Handler();
					handler.post(new Runnable() {
						@Override
						public void run() {
							new DownloadFileFromURL().execute(ConnectionUtil.getWebServiceBaseUrl(context)+"quickStartTrainingVideo/android/2.05/iDDL");
						}
					});

				}
				break;

			case PermissionUtils.PHONE_NUMBER_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Reached only when the user grants the phone permission prompt raised by
					// checkPhoneNumberPermission.
					String mPhoneNumber = getDevicePhoneNumber();
					phone.setText(mPhoneNumber);
				}
				break;

		}
	}


	/**
	 * Downloads the quick start video into videoFilePath behind a non-cancelable progress dialog,
	 * with orientation fixed for the duration. onPostExecute plays the file full screen if it
	 * exists, or offers a dialog that returns to SignUp1Activity.
	 */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {
		/**
		 * Set by doInBackground on any exception. onPostExecute then skips playback, since the
		 * error dialog has already been posted to the UI thread.
		 */
		boolean isConnectionError = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Holds the current orientation while the download runs. onPostExecute restores
			// sensor-driven rotation.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			pDialog = new ProgressDialog(SignUp2Activity.this);
			pDialog.setMessage("Downloading file. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setProgress(0);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... f_url) {
			int count;
			try {

				// The first connection only supplies the content length. url.openStream opens a
				// second request that carries the body.
				URL url = new URL(f_url[0]);
				URLConnection conection = url.openConnection();
				conection.connect();
				// used to show a 0-100% progress
				int lenghtOfFile = conection.getContentLength();

				// input stream to read file - with 8k buffer
				InputStream input = new BufferedInputStream(url.openStream(),
						8192);

				// Output stream to write file
				OutputStream output = new FileOutputStream(videoFilePath);

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					// total is a long so that total*100 cannot overflow int on large files. For
					// example, 512000 of 2048000 bytes publishes "25".
					total += count;
					// publishing the progress....
					// After this onProgressUpdate will be called
					publishProgress(""+(int)((total*100)/lenghtOfFile));

					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();

			} catch (Exception e) {
				e.printStackTrace();
				isConnectionError = true;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showAlertDialogServer(SignUp2Activity.this, "Connection error", "Server Not found", false);
					}
				});

			}
			// The return value is not used. onPostExecute decides from isConnectionError and
			// whether the file exists.
			return null;
		}

		/**
		 * Updating progress bar
		 * */
		@Override
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// Dismissal and the orientation reset are wrapped so that a failure here does not stop
			// the playback decision below.
			try {
				// dismiss the dialog after the file was downloaded
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			} catch (Exception e) {
			}
			// Playback happens only when no exception occurred and the file exists on disk.
			if(!isConnectionError){
				if(new File(videoFilePath).exists())
					playVideoFullScreen();
				else {
					try {
						CustomAlertDialog.Builder alertDialogBuilder = new CustomAlertDialog.Builder(
								SignUp2Activity.this);
						alertDialogBuilder
								.setTitle("File Missing.")
								.setMessage("Quick Start Video is missing. Please try again.");
						alertDialogBuilder.setPositiveButton(
								"Continue",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										// CLEAR_TOP together with finish() sends the user back to
										// the first sign-up screen without leaving this one on the
										// stack.
										Intent settingsActivity = new Intent(
												SignUp2Activity.this,
												SignUp1Activity.class);

										settingsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(settingsActivity);
										finish();
									}
								});
						alertDialogBuilder.create().show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * Builds Field defaults from the DefaultFields rows whose Activities column equals the given
	 * name, using column 2 for position, 3 for name, 4 for extended type, 5 for stored value, 6
	 * for type, 7 for created and 8 for required. An empty result gives an empty list, because
	 * moveToFirst leaves the cursor after the last row.
	 */
	public ArrayList<Field> getDefaultFields(String activity)
	  {
		ArrayList<Field> fieldList=new ArrayList<Field>();
	    String dateupdated="";
	    // The time zone is set to GMT so that the literal 'Z' suffix is correct. Every "Date and
	    // time" field gets this same timestamp, taken once per call.
	    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	    df.setTimeZone(TimeZone.getTimeZone("GMT"));
	    dateupdated =df.format(new Date());
	    String position="",name="",type="",value="",extendedtype="",created="",required="";
	    Cursor csr=dbAdapter.rawQuery("select * from DefaultFields WHERE Activities='"+activity+"'",null);
	      csr.moveToFirst();
	      while (!csr.isAfterLast()) {
	        position=csr.getString(2);
	        name=csr.getString(3);
	        extendedtype=csr.getString(4);
	        // DriverLog date fields get a null value. All other activities get the current UTC
	        // time.
	        if(csr.getString(4).equals("Date and time")){
	        	if(activity.equals("DriverLog"))
	        		value=null;
	        	else
		            value=dateupdated;
	          }else if(csr.getString(4).equals("Location")){
	            value=getSetting("Location", "");
	          }else if(csr.getString(4).equals("Weight")){
	            // A stored value such as ["kg",10] splits on the comma into ["kg" and 10], and
	            // after stripping brackets and quotes it becomes "10 kg". A value without a comma
	            // is used unchanged. Money, Distance and Quantity below follow the same rule.
	            String val[]=csr.getString(5).split(",");
	            if(val.length>1) {
	              val[0]=val[0].replace("[\"", "");
	              val[0]=val[0].replace("\"", "");
	              val[1]=val[1].replace("]", "");
	              value=val[1]+" "+val[0];
	            } else {
	              value=csr.getString(5);
	            }
	          }else if(csr.getString(4).equals("Money")){
	            String val[]=csr.getString(5).split(",");
	            if(val.length>1) {
	              val[0]=val[0].replace("[\"", "");
	              val[0]=val[0].replace("\"", "");
	              val[1]=val[1].replace("]", "");
	              value=val[1]+" "+val[0];
	            } else {
	              value=csr.getString(5);
	            }
	          }else if(csr.getString(4).equals("Distance")){
	            String val[]=csr.getString(5).split(",");
	            if(val.length>1) {
	              val[0]=val[0].replace("[\"", "");
	              val[0]=val[0].replace("\"", "");
	              val[1]=val[1].replace("]", "");
	              value=val[1]+" "+val[0];
	            } else {
	              value=csr.getString(5);
	            }
	          }else if(csr.getString(4).equals("Quantity")){
	            String val[]=csr.getString(5).split(",");
	            if(val.length>1) {
	              val[0]=val[0].replace("[\"", "");
	              val[0]=val[0].replace("\"", "");
	              val[1]=val[1].replace("]", "");
	              value=val[1]+" "+val[0];
	            } else {
	              value=csr.getString(5);
	            }
	          }else {
	            value=csr.getString(5);
	          }
	        type=csr.getString(6);
	        required=csr.getString(8);
	        created=csr.getString(7);
	        Field f=new Field(position,name,extendedtype,value,type,required,created);
	        fieldList.add(f);
	        csr.moveToNext();
	      }
	      csr.close();
	      return fieldList;
	  }

	    /**
	     * Chooses the next screen after an edit. A stored status of "OK" leads to the signature
	     * screen when missingSignature is "true", and otherwise to MainFragmentActivity. Any other
	     * status, including the default "pending", leads to selfRegisterAccount or to SignUpVerify
	     * with the credentials.
	     */
	    private void checkStatus(){
			if (getSetting("status", "pending").equals("OK")) {
				if(missingSignature.equals("true")){
					Intent toMainScreen = new Intent(getApplicationContext(),DriverSignatureActivity.class);
					toMainScreen.putExtra("UUID", uuid);
			    	toMainScreen.putExtra("MissingSignature", "true");
					toMainScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(toMainScreen);
					finish();
				}else{
					Intent toMainScreen = new Intent(getApplicationContext(),MainFragmentActivity.class);
					toMainScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(toMainScreen);
					finish();
				}	
			} else {
				// Only the self-register button sets this flag, so ordinary edits always take the
				// SignUpVerify branch.
				if (isSelfRegister) { //Self Register flow
					selfRegisterAccount();
				} else { // Register flow
					Intent toSignUpVerify = new Intent(getApplicationContext(), SignUpVerify.class);
					toSignUpVerify.putExtra("UUID", uuid);
					toSignUpVerify.putExtra("MissingSignature", "true");
					toSignUpVerify.putExtra("DriverEmailId", emailAddress);
					toSignUpVerify.putExtra("DriverPassword", password);
					toSignUpVerify.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(toSignUpVerify);

					finish();
				}

			}
		}

		/**
		 * The empty body means the back key never leaves this screen.
		 */
		@Override
		public void onBackPressed() {

		}

	/**
	 * Each instance remembers its clear button. A click empties the matching field and removes the
	 * right padding, and the text watcher then hides the button again.
	 */
	private class ClearButtonListener implements View.OnClickListener {
		private View view;

		private ClearButtonListener(View v) {
			this.view = v;
		}

		@Override
		public void onClick(View v) {
			if (view.getId() == R.id.btnClearFirstName) {
				EditText tv=(EditText)findViewById(R.id.firstname);
				tv.setText("");
				tv.setPadding(5, 0, 0, 0);
			} else if (view.getId() == R.id.btnClearLastName) {
				EditText tv=(EditText)findViewById(R.id.lastname);
				tv.setText("");
				tv.setPadding(5, 0, 0, 0);
			} else if (view.getId() == R.id.btnClearPhone) {
				EditText tv=(EditText)findViewById(R.id.phone);
				tv.setText("");
				tv.setPadding(5, 0, 0, 0);
			} else if (view.getId() == R.id.btnClearCarRegId) {
				EditText tv=(EditText)findViewById(R.id.carregid);
				tv.setText("");
				tv.setPadding(5, 0, 0, 0);
			}
		}
	}

	/**
	 * Shows a field's clear button while the field has text and hides it when the field is empty.
	 * Name and registration fields with text also get 30 px of right padding, presumably so text
	 * stays clear of the button. The phone field's padding is left as is.
	 */
	private class SignUp2TextWatcher implements TextWatcher {

		private View view;

		private SignUp2TextWatcher(View view) {
			this.view = view;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String str = s.toString();
			if (view.getId() == R.id.firstname) {
				Button btnClearFN = (Button)findViewById(R.id.btnClearFirstName);
				if(str.equals("")){
					btnClearFN.setVisibility(View.GONE);
				} else {
					btnClearFN.setVisibility(View.VISIBLE);
					view.setPadding(5, 0, 30, 0);
				}
			} else if (view.getId() == R.id.lastname) {
				Button btnClearLN = (Button)findViewById(R.id.btnClearLastName);
				if(str.equals("")){
					btnClearLN.setVisibility(View.GONE);
				} else {
					btnClearLN.setVisibility(View.VISIBLE);
					view.setPadding(5, 0, 30, 0);
				}
			} else if (view.getId() == R.id.phone) {
				Button btnClearPno = (Button)findViewById(R.id.btnClearPhone);
				if(str.equals("")){
					btnClearPno.setVisibility(View.GONE);
				} else {
					btnClearPno.setVisibility(View.VISIBLE);
				}
			} else if (view.getId() == R.id.carregid) {
				Button btnClearCRNo = (Button)findViewById(R.id.btnClearCarRegId);
				if(str.equals("")){
					btnClearCRNo.setVisibility(View.GONE);
				} else {
					btnClearCRNo.setVisibility(View.VISIBLE);
					view.setPadding(5, 0, 30, 0);
				}
			}
		}
	}
	
	/**
	 * Switches the label to "Playing" and blinks the button until onComplitionListener resets
	 * both. MediaPlayer.create returns an already prepared player, so start() can follow directly.
	 * Any failure is logged and swallowed.
	 */
	private void playWelcomeNote() {
		try {
			btnReplayAudio.setText("Playing");
			Animation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(500);
			anim.setInterpolator(new LinearInterpolator());
			// The fade runs 500 ms each way in reverse mode, repeating until cleared.
			anim.setRepeatCount(Animation.INFINITE);
			anim.setRepeatMode(Animation.REVERSE);
			btnReplayAudio.startAnimation(anim);

			mMediaPlayer = new MediaPlayer();
			mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.welcome_note);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setLooping(false);
			mMediaPlayer.setOnCompletionListener(onComplitionListener);
			mMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static, like the fields it touches, so it needs no reference to an activity instance.
	 */
	private static MediaPlayer.OnCompletionListener onComplitionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			btnReplayAudio.setText("Replay Audio");
			btnReplayAudio.clearAnimation();
		}

	};
	
	public static final int progress_bar_type = 0;
	/**
	 * Video offset in milliseconds, restored from saved state. playVideoFullScreen seeks to it
	 * once the video is prepared.
	 */
	private int position=0;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Saves the current video offset, which is 0 if no video was playing, and pauses playback
		// across recreation.
		savedInstanceState.putInt("Position", videoView.getCurrentPosition());
		videoView.pause();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Full-screen playback resumes only when the saved offset is past the start, which means a
		// video was playing when the state was saved.
		position = savedInstanceState.getInt("Position");
		if(position>0)
			playVideoFullScreen();
	}

	@SuppressLint("NewApi")
	private void playVideoFullScreen(){
		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		Uri video = Uri.parse(videoFilePath);
		videoView.setMediaController(mediaController);
		videoView.setVideoURI(video);
		videoView.setVisibility(View.VISIBLE);
		findViewById(R.id.scrollView).setVisibility(View.GONE);
		videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer arg0) {
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					// stop() rather than pause(), because playWelcomeNote always builds a new
					// player for the next replay.
					mMediaPlayer.stop();
					btnReplayAudio.setText("Replay Audio");
					btnReplayAudio.clearAnimation();
				}
				videoView.seekTo(position);
				if(position==0){
					videoView.requestFocus();
					videoView.start();
				} else {
					videoView.start();
				}
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				exitFullScreen();
				// Finishing the video submits the form, which is how the self-register button
				// eventually reaches the sign-up logic.
				saveInfoOrSignup();
			}
		});
	}

	@SuppressLint("NewApi")
	private void exitFullScreen(){
		// Phones are locked back to portrait. Tablets, per R.bool.isTablet, keep their current
		// orientation setting.
		if(!getResources().getBoolean(R.bool.isTablet))
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		videoView.setVisibility(View.GONE);
		findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
	}

	/**
	 * Validates first name, last name and phone in that order, focusing the first empty field and
	 * marking it with an error. With "signUp" it registers on a background thread. Otherwise it
	 * updates the existing driver row and navigates through checkStatus.
	 */
	private void saveInfoOrSignup() {
		
		int firstNameEdittextLength = firstName.length();

		int lastNameEdittextLength = lastName.length();

		int Phpone_numberem_Edittext_length = phone.length();

		// convert EditText to String
		String firsName_content = firstName.getText().toString();
		String lastname_content = lastName.getText().toString();
		String phone_text = phone.getText().toString();
		String carRegID = carregId.getText().toString();
		
		if (firstNameEdittextLength <= 0) {
			firstName.requestFocus();
			firstName.setError(getText(R.string.first_name));
			firstName.setPadding(5, 0, 0, 0);
		} else if (lastNameEdittextLength <= 0) {
			lastName.requestFocus();
			lastName.setError(getText(R.string.last_name));
			lastName.setPadding(5, 0, 0, 0);
		} else if (Phpone_numberem_Edittext_length <= 0) {
			phone.requestFocus();
			phone.setError(getText(R.string.phone));
			phone.setPadding(5, 0, 0, 0);
		} else {
			if(action.equals("signUp")){
				// Keeps the current orientation while the network calls run. The failure paths
				// restore sensor rotation.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
				
				MWProgressHUD.showProgressHUD(SignUp2Activity.this, "Please wait...");
				String base_url = ConnectionUtil.getWebServiceBaseUrl(context);
				TextView help_text = (TextView) findViewById(R.id.text1);
				final String URL =base_url+ "authentication/userAccount";
				final String URLREGISTER =base_url + "authentication/source";
				setSetting("SIGNUPURL", URLREGISTER);
				// Final copies let the anonymous thread read the values captured at the moment of
				// the click.
				final String password_text=password;
				final String driverFirstName=firsName_content;
				final String driverLastName=lastname_content;

				new Thread() {
					public void run() {
						// The thread gets its own Looper so that the toast and dialog builder
						// calls made from it have a message queue.
						Looper.prepare();
						HttpClient client = new DefaultHttpClient();
						HttpConnectionParams.setConnectionTimeout(
								client.getParams(), 20000);
						HttpResponse response;
						JSONObject json = new JSONObject();
						JSONObject accountObj = new JSONObject();
						try {
							HttpPost post = new HttpPost(URL);
							HttpPost post1 = new HttpPost(URLREGISTER);
							
							json.put("firstName", driverFirstName);
							json.put("lastName", driverLastName);
							json.put("userName", emailAddress);
							json.put("emailAddress", emailAddress);
							json.put("password", password_text);
							json.put("telephone", phone_text);
							json.put("carrierRegId", carRegID);
							json.put("MobileRegistration", true);
							json.put("ApplicationSource",getResources().getString(R.string.app_source));
							json.put("apiKey",
									"YOUR_API_KEY");

							StringEntity entity = new StringEntity(json.toString(), "UTF-8");
							entity.setContentType("application/json;charset=UTF-8");
							post.setEntity(entity);

							// The first POST creates the account. Status 200 continues, and any
							// other status is treated as an existing email address.
							response = client.execute(post);
							int status = response.getStatusLine().getStatusCode();
							// The first response body is consumed so the same client's connection
							// is released before the second POST is sent.
							org.apache.http.util.EntityUtils.consume(response.getEntity());
							if (status == 200) {

							deviceid = Settings.System.getString(
									getContentResolver(),
									Settings.Secure.ANDROID_ID);
							String model = Build.DEVICE; // Device name/Type
							String make = Build.MODEL;

							accountObj.put("userName", emailAddress);
							accountObj.put("password", password_text);
							accountObj.put("apiKey",
									"YOUR_API_KEY");
							accountObj.put("deviceID", deviceid);
							accountObj.put("deviceName", model);
							accountObj.put("deviceDetails", make);
							StringEntity entity2 = new StringEntity(
									accountObj.toString(), "UTF-8");

							entity2.setContentType("application/json;charset=UTF-8");
							post1.setEntity(entity2);
							// The second POST registers this device. Its response body is stored
							// as the source and also used as the login URL.
							response = client.execute(post1);
							final String result = convertHttpResponse(response);
							final String source=result; 
							// The source and credentials are saved before the device registration
							// status is checked, so they stay stored even when the default branch
							// reports an error.
							setSetting("SOURCE", source);
							setSetting("PASSWORD", password_text);
							Properties.setPassword(password_text);
							Properties.setSource(source);
							setSetting("username", emailAddress);
							setSetting("password", password_text);
									switch (response.getStatusLine().getStatusCode()) {
										case 200:
									String loginUrl = result;
									Common common = new Common();
									String responseString = common.callGetService(loginUrl, password_text,
											"login",context);
									ApplicationUtil util =new ApplicationUtil(context) ;
									String ownerId="";

									if (responseString != null) {
										ownerId = callService(loginUrl, password_text, "owner",context);
									}

									// Local setup continues only when the login returned a
									// response and the owner lookup produced a valid UUID.
									// Otherwise the connection error dialog is shown.
									if (responseString != null && util.isValidUUIDString(ownerId)) {
										Properties.setOwner(ownerId);
										setSetting("OWNER ", ownerId);

										JSONObject jObj = new JSONObject(responseString);
										String status1= jObj.getString("status");
										// Server status "1003" is stored as "pending" and any
										// other value as "OK". checkStatus later reads this
										// setting.
										if (status1.equals("1003")) {
											setSetting("status", "pending");
											}
										else{
											setSetting("status", "OK");
											}
										AsyncHandlerService.enqueueWork(context);

											//Truncate DatabaseTables...
											if (checkTable("IDDLDriverInformation"))
												truncateTable("IDDLDriverInformation");
											if (checkTable("DriverLog"))
												dropTable("DriverLog");
											if (checkTable("attribute_metadata"))
												truncateTable("attribute_metadata");
											if (checkTable("Vehicle"))
												dropTable("Vehicle");
											if (checkTable("History"))
												dropTable("History");
											if (checkTable("Expense"))
												dropTable("Expense");
											if (checkTable("Contact"))
												dropTable("Contact");
											if (checkTable("Load"))
												dropTable("Load");
											if (checkTable("IDDLInspectionFailure"))
												dropTable("IDDLInspectionFailure");
											if (checkTable("IDDLInspection"))
												dropTable("IDDLInspection");
											if (checkTable("Activity"))
												dropTable("Activity");
											if (checkTable("link"))
												dropTable("link");

											DateTimeFormatter dtUTCLongStr = DateTimeFormat
													.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
											// The created and modified columns share one timestamp
											// taken here.
											DateTime now = new DateTime();
											String created_datetime = dtUTCLongStr.print(now);
											String updated_datetime = dtUTCLongStr.print(now);
											ArrayList<Field> fieldList = getDefaultFields("IDDLDriverInformation");
											for (int i = 0; i < fieldList.size(); i++) {

												Field field = fieldList.get(i);
												try {
													int position = -1;
													// A negative stored position falls back to the
													// 1-based list index, so the third field gets
													// position 3.
													if (field.position > -1)
														position = field.position;
													else
														position = i + 1;

													// Spaces in field names become underscores so the
													// names can serve as column names, and underscores
													// in the extended type become spaces.
													dbAdapter.execSQL("INSERT INTO attribute_metadata(uuid,attributeName ,position ,type ,extendedType) VALUES ('" + uuid + "','"
																+ field.name.replace(" ", "_") + "', '" + position + "', '" + field.type + "', '"
																+ field.extendedtype.replace("_", " ") + "')");
													// The probe SELECT throws when the column does not
													// exist yet, and the catch then adds it as a Text
													// column.
													try {
														// Adds the column when the table doesn't have it yet
														Cursor csr = dbAdapter
																.rawQuery(
																		"SELECT "
																				+ field.name.replace(" ", "_")
																				+ " FROM IDDLDriverInformation ",
																		null);
														csr.close();

													} catch (Exception e) {
														dbAdapter
																.execSQL("ALTER TABLE IDDLDriverInformation ADD COLUMN ["
																		+ field.name.replace(" ",
																		"_") + "] Text");
													}
												} catch (SQLiteConstraintException e) {
													e.printStackTrace();
												} catch (SQLException e) {
													e.printStackTrace();
												}
											}

											// There are 24 columns and 24 values, and the two
											// lists must stay aligned. source here is the local
											// value from the device registration response, Email
											// takes the email extra rather than emailAddress, and
											// Name is "first last". Single quotes are doubled,
											// Group is quoted, and synced '0' marks the row as not
											// yet synced.
											String DriverSettings = "INSERT INTO IDDLDriverInformation (uuid," +
													"rev, created, modified, deleted, owner, source, latitude, longitude, "
													+ "Email, Name, Country, Postal_Code,"
													+ "Phone_Number, Drivers_License, Carrier, Main_Office_Address, Home_Terminal, Driver_Address, State,"
													+ " Carrier_Registration_Id, Division, 'Group', synced) " +
													" VALUES('"+uuid+"','',"
													+"'"+ created_datetime+"',"
													+"'"+ updated_datetime+"',"
													+"0,"
													+"'"+ ownerId+"', "
													+"'"+ String.valueOf(source).replace("'", "''")+"', "
													+"0, "
													+ "0,'"
													+ String.valueOf(email).replace("'", "''") + "', '"
													+ driverFirstName.replace("'", "''") + " "
													+ driverLastName.replace("'", "''") + "',"
													+"'',"
													+"'',"
													+"'" + phone_text.replace("'", "''") + "',"
													+"'',"
													+"'',"
													+"'',"
													+"'',"
													+"'',"
													+"'',"
													+"'" + carRegID.replace("'", "''") + "',"
													+"'',"
													+"'',"
													+"'0')";

											// A failed insert is ignored, and the hand-off to
											// LoaderActivity still happens.
											try {
												dbAdapter.execSQL(DriverSettings);
											} catch (SQLException e) {
											}

											Intent signUpVerify = new Intent(
													SignUp2Activity.this,
													LoaderActivity.class);
											signUpVerify.putExtra("UUID", uuid);
											signUpVerify.putExtra("EmailId",
													emailAddress);
											signUpVerify.putExtra("Password",
													password_text);
											signUpVerify.putExtra("SelfRegister",
													isSelfRegister);
											signUpVerify.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(signUpVerify);
											MWProgressHUD.dismiss();
											finish();
											// Changing action after finish() means that, should
											// this instance submit again, it would take the edit
											// path.
											action = "logIn";
									} else {
											runOnUiThread(new Runnable() {
												public void run() {
													try {
														showAlertDialogServer(SignUp2Activity.this,"Connection error", "Server Not found", false);
														MWProgressHUD.dismiss();
														isSelfRegister = false;
													} catch (Exception e) {
													}
												}
											});

										}							
										break;
										// Reached when the device registration returns a status
										// other than 200. The account has already been created by
										// the first POST at this point.
										default:
											ToastUtil.ToastShort(SignUp2Activity.this,"Some error occured");
											MWProgressHUD.dismiss();
											setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                        isSelfRegister = false;
									}
								}
								else{
										try {
									        CustomAlertDialog.Builder alertDialogBuilder = new CustomAlertDialog.Builder(SignUp2Activity.this);
									        alertDialogBuilder.setTitle("Duplicate Account").
									            setMessage("Email address already exists.");
									        alertDialogBuilder.setPositiveButton("Continue",new DialogInterface.OnClickListener() {
									                public void onClick(DialogInterface dialog, int id) {
									                	dialog.dismiss();
									                	Intent signUp1 =new Intent(SignUp2Activity.this, SignUp1Activity.class);
									                	signUp1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									                	startActivity(signUp1);
									                	finish();
									                }
									        });
									        alertDialogBuilder.create().show();
									    } catch (Exception e) {
									    	e.printStackTrace();
									    }
										MWProgressHUD.dismiss();
                                        isSelfRegister=false;
								}
							
							} catch (Exception e) {
								e.printStackTrace();
								runOnUiThread(new Runnable() {
									public void run() {
										try {
											showAlertDialogServer(SignUp2Activity.this,"Connection error", "Server Not found", false);
											MWProgressHUD.dismiss();
                      isSelfRegister=false;
										} catch (Exception e) {
										}
									}
								});

							}
							// Keeps this thread processing its queued messages. The orientation
							// reset on the next line runs only after the looper quits.
							Looper.loop();
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						}
					}.start();

		}
			else {
				Cursor csr ;
				String condition="";
				// The empty condition reads rev from whichever IDDLDriverInformation row comes
				// first. With no rows, rev stays null and String.valueOf writes the text "null".
				csr = getData("rev", "IDDLDriverInformation", condition);
				csr.moveToFirst();
				String rev = null;
				if (csr.getCount() > 0) {
					rev = csr.getString( csr
							.getColumnIndex("rev"));
				}
				csr.close();
			
				// Trimmed, quote-doubled form values replace the name, phone and registration id
				// of the row keyed by ddlUuid. synced is reset to '0' so that the change is picked
				// up for synchronization.
				String update_query = "UPDATE " + "IDDLDriverInformation"
					+ " SET rev = '" + String.valueOf(rev).replace("'", "''") + "'" + ", Name = '"
					+ firstName.getText().toString().trim().replace("'", "''") + " "
					+lastName.getText().toString().trim().replace("'", "''")
					+ "', " + " Phone_Number = '"
					+ phone.getText().toString().trim().replace("'", "''")
					+ "', " + " Carrier_Registration_Id = '"
					+ carregId.getText().toString().trim().replace("'", "''")
					+ "', synced = '0'" + " WHERE uuid = '" + String.valueOf(ddlUuid).replace("'", "''") + "'";
				try {

					dbAdapter.execSQL(update_query);
						// The subscription check, navigation and synchronization run only if the
						// UPDATE succeeds. An SQLException skips all three and leaves the user on
						// this screen.
						new CommonData(getApplicationContext()).checkSubscription();
						checkStatus();
						SynchronizationComponent.getInstance().startSynchronization();

				} catch (SQLException sqle) {

					}
				}


			}
	}
}
