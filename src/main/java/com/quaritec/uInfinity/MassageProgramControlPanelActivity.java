/*
 * Shows a running massage program: its title and icon, a minute countdown with a six-stage
 * progress bar, and animated body-part and motor images that follow the chair's status messages.
 * onCreate builds the views and decodes the body bitmaps. If the launching intent asks, it then
 * starts a background thread that writes the timer, function and strength commands to the chair
 * one after another, with pauses between writes. Each status message goes to the listener, which
 * closes the screen when the reported program ordinal is below 2, and otherwise refreshes the
 * controls, shoulder position, timer and stop button. Level state is shared through static fields
 * of the function and strength page classes and through uInfinityProgramConstants, which this
 * class both reads and writes. Per-part boolean fields hold the last shown state, so the setters
 * only touch a view when that state changes.
 */
package com.quaritec.uInfinity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaritec.uInfinity.listener.BtMessageHandleListener;
import com.quaritec.uInfinity.listener.OnServerResponseListener;
import com.quaritec.uInfinity.ui.FunctionBackPageLuxe;
import com.quaritec.uInfinity.ui.FunctionFootPage;
import com.quaritec.uInfinity.ui.FunctionFootPageLuxe;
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
 * Handles clicks for the top panel back and home buttons, the three menu buttons and the stop
 * button in onClick, and takes chair status through the listener registered in onCreate.
 */
public class MassageProgramControlPanelActivity extends CommonActivity implements View.OnClickListener {

	/**
	 * Boolean intent extra. When it is true, onCreate calls initBtCmd to write the program's
	 * start-up commands; when it is absent it reads as false and nothing is written.
	 */
	public static final String EXTRA_NEED_INIT_BT_COMMAND = "EXTRA_NEED_INIT_BT_COMMAND";

	/**
	 * Eleven roller frames indexed directly by the roller position in the status message, so that
	 * position must lie in 0..10; any other value throws ArrayIndexOutOfBoundsException in
	 * setBackRollerPosition.
	 */
	private static final int[] BACK_ROLLER_IMG_RES_ARRAY = { R.drawable.massage_program_control_back_roller_1,
			R.drawable.massage_program_control_back_roller_2, R.drawable.massage_program_control_back_roller_3,
			R.drawable.massage_program_control_back_roller_4, R.drawable.massage_program_control_back_roller_5,
			R.drawable.massage_program_control_back_roller_6, R.drawable.massage_program_control_back_roller_7,
			R.drawable.massage_program_control_back_roller_8, R.drawable.massage_program_control_back_roller_9,
			R.drawable.massage_program_control_back_roller_10, R.drawable.massage_program_control_back_roller_11 };

	/**
	 * Last shoulder position taken from a status message, passed to the shoulder adjustment screen
	 * as its starting index.
	 */
	private int mCurrentShoulderPosIndex;
	/**
	 * Minutes currently shown on screen. It starts at 0, so a first call of setTimerMinute(0)
	 * leaves the text and bar untouched.
	 */
	private int mRemainTimeInMinute;
	/**
	 * Program index from the launching intent, default 0. It picks the title, the icon source
	 * (below 21 from resources, otherwise a stored file) and the timer command, and it sets
	 * isAirBed when it is 9.
	 */
	private int mMassageProgramIndex;

	/**
	 * Last shown on/off state for each body part and motor. The setters compare against these
	 * fields and only change a view when the value differs.
	 */
	private boolean mIsShoulderOn;
	private boolean mIsArmOn;
	private boolean mIsThighOn;
	private boolean mIsSeatOn;
	private boolean mIsFootOn;
	private boolean mIsVibrationOn;
	private boolean mIsHeaterOn;
	private boolean mIsRollerMotorOn;
	private boolean mIsTapMotorOn;
	private boolean mIsKneadMotorOn;
	private boolean mIsTapAndKneadMotorOn;
	private boolean mIsBackOn;
	private boolean mIsFeetHeatOn;

	/**
	 * Set at the end of initAllBitmaps and cleared in freeAllBitmaps; the status listener skips
	 * setUpControls while it is false, so no freed or missing bitmap is drawn.
	 */
	private boolean mIsBitmapInited;

	private ServerRequestHelper mServerRequestHelper;

	private ImageView mShoulderImageView;
	private Bitmap mShoulderBitmap;
	private ImageView mBackRollerImageView;

	private ImageView mBackImageView;
	private Bitmap mBackBitmap;

	private ImageView mFeetHeatImageView;
	private Bitmap mFeetBitmap;

	private ImageView mArmImageView;
	private Bitmap mArmBitmap;
	private ImageView mThighImageView;
	private Bitmap mThighBitmap;
	private ImageView mSeatImageView;
	private Bitmap mSeatBitmap;
	private ImageView mFootImageView;
	private Bitmap mFootBitmap;
	private ImageView mVibrationImageView;
	private Bitmap mVibrationBitmap;
	private ImageView mHeaterImageView;

	private ImageView mBodyBaseImageView;
	private Bitmap mBodyBaseBitmap;

	private ImageView mRollerMotorImageView;
	private Bitmap mRollerMotorBitmap;
	private ImageView mTapAndKneadMotorImageView;
	private ImageView mFootDisableImageView;
	private TextView mTimerTextView;
	private ImageView mTimerBar;
	private TextView mProgramTitleTextView;
	private ImageView mProgramIconImageView;

	private TextView mFunctionBtnTextView;
	private TextView mStrengthBtnTextView;
	private TextView mPositionBtnTextView;
	private ImageView mFunctionBtnImageView;
	private ImageView mStrengthBtnImageView;
	private ImageView mPositionBtnImageView;

