/*
 * Wraps AdMob banner and interstitial ads, plus an Analytics screen hit, for one Activity. The
 * constructor initializes MobileAds, builds one AdRequest that every later load reuses, and
 * creates the interstitial with its unit id. admob adds a banner to a given layout, and LoadAds
 * preloads the interstitial. displayInterstitial shows it using the time stored in
 * SmartPreferences, so that shows are spaced at least three minutes apart.
 */
package com.brinotra.forshared.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleLibs {

    private String appId = "ca-app-pub-0000000000000000~0000000000";
    private String bannerID = "ca-app-pub-0000000000000000/0000000000";
    private String interstitialID = "ca-app-pub-0000000000000000/0000000001";

    private Context context;
    private Activity activity;
    private Tracker mTracker;
    private AdRequest adRequest;
    private InterstitialAd interstitial;
    private SmartPreferences smartPreferences;

    public GoogleLibs(Context current) {

        context = current;
        // The cast requires the Context to be an Activity; any other Context throws
        // ClassCastException here.
        activity = (Activity) context;

        smartPreferences = new SmartPreferences(context);

        MobileAds.initialize(context, appId);
        adRequest = new AdRequest.Builder().build();
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(interstitialID);

    }

    public void admob(LinearLayout adview) {

        if (adview != null) {

            AdView adview_ads = new AdView(context);
            adview_ads.setAdSize(AdSize.BANNER);
            adview_ads.setAdUnitId(bannerID);
            adview_ads.loadAd(adRequest);
            adview.addView(adview_ads);

        }

    }

    public void analytics() {

        if (activity != null) {

            // Requires the app's Application class to be Apps, otherwise the cast throws.
            Apps application = (Apps) activity.getApplication();
            mTracker = application.getDefaultTracker();
            mTracker.setScreenName(activity.getPackageName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        }

    }

    public void LoadAds() {

        if (!interstitial.isLoaded()) {
            interstitial.loadAd(adRequest);
        }

    }

    public void displayInterstitial() {

        if (interstitial.isLoaded()) {

            Long admobtime = smartPreferences.getAdmobTime();
            Long timenow = System.currentTimeMillis();

            // Shows only after 180 000 ms have passed since the stored time; for example, if it
            // was last shown at t, the next show is allowed only once the time exceeds t + 180000.
            if (timenow > (admobtime + 180 * 1000)) {
                interstitial.show();
                smartPreferences.updateAdmobTime();
            }

        } else {

            // Nothing is shown on this call; a load starts so that a later call can show the ad.
            interstitial.loadAd(adRequest);

        }

    }

}
