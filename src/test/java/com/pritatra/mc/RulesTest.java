/*
 * Checks, with no screen shown, the rules the model classes apply to input. Util joins a calling
 * code and typed digits into one phone string, and Customer and LocalDatabase judge and store a
 * session. Dashboard and ModulePage sort parsed JSON into kinds, and LocalDatabase answers a
 * subscription check from its own rows. The database tests make a fresh LocalDatabase on the app
 * context from Host for each step, so what one instance stores is read back through another.
 */
package com.pritatra.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the screens rest on: numbers, sessions, dashboards and page kinds. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void ugandanNumbersAreNormalisedOthersKeptAsTyped() {
        // A leading 0 is dropped before 256 is put in front, so 0772123456 becomes 256772123456.
        assertEquals("256772123456", Util.getPhoneFromInput("256", "0772123456"));
        // A number that already starts with the code keeps it once and does not get a second 256.
        assertEquals("256772123456", Util.getPhoneFromInput("256", "256772123456"));
        // Nine local digits with no leading 0 just get the code put in front.
        assertEquals("256772123456", Util.getPhoneFromInput("256", "772123456"));
        // With 254 the leading 0 stays and the code is only put in front, which gives 13 digits.
        assertEquals("2540712345678", Util.getPhoneFromInput("254", "0712345678"));
    }

    @Test
    public void sessionIsValidOnlyWhenExpiryIsAfterStart() {
        Customer customer = new Customer("256772123456", "Kato");
        // A new Customer with no start or expiry time is not in session.
        assertFalse(customer.sessionValid());
        customer.setSessionStartTime(1000);
        customer.setSessionExpiryTime(4600);
        assertTrue(customer.sessionValid());
        assertTrue(new LocalDatabase(Host.app()).startSession(customer));
        // A second LocalDatabase must read the session back as valid, so startSession kept it
        // outside the first instance.
        assertTrue(new LocalDatabase(Host.app()).getCustomerFromSession().sessionValid());
    }

    @Test
    public void dashboardHidesItemsNotToBeDisplayed() throws Exception {
        // The first item has no display key and stays; only the second, with display false, is
        // dropped.
        Dashboard dashboard = new Dashboard(new JSONArray("[{'id':1,'icon':'a','label':'Shown','click':{}},"
                + "{'id':2,'icon':'b','label':'Hidden','display':false,'click':{}}]"));
        assertEquals(1, dashboard.getMenuItems().size());
        assertEquals("Shown", dashboard.getMenuItems().get(0).getLabel());
    }

    @Test
    public void pageKindsFollowTheirKeys() throws Exception {
        assertFalse(new ModulePage(new JSONObject("{'prompt':true}")).dataParsed());
        ModulePage menu = new ModulePage(new JSONObject("{'title':'S','prompt':true,'type':'radio',"
                + "'options':[{'number':1,'label':'A','uic':{'label':'A','icon':'x'}}]}"));
        // Radio options whose entries carry uic make this a child menu, not a match selection.
        assertTrue(menu.isChildMenu() && menu.isRadioInput() && !menu.isMatchSelectionPrompt());
        ModulePage matches = new ModulePage(new JSONObject("{'title':'S','prompt':true,'type':'radio','total_matched':2,"
                + "'options':[{'number':0,'label':'A'}]}"));
        // With total_matched added, and one option numbered 0 without uic, the same shape reads as
        // a match-selection prompt.
        assertTrue(matches.isMatchSelectionPrompt() && !matches.isChildMenu());
        ModulePage results = new ModulePage(new JSONObject("{'title':'S','prompt':false,'list_item_type':'list','list':[]}"));
        // The page has no popup key, so it is not a popup.
        assertTrue(results.listItemIsList() && results.hasPageTexts() && !results.hasPageText() && !results.isPopupPage());
    }

    @Test
    public void validLocalSubscriptionNeedsNoServer() throws Exception {
        LocalDatabase database = new LocalDatabase(Host.app());
        database.createCustomerProfile(new JSONObject("{'msisdn':'256700000001','subscription_date':'2026-01-01 00:00:00',"
                + "'subscription_expiry_date':'2099-01-01 00:00:00'}"));
        // Going offline first means the far-off expiry stored by createCustomerProfile must be
        // enough on its own.
        Host.setOnline(false);
        assertTrue(database.subscriptionValid(new JSONObject("{'msisdn':'256700000001'}")));
    }
}
