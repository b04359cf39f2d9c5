/*
 * One city; its id and name come from AddressItem's parsing of KEY and NAME.
 */
package com.norrozo.yuantai.bean;

import java.util.List;

/**
 * 城市
 */
public class City extends AddressItem {

    public String getCityId() {
        return id;
    }

    public static List<City> parser(String jsonStr) {
        return parser(jsonStr, City.class);
    }
}
