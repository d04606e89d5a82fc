/*
 * Shows five air-strength controls (head, upper arms, lower arms, thighs, seat), each with two
 * levels, and turns a picked level into a device command. A selection flows from the shared
 * listener into setPendingBtCommand. That method maps the level through the control's command
 * array. It stores the level in static fields shared with the manual settings pages, saves it
 * under two preference keys, and registers the command as an init or changed command depending on
 * whether a program is running. The command is only held in mPendingBtCmd, and setSelectedBtn
 * writes it out only when the touched control was already the selected one. The static levels
 * outlive each page instance and seed the controls when a new page is built.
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
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.AppSettings;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;

/**
 * Moving the highlight to another control does not send anything. In that case the pending command
 * stays until the next selection overwrites it.
 */
public class StrengthAdjustmentAirPageLuxe extends LinearLayout {
	/**
	 * These ids are given to the child controls in initView. They are the values that the branches
	 * of setPendingBtCommand and setSelectedBtn compare against controlId.
	 */
	private static final int CONTROL_HEAD_ID = 1;
	private static final int CONTROL_UPPER_ARMS_ID = 2;
	private static final int CONTROL_LOWER_ARMS_ID = 3;
	private static final int CONTROL_THIGHS_ID = 4;
	private static final int CONTROL_SEAT_ID = 5;

	/**
	 * Each command array is indexed by the selected level: index 0 is NONE and indexes 1 and 2 are
	 * the two strengths. Any level outside 0 to 2 throws ArrayIndexOutOfBoundsException in
	 * setPendingBtCommand.
	 */
	public static final UINFINITY_OPERATION_COMMAND[] CMD_HEAD_ARRAY = {
		UINFINITY_OPERATION_COMMAND.NONE,
		UINFINITY_OPERATION_COMMAND.HEAD_STRENGTH_LOW,
		UINFINITY_OPERATION_COMMAND.HEAD_STRENGTH_HIGH,
	};

	public static final UINFINITY_OPERATION_COMMAND[] CMD_UPPER_ARMS_ARRAY = {
		UINFINITY_OPERATION_COMMAND.NONE,
		UINFINITY_OPERATION_COMMAND.SHOULDER_AIR_INTENSITY_1,
		UINFINITY_OPERATION_COMMAND.SHOULDER_AIR_INTENSITY_2,
	};

	public static final UINFINITY_OPERATION_COMMAND[] CMD_LOWER_ARMS_ARRAY = {
		UINFINITY_OPERATION_COMMAND.NONE,
		UINFINITY_OPERATION_COMMAND.ARM_PALM_AIR_INTENSITY_1,
		UINFINITY_OPERATION_COMMAND.ARM_PALM_AIR_INTENSITY_2,
	};

	public static final UINFINITY_OPERATION_COMMAND[] CMD_THIGHS_ARRAY = {
		UINFINITY_OPERATION_COMMAND.NONE,
		UINFINITY_OPERATION_COMMAND.THIGHS_AIR_STRENGTH_MIDDLE,
		UINFINITY_OPERATION_COMMAND.THIGHS_AIR_STRENGTH_STRONG,
	};

	public static final UINFINITY_OPERATION_COMMAND[] CMD_SEAT_ARRAY = {
		UINFINITY_OPERATION_COMMAND.NONE,
		UINFINITY_OPERATION_COMMAND.SEAT_THIGH_AIR_INTENSITY_1,
		UINFINITY_OPERATION_COMMAND.SEAT_THIGH_AIR_INTENSITY_2,
	};

	/**
	 * These are the fallback levels used by initView when the matching static level is still null.
	 */
	public static final AdjustmentImageControl.ImageLevel DEFAULT_LEVEL_HEAD = AdjustmentImageControl.ImageLevel.MID;
	public static final AdjustmentImageControl.ImageLevel DEFAULT_LEVEL_UPPER_ARMS = AdjustmentImageControl.ImageLevel.MID;
	public static final AdjustmentImageControl.ImageLevel DEFAULT_LEVEL_LOWER_ARMS = AdjustmentImageControl.ImageLevel.MID;
	public static final AdjustmentImageControl.ImageLevel DEFAULT_LEVEL_THIGHS = AdjustmentImageControl.ImageLevel.MID;
	public static final AdjustmentImageControl.ImageLevel DEFAULT_LEVEL_SEAT = AdjustmentImageControl.ImageLevel.MID;

