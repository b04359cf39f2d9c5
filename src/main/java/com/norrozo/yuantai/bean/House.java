/*
 * One household option parsed from server JSON, usable as a selectable Source whose display name
 * is the full house name. parser maps KEY to the ID, TXT to the short name and NAME to the full
 * name.
 */
package com.norrozo.yuantai.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 户
 * 
 */
public class House implements Source {
    private String houseId;
    private String houseSimpleName;
    private String houseName;
    /**
     * Selection state for lists; not part of the JSON and false by default.
     */
    private boolean selected;

    /**
     * @param houseId
     *            the houseId to set
     */
    public void setHouseId(String houseId) {
        this.houseId = houseId;
    }

    /**
     * @return the houseId
     */
    public String getHouseId() {
        return houseId;
    }

    /**
     * @param houseName
     *            the houseName to set
     */
    public void setHouseName(String houseName) {
        this.houseName = houseName;
    }

    /**
     * Returns the full name from NAME, not the short TXT name.
     */
    @Override
    public String getName() {
        return houseName;
    }

    /**
     * @param houseSimpleName
     *            the houseSimpleName to set
     */
    public void setHouseSimpleName(String houseSimpleName) {
        this.houseSimpleName = houseSimpleName;
    }

    /**
     * @return the houseSimpleName
     */
    public String getHouseSimpleName() {
        return houseSimpleName;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean isSelected) {
        this.selected = isSelected;
    }

    /**
     * 解析json
     * 
     * @param jsonStr
     * @return
     */
    public static List<House> parser(String jsonStr) {
        // Never returns null: unparseable text gives an empty list, and a missing key in any
        // element stops parsing, so only the houses before that element are returned.
        List<House> list = new ArrayList<House>();
        try {
            JSONArray ja = new JSONArray(jsonStr);
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jsonObject = ja.getJSONObject(i);
                House house = new House();
                house.setHouseId(jsonObject.getString("KEY"));
                house.setHouseSimpleName(jsonObject.getString("TXT"));
                house.setHouseName(jsonObject.getString("NAME"));
                list.add(house);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
