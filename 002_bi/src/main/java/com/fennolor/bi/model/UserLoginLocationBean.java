/*
 * Holds an id, a city id and a province id as three mutable strings, with equality and hashing
 * computed from all three, so two beans with the same values act as the same key in a hash set or
 * map as long as they are not changed while stored.
 */
package com.fennolor.bi.model;

public class UserLoginLocationBean {

    private String id;
    private String cityId;
    private String provinceId;

    /**
     * Stores the three values as given; nulls are accepted, and hashCode, equals and toString all
     * handle them.
     */
    public UserLoginLocationBean(String id, String cityId, String provinceId){
        this.id = id;
        this.cityId = cityId;
        this.provinceId = provinceId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getprovinceId() {
        return provinceId;
    }

    public void setprovinceId(String provinceId) {
        this.provinceId = provinceId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each field folds in as 31 * result + fieldHash, with null counting as 0; with all three
        // fields null the result is 31 * (31 * (31 * 1 + 0) + 0) + 0 = 29791.
        result = prime * result + ((cityId == null) ? 0 : cityId.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((provinceId == null) ? 0 : provinceId.hashCode());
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
        // Compares exact runtime classes, so an instance of a subclass never equals an instance of
        // this class, even with the same three values.
        if (getClass() != obj.getClass()) {
            return false;
        }
        UserLoginLocationBean other = (UserLoginLocationBean) obj;
        // Two nulls count as a match, and otherwise String.equals decides; id and provinceId
        // repeat the same null-safe pattern.
        if (cityId == null) {
            if (other.cityId != null) {
                return false;
            }
        } else if (!cityId.equals(other.cityId)) {
            return false;
        }
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        if (provinceId == null) {
            if (other.provinceId != null) {
                return false;
            }
        } else if (!provinceId.equals(other.provinceId)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "UserLoginLocationBean [id=" + id + ", cityId=" + cityId + ", provinceId=" + provinceId + "]";
    }
}
