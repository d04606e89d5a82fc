/*
 * Builds the pages of the manual massage settings ViewPager for one body area, choosing a fixed
 * list of page types for it and, outside preset mode, adding one shoulder position page as the
 * last page on neck, back and butt. Page views are created lazily in getViewAtPosition and cached
 * in viewArray, so the same instance is returned on every later request. The hosting screen
 * reports page changes, pause and resume, motor lift state and foot enablement through the public
 * setters. The adapter turns these into shoulder position START/position/END commands through the
 * shared MassageProgramSetCmdListener and enables or disables the controls of the current page.
 * mIsAtShoulderPage tracks whether a START is outstanding, so each END matches a START.
 */
package com.quaritec.uInfinity.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quaritec.uInfinity.ManualMassageSettingsActivity;
import com.quaritec.uInfinity.ManualMassageSettingsActivity.SettingsBodyType;
import com.quaritec.uInfinity.listener.MassageProgramSetCmdListener;
import com.quaritec.uInfinity.ui.ManualMassageSettingsAirFirstPage;
import com.quaritec.uInfinity.ui.ManualMassageSettingsAirSecondPage;
import com.quaritec.uInfinity.ui.ManualMassageSettingsBackFirstPage;
import com.quaritec.uInfinity.ui.ManualMassageSettingsBackSecondPage;
import com.quaritec.uInfinity.ui.ManualMassageSettingsFootPage;
import com.quaritec.uInfinity.ui.ManualMassageSettingsShoulderPage;
import com.quaritec.uInfinity.util.AppLog;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND;

public class ManualSettingsPagerAdapter extends PagerAdapter {

	/**
	 * Kinds of settings page. Each is built by its own factory method in getViewByPageType.
	 */
	public static enum PageType {
		BACK_1, BACK_2, AIR_1, AIR_2, FOOT 
	}

	/**
	 * Page lists per body area. A list's order is the order of pages in the pager, before any
	 * shoulder page.
	 */
	private static final PageType[] NECK_PAGE_TYPES_ARRAY = { PageType.BACK_1, PageType.BACK_2 };
	private static final PageType[] BACK_PAGE_TYPES_ARRAY = { PageType.BACK_1, PageType.BACK_2 };
	private static final PageType[] BUTT_PAGE_TYPES_ARRAY = { PageType.BACK_1, PageType.AIR_1, PageType.AIR_2 };
	private static final PageType[] UPPER_ARMS_PAGE_TYPES_ARRAY = { PageType.AIR_1, PageType.AIR_2 };
	private static final PageType[] LOWER_ARMS_PAGE_TYPES_ARRAY = { PageType.AIR_1, PageType.AIR_2 };
	private static final PageType[] THIGH_PAGE_TYPES_ARRAY = { PageType.AIR_1, PageType.AIR_2 };
	/**
	 * isEnableFootPage reads viewArray[0] as the foot page, which holds only while this list is
	 * exactly that single page.
	 */
	private static final PageType[] LEGS_PAGE_TYPES_ARRAY = { PageType.FOOT }; // importantly
																		// this
																		// array
																		// must
																		// have
																		// only
																		// one
																		// element
																		// for
																		// reuse

	private static final int[] BODY_TYPE_PAGES_NUM_ARRAY = { NECK_PAGE_TYPES_ARRAY.length, BACK_PAGE_TYPES_ARRAY.length, BUTT_PAGE_TYPES_ARRAY.length, UPPER_ARMS_PAGE_TYPES_ARRAY.length, LOWER_ARMS_PAGE_TYPES_ARRAY.length, THIGH_PAGE_TYPES_ARRAY.length, LEGS_PAGE_TYPES_ARRAY.length };

	private Context mContext;
	private ManualMassageSettingsActivity.SettingsBodyType mSettingsBodyType;
	private boolean mIsPresetMode;
	/**
	 * Cache of created page views indexed by pager position. It is sized once per setIsPresetMode
	 * call from getCount(), so it includes the shoulder slot when that page applies.
	 */
	private View[] viewArray;
	private MassageProgramSetCmdListener mMassageProgramSetCmdListener;
	/**
	 * Index into ManualMassageSettingsShoulderPage.SHOULDER_CMD_ARRAY, used both for a newly built
	 * shoulder page and for the command sent after START.
	 */
	private int mCurrentShoulderPosIndex;
	/**
	 * Volatile because the command thread in setCurrentPage reads it after sleeping, while the
	 * caller's thread may clear it when the user leaves the page.
	 */
	private volatile boolean mIsAtShoulderPage;
	private boolean mIsMotorLiftRun;
	/**
	 * Remembers the last motor lift state seen, so setIsMotorLiftRun reacts only to a change from
	 * stopped to running or back, not to repeated reports.
	 */
	private boolean mIsMotorStateChanged;
	private boolean mIsProgramPaused;
	private boolean mIsEnableFoot;
	/**
	 * Last position passed to setCurrentPage. setIsMotorLiftRun uses it to find the page whose
	 * controls to toggle.
	 */
	private int mCurrentPosition;

