/*
 * Tests ComplianceCenter against the ConsentInformation class in the test classpath. That class
 * keeps the status and test devices in one shared instance and answers listeners at once. It fails
 * a request when any publisher id is null or empty and otherwise reports the stored status. It
 * always says the location is in the EEA or unknown.
 */
package com.ixterix.plugin.gdpr;

import android.app.Activity;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ComplianceCenterTest {

    @Test
    public void initializeAnswersSuccessOrFailure() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        final ArrayList<String> answers = new ArrayList<>();
        GdprCallback callback = new GdprCallback() {
            @Override
            public void onConsentLoadingSuccess(boolean isLegalConsentRequired) {
                answers.add("success " + isLegalConsentRequired);
            }

            @Override
            public void onConsentLoadingFail() {
                answers.add("fail");
            }
        };

        ComplianceCenter.activateDebug("test-device");
        ComplianceCenter.initialize(callback, "pub-0000000000000000");
        // The empty publisher id makes the consent request fail, so this call adds "fail".
        ComplianceCenter.initialize(callback, "");
        // A null callback with a failing request must neither throw nor add an answer, so the list
        // holds two entries.
        ComplianceCenter.initialize(null, "");
        // The ConsentInformation shown here always reports the location as EEA or unknown, and the
        // test expects legal consent to be required.
        assertEquals(Arrays.asList("success true", "fail"), answers);
        assertTrue(ComplianceCenter.isUserFromEURegion());
    }

    @Test
    public void makePersonalizedSetsTheStatus() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        final ConsentStatus[] status = new ConsentStatus[1];
        // getInstance returns one shared object whatever the context, so the status set here is
        // the one reported below.
        ComplianceCenter.makePersonalized(false);
        ConsentInformation.getInstance(UnityPlayer.currentActivity).requestConsentInfoUpdate(
                new String[]{"pub-0000000000000000"}, new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        status[0] = consentStatus;
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                    }
                });
        // requestConsentInfoUpdate calls the listener before returning, so status[0] is already
        // set when it is checked.
        assertEquals(ConsentStatus.NON_PERSONALIZED, status[0]);
    }
}
