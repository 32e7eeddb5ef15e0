/*
 * Exposes Google Play in-app billing to JavaScript running in a WebView as a global object named
 * Billing. Page script calls internalInit first; the BillingClient connects asynchronously and, on
 * success, sets the availability flag and calls back into the page through
 * Billing.internalInitCallback. internalPurchase records the pending product and launches the
 * purchase flow, and the purchases listener later reports the outcome through
 * Billing.internalPurchaseCallback. internalConsume looks up the owned purchase token and reports
 * through Billing.internalConsumeCallback. All activity is appended to a log list owned by the
 * caller, which page script can read back or clear.
 */
package sk.selnedor.mad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingForWebview {
    /**
     * Created eagerly; bind is static and builds its own interface objects, so this instance
     * itself holds no billing state.
     */
    private static final BillingForWebview ourInstance = new BillingForWebview();
    /**
     * Static, so it is shared by every interface object that bind creates, not just one WebView's.
     */
    private static boolean initCalled = false;

    public static BillingForWebview getInstance() {
        return ourInstance;
    }

    private BillingForWebview() {
    }

    /**
     * Creates a fresh bridge object per call and wires in the activity, view and caller-owned log
     * list before registering it, so page script sees them already set. Failures are logged and
     * reported to the page console rather than thrown to the caller.
     */
    public static void bind(Activity thisActivity, WebView webView, List<String> externalLog) {
        try {
            myJsInterface myjsi = new myJsInterface();
            myjsi.thisActivity = thisActivity;
            myjsi.webView = webView;
            myjsi.externalLog = externalLog;
            // Registers the bridge as the page-global JavaScript object Billing; only methods
            // annotated for JavaScript are callable from the page.
            webView.addJavascriptInterface(myjsi, "Billing");
            Log.d("DVH", "Billing bind " + webView.getId());
        } catch (Exception ex) {
            Log.e("DVH", "Failed to bind webview JS interface: " + ex.getMessage());
            try {
                webView.evaluateJavascript("console.error('Billing bind failed, ex=?');", null);
            } catch (Exception ex2) {
                Log.e("DVH", "Failed to report billing bind error via console.error");
            }
        }
    }

    private static class myJsInterface {

        private Activity thisActivity;
        private static WebView webView;
        private List<String> externalLog;
        /**
         * Per-instance tag prefixed to every log entry, so lines from different bound bridges can
         * be told apart in the shared list.
         */
        private String BillingSession;

        private BillingClient mBillingClient;
        /**
         * Becomes true only when billing setup finishes with OK, and is reset to false if querying
         * purchases throws; purchase and consume refuse to start while it is false.
         */
        private boolean billingAvailableValue = false;
        /**
         * Product id of the purchase in flight; the empty string means nothing is pending and the
         * purchases listener then sends no callback to the page.
         */
        private String currentPurchaseProduct = "";

        /**
         * Maps BillingClient response codes to their constant names for logs; any code outside the
         * listed set yields UNDEFINED.
         */
        private String responseCodeToString(int code) {
            switch (code) {
                case -2:
                    return "FEATURE_NOT_SUPPORTED";
                case -1:
                    return "SERVICE_DISCONNECTED";
                case 1:
                    return "USER_CANCELED";
                case 2:
                    return "SERVICE_UNAVAILABLE";
                case 3:
                    return "BILLING_UNAVAILABLE";
                case 4:
                    return "ITEM_UNAVAILABLE";
                case 5:
                    return "DEVELOPER_ERROR";
                case 6:
                    return "ERROR";
                case 7:
                    return "ITEM_ALREADY_OWNED";
                case 8:
                    return "ITEM_NOT_OWNED";
                case 0:
                    return "OK";
                default:
                    return "UNDEFINED";
            }
        }

        /**
         * Toasts must be shown on the UI thread, while JavaScript bridge calls arrive on a
         * background thread, so the toast is posted through the activity.
         */
        private void showToast(final String msg) {
            try {
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(thisActivity, msg, Toast.LENGTH_LONG).show();
                        } catch (Exception ex) {
                            Log.e("DVH", "IAP showToast 1 " + ex.getMessage());
                        }
                    }
                });
            } catch (Exception ex) {
                Log.e("DVH", "IAP showToast 2 " + ex.getMessage());
            }
        }

        private myJsInterface() {
            // Math.floor returns a double, so the tag keeps a decimal point: a random value of 0.5
            // gives 4999.5, floored to 4999.0, producing JV4999.0; the number ranges from 0 to
            // 9998.
            BillingSession = "JV" + Math.floor(Math.random() * 9999);
        }

        @JavascriptInterface
        public boolean internalIsReal() {
            return true;
        }

        @JavascriptInterface
        public boolean internalIsAvailable() {
            return billingAvailableValue;
        }

        @JavascriptInterface
        public void internalLog(String str) {
            try {
                // The session tag goes only into the shared list; logcat receives the message
                // without it.
                externalLog.add(BillingSession + " IAP " + str);
                Log.d("DVH", "IAP " + str);
            } catch (Exception ex) {
                Log.e("DVH", "IAP internalLog " + ex.getMessage());
            }
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        private void internalError(String str) {
            try {
                externalLog.add(BillingSession + " IAP ERROR " + str);
                Log.e("DVH", "IAP ERROR " + str);
            } catch (Exception ex) {
                Log.e("DVH", "IAP internalError " + ex.getMessage());
            }
        }

        @JavascriptInterface
        public String internalLogData() {
            try {
                // Joins entries with newlines, so one entry that itself contains a newline reads
                // back as several lines.
                return TextUtils.join("\n", externalLog);
            } catch (Exception ex) {
                Log.e("DVH", "IAP internalLogData " + ex.getMessage());
                return "IAP internalLogData " + ex.getMessage();
            }
        }

        @JavascriptInterface
        public void internalLogClear() {
            externalLog.clear();
            // Leaves a marker entry, so a later read shows that a clear happened instead of
            // returning an empty string.
            externalLog.add(BillingSession + " cleared");
        }

        /**
         * Returns the token of the first purchase whose SKU equals sku. It returns the empty
         * string when the list is null, no SKU matches, or an element access throws, so callers
         * treat empty as not found.
         */
        private String purchasesToken(List purchases, String sku) {
            try {
                if (purchases != null) {
                    for (int i = 0; i < purchases.size(); i++) {
                        Purchase purchase = (Purchase) purchases.get(i);
                        if (purchase.getSku().equals(sku)) {
                            return purchase.getPurchaseToken();
                        }
                    }
                }
            } catch (Exception ex) {
                internalError("purchasesToken " + ex.getMessage());
            }
            return "";
        }

        private boolean purchasesContains(List purchases, String sku) {
            // Ownership is inferred solely from a non-empty token being found.
            return !purchasesToken(purchases, sku).isEmpty();
        }

        /**
         * evaluateJavascript has to run on the UI thread, and callers include background bridge
         * calls and billing listeners, so the script is posted through the activity and run
         * without a result callback.
         */
        private void eval(final String js) {
            try {
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            webView.evaluateJavascript(js, null);
                        } catch (Exception ex) {
                            internalError("eval 1 " + ex.getMessage() + " js=" + js.substring(0, 20) + "... ");
                        }
                    }
                });
            } catch (Exception ex) {
                internalError("eval 2 " + ex.getMessage() + " js=" + js.substring(0, 20) + "... ");
            }
        }

        /**
         * Builds one JSON object keyed by SKU, each value holding sku, orderId, purchaseToken,
         * purchaseTime, signature and packageName. A null list gives an empty object, and an
         * unexpected failure returns {}.
         */
        private String purchasesToJson(List purchases) {
            try {
                JSONObject ret = new JSONObject();

                if (purchases != null) {
                    for (int i = 0; i < purchases.size(); i++) {
                        Purchase purchase = (Purchase) purchases.get(i);
                        JSONObject currentPurchase = new JSONObject();
                        try {
                            currentPurchase.put("sku", purchase.getSku());
                            currentPurchase.put("orderId", purchase.getOrderId());
                            currentPurchase.put("purchaseToken", purchase.getPurchaseToken());
                            currentPurchase.put("purchaseTime", purchase.getPurchaseTime());
                            currentPurchase.put("signature", purchase.getSignature());
                            currentPurchase.put("packageName", purchase.getPackageName());
                            // Keying by SKU means that if two purchases share a SKU, the later one
                            // in the list overwrites the earlier.
                            ret.put(purchase.getSku(), currentPurchase);
                        } catch (JSONException ex) {
                            // A failure on one purchase only drops that entry; the loop continues
                            // with the rest.
                            internalError("purchasesToJson 1 " + ex.getMessage());
                        }
                    }
                }

                return ret.toString();
            } catch (Exception ex) {
                internalError("purchasesToJson 2 " + ex.getMessage());
                return "{}";
            }
        }

        /**
         * Synchronously queries owned in-app purchases and returns them as the SKU-keyed JSON
         * string. If called before internalInit has created the client, the call throws and the
         * catch path answers {}.
         */
        @JavascriptInterface
        public String internalPurchases() {

            try {
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases("inapp");
                List<Purchase> purchases = purchasesResult.getPurchasesList();

                if (purchases == null) {
                    internalLog("billingPurchasesList() getPurchasesList returned null, returning {}");
                    return "{}";
                }

                String json = purchasesToJson(purchases);
                internalLog("billingPurchasesList() will return " + purchases.size() + " items " + json);
                return json;
            } catch (Exception ex) {
                internalError("internalPurchases " + ex.getMessage());
                // Any failure here also disables purchase and consume until setup succeeds again.
                billingAvailableValue = false;
            }
            return "{}";
        }


        @JavascriptInterface
        public void internalInit() {
            // A repeated call with an existing client does not reconnect; it only re-fires the
            // page's init callback so late listeners still get notified.
            if (initCalled && (mBillingClient != null)) {
                try {
                    internalLog("Second internalInit call ignored");
                    eval("Billing.internalInitCallback();");
                } catch (Exception ex) {
                    internalError("Second internalInit call error: " + ex.getMessage());
                }
                return;
            }
            initCalled = true;
            // Records how far setup got ("1", "12", "123") so the error log shows which step
            // threw.
            String place = "";

            try {
                internalLog("internalInit");
                place = "" + 1;
                // This listener receives the result of every purchase flow and matches it against
                // currentPurchaseProduct to decide which callback the page gets.
                mBillingClient = BillingClient.newBuilder(thisActivity).setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                        try {
                            String responseCodeStr = responseCodeToString(responseCode);

                            // ITEM_ALREADY_OWNED is treated as success, since the user holds the
                            // product either way.
                            boolean ok = ((responseCode == BillingClient.BillingResponse.OK) || (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED));
                            internalLog(".onPurchasesUpdated() code " + responseCodeStr + " cpp=" + currentPurchaseProduct);

                            // An already-owned response may arrive with no purchase list; it is
                            // then reported as success for the pending product and handled
                            // entirely here.
                            if ((responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) &&
                                (purchases == null) &&
                                (!currentPurchaseProduct.isEmpty())) {
                                internalLog("Item already owned");
                                eval("if (Billing.internalPurchaseCallback) { Billing.internalPurchaseCallback(true, " + JSONObject.quote(currentPurchaseProduct) + "); } else { console.error('Billing.internalPurchaseCallback 0 not set for ' + " + JSONObject.quote(currentPurchaseProduct) + "); }");
                                currentPurchaseProduct = "";
                                return;
                            }

                            if (purchases != null) {
                                String json = purchasesToJson(purchases);
                                internalLog("purchases json=" + json);
                            } else {
                                internalLog("purchases are null");
                            }

                            // Success is judged by the pending product appearing in the returned
                            // list, not by the response code alone: a cancel or error without the
                            // product yields a false callback.
                            if (!currentPurchaseProduct.isEmpty()) {
                                if (purchasesContains(purchases, currentPurchaseProduct)) {
                                    eval("if (Billing.internalPurchaseCallback) { Billing.internalPurchaseCallback(true, " + JSONObject.quote(currentPurchaseProduct) + "); } else { console.error('Billing.internalPurchaseCallback 1 not set for ' + " + JSONObject.quote(currentPurchaseProduct) + "); }");
                                } else {
                                    // OK without the product in the list sends only a console
                                    // error to the page, and no purchase callback is made.
                                    if (ok) {
                                        Log.e("DVH", "This is impossible: OK purchase but not in the list!");
                                        eval("console.error('cpp is ' + " + JSONObject.quote(currentPurchaseProduct) + " + ' and not in the list but received OK!');");
                                    } else {
                                        eval("if (Billing.internalPurchaseCallback) { Billing.internalPurchaseCallback(false, " + JSONObject.quote(currentPurchaseProduct) + "); } else { console.error('Billing.internalPurchaseCallback 3 not set for ' + " + JSONObject.quote(currentPurchaseProduct) + "); }");
                                    }
                                }
                                // Cleared after any outcome, so a later update without a pending
                                // product reaches the page only as log lines.
                                currentPurchaseProduct = "";
                            }
                            internalLog("OPU1");
                            internalLog("OPU2");
                        } catch (Exception ex) {
                            internalError("onPurchasesUpdated " + ex.getMessage());
                        }
                        internalLog("OPU3");
                    }
                }).build();
                place += "" + 2;
                // Connection is asynchronous; the page learns of availability only through the
                // init callback fired from onBillingSetupFinished.
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(int billingResponseCode) {
                        try {
                            internalLog("BillingClient.onBillingSetupFinished() code=" + responseCodeToString(billingResponseCode));
                            if (billingResponseCode == BillingClient.BillingResponse.OK) {
                                // On success, owned purchases are queried only to be logged before
                                // the page is told billing is ready.
                                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases("inapp");
                                String json = purchasesToJson(purchasesResult.getPurchasesList());
                                internalLog("BillingClient.onBillingSetupFinished() purchases: " + json);

                                internalLog("BillingClient.onBillingSetupFinished() calling billingInitCallback()");
                                // The flag is set before the page callback is queued, so page code
                                // run from internalInitCallback sees internalIsAvailable as true.
                                billingAvailableValue = true;
                                eval("Billing.internalInitCallback();");
                            } else {
                                internalLog("Billing code: " + responseCodeToString(billingResponseCode));
                            }
                        } catch (Exception ex) {
                            internalError("onBillingSetupFinished " + ex.getMessage());
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Disconnection only logs; the availability flag keeps its value and no
                        // reconnect is attempted here.
                        internalLog("Billing service disconnected!");
                    }
                });
                place += "" + 3;
            } catch (Exception ex) {
                internalError("internalInit " + ex.getMessage() + ", place=" + place);
            }
        }


        @JavascriptInterface
        public void internalPurchase(final String productId) {
            try {
                // Set before the flow starts, so the purchases listener can match the result to
                // this product.
                currentPurchaseProduct = productId;
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!billingAvailableValue) {
                                internalLog("Billing not available at the moment");
                                showToast("Billing not available at the moment");
                            } else {
                                internalLog("billingPurchase(" + productId + ")");
                                BillingFlowParams mBillingFlowParams = BillingFlowParams.newBuilder()
                                        .setSku(productId)
                                        .setType(BillingClient.SkuType.INAPP)
                                        .build();
                                // The launch code is only logged; the actual outcome reaches the
                                // page through onPurchasesUpdated.
                                int responseCode = mBillingClient.launchBillingFlow(thisActivity, mBillingFlowParams);
                                String responseCodeStr = responseCodeToString(responseCode);
                                internalLog("billingPurchase(" + productId + ") flow returns " + responseCode + " (" + responseCodeStr + ")");
                            }
                        } catch (Exception ex) {
                            currentPurchaseProduct = "";
                            internalError("billingPurchase " + ex.getMessage());
                            showToast("Billing error: " + ex.getMessage());
                        }
                    }
                });
            } catch (Exception ex) {
                currentPurchaseProduct = "";
                internalError("internalPurchase " + ex.getMessage());
            }
        }


        @JavascriptInterface
        public void internalConsume(String product) {
            try {
                internalLog("billingConsume(" + product + ")");
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!billingAvailableValue) {
                                internalError("Consume not available at the moment");
                                showToast("Consume not available at the moment");
                            } else {
                                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases("inapp");
                                String token = purchasesToken(purchasesResult.getPurchasesList(), product);
                                internalLog("internalConsume token=" + token);
                                if (token.isEmpty()) {
                                    internalError("Cannot consume previous purchase " + product + ", token not found!");
                                    showToast("Cannot consume previous purchase " + product + ", token not found!");
                                } else {
                                    mBillingClient.consumeAsync(token, new ConsumeResponseListener() {
                                        @Override
                                        public void onConsumeResponse(int responseCode, String pt) {
                                            try {
                                                internalLog("onConsumeResponse code=" + responseCode + "=" + responseCodeToString(responseCode) + ", pt=" + pt);
                                                // ITEM_NOT_OWNED also counts as success, since the
                                                // product is no longer held.
                                                if ((responseCode == BillingClient.BillingResponse.OK) || (responseCode == BillingClient.BillingResponse.ITEM_NOT_OWNED)) {
                                                    internalLog("eval Billing.internalConsumeCallback(true, '" + product + "')");
                                                    eval("Billing.internalConsumeCallback(true, " + JSONObject.quote(product) + ")");
                                                } else {
                                                    internalLog("eval Billing.internalConsumeCallback(false, '" + product + "')");
                                                    eval("Billing.internalConsumeCallback(false, " + JSONObject.quote(product) + ")");
                                                }
                                            } catch (Exception ex) {
                                                internalError("onConsumeResponse " + ex.getMessage());
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Exception ex) {
                            internalError("internalConsume 1 " + ex.getMessage());
                        }
                    }
                });
            } catch (Exception ex) {
                internalError("internalConsume 2 " + ex.getMessage());
            }
        }

    }
}
