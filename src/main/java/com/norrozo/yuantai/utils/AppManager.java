package com.norrozo.yuantai.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * 页面管理: the open detail pages, and whether the home screen has been left.
 */
public class AppManager {

    private static final AppManager instance = new AppManager();

    private final Stack<Activity> activities = new Stack<Activity>();
    /** True until HomeActivity starts, and again once it is left with the back key. */
    private boolean homeExit = true;

    public static AppManager getInstance() {
        return instance;
    }

    public boolean getHomeExit() {
        return homeExit;
    }

    public void setHomeExit(boolean homeExit) {
        this.homeExit = homeExit;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public int getActivityNums() {
        return activities.size();
    }

    public void killTopActivity() {
        activities.pop().finish();
    }
}
