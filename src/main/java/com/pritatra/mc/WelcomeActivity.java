/*
 * The first screen without a session. onCreate opens LocalDatabase, which only startLoginActivity
 * uses: it reads the stored customer profile so that login opens with the saved phone number. Back
 * sends the user to the home screen, and the sign-up button starts SignupActivity with no extras.
 */
package com.pritatra.mc;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import org.json.JSONObject;

/**
 * First screen without a session. It leads to login, with the stored phone number, or to sign up.
 */
public class WelcomeActivity extends AppCompatActivity {
    /**
     * Same key string as RecoverPasswordActivity.EXTRA_PHONE_NUMBER, so login reads one extra
     * whichever screen started it.
     */
    public static final String EXTRA_PHONE_NUMBER = "com.pritatra.mc.PHONE_NUMBER";

    private LocalDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        tintBars();
        // Opened once in onCreate and kept for the button handlers.
        database = new LocalDatabase(getApplicationContext());
    }

    private void tintBars(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorAppTheme));
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorAppThemeDark));
        }
    }

    @Override
    public void onBackPressed() {
        // Starting the home screen instead of calling super means back does not finish this
        // activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void startLoginActivity(View view) {
        String phoneNumber = "";
        // If there is no profile, or it has no "phone_number", the number stays "", so login
        // always gets the extra, possibly empty.
        try {
            JSONObject profile = database.getCustomerProfile();
            if (profile != null) {
                phoneNumber = profile.getString("phone_number");
            }
        } catch (Exception e) {
            Log.e(getLogPrefix(), e.toString());
        }
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
        startActivity(intent);
    }

    public void startSignupActivity(View view) {
        startActivity(new Intent(this, SignupActivity.class));
    }

    private String getLogPrefix(){
        return "MOC.Welcome";
    }
}
