/*
 * Static bridge that lets a Unity game drive the Google consent SDK on Android, fetching the
 * ConsentInformation singleton for the current Unity activity on every call. initialize requests a
 * consent update for one publisher ID and reports the outcome through a GdprCallback. The other
 * methods read the EEA-or-unknown flag, mark a test device with forced EEA geography, or store the
 * user's consent choice.
 */
package com.ixterix.plugin.gdpr;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.unity3d.player.UnityPlayer;

public class ComplianceCenter {

    public static void initialize(final GdprCallback callback, String publisherId) {
        ConsentInformation.getInstance(UnityPlayer.currentActivity)
                .requestConsentInfoUpdate(new String[]{publisherId}, new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus ignored) {
                        if (callback != null)
                            callback.onConsentLoadingSuccess(ConsentInformation.getInstance(UnityPlayer.currentActivity)
                                    .isRequestLocationInEeaOrUnknown());
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        // The error description is dropped, so the callback learns only that
                        // loading failed.
                        if (callback != null) callback.onConsentLoadingFail();
                    }
                });
    }

    public static boolean isUserFromEURegion() {
        return ConsentInformation.getInstance(UnityPlayer.currentActivity).isRequestLocationInEeaOrUnknown();
    }

    public static void activateDebug(String advertisingId) {
        ConsentInformation.getInstance(UnityPlayer.currentActivity).addTestDevice(advertisingId);
        // Forcing EEA geography makes the flag read true on the registered test device.
        ConsentInformation.getInstance(UnityPlayer.currentActivity).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
    }

    public static void makePersonalized(boolean personalized) {
        // true stores PERSONALIZED and false stores NON_PERSONALIZED, so this method never sets
        // any other status.
        ConsentInformation.getInstance(UnityPlayer.currentActivity)
                .setConsentStatus(personalized ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
    }
}
