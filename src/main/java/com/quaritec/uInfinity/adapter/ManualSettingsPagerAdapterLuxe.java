/*
 * Supplies the pages of a ViewPager for manual massage settings, picking the control pages from
 * the body type given at construction and, outside preset mode for neck, back and butt, adding a
 * shoulder-position page as the last slot. getViewAtPosition builds pages lazily, caches them in
 * viewArray and hands each the shared command listener, preset flag and body type. setCurrentPage,
 * viewpagerPaused, viewpagerResume and setIsMotorLiftRun track whether the shoulder page is active
 * and send start and end commands through the listener as it is entered or left. The listener must
 * be set before pages are built or the shoulder page is shown.
 */
package com.quaritec.uInfinity.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quaritec.uInfinity.ManualMassageSettingsActivityLuxe;
import com.quaritec.uInfinity.listener.MassageProgramSetCmdListener;
import com.quaritec.uInfinity.ui.ManualMassageSettingsAirFirstPageLuxe;
import com.quaritec.uInfinity.ui.ManualMassageSettingsAirSecondPageLuxe;
import com.quaritec.uInfinity.ui.ManualMassageSettingsBackFirstPageLuxe;
import com.quaritec.uInfinity.ui.ManualMassageSettingsBackSecondPageLuxe;
import com.quaritec.uInfinity.ui.ManualMassageSettingsFootPageLuxe;
import com.quaritec.uInfinity.ui.ManualMassageSettingsHeadPageLuxe;
import com.quaritec.uInfinity.ui.ManualMassageSettingsShoulderPage;
import com.quaritec.uInfinity.util.AppLog;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND;

public class ManualSettingsPagerAdapterLuxe extends PagerAdapter {

    /**
     * Page kinds; getViewByPageType maps each to one page class, and each body type's array lists
     * them in swipe order.
     */
    public enum PageType {
        HEAD, BACK_1, BACK_2, AIR_1, AIR_2, FOOT
    }

    /**
     * Per-body-type page lists; a kind such as BACK_1 or AIR_2 appears under several body types,
     * but each adapter builds its own instance for each slot.
     */
    private static final PageType[] HEAD_PAGE_TYPES_ARRAY = {PageType.HEAD, PageType.AIR_2};
    private static final PageType[] NECK_PAGE_TYPES_ARRAY = {PageType.BACK_1, PageType.BACK_2};
    private static final PageType[] BACK_PAGE_TYPES_ARRAY = {PageType.BACK_1, PageType.BACK_2};
    private static final PageType[] BUTT_PAGE_TYPES_ARRAY = {PageType.BACK_1, PageType.AIR_1, PageType.AIR_2};
    private static final PageType[] UPPER_ARMS_PAGE_TYPES_ARRAY = {PageType.AIR_1, PageType.AIR_2};
    private static final PageType[] LOWER_ARMS_PAGE_TYPES_ARRAY = {PageType.AIR_1, PageType.AIR_2};
    private static final PageType[] THIGH_PAGE_TYPES_ARRAY = {PageType.AIR_1, PageType.AIR_2};
    private static final PageType[] LEGS_PAGE_TYPES_ARRAY = {PageType.FOOT};

    /**
     * getCount indexes these page counts by SettingsBodyType.ordinal(), so the entries must stay
     * in the same order as the enum's constants, matching the arrays chosen in getPageTypeArray.
     */
    private static final int[] BODY_TYPE_PAGES_NUM_ARRAY = {HEAD_PAGE_TYPES_ARRAY.length, NECK_PAGE_TYPES_ARRAY.length, BACK_PAGE_TYPES_ARRAY.length, BUTT_PAGE_TYPES_ARRAY.length, UPPER_ARMS_PAGE_TYPES_ARRAY.length, LOWER_ARMS_PAGE_TYPES_ARRAY.length, THIGH_PAGE_TYPES_ARRAY.length, LEGS_PAGE_TYPES_ARRAY.length};

    private Context mContext;
    /**
     * Cache of built pages, one slot per position; setIsPresetMode replaces it with an empty array
     * because the page count may change.
     */
    private View[] viewArray;
    private ManualMassageSettingsActivityLuxe.SettingsBodyType mSettingsBodyType;
    private MassageProgramSetCmdListener mMassageProgramSetCmdListener;
    private boolean mIsPresetMode;
    private int mCurrentShoulderPosIndex;
    /**
     * Volatile because the command thread started in setCurrentPage reads it after its sleep to
     * see whether the shoulder page is still active.
     */
    private volatile boolean mIsAtShoulderPage;
    /**
     * Starts false, so a foot page built before isEnableFootPage(true) comes up with all controls
     * disabled.
     */
    private boolean mIsEnableFoot;
    private boolean mIsMotorLiftRun;
    /**
     * Edge flag for setIsMotorLiftRun: set on the first report that the lift is running and
     * cleared on the first report that it stopped, so shoulder commands go out once per transition
     * rather than on every report.
     */
    private boolean mIsMotorStateChanged;
    private boolean mIsProgramPaused;
    /**
     * Last position passed to setCurrentPage; setIsMotorLiftRun applies the lift state to the page
     * cached there.
     */
    private int mCurrentPosition;

