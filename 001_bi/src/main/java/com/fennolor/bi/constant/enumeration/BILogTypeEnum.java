/*
 * Log types, each pairing a lowercase code compared against incoming logType strings with a
 * Chinese description; LogManager checks AD_EVENT's code to decide whether an ad event goes to
 * Kafka.
 */
package com.fennolor.bi.constant.enumeration;

/**
 * BI上报的日志类型
 */
public enum BILogTypeEnum {
    /**
     * 设备安装上报日志
     */
    AD_EVENT("adevent", "设备安装日志"),
    
    /**
     * 应用内事件上报日志
     */
    INAPP_EVENT("inappevent", "应用内事件日志"),
    
    /**
     * 冲榜任务
     */
    BOOST_RANK_TASK("boostranktask", "冲榜任务日志"),
    ;

    private final String code;
    private final String desc;
    
    BILogTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
