/*
 * Lombok's @Data generates getters, setters, equals, hashCode, toString and a no-argument
 * constructor for this mutable ad-event row, so equality compares every field.
 */
package com.fennolor.bi.special_handle;

import lombok.Data;

/**
 * 广告事件(adevent)一行，字段顺序同CleanAdevent读取的列
 */
@Data
public class AdeventModel {
    /**
     * logtime is a string while eventtime is a number, and nothing in this class keeps the two
     * consistent.
     */
    private String logtime;
    /**
     * Event time and the two int ids are primitives that read as 0 when never set; every other
     * field is a string and reads as null.
     */
    private long eventtime;
    private String dtimezone;
    private String logid;
    private String logtype;
    private int projectid;
    private int platform;
    private String appid;
    private String osversion;
    private String devicetype;
    private String deviceid;
    private String adid;
    private String ip;
    private String ua;
    private String clicktime;
    private String country;
    private String tracker;
    private String trackername;
    private String networkname;
    private String campaignname;
    private String adgroup;
    private String creativename;
    private String campaignid;
    private String adgroupid;
    private String creativeid;
    private String orgld;
    private String keywordid;
    private String conversiontype;
    private String accountid;
    private String siteid;
    private String idfa;
    private String idfv;
    private String caid1;
    private String caid2;
    private String imei;
    private String oaid;
    private String androidid;
    /**
     * Lombok only capitalises the first letter, so snake-case fields get accessors such as
     * getAdvert_id and setProject_name.
     */
    private String advert_id;
    private String advert_name;
    private String project_id;
    private String project_name;
    private String mid1;
    private String mid2;
    private String mid3;
    private String mid4;
    private String mid5;
    private String mid6;
    private String trackid;
    private String trackname;
    private String attributiontype;
    private String attributiondeviceinfo;
    private String clickid;
    private String bichannel;
    private String photo_id;
    private String element_info;
    private String creative_components_info;
    private String media_category;
    private String dt;
    private String zlDeviceid;
}
