package com.norrozo.yuantai.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地址的一级 (城市, 小区, 楼栋, 单元), read like House: KEY is the id and NAME the full name, which
 * getName returns.
 */
abstract class AddressItem implements Source {
    String id;
    String name;
    private boolean selected;

    @Override
    public String getName() {
        return name;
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
     * Bad JSON or a missing key stops parsing, keeping the items already read; the result is
     * never null.
     */
    static <T extends AddressItem> List<T> parser(String jsonStr, Class<T> type) {
        List<T> list = new ArrayList<T>();
        try {
            JSONArray ja = new JSONArray(jsonStr);
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jsonObject = ja.getJSONObject(i);
                T item = type.newInstance();
                item.id = jsonObject.getString("KEY");
                item.name = jsonObject.getString("NAME");
                list.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }
}
