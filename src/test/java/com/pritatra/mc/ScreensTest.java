/*
 * Drives the SMS receiver, the SMS permission helper and the screens outside the main flow, and
 * asserts on what each one shows or starts. deliverPdu builds raw GSM PDUs, so the SMS test goes
 * through the same SMS_RECEIVED broadcast the radio would send. The screen tests start an activity
 * through Host, act on a view by its label or id, and then read the intent that came next. Toasts,
 * permission requests and granted permissions are read back through Robolectric shadows.
 */
package com.pritatra.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** SMS relay and permission, and the screens outside the main flow. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** A GSM SMS-DELIVER PDU from an alphanumeric sender, as the radio hands it over. */
    private static byte[] deliverPdu(String sender, String body) throws Exception {
        // Fields are written in SMS-DELIVER order: service-centre info, first octet, sender
        // address, protocol id, coding scheme, timestamp and user data.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // A zero service-centre length means no service-centre address comes first.
        pdu.write(0x00);
        // This first octet marks the message as SMS-DELIVER with the more-messages-to-send bit
        // set.
        pdu.write(0x04);
        // The packed array starts with a septet count, and the packed sender text follows it.
        byte[] address = GsmAlphabet.stringToGsm7BitPacked(sender);
        // For an alphanumeric sender the length counts semi-octets of the packed text, rounded up.
        // "RSMS" has 4 septets, which is 28 bits, and (4*7+3)/4 gives 7.
        pdu.write((address[0] * 7 + 3) / 4);
        // This type of address marks the sender as alphanumeric rather than a dialled number.
        pdu.write(0xD0);
        // The copy starts at index 1 to skip the septet count, which the address field does not
        // carry.
        pdu.write(address, 1, address.length - 1);
        // The protocol id is zero.
        pdu.write(0x00);
        // A data coding scheme of zero selects the default 7-bit alphabet, which matches the
        // packing used for the body.
        pdu.write(0x00);
        // These seven bytes are the service-centre timestamp; no assertion reads it.
        pdu.write(new byte[]{0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00}, 0, 7);
        byte[] userData = GsmAlphabet.stringToGsm7BitPacked(body);
        // The whole array is written, so its leading septet count becomes the user-data length and
        // the packed text follows it.
        pdu.write(userData, 0, userData.length);
        return pdu.toByteArray();
    }

    @Test
    public void smsFromRsmsIsRelayedAndOthersAreNot() throws Exception {
        List<Intent> relayed = new ArrayList<>();
        // The test listens for the action the receiver relays on, so each relayed SMS lands in the
        // list.
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                relayed.add(intent);
            }
        }, new IntentFilter("SmsMessage.intent.MAIN"));
        // MTN is sent first and must be dropped; only the RSMS message may reach the list.
        for (String sender : new String[]{"MTN", "RSMS"}) {
            Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                    .putExtra("pdus", new Object[]{deliverPdu(sender, "Your Password is Ab12cd")}).putExtra("format", "3gpp");
            Host.app().sendBroadcast(sms);
            Host.waitFor(() -> true);
        }
        assertEquals(1, relayed.size());
        // The relay carries the sender and the decoded text as separate string extras.
        assertEquals("RSMS", relayed.get(0).getStringExtra("sender"));
        assertEquals("Your Password is Ab12cd", relayed.get(0).getStringExtra("message"));
    }

    @Test
    public void smsPermissionIsReportedAndRequested() {
        WelcomeActivity activity = Host.start(WelcomeActivity.class, new Intent());
        CheckandRequestSMSPermissions permissions = new CheckandRequestSMSPermissions(activity);
        // No permission has been granted yet, so the check starts out false.
        assertFalse(permissions.isSmsPermissionGranted());
        permissions.requestReadAndSendSmsPermission();
        // Only the first requested permission, READ_SMS, is checked here, along with request code
        // 123.
        assertEquals(Manifest.permission.READ_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The grant goes straight to the app shadow, so no permission dialog result is simulated.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_SMS);
        assertTrue(permissions.isSmsPermissionGranted());
    }

    @Test
    public void staticDashboardTilesToastChangeColourAndLogOut() {
        StaticDashboardActivity dashboard = Host.start(StaticDashboardActivity.class, new Intent());
        Host.click(dashboard, "Study");
        // A tap on a tile shows its label as a toast.
        assertEquals("Study", ShadowToast.getTextOfLatestToast());

        LinearLayout tile = dashboard.findViewById(R.id.NamesItemLayout);
        int theme = ContextCompat.getColor(dashboard, R.color.colorAppTheme);
        int white = ContextCompat.getColor(dashboard, R.color.colorWhite);
        // On touch down the tile takes the theme colour and its text turns white.
        tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(theme, ((ColorDrawable) tile.getBackground()).getColor());
        assertEquals(white, ((TextView) dashboard.findViewById(R.id.NamesItemTextView)).getCurrentTextColor());
        tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Touch up puts the white background back.
        assertEquals(white, ((ColorDrawable) tile.getBackground()).getColor());

        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.LogoutMenuItem));
        // Log out from the menu must lead to the welcome screen.
        assertEquals(WelcomeActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void apiScreenUpArrowOpensDashboardWithThePhone() {
        SpecificApiActivity screen = Host.start(SpecificApiActivity.class,
                new Intent().putExtra(SpecificApiActivity.EXTRA_PHONE_NUMBER, "256772000111"));
        // The first ImageButton in the toolbar is taken to be the up arrow.
        Host.views(screen.findViewById(R.id.SystemToolbar), ImageButton.class).get(0).performClick();
        Intent dashboard = Host.nextStarted();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        // The phone number the screen got is passed on to the dashboard.
        assertEquals("256772000111", dashboard.getStringExtra(DashboardActivity.EXTRA_PHONE_NUMBER));
    }

    @Test
    public void signupDoneScreenShowsNumberAndLeadsToActivation() {
        SignupSuccessfulActivity screen = Host.start(SignupSuccessfulActivity.class,
                new Intent().putExtra(SignupSuccessfulActivity.EXTRA_PHONE_NUMBER, "256772000222"));
        // The number from the intent must appear among the screen's texts.
        assertTrue(Host.texts(screen).contains("256772000222"));
        Host.click(screen, "Activate Account");
        Intent activation = Host.nextStarted();
        assertEquals(AccountActivationActivity.class.getName(), activation.getComponent().getClassName());
        // The activation screen gets the same number it was signed up with.
        assertEquals("256772000222", activation.getStringExtra(AccountActivationActivity.EXTRA_PHONE_NUMBER));
    }

    @Test
    public void systemMenuReadsItsOptions() throws Exception {
        SystemMenu menu = new SystemMenu("STUDY", new JSONObject("{'name':'Study','title':'Choose a class',"
                + "'explanation':'Questions follow','options':[{'number':6,'label':'P6'},{'number':7,'label':'P7'}]}"));
        // The menu's name becomes the toolbar title, its title the content title, and its
        // explanation is passed through as it is.
        assertEquals("Study", menu.getToolBarTitle());
        assertEquals("Choose a class", menu.getContentTitle());
        assertEquals("Questions follow", menu.getExplanation());
        assertEquals(2, menu.getMenuOptions().size());
        // Options keep their JSON order, so index 1 is the entry numbered 7.
        assertEquals(7, menu.getMenuOptions().get(1).getNumber());
        assertEquals("P7", menu.getMenuOptions().get(1).getLabel());
    }
}
