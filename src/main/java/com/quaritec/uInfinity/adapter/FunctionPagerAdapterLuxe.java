package com.quaritec.uInfinity.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quaritec.uInfinity.listener.MassageProgramSetCmdListener;
import com.quaritec.uInfinity.ui.FunctionBackPageLuxe;
import com.quaritec.uInfinity.ui.FunctionFootPageLuxe;
import com.quaritec.uInfinity.ui.FunctionHeadPageLuxe;
import com.quaritec.uInfinity.util.AppLog;

/**
 * Adapter of the luxe function ViewPager
 */
public class FunctionPagerAdapterLuxe extends PagerAdapter
{
    private static final int NUM_OF_PAGES        = 2;
    private static final int NUM_OF_PAGES_MANUAL = 3;

    private Context          mContext;
    private View[]           viewArray;

    private boolean          mIsAutoMassageMode;
    private int              mMassageProgramIndex;
    private boolean          mIsMotorLiftRun;
    private boolean          mIsEnableFoot;
    private boolean          mIsEnableHead;
    /**
     * A luxe-only program adds a head page in front of the back and foot pages.
     */
    private boolean          mIsLuxeOnlyProgram;

    private MassageProgramSetCmdListener mMassageProgramSetCmdListener;

    /**
     * Constructor of FunctionPagerAdapterLuxe
     * 
     * @param context , Context
     * @param isAutoMassageMode , boolean
     * @param index , int
     * @param isLuxeOnlyProgram , boolean
     */
    public FunctionPagerAdapterLuxe(Context context, boolean isAutoMassageMode, int index, boolean isLuxeOnlyProgram)
    {
        mContext = context;
        // This must be set before setIsAutoMassageMode, which sizes viewArray from it.
        mIsLuxeOnlyProgram = isLuxeOnlyProgram;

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
     * To get the max page number of FunctionPagerAdapterLuxe
     * Override
     * 
     * @return int
     */
    @Override
    public int getCount()
    {
        // There are three pages unless auto mode runs a regular program, which has two. This must
        // match the array size in setIsAutoMassageMode.
        if (mIsAutoMassageMode)
        {
            if (!mIsLuxeOnlyProgram)
                return NUM_OF_PAGES;
            else
                return NUM_OF_PAGES_MANUAL;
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
     * Get the View in the specify position of FunctionLuxeView
     * 
     * @param position , int
     * @return View
     */
    private View getViewAtPosition(int position)
    {
        // In auto mode with a regular program the pages are back and foot. Otherwise they are
        // head, back and foot.
        switch (position)
        {
            case 0:
                if (mIsAutoMassageMode && !mIsLuxeOnlyProgram)
                    setupBackPage();
                else
                    setupHeadPage();
                break;
            case 1:
                if (mIsAutoMassageMode && !mIsLuxeOnlyProgram)
                    setupFootPage();
                else
                    setupBackPage();
                break;
            case 2:
                setupFootPage();
                break;
        }

        return viewArray[position];
    }

    /**
     * Set up FunctionFootPage
     */
    private void setupFootPage()
    {
        // The foot slot is 1 in auto mode with a regular program and 2 otherwise. isEnableFootPage
        // and setIsMotorLiftRun use the same rule.
        int index = mIsAutoMassageMode && !mIsLuxeOnlyProgram ? 1 : 2;

        if (viewArray[index] == null)
        {
            FunctionFootPageLuxe pageFoot = new FunctionFootPageLuxe(mContext);
            pageFoot.setIsLuxeOnlyProgram(mIsLuxeOnlyProgram);
            pageFoot.setMassageProgramIndex(mMassageProgramIndex);
            pageFoot.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
            pageFoot.isDisableAllControl(!mIsEnableFoot);
            viewArray[index] = pageFoot;
        }
    }

    /**
     * Set up FunctionBackPage
     */
    private void setupBackPage()
    {
        // The back slot is 0 in auto mode with a regular program and 1 otherwise.
        int index = mIsAutoMassageMode && !mIsLuxeOnlyProgram ? 0 : 1;

        if (viewArray[index] == null)
        {
            FunctionBackPageLuxe pageFoot = new FunctionBackPageLuxe(mContext);
            pageFoot.setMassageProgramIndex(mMassageProgramIndex);
            pageFoot.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
            pageFoot.setLuxeOnlyProgram(mIsLuxeOnlyProgram);
            viewArray[index] = pageFoot;
        }
    }

    /**
     * Set up FunctionHeadPageLuxe
     */
    private void setupHeadPage()
    {
        // The head page is not reached in auto mode with a regular program and always sits first.
        int index = 0;

        if (viewArray[index] == null)
        {
            FunctionHeadPageLuxe pageHead = new FunctionHeadPageLuxe(mContext);
            pageHead.setMassageProgramIndex(mMassageProgramIndex);
            pageHead.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
            pageHead.isDisableAllControl(!mIsEnableHead);
            viewArray[index] = pageHead;
        }
    }

    /**
     * Set the enabling/disabling of mIsEnableFoot
     * 
     * @param isEnable , boolean
     */
    public void isEnableFootPage(boolean isEnable)
    {
        int index = mIsAutoMassageMode && !mIsLuxeOnlyProgram ? 1 : 2;
        FunctionFootPageLuxe pageFoot = (FunctionFootPageLuxe) viewArray[index];
        mIsEnableFoot = isEnable;

        if (pageFoot != null)
            pageFoot.isDisableAllControl(!mIsEnableFoot);
    }

    /**
     * Set the enabling/disabling of mIsEnableHead
     * 
     * @param isEnable , boolean
     */
    public void isEnableHeadPage(boolean isEnable)
    {
        AppLog.e("is enable head page: " + isEnable + " luxe only: " + mIsLuxeOnlyProgram);
        // The head flag is stored only for luxe-only programs, so a call made otherwise leaves it
        // unchanged.
        if (mIsLuxeOnlyProgram)
        {
            FunctionHeadPageLuxe pageHead = (FunctionHeadPageLuxe) viewArray[0];
            mIsEnableHead = isEnable;

            if (pageHead != null)
                pageHead.isDisableAllControl(!mIsEnableHead);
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

        // The foot page follows the lift. While the lift runs its controls are disabled, and
        // otherwise the stored foot flag decides.
        int index = mIsAutoMassageMode && !mIsLuxeOnlyProgram ? 1 : 2;
        FunctionFootPageLuxe pageFoot = (FunctionFootPageLuxe) viewArray[index];
        if (pageFoot != null)
            pageFoot.isDisableAllControl(!mIsMotorLiftRun ? !mIsEnableFoot : mIsMotorLiftRun);

        // The back page has no enable flag of its own. It is fully disabled while the lift runs
        // and enabled again when it stops.
        index = mIsAutoMassageMode && !mIsLuxeOnlyProgram ? 0 : 1;
        FunctionBackPageLuxe pageBack = (FunctionBackPageLuxe) viewArray[index];
        if (pageBack != null)
            pageBack.isDisableAllControl(mIsMotorLiftRun);

        // The head page follows the same rule as the foot page, using the head flag. The
        // instanceof check keeps another page type in slot 0 from being cast.
        if (mIsLuxeOnlyProgram && viewArray[0] != null && viewArray[0] instanceof FunctionHeadPageLuxe)
        {
            FunctionHeadPageLuxe pageHead = (FunctionHeadPageLuxe) viewArray[0];
            if (pageHead != null)
                pageHead.isDisableAllControl(!mIsMotorLiftRun ? !mIsEnableHead : mIsMotorLiftRun);
        }
    }

    /**
     * Set up mMassageProgramIndex with the selected massage program
     * 
     * @param index , int
     */
    public void setMassageProgramIndex(int index)
    {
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
        // Replacing the array drops every cached page. The sizes must match getCount.
        viewArray =
                new View[isAutoMassageMode ? (!mIsLuxeOnlyProgram ? NUM_OF_PAGES : NUM_OF_PAGES_MANUAL)
                        : NUM_OF_PAGES_MANUAL];
    }
}
