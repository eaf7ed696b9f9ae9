/*
 * Runs when Firebase refreshes this device's messaging token: it logs the token and, if
 * LocalDatabase holds a customer session, sends the device information through Util.syncDevice.
 * With no session nothing is sent, and any exception is only logged.
 */
package com.pritatra.mc;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class McFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        try {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Log.d(getLogPrefix(), "Refreshed Token=" + refreshedToken);

            LocalDatabase database = new LocalDatabase(getApplicationContext());
            Customer customer = database.getCustomerFromSession();
            if (customer != null) {
                //SYNC Device information
                Util.syncDevice(customer, database.getSystemContent());
            }
        } catch (Exception exception) {
            Log.d(getLogPrefix(), exception.toString());
        }
    }

    private String getLogPrefix() {
        return "MOC.FCM IDService";
    }
}
