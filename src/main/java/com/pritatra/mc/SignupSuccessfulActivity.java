/*
 * Shows the phone number received through EXTRA_PHONE_NUMBER, and lets the user go on to
 * AccountActivationActivity with that same number. Pressing back sends the user to the device home
 * screen, not to an earlier screen of the app.
 */
package com.pritatra.mc;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class SignupSuccessfulActivity extends AppCompatActivity {
    /**
     * This is the same key string that SignupActivity uses, so the extra is read and forwarded
     * under a single name.
     */
    public static final String EXTRA_PHONE_NUMBER = "com.pritatra.mc.PHONE_NUMBER";

    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_successful);
        Toolbar toolbar = findViewById(R.id.Toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        tintBars();
        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER);
        setPhoneNumberText();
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
        // Back starts the home screen instead of calling super, so this activity is not finished
        // and stays in its task.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void setPhoneNumberText(){
        TextView textView = findViewById(R.id.SignupSuccessPhoneText);
        textView.setText(phoneNumber);
    }

    /**
     * Click handler: forwards the number it received, which may be null if the extra was absent,
     * to the activation screen under the same key.
     */
    public void startActivationActivity(View view) {
        new DatabaseHelper(this);
        Intent intent = new Intent(this, AccountActivationActivity.class);
        intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
        startActivity(intent);
    }
}
