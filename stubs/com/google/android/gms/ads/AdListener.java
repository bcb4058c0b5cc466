/*
 * Stand-in for Google Play services' ad listener (com.google.android.gms.ads.AdListener): not the
 * real library, which an ad service needs; only the member the app calls.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    /** Called when a shown ad is closed. */
    public void onAdClosed() {
    }
}
