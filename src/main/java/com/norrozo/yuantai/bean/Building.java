/*
 * One building; its id and name come from AddressItem's parsing of KEY and NAME.
 */
package com.norrozo.yuantai.bean;

import java.util.List;

/**
 * 楼栋
 */
public class Building extends AddressItem {

    public String getBuildingId() {
        return id;
    }

    public static List<Building> parser(String jsonStr) {
        return parser(jsonStr, Building.class);
    }
}
