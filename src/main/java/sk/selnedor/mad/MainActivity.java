/*
 * Hosts one WebView that shows either built-in asset pages or user apps stored under
 * files_dir/app/<id>/, and exposes native functions to their JavaScript through the inner
 * interface object registered as "Android". openAppOrAsset switches pages and resets per-app
 * state. onPageStarted then derives privileged and current_app_id from the loaded URL, and
 * shouldInterceptRequest filters each resource request by those values and the app's stored
 * permission set. Interface methods are open to any page, gated per app by hasPermission, or
 * limited to asset pages by asset(). Positive ids are installed apps and negative ids are the
 * user's projects.
 */
package sk.selnedor.mad;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * State here is read both by WebView callbacks and by JavaScript interface calls. Interface
 * methods run on a WebView background thread, so anything that touches views or the WebView is
 * posted with runOnUiThread.
 */
public class MainActivity extends AppCompatActivity {

    final String TAG = "DVH";

    int verbosity = 2;
    /**
     * Request code passed to requestPermissions in askPermissionWriteExternalStorage and matched
     * again in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 43;
    /**
     * Compared with requestCode in onActivityResult; a matching RESULT_OK makes the page's
     * Android.internalPermissionCallback run with 'RECORD_AUDIO' if that function is defined.
     */
    public static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 777;

    /**
     * The only WebView: it loads every page and is the target of all evaluateJavascript callbacks,
     * which must be made on the UI thread.
     */
    private WebView mWebView;
    /**
     * Permission names that appPermissions will store for an app; any other name is handed back to
     * the caller as rejected. hasPermission then tests membership of these strings in the stored
     * set.
     */
    List validPermissions = Arrays.asList("fullscreen", "http", "https", "storage", "toast", "export", "download", "browser");
    /**
     * File names an app may request under its own lib/ folder. shouldInterceptRequest answers them
     * from the assets lib/ folder and answers 403 for any name not listed here.
     */
    List validLibraries = Arrays.asList("ajax.js",
            "angular.js",
            "angular-1.7.5.min.js",
            "emoji-splitter.js",
            "jquery.js",
            "jquery-3.3.1.js",
            "jquery-3.3.1.min.js",
            "localStorage.js",
            "mad.js",
            "test.js",
            "textarea_caret_pos.js",
            "vue.js",
            "vue-2.5.17.js",
            "vue-2.5.17.min.js");
    /**
     * Lets anonymous Runnables and the inner interface class reach the activity, where a plain
     * this would mean the inner object.
     */
    private Activity thisActivity = this;
    /**
     * fab opens the main popup menu; fab2 opens the asset page menu and is shown only while
     * assetMenuItems is non-empty.
     */
    FloatingActionButton fab, fab2;

    /**
     * Synchronized because log helpers, the console handler and consoleData use it from different
     * threads. The console handler drops the oldest entry beyond 1000, consoleData drains it, and
     * clearSensitiveData empties it when an app opens.
     */
    List<String> logMessages = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds the same Java log lines without the leading J; consoleDataFeedback returns it to asset
     * pages without clearing it.
     */
    List<String> logMessagesFeedback = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Filled with the WebView's default user agent in onCreate and returned by getUserAgent.
     */
    String originalUserAgent = "";
    /**
     * Pipe-separated titles for the fab2 menu, e.g. "Save|Run" gives two entries; set only through
     * the privileged assetMenu and emptied whenever an app is opened.
     */
    String assetMenuItems = "";
    /**
     * storage is rebound per app as "storage<id>"; installedApps maps id strings to display names,
     * installedVersions maps them to version ints, permissions maps them to string sets, and
     * config holds page settings and the file manager's remembered id.
     */
    SharedPreferences storage, installedApps, installedVersions, config, permissions;
    /**
     * The sign matters beyond naming: hasPermission grants every permission to negative ids, and
     * screenshots, opening the editor, downloads and saving picked files accept only negative ids.
     */
    int current_app_id = 0;  // 0 for none, 1... for installed apps, -1.. for projects
    /**
     * Loaded from the permissions preferences in openAppOrAsset. Null means nothing was stored for
     * that id, and hasPermission then refuses without a toast unless the page is privileged or a
     * project.
     */
    HashSet<String> current_app_permissions = null;
    /**
     * Recomputed from the URL at each page start in onPageStarted, and read by asset() and by
     * shouldInterceptRequest, which lets a privileged page load any resource.
     */
    boolean privileged = false;  // privileged pages can read/write assets and modify installed apps; set for the built-in asset pages
    /**
     * Persisted in config under the same key so it survives restarts; onCreate reads it back with
     * 0 as default.
     */
    int current_app_file_manager_id = 0;  // remembers which app was last selected by file manager
    /**
     * Kept only in memory and incremented before use, so the first menu screenshot of an activity
     * instance is saved as 1.png.
     */
    int screenshot_counter = 0;
    private WebSettings webSettings;
    /**
     * Text of the assets file lib/mad.js, prepended to an app's index.js in
     * shouldInterceptRequest.
     */
    String mad_js = "";  // computed on startup
    /**
     * Absolute internal files directory; app folders are built as files_dir plus "/app/" plus the
     * id.
     */
    String files_dir = "";
    /**
     * Written only inside fullscreen(); onBackPressed checks it so that a back press leaves
     * fullscreen before anything else.
     */
    boolean fullscreenIndicator = false;
    /**
     * Set by editorChanged from a privileged page; while true, onBackPressed and openAppOrAsset
     * hand control to the page's Android.saveOnBack instead of navigating.
     */
    boolean save_on_back_indicator = false;
    /**
     * Navigation target deferred by openAppOrAsset while the editor had unsaved changes;
     * editorChangedExit replays it. The initial values 0, "" and "" make such a replay open
     * nothing, because openAppOrAsset ignores an empty page name.
     */
    int save_on_back_continue_app_id = 0;
    String save_on_back_continue_asset_page = "";
    String save_on_back_continue_asset_param = "";
    /**
     * Created in onCreate before the first page loads; onActivityResult, onBackPressed and the
     * menus dereference it directly.
     */
    myJsInterface mjsi = null;

