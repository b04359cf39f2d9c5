/*
 * Robolectric tests of the home screen's user tab, run against StubServer. Before each test the
 * server is reset to its seed and an account and password are saved in preferences, so open() can
 * expect HomeActivity right after launch. open() then clicks the user tab, popup() taps the head
 * to bring up the photo menu, and page() checks that a row opens a web page carrying the user's
 * query. Each wait polls with BlogTest.until instead of sleeping a fixed time, because loads,
 * uploads and activity starts finish asynchronously.
 */
package com.norrozo.yuantai;

import android.app.*;
import android.content.*;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.norrozo.yuantai.net.UrlUtil;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.*;
import java.net.*;

import apphost.AppHost;
import stubserver.StubServer;

import static com.norrozo.yuantai.BlogTest.until;
import static com.norrozo.yuantai.BlogTest.width;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserTest {
    private Activity home;

    @Before
    public void server() {
        // start() reloads the seed even when the server is already bound, so a head uploaded or a
        // password changed by one test is gone in the next.
        StubServer.start();
        // The logout test checks that both of these keys become null afterwards.
        AndroidSharedPreferences.putString("account", "13800000001");
        AndroidSharedPreferences.putString("pwd", "123456");
    }

    // job 11: account, head from the server, my repairs/complaints pages, please-wait rows, logout
    @Test
    public void userTabShowsAccountHeadPagesAndLogsOut() throws Exception {
        // A 30 by 20 JPEG is stored as this account's head before the app opens, so a head 30
        // pixels wide on the tab can only have come from the server.
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        HttpURLConnection c = (HttpURLConnection) new URL(UrlUtil.URL_HOME + UrlUtil.ACTION_BLOG_USER_IMG).openConnection();
        c.setDoOutput(true);
        // Boundary B and the part names _uid and userPhoto are what StubServer's multipart parsing
        // and uploadHead read; an unknown account or an empty photo would get 400 instead of 200.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
        OutputStream out = c.getOutputStream();
        out.write(("--B\r\nContent-Disposition: form-data; name=\"_uid\"\r\n\r\n13800000001\r\n"
                + "--B\r\nContent-Disposition: form-data; name=\"userPhoto\"; filename=\"p\"\r\n\r\n").getBytes());
        out.write(photo.toByteArray());
        out.write("\r\n--B--\r\n".getBytes());
        assertEquals(200, c.getResponseCode());
        open();
        assertEquals("13800000001", ((TextView) home.findViewById(R.id.tv_user_account)).getText().toString());
        // The head loads asynchronously after the tab opens, so its width is polled rather than
        // read once.
        assertTrue(until(() -> width(home.findViewById(R.id.iv_user_head)) == 30));
        // The query expected by page() holds this account with community 1 and house 111101, the
        // ids the web page URL is checked for.
        page(R.id.rl_user_fix, "我的报修", UrlUtil.ACTION_ITEM_MY_BAOXIU);
        page(R.id.rl_user_tousu, "我的投诉", UrlUtil.ACTION_ITEM_MY_TOUSU);
        for (int row : new int[]{R.id.rl_user_community, R.id.rl_user_shopping}) {
            // Wait until the notice from the previous row is gone, or the next check could pass on
            // that leftover text without this row having shown anything.
            assertTrue(until(() -> !AppHost.texts(home).contains("敬请期待")));
            home.findViewById(row).performClick();
            assertTrue(until(() -> AppHost.texts(home).contains("敬请期待")));
        }
        // Logout first asks for confirmation in an AlertDialog; nothing is cleared until its
        // positive button is clicked.
        home.findViewById(R.id.btn_logout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> AppHost.top() instanceof LoginActivity));
        assertTrue(home.isFinishing());
        // Confirming must remove both saved credentials, not just leave the login screen on top.
        assertNull(AndroidSharedPreferences.getString("account", null));
        assertNull(AndroidSharedPreferences.getString("pwd", null));
    }

    // job 12: album pick, crop, upload; the server then serves the new head
    @Test
    public void headFromAlbumIsCroppedAndUploaded() throws Exception {
        open();
        PopupWindow popup = popup();
        popup.getContentView().findViewById(R.id.btn_from_album).performClick();
        assertFalse(popup.isShowing());
        IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The mask keeps the low 16 bits, where a request code started from a fragment is kept, so
        // 20 is matched whether or not the upper bits are in use.
        assertEquals(20, pick.requestCode & 0xffff);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The picked album URI has to be passed on unchanged as the data of the crop intent.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Intent crop = shadowOf(home).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(uri, crop.getData());
        // The crop returns a 25 by 25 bitmap under "data". The head shows it at once, with no
        // wait, while the upload runs in the background.
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(25, 25, Bitmap.Config.ARGB_8888)));
        assertEquals(25, width(home.findViewById(R.id.iv_user_head)));
        assertTrue(until(() -> toasts().contains("上传成功")));
        // The server now serves a head 25 wide, which proves the cropped bitmap was uploaded and
        // not the album picture.
        assertEquals(25, BitmapFactory.decodeStream(new URL(UrlUtil.URL_HOME + UrlUtil.ACTION_BLOG_GET_USER_IMG + "?uid=13800000001").openStream()).getWidth());
    }

    // job 12 rules: cancel closes, camera needs storage and its photo goes to crop, a failed upload toasts
    @Test
    public void popupCancelCameraAndFailedUpload() throws Exception {
        open();
        PopupWindow popup = popup();
        popup.getContentView().findViewById(R.id.btn_cancel).performClick();
        assertFalse(popup.isShowing());
        // The camera is offered only with storage mounted; the last step removes it and expects
        // the missing-card message instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This provider answers any call on the media store authority with a file URI for the path
        // it is given. Its other methods return null or 0.
        ContentProvider media = new ContentProvider() {
            public Bundle call(String authority, String method, String path, Bundle extras) {
                Bundle scanned = new Bundle();
                scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                return scanned;
            }
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // attachInfo gives the provider its context and authority before it is registered for that
        // authority.
        media.attachInfo(home, info);
        ShadowContentResolver.registerProviderInternal(info.authority, media);
        popup().getContentView().findViewById(R.id.btn_from_camera).performClick();
        IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.getPath().matches(".*/YTYJ/images/head/\\d+\\.png"));
        // The camera result carries no data, so the app must pass the output URI it chose itself
        // on to the crop.
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent crop = shadowOf(home).getNextStartedActivity();
        assertEquals(output, crop.getData());
        // With the server stopped, the upload that follows the crop cannot connect and must end in
        // the failure toast; it is started again for the steps after it.
        StubServer.stop();
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888)));
        assertTrue(until(() -> toasts().contains("上传失败")));
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        popup().getContentView().findViewById(R.id.btn_from_camera).performClick();
        assertTrue(until(() -> AppHost.texts(home).contains("未发现SD卡")));
    }

    private void open() throws Exception {
        AppHost.launch();
        assertTrue(until(() -> AppHost.top() instanceof HomeActivity));
        home = AppHost.top();
        home.findViewById(R.id.ll_tabe_user).performClick();
    }

    private PopupWindow popup() {
        home.findViewById(R.id.iv_user_head).performClick();
        // The popup is looked up on the application's shadow, which records the latest PopupWindow
        // shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    private void page(int row, String title, String page) throws Exception {
        // The current top activity is kept so the wait below can tell when a new one has started.
        Activity before = AppHost.top();
        home.findViewById(row).performClick();
        assertTrue(until(() -> AppHost.top() != before));
        assertTrue(AppHost.texts(AppHost.top()).contains(title));
        assertEquals(UrlUtil.WEB_HOME + page + "?account=13800000001&communityID=1&houseID=111101",
                shadowOf((WebView) AppHost.top().findViewById(R.id.wv_detail)).getLastLoadedUrl());
    }

    /**
     * Joins, one per line, the message text of every window holding a SuperToast message view;
     * windows without one add nothing.
     */
    private static String toasts() {
        StringBuilder texts = new StringBuilder();
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            TextView text = (TextView) view.findViewById(com.github.johnpersano.supertoasts.R.id.message_textview);
            texts.append(text == null ? "" : text.getText() + "\n");
        }
        return texts.toString();
    }
}
