/*
 * Lets ViewModelProvider build AdManager_ViewModel with the managers given here, since that view
 * model has no no-argument constructor.
 */
package com.taldario.common;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class AdManager_ViewModel_Factory extends ViewModelProvider.NewInstanceFactory {

    private final AdManager adManager;
    private final IAP_Manager iapManager;

    public AdManager_ViewModel_Factory(AdManager adManager, IAP_Manager iapManager) {
        this.adManager = adManager;
        this.iapManager = iapManager;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {

        // isAssignableFrom also accepts supertypes such as ViewModel itself; any other class is
        // rejected with IllegalArgumentException.
        if (modelClass.isAssignableFrom(AdManager_ViewModel.class)) {
            return (T) new AdManager_ViewModel(adManager,  iapManager);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }

}
