/*
 * Passes the address straight to the shared IpUtil instance and returns its region array
 * unchanged.
 */
package com.fennolor.bi.util.ip;

import com.fennolor.bi.util.IpUtil;

/**
 * IP查国家、省份、城市，与IpUtil用同一个IP库(IPMaxMind)
 */
public class IPUtils {

    /**
     * {国家, 省份, 城市}，查不到时为null，出错时为{OTHER, OTHER, OTHER}
     */
    public static String[] getCountryPorvinceCity(String ip) {
        return IpUtil.instance().getRegionArrayByIp(ip);
    }
}
