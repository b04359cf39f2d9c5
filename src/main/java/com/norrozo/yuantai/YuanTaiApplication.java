package com.norrozo.yuantai;

import android.app.Application;

import com.norrozo.yuantai.bean.User;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用入口: holds the logged-in user and readies what the screens use.
 */
public class YuanTaiApplication extends Application {

    public static User user;

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidSharedPreferences.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
