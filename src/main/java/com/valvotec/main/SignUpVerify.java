/*
 * Shows the driver's registration details from the latest non-deleted IDDLDriverInformation row,
 * lets the driver edit them, request a source token from the server, and replay a welcome sound.
 * onResume copies the email, password, UUID and missing-signature flag from the launching intent
 * into fields. The Sync button's worker thread posts those credentials as JSON, stores the reply
 * as the SOURCE setting, checks the subscription, and then checkStatus routes to the signature or
 * main screen. getEmailContents also fills driverName, phoneNumber, carrierRegId and
 * isShowContactMessage, which the Edit button and checkStatus read later. A receiver registered
 * between onStart and onStop refreshes the details on "fragmentupdater" broadcasts.
 */
package com.valvotec.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.valvotec.util.CommonActivity;
import com.valvotec.util.CommonData;
import com.valvotec.util.ConnectionUtil;

import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

/**
 * getSetting, setSetting, removeSetting, getData and showAlertDialogServer are not defined here
 * and are called unqualified, so they come from CommonActivity.
 */
public class SignUpVerify extends CommonActivity{

	Button btnSync;
	/**
	 * Static so the static completion listener can reach it; it holds the button of the most
	 * recently created instance.
	 */
	static Button btnPlay;

	/**
	 * Driver Info Receiver
	 */
	IntentReceiver driverInfoRcv = null;