	/**
	 * Receives chair messages from the base activity. Only status messages are acted on; the other
	 * callbacks are empty.
	 */
	private BtMessageHandleListener mbtBtMessageHandleListener = new BtMessageHandleListener() {

		@Override
		public void onStateChanged(int state) {

		}

		@Override
		public void handleInfoStatusMsg(uInfinityComProtocol.uInfinityInfo info) {
			if (info == null)
				return;
			// An active-program ordinal of 0 or 1 sets the timer to 0 and asks the base activity
			// to finish this screen.
			if (info.getActiveProgram().ordinal() < 2) {
				setTimerMinute(0);
				pendingFinishActivity();
			} else {
				// control buttons
				if (mIsBitmapInited && !getIsProgramPaused()) {
					// Controls refresh only after the bitmaps exist and while the program is not
					// paused, so a paused screen keeps the all-off state set by togglePauseAction.
					setUpControls(info);
				}
				// timer region
				mCurrentShoulderPosIndex = info.getShoulderPos();
				// Remaining minutes are the set time for the timer ordinal minus the passed time;
				// for example, a set time of 15 with 4 passed shows 11.
				setTimerMinute(getSetTimeFromOrdinal(info.getTimeSet().ordinal()) - info.getPassedTime());
				// stop button state
				if (getIsAnyProgramActive()) {
					// While a program is active the stop button is disabled whenever the motor
					// lift is reported running, and enabled again once it stops.
					findViewById(R.id.massage_program_control_stop_btn).setEnabled(!getIsMotorLiftRun());
				}
			}
		}

		@Override
		public void handleInitMsg(uInfinityComProtocol protocol) {
		}

		@Override
		public void handleDeviceNameMsg(String Name) {

		}

		@Override
		public void handleToastMsg(String Message) {

		}

		@Override
		public void handleDownloadProgressMsg(int message) {
		}

		@Override
		public void handleDownloadFinishMsg() {
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_massage_program_control_panel_luxe);
		// Registers the status listener with the base activity so the handler above receives chair
		// messages.
		setBtMessageHandleListener(mbtBtMessageHandleListener);

		// The same extra key is forwarded to the strength and function screens in onClick.
		mMassageProgramIndex = getIntent().getIntExtra("EXTRA_MASSAGE_PROGRAM_INDEX", 0);

		mServerRequestHelper = new ServerRequestHelper();

		initView();

		// only write the initial commands when the caller asks for them
		if (getIntent().getBooleanExtra(EXTRA_NEED_INIT_BT_COMMAND, false))
			initBtCmd();
	}

	/**
	 * Wires the top panel callbacks, looks up the views, highlights the function menu button, sets
	 * the title and icon, decodes the body bitmaps and starts the glow on the toggle button
	 * background.
	 */
	private void initView() {

		// top panel
		setTopPanelBannerChangedListener(new TopPanel.TopPanelListener() {

			@Override
			public void onPauseClicked() {
				// Handles the top panel pause button by updating the stop area colour, and clears
				// the body display when paused.
				togglePauseAction();
			}

			@Override
			public void onBannerChange(boolean lessVisibility) {
				// Collapses the shrinkable area when lessVisibility is true and shows it again
				// otherwise.
				findViewById(R.id.massage_program_control_shrinkable_view).setVisibility(
						lessVisibility ? View.GONE : View.VISIBLE);
			}

			@Override
			public void onStopClicked() {
				stopProgramAction();
			}

		});

		// The back, home and pause buttons of the top panel are shown on this screen.
		setTopPanelBackBtnVisible(true);
		setTopPanelHomeBtnVisible(true);
		setTopPanelPauseBtnVisible(true);

		// body parts
		mProgramIconImageView = (ImageView) findViewById(R.id.massage_program_control_panel_program_icon);
		mProgramTitleTextView = (TextView) findViewById(R.id.massage_program_control_panel_program_title);
		mFootDisableImageView = (ImageView) findViewById(R.id.massage_program_control_foot_disable_img);
		mBackRollerImageView = (ImageView) findViewById(R.id.massage_program_control_back_roller_img);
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
		// body contour
		mBodyBaseImageView = (ImageView) findViewById(R.id.massage_program_control_body_base);
		// timer region
		mTimerTextView = (TextView) findViewById(R.id.massage_program_control_panel_program_timer);
		mTimerBar = (ImageView) findViewById(R.id.massage_program_control_panel_timer_bar);
		// top menu
		mFunctionBtnImageView = (ImageView) findViewById(R.id.massage_program_control_panel_menu_function_btn_img);
		mStrengthBtnImageView = (ImageView) findViewById(R.id.massage_program_control_panel_menu_strength_btn_img);
		mPositionBtnImageView = (ImageView) findViewById(R.id.massage_program_control_panel_menu_position_btn_img);
		mFunctionBtnTextView = (TextView) findViewById(R.id.massage_program_control_panel_menu_function_text);
		mStrengthBtnTextView = (TextView) findViewById(R.id.massage_program_control_panel_menu_strength_text);
		mPositionBtnTextView = (TextView) findViewById(R.id.massage_program_control_panel_menu_position_text);
		// The function button starts highlighted; later menu clicks move the highlight to the
		// button pressed.
		setSelectedButton(R.id.massage_program_control_panel_menu_function_btn);

		// update layout
		TypedArray tempProgramIconArray = getResources().obtainTypedArray(R.array.massage_program_icon_large);
		// The title is shown with its line breaks removed.
		mProgramTitleTextView.setText(uInfinityProgramConstants.getProgramTitleFromIndex(getApplicationContext(),
				mMassageProgramIndex, false).replace("\n", ""));
		// predefined programs use bundled icons, downloaded ones use a stored file
		if (mMassageProgramIndex < 21) {
			// Reads the index-th entry of the large icon array, with 0 as the fallback when the
			// entry holds no resource id.
			loadBitmapToImageView(tempProgramIconArray.getResourceId(mMassageProgramIndex, 0), mProgramIconImageView);
		} else {
			// Indices 21 and above show the current download program's icon as a .png from app
			// storage, downloading it first when it is not there.
			getAndSetBitmapWithFileName(uInfinityProgramConstants.getCurrentDownloadProgIconFileName(), ".png",
					mProgramIconImageView);
		}
		// The typed array is recycled only after the resource id has been read from it.
		tempProgramIconArray.recycle();
		// Must follow the view lookups above, because it sets the body base image and the heater
		// background on those views.
		initAllBitmaps();

		// apply animation
		setImageGlowAnimation(true, (ImageView) findViewById(R.id.massage_program_control_panel_toggle_btn_bg));
	}

