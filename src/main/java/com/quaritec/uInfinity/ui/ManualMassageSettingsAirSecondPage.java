/*
 * Shows four air-strength controls (upper arms, lower arms, thighs, seat), each with an off level
 * and two strengths, and turns a level pick into a device command. When a control reports a level,
 * setPendingBtCommand maps it to a command through that body part's array, saves the level in
 * static fields and AppSettings, copies it into StrengthAdjustmentAirPage unless an auto program
 * is running, and registers it with setInitCmd or setChangedCmd. The command goes to the listener
 * only when setSelectedBtn sees the same control picked again. The body type limits which control
 * stays enabled, and the static levels carry choices across instances.
 */
package com.quaritec.uInfinity.ui;

import static com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.*;
import static com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants.setChangedCmd;
import static com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants.setInitCmd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.quaritec.uInfinity.CommonActivity;
import com.quaritec.uInfinity.ManualMassageSettingsActivity.SettingsBodyType;
import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.listener.AdjustmentControlChangedListener;
import com.quaritec.uInfinity.listener.MassageProgramSetCmdListener;
import com.quaritec.uInfinity.ui.AdjustmentImageControl.ImageLevel;
import com.quaritec.uInfinity.util.AppSettings;
import com.quaritec.uInfinity.util.AppSettings.MassageSettings;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants.ControlCmdType;

/**
 * Second air page of the manual massage settings.
 * Lets the user set the air strength of the upper arms, lower arms,
 * thighs and seat.
 */
public class ManualMassageSettingsAirSecondPage extends LinearLayout {

	/**
	 * Control ids 1–4 route every selection in setSelectedBtn and setPendingBtCommand;
	 * mCurrentControlId starts at 0, which matches none of them, so the first selection always
	 * highlights.
	 */
	private static final int CONTROL_UPPER_ARMS_ID = 1;
	private static final int CONTROL_LOWER_ARMS_ID = 2;
	private static final int CONTROL_THIGHS_ID = 3;
	private static final int CONTROL_SEAT_ID = 4;

	/**
	 * Each array is indexed by the level a control reports: 0 is NONE and 1 and 2 are the two
	 * strengths. For example, level 2 on upper arms yields SHOULDER_AIR_INTENSITY_2. A level above
	 * 2 would throw ArrayIndexOutOfBoundsException.
	 */
	public static final UINFINITY_OPERATION_COMMAND CMD_UPPER_ARMS_ARRAY[] = new UINFINITY_OPERATION_COMMAND[] {
		NONE,
		SHOULDER_AIR_INTENSITY_1,
		SHOULDER_AIR_INTENSITY_2
	};
	public static final UINFINITY_OPERATION_COMMAND CMD_LOWER_ARMS_ARRAY[] = new UINFINITY_OPERATION_COMMAND[] {
		NONE,
		ARM_PALM_AIR_INTENSITY_1,
		ARM_PALM_AIR_INTENSITY_2
	};
	public static final UINFINITY_OPERATION_COMMAND CMD_THIGHS_ARRAY[] = new UINFINITY_OPERATION_COMMAND[] {
		NONE,
		THIGHS_AIR_STRENGTH_MIDDLE,
		THIGHS_AIR_STRENGTH_STRONG
	};
	public static final UINFINITY_OPERATION_COMMAND CMD_SEAT_ARRAY[] = new UINFINITY_OPERATION_COMMAND[] {
		NONE,
		SEAT_THIGH_AIR_INTENSITY_1,
		SEAT_THIGH_AIR_INTENSITY_2
	};
	
	// default settings
	public static final ImageLevel DEFAULT_LEVEL_UPPER_ARMS = ImageLevel.MID;
	public static final ImageLevel DEFAULT_LEVEL_LOWER_ARMS = ImageLevel.MID;
	public static final ImageLevel DEFAULT_LEVEL_THIGHS = ImageLevel.MID;
	public static final ImageLevel DEFAULT_LEVEL_SEAT = ImageLevel.MID;

