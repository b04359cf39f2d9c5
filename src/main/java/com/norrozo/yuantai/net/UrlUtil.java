/*
 * Holds the server root and the names the app joins to it. API actions are appended to URL_HOME
 * and page names to WEB_HOME, so changing HOST moves every request and every page at once. Nothing
 * here adds a slash or encodes anything, so each name must already be valid path text.
 */
package com.norrozo.yuantai.net;

/**
 * 服务器地址与接口名
 */
public class UrlUtil {
    /**
     * 项目ID, sent with every request as ProID / PROID / proid / PRO_ID / _pid / pid.
     */
    public static final String XIANG_TAI = "xiangtai";

    /**
     * The one host setting: the server the app talks to, the stand-in server on this machine.
     */
    public static final String HOST = "http://localhost:8086/";

    /**
     * JSON API (POST) and web pages (GET).
     */
    public static final String URL_HOME = HOST + "api/";
    /**
     * Page names below are joined to this, and StringUtil.getItemUrl then appends the account,
     * community and house to the query.
     */
    public static final String WEB_HOME = HOST + "web/";

    /**
     * Appended directly to URL_HOME, so URL_HOME + ACTION_LOGIN ends in "api/Login".
     */
    public static final String ACTION_LOGIN = "Login";
    public static final String ACTION_ACCOUNT_VARCODE = "GetVarCode";
    public static final String ACTION_ACCOUNT_CHANGEPWD = "ChangePwd";
    public static final String ACTION_REGISTER = "Register";
    public static final String ACTION_GET_CITY = "GetCity";
    public static final String ACTION_GET_COMMUNITY = "GetCommunity";
    public static final String ACTION_GET_BUILDING = "GetBuilding";
    public static final String ACTION_GET_UNIT = "GetUnit";
    public static final String ACTION_GET_HOUSES = "GetHouses";
    public static final String ACTION_GET_HOUSE_PHONE = "GetHousePhone";
    public static final String ACTION_GET_NOTICE = "GetNotice";
    public static final String ACTION_TAKE_TOPTENBLOG = "TakeTopTenBlog";
    public static final String ACTION_TAKE_BOTTOMTENBLOG = "TakeBottomTenBlog";
    /**
     * The tests post multipart data here with the fields _uid, _cid, content and an img file part.
     */
    public static final String ACTION_SEND_TAKEPHOTO = "SendTakePhoto";
    /**
     * ListAdapter adds "?id=" and a post's image id to fetch that post's picture.
     */
    public static final String ACTION_BLOG_IMG = "GetBlogImg";
    public static final String ACTION_BLOG_GET_USER_IMG = "GetUserImg";
    public static final String ACTION_BLOG_USER_IMG = "UploadUserImg";

    /**
     * 页面
     */
    public static final String ACTION_ITEM_GONGGAO = "Notices.html";
    /**
     * This name already carries a query, so getItemUrl joins the user's values with "&", giving
     * "Notice.html?page=notice&account=...".
     */
    public static final String ACTION_ITEM_NOTICE = "Notice.html?page=notice";
    public static final String ACTION_ITEM_BAOXIU = "Repair.html";
    public static final String ACTION_ITEM_WY_TOUSU = "Complaint.html";
    public static final String ACTION_ITEM_JIAOFEI = "Payment.html";
    public static final String ACTION_ITEM_FUWU = "Service.html";
    public static final String ACTION_ITEM_HUODONG = "Activity.html";
    public static final String ACTION_ITEM_SH_TIESHI = "Lifetips.html";
    public static final String ACTION_ITEM_TG_YOUHUI = "Favourable.html";
    public static final String ACTION_ITEM_XIYI = "Laundry.html";
    public static final String ACTION_ITEM_ZHAOCAN = "Meals.html";
    public static final String ACTION_ITEM_ZHUANCHE = "Taxi.html";
    public static final String ACTION_ITEM_SHANGJIA = "Bussiness.html";
    public static final String ACTION_ITEM_BIANMIN = "Convenience.html";
    public static final String ACTION_ITEM_RULE = "Rule.html";
    public static final String ACTION_ITEM_MY_BAOXIU = "MyRepair.html";
    public static final String ACTION_ITEM_MY_TOUSU = "MyComplaint.html";
}
