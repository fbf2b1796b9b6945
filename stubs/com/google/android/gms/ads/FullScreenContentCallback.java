/* Stand-in for Google Mobile Ads (no registry here serves it): every load gets a blank ad at once. */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
