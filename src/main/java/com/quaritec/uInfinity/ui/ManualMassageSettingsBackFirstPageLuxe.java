/*
 * A vertical settings panel of seven adjustment rows (type, direction, width, type speed, rolling,
 * rolling speed, back warm air) turns each user selection into a Bluetooth massage command. Each
 * pick flows through the shared listener: setPendingBtCommand stores the level in a public static
 * field, persists it through AppSettings and computes mPendingBtCmd, then setSelectedBtn moves the
 * highlight, or sends the pending command when the same row is picked again, and
 * updateBtnAvailability re-enables or greys out rows. The static levels outlive any instance and
 * feed the static helpers such as getTypeBtCommand and isAllRollingOff. setBodyType must be called
 * before the rows show stored values, and setMassageProgramSetCmdListener before any command can
 * be written. Rolling changes can also start background threads that send timed command sequences.
 */
package com.quaritec.uInfinity.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.quaritec.uInfinity.CommonActivity;
import com.quaritec.uInfinity.ManualMassageSelectionActivity;
import com.quaritec.uInfinity.ManualMassageSettingsActivityLuxe;
import com.quaritec.uInfinity.ManualMassageSettingsActivityLuxe.SettingsBodyType;
import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.listener.AdjustmentControlChangedListener;
import com.quaritec.uInfinity.listener.MassageProgramSetCmdListener;
import com.quaritec.uInfinity.ui.AdjustmentTextControl.LayoutMode;
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.AppSettings;
import com.quaritec.uInfinity.util.ManualMassageTimerService;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;

public class ManualMassageSettingsBackFirstPageLuxe extends LinearLayout {

    // Control ids
    private static final int CONTROL_TYPE_ID = 1;
    /**
     * These ids become the view ids of the seven rows in initView, and setPendingBtCommand and
     * setSelectedBtn branch on them when onSelect reports a control; mCurrentControlId starts at
     * 0, which matches none of them.
     */
    private static final int CONTROL_DIRECTION_ID = 2;
    private static final int CONTROL_WIDTH_ID = 3;
    private static final int CONTROL_TYPE_SPEED_ID = 4;
    private static final int CONTROL_ROLLING_ID = 5;
    private static final int CONTROL_ROLLING_SPEED_ID = 6;
    private static final int CONTROL_BACK_WARM_AIR_ID = 7;
    
    // Type Spinner choice values
    private static final int CHOICE_TYPE_KNEAD = 0;
    /**
     * Type levels 0 to 3 follow the order of the four type choices; getTypeBtCommand and
     * updateBtnAvailability branch on these values.
     */
    private static final int CHOICE_TYPE_TAP = 1;
    private static final int CHOICE_TYPE_DUAL = 2;
    public static final int CHOICE_TYPE_OFF = 3;
    public static final int DEFAULT_LEVEL_TYPE = 2; // Dual
    
    // Direction Spinner choice values
    private static final int CHOICE_DIRECTION_UP = 2;
    /**
     * Direction is only ever compared with 2 and 3; for knead or dual, getTypeBtCommand returns
     * null when the direction level is anything else.
     */
    private static final int CHOICE_DIRECTION_DOWN = 3;
    public static final int DEFAULT_LEVEL_DIRECTION = 3; // Down
    
    // Width Spinner choice values
    private static final int CHOICE_WIDTH_AUTO = 0;
    /**
     * Width levels 0 to 3 index CMD_WIDTH_ARRAY directly, e.g. NARROW (1) selects
     * MANUAL_WIDTH_NARROW.
     */
    private static final int CHOICE_WIDTH_NARROW = 1;
    private static final int CHOICE_WIDTH_MID = 2;
    private static final int CHOICE_WIDTH_WIDE = 3;
    public static final int DEFAULT_LEVEL_WIDTH = 0;
    
    // Type Speed Spinner choice values
    private static final int CHOICE_TYPE_SPEED_AUTO = 1;
    /**
     * getTypeBtCommand maps speed level n to array entry n - 1, e.g. HIGH (2) reads entry 1 of the
     * chosen type array.
     */
    private static final int CHOICE_TYPE_SPEED_HIGH = 2;
    private static final int CHOICE_TYPE_SPEED_LOW = 3;
    public static final int DEFAULT_LEVEL_TYPE_SPEED = 1;
    
    // Rolling Spinner choice values
    public static final int CHOICE_ROLLING_ON = 2;
    /**
     * Rolling levels index CMD_ROLLING_ARRAY directly: ON (2) gives MANUAL_ROLLING_FULL and OFF
     * (3) gives MANUAL_ROLLING_OFF.
     */
    public static final int CHOICE_ROLLING_OFF = 3;
    public static final int DEFAULT_LEVEL_ROLLING = 3; // OFF; Rolling is determined by body type selection.
    
    // Rolling Speed Spinner choice values
    private static final int CHOICE_ROLLING_SPEED_AUTO = 1;
    /**
     * Rolling speed levels 1 to 3 index CMD_ROLLING_SPEED_ARRAY, whose entry 0 is NONE.
     */
    private static final int CHOICE_ROLLING_SPEED_HIGH = 2;
    private static final int CHOICE_ROLLING_SPEED_LOW = 3;
    public static final int DEFAULT_LEVEL_ROLLING_SPEED = 1;

    // Back Warm Air Spinner choice values
    public static final int CHOICE_BACK_WARM_AIR_HIGH = 1;
    /**
     * Warm air levels 1 to 3 index CMD_BACK_WARM_AIR_ARRAY, so the default LOW (2) yields
     * BACK_WARM_AIR_LOW.
     */
    public static final int CHOICE_BACK_WARM_AIR_LOW = 2;
    public static final int CHOICE_BACK_WARM_AIR_OFF = 3;
    public static final int DEFAULT_LEVEL_BACK_WARM_AIR = 2;
    
