/*
 * Mutable holder for one id's retention figures: registered count, logged-in count and the rate.
 * The rate is stored as given and is not computed here.
 */
package com.fennolor.bi.model;

/**
 * 留存：注册数、登录数、留存率
 */
public class UserDayLeftBean {
    private String id;
    /**
     * The counters and the rate start at zero rather than null, so unset values read as 0.
     */
    private Integer userCreateNum = 0;
    private Integer loginUserNum = 0;
    private Float dayLeft = 0f;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getUserCreateNum() {
        return userCreateNum;
    }

    public void setUserCreateNum(Integer userCreateNum) {
        this.userCreateNum = userCreateNum;
    }

    public Integer getLoginUserNum() {
        return loginUserNum;
    }

    public void setLoginUserNum(Integer loginUserNum) {
        this.loginUserNum = loginUserNum;
    }

    public Float getDayLeft() {
        return dayLeft;
    }

    public void setDayLeft(Float dayLeft) {
        this.dayLeft = dayLeft;
    }

}
