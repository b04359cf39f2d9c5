/*
 * Holds the signed-in user's account, password, house and community details. parser fills only the
 * house ID, community ID and community name from a JSON object; account, password and the login
 * flag are set afterwards through setters. It returns null when any of the three keys is missing.
 */
package com.norrozo.yuantai.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户
 */
public class User {
    private String houseID;
    private String communityID;
    private String communityName;
    private String account;
    private String pasd;
    /**
     * Set only through setIsLogin, so parser leaves it false.
     */
    private boolean isLogin;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPasd() {
        return pasd;
    }

    public void setPasd(String pasd) {
        this.pasd = pasd;
    }

    public String getHouseID() {
        return houseID;
    }

    public void setHouseID(String houseID) {
        this.houseID = houseID;
    }

    public String getCommunityID() {
        return communityID;
    }

    public void setCommunityID(String communityID) {
        this.communityID = communityID;
    }

    public void setIsLogin(boolean isLogin) {
        this.isLogin = isLogin;

    }

    public boolean isLogin() {
        return isLogin;
    }

    public void setCommunityName(String communityName) {
        this.communityName = communityName;
    }

    public String getCommunityName() {
        return communityName;
    }

    /**
     * 解析json
     *
     * @param jsonObject
     * @return
     */
    public static User parser(JSONObject jsonObject) {
        // The user is created only after all three keys are read, so a missing key gives null
        // rather than a partly filled user: without "COMMUNITYName", getString throws before new
        // User() runs.
        User user = null;
        try {

            String houseID = jsonObject.getString("HOUSEID");
            String communityID = jsonObject.getString("COMMUNITYID");
            String communityName = jsonObject.getString("COMMUNITYName");
            user = new User();
            user.setHouseID(houseID);
            user.setCommunityID(communityID);
            user.setCommunityName(communityName);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }
}
