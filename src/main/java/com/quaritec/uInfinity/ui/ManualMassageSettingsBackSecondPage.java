/*
 * Presents two strength controls, shoulder and lower back, and turns a level picked on either one
 * into a massage command. A pick goes from the shared listener into setPendingBtCommand, which
 * stores the level in static fields and preferences and registers the command with
 * uInfinityProgramConstants. It then goes into setSelectedBtn, which sends the pending command
 * through MassageProgramSetCmdListener once the picked control is already the selected one.
 * setBodyType must run before any pick, because setUpBtnAvailability switches on the body type to
 * decide which control stays usable. The static levels outlive the view, so a rebuilt page shows
 * the last levels, and clearSettings reloads them from preferences.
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

public class ManualMassageSettingsBackSecondPage extends LinearLayout {

    /**
     * These ids replace the layout ids in initView. They are the values the listener receives and
     * the keys that setPendingBtCommand and setSelectedBtn compare against.
     */
    private static final int CONTROL_SHOULDER_ID = 1;
    private static final int CONTROL_LOWER_BACK_ID = 2;
    private Context mContext;

    private ManualMassageSettingsActivity.SettingsBodyType mSettingsBodyType;

    private AdjustmentImageControl mShoulderControl;
    private AdjustmentImageControl mLowerBackControl;

    /**
     * Indexed by the control's level index, 0 to 2. Any other index throws
     * ArrayIndexOutOfBoundsException in setPendingBtCommand.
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
     * Command built by the latest pick and not yet sent. It is reset to null only after it has
     * been handed to the listener.
     */
    private uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND mPendingBtCmd = null;
    /**
     * Starts at 0, which matches neither control id, so the first setSelectedBtn call in initView
     * takes the branch that changes the selection.
     */
    private int mCurrentControlId;
    private MassageProgramSetCmdListener mMassageProgramSetCmdListener;

    private boolean mIsPresetMode;

    public static final AdjustmentImageControl.ImageLevel DEFAULT_LEVEL_SHOULDER = AdjustmentImageControl.ImageLevel.LOW;
    public static final AdjustmentImageControl.ImageLevel DEFAULT_LEVEL_LOWER_BACK = AdjustmentImageControl.ImageLevel.LOW;

    /**
     * Static so the picked levels survive recreating the page. Null means nothing was picked yet,
     * and initView then falls back to the LOW defaults.
     */
    public static AdjustmentImageControl.ImageLevel sCurrentManualShoulderLevel = null;
    public static AdjustmentImageControl.ImageLevel sCurrentManualLowerBackLevel = null;

    /**
     * The command is stored before the selection calls so they can send it. Example in BACK mode
     * with shoulder selected: a lower-back pick at index 1 stores LOWBACK_3D_STRENGTH_2.
     * setSelectedBtn(2) only moves the highlight, then setUpBtnAvailability calls
     * setSelectedBtn(2) again, which now matches and sends the command.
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

    public ManualMassageSettingsBackSecondPage(Context context) {
        this(context, null);
    }

    public ManualMassageSettingsBackSecondPage(Context context, AttributeSet attr) {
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

        // The ids are set after the listener is attached. The controls must report these values
        // for the id checks in setPendingBtCommand to match.
        mShoulderControl.setId(CONTROL_SHOULDER_ID);
        mLowerBackControl.setId(CONTROL_LOWER_BACK_ID);

        setSelectedBtn(CONTROL_SHOULDER_ID);

        mShoulderControl.setImageLevel(sCurrentManualShoulderLevel == null ?
                DEFAULT_LEVEL_SHOULDER : sCurrentManualShoulderLevel);
        mLowerBackControl.setImageLevel(sCurrentManualLowerBackLevel == null ?
                DEFAULT_LEVEL_LOWER_BACK : sCurrentManualLowerBackLevel);
    }

    private void setPendingBtCommand(int id, int level){
        // True while a program other than the manual one runs. In that case a pick changes only
        // the manual values and leaves the auto-strength preference and
        // StrengthAdjustmentBackPage's level as they were.
        boolean isAutoStrengthUsed = CommonActivity.getIsAnyProgramActive() &&
                !CommonActivity.getIsManualProgramActive();

        if (id == CONTROL_SHOULDER_ID){
            mPendingBtCmd = CMD_SHOULDER_ARRAY[level];

            sCurrentManualShoulderLevel = AdjustmentImageControl.getImageLevelFromOrdinal(level);
            // Persisted on every pick, so clearSettings later reloads exactly this index.
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_SECOND_SHOULDER.ordinal(), level);
            if (!isAutoStrengthUsed) {
                AppSettings
                        .setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_BACK_SHOULDER.ordinal(), level);
                StrengthAdjustmentBackPage.sCurrentShoulderLevel = sCurrentManualShoulderLevel;
            }

            // A running manual program takes the command as its initial value; in every other case
            // it is recorded as a change.
            if(CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.SHOULDER_STRENGTH, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.SHOULDER_STRENGTH, mPendingBtCmd);
            }
        } else if (id == CONTROL_LOWER_BACK_ID){
            mPendingBtCmd = CMD_LOWER_BACK_ARRAY[level];

            sCurrentManualLowerBackLevel = AdjustmentImageControl.getImageLevelFromOrdinal(level);
            AppSettings
                    .setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_SECOND_LOWER_BACK.ordinal(), level);
            if (!isAutoStrengthUsed) {
                StrengthAdjustmentBackPage.sCurrentLowerBackLevel = sCurrentManualLowerBackLevel;
                AppSettings
                        .setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_BACK_LOWER_BACK.ordinal(), level);
            }

            if(CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.LOWER_BACK_STRENGTH, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.LOWER_BACK_STRENGTH, mPendingBtCmd);
            }
        }
    }

    /**
     * Picking the control that is already selected is what sends the command. Switching to the
     * other control only moves the highlight and leaves the command pending.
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
     * Without a listener, or in preset mode, the command is kept rather than dropped, so a later
     * matching selection can still send it.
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
     * The Boolean is unboxed on assignment, so passing null throws NullPointerException.
     */
    public void setIsPresetMode(Boolean presetMode) {
        mIsPresetMode = presetMode;
    }

    public void setBodyType(ManualMassageSettingsActivity.SettingsBodyType bodyType){
        mSettingsBodyType = bodyType;
        setUpBtnAvailability();
    }

    /**
     * A switch on a null body type throws NullPointerException, so setBodyType has to be called
     * before any pick or isDisableAllControl(false). Each branch keeps one control selected and
     * disables the other, and neither branch re-enables anything.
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
     * True disables both controls. False enables both and then applies the body-type rule again,
     * which disables the control that does not match.
     */
    public void isDisableAllControl(boolean isFront){
        mLowerBackControl.setBtnEnabled(!isFront);
        mShoulderControl.setBtnEnabled(!isFront);
        if (!isFront){
            setUpBtnAvailability();
        }
    }

    /**
     * Restores the static levels from the indexes that setPendingBtCommand stored, so the next
     * page built through initView shows those stored levels.
     */
    public static void clearSettings(){
        sCurrentManualShoulderLevel = AdjustmentImageControl.getImageLevelFromOrdinal(
                AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_SECOND_SHOULDER.ordinal()));
        sCurrentManualLowerBackLevel = AdjustmentImageControl.getImageLevelFromOrdinal(
                AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_SECOND_LOWER_BACK.ordinal()));
    }
}
