package com.pritatra.mc;

/**
 * Used to notify subscribers of recently received sms message
 */

public interface SmsListener {
    /**
     * Called with the body text of a received message.
     */
    void messageReceived(String messageText);
}
