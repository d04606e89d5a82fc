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
import com.quaritec.uInfinity.ui.AdjustmentImageControl.ImageLevel;
import com.quaritec.uInfinity.util.AppSettings;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;

/**
 * Air massage settings controls, page 2: Head, upper arms, lower arms, thighs, seat
 */
public class ManualMassageSettingsAirSecondPageLuxe extends LinearLayout {

    /**
     * Array of uInfinity commands, for use based on selected level
     */
    public static final UINFINITY_OPERATION_COMMAND CMD_HEAD_ARRAY[] = {
            UINFINITY_OPERATION_COMMAND.NONE,
            UINFINITY_OPERATION_COMMAND.SHOULDER_AIR_INTENSITY_1,
            UINFINITY_OPERATION_COMMAND.SHOULDER_AIR_INTENSITY_2
    };

    /**
     * Each array is indexed by control level, with index 0 for NONE and indices 1 and 2 for the
     * two intensities. This gives one entry more than the 2 levels passed to setNumOfLevel.
     */
    public static final UINFINITY_OPERATION_COMMAND CMD_UPPER_ARMS_ARRAY[] = {
            UINFINITY_OPERATION_COMMAND.NONE,
            UINFINITY_OPERATION_COMMAND.SHOULDER_AIR_INTENSITY_1,
            UINFINITY_OPERATION_COMMAND.SHOULDER_AIR_INTENSITY_2
    };

    public static final UINFINITY_OPERATION_COMMAND CMD_LOWER_ARMS_ARRAY[] = {
            UINFINITY_OPERATION_COMMAND.NONE,
            UINFINITY_OPERATION_COMMAND.ARM_PALM_AIR_INTENSITY_1,
            UINFINITY_OPERATION_COMMAND.ARM_PALM_AIR_INTENSITY_2
    };

    public static final UINFINITY_OPERATION_COMMAND CMD_THIGHS_ARRAY[] = {
            UINFINITY_OPERATION_COMMAND.NONE,
            UINFINITY_OPERATION_COMMAND.THIGHS_AIR_STRENGTH_MIDDLE,
            UINFINITY_OPERATION_COMMAND.THIGHS_AIR_STRENGTH_STRONG
    };

    public static final UINFINITY_OPERATION_COMMAND CMD_SEAT_ARRAY[] = {
            UINFINITY_OPERATION_COMMAND.NONE,
            UINFINITY_OPERATION_COMMAND.SEAT_THIGH_AIR_INTENSITY_1,
            UINFINITY_OPERATION_COMMAND.SEAT_THIGH_AIR_INTENSITY_2
    };

    /**
     * Default levels for each control
     */
    public static final ImageLevel DEFAULT_LEVEL_HEAD = ImageLevel.MID;
    public static final ImageLevel DEFAULT_LEVEL_UPPER_ARMS = ImageLevel.MID;
    public static final ImageLevel DEFAULT_LEVEL_LOWER_ARMS = ImageLevel.MID;
    public static final ImageLevel DEFAULT_LEVEL_THIGHS = ImageLevel.MID;
    public static final ImageLevel DEFAULT_LEVEL_SEAT = ImageLevel.MID;


    /**
     * Control button IDs, used to identify which controls have been selected
     */
    private static final int CONTROL_HEAD_ID = 1;
    private static final int CONTROL_UPPER_ARMS_ID = 2;
    private static final int CONTROL_LOWER_ARMS_ID = 3;
    private static final int CONTROL_THIGHS_ID = 4;
    private static final int CONTROL_SEAT_ID = 5;


    /**
     * Adjustment images controls
     */
    private AdjustmentImageControl mHeadControl;
    private AdjustmentImageControl mUpperArmsControl;
    private AdjustmentImageControl mLowerArmsControl;
    private AdjustmentImageControl mThighsControl;
    private AdjustmentImageControl mSeatControl;


    /**
     * Context
     */
    private Context mContext;


    /**
     * Currently-pending uInfinity command, which can be changed by clicking on a control.
     * When the user has finished adjusting, the command is written to BT through the set command listener.
     */
    private UINFINITY_OPERATION_COMMAND mPendingBtCmd = null;