	/**
	 * Writes the initial bt commands of the selected program on a background
	 * thread
	 */
	private void initBtCmd() {
		final boolean isAirBed = mMassageProgramIndex == 9;
		// Runs on its own thread because the writes are spaced by Thread.sleep calls, which would
		// otherwise block the UI thread for several seconds.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// init timer bar
					uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND timerCmd = uInfinityProgramConstants.getTimerCommand(
							MassageProgramControlPanelActivity.this, mMassageProgramIndex);
					// The timer command is written only when it differs from the last one
					// recorded, and it is then stored as the last before the top panel time is
					// shown.
					if (uInfinityProgramConstants.isTimerCmdChanged(timerCmd)) {
						uInfinityProgramConstants.setLastTimerCmd(timerCmd);
						writeBtCommand(timerCmd);
						setTopPanelTime(true);
					}
					// Every write is followed by a 320 ms pause before the next, as in each block
					// below; the air bed branches wait a further 280 ms.
					Thread.sleep(320L);
					// init calf glide & vibration for air bed
					if (isAirBed && !uInfinityProgramConstants.getIsLuxeChair()) {
						Thread.sleep(280L);
						if (FunctionFootPage.sCurrentCalfGlideLevel == 0) {
							FunctionFootPage.sCurrentCalfGlideLevel = 1;
							uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.AUTO_CALF_GLIDE,
									FunctionFootPage.CMD_CALF_GLIDE_ARRAY[FunctionFootPage.sCurrentCalfGlideLevel]);
						}
						if (FunctionFootPage.sCurrentVibrationLevel == 0) {
							FunctionFootPage.sCurrentVibrationLevel = 3;
							uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.AUTO_VIBRATION,
									FunctionFootPage.CMD_VIBRATION_ARRAY_COMMANDS[FunctionFootPage.sCurrentVibrationLevel]);
						}
					} else if (isAirBed && uInfinityProgramConstants.getIsLuxeChair()) {
						// On a luxe air bed, calf glide and vibration are each marked changed only
						// when their current level is 1.
						Thread.sleep(280L);
						if (FunctionFootPageLuxe.sCurrentCalfGlideLevel == 1) {
							FunctionFootPageLuxe.sCurrentCalfGlideLevel = 1;
							uInfinityProgramConstants
									.setChangedCmd(
											uInfinityProgramConstants.ControlCmdType.AUTO_CALF_GLIDE,
											FunctionFootPageLuxe.CMD_CALF_GLIDE_ARRAY[FunctionFootPageLuxe.sCurrentCalfGlideLevel]);
						}
						if (FunctionFootPageLuxe.sCurrentVibrationLevel == 1) {
							FunctionFootPageLuxe.sCurrentVibrationLevel = 1;
							uInfinityProgramConstants
									.setChangedCmd(
											uInfinityProgramConstants.ControlCmdType.AUTO_VIBRATION,
											FunctionFootPageLuxe.CMD_VIBRATION_ARRAY_COMMANDS[FunctionFootPageLuxe.sCurrentVibrationLevel]);
						}
					}
					/*
					 * luxe init back warm air
					 */
					if (uInfinityProgramConstants.getIsLuxeChair()) {
						// On a luxe chair the back warm air command for the current level is
						// marked changed before the strength levels are synced.
						uInfinityProgramConstants.setChangedCmd(
								uInfinityProgramConstants.ControlCmdType.BACK_WARM_AIR,
								FunctionBackPageLuxe.CMD_WARM_AIR_ARRAY_LUXE[FunctionBackPageLuxe.sCurrentWarmAirLevel]);
					}
					/*
					 * init strength data
					 */
					syncStrengthSettings();
					/*
					 * mark the current commands as changed
					 */
					try {
						// Runs after syncStrengthSettings, so the strength commands it marks come
						// from the copied manual levels. An exception here is printed and the
						// writes below still go ahead.
						setChangedCmdArray();
					} catch (Exception e) {
						e.printStackTrace();
					}
					/*
					 * init function btn commands
					 */
					if (!uInfinityProgramConstants.getIsLuxeChair()) {
						// Non-luxe: each foot function command is written only when isCmdDirty
						// reports its type, and setInitCmd then records the command that was sent.
						if (uInfinityProgramConstants.isCmdDirty(uInfinityProgramConstants.ControlCmdType.AUTO_WARM_AIR)) {
							uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = FunctionFootPage.CMD_WARM_AIR_ARRAY[FunctionFootPage.sCurrentWarmAirLevel];
							writeBtCommand(cmd);
							Thread.sleep(320L);
							uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.AUTO_WARM_AIR, cmd);
						}
						if (uInfinityProgramConstants.isCmdDirty(uInfinityProgramConstants.ControlCmdType.AUTO_CALF_GLIDE)) {
							uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = FunctionFootPage.CMD_CALF_GLIDE_ARRAY[FunctionFootPage.sCurrentCalfGlideLevel];
							writeBtCommand(cmd);
							Thread.sleep(320L);
							uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.AUTO_CALF_GLIDE, cmd);
						}
						if (uInfinityProgramConstants.isCmdDirty(uInfinityProgramConstants.ControlCmdType.AUTO_VIBRATION)) {
							uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = FunctionFootPage.CMD_VIBRATION_ARRAY_COMMANDS[FunctionFootPage.sCurrentVibrationLevel];
							writeBtCommand(cmd);
							Thread.sleep(320L);
							uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.AUTO_VIBRATION, cmd);
						}
					} else {
						// Luxe: the back warm air command is written every time, unlike the foot
						// commands that follow.
						uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = FunctionBackPageLuxe.CMD_WARM_AIR_ARRAY[FunctionBackPageLuxe.sCurrentWarmAirLevel];
						writeBtCommand(cmd);
						Thread.sleep(320L);
						uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.BACK_WARM_AIR, cmd);

						// For the air bed the foot warm air is written even when not dirty. A
						// level of -1 cannot index the array, so for the air bed it is first set
						// to 3.
						if (uInfinityProgramConstants.isCmdDirty(uInfinityProgramConstants.ControlCmdType.AUTO_WARM_AIR) || isAirBed) {
							if (FunctionFootPageLuxe.sCurrentWarmAirLevel == -1
									&& isAirBed)
								FunctionFootPageLuxe.sCurrentWarmAirLevel = 3;
							cmd = FunctionFootPageLuxe.CMD_WARM_AIR_ARRAY[FunctionFootPageLuxe.sCurrentWarmAirLevel];
							writeBtCommand(cmd);
							Thread.sleep(320L);
							uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.AUTO_WARM_AIR, cmd);
						}
						if (uInfinityProgramConstants.isCmdDirty(uInfinityProgramConstants.ControlCmdType.AUTO_CALF_GLIDE) || isAirBed) {
							// The air bed uses its own calf glide level and array, and a level of
							// -1 becomes 1 before indexing.
							if (isAirBed && FunctionFootPageLuxe.sCurrentCalfGlideLevelAir == -1)
								FunctionFootPageLuxe.sCurrentCalfGlideLevelAir = 1;
							cmd = isAirBed ? FunctionFootPageLuxe.CMD_CALF_GLIDE_ARRAY_AIR[FunctionFootPageLuxe.sCurrentCalfGlideLevelAir]
									: FunctionFootPageLuxe.CMD_CALF_GLIDE_ARRAY[FunctionFootPageLuxe.sCurrentCalfGlideLevel];
							writeBtCommand(cmd);
							Thread.sleep(320L);
							uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.AUTO_CALF_GLIDE, cmd);
						}
						if (uInfinityProgramConstants.isCmdDirty(uInfinityProgramConstants.ControlCmdType.AUTO_VIBRATION) || isAirBed) {
							// For the air bed a vibration level of -1 becomes 2 before indexing.
							if (FunctionFootPageLuxe.sCurrentVibrationLevel == -1
									&& isAirBed)
								FunctionFootPageLuxe.sCurrentVibrationLevel = 2;
							cmd = FunctionFootPageLuxe.CMD_VIBRATION_ARRAY_COMMANDS[FunctionFootPageLuxe.sCurrentVibrationLevel];
							writeBtCommand(cmd);
							Thread.sleep(320L);
							uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.AUTO_VIBRATION, cmd);
						}
					}
					/*
					 * init strength btn commands
					 */
					uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd;

					// Strength commands follow, each taken from the ordinal of its page's current
					// level and written only when dirty, in the order upper arms, lower arms,
					// thighs, seat, shoulder, lower back.
					if (uInfinityProgramConstants.isCmdDirty(uInfinityProgramConstants.ControlCmdType.UPPER_ARMS_STRENGTH)) {
						cmd = StrengthAdjustmentAirPage.CMD_UPPER_ARMS_ARRAY[StrengthAdjustmentAirPage.sCurrentUpperArmsLevel
								.ordinal()];
						writeBtCommand(cmd);
						Thread.sleep(320L);
						uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.UPPER_ARMS_STRENGTH, cmd);
					}
					if (uInfinityProgramConstants.isCmdDirty(uInfinityProgramConstants.ControlCmdType.LOWER_ARMS_STRENGTH)) {
						cmd = StrengthAdjustmentAirPage.CMD_LOWER_ARMS_ARRAY[StrengthAdjustmentAirPage.sCurrentLowerArmsLevel
								.ordinal()];
						writeBtCommand(cmd);
						Thread.sleep(320L);
						uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.LOWER_ARMS_STRENGTH, cmd);
					}
					if (uInfinityProgramConstants.isCmdDirty(uInfinityProgramConstants.ControlCmdType.THIGHS_STRENGTH)) {
						cmd = StrengthAdjustmentAirPage.CMD_THIGHS_ARRAY[StrengthAdjustmentAirPage.sCurrentThighsLevel
								.ordinal()];
						writeBtCommand(cmd);
						Thread.sleep(320L);
						uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.THIGHS_STRENGTH, cmd);
					}
					if (uInfinityProgramConstants.isCmdDirty(uInfinityProgramConstants.ControlCmdType.SEAT_STRENGTH)) {
						cmd = StrengthAdjustmentAirPage.CMD_SEAT_ARRAY[StrengthAdjustmentAirPage.sCurrentSeatLevel
								.ordinal()];
						writeBtCommand(cmd);
						Thread.sleep(320L);
						uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.SEAT_STRENGTH, cmd);
					}
					if (uInfinityProgramConstants.isCmdDirty(uInfinityProgramConstants.ControlCmdType.SHOULDER_STRENGTH)) {
						cmd = StrengthAdjustmentBackPage.CMD_SHOULDER_ARRAY[StrengthAdjustmentBackPage.sCurrentShoulderLevel
								.ordinal()];
						writeBtCommand(cmd);
						Thread.sleep(320L);
						uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.SHOULDER_STRENGTH, cmd);
					}
					if (uInfinityProgramConstants.isCmdDirty(uInfinityProgramConstants.ControlCmdType.LOWER_BACK_STRENGTH)) {
						cmd = StrengthAdjustmentBackPage.CMD_LOWER_BACK_ARRAY[StrengthAdjustmentBackPage.sCurrentLowerBackLevel
								.ordinal()];
						writeBtCommand(cmd);
						// The last write has no pause after it, since nothing else is sent.
						uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.LOWER_BACK_STRENGTH, cmd);
					}
				} catch (Exception e) {
					// Any exception, including an interrupted sleep, ends the remaining writes and
					// is only printed.
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Marks the commands of the current function and strength levels as
	 * changed
	 */
	private void setChangedCmdArray() {
		/*
		 * function pages
		 */
		if (!uInfinityProgramConstants.getIsLuxeChair()) {
			// Non-luxe marks the foot warm air, calf glide and vibration commands from
			// FunctionFootPage. Luxe also marks back warm air and reads from the luxe page arrays.
			uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = FunctionFootPage.CMD_WARM_AIR_ARRAY[FunctionFootPage.sCurrentWarmAirLevel];
			uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.AUTO_WARM_AIR, cmd);
			cmd = FunctionFootPage.CMD_CALF_GLIDE_ARRAY[FunctionFootPage.sCurrentCalfGlideLevel];
			uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.AUTO_CALF_GLIDE, cmd);
			cmd = FunctionFootPage.CMD_VIBRATION_ARRAY_COMMANDS[FunctionFootPage.sCurrentVibrationLevel];
			uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.AUTO_VIBRATION, cmd);
		} else {
			uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = FunctionBackPageLuxe.CMD_WARM_AIR_ARRAY[FunctionBackPageLuxe.sCurrentWarmAirLevel];
			uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.BACK_WARM_AIR, cmd);
			cmd = FunctionFootPageLuxe.CMD_WARM_AIR_ARRAY[FunctionFootPageLuxe.sCurrentWarmAirLevel];
			uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.AUTO_WARM_AIR, cmd);
			cmd = FunctionFootPageLuxe.CMD_CALF_GLIDE_ARRAY[FunctionFootPageLuxe.sCurrentCalfGlideLevel];
			uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.AUTO_CALF_GLIDE, cmd);
			cmd = FunctionFootPageLuxe.CMD_VIBRATION_ARRAY_COMMANDS[FunctionFootPageLuxe.sCurrentVibrationLevel];
			uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.AUTO_VIBRATION, cmd);
		}
		/*
		 * strength pages
		 */
		uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd = StrengthAdjustmentAirPage.CMD_UPPER_ARMS_ARRAY[StrengthAdjustmentAirPage.sCurrentUpperArmsLevel
				.ordinal()];
		// The strength commands of all six areas are marked whatever the chair type.
		uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.UPPER_ARMS_STRENGTH, cmd);
		cmd = StrengthAdjustmentAirPage.CMD_LOWER_ARMS_ARRAY[StrengthAdjustmentAirPage.sCurrentLowerArmsLevel
				.ordinal()];
		uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.LOWER_ARMS_STRENGTH, cmd);
		cmd = StrengthAdjustmentAirPage.CMD_THIGHS_ARRAY[StrengthAdjustmentAirPage.sCurrentThighsLevel.ordinal()];
		uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.THIGHS_STRENGTH, cmd);
		cmd = StrengthAdjustmentAirPage.CMD_SEAT_ARRAY[StrengthAdjustmentAirPage.sCurrentSeatLevel.ordinal()];
		uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.SEAT_STRENGTH, cmd);
		cmd = StrengthAdjustmentBackPage.CMD_SHOULDER_ARRAY[StrengthAdjustmentBackPage.sCurrentShoulderLevel
				.ordinal()];

		uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.SHOULDER_STRENGTH, cmd);
		cmd = StrengthAdjustmentBackPage.CMD_LOWER_BACK_ARRAY[StrengthAdjustmentBackPage.sCurrentLowerBackLevel
				.ordinal()];
		uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.LOWER_BACK_STRENGTH, cmd);
	}

	/**
	 * Copies the manual massage strength levels into the automatic ones and
	 * saves them to the settings
	 */
	private void syncStrengthSettings() {
		// Each automatic level is replaced by its manual counterpart, and its ordinal is saved
		// under the matching settings key, so the strength pages start from the manual values.
		StrengthAdjustmentBackPage.sCurrentShoulderLevel = ManualMassageSettingsBackSecondPage.sCurrentManualShoulderLevel;
		AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_BACK_SHOULDER.ordinal(),
				StrengthAdjustmentBackPage.sCurrentShoulderLevel.ordinal());
		StrengthAdjustmentBackPage.sCurrentLowerBackLevel = ManualMassageSettingsBackSecondPage.sCurrentManualLowerBackLevel;
		AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_BACK_LOWER_BACK.ordinal(),
				StrengthAdjustmentBackPage.sCurrentLowerBackLevel.ordinal());
		StrengthAdjustmentAirPage.sCurrentUpperArmsLevel = ManualMassageSettingsAirSecondPage.sCurrentManualUpperArmsLevel;
		AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_UPPER_ARM.ordinal(),
				StrengthAdjustmentAirPage.sCurrentUpperArmsLevel.ordinal());
		StrengthAdjustmentAirPage.sCurrentLowerArmsLevel = ManualMassageSettingsAirSecondPage.sCurrentManualLowerArmsLevel;
		AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_LOWER_ARM.ordinal(),
				StrengthAdjustmentAirPage.sCurrentLowerArmsLevel.ordinal());
		StrengthAdjustmentAirPage.sCurrentThighsLevel = ManualMassageSettingsAirSecondPage.sCurrentManualThighsLevel;
		AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_THIGH.ordinal(),
				StrengthAdjustmentAirPage.sCurrentThighsLevel.ordinal());
		StrengthAdjustmentAirPage.sCurrentSeatLevel = ManualMassageSettingsAirSecondPage.sCurrentManualSeatLevel;
		AppSettings.setSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_SEAT.ordinal(),
				StrengthAdjustmentAirPage.sCurrentSeatLevel.ordinal());
	}

	@Override
	public void onClick(View v) {
		// The three menu buttons do nothing while the motor lift runs; otherwise each one moves
		// the highlight and opens its screen.
		if (v.getId() == R.id.top_panel_back_btn) {
			onBackPressed();
		} else if (v.getId() == R.id.top_panel_home_btn) {
			backToHomeScreen();
		} else if (v.getId() == R.id.massage_program_control_panel_menu_strength_btn) {
			if (getIsMotorLiftRun())
				return;
			setSelectedButton(v.getId());
			Intent intent = new Intent(this, StrengthAdjustmentActivity.class);
			intent.putExtra("EXTRA_MASSAGE_PROGRAM_INDEX", mMassageProgramIndex);
			startActivity(intent);
		} else if (v.getId() == R.id.massage_program_control_panel_menu_function_btn) {
			if (getIsMotorLiftRun())
				return;
			setSelectedButton(v.getId());
			// Luxe chairs open the luxe function screen and other chairs the standard one.
			Intent intent = new Intent(this,
					uInfinityProgramConstants.getIsLuxeChair() ? FunctionActivityLuxe.class : FunctionActivity.class);
			intent.putExtra("EXTRA_MASSAGE_PROGRAM_INDEX", mMassageProgramIndex);
			startActivity(intent);
		} else if (v.getId() == R.id.massage_program_control_panel_menu_position_btn) {
			if (getIsMotorLiftRun())
				return;
			setSelectedButton(v.getId());
			Intent intent = new Intent(this, ShoulderAdjustmentActivity.class);
			// Passes the last reported shoulder position as the start index.
			intent.putExtra("EXTRA_INIT_SHOULDER_POS_IDX", mCurrentShoulderPosIndex);
			startActivity(intent);
		} else if (v.getId() == R.id.massage_program_control_stop_btn) {
			// Calls the base stopProgram and then closes this screen.
			stopProgram();
			stopProgramAction();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Frees the decoded bitmaps and clears mIsBitmapInited, so status messages that arrive
		// later no longer draw the controls.
		freeAllBitmaps();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// On return from a sub-screen the activity closes if no program is active. Otherwise the
		// latest cached status is replayed, so the display matches the chair without waiting for a
		// new message; a null status is ignored by the listener.
		if (!getIsAnyProgramActive())
			finish();
		else
			mbtBtMessageHandleListener.handleInfoStatusMsg(getLatestuInfinityInfo());
	}

	/**
	 * Resets all three menu buttons to the normal image and text colour, then highlights the one
	 * whose id matches; any other id leaves all three normal.
	 */
	private void setSelectedButton(int viewId) {
		mFunctionBtnImageView.setImageResource(R.drawable.massage_program_control_function);
		mStrengthBtnImageView.setImageResource(R.drawable.massage_program_control_strength);
		mPositionBtnImageView.setImageResource(R.drawable.massage_program_control_position);
		mFunctionBtnTextView.setTextColor(getResources().getColor(R.color.massage_program_control_panel_menu_text));
		mStrengthBtnTextView.setTextColor(getResources().getColor(R.color.massage_program_control_panel_menu_text));
		mPositionBtnTextView.setTextColor(getResources().getColor(R.color.massage_program_control_panel_menu_text));
		switch (viewId) {
		case R.id.massage_program_control_panel_menu_function_btn:
			mFunctionBtnImageView.setImageResource(R.drawable.massage_program_control_function_onpress);
			mFunctionBtnTextView.setTextColor(getResources().getColor(
					R.color.massage_program_control_panel_menu_text_onpress));
			break;
		case R.id.massage_program_control_panel_menu_strength_btn:
			mStrengthBtnImageView.setImageResource(R.drawable.massage_program_control_strength_onpress);
			mStrengthBtnTextView.setTextColor(getResources().getColor(
					R.color.massage_program_control_panel_menu_text_onpress));
			break;
		case R.id.massage_program_control_panel_menu_position_btn:
			mPositionBtnImageView.setImageResource(R.drawable.massage_program_control_position_onpress);
			mPositionBtnTextView.setTextColor(getResources().getColor(
					R.color.massage_program_control_panel_menu_text_onpress));
			break;
		default:
			break;
		}
	}

	private void initAllBitmaps() {
		// Each body-part bitmap is decoded once here, and setIsControlOn reuses it every time that
		// part turns on.
		mShoulderBitmap = BitmapHelper.decodeFromRes(getApplicationContext(),
				R.drawable.massage_program_control_shoulder);
		mBackBitmap = BitmapHelper.decodeFromRes(getApplicationContext(), R.drawable.massage_program_control_back);
		mFeetBitmap = BitmapHelper.decodeFromRes(getApplicationContext(), R.drawable.massage_program_control_feet);
		mArmBitmap = BitmapHelper.decodeFromRes(getApplicationContext(), R.drawable.massage_program_control_arm);
		mThighBitmap = BitmapHelper.decodeFromRes(getApplicationContext(), R.drawable.massage_program_control_thigh);
		mSeatBitmap = BitmapHelper.decodeFromRes(getApplicationContext(), R.drawable.massage_program_control_seat);
		mFootBitmap = BitmapHelper.decodeFromRes(getApplicationContext(), R.drawable.massage_program_control_foot);
		mVibrationBitmap = BitmapHelper.decodeFromRes(getApplicationContext(),
				R.drawable.massage_program_control_vibration);
		mRollerMotorBitmap = BitmapHelper.decodeFromRes(getApplicationContext(),
				R.drawable.massage_program_control_roller_motor);

		// The body base image depends on the chair type: luxe chairs use the variant without a
		// head.
		mBodyBaseBitmap = BitmapHelper.decodeFromRes(
				getApplicationContext(),
				uInfinityProgramConstants.getIsLuxeChair() ? R.drawable.massage_program_control_body_base_no_head
						: R.drawable.massage_program_control_body_base);
		mBodyBaseImageView.setImageBitmap(mBodyBaseBitmap);

		// The heater is a background frame animation kept hidden until setIsHeaterOn starts it.
		// That method casts this background to AnimationDrawable, so it must be set first.
		mHeaterImageView.setBackgroundResource(R.drawable.massage_program_control_heater);
		mHeaterImageView.setVisibility(View.INVISIBLE);

		// All on/off fields are still false at this point, so each setter returns without changing
		// anything.
		stopAllControls();

		mIsBitmapInited = true;
	}

	private void freeAllBitmaps() {
		// Frees the icon and roller bitmaps held as view tags as well as every decoded body
		// bitmap.
		freeBitmap((Bitmap) mProgramIconImageView.getTag());
		freeBitmap((Bitmap) mBackRollerImageView.getTag());
		freeBitmap(mShoulderBitmap);
		freeBitmap(mBackBitmap);
		freeBitmap(mFeetBitmap);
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
	 * Reads the pause state after the base activity has toggled it. Paused gives the stop area the
	 * pause colour and clears the body display; resumed makes it transparent and leaves the next
	 * status message to redraw.
	 */
	private void togglePauseAction() {
		findViewById(R.id.massage_program_control_stop_btn_layout).setBackgroundColor(
				getIsProgramPaused() ? getResources().getColor(R.color.program_pause_bg) : Color.TRANSPARENT);
		if (getIsProgramPaused()) {
			stopAllControls();
		}
	}

	private void stopProgramAction() {
		finish();
	}

	/**
	 * Redraws only when the minute value changes, and then sets the text and picks a bar stage
	 * from quarter thresholds of the program's timer command.
	 */
	private void setTimerMinute(int value) {
		if (mRemainTimeInMinute != value) {
			mRemainTimeInMinute = value;
			mTimerTextView.setText(value + " " + getString(R.string.massage_program_control_panel_min));

			uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND curTimerCmd = uInfinityProgramConstants.getTimerCommand(this,
					mMassageProgramIndex);
			int thresholdQuarter = 0;
			int thresholdHalf = 0;
			int thresholdThreeQuarter = 0;
			int thresholdFull = 0;
			if (curTimerCmd == uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.TMR_15MIN) {
				thresholdQuarter = 3;
				thresholdHalf = 6;
				thresholdThreeQuarter = 9;
				thresholdFull = 12;
			} else if (curTimerCmd == uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.TMR_10MIN) {
				thresholdQuarter = 2;
				thresholdHalf = 4;
				thresholdThreeQuarter = 6;
				thresholdFull = 8;
			} else if (curTimerCmd == uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.TMR_5MIN) {
				thresholdQuarter = 1;
				thresholdHalf = 2;
				thresholdThreeQuarter = 3;
				thresholdFull = 4;
			}
			// For TMR_10MIN the thresholds are 2, 4, 6 and 8, so 7 minutes is above 6 but not 8,
			// which gives stage 4. For any other timer command every threshold is 0, so any
			// positive value gives stage 5 and 0 or less gives stage 0.
			int index = mRemainTimeInMinute > thresholdFull ? 5
					: mRemainTimeInMinute > thresholdThreeQuarter ? 4 : mRemainTimeInMinute > thresholdHalf ? 3
							: mRemainTimeInMinute > thresholdQuarter ? 2 : mRemainTimeInMinute > 0 ? 1 : 0;
			// Stages 0 to 5 select the matching progress drawable.
			mTimerBar.setImageResource(new int[] { R.drawable.massage_program_timer_progress_0,
					R.drawable.massage_program_timer_progress_1, R.drawable.massage_program_timer_progress_2,
					R.drawable.massage_program_timer_progress_3, R.drawable.massage_program_timer_progress_4,
					R.drawable.massage_program_timer_progress_5 }[index]);
		}
	}

	private void setUpControls(uInfinityComProtocol.uInfinityInfo info) {
		// The foot area is shown as disabled whenever getIsFootReady reports false for this
		// status.
		setIsFootDisableOn(!getIsFootReady(info));
		setBackRollerPosition(info.getRollerPos());
		setIsShoulderOn(info.Air_Shoulder());
		setIsArmOn(info.Air_Arm());
		setIsThighOn(info.Air_Thigh());
		setIsSeatOn(info.Air_Seat());
		setIsFootOn(info.FootKnead());
		setIsVibrationOn(info.Vibrate());
		// The heater flag drives both the heater animation and, on luxe chairs, the feet heat
		// image.
		setIsHeaterOn(info.Heater());
		setIsRollerMotorOn(info.Motor_Roller());
		setIsBackOn(info.Air_BackWarm());
		setIsFeetHeatOn(info.Heater());

		// Tap, knead, and tap-and-knead share one image view. When both motors run, only the
		// combined animation is shown. A motor going off is applied before one going on, so turning
		// off does not hide the animation just started.
		boolean isOverrideBtnOn = info.Motor_Knead() && info.Motor_Tap();
		if (isOverrideBtnOn) {
			setIsTapMotorOn(false);
			setIsKneadMotorOn(false);
		}
		setIsTapAndKneadMotorOn(isOverrideBtnOn);
		if (!isOverrideBtnOn) {
			if (info.Motor_Tap()) {
				setIsKneadMotorOn(false);
				setIsTapMotorOn(true);
			} else {
				setIsTapMotorOn(false);
				setIsKneadMotorOn(info.Motor_Knead());
			}
		}
	}

	/**
	 * Turns off the display of all body parts and motors
	 */
	private void stopAllControls() {
		AppLog.e("stop all controls");
		// Each setter acts only when the value changes, so parts that are already off are left as
		// they are.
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
		setIsFeetHeatOn(false);
	}

	private void setIsFootDisableOn(boolean value) {
		mFootDisableImageView.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
	}

	private void setBackRollerPosition(int idx) {
		// Frees the previous roller bitmap kept in the view tag before decoding the new frame. It
		// then stores the new bitmap in the tag so the next call or freeAllBitmaps can release it,
		// and this runs on every status refresh.
		freeBitmap((Bitmap) mBackRollerImageView.getTag());

		Bitmap b = BitmapHelper.decodeFromRes(getApplicationContext(), BACK_ROLLER_IMG_RES_ARRAY[idx]);
		mBackRollerImageView.setImageBitmap(b);
		mBackRollerImageView.setTag(b);
	}

	/**
	 * Each part setter below follows the same pattern: it updates the field and calls
	 * setIsControlOn only on a change.
	 */
	private void setIsShoulderOn(boolean value) {
		if (mIsShoulderOn != value) {
			mIsShoulderOn = value;
			setIsControlOn(mIsShoulderOn, mShoulderImageView);
		}
	}

	private void setIsArmOn(boolean value) {
		if (mIsArmOn != value) {
			mIsArmOn = value;
			setIsControlOn(mIsArmOn, mArmImageView);
		}
	}

	private void setIsThighOn(boolean value) {
		if (mIsThighOn != value) {
			mIsThighOn = value;
			setIsControlOn(mIsThighOn, mThighImageView);
		}
	}

	private void setIsSeatOn(boolean value) {
		if (mIsSeatOn != value) {
			mIsSeatOn = value;
			setIsControlOn(mIsSeatOn, mSeatImageView);
		}
	}

	private void setIsFootOn(boolean value) {
		if (mIsFootOn != value) {
			mIsFootOn = value;
			setIsControlOn(mIsFootOn, mFootImageView);
		}
	}

	private void setIsVibrationOn(boolean value) {
		if (mIsVibrationOn != value) {
			mIsVibrationOn = value;
			setIsControlOn(mIsVibrationOn, mVibrationImageView);
		}
	}

	private void setIsBackOn(boolean value) {
		// The back and feet heat images are used only on luxe chairs; on other chairs these calls
		// do nothing and the fields stay false.
		if (!uInfinityProgramConstants.getIsLuxeChair())
			return;

		if (mIsBackOn != value) {
			mIsBackOn = value;
			setIsControlOn(mIsBackOn, mBackImageView);
		}
	}

	private void setIsFeetHeatOn(boolean value) {
		if (!uInfinityProgramConstants.getIsLuxeChair())
			return;

		if (mIsFeetHeatOn != value) {
			mIsFeetHeatOn = value;
			setIsControlOn(mIsFeetHeatOn, mFeetHeatImageView);
		}
	}

	private void setIsHeaterOn(boolean value) {
		// The early return keeps a running heater animation from being restarted by repeated
		// status messages.
		if (mIsHeaterOn == value) {
			return;
		}
		mIsHeaterOn = value;

		AnimationDrawable frameAni = (AnimationDrawable) mHeaterImageView.getBackground();
		if (value) {
			frameAni.start();
			mHeaterImageView.setVisibility(View.VISIBLE);
		} else {
			frameAni.stop();
			mHeaterImageView.setVisibility(View.INVISIBLE);
		}
	}

	private void setIsRollerMotorOn(boolean value) {
		if (mIsRollerMotorOn != value) {
			mIsRollerMotorOn = value;
			mRollerMotorImageView.setImageBitmap(value ? mRollerMotorBitmap : null);
		}
	}

	/**
	 * Tap, knead and combined share mTapAndKneadMotorImageView. Turning one on swaps in its own
	 * animation as the background, while turning one off stops whatever animation is current and
	 * hides the shared view, so setUpControls turns motors off before turning one on.
	 */
	private void setIsTapMotorOn(boolean value) {
		if (mIsTapMotorOn == value) {
			return;
		}
		mIsTapMotorOn = value;

		if (value)
			mTapAndKneadMotorImageView.setBackgroundResource(R.drawable.massage_program_control_tap_motor);
		AnimationDrawable frameAni = (AnimationDrawable) mTapAndKneadMotorImageView.getBackground();
		if (value) {
			frameAni.start();
			mTapAndKneadMotorImageView.setVisibility(View.VISIBLE);
		} else {
			// getBackground can be null when the view has no background, so the stop call is
			// guarded.
			if (frameAni != null) {
				frameAni.stop();
			}
			mTapAndKneadMotorImageView.setVisibility(View.INVISIBLE);
		}
	}

	private void setIsKneadMotorOn(boolean value) {
		if (mIsKneadMotorOn == value) {
			return;
		}
		mIsKneadMotorOn = value;

		// Same shared-view rule as setIsTapMotorOn, using the knead animation.
		if (value)
			mTapAndKneadMotorImageView.setBackgroundResource(R.drawable.massage_program_control_knead_motor);
		AnimationDrawable frameAni = (AnimationDrawable) mTapAndKneadMotorImageView.getBackground();
		if (value) {
			frameAni.start();
			mTapAndKneadMotorImageView.setVisibility(View.VISIBLE);
		} else {
			if (frameAni != null) {
				frameAni.stop();
			}
			mTapAndKneadMotorImageView.setVisibility(View.INVISIBLE);
		}
	}

	private void setIsTapAndKneadMotorOn(boolean value) {
		if (mIsTapAndKneadMotorOn == value) {
			return;
		}
		mIsTapAndKneadMotorOn = value;

		// Same shared-view rule, using the combined tap-and-knead animation.
		if (value)
			mTapAndKneadMotorImageView
					.setBackgroundResource(R.drawable.massage_program_control_tap_and_knead_motor);
		AnimationDrawable frameAni = (AnimationDrawable) mTapAndKneadMotorImageView.getBackground();
		if (value) {
			frameAni.start();
			mTapAndKneadMotorImageView.setVisibility(View.VISIBLE);
		} else {
			if (frameAni != null) {
				frameAni.stop();
			}
			mTapAndKneadMotorImageView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Off clears both the image and the animation. On picks the decoded bitmap that belongs to the
	 * view by identity and plays the grow animation; a view not matched below gets only the
	 * animation.
	 */
	private void setIsControlOn(boolean isOn, ImageView imgView) {
		if (!isOn) {
			imgView.setImageBitmap(null);
			imgView.setAnimation(null);
		} else {
			if (imgView == mShoulderImageView) {
				imgView.setImageBitmap(mShoulderBitmap);
			} else if (imgView == mArmImageView) {
				imgView.setImageBitmap(mArmBitmap);
			} else if (imgView == mThighImageView) {
				imgView.setImageBitmap(mThighBitmap);
			} else if (imgView == mSeatImageView) {
				imgView.setImageBitmap(mSeatBitmap);
			} else if (imgView == mFootImageView) {
				imgView.setImageBitmap(mFootBitmap);
			} else if (imgView == mVibrationImageView) {
				imgView.setImageBitmap(mVibrationBitmap);
			} else if (imgView == mBackImageView) {
				imgView.setImageBitmap(mBackBitmap);
			}  else if (imgView == mFeetHeatImageView) {
				imgView.setImageBitmap(mFeetBitmap);
			}

			// The grow animation is loaded anew each time a part turns on.
			imgView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.massage_control_grow));
		}
	}

	/**
	 * Shows the stored image file in the view, downloading it first when it
	 * does not exist yet
	 * 
	 * @param fileName
	 * @param fileExt
	 * @param imageView
	 */
	private Bitmap getAndSetBitmapWithFileName(final String fileName, final String fileExt,
			final ImageView imageView) {
		// Files are kept in the app's external files directory, named as fileName followed by
		// fileExt.
		final String finalFilePath = getExternalFilesDir(null) + File.separator + fileName + fileExt;
		if (FileHelper.isFileExist(finalFilePath)) {
			imageView.setImageBitmap(BitmapHelper.decodeFromFile(getApplicationContext(), finalFilePath));
		} else {
			// A missing file is downloaded to that path, with the file name sent as the Guid query
			// value, and the view is set from the saved file when the download completes; an error
			// is only logged.
			mServerRequestHelper.getDownloadRequest(
					"http://images.example/showuploadphoto.ashx?Guid=" + fileName, finalFilePath, new OnServerResponseListener() {

						@Override
						public void onError() {
							AppLog.e("getAndSetBitmapWithFileName onError");
						}

						@Override
						public void onProgress(int value) {
						}

						@Override
						public void onComplete(Object result) {
							imageView.setImageBitmap(BitmapHelper.decodeFromFile(getApplicationContext(),
									finalFilePath));
						}
					});
		}
		// Returns null in every case; the image reaches the caller only through the view.
		return null;
	}

}
