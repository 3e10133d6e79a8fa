/*
 * Keeps a "show ads" flag as LiveData that observers can watch and that survives configuration
 * changes.
 */
package org.telvonia.f1readerapp;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class F1ReaderViewModel extends ViewModel {

    private MutableLiveData<Boolean> showAdsLive = new MutableLiveData<>();

    public MutableLiveData<Boolean> getShowAdsLive() {
        return showAdsLive;
    }

    /**
     * setValue must be called on the main thread and notifies observers at once.
     */
    public void setShowAdsLive(boolean showAds) {
        this.showAdsLive.setValue(showAds);
    }

    /**
     * postValue works from any thread; if several posts happen before the main thread runs, only
     * the last value is delivered.
     */
    public void postShowAdsLive(boolean showAds) {
        this.showAdsLive.postValue(showAds);
    }
}
