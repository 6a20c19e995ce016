/*
 * Pairs each ad media code with its attribution network name; getMap turns all eight constants
 * into a code-to-name lookup.
 */
package com.fennolor.bi.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告媒体code(adv_common_insights.media)与归因平台媒体名(networkname)的对应
 */
public enum AdvCampaignEnum {
    FACEBOOK("facebook", "Facebook Installs"),
    GOOGLE("google", "Google Ads ACI"),
    TIKTOK("tiktok", "TikTok for Business"),
    APPLE("apple", "Apple Search Ads"),
    SNAPCHAT("snapchat", "Snapchat Installs"),
    UNITY("unity", "Unity Ads"),
    APPLOVIN("applovin", "AppLovin"),
    MINTEGRAL("mintegral", "Mintegral");

    private final String code;
    private final String name;

    AdvCampaignEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * code -> 媒体名
     */
    public static Map<String, String> getMap() {
        // A new HashMap is built on each call, so callers may change it freely; the eight codes
        // are distinct, so no put overwrites another.
        Map<String, String> map = new HashMap<>();
        for (AdvCampaignEnum e : values()) {
            map.put(e.code, e.name);
        }
        return map;
    }
}
