/*
 * Shows a running massage program: its title and icon, the minutes left with a stepped timer bar,
 * and a body diagram whose parts light up or animate to match the chair's reported state. Status
 * messages reach the Bluetooth listener, which updates the timer and, once the body bitmaps are
 * decoded and the program is not paused, passes the status to setUpControls. Each part has a
 * cached on/off flag, so views change only when the reported state changes. The bitmaps decoded in
 * initAllBitmaps are shared with those setters and are released in onDestroy. When launched with
 * EXTRA_NEED_INIT_BT_COMMAND set, the screen also sends a timed startup sequence of commands from
 * a background thread.
 */
package com.quaritec.uInfinity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaritec.uInfinity.listener.BtMessageHandleListener;
import com.quaritec.uInfinity.listener.OnServerResponseListener;
import com.quaritec.uInfinity.ui.FunctionBackPageLuxe;
import com.quaritec.uInfinity.ui.FunctionFootPageLuxe;
import com.quaritec.uInfinity.ui.FunctionHeadPageLuxe;
import com.quaritec.uInfinity.ui.ManualMassageSettingsAirSecondPage;
import com.quaritec.uInfinity.ui.ManualMassageSettingsBackSecondPage;
import com.quaritec.uInfinity.ui.StrengthAdjustmentAirPage;
import com.quaritec.uInfinity.ui.StrengthAdjustmentBackPage;
import com.quaritec.uInfinity.ui.TopPanel;
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.AppSettings;
import com.quaritec.uInfinity.util.BitmapHelper;
import com.quaritec.uInfinity.util.FileHelper;
import com.quaritec.uInfinity.util.ServerRequestHelper;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocol;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;

import java.io.File;

/**
 * Also the click handler for the top panel and the menu buttons; the listener registered in
 * onCreate drives every later display update.
 */
public class MassageProgramControlPanelActivityLuxe extends CommonActivity implements View.OnClickListener
{

    /**
     * Boolean intent extra; when true, onCreate starts initBtCmd after the views are built, and
     * when absent or false no commands are sent on open.
     */
    public static final String EXTRA_NEED_INIT_BT_COMMAND = "EXTRA_NEED_INIT_BT_COMMAND";

    /**
     * Read from the "EXTRA_MASSAGE_PROGRAM_INDEX" extra, defaulting to 0; it selects the title,
     * the icon, the timer command and the calf-glide special case.
     */
    private int mMassageProgramIndex;
    /**
     * Last minute value shown, used by setTimerMinute to skip redraws; it starts at 0, so a first
     * call with 0 leaves the text and bar as laid out.
     */
    private int mRemainTimeInMinute;

    private ImageView mProgramIconImageView;
    private ImageView mHeadDisableImageView;
    private ImageView mFootDisableImageView;
    private ImageView mShoulderImageView;
    private ImageView mArmImageView;
    private ImageView mThighImageView;
    private ImageView mSeatImageView;
    private ImageView mFootImageView;
    private ImageView mVibrationImageView;
    private ImageView mHeaterImageView;
    private ImageView mRollerMotorImageView;
    private ImageView mHeadImageView;
    private ImageView mBackImageView;
    private ImageView mFeetHeatImageView;
    private ImageView mTapAndKneadMotorImageView;
    private ImageView mBodyBaseImageView;
    private TextView mProgramTitleTextView;
    private TextView mTimerTextView;
    private ImageView mTimerBar;
    private ImageView mFunctionBtnImageView;
    private ImageView mStrengthBtnImageView;
    private ImageView mPositionBtnImageView;
    private TextView mFunctionBtnTextView;
    private TextView mStrengthBtnTextView;
    private TextView mPositionBtnTextView;
    private ImageView mBackRollerImageView;

    private Bitmap mShoulderBitmap;
    private Bitmap mArmBitmap;
    private Bitmap mThighBitmap;
    private Bitmap mSeatBitmap;
    private Bitmap mFootBitmap;
    private Bitmap mVibrationBitmap;
    private Bitmap mRollerMotorBitmap;
    private Bitmap mHeadBitmap;
    private Bitmap mBackBitmap;
    private Bitmap mFeetBitmap;
    private Bitmap mBodyBaseBitmap;

    private boolean mIsShoulderOn;
    private boolean mIsArmOn;
    private boolean mIsThighOn;
    private boolean mIsSeatOn;
    private boolean mIsFootOn;
    private boolean mIsVibrationOn;
    private boolean mIsHeaterOn;
    private boolean mIsRollerMotorOn;
    private boolean mIsHeadOn;
    private boolean mIsBackOn;
    private boolean mIsFeetHeatOn;
    private boolean mIsTapMotorOn;
    private boolean mIsKneadMotorOn;
    private boolean mIsTapAndKneadMotorOn;

    /**
     * Set at the end of initAllBitmaps and cleared in freeAllBitmaps; status handling only calls
     * setUpControls while it is true.
     */
    private boolean mIsBitmapInited;

    /**
     * Latest shoulder position from the status message, passed to the position screen when its
     * button is pressed.
     */
    private int mCurrentShoulderPosIndex;
    /**
     * Starts true; it goes false the first time the head is reported not ready, and the next
     * report of the head ready again then leaves the screen through backToInfoPage.
     */
    private boolean mHatReady = true;

    private ServerRequestHelper mServerRequestHelper;

    /**
     * Only handleInfoStatusMsg does work; the other callbacks are left empty.
     */
    private BtMessageHandleListener mbtBtMessageHandleListener = new BtMessageHandleListener()
    {
        @Override
        public void handleInfoStatusMsg(uInfinityComProtocol.uInfinityInfo uInfinityInfo)
        {
            // onResume passes getLatestuInfinityInfo() straight in, so a null status is possible
            // and is ignored here.
            if (uInfinityInfo == null)
            {
                return;
            }

            // If active program is not running, program is completed.
            if (uInfinityInfo.getActiveProgram().ordinal() < 2)
            {
                setTimerMinute(0);
                pendingFinishActivity();
                return;
            }

            // While paused, the diagram stays as stopAllControls left it, because status updates
            // are not applied.
            if (mIsBitmapInited && !getIsProgramPaused())
            {
                setUpControls(uInfinityInfo);
            }

            mCurrentShoulderPosIndex = uInfinityInfo.getShoulderPos();
            // Minutes left are the set time decoded from the time-set ordinal minus the minutes
            // already passed; for a set time of 15 with 4 minutes passed, the timer shows 11.
            setTimerMinute(
                    getSetTimeFromOrdinal(uInfinityInfo.getTimeSet().ordinal()) - uInfinityInfo.getPassedTime());

            // Example: ready, then not ready (flag goes false), then ready again, which stops the
            // program and closes this screen.
            if (getIsHeadReady(uInfinityInfo))
            {
                if (!mHatReady)
                {
                    backToInfoPage();
                }
            }
            else
            {
                mHatReady = false;
            }

            // The stop button is disabled for as long as the motor lift runs and is enabled again
            // on the next status message after it stops.
            if (getIsAnyProgramActive())
            {
                findViewById(R.id.massage_program_control_stop_btn).setEnabled(!getIsMotorLiftRun());
            }
        }

        @Override
        public void onStateChanged(int state)
        {

        }

        @Override
        public void handleDeviceNameMsg(String deviceName)
        {

        }

        @Override
        public void handleToastMsg(String toastMsg)
        {

        }

        @Override
        public void handleInitMsg(uInfinityComProtocol protocol)
        {

        }

        @Override
        public void handleDownloadProgressMsg(int progress)
        {

        }

        @Override
        public void handleDownloadFinishMsg()
        {

        }
    };

