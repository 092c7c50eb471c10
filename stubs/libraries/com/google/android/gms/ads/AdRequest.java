// Stand-in for Google Mobile Ads (not served here, and no ad server is reachable): only the
// members that SplashActivity calls.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
