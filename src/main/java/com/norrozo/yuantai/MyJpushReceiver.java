/*
 * Handles JPush broadcasts. It first reads CONTENT_TYPE from the notification's extra JSON and
 * then branches on the intent action. A received notification raises a per-type counter in
 * AndroidSharedPreferences and re-broadcasts the type under the "com.yuantai" action. An opened
 * notification either brings RootActivity forward with the type, or builds a detail URL and title
 * from the type and the user's account, community and house IDs and opens ActionDetailAct. The
 * type, title and itemUrl fields carry values from one step of onReceive to the next.
 */
package com.norrozo.yuantai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.norrozo.yuantai.bean.User;
import com.norrozo.yuantai.net.UrlUtil;
import com.norrozo.yuantai.utils.AppManager;
import com.norrozo.yuantai.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyJpushReceiver extends BroadcastReceiver {
	final String TAG = "JPush_Log";
	/**
	 * Fields, not locals, so they hold whatever the last assignment left; type is unchanged when
	 * the extra is missing or cannot be parsed.
	 */
	String type,title,itemUrl;
	/**
	 * Scratch value for the per-type counter, which is read, incremented and written back in the
	 * notification-received branch.
	 */
	int currentNum = 0;
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		
		String extraJson = bundle.getString(JPushInterface.EXTRA_EXTRA);
		System.out.println("extra jason------"+extraJson);
		// Parsing only runs when the extra exists; getString throws JSONException for malformed
		// JSON or a missing CONTENT_TYPE key, which is printed and leaves type as it was.
		if(extraJson != null){
			try {
				type = new JSONObject(extraJson).getString("CONTENT_TYPE");
				System.out.println("type---"+type);
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
		Log.d(TAG, "onReceive-" + intent.getAction());
		// The registration-ID broadcast is matched but deliberately does nothing.
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			System.out.println("收到了通知");
			Intent i = new Intent();
			i.setAction("com.yuantai");
			i.putExtra("MsgType", type);
			// The counter is keyed by content type: if "Service" is stored as 2 it becomes 3 and
			// is written before the broadcast goes out, so listeners reading preferences see the
			// new value.
			currentNum = AndroidSharedPreferences.getInt(type, 0);
			currentNum += 1;
			AndroidSharedPreferences.putInt(type, currentNum);
			context.sendBroadcast(i);
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			System.out.println("收到了自定义消息，消息内容是："
					+ bundle.getString(JPushInterface.EXTRA_MESSAGE));
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			System.out.println("通知被打开");
			// When getHomeExit is true, RootActivity gets the type and a notificationOpen flag;
			// NEW_TASK is required from a receiver context, and REORDER_TO_FRONT brings an
			// existing instance forward instead of stacking another.
			if(AppManager.getInstance().getHomeExit()){
				System.out.println("home exit----true");
				Intent openIntent = new Intent(context,RootActivity.class);
				openIntent.putExtra("notificationOpen", true);
				openIntent.putExtra("type", type);
				openIntent.setAction(Intent.ACTION_MAIN);
				openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				openIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
							| Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(openIntent);
			}else{
				System.out.println("home exit----false");
				// With no user in the application, one is rebuilt from the stored account,
				// password, community and house ID (empty string when absent) and stored back for
				// later use.
				User u = YuanTaiApplication.user;
				if(u == null){
					u = new User();
					u.setAccount(AndroidSharedPreferences.getString("account", ""));
					u.setPasd(AndroidSharedPreferences.getString("pwd", ""));
					u.setCommunityID(AndroidSharedPreferences.getString("communityID", ""));
					u.setHouseID(AndroidSharedPreferences.getString("houseID", ""));
					YuanTaiApplication.user = u;
				}
				// Each known type picks its own URL action and title string; an unmatched type
				// leaves itemUrl and title with their earlier values.
				if("Communitys".equals(type)){
					itemUrl = StringUtil.getItemUrl(UrlUtil.WEB_HOME+UrlUtil.ACTION_ITEM_GONGGAO,u.getAccount(),u.getCommunityID(),u.getHouseID());
					title = context.getString(R.string.xq_gonggao);
					System.out.println("item_url------>"+itemUrl);
				}else if("Service".equals(type)){
					itemUrl = StringUtil.getItemUrl(UrlUtil.WEB_HOME+UrlUtil.ACTION_ITEM_FUWU,u.getAccount(),u.getCommunityID(),u.getHouseID());
					title = context.getString(R.string.xq_fuwu);
					System.out.println("item_url------>"+itemUrl);
				}else if("Activity".equals(type)){
					itemUrl = StringUtil.getItemUrl(UrlUtil.WEB_HOME+UrlUtil.ACTION_ITEM_HUODONG,u.getAccount(),u.getCommunityID(),u.getHouseID());
					title = context.getString(R.string.sq_huodong);
					System.out.println("item_url------>"+itemUrl);
				}else if("Lifetips".equals(type)){
					itemUrl = StringUtil.getItemUrl(UrlUtil.WEB_HOME+UrlUtil.ACTION_ITEM_SH_TIESHI,u.getAccount(),u.getCommunityID(),u.getHouseID());
					title = context.getString(R.string.sh_tiesi);
					System.out.println("item_url------>"+itemUrl);
				}else if("Favourable".equals(type)){
					itemUrl = StringUtil.getItemUrl(UrlUtil.WEB_HOME+UrlUtil.ACTION_ITEM_TG_YOUHUI,u.getAccount(),u.getCommunityID(),u.getHouseID());
					title = context.getString(R.string.tg_youhui);
					System.out.println("item_url------>"+itemUrl);
				}else if("Bussiness".equals(type)){
					itemUrl = StringUtil.getItemUrl(UrlUtil.WEB_HOME+UrlUtil.ACTION_ITEM_SHANGJIA,u.getAccount(),u.getCommunityID(),u.getHouseID());
					title = context.getString(R.string.zb_shangjia);
					System.out.println("item_url------>"+itemUrl);
				}
				// The top tracked activity is closed before the detail page opens, but only when
				// at least one is tracked.
				if(AppManager.getInstance().getActivityNums()!=0){
					AppManager.getInstance().killTopActivity();
				}
				Intent detailIntent = new Intent(context,ActionDetailAct.class);
				detailIntent.putExtra("title",title);
				detailIntent.putExtra("info_url", itemUrl);
				detailIntent.putExtra("type",type);
				// NEW_TASK is needed because the context here is not an activity.
				detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(detailIntent);
			}
			
			
		} else {
			Log.d(TAG, "Unhandled intent-" + intent.getAction());
		}
	}
}
