/*
 * Maps one client event log record from JSON onto public fields that Jackson reads and writes
 * directly, since the class has no getters or setters. Numeric ids such as projectid, platform and
 * subchan are Integer, so a missing value stays null instead of 0. The hand-written toString lists
 * every field in declaration order for logging.
 */
package com.fennolor.bi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped rather than raising an error, so clients can send extra keys
 * without breaking deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DownloaderModel {
    public String logtime;
    public Long eventtime;
    public String dtimezone;
    /**
     * logid is a String here, while BoostRankModel declares it as a Long, so the same id is typed
     * differently across the two models.
     */
    public String logid;
    public String logtype;
    /**
     * A non-numeric string in projectid, platform, subchan or the other Integer fields makes
     * Jackson fail the whole record, not just this field.
     */
    public Integer projectid;
    public Integer platform;
    public String channel;
    public Integer subchan;
    public String promotionchannel;
    public String deviceid;
    public String devicesystem;
    public String devicemodel;
    public String clientversion; // 版本号
    public String networktype;
    public String resolution;
    public String oaid;
    public String imei;
    public String androidid;
    public String gaid;
    public String mac;
    public String idfa;
    public String idfv;
    public String ua;
    public String isp;
    public String sessionid;
    public String sequence;
    public String sendtime;
    public String clientip;
    public String receivetime;
    public String stepcode;
    public String userid;
    // 邀请码
    public String invitecode;
    public String oldvalue;
    public String newvalue;
    public Integer activityid;
    public Integer itemid;
    public Integer num;
    public Integer reason;
    public Integer pageid;
    /**
     * pagetime is a Float, so fractional values are kept, but precision beyond about seven
     * significant digits is lost.
     */
    public Float pagetime;
    public String extra1;
    public String extra2;

    /**
     * Appends each field name and value in declaration order; null fields show as the text null
     * because StringBuilder.append prints null references that way. Adding a field means adding a
     * line here too.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DownloaderModel [");
        sb.append("logtime=").append(logtime);
        sb.append(", eventtime=").append(eventtime);
        sb.append(", dtimezone=").append(dtimezone);
        sb.append(", logid=").append(logid);
        sb.append(", logtype=").append(logtype);
        sb.append(", projectid=").append(projectid);
        sb.append(", platform=").append(platform);
        sb.append(", channel=").append(channel);
        sb.append(", subchan=").append(subchan);
        sb.append(", promotionchannel=").append(promotionchannel);
        sb.append(", deviceid=").append(deviceid);
        sb.append(", devicesystem=").append(devicesystem);
        sb.append(", devicemodel=").append(devicemodel);
        sb.append(", clientversion=").append(clientversion);
        sb.append(", networktype=").append(networktype);
        sb.append(", resolution=").append(resolution);
        sb.append(", oaid=").append(oaid);
        sb.append(", imei=").append(imei);
        sb.append(", androidid=").append(androidid);
        sb.append(", gaid=").append(gaid);
        sb.append(", mac=").append(mac);
        sb.append(", idfa=").append(idfa);
        sb.append(", idfv=").append(idfv);
        sb.append(", ua=").append(ua);
        sb.append(", isp=").append(isp);
        sb.append(", sessionid=").append(sessionid);
        sb.append(", sequence=").append(sequence);
        sb.append(", sendtime=").append(sendtime);
        sb.append(", clientip=").append(clientip);
        sb.append(", receivetime=").append(receivetime);
        sb.append(", stepcode=").append(stepcode);
        sb.append(", userid=").append(userid);
        sb.append(", invitecode=").append(invitecode);
        sb.append(", oldvalue=").append(oldvalue);
        sb.append(", newvalue=").append(newvalue);
        sb.append(", activityid=").append(activityid);
        sb.append(", itemid=").append(itemid);
        sb.append(", num=").append(num);
        sb.append(", reason=").append(reason);
        sb.append(", pageid=").append(pageid);
        sb.append(", pagetime=").append(pagetime);
        sb.append(", extra1=").append(extra1);
        sb.append(", extra2=").append(extra2);
        sb.append(']');
        return sb.toString();
    }
}
