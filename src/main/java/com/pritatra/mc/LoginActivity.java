/*
 * Signs a customer in by phone number and password and, on success, routes to pending content
 * updates or the dashboard. login() checks the input, joins the picked country code to the number
 * and starts LoginAsyncTask. That task posts JSON to the login server off the main thread, then
 * stores the session, profile and content list in LocalDatabase. Its result string flows back
 * through finishLogin, where an empty string means success. While the activity is resumed, an SMS
 * Retriever receiver feeds incoming texts to processOTP, which can fill in the password for a
 * fresh sign-up; the processing flag, set and cleared by the task's main-thread callbacks, holds
 * back the back button during a login.
 */
package com.pritatra.mc;

import android.annotation.TargetApi;
import android.app.Activity;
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
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OTPReceiveListener so that onResume can hand this instance to the SMS receiver
 * through initOTPListener, and received codes come back through onOTPReceived.
 */
public class LoginActivity extends AppCompatActivity implements MySMSBroadcastReceiver.OTPReceiveListener {
	/**
	 * EXTRA_PHONE_NUMBER and EXTRA_UPDATE_JSON hold the same key strings as the constants of those
	 * names in McFirebaseMessagingService, so intents built by either class use identical keys.
	 */
	public static final String EXTRA_PHONE_NUMBER = "com.pritatra.mc.PHONE_NUMBER";
	public static final String EXTRA_PASSWORD_SENT_NOTICE = "com.pritatra.mc.PASSWORD_SENT_NOTICE";
	public static final String EXTRA_UPDATE_JSON = "com.pritatra.mc.UPDATES";
	private static final String TAG = "LoginActivity";
	private LocalDatabase database;
	/**
	 * Starts as the number from the launching intent; login() overwrites it with the combined
	 * country-code number and recoverPassword() with the stored profile number, and each next
	 * activity receives it as EXTRA_PHONE_NUMBER.
	 */
	private String phoneNumber;
	/**
	 * Non-empty only when the launcher sent a notice, as after a new sign-up; processOTP fills in
	 * the password only in that case.
	 */
	private String passwordSentNotice;
	private TextView passwordSentNoticeTextView;
	private EditText loginIdEditText;
	private EditText passwordTextField;
	private BroadcastReceiver smsBroadcastReceiver;
	private CountryCodePicker ccp;

	private ProgressDialog loginProgressDialog;

	/**
	 * True from the task's progress update until its onPostExecute; both callbacks and
	 * onBackPressed run on the main thread, so the flag needs no synchronisation.
	 */
	private boolean processing;

	MySMSBroadcastReceiver mySMSBroadcastReceiver;
	private MySMSBroadcastReceiver.OTPReceiveListener otpReceiveListener = this;

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		context = getApplicationContext();

		mySMSBroadcastReceiver = new MySMSBroadcastReceiver();

		//Toolbar
		Toolbar mToolbar = findViewById(R.id.Toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		tintBars();

		// Runs after setContentView, so the findViewById lookups inside it resolve against the
		// inflated layout.
		runPostUiSetupTasks();
	}

	private void runPostUiSetupTasks() {
		ccp = findViewById(R.id.ccp);

		TextView loginSignupTextView = findViewById(R.id.LoginSignupTextView);
		loginSignupTextView.setPaintFlags(loginSignupTextView.getPaintFlags() |
				Paint.UNDERLINE_TEXT_FLAG);

		//Login Progress Dialog
		loginProgressDialog = new ProgressDialog(this);
		database = new LocalDatabase(getApplicationContext());

		//Get Extras
		Intent intent = getIntent();
		phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER);
		passwordSentNotice = intent.getStringExtra(EXTRA_PASSWORD_SENT_NOTICE);

		//Phone Number
		loginIdEditText = findViewById(R.id.loginIdEditText);
		// The edit text is registered with the picker before setFullNumber, so the picker has a
		// field in which to place the local part of the passed number.
		ccp.registerCarrierNumberEditText(loginIdEditText);
		if (phoneNumber.length() > 0) {
			ccp.setFullNumber(phoneNumber);
		}

		passwordTextField = findViewById(R.id.PasswordEditTextField);

