/*
 * Drives the components the Android system starts rather than the user. These are the sync adapter
 * binder, DatabaseHelper.onUpgrade, the provider's call methods, pushed messages handed to
 * McFirebaseMessagingService, a notification action run through NotificationService, and
 * McFirebaseInstanceIDService. Each test starts its component under Robolectric and checks the
 * result in the provider's row counts, the shadow NotificationManager, the next started activity,
 * or the account file at Backend.ACCOUNTS. Background work is awaited with Host.waitFor, which
 * idles the main looper and polls for up to 20 s, so assertions after it see finished work. Tests
 * whose pushes must show a notification first call Host.signedIn.
 */
package com.pritatra.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.pritatra.mc.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

/** Entry points the system starts: sync adapter, upgrade, push messages and token refresh. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointTest {

    /**
     * Tests wrap the manager in shadowOf to list and count what the app has posted.
     */
    private static NotificationManager notifications() {
        return Host.app().getSystemService(NotificationManager.class);
    }

    /**
     * Varargs are read as key, value pairs, so push("action", "upgrade") sets the extra
     * action=upgrade; an odd count throws at pairs[i + 1]. The intent is then handed to a newly
     * created messaging service through startCommand, like a delivered message.
     */
    private static void push(String... pairs) {
        Intent message = new Intent();
        for (int i = 0; i < pairs.length; i += 2) {
            message.putExtra(pairs[i], pairs[i + 1]);
        }
        Robolectric.buildService(McFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    /**
     * The Intent saved inside the notification's PendingIntent is what a tap on the notification
     * would start.
     */
    private static Intent contentIntent(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * String.valueOf turns a missing title into "null" instead of throwing, so the title
     * comparisons simply fail to match.
     */
    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void syncServiceAdapterRunsTheServersSqlForTheDatabase() throws Exception {
        // The DATABASE extra set to DICTIONARY picks which database the adapter syncs.
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        Bundle extras = new Bundle();
        extras.putString("DATABASE", "DICTIONARY");
        // The sync manager calls the adapter as the system.
        org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
        // Binding with the sync adapter action and converting the binder to ISyncAdapter calls
        // startSync just as the sync manager would, with a null sync context.
        ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")))
                .startSync(null, "com.pritatra.mc.provider", new Account("syncaccount", "pritatra.com"), extras);
        // Rows arrive later, so the test polls for 7 word rows; the example table is counted only
        // after that, when it holds 2.
        Host.waitFor(() -> Host.rows("word") == 7);
        assertEquals(2, Host.rows("word_meaning_example"));
    }

    @Test
    public void upgradeRunsTheServersStatementsAndAFailedOneKeepsTheOldVersion() {
        // onUpgrade is called directly on the real writable database, from version 1 to 2.
        DatabaseHelper helper = new DatabaseHelper(Host.app());
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.onUpgrade(db, 1, 2);
        // The statements have run once the student_school_idx index appears in sqlite_master;
        // exactly one entry is expected.
        Host.waitFor(() -> {
            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[]{"student_school_idx"});
            boolean found = cursor.getCount() == 1;
            cursor.close();
            return found;
        });

        // Without a student table the server's statement fails; the next open must upgrade again.
        SQLiteDatabase bare = SQLiteDatabase.create(null);
        // The in-memory database starts at version 2, so a later reading of 1 can only come from
        // the failed upgrade lowering it.
        bare.setVersion(2);
        helper.onUpgrade(bare, 1, 2);
        Host.waitFor(() -> bare.getVersion() == 1);
    }

    @Test
    public void providerMadeAnewSyncsContentAndStartsAStudy() throws Exception {
        Bundle sync = new Bundle();
        // The content JSON uses single quotes, which org.json accepts; code, version and url name
        // what to fetch.
        sync.putString("content", "{'code':'QUESTIONS','version':1,'url':'https://reference.example/api/'}");
        Host.app().getContentResolver().call(DatabaseContract.AUTHORITY_URI, "sync", null, sync);
        // This is checked right after call returns, with no waiting, so the sync has stored the 3
        // questions by then.
        assertEquals(3, Host.rows("question"));

        // Registering a fresh SyncContentProvider under the same authority means the study call
        // reaches a new instance that must read the questions already stored.
        Robolectric.setupContentProvider(SyncContentProvider.class, "com.pritatra.mc.provider");
        Bundle study = new Bundle();
        study.putString("data", "{'class':'P7','subject':'SCIENCE'}");
        Bundle started = Host.app().getContentResolver().call(DatabaseContract.AUTHORITY_URI, "startStudySession", null, study);
        // The returned Bundle holds the questions as a JSON array string; 2 of the 3 synced
        // questions fit class P7 and SCIENCE.
        assertEquals(2, new org.json.JSONArray(started.getString("questions")).length());
    }

    @Test
    public void syncdbPushSchedulesContentAndItsNotificationOpensTheUpdate() throws Exception {
        // Signing in first is needed because a push without a session shows nothing.
        Host.signedIn();
        push("action", "syncdb", "code", "NAMES", "version", "2", "url", "https://reference.example/api/",
                "notice", "New names", "push_id", "17", "ticker", "New names", "title", "Meaning of Names", "text", "New names are ready");
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        Intent update = contentIntent(notification);
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        // EXTRA_UPDATE_JSON carries a JSON array of pending updates; the first entry's push_id,
        // sent as the string "17", reads back as the int 17.
        JSONObject pending = new org.json.JSONArray(update.getStringExtra(UpdateActivity.EXTRA_UPDATE_JSON)).getJSONObject(0);
        assertEquals(17, pending.getInt("push_id"));

        // Opening the update installs it. The effects checked are that the dashboard starts next,
        // the notification is cancelled, and the stored NAMES content reaches version 2.
        Host.start(UpdateActivity.class, update);
        assertEquals(DashboardActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(2, new LocalDatabase(Host.app()).getContentFromCode("NAMES").getInt("version"));
    }

    @Test
    public void informationPushOpensItsPageAndDismissesItsNotification() throws Exception {
        Host.signedIn();
        push("action", "information", "ticker", "News", "title", "News", "text", "Exams are coming",
                "page", "{'title':'News','subtitle':'Exams','prompt':false,'text':'Exams start on Monday','click':{'action':'information'}}");
        // The second push is sent only after the epoch second has advanced, so the two information
        // pushes never share a second.
        long second = System.currentTimeMillis() / 1000;
        Host.waitFor(() -> System.currentTimeMillis() / 1000 > second);
        push("action", "information", "ticker", "Holiday", "title", "Holiday", "text", "A holiday is coming",
                "page", "{'title':'Holiday','subtitle':'Holiday','prompt':false,'text':'Friday is a holiday','click':{'action':'information'}}");
        Notification news = null;
        // The News notification is picked by title; if none matched, news stays null and
        // contentIntent throws.
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            if ("News".equals(title(notification))) {
                news = notification;
            }
        }
        Intent page = contentIntent(news);
        assertEquals(SystemActivity.class.getName(), page.getComponent().getClassName());
        // The page JSON from the push is what SystemActivity renders, so its text field appears on
        // screen.
        SystemActivity screen = Host.start(SystemActivity.class, page);
        Host.shows(screen, "Exams start on Monday");
        // Only the Holiday notification remains, so opening News dismissed its own notification
        // and no other.
        assertEquals("Holiday", title(shadowOf(notifications()).getAllNotifications().get(0)));
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void pushesWithoutASessionShowNothing() {
        // No Host.signedIn call here, so there is no session.
        push("action", "information", "ticker", "News", "title", "News", "text", "Exams", "page", "{'title':'News'}");
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void upgradePushActionDismissesAndOpensTheStorePage() {
        push("action", "upgrade", "ticker", "Upgrade", "title", "Mobile Class 2.2", "text", "A new version is out", "actionLabel", "Upgrade");
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Upgrade", notification.actions[0].title.toString());
        // The action's saved intent is run through NotificationService as the system would on a
        // tap. The service dismisses the notification and starts the store page for the app's
        // package.
        Intent upgrade = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(NotificationService.class, upgrade).create().startCommand(0, 1);
        assertEquals(0, shadowOf(notifications()).size());
        Intent store = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.pritatra.mc"), store.getData());
    }

    @Test
    public void tokenRefreshResendsDeviceInfoWhenSignedIn() throws Exception {
        String phone = Host.signedIn();
        JSONObject accounts = new JSONObject(Files.readString(Backend.ACCOUNTS));
        // Removing the device entry first means its reappearance can only come from the token
        // refresh resending device info for this signed-in phone.
        accounts.getJSONObject(phone).remove("device");
        Files.writeString(Backend.ACCOUNTS, accounts.toString());

        Robolectric.buildService(McFirebaseInstanceIDService.class).create().startCommand(0, 1);
        assertTrue(new JSONObject(Files.readString(Backend.ACCOUNTS)).getJSONObject(phone).has("device"));
    }
}
