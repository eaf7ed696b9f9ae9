/*
 * A started service that handles one intent per start. The UPGRADE action cancels the notification
 * whose id came with the intent and opens the app's store page. Every start ends by stopping the
 * service for that start id.
 */
package com.pritatra.mc;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

/**
 * Runs the action of a notification button. UPGRADE dismisses the upgrade notification and opens
 * the app's store page.
 */
public class NotificationService extends Service {
    public static final String EXTRA_NOTIFICATION_ID = "com.pritatra.mc.NOTIFICATION_ID";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action, or a null intent, only stops the service.
        if (intent != null && "UPGRADE".equals(intent.getAction())) {
            upgrade(intent);
        }
        // stopSelf(startId) does not stop the service if a later start is still pending, and
        // START_NOT_STICKY keeps the system from restarting it after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void upgrade(Intent intent) {
        if (intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
            // The id travels as a string extra and is parsed here: "42" cancels notification 42,
            // while a non-numeric string throws NumberFormatException.
            int notificationId = Integer.parseInt(intent.getStringExtra(EXTRA_NOTIFICATION_ID));
            Log.d(getLogPrefix(), "Dismissing notification with ID " + notificationId);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        // NEW_TASK is needed because a Service is not an activity context.
        storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(storeIntent);
    }

    private String getLogPrefix() {
        return "MOC.NotificationService";
    }
}
