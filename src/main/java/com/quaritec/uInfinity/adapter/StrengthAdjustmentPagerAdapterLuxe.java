/*
 * Supplies a two-page ViewPager with strength adjustment pages: position 0 is the air page and
 * position 1 the back page. Each page is built on its first request with the head flag, program
 * index and command listener held at that moment, then cached in viewArray and reused. The
 * adapter's setters therefore must run before the pager first instantiates a page if they are to
 * affect it. The owner reports the visible page through setCurrentPosition, and setIsMotorLiftRun
 * uses that position to toggle the controls of that page alone.
 */
package com.quaritec.uInfinity.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quaritec.uInfinity.listener.MassageProgramSetCmdListener;
import com.quaritec.uInfinity.ui.StrengthAdjustmentAirPageLuxe;
import com.quaritec.uInfinity.ui.StrengthAdjustmentBackPage;

public class StrengthAdjustmentPagerAdapterLuxe extends PagerAdapter
{

	/**
	 * Pages indexed by pager position; a slot stays null until getViewAtPosition fills it, and
	 * destroyItem never clears it.
	 */
	private View[] viewArray = new View[2];
	/**
	 * Starts at 0, so before any setCurrentPosition call setIsMotorLiftRun acts on the air page.
	 */
	private int mCurrentPosition;
	private Context mContext;
	private boolean mIsMotorLiftRun;
	private boolean mIsAutoMassageMode;
	private int mMassageProgramIndex;
	private boolean mHeadEnabled;
	/**
	 * Must match the length of viewArray and the cases handled in getViewAtPosition.
	 */
	private static final int NUM_OF_PAGES = 2;
	private MassageProgramSetCmdListener mMassageProgramSetCmdListener;

	public StrengthAdjustmentPagerAdapterLuxe(Context context,
			boolean isAutoMassageMode, int massageProgramIndex,
			boolean isHeadEnabled)
	{
		mContext = context;
		setIsAutoMassageMode(isAutoMassageMode);
		setMassageProgramIndex(massageProgramIndex);
		setIsHeadEnabled(isHeadEnabled);
	}

	/**
	 * Only detaches the view; the instance stays cached, so instantiating this position again
	 * reattaches the same page with its control state intact.
	 */
	@Override
	public void destroyItem(View container, int position, Object object)
	{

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
		View viewAtPosition = getViewAtPosition(position);
		((ViewPager) container).addView(viewAtPosition, 0);
		return viewAtPosition;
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

	private View getViewAtPosition(int position)
	{
		View result = null;
		// Positions other than 0 and 1 return null; getCount keeps the pager within that range.
		switch (position)
		{
			case 0:
				if (viewArray[0] == null)
				{// air page
					StrengthAdjustmentAirPageLuxe view = new StrengthAdjustmentAirPageLuxe(
							mContext, mHeadEnabled);
					// Program index and listener are copied into the page only here at creation;
					// later adapter setter calls do not reach an existing page.
					view.setMassageProgramIndex(mMassageProgramIndex);
					view.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
					viewArray[0] = view;
				}
				result = viewArray[0];
				break;
			case 1:
				if (viewArray[1] == null)
				{// back page
					StrengthAdjustmentBackPage view = new StrengthAdjustmentBackPage(
							mContext);
					view.setMassageProgramIndex(mMassageProgramIndex);
					view.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
					viewArray[1] = view;
				}
				result = viewArray[1];
				break;
		}

		return result;
	}

	private void setAirPageDisable(boolean isDisabled)
	{
		((StrengthAdjustmentAirPageLuxe) viewArray[0])
				.isDisableAllControls(isDisabled);
	}

	private void setAirPageHeadDisable(boolean isDisabled)
	{
		((StrengthAdjustmentAirPageLuxe) viewArray[0])
				.isDisableHeadControls(isDisabled);
	}

	private void setBackPageDisable(boolean isDisabled)
	{
		((StrengthAdjustmentBackPage) viewArray[1])
				.isDisableAllControls(isDisabled);
	}

	public void setMassageProgramIndex(int mMassageProgramIndex)
	{
		this.mMassageProgramIndex = mMassageProgramIndex;
	}

	public void setIsAutoMassageMode(boolean mIsAutoMassageMode)
	{
		this.mIsAutoMassageMode = mIsAutoMassageMode;
	}

	public void setIsHeadEnabled(boolean mHeadEnabled)
	{
		this.mHeadEnabled = mHeadEnabled;
	}

	public void setMassageProgramSetCmdListener(
			MassageProgramSetCmdListener mMassageProgramSetCmdListener)
	{
		this.mMassageProgramSetCmdListener = mMassageProgramSetCmdListener;
	}

	public void setIsHeadConnected(boolean isHeadConnected)
	{
		// Inverted flag: a connected head passes false, enabling the air page's head controls.
		setAirPageHeadDisable(!isHeadConnected);
	}

	public void setIsMotorLiftRun(boolean isMotorLiftRun)
	{
		this.mIsMotorLiftRun = isMotorLiftRun;

		// disable the controls of the current page
		if (mCurrentPosition == 0)
		{
			setAirPageDisable(isMotorLiftRun);
		} else
		{
			// Any position other than 0, such as 1, is treated as the back page.
			setBackPageDisable(isMotorLiftRun);
		}
	}

	public void setCurrentPosition(int mCurrentPosition)
	{
		this.mCurrentPosition = mCurrentPosition;
	}
}
