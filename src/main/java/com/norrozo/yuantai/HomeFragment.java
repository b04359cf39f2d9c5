/*
 * Builds the home tab: a grid of eight service shortcuts, each opening ActionDetailAct with a URL
 * extended by the user's account, community and house IDs, plus a latest-notice line fetched by
 * POST. Badge counts for five grid items come from preferences keyed by message type; they are
 * read when the view is created and again on each "com.yuantai" broadcast. The receiver is
 * registered in onCreate and unregistered in onDestroy, and requests for the host activity are
 * cancelled in onStop.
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
import android.widget.TextView;

import com.norrozo.yuantai.adapter.GVItemAdapter;
import com.norrozo.yuantai.bean.GVItem;
import com.norrozo.yuantai.bean.User;
import com.norrozo.yuantai.net.UrlUtil;
import com.norrozo.yuantai.utils.HttpClientUtils;
import com.norrozo.yuantai.utils.StringUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment{
    private TextView tvMore;
    private TextView tvNewsTitle;
    private TextView tvNewsDate;
    /**
     * Filled in onCreate; the badge code depends on its order (0 notice, 4 service, 5 activity, 6
     * life tips, 7 offers).
     */
    private List<GVItem> list = new ArrayList<GVItem>();
    private GridView gv;
    private GVItemAdapter adapter;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("Homefragment-->onCreate");

        GVItem item1 = new GVItem(getString(R.string.xq_gonggao),
                R.mipmap.sydl212_n, UrlUtil.WEB_HOME + UrlUtil.ACTION_ITEM_GONGGAO);
        GVItem item2 = new GVItem(getString(R.string.wy_baoxiu), R.mipmap.sydl19_n, UrlUtil.WEB_HOME + UrlUtil.ACTION_ITEM_BAOXIU);
        GVItem item7 = new GVItem(getString(R.string.wy_tousu),R.mipmap.sydl227_n,UrlUtil.WEB_HOME + UrlUtil.ACTION_ITEM_WY_TOUSU);

        GVItem item3 = new GVItem(getString(R.string.zx_jifei), R.mipmap.sydl214_n, UrlUtil.WEB_HOME + UrlUtil.ACTION_ITEM_JIAOFEI);
        GVItem item5 = new GVItem(getString(R.string.xq_fuwu), R.mipmap.sydl225_n,UrlUtil.WEB_HOME + UrlUtil.ACTION_ITEM_FUWU);
        GVItem item4 = new GVItem(getString(R.string.sq_huodong), R.mipmap.sydl216_n, UrlUtil.WEB_HOME + UrlUtil.ACTION_ITEM_HUODONG);

        GVItem item6 = new GVItem(getString(R.string.sh_tiesi),R.mipmap.sydl230_n,UrlUtil.WEB_HOME + UrlUtil.ACTION_ITEM_SH_TIESHI);
        GVItem item8 = new GVItem(getString(R.string.tg_youhui),R.mipmap.sydl233_n,UrlUtil.WEB_HOME + UrlUtil.ACTION_ITEM_TG_YOUHUI);

        // Adding order sets each item's grid position, which the badge indices below and in the
        // receiver rely on.
        list.add(item1);
        list.add(item2);
        list.add(item7);
        list.add(item3);
        list.add(item5);
        list.add(item4);

        list.add(item6);
        list.add(item8);

        //注册广播接受者
        IntentFilter myIntentFilter = new IntentFilter();
        // The receiver below is registered on the host activity for this one action.
        myIntentFilter.addAction("com.yuantai");
        //注册广播
        getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);

        System.out.println("Homefragment-->onResume");
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("Homefragment-->onResume");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The request starts before the layout exists; its success callback writes tvNewsTitle and
        // tvNewsDate, which are assigned in onViewCreated.
        getNotice(UrlUtil.XIANG_TAI);
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvMore = (TextView) view.findViewById(R.id.btn_news_more);
        tvNewsTitle = (TextView) view.findViewById(R.id.tv_news_title);
        tvNewsDate = (TextView) view.findViewById(R.id.tv_news_date);

        tvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_news_more){
                    OpenPage(UrlUtil.WEB_HOME + UrlUtil.ACTION_ITEM_GONGGAO,getString(R.string.xq_gonggao));
                }
            }
        });

        gv = (GridView) view.findViewById(R.id.gv_home);
        adapter = new GVItemAdapter(getActivity(),list);
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                GVItem item = list.get(position);
                // Items without a URL show a please-wait toast through the host; the cast requires
                // the host to be a HomeActivity.
                if(item.getUrl() == null){
                    ((HomeActivity)getActivity()).showSuperToastText(getString(R.string.please_wait),
                            R.color.green_text);
                }else {
                    OpenPage(item.getUrl(),list.get(position).getName());
                }
            }
        });

        //在这里显示角标
        list.get(0).setNum(AndroidSharedPreferences.getInt("Communitys",0));
        // Each badge uses the preference named after its message type, defaulting to 0.
        list.get(4).setNum(AndroidSharedPreferences.getInt("Service",0));
        list.get(5).setNum(AndroidSharedPreferences.getInt("Activity",0));
        list.get(6).setNum(AndroidSharedPreferences.getInt("Lifetips",0));
        list.get(7).setNum(AndroidSharedPreferences.getInt("Favourable",0));
        // Redraws the grid so the badge counts just set appear.
        adapter.notifyDataSetChanged();

    }

    /**
     * Needs YuanTaiApplication.user to be non-null; HomeActivity sets it up before the fragments
     * are created.
     */
    public void OpenPage(String url,String title) {

        User mUser = YuanTaiApplication.user;
        String item_url = StringUtil.getItemUrl(url, mUser.getAccount(), mUser.getCommunityID(), mUser.getHouseID());

        System.out.println("item_url------>" + item_url);
        Intent it = new Intent(getActivity(), ActionDetailAct.class);
        it.putExtra("title", title);
        it.putExtra("info_url", item_url);
        startActivity(it);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Posts the project ID as "proid" and the user's community ID as "UID".
     */
    private void getNotice(String proId){
        RequestParams params = new RequestParams();

        User user = YuanTaiApplication.user;
        params.put("proid",proId);
        params.put("UID",user.getCommunityID());

        final String url = UrlUtil.URL_HOME +  UrlUtil.ACTION_GET_NOTICE;
        HttpClientUtils.post(getActivity(), url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Decodes the body with the platform default charset.
                String response = new String(bytes);
                System.out.println("response-------------->"+response);
                try {
                    JSONArray ja = new JSONArray(response);
                    // The body is expected to be a JSON array; only its first element is shown,
                    // and an empty array leaves the notice views unchanged.
                    if(ja.length()>0){
                        JSONObject jo = ja.getJSONObject(0);
                        // Kept final so the click listener can append it as the id of the notice
                        // to open.
                        final String id = jo.getString("ID");
                        tvNewsTitle.setText(jo.getString("Title"));
                        tvNewsDate.setText(jo.getString("PublishDateString"));
                        tvNewsTitle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v.getId() == R.id.tv_news_title){
                                    OpenPage(UrlUtil.WEB_HOME + UrlUtil.ACTION_ITEM_NOTICE + "&id=" + id,
                                            getString(R.string.xq_gonggao));
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A malformed body is only printed; the notice views keep their old text.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable
                    e) {
            }

            @Override
            public void onCancel() {
                super.onCancel();
            }
        });
    }

    @Override
    public void onStop() {
        // Cancels requests the shared client holds for the host activity, interrupting any that
        // are running.
        HttpClientUtils.getClient().cancelRequests(getActivity(),true);
        super.onStop();
        System.out.println("homefragment---onStop");
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        getActivity().unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
        System.out.println("homefragment---onDestroy");
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: MsgType "Service" reads the "Service" preference and sets it on item 4. A
            // type not listed leaves num at 0 and no badge changes.
            String msgType = intent.getStringExtra("MsgType");
            System.out.println("接受："+msgType);
            int num = 0;
            if("Communitys".equals(msgType)){
                num = AndroidSharedPreferences.getInt("Communitys",0);
                list.get(0).setNum(num);
            }else if("Service".equals(msgType)){
                num = AndroidSharedPreferences.getInt("Service",0);
                list.get(4).setNum(num);
            }else if("Activity".equals(msgType)){
                num = AndroidSharedPreferences.getInt("Activity",0);
                list.get(5).setNum(num);
            }else if("Lifetips".equals(msgType)){
                num = AndroidSharedPreferences.getInt("Lifetips",0);
                list.get(6).setNum(num);
            }else if("Favourable".equals(msgType)){
                num = AndroidSharedPreferences.getInt("Favourable",0);
                list.get(7).setNum(num);
            }
            //在这里修改角标
            System.out.println("HomeFragment: 个数："+num+"--type-->"+msgType);
            // Runs even when no badge changed.
            adapter.notifyDataSetChanged();
        }
    };
}
