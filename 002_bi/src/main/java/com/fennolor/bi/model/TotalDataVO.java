/*
 * Plain mutable record of one day's totals for a timezone, server, channel and platform. It has
 * getters and setters only, so instances compare by identity.
 */
package com.fennolor.bi.model;

/**
 * 一天的汇总数据
 */
public class TotalDataVO {
    private String day;
    /**
     * Primitive int and long fields default to 0, so a figure that was never set reads as zero
     * rather than null.
     */
    private int timezone;
    private int serverId;
    /**
     * The channel is held as a string, unlike the integer server and platform ids.
     */
    private String channelId;
    private int platformId;
    private int newDevice;
    private int newUser;
    private int roleCreate;
    private int firstPayUser;
    /**
     * The payment total is the only long field, which gives it a wider range than the int
     * counters.
     */
    private long payMoney;

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public int getTimezone() {
        return timezone;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public int getPlatformId() {
        return platformId;
    }

    public void setPlatformId(int platformId) {
        this.platformId = platformId;
    }

    public int getNewDevice() {
        return newDevice;
    }

    public void setNewDevice(int newDevice) {
        this.newDevice = newDevice;
    }

    public int getNewUser() {
        return newUser;
    }

    public void setNewUser(int newUser) {
        this.newUser = newUser;
    }

    public int getRoleCreate() {
        return roleCreate;
    }

    public void setRoleCreate(int roleCreate) {
        this.roleCreate = roleCreate;
    }

    public int getFirstPayUser() {
        return firstPayUser;
    }

    public void setFirstPayUser(int firstPayUser) {
        this.firstPayUser = firstPayUser;
    }

    public long getPayMoney() {
        return payMoney;
    }

    public void setPayMoney(long payMoney) {
        this.payMoney = payMoney;
    }

}
