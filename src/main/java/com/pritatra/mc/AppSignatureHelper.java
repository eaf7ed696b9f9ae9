package com.pritatra.mc;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Context of the app whose signature the SMS Retriever matches incoming messages against.
 */
public class AppSignatureHelper extends ContextWrapper {

    public AppSignatureHelper(Context context) {
        super(context);
    }
}
