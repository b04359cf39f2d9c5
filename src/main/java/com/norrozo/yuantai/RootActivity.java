package com.norrozo.yuantai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 启动页: opens the login screen; opened from a notification, it keeps the pushed type for
 * HomeActivity.
 */
public class RootActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getBooleanExtra("notificationOpen", false)) {
            AndroidSharedPreferences.putString("openType", intent.getStringExtra("type"));
        }
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
