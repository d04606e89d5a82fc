/*
 * Shows three foot-area adjustment controls (warm air, calf glide, vibration) and turns a chosen
 * level into a device command. A selected level indexes a per-control command array, and the
 * result is saved in static level fields and in AppSettings. It is also registered with
 * uInfinityProgramConstants and held as a pending command. The pending command is written through
 * the listener only when the same control that was already highlighted is selected again. Callers
 * set the luxe-only flag and then call setMassageProgramIndex, which builds the choice labels and
 * restores levels. The static levels are shared by every instance, and clearSettings reloads them
 * from preferences.
 */
package com.quaritec.uInfinity.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.quaritec.uInfinity.CommonActivity;
import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.listener.AdjustmentControlChangedListener;
import com.quaritec.uInfinity.listener.MassageProgramSetCmdListener;
import com.quaritec.uInfinity.ui.AdjustmentTextControl.LayoutMode;
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.AppSettings;
import com.quaritec.uInfinity.util.AppSettings.MassageSettings;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants.ControlCmdType;

public class FunctionFootPageLuxe extends LinearLayout {
	private Context mContext;

	/**
	 * These ids replace the layout ids through setId, so onSelect's controlId can be compared with
	 * them.
	 */
	private static final int CONTROL_WARM_AIR_ID = 1;
	private static final int CONTROL_CALF_GLIDE_ID = 2;
	private static final int CONTROL_VIBRATION_ID = 3;
	
	// chair choice
	// Warm Air
	private static final int CHOICE_WARM_AIR_ON = 2;
	private static final int CHOICE_WARM_AIR_OFF = 3;

	// Calf Glide
	public static final int CHOICE_CALF_GLIDE_HIGH = 1;
	public static final int CHOICE_CALF_GLIDE_LOW = 2;
	public static final int CHOICE_CALF_GLIDE_OFF = 3;
	
	// Vibration
	public static final int CHOICE_VIBRATION_ON = 2;
	public static final int CHOICE_VIBRATION_OFF = 3;
	
	/**
	 * Starts at 0, which matches no control id, so the first setSelectedBtn call always takes the
	 * highlight branch.
	 */
	private int mCurrentControlId;

	private AdjustmentTextControl mWarmAirControl;
	private AdjustmentTextControl mCalfGlideControl;
	private AdjustmentTextControl mVibrationControl;

	// the default values
	public static final int DEFAULT_LEVEL_WARM_AIR = 3;
	public static final int DEFAULT_LEVEL_CALF_GLIDE = 2;
	public static final int DEFAULT_LEVEL_CALF_GLIDE_AIR_BED = 1;
	public static final int DEFAULT_LEVEL_CALF_GLIDE_AIR_SPA = 3;
	public static final int DEFAULT_LEVEL_VIBRATION = 2;

	// control's current value in order to initialize it
	public static int sCurrentWarmAirLevel = -1;
	public static int sCurrentCalfGlideLevel = -1;
	public static int sCurrentCalfGlideLevelAir = -1;
	public static int sCurrentVibrationLevel = -1;

	
	// commands array to compare the selected level and get the command
	public static final UINFINITY_OPERATION_COMMAND[] CMD_WARM_AIR_ARRAY = {
		UINFINITY_OPERATION_COMMAND.NONE, // reserved
		UINFINITY_OPERATION_COMMAND.NONE, // reserved
		UINFINITY_OPERATION_COMMAND.AUTO_WARM_AIR_ON,
		UINFINITY_OPERATION_COMMAND.AUTO_WARM_AIR_OFF
	};
	public static final UINFINITY_OPERATION_COMMAND[] CMD_CALF_GLIDE_ARRAY = {
		UINFINITY_OPERATION_COMMAND.NONE, // reserved
		UINFINITY_OPERATION_COMMAND.NONE, // reserved
		UINFINITY_OPERATION_COMMAND.AUTO_CALF_GLIDE_AUTO,
		UINFINITY_OPERATION_COMMAND.AUTO_CALF_GLIDE_OFF
	};
	/**
	 * This array is used instead of CMD_CALF_GLIDE_ARRAY when isAirBed or isAirSpa is true.
	 */
	public static final UINFINITY_OPERATION_COMMAND[] CMD_CALF_GLIDE_ARRAY_AIR = {
		UINFINITY_OPERATION_COMMAND.NONE, // reserved
		UINFINITY_OPERATION_COMMAND.AUTO_CALF_GLIDE_HIGH,
		UINFINITY_OPERATION_COMMAND.AUTO_CALF_GLIDE_LOW,
		UINFINITY_OPERATION_COMMAND.AUTO_CALF_GLIDE_OFF
	};
	public static final UINFINITY_OPERATION_COMMAND[] CMD_VIBRATION_ARRAY_COMMANDS = {
		UINFINITY_OPERATION_COMMAND.AUTO_VIBRATING_AUTO,
		UINFINITY_OPERATION_COMMAND.AUTO_VIBRATING_HIGH,
		UINFINITY_OPERATION_COMMAND.AUTO_VIBRATING_LOW,
		UINFINITY_OPERATION_COMMAND.AUTO_VIBRATING_OFF
	};
	
