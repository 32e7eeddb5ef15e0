/*
 * Exercises MainActivity's JavaScript bridge under Robolectric, driving it through Host as the
 * WebView and built-in pages would. Host.start launches the activity. Host.install or
 * Host.newProject puts an app in the files folder, and open switches to it and reports the page
 * start. The tests then check which requests the WebView client answers with 403, which bridge
 * calls work for a user's project, and how a storage permission request ends in a JavaScript
 * callback. They also check that an installed app is refused the calls its granted permissions
 * lack.
 */
package sk.selnedor.mad;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Opens an installed app as the install page does, then reports the page start, because the
     * privileged flag and current app that later checks read change only after that report.
     * Returns the bridge so the caller keeps calling it as the opened app.
     */
    static MainActivity.myJsInterface open(MainActivity activity, int id) {
        activity.mjsi.appOpenFromInstall(id);
        Host.pageStarted(activity);
        return activity.mjsi;
    }

    @Test
    public void runningAppGetsItsFilesAndLibrariesAndNothingElse() throws Exception {
        // Apps 1 and 2 are both installed, so the later request into app 2's folder tests a read
        // across apps rather than a missing file.
        MainActivity activity = Host.start();
        Host.install(activity, 1);
        Host.install(activity, 2);
        open(activity, 1);
        // With app 1 showing, the page is no longer privileged and app 1 is the current app.
        assertFalse(activity.privileged);
        assertEquals(1, activity.current_app_id);
        String app = "file://" + activity.getFilesDir().getAbsolutePath() + "/app/";

        // The filter serves index.js with the bridge's mad_js script in front and a newline
        // between them. The body therefore equals mad_js, then "\n", then the file's own text.
        String indexJs = Host.body(Host.request(activity, app + "1/index.js"));
        assertTrue(activity.mad_js.contains("var MAD"));
        assertEquals(activity.mad_js + "\n" + activity.mjsi.appFile("index.js"), indexJs);
        // Files under lib/ come from the bundled libraries, and jQuery is recognised by its banner
        // line.
        assertTrue(Host.body(Host.request(activity, app + "1/lib/jquery.js")).contains("jQuery JavaScript Library v3.3.1"));
        // A null answer lets the WebView load the file itself, which is what happens to
        // index.html. An unknown library, a built-in asset page, another app's folder, and plain
        // http or https addresses all get 403.
        assertNull(Host.request(activity, app + "1/index.html"));
        assertEquals(403, Host.request(activity, app + "1/lib/evil.js").getStatusCode());
        assertEquals(403, Host.request(activity, Host.ASSET + "android.html").getStatusCode());
        assertEquals(403, Host.request(activity, app + "2/index.js").getStatusCode());
        assertEquals(403, Host.request(activity, "http://example.com/").getStatusCode());
        assertEquals(403, Host.request(activity, "https://example.com/").getStatusCode());

        // Going home makes the page privileged again, which appPermissions needs. The empty string
        // it returns means none of the four asked permissions was refused.
        activity.mjsi.home();
        Host.pageStarted(activity);
        assertTrue(activity.privileged);
        assertEquals("", activity.mjsi.appPermissions(1, "toast|http|https|browser"));
        // After reopening with http and https granted, those requests pass with null and browser
        // opens the address.
        open(activity, 1);
        assertNull(Host.request(activity, "http://example.com/"));
        assertNull(Host.request(activity, "https://example.com/"));
        assertTrue(activity.mjsi.browser("https://example.com/"));
    }

    @Test
    public void appCallsWorkInProjects() throws Exception {
        MainActivity activity = Host.start();
        // A user's project gets these calls even though Host.newProject registered it with an
        // empty permission list, unlike the installed app in the last test.
        int id = Host.newProject(activity, "Calls");
        MainActivity.myJsInterface android = activity.mjsi;
        android.fileManagerRunThisApp(id);
        Host.pageStarted(activity);

        android.toast("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        // Clicking item 1 of the dialog sends that item's label, Two, back to the page through
        // Android.menuCallback.
        android.menu("Pick", "One|Two");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Android.menuCallback('Two')", Host.evaluated(activity));
        // fullscreen sets both the activity's indicator and the window's FLAG_FULLSCREEN bit.
        android.fullscreen(true);
        assertTrue(activity.fullscreenIndicator);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // systemStorage is a key store for the current app. systemStorageKeys lists the stored
        // names and gives an empty string after systemStorageClear.
        assertTrue(android.systemStorageSetItem("a", "1"));
        assertEquals("1", android.systemStorageGetItem("a"));
        assertEquals("a", android.systemStorageKeys());
        assertTrue(android.systemStorageRemoveItem("a"));
        android.systemStorageSetItem("b", "2");
        assertTrue(android.systemStorageClear());
        assertEquals("", android.systemStorageKeys());
        // setShared and setData keep two separate values, each read back by its own getter.
        android.setShared("s");
        android.setData("d");
        assertEquals("s", android.getShared());
        assertEquals("d", android.getData());

        assertTrue(android.appFile("index.js").contains("works"));
        // appFile works only inside the app's own folder, so a path that climbs out with .. gives
        // null.
        assertNull(android.appFile("../index.js"));
        assertTrue(android.appDir().endsWith("/app/" + id + "/"));
        // libs names the bundled libraries, separated by '|'.
        List<String> libs = Arrays.asList(android.libs().split("\\|"));
        assertTrue(libs.containsAll(Arrays.asList("mad.js", "jquery.js", "angular.js", "vue-2.5.17.min.js")));
        // screenshot(7) writes screenshot/7.png in the project folder, then evaluates
        // Android.screenshotCallback(7). Byte 1 of any PNG file is the letter P of its signature.
        android.screenshot(7);
        byte[] png = Files.readAllBytes(new File(activity.getFilesDir(), "app/" + id + "/screenshot/7.png").toPath());
        assertEquals('P', png[1]);
        assertEquals("Android.screenshotCallback(7)", Host.evaluated(activity));

        // dpToPx rounds dp times the display density, so 10 dp at density 2.0 gives 20 px. The
        // action bar height is only checked to exceed 8 dp.
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(10 * density), android.dpToPx(10));
        assertTrue(android.actionHeight() > android.dpToPx(8));
        // A connected Wi-Fi network makes isConnectedWifi true and isConnectedMobile false.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(android.isConnectedWifi());
        assertFalse(android.isConnectedMobile());

        // browser starts an activity with an https address as its data, and returns false for an
        // ftp address.
        assertTrue(android.browser("https://example.com/"));
        assertEquals("https://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(android.browser("ftp://example.com/"));
        android.clearCache();
        assertTrue(shadowOf(Host.webView(activity)).wasClearCacheCalled());
        android.setUserAgent("Mine/1");
        assertEquals("Mine/1", android.getUserAgent());
        assertEquals("2018-11-11T10:59:13 build 1", android.getBuild());
        // keyboardHide and keyboardShow set the window's soft input mode to always hidden and
        // always visible.
        android.keyboardHide();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN, activity.getWindow().getAttributes().softInputMode);
        android.keyboardShow();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE, activity.getWindow().getAttributes().softInputMode);

        // consoleData records bridge calls and is emptied by reading it, so the second read no
        // longer holds the storage call.
        assertTrue(android.consoleData().contains("systemStorageSetItem"));
        assertFalse(android.consoleData().contains("systemStorageSetItem"));
        // validAppFileName refuses a path that climbs out with .. and refuses app.exe.
        // whitelistAppFileName gives an empty string for a path with a ./ step.
        assertTrue(android.validAppFileName("js/app.js"));
        assertFalse(android.validAppFileName("../app.js"));
        assertFalse(android.validAppFileName("app.exe"));
        assertEquals("", android.whitelistAppFileName("js/./app.js"));

        // loadUrl hands the address to the WebView, home loads android.html, and finish closes the
        // activity.
        android.loadUrl("https://example.org/");
        assertEquals("https://example.org/", shadowOf(Host.webView(activity)).getLastLoadedUrl());
        android.home();
        assertEquals(Host.ASSET + "android.html", Host.pageStarted(activity));
        android.finish();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exportAndDownloadAskForStoragePermission() throws Exception {
        MainActivity activity = Host.start();
        int id = Host.newProject(activity, "Downloads");
        activity.mjsi.fileManagerRunThisApp(id);
        Host.pageStarted(activity);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // Without storage permission, download asks for WRITE_EXTERNAL_STORAGE instead of
        // starting. The answer reaches the page through Android.permissionCallback.
        activity.mjsi.download("https://example.com/f.txt", "f.txt");
        assertEquals(storage[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denied answer evaluates permissionCallback(false), and the permission check stays
        // false.
        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("if (Android.permissionCallback) Android.permissionCallback(false)", Host.evaluated(activity));
        assertFalse(activity.mjsi.hasPermissionWriteExternalStorage());

        // The permission is granted in the shadow application before the answer arrives, so the
        // next download finds it held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("if (Android.permissionCallback) Android.permissionCallback(true)", Host.evaluated(activity));
        // With the permission held, download queues exactly one DownloadManager request for the
        // given address.
        activity.mjsi.download("https://example.com/f.txt", "f.txt");
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("https://example.com/f.txt", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void installedAppIsRefusedWhatItLacks() throws Exception {
        MainActivity activity = Host.start();
        // App 2 is opened first and stores a note. App 1 is then opened, and the same bridge
        // object serves it as the current app.
        Host.install(activity, 2);
        MainActivity.myJsInterface android = open(activity, 2);
        assertTrue(android.systemStorageSetItem("note", "kept"));
        Host.install(activity, 1);
        open(activity, 1);

        // App 1 may toast but not use storage, fullscreen or browser. The storage write fails with
        // a toast naming the missing permission, fullscreen leaves the indicator off, and browser
        // returns false.
        android.toast("allowed");
        assertEquals("allowed", ShadowToast.getTextOfLatestToast());
        assertFalse(android.systemStorageSetItem("note", "x"));
        assertEquals("Missing permission: storage", ShadowToast.getTextOfLatestToast());
        android.fullscreen(true);
        assertFalse(activity.fullscreenIndicator);
        assertFalse(android.browser("https://example.com/"));
        // export stops before any permission request. screenshot is refused because app 1 is not a
        // project. The project and editor calls can neither create app 5 nor read or list app 2's
        // files.
        android.export("data", "x.txt");
        assertNull(shadowOf(activity).getLastRequestedPermission());
        android.screenshot(1);
        assertEquals("You can only take screenshots of your projects", ShadowToast.getTextOfLatestToast());
        assertFalse(android.appCreate(5));
        assertNull(android.editorRead(2, "index.js"));
        assertEquals("", android.dir(2, ""));

        // Back on app 2, its note still reads kept, so app 1's refused write left it untouched.
        android.home();
        Host.pageStarted(activity);
        open(activity, 2);
        assertEquals("kept", android.systemStorageGetItem("note"));
    }
}
