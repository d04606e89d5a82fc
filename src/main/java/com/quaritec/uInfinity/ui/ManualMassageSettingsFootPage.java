/*
 * Builds a vertical page of three foot-massage controls (warm air, calf glide, vibration) and
 * turns each level a user picks into a device operation command. A pick goes through onSelect to
 * setPendingBtCommand, which looks the level up in the matching command array, stores it in the
 * shared static level fields and in AppSettings, and registers it with uInfinityProgramConstants.
 * setSelectedBtn then either moves the highlight or, when the same control is already highlighted,
 * hands the pending command to the MassageProgramSetCmdListener. The static levels outlive any
 * page instance and seed the controls of each new page, with -1 meaning no level chosen yet.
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
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.AppSettings;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;

public class ManualMassageSettingsFootPage extends LinearLayout
{
    /**
     * Warm-air choices are indexes into CMD_WARM_AIR_ARRAY, where on and off sit at 2 and 3, and
     * indexes 0 and 1 map to NONE.
     */
    public static final int CHOICE_WARM_AIR_ON = 2; 
    public static final int CHOICE_WARM_AIR_OFF = 3; 

    /**
     * Calf-glide and vibration choices are direct indexes 0 to 3 into their command arrays, in the
     * same auto, high, low, off order.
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
     * View ids that initView gives the three controls with setId; the ctrlId arriving in onSelect
     * is compared against these values.
     */
    private static final int CONTROL_WARM_AIR_ID = 1;
    private static final int CONTROL_CALF_GLIDE_ID = 2;
    private static final int CONTROL_VIBRATION_ID = 3;

    private Context mContext;
    /**
     * Id of the highlighted control; it starts at 0, which matches no control id, so the first
     * setSelectedBtn call in initView always takes the highlight branch.
     */
    private int mCurrentControlId;

    private AdjustmentTextControl mWarmAirControl;
    private AdjustmentTextControl mCalfGlideControl;
    private AdjustmentTextControl mVibrationControl;

    /**
     * Command from the most recent selection, waiting for writeAndClearPendingBtCmd; null before
     * any selection and after a write. A later selection overwrites it whether or not it was
     * written.
     */
    private uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND mPendingBtCmd = null;

    private ManualMassageSettingsActivity.SettingsBodyType mSettingsBodyType;

    private MassageProgramSetCmdListener mMassageProgramSetCmdListener;
    private int mMassageProgramIndex;
    private boolean mIsPresetMode;

    /**
     * Each default of 3 equals the matching CHOICE_..._OFF value, so a control with no stored
     * level starts at off.
     */
    public static final int DEFAULT_LEVEL_WARM_AIR = 3;
    public static final int DEFAULT_LEVEL_CALF_GLIDE = 3;
    public static final int DEFAULT_LEVEL_VIBRATION = 3;

    /**
     * Last level chosen per control, shared by all page instances; -1 means none yet, and
     * initControlsValue then falls back to the default. Written by setPendingBtCommand and
     * clearSettings.
     */
    public static int sCurrentManualWarmAirLevel = -1;
    public static int sCurrentManualCalfGlideLevel = -1;
    public static int sCurrentManualVibrationLevel = -1;

    public static boolean sIsLegsOn = false;

    /**
     * Indexed by the selected level; a level outside 0 to 3 throws ArrayIndexOutOfBoundsException
     * in setPendingBtCommand.
     */
    public static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[] CMD_WARM_AIR_ARRAY =  
        { 
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.NONE,   
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.NONE,  
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_WARM_AIR_ON,       
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_WARM_AIR_OFF,              
        };

    public static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[] CMD_CALF_GLIDE_ARRAY =  
        { 
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_CALF_GLIDE_AUTO,     
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_CALF_GLIDE_HIGH,        
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_CALF_GLIDE_LOW,              
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_CALF_GLIDE_OFF             
        };

    public static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[] CMD_VIBRATION_ARRAY =  
        { 
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_VIBRATING_AUTO,     
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_VIBRATING_HIGH,        
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_VIBRATING_LOW,              
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_VIBRATING_OFF             
        };

    /** Constructor */
    public ManualMassageSettingsFootPage(Context context)
    {
        // Delegates so both constructors reach initView.
        this(context, null);
    }

    /** Constructor */
    public ManualMassageSettingsFootPage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        initView();
    }

    /**
     * Inflates the layout into this view and configures the three controls; the shared listener is
     * attached before the highlight and stored levels are applied.
     */
    private void initView()
    {
        this.setOrientation(VERTICAL);
        LayoutInflater.from(mContext).inflate(R.layout.view_manual_massage_settings_foot, this, true);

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

        // Highlights warm air at start; mPendingBtCmd is still null here, so nothing is written.
        setSelectedBtn(1);

        // Warm air gets two labels and the other two controls four, in the auto, high, low, off
        // order of their command arrays.
        mWarmAirControl.setChoices(new String[]{getResources().getString(R.string.adjustment_level_on), getResources().getString(R.string.adjustment_level_off)});
        mVibrationControl.setChoices(new String[]{getResources().getString(R.string.adjustment_level_auto), getResources().getString(R.string.adjustment_level_high), getResources().getString(R.string.adjustment_level_low), getResources().getString(R.string.adjustment_level_off)});
        mCalfGlideControl.setChoices(new String[]{getResources().getString(R.string.adjustment_level_auto), getResources().getString(R.string.adjustment_level_high), getResources().getString(R.string.adjustment_level_low), getResources().getString(R.string.adjustment_level_off)});

        initControlsValue();
    }

    /**
     * Restores each control from its static level, or the off default while that level is still
     * -1, so a recreated page shows the last choices.
     */
    private void initControlsValue()
    {
        mWarmAirControl.setSelectedLevel(sCurrentManualWarmAirLevel == -1 ? DEFAULT_LEVEL_WARM_AIR : sCurrentManualWarmAirLevel );
        mCalfGlideControl.setSelectedLevel(sCurrentManualCalfGlideLevel == -1 ? DEFAULT_LEVEL_CALF_GLIDE : sCurrentManualCalfGlideLevel);
        mVibrationControl.setSelectedLevel(sCurrentManualVibrationLevel == -1 ? DEFAULT_LEVEL_VIBRATION : sCurrentManualVibrationLevel);
    }

    /**
     * Each pick first records and registers the command, then updates the highlight, which is
     * where the command may be written; reversing the order would write the previously pending
     * command instead.
     */
    private AdjustmentControlChangedListener mAdjustmentControlChangedListener = new AdjustmentControlChangedListener()
    {
        public void onSelect(int ctrlId, int level)
        {
            AppLog.e("foot control onSelect id:" + ctrlId + " select level:" + level);

            setPendingBtCommand(ctrlId, level);
            setSelectedBtn(ctrlId);
        }
    };

    /**
     * Maps ctrlLevel to a command through the control's array, saves the level in the static field
     * and in AppSettings at the control's MassageSettings ordinal, then passes the command to
     * uInfinityProgramConstants as an init command while CommonActivity reports a manual program
     * active, otherwise as a changed command. An unknown ctrlId changes nothing. Example: calf
     * glide at level 2 yields MANUAL_CALF_GLIDE_LOW, while warm air at level 0 yields NONE.
     */
    private void setPendingBtCommand(int ctrlId, int ctrlLevel)
    {
        if(ctrlId == CONTROL_WARM_AIR_ID)
        {
            mPendingBtCmd = CMD_WARM_AIR_ARRAY[ctrlLevel];
            sCurrentManualWarmAirLevel = ctrlLevel;
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.FOOT_WARM_AIR.ordinal(), ctrlLevel);

            if(CommonActivity.getIsManualProgramActive() )
            {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_WARM_AIR, mPendingBtCmd);
            }
            else
            {
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_WARM_AIR, mPendingBtCmd);
            }
        }
        else if(ctrlId == CONTROL_CALF_GLIDE_ID)
        {
            mPendingBtCmd = CMD_CALF_GLIDE_ARRAY[ctrlLevel];
            sCurrentManualCalfGlideLevel = ctrlLevel;
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.FOOT_CALF_GLIDE.ordinal(), ctrlLevel);

            if(CommonActivity.getIsManualProgramActive() )
            {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_CALF_GLIDE, mPendingBtCmd);
            }
            else
            {
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_CALF_GLIDE, mPendingBtCmd);
            }
        }
        else if( ctrlId == CONTROL_VIBRATION_ID )
        {
            mPendingBtCmd = CMD_VIBRATION_ARRAY[ctrlLevel];
            sCurrentManualVibrationLevel = ctrlLevel;
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.FOOT_VIBRATION.ordinal(), ctrlLevel);

            if(CommonActivity.getIsManualProgramActive() )
            {
                uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_VIBRATION, mPendingBtCmd);
            }
            else
            {
                uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_VIBRATION, mPendingBtCmd);
            }
        }
    }

    /**
     * Writes only when a listener is set, a command is pending and preset mode is off; otherwise
     * the command stays pending and is not cleared.
     */
    private void writeAndClearPendingBtCmd()
    {
        if((mMassageProgramSetCmdListener != null) && (mPendingBtCmd != null) && (!mIsPresetMode))
        {
            mMassageProgramSetCmdListener.requestWriteBtCmd(mPendingBtCmd);
            mPendingBtCmd = null;
        }
    }

    /**
     * A pick on the control that is already highlighted sends its pending command; a pick on
     * another control only moves the highlight, leaving its command pending. Example: with warm
     * air highlighted, picking vibration low just highlights vibration; picking vibration high
     * next replaces the pending command and sends MANUAL_VIBRATING_HIGH.
     */
    private void setSelectedBtn(int ctrlId)
    {
        if(mCurrentControlId == ctrlId)
        {
            writeAndClearPendingBtCmd();
        }
        else
        {
            mCurrentControlId = ctrlId;
            // Clears all three before setting one, so only the chosen control stays highlighted;
            // an unmatched id leaves none highlighted.
            mWarmAirControl.setBtnIsSelected(false);
            mCalfGlideControl.setBtnIsSelected(false);
            mVibrationControl.setBtnIsSelected(false);

            switch(ctrlId)
            {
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
    }

    /**
     * Receiver of requestWriteBtCmd; while it is null, pending commands are kept rather than
     * written.
     */
    public void setMassageProgramSetCmdListener(MassageProgramSetCmdListener listener)
    {
        mMassageProgramSetCmdListener = listener;
    }

    public void setMassageProgramIndex(int programIdx)
    {
        mMassageProgramIndex = programIdx;
    }

    /**
     * Passing true disables all three buttons together and false enables them.
     */
    public void isDisableAllControl(boolean isDisable)
    {
        AppLog.e("is disable all control");
        mWarmAirControl.setBtnEnabled(!isDisable);
        mCalfGlideControl.setBtnEnabled(!isDisable);
        mVibrationControl.setBtnEnabled(!isDisable);
    }

    /**
     * The Boolean is unboxed into the primitive field, so null throws NullPointerException; while
     * true, writeAndClearPendingBtCmd sends nothing.
     */
    public void setIsPresetMode(Boolean isMode)
    {
        mIsPresetMode = isMode;
    }

    public void setBodyType(ManualMassageSettingsActivity.SettingsBodyType type)
    {
        mSettingsBodyType = type;
    }

    /**
     * Resets the three stored preferences to their off defaults and reloads the static levels from
     * AppSettings. Controls on a page already built keep their shown levels; only pages built
     * afterwards read the new values in initControlsValue.
     */
    public static void clearSettings()
    {
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.FOOT_WARM_AIR.ordinal(), DEFAULT_LEVEL_WARM_AIR);
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.FOOT_CALF_GLIDE.ordinal(), DEFAULT_LEVEL_CALF_GLIDE);
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.FOOT_VIBRATION.ordinal(), DEFAULT_LEVEL_VIBRATION);

        sCurrentManualWarmAirLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.FOOT_WARM_AIR.ordinal());
        sCurrentManualCalfGlideLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.FOOT_CALF_GLIDE.ordinal());
        sCurrentManualVibrationLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.FOOT_VIBRATION.ordinal());
    }
}