	public ManualSettingsPagerAdapter(Context context, boolean isPresetMode, SettingsBodyType settingsBodyType) {
		mContext = context;
		mSettingsBodyType = settingsBodyType;

		// when <mSettingsBodyType> and <mIsPresetMode> has been set,
		// initialize
		// <viewArray>
		setIsPresetMode(isPresetMode);
	}

	/**
	 * The view stays in viewArray, so the next instantiateItem at this position re-adds the same
	 * instance with its state intact.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public int getCount() {
		// Indexed by ordinal, so BODY_TYPE_PAGES_NUM_ARRAY must list counts in the declaration
		// order of SettingsBodyType. Example: BUTT gives 3 fixed pages, plus 1 shoulder page
		// outside preset mode, for 4.
		int numOfPages = BODY_TYPE_PAGES_NUM_ARRAY[mSettingsBodyType.ordinal()];

		// additional shoulder page when not in preset mode
		if (!mIsPresetMode && isShoulderPageAvailable()) {
			numOfPages++;
		}

		return numOfPages;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		View pageView = getViewAtPosition(position);

		((ViewPager) container).addView(pageView, 0);

		return pageView;
	}

	private View getViewAtPosition(int position) {
		// Example for NECK outside preset mode: getCount() is 3, positions 0 and 1 come from
		// NECK_PAGE_TYPES_ARRAY, and position 2 is the shoulder page. The shoulder test must come
		// first, because position 2 is past the end of the page type list.
		if (viewArray[position] == null) {
			// additional page
			if (position == getCount() - 1 && !mIsPresetMode && isShoulderPageAvailable()) {
				viewArray[position] = getShoulderPage();
			} else {
				// fixed page
				viewArray[position] = getViewByPageType(getPageTypeArray()[position]);
			}
		}

		return viewArray[position];
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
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

	/**
	 * Returns null for a body type not listed here, which getViewAtPosition would then index.
	 */
	private PageType[] getPageTypeArray() {
		PageType[] pageTypeArray = null;
		switch (mSettingsBodyType) {
		case NECK:
			pageTypeArray = NECK_PAGE_TYPES_ARRAY;
			break;
		case BACK:
			pageTypeArray = BACK_PAGE_TYPES_ARRAY;
			break;
		case BUTT:
			pageTypeArray = BUTT_PAGE_TYPES_ARRAY;
			break;
		case UPPER_ARMS:
			pageTypeArray = UPPER_ARMS_PAGE_TYPES_ARRAY;
			break;
		case LOWER_ARMS:
			pageTypeArray = LOWER_ARMS_PAGE_TYPES_ARRAY;
			break;
		case THIGH:
			pageTypeArray = THIGH_PAGE_TYPES_ARRAY;
			break;
		case LEGS:
			pageTypeArray = LEGS_PAGE_TYPES_ARRAY;
			break;
		}

		return pageTypeArray;
	}

	private View getViewByPageType(PageType pageType) {
		View pageView = null;
		switch (pageType) {
		case BACK_1:
			pageView = getBackFirstPage();
			break;
		case BACK_2:
			pageView = getBackSecondPage();
			break;
		case AIR_1:
			pageView = getAirFirstPage();
			break;
		case AIR_2:
			pageView = getAirSecondPage();
			break;
		case FOOT:
			pageView = getFootPage();
			break;
		}

		return pageView;
	}

	/**
	 * The listener and mode are copied into the page when it is built, so
	 * setMassageProgramSetCmdListener must run before the page is first instantiated for it to
	 * receive commands.
	 */
	private View getBackFirstPage() {
		ManualMassageSettingsBackFirstPage manualMassageSettingsBackFirstPage = new ManualMassageSettingsBackFirstPage(mContext);
		manualMassageSettingsBackFirstPage.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
		manualMassageSettingsBackFirstPage.setIsPresetMode(mIsPresetMode);
		manualMassageSettingsBackFirstPage.setBodyType(mSettingsBodyType);

		return manualMassageSettingsBackFirstPage;
	}

	private View getBackSecondPage() {
		ManualMassageSettingsBackSecondPage manualMassageSettingsBackSecondPage = new ManualMassageSettingsBackSecondPage(mContext);
		manualMassageSettingsBackSecondPage.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
		manualMassageSettingsBackSecondPage.setIsPresetMode(mIsPresetMode);
		manualMassageSettingsBackSecondPage.setBodyType(mSettingsBodyType);

		return manualMassageSettingsBackSecondPage;
	}

