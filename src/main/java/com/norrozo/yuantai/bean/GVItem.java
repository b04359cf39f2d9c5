package com.norrozo.yuantai.bean;

/**
 * 九宫格的一项: a service tile with its icon, its page and its unread count.
 */
public class GVItem {
    private final String name;
    private final int icon;
    /** Null for a service that has no page yet. */
    private final String url;
    private int num;

    public GVItem(String name, int icon) {
        this(name, icon, null);
    }

    public GVItem(String name, int icon, String url) {
        this.name = name;
        this.icon = icon;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
