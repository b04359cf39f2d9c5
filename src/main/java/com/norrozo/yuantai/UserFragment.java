/*
 * Shows the signed-in user's account and avatar, sends taps on its rows to web item pages or a
 * hint toast, lets the user replace the avatar, and confirms logout. onViewCreated runs initView,
 * bindListener and then showData, because listeners and data need the views found first, and
 * showData stores the context that later popups, dialogs and toasts use. Changing the avatar is a
 * chain of activity results: request 10 reads the popup's temp file and request 20 a returned Uri,
 * each goes to crop, and crop's result (30) is shown and uploaded off the main thread. All paths
 * read the shared YuanTaiApplication.user, which logout clears.
 */
package com.norrozo.yuantai;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrozo.yuantai.base.BaseDialog;
import com.norrozo.yuantai.bean.User;
import com.norrozo.yuantai.net.UrlUtil;
import com.norrozo.yuantai.utils.FormFile;
import com.norrozo.yuantai.utils.ImageUtil;
import com.norrozo.yuantai.utils.SocketHttpRequest;
import com.norrozo.yuantai.utils.StringUtil;
import com.norrozo.yuantai.widget.HeadSelectPopupWindow;
import com.github.johnpersano.supertoasts.SuperToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UserFragment extends Fragment implements View.OnClickListener {

	private Button btnLogout;

	private TextView tvAccount;
	private RelativeLayout rlUserCommunity;
	private RelativeLayout rlUserShopping;
	private RelativeLayout rlUserFix;
	private RelativeLayout rlUserTousu;
	private ImageView ivHead;

	private HeadSelectPopupWindow headPW;

	private Context context;
	private ImageLoader imageLoader;

	private String urlUserShopping = "";

	/**
	 * Built once when the fragment is constructed, from the web home plus the repair-list action.
	 */
	private String urlUserFix = UrlUtil.WEB_HOME
			+ UrlUtil.ACTION_ITEM_MY_BAOXIU;

	private BaseDialog bdSureLogout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_user_center, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Order matters: bindListener and showData both use the views that initView looks up.
		initView(view);
		bindListener();
		showData(view);

	}

	private void initView(View view) {
		tvAccount = (TextView) view.findViewById(R.id.tv_user_account);
		rlUserCommunity = (RelativeLayout) view.findViewById(R.id.rl_user_community);
		rlUserShopping = (RelativeLayout) view.findViewById(R.id.rl_user_shopping);

		rlUserFix = (RelativeLayout) view.findViewById(R.id.rl_user_fix);
		rlUserTousu = (RelativeLayout) view.findViewById(R.id.rl_user_tousu);
		ivHead = (ImageView) view.findViewById(R.id.iv_user_head);

		btnLogout = (Button) view.findViewById(R.id.btn_logout);

	}

	private void bindListener() {
		rlUserCommunity.setOnClickListener(this);
		rlUserShopping.setOnClickListener(this);
		rlUserFix.setOnClickListener(this);
		rlUserTousu.setOnClickListener(this);
		ivHead.setOnClickListener(this);

		btnLogout.setOnClickListener(this);
	}

	/**
	 * Assumes YuanTaiApplication.user is non-null; the avatar is requested as URL_HOME +
	 * user-image action + "?uid=<account>&pid=<XIANG_TAI>", and ImageLoader fills ivHead
	 * asynchronously.
	 */
	private void showData(View view) {
		//setData
		tvAccount.setText(YuanTaiApplication.user.getAccount());
		// Kept in a field because the popup, the logout dialog, the upload toast and setBackground
		// all use it after this method returns.
		context = view.getContext();
		imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(UrlUtil.URL_HOME + UrlUtil.ACTION_BLOG_GET_USER_IMG + "?uid="
				+ YuanTaiApplication.user.getAccount() + "&pid="+UrlUtil.XIANG_TAI, ivHead);
		System.out.println("@@@@@@"+UrlUtil.URL_HOME + UrlUtil.ACTION_BLOG_GET_USER_IMG + "?uid="
				+ YuanTaiApplication.user.getAccount() + "&pid="+UrlUtil.XIANG_TAI);
	}

	/**
	 * Row views are matched by identity first, then the remaining views by id; btn_cancel is not
	 * registered in bindListener and reaches here through the listener handed to
	 * HeadSelectPopupWindow.
	 */
	@Override
	public void onClick(View v) {

		// community and shopping are not available yet: only show a hint
		if (v == rlUserCommunity||v==rlUserShopping) {
			((HomeActivity) getActivity()).showSuperToastText(getString(R.string.please_wait), R.color.green_text);
			return;
		}

		// Rows map to gotoAction indices: the repair row is 2 and the complaint row is 3.
		if (v == rlUserShopping) {
			gotoAction(1);
		} else if (v == rlUserFix) {
			gotoAction(2);
		} else if (v == rlUserTousu) {
			gotoAction(3);
		}

		switch (v.getId()) {

		case R.id.iv_user_head:
			// A new popup is made on each tap and replaces headPW; onActivityResult request 10
			// reads headPW's temp file, so the field must still hold the popup that started the
			// capture.
			headPW = new HeadSelectPopupWindow(context, this);
			headPW.showViewCenter(v);
			headPW.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
				}
			});
			break;
		case R.id.btn_logout:
			// The cancel and sureLogout listeners are field initialisers, so they already exist
			// when this dialog is built.
			bdSureLogout = BaseDialog.getDialog(context, "提示",
					"您要退出当前用户吗", "取消", cancel, "确认", sureLogout);
			bdSureLogout.show();
			break;

		case R.id.btn_cancel:
			headPW.dismiss();
			break;
		}

	}

	DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
		// 返回
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
	/**
	 * Clears the stored account and password and the shared user, then opens LoginActivity and
	 * finishes the host, so no screen that reads the now-null user is left on the back stack.
	 */
	DialogInterface.OnClickListener sureLogout = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			AndroidSharedPreferences.putString("account", null);
			AndroidSharedPreferences.putString("pwd", null);
			YuanTaiApplication.user = null;
			dialog.dismiss();
			Intent intent = new Intent(context, LoginActivity.class);
			context.startActivity(intent);
			((Activity) context).finish();
		}

	};

	/**
	 * 设置添加屏幕的背景透明度
	 * 
	 * @param bgAlpha
	 */
	public void setBackground(float bgAlpha) {
		// Reads the host window's layout params, changes only alpha, and writes them back so every
		// other window attribute keeps its value.
		Activity activity = (Activity) context;
		WindowManager.LayoutParams lp = getActivity().getWindow()
				.getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		activity.getWindow().setAttributes(lp);
	}

	/**
	 * Picks the page URL and title by index 1 to 3; any other index leaves both url and name null.
	 * The item URL is then built from the user's account, community ID and house ID and opened in
	 * ActionDetailAct under the extras "title" and "info_url".
	 */
	private void gotoAction(int index) {
		String url = null, name = null;

		if (index == 1) {
			url = urlUserShopping;
			name = getString(R.string.wd_gouwu);
		} else if (index == 2) {
			url = urlUserFix;
			name = getString(R.string.wd_baoxiu);
		} else if (index == 3) {
			url = UrlUtil.WEB_HOME
					+ UrlUtil.ACTION_ITEM_MY_TOUSU;
			name = getString(R.string.wd_tousu);
		}

		// Needs a signed-in user; after logout this field is null.
		User user = YuanTaiApplication.user;
		String itemUrl = StringUtil.getItemUrl(url, user.getAccount(),
				user.getCommunityID(), user.getHouseID());
		System.out.println("item_url------>" + itemUrl);
		Intent intent = new Intent(getActivity(), ActionDetailAct.class);
		intent.putExtra("title", name);
		intent.putExtra("info_url", itemUrl);
		startActivity(intent);
		// Called straight after startActivity so that this launch uses the slide-in and slide-out
		// animations.
		getActivity().overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a cancelled camera or picker, is ignored.
		if (resultCode != Activity.RESULT_OK)
			return;
		final Bitmap bitmap;
		switch (requestCode) {
		case 10:
			// Takes the image from headPW's temp file rather than from data.
			crop(Uri.fromFile(headPW.getTempFile()));
			break;
		case 20:
			// The picked image comes back as the intent's data Uri.
			final Uri uri = data.getData();
			crop(uri);
			break;
		case 30:
			if (data != null) {
				// crop asks for return-data, so the cropped bitmap arrives inline under the "data"
				// extra.
				bitmap = data.getParcelableExtra("data");
				ivHead.setImageBitmap(bitmap);
				
				System.out.println("shezhi bendi ......");
				
				// The upload runs on a background thread and the toast in onPostExecute runs on
				// the main thread; bitmap is final so this anonymous class can capture it.
				new AsyncTask<Void, Void, Boolean>() {
                    @Override  
                    protected void onPreExecute() {  
                        super.onPreExecute();  
                    }  
  
                    @Override  
                    protected Boolean doInBackground(Void... params) {  
                        try {  
                        	System.out.println(".....shang chuan...");
                            // Sent as form fields _pid and _uid next to the file part; the bitmap
                            // is first written to a file by ImageUtil and posted as a multipart
                            // "userPhoto" part.
                            Map<String, String> params1 = new HashMap<String, String>();  
                            params1.put("_pid",UrlUtil.XIANG_TAI);
                            params1.put("_uid",YuanTaiApplication.user.getAccount());
                            File file = ImageUtil.saveBitmap2file(bitmap, "userPhoto");  
                            FormFile formFile = new FormFile("userPhoto", file  
                                    , "userPhoto", "application/octet-stream");  
                            boolean success = SocketHttpRequest.post(UrlUtil.URL_HOME+UrlUtil.ACTION_BLOG_USER_IMG, params1,  
                                    formFile);  
                            return success;  
                        } catch (Exception e) {  
                            e.printStackTrace();  
                        }  
                        // Any exception during save or post ends up here, so the failure toast is
                        // shown.
                        return false;  
                    }  
  
                    @Override  
                    protected void onPostExecute(Boolean result) {  
                        super.onPostExecute(result);  
                        SuperToast toast = new SuperToast(context);
                        System.out.println("the result is:"+result);
                        if(result) toast.setText("上传成功");
                        else toast.setText("上传失败");
                        
                    	toast.show();
                    }  
                }.execute();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 剪切图片
	 * 
	 * @param uri
	 */
	private void crop(Uri uri) {
		// Asks the system crop activity for a square crop scaled to 250 by 250 JPEG, returned
		// inline and delivered back under request code 30, which onActivityResult handles.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");

		// 设置裁剪框的宽高比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// 设置裁出输出图片的宽高
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);

		intent.putExtra("outputFormat", "JPEG");// 返回格式
		intent.putExtra("noFaceDetection", true);
		// Makes the result carry the bitmap itself in the "data" extra, the place case 30 reads it
		// from.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 30);
	}

}
