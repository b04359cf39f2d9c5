package com.norrozo.yuantai.bean;

/**
 * Contract for list items: a display name plus a mutable selected flag.
 */
public interface Source {
    /**
     * 对象名称
     */
    String getName();

    boolean isSelected();

    /**
     * @param isSelected 是否选中
     */
    void setSelected(boolean isSelected);
}
