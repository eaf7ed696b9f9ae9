/*
 * Creates one authenticator when the service starts and returns its binder to every client that
 * binds, which lets the system reach it.
 */
package com.pritatra.mc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class SyncAuthenticatorService extends Service {
    private SyncAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new SyncAuthenticator(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

}
