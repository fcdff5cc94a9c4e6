/*
 * Creates a DDL report, opens its PDF viewer and checks the viewer's two actions. Print must start
 * PrintDialogActivity with the same PDF file as typed data and the viewer's title. Send must wrap
 * an ACTION_SEND_MULTIPLE mail in a chooser, attaching a content Uri from the app's FileProvider
 * authority, and then close the viewer. setUp gives the report a driver and one On Duty status so
 * there is content to print.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.valvotec.util.Common;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

/** The generated report is printed (PrintDialogActivity) and mailed (chooser with the FileProvider Uri). */
@RunWith(RobolectricTestRunner.class)
public class ReportViewTest {
    @Rule
    public final Backend server = Backend.create();
    Context context;

    @Before
    public void setUp() throws Exception {
        context = AppStart.process(server.getBaseUrl());
        ReportsSupport.addDriver(context, "Jane Roadie");
        ReportsSupport.addStatus(context, "On Duty", "1200");
    }

    @Test
    public void reportIsPrintedAndMailed() {
        Intent toType = new Intent(context, ReportsTypeActivity.class).putExtra("name", "DDL");
        ReportsTypeActivity type = Robolectric.buildActivity(ReportsTypeActivity.class, toType).setup().get();
        ReportsSupport.byText(type.getWindow().getDecorView(), "Create Report").performClick();
        Intent toPdf = shadowOf(type).getNextStartedActivity();
        // The sdpath extra is the title that both the print dialog and the mail subject are
        // expected to reuse.
        String title = toPdf.getStringExtra("sdpath");
        PDFViewActivity viewer = Robolectric.buildActivity(PDFViewActivity.class, toPdf).setup().get();

        viewer.findViewById(R.id.printReport).performClick();
        Intent toPrint = shadowOf(viewer).getNextStartedActivity();
        assertEquals(PrintDialogActivity.class.getName(), toPrint.getComponent().getClassName());
        assertEquals("application/pdf", toPrint.getType());
        // The print intent's data path must equal the uriPath extra, meaning the same file the
        // viewer opened.
        assertEquals(toPdf.getStringExtra("uriPath"), toPrint.getData().getPath());
        assertEquals(title, toPrint.getStringExtra("title"));
        PrintDialogActivity print = Robolectric.buildActivity(PrintDialogActivity.class, toPrint).setup().get();
        assertTrue(print.getSystemService(android.print.PrintManager.class) != null);

        viewer.findViewById(R.id.sendReport).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(title, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Common.BCC_EMAILID must be the first BCC entry.
        assertEquals(Common.BCC_EMAILID, mail.getStringArrayExtra(Intent.EXTRA_BCC)[0]);
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The attachment is a content Uri, not a file Uri; it is shared through the app's
        // FileProvider authority.
        assertEquals("content", streams.get(0).getScheme());
        assertEquals("com.valvotec.auto_ifta.provider", streams.get(0).getAuthority());
        // Six seconds of looper time let the viewer's delayed finish run after sending, so that
        // isFinishing is true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue("viewer stays open after mailing", viewer.isFinishing());
    }
}
