/*
 * Mutable holder for one id's churn figures: registered count, count not logged in, and the rate.
 * The rate is stored as given rather than derived.
 */
package com.fennolor.bi.model;

/**
 * 流失：注册数、未登录数、流失率
 */
public class UserDayLossBean {
    private String id;
    /**
     * All numeric fields start at zero instead of null, so unset figures read as 0.
     */
    private Integer userCreateNum = 0;
    private Integer unLoginUserNum = 0;
    private Float dayLoss = 0f;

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

    public Integer getUnLoginUserNum() {
        return unLoginUserNum;
    }

    public void setUnLoginUserNum(Integer unLoginUserNum) {
        this.unLoginUserNum = unLoginUserNum;
    }

    public Float getDayLoss() {
        return dayLoss;
    }

    public void setDayLoss(Float dayLoss) {
        this.dayLoss = dayLoss;
    }

}
