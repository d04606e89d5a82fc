/*
 * Shows one page of air-massage controls for four body zones (upper arms, lower arms, thighs,
 * seat), each offering an ON/OFF choice. A tap passes through the shared listener:
 * setPendingBtCommand maps the chosen level to a device command, saves it in the static level
 * fields and AppSettings, and records it in uInfinityProgramConstants. setSelectedBtn then decides
 * whether to send it. The pending command goes out through the MassageProgramSetCmdListener only
 * when the control being selected is already the current one. setBodyType locks the page to one
 * zone, keeps the other three disabled, and prepares that zone's stored command. The static levels
 * and clearSettings are shared by every instance, so a newly built page shows the last chosen
 * levels.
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
import com.quaritec.uInfinity.util.AppSettings;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;

/**
 * View used in the manual massage settings.
 * There is a preference array for levels of the controls.
 * The controls include: upper arms, lower arms, thighs, seat
 * Air massage options: ON, OFF
 * */
public class ManualMassageSettingsAirFirstPageLuxe extends LinearLayout {

    /**
     * Starts at 0, which matches no control id, so the first setSelectedBtn call always changes
     * the highlight. Reselecting the same id is what triggers sending the pending command.
     */
    private int mCurrentControlId;
    /**
     * When true, writeAndClearPendingBtCmd never sends, and setBodyType does not prepare a
     * command.
     */
    private boolean mIsPresetMode;
    private int mMassageProgramIndex;
    /**
     * Stays null until setBodyType is called; setUpBtnAvailability switches on it to decide which
     * zone stays enabled.
     */
    private ManualMassageSettingsActivityLuxe.SettingsBodyType mSettingsBodyType;

    private AdjustmentTextControl mHeadControl;
    private AdjustmentTextControl mUpperArmsControl;
    private AdjustmentTextControl mLowerArmsControl;
    private AdjustmentTextControl mThighsControl;
    private AdjustmentTextControl mSeatControl;
    private Context mContext;

    // Control id
    private static final int CONTROL_UPPER_ARMS_ID = 1;
    /**
     * These small ids replace the inflated view ids in initView; setPendingBtCommand and
     * setSelectedBtn compare against them.
     */
    private static final int CONTROL_LOWER_ARMS_ID = 2;
    private static final int CONTROL_THIGHS_ID = 3;
    private static final int CONTROL_SEAT_ID = 4;

    // Levels of ON/OFF
    public static final int CHOICE_HEAD_ON = 2;
    /**
     * The values 2 and 3 match the positions of the ON and OFF commands in the CMD_*_ARRAY tables,
     * so a level can index those tables directly.
     */
    public static final int CHOICE_HEAD_OFF = 3;
    public static final int CHOICE_UPPER_ARMS_ON = 2;
    public static final int CHOICE_UPPER_ARMS_OFF = 3;
    public static final int CHOICE_LOWER_ARMS_ON = 2;
    public static final int CHOICE_LOWER_ARMS_OFF = 3;
    public static final int CHOICE_THIGH_ON = 2;
    public static final int CHOICE_THIGH_OFF = 3;
    public static final int CHOICE_SEAT_ON = 2;
    public static final int CHOICE_SEAT_OFF = 3;

    // Default levels
    public static final int DEFAULT_LEVEL_HEAD = 3;
    /**
     * Each default of 3 is the OFF position in the command tables, so a zone with no stored level
     * starts as OFF.
     */
    public static final int DEFAULT_LEVEL_UPPER_ARMS = 3;
    public static final int DEFAULT_LEVEL_LOWER_ARMS = 3;
    public static final int DEFAULT_LEVEL_THIGH = 3;
    public static final int DEFAULT_LEVEL_SEAT = 3;

    // Store the current settings
    public static int sCurrentManualHeadLevel = -1;
    /**
     * A value of -1 means no level has been chosen yet. These fields are static, so they outlive
     * any single view and are shared by all instances.
     */
    public static int sCurrentManualUpperArmsLevel = -1;
    public static int sCurrentManualLowerArmsLevel = -1;
    public static int sCurrentManualThighsLevel = -1;
    public static int sCurrentManualSeatLevel = -1;

    // Store the commands
    private UINFINITY_OPERATION_COMMAND mPendingBtCmd = null;

    /**
     * Indexed by level id: positions 0 and 1 give NONE, 2 gives the ON command and 3 gives the OFF
     * command. The other zone tables follow the same layout.
     */
    public static final UINFINITY_OPERATION_COMMAND[] CMD_HEAD_ARRAY = {
            UINFINITY_OPERATION_COMMAND.NONE,
            UINFINITY_OPERATION_COMMAND.NONE,
            UINFINITY_OPERATION_COMMAND.HEAD_AIR_ON,
            UINFINITY_OPERATION_COMMAND.HEAD_AIR_OFF
    };

