/*
 * Two integers and a string bundled as one composite map key. Equality and hashing cover all three
 * fields in the same order, so beans built from equal values collide on purpose and land in one
 * entry. Nulls are accepted in any field. Mutating a field after insertion makes the entry
 * unreachable.
 */
package com.fennolor.bi.model;

import java.util.Objects;

/**
 * 两个整数和一个字符串，作map的key
 */
public class IntegerAndIntegerAndStringBean {
    private Integer number1;
    private Integer number2;
    private String string;

    public IntegerAndIntegerAndStringBean() {
    }

    public IntegerAndIntegerAndStringBean(Integer number1, Integer number2, String string) {
        this.number1 = number1;
        this.number2 = number2;
        this.string = string;
    }

    public Integer getNumber1() {
        return number1;
    }

    public void setNumber1(Integer number1) {
        this.number1 = number1;
    }

    public Integer getNumber2() {
        return number2;
    }

    public void setNumber2(Integer number2) {
        this.number2 = number2;
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IntegerAndIntegerAndStringBean that = (IntegerAndIntegerAndStringBean) o;
        // Integer fields are compared by value through Objects.equals, so new beans of (1000, 2,
        // "a") are equal even though 1000 is outside the Integer cache.
        return Objects.equals(number1, that.number1)
                && Objects.equals(number2, that.number2)
                && Objects.equals(string, that.string);
    }

    @Override
    public int hashCode() {
        // The hash uses the same three fields as equals, which keeps equal beans in the same
        // bucket.
        return Objects.hash(number1, number2, string);
    }

}