    /**
     * Eleven frames, one per roller position; setBackRollerPosition indexes this array directly,
     * so a reported position must be between 0 and 10.
     */
    private static final int[] BACK_ROLLER_IMG_RES_ARRAY = {R.drawable.massage_program_control_back_roller_1
            , R.drawable.massage_program_control_back_roller_2, R.drawable.massage_program_control_back_roller_3,
            R.drawable.massage_program_control_back_roller_4, R.drawable.massage_program_control_back_roller_5,
            R.drawable.massage_program_control_back_roller_6, R.drawable.massage_program_control_back_roller_7,
            R.drawable.massage_program_control_back_roller_8, R.drawable.massage_program_control_back_roller_9,
            R.drawable.massage_program_control_back_roller_10, R.drawable.massage_program_control_back_roller_11};

    /**
     * The listener is registered before initView so that status messages arriving during setup go
     * to this screen's handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_massage_program_control_panel_luxe);
        setBtMessageHandleListener(mbtBtMessageHandleListener);

        mMassageProgramIndex = getIntent()
                .getIntExtra("EXTRA_MASSAGE_PROGRAM_INDEX", 0);
        AppLog.d("oncreate mMassageProgramIndex : " + mMassageProgramIndex);
        mServerRequestHelper = new ServerRequestHelper();
        initView();

        if (getIntent().getBooleanExtra(EXTRA_NEED_INIT_BT_COMMAND, false))
        {
            initBtCmd();
        }
    }

    /**
     * Binds every view, highlights the function button, sets the title and icon, and decodes the
     * body bitmaps; initAllBitmaps must run before any status update reaches setUpControls.
     */
    private void initView()
    {
        setTopPanelBannerChangedListener(new TopPanel.TopPanelListener()
        {
            @Override
            public void onBannerChange(boolean isShown)
            {
                // When the top-panel banner is shown, the shrinkable area is removed from the
                // layout, and it returns when the banner hides.
                findViewById(R.id.massage_program_control_shrinkable_view).setVisibility(isShown ? View.GONE :
                        View.VISIBLE);
            }

            @Override
            public void onPauseClicked()
            {
                togglePauseAction();
            }

            @Override
            public void onStopClicked()
            {
                stopProgramAction();
            }
        });

        setTopPanelBackBtnVisible(true);
        setTopPanelHomeBtnVisible(true);
        setTopPanelPauseBtnVisible(true);

        mProgramIconImageView = (ImageView) findViewById(R.id.massage_program_control_panel_program_icon);
        mProgramTitleTextView = (TextView) findViewById(R.id.massage_program_control_panel_program_title);
        mFootDisableImageView = (ImageView) findViewById(R.id.massage_program_control_foot_disable_img);
        mHeadDisableImageView = (ImageView) findViewById(R.id.massage_program_control_head_disable_img);
        mBackRollerImageView = (ImageView) findViewById(R.id.massage_program_control_back_roller_img);
        mHeadImageView = (ImageView) findViewById(R.id.massage_program_control_head_img);
        mShoulderImageView = (ImageView) findViewById(R.id.massage_program_control_shoulder_img);
        mBackImageView = (ImageView) findViewById(R.id.massage_program_control_back_img);
        mFeetHeatImageView = (ImageView) findViewById(R.id.massage_program_control_feet_img);
        mArmImageView = (ImageView) findViewById(R.id.massage_program_control_arm_img);
        mThighImageView = (ImageView) findViewById(R.id.massage_program_control_thigh_img);
        mSeatImageView = (ImageView) findViewById(R.id.massage_program_control_seat_img);
        mFootImageView = (ImageView) findViewById(R.id.massage_program_control_foot_img);
        mVibrationImageView = (ImageView) findViewById(R.id.massage_program_control_vibration_img);
        mHeaterImageView = (ImageView) findViewById(R.id.massage_program_control_heater_img);
        mRollerMotorImageView = (ImageView) findViewById(R.id.massage_program_control_roller_motor_img);
        mTapAndKneadMotorImageView = (ImageView) findViewById(R.id.massage_program_control_tap_and_knead_motor_img);
        mBodyBaseImageView = (ImageView) findViewById(R.id.massage_program_control_body_base);

        mTimerTextView = (TextView) findViewById(R.id.massage_program_control_panel_program_timer);
        mTimerBar = (ImageView) findViewById(R.id.massage_program_control_panel_timer_bar);
        mFunctionBtnImageView = (ImageView) findViewById(R.id.massage_program_control_panel_menu_function_btn_img);
        mStrengthBtnImageView = (ImageView) findViewById(R.id.massage_program_control_panel_menu_strength_btn_img);
        mPositionBtnImageView = (ImageView) findViewById(R.id.massage_program_control_panel_menu_position_btn_img);
        mFunctionBtnTextView = (TextView) findViewById(R.id.massage_program_control_panel_menu_function_text);
        mStrengthBtnTextView = (TextView) findViewById(R.id.massage_program_control_panel_menu_strength_text);
        mPositionBtnTextView = (TextView) findViewById(R.id.massage_program_control_panel_menu_position_text);

        // The function button starts highlighted; the other two get their normal image and text
        // colour.
        setSelectedButton(R.id.massage_program_control_panel_menu_function_btn);

        // Titles are looked up with the index offset by 75, icons with the index below 75
        TypedArray ta = getResources().obtainTypedArray(R.array.massage_program_icon_large_luxe);
        // Worked example: index 5 looks up title 80 and icon 5; index 80 looks up title 80 and
        // icon 5 as well. Line breaks in the title are removed so it fits on one line.
        mProgramTitleTextView.setText(uInfinityProgramConstants.getProgramTitleFromIndex(getApplicationContext(),
                mMassageProgramIndex + (mMassageProgramIndex < 75 ? 75 : 0), uInfinityProgramConstants
                        .getIsLuxeProgramInProgress()).replace("\n", ""));
        // Example: index 100 gives 100 − 75 = 25, which is not below 21, so the icon comes from a
        // downloaded file rather than the bundled array.
        if (mMassageProgramIndex - (mMassageProgramIndex >= 75 ? 75 : 0) < 21)
        {
            loadBitmapToImageView(ta.getResourceId(mMassageProgramIndex - (mMassageProgramIndex >= 75 ? 75 : 0), 0),
                    mProgramIconImageView);
        }
        else
        {
            // The file name comes from the current downloaded program, not from
            // mMassageProgramIndex.
            getAndSetBitmapWithFileName(uInfinityProgramConstants.getCurrentDownloadProgIconFileName(), ".png",
                    mProgramIconImageView);
        }
        // The TypedArray is recycled only after the optional resource lookup above, which still
        // needs it.
        ta.recycle();

        initAllBitmaps();
        // The toggle button background gets a glow animation for as long as this screen is shown.
        setImageGlowAnimation(true, (ImageView) findViewById(R.id.massage_program_control_panel_toggle_btn_bg));
    }

