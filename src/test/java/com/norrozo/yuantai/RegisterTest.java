/*
 * Drives RegisterActivity's three steps against the stub server: picking the address level by
 * level from dialog lists, confirming the house's phone by its last digits, and the account form
 * shared with the reset screen. Each step is recognised by its view being shown under the matching
 * step image. Holding the StubServer.class lock keeps a server reply back while the test pauses
 * and resumes the screen, which checks lookups that finish while the user is away. Stopping the
 * server checks failure handling and the retry button.
 */
package com.norrozo.yuantai;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.norrozo.yuantai.net.UrlUtil;

import apphost.AppHost;
import stubserver.StubServer;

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

    /**
     * Opens registration from the login screen's register button and requires RegisterActivity on
     * top.
     */
    private static Activity registerScreen() throws Exception {
        LoginTest.loginScreen().findViewById(R.id.btn_register).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof RegisterActivity, 5000));
        return AppHost.top();
    }

    /** Opens the row's list and picks the entry with the given name once the server's list shows. */
    private static void pick(Activity screen, int row, String name) throws Exception {
        // Each row opens a dialog whose list is filled from the server. The wait needs the list
        // shown and non-empty before matching by item text. The clicked view is built fresh from
        // the adapter, and a name that is not listed fails the test.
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
        // The levels go from city to house, because the community row starts disabled until a city
        // is chosen.
        pick(screen, R.id.rl_addr_city, "广东省深圳市");
        pick(screen, R.id.rl_addr_community, "深圳市远台花园");
        pick(screen, R.id.rl_addr_building, "远台花园1栋");
        pick(screen, R.id.rl_addr_unit, "远台花园1栋1单元");
        pick(screen, R.id.rl_addr_house, "远台花园1栋1单元102室");
    }

    /** The screen stopped and started again, as when the user leaves the app and comes back. */
    private static void leaveAndReturn(Activity screen) {
        // The lifecycle calls follow the platform order for leaving an activity and coming back to
        // it.
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(screen);
        system.callActivityOnStop(screen);
        system.callActivityOnRestart(screen);
        system.callActivityOnStart(screen);
        system.callActivityOnResume(screen);
    }

    /** Whether the step's view is shown, under the step's image. */
    private static boolean onStep(Activity screen, int view, int image) throws Exception {
        // Both conditions must hold together. The step image is compared by the resource id its
        // drawable was created from, through the Robolectric shadow.
        ImageView step = (ImageView) screen.findViewById(R.id.iv_register_step);
        return AppHost.runUntil(() -> screen.findViewById(view) != null && screen.findViewById(view).isShown()
                && shadowOf(step.getDrawable()).getCreatedFromResId() == image, 5000);
    }

    // Job 4: the address is picked level by level from the server, also after leaving during a
    // lookup; picking an earlier level again clears the later ones; agreeing enables next; the
    // rule opens the agreement page.
    @Test
    public void selectAddress() throws Exception {
        Activity screen = registerScreen();
        CheckBox agree = (CheckBox) screen.findViewById(R.id.cb_agree);
        View next = screen.findViewById(R.id.btn_next_one);
        assertFalse(screen.findViewById(R.id.rl_addr_community).isEnabled());
        // The city lookup is still pending while the screen is paused and resumed, and its reply
        // arrives only after the lock is released.
        synchronized (StubServer.class) {// the server holds its reply meanwhile
            screen.findViewById(R.id.rl_addr_city).performClick();
            leaveAndReturn(screen);
        }
        // The dialog from the held lookup is dismissed, so chooseHouse starts from a fresh dialog.
        ShadowDialog.getLatestDialog().dismiss();
        chooseHouse(screen);
        assertEquals("远台花园1栋1单元102室", ((TextView) screen.findViewById(R.id.tv_addr_house)).getText().toString());
        assertFalse(next.isEnabled());
        // Next stays disabled until the agreement box is checked once a house is picked.
        agree.performClick();
        assertTrue(next.isEnabled());

        // Picking building 2 must clear unit and house, disable the house row, uncheck and disable
        // agreement, disable next, and keep the community.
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
    // (button and key, also after the screen is recreated), the form's checks hold, and the new
    // account is registered on the house with the code texted to it.
    @Test
    public void registerAccountOnHouse() throws Exception {
        Activity screen = registerScreen();
        chooseHouse(screen);
        screen.findViewById(R.id.cb_agree).performClick();
        screen.findViewById(R.id.btn_next_one).performClick();
        assertTrue(onStep(screen, R.id.tv_num_prefix, R.mipmap.register_two));
        TextView prefix = (TextView) screen.findViewById(R.id.tv_num_prefix);
        // The phone prefix is fetched after step two opens. A wrong last part leaves next
        // disabled, and the right one enables it.
        assertTrue(AppHost.runUntil(() -> prefix.getText().toString().equals("1390000"), 8000));
        Button next = (Button) screen.findViewById(R.id.btn_next_two);
        fill(screen, R.id.et_fill_phone_num, "0001");
        assertFalse(next.isEnabled());
        fill(screen, R.id.et_fill_phone_num, "0002");
        assertTrue(next.isEnabled());

        // The back key on step two returns to step one instead of finishing the screen.
        screen.onBackPressed();
        assertTrue(onStep(screen, R.id.rl_addr_city, R.mipmap.register_one));
        screen.findViewById(R.id.btn_next_one).performClick();
        assertTrue(onStep(screen, R.id.tv_num_prefix, R.mipmap.register_two));
        // Here the wait checks only the prefix length of 7, not its digits.
        AppHost.runUntil(() -> prefix.getText().length() == 7, 8000);
        fill(screen, R.id.et_fill_phone_num, "0002");
        screen.findViewById(R.id.btn_next_two).performClick();
        assertTrue(onStep(screen, R.id.et_submit_account, R.mipmap.register_three));
        screen.findViewById(R.id.btn_back).performClick();
        assertTrue(onStep(screen, R.id.tv_num_prefix, R.mipmap.register_two));
        // No digits are filled again, so the value entered earlier must survive going back from
        // step three.
        screen.findViewById(R.id.btn_next_two).performClick();
        assertTrue(onStep(screen, R.id.et_submit_account, R.mipmap.register_three));

        // Recreated on step 3, as after a rotation: the same step, and back still goes one back.
        Bundle state = new Bundle();
        // Saving the state and building a new RegisterActivity from the same intent stands for a
        // rotation. It must reopen on step three with the address rows hidden.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, state);
        Activity again = Robolectric.buildActivity(RegisterActivity.class, screen.getIntent()).setup(state).get();
        assertTrue(onStep(again, R.id.et_submit_account, R.mipmap.register_three));
        assertFalse(again.findViewById(R.id.rl_addr_city).isShown());
        again.onBackPressed();
        assertTrue(onStep(again, R.id.tv_num_prefix, R.mipmap.register_two));
        // Back on the recreated screen must also go one step back rather than finish.
        assertFalse(again.isFinishing());
        TextView prefixAgain = (TextView) again.findViewById(R.id.tv_num_prefix);
        assertTrue(AppHost.runUntil(() -> prefixAgain.getText().toString().equals("1390000"), 8000));
        fill(again, R.id.et_fill_phone_num, "0002");
        again.findViewById(R.id.btn_next_two).performClick();
        assertTrue(onStep(again, R.id.et_submit_account, R.mipmap.register_three));

        // formChecks leaves the password as 123456 with a code texted to the account. The real
        // password and that code then replace them before submitting.
        LoginTest.formChecks(again, "13700000009");
        fill(again, R.id.et_submit_pasd, "abcdef");
        fill(again, R.id.et_submit_varcode, StubServer.textedCode("13700000009"));
        again.findViewById(R.id.btn_register_submit).performClick();
        assertTrue(shows(again, again.getString(R.string.register_succ)));
        assertTrue(AppHost.runUntil(again::isFinishing, 5000));
        assertEquals("13700000009", AndroidSharedPreferences.getString("account", null));

        // A fresh launch logs in with the newly saved account, and the user's house ID must be the
        // one registered.
        AppHost.launch();
        assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof HomeActivity, 10000));
        assertEquals("111102", YuanTaiApplication.user.getHouseID());
    }

    // Leaving during the phone lookup leaves no progress toast to come; a house without a phone
    // and a failed lookup show the retry button, which asks again; leaving right after
    // registering is safe.
    @Test
    public void phoneLookupRetries() throws Exception {
        Activity screen = registerScreen();
        chooseHouse(screen);
        screen.findViewById(R.id.cb_agree).performClick();
        // With the phone reply held, the screen is paused and resumed and time passes. No
        // get_phone_number progress text may appear.
        synchronized (StubServer.class) {// the server holds its reply meanwhile
            screen.findViewById(R.id.btn_next_one).performClick();
            assertTrue(onStep(screen, R.id.tv_num_prefix, R.mipmap.register_two));
            leaveAndReturn(screen);
            AppHost.runFor(1500);
            assertFalse(AppHost.texts(screen).contains(screen.getString(R.string.get_phone_number)));
        }

        screen.onBackPressed();
        assertTrue(onStep(screen, R.id.rl_addr_city, R.mipmap.register_one));
        // Only the house is picked again. This house's lookup gives data_error and shows retry,
        // and typed digits leave next disabled.
        pick(screen, R.id.rl_addr_house, "远台花园1栋1单元201室");
        screen.findViewById(R.id.btn_next_one).performClick();
        assertTrue(shows(screen, screen.getString(R.string.data_error)));
        View retry = screen.findViewById(R.id.btn_reget_num);
        assertTrue(retry.isShown());
        fill(screen, R.id.et_fill_phone_num, "0003");
        assertFalse(screen.findViewById(R.id.btn_next_two).isEnabled());

        screen.onBackPressed();
        assertTrue(onStep(screen, R.id.rl_addr_city, R.mipmap.register_one));
        pick(screen, R.id.rl_addr_house, "远台花园1栋1单元102室");
        // With the server stopped the lookup fails, and the wait allows up to 20000 for retry to
        // show. After a restart, retry fetches the prefix and hides itself.
        StubServer.stop();
        screen.findViewById(R.id.btn_next_one).performClick();
        assertTrue(onStep(screen, R.id.tv_num_prefix, R.mipmap.register_two));
        retry = screen.findViewById(R.id.btn_reget_num);
        assertTrue(AppHost.runUntil(retry::isShown, 20000));
        StubServer.start();
        retry.performClick();
        TextView prefix = (TextView) screen.findViewById(R.id.tv_num_prefix);
        assertTrue(AppHost.runUntil(() -> prefix.getText().toString().equals("1390000"), 8000));
        assertFalse(retry.isShown());

        fill(screen, R.id.et_fill_phone_num, "0002");
        screen.findViewById(R.id.btn_next_two).performClick();
        assertTrue(onStep(screen, R.id.et_submit_account, R.mipmap.register_three));
        fill(screen, R.id.et_submit_account, "13700000008");
        fill(screen, R.id.et_submit_pasd, "abcdef");
        screen.findViewById(R.id.btn_varcode).performClick();
        assertTrue(shows(screen, screen.getString(R.string.mic_varcode)));
        fill(screen, R.id.et_submit_varcode, StubServer.textedCode("13700000008"));
        screen.findViewById(R.id.btn_register_submit).performClick();
        // Success is judged by the account being saved, not by the screen finishing.
        assertTrue(AppHost.runUntil(() -> "13700000008".equals(AndroidSharedPreferences.getString("account", null)), 8000));
        // Back is pressed right after registering. After 2000 of run time the screen must be on
        // step two.
        screen.onBackPressed();
        AppHost.runFor(2000);
        assertTrue(onStep(screen, R.id.tv_num_prefix, R.mipmap.register_two));
    }
}
