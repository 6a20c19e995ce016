/*
 * Pair of an id and a user id whose equality covers both fields, so a hash set keeps one element
 * per distinct pair.
 */
package com.fennolor.bi.model;

import java.util.Objects;

/**
 * id和用户id，放在set里
 */
public class UserLossBean {
    private String id;
    private String userId;

    public UserLossBean() {
    }

    public UserLossBean(String id, String userId) {
        this.id = id;
        this.userId = userId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An exact class match is required, and two null fields compare equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserLossBean that = (UserLossBean) o;
        return Objects.equals(id, that.id)
                && Objects.equals(userId, that.userId);
    }

    @Override
    public int hashCode() {
        // This agrees with equals. Changing a field while the object sits in a set leaves it filed
        // under its old hash.
        return Objects.hash(id, userId);
    }

}
