/*
 * Activates a customer account for the phone number passed in through EXTRA_PHONE_NUMBER. The user
 * types the code, or it is filled in from an SMS delivered by the SMS Retriever broadcast. The
 * code is POSTed as JSON from a background task. On success a local session is started and the
 * dashboard opens. A resend task posts the number to a separate endpoint, up to a fixed count.
 * While either task is running, the processing flag blocks the back button.
 */
package com.pritatra.mc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AccountActivationActivity extends AppCompatActivity implements MySMSBroadcastReceiver.OTPReceiveListener {

    /**
     * Intent extra key for the phone number; it is read in runPostUiSetupTasks and passed on
     * unchanged to DashboardActivity after a successful activation.
     */
    public static final String EXTRA_PHONE_NUMBER = "com.pritatra.mc.PHONE_NUMBER";
    private String phoneNumber;
    private TextView noticeTextView;
    private EditText activationCodeField;
    /**
     * Set true by the first progress update of either background task and cleared in its
     * onPostExecute; only onBackPressed consults it, through userActionsBlocked.
     */
    private boolean processing;
    private ProgressDialog progressDialog;
    private LocalDatabase database;
    /**
     * Number of resend requests started by this activity instance; reset to 0 in
     * runPostUiSetupTasks and incremented on the UI thread when a resend task publishes progress.
     */
    private int activationCodeSendTimes;
    private BroadcastReceiver smsBroadcastReceiver;


    /**
     * Created once in onCreate, then registered in every onResume and unregistered in every
     * onPause, so OTP callbacks arrive only while the activity is in the foreground.
     */
    MySMSBroadcastReceiver mySMSBroadcastReceiver;
    private MySMSBroadcastReceiver.OTPReceiveListener otpReceiveListener = this;
    private static final String TAG = AccountActivationActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, including the toolbar lookup on the
        // next line.
        setContentView(R.layout.activity_account_activation);
        setSupportActionBar(findViewById(R.id.Toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        tintBars();

        //SMS SETUP
        mySMSBroadcastReceiver = new MySMSBroadcastReceiver();

        // Runs after setContentView because it looks up views and caches them in fields used by
        // the click handlers and OTP processing.
        runPostUiSetupTasks();



    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts a fresh SMS Retriever session on each resume; the matching message arrives later
        // as an SMS_RETRIEVED_ACTION broadcast.
        startSMSListener();
        // Binds the receiver to this activity so a retrieved message is routed to onOTPReceived.
        mySMSBroadcastReceiver.initOTPListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
        this.registerReceiver(mySMSBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver is not currently registered; the exception is
        // logged instead of crashing the pause.
        try {
            unregisterReceiver(mySMSBroadcastReceiver);
        } catch (Exception ex) {
            Log.e(getLogPrefix(),"onPause(): " + ex.toString());
        }
    }

    private void tintBars(){
        //Tint the navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window w = this.getWindow();
            // The window must draw system bar backgrounds for the navigation bar colour set next
            // to take effect.
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setNavigationBarColor(ContextCompat.getColor(AccountActivationActivity.this, R.color.colorAppThemeDark));
        }
    }

    private void runPostUiSetupTasks() {
        activationCodeSendTimes = 0;
        progressDialog = new ProgressDialog(this);
        Intent phoneNumberIntent = getIntent();
        phoneNumber = phoneNumberIntent.getStringExtra(EXTRA_PHONE_NUMBER);
        TextView phoneNumberTextView = findViewById(R.id.ActivationCodePhoneText);
        phoneNumberTextView.setText(phoneNumber);

        TextView textView = findViewById(R.id.ResendCodeTextView);
        // ORing in the underline flag keeps the view's existing paint flags and only adds
        // underlining to the resend text.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        noticeTextView = findViewById(R.id.NoticeTextView);
        activationCodeField = findViewById(R.id.ActivationCodeEditText);
        // ActivationAsyncTask uses this database to start the session once the server confirms
        // activation.
        database = new LocalDatabase(getApplicationContext());
    }


    private void hideInputKeyboard() {
        View view = this.getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // While a task is in progress, back is ignored. Otherwise the home screen is launched,
        // which sends the app to the background instead of finishing this activity.
        if (userActionsBlocked()) return;  //Block user from pressing back while process in progress
        Intent intent = new Intent(Intent.ACTION_MAIN);   //Minimizes the app instead of closing
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Click handler: hides the keyboard, requires a network connection and a non-empty code, then
     * sends phone_number and code to ActivationAsyncTask.
     */
    public void activateAccount(View view) {
        hideInputKeyboard();
        if (!Util.DeviceIsOnline(getApplicationContext())) {
            showDialog(Util.TurnDeviceOnlineTitle(), Util.TurnDeviceOnlineNotice());
            return;
        }
        EditText activationCodeField = findViewById(R.id.ActivationCodeEditText);
        String activationCode = activationCodeField.getText().toString();

        // Only an empty field is rejected here; any other text, including spaces, is sent to the
        // server as is.
        if (activationCode.length() == 0) {
            Toast.makeText(getApplicationContext(), "Enter activation code", Toast.LENGTH_LONG).show();
            return;
        }
        // These map keys become the JSON object keys of the request body built in doInBackground.
        Map<String, String> map = new HashMap<String, String>();
        map.put("phone_number", phoneNumber);
        map.put("code", activationCode);
        new ActivationAsyncTask().execute(map);
    }

    /**
     * Click handler for resend: requires a network connection, clears the typed code, and resets
     * the notice before the request runs. The resend limit is checked inside the task.
     */
    public void resendActivationCode(View view) {
        if (!Util.DeviceIsOnline(getApplicationContext())) {
            showDialog(Util.TurnDeviceOnlineTitle(), Util.TurnDeviceOnlineNotice());
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("phone_number", phoneNumber);
        // The code field and notice are reset before the request is made, so they are cleared even
        // if the resend later fails.
        activationCodeField.setText("");  //clear the activation code and the background color of notice.
        noticeTextView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.colorNotice));
        noticeTextView.setText("Your account is pending activation");

        new ResendActivationAsyncTask().execute(map);

    }

    @Override
    public void onOTPReceived(String otp) {
        processOTP(otp);
    }

    @Override
    public void onOTPTimeOut() { }

    private void startSMSListener() {

        AppSignatureHelper appSignatureHelper = new AppSignatureHelper(this);

        Log.v(TAG,"SMSReceiver Starting Listener.....");

        // Get an instance of SmsRetrieverClient, used to start listening for a matching
        // SMS message.
        SmsRetrieverClient client = SmsRetriever.getClient(this /* context */);

        // Starts SmsRetriever. The matching SMS message will be sent via a Broadcast Intent with
        // action SmsRetriever#SMS_RETRIEVED_ACTION.
        Task<Void> task = client.startSmsRetriever();

        // Listen for success/failure of the start Task.
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Successfully started retriever, expect broadcast intent
                Log.v(TAG,"SMSReceiver Listening to incoming sms.....");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Failed to start retriever
                Log.v(TAG,"SMSReceiver Failed to start.....");
            }
        });

    }

    //Extracts the activation code from the received SMS and fills it in
    private void processOTP(String sms) {
        // Case-insensitive search for "code is" followed by letters and digits. For "Your code is
        // 4821." the group is "4821", because the period stops the match. The greedy leading .*
        // makes find take the last "code is" in the message.
        Pattern pattern = Pattern.compile(".*Code\\s+is\\s+([a-zA-Z0-9]+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(sms);
        Log.d("MOC.SMSListener", "AccountActivationActivity: SMS received");
        // If nothing matches, the notice and the code field are left unchanged.
        if (matcher.find()) {
            try {
                String verificationCode = matcher.group(1);

                noticeTextView.setText("Your Activation code is " + verificationCode);
                noticeTextView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.colorTap));
                activationCodeField.setText(verificationCode);
            } catch (Exception e) {
                Log.e(getLogPrefix(), e.toString());
            }
        }

    }

    /**
     * Opens the welcome screen without finishing this activity.
     */
    public void cancelActivation(View view) {
        Intent welcomeIntent = new Intent(getApplicationContext(), WelcomeActivity.class);
        startActivity(welcomeIntent);
    }

    private void blockUserActions() {
        processing = true;
    }

    private void unblockUserActions() {
        processing = false;
    }

    private boolean userActionsBlocked() {
        return processing;
    }

    private void setupReceiveSMSListener(){
        IntentFilter smsIntentFilter = new IntentFilter("SmsMessage.intent.MAIN");
        smsBroadcastReceiver = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent)
            {
            }
        };
        registerReceiver(smsBroadcastReceiver, smsIntentFilter);
    }

    /**
     * Informational dialog; OK and Cancel both just close it.
     */
    private void showDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivationActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private String getLogPrefix() {
        return "MOC.AccountActivation";
    }

    //INNER CLASSES
    private class ActivationAsyncTask extends AsyncTask<Map, String, String> {


        /**
         * Returns an empty string on success, or a message for the user otherwise; onPostExecute
         * branches on that length.
         */
        @Override
        protected String doInBackground(Map... params) {
            // Progress is published first so the UI blocks back and shows the spinner before the
            // network call starts.
            publishProgress("Activating Account ..");
            Map params_mapped = params[0];
            // Builds a body such as {"phone_number":"…","code":"…"} from the map filled in
            // activateAccount.
            JSONObject json = new JSONObject(params_mapped);
            String result;
            HttpURLConnection con;
            OutputStream os;
            try {
                URL apiUrl = new URL("https://backend.example/api/activate/");
                con = (HttpURLConnection) apiUrl.openConnection();
                // The read timeout is 30 s and the connect timeout 20 s; hitting either one
                // throws, which ends in the network error message.
                con.setReadTimeout(30000);
                con.setConnectTimeout(20000);
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);
                os = con.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                bufferedWriter.write(json.toString());
                bufferedWriter.flush();
                bufferedWriter.close();
                os.close();
                // Any status other than 200 returns a generic message without reading the response
                // body.
                int status_code = con.getResponseCode();
                if (status_code != HttpURLConnection.HTTP_OK) {
                    Log.e(getLogPrefix(), "Unexpected HTTP Response Code = " + status_code);
                    return "Unexpected response from Activation System. Please try again";
                }
                BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream())));
                // Only the first line of the response is read, so the whole JSON reply is expected
                // on one line.
                result = br.readLine();
                br.close();
            } catch (Exception e) {
                Log.e(getLogPrefix(), e.toString());
                return "Network Error. Please try again";
            }

            try {
                JSONObject resultJSON = new JSONObject(result);
                // A missing "error" key throws JSONException, and a non-boolean value throws
                // ClassCastException; both end in the processing error message.
                boolean isError = (Boolean) resultJSON.get("error");
                if (isError) {
                    String errorMessage = (String) resultJSON.get("message");
                    Log.d(getLogPrefix(), "ACCOUNT ACTIVATION: " + errorMessage + " -- " + result);
                    return errorMessage;
                } else {
                    Log.d(getLogPrefix(), "Activated Customer Account '" + (String) resultJSON.get("phone_number") + "' ..");
                    Customer customer = new Customer(resultJSON.getString("phone_number"), resultJSON.getString("names"));
                    // An empty string tells onPostExecute to open the dashboard; a failed session
                    // start is reported as a login error.
                    return database.startSession(customer) ? "" : "Login error. Please try again.";
                }
            } catch (Exception e) {
                Log.e(getLogPrefix(), e.toString());
                return "Login Processing error. Please try again";
            }

        }

        @Override
        protected void onProgressUpdate(String... values) {
            blockUserActions();
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(values[0]);
            // Touching outside does not dismiss the spinner, and back is ignored while processing
            // is true.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            unblockUserActions();
            progressDialog.dismiss();
            // Non-empty results are toasted. An empty result opens DashboardActivity with the
            // phone number but leaves this activity on the back stack.
            if (result.length() > 0) {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
            } else {
                Intent dashIntent  = new Intent(getApplicationContext(), DashboardActivity.class);
                dashIntent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
                startActivity(dashIntent);
            }
        }
    }

    private class ResendActivationAsyncTask extends AsyncTask<Map, String, String> {

        @Override
        protected String doInBackground(Map... params) {
            // The limit is checked before publishProgress, which increments the count. After four
            // started resends the count is 4, so a fifth returns this message without any network
            // call.
            if (activationCodeSendTimes >= 4) {
                return "Maximum Number of resend times exhausted";
            }
            publishProgress("Sending Activation Code ..");
            Map params_mapped = params[0];
            JSONObject json = new JSONObject(params_mapped);
            String result;
            HttpURLConnection con;
            OutputStream os;
            try {
                URL apiUrl = new URL("https://backend.example/api/activate/resend/");
                con = (HttpURLConnection) apiUrl.openConnection();
                // The read timeout is 10 s and the connect timeout 15 s.
                con.setReadTimeout(10000);
                con.setConnectTimeout(15000);
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);
                os = con.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                bufferedWriter.write(json.toString());
                bufferedWriter.flush();
                bufferedWriter.close();
                os.close();
                int status_code = con.getResponseCode();
                if (status_code != HttpURLConnection.HTTP_OK) {
                    Log.e(getLogPrefix(), "HTTP RESPONSE CODE = " + status_code);
                    return "Unexpected response from Activation System. Please try again";
                }
                BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream())));
                result = br.readLine();
                br.close();
            } catch (Exception e) {
                Log.e(getLogPrefix(), e.toString());
                return "Network Error. Please try again";
            }

            try {
                JSONObject resultJSON = new JSONObject(result);
                boolean isError = (Boolean) resultJSON.get("error");
                if (isError) {
                    String errorMessage = (String) resultJSON.get("message");
                    Log.d(getLogPrefix(), "ACCOUNT ACTIVATION-RESEND: " + errorMessage + " -- " + result);
                    // The server's message is only logged; the user sees a generic failure.
                    return "Failed to send code";
                } else {
                    Log.d(getLogPrefix(), "Resent Activation Code for " + (String) resultJSON.get("phone_number") + " ..");
                    return "";
                }
            } catch (Exception e) {
                Log.e(getLogPrefix(), e.toString());
                return "Processing error. Please try again";
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            blockUserActions();
            // Counted for every request that passes the limit check, whether it later succeeds or
            // fails.
            activationCodeSendTimes++;
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(values[0]);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            unblockUserActions();
            progressDialog.dismiss();
            if (result.length() > 0) {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
            } else {
                // An empty result means the server accepted the resend, so the phone number is
                // confirmed in a short toast.
                Toast.makeText(getApplicationContext(), "Activation code was sent to " + phoneNumber, Toast.LENGTH_SHORT).show();
            }
        }
    }



}
