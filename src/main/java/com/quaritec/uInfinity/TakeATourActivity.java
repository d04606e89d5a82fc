/*
 * Shows the tour as pages in a ViewPager with a centred dot indicator. TakeATourPagerAdapter
 * builds the pages from the latest uInfinity parameters. The top panel shows only a done button,
 * which closes the activity.
 */
package com.quaritec.uInfinity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quaritec.uInfinity.adapter.TakeATourPagerAdapter;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * 教程页面
 */
public class TakeATourActivity extends CommonActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_take_a_tour);
		initView();
	}

	/**
	 * init view
	 */
	private void initView() {
		ViewPager viewPager = (ViewPager) findViewById(R.id.tour_viewpager);
		CirclePageIndicator pagerIndicator = (CirclePageIndicator) findViewById(R.id.tour_pager_indicator);

		// The adapter is built from the most recent cached parameters at creation and is not
		// refreshed while the tour is open.
		TakeATourPagerAdapter adapter = new TakeATourPagerAdapter(this,
				getLatestuInfinityParameter());
		viewPager.setAdapter(adapter);

		pagerIndicator.setViewPager(viewPager);
		float density = getResources().getDisplayMetrics().density;
		pagerIndicator.setSnap(true);
		// Dot radius of 5 dp in pixels, e.g. 10 px at density 2.0.
		pagerIndicator.setRadius(5f * density);
		pagerIndicator.setPageColor(getResources().getColor(
				R.color.tour_page_indicator_normal));
		pagerIndicator.setFillColor(getResources().getColor(
				R.color.tour_page_indicator_current));
		pagerIndicator.setStrokeColor(Color.TRANSPARENT);
		pagerIndicator.setStrokeWidth( 0);
		pagerIndicator.setCentered(true);

		setTopPanelDoneBtnVisible(true);
	}

	/**
	 * Only the done button is handled; any other view's click is ignored.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.top_panel_done_btn) {
			finish();
		}
	}
}
