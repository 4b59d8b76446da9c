/*
 * Wraps the AndroidX runtime-permission calls: one checks whether a single permission is held, and
 * the request methods ask the system only when that check fails, so a permission already granted
 * brings up no prompt.
 */
package com.zentanex.krypticnotes.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

// This class handles permission checks.
public class PermissionsHandler {
    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity context, String permission, int REQUEST_CODE) {
        if (!isPermissionGranted(context, permission)) {
            // The request code comes back with the user's answer in the activity's
            // permission-result callback, so callers use distinct codes to tell their requests
            // apart.
            ActivityCompat.requestPermissions(
                    context,
                    new String[]{permission},
                    REQUEST_CODE);
        }
    }

    public static void RequestWRITE_EXTERNAL_STORAGE_PERMISSION(Activity context, int REQUEST_CODE) {
        requestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE);
    }
}
