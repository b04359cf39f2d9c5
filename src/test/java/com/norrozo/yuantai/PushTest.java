/*
 * Sends JPush broadcasts to the app and checks the per-type counts stored in preferences, the
 * badges on the home and life grids, and which page an opened notification starts, both with home
 * open and after home has finished. push() wraps the content type in the JSON extra the receiver
 * reads, and it drains the main looper so the receiver has run before any assertion.
 */
package com.norrozo.yuantai;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apphost.AppHost;
import cn.jpush.android.api.JPushInterface;

import static com.norrozo.yuantai.HomeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    static void push(String action, String type) throws Exception {
        // The category matches the app's package. A null type sends "{}", an extra with no
        // CONTENT_TYPE at all.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).addCategory("com.norrozo.yuantai")
                .putExtra(JPushInterface.EXTRA_EXTRA, type == null ? "{}" : "{\"CONTENT_TYPE\":\"" + type + "\"}"));
        // Idling the main looper delivers the broadcast now, so counts and badges are updated
        // before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Job 14: received pushes count per type and the home and life badges follow.
    @Test
    public void receivedCountsPerType() throws Exception {
        Activity home = home();
        // Each received push adds one to its type. Two "Service" pushes give "2" on home tile 4,
        // and one "Bussiness" push gives "1" on life tile 4. Tile 0 and the "Communitys" count
        // stay untouched.
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "Service");
        assertEquals("1", badge(home, R.id.gv_home, 4));
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "Service");
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "Bussiness");
        assertEquals("2", badge(home, R.id.gv_home, 4));
        assertEquals("", badge(home, R.id.gv_home, 0));
        assertEquals("1", badge(home, R.id.gv_life, 4));
        assertEquals(2, AndroidSharedPreferences.getInt("Service", 0));
        assertEquals(1, AndroidSharedPreferences.getInt("Bussiness", 0));
        assertEquals(0, AndroidSharedPreferences.getInt("Communitys", 0));
    }

    // Job 14: opened with home open shows the type's page and clears its count and badge; one
    // without a type opens a blank page.
    @Test
    public void openedWithHomeOpen() throws Exception {
        Activity home = home();
        // A push with no type still opens a detail page, but without an info_url.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, null);
        assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof ActionDetailAct, 3000));
        Activity blank = AppHost.top();
        assertNull(blank.getIntent().getStringExtra("info_url"));
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "Activity");
        assertEquals("1", badge(home, R.id.gv_home, 5));
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "Activity");
        // The page opened from the typed push must be a new activity, not the blank one still on
        // top.
        assertTrue(AppHost.runUntil(() -> AppHost.top() != blank, 3000));
        Intent it = AppHost.top().getIntent();
        assertEquals(url("Activity.html"), it.getStringExtra("info_url"));
        assertEquals("Activity", it.getStringExtra("type"));
        assertEquals("", badge(home, R.id.gv_home, 5));
        // A default of -1 tells a count reset to 0 apart from a missing key.
        assertEquals(0, AndroidSharedPreferences.getInt("Activity", -1));
    }

    // Job 14: opened after leaving home restarts the app, logs in and shows the type's page.
    @Test
    public void openedAfterLeaving() throws Exception {
        Activity home = home();
        // The back key and finish() leave no home activity. The opened push must then start
        // RootActivity, which peekNextStartedActivity reads, carrying the notificationOpen flag
        // and the type.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.finish();
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "Lifetips");
        Intent root = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(RootActivity.class.getName(), root.getComponent().getClassName());
        assertTrue(root.getBooleanExtra("notificationOpen", false));
        assertEquals("Lifetips", root.getStringExtra("type"));
        // From RootActivity the app logs in again with the stored account and ends on the
        // "Lifetips" page, titled sh_tiesi.
        assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof ActionDetailAct, 10000));
        Intent it = AppHost.top().getIntent();
        assertEquals(home.getString(R.string.sh_tiesi), it.getStringExtra("title"));
        assertEquals(url("Lifetips.html"), it.getStringExtra("info_url"));
    }
}
