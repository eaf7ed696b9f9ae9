/*
 * The startup screen decides where the user goes next. StartUp runs in the background. It reads
 * the cached dashboard and the customer stored in the session, and when online it subscribes to
 * push messages, syncs the device, then posts to the settings service. A good reply is saved in
 * order: dashboard, then profile, then content-version checks. An error is recorded only when no
 * cached dashboard exists, so a cached install still starts after network or server failures.
 * onPostExecute then sends the user to the error, welcome, update or dashboard screen; the
 * customer field is shared between the task and launchDashboardActivity.
 */
package com.pritatra.mc;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {
    /**
     * These keys, with the page title and button label below, are filled in by launchErrorActivity
     * for ErrorActivity.
     */
    public static final String EXTRA_ERROR_TITLE = "com.pritatra.mc.ERROR_TITLE";
    public static final String EXTRA_ERROR_MESSAGE = "com.pritatra.mc.ERROR_MESSAGE";
    public static final String EXTRA_NEXT_ACTIVITY = "com.pritatra.mc.NEXT_ACTIVITY";
    public static final String EXTRA_PAGE_TITLE = "com.pritatra.mc.PAGE_TITLE";
    public static final String EXTRA_BUTTON_LABEL = "com.pritatra.mc.BUTTON_LABEL";
    public static final String EXTRA_PHONE_NUMBER = "com.pritatra.mc.PHONE_NUMBER";
    /**
     * Carries the pending content list as a JSON string to UpdateActivity.
     */
    public static final String EXTRA_UPDATE_JSON = "com.pritatra.mc.UPDATES";

    /**
     * Created in onCreate before the task starts, and used from the background thread by StartUp.
     */
    private LocalDatabase database;
    /**
     * Written on the background thread in doInBackground, then set again from the result map in
     * onPostExecute.
     */
    private Customer customer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customer = null;
        database = new LocalDatabase(getApplicationContext());
        setWelcomePageStyle();
        setContentView(R.layout.activity_start);
        // The task is started only after the database exists, so doInBackground never sees it
        // unset.
        new StartUp().execute();
    }

    private void setWelcomePageStyle(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorAppTheme));

            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorAppThemeDark));
        }
    }

    /**
     * If no stored profile matches, a full profile is created; otherwise only the subscription
     * part is updated.
     */
    private void updateCustomerProfile(JSONObject profile) throws JSONException {
        if (database.getCustomerProfile(profile, false) == null){
            database.createCustomerProfile(profile);
        } else {
            database.updateCustomerSubscription(profile);
        }
    }

    /**
     * A content code not yet stored is inserted and scheduled. A stored code is scheduled only
     * when the server version is strictly higher: stored 3 and server 4 schedules; 3 and 3, or 3
     * and 2, do nothing. A missing "code" or "version" throws to the caller, and items processed
     * before that stay stored.
     */
    private void updateContent(JSONArray contentList) throws JSONException{
        for (int i=0; i < contentList.length(); i++) {
            JSONObject content = contentList.getJSONObject(i);
            String code = content.getString("code");
            JSONObject existingContent = database.getContentFromCode(content.getString("code"));
            if (existingContent == null){
                database.createContentEntry(content);
                database.scheduleContentUpdate(content);
                continue;
            }
            int existingVersion = existingContent.getInt("version");
            int latestVersion = content.getInt("version");
            if (latestVersion > existingVersion){
                Log.d(getLogPrefix(), code + " Latest version " + latestVersion + " > " + existingVersion);
                database.scheduleContentUpdate(content);
            }
        }
    }

    private String getLogPrefix(){
        return "MOC.Startup";
    }

    public void launchWelcomeActivity(){
        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
    }

    /**
     * Requires a non-null customer; onPostExecute calls this only after checking that.
     */
    public void launchDashboardActivity(){
        try {
            JSONArray contentForUpdate = database.getContentForUpdate();
            // A non-null list of pending updates takes priority: the user sees UpdateActivity
            // before the dashboard.
            if (contentForUpdate != null) {
                Log.d(getLogPrefix(), "Got " + contentForUpdate.length() + " pending content updates. Launching update activity ..");
                Intent intent = new Intent(this, UpdateActivity.class);
                intent.putExtra(EXTRA_PHONE_NUMBER, customer.getPhoneNumber());
                intent.putExtra(EXTRA_UPDATE_JSON, contentForUpdate.toString());
                startActivity(intent);
                return;
            }
        } catch (Exception e) {
            Log.d(getLogPrefix(), e.toString());
            // On failure the exception text is shown and no screen is started, so the startup
            // screen stays visible.
            Toast.makeText(this, (e.toString()), Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.putExtra(EXTRA_PHONE_NUMBER, customer.getPhoneNumber());
        startActivity(intent);
    }

    /**
     * The fixed "Start" next-activity value and the "Try Again" label go to ErrorActivity along
     * with the message.
     */
    private void launchErrorActivity(String errorTitle, String errorMessage) {
        Intent intent = new Intent(this, ErrorActivity.class);
        intent.putExtra(EXTRA_PAGE_TITLE, "Mobile Class");
        intent.putExtra(EXTRA_ERROR_TITLE, errorTitle);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_NEXT_ACTIVITY, "Start");
        intent.putExtra(EXTRA_BUTTON_LABEL, "Try Again");
        startActivity(intent);
    }

    /**
     * The result map always holds "customer", which may be null, and holds "error" only when
     * startup must stop.
     */
    private class StartUp extends AsyncTask<Void, String, Map>{

        @Override
        protected Map doInBackground(Void... params) {
            // onProgressUpdate is empty, so this has no visible effect.
            publishProgress("Starting up ..");
            Dashboard dashboard = null;
            try {
                // If reading the cache fails, dashboard stays null, and every later failure then
                // becomes a startup error.
                dashboard = database.getSystemDashboard();
            } catch (Exception e){}
            Map responseMap = new HashMap<>();
            customer = database.getCustomerFromSession();
            // With no session, the map holds a null customer and onPostExecute opens Welcome.
            if (customer == null) {
                Log.d(getLogPrefix(),"Session not present in database ..");
                responseMap.put("customer", customer);
                return responseMap;
            }

            responseMap.put("customer", customer);
            // When offline, no error is recorded even without a cached dashboard; startup goes on
            // with stored data.
            if (!Util.DeviceIsOnline(getApplicationContext())){
                Log.d(getLogPrefix(), "Device offline. Will use existing cached information ..");
                return responseMap;
            }

            Log.d(getLogPrefix(), "Subscribing to Firebase Cloud Messaging ..");
            FirebaseMessaging.getInstance().subscribeToTopic("default");

            try {
                JSONArray content = database.getSystemContent();
                // Failures here are ignored, so syncing is never needed for startup to finish.
                Util.syncDevice(customer, content);
            } catch (Exception e){}

            String responseString = "";
            try {
                JSONObject payload = new JSONObject();
                payload.put("msisdn", customer.getPhoneNumber());
                // The single-quoted list parses into three setting names: dashboard, content and
                // profile, which match the reply keys read below.
                payload.put("settings", new JSONArray("['dashboard','content','profile']"));
                payload.put("username", Settings.API_USERNAME);
                payload.put("password", Settings.API_PASSWORD);
                String payloadString = payload.toString();
                Log.d(getLogPrefix(), "Fetching startup info from https://education.example/api/android/settings/ ..");
                URL url = new URL("https://education.example/api/android/settings/");
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setReadTimeout(30000);
                httpURLConnection.setConnectTimeout(20000);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);

                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(payloadString);

                writer.flush();
                writer.close();
                os.close();
                int responseCode = httpURLConnection.getResponseCode();
                // A non-200 reply is fatal only when no cached dashboard exists; otherwise the
                // cached data is used.
                if (responseCode != HttpURLConnection.HTTP_OK) { // != 200 (Success Response)
                    Log.e(getLogPrefix(), "HTTP Response Code = " + responseCode);
                    if (dashboard == null) {
                        responseMap.put("error", "Unexpected response from System. Please try again");
                    }
                    return responseMap;
                }
                else { // HTTP_OK
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream()));
                    // Only the first line is read; an empty body leaves this null, which the next
                    // check catches.
                    responseString = reader.readLine();
                    reader.close();
                }
            } catch (Exception e) {
                Log.e(getLogPrefix(), e.toString());
                if (dashboard == null) {
                    responseMap.put("error", "Network Error. Please try again");
                }
                return responseMap;
            }

            // A null or non-object reply is rejected before JSON parsing.
            if (responseString == null || !responseString.startsWith("{")) {
                if (dashboard == null) {
                    responseMap.put("error", "Unexpected response from system");
                }
                return responseMap;
            }

            // Process returned json from server
            try {
                JSONObject jsonResult = new JSONObject(responseString);
                // A missing or non-boolean "error" throws and is handled as a processing error.
                boolean error = jsonResult.getBoolean("error");
                if (error) {
                    String message = jsonResult.getString("message");
                    Log.e(getLogPrefix(), "Error Response -- " + message);
                    if (dashboard == null) {
                        responseMap.put("error", message);
                    }
                    return responseMap;
                }
                JSONArray menu = jsonResult.getJSONArray("dashboard");
                Log.d(getLogPrefix(), "Saving dashboard configuration .. ");
                // When saving fails, the profile and content steps are skipped.
                if (!database.saveDashboard(menu)) {
                    if (dashboard == null) {
                        responseMap.put("error", "Error processing dashboard information");
                    }
                    return responseMap;
                }

                JSONObject profile = jsonResult.getJSONObject("profile");
                Log.d(getLogPrefix(), "Updating customer profile -- " + profile);
                // At this point the dashboard is already saved, so a failure from here on still
                // leaves it stored.
                updateCustomerProfile(profile);

                // Get content, check if is newer than existing version and schedule update
                JSONArray content = jsonResult.getJSONArray("content");
                Log.d(getLogPrefix(), "Updating content .. ");
                updateContent(content);
            } catch (Exception e){
                Log.e(getLogPrefix(), e.toString());
                if (dashboard == null) {
                    responseMap.put("error", "Processing error. Please try again");
                }
                return responseMap;
            }

            return responseMap;
        }

        @Override
        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected void onPostExecute(Map responseMap) {
            // An error takes priority over the customer, so ErrorActivity is shown even when a
            // session exists.
            if (responseMap.containsKey("error")) {
                String error = (String)responseMap.get("error");
                Log.e(getLogPrefix(), "Error -- " + error);
                launchErrorActivity("Startup Error", error);
                return;
            }
            customer = (Customer) responseMap.get("customer");
            if (customer == null) {
                Log.d(getLogPrefix(), "No Customer Record. Going to Welcome screen ..");
                launchWelcomeActivity();
                return;
            }
            // Only a valid session reaches the dashboard or update path; an expired one goes back
            // to Welcome.
            if (customer.sessionValid()){
                Log.d(getLogPrefix(), "Session is valid. Going to dashboard ..");
                launchDashboardActivity();
            }
            else {
                Log.d(getLogPrefix(), "Customer Session Expired. Presenting Welcome ..");
                launchWelcomeActivity();
            }
        }
    }
}
