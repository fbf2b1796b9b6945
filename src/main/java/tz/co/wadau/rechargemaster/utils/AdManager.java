package tz.co.wadau.rechargemaster.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Keeps the one interstitial ad shown before recharging.
 */
public class AdManager {

    private static InterstitialAd interstitialAd;

    /**
     * Drops the ad kept so far, which shows only once, and loads the next one.
     */
    public static void createAd(Context context) {
        interstitialAd = null;
        InterstitialAd.load(context, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                interstitialAd = ad;
            }
        });
    }

    /**
     * @return the loaded ad, or null when none is loaded
     */
    public static InterstitialAd getAd() {
        return interstitialAd;
    }
}
