/*
 * Provides static d, e, i, v and w logging methods shaped like android.util.Log. Every body is
 * empty, so nothing passed to them is recorded.
 */
package com.pritatra.mc;

public class Log {

    static final boolean LOG = false;

    public static void d(String tag, String msg){
    }

    public static void e(String tag, String msg){
    }

    public static void i(String tag, String msg){
    }

    public static void v(String tag, String msg){
    }

    public static void w(String tag, String msg){
    }

}
