/*
 * Builds the head page of the manual massage settings, with two text adjustment controls (air and
 * tapping) that each offer an on/off choice. A selection from either control goes through the
 * shared listener into setPendingBtCommand. That method maps the level to a protocol command,
 * keeps the level in a static field and in AppSettings, and registers the command with
 * uInfinityProgramConstants. setSelectedBtn then either moves the highlight or, when the
 * highlighted control is tapped again, hands the pending command to the
 * MassageProgramSetCmdListener. The static levels outlive a page, so a newly built page restores
 * the last choice.
 */
package com.quaritec.uInfinity.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.quaritec.uInfinity.CommonActivity;
import com.quaritec.uInfinity.ManualMassageSettingsActivityLuxe;
import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.listener.AdjustmentControlChangedListener;
import com.quaritec.uInfinity.listener.MassageProgramSetCmdListener;
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.AppSettings;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;

public class ManualMassageSettingsHeadPageLuxe extends LinearLayout {
    /**
     * Choice values double as indexes into CMD_AIR_ARRAY and CMD_TAPPING_ARRAY: 2 picks the on
     * command and 3 picks the off command.
     */
    public static final int CHOICE_AIR_ON = 2;
    public static final int CHOICE_AIR_OFF = 3;
    public static final int CHOICE_TAPPING_ON = 2;
    public static final int CHOICE_TAPPING_OFF = 3;
    /**
     * Both defaults are 3, so a page with no stored choice starts on the off entry.
     */
    public static final int DEFAULT_LEVEL_AIR = 3;
    public static final int DEFAULT_LEVEL_TAPPING = 3;

    /**
     * Indexed directly by the selected level. Indexes 0 and 1 hold NONE, so only 2 and 3 yield a
     * real command, and any level above 3 throws ArrayIndexOutOfBoundsException.
     */
    public static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[] CMD_AIR_ARRAY =
            new uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[]{
                    uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.NONE,
                    uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.NONE,
                    uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.HEAD_AIR_ON,
                    uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.HEAD_AIR_OFF
            };
    public static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[] CMD_TAPPING_ARRAY =
            new uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[]{
                    uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.NONE,
                    uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.NONE,
                    uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.HEAD_TAPPING_ON,
                    uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.HEAD_TAPPING_OFF
            };

    /**
     * Assigned as view ids in initView and compared with the id delivered to onSelect, so
     * setPendingBtCommand and setSelectedBtn can tell the two controls apart.
     */
    private static final int CONTROL_AIR_ID = 1;
    private static final int CONTROL_TAPPING_ID = 2;

    /**
     * Static, so every instance shares it. A value of -1 means nothing has been chosen yet;
     * initControlsValue replaces it with the default, and clearSettings resets it.
     */
    public static int sCurrentManualAirLevel = -1;
    public static int sCurrentManualTappingLevel = -1;

    private Context mContext;
    private AdjustmentTextControl mAirControl;
    private AdjustmentTextControl mTappingControl;
    /**
     * Command waiting to be written. It stays set until a repeat tap on the highlighted control
     * writes it, and any newer selection overwrites it.
     */
    private uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND mPendingBtCmd = null;
    private MassageProgramSetCmdListener mMassageProgramSetCmdListener;
    private int mMassageProgramIndex;
    private boolean mIsPresetMode;
    private ManualMassageSettingsActivityLuxe.SettingsBodyType mSettingsBodyType;
    /**
     * Starts at 0, which matches neither control id, so the first setSelectedBtn call in initView
     * takes the highlight branch.
     */
    private int mCurrentControlId;

    private AdjustmentControlChangedListener mAdjustmentControlChangedListener =
            new AdjustmentControlChangedListener() {
                @Override
                public void onSelect(int id, int selectedItemIdx) {
                    AppLog.e("head control onSelect id:" + id + " select level:" + selectedItemIdx);
                    // The command is recorded before the selection changes, so a tap on the
                    // already highlighted control writes the command chosen by that same tap.
                    setPendingBtCommand(id, selectedItemIdx);
                    setSelectedBtn(id);
                }
            };

    public ManualMassageSettingsHeadPageLuxe(Context context) {
        this(context, null);
    }

