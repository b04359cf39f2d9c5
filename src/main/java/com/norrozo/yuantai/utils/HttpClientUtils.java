package com.norrozo.yuantai.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 网络请求: one client for the whole app, so a screen can cancel its own requests.
 */
public class HttpClientUtils {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void post(Context context, String url, RequestParams params,
                            AsyncHttpResponseHandler handler) {
        client.post(context, url, params, handler);
    }

    public static AsyncHttpClient getClient() {
        return client;
    }
}