    /**
     * Posts to the UI thread because a Toast needs a thread with a Looper, and callers include
     * interface methods running on a background thread.
     */
    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(thisActivity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Keys of installedApps are parsed as integers, so a non-numeric key throws
     * NumberFormatException out of this method; any negative id counts as a project.
     */
    public boolean hasProjects() {
        Map<String, ?> allEntries = installedApps.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if (Integer.valueOf(entry.getKey()) < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of hasProjects that looks for a positive id, i.e. an installed app.
     */
    public boolean hasApps() {
        Map<String, ?> allEntries = installedApps.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if (Integer.valueOf(entry.getKey()) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each log helper writes to three places: logcat, logMessages with a J prefix that console
     * lines lack, and logMessagesFeedback. The "*(0)" stands where console lines carry source and
     * line number, so both kinds share one format.
     */
    public void logd(String inSource, String inMessage) {
        Log.d(TAG, inSource + ": " + inMessage);
        logMessages.add("JDEBUG> *(0): " + inSource + ": " + inMessage);
        logMessagesFeedback.add("DEBUG> *(0): " + inSource + ": " + inMessage);
    }

    public void logi(String inSource, String inMessage) {
        Log.i(TAG, inSource + ": " + inMessage);
        logMessages.add("JINFO> *(0): " + inSource + ": " + inMessage);
        logMessagesFeedback.add("INFO> *(0): " + inSource + ": " + inMessage);
    }

    public void logw(String inSource, String inMessage) {
        Log.w(TAG, inSource + ": " + inMessage);
        logMessages.add("JWARN> *(0): " + inSource + ": " + inMessage);
        logMessagesFeedback.add("WARN> *(0): " + inSource + ": " + inMessage);
    }

    /**
     * Only the error helper can also show the message as a toast; callers pass false when the
     * message should stay in the logs.
     */
    public void loge(String inSource, String inMessage, boolean showToast) {
        Log.e(TAG, inSource + ": " + inMessage);
        logMessages.add("JERROR> *(0): " + inSource + ": " + inMessage);
        logMessagesFeedback.add("ERROR> *(0): " + inSource + ": " + inMessage);
        if (showToast) {
            showToast(inMessage);
        }
    }

    /**
     * Reads 'assets' from app asset filesystem.
     */
    public String fileAssetRead(String inAssetPath) {
        // The buffer is sized from available() and filled by one read, and the bytes are decoded
        // with the platform default charset, UTF-8 on Android. An IOException is logged with a
        // toast and becomes "", so a missing asset and an empty one look alike to callers.
        try {
            InputStream is = getAssets().open(inAssetPath);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer);
        } catch (IOException e) {
            loge("fileAssetRead", e.getMessage(), true);
            return "";
        }
    }

    /**
     * Same single-read approach as fileAssetRead but returns raw bytes; failure gives an empty
     * array rather than null, so assetFileHex simply produces "".
     */
    public byte[] fileAssetReadBytes(String inAssetPath) {
        try {
            InputStream is = getAssets().open(inAssetPath);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return buffer;
        } catch (IOException e) {
            loge("fileAssetReadBytes", e.getMessage(), true);
            return new byte[0];
        }
    }

    /**
     * Reads (project) files from 'files' filesystem.
     */
    public byte[] fileInternalReadBytes(String inPath) {
        // Takes an absolute path; used for index.js injection, hex reads and downloads. An
        // IOException is logged with a toast and gives an empty array, which callers cannot tell
        // apart from an empty file.
        try {
            File file = new File(inPath);
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            return buffer;
        } catch (IOException e) {
            loge("fileInternalReadBytes", e.getMessage(), true);
            return new byte[0];
        }
    }

    public String fileInternalRead(String inPath) {
        // Returns the file as text, or "" for an empty, oversized or unreadable file; the inner
        // try separates reader failures from failures building the File.
        try {
            File file = new File(inPath);
            long len = file.length();
            // A missing file also reports length 0 and so takes this path, returning "" with only
            // a warning.
            if (len < 1 || len > Integer.MAX_VALUE) {
                logw("fileInternalRead", "File is empty or huge: " + file + " length=" + len);
                return "";
            }
            try (FileReader reader = new FileReader(file)) {
                char[] chars = new char[(int) len];
                int read = reader.read(chars);
                // len counts bytes while read counts chars, so multi-byte text differs: "éa" is 3
                // bytes but 2 chars, which logs this error without a toast and still returns the 2
                // chars.
                if (read != len) {
                    loge("fileInternalRead", "Incomplete read of " + file + ". Read chars " + read + " of " + len, false);
                }
                return new String(chars, 0, read);
            } catch (Exception e) {
                loge("fileInternalRead", "Failure reading " + inPath + " - " + e.getMessage(), true);
                return "";
            }
        } catch (Exception e) {
            loge("fileInternalRead", e.getMessage(), true);
            return "";
        }
    }

    /**
     * Deletes a folder together with its content (File.delete() fails on non-empty folders)
     */
    void deleteRecursive(File inFileOrFolder) {
        // Children are removed before their parent because File.delete refuses non-empty folders.
        // An exception is caught inside the call where it happens, so a failing child is logged
        // and its siblings are still processed.
        try {
            logd("deleteRecursive", inFileOrFolder.getAbsolutePath());
            if (inFileOrFolder.isDirectory()) {
                for (File child : inFileOrFolder.listFiles()) {
                    deleteRecursive(child);
                }
            }
            inFileOrFolder.delete();
        } catch (Exception e) {
            loge("deleteRecursive", e.getMessage(), true);
        }
    }

    /**
     * Creates the destination's parent folders first, so copying into a fresh tree needs no
     * separate mkdir; a source that is not a regular file is logged and skipped. Data moves in 1
     * KB chunks, and exceptions are logged with a toast instead of reaching the caller.
     */
    void copyFile(String inSrc, String inDst) throws IOException {
        try {
            logd("copyFile", inSrc + " --> " + inDst);

            File src = new File(inSrc);
            File dst = new File(inDst);
            dst.getParentFile().mkdirs();

            if (!src.isFile()) {
                loge("copyFile", "Source must be a file", false);
                return;
            }

            FileInputStream in = new FileInputStream(src);
            try {
                FileOutputStream out = new FileOutputStream(dst);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            loge("copyFile", e.getMessage(), true);
        }
    }

    /**
     * Walks the source tree and copies each regular file to inDst plus its path relative to
     * inOriginalSource, which stays the root through the recursion. Folders are not created on
     * their own; copyFile's mkdirs makes them as files arrive, so a folder without files is not
     * reproduced.
     */
    void copyRecursive(File inSrc, File inDst, File inOriginalSource) {
        try {
            logd("copyRecursive", inSrc.getAbsolutePath() + " --> " + inDst.getAbsolutePath() + " os=" + inOriginalSource.getAbsolutePath());

            // Children are visited first; the folder itself is then skipped by the check below.
            if (inSrc.isDirectory()) {
                for (File child : inSrc.listFiles()) {
                    copyRecursive(child, inDst, inOriginalSource);
                }
            }

            // Example: root /x/app/5 and file /x/app/5/css/a.css give "/css/a.css", appended to
            // inDst such as /x/app/-2.
            String relativePath = inSrc.getAbsolutePath().substring(inOriginalSource.getAbsolutePath().length());

            if (inSrc.isDirectory()) {
                // no need to copy...
            } else {
                logd("copyRecursive", "source is file " + inSrc.getAbsolutePath() + " --> " + inDst + relativePath);
                try {
                    // Concatenating inDst uses File.toString, which is its path string.
                    copyFile(inSrc.getAbsolutePath(), inDst + relativePath);
                } catch (Exception e) {
                    loge("copyRecursive", e.getMessage(), false);
                }
            }
        } catch (Exception e) {
            loge("copyRecursive", e.getMessage(), true);
        }
    }

    /**
     * Marks interface methods open to every page; it only logs and never refuses.
     */
    public void anybody(String inApi) {
        logd("anybody", "API " + inApi + "() allowed");
    }

    /**
     * Checks in order: a privileged asset page gets everything, then a project (negative id) gets
     * everything, then an app with no stored set is refused without a toast, and finally the
     * stored set decides, a missing permission being logged and toasted. Example: app 7 holding
     * {"http"} and asking for "toast" gets false and a toast.
     */
    public boolean hasPermission(String inWho, String inPermission) {
        if (privileged) {
            logd(inWho, "hasPermission(" + inPermission + ")=privileged");
            return true;
        }

        if (current_app_id < 0) {
            logd(inWho, "Allowing permission '" + inPermission + "' for project #" + current_app_id);
            return true;
        }

        if (current_app_permissions == null) {
            logd(inWho, "null permissions");
            return false;
        }

        boolean has = current_app_permissions.contains(inPermission);
        logd(inWho, "hasPermission(" + inPermission + ")=" + has);

        if (!has) {
            loge(inWho, "Missing permission: " + inPermission, true);
        }

        return has;
    }

    /**
     * Guard for interface methods meant only for built-in asset pages; outside them it toasts the
     * refused call's name and returns false.
     */
    public boolean asset(String inName) {
        if (!privileged) {
            loge(inName, "Android." + inName + "() is only allowed in asset pages!", true);
            return false;
        }
        Log.w(TAG, "Privileged API call " + inName + "() allowed");
        return privileged;
    }

    // java bytes are signed [-128, 127] - oh joy.

    public byte[] hexStringToByteArray(String s) throws Exception {
        // Each pair of hex digits becomes one byte, the high digit shifted left 4 plus the low
        // digit, narrowed to a signed byte: "ff" gives 15*16+15 = 255, stored as -1, and "7f"
        // gives 127. An odd length throws before any conversion.
        int len = s.length();

        if (len % 2 != 0) {
            throw new Exception("Hex string does not have even length but " + len);
        }

        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Same pairing as hexStringToByteArray but into chars, so "ff" yields char 255 with no sign
     * change.
     */
    public char[] hexStringToCharArray(String s) throws Exception {
        int len = s.length();

        if (len % 2 != 0) {
            throw new Exception("Hex string does not have even length but " + len);
        }

        char[] data = new char[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (char) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    final protected char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Produces two uppercase hex digits per byte; masking with 0xFF undoes sign extension, so byte
     * -1 becomes 255 and then "FF", and byte 10 becomes "0A". An empty array gives "".
     */
    public String byteArrayToHexString(byte[] inBytes) {
        try {
            char[] hexChars = new char[inBytes.length * 2];
            for (int j = 0; j < inBytes.length; j++) {
                int v = inBytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        } catch (Exception e) {
            loge("byteArrayToHexString", e.getMessage(), true);
            return "";
        }
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its measured size. A view that has not been
     * measured has size 0, createBitmap then throws, and the method logs and returns null.
     */
    public Bitmap loadBitmapFromView(Context context, View v) {
        try {
            Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            v.draw(c);
            return b;
        } catch (Exception e) {
            loge("loadBitmapFromView", e.getMessage(), true);
            return null;
        }
    }

    /**
     * Writes files_dir/app/<aAppId>/screenshot/<aScreenshotId>.png after creating the folder, or
     * returns "" on any failure, including a null bitmap. The quality argument has no effect for
     * PNG, which is lossless.
     */
    public String takeScreenshot(int aAppId, int aScreenshotId) {  // Filename returned!
        try {
            Bitmap bitmap = loadBitmapFromView(thisActivity, thisActivity.findViewById(R.id.mainView));
            File file = new File(files_dir + "/app/" + aAppId + "/screenshot/" + aScreenshotId + ".png");
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            loge("takeScreenshot", e.getMessage(), true);
            return "";
        }
    }

    /**
     * Decodes the picked content as UTF-8; readBytesFromUri already turns failures into an empty
     * array, so a failed read yields "".
     */
    private String readTextFromUri(Uri uri) throws IOException {  // file last selected with filechooser
        try {
            return new String(readBytesFromUri(uri), StandardCharsets.UTF_8);
        } catch (IOException e) {
            loge("readTextFromUri", e.getMessage(), true);
            return "";
        }
    }

    /**
     * Asks the ContentResolver for the MIME type; the resolver may return null when the provider
     * reports none, and an exception gives "".
     */
    private String getMimeType2(Context inContext, Uri inUri) {
        try {
            ContentResolver cr = inContext.getContentResolver();
            MimeTypeMap mem = MimeTypeMap.getSingleton();  // TODO: use
            return cr.getType(inUri);
        } catch (Exception e) {
            loge("getMimeType2", e.getMessage(), true);
            return "";
        }
    }

    /**
     * Reads to end of stream in 1 KB chunks into memory; the stream stays open for the caller to
     * close.
     */
    public byte[] getBytes(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            loge("getBytes", e.getMessage(), true);
            return new byte[0];
        }
    }

    /**
     * Opens the content URI, reads it fully through getBytes and closes it in finally; an open
     * failure is logged with a toast and gives an empty array.
     */
    public byte[] readBytesFromUri(Uri uri) throws IOException {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            try {
                return getBytes(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            loge("readBytesFromUri", e.getMessage(), true);
            return new byte[0];
        }
    }

    /**
     * Handles three results: a file picked through chooseFile, a cancelled picker, and the
     * RECORD_AUDIO request code. For a picked file, readBytes decides whether bytes with MIME type
     * and name, or UTF-8 text, are stored on the interface object; the page's
     * Android.dataCallback(true) then runs so it can fetch them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        logd("onActivityResult", "requestCode=" + requestCode + " resultCode=" + resultCode);

        // chooseFile starts the picker with READ_REQUEST_CODE, so its results arrive in this
        // branch.
        if (requestCode == myJsInterface.READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {  // chooseFile() was called and file was selected
            if (resultData != null) {
                String result = "";
                Uri uri = resultData.getData();
                logd("onActivityResult", "uri=" + uri.toString());
                logd("onActivityResult", "1 " + uri.getAuthority());
                logd("onActivityResult", "2 " + uri.getEncodedPath());
                logd("onActivityResult", "3 " + uri.getEncodedSchemeSpecificPart());
                logd("onActivityResult", "4 " + uri.getLastPathSegment());
                logd("onActivityResult", "5 " + uri.getUserInfo());
                logd("onActivityResult", "6 " + uri.getPathSegments().toString());
                logd("onActivityResult", "7 " + resultData.getScheme());
                logd("onActivityResult", "8 " + resultData.getType());
                logd("onActivityResult", "9 " + resultData.getPackage());
                String realName = "";
                try {
                    if (resultData != null) {
                        // Content URIs from the document picker carry a display name that
                        // DocumentFile exposes; other schemes keep realName empty and the last
                        // path segment is used below.
                        if (resultData.getScheme().equals("content")) {  // file returned by "Android File Picker"
                            DocumentFile documentFile = DocumentFile.fromSingleUri(thisActivity, uri);
                            realName = documentFile.getName();
                            logd("onActivityResult", "realName=" + realName);
                        }
                    }

                    logd("onActivityResult", "rb=" + mjsi.readBytes);
                    // In byte mode result stays "", so data is also set to "" and the page must
                    // use the byte getters; fileManagerAddFileSaveBytes later writes mjsi.bytes to
                    // disk.
                    if (mjsi.readBytes) {
                        mjsi.bytes = readBytesFromUri(uri);
                        if (mjsi.bytes != null) {
                            logd("onActivityResult", "bytes=" + mjsi.bytes.length);
                        } else {
                            loge("onActivityResult", "bytes null", false);
                        }
                        mjsi.bytesMimeType = getMimeType2(getApplicationContext(), uri);
                        if (!realName.isEmpty()) {
                            mjsi.bytesFileName = realName;
                        } else {
                            mjsi.bytesFileName = uri.getLastPathSegment();
                        }
                    } else {
                        result = readTextFromUri(uri);
                    }
                } catch (IOException e) {
                    loge("onActivityResult", e.getMessage(), true);
                }
                // Both result branches reset normalBack, which chooseFile set to true before
                // launching the picker.
                try {
                    mjsi.normalBack = false;
                    mjsi.data = result;
                    mWebView.evaluateJavascript("Android.dataCallback(true)", null);
                } catch (Exception e) {
                    loge("onActivityResult", e.getMessage(), true);
                }
            }
        }

        // On cancel data becomes null, so a later getData returns null and the page's callback
        // receives false.
        if (requestCode == myJsInterface.READ_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {  // chooseFile() was called and canceled
            mjsi.normalBack = false;
            mjsi.data = null;
            try {
                mWebView.evaluateJavascript("Android.dataCallback(false)", null);
            } catch (Exception e) {
                loge("onActivityResult", e.getMessage(), true);
            }
        }

        if (requestCode == MY_PERMISSIONS_REQUEST_RECORD_AUDIO && resultCode == Activity.RESULT_OK) {  // permission callback
            try {
                mWebView.evaluateJavascript("if (Android.internalPermissionCallback) { Android.internalPermissionCallback('RECORD_AUDIO'); }", null);
            } catch (Exception e) {
                loge("onActivityResult", e.getMessage(), true);
            }
        }
    }

    /**
     * Only the external storage request code is handled; an empty grantResults takes the denied
     * branch. The outcome goes into permissionWriteExternalStorage, which
     * hasPermissionWriteExternalStorage reports, and the page's permissionCallback runs only if it
     * exists.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {  // If request is cancelled, the result arrays are empty.
                try {
                    // Only the first entry is checked, since the request asks for a single
                    // permission.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        logd("onRequestPermissionsResult", "Permission granted");
                        showToast("Permission granted");  // TODO: language
                        mWebView.evaluateJavascript("if (Android.permissionCallback) Android.permissionCallback(true)", null);
                        mjsi.permissionWriteExternalStorage = true;
                    } else {
                        mWebView.evaluateJavascript("if (Android.permissionCallback) Android.permissionCallback(false)", null);
                        loge("onRequestPermissionsResult", "Permission DENIED!", true);  // TODO: language
                        mjsi.permissionWriteExternalStorage = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    /**
     * Interface methods run on a background thread while WebView calls need the UI thread, so this
     * posts openAppOrAsset there; errors inside the posted task and errors while posting are
     * logged separately.
     */
    private void openAppOrAssetThread(final int aAppId, final String aAssetPage, final String aAssetPageParam) {
        try {
            logd("openAppOrAssetThread", "app=" + aAppId + " page=" + aAssetPage + " param=" + aAssetPageParam);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        openAppOrAsset(aAppId, aAssetPage, aAssetPageParam);
                    } catch (Exception e) {
                        loge("openAppOrAssetThread", e.getMessage(), true);
                    }
                }
            });
        } catch (Exception e) {
            loge("openAppOrAssetThread", e.getMessage(), true);
        }
    }

    /**
     * Joins in the set's iteration order, which HashSet does not define: {"http","toast"} with "|"
     * may give "http|toast" or "toast|http". An empty set gives "".
     */
    public String hashSetStringToString(HashSet<String> set, String separator) {
        try {
            Iterator<String> setIterator = set.iterator();
            String joined = "";
            while (setIterator.hasNext()) {
                String addr = setIterator.next();
                if (!joined.isEmpty()) {
                    joined += separator;
                }
                joined += addr;
            }
            return joined;
        } catch (Exception e) {
            loge("hashSetStringToString", e.getMessage(), true);
            return "";
        }
    }

    /**
     * Single entry point for page switches. While the editor reports unsaved changes the switch is
     * deferred: the page's saveOnBack(false) runs and the target is kept for editorChangedExit. A
     * non-zero id opens that app's index.html after loading its permissions, binding its storage
     * and clearing interface state; id 0 loads a known asset page, appending the param where that
     * page takes one.
     */
    private void openAppOrAsset(final int aAppId, final String aAssetPage, final String aAssetPageParam) {
        try {
            logi("openAppOrAsset", "app=" + aAppId + " asset=" + aAssetPage + " param=" + aAssetPageParam);

            // The flag is cleared here, so the next call, such as the one from editorChangedExit,
            // proceeds with the switch.
            if (save_on_back_indicator) {  // user clicks on menu
                try {
                    mWebView.evaluateJavascript("Android.saveOnBack(false);", null);
                } catch (Exception e) {
                    loge("openAppOrAsset", e.getMessage(), true);
                }
                save_on_back_indicator = false;
                save_on_back_continue_app_id = aAppId;
                save_on_back_continue_asset_page = aAssetPage;
                save_on_back_continue_asset_param = aAssetPageParam;
                return;
            }
            if (aAppId != 0) {
                assetMenuItems = "";  // Not applicable for apps, replaced with JS-defined
                fab2.hide();
                current_app_id = aAppId;
                // The stored set is cast to HashSet; getStringSet returns null when no set was
                // saved under the id.
                current_app_permissions = (HashSet) permissions.getStringSet(String.valueOf(aAppId), null);
                if (current_app_permissions == null) {  // NOT mandatory. user can deny permissions to app.
                    loge("openAppOrAsset", "App has null permissions!", false);
                } else {
                    logd("openAppOrAsset", "current_app_permissions=" + hashSetStringToString(current_app_permissions, "|"));
                }
                // Each id gets its own preferences file, e.g. project -3 uses "storage-3", so keys
                // written while app 5 is open land in a different file than those of project -3.
                storage = getSharedPreferences("storage" + aAppId, Context.MODE_PRIVATE);
                // Cleared before loading so logs, shared strings and picker results from the
                // previous page are not carried into the new app.
                mjsi.clearSensitiveData();
                mjsi.clearCache();
                String path = "file://" + files_dir + "/app/" + aAppId + "/" + "index.html";
                logi("openAppOrAsset", "Opening app #" + aAppId + " at " + path);
                mWebView.loadUrl(path);
            } else {
                // These URLs are the ones onPageStarted treats as privileged, so adding a page
                // here also needs an entry there.
                if (aAssetPage.equals("android.html")) {
                    mWebView.loadUrl("file:///android_asset/android.html");
                } else if (aAssetPage.equals("repository.html")) {
                    mWebView.loadUrl("file:///android_asset/repository.html");
                } else if (aAssetPage.equals("new_project.html")) {
                    mWebView.loadUrl("file:///android_asset/new_project.html");
                } else if (aAssetPage.equals("install.html")) {
                    mWebView.loadUrl("file:///android_asset/install.html" + aAssetPageParam);
                } else if (aAssetPage.equals("editor.html")) {
                    mWebView.loadUrl("file:///android_asset/editor.html" + aAssetPageParam);  // param is #app|file
                } else if (aAssetPage.equals("files.html")) {
                    mWebView.loadUrl("file:///android_asset/files.html" + aAssetPageParam);
                } else if (aAssetPage.equals("publish.html")) {
                    mWebView.loadUrl("file:///android_asset/publish.html" + aAssetPageParam);  // param is #app
                } else {
                    // An empty page name is ignored silently, which makes openAppOrAsset(0, "",
                    // "") open nothing.
                    if (!aAssetPage.isEmpty()) {
                        loge("openAppOrAsset", "Unknown asset page " + aAssetPage, true);
                    }
                }

            }
        } catch (Exception e) {
            loge("openAppOrAsset", e.getMessage(), true);
        }
    }

    /**
     * Order matters: preferences and files_dir first, then the apps folder, then the WebView
     * clients, the "Android" interface and mad_js, and only then the home page, so the first page
     * already has the interface and request filtering in place. Each block has its own try, so a
     * failure is logged and later blocks still run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            fab = findViewById(R.id.fab);
            fab2 = findViewById(R.id.fab2);
            files_dir = getFilesDir().getAbsolutePath();
            installedApps = getSharedPreferences("installedApps", Context.MODE_PRIVATE);
            installedVersions = getSharedPreferences("installedVersions", Context.MODE_PRIVATE);
            config = getSharedPreferences("config", Context.MODE_PRIVATE);
            // Default 0 makes the menu's file manager entry fall back to the current app.
            current_app_file_manager_id = config.getInt("current_app_file_manager_id", 0);  // 0 default
            permissions = getSharedPreferences("permissions", Context.MODE_PRIVATE);  // permissions for apps
        } catch (Exception e) {
            loge("onCreate", "Init error: " + e.getMessage(), true);
        }

        try {
            // The apps root must exist before any app folder is made, because appCreate and
            // fileManagerNewFolder create one level only.
            File file = new File(files_dir, "app");
            if (file.exists() && !file.isDirectory()) {
                loge("onCreate", "Directory for apps is not directory, impossible!", false);
            }
            if (!file.exists()) {
                logd("onCreate", "Will create directory for apps");
                if (file.mkdir()) {
                    logd("onCreate", "Directory for apps created");
                } else {
                    loge("onCreate", "Failed to create apps dir in internal storage!", true);
                }
            }
        } catch (Exception e) {
            loge("onCreate", "Error: cannot create directory for apps on internal storage! " + e.getMessage(), true);
        }

        mWebView = findViewById(R.id.webView);
        webSettings = mWebView.getSettings();  // after we create folders, we can set webview
        webSettings.setJavaScriptEnabled(true);

        // Mirrors JavaScript console output to logcat and logMessages in the format LEVEL>
        // source(line): message; returning the superclass result keeps the default handling.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                try {
                    Log.d(TAG, consoleMessage.messageLevel() + "> " + consoleMessage.sourceId() + "(" + consoleMessage.lineNumber() + "): " + consoleMessage.message());
                    logMessages.add(consoleMessage.messageLevel() + "> " + consoleMessage.sourceId() + "(" + consoleMessage.lineNumber() + "): " + consoleMessage.message());

                    // Caps the list at 1000 entries by dropping the oldest one per new message.
                    if (logMessages.size() > 1000) {
                        logMessages.remove(0);
                    }

                } catch (Exception e) {
                    loge("onConsoleMessage", e.getMessage(), true);
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

                                      // Built when the client is created, after files_dir was set
                                      // above; used as the prefix of the current app's folder URL.
                                      String data_dir = "file://" + files_dir + "/";

                                      // Runs on the UI thread as a page starts and decides two
                                      // pieces of state from the URL: current_app_id, only for an
                                      // app's index.html, and privileged, set only for the listed
                                      // asset pages.
                                      @Override
                                      public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                          logd("onPageStarted", "url=" + url + " fd=" + files_dir + " mainframe=" + (view == mWebView));

                                          // current_app_id -- only for apps!

                                          try {
                                              String fdPlus = "file://" + files_dir + "/app/";
                                              if (url.length() >= fdPlus.length()) {
                                                  if (url.substring(0, fdPlus.length()).equals(fdPlus)) {
                                                      String uwdp = url.substring(fdPlus.length());
                                                      int appId = Integer.valueOf(uwdp.substring(0, uwdp.indexOf("/")));
                                                      // Only the app's index.html sets the id; other files
                                                      // under the folder leave it unchanged.
                                                      if (uwdp.equals(appId + "/" + "index.html")) {
                                                          current_app_id = appId;
                                                          logd("onPageStarted", "current_app_id=" + current_app_id);
                                                      }
                                                  }
                                              }
                                          } catch (Exception e) {
                                              loge("onPageStarted", e.getMessage(), true);
                                          }

                                          try {
                                              // assetMenu shows the button again on asset pages
                                              // that define a menu.
                                              fab2.hide();  // block default assetMenuItems on apps
                                          } catch (Exception e) {
                                              loge("onPageStarted", e.getMessage(), true);
                                          }

                                          try {
                                              // Reset first so that leaving an asset page for any
                                              // other URL drops privilege.
                                              privileged = false;
                                              switch (url) {
                                                  case "file:///android_asset/android.html":
                                                  case "file:///android_asset/repository.html":
                                                  case "file:///android_asset/new_project.html":
                                                  case "file:///android_asset/install.html":
                                                  case "file:///android_asset/editor.html":
                                                  case "file:///android_asset/files.html":
                                                  case "file:///android_asset/publish.html":
                                                      privileged = true;
                                                      break;
                                              }

                                              if (url.matches("^file:///android_asset/install.html#" + "[0-9]+$")) {
                                                  logd("onPageStarted", "privileged for install.html with appid hash");
                                                  privileged = true;
                                              }

                                              // Any hash after editor.html, files.html or
                                              // publish.html keeps the page privileged, e.g.
                                              // editor.html#-3|index.html.
                                              if (url.startsWith("file:///android_asset/editor.html#")) {
                                                  logd("onPageStarted", "privileged for editor.html#app|filename");
                                                  privileged = true;
                                              }

                                              if (url.startsWith("file:///android_asset/files.html#")) {
                                                  logd("onPageStarted", "privileged for files.html#app");
                                                  privileged = true;
                                              }

                                              if (url.startsWith("file:///android_asset/publish.html#")) {
                                                  logd("onPageStarted", "privileged for publish.html#app");
                                                  privileged = true;
                                              }

                                              super.onPageStarted(view, url, favicon);
                                          } catch (Exception e) {
                                              loge("onPageStarted", e.getMessage(), true);
                                          }
                                      }

                                      @Override
                                      public void onPageFinished(WebView view, String url) {
                                          try {
                                              logd("onPageFinished", "url=" + url + " view=" + ((view == mWebView) ? "main" : "iframe"));
                                              super.onPageFinished(view, url);
                                          } catch (Exception e) {
                                              loge("onPageFinished", e.getMessage(), true);
                                          }
                                      }

                                      @Override
                                      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                          try {
                                              String url = request.getUrl().toString();

                                              // These two asset URLs go to the default handling
                                              // without being logged.
                                              if (url.equals("file:///android_asset/desktop.js")) {
                                                  super.onReceivedError(view, request, error);
                                                  return;
                                              }
                                              if (url.equals("file:///android_asset/billing/billing_for_webview_chrome2.js")) {
                                                  super.onReceivedError(view, request, error);
                                                  return;
                                              }

                                              if (!url.equals("file:///android_asset/desktop.js")) {
                                                  // WebResourceError's code and description getters
                                                  // exist only from API 23, hence the version check.
                                                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  // 23
                                                      loge("onReceivedError", "error " + url + " #" + error.getErrorCode() + ": " + error.getDescription(), false);
                                                  } else {
                                                      loge("onReceivedError", "error " + url, false);
                                                  }
                                              }
                                              super.onReceivedError(view, request, error);
                                          } catch (Exception e) {
                                              loge("onReceivedError", e.getMessage(), true);
                                          }
                                      }

                                      // Older callback that WebView uses below API 23; same
                                      // exemptions and logging as the request-based variant.
                                      @Override
                                      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                          try {
                                              if (failingUrl.equals("file:///android_asset/desktop.js")) {
                                                  super.onReceivedError(view, errorCode, description, failingUrl);
                                                  return;
                                              }
                                              if (failingUrl.equals("file:///android_asset/billing/billing_for_webview_chrome2.js")) {
                                                  super.onReceivedError(view, errorCode, description, failingUrl);
                                                  return;
                                              }

                                              if (!failingUrl.equals("file:///android_asset/desktop.js")) {
                                                  loge("onReceivedError", "Web Error #" + errorCode + " - " + description + " URL: " + failingUrl, false);
                                              }
                                              super.onReceivedError(view, errorCode, description, failingUrl);
                                          } catch (Exception e) {
                                              loge("onReceivedError", e.getMessage(), true);
                                          }
                                      }

                                      // Logs HTTP status errors for any resource except the two
                                      // exempt asset scripts.
                                      @Override
                                      public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                                          try {
                                              String url = request.getUrl().toString();
                                              if (url.equals("file:///android_asset/desktop.js")) {
                                                  super.onReceivedHttpError(view, request, response);
                                                  return;
                                              }
                                              if (url.equals("file:///android_asset/billing/billing_for_webview_chrome2.js")) {
                                                  super.onReceivedHttpError(view, request, response);
                                                  return;
                                              }

                                              loge("onReceivedHttpError", "HTTP Error v1 #" + response.getStatusCode() + " - " + url, false);
                                              super.onReceivedHttpError(view, request, response);
                                          } catch (Exception e) {
                                              loge("onReceivedHttpError", e.getMessage(), false);
                                          }
                                      }

                                      // Only logs; returning the superclass result lets the
                                      // WebView load the URL itself.
                                      @Override
                                      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {  // android level 24+
                                          try {
                                              logd("shouldOverrideUrlLoading", "Request1 " + request.getUrl().toString());
                                          } catch (Exception e) {
                                              e.printStackTrace();
                                          }

                                          return super.shouldOverrideUrlLoading(view, request);
                                      }

                                      // Runs on a WebView worker thread for each resource and
                                      // decides in order: desktop.js gets 403; a privileged page
                                      // gets anything; other pages get 403 for asset paths; http
                                      // and https need the matching permission; anything else must
                                      // lie inside the current app's folder, where lib/ names come
                                      // from assets, index.js gets mad_js prepended and other
                                      // files load normally. A 403 with null stream blocks the
                                      // load.
                                      @Override
                                      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                                          String url = "";
                                          try {
                                              String protocol = "";
                                              try {
                                                  url = request.getUrl().toString();
                                                  protocol = request.getUrl().getScheme();
                                              } catch (Exception e) {
                                                  loge("shouldInterceptRequest", e.getMessage(), true);
                                              }

                                              logd("shouldInterceptRequest", "protocol=" + protocol + " url=" + url + " cai=" + current_app_id + " mainframe=" + (view == mWebView));

                                              // Refused before the privilege check, so asset pages
                                              // do not load it either.
                                              if (url.equals("file:///android_asset/desktop.js")) {  // console error
                                                  logd("shouldInterceptRequest", "ignoring desktop.js (only served on desktop)");
                                                  return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", null, null);
                                              }

                                              // Privileged pages skip every remaining rule,
                                              // including the confinement to one app folder.
                                              if (privileged) {
                                                  logd("shouldInterceptRequest", "Allowing url from privileged page: " + url);
                                                  return super.shouldInterceptRequest(view, request);
                                              }

                                              // Checked after the privilege test, so only asset
                                              // pages can pull files from the packaged assets; the
                                              // match ignores case.
                                              if (url.toLowerCase().contains("/android_asset/")) {
                                                  loge("shouldInterceptRequest", "Blocked asset request for non-privileged app", false);
                                                  return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", null, null);
                                              }

                                              // Protocol checks come before the folder check, so a
                                              // permitted app may load remote resources while its
                                              // local file access stays confined below. Projects
                                              // pass these checks through hasPermission.
                                              if (protocol.equals("http")) {
                                                  if (hasPermission("shouldInterceptRequest", "http")) {
                                                      logi("shouldInterceptRequest", "Allowed protocol " + protocol + " url=" + url);
                                                      return super.shouldInterceptRequest(view, request);
                                                  } else {
                                                      loge("shouldInterceptRequest", "Protocol " + protocol + " denied " + url, false);
                                                      return new WebResourceResponse("text/html", "UTF-8", 403, "Forbidden", null, null);
                                                  }
                                              } else if (protocol.equals("https")) {
                                                  if (hasPermission("shouldInterceptRequest", "https")) {
                                                      logi("shouldInterceptRequest", "Allowed protocol " + protocol + " url=" + url);
                                                      return super.shouldInterceptRequest(view, request);
                                                  } else {
                                                      loge("shouldInterceptRequest", "Protocol " + protocol + " denied " + url, false);
                                                      return new WebResourceResponse("text/html", "UTF-8", 403, "Forbidden", null, null);
                                                  }
                                              }

                                              String fdPlus = data_dir + "app/" + current_app_id + "/";
                                              if (url.toLowerCase().startsWith(fdPlus.toLowerCase())) {
                                                  logd("shouldInterceptRequest", "Request2 not denying yet " + url);

                                                  String uwdp = url.replace("file://" + files_dir + "/app/", ""); // url without data and point
                                                  logd("shouldInterceptRequest", "uwdp=" + uwdp);

                                                  String uf = "";
                                                  if (uwdp.startsWith(current_app_id + "/")) {
                                                      uf = uwdp.substring((current_app_id + "/").length());
                                                      logd("shouldInterceptRequest", "uf=" + uf);
                                                  }

                                                  // serve lib/ files for apps
                                                  if (uf.startsWith("lib/")) {
                                                      // replace removes every "lib/" in the path, e.g.
                                                      // "lib/x/lib/y.js" becomes "x/y.js", which is not on
                                                      // the list and is refused.
                                                      String filename = uf.replace("lib/", "");
                                                      if (validLibraries.contains(filename)) {
                                                          // The asset text is decoded and then re-encoded as
                                                          // UTF-8 to match the declared encoding.
                                                          String string = fileAssetRead("lib/" + filename);
                                                          logd("shouldInterceptRequest", "Valid library " + filename + " size=" + string.length());
                                                          InputStream stream = new ByteArrayInputStream(string.getBytes(StandardCharsets.UTF_8));
                                                          return new WebResourceResponse("text/javascript", "UTF-8", 200, "Success", null, stream);
                                                      } else {
                                                          loge("shouldInterceptRequest", "Unknown library " + filename + " in " + uf, false);
                                                          return new WebResourceResponse("text/html", "UTF-8", 403, "Forbidden library", null, null);
                                                      }
                                                  }

                                                  // Only the app's top-level index.js is rewritten; an
                                                  // index.js in a subfolder has a longer uf and loads
                                                  // unchanged.
                                                  if (uf.equals("index.js")) {
                                                      logd("shouldInterceptRequest", "Injecting mad_js to " + url);

                                                      // Stripping the scheme leaves the absolute file path
                                                      // that fileInternalReadBytes expects.
                                                      byte[] bytes = fileInternalReadBytes(url.replace("file://", ""));
                                                      String string = "";
                                                      try {
                                                          string = new String(bytes, "UTF-8");
                                                      } catch (UnsupportedEncodingException e) {
                                                          loge("shouldInterceptRequest", "Character conversion error in " + url + ": " + e.getMessage(), true);
                                                      }

                                                      logd("shouldInterceptRequest", "Injecting: mad_js=" + mad_js.length() + " index.js=" + string.length());
                                                      // mad_js goes first so its definitions exist before
                                                      // the app's own code runs.
                                                      string = mad_js + "\n" + string;
                                                      InputStream stream = new ByteArrayInputStream(string.getBytes(StandardCharsets.UTF_8));
                                                      return new WebResourceResponse("text/javascript", "UTF-8", 200, "Success", null, stream);

                                                  } else {
                                                      logi("shouldInterceptRequest", "passRequest=" + url);
                                                      return super.shouldInterceptRequest(view, request);
                                                  }
                                              } else {
                                                  // Anything outside the current app's folder,
                                                  // including other apps' folders and schemes other
                                                  // than file, http and https, is refused here.
                                                  loge("shouldInterceptRequest", "Request2 denied " + url + " because not in " + fdPlus, false);
                                                  return new WebResourceResponse("text/html", "UTF-8", 403, "Forbidden", null, null);
                                              }

                                          } catch (Exception e) {
                                              // An exception inside the filter also ends in 403,
                                              // so an error results in a refusal rather than a
                                              // normal load.
                                              loge("shouldInterceptRequest", "Fatal error in shouldInterceptRequest " + e.getMessage() + " url=" + url, false);
                                              return new WebResourceResponse("text/html", "UTF-8", 403, "Fatal error", null, null);
                                          }
                                      }
                                  }
        );

        logd("onCreate", "WevViewClient set");

        try {
            // The object is visible to every page loaded in this WebView, which is why its methods
            // begin with one of the guards anybody, hasPermission or asset.
            mjsi = new myJsInterface(this);
            // Pages call these methods as Android.<name>, e.g. Android.toast('hi').
            mWebView.addJavascriptInterface(mjsi, "Android");
            mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webSettings.setAllowUniversalAccessFromFileURLs(true);
            }
            // Audio without tap:
            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

            // Store mad.js in memory for every request
            mad_js = fileAssetRead("lib/mad.js");

            // Both receive the activity, the WebView and the shared log list.
            BillingStorage.bind(this, mWebView, logMessages);
            BillingForWebview.bind(this, mWebView, logMessages);
            // The home asset page opens first; it is privileged because its URL is on the list in
            // onPageStarted.
            openAppOrAsset(0, "android.html", "");

            // Initial value from the system; onRequestPermissionsResult updates it after each
            // request.
            mjsi.permissionWriteExternalStorage = ContextCompat.checkSelfPermission(thisActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        } catch (Exception e) {
            loge("onCreate", e.getMessage(), true);
        }

        try {
            originalUserAgent = webSettings.getUserAgentString();
        } catch (Exception e) {
            // On failure the exception message itself is stored in place of the agent string.
            originalUserAgent = e.getMessage();
            loge("onCreate", e.getMessage(), false);
        }

        try {
            // fab opens the main menu built from resources, fab2 the menu defined by the current
            // asset page.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopup(view);
                }
            });

            fab2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopup2(view);
                }
            });
            // Only a notice in the log for those two releases.
            if (Build.VERSION.RELEASE.equals("5.0") || Build.VERSION.RELEASE.equals("5.1")) {
                logd("onCreate", "Android " + Build.VERSION.RELEASE + " will not show missing JS files/images/css in log! (6.0 will)");
            }
        } catch (Exception e) {
            loge("onCreate", e.getMessage(), false);
        }
    }

    /**
     * Rebuilds the submenu under mi from installedApps: positive selects ids above 0, otherwise
     * ids below 0, and 0 is never listed. Each entry uses group 123 and its app id as item id,
     * which the popup's click handler turns into openAppOrAsset(id). A non-numeric key stops the
     * loop and leaves a partial menu.
     */
    public void fillAppsMenu(MenuItem mi, boolean positive) {
        try {
            SubMenu subMenu = mi.getSubMenu();
            subMenu.clear();
            Map<String, ?> allEntries = installedApps.getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                int appId = Integer.valueOf(entry.getKey());
                String appName = entry.getValue().toString();

                if (positive && appId > 0) {
                    subMenu.add(123, appId, 0, appName);  // groupId then itemId
                }
                if (!positive && appId < 0) {
                    subMenu.add(123, appId, 0, appName);  // groupId then itemId
                }
            }
        } catch (NumberFormatException e) {
            loge("fillAppsMenu", e.getMessage(), false);
        }
    }

    /**
     * Inflates the main menu each time it is shown, so enabled states reflect the app open at that
     * moment.
     */
    public void showPopup(View v) {
        try {
            PopupMenu popup = new PopupMenu(this, v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu, popup.getMenu());

            MenuItem screenshotMenuItem = popup.getMenu().findItem(R.id.screenshot);  // can be null
            if (screenshotMenuItem != null) {
                // Enabled only while a project is open, matching the check in the screenshot case
                // below.
                screenshotMenuItem.setEnabled(current_app_id < 0);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // Items from fillAppsMenu carry group 123 and the app id as item id.
                        if (item.getGroupId() == 123) {  // apps menu
                            openAppOrAsset(item.getItemId(), "", "");
                        }

                        switch (item.getItemId()) {
                            case R.id.closeApp:
                                finish();
                                return true;
                            case R.id.console:
                                // Runs console.js in the current page and then calls MAD.console()
                                // from it.
                                String aj = fileAssetRead("console.js");
                                mWebView.evaluateJavascript(aj + " MAD.console(); ", null);
                                return true;
                            case R.id.createApp:
                                openAppOrAsset(0, "new_project.html", "");
                                return true;
                            case R.id.fileManager:
                                if (hasProjects()) {
                                    // Uses the file manager's remembered app when set, otherwise
                                    // the current one: remembered 0 with current -2 gives "#-2".
                                    openAppOrAsset(0, "files.html", "#" + ((current_app_file_manager_id != 0) ? current_app_file_manager_id : current_app_id));
                                } else {
                                    showToast("You don't have any projects yet, create project first!");
                                }
                                return true;
                            case R.id.installedApps:
                                if (hasApps()) {
                                    // The submenu is refilled from installedApps each time its
                                    // parent item is clicked.
                                    fillAppsMenu(item, true);
                                } else {
                                    showToast("You don't have any installed apps yet, you can find some in repository!");
                                }
                                return true;
                            case R.id.myApps:
                                if (hasProjects()) {
                                    fillAppsMenu(item, false);
                                } else {
                                    showToast("You don't have any projects yet, create project first!");
                                }
                                return true;
                            case R.id.repository:
                                openAppOrAsset(0, "repository.html", "");
                                return true;
                            case R.id.screenshot:
                                if (current_app_id >= 0) {
                                    showToast("You can only take screenshots of your projects!");
                                } else {
                                    // Incremented before use, so the first screenshot is 1.png.
                                    screenshot_counter++;
                                    String filename = takeScreenshot(current_app_id, screenshot_counter);
                                    logd("onMenuItemClick", "screenshot " + filename);
                                    // The toast shows the project name from installedApps followed
                                    // by the relative path, e.g. "Demo/screenshot/1.png".
                                    showToast(installedApps.getString(String.valueOf(current_app_id), "") + "/screenshot/" + screenshot_counter + ".png");
                                }
                                return true;
                            case R.id.testHome:
                                openAppOrAsset(0, "android.html", "");
                                return true;
                        }
                    } catch (Exception e) {
                        loge("onMenuItemClick", e.getMessage(), false);
                    }
                    return true;
                }
            });

            popup.show();
        } catch (Exception e) {
            loge("showPopup", e.getMessage(), false);
        }
    }

    /**
     * Builds a menu from assetMenuItems split on "|"; picking an entry passes its title to the
     * page's Android.assetMenuCallback. An empty string still splits into one empty entry.
     */
    public void showPopup2(View v) {
        try {
            PopupMenu popup2 = new PopupMenu(this, v);

            String[] values = assetMenuItems.split("\\|");
            for (int i = 0; i < values.length; i++) {
                popup2.getMenu().add(values[i]);
            }

            popup2.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The title is filtered by escapeJsArgument because it is placed inside a
                    // single-quoted JavaScript literal.
                    mWebView.evaluateJavascript("Android.assetMenuCallback('" + mjsi.escapeJsArgument(item.getTitle().toString()) + "')", null);
                    return true;
                }
            });

            popup2.show();
        } catch (Exception e) {
            loge("showPopup2", e.getMessage(), false);
        }
    }

    /**
     * Priority order: an editor with unsaved changes gets Android.saveOnBack(true), which goes
     * back in history when it returns true; then fullscreen is left; then WebView history is used;
     * then normalBack allows the default action, which finishes the activity; otherwise the press
     * is ignored.
     */
    @Override
    public void onBackPressed() {
        try {
            logi("onBackPressed", "fsi=" + fullscreenIndicator + " cai=" + current_app_id + " cgb=" + mWebView.canGoBack() + " nb=" + mjsi.normalBack);

            if (save_on_back_indicator) {
                logi("onBackPressed", "via saveOnBack");
                mWebView.evaluateJavascript("if (Android.saveOnBack(true)) { history.back(); };", null);
                // Cleared at once, so the page must call editorChanged(true) again to intercept
                // the next press.
                save_on_back_indicator = false;
                return;
            }

            if (fullscreenIndicator) {  // only when leaving app
                logi("onBackPressed", "via fullscreen");
                mjsi.fullscreen(false);
                return;
            }

            if (mWebView.canGoBack()) {
                logi("onBackPressed", "via mWebView.goBack()");
                mWebView.goBack();
                return;
            }

            if (mjsi.normalBack) {
                logi("onBackPressed", "via normalBack");
                super.onBackPressed();
                return;
            }

            logi("onBackPressed", "via nothing");  // better not steal the back

        } catch (Exception e) {
            loge("onBackPressed", e.getMessage(), false);
        }
    }

    public class myJsInterface {

        /**
         * Passed to startActivityForResult in chooseFile and matched in onActivityResult.
         */
        public static final int READ_REQUEST_CODE = 42;  // used to start Choose File activity

        private Context con;
        /**
         * Defaults to the home asset page; only asset pages can read or change it, through getBack
         * and setBack.
         */
        public String back = "file:///android_asset/android.html";
        /**
         * Free-form string that any page can set or read; reset to "" when an app opens.
         */
        public String shared = "";
        /**
         * Text handed over by the file picker or setData; null after a cancelled pick.
         */
        public String data = "";
        public String metricsData = "";
        /**
         * When true, a back press with no WebView history may finish the activity; chooseFile sets
         * it and the picker result resets it.
         */
        public Boolean normalBack = false;
        /**
         * Mirrors the system's WRITE_EXTERNAL_STORAGE grant; set in onCreate and after each
         * permission dialog.
         */
        public Boolean permissionWriteExternalStorage = false;
        /**
         * Content of the last file picked in byte mode, written to disk by
         * fileManagerAddFileSaveBytes.
         */
        public byte[] bytes;
        /**
         * Chooses between byte mode and text mode when a picked file arrives in onActivityResult.
         */
        public Boolean readBytes = false;
        public String bytesMimeType = "";
        public String bytesFileName = "";

        public myJsInterface(Context context) {
            this.con = context;
        }

        /**
         * Called by openAppOrAsset before an app loads; it also empties the shared log list, so
         * consoleData in the new app starts from its own lines. Exceptions are swallowed.
         */
        public void clearSensitiveData() {
            anybody("clearSensitiveData");
            try {
                logMessages.clear();
                back = "file:///android_asset/android.html";
                shared = "";
                data = "";
                metricsData = "";
                normalBack = false;
                readBytes = false;
                bytes = null;
                bytesMimeType = "";
                bytesFileName = "";
            } catch (Exception e) {
            }
        }


        // ordinary - work for everyone

        @JavascriptInterface
        public boolean isReal() {
            // Constant true, open to every page.
            anybody("isReal");
            return true;
        }

        /**
         * True only when an active network exists, is connected and is Wi-Fi; any exception gives
         * false.
         */
        @JavascriptInterface
        public boolean isConnectedWifi() {
            anybody("isConnectedWifi");
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) thisActivity.getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo resultado = connectivityManager.getActiveNetworkInfo();
                return ((resultado != null) && resultado.isConnected() && (resultado.getType() == ConnectivityManager.TYPE_WIFI));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                return false;
            }
        }

        /**
         * Same test as isConnectedWifi but for a mobile data connection.
         */
        @JavascriptInterface
        public boolean isConnectedMobile() {
            anybody("isConnectedMobile");
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) thisActivity.getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo resultado = connectivityManager.getActiveNetworkInfo();
                return ((resultado != null) && resultado.isConnected() && (resultado.getType() == ConnectivityManager.TYPE_MOBILE));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                return false;
            }
        }

        /**
         * Goes through openAppOrAssetThread because the WebView must be driven from the UI thread.
         */
        @JavascriptInterface
        public void home() {
            anybody("home");
            openAppOrAssetThread(0, "android.html", "");
        }

        /**
         * Allowed only while a project is open. The capture runs on the UI thread, and the page's
         * Android.screenshotCallback receives the id after takeScreenshot returns, whatever its
         * result.
         */
        @JavascriptInterface
        public void screenshot(final int aScreenshotId) {
            anybody("screenshot");

            // Checked on the calling thread before posting, using the app id current at call time.
            if (current_app_id >= 0) {
                showToast("You can only take screenshots of your projects");
                return;
            }

            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String result = takeScreenshot(current_app_id, aScreenshotId);
                            logd("screenshot", result);
                            mWebView.evaluateJavascript("Android.screenshotCallback(" + aScreenshotId + ")", null);
                        } catch (Exception e) {
                            loge("screenshot", e.getMessage(), true);
                        }
                    }
                });
            } catch (Exception e) {
                loge("screenshot", e.getMessage(), true);
            }
        }

        // assets API, including toast

        @JavascriptInterface
        public void toast(String aText) {
            // Needs the "toast" permission, which projects and asset pages pass in every case.
            if (!hasPermission("toast", "toast")) {
                return;
            }
            showToast(aText);
        }

        /**
         * Privileged pages get the constant "unused", others "".
         */
        @JavascriptInterface
        public String debug() {
            if (!asset("debug")) {
                return "";
            }
            return "unused";
        }


        /**
         * Reports the cached flag rather than asking the system again.
         */
        @JavascriptInterface
        public boolean hasPermissionWriteExternalStorage() {
            anybody("hasPermissionWriteExternalStorage");
            return permissionWriteExternalStorage;
        }

        /**
         * Shows a dialog listing items split on "|"; choosing one calls the page's
         * Android.menuCallback with the filtered text. Example: items "Open|Save" and a tap on
         * Save runs Android.menuCallback('Save').
         */
        @JavascriptInterface
        public void menu(final String title, final String items) {
            anybody("menu");
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);

                        builder.setTitle(title);
                        // E.g. "A|B|C" gives three dialog entries, and which is the index of the
                        // chosen one.
                        final String[] a = items.split("\\|");

                        builder.setItems(a, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item
                                logd("menu", "which=" + which + " param='" + escapeJsArgument(a[which]) + "'");
                                mWebView.evaluateJavascript("Android.menuCallback('" + escapeJsArgument(a[which]) + "')", null);
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            } catch (Exception e) {
                loge("menu", e.getMessage(), true);
            }
        }

        /**
         * Converts using the display density and truncates: 4dp at density 2.0 gives 8, at 2.625
         * gives 10 (10.5 cut down). On failure the dp value is returned unchanged.
         */
        @JavascriptInterface
        public int dpToPx(final float inDp) {
            anybody("dpToPx");
            try {
                return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, inDp, thisActivity.getResources().getDisplayMetrics());
            } catch (Exception e) {
                loge("dpToPx", e.getMessage(), false);
                return (int) inDp;
            }
        }

        /**
         * Width taken by the visible buttons: each visible one adds its width plus 4dp, and a
         * final 4dp is added when anything was counted. Example at density 2.0 with fab 112px wide
         * and fab2 hidden: 112+8 = 120, then 120+8 = 128; with both hidden it returns 0.
         */
        @JavascriptInterface
        public int actionWidth() {
            anybody("actionWidth");
            try {
                if (fab == null) {
                    logd("actionWidth", "fab is null");
                }

                int w = 0;

                // First button
                if (fab.getVisibility() == View.VISIBLE) {
                    try {
                        fab.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    } catch (Exception e) {
                        Log.w(TAG, "actionWidth: must be guessed: " + e.getMessage());
                    }
                    w = fab.getWidth() + dpToPx(4);
                }

                // Second button
                if (fab2.getVisibility() == View.VISIBLE) {
                    try {
                        fab2.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    } catch (Exception e) {
                        Log.w(TAG, "actionWidth: must be guessed: " + e.getMessage());
                    }
                    w += fab2.getWidth() + dpToPx(4);
                }

                return (w != 0) ? w + dpToPx(4) : 0;

            } catch (Exception e) {
                loge("actionWidth", "actionWidth failed: " + e.getMessage(), false);
                return 0;
            }
        }

        /**
         * Always 4dp above and below the main button's height, whether or not it is visible:
         * height 112px at density 2.0 gives 8+112+8 = 128.
         */
        @JavascriptInterface
        public int actionHeight() {
            anybody("actionHeight");
            try {
                int h = 0;

                // Both same height
                h = dpToPx(4) + fab.getHeight();
                h += dpToPx(4);

                return h;
            } catch (Exception e) {
                loge("actionHeight", e.getMessage(), false);
                return 0;
            }
        }

        /**
         * Needs the "fullscreen" permission. Entering sets the window's fullscreen flag and hides
         * both buttons; leaving shows fab, shows fab2 only when an asset menu exists, and clears
         * the flag. fullscreenIndicator lets onBackPressed leave fullscreen first.
         */
        @JavascriptInterface
        public void fullscreen(final boolean aFullScreen) {
            if (!hasPermission("fullscreen", "fullscreen")) {
                return;
            }
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    @SuppressLint("RestrictedApi")
                    public void run() {
                        if (aFullScreen) {
                            fullscreenIndicator = true;
                            thisActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            fab.hide();
                            fab2.hide();
                        } else {
                            fullscreenIndicator = false;
                            fab.show();
                            // fab2 comes back only if an asset page has filled its menu.
                            if (!assetMenuItems.isEmpty()) {  // only privileged pages can fill it
                                fab2.show();
                            }
                            thisActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                    }
                });
            } catch (Exception e) {
                loge("fullscreen", e.getMessage(), true);
            }
        }

        /**
         * Asset pages only; opens install.html#<id> for a positive id, a URL that onPageStarted
         * keeps privileged through its digits-only pattern.
         */
        @JavascriptInterface
        public void appDetail(int appId) {
            if (!asset("appDetail")) {
                return;
            }
            if (appId <= 0) {
                loge("appDetail", "Undefined app", true);
                return;
            }
            openAppOrAssetThread(0, "install.html", "#" + appId);
        }

        /**
         * True only when files_dir/app/<id> exists and is a folder; a plain file with that name
         * gives false.
         */
        @JavascriptInterface
        public boolean appExists(int appId) {
            if (!asset("appExists")) {
                return false;
            }
            try {
                logd("appExists", String.valueOf(appId));
                File folder = new File(files_dir, "app/" + appId);
                if (folder.exists() && folder.isDirectory()) {
                    logd("appExists", appId + " exists and is directory");
                    return true;
                } else {
                    logd("appExists", appId + " not exists or is file");
                    return false;
                }
            } catch (Exception e) {
                loge("appExists", e.getMessage(), true);
                return false;
            }
        }

        /**
         * Returns true if the folder already exists, false if a plain file blocks it, and
         * otherwise creates it; mkdir makes one level, so the apps root created in onCreate must
         * exist.
         */
        @JavascriptInterface
        public boolean appCreate(int appId) {
            if (!asset("appCreate")) {
                return false;
            }
            try {
                logd("appCreate", String.valueOf(appId));
                File folder = new File(files_dir, "app/" + appId);
                if (folder.exists() && folder.isDirectory()) {
                    return true;
                }
                // A plain file with the app's name blocks creation; it has to be removed first.
                if (folder.exists() && !folder.isDirectory()) {
                    return false;  // uninstall first
                }
                folder.mkdir();
                logd("appCreate", appId + " created");
                return true;
            } catch (Exception e) {
                loge("appCreate", e.getMessage(), true);
                return false;
            }
        }

        /**
         * Accepts a relative file path of letters, digits, underscore, hyphen and slash, followed
         * by one lowercase extension from the list, and returns it unchanged or "". "css/main.css"
         * passes, "a b.css" fails on the space, "a.b.js" fails because a dot may appear only
         * before the extension, and "img/Logo.PNG" fails on the uppercase extension.
         */
        @JavascriptInterface
        public String whitelistAppFileName(String filename) {
            anybody("whitelistAppFileName");
            try {
                // Relative segments are refused before the pattern, e.g. "x/../y.js" and
                // "x/./y.js".
                if (filename.contains("..") || filename.contains("/.") || filename.contains("./")) {
                    return "";
                }
                // {1,900} limits the part before the extension, so a whole name can reach 905
                // characters with a four-letter extension: 900 + 1 + 4.
                Pattern pattern = Pattern.compile("^[a-zA-Z0-9_\\-/]{1,900}\\.(html|js|css|png|jpg|gif|svg|txt|mp3|ogg|ttf|json|mp4|ogv)$");  // Cannot be dirname, it is file
                Matcher matcher = pattern.matcher(filename);
                if (matcher.matches()) {
                    if (matcher.group(0).equals(filename)) {
                        logd("whitelistAppFileName", "Valid filename1 '" + filename + "'");
                        return matcher.group(0);
                    }
                    loge("whitelistAppFileName", "Invalid filename2 '" + filename + "' group=" + matcher.group(0), false);
                    return "";
                } else {
                    loge("whitelistAppFileName", "Invalid filename3 '" + filename + "'", false);
                }
                return "";
            } catch (Exception e) {
                loge("whitelistAppFileName", e.getMessage(), true);
                return "";
            }
        }

        /**
         * Asset pages only; validates a folder path with the same characters as file names but no
         * dots, so "img/icons" passes and "img/v1.2" gives "". An empty path also gives "".
         */
        @JavascriptInterface  // NOT for file names!
        public String whitelistAppPath(String path) {
            if (!asset("whitelistAppPath")) {
                return "";
            }
            try {
                if (path.isEmpty()) {
                    return "";
                }
                if (path.contains("..") || path.contains("/.") || path.contains("./")) {
                    return "";
                }
                // No dot is allowed anywhere, so folder names like v1.2 are refused.
                Pattern pattern = Pattern.compile("^[a-zA-Z0-9_\\-/]{1,900}$");
                Matcher matcher = pattern.matcher(path);
                if (matcher.matches()) {
                    if (matcher.group(0).equals(path)) {
                        logd("whitelistAppPath", "Valid path1 '" + path + "'");
                        return matcher.group(0);
                    }
                    loge("whitelistAppPath", "Invalid path2 '" + path + "' group=" + matcher.group(0), false);
                    return "";
                } else {
                    loge("whitelistAppPath", "Invalid path3 '" + path + "'", false);
                }
                return "";
            } catch (Exception e) {
                loge("whitelistAppPath", e.getMessage(), true);
                return "";
            }
        }

        /**
         * Asset pages only; like whitelistAppPath but dots are allowed where the substring test
         * above permits them, and no extension is required, so "data/a.b.bin" passes while
         * "a/../b" is refused.
         */
        @JavascriptInterface
        public String whitelistAppPathFileName(String path) {
            if (!asset("whitelistAppPathFileName")) {
                return "";
            }
            try {
                if (path.isEmpty()) {
                    return "";
                }
                if (path.contains("..") || path.contains("/.") || path.contains("./")) {
                    return "";
                }
                // The dot joins the character set; there is no extension rule here.
                Pattern pattern = Pattern.compile("^[a-zA-Z0-9_\\-/\\.]{1,900}$");
                Matcher matcher = pattern.matcher(path);
                if (matcher.matches()) {
                    if (matcher.group(0).equals(path)) {
                        logd("whitelistAppPathFileName", "Valid path1 pfn '" + path + "'");
                        return matcher.group(0);
                    }
                    loge("whitelistAppPathFileName", "Invalid path2 pfn '" + path + "' group=" + matcher.group(0), false);
                    return "";
                } else {
                    loge("whitelistAppPathFileName", "Invalid path3 pfn '" + path + "'", false);
                }
                return "";
            } catch (Exception e) {
                loge("whitelistAppPathFileName", e.getMessage(), true);
                return "";
            }
        }

        /**
         * True when the whitelist hands back exactly the input.
         */
        @JavascriptInterface
        public boolean validAppFileName(String filename) {
            anybody("validAppFileName");
            try {
                String valid = whitelistAppFileName(filename);
                return (valid.equals(filename));
            } catch (Exception e) {
                loge("validAppFileName", e.getMessage(), true);
                return false;
            }
        }

        /**
         * Asset pages only. Needs an existing app folder and a valid name, then replaces the
         * file's contents with data in the default charset; subfolders are not created, so
         * "css/a.css" needs css/ to exist. spot grows by one digit per completed step, so a
         * failure while opening the file logs "spot=123".
         */
        @JavascriptInterface
        public boolean appWriteFile(int appId, String filename, String data) {
            if (!asset("appWriteFile")) {
                return false;
            }
            String spot = "1";  // records how far the write got, for the error log
            try {
                logd("appWriteFile", "app=" + appId + " fn=" + filename + " length=" + data.length());
                if (!appExists(appId)) {
                    return false;
                }
                if (!validAppFileName(filename)) {
                    return false;
                }

                spot += "2";

                // whitelistAppFileName returns the name unchanged here, because validAppFileName
                // has just passed.
                File file = new File(files_dir, "app/" + appId + "/" + whitelistAppFileName(filename));
                logd("appWriteFile", "path=" + file.getPath());

                spot += "3";

                FileWriter fw = new FileWriter(file);

                spot += "4";

                fw.append(data);

                spot += "5";

                fw.flush();

                spot += "6";

                fw.close();

                spot += "7";

                logd("appWriteFile", "done " + file.getAbsolutePath());
                return true;
            } catch (Exception e) {
                loge("appWriteFile", e.getMessage() + " spot=" + spot, true);
                return false;
            }
        }

        /**
         * Asset pages only; decodes even-length hex and writes the bytes, creating parent folders
         * first, so unlike appWriteFile it can write into new subfolders. "48690a" becomes 3
         * bytes.
         */
        @JavascriptInterface
        public boolean appWriteFileHex(int appId, String filename, String data) throws Exception {
            if (!asset("appWriteFileHex")) {
                return false;
            }
            try {
                if (!appExists(appId)) {
                    return false;
                }
                if (!validAppFileName(filename)) {
                    return false;
                }
                // Checked before the character test, so "abc" is refused for its odd length.
                if (data.length() % 2 != 0) {
                    loge("appWriteFileHex", "HEX data must have even length for " + filename, false);
                    return false;
                }
                // The pattern also accepts an empty string, so empty data writes an empty file.
                if (!data.matches("^[a-fA-F0-9]*$")) {
                    loge("appWriteFileHex", "Invalid HEX data " + data + "... for " + filename, false);
                    return false;
                }

                File file = new File(files_dir, "app/" + appId + "/" + whitelistAppFileName(filename));
                logd("appWriteFileHex", "file path=" + file.getPath());

                // mkdirs returns false when the folders already exist, which is why that branch
                // logs "parents not needed".
                if (file.getParentFile().mkdirs()) {
                    logd("appWriteFileHex", "parents created");
                } else {
                    logd("appWriteFileHex", "parents not needed");
                }
                byte[] bdata = hexStringToByteArray(data);
                FileOutputStream out = new FileOutputStream(file);
                out.write(bdata);
                out.close();
                logd("appWriteFileHex", "done " + file.getAbsolutePath());
                return true;
            } catch (Exception e) {
                loge("appWriteFileHex", e.getMessage(), true);
                return false;
            }
        }

        /**
         * Asset pages only. Splits the list on "|", keeps names found in validPermissions, stores
         * the kept set, and returns rejected names joined by "|": "http|camera|toast" stores
         * {http, toast} and returns "camera".
         */
        @JavascriptInterface
        public String appPermissions(int appId, String joinedPermissions) {
            if (!asset("appPermissions")) {
                return "FORBIDDEN";
            }
            try {
                // An empty list stores an empty set rather than removing the entry, so
                // hasPermission later finds a set and refuses with a toast instead of silently.
                if (joinedPermissions.isEmpty()) {
                    logd("appPermissions", "empty permissions " + appId + " permissions=" + joinedPermissions);
                    HashSet set = new HashSet();
                    permissions.edit().putStringSet(String.valueOf(appId), set).commit();
                    return "";
                }

                String[] perms = joinedPermissions.split("\\|");
                String bad = "";
                Set set = new HashSet<String>();
                for (int i = 0; i < perms.length; i++) {
                    // Duplicates collapse in the set, so "http|http" stores one entry.
                    if (validPermissions.contains(perms[i])) {
                        set.add(perms[i]);
                    } else {
                        loge("appPermissions", "invalid permission " + perms[i], true);
                        bad += (bad.isEmpty() ? "" : "|") + perms[i];
                    }
                }

                logd("appPermissions", "app=" + appId + " permissions=" + joinedPermissions + " bad=" + bad);

                // save permissions
                permissions.edit().putStringSet(String.valueOf(appId), set).commit();
                return bad;
            } catch (Exception e) {
                loge("appPermissions", e.getMessage(), true);
                return "";
            }
        }

        /**
         * Codes: -1 when called outside an asset page, -2 when no version is stored, -3 on error.
         */
        @JavascriptInterface
        public int appVersion(int appId) {
            if (!asset("appVersion")) {
                return -1;
            }
            try {
                return installedVersions.getInt(String.valueOf(appId), -2);  // "no version yet"
            } catch (Exception e) {
                loge("appVersion", e.getMessage(), true);
                return -3;
            }
        }

        /**
         * Writes name and version under the same id key; the id's sign decides whether it appears
         * under installed apps or projects.
         */
        @JavascriptInterface
        public boolean appRegister(int aCurrentId, String name, int aVersion) {
            if (!asset("appRegister")) {
                return false;
            }
            try {
                installedApps.edit().putString(String.valueOf(aCurrentId), name).commit();
                installedVersions.edit().putInt(String.valueOf(aCurrentId), aVersion).commit();
                logd("appRegister", "registered app=" + aCurrentId + " name=" + name + " version=" + aVersion);
                return true;
            } catch (Exception e) {
                loge("appRegister", e.getMessage(), true);
                return false;
            }
        }

        /**
         * Negative ids only; changes just the display name in installedApps, not any file in the
         * project.
         */
        @JavascriptInterface
        public boolean appRenameProject(int aCurrentId, String newName) {
            if (!asset("appRenameProject")) {
                return false;
            }
            if (aCurrentId >= 0) {
                loge("appRenameProject", "Only projects can be renamed!", true);
                return false;
            }
            try {
                logd("appRenameProject", "app=" + aCurrentId + " name=" + newName);
                installedApps.edit().putString(String.valueOf(aCurrentId), newName).commit();
                showToast("Project renamed to " + newName);
                return true;
            } catch (Exception e) {
                loge("appRenameProject", e.getMessage(), true);
                return false;
            }
        }

        /**
         * Takes the lowest id among installedApps and 0, then subtracts one: ids {5, -1, -4} give
         * -5, and no projects give -1. Returns 0 outside asset pages or on a non-numeric key.
         */
        @JavascriptInterface
        public int appNewProjectId() {  // Return first negative application ID available
            if (!asset("appNewProjectId")) {
                return 0;
            }
            try {
                int t = 0;
                Map<String, ?> allEntries = installedApps.getAll();
                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                    int id = Integer.valueOf(entry.getKey());
                    if (id < t) {
                        t = id;
                    }
                }
                // The result is below every registered id, so it cannot collide with one; gaps
                // such as -2 and -3 in the example stay unused.
                t -= 1;
                logd("appNewProjectId", "New project id will be " + t);
                return t;
            } catch (NumberFormatException e) {
                loge("appNewProjectId", e.getMessage(), true);
                return 0;
            }
        }

        /**
         * Deletes the folder and removes the id from installedApps, installedVersions and
         * permissions.
         */
        @JavascriptInterface
        public boolean appUninstall(int appId) {
            if (!asset("appUninstall")) {
                return false;
            }
            try {
                File file = new File(files_dir, "app/" + appId);
                // Processing continues after this log, so the registry entries are removed even
                // when the folder is missing.
                if (!file.isDirectory()) {
                    loge("appUninstall", "Not a directory", true);
                }
                deleteRecursive(file);
                installedApps.edit().remove(String.valueOf(appId)).commit();
                installedVersions.edit().remove(String.valueOf(appId)).commit();
                permissions.edit().remove(String.valueOf(appId)).commit();
                return true;
            } catch (Exception e) {
                loge("appUninstall", e.getMessage(), true);
                return false;
            }
        }

        /**
         * Asset pages only. Takes a fresh project id, copies the source folder into it, replaces
         * manifest.json with a minimal one naming "Fork of <name>", and registers it with version
         * 0. Returns the new id, or 0 on a refusal or error.
         */
        @JavascriptInterface
        public int appFork(int sourceId, String app_name) {
            if (!asset("appFork")) {
                return 0;
            }
            try {
                if (sourceId == 0) {
                    loge("appFork", "Undefined source app", true);
                    return 0;
                }

                if (!appExists(sourceId)) {
                    loge("appFork", "You can only fork installed apps!", true);
                    return 0;
                }

                if (app_name.isEmpty()) {
                    loge("appFork", "Undefined fork name", true);
                    return 0;
                }

                // Computed from the registry before copying; the new id is registered only at the
                // end.
                int t = appNewProjectId();

                logd("appFork", "Fork id will be " + t);

                File sourceDir = new File(files_dir, "app/" + sourceId);
                File destinationDir = new File(files_dir, "app/" + t);

                // Copying is what creates the destination folder, through copyFile's mkdirs;
                // appWriteFile below needs that folder to exist.
                copyRecursive(sourceDir, destinationDir, sourceDir);

                logd("appFork", "Writing new manifest");

                // JSONObject.quote escapes and quotes the name, e.g. Demo yields "name": "Fork of
                // Demo" inside the braces.
                appWriteFile(t, "manifest.json", "{\n" +
                        "    \"name\": " + JSONObject.quote("Fork of " + app_name) + " }");

                logd("appFork", "Writing new manifest done");

                appRegister(t, "Fork of " + app_name, 0);

                return t;
            } catch (Exception e) {
                loge("appFork", e.getMessage(), true);
                return 0;
            }
        }

        /**
         * Asset pages only; returns true as soon as the open is posted, before the app has loaded.
         */
        @JavascriptInterface
        public boolean appOpenFromInstall(final int aAppId) {
            if (!asset("appOpenFromInstall")) {
                return false;
            }
            if (aAppId == 0) {
                loge("appOpenFromInstall", "Undefined app", false);
                return false;
            }
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            openAppOrAsset(aAppId, "", "");
                        } catch (Exception e) {
                            loge("appOpenFromInstall", e.getMessage(), true);
                        }
                    }
                });
            } catch (Exception e) {
                loge("appOpenFromInstall", e.getMessage(), true);
            }
            // true is returned even if the posted open later fails.
            return true;
        }

        /**
         * Called by the editor page to report unsaved changes; non-privileged calls return without
         * any log or toast, unlike the asset() guard.
         */
        @JavascriptInterface
        public void editorChanged(boolean changed) {
            if (!privileged) {
                return;  // silent for non-privileged
            }
            save_on_back_indicator = changed;
        }

        /**
         * Resumes the navigation that openAppOrAsset deferred while the editor had changes; before
         * any deferral the stored values are 0 and "", which open nothing.
         */
        @JavascriptInterface
        public void editorChangedExit() {
            if (!asset("editorChangedExit")) {
                return;
            }
            openAppOrAssetThread(save_on_back_continue_app_id, save_on_back_continue_asset_page, save_on_back_continue_asset_param);
        }

        /**
         * Asset pages only; null signals a refusal, while file text comes through
         * fileInternalRead.
         */
        @JavascriptInterface
        public String editorRead(int appId, String filename) {
            if (!asset("editorRead")) {
                return null;
            }
            logd("editorRead", "app=" + appId + " fn=" + filename);
            try {
                if (appId == 0) {
                    loge("editorRead", "Undefined app", true);
                    return null;
                }

                if (!appExists(appId)) {
                    loge("editorRead", "No such app " + appId, true);
                    return null;
                }

                if (!validAppFileName(filename)) {
                    loge("editorRead", "Invalid file name " + filename, false);
                    return null;
                }

                File file = new File(files_dir, "app/" + appId + "/" + whitelistAppFileName(filename));
                logd("editorRead", "file path=" + file.getPath());

                // fileInternalRead gives "" for an empty or missing file, so callers see "" rather
                // than null in that case.
                return fileInternalRead(file.getAbsolutePath());

            } catch (Exception e) {
                loge("editorRead", e.getMessage(), true);
                return null;
            }
        }

        /**
         * Open to every page but tied to current_app_id, so a page reads only from the app
         * currently open; that id must also be registered in installedApps. Returns null on
         * refusal.
         */
        @JavascriptInterface
        public String appFile(String filename) {
            anybody("appFile");
            try {
                logd("appFile", "app=" + current_app_id + " fn=" + filename);
                if (current_app_id == 0) {
                    loge("appFile", "Undefined current_app_id", true);
                    return null;
                }

                // The check uses the installedApps registry rather than the folder, unlike
                // editorRead.
                if (!installedApps.contains(String.valueOf(current_app_id))) {  // for current app id, the app must be installed.
                    loge("appFile", "No such app " + current_app_id, true);
                    return null;
                }

                if (!validAppFileName(filename)) {
                    loge("appFile", "Invalid file name " + filename, false);
                    return null;
                }

                File file = new File(files_dir, "app/" + current_app_id + "/" + whitelistAppFileName(filename));
                logd("appFile", "file path=" + file.getPath());

                return fileInternalRead(file.getAbsolutePath());

            } catch (Exception e) {
                loge("appFile", e.getMessage(), true);
                return null;
            }
        }

        /**
         * Asset pages only; a failed read gives "" through fileAssetRead.
         */
        @JavascriptInterface
        public String editorAutocompleteDefault() {  // assets/autocomplete.json joined to string
            if (!asset("editorAutocompleteDefault")) {
                return "";
            }
            try {
                return fileAssetRead("autocomplete.json");
            } catch (Exception e) {
                loge("editorAutocompleteDefault", e.getMessage(), true);
                return "";
            }
        }

        /**
         * Asset pages only; any asset path is read as text, and failures give "".
         */
        @JavascriptInterface
        public String assetFile(String filename) {
            if (!asset("assetFile")) {
                return "";
            }
            try {
                return fileAssetRead(filename);
            } catch (Exception e) {
                loge("assetFile", e.getMessage(), true);
                return "";
            }
        }

        /**
         * Asset pages only; uppercase hex, two characters per byte, or "" on failure.
         */
        @JavascriptInterface
        public String assetFileHex(String filename) {
            if (!asset("assetFileHex")) {
                return "";
            }
            try {
                byte[] bytes = fileAssetReadBytes(filename);
                return byteArrayToHexString(bytes);
            } catch (Exception e) {
                loge("assetFileHex", e.getMessage(), true);
                return "";
            }
        }

        /**
         * Asset pages only; false both for refusals and for a file that does not exist.
         */
        @JavascriptInterface
        public boolean editorFileExists(int appId, String filename) {
            if (!asset("editorFileExists")) {
                return false;
            }
            try {
                logd("editorFileExists", "app=" + appId + " fn=" + filename);

                if (appId == 0) {
                    loge("editorFileExists", "Undefined app", true);
                    return false;
                }

                if (!appExists(appId)) {
                    loge("editorFileExists", "No such app " + appId, true);
                    return false;
                }

                if (!validAppFileName(filename)) {
                    loge("editorFileExists", "Invalid file name " + filename, false);
                    return false;
                }

                return (new File(files_dir, "app/" + appId + "/" + whitelistAppFileName(filename))).exists();
            } catch (Exception e) {
                loge("editorFileExists", e.getMessage(), true);
                return false;
            }
        }

        /**
         * Uses whitelistAppPathFileName, so files without a listed extension, such as data/a.bin,
         * can be read; an unreadable file gives "".
         */
        @JavascriptInterface
        public String editorReadHex(int appId, String filename) {  // main difference to editorRead - HEX code!
            if (!asset("editorReadHex")) {
                return null;
            }
            try {
                logd("editorReadHex", "app=" + appId + " pfn=" + filename);
                if (appId == 0) {
                    loge("editorReadHex", "undefined current_app_id", false);
                    return null;
                }
                if (!appExists(appId)) {
                    loge("editorReadHex", "no such app " + appId, false);
                    return null;
                }

                // Accepted only when the whitelist returns the name unchanged.
                String safePathFn = whitelistAppPathFileName(filename);

                if (!safePathFn.equals(filename)) {
                    loge("editorReadHex", "invalid path file name " + filename, false);
                    return null;
                }

                File file = new File(files_dir, "app/" + appId + "/" + safePathFn);
                logd("editorReadHex", "file path=" + file.getPath());

                byte[] bytes = fileInternalReadBytes(file.getPath());
                return byteArrayToHexString(bytes);

            } catch (Exception e) {
                loge("editorReadHex", e.getMessage(), true);
                return null;
            }
        }

        /**
         * Repeats appWriteFile's checks so refusals are logged under this name, then delegates the
         * write; the File built here only feeds the log line.
         */
        @JavascriptInterface
        public boolean editorWrite(int appId, String filename, String data) {
            if (!asset("editorWrite")) {
                return false;
            }
            try {
                logd("editorWrite", " app=" + appId + " fn=" + filename);

                if (appId == 0) {
                    loge("editorWrite", "Undefined app", false);
                    return false;
                }

                if (!appExists(appId)) {
                    loge("editorWrite", "No such app " + appId, false);
                    return false;
                }

                if (!validAppFileName(filename)) {
                    loge("editorWrite", "Invalid file name " + filename, false);
                    return false;
                }

                File file = new File(files_dir, "app/" + appId + "/" + whitelistAppFileName(filename));
                logd("editorWrite", "file path=" + file.getPath());

                // appWriteFile applies the asset guard and the same conditions again before
                // writing.
                return appWriteFile(appId, filename, data);
            } catch (Exception e) {
                loge("editorWrite", e.getMessage(), true);
                return false;
            }
        }

        /**
         * Asset pages only; one line per entry as name|dir|size or name|file|size, e.g.
         * "index.html|file|512". An empty path becomes "" and lists the app root; a missing folder
         * gives "".
         */
        @JavascriptInterface
        public String dir(int appId, String path) {
            if (!asset("dir")) {
                return "";
            }
            try {
                if (appId == 0) {
                    loge("dir", "Undefined app", false);
                    return "";
                }
                logd("dir", "app=" + appId + " path=" + path);

                // Example: app -3 with path "img" lists files_dir/app/-3/img.
                File file = new File(files_dir, "app/" + appId + "/" + whitelistAppPath(path));
                File[] files = file.listFiles();

                if (files == null) {
                    return "";
                }

                String result = "";
                for (File f : files) {
                    // Size is File.length, whose value for folders depends on the filesystem.
                    result += ((!result.isEmpty()) ? "\n" : "") + f.getName() + "|" + ((f.isDirectory()) ? "dir" : "file") + "|" + ((f != null) ? f.length() : 0);
                }
                return result;
            } catch (Exception e) {
                loge("dir", e.getMessage(), true);
                return "";
            }
        }

        /**
         * Asset pages only. Stores the pipe-separated items for showPopup2 and shows fab2 when
         * they are non-empty; passing "" hides it.
         */
        @JavascriptInterface
        public void assetMenu(final String aItems) {
            if (!asset("assetMenu")) {
                return;
            }
            try {
                logd("assetMenu", "app=" + current_app_id + " items=" + aItems);
                assetMenuItems = aItems;
                runOnUiThread(new Runnable() {
                    @SuppressLint("RestrictedApi")
                    @Override
                    public void run() {
                        try {
                            if (aItems.isEmpty()) {
                                fab2.hide();
                                logd("assetMenu", "fab2 gone");
                            } else {
                                fab2.show();
                                logd("assetMenu", "fab2 visible");
                            }
                        } catch (Exception e) {
                            loge("assetMenu", e.getMessage(), true);
                        }
                    }
                });
            } catch (Exception e) {
                loge("assetMenu", e.getMessage(), true);
            }
        }

        // file manager

        @JavascriptInterface
        public void fileManager(int appId) {
            // Opens files.html#<id>, which onPageStarted keeps privileged through its prefix rule.
            if (!asset("fileManager")) {
                return;
            }
            logd("fileManager", "app=" + appId);
            openAppOrAssetThread(0, "files.html", "#" + appId);
        }

        /**
         * Absolute path of the folder holding all app folders, ending in a slash.
         */
        @JavascriptInterface
        public String fileManagerAppRoot() {
            if (!asset("fileManagerAppRoot")) {
                return "";
            }
            return files_dir + "/" + "app/";
        }

        /**
         * One "id|name" line per project in the map's iteration order, e.g. "-1|Demo\n-2|Test";
         * installed apps are skipped.
         */
        @JavascriptInterface
        public String fileManagerProjectList() {
            if (!asset("fileManagerProjectList")) {
                return "";
            }
            try {
                String result = "";
                Map<String, ?> allEntries = installedApps.getAll();
                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                    int appId = Integer.valueOf(entry.getKey());
                    String appName = entry.getValue().toString();
                    if (appId < 0) {
                        result += (!result.isEmpty() ? "\n" : "") + appId + "|" + appName;
                    }
                }
                return result;

            } catch (NumberFormatException e) {
                loge("fileManagerProjectList", e.getMessage(), true);
                return "";
            }
        }

        /**
         * Value persisted by fileManagerRememberCurrentApp, also used by the main menu's file
         * manager entry.
         */
        @JavascriptInterface
        public int fileManagerGetCurrentApp() {
            if (!asset("fileManagerGetCurrentApp")) {
                return 0;
            }
            return current_app_file_manager_id;
        }

        /**
         * Stored in memory and in config, so the choice survives a restart.
         */
        @JavascriptInterface
        public void fileManagerRememberCurrentApp(int aFileManagerId) {
            if (!asset("fileManagerRememberCurrentApp")) {
                return;
            }
            try {
                current_app_file_manager_id = aFileManagerId;
                config.edit().putInt("current_app_file_manager_id", current_app_file_manager_id).commit();
            } catch (Exception e) {
                loge("fileManagerRememberCurrentApp", e.getMessage(), true);
            }
        }

        /**
         * Only projects open in the editor, with the hash "#<id>|<path>" such as "#-3|css/a.css";
         * the return value is "" in every case.
         */
        @JavascriptInterface
        public String fileManagerOpenInEditor(int appId, String path) {
            if (!asset("fileManagerOpenInEditor")) {
                return "";
            }
            logd("fileManagerOpenInEditor", "app=" + appId + " path=" + path);
            if (appId < 0) {
                openAppOrAssetThread(0, "editor.html", "#" + appId + "|" + path);
            } else {
                loge("fileManagerOpenInEditor", "Only project can be edited", true);
            }
            return "";
        }

        /**
         * Opens publish.html#<id> for any non-zero id.
         */
        @JavascriptInterface
        public void fileManagerPublish(int appId) {
            if (!asset("fileManagerPublish")) {
                return;
            }
            logd("fileManagerPublish", "app=" + appId);
            if (appId == 0) {
                loge("fileManagerPublish", "Undefined app", false);
                return;
            }
            openAppOrAssetThread(0, "publish.html", "#" + appId);
        }

        /**
         * Switches the picker to byte mode and passes extension to it as the MIME filter. The
         * bytes arrive through onActivityResult and the page's dataCallback, after which the page
         * calls fileManagerAddFileSaveBytes.
         */
        @JavascriptInterface
        public void fileManagerAddFile(String extension) {  // opens the Android file picker
            if (!asset("fileManagerAddFile")) {
                return;
            }
            try {
                readBytes = true;
                chooseFile(extension);
            } catch (Exception e) {
                loge("fileManagerAddFile", e.getMessage(), true);
            }
        }

        /**
         * Asset pages only. Without the storage grant it asks for it and returns false, so the
         * page has to call again after permissionCallback. The project file is copied to the
         * public Downloads folder under a sanitised name, e.g. "my file?.txt" becomes
         * "my_file_.txt".
         */
        @JavascriptInterface
        public boolean fileManagerDownloadFile(int appId, String filename, String expectedDownloadFilename) {
            if (!asset("fileManagerDownloadFile")) {
                return false;
            }
            try {
                logd("fileManagerDownloadFile", "app=" + appId + " path=" + filename);
                // Returns false right after asking; the dialog's outcome arrives through
                // onRequestPermissionsResult.
                if (!hasPermissionWriteExternalStorage()) {
                    askPermissionWriteExternalStorage();
                    return false;
                }
                if (appId >= 0) {
                    loge("fileManagerDownloadFile", "Undefined project", true);
                    return false;  // Only defined for projects!
                }
                if (!validAppFileName(filename)) {
                    loge("fileManagerDownloadFile", "Invalid filename " + filename, true);
                    return false;
                }

                // A missing source file reads as an empty array, so an empty download is written.
                byte[] bytes = fileInternalReadBytes(files_dir + "/app/" + appId + "/" + filename);
                // Sanitised separately because this name comes from the page and ends up outside
                // the app folder.
                String cleanDownloadName = whitelistDownloadFilename(expectedDownloadFilename);

                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + cleanDownloadName);
                FileOutputStream o = new FileOutputStream(file);
                o.write(bytes);
                o.close();
                return true;

            } catch (Exception e) {
                loge("fileManagerDownloadFile", e.getMessage() + " B", true);
                return false;
            }
        }

        /**
         * Asset pages and projects only; the target path goes through whitelistAppPathFileName and
         * an existing file is replaced. The stage number in error logs shows how far it got: 2
         * after the path was built, 3 after opening, 4 after writing.
         */
        @JavascriptInterface
        public boolean fileManagerAddFileSaveBytes(int appId, String filename) {  // saves the bytes last read by the file picker
            if (!asset("fileManagerAddFileSaveBytes")) {
                return false;
            }
            int spot = 1;
            try {
                logd("fileManagerAddFileSaveBytes", "app=" + appId + " path=" + filename);

                if (appId >= 0) {
                    loge("fileManagerAddFileSaveBytes", "Undefined project", false);
                    return false;  // Only defined for projects!
                }
                File file = new File(files_dir, "app/" + appId + "/" + whitelistAppPathFileName(filename));
                spot++;  // spot = 2;
                FileOutputStream out = new FileOutputStream(file);
                spot++;  // spot = 3;
                try {
                    out.write(bytes);
                    spot++;  // spot = 4
                    out.close();
                    return true;
                } catch (Exception e) {
                    loge("fileManagerAddFileSaveBytes", e.getMessage() + " A stage=" + spot, true);
                    out.close();
                    return false;
                }

            } catch (Exception e) {
                loge("fileManagerAddFileSaveBytes", e.getMessage() + " B stage=" + spot, true);
                return false;
            }
        }

        /**
         * Asset pages only; both paths must pass whitelistAppPathFileName unchanged, and the
         * result is File.renameTo's success flag.
         */
        @JavascriptInterface
        public boolean fileManagerRename(int appId, String oldPath, String newPath) {
            if (!asset("fileManagerRename")) {
                return false;
            }
            try {
                logd("fileManagerRename", "app=" + appId + " old=" + oldPath + " new=" + newPath);

                if (appId == 0) {
                    loge("fileManagerRename", "Undefined app", false);
                    return false;
                }

                String old = whitelistAppPathFileName(oldPath);
                if (!old.equals(oldPath)) {
                    loge("fileManagerRename", "Invalid old path " + old, true);
                    return false;
                }

                String neew = whitelistAppPathFileName(newPath);
                if (!neew.equals(newPath)) {
                    loge("fileManagerRename", "Invalid new path " + neew, true);
                    return false;
                }

                File oldFile = new File(files_dir, "app/" + appId + "/" + old);
                File newFile = new File(files_dir, "app/" + appId + "/" + neew);

                // The new path may name another existing folder of the same app, which moves the
                // file there.
                return oldFile.renameTo(newFile);
            } catch (Exception e) {
                loge("fileManagerRename", e.getMessage(), true);
                return false;
            }
        }

        /**
         * Asset pages only; copies a single file in 1 KB chunks, refusing identical paths, a
         * folder source and an existing destination.
         */
        @JavascriptInterface
        public boolean fileManagerCopy(int appId, String src, String dst) {
            if (!asset("fileManagerCopy")) {
                return false;
            }
            try {
                logd("fileManagerCopy", "app=" + appId + " src=" + src + " dst=" + dst);

                if (appId == 0) {
                    loge("fileManagerCopy", "Undefined app", false);
                    return false;
                }

                String old = whitelistAppPathFileName(src);
                if (!old.equals(src)) {
                    loge("fileManagerCopy", "Invalid source path " + old, true);
                    return false;
                }

                String neew = whitelistAppPathFileName(dst);
                if (!neew.equals(dst)) {
                    loge("fileManagerCopy", "Invalid destination path " + neew, true);
                    return false;
                }

                // Equal paths are refused because opening the destination for writing would
                // truncate the source first.
                if (old.equals(neew)) {
                    loge("fileManagerCopy", "Paths cannot be the same", true);
                    return false;
                }

                File f1 = new File(files_dir, "app/" + appId + "/" + old);
                File f2 = new File(files_dir, "app/" + appId + "/" + neew);
                if (f1.isDirectory()) {
                    loge("fileManagerCopy", "Copying directories not yet supported", true);
                    return false;
                }
                // An existing destination is refused, so a copy never overwrites a file.
                if (f2.exists()) {
                    loge("fileManagerCopy", "Destination file already exists: " + neew, true);
                    return false;
                }

                InputStream in = new FileInputStream(f1);
                OutputStream out = new FileOutputStream(f2);

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
                return true;
            } catch (Exception e) {
                loge("fileManagerCopy", e.getMessage(), true);
                return false;
            }
        }

        /**
         * Asset pages only; File.delete removes a file or an empty folder, and the method returns
         * true once the delete has been attempted.
         */
        @JavascriptInterface
        public boolean fileManagerDelete(int appId, String filename) {
            if (!asset("fileManagerDelete")) {
                return false;
            }
            try {
                loge("fileManagerDelete", "app=" + appId + " path=" + filename, false);

                if (appId == 0) {
                    loge("fileManagerDelete", "Undefined app", false);
                    return false;
                }

                String safePathFileName = whitelistAppPathFileName(filename);
                if (!safePathFileName.equals(filename)) {
                    loge("fileManagerDelete", "invalid path " + safePathFileName + " != " + filename, false);
                    return false;
                }

                File file = new File(files_dir, "app/" + appId + "/" + safePathFileName);
                file.delete();
                return true;
            } catch (Exception e) {
                loge("fileManagerDelete", e.getMessage(), true);
                return false;
            }
        }

        /**
         * Asset pages only; writes data as text, and parent folders are not created.
         */
        @JavascriptInterface
        public boolean fileManagerNewFile(int appId, String filename, String data) {
            if (!asset("fileManagerNewFile")) {
                return false;
            }
            try {
                logd("fileManagerNewFile", "app=" + appId + " path=" + filename);

                if (appId == 0) {
                    loge("fileManagerNewFile", "Undefined app", false);
                    return false;
                }

                String safePathFileName = whitelistAppPathFileName(filename);
                if (!safePathFileName.equals(filename)) {
                    loge("fileManagerNewFile", "Invalid path " + safePathFileName + " != " + filename, true);
                    return false;
                }

                File file = new File(files_dir, "app/" + appId + "/" + safePathFileName);
                // FileWriter truncates an existing file, so a same-named file is replaced.
                FileWriter fw = new FileWriter(file);
                fw.append(data);
                fw.flush();
                fw.close();
                return true;
            } catch (Exception e) {
                loge("fileManagerNewFile", e.getMessage(), true);
                return false;
            }
        }

        /**
         * Asset pages only; applies the dot-free folder rule and creates one level.
         */
        @JavascriptInterface
        public boolean fileManagerNewFolder(int appId, String filename) {
            if (!asset("fileManagerNewFolder")) {
                return false;
            }
            try {
                logd("fileManagerNewFolder", "app=" + appId + " path=" + filename);

                if (appId == 0) {
                    loge("fileManagerNewFolder", "Undefined app", false);
                    return false;
                }

                String safePathFileName = whitelistAppPath(filename);
                if (!safePathFileName.equals(filename)) {
                    loge("fileManagerNewFolder", "Invalid path " + safePathFileName + " != " + filename, true);
                    return false;
                }

                File file = new File(files_dir, "app/" + appId + "/" + safePathFileName);
                logd("fileManagerNewFolder", "absolute path: " + file.getAbsolutePath());
                // mkdir returns false if the folder already exists or its parent is missing.
                if (file.mkdir()) {
                    return true;
                }
            } catch (Exception e) {
                loge("fileManagerNewFolder", e.getMessage(), true);
            }
            return false;
        }

        /**
         * Opens the app itself rather than an asset page about it.
         */
        @JavascriptInterface
        public void fileManagerRunThisApp(int appId) {
            if (!asset("fileManagerRunThisApp")) {
                return;
            }
            logd("fileManagerRunThisApp", "app=" + appId);
            openAppOrAssetThread(appId, "", "");
        }

        /**
         * Needs the "browser" permission; only URLs starting with http: or https: are handed to
         * another app through ACTION_VIEW, and anything else returns false.
         */
        @JavascriptInterface
        public boolean browser(String url) {
            if (!hasPermission("browser", "browser")) {
                return false;
            }
            try {
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    logd("browser", "Opening browser " + url);
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    return true;
                }
            } catch (Exception e) {
                loge("browser", e.getMessage(), true);
            }
            return false;
        }

        /**
         * Names in the assets lib folder joined by "|", leaving out linter and jsdifflib; "" on
         * failure.
         */
        @JavascriptInterface
        public String libs() {
            anybody("libs");
            logd("libs", "libs");
            String result = "";
            try {
                String filenames[] = thisActivity.getAssets().list("lib");
                if (filenames != null) {
                    for (int i = 0; i < filenames.length; i++) {
                        if (!filenames[i].equals("linter") && !filenames[i].equals("jsdifflib")) {  // folders, not libraries
                            result += ((!result.isEmpty()) ? "|" : "") + filenames[i];
                        }
                    }
                }
            } catch (Exception e) {
                loge("libs", e.getMessage(), true);
            }
            return result;
        }

        // default storage api

        @JavascriptInterface
        public boolean systemStorageSetItem(String key, String value) {
            // The storage methods need the "storage" permission and work on the preferences file
            // bound to the current app in openAppOrAsset; with no app open they refuse. commit
            // writes synchronously and its success is returned.
            if (!hasPermission("systemStorageSetItem", "storage")) {
                return false;
            }
            try {
                if (current_app_id == 0) {
                    loge("systemStorageSetItem", "undefined app", true);
                    return false;
                }
                return storage.edit().putString(key, value).commit();
            } catch (Exception e) {
                loge("systemStorageSetItem", e.getMessage(), true);
                return false;
            }
        }

        /**
         * A missing key reads as "".
         */
        @JavascriptInterface
        public String systemStorageGetItem(String key) {
            if (!hasPermission("systemStorageGetItem", "storage")) {
                return "";
            }
            try {
                if (current_app_id == 0) {
                    loge("systemStorageGetItem", "undefined app", true);
                    return "";
                }
                return storage.getString(key, "");
            } catch (Exception e) {
                loge("systemStorageGetItem", e.getMessage(), true);
                return "";
            }
        }

        @JavascriptInterface
        public boolean systemStorageRemoveItem(String key) {
            if (!hasPermission("systemStorageRemoveItem", "storage")) {
                return false;
            }
            try {
                if (current_app_id == 0) {
                    loge("systemStorageRemoveItem", "undefined app", true);
                    return false;
                }
                return storage.edit().remove(key).commit();
            } catch (Exception e) {
                loge("systemStorageRemoveItem", e.getMessage(), true);
                return false;
            }
        }

        /**
         * Keys joined by newlines; values are not included.
         */
        @JavascriptInterface
        public String systemStorageKeys() {
            if (!hasPermission("systemStorageKeys", "storage")) {
                return "";
            }
            try {
                if (current_app_id == 0) {
                    loge("systemStorageKeys", "undefined app", true);
                    return "";
                }
                String result = "";
                Map<String, ?> allEntries = storage.getAll();
                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                    result += (!result.isEmpty() ? "\n" : "") + entry.getKey();
                }
                return result;
            } catch (Exception e) {
                loge("systemStorageKeys", e.getMessage(), true);
                return "";
            }
        }

        /**
         * Removes every key of the current app's storage file and no other.
         */
        @JavascriptInterface
        public boolean systemStorageClear() {
            if (!hasPermission("systemStorageClear", "storage")) {
                return false;
            }
            try {
                if (current_app_id == 0) {
                    loge("systemStorageClear", "undefined app", true);
                    return false;
                }
                return storage.edit().clear().commit();
            } catch (Exception e) {
                loge("systemStorageClear", e.getMessage(), true);
                return false;
            }
        }

        /**
         * Constant build label, open to every page.
         */
        @JavascriptInterface
        public String getBuild() {
            anybody("getBuild");
            return "2018-11-11T10:59:13 build 1";
        }


        /**
         * Asset pages only; stores the value that getBack returns.
         */
        @JavascriptInterface
        public void setBack(String inApplicationPageTheUserShouldBeBroughtToWhenHeIsHittingBackButton) {
            if (!asset("setBack")) {
                return;
            }
            back = inApplicationPageTheUserShouldBeBroughtToWhenHeIsHittingBackButton;
        }

        @JavascriptInterface
        public String getBack() {
            if (!asset("getBack")) {
                return "";
            }
            return back;
        }

        /**
         * Open to every page, so it can pass a string between pages until the next app opens.
         */
        @JavascriptInterface
        public void setShared(String shared) {
            anybody("setShared");
            this.shared = shared;
        }

        @JavascriptInterface
        public String getShared() {
            anybody("getShared");
            return shared;
        }

        /**
         * onActivityResult overwrites it after each pick.
         */
        @JavascriptInterface
        public void setData(String data) {  // used to transfer data from 'choose file' dialog
            anybody("setData");
            this.data = data;
        }

        @JavascriptInterface
        public String getData() {
            anybody("getData");
            return data;
        }

        /**
         * The byte-mode getters are limited to asset pages and report the last pick.
         */
        @JavascriptInterface
        public String getBytesMimeType() {
            if (!asset("getBytesMimeType")) {
                return "";
            }
            return bytesMimeType;
        }

        @JavascriptInterface
        public String getBytesFileName() {
            if (!asset("getBytesFileName")) {
                return "";
            }
            return bytesFileName;
        }

        @JavascriptInterface
        public Boolean getReadBytes() {
            if (!asset("getReadBytes")) {
                return false;
            }
            return readBytes;
        }

        /**
         * Asset pages only; selects byte or text mode for the next pick.
         */
        @JavascriptInterface
        public void setReadBytes(boolean aValue) {
            if (!asset("setReadBytes")) {
                return;
            }
            if (aValue) {
                readBytes = true;
            } else {
                readBytes = false;
            }
        }

        /**
         * Asset pages only; an empty argument means this app's own package. A market: link opens
         * the store app, and if no activity handles it the same details page is opened as a web
         * URL.
         */
        @JavascriptInterface
        public void internalPlayStore(final String app) {

            if (!asset("internalPlayStore")) {
                return;
            }

            try {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String packageName;
                            if (!app.isEmpty()) {
                                packageName = app;
                            } else {
                                packageName = getPackageName();
                            }

                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                            }
                        } catch (Exception e) {
                            loge("internalPlayStore", e.getMessage(), true);
                        }
                    }
                });
            } catch (Exception e) {
                loge("internalPlayStore", e.getMessage(), true);
            }
        }

        /**
         * Open to every page; the new page still goes through onPageStarted, which recomputes
         * privilege from its URL, and through shouldInterceptRequest.
         */
        @JavascriptInterface
        public void loadUrl(final String url) {
            anybody("loadUrl");
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mWebView.loadUrl(url);
                        } catch (Exception e) {
                            loge("loadUrl", e.getMessage(), true);
                        }

                    }
                });
            } catch (Exception e) {
                loge("loadUrl", e.getMessage(), true);
            }
        }

        /**
         * Passing true to clearCache also removes the disk cache, not only memory.
         */
        @JavascriptInterface
        public void clearCache() {
            anybody("clearCache");
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mWebView.clearCache(true);
                        } catch (Exception e) {
                            loge("clearCache", e.getMessage(), true);
                        }
                    }
                });
            } catch (Exception e) {
                loge("clearCache", e.getMessage(), true);
            }
        }

        @JavascriptInterface
        public void setUserAgent(final String aUserAgent) {
            anybody("setUserAgent");
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            webSettings.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/62.0.3202.94 Chrome/62.0.3202.94 Safari/537.36");
                            originalUserAgent = aUserAgent;
                        } catch (Exception e) {
                            loge("setUserAgent", e.getMessage(), true);
                        }
                    }
                });
            } catch (Exception e) {
                loge("setUserAgent", e.getMessage(), true);
            }
        }

        /**
         * Returns the stored string, initially the WebView default captured in onCreate.
         */
        @JavascriptInterface
        public String getUserAgent() {
            anybody("getUserAgent");
            return originalUserAgent;
        }

        /**
         * Replaces each character outside letters, digits and _ . ' , ( ) - with "_", then each
         * ".." with "_": "../a b.txt" becomes ".._a_b.txt" and then "__a_b.txt".
         */
        private String whitelistDownloadFilename(String filename) {
            return filename.replaceAll("[^a-zA-Z0-9_\\.\\'\\,\\(\\)\\-]", "_").replaceAll("\\.\\.", "_");
        }

        /**
         * Shadows Activity.finish inside this class, so thisActivity is used to close the activity
         * on the UI thread.
         */
        @JavascriptInterface
        public void finish() {
            anybody("finish");
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        thisActivity.finish();
                    }
                });
            } catch (Exception e) {
                loge("finish", e.getMessage(), true);
            }
        }

        /**
         * Sets the window's soft input mode on the UI thread; keyboardHide and keyboardUnspecified
         * do the same with other modes.
         */
        @JavascriptInterface
        public void keyboardShow() {
            anybody("keyboardShow");
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                });
            } catch (Exception e) {
                loge("keyboardShow", e.getMessage(), true);
            }
        }

        @JavascriptInterface
        public void keyboardHide() {
            anybody("keyboardHide");
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                });
            } catch (Exception e) {
                loge("keyboardHide", e.getMessage(), true);
            }
        }

        /**
         * Toggles the keyboard instead of setting a mode, so the effect depends on its current
         * state.
         */
        @JavascriptInterface
        public void keyboardImplicit() {
            anybody("keyboardImplicit");
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                });
            } catch (Exception e) {
                loge("keyboardImplicit", e.getMessage(), true);
            }
        }

        @JavascriptInterface
        public void keyboardUnspecified() {
            anybody("keyboardUnspecified");
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
                    }
                });
            } catch (Exception e) {
                loge("keyboardUnspecified", e.getMessage(), true);
            }
        }

        /**
         * The lock on the synchronized list makes join and clear one step, so lines added by other
         * threads in between are not lost.
         */
        @JavascriptInterface
        public String consoleData() {  // returns the collected log and clears it
            anybody("consoleData");
            try {
                synchronized (logMessages) {
                    String result = TextUtils.join("\n", logMessages);
                    logMessages.clear();
                    return result;
                }
            } catch (Exception e) {
                loge("consoleData", e.getMessage(), true);
                return "";
            }
        }

        /**
         * Asset pages only; the feedback lines are returned without being cleared.
         */
        @JavascriptInterface
        public String consoleDataFeedback() {
            if (!asset("consoleDataFeedback")) {
                return "";
            }
            try {
                synchronized (logMessagesFeedback) {
                    return TextUtils.join("\n", logMessagesFeedback);
                }
            } catch (Exception e) {
                loge("consoleDataFeedback", e.getMessage(), true);
                return "";
            }
        }

        @JavascriptInterface
        public void chooseFile(final String filter) {
            if (!asset("chooseFile")) {
                return;
            }
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            normalBack = true;

                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            // Filter to only show results that can be "opened", such as a
                            // file (as opposed to a list of contacts or timezones)
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType(filter);

                            startActivityForResult(intent, READ_REQUEST_CODE);

                        } catch (Exception e) {
                            loge("chooseFile", "filter=" + filter + " error=" + e.getMessage(), true);
                        }
                    }
                });
            } catch (Exception e) {
                loge("chooseFile", e.getMessage(), true);
            }
        }

        /**
         * Asset pages only; absolute internal files path.
         */
        @JavascriptInterface
        public String filesDir() {
            if (!asset("filesDir")) {
                return "";
            }
            return files_dir;
        }

        /**
         * Open to every page; the current app's folder path with a trailing slash, or "" with none
         * open.
         */
        @JavascriptInterface
        public String appDir() {  // separate 'storage space' for every app
            anybody("appDir");
            if (current_app_id == 0) {
                loge("appDir", "Undefined current_app_id", true);
                return "";
            }
            return files_dir + "/" + "app/" + current_app_id + "/";
        }

        /**
         * Asset pages only. Clears data for the whole WebView rather than one app: form data, SSL
         * choices, cache, cookies and web storage; it also leaves the cache mode at LOAD_NO_CACHE
         * afterwards.
         */
        @JavascriptInterface
        public void clearPersistence() {  // clear cookies and localStorage
            if (!asset("clearPersistence")) {
                return;
            }
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mWebView.clearFormData();
                            mWebView.clearMatches();
                            mWebView.clearSslPreferences();
                            mWebView.clearCache(true);
                            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                            CookieManager.getInstance().removeAllCookies(null);
                            WebStorage.getInstance().deleteAllData();
                        } catch (Exception e) {
                            loge("clearPersistence", e.getMessage(), true);
                        }
                    }
                });
            } catch (Exception e) {
                loge("clearPersistence", e.getMessage(), true);
            }
        }

        /**
         * Needs the "download" permission and the storage grant; without the grant it requests it
         * and returns. The file is queued with the system DownloadManager into the public
         * Downloads folder under a sanitised name, with a notification on completion.
         */
        @JavascriptInterface
        public void download(final String aUrl, final String aFileName) {

            if (!hasPermission("download", "download")) {
                return;
            }

            try {
                // Checked after the page permission, so an app lacking "download" never triggers
                // the system dialog.
                if (!hasPermissionWriteExternalStorage()) {
                    askPermissionWriteExternalStorage();
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(aUrl));

                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            // "/" is among the replaced characters, so the file lands directly in
                            // Downloads.
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, whitelistDownloadFilename(aFileName));
                            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            dm.enqueue(request);

                        } catch (Exception e) {
                            loge("download", e.getMessage(), true);
                        }
                    }
                });
            } catch (Exception e) {
                loge("download", e.getMessage(), true);
            }
        }

        /**
         * Needs the "export" permission and the storage grant; writes aData as text to Downloads
         * under the sanitised name, replacing an existing file.
         */
        @JavascriptInterface
        public void export(final String aData, final String aFileName) {
            if (!hasPermission("export", "export")) {
                return;
            }
            try {
                if (!hasPermissionWriteExternalStorage()) {
                    askPermissionWriteExternalStorage();
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        File file = new File(path, whitelistDownloadFilename(aFileName));
                        try {
                            // createNewFile does nothing for an existing file, and
                            // FileOutputStream then truncates it.
                            file.createNewFile();
                            FileOutputStream fOut = new FileOutputStream(file);
                            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                            myOutWriter.append(aData);
                            myOutWriter.close();
                            fOut.flush();
                            fOut.close();
                            // Size is characters divided by 1000, rounded up as a double: 2500
                            // characters show "Saved 3.0 kB".
                            showToast("Saved " + Math.ceil(aData.length() / 1000.0) + " kB to " + whitelistDownloadFilename(aFileName));
                        } catch (Exception e) {
                            loge("export", "File write failed: " + e.getMessage(), true);
                        }
                    }
                });
            } catch (Exception e) {
                loge("export", e.getMessage(), true);
            }
        }

        /**
         * When the grant already exists the page's permissionCallback(true) runs at once;
         * otherwise the system dialog opens and onRequestPermissionsResult delivers the result.
         */
        @JavascriptInterface
        public void askPermissionWriteExternalStorage() {
            anybody("askPermissionWriteExternalStorage");
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (ContextCompat.checkSelfPermission(thisActivity,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED) {
                                mWebView.evaluateJavascript("if (Android.permissionCallback) Android.permissionCallback(true)", null);
                            }

                            if (ContextCompat.checkSelfPermission(thisActivity,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                // The callback method gets the result of the request.
                                ActivityCompat.requestPermissions(thisActivity,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                            }
                        } catch (Exception e) {
                            loge("askPermissionWriteExternalStorage", e.getMessage(), true);
                        }
                    }
                });
            } catch (Exception e) {
                loge("askPermissionWriteExternalStorage", e.getMessage(), true);
            }
        }

        /**
         * Asset pages only; stores strings in config, the same file that holds
         * current_app_file_manager_id.
         */
        @JavascriptInterface
        public void assetConfigSet(String key, String value) {
            if (!asset("assetConfigSet")) {
                return;
            }
            try {
                config.edit().putString(key, value).commit();
                return;
            } catch (Exception e) {
                loge("assetConfigSet", e.getMessage(), true);
                return;
            }
        }

        /**
         * Missing keys read as "".
         */
        @JavascriptInterface
        public String assetConfigGet(String key) {
            if (!asset("assetConfigGet")) {
                return "";
            }
            try {
                return config.getString(key, "");
            } catch (Exception e) {
                loge("assetConfigGet", e.getMessage(), true);
                return "";
            }
        }

        /**
         * Prepares text for a single-quoted JavaScript string: newlines become backslash-n, then
         * only letters, digits, space characters and - _ \ / , . ? ! are kept. "it's\nok" becomes
         * "its\nok", the quote dropped and the newline kept as an escape.
         */
        String escapeJsArgument(String s) {
            try {
                // Done before filtering so the inserted backslash survives, since backslash is on
                // the kept list.
                s = s.replace("\n", "\\n");
                char[] c = s.toCharArray();
                s = "";
                for (char z : c) {  // keep simple... don't use regex
                    // isSpaceChar keeps spaces but not tabs, so tabs are dropped.
                    if (Character.isLetter(z) || Character.isDigit(z) || Character.isSpaceChar(z) ||
                            z == '-' || z == '_' || z == '\\' || z == '/' || z == ',' || z == '.' || z == '?' || z == '!') {
                        s += z;
                    }
                }
                return s;
            } catch (Exception e) {
                loge("escapeJsArgument", e.getMessage(), true);
                return "";
            }
        }
    }
}