	/**
	 * Shared by all instances and null until a level is picked or clearSettings runs; initView
	 * then falls back to the MID defaults above.
	 */
	public static ImageLevel sCurrentManualUpperArmsLevel = null;
	public static ImageLevel sCurrentManualLowerArmsLevel = null;
	public static ImageLevel sCurrentManualThighsLevel = null;
	public static ImageLevel sCurrentManualSeatLevel = null;

	private Context mContext;
	private AdjustmentImageControl mUpperArmsControl;
	private AdjustmentImageControl mLowerArmsControl;
	private AdjustmentImageControl mThighsControl;
	private AdjustmentImageControl mSeatControl;
	private int mCurrentControlId;
	/**
	 * When true, pending commands are kept instead of being written to the listener.
	 */
	private boolean mIsPresetMode;
	private int mMassageProgramIndex;
	/**
	 * Last command built by setPendingBtCommand; it is cleared only after a successful write, so a
	 * later reselect can still send it.
	 */
	private UINFINITY_OPERATION_COMMAND mPendingBtCmd = null;

	private MassageProgramSetCmdListener mMassageProgramSetCmdListener;
	private SettingsBodyType mSettingsBodyType;

	public ManualMassageSettingsAirSecondPage(Context context) {
		this(context, null);
	}

	public ManualMassageSettingsAirSecondPage(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}

	private void initView() {
		setOrientation(LinearLayout.VERTICAL);
		// Inflates into this view, so the four controls below must exist in that layout or the
		// casts yield null and later calls throw.
		LayoutInflater.from(mContext).inflate(R.layout.view_manual_massage_settings_air_second, this, true);

		mUpperArmsControl = (AdjustmentImageControl)findViewById(R.id.air_page_control_upper_arms);
		mLowerArmsControl = (AdjustmentImageControl)findViewById(R.id.air_page_control_lower_arms);
		mThighsControl = (AdjustmentImageControl)findViewById(R.id.air_page_control_thighs);
		mSeatControl = (AdjustmentImageControl)findViewById(R.id.air_page_control_seat);

		mUpperArmsControl.setBtnText(R.string.adjustment_upper_arms);
		mLowerArmsControl.setBtnText(R.string.adjustment_lower_arms);
		mThighsControl.setBtnText(R.string.adjustment_thighs);
		mSeatControl.setBtnText(R.string.adjustment_seat);

		mUpperArmsControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
		mLowerArmsControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
		mThighsControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
		mSeatControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);

		// Two levels plus off, matching the three entries in each command array.
		mUpperArmsControl.setNumOfLevel(2);
		mLowerArmsControl.setNumOfLevel(2);
		mThighsControl.setNumOfLevel(2);
		mSeatControl.setNumOfLevel(2);

		// Replaces the inflated ids with the 1–4 constants that the selection and command code
		// compare against.
		mUpperArmsControl.setId(CONTROL_UPPER_ARMS_ID);
		mLowerArmsControl.setId(CONTROL_LOWER_ARMS_ID);
		mThighsControl.setId(CONTROL_THIGHS_ID);
		mSeatControl.setId(CONTROL_SEAT_ID);

		// Runs before any level is applied and while no command is pending, so it only highlights
		// upper arms.
		setSelectedBtn(CONTROL_UPPER_ARMS_ID);

