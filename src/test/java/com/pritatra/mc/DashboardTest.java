/*
 * Tests the signed-in dashboard, module pages drawn by SystemActivity from page JSON, and the
 * content update. signIn runs before each test: it gets a signed-in number and opens the dashboard
 * with it. The tests click tiles and menu items and check the SystemActivity intent that is
 * started, read the stored tables and the server's account record, and start SystemActivity
 * directly with literal page JSON.
 */
package com.pritatra.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The dashboard, the module pages SystemActivity draws, and the content update. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private String phone;
    private DashboardActivity dashboard;

    @Before
    public void signIn() throws Exception {
        phone = Host.signedIn();
        dashboard = Host.start(DashboardActivity.class, new Intent().putExtra(DashboardActivity.EXTRA_PHONE_NUMBER, phone));
        // Waits until the dashboard shows its content before any test clicks.
        Host.shows(dashboard, "Meaning of Names");
    }

    /**
     * Checks that the next started activity is SystemActivity with the same phone number, and
     * returns the item JSON it was given.
     */
    private JSONObject openedItem() throws Exception {
        Intent system = Host.nextStarted();
        assertEquals(SystemActivity.class.getName(), system.getComponent().getClassName());
        assertEquals(phone, system.getStringExtra(SystemActivity.EXTRA_PHONE_NUMBER));
        return new JSONObject(system.getStringExtra(SystemActivity.EXTRA_ITEM));
    }

    @Test
    public void tileOpensItsModuleAndChecksOfflineAndConfirmation() throws Exception {
        assertTrue(Host.texts(dashboard).containsAll(java.util.Arrays.asList("Dictionary", "Students", "Study", "Unsubscribe")));
        Host.click(dashboard, "Dictionary");
        // The Dictionary tile's item carries its api under click.params.
        assertEquals("searchword", openedItem().getJSONObject("click").getJSONObject("params").getString("api"));

        // Unsubscribe first asks for confirmation; only the positive button starts SystemActivity.
        Host.click(dashboard, "Unsubscribe");
        AlertDialog confirmation = Host.dialog("Unsubscribe");
        assertEquals("Do you want to unsubscribe from Mobile Class?", Host.message(confirmation));
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Unsubscribe", openedItem().getString("label"));

        // Offline, a tile shows the offline dialog and starts nothing.
        Host.setOnline(false);
        Host.click(dashboard, "Check Expiry");
        assertEquals(Util.TurnDeviceOnlineNotice(), Host.message(Host.dialog("You Are Offline")));
        assertNull(org.robolectric.Shadows.shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void menuOpensStoredAccountPagesAndLogsOut() throws Exception {
        // Each menu item opens SystemActivity with a stored item, identified by its api or label.
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.AccountMenuItem));
        assertEquals("myaccount", openedItem().getString("api"));
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.ContactMenuItem));
        assertEquals("contactus", openedItem().getString("api"));
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.AboutMenuItem));
        assertEquals("About", openedItem().getString("label"));

        // Logout returns to the welcome screen and clears the session.
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.LogoutMenuItem));
        assertEquals(WelcomeActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertNull(new LocalDatabase(Host.app()).getCustomerFromSession());
    }

    @Test
    public void contentUpdateFilledTheTablesAndReportedTheDevice() throws Exception {
        // Row counts per table after the update that ran at sign-in; a null from
        // getContentForUpdate means nothing is left to apply. The server's record holds the
        // device's registration token and 6 content entries.
        String[][] counts = {{"word", "7"}, {"name", "4"}, {"question", "3"}, {"career_guidance", "3"}, {"about", "3"}, {"fact", "3"}};
        for (String[] count : counts) {
            assertEquals(count[0], Integer.parseInt(count[1]), Host.rows(count[0]));
        }
        assertNull(new LocalDatabase(Host.app()).getContentForUpdate());
        JSONObject device = new JSONObject(java.nio.file.Files.readString(com.pritatra.mc.backend.Backend.ACCOUNTS))
                .getJSONObject(phone).getJSONObject("device");
        assertEquals(com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken(), device.getString("registrationToken"));
        assertEquals(6, device.getJSONArray("content").length());
    }

    /**
     * The literal JSON uses single quotes, which the org.json tokener accepts.
     */
    private SystemActivity page(String json) throws Exception {
        return Host.start(SystemActivity.class, new Intent().putExtra(SystemActivity.EXTRA_PHONE_NUMBER, phone)
                .putExtra(SystemActivity.EXTRA_ITEM, json));
    }

    @Test
    public void inputConfirmAndListPagesAreDrawnAndCancelGoesBack() throws Exception {
        // A number prompt shows its validation error, subtitle and default with Next and Cancel
        // buttons; at level 1, Cancel starts the dashboard.
        SystemActivity number = page("{'title':'Age','subtitle':'Enter your age','prompt':true,'type':'number',"
                + "'default':'12','validation_error':'Age must be a number','level':1,'click':{'action':'information'}}");
        Host.shows(number, "Age must be a number");
        assertTrue(Host.texts(number).containsAll(java.util.Arrays.asList("Enter your age", "12", "Next", "Cancel")));
        Host.click(number, "Cancel");
        assertEquals(DashboardActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

        // A confirm page lists each confirm_inputs name and value, and takes its button label from
        // submit_label.
        SystemActivity confirm = page("{'title':'Register','subtitle':'Confirm details','prompt':true,'type':'confirm',"
                + "'confirm_inputs':[{'name':'Class','value':'P7'}],'submit_label':'Confirm','click':{'action':'information'}}");
        Host.shows(confirm, "Confirm");
        assertTrue(Host.texts(confirm).containsAll(java.util.Arrays.asList("Class", "P7")));

        // A list page shows the top_actions notice; its 'TITLE::HEADLINE' item is drawn as just
        // "HEADLINE".
        SystemActivity list = page("{'title':'News','subtitle':'Today','prompt':false,'list_icon':'ic_stop_24dp',"
                + "'top_actions':[{'notice':'New content is ready'}],'list':['TITLE::HEADLINE','Exams start on Monday'],"
                + "'click':{'action':'information'}}");
        Host.shows(list, "Exams start on Monday");
        assertTrue(Host.texts(list).containsAll(java.util.Arrays.asList("New content is ready", "HEADLINE")));

        // A popup page shows its text in a dialog titled with the subtitle.
        page("{'title':'News','subtitle':'Notice','prompt':false,'popup':true,'text':'Read this',"
                + "'click':{'action':'information'}}");
        assertEquals("Read this", Host.message(Host.dialog("Notice")));
    }

    @Test
    public void cancelInAChildMenuFormReturnsToTheMenu() throws Exception {
        // Opening a module registers exactly one content observer on the database authority.
        SystemActivity students = Host.open(phone, "Students");
        assertEquals(1, org.robolectric.Shadows.shadowOf(students.getContentResolver())
                .getContentObservers(DatabaseContract.AUTHORITY_URI).size());
        // Cancel in a form opened from a child menu returns to that menu, not to the dashboard.
        Host.click(students, "Register Student");
        Host.shows(students, "Student names");
        Host.click(students, "Cancel");
        Host.shows(students, "List Students");
        assertTrue(Host.texts(students).contains("Manage Students"));
    }
}
