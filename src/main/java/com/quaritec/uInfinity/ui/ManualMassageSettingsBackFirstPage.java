/*
 * A vertical panel of six adjustment controls that sets the manual massage for the body areas:
 * type, direction, width, type speed, roller on/off and roller speed. Each pick goes through the
 * shared listener into setPendingBtCommand, which stores the level in a static field and in
 * AppSettings and works out a command. setSelectedBtn then sends that command through the
 * MassageProgramSetCmdListener only if the same control was already highlighted. The levels are
 * static, so every instance and the static helpers share them, and -1 means not yet set.
 * setBodyType must be called before roller picks, because the roller level and the enabling rules
 * depend on the body area.
 */
package com.quaritec.uInfinity.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.quaritec.uInfinity.CommonActivity;
import com.quaritec.uInfinity.ManualMassageSelectionActivity;
import com.quaritec.uInfinity.ManualMassageSettingsActivity.SettingsBodyType;
import com.quaritec.uInfinity.R;
import com.quaritec.uInfinity.listener.AdjustmentControlChangedListener;
import com.quaritec.uInfinity.listener.MassageProgramSetCmdListener;
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.AppSettings;
import com.quaritec.uInfinity.util.ManualMassageTimerService;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;

/**
 * Holds six child controls that are wired in initView. Each control's level lands in the static
 * fields below, and the instance fields track which control is highlighted and which command is
 * waiting to be sent.
 */
public class ManualMassageSettingsBackFirstPage extends LinearLayout {

    private Context mContext;
    /**
     * Type levels 0 to 3 follow the order of the type choices (knead, tap, dual, off), and the off
     * level 3 is also the index of the off entry in each type command array.
     */
    private static final int CHOICE_TYPE_KNEAD = 0;
    private static final int CHOICE_TYPE_TAP = 1;
    private static final int CHOICE_TYPE_DUAL = 2;

    /**
     * Direction is compared against 2 and 3 rather than 0 and 1. Any other direction value leaves
     * knead and dual without a command in getTypeBtCommand.
     */
    private static final int CHOICE_DIRECTION_UP = 2;
    private static final int CHOICE_DIRECTION_DOWN = 3;

    /**
     * Width levels index CMD_WIDTH_ARRAY directly, so 0 to 3 gives auto, narrow, middle and wide.
     */
    private static final int CHOICE_WIDTH_AUTO = 0;
    private static final int CHOICE_WIDTH_NARROW = 1;
    private static final int CHOICE_WIDTH_MID = 2;
    private static final int CHOICE_WIDTH_WIDE = 3;

    /**
     * Speed levels start at 1, so getTypeBtCommand subtracts one to index the type arrays. For
     * example, HIGH (2) picks entry 1, which is the high command.
     */
    private static final int CHOICE_TYPE_SPEED_AUTO = 1;
    private static final int CHOICE_TYPE_SPEED_HIGH = 2;
    private static final int CHOICE_TYPE_SPEED_LOW = 3;

    /**
     * Public and shared with other code. The value 3 is both the "off" type level and the array
     * index of each off command.
     */
    public static final int CHOICE_TYPE_OFF = 3;

    /**
     * Roller levels are 2 and 3, so they index CMD_ROLLING_ARRAY at its full and off entries.
     */
    public static final int CHOICE_ROLLING_ON = 2;
    public static final int CHOICE_ROLLING_OFF = 3;

    /**
     * Roller speed levels 1 to 3 index CMD_ROLLING_SPEED_ARRAY directly; its entry 0 is NONE.
     */
    private static final int CHOICE_ROLLING_SPEED_AUTO = 1;
    private static final int CHOICE_ROLLING_SPEED_HIGH = 2;
    private static final int CHOICE_ROLLING_SPEED_LOW = 3;

    /**
     * Defaults applied when a static level is -1: dual type, downward, auto width, auto type
     * speed, rollers off for every area, and auto roller speed.
     */
    public static final int DEFAULT_LEVEL_TYPE = 2;
    public static final int DEFAULT_LEVEL_DIRECTION = 3;
    public static final int DEFAULT_LEVEL_WIDTH = 0;
    public static final int DEFAULT_LEVEL_TYPE_SPEED = 1;
    public static final int DEFAULT_LEVEL_ROLLING = 3;
    public static final int DEFAULT_LEVEL_ROLLING_SPEED = 1;

