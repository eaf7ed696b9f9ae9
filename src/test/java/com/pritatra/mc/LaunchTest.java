/*
 * Covers the first screens of the app. With no session, StartActivity leads to WelcomeActivity,
 * whose buttons start LoginActivity or SignupActivity. The phone number passed to Login is an
 * empty string until a customer profile is saved in LocalDatabase, and after that it is the
 * profile's msisdn.
 */
package com.pritatra.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchWithoutSessionOpensWelcome() {
        // A fresh Robolectric application has no stored profile, so the launch goes to Welcome.
        Host.start(StartActivity.class, new Intent());
        WelcomeActivity welcome = Host.follow(WelcomeActivity.class);
        assertTrue(Host.texts(welcome).contains("Sign up"));
    }

    @Test
    public void welcomeLeadsToLoginWithStoredNumberAndToSignup() throws Exception {
        WelcomeActivity welcome = Host.start(WelcomeActivity.class, new Intent());
        Host.click(welcome, "Login");
        Intent login = Host.nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // With no profile the extra is an empty string, not null.
        assertEquals("", login.getStringExtra(LoginActivity.EXTRA_PHONE_NUMBER));

        Host.click(welcome, "Sign up");
        assertEquals(SignupActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

        // The profile is written straight into LocalDatabase, and the same Welcome screen picks it
        // up on the next click. The number is therefore read at click time, not when the screen
        // was created.
        new LocalDatabase(Host.app()).createCustomerProfile(new org.json.JSONObject()
                .put("msisdn", "256772000333").put("subscription_date", "2026-01-01 00:00:00")
                .put("subscription_expiry_date", "2026-02-01 00:00:00"));
        Host.click(welcome, "Login");
        assertEquals("256772000333", Host.nextStarted().getStringExtra(LoginActivity.EXTRA_PHONE_NUMBER));
    }
}
