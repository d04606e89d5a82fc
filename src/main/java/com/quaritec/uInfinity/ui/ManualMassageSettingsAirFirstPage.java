/*
 * Shows four on/off air controls (upper arms, lower arms, thighs, seat) and turns a chosen level
 * into a device command. A selection looks up the command in a per-area table, keeps the level in
 * a static field and in app preferences, and registers the command with uInfinityProgramConstants.
 * The command is held as pending and sent through the MassageProgramSetCmdListener only when the
 * control that is already selected is chosen again, and never in preset mode. The body type given
 * to setBodyType decides which single control is selected and disables the other three. The static
 * levels outlive any one page instance, and -1 means no level has been chosen yet.
 */
package com.quaritec.uInfinity.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.quaritec.uInfinity.CommonActivity;
import com.quaritec.uInfinity.ManualMassageSettingsActivity;
import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.listener.AdjustmentControlChangedListener;
import com.quaritec.uInfinity.listener.MassageProgramSetCmdListener;
import com.quaritec.uInfinity.util.AppSettings;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;

/**
 * This page is the first page in Manual/Air mode; Air with Upper Arms, Lower Arms, Thighs and Seat choices are on this page
 *
 */
public class ManualMassageSettingsAirFirstPage extends LinearLayout
{
	/**
	 * View ids given to the four controls by setId; setPendingBtCommand, setSelectedBtn and
	 * setUpBtnAvailability compare selectedOption against them, so they must stay distinct.
	 */
	private static final int CONTROL_UPPER_ARMS_ID = 1;
	private static final int CONTROL_LOWER_ARMS_ID = 2;
	private static final int CONTROL_THIGHS_ID = 3;
	private static final int CONTROL_SEAT_ID = 4;
	
	/**
	 * Levels are indexes into the CMD_*_ARRAY tables, where 2 picks the ON command and 3 the OFF
	 * command for every area.
	 */
	public static final int CHOICE_UPPER_ARMS_ON = 2;
	public static final int CHOICE_UPPER_ARMS_OFF = 3;
	public static final int CHOICE_LOWER_ARMS_ON = 2;
	public static final int CHOICE_LOWER_ARMS_OFF = 3;	
	public static final int CHOICE_THIGH_ON = 2;
	public static final int CHOICE_THIGH_OFF = 3;
	public static final int CHOICE_SEAT_ON = 2;
	public static final int CHOICE_SEAT_OFF = 3;
	private Context mContext;
	private AdjustmentTextControl mUpperArmsControl;
	private AdjustmentTextControl mLowerArmsControl;
	private AdjustmentTextControl mThighsControl;
	private AdjustmentTextControl mSeatControl;
	
	/**
	 * Every area starts at its OFF level when no static level has been set.
	 */
	public static final int DEFAULT_LEVEL_UPPER_ARMS = CHOICE_UPPER_ARMS_OFF;
	public static final int DEFAULT_LEVEL_LOWER_ARMS = CHOICE_LOWER_ARMS_OFF;
	public static final int DEFAULT_LEVEL_THIGH = CHOICE_THIGH_OFF;
	public static final int DEFAULT_LEVEL_SEAT = CHOICE_SEAT_OFF;
	
	/**
	 * Last command built from a selection or from setBodyType; it stays set until
	 * writeAndClearPendingBtCmd sends it and sets it back to null.
	 */
	private uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND mPendingBtCmd = null;
	/**
	 * Starts at 0, which matches no control id, so the first setSelectedBtn call always takes the
	 * branch that changes the highlight.
	 */
	private int mCurrentControlId;
	private MassageProgramSetCmdListener mMassageProgramSetCmdListener;
	/**
	 * When true, writeAndClearPendingBtCmd sends nothing and setBodyType builds no pending
	 * command.
	 */
	private boolean mIsPresetMode;
	private int mMassageProgramIndex;
	private ManualMassageSettingsActivity.SettingsBodyType mSettingsBodyType;
	/**
	 * Indexed by level: 0 and 1 map to NONE, 2 to the ON command and 3 to the OFF command; for
	 * example, level 3 for upper arms yields MANUAL_SHOULDER_AIR_OFF.
	 */
	public static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[] CMD_UPPER_ARMS_ARRAY = {
		uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.NONE,
		uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.NONE,
		uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_SHOULDER_AIR_ON,
		uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_SHOULDER_AIR_OFF
	};

