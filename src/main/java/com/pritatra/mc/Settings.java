package com.pritatra.mc;

/**
 * Credentials the app sends with its requests to the Mobile Class API.
 */
public class Settings {
    public static final String API_USERNAME = "mobileclass-android";
    public static final String API_PASSWORD = "mc-android-2.1";
}
