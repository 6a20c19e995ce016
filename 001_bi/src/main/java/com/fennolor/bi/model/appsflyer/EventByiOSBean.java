/*
 * Holds one iOS event record as plain text fields and has no logic of its own; Lombok generates
 * the accessors, equals, hashCode and toString.
 */
package com.fennolor.bi.model.appsflyer;

import lombok.Data;

/**
 * The generated equals and hashCode use all forty-four fields, so two records are equal only when
 * every string matches, nulls included.
 */
@Data
public class EventByiOSBean {
    /**
     * Lombok keeps the underscores in generated method names, giving getApp_id and setApp_id;
     * renaming a field renames those methods for every caller.
     */
    private  String  app_id ;
    private  String  api_version ;
    private  String  bundle_id ;
    private  String  event_name ;
    private  String  event_time ;
    private  String  event_value ;
    /**
     * Amounts, times and flags stay as unparsed strings, so readers must do any numeric conversion
     * and handle empty values.
     */
    private  String  event_revenue ;
    private  String  event_revenue_currency ;
    private  String  event_revenue_usd ;
    private  String  attributed_touch_type ;
    private  String  attributed_touch_time ;
    private  String  install_time ;
    private  String  af_cost_model ;
    private  String  af_cost_value ;
    private  String  af_cost_currency ;
    private  String  event_source ;
    private  String  af_prt ;
    private  String  media_source ;
    private  String  af_channel ;
    private  String  campaign ;
    private  String  af_c_id ;
    private  String  af_adset ;
    private  String  af_adset_id ;
    private  String  af_ad ;
    private  String  af_ad_id ;
    private  String  af_ad_type ;
    private  String  af_siteid ;
    private  String  af_sub_siteid ;
    private  String  is_retargeting ;
    private  String  retargeting_conversion_type ;
    private  String  idfa ;
    private  String  network_account_id ;
    private  String  os_version ;
    private  String  device_type ;
    private  String  device_model ;
    private  String  idfv ;
    private  String  appsflyer_id ;
    private  String  ip ;
    private  String  user_agent ;
    private  String  country_code ;
    private  String  event_time_selected_timezone ;
    private  String  selected_currency ;
    private  String  revenue_in_selected_currency ;
    private  String  customer_user_id ;
}
