/*
 * Shows a screen that applies a list of content updates, passed in as a JSON string extra, through
 * a content provider one item at a time, and then opens the dashboard. onCreate styles the window
 * and calls setDefaults before starting the background task, because the task reads the
 * jsonContent, phoneNumber, customer and database fields that setDefaults fills. The task sends a
 * label and a percentage to two TextViews through onProgressUpdate on the UI thread. When the task
 * ends, onPostExecute cancels the notification whose ID came in the intent, if any, and starts
 * DashboardActivity with the same phone number.
 */
package com.pritatra.mc;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateActivity extends AppCompatActivity {
    public static final String EXTRA_UPDATE_JSON = "com.pritatra.mc.UPDATES";
    public static final String EXTRA_PHONE_NUMBER = "com.pritatra.mc.PHONE_NUMBER";
    /**
     * The notification ID is read with getStringExtra and parsed, so the sender must put it as a
     * String, not an int.
     */
    public static final String EXTRA_NOTIFICATION_ID = "com.pritatra.mc.NOTIFICATION_ID";

    private String jsonContent;
    private String phoneNumber;
    private JSONArray contentUpdates;


    private TextView contentUpdateNotice, updatePercentage;
    private LocalDatabase database;
    private Customer customer;
    private int notificationId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        setWelcomePageStyle();
        setDefaults();
        (new ContentUpdateAsyncTask()).execute();
    }

    @Override
    public void onBackPressed(){
        //do nothing: back presses are ignored on this screen.
    }

    /**
     * Status and navigation bar colours are set only on API 21 and above; older versions keep the
     * theme defaults.
     */
    private void setWelcomePageStyle(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorAppTheme));
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorAppThemeDark));
        }
    }

    private void setDefaults(){
        Intent intent = getIntent();
        // Zero means there is no notification to cancel, because onPostExecute only cancels IDs
        // above zero.
        notificationId = 0;
        // Any exception here, such as a non-numeric notification ID or malformed JSON, is logged
        // and skips the rest of this block, but the two views below are still bound.
        try {
            phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER);
            jsonContent = intent.getStringExtra(EXTRA_UPDATE_JSON);
            if(intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
                notificationId = Integer.parseInt((intent.getStringExtra(EXTRA_NOTIFICATION_ID)));
            }
            contentUpdates = new JSONArray(jsonContent);
            database = new LocalDatabase(getApplicationContext());
            customer = database.getCustomerFromSession();
        }catch(Exception e){
            Log.e(getLogPrefix(), e.toString());
        }
        contentUpdateNotice = findViewById(R.id.ContentUpdateNotice);
        updatePercentage  = findViewById(R.id.UpdatePerentage);

    }


    private class ContentUpdateAsyncTask extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... params) {

            try{
                // Parses jsonContent again in the background. If parsing fails, the catch below
                // skips both the provider calls and syncDevice, but "OK" is still returned and the
                // dashboard still opens.
                JSONArray contentUpdates = new JSONArray(jsonContent);
                int length = contentUpdates.length();
                Log.d(getLogPrefix(), "Starting content syncing ..");
                for (int i=0; i < length; i++) {
                    JSONObject contentUpdate = contentUpdates.getJSONObject(i);
                    Bundle input = new Bundle();
                    input.putString("msisdn", phoneNumber);
                    input.putString("content", contentUpdate.toString());
                    Uri uri = Uri.parse("content://com.pritatra.mc.provider");
                    String notice = "";
                    if(contentUpdate.has("notice")){
                        notice = contentUpdate.getString("notice");
                    }
                    // Items without a notice get a numbered label, for example "Updating data (3)"
                    // for the third item.
                    if(notice.length() == 0 || notice == null ) {
                        notice = "Updating data (" + (i + 1) + ")";
                    }
                    //cap at 99% while the last item is still syncing
                    double progress = ((1.0*(1+i))/(1.0*length))*100.0;
                    // With 4 items the values are 25, 50, 75 and 100, and the last becomes 99, so
                    // 100% is never shown.
                    if(progress == 100){
                        progress = 99;
                    }
                    int progressSlice = (int) progress;
                    // Progress is published before the provider call, so the label names the item
                    // that is syncing now.
                    publishProgress(notice, progressSlice+"% Complete");
                    // The provider's "sync" method gets the phone number as "msisdn" and the whole
                    // item as JSON text in "content".
                    getContentResolver().call(uri, "sync", null, input);
                }
                // Runs once, after every item has gone to the provider, and sends the database's
                // system content along with the device report.
                Util.syncDevice(customer, database.getSystemContent());
            }catch(Exception e){
                Log.d(getLogPrefix(), e.toString());
            }
            return "OK";
        }

        @Override
        protected void onProgressUpdate(String... progress){
            String notice = progress[0];
            String progressPercentage = progress[1];
            contentUpdateNotice.setText(notice+" ..");
            updatePercentage.setText(progressPercentage);
        }

        @Override
        protected void onPostExecute(String result)
        {
            Log.d(getLogPrefix(), "Sync complete!");
            //remove this notification
            if(notificationId > 0){
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Log.d(getLogPrefix(), "Dismissing notification with ID "+notificationId);
                notificationManager.cancel(notificationId);
            }
            launchDashboard();
        }

    }

    private void updateContent(JSONObject content){
    }

    private void launchDashboard(){
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
        startActivity(intent);
    }

    private String getLogPrefix() { return "MOC.UpdateActivity"; }
}
