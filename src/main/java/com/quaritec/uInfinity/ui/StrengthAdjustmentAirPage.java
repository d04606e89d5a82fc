/*
 * Lets the user pick an air-pressure strength for four zones, upper arms, lower arms, thighs and
 * seat, each through an AdjustmentImageControl. Choosing a level maps it to a chair command,
 * remembers the level in static fields shared with ManualMassageSettingsAirSecondPage, saves it to
 * AppSettings and registers the command with uInfinityProgramConstants. The command is sent
 * through the MassageProgramSetCmdListener only when the control that is already selected reports
 * a selection again. The static levels outlive any page instance, so a new page restores the last
 * choices, and clearSettings reloads them from the saved auto-program values.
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
import com.quaritec.uInfinity.ui.AdjustmentImageControl.ImageLevel;
import com.quaritec.uInfinity.util.AppSettings;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;

public class StrengthAdjustmentAirPage extends LinearLayout {
    private Context mContext;

    private AdjustmentImageControl mUpperArmsControl, mLowerArmsControl, mThighsControl, mSeatControl;
    /**
     * These ids replace the controls' layout ids in initView; setPendingBtCommand and
     * setSelectedBtn compare the id from onSelect against them.
     */
    private static final int CONTROL_UPPER_ARMS_ID=1;
    private static final int CONTROL_LOWER_ARMS_ID=2;
    private static final int CONTROL_THIGHS_ID=3;
    private static final int CONTROL_SEAT_ID=4;

    /**
     * Indexed by the level from onSelect: 0 maps to NONE and 1 and 2 to the two intensities, so a
     * level outside 0 to 2 throws ArrayIndexOutOfBoundsException. The other three command arrays
     * follow the same layout.
     */
    public static final UINFINITY_OPERATION_COMMAND[] CMD_UPPER_ARMS_ARRAY = {
            UINFINITY_OPERATION_COMMAND.NONE, UINFINITY_OPERATION_COMMAND.SHOULDER_AIR_INTENSITY_1, UINFINITY_OPERATION_COMMAND.SHOULDER_AIR_INTENSITY_2,
    };

    public static final UINFINITY_OPERATION_COMMAND[] CMD_LOWER_ARMS_ARRAY = {
            UINFINITY_OPERATION_COMMAND.NONE, UINFINITY_OPERATION_COMMAND.ARM_PALM_AIR_INTENSITY_1, UINFINITY_OPERATION_COMMAND.ARM_PALM_AIR_INTENSITY_2,
    };

    public static final UINFINITY_OPERATION_COMMAND[] CMD_THIGHS_ARRAY = {
            UINFINITY_OPERATION_COMMAND.NONE, UINFINITY_OPERATION_COMMAND.THIGHS_AIR_STRENGTH_MIDDLE,UINFINITY_OPERATION_COMMAND.THIGHS_AIR_STRENGTH_STRONG,
    };


    private int mMassageProgramIndex;
    public static final UINFINITY_OPERATION_COMMAND[] CMD_SEAT_ARRAY = {
            UINFINITY_OPERATION_COMMAND.NONE, UINFINITY_OPERATION_COMMAND.SEAT_THIGH_AIR_INTENSITY_1, UINFINITY_OPERATION_COMMAND.SEAT_THIGH_AIR_INTENSITY_2,
    };

    /**
     * Fallbacks used by initView while the matching static level is still null.
     */
    public static final ImageLevel DEFAULT_LEVEL_UPPER_ARMS = ImageLevel.MID;
    public static final ImageLevel DEFAULT_LEVEL_LOWER_ARMS = ImageLevel.MID;
    public static final ImageLevel DEFAULT_LEVEL_THIGHS = ImageLevel.MID;
    public static final ImageLevel DEFAULT_LEVEL_SEAT = ImageLevel.MID;

    /**
     * Null until a level is chosen or clearSettings runs; being static, they carry the last chosen
     * levels over to the next page that is built.
     */
    public static ImageLevel sCurrentUpperArmsLevel = null;
    public static ImageLevel sCurrentLowerArmsLevel = null;
    public static ImageLevel sCurrentThighsLevel = null;
    public static ImageLevel sCurrentSeatLevel = null;

    public StrengthAdjustmentAirPage(Context context) {
        this(context, null);
    }
    /**
     * Command worked out by the last onSelect and not yet written; writeAndClearPendingBtCmd sets
     * it back to null once the listener has it.
     */
    private UINFINITY_OPERATION_COMMAND mPendingBtCmd = null;
    /**
     * Id of the highlighted control; it starts at 0, which matches no control, so the first
     * setSelectedBtn always takes the highlighting path.
     */
    private int mCurrentControlId;

    public StrengthAdjustmentAirPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    /**
     * mAdjustmentControlChangedListener is declared below this method, but as a field initializer
     * it is already set when the constructor calls initView. No command can be written during
     * construction, because mMassageProgramSetCmdListener cannot be set before the constructor
     * returns.
     */
    private void initView(){
        LayoutInflater.from(mContext).inflate(R.layout.view_strength_adjustment_air, this, true);

        mUpperArmsControl = (AdjustmentImageControl)findViewById(R.id.strength_adjustment_page_control_upper_arms);
        mLowerArmsControl = (AdjustmentImageControl)findViewById(R.id.strength_adjustment_page_control_lower_arms);
        mThighsControl = (AdjustmentImageControl)findViewById(R.id.strength_adjustment_page_control_thighs);
        mSeatControl = (AdjustmentImageControl)findViewById(R.id.strength_adjustment_page_control_seat);

        mUpperArmsControl.setBtnText(R.string.adjustment_upper_arms);
        mLowerArmsControl.setBtnText(R.string.adjustment_lower_arms);
        mThighsControl.setBtnText(R.string.adjustment_thighs);
        mSeatControl.setBtnText(R.string.adjustment_seat);

        mUpperArmsControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mLowerArmsControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mThighsControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mSeatControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);

        // Each control gets two levels, while each command array holds three entries with NONE at
        // index 0.
        mUpperArmsControl.setNumOfLevel(2);
        mLowerArmsControl.setNumOfLevel(2);
        mThighsControl.setNumOfLevel(2);
        mSeatControl.setNumOfLevel(2);

        mUpperArmsControl.setId(CONTROL_UPPER_ARMS_ID);
        mLowerArmsControl.setId(CONTROL_LOWER_ARMS_ID);
        mThighsControl.setId(CONTROL_THIGHS_ID);
        mSeatControl.setId(CONTROL_SEAT_ID);

        setSelectedBtn(CONTROL_UPPER_ARMS_ID);

        mUpperArmsControl.setImageLevel((sCurrentUpperArmsLevel == null) ? DEFAULT_LEVEL_UPPER_ARMS : sCurrentUpperArmsLevel);
        mLowerArmsControl.setImageLevel((sCurrentLowerArmsLevel == null) ? DEFAULT_LEVEL_LOWER_ARMS : sCurrentLowerArmsLevel);
        mThighsControl.setImageLevel((sCurrentThighsLevel == null) ? DEFAULT_LEVEL_THIGHS : sCurrentThighsLevel);
        mSeatControl.setImageLevel((sCurrentSeatLevel == null) ? DEFAULT_LEVEL_SEAT : sCurrentSeatLevel);
    }

    private AdjustmentControlChangedListener mAdjustmentControlChangedListener = new AdjustmentControlChangedListener() {
        @Override
        public void onSelect(int id, int level) {
            // The pending command is worked out first so that setSelectedBtn can write it when
            // this control was already selected; for a different control setSelectedBtn only moves
            // the highlight, and the command waits.
            setPendingBtCommand(id, level);
            setSelectedBtn(id);
        }
    };

    /**
     * For a known id this maps level to a command and stores the level in this page's static field
     * and in the matching ManualMassageSettingsAirSecondPage field. It saves the level under both
     * the AIR_SECOND and AUTO_STRENGTH_AIR setting keys, then registers the command through
     * setInitCmd when CommonActivity reports an active program, otherwise through setChangedCmd.
     * An unknown id changes nothing. Example: thighs at level 2 gives THIGHS_AIR_STRENGTH_STRONG
     * and stores 2 under AIR_SECOND_THIGH and AUTO_STRENGTH_AIR_THIGH.
     */
    private void setPendingBtCommand(int id, int level){
        if(id == CONTROL_UPPER_ARMS_ID){
            mPendingBtCmd = CMD_UPPER_ARMS_ARRAY[level];
            sCurrentUpperArmsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(level);
            ManualMassageSettingsAirSecondPage.sCurrentManualUpperArmsLevel = sCurrentUpperArmsLevel;

            //Save for auto programs
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_UPPER_ARM.ordinal(), level);
            // The AUTO_STRENGTH_AIR value is the one clearSettings reads back later.
            AppSettings.setSettingsPrefWithIndex(
                    AppSettings.MassageSettings.AUTO_STRENGTH_AIR_UPPER_ARM.ordinal(), level);

            if (CommonActivity.getIsAnyProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.UPPER_ARMS_STRENGTH, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.UPPER_ARMS_STRENGTH, mPendingBtCmd);
            }
        }else if(id == CONTROL_LOWER_ARMS_ID){
            mPendingBtCmd = CMD_LOWER_ARMS_ARRAY[level];
            sCurrentLowerArmsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(level);
            ManualMassageSettingsAirSecondPage.sCurrentManualLowerArmsLevel = sCurrentLowerArmsLevel;

            //Save for auto programs
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_LOWER_ARM.ordinal(), level);
            AppSettings.setSettingsPrefWithIndex(
                    AppSettings.MassageSettings.AUTO_STRENGTH_AIR_LOWER_ARM.ordinal(), level);

            if (CommonActivity.getIsAnyProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.LOWER_ARMS_STRENGTH, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.LOWER_ARMS_STRENGTH, mPendingBtCmd);
            }
        }else if(id == CONTROL_THIGHS_ID){
            mPendingBtCmd = CMD_THIGHS_ARRAY[level];
            sCurrentThighsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(level);
            ManualMassageSettingsAirSecondPage.sCurrentManualThighsLevel = sCurrentThighsLevel;

            //Save for auto programs
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_THIGH.ordinal(), level);
            AppSettings.setSettingsPrefWithIndex(
                    AppSettings.MassageSettings.AUTO_STRENGTH_AIR_THIGH.ordinal(), level);

            if (CommonActivity.getIsAnyProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.THIGHS_STRENGTH, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.THIGHS_STRENGTH, mPendingBtCmd);
            }
        }else if(id == CONTROL_SEAT_ID){
            mPendingBtCmd = CMD_SEAT_ARRAY[level];
            sCurrentSeatLevel = AdjustmentImageControl.getImageLevelFromOrdinal(level);
            ManualMassageSettingsAirSecondPage.sCurrentManualSeatLevel = sCurrentSeatLevel;

            //Save for auto programs
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_SEAT.ordinal(), level);
            AppSettings.setSettingsPrefWithIndex(
                    AppSettings.MassageSettings.AUTO_STRENGTH_AIR_SEAT.ordinal(), level);

            if (CommonActivity.getIsAnyProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.SEAT_STRENGTH, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.SEAT_STRENGTH, mPendingBtCmd);
            }
        }
    }

    /**
     * Sends nothing when no listener is registered or nothing is pending; without a listener the
     * command stays pending until a later onSelect replaces it.
     */
    private void writeAndClearPendingBtCmd(){
        if(mMassageProgramSetCmdListener != null && mPendingBtCmd != null) {
            mMassageProgramSetCmdListener.requestWriteBtCmd(mPendingBtCmd);
            mPendingBtCmd = null;
        }
    }

    /**
     * Selecting the current control again writes the pending command and returns without touching
     * the highlights. A new id clears all four highlights, sets the chosen one and leaves any
     * pending command unsent. Example: choosing thighs level 1 while upper arms is highlighted
     * only highlights thighs; choosing level 1 on thighs again then sends
     * THIGHS_AIR_STRENGTH_MIDDLE.
     */
    private void setSelectedBtn(int id){
        if(mCurrentControlId == id){
            writeAndClearPendingBtCmd();
            return;
        }

        mCurrentControlId = id;
        mUpperArmsControl.setBtnIsSelected(false);
        mLowerArmsControl.setBtnIsSelected(false);
        mThighsControl.setBtnIsSelected(false);
        mSeatControl.setBtnIsSelected(false);
        switch(id){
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

    private MassageProgramSetCmdListener mMassageProgramSetCmdListener;

    /**
     * The listener receives commands through requestWriteBtCmd; until it is set, pending commands
     * are kept but not sent.
     */
    public void setMassageProgramSetCmdListener(MassageProgramSetCmdListener massageProgramSetCmdListener) {
        this.mMassageProgramSetCmdListener = massageProgramSetCmdListener;
    }

    public void setMassageProgramIndex(int index){
        mMassageProgramIndex = index;
    }

    /**
     * True disables the buttons of all four controls and false enables them.
     */
    public void isDisableAllControls(boolean isDisable){
        mUpperArmsControl.setBtnEnabled(!isDisable);
        mLowerArmsControl.setBtnEnabled(!isDisable);
        mThighsControl.setBtnEnabled(!isDisable);
        mSeatControl.setBtnEnabled(!isDisable);
    }

    /**
     * Restores the four static levels from the AUTO_STRENGTH_AIR settings that setPendingBtCommand
     * writes. After the user picks seat level 2, for example, this sets sCurrentSeatLevel to the
     * level for ordinal 2 rather than the MID default. It changes no visible control and no
     * ManualMassageSettingsAirSecondPage field.
     */
    public static void clearSettings(){
        sCurrentUpperArmsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(
                AppSettings.getSettingsPrefWithIndex(
                        AppSettings.MassageSettings.AUTO_STRENGTH_AIR_UPPER_ARM.ordinal()));

        sCurrentLowerArmsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(
                AppSettings.getSettingsPrefWithIndex(
                        AppSettings.MassageSettings.AUTO_STRENGTH_AIR_LOWER_ARM.ordinal()));

        sCurrentThighsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(
                AppSettings.getSettingsPrefWithIndex(
                        AppSettings.MassageSettings.AUTO_STRENGTH_AIR_THIGH.ordinal()));

        sCurrentSeatLevel = AdjustmentImageControl.getImageLevelFromOrdinal(
                AppSettings.getSettingsPrefWithIndex(
                        AppSettings.MassageSettings.AUTO_STRENGTH_AIR_SEAT.ordinal()));
    }
}