    /**
     * The static levels are null until setPendingBtCommand or clearSettings assigns them. They are
     * shared by every instance, so a new page shows the last chosen levels.
     */
    public static AdjustmentImageControl.ImageLevel sCurrentHeadLevel = null;
    public static AdjustmentImageControl.ImageLevel sCurrentUpperArmsLevel = null;
	public static AdjustmentImageControl.ImageLevel sCurrentLowerArmsLevel = null;
	public static AdjustmentImageControl.ImageLevel sCurrentThighsLevel = null;
	public static AdjustmentImageControl.ImageLevel sCurrentSeatLevel = null;
    
	private Context mContext;
	
	/**
	 * This starts at 0, which matches no control id, so the first setSelectedBtn call in initView
	 * always takes the highlight path and never writes a command.
	 */
	private int mCurrentControlId;
	
	private AdjustmentImageControl mHeadControl; //머리
	private AdjustmentImageControl mUpperArmsControl;
	private AdjustmentImageControl mLowerArmsControl;
	private AdjustmentImageControl mThighsControl;
	private AdjustmentImageControl mSeatControl;
	private MassageProgramSetCmdListener mMassageProgramSetCmdListener;
	private int mMassageProgramIndex;

	/**
	 * This holds the command built by the most recent selection until writeAndClearPendingBtCmd
	 * sends it. A later selection replaces it without sending.
	 */
	private UINFINITY_OPERATION_COMMAND mPendingBtCmd = null;

	/**
	 * When false, the head control is disabled and the upper arms control is selected first.
	 * isDisableAllControls also keeps the head button off while this is false.
	 */
	private boolean mHeadEnabled = true;
	
	/**
	 * The pending command is stored before setSelectedBtn runs, because setSelectedBtn may write
	 * it immediately. If the order were reversed, a repeated tap would send the previous
	 * selection's command.
	 */
	private AdjustmentControlChangedListener mAdjustmentControlChangedListener = new AdjustmentControlChangedListener() {
		@Override
		public void onSelect(int controlId, int level) {
			setPendingBtCommand(controlId, level);
			setSelectedBtn(controlId);
		}
	};
	
    /**
     * Takes the head flag before initView runs, since initView reads it to pick the first selected
     * control.
     */
    public StrengthAdjustmentAirPageLuxe(Context context, AttributeSet attrs, boolean isHeadEnabled) {
        super(context, attrs);
        mContext = context;
        mHeadEnabled = isHeadEnabled;
		initView();
    }

    /**
     * Delegates with null attributes for creation from code. The log runs after initView has
     * finished.
     */
    public StrengthAdjustmentAirPageLuxe(Context context, boolean isHeadEnabled) {
		this(context, null, isHeadEnabled);
		AppLog.d("hat ready check:"+isHeadEnabled);
    }

    private void initView() {
        LayoutInflater.from(mContext).inflate(
                R.layout.view_strength_adjustment_air_luxe, this, true);
        
        mHeadControl = (AdjustmentImageControl)findViewById(R.id.strength_adjustment_page_control_head);
        mUpperArmsControl = (AdjustmentImageControl)findViewById(R.id.strength_adjustment_page_control_upper_arms);
        mLowerArmsControl = (AdjustmentImageControl)findViewById(R.id.strength_adjustment_page_control_lower_arms);
        mThighsControl = (AdjustmentImageControl)findViewById(R.id.strength_adjustment_page_control_thighs);
        mSeatControl = (AdjustmentImageControl)findViewById(R.id.strength_adjustment_page_control_seat);
        
        mHeadControl.setBtnText(R.string.adjustment_head);
        mUpperArmsControl.setBtnText(R.string.adjustment_upper_arms);
        mLowerArmsControl.setBtnText(R.string.adjustment_lower_arms);
        mThighsControl.setBtnText(R.string.adjustment_thighs);
        mSeatControl.setBtnText(R.string.adjustment_seat);
        
        mHeadControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mUpperArmsControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mLowerArmsControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mThighsControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mSeatControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        
        // Two levels per control, matching the two non-NONE entries in each command array.
        mHeadControl.setNumOfLevel(2);
        mUpperArmsControl.setNumOfLevel(2);
        mLowerArmsControl.setNumOfLevel(2);
        mThighsControl.setNumOfLevel(2);
        mSeatControl.setNumOfLevel(2);
        
        mHeadControl.setId(CONTROL_HEAD_ID);
        mUpperArmsControl.setId(CONTROL_UPPER_ARMS_ID);
        mLowerArmsControl.setId(CONTROL_LOWER_ARMS_ID);
        mThighsControl.setId(CONTROL_THIGHS_ID);
        mSeatControl.setId(CONTROL_SEAT_ID);
        
		// No listener is set yet, so the selection made here only changes the highlight.
		if(mHeadEnabled){
			mHeadControl.setBtnEnabled(true);
			setSelectedBtn(CONTROL_HEAD_ID);
		}else{
			AppLog.d("hat ready check: select upper arms");
			mHeadControl.setBtnEnabled(false);
			setSelectedBtn(CONTROL_UPPER_ARMS_ID);
		}

		// Example: if sCurrentHeadLevel was never assigned in this process, the head shows
		// DEFAULT_LEVEL_HEAD, which is MID.
		mHeadControl.setImageLevel(sCurrentHeadLevel == null ? DEFAULT_LEVEL_HEAD : sCurrentHeadLevel);
		mUpperArmsControl.setImageLevel(sCurrentUpperArmsLevel == null ? DEFAULT_LEVEL_UPPER_ARMS : sCurrentUpperArmsLevel);
		mLowerArmsControl.setImageLevel(sCurrentLowerArmsLevel == null ? DEFAULT_LEVEL_LOWER_ARMS : sCurrentLowerArmsLevel);
		mThighsControl.setImageLevel(sCurrentThighsLevel == null ? DEFAULT_LEVEL_THIGHS : sCurrentThighsLevel);
		mSeatControl.setImageLevel(sCurrentSeatLevel == null ? DEFAULT_LEVEL_SEAT : sCurrentSeatLevel);
    }

