/*
 * Receives the outcome of initialize; success passes the EEA-or-unknown location flag.
 */
package com.ixterix.plugin.gdpr;

public interface GdprCallback {

    void onConsentLoadingSuccess(boolean isLegalConsentRequired);

    void onConsentLoadingFail();
}
