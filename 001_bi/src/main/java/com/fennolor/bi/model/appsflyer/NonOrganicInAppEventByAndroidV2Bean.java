package com.fennolor.bi.model.appsflyer;

import lombok.Data;

/**
 * AppsFlyer 非自然量应用内事件 Android 回调(V2), 只含接入用到的字段; 其余字段由 JsonUtil 忽略
 */
@Data
public class NonOrganicInAppEventByAndroidV2Bean {

    private String app_id; //应用的唯一标识符
    private String event_name; //触发事件的名称
    /**
     * The test sends "yyyy-MM-dd HH:mm:ss" in UTC and expects the log line to start with it in the
     * project's timezone.
     */
    private String event_time; //以UTC时区显示的日期时间(例如 2017-02-22 07:16:15)
    /**
     * Carries the offset as a suffix, for example ".000+0800" after the local time.
     */
    private String event_time_selected_timezone; //所选时区的事件时间(例如 2017-02-16 03:20:34.012+0100)
    private String attributed_touch_time; //上次接触点归因日期时间
    private String media_source; //媒体来源
    private String campaign; //活动名称
    private String af_c_id; //活动ID
    private String af_adset; //adset名称
    private String af_ad; //广告名称
    private String advertising_id; //Android广告ID
    private String android_id; //Android ID（不是advertising id）
    private String appsflyer_id; //独一无二的设备ID
    private String os_version; //操作系统版本
    private String device_type; //设备类型
    private String ip; //IP地址
    private String country_code; //两个字母的国家代码

}
