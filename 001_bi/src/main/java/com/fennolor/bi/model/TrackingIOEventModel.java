/*
 * Holds one tracking event as a mutable bean: log and device details, ad placement and campaign
 * fields, payment fields and ten custom parameters. Lombok's @Data generates getters, setters,
 * equals and hashCode for every field, public or private. Because toString is written by hand,
 * Lombok keeps that version and does not generate its own. Public fields can be read and written
 * directly, while the private click and campaign fields are reachable from outside only through
 * the generated accessors.
 */
package com.fennolor.bi.model;

import lombok.Data;

/**
 * With no final fields, the constructor Lombok generates takes no arguments. The generated equals
 * and hashCode compare every non-static field, so two events differing in any one field are
 * unequal.
 */
@Data
public class TrackingIOEventModel {

    public String logtime;
    /**
     * activetime and logid are boxed Longs, so they start as null rather than 0 and can stay null.
     */
    public Long activetime;
    public String dtimezone;
    public Long logid;
    public String logtype;

    //项目id
    public String projectid;
    public String ryos;
    public String appkey;
    public String osversion;
    public String devicetype;
    public String deviceid;
    public String adid;
    public String aip;
    public String ua;
    public String clicktimeDate;
    /**
     * Only country has an initializer, so every new instance reports "cn" until a setter or direct
     * write changes it; all other fields start as null.
     */
    public String country = "cn";

    public String spreadurl;
    public String spreadname;
    public String channel;
    public String ry_adgroup_name;
    public String ry_adplan_name;
    public String ry_adcreative_name;
    public String ry_adgroup_id;
    public String ry_adplan_id;
    public String ry_adcreative_id;
    public String orgId;
    public String keywordId;
    public String conversionType;
    public String accountid;
    public String csite;
    public String idfa;
    public String idfv;
    public String caid1;
    public String caid2;
    public String imei;
    public String oaid;
    public String androidid;
    public String advert_id;
    public String advert_name;
    public String project_id;
    public String project_name;
    public String mid1;
    public String mid2;
    public String mid3;
    public String mid4;
    public String mid5;
    public String mid6;

    public String what;
    public String account;
    public String transactionId;
    /**
     * Boxed Float, so a missing amount stays null instead of defaulting to 0.0.
     */
    public Float currencyamount;
    public String paymenttype;
    public String currencytype;

    //自定义参数

    public String param1;
    public String param2;
    public String param3;
    public String param4;
    public String param5;
    public String param6;
    public String param7;
    public String param8;
    public String param9;
    public String param10;

    /**
     * Fields from here on are private, so other classes must use the Lombok accessors, such as
     * getClicktime and setClicktime. clicktime is numeric and sits apart from the string fields
     * clicktimeDate and clickDate.
     */
    private Long clicktime;
    private String uip;
    private String skey;
    private String attribution;
    private String campaignId;
    private String clickDate;
    private String adGroupId;
    private String creativeSetId;
    private String site_set_name;

    // advert_*, project_* and mid* fields are left out of this representation
    @Override
    public String toString() {
        // Fields are appended in declaration order. StringBuilder writes a null value as the text
        // "null", so a fresh instance prints "TrackingIOEventModel [logtime=null, activetime=null,
        // ..." with country=cn partway through.
        StringBuilder sb = new StringBuilder("TrackingIOEventModel [");
        sb.append("logtime=").append(logtime);
        sb.append(", activetime=").append(activetime);
        sb.append(", dtimezone=").append(dtimezone);
        sb.append(", logid=").append(logid);
        sb.append(", logtype=").append(logtype);
        sb.append(", projectid=").append(projectid);
        sb.append(", ryos=").append(ryos);
        sb.append(", appkey=").append(appkey);
        sb.append(", osversion=").append(osversion);
        sb.append(", devicetype=").append(devicetype);
        sb.append(", deviceid=").append(deviceid);
        sb.append(", adid=").append(adid);
        sb.append(", aip=").append(aip);
        sb.append(", ua=").append(ua);
        sb.append(", clicktimeDate=").append(clicktimeDate);
        sb.append(", country=").append(country);
        sb.append(", spreadurl=").append(spreadurl);
        sb.append(", spreadname=").append(spreadname);
        sb.append(", channel=").append(channel);
        sb.append(", ry_adgroup_name=").append(ry_adgroup_name);
        sb.append(", ry_adplan_name=").append(ry_adplan_name);
        sb.append(", ry_adcreative_name=").append(ry_adcreative_name);
        sb.append(", ry_adgroup_id=").append(ry_adgroup_id);
        sb.append(", ry_adplan_id=").append(ry_adplan_id);
        sb.append(", ry_adcreative_id=").append(ry_adcreative_id);
        sb.append(", orgId=").append(orgId);
        sb.append(", keywordId=").append(keywordId);
        sb.append(", conversionType=").append(conversionType);
        sb.append(", accountid=").append(accountid);
        sb.append(", csite=").append(csite);
        sb.append(", idfa=").append(idfa);
        sb.append(", idfv=").append(idfv);
        sb.append(", caid1=").append(caid1);
        sb.append(", caid2=").append(caid2);
        sb.append(", imei=").append(imei);
        sb.append(", oaid=").append(oaid);
        sb.append(", androidid=").append(androidid);
        sb.append(", what=").append(what);
        sb.append(", account=").append(account);
        sb.append(", transactionId=").append(transactionId);
        sb.append(", currencyamount=").append(currencyamount);
        sb.append(", paymenttype=").append(paymenttype);
        sb.append(", currencytype=").append(currencytype);
        sb.append(", param1=").append(param1);
        sb.append(", param2=").append(param2);
        sb.append(", param3=").append(param3);
        sb.append(", param4=").append(param4);
        sb.append(", param5=").append(param5);
        sb.append(", param6=").append(param6);
        sb.append(", param7=").append(param7);
        sb.append(", param8=").append(param8);
        sb.append(", param9=").append(param9);
        sb.append(", param10=").append(param10);
        // The private fields are printed as well, read directly because this method is inside the
        // class.
        sb.append(", clicktime=").append(clicktime);
        sb.append(", uip=").append(uip);
        sb.append(", skey=").append(skey);
        sb.append(", attribution=").append(attribution);
        sb.append(", campaignId=").append(campaignId);
        sb.append(", clickDate=").append(clickDate);
        sb.append(", adGroupId=").append(adGroupId);
        sb.append(", creativeSetId=").append(creativeSetId);
        sb.append(", site_set_name=").append(site_set_name);
        // The closing bracket pairs with the one opened in the StringBuilder's initial text.
        sb.append(']');
        return sb.toString();
    }
}
