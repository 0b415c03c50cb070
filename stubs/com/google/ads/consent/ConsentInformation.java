// Stand-in for Google's ad consent library, which no registry here serves. It keeps what is set
// and asks no server, so the location is unknown. A game ships the real library; the plug-in's jar
// leaves this out.
package com.google.ads.consent;

import android.content.Context;

import java.util.ArrayList;

public class ConsentInformation {

    private static ConsentInformation mInstance;

    private final ArrayList<String> mTestDevices = new ArrayList<>();
    private DebugGeography mDebugGeography;
    private ConsentStatus mConsentStatus;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ConsentInformation();
        }
        return mInstance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        for (String publisherId : publisherIds) {
            if (publisherId == null || publisherId.isEmpty()) {
                listener.onFailedToUpdateConsentInfo("A publisher ID is empty");
                return;
            }
        }
        listener.onConsentInfoUpdated(mConsentStatus);
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public void addTestDevice(String deviceId) {
        mTestDevices.add(deviceId);
    }

    public void setDebugGeography(DebugGeography debugGeography) {
        mDebugGeography = debugGeography;
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        mConsentStatus = consentStatus;
    }
}
