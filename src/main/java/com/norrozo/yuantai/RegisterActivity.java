/*
 * Runs a three-step registration inside one container: address selection, identity, then info
 * submission, each a fragment tagged "0", "1" or "2". onGo hides the current step and adds the
 * next on the back stack, passing the house and community IDs forward, plus the phone number at
 * step 2; onBack and both back keys pop one step. currentIndex records the visible step and
 * chooses the step image. That index and the IDs are saved in onSaveInstanceState and reapplied
 * when the activity is recreated. The fragments drive the steps through the FragmentOptionListener
 * callbacks.
 */
package com.norrozo.yuantai;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.norrozo.yuantai.bean.Community;
import com.norrozo.yuantai.bean.FragmentOptionListener;
import com.norrozo.yuantai.bean.House;

/**
 * 远台APP注册
 * 
 */
public class RegisterActivity extends FragmentActivity implements
		FragmentOptionListener {
	private ImageView ivStep;
	private Button btnBack;
	/**
	 * Visible step, 0 to 2; it is set before each transaction in onGo and onBack and is read by
	 * both back handlers.
	 */
	private int currentIndex;

	private FragmentManager fm;
	private SelectAddressFragment selectAddressFragment;
	private IdentityFragment identityFragment;
	private SubmitInfoFragment submitInfoFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		ivStep = (ImageView) findViewById(R.id.iv_register_step);
		btnBack = (Button) findViewById(R.id.btn_back);
		/*********************************Create three fragments*****************************/
		selectAddressFragment = new SelectAddressFragment();
		identityFragment = new IdentityFragment();
		submitInfoFragment = new SubmitInfoFragment();
		// Recreated (after a rotation, say): the fragment manager has restored the steps that were
		// added, but not which were hidden. They are used again, with the ids and the step they had,
		// and the steps before the current one are hidden again.
		if (savedInstanceState != null) {
			FragmentManager restored = getSupportFragmentManager();
			currentIndex = savedInstanceState.getInt("currentIndex");
			FragmentTransaction hide = restored.beginTransaction();
			// Tag "0" is always present after recreation because the first step is added on the
			// initial create, so it is cast without a null check.
			selectAddressFragment = (SelectAddressFragment) restored.findFragmentByTag("0");
			if (currentIndex > 0)
				hide.hide(selectAddressFragment);
			if (restored.findFragmentByTag("1") != null)
				identityFragment = (IdentityFragment) restored.findFragmentByTag("1");
			if (currentIndex > 1)
				hide.hide(identityFragment);
			if (restored.findFragmentByTag("2") != null)
				submitInfoFragment = (SubmitInfoFragment) restored.findFragmentByTag("2");
			hide.commit();
			// Both later steps get the IDs saved from identityFragment, whether their instances
			// were restored or newly created.
			identityFragment.setHouseId(savedInstanceState.getString("houseId"));
			identityFragment.setCommunityId(savedInstanceState.getString("comId"));
			submitInfoFragment.setHouseId(savedInstanceState.getString("houseId"));
			submitInfoFragment.setComId(savedInstanceState.getString("comId"));
			// Image follows the index: 2 gives step three, 1 gives step two, anything else step
			// one.
			ivStep.setImageResource(currentIndex == 2 ? R.mipmap.register_three
					: currentIndex == 1 ? R.mipmap.register_two : R.mipmap.register_one);
		}
		//set a interface listener for three fragment
		selectAddressFragment.setFoListener(this);
		identityFragment.setFoListener(this);
		submitInfoFragment.setFoListener(this);
		// fm is assigned here, before any onGo or onBack call can use it.
		fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The first fragment is added without the back stack, so popBackStack never removes it.
		// Only steps 1 and 2 can be popped. A recreated activity has it back already.
		if (savedInstanceState == null)
			ft.add(R.id.rl_fragments_container, selectAddressFragment, "0");
		ft.commit();
		/*********************************backbutton*****************************/
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Mirrors onBackPressed: from step 1 or 2 it goes back one step, and at step 0 it
				// finishes with a slide-out animation.
				if(currentIndex != 0)
					onBack(currentIndex - 1);
				else{
					RegisterActivity.this.finish();
					RegisterActivity.this.overridePendingTransition(0, R.anim.slide_out_right);
				}
			}});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentIndex", currentIndex);
		// IDs come from identityFragment, which received them in onGo(1) or from the restored
		// bundle.
		outState.putString("houseId", identityFragment.getHouseId());
		outState.putString("comId", identityFragment.getCommunityId());
	}

	/**
	 * Listen backbutton on phone
	 */
	@Override
	public void onBackPressed() {
		if(currentIndex != 0)
			onBack(currentIndex - 1);
		else{
			// Only at step 0 does the system default run, closing the activity.
			super.onBackPressed();
			overridePendingTransition(0, R.anim.slide_out_right);
		}
	}

	/**
	 * FragmentOptionListener back interface
	 */
	@Override
	public void onBack(int targetIndex) {
		System.out.println("onBack--------------->"+targetIndex);
		// Target 1 shows the step-two image; any other target (0) shows step one. Example: at step
		// 2, onBack(1) pops the transaction that hid identity and added submit, so identity shows
		// again.
		currentIndex = targetIndex;
		if (targetIndex == 1)
			ivStep.setImageResource(R.mipmap.register_two);
		else
			ivStep.setImageResource(R.mipmap.register_one);
		fm.popBackStack();
	}

	/**
	 * FragmentOptionListener go interface
	 */
	@Override
	public void onGo(int targetIndex) {
		System.out.println("go----------------->tagertIndex:"+targetIndex);
		currentIndex = targetIndex;
		switch (targetIndex) {
		case 1:
			// Selection made on the address step supplies the house and community IDs for
			// identity.
			House h = selectAddressFragment.getCurrentHouse();
			Community c = selectAddressFragment.getCurrentCommunity();
			// give houseId/communityId to identity fragment
			identityFragment.setHouseId(h.getHouseId());
			identityFragment.setCommunityId(c.getCommunityId());
			FragmentTransaction ft = fm.beginTransaction();
			ft.hide(selectAddressFragment);
			ft.add(R.id.rl_fragments_container, identityFragment, "1");
			// hide and add are one back-stack entry, so a single popBackStack undoes both.
			ft.addToBackStack(null).commit();
			ivStep.setImageResource(R.mipmap.register_two);
			break;
		case 2:
			// Phone number entered at the identity step becomes the account for submission.
			String account = identityFragment.getPhoneNum();
			String hId = identityFragment.getHouseId();
			String comId = identityFragment.getCommunityId();
			// give account/houseId/communityId to submitinfo fragment
			submitInfoFragment.setAccount(account);
			submitInfoFragment.setHouseId(hId);
			submitInfoFragment.setComId(comId);
			FragmentTransaction tra = fm.beginTransaction();
			tra.hide(identityFragment);
			tra.add(R.id.rl_fragments_container, submitInfoFragment, "2");
			tra.addToBackStack(null).commit();
			ivStep.setImageResource(R.mipmap.register_three);
			break;
		}
	}
}
