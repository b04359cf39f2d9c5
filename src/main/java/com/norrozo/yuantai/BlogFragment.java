/*
 * Shows a community blog list in a pull-to-refresh list that can be pulled from either end. A
 * pull-down posts the top-ten action anchored on the first blog's id and prepends the results. A
 * pull-up posts the bottom-ten action anchored on the last id and appends them. The first load
 * runs as a pull-down once the view exists. Each reply is parsed into the shared blogs list that
 * the adapter reads, and then the refresh indicator is closed; failures show a red toast, and
 * pending requests are cancelled when the fragment stops.
 */
package com.norrozo.yuantai;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrozo.yuantai.adapter.ListAdapter;
import com.norrozo.yuantai.bean.BlogInfo;
import com.norrozo.yuantai.bean.User;
import com.norrozo.yuantai.net.UrlUtil;
import com.norrozo.yuantai.utils.HttpClientUtils;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 社区动态
 */
public final class BlogFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2 {

	private ListAdapter mAdapter;
	private PullToRefreshListView mListView;
	/**
	 * The adapter is built on this same list object, so it must only be changed in place and
	 * followed by notifyDataSetChanged; replacing it would leave the adapter showing the old list.
	 */
	private ArrayList<BlogInfo> blogs = new ArrayList<BlogInfo>();
	private SuperActivityToast superActivityToast;
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_blog, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mListView = (PullToRefreshListView) view
				.findViewById(R.id.list_view);
		mAdapter = new ListAdapter(getActivity(),blogs);
		// BOTH enables pulling from the top and the bottom, which reach onPullDownToRefresh and
		// onPullUpToRefresh respectively.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setAdapter(mAdapter);

		mListView.setOnRefreshListener(this);
		mListView
				.getLoadingLayoutProxy()
				.setLastUpdatedLabel(
						getString(R.string.refresh_label));
		mListView.getLoadingLayoutProxy().setPullLabel(
				getString(R.string.refresh_label));
		// The initial load uses the pull-down path; with the list still empty it is sent with an
		// empty anchor id.
		PostData(UrlUtil.ACTION_TAKE_TOPTENBLOG, true);
	}

	@Override
	public void onStop() {
		// Asks the shared client to cancel requests made with this activity as context, so no
		// reply arrives to touch the list after the fragment stops.
		HttpClientUtils.getClient().cancelRequests(getActivity(), true);
		super.onStop();
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		System.out.println("down");
		PostData(UrlUtil.ACTION_TAKE_TOPTENBLOG,true);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		System.out.println("up");
		PostData(UrlUtil.ACTION_TAKE_BOTTOMTENBLOG,false);
	}

	/**
	 * IsUp selects both the anchor and where results go: true anchors on the first item and
	 * prepends, false anchors on the last item and appends. For example, with blogs holding ids A,
	 * B and C, a pull-down sends A and a pull-up sends C.
	 */
	private void PostData(String Url, final boolean IsUp) {
		User user = YuanTaiApplication.user;
		RequestParams params = new RequestParams();
		params.put("PRO_ID", UrlUtil.XIANG_TAI);
		params.put("COMMUNITYID", user.getCommunityID());
		String blog_ID;
		if (IsUp) {
			if(blogs.size()>0){
				blog_ID = blogs.get(0).getBLOG_ID();
			}else{
				blog_ID = "";
			}
		} else {
			if(blogs.size()>0){
				blog_ID = blogs.get(blogs.size() - 1).getBLOG_ID();
			}else{
				blog_ID = "";
			}
		}
		// The anchor blog id is sent under the USER_ID key; an empty list sends "".
		params.put("USER_ID", blog_ID);
		System.out.println("------>flag:"+blog_ID);
		String url = UrlUtil.URL_HOME + Url;
		System.out.println(params);
		HttpClientUtils.post(getActivity(), url, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String jsonStr = new String(responseBody);
						System.out.println("response-------------->"+jsonStr);
						try {
							List<BlogInfo> newblogs = BlogInfo.parser(jsonStr);
							if(newblogs.size()>0){
								if (IsUp) {
									// Prepending keeps the list ordered so that index 0 remains
									// the anchor for the next pull-down.
									blogs.addAll(0, newblogs);
								} else {
									blogs.addAll(newblogs);
								}
								mAdapter.notifyDataSetChanged();
							}else{
								System.out.println("----> No Data");
							}
							// Even when the reply is empty, the indicator is closed through an
							// empty AsyncTask, whose onPostExecute runs on the main thread after
							// the background step.
							new FinishRefresh().execute();
						} catch (Exception e) {
							e.printStackTrace();
							// A parse failure closes the indicator directly, because FinishRefresh
							// is skipped in this path.
							mListView.onRefreshComplete();
							showSuperToastText(getString(R.string.data_error));
						}
						
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						System.out.println("error-------------->"+statusCode);
						// Closes the indicator so the list can be pulled again after a network
						// error.
						mListView.onRefreshComplete();
						showSuperToastText(getString(R.string.load_error));
					}

					@Override
					public void onCancel() {
						System.out.print("-------------------->onCancel");
						super.onCancel();
					}
				});
	}

	// 模拟访问网络完成刷新操作
	private class FinishRefresh extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread, where the list view may be touched.
			mListView.onRefreshComplete();
		}
	}
	private void showSuperToastText(String text) {
		// Dismisses any toast still showing, so only one message is on screen at a time.
		if (superActivityToast != null && superActivityToast.isShowing()) {
			superActivityToast.dismiss();
		}
		superActivityToast = new SuperActivityToast(getActivity(),
				SuperToast.Type.STANDARD);
		superActivityToast.setAnimations(SuperToast.Animations.POPUP);
		superActivityToast.setDuration(SuperToast.Duration.MEDIUM);
		superActivityToast.setBackground(SuperToast.Background.RED);
		superActivityToast.setText(text);
		superActivityToast.setTextSize(SuperToast.TextSize.LARGE);
		superActivityToast.show();
	}
}