    /**
     * Each type command array holds four entries in the same order: auto, high, low, off. Indices
     * 0 to 2 come from speed level minus one, and index 3 from CHOICE_TYPE_OFF.
     */
    public static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND [] CMD_TYPE_KNEAD_UP_ARRAY = {uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_UP_AUTO,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_UP_HIGH,uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_UP_LOW,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_UP_OFF
    };
    public static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND [] CMD_TYPE_KNEAD_DW_ARRAY = {uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_AUTO,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_HIGH,uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_LOW,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_OFF
    };
    public static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND [] CMD_TYPE_TAP_ARRAY = {uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_TAP_AUTO,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_TAP_HIGH,uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_TAP_LOW,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_TAP_OFF
    };
    public static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND [] CMD_TYPE_DUAL_UP_ARRAY = {uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_UP_TAP_AUTO,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_UP_TAP_HIGH,uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_UP_TAP_LOW,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_UP_TAP_OFF
    };

    public static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND [] CMD_TYPE_DUAL_DW_ARRAY = {uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_TAP_AUTO,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_TAP_HIGH,uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_TAP_LOW,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_TAP_OFF
    };

    public static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND [] CMD_WIDTH_ARRAY = {uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_WIDTH_AUTO,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_WIDTH_NARROW,uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_WIDTH_MIDDLE,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_WIDTH_WIDE
    };

    /**
     * Indexed by roller level. Entries 0 and 1 are NONE padding, so level 2 gives
     * MANUAL_ROLLING_FULL and level 3 gives MANUAL_ROLLING_OFF.
     */
    public static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND [] CMD_ROLLING_ARRAY = {uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.NONE,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.NONE, uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_ROLLING_FULL,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_ROLLING_OFF
    };

    /**
     * Indexed by roller speed level. Level 1 gives ROLLER_AUTO, 2 gives ROLLER_HIGH and 3 gives
     * ROLLER_LOW, while index 0 is NONE.
     */
    public static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND [] CMD_ROLLING_SPEED_ARRAY = {uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.NONE,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.ROLLER_AUTO, uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.ROLLER_HIGH,
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.ROLLER_LOW
    };

    /**
     * These ids replace the layout ids in initView, and the listener switches on them. The two
     * sets must stay equal, or picks fall into the default branch and are ignored.
     */
    private static final int CONTROL_TYPE_ID = 1;
    private static final int CONTROL_DIRECTION_ID = 2;
    private static final int CONTROL_WIDTH_ID = 3;
    private static final int CONTROL_TYPE_SPEED_ID = 4;
    private static final int CONTROL_ROLLING_ID = 5;
    private static final int CONTROL_ROLLING_SPEED_ID = 6;

    /**
     * Starts at 0, which no control uses, so the first setSelectedBtn call always moves the
     * highlight instead of sending a command.
     */
    private int mCurrentControlId;
    /**
     * The command worked out by the last pick. It is sent, then cleared, only when a control is
     * picked again while already highlighted, and it stays held when nothing is written.
     */
    private uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND mPendingBtCmd = null;

    private MassageProgramSetCmdListener mMassageProgramSetCmdListener;

    /**
     * While true, no command is written through the listener and none of the delayed roller
     * threads start, but levels are still stored and saved.
     */
    private boolean mIsPresetMode;

    /**
     * Static and shared by all instances for the life of the process. The value -1 marks a level
     * not yet set, and clearSettings reloads them all from AppSettings.
     */
    public static int sCurrentManualTypeLevel = -1;
    public static int sCurrentManualDirectionLevel = -1;
    public static int sCurrentManualWidthLevel = -1;
    public static int sCurrentManualTypeSpeedLevel = -1;
    public static int sCurrentManualNeckRollingLevel = -1;
    public static int sCurrentManualBackRollingLevel = -1;
    public static int sCurrentManualButtRollingLevel = -1;
    public static int sCurrentManualRollingSpeedLevel = -1;

    private AdjustmentTextControl mTypeControl;
    private AdjustmentTextControl mDirectionControl;
    private AdjustmentTextControl mWidthControl;
    private AdjustmentTextControl mTypeSpeedControl;
    private AdjustmentTextControl mRollingControl;
    private AdjustmentTextControl mRollingSpeedControl;

    /**
     * Chooses which of the three roller levels this page reads and writes. While null,
     * initControlsValue passes -1 to the roller control, and roller picks are stored as the butt
     * level.
     */
    private SettingsBodyType mSettingsBodyType;

    public ManualMassageSettingsBackFirstPage(Context context) {
        this(context,null);
    }

