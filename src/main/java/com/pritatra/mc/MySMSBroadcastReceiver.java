/*
 * Passes the outcome of an SMS Retriever broadcast to a single listener set by initOTPListener.
 * That listener has to be set before the broadcast arrives, or the broadcast is dropped.
 */
package com.pritatra.mc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives the SMS Retriever broadcast and hands the message, or the time-out, to the listener.
 */
public class MySMSBroadcastReceiver extends BroadcastReceiver {

    private OTPReceiveListener otpReceiveListener;

    public void initOTPListener(OTPReceiveListener receiver) {
        this.otpReceiveListener = receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with another action, or one that arrives before initOTPListener has been
        // called, is ignored.
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || otpReceiveListener == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        // Only SUCCESS and TIMEOUT reach the listener; any other status code does nothing.
        switch (status.getStatusCode()) {
            case CommonStatusCodes.SUCCESS:
                // The whole message text is passed on, so the listener has to pick the code out of
                // it.
                otpReceiveListener.onOTPReceived((String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE));
                break;
            case CommonStatusCodes.TIMEOUT:
                otpReceiveListener.onOTPTimeOut();
                break;
        }
    }

    public interface OTPReceiveListener {

        void onOTPReceived(String otp);

        void onOTPTimeOut();
    }
}
