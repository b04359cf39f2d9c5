/*
 * One community; its id and name come from AddressItem's parsing of KEY and NAME.
 */
package com.norrozo.yuantai.bean;

import java.util.List;

/**
 * 小区
 */
public class Community extends AddressItem {

    public String getCommunityId() {
        return id;
    }

    public static List<Community> parser(String jsonStr) {
        return parser(jsonStr, Community.class);
    }
}
