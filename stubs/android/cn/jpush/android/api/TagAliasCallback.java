/*
 * Stand-in for the JPush Android SDK, which no package registry serves (see JPushInterface).
 */
package cn.jpush.android.api;

import java.util.Set;

/**
 * Told the outcome of setAliasAndTags: code 0 on success.
 */
public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
