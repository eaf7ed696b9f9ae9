/*
 * Robolectric tests that drive sign up, activation, login and password recovery through the real
 * activities. The Host helper starts activities, clicks views by label, waits for conditions and
 * reads the SMS the server sent to a number. Each test gets a fresh number from
 * Host.newLocalNumber or Host.newAccount, so accounts made by other tests don't affect it.
 * Incoming SMS are faked as SMS Retriever broadcasts.
 */
package com.pritatra.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign up, activation, login and password recovery against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Builds the broadcast MySMSBroadcastReceiver expects, with a SUCCESS status and the message
     * text, and sends it to receivers registered with the app.
     */
    private static void smsRetrieved(String message) {
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        Host.app().sendBroadcast(sms);
        Host.waitFor(() -> true);
    }

    /**
     * Toasts from async tasks appear only after the background work, so the test polls for the
     * latest toast instead of asserting at once.
     */
    private static void waitForToast(String text) {
        Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signUpThenActivateWithTheSmsCodeOpensDashboard() throws Exception {
        // The number is typed with a leading 0, and the activation screen shows "256" plus the
        // local part, so the 0 is dropped and the country code put in front.
        String local = Host.newLocalNumber();
        SignupActivity signup = Host.start(SignupActivity.class, new Intent());
        type(signup, R.id.SignupPhoneNumberEditText, "0" + local);
        type(signup, R.id.SignUpNamesEditText, "Nakato Sarah");
        Host.click(signup, "Sign up");

        AccountActivationActivity activation = Host.follow(AccountActivationActivity.class);
        String phone = "256" + local;
        assertEquals(phone, ((TextView) activation.findViewById(R.id.ActivationCodePhoneText)).getText().toString());
        // Host.lastSms pulls the code from the SMS sent to the number using the regex group; it is
        // wrapped in a sentence because the receiver passes on the whole message.
        smsRetrieved("Your activation code is " + Host.lastSms(phone, "code is (\\w+)"));
        Host.click(activation, "Activate");

        Intent dashboard = Host.nextStarted();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals(phone, new LocalDatabase(Host.app()).getCustomerFromSession().getPhoneNumber());
        // The password SMS sent after activation carries a 6-character password.
        assertTrue(Host.lastSms(phone, "Password is (\\w+)").length() == 6);
    }

    @Test
    public void signUpRejectsEmptyFieldsAndANumberAlreadyActive() throws Exception {
        SignupActivity signup = Host.start(SignupActivity.class, new Intent());
        // The empty-form toast is shown before any network call, so no wait is needed.
        Host.click(signup, "Sign up");
        assertEquals("Enter Your Phone Number and Names", ShadowToast.getTextOfLatestToast());

        // Host.newAccount returns a number that is already active, so a second sign-up with it has
        // to be refused.
        String phone = Host.newAccount();
        type(signup, R.id.SignupPhoneNumberEditText, phone);
        type(signup, R.id.SignUpNamesEditText, "Someone Else");
        Host.click(signup, "Sign up");
        waitForToast("The number " + phone + " is already registered. Please login");
    }

    @Test
    public void signUpOfflineShowsDialog() {
        Host.setOnline(false);
        SignupActivity signup = Host.start(SignupActivity.class, new Intent());
        type(signup, R.id.SignupPhoneNumberEditText, Host.newLocalNumber());
        type(signup, R.id.SignUpNamesEditText, "Kato");
        Host.click(signup, "Sign up");
        assertEquals(Util.TurnDeviceOnlineTitle(),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Going offline stops the flow at the dialog: no activity is started.
        assertNull(Shadows.shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void activationRejectsAWrongCodeResendsAndCancels() throws Exception {
        String phone = "256" + Host.newLocalNumber();
        // Signs the number up directly at the server, so activation can be tested without the
        // sign-up screen.
        Host.post("https://mcc.example/api/signup/", new org.json.JSONObject().put("phone_number", phone).put("names", "Babirye"));
        AccountActivationActivity activation = Host.start(AccountActivationActivity.class,
                new Intent().putExtra(AccountActivationActivity.EXTRA_PHONE_NUMBER, phone));

        type(activation, R.id.ActivationCodeEditText, "00000x");
        Host.click(activation, "Activate");
        waitForToast("Invalid activation code");

        Host.click(activation, "Resend activation code");
        waitForToast("Activation code was sent to " + phone);
        // Splitting the outbox on the number, a tab and the activation text gives one more piece
        // than there are matches, so 2 counts the sign-up send plus one resend.
        assertEquals(2, java.nio.file.Files.readString(com.pritatra.mc.backend.Backend.OUTBOX).split(phone + "\tYour activation code").length - 1);

        Host.click(activation, "Cancel");
        assertEquals(WelcomeActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void resendStopsAfterFourSends() throws Exception {
        String phone = "256" + Host.newLocalNumber();
        Host.post("https://mcc.example/api/signup/", new org.json.JSONObject().put("phone_number", phone).put("names", "Wasswa"));
        AccountActivationActivity activation = Host.start(AccountActivationActivity.class,
                new Intent().putExtra(AccountActivationActivity.EXTRA_PHONE_NUMBER, phone));
        // Four resends succeed; ShadowToast.reset clears the previous identical toast so that each
        // wait needs a new one. The fifth resend is refused.
        for (int i = 0; i < 4; i++) {
            ShadowToast.reset();
            Host.click(activation, "Resend activation code");
            waitForToast("Activation code was sent to " + phone);
        }
        Host.click(activation, "Resend activation code");
        waitForToast("Maximum Number of resend times exhausted");
    }

    @Test
    public void loginSavesSessionProfileAndContentThenUpdates() throws Exception {
        String phone = Host.newAccount();
        LoginActivity login = Host.start(LoginActivity.class, new Intent().putExtra(LoginActivity.EXTRA_PHONE_NUMBER, phone));
        // The login field shows the number without its first three digits, the 256 code.
        assertEquals(phone.substring(3), ((EditText) login.findViewById(R.id.loginIdEditText)).getText().toString());

        Host.click(login, "Login");
        assertEquals("Enter Your Phone Number and Password", ShadowToast.getTextOfLatestToast());

        type(login, R.id.PasswordEditTextField, "wrong1");
        Host.click(login, "Login");
        waitForToast("Wrong phone number or password");

        type(login, R.id.PasswordEditTextField, Host.lastSms(phone, "Password is (\\w+)"));
        Host.click(login, "Login");
        // A successful login starts UpdateActivity with the update JSON and stores the session,
        // the profile and 6 pending content items.
        Intent update = Host.nextStarted();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getStringExtra(UpdateActivity.EXTRA_UPDATE_JSON).contains("DICTIONARY"));
        LocalDatabase database = new LocalDatabase(Host.app());
        assertEquals(phone, database.getCustomerFromSession().getPhoneNumber());
        assertEquals(phone, database.getCustomerProfile().getString("phone_number"));
        assertEquals(6, database.getContentForUpdate().length());
    }

    @Test
    public void recoveredPasswordIsFilledFromTheSmsAndLogsIn() throws Exception {
        String phone = Host.newAccount();
        // LoginActivity.EXTRA_PHONE_NUMBER is read here through RecoverPasswordActivity's key,
        // which is the same string.
        RecoverPasswordActivity recover = Host.start(RecoverPasswordActivity.class,
                new Intent().putExtra(LoginActivity.EXTRA_PHONE_NUMBER, phone));
        Host.click(recover, "Send Password");

        LoginActivity login = Host.follow(LoginActivity.class);
        String notice = login.getIntent().getStringExtra(LoginActivity.EXTRA_PASSWORD_SENT_NOTICE);
        assertNotNull(notice);
        assertEquals(notice, ((TextView) login.findViewById(R.id.PasswordSentNoticeTextView)).getText().toString());

        String password = Host.lastSms(phone, "Password is (\\w+)");
        // Once the sent notice is shown, an incoming password SMS fills the password field.
        smsRetrieved("Your Password is " + password);
        assertEquals(password, ((EditText) login.findViewById(R.id.PasswordEditTextField)).getText().toString());
        Host.click(login, "Login");
        assertEquals(UpdateActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void passwordSmsIsIgnoredWithoutTheSentNoticeAndNotHeardWhilePaused() throws Exception {
        // Without a sent-notice extra, a password SMS is ignored; after pause, no receiver for the
        // SMS Retriever action is left registered.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra(LoginActivity.EXTRA_PHONE_NUMBER, "")).setup();
        smsRetrieved("Your Password is Ab12cd");
        assertEquals("", ((EditText) controller.get().findViewById(R.id.PasswordEditTextField)).getText().toString());
        controller.pause();
        assertFalse(Shadows.shadowOf(Host.app()).hasReceiverForIntent(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)));
    }

    @Test
    public void recoveryOfAnUnknownNumberShowsTheServerMessage() throws Exception {
        String local = Host.newLocalNumber();
        RecoverPasswordActivity recover = Host.start(RecoverPasswordActivity.class,
                new Intent().putExtra(LoginActivity.EXTRA_PHONE_NUMBER, ""));
        type(recover, R.id.RecoverPhoneNumberEditText, local);
        Host.click(recover, "Send Password");
        // For an unknown number, the server's own error message is toasted.
        waitForToast("No active account for 256" + local);
    }
}
