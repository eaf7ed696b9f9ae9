package com.pritatra.mc;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/*
This class requests the user allow the application read SMS permissions.
 */

public class CheckandRequestSMSPermissions {

    /**
     * Wraps the READ_SMS check and request for one activity.
     */
    Activity activity; //context

    /**
     * Returned to the activity's onRequestPermissionsResult to identify this request.
     */
    private static final int SMS_PERMISSION_CODE = 123;

    public CheckandRequestSMSPermissions(Activity activity) {
        this.activity = activity;
    }

    public boolean isSmsPermissionGranted() {
        // see if the permission is already been granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_SMS)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Asks for READ_SMS only, and asks every time it is called.
     */
    public void requestReadAndSendSmsPermission() {

        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_SMS);

        //request the permission
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_SMS}, SMS_PERMISSION_CODE);

    }
}
