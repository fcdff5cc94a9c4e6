/*
 * Keeps one process-wide progress HUD in a static field and creates, configures and dismisses it
 * only in runnables posted to the main looper, so callers may use it from any thread. Each show
 * overload posts a dismiss before it posts the new HUD, and both go through the same main queue,
 * so the old HUD closes before the next one is built. The overloads differ only in detail text,
 * whether the HUD can be cancelled, and which listener is attached.
 */
package com.valvotec.main;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valvotec.CustomProgressHUD.KProgressHUD;

public class MWProgressHUD {
    /**
     * The HUD currently tracked; it is reset to null once a dismiss runnable closes it, and it is
     * set only inside posted runnables.
     */
    public static KProgressHUD progressHUD;

    public static void showProgressHUD(Context context, String label) {
        try {
            dismiss();
            new Handler(Looper.getMainLooper()).post(() -> {
                progressHUD = KProgressHUD.create(context);
                progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
                progressHUD.setLabel(label);
                progressHUD.setCancellable(false);
                progressHUD.setDimAmount(0.5f);
                progressHUD.show();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showProgressHUD(Context context, String label, String detailLabel, boolean isCancelable) {
        try {
            dismiss();
            new Handler(Looper.getMainLooper()).post(() -> {
                progressHUD = KProgressHUD.create(context, isCancelable);
                progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
                progressHUD.setLabel(label);
                if (!TextUtils.isEmpty(detailLabel))
                    progressHUD.setDetailsLabel(detailLabel);
                progressHUD.setCancellable(isCancelable);
                progressHUD.setDimAmount(0.5f);
                progressHUD.show();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showProgressHUD(Context context, String label, DialogInterface.OnDismissListener onDismissListener) {
        showProgressHUD(context, label);
        // Posted after the creation runnable queued by showProgressHUD, so progressHUD already
        // holds the new HUD when the listener is attached.
        new Handler(Looper.getMainLooper()).post(() -> progressHUD.setOnDismissListener(onDismissListener));
    }

    public static void showProgressHUD(Context context, String label, DialogInterface.OnCancelListener onCancelListener) {
        try {
            dismiss();
            new Handler(Looper.getMainLooper()).post(() -> {
                // Cancellation is enabled exactly when a listener is supplied.
                boolean isCancelable = onCancelListener != null;
                progressHUD = KProgressHUD.create(context, isCancelable);
                progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
                progressHUD.setLabel(label);
                progressHUD.setDimAmount(0.5f);
                progressHUD.setCancellable(onCancelListener);
                progressHUD.show();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Whatever HUD is showing when the delay ends gets closed, even one created after this call.
     */
    public static void scheduleDismiss(int milliSecond) {
        try {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                    progressHUD = null;
                }
            }, milliSecond);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dismiss() {
        try {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                    progressHUD = null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