    /**
     * Stored massage program index
     */
    private int mMassageProgramIndex;


    /**
     * Currently-selected control, identified by its ID.
     */
    private int mCurrentControlId;


    /**
     * Massage program set command listener
     */
    private MassageProgramSetCmdListener mMassageProgramSetCmdListener;


    /**
     * Boolean to identify if program is selected for presets (not active)
     * If preset mode, only the control images change, no commands are sent
     */
    private boolean mIsPresetMode;


    /**
     *  Body type for the settings
     */
    private ManualMassageSettingsActivityLuxe.SettingsBodyType mSettingsBodyType;


    /**
     * Current air levels per body part, kept across page changes.
     */
    public static ImageLevel sCurrentManualHeadLevel;
    public static ImageLevel sCurrentManualUpperArmsLevel;
    public static ImageLevel sCurrentManualLowerArmsLevel;
    public static ImageLevel sCurrentManualThighsLevel;
    public static ImageLevel sCurrentManualSeatLevel;

    /**
     * Constructor
     * @param context Context
     * @param attrs Attributes
     */
    public ManualMassageSettingsAirSecondPageLuxe(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context is stored before initView, which inflates the layout with it.
        mContext = context;
        initView();
    }


    /**
     * Second constructor variant
     */
    public ManualMassageSettingsAirSecondPageLuxe(Context context) {
        this(context, null);
    }


    private void initView() {
        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater.from(mContext).inflate(R.layout.view_manual_massage_settings_air_second_luxe, this, true);

        /**
         * Find controls
         */
        mHeadControl = (AdjustmentImageControl)findViewById(R.id.air_page_control_head);
        mUpperArmsControl = (AdjustmentImageControl)findViewById(R.id.air_page_control_upper_arms);
        mLowerArmsControl = (AdjustmentImageControl)findViewById(R.id.air_page_control_lower_arms);
        mThighsControl = (AdjustmentImageControl)findViewById(R.id.air_page_control_thighs);
        mSeatControl = (AdjustmentImageControl)findViewById(R.id.air_page_control_seat);

        mHeadControl.setBtnText(R.string.adjustment_head);
        mUpperArmsControl.setBtnText(R.string.adjustment_upper_arms);
        mLowerArmsControl.setBtnText(R.string.adjustment_lower_arms);
        mThighsControl.setBtnText(R.string.adjustment_thighs);
        mSeatControl.setBtnText(R.string.adjustment_seat);

        /**
         * Add listeners to handle touch events for each control
         */
        mHeadControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mUpperArmsControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mLowerArmsControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mThighsControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mSeatControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);

        /**
         * Set number of levels for each control. All air controls on this page have 2 levels
         */
        mHeadControl.setNumOfLevel(2);
        mUpperArmsControl.setNumOfLevel(2);
        mLowerArmsControl.setNumOfLevel(2);
        mThighsControl.setNumOfLevel(2);
        mSeatControl.setNumOfLevel(2);

        /**
         * Set IDs
         */
        mHeadControl.setId(CONTROL_HEAD_ID);
        // setId replaces the layout ids, so the controls must be found with findViewById before
        // this step. The listener reports these ids, which setPendingBtCommand and setSelectedBtn
        // compare against.
        mUpperArmsControl.setId(CONTROL_UPPER_ARMS_ID);
        mLowerArmsControl.setId(CONTROL_LOWER_ARMS_ID);
        mThighsControl.setId(CONTROL_THIGHS_ID);
        mSeatControl.setId(CONTROL_SEAT_ID);

        /**
         * Highlight first button by default
         */
        setSelectedBtn(CONTROL_HEAD_ID);


