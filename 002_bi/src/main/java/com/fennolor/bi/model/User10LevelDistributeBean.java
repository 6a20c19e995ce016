/*
 * Mutable pair of an id and a level-band name used as a map key. Equals and hashCode both use the
 * two fields, so equal pairs share one entry.
 */
package com.fennolor.bi.model;

import java.util.Objects;

/**
 * id和10级一档的等级段名，作map的key
 */
public class User10LevelDistributeBean {
    private String id;
    private String levelName;

    public User10LevelDistributeBean() {
    }

    public User10LevelDistributeBean(String id, String levelName) {
        this.id = id;
        this.levelName = levelName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLevelName() {
        return levelName;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An exact class match is required, so subclasses never equal this type; a null field
        // compares equal only to another null.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        User10LevelDistributeBean that = (User10LevelDistributeBean) o;
        return Objects.equals(id, that.id)
                && Objects.equals(levelName, that.levelName);
    }

    @Override
    public int hashCode() {
        // This must agree with equals. Changing a field through a setter while the object is a key
        // moves its hash and strands the entry.
        return Objects.hash(id, levelName);
    }

}
