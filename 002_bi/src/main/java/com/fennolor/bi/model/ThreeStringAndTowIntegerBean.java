/*
 * Mutable holder of three string labels and two integer counters, with getters and setters only
 * and no equality of its own.
 */
package com.fennolor.bi.model;

/**
 * 三个字符串和两个整数
 */
public class ThreeStringAndTowIntegerBean {
    private String name1;
    private String name2;
    private String name3;
    /**
     * Both counters start at 0 rather than null, so a fresh instance can be read or added to at
     * once; the setters may still store null.
     */
    private Integer num1 = 0;
    private Integer num2 = 0;

    public String getName1() {
        return name1;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getName3() {
        return name3;
    }

    public void setName3(String name3) {
        this.name3 = name3;
    }

    public Integer getNum1() {
        return num1;
    }

    public void setNum1(Integer num1) {
        this.num1 = num1;
    }

    public Integer getNum2() {
        return num2;
    }

    public void setNum2(Integer num2) {
        this.num2 = num2;
    }

}
