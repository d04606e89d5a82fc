/*
 * Supplies a fixed set of three tutorial pages to a ViewPager, one per entry of the layout
 * resource table. Each page is a fresh ManualMassageTutorialView built from its layout and
 * position when the pager asks for it. When the pager drops the page, its bitmap is freed before
 * the view is detached.
 */
package com.quaritec.uInfinity.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.ui.ManualMassageTutorialView;

/**
 * Adapter for the manual massage tutorial ViewPager.
 * 
 */
public class ManualMassageTutorialPagerAdapter extends PagerAdapter {

	/**
	 * Must equal the length of PAGE_LAYOUT_RES_ARRAY, because positions up to getCount() - 1 index
	 * that array directly.
	 */
	private static final int NUM_OF_PAGES = 3;
	private static final int[] PAGE_LAYOUT_RES_ARRAY = { R.layout.view_manual_massage_tutorial_1, R.layout.view_manual_massage_tutorial_2, R.layout.view_manual_massage_tutorial_3 };

	private Context mContext;

	public ManualMassageTutorialPagerAdapter(Context context) {
		mContext = context;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		ManualMassageTutorialView view = (ManualMassageTutorialView) object;
		// Releases the page's bitmap before the view leaves the pager, since a destroyed page is
		// never reused and instantiateItem builds a new view.
		view.freeBitmap();
		((ViewPager) container).removeView(view);
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public int getCount() {
		return NUM_OF_PAGES;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		inflater.inflate(PAGE_LAYOUT_RES_ARRAY[position], null);

		ManualMassageTutorialView tutorialView = new ManualMassageTutorialView(mContext);
		tutorialView.initView(PAGE_LAYOUT_RES_ARRAY[position], position);

		((ViewPager) container).addView(tutorialView, 0);

		return tutorialView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity check works because instantiateItem returns the page view itself as the key
		// object.
		return view == ((View) object);
	}

	@Override
	public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}
}
