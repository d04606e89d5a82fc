/*
 * Drives the manual-massage selection screen: the user picks body parts on a drawn figure, and the
 * screen turns those picks into Bluetooth commands for the massage device through writeBtCommand.
 * Part selection lives in static level fields of the ManualMassageSettings*PageLuxe classes, where
 * level 2 means selected and level 3 means not selected. While no manual program runs, a change
 * only records a wanted command with setChangedCmd; startProgram then has initBtCmd send each type
 * that isCmdDirty reports and record it with setInitCmd. While a program runs, a long press sends
 * commands at once. Status messages from the device switch the screen between idle and running,
 * update the timer and open the shoulder page. A background task prepares the music playlist.
 */
package com.quaritec.uInfinity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaritec.uInfinity.ManualMassageSettingsActivityLuxe.SettingsBodyType;
import com.quaritec.uInfinity.listener.BtMessageHandleListener;
import com.quaritec.uInfinity.musicplayer.Musicplayer;
import com.quaritec.uInfinity.ui.FunctionHeadPageLuxe;
import com.quaritec.uInfinity.ui.ManualMassageSettingsAirFirstPageLuxe;
import com.quaritec.uInfinity.ui.ManualMassageSettingsAirSecondPageLuxe;
import com.quaritec.uInfinity.ui.ManualMassageSettingsBackFirstPageLuxe;
import com.quaritec.uInfinity.ui.ManualMassageSettingsBackSecondPageLuxe;
import com.quaritec.uInfinity.ui.ManualMassageSettingsFootPageLuxe;
import com.quaritec.uInfinity.ui.ManualMassageSettingsHeadPageLuxe;
import com.quaritec.uInfinity.ui.TopPanel;
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.AppSettings;
import com.quaritec.uInfinity.util.AppSettings.MassageSettings;
import com.quaritec.uInfinity.util.BitmapHelper;
import com.quaritec.uInfinity.util.FileHelper;
import com.quaritec.uInfinity.util.ManualMassageTimerService;
import com.quaritec.uInfinity.util.MusicHelper;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocol;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants.ControlCmdType;

import java.util.Arrays;

/**
 * Keeps only view references, cached bitmaps and screen flags; the selection itself is read back
 * from the settings pages' static levels by the is*On helpers, so another screen that changes
 * those levels changes what this screen shows on its next refresh.
 */
public class ManualMassageSelectionActivityLuxe extends CommonActivity implements View.OnClickListener {

    private static final int ANIMATION_FADE_DURATION = 600;

    /**
     * Delay in milliseconds between the end of playlist setup and Musicplayer.play(0), used only
     * when setup was started by startProgram.
     */
    private static final int MUSIC_PLAY_DELAY = 1500;

    /**
     * Replaced by a new instance before each run, because an AsyncTask can be executed only once.
     */
    private SetUpOsimMusicPlayListTask mSetUpOsimMusicPlayListTask;

    /**
     * Part bitmaps for the idle, non-animated figure; each is decoded from resources the first
     * time its part is drawn while no manual program runs, then reused.
     */
    private Bitmap mBodyBase1Bitmap;
    private Bitmap mBodyBase2Bitmap;
    private Bitmap mBodyNeckBitmap;
    private Bitmap mBodyHeadBitmap;
    private Bitmap mBodyBackBitmap;
    private Bitmap mBodyButtBitmap;
    private Bitmap mBodyUpperArmsBitmap;
    private Bitmap mBodyLowerArmsBitmap;
    private Bitmap mBodyThighBitmap;
    private Bitmap mBodyLegsBitmap;
    private Bitmap mBodyHeadBitmapBg;
    /**
     * Foot-rest readiness from the last status message received during a manual program;
     * initFootCmd sends foot commands only while this is true.
     */
    private boolean mIsLegAvailable;

    /**
     * Overlay views stacked on the base figure; each shows a still bitmap when idle or a frame
     * animation while a manual program runs, and is hidden when its part is off.
     */
    private ImageView mBodyBase1ImageView;
    private ImageView mBodyBase2ImageView;
    private ImageView mBodyNeckImageView;
    private ImageView mBodyHeadImageView;
    private ImageView mBodyHeadImageViewBg;
    private ImageView mBodyBackImageView;
    private ImageView mBodyButtImageView;
    private ImageView mBodyUpperArmsImageView;
    private ImageView mBodyLowerArmsImageView;
    private ImageView mBodyThighImageView;
    private ImageView mBodyLegsImageView;

    private ImageView mBackWarmAirBtn;
    private ImageView mSpotBtn;

    /**
     * One minute in milliseconds, passed to startSpotMassageTimer when spot mode is switched on
     * with a timer.
     */
    private static final int SPOT_MASSAGE_TIME_OUT = 60000;
    /**
     * Static, so spot mode outlives this activity instance; it is cleared by the timer-finish
     * broadcast, by startProgram, and whenever neck, back and butt are all unselected.
     */
    private static boolean sIsInSpotMode;
    /**
     * Rebuilt from zero by updateBodyImage (each setter adds one for an on part) or by
     * updateBodyCountAndBtn; zero hides the start/stop button and, during a manual program,
     * triggers BTN_STORAGE_AND_KEY.
     */
    private int mSelectedBodyPartCount;

    private View mMusicPlayerLayout;
    private ImageView mMusicPlayerToggleBtn;
    /**
     * Makes the idle reset in handleInfoStatusMsg run once per switch from running to idle,
     * instead of on every status message.
     */
    private boolean mIsShowingInActiveView;
    private Musicplayer mMusicplayer;

    private ImageView mProgramToggleBtnImg;
    private TextView mProgramToggleBtnText;
    private ImageView mProgramToggleBtnBg;

    private TextView mTimerTextView;
    private ImageView mTimerBar;
    private LinearLayout mProgramTimerLayout;
    private LinearLayout mProgramTitleLayout;

    /**
     * Last minute value drawn; setTimerMinute redraws the text and bar only when the new value
     * differs, so a first value of 0 is skipped while the field is still 0.
     */
    private int mRemainTimeInMinute;
    /**
     * Last area command array sent, kept to skip resending an identical array; nulled in
     * startProgram and when spot mode ends so the next call sends again.
     */
    private static uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[] sLastestAreaCmdArray;
    /**
     * Public static flag set the first time setAreaMassageBtCmd takes its no-rolling start path;
     * until then that path sends the knead/tap and rolling off commands even if the rolling
     * command is not dirty.
     */
    public static boolean sIsProgramStartedOnce = false;
    /**
     * Set by startProgram and consumed by the first status message that reports the manual program
     * active, which then switches the screen to its running layout.
     */
    private boolean mPendingViewChange;
    /**
     * Set in onPreExecute and cleared in onPostExecute of the playlist task; startProgram and
     * onActivityResult start a new task only while this is false.
     */
    private boolean mIsMusicSetupTaskInProgress;
    /**
     * Set by startProgram so the playlist task starts playback after setup; cleared when that
     * delayed playback runs.
     */
    private boolean mPlayMusicAfterSetup;
    /**
     * Stops the status handler from opening the shoulder page again while shoulder search stays
     * busy; onResume clears it so the page can open again after returning.
     */
    private boolean mIsShowingShoulderPage = false;
    /**
     * Latest shoulder position from the device, handed to the settings activity as an extra.
     */
    private int mCurrentShoulderPosIndex;

