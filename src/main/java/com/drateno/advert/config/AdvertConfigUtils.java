/*
 * Reads advert settings from AdvertConfigParams and converts them. The three switch methods turn a
 * stored text flag into a boolean. The two timing methods turn a number of seconds into
 * milliseconds, with a fallback when the value is missing or not a whole number.
 */
package com.drateno.advert.config;

import android.text.TextUtils;

import com.drateno.advert.params.AdvertConfigParams;
import com.drateno.base.utils.LogUtils;

import java.util.Locale;

/**
 * 在线参数解析帮助类
 */
public class AdvertConfigUtils {

    /**
     * isTrunOnAdvertInterstitial
     * <br/><b>package:</b><br/>返回插屏广告在线参数开关
     * <br/><b>file:</b><br/>AdvertConfigUtils.java
     * <br/>
     */
    public static boolean isTrunOnAdvertInterstitial() {
        String result = AdvertConfigParams.getActiveConfigParam(AdvertConfigParams.AdType.Platform_InterstitialAd);
        if (TextUtils.isEmpty(result))
            return false;

        // Only "on", after trimming and lower-casing, counts as enabled. So " ON " gives true,
        // while "yes", "1", null or an empty value give false.
        return "on".equals(result.trim().toLowerCase(Locale.getDefault()));
    }
    
    /**
     * isTrunOnAdvertVideo
     * <br/><b>package:</b><br/>返回视频广告在线参数开关
     * <br/><b>file:</b><br/>AdvertConfigUtils.java
     * <br/>
     */
    public static boolean isTrunOnAdvertVideo() {
        String result = AdvertConfigParams.getActiveConfigParam(AdvertConfigParams.AdType.Platform_VideoAd);
        if (TextUtils.isEmpty(result))
            return false;

        // Same rule as the interstitial switch, read from the video ad entry.
        return "on".equals(result.trim().toLowerCase(Locale.getDefault()));
    }

    /**
     * isTrunOnAdvertBanner
     * <br/><b>package:</b><br/>返回横幅广告在线参数开关
     * <br/><b>file:</b><br/>AdvertConfigUtils.java
     * <br/>
     */
    public static boolean isTrunOnAdvertBanner() {
        String result = AdvertConfigParams.getActiveConfigParam(AdvertConfigParams.AdType.Platform_BannerAd);
        if (TextUtils.isEmpty(result))
            return false;

        // Same rule again, read from the banner ad entry.
        return "on".equals(result.trim().toLowerCase(Locale.getDefault()));
    }

    /**
     * getIntervalAdvertInterstitial
     * <br/><b>package:</b><br/>返回插屏广告间隔, 单位毫秒
     * <br/><b>file:</b><br/>AdvertConfigUtils.java
     * <br/>
     */
    public static long getIntervalAdvertInterstitial() {
        String result = AdvertConfigParams.getIntervalConfigParam(AdvertConfigParams.AdType.Platform_InterstitialAd);
        if (!TextUtils.isEmpty(result)) {
            try {
                // The stored value is seconds, so "30" gives 30000. The text is not trimmed, so
                // "30 " or "1.5" make parseLong throw, and the method falls through to 0.
                return Long.parseLong(result) * 1000;
            } catch (NumberFormatException e) {
                LogUtils.e("YOnlineConfigUtils, 获取插屏间隔失败 >>> 类型转换失败，请检查后台填写是否有错");
                e.printStackTrace();
            }
        }
        return 0L;
    }

    /**
     * getSwitchingCycle
     * <br/><b>package:</b><br/>获取旗帜广告切换周期
     * <br/><b>file:</b><br/>AdvertConfigUtils.java
     * <br/>
     * @return 单位ms, 默认返回30000（0.5分钟）
     */
    public static long getSwitchingCycle() {
        String result = AdvertConfigParams.getSwitchingCycleConfigParam(AdvertConfigParams.AdType.Platform_BannerAd);
        if (!TextUtils.isEmpty(result)) {
            try {
                // "45" gives 45000 ms. An empty or unparsable value falls back to the 30000 below.
                return Long.parseLong(result) * 1000;
            } catch (NumberFormatException e) {
                LogUtils.e("YOnlineConfigUtils, 获取插屏间隔失败 >>> 类型转换失败，请检查后台填写是否有错");
                e.printStackTrace();
            }
        }
        return 30000;
    }

}
