/*
 * Callback for moving between fragments by index, forward or back.
 */
package com.norrozo.yuantai.bean;

public interface FragmentOptionListener {
    /**
     * 导航到指定的fragment
     */
    void onGo(int index);
    
    /**
     * 返回到指定的fragment
     */
    void onBack(int index);
}
