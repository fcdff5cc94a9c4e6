/*
 * Wraps Android runtime permission calls so that devices below API 23 treat every permission as
 * granted and are never prompted. A per-permission asked flag, kept in default shared preferences,
 * tells a first request apart from a later one. Callers mark a permission as asked after
 * requesting it, and shouldAskForPermission combines that flag with the system's rationale hint.
 */
package com.valvotec.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

public class PermissionUtils {

    /**
     * Request codes passed to requestPermissions and returned with the result, so each one
     * identifies which request answered.
     */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 101;
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 102;
    public static final int READ_CONTACTS_PERMISSION_REQUEST_CODE = 103;
    public static final int STORAGE_PERMISSION_REQUEST_CODE = 104;
    public static final int PHONE_NUMBER_PERMISSION_REQUEST_CODE = 105;

    /**
     * True on API 23 and above, because LOLLIPOP_MR1 is API 22.
     */
    public static boolean useRunTimePermissions() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean hasPermission(Activity activity, String permission) {
        if (useRunTimePermissions()) {
            return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    public static void requestPermissions(Activity activity, String [] permissions, int requestCode) {
        if (useRunTimePermissions()) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    public static boolean shouldShowRational(Activity activity, String permission) {
        if (useRunTimePermissions()) {
            return activity.shouldShowRequestPermissionRationale(permission);
        } else {
            return false;
        }
    }

    /**
     * True when not granted and either never marked as asked or the system says a rationale should
     * be shown; once marked with no rationale, it returns false.
     */
    public static boolean shouldAskForPermission(Activity activity, String permission) {
        if (useRunTimePermissions()) {
            return
                !hasPermission(activity, permission) &&
                    (
                        !hasAskedForPermission(activity, permission) || shouldShowRational(activity, permission)
                    );
        } else {
            return false;
        }
    }

    /**
     * Unlike shouldAskForPermission, ignores the asked flag: true only when not granted and a
     * rationale should be shown.
     */
    public static boolean askForPermission(Activity activity, String permission) {
        if (useRunTimePermissions()) {
            return
                !hasPermission(activity, permission) &&
                    shouldShowRational(activity, permission) ;
        } else {
            return false;
        }
    }

    /**
     * Opens the system details screen for this app through a package URI built from the activity's
     * package name.
     */
    public static void goToAppSettings(Activity activity) {
        final String SCHEME = "package";

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts(SCHEME, activity.getPackageName(), null));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * The permission string itself is the preference key, and a permission never marked reads as
     * false.
     */
    public static boolean hasAskedForPermission(Activity activity, String permission) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(permission, false);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    public static void markedPermissionAsAsked(Activity activity, String permission) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(permission, true).apply();
    }

    /**
     * Stores false rather than removing the key; hasAskedForPermission reads both cases the same
     * way.
     */
    public static void removeMarkedPermissionAsAsked(Activity activity, String permission) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(permission, false).apply();
    }
}
