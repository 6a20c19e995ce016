/*
 * Holds a new-user count and a charge total under an id. Both are primitive ints starting at 0, so
 * a total above Integer.MAX_VALUE wraps negative.
 */
package com.fennolor.bi.model;

/**
 * 新增人数和充值金额
 */
public class NewUserNumAndQian {
    private String id;
    private int newNumber;
    private int totalQian;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getNewNumber() {
        return newNumber;
    }

    public void setNewNumber(int newNumber) {
        this.newNumber = newNumber;
    }

    public int getTotalQian() {
        return totalQian;
    }

    public void setTotalQian(int totalQian) {
        this.totalQian = totalQian;
    }

}
