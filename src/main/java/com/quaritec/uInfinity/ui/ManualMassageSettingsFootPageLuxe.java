/*
 * Builds the foot page of the manual massage settings screen as a vertical layout with three
 * adjustment controls: warm air, calf glide and vibration. Any choice in a control goes through
 * one shared listener. The level is mapped to an operation command, stored in static fields and
 * AppSettings, recorded in uInfinityProgramConstants, and kept as a pending command. The pending
 * command goes to the MassageProgramSetCmdListener only when the chosen control is already the
 * selected one, and never in preset mode. The static levels outlive each page instance, so a new
 * page restores the last levels, and clearSettings resets them to off.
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
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;

public class ManualMassageSettingsFootPageLuxe extends LinearLayout {
    /**
     * Choice indexes for calf glide and vibration follow the order of the choice strings set in
     * initView: auto, high, low, off at 0 to 3. CMD_CALF_GLIDE_ARRAY and CMD_VIBRATION_ARRAY use
     * the same order.
     */
    public static final int CHOICE_CALF_GLIDE_AUTO = 0;
    public static final int CHOICE_CALF_GLIDE_HIGH = 1;
    public static final int CHOICE_CALF_GLIDE_LOW = 2;
    public static final int CHOICE_CALF_GLIDE_OFF = 3;

    public static final int CHOICE_VIBRATION_AUTO = 0;
    public static final int CHOICE_VIBRATION_HIGH = 1;
    public static final int CHOICE_VIBRATION_LOW = 2;
    public static final int CHOICE_VIBRATION_OFF = 3;
    /**
     * Warm air uses indexes 2 and 3, the slots of CMD_WARM_AIR_ARRAY that hold the on and off
     * commands; its slots 0 and 1 hold NONE.
     */
    public static final int CHOICE_WARM_AIR_ON = 2;
    public static final int CHOICE_WARM_AIR_OFF = 3;
    /**
     * Each default level is 3, the off slot of its command array. initControlsValue uses it while
     * the matching static level is still -1.
     */
    public static final int DEFAULT_LEVEL_VIBRATION = 3;
    public static final int DEFAULT_LEVEL_WARM_AIR = 3;
    public static final int DEFAULT_LEVEL_CALF_GLIDE = 3;
    /**
     * LEG control id constants *
     */

    private static final int CONTROL_WARM_AIR_ID = 1;
    /**
     * Together with the warm air id of 1, these ids are set on the three controls in initView and
     * are the values that setPendingBtCommand and setSelectedBtn branch on.
     */
    private static final int CONTROL_CALF_GLIDE_ID = 2;
    private static final int CONTROL_VIBRATION_ID = 3;
    /**
     * Each command array is indexed directly by the level a control reports, so a level outside 0
     * to 3 throws ArrayIndexOutOfBoundsException in setPendingBtCommand.
     */
    public static final UINFINITY_OPERATION_COMMAND[] CMD_WARM_AIR_ARRAY =
            {UINFINITY_OPERATION_COMMAND.NONE, UINFINITY_OPERATION_COMMAND.NONE,
                    UINFINITY_OPERATION_COMMAND.MANUAL_WARM_AIR_ON, UINFINITY_OPERATION_COMMAND.MANUAL_WARM_AIR_OFF};
    public static final UINFINITY_OPERATION_COMMAND[] CMD_CALF_GLIDE_ARRAY =
            {UINFINITY_OPERATION_COMMAND.MANUAL_CALF_GLIDE_AUTO,
                    UINFINITY_OPERATION_COMMAND.MANUAL_CALF_GLIDE_HIGH, UINFINITY_OPERATION_COMMAND.MANUAL_CALF_GLIDE_LOW,
                    UINFINITY_OPERATION_COMMAND.MANUAL_CALF_GLIDE_OFF};
    public static final UINFINITY_OPERATION_COMMAND[] CMD_VIBRATION_ARRAY =
            {UINFINITY_OPERATION_COMMAND.MANUAL_VIBRATING_AUTO,
                    UINFINITY_OPERATION_COMMAND.MANUAL_VIBRATING_HIGH, UINFINITY_OPERATION_COMMAND.MANUAL_VIBRATING_LOW,
                    UINFINITY_OPERATION_COMMAND.MANUAL_VIBRATING_OFF};
    /**
     * Last chosen levels, shared by every instance because they are static. They stay -1 until
     * setPendingBtCommand or clearSettings assigns them, and initControlsValue treats -1 as "use
     * the default".
     */
    public static int sCurrentManualWarmAirLevel = -1;
    public static int sCurrentManualCalfGlideLevel = -1;
    public static int sCurrentManualVibrationLevel = -1;
    public static boolean sIsLegsOn = false;

    /**
     * variable for view *
     */
    private Context mContext;
    private AdjustmentTextControl mWarmAirControl;
    private AdjustmentTextControl mCalfGlideControl;
    private AdjustmentTextControl mVibrationControl;

    /**
     * variable for current state *
     */
    private int mCurrentControlId;
    /**
     * Command built by the latest choice and not yet written. It becomes null once written and
     * stays pending across selections until writeAndClearPendingBtCmd succeeds.
     */
    private UINFINITY_OPERATION_COMMAND mPendingBtCmd = null;

    private int mMassageProgramIndex;
    /**
     * program set cmd interface *
     */
    private MassageProgramSetCmdListener mMassageProgramSetCmdListener;

    /**
     * body type *
     */
    private ManualMassageSettingsActivityLuxe.SettingsBodyType mSettingsBodyType;


    private boolean mIsPresetMode;

    /**
     * Shared by all three controls. The pending command must be set before setSelectedBtn runs,
     * because setSelectedBtn may write it at once; swapping the two calls would write the command
     * from the previous choice instead.
     */
    private AdjustmentControlChangedListener mAdjustmentControlChangedListener =
            new AdjustmentControlChangedListener() {
                @Override
                public void onSelect(int controlId, int selectedChoiceIndex) {
                    AppLog.e("foot control onSelect id:" + controlId
                            + " select level:" + selectedChoiceIndex);
                    setPendingBtCommand(controlId, selectedChoiceIndex);
                    setSelectedBtn(controlId);
                }
            };

    public ManualMassageSettingsFootPageLuxe(Context context) {
        this(context, null);
    }

    public ManualMassageSettingsFootPageLuxe(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;

        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        LayoutInflater.from(mContext).inflate(R.layout.view_manual_massage_settings_foot, this, true);

        // The casts rely on the inflated layout holding AdjustmentTextControl views under these
        // ids; a missing id would make the later calls throw NullPointerException.
        mWarmAirControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_warm_air);
        mCalfGlideControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_calf_glide);
        mVibrationControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_vibration);

        mWarmAirControl.setBtnText(R.string.adjustment_warm_air);
        mCalfGlideControl.setBtnText(R.string.adjustment_calf_glide);
        mVibrationControl.setBtnText(R.string.adjustment_vibration);

        mWarmAirControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_FOOT);
        mCalfGlideControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_FOOT);
        mVibrationControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_FOOT);

        mWarmAirControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mCalfGlideControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mVibrationControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);

        mWarmAirControl.setId(CONTROL_WARM_AIR_ID);
        mCalfGlideControl.setId(CONTROL_CALF_GLIDE_ID);
        mVibrationControl.setId(CONTROL_VIBRATION_ID);

        // mCurrentControlId starts at 0, which matches no control id, so this call takes the
        // switch path and highlights warm air without writing anything.
        setSelectedBtn(CONTROL_WARM_AIR_ID);

        // Warm air gets two choice strings, on then off, while the other two controls get four.
        mWarmAirControl.setChoices(new String[]{
                getResources().getString(R.string.adjustment_level_on),
                getResources().getString(R.string.adjustment_level_off),
        });
        mVibrationControl.setChoices(new String[]{
                getResources().getString(R.string.adjustment_level_auto),
                getResources().getString(R.string.adjustment_level_high),
                getResources().getString(R.string.adjustment_level_low),
                getResources().getString(R.string.adjustment_level_off)
        });

        mCalfGlideControl.setChoices(new String[]{
                getResources().getString(R.string.adjustment_level_auto),
                getResources().getString(R.string.adjustment_level_high),
                getResources().getString(R.string.adjustment_level_low),
                getResources().getString(R.string.adjustment_level_off),
        });
        // Runs last so the choices already exist when the saved or default levels are selected.
        initControlsValue();
    }


    private void initControlsValue() {
        mWarmAirControl.setSelectedLevel(sCurrentManualWarmAirLevel == -1
                ? DEFAULT_LEVEL_WARM_AIR : sCurrentManualWarmAirLevel);

        mCalfGlideControl.setSelectedLevel(sCurrentManualCalfGlideLevel == -1
                ? DEFAULT_LEVEL_CALF_GLIDE : sCurrentManualCalfGlideLevel);

        mVibrationControl.setSelectedLevel(sCurrentManualVibrationLevel == -1
                ? DEFAULT_LEVEL_VIBRATION : sCurrentManualVibrationLevel);
    }

    /**
     * Maps a level to a command for the given control and remembers the level in its static field.
     * It persists the level under the enum ordinal in AppSettings and records the command with
     * uInfinityProgramConstants: as the initial command while a manual program is active,
     * otherwise as a changed command. An unknown control id leaves all state as it was. For
     * example, controlId 3 with level 1 stores MANUAL_VIBRATING_HIGH as pending and sets
     * sCurrentManualVibrationLevel to 1.
     */
    private void setPendingBtCommand(int controlId, int level) {
        if (controlId == CONTROL_WARM_AIR_ID) {
            mPendingBtCmd = CMD_WARM_AIR_ARRAY[level];
            sCurrentManualWarmAirLevel = level;
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.FOOT_WARM_AIR.ordinal(),
                    level
            );
            if (CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(
                        uInfinityProgramConstants.ControlCmdType.MANUAL_WARM_AIR, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(
                        uInfinityProgramConstants.ControlCmdType.MANUAL_WARM_AIR, mPendingBtCmd);
            }
        } else if (controlId == CONTROL_CALF_GLIDE_ID) {
            mPendingBtCmd = CMD_CALF_GLIDE_ARRAY[level];
            sCurrentManualCalfGlideLevel = level;
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.FOOT_CALF_GLIDE.ordinal(),
                    level
            );
            if (CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(
                        uInfinityProgramConstants.ControlCmdType.MANUAL_CALF_GLIDE, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(
                        uInfinityProgramConstants.ControlCmdType.MANUAL_CALF_GLIDE, mPendingBtCmd);
            }
        } else if (controlId == CONTROL_VIBRATION_ID) {
            mPendingBtCmd = CMD_VIBRATION_ARRAY[level];
            sCurrentManualVibrationLevel = level;
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.FOOT_VIBRATION.ordinal(),
                    level
            );
            if (CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(
                        uInfinityProgramConstants.ControlCmdType.MANUAL_VIBRATION, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(
                        uInfinityProgramConstants.ControlCmdType.MANUAL_VIBRATION, mPendingBtCmd);
            }
        }
    }

    /**
     * Writes only when a listener is attached, a command is pending and the page is not in preset
     * mode. If any check fails, the command stays pending for a later call.
     */
    private void writeAndClearPendingBtCmd() {
        if (mMassageProgramSetCmdListener != null && mPendingBtCmd != null && !mIsPresetMode) {

            mMassageProgramSetCmdListener.requestWriteBtCmd(mPendingBtCmd);
            mPendingBtCmd = null;
        }
    }

    /**
     * Choosing a level on the selected control sends the pending command; choosing on another
     * control only moves the highlight. Traced: with warm air selected, picking vibration high
     * sets pending to MANUAL_VIBRATING_HIGH and moves the highlight without writing. Picking
     * vibration low next replaces pending with MANUAL_VIBRATING_LOW and writes that.
     */
    private void setSelectedBtn(int controlId) {

        if (mCurrentControlId == controlId) {
            writeAndClearPendingBtCmd();

            // already selected: only send the pending command
            return;
        }
        mCurrentControlId = controlId;

        // Clears all three highlights first so that only the one set in the switch stays lit.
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
        }
    }

    public void setMassageProgramSetCmdListener(MassageProgramSetCmdListener listener) {
        this.mMassageProgramSetCmdListener = listener;
    }


    public void setMassageProgramIndex(int programIndex) {
        this.mMassageProgramIndex = programIndex;
    }

    /**
     * True disables the buttons of all three controls and false enables them; levels and the
     * pending command are untouched.
     */
    public void isDisableAllControl(boolean isCancel) {
        AppLog.e("is disable all control");
        mWarmAirControl.setBtnEnabled(!isCancel);
        mCalfGlideControl.setBtnEnabled(!isCancel);
        mVibrationControl.setBtnEnabled(!isCancel);
    }

    /**
     * In preset mode pending commands are not written.
     */
    public void setIsPresetMode(Boolean isPresetProgram) {
        // Unboxes the Boolean, so passing null throws NullPointerException.
        this.mIsPresetMode = isPresetProgram;
    }

    public void setBodyType(ManualMassageSettingsActivityLuxe.SettingsBodyType bodyType) {
        this.mSettingsBodyType = bodyType;
    }

    /**
     * Static, so it can run with no page shown. It writes the off index 3 for all three settings,
     * then reloads the static levels from AppSettings so they match what was stored. Pages that
     * already exist keep their displayed levels; the next initControlsValue picks up the stored
     * ones.
     */
    public static void clearSettings() {
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.FOOT_WARM_AIR.ordinal(),
                CHOICE_WARM_AIR_OFF);
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.FOOT_CALF_GLIDE.ordinal(),
                CHOICE_CALF_GLIDE_OFF);
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.FOOT_VIBRATION.ordinal(),
                CHOICE_VIBRATION_OFF);

        sCurrentManualWarmAirLevel = AppSettings.getSettingsPrefWithIndex(
                AppSettings.MassageSettings.FOOT_WARM_AIR.ordinal());
        sCurrentManualCalfGlideLevel = AppSettings.getSettingsPrefWithIndex(
                AppSettings.MassageSettings.FOOT_CALF_GLIDE.ordinal());
        sCurrentManualVibrationLevel = AppSettings.getSettingsPrefWithIndex(
                AppSettings.MassageSettings.FOOT_VIBRATION.ordinal());
    }
}
