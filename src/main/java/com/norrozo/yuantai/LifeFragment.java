/*
 * Shows a grid of six life-service entries and opens the chosen one's web page in ActionDetailAct.
 * The logged-in user's account, community ID and house ID are filled into that page's URL. The
 * list is built once in onCreate and shared by the adapter, the click listener and the broadcast
 * receiver. The fifth entry shows a count read from the Bussiness preference. That count is
 * refreshed when the view is created, on each resume, and whenever a com.yuantai broadcast with
 * MsgType Bussiness arrives while the receiver is registered.
 */
package com.norrozo.yuantai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.norrozo.yuantai.adapter.GVItemAdapter;
import com.norrozo.yuantai.bean.GVItem;
import com.norrozo.yuantai.bean.User;
import com.norrozo.yuantai.net.UrlUtil;
import com.norrozo.yuantai.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class LifeFragment extends Fragment {

    private GridView gv;
    private GVItemAdapter adapter;
    /**
     * Item order matters: index 3 has no URL, and index 4 is the item whose count is updated.
     */
    private List<GVItem> list = new ArrayList<>();
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GVItem item_1 = new GVItem(getString(R.string.sm_xiyi),R.mipmap.syfw203_n, UrlUtil.WEB_HOME+UrlUtil.ACTION_ITEM_XIYI);
        GVItem item_2 = new GVItem(getString(R.string.fx_zhaocan),R.mipmap.syfw211_n,UrlUtil.WEB_HOME+ UrlUtil.ACTION_ITEM_ZHAOCAN);
        GVItem item_3 = new GVItem(getString(R.string.jc_zhuanche),R.mipmap.syfw208_n,UrlUtil.WEB_HOME+UrlUtil.ACTION_ITEM_ZHUANCHE);
        // Built without a URL, so a click on it shows a please-wait toast instead of opening a
        // page.
        GVItem item_4 = new GVItem(getString(R.string.zx_zhenliao),R.mipmap.syfw205_n);
        GVItem item_5 = new GVItem(getString(R.string.zb_shangjia),R.mipmap.syfw221_n,UrlUtil.WEB_HOME+UrlUtil.ACTION_ITEM_SHANGJIA);
        GVItem item_6 = new GVItem(getString(R.string.bm_fuwu),R.mipmap.syfw218_n,UrlUtil.WEB_HOME+UrlUtil.ACTION_ITEM_BIANMIN);
        list.add(item_1);
        list.add(item_2);
        list.add(item_3);
        list.add(item_4);
        list.add(item_5);
        list.add(item_6);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_life,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gv = (GridView) view.findViewById(R.id.gv_life);
        adapter = new GVItemAdapter(getActivity(),list);
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is given this same list, so a grid position maps straight to its
                // item.
                GVItem item = list.get(position);
                // Items without a URL only show the please-wait toast through HomeActivity, so the
                // host must be a HomeActivity.
                if (item.getUrl() == null){
                    ((HomeActivity)getActivity()).showSuperToastText(getString(R.string.please_wait),R.color.green_text);
                }else {
                    // Needs a user in YuanTaiApplication.user; its account, community ID and house
                    // ID are passed to StringUtil.getItemUrl to complete the item's URL.
                    User user = YuanTaiApplication.user;
                    String item_url =  StringUtil.getItemUrl(item.getUrl(),user.getAccount(),user.getCommunityID(),user.getHouseID());
                    System.out.println("item_url------>"+item_url);
                    Intent intent = new Intent(getActivity(), ActionDetailAct.class);
                    intent.putExtra("title",list.get(position).getName());
                    // ActionDetailAct receives the item name as title and the completed URL as
                    // info_url.
                    intent.putExtra("info_url",item_url);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                }
            }
        });
        // Index 4 is the fifth item; its badge count comes from the shared preference, with 0 as
        // the default.
        list.get(4).setNum(AndroidSharedPreferences.getInt("Bussiness",0));
        adapter.notifyDataSetChanged();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgType = intent.getStringExtra("MsgType");
            System.out.println("接受："+msgType);
            int num = 0;
            // Other message types change no count; num stays 0 and is only printed, but the
            // adapter is refreshed either way.
            if ("Bussiness".equals(msgType)){
                num = AndroidSharedPreferences.getInt("Bussiness",0);
                list.get(4).setNum(num);
            }
            System.out.println("个数：" +num);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.yuantai");
        // Registered on each resume and unregistered in onStop, so counts update live only between
        // those two calls.
        getActivity().registerReceiver(mBroadcastReceiver,myIntentFilter);
        // Re-reads the count, which covers broadcasts that arrived while the receiver was
        // unregistered.
        list.get(4).setNum(AndroidSharedPreferences.getInt("Bussiness",0));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }
}