	private View getAirFirstPage() {
		ManualMassageSettingsAirFirstPage manualMassageSettingsAirFirstPage = new ManualMassageSettingsAirFirstPage(mContext);
		manualMassageSettingsAirFirstPage.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
		manualMassageSettingsAirFirstPage.setIsPresetMode(mIsPresetMode);
		manualMassageSettingsAirFirstPage.setBodyType(mSettingsBodyType);

		return manualMassageSettingsAirFirstPage;
	}

	private View getAirSecondPage() {
		ManualMassageSettingsAirSecondPage manualMassageSettingsAirSecondPage = new ManualMassageSettingsAirSecondPage(mContext);
		manualMassageSettingsAirSecondPage.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
		manualMassageSettingsAirSecondPage.setIsPresetMode(mIsPresetMode);
		manualMassageSettingsAirSecondPage.setBodyType(mSettingsBodyType);

		return manualMassageSettingsAirSecondPage;
	}

	private View getFootPage() {
		ManualMassageSettingsFootPage manualMassageSettingsFootPage = new ManualMassageSettingsFootPage(mContext);
		manualMassageSettingsFootPage.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
		manualMassageSettingsFootPage.setIsPresetMode(mIsPresetMode);
		manualMassageSettingsFootPage.setBodyType(mSettingsBodyType);
		// Applies the remembered foot enable flag, so a foot page created after isEnableFootPage
		// still starts in the right state.
		manualMassageSettingsFootPage.isDisableAllControl(!mIsEnableFoot);

		return manualMassageSettingsFootPage;
	}

	/**
	 * Gets no preset mode or body type, since this page exists only outside preset mode. It starts
	 * at the last reported shoulder position index.
	 */
	private View getShoulderPage() {
		ManualMassageSettingsShoulderPage manualMassageSettingsShoulderPage = new ManualMassageSettingsShoulderPage(mContext);
		manualMassageSettingsShoulderPage.setShoulderPostion(mCurrentShoulderPosIndex);
		manualMassageSettingsShoulderPage.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);

