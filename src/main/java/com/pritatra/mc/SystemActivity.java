/*
 * Drives the screen for one menu item. It turns the JSON item from the launching intent into
 * pages, which it either fetches from a remote API or builds locally, and renders them as forms,
 * menus, lists or dialogs. SystemInitAsyncTask starts from menuItem. Each later choice starts
 * another background task, which sends a request through SubmitHttpRequest, replaces the shared
 * page field with a new ModulePage and, back on the UI thread, calls proceed to redraw
 * systemContentLayout or shows an error. resetVars plus a fresh parse of originalMenuItemString
 * returns to the starting item.
 */
package com.pritatra.mc;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is shared between the UI thread and the background tasks. Each task's doInBackground
 * writes fields such as page, menuItem, menuMap and collectingInputs. The matching onPostExecute
 * then reads them on the UI thread, after AsyncTask has finished the background work, so the
 * renderers always see the values the finished task left behind.
 */
public class SystemActivity extends AppCompatActivity {

    /**
     * The page being shown or just built. It stays null until a task parses one. Every
     * onPostExecute that renders treats a null page as a failed setup and shows "Failed to
     * initialize page" instead of calling proceed.
     */
    private ModulePage page;

    /**
     * Maps each menu option's id, as a string, to the option's full JSON. It is filled while a
     * "menu" click is turned into a radio page, so SubmitAsyncTask can find the chosen option by
     * the number it receives. For example, an option with id 7 is stored under "7".
     */
    private Map menuMap;
    /**
     * When non-null, PostAsyncTask sends its request map as it is, with no merge of click params
     * and no confirmation check. executeAction and the dialog page's Next button set it.
     * collectInputProcess and the confirmation's Yes button clear it so the item's own params
     * apply.
     */
    private Map postParams;
    /**
     * Suffix of the log tag. Each background task overwrites it with its own class name when it
     * starts, so LogPrefix names whichever task began last.
     */
    private String logPrefix;
    /**
     * Maps each form input's code to the EditText or Spinner that collectInputs built for it.
     * collectInputsProcess reads the values back through these widgets. resetVars replaces it with
     * an empty map before a reload.
     */
    private Map inputForm;
    /**
     * Ids of the checked rows on an action-list page, stored with the id as both key and value.
     * Checkbox clicks in getActionListItem add and remove entries. executeAction sends the keys as
     * "values".
     */
    private Map actionValues;
    /**
     * The single text field of a one-input page. displayInputPage creates it, and its Next button
     * reads it when tapped.
     */
    private EditText inputTextEdit;
    /**
     * True while a form's only input is a radio list shown as tappable rows. In that state
     * setItemClickListener routes a tap to collectInputProcess instead of SubmitAsyncTask, and
     * collectInputs skips its own scroll view and help text.
     */
    private boolean isFormInput;
    /**
     * Set in doInBackground when the clicked item needs a form, and checked first in
     * onPostExecute. That ordering lets a task hand over to CollectInputsAsyncTask without
     * treating its null result as a finished page.
     */
    private boolean collectingInputs;

    /**
     * Name and type of the account built in setDefaults. RequestDataSync passes that account to
     * the sync framework.
     */
    public static final String ACCOUNT_TYPE = "pritatra.com";
    public static final String ACCOUNT = "syncaccount";
    Account syncAccount;

    /** Observes content changes in Local Database. Used to release query lock. */
    private ContentObserver observer;

    /**
     * One spinner dialog shared by all tasks. onProgressUpdate shows it, and every onPostExecute
     * dismisses it first, whatever the outcome.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by RequestDataSync and cleared by ReleaseDatabaseLock when the content observer reports
     * a change at the provider URI.
     */
    private boolean databaseLocked;

    /**
     * Local store. SubmitHttpRequest asks it first before going to the network, and it handles the
     * student-sync and subscription hooks and student collection for HttpPostAsyncTask.
     */
    private LocalDatabase database;

    /**
     * Intent extra keys. This activity reads ITEM and PHONE_NUMBER from its own intent, passes
     * PHONE_NUMBER on to DashboardActivity, and fills the page, error, next-activity and button
     * extras for ErrorActivity.
     */
    public static final String EXTRA_PAGE_TITLE = "com.pritatra.mc.PAGE_TITLE";
    public static final String EXTRA_ERROR_TITLE = "com.pritatra.mc.ERROR_TITLE";
    public static final String EXTRA_ERROR_MESSAGE = "com.pritatra.mc.ERROR_MESSAGE";
    public static final String EXTRA_NEXT_ACTIVITY = "com.pritatra.mc.NEXT_ACTIVITY";
    public static final String EXTRA_BUTTON_LABEL = "com.pritatra.mc.BUTTON_LABEL";
    public static final String EXTRA_ITEM = "com.pritatra.mc.ITEM";
    public static final String EXTRA_PHONE_NUMBER = "com.pritatra.mc.PHONE_NUMBER";

    /**
     * Container that every renderer clears or appends to. setDefaults finds it in the activity
     * layout before any task runs.
     */
    private LinearLayout systemContentLayout;

