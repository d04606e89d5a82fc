/*
 * Supplies a two-page ViewPager for strength adjustment: position 0 is the air page and position 1
 * the back page. Pages are built lazily and cached, each taking the program index and command
 * listener held when it is built, so both setters must run before the pager instantiates its
 * pages. The caller reports the visible page through setCurrentPosition, and setIsMotorLiftRun
 * then disables or re-enables the controls on that page only.
 */
package com.quaritec.uInfinity.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quaritec.uInfinity.listener.MassageProgramSetCmdListener;
import com.quaritec.uInfinity.ui.StrengthAdjustmentAirPage;
import com.quaritec.uInfinity.ui.StrengthAdjustmentBackPage;

public class StrengthAdjustmentPagerAdapter extends PagerAdapter {

	private static final int NUM_OF_PAGES = 2;
	private Context mContext;
	/**
	 * Fixed slots matching NUM_OF_PAGES; once a slot is built it stays filled and is reused after
	 * destroyItem.
	 */
	private View[] viewArray = new View[NUM_OF_PAGES];
	private int mMassageProgramIndex;
	private boolean mIsAutoMassageMode;
	private MassageProgramSetCmdListener mMassageProgramSetCmdListener;
	private boolean mIsMotorLiftRun;
	private int mCurrentPosition;

	public StrengthAdjustmentPagerAdapter(Context context,
			boolean isAutoMassageMode, int massageProgram) {
		super();
		mContext = context;
		setIsAutoMassageMode(isAutoMassageMode);
		setMassageProgramIndex(massageProgram);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);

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
		// Adds the cached instance, so a page coming back into the pager keeps its state.
		View v = getViewAtPosition(position);

		((ViewPager) container).addView(v, 0);
		return v;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {

	}

	/**
	 * Any position other than 0 or 1 returns null.
	 */
	private View getViewAtPosition(int position) {
		View view = null;
		switch (position) {
		case 0: {
			if (viewArray[0] == null) {
				StrengthAdjustmentAirPage page = new StrengthAdjustmentAirPage(
						mContext);
				page.setMassageProgramIndex(mMassageProgramIndex);
				page.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
				viewArray[0] = page;
			}
			view = viewArray[0];
			break;
		}
		case 1: {
			if (viewArray[1] == null) {
				StrengthAdjustmentBackPage page = new StrengthAdjustmentBackPage(
						mContext);
				page.setMassageProgramIndex(mMassageProgramIndex);
				page.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
				viewArray[1] = page;
			}
			view = viewArray[1];
			break;
		}
		}

		return view;
	}

	/**
	 * Acts on the cached air page, so page 0 must already have been built.
	 */
	private void setAirPageDisable(boolean isDisable) {
		((StrengthAdjustmentAirPage) viewArray[0])
				.isDisableAllControls(isDisable);
	}

	private void setBackPageDisable(boolean isDisable) {
		((StrengthAdjustmentBackPage) viewArray[1])
				.isDisableAllControls(isDisable);
	}

	public void setMassageProgramIndex(int massageProgramIndex) {
		mMassageProgramIndex = massageProgramIndex;
	}

	public void setIsAutoMassageMode(boolean isAutoMassageMode) {
		mIsAutoMassageMode = isAutoMassageMode;
	}

	public void setMassageProgramSetCmdListener(
			MassageProgramSetCmdListener listener) {
		mMassageProgramSetCmdListener = listener;
	}

	/**
	 * Position 0 toggles the air page; any other value toggles the back page. The page at that
	 * position must already be built, because the helpers act on the cached slot.
	 */
	public void setIsMotorLiftRun(boolean isRun) {
		mIsMotorLiftRun = isRun;

		if (mCurrentPosition == 0) {
			setAirPageDisable(isRun);
		} else {
			setBackPageDisable(isRun);
		}
	}

	/**
	 * Must follow the pager's selected page, since setIsMotorLiftRun uses it to choose which page
	 * to toggle.
	 */
	public void setCurrentPosition(int position) {
		mCurrentPosition = position;
	}

}
