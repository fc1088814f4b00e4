/*
 * Builds the online-parameter key for each ad setting from the enum constant's name plus a suffix
 * and looks it up in OnlineConfigAgent, giving an empty string when it is absent. For example,
 * getActiveConfigParam(Platform_VideoAd) reads Platform_VideoAd_Active.
 */
package com.drateno.advert.params;

import com.drateno.onlineconfig.OnlineConfigAgent;

/**
 * Names the online parameters of each ad type: {@code <type>_Active}, {@code <type>_Interval} and
 * {@code <type>_SwitchingCycle}.
 */
public class AdvertConfigParams {

    public enum AdType {
        Platform_InterstitialAd, Platform_VideoAd, Platform_BannerAd
    }

    public static String getActiveConfigParam(AdType type) {
        return OnlineConfigAgent.getInstance().getConfigParam(type.name() + "_Active", "");
    }

    public static String getIntervalConfigParam(AdType type) {
        return OnlineConfigAgent.getInstance().getConfigParam(type.name() + "_Interval", "");
    }

    public static String getSwitchingCycleConfigParam(AdType type) {
        return OnlineConfigAgent.getInstance().getConfigParam(type.name() + "_SwitchingCycle", "");
    }
}
