/*
 * Static checks for blank, email and mobile-number strings, plus a builder that adds the user's
 * account, community and house to a page URL.
 */
package com.norrozo.yuantai.utils;

import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtil {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /** 11位大陆手机号 */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isEmpty(String str) {
        // Whitespace-only counts as empty, so "  " is empty.
        return str == null || str.trim().length() == 0;
    }

    public static boolean isEmail(String str) {
        return str != null && EMAIL.matcher(str).matches();
    }

    public static boolean isMobile(String str) {
        // "13800000001" passes: a 1, a second digit from 3 to 9, then nine more digits.
        // "12800000001" fails on its second digit.
        return str != null && MOBILE.matcher(str).matches();
    }

    /**
     * The page's URL with the user's account, community and house added to its query.
     */
    public static String getItemUrl(String url, String account, String communityId, String houseId) {
        // The values are appended exactly as given, with no URL encoding.
        return url + (url.contains("?") ? "&" : "?") + "account=" + account
                + "&communityID=" + communityId + "&houseID=" + houseId;
    }
}
