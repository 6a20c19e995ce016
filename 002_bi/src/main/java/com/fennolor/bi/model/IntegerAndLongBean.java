/*
 * Pairs an Integer head count with a Long amount. There is no equals or hashCode, so it holds
 * values rather than serving as a map key, and both fields are null after the no-arg constructor.
 */
package com.fennolor.bi.model;

/**
 * 一个整数(人数)和一个长整数(金额)
 */
public class IntegerAndLongBean {
    private Integer integerNum;
    private Long longNum;

    public IntegerAndLongBean() {
    }

    public IntegerAndLongBean(Integer integerNum, Long longNum) {
        this.integerNum = integerNum;
        this.longNum = longNum;
    }

    public Integer getIntegerNum() {
        return integerNum;
    }

    public void setIntegerNum(Integer integerNum) {
        this.integerNum = integerNum;
    }

    public Long getLongNum() {
        return longNum;
    }

    public void setLongNum(Long longNum) {
        this.longNum = longNum;
    }

}
