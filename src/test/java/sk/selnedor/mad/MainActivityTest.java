package sk.selnedor.mad;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensHomeWithBridges() throws Exception {
        MainActivity activity = Host.start();
        WebView webView = Host.webView(activity);
        assertEquals("file:///android_asset/android.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("Billing"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("BillingStorage"));
        assertTrue(new File(activity.getFilesDir(), "app").isDirectory());
        assertTrue(activity.privileged);
        assertEquals(View.VISIBLE, activity.fab.getVisibility());
    }
}
