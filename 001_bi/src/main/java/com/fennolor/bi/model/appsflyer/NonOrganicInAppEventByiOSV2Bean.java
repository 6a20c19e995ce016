/*
 * Lombok generates the getters and setters for the fields read from an AppsFlyer iOS in-app event
 * callback. The fields mirror the Android bean, except that the two device id fields are idfa and
 * idfv instead of advertising_id and android_id.
 */
package com.fennolor.bi.model.appsflyer;

import lombok.Data;

/**
 * AppsFlyer 非自然量应用内事件 iOS 回调(V2), 只含接入用到的字段; 其余字段由 JsonUtil 忽略
 */
@Data
public class NonOrganicInAppEventByiOSV2Bean {
    private  String  app_id ;
    private  String  event_name ;
    private  String  event_time ;
    private  String  event_time_selected_timezone ;
    private  String  attributed_touch_time ;
    private  String  media_source ;
    private  String  campaign ;
    private  String  af_c_id ;
    private  String  af_adset ;
    private  String  af_ad ;
    private  String  idfa ;
    private  String  idfv ;
    private  String  appsflyer_id ;
    private  String  os_version ;
    private  String  device_type ;
    private  String  ip ;
    private  String  country_code ;
}
