/*
 * Shows the head massage section as a vertical pair of on/off adjustment controls, one for air and
 * one for tapping. A user choice is turned into a command through the command arrays. The choice
 * is saved both in static fields and in preferences, then recorded in uInfinityProgramConstants.
 * It is recorded as the initial command while a manual program is active, and otherwise as a
 * changed command. The command waits in mPendingBtCmd and goes to the listener only when the
 * chosen control was already the current one. The static levels are shared by every instance, and
 * clearSettings refreshes them from preferences.
 */
package com.quaritec.uInfinity.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.quaritec.uInfinity.CommonActivity;
import com.quaritec.uInfinity.ManualMassageSettingsActivityLuxe.SettingsBodyType;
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

public class FunctionHeadPageLuxe extends LinearLayout {
    /** AIR */
    private static final int CONTROL_AIR_ID = 1;
    /** Tapping */
    private static final int CONTROL_TAPPING_ID = 2;
    /** set command when click */
    public static final UINFINITY_OPERATION_COMMAND CMD_AIR_ARRAY[] = {
            UINFINITY_OPERATION_COMMAND.NONE, UINFINITY_OPERATION_COMMAND.NONE,
            UINFINITY_OPERATION_COMMAND.HEAD_AIR_ON, UINFINITY_OPERATION_COMMAND.HEAD_AIR_OFF };
    /**
     * Indexed like CMD_AIR_ARRAY: levels 0 and 1 give NONE, CHOICE_TAPPING_ON (2) gives
     * HEAD_TAPPING_ON and CHOICE_TAPPING_OFF (3) gives HEAD_TAPPING_OFF.
     */
    public static final UINFINITY_OPERATION_COMMAND CMD_TAPPING_ARRAY[] = {
            UINFINITY_OPERATION_COMMAND.NONE, UINFINITY_OPERATION_COMMAND.NONE,
            UINFINITY_OPERATION_COMMAND.HEAD_TAPPING_ON,
            UINFINITY_OPERATION_COMMAND.HEAD_TAPPING_OFF };
    
    /**
     * Level 2 is the ON entry of CMD_AIR_ARRAY, so a missing stored level starts the air control
     * switched on.
     */
    public static final int DEFAULT_LEVEL_AIR = 2;

    public static final int DEFAULT_LEVEL_TAPPING = 2;
    
    public static final int CHOICE_AIR_ON = 2;
    
    public static final int CHOICE_AIR_OFF = 3;
    
    public static final int CHOICE_TAPPING_ON = 2;
    
     public static final int CHOICE_TAPPING_OFF = 3;
    
    
    /** activity context */
    private Context mContext;
    /** Air Control */
    private AdjustmentTextControl mAirControl;
    /** Tapping Control */
    private AdjustmentTextControl mTappingControl;
    /** choose which body type */
    private SettingsBodyType mSettingsBodyType;

    public static boolean sIsLegsOn = false;
    
    /** which is current control */
    private int mCurrentControlId;
    /** interface to send message */
    private MassageProgramSetCmdListener mMassageProgramSetCmdListener;
    /** when true, pending commands are not written */
    private boolean mIsPresetMode;
    /** program index */
    private int mMassageProgramIndex;
    /** pending bluetooth command */
    private UINFINITY_OPERATION_COMMAND mPendingBtCmd = null;

    /**
     * A value of -1 makes initControlsValue fall back to the default level; being static, the
     * value outlives any single page instance.
     */
    public static int sCurrentManualAirLevel = -1;

    public static int sCurrentManualTappingLevel = -1;

    /**
     * Adjust control changed listener
     */
    private AdjustmentControlChangedListener mAdjustmentControlChangedListener = new AdjustmentControlChangedListener() {

        @Override
        public void onSelect(int controlId, int selectLevel) {
            AppLog.e("head control onSelect id:" + controlId + " select level:" + selectLevel);

            // The command is stored before setSelectedBtn runs so that, when this control is
            // already current, the write step finds it.
            setPendingBtCommand(controlId, selectLevel);
            setSelectedBtn(controlId);
        }

    };

    public FunctionHeadPageLuxe(Context context) {
        this(context, null);
    }

    public FunctionHeadPageLuxe(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    private void initView() {
        this.setOrientation(LinearLayout.VERTICAL);
        // Attaching the inflated layout to this view lets the findViewById calls below find the
        // two controls as children of this page.
        LayoutInflater.from(mContext).inflate(R.layout.view_function_head, this, true);

        mAirControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_air);
        mTappingControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_tapping);

        mAirControl.setBtnText(R.string.adjustment_air);
        mTappingControl.setBtnText(R.string.adjustment_tapping);
        // choose function page view
        mAirControl.setLayoutMode(LayoutMode.FUNCTION_HEAD);
        mTappingControl.setLayoutMode(LayoutMode.FUNCTION_HEAD);
        // set listener
        mAirControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mTappingControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        // set id
        mAirControl.setId(CONTROL_AIR_ID);
        mTappingControl.setId(CONTROL_TAPPING_ID);

        // Air starts as the current control, so the first choice on air is written at once. The
        // first choice on tapping only moves the highlight, and its command is sent by a later
        // selection on tapping.
        setSelectedBtn(CONTROL_AIR_ID);

