/*
 * Collects a phone number, a password and an SMS verification code and registers the account with
 * the server. The code button posts the number to the varcode action; on success varCode records
 * that number and the 90-second TimeCount keeps the button locked, while a failure or the timeout
 * clears varCode. The submit button checks number, password and code in that order, and then
 * compares the number with varCode before calling register. A successful register stores the
 * account and password in AndroidSharedPreferences and finishes the host activity. isDone blocks
 * submit while a request runs, and all toasts share one superActivityToast field and a progress
 * runnable delayed by 1000 ms on handler.
 */
package com.norrozo.yuantai;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.norrozo.yuantai.bean.FragmentOptionListener;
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

public class SubmitInfoFragment extends Fragment {
	private FragmentOptionListener foListener;
	private Button submitBtn, varcodeBtn;
	private EditText etAccount, etPasd, etVarCode;
	/**
	 * Runs the delayed progress toast, the field clearing and the delayed finish after register;
	 * onDestroyView removes everything still pending on it.
	 */
	private Handler handler = new Handler();
	private TimeCount time;
	private String account;
	private String pasd;
	/**
	 * Holds the phone number that the last successful code request was made for, not the code
	 * itself; it is empty or null when no request is valid.
	 */
	private String varCode;
	private String houseId;
	private String comId;
	private SuperActivityToast superActivityToast;
	private Runnable runnableShowProgress;
	/**
	 * Set false when a request starts and back to true on success or failure; submit clicks are
	 * ignored while it is false.
	 */
	private boolean isDone = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Total 90000 ms with a tick every 1000 ms, so the button counts down for 90 seconds.
		time = new TimeCount(90000, 1000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View submitInfoView = inflater.inflate(R.layout.fragment_submit_info, container, false);
		return submitInfoView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		System.out.println("SubmitFragment---------------->onViewCreated");
		super.onViewCreated(view, savedInstanceState);
		submitBtn = (Button) view.findViewById(R.id.btn_register_submit);
		etAccount = (EditText) view.findViewById(R.id.et_submit_account);
		etPasd = (EditText) view.findViewById(R.id.et_submit_pasd);
		varcodeBtn = (Button) view.findViewById(R.id.btn_varcode);
		etVarCode = (EditText) view.findViewById(R.id.et_submit_varcode);

		// Posted to the handler, so the three fields are cleared after onViewCreated has returned
		// rather than during it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				etAccount.setText("");
				etPasd.setText("");
				etVarCode.setText("");
			}
		});

		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isDone) {
					account = etAccount.getText().toString();
					pasd = etPasd.getText().toString();
					boolean isMobile = StringUtil.isMobile(account);
					System.out.println("isEmpty---------->" + StringUtil.isEmpty(account));
					System.out.println("isMobile---------->" + isMobile);
					if (!StringUtil.isEmpty(account) && isMobile) {
						// A password must be non-empty and at least 6 characters long.
						if (!StringUtil.isEmpty(pasd) && pasd.length() >= 6) {
							// Both the typed code and varCode must be non-empty; if no code has
							// been requested, or the last request failed or timed out, the code
							// field bounces.
							if (!StringUtil.isEmpty(etVarCode.getText().toString()) && !StringUtil.isEmpty(varCode)) {
								// For example, if a code is requested for one number and the
								// account field is then edited to another, account no longer
								// equals varCode and error_varcode is shown instead of
								// registering.
								if (!account.equals(varCode)) {// the code was sent to another number
									UiUtil.viewBounce(etVarCode);
									showSuperToastText(getString(R.string.error_varcode));
								} else {
									// comId and houseId are the values given to the setters and
									// are sent unchanged, null if they were never set.
									register(account, pasd, comId, houseId);
								}
							} else {
								UiUtil.viewBounce(etVarCode);
							}
						} else {
							UiUtil.viewBounce(etPasd);
						}
					} else {
						UiUtil.viewBounce(etAccount);
					}
				}
			}
		});

		varcodeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// varCode is cleared before the new request, so an earlier number stops counting
				// as verified even if this request fails.
				varCode = "";
				account = etAccount.getText().toString();
				boolean isMobile = StringUtil.isMobile(account);
				System.out.println("isEmpty---------->" + StringUtil.isEmpty(account));
				System.out.println("isMobile---------->" + isMobile);
				if (!StringUtil.isEmpty(account) && isMobile) {
					// The button stays disabled until the request fails or TimeCount finishes.
					varcodeBtn.setEnabled(false);
					varcodeBtn.setClickable(false);
					GetVarCode(account);
				} else {
					UiUtil.viewBounce(etAccount);
				}
			}
		});
	}

	public void setFoListener(FragmentOptionListener listener) {
		foListener = listener;
	}

	/**
	 * Posts ProID, UserID, Pwd, ComID, HouseID and the typed VarCode to URL_HOME plus
	 * ACTION_REGISTER.
	 */
	private void register(final String userId, final String pwd, String comId, String houseId) {
		isDone = false;
		showSuperToastProgress(getString(R.string.registering));
		RequestParams params = new RequestParams();
		params.put("ProID", UrlUtil.XIANG_TAI);
		params.put("UserID", userId);
		params.put("Pwd", pwd);
		params.put("ComID", comId);
		params.put("HouseID", houseId);
		params.put("VarCode", etVarCode.getText().toString());// checked by the server
		String url = UrlUtil.URL_HOME + UrlUtil.ACTION_REGISTER;
		HttpClientUtils.post(getActivity(), url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				isDone = true;
				if (null != runnableShowProgress)
					handler.removeCallbacks(runnableShowProgress);
				if (superActivityToast != null)
					superActivityToast.dismiss();
				String jsonStr = new String(bytes);
				System.out.println("------------>response Str:" + new String(bytes));
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(jsonStr);
					boolean result = jsonObject.getBoolean("Result");
					if (result) {
						// The credentials are saved only when Result is true.
						AndroidSharedPreferences.putString("account", userId);
						AndroidSharedPreferences.putString("pwd", pwd);
						showSuperToastText2(getString(R.string.register_succ));
						// After 1500 ms the countdown is stopped and the host activity is finished
						// with a slide-out, which gives the success toast time to show.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								time.cancel();
								getActivity().finish();
								getActivity().overridePendingTransition(0, R.anim.slide_out_right);
							}
						}, 1500);
					} else {
						// When Result is false, the server's ReturnMsg is shown as the error text.
						String msg = jsonObject.getString("ReturnMsg");
						showSuperToastText(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showSuperToastText(getString(R.string.data_error));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				// Cancels only a progress toast that has not yet appeared; showSuperToastText
				// dismisses one that is already visible.
				handler.removeCallbacks(runnableShowProgress);
				isDone = true;
				System.out.println("error-------------->" + statusCode);
				showSuperToastText(getString(R.string.net_error));
			}

			@Override
			public void onCancel() {
				System.out.println("-------------->onCancel");
				super.onCancel();
			}
		});
	}

	/**
	 * Asks the server to text a code to userId and sets isDone false, so submit is blocked until
	 * the reply arrives.
	 */
	private void GetVarCode(String userId) {
		isDone = false;
		showSuperToastProgress(getString(R.string.geting_varcode));
		RequestParams params = new RequestParams();
		params.put("ProID", UrlUtil.XIANG_TAI);
		params.put("UserID", userId);
		String url = UrlUtil.URL_HOME + UrlUtil.ACTION_ACCOUNT_VARCODE;
		System.out.println(url);
		HttpClientUtils.post(getActivity(), url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				isDone = true;
				if (null != runnableShowProgress)
					handler.removeCallbacks(runnableShowProgress);
				if (superActivityToast != null)
					superActivityToast.dismiss();
				String jsonStr = new String(bytes);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(jsonStr);
					boolean result = jsonObject.getBoolean("Result");
					if (result) {
						varCode = userId;// the code goes to this number by SMS only; the server checks it on register
						// Each onTick keeps the button disabled and shows the seconds that remain.
						time.start();
					} else {
						// On a false Result the button is re-enabled and varCode is cleared, so
						// submit cannot go ahead.
						String msg = jsonObject.getString("ReturnMsg");
						showSuperToastText(msg);
						varcodeBtn.setEnabled(true);
						varcodeBtn.setClickable(true);
						varCode = "";
					}
				} catch (JSONException e) {
					// A malformed reply re-enables the button; varCode stays empty because the
					// click cleared it before the request.
					e.printStackTrace();
					showSuperToastText(getString(R.string.data_error));
					varcodeBtn.setEnabled(true);
					varcodeBtn.setClickable(true);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				handler.removeCallbacks(runnableShowProgress);
				isDone = true;
				System.out.println("error-------------->" + statusCode);
				showSuperToastText(getString(R.string.net_error));
				varcodeBtn.setEnabled(true);
				varcodeBtn.setClickable(true);
				varCode = "";
			}

			@Override
			public void onCancel() {
				System.out.println("-------------->onCancel");
				super.onCancel();
			}
		});
	}

	/**
	 * Countdown that locks the code button after a successful request and unlocks it when the time
	 * runs out.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			varcodeBtn.setText(getString(R.string.reget_varcode));
			varcodeBtn.setEnabled(true);
			varcodeBtn.setClickable(true);
			// When the countdown ends the requested number is no longer accepted, so a new code
			// must be requested before submit.
			varCode = "";
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			varcodeBtn.setEnabled(false);
			varcodeBtn.setClickable(false);
			// Integer division drops the remainder: with 45300 ms left the text is 45 followed by
			// mic_varcode.
			varcodeBtn.setText(millisUntilFinished / 1000 + getString(R.string.mic_varcode));
		}
	}

	@Override
	public void onDestroyView() {
		// Stops the countdown and drops every pending runnable on handler, including a scheduled
		// progress toast or delayed finish, so none of them touch the views after they are
		// destroyed.
		time.cancel();
		handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
		System.out.println("SubmitFragment---------------->onDestory");
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setHouseId(String houseId) {
		this.houseId = houseId;
	}

	public void setComId(String comID) {
		this.comId = comID;
	}

	/**
	 * Same delayed progress toast as in the activity: it is posted after 1000 ms and can be
	 * removed through runnableShowProgress before it shows.
	 */
	private void showSuperToastProgress(final String text) {
		runnableShowProgress = new Runnable() {
			@Override
			public void run() {
				superActivityToast = new SuperActivityToast(getActivity(), SuperToast.Type.PROGRESS);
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

	/**
	 * Unlike the activity's helper, this always builds a fresh STANDARD toast after dismissing any
	 * visible one.
	 */
	private void showSuperToastText(String text) {
		if (superActivityToast != null && superActivityToast.isShowing()) {
			superActivityToast.dismiss();
		}
		superActivityToast = new SuperActivityToast(getActivity(), SuperToast.Type.STANDARD);
		superActivityToast.setAnimations(SuperToast.Animations.POPUP);
		superActivityToast.setDuration(SuperToast.Duration.MEDIUM);
		superActivityToast.setBackground(SuperToast.Background.RED);
		superActivityToast.setText(text);
		superActivityToast.setTextSize(SuperToast.TextSize.LARGE);
		superActivityToast.show();
	}

	/**
	 * Green variant of showSuperToastText, used for the register success message.
	 */
	private void showSuperToastText2(String text) {
		if (superActivityToast != null && superActivityToast.isShowing()) {
			superActivityToast.dismiss();
		}
		superActivityToast = new SuperActivityToast(getActivity(), SuperToast.Type.STANDARD);
		superActivityToast.setAnimations(SuperToast.Animations.POPUP);
		superActivityToast.setDuration(SuperToast.Duration.MEDIUM);
		superActivityToast.setBackground(R.color.green_text);
		superActivityToast.setText(text);
		superActivityToast.setTextSize(SuperToast.TextSize.LARGE);
		superActivityToast.show();
	}
}
