/*
 * Decides whether to show an interstitial ad before opening MainActivity, based on two flags in
 * the constants SharedPreferences. initializeConstants must run before initializeAds, because it
 * fills the flags that initializeAds reads. On the first launch, or with ads disabled,
 * MainActivity opens at once; otherwise it opens when the loaded ad is closed or when the ad fails
 * to load.
 */
package com.sylarix.cidertv.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sylarix.cidertv.R;
import com.sylarix.cidertv.ads.InterstitialShowController;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class SplashActivity extends AppCompatActivity {
    private InterstitialAd mInterstitialAd;
    /**
     * Both flags default to true and are overwritten from preferences in initializeConstants.
     */
    private boolean mShowAds = true;
    private boolean mFirstLaunch = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        initializeConstants();
        initializeAds();
    }

    private void initializeConstants() {
        final SharedPreferences constantsPreferences =
                getSharedPreferences(
                        getString(R.string.s_p_constants),
                        Context.MODE_PRIVATE);
        // A missing ads flag counts as enabled.
        mShowAds = constantsPreferences.getBoolean(getString(R.string.ads_enabled), true);
        final String FIRST_LAUNCH_KEY = getString(R.string.first_launch);
        mFirstLaunch = constantsPreferences.getBoolean(FIRST_LAUNCH_KEY, true);
        // The stored flag is cleared on the first run, so only that run reads true and skips the
        // ad.
        if (mFirstLaunch) {
            constantsPreferences.edit().putBoolean(FIRST_LAUNCH_KEY, false).apply();
        }
    }

    private void initializeAds() {
        // The ad is skipped on the very first launch or when ads are disabled.
        if (!mShowAds || mFirstLaunch) {
            startActivity(new Intent(this, MainActivity.class));
            return;
        }
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The show is reported to InterstitialShowController just before the ad is
                // displayed.
                InterstitialShowController.interstitialShown(SplashActivity.this);
                // Code to be executed when an ad finishes loading.
                mInterstitialAd.show();
            }

            @Override
            public void onAdClosed() {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                // Code to be executed when the interstitial ad is closed.
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                // Code to be executed when an ad request fails.
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }
}