		//Password Sent Notice
		passwordSentNoticeTextView = findViewById(R.id.PasswordSentNoticeTextView);
		// The notice is styled as a highlighted banner only when one was passed; otherwise the
		// view keeps its layout defaults.
		if (passwordSentNotice != null && passwordSentNotice.length() > 0) {
			//New Sign Up. Show OTP Message
			passwordSentNoticeTextView.setText(passwordSentNotice);
			passwordSentNoticeTextView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorNotice));
			passwordSentNoticeTextView.setPadding(20, 30, 20, 30);
			passwordSentNoticeTextView.setTextColor(ContextCompat.getColor(this, R.color.colorBlack));
			passwordSentNoticeTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The retriever is started and the receiver registered on every resume, and onPause
		// unregisters it, so the receiver is live only while the activity is in the foreground.
		startSMSListener();
		mySMSBroadcastReceiver.initOTPListener(this);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
		registerReceiver(mySMSBroadcastReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering a receiver that is not registered throws IllegalArgumentException;
		// catching it keeps onPause from crashing.
		try {
			unregisterReceiver(mySMSBroadcastReceiver);
		} catch (Exception e) {
			Log.e(getLogPrefix(), "onPause(): " + e.toString());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Prevents user from clicking the back button if we are processing
	 * a login, sign up, or any other operation initiated from this activity
	 */
	@Override
	public void onBackPressed() {
		if (userActionsBlocked()) {
			return;
		}
		// super is not called, so back does not finish this activity; WelcomeActivity is started
		// on top of it instead.
		Intent welcomeActivityIntent = new Intent(this, WelcomeActivity.class);
		startActivity(welcomeActivityIntent);
	}


	/**
	 * Tints nav and status bars
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void tintBars() {
		// The runtime check keeps the Lollipop-only window calls from running on older devices,
		// which @TargetApi alone does not do.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorAppThemeDark));
		}
	}

	private void hideInputKeyboard() {
		View view = this.getCurrentFocus();
		// The keyboard is hidden only when some view holds focus, since the window token comes
		// from that view.
		if (view != null) {
			((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					view.getWindowToken(),
					0
			);
		}
	}

	@Override
	public void onOTPReceived(String otp) {
		// The receiver passes the whole message text; processOTP extracts the code from it.
		processOTP(otp);
	}

	@Override
	public void onOTPTimeOut() {

	}

	public void showLoginProgress() {
		// Called from the task's onProgressUpdate; touches outside the dialog do not dismiss the
		// spinner.
		loginProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loginProgressDialog.setMessage("Loging in ..");
		loginProgressDialog.setCanceledOnTouchOutside(false);
		loginProgressDialog.show();
	}

	/**
	 * The message follows the task's contract: an empty string means the login succeeded, while
	 * any other text is an error shown as a toast, and the user stays on this screen.
	 */
	public void finishLogin(String message) {
		loginProgressDialog.dismiss();
		if (message.length() > 0) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		//Login successfull. Check for outstanding content updates
		try {
			// A null array means nothing is pending, so control falls through to the dashboard;
			// otherwise the array travels to UpdateActivity as a JSON string in EXTRA_UPDATE_JSON.
			JSONArray contentNeedingUpdates = database.getContentForUpdate();
			if (contentNeedingUpdates != null) {
				Log.d(getLogPrefix(), "Got " + contentNeedingUpdates.length() + " pending content updates. Launching update activity ..");
				Intent updateActivityIntent = new Intent(this, UpdateActivity.class);
				updateActivityIntent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
				updateActivityIntent.putExtra(EXTRA_UPDATE_JSON, contentNeedingUpdates.toString());
				startActivity(updateActivityIntent);
				return;
			}
		} catch (Exception exception) {
			Log.d(getLogPrefix(), exception.toString());
			Toast.makeText(this, exception.toString(), Toast.LENGTH_LONG).show();
			return;
		}

		Intent dashboardActivityIntent = new Intent(this, DashboardActivity.class);
		dashboardActivityIntent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
		startActivity(dashboardActivityIntent);
	}

	public void login(View view) {
		hideInputKeyboard();
		String loginId = loginIdEditText.getText().toString();
		String password = passwordTextField.getText().toString();
		// Both fields must be non-empty before anything else runs; a number entered with an empty
		// password only shows the toast.
		if (loginId.length() == 0 || password.length() == 0) {
			Toast.makeText(getApplicationContext(), "Enter Your Phone Number and Password", Toast.LENGTH_LONG).show();
			return;
		}

		loginId = Util.getPhoneFromInput(ccp.getSelectedCountryCode(), loginId); //Combine the selected country code with the entered number

		// An offline device gets a dialog and no request is sent, so the processing flag is never
		// set.
		if (!Util.DeviceIsOnline(context)) {
			showDialog(Util.TurnDeviceOnlineTitle(), Util.TurnDeviceOnlineNotice());
			return;
		}

		// The map becomes the JSON request body in doInBackground, with the combined number under
		// "_id" and the password under "password".
		Map params = new HashMap();
		params.put("_id", loginId);        //In this case, loginId is the phone number
		params.put("password", password);

		new LoginAsyncTask().execute(params);

		// Assigned after execute(), yet still before finishLogin reads it, because onPostExecute
		// is queued on this same main thread and cannot run until login() returns.
		phoneNumber = loginId;
	}

	public void recoverPassword(View view) {
		//Get phone number from database
		phoneNumber = "";
		try {
			JSONObject profile = database.getCustomerProfile();
			if (profile != null) {
				phoneNumber = profile.getString("phone_number");
			}
		} catch (Exception exception) {
			Log.e(getLogPrefix(), exception.toString());
		}

		Intent recoverPasswordActivityIntent = new Intent(this, RecoverPasswordActivity.class);
		if (phoneNumber.length() > 0) {
			//A phone number was found. Pass it on
			Log.d(getLogPrefix(), "Passing phone number " + phoneNumber + " RecoverPassword ..");
		}

		// The extra is always set, possibly to an empty string; the branch above only logs.
		recoverPasswordActivityIntent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
		startActivity(recoverPasswordActivityIntent);
	}

	public void startSignupActivity(View view) {
		startActivity(new Intent(this, SignupActivity.class));
	}

	/**
	 * Prevents activity user actions such as clicking back button while
	 * we are processing
	 */
	private void blockUserActions() {
		processing = true;
	}


	/**
	 * Unblocks user actions
	 */
	private void unblockUserActions() {
		processing = false;
	}

	/**
	 * Checks if user actions are blocked
	 */
	private boolean userActionsBlocked() {
		return processing;
	}

	/**
	 * updates customer profile in local database
	 */
	private void updateCustomerProfile(JSONObject profile) throws JSONException {
		// Runs on the task's background thread. A null lookup means there is no local profile yet,
		// so the whole profile is inserted; otherwise only the subscription data is updated.
		JSONObject localProfile = database.getCustomerProfile(profile, false);
		if (localProfile == null) {
			database.createCustomerProfile(profile);
		} else {
			database.updateCustomerSubscription(profile);
		}
	}

	/**
	 * Also runs on the background thread. An unknown code is inserted and always scheduled; a
	 * known code is scheduled only when the server version is strictly higher, so local 3 with
	 * server 4 is scheduled, while 3 with 3 is not.
	 */
	private void updateContent(JSONArray contentArray) throws JSONException {
		for (int index = 0; index < contentArray.length(); index++) {
			JSONObject contentInfo = contentArray.getJSONObject(index);
			String contentCode = contentInfo.getString("code");

			JSONObject localContent = database.getContentFromCode(contentCode);
			if (localContent == null) {
				database.createContentEntry(contentInfo);
				database.scheduleContentUpdate(contentInfo);
			} else {
				int localVersion = localContent.getInt("version");
				int latestVersion = contentInfo.getInt("version");
				if (latestVersion > localVersion) {
					//A latest version exits. Sechdule content for update
					Log.d(getLogPrefix(), contentCode + " Latest version " + latestVersion + " > " + localVersion);
					database.scheduleContentUpdate(contentInfo);
				}
			}
		}
	}


	/**
	 * Registers a receiver that passes broadcast SMS messages on to OTP processing
	 */
	private void setupReceiveSMSListener() {
		IntentFilter intentFilter = new IntentFilter("SmsMessage.intent.MAIN");

		smsBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String smsMessageStr = intent.getStringExtra("message");

				processOTP(smsMessageStr);
			}
		};

		this.registerReceiver(
				smsBroadcastReceiver,
				intentFilter
		);
	}

	/**
	 * Starts listening for SMS
	 */
	private void startSMSListener() {
		AppSignatureHelper appSignature = new AppSignatureHelper(this);
		Log.v(TAG, "SMSReceiver Starting Listener.....");
		// Success and failure are only logged; a retrieved message arrives later as an
		// SMS_RETRIEVED_ACTION broadcast to the receiver that onResume registers right after this
		// call.
		Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();

		task.addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				// API successfully started
				Log.v(TAG, "SMSReceiver Listening to incoming sms.....");
			}

		});

		task.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				// Fail to start API
				Log.v(TAG, "SMSReceiver Failed to start.....");
			}
		});
	}

	private void processOTP(String smsMessage) {
		// find() with the leading .* matches the phrase anywhere in the text, ignoring case, so
		// "your password is Ab12" yields group(1) "Ab12"; the code stops at the first character
		// that is not a letter or digit.
		String REGEX = ".*Password\\s+is\\s+([a-zA-Z0-9]+)"; //e.g. "Your Password is <code>"
		Pattern p = Pattern.compile(REGEX, Pattern.CASE_INSENSITIVE);
		Matcher matcher = p.matcher(smsMessage);

		Log.d("MOC.SMSListener", "LoginActivity: " + smsMessage);

		if (matcher.find()) {
			try {
				String code = matcher.group(1);
				// The code is shown in the banner and typed into the password field only in the
				// sign-up flow, when a notice was passed in; otherwise a match is ignored.
				if (passwordSentNotice != null && passwordSentNotice.length() > 0) {
					passwordSentNoticeTextView.setText("Your Password is " + code);
					passwordSentNoticeTextView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTap));
					passwordTextField.setText(code);
				}
			} catch (Exception exception) {
				Log.e(getLogPrefix(), exception.toString());
			}
		}
	}


	/**
	 * Used to show a dialog in case of and error
	 */
	private void showDialog(String title, String message) {
		// Both buttons only cancel the dialog, so it informs and offers no choice.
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

		AlertDialog alert = builder.create();
		alert.show();
	}

	private String getLogPrefix() {
		return "MOC.Login";
	}

	/**
	 * Takes the parameter map, publishes one progress value to show the spinner, and returns
	 * either an empty string on success or a user-facing error message.
	 */
	private class LoginAsyncTask extends AsyncTask<Map, String, String> {
		@Override
		protected String doInBackground(Map... args) {
			// Publishing before the network call is what sets the processing flag and shows the
			// spinner, through onProgressUpdate on the main thread.
			publishProgress("Loging in ..");

			String result;
			Map loginParams = args[0];

			JSONObject jsonObject = new JSONObject(loginParams);
			String postData = jsonObject.toString();
			String loginProcessUrl = "https://login.example/api/authenticate/";

			try {
				URL url = new URL(loginProcessUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Read and connect timeouts of 30 s and 20 s; exceeding either throws and is
				// reported as a network error below.
				conn.setReadTimeout(30000 /*milliseconds*/);
				conn.setConnectTimeout(20000 /* milliseconds */);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);

				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8")
				);
				writer.write(postData);
				writer.flush();
				writer.close();
				os.close();
				int responseCode = conn.getResponseCode(); // To Check for 200
				if (responseCode == HttpURLConnection.HTTP_OK) {
					BufferedReader br = new BufferedReader(
							new InputStreamReader(conn.getInputStream())
					);
					// Only the first line of the body is read, so the reply has to be JSON on a
					// single line.
					result = br.readLine();
					br.close();
				} else {
					result = "";
					Log.e(getLogPrefix(), "HTTP RESPONSE CODE = " + responseCode);
					return "Unexpected response from Login System. Please try again";
				}
			} catch (Exception exception) {
				Log.e(getLogPrefix(), exception.toString());
				return "Network Error. Please try again";
			}

			//Process the results received
			try {
				JSONObject json = new JSONObject(result);
				// The cast needs "error" to be a JSON boolean; any other type throws
				// ClassCastException, which the catch below reports as a processing error.
				boolean error = (boolean) json.get("error");
				if (error) {
					String message = (String) json.get("message");
					Log.e(getLogPrefix(), message + " -- " + result);
					return message;
				} else {
					Log.d(getLogPrefix(), "Authenticated user '" + (String) json.get("names") + "' ..");

					//Set session. Save name and phone number
					Customer customer = new Customer(json.getString("phone_number"), json.getString("names"));
					// If the session cannot start, the task returns before the profile and content
					// are written.
					if (!database.startSession(customer)) {
						//Could no start a session
						return "Post-login error. Please try again.";
					}

					//Subscribe to notification topics and send device information to server. Ignore errors
					try {
						FirebaseMessaging.getInstance().subscribeToTopic("default");

						//SYNC Device information
						Util.syncDevice(customer, database.getSystemContent());
					} catch (Exception e) {
                        /* Do Nothing .. */
					}

					//Update profile:
					JSONObject profile = json.getJSONObject("profile");
					Log.d(getLogPrefix(), "Updating customer profile ..");
					updateCustomerProfile(profile);

					//Update course list
					JSONArray contentArray = json.getJSONArray("content");
					Log.d(getLogPrefix(), "Updating content .. ");
					updateContent(contentArray);

					return "";  //An empty message signals a successful login
				}
			} catch (Exception exception) {
				Log.e(getLogPrefix(), exception.toString());
				return "Login Processing error. Please try again";
			}
		}

		@Override
		protected void onProgressUpdate(String... messages) {
			// Runs on the main thread; with a single publishProgress call it fires once per login.
			blockUserActions();
			showLoginProgress();
		}

		@Override
		protected void onPostExecute(String result) {
			// The flag is cleared before finishLogin, which may start another activity.
			unblockUserActions();
			finishLogin(result);
		}
	}
}
