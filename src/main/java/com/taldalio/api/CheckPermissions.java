/*
 * Lists the runtime permissions the client may use and decides, one at a time, whether this
 * install needs each one. A permission counts only if the manifest requests it. For some, the
 * Android version or a resource flag must also enable the feature that uses it.
 */
package com.taldalio.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import com.taldalio.login.R;
import com.taldalio.util.Log;

/**
 * The runtime permissions the client uses, and whether this build and device need each one.
 * ClientApp scans them at start and flags one that is needed but not granted.
 */
public class CheckPermissions {
    private static final String TAG = "nubo.CheckPermissions";

    /** Every runtime permission the client asks for somewhere. */
    public static final String[] permissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,   // device and subscriber id (NuboParams)
            Manifest.permission.READ_CONTACTS,      // contacts sync
            Manifest.permission.CAMERA,             // camera forwarding (CameraManager)
            Manifest.permission.RECORD_AUDIO,       // microphone (AudioManager)
    };

    /**
     * A permission is needed when the manifest requests it and the feature that uses it is on:
     * the phone state only below Android 10 (NuboParams reads the ids only there), contacts only
     * with allowSyncContacts, the microphone only with audioSupport.
     */
    public static boolean isPermissionNeeded(Context context, String permission) {
        // The manifest check comes first, so a permission the package does not request is never
        // needed, whatever the flags say. A null context or permission also gives false.
        if (context == null || permission == null || !isRequested(context, permission))
            return false;
        Resources resources = context.getResources();
        // For example, on Android 10 (API 29) this returns false even when the manifest requests
        // the permission.
        if (Manifest.permission.READ_PHONE_STATE.equals(permission))
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
        if (Manifest.permission.READ_CONTACTS.equals(permission))
            return resources.getBoolean(R.bool.allowSyncContacts);
        if (Manifest.permission.RECORD_AUDIO.equals(permission))
            return resources.getBoolean(R.bool.audioSupport);
        // CAMERA, like any other requested permission not tested above, is always needed.
        return true;
    }

    private static boolean isRequested(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest declares no uses-permission at all.
            if (info.requestedPermissions == null)
                return false;
            for (String requested : info.requestedPermissions) {
                if (permission.equals(requested))
                    return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package is not found, the failure is logged and the permission
            // counts as not requested.
            Log.e(TAG, "Package not found: " + context.getPackageName(), e);
        }
        return false;
    }
}
