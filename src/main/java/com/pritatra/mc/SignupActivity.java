/*
 * Collects a user's names and phone number, turns the number into a full international form using
 * the country picked in the picker, and posts both as JSON to the signup service on a background
 * task. The signup method checks the input and connectivity, then starts SignupAsyncTask. The
 * task's first progress update shows a spinner and sets the processing flag, and back presses are
 * ignored until onPostExecute clears it. The task returns an empty string on success, which opens
 * AccountActivationActivity with the normalised number; any other string is shown to the user as a
 * toast.
 */
package com.pritatra.mc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.hbb20.CountryCodePicker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignupActivity extends AppCompatActivity {
    /**
     * The key string is identical to the one in the other activities, so a receiver can read this
     * extra with its own constant.
     */
    public static final String EXTRA_PHONE_NUMBER = "com.pritatra.mc.PHONE_NUMBER";

    /**
     * One dialog is created in onCreate and reused for every attempt: onProgressUpdate shows it
     * and onPostExecute dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * True from the task's first progress update until onPostExecute; onBackPressed reads it
     * through userActionsBlocked.
     */
    private boolean processing;
    private CountryCodePicker ccp;
    private EditText phoneNumberField;
    /**
     * Holds the normalised number once a request is sent; onPostExecute reads it later on the UI
     * thread to pass to the activation screen.
     */
    private String phoneNumber;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        context = getApplicationContext();
        Toolbar toolbar = findViewById(R.id.Toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        tintBars();
        ccp = findViewById(R.id.ccp);
        phoneNumberField = findViewById(R.id.SignupPhoneNumberEditText);
        // Links the phone field to the picker, so the typed number is read together with the
        // selected country code.
        ccp.registerCarrierNumberEditText(phoneNumberField);
        progressDialog = new ProgressDialog(this);
    }

    private void tintBars(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorAppThemeDark));
        }
    }

    @Override
    public void onBackPressed() {
        // While a request is in flight, back does nothing. Otherwise super is not called, so this
        // activity is not finished and Welcome is started on top of it.
        if (userActionsBlocked()) {
            return;
        }
        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
    }

    private void hideInputKeyboard(){
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Click handler. The check is on raw length only: any non-empty text in both fields passes,
     * and either field left empty gives a toast and sends no request.
     */
    public void signup(View view) {
        hideInputKeyboard();
        EditText namesEditText = findViewById(R.id.SignUpNamesEditText);
        phoneNumber = phoneNumberField.getText().toString();
        String names = namesEditText.getText().toString();
        if (phoneNumber.length() == 0 || names.length() == 0){
            Toast.makeText(getApplicationContext(), "Enter Your Phone Number and Names", Toast.LENGTH_SHORT).show();
            return;
        }
        // Normalisation runs only after the empty check, so Util always gets a non-empty number
        // and a country code.
        phoneNumber = Util.getPhoneFromInput(ccp.getSelectedCountryCode(), phoneNumber);

        // When offline, a dialog explains the problem and no task is started.
        if (!Util.DeviceIsOnline(context)){
            showDialog(Util.TurnDeviceOnlineTitle(), Util.TurnDeviceOnlineNotice());
            return;
        }

        // doInBackground reads these same two keys back for its log line and its success message.
        Map<String, String> signupDictionary = new HashMap<>();
        signupDictionary.put("phone_number", phoneNumber);
        signupDictionary.put("names", names);
        new SignupAsyncTask().execute(signupDictionary);
    }

    /**
     * Unlike onBackPressed, this handler does not check the processing flag.
     */
    public void startWelcomeActivity(View view) {
        Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
        startActivity(intent);
    }

    private void blockUserActions(){
        this.processing = true;
    }

    private void unblockUserActions(){
        this.processing = false;
    }

    private boolean userActionsBlocked(){
        return this.processing;
    }

    /**
     * Both buttons only close the dialog; it is purely informational.
     */
    private void showDialog(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The result is a user-facing message, or an empty string for success; onPostExecute tells the
     * two apart by length.
     */
    private class SignupAsyncTask extends AsyncTask<Map, String, String> {
        @Override
        protected String doInBackground(Map... params) {
            // This triggers onProgressUpdate on the UI thread, where the spinner is shown and
            // actions are blocked; the text passed here is not used there.
            publishProgress("Creating account ..");
            Map<String, String> signupDictionary = params[0];
            // Builds a payload of the form {"phone_number": ..., "names": ...} from the map.
            JSONObject signupPayload = new JSONObject(signupDictionary);
            String responseString = "";
            String payloadString = signupPayload.toString();
            try {
                Log.d(getLogPrefix(),
                        "Creating Account Phone=" + signupPayload.getString("phone_number") + " Names="
                                + signupPayload.getString("names") + " ..");
                URL url = new URL("https://mcc.example/api/signup/");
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
                // Reading the response code completes the request; the body has already been
                // written and closed above.
                int responseCode = httpURLConnection.getResponseCode();
                // Any code other than 200, even another 2xx, is treated as failure without reading
                // the body.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Util.debug("Got HTTP Response code " + responseCode + " from https://mcc.example/api/signup/");
                    return "Unexpected response from Sign up System. Please try again";
                } else { // HTTP_OK
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream()));
                    // Only the first line of the body is read, so the JSON reply must fit on one
                    // line.
                    responseString = reader.readLine();
                    reader.close();
                }
            } catch (Exception e) {
                Util.debug(e.toString() + " -- URL: https://mcc.example/api/signup/");
                e.printStackTrace();
                return "Network Error. Please try again";
            }

            // Process returned string from server
            try {
                JSONObject jsonResult = new JSONObject(responseString);
                // A missing "error" key or a non-boolean value throws, and the catch below turns
                // it into the processing-error message.
                boolean error = (boolean) jsonResult.get("error");
                if (error) {
                    String errorMessage = (String) jsonResult.get("message");
                    Util.debug("SIGN UP: " + errorMessage + " -- " + responseString);
                    return errorMessage;
                }

                Util.debug("Created account '" + signupDictionary.get("names") + "' ..");
                // An empty string is the success signal that onPostExecute checks.
                return "";
            } catch (Exception e) {
                Util.debug(e.toString());
                return "Sign Up Processing error. Please try again";
            }
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            blockUserActions();
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Creating account ..");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String error) {
            progressDialog.dismiss();
            unblockUserActions();
            // On failure the user stays on this screen with the fields filled in, so they can
            // retry.
            if (error.length() > 0) {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(getApplicationContext(), AccountActivationActivity.class);
            intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
            startActivity(intent);
        }
    }

    private String getLogPrefix(){
        return "MOC.Signup";
    }
}
