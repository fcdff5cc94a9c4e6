/*
 * Sends a PDF file to Android's PrintManager and closes once the job ends. onCreate resolves the
 * file from the intent data and picks a job title, then hands the print framework an anonymous
 * PrintDocumentAdapter. The framework calls onLayout to learn the document info, then onWrite to
 * copy the file's bytes to its destination, and finally onFinish, which ends the activity. The
 * activity sets no layout of its own; the system print dialog is all the user sees.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prints the PDF given as intent data (type application/pdf, extra "title") through Android's
 * print framework; closes when the print job is done.
 */
public class PrintDialogActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry a data Uri with a file path; without one, getData() is null and
        // onCreate throws before printing starts.
        final File pdf = new File(getIntent().getData().getPath());
        // With no "title" extra the job is named after the file, so a path ending in report.pdf
        // gives the title "report.pdf".
        final String title = getIntent().getStringExtra("title") != null ? getIntent().getStringExtra("title") : pdf.getName();
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        printManager.print(title, new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback, Bundle extras) {
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                // No page count is given, and the true flag reports the layout as changed, which
                // makes the framework go on to call onWrite.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(pdf.getName())
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                                WriteResultCallback callback) {
                // The whole file is streamed; the print system picks the pages.
                try (InputStream in = new FileInputStream(pdf);
                     OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    byte[] buf = new byte[8192];
                    // read returns -1 at end of file, which ends the copy loop.
                    for (int n; (n = in.read(buf)) > 0; )
                        out.write(buf, 0, n);
                    // All pages are reported as written, whatever range the framework asked for.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (Exception e) {
                    Log.e("PrintDialogActivity", "print failed", e);
                    // Reports the failure to the print framework, which ends the job with the
                    // given message.
                    callback.onWriteFailed(e.toString());
                }
            }

            @Override
            public void onFinish() {
                // onFinish runs once the framework is done with the document, whether printed or
                // cancelled, so the activity closes in both cases.
                finish();
            }
        }, null);
    }
}
