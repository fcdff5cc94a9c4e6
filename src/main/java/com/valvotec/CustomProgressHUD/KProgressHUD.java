/*
 * Shows a progress overlay in a Dialog that is created up front. The setters either store label
 * text and the dim level or pass cancel settings straight to that dialog. show() builds the view
 * from the stored values only when the dialog isn't already showing, so labels or dim set after
 * show() take effect only after dismiss() and another show().
 */
package com.valvotec.CustomProgressHUD;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvotec.main.R;

/**
 * A modal progress overlay: a rounded box with a spinner, a label and an optional detail label.
 * Every setter returns this HUD so calls can be chained; show() builds the dialog.
 */
public class KProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE
    }

    private final Context mContext;
    private final Dialog mDialog;
    private String mLabel;
    private String mDetailsLabel;
    private float mDimAmount = 0;

    private KProgressHUD(Context context, boolean cancellable) {
        mContext = context;
        mDialog = new Dialog(context);
        // Must come before setContentView, which show() calls later, because Android rejects
        // window features requested after content is added.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCancelable(cancellable);
    }

    public static KProgressHUD create(Context context) {
        // Not cancellable, so the back key leaves it open.
        return new KProgressHUD(context, false);
    }

    /**
     * Creates a HUD that the back key closes only when cancellable is true.
     */
    public static KProgressHUD create(Context context, boolean cancellable) {
        return new KProgressHUD(context, cancellable);
    }

    /**
     * Only the spinning indeterminate style exists, so the style needs no storing.
     */
    public KProgressHUD setStyle(Style style) {
        return this;
    }

    public KProgressHUD setLabel(String label) {
        mLabel = label;
        return this;
    }

    public KProgressHUD setDetailsLabel(String detailsLabel) {
        mDetailsLabel = detailsLabel;
        return this;
    }

    public KProgressHUD setCancellable(boolean isCancellable) {
        mDialog.setCancelable(isCancellable);
        // Clears any cancel listener set by the listener overload, so only the last of the two
        // setCancellable calls holds.
        mDialog.setOnCancelListener(null);
        return this;
    }

    /**
     * A listener makes the HUD cancellable and is told when the user cancels it; null makes it
     * not cancellable.
     */
    public KProgressHUD setCancellable(DialogInterface.OnCancelListener listener) {
        mDialog.setCancelable(listener != null);
        mDialog.setOnCancelListener(listener);
        return this;
    }

    public KProgressHUD setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mDialog.setOnDismissListener(listener);
        return this;
    }

    /**
     * Dims the screen behind the HUD, from 0 (none) to 1 (black).
     */
    public KProgressHUD setDimAmount(float dimAmount) {
        // Out-of-range values are ignored and the last accepted value stays; by default 1.5 leaves
        // 0 in place.
        if (dimAmount >= 0 && dimAmount <= 1) {
            mDimAmount = dimAmount;
        }
        return this;
    }

    public KProgressHUD show() {
        // A second show() while visible changes nothing, so label changes made in between don't
        // appear.
        if (!isShowing()) {
            BackgroundLayout box = new BackgroundLayout(mContext);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            // Gives 20 dp of padding on each side, converted with the display density.
            int padding = (int) Helper.dpToPixel(20, mContext);
            box.setPadding(padding, padding, padding, padding);
            box.setCornerRadius(10);
            box.setBaseColor(mContext.getResources().getColor(R.color.kprogresshud_default_color));
            box.addView(new ProgressBar(mContext));
            // A null label adds no view, so a HUD with no labels shows the spinner alone.
            addText(box, mLabel, 17);
            addText(box, mDetailsLabel, 14);
            mDialog.setContentView(box);
            Window window = mDialog.getWindow();
            if (window != null) {
                // The window's own background is made transparent so that only the rounded box
                // shows.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Dimming is switched on whenever the window exists, and a dim amount of 0 makes
                // it invisible.
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.dimAmount = mDimAmount;
                window.setAttributes(layoutParams);
            }
            mDialog.show();
        }
        return this;
    }

    private void addText(LinearLayout box, String text, float size) {
        if (text != null) {
            TextView textView = new TextView(mContext);
            textView.setText(text);
            textView.setTextColor(Color.WHITE);
            // setTextSize with a single float uses scaled pixels, so 17 and 14 follow the user's
            // font size setting.
            textView.setTextSize(size);
            textView.setGravity(Gravity.CENTER);
            box.addView(textView);
        }
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void dismiss() {
        // Calling dismiss() on a HUD never shown or already closed does nothing.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
