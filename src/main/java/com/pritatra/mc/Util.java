/*
 * Static helpers for the app: time parsing and formatting, a connectivity check, JSON builders for
 * device details and API credentials, a device report POSTed to the server, small result objects
 * for async tasks, phone number normalising, and user-facing subscription and offline messages.
 * syncDevice joins getApiRequestInfo, getDeviceInfo and the Firebase registration token into one
 * request body. The message helpers pick their wording from DeviceIsOnline, so they need a
 * Context.
 */
package com.pritatra.mc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Util {

    /**
     * Returns seconds since the epoch, with milliseconds cut off, parsed in the device's default
     * time zone. Unparseable text gives 0.
     */
    public static long stringToTime(String timeInString){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try{
            return (dateFormat.parse(timeInString).getTime())/1000;
        }catch(ParseException e){
            return 0;
        }
    }

    /**
     * Uses the same pattern and the same time zone as stringToTime, so its output parses back with
     * that method.
     */
    public static String getCurrentTimestamp(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(new Date());
    }

    public static void debug(String text){
    }

    public static void printException(Exception e){
    }


    /**
     * True only when there is an active network and it reports itself connected. The call needs
     * the ACCESS_NETWORK_STATE permission.
     */
    public static boolean DeviceIsOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Returns null if any put fails. A null value passed to JSONObject.put removes the key instead
     * of storing it.
     */
    public static JSONObject getDeviceInfo(){
        try {
            JSONObject info = new JSONObject();
            info.put("id", Build.ID);
            info.put("serial", Build.SERIAL);
            info.put("model", Build.MODEL);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("brand", Build.BRAND);
            info.put("version", Build.VERSION.RELEASE);
            info.put("product", Build.PRODUCT);
            info.put("type", Build.TYPE);
            info.put("user", Build.USER);
            info.put("hardware", Build.HARDWARE);
            info.put("device", Build.DEVICE);
            info.put("display", Build.DISPLAY);
            return info;
        }catch(Exception e){
            Log.d(getLogPrefix(), e.toString());
            return null;
        }
    }

    /**
     * A null customer throws inside the try, so the method returns null. syncDevice then fails on
     * its first put and logs the error.
     */
    public static JSONObject getApiRequestInfo(Customer customer){
        try {
            JSONObject authInfo = new JSONObject();
            authInfo.put("msisdn", customer.getPhoneNumber());
            authInfo.put("username", Settings.API_USERNAME);
            authInfo.put("password", Settings.API_PASSWORD);
            return authInfo;
        }catch(Exception e){
            Log.d(getLogPrefix(), e.toString());
            return null;
        }
    }

    public static void syncDevice(Customer customer, JSONArray contents){
        try {
            JSONObject postData = getApiRequestInfo(customer);
            // If no token has been issued yet and this returns null, the "registrationToken" key
            // is left out of the body.
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            postData.put("api", "syncdevice");
            postData.put("type", "ANDROID");
            postData.put("registrationToken", refreshedToken);
            postData.put("properties", Util.getDeviceInfo());
            // The version code and name are sent as fixed literals, not read from the installed
            // package.
            postData.put("versionCode", 12);
            postData.put("versionName", "2.1");
            // The "content" key is sent only when contents is non-null.
            if(contents != null){
                postData.put("content", contents);
            }
            Log.d(getLogPrefix(), "Reporting Device Info to https://learning-service.example/api/app/ ..");
            URL url = new URL("https://learning-service.example/api/app/");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The read timeout is 30 seconds and the connect timeout is 20 seconds, given in
            // milliseconds.
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            OutputStream outputStream = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(postData.toString());
            writer.flush();
            writer.close();
            outputStream.close();
            // getResponseCode sends the request and waits for the reply. The response body is
            // never read, and only codes other than 200 are logged.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(getLogPrefix(), "Device Info Reporting HTTP Response Code = "+responseCode);
            }
        }catch(Exception e){
            Log.d(getLogPrefix(), "Device Info Reporting Error: "+e.toString());
        }
    }


    /**
     * Wraps the message under "message" and returns null only if JSON building fails.
     */
    public static JSONObject asyncTaskResult(String message){
        try{
            JSONObject result = new JSONObject();
            result.put("message", message);
            return result;
        }catch (Exception e) {
            Log.e(getLogPrefix(), e.toString());
            return null;
        }
    }

    /**
     * Same as the one-argument form, with a "title" key added.
     */
    public static JSONObject asyncTaskResult(String title, String message){
        try{
            JSONObject result = new JSONObject();
            result.put("title", title);
            result.put("message", message);
            return result;
        }catch (Exception e) {
            Log.e(getLogPrefix(), e.toString());
            return null;
        }
    }

    /**
     * The offline wording also asks the user to turn on data before subscribing.
     */
    public static String NotSubscribedMessage(Context context){
        if(DeviceIsOnline(context)){
            return "You are not subscribed. Please subscribe to continue";
        }
        return "You are not subscribed. Please turn on Internet / Data and subscribe to continue";
    }

    public static String NotSubscribedTitle(){
        return "Subscribe to Continue";
    }

    public static String TurnDeviceOnlineNotice(){
        return "Please turn on Internet / Data to continue";
    }

    public static String TurnDeviceOnlineTitle(){
        return "You are Offline";
    }

    /**
     * For code "256": "0772123456" has all its leading zeros removed and becomes "256772123456",
     * and "256772123456" loses its prefix and gets it back unchanged. For any other code the input
     * is appended as is, so "0772" with code "254" gives "2540772".
     */
    public static String getPhoneFromInput(String countryCode, String input) {
        String phone;

        switch (countryCode) {
            case "256":
                if (input.startsWith("256")) {
                    phone = input.replaceFirst("^256", "");
                } else if (input.startsWith("0")) {
                    phone = input.replaceFirst("^0+", "");
                } else {
                    phone = input;
                }
                break;
            default:
                phone = input;
        }
        return countryCode + phone;
    }

    /**
     * Chooses between the online and offline wording in the same way as NotSubscribedMessage.
     */
    public static String SubscriptionExpiredMessage(Context context){
        if(DeviceIsOnline(context)){
            return "Your subscription is expired. Please subscribe to continue";
        }
        return "Your subscription is expired. Please turn on Internet / Data and subscribe to continue";
    }


    /**
     * Same online and offline pattern, for services that need a subscription.
     */
    public static String SubscriptionRequiredMessage(Context context){
        if(DeviceIsOnline(context)){
            return "Access to this service requires subscription. Please subscribe to continue";
        }
        return "Access to this service requires subscription. Please turn on Internet / Data and subscribe to continue";
    }

    private static String getLogPrefix(){
        return "MOC.Util";
    }



}
