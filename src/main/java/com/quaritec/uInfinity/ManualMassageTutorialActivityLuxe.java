/*
 * Shows a paged manual massage tutorial, where a bottom box holding a "don't show again" switch
 * appears only on the third page. The switch is two buttons whose visibility is swapped on each
 * tap, and mDontShowAgain is recomputed from the on button each time. Done stores the inverse of
 * that flag as the should-show setting, opens the Luxe manual massage selection screen and closes
 * this one.
 */
package com.quaritec.uInfinity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.quaritec.uInfinity.adapter.ManualMassageTutorialPagerAdapter;
import com.quaritec.uInfinity.util.AppSettings;
import com.viewpagerindicator.CirclePageIndicator;

public class ManualMassageTutorialActivityLuxe extends CommonActivity implements View.OnClickListener {

	private boolean mDontShowAgain;
	private Button mOffButton;
	private Button mOnButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_manual_massage_tutorial);
		initView();
	}
	
	private void initView() {
		setTopPanelIsAllowShowBanner(false);
		setTopPanelDoneBtnVisible(true);
		
		mOffButton = (Button) findViewById(R.id.manual_massage_tutorial_off_btn);
		mOnButton = (Button) findViewById(R.id.manual_massage_tutorial_on_btn);
		
		ViewPager pagerView = (ViewPager) findViewById(R.id.manual_massage_tutorial_viewpager);
		CirclePageIndicator pagerIndicator = (CirclePageIndicator) findViewById(R.id.manual_massage_tutorial_pager_indicator);

		pagerView.setAdapter(new ManualMassageTutorialPagerAdapter(this));

		pagerIndicator.setViewPager(pagerView);
		pagerIndicator.setSnap(true);
		pagerIndicator.setRadius(5f * getResources().getDisplayMetrics().density);
		pagerIndicator.setPageColor(getResources().getColor(R.color.tour_page_indicator_normal));
		pagerIndicator.setFillColor(getResources().getColor(R.color.tour_page_indicator_current));
		pagerIndicator.setStrokeColor(0);
		pagerIndicator.setStrokeWidth(0);
		pagerIndicator.setCentered(true);
		pagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Index 2 is the third page; on any other page the box is INVISIBLE, so it still
				// keeps its layout space.
				findViewById(R.id.manual_massage_tutorial_bottom_box).setVisibility(position == 2 ? View.VISIBLE : View.INVISIBLE);
				// Re-reads the switch so the flag matches what is shown. Until a page is selected
				// or the switch is tapped, the flag stays false, so Done saves should-show as
				// true.
				mDontShowAgain = mOnButton.getVisibility() == View.VISIBLE;
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.top_panel_done_btn) {
			saveOptionsAndGoToManualScreen();
		} else if (v.getId() == R.id.manual_massage_tutorial_switch) {
			toggleSwitch();
		}
	}
	private void toggleSwitch() {
		// For example, with the off button visible, a tap hides it, shows the on button and sets
		// mDontShowAgain to true, so Done later saves should-show as false.
		boolean isOffButtonVisible = mOffButton.getVisibility() == View.VISIBLE;
		
		mOffButton.setVisibility(isOffButtonVisible ? View.INVISIBLE : View.VISIBLE);
		mOnButton.setVisibility(isOffButtonVisible ? View.VISIBLE : View.INVISIBLE);
		
		mDontShowAgain = mOnButton.getVisibility() == View.VISIBLE;
	}
	
	private void saveOptionsAndGoToManualScreen() {
		// Save the "not showagain" option
		AppSettings.setManualMassageTutorialShouldShow(getApplicationContext(), !mDontShowAgain);
		
		Intent goToManualMassageStart = new Intent(this, ManualMassageSelectionActivityLuxe.class);
		startActivity(goToManualMassageStart);
		
		// Finishing after startActivity removes the tutorial from the back stack, so leaving the
		// selection screen does not return here.
		finish();
	}

	/**
	 * Left empty so the back key cannot leave the tutorial; Done is the only way out.
	 */
	@Override
	public void onBackPressed() {}
}
