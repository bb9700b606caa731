/* Stand-in for the Mobile Ads SDK (not available here): called members only; ads never load. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
