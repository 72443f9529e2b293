// Stand-in for Play Billing's BillingClient, with a plain API of its own. Nothing is ever bought
// unless a test's own call says so. All answers are posted on the main looper.
//
//   BillingClient client = new BillingClient(context, updates);
//       updates.onPurchases(code, purchases) hears the end of each launchBillingFlow.
//   client.queryPurchases(listener)        -> listener.onPurchases(OK, purchases owned): empty = nothing bought
//   client.querySkuDetails(skus, listener) -> listener.onSkuDetails(details of those SKUs): empty unless a test set them
//   client.launchBillingFlow(activity, params) -> USER_CANCELED and updates.onPurchases(USER_CANCELED, empty);
//       for a SKU a test marked bought: OK and updates.onPurchases(OK, [purchase of that SKU])
//   client.endConnection()                 -> no more answers
//
// Test-only (static, outlive one test: reset them with no arguments at the end):
//   BillingClient.setSkuDetailsForTest(SkuDetails...)   products on sale
//   BillingClient.setPurchasedForTest(String... skus)    these SKUs count as bought
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;

    public interface PurchasesListener {
        void onPurchases(int responseCode, List<Purchase> purchases);
    }

    public interface SkuDetailsListener {
        void onSkuDetails(List<SkuDetails> details);
    }

    private static List<SkuDetails> skuDetailsForTest = Collections.emptyList();
    private static List<String> purchasedForTest = Collections.emptyList();

    public static synchronized void setSkuDetailsForTest(SkuDetails... details) {
        skuDetailsForTest = new ArrayList<>(Arrays.asList(details));
    }

    public static synchronized void setPurchasedForTest(String... skus) {
        purchasedForTest = new ArrayList<>(Arrays.asList(skus));
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesListener updates;
    private boolean ended;

    public BillingClient(Context context, PurchasesListener updates) {
        this.updates = updates;
    }

    public void queryPurchases(PurchasesListener listener) {
        List<Purchase> owned = new ArrayList<>();
        synchronized (BillingClient.class) {
            // All test-bought SKUs share one Purchase; none bought gives an empty list.
            if (!purchasedForTest.isEmpty()) owned.add(new Purchase(purchasedForTest));
        }
        post(() -> listener.onPurchases(OK, owned));
    }

    public void querySkuDetails(List<String> skus, SkuDetailsListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (SkuDetails d : skuDetailsForTest)
                if (skus.contains(d.getSku())) found.add(d);
        }
        post(() -> listener.onSkuDetails(found));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        boolean bought;
        synchronized (BillingClient.class) {
            // No purchase screen appears; the outcome depends only on setPurchasedForTest.
            bought = purchasedForTest.contains(sku);
        }
        // A SKU not marked bought always ends as USER_CANCELED, never any other error.
        int code = bought ? OK : USER_CANCELED;
        List<Purchase> purchases = bought
                ? Collections.singletonList(new Purchase(Collections.singletonList(sku)))
                : Collections.emptyList();
        if (updates != null) post(() -> updates.onPurchases(code, purchases));
        return code;
    }

    public void endConnection() {
        ended = true;
    }

    private void post(Runnable r) {
        main.post(() -> {
            if (!ended) r.run();
        });
    }
}
