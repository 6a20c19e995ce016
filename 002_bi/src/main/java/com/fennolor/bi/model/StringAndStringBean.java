/*
 * Mutable pair of strings used as a hash key. Equality and hash both come from the two fields
 * together, so instances holding the same pair share one map entry.
 */
package com.fennolor.bi.model;

import java.util.Objects;

/**
 * 两个字符串，作map的key
 */
public class StringAndStringBean {
    private String string1;
    private String string2;

    public StringAndStringBean() {
    }

    public StringAndStringBean(String string1, String string2) {
        this.string1 = string1;
        this.string2 = string2;
    }

    public String getString1() {
        return string1;
    }

    public void setString1(String string1) {
        this.string1 = string1;
    }

    public String getString2() {
        return string2;
    }

    public void setString2(String string2) {
        this.string2 = string2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison means a subclass instance never equals a plain instance, even
        // with the same strings.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        StringAndStringBean that = (StringAndStringBean) o;
        return Objects.equals(string1, that.string1)
                && Objects.equals(string2, that.string2);
    }

    @Override
    public int hashCode() {
        // This must stay in step with equals. Calling a setter while the object is a map key moves
        // its hash and leaves the entry unreachable.
        return Objects.hash(string1, string2);
    }

}