	/**
	 * Null means nothing is waiting to be written.
	 */
	private UINFINITY_OPERATION_COMMAND mPendingBtCmd = null;

	private MassageProgramSetCmdListener mMassageProgramSetCmdListener;
	/**
	 * Together with mLuxeOnlyProgram, this drives isAirBed and isAirSpa, so the flag must be set
	 * before setMassageProgramIndex.
	 */
	private int mMassageProgramIndex;
	private boolean mLuxeOnlyProgram;

	public FunctionFootPageLuxe(Context context) {
		this(context, null);
	}

	public FunctionFootPageLuxe(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.mContext = context;
		initView();
	}

	private void initView() {
		LayoutInflater.from(mContext).inflate(R.layout.view_function_foot,
				this, true);

		mWarmAirControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_warm_air);
		mCalfGlideControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_calf_glide);
		mVibrationControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_vibration);

		mWarmAirControl.setBtnText(R.string.adjustment_warm_air);
		mCalfGlideControl.setBtnText(R.string.adjustment_calf_glide);
		mVibrationControl.setBtnText(R.string.adjustment_vibration);
		mWarmAirControl.setLayoutMode(LayoutMode.FUNCTION_FOOT);
		mCalfGlideControl.setLayoutMode(LayoutMode.FUNCTION_FOOT);
		mVibrationControl.setLayoutMode(LayoutMode.FUNCTION_FOOT);

		mWarmAirControl
				.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
		mCalfGlideControl
				.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
		mVibrationControl
				.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);

		mWarmAirControl.setId(CONTROL_WARM_AIR_ID);
		mCalfGlideControl.setId(CONTROL_CALF_GLIDE_ID);
		mVibrationControl.setId(CONTROL_VIBRATION_ID);

		// Highlights warm air at start; nothing is written because no command is pending yet.
		setSelectedBtn(CONTROL_WARM_AIR_ID);
	}
	
	private void initControlsValue() {
		// Leaves all buttons disabled; re-enabling is up to callers of isDisableAllControl.
		isDisableAllControl(true);
		
		// Warm Air
		mWarmAirControl.setSelectedLevel((sCurrentWarmAirLevel == -1) ? DEFAULT_LEVEL_WARM_AIR : sCurrentWarmAirLevel);
		// Calf Glide
		if (isAirBed()) {
			// Air bed and air spa share sCurrentCalfGlideLevelAir and differ only in their
			// default.
			mCalfGlideControl.setSelectedLevel((sCurrentCalfGlideLevelAir == -1) ? DEFAULT_LEVEL_CALF_GLIDE_AIR_BED : sCurrentCalfGlideLevelAir);
		} else if (isAirSpa()) {
			mCalfGlideControl.setSelectedLevel((sCurrentCalfGlideLevelAir == -1) ? DEFAULT_LEVEL_CALF_GLIDE_AIR_SPA : sCurrentCalfGlideLevelAir);
		} else {
			mCalfGlideControl.setSelectedLevel((sCurrentCalfGlideLevel == -1) ? DEFAULT_LEVEL_CALF_GLIDE : sCurrentCalfGlideLevel);
		}
		// Vibration
		mVibrationControl.setSelectedLevel((sCurrentVibrationLevel == -1) ? DEFAULT_LEVEL_VIBRATION : sCurrentVibrationLevel);
	}

	private AdjustmentControlChangedListener mAdjustmentControlChangedListener = new AdjustmentControlChangedListener() {
		@Override
		public void onSelect(int controlId, int id) {
			AppLog.e("foot control onSelect id:" + controlId
					+ " select level:" + id);
			// Storing the command first lets setSelectedBtn write it at once when this control is
			// already highlighted.
			setPendingBtCommand(controlId, id);
			setSelectedBtn(controlId);
		}
	};
	
	/**
	 * The id must be within 0 to 3 because every array has four entries; a larger id throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void setPendingBtCommand(int controlId, int id) {
		boolean isLuxeOnly = isAirBed() || isAirSpa();
		
		if (controlId == CONTROL_WARM_AIR_ID) {
			mPendingBtCmd = CMD_WARM_AIR_ARRAY[id];
			sCurrentWarmAirLevel = id;
			AppSettings.setSettingsPrefWithIndex(MassageSettings.AUTO_FOOT_WARM_AIR.ordinal(), id);
			if (CommonActivity.getIsAnyProgramActive()) {
				uInfinityProgramConstants.setInitCmd(ControlCmdType.AUTO_WARM_AIR, mPendingBtCmd);
			} else {
				uInfinityProgramConstants.setChangedCmd(ControlCmdType.AUTO_WARM_AIR, mPendingBtCmd);
			}
		} else if (controlId == CONTROL_CALF_GLIDE_ID) {
			// The standard array is read first and then replaced by the air array on luxe
			// programs.
			mPendingBtCmd = CMD_CALF_GLIDE_ARRAY[id];
			if (isLuxeOnly) {
				mPendingBtCmd = CMD_CALF_GLIDE_ARRAY_AIR[id];
				sCurrentCalfGlideLevelAir = id;
			} else {
				sCurrentCalfGlideLevel = id;
			}
			// Both air bed and air spa save under the AIR_BED key.
			AppSettings.setSettingsPrefWithIndex(
					(isLuxeOnly ? MassageSettings.AUTO_FOOT_CALF_GLIDE_AIR_BED : MassageSettings.AUTO_FOOT_CALF_GLIDE).ordinal(), id);
			// With a program active the command goes to setInitCmd, otherwise to setChangedCmd.
			if (CommonActivity.getIsAnyProgramActive()) {
				uInfinityProgramConstants.setInitCmd(ControlCmdType.AUTO_CALF_GLIDE, mPendingBtCmd);
			} else {
				uInfinityProgramConstants.setChangedCmd(ControlCmdType.AUTO_CALF_GLIDE, mPendingBtCmd);
			}
		} else if (controlId == CONTROL_VIBRATION_ID) {
			mPendingBtCmd = CMD_VIBRATION_ARRAY_COMMANDS[id];
			sCurrentVibrationLevel = id;
			// Luxe programs save vibration under a separate AIR_BED key, although clearSettings
			// reloads only the standard key.
			AppSettings.setSettingsPrefWithIndex(
					(isLuxeOnly ? MassageSettings.AUTO_FOOT_VIBRATION_AIR_BED : MassageSettings.AUTO_FOOT_VIBRATION).ordinal(), id);
			if (CommonActivity.getIsAnyProgramActive()) {
				uInfinityProgramConstants.setInitCmd(ControlCmdType.AUTO_VIBRATION, mPendingBtCmd);
			} else {
				uInfinityProgramConstants.setChangedCmd(ControlCmdType.AUTO_VIBRATION, mPendingBtCmd);
			}
		}
		
	}
	
	private void writeAndClearPendingBtCmd() {
		// The command is cleared only once written, so without a listener it stays pending until
		// it is overwritten.
		if (mMassageProgramSetCmdListener != null && mPendingBtCmd != null) {
			mMassageProgramSetCmdListener.requestWriteBtCmd(mPendingBtCmd);
			mPendingBtCmd = null;
		}
	}

	private void setSelectedBtn(int controlId) {
		// For example, choosing vibration level 3 while warm air is highlighted only moves the
		// highlight and keeps AUTO_VIBRATING_OFF pending. Choosing vibration again writes the
		// newest pending command.
		if (mCurrentControlId == controlId) {
			writeAndClearPendingBtCmd();
			return;
		}
		mCurrentControlId = controlId;

		// All three are cleared first so that exactly one highlight remains after the switch.
		mWarmAirControl.setBtnIsSelected(false);
		mCalfGlideControl.setBtnIsSelected(false);
		mVibrationControl.setBtnIsSelected(false);

		switch (controlId) {
		case CONTROL_WARM_AIR_ID:
			mWarmAirControl.setBtnIsSelected(true);
			break;
		case CONTROL_CALF_GLIDE_ID:
			mCalfGlideControl.setBtnIsSelected(true);
			break;
		case CONTROL_VIBRATION_ID:
			mVibrationControl.setBtnIsSelected(true);
			break;

		default:
			break;
		}
	}

	public void setMassageProgramSetCmdListener(
			MassageProgramSetCmdListener listener) {
		mMassageProgramSetCmdListener = listener;
	}
	
	/**
	 * The choice labels are rebuilt before initControlsValue, so the restored level indexes the
	 * new label set.
	 */
	public void setMassageProgramIndex(int index) {
		mMassageProgramIndex = index;
		
		// update the choices showing based on the different programs
		// Warm Air: always on / off
		mWarmAirControl.setChoices(new String[]{
				getResources().getString(R.string.adjustment_level_on), 
				getResources().getString(R.string.adjustment_level_off)});
		
		// Calf Glide: multiple choices or on / off
		if (isAirBed() || isAirSpa()) {
			// Air variants offer three labels, matching the high, low and off entries at indices 1
			// to 3.
			mCalfGlideControl.setChoices(new String[]{
					getResources().getString(R.string.adjustment_level_high), 
					getResources().getString(R.string.adjustment_level_low), 
					getResources().getString(R.string.adjustment_level_off)});
		} else {
			// Two labels (on and off) match the two non-NONE entries at indices 2 and 3 of
			// CMD_CALF_GLIDE_ARRAY.
			mCalfGlideControl.setChoices(new String[]{
					getResources().getString(R.string.adjustment_level_on), 
					getResources().getString(R.string.adjustment_level_off)});
		}
		
		// Vibration: on / off
		mVibrationControl.setChoices(new String[]{
				getResources().getString(R.string.adjustment_level_on), 
				getResources().getString(R.string.adjustment_level_off)});	
		
		initControlsValue();
	}
	
	public void setIsLuxeOnlyProgram(boolean luxeOnly) {
		mLuxeOnlyProgram = luxeOnly;
	}

	/**
	 * Passing true disables all three buttons; passing false enables them.
	 */
	public void isDisableAllControl(boolean isDisable) {
		mWarmAirControl.setBtnEnabled(!isDisable);
		mCalfGlideControl.setBtnEnabled(!isDisable);
		mVibrationControl.setBtnEnabled(!isDisable);
	}
	
	/**
	 * reload the current levels from the stored preferences
	 */
	public static void clearSettings() {
		// Reads stored preferences back into the static levels, so the next initControlsValue
		// shows them instead of the defaults.
		sCurrentWarmAirLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_FOOT_WARM_AIR.ordinal());
		sCurrentCalfGlideLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_FOOT_CALF_GLIDE.ordinal());
		sCurrentCalfGlideLevelAir = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_FOOT_CALF_GLIDE_AIR_BED.ordinal());
		sCurrentVibrationLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_FOOT_VIBRATION.ordinal());
	}
	
	private boolean isAirBed() {
		// Depends only on the program index.
		return mMassageProgramIndex == 9;
	}
	
	private boolean isAirSpa() {
		// Requires index 3 and the luxe-only flag together; index 3 without the flag uses the
		// standard calf glide path.
		return mMassageProgramIndex == 3 && mLuxeOnlyProgram;
	}

}