		return manualMassageSettingsShoulderPage;
	}

	public void setMassageProgramSetCmdListener(MassageProgramSetCmdListener massageProgramSetCmdListener) {
		mMassageProgramSetCmdListener = massageProgramSetCmdListener;
	}

	/**
	 * Replacing the array drops all cached views, so pages are rebuilt with the new mode on their
	 * next instantiation.
	 */
	public void setIsPresetMode(boolean isPresetMode) {
		mIsPresetMode = isPresetMode;

		/**
		 * according to <mSettingsBodyType> and <mIsPresetMode>, initialize
		 * array with correctly sized length
		 */
		viewArray = new View[getCount()];
	}

	public void setCurrentShoulderPosition(int pos) {
		mCurrentShoulderPosIndex = pos;
	}

	/**
	 * 
	 * @param position
	 * @return whether the position is currently on shoulder page or not
	 */
	public boolean setCurrentPage(int position) {
		// On reaching the shoulder page this marks it active and sends START, then the chosen
		// position. On any other page it sends END once if the shoulder page was active.
		boolean alreadyOnShoulder = false;
		mCurrentPosition = position;
		AppLog.e("set current page: " + position);
		if (position == getCount() - 1 && !mIsPresetMode && isShoulderPageAvailable()) {
			// getViewAtPosition builds the shoulder page if it does not exist yet, so the check
			// sees a constructed page.
			alreadyOnShoulder = (ManualMassageSettingsShoulderPage) getViewAtPosition(position) != null;
			if (alreadyOnShoulder) {
				mIsAtShoulderPage = true;
				// already on shoulder page, go to the real current shoulder
				// position
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// Runs on a new thread so the 280 ms wait between START and the
							// position command does not block the caller.
							mMassageProgramSetCmdListener.requestWriteBtCmd(UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_START);
							Thread.sleep(280); // necessary...
							// If the user left the page during the wait, the position command is
							// skipped, because END has already been sent by then.
							if (mIsAtShoulderPage) {
								mMassageProgramSetCmdListener.requestWriteBtCmd(ManualMassageSettingsShoulderPage.SHOULDER_CMD_ARRAY[mCurrentShoulderPosIndex]);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();

			}
		} else {
			// leaving shoulder
			if (mIsAtShoulderPage) {
				mIsAtShoulderPage = false;
				mMassageProgramSetCmdListener.requestWriteBtCmd(UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_END);
			}
		}

		return alreadyOnShoulder;
	}

	private boolean isShoulderPageAvailable() {
		// The shoulder page is offered only for these three body types.
		return mSettingsBodyType == SettingsBodyType.NECK || mSettingsBodyType == SettingsBodyType.BACK || mSettingsBodyType == SettingsBodyType.BUTT;
	}

	/**
	 * Outside preset mode, when the pager is paused on an active shoulder page, this clears the
	 * flag and sends END unless skipSending is set. It returns false in every case.
	 */
	public boolean viewpagerPaused(int position, boolean skipSending) {
		if (position == getCount() - 1 && !mIsPresetMode && mIsAtShoulderPage && isShoulderPageAvailable()) {
			mIsAtShoulderPage = false;
			if (!skipSending) {
				mMassageProgramSetCmdListener.requestWriteBtCmd(UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_END);
			}
		}

		return false;
	}

	/**
	 * The mirror of viewpagerPaused. It returns true only when it reactivated the shoulder page,
	 * which tells the caller to skip its own move-to-completion step.
	 */
	public boolean viewpagerResume(int position, boolean skipSending) {
		boolean skipMoveToCompleted = false;
		if (position == getCount() - 1 && !mIsPresetMode && !mIsAtShoulderPage && isShoulderPageAvailable()) {
			mIsAtShoulderPage = true;
			if (!skipSending) {
				// resume moving to complete
				mMassageProgramSetCmdListener.requestWriteBtCmd(UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_START);
			}
			skipMoveToCompleted = true;
		}

		return skipMoveToCompleted;
	}

	/**
	 * Has no effect for other body areas. The flag is stored even when the foot page is not built
	 * yet, so getFootPage can apply it later.
	 */
	public void isEnableFootPage(boolean isEnable) {
		if (mSettingsBodyType == SettingsBodyType.LEGS) {
			ManualMassageSettingsFootPage manualMassageSettingsFootPage = (ManualMassageSettingsFootPage) viewArray[0];
			mIsEnableFoot = isEnable;
			if (manualMassageSettingsFootPage != null) {
				manualMassageSettingsFootPage.isDisableAllControl(!isEnable);
			}
		}
	}

	public void setIsMotorLiftRun(boolean isMotorRun) {
		mIsMotorLiftRun = isMotorRun;

		// Null when the current page was never instantiated. Every instanceof test below then
		// fails and only the motor state tracking runs.
		View curPage = viewArray[mCurrentPosition];

		// set all control of corresponding view to (dis)able according to
		// motor-run flag
		if (curPage instanceof ManualMassageSettingsBackFirstPage) {
			((ManualMassageSettingsBackFirstPage) curPage).isDisableAllControl(isMotorRun);
		} else if (curPage instanceof ManualMassageSettingsBackSecondPage) {
			((ManualMassageSettingsBackSecondPage) curPage).isDisableAllControl(isMotorRun);
		} else if (curPage instanceof ManualMassageSettingsAirFirstPage) {
			((ManualMassageSettingsAirFirstPage) curPage).isDisableAllControl(isMotorRun);
		} else if (curPage instanceof ManualMassageSettingsAirSecondPage) {
			((ManualMassageSettingsAirSecondPage) curPage).isDisableAllControl(isMotorRun);
		} else if (curPage instanceof ManualMassageSettingsFootPage) {
			((ManualMassageSettingsFootPage) curPage).isDisableAllControl(isMotorRun);
		}

		// handle shoulder position & it's arrow simulation
		if (!mIsMotorStateChanged && isMotorRun) {
			// user press lift...
			mIsMotorStateChanged = true;

			// Rising edge, when the lift starts. The shoulder arrow is disabled and shoulder
			// listening is ended unless the program is paused.
			if (curPage instanceof ManualMassageSettingsShoulderPage) {
				// update <mIsEnableArrow> flag first to make sure arrow display correct
				((ManualMassageSettingsShoulderPage) curPage).setIsEnableArrow(false);

				// MUST avoid sending END command when at paused screen.
				// Otherwise, resuming moving will not function properly.
				if (!mIsProgramPaused) {
					// lift soon move to user defined position, so need to terminate
					// listening in this moment
					mMassageProgramSetCmdListener.requestWriteBtCmd(UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_END);
				}
			}
		} else if (mIsMotorStateChanged && !isMotorRun) {
			// user release lift...
			mIsMotorStateChanged = false;

			// Falling edge, when the lift stops. The arrow is re-enabled and START is sent again
			// unless the program is paused.
			if (curPage instanceof ManualMassageSettingsShoulderPage) {
				// update <mIsEnableArrow> flag first to make sure arrow display correct
				((ManualMassageSettingsShoulderPage) curPage).setIsEnableArrow(true);

				// MUST avoid sending START command when at paused screen.
				// Otherwise, the program will move to user defined position after
				// resuming from pause mode.
				if (!mIsProgramPaused) {
					// start listening to shoulder position again
					mMassageProgramSetCmdListener.requestWriteBtCmd(UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_START);
				}
			}
		}
	}

	/**
	 * Read by setIsMotorLiftRun to hold back START and END commands while the program is paused.
	 */
	public void setIsProgramPaused(boolean isProgramPaused) {
		mIsProgramPaused = isProgramPaused;
	}
}
