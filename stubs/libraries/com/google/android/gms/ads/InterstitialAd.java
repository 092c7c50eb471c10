// Stand-in for Google Mobile Ads (not served here, and no ad server is reachable): only the
// members that SplashActivity calls. With no ad server, loadAd delivers a blank ad and show()
// closes it at once; both answer on the main thread, as the real one does.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdListener mAdListener = new AdListener() {
    };
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest request) {
        Log.d("InterstitialAd", "Blank ad loaded for " + mAdUnitId);
        mHandler.post(() -> {
            mLoaded = true;
            mAdListener.onAdLoaded();
        });
    }

    public void show() {
        if (mLoaded) {
            mLoaded = false;
            mHandler.post(() -> mAdListener.onAdClosed());
        }
    }
}
