/*
 * Lets the user choose the body areas of a manual massage on a drawn body, then starts or stops
 * the manual program by handing command sequences to writeBtCommand, many of them from short-lived
 * background threads whose sleeps space the commands apart. The selection is not held in this
 * class: it lives in static level fields of ManualMassageSettingsAirFirstPage,
 * ManualMassageSettingsBackFirstPage and ManualMassageSettingsFootPage, where level 2 reads as on
 * and the setters here write 3 for off, and each change is persisted through AppSettings. A tap
 * opens ManualMassageSettingsActivity for one part; a long tap toggles the part and, while the
 * manual program runs, sends its command at once. Status messages reaching
 * mBtMessageHandleListener switch the screen between the idle start view and the running
 * stop-and-timer view, and open shoulder detection. Spot mode, backed by a timer service, and a
 * music player whose playlist an AsyncTask builds complete the screen.
 */
package com.quaritec.uInfinity;

import static com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.BUTT_AREA_MASSAGE;
import static com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.LOWBACK_AREA_MASSAGE;
import static com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.LOWBACK_BUTT_AREA_MASSAGE;
import static com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.TMR_10MIN;
import static com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.TMR_15MIN;
import static com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.TMR_5MIN;
import static com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.UPPER_AREA_MASSAGE;
import static com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.UPPER_LOWER_AREA_MASSAGE;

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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaritec.uInfinity.ManualMassageSettingsActivity.SettingsBodyType;
import com.quaritec.uInfinity.listener.BtMessageHandleListener;
import com.quaritec.uInfinity.musicplayer.Musicplayer;
import com.quaritec.uInfinity.ui.ManualMassageSettingsAirFirstPage;
import com.quaritec.uInfinity.ui.ManualMassageSettingsAirSecondPage;
import com.quaritec.uInfinity.ui.ManualMassageSettingsBackFirstPage;
import com.quaritec.uInfinity.ui.ManualMassageSettingsBackSecondPage;
import com.quaritec.uInfinity.ui.ManualMassageSettingsFootPage;
import com.quaritec.uInfinity.ui.TopPanel.TopPanelListener;
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.AppSettings;
import com.quaritec.uInfinity.util.BitmapHelper;
import com.quaritec.uInfinity.util.FileHelper;
import com.quaritec.uInfinity.util.ManualMassageTimerService;
import com.quaritec.uInfinity.util.MusicHelper;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocol;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocol.uInfinityInfo;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants.ControlCmdType;

import java.util.Arrays;

public class ManualMassageSelectionActivity extends CommonActivity implements OnClickListener{
	/**
	 * Sixty times 1000; setSpotMode hands it to startSpotMassageTimer when spot mode is entered
	 * with a timer.
	 */
	private static final int SPOT_MASSAGE_TIME_OUT = 60 * 1000;
	private static final int ANIMATION_FADE_DURATION = 600;
	/**
	 * Delay in milliseconds given to Handler.postDelayed in onPostExecute before
	 * Musicplayer.play(0) starts the first song.
	 */
	private static final int MUSIC_PLAY_DELAY = 1500;
	/**
	 * Static, so the spot state outlives this activity instance. It is cleared by
	 * mSpotMassageEndReceiver, by startProgram, and by updateBodyImage or updateBodyCountAndBtn
	 * once neck, back and butt are all off. While it is true, setAreaMassageBtCmd sends no area
	 * commands and instead re-applies spot mode.
	 */
	private static boolean isInSpotMode = false;
    /**
     * Set to true by the first no-rolling start in setAreaMassageBtCmd, which forces the knead-off
     * and rolling-off pair to be sent at least once per process even when MANUAL_ROLLING is not
     * dirty.
     */
    public static boolean sIsProgramStartedOnce = false;
	/**
	 * Copy of the area command array sent last. setAreaMassageBtCmd compares the new array with it
	 * to skip resending an identical one; startProgram and leaving spot mode reset it to null so
	 * the next call is never judged the same.
	 */
	private static UINFINITY_OPERATION_COMMAND[] sLastestAreaCmdArray;

	private ImageView mSpotBtn;
	
	/**
	 * Overlay bitmaps are decoded on first use by the matching setter (the two base images in
	 * initView) and handed to freeBitmap in onDestroy.
	 */
	private Bitmap mBodyBase1Bitmap;
	private Bitmap mBodyBase2Bitmap;
	private Bitmap mBodyNeckBitmap;
	private Bitmap mBodyBackBitmap;
	private Bitmap mBodyButtBitmap;
	private Bitmap mBodyUpperArmsBitmap;
	private Bitmap mBodyLowerArmsBitmap;
	private Bitmap mBodyThighBitmap;
	private Bitmap mBodyLegsBitmap;
	
    /**
     * Overlays stacked on the body base: while no manual program runs they show the static bitmap,
     * while one runs they show a frame animation set by setAnimation.
     */
    private ImageView mBodyBase1ImageView;
	private ImageView mBodyBase2ImageView;
	private ImageView mBodyNeckImageView;
	private ImageView mBodyBackImageView;
	private ImageView mBodyButtImageView;
	private ImageView mBodyUpperArmsImageView;
	private ImageView mBodyLowerArmsImageView;
	private ImageView mBodyThighImageView;
	private ImageView mBodyLegsImageView;
	
	/**
	 * The start/stop toggle; its image, text and background are visible only while at least one
	 * body part is selected, and its image switches between start and stop icons.
	 */
	private ImageView mProgramToggleBtnImg;
	private TextView mProgramToggleBtnText;
	private ImageView mProgramToggleBtnBg;

	private ImageView mMusicPlayerToggleBtn;
	private View mMusicPlayerLayout;
	private Musicplayer mMusicplayer;
	
	/**
	 * showTimerLayout makes exactly one of the timer layout and the title layout visible.
	 */
	private LinearLayout mProgramTimerLayout;
	private LinearLayout mProgramTitleLayout;
	private TextView mTimerTextView;
	private ImageView mTimerBar;
	
