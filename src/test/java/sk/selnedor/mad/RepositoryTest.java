/*
 * Drives MainActivity under Robolectric through its JavaScript bridge object mjsi, with Host
 * starting the activity, opening pages and reporting the last page started. Each test starts its
 * own activity and checks results through the activity's installedApps and permissions stores, its
 * files directory and the bridge's own reads. The first test takes an app id from the local
 * repository index. The second installs, forks, opens and uninstalls app 2. The third builds and
 * publishes a project, then exports a package to Downloads, which works only after the storage
 * permission is granted.
 */
package sk.selnedor.mad;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {

    @Test
    public void repositoryListsAppsAndOpensTheirInstallPage() throws Exception {
        MainActivity activity = Host.start();
        Host.open(activity, Host.ASSET + "repository.html");
        // Reads the first entry of stubs/repository/index.json, so the test follows whatever id
        // that file lists first.
        JSONArray index = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/repository/index.json")), StandardCharsets.UTF_8));
        int id = index.getJSONObject(0).getInt("id");
        // The test expects -2 for an app that is not installed, and the next test expects the same
        // value again after uninstalling.
        assertEquals(-2, activity.mjsi.appVersion(id));
        activity.mjsi.appDetail(id);
        assertEquals(Host.ASSET + "install.html#" + id, Host.pageStarted(activity));
        assertTrue(activity.privileged);
        // Id 0 is expected to start no page, so the last started page is still the install page of
        // the first id.
        activity.mjsi.appDetail(0);
        assertEquals(Host.ASSET + "install.html#" + id, Host.pageStarted(activity));
    }

    @Test
    public void installWritesFilesKeepsValidPermissionsOpensForksAndUninstalls() throws Exception {
        MainActivity activity = Host.start();
        // Host.install is expected to return "contacts" for app 2, and the checks below compare
        // against the package that Host.repositoryPackage returns for the same id.
        assertEquals("contacts", Host.install(activity, 2));
        JSONObject app = Host.repositoryPackage(2);
        File dir = new File(activity.getFilesDir(), "app/2");
        JSONObject files = app.getJSONObject("files");
        // The package maps each file path to its content in hex, so each file is decoded with
        // hexStringToByteArray and compared byte for byte with what was written under files/app/2.
        for (Iterator<String> names = files.keys(); names.hasNext(); ) {
            String name = names.next();
            assertArrayEquals(activity.hexStringToByteArray(files.getString(name)), Files.readAllBytes(new File(dir, name).toPath()));
        }
        assertEquals(2, activity.mjsi.appVersion(2));
        assertEquals("Notes", activity.installedApps.getString("2", null));
        assertEquals(new HashSet<>(Arrays.asList("storage", "toast")), activity.permissions.getStringSet("2", null));
        // Writes are refused for odd-length hex ("ABC"), for non-hex digits ("ZZ") and for app 3,
        // which this test never installs.
        assertFalse(activity.mjsi.appWriteFileHex(2, "bad.js", "ABC"));
        assertFalse(activity.mjsi.appWriteFileHex(2, "bad.js", "ZZ"));
        assertFalse(activity.mjsi.appWriteFileHex(3, "index.js", "41"));

        // The first fork is expected to get id -1, to be named "Fork of Notes" and to copy
        // index.js byte for byte.
        int fork = activity.mjsi.appFork(2, "Notes");
        assertEquals(-1, fork);
        assertEquals("Fork of Notes", activity.installedApps.getString("-1", null));
        assertTrue(activity.mjsi.editorRead(fork, "manifest.json").contains("Fork of Notes"));
        assertEquals(activity.mjsi.editorReadHex(2, "index.js"), activity.mjsi.editorReadHex(fork, "index.js"));

        activity.mjsi.appOpenFromInstall(2);
        assertEquals("file://" + dir.getAbsolutePath() + "/index.html", Host.pageStarted(activity));
        assertEquals(2, activity.current_app_id);
        // Uninstall is refused while app 2's own page is loaded. It succeeds only once
        // install.html#2 is open again, and then removes the files, the version and the permission
        // entry.
        assertFalse(activity.mjsi.appUninstall(2));

        Host.open(activity, Host.ASSET + "install.html#2");
        assertTrue(activity.mjsi.appUninstall(2));
        assertFalse(dir.exists());
        assertEquals(-2, activity.mjsi.appVersion(2));
        assertFalse(activity.permissions.contains("2"));
    }

    @Test
    public void publishPacksTheProjectAndExportsItToDownloads() throws Exception {
        MainActivity activity = Host.start();
        int id = Host.newProject(activity, "Shared");
        activity.mjsi.fileManagerNewFolder(id, "img");
        activity.mjsi.appWriteFileHex(id, "img/dot.png", "89504E47");
        activity.mjsi.fileManagerPublish(id);
        Host.pageStarted(activity);
        // dir lists entries as name|type|size, so the folder shows as img|dir| and the four bytes
        // written give dot.png|file|4.
        assertTrue(activity.mjsi.dir(id, "").contains("img|dir|"));
        assertEquals("dot.png|file|4", activity.mjsi.dir(id, "img"));
        assertEquals("89504E47", activity.mjsi.editorReadHex(id, "img/dot.png"));
        // Publishing is expected to leave a manifest.json whose name is the project name.
        assertEquals("Shared", new JSONObject(activity.mjsi.editorRead(id, "manifest.json")).getString("name"));

        String pack = "{\"id\":5,\"name\":\"Shared\",\"files\":{\"img/dot.png\":\"89504E47\"}}";
        activity.mjsi.export(pack, "5.json");
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "5.json");
        // Without the storage permission, export writes nothing. After the grant and the
        // permission callback, the same call writes the package text unchanged.
        assertFalse(saved.exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.mjsi.export(pack, "5.json");
        assertEquals(pack, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }
}
