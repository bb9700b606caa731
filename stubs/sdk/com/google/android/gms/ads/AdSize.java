/* Stand-in for the Mobile Ads SDK (not available here): called members only; ads never load. */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
