/*
 * A dashboard screen: it shows a toolbar with a logout menu item, a themed navigation bar and a
 * grid of item layouts that change colour while pressed. onCreate inflates the layout, installs
 * the toolbar, tints the system bar, builds one shared progress dialog, attaches a touch listener
 * to each item and opens LocalDatabase. Choosing logout runs SignoutAsyncTask, which calls
 * database.logout() off the main thread, shows the shared dialog meanwhile, then dismisses it and
 * opens WelcomeActivity. Back sends the user to the launcher instead of closing the activity, and
 * most item click handlers only show a short toast with the item's label.
 */
package com.pritatra.mc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class StaticDashboardActivity extends AppCompatActivity
{
    public static final String EXTRA_ITEM_CODE = "com.pritatra.mc.ITEM_CODE";
    /**
     * Built in onCreate and used only by SignoutAsyncTask.doInBackground, so logout reads it on a
     * worker thread; a logout started before onCreate finished would find it null.
     */
    private LocalDatabase database;
    /**
     * One dialog for the activity's whole life, made in onCreate and shown and hidden again by
     * each sign-out run rather than rebuilt.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The superclass must run first so the activity's window and AppCompat delegate exist
        // before the content view and action bar are set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_static_dashboard);
        // This lookup works only after setContentView, which has just inflated the layout that
        // holds the toolbar.
        Toolbar toolbar = findViewById(R.id.Toolbar);
        // Must come before getSupportActionBar below; until a toolbar is installed, that call
        // gives no bar to configure.
        setSupportActionBar(toolbar);

        // Hides the title the action bar would otherwise draw from the activity label, leaving
        // only what the toolbar's own layout shows.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        tintBars();

        // Built with the activity as context, since a dialog must be tied to a window; it is only
        // configured and shown later, in onProgressUpdate.
        progressDialog = new ProgressDialog(this);

        // Needs the inflated layout, because each setter looks up its item views by ID and would
        // get null before setContentView.
        setIconsTouchListeners();
        // Uses the application context, so the database object does not hold this activity alive.
        database = new LocalDatabase(getApplicationContext());
    }

    /**
     * Sets the navigation bar to the dark theme colour. Both the flag and setNavigationBarColor
     * first appear in API 21 (Lollipop), so older devices skip the block and keep the system's
     * default bar.
     */
    private void tintBars()
    {
        //change navigation bar color
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // The activity's own window, whose flags and bar colours the two calls below change.
            Window window = this.getWindow();
            // make sure that this window can be updated
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorAppThemeDark));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates menu_main into the toolbar; returning true is what makes the menu show at all.
        getMenuInflater().inflate(R.menu.menu_main, menu);
            return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the logout item is handled here; any other ID falls through to return false.
        switch(item.getItemId())
        {
            case R.id.LogoutMenuItem:
                // Sign-out runs as a fresh task each time, since an AsyncTask instance can be
                // executed only once.
                new SignoutAsyncTask().execute();

                // Returning true marks the selection as consumed.
                return true;
        }
        // False tells the framework this activity did not handle the item, so other handlers may
        // still act on it.
        return false;
    }

    /**
     * super.onBackPressed() is not called, so Back never finishes or pops this activity; it stays
     * in its task while the home screen comes to the front.
     */
    @Override
    public void onBackPressed()
    {
        //show home screen
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // ACTION_MAIN with CATEGORY_HOME resolves to the device launcher, so the effect matches
        // pressing the Home button.
        intent.addCategory(Intent.CATEGORY_HOME);
        // Starts the launcher in its own task; without this the home screen would be pushed onto
        // this app's task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Called from SignoutAsyncTask.onPostExecute on the main thread. It opens WelcomeActivity but
     * does not call finish(), so this dashboard stays in the back stack beneath it.
     */
    public void startWelcomeActivity()
    {
        // The explicit outer-class reference makes the context unambiguous, so the method keeps
        // working if it is moved into an inner class.
        Intent welcomeIntent = new Intent(StaticDashboardActivity.this, WelcomeActivity.class);
        startActivity(welcomeIntent);
    }

    public void subscribeItemHandleClick(View v)
    {
    }

    /**
     * Nothing in this class calls these handlers; their public single-View signature is the form
     * Android needs for a layout onClick attribute. Each shows a short toast naming its item.
     */
    public void studyItemHandleClick(View v)
    {
        Toast.makeText(this, "Study", Toast.LENGTH_SHORT).show();
    }

    public void namesItemHandleClick(View v)
    {
        Toast.makeText(this, "Names", Toast.LENGTH_SHORT).show();
    }

    public void swahiliItemHandleClick(View v)
    {
        Toast.makeText(this, "Swahili", Toast.LENGTH_SHORT).show();
    }

    public void dictionaryItemHandleClick(View v)
    {
        Toast.makeText(this, "Dictionary", Toast.LENGTH_SHORT).show();
    }

    public void pleItemHandleClick(View v)
    {
        Toast.makeText(this, "PLE", Toast.LENGTH_SHORT).show();
    }

    public void studentsItemHandleClick(View v)
    {
        Toast.makeText(this, "Students", Toast.LENGTH_SHORT).show();
    }

    public void callItemHandleClick(View v)
    {
        Toast.makeText(this, "Call", Toast.LENGTH_SHORT).show();
    }

    public void unsubscribeItemHandleClick(View v)
    {
        Toast.makeText(this, "Unsubscribe", Toast.LENGTH_SHORT).show();
    }

    public void myAccountItemHandleClick(View v)
    {
        Toast.makeText(this, "My Account", Toast.LENGTH_SHORT).show();
    }

    public void helpItemHandleClick(View v)
    {
        Toast.makeText(this, "Help", Toast.LENGTH_SHORT).show();
    }

    public void aboutItemHandleClick(View v)
    {
        Toast.makeText(this, "About", Toast.LENGTH_SHORT).show();
    }

    /**
     * An inner class, so it reaches the activity's database and progressDialog fields directly and
     * keeps the activity referenced until it finishes. The returned string reaches onPostExecute
     * as its argument.
     */
    private class SignoutAsyncTask extends AsyncTask<Void, String, String>
    {
        @Override
        protected String doInBackground(Void... voids)
        {
            // publishProgress posts to the main thread, where onProgressUpdate shows the dialog;
            // views must not be touched from this worker thread.
            publishProgress("Please wait..");
            // The only blocking step, which is why sign-out runs off the main thread.
            database.logout();

            // Delivered to onPostExecute as log.
            return "Sign out successful";
        }

        /**
         * Runs on the main thread for each publishProgress call, once per sign-out here. The
         * passed text is ignored, and the dialog shows its own fixed message.
         */
        @Override
        protected void onProgressUpdate(String... values)
        {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Please wait ..");
            // Keeps a stray tap outside the dialog from closing it while logout is running.
            progressDialog.setCanceledOnTouchOutside(false);
            // Progress and completion are both posted to the main thread's queue in order, so this
            // show always runs before the dismiss in onPostExecute.
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String log)
        {
            // Hides the dialog before navigating, so it is not left attached to the window that is
            // being covered.
            progressDialog.dismiss();
            // Runs only after doInBackground returns, so WelcomeActivity opens after
            // database.logout() has completed.
            startWelcomeActivity();
        }
    }

    /**
     * Gives each of the twelve dashboard items the same press feedback. Each setter finds its
     * layout once and installs a listener that recolours the layout, its icon and its label.
     */
    private void setIconsTouchListeners()
    {
        setSubscribeItemTouchListener();
        setStudyItemTouchListener();
        setNamesItemTouchListener();
        setSwahiliItemTouchListener();
        setDictionaryItemTouchListener();
        setPleItemTouchListener();
        setStudentsItemTouchListener();
        setCallItemTouchListener();
        setUnsubscribeItemTouchListener();
        setMyAccountItemTouchListener();
        setHelpItemTouchListener();
        setAboutItemTouchListener();
    }

    /**
     * Press feedback for the subscribe item; the eleven setters after it repeat this pattern with
     * their own view IDs.
     */
    private void setSubscribeItemTouchListener()
    {
        // Final so the anonymous listener can capture it and recolour the layout it was registered
        // on.
        final LinearLayout subscribeItemLayout = findViewById(R.id.SubscribeItemLayout);

        subscribeItemLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The icon and label are looked up through the activity on every touch event
                // rather than once. That works because IDs are searched across the whole content
                // view, not just within v.
                final TextView textView = findViewById(R.id.SubscribeItemTextView);
                final ImageView imageView = findViewById(R.id.SubscribeItemImageView);

                // Any other action, such as a move, leaves the colours as they are.
                switch (event.getAction())
                {
                    // Pressed state: theme-coloured background with a white icon tint and white
                    // text, so both stay readable on the darker fill.
                    case MotionEvent.ACTION_DOWN:
                        subscribeItemLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        break;
                    // Cancel is grouped with up so the item returns to normal even when the
                    // gesture ends without a release, for example when a parent takes over the
                    // touch stream. Without it the item would stay highlighted.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Resting state: white background, theme-tinted icon and black text, the
                        // reverse of the pressed colours.
                        subscribeItemLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
                        break;
                }

                // False leaves the event unconsumed, so the layout's own touch handling still runs
                // after the recolouring and click handling is not blocked.
                return false;
            }
        });
    }

    /**
     * Same press feedback as the subscribe item, applied to the study item's layout, icon and
     * label.
     */
    private void setStudyItemTouchListener()
    {
        final LinearLayout layout = findViewById(R.id.StudyItemLayout);

        layout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Looked up on each event, as in the other listeners; a missing ID would give null
                // and the colour call below would throw.
                final TextView textView = findViewById(R.id.StudyItemTextView);
                final ImageView imageView = findViewById(R.id.StudyItemImageView);

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
                        break;
                }

                // Unconsumed, as in the other listeners, so clicks on the layout still reach its
                // own handling.
                return false;
            }
        });
    }

    /**
     * Press feedback for the names item, identical in colours and cases to the other item setters.
     */
    private void setNamesItemTouchListener()
    {
        final LinearLayout layout = findViewById(R.id.NamesItemLayout);

        layout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                final TextView textView = findViewById(R.id.NamesItemTextView);
                final ImageView imageView = findViewById(R.id.NamesItemImageView);

                // Events other than down, up and cancel, such as moves, leave the colours as they
                // are.
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Press feedback for the Swahili item, using the same colour pair as every other item.
     */
    private void setSwahiliItemTouchListener()
    {
        //layout references
        final LinearLayout layout = findViewById(R.id.SwahiliItemLayout);

        // The listener recolours the captured layout, not the v argument, though the two are the
        // same view here.
        layout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // This ID must match the text view declared in the layout exactly as written, or
                // the lookup returns null and setTextColor throws.
                final TextView textView = findViewById(R.id.SwahiItemTextView);
                // The icon ID follows the same item-name pattern as the other setters.
                final ImageView imageView = findViewById(R.id.SwahiliItemImageView);

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // Touch down code
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Touch up code
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Press feedback for the dictionary item.
     */
    private void setDictionaryItemTouchListener()
    {
        final LinearLayout layout = findViewById(R.id.DictionaryItemLayout);

        layout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                final TextView textView = findViewById(R.id.DictionaryItemTextView);
                final ImageView imageView = findViewById(R.id.DictionaryItemImageView);

                // With getAction(), a second finger's pointer-down carries index bits and matches
                // neither case, so it changes nothing.
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Press feedback for the PLE item.
     */
    private void setPleItemTouchListener()
    {
        final LinearLayout layout = findViewById(R.id.PleItemLayout);

        layout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                final TextView textView = findViewById(R.id.PleItemTextView);
                final ImageView imageView = findViewById(R.id.PleItemImageView);

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Press feedback for the students item.
     */
    private void setStudentsItemTouchListener()
    {
        final LinearLayout layout = findViewById(R.id.StudentsItemLayout);

        layout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                final TextView textView = findViewById(R.id.StudentsItemTextView);
                final ImageView imageView = findViewById(R.id.StudentsItemImageView);

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Press feedback for the call item.
     */
    private void setCallItemTouchListener()
    {
        final LinearLayout layout = findViewById(R.id.CallItemLayout);

        layout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                final TextView textView = findViewById(R.id.CallItemTextView);
                final ImageView imageView = findViewById(R.id.CallItemImageView);

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Press feedback for the unsubscribe item; only the brace placement differs from its
     * neighbours.
     */
    private void setUnsubscribeItemTouchListener()
    {
        final LinearLayout layout = findViewById(R.id.UnsubscribeItemLayout);

        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                final TextView textView = findViewById(R.id.UnsubscribeItemTextView);
                final ImageView imageView = findViewById(R.id.UnsubscribeItemImageView);

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Press feedback for the my-account item.
     */
    private void setMyAccountItemTouchListener()
    {
        final LinearLayout layout = findViewById(R.id.MyAccountItemLayout);

        layout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                final TextView textView = findViewById(R.id.MyAccountItemTextView);
                final ImageView imageView = findViewById(R.id.MyAccountItemImageView);

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Press feedback for the help item.
     */
    private void setHelpItemTouchListener()
    {
        final LinearLayout layout = findViewById(R.id.HelpItemLayout);

        layout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                final TextView textView = findViewById(R.id.HelpItemTextView);
                final ImageView imageView = findViewById(R.id.HelpItemImageView);

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Press feedback for the about item, the last one wired by setIconsTouchListeners.
     */
    private void setAboutItemTouchListener()
    {
        final LinearLayout layout = findViewById(R.id.AboutItemLayout);

        layout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                final TextView textView = findViewById(R.id.AboutItemTextView);
                final ImageView imageView = findViewById(R.id.AboutItemImageView);

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // ContextCompat.getColor resolves the colour resource on every API level
                        // and is called again on each event rather than cached.
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAppTheme));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
                        break;
                }

                return false;
            }
        });
    }
}
