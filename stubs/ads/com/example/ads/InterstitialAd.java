package com.example.ads;

import android.util.Log;

/*
 * Stand-in for the ad network's interstitial. The ad network is not rebuilt here: no ad is fetched,
 * and show() only logs that an interstitial was shown.
 * */
public class InterstitialAd {

    public void show() {
        Log.i("InterstitialAd", "interstitial shown");
    }
}
