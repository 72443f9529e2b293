/*
 * Hands the IAP_Manager's SKU-details and purchases LiveData objects to the UI as a ViewModel,
 * holding the same instances so billing updates reach observers; with a null IAP_Manager both
 * fields stay null.
 */
package com.taldario.common;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;
import java.util.Map;

public class AdManager_ViewModel extends ViewModel {

    public MutableLiveData<Map<String, SkuDetails>> skusWithSkuDetails;
    public MutableLiveData<List<Purchase>> purchases;


    public AdManager_ViewModel(AdManager adManager, IAP_Manager iap_manager) {
        if (iap_manager != null) {
            this.skusWithSkuDetails = iap_manager.skusWithSkuDetails;
            this.purchases = iap_manager.purchases;
        }
    }
}
