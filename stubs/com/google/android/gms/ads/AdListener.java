// Stand-in for AdMob (an ad service, not rebuilt): the ad events this app listens to.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