	TextView driverDetailstv;
	String uuid = UUID.randomUUID().toString();
	/**
	 * Set from the "MissingSignature" extra in onResume and compared with "true" in checkStatus
	 * and passed on by the Edit button.
	 */
	String missingSignature = "";
	/**
	 * ddlUuid, driverEmailId and password come from intent extras in onResume; driverName,
	 * phoneNumber and carrierRegId are filled as a side effect of getEmailContents.
	 */
	private String ddlUuid, driverName = "", driverEmailId="", password = "", phoneNumber = "", carrierRegId = "";
	/**
	 * Stays true until getEmailContents finds any of Group, State, Division, Carrier ID, DriverID,
	 * Country, Postal Code or Home Terminal non-empty; only then is the pending-status dialog
	 * suppressed.
	 */
	private boolean isShowContactMessage = true;
	private static MediaPlayer mMediaPlayer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signupverify);
		// The Handler is created on the UI thread, so the receiver's posted work runs on the main
		// looper.
		driverInfoRcv = new IntentReceiver(new Handler());
		btnSync = (Button) findViewById(R.id.btnSync);
		btnPlay = (Button) findViewById(R.id.btnPlay);
		
		driverDetailstv = (TextView) findViewById(R.id.driverDetailtv);
		driverDetailstv.setText(getEmailContents("driverInfo"));

		// The Sync button is shown only when SOURCE and PASSWORD are both non-empty and status is
		// still "pending"; for example, status "OK" hides it.
		if (getSetting("SOURCE", "").equals("") || getSetting("PASSWORD", "").equals("")
				|| !getSetting("status", "pending").equals("pending")) {
			btnSync.setVisibility(View.GONE);
		} else {
			btnSync.setVisibility(View.VISIBLE);
		}

		btnSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Network work runs off the main thread, where Android forbids blocking network
				// calls.
				final Thread thread = new Thread() {
					@Override
					public void run() {
						// Gives this thread a Looper so code reached from checkStatus that needs
						// one can run; Looper.loop at the end then blocks and keeps the thread
						// alive until its looper is quit.
						Looper.prepare();
						try {
							HttpClient httpClient = new DefaultHttpClient();
							// 20000 ms is a 20-second limit on opening the connection only.
							HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 20000);
							HttpPost httpPost = new HttpPost(ConnectionUtil.getWebServiceBaseUrl(getApplicationContext()) + "authentication/source");
							JSONObject jsonObject = new JSONObject();
							final String android_id = Settings.System.getString(getContentResolver(), "android_id");
							String deviceName = android.os.Build.DEVICE;
							String deviceDetail = android.os.Build.MODEL;
							// driverEmailId and password are whatever onResume read from the
							// extras, so they are null if the launching intent lacked those keys.
							jsonObject.put("userName", driverEmailId);
							jsonObject.put("password", password);
							jsonObject.put("apiKey", "YOUR_API_KEY");
							jsonObject.put("deviceID", android_id);
							jsonObject.put("deviceName", deviceName);
							jsonObject.put("deviceDetails", deviceDetail);
							StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
							entity.setContentType("application/json;charset=UTF-8");
							httpPost.setEntity(entity);
							HttpResponse response = httpClient.execute(httpPost);
							// The response body is stored as SOURCE only when the server reports
							// a success status; any other status goes to the catch block.
							String source = convertHttpResponse(response);
							int statusCode = response.getStatusLine().getStatusCode();
							if (statusCode < 200 || statusCode >= 300) {
								throw new Exception("Source request failed with status " + statusCode);
							}
							// checkStatus runs after checkSubscription and reads the "status"
							// setting only at that point.
							setSetting("SOURCE", source);
							CommonData commonData = new CommonData(getApplicationContext());
							commonData.checkSubscription();
							// Called on the worker thread; it may start another activity and
							// finish this one.
							checkStatus();
							// Synchronization starts even when checkStatus has already finished
							// this activity.
							SynchronizationComponent.getInstance().startSynchronization();
						} catch (Exception Ex) {
							Ex.printStackTrace();
						}
						Looper.loop();
					}
				};
				thread.start();
			}
		});

		// Hands the current field values to SignUp2Activity with action "editInfo"; values that
		// getEmailContents never set are passed as their defaults.
		findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent i = new Intent(getApplicationContext(), SignUp2Activity.class);
				i.putExtra("UUID", ddlUuid);
				i.putExtra("DriverName", driverName);
				i.putExtra("PhoneNumber", phoneNumber);
				i.putExtra("CarrierRegistrationId", carrierRegId);
				i.putExtra("MissingSignature", missingSignature);
				i.putExtra("action", "editInfo");
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();	
			}
		});
		
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are acted on only when the label reads "Play Again", which the completion
				// listener sets, so taps while "Playing" are ignored.
				if (btnPlay.getText().toString().equals("Play Again")) {
					playWelcomeNote();
				}
			}
		});
	}
	
	/**
	 * Resets the play button once the welcome note has finished playing.
	 */
	private static MediaPlayer.OnCompletionListener onComplitionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Restores the label that re-enables the play button and stops the blink started in
			// playWelcomeNote.
			btnPlay.setText("Play Again");
			btnPlay.clearAnimation();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Extras are re-read from the launching intent on every resume; Bundle.getString returns
		// null for any missing key.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			missingSignature = bundle.getString("MissingSignature");
			ddlUuid = bundle.getString("UUID");
			driverEmailId = bundle.getString("DriverEmailId");
			password = bundle.getString("DriverPassword");
			// Persists the driver UUID so it outlives this screen.
			setSetting("Driver_Uuid", ddlUuid);
		}
	}

	public void onStart() {
		super.onStart();
		// The increment here is matched by the decrement in onStop.
		GlobalData.appvisibility++;
		// The receiver is registered only while the activity is started, so broadcasts sent while
		// it is stopped are missed.
		registerReceiver(driverInfoRcv, new IntentFilter("fragmentupdater"));
	}

	public void onStop() {
		super.onStop();
		GlobalData.appvisibility--;
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered; that case is ignored.
			unregisterReceiver(driverInfoRcv);
		} catch (IllegalArgumentException e) {
		}
	}

	public class IntentReceiver extends BroadcastReceiver {
		private final Handler handler; // Handler used to execute code on the UI
										// thread

		public IntentReceiver(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// onReceive runs on the main thread by default; posting through the handler keeps the
			// view update on the thread that owns the TextView.
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					if (driverDetailstv != null) {
						driverDetailstv.setText(getEmailContents("driverInfo"));
						// Clears the flag that checkStatus sets while the status is pending.
						removeSetting("SignUpVerify");
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void checkStatus() {
		String status = getSetting("status", "pending");
		// Only the exact value "OK" moves on; any other value, including the default "pending",
		// takes the else branch.
		if (status.equals("OK")) {
			// With the missing-signature flag "true", the signature screen opens first; otherwise
			// the main screen opens directly.
			if (missingSignature.equals("true")) {
				Intent i = new Intent(getApplicationContext(), DriverSignatureActivity.class);
				i.putExtra("UUID", ddlUuid);
				i.putExtra("MissingSignature", "true");
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			} else {
				Intent i = new Intent(getApplicationContext(), MainFragmentActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		} else {
			// Marks this screen as awaiting verification until the receiver removes the flag.
			setSetting("SignUpVerify", "true");
			if (isShowContactMessage) {
				showAlertDialogServer(this, "Subscription Error","Status is Pending. Please contact Support.", false);
			}
		}
	}

	/**
	 * To display driver information in Sign up verify screen and during email
	 * contents.
	 * 
	 * @return contents format
	 */
	private String getEmailContents(String action) {

		// details collects device information that is used only for the "email" action;
		// driverDetails collects the driver row for both actions.
		StringBuffer details = new StringBuffer();
		StringBuffer driverDetails = new StringBuffer();
		if (action.equals("email")) {
			driverDetails.append("IDDLDriverInformation :-");
		}
		details.append("Device Information :-");
		try {
			// DeviceRecord is a JSON object whose keys each map to an object holding a "value"
			// field; a missing key leaves the label with nothing after "= ".
			if (!getSetting("DeviceRecord", "").equals("")) {
				JSONObject jsonOb = new JSONObject(getSetting("DeviceRecord", ""));
				details.append("\n");
				details.append("Device Name = ");
				if (jsonOb.has("Device Name")) {
					details.append(jsonOb.getJSONObject("Device Name").getString("value"));
				}
				details.append("\n");
				details.append("OS version = ");
				if (jsonOb.has("OS version")) {
					details.append(jsonOb.getJSONObject("OS version").getString("value"));
				}
				details.append("\n");
				details.append("Application Version = ");
				if (jsonOb.has("Application Version")) {
					details.append(jsonOb.getJSONObject("Application Version").getString("value"));
				}
			}
			details.append("\n");

			// Fetches only the newest non-deleted row, ordered by created.
			Cursor mcursor = getData("*", "IDDLDriverInformation", "WHERE deleted != 1 ORDER BY created DESC LIMIT 1");
			// On an empty result moveToFirst returns false and getCount is 0, so the row block is
			// skipped and only the headers remain.
			mcursor.moveToFirst();
			if (mcursor.getCount() > 0) {
				driverDetails.append("\n");
				driverDetails.append("UserID - " + getSetting("username", "") + "\n");
				String phone = mcursor.getString(mcursor.getColumnIndex("Phone_Number"));
				// Each column counts as absent when it is empty or holds the literal text "null".
				if (!phone.equals("") && !phone.equals("null")) {
					driverDetails.append("Phone Number - " + phone + "\n");
					phoneNumber = phone;
				}
				String carrier = mcursor.getString(mcursor.getColumnIndex("Carrier"));
				if (!carrier.equals("") && !carrier.equals("null")) {
					driverDetails.append("Carrier - " + carrier + "\n");
				}
				String license = mcursor.getString(mcursor.getColumnIndex("Drivers_License"));
				if (!license.equals("") && !license.equals("null")) {
					driverDetails.append("Driver License - " + license + "\n");
				}
				String ruleset = mcursor.getString(mcursor.getColumnIndex("Default_Ruleset"));
				if (!ruleset.equals("") && !ruleset.equals("null")) {
					driverDetails.append("Default Ruleset - " + ruleset + "\n");
				}
				String group = mcursor.getString(mcursor.getColumnIndex("Group"));
				if (!group.equals("") && !group.equals("null")) {
					driverDetails.append("Group - " + group + "\n");
					isShowContactMessage = false;
				}
				String driver2 = mcursor.getString(mcursor.getColumnIndex("Co-Driver"));
				if (!driver2.equals("") && !driver2.equals("null")) {
					driverDetails.append("Co-Driver - " + driver2 + "\n");
				}
				String state = mcursor.getString(mcursor.getColumnIndex("State"));
				if (!state.equals("") && !state.equals("null")) {
					driverDetails.append("State - " + state + "\n");
					isShowContactMessage = false;
				}
				String carrierRegID = mcursor.getString(mcursor.getColumnIndex("Carrier_Registration_ID"));
				if (!carrierRegID.equals("") && !carrierRegID.equals("null")) {
					driverDetails.append("Carrier Registration ID - " + carrierRegID + "\n");
					carrierRegId = carrierRegID;
				}
				String division = mcursor.getString(mcursor.getColumnIndex("Division"));
				if (!division.equals("") && !division.equals("null")) {
					driverDetails.append("Division - "+ mcursor.getString(mcursor.getColumnIndex("Division")) + "\n");
					isShowContactMessage = false;
				}
				String mainOfficeAdd = mcursor.getString(mcursor.getColumnIndex("Main_Office_Address"));
				if (!mainOfficeAdd.equals("") && !mainOfficeAdd.equals("null")) {
					driverDetails.append("Main Office Address - " + mainOfficeAdd + "\n");
				}
				String driverAdd = mcursor.getString(mcursor.getColumnIndex("Driver_Address"));
				if (!driverAdd.equals("") && !driverAdd.equals("null")) {
					driverDetails.append("Driver Address - " + driverAdd + "\n");
				}
				String carrier_id = mcursor.getString(mcursor.getColumnIndex("Carrier_ID"));
				if (!carrier_id.equals("") && !carrier_id.equals("null")) {
					driverDetails.append("Carrier ID - " + carrier_id + "\n");
					isShowContactMessage = false;
				}
				String email = mcursor.getString(mcursor.getColumnIndex("Email"));
				if (!email.equals("") && !email.equals("null")) {
					driverDetails.append("Email - " + email + "\n");
				}
				String driverID = mcursor.getString(mcursor.getColumnIndex("DriverID"));
				if (!driverID.equals("") && !driverID.equals("null")) {
					driverDetails.append("DriverID - " + driverID + "\n");
					isShowContactMessage = false;
				}
				String country = mcursor.getString(mcursor.getColumnIndex("Country"));
				if (!country.equals("") && !country.equals("null")) {
					driverDetails.append("Country - " + country + "\n");
					isShowContactMessage = false;
				}
				String postalCode = mcursor.getString(mcursor.getColumnIndex("Postal_Code"));
				if (!postalCode.equals("") && !postalCode.equals("null")) {
					driverDetails.append("Postal Code - " + postalCode + "\n");
					isShowContactMessage = false;
				}
				String timeZone = mcursor.getString(mcursor.getColumnIndex("Time_Zone"));
				if (!timeZone.equals("") && !timeZone.equals("null")) {
					driverDetails.append("Time Zone - " + timeZone + "\n");
				}
				String name = mcursor.getString(mcursor.getColumnIndex("Name"));
				if (!name.equals("") && !name.equals("null")) {
					driverDetails.append("Name - " + name + "\n");
					driverName = name;
				}
				String homeTerminal = mcursor.getString(mcursor.getColumnIndex("Home_Terminal"));
				if (!homeTerminal.equals("") && !homeTerminal.equals("null")) {
					driverDetails.append("Home Terminal - " + homeTerminal + "\n");
					isShowContactMessage = false;
				}
				// Two trailing newlines separate the row from what follows in the email body.
				driverDetails.append("\n").append("\n");
			}
			mcursor.close();
			// For "email" the result is the device block, then "IDDLDriverInformation :-" and the
			// row, then the request line; for example, "Device Information :-\nDevice Name =
			// X\n...\nIDDLDriverInformation :-\nUserID - ...".
			if (action.equals("email")) {
				return details.append(driverDetails).toString() + "\n Please contact me to complete my registration:";
			}
			return driverDetails.toString();

		} catch (Exception Ex) {
			Ex.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Plays the welcome note while the play button blinks.
	 */
	
	private void playWelcomeNote(){
		try{
			// The "Playing" label makes the button ignore taps until playback completes.
			btnPlay.setText("Playing");
			// Alpha goes from 1 to 0 over 500 ms and then reverses, repeating without end, so one
			// full blink takes one second.
			Animation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(500); //You can manage the blinking time with this parameter
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setRepeatMode(Animation.REVERSE);
			btnPlay.startAnimation(anim);
			mMediaPlayer = new MediaPlayer();
			// MediaPlayer.create returns an already prepared player, so start can be called
			// without prepare.
			mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.welcome_note);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setLooping(false);
			mMediaPlayer.setOnCompletionListener(onComplitionListener);
			mMediaPlayer.start();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Back presses are ignored, so the driver leaves this screen only through Edit or a successful
	 * sync.
	 */
	@Override
	public void onBackPressed() {
	}
}
