/*
 * Starts MainActivity under Robolectric and prints, without asserting anything, the URL its
 * WebView last loaded, whether each of the bridges Android, Billing and BillingStorage is bound,
 * and whether both floating action buttons are visible.
 */
package sk.selnedor.mad;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app under Robolectric and prints what its screen holds: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Host.start();
        WebView webView = Host.webView(activity);
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        for (String bridge : new String[]{"Android", "Billing", "BillingStorage"}) {
            System.out.println("Bridge " + bridge + ": " + (shadowOf(webView).getJavascriptInterface(bridge) != null ? "bound" : "missing"));
        }
        // A button prints shown only when it is VISIBLE; INVISIBLE and GONE both print hidden.
        System.out.println("Main action button: " + (activity.fab.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("Page action button: " + (activity.fab2.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
