/*
 * Shows a four-tab screen: a TabViewPager holds four fragments, and switchTable highlights the tab
 * icon and label whose index is selected when a tab container's id reaches onClick. Before the
 * tabs exist, initView rebuilds the shared YuanTaiApplication.user from stored preferences if it
 * is null, so later code can read it. onCreate then checks an AppManager flag that onKeyDown sets
 * on Back; only when that flag is set does it consume a pending "openType" preference, build a
 * detail URL for that category and open ActionDetailAct. showSuperToastText lets hosted fragments
 * show a single reused toast.
 */
package com.norrozo.yuantai;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrozo.yuantai.adapter.TabViewPagerAdapter;
import com.norrozo.yuantai.bean.User;
import com.norrozo.yuantai.net.UrlUtil;
import com.norrozo.yuantai.utils.AppManager;
import com.norrozo.yuantai.utils.StringUtil;
import com.norrozo.yuantai.widget.TabViewPager;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeActivity extends FragmentActivity implements View.OnClickListener {


    /**
     * Shown only while tab index 2 is selected; switchTable sets its visibility.
     */
    private ImageView ivBtnAdd;

    private LinearLayout llTabHome, llTabLife, llTabPhotos, llTabUser;
    private ImageView ivHome, ivLife, ivTakePhotos, ivUser;
    private TextView tvHome, tvLife, tvTakePhotos, tvUser;
    private TextView tvTitle;
    private TabViewPager tabViewPager;
    private TabViewPagerAdapter tabAdapter;
    private List<Fragment> fragments;
    /**
     * One map per tab, in the same order as fragments, each holding the icon under "iv" and the
     * label under "tv".
     */
    private List<Map<String, View>> tabViews;
    /**
     * Index of the highlighted tab; starts at 0 to match the home icon left enabled in initView.
     */
    private int currentMode = 0;

    /**
     * Created on first use and reused by later calls.
     */
    private SuperActivityToast superActivityToast;

    private String type;
    private String title;
    private String itemUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Must run before the user is read below, because it fills YuanTaiApplication.user when
        // that field is null.
        initView();

        // The flag is set by onKeyDown on Back; clearing it here means each Back press enables the
        // openType handling for one onCreate only.
        boolean isHomeExit = AppManager.getInstance().getHomeExit();
        if(isHomeExit){
            AppManager.getInstance().setHomeExit(false);
        }else{
            return;
        }

        // "none" is both the default and the cleared value, so a pending type is consumed at most
        // once.
        type = AndroidSharedPreferences.getString("openType","none");
        if(type.equals("none"))
            return;
        AndroidSharedPreferences.putString("openType","none");

        // Each branch builds the item URL from the account, community ID and house ID, the same
        // way HomeFragment.OpenPage does, and picks the matching title string.
        User mUser = YuanTaiApplication.user;
        if(type.equals("Communitys")){
            itemUrl = StringUtil.getItemUrl(UrlUtil.WEB_HOME + UrlUtil.ACTION_ITEM_GONGGAO,
                    mUser.getAccount(), mUser.getCommunityID(), mUser.getHouseID());
            title = getString(R.string.xq_gonggao);
            System.out.println("item_url------>" + itemUrl);
        }else if(type.equals("Service")){
            itemUrl = StringUtil.getItemUrl(UrlUtil.WEB_HOME + UrlUtil.ACTION_ITEM_FUWU,
                    mUser.getAccount(), mUser.getCommunityID(), mUser.getHouseID());
            title = getString(R.string.xq_fuwu);
            System.out.println("item_url------>" + itemUrl);
        }else if(type.equals("Activity")){
            itemUrl = StringUtil.getItemUrl(UrlUtil.WEB_HOME + UrlUtil.ACTION_ITEM_HUODONG,
                    mUser.getAccount(), mUser.getCommunityID(), mUser.getHouseID());
            title = getString(R.string.sq_huodong);
            System.out.println("item_url------>" + itemUrl);
        }else if(type.equals("Lifetips")){
            itemUrl = StringUtil.getItemUrl(UrlUtil.WEB_HOME + UrlUtil.ACTION_ITEM_SH_TIESHI,
                    mUser.getAccount(), mUser.getCommunityID(), mUser.getHouseID());
            title = getString(R.string.sh_tiesi);
            System.out.println("item_url------>" + itemUrl);
        }else if(type.equals("Favourable")){
            itemUrl = StringUtil.getItemUrl(UrlUtil.WEB_HOME + UrlUtil.ACTION_ITEM_TG_YOUHUI,
                    mUser.getAccount(), mUser.getCommunityID(), mUser.getHouseID());
            title = getString(R.string.tg_youhui);
            System.out.println("item_url------>" + itemUrl);
        }else if(type.equals("Bussiness")){
            itemUrl = StringUtil.getItemUrl(UrlUtil.WEB_HOME + UrlUtil.ACTION_ITEM_SHANGJIA,
                    mUser.getAccount(), mUser.getCommunityID(), mUser.getHouseID());
            title = getString(R.string.zb_shangjia);
            System.out.println("item_url------>" + itemUrl);
        }

        // Launches the detail screen with the title and URL chosen above.
        Intent it = new Intent(this, ActionDetailAct.class);
        it.putExtra("title", title);
        it.putExtra("info_url", itemUrl);
        startActivity(it);

        System.out.println("home send intent....title-->" + title + "--url-->" + itemUrl);
    }

    private void initView() {
        ivBtnAdd = (ImageView) findViewById(R.id.iv_menu_add);
        tvTitle = (TextView) findViewById(R.id.tv_home_title);
        llTabHome = (LinearLayout) findViewById(R.id.ll_tab_home);
        llTabLife = (LinearLayout) findViewById(R.id.ll_tab_life);
        llTabPhotos = (LinearLayout) findViewById(R.id.ll_tabe_take_photos);
        llTabUser = (LinearLayout) findViewById(R.id.ll_tabe_user);
        ivHome = (ImageView) findViewById(R.id.iv_btn_tab_home);
        ivLife = (ImageView) findViewById(R.id.iv_btn_tab_life);
        ivTakePhotos = (ImageView) findViewById(R.id.iv_btn_tab_take_photos);
        ivUser = (ImageView) findViewById(R.id.iv_btn_tab_user);
        tvHome = (TextView) findViewById(R.id.tv_tab_home);
        tvLife = (TextView) findViewById(R.id.tv_tab_life);
        tvTakePhotos = (TextView) findViewById(R.id.tv_tab_take_photos);
        tvUser = (TextView) findViewById(R.id.tv_btn_tab_user);

        // Only the home icon stays enabled, matching currentMode 0; switchTable moves the enabled
        // state later.
        ivLife.setEnabled(false);
        ivTakePhotos.setEnabled(false);
        ivUser.setEnabled(false);

        // Each map is added in tab order, so list index i lines up with fragment i and with
        // setCurrentItem(i).
        tabViews = new ArrayList<Map<String, View>>();
        Map<String, View> tabHome = new HashMap<String, View>();
        tabHome.put("iv", ivHome);
        tabHome.put("tv", tvHome);
        Map<String, View> tabLife = new HashMap<String, View>();
        tabLife.put("iv", ivLife);
        tabLife.put("tv", tvLife);
        Map<String, View> tabTakePhotos = new HashMap<String, View>();
        tabTakePhotos.put("iv", ivTakePhotos);
        tabTakePhotos.put("tv", tvTakePhotos);
        Map<String, View> tabUser = new HashMap<String, View>();
        tabUser.put("iv", ivUser);
        tabUser.put("tv", tvUser);
        tabViews.add(tabHome);
        tabViews.add(tabLife);
        tabViews.add(tabTakePhotos);
        tabViews.add(tabUser);

        tabViewPager = (TabViewPager) findViewById(R.id.vp_tab);
        // With four fragments, a limit of 3 asks the pager to keep every other page alongside the
        // current one.
        tabViewPager.setOffscreenPageLimit(3);
        FragmentManager fm = getSupportFragmentManager();
        fragments = new ArrayList<Fragment>();
        // This order fixes the page indices 0 to 3 used by onClick and switchTable.
        fragments.add(new HomeFragment());
        fragments.add(new LifeFragment());
        fragments.add(new BlogFragment());
        fragments.add(new UserFragment());
        tabAdapter = new TabViewPagerAdapter(fm, fragments);
        tabViewPager.setAdapter(tabAdapter);


        // Each stored field defaults to an empty string when its preference is absent.
        if (null == YuanTaiApplication.user){
            YuanTaiApplication.user = new User();
            YuanTaiApplication.user.setAccount(AndroidSharedPreferences.getString("account",""));
            YuanTaiApplication.user.setPasd(AndroidSharedPreferences.getString("pwd",""));
            YuanTaiApplication.user.setCommunityID(AndroidSharedPreferences.getString("communityID",""));
            YuanTaiApplication.user.setHouseID(AndroidSharedPreferences.getString("houseID",""));
            YuanTaiApplication.user.setCommunityName(AndroidSharedPreferences.getString("communityName",""));
        }
        // The header shows the stored community name.
        tvTitle.setText(YuanTaiApplication.user.getCommunityName());
    }

    @Override
    public void onClick(View v) {
        // The checks are separate ifs, but the ids differ, so at most one branch runs for a click.
        if (v.getId() == R.id.iv_menu_add) {
            Intent intent = new Intent(this, SendTakePhotoActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }

        if (v.getId() == R.id.ll_tab_home) {
            // Passing false jumps to the page without a smooth scroll; switchTable then updates
            // the tab bar.
            tabViewPager.setCurrentItem(0, false);
            switchTable(0);
        }
        if (v.getId() == R.id.ll_tab_life){
            tabViewPager.setCurrentItem(1, false);
            switchTable(1);
        }
        if (v.getId() == R.id.ll_tabe_take_photos){
            tabViewPager.setCurrentItem(2, false);
            switchTable(2);
        }
        if (v.getId() == R.id.ll_tabe_user){
            tabViewPager.setCurrentItem(3, false);
            switchTable(3);
        }
    }


    /**
     * Restyles the tab bar for the selected index. Example: going from 0 to 2 shows the add
     * button, enables icon 2 and colors its label green, and disables the other three icons with
     * grey labels.
     */
    private void switchTable(int nowMode) {
        // Reselecting the current tab does nothing.
        if (nowMode == currentMode)
            return;
        if (nowMode == 2)
            ivBtnAdd.setVisibility(View.VISIBLE);
        else
            ivBtnAdd.setVisibility(View.GONE);
        currentMode = nowMode;
        // Walks all tabs so exactly the index in currentMode ends up enabled and green.
        for (int i = 0; i < tabViews.size(); i++) {
            if (i == currentMode) {
                tabViews.get(i).get("iv").setEnabled(true);
                ((TextView)tabViews.get(i).get("tv")).setTextColor(getResources().getColor(R.color.green_text));
            } else {
                tabViews.get(i).get("iv").setEnabled(false);
                ((TextView)tabViews.get(i).get("tv")).setTextColor(Color.parseColor("#80555555"));
            }
        }
    }

    /**
     * Called by HomeFragment; color is passed straight to setBackground.
     */
    public void showSuperToastText(String text,int color) {
        // A toast that is still showing is dismissed first so the new text replaces it.
        if(superActivityToast!=null && superActivityToast.isShowing()){
            superActivityToast.dismiss();
        }

        if (superActivityToast == null)
            superActivityToast = new SuperActivityToast(this, SuperToast.Type.STANDARD);
        superActivityToast.setAnimations(SuperToast.Animations.POPUP);
        superActivityToast.setDuration(SuperToast.Duration.MEDIUM);
        superActivityToast.setBackground(color);
        superActivityToast.setText(text);
        superActivityToast.setTextSize(SuperToast.TextSize.LARGE);
        superActivityToast.show();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Marks that the user left through Back, so the next onCreate handles any pending
        // openType.
        if(keyCode == KeyEvent.KEYCODE_BACK ){
            AppManager.getInstance().setHomeExit(true);
        }
        // Default key handling still runs, so Back keeps its normal behavior.
        return super.onKeyDown(keyCode, event);
    }
}
