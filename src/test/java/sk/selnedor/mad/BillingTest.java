/*
 * Drives the Billing and BillingStorage JavaScript bridges by name through Host.call, as page
 * script would. One test writes keys, builds a new activity with Host.start and reads the keys
 * back, so BillingStorage entries outlive the activity. The other walks Billing from unavailable
 * through internalInit, a purchase, a recorded purchase and its consume, and then the log. After
 * each asynchronous step it idles the main looper, so the callback script has been evaluated
 * before it is checked.
 */
package sk.selnedor.mad;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Test
    public void billingStorageKeepsKeysAcrossRestart() throws Exception {
        MainActivity activity = Host.start();
        // internalWriteString returns true when stored. A key holding a newline is refused with
        // false, and internalKeys below separates names by newlines.
        assertEquals(true, Host.call(activity, "BillingStorage", "internalWriteString", "coins", "5"));
        assertEquals(true, Host.call(activity, "BillingStorage", "internalWriteString", "level", "2"));
        assertEquals(false, Host.call(activity, "BillingStorage", "internalWriteString", "bad\nkey", "1"));

        // The values read from this second activity must come from storage that outlived the
        // first. internalReadString gives the passed default, "0" here, for a missing key.
        activity = Host.start();
        assertEquals("5", Host.call(activity, "BillingStorage", "internalReadString", "coins", "0"));
        assertEquals("0", Host.call(activity, "BillingStorage", "internalReadString", "gems", "0"));
        assertEquals(true, Host.call(activity, "BillingStorage", "internalKeyExists", "level"));
        assertEquals(new HashSet<>(Arrays.asList("coins", "level")),
                new HashSet<>(Arrays.asList(((String) Host.call(activity, "BillingStorage", "internalKeys")).split("\n"))));
        // internalErase returns true only when it removed an entry, so erasing coins a second time
        // gives false.
        assertEquals(true, Host.call(activity, "BillingStorage", "internalErase", "coins"));
        assertEquals(false, Host.call(activity, "BillingStorage", "internalErase", "coins"));
        assertEquals(false, Host.call(activity, "BillingStorage", "internalKeyExists", "coins"));
    }

    @Test
    public void billingInitPurchaseConsumeAndLog() throws Exception {
        MainActivity activity = Host.start();
        // Before internalInit, billing is unavailable, and a purchase only logs "Billing not
        // available".
        assertEquals(false, Host.call(activity, "Billing", "internalIsAvailable"));
        Host.call(activity, "Billing", "internalPurchase", "gold");
        assertTrue(Host.call(activity, "Billing", "internalLogData").toString().contains("Billing not available"));

        // Idling runs the queued main-thread work, after which the init callback has been
        // evaluated in the page.
        Host.call(activity, "Billing", "internalInit");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Billing.internalInitCallback();", Host.evaluated(activity));
        assertEquals(true, Host.call(activity, "Billing", "internalIsAvailable"));
        assertEquals("{}", Host.call(activity, "Billing", "internalPurchases"));

        // With nothing recorded in the billing client, a purchase of gold reports false and
        // nothing becomes owned.
        Host.call(activity, "Billing", "internalPurchase", "gold");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.evaluated(activity).contains("Billing.internalPurchaseCallback(false, \"gold\")"));
        assertEquals("{}", Host.call(activity, "Billing", "internalPurchases"));

        // Once a purchase is recorded, internalPurchases maps each product id to an object holding
        // its purchaseToken. Consuming gold then reports true and empties the map.
        BillingClient.recordPurchase(new Purchase("gold", "order1", "token1", 1000L, "signed", "sk.selnedor.mad"));
        JSONObject owned = new JSONObject((String) Host.call(activity, "Billing", "internalPurchases"));
        assertEquals("token1", owned.getJSONObject("gold").getString("purchaseToken"));
        Host.call(activity, "Billing", "internalConsume", "gold");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Billing.internalConsumeCallback(true, \"gold\")", Host.evaluated(activity));
        assertEquals("{}", Host.call(activity, "Billing", "internalPurchases"));

        // Consuming a product with no owned purchase logs an IAP ERROR naming the product and the
        // missing token.
        Host.call(activity, "Billing", "internalConsume", "silver");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.call(activity, "Billing", "internalLogData").toString().contains("IAP ERROR Cannot consume previous purchase silver, token not found!"));

        // Log lines carry " IAP " before the message. internalLogClear drops earlier lines and
        // leaves a line ending in "cleared".
        Host.call(activity, "Billing", "internalLog", "hello");
        assertTrue(Host.call(activity, "Billing", "internalLogData").toString().contains(" IAP hello"));
        Host.call(activity, "Billing", "internalLogClear");
        assertTrue(Host.call(activity, "Billing", "internalLogData").toString().endsWith(" cleared"));
        assertFalse(Host.call(activity, "Billing", "internalLogData").toString().contains("hello"));
    }
}
