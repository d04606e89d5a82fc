/*
 * Supplies massage control pages to a ViewPager, setting the page count from the massage mode and
 * the chair type reported by uInfinityProgramConstants. Pages are built lazily on first request,
 * set up with the current program index, command listener and foot enable flag, and then cached in
 * viewArray for reuse. setIsAutoMassageMode reallocates that array, which drops every cached page.
 * The enable and motor-lift setters push their state into a foot page that is already built, or
 * store it for one built later.
 */
package com.quaritec.uInfinity.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quaritec.uInfinity.listener.MassageProgramSetCmdListener;
import com.quaritec.uInfinity.ui.FunctionBackPage;
import com.quaritec.uInfinity.ui.FunctionBackPageLuxe;
import com.quaritec.uInfinity.ui.FunctionFootPage;
import com.quaritec.uInfinity.ui.FunctionFootPageLuxe;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;

/**
 * Adapter of the function ViewPager
 *
 */
public class FunctionPagerAdapter extends PagerAdapter
{

    private Context  mContext;
    /**
     * Cache of built pages by slot, sized to match getCount by setIsAutoMassageMode.
     */
    private View[]   viewArray;

    private boolean  mIsAutoMassageMode;
    private int      mMassageProgramIndex;
    private boolean  mIsMotorLiftRun;
    /**
     * Defaults to false, so a foot page built before isEnableFootPage(true) starts with all its
     * controls disabled.
     */
    private boolean  mIsEnableFoot;

    /**
     * Page counts are 1 in auto mode on a standard chair, 2 in auto mode on a luxe chair, and 3 in
     * manual mode.
     */
    private static final int NUM_OF_PAGES = 1;
    private static final int NUM_OF_PAGES_MANUAL = 3;
    private static final int NUM_OF_PAGES_LUXE_CHAIR = 2;

    /**
     * Given to each page when it is built, so set it before the ViewPager creates pages, because
     * pages already built keep the listener they received.
     */
    private MassageProgramSetCmdListener mMassageProgramSetCmdListener;

    /**
     * Constructor of FunctionPagerAdapter
     * 
     * @param context , Context
     * @param isAutoMassageMode , boolean
     * @param index , int
     * 
     */
    public FunctionPagerAdapter(Context context, boolean isAutoMassageMode, int index)
    {
        mContext = context;

        // Allocates viewArray, which must exist before any page is requested.
        setIsAutoMassageMode(isAutoMassageMode);
        setMassageProgramIndex(index);
    }

    /**
     * Override
     */
    @Override
    public void destroyItem(View container, int position, Object object)
    {
        ((ViewPager) container).removeView((View) object);
    }

    /**
     * Override
     */
    @Override
    public void finishUpdate(View container)
    {
    }

    /**
     * To get the max page number of FunctionPagerAdapter
     * Override
     * 
     * @return int
     */
    @Override
    public int getCount()
    {
        // For example, auto mode on a luxe chair gives 2, auto mode on any other chair gives 1,
        // and manual mode gives 3 regardless of chair.
        if (mIsAutoMassageMode)
        {
            if (uInfinityProgramConstants.getIsLuxeChair())
                return NUM_OF_PAGES_LUXE_CHAIR;
            else
                return NUM_OF_PAGES;
        }
        else
        {
            return NUM_OF_PAGES_MANUAL;
        }
    }

    /**
     * Instantiate FunctionView
     * Override
     * 
     * @param container , View
     * @param position , int
     * @return Object
     */
    @Override
    public Object instantiateItem(View container, int position)
    {
        // destroyItem only detaches the view from the pager while it stays in viewArray, so
        // returning to a page reattaches the same instance with its state.
        View view = getViewAtPosition(position);
        ((ViewPager) container).addView(view, 0);

        return view;
    }

    /**
     * Override
     */
    @Override
    public boolean isViewFromObject(View arg0, Object arg1)
    {
        // An identity check works because instantiateItem returns the view itself as the page key.
        return arg0 == ((View) arg1);
    }

