/*
 * Robolectric tests of the posts tab and the send screen, run against StubServer, which the tests
 * also post to directly. Each test launches the app with a saved account and password, opens the
 * posts tab, then drives pull gestures, clicks and the picture picker. It waits with until for the
 * UI to settle. Helpers read the screen as one text dump and check pictures by bitmap width.
 */
package com.norrozo.yuantai;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.norrozo.yuantai.net.UrlUtil;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.*;
import java.net.*;
import java.util.concurrent.Callable;

import apphost.AppHost;
import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlogTest {
    private Activity home;
    private ListView list;

    /**
     * Runs before and after each test, so the server is running again and the saved account and
     * password are restored even after a test stopped the server.
     */
    @Before
    @After
    public void server() {
        StubServer.start();
        AndroidSharedPreferences.putString("account", "13800000001");
        AndroidSharedPreferences.putString("pwd", "123456");
    }

    // job 9: newest posts first with text, date and counts; pull down loads newer, pull up older;
    // a failed load ends the refresh
    @Test
    public void postsTabLoadsNewerAndOlder() throws Exception {
        // Eight posts go straight to the server before the app opens, so the first page should
        // list 帖8 above 帖7.
        for (int i = 1; i < 9; i++) {
            post("帖" + i);
        }
        open();
        // The first page holds only the newest posts; the one containing 小区的桂花开了 must not be
        // loaded yet.
        assertTrue(until(() -> texts().matches("(?s).*\n帖8\n.+\n帖7\n.*")) && !texts().contains("小区的桂花开了"));
        post("帖9");
        // Dragging down by 600 pulls to refresh, which should fetch 帖9, posted after the page
        // loaded.
        drag(600);
        // The pattern checks the content, one date line, then zero good, bad and comment counts,
        // all above 帖8.
        assertTrue(until(() -> texts().matches("(?s).*\n帖9\n[^\n]+\n0\n0\n0\n帖8\n.*")));
        assertTrue(until(this::bottom));
        // Dragging up at the bottom of the list loads older posts, which should bring in the older
        // post with its counts 3, 0 and 1.
        drag(-600);
        assertTrue(until(() -> bottom() && texts().contains("\n小区的桂花开了，满院飘香。\n2026-11-18 08:30\n3\n0\n1\n")));
        assertEquals(12 + 2, list.getCount());
        // With the server stopped, the next pull up must start a refresh and then end it when the
        // load fails.
        StubServer.stop();
        drag(-600);
        PullToRefreshBase<?> pull = (PullToRefreshBase<?>) home.findViewById(R.id.list_view);
        assertTrue(pull.isRefreshing());
        // Waits up to 20 seconds, longer than until's 10, to leave time for the failed request to
        // end.
        assertTrue(AppHost.runUntil(() -> !pull.isRefreshing(), 20000));
    }

    // job 10: a picked picture is previewed, the post is sent and shown on top with its picture
    @Test
    public void newPostIsSentAndShownOnTop() throws Exception {
        Activity send = compose();
        // The picked picture is 64 by 48, so a preview 64 wide shows it was decoded at full width.
        pick(send);
        assertEquals(64, width(send.findViewById(R.id.iv_source_img)));
        ((EditText) send.findViewById(R.id.et_takephoto_content)).setText("新的一天");
        send.findViewById(R.id.btn_send).performClick();
        // until keeps running the UI for up to 10 seconds waiting for the toast text.
        assertTrue(until(() -> AppHost.texts(send).contains("发布成功")));
        // A pull down fetches the new post, which should sit above the post beginning 捡到一串钥匙.
        drag(600);
        assertTrue(until(() -> texts().matches("(?s).*\n新的一天\n[^\n]+\n0\n0\n0\n捡到一串钥匙.*")));
        // The row's picture loads asynchronously and is matched by width against the 64-pixel
        // source.
        assertTrue(until(() -> width(row("新的一天").findViewById(R.id.iv_blog_img)) == 64));
    }

    // job 10 rules: text and picture are required; a failed send toasts
    @Test
    public void sendNeedsTextAndPictureAndToastsFailure() throws Exception {
        Activity send = compose();
        EditText text = (EditText) send.findViewById(R.id.et_takephoto_content);
        // Whitespace-only text must count as no content.
        text.setText("  ");
        send.findViewById(R.id.btn_send).performClick();
        assertTrue(until(() -> AppHost.texts(send).contains("请填写内容")));
        text.setText("新的一天");
        // With text given but no picture yet, the picture rule is the next one hit.
        send.findViewById(R.id.btn_send).performClick();
        assertTrue(until(() -> AppHost.texts(send).contains("请添加一张图片")));
        pick(send);
        // Stopping the server after the picture is picked makes the send itself fail; 30 seconds
        // leaves time for the request to end.
        StubServer.stop();
        send.findViewById(R.id.btn_send).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(send).contains("发送失败"), 30000));
    }

    // job 10 rule: once the preview shows, no picture-processing progress toast is left to come
    @Test
    public void previewLeavesNoProgressToast() throws Exception {
        Activity send = compose();
        pick(send);
        // Runs the UI for 1.5 seconds so that a delayed toast would have time to appear.
        AppHost.runFor(1500);
        assertFalse(AppHost.texts(send).contains("正在处理图片"));
    }

    private void open() throws Exception {
        AppHost.launch();
        // The launch passes through the start and login screens; reaching HomeActivity shows the
        // saved account was accepted.
        assertTrue(until(() -> AppHost.top() instanceof HomeActivity));
        home = AppHost.top();
        // Opens the posts tab; more than 4 entries in the list means the first page has loaded.
        home.findViewById(R.id.ll_tabe_take_photos).performClick();
        list = (ListView) home.findViewById(android.R.id.list);
        assertTrue(until(() -> list.getCount() > 4));
    }

    private Activity compose() throws Exception {
        open();
        // The add button must be visible once the posts tab is open.
        assertTrue(home.findViewById(R.id.iv_menu_add).isShown());
        home.findViewById(R.id.iv_menu_add).performClick();
        assertTrue(until(() -> AppHost.top() instanceof SendTakePhotoActivity));
        return AppHost.top();
    }

    private void pick(Activity send) throws Exception {
        // External storage must read as mounted for the picture written below to be found and
        // handled.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "a.png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // A 64 by 48 PNG in DCIM is the picture the picker should list.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        send.findViewById(R.id.iv_btn_add_img).performClick();
        assertTrue(until(() -> AppHost.top() instanceof MultiImageSelectorActivity));
        Activity picker = AppHost.top();
        // Reaches into the picker's layout for its list; item 1 is expected to be this file's
        // path.
        ListView rows = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(file.getPath(), rows.getItemAtPosition(1));
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // The picker's result code and intent are handed to the send screen by hand through the
        // Robolectric shadow, as if the picker had returned.
        shadowOf(send).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(until(() -> width(send.findViewById(R.id.iv_source_img)) > 0));
    }

    private void post(String content) throws Exception {
        // Creates a post straight on the server, the way the app's upload would, without going
        // through the UI.
        HttpURLConnection c = (HttpURLConnection) new URL(UrlUtil.URL_HOME + UrlUtil.ACTION_SEND_TAKEPHOTO).openConnection();
        c.setDoOutput(true);
        // Boundary "B" must match the delimiters in the parts written below.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
        String part = "--B\r\nContent-Disposition: form-data; name=\"";
        // Sends _uid as the test account, _cid as 1, the content, and an img file part whose body
        // is the single character x.
        c.getOutputStream().write((part + "_uid\"\r\n\r\n13800000001\r\n" + part + "_cid\"\r\n\r\n1\r\n" + part + "content\"\r\n\r\n"
                + content + "\r\n" + part + "img\"; filename=\"a\"\r\n\r\nx\r\n--B--\r\n").getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
    }

    private void drag(float dy) {
        View view = home.findViewById(R.id.list_view);
        long t = SystemClock.uptimeMillis();
        // A pull down starts high, at y 50; a pull up starts at 300 so the finger has room to move
        // up.
        float y = dy > 0 ? 50 : 300;
        // Sends 32 events: down at i 0, moves from 1 to 30 stepping dy/30 each, and up at 31 at
        // the full offset. For example, dy 600 moves 20 px per step, from 50 to 650. All events
        // share timestamp t.
        for (int i = 0; i <= 31; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : i > 30 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE, 100, y + dy * Math.min(i, 30) / 30, 0));
        }
    }

    private boolean bottom() {
        // Scrolls to the second-to-last entry and reports whether it is shown yet, which is true
        // only after layout has caught up.
        list.setSelection(list.getCount() - 2);
        return list.getLastVisiblePosition() >= list.getCount() - 2;
    }

    /**
     * Searches only the rows now attached, so the wanted row must be on screen; otherwise the
     * result is null.
     */
    private View row(String content) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.tv_blog_content);
            if (text != null && text.getText().toString().equals(content)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static int width(View image) {
        Drawable drawable = ((ImageView) image).getDrawable();
        // Anything but a BitmapDrawable, including no drawable, gives width 0, which the polling
        // checks treat as not loaded yet.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
    }

    private String texts() {
        return AppHost.texts(home);
    }

    /**
     * Runs the UI until the condition holds or 10 seconds pass, returning false on timeout.
     */
    static boolean until(Callable<Boolean> done) throws Exception {
        return AppHost.runUntil(done, 10000);
    }
}
