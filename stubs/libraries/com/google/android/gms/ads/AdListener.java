// Stand-in for Google Mobile Ads (not served here, and no ad server is reachable): only the
// members that SplashActivity calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
