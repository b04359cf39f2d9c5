/*
 * Runs the phone-check step: it asks the server for the contact number of the house given through
 * setHouseId and setCommunityId and shows its first seven characters. The next button is enabled
 * only when the user types the rest of the number exactly. Both IDs must be set before the view is
 * created, because onViewCreated starts the request at once, and the retry button repeats it. The
 * reply handler stores phoneNum and fills the prefix label, while the text watcher checks typed
 * text against the tail of phoneNum. A progress toast is scheduled one second after each request
 * and removed by the reply or by onStop.
 */
package com.norrozo.yuantai;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norrozo.yuantai.bean.FragmentOptionListener;
import com.norrozo.yuantai.net.UrlUtil;
import com.norrozo.yuantai.utils.HttpClientUtils;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentityFragment extends Fragment{
    /*
    * 获取手机号
     */
    boolean isDone = true;

    private Button btnNext;
    private Button btnReGetNum;
    private EditText etNumber;
    private TextView tvNumPrefix;

    /**
     * The toast now on screen, progress or error; the error path dismisses a showing one before
     * replacing it.
     */
    private SuperActivityToast superActivityToast;

    /**
     * Full number from the last good reply, or null before one arrives or after a bad one. When it
     * is not null it has at least seven characters, because a shorter value throws in onSuccess
     * and is reset to null.
     */
    private String phoneNum;
    private String houseId;
    private String communityId;

    /**
     * Created with the fragment, so it posts to the looper of the thread that built it; used for
     * the view reset and the delayed progress toast.
     */
    private Handler handler = new Handler();
    /**
     * The last progress task from showSuperToastProgress, kept so replies and onStop can remove it
     * before it fires.
     */
    private Runnable runnableShowProgress;

    /**
     * Gets onGo(2) when next is pressed; the press does nothing while this is null.
     */
    private FragmentOptionListener foListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        System.out.println("Identi--------------->onCreateView");
        return inflater.inflate(R.layout.fragment_identity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        System.out.println("IdentityFragment------------->onViewCreated");
        // Starts the request before the views are looked up; the reply callbacks and the delayed
        // toast only touch the views after this method has returned.
        loadPhoneNum();
        super.onViewCreated(view, savedInstanceState);
        btnNext = (Button) view.findViewById(R.id.btn_next_two);
        etNumber = (EditText) view.findViewById(R.id.et_fill_phone_num);
        btnReGetNum = (Button) view.findViewById(R.id.btn_reget_num);
        tvNumPrefix = (TextView) view.findViewById(R.id.tv_num_prefix);

        // Even with zero delay this runs only after the current main-thread message ends, so the
        // number and text are cleared after all the setup below.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                phoneNum = null;
                tvNumPrefix.setText("");
                etNumber.setText("");
            }
        }, 0);

        // Starts disabled; the text watcher is the only code that enables it.
        btnNext.setEnabled(false);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (foListener != null){
                    foListener.onGo(2);
                }
            }
        });
        btnReGetNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPhoneNum();
            }
        });
        etNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Until a number has loaded, typing leaves the button as it is.
                if (phoneNum != null){
                    // Takes everything from index 7 on, the part the prefix label does not show;
                    // for an 11-character number the user must type its last 4 characters exactly.
                    String numEnd = phoneNum.substring(7);
                    if (s.toString().equals(numEnd)){
                        btnNext.setEnabled(true);
                    }else {
                        btnNext.setEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Uses the IDs stored on the fragment at call time, so setters called later only affect the
     * next request.
     */
    private void loadPhoneNum(){
          getPhoneNum(communityId, houseId);
    }
    /**
     * 获取手机号
     */
    private void getPhoneNum(String communityId,String houseId){
        // Marks a request as pending; success and failure set it back to true.
        isDone = false;
        System.out.println("getPhoneNum---------------->houseID:"+houseId);
        showSuperToastProgress(getString(R.string.get_phone_number));
        RequestParams params = new RequestParams();
        params.put("UID",communityId);
        // Sends the community ID as UID and the house ID as HOUSEID to the house-phone action.
        params.put("HOUSEID",houseId);
        String url = UrlUtil.URL_HOME+UrlUtil.ACTION_GET_HOUSE_PHONE;
        HttpClientUtils.post(getActivity(),url,params,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                isDone = true;
                // If the reply comes within one second the progress task has not fired yet;
                // removing it stops a progress toast from appearing after the result.
                if (runnableShowProgress != null){
                    handler.removeCallbacks(runnableShowProgress);
                }
                if (superActivityToast != null){
                    superActivityToast.dismiss();
                }
                String jsonStr = new String(bytes);
                System.out.println("------------>response Str:"+ new String(bytes));
                try {
                    // The retry button is hidden first and shown again only if parsing fails.
                    btnReGetNum.setVisibility(View.GONE);
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    // getString throws JSONException when CONTACT_INFO is missing, and the
                    // substring below throws when the value is shorter than seven characters; both
                    // cases end in the catch.
                    phoneNum = jsonObject.getString("CONTACT_INFO");
                    tvNumPrefix.setText(phoneNum.substring(0,7));
                } catch (JSONException | StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    // Clears the value assigned above, so the watcher never compares against a
                    // number that failed the length check.
                    phoneNum = null;
                    btnReGetNum.setVisibility(View.VISIBLE);
                    showSuperToastText(getString(R.string.data_error));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // On failure the pending progress task is dropped and the retry button is shown;
                // showSuperToastText dismisses any progress toast already showing.
                handler.removeCallbacks(runnableShowProgress);
                isDone = true;
                System.out.println("error-------------->"+i);
                btnReGetNum.setVisibility(View.VISIBLE);
                showSuperToastText(getString(R.string.net_error));
            }

            @Override
            public void onCancel() {
                System.out.println("-------------->onCancel");
                handler.removeCallbacks(runnableShowProgress);
                super.onCancel();
            }
        });

    }


    public void setCanClick(boolean canClick){
    }

    public void setFoListener(FragmentOptionListener foListener) {
        this.foListener = foListener;
    }

    /**
     * Must be set before the view is created, or before a retry, for the request to use it.
     */
    public void setHouseId(String houseId){
        this.houseId = houseId;
    }

    public String getHouseId() {
        return houseId;
    }

    public void setCommunityId(String communityId) {
        this.communityId = communityId;
    }

    /**
     * Schedules a ten-second progress toast one second later, so a request answered faster than
     * that shows no progress toast.
     */
    private void showSuperToastProgress(final String text){
        runnableShowProgress = new Runnable() {
            public void run() {
                //显示提示
                superActivityToast = new SuperActivityToast(getActivity(), SuperToast.Type.PROGRESS);
                superActivityToast.setAnimations(SuperToast.Animations.POPUP);
                superActivityToast.setBackground(R.color.green_text);
                superActivityToast.setText(text);
                superActivityToast.setTextSize(SuperToast.TextSize.LARGE);
                superActivityToast.setDuration(10000);
                superActivityToast.show();
            }
        };
        handler.postDelayed(runnableShowProgress,1000);
    }

    /**
     * Dismisses any toast still showing, then shows a red standard toast with the given text for a
     * medium duration.
     */
    private void showSuperToastText(String text){
        if ( superActivityToast!=null && superActivityToast.isShowing()){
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

    @Override
    public void onStop() {
        System.out.println("IdentityFragment------------->onStop");
        // Cancels the requests tied to the host activity as context, then drops the pending
        // progress task so no toast appears once the fragment has stopped.
        HttpClientUtils.getClient().cancelRequests(getActivity(),true);
        handler.removeCallbacks(runnableShowProgress);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        System.out.println("IdentityFragment------------->onDestroyView");
        super.onDestroyView();
    }

    /**
     * Null until a number of valid length has arrived.
     */
    public String getPhoneNum() {
        return phoneNum;
    }

    public String getCommunityId() {
        return communityId;
    }

}
