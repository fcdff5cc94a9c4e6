/*
 * Opens ReportFormatsActivity from the Reports tab's entry row and picks the DDL Basic and DVIR
 * POST Standard formats. It then follows the basic format's preview to ReportPreviewActivity,
 * which must show the ddl_basic drawable. A fresh Reports tab must show the chosen names in its
 * subtitles, and the DVIR report screen must show them in its title, so the choice outlives the
 * activities that made it.
 */
package com.valvotec.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Formats chosen on ReportFormatsActivity drive the Reports tab and the report; a preview shows its picture. */
@RunWith(RobolectricTestRunner.class)
public class ReportFormatsTest {
    @Rule
    public final Backend server = Backend.create();
    Context context;

    @Before
    public void setUp() throws Exception {
        context = AppStart.process(server.getBaseUrl());
        ReportsSupport.addDriver(context, "Jane Roadie");
    }

    @Test
    public void chosenFormatsShowOnTheTabAndInTheReport() {
        Intent toReports = new Intent(context, MainFragmentActivity.class).putExtra("more", "reports");
        MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class, toReports).setup().get();
        host.findViewById(R.id.entry).performClick();
        Intent toFormats = shadowOf(host).getNextStartedActivity();
        ReportFormatsActivity formats = Robolectric.buildActivity(ReportFormatsActivity.class, toFormats).setup().get();
        // Tapping a format view selects it, and no save button is tapped, so the choice is stored
        // on the tap itself.
        formats.findViewById(R.id.DDLBasic_view).performClick();
        formats.findViewById(R.id.DVIRPOSTStandard_view).performClick();

        // the basic format's preview button
        ((ViewGroup) formats.findViewById(R.id.DDLBasic_view)).findViewWithTag("basic").performClick();
        // The preview intent carries the button's tag, "basic", as Image_id.
        Intent toPreview = shadowOf(formats).getNextStartedActivity();
        assertEquals("basic", toPreview.getStringExtra("Image_id"));
        ReportPreviewActivity preview = Robolectric.buildActivity(ReportPreviewActivity.class, toPreview).setup().get();
        ImageView image = preview.findViewById(R.id.imageView);
        // The drawable is compared by the resource id it was created from, not by its pixels.
        assertEquals(R.drawable.ddl_basic, shadowOf(image.getDrawable()).getCreatedFromResId());

        ActivityController<MainFragmentActivity> again = Robolectric.buildActivity(MainFragmentActivity.class, toReports).setup();
        // The tab's DVIR subtitle and the report title below spell the same format differently,
        // and each string is matched exactly.
        assertEquals("DDL Basic", ((TextView) again.get().findViewById(R.id.subtitle)).getText().toString());
        assertEquals("DVIR PRE and POST Standard", ((TextView) again.get().findViewById(R.id.dvirsubtitle)).getText().toString());
        Intent toType = new Intent(context, ReportsTypeActivity.class).putExtra("name", "DVIR");
        ReportsTypeActivity type = Robolectric.buildActivity(ReportsTypeActivity.class, toType).setup().get();
        assertEquals("DVIR PRE POST Standard", ((TextView) type.findViewById(R.id.reportTitle)).getText().toString());
    }
}