		// apply the level settings
		mUpperArmsControl.setImageLevel((sCurrentManualUpperArmsLevel != null)?sCurrentManualUpperArmsLevel:DEFAULT_LEVEL_UPPER_ARMS);
		mLowerArmsControl.setImageLevel((sCurrentManualLowerArmsLevel != null)?sCurrentManualLowerArmsLevel:DEFAULT_LEVEL_LOWER_ARMS);
		mThighsControl.setImageLevel((sCurrentManualThighsLevel != null)?sCurrentManualThighsLevel:DEFAULT_LEVEL_THIGHS);
		mSeatControl.setImageLevel((sCurrentManualSeatLevel != null)?sCurrentManualSeatLevel:DEFAULT_LEVEL_SEAT);
	}

	/**
	 * The order matters: the command is built first so that setSelectedBtn can write it when the
	 * same control is picked again. setUpBtnAvailability then re-selects the body type's control,
	 * which can trigger the same write.
	 */
	private AdjustmentControlChangedListener mAdjustmentControlChangedListener = new AdjustmentControlChangedListener() {

		@Override
		public void onSelect(final int controlId, final int level) {
			setPendingBtCommand(controlId, level);
			setSelectedBtn(controlId);
			setUpBtnAvailability();
		}

	};

	private void setPendingBtCommand(final int controlId, final int level) {
		int tmpProgramSlotId;
		boolean isAutoProgramRunningNow;

		// An auto program counts as running when some program is active but it is not the manual
		// one.
		isAutoProgramRunningNow = ((CommonActivity.getIsAnyProgramActive()) && (!CommonActivity.getIsManualProgramActive()));

		if (controlId == CONTROL_UPPER_ARMS_ID) {
			// The same level index picks the command and, through getImageLevelFromOrdinal, the
			// ImageLevel kept for new instances.
			mPendingBtCmd = CMD_UPPER_ARMS_ARRAY[level];
			sCurrentManualUpperArmsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(level);
			// write to Settings right away
			AppSettings.setSettingsPrefWithIndex(MassageSettings.AIR_SECOND_UPPER_ARM.ordinal(), level);

			//-------------------------------------------------------------------------
			// for selecting for auto program initial commands
			//-------------------------------------------------------------------------
			if (!isAutoProgramRunningNow) {
				// With no auto program running, the level is also stored in the auto strength slot
				// and mirrored to StrengthAdjustmentAirPage, so both pages agree. During an auto
				// run those values are left as they are.
				tmpProgramSlotId = MassageSettings.AUTO_STRENGTH_AIR_UPPER_ARM.ordinal();
				AppSettings.setSettingsPrefWithIndex(tmpProgramSlotId, level);
				StrengthAdjustmentAirPage.sCurrentUpperArmsLevel = sCurrentManualUpperArmsLevel;
			}

			// A running manual program gets the command through setInitCmd; otherwise it goes
			// through setChangedCmd.
			if (CommonActivity.getIsManualProgramActive()) {
				setInitCmd(ControlCmdType.UPPER_ARMS_STRENGTH, mPendingBtCmd);
			} else {
				setChangedCmd(ControlCmdType.UPPER_ARMS_STRENGTH, mPendingBtCmd);
			}

		} else if (controlId == CONTROL_LOWER_ARMS_ID) {
			// Same steps as upper arms, using the lower arm settings slots, the arm and palm
			// commands and LOWER_ARMS_STRENGTH.
			mPendingBtCmd = CMD_LOWER_ARMS_ARRAY[level];
			sCurrentManualLowerArmsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(level);
			AppSettings.setSettingsPrefWithIndex(MassageSettings.AIR_SECOND_LOWER_ARM.ordinal(), level);

			//-------------------------------------------------------------------------
			// for selecting for auto program initial commands
			//-------------------------------------------------------------------------
			if (!isAutoProgramRunningNow) {
				StrengthAdjustmentAirPage.sCurrentLowerArmsLevel = sCurrentManualLowerArmsLevel;
				tmpProgramSlotId = MassageSettings.AUTO_STRENGTH_AIR_LOWER_ARM.ordinal();
				AppSettings.setSettingsPrefWithIndex(tmpProgramSlotId, level);
			}

			if (CommonActivity.getIsManualProgramActive()) {
				setInitCmd(ControlCmdType.LOWER_ARMS_STRENGTH, mPendingBtCmd);
			} else {
				setChangedCmd(ControlCmdType.LOWER_ARMS_STRENGTH, mPendingBtCmd);
			}

		} else if (controlId == CONTROL_THIGHS_ID) {
			// Same steps for the thighs, with the thigh slots and THIGHS_STRENGTH.
			mPendingBtCmd = CMD_THIGHS_ARRAY[level];
			sCurrentManualThighsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(level);
			AppSettings.setSettingsPrefWithIndex(MassageSettings.AIR_SECOND_THIGH.ordinal(), level);

			//-------------------------------------------------------------------------
			// for selecting for auto program initial commands
			//-------------------------------------------------------------------------
			if (!isAutoProgramRunningNow) {
				tmpProgramSlotId = MassageSettings.AUTO_STRENGTH_AIR_THIGH.ordinal();
				AppSettings.setSettingsPrefWithIndex(tmpProgramSlotId, level);
				StrengthAdjustmentAirPage.sCurrentThighsLevel = sCurrentManualThighsLevel;
			}

			if (CommonActivity.getIsManualProgramActive()) {
				setInitCmd(ControlCmdType.THIGHS_STRENGTH, mPendingBtCmd);
			} else {
				setChangedCmd(ControlCmdType.THIGHS_STRENGTH, mPendingBtCmd);
			}

		} else if (controlId == CONTROL_SEAT_ID) {
			// Same steps for the seat, with the seat slots and SEAT_STRENGTH.
			mPendingBtCmd = CMD_SEAT_ARRAY[level];
			sCurrentManualSeatLevel = AdjustmentImageControl.getImageLevelFromOrdinal(level);
			AppSettings.setSettingsPrefWithIndex(MassageSettings.AIR_SECOND_SEAT.ordinal(), level);

			//-------------------------------------------------------------------------
			// for selecting for auto program initial commands
			//-------------------------------------------------------------------------
			if (!isAutoProgramRunningNow) {
				tmpProgramSlotId = MassageSettings.AUTO_STRENGTH_AIR_SEAT.ordinal();
				AppSettings.setSettingsPrefWithIndex(tmpProgramSlotId, level);
				StrengthAdjustmentAirPage.sCurrentSeatLevel = sCurrentManualSeatLevel;
			}

			if (CommonActivity.getIsManualProgramActive()) {
				setInitCmd(ControlCmdType.SEAT_STRENGTH, mPendingBtCmd);
			} else {
				setChangedCmd(ControlCmdType.SEAT_STRENGTH, mPendingBtCmd);
			}

		}
	}

	/**
	 * Writes only when a listener is set, a command is pending and preset mode is off; in every
	 * other case the command stays pending.
	 */
	private void writeAndClearPendingBtCmd() {
		if (mMassageProgramSetCmdListener != null) {
			if ((mPendingBtCmd != null) && (!mIsPresetMode)) {
				mMassageProgramSetCmdListener.requestWriteBtCmd(mPendingBtCmd);
				mPendingBtCmd = null;
			}
		}
	}

	/**
	 * Highlights the control selected, and unhighlight any previous control.
	 * If the previous control is the same as the newest selected one, the
	 * pending BT command is written instead.
	 * @param controlId
	 *            1 = upper arms, 2 = lower arms, 3 = thighs, 4 = seat
	 */
	private void setSelectedBtn(final int controlId) {
		// Example: upper arms is current and the user picks level 1 on it. setPendingBtCommand has
		// already built SHOULDER_AIR_INTENSITY_1, so this branch writes it and returns without
		// changing any highlight.
		if (mCurrentControlId == controlId) {
			// same control selected again: send the pending command
			writeAndClearPendingBtCmd();
			return;
		} else {
			mCurrentControlId = controlId;
		}

		// All four are cleared first so that at most one stays highlighted. An unknown id still
		// updates mCurrentControlId but leaves none highlighted.
		mUpperArmsControl.setBtnIsSelected(false);
		mLowerArmsControl.setBtnIsSelected(false);
		mThighsControl.setBtnIsSelected(false);
		mSeatControl.setBtnIsSelected(false);

		switch (controlId) {
		case CONTROL_UPPER_ARMS_ID:
			mUpperArmsControl.setBtnIsSelected(true);
			break;

		case CONTROL_LOWER_ARMS_ID:
			mLowerArmsControl.setBtnIsSelected(true);
			break;

		case CONTROL_THIGHS_ID:
			mThighsControl.setBtnIsSelected(true);
			break;

		case CONTROL_SEAT_ID:
			mSeatControl.setBtnIsSelected(true);
			break;

		default:
			break;
		}

	}

	public void setMassageProgramSetCmdListener(final MassageProgramSetCmdListener listener) {
		mMassageProgramSetCmdListener = listener;
	}

	public void setMassageProgramIndex(final int index) {
		mMassageProgramIndex = index;
	}

	/**
	 * The Boolean is unboxed, so it must not be null.
	 */
	public void setIsPresetMode(final Boolean isPresetMode) {
		mIsPresetMode = isPresetMode;
	}

	public void setBodyType(final SettingsBodyType bodyType) {
		// Applies the restriction at once, which also selects that body type's control.
		mSettingsBodyType = bodyType;
		setUpBtnAvailability();
	}

	private void setUpBtnAvailability() {
		// setBodyType must have run before any control fires, because a switch on a null enum
		// throws NullPointerException. Each case selects its own control and disables the other
		// three, and leaves the selected control's enabled state unchanged. Other body types fall
		// to default and change nothing.
		switch (mSettingsBodyType) {
		case BUTT:
			setSelectedBtn(CONTROL_SEAT_ID);
			mUpperArmsControl.setBtnEnabled(false);
			mLowerArmsControl.setBtnEnabled(false);
			mThighsControl.setBtnEnabled(false);
			break;
		case LOWER_ARMS:
			setSelectedBtn(CONTROL_LOWER_ARMS_ID);
			mUpperArmsControl.setBtnEnabled(false);
			mThighsControl.setBtnEnabled(false);
			mSeatControl.setBtnEnabled(false);
			break;
		case THIGH:
			setSelectedBtn(CONTROL_THIGHS_ID);
			mUpperArmsControl.setBtnEnabled(false);
			mLowerArmsControl.setBtnEnabled(false);
			mSeatControl.setBtnEnabled(false);
			break;
		case UPPER_ARMS:
			setSelectedBtn(CONTROL_UPPER_ARMS_ID);
			mLowerArmsControl.setBtnEnabled(false);
			mThighsControl.setBtnEnabled(false);
			mSeatControl.setBtnEnabled(false);
			break;
		default:
			break;
		}
	}

	/**
	 * set whether to disable all controls or not
	 * @param disable true if you wanna disable all controls, false, otherwise
	 */
	public void isDisableAllControl(final boolean disable) {
		// All four are first set alike. On enabling, the body type restriction is applied again,
		// so only that type's control stays enabled; this reselect can also write a pending
		// command.
		mUpperArmsControl.setBtnEnabled(!disable);
		mLowerArmsControl.setBtnEnabled(!disable);
		mThighsControl.setBtnEnabled(!disable);
		mSeatControl.setBtnEnabled(!disable);

		if (!disable) {
			setUpBtnAvailability();
		}

	}

	/**
	 * Reloads the static levels from the saved second-air-page settings instead of resetting them
	 * to the defaults. Only instances created afterwards pick the values up, since existing
	 * controls are not refreshed here.
	 */
	public static void clearSettings() {

		sCurrentManualUpperArmsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(
			AppSettings.getSettingsPrefWithIndex(MassageSettings.AIR_SECOND_UPPER_ARM.ordinal()));

		sCurrentManualLowerArmsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(
			AppSettings.getSettingsPrefWithIndex(MassageSettings.AIR_SECOND_LOWER_ARM.ordinal()));

		sCurrentManualThighsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(
			AppSettings.getSettingsPrefWithIndex(MassageSettings.AIR_SECOND_THIGH.ordinal()));

		sCurrentManualSeatLevel = AdjustmentImageControl.getImageLevelFromOrdinal(
			AppSettings.getSettingsPrefWithIndex(MassageSettings.AIR_SECOND_SEAT.ordinal()));

	}
}
