/*
 * Starts StartActivity from a plain launch intent in the cases it has to tell apart, and checks
 * which screen it opens next. The cases are a session with out-of-date or missing local data, a
 * session for a number with no account, and no network. Each test then follows that intent into
 * UpdateActivity, ErrorActivity or DashboardActivity and checks what it shows or starts. The tests
 * set local state through Host.signedIn and by writing straight to the content provider tables.
 * The last test checks the subscription check SystemActivity makes before it opens a module.
 */
package com.pritatra.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Launch with a session, the error screen and the subscription check. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Returns the intent StartActivity started, which is how every test here learns where the
     * launch went.
     */
    private static Intent launch() {
        Host.start(StartActivity.class, new Intent());
        return Host.nextStarted();
    }

    @Test
    public void launchWithSessionSavesStartupInfoAndUpdatesNewerContent() throws Exception {
        Host.signedIn();
        LocalDatabase database = new LocalDatabase(Host.app());
        ContentValues older = new ContentValues();
        older.put("version", 0);
        // Setting NAMES back to version 0 makes the stored copy older, so the launch must offer it
        // for update.
        Host.app().getContentResolver().update(DatabaseContract.ContentTable.CONTENT_URI, older, "code = ?", new String[]{"NAMES"});
        // With the dashboard table empty, the later getDashboard check shows the launch saved the
        // dashboard again.
        Host.app().getContentResolver().delete(DatabaseContract.DashboardTable.CONTENT_URI, null, null);

        Intent update = launch();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        // The update intent carries a JSON array of content entries, and the first one must be
        // NAMES.
        assertEquals("NAMES", new org.json.JSONArray(update.getStringExtra(StartActivity.EXTRA_UPDATE_JSON)).getJSONObject(0).getString("code"));
        assertEquals(1, database.getContentForUpdate().length());
        assertNotNull(database.getDashboard());

        Host.start(UpdateActivity.class, update);
        assertEquals(DashboardActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        // Once UpdateActivity has run, NAMES reads version 1 and the user goes on to the
        // dashboard.
        assertEquals(1, database.getContentFromCode("NAMES").getInt("version"));
        // A second launch, with nothing left to update, goes straight to the dashboard.
        assertEquals(DashboardActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void serverFailureWithoutCachedDashboardShowsErrorThatTriesAgain() {
        // The session is for a fresh local number, so the launch runs into a failure with no
        // cached dashboard to fall back on.
        new LocalDatabase(Host.app()).startSession(new Customer("256" + Host.newLocalNumber(), "Nobody"));
        Intent error = launch();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        ErrorActivity screen = Host.start(ErrorActivity.class, error);
        assertTrue(Host.texts(screen).contains("Mobile Class"));
        // The second text is the error message, which names the number it could not find.
        assertTrue(Host.texts(screen).get(1).startsWith("No account for 256"));
        Host.click(screen, "Try Again");
        // Try Again sends the user back through StartActivity.
        assertEquals(StartActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void offlineLaunchWithSessionOpensCachedDashboard() throws Exception {
        Host.signedIn();
        Host.setOnline(false);
        Intent dashboard = launch();
        // Offline, a signed-in launch skips the server and opens the dashboard from local data.
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        DashboardActivity screen = Host.start(DashboardActivity.class, dashboard);
        // The dashboard loads its items with no network, so the test waits until the cached item
        // appears.
        Host.waitFor(() -> Host.texts(screen).contains("Meaning of Names"));
    }

    @Test
    public void errorScreenButtonOpensTheDashboard() {
        ErrorActivity screen = Host.start(ErrorActivity.class, new Intent()
                .putExtra(ErrorActivity.EXTRA_PAGE_TITLE, "Students")
                .putExtra(ErrorActivity.EXTRA_ERROR_MESSAGE, "No students")
                .putExtra(ErrorActivity.EXTRA_NEXT_ACTIVITY, "Dashboard")
                .putExtra(ErrorActivity.EXTRA_BUTTON_LABEL, "Continue"));
        // Texts come in screen order: page title, error message, then button label.
        assertEquals("[Students, No students, Continue]", Host.texts(screen).toString());
        Host.click(screen, "Continue");
        // The next-activity extra "Dashboard" makes the button open DashboardActivity.
        assertEquals(DashboardActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void expiredSubscriptionIsRefreshedOnceThenAsksToSubscribe() throws Exception {
        String phone = Host.signedIn();
        LocalDatabase database = new LocalDatabase(Host.app());
        Intent facts = new Intent().putExtra(SystemActivity.EXTRA_PHONE_NUMBER, phone)
                .putExtra(SystemActivity.EXTRA_ITEM, database.getDashboardItemFromApi("facts").toString());

        Host.start(SystemActivity.class, facts);
        Intent error = Host.nextStarted();
        // With the subscription not yet paid, opening the module leads to the not-subscribed
        // error.
        assertEquals(Util.NotSubscribedTitle(), error.getStringExtra(SystemActivity.EXTRA_ERROR_TITLE));

        Host.markPaid(phone);
        SystemActivity module = Host.start(SystemActivity.class, facts);
        // After markPaid, the same intent gets through to the module's content.
        Host.waitFor(() -> Host.texts(module).contains("Fact"));
        // The subscription check now passes for the same number.
        assertTrue(database.subscriptionValid(new org.json.JSONObject().put("msisdn", phone)));
    }
}
