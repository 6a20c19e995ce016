/*
 * Mutable holder of an id, a tag value and two login counters; it only stores values and has no
 * equality of its own.
 */
package com.fennolor.bi.model;

/**
 * 登录2次、3次的人数
 */
public class UserDayLoginPercentBean {
    private String id;
    private String tagvalue;
    /**
     * Primitive counters default to 0 when never set.
     */
    private int twoLoginTimes;
    private int threeLoginTimes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTagvalue() {
        return tagvalue;
    }

    public void setTagvalue(String tagvalue) {
        this.tagvalue = tagvalue;
    }

    public int getTwoLoginTimes() {
        return twoLoginTimes;
    }

    public void setTwoLoginTimes(int twoLoginTimes) {
        this.twoLoginTimes = twoLoginTimes;
    }

    public int getThreeLoginTimes() {
        return threeLoginTimes;
    }

    public void setThreeLoginTimes(int threeLoginTimes) {
        this.threeLoginTimes = threeLoginTimes;
    }

}
