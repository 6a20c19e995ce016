package com.fennolor.bi.model.appsflyer;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field, so renaming a
 * field changes its accessor names too.
 */
@Data
public class EventByAndroidBean {

    private String app_id; //应用的唯一标识符。 在AppsFlyer "配置"->"应用" 部分中查找
    private String api_version; //此处说明你在自己的WebHook中的API版本。此版本只有在来自AppsFlyer的数据格式发生改变时才会被更新
    private String bundle_id; //应用的包名。Android应用会与app_id相同
    private String event_name; //触发事件的名称
    /**
     * Every timestamp is held as the raw text it arrives in and is never parsed here, so format
     * checks belong to the caller.
     */
    private String event_time; //以UTC时区显示的日期时间。(例如2017-02-22 07:16:15.573)
    /**
     * This is a JSON document stored as a string and needs a second parse to read its contents.
     */
    private String event_value; //JSON格式的事件值
    /**
     * Revenue and cost amounts are kept as strings, so convert them before doing any arithmetic.
     */
    private String event_revenue; //事件的收入值
    private String event_revenue_currency; //以三字母ISO 4217显示的事件货币(例如 "USD")
    private String event_revenue_usd; //与事件关联的收入，以美元表示
    private String attributed_touch_type; //认为所安装应用归属与接触点的类型。可能的值：点击，查看
    private String attributed_touch_time; //上次接触点归因日期时间，安装（例如 2017-02-21 06:02:06）
    private String install_time; //已安装应用安装日期时间（例如 2017-02-21 06:02:06）
    private String af_cost_model; //获取价格的模型。可能值如下: CPI, CPC, CPA, CPM, CPP, CPV, INSTALLS, 无
    private String af_cost_value; //成本
    private String af_cost_currency; //成本的货币（例如 "EUR"）
    private String event_source; //表述用户在跳转后参与目的的来源
    private String af_prt; //安装发生的合作伙伴
    private String media_source; //媒体来源已安装，即，所安装的应用归因于该广告。例如 "googleadwords_int"
    private String af_channel; //所安装的应用所归因之接触点渠道。例如："youtube", "facebook" 。
    private String campaign; //所安装的应用所归因之接触点活动。例如："testa","testb"
    private String af_c_id; //所安装的应用所归因之接触点活动的ID。数值
    private String af_adset; //所安装的应用所归因之接触点adset。例如："shoes", "shirts"
    private String af_adset_id; //所安装的应用所归因之接触点adset的ID。数值
    private String af_ad; //所安装的应用所归因之接触点广告。例如："regular"，"banner"
    private String af_ad_id; //所安装的应用所归因之接触点广告的ID。数值
    private String af_ad_type; //所安装的应用所归因之接触点广告类型
    private String af_siteid; //所安装的应用所归因之媒体网站的ID。通常由广告网络给予，通过适当的报告来帮助采集数据
    private String af_sub_siteid; //点击归因于所安装应用的搜索词或子网站ID。通过搜索词报告或子网站ID参数来帮助收集数据。
    private String is_retargeting; //属于再营销活动的安装或参与。
    private String retargeting_conversion_type; //安装或参与事件的再营销转换类型。可能值包括 “re_attribution” 以及 “re_engagement”
    private String advertising_id; //Android广告ID
    private String network_account_id; //用于注册网络的账号。通过适当的报告来帮助采集数据
    private String os_version; //操作系统版本
    private String device_type; //设备类型
    private String device_model; //设备型号
    private String android_id; //Android ID（不是advertising id）
    private String appsflyer_id; //独一无二的设备ID
    private String ip; //IP地址
    private String user_agent; //面向互联网浏览器上根据IP被报告的用户代理
    private String country_code; //两个字母的国家代码
    private String event_time_selected_timezone; //所选地区或时区的事件时间日期（例如 2017-02-16 03:20:34.012 +0100）
    private String selected_currency; //选择的货币
    private String revenue_in_selected_currency; //以所选货币表示的事件收入值（例如 0.99）
    private String customer_user_id; //客户标识, 由你提供

}
