/*
 * Mutable holder of an id, a tag value and two login counters, with getters and setters only and
 * no equality of its own.
 */
package com.fennolor.bi.model;

/**
 * 第一步、第二步登录人数
 */
public class UserLoginBean {
    private String id;
    private String tagvalue;
    /**
     * Primitive counters default to 0, so a step with no logins needs no explicit set.
     */
    private int firstLoginTimes;
    private int secondLoginTimes;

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

    public int getFirstLoginTimes() {
        return firstLoginTimes;
    }

    public void setFirstLoginTimes(int firstLoginTimes) {
        this.firstLoginTimes = firstLoginTimes;
    }

    public int getSecondLoginTimes() {
        return secondLoginTimes;
    }

    public void setSecondLoginTimes(int secondLoginTimes) {
        this.secondLoginTimes = secondLoginTimes;
    }

}
