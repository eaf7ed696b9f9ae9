/*
 * A screen opened with a phone number and an API name in its intent. setDefaults stores both and
 * creates an Http helper bound to the application context. The toolbar's up arrow opens
 * DashboardActivity and passes the phone number back, so the dashboard opens for the same user.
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

public class SpecificApiActivity extends AppCompatActivity {
    public static final String EXTRA_PHONE_NUMBER = "com.pritatra.mc.PHONE_NUMBER";
    public static final String EXTRA_API = "com.pritatra.mc.API";

    private String logPrefix;
    private String api;
    private String phoneNumber;
    private Http http;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system);
        Toolbar toolbar = findViewById(R.id.SystemToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        tintBars();
        // This runs after tintBars, but the up-arrow listener reads phoneNumber only when clicked,
        // so by then it holds the value from the intent.
        setDefaults();
    }

    private void setDefaults(){
        Intent intent = getIntent();
        logPrefix = "MOC.SpecificApiActivity";
        phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER);
        api = intent.getStringExtra(EXTRA_API);
        http = new Http(getApplicationContext());
    }

    private void tintBars(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorAppThemeDark));
        }
        // Sets the toolbar as the action bar again and turns on the up arrow, which onCreate had
        // not enabled.
        Toolbar toolbar = findViewById(R.id.SystemToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up starts a new DashboardActivity rather than finishing this screen.
                Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
                intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
                startActivity(intent);
            }
        });
    }

    private String getLogPrefix(){
        return logPrefix;
    }
    /**
     * Appends a tag to the base prefix; for example "Load" gives "MOC.SpecificApiActivity.Load",
     * which replaces the value that setDefaults set.
     */
    private void setLogPrefix(String tag){
        logPrefix = "MOC.SpecificApiActivity." + tag;
    }
}
