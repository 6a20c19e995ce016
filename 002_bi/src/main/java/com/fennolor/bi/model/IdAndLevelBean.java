/*
 * Id and level paired as a map key. Both equals and hashCode cover both fields through
 * Objects.equals and Objects.hash, so null fields are allowed. A key must not be mutated while it
 * sits in a map.
 */
package com.fennolor.bi.model;

import java.util.Objects;

/**
 * id和等级，作map的key
 */
public class IdAndLevelBean {
    private String id;
    private Integer level;

    public IdAndLevelBean() {
    }

    public IdAndLevelBean(String id, Integer level) {
        this.id = id;
        this.level = level;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IdAndLevelBean that = (IdAndLevelBean) o;
        // Objects.equals compares Integer values, so a level of 1000 matches even when the two
        // Integer instances differ.
        return Objects.equals(id, that.id)
                && Objects.equals(level, that.level);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, level);
    }

}
