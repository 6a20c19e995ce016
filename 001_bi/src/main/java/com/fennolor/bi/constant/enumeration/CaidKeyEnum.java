/*
 * Fixed table pairing each developer id with a key string, looked up by id through getWithDevId.
 */
package com.fennolor.bi.constant.enumeration;

/**
 * CAID 开发者ID与公钥的对应关系
 */
public enum CaidKeyEnum {
    YSLZM_CHINA("10453", "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDvHZPUys3qVsFXOGgy9k0FxTcLh1hIu28R0VWL1LRXBaL18v5u0VOSWVQGdvx5o4q8//SrVNLjuCfFpqTFnKJMujRigqFv69rv+1YidykMJMRtpCSOC8mWuRVaJr2QAtmuOsdVGyNZYDV6te5K5hNQu8YTI9zmFQkNsPBDrGS1twIDAQAB"),

    LZCARD_CHINA("10600", "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyp871BkKA4nbHviuiG+7+9eCZlqLrGWDWYeguOrAGtY4NPFqncLsPcTZU79DhDwAItepJDRtjPFmwEt6v2bP2sVUOqZuGIq+nV3W3QMJi8nAoqP0uDPv9p18Lkhk6CxF9MLtjNsFeTFfBVkvSDO469jvStIQItCaOhjQSSmlTDwIDAQAB");
    
    
    /**
     * Compared by exact string value, so an id with extra spaces or leading zeros matches nothing.
     */
    private final String devId;
    
    private final String pubKey;
    
    CaidKeyEnum(String devId, String pubKey) {
        this.devId = devId;
        this.pubKey = pubKey;
    }
    
    /**
     * Linear scan with case-sensitive equals; returns null for an unknown or null id (equals(null)
     * is false) and the first match if ids ever repeat, e.g. "10600" yields LZCARD_CHINA.
     */
    public static CaidKeyEnum getWithDevId(String devId) {
        for (CaidKeyEnum caidKeyEnum : CaidKeyEnum.values()) {
            if (caidKeyEnum.devId.equals(devId)) {
                return caidKeyEnum;
            }
        }
        return null;
    }
    
    public String getDevId() {
        return devId;
    }
    
    public String getPubKey() {
        return pubKey;
    }
}
