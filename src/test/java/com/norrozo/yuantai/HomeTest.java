/*
 * Robolectric tests of the home screen and its detail page, run against the stub server with a
 * stored login so that launching reaches HomeActivity by itself. home() logs in and returns the
 * home activity. badge() reads a tile's count, url() builds the detail URL expected for a page,
 * opened() clicks and returns the Intent of the newly started ActionDetailAct, and tiles() checks
 * every tile of a grid through opened(). PushTest reuses these helpers through a static import.
 */
package com.norrozo.yuantai;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.norrozo.yuantai.net.UrlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AppHost;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The account and password are stored before AppHost.launch(), so the launch logs in without
     * the form, and the test fails unless HomeActivity ends up on top.
     */
    static Activity home() throws Exception {
        StubServer.start();
        AndroidSharedPreferences.putString("account", "13800000001");
        AndroidSharedPreferences.putString("pwd", "123456");
        AppHost.launch();
        assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof HomeActivity, 10000));
        return AppHost.top();
    }

    /**
     * The wait covers a grid that has not yet laid out child i. A count view that is not visible
     * reads as "", so a hidden badge and an empty one compare equal.
     */
    static String badge(Activity a, int grid, int i) throws Exception {
        GridView gv = (GridView) a.findViewById(grid);
        AppHost.runUntil(() -> gv.getChildCount() > i, 3000);
        TextView tv = (TextView) gv.getChildAt(i).findViewById(R.id.tv_item_num);
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
    }

    /**
     * The query joins with "&" when the page already has one, so "Notice.html?page=notice&id=2"
     * gets "&account=…" and "Notices.html" gets "?account=…". The account, community and house
     * values match the login that home() stores.
     */
    static String url(String page) {
        return UrlUtil.WEB_HOME + page + (page.contains("?") ? "&" : "?") + "account=13800000001&communityID=1&houseID=111101";
    }

    /**
     * The activity on top is captured before the click, so the wait only ends when a different
     * activity has started, and that activity must be an ActionDetailAct.
     */
    static Intent opened(Runnable click) throws Exception {
        Activity before = AppHost.top();
        click.run();
        assertTrue(AppHost.runUntil(() -> AppHost.top() != before, 3000));
        assertTrue(AppHost.top() instanceof ActionDetailAct);
        return AppHost.top().getIntent();
    }

    /**
     * The adapter must hold exactly one entry per page. A null page marks a tile that opens
     * nothing, and that tile is skipped. The tile's name must become the title extra, and page +
     * ".html" must give the info_url.
     */
    static void tiles(Activity a, int grid, String... pages) throws Exception {
        GridView gv = (GridView) a.findViewById(grid);
        assertEquals(pages.length, gv.getAdapter().getCount());
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == null) continue;
            View tile = gv.getChildAt(i);
            // A copy of i is needed because the lambda can only capture an effectively final
            // value.
            int p = i;
            Intent it = opened(() -> gv.performItemClick(tile, p, p));
            assertEquals(((TextView) tile.findViewById(R.id.tv_item_name)).getText(), it.getStringExtra("title"));
            assertEquals(url(pages[i] + ".html"), it.getStringExtra("info_url"));
        }
    }

    // Job 7: title, 8 tiles with saved badges, the latest notice, and the pages tiles/notice/more open;
    // started again with no user in memory (after the process was killed), it rebuilds the user.
    @Test
    public void homeTab() throws Exception {
        // Index i is tile i of the home grid and stores count i + 1, so each badge differs:
        // "Service" at index 4 stores 5. An empty key stores nothing, so that tile's badge must
        // read "".
        String[] keys = {"Communitys", "", "", "", "Service", "Activity", "Lifetips", "Favourable"};
        for (int i = 0; i < 8; i++) if (!keys[i].isEmpty()) AndroidSharedPreferences.putInt(keys[i], i + 1);
        Activity home = home();
        assertEquals("远台花园", ((TextView) home.findViewById(R.id.tv_home_title)).getText().toString());
        for (int i = 0; i < 8; i++) assertEquals(keys[i].isEmpty() ? "" : "" + (i + 1), badge(home, R.id.gv_home, i));
        TextView news = (TextView) home.findViewById(R.id.tv_news_title);
        // The notice comes from the stub server, so its title is awaited rather than read at once.
        assertTrue(AppHost.runUntil(() -> news.getText().toString().equals("电梯年检公告"), 8000));
        assertEquals("2026-12-01", ((TextView) home.findViewById(R.id.tv_news_date)).getText().toString());
        tiles(home, R.id.gv_home, "Notices", "Repair", "Complaint", "Payment", "Service", "Activity", "Lifetips", "Favourable");
        Intent it = opened(news::performClick);
        assertEquals(home.getString(R.string.xq_gonggao), it.getStringExtra("title"));
        assertEquals(url("Notice.html?page=notice&id=2"), it.getStringExtra("info_url"));
        View more = home.findViewById(R.id.btn_news_more);
        assertEquals(url("Notices.html"), opened(more::performClick).getStringExtra("info_url"));

        // Clearing the static user stands for a killed process. HomeActivity, started directly,
        // must still show the title and load the notice.
        YuanTaiApplication.user = null;
        Activity again = AppHost.start(new Intent(home, HomeActivity.class));
        assertEquals("远台花园", ((TextView) again.findViewById(R.id.tv_home_title)).getText().toString());
        TextView newsAgain = (TextView) again.findViewById(R.id.tv_news_title);
        assertTrue(AppHost.runUntil(() -> newsAgain.getText().toString().equals("电梯年检公告"), 8000));
    }

    // Job 7: the bottom bar switches the pager; the add button shows only on the posts tab.
    @Test
    public void tabBar() throws Exception {
        Activity home = home();
        // Clicking tabs[i] must select page (i + 1) % 4: life 1, photos 2, user 3, home 0. Only
        // the photos click (i == 1) shows the add button.
        int[] tabs = {R.id.ll_tab_life, R.id.ll_tabe_take_photos, R.id.ll_tabe_user, R.id.ll_tab_home};
        for (int i = 0; i < 4; i++) {
            home.findViewById(tabs[i]).performClick();
            assertEquals((i + 1) % 4, ((android.support.v4.view.ViewPager) home.findViewById(R.id.vp_tab)).getCurrentItem());
            assertEquals(i == 1, home.findViewById(R.id.iv_menu_add).getVisibility() == View.VISIBLE);
        }
    }

    // Job 8: life tab's 6 tiles, the Bussiness badge, please_wait for the tile without a page.
    @Test
    public void lifeTab() throws Exception {
        // The stored count of 3 must appear only on life tile 4. Tile 3 has no page, so it shows
        // please_wait and home stays on top.
        AndroidSharedPreferences.putInt("Bussiness", 3);
        Activity home = home();
        home.findViewById(R.id.ll_tab_life).performClick();
        for (int i = 0; i < 6; i++) assertEquals(i == 4 ? "3" : "", badge(home, R.id.gv_life, i));
        GridView gv = (GridView) home.findViewById(R.id.gv_life);
        gv.performItemClick(gv.getChildAt(3), 3, 3);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(home).contains(home.getString(R.string.please_wait)), 3000));
        assertSame(home, AppHost.top());
        tiles(home, R.id.gv_life, "Laundry", "Meals", "Taxi", null, "Bussiness", "Convenience");
    }

    // Job 13: the detail page shows the title, loads the URL, and back closes it.
    @Test
    public void detailPage() throws Exception {
        Activity home = home();
        home.findViewById(R.id.btn_news_more).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.top() instanceof ActionDetailAct, 3000));
        Activity detail = AppHost.top();
        assertEquals(home.getString(R.string.xq_gonggao), ((TextView) detail.findViewById(R.id.tv_detail_title)).getText().toString());
        // The Robolectric shadow of the WebView reports the last URL it was asked to load.
        assertEquals(url("Notices.html"), shadowOf((WebView) detail.findViewById(R.id.wv_detail)).getLastLoadedUrl());
        detail.findViewById(R.id.btn_back).performClick();
        assertTrue(detail.isFinishing());
    }
}