    /**
     * Runs on a new thread so the sleeps between writes don't block the UI. It sends the timer
     * first, then the back warm-air level, then one command for each type that
     * uiInfinityProgramConstants reports as dirty. Each command is recorded with setInitCmd after
     * it is written.
     */
    private void initBtCmd()
    {
        AppLog.d("initBtCmd");
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Initial 640 ms delay before the first write; each later write is followed by
                    // a 320 ms pause.
                    Thread.sleep(640);
                    // The timer command is sent only when it differs from the last one stored, and
                    // it is stored before the write so a repeat open with the same program doesn't
                    // send it again.
                    uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND timerCmd =
                            uInfinityProgramConstants.getTimerCommand(
                            MassageProgramControlPanelActivityLuxe.this, mMassageProgramIndex);

                    if (uInfinityProgramConstants.isTimerCmdChanged(timerCmd))
                    {
                        uInfinityProgramConstants.setLastTimerCmd(timerCmd);
                        writeBtCommand(timerCmd);
                        // The top panel time display is switched on only when a new timer command
                        // actually went out.
                        setTopPanelTime(true);
                    }

                    Thread.sleep(320);
                    boolean isCalfGlideCmdDirty = false;
                    // Program index 3 forces both the calf-glide and the vibration commands below,
                    // whether or not they are dirty.
                    if (mMassageProgramIndex == 3)
                    {
                        isCalfGlideCmdDirty = true;
                    }

                    // Levels of -1 and 0 are raised to 2, so the back warm air always starts at
                    // level 2 or above, and the raised level is recorded as a changed command.
                    if (FunctionBackPageLuxe.sCurrentWarmAirLevel < 2)
                    {
                        FunctionBackPageLuxe.sCurrentWarmAirLevel = 2;
                        uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType
                                .BACK_WARM_AIR, FunctionBackPageLuxe.CMD_WARM_AIR_ARRAY_LUXE[FunctionBackPageLuxe
                                .sCurrentWarmAirLevel]);
                    }

                    // Strength levels must be copied from the manual settings before
                    // setChangedCmdArray reads them, or stale levels would be recorded.
                    syncStrengthSettings();
                    setChangedCmdArray();

                    // The back warm-air command is written on every run, unlike the conditional
                    // commands that follow.
                    uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND command = FunctionBackPageLuxe
                            .CMD_WARM_AIR_ARRAY_LUXE[FunctionBackPageLuxe.sCurrentWarmAirLevel];

                    writeBtCommand(command);
                    Thread.sleep(320);
                    uInfinityProgramConstants.setInitCmd(
                            uInfinityProgramConstants.ControlCmdType.BACK_WARM_AIR, command);

                    // The foot warm-air level is used as an index without a -1 check; in
                    // setChangedCmdArray the command is only recorded when the level is not -1.
                    if (uInfinityProgramConstants.isCmdDirty(
                            uInfinityProgramConstants.ControlCmdType.AUTO_WARM_AIR))
                    {
                        command = FunctionFootPageLuxe.CMD_WARM_AIR_ARRAY[FunctionFootPageLuxe
                                .sCurrentWarmAirLevel];
                        writeBtCommand(command);
                        Thread.sleep(320);
                        uInfinityProgramConstants.setInitCmd(
                                uInfinityProgramConstants.ControlCmdType.AUTO_WARM_AIR, command);
                    }

                    if (uInfinityProgramConstants.isCmdDirty(
                            uInfinityProgramConstants.ControlCmdType.AUTO_CALF_GLIDE)
                            || isCalfGlideCmdDirty)
                    {
                        // With the forced case and no level chosen yet (-1), the air calf-glide
                        // level defaults to 3 before it is used as an index.
                        if (FunctionFootPageLuxe.sCurrentCalfGlideLevelAir == -1 && isCalfGlideCmdDirty)
                        {
                            FunctionFootPageLuxe.sCurrentCalfGlideLevelAir = 3;
                        }

                        // The forced case uses the air calf-glide table and level; the dirty-only
                        // case uses the standard table with sCurrentCalfGlideLevel.
                        if (isCalfGlideCmdDirty)
                        {
                            command = FunctionFootPageLuxe.CMD_CALF_GLIDE_ARRAY_AIR[FunctionFootPageLuxe
                                    .sCurrentCalfGlideLevelAir];
                        }
                        else
                        {
                            command = FunctionFootPageLuxe.CMD_CALF_GLIDE_ARRAY[FunctionFootPageLuxe
                                    .sCurrentCalfGlideLevel];
                        }
                        writeBtCommand(command);
                        Thread.sleep(320);
                        uInfinityProgramConstants.setInitCmd(
                                uInfinityProgramConstants.ControlCmdType.AUTO_CALF_GLIDE, command);
                    }