	/**
	 * Registered for the timer-finish action in onResume and unregistered in onPause; on receipt
	 * it leaves spot mode in the UI only, without sending any command.
	 */
	private BroadcastReceiver mSpotMassageEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	isInSpotMode = false;
            setSpotButtonPressed(false);
        }
    };
	
	/**
	 * Makes the idle-view setup in handleInfoStatusMsg run once per switch from running to idle
	 * instead of on every status message.
	 */
	private boolean mIsShowingInActiveView = false;
	/**
	 * Stops handleInfoStatusMsg from opening ShoulderPositionDetectActivity again on each busy
	 * status; onResume clears it so the page can open once more after returning.
	 */
	private boolean mIsShowingShoulderPage = false;
	/**
	 * Set by startProgram; the first status message that reports the manual program as active
	 * consumes it and switches the screen to the running view.
	 */
	private boolean mPendingViewChange = false;
	/**
	 * Refreshed from each status message while the program runs; initFootCmd sends foot commands
	 * only while it is true.
	 */
	private boolean mIsLegAvailable = false;
	/**
	 * Shoulder position from the latest status, passed to the settings activity as
	 * EXTRA_CURRENT_SHOULDER_POS.
	 */
	private int mCurrentShoulderPosIndex;
	/**
	 * Each setter adds one when it turns its part on and never subtracts. updateBodyImage and
	 * updateBodyCountAndBtn zero it before counting, so the value is a true count right after one
	 * of those two runs. Zero hides the toggle and, while running, leads to BTN_STORAGE_AND_KEY.
	 */
	private int mSelectedBodyPartCount = 0;
	/**
	 * Last minute value shown; setTimerMinute redraws only when the new value differs, so a call
	 * with the starting 0 changes nothing on screen.
	 */
	private int mRemainTimeInMinute = 0;
	/**
	 * True from onPreExecute to onPostExecute of the playlist task; startProgram and
	 * onActivityResult start no second task while it is set.
	 */
	private boolean mIsMusicSetupTaskInProgress = false;
	/**
	 * Asks onPostExecute to start playback once the playlist is ready; only startProgram sets it,
	 * and the delayed play clears it.
	 */
	private boolean mPlayMusicAfterSetup = false;
	
	/**
	 * Long tap toggles a body part. For the arms, thighs and butt it picks the air command at the
	 * new level: while the manual program runs it sends that command at once and records it with
	 * setInitCmd; while idle it only records it with setChangedCmd, which initBtCmd checks with
	 * isCmdDirty at start. Then, while running, it may send the type and area commands or the
	 * rolling-off sequence, restarts the overlay animations and recounts the parts.
	 */
	View.OnLongClickListener mBodyPartOnLongClickListener = new OnLongClickListener() {
	
		@Override
		public boolean onLongClick(View v) {
			// isButt asks the thread below to resend the area commands with
			// setAreaMassageBtCmd(true); it is set for back, neck and butt while running. isLegs
			// marks the air-only parts (arms, thighs, legs), which keep the rolling-off sequence
			// from running.
			boolean isButt = false;
			boolean isLegs = false;
			// Read before the toggle, and captured by the thread below, so the type command
			// depends on the roller count as it was before this change.
			final int numOfRollerCount = ManualMassageSettingsBackFirstPage.getNumOfRollerOn();
			
			if (v.getId() == R.id.manual_massage_selection_btn_back) {
				// setBackOn forces the back on while neck and butt are both on, so in that state
				// this toggle cannot turn the back off.
				setBackOn(!isBackOn());
				
				if (getIsManualProgramActive()) {
					isButt = true;
				}
				
			} else if (v.getId() == R.id.manual_massage_selection_btn_butt) {
				// Passing true moves the seat air and butt rolling levels together to 2 or 3, so
				// the next line reads the seat command at the new level; swapping the two lines
				// would send the old level.
				setButtOn(!isButtOn(), true);
				isButt = getIsManualProgramActive();
				UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirFirstPage.CMD_SEAT_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualSeatLevel];
				if (getIsManualProgramActive()) {
					writeBtCommand(cmd);
					uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_SEAT, cmd);
				} else {
					uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_SEAT, cmd);
				}
			} else if (v.getId() == R.id.manual_massage_selection_btn_legs) {
				isLegs = true;
				// isUpdateCmd is true only while running, so only then does setLegsOn push the
				// foot commands through initFootCmd.
				setLegsOn(!isLegsOn(), getIsManualProgramActive());
			} else if (v.getId() == R.id.manual_massage_selection_btn_lower_arms_left) {
				// The left and right lower-arm buttons share one level, so either one toggles both
				// sides.
				setLowerArmsOn(!isLowerArmsOn());
				isLegs = true;
				UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirFirstPage.CMD_LOWER_ARMS_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualLowerArmsLevel];

				if (getIsManualProgramActive()) {
					writeBtCommand(cmd);
					uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_LOWER_ARMS, cmd);
				} else {
					uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_LOWER_ARMS, cmd);
				}
			} else if (v.getId() == R.id.manual_massage_selection_btn_lower_arms_right) {
				isLegs = true;
				setLowerArmsOn(!isLowerArmsOn());
				UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirFirstPage.CMD_LOWER_ARMS_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualLowerArmsLevel];
				if (getIsManualProgramActive()) {
					writeBtCommand(cmd);
					uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_LOWER_ARMS, cmd);
				} else {
					uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_LOWER_ARMS, cmd);
				}
			} else if (v.getId() == R.id.manual_massage_selection_btn_neck) {
				isLegs = false;
				setNeckOn(!isNeckOn());
				if (getIsManualProgramActive()) {
					isButt = true;
				}
			} else if (v.getId() == R.id.manual_massage_selection_btn_thigh) {
				isLegs = true;
				setThighOn(!isThighsOn());
				UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirFirstPage.CMD_THIGHS_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualThighsLevel];
				if (getIsManualProgramActive()) {
					writeBtCommand(cmd);
					uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_THIGHS, cmd);
				} else {
					uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_THIGHS, cmd);
				}
			} else if (v.getId() == R.id.manual_massage_selection_btn_upper_arms_left) {
				// The left and right upper-arm buttons share one level, so either one toggles both
				// sides.
				setUpperArmsOn(!isUpperArmsOn());
				isLegs = true;
				UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirFirstPage.CMD_UPPER_ARMS_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualUpperArmsLevel];
				if (getIsManualProgramActive()) {
					writeBtCommand(cmd);
					uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_UPPER_ARMS, cmd);
				} else {
					uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_UPPER_ARMS, cmd);
				}
			} else if (v.getId() == R.id.manual_massage_selection_btn_upper_arms_right) {
				setUpperArmsOn(!isUpperArmsOn());
				isLegs = true;
				UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirFirstPage.CMD_UPPER_ARMS_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualUpperArmsLevel];
				if (getIsManualProgramActive()) {
					writeBtCommand(cmd);
					uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_UPPER_ARMS, cmd);
				} else {
					uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_UPPER_ARMS, cmd);
				}
			}
			if (getIsManualProgramActive()) {
				// butt covered by seat air only, without butt rolling
				final boolean buttSeatCombo = ManualMassageSettingsBackFirstPage.sCurrentManualButtRollingLevel == 3
						&& ManualMassageSettingsAirFirstPage.sCurrentManualSeatLevel == 2;
				// && binds tighter than ||, so this reads (no rollers before the toggle and a
				// rolling area on) or isButt. Example: back toggled while 2 rollers were on gives
				// isButt true, so the thread skips the type command and, after 280 ms, resends the
				// area commands.
				if (numOfRollerCount == 0 
					&& (isNeckOn() || isBackOn() || (isButtOn() && !buttSeatCombo)) || isButt) {
					// Copied into a final local so the anonymous Runnable can capture it.
					final boolean needSendAreaMassageCmdFinal = isButt;
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								if (numOfRollerCount == 0) {
									// The type command at index 2 goes only when no roller was
									// counted before the toggle.
									writeBtCommand(ManualMassageSettingsBackFirstPage.getTypeBtCommand(2));
								}
								
								if (needSendAreaMassageCmdFinal) {
									// Puts 280 ms between the type command and the area commands.
									Thread.sleep(280L);
									setAreaMassageBtCmd(true);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
				
				// Runs when every rolling level is off after the toggle and the touched part is
				// neck, back or butt. Timed from the thread start, the three writes fall at 560,
				// 840 and 1120 ms, after the thread above has finished its writes at 0 and about
				// 280 ms.
				if (ManualMassageSettingsBackFirstPage.isAllRollingOff() && (!isLegs || !getIsManualProgramActive())) {
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								Thread.sleep(280L);
								Thread.sleep(280L);
								writeBtCommand(UINFINITY_OPERATION_COMMAND.MANUAL_ROLLING_OFF);
								Thread.sleep(280L);
								writeBtCommand(UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_TAP_OFF);
								Thread.sleep(280L);
								writeBtCommand(UINFINITY_OPERATION_COMMAND.ROLLER_STORAGE);
								// update massage settings
								UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsBackFirstPage.CMD_ROLLING_ARRAY[3];
								// Records index 3 of CMD_ROLLING_ARRAY as already sent, the index
								// setChangedCmdArray picks when no rolling area is selected.
								uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_ROLLING, cmd);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			}

			// Re-setting all seven overlays restarts every running animation from its first frame,
			// so the parts stay in step after one of them changes.
			if (getIsManualProgramActive()) {
				setAnimation(isNeckOn(), mBodyNeckImageView, R.anim.manual_massage_body_neck);
				setAnimation(isBackOn(), mBodyBackImageView, R.anim.manual_massage_body_back);
				setAnimation(isUpperArmsOn(), mBodyUpperArmsImageView, R.anim.manual_massage_body_upper_arms);
				setAnimation(isLowerArmsOn(), mBodyLowerArmsImageView, R.anim.manual_massage_body_lower_arms);
				setAnimation(isThighsOn(), mBodyThighImageView, R.anim.manual_massage_body_thigh);
				setAnimation(isButtOn(), mBodyButtImageView, R.anim.manual_massage_body_butt);
				setAnimation(isLegsOn(), mBodyLegsImageView, R.anim.manual_massage_body_legs);
			}
			// Recounts from the static levels, because the toggles above only added to the count.
			updateBodyCountAndBtn();
			return true;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The listener is set before initView and before any view is built, so status messages can
		// arrive as soon as the layout exists.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_massage_selection);
		setBtMessageHandleListener(mBtMessageHandleListener);
		initView();
		
		// The task is built here but runs only when no playlist is set or nothing plays;
		// mPlayMusicAfterSetup is still false, so this run never starts playback on its own.
		mSetUpOsimMusicPlayListTask = new SetUpOsimMusicPlayListTask();
        // Outside any program, leftover playback is stopped before the playlist is rebuilt.
        if (!getIsAnyProgramActive()) {
            Musicplayer.stop();
        }
		if(!Musicplayer.isPlaylistSet() || !Musicplayer.isPlaying()) {
        	mSetUpOsimMusicPlayListTask.execute();
        }
	}
	
	/**
	 * Wires the top panel callbacks, binds every view field, decodes the two base body bitmaps and
	 * attaches the shared long-tap listener to the nine body buttons.
	 */
	private void initView() {
		setTopPanelBannerChangedListener(new TopPanelListener() {
			
			@Override
			public void onBannerChange(boolean isBannerVisible) {
				// While the program banner is shown the shrinkable part of the screen is removed
				// from layout.
				findViewById(R.id.manual_massage_selection_shrinkable_view).setVisibility(isBannerVisible ? View.GONE : View.VISIBLE);
			}

			@Override
			public void onStopClicked() {
				// After a stop from the top panel, the toggle is re-enabled and the pause tint set
				// by togglePauseAction is cleared.
				findViewById(R.id.manual_massage_selection_toggle_btn).setEnabled(true);	
				findViewById(R.id.manual_massage_selection_toggle_btn).setBackgroundColor(Color.TRANSPARENT);
				findViewById(R.id.manual_massage_selection_toggle_btn_bottom).setBackgroundColor(Color.TRANSPARENT);
			}
			
			@Override
			public void onPauseClicked() {
				togglePauseAction();
			}

		});
        
		// On this screen the back and home buttons are always shown; onClick handles both.
		setTopPanelBackBtnVisible(true);
		setTopPanelHomeBtnVisible(true);
		mSpotBtn = (ImageView) findViewById(R.id.manual_massage_selection_spot_btn);
		mBodyBase1ImageView = (ImageView) findViewById(R.id.manual_massage_selection_body_base_1_img);
		mBodyBase2ImageView = (ImageView) findViewById(R.id.manual_massage_selection_body_base_2_img);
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
		
		mBodyBase1Bitmap = BitmapHelper.decodeFromRes(getApplicationContext(), R.drawable.manual_massage_body_base_1);
		mBodyBase1ImageView.setImageBitmap(mBodyBase1Bitmap);
		mBodyBase2Bitmap = BitmapHelper.decodeFromRes(getApplicationContext(), R.drawable.manual_massage_body_base_2);
		mBodyBase2ImageView.setImageBitmap(mBodyBase2Bitmap);
		
		// Both left and right arm buttons get the listener, and the listener maps each pair to one
		// shared level.
		findViewById(R.id.manual_massage_selection_btn_back).setOnLongClickListener(mBodyPartOnLongClickListener);
		findViewById(R.id.manual_massage_selection_btn_butt).setOnLongClickListener(mBodyPartOnLongClickListener);
		findViewById(R.id.manual_massage_selection_btn_legs).setOnLongClickListener(mBodyPartOnLongClickListener);
		findViewById(R.id.manual_massage_selection_btn_lower_arms_left).setOnLongClickListener(mBodyPartOnLongClickListener);
		findViewById(R.id.manual_massage_selection_btn_lower_arms_right).setOnLongClickListener(mBodyPartOnLongClickListener);
		findViewById(R.id.manual_massage_selection_btn_neck).setOnLongClickListener(mBodyPartOnLongClickListener);
		findViewById(R.id.manual_massage_selection_btn_thigh).setOnLongClickListener(mBodyPartOnLongClickListener);
		findViewById(R.id.manual_massage_selection_btn_upper_arms_left).setOnLongClickListener(mBodyPartOnLongClickListener);
		findViewById(R.id.manual_massage_selection_btn_upper_arms_right).setOnLongClickListener(mBodyPartOnLongClickListener);
	}
	
	/**
	 * Rebuilds the screen from the static levels, which the settings activity may have changed
	 * meanwhile, and re-enables the body buttons that startSettingsActivity disabled.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Cleared so a busy shoulder search can open the detection page again after returning
		// here.
		mIsShowingShoulderPage = false;
		setUpTimerBroadcastReceiver(true);
		setAllButtonEnable(true);
		showTimerLayout(getIsManualProgramActive());
		updateBodyImage();
		if (getIsManualProgramActive()) {
			setUpStopBtn();
			// Without force the area commands go only if they differ from sLastestAreaCmdArray, so
			// a return from settings with no area change sends nothing.
			setAreaMassageBtCmd(false);
			// Remaining minutes are the set time minus the passed time; for a 15-minute set with 4
			// minutes passed, the timer shows 11.
			setTimerMinute(getSetTimeFromOrdinal(getLatestuInfinityInfo().getTimeSet().ordinal()) - getLatestuInfinityInfo().getPassedTime());
		} else {
			setUpStartBtn();
			syncFootCmd();
		}
		
		// Must stay paired with the unregister in onPause; a second register without it would
		// leave a duplicate receiver.
		registerReceiver(mMusicplayer.getBroadcastReceiver(), mMusicplayer.getIntentFilter());
			if (Musicplayer.isPlaylistSet()) {
				AppLog.e("on resume get info");
				// With a playlist the song index is reset and the song info fetched again; without
				// one the info polling stops and the display shows no music.
				Musicplayer.resetCurrentSongIndex();
				mMusicplayer.getCurrentSongInfo();
			} else {
				AppLog.e("on resume clear music info");
				mMusicplayer.stopGetSongInfo();
				clearMusicInfo();
			}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters both receivers that onResume registered, in the same pairing.
		setUpTimerBroadcastReceiver(false);
		unregisterReceiver(mMusicplayer.getBroadcastReceiver());
		mMusicplayer.stopGetSongInfo();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each of the nine bitmaps is passed to freeBitmap, including overlays that were never
		// decoded and are still null.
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
	 * Handles taps by view id: top panel navigation, the spot button, the seven body areas, the
	 * start/stop toggle, the music player controls and the dialog cancel button.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.top_panel_back_btn) {
			finish();
		} else if (v.getId() == R.id.top_panel_home_btn) {
			backToHomeScreen();
		} else if (v.getId() == R.id.manual_massage_selection_spot_btn) {
			// Spot mode can be toggled only while the manual program runs, and entering it starts
			// the spot timer.
			if (getIsManualProgramActive()) {
				setSpotMode(!isInSpotMode, true);
			}
		} else if (v.getId() == R.id.manual_massage_selection_btn_neck) {
			// While idle, a part whose overlay is not visible is turned on and a visible one is
			// turned off; while running nothing is toggled. Either way the settings page for the
			// part opens.
			if (!getIsManualProgramActive()) {
				boolean isNeckOn = mBodyNeckImageView.getVisibility() != View.VISIBLE;
				if (isNeckOn || !getIsManualProgramActive()) {
					setNeckOn(isNeckOn);
				}
			}
			// setup massage settings
			startSettingsActivity(SettingsBodyType.NECK);
		} else if (v.getId() == R.id.manual_massage_selection_btn_back) {
			if (!getIsManualProgramActive()) {
				boolean isBackOn = mBodyBackImageView.getVisibility() != View.VISIBLE;
				if (isBackOn || !getIsManualProgramActive()) {
					setBackOn(isBackOn);
				}
			}
			// setup massage settings
			startSettingsActivity(SettingsBodyType.BACK);
		} else if (v.getId() == R.id.manual_massage_selection_btn_upper_arms_left || v.getId() == R.id.manual_massage_selection_btn_upper_arms_right) {
			if (!getIsManualProgramActive()) {
				boolean isUpperArmsOn = mBodyUpperArmsImageView.getVisibility() != View.VISIBLE;
				if (isUpperArmsOn || !getIsManualProgramActive()) {
					setUpperArmsOn(isUpperArmsOn);
				}
			}
			
			// setup massage settings
			startSettingsActivity(SettingsBodyType.UPPER_ARMS);
		} else if (v.getId() == R.id.manual_massage_selection_btn_lower_arms_left || v.getId() == R.id.manual_massage_selection_btn_lower_arms_right) {
			if (!getIsManualProgramActive()) {
				boolean isLowerArmsOn = mBodyLowerArmsImageView.getVisibility() != View.VISIBLE;
				if (isLowerArmsOn || !getIsManualProgramActive()) {
					setLowerArmsOn(isLowerArmsOn);
				}
			}
			
			// setup massage settings
			startSettingsActivity(SettingsBodyType.LOWER_ARMS);
		} else if (v.getId() == R.id.manual_massage_selection_btn_butt) {
			if (!getIsManualProgramActive()) {
				boolean isButtOn = mBodyButtImageView.getVisibility() != View.VISIBLE;
				if (isButtOn || !getIsManualProgramActive()) {
					setButtOn(isButtOn, true);
				}
			}
			
			// setup massage settings
			startSettingsActivity(SettingsBodyType.BUTT);
		} else if (v.getId() == R.id.manual_massage_selection_btn_thigh) {
			if (!getIsManualProgramActive()) {
				boolean isThighOn = mBodyThighImageView.getVisibility() != View.VISIBLE;
				if (isThighOn || !getIsManualProgramActive()) {
					setThighOn(isThighOn);
				}
			}
			
			// setup massage settings
			startSettingsActivity(SettingsBodyType.THIGH);
		} else if (v.getId() == R.id.manual_massage_selection_btn_legs) {
			if (!getIsManualProgramActive()) {
				boolean isLegsOn = mBodyLegsImageView.getVisibility() != View.VISIBLE;
				if (isLegsOn || !getIsManualProgramActive()) {
					setLegsOn(isLegsOn, true);
				}
			}

			// The legs settings page opens only if the latest status reports the foot unit ready;
			// otherwise the foot-rest message is shown.
			boolean isLegAvailable = (getLatestuInfinityInfo() != null && getIsFootReady(getLatestuInfinityInfo()));
			if (isLegAvailable) {
				startSettingsActivity(SettingsBodyType.LEGS);
			} else {
				showNoFootDialog();
			}
		} else if (v.getId() == R.id.manual_massage_selection_toggle_btn) {
			// Taps on the toggle are ignored while the motor lift runs.
			if (getIsMotorLiftRun()) {
				return;
			}
			
			if (mProgramToggleBtnImg.getVisibility() == View.VISIBLE) {
				// The button stays disabled until setUpStopBtn, setUpStartBtn, onStopClicked or a
				// start refused by startProgram enables it, so a second tap cannot send a second
				// start or stop.
				findViewById(R.id.manual_massage_selection_toggle_btn).setEnabled(false);
				// Stopping from a paused state first clears the pause layout and the pause tint,
				// then tells CommonActivity not to send a stop command at the end before calling
				// stopProgram.
				if (getIsManualProgramActive()) {
					// stop
					if (getIsProgramPaused()) {
						cancelPauseLayout();
						togglePauseAction();
					}
					
					setIsSendStopCmdWhenEnd(false);
					stopProgram();
				} else {
					// start
					findViewById(R.id.manual_massage_selection_toggle_btn_layout).setEnabled(false);
					cancelPauseLayout();
			            startProgram();
				}
			}
		}  else if (v.getId() == R.id.manual_massage_selection_music_player_toggle_btn) {
			// The toggle button, the two out-of-focus overlays and the close button all go through
			// toggleMusicPlayer; the overlays act only while the player is open.
			toggleMusicPlayer();
		} else if (v.getId() == R.id.manual_massage_selection_music_out_focus_overlay_1
				|| v.getId() == R.id.manual_massage_selection_music_out_focus_overlay_2) {
			if (mMusicPlayerLayout.getVisibility() == View.VISIBLE) {
				toggleMusicPlayer();
			}
		} else if (v.getId() == R.id.massage_program_info_dialog_cancel_btn) {
			hideDialog();
		} else if (v.getId() == R.id.music_player_close_btn) {
			toggleMusicPlayer(); 
		}
	}
	
	/**
	 * Rebuilds the overlays and the count from the static levels, with the count zeroed first.
	 * Butt and legs pass false, so the seat, butt rolling and foot levels are not rewritten and no
	 * foot commands are sent. Then it sets up the spot button and the toggle visibility and, when
	 * nothing is selected while running, sends BTN_STORAGE_AND_KEY.
	 */
	private void updateBodyImage() {
		mSelectedBodyPartCount = 0;
		setNeckOn(isNeckOn());
		setBackOn(isBackOn());
		setUpperArmsOn(isUpperArmsOn());
		setLowerArmsOn(isLowerArmsOn());
		setThighOn(isThighsOn());
		setButtOn(isButtOn(), false);
		setLegsOn(isLegsOn(), false);
		
		// The spot button is shown only when a rolling area (neck, back or butt) is on.
		boolean isSpotBtnShow = isNeckOn() || isBackOn() || isButtOn();
		setSpotButtonVisible(isSpotBtnShow);
		if (isSpotBtnShow) {
			// While running, pressed follows isInSpotMode; while idle pressed is always passed,
			// which setSpotButtonPressed draws with the off-unpress image.
			setSpotButtonPressed(getIsManualProgramActive() ? isInSpotMode : true);
			// Runs after setSpotButtonPressed because that call re-enables the button; when not in
			// spot mode and the type level is 3, the button is disabled with the off-unpress
			// image.
			if (!isInSpotMode && ManualMassageSettingsBackFirstPage.sCurrentManualTypeLevel == 3) {
				mSpotBtn.setEnabled(false);
				mSpotBtn.setImageResource(R.drawable.manual_massage_spot_btn_off_unpress);
			}
		} else {
			// With no rolling area left, an active spot mode ends and its timer service is
			// stopped.
			if (isInSpotMode) {
				isInSpotMode = false;
				setSpotButtonPressed(false);
				stopSpotMassageTimer();
			}
		}
		
		// The toggle's image, text and background all follow whether any part is selected, and the
		// glow runs only while it is shown.
		boolean isBtnEnable = mSelectedBodyPartCount > 0;
		mProgramToggleBtnImg.setVisibility(isBtnEnable ? View.VISIBLE : View.INVISIBLE);
		mProgramToggleBtnText.setVisibility(isBtnEnable ? View.VISIBLE : View.INVISIBLE);
		mProgramToggleBtnBg.setVisibility(isBtnEnable ? View.VISIBLE : View.INVISIBLE);
		setImageGlowAnimation(isBtnEnable, (ImageView)findViewById(R.id.manual_massage_selection_toggle_btn_bg));
		
		// When the last part goes off during a run, the thread waits five times 280 ms, 1400 ms in
		// total, and then sends BTN_STORAGE_AND_KEY.
		if (mSelectedBodyPartCount == 0 && getIsManualProgramActive()) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						Thread.sleep(280L);
						Thread.sleep(280L);
						Thread.sleep(280L);
						Thread.sleep(280L);
						Thread.sleep(280L);
						writeBtCommand(UINFINITY_OPERATION_COMMAND.BTN_STORAGE_AND_KEY);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	/**
	 * Counts the selected parts straight from the static levels without touching overlays or
	 * levels. Example: neck and thighs on give 2, so the toggle shows and, since the neck is a
	 * rolling area, the spot button shows too. The spot and toggle logic then matches
	 * updateBodyImage, minus the type-level check.
	 */
	private void updateBodyCountAndBtn() {
		mSelectedBodyPartCount = 0;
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

		boolean isSpotBtnShow = isNeckOn() || isBackOn() || isButtOn();
		setSpotButtonVisible(isSpotBtnShow);
		if (isSpotBtnShow) {
			setSpotButtonPressed(getIsManualProgramActive() ? isInSpotMode : true);
		} else {
			if (isInSpotMode) {
				isInSpotMode = false;
				setSpotButtonPressed(false);
				stopSpotMassageTimer();
			}
		}
		
		boolean isBtnEnable = mSelectedBodyPartCount > 0;
		mProgramToggleBtnImg.setVisibility(isBtnEnable ? View.VISIBLE : View.INVISIBLE);
		mProgramToggleBtnText.setVisibility(isBtnEnable ? View.VISIBLE : View.INVISIBLE);
		mProgramToggleBtnBg.setVisibility(isBtnEnable ? View.VISIBLE : View.INVISIBLE);
		setImageGlowAnimation(isBtnEnable, (ImageView)findViewById(R.id.manual_massage_selection_toggle_btn_bg));
		
		if (mSelectedBodyPartCount == 0 && getIsManualProgramActive()) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						Thread.sleep(280L);
						Thread.sleep(280L);
						Thread.sleep(280L);
						Thread.sleep(280L);
						Thread.sleep(280L);
						writeBtCommand(UINFINITY_OPERATION_COMMAND.BTN_STORAGE_AND_KEY);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	/**
	 * Adds one to the count when turning on, shows the bitmap (idle) or the animation (running),
	 * and writes neck rolling level 2 or 3 to the static field and to AppSettings.
	 */
	private void setNeckOn(boolean isNeckOn) {
		if (isNeckOn) {
			mSelectedBodyPartCount++;
		}
		if (!getIsManualProgramActive()) {
			if (mBodyNeckBitmap == null) {
				mBodyNeckBitmap = BitmapHelper.decodeFromRes(getApplicationContext(), R.drawable.manual_massage_body_neck);
			}
			mBodyNeckImageView.setImageBitmap(isNeckOn ? mBodyNeckBitmap : null);
		} else {
			setAnimation(isNeckOn, mBodyNeckImageView, R.anim.manual_massage_body_neck);
		}
		// Runs after setAnimation, so an off overlay ends GONE rather than INVISIBLE; onClick
		// reads this visibility to decide whether a tap turns the part on or off.
		mBodyNeckImageView.setVisibility(isNeckOn ? View.VISIBLE : View.GONE);
		ManualMassageSettingsBackFirstPage.sCurrentManualNeckRollingLevel = isNeckOn ? 2 : 3;
		AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_NECK_ROLLING.ordinal(), ManualMassageSettingsBackFirstPage.sCurrentManualNeckRollingLevel);
		
		// Neck plus butt pulls the back on as well; setBackOn holds the same rule from its side.
		if (isButtOn() && isNeckOn) {
			setBackOn(true);
		}
	}
	
	/**
	 * Whenever neck and butt are both on, the argument is overridden to true, so the back stays on
	 * in that state. The rest mirrors setNeckOn for the back rolling level.
	 */
	private void setBackOn(boolean isBackOn) {
		
		if (isNeckOn() && isButtOn()) {
			isBackOn = true;
		}
		if (isBackOn) {
			mSelectedBodyPartCount++;
		}
		if (!getIsManualProgramActive()) {
			if (mBodyBackBitmap == null) {
				mBodyBackBitmap = BitmapHelper.decodeFromRes(getApplicationContext(), R.drawable.manual_massage_body_back);
			}
			mBodyBackImageView.setImageBitmap(isBackOn ? mBodyBackBitmap : null);
		} else {
			setAnimation(isBackOn, mBodyBackImageView, R.anim.manual_massage_body_back);
		}
		mBodyBackImageView.setVisibility(isBackOn ? View.VISIBLE : View.GONE);
		ManualMassageSettingsBackFirstPage.sCurrentManualBackRollingLevel = isBackOn ? 2 : 3;
		AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_BACK_ROLLING.ordinal(), ManualMassageSettingsBackFirstPage.sCurrentManualBackRollingLevel);
	}
	
	/**
	 * Same pattern as setNeckOn for the upper-arm air level. While idle it also records the
	 * matching command as changed, so initBtCmd sends it on start; while running, sending is left
	 * to the long-tap listener.
	 */
	private void setUpperArmsOn(boolean isUpperArmsOn) {
		if (isUpperArmsOn) {
			mSelectedBodyPartCount++;
		}	
		if (!getIsManualProgramActive()) {
			if (mBodyUpperArmsBitmap == null) {
				mBodyUpperArmsBitmap = BitmapHelper.decodeFromRes(getApplicationContext(), R.drawable.manual_massage_body_upper_arms);
			}
			mBodyUpperArmsImageView.setImageBitmap(isUpperArmsOn ? mBodyUpperArmsBitmap : null);
		} else {
			setAnimation(isUpperArmsOn, mBodyUpperArmsImageView, R.anim.manual_massage_body_upper_arms);
		}
		mBodyUpperArmsImageView.setVisibility(isUpperArmsOn ? View.VISIBLE : View.GONE);
		
		ManualMassageSettingsAirFirstPage.sCurrentManualUpperArmsLevel = isUpperArmsOn ? 2 : 3;
		
		AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_UPPER_ARM.ordinal(), ManualMassageSettingsAirFirstPage.sCurrentManualUpperArmsLevel);
		if (!getIsManualProgramActive()) {
			uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_UPPER_ARMS, ManualMassageSettingsAirFirstPage.CMD_UPPER_ARMS_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualUpperArmsLevel]);
		}
	}
	
	/**
	 * Same pattern as setUpperArmsOn, for the lower-arm air level and MANUAL_LOWER_ARMS.
	 */
	private void setLowerArmsOn(boolean isLowerArmsOn) {
		if (isLowerArmsOn) {
			mSelectedBodyPartCount++;
		}
		if (!getIsManualProgramActive()) {
			if (mBodyLowerArmsBitmap == null) {
				mBodyLowerArmsBitmap = BitmapHelper.decodeFromRes(getApplicationContext(), R.drawable.manual_massage_body_lower_arms);
			}		
			mBodyLowerArmsImageView.setImageBitmap(isLowerArmsOn ? mBodyLowerArmsBitmap : null);
		} else {
			setAnimation(isLowerArmsOn, mBodyLowerArmsImageView, R.anim.manual_massage_body_lower_arms);
		}
		mBodyLowerArmsImageView.setVisibility(isLowerArmsOn ? View.VISIBLE : View.GONE);
		ManualMassageSettingsAirFirstPage.sCurrentManualLowerArmsLevel = isLowerArmsOn ? 2 : 3;
		AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_LOWER_ARM.ordinal(), ManualMassageSettingsAirFirstPage.sCurrentManualLowerArmsLevel);
		if (!getIsManualProgramActive()) {
			uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_LOWER_ARMS, ManualMassageSettingsAirFirstPage.CMD_LOWER_ARMS_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualLowerArmsLevel]);
		}
	}
	
	/**
	 * isButtOn() is true when either the seat air or the butt rolling level is 2. With
	 * isUpdateSeatRollingLevel true both levels move together to 2 or 3; with false they are left
	 * as they are, as updateBodyImage needs when it only redraws from them.
	 */
	private void setButtOn(boolean isButtOn, boolean isUpdateSeatRollingLevel) {
		if (isButtOn) {
			mSelectedBodyPartCount++;
		}
		if (!getIsManualProgramActive()) {
			if (mBodyButtBitmap == null) {
				mBodyButtBitmap = BitmapHelper.decodeFromRes(getApplicationContext(), R.drawable.manual_massage_body_butt);
			}
			mBodyButtImageView.setImageBitmap(isButtOn ? mBodyButtBitmap : null);
		} else {
			setAnimation(isButtOn, mBodyButtImageView, R.anim.manual_massage_body_butt);
		}
		mBodyButtImageView.setVisibility(isButtOn ? View.VISIBLE : View.GONE);
	
		if (isUpdateSeatRollingLevel) {
			ManualMassageSettingsAirFirstPage.sCurrentManualSeatLevel = isButtOn ? 2 : 3;
			ManualMassageSettingsBackFirstPage.sCurrentManualButtRollingLevel = !isButtOn ? 3 : 2;
			AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_SEAT.ordinal(), ManualMassageSettingsAirFirstPage.sCurrentManualSeatLevel);
			AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_BUTT_ROLLING.ordinal(), ManualMassageSettingsBackFirstPage.sCurrentManualButtRollingLevel);
		}
		
		if (!getIsManualProgramActive()) {
			// The seat command is recorded as changed on every idle call, even when the flag left
			// the seat level unchanged.
			uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_SEAT, ManualMassageSettingsAirFirstPage.CMD_SEAT_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualSeatLevel]);
		}

		// Butt plus neck pulls the back on, matching setNeckOn.
		if (isNeckOn() && isButtOn) {
			setBackOn(true);
		}
	}
	
	/**
	 * Same pattern as setUpperArmsOn, for the thigh air level and MANUAL_THIGHS.
	 */
	private void setThighOn(boolean isThighOn) {
		if (isThighOn) {
			mSelectedBodyPartCount++;
		}
		if (!getIsManualProgramActive()) {
			if (mBodyThighBitmap == null) {
				mBodyThighBitmap = BitmapHelper.decodeFromRes(getApplicationContext(), R.drawable.manual_massage_body_thigh);
			}
			mBodyThighImageView.setImageBitmap(isThighOn ? mBodyThighBitmap : null);		
		} else {
			setAnimation(isThighOn, mBodyThighImageView, R.anim.manual_massage_body_thigh);
		}
		mBodyThighImageView.setVisibility(isThighOn ? View.VISIBLE : View.GONE);
		ManualMassageSettingsAirFirstPage.sCurrentManualThighsLevel = isThighOn ? 2 : 3;
		AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_THIGH.ordinal(), ManualMassageSettingsAirFirstPage.sCurrentManualThighsLevel);
		if (!getIsManualProgramActive()) {
			uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_THIGHS, ManualMassageSettingsAirFirstPage.CMD_THIGHS_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualThighsLevel]);
		}
	}
	
	/**
	 * Turning legs on needs a ready foot unit in the latest status. Without one it shows the
	 * foot-rest dialog, unless the legs are already on while idle, in which case it only redraws
	 * the overlay; either way it returns without counting or changing levels. Otherwise it updates
	 * the overlay and the three foot levels, records their commands as changed and, if
	 * isUpdateCmd, sends them through initFootCmd.
	 */
	private void setLegsOn(boolean isLegsOn, boolean isUpdateCmd) {
		AppLog.e("set legon: " + isLegsOn + " isUpdateCmd: " + isUpdateCmd);
		boolean isLegAvailable = (getLatestuInfinityInfo() != null && getIsFootReady(getLatestuInfinityInfo()));
		if (isLegsOn && !isLegAvailable) {
			// isLegsOn() here reads the stored foot levels, not the argument.
			if (!isLegsOn() || getIsManualProgramActive()) {
				showNoFootDialog();
			} else {
				if (mBodyLegsBitmap == null) {
					mBodyLegsBitmap = BitmapHelper.decodeFromRes(getApplicationContext(), R.drawable.manual_massage_body_legs);
				}
				mBodyLegsImageView.setImageBitmap(isLegsOn() ? mBodyLegsBitmap : null);		
			}
			return;
		} 
		if (isLegsOn) {
			mSelectedBodyPartCount++;
		}
		if (!getIsManualProgramActive()) {
			if (mBodyLegsBitmap == null) {
				mBodyLegsBitmap = BitmapHelper.decodeFromRes(getApplicationContext(), R.drawable.manual_massage_body_legs);
			}
			mBodyLegsImageView.setImageBitmap(isLegsOn ? mBodyLegsBitmap : null);		
		} else {
			setAnimation(isLegsOn, mBodyLegsImageView, R.anim.manual_massage_body_legs);
		}
		mBodyLegsImageView.setVisibility(isLegsOn ? View.VISIBLE : View.GONE);
		
		ManualMassageSettingsFootPage.sIsLegsOn = isLegsOn;
		// Turning on from the all-3 state leaves warm air at 3 and puts calf glide and vibration
		// at 0, which makes isLegsOn() true. Example: 3,3,3 becomes calf 0, vibration 0, warm air
		// 3.
		if (isLegsOn && ManualMassageSettingsFootPage.sCurrentManualCalfGlideLevel == 3
				&& ManualMassageSettingsFootPage.sCurrentManualVibrationLevel == 3
				&& ManualMassageSettingsFootPage.sCurrentManualWarmAirLevel == 3) {
			ManualMassageSettingsFootPage.sCurrentManualCalfGlideLevel = 3;
			ManualMassageSettingsFootPage.sCurrentManualCalfGlideLevel = 0;
			ManualMassageSettingsFootPage.sCurrentManualVibrationLevel = 0;
		} else if (!isLegsOn) {
			ManualMassageSettingsFootPage.sCurrentManualCalfGlideLevel = 3;
			ManualMassageSettingsFootPage.sCurrentManualVibrationLevel = 3;
			ManualMassageSettingsFootPage.sCurrentManualWarmAirLevel = 3;
			AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.FOOT_WARM_AIR.ordinal(), ManualMassageSettingsFootPage.sCurrentManualWarmAirLevel);
		}
		AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.FOOT_CALF_GLIDE.ordinal(), ManualMassageSettingsFootPage.sCurrentManualCalfGlideLevel);
		AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.FOOT_VIBRATION.ordinal(), ManualMassageSettingsFootPage.sCurrentManualVibrationLevel);
		// Both branches record the same three changed commands, so the foot commands are marked
		// whether or not the program runs.
		if (!getIsManualProgramActive()) {
				uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_WARM_AIR, ManualMassageSettingsFootPage.CMD_WARM_AIR_ARRAY[ManualMassageSettingsFootPage.sCurrentManualWarmAirLevel]);
				uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_CALF_GLIDE, ManualMassageSettingsFootPage.CMD_CALF_GLIDE_ARRAY[ManualMassageSettingsFootPage.sCurrentManualCalfGlideLevel]);
				uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_VIBRATION, ManualMassageSettingsFootPage.CMD_VIBRATION_ARRAY[ManualMassageSettingsFootPage.sCurrentManualVibrationLevel]);
		} else {
			uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_WARM_AIR, ManualMassageSettingsFootPage.CMD_WARM_AIR_ARRAY[ManualMassageSettingsFootPage.sCurrentManualWarmAirLevel]);
			uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_CALF_GLIDE, ManualMassageSettingsFootPage.CMD_CALF_GLIDE_ARRAY[ManualMassageSettingsFootPage.sCurrentManualCalfGlideLevel]);
			uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_VIBRATION, ManualMassageSettingsFootPage.CMD_VIBRATION_ARRAY[ManualMassageSettingsFootPage.sCurrentManualVibrationLevel]);			
		}
		// initFootCmd sends them only while mIsLegAvailable is true.
		if (isUpdateCmd) {
			initFootCmd();
		}
	}

	/**
	 * On: the resource must be an animation list, because the drawable is cast to
	 * AnimationDrawable and any other type throws ClassCastException. stop() before start()
	 * restarts it from the first frame. Off: clears the image and makes the view INVISIBLE.
	 */
	private void setAnimation(boolean isOn, ImageView imageView, int animResId) {
		if (isOn) {
			imageView.setImageResource(animResId);
			AnimationDrawable anim = (AnimationDrawable) imageView.getDrawable();
			anim.stop();
			anim.start();			
			imageView.setVisibility(View.VISIBLE);
		} else {
			imageView.setImageBitmap(null);
			imageView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * The nine body buttons, both arm pairs included, are switched together.
	 */
	private void setAllButtonEnable(boolean enable) {
		findViewById(R.id.manual_massage_selection_btn_neck).setEnabled(enable);
		findViewById(R.id.manual_massage_selection_btn_back).setEnabled(enable);
		findViewById(R.id.manual_massage_selection_btn_upper_arms_left).setEnabled(enable);
		findViewById(R.id.manual_massage_selection_btn_upper_arms_right).setEnabled(enable);
		findViewById(R.id.manual_massage_selection_btn_lower_arms_left).setEnabled(enable);
		findViewById(R.id.manual_massage_selection_btn_lower_arms_right).setEnabled(enable);
		findViewById(R.id.manual_massage_selection_btn_butt).setEnabled(enable);
		findViewById(R.id.manual_massage_selection_btn_thigh).setEnabled(enable);
		findViewById(R.id.manual_massage_selection_btn_legs).setEnabled(enable);
	}
	
	/**
	 * Disables the body buttons so another tap cannot open a second settings page before onResume
	 * re-enables them. The extras give preset mode (true when no manual program runs), the body
	 * type by enum name and the current shoulder position.
	 */
	private void startSettingsActivity(SettingsBodyType settingsType) {
		setAllButtonEnable(false);
		
		Intent settingsIntent = new Intent(ManualMassageSelectionActivity.this, ManualMassageSettingsActivity.class);
		settingsIntent.putExtra("EXTRA_IS_PRESET_MODE", !getIsManualProgramActive());
		settingsIntent.putExtra("EXTRA_SETTINGS_BODY_TYPE", settingsType.name());
		settingsIntent.putExtra("EXTRA_CURRENT_SHOULDER_POS", mCurrentShoulderPosIndex);
		
		startActivity(settingsIntent);
	}

	/**
	 * While idle the toggle is enabled only when not paused; the toggle and its bottom part get
	 * the pause colour while paused and turn transparent otherwise.
	 */
	private void togglePauseAction() {
		if (!getIsManualProgramActive()) {
			findViewById(R.id.manual_massage_selection_toggle_btn).setEnabled(!getIsProgramPaused());
		}
		findViewById(R.id.manual_massage_selection_toggle_btn).setBackgroundColor(getIsProgramPaused() ? getResources().getColor(R.color.program_pause_bg) : Color.TRANSPARENT);
		findViewById(R.id.manual_massage_selection_toggle_btn_bottom).setBackgroundColor(getIsProgramPaused() ? getResources().getColor(R.color.program_pause_bg) : Color.TRANSPARENT);
	}
	
	/**
	 * Refuses a start when the legs are the only part and the foot unit is not ready; that check
	 * needs a status, so with no status the start goes on. Otherwise it clears the area cache,
	 * starts the playlist task with playback after setup unless one runs, stops any running
	 * program, stops the spot timer, marks the pending view change, hides the banner and sends the
	 * setup commands.
	 */
	private void startProgram() {
		isInSpotMode = false;
		if (getLatestuInfinityInfo() != null && mSelectedBodyPartCount == 1 && isLegsOn() && !getIsFootReady(getLatestuInfinityInfo())) {
			// Re-enables the toggle that onClick disabled, since no status message will follow to
			// do it.
			findViewById(R.id.manual_massage_selection_toggle_btn).setEnabled(true);
			return;
		}
		
		// Forgetting the last area commands keeps setAreaMassageBtCmd from skipping them as
		// unchanged during this start.
		sLastestAreaCmdArray = null;
		if (!mIsMusicSetupTaskInProgress) {
			mPlayMusicAfterSetup = true;
        	mSetUpOsimMusicPlayListTask = new SetUpOsimMusicPlayListTask();
        	mSetUpOsimMusicPlayListTask.execute();
        }
		
		if (getIsAnyProgramActive()) {
			stopProgram();
		}
	
		stopSpotMassageTimer();
		// handleInfoStatusMsg finishes the switch to the running view once the device reports the
		// manual program active.
		mPendingViewChange = true;
		setTopPanelProgramBannerVisible(false, 0, true, false);
		initBtCmd();
	}

	/**
	 * Re-enables the toggle and turns it into a stop button, hiding the top panel stop button so
	 * only one stop control shows.
	 */
	private void setUpStopBtn() {
		findViewById(R.id.manual_massage_selection_toggle_btn).setEnabled(true);
		setTopPanelStopBtnVisible(false);
		mProgramToggleBtnImg.setImageResource(R.drawable.program_stop_btn);
		mProgramToggleBtnText.setText(R.string.massage_program_info_stop);
	}

	/**
	 * Re-enables the toggle and turns it into a start button.
	 */
	private void setUpStartBtn() {
		findViewById(R.id.manual_massage_selection_toggle_btn).setEnabled(true);
		mProgramToggleBtnImg.setImageResource(R.drawable.program_start_btn);
		mProgramToggleBtnText.setText(R.string.massage_program_info_start);
	}

	/**
	 * On a background thread, marks every setting as changed, then sends each dirty command in a
	 * fixed order (rolling speed, width, strengths, arm, thigh and seat air, foot) 320 ms apart,
	 * recording each with setInitCmd. Next come the type command when a rolling area is on, the
	 * area commands, forced, and the timer command if it differs from the last one. MANUAL_ROLLING
	 * is marked here but not sent; setAreaMassageBtCmd records its init command.
	 */
	private void initBtCmd() {
        AppLog.e("init bt cmd");
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					setChangedCmdArray();
					
					// set rolling parameter
					if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_ROLLING_SPEED)) {
						UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsBackFirstPage.CMD_ROLLING_SPEED_ARRAY[ManualMassageSettingsBackFirstPage.sCurrentManualRollingSpeedLevel];
						writeBtCommand(cmd);
						uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_ROLLING_SPEED, cmd);
						Thread.sleep(320L);
					}
					if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_WIDTH)) {
						UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsBackFirstPage.CMD_WIDTH_ARRAY[ManualMassageSettingsBackFirstPage.sCurrentManualWidthLevel];
						writeBtCommand(cmd);
						uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_WIDTH, cmd);
						Thread.sleep(320L);
					}
					if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.LOWER_BACK_STRENGTH)) {
						UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsBackSecondPage.CMD_LOWER_BACK_ARRAY[ManualMassageSettingsBackSecondPage.sCurrentManualLowerBackLevel.ordinal()];
						writeBtCommand(cmd);
						uInfinityProgramConstants.setInitCmd(ControlCmdType.LOWER_BACK_STRENGTH, cmd);
						Thread.sleep(320L);
					}
					if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.SHOULDER_STRENGTH)) {
						UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsBackSecondPage.CMD_SHOULDER_ARRAY[ManualMassageSettingsBackSecondPage.sCurrentManualShoulderLevel.ordinal()];
						writeBtCommand(cmd);
						uInfinityProgramConstants.setInitCmd(ControlCmdType.SHOULDER_STRENGTH, cmd);
						Thread.sleep(320L);
					}
					if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_UPPER_ARMS)) {
						UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirFirstPage.CMD_UPPER_ARMS_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualUpperArmsLevel];
						writeBtCommand(cmd);
						uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_UPPER_ARMS, cmd);
						Thread.sleep(320L);
					}
					if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_LOWER_ARMS)) {
						UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirFirstPage.CMD_LOWER_ARMS_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualLowerArmsLevel];
						writeBtCommand(cmd);
						uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_LOWER_ARMS, cmd);
						Thread.sleep(320L);
					}
					if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_THIGHS)) {
						UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirFirstPage.CMD_THIGHS_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualThighsLevel];
						writeBtCommand(cmd);
						uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_THIGHS, cmd);
						Thread.sleep(320L);
					}
					if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_SEAT)) {
						UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirFirstPage.CMD_SEAT_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualSeatLevel];
						writeBtCommand(cmd);
						uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_SEAT, cmd);
						Thread.sleep(320L);
					}
					if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.UPPER_ARMS_STRENGTH)) {
						UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirSecondPage.CMD_UPPER_ARMS_ARRAY[ManualMassageSettingsAirSecondPage.sCurrentManualUpperArmsLevel.ordinal()];
						writeBtCommand(cmd);
						uInfinityProgramConstants.setInitCmd(ControlCmdType.UPPER_ARMS_STRENGTH, cmd);
						Thread.sleep(320L);
					}
					if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.LOWER_ARMS_STRENGTH)) {
						UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirSecondPage.CMD_LOWER_ARMS_ARRAY[ManualMassageSettingsAirSecondPage.sCurrentManualLowerArmsLevel.ordinal()];
						writeBtCommand(cmd);
						uInfinityProgramConstants.setInitCmd(ControlCmdType.LOWER_ARMS_STRENGTH, cmd);
						Thread.sleep(320L);
					}
					if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.THIGHS_STRENGTH)) {
						UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirSecondPage.CMD_THIGHS_ARRAY[ManualMassageSettingsAirSecondPage.sCurrentManualThighsLevel.ordinal()];
						writeBtCommand(cmd);
						uInfinityProgramConstants.setInitCmd(ControlCmdType.THIGHS_STRENGTH, cmd);
						Thread.sleep(320L);
					}
					if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.SEAT_STRENGTH)) {
						UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsAirSecondPage.CMD_SEAT_ARRAY[ManualMassageSettingsAirSecondPage.sCurrentManualSeatLevel.ordinal()];
						writeBtCommand(cmd);
						uInfinityProgramConstants.setInitCmd(ControlCmdType.SEAT_STRENGTH, cmd);
						Thread.sleep(320L);
					}
					if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_WARM_AIR)) {
						UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsFootPage.CMD_WARM_AIR_ARRAY[ManualMassageSettingsFootPage.sCurrentManualWarmAirLevel];
						writeBtCommand(cmd);
						uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_WARM_AIR, cmd);
						Thread.sleep(320L);
					}
					if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_CALF_GLIDE)) {
						UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsFootPage.CMD_CALF_GLIDE_ARRAY[ManualMassageSettingsFootPage.sCurrentManualCalfGlideLevel];
						writeBtCommand(cmd);
						uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_CALF_GLIDE, cmd);
						Thread.sleep(320L);
					}
					if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_VIBRATION)) {
						UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsFootPage.CMD_VIBRATION_ARRAY[ManualMassageSettingsFootPage.sCurrentManualVibrationLevel];
						writeBtCommand(cmd);
						uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_VIBRATION, cmd);
						Thread.sleep(320L);
					}
					
					// set area massage
					final boolean buttSeatCombo = ManualMassageSettingsBackFirstPage.sCurrentManualButtRollingLevel == 3
							&& ManualMassageSettingsAirFirstPage.sCurrentManualSeatLevel == 2;
					
					// The type command at index 2 goes only when a rolling area is selected; butt
					// counts only when not covered by seat air alone.
					if (isNeckOn() || isBackOn() || (isButtOn() && !buttSeatCombo)) {
						
						writeBtCommand(ManualMassageSettingsBackFirstPage.getTypeBtCommand(2));
						Thread.sleep(320L);
					}
					// Forced, so the area commands go even if they match the cached array.
					setAreaMassageBtCmd(true);
					
					// set timer
					UINFINITY_OPERATION_COMMAND timerCmd = uInfinityProgramConstants.getTimerCommand(ManualMassageSelectionActivity.this, -1);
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
	 * Records the current command of every manual setting with setChangedCmd, reading each array
	 * at its static level or enum ordinal. Rolling uses index 2 when neck, back or butt with
	 * rolling is on and 3 otherwise; for example, butt with seat air at 2 and butt rolling at 3
	 * alone gives 3.
	 */
	private void setChangedCmdArray() {
		boolean buttSeatCombo = ManualMassageSettingsBackFirstPage.sCurrentManualButtRollingLevel == 3
				&& ManualMassageSettingsAirFirstPage.sCurrentManualSeatLevel == 2;
		int rollingLeval = (isNeckOn() || isBackOn() || (isButtOn() && !buttSeatCombo)) ? 2 : 3;
		UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsBackFirstPage.CMD_ROLLING_ARRAY[rollingLeval];
		uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_ROLLING, cmd);
		cmd = ManualMassageSettingsBackFirstPage.CMD_ROLLING_SPEED_ARRAY[ManualMassageSettingsBackFirstPage.sCurrentManualRollingSpeedLevel];
		uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_ROLLING_SPEED, cmd);
		cmd = ManualMassageSettingsBackFirstPage.CMD_WIDTH_ARRAY[ManualMassageSettingsBackFirstPage.sCurrentManualWidthLevel];
		uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_WIDTH, cmd);
		cmd = ManualMassageSettingsBackSecondPage.CMD_LOWER_BACK_ARRAY[ManualMassageSettingsBackSecondPage.sCurrentManualLowerBackLevel.ordinal()];
		uInfinityProgramConstants.setChangedCmd(ControlCmdType.LOWER_BACK_STRENGTH, cmd);
		cmd = ManualMassageSettingsBackSecondPage.CMD_SHOULDER_ARRAY[ManualMassageSettingsBackSecondPage.sCurrentManualShoulderLevel.ordinal()];
		uInfinityProgramConstants.setChangedCmd(ControlCmdType.SHOULDER_STRENGTH, cmd);
		
		cmd = ManualMassageSettingsAirFirstPage.CMD_UPPER_ARMS_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualUpperArmsLevel];
		uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_UPPER_ARMS, cmd);
		cmd = ManualMassageSettingsAirFirstPage.CMD_LOWER_ARMS_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualLowerArmsLevel];
		uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_LOWER_ARMS, cmd);
		cmd = ManualMassageSettingsAirFirstPage.CMD_THIGHS_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualThighsLevel];
		uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_THIGHS, cmd);
		cmd = ManualMassageSettingsAirFirstPage.CMD_SEAT_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualSeatLevel];
		uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_SEAT, cmd);
		
		cmd = ManualMassageSettingsAirSecondPage.CMD_UPPER_ARMS_ARRAY[ManualMassageSettingsAirSecondPage.sCurrentManualUpperArmsLevel.ordinal()];
		uInfinityProgramConstants.setChangedCmd(ControlCmdType.UPPER_ARMS_STRENGTH, cmd);
		cmd = ManualMassageSettingsAirSecondPage.CMD_LOWER_ARMS_ARRAY[ManualMassageSettingsAirSecondPage.sCurrentManualLowerArmsLevel.ordinal()];
		uInfinityProgramConstants.setChangedCmd(ControlCmdType.LOWER_ARMS_STRENGTH, cmd);
		cmd = ManualMassageSettingsAirSecondPage.CMD_THIGHS_ARRAY[ManualMassageSettingsAirSecondPage.sCurrentManualThighsLevel.ordinal()];
		uInfinityProgramConstants.setChangedCmd(ControlCmdType.THIGHS_STRENGTH, cmd);
		// A null seat strength level falls back to DEFAULT_LEVEL_SEAT before ordinal() is read
		// from it.
		if (ManualMassageSettingsAirSecondPage.sCurrentManualSeatLevel == null) {
			ManualMassageSettingsAirSecondPage.sCurrentManualSeatLevel = ManualMassageSettingsAirSecondPage.DEFAULT_LEVEL_SEAT;
		}
		cmd = ManualMassageSettingsAirSecondPage.CMD_SEAT_ARRAY[ManualMassageSettingsAirSecondPage.sCurrentManualSeatLevel.ordinal()];
		uInfinityProgramConstants.setChangedCmd(ControlCmdType.SEAT_STRENGTH, cmd);
		
		cmd = ManualMassageSettingsFootPage.CMD_WARM_AIR_ARRAY[ManualMassageSettingsFootPage.sCurrentManualWarmAirLevel];
		uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_WARM_AIR, cmd);
		cmd = ManualMassageSettingsFootPage.CMD_CALF_GLIDE_ARRAY[ManualMassageSettingsFootPage.sCurrentManualCalfGlideLevel];
		uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_CALF_GLIDE, cmd);
		cmd = ManualMassageSettingsFootPage.CMD_VIBRATION_ARRAY[ManualMassageSettingsFootPage.sCurrentManualVibrationLevel];
		uInfinityProgramConstants.setChangedCmd(ControlCmdType.MANUAL_VIBRATION, cmd);
	}
	
	/**
	 * On a background thread, sends each dirty foot command (warm air, calf glide, vibration) 320
	 * ms apart and records it as sent; nothing goes while mIsLegAvailable is false.
	 */
	private void initFootCmd() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if (mIsLegAvailable) {
						if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_WARM_AIR)) {
							UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsFootPage.CMD_WARM_AIR_ARRAY[ManualMassageSettingsFootPage.sCurrentManualWarmAirLevel];
							writeBtCommand(cmd);
							uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_WARM_AIR, cmd);
							Thread.sleep(320L);
						}
						if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_CALF_GLIDE)) {
							UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsFootPage.CMD_CALF_GLIDE_ARRAY[ManualMassageSettingsFootPage.sCurrentManualCalfGlideLevel];
							writeBtCommand(cmd);
							uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_CALF_GLIDE, cmd);
							Thread.sleep(320L);
						}
						if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_VIBRATION)) {
							UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsFootPage.CMD_VIBRATION_ARRAY[ManualMassageSettingsFootPage.sCurrentManualVibrationLevel];
							writeBtCommand(cmd);
							uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_VIBRATION, cmd);
							Thread.sleep(320L);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Each part is on exactly when its static level is 2; these helpers are static so
	 * getAreaMassageBtCmd can use them too.
	 */
	private static boolean isUpperArmsOn() {
		return ManualMassageSettingsAirFirstPage.sCurrentManualUpperArmsLevel == 2;
	}

	private static boolean isLowerArmsOn() {
		return ManualMassageSettingsAirFirstPage.sCurrentManualLowerArmsLevel == 2;
	}

	private static boolean isThighsOn() {
		return ManualMassageSettingsAirFirstPage.sCurrentManualThighsLevel == 2;
	}

	/**
	 * The butt counts as on when either the butt rolling or the seat air level is 2.
	 */
	private static boolean isButtOn() {
		return ManualMassageSettingsBackFirstPage.sCurrentManualButtRollingLevel == 2
				|| ManualMassageSettingsAirFirstPage.sCurrentManualSeatLevel == 2;
	}

	private static boolean isNeckOn() {
		return ManualMassageSettingsBackFirstPage.sCurrentManualNeckRollingLevel == 2;
	}

	private static boolean isBackOn() {
		return ManualMassageSettingsBackFirstPage.sCurrentManualBackRollingLevel == 2;
	}

	/**
	 * Legs are off only when calf glide, vibration and warm air are all 3. Each call also writes
	 * ManualMassageSettingsFootPage.sIsLegsOn, so even a query updates that shared flag.
	 */
	private static boolean isLegsOn() {
		boolean isOn = false;
		if (ManualMassageSettingsFootPage.sCurrentManualCalfGlideLevel == 3
				&& ManualMassageSettingsFootPage.sCurrentManualVibrationLevel == 3
				&& ManualMassageSettingsFootPage.sCurrentManualWarmAirLevel == 3) {
			ManualMassageSettingsFootPage.sIsLegsOn = false;
		} else {
			ManualMassageSettingsFootPage.sIsLegsOn = true;
			isOn = true;
		}
		AppLog.e("isLegOn?" + isOn);
		return isOn;
	}

	/**
	 * Of the callbacks only handleInfoStatusMsg acts; the others are empty.
	 */
	private BtMessageHandleListener mBtMessageHandleListener = new BtMessageHandleListener() {
		
		@Override
		public void onStateChanged(int state) {
		}
		
		@Override
		public void handleToastMsg(String message) {
		}
		
		@Override
		public void handleInitMsg(uInfinityComProtocol uInfinity) {
		}
		
		@Override
		public void handleDownloadProgressMsg(int percentage) {
		}
		
		@Override
		public void handleDownloadFinishMsg() {
		}
		
		@Override
		public void handleDeviceNameMsg(String deviceName) {
		}
		
		@Override
		public void handleInfoStatusMsg(uInfinityInfo info) {
			// A null status is ignored.
			if (info == null) {
				return;
			}
			// On the first status after the program stopped, resets to the idle view: start
			// button, back button shown, forward button hidden, spot mode off, spot button
			// redrawn, timer hidden, body rebuilt.
			if (!getIsManualProgramActive() && !mIsShowingInActiveView) {
				// process inactive view
				mIsShowingInActiveView = true;
				setUpStartBtn();
				syncFootCmd();
				setTopPanelBackBtnVisible(true);
				setTopPanelForwardBtnVisible(false);
				setSpotMode(false, true);
				setSpotButtonPressed(true);
				showTimerLayout(false);
				updateBodyImage();
			} else if (getIsManualProgramActive() && mIsShowingInActiveView) {
				// process active view
				mIsShowingInActiveView = false;
			}
            
			// First status after startProgram with the program running. A busy shoulder search
			// with a rolling area opens the detection page; without one, or when the search is not
			// busy, the timer shows at once. A legs-only run without a ready foot unit is stopped
			// here; otherwise the stop button, banner and animated body are set up.
			if (mPendingViewChange && getIsManualProgramActive()) {
				mPendingViewChange = false;
				if (info.ShoulderSearchBusy()) {
					if (isNeckOn() || isBackOn() || isButtOn()) {
						Intent shoulderDetectIntent = new Intent(ManualMassageSelectionActivity.this, ShoulderPositionDetectActivity.class);
						shoulderDetectIntent.putExtra("EXTRA_MASSAGE_PROGRAM_INDEX", -1);
						shoulderDetectIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(shoulderDetectIntent);
					} else {
						// no need to do shoulder detect, switch to stop view immediately
						showTimerLayout(true);
					}
				} else {
					clearMusicInfo();
					showTimerLayout(true);
				}
				
				if (mSelectedBodyPartCount == 1 && isLegsOn() && !getIsFootReady(info)) {
					stopProgram();
					return;
				}
				setUpStopBtn();
	            setTopPanelProgramBannerVisible(getIsManualProgramActive(), getActiveProgramOrdinal(), false, false);
	            setTopPanelStopBtnVisible(false);
				updateBodyImage();
			} else if (info.ShoulderSearchBusy() && !mIsShowingShoulderPage && !mPendingViewChange && getIsManualProgramActive() && (isNeckOn() || isBackOn() || isButtOn())) {
				mIsShowingShoulderPage  = true;
				Intent shoulderDetectIntent = new Intent(ManualMassageSelectionActivity.this, ShoulderPositionDetectActivity.class);
				shoulderDetectIntent.putExtra("EXTRA_MASSAGE_PROGRAM_INDEX", -1);
				shoulderDetectIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(shoulderDetectIntent);
			} 
			
			if (info != null) {
				// While running, each status refreshes foot availability, the remaining time, the
				// shoulder position and whether the toggle is enabled, which it is not while the
				// motor lift runs.
				if (getIsManualProgramActive()) {
					if (!mIsLegAvailable) {
						getIsFootReady(info);
					}
					mIsLegAvailable = getIsFootReady(info);
					
					if (!mIsLegAvailable && !getIsManualProgramActive() && isLegsOn() && !getIsAnyProgramActive()) {
						setLegsOn(false, true);
						updateBodyCountAndBtn();
					}
					
					// Example: a 10-minute set with 3 minutes passed shows 7.
					setTimerMinute(getSetTimeFromOrdinal(info.getTimeSet().ordinal()) - info.getPassedTime());	
					mCurrentShoulderPosIndex = info.getShoulderPos();
					findViewById(R.id.manual_massage_selection_toggle_btn).setEnabled(!getIsMotorLiftRun());
				}
			}
		}
	};
	
	private void syncFootCmd() {
	}

	/**
	 * Builds the area command array and compares it with the cache, which it then updates;
	 * forceSend ignores the match. On a background thread, an idle start whose selection has no
	 * area array, asks for full rolling or has butt by seat air alone sends its rolling commands
	 * then PROG_MANUAL; any other case sends each area command 280 ms apart unless butt is by seat
	 * air alone, spot mode is on or the array is unchanged. Spot mode is re-applied afterwards.
	 */
	private void setAreaMassageBtCmd(final boolean forceSend) {
		AppLog.e("setAreaMassageBtCmd()");
    	boolean isSameCmd = false;
    	final UINFINITY_OPERATION_COMMAND[] cmdArray = getAreaMassageBtCmd();
    	// A null array leaves the cache as it was, so the next non-null array is compared against
    	// the older one.
    	if (cmdArray != null && sLastestAreaCmdArray != null) {
    		isSameCmd = Arrays.equals(sLastestAreaCmdArray, cmdArray);
    		sLastestAreaCmdArray = cmdArray.clone();
    	} else if (cmdArray != null) {
            sLastestAreaCmdArray = cmdArray.clone();
        }
    	
    	if (forceSend) {
    		isSameCmd = false;
    	}
    	
    	final boolean finalIsSameCmd = isSameCmd;

    	// butt covered by seat air only, without butt rolling
		final boolean buttSeatCombo = ManualMassageSettingsBackFirstPage.sCurrentManualButtRollingLevel == 3
				&& ManualMassageSettingsAirFirstPage.sCurrentManualSeatLevel == 2;
		
		// Needed when no area array exists, when the array is full rolling, or when only seat air
		// covers the butt with neck and back off.
		final boolean needDummyInitCmd = cmdArray == null 
				|| cmdArray[0] == UINFINITY_OPERATION_COMMAND.MANUAL_ROLLING_FULL
				|| buttSeatCombo && !isNeckOn() && !isBackOn();
		
		final boolean isButtOnlyAirOn = buttSeatCombo;
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// This branch runs only before the manual program is active, that is during a
					// start from initBtCmd, and only with parts selected.
					if (needDummyInitCmd && !CommonActivity.getIsManualProgramActive() && mSelectedBodyPartCount > 0) {
						if (cmdArray != null && cmdArray[0] == UINFINITY_OPERATION_COMMAND.MANUAL_ROLLING_FULL) {
							
							if (cmdArray[0] == UINFINITY_OPERATION_COMMAND.MANUAL_ROLLING_FULL) {
								// Full rolling is recorded as rolling index 2 before
								// MANUAL_ROLLING_FULL is sent.
								UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsBackFirstPage.CMD_ROLLING_ARRAY[2];
								uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_ROLLING, cmd);									
								writeBtCommand(UINFINITY_OPERATION_COMMAND.MANUAL_ROLLING_FULL);
							}
						} else {
							AppLog.e("no rolling loop");
							// Without a rolling area, knead-off and rolling-off are sent when
							// MANUAL_ROLLING is dirty or on the first start in this process, and
							// rolling is recorded as index 3.
							if (uInfinityProgramConstants.isCmdDirty(ControlCmdType.MANUAL_ROLLING) || !sIsProgramStartedOnce) {
                                AppLog.e("isCmdDirty");
								sIsProgramStartedOnce = true;

								UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsBackFirstPage.CMD_ROLLING_ARRAY[3];
								uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_ROLLING, cmd);
								writeBtCommand(UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_TAP_OFF);
								Thread.sleep(280L);
								writeBtCommand(UINFINITY_OPERATION_COMMAND.MANUAL_ROLLING_OFF);
								Thread.sleep(280L);
							} 
						}
						Thread.sleep(280L);
						// 280 ms after the rolling commands, PROG_MANUAL goes in both cases of
						// this branch.
						writeBtCommand(UINFINITY_OPERATION_COMMAND.PROG_MANUAL);
					} else {
						// Example: neck and back on with butt rolling at 3 gives
						// {UPPER_LOWER_AREA_MASSAGE}, sent once and recorded as rolling index 2.
						if (cmdArray != null && (!isButtOnlyAirOn || isNeckOn() || isBackOn())
								&& !isInSpotMode && !finalIsSameCmd) {
							UINFINITY_OPERATION_COMMAND cmd = ManualMassageSettingsBackFirstPage.CMD_ROLLING_ARRAY[2];
							uInfinityProgramConstants.setInitCmd(ControlCmdType.MANUAL_ROLLING, cmd);
							for (int i = 0; i < cmdArray.length; i++) {
								writeBtCommand(cmdArray[i]);
								Thread.sleep(280L);
							}
						}
					}
					// In spot mode this re-runs setSpotMode on the UI thread without a timer,
					// which sends MANUAL_ROLLING_OFF again after the area commands.
					if (isInSpotMode) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setSpotMode(isInSpotMode, false);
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
     * Maps the on/off state of neck, back and butt rolling to the area commands; seat air alone
     * does not count as butt here. Each of the seven non-empty combinations has one entry, and all
     * three off returns null. Example: neck with butt rolling and back off gives
     * UPPER_AREA_MASSAGE followed by the seat command at the current seat level.
     */
    public static UINFINITY_OPERATION_COMMAND[] getAreaMassageBtCmd() {
		boolean isButtRollingOn = ManualMassageSettingsBackFirstPage.sCurrentManualButtRollingLevel == 2;
    	
    	UINFINITY_OPERATION_COMMAND cmd[] = null;
    	if (isNeckOn() && !isBackOn() && !isButtRollingOn) {
    		cmd = new UINFINITY_OPERATION_COMMAND[]{UPPER_AREA_MASSAGE};
    	} else if (!isNeckOn() && isBackOn() && !isButtRollingOn) {
    		cmd = new UINFINITY_OPERATION_COMMAND[]{LOWBACK_AREA_MASSAGE};
    	} else if (!isNeckOn() && !isBackOn() && isButtRollingOn) {
    		cmd = new UINFINITY_OPERATION_COMMAND[]{BUTT_AREA_MASSAGE};
    	} else if (isNeckOn() && isBackOn() && !isButtRollingOn) {
    		cmd = new UINFINITY_OPERATION_COMMAND[]{UPPER_LOWER_AREA_MASSAGE};
    	} else if (!isNeckOn() && isBackOn() && isButtRollingOn) {
    		cmd = new UINFINITY_OPERATION_COMMAND[]{LOWBACK_BUTT_AREA_MASSAGE};
    	} else if (isNeckOn() && !isBackOn() && isButtRollingOn) {
    		cmd = new UINFINITY_OPERATION_COMMAND[]{UPPER_AREA_MASSAGE, ManualMassageSettingsAirFirstPage.CMD_SEAT_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualSeatLevel]};
    	} else if (isNeckOn() && isBackOn() && isButtRollingOn) {
    		cmd = new UINFINITY_OPERATION_COMMAND[]{UINFINITY_OPERATION_COMMAND.MANUAL_ROLLING_FULL};
    	}
    	AppLog.e("getAreaMassageBtCmd: " + (cmd == null ? "null" : cmd[0]));
    	return cmd;
    }
    
	/**
	 * Always re-enables the button first. Pressed while running shows the on-press image, pressed
	 * while idle the off-unpress image, and not pressed the on image.
	 */
	private void setSpotButtonPressed(boolean isPressed) {
		mSpotBtn.setEnabled(true);
		mSpotBtn.setImageResource(isPressed ? getIsManualProgramActive() ? R.drawable.manual_massage_spot_btn_onpress : R.drawable.manual_massage_spot_btn_off_unpress: R.drawable.manual_massage_spot_btn_on);
        if (isPressed) {
            if (getIsManualProgramActive()) {
            }
        }
	}
	
	/**
	 * INVISIBLE, not GONE, so the layout keeps the button's space.
	 */
	private void setSpotButtonVisible(boolean isVisible) {
		mSpotBtn.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Entering spot mode sends MANUAL_ROLLING_OFF after 280 ms and, if isSetTimer, starts the spot
	 * timer. Leaving stops the timer and, while running, clears the area cache and resends the
	 * area commands unforced; with the cache empty, setAreaMassageBtCmd does not skip them as
	 * unchanged.
	 */
	private void setSpotMode(boolean isSpot, boolean isSetTimer) {
		isInSpotMode = isSpot;
		setSpotButtonPressed(isInSpotMode);
		if (isInSpotMode) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						Thread.sleep(280L);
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
			// resume area massage
			if (getIsManualProgramActive()) {
				sLastestAreaCmdArray = null;
				setAreaMassageBtCmd(false);
			}
		}
	}
	
	/**
	 * Stops any running ManualMassageTimerService first, so each call starts a fresh one; the
	 * receiver registered in onResume listens for the timer-finish action.
	 */
	private void startSpotMassageTimer(int time) {
		stopSpotMassageTimer();
		startService(new Intent(this, ManualMassageTimerService.class));
	}
	
	private void stopSpotMassageTimer() {
		stopService(new Intent(this, ManualMassageTimerService.class));
	}
	
	/**
	 * Shares the message dialog with showMusicPlaylistDialog; only the message text differs.
	 */
	private void showNoFootDialog() {
		setupMessageDialog();
		((TextView)findViewById(R.id.massage_program_info_dialog_program_message_text)).setText(R.string.manual_program_foot_rest);
	}
	
	/**
	 * Shows the dialog with the message and cancel button and hides the download notice part.
	 */
	private void setupMessageDialog() {
		findViewById(R.id.manual_massage_dialog_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.massage_program_info_dialog_download_notice_layout).setVisibility(View.GONE);
		findViewById(R.id.massage_program_info_dialog_message_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.massage_program_info_dialog_cancel_btn).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides the dialog and removes any animation from its progress image.
	 */
	private void hideDialog() {
		findViewById(R.id.manual_massage_dialog_layout).setVisibility(View.GONE);
		ImageView progressImg = (ImageView) findViewById(R.id.massage_program_info_dialog_progress_img);
		progressImg.setAnimation(null);
	}

	private void showTimerLayout(boolean isShow) {
		mProgramTimerLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
		mProgramTitleLayout.setVisibility(isShow ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Draws one of six progress images from thresholds tied to the timer command. Example: on a
	 * 15-minute timer, 10 minutes is not above 12 but is above 9, so the image is progress_4; 0
	 * minutes gives progress_0. With any other timer command all thresholds are 0, so any positive
	 * minute count shows progress_5.
	 */
	private void setTimerMinute(int minute) {
		if (mRemainTimeInMinute != minute) {
			mRemainTimeInMinute = minute;
			mTimerTextView.setText(minute + " " + getString(R.string.massage_program_control_panel_min));
			UINFINITY_OPERATION_COMMAND timerCmd = uInfinityProgramConstants.getTimerCommand(ManualMassageSelectionActivity.this, -1);
			int FULL_PROGRESS_MIN = 0;
			int MEDIUM_PROGRESS_MIN_1 = 0;
			int MEDIUM_PROGRESS_MIN_2 = 0;
			int MEDIUM_PROGRESS_MIN_3 = 0;
			int MEDIUM_PROGRESS_MIN_4 = 0;
			if (timerCmd == TMR_15MIN) {
				FULL_PROGRESS_MIN = 12;
				MEDIUM_PROGRESS_MIN_1 = 9;
				MEDIUM_PROGRESS_MIN_2 = 6;
				MEDIUM_PROGRESS_MIN_3 = 3;
				MEDIUM_PROGRESS_MIN_4 = 0;
			} else if (timerCmd == TMR_10MIN) {
				FULL_PROGRESS_MIN = 8;
				MEDIUM_PROGRESS_MIN_1 = 6;
				MEDIUM_PROGRESS_MIN_2 = 4;
				MEDIUM_PROGRESS_MIN_3 = 2;
				MEDIUM_PROGRESS_MIN_4 = 0;
			} else if (timerCmd == TMR_5MIN) {
				FULL_PROGRESS_MIN = 4;
				MEDIUM_PROGRESS_MIN_1 = 3;
				MEDIUM_PROGRESS_MIN_2 = 2;
				MEDIUM_PROGRESS_MIN_3 = 1;
				MEDIUM_PROGRESS_MIN_4 = 0;
			}
			int resId = R.drawable.massage_program_timer_progress_0;
			if (mRemainTimeInMinute > FULL_PROGRESS_MIN) {
				resId = R.drawable.massage_program_timer_progress_5;
			} else if (mRemainTimeInMinute > MEDIUM_PROGRESS_MIN_1) {
				resId = R.drawable.massage_program_timer_progress_4;
			} else if (mRemainTimeInMinute > MEDIUM_PROGRESS_MIN_2) {
				resId = R.drawable.massage_program_timer_progress_3;
			} else if (mRemainTimeInMinute > MEDIUM_PROGRESS_MIN_3) {
				resId = R.drawable.massage_program_timer_progress_2;
			} else if (mRemainTimeInMinute > MEDIUM_PROGRESS_MIN_4) {
				resId = R.drawable.massage_program_timer_progress_1;
			}
			
			mTimerBar.setImageResource(resId);
		}
	}

	/**
	 * Adds or removes mSpotMassageEndReceiver for the timer-finish UI action; onResume and onPause
	 * call it with true and false in pairs.
	 */
	private void setUpTimerBroadcastReceiver(boolean isSetUp) {
		if (isSetUp) {
			IntentFilter iFilterServiceStatus = new IntentFilter();
	        iFilterServiceStatus.addAction("com.quaritec.uInfinity.util.ACTION_TIMER_FINISH_UI_UPDATE");
	        registerReceiver(mSpotMassageEndReceiver, iFilterServiceStatus );
		} else {
			unregisterReceiver(mSpotMassageEndReceiver);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // For request code 1 the playlist is rebuilt when none is set or nothing plays, unless a
        // rebuild already runs; playback after setup starts only if startProgram asked for it.
        if (requestCode == 1) {
        	if(!Musicplayer.isPlaylistSet() || !Musicplayer.isPlaying()) {
        		if (!mIsMusicSetupTaskInProgress) {
              		mSetUpOsimMusicPlayListTask = new SetUpOsimMusicPlayListTask();
              		mSetUpOsimMusicPlayListTask.execute();
        		}
            }
			
		}
	}
	
	private SetUpOsimMusicPlayListTask mSetUpOsimMusicPlayListTask;
	/**
	 * Rebuilds the music playlist. onPreExecute, on the UI thread, clears and stops the player and
	 * sets the in-progress flag. doInBackground checks for the expansion file and a downloaded
	 * default track and builds the list from them. onPostExecute, back on the UI thread, either
	 * shows the first song and may start playback, or clears the player and may ask the user to
	 * pick a playlist.
	 */
	private class SetUpOsimMusicPlayListTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * writes visible to onPostExecute.
		 */
		private boolean mmIsObbExists;
		private boolean mmIsDefaultMusicExists;
		
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Musicplayer.clearPlayList();
            mMusicplayer.stopGetSongInfo();
            Musicplayer.stop();
            mMusicplayer.setPlayPauseBtn(false);
            
            mIsMusicSetupTaskInProgress = true;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared before the branches below, so from here on startProgram may launch another
            // rebuild.
            mIsMusicSetupTaskInProgress = false;
            if (mmIsObbExists || mmIsDefaultMusicExists) {
				Musicplayer.resetCurrentSongIndex();
				mMusicplayer.getCurrentSongInfo();
	            
	            // Starts the first song MUSIC_PLAY_DELAY milliseconds later, on the Handler of the
	            // UI thread, and clears the request only when playback starts.
	            if (mPlayMusicAfterSetup) {
	            	Handler playHandler = new Handler();
	            	playHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mPlayMusicAfterSetup = false;
							Musicplayer.play(0);
						}
					}, MUSIC_PLAY_DELAY);
	            } 
			} else {
				// With no music the player is switched to its built-in list with no download list
				// and an empty display; the playlist dialog appears only when no program runs and
				// no playback was requested.
				mMusicplayer.setIsOsimMusicBtnSelected(true);
				Musicplayer.setDownloadPlayList(null);
	            clearMusicInfo();
	            
	            if (!getIsAnyProgramActive() && !mPlayMusicAfterSetup) {
			        showMusicPlaylistDialog();            	
	            }
			}
        }

        @Override
        protected Void doInBackground(Void... params) {
        	mmIsObbExists = FileHelper.isFileExist(FileHelper.getObbFilePath(ManualMassageSelectionActivity.this));
    		mmIsDefaultMusicExists = MusicHelper.isMusicDownloaded(ManualMassageSelectionActivity.this, "ca208f17-bc07-4907-9bd8-bb307a30bc0c");

    		Musicplayer.setStartOsimDefaultMusic(0);
			// With neither source present the playlist stays empty; otherwise the built-in list is
			// loaded from index 0.
			if (!mmIsObbExists && !mmIsDefaultMusicExists) {
				  Musicplayer.clearPlayList();
			} else {
				Musicplayer.setOsimMusicList(getApplicationContext(), 0);
			}
			
			return null;
        }
	}
	
	/**
	 * Opens the player when its layout is not visible and closes it otherwise, sliding the player
	 * and its toggle button together. The layout is made visible before the animation so the
	 * opening slide can be seen; on closing it is hidden only once the slide ends. The toggle
	 * button hides after its own slide while the player is open.
	 */
	private void toggleMusicPlayer() {
		final boolean isOpen = mMusicPlayerLayout.getVisibility() != View.VISIBLE;
		isEnableMusicPlayerOverlay(isOpen);

		Animation animation = AnimationUtils.loadAnimation(this,
				isOpen ? R.anim.music_player_slide_right : R.anim.music_player_slide_left);
		animation.setAnimationListener(new AnimationListener() {
			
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
		
		Animation toggleBtnAnimation = AnimationUtils.loadAnimation(this,
				isOpen ? R.anim.music_player_toggle_slide_right : R.anim.music_player_toggle_slide_left);
		toggleBtnAnimation.setAnimationListener(new AnimationListener() {
			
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
		mMusicplayer.startAnimation(animation);
		mMusicPlayerToggleBtn.startAnimation(toggleBtnAnimation);
	}
	
	/**
	 * The two overlays cover the screen outside the player while it is open, and onClick closes
	 * the player on a tap on either.
	 */
	private void isEnableMusicPlayerOverlay(boolean isEnable) {
		findViewById(R.id.manual_massage_selection_music_out_focus_overlay_1).setVisibility(isEnable ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.manual_massage_selection_music_out_focus_overlay_2).setVisibility(isEnable ? View.VISIBLE : View.INVISIBLE);
	}

	private void showMusicPlaylistDialog() {
		setupMessageDialog();
		((TextView)findViewById(R.id.massage_program_info_dialog_program_message_text)).setText(getString(R.string.massage_program_info_select_music_playlist));	
	}

	/**
	 * Resets the player display to the no-music title with zero position, song numbers and times.
	 */
	private void clearMusicInfo() {
		mMusicplayer.setCurrentSongTitle(getString(R.string.music_player_no_music));
		mMusicplayer.setCurrentSongPosition(0);
		mMusicplayer.setSongNumber(0, 0);
		mMusicplayer.setSongRemainTime(0);
		mMusicplayer.setSongTotalTime(0);
	}
}
