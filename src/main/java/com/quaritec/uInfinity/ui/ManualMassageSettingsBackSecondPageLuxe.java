/*
 * Shows shoulder and lower-back strength controls for the body types defined by
 * ManualMassageSettingsActivityLuxe and converts each picked level into a massage command. The
 * shared listener passes a pick to setPendingBtCommand, which records the level statically and in
 * preferences and registers the command with uInfinityProgramConstants. setSelectedBtn then
 * delivers the command through MassageProgramSetCmdListener once the picked control is already
 * selected. A lower-back pick always copies its level into StrengthAdjustmentBackPage, even while
 * an automatic program runs, whereas a shoulder pick copies it only outside that case. setBodyType
 * has to run before any pick, since setUpBtnAvailability switches on it.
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
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;

public class ManualMassageSettingsBackSecondPageLuxe extends LinearLayout {

    /**
     * These values override the layout ids in initView and are what the listener's controlId is
     * compared with.
     */
    private static final int CONTROL_SHOULDER_ID = 1;
    private static final int CONTROL_LOWER_BACK_ID = 2;
    private Context mContext;

    private ManualMassageSettingsActivityLuxe.SettingsBodyType mSettingsBodyType;

    private AdjustmentImageControl mShoulderControl;
    private AdjustmentImageControl mLowerBackControl;

    /**
     * Level index 0, 1 or 2 selects the entry. A larger or negative index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[] CMD_SHOULDER_ARRAY = {
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_3D_STRENGTH_1,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_3D_STRENGTH_2,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_3D_STRENGTH_3};

    public static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[] CMD_LOWER_BACK_ARRAY = {
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.LOWBACK_3D_STRENGTH_1,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.LOWBACK_3D_STRENGTH_2,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.LOWBACK_3D_STRENGTH_3};

    /**
     * Holds the command from the last pick until the listener accepts it. It stays set when
     * sending is skipped.
     */
    private uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND mPendingBtCmd = null;
    /**
     * Initially 0, which equals neither id, so the constructor's first selection takes the
     * highlighting branch.
     */
    private int mCurrentControlId;
    private MassageProgramSetCmdListener mMassageProgramSetCmdListener;

    private boolean mIsPresetMode;

    public static final AdjustmentImageControl.ImageLevel DEFAULT_LEVEL_SHOULDER = AdjustmentImageControl.ImageLevel.LOW;
    public static final AdjustmentImageControl.ImageLevel DEFAULT_LEVEL_LOWER_BACK = AdjustmentImageControl.ImageLevel.LOW;

    /**
     * Static fields, shared by every instance and kept across page rebuilds. Null makes initView
     * show the LOW defaults.
     */
    public static AdjustmentImageControl.ImageLevel sCurrentManualShoulderLevel = null;
    public static AdjustmentImageControl.ImageLevel sCurrentManualLowerBackLevel = null;

    /**
     * Storing the command first lets the two selection calls after it send it. In NECK mode, a
     * shoulder pick at index 2 with shoulder already selected stores SHOULDER_3D_STRENGTH_3 and
     * sends it in setSelectedBtn(1). setUpBtnAvailability then finds nothing pending.
     */
    private AdjustmentControlChangedListener mAdjustmentControlChangedListener =
            new AdjustmentControlChangedListener() {
                @Override
                public void onSelect(int controlId, int levelIndex) {
                    setPendingBtCommand(controlId, levelIndex);
                    setSelectedBtn(controlId);
                    setUpBtnAvailability();
                }
            };

    public ManualMassageSettingsBackSecondPageLuxe(Context context) {
        this(context, null);
    }

    public ManualMassageSettingsBackSecondPageLuxe(Context context, AttributeSet attr) {
        super(context, attr);
        this.mContext = context;
        initView();
    }

    private void initView() {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(mContext).inflate(R.layout.view_manual_massage_settings_back_second, this, true);

        mShoulderControl =
                (AdjustmentImageControl) findViewById(R.id.strength_adjustment_page_control_shoulder);
        mLowerBackControl =
                (AdjustmentImageControl) findViewById(R.id.strength_adjustment_page_control_lower_back);
        mShoulderControl.setBtnText(R.string.adjustment_shoulder);
        mLowerBackControl.setBtnText(R.string.adjustment_lower_back);

        mShoulderControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mLowerBackControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);

        // Done after the listeners are attached. The ids reported by the controls must be these
        // for the checks in setPendingBtCommand to match.
        mShoulderControl.setId(CONTROL_SHOULDER_ID);
        mLowerBackControl.setId(CONTROL_LOWER_BACK_ID);

        setSelectedBtn(CONTROL_SHOULDER_ID);

        mShoulderControl.setImageLevel(sCurrentManualShoulderLevel == null ?
                DEFAULT_LEVEL_SHOULDER : sCurrentManualShoulderLevel);
        mLowerBackControl.setImageLevel(sCurrentManualLowerBackLevel == null ?
                DEFAULT_LEVEL_LOWER_BACK : sCurrentManualLowerBackLevel);
    }

    private void setPendingBtCommand(int id, int level){
        // True when some program other than the manual one is running. In that state, shoulder
        // picks skip the auto-strength preference and StrengthAdjustmentBackPage's level.
        boolean isAutoStrengthUsed = CommonActivity.getIsAnyProgramActive() &&
                !CommonActivity.getIsManualProgramActive();

        if (id == CONTROL_SHOULDER_ID){
            mPendingBtCmd = CMD_SHOULDER_ARRAY[level];

            sCurrentManualShoulderLevel = AdjustmentImageControl.getImageLevelFromOrdinal(level);
            // Written on each pick so that clearSettings can rebuild the static level from it.
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_SECOND_SHOULDER.ordinal(), level);
            if (!isAutoStrengthUsed) {
                AppSettings
                        .setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_BACK_SHOULDER.ordinal(), level);
                StrengthAdjustmentBackPage.sCurrentShoulderLevel = sCurrentManualShoulderLevel;
            }

            // With the manual program running, the command becomes its initial value; otherwise it
            // is stored as a changed value.
            if(CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.SHOULDER_STRENGTH, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.SHOULDER_STRENGTH, mPendingBtCmd);
            }
        } else if (id == CONTROL_LOWER_BACK_ID){
            mPendingBtCmd = CMD_LOWER_BACK_ARRAY[level];

            // The chained assignment updates StrengthAdjustmentBackPage's lower-back level on
            // every pick, regardless of isAutoStrengthUsed. Only the auto-strength preference
            // below depends on that flag.
            sCurrentManualLowerBackLevel = StrengthAdjustmentBackPage.sCurrentLowerBackLevel
                    = AdjustmentImageControl.getImageLevelFromOrdinal(level);
            AppSettings
                    .setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_SECOND_LOWER_BACK.ordinal(), level);
            if (!isAutoStrengthUsed) {
                StrengthAdjustmentBackPage.sCurrentLowerBackLevel = sCurrentManualLowerBackLevel;
                AppSettings
                        .setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_BACK_LOWER_BACK.ordinal(), level);
            }

            // Same split as for the shoulder: initial command for a running manual program,
            // changed command otherwise.
            if(CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.LOWER_BACK_STRENGTH, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.LOWER_BACK_STRENGTH, mPendingBtCmd);
            }
        }
    }

    /**
     * Reselecting the current control sends the pending command. Choosing the other control only
     * changes which one is highlighted.
     */
    private void setSelectedBtn(int newControlId) {
        if (mCurrentControlId == newControlId) {
            writeAndClearPendingBtCmd();
        } else {
            mCurrentControlId = newControlId;
            mShoulderControl.setBtnIsSelected(false);
            mLowerBackControl.setBtnIsSelected(false);

            switch (newControlId){
                case CONTROL_SHOULDER_ID:
                    mShoulderControl.setBtnIsSelected(true);
                    break;
                case CONTROL_LOWER_BACK_ID:
                    mLowerBackControl.setBtnIsSelected(true);
                    break;
            }
        }
    }

    /**
     * The command is cleared only after it is handed over. With no listener, or with preset mode
     * on, it waits for a later call.
     */
    private void writeAndClearPendingBtCmd(){
        if (mMassageProgramSetCmdListener != null && mPendingBtCmd != null && !mIsPresetMode) {
            mMassageProgramSetCmdListener.requestWriteBtCmd(mPendingBtCmd);
            mPendingBtCmd = null;
        }
    }

    public void setMassageProgramSetCmdListener(
            MassageProgramSetCmdListener massageProgramSetCmdListener) {
        this.mMassageProgramSetCmdListener = massageProgramSetCmdListener;
    }

    /**
     * Unboxing a null Boolean here throws NullPointerException.
     */
    public void setIsPresetMode(Boolean presetMode) {
        mIsPresetMode = presetMode;
    }

    public void setBodyType(ManualMassageSettingsActivityLuxe.SettingsBodyType bodyType){
        mSettingsBodyType = bodyType;
        setUpBtnAvailability();
    }

    /**
     * A null body type makes this switch throw NullPointerException, so setBodyType must precede
     * any pick or isDisableAllControl(false). Each branch selects its control and disables the
     * other, and nothing here re-enables a control.
     */
    private void setUpBtnAvailability(){
        switch (mSettingsBodyType){
            case BACK:
                setSelectedBtn(CONTROL_LOWER_BACK_ID);
                mShoulderControl.setBtnEnabled(false);
                break;
            case NECK:
                setSelectedBtn(CONTROL_SHOULDER_ID);
                mLowerBackControl.setBtnEnabled(false);
                break;
        }
    }

    /**
     * Passing true disables both controls. Passing false enables both, then reapplies the
     * body-type rule, which disables the non-matching one.
     */
    public void isDisableAllControl(boolean isFront){
        mLowerBackControl.setBtnEnabled(!isFront);
        mShoulderControl.setBtnEnabled(!isFront);
        if (!isFront){
            setUpBtnAvailability();
        }
    }

    /**
     * Resets the static levels to the indexes that setPendingBtCommand persisted, which the next
     * initView then displays.
     */
    public static void clearSettings(){
        sCurrentManualShoulderLevel = AdjustmentImageControl.getImageLevelFromOrdinal(
                AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_SECOND_SHOULDER.ordinal()));
        sCurrentManualLowerBackLevel = AdjustmentImageControl.getImageLevelFromOrdinal(
                AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_SECOND_LOWER_BACK.ordinal()));
    }
}
