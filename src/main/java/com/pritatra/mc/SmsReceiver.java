/*
 * Listens for incoming SMS broadcasts and relays messages from one fixed sender ID to the rest of
 * the app. Each relay is a broadcast with action "SmsMessage.intent.MAIN" that carries "sender"
 * and "message" extras. Messages from any other sender are ignored.
 */
package com.pritatra.mc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // The "pdus" extra holds one raw PDU per message segment. Each segment is decoded
                // and relayed on its own.
                Object[] pdus = (Object[]) bundle.get("pdus");
                for (int i = 0; i < pdus.length; i++) {
                    SmsMessage smsMsg = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    String sender = smsMsg.getOriginatingAddress();
                    // The pattern is anchored at both ends, so the whole sender address must equal
                    // the ID exactly.
                    if (sender.matches("^RSMS$")){
                        String messageBody = smsMsg.getMessageBody().toString();
                        Intent relayIntent = new Intent("SmsMessage.intent.MAIN").
                                putExtra("sender", sender).
                                putExtra("message", messageBody);
                        context.sendBroadcast(relayIntent);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(getLogPrefix(), e.toString());
        }
    }

    private String getLogPrefix() {
        return "MOC.SmsReceiver";
    }
}
