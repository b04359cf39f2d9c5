/*
 * Lets a user reset the password for a mobile number in two steps: first request a verification
 * code by SMS, then submit the new password together with the typed code. A code request records
 * the target number in varCode and starts a 90 second countdown on the code button; when the
 * countdown ends, varCode is cleared so the form stops accepting that code. Submission is allowed
 * only while isDone is true, which each request clears and its success or failure callback
 * restores. Progress toasts are posted with a one second delay, so replies that arrive quickly
 * cancel them before they appear. On success, the credentials are saved and the screen closes.
 */
package com.norrozo.yuantai;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norrozo.yuantai.net.UrlUtil;
import com.norrozo.yuantai.utils.HttpClientUtils;
import com.norrozo.yuantai.utils.StringUtil;
import com.norrozo.yuantai.utils.UiUtil;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdActivity extends Activity {
	
	/**
	 * varCode does not hold the code itself; it holds the number the code was sent to, and empty
	 * means there is no live code request.
	 */
	private String pasd, account, varCode;
	
	private Button varcodeBtn, submitBtn, btnBack;
	
	private EditText etAccount, etPasd, etVarCode;
	

	private SuperActivityToast superActivityToast;
	
	private Runnable runnableShowProgress;
	
	private Handler handler = new Handler();
	/**
	 * isDone is false while a code or password request is in flight, and the submit handler
	 * ignores taps until it is true again.
	 */
	private boolean isDone = true;
	private TimeCount time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);
		
		// The countdown lasts 90 seconds and ticks once per second.
		time = new TimeCount(90000, 1000);// 构造CountDownTimer对象
		submitBtn = (Button) this.findViewById(R.id.btn_register_submit);
		btnBack = (Button) this.findViewById(R.id.btn_back);
		etAccount = (EditText) this.findViewById(R.id.et_submit_account);
		etPasd = (EditText) this.findViewById(R.id.et_submit_pasd);
		varcodeBtn = (Button) this.findViewById(R.id.btn_varcode);
		etVarCode = (EditText) this.findViewById(R.id.et_submit_varcode);
		// Pre-fills the number saved by an earlier successful change.
		account = AndroidSharedPreferences.getString("account", null);

		if (!StringUtil.isEmpty(account)) {
			etAccount.setText(account);
		}
		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isDone){
					account = etAccount.getText().toString();
					pasd = etPasd.getText().toString();
					boolean isMobile = StringUtil.isMobile(account);
					System.out.println("isEmpty---------->"+StringUtil.isEmpty(account));
					System.out.println("isMobile---------->"+isMobile);
					// The checks run in order, and the first one that fails bounces its field: a
					// valid mobile number, then a password of at least 6 characters, then a typed
					// code with a live request, then a match between the number and the one the
					// code was sent to.
					if (StringUtil.isEmpty(account) || ! isMobile) {
						UiUtil.viewBounce(etAccount);
					} else if (StringUtil.isEmpty(pasd) || pasd.length() < 6) {
						UiUtil.viewBounce(etPasd);
					} else if (StringUtil.isEmpty(etVarCode.getText().toString()) || StringUtil.isEmpty(varCode)) {
						UiUtil.viewBounce(etVarCode);
					}  else if (!account.equals(varCode)) {// 验证码不是发给这个号码的
						UiUtil.viewBounce(etVarCode);
						showSuperToastText(getString(R.string.error_varcode));
					}else {
						ChangePwd(account, pasd);
					}
				}
			}
		});
		
		varcodeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing this first means that a failed or pending new request cannot reuse the
				// earlier number's code.
				varCode = "";
				account = etAccount.getText().toString();
				boolean isMobile = StringUtil.isMobile(account);
				System.out.println("isEmpty---------->"+StringUtil.isEmpty(account));
				System.out.println("isMobile---------->"+isMobile);
				if (StringUtil.isEmpty(account) || ! isMobile) {
					UiUtil.viewBounce(etAccount);
				} else {
					// The button stays disabled until the request fails or the countdown finishes.
					varcodeBtn.setEnabled(false);
					varcodeBtn.setClickable(false);
					GetVarCode(account);
				}
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The timer is cancelled before closing so that its ticks do not keep updating the
				// button afterwards.
				time.cancel();
				finish();
				overridePendingTransition(0, R.anim.slide_out_right);
			}
		});
	}
	
	
	
	/**
	 * 修改密码
	 */
	private void ChangePwd(final String userId, final String pwd) {
		// Blocks further submits until a callback resets it.
		isDone = false;
		// 显示进度条
		showSuperToastProgress(getString(R.string.change_pwding));
		RequestParams params = new RequestParams();
		params.put("ProID", UrlUtil.XIANG_TAI);
		params.put("UserID", userId);
		params.put("Pwd", pwd);
		// The typed code is sent as is; the app itself never compares the code.
		params.put("VarCode", etVarCode.getText().toString());// 由服务器核对
		String url = UrlUtil.URL_HOME + UrlUtil.ACTION_ACCOUNT_CHANGEPWD;

		HttpClientUtils.post(this, url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Removing the pending runnable stops a progress toast that has not yet
						// shown; dismissing handles one that already appeared.
						isDone = true;
						// 取消显示进度条
						if (runnableShowProgress != null) {
							handler.removeCallbacks(runnableShowProgress);
						}
						if (superActivityToast != null
								) {
							superActivityToast.dismiss();
						}
						String jsonStr = new String(responseBody);
						System.out.println("------------>response Str:"
								+ new String(responseBody));
						try {
							JSONObject jsonObject = new JSONObject(jsonStr);
							// Result true means success; otherwise ReturnMsg holds the text to
							// show.
							boolean result = jsonObject.getBoolean("Result");
							if (result) {//成功
								// Saves the new credentials so the account field is pre-filled
								// next time.
								AndroidSharedPreferences.putString("account",
										userId);
								AndroidSharedPreferences.putString("pwd", pwd);
								showSuperToastText2(getString(R.string.change_pwd_success));
								// The close is delayed 1500 ms so the green success toast can be
								// seen first.
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										time.cancel();
										finish();
										overridePendingTransition(0, R.anim.slide_out_right);
									}
								}, 1500);
							} else {//失败
								String msg = jsonObject.getString("ReturnMsg");
								showSuperToastText(msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showSuperToastText(getString(R.string.data_error));
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// 取消显示进度条
						handler.removeCallbacks(runnableShowProgress);
						// On failure the progress toast is not dismissed here; showSuperToastText
						// replaces it if it is showing.
						isDone = true;
						System.out.println("error-------------->" + statusCode);
						showSuperToastText(getString(R.string.net_error));
					}
					public void onCancel() {
						System.out.println("-------------->onCancel");
						super.onCancel();
					}
				});
	}
	
	/**
	 * 获取验证码
	 */
	private void GetVarCode(final String userId) {
		// isDone is shared with ChangePwd, so a submit is ignored while a code request is running.
		isDone = false;
		// 显示进度条
		showSuperToastProgress(getString(R.string.geting_varcode));
		RequestParams params = new RequestParams();
		params.put("ProID", UrlUtil.XIANG_TAI);
		params.put("UserID", userId);
		String url = UrlUtil.URL_HOME + UrlUtil.ACTION_ACCOUNT_VARCODE;
		System.out.println(url);
		HttpClientUtils.post(this, url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						isDone = true;
						// 取消显示进度条
						if (runnableShowProgress != null) {
							handler.removeCallbacks(runnableShowProgress);
						}
						if (superActivityToast != null
								) {
							superActivityToast.dismiss();
						}
						String jsonStr = new String(responseBody);
						System.out.println("------------>response status:"
								+ statusCode);
						try {
							JSONObject jsonObject = new JSONObject(jsonStr);
							boolean result = jsonObject.getBoolean("Result");
							if (result) {//成功
								// Binds the code to this number; the submit check requires the
								// account field to still equal it.
								varCode = userId;// 验证码只经短信发到这个号码, 修改密码时由服务器核对
								// onTick keeps the button disabled and counting down until
								// onFinish re-enables it.
								time.start();// 开始计时
							} else {//失败
								String msg = jsonObject.getString("ReturnMsg");
								showSuperToastText(msg);
								// A refused request re-enables the button at once, with varCode
								// left empty.
								varcodeBtn.setEnabled(true);
								varcodeBtn.setClickable(true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showSuperToastText(getString(R.string.data_error));
							varcodeBtn.setEnabled(true);
							varcodeBtn.setClickable(true);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// 取消显示进度条
						handler.removeCallbacks(runnableShowProgress);
						isDone = true;
						System.out.println("error-------------->" + statusCode);
						// The failure and cancel paths both clear the binding and re-enable the
						// button so that the user can ask again.
						varCode ="";
						varcodeBtn.setEnabled(true);
						varcodeBtn.setClickable(true);
						showSuperToastText(getString(R.string.net_error));
					}
					public void onCancel() {
						System.out.println("-------------->onCancel");
						super.onCancel();
						varCode ="";
						varcodeBtn.setEnabled(true);
						varcodeBtn.setClickable(true);
					}
				});
	}
	/**
	 * 显示进度条
	 */
	private void showSuperToastProgress(final String text) {
		// The runnable is kept in a field so that the reply callbacks can remove it; the progress
		// toast itself lasts 10000 ms.
		runnableShowProgress = new Runnable() {
			@Override
			public void run() {
				superActivityToast = new SuperActivityToast(
						ChangePwdActivity.this, SuperToast.Type.PROGRESS);
				superActivityToast.setAnimations(SuperToast.Animations.POPUP);
				superActivityToast.setBackground(R.color.green_text);
				superActivityToast.setText(text);
				superActivityToast.setTextSize(SuperToast.TextSize.LARGE);
				superActivityToast.setDuration(10000);
				superActivityToast.show();
			}
		};
		// The one second delay means a reply within that time removes the runnable, and no
		// progress toast is shown.
		handler.postDelayed(runnableShowProgress, 1000);
	}
	/*
	 * 显示提示消息
	 */
	private void showSuperToastText(String text) {
		// A visible toast, including a progress one, is dismissed before the red message replaces
		// it.
		if (superActivityToast != null && superActivityToast.isShowing()) {
			superActivityToast.dismiss();
		}
		superActivityToast = new SuperActivityToast(ChangePwdActivity.this,
				SuperToast.Type.STANDARD);
		superActivityToast.setAnimations(SuperToast.Animations.POPUP);
		superActivityToast.setDuration(SuperToast.Duration.MEDIUM);
		superActivityToast.setBackground(SuperToast.Background.RED);
		superActivityToast.setText(text);
		superActivityToast.setTextSize(SuperToast.TextSize.LARGE);
		superActivityToast.show();
	}
	
	/*
	 * 显示提示消息
	 */
	private void showSuperToastText2(String text) {
		if (superActivityToast != null && superActivityToast.isShowing()) {
			superActivityToast.dismiss();
		}
		superActivityToast = new SuperActivityToast(ChangePwdActivity.this,
				SuperToast.Type.STANDARD);
		superActivityToast.setAnimations(SuperToast.Animations.POPUP);
		superActivityToast.setDuration(SuperToast.Duration.MEDIUM);
		// Same as showSuperToastText except for the green background, which is used for the
		// success message.
		superActivityToast.setBackground(R.color.green_text);
		superActivityToast.setText(text);
		superActivityToast.setTextSize(SuperToast.TextSize.LARGE);
		superActivityToast.show();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the countdown so that onTick and onFinish do not run against a destroyed screen.
		time.cancel();
		super.onDestroy();
	}

	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// On expiry varCode is cleared, so a submit without a fresh code request fails the
			// live-request check.
			varcodeBtn.setText(getString(R.string.reget_varcode));
			varcodeBtn.setEnabled(true);
			varcodeBtn.setClickable(true);
			varCode = "";
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			varcodeBtn.setEnabled(false);
			varcodeBtn.setClickable(false);
			// Shows whole seconds left; for example, 45300 ms gives 45 followed by the label text.
			varcodeBtn.setText(millisUntilFinished / 1000
					+ getString(R.string.mic_varcode));
		}
	}
}
