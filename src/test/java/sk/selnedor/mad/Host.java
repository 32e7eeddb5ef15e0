package sk.selnedor.mad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part that Robolectric leaves out: starts the app as the launcher would, and
 * tells the WebView's client of each page it loads, as a real WebView does.
 */
public class Host {

    public static MainActivity start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity main = (MainActivity) Robolectric.buildActivity(activity, launch).setup().get();
        pageStarted(main);
        return main;
    }

    public static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** The URL the WebView loaded last, after telling its client that the page started. */
    public static String pageStarted(Activity activity) {
        ShadowWebView webView = shadowOf(webView(activity));
        String url = webView.getLastLoadedUrl();
        webView.getWebViewClient().onPageStarted(webView(activity), url, null);
        return url;
    }
}