  //Bluetooth Massage API commands
    public final static UINFINITY_OPERATION_COMMAND[] CMD_TYPE_KNEAD_UP_ARRAY = {
            UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_UP_AUTO,
            UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_UP_HIGH,
            UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_UP_LOW,
            UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_UP_OFF};
    /**
     * Every type array holds auto, high and low at 0 to 2 and the matching off command at 3; entry
     * 3 is read only when the type is switched to OFF.
     */
    public final static UINFINITY_OPERATION_COMMAND[] CMD_TYPE_KNEAD_DW_ARRAY = {
            UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_AUTO,
            UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_HIGH,
            UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_LOW,
            UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_OFF};
    public final static UINFINITY_OPERATION_COMMAND[] CMD_TYPE_TAP_ARRAY = {
        UINFINITY_OPERATION_COMMAND.MANUAL_TAP_AUTO,
        UINFINITY_OPERATION_COMMAND.MANUAL_TAP_HIGH,
        UINFINITY_OPERATION_COMMAND.MANUAL_TAP_LOW,
        UINFINITY_OPERATION_COMMAND.MANUAL_TAP_OFF};
    public final static UINFINITY_OPERATION_COMMAND[] CMD_TYPE_DUAL_UP_ARRAY = {
            UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_UP_TAP_AUTO,
            UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_UP_TAP_HIGH,
            UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_UP_TAP_LOW,
            UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_UP_TAP_OFF};
    public final static UINFINITY_OPERATION_COMMAND[] CMD_TYPE_DUAL_DW_ARRAY = {
            UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_TAP_AUTO,
            UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_TAP_HIGH,
            UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_TAP_LOW,
            UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_TAP_OFF};
    public final static UINFINITY_OPERATION_COMMAND[] CMD_WIDTH_ARRAY = {
        UINFINITY_OPERATION_COMMAND.MANUAL_WIDTH_AUTO,
        UINFINITY_OPERATION_COMMAND.MANUAL_WIDTH_NARROW,
        UINFINITY_OPERATION_COMMAND.MANUAL_WIDTH_MIDDLE,
        UINFINITY_OPERATION_COMMAND.MANUAL_WIDTH_WIDE};
    /**
     * The leading NONE entries pad these arrays so that a level value can be used as the index
     * without shifting.
     */
    public final static UINFINITY_OPERATION_COMMAND[] CMD_ROLLING_ARRAY = {
        UINFINITY_OPERATION_COMMAND.NONE,
        UINFINITY_OPERATION_COMMAND.NONE,
        UINFINITY_OPERATION_COMMAND.MANUAL_ROLLING_FULL,
        UINFINITY_OPERATION_COMMAND.MANUAL_ROLLING_OFF};
    public final static UINFINITY_OPERATION_COMMAND[] CMD_ROLLING_SPEED_ARRAY = {
        UINFINITY_OPERATION_COMMAND.NONE,
        UINFINITY_OPERATION_COMMAND.ROLLER_AUTO,
        UINFINITY_OPERATION_COMMAND.ROLLER_HIGH,
        UINFINITY_OPERATION_COMMAND.ROLLER_LOW};
    public final static UINFINITY_OPERATION_COMMAND[] CMD_BACK_WARM_AIR_ARRAY = {
            UINFINITY_OPERATION_COMMAND.NONE,
            UINFINITY_OPERATION_COMMAND.BACK_WARM_AIR_HIGH,
            UINFINITY_OPERATION_COMMAND.BACK_WARM_AIR_LOW,
            UINFINITY_OPERATION_COMMAND.BACK_WARM_AIR_OFF};

    /**
     * Rows are looked up in the inflated layout; each cast requires the view with that id to be an
     * AdjustmentTextControl.
     */
    private AdjustmentTextControl mTypeControl;
    private AdjustmentTextControl mDirectionControl;
    private AdjustmentTextControl mWidthControl;
    private AdjustmentTextControl mTypeSpeedControl;
    private AdjustmentTextControl mRollingControl;
    private AdjustmentTextControl mRollingSpeedControl;
    private AdjustmentTextControl mBackWarmAirControl;
    
    private Context mContext;
    /**
     * Id of the highlighted row; picking that row again is what sends the pending command.
     */
    private int mCurrentControlId;
    
    // Current selected program level values
    public static int sCurrentManualTypeLevel = -1;
    /**
     * -1 means unset. The fields are static, so every instance shares them; initView fills in
     * defaults only for fields still at -1, and clearSettings reloads all nine from AppSettings.
     * Rolling is stored once per body type (neck, back, butt), while the other settings are shared
     * by all body types.
     */
    public static int sCurrentManualDirectionLevel = -1;
    public static int sCurrentManualWidthLevel = -1;
    public static int sCurrentManualTypeSpeedLevel = -1;
    public static int sCurrentManualNeckRollingLevel = -1;
    public static int sCurrentManualBackRollingLevel  = -1;
    public static int sCurrentManualButtRollingLevel = -1;
    public static int sCurrentManualRollingSpeedLevel = -1;
    public static int sCurrentManualBackWarmAirLevel = -1;
    
    /**
     * Set by setPendingBtCommand and sent then nulled by writeAndClearPendingBtCmd; it stays set
     * until a write succeeds.
     */
    private UINFINITY_OPERATION_COMMAND mPendingBtCmd = null;
    
    /**
     * Chooses which of the three rolling levels the rolling row shows and writes; it stays null
     * until setBodyType is called.
     */
    private ManualMassageSettingsActivityLuxe.SettingsBodyType mSettingsBodyType;
    private MassageProgramSetCmdListener mMassageProgramSetCmdListener;
    /**
     * When true, no Bluetooth command is written from this class, yet levels, preferences and
     * uInfinityProgramConstants updates in setPendingBtCommand still happen.
     */
    private boolean mIsPresetMode;
    
    public ManualMassageSettingsBackFirstPageLuxe(Context context) {
        // Both constructors end in initView, so the rows exist as soon as the view is built.
        this(context, null);
    }

    public ManualMassageSettingsBackFirstPageLuxe(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }
    
