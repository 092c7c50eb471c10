package com.sylarix.cidertv;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.sylarix.cidertv.utils.http.VolleyConnector;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

/**
 * Prepares what the rest of the app takes without a context, and tracks which activity is current
 * and whether it is resumed, so that push messages know whether to notify.
 */
public class App extends Application {

    private Activity mCurrentActivity;
    private boolean mActivityResumed;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        VolleyConnector.initialize(this);
        YandexMetrica.activate(this,
                YandexMetricaConfig.newConfigBuilder(getString(R.string.yandex_api_key)).build());
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setActivityResumed(boolean resumed) {
        mActivityResumed = resumed;
    }

    public boolean isActivityResumed() {
        return mActivityResumed;
    }

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.analytics_tracking_id));
        }
        return mTracker;
    }
}
