/*
 * A stepwise address picker: the user chooses a city, community, building, unit and house in that
 * order, and each level's list is fetched by a POST and shown in one shared SelectDialog. Clicking
 * a row records which level is active, shows the dialog loading, starts that level's request and
 * clears every level below it. The dialog's selection callback stores the picked item, shows its
 * name and enables the next row. Picking a house enables the agreement checkbox, whose checked
 * state enables the next button that reports step 1 to the FragmentOptionListener. The isDone flag
 * keeps lookups to one at a time, and the host reads the chosen house and community through
 * getters.
 */
package com.norrozo.yuantai;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norrozo.yuantai.bean.Building;
import com.norrozo.yuantai.bean.City;
import com.norrozo.yuantai.bean.Community;
import com.norrozo.yuantai.bean.FragmentOptionListener;
import com.norrozo.yuantai.bean.House;
import com.norrozo.yuantai.bean.Source;
import com.norrozo.yuantai.bean.Unit;
import com.norrozo.yuantai.bean.User;
import com.norrozo.yuantai.net.UrlUtil;
import com.norrozo.yuantai.utils.HttpClientUtils;
import com.norrozo.yuantai.widget.SelectDialog;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 *  选择地址
 */
public class SelectAddressFragment extends Fragment implements View.OnClickListener{

	/**
	 * Name labels for each level in option order, mirrored by the values array so resetForIndex
	 * can clear them by index.
	 */
	private TextView tvCity;
	private TextView tvCommunity;
	private TextView tvBuilding;
	private TextView tvUnit;
	private TextView tvHouse;
	/**
	 * Clickable rows for each level, mirrored by the items array; a row is enabled only once the
	 * level above it has a choice.
	 */
	private View viewCity;
	private View viewCommunity;
	private View viewBuilding;
	private View viewUnit;
	private View viewHouse;
	private CheckBox cbAgree;
	private Button btnNext;
	private TextView tvRule;
	//可以点击
    private boolean canClick = true;
    /**
     * These indices 0 to 4 match positions in values and items, so resetForIndex(OPTION_X) clears
     * from that level downward.
     */
    private final int OPTION_CITY = 0;
    private final int OPTION_COMMUNITY = 1;
    private final int OPTION_BUILDING = 2;
    private final int OPTION_UNIT = 3;
    private final int OPTION_HOUSE = 4;
	
	/**
	 * Backing lists for the dialog. Each is cleared and refilled in place, so onSelected reads the
	 * same object that was passed to selectDialog.setList.
	 */
	private List<Source> citysList = new ArrayList<Source>();
	private List<Source> communitysList = new ArrayList<Source>();
	private List<Source> buildingList = new ArrayList<Source>();
	private List<Source> unitList = new ArrayList<Source>();
	private List<Source> houseList = new ArrayList<Source>();
	
	/**
	 * Gates lookups so only one request is in flight at a time. Each request sets it false, and
	 * onSuccess, onFailure and onStop (which cancels the request) set it back to true.
	 */
	boolean isDone = true;
	
	private SelectDialog selectDialog;
	private SuperActivityToast superActivityToast;
	
	/**
	 * The picked items whose IDs feed the lower-level requests. onClick dereferences them
	 * directly, so it relies on rows staying disabled until the level above has a choice.
	 */
	private City currentCity;
	private Community currentCommunity;
	private Building currentBuilding;
	private Unit currentUnit;
	private House currentHouse;
	/**
	 * The level the dialog currently serves. It is set on every row click, even when the click is
	 * blocked by isDone, and onSelected reads it to pick the list and field to update.
	 */
	private int currentOption;
	
	private TextView[] values = new TextView[5];
	private View[] items = new View[5];
	
	/**
	 * Can be null. The next button calls onGo only when a listener has been set.
	 */
	private FragmentOptionListener foListener;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_select_address, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	System.out.println("SelectAddressFragment------------->onViewCreated");
        super.onViewCreated(view, savedInstanceState);
       //初始化出错Toast
        superActivityToast = new SuperActivityToast(getActivity(),SuperToast.Type.STANDARD);
    		  superActivityToast.setAnimations(SuperToast.Animations.POPUP);
    	      superActivityToast.setDuration(SuperToast.Duration.MEDIUM);
    	      superActivityToast.setBackground(SuperToast.Background.RED);
    	      superActivityToast.setTextSize(SuperToast.TextSize.LARGE);
    	tvCity = (TextView) view.findViewById(R.id.tv_addr_city);
    	tvCommunity = (TextView) view.findViewById(R.id.tv_addr_community);
    	tvBuilding = (TextView) view.findViewById(R.id.tv_addr_building);
    	tvUnit = (TextView) view.findViewById(R.id.tv_addr_unit);
    	tvHouse = (TextView) view.findViewById(R.id.tv_addr_house);
    	
