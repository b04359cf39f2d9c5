package com.norrozo.yuantai.base;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 弹出窗口: a subclass finds its views and sets its listeners in initViews and initEvents, which
 * run when it is built. A touch outside closes it.
 */
public abstract class BasePopupWindow extends PopupWindow {

    public BasePopupWindow(View contentView, int width, int height) {
        super(contentView, width, height, true);
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        init();
        initViews();
        initEvents();
    }

    public abstract void init();

    public abstract void initViews();

    public abstract void initEvents();

    public View findViewById(int id) {
        return getContentView().findViewById(id);
    }

    public void showViewCenter(View parent) {
        showAtLocation(parent, Gravity.CENTER, 0, 0);
    }
}
