/*
 * Covers the project workflow through the Android bridge: creating and running projects, editing
 * files in the file manager and editor, and adding a picked file. It also covers downloading a
 * file to public storage and leaving the editor with unsaved changes. Host.newProject makes each
 * call the new-project page would, so every project starts with index.html, index.js and
 * manifest.json. Picked files and permission answers are passed to onActivityResult and
 * onRequestPermissionsResult directly, as the system would after its dialogs.
 */
package sk.selnedor.mad;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProjectTest {

    /**
     * Reads a whole file as UTF-8 text.
     */
    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void newProjectIsMadeAndRuns() throws Exception {
        MainActivity activity = Host.start();
        int id = Host.newProject(activity, "First");
        // Project ids count down from -1, so the second project gets -2, and the file manager then
        // shows that project.
        assertEquals(-1, id);
        assertEquals(-2, Host.newProject(activity, "Second"));
        assertEquals(Host.ASSET + "files.html#-2", Host.pageStarted(activity));
        File dir = new File(activity.getFilesDir(), "app/-1");
        assertTrue(read(new File(dir, "manifest.json")).contains("\"First\""));
        // The project's name is stored under its id in installedApps, with version 0.
        assertEquals("First", activity.installedApps.getString("-1", null));
        assertEquals(0, activity.mjsi.appVersion(-1));

        // Running a project loads its index.html from the files folder and makes the project
        // current and unprivileged. Its own index.js is then served with status 200.
        activity.mjsi.fileManagerRunThisApp(id);
        assertEquals("file://" + dir.getAbsolutePath() + "/index.html", Host.pageStarted(activity));
        assertEquals(-1, activity.current_app_id);
        assertFalse(activity.privileged);
        assertEquals(200, Host.request(activity, "file://" + dir.getAbsolutePath() + "/index.js").getStatusCode());
    }

    @Test
    public void fileManagerEditsProjectFiles() throws Exception {
        MainActivity activity = Host.start();
        int id = Host.newProject(activity, "Files");
        MainActivity.myJsInterface android = activity.mjsi;
        // dir lists one entry per line as name, type and size separated by '|'. "body {}" is 7
        // bytes. Sizes are stripped before the root listing is compared.
        assertTrue(android.fileManagerNewFolder(id, "css"));
        assertTrue(android.fileManagerNewFile(id, "css/style.css", "body {}"));
        assertEquals("style.css|file|7", android.dir(id, "css"));
        assertEquals(new HashSet<>(Arrays.asList("css|dir|", "index.html|file|", "index.js|file|", "manifest.json|file|")),
                new HashSet<>(Arrays.asList(android.dir(id, "").replaceAll("\\|\\d+", "|").split("\n"))));
        assertTrue(android.fileManagerRename(id, "css/style.css", "css/main.css"));
        assertTrue(android.fileManagerCopy(id, "css/main.css", "css/copy.css"));
        // Copying onto a name that already exists fails.
        assertFalse(android.fileManagerCopy(id, "css/main.css", "css/copy.css"));
        assertTrue(android.fileManagerDelete(id, "css/main.css"));
        assertEquals("copy.css|file|7", android.dir(id, "css"));

        // Paths that leave the project with .. and a folder name containing a dot are refused. An
        // unknown folder lists as empty.
        assertFalse(android.fileManagerNewFile(id, "../escape.js", ""));
        assertFalse(android.fileManagerRename(id, "css/copy.css", "/../../x.css"));
        assertFalse(android.fileManagerNewFolder(id, "a.b"));
        assertEquals("", android.dir(id, "nothing"));
    }

    @Test
    public void fileManagerAddsDownloadsOpensAndRemembers() throws Exception {
        MainActivity activity = Host.start();
        int id = Host.newProject(activity, "Picked");
        MainActivity.myJsInterface android = activity.mjsi;

        // fileManagerAddFile starts an ACTION_OPEN_DOCUMENT chooser, whose result is delivered
        // here with READ_REQUEST_CODE.
        android.fileManagerAddFile("*/*");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        File picked = new File(activity.getCacheDir(), "logo.png");
        // The bytes include 0x00 and 0xFF, so only a byte-exact copy passes the comparison.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xFF};
        Files.write(picked.toPath(), bytes);
        activity.onActivityResult(MainActivity.myJsInterface.READ_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("Android.dataCallback(true)", Host.evaluated(activity));
        // The picked content is held until fileManagerAddFileSaveBytes writes it under the name
        // from getBytesFileName, here logo.png.
        assertTrue(android.fileManagerAddFileSaveBytes(id, android.getBytesFileName()));
        assertArrayEquals(bytes, Files.readAllBytes(new File(activity.getFilesDir(), "app/" + id + "/logo.png").toPath()));
        // A cancelled pick evaluates dataCallback(false).
        activity.onActivityResult(MainActivity.myJsInterface.READ_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("Android.dataCallback(false)", Host.evaluated(activity));
        // After setReadBytes(false), a pick is read as text and returned by getData.
        android.setReadBytes(false);
        File notes = new File(activity.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "one\ntwo\n".getBytes(StandardCharsets.UTF_8));
        activity.onActivityResult(MainActivity.myJsInterface.READ_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertEquals("one\ntwo\n", android.getData());

        // The first download fails and asks for storage permission. Once granted, the file is
        // written to the public Downloads folder with the name's space turned into an underscore.
        assertFalse(android.fileManagerDownloadFile(id, "index.js", "my index.js"));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("if (Android.permissionCallback) Android.permissionCallback(true)", Host.evaluated(activity));
        assertTrue(android.fileManagerDownloadFile(id, "index.js", "my index.js"));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(read(new File(downloads, "my_index.js")).contains("works"));

        // The editor and publish pages are assets, so the page stays privileged, with the id and
        // file name passed after '#'.
        android.fileManagerOpenInEditor(id, "index.js");
        assertEquals(Host.ASSET + "editor.html#" + id + "|index.js", Host.pageStarted(activity));
        assertTrue(activity.privileged);
        Host.open(activity, Host.ASSET + "files.html#" + id);
        android.fileManagerPublish(id);
        assertEquals(Host.ASSET + "publish.html#" + id, Host.pageStarted(activity));
        assertTrue(activity.privileged);

        // Renaming works for projects but not for an installed app id such as 1.
        // fileManagerProjectList gives one id|name line per project.
        int other = Host.newProject(activity, "Other");
        assertTrue(android.appRenameProject(id, "Renamed"));
        assertFalse(android.appRenameProject(1, "Installed"));
        assertEquals(new HashSet<>(Arrays.asList(id + "|Renamed", other + "|Other")),
                new HashSet<>(Arrays.asList(android.fileManagerProjectList().split("\n"))));
        // The remembered current app is still returned by a newly started activity.
        android.fileManagerRememberCurrentApp(id);
        assertEquals(id, Host.start().mjsi.fileManagerGetCurrentApp());
    }

    @Test
    public void editorSavesAndAsksBeforeLeavingUnsavedChanges() throws Exception {
        MainActivity activity = Host.start();
        int id = Host.newProject(activity, "Edit");
        MainActivity.myJsInterface android = activity.mjsi;
        // editorRead and editorWrite keep the project's path rules: .. reads null and an .exe name
        // fails to write.
        android.fileManagerOpenInEditor(id, "index.js");
        Host.pageStarted(activity);
        assertTrue(android.editorRead(id, "index.js").contains("works"));
        assertTrue(android.editorWrite(id, "index.js", "var saved = 1;\n"));
        assertEquals("var saved = 1;\n", android.editorRead(id, "index.js"));
        assertNull(android.editorRead(id, "../index.js"));
        assertFalse(android.editorWrite(id, "index.exe", "x"));

        // With unsaved changes, testHome asks the page through saveOnBack(false) and stays in the
        // editor. editorChangedExit then leaves for android.html.
        android.editorChanged(true);
        MainActivityTest.pick(activity, R.id.testHome);
        assertEquals("Android.saveOnBack(false);", Host.evaluated(activity));
        assertEquals(Host.ASSET + "editor.html#" + id + "|index.js", Host.pageStarted(activity));
        android.editorChangedExit();
        assertEquals(Host.ASSET + "android.html", Host.pageStarted(activity));

        // editorAutocompleteDefault returns a JSON array of suggestions, the first being the toast
        // call.
        JSONArray words = new JSONArray(android.editorAutocompleteDefault());
        assertEquals("Android.toast(text)", words.getString(0));
    }
}