    	// Filled in OPTION_ order so that values[i] and items[i] refer to the same level.
    	values[0] = tvCity; 
      	values[1] = tvCommunity;
    	values[2] = tvBuilding;
    	values[3] = tvUnit;
    	values[4] = tvHouse;
    	
    	viewCity = view.findViewById(R.id.rl_addr_city);
    	viewCommunity = view.findViewById(R.id.rl_addr_community);
    	viewBuilding = view.findViewById(R.id.rl_addr_building);
    	viewUnit = view.findViewById(R.id.rl_addr_unit);
    	viewHouse = view.findViewById(R.id.rl_addr_house);
    	
    	items[0] = viewCity; 
      	items[1] = viewCommunity;
    	items[2] = viewBuilding;
    	items[3] = viewUnit;
    	items[4] = viewHouse;
    	
    	cbAgree = (CheckBox) view.findViewById(R.id.cb_agree);
    	tvRule = (TextView) view.findViewById(R.id.tv_rule);
    	btnNext = (Button) view.findViewById(R.id.btn_next_one);
    	
    	viewCity.setOnClickListener(this);
    	viewCommunity.setOnClickListener(this);
    	viewCommunity.setOnClickListener(this);
    	viewBuilding.setOnClickListener(this);
    	viewUnit.setOnClickListener(this);
    	viewHouse.setOnClickListener(this);
    	btnNext.setOnClickListener(this);
    	tvRule.setOnClickListener(this);
    	
    	// Only the city row starts enabled. Each selection in onSelected unlocks the next row, and
    	// the checkbox and next button stay off until a house is picked.
    	viewCommunity.setEnabled(false);
    	viewHouse.setEnabled(false);
    	viewBuilding.setEnabled(false);
    	viewUnit.setEnabled(false);
    	cbAgree.setEnabled(false);
    	btnNext.setEnabled(false);
    	
    	// A single dialog serves all five levels. Its content is switched by setList, and its
    	// callback is routed by currentOption.
    	selectDialog = new SelectDialog(getActivity(), R.style.dialog);
    	selectDialog.setOnSelectedListener(new SelectDialog.OnSelectedListener() {
			@Override
			public void onSelected(int position) {
				// Example: after a click on the building row, currentOption is 2. Picking position
				// 3 stores buildingList.get(3) cast to Building, shows its name and enables the
				// unit row. The cast holds because getBuilding fills buildingList with Building
				// items.
				switch (currentOption) {
				case OPTION_CITY:
					currentCity = (City) citysList.get(position);
					tvCity.setText(citysList.get(position).getName());
					viewCommunity.setEnabled(true);
					break;
				case OPTION_COMMUNITY:
					currentCommunity = (Community) communitysList.get(position);
					tvCommunity.setText(communitysList.get(position).getName());
					viewBuilding.setEnabled(true);
					break;
				case OPTION_BUILDING:
					currentBuilding = (Building) buildingList.get(position);
					tvBuilding.setText(buildingList.get(position).getName());
					viewUnit.setEnabled(true);
					break;
				case OPTION_UNIT:
					currentUnit = (Unit) unitList.get(position);
					tvUnit.setText(unitList.get(position).getName());
					viewHouse.setEnabled(true);
					break;
				case OPTION_HOUSE:
					currentHouse = (House) houseList.get(position);
					tvHouse.setText(houseList.get(position).getName());
					// A house choice only enables the checkbox and darkens its text; the user must
					// still tick it before the next button turns on.
					cbAgree.setTextColor(getResources().getColor(android.R.color.black));
					cbAgree.setEnabled(true);
				break;
				default:
					break;
				}
			}
		});
    	
		cbAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The next button follows the check state. Because resetForIndex unchecks the box,
				// this listener also turns the button off whenever a level is re-chosen.
				btnNext.setEnabled(isChecked);
			}
		});
    }

    @Override
    public void onClick(View v) {
    	// setCanClick(false) makes every click here a no-op, including the next button and the
    	// rule link.
    	if(!canClick)
    		return;
    	if (v == viewCity) {
    		currentOption = OPTION_CITY;
    		// While a request is running, a click still changes currentOption but returns before
    		// any dialog or request is started.
    		if(!isDone)
    			return;
    		// The dialog opens in its loading state before the response arrives; the handler later
    		// fills it with setList or dismisses it.
    		selectDialog.setLoadingShow();
			getCity();
    		selectDialog.show();
    		// Re-choosing the city clears community through house. With index 1, resetForIndex
    		// blanks values[1..4] and disables items[2..4], so the community row stays usable.
    		resetForIndex(OPTION_COMMUNITY);
		}
    	if (v == viewCommunity) {
    		currentOption = OPTION_COMMUNITY;
    		if(!isDone)
    			return;
    		selectDialog.setLoadingShow();
			getCommunity(UrlUtil.XIANG_TAI, currentCity.getCityId());
    		selectDialog.show();
    		resetForIndex(OPTION_BUILDING);
		}
    	if (v == viewBuilding) {
    		currentOption = OPTION_BUILDING;
    		if(!isDone)
    			return;
    		selectDialog.setLoadingShow();
			getBuilding(UrlUtil.XIANG_TAI, currentCommunity.getCommunityId());
			selectDialog.show();
			resetForIndex(OPTION_UNIT);
		}
    	if (v == viewUnit) {
    		currentOption = OPTION_UNIT;
    		if(!isDone)
    			return;
    		selectDialog.setLoadingShow();
			// Unit lookup needs both the community and building IDs, so the community choice must
			// still be current.
			getUnit(UrlUtil.XIANG_TAI, currentCommunity.getCommunityId(), currentBuilding.getBuildingId());
			selectDialog.show();
			resetForIndex(OPTION_HOUSE);
		}
    	if (v == viewHouse) {
    		currentOption = OPTION_HOUSE; 
    		if(!isDone)
    			return;
    		selectDialog.setLoadingShow();
			// The house lookup sends the full chain of IDs chosen so far.
			getHouses(UrlUtil.XIANG_TAI, currentCommunity.getCommunityId(), currentBuilding.getBuildingId(), currentUnit.getUnitId());
    		selectDialog.show();
		}
    	if(v == btnNext){
    		System.out.println("btnNext----------------->onClick");
    			if(foListener != null){
    				foListener.onGo(1);
    				System.out.println("btnNext----------------->onGo");
    			}
    	}
    	if(v == tvRule){
			User user = YuanTaiApplication.user;
			// The rule page opens in ActionDetailAct with a title and URL passed as extras,
			// sliding in from the right.
			String itemUrl = UrlUtil.WEB_HOME+UrlUtil.ACTION_ITEM_RULE;
			System.out.println("item_url------>"+itemUrl);
			Intent intent = new Intent(getActivity(),ActionDetailAct.class);
			intent.putExtra("title", getString(R.string.protocol_title));
			intent.putExtra("info_url", itemUrl);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    	}
    }
    
    /**
     *    获取城市
     */
    private void getCity(){
    	// Cleared before posting so onClick refuses further lookups until a callback or onStop
    	// sets it back.
    	isDone = false;
    	System.out.println("----------------->getCity");
    	final RequestParams params = new RequestParams();
    	params.put("", UrlUtil.XIANG_TAI);
    	String url = UrlUtil.URL_HOME+UrlUtil.ACTION_GET_CITY;
    	HttpClientUtils.post(getActivity(), url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				isDone = true;
				// The body is decoded with the platform default charset before being parsed into
				// City items.
				String jsonStr = new String(bytes);
				System.out.println("------------>response Str:"
						+ new String(bytes));
				List<City> list = City.parser(jsonStr);
				// An empty parse result counts as failure: the dialog closes, a toast is shown,
				// and citysList keeps its previous contents.
				if(list.size() == 0){
					if(selectDialog.isShowing())
						selectDialog.dismiss();
					showSuperToastText(getString(R.string.get_data_failure));
				}else{
					citysList.clear();
					citysList.addAll(list);
					System.out.println("citys length--------------->"
							+ citysList.size());
					selectDialog.setList(citysList);
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes,
					Throwable throwable) {
				System.out.println("onFailuer------------>" + i);
				isDone = true;
				// On a network or HTTP failure the dialog is closed and the error toast is shown;
				// the old list is left untouched.
				selectDialog.dismiss();
				showSuperToastText(getString(R.string.get_data_failure));
			}
			@Override
			public void onCancel() {
				// Cancellation only logs here; isDone is restored in onStop, where requests get
				// cancelled.
				System.out.println("-------------->onCancel");
				super.onCancel();
			}
		});
    }
    
    /**
     *    获取小区
     * @param proId
     * @param cityId
     */
    private void getCommunity(String proId,String cityId){
    	// Community lookup posts the PROID and the chosen city ID as CITY.
    	isDone = false;
    	RequestParams params = new RequestParams();
    	params.put("PROID", proId);
    	params.put("CITY", cityId);
    	String url = UrlUtil.URL_HOME + UrlUtil.ACTION_GET_COMMUNITY;
		HttpClientUtils.post(getActivity(), url, params,new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(int i, Header[] headers, byte[] bytes) {
					isDone = true;
					String jsonStr = new String(bytes);
					System.out.println("------------>response Str:"
							+ new String(bytes));
					List<Community> list = Community.parser(jsonStr);
					// Same empty-result handling as the city lookup, with communitysList kept
					// unchanged.
					if(list.size() == 0){
						if(selectDialog.isShowing())
							selectDialog.dismiss();
						showSuperToastText(getString(R.string.get_data_failure));
					}else{
						communitysList.clear();
						communitysList.addAll(list);
						System.out.println("community length--------------->"
								+ communitysList.size());
						selectDialog.setList(communitysList);
					}
				}
	
				@Override
				public void onFailure(int i, Header[] headers, byte[] bytes,
						Throwable throwable) {
					System.out.println("onFailuer------------>" + i);
					isDone = true;
					// On failure the dialog is only dismissed so the user can tap the row again.
					selectDialog.dismiss();
				}
				@Override
				public void onCancel() {
					System.out.println("-------------->onCancel");
					super.onCancel();
				}
		});
    }
    
    /**
     *    获得楼栋
     * @param proId
     * @param communityId
     */
    private void getBuilding(String proId, String communityId){
    	isDone = false;
    	System.out.println("communityId------------>"+communityId);
    	RequestParams params = new RequestParams();
    	params.put("PROID", proId);
    	// Building lookup sends the community ID under the UID key.
    	params.put("UID", communityId);
    	String url = UrlUtil.URL_HOME + UrlUtil.ACTION_GET_BUILDING;
		HttpClientUtils.post(getActivity(), url, params,new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(int i, Header[] headers, byte[] bytes) {
					isDone = true;
					String jsonStr = new String(bytes);
					System.out.println("------------>response Str:"
							+ new String(bytes));
					// The response is parsed into Building items, which onSelected later casts
					// back from buildingList.
					List<Building> list = Building.parser(jsonStr);
					if(list.size() == 0){
						if(selectDialog.isShowing())
							selectDialog.dismiss();
						showSuperToastText(getString(R.string.get_data_failure));
					}else{
						buildingList.clear();
						buildingList.addAll(list);
						System.out.println("building length--------------->"
								+ buildingList.size());
						selectDialog.setList(buildingList);
					}
				}
	
				@Override
				public void onFailure(int i, Header[] headers, byte[] bytes,
						Throwable throwable) {
					System.out.println("onFailuer------------>" + i);
					isDone = true;
					selectDialog.dismiss();
				}
				@Override
				public void onCancel() {
					System.out.println("-------------->onCancel");
					super.onCancel();
				}
		});
    }
    
    /**
     * 获得单元
     * @param proId
     * @param communityId
     * @param buildingId
     */
    private void getUnit(String proId,String communityId,String buildingId){
    	isDone = false;
    	RequestParams params = new RequestParams();
    	// Unit lookup posts PROID, UID for the community and BUILDINGID.
    	params.put("PROID", proId);
    	params.put("UID", communityId);
    	params.put("BUILDINGID", buildingId);
    	String url = UrlUtil.URL_HOME + UrlUtil.ACTION_GET_UNIT;
		HttpClientUtils.post(getActivity(), url, params,new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(int i, Header[] headers, byte[] bytes) {
					isDone = true;
					String jsonStr = new String(bytes);
					System.out.println("------------>response Str:"
							+ new String(bytes));
					// The response is parsed into Unit items and copied into unitList for the
					// dialog.
					List<Unit> list = Unit.parser(jsonStr);
					if(list.size() == 0){
						if(selectDialog.isShowing())
							selectDialog.dismiss();
						showSuperToastText(getString(R.string.get_data_failure));
					}else{
						unitList.clear();
						unitList.addAll(list);
						System.out.println("building length--------------->"
								+ buildingList.size());
						selectDialog.setList(unitList);
					}
				}
	
				@Override
				public void onFailure(int i, Header[] headers, byte[] bytes,
						Throwable throwable) {
					System.out.println("onFailuer------------>" + i);
					isDone = true;
					selectDialog.dismiss();
				}
				@Override
				public void onCancel() {
					System.out.println("-------------->onCancel");
					super.onCancel();
				}
		});
    }
    /**
     * 获得房屋
     * @param proId
     * @param communityId
     * @param buildingId
     * @param unitId
     */
    private void getHouses(String proId,String communityId,String buildingId,String unitId){
    	isDone = false;
    	RequestParams params = new RequestParams();
    	// House lookup adds the unit ID under UNIT to the community and building keys.
    	params.put("PROID", proId);
    	params.put("UID", communityId);
    	params.put("BUILDINGID", buildingId);
    	params.put("UNIT", unitId);
    	String url = UrlUtil.URL_HOME + UrlUtil.ACTION_GET_HOUSES;
		HttpClientUtils.post(getActivity(), url, params,new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(int i, Header[] headers, byte[] bytes) {
					isDone = true;
					String jsonStr = new String(bytes);
					System.out.println("------------>response Str:"
							+ new String(bytes));
					List<House> list = House.parser(jsonStr);
					if(list.size() == 0){
						if(selectDialog.isShowing())
							selectDialog.dismiss();
						showSuperToastText(getString(R.string.get_data_failure));
					}else{
						// Refilling houseList in place lets onSelected cast the picked entry to
						// House.
						houseList.clear();
						houseList.addAll(list);
						System.out.println("citys length--------------->"
								+ houseList.size());
						selectDialog.setList(houseList);
					}
				}
	
				@Override
				public void onFailure(int i, Header[] headers, byte[] bytes,
						Throwable throwable) {
					System.out.println("onFailuer------------>" + i);
					isDone = true;
					selectDialog.dismiss();
				}
				@Override
				public void onCancel() {
					System.out.println("-------------->onCancel");
					super.onCancel();
				}
		});
    }
    
    /**
     *    是否响应点击
     * @param can
     */
	public void setCanClick(boolean can){
		// Sets the flag that onClick checks first; it gates every click handled by this fragment.
		this.canClick = can;
	}
	
	@Override
	public void onStop() {
		System.out.println("SelectAddressFragment------------->onStop");
		// Cancels every request tied to this activity, with interruption allowed. isDone is then
		// reset because a cancelled request's onSuccess and onFailure never run to restore it.
		HttpClientUtils.getClient().cancelRequests(getActivity(), true);
		isDone = true;
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		System.out.println("SelectAddressFragment------------->onDestroyView");
		super.onDestroyView();
	}

	/**
	 *    显示toast
	 * @param text
	 */
	private void showSuperToastText(String text){
		// Shares the one toast instance, so a new message replaces the text of the last one.
		superActivityToast.setText(text);
	    superActivityToast.show();
	}
	
	/**
	 * 选项改变，与该选项之后的选项值、设置为空
	 * @param index
	 */
	private void resetForIndex(int index){
		// The loop runs i from index to 4, so index must be between 0 and 4 or values[i] goes out
		// of bounds.
		for(int i=index;i<5;i++){
			// Example: index 3 blanks the unit and house labels and disables items[4]; at i = 4
			// the bound check skips items[5].
			values[i].setText("");
			if(i+1<5){
				items[i+1].setEnabled(false);
			}
		}
		// The checkbox is greyed, unchecked and disabled after any reset, since the house choice
		// below has just been cleared.
		cbAgree.setTextColor(getResources().getColor(R.color.gray_text));
		cbAgree.setChecked(false);
		cbAgree.setEnabled(false);
	}

	/**
	 * Returns null until a house has been picked in the dialog.
	 */
	public House getCurrentHouse() {
		return currentHouse;
	}

	/**
	 * Holds the community last picked, read by the host after the next button fires.
	 */
	public Community getCurrentCommunity() {
		return currentCommunity;
	}

	/**
	 * Receives the onGo(1) call when the next button is pressed.
	 */
	public void setFoListener(FragmentOptionListener foListener) {
		this.foListener = foListener;
	}

	
}
