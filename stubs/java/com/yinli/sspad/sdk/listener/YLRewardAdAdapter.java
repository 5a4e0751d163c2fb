// Stand-in for the ad SDK's reward-ad listener (com.yinli.sspad.sdk.listener.YLRewardAdAdapter): callbacks that do nothing until overridden.
package com.yinli.sspad.sdk.listener;

import com.yinli.sspad.sdk.bean.AdInfo;

import java.util.Map;

public class YLRewardAdAdapter {

    public void onError(int code, String message) {}

    public void onReward(AdInfo adInfo, boolean rewardValid, Map<String, Object> extension) {}
}
