// Stand-in for the ad SDK's entry point (com.yinli.sspad.sdk.YLAdSdk), which cannot be had here.
// It shows no ads: each load answers on the main thread. A splash ad closes at once, a reward ad
// reports a completed, verified view; banner, express and interstitial ads show nothing.
package com.yinli.sspad.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.yinli.sspad.sdk.bean.AdInfo;
import com.yinli.sspad.sdk.listener.YLAdLoadAdapter;
import com.yinli.sspad.sdk.listener.YLRewardAdAdapter;

import java.util.HashMap;

public final class YLAdSdk {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private YLAdSdk() {}

    public static void loadSplashAd(Activity activity, ViewGroup container, String adId, YLAdLoadAdapter listener) {
        MAIN.post(() -> listener.onAdClose(new AdInfo(adId)));
    }

    public static void loadRewardAd(Activity activity, String adId, YLRewardAdAdapter listener) {
        MAIN.post(() -> listener.onReward(new AdInfo(adId), true, new HashMap<>()));
    }

    public static void loadBannerAd(Activity activity, ViewGroup container, String adId, YLAdLoadAdapter listener) {}

    public static void loadExpressAd(Activity activity, ViewGroup container, String adId, YLAdLoadAdapter listener) {}

    public static void loadInteractionAd(Activity activity, String adId, YLAdLoadAdapter listener) {}
}
