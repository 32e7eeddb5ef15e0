/*
 * Gives JavaScript in a WebView a small persistent key-value string store, exposed as the global
 * object BillingStorage and backed by private SharedPreferences. Each call logs to logcat and to
 * the caller-owned log list; failures are logged and answered with false or an empty string rather
 * than thrown. Keys are returned as one newline-separated string, so keys containing a newline are
 * refused when written.
 */
package sk.selnedor.mad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;

public class BillingStorage {
    private static final BillingStorage ourInstance = new BillingStorage();
    public static boolean enabled = true;
    public static BillingStorage getInstance() {
        return ourInstance;
    }
    private BillingStorage() {
    }

    /**
     * Creates the bridge, registers it under the name BillingStorage, and opens the preferences
     * file with the same name.
     */
    public static void bind(Activity thisActivity, WebView webView, List<String> externalLog) {
        try {
            myJsInterface myjsi = new myJsInterface();
            myjsi.thisActivity = thisActivity;
            myjsi.webView = webView;
            myjsi.externalLog = externalLog;
            webView.addJavascriptInterface(myjsi, "BillingStorage");
            myjsi.storage = thisActivity.getSharedPreferences("BillingStorage", Context.MODE_PRIVATE);
            Log.d("DVH", "BillingStorage bind " + webView.getId());
        } catch (Exception ex) {
            Log.e("DVH", "BillingStorage failed to bind webview JS interface: " + ex.getMessage());
            try {
                webView.evaluateJavascript("console.error('BillingStorage bind failed, ex=?');", null);
            } catch (Exception ex2) {
                Log.e("DVH", "Failed to report BillingStorage bind error via console.error");
            }
        }
    }

    private static class myJsInterface {

        /**
         * Writes to both logcat and the shared list; if adding to the list fails, only the
         * exception message is logged.
         */
        private void logd(String fname, String msg) {
            try {
                Log.d("DVH", "BillingStorage." + fname + ": " + msg);
                externalLog.add("BillingStorage." + fname + ": " + msg);
            } catch (Exception ex) {
                Log.e("DVH", ex.getMessage());
            }
        }

        private void loge(String fname, String msg) {
            try {
                Log.e("DVH", "ERROR BillingStorage." + fname + ": " + msg);
                externalLog.add("ERROR BillingStorage." + fname + ": " + msg);
            } catch (Exception ex) {
                Log.e("DVH", ex.getMessage());
            }
        }

        private Activity thisActivity;
        private WebView webView;
        private List<String> externalLog;
        private SharedPreferences storage;

        @JavascriptInterface
        public boolean internalIsReal() {
            logd("internalIsReal", "true");
            return true;
        }

        @JavascriptInterface
        public boolean internalWriteString(String k, String v) {
            try {
                logd("internalWriteString", "k=" + k + " v=" + v);
                // internalKeys separates keys with newlines, so a key containing one could not be
                // read back as a single key.
                if (k.contains("\n")) {
                    loge("internalWriteString", "Key cannot contain EOL");
                    return false;
                }
                // commit writes synchronously and returns whether the write succeeded, which is
                // passed straight to the page.
                return storage.edit().putString(k, v).commit();
            } catch (Exception ex) {
                loge("internalWriteString", ex.getMessage());
            }
            return false;
        }

        /**
         * Returns the stored string, or v when the key is absent; if reading throws, for example
         * because the stored value is not a string, it returns the empty string instead of v.
         */
        @JavascriptInterface
        public String internalReadString(String k, String v) {
            try {
                logd("internalReadString", "k=" + k + " v=" + v);
                if (storage.contains(k)) {
                    return storage.getString(k, v);
                } else {
                    return v;
                }
            } catch (Exception ex) {
                loge("internalReadString", ex.getMessage());
            }
            return "";
        }

        @JavascriptInterface
        public boolean internalKeyExists(String k) {
            try {
                logd("internalKeyExists", "k=" + k);
                return storage.contains(k);
            } catch (Exception ex) {
                loge("internalKeys", ex.getMessage());
            }
            return false;
        }

        /**
         * Joins every stored key with newlines and no trailing separator; an empty store yields
         * the empty string, and key order follows the preferences map.
         */
        @JavascriptInterface
        public String internalKeys() {
            try {
                logd("internalKeys", "");
                Map<String, ?> allEntries = storage.getAll();
                String r = "";
                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                    String key = entry.getKey();
                    if (!r.isEmpty()) {
                        r += "\n";
                    }
                    r += key;
                }
                return r;
            } catch (Exception ex) {
                loge("internalKeys", ex.getMessage());
            }
            return "";
        }

        /**
         * Returns false for an absent key, so true means a key existed and its removal was
         * committed.
         */
        @JavascriptInterface
        public boolean internalErase(String k) {
            try {
                logd("internalErase", "k=" + k);
                if (storage.contains(k)) {
                    return storage.edit().remove(k).commit();
                } else {
                    return false;
                }
            } catch (Exception ex) {
                loge("internalKeys", ex.getMessage());
            }
            return false;
        }
    }
}
