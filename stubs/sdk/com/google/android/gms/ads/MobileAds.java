/* Stand-in for the Mobile Ads SDK (not available here): called members only; ads never load. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