        /**
         * Set default levels
         */
        mHeadControl.setImageLevel(sCurrentManualHeadLevel == null ? DEFAULT_LEVEL_HEAD : sCurrentManualHeadLevel);
        // The static levels outlive this view, and null means no level has been stored yet, so the
        // defaults apply.
        mUpperArmsControl.setImageLevel(sCurrentManualUpperArmsLevel == null ? DEFAULT_LEVEL_UPPER_ARMS : sCurrentManualUpperArmsLevel);
        mLowerArmsControl.setImageLevel(sCurrentManualLowerArmsLevel == null ? DEFAULT_LEVEL_LOWER_ARMS : sCurrentManualLowerArmsLevel);
        mThighsControl.setImageLevel(sCurrentManualThighsLevel == null ? DEFAULT_LEVEL_THIGHS: sCurrentManualThighsLevel);
        mSeatControl.setImageLevel(sCurrentManualSeatLevel == null ? DEFAULT_LEVEL_SEAT : sCurrentManualSeatLevel);

    }


    /**
     * Set pending BT command based on the current ID of the control, and its new level.
     * @param id     ID of the control button selected
     * @param level  Level selected
     */
    private void setPendingBtCommand(int id, int level) {

        // A secondary program is one that is running but is not the manual program. Only then are
        // the auto-strength settings and the strength page levels left untouched.
        boolean secondaryProgramActive = CommonActivity.getIsAnyProgramActive() && !CommonActivity.getIsManualProgramActive();


        // An id outside 1 to 5 changes nothing, and mPendingBtCmd keeps its previous value.
        if (id == CONTROL_HEAD_ID) {
            // The level indexes the array directly, so it must be 0 to 2, and anything else throws
            // ArrayIndexOutOfBoundsException. Level 0 maps to NONE.
            mPendingBtCmd = CMD_HEAD_ARRAY[level];

            sCurrentManualHeadLevel = AdjustmentImageControl.getImageLevelFromOrdinal(level);


            /**
             *  Store program settings in shared preferences
             */
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_HEAD.ordinal(), level);

            if (!secondaryProgramActive)
            {
                /**
                 * Store auto settings if no secondary-mode program is active
                 */
                AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_HEAD.ordinal(), level);
                StrengthAdjustmentAirPageLuxe.sCurrentHeadLevel = sCurrentManualHeadLevel;
            }

            // With the manual program running, the command becomes its initial command, and
            // otherwise it is recorded as a change. The preference and static level above are
            // stored in both cases, including preset mode.
            if(CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.HEAD_STRENGTH, mPendingBtCmd);
            }
            else {
                /**
                 * Manual program is not active - request a change.
                 */
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.HEAD_STRENGTH, mPendingBtCmd);
            }
        } else if (id == CONTROL_UPPER_ARMS_ID) {
            mPendingBtCmd = CMD_UPPER_ARMS_ARRAY[level];

            sCurrentManualUpperArmsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(level);


            /**
             *  Store program settings in shared preferences
             */
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_UPPER_ARM.ordinal(), level);


            if (!secondaryProgramActive)
            {
                /**
                 * Store auto settings if no secondary-mode program is active
                 */
                AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_UPPER_ARM.ordinal(), level);
                StrengthAdjustmentAirPage.sCurrentUpperArmsLevel = sCurrentManualUpperArmsLevel;
            }
            if(CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.UPPER_ARMS_STRENGTH, mPendingBtCmd);
            }
            else {
                /**
                 * Manual program is not active - request a change
                 */
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.UPPER_ARMS_STRENGTH, mPendingBtCmd);
            }
        } else if (id == CONTROL_LOWER_ARMS_ID) {
            mPendingBtCmd = CMD_LOWER_ARMS_ARRAY[level];

            sCurrentManualLowerArmsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(level);


            /**
             *  Store program settings in shared preferences
             */
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_LOWER_ARM.ordinal(), level);


            if (!secondaryProgramActive)
            {
                StrengthAdjustmentAirPage.sCurrentLowerArmsLevel = sCurrentManualLowerArmsLevel;
                /**
                 * Store auto settings if no secondary-mode program is active
                 */
                AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_LOWER_ARM.ordinal(), level);
            }
            if(CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.LOWER_ARMS_STRENGTH, mPendingBtCmd);
            }
            else {
                /**
                 * Manual program is not active - request a change
                 */
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.LOWER_ARMS_STRENGTH, mPendingBtCmd);
            }
        } else if (id == CONTROL_THIGHS_ID) {
            mPendingBtCmd = CMD_THIGHS_ARRAY[level];

            sCurrentManualThighsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(level);


            /**
             *  Store program settings in shared preferences
             */
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_THIGH.ordinal(), level);


            if (!secondaryProgramActive)
            {
                /**
                 * Store auto settings if no secondary-mode program is active
                 */
                AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_THIGH.ordinal(), level);
                StrengthAdjustmentAirPage.sCurrentThighsLevel = sCurrentManualThighsLevel;
            }
            if(CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.THIGHS_STRENGTH, mPendingBtCmd);
            }
            else {
                /**
                 * Manual program is not active - request a change
                 */
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.THIGHS_STRENGTH, mPendingBtCmd);
            }
        } else if (id == CONTROL_SEAT_ID) {
            mPendingBtCmd = CMD_SEAT_ARRAY[level];

            sCurrentManualSeatLevel = AdjustmentImageControl.getImageLevelFromOrdinal(level);


            /**
             *  Store program settings in shared preferences
             */
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_SEAT.ordinal(), level);

            if (!secondaryProgramActive)
            {
                /**
                 * Store auto settings if no secondary-mode program is active
                 */
                AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_SEAT.ordinal(), level);
                StrengthAdjustmentAirPage.sCurrentSeatLevel = sCurrentManualSeatLevel;
            }

            if(CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.SEAT_STRENGTH, mPendingBtCmd);
            }
            else {
                /**
                 * Manual program is not active - request a change
                 */
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.SEAT_STRENGTH, mPendingBtCmd);
            }
        }
    }


    /**
     * Request that the pending command (if any) is written over BT, unless in preset mode
     */
    private void writeAndClearPendingBtCmd() {
        if ((mMassageProgramSetCmdListener != null) && (mPendingBtCmd != null)) {
            // In preset mode only the images and stored settings change, and nothing is sent over
            // BT.
            if (!mIsPresetMode) {
                mMassageProgramSetCmdListener.requestWriteBtCmd(mPendingBtCmd);
                // The command is cleared only after a write is requested. In preset mode, or with
                // no listener, it stays pending and goes out on a later write, unless a newer
                // level replaces it first.
                mPendingBtCmd = null;
            }
        }
    }


    /**
     * Set currently-selected control button
     * @param id ID of the selected control
     */
    private void setSelectedBtn(int id) {
        // The IDs start at 1, so the first call from initView, made while mCurrentControlId is
        // still 0, is always treated as a change.
        if (mCurrentControlId == id) {
            /**
             * Button selection not changing - write any pending BT command
             */
            writeAndClearPendingBtCmd();
            return;
        }

        mCurrentControlId = id;

        mHeadControl.setBtnIsSelected(false);
        mUpperArmsControl.setBtnIsSelected(false);
        mLowerArmsControl.setBtnIsSelected(false);
        mThighsControl.setBtnIsSelected(false);
        mSeatControl.setBtnIsSelected(false);

        switch (id) {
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

    /**
     * Set up massage program set command listener object
     */
    public void setMassageProgramSetCmdListener(MassageProgramSetCmdListener listener) {
        mMassageProgramSetCmdListener = listener;
    }

    /**
     * Set massage program index
     */
    public void setMassageProgramIndex(int idx) {
        mMassageProgramIndex = idx;
    }

    /**
     * Set preset mode flag
     */
    public void setIsPresetMode(Boolean isPresetMode) {
        // The value is unboxed into a primitive field, so passing null throws
        // NullPointerException.
        mIsPresetMode = isPresetMode;
    }


    /**
     * Set the body type
     */
    public void setBodyType(ManualMassageSettingsActivityLuxe.SettingsBodyType bodyType) {
        mSettingsBodyType = bodyType;
        // This reapplies the selection and disabling for the new body type, which may also write a
        // pending command.
        setUpBtnAvailability();
    }


    /**
     * Set control button availability state based on current body type
     *
     */
    private void setUpBtnAvailability() {

        /**
         * Enable/Disable the correct controls
         */

        switch (mSettingsBodyType) {
            // This method only disables controls and never re-enables them, so after a body type
            // change the controls stay off until isDisableAllControl(false) is called. The
            // setSelectedBtn call also writes any pending command when this control is already
            // selected.
            case HEAD:
                setSelectedBtn(CONTROL_HEAD_ID);

                mUpperArmsControl.setBtnEnabled(false);
                mLowerArmsControl.setBtnEnabled(false);
                mThighsControl.setBtnEnabled(false);
                mSeatControl.setBtnEnabled(false);
                break;

            case UPPER_ARMS:
                setSelectedBtn(CONTROL_UPPER_ARMS_ID);

                mHeadControl.setBtnEnabled(false);
                mLowerArmsControl.setBtnEnabled(false);
                mThighsControl.setBtnEnabled(false);
                mSeatControl.setBtnEnabled(false);
                break;

            case LOWER_ARMS:
                setSelectedBtn(CONTROL_LOWER_ARMS_ID);

                mHeadControl.setBtnEnabled(false);
                mUpperArmsControl.setBtnEnabled(false);
                mThighsControl.setBtnEnabled(false);
                mSeatControl.setBtnEnabled(false);
                break;

            // The BUTT body type maps to the seat control.
            case BUTT:
                setSelectedBtn(CONTROL_SEAT_ID);

                mHeadControl.setBtnEnabled(false);
                mUpperArmsControl.setBtnEnabled(false);
                mLowerArmsControl.setBtnEnabled(false);
                mThighsControl.setBtnEnabled(false);
                break;

            case THIGH:
                setSelectedBtn(CONTROL_THIGHS_ID);

                mHeadControl.setBtnEnabled(false);
                mUpperArmsControl.setBtnEnabled(false);
                mLowerArmsControl.setBtnEnabled(false);
                mSeatControl.setBtnEnabled(false);
                break;

            // Any other body type leaves the selection and every control's enabled state as they
            // are.
            default:
                break;
        }
    }


    /**
     * Set all controls to be disabled/enabled
     *
     * @param isDisabled boolean to disable or enable controls
     */
    public void isDisableAllControl(boolean isDisabled) {
        mHeadControl.setBtnEnabled(!isDisabled);
        mUpperArmsControl.setBtnEnabled(!isDisabled);
        mLowerArmsControl.setBtnEnabled(!isDisabled);
        mThighsControl.setBtnEnabled(!isDisabled);
        mSeatControl.setBtnEnabled(!isDisabled);

        // Every control is enabled first, then the body-type rule disables all but one again. This
        // requires setBodyType to have been called, otherwise the switch on a null body type
        // throws.
        if (!isDisabled) {
            setUpBtnAvailability();
        }
    }


    /**
     * This reloads the manual levels from the stored preferences.
     */
    public static void clearSettings() {
        sCurrentManualHeadLevel = AdjustmentImageControl.getImageLevelFromOrdinal(AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_HEAD.ordinal()));
        sCurrentManualUpperArmsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_UPPER_ARM.ordinal()));
        sCurrentManualLowerArmsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_LOWER_ARM.ordinal()));
        sCurrentManualThighsLevel = AdjustmentImageControl.getImageLevelFromOrdinal(AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_THIGH.ordinal()));
        sCurrentManualSeatLevel = AdjustmentImageControl.getImageLevelFromOrdinal(AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_SEAT.ordinal()));
    }


    /**
     * Order matters here. The command for the new level is computed first, so a tap on the control
     * that is already selected sends it at once through setSelectedBtn. A tap on a different
     * control only moves the selection and leaves the command pending.
     */
    private AdjustmentControlChangedListener mAdjustmentControlChangedListener = new AdjustmentControlChangedListener() {
        @Override
        public void onSelect(int id, int level) {
            setPendingBtCommand(id, level);
            setSelectedBtn(id);

            // This reapplies the body-type rule. Once a body type is set, this calls
            // setSelectedBtn with the id that was just selected, which takes the "unchanged" path
            // and writes the pending command, so every tap on the single enabled control is sent
            // immediately. If setBodyType has never been called, the switch on a null body type
            // throws NullPointerException.
            setUpBtnAvailability();
        }
    };
}