    /**
     * Registered in onResume for the timer-finish action and unregistered in onPause; it only ends
     * spot mode on screen and does not stop the timer service itself.
     */
    private BroadcastReceiver mSpotMassageEndReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            sIsInSpotMode = false;
            setSpotButtonPressed(false);
        }
    };

    /**
     * Long press toggles a part directly, unlike a tap, which opens the settings screen. During a
     * manual program the part's command is written at once and recorded with setInitCmd; otherwise
     * it is recorded with setChangedCmd for startProgram to send. Returns true so the press is
     * consumed and no click follows.
     */
    View.OnLongClickListener mBodyPartOnLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {

            boolean needSendAreaMassageCmd = false;
            // set for parts that do not use the rollers
            boolean isNonRollerPartToggled = false;
            // Roller count is read before any toggle and kept final so the worker thread below
            // sees the count as it was when the press began.
            final int numOfRollerCountFinal = ManualMassageSettingsBackFirstPageLuxe
                    .getNumOfRollerOn();

            // Neck and back have no own command here; they only change which area command
            // setAreaMassageBtCmd sends.
            if (view.getId() == R.id.manual_massage_selection_btn_neck) {
                setNeckOn(!isNeckOn());
                if (getIsManualProgramActive()) {
                    needSendAreaMassageCmd = true;
                }
            } else if (view.getId() == R.id.manual_massage_selection_btn_back) {
                setBackOn(!isBackOn());
                if (getIsManualProgramActive()) {
                    needSendAreaMassageCmd = true;
                }
            } else if (view.getId() == R.id.manual_massage_selection_btn_head) {
                setHeadOn(!isHeadOn());
                // Read after setHeadOn has moved the levels, so the index is the new level:
                // turning the head on from 3/3 gives levels 2/2 and CMD_AIR_ARRAY[2]. If the head
                // is not ready, setHeadOn returns early and the old level is used.
                final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsHeadPageLuxe.CMD_AIR_ARRAY[ManualMassageSettingsHeadPageLuxe.sCurrentManualAirLevel];
                if (getIsManualProgramActive()) {
                    // Writing and then recording with setInitCmd is the same pairing initBtCmd
                    // uses after each write.
                    writeBtCommand(cmd);
                    uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_HEAD_AIR, cmd);
                } else {
                    uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_HEAD_AIR, cmd);
                }
                final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND tapCmd = ManualMassageSettingsHeadPageLuxe.CMD_TAPPING_ARRAY[ManualMassageSettingsHeadPageLuxe.sCurrentManualTappingLevel];
                if (getIsManualProgramActive()) {
                    writeBtCommand(tapCmd);
                    uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_HEAD_TAPPING, tapCmd);
                } else {
                    uInfinityProgramConstants
                            .setChangedCmd(ControlCmdType.MANUAL_HEAD_TAPPING, tapCmd);
                }
                isNonRollerPartToggled = true;
            } else if (view.getId() == R.id.manual_massage_selection_btn_upper_arms_left) {
                setUpperArmsOn(!isUpperArmsOn());
                final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirFirstPageLuxe.CMD_UPPER_ARMS_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualUpperArmsLevel];
                if (getIsManualProgramActive()) {
                    writeBtCommand(cmd);
                    uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_UPPER_ARMS, cmd);
                } else {
                    uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_UPPER_ARMS, cmd);
                }
                isNonRollerPartToggled = true;
            } else if (view.getId() == R.id.manual_massage_selection_btn_upper_arms_right) {
                setUpperArmsOn(!isUpperArmsOn());
                final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirFirstPageLuxe.CMD_UPPER_ARMS_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualUpperArmsLevel];
                if (getIsManualProgramActive()) {
                    writeBtCommand(cmd);
                    uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_UPPER_ARMS, cmd);
                } else {
                    uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_UPPER_ARMS, cmd);
                }
                isNonRollerPartToggled = true;
            } else if (view.getId() == R.id.manual_massage_selection_btn_lower_arms_left) {
                setLowerArmsOn(!isLowerArmsOn());
                final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirFirstPageLuxe.CMD_LOWER_ARMS_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualLowerArmsLevel];
                if (getIsManualProgramActive()) {
                    writeBtCommand(cmd);
                    uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_LOWER_ARMS, cmd);
                } else {
                    uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_LOWER_ARMS, cmd);
                }
                isNonRollerPartToggled = true;
            } else if (view.getId() == R.id.manual_massage_selection_btn_lower_arms_right) {
                setLowerArmsOn(!isLowerArmsOn());
                final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirFirstPageLuxe.CMD_LOWER_ARMS_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualLowerArmsLevel];
                if (getIsManualProgramActive()) {
                    writeBtCommand(cmd);
                    uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_LOWER_ARMS, cmd);
                } else {
                    uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_LOWER_ARMS, cmd);
                }
                isNonRollerPartToggled = true;
            } else if (view.getId() == R.id.manual_massage_selection_btn_thigh) {
                setThighOn(!isThighsOn());
                final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirFirstPageLuxe.CMD_THIGHS_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualThighsLevel];
                if (getIsManualProgramActive()) {
                    writeBtCommand(cmd);
                    uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_THIGHS, cmd);
                } else {
                    uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_THIGHS, cmd);
                }
                isNonRollerPartToggled = true;
            } else if (view.getId() == R.id.manual_massage_selection_btn_butt) {
                // Passing true updates both the seat air and butt rolling levels; butt is both a
                // roller area and an air part, so it needs the area command and its seat command.
                setButtOn(!isButtOn(), true);
                // The area command is needed only while a manual program runs; when idle the
                // selection is sent by startProgram.
                needSendAreaMassageCmd = CommonActivity.getIsManualProgramActive();
                final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirFirstPageLuxe.CMD_SEAT_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualSeatLevel];
                if (getIsManualProgramActive()) {
                    writeBtCommand(cmd);
                    uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_SEAT, cmd);
                } else {
                    uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_SEAT, cmd);
                }
            } else if (view.getId() == R.id.manual_massage_selection_btn_legs) {
                // Legs send nothing here; with true during a program, setLegsOn calls initFootCmd,
                // which sends the dirty foot commands.
                setLegsOn(!isLegsOn(), CommonActivity.getIsManualProgramActive());
                isNonRollerPartToggled = true;
            }

            if (CommonActivity.getIsManualProgramActive()) {
                // True when butt is selected only through seat air (butt rolling 3, seat 2); that
                // case runs no rollers, so it does not count as a roller area below.
                final boolean isHighTempPadEnabled = ManualMassageSettingsBackFirstPageLuxe.sCurrentManualButtRollingLevel == 3
                        && ManualMassageSettingsAirFirstPageLuxe.sCurrentManualSeatLevel == 2;
                // A type command is sent when no roller was on and a roller area is now selected,
                // or whenever an area command is due. Example: no rollers on and the neck is
                // toggled on, so type 2 is sent and then the area command.
                if ((numOfRollerCountFinal == 0
                        && (isNeckOn() || isBackOn() || (isButtOn() && !isHighTempPadEnabled)))
                        || needSendAreaMassageCmd) {
                    // Copied into a final local so the anonymous thread can read it.
                    final boolean needSendAreaMassageCmdFinal = needSendAreaMassageCmd;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Type command 2 goes out only if no roller was on before the
                                // press; otherwise the running type is left alone.
                                if (numOfRollerCountFinal == 0) {
                                    writeBtCommand(ManualMassageSettingsBackFirstPageLuxe
                                            .getTypeBtCommand(2));
                                }
                                if (needSendAreaMassageCmdFinal) {
                                    // Writes in this class are spaced 280 or 320 ms apart; this
                                    // gap keeps the area command from following the type command
                                    // at once.
                                    Thread.sleep(280);
                                    // Forcing skips the equality check against
                                    // sLastestAreaCmdArray, so the area command goes out even if
                                    // it matches the last one sent.
                                    setAreaMassageBtCmd(true); // force to send cmd
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }

                // no area is selected -- turn off rolling
                if (ManualMassageSettingsBackFirstPageLuxe.isAllRollingOff() && (!isNonRollerPartToggled
                        || !CommonActivity.getIsManualProgramActive())) {

                    // Waits two 280 ms gaps, then sends rolling off, knead/tap off and roller
                    // storage 280 ms apart, and records the level-3 rolling command as the current
                    // rolling state.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(280);

                                Thread.sleep(280);

                                writeBtCommand(UINFINITY_OPERATION_COMMAND.MANUAL_ROLLING_OFF);

                                Thread.sleep(280);
                                writeBtCommand(UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_TAP_OFF);

                                Thread.sleep(280);
                                writeBtCommand(UINFINITY_OPERATION_COMMAND.ROLLER_STORAGE);

                                final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsBackFirstPageLuxe.CMD_ROLLING_ARRAY[3];
                                uInfinityProgramConstants.setInitCmd(
                                        ControlCmdType.MANUAL_ROLLING, cmd);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }

                // Back warm air follows the roller areas: on while neck, back or butt is selected,
                // off once none is.
                if (needSendAreaMassageCmd) {
                    if (!isNeckOn() && !isBackOn() && !isButtOn()) {
                        setBackWarmAirMode(false);
                    } else {
                        setBackWarmAirMode(true);
                    }
                }

            }

            // During a program every part's overlay is reset, so each selected part restarts its
            // frame animation from the first frame after any toggle.
            if (CommonActivity.getIsManualProgramActive()) {
                setAnimation(isHeadOn(), mBodyHeadImageView, R.anim.manual_massage_body_head);
                setAnimation(isNeckOn(), mBodyNeckImageView, R.anim.manual_massage_body_neck);
                setAnimation(isBackOn(), mBodyBackImageView, R.anim.manual_massage_body_back);
                setAnimation(isUpperArmsOn(), mBodyUpperArmsImageView,
                        R.anim.manual_massage_body_upper_arms);
                setAnimation(isLowerArmsOn(), mBodyLowerArmsImageView,
                        R.anim.manual_massage_body_lower_arms);
                setAnimation(isThighsOn(), mBodyThighImageView, R.anim.manual_massage_body_thigh);
                setAnimation(isButtOn(), mBodyButtImageView, R.anim.manual_massage_body_butt);
                setAnimation(isLegsOn(), mBodyLegsImageView, R.anim.manual_massage_body_legs);
            }

            // Recounts parts from their levels and refreshes the spot, warm-air and start/stop
            // buttons without redrawing the figure.
            updateBodyCountAndBtn();
            return true;
        }
    };

    /**
     * Only status messages are acted on; the other callbacks are left empty.
     */
    private BtMessageHandleListener mBtMessageHandleListener = new BtMessageHandleListener() {

        @Override
        public void handleInitMsg(uInfinityComProtocol activityProtocol) {
        }

        @Override
        public void handleDeviceNameMsg(String deviceName) {
        }

        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void handleInfoStatusMsg(uInfinityComProtocol.uInfinityInfo uInfinityInfo) {
            // Nothing below can run without status data, so a null message is dropped.
            if (uInfinityInfo == null) {
                return;
            }

            // First status after the program ends: reset the screen to idle once, with a start
            // button, no timer, and still images redrawn by updateBodyImage.
            if (!CommonActivity.getIsManualProgramActive() && !mIsShowingInActiveView) {
                mIsShowingInActiveView = true;

                setUpStartBtn();
                syncFootCmd();
                setTopPanelBackBtnVisible(true);
                setTopPanelForwardBtnVisible(false);
                // With no program active, setSpotMode(false, true) only clears the flag and stops
                // the timer; setSpotButtonPressed(true) then shows the idle spot image.
                setSpotMode(false, true);
                setSpotButtonPressed(true);
                setBackWarmAirButtonPressed(true);
                showTimerLayout(false);
                updateBodyImage();
            } else if (CommonActivity.getIsManualProgramActive() && mIsShowingInActiveView) {
                mIsShowingInActiveView = false;
            }

            // First status that reports the program running after startProgram: switch the screen
            // over once.
            if (mPendingViewChange && CommonActivity.getIsManualProgramActive()) {
                mPendingViewChange = false;

                //show shoulder view after full rolling
                if (uInfinityInfo.ShoulderSearchBusy()) {
                    if (isNeckOn() || isBackOn() || isButtOn()) {
                        Intent intent = new Intent(ManualMassageSelectionActivityLuxe.this,
                                ShoulderPositionDetectActivityLuxe.class);
                        intent.putExtra("EXTRA_MASSAGE_PROGRAM_INDEX", -1);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        showTimerLayout(true);
                    }
                } else {
                    // No shoulder search, so the music info is reset and the timer shown at once.
                    clearMusicInfo();
                    showTimerLayout(true);
                }


                // A legs-only program cannot run without the foot rest. Example: count 1 with only
                // legs on and the foot not ready, so the program is stopped and the rest of the
                // handler skipped.
                if (mSelectedBodyPartCount == 1 && isLegsOn() && !getIsFootReady(uInfinityInfo)) {
                    stopProgram();
                    return;
                } else {
                    // Otherwise the toggle becomes a stop button, the banner shows the active
                    // program, and updateBodyImage switches the overlays to animations.
                    setUpStopBtn();
                    setTopPanelProgramBannerVisible(CommonActivity.getIsManualProgramActive(),
                            getActiveProgramOrdinal(),
                            false, false);
                    setTopPanelStopBtnVisible(false);
                    updateBodyImage();
                }

            } else if (uInfinityInfo.ShoulderSearchBusy()
                    && !mIsShowingShoulderPage && !mPendingViewChange
                    && CommonActivity.getIsManualProgramActive() 
		    && (isNeckOn()||isBackOn()||isButtOn())){
                mIsShowingShoulderPage = true;
                Intent intent = new Intent(ManualMassageSelectionActivityLuxe.this,
                        ShoulderPositionDetectActivityLuxe.class);
                intent.putExtra("EXTRA_MASSAGE_PROGRAM_INDEX", -1);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            if (uInfinityInfo != null) {
                if (CommonActivity.getIsManualProgramActive()) {
                    // detect foot rest is used when manual program is running
                    // without foot flag
                    if (!mIsLegAvailable) {
                        getIsFootReady(uInfinityInfo);
                    }
                    // Readiness is read fresh from each status message while the program runs, so
                    // initFootCmd acts on the current foot state.
                    mIsLegAvailable = getIsFootReady(uInfinityInfo);

                    if (!mIsLegAvailable && !CommonActivity.getIsManualProgramActive()
                            && isLegsOn() && !CommonActivity.getIsAnyProgramActive()) {
                        setLegsOn(false, true);
                        updateBodyCountAndBtn();
                    }

                    // Remaining minutes are the set time minus passed time. Example: a 15-minute
                    // setting with 4 passed shows 11.
                    int timeSet = getSetTimeFromOrdinal(uInfinityInfo.getTimeSet().ordinal());
                    int passedTime = uInfinityInfo.getPassedTime();

                    setTimerMinute(timeSet - passedTime);

                    // Kept so a settings screen opened later gets the current shoulder position.
                    mCurrentShoulderPosIndex = uInfinityInfo.getShoulderPos();
                    // The start/stop button stays disabled while the motor lift runs.
                    findViewById(R.id.manual_massage_selection_toggle_btn).setEnabled(
                            !getIsMotorLiftRun());
                }
            }

        }

        @Override
        public void handleDownloadProgressMsg(int progress) {
        }

        @Override
        public void handleDownloadFinishMsg() {
        }

        @Override
        public void handleToastMsg(String msg) {
        }

    };

    /**
     * The status listener is set before the views exist; playlist setup runs only when no playlist
     * is set or nothing is playing, so music that is playing is not interrupted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_massage_selection_luxe);
        setBtMessageHandleListener(mBtMessageHandleListener);

        initView();

        mSetUpOsimMusicPlayListTask = new SetUpOsimMusicPlayListTask();
        // With no program running, any leftover music is stopped on entry.
        if (!getIsAnyProgramActive()) {
            Musicplayer.stop();
        }
        if (!Musicplayer.isPlaylistSet() || !Musicplayer.isPlaying()) {
            mSetUpOsimMusicPlayListTask.execute();
        }
    }

    /**
     * Looks up all views, decodes the base figure and head background once, and wires the
     * long-press toggles; taps are routed to onClick.
     */
    private void initView() {
        setTopPanelBannerChangedListener(new TopPanel.TopPanelListener() {

            // After a stop from the top panel, the toggle is re-enabled and the pause tint
            // removed.
            @Override
            public void onStopClicked() {
                findViewById(R.id.manual_massage_selection_toggle_btn).setEnabled(true);
                findViewById(R.id.manual_massage_selection_toggle_btn).setBackgroundColor(
                        Color.TRANSPARENT);
                findViewById(R.id.manual_massage_selection_toggle_btn_bottom)
                        .setBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void onPauseClicked() {
                togglePauseAction();
            }

            // While the banner shows, the shrinkable area is gone so the banner has room.
            @Override
            public void onBannerChange(boolean isShown) {
                findViewById(R.id.manual_massage_selection_shrinkable_view).setVisibility(
                        isShown ? View.GONE : View.VISIBLE);
            }
        });
        setTopPanelBackBtnVisible(true);
        setTopPanelHomeBtnVisible(true);

        mSpotBtn = (ImageView) findViewById(R.id.manual_massage_selection_spot_btn);
        mBackWarmAirBtn = (ImageView) findViewById(R.id.manual_massage_selection_back_warm_air_btn);
        mBodyBase1ImageView = (ImageView) findViewById(R.id.manual_massage_selection_body_base_1_img);
        mBodyBase2ImageView = (ImageView) findViewById(R.id.manual_massage_selection_body_base_2_img);
        mBodyHeadImageView = (ImageView) findViewById(R.id.manual_massage_selection_body_head_img);
        mBodyHeadImageViewBg = (ImageView) findViewById(R.id.manual_massage_selection_body_head_bg_img);
        mBodyNeckImageView = (ImageView) findViewById(R.id.manual_massage_selection_body_neck_img);
        mBodyBackImageView = (ImageView) findViewById(R.id.manual_massage_selection_body_back_img);
        mBodyButtImageView = (ImageView) findViewById(R.id.manual_massage_selection_body_butt_img);
        mBodyUpperArmsImageView = (ImageView) findViewById(R.id.manual_massage_selection_body_upper_arms_img);
        mBodyLowerArmsImageView = (ImageView) findViewById(R.id.manual_massage_selection_body_lower_arms_img);
        mBodyThighImageView = (ImageView) findViewById(R.id.manual_massage_selection_body_thigh_img);
        mBodyLegsImageView = (ImageView) findViewById(R.id.manual_massage_selection_body_legs_img);

        mProgramToggleBtnImg = (ImageView) findViewById(R.id.manual_massage_selection_toggle_btn_img);
        mProgramToggleBtnText = (TextView) findViewById(R.id.manual_massage_selection_toggle_btn_text);
        mProgramToggleBtnBg = (ImageView) findViewById(R.id.manual_massage_selection_toggle_btn_bg);

        mProgramTimerLayout = (LinearLayout) findViewById(R.id.manual_massage_selection_timer_layout);
        mProgramTitleLayout = (LinearLayout) findViewById(R.id.manual_massage_selection_title_layout);

        mTimerTextView = (TextView) findViewById(R.id.manual_massage_selection_program_timer);
        mTimerBar = (ImageView) findViewById(R.id.manual_massage_selection_timer_bar);

        mMusicPlayerToggleBtn = (ImageView) findViewById(R.id.manual_massage_selection_music_player_toggle_btn);
        mMusicPlayerLayout = findViewById(R.id.manual_massage_selection_music_player_layout);
        mMusicplayer = (Musicplayer) findViewById(R.id.manual_massage_selection_music_player);

        // These three images are shown in every state, so they are decoded here rather than on
        // demand.
        mBodyBase1Bitmap = BitmapHelper.decodeFromRes(getApplicationContext(),
                R.drawable.manual_massage_body_base_1);
        mBodyBase1ImageView.setImageBitmap(mBodyBase1Bitmap);
        mBodyBase2Bitmap = BitmapHelper.decodeFromRes(getApplicationContext(),
                R.drawable.manual_massage_body_base_2);
        mBodyBase2ImageView.setImageBitmap(mBodyBase2Bitmap);
        mBodyHeadBitmapBg = BitmapHelper.decodeFromRes(getApplicationContext(),
                R.drawable.manual_massage_head_bg);
        mBodyHeadImageViewBg.setImageBitmap(mBodyHeadBitmapBg);

        // Each part button shares one long-press listener, which dispatches on the view id.
        findViewById(R.id.manual_massage_selection_btn_head).setOnLongClickListener(
                mBodyPartOnLongClickListener);
        findViewById(R.id.manual_massage_selection_btn_neck).setOnLongClickListener(
                mBodyPartOnLongClickListener);
        findViewById(R.id.manual_massage_selection_btn_back).setOnLongClickListener(
                mBodyPartOnLongClickListener);
        findViewById(R.id.manual_massage_selection_btn_upper_arms_left).setOnLongClickListener(
                mBodyPartOnLongClickListener);
        findViewById(R.id.manual_massage_selection_btn_lower_arms_left).setOnLongClickListener(
                mBodyPartOnLongClickListener);
        findViewById(R.id.manual_massage_selection_btn_upper_arms_right).setOnLongClickListener(
                mBodyPartOnLongClickListener);
        findViewById(R.id.manual_massage_selection_btn_lower_arms_right).setOnLongClickListener(
                mBodyPartOnLongClickListener);
        findViewById(R.id.manual_massage_selection_btn_thigh).setOnLongClickListener(
                mBodyPartOnLongClickListener);
        findViewById(R.id.manual_massage_selection_btn_butt).setOnLongClickListener(
                mBodyPartOnLongClickListener);
        findViewById(R.id.manual_massage_selection_btn_legs).setOnLongClickListener(
                mBodyPartOnLongClickListener);
    }

    /**
     * Runs after each return from the settings or shoulder screens, so it re-syncs the figure,
     * buttons, timer and music with state that may have changed there.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Allows the status handler to open the shoulder page again.
        mIsShowingShoulderPage = false;

        setUpTimerBroadcastReceiver(true);

        // Undoes the disabling done by startSettingsActivity.
        setAllButtonEnable(true);
        showTimerLayout(getIsManualProgramActive());
        updateBodyImage();


        if (CommonActivity.getIsManualProgramActive()) {
            setUpStopBtn();
            // Not forced, so the area command is resent only if the selection changed since the
            // last send, for example in the settings screen.
            setAreaMassageBtCmd(false);
            // Shows the remaining time at once instead of waiting for the next status message.
            int timeSet = getSetTimeFromOrdinal(getLatestuInfinityInfo().getTimeSet()
                    .ordinal());
            int passedTime = getLatestuInfinityInfo().getPassedTime();
            setTimerMinute(timeSet - passedTime);
        } else {
            setUpStartBtn();
            syncFootCmd();
        }

        // Paired with the unregister in onPause; each resume registers the player's receiver
        // again.
        registerReceiver(mMusicplayer.getBroadcastReceiver(), mMusicplayer.getIntentFilter());
        if (Musicplayer.isPlaylistSet()) {
            AppLog.e("on resume get info");
            // Restarts the song index and asks the player for fresh song info; without a playlist
            // the info polling is stopped and the labels reset.
            Musicplayer.resetCurrentSongIndex();
            mMusicplayer.getCurrentSongInfo();
        } else {
            AppLog.e("on resume clear music info");
            mMusicplayer.stopGetSongInfo();
            clearMusicInfo();
        }
    }

    /**
     * Undoes the receiver registrations from onResume and stops song-info polling while hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        setUpTimerBroadcastReceiver(false);
        unregisterReceiver(mMusicplayer.getBroadcastReceiver());
        mMusicplayer.stopGetSongInfo();
    }

    /**
     * Releases the cached figure bitmaps once the views are gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        freeBitmap(mBodyBase1Bitmap);
        freeBitmap(mBodyBase2Bitmap);
        freeBitmap(mBodyNeckBitmap);
        freeBitmap(mBodyBackBitmap);
        freeBitmap(mBodyButtBitmap);
        freeBitmap(mBodyUpperArmsBitmap);
        freeBitmap(mBodyLowerArmsBitmap);
        freeBitmap(mBodyThighBitmap);
        freeBitmap(mBodyLegsBitmap);
    }

    /**
     * Tap handler. A tap on a part while idle flips that part by its overlay's visibility, then
     * opens the settings screen for it; during a program the tap only opens the settings screen.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.top_panel_back_btn) {
            finish();
        } else if (view.getId() == R.id.top_panel_home_btn) {
            backToHomeScreen();
        } else if (view.getId() == R.id.manual_massage_selection_spot_btn) {
            // Spot mode can be toggled only while a manual program runs; when idle the tap does
            // nothing.
            if (getIsManualProgramActive()) {
                setSpotMode(!sIsInSpotMode, true);
            }
        } else if (view.getId() == R.id.manual_massage_selection_btn_neck) {
            if (!getIsManualProgramActive()) {
                if (mBodyNeckImageView.getVisibility() == View.VISIBLE
                        || getIsManualProgramActive()) {
                    setNeckOn(false);
                } else {
                    setNeckOn(true);
                }
            }
            startSettingsActivity(SettingsBodyType.NECK);
        } else if (view.getId() == R.id.manual_massage_selection_btn_back) {
            if (!getIsManualProgramActive()) {
                if (mBodyBackImageView.getVisibility() == View.VISIBLE || getIsManualProgramActive()) {
                    setBackOn(false);
                } else {
                    setBackOn(true);
                }
            }
            startSettingsActivity(SettingsBodyType.BACK);
        } else if (view.getId() == R.id.manual_massage_selection_btn_head) {
            // Without a ready head unit the tap shows the no-head dialog and no settings screen
            // opens.
            boolean isHeadReady = getIsHeadReady(getLatestuInfinityInfo());
            if (!isHeadReady) {
                showNoHeadDialog();
            } else {
                if (!getIsManualProgramActive()) {
                    if (mBodyHeadImageView.getVisibility() == View.VISIBLE || getIsManualProgramActive()) {
                        setHeadOn(false);
                    } else {
                        setHeadOn(true);
                    }
                }
                startSettingsActivity(SettingsBodyType.HEAD);
            }
        } else if (view.getId() == R.id.manual_massage_selection_btn_upper_arms_left
                || view.getId() == R.id.manual_massage_selection_btn_upper_arms_right) {
            if (!getIsManualProgramActive()) {
                if (mBodyUpperArmsImageView.getVisibility() == View.VISIBLE
                        || getIsManualProgramActive()) {
                    setUpperArmsOn(false);
                } else {
                    setUpperArmsOn(true);
                }
            }
            startSettingsActivity(SettingsBodyType.UPPER_ARMS);
        } else if (view.getId() == R.id.manual_massage_selection_btn_lower_arms_left
                || view.getId() == R.id.manual_massage_selection_btn_lower_arms_right) {
            if (!getIsManualProgramActive()) {
                if (mBodyLowerArmsImageView.getVisibility() == View.VISIBLE
                        || getIsManualProgramActive()) {
                    setLowerArmsOn(false);
                } else {
                    setLowerArmsOn(true);
                }
            }
            startSettingsActivity(SettingsBodyType.LOWER_ARMS);
        } else if (view.getId() == R.id.manual_massage_selection_btn_butt) {
            if (!getIsManualProgramActive()) {
                if (mBodyButtImageView.getVisibility() == View.VISIBLE || getIsManualProgramActive()) {
                    setButtOn(false, true);
                } else {
                    setButtOn(true, true);
                }
            }
            startSettingsActivity(SettingsBodyType.BUTT);
        } else if (view.getId() == R.id.manual_massage_selection_btn_thigh) {
            if (!getIsManualProgramActive()) {
                if (mBodyThighImageView.getVisibility() == View.VISIBLE || getIsManualProgramActive()) {
                    setThighOn(false);
                } else {
                    setThighOn(true);
                }
            }
            startSettingsActivity(SettingsBodyType.THIGH);
        } else if (view.getId() == R.id.manual_massage_selection_btn_legs) {
            // Legs are flipped before the foot check, and the settings screen opens only when the
            // foot rest is ready; with no status yet the foot counts as not ready.
            if (!getIsManualProgramActive()) {
                if (mBodyLegsImageView.getVisibility() == View.VISIBLE || getIsManualProgramActive()) {
                    setLegsOn(false, true);
                } else {
                    setLegsOn(true, true);
                }
            }
            boolean isFootReady = getLatestuInfinityInfo() == null ? false :
                    getIsFootReady(getLatestuInfinityInfo());
            if (!isFootReady) {
                showNoFootDialog();
            } else {
                startSettingsActivity(SettingsBodyType.LEGS);
            }
        } else if (view.getId() == R.id.manual_massage_selection_toggle_btn) {
            // Taps are ignored while the motor lift runs or while the toggle is hidden because no
            // part is selected.
            if (getIsMotorLiftRun()) {
                return;
            }

            if (mProgramToggleBtnImg.getVisibility() != View.VISIBLE) {
                return;
            }
            // Disabled at once so that a second tap cannot send a second start or stop.
            // setUpStartBtn, setUpStopBtn and a start refused by startProgram enable it again.
            findViewById(R.id.manual_massage_selection_toggle_btn).setEnabled(false);

            if (getIsManualProgramActive()) {
                // A paused program is resumed first so its pause state and tint are cleared, then
                // stopped.
                if (getIsProgramPaused()) {
                    cancelPauseLayout();
                    togglePauseAction();
                }
                setIsSendStopCmdWhenEnd(false);
                stopProgram();
            } else {
                // While starting, the surrounding layout is disabled too; the toggle is enabled
                // again by setUpStopBtn or by a refused start in startProgram.
                findViewById(R.id.manual_massage_selection_toggle_btn_layout).setEnabled(false);
                cancelPauseLayout();
                startProgram();
            }
        } else if (view.getId() == R.id.manual_massage_selection_music_player_toggle_btn
                || view.getId() == R.id.music_player_close_btn) {
            toggleMusicPlayer();
        } else if (view.getId() == R.id.manual_massage_selection_music_out_focus_overlay_1
                || view.getId() == R.id.manual_massage_selection_music_out_focus_overlay_2) {
            if (mMusicPlayerLayout.getVisibility() == View.VISIBLE) {
                toggleMusicPlayer();
            }
        } else if (view.getId() == R.id.massage_program_info_dialog_cancel_btn) {
            hideDialog();
        } else if (view.getId() == R.id.manual_massage_selection_back_warm_air_btn) {
            if (getIsManualProgramActive()) {
                // Passing isBackWarmAirOff() flips the state: off becomes on and on becomes off.
                setBackWarmAirMode(ManualMassageSettingsBackFirstPageLuxe.isBackWarmAirOff());
            }
        }
    }

    /**
     * Besides the base stop, back warm air is turned off.
     */
    @Override
    protected void stopProgram() {
        super.stopProgram();
        setBackWarmAirMode(false);
    }

    /**
     * Rebuilds the count and the figure by passing each part's current state back into its setter,
     * since each setter adds to the count and redraws its overlay. Setters also rewrite levels and
     * preferences; butt and legs get false so their seat, rolling and foot commands are left
     * unchanged.
     */
    private void updateBodyImage() {
        mSelectedBodyPartCount = 0;
        setHeadOn(isHeadOn());
        setNeckOn(isNeckOn());
        setBackOn(isBackOn());
        setUpperArmsOn(isUpperArmsOn());
        setLowerArmsOn(isLowerArmsOn());
        setThighOn(isThighsOn());
        setButtOn(isButtOn(), false);
        setLegsOn(isLegsOn(), false);

        // Spot mode applies only to roller areas, so the button shows only with neck, back or butt
        // selected.
        boolean isSpotModeAvailable = isNeckOn() || isBackOn() || isButtOn();
        setSpotButtonVisible(isSpotModeAvailable);
        if (isSpotModeAvailable) {
            setSpotButtonPressed(getIsManualProgramActive() ? sIsInSpotMode : true);
            // With type level 3 and spot mode off, the spot button is disabled and shown
            // unpressed.
            if (!sIsInSpotMode
                    && ManualMassageSettingsBackFirstPageLuxe.sCurrentManualTypeLevel == 3) {
                mSpotBtn.setEnabled(false);
                mSpotBtn.setImageResource(R.drawable.manual_massage_spot_btn_off_unpress);
            }
        } else {
            // No roller area left, so an active spot mode is ended and its timer stopped.
            if (sIsInSpotMode) {
                sIsInSpotMode = false;
                setSpotButtonPressed(false);
                stopSpotMassageTimer();
            }
        }

        // The warm-air button shows on-state only while a program runs and warm air is on; when
        // idle it is shown off.
        if (!isBackOn() && !isNeckOn() && !isButtOn()) {
            mBackWarmAirBtn.setVisibility(View.INVISIBLE);
        } else {
            mBackWarmAirBtn.setVisibility(View.VISIBLE);
            if (getIsManualProgramActive()) {
                mBackWarmAirBtn.setImageResource(
                        !ManualMassageSettingsBackFirstPageLuxe.isBackWarmAirOff() ? R.drawable.manual_massage_back_warm_air_btn_on : R.drawable.manual_massage_back_warm_air_btn_off);
            } else {
                mBackWarmAirBtn.setImageResource(R.drawable.manual_massage_back_warm_air_btn_off);
            }
        }

        // The start/stop button and its glow appear only when at least one part is selected.
        boolean isToggleEnable = mSelectedBodyPartCount > 0;
        mProgramToggleBtnImg.setVisibility(isToggleEnable ? View.VISIBLE : View.INVISIBLE);
        mProgramToggleBtnText.setVisibility(isToggleEnable ? View.VISIBLE : View.INVISIBLE);
        mProgramToggleBtnBg.setVisibility(isToggleEnable ? View.VISIBLE : View.INVISIBLE);
        setImageGlowAnimation(isToggleEnable,
                (ImageView) findViewById(R.id.manual_massage_selection_toggle_btn_bg));

        // If a running program loses its last part, BTN_STORAGE_AND_KEY is sent after five 280 ms
        // gaps (1400 ms) on a worker thread.
        if (mSelectedBodyPartCount == 0 && getIsManualProgramActive()) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(280);
                        Thread.sleep(280);
                        Thread.sleep(280);
                        Thread.sleep(280);
                        Thread.sleep(280);
                        writeBtCommand(UINFINITY_OPERATION_COMMAND.BTN_STORAGE_AND_KEY);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Counts parts from their levels only, with no setter calls, so unlike updateBodyImage it
     * changes no levels, preferences or overlays; used after a long press has already redrawn.
     */
    private void updateBodyCountAndBtn() {
        mSelectedBodyPartCount = 0;
        if (isHeadOn()) {
            mSelectedBodyPartCount++;
        }
        if (isNeckOn()) {
            mSelectedBodyPartCount++;
        }
        if (isBackOn()) {
            mSelectedBodyPartCount++;
        }
        if (isUpperArmsOn()) {
            mSelectedBodyPartCount++;
        }
        if (isLowerArmsOn()) {
            mSelectedBodyPartCount++;
        }
        if (isThighsOn()) {
            mSelectedBodyPartCount++;
        }
        if (isButtOn()) {
            mSelectedBodyPartCount++;
        }
        if (isLegsOn()) {
            mSelectedBodyPartCount++;
        }

        // Spot and warm-air buttons both depend on neck, back or butt.
        boolean isSpotModeAvailable = isNeckOn() || isBackOn() || isButtOn();
        boolean isBackWarmAirAvailable = isNeckOn() || isBackOn() || isButtOn();
        setSpotButtonVisible(isSpotModeAvailable);
        mBackWarmAirBtn
                .setVisibility(isBackWarmAirAvailable ? View.VISIBLE : View.INVISIBLE);

        if (isSpotModeAvailable) {
            setSpotButtonPressed(getIsManualProgramActive() ? sIsInSpotMode : true);
        } else {
            if (sIsInSpotMode) {
                sIsInSpotMode = false;
                setSpotButtonPressed(false);
                stopSpotMassageTimer();
            }
        }

        boolean isToggleEnable = mSelectedBodyPartCount > 0;
        mProgramToggleBtnImg.setVisibility(isToggleEnable ? View.VISIBLE : View.INVISIBLE);
        mProgramToggleBtnText.setVisibility(isToggleEnable ? View.VISIBLE : View.INVISIBLE);
        mProgramToggleBtnBg.setVisibility(isToggleEnable ? View.VISIBLE : View.INVISIBLE);
        setImageGlowAnimation(isToggleEnable,
                (ImageView) findViewById(R.id.manual_massage_selection_toggle_btn_bg));

        // Same as in updateBodyImage: a running program with no part left gets BTN_STORAGE_AND_KEY
        // after 1400 ms.
        if (mSelectedBodyPartCount == 0 && getIsManualProgramActive()) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(280);
                        Thread.sleep(280);
                        Thread.sleep(280);
                        Thread.sleep(280);
                        Thread.sleep(280);

                        writeBtCommand(UINFINITY_OPERATION_COMMAND.BTN_STORAGE_AND_KEY);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Adds to the count when on, draws a still or animated overlay, sets the neck rolling level (2
     * on, 3 off) and saves it.
     */
    private void setNeckOn(boolean isOn) {
        if (isOn) {
            mSelectedBodyPartCount++;
        }
        if (!getIsManualProgramActive()) {
            if (mBodyNeckBitmap == null) {
                mBodyNeckBitmap = BitmapHelper.decodeFromRes(getApplicationContext(),
                        R.drawable.manual_massage_body_neck);
            }
            mBodyNeckImageView.setImageBitmap(isOn ? mBodyNeckBitmap : null);
        } else {
            setAnimation(isOn, mBodyNeckImageView, R.anim.manual_massage_body_neck);
        }
        mBodyNeckImageView.setVisibility(isOn ? View.VISIBLE : View.GONE);

        ManualMassageSettingsBackFirstPageLuxe.sCurrentManualNeckRollingLevel = isOn ? 2
                : 3;
        AppSettings.setSettingsPrefWithIndex(MassageSettings.BACK_FIRST_NECK_ROLLING.ordinal(),
                ManualMassageSettingsBackFirstPageLuxe.sCurrentManualNeckRollingLevel);

        // Neck together with butt pulls in back, the same rule setBackOn applies.
        if (isButtOn() && isOn) {
            setBackOn(true);
        }
    }

    /**
     * Turning the head on needs a ready head unit; otherwise the dialog is shown and nothing
     * changes, not even the count. With no status yet, the head counts as not ready.
     */
    private void setHeadOn(boolean isOn) {
        boolean isHeadReady = getLatestuInfinityInfo() == null ? false :
                getIsHeadReady(getLatestuInfinityInfo());
        if (isOn && !isHeadReady) {
            showNoHeadDialog();
            return;
        }
        if (isOn) {
            mSelectedBodyPartCount++;
        }
        if (!getIsManualProgramActive()) {
            if (mBodyHeadBitmap == null) {
                mBodyHeadBitmap = BitmapHelper.decodeFromRes(getApplicationContext(),
                        R.drawable.manual_massage_head);
            }
            AppLog.d(isOn ? "ison" : "not ison");
            mBodyHeadImageView.setImageBitmap(isOn ? mBodyHeadBitmap : null);
        } else {
            setAnimation(isOn, mBodyHeadImageView, R.anim.manual_massage_body_head);
        }
        mBodyHeadImageView.setVisibility(isOn ? View.VISIBLE : View.GONE);
        // Turning on with both levels at 3 sets both to 2 so isHeadOn reports true; a level
        // already chosen by the user is kept. Turning off sets both to 3.
        if (getIsManualProgramActive() && isOn) {
            if (isOn && ManualMassageSettingsHeadPageLuxe.sCurrentManualAirLevel == 3
                    && ManualMassageSettingsHeadPageLuxe.sCurrentManualTappingLevel == 3) {
                ManualMassageSettingsHeadPageLuxe.sCurrentManualAirLevel = 2;
                ManualMassageSettingsHeadPageLuxe.sCurrentManualTappingLevel = 2;
            }
        } else {
            if (!isOn) {
                ManualMassageSettingsHeadPageLuxe.sCurrentManualAirLevel = 3;
                ManualMassageSettingsHeadPageLuxe.sCurrentManualTappingLevel = 3;
            } else if (ManualMassageSettingsHeadPageLuxe.sCurrentManualAirLevel == 3
                    && ManualMassageSettingsHeadPageLuxe.sCurrentManualTappingLevel == 3) {
                ManualMassageSettingsHeadPageLuxe.sCurrentManualAirLevel = 2;
                ManualMassageSettingsHeadPageLuxe.sCurrentManualTappingLevel = 2;
            }
        }
        // The same two levels are saved under both the manual and auto head preference keys.
        AppSettings
                .setSettingsPrefWithIndex(MassageSettings.MANUAL_HEAD_TAPPING.ordinal(),
                        ManualMassageSettingsHeadPageLuxe.sCurrentManualTappingLevel);
        AppSettings.setSettingsPrefWithIndex(MassageSettings.MANUAL_HEAD_AIR.ordinal(),
                ManualMassageSettingsHeadPageLuxe.sCurrentManualAirLevel);
        AppSettings.setSettingsPrefWithIndex(MassageSettings.AUTO_HEAD_TAPPING.ordinal(),
                ManualMassageSettingsHeadPageLuxe.sCurrentManualTappingLevel);
        AppSettings.setSettingsPrefWithIndex(MassageSettings.AUTO_HEAD_AIR.ordinal(),
                ManualMassageSettingsHeadPageLuxe.sCurrentManualAirLevel);
        // When idle, the head commands are recorded for startProgram to send.
        if (!getIsManualProgramActive()) {
            uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_HEAD_AIR, ManualMassageSettingsHeadPageLuxe.CMD_AIR_ARRAY[ManualMassageSettingsHeadPageLuxe.sCurrentManualAirLevel]);
            uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_HEAD_TAPPING, ManualMassageSettingsHeadPageLuxe.CMD_TAPPING_ARRAY[ManualMassageSettingsHeadPageLuxe.sCurrentManualTappingLevel]);
        }

    }

    /**
     * Back is forced on whenever neck and butt are both on. Example: neck and butt on,
     * setBackOn(false) still gives level 2 and counts back.
     */
    private void setBackOn(boolean isOn) {
        isOn = isNeckOn() && isButtOn() ? true : isOn;
        if (isOn) {
            mSelectedBodyPartCount++;
        }
        if (!getIsManualProgramActive()) {
            if (mBodyBackBitmap == null) {
                mBodyBackBitmap = BitmapHelper.decodeFromRes(getApplicationContext(),
                        R.drawable.manual_massage_body_back);
            }
            mBodyBackImageView.setImageBitmap(isOn ? mBodyBackBitmap : null);
        } else {
            setAnimation(isOn, mBodyBackImageView, R.anim.manual_massage_body_back);
        }
        mBodyBackImageView.setVisibility(isOn ? View.VISIBLE : View.GONE);

        ManualMassageSettingsBackFirstPageLuxe.sCurrentManualBackRollingLevel = isOn ? 2
                : 3;

        AppSettings.setSettingsPrefWithIndex(MassageSettings.BACK_FIRST_BACK_ROLLING.ordinal(),
                ManualMassageSettingsBackFirstPageLuxe.sCurrentManualBackRollingLevel);
    }

    /**
     * Upper arms: count, overlay, level 2 or 3 saved to preferences, and when idle a recorded
     * command.
     */
    private void setUpperArmsOn(boolean isOn) {
        if (isOn) {
            mSelectedBodyPartCount++;
        }
        if (!getIsManualProgramActive()) {
            if (mBodyUpperArmsBitmap == null) {
                mBodyUpperArmsBitmap = BitmapHelper.decodeFromRes(getApplicationContext(),
                        R.drawable.manual_massage_body_upper_arms);
            }
            mBodyUpperArmsImageView.setImageBitmap(isOn ? mBodyUpperArmsBitmap : null);
        } else {
            setAnimation(isOn, mBodyUpperArmsImageView, R.anim.manual_massage_body_upper_arms);
        }
        mBodyUpperArmsImageView.setVisibility(isOn ? View.VISIBLE : View.GONE);

        ManualMassageSettingsAirFirstPageLuxe.sCurrentManualUpperArmsLevel = isOn ? 2
                : 3;

        AppSettings.setSettingsPrefWithIndex(MassageSettings.AIR_FIRST_UPPER_ARM.ordinal(),
                ManualMassageSettingsAirFirstPageLuxe.sCurrentManualUpperArmsLevel);
        if (!getIsManualProgramActive()) {
            uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_UPPER_ARMS,
                    ManualMassageSettingsAirFirstPageLuxe.CMD_UPPER_ARMS_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualUpperArmsLevel]);
        }
    }

    /**
     * Lower arms follow the same pattern as upper arms.
     */
    private void setLowerArmsOn(boolean isOn) {
        if (isOn) {
            mSelectedBodyPartCount++;
        }
        if (!getIsManualProgramActive()) {
            if (mBodyLowerArmsBitmap == null) {
                mBodyLowerArmsBitmap = BitmapHelper.decodeFromRes(getApplicationContext(),
                        R.drawable.manual_massage_body_lower_arms);
            }
            mBodyLowerArmsImageView.setImageBitmap(isOn ? mBodyLowerArmsBitmap : null);
        } else {
            setAnimation(isOn, mBodyLowerArmsImageView, R.anim.manual_massage_body_lower_arms);
        }
        mBodyLowerArmsImageView.setVisibility(isOn ? View.VISIBLE : View.GONE);

        ManualMassageSettingsAirFirstPageLuxe.sCurrentManualLowerArmsLevel = isOn ? 2
                : 3;
        AppSettings.setSettingsPrefWithIndex(MassageSettings.AIR_FIRST_LOWER_ARM.ordinal(),
                ManualMassageSettingsAirFirstPageLuxe.sCurrentManualLowerArmsLevel);
        if (!getIsManualProgramActive()) {
            uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_LOWER_ARMS,
                    ManualMassageSettingsAirFirstPageLuxe.CMD_LOWER_ARMS_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualLowerArmsLevel]);
        }

    }

    /**
     * With isSetBtTask true both seat air and butt rolling levels are set to match isOn; false,
     * used by updateBodyImage, keeps them, so a seat-only choice (rolling 3, seat 2) is not
     * changed.
     */
    private void setButtOn(boolean isOn, boolean isSetBtTask) {
        if (isOn) {
            mSelectedBodyPartCount++;
        }
        if (!getIsManualProgramActive()) {
            if (mBodyButtBitmap == null) {
                mBodyButtBitmap = BitmapHelper.decodeFromRes(getApplicationContext(),
                        R.drawable.manual_massage_body_butt);
            }
            mBodyButtImageView.setImageBitmap(isOn ? mBodyButtBitmap : null);
        } else {
            setAnimation(isOn, mBodyButtImageView, R.anim.manual_massage_body_butt);
        }
        mBodyButtImageView.setVisibility(isOn ? View.VISIBLE : View.GONE);

        if (isSetBtTask) {
            ManualMassageSettingsAirFirstPageLuxe.sCurrentManualSeatLevel = isOn ? 2
                    : 3;
            ManualMassageSettingsBackFirstPageLuxe.sCurrentManualButtRollingLevel = isOn ? 2
                    : 3;

            AppSettings.setSettingsPrefWithIndex(MassageSettings.AIR_FIRST_SEAT.ordinal(),
                    ManualMassageSettingsAirFirstPageLuxe.sCurrentManualSeatLevel);
            AppSettings.setSettingsPrefWithIndex(MassageSettings.BACK_FIRST_BUTT_ROLLING.ordinal(),
                    ManualMassageSettingsBackFirstPageLuxe.sCurrentManualButtRollingLevel);

        }
        // The seat command is recorded when idle even if the levels were left unchanged.
        if (!getIsManualProgramActive()) {
            uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_SEAT,
                    ManualMassageSettingsAirFirstPageLuxe.CMD_SEAT_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualSeatLevel]);
        }

        // Butt together with neck pulls in back, mirroring setNeckOn.
        if (isNeckOn() && isOn) {
            setBackOn(true);
        }
    }

    /**
     * Thigh follows the same pattern as the arm setters.
     */
    private void setThighOn(boolean isOn) {
        if (isOn) {
            mSelectedBodyPartCount++;
        }
        if (!getIsManualProgramActive()) {
            if (mBodyThighBitmap == null) {
                mBodyThighBitmap = BitmapHelper.decodeFromRes(getApplicationContext(),
                        R.drawable.manual_massage_body_thigh);
            }
            mBodyThighImageView.setImageBitmap(isOn ? mBodyThighBitmap : null);
        } else {
            setAnimation(isOn, mBodyThighImageView, R.anim.manual_massage_body_thigh);
        }
        mBodyThighImageView.setVisibility(isOn ? View.VISIBLE : View.GONE);

        ManualMassageSettingsAirFirstPageLuxe.sCurrentManualThighsLevel = isOn ? 2
                : 3;

        AppSettings.setSettingsPrefWithIndex(MassageSettings.AIR_FIRST_THIGH.ordinal(),
                ManualMassageSettingsAirFirstPageLuxe.sCurrentManualThighsLevel);
        if (!getIsManualProgramActive()) {
            uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_THIGHS,
                    ManualMassageSettingsAirFirstPageLuxe.CMD_THIGHS_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualThighsLevel]);
        }
    }

    /**
     * Turning legs on needs a ready foot rest. If legs are already on and idle, only the still
     * image is redrawn; otherwise the no-foot dialog shows. In that case no count or level
     * changes.
     */
    private void setLegsOn(boolean isOn, boolean isUpdateCmd) {
        AppLog.e("set legon: " + isOn + " isUpdateCmd: " + isUpdateCmd);
        boolean isFootReady = getLatestuInfinityInfo() == null ? false :
                getIsFootReady(getLatestuInfinityInfo());
        if (isOn && !isFootReady) {
            boolean isClosedByUserAction = isLegsOn() && !getIsManualProgramActive();
            if (!isClosedByUserAction) {
                showNoFootDialog();
            } else {
                if (mBodyLegsBitmap == null) {
                    mBodyLegsBitmap = BitmapHelper.decodeFromRes(getApplicationContext(),
                            R.drawable.manual_massage_body_legs);
                }
                mBodyLegsImageView.setImageBitmap(isLegsOn() ? mBodyLegsBitmap : null);
            }

        } else {
            // Foot ready, or turning off: count, overlay and the shared sIsLegsOn flag are
            // updated.
            if (isOn) {
                mSelectedBodyPartCount++;
            }
            if (!getIsManualProgramActive()) {
                if (mBodyLegsBitmap == null) {
                    mBodyLegsBitmap = BitmapHelper.decodeFromRes(getApplicationContext(),
                            R.drawable.manual_massage_body_legs);
                }
                mBodyLegsImageView.setImageBitmap(isOn ? mBodyLegsBitmap : null);
            } else {
                setAnimation(isOn, mBodyLegsImageView, R.anim.manual_massage_body_legs);
            }
            mBodyLegsImageView.setVisibility(isOn ? View.VISIBLE : View.GONE);
            ManualMassageSettingsFootPageLuxe.sIsLegsOn = isOn;
            // Turning on with all three foot levels at 3 moves calf glide and vibration to level
            // 0, so not every level is 3 and isLegsOn reports true.
            if (isOn && ManualMassageSettingsFootPageLuxe.sCurrentManualCalfGlideLevel == 3
                    && ManualMassageSettingsFootPageLuxe.sCurrentManualVibrationLevel == 3
                    && ManualMassageSettingsFootPageLuxe.sCurrentManualWarmAirLevel == 3) {
                ManualMassageSettingsFootPageLuxe.sCurrentManualCalfGlideLevel = 3;
                ManualMassageSettingsFootPageLuxe.sCurrentManualCalfGlideLevel = 0;
                ManualMassageSettingsFootPageLuxe.sCurrentManualVibrationLevel = 0;
            } else if (!isOn) {
                ManualMassageSettingsFootPageLuxe.sCurrentManualCalfGlideLevel = 3;
                ManualMassageSettingsFootPageLuxe.sCurrentManualVibrationLevel = 3;
                ManualMassageSettingsFootPageLuxe.sCurrentManualWarmAirLevel = 3;
                AppSettings
                        .setSettingsPrefWithIndex(MassageSettings.FOOT_WARM_AIR.ordinal(),
                                ManualMassageSettingsFootPageLuxe.sCurrentManualWarmAirLevel);
            }

            // Calf glide and vibration are saved on both the on and off paths.
            AppSettings.setSettingsPrefWithIndex(MassageSettings.FOOT_CALF_GLIDE.ordinal(),
                    ManualMassageSettingsFootPageLuxe.sCurrentManualCalfGlideLevel);
            AppSettings.setSettingsPrefWithIndex(MassageSettings.FOOT_VIBRATION.ordinal(),
                    ManualMassageSettingsFootPageLuxe.sCurrentManualVibrationLevel);
            // The foot commands are recorded for whichever level each part now has, whether idle
            // or running.
            if (!getIsManualProgramActive()) {
                uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_WARM_AIR,
                        ManualMassageSettingsFootPageLuxe.CMD_WARM_AIR_ARRAY[ManualMassageSettingsFootPageLuxe.sCurrentManualWarmAirLevel]);
                uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_CALF_GLIDE,
                        ManualMassageSettingsFootPageLuxe.CMD_CALF_GLIDE_ARRAY[ManualMassageSettingsFootPageLuxe.sCurrentManualCalfGlideLevel]);
                uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_VIBRATION,
                        ManualMassageSettingsFootPageLuxe.CMD_VIBRATION_ARRAY[ManualMassageSettingsFootPageLuxe.sCurrentManualVibrationLevel]);
            } else {
                uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_WARM_AIR,
                        ManualMassageSettingsFootPageLuxe.CMD_WARM_AIR_ARRAY[ManualMassageSettingsFootPageLuxe.sCurrentManualWarmAirLevel]);
                uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_CALF_GLIDE,
                        ManualMassageSettingsFootPageLuxe.CMD_CALF_GLIDE_ARRAY[ManualMassageSettingsFootPageLuxe.sCurrentManualCalfGlideLevel]);
                uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_VIBRATION,
                        ManualMassageSettingsFootPageLuxe.CMD_VIBRATION_ARRAY[ManualMassageSettingsFootPageLuxe.sCurrentManualVibrationLevel]);
            }
            // With isUpdateCmd true, initFootCmd sends the dirty foot commands, but only while
            // mIsLegAvailable is true.
            if (isUpdateCmd) {
                initFootCmd();
            }
        }
    }

    /**
     * resId must name an animation-list drawable, because getDrawable is cast to
     * AnimationDrawable. Stopping before starting restarts the frames from the first one; off
     * clears the image and hides the view.
     */
    private void setAnimation(boolean isOn, ImageView imgView, int resId) {
        if (isOn) {
            imgView.setImageResource(resId);
            AnimationDrawable runningIMG = (AnimationDrawable) imgView
                    .getDrawable();
            runningIMG.stop();
            runningIMG.start();
            imgView.setVisibility(View.VISIBLE);
        } else {
            imgView.setImageBitmap(null);
            imgView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Enables or disables the body-part buttons as a group.
     */
    private void setAllButtonEnable(boolean isEnabled) {
        findViewById(R.id.manual_massage_selection_btn_neck).setEnabled(isEnabled);
        findViewById(R.id.manual_massage_selection_btn_back).setEnabled(isEnabled);
        findViewById(R.id.manual_massage_selection_btn_upper_arms_left).setEnabled(isEnabled);
        findViewById(R.id.manual_massage_selection_btn_upper_arms_right).setEnabled(isEnabled);
        findViewById(R.id.manual_massage_selection_btn_lower_arms_left).setEnabled(isEnabled);
        findViewById(R.id.manual_massage_selection_btn_lower_arms_right).setEnabled(isEnabled);
        findViewById(R.id.manual_massage_selection_btn_butt).setEnabled(isEnabled);
        findViewById(R.id.manual_massage_selection_btn_thigh).setEnabled(isEnabled);
        findViewById(R.id.manual_massage_selection_btn_legs).setEnabled(isEnabled);
    }

    /**
     * Part buttons are disabled so a second tap cannot open another settings screen; onResume
     * enables them again. Preset mode is passed as true when no manual program runs.
     */
    private void startSettingsActivity(SettingsBodyType settingsBodyType) {
        setAllButtonEnable(false);
        Intent intent = new Intent(this, ManualMassageSettingsActivityLuxe.class);
        intent.putExtra("EXTRA_IS_PRESET_MODE", !getIsManualProgramActive());
        intent.putExtra("EXTRA_SETTINGS_BODY_TYPE", settingsBodyType.name());
        intent.putExtra("EXTRA_CURRENT_SHOULDER_POS", mCurrentShoulderPosIndex);
        startActivity(intent);
    }

    /**
     * When idle, the toggle is disabled while paused; the toggle and its bottom strip are tinted
     * with the pause colour while paused.
     */
    private void togglePauseAction() {
        if (!getIsManualProgramActive()) {
            findViewById(R.id.manual_massage_selection_toggle_btn)
                    .setEnabled(!getIsProgramPaused());
        }
        findViewById(R.id.manual_massage_selection_toggle_btn).setBackgroundColor(
                getIsProgramPaused() ? getResources().getColor(R.color.program_pause_bg) : Color.TRANSPARENT);
        findViewById(R.id.manual_massage_selection_toggle_btn_bottom).setBackgroundColor(
                getIsProgramPaused() ? getResources().getColor(R.color.program_pause_bg) : Color.TRANSPARENT);
    }

    /**
     * Order matters: a legs-only start without a foot rest is refused first; the last area array
     * is cleared so the area command is resent; other programs and the spot timer are stopped;
     * then commands go out.
     */
    private void startProgram() {
        sIsInSpotMode = false;

        // The refused start re-enables the toggle disabled in onClick; with no status yet this
        // check is skipped.
        if (getLatestuInfinityInfo() != null && mSelectedBodyPartCount == 1 && isLegsOn()
                && !getIsFootReady(getLatestuInfinityInfo())) {
            findViewById(R.id.manual_massage_selection_toggle_btn).setEnabled(true);
            return;
        }

        sLastestAreaCmdArray = null;

        // Playback is asked to start after setup, unless a setup run is already in progress.
        if (!mIsMusicSetupTaskInProgress) {
            mPlayMusicAfterSetup = true;
            mSetUpOsimMusicPlayListTask = new SetUpOsimMusicPlayListTask();
            mSetUpOsimMusicPlayListTask.execute();
        }

        if (getIsAnyProgramActive()) {
            stopProgram();
        }

        stopSpotMassageTimer();

        // Consumed by the first status message that reports the program active.
        mPendingViewChange = true;
        setTopPanelProgramBannerVisible(false, 0, true, false);

        initBtCmd();
        syncHeadWithLuxeProgram();

        // With legs unselected, the foot functions are switched off explicitly.
        if (!isLegsOn()) {
            disableFoot();
        }
    }

    /**
     * Runs only when the head is unselected: if the head levels on FunctionHeadPageLuxe differ
     * from this page's, head air and then head tapping are sent off, 280 ms apart.
     */
    private void syncHeadWithLuxeProgram() {
        if (isHeadOn()) {
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (FunctionHeadPageLuxe.sCurrentManualAirLevel != ManualMassageSettingsHeadPageLuxe.sCurrentManualAirLevel) {
                        writeBtCommand(UINFINITY_OPERATION_COMMAND.HEAD_AIR_OFF);
                        Thread.sleep(280);
                    }
                    if (FunctionHeadPageLuxe.sCurrentManualTappingLevel != ManualMassageSettingsHeadPageLuxe.sCurrentManualTappingLevel) {
                        writeBtCommand(UINFINITY_OPERATION_COMMAND.HEAD_TAPPING_OFF);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Turns the toggle into a stop button and re-enables it after the start tap disabled it.
     */
    private void setUpStopBtn() {
        findViewById(R.id.manual_massage_selection_toggle_btn).setEnabled(true);

        setTopPanelStopBtnVisible(false);

        mProgramToggleBtnImg.setImageResource(R.drawable.program_stop_btn);
        mProgramToggleBtnText.setText(R.string.massage_program_info_stop);
    }

    /**
     * Turns the toggle into a start button and enables it.
     */
    private void setUpStartBtn() {
        findViewById(R.id.manual_massage_selection_toggle_btn).setEnabled(true);
        mProgramToggleBtnImg.setImageResource(R.drawable.program_start_btn);
        mProgramToggleBtnText.setText(R.string.massage_program_info_start);
    }

    /**
     * Runs on a worker thread so the sleeps do not block the UI. setChangedCmdArray first rebuilds
     * every wanted command from current levels; each type that isCmdDirty reports is then written,
     * recorded and followed by 320 ms. Warm air, type, area and timer commands come last.
     */
    private void initBtCmd() {
        AppLog.e("init bt cmd");
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    setChangedCmdArray();

                    if (uInfinityProgramConstants.isCmdDirty(uInfinityProgramConstants.ControlCmdType.MANUAL_ROLLING_SPEED)) {
                        final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsBackFirstPageLuxe.CMD_ROLLING_SPEED_ARRAY[ManualMassageSettingsBackFirstPageLuxe.sCurrentManualRollingSpeedLevel];
                        writeBtCommand(cmd);
                        uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_ROLLING_SPEED, cmd);
                        Thread.sleep(320);
                    }
                    if (uInfinityProgramConstants.isCmdDirty(uInfinityProgramConstants.ControlCmdType.MANUAL_WIDTH)) {
                        final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsBackFirstPageLuxe.CMD_WIDTH_ARRAY[ManualMassageSettingsBackFirstPageLuxe.sCurrentManualWidthLevel];
                        writeBtCommand(cmd);
                        uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_WIDTH, cmd);
                        Thread.sleep(320);
                    }
                    if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.LOWER_BACK_STRENGTH)) {
                        final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsBackSecondPageLuxe.CMD_LOWER_BACK_ARRAY[ManualMassageSettingsBackSecondPageLuxe.sCurrentManualLowerBackLevel
                                .ordinal()];
                        writeBtCommand(cmd);
                        uInfinityProgramConstants.setInitCmd(ControlCmdType.LOWER_BACK_STRENGTH, cmd);
                        Thread.sleep(320);
                    }
                    if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.SHOULDER_STRENGTH)) {
                        final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsBackSecondPageLuxe.CMD_SHOULDER_ARRAY[ManualMassageSettingsBackSecondPageLuxe.sCurrentManualShoulderLevel
                                .ordinal()];
                        writeBtCommand(cmd);
                        uInfinityProgramConstants.setInitCmd(ControlCmdType.SHOULDER_STRENGTH, cmd);
                        Thread.sleep(320);
                    }
                    if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_UPPER_ARMS)) {
                        final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirFirstPageLuxe.CMD_UPPER_ARMS_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualUpperArmsLevel];
                        writeBtCommand(cmd);
                        uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_UPPER_ARMS, cmd);
                        Thread.sleep(320);
                    }
                    if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_LOWER_ARMS)) {
                        final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirFirstPageLuxe.CMD_LOWER_ARMS_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualLowerArmsLevel];
                        writeBtCommand(cmd);
                        uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_LOWER_ARMS, cmd);
                        Thread.sleep(320);
                    }
                    if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_THIGHS)) {
                        final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirFirstPageLuxe.CMD_THIGHS_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualThighsLevel];
                        writeBtCommand(cmd);
                        uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_THIGHS, cmd);
                        Thread.sleep(320);
                    }
                    if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_SEAT)) {
                        final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirFirstPageLuxe.CMD_SEAT_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualSeatLevel];
                        writeBtCommand(cmd);
                        uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_SEAT, cmd);
                        Thread.sleep(320);
                    }
                    if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.UPPER_ARMS_STRENGTH)) {
                        final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirSecondPageLuxe.CMD_UPPER_ARMS_ARRAY[ManualMassageSettingsAirSecondPageLuxe.sCurrentManualUpperArmsLevel
                                .ordinal()];
                        writeBtCommand(cmd);
                        uInfinityProgramConstants.setInitCmd(ControlCmdType.UPPER_ARMS_STRENGTH, cmd);
                        Thread.sleep(320);
                    }
                    if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.LOWER_ARMS_STRENGTH)) {
                        final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirSecondPageLuxe.CMD_LOWER_ARMS_ARRAY[ManualMassageSettingsAirSecondPageLuxe.sCurrentManualLowerArmsLevel
                                .ordinal()];
                        writeBtCommand(cmd);
                        uInfinityProgramConstants.setInitCmd(ControlCmdType.LOWER_ARMS_STRENGTH, cmd);
                        Thread.sleep(320);
                    }
                    if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.THIGHS_STRENGTH)) {
                        final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirSecondPageLuxe.CMD_THIGHS_ARRAY[ManualMassageSettingsAirSecondPageLuxe.sCurrentManualThighsLevel
                                .ordinal()];
                        writeBtCommand(cmd);
                        uInfinityProgramConstants.setInitCmd(ControlCmdType.THIGHS_STRENGTH, cmd);
                        Thread.sleep(320);
                    }
                    if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.SEAT_STRENGTH)) {
                        final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirSecondPageLuxe.CMD_SEAT_ARRAY[ManualMassageSettingsAirSecondPageLuxe.sCurrentManualSeatLevel
                                .ordinal()];
                        writeBtCommand(cmd);
                        uInfinityProgramConstants.setInitCmd(ControlCmdType.SEAT_STRENGTH, cmd);
                        Thread.sleep(320);
                    }
                    if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_WARM_AIR)) {
                        final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsFootPageLuxe.CMD_WARM_AIR_ARRAY[ManualMassageSettingsFootPageLuxe.sCurrentManualWarmAirLevel];
                        writeBtCommand(cmd);
                        uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_WARM_AIR, cmd);
                        Thread.sleep(320);
                    }
                    if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_CALF_GLIDE)) {
                        final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsFootPageLuxe.CMD_CALF_GLIDE_ARRAY[ManualMassageSettingsFootPageLuxe.sCurrentManualCalfGlideLevel];
                        writeBtCommand(cmd);
                        uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_CALF_GLIDE, cmd);
                        Thread.sleep(320);
                    }
                    if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_VIBRATION)) {
                        final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsFootPageLuxe.CMD_VIBRATION_ARRAY[ManualMassageSettingsFootPageLuxe.sCurrentManualVibrationLevel];
                        writeBtCommand(cmd);
                        uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_VIBRATION, cmd);
                        Thread.sleep(320);
                    }
                    if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_HEAD_AIR)) {
                        final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsHeadPageLuxe.CMD_AIR_ARRAY[ManualMassageSettingsHeadPageLuxe.sCurrentManualAirLevel];
                        writeBtCommand(cmd);
                        uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_HEAD_AIR, cmd);
                        Thread.sleep(320);
                    }
                    if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_HEAD_TAPPING)) {
                        final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsHeadPageLuxe.CMD_TAPPING_ARRAY[ManualMassageSettingsHeadPageLuxe.sCurrentManualTappingLevel];
                        writeBtCommand(cmd);
                        uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_HEAD_TAPPING, cmd);
                        Thread.sleep(320);
                    }
                    // This runs off the UI thread, so warm-air button changes are posted with
                    // runOnUiThread; setBackWarmAirMode then sends its own command from another
                    // thread.
                    if (!isNeckOn() && !isBackOn() && !isButtOn()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setBackWarmAirMode(false);
                            }
                        });
                    } else {
                        // A level of -1 is guarded against before indexing; a level that maps to
                        // warm air off keeps the button off.
                        if (ManualMassageSettingsBackFirstPageLuxe.sCurrentManualBackWarmAirLevel != -1
                                && ManualMassageSettingsBackFirstPageLuxe.CMD_BACK_WARM_AIR_ARRAY[ManualMassageSettingsBackFirstPageLuxe.sCurrentManualBackWarmAirLevel] == UINFINITY_OPERATION_COMMAND.BACK_WARM_AIR_OFF) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setBackWarmAirMode(false);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setBackWarmAirMode(true);
                                }
                            });
                        }
                    }

                    // Warm air is sent when its type is dirty, and also whenever the chosen level
                    // maps to off, so the off state reaches the device.
                    boolean isBackWarnAirCmdDirty = ManualMassageSettingsBackFirstPageLuxe.sCurrentManualBackWarmAirLevel != -1
                            && ManualMassageSettingsBackFirstPageLuxe.CMD_BACK_WARM_AIR_ARRAY[ManualMassageSettingsBackFirstPageLuxe.sCurrentManualBackWarmAirLevel] == UINFINITY_OPERATION_COMMAND.BACK_WARM_AIR_OFF;

                    if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.BACK_WARM_AIR)
                            || isBackWarnAirCmdDirty) {
                        final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsBackFirstPageLuxe.CMD_BACK_WARM_AIR_ARRAY[ManualMassageSettingsBackFirstPageLuxe.sCurrentManualBackWarmAirLevel];
                        // An off command is preceded by LOW. Example: the level maps to OFF, so
                        // LOW is sent, then after 320 ms OFF.
                        if (cmd == UINFINITY_OPERATION_COMMAND.BACK_WARM_AIR_OFF) {
                            writeBtCommand(UINFINITY_OPERATION_COMMAND.BACK_WARM_AIR_LOW);
                            Thread.sleep(320);
                        }
                        writeBtCommand(cmd);
                        uInfinityProgramConstants.setInitCmd(ControlCmdType.BACK_WARM_AIR, cmd);
                        Thread.sleep(320);
                    }

                    // Type command 2 is sent when a roller area is selected, leaving out butt
                    // selected only through seat air.
                    final boolean isHighTempPadEnabled = ManualMassageSettingsBackFirstPageLuxe.sCurrentManualButtRollingLevel == 3
                            && ManualMassageSettingsAirFirstPageLuxe.sCurrentManualSeatLevel == 2;
                    if ((isNeckOn() || isBackOn() || (isButtOn() && !isHighTempPadEnabled))) {

                        writeBtCommand(ManualMassageSettingsBackFirstPageLuxe.getTypeBtCommand(2));
                        Thread.sleep(320);
                    }


                    // Forced so the area command goes out even if it matches the last array.
                    setAreaMassageBtCmd(true); // force to send cmd

                    // The timer command is sent only when it differs from the last one sent.
                    final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND timerCmd = uInfinityProgramConstants
                            .getTimerCommand(ManualMassageSelectionActivityLuxe.this, -1);
                    if (uInfinityProgramConstants.isTimerCmdChanged(timerCmd)) {
                        uInfinityProgramConstants.setLastTimerCmd(timerCmd);
                        writeBtCommand(timerCmd);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Refreshes the wanted command of every type from current levels, so isCmdDirty in initBtCmd
     * compares against them.
     */
    private void setChangedCmdArray() {
        final boolean isHighTempPadEnabled = ManualMassageSettingsBackFirstPageLuxe.sCurrentManualButtRollingLevel == 3
                && ManualMassageSettingsAirFirstPageLuxe.sCurrentManualSeatLevel == 2;
        // Rolling level 3 when no roller area is selected, 2 otherwise. Example: only seat air on
        // (butt rolling 3, seat 2) gives 3.
        final int rollingType = !isNeckOn() && !isBackOn() && !(isButtOn() && !isHighTempPadEnabled) ?
                3 : 2;

        uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsBackFirstPageLuxe.CMD_ROLLING_ARRAY[rollingType];
        uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_ROLLING, cmd);

        cmd = ManualMassageSettingsBackFirstPageLuxe.CMD_ROLLING_SPEED_ARRAY[ManualMassageSettingsBackFirstPageLuxe.sCurrentManualRollingSpeedLevel];
        uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_ROLLING_SPEED, cmd);
        cmd = ManualMassageSettingsBackFirstPageLuxe.CMD_WIDTH_ARRAY[ManualMassageSettingsBackFirstPageLuxe.sCurrentManualWidthLevel];
        uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_WIDTH, cmd);
        cmd = ManualMassageSettingsBackSecondPageLuxe.CMD_LOWER_BACK_ARRAY[ManualMassageSettingsBackSecondPageLuxe.sCurrentManualLowerBackLevel
                .ordinal()];
        uInfinityProgramConstants.setChangedCmd(ControlCmdType.LOWER_BACK_STRENGTH, cmd);
        cmd = ManualMassageSettingsBackSecondPageLuxe.CMD_SHOULDER_ARRAY[ManualMassageSettingsBackSecondPageLuxe.sCurrentManualShoulderLevel
                .ordinal()];
        uInfinityProgramConstants.setChangedCmd(ControlCmdType.SHOULDER_STRENGTH, cmd);
        cmd = ManualMassageSettingsAirFirstPageLuxe.CMD_UPPER_ARMS_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualUpperArmsLevel];
        uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_UPPER_ARMS, cmd);
        cmd = ManualMassageSettingsAirFirstPageLuxe.CMD_LOWER_ARMS_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualLowerArmsLevel];
        uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_LOWER_ARMS, cmd);
        cmd = ManualMassageSettingsAirFirstPageLuxe.CMD_THIGHS_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualThighsLevel];
        uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_THIGHS, cmd);
        cmd = ManualMassageSettingsAirFirstPageLuxe.CMD_SEAT_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualSeatLevel];
        uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_SEAT, cmd);
        cmd = ManualMassageSettingsAirSecondPageLuxe.CMD_UPPER_ARMS_ARRAY[ManualMassageSettingsAirSecondPageLuxe.sCurrentManualUpperArmsLevel
                .ordinal()];
        uInfinityProgramConstants.setChangedCmd(ControlCmdType.UPPER_ARMS_STRENGTH, cmd);
        cmd = ManualMassageSettingsAirSecondPageLuxe.CMD_LOWER_ARMS_ARRAY[ManualMassageSettingsAirSecondPageLuxe.sCurrentManualLowerArmsLevel
                .ordinal()];
        uInfinityProgramConstants.setChangedCmd(ControlCmdType.LOWER_ARMS_STRENGTH, cmd);
        cmd = ManualMassageSettingsAirSecondPageLuxe.CMD_THIGHS_ARRAY[ManualMassageSettingsAirSecondPageLuxe.sCurrentManualThighsLevel
                .ordinal()];
        uInfinityProgramConstants.setChangedCmd(ControlCmdType.THIGHS_STRENGTH, cmd);
        // The seat strength level is set to its default when unset, because .ordinal() below would
        // fail on null.
        if (ManualMassageSettingsAirSecondPageLuxe.sCurrentManualSeatLevel == null) {
            ManualMassageSettingsAirSecondPageLuxe.sCurrentManualSeatLevel = ManualMassageSettingsAirSecondPageLuxe.DEFAULT_LEVEL_SEAT;
        }
        cmd = ManualMassageSettingsAirSecondPageLuxe.CMD_SEAT_ARRAY[ManualMassageSettingsAirSecondPageLuxe.sCurrentManualSeatLevel
                .ordinal()];
        uInfinityProgramConstants.setChangedCmd(ControlCmdType.SEAT_STRENGTH, cmd);
        cmd = ManualMassageSettingsFootPageLuxe.CMD_WARM_AIR_ARRAY[ManualMassageSettingsFootPageLuxe.sCurrentManualWarmAirLevel];
        uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_WARM_AIR, cmd);
        cmd = ManualMassageSettingsFootPageLuxe.CMD_CALF_GLIDE_ARRAY[ManualMassageSettingsFootPageLuxe.sCurrentManualCalfGlideLevel];
        uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_CALF_GLIDE, cmd);
        cmd = ManualMassageSettingsFootPageLuxe.CMD_VIBRATION_ARRAY[ManualMassageSettingsFootPageLuxe.sCurrentManualVibrationLevel];
        uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_VIBRATION, cmd);
    }

    private void syncFootCmd() {
    }

    /**
     * Sends the dirty foot commands in order, 320 ms apart, on a worker thread, and only while
     * mIsLegAvailable is true.
     */
    private void initFootCmd() {
        AppLog.e("initFootCmd");
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (mIsLegAvailable) {
                        if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_WARM_AIR)) {
                            final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsFootPageLuxe.CMD_WARM_AIR_ARRAY[ManualMassageSettingsFootPageLuxe.sCurrentManualWarmAirLevel];
                            writeBtCommand(cmd);
                            uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_WARM_AIR, cmd);
                            Thread.sleep(320);
                        }
                        if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_CALF_GLIDE)) {
                            final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsFootPageLuxe.CMD_CALF_GLIDE_ARRAY[ManualMassageSettingsFootPageLuxe.sCurrentManualCalfGlideLevel];
                            writeBtCommand(cmd);
                            uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_CALF_GLIDE, cmd);
                            Thread.sleep(320);
                        }
                        if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_VIBRATION)) {
                            final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsFootPageLuxe.CMD_VIBRATION_ARRAY[ManualMassageSettingsFootPageLuxe.sCurrentManualVibrationLevel];
                            writeBtCommand(cmd);
                            uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_VIBRATION, cmd);
                            Thread.sleep(320);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();

    }

    /**
     * Sends all three foot off commands without a dirty check and records them, 320 ms apart.
     */
    private void disableFoot() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = UINFINITY_OPERATION_COMMAND.MANUAL_WARM_AIR_OFF;
                    writeBtCommand(cmd);
                    uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_WARM_AIR, cmd);
                    Thread.sleep(320);
                    cmd = UINFINITY_OPERATION_COMMAND.MANUAL_CALF_GLIDE_OFF;
                    writeBtCommand(cmd);
                    uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_CALF_GLIDE, cmd);
                    Thread.sleep(320);
                    cmd = UINFINITY_OPERATION_COMMAND.MANUAL_VIBRATING_OFF;
                    writeBtCommand(cmd);
                    uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_VIBRATION, cmd);
                    Thread.sleep(320);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // ======= status start =======

    private static boolean isUpperArmsOn() {
        return ManualMassageSettingsAirFirstPageLuxe.sCurrentManualUpperArmsLevel == 2;
    }

    private static boolean isLowerArmsOn() {
        return ManualMassageSettingsAirFirstPageLuxe.sCurrentManualLowerArmsLevel == 2;
    }

    private static boolean isThighsOn() {
        return ManualMassageSettingsAirFirstPageLuxe.sCurrentManualThighsLevel == 2;
    }

    /**
     * Butt counts as selected through either butt rolling or seat air.
     */
    private static boolean isButtOn() {
        return ManualMassageSettingsBackFirstPageLuxe.sCurrentManualButtRollingLevel == 2
                || ManualMassageSettingsAirFirstPageLuxe.sCurrentManualSeatLevel == 2;
    }

    private static boolean isNeckOn() {
        return ManualMassageSettingsBackFirstPageLuxe.sCurrentManualNeckRollingLevel == 2;
    }

    /**
     * Head counts as selected if either air or tapping is at level 2.
     */
    private static boolean isHeadOn() {
        AppLog.d("isHeadOn:"
                + (ManualMassageSettingsHeadPageLuxe.sCurrentManualAirLevel == 2 || ManualMassageSettingsHeadPageLuxe.sCurrentManualTappingLevel == 2));
        return ManualMassageSettingsHeadPageLuxe.sCurrentManualAirLevel == 2
                || ManualMassageSettingsHeadPageLuxe.sCurrentManualTappingLevel == 2;
    }

    private static boolean isBackOn() {
        return ManualMassageSettingsBackFirstPageLuxe.sCurrentManualBackRollingLevel == 2;
    }

    /**
     * Legs are on unless every foot level is 3; as a side effect sIsLegsOn is rewritten to match
     * each time this is read.
     */
    private static boolean isLegsOn() {
        boolean isLegsOn = false;
        if (ManualMassageSettingsFootPageLuxe.sCurrentManualCalfGlideLevel == 3
                && ManualMassageSettingsFootPageLuxe.sCurrentManualVibrationLevel == 3
                && ManualMassageSettingsFootPageLuxe.sCurrentManualWarmAirLevel == 3) {
            ManualMassageSettingsFootPageLuxe.sIsLegsOn = false;
        } else {
            ManualMassageSettingsFootPageLuxe.sIsLegsOn = true;
            isLegsOn = true;
        }
        AppLog.e("isLegOn?" + isLegsOn);
        return isLegsOn;
    }

    /**
     * Works out the area command for the current selection and sends it on a worker thread,
     * skipping a repeat unless forced. The last array is stored as a copy so later changes to the
     * returned array cannot alter it.
     */
    private void setAreaMassageBtCmd(boolean isForceToSend) {
        AppLog.e("setAreaMassageBtCmd()");
        final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[] latestAreaCmdArray = getAreaMassageBtCmd();
        boolean isSame = false; // in case of null
        if (latestAreaCmdArray != null) {
            if (sLastestAreaCmdArray != null) {
                isSame = Arrays.equals(sLastestAreaCmdArray, latestAreaCmdArray);
            }
            sLastestAreaCmdArray = latestAreaCmdArray.clone();
        }

        // Forcing overrides the equality result, so a forced call always reaches the send step.
        isSame = isForceToSend ? false : isSame;

        final boolean isButtOnlyAirOn = ManualMassageSettingsBackFirstPageLuxe.sCurrentManualButtRollingLevel == 3
                && ManualMassageSettingsAirFirstPageLuxe.sCurrentManualSeatLevel == 2;
        // The start path is needed when no roller area is selected (null), when all three rolling
        // areas are on (full rolling), or when butt is selected only through seat air.
        final boolean needInitCmd = latestAreaCmdArray == null
                || (latestAreaCmdArray[0] == UINFINITY_OPERATION_COMMAND.MANUAL_ROLLING_FULL)
                || (isButtOnlyAirOn && !isNeckOn() && !isBackOn());
        final boolean isSameFinal = isSame;

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {


                    // Taken only when no program is running yet, as during startProgram's
                    // initBtCmd, and at least one part is selected; it ends with PROG_MANUAL to
                    // start the program.
                    if (needInitCmd && !CommonActivity.getIsManualProgramActive() && mSelectedBodyPartCount > 0) {

                        // Full rolling is sent as the one command, and rolling level 2 is recorded
                        // as current.
                        if (latestAreaCmdArray != null && latestAreaCmdArray[0] == UINFINITY_OPERATION_COMMAND.MANUAL_ROLLING_FULL) {
                            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND rollingCmd = ManualMassageSettingsBackFirstPageLuxe.CMD_ROLLING_ARRAY[2];
                            uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_ROLLING,
                                    rollingCmd);
                            writeBtCommand(UINFINITY_OPERATION_COMMAND.MANUAL_ROLLING_FULL);

                        } else {
                            AppLog.e("no rolling loop");
                            // Rolling is switched off when the rolling type is dirty or before the
                            // first start in this process, and rolling level 3 is recorded.
                            boolean isFirstTime = uInfinityProgramConstants
                                    .isCmdDirty(ControlCmdType.MANUAL_ROLLING) || !sIsProgramStartedOnce;
                            if (isFirstTime) {
                                // rolling off by default
                                AppLog.e("isCmdDirty");
                                sIsProgramStartedOnce = true;
                                uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND rollingCmd = ManualMassageSettingsBackFirstPageLuxe.CMD_ROLLING_ARRAY[3];
                                uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_ROLLING,
                                        rollingCmd);


                                writeBtCommand(UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_TAP_OFF);
                                Thread.sleep(280);
                                writeBtCommand(UINFINITY_OPERATION_COMMAND.MANUAL_ROLLING_OFF);
                                Thread.sleep(280);

                            }
                        }


                        Thread.sleep(280);

                        writeBtCommand(UINFINITY_OPERATION_COMMAND.PROG_MANUAL);


                    } else if (latestAreaCmdArray != null && !(isButtOnlyAirOn && !isNeckOn() && !isBackOn())) {

                        // During a program the array is sent command by command, 280 ms apart,
                        // unless spot mode is on or the array matches the last one.
                        if (!sIsInSpotMode && !isSameFinal) {
                            uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND rollingCmd = ManualMassageSettingsBackFirstPageLuxe.CMD_ROLLING_ARRAY[2];
                            uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_ROLLING,
                                    rollingCmd);
                            for (int i = 0; i < latestAreaCmdArray.length; i++) {
                                final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = latestAreaCmdArray[i];
                                writeBtCommand(cmd);
                                Thread.sleep(280);
                            }

                        }
                    }
                    // Spot mode is reapplied on the UI thread without a new timer, so the spot
                    // rolling-off command follows the area commands.
                    if (sIsInSpotMode) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setSpotMode(sIsInSpotMode, false);
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Maps the neck, back and butt-rolling choices to the device's area command. Each of the seven
     * combinations with at least one area has a case; none selected returns null. Butt here means
     * butt rolling only, not seat air. Example: neck and butt rolling gives UPPER_AREA_MASSAGE
     * followed by the seat command for the current seat level.
     */
    public static UINFINITY_OPERATION_COMMAND[] getAreaMassageBtCmd() {
        UINFINITY_OPERATION_COMMAND[] cmdArrayToBeSent = null;

        final boolean isButtOnlyRollingOn = ManualMassageSettingsBackFirstPageLuxe.sCurrentManualButtRollingLevel == 2;
        if (isNeckOn() && !isBackOn() && !isButtOnlyRollingOn) {
            cmdArrayToBeSent = new uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[]{
                    UINFINITY_OPERATION_COMMAND.UPPER_AREA_MASSAGE};
        } else if (!isNeckOn() && isBackOn() && !isButtOnlyRollingOn) {
            cmdArrayToBeSent = new uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[]{
                    UINFINITY_OPERATION_COMMAND.LOWBACK_AREA_MASSAGE};
        } else if (!isNeckOn() && !isBackOn() && isButtOnlyRollingOn) {
            cmdArrayToBeSent = new uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[]{
                    UINFINITY_OPERATION_COMMAND.BUTT_AREA_MASSAGE};
        } else if (isNeckOn() && isBackOn() && !isButtOnlyRollingOn) {
            cmdArrayToBeSent = new uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[]{
                    UINFINITY_OPERATION_COMMAND.UPPER_LOWER_AREA_MASSAGE};
        } else if (!isNeckOn() && isBackOn() && isButtOnlyRollingOn) {
            cmdArrayToBeSent = new uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[]{
                    UINFINITY_OPERATION_COMMAND.LOWBACK_BUTT_AREA_MASSAGE};
        } else if (isNeckOn() && !isBackOn() && isButtOnlyRollingOn) {
            cmdArrayToBeSent = new uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[]{
                    UINFINITY_OPERATION_COMMAND.UPPER_AREA_MASSAGE,
                    ManualMassageSettingsAirFirstPageLuxe.CMD_SEAT_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualSeatLevel]};
        } else if (isNeckOn() && isBackOn() && isButtOnlyRollingOn) {
            cmdArrayToBeSent = new uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[]{
                    UINFINITY_OPERATION_COMMAND.MANUAL_ROLLING_FULL};
        }
        AppLog.e("getAreaMassageBtCmd: " + (cmdArrayToBeSent == null ? "null" : cmdArrayToBeSent[0]));

        return cmdArrayToBeSent;
    }

    // ======= status end =======

    private void setSpotButtonPressed(boolean isPressed) {
        mSpotBtn.setEnabled(true);
        mSpotBtn
                .setImageResource(isPressed ?
                        (getIsManualProgramActive() ? R.drawable.manual_massage_spot_btn_onpress :
                                R.drawable.manual_massage_spot_btn_off_unpress)
                        : R.drawable.manual_massage_spot_btn_on);
        if (isPressed) {
            getIsManualProgramActive();
        }
    }

    /**
     * The warm-air button looks on only when pressed and a manual program is running.
     */
    private void setBackWarmAirButtonPressed(boolean isPressed) {
        mBackWarmAirBtn.setEnabled(true);
        mBackWarmAirBtn
                .setImageResource(isPressed && getIsManualProgramActive() ?
                        R.drawable.manual_massage_back_warm_air_btn_on :
                        R.drawable.manual_massage_back_warm_air_btn_off);
    }

    private void setSpotButtonVisible(boolean isVisible) {
        mSpotBtn.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Entering spot mode sends rolling off after 280 ms and, when asked, starts the timer. Leaving
     * it stops the timer and, during a program, clears the last area array and resends the area
     * command.
     */
    private void setSpotMode(boolean isSpotMode, boolean isSetTimer) {
        sIsInSpotMode = isSpotMode;
        setSpotButtonPressed(isSpotMode);

        if (isSpotMode) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(280);
                        writeBtCommand(UINFINITY_OPERATION_COMMAND.MANUAL_ROLLING_OFF);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            if (isSetTimer) {
                startSpotMassageTimer(SPOT_MASSAGE_TIME_OUT);
            }

        } else {
            stopSpotMassageTimer();
            if (getIsManualProgramActive()) {
                sLastestAreaCmdArray = null;
                setAreaMassageBtCmd(false);
            }

        }
    }

    /**
     * On: after 560 ms sends the current level's warm-air command, or LOW and level 2 when the
     * level is unset (-1) or maps to off, then saves that level. Off: after 560 ms sends OFF and,
     * during a program, saves level 3.
     */
    private void setBackWarmAirMode(boolean isBackWarmAirMode) {
        AppLog.e("setBackWarmAirMode: " + isBackWarmAirMode);
        setBackWarmAirButtonPressed(isBackWarmAirMode);

        if (isBackWarmAirMode) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {

                        Thread.sleep(280 * 2);

                        uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmdToBeSent = UINFINITY_OPERATION_COMMAND.BACK_WARM_AIR_LOW;
                        int levelToBeSaved = 2;
                        if (ManualMassageSettingsBackFirstPageLuxe.sCurrentManualBackWarmAirLevel > -1) {
                            cmdToBeSent = ManualMassageSettingsBackFirstPageLuxe.CMD_BACK_WARM_AIR_ARRAY[ManualMassageSettingsBackFirstPageLuxe.sCurrentManualBackWarmAirLevel];
                            levelToBeSaved = ManualMassageSettingsBackFirstPageLuxe.sCurrentManualBackWarmAirLevel;
                            if (cmdToBeSent == UINFINITY_OPERATION_COMMAND.BACK_WARM_AIR_OFF) {
                                cmdToBeSent = UINFINITY_OPERATION_COMMAND.BACK_WARM_AIR_LOW;
                                levelToBeSaved = 2;
                            }
                        }
                        writeBtCommand(cmdToBeSent);
                        AppSettings.setSettingsPrefWithIndex(MassageSettings.BACK_WARM_AIR.ordinal(), levelToBeSaved);
                        ManualMassageSettingsBackFirstPageLuxe.sCurrentManualBackWarmAirLevel = levelToBeSaved;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).start();
            mBackWarmAirBtn.setImageResource(R.drawable.manual_massage_back_warm_air_btn_on);
        } else {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(280 * 2);
                        writeBtCommand(UINFINITY_OPERATION_COMMAND.BACK_WARM_AIR_OFF);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }


            }).start();

            if (CommonActivity.getIsManualProgramActive()) {
                AppSettings.setSettingsPrefWithIndex(MassageSettings.BACK_WARM_AIR.ordinal(), 3);
                ManualMassageSettingsBackFirstPageLuxe.sCurrentManualBackWarmAirLevel = 3;
            }

            mBackWarmAirBtn.setImageResource(R.drawable.manual_massage_back_warm_air_btn_off);
        }
    }

    /**
     * Stops any running timer service first, so the timer starts from zero.
     */
    private void startSpotMassageTimer(int time) {
        stopSpotMassageTimer();
        startService(new Intent(this, ManualMassageTimerService.class));
    }

    private void stopSpotMassageTimer() {
        Intent intent = new Intent(this, ManualMassageTimerService.class);
        stopService(intent);
    }

    /**
     * Both dialogs reuse one message layout, changing only its text.
     */
    private void showNoFootDialog() {
        setupMessageDialog();
        ((TextView) findViewById(R.id.massage_program_info_dialog_program_message_text))
                .setText(R.string.manual_program_foot_rest);
    }

    private void showNoHeadDialog() {
        setupMessageDialog();
        ((TextView) findViewById(R.id.massage_program_info_dialog_program_message_text))
                .setText(R.string.manual_program_no_head);
    }

    /**
     * Shows the shared dialog in message mode with its download notice hidden.
     */
    private void setupMessageDialog() {
        findViewById(R.id.manual_massage_dialog_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.massage_program_info_dialog_download_notice_layout).setVisibility(
                View.GONE);
        findViewById(R.id.massage_program_info_dialog_message_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.massage_program_info_dialog_cancel_btn).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the dialog and clears any animation on its progress image.
     */
    private void hideDialog() {
        findViewById(R.id.manual_massage_dialog_layout).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.massage_program_info_dialog_progress_img)).setAnimation(null);
    }

    /**
     * The timer and the title share one spot; exactly one is visible.
     */
    private void showTimerLayout(boolean isShow) {
        mProgramTimerLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mProgramTitleLayout.setVisibility(isShow ? View.GONE : View.VISIBLE);
    }

    /**
     * The bar's thresholds depend on the timer setting. Example for 10 minutes: 9 left is above 8
     * and shows progress_5; 7 left is above 6 and shows progress_4; 0 shows progress_0. For any
     * other timer command every threshold is 0, so any positive minute shows progress_5.
     */
    private void setTimerMinute(int minutes) {
        if (mRemainTimeInMinute != minutes) {
            mRemainTimeInMinute = minutes;
            mTimerTextView.setText(minutes + " " + getString(R.string.massage_program_control_panel_min));

            final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND timerCmd = uInfinityProgramConstants
                    .getTimerCommand(this, -1);
            int minuteFullLevel = 0;
            int minuteLevel3 = 0;
            int minuteLevel2 = 0;
            int minuteLevel1 = 0;

            // Set timer interval
            if (timerCmd == uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.TMR_15MIN) {
                minuteFullLevel = 12;
                minuteLevel3 = 9;
                minuteLevel2 = 6;
                minuteLevel1 = 3;
            } else if (timerCmd == uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.TMR_10MIN) {
                minuteFullLevel = 8;
                minuteLevel3 = 6;
                minuteLevel2 = 4;
                minuteLevel1 = 2;
            } else if (timerCmd == uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.TMR_5MIN) {
                minuteFullLevel = 4;
                minuteLevel3 = 3;
                minuteLevel2 = 2;
                minuteLevel1 = 1;
            }
            int resId;
            if (mRemainTimeInMinute > minuteFullLevel) {
                resId = R.drawable.massage_program_timer_progress_5;
            } else if (mRemainTimeInMinute > minuteLevel3) {
                resId = R.drawable.massage_program_timer_progress_4;
            } else if (mRemainTimeInMinute > minuteLevel2) {
                resId = R.drawable.massage_program_timer_progress_3;
            } else if (mRemainTimeInMinute > minuteLevel1) {
                resId = R.drawable.massage_program_timer_progress_2;
            } else if (mRemainTimeInMinute > 0) {
                resId = R.drawable.massage_program_timer_progress_1;
            } else {
                resId = R.drawable.massage_program_timer_progress_0;
            }

            mTimerBar.setImageResource(resId);
        }
    }

    /**
     * Register and unregister must pair: onResume calls this with true and onPause with false.
     */
    private void setUpTimerBroadcastReceiver(boolean isSetUp) {

        if (isSetUp) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.quaritec.uInfinity.util.ACTION_TIMER_FINISH_UI_UPDATE");
            registerReceiver(mSpotMassageEndReceiver, intentFilter);
        } else {
            unregisterReceiver(mSpotMassageEndReceiver);
        }
    }

    /**
     * For request code 1, playlist setup is rerun when music is not set up or not playing and no
     * setup is in progress.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (!Musicplayer.isPlaylistSet() || !Musicplayer.isPlaying()) {
                if (!mIsMusicSetupTaskInProgress) {
                    mSetUpOsimMusicPlayListTask = new SetUpOsimMusicPlayListTask();
                    mSetUpOsimMusicPlayListTask.execute();
                }

            }
        }
    }

    /**
     * Open or close is decided from the layout's current visibility. The layout is made visible
     * before either animation; on close it is hidden when the slide ends, and on open the toggle
     * button hides after its slide.
     */
    private void toggleMusicPlayer() {
        final boolean isOpen = !(mMusicPlayerLayout.getVisibility() == View.VISIBLE);
        isEnableMusicPlayerOverlay(isOpen);

        Animation aniSlide = AnimationUtils
                .loadAnimation(this, isOpen ? R.anim.music_player_slide_right
                        : R.anim.music_player_slide_left);

        aniSlide.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isOpen) {
                    mMusicPlayerLayout.setVisibility(View.INVISIBLE);
                }

            }
        });

        Animation aniToggleSlide = AnimationUtils.loadAnimation(this, isOpen
                ? R.anim.music_player_toggle_slide_right : R.anim.music_player_toggle_slide_left);
        aniToggleSlide.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMusicPlayerToggleBtn.setVisibility(isOpen ? View.INVISIBLE : View.VISIBLE);
            }
        });

        mMusicPlayerLayout.setVisibility(View.VISIBLE);
        mMusicplayer.startAnimation(aniSlide);
        mMusicPlayerToggleBtn.startAnimation(aniToggleSlide);
    }

    /**
     * The out-of-focus overlays catch taps outside the player while it is open.
     */
    private void isEnableMusicPlayerOverlay(boolean isEnable) {
        final int visibility = isEnable ? View.VISIBLE : View.INVISIBLE;
        findViewById(R.id.manual_massage_selection_music_out_focus_overlay_1)
                .setVisibility(visibility);
        findViewById(R.id.manual_massage_selection_music_out_focus_overlay_2)
                .setVisibility(visibility);
    }

    private void showMusicPlaylistDialog() {
        setupMessageDialog();
        ((TextView) findViewById(R.id.massage_program_info_dialog_program_message_text))
                .setText(getString(R.string.massage_program_info_select_music_playlist));
    }

    /**
     * Resets the player's song title, position, numbering and times to an empty state.
     */
    private void clearMusicInfo() {
        mMusicplayer.setCurrentSongTitle(getString(R.string.music_player_no_music));
        mMusicplayer.setCurrentSongPosition(0);
        mMusicplayer.setSongNumber(0, 0);
        mMusicplayer.setSongRemainTime(0);
        mMusicplayer.setSongTotalTime(0);
    }

    /**
     * Prepares the playlist: the player is stopped and cleared on the UI thread, files are checked
     * in the background, and the result is applied back on the UI thread.
     */
    private class SetUpOsimMusicPlayListTask extends AsyncTask<Void, Void, Void> {

        private boolean mmIsObbExists;
        private boolean mmIsDefaultMusicExists;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Musicplayer.clearPlayList();
            mMusicplayer.stopGetSongInfo();
            Musicplayer.stop();
            mMusicplayer.setPlayPauseBtn(false);
            // Marks setup as running so startProgram and onActivityResult do not start a second
            // task.
            mIsMusicSetupTaskInProgress = true;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mIsMusicSetupTaskInProgress = false;
            // With music found, song info is loaded; playback starts after MUSIC_PLAY_DELAY only
            // if startProgram asked for it.
            if (mmIsObbExists || mmIsDefaultMusicExists) {
                Musicplayer.resetCurrentSongIndex();
                mMusicplayer.getCurrentSongInfo();
                if (mPlayMusicAfterSetup) {
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mPlayMusicAfterSetup = false;
                            Musicplayer.play(0);
                        }
                    }, MUSIC_PLAY_DELAY);
                }
            } else {
                // With no music found, the playlist is cleared and the playlist dialog shown,
                // unless a program is running or playback was requested.
                mMusicplayer.setIsOsimMusicBtnSelected(true);
                Musicplayer.setDownloadPlayList(null);
                clearMusicInfo();
                if (!CommonActivity.getIsAnyProgramActive() && !mPlayMusicAfterSetup) {
                    showMusicPlaylistDialog();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Music is available if the expansion file exists or the downloaded music entry with
            // the fixed id is present.
            mmIsObbExists = FileHelper.isFileExist(FileHelper
                    .getObbFilePath(ManualMassageSelectionActivityLuxe.this));
            mmIsDefaultMusicExists = MusicHelper.isMusicDownloaded(
                    ManualMassageSelectionActivityLuxe.this, "ca208f17-bc07-4907-9bd8-bb307a30bc0c");
            Musicplayer.setStartOsimDefaultMusic(0);
            // The list is built only when one of those sources exists; otherwise it stays empty.
            if (mmIsObbExists || mmIsDefaultMusicExists) {
                Musicplayer.setOsimMusicList(getApplicationContext(), 0);
            } else {
                Musicplayer.clearPlayList();
            }
            return null;
        }
    }
}
