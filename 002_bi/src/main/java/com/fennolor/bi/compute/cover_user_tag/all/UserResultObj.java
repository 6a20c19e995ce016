/*
 * An immutable holder for one per-hour result row: its fields are set only in the constructor and
 * read through getters, which the hourly writers use to bind the hour, tag value and result.
 */
package com.fennolor.bi.compute.cover_user_tag.all;

/**
 * 按小时统计的一行结果：小时、id(服务器/渠道/平台)、标签值、结果数
 */
public class UserResultObj {
    private Integer hour;
    private String id;
    private String tagvalue;
    private Integer res;

    public UserResultObj(Integer hour, String id, String tagvalue, Integer res) {
        this.hour = hour;
        this.id = id;
        this.tagvalue = tagvalue;
        this.res = res;
    }

    public Integer getHour() {
        return hour;
    }

    public String getId() {
        return id;
    }

    public String getTagvalue() {
        return tagvalue;
    }

    public Integer getRes() {
        return res;
    }
}