    /**
     * Example: selecting level 2 on thighs sets mPendingBtCmd to THIGHS_AIR_STRENGTH_STRONG. It
     * also saves 2 under both AIR_SECOND_THIGH and AUTO_STRENGTH_AIR_THIGH and registers the
     * command under THIGHS_STRENGTH. A controlId matching none of the five ids changes nothing.
     */
    private void setPendingBtCommand(int controlId, int selectedLevel) {
        if (controlId == CONTROL_HEAD_ID) {			
			mPendingBtCmd = CMD_HEAD_ARRAY[selectedLevel];
			// This updates this page's static level and the manual settings page's static level in
			// one chained assignment, so both pages show the same level.
			ManualMassageSettingsAirSecondPageLuxe.sCurrentManualHeadLevel = sCurrentHeadLevel = AdjustmentImageControl.getImageLevelFromOrdinal(selectedLevel);
			AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_HEAD.ordinal(), selectedLevel);
			AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_HEAD.ordinal(), selectedLevel);
			// While a program is active the command is registered through setInitCmd; otherwise it
			// goes through setChangedCmd. Both calls use the same command type for the body part.
			if (CommonActivity.getIsAnyProgramActive()) {
				uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.HEAD_STRENGTH, mPendingBtCmd);
			} else  {
				uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.HEAD_STRENGTH, mPendingBtCmd);
			}
        } else if (controlId == CONTROL_UPPER_ARMS_ID) {		
			mPendingBtCmd = CMD_UPPER_ARMS_ARRAY[selectedLevel];
			ManualMassageSettingsAirSecondPage.sCurrentManualUpperArmsLevel = sCurrentUpperArmsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(selectedLevel);
			AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_UPPER_ARM.ordinal(), selectedLevel);
			AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_UPPER_ARM.ordinal(), selectedLevel);
			if (CommonActivity.getIsAnyProgramActive()) {
				uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.UPPER_ARMS_STRENGTH, mPendingBtCmd);
			} else  {
				uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.UPPER_ARMS_STRENGTH, mPendingBtCmd);
			}
        } else if (controlId == CONTROL_LOWER_ARMS_ID) {
			mPendingBtCmd = CMD_LOWER_ARMS_ARRAY[selectedLevel];
			ManualMassageSettingsAirSecondPage.sCurrentManualLowerArmsLevel = sCurrentLowerArmsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(selectedLevel);
			AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_LOWER_ARM.ordinal(), selectedLevel);
			AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_LOWER_ARM.ordinal(), selectedLevel);
			if (CommonActivity.getIsAnyProgramActive()) {
				uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.LOWER_ARMS_STRENGTH, mPendingBtCmd);
			} else  {
				uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.LOWER_ARMS_STRENGTH, mPendingBtCmd);
			}
        } else if (controlId == CONTROL_THIGHS_ID) {		
			mPendingBtCmd = CMD_THIGHS_ARRAY[selectedLevel];
			ManualMassageSettingsAirSecondPage.sCurrentManualThighsLevel = sCurrentThighsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(selectedLevel);
			AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_THIGH.ordinal(), selectedLevel);
			AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_THIGH.ordinal(), selectedLevel);
			if (CommonActivity.getIsAnyProgramActive()) {
				uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.THIGHS_STRENGTH, mPendingBtCmd);
			} else  {
				uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.THIGHS_STRENGTH, mPendingBtCmd);
			}
        } else if (controlId == CONTROL_SEAT_ID) {
			mPendingBtCmd = CMD_SEAT_ARRAY[selectedLevel];
			ManualMassageSettingsAirSecondPage.sCurrentManualSeatLevel = sCurrentSeatLevel = AdjustmentImageControl.getImageLevelFromOrdinal(selectedLevel);
			AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_SEAT.ordinal(), selectedLevel);
			AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_SEAT.ordinal(), selectedLevel);
			if (CommonActivity.getIsAnyProgramActive()) {
				uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.SEAT_STRENGTH, mPendingBtCmd);
			} else  {
				uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.SEAT_STRENGTH, mPendingBtCmd);
			}
        }
	}
	
	/**
	 * This does nothing when no listener is set. In that case the pending command is kept rather
	 * than dropped, so a later call with a listener can still send it.
	 */
	private void writeAndClearPendingBtCmd() {
		if (mMassageProgramSetCmdListener != null) {
			if (mPendingBtCmd != null) {
				mMassageProgramSetCmdListener.requestWriteBtCmd(mPendingBtCmd);
				mPendingBtCmd = null;
			}
		}		
	}
	
	/**
	 * A second selection of the control that is already highlighted is what sends the pending
	 * command.
	 */
	private void setSelectedBtn(int controlId) {  
		AppLog.d("setSelectedBtn:"+controlId);
        if (mCurrentControlId == controlId) {
			writeAndClearPendingBtCmd();
            return; // Already selected
        }
        mCurrentControlId = controlId;



        // With the head feature off, the head view is disabled instead of being unselected, so it
        // never shows as selected here.
        if(mHeadEnabled){
			mHeadControl.setBtnIsSelected(false);
		}else {
			mHeadControl.setEnabled(false);
		}
        // Every button is cleared first, so exactly one control is left highlighted by the switch
        // below when the id is known.
        mUpperArmsControl.setBtnIsSelected(false);
        mLowerArmsControl.setBtnIsSelected(false);
        mThighsControl.setBtnIsSelected(false);
        mSeatControl.setBtnIsSelected(false);
        
        
        switch (controlId) {
        case CONTROL_HEAD_ID:
            mHeadControl.setBtnIsSelected(true);
            break;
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
    

   
    public void setMassageProgramSetCmdListener(
    		MassageProgramSetCmdListener massageProgramSetCmdListener) {
    	mMassageProgramSetCmdListener = massageProgramSetCmdListener;
    }
    

	public void setMassageProgramIndex(int massageProgramIndex) {
    	mMassageProgramIndex = massageProgramIndex;
	}
    
	/**
	 * The head button is enabled only when the head feature is on and controls are not being
	 * disabled. The other four follow the disable flag directly.
	 */
	public void isDisableAllControls(boolean disable) {
		if(mHeadEnabled&&!disable) {
			mHeadControl.setBtnEnabled(true);
		}else{
			mHeadControl.setBtnEnabled(false);
		}
		mUpperArmsControl.setBtnEnabled(!disable);
		mLowerArmsControl.setBtnEnabled(!disable);
		mThighsControl.setBtnEnabled(!disable);
		mSeatControl.setBtnEnabled(!disable);
	}

	/**
	 * This also updates mHeadEnabled, which changes how later isDisableAllControls and
	 * setSelectedBtn calls treat the head.
	 */
	public void isDisableHeadControls(boolean disable) {
		mHeadEnabled = !disable;
		mHeadControl.setBtnEnabled(!disable);
	}

	/**
	 * Reloads the static levels from the saved AUTO_STRENGTH values, which setPendingBtCommand
	 * writes alongside the AIR_SECOND values. Only controls built after this call pick up the
	 * reloaded levels, because existing controls are not redrawn here.
	 */
	public static void clearSettings() {
		sCurrentHeadLevel = AdjustmentImageControl.getImageLevelFromOrdinal(AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_HEAD.ordinal()));
		sCurrentUpperArmsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_UPPER_ARM.ordinal()));
		sCurrentLowerArmsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_LOWER_ARM.ordinal()));
		sCurrentThighsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_THIGH.ordinal()));
		sCurrentSeatLevel = AdjustmentImageControl.getImageLevelFromOrdinal(AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_SEAT.ordinal()));
	}

	
}
