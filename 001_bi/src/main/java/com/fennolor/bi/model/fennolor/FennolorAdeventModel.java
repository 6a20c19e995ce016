/*
 * Holds one ad-event record as a flat set of nullable fields, with Lombok generating accessors,
 * equals, hashCode and toString over all of them; the only built-in default is the country value.
 */
package com.fennolor.bi.model.fennolor;

import lombok.Data;

/**
 * Lombok generates getters and setters here, but the fields are also public, so direct assignment
 * skips any setter; equals and hashCode compare every field, so two records match only when all
 * values match.
 */
@Data
public class FennolorAdeventModel {

    public String logtime;
    public Integer eventtime;
    public String dtimezone;
    public Long logid;
    public String logtype;
    public Integer pid;
    public Integer platform;
    public String appid;
    public String osversion;
    public String devicetype;
    public String deviceid;
    public String adid;
    public String ip;
    public String ua;
    public String clicktime;
    public String country;
    public String tracker;
    public String trackername;
    public String networkname;
    public String campaignname;
    public String adgroup;
    public String creativename;
    public String campaignid;
    public String adgroupid;
    public String creativeid;
    public String orgid;
    public String keywordid;
    public String conversiontype;
    public String accountid;
    public String siteid;
    public String idfa;
    public String idfv;
    public String caid1;
    public String caid2;
    public String imei;
    public String oaid;
    public String androidid;
    public String advertId;
    public String advertName;
    public String projectId;
    public String projectName;
    public String mid1;
    public String mid2;
    public String mid3;
    public String mid4;
    public String mid5;
    public String mid6;
    public String mac;
    public String trackid;
    public String trackname;
    public Long clickid;


    /**
     * Because this constructor is declared explicitly, Lombok adds none; every field except
     * country starts null, and unboxing a null Integer or Long field throws.
     */
    public FennolorAdeventModel() {
        // Stays "cn" unless a setter or direct assignment replaces it, which may also set it to
        // null.
        this.country = "cn";
    }


}
