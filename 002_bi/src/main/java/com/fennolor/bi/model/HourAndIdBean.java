/*
 * Hour and id paired as a hash key. equals and hashCode use both fields, so two beans with equal
 * values find the same map entry, and null fields compare equal to null. Changing a field after
 * insertion changes the hash and strands the entry.
 */
package com.fennolor.bi.model;

import java.util.Objects;

/**
 * 小时和id，作map的key
 */
public class HourAndIdBean {
    private Integer hour;
    private String id;

    public HourAndIdBean() {
    }

    public HourAndIdBean(Integer hour, String id) {
        this.hour = hour;
        this.id = id;
    }

    public Integer getHour() {
        return hour;
    }

    public void setHour(Integer hour) {
        this.hour = hour;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Exact class comparison means a subclass instance never equals a HashAndIdBean, keeping
     * equals symmetric.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        HourAndIdBean that = (HourAndIdBean) o;
        return Objects.equals(hour, that.hour)
                && Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hour, id);
    }

}
