/*
 * One unit; its id and name come from AddressItem's parsing of KEY and NAME.
 */
package com.norrozo.yuantai.bean;

import java.util.List;

/**
 * 单元
 */
public class Unit extends AddressItem {

    public String getUnitId() {
        return id;
    }

    public static List<Unit> parser(String jsonStr) {
        return parser(jsonStr, Unit.class);
    }
}
