/*
 * Holds the custom permission name used for JPush messages.
 */
package com.norrozo.yuantai;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.norrozo.yuantai.permission.JPUSH_MESSAGE";
    }
}
