package com.taldario.common;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks to billing while its owner lives: asks for the purchases owned (and, with querySku, the
 * monthly subscription on sale) and posts them, together with the premium state.
 */
public class IAP_Manager implements LifecycleObserver {
    /**
     * Read only in onCreate, so it must be set before the owner reaches ON_CREATE.
     */
    public Boolean querySku = false;
    // Both start with a value, so observers never see null.
    public MutableLiveData<Map<String, SkuDetails>> skusWithSkuDetails = new MutableLiveData<>(new HashMap<>());
    public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>(Collections.emptyList());

    private final Context context;
    private BillingClient billingClient;

    public IAP_Manager(Context ctx) {
        this.context = ctx;
    }

    /**
     * The client lives from the owner's ON_CREATE to its ON_DESTROY.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        // Only a finished purchase changes anything; a cancelled flow leaves the state as it is.
        billingClient = new BillingClient(context, (code, list) -> {
            if (code == BillingClient.OK)
                processPurchases(list);
        });
        // Owned purchases are asked once per create, and the answer replaces both the list and the
        // premium state.
        billingClient.queryPurchases((code, list) -> {
            if (code == BillingClient.OK)
                processPurchases(list);
        });
        if (querySku) {
            billingClient.querySkuDetails(Collections.singletonList(Constants.SKU_MONTHLY_CURRENT), details -> {
                // Each answer builds a new map that replaces the old one; a product missing from
                // the answer drops out.
                Map<String, SkuDetails> map = new HashMap<>();
                for (SkuDetails d : details)
                    map.put(d.getSku(), d);
                skusWithSkuDetails.postValue(map);
            });
        }
    }

    /**
     * Any owned purchase makes the user premium; an empty list makes them not premium.
     */
    private void processPurchases(List<Purchase> list) {
        purchases.postValue(list);
        CommonData.getInstance().isPremium.postValue(!list.isEmpty());
    }

    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Before ON_CREATE there is no client, and the call does nothing.
        if (billingClient != null)
            billingClient.launchBillingFlow(activity, params);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        if (billingClient != null)
            billingClient.endConnection();
    }
}
