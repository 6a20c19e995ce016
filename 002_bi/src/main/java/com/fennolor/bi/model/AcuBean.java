/*
 * Accumulates a count and a running sum under an id; both Long fields start at 0L, so they stay
 * non-null unless a setter is given null.
 */
package com.fennolor.bi.model;

/**
 * 平台平均在线：时段数和在线人数和
 */
public class AcuBean {
    private String id;
    private Long number = 0L;
    private Long sumonlinenum = 0L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getNumber() {
        return number;
    }

    public void setNumber(Long number) {
        this.number = number;
    }

    public Long getSumonlinenum() {
        return sumonlinenum;
    }

    public void setSumonlinenum(Long sumonlinenum) {
        this.sumonlinenum = sumonlinenum;
    }

}
