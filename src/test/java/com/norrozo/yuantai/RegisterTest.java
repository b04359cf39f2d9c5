package com.norrozo.yuantai;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.norrozo.yuantai.net.UrlUtil;

import apphost.AppHost;
import stubserver.StubServer;

import static com.norrozo.yuantai.LoginTest.code;
import static com.norrozo.yuantai.LoginTest.field;
import static com.norrozo.yuantai.LoginTest.fill;
import static com.norrozo.yuantai.LoginTest.shows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Before
    public void server() {
        StubServer.start();
    }

    private static Activity registerScreen() throws Exception {
        LoginTest.loginScreen().findViewById(R.id.btn_register).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof RegisterActivity, 5000));
        return AppHost.top();
    }

    /** Opens the row's list and picks the entry with the given name once the server's list shows. */
    private static void pick(Activity screen, int row, String name) throws Exception {
        screen.findViewById(row).performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_select);
        assertTrue(AppHost.runUntil(() -> list.isShown() && list.getCount() > 0, 8000));
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        fail(name + " is not listed");
    }

    private static void chooseHouse(Activity screen) throws Exception {
        pick(screen, R.id.rl_addr_city, "广东省深圳市");
        pick(screen, R.id.rl_addr_community, "深圳市远台花园");
        pick(screen, R.id.rl_addr_building, "远台花园1栋");
        pick(screen, R.id.rl_addr_unit, "远台花园1栋1单元");
        pick(screen, R.id.rl_addr_house, "远台花园1栋1单元102室");
    }

    /** Whether the step's view is shown, under the step's image. */
    private static boolean onStep(Activity screen, int view, int image) throws Exception {
        ImageView step = (ImageView) screen.findViewById(R.id.iv_register_step);
        return AppHost.runUntil(() -> screen.findViewById(view) != null && screen.findViewById(view).isShown()
                && shadowOf(step.getDrawable()).getCreatedFromResId() == image, 5000);
    }

    // Job 4: the address is picked level by level from the server; picking an earlier level again
    // clears the later ones; agreeing enables next; the rule opens the agreement page.
    @Test
    public void selectAddress() throws Exception {
        Activity screen = registerScreen();
        CheckBox agree = (CheckBox) screen.findViewById(R.id.cb_agree);
        View next = screen.findViewById(R.id.btn_next_one);
        assertFalse(screen.findViewById(R.id.rl_addr_community).isEnabled());
        chooseHouse(screen);
        assertEquals("远台花园1栋1单元102室", ((TextView) screen.findViewById(R.id.tv_addr_house)).getText().toString());
        assertFalse(next.isEnabled());
        agree.performClick();
        assertTrue(next.isEnabled());

        pick(screen, R.id.rl_addr_building, "远台花园2栋");
        assertEquals("", ((TextView) screen.findViewById(R.id.tv_addr_unit)).getText().toString());
        assertEquals("", ((TextView) screen.findViewById(R.id.tv_addr_house)).getText().toString());
        assertFalse(screen.findViewById(R.id.rl_addr_house).isEnabled());
        assertFalse(agree.isChecked() || agree.isEnabled() || next.isEnabled());
        assertEquals("深圳市远台花园", ((TextView) screen.findViewById(R.id.tv_addr_community)).getText().toString());

        screen.findViewById(R.id.tv_rule).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof ActionDetailAct, 5000));
        assertEquals(UrlUtil.WEB_HOME + UrlUtil.ACTION_ITEM_RULE, AppHost.top().getIntent().getStringExtra("info_url"));
    }

    // Jobs 5 and 6: the house's phone is confirmed by its last 4 digits, back goes one step back
    // (button and key), the form's checks hold, and the new account is registered on the house.
    @Test
    public void registerAccountOnHouse() throws Exception {
        Activity screen = registerScreen();
        chooseHouse(screen);
        screen.findViewById(R.id.cb_agree).performClick();
        screen.findViewById(R.id.btn_next_one).performClick();
        assertTrue(onStep(screen, R.id.tv_num_prefix, R.mipmap.register_two));
        TextView prefix = (TextView) screen.findViewById(R.id.tv_num_prefix);
        assertTrue(AppHost.runUntil(() -> prefix.getText().toString().equals("1390000"), 8000));
        Button next = (Button) screen.findViewById(R.id.btn_next_two);
        fill(screen, R.id.et_fill_phone_num, "0001");
        assertFalse(next.isEnabled());
        fill(screen, R.id.et_fill_phone_num, "0002");
        assertTrue(next.isEnabled());

        screen.onBackPressed();
        assertTrue(onStep(screen, R.id.rl_addr_city, R.mipmap.register_one));
        screen.findViewById(R.id.btn_next_one).performClick();
        assertTrue(onStep(screen, R.id.tv_num_prefix, R.mipmap.register_two));
        AppHost.runUntil(() -> prefix.getText().length() == 7, 8000);
        fill(screen, R.id.et_fill_phone_num, "0002");
        screen.findViewById(R.id.btn_next_two).performClick();
        assertTrue(onStep(screen, R.id.et_submit_account, R.mipmap.register_three));
        screen.findViewById(R.id.btn_back).performClick();
        assertTrue(onStep(screen, R.id.tv_num_prefix, R.mipmap.register_two));
        screen.findViewById(R.id.btn_next_two).performClick();
        assertTrue(onStep(screen, R.id.et_submit_account, R.mipmap.register_three));

        Object step3 = field(screen, "submitInfoFragment");
        LoginTest.formChecks(screen, step3);
        fill(screen, R.id.et_submit_account, "13700000009");
        fill(screen, R.id.et_submit_pasd, "abcdef");
        fill(screen, R.id.et_submit_varcode, code(step3));
        screen.findViewById(R.id.btn_register_submit).performClick();
        assertTrue(shows(screen, screen.getString(R.string.register_succ)));
        assertTrue(AppHost.runUntil(screen::isFinishing, 5000));
        assertEquals("13700000009", AndroidSharedPreferences.getString("account", null));

        AppHost.launch();
        assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof HomeActivity, 10000));
        assertEquals("111102", YuanTaiApplication.user.getHouseID());
    }

    // A failed phone lookup shows the retry button, which asks again.
    @Test
    public void phoneLookupRetries() throws Exception {
        Activity screen = registerScreen();
        chooseHouse(screen);
        screen.findViewById(R.id.cb_agree).performClick();
        StubServer.stop();
        screen.findViewById(R.id.btn_next_one).performClick();
        assertTrue(onStep(screen, R.id.tv_num_prefix, R.mipmap.register_two));
        View retry = screen.findViewById(R.id.btn_reget_num);
        assertTrue(AppHost.runUntil(retry::isShown, 20000));
        StubServer.start();
        retry.performClick();
        TextView prefix = (TextView) screen.findViewById(R.id.tv_num_prefix);
        assertTrue(AppHost.runUntil(() -> prefix.getText().toString().equals("1390000"), 8000));
        assertFalse(retry.isShown());
    }
}
