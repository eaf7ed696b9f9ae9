package com.pritatra.mc;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritatra.mc.backend.Backend;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does the Android host's part in tests: waits for the app's background work, starts the
 * activities the app asks for, and reads the backend stand-in's SMS outbox and account file.
 */
public final class Host {
    private static final Random RANDOM = new Random();

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for up to 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the app started, waiting for it. */
    public static Intent nextStarted() {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return started[0];
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that the app started next, checking its class. */
    public static <T extends Activity> T follow(Class<T> type) {
        Intent intent = nextStarted();
        assertNotNull(intent.getComponent());
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        }
        return start(type, intent);
    }

    public static void setOnline(boolean online) {
        ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        NetworkInfo info = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    /** A new Ugandan number, as typed after the country code. */
    public static String newLocalNumber() {
        return "7" + (10000000 + RANDOM.nextInt(89999999));
    }

    /** The value in the last SMS the backend sent to the phone, e.g. "code is (\\w+)". */
    public static String lastSms(String phone, String pattern) throws Exception {
        String value = null;
        Matcher matcher = Pattern.compile(phone + "\t.*" + pattern).matcher(Files.readString(Backend.OUTBOX));
        while (matcher.find()) {
            value = matcher.group(1);
        }
        assertNotNull("no SMS to " + phone, value);
        return value;
    }

    /** Posts a JSON request to the backend stand-in, as the app does, and returns its reply. */
    public static JSONObject post(String url, JSONObject request) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(request.toString().getBytes("UTF-8"));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
    }

    /** Signs up and activates a new account on the stand-in; returns its phone number. */
    public static String newAccount() throws Exception {
        String phone = "256" + newLocalNumber();
        post("https://mcc.example/api/signup/", new JSONObject().put("phone_number", phone).put("names", "Test Learner"));
        post("https://backend.example/api/activate/", new JSONObject().put("phone_number", phone)
                .put("code", lastSms(phone, "code is (\\w+)")));
        return phone;
    }

    /**
     * Logs a new account in through LoginActivity, lets UpdateActivity install the content and
     * DashboardActivity fetch the dashboard; returns the phone number.
     */
    public static String signedIn() throws Exception {
        String phone = newAccount();
        LoginActivity login = start(LoginActivity.class, new Intent().putExtra(LoginActivity.EXTRA_PHONE_NUMBER, phone));
        ((android.widget.EditText) login.findViewById(R.id.PasswordEditTextField)).setText(lastSms(phone, "Password is (\\w+)"));
        click(login, "Login");
        follow(UpdateActivity.class);
        DashboardActivity dashboard = follow(DashboardActivity.class);
        waitFor(() -> texts(dashboard).contains("Meaning of Names"));
        return phone;
    }

    /** The stored dashboard item with the given label, searching child menus too. */
    public static JSONObject item(String label) throws Exception {
        return find(new LocalDatabase(app()).getDashboard(), label);
    }

    private static JSONObject find(org.json.JSONArray items, String label) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getString("label").equals(label)) {
                return item;
            }
            org.json.JSONArray options = item.getJSONObject("click").optJSONArray("options");
            JSONObject found = options == null ? null : find(options, label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens SystemActivity on a dashboard item, as the dashboard does. */
    public static SystemActivity open(String phone, String label) throws Exception {
        return start(SystemActivity.class, new Intent().putExtra(SystemActivity.EXTRA_PHONE_NUMBER, phone)
                .putExtra(SystemActivity.EXTRA_ITEM, item(label).toString()));
    }

    /** Waits until the activity shows the text. */
    public static void shows(Activity activity, String text) {
        try {
            waitFor(() -> texts(activity).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("\"" + text + "\" not in " + texts(activity));
        }
    }

    /** The views of the type in the tree, in order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> views = new ArrayList<>();
        if (type.isInstance(root)) {
            views.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return views;
    }

    /** Fills the form's text fields in order. */
    public static void fill(Activity activity, String... values) {
        List<android.widget.EditText> fields = views(activity.getWindow().getDecorView(), android.widget.EditText.class);
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setText(values[i]);
        }
    }

    /** The latest dialog, waiting for one with the title. */
    public static android.app.AlertDialog dialog(String title) {
        waitFor(() -> {
            android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
        });
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String message(android.app.AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The number of rows in one of the app's tables, read through its provider. */
    public static int rows(String table) {
        android.database.Cursor cursor = app().getContentResolver().query(
                android.net.Uri.parse("content://com.pritatra.mc.provider/" + table), null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Marks the account paid up for a year, by editing the stand-in's account file. */
    public static void markPaid(String phone) throws Exception {
        JSONObject accounts = new JSONObject(Files.readString(Backend.ACCOUNTS));
        long year = 365L * 86400000;
        accounts.getJSONObject(phone).put("subscription_expiry_date",
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(System.currentTimeMillis() + year)));
        Files.writeString(Backend.ACCOUNTS, accounts.toString());
    }

    /** Every text shown in the view tree, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Clicks the first view showing the text that, itself or through a parent, takes clicks. */
    public static void click(Activity activity, String text) {
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class)) {
            if (!view.getText().toString().trim().equals(text) || !view.isShown()) {
                continue;
            }
            View target = view;
            while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            if (target.hasOnClickListeners()) {
                target.performClick();
                return;
            }
        }
        throw new AssertionError("nothing to click shows " + text + " in " + texts(activity));
    }
}
