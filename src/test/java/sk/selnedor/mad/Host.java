package sk.selnedor.mad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part that Robolectric leaves out: starts the app as the launcher would, tells
 * the WebView's client of each page it loads and of each request, as a real WebView does; and
 * makes the bridge calls that a built-in page makes.
 */
public class Host {

    static final String ASSET = "file:///android_asset/";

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

    public static void open(Activity activity, String url) {
        webView(activity).loadUrl(url);
        pageStarted(activity);
    }

    public static String evaluated(Activity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /** What the app's request filter answers for a request of the page: null lets it through. */
    public static WebResourceResponse request(Activity activity, final String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
        return shadowOf(webView(activity)).getWebViewClient().shouldInterceptRequest(webView(activity), request);
    }

    public static String body(WebResourceResponse response) throws Exception {
        InputStream in = response.getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Calls a method of a bridge, as the page's JavaScript does. */
    public static Object call(Activity activity, String bridge, String name, Object... args) throws Exception {
        Object target = shadowOf(webView(activity)).getJavascriptInterface(bridge);
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(bridge + "." + name);
    }

    /** new_project.html's calls: makes a project and opens it in the file manager. */
    public static int newProject(MainActivity activity, String name) {
        open(activity, ASSET + "new_project.html");
        MainActivity.myJsInterface android = activity.mjsi;
        int id = android.appNewProjectId();
        android.appCreate(id);
        android.appWriteFile(id, "index.html", "<!DOCTYPE html>\n<html><body><h1 id=\"hello\">" + name + "</h1><script src=\"index.js\"></script></body></html>\n");
        android.appWriteFile(id, "index.js", "document.getElementById('hello').textContent += ' works';\n");
        android.appWriteFile(id, "manifest.json", "{\"name\": \"" + name + "\"}\n");
        android.appRegister(id, name, 0);
        android.appPermissions(id, "");
        android.fileManagerRememberCurrentApp(id);
        android.fileManager(id);
        pageStarted(activity);
        return id;
    }

    /** A package of the repository stand-in. */
    public static JSONObject repositoryPackage(int id) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/repository/app/" + id + ".json")), StandardCharsets.UTF_8));
    }

    /** install.html's calls for an app of the repository stand-in; gives the refused permissions. */
    public static String install(MainActivity activity, int id) throws Exception {
        open(activity, ASSET + "install.html#" + id);
        MainActivity.myJsInterface android = activity.mjsi;
        JSONObject app = repositoryPackage(id);
        android.appCreate(id);
        JSONObject files = app.getJSONObject("files");
        for (Iterator<String> names = files.keys(); names.hasNext(); ) {
            String name = names.next();
            android.appWriteFileHex(id, name, files.getString(name));
        }
        String refused = android.appPermissions(id, app.getString("permissions"));
        android.appRegister(id, app.getString("name"), app.getInt("version"));
        return refused;
    }
}