    public ManualMassageSettingsHeadPageLuxe(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    private void initView() {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(mContext).inflate(R.layout.view_manual_massage_settings_head, this, true);
        mAirControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_air);
        mTappingControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_tapping);
        mAirControl.setBtnText(R.string.adjustment_air);
        mTappingControl.setBtnText(R.string.adjustment_tapping);
        mAirControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_HEAD);
        mTappingControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_HEAD);
        mAirControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mTappingControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mAirControl.setId(CONTROL_AIR_ID);
        mTappingControl.setId(CONTROL_TAPPING_ID);
        setSelectedBtn(CONTROL_AIR_ID);
        mAirControl.setChoices(new String[]{getResources().getString(R.string.adjustment_level_on), getResources().getString(R.string.adjustment_level_off)});
        mTappingControl.setChoices(new String[]{getResources().getString(R.string.adjustment_level_on), getResources().getString(R.string.adjustment_level_off)});
        initControlsValue();
    }

    private void initControlsValue() {
        // Example: with sCurrentManualAirLevel still -1 the air control shows level 3 (off). Once
        // a user picks 2, the next page built shows 2.
        mAirControl.setSelectedLevel(sCurrentManualAirLevel == -1 ? DEFAULT_LEVEL_AIR : sCurrentManualAirLevel);
        mTappingControl.setSelectedLevel(sCurrentManualTappingLevel == -1 ? DEFAULT_LEVEL_TAPPING : sCurrentManualTappingLevel);
    }

    /**
     * Maps the level to a command and remembers the level in the static field and in AppSettings
     * under the MassageSettings ordinal. It then registers the command with setInitCmd while a
     * manual program is active, and with setChangedCmd otherwise. An id other than the two control
     * ids changes nothing.
     */
    private void setPendingBtCommand(int name, int level) {
        if (name == CONTROL_AIR_ID) {
            mPendingBtCmd = CMD_AIR_ARRAY[level];
            sCurrentManualAirLevel = level;
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.MANUAL_HEAD_AIR.ordinal(), level);

            if (CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_HEAD_AIR, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_HEAD_AIR, mPendingBtCmd);
            }
        } else if (name == CONTROL_TAPPING_ID) {
            mPendingBtCmd = CMD_TAPPING_ARRAY[level];
            sCurrentManualTappingLevel = level;
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.MANUAL_HEAD_TAPPING.ordinal(), level);

            if (CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_HEAD_TAPPING, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_HEAD_TAPPING, mPendingBtCmd);
            }
        }
    }

    private void writeAndClearPendingBtCmd() {
        // Nothing is written when there is no listener, no pending command, or preset mode is on;
        // in those cases the pending command is kept rather than cleared.
        if (mMassageProgramSetCmdListener != null && mPendingBtCmd != null && !mIsPresetMode) {
            mMassageProgramSetCmdListener.requestWriteBtCmd(mPendingBtCmd);
            mPendingBtCmd = null;
        }
    }


    // 當所選的 Btn 已經被選中過時，則送出待送的指令
    private void setSelectedBtn(int id) {
        if (mCurrentControlId == id) {
            writeAndClearPendingBtCmd();
        } else {
            // Both highlights are cleared before one is set, so exactly one control stays
            // selected; moving the highlight does not write the pending command.
            mCurrentControlId = id;
            mAirControl.setBtnIsSelected(false);
            mTappingControl.setBtnIsSelected(false);
            switch (id) {
                case CONTROL_TAPPING_ID:
                    mTappingControl.setBtnIsSelected(true);
                    break;
                case CONTROL_AIR_ID:
                    mAirControl.setBtnIsSelected(true);
                    break;
            }
        }
    }

    public void setMassageProgramSetCmdListener(MassageProgramSetCmdListener massageProgramSetCmdListener) {
        mMassageProgramSetCmdListener = massageProgramSetCmdListener;
    }

    public void setMassageProgramIndex(int programIndex) {
        mMassageProgramIndex = programIndex;
    }

    /**
     * Passing true disables both controls' buttons; passing false enables them again.
     */
    public void isDisableAllControl(boolean isTrue) {
        AppLog.e("is disable all control");
        mAirControl.setBtnEnabled(!isTrue);
        mTappingControl.setBtnEnabled(!isTrue);
    }

    /**
     * Checked only in writeAndClearPendingBtCmd. Preset mode blocks the write, but
     * setPendingBtCommand still saves the level and registers the command.
     */
    public void setIsPresetMode(Boolean isPresetMode) {
        mIsPresetMode = isPresetMode;
    }

    public void setBodyType(ManualMassageSettingsActivityLuxe.SettingsBodyType settingsBodyType) {
        mSettingsBodyType = settingsBodyType;
    }

    /**
     * Writes the defaults to AppSettings and then reads them back into the static levels, so the
     * statics hold whatever AppSettings returns for those indexes. The controls of pages that
     * already exist are not changed.
     */
    public static void clearSettings() {
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.MANUAL_HEAD_AIR.ordinal(), DEFAULT_LEVEL_AIR);
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.MANUAL_HEAD_TAPPING.ordinal(), DEFAULT_LEVEL_TAPPING);
        sCurrentManualAirLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.MANUAL_HEAD_AIR.ordinal());
        sCurrentManualTappingLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.MANUAL_HEAD_TAPPING.ordinal());
    }
}
