/*
 * A ViewPager that refuses every touch, so its pages change only from code such as setCurrentItem.
 */
package com.norrozo.yuantai.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 主页的tab: the bottom bar switches the pages, a swipe doesn't.
 */
public class TabViewPager extends ViewPager {

    public TabViewPager(Context context) {
        super(context);
    }

    public TabViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never intercepting leaves touches to the page's own children; only paging by swipe is
        // lost.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Not consuming the event passes it back up to the parent.
        return false;
    }
}
