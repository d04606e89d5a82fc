/*
 * Supplies a five-page guided tour to a ViewPager, one page per layout in PAGE_LAYOUT_RES_ARRAY.
 * Each instantiateItem builds a fresh TakeATourStepView from the layout at that position and the
 * shared device parameter object. destroyItem frees that view's bitmap before removing it, so a
 * page's bitmap lives only while the pager holds the page.
 */
package com.quaritec.uInfinity.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.ui.TakeATourStepView;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocol;

public class TakeATourPagerAdapter extends PagerAdapter
{

	private Context mContext;
	/**
	 * Equals the length of PAGE_LAYOUT_RES_ARRAY, which position indexes directly; a larger count
	 * would throw ArrayIndexOutOfBoundsException.
	 */
	private static final int NUM_OF_PAGES = 5;

	private static final int[] PAGE_LAYOUT_RES_ARRAY = new int[] {
			R.layout.view_take_a_tour_step_1, R.layout.view_take_a_tour_step_2,
			R.layout.view_take_a_tour_step_3, R.layout.view_take_a_tour_step_4,
			R.layout.view_take_a_tour_step_5 };
	private uInfinityComProtocol.uInfinityParameter muInfinityParameter;

	public TakeATourPagerAdapter(Context context,
			uInfinityComProtocol.uInfinityParameter uInfinityParameter)
	{
		super();
		mContext = context;
		muInfinityParameter = uInfinityParameter;
	}

	/**
	 * Pages are not cached, so revisiting this position later gets a new view with a new bitmap.
	 */
	@Override
	public void destroyItem(View container, int position, Object object)
	{
		// release bitmap
		((TakeATourStepView) object).freeBitmap();
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public void finishUpdate(View container)
	{
	}

	@Override
	public int getCount()
	{
		return NUM_OF_PAGES;
	}

	@Override
	public Object instantiateItem(View container, int position)
	{
		LayoutInflater.from(mContext).inflate(
				PAGE_LAYOUT_RES_ARRAY[position], null);

		TakeATourStepView view = new TakeATourStepView(mContext,
				muInfinityParameter);
		// Layout and position go together, e.g. position 2 loads view_take_a_tour_step_3.
		view.initView(PAGE_LAYOUT_RES_ARRAY[position], position);

		((ViewPager) container).addView(view, 0);
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == ((View) object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader)
	{

	}

	@Override
	public Parcelable saveState()
	{
		return null;
	}

	@Override
	public void startUpdate(View container)
	{
	}

}
