/*
 * Shows an error screen whose text and exit button come entirely from Intent extras. onCreate
 * tints the navigation bar and then fills the page title and message views from those extras. It
 * then adds a runtime button that opens StartActivity or DashboardActivity, depending on the
 * EXTRA_NEXT_ACTIVITY value. Back does not return to the caller; it sends the user to the home
 * screen.
 */
package com.pritatra.mc;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ErrorActivity extends AppCompatActivity {

    /**
     * These are the extra keys the launching code sets. The page title, message, next-activity and
     * button-label values are read in setError.
     */
    public static final String EXTRA_PAGE_TITLE = "com.pritatra.mc.PAGE_TITLE";
    public static final String EXTRA_ERROR_TITLE = "com.pritatra.mc.ERROR_TITLE";
    public static final String EXTRA_ERROR_MESSAGE = "com.pritatra.mc.ERROR_MESSAGE";
    public static final String EXTRA_NEXT_ACTIVITY = "com.pritatra.mc.NEXT_ACTIVITY";
    public static final String EXTRA_BUTTON_LABEL = "com.pritatra.mc.BUTTON_LABEL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        tintBars();
        setError();
    }

    private void tintBars(){
        // setNavigationBarColor exists only from API 21. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is
        // needed for the window to paint the bar in that colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(ContextCompat.getColor(ErrorActivity.this,R.color.colorAppThemeDark));
        }
    }

    @Override
    public void onBackPressed() {
        // Launching the home screen moves the task to the background instead of finishing this
        // activity. The screen that opened the error page is therefore never shown again through
        // Back.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);

    }

    public void setError(){

        Intent intent = getIntent();
        String pageTitle = intent.getStringExtra(EXTRA_PAGE_TITLE);
        String errorTitle = intent.getStringExtra(EXTRA_ERROR_TITLE);

        String errorMessage =intent.getStringExtra(EXTRA_ERROR_MESSAGE);
        // The value is final so the click listener created in addCancelButton can capture it.
        final String nextActivity = intent.getStringExtra(EXTRA_NEXT_ACTIVITY);
        String buttonLabel = intent.getStringExtra(EXTRA_BUTTON_LABEL);

        TextView pageTitleTextView = findViewById(R.id.AppTitleTextView);
        TextView errorMessageTextView = findViewById(R.id.ErrorContentTextView);

        pageTitleTextView.setText(pageTitle);
        errorMessageTextView.setText(errorMessage);

        addCancelButton(buttonLabel, nextActivity);

    }


    public void addCancelButton(String buttonLabel, final String nextActivity){
        LinearLayout ll = findViewById(R.id.ErrorPageLayout);

        // Wrapping the context applies the ThemeButton style to the button built in code, since no
        // XML layout inflates it.
        final ContextThemeWrapper newContext = new ContextThemeWrapper(this, R.style.ThemeButton);
        Button btn = new Button(newContext);
        btn.setBackgroundResource(R.drawable.button_whitebg_cornered);
        // The padding spaces widen the button around its label.
        btn.setText("    " + buttonLabel + "    ");

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // setMargins takes pixels, so the 40-pixel top gap looks different on screens of different
        // density.
        params.setMargins(0,40,0,0);
        btn.setLayoutParams(params);

        ll.addView(btn);


        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The comparison ignores case, so "start" and "START" both open StartActivity. Any
                // value other than Start or Dashboard makes the tap do nothing.
                if(nextActivity.equalsIgnoreCase("Start")) {
                    // No intent flags are set, so the chosen activity is pushed on top of this
                    // error screen.
                    Intent intent = new Intent(getApplicationContext(), StartActivity.class);
                    startActivity(intent);
                }
                else if(nextActivity.equalsIgnoreCase("Dashboard")){
                    Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
                    startActivity(intent);
                }

            }
        });

    }

}
