// Stand-in for the ad SDK's description of a shown ad (com.yinli.sspad.sdk.bean.AdInfo).
package com.yinli.sspad.sdk.bean;

public class AdInfo {

    private final String adId;

    public AdInfo(String adId) {
        this.adId = adId;
    }

    public String getAdId() {
        return adId;
    }
}
