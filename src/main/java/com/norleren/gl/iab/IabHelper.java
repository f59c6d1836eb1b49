/*
 * Binds the device's billing service, checks billing v3 support, and then runs purchases and
 * owned-item queries through that service. Each purchase it reports must carry an RSA signature
 * that verifies against the app's key. startSetup has to succeed first: its connection callback
 * stores the service and sets setupDone, and launchPurchaseFlow and queryInventory refuse to work
 * until both are set. A purchase is handled in two steps: launchPurchaseFlow records the listener,
 * request code and item type, and handleActivityResult later uses and clears them, so only one
 * flow can be pending. Listeners receive IabResult codes, while queryInventory throws IabException
 * instead, and dispose makes later calls throw.
 */
package com.norleren.gl.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (v3) over the store's billing service (IInAppBillingService): setup, the purchase flows, their
 * activity results and the owned purchases. Every purchase's data must carry a valid signature made with the key
 * whose base64 form the app passes; a purchase without one is refused (failed result, not in the inventory).
 * This class only reports purchases; premium is granted by the app's server (families/&lt;key&gt;/paydata).
 */
public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        /** info is the verified purchase on success, else null. */
        void onPurchaseFinished(IabResult result, Purchase info);
    }

    // The store's response codes
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // This helper's own codes
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * These codes are negative, which keeps them apart from the store's codes 0 to 8 above, so one
     * IabResult code field can carry either kind.
     */
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    /**
     * Bundle keys of the billing service's answers; handleActivityResult reads INAPP_PURCHASE_DATA
     * and INAPP_DATA_SIGNATURE from the purchase screen's result Intent.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * The application context is used, so the helper never keeps an Activity alive; bindService
     * and unbindService both go through this same context.
     */
    private final Context context;
    private final String base64PublicKey;

    /**
     * Non-null from the moment startSetup creates it until a failed bind or dispose, and
     * startSetup refuses a second setup while it is set.
     */
    private ServiceConnection connection;
    /**
     * These flags are volatile because the connection callbacks write them on the main thread,
     * while queryInventory is meant to read them on a worker thread.
     */
    private volatile IInAppBillingService service;
    private volatile boolean setupDone;
    private volatile boolean subscriptionsSupported;
    private volatile boolean disposed;

    // The purchase flow waiting for its activity result
    private OnIabPurchaseFinishedListener purchaseListener;
    /**
     * purchaseRequestCode and purchaseItemType only mean something while purchaseListener is
     * non-null.
     */
    private int purchaseRequestCode;
    private String purchaseItemType;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is stored, whatever kind of Context the caller passes in.
        this.context = ctx.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * Binds the billing service and checks billing v3 support; the listener gets the result (on the main thread
     * once the service is connected, or at once when there is no service).
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // Checking connection as well as setupDone also rejects a second call made while the first
        // bind is still waiting for onServiceConnected.
        if (setupDone || connection != null) throw new IllegalStateException("IAB helper is already set up.");
        Intent intent = new Intent(BIND_ACTION);
        ComponentName billingService = findBillingService(intent);
        if (billingService == null) {
            finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        intent.setComponent(billingService);
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, so it cannot set the service
                // again.
                if (disposed) return;
                IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
                if (connected == null) {
                    finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service did not answer."));
                    return;
                }
                String packageName = context.getPackageName();
                try {
                    // In-app support is required for setup to succeed; subscription support is
                    // optional and is only recorded for launchPurchaseFlow and queryInventory.
                    int response = connected.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        finishSetup(listener, new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    subscriptionsSupported = connected.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
                            == BILLING_RESPONSE_RESULT_OK;
                    // service is written before setupDone, and every reader checks both values, so
                    // a half-finished setup looks the same as no setup.
                    service = connected;
                    setupDone = true;
                    finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                } catch (RemoteException e) {
                    finishSetup(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, purchase and query calls report billing unavailable.
                // connection stays set, so startSetup still throws.
                setupDone = false;
                service = null;
            }
        };
        boolean bound;
        try {
            // bindService can throw SecurityException when binding is not allowed; that case is
            // handled like a bind that returned false.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            // Clearing connection after a failed bind lets startSetup be called again.
            connection = null;
            finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service could not be bound."));
        }
    }

    /**
     * The service answering the billing action: the Play Store's when it is installed, else one declared by this
     * app itself (its billing stand-in). A service of any other package is never bound.
     */
    private ComponentName findBillingService(Intent intent) {
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(intent, 0);
        if (found == null) return null;
        ComponentName own = null;
        for (ResolveInfo info : found) {
            ServiceInfo serviceInfo = info.serviceInfo;
            if (serviceInfo == null) continue;
            // The store's service is returned as soon as it is found, even if the app's own
            // service appeared earlier in the list; among the app's own services only the first
            // match is kept.
            if (PLAY_STORE_PACKAGE.equals(serviceInfo.packageName)) {
                return new ComponentName(serviceInfo.packageName, serviceInfo.name);
            }
            if (own == null && context.getPackageName().equals(serviceInfo.packageName)) {
                own = new ComponentName(serviceInfo.packageName, serviceInfo.name);
            }
        }
        return own;
    }

    private void finishSetup(OnIabSetupFinishedListener listener, IabResult result) {
        if (listener != null) listener.onIabSetupFinished(result);
    }

    /**
     * Starts the store's purchase screen for sku; its result comes back through the activity's onActivityResult
     * to handleActivityResult, which calls listener. extraData is the developer payload. Replacing old SKUs needs
     * a newer billing API than this service's, so oldSkus must be null or empty. A failure before the screen
     * opens goes to listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        // A second flow throws instead of reporting through its listener, because one set of
        // fields holds the single pending flow.
        if (purchaseListener != null) {
            throw new IllegalStateException("A purchase flow is already in progress.");
        }
        // The service is read once into a local, so a disconnect during the call cannot turn it
        // null between the check and its use.
        IInAppBillingService billing = service;
        if (!setupDone || billing == null) {
            reportPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service is not set up."), null);
            return;
        }
        if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
            reportPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        if (oldSkus != null && !oldSkus.isEmpty()) {
            reportPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR,
                    "Replacing SKUs is not available with billing API " + API_VERSION + "."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = billing.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
            // A buy answer without RESPONSE_CODE counts as OK (see responseCodeOf); any other code
            // is passed on to the listener unchanged.
            int response = responseCodeOf(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                reportPurchase(listener, new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            if (pendingIntent == null) {
                reportPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent in the store's answer."), null);
                return;
            }
            // The state is stored before the screen starts, because its result comes back later
            // through handleActivityResult; both catch blocks clear it again.
            purchaseListener = listener;
            purchaseRequestCode = requestCode;
            purchaseItemType = itemType;
            // The caller's onActivityResult must hand this same requestCode to
            // handleActivityResult, or the result is not matched.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            clearPurchaseFlow();
            reportPurchase(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            clearPurchaseFlow();
            reportPurchase(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow."), null);
        }
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        // Subscriptions use the same flow, with no old SKUs to replace.
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, null, requestCode, listener, extraData);
    }

    /**
     * Takes the result of the purchase screen this helper started (true), or leaves any other result to the
     * activity (false). A purchase reaches the listener only with a valid signature.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for any other request code is left alone. For example, with 10001 pending, a
        // result for code 5 returns false and the flow stays pending.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        if (listener == null || requestCode != purchaseRequestCode) return false;
        String itemType = purchaseItemType;
        // The flow is cleared before the listener runs, so the listener can start a new purchase
        // without hitting the in-progress exception.
        clearPurchaseFlow();
        if (data == null) {
            reportPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result."), null);
            return true;
        }
        // getExtras may be null; responseCodeOf then gives OK, and the purchase data checks below
        // decide the result.
        int response = responseCodeOf(data.getExtras());
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            if (purchaseData == null || signature == null) {
                reportPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE,
                        "IAB returned null purchase data or signature."), null);
                return true;
            }
            Purchase purchase;
            try {
                // The data is parsed before verification so the failure message can name the sku;
                // no Purchase reaches the listener until the signature check passes.
                purchase = new Purchase(itemType, purchaseData);
            } catch (JSONException e) {
                reportPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            if (!verifyPurchase(base64PublicKey, purchaseData, signature)) {
                reportPurchase(listener, new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku() + "."), null);
                return true;
            }
            reportPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            // The screen finished normally but the store reported an error code, and that code is
            // passed on as is.
            reportPurchase(listener, new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // The store's own code when it gave one, else the user backed out of the screen
            int cancelled = response != BILLING_RESPONSE_RESULT_OK ? response : BILLING_RESPONSE_RESULT_USER_CANCELED;
            // For example, RESULT_CANCELED with no RESPONSE_CODE reports code 1 (user cancelled),
            // and RESULT_CANCELED with code 7 reports 7.
            reportPurchase(listener, new IabResult(cancelled, "Purchase cancelled."), null);
        } else {
            reportPurchase(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * purchaseRequestCode is left unchanged; handleActivityResult ignores it while
     * purchaseListener is null.
     */
    private void clearPurchaseFlow() {
        purchaseListener = null;
        purchaseItemType = null;
    }

    private static void reportPurchase(OnIabPurchaseFinishedListener listener, IabResult result, Purchase purchase) {
        if (listener != null) listener.onPurchaseFinished(result, purchase);
    }

    /**
     * The owned in-app items and subscriptions whose signatures verify. Blocks on the billing service: call it
     * off the main thread.
     */
    public Inventory queryInventory() throws IabException {
        checkNotDisposed();
        IInAppBillingService billing = service;
        // Unlike the purchase flow, this call fails by throwing, so callers get an IabException
        // carrying the result.
        if (!setupDone || billing == null) {
            throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service is not set up."));
        }
        Inventory inventory = new Inventory();
        queryPurchases(billing, inventory, ITEM_TYPE_INAPP);
        // Subscriptions are queried only when setup found them supported; a failure in either
        // query throws, and no partial inventory is returned.
        if (subscriptionsSupported) queryPurchases(billing, inventory, ITEM_TYPE_SUBS);
        return inventory;
    }

    private void queryPurchases(IInAppBillingService billing, Inventory inventory, String itemType) throws IabException {
        // The first page is asked for with a null token, and the loop continues while the answer
        // holds a non-empty continuation token.
        String continuationToken = null;
        do {
            Bundle owned;
            try {
                owned = billing.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            } catch (RemoteException e) {
                throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                        "Remote exception while refreshing inventory."));
            }
            if (owned == null) {
                throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "No answer to the owned items query."));
            }
            int response = responseCodeOf(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(new IabResult(response, "Error refreshing inventory (querying owned items)."));
            }
            ArrayList<String> purchaseDataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // The two lists must be parallel, with signature i signing purchase data i; a missing
            // list or a length mismatch makes the whole answer bad.
            if (purchaseDataList == null || signatureList == null || purchaseDataList.size() != signatureList.size()) {
                throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Owned items answer lacks purchase data or signatures."));
            }
            for (int i = 0; i < purchaseDataList.size(); i++) {
                String purchaseData = purchaseDataList.get(i);
                // An item that fails verification is skipped with a warning and the query goes on,
                // but a verified item that can't be parsed aborts the query.
                if (!verifyPurchase(base64PublicKey, purchaseData, signatureList.get(i))) {
                    Log.w(TAG, "Signature verification failed for an owned " + itemType + " item: not added.");
                    continue;
                }
                try {
                    inventory.addPurchase(new Purchase(itemType, purchaseData));
                } catch (JSONException e) {
                    throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."));
                }
            }
            // A missing or empty token ends the loop after this page.
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
    }

    /** Unbinds the billing service; the helper can't be used afterwards. */
    public void dispose() {
        // The flags are set before unbinding, so an onServiceConnected that arrives late returns
        // early, and every public entry point throws from now on.
        disposed = true;
        setupDone = false;
        service = null;
        clearPurchaseFlow();
        ServiceConnection bound = connection;
        connection = null;
        if (bound != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // bound; that case is only logged.
                context.unbindService(bound);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Billing service was not bound", e);
            }
        }
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of.");
    }

    /** RESPONSE_CODE of a store answer: absent means OK; anything but a number is a bad response. */
    private static int responseCodeOf(Bundle answer) {
        // Examples: a null bundle or no RESPONSE_CODE gives 0 (OK); an Integer or Long 7 gives 7;
        // a String "0" gives IABHELPER_BAD_RESPONSE, because only Numbers are accepted.
        Object code = answer == null ? null : answer.get(RESPONSE_CODE);
        if (code == null) return BILLING_RESPONSE_RESULT_OK;
        if (code instanceof Number) return ((Number) code).intValue();
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * True only when signature (base64) is a valid SHA1withRSA signature of signedData made with the key whose
     * X.509 form base64PublicKey holds. Anything empty or malformed fails.
     */
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // An empty key, data or signature fails at once, before any crypto runs.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The public key is rebuilt from its base64 X.509 form on every call and is not
            // cached.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the purchase JSON exactly as received, taken as UTF-8 bytes, so
            // the data must not be reformatted before it is checked.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Log.w(TAG, "Purchase signature could not be verified", e);
            return false;
        }
    }
}
