/*
 * Holds an administrative division: the country as a base-data object, with province and city as
 * plain text. All three fields are null until they are set.
 */
package kd.fi.cas.info;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 行政区划：国家(基础资料)、省、市
 */
public class AdminDivision {
    private DynamicObject country;
    private String province;
    private String city;

    public DynamicObject getCountry() {
        return country;
    }

    public void setCountry(DynamicObject country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