    /**
     * The body type is stored before setIsPresetMode runs, because that call sizes viewArray
     * through getCount, which reads the body type.
     */
    public ManualSettingsPagerAdapterLuxe(Context context, boolean isPresetMode, ManualMassageSettingsActivityLuxe.SettingsBodyType settingsBodyType) {
        super();
        mContext = context;
        mSettingsBodyType = settingsBodyType;
        setIsPresetMode(isPresetMode);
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
        // customize room for shoulder page
        int count = BODY_TYPE_PAGES_NUM_ARRAY[mSettingsBodyType.ordinal()];
        // The extra slot is always the last position; for example, with BUTT (three pages) outside
        // preset mode the count is 4 and position 3 is the shoulder page.
        if (!mIsPresetMode && isShoulderPageAvailable()) {
            return count + 1;
        }
        return count;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        // Returns the cached instance when one exists, so a page removed by destroyItem is
        // re-added as the same view with its state intact.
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

    private View getViewAtPosition(int position) {
        // Builds the page on first request; the shoulder test mirrors getCount, so the extra last
        // slot never indexes past the body type's page array.
        if (viewArray[position] == null) {
            if (position == getCount() - 1 && !mIsPresetMode && isShoulderPageAvailable()) {
                viewArray[position] = getShoulderPage();
            } else {
                viewArray[position] = getViewByPageType(getPageTypeArray()[position]);
            }
        }

        return viewArray[position];
    }

    /**
     * Maps the body type to its static page list; every adapter instance shares the same array
     * object.
     */
    private PageType[] getPageTypeArray() {
        PageType[] pageTypeArray = null;

        switch (mSettingsBodyType) {
            case HEAD: {
                pageTypeArray = HEAD_PAGE_TYPES_ARRAY;
                break;
            }
            case NECK: {
                pageTypeArray = NECK_PAGE_TYPES_ARRAY;
                break;
            }
            case BACK: {
                pageTypeArray = BACK_PAGE_TYPES_ARRAY;
                break;
            }
            case BUTT: {
                pageTypeArray = BUTT_PAGE_TYPES_ARRAY;
                break;
            }
            case UPPER_ARMS: {
                pageTypeArray = UPPER_ARMS_PAGE_TYPES_ARRAY;
                break;
            }
            case LOWER_ARMS: {
                pageTypeArray = LOWER_ARMS_PAGE_TYPES_ARRAY;
                break;
            }
            case THIGH: {
                pageTypeArray = THIGH_PAGE_TYPES_ARRAY;
                break;
            }
            case LEGS: {
                pageTypeArray = LEGS_PAGE_TYPES_ARRAY;
                break;
            }
        }

        return pageTypeArray;
    }

    private View getViewByPageType(PageType type) {
        View view = null;

        switch (type) {
            case HEAD: {
                view = getHeadPage();
                break;
            }
            case BACK_1: {
                view = getBackFirstPage();
                break;
            }
            case BACK_2: {
                view = getBackSecondPage();
                break;
            }
            case AIR_1: {
                view = getAirFirstPage();
                break;
            }
            case AIR_2: {
                view = getAirSecondPage();
                break;
            }
            case FOOT: {
                view = getFootPage();
                break;
            }
        }

        return view;
    }

    /**
     * Each page builder passes the listener, preset flag and body type as they stand at build
     * time; a listener set later does not reach pages already cached.
     */
    private View getHeadPage() {
        ManualMassageSettingsHeadPageLuxe page = new ManualMassageSettingsHeadPageLuxe(mContext);
        page.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
        page.setIsPresetMode(mIsPresetMode);
        page.setBodyType(mSettingsBodyType);
        return page;
    }

    private View getBackFirstPage() {
        ManualMassageSettingsBackFirstPageLuxe page = new ManualMassageSettingsBackFirstPageLuxe(mContext);
        page.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
        page.setIsPresetMode(mIsPresetMode);
        page.setBodyType(mSettingsBodyType);
        return page;
    }

    private View getBackSecondPage() {
        ManualMassageSettingsBackSecondPageLuxe page = new ManualMassageSettingsBackSecondPageLuxe(mContext);
        page.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
        page.setIsPresetMode(mIsPresetMode);
        page.setBodyType(mSettingsBodyType);
        return page;
    }

    private View getAirFirstPage() {
        ManualMassageSettingsAirFirstPageLuxe page = new ManualMassageSettingsAirFirstPageLuxe(mContext);
        page.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
        page.setIsPresetMode(mIsPresetMode);
        page.setBodyType(mSettingsBodyType);
        return page;
    }

    private View getAirSecondPage() {
        ManualMassageSettingsAirSecondPageLuxe page = new ManualMassageSettingsAirSecondPageLuxe(mContext);
        page.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
        page.setIsPresetMode(mIsPresetMode);
        page.setBodyType(mSettingsBodyType);
        return page;
    }

    private View getFootPage() {
        ManualMassageSettingsFootPageLuxe page = new ManualMassageSettingsFootPageLuxe(mContext);
        page.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
        page.setIsPresetMode(mIsPresetMode);
        page.setBodyType(mSettingsBodyType);
        // Disabled unless isEnableFootPage(true) ran first; isEnableFootPage also updates this
        // page if it already exists.
        page.isDisableAllControl(mIsEnableFoot == false);
        return page;
    }

    /**
     * Starts the page at the stored shoulder index; unlike the other pages it gets no preset flag
     * or body type, since getCount offers it only outside preset mode.
     */
    private View getShoulderPage() {
        ManualMassageSettingsShoulderPage page = new ManualMassageSettingsShoulderPage(mContext);
        page.setShoulderPostion(mCurrentShoulderPosIndex);
        page.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);

        return page;
    }

