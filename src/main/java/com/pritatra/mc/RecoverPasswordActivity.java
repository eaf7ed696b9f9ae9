/*
 * Reads a phone number from the field linked to the country code picker, combines it with the
 * selected code, checks connectivity and then posts the number in RecoverPasswordAsyncTask. The
 * task's result string decides the outcome: a toast on failure, or LoginActivity with the number
 * and a sent notice on success. The phoneNumber field links the click handler to onPostExecute,
 * which reads the number that was sent.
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
import android.view.Window;
import android.view.WindowManager;
import android.view.View;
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

import org.json.JSONObject;

/**
 * Asks the server to send a new password by SMS to the given number, then opens login with the
 * number and a notice that the password was sent.
 */
public class RecoverPasswordActivity extends AppCompatActivity {
    /**
     * Same key string as WelcomeActivity.EXTRA_PHONE_NUMBER and the one the tests pass as
     * LoginActivity.EXTRA_PHONE_NUMBER, so a number given under either name is read here.
     */
    public static final String EXTRA_PHONE_NUMBER = "com.pritatra.mc.PHONE_NUMBER";
    public static final String EXTRA_PASSWORD_SENT_NOTICE = "com.pritatra.mc.PASSWORD_SENT_NOTICE";

    /**
     * One dialog is reused for every run of the task; onProgressUpdate shows it and onPostExecute
     * dismisses it.
     */
    private ProgressDialog progressDialog;
    private CountryCodePicker ccp;
    private EditText phoneNumberField;
    /**
     * Set from the intent in onCreate, then replaced in recoverPassword by the number with its
     * country code, which onPostExecute later forwards to login.
     */
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_password);
        Toolbar toolbar = findViewById(R.id.Toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        tintBars();
        ccp = findViewById(R.id.ccp);
        phoneNumberField = findViewById(R.id.RecoverPhoneNumberEditText);
        // The field has to be registered before setFullNumber, so that the full number can be
        // split between the picker and the field.
        ccp.registerCarrierNumberEditText(phoneNumberField);
        phoneNumber = getIntent().getStringExtra(EXTRA_PHONE_NUMBER);
        if (phoneNumber != null && phoneNumber.length() > 0) {
            ccp.setFullNumber(phoneNumber);
        }
        progressDialog = new ProgressDialog(this);
    }

    private void tintBars(){
        // setNavigationBarColor only exists from API 21 (Lollipop).
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorAppThemeDark));
        }
    }

    public void recoverPassword(View view) {
        phoneNumber = phoneNumberField.getText().toString();
        // The empty check runs on the raw input before it is combined with the code; input of only
        // spaces passes.
        if (phoneNumber.length() == 0) {
            Toast.makeText(getApplicationContext(), "Enter Your Phone Number", Toast.LENGTH_SHORT).show();
            return;
        }
        // In recoveryOfAnUnknownNumberShowsTheServerMessage, a local number typed with code 256
        // comes back in the server message as 256 followed by that number.
        phoneNumber = Util.getPhoneFromInput(ccp.getSelectedCountryCode(), phoneNumber);

        // Without a connection, a dialog is shown and no task is started.
        if (!Util.DeviceIsOnline(getApplicationContext())) {
            showDialog(Util.TurnDeviceOnlineTitle(), Util.TurnDeviceOnlineNotice());
            return;
        }
        // A new task on each click, because one AsyncTask instance can run only once.
        new RecoverPasswordAsyncTask().execute(phoneNumber);
    }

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
        builder.create().show();
    }

    /**
     * The result is an empty string on success and otherwise the message to toast.
     */
    private class RecoverPasswordAsyncTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // publishProgress makes onProgressUpdate show the spinner on the UI thread before the
            // request starts.
            publishProgress("Sending password ..");
            String responseString;
            try {
                JSONObject payload = new JSONObject();
                payload.put("phone_number", params[0]);
                URL url = new URL("https://login.example/api/recover/");
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                // Both timeouts are in milliseconds: 30 s to read and 20 s to connect. A timeout
                // throws and ends in the catch below, which returns the network-error message.
                httpURLConnection.setReadTimeout(30000);
                httpURLConnection.setConnectTimeout(20000);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The body is a JSON object holding only "phone_number", written as UTF-8.
                writer.write(payload.toString());
                writer.flush();
                writer.close();
                os.close();
                // Any status other than 200 returns the generic message without reading the body.
                int responseCode = httpURLConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(getLogPrefix(), "HTTP Response Code = " + responseCode);
                    return "Unexpected response from System. Please try again";
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(httpURLConnection.getInputStream()));
                // Only the first line of the body is read, so the reply has to be JSON on a single
                // line.
                responseString = reader.readLine();
                reader.close();
            } catch (Exception e) {
                Log.e(getLogPrefix(), e.toString());
                return "Network Error. Please try again";
            }

            try {
                // A body that is not JSON, one without an "error" key, or an error without a
                // "message" key makes getBoolean or getString throw, which gives "Processing
                // error".
                JSONObject jsonResult = new JSONObject(responseString);
                if (jsonResult.getBoolean("error")) {
                    return jsonResult.getString("message");
                }
                // The empty string is how onPostExecute recognises success.
                return "";
            } catch (Exception e) {
                Log.e(getLogPrefix(), e.toString());
                return "Processing error. Please try again";
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(values[0]);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String error) {
            progressDialog.dismiss();
            // Any non-empty result is a failure text to show; the activity stays open.
            if (error.length() > 0) {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                return;
            }
            // On success, login opens with the combined number and a notice that names it; this
            // activity is not finished.
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
            intent.putExtra(EXTRA_PASSWORD_SENT_NOTICE, "A new password was sent to " + phoneNumber + " by SMS");
            startActivity(intent);
        }
    }

    private String getLogPrefix(){
        return "MOC.RecoverPassword";
    }
}
