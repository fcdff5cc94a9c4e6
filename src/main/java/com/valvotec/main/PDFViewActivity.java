/*
 * Displays a PDF report whose file path arrives in the launching intent, and offers back, print
 * and e-mail actions on it. onCreate inflates the layout and creates the dialog builder, then
 * createUI binds the buttons, wires their listeners, loads the "uriPath" file into the PDF view
 * and, when the "OdometerNotInLimit" extra is true, raises a warning dialog. Print and e-mail both
 * read the intent's data Uri, while the "sdpath" extra supplies the print title and the mail
 * subject. onStart and onStop keep a shared visibility counter in step with this screen.
 */
package com.valvotec.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.valvotec.util.Common;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows a generated PDF report and lets the user print or e-mail it.
 */
public class PDFViewActivity extends Activity {

    /**
     * Bound by makeButtonsView; they stay null until it runs, so their listeners can only be set
     * after that call.
     */
    private Button printReport, sendReport, back;
    /**
     * Created in onCreate before createUI, because both the load-failure dialog and the odometer
     * warning are built from it.
     */
    private AlertDialog.Builder mAlertBuilder;

    private PDFView pdfView;

    @Override
    public void onStart() {
        super.onStart();
        Log.d("onStart ", "called");
        // Paired with the decrement in onStop, so the shared counter rises by one while this
        // screen is started and drops back when it stops.
        GlobalData.appvisibility += 1;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("onstop", "called");
        GlobalData.appvisibility -= 1;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before createUI, which looks up its views in this layout.
        setContentView(R.layout.buttons);
		
        mAlertBuilder = new AlertDialog.Builder(this);
        createUI(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void createUI(Bundle savedInstanceState) {
        makeButtonsView();
        pdfView = (PDFView)findViewById(R.id.docViewLayout);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CLEAR_TOP removes activities above an existing main activity, and the "more"
                // extra set to "reports" tells it which section to show; finish then removes this
                // viewer.
                Intent intentverires = new Intent(PDFViewActivity.this, MainFragmentActivity.class);
                intentverires.putExtra("more", "reports");
                intentverires
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentverires);
                finish();
            }
        });
        printReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intentprintdislog = new Intent(PDFViewActivity.this,
                        PrintDialogActivity.class);
                // Decodes the data Uri's encoded path and wraps it again as a file Uri, so a path
                // holding %20 becomes a real space before the File is built.
                Uri printpath = Uri.fromFile(new File(Uri.decode(getIntent().getData().getEncodedPath())));
                intentprintdislog.setDataAndType(printpath,
                        "application/pdf");//Using the intent to transfer the var to the Next Page
                intentprintdislog.putExtra("title", getIntent().getStringExtra("sdpath"));
                startActivity(intentprintdislog);
            }
        });
        sendReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                emailSignedReport();
            }
        });
        //initialise view
        try {

            // A missing extras bundle or path throws here and lands in the catch below, as does
            // any failure while the view is set up.
            String filePath = getIntent().getExtras().getString("uriPath");
            pdfView.fromFile( new File(filePath))
                    .enableSwipe(true) // allows to block changing pages using swipe
                    .swipeHorizontal(false)
                    .enableDoubletap(true)
                    .defaultPage(0)
                    .enableAnnotationRendering(false)
                    .password(null)
                    .scrollHandle(null)
                    .spacing(0) // in dp
                    .autoSpacing(false) // add dynamic spacing to fit each page on its own on the screen
                    .enableAntialiasing(true) // improve rendering a little bit on low-res screens
                    .pageFitPolicy(FitPolicy.BOTH)
                    .pageSnap(true) // snap pages to screen boundaries
                    .pageFling(false) // make a fling change only a single page like ViewPager
                    .nightMode(false) // toggle night mode
                    .load();


        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog m_AlertDialog = mAlertBuilder.create();
            m_AlertDialog.setTitle(R.string.open_failed);
            // Dismissing closes the viewer, since there is no report to show.
            m_AlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Dismiss",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            m_AlertDialog.show();
            // Leaves createUI early, so the odometer warning never appears over a report that
            // failed to open.
            return;

        }
        // Defaults to false, so callers that omit the extra get no warning.
        boolean isOdometerNotInLimit = getIntent().getBooleanExtra("OdometerNotInLimit",false);
        if(isOdometerNotInLimit)
        {
            AlertDialog m_AlertDialog = mAlertBuilder.create();
            m_AlertDialog.setTitle("Alert");
            m_AlertDialog.setMessage("There are issues with your Total Distance Traveled \n values on your report.");
            m_AlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Show me How to Fix",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Replaces this viewer with the odometer help section of the main
                            // activity.
                            Intent fixIt = new Intent(PDFViewActivity.this,MainFragmentActivity.class);
                            fixIt.putExtra("more", "OdometerHelp");
                            fixIt.putExtra("OdoHelpKey", "2.26");
                            fixIt.putExtra("OdoHelpTitle", "Odometer Troubleshooting Process");
                            // Forwards the data Uri and both path extras so the same report can be
                            // reopened after the help screen.
                            fixIt.setData(getIntent().getData());
                            fixIt.putExtra("uriPath", getIntent().getStringExtra("uriPath"));
                            fixIt.putExtra("sdpath", getIntent().getStringExtra("sdpath"));
                            fixIt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(fixIt);
                            finish();

                        }
                    });
            m_AlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Continue",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only closes the warning; the report stays on screen.
                            dialog.cancel();
                        }
                    });
            m_AlertDialog.show();
        }
    }
    /**
     * Builds a send-multiple intent holding one content Uri for the report, with the "sdpath"
     * extra as subject and a fixed BCC address, opens an app chooser, and closes this activity
     * five seconds later.
     */
    public void emailSignedReport() {

        ArrayList<Uri> uris = new ArrayList<Uri>();
        //convert from paths to Android friendly Parcelable Uri's
        Uri undigestedpath = getIntent().getData();
        String undigestedpath1 = Uri.decode(undigestedpath.getEncodedPath());
        Log.d("sdcard path", undigestedpath1);
        String sdcardpath = getIntent().getStringExtra("sdpath");
        // FileProvider turns the file into a content Uri that the receiving app can read; it
        // throws IllegalArgumentException if the file lies outside the paths configured for this
        // authority.
        Uri discrep = FileProvider.getUriForFile(PDFViewActivity.this,
                "com.valvotec.auto_ifta.provider",
                new File(undigestedpath1));
        uris.add(discrep);

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        //put the uris into the intent
        intent.putExtra(Intent.EXTRA_SUBJECT, sdcardpath);
        intent.putExtra(Intent.EXTRA_BCC,new String[]{Common.BCC_EMAILID});
        intent.setType("plain/text");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(Intent.createChooser(intent, "Choose an Email client :"));

        // When reached from the send button this Handler is bound to the main thread, so the
        // delayed finish runs on the UI thread 5000 ms after the chooser starts, whatever the user
        // has done in it by then.
        final Handler handler = new Handler();
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                // close the viewer after the chooser has been shown
                finish();

            }
        }, 5000);
    }
    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    /**
     * Binds the report buttons from the layout.
     */
    void makeButtonsView() {
        printReport = (Button) findViewById(R.id.printReport);
        sendReport = (Button) findViewById(R.id.sendReport);
        back = (Button) findViewById(R.id.backfromreport);

    }

    /**
     * Reads a string from the private "IDDLPref" preferences file, returning defStr when the key
     * is absent.
     */
    public String getSetting(String key, String defStr) {
        SharedPreferences prefs = getSharedPreferences("IDDLPref",
                Context.MODE_PRIVATE);
        String setting = prefs.getString(key, defStr);

        return setting;
    }

}
