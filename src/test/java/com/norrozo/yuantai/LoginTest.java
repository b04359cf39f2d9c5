package com.norrozo.yuantai;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AppHost;
import stubserver.StubServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void server() {
        StubServer.start();
    }

    static Activity loginScreen() throws Exception {
        AppHost.launch();
        assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof LoginActivity, 5000));
        return AppHost.top();
    }

    static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static boolean shows(Activity screen, String text) throws Exception {
        return AppHost.runUntil(() -> AppHost.texts(screen).contains(text), 8000);
    }

    // Job 1: the launcher opens the login screen; a saved account then logs in by itself.
    @Test
    public void startOpensLoginAndSavedAccountLogsIn() throws Exception {
        loginScreen();
        AppHost.runFor(1000);
        assertTrue(AppHost.top() instanceof LoginActivity);

        AndroidSharedPreferences.putString("account", "13800000001");
        AndroidSharedPreferences.putString("pwd", "123456");
        AppHost.launch();
        assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof HomeActivity, 10000));
        assertEquals("远台花园", ((TextView) AppHost.top().findViewById(R.id.tv_home_title)).getText().toString());
    }

    // Job 2: a right login saves the account, sets the push alias and tags, and opens home.
    @Test
    public void loginSavesAccountAndOpensHome() throws Exception {
        Activity login = loginScreen();
        fill(login, R.id.et_login_account, "13800000001");
        fill(login, R.id.et_login_pasd, "123456");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof HomeActivity, 10000));
        assertEquals("123456", AndroidSharedPreferences.getString("pwd", null));
        assertEquals("1", AndroidSharedPreferences.getString("communityID", null));
        assertEquals("111101", AndroidSharedPreferences.getString("houseID", null));
        assertEquals("13800000001", YuanTaiApplication.user.getAccount());
        assertEquals("13800000001", login.getSharedPreferences("jpush", 0).getString("alias", null));
        assertTrue(login.getSharedPreferences("jpush", 0).getStringSet("tags", null).contains("1"));
    }

    // Login's checks: a bad account or an empty password bounces; an email passes and the
    // server's refusal is toasted; a network failure toasts login_failed.
    @Test
    public void loginChecksAndFailures() throws Exception {
        Activity login = loginScreen();
        Button btnLogin = (Button) login.findViewById(R.id.btn_login);
        fill(login, R.id.et_login_account, "12345");
        fill(login, R.id.et_login_pasd, "123456");
        btnLogin.performClick();
        assertNotNull(login.findViewById(R.id.et_login_account).getAnimation());
        assertNull(login.findViewById(R.id.et_login_pasd).getAnimation());

        fill(login, R.id.et_login_account, "13800000001");
        fill(login, R.id.et_login_pasd, "");
        btnLogin.performClick();
        assertNotNull(login.findViewById(R.id.et_login_pasd).getAnimation());

        fill(login, R.id.et_login_account, "someone@example.com");
        fill(login, R.id.et_login_pasd, "123456");
        btnLogin.performClick();
        assertTrue(shows(login, "账号或密码错误"));

        StubServer.stop();
        fill(login, R.id.et_login_account, "13800000001");
        btnLogin.performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(login).contains(login.getString(R.string.login_failed)), 20000));
        assertTrue(AppHost.top() instanceof LoginActivity);
    }

    // Job 3: a code is texted and counted down, the new password is sent with it and saved, and the
    // server takes it at the next login.
    @Test
    public void resetPassword() throws Exception {
        loginScreen().findViewById(R.id.btn_froget_pasd).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof ChangePwdActivity, 5000));
        Activity reset = AppHost.top();
        Button btnCode = (Button) reset.findViewById(R.id.btn_varcode);
        fill(reset, R.id.et_submit_account, "13800000001");
        btnCode.performClick();
        assertFalse(btnCode.isEnabled());
        assertTrue(shows(reset, reset.getString(R.string.mic_varcode)));
        fill(reset, R.id.et_submit_pasd, "abcdef");
        fill(reset, R.id.et_submit_varcode, StubServer.textedCode("13800000001"));
        reset.findViewById(R.id.btn_register_submit).performClick();
        assertTrue(AppHost.runUntil(reset::isFinishing, 8000));
        assertEquals("abcdef", AndroidSharedPreferences.getString("pwd", null));

        AppHost.launch();
        assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof HomeActivity, 10000));
    }

    // Reset's checks (see formChecks).
    @Test
    public void resetChecks() throws Exception {
        loginScreen().findViewById(R.id.btn_froget_pasd).performClick();
        AppHost.runUntil(() -> AppHost.top() instanceof ChangePwdActivity, 5000);
        Activity reset = AppHost.top();
        formChecks(reset, "13800000001");
        assertFalse(reset.isFinishing());
    }

    /**
     * The checks of the account form that reset and register share: a non-mobile account, a
     * short password and a missing code bounce; the server refuses a wrong code. The account and
     * password are left as the given account / 123456, with a code texted to it.
     */
    static void formChecks(Activity screen, String account) throws Exception {
        View submit = screen.findViewById(R.id.btn_register_submit);
        fill(screen, R.id.et_submit_account, "someone@example.com");
        submit.performClick();
        assertNotNull(screen.findViewById(R.id.et_submit_account).getAnimation());
        fill(screen, R.id.et_submit_account, account);
        fill(screen, R.id.et_submit_pasd, "12345");
        submit.performClick();
        assertNotNull(screen.findViewById(R.id.et_submit_pasd).getAnimation());
        fill(screen, R.id.et_submit_pasd, "123456");
        fill(screen, R.id.et_submit_varcode, "111111");
        submit.performClick();
        assertNotNull(screen.findViewById(R.id.et_submit_varcode).getAnimation());

        screen.findViewById(R.id.btn_varcode).performClick();
        assertTrue(shows(screen, screen.getString(R.string.mic_varcode)));
        assertNotNull(StubServer.textedCode(account));
        fill(screen, R.id.et_submit_varcode, StubServer.textedCode(account).equals("111111") ? "222222" : "111111");
        submit.performClick();
        assertTrue(shows(screen, screen.getString(R.string.error_varcode)));
    }
}