        mAirControl.setChoices(new String[] {
                getResources().getString(R.string.adjustment_level_on),
                getResources().getString(R.string.adjustment_level_off) });
        mTappingControl.setChoices(new String[] {
                getResources().getString(R.string.adjustment_level_on),
                getResources().getString(R.string.adjustment_level_off) });

        initControlsValue();

    }

    /**
     * set values of each control of function page
     */
    private void initControlsValue() {
        // Statics are refreshed from preferences first, so the -1 check below tests the stored
        // value rather than a level left over from an earlier page.
        clearSettings();
        mAirControl
                .setSelectedLevel(sCurrentManualAirLevel == -1 ? DEFAULT_LEVEL_AIR : sCurrentManualAirLevel);
        mTappingControl
                .setSelectedLevel(sCurrentManualTappingLevel == -1 ? DEFAULT_LEVEL_TAPPING : sCurrentManualTappingLevel);
    }

    /**
     * store the pending command for the selected level and save the level
     * 
     * @param controlId the changed control id
     * @param selectLevel the selected level
     */
    private void setPendingBtCommand(int controlId, int selectLevel) {

        if (controlId == CONTROL_AIR_ID) {
            // selectLevel must lie in 0 to 3 to index the array. For example, level 3 gives
            // HEAD_AIR_OFF, and 3 is saved as the air level under the AUTO_HEAD_AIR preference
            // index.
            mPendingBtCmd = CMD_AIR_ARRAY[selectLevel];
            sCurrentManualAirLevel = selectLevel;
            AppSettings.setSettingsPrefWithIndex(MassageSettings.AUTO_HEAD_AIR.ordinal(), sCurrentManualAirLevel);
            // While a manual program is active the command becomes the program's initial air
            // command; otherwise it is stored as a changed command.
            if (CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(ControlCmdType.AUTO_HEAD_AIR, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(ControlCmdType.AUTO_HEAD_AIR, mPendingBtCmd);
            }
        } else if (controlId == CONTROL_TAPPING_ID) {
            // Same flow as air, using CMD_TAPPING_ARRAY and the AUTO_HEAD_TAPPING slot.
            mPendingBtCmd = CMD_TAPPING_ARRAY[selectLevel];
            sCurrentManualTappingLevel = selectLevel;
            AppSettings.setSettingsPrefWithIndex(MassageSettings.AUTO_HEAD_TAPPING.ordinal(), sCurrentManualTappingLevel);
            if (CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(ControlCmdType.AUTO_HEAD_TAPPING, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(ControlCmdType.AUTO_HEAD_TAPPING, mPendingBtCmd);
            }
        }
    }

    /**
     * write command into bt
     */
    private void writeAndClearPendingBtCmd() {
        // With no listener, or in preset mode, the command stays pending rather than being
        // dropped. Each new selection overwrites it, so only the latest choice can ever be sent.
        if (mMassageProgramSetCmdListener != null) {
            if (mPendingBtCmd != null && !mIsPresetMode) {
                mMassageProgramSetCmdListener.requestWriteBtCmd(mPendingBtCmd);
                mPendingBtCmd = null;
            }
        }
    }

    /**
     * set current selected button style
     * 
     * @param controlId the press button id
     */
    private void setSelectedBtn(int controlId) {
        // Reselecting the current control sends the pending command. Switching controls only moves
        // the highlight and leaves the command pending.
        if (mCurrentControlId == controlId) {
            writeAndClearPendingBtCmd();
        } else {
            mCurrentControlId = controlId;

            // Both buttons are cleared before one is set so that at most one stays highlighted. An
            // id matching neither case still becomes current but leaves no button highlighted.
            mAirControl.setBtnIsSelected(false);
            mTappingControl.setBtnIsSelected(false);

            switch (controlId) {
                case CONTROL_AIR_ID: {
                    mAirControl.setBtnIsSelected(true);
                    break;
                }
                case CONTROL_TAPPING_ID: {
                    mTappingControl.setBtnIsSelected(true);
                    break;
                }
            }
        }
    }

    public void setMassageProgramSetCmdListener(
            MassageProgramSetCmdListener massageProgramSetCmdListener) {
        mMassageProgramSetCmdListener = massageProgramSetCmdListener;
    }

    public void setMassageProgramIndex(int index) {
        mMassageProgramIndex = index;
    }

    public void isDisableAllControl(boolean isDisable) {
        AppLog.e("is disable all control: " + isDisable);
        // Only the buttons' enabled state changes; levels, pending command and selection are left
        // untouched.
        mAirControl.setBtnEnabled(!isDisable);
        mTappingControl.setBtnEnabled(!isDisable);
    }

    public void setIsPresetMode(Boolean isPresetMode) {
        // The Boolean is unboxed here, so passing null throws a NullPointerException.
        mIsPresetMode = isPresetMode;
    }

    public void setBodyType(SettingsBodyType type) {
        mSettingsBodyType = type;
    }
    
    public static void clearSettings() {
        // Being static, this can be called without a page to overwrite the shared in-memory levels
        // with the persisted ones, such as the values saved by setPendingBtCommand.
        sCurrentManualAirLevel = AppSettings.getSettingsPrefWithIndex(MassageSettings.AUTO_HEAD_AIR.ordinal());
        sCurrentManualTappingLevel = AppSettings.getSettingsPrefWithIndex(MassageSettings.AUTO_HEAD_TAPPING.ordinal());
    }
}
