// Stand-in for the ad SDK's load listener (com.yinli.sspad.sdk.listener.YLAdLoadAdapter): callbacks that do nothing until overridden.
package com.yinli.sspad.sdk.listener;

import com.yinli.sspad.sdk.bean.AdInfo;

public class YLAdLoadAdapter {

    public void onError(int code, String msg) {}

    public void onAdClose(AdInfo adInfo) {}

    public void onAdClick(AdInfo adInfo) {}
}
