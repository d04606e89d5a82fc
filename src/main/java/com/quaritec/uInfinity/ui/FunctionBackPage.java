/*
 * Hosts a single back warm-air adjustment control and turns each level the user picks into a
 * warm-air command. A selection goes from the control's listener to setPendingBtCommand, which
 * looks the level up in CMD_WARM_AIR_ARRAY, keeps it in the static sCurrentWarmAirLevel and in
 * AppSettings, and records the command with uInfinityProgramConstants. setSelectedBtn then passes
 * the pending command to the MassageProgramSetCmdListener. setMassageProgramIndex fills the
 * choices and shows the stored level, and clearSettings reloads that level from settings.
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
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;

public class FunctionBackPage extends LinearLayout {

    /**
     * Indexed directly by the selected level: 0 gives NONE, 1 HIGH, 2 LOW and 3 OFF; any other
     * level throws ArrayIndexOutOfBoundsException in setPendingBtCommand.
     */
    public static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[] CMD_WARM_AIR_ARRAY = {
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.NONE,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.BACK_WARM_AIR_HIGH,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.BACK_WARM_AIR_LOW,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.BACK_WARM_AIR_OFF};

    /**
     * Used only when sCurrentWarmAirLevel is -1; through CMD_WARM_AIR_ARRAY, level 2 maps to
     * BACK_WARM_AIR_LOW.
     */
    public static final int DEFAULT_LEVEL_WARM_AIR = 2; // on
    private static final int CHOICE_WARM_AIR_ON = 2;
    private static final int CHOICE_WARM_AIR_OFF = 3;
    private static final int CONTROL_WARM_AIR_ID = 1;

    private Context mContext;

    private AdjustmentTextControl mWarmAirControl;

    /**
     * Static, so every instance of this page shares it; -1 means no level yet and makes
     * initControlsValue fall back to DEFAULT_LEVEL_WARM_AIR.
     */
    static public int sCurrentWarmAirLevel = -1; //default value to be set in clearSettings()

    /**
     * Holds a command between setPendingBtCommand and writeAndClearPendingBtCmd; null means
     * nothing is waiting to be written.
     */
    private uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND mPendingBtCmd = null;
    private MassageProgramSetCmdListener mMassageProgramSetCmdListener;

    /**
     * Starts at 0, which differs from CONTROL_WARM_AIR_ID, so the call in initView takes the
     * select branch of setSelectedBtn rather than writing.
     */
    private int mCurrentControlId;

    private int mMassageProgramIndex;

    public FunctionBackPage(Context context) {
        this(context, null);
    }

    public FunctionBackPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        initView();
    }

    private void initView() {
        // Passing true attaches the inflated views to this layout, which lets findViewById below
        // find the control.
        LayoutInflater.from(mContext).inflate(R.layout.view_function_back, this, true);

        mWarmAirControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_warm_air);
        mWarmAirControl.setBtnText(R.string.adjustment_warm_air);
        mWarmAirControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_BACK);
        mWarmAirControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mWarmAirControl.setId(CONTROL_WARM_AIR_ID);

        // Preselecting here sets mCurrentControlId to 1, so each later onSelect for this control
        // reaches writeAndClearPendingBtCmd and sends its command at once.
        setSelectedBtn(CONTROL_WARM_AIR_ID);
    }

    private void initControlsValue() {
        mWarmAirControl.setSelectedLevel(sCurrentWarmAirLevel == -1 ? DEFAULT_LEVEL_WARM_AIR : sCurrentWarmAirLevel);
    }

    /***
     * AdjustmentControlChangedListener
     *
     */
    private AdjustmentControlChangedListener mAdjustmentControlChangedListener = new AdjustmentControlChangedListener() {
        @Override
        public void onSelect(int controlId, int selectedLevel) {
            AppLog.e("back control onSelect id:" + controlId + " select level:" + selectedLevel);
            // The pending command must be set first, because setSelectedBtn writes whatever is
            // pending at the moment it runs.
            setPendingBtCommand(controlId, selectedLevel);
            setSelectedBtn(controlId);
        }
    };

    /***
     * set pending massage bluetooth command. (but not tx yet)
     *
     * @param controlId
     * @param selectedLevel
     */
    private void setPendingBtCommand(int controlId, int selectedLevel) {
        if (controlId == CONTROL_WARM_AIR_ID) {
            mPendingBtCmd = CMD_WARM_AIR_ARRAY[selectedLevel];
            sCurrentWarmAirLevel = selectedLevel;
            // Persists the raw level index rather than the command, so clearSettings can restore
            // it.
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_WARM_AIR.ordinal(), selectedLevel);

            // With a program running, the command is recorded as an init command; otherwise it is
            // recorded as a changed command.
            if (CommonActivity.getIsAnyProgramActive()) {
                uInfinityProgramConstants
                        .setInitCmd(uInfinityProgramConstants.ControlCmdType.BACK_WARM_AIR, mPendingBtCmd);
            } else {
                uInfinityProgramConstants
                        .setChangedCmd(uInfinityProgramConstants.ControlCmdType.BACK_WARM_AIR, mPendingBtCmd);
            }
        }

    }

    /***
     * if the command in mPendingBtCmd is set, then write it out via listener.
     * mPendingBtCmd will be reset.
     */
    private void writeAndClearPendingBtCmd() {
        if (mMassageProgramSetCmdListener == null) {
            // With no listener the pending command is kept rather than cleared, so it can still be
            // written by a later call once a listener is set.
            return;
        }
        if (mPendingBtCmd != null) {
            mMassageProgramSetCmdListener.requestWriteBtCmd(mPendingBtCmd);
            // Cleared after writing so the same command is not sent a second time.
            mPendingBtCmd = null;
        }
    }

    /***
     * if already selected, then write the pending command; otherwise select.
     *
     * @param controlId
     */
    private void setSelectedBtn(int controlId) {
        if (mCurrentControlId == controlId) {
            writeAndClearPendingBtCmd();
            return;
        }

        mCurrentControlId = controlId;

        mWarmAirControl.setBtnIsSelected(true);
    }

    public void setMassageProgramSetCmdListener(MassageProgramSetCmdListener listener) {
        mMassageProgramSetCmdListener = listener;
    }

    public void setMassageProgramIndex(int index) {
        mMassageProgramIndex = index;

        // Three labels in the same order as the HIGH, LOW and OFF entries of CMD_WARM_AIR_ARRAY.
        mWarmAirControl.setChoices(new String[]{getResources().getString(
                R.string.adjustment_level_warm_air_high), getResources().getString(
                R.string.adjustment_level_warm_air_low), getResources().getString(
                R.string.adjustment_level_off)});
        // Reapplies the stored level after the choice list has been replaced.
        initControlsValue();
    }

    public void isDisableAllControl(boolean disable) {
        // Inverts the flag: true disables the control's button.
        mWarmAirControl.setBtnEnabled(!disable);
    }

    public static void clearSettings() {
        // Reloads the level persisted by setPendingBtCommand; FunctionBackPageLuxe writes the same
        // BACK_WARM_AIR key, so the value may have come from either page.
        sCurrentWarmAirLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_WARM_AIR.ordinal());
    }
}