    public static final UINFINITY_OPERATION_COMMAND[] CMD_UPPER_ARMS_ARRAY = {
            UINFINITY_OPERATION_COMMAND.NONE,
            UINFINITY_OPERATION_COMMAND.NONE,
            UINFINITY_OPERATION_COMMAND.MANUAL_SHOULDER_AIR_ON,
            UINFINITY_OPERATION_COMMAND.MANUAL_SHOULDER_AIR_OFF
    };

    public static final UINFINITY_OPERATION_COMMAND[] CMD_LOWER_ARMS_ARRAY = {
            UINFINITY_OPERATION_COMMAND.NONE,
            UINFINITY_OPERATION_COMMAND.NONE,
            UINFINITY_OPERATION_COMMAND.MANUAL_ARM_AIR_ON,
            UINFINITY_OPERATION_COMMAND.MANUAL_ARM_AIR_OFF
    };

    public static final UINFINITY_OPERATION_COMMAND[] CMD_THIGHS_ARRAY = {
            UINFINITY_OPERATION_COMMAND.NONE,
            UINFINITY_OPERATION_COMMAND.NONE,
            UINFINITY_OPERATION_COMMAND.THIGHS_AIR_ON,
            UINFINITY_OPERATION_COMMAND.THIGHS_AIR_OFF
    };

    public static final UINFINITY_OPERATION_COMMAND[] CMD_SEAT_ARRAY = {
            UINFINITY_OPERATION_COMMAND.NONE,
            UINFINITY_OPERATION_COMMAND.NONE,
            UINFINITY_OPERATION_COMMAND.MANUAL_SEAT_AIR_ON,
            UINFINITY_OPERATION_COMMAND.MANUAL_SEAT_AIR_OFF
    };

    /**
     * Receives the commands to write. While it is null, a pending command is kept and never sent.
     */
    private MassageProgramSetCmdListener mMassageProgramSetCmdListener;
    /**
     * One instance is shared by all four controls, which tell themselves apart by the controlId
     * set in initView.
     */
    private AdjustmentControlChangedListener mAdjustmentControlChangedListener =
            new AdjustmentControlChangedListener() {

        /**
         * onSelect:
         *     1. setPendingBtCommand
         *     2. setSelectedBtn
         *     3. setUpBtnAvailability
         * */
        @Override
        public void onSelect(int controlId, int levelId) {
            // setPendingBtCommand
            setPendingBtCommand(controlId, levelId);

            // setSelectedBtn
            setSelectedBtn(controlId);

            // This runs after setSelectedBtn and reselects the zone fixed by setBodyType. For
            // example, if the body type is UPPER_ARMS and a tap on upper arms has already sent its
            // command, the pending field is now null, so this second selection sends nothing.
            setUpBtnAvailability();
        }

    };

    /**
     * Delegates with null attributes so that code creation and XML inflation share one setup path.
     */
    public ManualMassageSettingsAirFirstPageLuxe(Context context) {
        this(context, null);
    }