                    if (uInfinityProgramConstants.isCmdDirty(
                            uInfinityProgramConstants.ControlCmdType.AUTO_VIBRATION)
                            || isCalfGlideCmdDirty)
                    {
                        // A vibration level of -1 falls back to entry 2 of the command table.
                        if (FunctionFootPageLuxe.sCurrentVibrationLevel != -1)
                        {
                            command = FunctionFootPageLuxe.CMD_VIBRATION_ARRAY_COMMANDS[FunctionFootPageLuxe
                                    .sCurrentVibrationLevel];
                        }
                        else
                        {
                            command = FunctionFootPageLuxe.CMD_VIBRATION_ARRAY_COMMANDS[2];
                        }

                        writeBtCommand(command);
                        Thread.sleep(320);
                        uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants
                                .ControlCmdType.AUTO_VIBRATION, command);
                    }

                    // The four air strength commands and the two back strength commands below
                    // index their tables by the ordinal of the current level enum.
                    if (uInfinityProgramConstants.isCmdDirty(
                            uInfinityProgramConstants.ControlCmdType.UPPER_ARMS_STRENGTH))
                    {
                        command = StrengthAdjustmentAirPage.CMD_UPPER_ARMS_ARRAY[StrengthAdjustmentAirPage
                                .sCurrentUpperArmsLevel.ordinal()];

                        writeBtCommand(command);
                        Thread.sleep(320);
                        uInfinityProgramConstants.setInitCmd(
                                uInfinityProgramConstants.ControlCmdType.UPPER_ARMS_STRENGTH, command);

                    }
                    if (uInfinityProgramConstants.isCmdDirty(
                            uInfinityProgramConstants.ControlCmdType.LOWER_ARMS_STRENGTH))
                    {
                        command = StrengthAdjustmentAirPage.CMD_LOWER_ARMS_ARRAY[StrengthAdjustmentAirPage
                                .sCurrentLowerArmsLevel.ordinal()];

                        writeBtCommand(command);
                        Thread.sleep(320);
                        uInfinityProgramConstants.setInitCmd(
                                uInfinityProgramConstants.ControlCmdType.LOWER_ARMS_STRENGTH, command);

                    }
                    if (uInfinityProgramConstants.isCmdDirty(
                            uInfinityProgramConstants.ControlCmdType.THIGHS_STRENGTH))
                    {
                        command = StrengthAdjustmentAirPage.CMD_THIGHS_ARRAY[StrengthAdjustmentAirPage
                                .sCurrentThighsLevel.ordinal()];

                        writeBtCommand(command);
                        Thread.sleep(320);
                        uInfinityProgramConstants.setInitCmd(
                                uInfinityProgramConstants.ControlCmdType.THIGHS_STRENGTH, command);

                    }
                    if (uInfinityProgramConstants.isCmdDirty(
                            uInfinityProgramConstants.ControlCmdType.SEAT_STRENGTH))
                    {
                        command = StrengthAdjustmentAirPage.CMD_SEAT_ARRAY[StrengthAdjustmentAirPage
                                .sCurrentSeatLevel.ordinal()];

                        writeBtCommand(command);
                        Thread.sleep(320);
                        uInfinityProgramConstants.setInitCmd(
                                uInfinityProgramConstants.ControlCmdType.SEAT_STRENGTH, command);

                    }
                    if (uInfinityProgramConstants.isCmdDirty(
                            uInfinityProgramConstants.ControlCmdType.SHOULDER_STRENGTH))
                    {
                        command = StrengthAdjustmentBackPage.CMD_SHOULDER_ARRAY[StrengthAdjustmentBackPage
                                .sCurrentShoulderLevel.ordinal()];

                        writeBtCommand(command);
                        Thread.sleep(320);
                        uInfinityProgramConstants.setInitCmd(
                                uInfinityProgramConstants.ControlCmdType.SHOULDER_STRENGTH, command);

                    }
                    if (uInfinityProgramConstants.isCmdDirty(
                            uInfinityProgramConstants.ControlCmdType.LOWER_BACK_STRENGTH))
                    {
                        command = StrengthAdjustmentBackPage.CMD_LOWER_BACK_ARRAY[StrengthAdjustmentBackPage
                                .sCurrentLowerBackLevel.ordinal()];

                        writeBtCommand(command);
                        // This last write has no pause after it, since no command follows.
                        uInfinityProgramConstants.setInitCmd(
                                uInfinityProgramConstants.ControlCmdType.LOWER_BACK_STRENGTH, command);

                    }
                }
                catch (Exception e)
                {
                    // Any exception, including an interrupt during a sleep, ends the sequence
                    // here, and the remaining commands are not sent.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * For each setting that has a level, the matching command is recorded as changed; head, back
     * and foot levels of -1 mean not set and are skipped. The order matches the command types used
     * in initBtCmd, which reads these records back through isCmdDirty.
     */
    private void setChangedCmdArray()
    {
        uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND command;

        if (FunctionHeadPageLuxe.sCurrentManualAirLevel != -1)
        {
            command = FunctionHeadPageLuxe.CMD_AIR_ARRAY[FunctionHeadPageLuxe.sCurrentManualAirLevel];
            uInfinityProgramConstants.setChangedCmd(
                    uInfinityProgramConstants.ControlCmdType.AUTO_HEAD_AIR, command);
        }

        if (FunctionHeadPageLuxe.sCurrentManualTappingLevel != -1)
        {
            command = FunctionHeadPageLuxe.CMD_TAPPING_ARRAY[FunctionHeadPageLuxe
                    .sCurrentManualTappingLevel];
            uInfinityProgramConstants.setChangedCmd(
                    uInfinityProgramConstants.ControlCmdType.AUTO_HEAD_TAPPING, command);
        }

        if (FunctionBackPageLuxe.sCurrentWarmAirLevel != -1)
        {
            command = FunctionBackPageLuxe.CMD_WARM_AIR_ARRAY_LUXE[FunctionBackPageLuxe
                    .sCurrentWarmAirLevel];
            uInfinityProgramConstants.setChangedCmd(
                    uInfinityProgramConstants.ControlCmdType.BACK_WARM_AIR, command);
        }

        if (FunctionFootPageLuxe.sCurrentWarmAirLevel != -1)
        {
            command = FunctionFootPageLuxe.CMD_WARM_AIR_ARRAY[FunctionFootPageLuxe.sCurrentWarmAirLevel];
            uInfinityProgramConstants.setChangedCmd(
                    uInfinityProgramConstants.ControlCmdType.AUTO_WARM_AIR, command);
        }

        if (FunctionFootPageLuxe.sCurrentCalfGlideLevel != -1)
        {
            command = FunctionFootPageLuxe.CMD_CALF_GLIDE_ARRAY[FunctionFootPageLuxe
                    .sCurrentCalfGlideLevel];
            uInfinityProgramConstants.setChangedCmd(
                    uInfinityProgramConstants.ControlCmdType.AUTO_CALF_GLIDE, command);
        }

        if (FunctionFootPageLuxe.sCurrentVibrationLevel != -1)
        {
            command = FunctionFootPageLuxe.CMD_VIBRATION_ARRAY_COMMANDS[FunctionFootPageLuxe
                    .sCurrentVibrationLevel];
            uInfinityProgramConstants.setChangedCmd(
                    uInfinityProgramConstants.ControlCmdType.AUTO_VIBRATION, command);
        }

        if (StrengthAdjustmentAirPage.sCurrentUpperArmsLevel
                .ordinal() != -1)
        {
            command = StrengthAdjustmentAirPage.CMD_UPPER_ARMS_ARRAY[StrengthAdjustmentAirPage
                    .sCurrentUpperArmsLevel.ordinal()];
            uInfinityProgramConstants.setChangedCmd(
                    uInfinityProgramConstants.ControlCmdType.UPPER_ARMS_STRENGTH, command);
        }

        if (StrengthAdjustmentAirPage.sCurrentLowerArmsLevel
                .ordinal() != -1)
        {
            command = StrengthAdjustmentAirPage.CMD_LOWER_ARMS_ARRAY[StrengthAdjustmentAirPage
                    .sCurrentLowerArmsLevel.ordinal()];
            uInfinityProgramConstants.setChangedCmd(
                    uInfinityProgramConstants.ControlCmdType.LOWER_ARMS_STRENGTH, command);
        }

        if (StrengthAdjustmentAirPage.sCurrentThighsLevel
                .ordinal() != -1)
        {
            command = StrengthAdjustmentAirPage.CMD_THIGHS_ARRAY[StrengthAdjustmentAirPage
                    .sCurrentThighsLevel.ordinal()];
            uInfinityProgramConstants.setChangedCmd(
                    uInfinityProgramConstants.ControlCmdType.THIGHS_STRENGTH, command);
        }

        if (StrengthAdjustmentAirPage.sCurrentSeatLevel
                .ordinal() != -1)
        {
            command = StrengthAdjustmentAirPage.CMD_SEAT_ARRAY[StrengthAdjustmentAirPage
                    .sCurrentSeatLevel.ordinal()];
            uInfinityProgramConstants.setChangedCmd(
                    uInfinityProgramConstants.ControlCmdType.SEAT_STRENGTH, command);
        }

        if (StrengthAdjustmentBackPage.sCurrentShoulderLevel
                .ordinal() != -1)
        {
            command = StrengthAdjustmentBackPage.CMD_SHOULDER_ARRAY[StrengthAdjustmentBackPage
                    .sCurrentShoulderLevel.ordinal()];
            uInfinityProgramConstants.setChangedCmd(
                    uInfinityProgramConstants.ControlCmdType.SHOULDER_STRENGTH, command);
        }

        if (StrengthAdjustmentBackPage.sCurrentLowerBackLevel
                .ordinal() != -1)
        {
            command = StrengthAdjustmentBackPage.CMD_LOWER_BACK_ARRAY[StrengthAdjustmentBackPage
                    .sCurrentLowerBackLevel.ordinal()];
            uInfinityProgramConstants.setChangedCmd(
                    uInfinityProgramConstants.ControlCmdType.LOWER_BACK_STRENGTH, command);
        }
    }

    /**
     * Copies each manual shoulder, lower-back, arm, thigh and seat level into the strength-page
     * static fields and saves its ordinal under the matching AppSettings key. Both the pages and
     * the saved settings then match the manual choice.
     */
    private void syncStrengthSettings()
    {
        StrengthAdjustmentBackPage.sCurrentShoulderLevel =
                ManualMassageSettingsBackSecondPage.sCurrentManualShoulderLevel;
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_BACK_SHOULDER
                .ordinal(), StrengthAdjustmentBackPage.sCurrentShoulderLevel.ordinal());

        StrengthAdjustmentBackPage.sCurrentLowerBackLevel =
                ManualMassageSettingsBackSecondPage.sCurrentManualLowerBackLevel;
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_BACK_LOWER_BACK
                .ordinal(), StrengthAdjustmentBackPage.sCurrentLowerBackLevel.ordinal());

        StrengthAdjustmentAirPage.sCurrentUpperArmsLevel =
                ManualMassageSettingsAirSecondPage.sCurrentManualUpperArmsLevel;
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_UPPER_ARM
                .ordinal(), StrengthAdjustmentAirPage.sCurrentUpperArmsLevel.ordinal());

        StrengthAdjustmentAirPage.sCurrentLowerArmsLevel =
                ManualMassageSettingsAirSecondPage.sCurrentManualLowerArmsLevel;
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_LOWER_ARM
                .ordinal(), StrengthAdjustmentAirPage.sCurrentLowerArmsLevel.ordinal());

        StrengthAdjustmentAirPage.sCurrentThighsLevel =
                ManualMassageSettingsAirSecondPage.sCurrentManualThighsLevel;
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_THIGH
                .ordinal(), StrengthAdjustmentAirPage.sCurrentThighsLevel.ordinal());

        StrengthAdjustmentAirPage.sCurrentSeatLevel =
                ManualMassageSettingsAirSecondPage.sCurrentManualSeatLevel;
        AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_SEAT
                .ordinal(), StrengthAdjustmentAirPage.sCurrentSeatLevel.ordinal());


    }

    /**
     * Strength, function and position open their screens only while the motor lift is idle; a
     * click during lift movement is dropped without changing the highlight.
     */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.top_panel_back_btn)
        {
            onBackPressed();
        }
        else if (v.getId() == R.id.top_panel_home_btn)
        {
            backToHomeScreen();
        }
        else if (v.getId() == R.id.massage_program_control_panel_menu_strength_btn)
        {
            if (getIsMotorLiftRun())
            {
                return;
            }
            setSelectedButton(v.getId());
            Intent intent = new Intent(this, StrengthAdjustmentActivityLuxe.class);
            // The strength and function screens receive the program index; the function screen is
            // also told this is a luxe-only program.
            intent.putExtra("EXTRA_MASSAGE_PROGRAM_INDEX",
                    mMassageProgramIndex);
            startActivity(intent);
        }
        else if (v.getId() == R.id.massage_program_control_panel_menu_function_btn)
        {
            if (getIsMotorLiftRun())
            {
                return;
            }
            setSelectedButton(v.getId());
            Intent intent = new Intent(this, FunctionActivityLuxe.class);
            intent.putExtra("EXTRA_MASSAGE_PROGRAM_INDEX",
                    mMassageProgramIndex);
            intent.putExtra("EXTRA_IS_LUXE_ONLY_PROGRAM", true);
            startActivity(intent);
        }
        else if (v.getId() == R.id.massage_program_control_panel_menu_position_btn)
        {
            if (getIsMotorLiftRun())
            {
                return;
            }
            setSelectedButton(v.getId());
            Intent intent = new Intent(this, ShoulderAdjustmentActivityLuxe.class);
            intent.putExtra("EXTRA_INIT_SHOULDER_POS_IDX",
                    mCurrentShoulderPosIndex);
            startActivity(intent);
        }
        else if (v.getId() == R.id.massage_program_control_stop_btn)
        {
            stopProgram();
            stopProgramAction();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        freeAllBitmaps();
    }

    /**
     * When the user returns here after the program has ended, the screen closes at once. Otherwise
     * the latest cached status is replayed so the diagram and timer are current without waiting
     * for the next message.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (!getIsAnyProgramActive())
        {
            finish();
        }
        else
        {
            mbtBtMessageHandleListener.handleInfoStatusMsg(getLatestuInfinityInfo());
        }
    }

    /**
     * Resets all three menu buttons to the normal image and colour, then highlights the one
     * matching id; an id that matches none leaves all three normal.
     */
    private void setSelectedButton(int id)
    {
        mFunctionBtnImageView.setImageResource(R.drawable.massage_program_control_function);
        mStrengthBtnImageView.setImageResource(R.drawable.massage_program_control_strength);
        mPositionBtnImageView.setImageResource(R.drawable.massage_program_control_position);
        mFunctionBtnTextView.setTextColor(getResources().getColor
                (R.color.massage_program_control_panel_menu_text));
        mStrengthBtnTextView.setTextColor(getResources().getColor
                (R.color.massage_program_control_panel_menu_text));
        mPositionBtnTextView.setTextColor(getResources().getColor
                (R.color.massage_program_control_panel_menu_text));

        switch (id)
        {
            case R.id.massage_program_control_panel_menu_function_btn:
                mFunctionBtnImageView
                        .setImageResource(R.drawable.massage_program_control_function_onpress);
                mFunctionBtnTextView.setTextColor(getResources().getColor
                        (R.color.massage_program_control_panel_menu_text_onpress));
                break;
            case R.id.massage_program_control_panel_menu_strength_btn:
                mStrengthBtnImageView
                        .setImageResource(R.drawable.massage_program_control_strength_onpress);
                mStrengthBtnTextView.setTextColor(getResources().getColor
                        (R.color.massage_program_control_panel_menu_text_onpress));
                break;
            case R.id.massage_program_control_panel_menu_position_btn:
                mPositionBtnImageView
                        .setImageResource(R.drawable.massage_program_control_position_onpress);
                mPositionBtnTextView.setTextColor(getResources().getColor
                        (R.color.massage_program_control_panel_menu_text_onpress));
                break;
        }
    }

    /**
     * Decodes the shared body-part bitmaps once. The body base image depends on whether a luxe
     * program is in progress. The heater uses a background animation rather than a bitmap, and it
     * starts hidden.
     */
    private void initAllBitmaps()
    {
        mHeadBitmap = BitmapHelper
                .decodeFromRes(getApplicationContext(), R.drawable.massage_program_control_head);
        mShoulderBitmap = BitmapHelper
                .decodeFromRes(getApplicationContext(), R.drawable.massage_program_control_shoulder);
        mBackBitmap = BitmapHelper
                .decodeFromRes(getApplicationContext(), R.drawable.massage_program_control_back);
        mFeetBitmap = BitmapHelper
                .decodeFromRes(getApplicationContext(), R.drawable.massage_program_control_feet);
        mArmBitmap = BitmapHelper
                .decodeFromRes(getApplicationContext(), R.drawable.massage_program_control_arm);
        mThighBitmap = BitmapHelper
                .decodeFromRes(getApplicationContext(), R.drawable.massage_program_control_thigh);
        mSeatBitmap = BitmapHelper
                .decodeFromRes(getApplicationContext(), R.drawable.massage_program_control_seat);
        mFootBitmap = BitmapHelper
                .decodeFromRes(getApplicationContext(), R.drawable.massage_program_control_foot);
        mVibrationBitmap = BitmapHelper
                .decodeFromRes(getApplicationContext(), R.drawable.massage_program_control_vibration);
        mRollerMotorBitmap = BitmapHelper
                .decodeFromRes(getApplicationContext(), R.drawable.massage_program_control_roller_motor);
        mBodyBaseBitmap = BitmapHelper.decodeFromRes(getApplicationContext(),
                uInfinityProgramConstants.getIsLuxeProgramInProgress() ?
                        R.drawable.massage_program_control_body_base_luxe : R.drawable
                        .massage_program_control_body_base);
        mBodyBaseImageView.setImageBitmap(mBodyBaseBitmap);

        // setIsHeaterOn later casts this background to AnimationDrawable to start and stop it.
        mHeaterImageView.setBackgroundResource(R.drawable.massage_program_control_heater);
        mHeaterImageView.setVisibility(View.INVISIBLE);

        stopAllControls();
        mIsBitmapInited = true;
    }

    /**
     * The program icon and the back roller bitmaps are read from view tags, where
     * setBackRollerPosition keeps the roller image. Clearing mIsBitmapInited stops any later
     * status update from drawing with freed bitmaps.
     */
    private void freeAllBitmaps()
    {
        freeBitmap((Bitmap) mProgramIconImageView.getTag());
        freeBitmap((Bitmap) mBackRollerImageView.getTag());
        freeBitmap(mHeadBitmap);
        freeBitmap(mBackBitmap);
        freeBitmap(mFeetBitmap);
        freeBitmap(mShoulderBitmap);
        freeBitmap(mArmBitmap);
        freeBitmap(mThighBitmap);
        freeBitmap(mSeatBitmap);
        freeBitmap(mFootBitmap);
        freeBitmap(mVibrationBitmap);
        freeBitmap(mRollerMotorBitmap);
        freeBitmap(mBodyBaseBitmap);
        mIsBitmapInited = false;
    }

    /**
     * Called when the top-panel pause button is pressed. The stop area gets the pause background
     * while paused and turns transparent again when not paused.
     */
    private void togglePauseAction()
    {
        findViewById(R.id.massage_program_control_stop_btn_layout).setBackgroundColor(
                getIsProgramPaused() ? getResources().getColor(R.color.program_pause_bg) :
                        getResources().getColor(android.R.color.transparent));

        // Pausing clears every part's image and animation, and the status handler leaves them
        // cleared until the program resumes.
        if (getIsProgramPaused())
        {
            stopAllControls();
        }
    }

    private void stopProgramAction()
    {
        finish();
    }

    /**
     * Redraws only when the value changes. The timer bar is chosen from four thresholds scaled to
     * the program's timer command: more than min4 shows step 5, more than min3 step 4, and so on,
     * down to step 0 at zero minutes.
     */
    private void setTimerMinute(int timerMinute)
    {
        if (mRemainTimeInMinute != timerMinute)
        {
            mRemainTimeInMinute = timerMinute;
            mTimerTextView.setText(mRemainTimeInMinute + " " + getString(R.string
                    .massage_program_control_panel_min));

            int min4 = 0, min3 = 0, min2 = 0, min1 = 0;
            // The timer command is recomputed from the program index on each change rather than
            // taken from the status message.
            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND timerCmd =
                    uInfinityProgramConstants.getTimerCommand(
                    MassageProgramControlPanelActivityLuxe.this, mMassageProgramIndex);

            // Thresholds are the set time split into fifths; a timer command other than these
            // three leaves all four at 0, so any positive remaining time shows a full bar.
            if (timerCmd == uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.TMR_15MIN)
            {
                min4 = 12;
                min3 = 9;
                min2 = 6;
                min1 = 3;
            }
            else if (timerCmd == uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.TMR_10MIN)
            {
                min4 = 8;
                min3 = 6;
                min2 = 4;
                min1 = 2;
            }
            else if (timerCmd == uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.TMR_5MIN)
            {
                min4 = 4;
                min3 = 3;
                min2 = 2;
                min1 = 1;
            }


            final int range4 = min4;
            final int range3 = min3;
            final int range2 = min2;
            final int range1 = min1;

            // Example with TMR_10MIN: 7 minutes is not above 8 but is above 6, so step 4 is shown;
            // 1 minute is above 0 only, so step 1.
            int resId =
                    mRemainTimeInMinute > range4 ? R.drawable.massage_program_timer_progress_5 : mRemainTimeInMinute
                            > range3 ? R.drawable.massage_program_timer_progress_4 :
                            mRemainTimeInMinute > range2 ? R.drawable.massage_program_timer_progress_3 :
                                    mRemainTimeInMinute > range1 ? R.drawable.massage_program_timer_progress_2 :
                                            mRemainTimeInMinute > 0 ? R.drawable.massage_program_timer_progress_1 :
                                                    R.drawable.massage_program_timer_progress_0;
            mTimerBar.setImageResource(resId);
        }
    }

    /**
     * Maps each status flag to one part of the diagram; the setters compare against cached flags,
     * so unchanged parts keep their running animations.
     */
    private void setUpControls(uInfinityComProtocol.uInfinityInfo uInfinityInfo)
    {
        setIsFootDisableOn(!getIsFootReady(uInfinityInfo));
        setIsHeadDisableOn(!getIsHeadReady(uInfinityInfo));
        // The roller image is decoded again on every status update, even when the position is
        // unchanged.
        setBackRollerPosition(uInfinityInfo.getRollerPos());
        setIsShoulderOn(uInfinityInfo.Air_Shoulder());
        setIsArmOn(uInfinityInfo.Air_Arm());
        setIsThighOn(uInfinityInfo.Air_Thigh());
        setIsSeatOn(uInfinityInfo.Air_Seat());
        setIsFootOn(uInfinityInfo.FootKnead());
        setIsHeadOn(uInfinityInfo.Air_Head_Tapping());
        setIsVibrationOn(uInfinityInfo.Vibrate());
        setIsHeaterOn(uInfinityInfo.Heater());
        setIsRollerMotorOn(uInfinityInfo.Motor_Roller());
        setIsBackOn(uInfinityInfo.Air_BackWarm());
        // The feet-heat image follows the same Heater() flag as the heater animation.
        setIsFeetHeadOn(uInfinityInfo.Heater());

        // Tap, knead, and tap-and-knead share one ImageView, so at most one of the three may be
        // on. Each branch turns the others off before turning one on, because an off call hides
        // the shared view and stops its animation. Reversing the order would hide the animation
        // that was just started.
        if (uInfinityInfo.Motor_Knead() && uInfinityInfo.Motor_Tap())
        {
            setIsTapMotorOn(false);
            setIsKneadMotorOn(false);
            setIsTapAndKneadMotorOn(true);
        }
        else
        {
            setIsTapAndKneadMotorOn(false);
            if (uInfinityInfo.Motor_Tap())
            {
                setIsKneadMotorOn(false);
                setIsTapMotorOn(true);
            }
            else
            {
                setIsTapMotorOn(false);
                setIsKneadMotorOn(uInfinityInfo.Motor_Knead());
            }
        }
    }

    /**
     * Turns off all fourteen display states; each setter acts only on parts whose flag is
     * currently on.
     */
    private void stopAllControls()
    {
        AppLog.e("stop all controls");
        setIsShoulderOn(false);
        setIsArmOn(false);
        setIsThighOn(false);
        setIsSeatOn(false);
        setIsFootOn(false);
        setIsVibrationOn(false);
        setIsHeaterOn(false);
        setIsRollerMotorOn(false);
        setIsTapMotorOn(false);
        setIsKneadMotorOn(false);
        setIsTapAndKneadMotorOn(false);
        setIsBackOn(false);
        setIsFeetHeadOn(false);
        setIsHeadOn(false);
    }

    /**
     * INVISIBLE rather than GONE keeps the overlay's space in the layout.
     */
    private void setIsFootDisableOn(boolean isOn)
    {
        mFootDisableImageView.setVisibility(isOn ? View.VISIBLE : View.INVISIBLE);
    }

    private void setIsHeadDisableOn(boolean isOn)
    {
        mHeadDisableImageView.setVisibility(isOn ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Frees the previous roller bitmap kept in the tag, then decodes and stores the new one. The
     * tag therefore always holds the bitmap that freeAllBitmaps must release.
     */
    private void setBackRollerPosition(int rollerPosition)
    {
        freeBitmap((Bitmap) mBackRollerImageView.getTag());
        Bitmap bitmap = BitmapHelper.decodeFromRes(getApplicationContext(),
                BACK_ROLLER_IMG_RES_ARRAY[rollerPosition]);
        mBackRollerImageView.setImageBitmap(bitmap);
        mBackRollerImageView.setTag(bitmap);
    }

    /**
     * This setter and the part setters below it follow the same pattern: act only on a change,
     * then let setIsControlOn swap the image and animation.
     */
    private void setIsShoulderOn(boolean isOn)
    {
        if (mIsShoulderOn != isOn)
        {
            mIsShoulderOn = isOn;
            setIsControlOn(isOn, mShoulderImageView);
        }
    }

    private void setIsArmOn(boolean isOn)
    {
        if (mIsArmOn != isOn)
        {
            mIsArmOn = isOn;
            setIsControlOn(isOn, mArmImageView);
        }
    }

    private void setIsThighOn(boolean isOn)
    {
        if (mIsThighOn != isOn)
        {
            mIsThighOn = isOn;
            setIsControlOn(isOn, mThighImageView);
        }
    }

    private void setIsSeatOn(boolean isOn)
    {
        if (mIsSeatOn != isOn)
        {
            mIsSeatOn = isOn;
            setIsControlOn(isOn, mSeatImageView);
        }
    }

    private void setIsFootOn(boolean isOn)
    {
        if (mIsFootOn != isOn)
        {
            mIsFootOn = isOn;
            setIsControlOn(isOn, mFootImageView);
        }
    }

    private void setIsVibrationOn(boolean isOn)
    {
        if (mIsVibrationOn != isOn)
        {
            mIsVibrationOn = isOn;
            setIsControlOn(isOn, mVibrationImageView);
        }
    }

    private void setIsHeadOn(boolean isOn)
    {
        if (mIsHeadOn != isOn)
        {
            mIsHeadOn = isOn;
            setIsControlOn(isOn, mHeadImageView);
        }
    }

    private void setIsBackOn(boolean isOn)
    {
        if (mIsBackOn != isOn)
        {
            mIsBackOn = isOn;
            setIsControlOn(isOn, mBackImageView);
        }
    }

    private void setIsFeetHeadOn(boolean isOn)
    {
        if (mIsFeetHeatOn != isOn)
        {
            mIsFeetHeatOn = isOn;
            setIsControlOn(isOn, mFeetHeatImageView);
        }
    }

    /**
     * The heater is shown as a frame animation in the view's background rather than as an image
     * bitmap, so it is started or stopped and the view is shown or hidden.
     */
    private void setIsHeaterOn(boolean isOn)
    {
        if (mIsHeaterOn == isOn)
        {
            return;
        }
        mIsHeaterOn = isOn;
        AnimationDrawable animation = (AnimationDrawable) mHeaterImageView.getBackground();
        if (isOn)
        {
            animation.start();
            mHeaterImageView.setVisibility(View.VISIBLE);
        }
        else
        {
            animation.stop();
            mHeaterImageView.setVisibility(View.INVISIBLE);
        }
    }

    private void setIsRollerMotorOn(boolean isOn)
    {
        if (mIsRollerMotorOn != isOn)
        {
            mIsRollerMotorOn = isOn;
            // The roller motor shows its bitmap without the grow animation used for the other
            // parts.
            mRollerMotorImageView.setImageBitmap(isOn ? mRollerMotorBitmap : null);
        }
    }

    /**
     * The tap animation is installed as the shared view's background only when switched on;
     * switching off stops whatever animation is currently in that background.
     */
    private void setIsTapMotorOn(boolean isOn)
    {
        if (mIsTapMotorOn == isOn)
        {
            return;
        }
        mIsTapMotorOn = isOn;
        if (isOn)
        {
            mTapAndKneadMotorImageView.setBackgroundResource(R.drawable.massage_program_control_tap_motor);
        }
        AnimationDrawable animation = (AnimationDrawable) mTapAndKneadMotorImageView.getBackground();
        if (isOn)
        {
            animation.start();
            mTapAndKneadMotorImageView.setVisibility(View.VISIBLE);
        }
        else
        {
            // Only the on branch assigns a background, so the shared view may still have none when
            // a motor is first switched off.
            if (animation != null)
            {
                animation.stop();
            }
            mTapAndKneadMotorImageView.setVisibility(View.INVISIBLE);
        }
    }

    private void setIsKneadMotorOn(boolean isOn)
    {
        if (mIsKneadMotorOn == isOn)
        {
            return;
        }
        mIsKneadMotorOn = isOn;
        if (isOn)
        {
            mTapAndKneadMotorImageView.setBackgroundResource(R.drawable.massage_program_control_knead_motor);
        }
        AnimationDrawable animation = (AnimationDrawable) mTapAndKneadMotorImageView.getBackground();
        if (isOn)
        {
            animation.start();
            mTapAndKneadMotorImageView.setVisibility(View.VISIBLE);
        }
        else
        {
            if (animation != null)
            {
                animation.stop();
            }
            mTapAndKneadMotorImageView.setVisibility(View.INVISIBLE);
        }
    }

    private void setIsTapAndKneadMotorOn(boolean isOn)
    {
        if (mIsTapAndKneadMotorOn == isOn)
        {
            return;
        }
        mIsTapAndKneadMotorOn = isOn;
        if (isOn)
        {
            mTapAndKneadMotorImageView
                    .setBackgroundResource(R.drawable.massage_program_control_tap_and_knead_motor);
        }
        AnimationDrawable animation = (AnimationDrawable) mTapAndKneadMotorImageView.getBackground();
        if (isOn)
        {
            animation.start();
            mTapAndKneadMotorImageView.setVisibility(View.VISIBLE);
        }
        else
        {
            if (animation != null)
            {
                animation.stop();
            }
            mTapAndKneadMotorImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Off clears the image and any animation. On picks the shared bitmap by view identity and
     * plays the grow animation. A view missing from the chain keeps its current image but still
     * animates.
     */
    private void setIsControlOn(boolean isOn, ImageView view)
    {
        if (!isOn)
        {
            view.setImageBitmap(null);
            view.setAnimation(null);
        }
        else
        {
            if (view == mShoulderImageView)
            {
                view.setImageBitmap(mShoulderBitmap);
            }
            else if (view == mArmImageView)
            {
                view.setImageBitmap(mArmBitmap);
            }
            else if (view == mThighImageView)
            {
                view.setImageBitmap(mThighBitmap);
            }
            else if (view == mSeatImageView)
            {
                view.setImageBitmap(mSeatBitmap);
            }
            else if (view == mFootImageView)
            {
                view.setImageBitmap(mFootBitmap);
            }
            else if (view == mVibrationImageView)
            {
                view.setImageBitmap(mVibrationBitmap);
            }
            else if (view == mHeadImageView)
            {
                view.setImageBitmap(mHeadBitmap);
            }
            else if (view == mBackImageView)
            {
                view.setImageBitmap(mBackBitmap);
            }
            else if (view == mFeetHeatImageView)
            {
                view.setImageBitmap(mFeetBitmap);
            }
            view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.massage_control_grow));
        }
    }

    /**
     * The icon is looked up as fileName plus extension in the app's external files directory. If
     * the file is there it is decoded at once. Otherwise it is downloaded to that path and shown
     * on completion; on error it is only logged and the view keeps its current image.
     */
    private Bitmap getAndSetBitmapWithFileName(String fileName, String extension, final ImageView imageView)
    {
        final String filePath = new StringBuilder(getExternalFilesDir(null) + File.separator).append(fileName)
                .append(extension).toString();
        if (FileHelper.isFileExist(filePath))
        {
            imageView.setImageBitmap(BitmapHelper.decodeFromFile(getApplicationContext(), filePath));
        }
        else
        {
            // Download the icon first, then show it
            mServerRequestHelper.getDownloadRequest("http://photos.example/showuploadphoto.ashx?Guid=" + fileName,
                    filePath, new OnServerResponseListener()
            {
                @Override
                public void onError()
                {
                    AppLog.e("getAndSetBitmapWithFileName onError");
                }

                @Override
                public void onComplete(Object response)
                {
                    imageView.setImageBitmap(BitmapHelper.decodeFromFile(getApplicationContext(), filePath));
                }

                @Override
                public void onProgress(int progress)
                {

                }
            });
        }
        return null;
    }

    /**
     * Used when the head becomes ready again after a loss; it sends the stop command and closes
     * the screen, like the stop button.
     */
    private void backToInfoPage()
    {
        stopProgram();
        stopProgramAction();
    }
}
