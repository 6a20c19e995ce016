/*
 * Holds one flat log record, mostly strings with Long eventtime and logid; Lombok @Data generates
 * accessors, equals, hashCode and toString over these fields.
 */
package com.fennolor.bi.model;

import lombok.Data;

@Data
public class BoostRankModel {
    public String logtime;
    public Long eventtime;
    public String dtimezone;
    public Long logid;
    public String logtype;
    public String projectid;
    public String platform;
    public String channel;
    public String subchan;
    public String idfa;
    public String devicesystem;
    public String devicemodel;
    public String clientip;
    public String keyword;
    public String callback;
    public String stepcode;
}