    public ManualMassageSettingsAirFirstPageLuxe(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    /**
     * Inflate the layout and set up the controls
     * */
    private void initView() {
        // Vertical, so the inflated rows stack top to bottom.
        setOrientation(VERTICAL);

        final LayoutInflater inflater = LayoutInflater.from(mContext);
        // Attaches the inflated layout directly to this LinearLayout, which lets findViewById
        // below find the controls.
        inflater.inflate(R.layout.view_manual_massage_settings_air_first, this, true);

        mUpperArmsControl = (AdjustmentTextControl) findViewById(R.id.air_page_control_upper_arms);
        mLowerArmsControl = (AdjustmentTextControl) findViewById(R.id.air_page_control_lower_arms);
        mThighsControl = (AdjustmentTextControl) findViewById(R.id.air_page_control_thighs);
        mSeatControl = (AdjustmentTextControl) findViewById(R.id.air_page_control_seat);

        // Sets each zone's label text.
        mUpperArmsControl.setBtnText(R.string.adjustment_upper_arms);
        mLowerArmsControl.setBtnText(R.string.adjustment_lower_arms);
        mThighsControl.setBtnText(R.string.adjustment_thighs);
        mSeatControl.setBtnText(R.string.adjustment_seat);

        mUpperArmsControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mLowerArmsControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mThighsControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mSeatControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);

        // All four controls use the air layout mode, which suits a two-choice ON/OFF control.
        mUpperArmsControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_AIR);
        mLowerArmsControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_AIR);
        mThighsControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_AIR);
        mSeatControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_AIR);

        // Each control gets the same two choices, ON first and OFF second.
        mUpperArmsControl.setChoices(new String[]{
                getResources().getString(R.string.adjustment_level_on),
                getResources().getString(R.string.adjustment_level_off)});
        mLowerArmsControl.setChoices(new String[]{
                getResources().getString(R.string.adjustment_level_on),
                getResources().getString(R.string.adjustment_level_off)});
        mThighsControl.setChoices(new String[]{
                getResources().getString(R.string.adjustment_level_on),
                getResources().getString(R.string.adjustment_level_off)});
        mSeatControl.setChoices(new String[]{
                getResources().getString(R.string.adjustment_level_on),
                getResources().getString(R.string.adjustment_level_off)});

        // The ids must be assigned before setSelectedBtn and the listener callbacks compare
        // against them.
        mUpperArmsControl.setId(CONTROL_UPPER_ARMS_ID);
        mLowerArmsControl.setId(CONTROL_LOWER_ARMS_ID);
        mThighsControl.setId(CONTROL_THIGHS_ID);
        mSeatControl.setId(CONTROL_SEAT_ID);

        // mCurrentControlId is still 0 here, so this only highlights upper arms. No command is
        // pending yet, so nothing is sent.
        setSelectedBtn(CONTROL_UPPER_ARMS_ID);

        // Runs last so that the stored static levels, or the defaults, are applied to controls
        // that are fully configured.
        initControlsValue();
    }

    /**
     * Init the levels of the 4 controls:
     *     1. upper arms
     *     2. lower arms
     *     3. thighs
     *     4. seat
     * */
    private void initControlsValue() {
        // For example, after clearSettings has stored level 3, that level is used; on first use
        // the value is still -1, so DEFAULT_LEVEL_UPPER_ARMS (3) is applied.
        mUpperArmsControl.setSelectedLevel((sCurrentManualUpperArmsLevel == -1)? DEFAULT_LEVEL_UPPER_ARMS : sCurrentManualUpperArmsLevel);
        mLowerArmsControl.setSelectedLevel((sCurrentManualLowerArmsLevel == -1)? DEFAULT_LEVEL_LOWER_ARMS : sCurrentManualLowerArmsLevel);
        mThighsControl.setSelectedLevel((sCurrentManualThighsLevel == -1)? DEFAULT_LEVEL_THIGH : sCurrentManualThighsLevel);
        mSeatControl.setSelectedLevel((sCurrentManualSeatLevel == -1)? DEFAULT_LEVEL_SEAT : sCurrentManualSeatLevel);
    }

    /**
     * Set user's choice:
     *     different control, different levels
     * */
    private void setPendingBtCommand(int controlId, int levelId) {
        // Keep the pending command
        if (controlId == CONTROL_UPPER_ARMS_ID) {
            // Example: levelId 2 gives MANUAL_SHOULDER_AIR_ON, and levelId 3 gives
            // MANUAL_SHOULDER_AIR_OFF.
            mPendingBtCmd = CMD_UPPER_ARMS_ARRAY[levelId];
            sCurrentManualUpperArmsLevel = levelId;

            // Persists the level under this zone's settings slot so that clearSettings and later
            // reads work on the same value.
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_UPPER_ARM.ordinal(), levelId);
            // With a manual program active, the command is recorded as an init command for this
            // zone; otherwise it is recorded as a changed command.
            if (CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_UPPER_ARMS, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_UPPER_ARMS, mPendingBtCmd);
            }

        } else if (controlId == CONTROL_LOWER_ARMS_ID) {
            mPendingBtCmd = CMD_LOWER_ARMS_ARRAY[levelId];
            sCurrentManualLowerArmsLevel = levelId;

            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_LOWER_ARM.ordinal(), levelId);
            if (CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_LOWER_ARMS, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_LOWER_ARMS, mPendingBtCmd);
            }

        } else if (controlId == CONTROL_THIGHS_ID) {
            mPendingBtCmd = CMD_THIGHS_ARRAY[levelId];
            sCurrentManualThighsLevel = levelId;

            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_THIGH.ordinal(), levelId);
            if (CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_THIGHS, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_THIGHS, mPendingBtCmd);
            }

        } else if (controlId == CONTROL_SEAT_ID) {
            mPendingBtCmd = CMD_SEAT_ARRAY[levelId];
            sCurrentManualSeatLevel = levelId;

            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_SEAT.ordinal(), levelId);
            if (CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_SEAT,mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_SEAT,mPendingBtCmd);
            }
        }
    }

    /**
     * Requests writing the pending bt cmd, then clears it
     * */
    private void writeAndClearPendingBtCmd() {
        // The pending command is cleared only after it is sent. In preset mode, or with no
        // listener, it stays set.
        if (mMassageProgramSetCmdListener != null) {
            if (mPendingBtCmd != null && !mIsPresetMode) {
                mMassageProgramSetCmdListener.requestWriteBtCmd(mPendingBtCmd);
                mPendingBtCmd = null;
            }
        }
    }

    /**
     * Set the btn as selected
     * */
    private void setSelectedBtn(int controlId) {
        // Already selected: only write the pending command
        if (mCurrentControlId == controlId) {
            // A second selection of the current control is the signal to send, so onSelect
            // followed by setUpBtnAvailability never sends the same command twice.
            writeAndClearPendingBtCmd();
            return;
        }
        // Updated before the highlight changes, so the next call with this id takes the send path
        // above.
        mCurrentControlId = controlId;

        // Clear the selected status
        mUpperArmsControl.setBtnIsSelected(false);
        mLowerArmsControl.setBtnIsSelected(false);
        mThighsControl.setBtnIsSelected(false);
        mSeatControl.setBtnIsSelected(false);

        // set current pressed button as selected status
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

    /**
     * Must be set before any command can be sent.
     */
    public void setMassageProgramSetCmdListener(MassageProgramSetCmdListener mMassageProgramSetCmdListener) {
        this.mMassageProgramSetCmdListener = mMassageProgramSetCmdListener;
    }

    /**
     * Stores the program index; no method here reads it.
     */
    public void setMassageProgramIndex(int mMassageProgramIndex) {
        this.mMassageProgramIndex = mMassageProgramIndex;
    }

    /**
     * The Boolean is unboxed into the primitive field.
     */
    public void setIsPresetMode(Boolean isPresetMode){
        mIsPresetMode = isPresetMode;
    }

    /**
     * setUpBtnAvailability runs first, so any command already pending when the zone is reselected
     * may be sent before the new one is prepared.
     */
    public void setBodyType(ManualMassageSettingsActivityLuxe.SettingsBodyType bodyType) {
        mSettingsBodyType = bodyType;
        setUpBtnAvailability();
        // The prepared command is not sent here. It waits until the same control is selected
        // again, for example by isDisableAllControl(false) or by a tap.
        if (!mIsPresetMode) {
            // Prepare the pending command from the stored level of this body part
            switch (bodyType) {
                case UPPER_ARMS:
                    // Indexes with the stored static level, so it relies on a level of 2 or 3
                    // having been set by a tap or by clearSettings.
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
                default:
                    break;
            }

            CommonActivity.getIsManualProgramActive();
        }
    }

    /**
     * Selects the body type's control and disables the other three. It never enables anything;
     * re-enabling is done by isDisableAllControl(false).
     */
    private void setUpBtnAvailability() {
        switch (mSettingsBodyType) {
            case UPPER_ARMS:
                setSelectedBtn(CONTROL_UPPER_ARMS_ID);
                // The head control is not part of this page, so only three controls need
                // disabling.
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
            default:
                break;
        }

    }

    /**
     * Enabling all four and then calling setUpBtnAvailability re-disables every zone except the
     * body type's zone, and reselecting that zone may send its pending command.
     */
    public void isDisableAllControl(boolean isDisable) {
        mUpperArmsControl.setBtnEnabled(!isDisable);
        mLowerArmsControl.setBtnEnabled(!isDisable);
        mThighsControl.setBtnEnabled(!isDisable);
        mSeatControl.setBtnEnabled(!isDisable);
        if (!isDisable) {
            setUpBtnAvailability();
        }
    }

    /**
     * Clear all the settings
     * */
    public static void clearSettings() {
        // Set as OFF
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_HEAD.ordinal(), CHOICE_HEAD_OFF);
        // Writes OFF (3) for every zone, including the head slot, which has no control on this
        // page.
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_UPPER_ARM.ordinal(), CHOICE_UPPER_ARMS_OFF);
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_LOWER_ARM.ordinal(), CHOICE_LOWER_ARMS_OFF);
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_THIGH.ordinal(), CHOICE_THIGH_OFF);
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_SEAT.ordinal(), CHOICE_SEAT_OFF);

        // Store the initial value
        sCurrentManualHeadLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_HEAD.ordinal());
        // Reads the values back from AppSettings so that the static levels match what was stored.
        // The next initControlsValue call then shows every zone as OFF.
        sCurrentManualUpperArmsLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_UPPER_ARM.ordinal());
        sCurrentManualLowerArmsLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_LOWER_ARM.ordinal());
        sCurrentManualThighsLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_THIGH.ordinal());
        sCurrentManualSeatLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_SEAT.ordinal());
    }

}
