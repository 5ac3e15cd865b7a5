/*
 * Static helpers shared by activities: a handle on the most recent toast so it can be cancelled,
 * the extension and folder name used for tape files, the external storage root, and a storage
 * write permission check that requests the permission whenever it is missing.
 */
package com.zenvavo.josephine.activities;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Utility extends ActivityCompat {
    /**
     * Only the latest toast is kept, so HideToast cannot cancel one that an earlier ToastMessage
     * call showed.
     */
    static Toast lastToast;

    public static void HideToast() {
        if (lastToast != null)
            lastToast.cancel();
    }

    public static void ToastMessage(Activity activity, String message) {
        lastToast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
        lastToast.show();
    }

    public static String getFileFormatExt() {
        return ".html";
    }

    public static String getRootFolder() {
        // get our root folder
        return Environment.getExternalStorageDirectory().toString();
    }

    public static String getTapeFolder() {
        return "PTP";
    }

    /**
     * Returns false and starts the system request with request code 1 while permission is missing.
     * The answer arrives later through the activity's permission result callback, so callers must
     * check again. commit writes the flag synchronously.
     */
    public static boolean isStoragePermissionGranted(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean askedOnce = prefs.getBoolean("askedStoragePermission", false);
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("askedWritePermission", true);
            edit.commit();
            return false;
        } else {
            return true;
        }
    }

}
