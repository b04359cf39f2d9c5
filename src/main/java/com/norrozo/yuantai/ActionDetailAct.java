/*
 * Shows a detail page. The title and web address come from the launching intent's extras, and the
 * page loads inside a WebView with JavaScript on. The activity is registered with AppManager while
 * it is alive. When the intent carries a "type" extra, the unread count stored under that type is
 * set to zero and a "com.yuantai" broadcast names the type.
 */
package com.norrozo.yuantai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.norrozo.yuantai.utils.AppManager;

/**
 * 详情页: a title and a web page.
 */
public class ActionDetailAct extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_detail);
        // Paired with removeActivity in onDestroy, so AppManager's count of open pages includes
        // this one only while it exists.
        AppManager.getInstance().addActivity(this);

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.tv_detail_title)).setText(intent.getStringExtra("title"));
        WebView webView = (WebView) findViewById(R.id.wv_detail);
        webView.getSettings().setJavaScriptEnabled(true);
        // Without a client of its own, a link tapped in the page would be handed to another app
        // instead of loading in this view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(intent.getStringExtra("info_url"));

        // Opened from a notification: that type's unread count is read now.
        String type = intent.getStringExtra("type");
        if (type != null) {
            AndroidSharedPreferences.putInt(type, 0);
            // Sent after the count is saved, so a receiver that reads the preference for this type
            // sees 0.
            Intent i = new Intent("com.yuantai");
            i.putExtra("MsgType", type);
            sendBroadcast(i);
        }

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Replaces the default closing animation with a slide out to the right; it must
                // come right after finish to take effect.
                overridePendingTransition(0, R.anim.slide_out_right);
            }
        });
    }

    @Override
    protected void onDestroy() {
        AppManager.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