    /**
     * Override
     */
    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1)
    {
    }

    /**
     * Override
     */
    @Override
    public Parcelable saveState()
    {
        // No pager state is saved, and restoreState has nothing to read.
        return null;
    }

    /**
     * Override
     */
    @Override
    public void startUpdate(View container)
    {
    }

    /**
     * Set up MassageProgramSetCmdListener
     * 
     * @param listener , MassageProgramSetCmdListener
     */
    public void setMassageProgramSetCmdListener(MassageProgramSetCmdListener listener)
    {
        mMassageProgramSetCmdListener = listener;
    }

    /**
     * Get the View in the specify position of FunctionView
     * 
     * @param position , int
     * @return View
     */
    private View getViewAtPosition(int position)
    {
        View view = null;

        // Positions 0 and 2 use the foot builder and position 1 the back builder. The foot builder
        // fills slot 0 in auto mode and slot 2 in manual mode.
        switch (position)
        {
            case 0:
                setupFootPage();
                view = viewArray[0];
                break;
            case 1:
                setupBackPage();
                view = viewArray[1];
                break;
            case 2:
                setupFootPage();
                view = viewArray[2];
                break;
        }

        return view;
    }

    /**
     * Set up FunctionFootPage
     */
    private void setupFootPage()
    {
        // The foot page's slot is 0 in auto mode and 2 in manual mode, and the enable and
        // motor-lift setters use the same rule.
        int index = mIsAutoMassageMode ? 0 : 2;

        if (viewArray[index] == null)
        {
            // A luxe chair gets the luxe page class, and both variants are set up the same way.
            if (uInfinityProgramConstants.getIsLuxeChair())
            {
                FunctionFootPageLuxe pageFoot = new FunctionFootPageLuxe(mContext);
                pageFoot.setMassageProgramIndex(mMassageProgramIndex);
                pageFoot.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
                // The page method takes a disable flag, so the enable flag is passed inverted.
                pageFoot.isDisableAllControl(!mIsEnableFoot);
                viewArray[index] = pageFoot;
            }
            else
            {
                FunctionFootPage pageFoot = new FunctionFootPage(mContext);
                pageFoot.setMassageProgramIndex(mMassageProgramIndex);
                pageFoot.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
                pageFoot.isDisableAllControl(!mIsEnableFoot);
                viewArray[index] = pageFoot;
            }
        }
    }

    /**
     * Set up FunctionBackPage
     */
    private void setupBackPage()
    {
        // The back page always sits in slot 1.
        int index = 1;

        if (viewArray[index] == null)
        {
            if (uInfinityProgramConstants.getIsLuxeChair())
            {
                FunctionBackPageLuxe pageFoot = new FunctionBackPageLuxe(mContext);
                pageFoot.setMassageProgramIndex(mMassageProgramIndex);
                pageFoot.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
                viewArray[index] = pageFoot;
            }
            else
            {
                FunctionBackPage pageBack = new FunctionBackPage(mContext);
                pageBack.setMassageProgramIndex(mMassageProgramIndex);
                pageBack.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
                viewArray[index] = pageBack;
            }
        }
    }

    /**
     * Set the enabling/disabling of mIsEnableFoot
     * 
     * @param isEnable , boolean
     */
    public void isEnableFootPage(boolean isEnable)
    {
        int index = mIsAutoMassageMode ? 0 : 2;
        FunctionFootPage pageFoot = (FunctionFootPage) viewArray[index];
        // Stored even when no foot page exists yet, so a page built later picks it up.
        mIsEnableFoot = isEnable;

        if (pageFoot != null)
        {
            pageFoot.isDisableAllControl(!mIsEnableFoot);
        }
    }

    /**
     * Set the enabling/disabling of MotorLift
     * 
     * @param isMotorLiftRun , boolean
     */
    public void setIsMotorLiftRun(boolean isMotorLiftRun)
    {
        mIsMotorLiftRun = isMotorLiftRun;

        int index = mIsAutoMassageMode ? 0 : 2;
        FunctionFootPage pageFoot = (FunctionFootPage) viewArray[index];

        if (pageFoot != null)
        {
            // If the lift is running, the page is disabled. If it is stopped and the foot is
            // enabled, the page is enabled, and if it is stopped with the foot disabled, the page
            // stays disabled.
            pageFoot.isDisableAllControl(!mIsMotorLiftRun ? !mIsEnableFoot : mIsMotorLiftRun);
        }
    }

    /**
     * Set up mMassageProgramIndex with the selected massage program
     * 
     * @param index , int
     */
    public void setMassageProgramIndex(int index)
    {
        // Only affects pages built after this call.
        mMassageProgramIndex = index;
    }

    /**
     * Set up whether it is in automatic massage mode
     * 
     * @param isAutoMassageMode , boolean
     */
    public void setIsAutoMassageMode(boolean isAutoMassageMode)
    {
        mIsAutoMassageMode = isAutoMassageMode;
        // The new array discards all cached pages, so the next instantiation rebuilds them with
        // the current settings.
        viewArray =
                new View[isAutoMassageMode ? (uInfinityProgramConstants.getIsLuxeChair() ? NUM_OF_PAGES_LUXE_CHAIR
                        : NUM_OF_PAGES) : NUM_OF_PAGES_MANUAL];
    }
}
