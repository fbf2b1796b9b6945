/* Stand-in for Google Mobile Ads (no registry here serves it): every load gets a blank ad at once. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
