/*
 * Wraps the Facebook ads SDK for banner, native and interstitial ads, holding the created ad
 * objects so destroy can release them. setBanner adds and loads a banner, setNative creates either
 * one native ad or a manager for several, and setDisplay or getView put a native ad on screen. The
 * interstitial flow shares the interstitialLoaded flag, which the SDK listener sets on load and
 * clears on display, dismissal, error or click. showInterstitial shows the ad only when it has
 * loaded and more than 300000 ms (five minutes) have passed since the time kept in
 * SmartPreferences; otherwise it builds a fresh ad via setInterstitial.
 */
package com.brinotra.forshared.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdsManager;
import com.brinotra.forshared.R;

public class Facebook {
    private final Context context;
    private AdView adView;
    private NativeAd nativeAd;
    /**
     * Placement ids passed to the banner, native and interstitial constructors respectively.
     */
    private String bannerID = "YOUR_FACEBOOK_BANNER_PLACEMENT_ID";
    private String nativeID = "YOUR_FACEBOOK_NATIVE_PLACEMENT_ID";
    private String interstitialID = "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID";
    private InterstitialAd interstitialAd = null;
    private final SmartPreferences smartPreferences;
    private boolean interstitialLoaded = false;
    private NativeAdsManager nativeAdsManager;

    public Facebook(Context context) {
        this.context = context;
        smartPreferences = new SmartPreferences(context);
    }

    /**
     * Each call builds a new AdView, adds it to adLayout and starts loading; the latest one is
     * what adView() returns and destroy releases.
     */
    public void setBanner(LinearLayout adLayout, AdSize adSize) {
        if (context != null && adLayout != null && adSize != null) {
            adView = new AdView(context, bannerID, adSize);
            if (adView != null) {
                adLayout.addView(adView);
                adView.loadAd();
            }
        }
    }

    public AdView adView() {
        if (adView != null) {
            return adView;
        }
        return null;
    }

    /**
     * Releases whichever of the banner, interstitial and single native ad were created; a field
     * that was never set is skipped.
     */
    public void destroy() {
        if (adView != null) {adView.destroy();}
        if (interstitialAd != null) {interstitialAd.destroy();}
        if (nativeAd != null) {nativeAd.destroy();}
    }

    /* native */
    public void setNative(int count) {
        // A count of 0 creates a single NativeAd; any other count creates a manager for that many
        // ads, and neither is asked to load here.
        if (context != null) {
            if (count == 0) {
                nativeAd = new NativeAd(context, nativeID);
            } else {
                nativeAdsManager = new NativeAdsManager(context, nativeID, count);
            }
        }
    }

    public NativeAdsManager getNativeAdsManager() {
        if (nativeAdsManager != null) {
            return nativeAdsManager;
        }
        return null;
    }

    /**
     * Fills the adunit layout with the ad's title, body and icon, adds the AdChoices view and
     * registers the unit for clicks; returns false when the ad, layout or context is null or
     * inflation yields nothing.
     */
    public Boolean setDisplay(NativeAd adNative, LinearLayout linerLayout) {
        if (adNative != null && linerLayout != null && context != null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            if (layoutInflater != null) {
                // Inflated without attaching, then added explicitly on the next line so the unit
                // is appended to linerLayout.
                RelativeLayout adView = (RelativeLayout) layoutInflater.inflate(R.layout.adunit, linerLayout, false);
                if (adView != null) {
                    linerLayout.addView(adView);

                    ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.native_ad_icon);
                    TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
                    TextView nativeAdBody = (TextView) adView.findViewById(R.id.native_ad_body);
                    final LinearLayout adChoices = (LinearLayout) adView.findViewById(R.id.adChoices);

                    nativeAdTitle.setText(adNative.getAdTitle());
                    nativeAdBody.setText(adNative.getAdBody());

                    NativeAd.Image adIcon = adNative.getAdIcon();
                    NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

                    boolean logo = true;

                    if (logo) {
                        AdChoicesView adChoicesView = new AdChoicesView(context, adNative, true);
                        // Index 0 places the AdChoices view first inside its container.
                        adChoices.addView(adChoicesView, 0);
                    }

                    // Registers the whole inflated unit, so taps anywhere on it count as
                    // interaction with this ad.
                    adNative.registerViewForInteraction(adView);
                    return true;
                }
            }
        }
        return false;
    }

    public NativeAd getNativeAd() {
        if (nativeAd != null) {
            return nativeAd;
        }
        return null;
    }

    /**
     * Renders the ad with the SDK's built-in template for adType; returns null when the context or
     * ad is null or rendering yields no view.
     */
    public View getView(NativeAd adNative, NativeAdView.Type adType) {
        if (context != null && adNative != null) {
            View adView = NativeAdView.render(context, adNative, adType);
            if (adView != null) {
                return adView;
            }
        }
        return null;
    }

    /* Interstitial */
    public void setInterstitial() {
        if (context != null ) {
            // The ad this replaces is destroyed, and the flag waits for the new one to load.
            if (interstitialAd != null) {interstitialAd.destroy();}
            interstitialLoaded = false;
            interstitialAd = new InterstitialAd(context, interstitialID);
            // The listener keeps interstitialLoaded in step with the ad: true only between
            // onAdLoaded and the next display, dismissal, error or click.
            interstitialAd.setAdListener(new InterstitialAdListener() {

                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    interstitialLoaded = false;
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    interstitialLoaded = false;
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    interstitialLoaded = false;
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    interstitialLoaded = true;
                }

                @Override
                public void onAdClicked(Ad ad) {
                    interstitialLoaded = false;
                }
            });
            interstitialAd.loadAd();
        }
    }

    public boolean interstitialLoaded() {
        return interstitialLoaded;
    }

    /**
     * Trace: stored time 1000000 and now 1250000 gives 1250000 > 1300000, false, so
     * setInterstitial runs and a new ad starts loading instead of one being shown.
     */
    public void showInterstitial() {
        if (interstitialAd != null) {
            Long admobtime = smartPreferences.getAdmobTime();
            Long timenow = System.currentTimeMillis();
            if (interstitialLoaded && timenow > (admobtime + 300000L)) {
                interstitialAd.show();
                // Cleared at once so a second call cannot show the same ad again before the
                // listener reports.
                interstitialLoaded = false;
                // The five-minute check above reads getAdmobTime from the same SmartPreferences
                // that this call updates.
                smartPreferences.updateAdmobTime();
            } else {
                setInterstitial();
            }
        } else {
            setInterstitial();
        }
    }

    /**
     * Reloads the existing interstitial without resetting the flag; does nothing if
     * setInterstitial has never run.
     */
    public void loadInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.loadAd();
        }
    }
}
