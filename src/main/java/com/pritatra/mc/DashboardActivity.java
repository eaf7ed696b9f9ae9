/*
 * Builds the home screen of menu tiles once the activity starts. onCreate sets up the toolbar and
 * fields, then InitDashboardAsyncTask reads the session customer and the stored dashboard off the
 * UI thread, and downloads and saves the dashboard only when none is stored. Its onPostExecute
 * either opens the error screen or calls updateDashboard, which lays the items into a scrolling
 * table of two or three tiles per row. Tapping a tile, or picking an options menu entry through
 * LaunchTask, starts SystemActivity with the item id, its JSON and the customer's phone number.
 * Logout clears the session and opens the welcome screen.
 */
package com.pritatra.mc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity {
    /**
     * Intent extra keys shared with the screens started from here: SystemActivity gets ITEM_ID,
     * ITEM and PHONE_NUMBER, and ErrorActivity gets the page title, error title, message, next
     * activity and button label.
     */
    public static final String EXTRA_PHONE_NUMBER = "com.pritatra.mc.PHONE_NUMBER";
    public static final String EXTRA_ITEM_ID = "com.pritatra.mc.ITEM_ID";
    public static final String EXTRA_ITEM = "com.pritatra.mc.ITEM";
    public static final String EXTRA_ERROR_TITLE = "com.pritatra.mc.ERROR_TITLE";
    public static final String EXTRA_ERROR_MESSAGE = "com.pritatra.mc.ERROR_MESSAGE";
    public static final String EXTRA_PAGE_TITLE = "com.pritatra.mc.PAGE_TITLE";
    public static final String EXTRA_NEXT_ACTIVITY = "com.pritatra.mc.NEXT_ACTIVITY";
    public static final String EXTRA_BUTTON_LABEL = "com.pritatra.mc.BUTTON_LABEL";
    private LocalDatabase database;
    /**
     * Written by InitDashboardAsyncTask on a background thread and null until a stored or
     * downloaded dashboard loads; onPostExecute will not build tiles while it is null.
     */
    private Dashboard dashboard;
    /**
     * One dialog shared by all three background tasks: each shows it from onProgressUpdate and
     * dismisses it in onPostExecute.
     */
    private ProgressDialog progressDialog;
    /**
     * Session customer, read in the background; tile clicks and LaunchTask read its phone number
     * for the next activity's extras.
     */
    private Customer customer;
    /**
     * Display width in pixels, read once in setDefaults; below 540 the grid uses two columns,
     * otherwise three.
     */
    private int screenWidth;
    /**
     * Taken from the launching intent; null if that extra was not supplied.
     */
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        Toolbar toolbar = findViewById(R.id.Toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        tintBars();

        // Must run before the task below starts, because the task reads database and shows
        // progressDialog.
        this.setDefaults();


        // Load customer and dashboard in the background, then show the dashboard
        InitDashboardAsyncTask initAsyncTask = new InitDashboardAsyncTask();
        // doInBackground runs off the UI thread and onCreate returns at once, so
        // DashboardContentLayout stays empty until onPostExecute adds the grid.
        initAsyncTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The first three entries pass a key to LaunchTask, which looks the item up with
        // getDashboardItemFromApi; only "myaccount" gets an online check before launch.
        switch (menuItem.getItemId()){
            case R.id.AccountMenuItem:
                new LaunchTask().execute("myaccount");

                return true;
            case R.id.ContactMenuItem:
                new LaunchTask().execute("contactus");

                return true;
            case R.id.AboutMenuItem:
                new LaunchTask().execute("about");

                return true;
            case R.id.LogoutMenuItem:
                SignoutAsyncTask signoutAsyncTask = new SignoutAsyncTask();
                    signoutAsyncTask.execute();

                return true;
            default:
                // Returning false leaves unhandled items to the default handling.
                return false;
        }
    }
    private void setDefaults(){
        this.dashboard = null;
        this.customer = null;
        this.progressDialog = new ProgressDialog(this);

        DisplayMetrics metrics = new DisplayMetrics();
        // Width in pixels for the display's orientation at this moment.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;

        this.phoneNumber = getIntent().getStringExtra(EXTRA_PHONE_NUMBER);

        // Built on the application context so the database helper does not hold a reference to
        // this activity.
        this.database = new LocalDatabase(getApplicationContext());
    }
    @Override
    public void onBackPressed() {

        // Back never finishes this activity or returns to the screen that started it; the HOME
        // intent brings up the launcher and leaves this task in the background.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    /**
     * Builds the grid by walking the items in steps of the column count. With 5 items and 3
     * columns, row one holds items 0 to 2; row two holds 3 and 4 plus one blank cell. With 3 items
     * and 2 columns, row two holds item 2 plus one blank. Each call appends a new ScrollView to
     * the layout and does not replace any earlier one.
     */
    public void updateDashboard(){
        TableLayout tableLayout = new TableLayout(this);
        tableLayout.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

        // dashboard is non-null here because onPostExecute checks it before calling.
        ArrayList<DashboardItem> items = this.dashboard.getMenuItems();
        int totalItems = items.size();
        int maxItemsPerRow = screenWidth < 540 ? 2 : 3;

        int i = 0;

        while(i < totalItems){
            TableRow tableRow = createDashboardMenuRow();
            addDashboardItem(tableRow, items.get(i));
            int itemsInRow = 1;

            // x holds the index of the last slot tried for this row, so after the column checks it
            // is at least totalItems only when the row ran out of items.
            int x = i+1;
            if(x < totalItems){
                addDashboardItem(tableRow, items.get(x));
                itemsInRow++;
            }

            if(maxItemsPerRow == 3){
                x = i+2;
                if(x < totalItems){
                    itemsInRow++;
                    addDashboardItem(tableRow, items.get(x));
                }
                i+=3;
            }else i+=2;

            // Fill the last row with empty cells
            if(x >= totalItems && itemsInRow < maxItemsPerRow){
                int pad = maxItemsPerRow - itemsInRow;
                for(int q = 1; q <= pad; q++){
                    addDashboardItem(tableRow);
                }
            }

            tableLayout.addView(tableRow);
        }

        ScrollView scrollView = new ScrollView(this);
        // Weight 1 lets the scroll view take the space left in DashboardContentLayout.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        scrollView.addView(tableLayout);

        LinearLayout linearLayout = findViewById(R.id.DashboardContentLayout);
        linearLayout.addView(scrollView);
    }

    private TableRow createDashboardMenuRow(){
        TableRow tableRow = new TableRow(this);
        tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

        return tableRow;
    }


    /**
     * Each tile is a vertical layout with the icon above the label, 20px padding and a 20px right
     * margin, and has its own click and touch listeners.
     */
    private void addDashboardItem(TableRow tableRow, DashboardItem item){
        LinearLayout linearLayout = new LinearLayout(this);

        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 20, 0);

        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(20, 20, 20, 20);

        TableRow.LayoutParams childLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        childLayoutParams.gravity = Gravity.CENTER;

        // The item's icon string is looked up as a drawable name at runtime; getIdentifier returns
        // 0 when no drawable has that name.
        int drawableId = getResources().getIdentifier(item.getIcon(), "drawable", getPackageName());
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(drawableId);
        // Theme tint for the resting state; the touch listener swaps it to white while pressed.
        imageView.setColorFilter(ContextCompat.getColor(this, R.color.colorAppTheme));
        imageView.setLayoutParams(childLayoutParams);

        linearLayout.addView(imageView);

        TextView textView = new TextView(this);
        textView.setLayoutParams(childLayoutParams);
        textView.setText(item.getLabel());
        textView.setTextColor(ContextCompat.getColor(this, R.color.colorBlack));

        linearLayout.addView(textView);

        // Add click listener
        setItemClickListener(linearLayout, item);

        // Add touch listener for view
        setItemTouchListener(linearLayout, imageView, textView);

        tableRow.addView(linearLayout);
    }
    /**
     * Blank filler cell with no padding, margin or listeners, used only to pad the last row.
     */
    private void addDashboardItem(TableRow tableRow){
        LinearLayout linearLayout = new LinearLayout(this);

        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        tableRow.addView(linearLayout);
    }
    /**
     * Decides what a tap does. An item whose click action is "process" with api checkexpiry or
     * unsubscribe stops at an offline dialog when there is no network. An item whose click has
     * "confirmation" asks first. Anything else starts SystemActivity at once.
     */
    public void setItemClickListener(View view, final DashboardItem item){
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    JSONObject click = item.getClick();
                    if(click.has("action") && click.getString("action").equals("process")){
                        try {
                            JSONObject click_params = click.getJSONObject("params");
                            String api = click_params.getString("api");

                            switch (api){
                                case "checkexpiry":
                                case "unsubscribe":
                                    // Returning here skips both the confirmation and the launch.
                                    if(!Util.DeviceIsOnline(getApplicationContext())){
                                        showDialog("You Are Offline", Util.TurnDeviceOnlineNotice());
                                        return;
                                    }
                                    break;
                            }
                        } catch(Exception ex){
                            Log.e(LogPrefix(), ex.toString());
                        }
                    }

                    if(click.has("confirmation")){
                        /*
                        ** Requires user confirmation before next activity
                        */
                        requestStartConfirmation(item);
                        return;
                    }
                }catch(Exception e) {
                    Log.e(LogPrefix(), e.toString());
                }


                // Prepare and launch next activity
                Intent intent = new Intent(getApplicationContext(), SystemActivity.class);
                intent.putExtra(EXTRA_ITEM_ID, item.getId());
                intent.putExtra(EXTRA_ITEM, item.getItem().toString());
                // customer is set at this point, because tiles are built only after onPostExecute
                // has checked it.
                intent.putExtra(EXTRA_PHONE_NUMBER, customer.getPhoneNumber());

                startActivity(intent);
            }
        });
    }
    /**
     * Turns the tile theme-coloured with white content on press and restores it on release; only
     * DOWN and UP are handled.
     */
    private void setItemTouchListener(final LinearLayout itemLayout, final ImageView imageView, final TextView textView){
        itemLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        itemLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));

                        break;
                    case MotionEvent.ACTION_UP:
                        itemLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));

                        break;
                }

                // Returning false leaves the event unconsumed, so the click listener still fires.
                return false;
            }
        });

    }
    /**
     * Shows the title and message from click.confirmation; "Yes, Continue" starts SystemActivity
     * with the same extras as a direct tap. A missing title or message throws, which is logged,
     * and then neither a dialog nor a launch follows.
     */
    private void requestStartConfirmation(final DashboardItem item){
        try {
            JSONObject confirmation = item.getClick().getJSONObject("confirmation");

            AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
            builder.setTitle(confirmation.getString("title"));
            builder.setMessage(confirmation.getString("message"));
            builder.setCancelable(true);
            builder.setPositiveButton("Yes, Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();

                    // Prepare and launch next activity
                    Intent intent = new Intent(getApplicationContext(), SystemActivity.class);
                    intent.putExtra(EXTRA_ITEM_ID, item.getId());
                    intent.putExtra(EXTRA_ITEM, item.getItem().toString());
                    intent.putExtra(EXTRA_PHONE_NUMBER, customer.getPhoneNumber());

                    startActivity(intent);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex){
            Log.e(LogPrefix(), ex.toString());
        }
    }

    private void tintBars(){
        // setNavigationBarColor and the bar-background flag exist only from API 21, so older
        // devices keep their default bars.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // let the window draw the system bar backgrounds
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorAppThemeDark));

        }
    }


    /**
     * Simple notice dialog; both buttons just close it.
     */
    private void showDialog(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Opens the error screen, telling it to continue to "Dashboard"; this activity is not
     * finished.
     */
    private void launchErrorActivity(String title, String message) {
        Intent errorIntent = new Intent(this, ErrorActivity.class);
        errorIntent.putExtra(EXTRA_PAGE_TITLE, "Mobile Class");
        errorIntent.putExtra(EXTRA_ERROR_TITLE, title);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        errorIntent.putExtra(EXTRA_NEXT_ACTIVITY, "Dashboard");
        errorIntent.putExtra(EXTRA_BUTTON_LABEL, "Continue");

        startActivity(errorIntent);
    }

    private String LogPrefix(){
        return "MOC.DashboardActivity";
    }

    /**
     * doInBackground returns an empty string on success or a message for the user, and
     * onPostExecute treats any non-empty result as an error. It reads the customer first, then the
     * stored dashboard, and only on a miss POSTs to the server, saves the reply and reads the
     * stored dashboard again.
     */
    private class InitDashboardAsyncTask extends AsyncTask<Void, String, String> {
        protected String doInBackground(Void... voids) {
            // Get logged in customer
            customer = database.getCustomerFromSession();
            if (customer == null) {
                Log.e(LogPrefix(), "DashboardActivity could not get customer information!");
                return "Could not get your account information";
            }

            // Any exception is swallowed, which leaves dashboard null and sends the task on to the
            // download.
            try {
                // First try DB record
                dashboard = database.getSystemDashboard();
            } catch (Exception ex) {
            }

            // Check if dashboard is present in local database
            if(dashboard != null){
                return "";
            }
            Log.d(LogPrefix(), "Dashboard not present in local database ..");

            // Get dashboard from server here
            publishProgress("Installing Dashboard ..");
            try {
                JSONObject postData = new JSONObject();
                postData.put("msisdn", customer.getPhoneNumber());
                // org.json accepts single-quoted strings, so this parses to an array holding the
                // one string "dashboard".
                postData.put("settings", new JSONArray("['dashboard']"));
                postData.put("username", Settings.API_USERNAME);
                postData.put("password", Settings.API_PASSWORD);


                URL url = new URL("https://mobileclass.example/api/android/settings/");
                Log.d(LogPrefix(), "Fetching dashboard from "+url+" ..");

                // Create a Http Url connection
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setReadTimeout(30000 /* milliseconds */);
                conn.setConnectTimeout(20000 /* milliseconds */);
                conn.setRequestMethod("POST");

                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                writer.write(postData.toString());

                writer.flush();
                writer.close();
                os.close();

                // Any status other than 200 ends the task with a generic message.
                int response_code = conn.getResponseCode();
                if(response_code != HttpURLConnection.HTTP_OK) {
                    Log.e(LogPrefix(), "GET-DASHBOARD -- HTTP Response Code = " + response_code);
                    return "Unexpected response from System. Please try again";
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Only the first line is read, so the whole JSON reply must arrive on one line. An
                // empty body gives null, and startsWith then throws, which the outer catch reports
                // as a loading error.
                String jsonRawResponse = reader.readLine();
                reader.close();

                if(!jsonRawResponse.startsWith("{")){
                    return "Unexpected response from system";
                }

                try {
                    JSONObject jsonResponse = new JSONObject(jsonRawResponse);
                    // A true "error" flag returns the server's own message as the error text; a
                    // missing flag throws and is reported by the catch below.
                    if(jsonResponse.getBoolean("error")){
                        String message = jsonResponse.getString("message");
                        Log.e(LogPrefix(), "GET-DASHBOARD Error -- "+message);
                        return message;
                    }

                    // Get dashboard and save
                    Log.d(LogPrefix(), "Saving dashboard menu .. ");
                    if(!database.saveDashboard(jsonResponse.getJSONArray("dashboard"))){
                        return "Error saving dashboard information";
                    }
                } catch (Exception ex){
                    Log.e(LogPrefix(), ex.toString());
                    return "Error Loading dashboard. Please try again";
                }

                try {
                    // Try again
                    dashboard = database.getSystemDashboard();
                } catch (Exception ex) {}
            }catch(Exception ex){
                Log.e(LogPrefix(), ex.toString());
                return "Error while loading dashboard. Please try again";
            }

            return "";
        }

        protected void onProgressUpdate(String... text) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(text[0]);
            // Touching outside does not close the spinner while the task runs.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        /**
         * The checks run in order: task error, no dashboard, no menu items, no customer. The first
         * one that fails opens the error screen, and updateDashboard runs only when all pass.
         */
        protected void onPostExecute(String errorMessage) {
            progressDialog.dismiss();

            // Here we can start showing the customer dashboard


            if(errorMessage.length() > 0){
                launchErrorActivity("Init Error", errorMessage);
                return;
            }

            if(dashboard == null){
                launchErrorActivity("Init Error", "Failed to load dashboard configuration");
                return;
            }

            if(!dashboard.hasMenuItems()){
                launchErrorActivity("Init Error", "Dashboard has not items");
                return;
            }

            if(customer == null){
                launchErrorActivity("Init Error", "Failed to obtain customer information");
                return;
            }

            updateDashboard();
        }
    }

    /**
     * Takes one key in params[0], loads the matching item JSON and writes the key into it as
     * "api", so onPostExecute knows which entry was chosen. A lookup failure returns null and the
     * selection then ends with nothing shown.
     */
    private class LaunchTask extends AsyncTask<String, String, JSONObject> {
        protected JSONObject doInBackground(String... params) {
            publishProgress("Please wait..");
            String api = params[0];
            try {
                JSONObject item = database.getDashboardItemFromApi(api);
                item.put("api", api);

                return item;
            } catch (Exception e) {
                Log.e(LogPrefix(), ""+e);
                return null;
            }
        }

        protected void onProgressUpdate(String... text) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The text passed from publishProgress is ignored here; the message is fixed.
            progressDialog.setMessage("Please wait ..");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        protected void onPostExecute(JSONObject item) {
            progressDialog.dismiss();

            if(item == null){
                return;
            }
            try {
                String api = item.getString("api");
                switch (api) {
                    case "myaccount":
                        if (!Util.DeviceIsOnline(getApplicationContext())) {
                            showDialog(Util.TurnDeviceOnlineTitle(), Util.TurnDeviceOnlineNotice());
                            return;
                        }
                        break;
                }

                // Prepare and launch next activity
                Intent intent = new Intent(getApplicationContext(), SystemActivity.class);
                // A missing "id" throws; it is logged and no activity starts.
                intent.putExtra(EXTRA_ITEM_ID, item.getInt("id"));
                intent.putExtra(EXTRA_ITEM, item.toString());
                intent.putExtra(EXTRA_PHONE_NUMBER, customer.getPhoneNumber());

                startActivity(intent);
            } catch (Exception e) {
                Log.e(LogPrefix(), e.toString());
            }
        }
    }

    /**
     * Clears the session through database.logout in the background, then opens WelcomeActivity;
     * this activity is not finished.
     */
    private class SignoutAsyncTask extends AsyncTask<Void, String, String> {
        protected String doInBackground(Void... voids) {
            publishProgress("Please wait..");
            database.logout();

            return "Sign out successful";
        }

        protected void onProgressUpdate(String... text) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Please wait ..");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        protected void onPostExecute(String res) {
            progressDialog.dismiss();

            // Prepare and launch next activity
            Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
            startActivity(intent);
        }
    }
}
