/*
 * Wraps one private preferences file named "yuantai" in static getters and setters. init must run
 * before any other call, because until then the shared field is null. Each put writes with commit.
 */
package com.norrozo.yuantai;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储: the app's saved account, community, house and unread counts.
 */
public class AndroidSharedPreferences {

    /**
     * Set by init; every accessor reads it.
     */
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("yuantai", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    /**
     * A null value removes the key.
     */
    public static void putString(String key, String value) {
        if (value == null) {
            preferences.edit().remove(key).commit();
        } else {
            preferences.edit().putString(key, value).commit();
        }
    }

    public static int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        // commit writes synchronously, so the next read sees the value at once.
        preferences.edit().putInt(key, value).commit();
    }
}
