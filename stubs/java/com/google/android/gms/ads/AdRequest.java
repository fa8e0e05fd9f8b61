/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads): 25.5.0 needs
 * play-services-ads-api, which is not served, and 19.0.1 has only the old API. Only the members the
 * app calls. Loads answer "no fill"; only a test's own call hands out an ad.
 */
package com.google.android.gms.ads;

/**
 * An ad request; carries nothing here.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
