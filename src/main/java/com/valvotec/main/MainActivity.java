/*
 * Runs the login screen and, on launch, decides whether a stored session lets the user skip it.
 * onCreate restarts the memory-log worker and writes the app version to the BB_LOGS logger. If a
 * stored username has status "OK", it restarts the alert worker and the sync and motion services,
 * then forwards to MainFragmentActivity; otherwise it wires up the form. The login button checks
 * the fields and runs LoadLogin, which posts the credentials and fetches login and owner data with
 * the returned source. It then stores credentials and status in settings, logs the subscriptions
 * and opens MainLoaderActivity. Shared preferences and the BlackBoxValues singleton carry state
 * between these steps and other screens.
 */
package com.valvotec.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.rolling.RollingFileAppender;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.Common;
import com.valvotec.util.CommonActivity;
import com.valvotec.util.CommonData;
import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.IDDLDbAdapter;
import com.valvotec.util.PermissionUtils;
import com.valvotec.util.Properties;
import com.valvotec.util.SharedPrefUtil;
import com.valvotec.util.ToastUtil;
import com.valvotec.util.blackbox.BlackBoxHelper;
import com.valvotec.util.blackbox.BlackBoxValues;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends CommonActivity{
    private Context context;
    private ApplicationUtil appUtil;

    private BlackBoxValues blackBoxValues;
    EditText email, password;

    private static final String EMAIL_REGEX = "^[A-Z0-9._&%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$";
    /**
     * Static but only compiled in onCreate, so validateEmail needs onCreate to have run first;
     * CASE_INSENSITIVE lets the uppercase-only classes match lowercase input.
     */
    private static Pattern pattern;

    /**
     * Filled from ANDROID_ID in LoadLogin.doInBackground and sent as deviceID in the login body.
     */
    String deviceid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        pattern = Pattern.compile(EMAIL_REGEX, Pattern.CASE_INSENSITIVE);
         
        // Tapping the layout background hides the soft keyboard.
        findViewById(R.id.loginLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
			}
		});

        // The application context is kept rather than the activity, since LoadLogin and later
        // background code use it after the activity may finish.
        context = getApplicationContext();
        dbAdapter = IDDLDbAdapter.getInstance(context);
        appUtil = new ApplicationUtil(context);
        blackBoxValues = BlackBoxValues.INSTANCE;
        ConnectionUtil.setOwnerId(context);

        appUtil.setSetting(context, "lastActivity1", "HOME");
        String SOURCE = SharedPrefUtil.getSetting(context, "SOURCE", "");
        String source = SharedPrefUtil.getSetting(context, "PASSWORD", "");
        // SOURCE and PASSWORD are both written only after a successful login, so a returning user
        // has the location "asked" marks cleared instead of being prompted here.
        if(!TextUtils.isEmpty(SOURCE) && !TextUtils.isEmpty(source))
        {
            PermissionUtils.removeMarkedPermissionAsAsked(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
            PermissionUtils.removeMarkedPermissionAsAsked(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }else
        {
            checkForPermission();
        }

        //Setup background Service for memory logging
        MemoryLogService.stopMemoryLogWorker();

        // Stopping the worker and then enqueueing unique work with REPLACE keeps a single
        // 15-minute schedule, however often the screen is created.
        PeriodicWorkRequest memoryLogRequest =
                new PeriodicWorkRequest.Builder(MemoryLogService.class, 15, TimeUnit.MINUTES)
                        .addTag("MemoryLogService")
                        .build();
        WorkManager.getInstance().enqueueUniquePeriodicWork("MemoryLogService",
                ExistingPeriodicWorkPolicy.REPLACE, memoryLogRequest);


        Logger blackBoxLogger = LoggerFactory.getLogger("BB_LOGS");
        // Stays empty when the package lookup fails, so the version line is still logged.
        String versionName = "";
        try{
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            versionName = pInfo.versionName;
        }catch (PackageManager.NameNotFoundException e){e.printStackTrace();}

        // The blank entry separates this launch from earlier ones in the BB_LOGS file.
        blackBoxLogger.info("    ");
        blackBoxLogger.info("####(MainActivity) Release Date = "+context.getResources().getString(R.string.releaseDate));
        blackBoxLogger.info("####(MainActivity) Application Version = "+versionName);




        // An empty username means no login was ever completed, so neither branch below runs and
        // only the form is set up.
        String userId = appUtil.getSetting(context, "username", "");

        if( !userId.equals("")
                && appUtil.getSetting(context, "status", "pending").equals("OK")){
            // With no ZoneID the username is cleared and MainActivity restarts, so the new
            // instance finds an empty username and shows the login form.
            if(appUtil.getSetting(context, "ZoneID", "").equals("")){
                setSetting("username", "");
                ToastUtil.ToastLong(context, "Application Lost Internet Connection!");
                startActivity(new Intent(context, MainActivity.class));
                finish();
            }else{
                //user is currently logged in
                //Check to see if bluetooth disconnected for any reason and clean up record if necessary
                if(!blackBoxValues.isConnected && !appUtil.getSetting(getApplicationContext(), "STATUS", "Disconnected").equals("Disconnected") ){
                    Logger logger = LoggerFactory.getLogger("BB_LOGS");
                    logger.info("    Discovered UNEXPECTED application close!!!");
                    logger.info("    Resetting connection...");
                    BlackBoxHelper blackBoxHelper = new BlackBoxHelper(context);
                    blackBoxHelper.stopBlackBoxService();
                    blackBoxValues.resetAllValues(context);
                }

                appUtil.setSetting(context, "ShowAlertDialogs", "true");
                // Chart dates are set up only when no pagedates value exists yet.
                if(appUtil.getSetting(context, "pagedates", "").equals(""))
                    appUtil.setRodsChartDate();


                //Setup background Service for alerts refresh
                AlertsCalculationService.stopAlertWorker();
                // Same stop-then-REPLACE pattern as the memory worker, so only one 15-minute alert
                // schedule exists.
                PeriodicWorkRequest alertRequest =
                        new PeriodicWorkRequest.Builder(AlertsCalculationService.class, 15, TimeUnit.MINUTES)
                                .addTag("AlertsCalculationService")
                                .build();
                WorkManager.getInstance().enqueueUniquePeriodicWork("AlertsCalculationService",
                        ExistingPeriodicWorkPolicy.REPLACE, alertRequest);

                SynchronizationComponent.getInstance().startSynchronization();

                try {
                    // A motion-service failure is only printed, so the redirect below still
                    // happens.
                    MotionDetectionService.getInstance(context).init();
                }catch(Exception e){e.printStackTrace();}

                //Get list of bluetooth devices that are supported by this application
                if(blackBoxValues.supportedDeviceList == null || blackBoxValues.supportedDeviceList.size() == 0){
                    //Get supported Device List
                    if(getSetting("SupportedDevices", "").equals("")){
                        blackBoxValues.supportedDeviceList = getSupportedBluetoothDeviceList(context);
                    }else{//saved sharedPreferences with bracketed list String
                        String temp = getSetting("SupportedDevices", "");
                        // The setting holds the list's toString form, so the brackets are cut off
                        // and the text split on ", ", e.g. "[A, B]" gives ["A", "B"]; the value
                        // must be at least the two brackets long.
                        blackBoxValues.supportedDeviceList = new ArrayList<String>( Arrays.asList(temp.substring(1, temp.length()-1).split(", ")) );
                    }
                }
                GlobalData globalData = ((GlobalData) getApplication());
                String vehicleRecordsJson = globalData.getAdminVehicleRecordsJson();
                // Restores the admin vehicle JSON from settings when the in-memory copy is null or
                // empty.
                if(vehicleRecordsJson == null || vehicleRecordsJson.equals(""))
                    globalData.setAdminVehicleRecordsJson(getSetting("AdminLookUpVehicles", ""));

                appUtil.setSetting( getApplicationContext(), "RedrawChart", "popback");
                startActivity(new Intent(context, MainFragmentActivity.class));
                finish();
            }
            // Runs after both inner branches, including the ZoneID reset path.
            SharedPrefUtil.setBoolean(context, "defaultSliderValue", appUtil.is160KmRulesetEnabled());
        }else if(  !userId.equals("")
                && !appUtil.getSetting(context, "status", "").equals("OK")){

            //login did not complete, so clear the stored records of this user
            CommonData commonData = new CommonData(context);
            // A username whose status is not "OK" (for example "pending" after a 1003 reply) means
            // login did not finish, so its stored records are cleared.
            commonData.clearData();

            ((GlobalData) getApplication()).setAdminVehicleRecordsJson("");
        }


        Button signuplink = (Button) findViewById(R.id.signup);
        signuplink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(MainActivity.this,SignUp1Activity.class);
                startActivity(i);
                // The login screen finishes, so back from sign-up does not return here.
                finish();

            }
        });
        email = (EditText)findViewById(R.id.email);
        // Each watcher shows or hides the matching clear button as text changes.
        email.addTextChangedListener(new LoginTextWatcher(email));
        password = (EditText)findViewById(R.id.password);
        password.addTextChangedListener(new LoginTextWatcher(password));

        Button btnClearemailId = (Button)findViewById(R.id.btnClearEmailId);
        btnClearemailId.setOnClickListener(new ClearButtonListener(btnClearemailId));

        Button btnClearPass = (Button)findViewById(R.id.btnClearPass);
        btnClearPass.setOnClickListener(new ClearButtonListener(btnClearPass));

        Button loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Checks run in order, email empty, email format, then password empty, and only
                // the first failing field gets an error.
                int email_Length = email.length();
                int pass_Length = password.length();
                if (email_Length <= 0) {
                    email.setError(getText(R.string.email_required));
                    email.setPadding(5, 0, 0, 0);
                } else {
                    // The trimmed text is matched here, so leading or trailing spaces do not fail
                    // validation.
                    if (!validateEmail(email.getText().toString().trim())) {
                        email.setError(getText(R.string.emailristriction));
                    } else {
                        if (pass_Length <= 0) {
                            password.setError(getText(R.string.password_required));
                            password.setPadding(5, 0, 0, 0);
                        } else {

                            // Requests an orientation taken from the current configuration before
                            // the task starts; the success and bad-credentials paths later set
                            // SCREEN_ORIENTATION_SENSOR again.
                            MainActivity.this.setRequestedOrientation(getResources().getConfiguration().orientation);

                            new LoadLogin().execute();
                        }
                    }
                }
            }
        });

    }

    /**
     * Looks up the BB_LOGGER appender on BB_LOGS. If it is missing, it resets the logback context,
     * which drops all current appenders, reruns autoConfig and looks again. When there is still no
     * appender it falls back to SharedPrefUtil's log path plus "logcat.txt".
     */
    private String getLogFilePath(){
        String logFilePath = "";
        LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
        RollingFileAppender<ILoggingEvent> fileAppender =
                (RollingFileAppender<ILoggingEvent>) loggerContext.getLogger("BB_LOGS").getAppender("BB_LOGGER");
        if(fileAppender == null){
            loggerContext.reset();
            ContextInitializer ci = new ContextInitializer(loggerContext);
            try {
                ci.autoConfig();
            } catch (JoranException e) {
                e.printStackTrace();
            }
        }

        fileAppender = (RollingFileAppender<ILoggingEvent>) loggerContext.getLogger("BB_LOGS").getAppender("BB_LOGGER");
        if(fileAppender != null)
            logFilePath = fileAppender.getFile();
        else
            logFilePath = SharedPrefUtil.getLogFilePath()+"logcat.txt";

        System.out.println("+++++File Path = "+logFilePath);
        return logFilePath;
    }

    /**
     * Prints the whole file to standard output; if opening fails the exception is printed, the
     * reader stays null and nothing needs closing.
     */
    private void printFileContent(String filePath){
        File file =  new File(filePath);
        boolean exists = file.exists();
        System.out.println("+++++File exists = "+exists);
        BufferedReader br = null;
        try{
            br = new BufferedReader(new FileReader(file));
            System.out.println("+++++BR created");
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                sb.append(line).append("\n");
                line = br.readLine();
            }
            System.out.println("+++++File contents+++++");
            System.out.println(sb.toString());
        }catch( Exception e){e.printStackTrace();
        }finally{
            if(br != null){
                try{
                    br.close();
                }catch(Exception e){e.printStackTrace();}
            }
        }
    }

    public boolean validateEmail(String email) {
        Matcher matcher = pattern.matcher(email);
        // matches() tests the whole string, so text around an address makes it fail.
        return matcher.matches();
    }

    /**
     * Parameters and result are unused; all work, including starting activities and storing
     * settings, happens in doInBackground, and the progress HUD spans the whole task.
     */
    class LoadLogin extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MWProgressHUD.showProgressHUD(MainActivity.this, "Please wait...");
        }

        protected String doInBackground(String... params) {


            // The body of a 200 reply is expected to be a UUID "source" used for the later login
            // and owner calls.
            String url = ConnectionUtil.getWebServiceBaseUrl(context)+"authentication/source";
            HttpClient httpClient = new DefaultHttpClient();
            // Twenty seconds, applied only to opening the connection.
            int timeout = 20000;
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);

            JSONObject loginjs = new JSONObject();
            try {
                HttpPost httpPost = new HttpPost(url);

                deviceid = android.provider.Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                Log.i("Device Id", deviceid);


                String DEVICE = Build.DEVICE;
                String MODEL = Build.MODEL;

                // The untrimmed field text is sent, unlike the trimmed value that validation
                // checked.
                String username = email.getText().toString();
                String Password = password.getText().toString();

                loginjs.put("userName",username);
                loginjs.put("password",Password);
                loginjs.put("apiKey","YOUR_API_KEY");
                loginjs.put("deviceID", deviceid);
                loginjs.put("deviceName", DEVICE);
                loginjs.put("deviceDetails", MODEL);


                // The JSON body is encoded as UTF-8 and labelled with the same charset.
                StringEntity se = new StringEntity(loginjs.toString(), "UTF-8");
                se.setContentType("application/json;charset=UTF-8");
                httpPost.setEntity(se);
                HttpResponse httpResponse;
                httpResponse = httpClient.execute(httpPost);

                // Any status other than 200 is reported as a wrong email or password, not as a
                // connection error.
                if(httpResponse.getStatusLine().getStatusCode()==200){
                    String Source = convertHttpResponse(httpResponse);
                    if( appUtil.isValidUUIDString(Source)){
                        String role = "";

                        Common common = new Common();
                        // The owner call runs only when the login call returned something; a null
                        // login result leaves role empty, which fails the UUID check below.
                        String json = common.callGetService(Source, Password, "login", context);
                        if(json != null)
                            role = common.callGetService(Source, Password, "owner", context);

                        // Settings and Properties are written only when both calls succeed and the
                        // owner value is a UUID.
                        if(appUtil.isValidUUIDString(role) && json!=null)
                        {
                            appUtil.setSetting(context, "OWNER ",role);
                            appUtil.setSetting(context, "SOURCE", Source);
                            appUtil.setSetting(context, "PASSWORD", Password);

                            // Status becomes "pending" only for a "1003" status value; any other
                            // value, a missing key (getString throws) or unparsable JSON all give
                            // "OK".
                            try {
                                JSONObject jsonroot = new JSONObject(json);

                                if (jsonroot.toString().equals("")){
                                    MainActivity.this.setSetting("status", "OK");
                                }
                                else if(jsonroot.getString("status").equals("1003"))
                                {
                                    MainActivity.this.setSetting("status", "pending");
                                }else
                                    MainActivity.this.setSetting("status", "OK");
                            } catch (Exception e) {
                                MainActivity.this.setSetting("status", "OK");
                            }
                            AsyncHandlerService.enqueueWork(context);
                            Properties.setOwner(role);
                            Properties.setSource(Source);
                            Properties.setPassword(Password);

                            // The log file is printed before and after the subscription check so
                            // both states appear in standard output.
                            String logFilePath = getLogFilePath();
                            printFileContent(logFilePath);
                            Logger blackBoxLogger = LoggerFactory.getLogger("BB_LOGS");
                            blackBoxLogger.info("=============== Calling API to check driver subscription =========================");
                            final CommonData commonData = new CommonData(getApplicationContext());
                            // The subscription names logged and tested below are read from
                            // settings after this call.
                            commonData.checkSubscription();
                            blackBoxLogger.info("     AOBRD Subscription = "+appUtil.getSetting(context, "AOBRDSubscriptionName", ""));
                            blackBoxLogger.info("     ELD Subscription = "+appUtil.getSetting(context, "Subscriptionname1", ""));


                            // Username is stored only here, late in the flow; together with status
                            // "OK" it is what onCreate checks to skip this screen next time.
                            appUtil.setSetting(context,  "username", username);
                            appUtil.setSetting(context,  "password", Password);
                            printFileContent(logFilePath);

                            // A Login telemetry record is created only when one subscription name
                            // contains "AOBRD" or the other contains "ELD".
                            if(appUtil.getSetting(context, "AOBRDSubscriptionName", "").contains("AOBRD")||
                                    appUtil.getSetting(context, "Subscriptionname1", "").contains("ELD")){
                                blackBoxLogger.info("     Found Valid Subscription");
                                blackBoxLogger.info("     Creating 'Login' telemetry record...");

                                String regulationType = appUtil.getSetting(context, "rulename", "");
                                String distUnit = "";
                                String speedUnit = "";
                                // Rule names containing Canada or Mexico use liters and km/h, e.g.
                                // "Canada South" gives "Km/h"; every other name, including an
                                // empty one, uses gallons and mi/h.
                                if(regulationType.contains("Canada") || regulationType.contains("Mexico")){
                                    distUnit = "Units Liter";
                                    speedUnit = "Km/h";
                                }else{
                                    distUnit = "Units Gal";
                                    speedUnit = "Mi/h";
                                }

                                Common c = new Common();
                                c.initializeDbAdapter(context);
                                appUtil.createTelemetryRecord(context, "Login", "", speedUnit, distUnit, "Auto", "", blackBoxLogger);
                            }
                            blackBoxLogger.info("===============  =========================");


                            //Get list of bluetooth devices that are supported by this application
                            if(blackBoxValues.supportedDeviceList == null || blackBoxValues.supportedDeviceList.size() == 0){
                                //Get supported Device List
                                if(getSetting("SupportedDevices", "").equals("")){
                                    blackBoxValues.supportedDeviceList = getSupportedBluetoothDeviceList(context);
                                }else{//saved sharedPreferences with bracketed list String
                                    String temp = getSetting("SupportedDevices", "");
                                    blackBoxValues.supportedDeviceList = new ArrayList<String>( Arrays.asList(temp.substring(1, temp.length()-1).split(", ")) );
                                }
                            }

                            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            // The HUD is dismissed before leaving; onPostExecute dismisses it
                            // again on every path.
                            MWProgressHUD.dismiss();
                            Intent intent = new Intent(MainActivity.this, MainLoaderActivity.class );
                            startActivity(intent);
                            finish();
                        }else
                        {
                            // Reached when login returned nothing or the owner value is not a
                            // UUID.
                            showConnectionErrorDialog();
                        }
                    }else
                    {
                        // A 200 reply whose body is not a UUID is shown as a server error rather
                        // than a credentials error.
                        showConnectionErrorDialog();
                    }
                }else {
                    MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    appUtil.showToastMessage("Invalid email address or password", Toast.LENGTH_SHORT);
                }

            } catch (Exception e) {

                e.printStackTrace();

                showConnectionErrorDialog();
            }
            return null;
        }
        /**
         * Called from the background thread, so the dialog is posted with runOnUiThread.
         */
        private void showConnectionErrorDialog() {

            MainActivity.this.setRequestedOrientation(getResources().getConfiguration().orientation);
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        showAlertDialogServer(MainActivity.this, "Connection error","Server Not found",false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after every path, so the HUD closes even on errors.
            MWProgressHUD.dismiss();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the HUD from outliving the activity if it is destroyed mid-task.
        MWProgressHUD.dismiss();
    }

    public void onResume()
    {
        super.onResume();
    }

    public void settingView(View v){
        Intent intent = new Intent(this, SettingsActivity.class);
        // CLEAR_TOP removes any activities above an existing SettingsActivity in the task instead
        // of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void forGotPass(View v){

        // Opens the reset-password page under the web service base URL in an external viewer.
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(ConnectionUtil.getWebServiceBaseUrl(context)+"ResetPassword"));

        startActivity(webIntent);

    }


    /**
     * Returns an empty list, never null, when the resource cannot be read.
     */
    public ArrayList<String> getSupportedBluetoothDeviceList(Context context){
        ArrayList<String> deviceList = new ArrayList<String>();
        try{
            String[] stringArray = context.getResources().getStringArray( R.array.supported_eld_devices );
            deviceList = new ArrayList<String>( Arrays.asList(stringArray) );
        }catch(Exception e){e.printStackTrace();}
        return deviceList;
    }

    /**
     * Back is ignored, so this screen can only be left through login, sign-up or the other
     * buttons.
     */
    @Override
    public void onBackPressed() {
        // Disable back button
    }

    /**
     * Shows the field's clear button and widens its right padding to 30 while it holds text; when
     * emptied it hides the button and leaves the padding to ClearButtonListener.
     */
    private class LoginTextWatcher implements TextWatcher{
        private View view;

        private LoginTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s,int start,int count,int after){

        }

        public void onTextChanged(CharSequence s,int start,int before,int count){
        }

        public void afterTextChanged(Editable s){
            String name = s.toString();

            if(view.getId() == R.id.email){
                Button btnClearEmai = (Button)findViewById(R.id.btnClearEmailId);
                if (name.equals("")) {
                    btnClearEmai.setVisibility(View.GONE);
                }else{
                    btnClearEmai.setVisibility(View.VISIBLE);
                    view.setPadding(5, 0, 30, 0);
                }
            }else if(view.getId() == R.id.password){
                // The clear button is looked up on every change rather than kept in a field.
                Button btnClearPass = (Button)findViewById(R.id.btnClearPass);
                if (name.equals("")) {
                    btnClearPass.setVisibility(View.GONE);
                }else{
                    btnClearPass.setVisibility(View.VISIBLE);
                    view.setPadding(5, 0, 30, 0);
                }
            }
        }
    }

    /**
     * Empties the matching field and resets its padding; setting empty text fires
     * LoginTextWatcher, which hides the clear button.
     */
    private class ClearButtonListener implements View.OnClickListener{
        private View view;

        private ClearButtonListener(View view) {
            this.view = view;
        }

        public void onClick(View v) {
            if (view.getId() == R.id.btnClearEmailId) {
                EditText editTextView = (EditText) findViewById(R.id.email);
                editTextView.setText("");
                editTextView.setPadding(5, 0, 0, 0);
            }else if (view.getId() == R.id.btnClearPass) {
                EditText editTextView = (EditText) findViewById(R.id.password);
                editTextView.setText("");
                editTextView.setPadding(5, 0, 0, 0);
            }
        }

    }

    /**
     * Requests both location permissions together if either one still needs asking, and marks both
     * asked right after the request is sent, before the user answers.
     */
    private void checkForPermission() {

        boolean shouldAskForPermission = false;

        // Check whether these permissions are already granted
        if (PermissionUtils.shouldAskForPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                || PermissionUtils.shouldAskForPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            shouldAskForPermission = true;
        }

        if (shouldAskForPermission) {
            PermissionUtils.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION}, PermissionUtils.LOCATION_PERMISSION_REQUEST_CODE);

            PermissionUtils.markedPermissionAsAsked(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
            PermissionUtils.markedPermissionAsAsked(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return super.onCreatePanelMenu(featureId, menu);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PermissionUtils.LOCATION_PERMISSION_REQUEST_CODE: {
                // Only the first result is checked, which is fine location in the order requested;
                // when granted, location updates start.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LocationService.getInstance(this.context).registerForLocationUpdates();

                } else {
                    Toast.makeText(context, "Location Permission Denied", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

};