    public void setMassageProgramSetCmdListener(MassageProgramSetCmdListener massageProgramSetCmdListener) {
        mMassageProgramSetCmdListener = massageProgramSetCmdListener;
    }

    public void setIsPresetMode(boolean presetMode) {
        mIsPresetMode = presetMode;
        // Drops every cached page and sizes the new cache to the count for the new mode; pages are
        // rebuilt on demand with the new flag.
        viewArray = new View[getCount()];
    }

    /**
     * Read when a shoulder page is built and when setCurrentPage sends the position command; it
     * indexes SHOULDER_CMD_ARRAY, so it must be a valid index there.
     */
    public void setCurrentShoulderPosition(int index) {
        mCurrentShoulderPosIndex = index;
    }

    /**
     * Returns true only when position is the shoulder slot; entering it sends the start command,
     * and selecting any other page afterwards sends one end command.
     */
    public boolean setCurrentPage(int position) {
        mCurrentPosition = position;
        AppLog.e("set current page: " + position);
        if (position == getCount() - 1 && !mIsPresetMode && isShoulderPageAvailable()) {
            // Builds the shoulder page here if the pager has not yet instantiated it.
            ManualMassageSettingsShoulderPage currentPage = (ManualMassageSettingsShoulderPage) getViewAtPosition(position);
            if (currentPage != null) {

                mIsAtShoulderPage = true;
                // On the shoulder page, send the start cmd and then the shoulder pos cmd after a short interval.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {

                            // Runs on a new thread so the 280 ms gap between the start and
                            // position commands does not block the caller.
                            mMassageProgramSetCmdListener.requestWriteBtCmd(UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_START);
                            Thread.sleep(280);
                            // Re-checks after the wait: if the user swiped away or the pager
                            // paused in the meantime, the position command is skipped so it does
                            // not follow an end command already sent.
                            if (!mIsAtShoulderPage) {
                                return;
                            }
                            // The index is read when the command is sent, not when the page was
                            // entered, so a change made during the wait is the one used.
                            mMassageProgramSetCmdListener.requestWriteBtCmd(ManualMassageSettingsShoulderPage.SHOULDER_CMD_ARRAY[mCurrentShoulderPosIndex]);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            } else {
                return false;
            }

            return true;
        } else if (mIsAtShoulderPage) {

            // Cleared before sending so the end command goes out only once per exit, however many
            // later pages are selected.
            mIsAtShoulderPage = false;
            mMassageProgramSetCmdListener.requestWriteBtCmd(UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_END);
        }

        return false;
    }

    private boolean isShoulderPageAvailable() {
        // Only these three body types offer the shoulder page, and callers also require non-preset
        // mode.
        return mSettingsBodyType == ManualMassageSettingsActivityLuxe.SettingsBodyType.NECK || mSettingsBodyType == ManualMassageSettingsActivityLuxe.SettingsBodyType.BACK || mSettingsBodyType == ManualMassageSettingsActivityLuxe.SettingsBodyType.BUTT;
    }

