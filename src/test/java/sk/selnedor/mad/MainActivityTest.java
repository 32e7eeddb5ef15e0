/*
 * Checks MainActivity's own controls under Robolectric: the startup page and its three bridges,
 * the popup main menu behind fab, the page menu behind fab2, the order of back-key handling, and
 * home settings. pick opens the main menu and fires one item's listener, and ProjectTest reuses
 * it. Several calls are limited to built-in asset pages, so several tests open an installed app
 * afterwards and check that the same call is refused there.
 */
package sk.selnedor.mad;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensHomeWithBridges() throws Exception {
        // Startup loads android.html and registers the Android, Billing and BillingStorage
        // bridges. It also creates the app folder and shows fab on a privileged page.
        MainActivity activity = Host.start();
        WebView webView = Host.webView(activity);
        assertEquals(Host.ASSET + "android.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("Billing"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("BillingStorage"));
        assertTrue(new File(activity.getFilesDir(), "app").isDirectory());
        assertTrue(activity.privileged);
        assertEquals(View.VISIBLE, activity.fab.getVisibility());
        assertTrue(activity.fileAssetRead("android.html").contains("assetConfigSet"));
    }

    /**
     * Clicks fab to open the main menu, then fires the item with the given id through the popup's
     * listener. Returns the item so a caller can inspect its submenu.
     */
    static MenuItem pick(MainActivity activity, int id) {
        activity.fab.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(id);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        return item;
    }

    @Test
    public void mainMenuItemsDoTheirJobs() throws Exception {
        MainActivity activity = Host.start();

        // The console item evaluates console.js followed by a MAD.console() call.
        pick(activity, R.id.console);
        assertTrue(Host.evaluated(activity).startsWith(activity.fileAssetRead("console.js")));
        assertTrue(Host.evaluated(activity).endsWith(" MAD.console(); "));

        // With no projects or installed apps yet, each of these items only shows a "You don't have
        // any" toast. The toast is reset first so an earlier one cannot satisfy the check.
        for (int id : new int[]{R.id.fileManager, R.id.myApps, R.id.installedApps}) {
            ShadowToast.reset();
            pick(activity, id);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You don't have any"));
        }
        // Screenshot outside a project is refused with a toast, and the item is left disabled in
        // the menu.
        pick(activity, R.id.screenshot);
        assertEquals("You can only take screenshots of your projects!", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.screenshot).isEnabled());

        pick(activity, R.id.createApp);
        assertEquals(Host.ASSET + "new_project.html", Host.pageStarted(activity));
        pick(activity, R.id.repository);
        assertEquals(Host.ASSET + "repository.html", Host.pageStarted(activity));

        // Once a project and an installed app exist, testHome returns to android.html. fileManager
        // opens files.html with the remembered project id after '#'.
        int project = Host.newProject(activity, "Mine");
        Host.install(activity, 1);
        pick(activity, R.id.testHome);
        assertEquals(Host.ASSET + "android.html", Host.pageStarted(activity));
        pick(activity, R.id.fileManager);
        assertEquals(Host.ASSET + "files.html#" + project, Host.pageStarted(activity));

        // installedApps and myApps now carry submenus of app names. Picking the project loads its
        // index.html and makes it the current app.
        MenuItem apps = pick(activity, R.id.installedApps);
        assertEquals(1, apps.getSubMenu().size());
        assertEquals("Hello", apps.getSubMenu().getItem(0).getTitle().toString());
        MenuItem projects = pick(activity, R.id.myApps);
        assertEquals("Mine", projects.getSubMenu().getItem(0).getTitle().toString());
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(projects.getSubMenu().getItem(0));
        assertTrue(Host.pageStarted(activity).endsWith("/app/" + project + "/index.html"));
        assertEquals(project, activity.current_app_id);

        // With a project current, the screenshot item writes screenshot/1.png into its folder.
        pick(activity, R.id.screenshot);
        assertTrue(new File(activity.getFilesDir(), "app/" + project + "/screenshot/1.png").isFile());

        pick(activity, R.id.closeApp);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageMenuCallsThePageBackAndIsForBuiltInPagesOnly() throws Exception {
        MainActivity activity = Host.start();
        // assetMenu takes labels separated by '|' and shows fab2. Clicking item 1 sends Run to
        // assetMenuCallback.
        activity.mjsi.assetMenu("New file|Run");
        assertEquals(View.VISIBLE, activity.fab2.getVisibility());
        activity.fab2.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(2, popup.getMenu().size());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        assertEquals("Android.assetMenuCallback('Run')", Host.evaluated(activity));

        // On an installed app's page, fab2 stays hidden and assetMenu is ignored, leaving
        // assetMenuItems empty.
        Host.install(activity, 1);
        activity.mjsi.appOpenFromInstall(1);
        Host.pageStarted(activity);
        assertFalse(activity.fab2.isShown());
        activity.mjsi.assetMenu("Steal");
        assertFalse(activity.fab2.isShown());
        assertEquals("", activity.assetMenuItems);
    }

    @Test
    public void backLeavesEditorThenFullscreenThenHistoryThenActivity() throws Exception {
        MainActivity activity = Host.start();
        // Back is handled in stages. First, unsaved editor changes ask the page through saveOnBack
        // and clear the flag. Then fullscreen is left, then WebView history goes back. Only with
        // normalBack set does the activity finish.
        activity.mjsi.editorChanged(true);
        activity.onBackPressed();
        assertEquals("if (Android.saveOnBack(true)) { history.back(); };", Host.evaluated(activity));
        assertFalse(activity.save_on_back_indicator);

        int project = Host.newProject(activity, "Full");
        activity.mjsi.fileManagerRunThisApp(project);
        Host.pageStarted(activity);
        activity.mjsi.fullscreen(true);
        // Idling runs the queued view changes, so fab's visibility is checked after they apply.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.fab.isShown());
        activity.onBackPressed();
        assertFalse(activity.fullscreenIndicator);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.fab.isShown());

        shadowOf(Host.webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(Host.webView(activity)).getGoBackInvocations());

        // With no history and normalBack unset, back leaves the activity open.
        shadowOf(Host.webView(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.mjsi.normalBack = true;
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeSettingsAreKeptAndForBuiltInPagesOnly() throws Exception {
        MainActivity activity = Host.start();
        // assetConfigSet stores the repository address, clearPersistence switches the WebView to
        // no cache, and internalPlayStore opens this app's store page.
        activity.mjsi.assetConfigSet("repository", "http://localhost:8000");
        activity.mjsi.clearPersistence();
        assertEquals(WebSettings.LOAD_NO_CACHE, Host.webView(activity).getSettings().getCacheMode());
        activity.mjsi.internalPlayStore("");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=sk.selnedor.mad", store.getDataString());
        assertTrue(activity.mjsi.consoleDataFeedback().contains("openAppOrAsset"));

        // A new activity reads the setting back. An installed app's page instead gets an empty
        // value and a toast, and an empty consoleDataFeedback.
        activity = Host.start();
        assertEquals("http://localhost:8000", activity.mjsi.assetConfigGet("repository"));
        Host.install(activity, 1);
        activity.mjsi.appOpenFromInstall(1);
        Host.pageStarted(activity);
        assertEquals("", activity.mjsi.assetConfigGet("repository"));
        assertEquals("Android.assetConfigGet() is only allowed in asset pages!", ShadowToast.getTextOfLatestToast());
        assertEquals("", activity.mjsi.consoleDataFeedback());
    }
}