    /**
     * Inflates and wires the controls at once. Levels are not shown until setBodyType calls
     * initControlsValue.
     */
    public ManualMassageSettingsBackFirstPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    private void initView() {
        this.setOrientation(LinearLayout.VERTICAL);
        // Inflates with attachToRoot true, so the layout's children become children of this
        // LinearLayout and findViewById below can find them.
        LayoutInflater.from(mContext).inflate(R.layout.view_manual_massage_settings_back_first, this, true);

        mTypeControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_type);
        mDirectionControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_direction);
        mWidthControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_width);
        mTypeSpeedControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_type_speed);
        mRollingControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_rolling);
        mRollingSpeedControl = (AdjustmentTextControl) findViewById(R.id.function_page_control_rolling_speed);

        mTypeControl.setBtnText(R.string.adjustment_type);
        mDirectionControl.setBtnText(R.string.adjustment_direction);
        mWidthControl.setBtnText(R.string.adjustment_width);
        mTypeSpeedControl.setBtnText(R.string.adjustment_type_speed);
        mRollingControl.setBtnText(R.string.adjustment_rolling);
        mRollingSpeedControl.setBtnText(R.string.adjustment_rolling_speed);

        mTypeControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mDirectionControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mWidthControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mTypeSpeedControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mRollingControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);
        mRollingSpeedControl.setAdjustmentControlChangedListener(mAdjustmentControlChangedListener);

        mTypeControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_BACK);
        mDirectionControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_BACK);
        mWidthControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_BACK);
        mTypeSpeedControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_BACK);
        mRollingControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_BACK);
        mRollingSpeedControl.setLayoutMode(AdjustmentTextControl.LayoutMode.FUNCTION_BACK);

        // Each choices array sets what the control can show. The level values the control reports
        // back are those compared in setPendingBtCommand and getTypeBtCommand.
        mTypeControl.setChoices(new String[]{
                getResources().getString(R.string.adjustment_level_knead),
                getResources().getString(R.string.adjustment_level_tap),
                getResources().getString(R.string.adjustment_level_dual),
                getResources().getString(R.string.adjustment_level_off),
        });
        mDirectionControl.setChoices(new String[]{
                getResources().getString(R.string.adjustment_level_up),
                getResources().getString(R.string.adjustment_level_down),
        });
        mWidthControl.setChoices(new String[]{
                getResources().getString(R.string.adjustment_level_auto),
                getResources().getString(R.string.adjustment_level_narrow),
                getResources().getString(R.string.adjustment_level_mid),
                getResources().getString(R.string.adjustment_level_wide),
        });
        mTypeSpeedControl.setChoices(new String[]{
                getResources().getString(R.string.adjustment_level_auto),
                getResources().getString(R.string.adjustment_level_high),
                getResources().getString(R.string.adjustment_level_low),
        });
        mRollingControl.setChoices(new String[]{
                getResources().getString(R.string.adjustment_level_on),
                getResources().getString(R.string.adjustment_level_off),
        });
        mRollingSpeedControl.setChoices(new String[]{
                getResources().getString(R.string.adjustment_level_auto),
                getResources().getString(R.string.adjustment_level_high),
                getResources().getString(R.string.adjustment_level_low),
        });

        // Overwrites the layout ids with 1 to 6 so the listener's id matches the CONTROL_*
        // constants. After this, the R.id lookups above would no longer find these views.
        mTypeControl.setId(CONTROL_TYPE_ID);
        mDirectionControl.setId(CONTROL_DIRECTION_ID);
        mWidthControl.setId(CONTROL_WIDTH_ID);
        mTypeSpeedControl.setId(CONTROL_TYPE_SPEED_ID);
        mRollingControl.setId(CONTROL_ROLLING_ID);
        mRollingSpeedControl.setId(CONTROL_ROLLING_SPEED_ID);

        // Highlights the roller control at start. mCurrentControlId is still 0, so this only moves
        // the highlight and writes nothing.
        setSelectedBtn(CONTROL_ROLLING_ID);

        // Fills each unset static level with its default. Because the fields are static, values
        // set by an earlier instance or by clearSettings are kept.
        if(sCurrentManualTypeLevel == -1) {
            sCurrentManualTypeLevel = DEFAULT_LEVEL_TYPE;
        }

        if(sCurrentManualDirectionLevel == -1) {
            sCurrentManualDirectionLevel = DEFAULT_LEVEL_DIRECTION;
        }

        if(sCurrentManualWidthLevel == -1) {
            sCurrentManualWidthLevel = DEFAULT_LEVEL_WIDTH;
        }

        if(sCurrentManualTypeSpeedLevel == -1) {
            sCurrentManualTypeSpeedLevel = DEFAULT_LEVEL_TYPE_SPEED;
        }

        if(sCurrentManualNeckRollingLevel == -1) {
            sCurrentManualNeckRollingLevel = DEFAULT_LEVEL_ROLLING;
        }

        if(sCurrentManualBackRollingLevel == -1) {
            sCurrentManualBackRollingLevel = DEFAULT_LEVEL_ROLLING;
        }

        if(sCurrentManualButtRollingLevel == -1) {
            sCurrentManualButtRollingLevel = DEFAULT_LEVEL_ROLLING;
        }

        if(sCurrentManualRollingSpeedLevel == -1) {
            sCurrentManualRollingSpeedLevel = DEFAULT_LEVEL_ROLLING_SPEED;
        }

    }

    /**
     * Pushes the shared static levels into the six controls and then applies the enabling rules.
     * It is called from setBodyType because the roller level shown depends on the body area.
     */
    private void initControlsValue() {

        mTypeControl.setSelectedLevel(sCurrentManualTypeLevel == -1 ? DEFAULT_LEVEL_TYPE : sCurrentManualTypeLevel);
        mDirectionControl.setSelectedLevel(sCurrentManualDirectionLevel == -1 ? DEFAULT_LEVEL_DIRECTION : sCurrentManualDirectionLevel);
        mWidthControl.setSelectedLevel(sCurrentManualWidthLevel == -1 ? DEFAULT_LEVEL_WIDTH : sCurrentManualWidthLevel);
        mTypeSpeedControl.setSelectedLevel(sCurrentManualTypeSpeedLevel == -1 ? DEFAULT_LEVEL_TYPE_SPEED : sCurrentManualTypeSpeedLevel);

        int rollingLevel = -1;

        // Only NECK, BACK and BUTT choose a roller level. Any other body type leaves -1, which is
        // passed to the roller control as is.
        if (mSettingsBodyType == SettingsBodyType.NECK) {
            rollingLevel = sCurrentManualNeckRollingLevel;

        } else if (mSettingsBodyType == SettingsBodyType.BACK) {
            rollingLevel = sCurrentManualBackRollingLevel;

        } else if (mSettingsBodyType == SettingsBodyType.BUTT) {
            rollingLevel = sCurrentManualButtRollingLevel;
        }

        mRollingControl.setSelectedLevel(rollingLevel);
        mRollingSpeedControl.setSelectedLevel(sCurrentManualRollingSpeedLevel == -1 ? DEFAULT_LEVEL_ROLLING_SPEED : sCurrentManualRollingSpeedLevel);
        updateBtnAvailability();
    }

    /**
     * Every control shares this single listener, which tells them apart by the id set in initView.
     */
    private AdjustmentControlChangedListener mAdjustmentControlChangedListener =
            new AdjustmentControlChangedListener() {
                @Override
                public void onSelect(int id, int selectLevel) {
                    AppLog.e("back control onSelect id:" + id + " select level:" + selectLevel);
                    // The order matters: the level and command must be stored first, so that
                    // setSelectedBtn can send the fresh command when this control is already
                    // highlighted, and the enabling rules then see the new level.
                    setPendingBtCommand(id, selectLevel);
                    setSelectedBtn(id);
                    updateBtnAvailability();
                }
            };

    /**
     * Stores the picked level in its static field and in AppSettings, and sets mPendingBtCmd for
     * setSelectedBtn to send. Width and roller speed also register their command with
     * uInfinityProgramConstants. Roller picks may instead start delayed threads that write
     * commands straight through the listener.
     */
    private void setPendingBtCommand(int id, int selectLevel) {
        switch (id) {
            case CONTROL_TYPE_ID:
                // Keep the old type before overwriting it, since getTypeBtCommand needs it to
                // choose an off command. For example, going from knead to off with direction down
                // gives CMD_TYPE_KNEAD_DW_ARRAY[3], which is MANUAL_KNEAD_DN_OFF.
                int oldTypeLevel = sCurrentManualTypeLevel;
                sCurrentManualTypeLevel = selectLevel;
                AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_TYPE.ordinal(), selectLevel);
                mPendingBtCmd = getTypeBtCommand(oldTypeLevel);
                break;

            case CONTROL_DIRECTION_ID:
                sCurrentManualDirectionLevel = selectLevel;
                AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_DIRECTION.ordinal(), selectLevel);
                // Direction and speed changes rebuild the whole type command from the current
                // levels. With tap selected the direction is ignored, and with type off both the
                // old and new type are off, which gives null, so nothing is sent.
                mPendingBtCmd = getTypeBtCommand(sCurrentManualTypeLevel);
                break;

            case CONTROL_WIDTH_ID:
                // Width level indexes the array directly. For example, level 2 gives
                // MANUAL_WIDTH_MIDDLE.
                mPendingBtCmd = CMD_WIDTH_ARRAY[selectLevel];
                sCurrentManualWidthLevel = selectLevel;
                AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_WIDTH.ordinal(), selectLevel);
                // The command is registered as the initial command while a manual program is
                // active, and as a changed command otherwise.
                if (CommonActivity.getIsManualProgramActive()) {
                    uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_WIDTH, mPendingBtCmd);
                } else {
                    uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_WIDTH, mPendingBtCmd);
                }
                break;

            case CONTROL_TYPE_SPEED_ID:
                sCurrentManualTypeSpeedLevel = selectLevel;
                AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_TYPE_SPEED.ordinal(), selectLevel);
                mPendingBtCmd = getTypeBtCommand(sCurrentManualTypeLevel);
                break;

            case CONTROL_ROLLING_ID:
                // Any body type other than NECK or BACK, including null, writes the butt roller
                // level.
                if (mSettingsBodyType == SettingsBodyType.NECK) {
                    sCurrentManualNeckRollingLevel = selectLevel;
                    AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_NECK_ROLLING.ordinal(), selectLevel);
                } else if (mSettingsBodyType == SettingsBodyType.BACK) {
                    sCurrentManualBackRollingLevel = selectLevel;
                    AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_BACK_ROLLING.ordinal(), selectLevel);
                } else {
                    sCurrentManualButtRollingLevel = selectLevel;
                    AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_BUTT_ROLLING.ordinal(), selectLevel);
                }

                // Counted after this area's level was stored. A count of 1 together with an ON
                // pick means this is the only roller on now.
                int numOfRollerOn = getNumOfRollerOn();
                if (!mIsPresetMode && numOfRollerOn == 1 && selectLevel == CHOICE_ROLLING_ON) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(280L);
                                // The argument only matters when the type is off. With a type
                                // selected, this returns the command for the current type,
                                // direction and speed, sent 280 ms later from a background thread.
                                // For example, the defaults (dual, down, auto) give
                                // MANUAL_KNEAD_DN_TAP_AUTO.
                                mMassageProgramSetCmdListener.requestWriteBtCmd(getTypeBtCommand(CHOICE_TYPE_OFF));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }

                // With this area's roller off, every other control is disabled. The roller control
                // stays enabled so it can be switched back on.
                if (isCurrentTypeRollingOff(mSettingsBodyType)) {
                    mDirectionControl.setBtnEnabled(false);
                    mTypeControl.setBtnEnabled(false);
                    mTypeSpeedControl.setBtnEnabled(false);
                    mRollingSpeedControl.setBtnEnabled(false);
                    mWidthControl.setBtnEnabled(false);
                }

                // Reached only when all three areas are off. This is the one path that keeps
                // selectLevel at off, so the off roller command becomes the pending command below.
                if (isAllRollingOff()) {
                    selectLevel = CHOICE_ROLLING_OFF;

                    if(!mIsPresetMode) {
                        // Stop the massage, then park the rollers
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The two sleeps add up to 560 ms before the knead-and-tap off
                                    // command. The roller command follows 280 ms after that, and
                                    // these writes run off the UI thread.
                                    Thread.sleep(280L);

                                    Thread.sleep(280L);
                                    mMassageProgramSetCmdListener.requestWriteBtCmd(uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_TAP_OFF);

                                    Thread.sleep(280L);
                                    mMassageProgramSetCmdListener.requestWriteBtCmd(uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.ROLLER_STORAGE);

                                    // CHOICE_ROLLING_OFF indexes MANUAL_ROLLING_OFF, which is
                                    // recorded as the initial roller command after the writes.
                                    uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = CMD_ROLLING_ARRAY[CHOICE_ROLLING_OFF];
                                    uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_ROLLING, cmd);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                } else {
                    // At least one area is still on, so the normal rules re-enable the controls
                    // and the type control is forced on. selectLevel becomes ON even if this area
                    // was just turned off, so the pending command is not replaced below.
                    updateBtnAvailability();
                    mTypeControl.setBtnEnabled(true);
                    selectLevel = CHOICE_ROLLING_ON;

                    // If the roller control is already highlighted, this sends whatever command is
                    // still pending from an earlier pick, since none was set for this pick.
                    setSelectedBtn(CONTROL_ROLLING_ID);
                }

                // Only the all-off path gets here with off, giving MANUAL_ROLLING_OFF as the
                // pending command. The onSelect call to setSelectedBtn then sends it if the roller
                // control was already highlighted.
                if (selectLevel != CHOICE_ROLLING_ON) {
                    mPendingBtCmd = CMD_ROLLING_ARRAY[selectLevel];
                } else if (CommonActivity.getIsManualProgramActive()){
                    // While the timer service is not running, the first area command is sent after
                    // 280 + 320 = 600 ms. When the first-roller thread above also started, its 280
                    // ms delay puts the type command ahead of this one.
                    if(!ManualMassageTimerService.isServiceRunning()) {
                        uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[] commands = ManualMassageSelectionActivity.getAreaMassageBtCmd();
                        if (commands != null && !mIsPresetMode) {
                            final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = commands[0];
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(280L);
                                        Thread.sleep(320L);
                                        mMassageProgramSetCmdListener.requestWriteBtCmd(cmd);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                }
                break;

            case CONTROL_ROLLING_SPEED_ID:
                // Roller speed level indexes the array directly. For example, level 3 gives
                // ROLLER_LOW, and an index of 0 would give NONE.
                mPendingBtCmd = CMD_ROLLING_SPEED_ARRAY[selectLevel];
                sCurrentManualRollingSpeedLevel = selectLevel;
                AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_ROLLING_SPEED.ordinal(), selectLevel);
                if (CommonActivity.getIsManualProgramActive()) {
                    uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_ROLLING_SPEED, mPendingBtCmd);
                } else {
                    uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_ROLLING_SPEED, mPendingBtCmd);
                }
                break;

            default:
                break;
        }
    }

    // oldTypeLevel picks which massage to stop when the type is switched off
    public static uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND getTypeBtCommand(int oldTypeLevel) {
        // Static, so it reads only the shared static levels and can be called without an instance.
        // Any mix the branches do not cover returns null.
        AppLog.e("getTypeBtCommand");
        uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = null;
        // For knead and dual, a direction other than up (2) or down (3), or a speed outside 1 to
        // 3, leaves cmd null. For example, knead, up and low give CMD_TYPE_KNEAD_UP_ARRAY[2],
        // which is MANUAL_KNEAD_UP_LOW.
        if (sCurrentManualTypeLevel == CHOICE_TYPE_KNEAD) {
            if (sCurrentManualDirectionLevel == CHOICE_DIRECTION_UP) {
                switch (sCurrentManualTypeSpeedLevel) {
                    case CHOICE_TYPE_SPEED_AUTO: {
                        cmd = CMD_TYPE_KNEAD_UP_ARRAY[CHOICE_TYPE_SPEED_AUTO - 1];
                        break;
                    }

                    case CHOICE_TYPE_SPEED_HIGH: {
                        cmd = CMD_TYPE_KNEAD_UP_ARRAY[CHOICE_TYPE_SPEED_HIGH - 1];
                        break;
                    }

                    case CHOICE_TYPE_SPEED_LOW: {
                        cmd = CMD_TYPE_KNEAD_UP_ARRAY[CHOICE_TYPE_SPEED_LOW - 1];
                        break;
                    }
                    default:
                        break;
                }
            } else if (sCurrentManualDirectionLevel == CHOICE_DIRECTION_DOWN) {
                switch (sCurrentManualTypeSpeedLevel) {
                    case CHOICE_TYPE_SPEED_AUTO: {
                        cmd = CMD_TYPE_KNEAD_DW_ARRAY[CHOICE_TYPE_SPEED_AUTO - 1];
                        break;
                    }

                    case CHOICE_TYPE_SPEED_HIGH: {
                        cmd = CMD_TYPE_KNEAD_DW_ARRAY[CHOICE_TYPE_SPEED_HIGH - 1];
                        break;
                    }

                    case CHOICE_TYPE_SPEED_LOW: {
                        cmd = CMD_TYPE_KNEAD_DW_ARRAY[CHOICE_TYPE_SPEED_LOW - 1];
                        break;
                    }
                    default:
                        break;
                }
            }
        } else if (sCurrentManualTypeLevel == CHOICE_TYPE_TAP) {
            switch (sCurrentManualTypeSpeedLevel) {
                case CHOICE_TYPE_SPEED_AUTO: {
                    cmd = CMD_TYPE_TAP_ARRAY[CHOICE_TYPE_SPEED_AUTO - 1];
                    break;
                }

                case CHOICE_TYPE_SPEED_HIGH: {
                    cmd = CMD_TYPE_TAP_ARRAY[CHOICE_TYPE_SPEED_HIGH - 1];
                    break;
                }

                case CHOICE_TYPE_SPEED_LOW: {
                    cmd = CMD_TYPE_TAP_ARRAY[CHOICE_TYPE_SPEED_LOW - 1];
                    break;
                }
                default:
                    break;
            }
        } else if (sCurrentManualTypeLevel == CHOICE_TYPE_DUAL) {
            if (sCurrentManualDirectionLevel == CHOICE_DIRECTION_UP) {
                switch (sCurrentManualTypeSpeedLevel) {
                    case CHOICE_TYPE_SPEED_AUTO: {
                        cmd = CMD_TYPE_DUAL_UP_ARRAY[CHOICE_TYPE_SPEED_AUTO - 1];
                        break;
                    }

                    case CHOICE_TYPE_SPEED_HIGH: {
                        cmd = CMD_TYPE_DUAL_UP_ARRAY[CHOICE_TYPE_SPEED_HIGH - 1];
                        break;
                    }

                    case CHOICE_TYPE_SPEED_LOW: {
                        cmd = CMD_TYPE_DUAL_UP_ARRAY[CHOICE_TYPE_SPEED_LOW - 1];
                        break;
                    }
                    default:
                        break;
                }
            } else if (sCurrentManualDirectionLevel == CHOICE_DIRECTION_DOWN) {
                switch (sCurrentManualTypeSpeedLevel) {
                    case CHOICE_TYPE_SPEED_AUTO: {
                        cmd = CMD_TYPE_DUAL_DW_ARRAY[CHOICE_TYPE_SPEED_AUTO - 1];
                        break;
                    }

                    case CHOICE_TYPE_SPEED_HIGH: {
                        cmd = CMD_TYPE_DUAL_DW_ARRAY[CHOICE_TYPE_SPEED_HIGH - 1];
                        break;
                    }

                    case CHOICE_TYPE_SPEED_LOW: {
                        cmd = CMD_TYPE_DUAL_DW_ARRAY[CHOICE_TYPE_SPEED_LOW - 1];
                        break;
                    }
                    default:
                        break;
                }
            }
        }else if (sCurrentManualTypeLevel == CHOICE_TYPE_OFF) {
            if (oldTypeLevel == CHOICE_TYPE_TAP){
                cmd = CMD_TYPE_TAP_ARRAY[CHOICE_TYPE_OFF];
            }else if (oldTypeLevel == CHOICE_TYPE_KNEAD){
                if (sCurrentManualDirectionLevel == CHOICE_DIRECTION_UP) {
                    cmd = CMD_TYPE_KNEAD_UP_ARRAY[CHOICE_TYPE_OFF];
                } else if (sCurrentManualDirectionLevel == CHOICE_DIRECTION_DOWN) {
                    cmd = CMD_TYPE_KNEAD_DW_ARRAY[CHOICE_TYPE_OFF];
                }
            }else if (oldTypeLevel == CHOICE_TYPE_DUAL){
                if (sCurrentManualDirectionLevel == CHOICE_DIRECTION_UP) {
                    cmd = CMD_TYPE_DUAL_UP_ARRAY[CHOICE_TYPE_OFF];
                } else if (sCurrentManualDirectionLevel == CHOICE_DIRECTION_DOWN) {
                    cmd = CMD_TYPE_DUAL_DW_ARRAY[CHOICE_TYPE_OFF];
                }
            }
        }

        return cmd;
    }

    /**
     * A second pick on the control that is already highlighted sends the pending command. A pick
     * on another control only moves the highlight, so that control's command waits until it is
     * picked again.
     */
    private void setSelectedBtn(int id) {
        if (mCurrentControlId == id) {
            writeAndClearPendingBtCmd();
            return;
        }

        mCurrentControlId = id;

        // All six are cleared first, so exactly one control stays highlighted, or none if the id
        // matches no case.
        mTypeControl.setBtnIsSelected(false);
        mDirectionControl.setBtnIsSelected(false);
        mWidthControl.setBtnIsSelected(false);
        mTypeSpeedControl.setBtnIsSelected(false);
        mRollingControl.setBtnIsSelected(false);
        mRollingSpeedControl.setBtnIsSelected(false);

        switch (mCurrentControlId) {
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

            default:
                break;
        }
    }

    /**
     * Writes and clears only when a listener is set, a command is pending and preset mode is off.
     * Otherwise the command stays pending.
     */
    private void writeAndClearPendingBtCmd() {
        if (mMassageProgramSetCmdListener != null && mPendingBtCmd != null && !mIsPresetMode) {
            mMassageProgramSetCmdListener.requestWriteBtCmd(mPendingBtCmd);
            mPendingBtCmd = null;
        }
    }

    public void setMassageProgramSetCmdListener(MassageProgramSetCmdListener listener) {
        mMassageProgramSetCmdListener = listener;
    }

    /**
     * Auto-unboxing means a null argument throws NullPointerException.
     */
    public void setIsPresetMode(Boolean isPreset) {
        mIsPresetMode = isPreset;
    }

    /**
     * Must run after construction and before roller picks, since it sets which area's roller level
     * is shown and changed.
     */
    public void setBodyType(SettingsBodyType type) {
        mSettingsBodyType = type;
        initControlsValue();
    }

    /**
     * Enables all six controls, then disables some from the type and roller levels. For example,
     * tap disables direction, and knead or dual disables width.
     */
    private void updateBtnAvailability() {
        mDirectionControl.setBtnEnabled(true);
        mWidthControl.setBtnEnabled(true);
        mTypeSpeedControl.setBtnEnabled(true);
        mRollingControl.setBtnEnabled(true);
        mRollingSpeedControl.setBtnEnabled(true);
        mTypeControl.setBtnEnabled(true);

        // With type off, direction and type speed are disabled, but width stays enabled.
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

        // On the back page, with all three rollers on, the roller control itself is disabled.
        if (sCurrentManualNeckRollingLevel == CHOICE_ROLLING_ON && sCurrentManualBackRollingLevel == CHOICE_ROLLING_ON
                && sCurrentManualButtRollingLevel == CHOICE_ROLLING_ON && mSettingsBodyType == SettingsBodyType.BACK) {
            mRollingControl.setBtnEnabled(false);
        }

        // Checked last, so an off roller for this area disables everything else whatever the type
        // rules enabled above.
        if (isCurrentTypeRollingOff(mSettingsBodyType)) {
            mDirectionControl.setBtnEnabled(false);
            mTypeControl.setBtnEnabled(false);
            mTypeSpeedControl.setBtnEnabled(false);
            mRollingSpeedControl.setBtnEnabled(false);
            mWidthControl.setBtnEnabled(false);
        }
    }

    /**
     * Passing true disables all six controls. Passing false reapplies the rules and calls
     * setSelectedBtn with the current id, which also sends any pending command.
     */
    public void isDisableAllControl(boolean isDisable) {
        if(isDisable) {
            mDirectionControl.setBtnEnabled(!isDisable);
            mWidthControl.setBtnEnabled(!isDisable);
            mTypeSpeedControl.setBtnEnabled(!isDisable);
            mRollingControl.setBtnEnabled(!isDisable);
            mRollingSpeedControl.setBtnEnabled(!isDisable);
            mTypeControl.setBtnEnabled(!isDisable);
        } else {
            updateBtnAvailability();
            setSelectedBtn(mCurrentControlId);
        }
    }

    /**
     * Returns false for a null or unlisted body type, so nothing is disabled on that account.
     */
    public static boolean isCurrentTypeRollingOff(SettingsBodyType type) {
        boolean isRollingOff = false;
        if (type == SettingsBodyType.NECK) {
            isRollingOff = sCurrentManualNeckRollingLevel == CHOICE_ROLLING_OFF;

        } else if (type == SettingsBodyType.BACK) {
            isRollingOff = sCurrentManualBackRollingLevel == CHOICE_ROLLING_OFF;

        } else if (type == SettingsBodyType.BUTT) {
            isRollingOff = sCurrentManualButtRollingLevel == CHOICE_ROLLING_OFF;
        }
        return isRollingOff;
    }

    /**
     * True only when all three areas hold the off level. The default level is off, so this holds
     * after a fresh start.
     */
    public static boolean isAllRollingOff() {
        return sCurrentManualNeckRollingLevel == CHOICE_ROLLING_OFF
                && sCurrentManualBackRollingLevel == CHOICE_ROLLING_OFF
                && sCurrentManualButtRollingLevel == CHOICE_ROLLING_OFF;
    }

    /**
     * Counts areas at the ON level (2), giving a result from 0 to 3. An unset -1 level is not
     * counted.
     */
    public static int getNumOfRollerOn() {
        int num = 0;
        if (sCurrentManualNeckRollingLevel == CHOICE_ROLLING_ON) {
            num++;
        }
        if (sCurrentManualBackRollingLevel == CHOICE_ROLLING_ON) {
            num++;
        }
        if (sCurrentManualButtRollingLevel == CHOICE_ROLLING_ON) {
            num++;
        }
        return num;
    }

    /**
     * Saves all three roller levels as off in AppSettings, then reloads all eight static levels
     * from there. The other five keep their saved values. Only static fields and stored settings
     * change; no view is touched here.
     */
    public static void clearSettings() {
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_NECK_ROLLING.ordinal(), DEFAULT_LEVEL_ROLLING);
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_BACK_ROLLING.ordinal(), DEFAULT_LEVEL_ROLLING);
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_BUTT_ROLLING.ordinal(), DEFAULT_LEVEL_ROLLING);

        sCurrentManualTypeLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_TYPE.ordinal());
        sCurrentManualDirectionLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_DIRECTION.ordinal());
        sCurrentManualWidthLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_WIDTH.ordinal());
        sCurrentManualTypeSpeedLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_TYPE_SPEED.ordinal());
        sCurrentManualNeckRollingLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_NECK_ROLLING.ordinal());
        sCurrentManualBackRollingLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_BACK_ROLLING.ordinal());
        sCurrentManualButtRollingLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_BUTT_ROLLING.ordinal());
        sCurrentManualRollingSpeedLevel = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_ROLLING_SPEED.ordinal());
    }
}