    public static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[] CMD_LOWER_ARMS_ARRAY = {
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.NONE,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.NONE,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_ARM_AIR_ON,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_ARM_AIR_OFF
    };

    public static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[] CMD_THIGHS_ARRAY = {
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.NONE,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.NONE,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.THIGHS_AIR_ON,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.THIGHS_AIR_OFF
    };

    public static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[] CMD_SEAT_ARRAY = {
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.NONE,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.NONE,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_SEAT_AIR_ON,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_SEAT_AIR_OFF
    };

	/**
	 * Shared by all instances so a rebuilt page shows the last chosen levels; -1 means unset, and
	 * setPendingBtCommand and clearSettings overwrite them.
	 */
	public static int sCurrentManualUpperArmsLevel = -1;
    public static int sCurrentManualLowerArmsLevel = -1;
    public static int sCurrentManualThighsLevel = -1;
    public static int sCurrentManualSeatLevel = -1;
	
	public ManualMassageSettingsAirFirstPage(Context context) {
        this(context, null);
    }
	
	public ManualMassageSettingsAirFirstPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }
	
	/**
	 * Ids must be assigned before setSelectedBtn runs, because selection and the listener both
	 * rely on the control ids; levels are restored last.
	 */
	private void initView() {
		setOrientation(LinearLayout.VERTICAL);
		
	    // Attaching the inflated layout to this view is what lets the findViewById calls below
	    // find the four controls.
	    LayoutInflater.from(mContext).inflate(R.layout.view_manual_massage_settings_air_first, this, true);
	    
	    mUpperArmsControl = (AdjustmentTextControl) findViewById(R.id.air_page_control_upper_arms);
	    mLowerArmsControl = (AdjustmentTextControl) findViewById(R.id.air_page_control_lower_arms);
	    mThighsControl = (AdjustmentTextControl) findViewById(R.id.air_page_control_thighs);
	    mSeatControl = (AdjustmentTextControl) findViewById(R.id.air_page_control_seat);
	    
	    mUpperArmsControl.setBtnText(R.string.adjustment_upper_arms);
	    mLowerArmsControl.setBtnText(R.string.adjustment_lower_arms);
	    mThighsControl.setBtnText(R.string.adjustment_thighs);
	    mSeatControl.setBtnText(R.string.adjustment_seat);
	    mUpperArmsControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
	    mLowerArmsControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
	    mThighsControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
	    mSeatControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
	    
	    mUpperArmsControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_AIR);
	    mLowerArmsControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_AIR);
	    mThighsControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_AIR);
	    mSeatControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_AIR);
	    
	    mUpperArmsControl.setChoices(new String[] { getResources().getString(R.string.adjustment_level_on), getResources().getString(R.string.adjustment_level_off) });
	    mLowerArmsControl.setChoices(new String[] { getResources().getString(R.string.adjustment_level_on), getResources().getString(R.string.adjustment_level_off) });
	    mThighsControl.setChoices(new String[] { getResources().getString(R.string.adjustment_level_on), getResources().getString(R.string.adjustment_level_off) });
	    mSeatControl.setChoices(new String[] { getResources().getString(R.string.adjustment_level_on), getResources().getString(R.string.adjustment_level_off) });
	    
	    mUpperArmsControl.setId(CONTROL_UPPER_ARMS_ID);
	    mLowerArmsControl.setId(CONTROL_LOWER_ARMS_ID);
	    mThighsControl.setId(CONTROL_THIGHS_ID);
	    mSeatControl.setId(CONTROL_SEAT_ID);
	    
	    // Because mCurrentControlId is still 0, this only highlights upper arms and cannot write a
	    // command.
	    setSelectedBtn(CONTROL_UPPER_ARMS_ID);
	    
	    initControlsValue();
	}

    /**
     * Shows the stored level for each area, or the OFF default when it is -1; for example,
     * sCurrentManualSeatLevel == -1 gives DEFAULT_LEVEL_SEAT, which is 3.
     */
    private void initControlsValue() {
        mUpperArmsControl.setSelectedLevel(sCurrentManualUpperArmsLevel == -1 ? DEFAULT_LEVEL_UPPER_ARMS : sCurrentManualUpperArmsLevel);
        mLowerArmsControl.setSelectedLevel(sCurrentManualLowerArmsLevel == -1 ? DEFAULT_LEVEL_LOWER_ARMS : sCurrentManualLowerArmsLevel);
        mThighsControl.setSelectedLevel(sCurrentManualThighsLevel == -1 ? DEFAULT_LEVEL_THIGH : sCurrentManualThighsLevel);
        mSeatControl.setSelectedLevel(sCurrentManualSeatLevel == -1 ? DEFAULT_LEVEL_SEAT : sCurrentManualSeatLevel);
    }

    /**
     * selectedOption is compared against the control ids and selectedLevel is used as an index
     * into the command tables.
     */
    private AdjustmentControlChangedListener mAdjustmentControlChangedListener = new AdjustmentControlChangedListener() {
		
		@Override
		public void onSelect(int selectedOption, int selectedLevel) {
			// request manual program setting
			setPendingBtCommand(selectedOption, selectedLevel);
			// Runs after the pending command is built, so choosing the already selected control
			// sends the command just computed in the same call.
			setSelectedBtn(selectedOption);
	        // Forces the selection back to the body type's control; if that control is now
	        // current, setSelectedBtn tries the write again, which does nothing once the pending
	        // command has been cleared.
	        setUpBtnAvailability();
		}
	};
	
	/**
	 * selectedLevel must lie between 0 and 3, or the table lookup throws
	 * ArrayIndexOutOfBoundsException; an option that matches no id leaves every field unchanged.
	 */
	private void setPendingBtCommand(int selectedOption, int selectedLevel) {
		
		if (selectedOption == CONTROL_UPPER_ARMS_ID) {
			mPendingBtCmd = CMD_UPPER_ARMS_ARRAY[selectedLevel];
            sCurrentManualUpperArmsLevel = selectedLevel;
            // Stores the level under the area's MassageSettings ordinal, the same key that
            // clearSettings resets.
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_UPPER_ARM.ordinal(), selectedLevel);
            // With a manual program active the command goes to the init slot for this area;
            // otherwise it is recorded as a changed command.
            if (CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_UPPER_ARMS, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_UPPER_ARMS, mPendingBtCmd);
            }
		} else if (selectedOption == CONTROL_LOWER_ARMS_ID) {
			mPendingBtCmd = CMD_LOWER_ARMS_ARRAY[selectedLevel];
            sCurrentManualLowerArmsLevel = selectedLevel;
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_LOWER_ARM.ordinal(), selectedLevel);
            if (CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_LOWER_ARMS, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_LOWER_ARMS, mPendingBtCmd);
            }
		} else if (selectedOption == CONTROL_THIGHS_ID) {
			mPendingBtCmd = CMD_THIGHS_ARRAY[selectedLevel];
            sCurrentManualThighsLevel = selectedLevel;
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_THIGH.ordinal(), selectedLevel);
            if (CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_THIGHS, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_THIGHS, mPendingBtCmd);
            }
		} else if (selectedOption == CONTROL_SEAT_ID) {
			mPendingBtCmd = CMD_SEAT_ARRAY[selectedLevel];
            sCurrentManualSeatLevel = selectedLevel;
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_SEAT.ordinal(), selectedLevel);
            if (CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_SEAT, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_SEAT, mPendingBtCmd);
            }
		}
	}
	
	/**
	 * If any of the three conditions fails, the command stays pending and can still be sent by a
	 * later reselect.
	 */
	private void writeAndClearPendingBtCmd() {
		if (mMassageProgramSetCmdListener != null && mPendingBtCmd != null && !mIsPresetMode) {
			mMassageProgramSetCmdListener.requestWriteBtCmd(mPendingBtCmd);
			mPendingBtCmd = null;
		}
	}
	
	/**
	 * Choosing the current control sends the pending command; choosing a different one only moves
	 * the highlight, so sending needs a second selection of the same control.
	 */
	private void setSelectedBtn(int selectedOption) {
		if (mCurrentControlId == selectedOption) {
			// already selected
			// write the pending bt cmd
			writeAndClearPendingBtCmd();
		} else {
			// the selection changed
			// record the selected option
			mCurrentControlId = selectedOption;
			// All highlights are cleared first, so an id that matches no case leaves no control
			// highlighted.
			mUpperArmsControl.setBtnIsSelected(false);
			mLowerArmsControl.setBtnIsSelected(false);
			mThighsControl.setBtnIsSelected(false);
			mSeatControl.setBtnIsSelected(false);
			switch (selectedOption) {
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
			}			
		}
		
	}
	
	public void setMassageProgramSetCmdListener(MassageProgramSetCmdListener listener) {
		mMassageProgramSetCmdListener = listener;
	}
	
	public void setMassageProgramIndex(int index) {
		mMassageProgramIndex = index;		
	}
	
	/**
	 * The Boolean is unboxed on assignment, so passing null throws NullPointerException.
	 */
	public void setIsPresetMode(Boolean isPresetMode) {
		mIsPresetMode = isPresetMode;
	}
	
	/**
	 * bodyType must not be null, because the switches on it here and in setUpBtnAvailability would
	 * throw. Outside preset mode, the matching static level must already hold an index from 0 to
	 * 3, since -1 would fail the table lookup.
	 */
	public void setBodyType(ManualMassageSettingsActivity.SettingsBodyType bodyType) {
		mSettingsBodyType = bodyType;
		setUpBtnAvailability();
		
		if (!mIsPresetMode) {
			switch (mSettingsBodyType) {
				case UPPER_ARMS:
					mPendingBtCmd = CMD_UPPER_ARMS_ARRAY[sCurrentManualUpperArmsLevel];
					break;
				case LOWER_ARMS:
					mPendingBtCmd = CMD_LOWER_ARMS_ARRAY[sCurrentManualLowerArmsLevel];
					break;
				case BUTT:
					mPendingBtCmd = CMD_SEAT_ARRAY[sCurrentManualSeatLevel];
					break;
				case THIGH:
					mPendingBtCmd = CMD_THIGHS_ARRAY[sCurrentManualThighsLevel];
					break;
			}
			
			// The result of this call is not used.
			CommonActivity.getIsManualProgramActive();
			
		}
				
	}
	
	/**
	 * Selects the control for the current body type and disables the other three, but never
	 * enables the selected one; if it was disabled earlier, it stays disabled until
	 * isDisableAllControl(false).
	 */
	private void setUpBtnAvailability() {
		switch (mSettingsBodyType) {
		case UPPER_ARMS:
			setSelectedBtn(CONTROL_UPPER_ARMS_ID);
			mLowerArmsControl.setBtnEnabled(false);
			mThighsControl.setBtnEnabled(false);
			mSeatControl.setBtnEnabled(false);
			break;
		case LOWER_ARMS:
			setSelectedBtn(CONTROL_LOWER_ARMS_ID);
			mUpperArmsControl.setBtnEnabled(false);
			mThighsControl.setBtnEnabled(false);
			mSeatControl.setBtnEnabled(false);
			break;
		case BUTT:
			setSelectedBtn(CONTROL_SEAT_ID);
			mUpperArmsControl.setBtnEnabled(false);
			mLowerArmsControl.setBtnEnabled(false);
			mThighsControl.setBtnEnabled(false);
			break;
		case THIGH:
			setSelectedBtn(CONTROL_THIGHS_ID);
			mUpperArmsControl.setBtnEnabled(false);
			mLowerArmsControl.setBtnEnabled(false);
			mSeatControl.setBtnEnabled(false);
			break;
		}
	}
	
	/**
	 * Passing false enables all four controls and then lets setUpBtnAvailability disable the three
	 * outside the body type, so it needs setBodyType to have run first. Passing true disables all
	 * four and leaves the selection as it is.
	 */
	public void isDisableAllControl(boolean isDisable) {
		
		mUpperArmsControl.setBtnEnabled(!isDisable);
		mLowerArmsControl.setBtnEnabled(!isDisable);
		mThighsControl.setBtnEnabled(!isDisable);
		mSeatControl.setBtnEnabled(!isDisable);
		
		if (!isDisable) {
			// show bodyType positions selection after user clean massage
			setUpBtnAvailability();
		}
		
	}

    /**
     * Resets the preferences for all four areas to their OFF defaults, whether or not a page
     * instance exists.
     */
    public static void clearSettings() {

        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_UPPER_ARM.ordinal(), DEFAULT_LEVEL_UPPER_ARMS);
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_LOWER_ARM.ordinal(), DEFAULT_LEVEL_LOWER_ARMS);
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_THIGH.ordinal(), DEFAULT_LEVEL_THIGH);
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_SEAT.ordinal(), DEFAULT_LEVEL_SEAT);

        // Reads the levels back from the preferences, so the static fields hold whatever
        // AppSettings stored rather than the constants directly.
        sCurrentManualUpperArmsLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_UPPER_ARM.ordinal());
        sCurrentManualLowerArmsLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_LOWER_ARM.ordinal());
        sCurrentManualThighsLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_THIGH.ordinal());
        sCurrentManualSeatLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_SEAT.ordinal());
    }
    
}
