/*
 * Lets the user pick or shoot one image, save a timestamped copy of it, and post that copy with
 * typed text to the server. A pick comes back through onActivityResult, which decodes the first
 * path and hands the bitmap and this activity's handler to ImageUtil.saveBitmapToSdcard. The
 * handler's message 1 then shows the preview and sets filePath, and the send branch of onClick
 * refuses to run until that has happened. All toast helpers and network callbacks share the single
 * superActivityToast and runnableShowProgress fields, so each new toast replaces or dismisses the
 * one before it.
 */
package com.norrozo.yuantai;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.norrozo.yuantai.bean.User;
import com.norrozo.yuantai.net.UrlUtil;
import com.norrozo.yuantai.utils.HttpClientUtils;
import com.norrozo.yuantai.utils.ImageUtil;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SendTakePhotoActivity extends Activity implements View.OnClickListener {

	private ImageView ivSource;
	private boolean isDone = true;
	private SuperActivityToast superActivityToast;
	private Runnable runnableShowProgress;
	/**
	 * Path of the saved copy, set only by the handler's message 1; while it is null, sending is
	 * refused with take_something.
	 */
	private String filePath;
	private EditText blogContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_take_photo);

		ivSource = (ImageView) findViewById(R.id.iv_source_img);
		blogContent = (EditText) findViewById(R.id.et_takephoto_content);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v) {
		// Any click whose id is neither back nor add image is treated as a send request.
		if (v.getId() == R.id.btn_back) {
			finish();
			overridePendingTransition(0, R.anim.slide_out_right);
		} else if (v.getId() == R.id.iv_btn_add_img) {
			// 启动MultiImageSelectorActivity
			Intent intent = new Intent(SendTakePhotoActivity.this, MultiImageSelectorActivity.class);
			// 是否显示调用相机拍照
			intent.putExtra("show_camera", true);
			// 最大图片选择数量
			intent.putExtra("max_select_count", 1);
			// 设置选择模式
			intent.putExtra("select_count_mode", 0);
			startActivityForResult(intent, REQUEST_IMAGE);
		} else {
			String content = blogContent.getText().toString().trim();
			// The text is checked before the image, so an empty post with no image reports
			// fill_something first.
			if (content.length() == 0) {
				showSuperToastText(getString(R.string.fill_something));
			} else if (filePath == null) {
				showSuperToastText(getString(R.string.take_something));
			} else {
				User user = YuanTaiApplication.user;
				if (filePath == null) {
					sendATakePhoto(UrlUtil.XIANG_TAI, user.getAccount(), user.getCommunityID(), blogContent.getText().toString()
							.trim(), null);
				} else {
					File file = new File(filePath);
					sendATakePhoto(UrlUtil.XIANG_TAI, user.getAccount(), user.getCommunityID(), blogContent.getText().toString()
							.trim(), file);
				}
			}
		}
	}

	/**
	 * Request code that onActivityResult matches to recognise the image selector's result.
	 */
	private final int REQUEST_IMAGE = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_IMAGE) {
			if (resultCode == RESULT_OK) {
				// The progress toast is only scheduled here; it appears only if saving takes
				// longer than the 1000 ms delay, because the handler removes the pending runnable
				// when the save reports back.
				showSuperToastProgress("正在处理图片", 0);
				// 获取返回的图片列表
				List<String> path = data.getStringArrayListExtra("select_result");

				// Only the first path is read, which matches the max_select_count of 1 passed to
				// the selector.
				Bitmap bitmapOriginal = BitmapFactory.decodeFile(path.get(0));
				saveLocal(bitmapOriginal);
			}
		}
	}
	
	private void saveLocal(Bitmap bitmap){
		// The name is the current date and time to the second, with hyphens in place of colons,
		// plus .jpg, so two saves within the same second get the same name.
		SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd HH-mm-ss");
		String fileName = format.format(new Date())+ ".jpg";
		// The result comes back on handler: what 1 carries the saved path in obj, and 0 or -1
		// report a failure, as handled in handleMessage.
		ImageUtil.saveBitmapToSdcard(fileName, bitmap, handler);
	}

	/**
	 * Posts the form to URL_HOME plus ACTION_SEND_TAKEPHOTO, sending proId under the key _pid
	 * along with user, community, text and image.
	 */
	private void sendATakePhoto(String proId, String _uid, String _cid, String content, File imgFile) {
		showSuperToastProgress(getString(R.string.sending), 1000);
		RequestParams params = new RequestParams();
		params.put("_pid", proId);
		params.put("_uid", _uid);
		params.put("_cid", _cid);
		params.put("content", content);

		// If the file cannot be opened, the exception is only printed and the request is still
		// posted.
		try {
			params.put("img", imgFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		String url = UrlUtil.URL_HOME + UrlUtil.ACTION_SEND_TAKEPHOTO;

		HttpClientUtils.post(this, url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				isDone = true;
				// The pending progress runnable is cancelled and any visible toast is dismissed
				// before the reply is parsed, so a fast reply never shows a stale progress toast.
				if (null != runnableShowProgress)
					handler.removeCallbacks(runnableShowProgress);
				if (superActivityToast != null)
					superActivityToast.dismiss();
				String jsonStr = new String(bytes);
				System.out.println("response-------------->" + jsonStr);

				try {
					JSONObject response = new JSONObject(jsonStr);
					// A reply without a boolean Result, or with a false Result and no ReturnMsg,
					// throws JSONException and ends in the data_error toast.
					boolean result = response.getBoolean("Result");
					if (result) {
						showSuperToastSuccessText("发布成功");
						// The finish call is delayed 1000 ms so the green success toast stays on
						// screen for a moment before the activity closes.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						}, 1000);
					} else {
						showSuperToastText(response.getString("ReturnMsg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showSuperToastText(getString(R.string.data_error));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				// This only cancels a progress toast that has not yet appeared; showSuperToastText
				// below dismisses one that is already showing.
				handler.removeCallbacks(runnableShowProgress);
				isDone = true;
				System.out.println("error-------------->" + statusCode);
				showSuperToastText(getString(R.string.send_fail));
			}

			@Override
			public void onCancel() {
				isDone = true;
				System.out.print("-------------------->onCancel");
				super.onCancel();
			}
		});
	}

	/**
	 * Dismisses any visible toast, reuses the shared instance and creates a STANDARD one only when
	 * none exists, then restyles it as a red medium-length popup.
	 */
	public void showSuperToastText(String text) {
		if (superActivityToast != null && superActivityToast.isShowing()) {
			superActivityToast.dismiss();
		}
		if (superActivityToast == null) {
			superActivityToast = new SuperActivityToast(this, SuperToast.Type.STANDARD);

		}
		superActivityToast.setAnimations(SuperToast.Animations.POPUP);
		superActivityToast.setDuration(SuperToast.Duration.MEDIUM);
		superActivityToast.setBackground(SuperToast.Background.RED);
		superActivityToast.setText(text);
		superActivityToast.setTextSize(SuperToast.TextSize.LARGE);
		superActivityToast.show();
	}

	/**
	 * Same as showSuperToastText but with a green background; it is used for the posted message.
	 */
	public void showSuperToastSuccessText(String text) {
		if (superActivityToast != null && superActivityToast.isShowing()) {
			superActivityToast.dismiss();
		}
		if (superActivityToast == null) {
			superActivityToast = new SuperActivityToast(this, SuperToast.Type.STANDARD);

		}
		superActivityToast.setAnimations(SuperToast.Animations.POPUP);
		superActivityToast.setDuration(SuperToast.Duration.MEDIUM);
		superActivityToast.setBackground(SuperToast.Background.GREEN);
		superActivityToast.setText(text);
		superActivityToast.setTextSize(SuperToast.TextSize.LARGE);
		superActivityToast.show();
	}

	/**
	 * Schedules a progress toast on handler after 1000 ms and keeps the runnable so callers can
	 * cancel it; once shown, it lasts 10000 ms unless dismissed.
	 */
	private void showSuperToastProgress(final String text, int delayTime) {
		runnableShowProgress = new Runnable() {
			@Override
			public void run() {
				superActivityToast = new SuperActivityToast(SendTakePhotoActivity.this,
						SuperToast.Type.PROGRESS);
				superActivityToast.setAnimations(SuperToast.Animations.POPUP);
				superActivityToast.setBackground(R.color.green_text);
				superActivityToast.setText(text);
				superActivityToast.setTextSize(SuperToast.TextSize.LARGE);
				superActivityToast.setDuration(10000);
				superActivityToast.show();
			}
		};
		handler.postDelayed(runnableShowProgress, 1000);
	}

	private void dismissToast() {
		if (superActivityToast != null)
			superActivityToast.dismiss();
	}

	/**
	 * Receives the results of the image save. Every message first cancels the pending progress
	 * runnable, whatever its what value.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			removeCallbacks(runnableShowProgress);
			switch (msg.what) {
			case 0:
				showSuperToastText(getString(R.string.handler_fail));
				break;
			case -1:
				showSuperToastText(getString(R.string.no_sdcard));
				break;
			case 1:
				// obj holds the saved copy's path. The preview is loaded from it and filePath is
				// set last, which unlocks the send branch of onClick.
				String newBitmapPath = (String) msg.obj;
				Bitmap bitmap = ImageUtil.getBitmap(newBitmapPath, SendTakePhotoActivity.this);
				ivSource.setImageBitmap(bitmap);
				dismissToast();
				filePath = newBitmapPath;
				break;
			}
		}
	};
}