    /**
     * Raw JSON of the launching item, kept so handleBackRequest can parse a fresh copy. menuItem
     * gets changed along the way: SubmitAsyncTask replaces it, CollectInputsAsyncTask writes
     * options into its inputs, and a confirmation adds "confirmed".
     */
    private String originalMenuItemString;
    /**
     * A separate parse of the same text. Only handleBackRequest reads it, to check whether the
     * starting item's click has inputs.
     */
    private JSONObject originalMenuItem;
    private JSONObject menuItem;
    /**
     * Sent as "msisdn" in each request built here and forwarded to DashboardActivity.
     */
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system);

        setSupportActionBar(findViewById(R.id.SystemToolbar));

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        tintBars();

        // setDefaults must run before the task started on the next line. The task reads menuItem,
        // phoneNumber, database and systemContentLayout, all of which are set there.
        setDefaults();

        new SystemInitAsyncTask().execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops lock-release notifications while the activity is not in the foreground. onResume
        // registers a replacement through InitializeContentObserver.
        getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume registers a fresh observer in place of the last one and stores it in
        // observer, the field onPause unregisters.
        InitializeContentObserver();
    }

    private void setDefaults(){
        page = null;
        menuMap = null;
        postParams = null;
        logPrefix = "System";
        inputForm = new HashMap();
        actionValues = new HashMap();
        inputTextEdit = null;
        isFormInput = false;
        collectingInputs = false;

        progressDialog = new ProgressDialog(this);
        databaseLocked = false;

        database = new LocalDatabase(getApplicationContext());

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Full display width in pixels. displayStandardChildMenu compares it with 540 to choose
        // two or three tiles per row.
        screenWidth = dm.widthPixels;

        Intent intent = getIntent();
        // menuItem and originalMenuItem are parsed separately from one string, so later changes to
        // menuItem never reach originalMenuItem. If the extra is missing or not valid JSON, the
        // catch only prints. menuItem then stays null, and SystemInitAsyncTask fails with "Setup
        // parse error" and opens ErrorActivity.
        try {
            originalMenuItemString = intent.getStringExtra(EXTRA_ITEM);
            originalMenuItem = new JSONObject(originalMenuItemString);
            menuItem = new JSONObject(originalMenuItemString);
        }
        catch(Exception e){
            Util.printException(e);
        }
        phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER);

        systemContentLayout = findViewById(R.id.SystemContentLayout);

        syncAccount = new Account(ACCOUNT, ACCOUNT_TYPE);
        // Registers the first observer. onResume, which follows onCreate, swaps in a new one
        // through the same method.
        InitializeContentObserver();
    }

    /**
     * Unregisters the previous observer before creating a new one, so at most one observer from
     * this activity is registered at a time. The same provider authority is used by
     * RequestDataSync for its sync request.
     */
    private void InitializeContentObserver(){
        if (observer != null)
            getContentResolver().unregisterContentObserver(observer);
        observer = new DatabaseContentObserver();
        final String AUTHORITY = "com.pritatra.mc.provider";
        Uri uri = Uri.parse("content://" + AUTHORITY);
        // With false, the resolver reports changes to this exact URI or its ancestors, but not to
        // paths beneath it.
        final boolean  notifyForDescendants = false;
        getContentResolver().registerContentObserver(uri,
                notifyForDescendants, observer);
    }

    /**
     * Called from the observer on each change. It returns early when nothing is locked, so only
     * the first change after RequestDataSync logs and unlocks.
     */
    private void ReleaseDatabaseLock(){
        if( ! DatabaseLocked() )
            return;

        Log.d("SYNC-ADAPTER", "Unlocking database ..");
        UnLockDatabase();
    }

    /**
     * Clears per-page state before handleBackRequest reloads the starting item. Unlike
     * setDefaults, it keeps logPrefix, the dialog, the database, the phone number, the parsed
     * items and screenWidth.
     */
    private void resetVars(){
        page = null;
        menuMap = null;
        postParams = null;
        inputForm = new HashMap();
        actionValues = new HashMap();
        inputTextEdit = null;
        isFormInput = false;
        collectingInputs = false;
    }

    /**
     * On API 21 and above, draws the navigation bar in the dark theme color. On any version, it
     * makes the toolbar the action bar with an up arrow.
     */
    private void tintBars(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorAppThemeDark));
        }

        Toolbar toolbar = findViewById(R.id.SystemToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar arrow goes through handleBackRequest, which may reload the item. The system
        // back key goes through onBackPressed, which always leaves for the dashboard.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackRequest();
            }
        });
    }

    /**
     * Chooses between leaving for the dashboard and reloading the starting item. The dashboard
     * opens only when the current menuItem has level 1 and neither guard below matches. Every
     * other case resets state, reparses originalMenuItemString and reruns SystemInitAsyncTask.
     * Example: a level 1 item with inputs shows a result page that is not a prompt; back then
     * redraws the form instead of leaving.
     */
    private void handleBackRequest(){
        try {
            if(menuItem.has("level")) {
                int menuLevel = menuItem.getInt("level");
                if (menuLevel == 1) {
                    /*
                     * Determine if app is at one step past dashboard.
                     */
                    if (page != null && page.isMatchSelectionPrompt()) {
                        Util.debug("Back Handled Here #1");
                    }
                    else if (page != null && !page.isPrompt() && originalMenuItem.getJSONObject("click").has("inputs")){
                        Util.debug("Back Handled Here #2");
                    }
                    else {
                        // Quit SystemActivity. Display Dashboard.
                        Util.debug("Back Handled Here #3");
                        Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
                        intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
                        startActivity(intent);
                        return;
                    }
                }
            }

            // Reload original menu item params.
            resetVars();
            menuItem = new JSONObject(originalMenuItemString);
            new SystemInitAsyncTask().execute();
        }
        catch(Exception e){
            Util.printException(e);
        }
    }

    /**
     * The public (View) signature is the shape an XML onClick attribute needs. It passes the phone
     * number on, as each dashboard launch here does.
     */
    public void displayDashboard(View view) {
        Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
        intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
        startActivity(intent);
    }

    /**
     * Shows a Yes/Cancel dialog built from the confirmation's title and message. Yes puts
     * confirmed=true into that same object, which onPostExecute took from menuItem's click. The
     * rerun of PostAsyncTask then passes the check that caused the prompt. The flag stays on
     * menuItem until handleBackRequest reparses the original string, so later posts from that item
     * skip the prompt. Cancel only closes, and the parked request is not sent.
     */
    private void requestActionConfirmation(final JSONObject confirmation, final String task){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(confirmation.getString("title"));
            builder.setMessage(confirmation.getString("message"));
            builder.setCancelable(true);

            builder.setPositiveButton("Yes, Continue",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            try {
                                // Changes the confirmation object in place; no copy is made. The
                                // flag has to be visible to PostAsyncTask through menuItem.
                                confirmation.put("confirmed", true);
                            }
                            catch (Exception e){
                                Util.printException(e);
                            }
                            if(task.equals("PostAsyncTask")){
                                // Clearing postParams makes the rerun take the branch that checks
                                // confirmation and merges the click params again.
                                postParams = null;
                                // confirmParams holds the Map that PostAsyncTask parked.
                                new PostAsyncTask().execute(confirmParams);
                            }
                        }
                    });

            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
        catch (Exception e){
            Util.printException(e);
        }
    }

    /**
     * Reruns the initial task against the current menuItem without resetting inputForm,
     * actionValues or the other per-page state.
     */
    private void reloadPage(){
        new SystemInitAsyncTask().execute();
    }

    /**
     * Wraps a failure text as {"message": ...}. To every onPostExecute here, a non-null result
     * means failure and null means success. The special message "__request_confirmation__" makes
     * PostAsyncTask show the confirmation dialog instead of an error.
     */
    private JSONObject asyncTaskResult(String message){
        try {
            JSONObject asyncResult = new JSONObject();
            asyncResult.put("message", message);
            return asyncResult;
        }
        catch (Exception e){
            Log.e(LogPrefix(), e.toString());
            return null;
        }
    }

    /**
     * Same as above with a title. onPostExecute shows the title in place of the default "Request
     * Failed".
     */
    private JSONObject asyncTaskResult(String title, String message){
        try {
            JSONObject asyncResult = new JSONObject();
            asyncResult.put("title", title);
            asyncResult.put("message", message);
            return asyncResult;
        }
        catch (Exception e){
            Log.e(LogPrefix(), e.toString());
            return null;
        }
    }

    /**
     * Single endpoint for every request. The API name travels inside the JSON body under "api",
     * not in the URL.
     */
    private String DataApiUrl = "https://api.example/api/app/";
    /**
     * Sends requestData and reports the outcome through the same object. On success it returns
     * true, with the raw body stored under "response" when the network was used. On failure it
     * returns false with "error" set, plus "errorTitle" when offline. Every task reads those keys
     * after the call. The local database gets the first chance: when executeRequest returns true,
     * no network call is made.
     */
    private boolean SubmitHttpRequest(JSONObject requestData) throws JSONException{
        boolean localQueryExecuted = database.executeRequest(requestData);
        if( localQueryExecuted ){
            Log.d(LogPrefix(), "Successfully Queried Local database ..");
            return true;
        }

        // An "error" left by the local attempt is logged and removed, so it is neither sent in the
        // POST body nor returned as this call's failure text.
        if(requestData.has("error")) {
            Log.e(LogPrefix(), requestData.getString("error"));
            requestData.remove("error");
        }

        // The whole JSON object becomes the POST body. It is serialized here, after the local
        // error key has gone.
        String urlParams = requestData.toString();

        // Ensure device is online
        if( ! Util.DeviceIsOnline(getApplicationContext()) ){
            Log.w(LogPrefix(), "Device offline. Can not send HTTP request");
            requestData.put("error", Util.TurnDeviceOnlineNotice());
            requestData.put("errorTitle", Util.TurnDeviceOnlineTitle());
            return false;
        }

        URL url;
        HttpURLConnection urlConnection;
        String response;

        try {
            url = new URL(DataApiUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Allows 20 s to connect and 30 s per read. Hitting either limit throws, and the
            // network-error catch below handles it.
            urlConnection.setReadTimeout(30000 /*milliseconds*/);
            urlConnection.setConnectTimeout(20000 /*milliseconds*/);

            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // Send Post data
            OutputStream outputStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(outputStream, "UTF-8"));
            // Written as UTF-8. The writer is flushed and closed before getResponseCode, which
            // waits for the server's reply.
            writer.write(urlParams);

            writer.flush();
            writer.close();
            outputStream.close();

            // Receive response
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                // Only the first line of the body is read. Any text after the first line break
                // never reaches the JSON parsing below.
                response = in.readLine();
                in.close();
            }
            else{
                // Any status other than 200, including other 2xx codes, counts as failure with a
                // generic retry message.
                Log.e(LogPrefix(), "HTTP Response Code = " + responseCode);
                requestData.put("error", "Unexpected response from System. Please try again");
                return false;
            }
        }
        catch (Exception e){
            // A malformed URL, a timeout and an I/O error all end here with the same retry text.
            // Only the log line shows which one happened.
            Log.d(LogPrefix(), e.toString());
            requestData.put("error", "Network Error. Please try again.");
            return false;
        }

        // An empty body, or anything that does not open with an object or array bracket, is a
        // failure, and the raw text is appended to the error message.
        if(response == null || !response.startsWith("{") && !response.startsWith("[")){
            requestData.put("error", "SubmitHttpRequest Unexpected response from system -- " + response);
            return false;
        }

        // "response" is stored before the hooks run. If a hook throws, the JSONException leaves
        // this method and the calling task's catch returns a failure result.
        requestData.put("response", response);

        // Run hooks named in the response
        RunPostHttpRequestHooks(response);

        return true;
    }

    /**
     * Lets the server trigger local work from any reply. The hook name chooses what happens:
     * "sync_students" hands the reply to database.syncStudents, "update_subscription_dates" to
     * UpdateCustomerSubscription, and any other name does nothing.
     */
    private void RunPostHttpRequestHooks(String response) throws JSONException {
        // A cheap substring test. Replies without the "hook": text are not parsed a second time.
        if( ! response.contains("\"hook\":") )
            return;

        JSONObject responseJson = new JSONObject(response);
        if( ! responseJson.has("hook") )
            return;

        String hook = responseJson.getString("hook");
        switch(hook) {
            case "sync_students":
                database.syncStudents(responseJson);
                break;
            case "update_subscription_dates":
                UpdateCustomerSubscription(responseJson);
                break;
        }
    }

    private void UpdateCustomerSubscription(JSONObject requestData) throws JSONException {
        database.updateCustomerSubscription(requestData);
    }

    /**
     * Started by a top-action button whose action is "syncstudents". HttpPostAsyncTask adds msisdn
     * and lets database.getStudentsForSync fill the request before posting.
     */
    private void syncStudents(){
        try {
            JSONObject requestData = new JSONObject();
            requestData.put("api", "syncstudents");
            new HttpPostAsyncTask().execute(requestData);
        }
        catch (Exception e){
            Log.e(LogPrefix(), e.toString());
        }
    }

    /**
     * Initiate a sync operation for the given {@code Account}.
     * This method just sends a request to {@link android.content.ContentResolver}
     * to initiate a sync with the given account.
     *
     * @param api Determines which data is to be synced down.
     */
    private void RequestDataSync(String api){
        // Asks the sync framework for an immediate, user-started sync (the manual and expedited
        // flags) of syncAccount on the provider authority. The database name goes in the DATABASE
        // extra. The lock set afterwards is cleared by the content observer on the next change at
        // the provider.
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settingsBundle.putString("DATABASE", GetDatabaseFromAPI(api));
        ContentResolver.requestSync(syncAccount, "com.pritatra.mc.provider", settingsBundle);

        LockDatabase();
    }

    /**
     * Maps an API name to a database name. "searchword" gives "DICTIONARY" and "namemeaning" gives
     * "NAMES"; any other name, for example "syncstudents", comes back unchanged.
     */
    private String GetDatabaseFromAPI(String api){
        switch (api){
            case "searchword":
                api = "DICTIONARY";
                break;
            case "namemeaning":
                api = "NAMES";
                break;
        }
        return api;
    }

    /**
     * Builds a request from the action's api, the phone number and the ids checked on the list
     * page, then asks for confirmation before posting. postParams is non-null when the post runs,
     * so PostAsyncTask sends it without the item's click params or its own confirmation step.
     * Example: with ids 4 and 9 checked, the dialog reads "2 item(s) selected" and values holds
     * both ids, in HashMap key order.
     */
    private void executeAction(String api, String title){
        postParams = new HashMap();
        postParams.put("api", api);
        postParams.put("msisdn", phoneNumber);

        ArrayList valuesArray = new ArrayList();

        Iterator it = actionValues.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            valuesArray.add(key);
        }

        // With nothing checked, only a toast appears and no dialog or request follows.
        if(valuesArray.size() == 0){
            toastShort("Make one or more selections from the list");
            return;
        }

        // The ArrayList goes into the map as it is. PostAsyncTask's JSONObject conversion turns it
        // into a JSON array.
        postParams.put("values", valuesArray);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm " + title);
        builder.setMessage(valuesArray.size() + " item(s) selected. Are you sure?");
        builder.setCancelable(true);

        builder.setPositiveButton("Yes, " + title,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        new PostAsyncTask().execute(postParams);
                    }
                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void toastShort(String message){
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Gives pressed feedback by swapping the background between the tap colors. Returning false
     * leaves the touch unconsumed, so the click listener from setTapClickListener still fires.
     */
    private void setTapTouchListener(TextView layout){
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTapTouch));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_OUTSIDE:
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTap));
                }
                // Not consuming the event is what lets the view's own click handling run after
                // this listener.
                return false;
            }
        });
    }

    /**
     * Dispatches on the "action" of the button JSON. Only "syncstudents" does anything; other
     * values, and buttons without an action, are ignored.
     */
    public void setTapClickListener(final View view, final JSONObject params){
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if(params.has("action")){
                        String action = params.getString("action");
                        switch (action){
                            case "syncstudents":
                                syncStudents();
                                break;
                        }
                    }
                }
                catch (Exception e){
                    Log.e(LogPrefix(), e.toString());
                }
            }
        });
    }

    /**
     * {@code topActions} - notices and/or buttons items.
     * {@code notice} - Notice text
     * {@code button} - Button to display under notice. (optional)
     * - label
     * - action
     */
    private void addTopActions(){
        // A malformed entry throws into the catch, which only logs. Entries already added stay on
        // screen and the remaining ones are skipped.
        try {
            // Get top actions from this modulePage
            JSONArray topActions;
            JSONArray topActionsArray = new JSONArray();
            // Copies the page's top actions into a local array. When there are none, the method
            // returns before adding any view.
            if(page.hasTopActions()) {
                topActions = page.getTopActions();
                int len = topActions.length();
                for (int i = 0; i < len; i++)
                    topActionsArray.put(topActions.getJSONObject(i));
            }

            JSONObject topAction;

            TextView noticeTextView;
            TextView buttonTextView;
            LinearLayout topActionLayout;
            LinearLayout.LayoutParams noticeTextLayoutParams;
            LinearLayout.LayoutParams buttonTextLayoutParams;

            int topActionsLen = topActionsArray.length();
            if(topActionsLen < 1)
                return;

            for (int i = 0; i < topActionsLen; i++) {
                topAction = topActionsArray.getJSONObject(i);
                // With a button, the notice and a full-width bold button are stacked in their own
                // vertical layout, and the 20 px bottom margin goes on the button. Without one,
                // the notice alone carries that margin.
                if (topAction.has("button")) {

                    noticeTextView = new TextView(this);
                    noticeTextLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    noticeTextView.setLayoutParams(noticeTextLayoutParams);

                    String noticeText = topAction.getString("notice");
                    noticeTextView.setText(noticeText);
                    noticeTextView.setPadding(20, 20, 20, 20);
                    noticeTextView.setTextColor(ContextCompat.getColor(this, R.color.colorBlack));
                    noticeTextView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorNotice));

                    buttonTextView = new TextView(this);
                    buttonTextLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    buttonTextLayoutParams.setMargins(0, 0, 0, 20);

                    JSONObject button = topAction.getJSONObject("button");

                    buttonTextView.setLayoutParams(buttonTextLayoutParams);

                    String buttonText = button.getString("label");
                    buttonTextView.setText(buttonText);
                    buttonTextView.setPadding(20, 20, 20, 20);
                    buttonTextView.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
                    buttonTextView.setTypeface(null, Typeface.BOLD);
                    buttonTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                    buttonTextView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTap));

                    setTapTouchListener(buttonTextView);
                    setTapClickListener(buttonTextView, button);

                    topActionLayout = new LinearLayout(this);
                    topActionLayout.setOrientation(LinearLayout.VERTICAL);
                    topActionLayout.addView(noticeTextView);
                    topActionLayout.addView(buttonTextView);

                    systemContentLayout.addView(topActionLayout);
                }
                else {
                    noticeTextView = new TextView(this);
                    noticeTextLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    noticeTextLayoutParams.setMargins(0, 0, 0, 20);
                    noticeTextView.setLayoutParams(noticeTextLayoutParams);
                    String noticeText = topAction.getString("notice");
                    noticeTextView.setText(noticeText);
                    setTextViewColor(noticeTextView);
                    noticeTextView.setPadding(20, 20, 20, 20);
                    noticeTextView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorNotice));
                    systemContentLayout.addView(noticeTextView);
                }
            }
        }
        catch (Exception e){
            Log.e(LogPrefix(), e.toString());
        }
    }

    private void proceed(){

        // Popup pages are handled first and return before the content is cleared, so the previous
        // screen stays behind the dialog. Otherwise the checks run in this order: dialog page, any
        // non-prompt (information) page, radio menu, text or number input, confirmation. A prompt
        // matching none of them shows only its top actions.
        if (page.isPopupPage()) {
            // Display results in a dialog or error page
            displayPopupPage();
            return;
        }

        systemContentLayout.removeAllViews();
        systemContentLayout.invalidate();

        // Add top actions to system content layout
        // if page has top actions
        addTopActions();

        if(page.isDialog())
            displayDialogPage();
        else if (!page.isPrompt())
            displayInformationPage();
        else if (page.isRadioInput()) // Main chooseable menu
            displayRadioInputPage();
        else if (page.isTextInput() || page.isNumberInput())
            displayInputPage();
        else if (page.isConfirm())
            displayConfirmInputsPage();
    }

    /**
     * Used when a form's single radio input is shown as rows. The tapped option's number is sent
     * under the first input's code. postParams is cleared so PostAsyncTask merges the click params
     * and applies any confirmation. Example: a tap on option 3 of an input coded "class" sends
     * {"msisdn": phone, "class": "3"} plus the click params.
     */
    private void collectInputProcess(String inputValue){
        hideKeyboard();
        Map requestParams = new HashMap();
        requestParams.put("msisdn", phoneNumber);
        try{
            String inputCode = menuItem.getJSONObject("click").getJSONArray("inputs").getJSONObject(0).getString("code");
            requestParams.put(inputCode, inputValue);
        }
        catch (Exception e){
            Util.printException(e);
        }
        postParams = null;
        new PostAsyncTask().execute(requestParams);
    }

    /**
     * Reads each input's widget from inputForm, in the order the item lists the inputs. An empty
     * EditText stops with a field error and focus, and an empty spinner selection stops with a
     * toast; in both cases nothing is posted. An input with no widget in inputForm, such as a
     * radio among several inputs, is sent as an empty string.
     */
    private void collectInputsProcess() {
        hideKeyboard();
        Map requestParams = new HashMap();
        requestParams.put("msisdn", phoneNumber);

        try {
            JSONArray inputs = menuItem.getJSONObject("click").getJSONArray("inputs");
            int inputsLen = inputs.length();

            for (int i = 0; i < inputsLen; i++) {
                JSONObject input = inputs.getJSONObject(i);
                String inputCode = input.getString("code");
                String value = "";

                // Only EditText and Spinner widgets are read. A null lookup matches neither branch
                // and keeps the empty default.
                Object inputWidget = inputForm.get(inputCode);
                if (inputWidget instanceof EditText) {
                    EditText textInput = (EditText) inputWidget;
                    value = textInput.getText().toString();
                    if (value.length() == 0) {
                        // Add indication for invalid input field
                        textInput.requestFocus();
                        textInput.setError("Specify the " + input.getString("name"));
                        return;
                    }
                } else if (inputWidget instanceof Spinner) {
                    Spinner spinnerInput = (Spinner) inputWidget;
                    value = spinnerInput.getSelectedItem().toString();
                    if (value.length() == 0) {
                        // Add indication for invalid input field
                        toastShort(input.getString("name")+" not specified");
                        return;
                    }
                }

                requestParams.put(inputCode, value);
            }
        }
        catch (Exception e){
            Util.printException(e);
        }

        // requestParams will be used when a suggestion is selected
        initialSearchParams = requestParams;
        new PostAsyncTask().execute(requestParams);
    }

    /**
     * Re-sends the form's last search with the picked match added. The match's "id" goes under
     * "_id" when present; otherwise its "label" goes under "exact_match". It writes into the map
     * that collectInputsProcess stored, not into a copy.
     */
    private void searchByExactValue(JSONObject match){
        Map requestParams = initialSearchParams;
        try {
            if(match.has("id"))
                requestParams.put("_id", match.getString("id"));
            else
                requestParams.put("exact_match", match.getString("label"));
        }
        catch (Exception e){
            Log.e(LogPrefix(), e.toString());
        }
        new PostAsyncTask().execute(requestParams);
    }

    private Map initialSearchParams;

    /**
     * Builds a form from the item's click.inputs. Each text, number or dropdown widget is
     * registered in inputForm under its code, and Submit and Cancel buttons are added. A lone
     * radio input instead becomes a synthetic ModulePage whose options appear as tappable rows,
     * with no Submit button. Inputs of other types, and radio inputs among several, get only their
     * prompt label.
     */
    private void collectInputs(){

        systemContentLayout.removeAllViews();
        systemContentLayout.invalidate();

        isFormInput = false;

        TextView contentTitleTextView = findViewById(R.id.ContentTitleTextView);

        LinearLayout formLayout = new LinearLayout(this);
        LinearLayout.LayoutParams inputLlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        formLayout.setLayoutParams(inputLlp);
        formLayout.setOrientation(LinearLayout.VERTICAL);

        int viewMarginTop;
        boolean formHasSingleRadioInput = false;
        try {
            String menuItemLabel = menuItem.getString("label");
            // ":NL:" in the title becomes a space here, whereas dashboard tiles turn it into a
            // line break.
            if(menuItemLabel.contains(":NL:"))
                menuItemLabel = menuItemLabel.replace(":NL:", " ");
            contentTitleTextView.setText(menuItemLabel);

            JSONObject input;
            JSONArray inputs = menuItem.getJSONObject("click").getJSONArray("inputs");
            int inputsLen = inputs.length();
            for(int i=0; i<inputsLen; i++){
                input = inputs.getJSONObject(i);

                // The first prompt gets a 15 px top margin and later ones 30 px, which spaces the
                // fields apart without a gap above the first.
                viewMarginTop = i==0 ? 15 : 30;

                TextView promptTextView = new TextView(this);
                LinearLayout.LayoutParams promptTextLlp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                promptTextLlp.setMargins(0, viewMarginTop, 0, 8);
                promptTextView.setLayoutParams(promptTextLlp);
                promptTextView.setText(input.getString("prompt"));
                promptTextView.setTextColor(ContextCompat.getColor(this, R.color.colorBlack));
                promptTextView.setTypeface(null, Typeface.BOLD);
                promptTextView.setTextSize(16f);
                formLayout.addView(promptTextView);

                String inputType = input.getString("type");
                if(inputType.equalsIgnoreCase("text")
                || inputType.equalsIgnoreCase("number")){
                    EditText textInput = new EditText(this);
                    inputLlp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    textInput.setLayoutParams(inputLlp);
                    inputForm.put(input.getString("code"), textInput);

                    // setRawInputType asks for a numeric keyboard and leaves the field's key
                    // listener unchanged.
                    if(inputType.equalsIgnoreCase("number"))
                        textInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);

                    if(input.has("default"))
                        textInput.setText(input.getString("default"));

                    formLayout.addView(textInput);

                    addRemoveErrorOnTextChange(textInput);
                    addRemoveErrorWhenFocusIsLost(textInput);
                }
                else if(inputType.equalsIgnoreCase("dropdown")){
                    Spinner spinnerInput = new Spinner(this);
                    JSONArray spinnerOptions = input.getJSONArray("options");
                    ArrayList<String> spinnerArray = new ArrayList();
                    for(int j=0; j<spinnerOptions.length(); j++){
                        spinnerArray.add(j, spinnerOptions.getString(j));
                    }
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                            this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
                    spinnerInput.setAdapter(spinnerArrayAdapter);

                    inputLlp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    spinnerInput.setLayoutParams(inputLlp);
                    formLayout.addView(spinnerInput);

                    // Add to form
                    inputForm.put(input.getString("code"), spinnerInput);
                }
                else if(inputType.equalsIgnoreCase("radio") && inputsLen == 1){
                    TextView promptText = new TextView(this);
                    LinearLayout.LayoutParams promptLlp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    promptLlp.setMargins(0, 5, 0, 10);

                    if(input.has("help_text")) {
                        promptText.setLayoutParams(promptLlp);
                        promptText.setText(input.getString("help_text"));
                    }

                    JSONArray options = input.getJSONArray("options");
                    // The synthetic page holds only the options and the prompt flag.
                    // displayIconizedRadioInput reads its options, and isMatchSelectionPrompt
                    // decides each row's listener.
                    page = new ModulePage();
                    page.setOptions(options);
                    page.setIsPrompt();

                    isFormInput = true;
                    formHasSingleRadioInput = true;

                    // Remove form views (options are shown as iconized items)
                    formLayout.removeAllViews();

                    // Replace form with prompt
                    systemContentLayout.addView(promptTextView);

                    displayIconizedRadioInput();
                }

                // Add to layout
                if(input.has("help_text") && !isFormInput) {
                    TextView promptText = new TextView(this);
                    promptText.setLayoutParams(promptTextLlp);
                    promptText.setText(input.getString("help_text"));
                    formLayout.addView(promptText);
                }
            }
        }
        catch (Exception e){
            Util.printException(e);
        }

        // A single radio input is answered by tapping a row, so no Submit button is added.
        boolean addSubmitButton = !formHasSingleRadioInput;
        LinearLayout bottomButtonsLayout = getBottomButtonsLayout();

        ContextThemeWrapper buttonsContextThemeWrapper = new ContextThemeWrapper(this, R.style.ThemeButton);
        if(addSubmitButton) {

            String buttonLabel = "Submit";
            Button submitButton = new Button(buttonsContextThemeWrapper);
            submitButton.setBackgroundResource(R.drawable.button_whitebg_cornered);
            try {
                JSONObject click = menuItem.getJSONObject("click");
                if(click.has("submit_label"))
                    buttonLabel = click.getString("submit_label");
            }
            catch (Exception e){}
            // Spaces pad the label to widen the button without changing its layout params.
            buttonLabel = "    "+buttonLabel+"    ";
            submitButton.setText(buttonLabel);
            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonLayoutParams.setMargins(0, 40, 40, 0);
            submitButton.setLayoutParams(buttonLayoutParams);

            bottomButtonsLayout.addView(submitButton);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    collectInputsProcess();
                }
            });
        }

        addCancelButton(bottomButtonsLayout);

        /*
         * Put form in a scroll view,
         * and add to system content area
         */
        if(!isFormInput) {
            ScrollView scrollView = getScrollableContentView();
            scrollView.addView(formLayout);
            systemContentLayout.addView(scrollView);
        }

        systemContentLayout.addView(bottomButtonsLayout);
    }

    /**
     * Clears the red field error set by collectInputsProcess as soon as the field holds text
     * again. An edit that leaves the field empty keeps the error.
     */
    private void addRemoveErrorOnTextChange(final EditText view){
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(view.getError() != null){
                    if(view.getText().length() > 0)
                        view.setError(null);
                }
            }
        });
    }

    /**
     * Also clears the error when the field loses focus, even if it is still empty. The next submit
     * sets it again.
     */
    private void addRemoveErrorWhenFocusIsLost(final EditText view){
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && (view.getError() != null) ) {
                    view.setError(null);
                }
            }
        });
    }

    private void setTextViewColor(TextView textView){
        textView.setTextColor(ContextCompat.getColor(this, R.color.colorBlack));
    }

    /**
     * Puts the page title in the action bar and the subtitle in ContentTitleTextView. The help
     * text is appended, so it lands after whatever the content area already holds, which is the
     * top actions when called from proceed.
     */
    private void setPageTitles(){
        getSupportActionBar().setTitle(page.getPageTitle());
        TextView subtitleTextView = findViewById(R.id.ContentTitleTextView);
        subtitleTextView.setText(page.getPageSubTitle());

        // Check for a prompt text .. (optional)
        setPageHelpText();
    }

    private void setPageHelpText(){
        if( ! page.hasHelpText() )
            return;

        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView helpTextView = new TextView(this);
        helpTextView.setLayoutParams(textViewLayoutParams);
        helpTextView.setText(page.getHelpText());

        helpTextView.setPadding(0, 5, 0, 15);

        setTextViewColor(helpTextView);

        systemContentLayout.addView(helpTextView);
    }

    private void fitTextViewContent(TextView textView){
        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(textViewLayoutParams);
    }

    /**
     * A horizontal row. Buttons appear in the order they are added, which is why Submit is always
     * added before Cancel.
     */
    private LinearLayout getBottomButtonsLayout(){
        LinearLayout bottomButtonsLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomButtonsLayout.setLayoutParams(layoutParams);
        bottomButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);

        return bottomButtonsLayout;
    }

    /**
     * Adds the submit button for the selected radio option.
     * @param buttonsLayout layout to add the button to
     */
    private void addSubmitButton(LinearLayout buttonsLayout){
        String buttonLabel = "Next";
        if(page.hasSubmitButtonLabel())
            buttonLabel = page.getSubmitButtonLabel();
        ContextThemeWrapper buttonsContextThemeWrapper = new ContextThemeWrapper(this, R.style.ThemeButton);

        Button submitButton = new Button(buttonsContextThemeWrapper);
        submitButton.setBackgroundResource(R.drawable.button_whitebg_cornered);

        buttonLabel = "    "+buttonLabel+"    ";
        submitButton.setText(buttonLabel);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.setMargins(0, 40, 40, 0);
        submitButton.setLayoutParams(buttonLayoutParams);
        buttonsLayout.addView(submitButton);

        /*
         * Add click listener
         */
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each radio button's view id is the option number set in displayRadioInput, so
                // that id is the value sent. It goes to StudyAsyncTask as an answer when the page
                // has a question, otherwise to SubmitAsyncTask as a menuMap key. If no button is
                // checked, only a toast appears.
                boolean optionSelected = false;
                for(int i=0; i<radioButtons.length; i++){
                    if(radioButtons[i].isChecked()){
                        optionSelected = true;
                        int inputVal = radioButtons[i].getId();

                        if(page.hasQuestion())
                            new StudyAsyncTask().execute(inputVal+"");
                        else
                            new SubmitAsyncTask().execute(inputVal+"");

                        break;
                    }
                }
                if(!optionSelected)
                    toastShort("Please select an option");
            }
        });
    }

    /**
     * Cancel has no right margin because it is always the last button in its row. It behaves like
     * the toolbar back arrow.
     */
    private void addCancelButton(LinearLayout buttonsLayout){
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.setMargins(0, 40, 0, 0);

        ContextThemeWrapper buttonsContextThemeWrapper = new ContextThemeWrapper(this, R.style.ThemeButton);

        Button cancelButton = new Button(buttonsContextThemeWrapper);
        cancelButton.setBackgroundResource(R.drawable.button_whitebg_cornered);
        String label = "    Cancel    ";
        cancelButton.setText(label);
        cancelButton.setLayoutParams(buttonLayoutParams);
        buttonsLayout.addView(cancelButton);

        /*
         * Add click listener
         */
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackRequest();
            }
        });

    }

    /**
     * Shows the page notes with Next and Cancel buttons. Next posts msisdn, "next": "continue" and
     * the page's api.
     */
    private void displayDialogPage(){
        setPageTitles();

        LinearLayout.LayoutParams textLlp;
        TextView notesText;

        textLlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        notesText = new TextView(this);
        notesText.setLayoutParams(textLlp);
        String text = page.getNotes();
        notesText.setText(text);
        setTextViewColor(notesText);
        notesText.setTextSize(13f);

        notesText.setPadding(0, 5, 0, 15);

        systemContentLayout.addView(notesText);

        String buttonLabel = "Next";
        if(page.hasSubmitButtonLabel())
            buttonLabel = page.getSubmitButtonLabel();
        LinearLayout bottomButtonsLayout = getBottomButtonsLayout();

        ContextThemeWrapper buttonsContextThemeWrapper = new ContextThemeWrapper(this, R.style.ThemeButton);

        Button submitButton = new Button(buttonsContextThemeWrapper);
        submitButton.setBackgroundResource(R.drawable.button_whitebg_cornered);
        buttonLabel = "    "+buttonLabel+"    ";
        submitButton.setText(buttonLabel);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.setMargins(0, 40, 40, 0);
        submitButton.setLayoutParams(buttonLayoutParams);
        bottomButtonsLayout.addView(submitButton);

        /*
         * Add click listener
         */
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map requestParams = new HashMap();
                requestParams.put("msisdn", phoneNumber);
                requestParams.put("next", "continue");
                requestParams.put("api", page.getApi());
                // Storing the map in postParams makes PostAsyncTask send it unchanged, skipping
                // click params and confirmation.
                postParams = requestParams;

                new PostAsyncTask().execute(requestParams);
            }
        });

        addCancelButton(bottomButtonsLayout);

        systemContentLayout.addView(bottomButtonsLayout);
    }

    /**
     * Lists name/value pairs in a two-column table. Submit sends the fixed value "1" through
     * SubmitAsyncTask, which looks it up in menuMap.
     */
    private void displayConfirmInputsPage(){
        setPageTitles();

        TableLayout tableLayout = new TableLayout(this);
        TableRow.LayoutParams tableLayoutParams = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tableLayout.setLayoutParams(tableLayoutParams);

        JSONArray confirmInputs = page.getConfirmInputs();

        for(int i=0; i<confirmInputs.length(); i++){
            TableRow tableRow = new TableRow(this);
            TextView keyText = new TextView(this);
            TextView valueText = new TextView(this);
            try {
                JSONObject confirmInput = confirmInputs.getJSONObject(i);

                keyText.setText(confirmInput.getString("name"));
                keyText.setTypeface(null, Typeface.BOLD);
                TableRow.LayoutParams keyTrLayoutParams = new TableRow.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                keyTrLayoutParams.setMargins(0, 0, 30, 0);
                keyText.setLayoutParams(keyTrLayoutParams);

                valueText.setText(confirmInput.getString("value"));
            }
            catch (Exception e){
                Util.printException(e);
                String pageTitle = page.getPageTitle();
                String subtitle = page.getPageSubTitle();
                // Returns before the table and buttons are attached, so only the titles and help
                // text stay on screen behind the dialog.
                launchErrorActivity(pageTitle, subtitle, "Error parsing data.");
                return;
            }
            tableRow.addView(keyText);
            tableRow.addView(valueText);

            tableLayout.addView(tableRow);
        }

        systemContentLayout.addView(tableLayout);

        String buttonLabel = "Next";
        if(page.hasSubmitButtonLabel())
            buttonLabel = page.getSubmitButtonLabel();
        LinearLayout bottomButtonsLayout = getBottomButtonsLayout();

        ContextThemeWrapper buttonsContextThemeWrapper = new ContextThemeWrapper(this, R.style.ThemeButton);

        Button submitButton = new Button(buttonsContextThemeWrapper);
        submitButton.setBackgroundResource(R.drawable.button_whitebg_cornered);
        buttonLabel = "    "+buttonLabel+"    ";
        submitButton.setText(buttonLabel);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.setMargins(0, 40, 40, 0);
        submitButton.setLayoutParams(buttonLayoutParams);
        bottomButtonsLayout.addView(submitButton);

        /*
         * Add click listener
         */
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*
                 * Just submit finished = yes.
                 * No need for values as input is not dynamic.
                 */
                new SubmitAsyncTask().execute("1");
            }
        });

        addCancelButton(bottomButtonsLayout);

        systemContentLayout.addView(bottomButtonsLayout);
    }

    /**
     * Display a page with a single text or number input.
     */
    private void displayInputPage(){
        setPageTitles();

        inputTextEdit = new EditText(this);
        LinearLayout.LayoutParams textInputLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        inputTextEdit.setLayoutParams(textInputLayoutParams);
        if(page.hasDefaultValue())
            inputTextEdit.setText(page.getDefaultValue());
        if(page.isNumberInput())
            inputTextEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        systemContentLayout.addView(inputTextEdit);

        // Add validation error if this is an input error message state
        if(page.hasValidationError()){
            // Shown when the reply is the same input page carrying a validation message. The red
            // text sits under the field.
            TextView errorTextView = new TextView(this);
            LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            textViewLayoutParams.setMargins(0, 5, 0, 15);
            errorTextView.setLayoutParams(textViewLayoutParams);
            String validationMessage = page.getValidationError();
            errorTextView.setText(validationMessage);
            errorTextView.setTextColor(Color.parseColor("#FF0000"));
            systemContentLayout.addView(errorTextView);
        }

        String buttonLabel = "Next";
        if(page.hasSubmitButtonLabel())
            buttonLabel = page.getSubmitButtonLabel();
        LinearLayout bottomButtonsLayout = getBottomButtonsLayout();

        ContextThemeWrapper buttonsContextThemeWrapper = new ContextThemeWrapper(this, R.style.ThemeButton);

        Button submitButton = new Button(buttonsContextThemeWrapper);
        submitButton.setBackgroundResource(R.drawable.button_whitebg_cornered);
        buttonLabel = "    "+buttonLabel+"    ";
        submitButton.setText(buttonLabel);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.setMargins(0, 40, 40, 0);
        submitButton.setLayoutParams(buttonLayoutParams);
        bottomButtonsLayout.addView(submitButton);

        /*
         * Add click listener
         */
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputValue = inputTextEdit.getText().toString();

                // An empty field shows the page subtitle as a toast and sends nothing.
                if(inputValue.length() == 0) {
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast =
                            Toast.makeText(getApplicationContext(),
                                    page.getPageSubTitle(), duration);
                    toast.show();
                    return;
                }

                hideKeyboard();

                // The typed text goes to SubmitAsyncTask, which uses its argument as a menuMap
                // key.
                new SubmitAsyncTask().execute(inputValue);
            }
        });

        addCancelButton(bottomButtonsLayout);

        systemContentLayout.addView(bottomButtonsLayout);
    }

    /**
     * One button per option, in option order. displayRadioInput rebuilds it, and addSubmitButton's
     * listener scans it for the checked one.
     */
    private RadioButton[] radioButtons;

    /**
     * Display menu page
     */
    private void displayRadioInputPage(){
        // Assert options available, else display error
        if( ! page.hasOptions() ){
            // With no options, an error dialog appears and nothing is drawn below the top actions.
            String pageTitle = page.getPageTitle();
            String subtitle = "No Options";
            String text = "No Options to choose from";
            launchErrorActivity(pageTitle, subtitle, text);
            return;
        }

        setPageTitles();

        boolean showCancelButton = true;

        // A question page drops the Cancel button. That only affects the plain radio branch below.
        if( page.hasQuestion() ){
            TextView questionTextView = new TextView(this);
            LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            questionTextView.setLayoutParams(textViewLayoutParams);
            String question = page.getQuestion();
            questionTextView.setText(question);
            questionTextView.setTextSize(13f);
            setTextViewColor(questionTextView);
            questionTextView.setPadding(0, 5, 0, 15);
            systemContentLayout.addView(questionTextView);

            showCancelButton = false;
        }

        LinearLayout bottomButtonsLayout = getBottomButtonsLayout();

        // Three layouts are possible. A child menu becomes a tile grid with no buttons, though an
        // empty button row is still added. Options with a menu icon become rows plus Cancel. Plain
        // options become radio buttons with Submit and, without a question, Cancel.
        if( page.isChildMenu() ){
            displayStandardChildMenu();
        }
        else if( page.hasMenuItemIcon() ) {
            displayIconizedRadioInput();
            addCancelButton(bottomButtonsLayout);
        }
        else{
            displayRadioInput();
            addSubmitButton(bottomButtonsLayout);
            if(showCancelButton)
                addCancelButton(bottomButtonsLayout);
        }

        systemContentLayout.addView(bottomButtonsLayout);
    }

    private void displayRadioInput(){
        // Builds one radio button per option, in a RadioGroup so only one can be checked.
        JSONArray options = page.getOptions();
        int optionsLen = options.length();
        RadioGroup radioGroup = new RadioGroup(this);
        radioGroup.setOrientation(LinearLayout.VERTICAL);
        radioButtons = new RadioButton[optionsLen];
        try {
            JSONObject option;
            for (int i = 0; i < optionsLen; i++) {
                option = options.getJSONObject(i);

                RadioButton rb = new RadioButton(this);
                rb.setText(option.getString("label"));
                // The option's number becomes the view id, which addSubmitButton later reads as
                // the chosen value.
                rb.setId(option.getInt("number"));
                if(option.has("color"))
                    rb.setTextColor(Color.parseColor(option.getString("color")));
                radioGroup.addView(rb);

                radioButtons[i] = rb;
            }
        }
        catch(Exception e){
            Util.printException(e);
            // A missing field, or a color string that Color.parseColor rejects, ends here. The
            // method returns before the scroll view is added, so no options appear.
            launchErrorActivity(page.getPageTitle(), "Options Error", "Error Parsing option");
            return;
        }

        ScrollView scrollView = getScrollableContentView();

        scrollView.addView(radioGroup);

        systemContentLayout.addView(scrollView);
    }

    private void displayIconizedRadioInput(){
        // Shows each option as a row with an icon and its label. A tap on a row sends the choice
        // at once: the option number, or the whole option on a match-selection page. No Submit
        // button is involved.
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);

        JSONArray options = page.getOptions();
        int optionsLen = options.length();
        for(int i=0; i<optionsLen; i++){
            LinearLayout.LayoutParams viewLayoutParams;

            TextView textView = new TextView(this);
            viewLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(viewLayoutParams);
            setTextViewColor(textView);

            ImageView imageView = new ImageView(this);
            viewLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(viewLayoutParams);
            imageView.setColorFilter(ContextCompat.getColor(this, R.color.colorAppTheme));
            imageView.setPadding(10, 0, 10, 0);

            // Stays 0 if the option has no number. The row is still built, and a tap then sends
            // "0".
            int key = 0;
            try {
                JSONObject option = options.getJSONObject(i);
                key = option.getInt("number");
                if (page.hasMenuItemIcon()) {
                    String menuIcon = page.getMenuItemIcon();
                    // getIdentifier returns 0 when no drawable has that name.
                    int resourceId = getResources().getIdentifier(menuIcon, "drawable", getPackageName());
                    imageView.setImageResource(resourceId);
                } else {
                    int resourceId = getResources().getIdentifier("ic_stop_24dp", "drawable", getPackageName());
                    imageView.setImageResource(resourceId);
                }
            }
            catch (Exception e){
                Util.printException(e);
            }

            JSONObject option;
            try {
                option = options.getJSONObject(i);
                String label = option.getString("label");

                textView.setText(label);
            }
            catch(Exception e){
                Util.printException(e);
                launchErrorActivity(page.getPageTitle(), "Parse Error", "Error Parsing options");
                // Returns before the scroll view is attached, so none of the rows built so far
                // appear.
                return;
            }

            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLayout.setLayoutParams(rowLayoutParams);
            rowLayout.setPadding(0, 20, 0, 20);

            // Alternate background color for item row.
            if( (i % 2) == 0)
                rowLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorRowAlternate));

            rowLayout.addView(imageView);
            rowLayout.addView(textView);

            if(page.isMatchSelectionPrompt())
                setMatchedItemClickListener(rowLayout, option);
            else
                setItemClickListener(rowLayout, key+"");

            layout.addView(rowLayout);
        }

        ScrollView scrollView = getScrollableContentView();

        scrollView.addView(layout);

        systemContentLayout.addView(scrollView);
    }

    /**
     * Content width in pixels
     */
    private int screenWidth;

    /**
     * Lays options out as a grid of tiles, two per row below 540 px and three otherwise. Each pass
     * fills one row starting at i, then sets i to the last index used, so the loop's increment
     * moves to the next row. With five options and three columns, row one holds 0, 1 and 2 (i
     * becomes 2, then 3). Row two holds 3 and 4, and one empty filler keeps the columns aligned.
     */
    private void displayStandardChildMenu() {
        TableLayout tableLayout = new TableLayout(this);
        TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tableLayout.setLayoutParams(tableLayoutParams);

        TableRow tableRow;
        JSONArray options = page.getOptions();
        int optionsLen = options.length();
        // Example: 480 px gives 2 columns and 720 px gives 3.
        int columns = screenWidth < 540 ? 2 : 3;
        int cols;
        int next;
        for (int i = 0; i < optionsLen; i++) {
            tableRow = createDashboardMenuRow();

            try {
                addDashboardItem(tableRow, options.getJSONObject(i));

                cols = 1;

                next = i + 1;
                if (next < optionsLen) {
                    addDashboardItem(tableRow, options.getJSONObject(next));
                    cols++;
                }

                if (columns == 3) {
                    next = i + 2;
                    if (next < optionsLen) {
                        addDashboardItem(tableRow, options.getJSONObject(next));
                        cols++;
                    }
                }


                // Pads only the last row, the one where the options ran out before the row was
                // full. Example: three options in two columns leaves option 2 alone, so one filler
                // is added.
                if (next >= optionsLen && cols < columns) {
                    int rowsMissing = columns - cols;
                    for (int j = 1; j <= rowsMissing; j++)
                        addDashboardItem(tableRow);
                }
            }
            catch(Exception e){
                Util.printException(e);
                launchErrorActivity(page.getPageTitle(), "Parse Error", "Error Parsing options");
                return;
            }

            // Moves i to the last index placed in this row, so the for loop's i++ lands on the
            // first option of the next row.
            i = next;

            tableLayout.addView(tableRow);
        }

        ScrollView scrollView = getScrollableContentView();
        scrollView.addView(tableLayout);

        systemContentLayout.addView(scrollView);
    }

    private TableRow createDashboardMenuRow(){
        TableRow tableRow = new TableRow(this);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tableRow.setLayoutParams(layoutParams);
        return tableRow;
    }

    /**
     * Builds one tile: an icon with a label below, both centered. A tap sends the option number
     * through setItemClickListener. Returns false without adding the tile when the label or number
     * is missing, leaving that row one tile short.
     */
    private boolean addDashboardItem(TableRow tableRow, JSONObject menuItem){
        LinearLayout itemLayout;
        TableRow.LayoutParams itemLlParams;
        TableRow.LayoutParams viewLayoutParams;

        itemLayout = new LinearLayout(this);
        itemLlParams = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        itemLlParams.setMargins(0,0,20,0);
        itemLayout.setLayoutParams(itemLlParams);
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        itemLayout.setPadding(20, 20, 20, 20);

        viewLayoutParams = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        viewLayoutParams.gravity = Gravity.CENTER;
        ImageView itemImageView = new ImageView(this);

        // Resolve menu item icon
        try {
            // A missing "uic" or "icon" throws, and the question-mark drawable is used instead.
            String iconName = menuItem.getJSONObject("uic").getString("icon");
            int resourceId = getResources().getIdentifier(iconName, "drawable", getPackageName());
            itemImageView.setImageResource(resourceId);
        }
        catch (Exception e){
            Util.printException(e);
            int resourceId = getResources().getIdentifier("ic_question_70dp", "drawable", getPackageName());
            itemImageView.setImageResource(resourceId);
        }

        itemImageView.setColorFilter(ContextCompat.getColor(this, R.color.colorAppTheme));
        itemImageView.setLayoutParams(viewLayoutParams);
        itemLayout.addView(itemImageView);

        TextView itemTextView = new TextView(this);
        itemTextView.setLayoutParams(viewLayoutParams);
        itemTextView.setGravity(Gravity.CENTER);
        String label;
        try {
            label = menuItem.getJSONObject("uic").getString("label");
            // ":NL:" becomes a line break so long labels can wrap on purpose inside a tile.
            if(label.contains(":NL:"))
                label = label.replace(":NL:", "\n");
            itemTextView.setText(label);
        }
        catch (Exception e){
            Util.printException(e);
            return false;
        }
        setTextViewColor(itemTextView);
        itemLayout.addView(itemTextView);

        try {
            setItemClickListener(itemLayout, menuItem.getInt("number") + "");
        }
        catch (Exception e){
            Util.printException(e);
            return false;
        }

        setItemTouchListener(itemLayout, itemImageView, itemTextView);

        tableRow.addView(itemLayout);

        return true;
    }

    /**
     * An empty tile with no content or listener, used only to pad the last grid row.
     */
    private void addDashboardItem(TableRow tableRow){
        LinearLayout itemLayout;
        TableRow.LayoutParams itemLlParams;
        itemLayout = new LinearLayout(this);
        itemLlParams = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        itemLayout.setLayoutParams(itemLlParams);
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        tableRow.addView(itemLayout);
    }

    public void setItemClickListener(final View itemLayout, final String inputVal){
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // isFormInput is read when the tap happens, not when the listener is set. The same
                // rows therefore act as a form answer or a menu choice, depending on the state at
                // that moment.
                if(isFormInput) {
                    collectInputProcess(inputVal);
                    return;
                }

                new SubmitAsyncTask().execute(inputVal);
            }
        });
    }

    /**
     * Passes the whole option JSON so searchByExactValue can choose between its id and its label.
     */
    public void setMatchedItemClickListener(final View itemLayout, final JSONObject match){
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchByExactValue(match);
            }
        });
    }

    /**
     * Inverts the tile colors while pressed and restores them when the finger lifts.
     */
    private void setItemTouchListener(final LinearLayout itemLayout, final ImageView imageView, final TextView textView){
        itemLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        itemLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        break;
                    case MotionEvent.ACTION_UP:
                        itemLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
                }
                // Returning false lets the tile's click listener fire after the touch.
                return false;
            }
        });
    }

    /**
     * Shows either one text block or a list, chosen by the shape of the page texts. A list of row
     * groups becomes a key/value table, a list of objects becomes rows with checkboxes, and
     * anything else is plain strings. A null from any of those builders shows a parse-error dialog
     * and skips the action buttons.
     */
    private void displayInformationPage(){
        setPageTitles();

        boolean hasPageText = page.hasPageText();
        if(hasPageText) {
            TextView textView = new TextView(this);
            fitTextViewContent(textView);

            String text = page.getPageText();
            textView.setText(text);
            setTextViewColor(textView);

            textView.setPadding(0, 5, 0, 15);

            systemContentLayout.addView(textView);
        }
        else if(page.hasPageTexts()) {

            // Exactly one builder runs, chosen by listItemIsList and then listItemIsDict. Each
            // builder returns null on bad data instead of throwing.
            if (page.listItemIsList()) {
                ScrollView scrollView = getComplexListItem();
                if(scrollView == null){
                    String subtitle = page.getPageTitle();
                    launchErrorActivity(subtitle, "Parse Error", "Error while parsing Content");
                    return;
                }
                systemContentLayout.addView(scrollView);
            }
            else if (page.listItemIsDict()) {
                ScrollView scrollView = getActionListItem();
                if(scrollView == null){
                    String subtitle = page.getPageTitle();
                    launchErrorActivity(subtitle, "Parse Error", "Error while parsing Content");
                    return;
                }
                systemContentLayout.addView(scrollView);
            } else {
                ScrollView scrollView = getTextListItem();
                if(scrollView == null){
                    String subtitle = page.getPageTitle();
                    launchErrorActivity(subtitle, "Parse Error", "Error while parsing Content");
                    return;
                }
                systemContentLayout.addView(scrollView);
            }
        }

        // The button row is added even when the page has no actions, as an empty row.
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayout.setLayoutParams(llParams);

        LinearLayout.LayoutParams submitButtonLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        submitButtonLayoutParams.setMargins(0, 40, 30, 0);

        ContextThemeWrapper buttonsContextThemeWrapper = new ContextThemeWrapper(this, R.style.ThemeButton);

        // Each action becomes a button that runs executeAction with its api and label. A malformed
        // action stops the loop, and the method returns before the row is added.
        if(page.hasActions()){
            JSONArray actions = page.getActions();
            String label;
            for(int i=0; i<actions.length(); i++){
                try {
                    final JSONObject action = actions.getJSONObject(i);
                    Button actionButton = new Button(buttonsContextThemeWrapper);
                    actionButton.setBackgroundResource(R.drawable.button_whitebg_cornered);
                    label = "    "+action.getString("label")+"    ";
                    actionButton.setText(label);
                    actionButton.setLayoutParams(submitButtonLayoutParams);

                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                executeAction(action.getString("api"),
                                        action.getString("label"));
                            }
                            catch (Exception e){
                                Util.printException(e);
                            }
                        }
                    });

                    buttonLayout.addView(actionButton);
                }
                catch (Exception e){
                    Util.printException(e);
                    return;
                }
            }
        }

        systemContentLayout.addView(buttonLayout);
    }

    /**
     * A popup page reached directly from SystemInitAsyncTask is marked there with
     * setParentPageEmpty and opens ErrorActivity. Otherwise the popup appears as a dialog over the
     * current content.
     */
    private void displayPopupPage(){
        if (page.parentPageIsEmpty())
            startErrorActivity(page.getPageSubTitle(), page.getPageText());
        else
            showDialog(page.getPageSubTitle(), page.getPageText());
    }

    /**
     * One table row per string, with rows 0, 2, 4 shaded. Returns null at the first entry that
     * cannot be read as a string, so the caller can show an error.
     */
    public ScrollView getTextListItem(){
        JSONArray pageTexts = page.getPageTexts();

        TableLayout listItemsTableLayout = new TableLayout(this);
        TableRow.LayoutParams listItemsTableLayoutParams = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        listItemsTableLayout.setLayoutParams(listItemsTableLayoutParams);

        String pageText;
        for(int i=0; i<pageTexts.length(); i++){

            TableRow tableRow = new TableRow(this);
            TableRow.LayoutParams tableRowLayoutParams = new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tableRow.setLayoutParams(tableRowLayoutParams);

            try {
                pageText = pageTexts.getString(i);
            }
            catch(Exception e){
                Util.printException(e);
                return null;
            }

            // A string starting with "TITLE::" becomes a bold heading with the marker removed;
            // "TITLE::Results" shows "Results". replace removes every occurrence of the marker,
            // not only the prefix.
            if(pageText.startsWith("TITLE::")){
                String titleText = pageText.replace("TITLE::", "");

                TextView fieldValueTextView = new TextView(this);
                setTextViewColor(fieldValueTextView);
                TableRow.LayoutParams titleViewLayoutParams = new TableRow.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                fieldValueTextView.setLayoutParams(titleViewLayoutParams);

                fieldValueTextView.setText(titleText);
                fieldValueTextView.setTextColor(ContextCompat.getColor(this, R.color.color333));
                fieldValueTextView.setTypeface(null, Typeface.BOLD);
                fieldValueTextView.setPadding(20, 25, 20, 25);

                tableRow.addView(fieldValueTextView);
            }
            else if (page.hasListItemIcon()) {

                LinearLayout listItemLayout = new LinearLayout(this);
                TableRow.LayoutParams listItemLayoutParams = new TableRow.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                listItemLayout.setLayoutParams(listItemLayoutParams);
                listItemLayout.setOrientation(LinearLayout.HORIZONTAL);
                listItemLayout.setPadding(5, 25, 0, 25);

                ImageView iconImageView = new ImageView(this);

                try {
                    String iconName = page.getListItemIcon();
                    int resourceId = getResources().getIdentifier(iconName, "drawable", getPackageName());
                    iconImageView.setImageResource(resourceId);
                } catch (Exception e) {
                    Util.printException(e);
                    int resourceId = getResources().getIdentifier("ic_stop_24dp", "drawable", getPackageName());
                    iconImageView.setImageResource(resourceId);
                }
                iconImageView.setColorFilter(ContextCompat.getColor(this, R.color.colorAppTheme));
                iconImageView.setLayoutParams(listItemLayoutParams);
                iconImageView.setPadding(0, 0, 10, 0);
                listItemLayout.addView(iconImageView);

                TextView fieldValueTextView = new TextView(this);
                setTextViewColor(fieldValueTextView);
                TableRow.LayoutParams fieldValueTextViewLayoutParam = new TableRow.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                fieldValueTextView.setLayoutParams(fieldValueTextViewLayoutParam);
                fieldValueTextView.setText(pageText);
                listItemLayout.addView(fieldValueTextView);

                tableRow.addView(listItemLayout);
            } else{
                TextView fieldValueTextView = new TextView(this);
                setTextViewColor(fieldValueTextView);
                TableRow.LayoutParams fieldValueTextViewLayoutParam = new TableRow.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                fieldValueTextView.setLayoutParams(fieldValueTextViewLayoutParam);
                fieldValueTextView.setText(pageText);
                fieldValueTextView.setPadding(20, 25, 20, 25);
                tableRow.addView(fieldValueTextView);
            }


            // Alternate background color for item row.
            if( (i % 2) == 0)
                tableRow.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRowAlternate));

            listItemsTableLayout.addView(tableRow);
        }

        ScrollView scrollView = getScrollableContentView();
        scrollView.addView(listItemsTableLayout);
        return scrollView;
    }

    /**
     * Each entry must be an object with "value" text and an integer "id". Each row gets the list
     * icon, the text and a checkbox. Any missing field returns null so the caller can show an
     * error.
     */
    public ScrollView getActionListItem(){
        JSONArray pageTexts = page.getPageTexts();

        TableLayout listItemsTableLayout = new TableLayout(this);
        TableRow.LayoutParams listItemsTableLayoutParams = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        listItemsTableLayout.setLayoutParams(listItemsTableLayoutParams);

        JSONObject pageText;
        for(int i=0; i<pageTexts.length(); i++){

            TableRow tableRow = new TableRow(this);
            TableRow.LayoutParams tableRowLayoutParams = new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tableRow.setLayoutParams(tableRowLayoutParams);

            try{
                pageText = pageTexts.getJSONObject(i);
            }
            catch(Exception e){
                Util.printException(e);
                return null;
            }

            LinearLayout listItemLayout;
            TableRow.LayoutParams listItemLayoutParams;
            listItemLayout = new LinearLayout(this);
            listItemLayoutParams = new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            listItemLayout.setLayoutParams(listItemLayoutParams);
            listItemLayout.setOrientation(LinearLayout.HORIZONTAL);
            listItemLayout.setPadding(5, 25, 0, 25);

            ImageView iconImageView = new ImageView(this);

            try {
                String iconName = page.getListItemIcon();
                int resourceId = getResources().getIdentifier(iconName, "drawable", getPackageName());
                iconImageView.setImageResource(resourceId);
            }
            catch (Exception e){
                Util.printException(e);
                int resourceId = getResources().getIdentifier("ic_stop_24dp", "drawable", getPackageName());
                iconImageView.setImageResource(resourceId);
            }
            iconImageView.setColorFilter(ContextCompat.getColor(this, R.color.colorAppTheme));
            iconImageView.setLayoutParams(listItemLayoutParams);
            iconImageView.setPadding(0,0,10,0);
            listItemLayout.addView(iconImageView);

            TextView fieldValueTextView = new TextView(this);
            setTextViewColor(fieldValueTextView);
            TableRow.LayoutParams fieldValueTextViewLayoutParam = new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fieldValueTextView.setLayoutParams(fieldValueTextViewLayoutParam);
            try {
                fieldValueTextView.setText(pageText.getString("value"));
            }
            catch (Exception e){
                Util.printException(e);
                return null;
            }
            listItemLayout.addView(fieldValueTextView);

            tableRow.addView(listItemLayout);

            final int id;
            CheckBox checkBox = new CheckBox(this);
            try {
                // id is final so the click listener can capture it. Checking adds the id to
                // actionValues and unchecking removes it.
                id = pageText.getInt("id");
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        if(cb.isChecked()) {
                            try {
                                if(!actionValues.containsKey(id))
                                    actionValues.put(id, id);
                            }
                            catch (Exception e){
                                Util.printException(e);
                            }
                        }
                        else{
                            if(actionValues.containsKey(id))
                                actionValues.remove(id);
                        }
                    }
                });
            }
            catch (Exception e){
                Util.printException(e);
                return null;
            }

            TableRow.LayoutParams checkBoxTrLP = new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);

            // Layout to ensure checkbox is inline
            // in case it needs to be aligned center or right.
            LinearLayout checkBoxLayout = new LinearLayout(this);
            checkBoxLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Right gravity in a weighted layout pushes the checkbox to the row's far edge,
            // whatever the text width.
            checkBoxLayout.setGravity(Gravity.RIGHT);
            checkBoxLayout.setPadding(0, 0, 15, 0);
            checkBoxLayout.setLayoutParams(checkBoxTrLP);
            checkBoxLayout.addView(checkBox);

            tableRow.addView(checkBoxLayout);

            // Alternate background color for item row.
            if( (i % 2) == 0)
                tableRow.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRowAlternate));

            listItemsTableLayout.addView(tableRow);
        }

        ScrollView scrollView = getScrollableContentView();
        scrollView.addView(listItemsTableLayout);
        return scrollView;
    }

    /**
     * pageTexts is a list of groups, each a list of [key, value] pairs. For example,
     * [[["Score","80"],["Rank","2"]],[["Score","75"]]] gives three rows, and the first two are
     * shaded because shading follows the group index, not the row. It calls setPageTitles itself
     * before building.
     */
    public ScrollView getComplexListItem() {
        setPageTitles();

        JSONArray pageTexts = page.getPageTexts();

        TableLayout listItemsTableLayout = new TableLayout(this);
        TableLayout.LayoutParams listItemsTableLayoutParams = new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        listItemsTableLayout.setLayoutParams(listItemsTableLayoutParams);

        JSONArray pageText;

        for (int i = 0; i < pageTexts.length(); i++) {
            try {
                // A group that is not an array, or a pair with fewer than two entries, throws here
                // and returns null.
                JSONArray pageTextRowList = pageTexts.getJSONArray(i);

                for (int j = 0; j < pageTextRowList.length(); j++) {
                    TableRow tableRow = new TableRow(this);
                    TableRow.LayoutParams tableRowLayoutParams = new TableRow.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    tableRow.setLayoutParams(tableRowLayoutParams);

                    pageText = pageTextRowList.getJSONArray(j);

                    TextView fieldKeyTextView = new TextView(this);
                    fieldKeyTextView.setText(pageText.getString(0));
                    TableRow.LayoutParams fieldKeyTextViewLayoutParam = new TableRow.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    fieldKeyTextView.setLayoutParams(fieldKeyTextViewLayoutParam);
                    setTextViewColor(fieldKeyTextView);
                    fieldKeyTextView.setPadding(10, 10, 30, 10);
                    tableRow.addView(fieldKeyTextView);

                    TextView fieldValueTextView = new TextView(this);
                    fieldValueTextView.setText(pageText.getString(1));
                    TableRow.LayoutParams fieldValueTextViewLayoutParam = new TableRow.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    fieldValueTextView.setLayoutParams(fieldValueTextViewLayoutParam);
                    tableRow.addView(fieldValueTextView);

                    // Alternate background color for item row.
                    if ((i % 2) == 0)
                        tableRow.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRowAlternate));

                    listItemsTableLayout.addView(tableRow);
                }
            } catch (Exception e) {
                Util.printException(e);
                return null;
            }
        }

        ScrollView scrollView = getScrollableContentView();
        scrollView.addView(listItemsTableLayout);

        return scrollView;
    }

    private ScrollView getScrollableContentView(){
        ScrollView scrollView = new ScrollView(this);
        // Weight 1 lets the scroll view take the space left in its LinearLayout parent, so rows
        // scroll while the button row added after it stays visible.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        scrollView.setLayoutParams(scrollParams);

        return scrollView;
    }

    /**
     * Shows a dialog titled with the subtitle rather than opening another activity.
     */
    private void launchErrorActivity(String pageTitle, String subtitle, String message){
        showDialog(subtitle, message);
    }

    /**
     * Opens ErrorActivity with the subtitle as both page title and error title, a Continue button
     * and "Dashboard" as the next activity. It is used for failures of the initial task and for
     * popup pages with no screen behind them.
     */
    private void startErrorActivity(String subTitle, String message){
        Intent intent = new Intent(this, ErrorActivity.class);
        intent.putExtra(EXTRA_PAGE_TITLE, subTitle);
        intent.putExtra(EXTRA_ERROR_TITLE, subTitle);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_NEXT_ACTIVITY, "Dashboard");
        String label = "Continue";
        intent.putExtra(EXTRA_BUTTON_LABEL, label);
        startActivity(intent);
    }

    /**
     * Shows a dialog with OK and Cancel. Each button checks the page data for "onok" or
     * "oncancel". Only action "execapi" with api "liststudents" does anything: it starts
     * HttpPostAsyncTask. If page is null, the exception is caught and logged, so the button just
     * closes the dialog.
     */
    private void showDialog(String title, String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        try {
                            // Reads the current page when the button is pressed, not when the
                            // dialog was built.
                            JSONObject data = page.getData();
                            if(data.has("onok")) {
                                JSONObject action = data.getJSONObject("onok");
                                switch (action.getString("action")) {
                                    case "execapi":
                                        switch (action.getString("api")) {
                                            case "liststudents":
                                                JSONObject param = new JSONObject();
                                                param.put("msisdn", phoneNumber);
                                                param.put("api", "liststudents");
                                                new HttpPostAsyncTask().execute(param);
                                                break;
                                        }
                                        break;
                                }
                            }
                        }
                        catch (Exception e){
                            Log.e(LogPrefix(), e.toString());
                        }
                    }
                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        try {
                            JSONObject data = page.getData();
                            if(data.has("oncancel")) {
                                JSONObject action = data.getJSONObject("oncancel");
                                switch (action.getString("action")) {
                                    case "execapi":
                                        switch (action.getString("api")) {
                                            case "liststudents":
                                                JSONObject param = new JSONObject();
                                                param.put("msisdn", phoneNumber);
                                                param.put("api", "liststudents");
                                                new HttpPostAsyncTask().execute(param);
                                                break;
                                        }
                                        break;
                                }
                            }
                        }
                        catch (Exception e){
                            Log.e(LogPrefix(), e.toString());
                        }
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Two-argument form used by the tasks' onPostExecute methods; it shows a dialog as well.
     */
    private void launchErrorActivity(String subTitle, String message){
        showDialog(subTitle, message);
    }

    /**
     * Hides the soft keyboard through the focused view's window token. With no focused view,
     * nothing happens.
     */
    private void hideKeyboard(){
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void setLogPrefixText(String logPrefixText){
        logPrefix = logPrefixText;
    }

    /**
     * Example: after PostAsyncTask starts, log lines are tagged "MOC.PostAsyncTask".
     */
    private String LogPrefix(){
        return "MOC."+logPrefix;
    }

    /**
     * The request map that PostAsyncTask parked while waiting for confirmation.
     * requestActionConfirmation resends it after Yes.
     */
    private Map confirmParams;

    /**
     * Posts a map of request fields and turns the reply into the next page. When postParams is
     * null, the request belongs to the item's own flow: an unconfirmed click.confirmation stops
     * here with the sentinel result. Otherwise the click's params are merged in, overwriting keys
     * with the same name. In that branch the click must have "params"; without it, getJSONObject
     * throws and the task reports a processing error.
     */
    private class PostAsyncTask extends AsyncTask<Map, String, JSONObject> {
        @Override
        protected JSONObject doInBackground(Map... params) {
            setLogPrefixText("PostAsyncTask");

            String displayMessage = "Please wait ..";
            publishProgress(displayMessage);

            try {
                JSONObject requestParams = new JSONObject(params[0]);

                // Non-null postParams marks a request built in full elsewhere (an executeAction or
                // dialog-page request), so the item's params and confirmation are not applied.
                if(postParams == null) {
                    JSONObject click = menuItem.getJSONObject("click");
                    if (click.has("confirmation")) {
                        JSONObject confirmation = click.getJSONObject("confirmation");
                        if (!confirmation.has("confirmed")) {

                            // Prompt for action confirmation (with Yes & No)
                            confirmParams = params[0];
                            return asyncTaskResult("__request_confirmation__");
                        }
                    }

                    JSONObject param = click.getJSONObject("params");

                    Iterator<String> iter = param.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        Object objValue = param.get(key);
                        requestParams.put(key, objValue);
                    }
                }

                // Failure text comes from the keys SubmitHttpRequest set on requestParams.
                if( ! SubmitHttpRequest(requestParams) ){
                    if(requestParams.has("errorTitle"))
                        return asyncTaskResult(requestParams.getString("errorTitle"), requestParams.getString("error"));
                    return asyncTaskResult(requestParams.getString("error"));
                }

                String serverResponse = requestParams.getString("response");

                try {
                    JSONObject jsonObject = new JSONObject(serverResponse);
                    // page is replaced before dataParsed is checked. On a parse failure page still
                    // holds the unparsed object, but the non-null result sends onPostExecute to
                    // the error branch first.
                    page = new ModulePage(jsonObject);
                    if( ! page.dataParsed() )
                        return asyncTaskResult("Failed to parse system response");
                }
                catch(Exception e){
                    Log.e(LogPrefix(), e.toString());
                    Util.printException(e);
                    return asyncTaskResult("Processing error");
                }
            }
            catch (Exception e){
                Log.e(LogPrefix(), e.toString());
                Util.printException(e);
                return asyncTaskResult("Processing error");
            }

            // Null means success: onPostExecute then renders the new page.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... text) {
            String message = "Please wait ..";
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject asyncResult) {
            //stopping the progress dialog
            progressDialog.dismiss();

            // A non-null result is either a failure or the confirmation sentinel. Otherwise, a
            // null page means nothing was built, an error page is shown as a dialog, and anything
            // else goes to proceed.
            if(asyncResult != null) {
                try {
                    String message = asyncResult.getString("message");
                    if (message.equalsIgnoreCase("__request_confirmation__")){
                        JSONObject click = menuItem.getJSONObject("click");
                        JSONObject confirmation = click.getJSONObject("confirmation");
                        requestActionConfirmation(confirmation, "PostAsyncTask");
                    }
                    else {
                        String subtitle = "Request Failed";
                        if (asyncResult.has("title"))
                            subtitle = asyncResult.getString("title");
                        launchErrorActivity(subtitle, message);
                    }
                }
                catch (Exception e1){
                    Log.e(LogPrefix(), e1.toString());
                }
            }
            else if(page == null){
                launchErrorActivity("Request Failed", "Failed to initialize page. Click button below to continue");
            }
            else if(page.isError()){
                String pageTitle = page.getPageTitle();
                String subtitle = page.getPageSubTitle();
                String text = page.getPageText();
                launchErrorActivity(pageTitle, subtitle, text);
            } else {
                proceed();
            }
        }
    }

    /**
     * Posts JSON built in code, such as the student sync and the student list. It sets msisdn and
     * lets database.getStudentsForSync prepare the request. When that returns false, it reports
     * the request's "subtitle" and "text" instead of posting. The reply is handled like
     * PostAsyncTask's.
     */
    private class HttpPostAsyncTask extends AsyncTask<JSONObject, String, JSONObject> {
        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            setLogPrefixText("HttpPostAsyncTask");

            String displayMessage = "Please wait ..";
            publishProgress(displayMessage);

            try {
                JSONObject requestData = params[0];

                requestData.put("msisdn", phoneNumber);

                // Must run before SubmitHttpRequest because it can add fields to the request body.
                boolean studentsCollected = database.getStudentsForSync(requestData);
                if( ! studentsCollected )
                    return asyncTaskResult(requestData.getString("subtitle"), requestData.getString("text"));

                if( ! SubmitHttpRequest(requestData) ){
                    if(requestData.has("errorTitle"))
                        return asyncTaskResult(requestData.getString("errorTitle"), requestData.getString("error"));
                    return asyncTaskResult(requestData.getString("error"));
                }

                String serverResponse = requestData.getString("response");

                try {
                    JSONObject jsonObject = new JSONObject(serverResponse);
                    page = new ModulePage(jsonObject);
                    if( ! page.dataParsed() )
                        return asyncTaskResult("Failed to parse system response");
                }
                catch(Exception e){
                    Log.e(LogPrefix(), e.toString());
                    return asyncTaskResult("Processing error");
                }
            }
            catch (Exception e){
                Log.e(LogPrefix(), e.toString());
                return asyncTaskResult("Processing error");
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... text) {
            String message = "Please wait ..";
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject asyncResult) {
            //stopping the progress dialog
            progressDialog.dismiss();

            if(asyncResult != null) {
                try {
                    String message = asyncResult.getString("message");
                    if (message.equalsIgnoreCase("__request_confirmation__")){
                        JSONObject click = menuItem.getJSONObject("click");
                        JSONObject confirmation = click.getJSONObject("confirmation");
                        requestActionConfirmation(confirmation, "PostAsyncTask");
                    }
                    else {
                        String subtitle = "Request Failed";
                        if (asyncResult.has("title"))
                            subtitle = asyncResult.getString("title");
                        launchErrorActivity(subtitle, message);
                    }
                }
                catch (Exception e1){
                    Log.e(LogPrefix(), e1.toString());
                }
            }
            else if(page == null){
                launchErrorActivity("Request Failed", "Failed to initialize page. Click button below to continue");
            }
            else if(page.isError()){
                String pageTitle = page.getPageTitle();
                String subtitle = page.getPageSubTitle();
                String text = page.getPageText();
                launchErrorActivity(pageTitle, subtitle, text);
            } else {
                proceed();
            }
        }
    }

    /**
     * Fetches remote options for radio inputs before the form is drawn. An "options_api" value is
     * a comma-separated list: an api name, then key:value pairs. For example,
     * "listclasses,term:2,grade:4" becomes {"index": i, "api": "listclasses", "term": "2",
     * "grade": "4"}. All such entries go in one "getformdata" request.
     */
    private class CollectInputsAsyncTask extends AsyncTask<String, String, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            setLogPrefixText("CollectInputsAsyncTask");

            String displayMessage = "Please wait ..";
            publishProgress(displayMessage);

            try {
                JSONObject inputOptionParam;

                JSONArray inputs = menuItem.getJSONObject("click").getJSONArray("inputs");

                JSONArray inputOptionParams = new JSONArray();
                for (int i=0; i<inputs.length(); i++) {
                    JSONObject input = inputs.getJSONObject(i);
                    // Only radio inputs that name an options_api take part. Other inputs keep
                    // whatever options the item already has.
                    if( input.getString("type").equalsIgnoreCase("radio") && input.has("options_api") ){
                        String optionsApi = input.getString("options_api");
                        // A part without a colon is skipped, and a part with extra colons uses
                        // only its first two pieces.
                        String[] optionsApiArray = optionsApi.split(",");
                        String api = optionsApiArray[0];
                        inputOptionParam = new JSONObject();
                        inputOptionParam.put("index", i);
                        inputOptionParam.put("api", api);
                        for(int j=1; j<optionsApiArray.length; j++){
                            String[] keyMap = optionsApiArray[j].split(":");
                            if(keyMap.length < 2)
                                continue;
                            inputOptionParam.put(keyMap[0], keyMap[1]);
                        }
                        inputOptionParams.put(inputOptionParam);
                    }
                }

                // When no input needs remote options, null leads straight to collectInputs.
                if(inputOptionParams.length() == 0)
                    return null;

                JSONObject requestParams = new JSONObject();
                requestParams.put("msisdn", phoneNumber);
                requestParams.put("api", "getformdata");
                requestParams.put("requests", inputOptionParams);

                if( ! SubmitHttpRequest(requestParams) ){
                    if(requestParams.has("errorTitle"))
                        return asyncTaskResult(requestParams.getString("errorTitle"), requestParams.getString("error"));
                    return asyncTaskResult(requestParams.getString("error"));
                }

                String httpRequestResponse = requestParams.getString("response");

                // The reply must be a JSON array of {"index", "data"} objects. Anything else
                // throws and returns a processing error.
                JSONArray response = new JSONArray(httpRequestResponse);
                int index;
                JSONObject options;
                JSONObject inputParams;
                for(int i=0; i<response.length(); i++){
                    inputParams = response.getJSONObject(i);
                    index = inputParams.getInt("index");
                    // inputs belongs to menuItem, so writing "options" here is what collectInputs
                    // reads when it builds the form.
                    options = inputs.getJSONObject(index);
                    options.put("options", inputParams.getJSONArray("data"));
                    Log.d(LogPrefix(),
                            "API call \""+options.getString("options_api")
                                    +"\" got inputs "+inputParams.getJSONArray("data")+" ..");
                }
            }
            catch (Exception e){
                Log.e(LogPrefix(), e.toString());
                return asyncTaskResult("Processing error");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... text) {
            String message = "Please wait ..";
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject asyncResult) {
            //stopping the progress dialog
            progressDialog.dismiss();

            if(asyncResult != null) {
                try {
                    String subtitle = "Request Failed";
                    if (asyncResult.has("title"))
                        subtitle = asyncResult.getString("title");
                    launchErrorActivity(subtitle, asyncResult.getString("message"));
                }
                catch (Exception e1){
                    Log.e(LogPrefix(), "onPostExecute "+e1.toString());
                }
            }
            else{
                collectInputs();
            }
        }
    }

    /**
     * Sends the chosen option number as "answer" to the "study" api along with the phone number.
     * The reply becomes the next page.
     */
    private class StudyAsyncTask extends AsyncTask<String, String, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            setLogPrefixText("StudyAsyncTask");

            String displayMessage = "Submitting Answer ..";
            publishProgress(displayMessage);

            try {
                String answerVal = params[0];

                JSONObject requestParams = new JSONObject();
                requestParams.put("msisdn", phoneNumber);
                requestParams.put("api", "study");
                requestParams.put("answer", answerVal);

                if( ! SubmitHttpRequest(requestParams) ){
                    if(requestParams.has("errorTitle"))
                        return asyncTaskResult(requestParams.getString("errorTitle"), requestParams.getString("error"));
                    return asyncTaskResult(requestParams.getString("error"));
                }

                String serverResponse = requestParams.getString("response");

                try {
                    JSONObject jsonObject = new JSONObject(serverResponse);
                    page = new ModulePage(jsonObject);
                    if( ! page.dataParsed() )
                        return asyncTaskResult("Failed to parse system response");
                }
                catch(Exception e){
                    Log.e(LogPrefix(), e.toString());
                    Util.printException(e);
                    return asyncTaskResult("Processing error");
                }
            }
            catch (Exception e){
                Log.e(LogPrefix(), e.toString());
                Util.printException(e);
                return asyncTaskResult("Processing error");
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... text) {
            String message = "Please wait ..";
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject asyncResult) {
            //stopping the progress dialog
            progressDialog.dismiss();

            if(asyncResult != null) {
                try {
                    String subtitle = "Request Failed";
                    if (asyncResult.has("title"))
                        subtitle = asyncResult.getString("title");
                    launchErrorActivity(subtitle, asyncResult.getString("message"));
                }
                catch (Exception e1){
                    Log.e(LogPrefix(), "onPostExecute "+e1.toString());
                }
            }
            else if(page == null){
                launchErrorActivity("Request Failed", "Failed to initialize page. Click button below to continue");
            }
            else if(page.isError()){
                String pageTitle = page.getPageTitle();
                String subtitle = page.getPageSubTitle();
                String text = page.getPageText();
                launchErrorActivity(pageTitle, subtitle, text);
            } else {
                proceed();
            }
        }
    }

    /**
     * Handles a chosen option by its number. The option from menuMap becomes menuItem, and its
     * click.action decides what happens. "process" with inputs defers to the form through
     * collectingInputs. "process" without inputs posts msisdn plus the click params and parses the
     * reply. "menu" builds a local radio page from click.options and refills menuMap.
     */
    private class SubmitAsyncTask extends AsyncTask<String, String, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            setLogPrefixText("SubmitAsyncTask");

            String displayMessage = "Please wait ..";
            publishProgress(displayMessage);

            String menuItemNumber = params[0];

            try {
                // An unknown number makes menuItem null. The next line then throws, and the catch
                // reports "Setup parse error".
                menuItem = ((JSONObject) menuMap.get(menuItemNumber));
                JSONObject click = menuItem.getJSONObject("click");
                String clickAction = click.getString("action");
                // A click action other than "process" or "menu" returns null with page unchanged,
                // so onPostExecute redraws the current page.
                if (clickAction.equalsIgnoreCase("process")) {
                    if (click.has("inputs")) {
                        collectingInputs = true;
                        return null;
                    }

                    Map requestParams = new HashMap();
                    requestParams.put("msisdn", phoneNumber);
                    if (click.has("params")) {
                        JSONObject param = click.getJSONObject("params");

                        Iterator<String> iter = param.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            Object objValue = param.get(key);
                            requestParams.put(key, objValue);
                        }
                    }

                    JSONObject requestData = new JSONObject(requestParams);

                    if (!SubmitHttpRequest(requestData)) {
                        if(requestData.has("errorTitle"))
                            return asyncTaskResult(requestData.getString("errorTitle"), requestData.getString("error"));
                        return asyncTaskResult(requestData.getString("error"));
                    }

                    String serverResponse = requestData.getString("response");
                    try {
                        JSONObject jsonObject = new JSONObject(serverResponse);
                        page = new ModulePage(jsonObject);
                        if (!page.dataParsed())
                            return asyncTaskResult("Failed to parse system response");
                    } catch (Exception e) {
                        Log.e(LogPrefix(), e.toString());
                        return asyncTaskResult("Processing error. Please try again");
                    }
                } else if (clickAction.equalsIgnoreCase("menu")) {
                    JSONArray options = click.getJSONArray("options");
                    JSONObject cMenu = new JSONObject();
                    cMenu.put("prompt", true);
                    cMenu.put("title", menuItem.getString("title"));
                    cMenu.put("subtitle", menuItem.getString("subtitle"));
                    cMenu.put("type", "radio");

                    JSONObject itemValue;
                    JSONObject optionItem;
                    JSONObject optionUic;
                    JSONArray cMenuOptions = new JSONArray();
                    // Replaced so that only the new submenu's ids resolve on the next choice.
                    menuMap = new HashMap();
                    for (int i = 0; i < options.length(); i++) {
                        optionItem = options.getJSONObject(i);

                        itemValue = new JSONObject();
                        // The option's "id" becomes the page option's "number". Label and icon are
                        // copied into "uic" for the tile renderer, so every option needs id, label
                        // and icon.
                        itemValue.put("number", optionItem.getInt("id"));
                        itemValue.put("label", optionItem.getString("label"));

                        optionUic = new JSONObject();
                        optionUic.put("label", optionItem.getString("label"));
                        optionUic.put("icon", optionItem.getString("icon"));
                        itemValue.put("uic", optionUic);

                        menuMap.put(optionItem.getInt("id")+"", optionItem);

                        cMenuOptions.put(i, itemValue);
                    }
                    cMenu.put("options", cMenuOptions);

                    page = new ModulePage(cMenu);
                    if( ! page.dataParsed() )
                        return asyncTaskResult("Failed to parse system response");
                }
            }
            catch(Exception e){
                Log.d(LogPrefix(), e.toString());
                return asyncTaskResult("Setup parse error");
            }

            // Null with collectingInputs set means "build the form". Null without it means page is
            // ready.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... text) {
            String message = "Please wait ..";
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject asyncResult) {
            //stopping the progress dialog
            progressDialog.dismiss();

            // collectingInputs is checked before the result, and cleared as the form is built.
            if(collectingInputs){
                collectingInputs = false;
                new CollectInputsAsyncTask().execute();
                return;
            }

            if(asyncResult != null) {
                try {
                    String subtitle = "Request Failed";
                    if (asyncResult.has("title"))
                        subtitle = asyncResult.getString("title");
                    launchErrorActivity(subtitle, asyncResult.getString("message"));
                }
                catch (Exception e1){
                    Log.e(LogPrefix(), e1.toString());
                }
            }
            else if(page == null){
                launchErrorActivity("Request Failed", "Failed to initialize page. Click button below to continue");
            }
            else if(page.isError()){
                String pageTitle = page.getPageTitle();
                String subtitle = page.getPageSubTitle();
                String text = page.getPageText();
                launchErrorActivity(pageTitle, subtitle, text);
            } else {
                proceed();
            }
        }
    }

    /**
     * Builds the first page from menuItem; it runs again after handleBackRequest or reloadPage.
     * Beyond the "process" and "menu" cases that SubmitAsyncTask also handles, any other click
     * action treats menuItem itself as a complete page. The notification the item came from is
     * dismissed when "notificationId" is set. Failures open ErrorActivity rather than a dialog.
     */
    private class SystemInitAsyncTask extends AsyncTask<Void, String, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            setLogPrefixText("SystemInitAsyncTask");

            try {
                JSONObject click = menuItem.getJSONObject("click");
                String clickAction = click.getString("action");
                // Reset on each run and filled only by the menu branch, so SubmitAsyncTask
                // resolves ids only from this item's own options.
                menuMap = new HashMap();
                if (clickAction.equalsIgnoreCase("process")) {
                    if (click.has("inputs")) {
                        collectingInputs = true;
                        return null;
                    }

                    // The spinner is published only in the network branch. The local branches
                    // finish without showing it.
                    String displayMessage = "Please wait ..";
                    publishProgress(displayMessage);

                    Map requestParams = new HashMap();
                    requestParams.put("msisdn", phoneNumber);
                    if (click.has("params")) {
                        JSONObject param = click.getJSONObject("params");

                        Iterator<String> iter = param.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            Object objValue = param.get(key);
                            requestParams.put(key, objValue);
                        }
                    }

                    JSONObject requestData = new JSONObject(requestParams);

                    if (!SubmitHttpRequest(requestData)) {
                        if (requestData.has("errorTitle"))
                            return asyncTaskResult(requestData.getString("errorTitle"), requestData.getString("error"));
                        return asyncTaskResult(requestData.getString("error"));
                    }

                    String serverResponse = requestData.getString("response");
                    try {
                        JSONObject jsonObject = new JSONObject(serverResponse);
                        page = new ModulePage(jsonObject);
                        if (!page.dataParsed())
                            return asyncTaskResult("Failed to parse system response");

                        // Marks the popup as having no page behind it, so displayPopupPage opens
                        // ErrorActivity instead of a dialog.
                        if(page.isPopupPage())
                            page.setParentPageEmpty();
                    } catch (Exception e) {
                        Log.e(LogPrefix(), e.toString());
                        return asyncTaskResult("Processing error. Please try again");
                    }
                } else if (clickAction.equalsIgnoreCase("menu")) {
                    JSONArray options = click.getJSONArray("options");
                    JSONObject cMenu = new JSONObject();
                    cMenu.put("prompt", true);
                    cMenu.put("title", menuItem.getString("title"));
                    cMenu.put("subtitle", menuItem.getString("subtitle"));
                    cMenu.put("type", "radio");

                    JSONObject optionItem;
                    JSONObject itemValue;
                    JSONObject optionUic;
                    JSONArray cMenuOptions = new JSONArray();
                    for (int i = 0; i < options.length(); i++) {
                        optionItem = options.getJSONObject(i);

                        itemValue = new JSONObject();
                        itemValue.put("number", optionItem.getInt("id"));
                        itemValue.put("label", optionItem.getString("label"));

                        optionUic = new JSONObject();
                        optionUic.put("label", optionItem.getString("label"));
                        optionUic.put("icon", optionItem.getString("icon"));
                        itemValue.put("uic", optionUic);

                        menuMap.put(optionItem.getInt("id") + "", optionItem);

                        cMenuOptions.put(i, itemValue);
                    }
                    cMenu.put("options", cMenuOptions);

                    page = new ModulePage(cMenu);
                    if (!page.dataParsed())
                        return asyncTaskResult("Failed to parse system response");
                } else {
                    /*
                     * Dismiss Android Notification if its source action is a notification.
                     *
                     * Assert notification ID
                     */
                    if(menuItem.has("notificationId")) {
                        // Cancels the notification by its id, so the notification is removed once
                        // its item has been opened here.
                        int notificationId = menuItem.getInt("notificationId");
                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                        Log.d(LogPrefix(), "Dismissing notification with ID "+notificationId);
                        notificationManager.cancel(notificationId);
                    }

                    // The item itself is parsed as the page, for items that carry their whole
                    // content in the intent.
                    page = new ModulePage(menuItem);
                    if (!page.dataParsed())
                        return asyncTaskResult("Failed to parse system response");
                }
            }
            catch(Exception e){
                Log.e(LogPrefix(), e.toString());
                return asyncTaskResult("Setup parse error");
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... text) {
            String message = "Please wait ..";
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject asyncResult) {
            //stopping the progress dialog
            progressDialog.dismiss();

            if(collectingInputs){
                collectingInputs = false;
                new CollectInputsAsyncTask().execute();
                return;
            }

            // Uses startErrorActivity rather than a dialog, unlike the other tasks' onPostExecute.
            if(asyncResult != null) {
                try {
                    String subtitle = "Request Failed";
                    if (asyncResult.has("title"))
                        subtitle = asyncResult.getString("title");
                    startErrorActivity(subtitle, asyncResult.getString("message"));
                }
                catch (Exception e1){
                    Log.e(LogPrefix(), e1.toString());
                }
            }
            else if(page == null){
                startErrorActivity("Setup Failed", "Failed to initialize page. Click button below to continue");
            }
            else if(page.isError()){
                String subtitle = page.getPageSubTitle();
                String text = page.getPageText();
                startErrorActivity(subtitle, text);
            } else {
                proceed();
            }
        }
    }

    /**
     * Set by {@code RequestDataSync}, released when the content observer
     * reports a change.
     */
    private void LockDatabase(){
        databaseLocked = true;
    }

    private void UnLockDatabase(){
        databaseLocked = false;
    }

    private boolean DatabaseLocked(){
        return databaseLocked;
    }

    /**
     * Observes changes at the local database content provider and releases the database lock.
     */
    private class DatabaseContentObserver extends ContentObserver {
        public DatabaseContentObserver() {
            // With no Handler, onChange is not posted to the main thread. ReleaseDatabaseLock only
            // reads and writes the databaseLocked flag and logs.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Any change notified at the provider URI ends the lock, whichever database the sync
            // was for.
            ReleaseDatabaseLock();
        }
    }

}
