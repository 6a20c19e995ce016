/*
 * Holds a record id, a user id and a tag value as three mutable strings, with equals and hashCode
 * built from all three fields so that beans with equal values collapse to one entry when used as
 * set members or map keys.
 */
package com.fennolor.bi.model;

public class UserLoginPercentBean {
    private String id;
    private String userId;
    private String tagvalue;

    /**
     * Keeps the three values exactly as passed; null is allowed for each one.
     */
    public UserLoginPercentBean(String id, String userId, String tagvalue){
        this.id = id;
        this.userId = userId;
        this.tagvalue = tagvalue;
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

    public String getTagvalue() {
        return tagvalue;
    }

    public void setTagvalue(String tagvalue) {
        this.tagvalue = tagvalue;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Fields are folded in the order id, userId, tagvalue with null as 0; with only id set to
        // "a" (hash 97), the result is 31 * (31 * (31 * 1 + 97)) = 123008.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((userId == null) ? 0 : userId.hashCode());
        result = prime * result + ((tagvalue == null) ? 0 : tagvalue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same runtime class, so subclass instances are never equal to this
        // class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        UserLoginPercentBean other = (UserLoginPercentBean) obj;
        // A field matches when both sides are null or when String.equals holds; the same check
        // follows for userId and tagvalue.
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        if (userId == null) {
            if (other.userId != null) {
                return false;
            }
        } else if (!userId.equals(other.userId)) {
            return false;
        }
        if (tagvalue == null) {
            if (other.tagvalue != null) {
                return false;
            }
        } else if (!tagvalue.equals(other.tagvalue)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes; a null field prints as 'null', which looks the
        // same as the string "null".
        return "UserLoginPercentBean{" +
                "id='" + id + '\'' +
                ", userId='" + userId + '\'' +
                ", tagvalue='" + tagvalue + '\'' +
                '}';
    }
}
