/*
 * Signs a user in, either automatically with the account and password saved by an earlier success
 * or from the form. Both paths call login, which posts the credentials, product ID and app version
 * name to the login action. On a true Result it saves the credentials and IDs and builds the
 * global User. It then registers the account as the push alias with the community ID as tag, opens
 * HomeActivity and finishes itself 1.5 seconds later. The isDone flag blocks a second form
 * submission while one is pending, and a progress toast appears only if the reply takes longer
 * than a second.
 */
package com.norrozo.yuantai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.norrozo.yuantai.bean.User;
import com.norrozo.yuantai.net.UrlUtil;
import com.norrozo.yuantai.utils.HttpClientUtils;
import com.norrozo.yuantai.utils.StringUtil;
import com.norrozo.yuantai.utils.UiUtil;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆界面
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private YuanTaiApplication application;

    private EditText etAccount;
    private EditText etPasd;
    private String account;
    private String pasd;
    /**
     * handleMessage runs AutoLogin for any plain message sent here; runnables posted through
     * postDelayed run their own code instead.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            AutoLogin();
        }
    };
    private SuperActivityToast superActivityToast;
    private Runnable runnableShowProgress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        application = (YuanTaiApplication) getApplication();
        AutoLogin();

    }

    /**
     * Looks up both fields itself, so it must run after setContentView. It fills each field with
     * its saved value and logs in only when both the account and the password are non-empty.
     */
    private void AutoLogin(){
        etAccount = (EditText) findViewById(R.id.et_login_account);
        etPasd = (EditText) findViewById(R.id.et_login_pasd);

        account = AndroidSharedPreferences.getString("account",null);
        if (!StringUtil.isEmpty(account)){
            etAccount.setText(account);
        }
        pasd = AndroidSharedPreferences.getString("pwd",null);
        if (!StringUtil.isEmpty(pasd)){
            etPasd.setText(pasd);
        }
        if (StringUtil.isEmpty(pasd) || StringUtil.isEmpty(account)){

        }else {
            login(account,pasd);
        }
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_froget_pasd){
            Intent intent = new Intent(LoginActivity.this,ChangePwdActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
        }
        if (v.getId() == R.id.btn_login){
            account = etAccount.getText().toString();
            pasd = etPasd.getText().toString();
            // An account is accepted if StringUtil treats it as an email or a mobile number; the
            // first field that fails is bounced and nothing is sent.
            boolean isEmail = StringUtil.isEmail(account);
            boolean isMobile = StringUtil.isMobile(account);
            if (StringUtil.isEmpty(account) || !(isMobile || isEmail)){
                UiUtil.viewBounce(etAccount);
            }
            else if (StringUtil.isEmpty(pasd)){
                UiUtil.viewBounce(etPasd);
            }
            else {

                // Ignores taps while a login request is pending, so no duplicate request is sent.
                if (!isDone){
                    return;
                }
                login(account,pasd);
            }
        }
        if (v.getId() == R.id.btn_register){
            Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

        }
    }
    /**
     * False from the start of login until its reply, failure or cancel callback runs.
     */
    boolean isDone = true;
    /**
     * 登录
     */
    private void login(final String account, final String pasd){
        System.out.println("--------------------->login");
        isDone = false;
        showSuperToastProgress(getString(R.string.logining));
        RequestParams params = new RequestParams();
        params.put("ProID", UrlUtil.XIANG_TAI);
        params.put("UserID", account);
        params.put("Pwd", pasd);
        // Sends the version name from getVersionCode, or an empty string if the package lookup
        // failed.
        params.put("AppVersion",getVersionCode(this));
        String url = UrlUtil.URL_HOME+ UrlUtil.ACTION_LOGIN;
        HttpClientUtils.post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                isDone = true;
                if (runnableShowProgress != null){
                    handler.removeCallbacks(runnableShowProgress);
                }
                if (superActivityToast != null){
                    superActivityToast.dismiss();
                }
                String jsonStr = new String(bytes);
                System.out.println("response-------------->"+jsonStr);
                try {
                    JSONObject response = new JSONObject(jsonStr);
                    // getBoolean throws if Result is missing, which ends in the catch as a data
                    // error.
                    boolean result = response.getBoolean("Result");
                    if (result){
                        // Credentials are saved as soon as the server accepts them, even if
                        // User.parser then returns null, so the next start logs in automatically
                        // again.
                        AndroidSharedPreferences.putString("account",account);
                        AndroidSharedPreferences.putString("pwd",pasd);
                        User user = User.parser(response);
                        if (user == null){
                            showSuperToastText(getString(R.string.data_error));
                        }else {
                            AndroidSharedPreferences.putString("communityID",user.getCommunityID());
                            AndroidSharedPreferences.putString("houseID",user.getHouseID());
                            AndroidSharedPreferences.putString("communityName",user.getCommunityName());
                            user.setAccount(account);
                            user.setPasd(pasd);
                            user.setIsLogin(true);
                            // Other screens, such as LifeFragment, read the logged-in user from
                            // this static field.
                            YuanTaiApplication.user = user;

                            Set<String> tags = new HashSet<>();
                            tags.add(user.getCommunityID());
                            // The alias is the account and the only tag is the community ID;
                            // mAliasCallback only prints the outcome.
                            JPushInterface.setAliasAndTags(getApplicationContext(),account,tags,mAliasCallback);


                            Intent intent = new Intent(LoginActivity.this,HomeActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
                            // Posted on the same handler, this finishes the activity 1500 ms after
                            // HomeActivity is started.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            },1500);
                        }
                    }else {
                        // On a false Result the server's ReturnMsg is shown unchanged.
                        String msg = response.getString("ReturnMsg");
                        showSuperToastText(msg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showSuperToastText(getString(R.string.data_error));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A progress toast already on screen is dismissed by showSuperToastText before the
                // error toast shows.
                handler.removeCallbacks(runnableShowProgress);
                isDone = true;
                System.out.println("error-------------->"+i);
                showSuperToastText(getString(R.string.login_failed));
            }

            @Override
            public void onCancel() {
                // Resetting the flag lets the form be submitted again after a cancelled request.
                isDone = true;
                System.out.print("-------------------->onCancel");
                super.onCancel();
            }
        });
    }

    /***********************
     * 极光推送接口回调
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs ;
            // Code 0 means success and 6002 a timeout; every result is only printed.
            switch (code) {
                case 0:
                    logs = "Set tag and alias success......";
                    break;
                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    break;
                default:
                    logs = "Failed with errorCode = " + code;
                    break;
            }
            System.out.println(logs);
        }
    };
    @Override
    protected void onStop() {
        // Cancels the requests tied to this activity as context, so no reply is handled after it
        // stops.
        HttpClientUtils.getClient().cancelRequests(this, true);
        super.onStop();
    }
    /**
     * 获取当前App的版本号
     * @param context
     * @return
     */
    private String getVersionCode(Context context){
        // Holds the versionName, not the numeric code; it stays empty when the package is not
        // found.
        String versionCode = "";
        try {
            versionCode = context.getPackageManager().getPackageInfo("com.norrozo.yuantai",0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }


    /**
     * Shows a ten-second progress toast only once a full second has passed; login's success and
     * failure paths remove the task if the reply comes first.
     */
    private void showSuperToastProgress(final String text){
        runnableShowProgress = new Runnable() {
            public void run() {
                //显示提示
                superActivityToast = new SuperActivityToast(LoginActivity.this, SuperToast.Type.PROGRESS);
                superActivityToast.setAnimations(SuperToast.Animations.POPUP);
                superActivityToast.setBackground(R.color.green_text);
                superActivityToast.setText(text);
                superActivityToast.setTextSize(SuperToast.TextSize.LARGE);
                superActivityToast.setDuration(10000);
                superActivityToast.show();
            }
        };
        handler.postDelayed(runnableShowProgress,1000);
    }

    /**
     * Dismisses any toast still showing, then shows a red standard toast with the given text for a
     * medium duration.
     */
    private void showSuperToastText(String text){
        if ( superActivityToast!=null && superActivityToast.isShowing()){
            superActivityToast.dismiss();
        }
        superActivityToast = new SuperActivityToast(LoginActivity.this, SuperToast.Type.STANDARD);
        superActivityToast.setAnimations(SuperToast.Animations.POPUP);
        superActivityToast.setDuration(SuperToast.Duration.MEDIUM);
        superActivityToast.setBackground(SuperToast.Background.RED);
        superActivityToast.setText(text);
        superActivityToast.setTextSize(SuperToast.TextSize.LARGE);
        superActivityToast.show();
    }
}