    private void initView() {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // The layout is attached directly to this LinearLayout, so the findViewById calls below
        // search its children.
        inflater.inflate(R.layout.view_manual_massage_settings_back_first, this, true);
        mTypeControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_type);
        mDirectionControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_direction);
        mWidthControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_width);
        mTypeSpeedControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_type_speed);
        mRollingControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_rolling);
        mRollingSpeedControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_rolling_speed);
        mBackWarmAirControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_back_warm_air);

        mTypeControl.setBtnText(R.string.adjustment_type);
        mDirectionControl.setBtnText(R.string.adjustment_direction);
        mWidthControl.setBtnText(R.string.adjustment_width);
        mTypeSpeedControl.setBtnText(R.string.adjustment_type_speed);
        mRollingControl.setBtnText(R.string.adjustment_rolling);
        mRollingSpeedControl.setBtnText(R.string.adjustment_rolling_speed);
        mBackWarmAirControl.setBtnText(R.string.adjustment_warm_air);
        
        // One listener serves all seven rows; the control id passed to onSelect tells them apart.
        mTypeControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mDirectionControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mWidthControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mTypeSpeedControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mRollingControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mRollingSpeedControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mBackWarmAirControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        
        mTypeControl.setLayoutMode(LayoutMode.FUNCTION_BACK);
        mDirectionControl.setLayoutMode(LayoutMode.FUNCTION_BACK);
        mWidthControl.setLayoutMode(LayoutMode.FUNCTION_BACK);
        mTypeSpeedControl.setLayoutMode(LayoutMode.FUNCTION_BACK);
        mRollingControl.setLayoutMode(LayoutMode.FUNCTION_BACK);
        mRollingSpeedControl.setLayoutMode(LayoutMode.FUNCTION_BACK);
        mBackWarmAirControl.setLayoutMode(LayoutMode.FUNCTION_BACK);
        
        // Set choice values for the spinner dropdowns
        mTypeControl.setChoices(new String[] {
            getResources().getString(R.string.adjustment_level_knead),
            getResources().getString(R.string.adjustment_level_tap),
            getResources().getString(R.string.adjustment_level_dual),
            getResources().getString(R.string.adjustment_level_off)
        });
        // Direction and rolling offer two choices, type speed, rolling speed and warm air three,
        // and type and width four; the level values that onSelect reports for each row must match
        // the choice constants above.
        mDirectionControl.setChoices(new String[] {
            getResources().getString(R.string.adjustment_level_up),
            getResources().getString(R.string.adjustment_level_down)
        });
        mWidthControl.setChoices(new String[] {
            getResources().getString(R.string.adjustment_level_auto),
            getResources().getString(R.string.adjustment_level_narrow),
            getResources().getString(R.string.adjustment_level_mid),
            getResources().getString(R.string.adjustment_level_wide)
        });
        mTypeSpeedControl.setChoices(new String[] {
            getResources().getString(R.string.adjustment_level_auto),
            getResources().getString(R.string.adjustment_level_high),
            getResources().getString(R.string.adjustment_level_low)
        });
        mRollingControl.setChoices(new String[] {
            getResources().getString(R.string.adjustment_level_on),
            getResources().getString(R.string.adjustment_level_off)
        });
        mRollingSpeedControl.setChoices(new String[] {
            getResources().getString(R.string.adjustment_level_auto),
            getResources().getString(R.string.adjustment_level_high),
            getResources().getString(R.string.adjustment_level_low)
        });
        mBackWarmAirControl.setChoices(new String[] {
                getResources().getString(R.string.adjustment_level_warm_air_high),
                getResources().getString(R.string.adjustment_level_warm_air_low),
                getResources().getString(R.string.adjustment_level_off)
            });
        
        // These ids must match the CONTROL_*_ID values compared in setPendingBtCommand and
        // setSelectedBtn, or selections are ignored.
        mTypeControl.setId(CONTROL_TYPE_ID);
        mDirectionControl.setId(CONTROL_DIRECTION_ID);
        mWidthControl.setId(CONTROL_WIDTH_ID);
        mTypeSpeedControl.setId(CONTROL_TYPE_SPEED_ID);
        mRollingControl.setId(CONTROL_ROLLING_ID);
        mRollingSpeedControl.setId(CONTROL_ROLLING_SPEED_ID);
        mBackWarmAirControl.setId(CONTROL_BACK_WARM_AIR_ID);

        mBackWarmAirControl.setVisibility(View.VISIBLE);
        
        // mCurrentControlId is still 0 here, so this only highlights the rolling row and sends
        // nothing; a first pick on the rolling row then sends its pending command at once.
        setSelectedBtn(CONTROL_ROLLING_ID);
        
        // Defaults apply only to unset fields, so values from an earlier instance or from
        // clearSettings survive a new page. With every default applied (type DUAL, direction DOWN,
        // speed AUTO) getTypeBtCommand yields MANUAL_KNEAD_DN_TAP_AUTO.
        if (sCurrentManualTypeLevel == -1) {
            sCurrentManualTypeLevel = DEFAULT_LEVEL_TYPE;
        }
        if (sCurrentManualDirectionLevel == -1) {
            sCurrentManualDirectionLevel = DEFAULT_LEVEL_DIRECTION;
        }
        if (sCurrentManualWidthLevel == -1) {
            sCurrentManualWidthLevel = DEFAULT_LEVEL_WIDTH;
        }
        if (sCurrentManualTypeSpeedLevel == -1) {
            sCurrentManualTypeSpeedLevel = DEFAULT_LEVEL_TYPE_SPEED;
        }
        if (sCurrentManualNeckRollingLevel == -1) {
            sCurrentManualNeckRollingLevel = DEFAULT_LEVEL_ROLLING;
        }
        if (sCurrentManualBackRollingLevel == -1) {
            sCurrentManualBackRollingLevel = DEFAULT_LEVEL_ROLLING;
        }
        if (sCurrentManualButtRollingLevel == -1) {
            sCurrentManualButtRollingLevel = DEFAULT_LEVEL_ROLLING;
        }
        if (sCurrentManualRollingSpeedLevel == -1) {
            sCurrentManualRollingSpeedLevel = DEFAULT_LEVEL_ROLLING_SPEED;
        }
        if (sCurrentManualBackWarmAirLevel == -1) {
            sCurrentManualBackWarmAirLevel = DEFAULT_LEVEL_BACK_WARM_AIR;
        }
    }

    private void initControlsValue() {
        // Each -1 check repeats the default that initView applies, for any level found at -1 when
        // the body type is set.
        mTypeControl.setSelectedLevel(sCurrentManualTypeLevel == -1 ? 
                DEFAULT_LEVEL_TYPE : sCurrentManualTypeLevel);
        mDirectionControl.setSelectedLevel(sCurrentManualDirectionLevel == -1 ?  
                DEFAULT_LEVEL_DIRECTION : sCurrentManualDirectionLevel);
        mWidthControl.setSelectedLevel(sCurrentManualWidthLevel == -1 ?  
                DEFAULT_LEVEL_WIDTH : sCurrentManualWidthLevel);
        mTypeSpeedControl.setSelectedLevel(sCurrentManualTypeSpeedLevel == -1 ?  
                DEFAULT_LEVEL_TYPE_SPEED : sCurrentManualTypeSpeedLevel);
        // Rolling has no default fallback: a body type other than neck, back or butt passes -1 to
        // the rolling row.
        int rollingLevel = -1;
        if (mSettingsBodyType == SettingsBodyType.NECK){
            rollingLevel = sCurrentManualNeckRollingLevel; 
        } else if (mSettingsBodyType == SettingsBodyType.BACK) {
            rollingLevel = sCurrentManualBackRollingLevel;
        } else if (mSettingsBodyType == SettingsBodyType.BUTT) {
            rollingLevel = sCurrentManualButtRollingLevel;
        }
        mRollingControl.setSelectedLevel(rollingLevel);
        mRollingSpeedControl.setSelectedLevel(sCurrentManualRollingSpeedLevel == -1 ?  
                DEFAULT_LEVEL_ROLLING_SPEED : sCurrentManualRollingSpeedLevel);
        mBackWarmAirControl.setSelectedLevel(sCurrentManualBackWarmAirLevel == -1 ?
                DEFAULT_LEVEL_BACK_WARM_AIR : sCurrentManualBackWarmAirLevel);
        // Availability is refreshed last because it depends on the rolling level of the body type
        // just set.
        updateBtnAvailability();
    }
    
    /**
     * Automatically converts values to Bluetooth commands and stores
     * the values as SharedPreferences.
     * 
     * @param control id of the control that changed
     * @param level selected level of the control
     */
    private void setPendingBtCommand(int control, int level) {
        if (control == CONTROL_TYPE_ID) {
            // The old type is captured before being overwritten because getTypeBtCommand uses it
            // only when the new type is OFF, to pick the matching off command. Example: KNEAD with
            // direction UP switched to OFF gives CMD_TYPE_KNEAD_UP_ARRAY[3].
            int typeLevelInitial = sCurrentManualTypeLevel;
            sCurrentManualTypeLevel = level;
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_TYPE.ordinal(), 
                    level);
            mPendingBtCmd = getTypeBtCommand(typeLevelInitial);
        } else if (control == CONTROL_DIRECTION_ID) {
            sCurrentManualDirectionLevel = level;
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_DIRECTION.ordinal(), 
                    level);
            // A direction change re-sends the whole type command with the current type as the
            // previous one; if the type is OFF this yields null and nothing is pending.
            mPendingBtCmd = getTypeBtCommand(sCurrentManualTypeLevel);
        } else if (control == CONTROL_WIDTH_ID) {
            mPendingBtCmd = CMD_WIDTH_ARRAY[level];
            sCurrentManualWidthLevel = level;
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_WIDTH.ordinal(), 
                    level);
            // While a manual program runs the width command is passed as an init command,
            // otherwise as a changed command; mPendingBtCmd is set in both cases.
            if (CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(
                        uInfinityProgramConstants.ControlCmdType.MANUAL_WIDTH, mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(
                        uInfinityProgramConstants.ControlCmdType.MANUAL_WIDTH, mPendingBtCmd);
            }
        } else if (control == CONTROL_TYPE_SPEED_ID) {
            sCurrentManualTypeSpeedLevel = level;
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_TYPE_SPEED.ordinal(), 
                    level);
            // Speed changes likewise rebuild the combined type command from type, direction and
            // the new speed.
            mPendingBtCmd = getTypeBtCommand(sCurrentManualTypeLevel);
        } else if (control == CONTROL_ROLLING_ID) {
            // Anything other than NECK or BACK, including a null body type, is stored as the butt
            // rolling level.
            if (mSettingsBodyType == SettingsBodyType.NECK){
                sCurrentManualNeckRollingLevel = level;
                AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_NECK_ROLLING.ordinal(),
                        level);
            } else if (mSettingsBodyType == SettingsBodyType.BACK){
                sCurrentManualBackRollingLevel = level;
                AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_BACK_ROLLING.ordinal(),
                        level);
            } else {
                sCurrentManualButtRollingLevel = level;
                AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_BUTT_ROLLING.ordinal(),
                        level);
            }  
            
            // Issue BT warm air cmd if Neck OR Back OR Butt (only one body part is ON).
            int rollerCountOn = getNumOfRollerOn();
            // True only when this pick switched a roller on and it is now the only one on.
            // Example: neck OFF, back OFF, user picks butt ON gives count 1 and true; with neck
            // already ON the count is 2 and nothing is started.
            boolean isOnlyOneRollerOn = rollerCountOn == 1 && level == CHOICE_ROLLING_ON;
            
            if (isOnlyOneRollerOn && !mIsPresetMode) {
                // The thread waits 280 ms before each of its two writes, spacing the commands; it
                // reads the static levels when it runs, not when it is started.
                new Thread(new Runnable() {                         
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(280); 
                            // Resend the current type command
                            mMassageProgramSetCmdListener.requestWriteBtCmd(
                                    getTypeBtCommand(DEFAULT_LEVEL_DIRECTION));
                            UINFINITY_OPERATION_COMMAND warmAirCmd = 
                                    UINFINITY_OPERATION_COMMAND.BACK_WARM_AIR_LOW;
                            int currentWarmAirLevel = sCurrentManualBackWarmAirLevel;
                            // A stored warm air level picks its array entry; when unset the
                            // command stays BACK_WARM_AIR_LOW and the level saved below becomes
                            // the default (2).
                            if (currentWarmAirLevel > -1) {
                                warmAirCmd = CMD_BACK_WARM_AIR_ARRAY[currentWarmAirLevel];
                            } else {
                                currentWarmAirLevel = DEFAULT_LEVEL_BACK_WARM_AIR;
                            }
                            Thread.sleep(280);
                            // Start Warm Air              
                            mMassageProgramSetCmdListener.requestWriteBtCmd(warmAirCmd);
                            // Update Back Warm air in SharedPreferences
                            AppSettings.setSettingsPrefWithIndex(
                                    AppSettings.MassageSettings.BACK_WARM_AIR.ordinal(), currentWarmAirLevel);
                        } catch (Exception ex) {
                            // Exceptions, including an interrupted sleep, are only printed, so a
                            // failed write leaves no trace in the stored state.
                            ex.printStackTrace();
                        }
                    }
                }).start();
            }
            
            // With rolling off for the current body type, every row except rolling is disabled so
            // only rolling can be turned back on.
            if (isCurrentTypeRollingOff(mSettingsBodyType)) {
                mDirectionControl.setBtnEnabled(false);
                mTypeControl.setBtnEnabled(false);
                mTypeSpeedControl.setBtnEnabled(false);
                mRollingSpeedControl.setBtnEnabled(false);
                mWidthControl.setBtnEnabled(false);
                mBackWarmAirControl.setBtnEnabled(false);
            }
            
            if (isAllRollingOff()) {
                // Stop Warm Air + stop rollers.
                if (!mIsPresetMode) {
                    // After 560 ms this thread stops knead and tap, stores the roller, then stops
                    // warm air, with 280 ms between writes. It then records MANUAL_ROLLING_OFF as
                    // the rolling init command.
                    new Thread(new Runnable() {						
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(280); 
                                Thread.sleep(280);
                                // Stop kneading and tapping first.
                                mMassageProgramSetCmdListener.requestWriteBtCmd(
                                        UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_TAP_OFF);
                                Thread.sleep(280);
                                mMassageProgramSetCmdListener.requestWriteBtCmd(UINFINITY_OPERATION_COMMAND.ROLLER_STORAGE);
                                // Stop Warm Air
                                Thread.sleep(280);
                                mMassageProgramSetCmdListener.requestWriteBtCmd(UINFINITY_OPERATION_COMMAND.BACK_WARM_AIR_OFF);
                                // CHOICE_ROLLING_OFF (3) indexes CMD_ROLLING_ARRAY to
                                // MANUAL_ROLLING_OFF.
                                UINFINITY_OPERATION_COMMAND pendingBtCmd = 
                                        CMD_ROLLING_ARRAY[CHOICE_ROLLING_OFF];                              
                                uInfinityProgramConstants.setInitCmd(
                                        uInfinityProgramConstants.ControlCmdType.MANUAL_ROLLING,
                                        pendingBtCmd);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } 
                        }
                    }).start();
                }
            } else {
                // If the rolling row is already highlighted, setSelectedBtn sends any command
                // still pending from an earlier pick before the rolling command below is decided.
                updateBtnAvailability();
                mTypeControl.setBtnEnabled(true);
                setSelectedBtn(CONTROL_ROLLING_ID);
                // At least one roller is still on, so the level is treated as ON. Example: neck
                // ON, user sets back OFF; level becomes ON and no rolling-off command is queued.
                level = CHOICE_ROLLING_ON;
            }
            
            // Only when all rollers are off does a rolling command become pending, namely
            // MANUAL_ROLLING_OFF; the ON path leaves mPendingBtCmd as it was.
            if (level != CHOICE_ROLLING_ON) {
                mPendingBtCmd = CMD_ROLLING_ARRAY[level];
            } else if (CommonActivity.getIsManualProgramActive() && (!ManualMassageTimerService.isServiceRunning())) {
                // The area command is only sent while a manual program is active and the timer
                // service is not running, and only its first entry is used.
                UINFINITY_OPERATION_COMMAND[] areaCmds = ManualMassageSelectionActivity.getAreaMassageBtCmd();
                if (areaCmds != null && !mIsPresetMode) {                            
                        // The command is read into a final local before the thread starts, so the
                        // thread sends the value seen now even if the area commands change during
                        // the 600 ms wait.
                        final UINFINITY_OPERATION_COMMAND cmd = areaCmds[0]; 
                        new Thread(new Runnable() {                         
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(280); 
                                    Thread.sleep(320);
                                    // Roller is selected, toggle the rest of settings as roller ON
                                    mMassageProgramSetCmdListener.requestWriteBtCmd(cmd);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                            } 
                        }
                    }).start();
                }
            }
        } else if (control == CONTROL_ROLLING_SPEED_ID) {
            // Rolling speed and warm air follow the width pattern: the level indexes its array, is
            // persisted, and the command is passed as init or changed depending on whether a
            // manual program is active.
            mPendingBtCmd = CMD_ROLLING_SPEED_ARRAY[level];
            sCurrentManualRollingSpeedLevel = level;
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_ROLLING_SPEED.ordinal(), 
                    level);
            if (CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(
                        uInfinityProgramConstants.ControlCmdType.MANUAL_ROLLING_SPEED, 
                        mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(
                        uInfinityProgramConstants.ControlCmdType.MANUAL_ROLLING_SPEED, 
                        mPendingBtCmd);
            }
        } else if (control == CONTROL_BACK_WARM_AIR_ID) {
            mPendingBtCmd = CMD_BACK_WARM_AIR_ARRAY[level];
            sCurrentManualBackWarmAirLevel = level;
            AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_WARM_AIR.ordinal(),
                    level);
            if (CommonActivity.getIsManualProgramActive()) {
                uInfinityProgramConstants.setInitCmd(
                        uInfinityProgramConstants.ControlCmdType.BACK_WARM_AIR,
                        mPendingBtCmd);
            } else {
                uInfinityProgramConstants.setChangedCmd(
                        uInfinityProgramConstants.ControlCmdType.BACK_WARM_AIR,
                        mPendingBtCmd);
            }
        }
    }
    
    /**
     * Gets the BT command for the Type control.  Based on combination of 
     * Type, Direction, and Speed controls.  All controls must be set
     * to determine the BT command.
     * 
     * @param typeLevelPrevious - Previous Type level so that we can Turn off BT cmd if needed
     * @return the matching BT command, or null if there is none
     */
    public static UINFINITY_OPERATION_COMMAND getTypeBtCommand(int typeLevelPrevious) {
        // The command is chosen by nested checks on the static type, direction and speed levels,
        // e.g. TAP with speed LOW gives CMD_TYPE_TAP_ARRAY[2].
        AppLog.e("getTypeBtCommand");
        UINFINITY_OPERATION_COMMAND btCommand = null;
        if (sCurrentManualTypeLevel == CHOICE_TYPE_KNEAD) {
            switch (sCurrentManualDirectionLevel) {
                case CHOICE_DIRECTION_UP:
                    switch (sCurrentManualTypeSpeedLevel) {
                        case CHOICE_TYPE_SPEED_AUTO:
                            btCommand = CMD_TYPE_KNEAD_UP_ARRAY[0];
                            break;
                        case CHOICE_TYPE_SPEED_HIGH:
                            btCommand = CMD_TYPE_KNEAD_UP_ARRAY[1];
                            break;
                        case CHOICE_TYPE_SPEED_LOW:
                            btCommand = CMD_TYPE_KNEAD_UP_ARRAY[2];
                            break;
                        default:
                            break;
                    }
                    break;
                case CHOICE_DIRECTION_DOWN:
                    switch (sCurrentManualTypeSpeedLevel) {
                        case CHOICE_TYPE_SPEED_AUTO:
                            btCommand = CMD_TYPE_KNEAD_DW_ARRAY[0];
                            break;
                        case CHOICE_TYPE_SPEED_HIGH:
                            btCommand = CMD_TYPE_KNEAD_DW_ARRAY[1];
                            break;
                        case CHOICE_TYPE_SPEED_LOW:
                            btCommand = CMD_TYPE_KNEAD_DW_ARRAY[2];
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else if (sCurrentManualTypeLevel == CHOICE_TYPE_TAP) {
            // Tap has no direction, so only the speed level decides its command.
            switch (sCurrentManualTypeSpeedLevel) {
            case CHOICE_TYPE_SPEED_AUTO:
                btCommand = CMD_TYPE_TAP_ARRAY[0];
                break;
            case CHOICE_TYPE_SPEED_HIGH:
                btCommand = CMD_TYPE_TAP_ARRAY[1];
                break;
            case CHOICE_TYPE_SPEED_LOW:
                btCommand = CMD_TYPE_TAP_ARRAY[2];
                break;
            default:
                break;
            }
        } else if (sCurrentManualTypeLevel == CHOICE_TYPE_DUAL) {
            switch (sCurrentManualDirectionLevel) {
                case CHOICE_DIRECTION_UP:
                    switch (sCurrentManualTypeSpeedLevel) {
                        case CHOICE_TYPE_SPEED_AUTO:
                            btCommand = CMD_TYPE_DUAL_UP_ARRAY[0];
                            break;
                        case CHOICE_TYPE_SPEED_HIGH:
                            btCommand = CMD_TYPE_DUAL_UP_ARRAY[1];
                            break;
                        case CHOICE_TYPE_SPEED_LOW:
                            btCommand = CMD_TYPE_DUAL_UP_ARRAY[2];
                            break;
                        default:
                            break;
                    }
                    break;
                case CHOICE_DIRECTION_DOWN:
                    switch (sCurrentManualTypeSpeedLevel) {
                        case CHOICE_TYPE_SPEED_AUTO:
                            btCommand = CMD_TYPE_DUAL_DW_ARRAY[0];
                            break;
                        case CHOICE_TYPE_SPEED_HIGH:
                            btCommand = CMD_TYPE_DUAL_DW_ARRAY[1];
                            break;
                        case CHOICE_TYPE_SPEED_LOW:
                            btCommand = CMD_TYPE_DUAL_DW_ARRAY[2];
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else if (sCurrentManualTypeLevel == CHOICE_TYPE_OFF) {      
            // Turning the type OFF sends the off command of the previous type; for knead and dual
            // the current direction also picks between the up and down off commands.
            if (typeLevelPrevious == CHOICE_TYPE_TAP) {
               btCommand = CMD_TYPE_TAP_ARRAY[3];            
            } else if (typeLevelPrevious == CHOICE_TYPE_KNEAD) {     
                switch (sCurrentManualDirectionLevel) {
                    case CHOICE_DIRECTION_UP:
                        btCommand = CMD_TYPE_KNEAD_UP_ARRAY[3];
                        break;
                    case CHOICE_DIRECTION_DOWN:
                        btCommand = CMD_TYPE_KNEAD_DW_ARRAY[3];
                        break;
                    default:
                        break;
                }
            } else if (typeLevelPrevious == CHOICE_TYPE_DUAL) {            
                switch (sCurrentManualDirectionLevel) {
                    case CHOICE_DIRECTION_UP:
                        btCommand = CMD_TYPE_DUAL_UP_ARRAY[3];
                        break;
                    case CHOICE_DIRECTION_DOWN:
                        btCommand = CMD_TYPE_DUAL_DW_ARRAY[3];
                        break;
                    default:
                        break;
                }
            }
        }
        // Null is returned whenever no branch matches, e.g. direction or speed outside the
        // expected values, or type OFF with a previous type that is also OFF.
        return btCommand;
    }
    
    private void setSelectedBtn(int controlId) {
        // Picking the highlighted row again sends the pending command instead of moving the
        // highlight; this is the only path by which pending commands are sent.
        if (mCurrentControlId == controlId) {
            writeAndClearPendingBtCmd();
            return;
        }
        
        mCurrentControlId = controlId;
        
        // All rows are unhighlighted first, so at most one stays highlighted; an unknown id leaves
        // none highlighted but still becomes mCurrentControlId.
        mTypeControl.setBtnIsSelected(false);
        mDirectionControl.setBtnIsSelected(false);
        mWidthControl.setBtnIsSelected(false);
        mTypeSpeedControl.setBtnIsSelected(false);
        mRollingControl.setBtnIsSelected(false);
        mRollingSpeedControl.setBtnIsSelected(false);
        mBackWarmAirControl.setBtnIsSelected(false);
        
        switch (controlId) {
            case CONTROL_TYPE_ID:                
                mTypeControl.setBtnIsSelected(true);
                break;
            case CONTROL_DIRECTION_ID:
                mDirectionControl.setBtnIsSelected(true);
                break;
            case CONTROL_WIDTH_ID:
                mWidthControl.setBtnIsSelected(true);
                break;
            case CONTROL_TYPE_SPEED_ID:
                mTypeSpeedControl.setBtnIsSelected(true);
                break;
            case CONTROL_ROLLING_ID:
                mRollingControl.setBtnIsSelected(true);
                break;
            case CONTROL_ROLLING_SPEED_ID:
                mRollingSpeedControl.setBtnIsSelected(true);
                break;
            case CONTROL_BACK_WARM_AIR_ID:
                mBackWarmAirControl.setBtnIsSelected(true);
                break;
        }
    }

    private void writeAndClearPendingBtCmd() {
        // With no listener, no pending command, or preset mode on, nothing is sent and the pending
        // command is kept for a later write.
        if (mMassageProgramSetCmdListener != null && mPendingBtCmd != null && !mIsPresetMode) {
            mMassageProgramSetCmdListener.requestWriteBtCmd(mPendingBtCmd);
            mPendingBtCmd = null;
        }
    }
    
    public void setMassageProgramSetCmdListener(MassageProgramSetCmdListener listener) {
        // Must be set before writes can happen; until then pending commands accumulate.
        mMassageProgramSetCmdListener = listener;
    } 
    
    private AdjustmentControlChangedListener mAdjustmentControlChangedListener = 
        new AdjustmentControlChangedListener() {
            @Override
            public void onSelect(int control, int selection) {
                // The order matters: the level and command are updated first, so setSelectedBtn
                // can send the freshly computed command when this row was already highlighted.
                AppLog.e("back control onSelect id:" + control + " select level:" + selection);
                setPendingBtCommand(control, selection);
                setSelectedBtn(control);
                updateBtnAvailability();
            }
    };
    
    public void setIsPresetMode(Boolean isPresetMode) {
        // A null Boolean throws on unboxing here.
        mIsPresetMode = isPresetMode;
    }
    
    public void setBodyType(SettingsBodyType type) {
        // Body type must be set before the rows display values, because initControlsValue reads
        // the rolling level of this body type.
        mSettingsBodyType = type;
        initControlsValue();
    }
    
    private void updateBtnAvailability() {
        // Every row is enabled first, then rules below disable rows, so each call rebuilds
        // availability from the current levels alone.
        mDirectionControl.setBtnEnabled(true);
        mWidthControl.setBtnEnabled(true);
        mTypeSpeedControl.setBtnEnabled(true);
        mRollingControl.setBtnEnabled(true);
        mRollingSpeedControl.setBtnEnabled(true);
        mTypeControl.setBtnEnabled(true);
        mBackWarmAirControl.setBtnEnabled(true);

        // KNEAD and DUAL disable width; TAP disables direction; OFF disables direction and type
        // speed.
        if (sCurrentManualTypeLevel == CHOICE_TYPE_KNEAD) {
            mWidthControl.setBtnEnabled(false);
        } else if (sCurrentManualTypeLevel == CHOICE_TYPE_TAP) {
            mDirectionControl.setBtnEnabled(false);
        } else if (sCurrentManualTypeLevel == CHOICE_TYPE_DUAL) {
            mWidthControl.setBtnEnabled(false);
        } else if (sCurrentManualTypeLevel == CHOICE_TYPE_OFF) {
            mDirectionControl.setBtnEnabled(false);
            mTypeSpeedControl.setBtnEnabled(false);
        }

        // With all three rollers on, the rolling row is locked only on the BACK body type page.
        boolean isLauncherRollerOn = sCurrentManualNeckRollingLevel == CHOICE_ROLLING_ON
                && sCurrentManualBackRollingLevel == CHOICE_ROLLING_ON
                && sCurrentManualButtRollingLevel == CHOICE_ROLLING_ON;
        if (isLauncherRollerOn && mSettingsBodyType == SettingsBodyType.BACK) {
            mRollingControl.setBtnEnabled(false);
        }
        
        // Disable the other controls while rolling is off for the current body type.
        if (isCurrentTypeRollingOff(mSettingsBodyType)) { 
            // This rule runs last, so an off roller for the current body type overrides the type
            // rules and leaves only the rolling row enabled.
            mDirectionControl.setBtnEnabled(false);
            mTypeControl.setBtnEnabled(false);
            mTypeSpeedControl.setBtnEnabled(false);
            mRollingSpeedControl.setBtnEnabled(false);
            mWidthControl.setBtnEnabled(false);
            mBackWarmAirControl.setBtnEnabled(false);
        }
    }

    public void isDisableAllControl(boolean isDisable) {
        // Disabling switches off all seven rows; re-enabling recomputes availability and
        // re-selects the current row, which also sends any pending command.
        if (isDisable) {
            mDirectionControl.setBtnEnabled(!isDisable);
            mWidthControl.setBtnEnabled(!isDisable);
            mTypeSpeedControl.setBtnEnabled(!isDisable);
            mRollingControl.setBtnEnabled(!isDisable);
            mRollingSpeedControl.setBtnEnabled(!isDisable);
            mTypeControl.setBtnEnabled(!isDisable);
            mBackWarmAirControl.setBtnEnabled(!isDisable);
        } else {
            updateBtnAvailability();
            setSelectedBtn(mCurrentControlId);
        }
    }

    public static boolean isCurrentTypeRollingOff(SettingsBodyType bodyType) {
        // Returns false for a null or unlisted body type, so those never lock the other rows.
        boolean isCurrentTypeRollingOff = false;
        if (bodyType == SettingsBodyType.NECK) {
            isCurrentTypeRollingOff = sCurrentManualNeckRollingLevel == CHOICE_ROLLING_OFF;
        } else if (bodyType == SettingsBodyType.BACK) {
            isCurrentTypeRollingOff = sCurrentManualBackRollingLevel == CHOICE_ROLLING_OFF;
        } else if (bodyType == SettingsBodyType.BUTT) {
            isCurrentTypeRollingOff = sCurrentManualButtRollingLevel == CHOICE_ROLLING_OFF;
        }
        return isCurrentTypeRollingOff;
    }

    public static boolean isAllRollingOff() {
        // True only when all three rolling levels equal OFF (3); an unset -1 level counts as not
        // off.
        return sCurrentManualNeckRollingLevel == CHOICE_ROLLING_OFF
                && sCurrentManualBackRollingLevel == CHOICE_ROLLING_OFF
                && sCurrentManualButtRollingLevel == CHOICE_ROLLING_OFF;
    }

    public static boolean isBackWarmAirOff() {
        // True only for level 3; unset (-1), HIGH or LOW all give false.
        return sCurrentManualBackWarmAirLevel == CHOICE_BACK_WARM_AIR_OFF;
    }

    public static int getNumOfRollerOn() {
        // Counts rollers set to ON, from 0 to 3; unset levels are not counted.
        int rollerCountOn = 0;
        if (ManualMassageSettingsBackFirstPageLuxe.sCurrentManualNeckRollingLevel
                == ManualMassageSettingsBackFirstPageLuxe.CHOICE_ROLLING_ON) {
            rollerCountOn++;
        }
        if (ManualMassageSettingsBackFirstPageLuxe.sCurrentManualBackRollingLevel
                == ManualMassageSettingsBackFirstPageLuxe.CHOICE_ROLLING_ON) {
            rollerCountOn++;
        }
        if (ManualMassageSettingsBackFirstPageLuxe.sCurrentManualButtRollingLevel
                == ManualMassageSettingsBackFirstPageLuxe.CHOICE_ROLLING_ON) {
            rollerCountOn++;
        }
        return rollerCountOn;
    }

    public static void clearSettings() {
        // All three rollers are written OFF and warm air the default before the nine static levels
        // are read back, so the fields match the store; the other six settings come from whatever
        // was stored before.
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_NECK_ROLLING.ordinal(),
                CHOICE_ROLLING_OFF);
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_BACK_ROLLING.ordinal(),
                CHOICE_ROLLING_OFF);
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_BUTT_ROLLING.ordinal(),
                CHOICE_ROLLING_OFF);
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_WARM_AIR.ordinal(),
                ManualMassageSettingsBackFirstPageLuxe.DEFAULT_LEVEL_BACK_WARM_AIR);
        // update variables
        ManualMassageSettingsBackFirstPageLuxe.sCurrentManualTypeLevel = AppSettings.getSettingsPrefWithIndex(
                AppSettings.MassageSettings.BACK_FIRST_TYPE.ordinal());
        ManualMassageSettingsBackFirstPageLuxe.sCurrentManualDirectionLevel = AppSettings.getSettingsPrefWithIndex(
                AppSettings.MassageSettings.BACK_FIRST_DIRECTION.ordinal());
        ManualMassageSettingsBackFirstPageLuxe.sCurrentManualWidthLevel = AppSettings.getSettingsPrefWithIndex(
                AppSettings.MassageSettings.BACK_FIRST_WIDTH.ordinal());
        ManualMassageSettingsBackFirstPageLuxe.sCurrentManualTypeSpeedLevel = AppSettings.getSettingsPrefWithIndex(
                AppSettings.MassageSettings.BACK_FIRST_TYPE_SPEED.ordinal());
        ManualMassageSettingsBackFirstPageLuxe.sCurrentManualNeckRollingLevel = AppSettings.getSettingsPrefWithIndex(
                AppSettings.MassageSettings.BACK_FIRST_NECK_ROLLING.ordinal());
        ManualMassageSettingsBackFirstPageLuxe.sCurrentManualBackRollingLevel = AppSettings.getSettingsPrefWithIndex(
                AppSettings.MassageSettings.BACK_FIRST_BACK_ROLLING.ordinal());
        ManualMassageSettingsBackFirstPageLuxe.sCurrentManualButtRollingLevel = AppSettings.getSettingsPrefWithIndex(
                AppSettings.MassageSettings.BACK_FIRST_BUTT_ROLLING.ordinal());
        ManualMassageSettingsBackFirstPageLuxe.sCurrentManualRollingSpeedLevel = AppSettings.getSettingsPrefWithIndex(
                AppSettings.MassageSettings.BACK_FIRST_ROLLING_SPEED.ordinal());
        ManualMassageSettingsBackFirstPageLuxe.sCurrentManualBackWarmAirLevel = AppSettings.getSettingsPrefWithIndex(
                AppSettings.MassageSettings.BACK_WARM_AIR.ordinal());
    }
}
