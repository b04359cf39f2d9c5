package com.norrozo.yuantai.utils;

import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * 界面工具
 */
public class UiUtil {

    /**
     * Shakes the view sideways to point at a field that needs fixing.
     */
    public static void viewBounce(View view) {
        TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
        shake.setDuration(500);
        shake.setInterpolator(new CycleInterpolator(4));
        view.startAnimation(shake);
    }
}
