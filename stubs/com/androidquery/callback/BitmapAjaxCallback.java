// Stands in for com.androidquery.callback.BitmapAjaxCallback (AQuery, not served). Nothing in the
// app loads bitmaps through AQuery, so the stand-in holds no bitmap cache and clearing it has
// nothing to remove.
package com.androidquery.callback;

public class BitmapAjaxCallback {
    public static void clearCache() {
    }
}