    /**
     * Deactivates the shoulder page only if it is the given position and currently active;
     * isCleanUp clears the state without sending the end command. Always returns false.
     */
    public boolean viewpagerPaused(int position, boolean isCleanUp) {
        if (position == getCount() - 1 && !mIsPresetMode && mIsAtShoulderPage && isShoulderPageAvailable()) {
            mIsAtShoulderPage = false;
            if (!isCleanUp) {
                mMassageProgramSetCmdListener.requestWriteBtCmd(UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_END);
            }
        }

        return false;
    }

    public boolean viewpagerResume(int position, boolean isCleanUp) {
        // Counterpart of viewpagerPaused: reactivates the shoulder page if it is the given
        // position and not already active, sending the start command unless isCleanUp; returns
        // true only when it reactivated.
        if (position == getCount() - 1 && !mIsPresetMode && !mIsAtShoulderPage && isShoulderPageAvailable()) {
            mIsAtShoulderPage = true;
            if (!isCleanUp) {
                mMassageProgramSetCmdListener.requestWriteBtCmd(UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_START);
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Acts only for LEGS, whose single page is the foot page at index 0 with no shoulder slot; for
     * other body types the flag is left unchanged.
     */
    public void isEnableFootPage(boolean isEnable) {
        if (mSettingsBodyType == ManualMassageSettingsActivityLuxe.SettingsBodyType.LEGS) {
            ManualMassageSettingsFootPageLuxe footPage = (ManualMassageSettingsFootPageLuxe) viewArray[0];
            mIsEnableFoot = isEnable;

            // The page may not be built yet; getFootPage then applies the stored flag when it
            // creates it.
            if (footPage != null) {
                footPage.isDisableAllControl(!isEnable);
            }
        }
    }

    public void setIsMotorLiftRun(boolean isMotorLiftRun) {
        mIsMotorLiftRun = isMotorLiftRun;
        // Null if the pager has not built this position; then no instanceof test matches and only
        // the flags change.
        View curView = viewArray[mCurrentPosition];

        // On every call, any non-shoulder page has all controls disabled while the lift runs and
        // re-enabled when it stops.
        if (curView instanceof ManualMassageSettingsBackFirstPageLuxe) {
            ((ManualMassageSettingsBackFirstPageLuxe) curView).isDisableAllControl(isMotorLiftRun);
        } else if (curView instanceof ManualMassageSettingsBackSecondPageLuxe) {
            ((ManualMassageSettingsBackSecondPageLuxe) curView).isDisableAllControl(isMotorLiftRun);
        } else if (curView instanceof ManualMassageSettingsAirFirstPageLuxe) {
            ((ManualMassageSettingsAirFirstPageLuxe) curView).isDisableAllControl(isMotorLiftRun);
        } else if (curView instanceof ManualMassageSettingsAirSecondPageLuxe) {
            ((ManualMassageSettingsAirSecondPageLuxe) curView).isDisableAllControl(isMotorLiftRun);
        } else if (curView instanceof ManualMassageSettingsFootPageLuxe) {
            ((ManualMassageSettingsFootPageLuxe) curView).isDisableAllControl(isMotorLiftRun);
        } else if (curView instanceof ManualMassageSettingsHeadPageLuxe) {
            ((ManualMassageSettingsHeadPageLuxe) curView).isDisableAllControl(isMotorLiftRun);
        }

        // Transition to running: the shoulder page's arrows are disabled and, unless the program
        // is paused, the end command is sent. The edge flag changes even when another page is
        // current, so a later stop report still pairs with it.
        if (!mIsMotorStateChanged && isMotorLiftRun) {
            mIsMotorStateChanged = true;
            if (curView instanceof ManualMassageSettingsShoulderPage) {
                ((ManualMassageSettingsShoulderPage) curView).setIsEnableArrow(false);
                if (!mIsProgramPaused) {
                    mMassageProgramSetCmdListener.requestWriteBtCmd(UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_END);
                }
            }
        } else if (mIsMotorStateChanged && !isMotorLiftRun) {
            // Transition to stopped: arrows are re-enabled and, unless paused, the start command
            // resumes shoulder positioning.
            mIsMotorStateChanged = false;
            if (curView instanceof ManualMassageSettingsShoulderPage) {
                ((ManualMassageSettingsShoulderPage) curView).setIsEnableArrow(true);
                if (!mIsProgramPaused) {
                    mMassageProgramSetCmdListener.requestWriteBtCmd(UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_START);
                }
            }
        }
    }

    /**
     * Read only by setIsMotorLiftRun, to hold back shoulder commands while the program is paused.
     */
    public void setIsProgramPaused(boolean isProgramPaused) {
        mIsProgramPaused = isProgramPaused;
    }

}
