/*
 * Drives a register-based request and reply protocol with a massage chair over mStreamService.
 * Outgoing requests go through readRFA and writeRFA, and replies arrive in eventDRDY, which
 * decodes them into uInfinityInfo, ProgInfo entries or mParameter. eventDRDY then hands each
 * well-formed frame to _initParse while initialization runs, or to _downloadParse while a download
 * or delete runs. Each request step arms a timeout on a one-thread scheduler; when it fires, the
 * state rolls back to the step that sent the request and resends it, until the retries run out.
 * connect must reach COMPLETED before operation commands, parameter writes, program selection,
 * downloads or deletes go out.
 */
package com.peldatra.android.uinfinitydemo.Protocol;

import android.util.Log;

import com.quaritec.uInfinity.ui.FunctionBackPage;
import com.quaritec.uInfinity.ui.FunctionFootPage;
import com.quaritec.uInfinity.ui.FunctionHeadPageLuxe;
import com.quaritec.uInfinity.ui.ManualMassageSettingsAirFirstPage;
import com.quaritec.uInfinity.ui.ManualMassageSettingsAirSecondPage;
import com.quaritec.uInfinity.ui.ManualMassageSettingsAirSecondPageLuxe;
import com.quaritec.uInfinity.ui.ManualMassageSettingsBackFirstPage;
import com.quaritec.uInfinity.ui.ManualMassageSettingsBackFirstPageLuxe;
import com.quaritec.uInfinity.ui.ManualMassageSettingsBackSecondPage;
import com.quaritec.uInfinity.ui.ManualMassageSettingsFootPage;
import com.quaritec.uInfinity.ui.ManualMassageSettingsHeadPageLuxe;
import com.quaritec.uInfinity.ui.StrengthAdjustmentAirPage;
import com.quaritec.uInfinity.ui.StrengthAdjustmentAirPageLuxe;
import com.quaritec.uInfinity.ui.StrengthAdjustmentBackPage;
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.AppSettings;
import com.peldatra.android.support.ibridge.iBridgeStreamController;
import com.peldatra.android.support.ibridge.iBridgeStreamService;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Extending the stream controller is what routes incoming register frames to eventDRDY.
 * Implementing the constants interface lets the enums be named without qualification, as in
 * setPara0.
 */
public class uInfinityComProtocol extends iBridgeStreamController implements uInfinityComProtocolConstants {
	private static final String TAG = "uInfinityComProtocol";
	
	/**
	 * A step is sent at most three times: the first and second timeouts resend it, and the third
	 * sets TIMEOUT.
	 */
	private static final int INIT_MAX_RETRY_COUNT = 3;
	/**
	 * Time in milliseconds that _init waits for a reply before TimerRunnable fires.
	 */
	private static final int INIT_TIMEOUT = 3000;
	private static final int DOWNLOAD_MAX_RETRY_COUNT = INIT_MAX_RETRY_COUNT;
	/**
	 * Time in milliseconds that _download waits for a reply before TimerDownloadRunnable fires.
	 */
	private static final int DOWNLOAD_TIMEOUT = 10000;
	
	private static final int UI_DOWNLOAD_STATUS_TIMEOUT = 1000;
	/**
	 * startDownload picks the program path or the bitmap path by whether the file name ends with
	 * one of these strings.
	 */
	private static final String EXT_PROG = "dat";
	private static final String EXT_UIBITMAP = "bmp";
	/**
	 * Index written into each page header by _dataPage; it restarts at 0 for every page request
	 * from the chair.
	 */
	private int mDownloadPageIndex;
	/**
	 * Pages still to send for the chair's current request; _downloadDataPage counts it down.
	 */
	private int mDownloadTotalPages;
	/**
	 * Byte offset in mDownloadData of the next page; the chair sets it in a cmd 32 request, and
	 * each page sent advances it.
	 */
	private int mDownloadAddress;
	/**
	 * Taken from one unsigned byte of the cmd 32 request, so it lies in 0..255.
	 */
	private int mDownloadPageSize;
	/**
	 * Whole file read into memory by startDownload; pages are slices of it.
	 */
	private byte[] mDownloadData;
	/**
	 * Last percentage reported, so the progress event fires only when the whole-number percent
	 * changes.
	 */
	private int mDownloadProgress;

	/**
	 * May be null; every callback site checks for null first.
	 */
	private uInfinityComProtocolEvent mEvent;
	/**
	 * A single worker thread runs every timeout callback, for initialization and for downloads.
	 */
	private ScheduledExecutorService mExecutorService;
	/**
	 * Current init timer. TimerRunnable compares itself with this field, so a timer that has been
	 * replaced or cleared does nothing when it fires late.
	 */
	private TimerRunnable mTimerRunnable;
	/**
	 * One future shared by the init timer and the download timer; cancelling it stops whichever
	 * timeout is pending.
	 */
	private ScheduledFuture<?> mTimerRunnableHandler;
	private TimerDownloadRunnable mTimerDownloadRunnable;

	/**
	 * Null until the first valid 12-byte status frame arrives, so getStatusInfo can return null.
	 */
	private uInfinityInfo mInfo;
	private uInfinityParameter mParameter;

	/**
	 * Drives the init sequence; isInitialized, isInitializing and eventDRDY's routing all read it.
	 */
	private STATE_UINFINITY_INIT mInitState;
	/**
	 * The state that sent the pending request; TimerRunnable swaps it back in to resend that
	 * request.
	 */
	private STATE_UINFINITY_INIT mInitPrevState;

	/**
	 * Drives the download or delete sequence; the init state is checked first when frames are
	 * routed.
	 */
	private STATE_UINFINITY_DOWNLOAD mDownloadState;
	/**
	 * The download state that sent the pending request, used by TimerDownloadRunnable to step
	 * back.
	 */
	private STATE_UINFINITY_DOWNLOAD mDownloadPrevState;

	/**
	 * The selected program; startDownload and delete do nothing while this is null.
	 */
	private ProgInfo mCurrentProgInfo;
	/**
	 * Keyed by program number 21..74; connect fills it with fresh records.
	 */
	private Hashtable<Byte, ProgInfo> mProgInfoHashTable;

	/**
	 * Decoded copy of the 12-byte status frame. The outer class writes the fields directly in
	 * eventDRDY; callers only read them through the getters.
	 */
	public class uInfinityInfo {

		private uInfinityComProtocolConstants.UINFINITY_PROGRAM mActiveProgram = uInfinityComProtocolConstants.UINFINITY_PROGRAM.UNKNOWN;
		// Operation Data Registers
		private boolean Motor_Knead;
		private boolean Motor_Tap;
		private boolean Motor_Roller;
		private boolean FootKnead;
		private boolean Vibrate;
		private boolean Heater;
		private boolean Init;
		private boolean StretchReady;
		private boolean Air_Shoulder;
		private boolean Air_Arm;
		private boolean Air_Thigh;
		private boolean Air_Seat;
		/**
		 * Upper nibble of status byte 1, so 0..15.
		 */
		private int roller_pos;
		/**
		 * From the low 5 bits of status byte 2, so indexes 0..31.
		 */
		private uInfinityComProtocolConstants.UINFINITY_ERROR error;
		/**
		 * Bits 5 and 6 of status byte 2, so 0..3.
		 */
		private int buzzer_control;
		private boolean FootActionReady;
		private boolean BackWarmAir;
		private boolean HeadAirTapping;
		private boolean ShoulderSearchBusy;
		private boolean ShoulderSetBusy;
		private boolean ChairArmReset;
		private boolean ShoulderPosDet;
		private boolean TestMode;
		private boolean Motor_Lift_Run;
		private boolean RollerAtShoulderPos;
		private boolean PwrOnOffCmd;
		/**
		 * Low nibble of status byte 4, so 0..15.
		 */
		private int passed_time;
		private boolean Action;
		private boolean PauseTimeOver;
		private boolean Paused;
		private boolean SW_CoverOpen;
		/**
		 * Low nibble of status byte 5, so 0..15.
		 */
		private int shoulder_pos;
		private boolean SW_ReclineDnLim;
		private boolean SW_ReclineUpLim;
		private boolean SW_FootLiftDnLim;
		private boolean SW_FootLiftUpLim;
		private boolean BluetoothPair;
		private boolean BluetoothPaired;
		private boolean Key_RC_Stop;
		private boolean Storage;
		private boolean ManualParaStatus;
		private boolean BluetoothOn;
		private boolean SW_RollerDnLim;
		private boolean SW_RollerUpLim;
		private boolean Button_FootrestDn;
		private boolean Button_FootrestUp;
		private boolean Button_BackrestDn;
		private boolean Button_BackrestUp;
		private boolean HatConnected;
		/**
		 * Looked up by ID from status byte 8.
		 */
		private uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND rcvd;
		private uInfinityComProtocolConstants.UINFINITY_TIMESET mTimeSet;
		private uInfinityComProtocolConstants.UINFINITY_LANGUAGE mLanguage;

		/**
		 * eventDRDY creates this object lazily and then overwrites every field from the same
		 * frame, so the UNKNOWN values only matter if the object is read before that.
		 */
		uInfinityInfo() {
			mActiveProgram = uInfinityComProtocolConstants.UINFINITY_PROGRAM.UNKNOWN;
			mTimeSet = uInfinityComProtocolConstants.UINFINITY_TIMESET.UNKNOWN;
			mLanguage = uInfinityComProtocolConstants.UINFINITY_LANGUAGE.UNKNOWN;
		}

		public int getPassedTime() {
			return passed_time;
		}

		public uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND getRcvdCommand() {
			return rcvd;
		}

		public uInfinityComProtocolConstants.UINFINITY_ERROR getError() {
			return error;
		}

		public int getShoulderPos() {
			return shoulder_pos;
		}

		public int getRollerPos() {
			return roller_pos;
		}

		public int getBuzzerControl() {
			return buzzer_control;
		}

		public boolean Button_FootrestDn() {
			return Button_FootrestDn;
		}

		public boolean Button_FootrestUp() {
			return Button_FootrestUp;
		}

		public boolean Button_BackrestUp() {
			return Button_BackrestUp;
		}

		public boolean Button_BackrestDn() {
			return Button_BackrestDn;
		}

		public boolean Key_RC_Stop() {
			return Key_RC_Stop;
		}

		public boolean Storage() {
			return Storage;
		}

		public boolean Motor_Knead() {
			return Motor_Knead;
		}

		public boolean Motor_Tap() {
			return Motor_Tap;
		}

		public boolean Motor_Roller() {
			return Motor_Roller;
		}

		public boolean FootKnead() {
			return FootKnead;
		}

		public boolean Vibrate() {
			return Vibrate;
		}

		public boolean Heater() {
			return Heater;
		}

		public boolean Init() {
			return Init;
		}

		public boolean StretchReady() {
			return StretchReady;
		}

		public boolean Air_Shoulder() {
			return Air_Shoulder;
		}

		public boolean Air_Arm() {
			return Air_Arm;
		}

		public boolean Air_Thigh() {
			return Air_Thigh;
		}

		public boolean Air_Seat() {
			return Air_Seat;
		}

		public boolean FootActionReady() {
			return FootActionReady;
		}

		public boolean ShoulderSearchBusy() {
			return ShoulderSearchBusy;
		}

		public boolean ShoulderSetBusy() {
			return ShoulderSetBusy;
		}

		public boolean ChairArmReset() {
			return ChairArmReset;
		}

		public boolean ShoulderPosDet() {
			return ShoulderPosDet;
		}

		public boolean TestMode() {
			return TestMode;
		}

		public boolean Motor_Lift_Run() {
			return Motor_Lift_Run;
		}

		public boolean RollerAtShoulderPos() {
			return RollerAtShoulderPos;
		}

		public boolean PwrOnOffCmd() {
			return PwrOnOffCmd;
		}

		public boolean Action() {
			return Action;
		}

		public boolean PauseTimeOver() {
			return PauseTimeOver;
		}

		public boolean Paused() {
			return Paused;
		}

		public boolean SW_CoverOpen() {
			return SW_CoverOpen;
		}

		public boolean BluetoothPair() {
			return BluetoothPair;
		}

		public boolean BluetoothPaired() {
			return BluetoothPaired;
		}

		public boolean BluetoothOn() {
			return BluetoothOn;
		}

		public boolean ManualParaStatus() {
			return ManualParaStatus;
		}

		public boolean SW_ReclineDnLim() {
			return SW_ReclineDnLim;
		}

		public boolean SW_ReclineUpLim() {
			return SW_ReclineUpLim;
		}

		public boolean SW_FootLiftDnLim() {
			return SW_FootLiftDnLim;
		}

		public boolean SW_FootLiftUpLim() {
			return SW_FootLiftUpLim;
		}

		public boolean SW_RollerDnLim() {
			return SW_RollerDnLim;
		}

		public boolean SW_RollerUpLim() {
			return SW_RollerUpLim;
		}

		public boolean Air_BackWarm() {
			return BackWarmAir;
		}

		public boolean Air_Head_Tapping() {
			return HeadAirTapping;
		}


		public boolean HatConnected() {
			return HatConnected;
		}

		public uInfinityComProtocolConstants.UINFINITY_PROGRAM getActiveProgram() {
			return mActiveProgram;
		}

		public uInfinityComProtocolConstants.UINFINITY_TIMESET getTimeSet() {
			return mTimeSet;
		}

		public uInfinityComProtocolConstants.UINFINITY_LANGUAGE getLanguage() {
			return mLanguage;
		}
	}

	/**
	 * App-side copy of the chair's settings, packed into two 5-byte blocks. The chained setters
	 * return this. setPara0 and setPara1 decode the blocks, and getPara0Bytes and getPara1Bytes
	 * encode them. The outer class also writes fields directly from _updateParameter and
	 * _initParse.
	 */
	public class uInfinityParameter {
		private boolean UpperArm;
		private boolean LowerArm;
		private boolean WarmAir;
		private boolean AutoWarmAir;
		private boolean HeadAir;
		private boolean HeadTapping;
		private boolean SeatAir;
		private boolean ThighAir;
		private boolean AirBedVibSpeed;
		/**
		 * Packed into bit 4 of para1 byte 0.
		 */
		private uInfinityComProtocolConstants.UINFINITY_APPID mAppId = uInfinityComProtocolConstants.UINFINITY_APPID.Android;
		private uInfinityComProtocolConstants.UINFINITY_TYPE mType;
		private uInfinityComProtocolConstants.UINFINITY_ROLLING mRolling;
		private uInfinityComProtocolConstants.UINFINITY_KNEAD_DIRECTION mKneadDirection;
		private uInfinityComProtocolConstants.UINFINITY_STRENGTH mAirBedFootSpeed;
		private uInfinityComProtocolConstants.UINFINITY_STRENGTH mRollingSpeed;
		private uInfinityComProtocolConstants.UINFINITY_STRENGTH mAutoVibration;
		private uInfinityComProtocolConstants.UINFINITY_STRENGTH mAutoCalfGlide;
		private uInfinityComProtocolConstants.UINFINITY_STRENGTH mVibration;
		private uInfinityComProtocolConstants.UINFINITY_STRENGTH mCalfGlide;
		private uInfinityComProtocolConstants.UINFINITY_STRENGTH mSpeed;
		private uInfinityComProtocolConstants.UINFINITY_STRENGTH mBackWarmAir;
		private uInfinityComProtocolConstants.UINFINITY_HEAD_STRENGTH mHeadStrength;
		private uInfinityComProtocolConstants.UINFINITY_3D_STRENGTH mLowBackStrength;
		private uInfinityComProtocolConstants.UINFINITY_3D_STRENGTH mShoulderStrength;
		private uInfinityComProtocolConstants.UINFINITY_AIR_STRENGTH mThighAirStrength;
		private uInfinityComProtocolConstants.UINFINITY_AIR_STRENGTH mSeatAirStrength;
		private uInfinityComProtocolConstants.UINFINITY_AIR_STRENGTH mArmAirStrength;
		private uInfinityComProtocolConstants.UINFINITY_AIR_STRENGTH mShoulderAirStrength;
		private uInfinityComProtocolConstants.UINFINITY_TIMESET mTimeSet;
		private uInfinityComProtocolConstants.UINFINITY_LANGUAGE mLanguage;
		private uInfinityComProtocolConstants.UINFINITY_WIDTH mWidth;
		/**
		 * Not written to the chair; _initParse fills it from the para1 reply, and _init resets it
		 * to UNKNOWN at the start of each connect.
		 */
		private uInfinityComProtocolConstants.UINFINITY_CHAIRID mChairId;

		/**
		 * Gives every enum a non-null value. The encoders call ordinal() on each enum, so an
		 * object built this way can be encoded at once; the booleans stay false.
		 */
		public uInfinityParameter() {
			this.mType = uInfinityComProtocolConstants.UINFINITY_TYPE.OFF;
			this.mRolling = uInfinityComProtocolConstants.UINFINITY_ROLLING.OFF;
			this.mKneadDirection = uInfinityComProtocolConstants.UINFINITY_KNEAD_DIRECTION.DOWN;
			this.mAirBedFootSpeed = uInfinityComProtocolConstants.UINFINITY_STRENGTH.OFF;
			this.mRollingSpeed = uInfinityComProtocolConstants.UINFINITY_STRENGTH.OFF;
			this.mAutoVibration = uInfinityComProtocolConstants.UINFINITY_STRENGTH.OFF;
			this.mAutoCalfGlide = uInfinityComProtocolConstants.UINFINITY_STRENGTH.OFF;
			this.mVibration = uInfinityComProtocolConstants.UINFINITY_STRENGTH.OFF;
			this.mCalfGlide = uInfinityComProtocolConstants.UINFINITY_STRENGTH.OFF;
			this.mSpeed = uInfinityComProtocolConstants.UINFINITY_STRENGTH.OFF;
			this.mShoulderStrength = this.mLowBackStrength = uInfinityComProtocolConstants.UINFINITY_3D_STRENGTH.WEAK;
			this.mThighAirStrength = this.mSeatAirStrength = this.mArmAirStrength = this.mShoulderAirStrength =uInfinityComProtocolConstants.UINFINITY_AIR_STRENGTH.WEAK;
			this.mTimeSet = uInfinityComProtocolConstants.UINFINITY_TIMESET.TIMESET_5MIN;
			this.mLanguage = uInfinityComProtocolConstants.UINFINITY_LANGUAGE.ENGLISH;
			this.mWidth = uInfinityComProtocolConstants.UINFINITY_WIDTH.WIDE;
			this.mAppId = uInfinityComProtocolConstants.UINFINITY_APPID.Android;
			this.mChairId = uInfinityComProtocolConstants.UINFINITY_CHAIRID.UNKNOWN;
			this.mBackWarmAir = uInfinityComProtocolConstants.UINFINITY_STRENGTH.OFF;
			this.mHeadStrength = uInfinityComProtocolConstants.UINFINITY_HEAD_STRENGTH.LOW;
		}

		/**
		 * Both arrays must hold exactly 5 bytes. The decoders ignore any other length, which
		 * leaves the enum fields other than mAppId null, and encoding such an object calls
		 * ordinal() on null.
		 */
		public uInfinityParameter(byte[] para0, byte[] para1) {
			setPara0(para0);
			setPara1(para1);
		}

		/**
		 * Round-trips the current fields through the encoders and decoders, so each field ends up
		 * with only what the packed bytes can carry. For example, an air strength becomes the 0 or
		 * 1 entry according to whether it was STRONG.
		 */
		public void setParaWithDefault() {
			setPara0(getPara0Bytes());
			setPara1(getPara1Bytes());
		}
		public uInfinityParameter UpperArm(boolean upperArm) {
			this.UpperArm = upperArm;
			return this;
		}

		public uInfinityParameter LowerArm(boolean lowerArm) {
			this.LowerArm = lowerArm;
			return this;
		}

		public uInfinityParameter WarmAir(boolean warmAir) {
			this.WarmAir = warmAir;
			return this;
		}
		
		public uInfinityParameter ArmAir(boolean armAir) {
			this.SeatAir = armAir;
			return this;
		}
		
		public uInfinityParameter HeadAir(boolean headAir) {
			this.HeadAir = headAir;
			return this;
		}
		public uInfinityParameter BackWarmAir(uInfinityComProtocolConstants.UINFINITY_STRENGTH backWarmAir) {
			this.mBackWarmAir = backWarmAir;
			return this;
		}
		public uInfinityParameter HeadTapping(boolean headTapping) {
			this.HeadTapping = headTapping;
			return this;
		}
		
		public uInfinityParameter AutoWarmAir(boolean autoWarmAir) {
			this.AutoWarmAir = autoWarmAir;
			return this;
		}

		public uInfinityParameter ThighAir(boolean thighAir) {
			this.ThighAir = thighAir;
			return this;
		}
		
		public uInfinityParameter AirBedVibSpeed(boolean airBedVibSpeed) {
			this.AirBedVibSpeed = airBedVibSpeed;
			return this;
		}
		
		
		public uInfinityParameter Type(uInfinityComProtocolConstants.UINFINITY_TYPE type) {
			this.mType = type;
			return this;
		}

		public uInfinityParameter Rolling(uInfinityComProtocolConstants.UINFINITY_ROLLING rolling) {
			this.mRolling = rolling;
			return this;
		}
		public uInfinityParameter KneadDirection(uInfinityComProtocolConstants.UINFINITY_KNEAD_DIRECTION kneadDirection) {
			this.mKneadDirection = kneadDirection;
			return this;
		}
		public uInfinityParameter Speed(uInfinityComProtocolConstants.UINFINITY_STRENGTH speed) {
			this.mSpeed = speed;
			return this;
		}
		
		public uInfinityParameter CalfGlide(uInfinityComProtocolConstants.UINFINITY_STRENGTH calfGlide) {
			this.mCalfGlide = calfGlide;
			return this;
		}
		
		public uInfinityParameter Vibration(uInfinityComProtocolConstants.UINFINITY_STRENGTH vibration) {
			this.mVibration = vibration;
			return this;
		}

		public uInfinityParameter AutoCalfGlide(uInfinityComProtocolConstants.UINFINITY_STRENGTH calfGlide) {
			this.mAutoCalfGlide = calfGlide;
			return this;
		}
		
		public uInfinityParameter AutoVibration(uInfinityComProtocolConstants.UINFINITY_STRENGTH vibration) {
			this.mAutoVibration = vibration;
			return this;
		}
		public uInfinityParameter RollingSpeed(uInfinityComProtocolConstants.UINFINITY_STRENGTH rollingSpeed) {
			this.mRollingSpeed = rollingSpeed;
			return this;
		}
		public uInfinityParameter AirBedFootSpeed(uInfinityComProtocolConstants.UINFINITY_STRENGTH airBedFootSpeed) {
			this.mAirBedFootSpeed = airBedFootSpeed;
			return this;
		}

		public uInfinityParameter ShoulderStrength(uInfinityComProtocolConstants.UINFINITY_3D_STRENGTH shoulderStrength) {
			this.mShoulderStrength = shoulderStrength;
			return this;
		}
		public uInfinityParameter LowBackStrength(uInfinityComProtocolConstants.UINFINITY_3D_STRENGTH lowBackStrength) {
			this.mLowBackStrength = lowBackStrength;
			return this;
		}

		public uInfinityParameter ShoulderAirStrength(uInfinityComProtocolConstants.UINFINITY_AIR_STRENGTH shoulderAirStrength) {
			this.mShoulderAirStrength = shoulderAirStrength;
			return this;
		}
		public uInfinityParameter HeadStrength(uInfinityComProtocolConstants.UINFINITY_HEAD_STRENGTH headStrength) {
			this.mHeadStrength = headStrength;
			return this;
		}

		public uInfinityParameter ArmAirStrength(uInfinityComProtocolConstants.UINFINITY_AIR_STRENGTH armAirStrength) {
			this.mArmAirStrength = armAirStrength;
			return this;
		}
		public uInfinityParameter SeatAirStrength(uInfinityComProtocolConstants.UINFINITY_AIR_STRENGTH seatAirStrength) {
			this.mSeatAirStrength = seatAirStrength;
			return this;
		}
		
		
		public uInfinityParameter ThighAirStrength(uInfinityComProtocolConstants.UINFINITY_AIR_STRENGTH thighAirStrength) {
			this.mThighAirStrength = thighAirStrength;
			return this;
		}
		public uInfinityParameter TimeSet(uInfinityComProtocolConstants.UINFINITY_TIMESET timeSet) {
			this.mTimeSet = timeSet;
			return this;
		}
		
		public uInfinityParameter Language(uInfinityComProtocolConstants.UINFINITY_LANGUAGE language) {
			this.mLanguage = language;
			return this;
		}
		
		/**
		 * Stores the given width and returns this, like the other chained setters.
		 */
		public uInfinityParameter getWidth(uInfinityComProtocolConstants.UINFINITY_WIDTH width) {
			this.mWidth = width;
			return this;
		}

		public boolean getUpperArm() {
			return this.UpperArm;
		}
		
		public boolean getLowerArm() {
			return this.LowerArm;
		}
		
		public boolean getWarmAir() {
			return this.WarmAir;
		}

		public boolean getAutoWarmAir() {
			return this.AutoWarmAir;
		}
		
		public boolean getThighAir() {
			return this.ThighAir;
		}
		
		public boolean getAirBedVibSpeed() {
			return this.AirBedVibSpeed;
		}
		
		public boolean getSeatAir() {
			return this.SeatAir;
		}
		
		public uInfinityComProtocolConstants.UINFINITY_TYPE getType() {
			return this.mType;
		}
		
		public uInfinityComProtocolConstants.UINFINITY_ROLLING getRolling() {
			return this.mRolling;
		}

		public uInfinityComProtocolConstants.UINFINITY_KNEAD_DIRECTION getKneadDirection() {
			return this.mKneadDirection;
		}

		public uInfinityComProtocolConstants.UINFINITY_STRENGTH getSpeed() {
			return this.mSpeed;
		}
		public uInfinityComProtocolConstants.UINFINITY_STRENGTH getCalfGlide() {
			return this.mCalfGlide;
		}
		public uInfinityComProtocolConstants.UINFINITY_STRENGTH getVibration() {
			return this.mVibration;
		}

		public uInfinityComProtocolConstants.UINFINITY_STRENGTH getAutoCalfGlide() {
			return this.mAutoCalfGlide;
		}
		public uInfinityComProtocolConstants.UINFINITY_STRENGTH getAutoVibration() {
			return this.mAutoVibration;
		}
		public uInfinityComProtocolConstants.UINFINITY_STRENGTH getRollingSpeed() {
			return this.mRollingSpeed;
		}

		public uInfinityComProtocolConstants.UINFINITY_STRENGTH getAirBedFootSpeed() {
			return this.mAirBedFootSpeed;
		}

		public uInfinityComProtocolConstants.UINFINITY_HEAD_STRENGTH getHeadStrength() {
			return this.mHeadStrength;
		}
		
		public uInfinityComProtocolConstants.UINFINITY_3D_STRENGTH getShoulderStrength() {
			return this.mShoulderStrength;
		}

		public uInfinityComProtocolConstants.UINFINITY_3D_STRENGTH getLowBackStrength() {
			return this.mLowBackStrength;
		}
		public uInfinityComProtocolConstants.UINFINITY_AIR_STRENGTH getShoulderAirStrength() {
			return this.mShoulderAirStrength;
		}

		public uInfinityComProtocolConstants.UINFINITY_AIR_STRENGTH getArmAirStrength() {
			return this.mArmAirStrength;
		}
		
		public uInfinityComProtocolConstants.UINFINITY_AIR_STRENGTH getSeatAirStrength() {
			return this.mSeatAirStrength;
		}
		
		public uInfinityComProtocolConstants.UINFINITY_AIR_STRENGTH getThighAirStrength() {
			return this.mThighAirStrength;
		}

		public uInfinityComProtocolConstants.UINFINITY_TIMESET getTimeSet() {
			return this.mTimeSet;
		}
		
		public uInfinityComProtocolConstants.UINFINITY_LANGUAGE getLanguage() {
			return this.mLanguage;
		}
		
		public uInfinityComProtocolConstants.UINFINITY_WIDTH getWidth() {
			return this.mWidth;
		}

		public uInfinityComProtocolConstants.UINFINITY_CHAIRID getChairId() {
			return this.mChairId;
		}

		/**
		 * Byte 0 holds bit 0 UpperArm, bit 1 LowerArm, bit 2 SeatAir, bits 3-4 type, bits 5-6
		 * rolling and bit 7 knead up. For example, 0x8D gives UpperArm and SeatAir true, type
		 * index (0x08>>3)=1, rolling 0 and direction UP. Any length other than 5 leaves every
		 * field unchanged.
		 */
		void setPara0(byte[] data) {
			if (data.length == 5)  {
				this.UpperArm = (data[0] & 0x01) == 0x01;
				this.LowerArm = (data[0] & 0x02) == 0x02;				
				this.SeatAir = (data[0] & 0x04) == 0x04;
				this.mKneadDirection = (data[0] & 0x80) == 0x80 ? UINFINITY_KNEAD_DIRECTION.UP : UINFINITY_KNEAD_DIRECTION.DOWN;
				this.mType = uInfinityComProtocolConstants.UINFINITY_TYPE.get((data[0] & 0x18 ) >> 3);
				this.mRolling = uInfinityComProtocolConstants.UINFINITY_ROLLING.get((data[0] & 0x60 ) >> 5);
				
				// Byte 1 holds speed in bits 0-1, width in bits 2-3, calf glide in bits 4-5 and
				// vibration in bits 6-7. The mask is applied before the shift, so a negative byte
				// such as 0xC0 still gives (0xC0>>6)=3, not a sign-extended value.
				this.mSpeed = uInfinityComProtocolConstants.UINFINITY_STRENGTH.get((data[1] & 0x03 ) >> 0);
				this.mWidth = uInfinityComProtocolConstants.UINFINITY_WIDTH.get((data[1] & 0x0C ) >> 2);
				this.mCalfGlide = uInfinityComProtocolConstants.UINFINITY_STRENGTH.get((data[1] & 0x30 ) >> 4);
				this.mVibration = uInfinityComProtocolConstants.UINFINITY_STRENGTH.get((data[1] & 0xC0 ) >> 6);
				
				// Byte 2 holds WarmAir in bit 0, the two 3D strengths in bits 1-2 and 3-4, and one
				// bit each in bits 5, 6 and 7 for shoulder, arm and seat air strength, each mapped
				// to index 1 or 0.
				this.WarmAir = (data[2] & 0x01) == 0x01;
				this.mShoulderStrength = uInfinityComProtocolConstants.UINFINITY_3D_STRENGTH.get((data[2] & 0x06)>> 1);
				this.mLowBackStrength = uInfinityComProtocolConstants.UINFINITY_3D_STRENGTH.get((data[2] & 0x18)>> 3);
				this.mShoulderAirStrength = uInfinityComProtocolConstants.UINFINITY_AIR_STRENGTH.get((data[2] & 0x20) == 0x20 ? 1 : 0 );
				this.mArmAirStrength = uInfinityComProtocolConstants.UINFINITY_AIR_STRENGTH.get((data[2] & 0x40) == 0x40 ? 1 : 0 );
				this.mSeatAirStrength = uInfinityComProtocolConstants.UINFINITY_AIR_STRENGTH.get((data[2] & 0x80) == 0x80 ? 1 : 0 );
				
				// Byte 3 holds time set in bits 0-1, auto calf glide in bits 2-3, auto vibration
				// in bits 4-5 and AutoWarmAir in bit 6.
				this.mTimeSet = uInfinityComProtocolConstants.UINFINITY_TIMESET.get((data[3] & 0x03 ) >> 0);
				this.mAutoCalfGlide = uInfinityComProtocolConstants.UINFINITY_STRENGTH.get((data[3] & 0x0C) >> 2);
				this.mAutoVibration = uInfinityComProtocolConstants.UINFINITY_STRENGTH.get((data[3] & 0x30) >> 4);
				this.AutoWarmAir = (data[3] & 0x40) == 0x40;
				// Byte 4 skips bit 0 and holds language in bits 1-2, rolling speed in bits 3-4,
				// ThighAir in bit 5 and thigh air strength in bit 6.
				this.mLanguage = uInfinityComProtocolConstants.UINFINITY_LANGUAGE.get((data[4] & 0x06) >> 0x01);
				this.mRollingSpeed = uInfinityComProtocolConstants.UINFINITY_STRENGTH.get((data[4] & 0x18) >> 0x03);
				this.ThighAir = (data[4] & 0x20) == 0x20;
				this.mThighAirStrength = uInfinityComProtocolConstants.UINFINITY_AIR_STRENGTH.get((data[4] & 0x40) == 0x40 ? 1 : 0);
			}
		}

		/**
		 * Only bytes 0 and 1 are decoded. Byte 0 holds head strength in bit 5, app id in bit 4 and
		 * foot speed in bits 2-3. Byte 1 holds back warm air in bits 4-5, head air in bit 2 and
		 * head tapping in bit 3. Any length other than 5 is ignored.
		 */
		void setPara1(byte[] data)
		{
			if (data.length == 5)  {
				this.mHeadStrength = uInfinityComProtocolConstants.UINFINITY_HEAD_STRENGTH.get((data[0] & 0x20) == 0x20 ? 1 : 0 );
				this.mAppId = uInfinityComProtocolConstants.UINFINITY_APPID.get((data[0] & 0x10) >> 4 );
				this.mAirBedFootSpeed = uInfinityComProtocolConstants.UINFINITY_STRENGTH.get((data[0] & 0x0C) >> 2 );
				// Only the bit pattern 01 in bits 0-1 counts as true; 11 gives false. This matches
				// the encoder, which writes only bit 0.
				this.AirBedVibSpeed = (data[0] & 0x03) == 0x01;
				this.mBackWarmAir = uInfinityComProtocolConstants.UINFINITY_STRENGTH.get((data[1] & 0x30) >> 4);
				this.HeadAir = (data[1] & 0x04) == 0x04;
				this.HeadTapping = (data[1] & 0x08) == 0x08;
			}
		}
		
		/**
		 * Para0 to byte array
		 * @return para0 byte array
		 */
		byte[] getPara0Bytes() {
			byte[] bytes = new byte[5];
			// Inverse of setPara0. For example, UpperArm and SeatAir true with knead UP give
			// 0x01|0x04|0x80 = 0x85, and a type of ordinal 1 then adds 1<<3 for 0x8D. Each enum
			// ordinal must fit its bit field (0..3 for two bits), or it spills into the next
			// field.
			int o0_A0 =  (this.UpperArm ? 0x01 : 0x00) | (this.LowerArm ? 0x02 : 0x00) | 
				(this.SeatAir ? 0x04 : 0x00) | 
				(this.mKneadDirection == uInfinityComProtocolConstants.UINFINITY_KNEAD_DIRECTION.UP ? 0x80 : 0x00) ;
			int o0_A1 =  o0_A0 | (this.mType.ordinal() << 3) | (this.mRolling.ordinal() << 5);
			// The cast keeps the low 8 bits, so bytes at 0x80 or above become negative Java bytes;
			// the decoder masks them back.
			bytes[0] = (byte)o0_A1;
			int o1 = (this.mSpeed.ordinal() << 0) | 
				(this.mWidth.ordinal() << 2) | 
					(this.mCalfGlide.ordinal() << 4  ) | 
					(this.mVibration.ordinal() << 6);
			bytes[1] = (byte)o1;
			int o2 = (this.WarmAir ? 1 : 0 ) | 
				(this.mShoulderStrength.ordinal() << 1) | (this.mLowBackStrength.ordinal() << 3) |
				(this.mShoulderAirStrength == UINFINITY_AIR_STRENGTH.STRONG ? 0x20 : 0x00 ) | 
				(this.mArmAirStrength == UINFINITY_AIR_STRENGTH.STRONG ? 0x40 : 0x00 ) | 
				(this.mSeatAirStrength == UINFINITY_AIR_STRENGTH.STRONG ? 0x80 : 0x00 );
			
			bytes[2] = (byte)o2;
			// Same layout as byte 3 in setPara0; bit 7 stays 0.
			bytes[3] = (byte)(this.mTimeSet.ordinal() << 0 | this.mAutoCalfGlide.ordinal() << 2 | (this.mAutoVibration.ordinal() << 4) | 
					(this.AutoWarmAir ? 1 << 6 : 0));
			// Bit 0 stays 0 because language starts at bit 1, matching the decoder's 0x06 mask.
			bytes[4] = (byte)(this.mLanguage.ordinal() << 1 | this.mRollingSpeed.ordinal() << 3 | 
					(this.ThighAir ? 1 << 5 : 0) | 
					(this.mThighAirStrength == UINFINITY_AIR_STRENGTH.STRONG ? 1 << 6 : 0) );
			
			
			return bytes;
		}
		
		/**
		 * Para1 to byte array
		 * @return para1 byte array
		 */
		byte[] getPara1Bytes()
		{
			// Only bytes 0 and 1 are filled; bytes 2-4 go out as zero.
			byte[] bytes = new byte[5];
			int o0 = this.mHeadStrength.ordinal() << 5 | this.mAppId.ordinal() << 4 | 
				(this.mAirBedFootSpeed.ordinal() << 2) |
				(this.AirBedVibSpeed ? 1 : 0);
			bytes[0] = (byte)o0;
			int o1 = (this.mBackWarmAir.ordinal() << 4) | (this.HeadAir ? 1 << 2 : 0) | 
					(this.HeadTapping ? 1 << 3 : 0);
			bytes[1] = (byte)o1;
			return bytes;
		}
		
		
		/**
		 * Sends the block only once initialization has COMPLETED and otherwise does nothing. Local
		 * changes are still written during the next init's PARA0_SET step.
		 */
		public void writePara0()
		{
			if(isInitialized()) {
				_writePara0(getPara0Bytes());
			}
		}
		/**
		 * Same rule as writePara0 for block 1; the next init's PARA1_SET step sends it otherwise.
		 */
		public void writePara1()
		{
			if(isInitialized()) {
				_writePara1(getPara1Bytes());
			}
		}
	}
	
	
	/**
	 * Per-program record for program numbers 21..74. eventDRDY fills it from the all-versions
	 * reply (cmd 17), the single-version reply (cmd 33) and the UI bitmap status bits (cmd 18). It
	 * does not override equals, so the setProgInfo lookups compare by identity.
	 */
	public class ProgInfo {
		final byte num;
		private int version;
		private int year;
		private int month;
		private int day;
		private boolean loaded;
		private boolean uidownloaded;
		
		ProgInfo(byte num) {
			this.num =num;
			loaded = false;
		}

		ProgInfo version(int version) {
			this.version = version;
			// The loaded flag is derived from the version number, so version 0, as set after a
			// delete, marks the program not loaded. Callers pass an unsigned byte, 0..255.
			loaded = version > 0;
			return this;
		}
		ProgInfo year(byte year) {
			// Converts the byte with ByteUtils.BCDtoInt and offsets the result by 2000.
			this.year = ByteUtils.BCDtoInt(year) + 2000;
			return this;
		}
		ProgInfo month(byte month) {
			this.month = ByteUtils.BCDtoInt(month);
			return this;
		}
		ProgInfo day(byte day) {
			this.day= ByteUtils.BCDtoInt(day);
			return this;
		}
		ProgInfo loaded(boolean loaded) {
			this.loaded = loaded;
			return this;
		}
		/**
		 * Set from one bit of the cmd 18 reply, or cleared after a delete.
		 */
		ProgInfo uidownloaded(boolean downloaded) {
			this.uidownloaded = downloaded;
			return this;
		}
		public byte getNum() {
			return num;
		}
		public int getVersion() {
			return version;
		}

		public int getYear() {
			return year;
		}
		public int getMonth() {
			return month;
		}
		
		public int getDay() {
			return day;
		}
		
		public boolean isLoaded() {
			return loaded;
		}

		public boolean isUILoaded() {
			return uidownloaded;
		}

		/**
		 * Sends the program-select write only after initialization has completed; before that the
		 * call does nothing.
		 */
		public void set() {
			if (isInitialized()) {
				_setProgramNum(num);
			}
		}
	}
	

	/**
	 * The order of the constants is the init sequence, because getNext steps by ordinal.
	 * PROG_CONFIRM_VER_RESP leads to UI_DOWNLOAD_STATUS, UI_DOWNLOAD_STATUS_RESP to PARA0_SET,
	 * PARA0_SET_RESP to PARA1_SET, PARA1_SET_RESP to STATUS_REQ, and STATUS_REQ_RESP to COMPLETED.
	 * Reordering the constants changes what the chair is sent.
	 */
	public enum STATE_UINFINITY_INIT {
		IDLE, START, PROG_CONFIRM_VER, PROG_CONFIRM_VER_RESP, UI_DOWNLOAD_STATUS, UI_DOWNLOAD_STATUS_RESP, PARA0_SET, PARA0_SET_RESP, PARA1_SET, PARA1_SET_RESP, STATUS_REQ, STATUS_REQ_RESP, COMPLETED, TIMEOUT, ERROR;
		
		public STATE_UINFINITY_INIT getNext() {
			// Returns null after the last constant.
			return ordinal() < values().length -1 ? values()[ordinal() + 1] : null;
		}
	}
	
	/**
	 * _downloadNext relies on this order through getNext. After a cmd 34 acknowledgement,
	 * PROG_WAIT moves to PROG_CONFIRM_VER and UIBITMAP_WAIT moves to UI_DOWNLOAD_STATUS.
	 */
	public enum STATE_UINFINITY_DOWNLOAD {
		IDLE, PROG_START,PROG_DOWNLOAD_REQUEST, PROG_WAIT, PROG_CONFIRM_VER, PROG_CONFIRM_VER_RESP, UIBITMAP_START, UIBITMAP_DOWNLOAD_REQUEST, UIBITMAP_WAIT, UI_DOWNLOAD_STATUS, UI_DOWNLOAD_STATUS_RESP, PROG_DELETE_REQUEST, PROG_DELETE_REQUEST_RESP, COMPLETED, TIMEOUT, ERROR, FAIL, ABORT;
		
		public STATE_UINFINITY_DOWNLOAD getNext() {
			return ordinal() < values().length -1 ? values()[ordinal() + 1] : null;
		}
	}
	
	/**
	 * Timeout for one init step. It swaps mInitState, which holds the awaited _RESP state, with
	 * mInitPrevState, which holds the state that sent the request, and then calls _init to resend.
	 * For example, waiting on PARA0_SET_RESP steps back to PARA0_SET, writes para0 again and arms
	 * a fresh timer.
	 */
	private class TimerRunnable implements Runnable {

		public int mmInitRetry;

		TimerRunnable() {
			mmInitRetry = INIT_MAX_RETRY_COUNT;
		}

		@Override
		public void run() {
			// Locks the same monitor as eventDRDY and writeOpCmd, so a timeout and an incoming
			// frame cannot change the state machine at the same time.
			synchronized (uInfinityComProtocol.this) {
			// _initNext and disconnect clear mTimerRunnable, so a cancelled timer that still runs
			// returns here without acting.
			if (mTimerRunnable != this) {
				return;
			}
			STATE_UINFINITY_INIT initState = mInitState;
			mInitState = mInitPrevState;
			mInitPrevState = initState;

			// With three retries, the third expiry sets TIMEOUT, and _init then reports failure
			// through uInfinityComProtocolInitFinished.
			if (mmInitRetry != 0) {
				if (--mmInitRetry == 0) {
					mInitState = STATE_UINFINITY_INIT.TIMEOUT;
				}
			} else {
				mInitState = STATE_UINFINITY_INIT.TIMEOUT;
			}

			_init();
			}
		}

	}
	
	/**
	 * Timeout for one download step. Like TimerRunnable, it swaps the current and previous
	 * download states to resend the request, and it sets TIMEOUT once the count reaches zero,
	 * which makes _download report failure.
	 */
	private class TimerDownloadRunnable implements Runnable {

		public int mmDownloadRetry;

		TimerDownloadRunnable() {
			mmDownloadRetry = DOWNLOAD_MAX_RETRY_COUNT;
		}

		@Override
		public void run() {
			synchronized (uInfinityComProtocol.this) {
			STATE_UINFINITY_DOWNLOAD downloadState = mDownloadState;
			mDownloadState = mDownloadPrevState;
			mDownloadPrevState = downloadState;

			if (mmDownloadRetry != 0) {
				if (--mmDownloadRetry == 0) {
					mDownloadState = STATE_UINFINITY_DOWNLOAD.TIMEOUT;
				}
			} else {
				mDownloadState = STATE_UINFINITY_DOWNLOAD.TIMEOUT;
			}

			_download();
			}
		}
	}
	
	/**
	 * Starts both machines in IDLE so connect can be called. The UI pages are cleared first, and
	 * then setDefaultValue overlays the stored app settings onto mParameter's constructor
	 * defaults; none of this is sent to the chair.
	 */
	public uInfinityComProtocol(iBridgeStreamService stream_instance, uInfinityComProtocolEvent event) {
		super(stream_instance);		
		mEvent = event;
		// One thread serves every scheduled timeout.
		mExecutorService = Executors.newScheduledThreadPool(1);
		mTimerRunnable = null;
		mTimerDownloadRunnable = null;
		mTimerRunnableHandler = null;
		mInfo = null;
		mParameter = new uInfinityParameter();
	
		resetManualAllSettings();
		resetAutoAllSettings();
		setDefaultValue();
		
		mDownloadData = null;
		mProgInfoHashTable = new Hashtable<Byte, ProgInfo>();
		mInitState = STATE_UINFINITY_INIT.IDLE;
		mDownloadState =  STATE_UINFINITY_DOWNLOAD.IDLE;
	}
	
	private void resetManualAllSettings() {
		AppLog.e("resetManualAllSettings");
		
		ManualMassageSettingsHeadPageLuxe.clearSettings();
		ManualMassageSettingsBackFirstPage.clearSettings();
		ManualMassageSettingsBackSecondPage.clearSettings();
		ManualMassageSettingsAirFirstPage.clearSettings();
		ManualMassageSettingsAirSecondPage.clearSettings();
		ManualMassageSettingsFootPage.clearSettings();
	}
	
	private void resetAutoAllSettings() {
		AppLog.e("resetAutoAllSettings");
		
		FunctionFootPage.clearSettings();
		StrengthAdjustmentAirPage.clearSettings();
		StrengthAdjustmentBackPage.clearSettings();
	}

	/**
	 * Maps each stored setting index to an operation command through a page's command array. It
	 * records the command with setInitCmd and applies it to mParameter through _updateParameter.
	 * Each setting sits in its own try block, so a stored index out of range skips only that
	 * setting and leaves the earlier value.
	 */
	private void setDefaultValue() {
		AppLog.e("setDefaultValue");
		
		// Manual - Back - first
		_updateParameter(ManualMassageSettingsBackFirstPage.getTypeBtCommand(2));
		// Width is applied here and again in the width block below, which also records it with
		// setInitCmd.
		_updateParameter(ManualMassageSettingsBackFirstPage.CMD_WIDTH_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_WIDTH.ordinal())]);
		
		// Rolling
		{
			// Uses rolling entry 3 unless any of the back, neck or butt rolling settings is 2, in
			// which case entry 2 is used. For example, a neck rolling setting of 2 alone selects
			// entry 2.
			int index = 3;
			if (AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_BACK_ROLLING.ordinal()) == 2
					|| AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_NECK_ROLLING.ordinal()) == 2
					|| AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_BUTT_ROLLING.ordinal()) == 2) {
				index = 2;
			}
			
			// back warm air
			try {
				// This sets back warm air from the Luxe back page; the auto-back block further
				// down reads the same setting and runs later, so its command is the one that
				// stays.
				UINFINITY_OPERATION_COMMAND warmAirCommand = ManualMassageSettingsBackFirstPageLuxe.CMD_BACK_WARM_AIR_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_WARM_AIR.ordinal())];
				uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.BACK_WARM_AIR, warmAirCommand);
				_updateParameter(warmAirCommand);
			} catch (Exception e) {
			}
			
			try {
				UINFINITY_OPERATION_COMMAND rollingCommand = ManualMassageSettingsBackFirstPage.CMD_ROLLING_ARRAY[index];
				uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_ROLLING, rollingCommand);
				_updateParameter(rollingCommand);
			} catch (Exception e) {
			}
		}
		
		// rolling Speed 
		try {
			UINFINITY_OPERATION_COMMAND rollingSpeedCommand = ManualMassageSettingsBackFirstPage.CMD_ROLLING_SPEED_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_ROLLING_SPEED.ordinal())];
			uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_ROLLING_SPEED, rollingSpeedCommand);
			_updateParameter(rollingSpeedCommand);
		} catch (Exception e) {
		}
		
		// width 
		try {
			UINFINITY_OPERATION_COMMAND widthCommand = ManualMassageSettingsBackFirstPage.CMD_WIDTH_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_FIRST_WIDTH.ordinal())];
			uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_WIDTH, widthCommand);
			_updateParameter(widthCommand);
		} catch (Exception e) {
		}

		// Manual - Back - second
		// lower back strength
		try {
			UINFINITY_OPERATION_COMMAND lowerBackCommand = ManualMassageSettingsBackSecondPage.CMD_LOWER_BACK_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_SECOND_LOWER_BACK.ordinal())];
			uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.LOWER_BACK_STRENGTH, lowerBackCommand);
			_updateParameter(lowerBackCommand);
		} catch (Exception e) {
		}
		
		// shoulder strength
		try {
			UINFINITY_OPERATION_COMMAND shoulderCommand = ManualMassageSettingsBackSecondPage.CMD_SHOULDER_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_SECOND_SHOULDER.ordinal())];
			uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.SHOULDER_STRENGTH, shoulderCommand);
			_updateParameter(shoulderCommand);
		} catch (Exception e) {
		}
		
		// Manual - Air - first
		// air manual - upper arms
		try {
			UINFINITY_OPERATION_COMMAND airManualUpperArmsCommand = ManualMassageSettingsAirFirstPage.CMD_UPPER_ARMS_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_UPPER_ARM.ordinal())];
			uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_UPPER_ARMS, airManualUpperArmsCommand);
			_updateParameter(airManualUpperArmsCommand);
		} catch (Exception e) {
		}
		
		// air manual - Lower Arms
		try {
			UINFINITY_OPERATION_COMMAND airManualLowerArmsCommand = ManualMassageSettingsAirFirstPage.CMD_LOWER_ARMS_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_LOWER_ARM.ordinal())];
			uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_LOWER_ARMS, airManualLowerArmsCommand);
			_updateParameter(airManualLowerArmsCommand);
		} catch (Exception e) {
		}
				
		// air manual - thigh and seat
		try {
			// The parameter and the init command come from different entries. The stored index
			// goes to setInitCmd, while mParameter gets entry 3 when the stored index is 2 and
			// entry 2 otherwise. For example, stored 0 gives entry 2.
			int cmdIndex = AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_THIGH.ordinal());
			UINFINITY_OPERATION_COMMAND airManualThighCommand = ManualMassageSettingsAirFirstPage.CMD_THIGHS_ARRAY[cmdIndex];
			int index = 2;
			if (cmdIndex == 2) {
				index = 3;
			}
			_updateParameter(ManualMassageSettingsAirFirstPage.CMD_THIGHS_ARRAY[index]);
			uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_THIGHS, airManualThighCommand);

			// Seat shares the thigh's try block, so a bad thigh index also skips the seat setting.
			UINFINITY_OPERATION_COMMAND airManualSeatCommand = ManualMassageSettingsAirFirstPage.CMD_SEAT_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_FIRST_SEAT.ordinal())];
			uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_SEAT, airManualSeatCommand);
			_updateParameter(airManualSeatCommand);
		} catch (Exception e) {
		}
		
		// air manual - head
		try {
			UINFINITY_OPERATION_COMMAND airManualHeadCommand = ManualMassageSettingsAirSecondPageLuxe.CMD_HEAD_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_HEAD.ordinal())];
			uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.HEAD_STRENGTH, airManualHeadCommand);
			_updateParameter(airManualHeadCommand);
		} catch (Exception e) {
		}
		
		// Manual - Air - Second
		// air manual - upper arms
		try {
			UINFINITY_OPERATION_COMMAND airManualUpperArmsCommand = ManualMassageSettingsAirSecondPage.CMD_UPPER_ARMS_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_UPPER_ARM.ordinal())];
			uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.UPPER_ARMS_STRENGTH, airManualUpperArmsCommand);
			_updateParameter(airManualUpperArmsCommand);
		} catch (Exception e) {
		}
		
		// air manual - Lower Arms
		try {
			UINFINITY_OPERATION_COMMAND airManualLowerArmsCommand = ManualMassageSettingsAirSecondPage.CMD_LOWER_ARMS_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_LOWER_ARM.ordinal())];
			uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.LOWER_ARMS_STRENGTH, airManualLowerArmsCommand);
			_updateParameter(airManualLowerArmsCommand);
		} catch (Exception e) {
		}
				
		// air manual - thigh
		try {
			UINFINITY_OPERATION_COMMAND airManualThighCommand = ManualMassageSettingsAirSecondPage.CMD_THIGHS_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_THIGH.ordinal())];
			uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.THIGHS_STRENGTH, airManualThighCommand);
			_updateParameter(airManualThighCommand);
		} catch (Exception e) {
		}
				
		// air manual - seat
		try {
			UINFINITY_OPERATION_COMMAND airManualSeatCommand = ManualMassageSettingsAirSecondPage.CMD_SEAT_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AIR_SECOND_SEAT.ordinal())];
			uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.SEAT_STRENGTH, airManualSeatCommand);
			_updateParameter(airManualSeatCommand);
		} catch (Exception e) {
		}

		// Manual - Foot
		// warm air
		try {
			UINFINITY_OPERATION_COMMAND WarmAirCommand = ManualMassageSettingsFootPage.CMD_WARM_AIR_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.FOOT_WARM_AIR.ordinal())];
			uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_WARM_AIR, WarmAirCommand);
			_updateParameter(WarmAirCommand);
		} catch (Exception e) {
		}

		// calf glide
		try {
			UINFINITY_OPERATION_COMMAND calfGlideCommand = ManualMassageSettingsFootPage.CMD_CALF_GLIDE_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.FOOT_CALF_GLIDE.ordinal())];
			uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_CALF_GLIDE, calfGlideCommand);
			_updateParameter(calfGlideCommand);
		} catch (Exception e) {
		}
		
		// vibration
		try {
			UINFINITY_OPERATION_COMMAND vibrationCommand = ManualMassageSettingsFootPage.CMD_VIBRATION_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.FOOT_VIBRATION.ordinal())];
			uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_VIBRATION, vibrationCommand);
			_updateParameter(vibrationCommand);
		} catch (Exception e) {
		}
		
		// Auto - Foot
		// auto warm air
		try {
			UINFINITY_OPERATION_COMMAND WarmAirCommand = FunctionFootPage.CMD_WARM_AIR_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_FOOT_WARM_AIR.ordinal())];
			uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.AUTO_WARM_AIR, WarmAirCommand);		
			_updateParameter(WarmAirCommand);
		} catch (Exception e) {
		}
		
		// auto calf glide
		try {
			UINFINITY_OPERATION_COMMAND calfGlideCommand = FunctionFootPage.CMD_CALF_GLIDE_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_FOOT_CALF_GLIDE.ordinal())];
			uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.AUTO_CALF_GLIDE, calfGlideCommand);
			_updateParameter(calfGlideCommand);			
		} catch (Exception e) {
		}
		
		// auto vibration
		try {
			UINFINITY_OPERATION_COMMAND vibrationCommand = FunctionFootPage.CMD_VIBRATION_ARRAY_COMMANDS[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_FOOT_VIBRATION.ordinal())];
			uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.AUTO_VIBRATION, vibrationCommand);
			_updateParameter(vibrationCommand);
		} catch (Exception e) {
		}
		
		// Auto - Head
		// auto head air
		try {
			UINFINITY_OPERATION_COMMAND headAirCommand = FunctionHeadPageLuxe.CMD_AIR_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_HEAD_AIR.ordinal())];
			uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.AUTO_HEAD_AIR, headAirCommand);
			_updateParameter(headAirCommand);
		} catch (Exception e) {
		}
		
		// auto head tapping
		try {
			UINFINITY_OPERATION_COMMAND tappingCommand = FunctionHeadPageLuxe.CMD_TAPPING_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_HEAD_TAPPING.ordinal())];
			uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.AUTO_HEAD_TAPPING, tappingCommand);
			_updateParameter(tappingCommand);
		} catch (Exception e) {
		}			

		// Auto - Back
		// auto warm air
		try {
			// Runs after the block that sets back warm air from the Luxe page and reads the same
			// setting, so its command overwrites both mParameter and the recorded init command.
			UINFINITY_OPERATION_COMMAND backWarmAirCommand = FunctionBackPage.CMD_WARM_AIR_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.BACK_WARM_AIR.ordinal())];
			uInfinityProgramConstants.setInitCmd(uInfinityProgramConstants.ControlCmdType.BACK_WARM_AIR, backWarmAirCommand);
			_updateParameter(backWarmAirCommand);
		} catch (Exception e) {
		}
		
		// strength adjustment
		try {
			// All seven strength settings share one try block, so the first index out of range
			// stops the rest of them.
			_updateParameter(StrengthAdjustmentAirPageLuxe.CMD_HEAD_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_HEAD.ordinal())]);
			_updateParameter(StrengthAdjustmentAirPage.CMD_UPPER_ARMS_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_UPPER_ARM.ordinal())]);
			_updateParameter(StrengthAdjustmentAirPage.CMD_LOWER_ARMS_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_LOWER_ARM.ordinal())]);
			_updateParameter(StrengthAdjustmentAirPage.CMD_THIGHS_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_THIGH.ordinal())]);
			_updateParameter(StrengthAdjustmentAirPage.CMD_SEAT_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_AIR_SEAT.ordinal())]);
			_updateParameter(StrengthAdjustmentBackPage.CMD_SHOULDER_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_BACK_SHOULDER.ordinal())]);
			_updateParameter(StrengthAdjustmentBackPage.CMD_LOWER_BACK_ARRAY[AppSettings.getSettingsPrefWithIndex(AppSettings.MassageSettings.AUTO_STRENGTH_BACK_LOWER_BACK.ordinal())]);
		} catch (Exception e) {
		}
		
		// Timer
		try {
			// The timer command is both applied and saved as the last timer command, so both hold
			// the same value.
			UINFINITY_OPERATION_COMMAND lastCommand = uInfinityProgramConstants.getTimerCommand(null, 0);
			_updateParameter(lastCommand);
			uInfinityProgramConstants.setLastTimerCmd(lastCommand);
		} catch (Exception e) {
		}
	}
	
	public boolean isInitialized() {
		return mInitState == STATE_UINFINITY_INIT.COMPLETED;
	}
	
	/**
	 * True for any state other than IDLE, COMPLETED, TIMEOUT and ERROR; eventDRDY uses it to send
	 * frames to _initParse first.
	 */
	public boolean isInitializing() {
		return !(mInitState == STATE_UINFINITY_INIT.IDLE || mInitState == STATE_UINFINITY_INIT.COMPLETED
				|| mInitState == STATE_UINFINITY_INIT.TIMEOUT || mInitState == STATE_UINFINITY_INIT.ERROR);
	}
	
	public boolean isDownloaded() {
		return mDownloadState == STATE_UINFINITY_DOWNLOAD.COMPLETED;
	}
	/**
	 * eventDRDY sends frames to _downloadParse only when this holds and initialization is not
	 * running.
	 */
	public boolean isDownloading() {
		return !(mDownloadState == STATE_UINFINITY_DOWNLOAD.IDLE || mDownloadState == STATE_UINFINITY_DOWNLOAD.COMPLETED
			|| mDownloadState == STATE_UINFINITY_DOWNLOAD.TIMEOUT || mDownloadState == STATE_UINFINITY_DOWNLOAD.ERROR);
	}
	
	public uInfinityInfo getStatusInfo() {
		return mInfo;
	}
	
	public uInfinityParameter getParameter() {
		return mParameter;
	}
	
	public STATE_UINFINITY_INIT getInitState() {
		return mInitState;
	}
	
	public STATE_UINFINITY_INIT getInitPrevState() {
		return mInitPrevState;
	}
	
	public STATE_UINFINITY_DOWNLOAD getDownloadState() {
		return mDownloadState;
	}
	
	public STATE_UINFINITY_DOWNLOAD getDownloadPrevState() {
		return mDownloadPrevState;
	}
	

	/**
	 * Replaces the object that _updateParameter and the init writes use; it must not be null.
	 */
	public void setParameter(uInfinityParameter parameter) {
		this.mParameter = parameter;
	}
	

	/**
	 * mParameter is updated even when the command is not sent, so the choice still reaches the
	 * chair in the parameter blocks of the next init. It returns true only when the command
	 * actually went out.
	 */
	synchronized public boolean writeOpCmd(UINFINITY_OPERATION_COMMAND command, UINFINITY_OPERATION_MODE mode) {		
		_updateParameter(command);
		if (isInitialized()) {
			_writeOpCmd(command, mode);
			return true;
		}
		return false;
	}

	// the cases are positions of the command in UINFINITY_OPERATION_COMMAND
	private void _updateParameter(UINFINITY_OPERATION_COMMAND command) {
		switch(command.ordinal()) {
		// shoulder 3D strength
		case 9:
		case 10:
		case 11:
			// ID minus the first shoulder 3D command's ID gives index 0, 1 or 2.
			mParameter.mShoulderStrength =uInfinityComProtocolConstants.UINFINITY_3D_STRENGTH.get(command.getID() -  UINFINITY_OPERATION_COMMAND.SHOULDER_3D_STRENGTH_1.getID());
			break;
		// low back 3D strength
		case 12:
		case 13:
		case 14:
			mParameter.mLowBackStrength = uInfinityComProtocolConstants.UINFINITY_3D_STRENGTH.get(command.getID() - UINFINITY_OPERATION_COMMAND.LOWBACK_3D_STRENGTH_1.getID());
			break;
		// shoulder air intensity
		case 15:
		case 16:
			// The +1 means the first of the two air commands maps to index 1 and the second to
			// index 2.
			mParameter.mShoulderAirStrength = uInfinityComProtocolConstants.UINFINITY_AIR_STRENGTH.get(command.getID() - UINFINITY_OPERATION_COMMAND.SHOULDER_AIR_INTENSITY_1.getID() + 1);
			break;
		// arm and palm air intensity
		case 17:
		case 18:
			mParameter.mArmAirStrength = uInfinityComProtocolConstants.UINFINITY_AIR_STRENGTH.get(command.getID() - UINFINITY_OPERATION_COMMAND.ARM_PALM_AIR_INTENSITY_1.getID() + 1);
			break;
		// seat and thigh air intensity
		case 19:
		case 20:
			mParameter.mSeatAirStrength = uInfinityComProtocolConstants.UINFINITY_AIR_STRENGTH.get(command.getID() - UINFINITY_OPERATION_COMMAND.SEAT_THIGH_AIR_INTENSITY_1.getID() + 1);
			break;
			
		// Kneading up
		case 21:
		case 22:
		case 23:
			// The +1 maps the first of the three speeds to index 1. The fourth command of the
			// group, case 24, sets OFF explicitly instead.
			mParameter.mSpeed = uInfinityComProtocolConstants.UINFINITY_STRENGTH.get(command.getID() - UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_UP_LOW.getID() + 1);
			mParameter.mKneadDirection = uInfinityComProtocolConstants.UINFINITY_KNEAD_DIRECTION.UP;
			mParameter.mType = uInfinityComProtocolConstants.UINFINITY_TYPE.KNEAD;
			break;
		case 24:
			mParameter.mSpeed = uInfinityComProtocolConstants.UINFINITY_STRENGTH.OFF;
			mParameter.mKneadDirection = uInfinityComProtocolConstants.UINFINITY_KNEAD_DIRECTION.UP;
			mParameter.mType = uInfinityComProtocolConstants.UINFINITY_TYPE.KNEAD;
			break;
		// Kneading down
		case 25:
		case 26:
		case 27:
			mParameter.mSpeed = uInfinityComProtocolConstants.UINFINITY_STRENGTH.get(command.getID() - UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_LOW.getID() + 1);
			mParameter.mKneadDirection = uInfinityComProtocolConstants.UINFINITY_KNEAD_DIRECTION.DOWN;
			mParameter.mType = uInfinityComProtocolConstants.UINFINITY_TYPE.KNEAD;
			break;
		case 28:
			mParameter.mSpeed = uInfinityComProtocolConstants.UINFINITY_STRENGTH.OFF;
			mParameter.mKneadDirection = uInfinityComProtocolConstants.UINFINITY_KNEAD_DIRECTION.DOWN;
			mParameter.mType = uInfinityComProtocolConstants.UINFINITY_TYPE.KNEAD;
			break;
			
		// Tapping	
		case 29:
		case 30:
		case 31:
			mParameter.mSpeed = uInfinityComProtocolConstants.UINFINITY_STRENGTH.get(command.getID() - UINFINITY_OPERATION_COMMAND.MANUAL_TAP_LOW.getID() + 1);
			mParameter.mType = uInfinityComProtocolConstants.UINFINITY_TYPE.TAP;
			break;
		case 32:
			mParameter.mSpeed = uInfinityComProtocolConstants.UINFINITY_STRENGTH.OFF;
			mParameter.mType = uInfinityComProtocolConstants.UINFINITY_TYPE.TAP;
			break;
			
		// Kneading and tapping
		case 33:
		case 34:
		case 35:
		case 36:
			// Here the difference from MANUAL_KNEAD_UP_TAP_OFF is used directly, without the +1
			// that the single-mode groups add, so four commands cover indexes 0..3.
			mParameter.mSpeed = uInfinityComProtocolConstants.UINFINITY_STRENGTH.get(command.getID() - UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_UP_TAP_OFF.getID());
			mParameter.mKneadDirection = uInfinityComProtocolConstants.UINFINITY_KNEAD_DIRECTION.UP;
			mParameter.mType = uInfinityComProtocolConstants.UINFINITY_TYPE.DUAL;
			break;
		case 37:
		case 38:
		case 39:
		case 40:
			mParameter.mSpeed = uInfinityComProtocolConstants.UINFINITY_STRENGTH.get(command.getID() - UINFINITY_OPERATION_COMMAND.MANUAL_KNEAD_DN_TAP_OFF.getID());
			mParameter.mKneadDirection = uInfinityComProtocolConstants.UINFINITY_KNEAD_DIRECTION.DOWN;
			mParameter.mType = uInfinityComProtocolConstants.UINFINITY_TYPE.DUAL;
			break;
			
		// Rolling
		case 41:
			mParameter.mRolling = uInfinityComProtocolConstants.UINFINITY_ROLLING.OFF;
			break;
			
		case 42:
			mParameter.mRolling = uInfinityComProtocolConstants.UINFINITY_ROLLING.PART;
			break;
			
		case 43:
			mParameter.mRolling = uInfinityComProtocolConstants.UINFINITY_ROLLING.FULL;
			break;
			
		// Width
		case 44:
		case 45:
		case 46:
		case 47:
			mParameter.mWidth = uInfinityComProtocolConstants.UINFINITY_WIDTH.get(command.getID() - UINFINITY_OPERATION_COMMAND.MANUAL_WIDTH_WIDE.getID());
			break;
			
		// Foot
		case 48:
		case 49:
		case 50:
		case 51:
			mParameter.mCalfGlide = uInfinityComProtocolConstants.UINFINITY_STRENGTH.get(command.getID() - UINFINITY_OPERATION_COMMAND.MANUAL_CALF_GLIDE_OFF.getID());
			break;
		case 52:
		case 53:
		case 54:
		case 55:
			mParameter.mVibration = uInfinityComProtocolConstants.UINFINITY_STRENGTH.get(command.getID() - UINFINITY_OPERATION_COMMAND.MANUAL_VIBRATING_OFF.getID());
			break;
		case 56:
		case 57:
			// Only the ON command of the pair gives true; the other command in the pair gives
			// false.
			mParameter.WarmAir = (command == UINFINITY_OPERATION_COMMAND.MANUAL_WARM_AIR_ON);
			break;
			
			
		// Auto
		case 58:
		case 59:
		case 60:
		case 61:
			mParameter.mAutoCalfGlide = uInfinityComProtocolConstants.UINFINITY_STRENGTH.get(command.getID() - UINFINITY_OPERATION_COMMAND.AUTO_CALF_GLIDE_OFF.getID());
			break;
		case 62:
		case 63:
		case 64:
		case 65:
			mParameter.mAutoVibration = uInfinityComProtocolConstants.UINFINITY_STRENGTH.get(command.getID() - UINFINITY_OPERATION_COMMAND.AUTO_VIBRATING_OFF.getID());
			break;
		case 66:
		case 67:
			mParameter.AutoWarmAir = (command == UINFINITY_OPERATION_COMMAND.AUTO_WARM_AIR_ON);
			break;
			
		// shoulder, arm and seat air
		case 68:
		case 69:
			mParameter.UpperArm = (command == UINFINITY_OPERATION_COMMAND.MANUAL_SHOULDER_AIR_ON);
			break;
		case 70:
		case 71:
			mParameter.LowerArm = (command == UINFINITY_OPERATION_COMMAND.MANUAL_ARM_AIR_ON);
			break;
		case 72:
		case 73:
			mParameter.SeatAir = (command == UINFINITY_OPERATION_COMMAND.MANUAL_SEAT_AIR_ON);
			break;
		// time
		case 85:
		case 86:
		case 87:
			// Indexes are counted from TMR_5MIN, so the three timer commands map to 0..2.
			mParameter.mTimeSet = uInfinityComProtocolConstants.UINFINITY_TIMESET.get(command.getID() - UINFINITY_OPERATION_COMMAND.TMR_5MIN.getID());
			break;
		// language
		case 114:
			// These language cases are not consecutive, so each one sets its value directly
			// instead of using an ID difference.
			mParameter.mLanguage = uInfinityComProtocolConstants.UINFINITY_LANGUAGE.ENGLISH;
			break;
		case 115:
			mParameter.mLanguage = uInfinityComProtocolConstants.UINFINITY_LANGUAGE.SIMPLIFIED_CHINESE;
			break;
		case 116:
			mParameter.mLanguage = uInfinityComProtocolConstants.UINFINITY_LANGUAGE.KOREAN;
			break;
		case 120:
			mParameter.mLanguage = uInfinityComProtocolConstants.UINFINITY_LANGUAGE.TRADITIONAL_CHINESE;
			break;
		// rolling speed
		case 121:
			mParameter.mRollingSpeed = uInfinityComProtocolConstants.UINFINITY_STRENGTH.HIGH;
			break;
		case 122:
			mParameter.mRollingSpeed = uInfinityComProtocolConstants.UINFINITY_STRENGTH.LOW;
			break;
		case 123:
			mParameter.mRollingSpeed = uInfinityComProtocolConstants.UINFINITY_STRENGTH.AUTO;
			break;
		// thigh air
		case 126:
			mParameter.mThighAirStrength = uInfinityComProtocolConstants.UINFINITY_AIR_STRENGTH.WEAK;
			break;
		// Both commands set STRONG; only case 126 gives WEAK.
		case 127:
		case 128:
			mParameter.mThighAirStrength = uInfinityComProtocolConstants.UINFINITY_AIR_STRENGTH.STRONG;
			break;
		case 129:
		case 130:
			mParameter.ThighAir = (command == UINFINITY_OPERATION_COMMAND.THIGHS_AIR_ON);
			break;
		// Back Warm
		case 203:
			mParameter.mBackWarmAir = uInfinityComProtocolConstants.UINFINITY_STRENGTH.OFF;
			break;
		case 204:
			mParameter.mBackWarmAir = uInfinityComProtocolConstants.UINFINITY_STRENGTH.LOW;
			break;
		case 205:
			mParameter.mBackWarmAir = uInfinityComProtocolConstants.UINFINITY_STRENGTH.HIGH;
			break;
		// Head
		case 206:
		case 207:
			mParameter.HeadAir = (command == UINFINITY_OPERATION_COMMAND.HEAD_AIR_ON);
			break;
		case 208:
		case 209:
			mParameter.HeadTapping = (command == UINFINITY_OPERATION_COMMAND.HEAD_TAPPING_ON);
			break;
		case 210:
		case 211:
			// The ID difference from HEAD_STRENGTH_LOW gives index 0 or 1.
			mParameter.mHeadStrength = uInfinityComProtocolConstants.UINFINITY_HEAD_STRENGTH.get(command.getID() - UINFINITY_OPERATION_COMMAND.HEAD_STRENGTH_LOW.getID());
			break;
		default:
			break;
		}
	}

	/**
	 * Works only from IDLE. After COMPLETED, TIMEOUT or ERROR it returns false until disconnect
	 * has reset the state. It rebuilds the program table with new ProgInfo objects, so records
	 * obtained earlier no longer match in setProgInfo.
	 */
	public boolean connect() {
		if (mInitState != STATE_UINFINITY_INIT.IDLE) {
			return false;
		}
		mInitPrevState = mInitState;
		mInitState = STATE_UINFINITY_INIT.START;
		mDownloadData = null;
		mTimerRunnable = null;
		mTimerRunnableHandler = null;
		mCurrentProgInfo = null;
		mProgInfoHashTable.clear();
		// Creates 54 entries, 21..74 inclusive; the values fit in a signed byte.
		for(byte i = 21; i <= 74; i++) {
			mProgInfoHashTable.put(i, new ProgInfo(i));
		}
		// _init sees START, falls through and requests all program versions.
		_init();
		return true;
	}
	/**
	 * Resets only the init state, to IDLE, and cancels whatever timer the shared handle holds. The
	 * download state is left as it was.
	 */
	public void disconnect() {
		if (mInitState != STATE_UINFINITY_INIT.IDLE) {
			mInitPrevState = mInitState = STATE_UINFINITY_INIT.IDLE;
			if (mTimerRunnableHandler != null) {
				mTimerRunnableHandler.cancel(true);
				mTimerRunnable = null;
			}
			mCurrentProgInfo = null;
		}
	}
	
	/**
	 * Needs a completed init, no download running and a selected program. The delete request is
	 * sent at once, and the outcome arrives through uInifinityComProtocolDownloadFinished.
	 */
	public boolean delete() {
		if (isInitialized() && !isDownloading() && mCurrentProgInfo != null) {
			mDownloadState = STATE_UINFINITY_DOWNLOAD.PROG_DELETE_REQUEST;
			mDownloadPrevState = STATE_UINFINITY_DOWNLOAD.IDLE;

			// Clearing the timer references gives this operation a new TimerDownloadRunnable with
			// a full retry count.
			mTimerDownloadRunnable = null;
			mTimerRunnableHandler = null;

			_download();
			return true;
		}
		return false;
	}
	/**
	 * Reads the whole file into memory, sends the size request for the program path or the bitmap
	 * path, and then waits for the chair to request pages. Returns false when a precondition
	 * fails, the suffix is unknown or the file cannot be read.
	 */
	public boolean startDownload(File file) {
		if (isInitialized() && !isDownloading() && mCurrentProgInfo != null) {
			String fname = file.getName();
			if (fname.endsWith(EXT_PROG)) {
				mDownloadState = STATE_UINFINITY_DOWNLOAD.PROG_DOWNLOAD_REQUEST;
			} else if (fname.endsWith(EXT_UIBITMAP)) {
				mDownloadState = STATE_UINFINITY_DOWNLOAD.UIBITMAP_DOWNLOAD_REQUEST;
			} else {
				return false;
			}

			byte[] data;
			try {
				data = ByteUtils.getBytesFromFile(file);
			} catch (IOException e) {
				return false;
			}

			mTimerDownloadRunnable = null;
			mTimerRunnableHandler = null;
			
			mDownloadData = data;
			mDownloadProgress = 0;

			_download();
			return true;
		}				
		return false;
	}
	
	/**
	 * Advances the download state and cancels the pending timeout before _download sends the next
	 * request and arms a new one. For example, after an acknowledgement PROG_WAIT becomes
	 * PROG_CONFIRM_VER and the program version is requested.
	 */
	private void _downloadNext() {
		switch(mDownloadState) {
		default:
			mDownloadState = mDownloadState.getNext();
			break;
			
		// A reply to any of the confirmation or delete requests ends the sequence.
		case PROG_CONFIRM_VER_RESP:
		case UI_DOWNLOAD_STATUS_RESP:
		case PROG_DELETE_REQUEST_RESP:
			mDownloadState = STATE_UINFINITY_DOWNLOAD.COMPLETED;
			break;
				
		case COMPLETED:
		case TIMEOUT:
		case ERROR:
		case FAIL:
		case ABORT:
			// final states stay as they are
			break;
		}		
		if (mTimerRunnableHandler != null) {
			mTimerRunnableHandler.cancel(true);
			mTimerRunnable = null;
		}
		_download();
	}
	
	/**
	 * Sends one page of at most mDownloadPageSize bytes, clipped at the end of the data. For
	 * example, 1000 bytes at address 960 with a page size of 64 sends 40 bytes and leaves the
	 * address at 1000, after which later calls send nothing.
	 */
	private void _downloadDataPage() {
		if (mDownloadTotalPages > 0 && mDownloadAddress >= 0 && mDownloadAddress < mDownloadData.length) {
			int size = Math.min(mDownloadPageSize, mDownloadData.length - mDownloadAddress);
			_dataPage(mDownloadPageIndex, mDownloadData, mDownloadAddress, size);
			mDownloadAddress += size;
			mDownloadPageIndex++;
			mDownloadTotalPages--;
		}
	}
	
	private void _downloadParse(byte cmd, byte[] data) {
		switch(mDownloadState) {
		default:
			break;
		case PROG_CONFIRM_VER_RESP:
			// program version
			if (cmd == 33 && data[0] == mCurrentProgInfo.num) {
				_downloadNext();
			}
			break;
			
		case UI_DOWNLOAD_STATUS_RESP:
			// all UI download status
			if (cmd == 18) {
				// eventDRDY has already updated uidownloaded from the same cmd 18 frame before
				// this runs, so the flag is current.
				if (mCurrentProgInfo.uidownloaded) {
					_downloadNext();
				} else {
					mDownloadState = STATE_UINFINITY_DOWNLOAD.ERROR;
					_downloadNext();
				}
			}
			break;
			
		case PROG_DELETE_REQUEST_RESP:
			if (cmd == 34) {
				// version(0) also clears loaded, so the record reads as empty after a successful
				// delete.
				mCurrentProgInfo.version(0);
				mCurrentProgInfo.uidownloaded(false);
				mStreamService.flush(); // flush serial data
				
				_downloadNext();
			} else if (cmd == 35) {
				mStreamService.flush(); // flush serial data
				mDownloadState = STATE_UINFINITY_DOWNLOAD.ERROR;
				_downloadNext();
			}
			break;
			
		case UIBITMAP_WAIT:
		case PROG_WAIT:
			// data address request: send the requested pages
			if (cmd == 32) {
				mStreamService.flush(); // flush serial data
				mDownloadAddress = (int) ByteUtils.unsignedInt32Little(data, 0);
				mDownloadTotalPages = ByteUtils.unsignedInt16Little(data, 4);
				mDownloadPageSize = (int) (data[6] & 0xff);
				mDownloadPageIndex = 0;
				for (int i = mDownloadTotalPages; i > 0; i--) {
					_downloadDataPage();
					if (mEvent != null) {
						int progress = mDownloadAddress * 100 / mDownloadData.length; 
						if (mDownloadProgress != progress) {
							mDownloadProgress = progress;
							mEvent.uInifinityComProtocolDownloadProgress(this, progress);
						}
					}
				}
			} else if (cmd == 34) {
				mStreamService.flush(); // flush serial data
				_downloadNext();
			} else if (cmd == 35) {
				mStreamService.flush(); // flush serial data
				mDownloadState = STATE_UINFINITY_DOWNLOAD.ERROR;
				_downloadNext();
			}
			break;
		}
	}
	
	/**
	 * Sends the request that belongs to the current state and moves to the state that waits for
	 * its reply. It arms a timeout, except for the two WAIT states, where the chair drives the
	 * page requests and no timer runs. COMPLETED, TIMEOUT and ERROR only report the outcome.
	 */
	private void _download() {
		STATE_UINFINITY_DOWNLOAD nextDownloadState = STATE_UINFINITY_DOWNLOAD.IDLE;
		switch(mDownloadState) {
		case PROG_DOWNLOAD_REQUEST:
			_downloadProgram(mDownloadData.length);
			nextDownloadState = STATE_UINFINITY_DOWNLOAD.PROG_WAIT;
			break;
		case PROG_WAIT:
		case UIBITMAP_WAIT:
			// pages are sent when the chair requests them
			return;
		case PROG_CONFIRM_VER:
			_requestProgramVer();
			nextDownloadState = STATE_UINFINITY_DOWNLOAD.PROG_CONFIRM_VER_RESP;
			break;
		case UIBITMAP_DOWNLOAD_REQUEST:
			_downloadUIBitmap(mDownloadData.length);
			nextDownloadState = STATE_UINFINITY_DOWNLOAD.UIBITMAP_WAIT;
			break;
		case UI_DOWNLOAD_STATUS:
			_requestAllUIDownloadStatus();
			nextDownloadState = STATE_UINFINITY_DOWNLOAD.UI_DOWNLOAD_STATUS_RESP;
			break;
		case PROG_DELETE_REQUEST:
			_deleteProgram();
			nextDownloadState = STATE_UINFINITY_DOWNLOAD.PROG_DELETE_REQUEST_RESP;
			break;
		case COMPLETED:
			{
				Log.d(TAG, "download or delete was completed.");
				if (mEvent != null) {
					mEvent.uInifinityComProtocolDownloadFinished(this, true);
				}
			}
			return;
		case TIMEOUT:
		case ERROR:
			{
				Log.d(TAG, "download or delete was not completed!");
				if (mEvent != null) {
					mEvent.uInifinityComProtocolDownloadFinished(this, false);
				}
			}
			return;
		default:
			break;
		}
		
		// The sending state is kept so the timeout can step back to it and resend.
		mDownloadPrevState = mDownloadState;
		mDownloadState = nextDownloadState;
		
		switch (mDownloadState) {
		case PROG_WAIT:
		case UIBITMAP_WAIT:
			break;
		default:
			if (mTimerDownloadRunnable == null) {
				mTimerDownloadRunnable = new TimerDownloadRunnable();
			}
			mTimerRunnableHandler = mExecutorService.schedule(mTimerDownloadRunnable, DOWNLOAD_TIMEOUT, TimeUnit.MILLISECONDS);
			break;
		}
	}	
	
	/**
	 * Returns the records in program-number order, 21 first, by walking the keys rather than
	 * iterating the table.
	 */
	public ProgInfo[] getProgInfoArray() {
		ProgInfo[] progInfoArray = new ProgInfo[mProgInfoHashTable.size()];
		int i = 0;
		for(byte key = 21; key <= 74; key++, i++) {
			progInfoArray[i] = mProgInfoHashTable.get(key);
		}
		return progInfoArray;
	}
	
	public ProgInfo getProgInfo() {
		return mCurrentProgInfo;
	}
	
	/**
	 * Accepts only the exact record held in the table, since ProgInfo compares by identity. It
	 * sends the select command only when the selection changes. Any failed check clears the
	 * current selection.
	 */
	public boolean setProgInfo(ProgInfo progInfo) {
		if (isInitialized() && progInfo != null) {
			ProgInfo p = mProgInfoHashTable.get(progInfo.num);
			if (p.equals(progInfo)) {
				if (mCurrentProgInfo == null || !p.equals(mCurrentProgInfo)) {
					mCurrentProgInfo = p;
					p.set();
				}
				return true;
			}
		}
		mCurrentProgInfo = null;
		return false;
	}
	
	/**
	 * The index is cast to byte and looked up directly in the table. The select command is sent
	 * only when the record differs from the current one.
	 */
	public boolean setProgInfo(int index) {
		if (isInitialized()) {
			ProgInfo p = mProgInfoHashTable.get((byte)index);
			if (!p.equals(mCurrentProgInfo)) {
				mCurrentProgInfo = p;
				p.set();
			}
			return true;
		}
		
		// not initialized: no current program
		mCurrentProgInfo = null;
		return false;
	}
	
	/**
	 * Only the _RESP states advance, via getNext. PROG_CONFIRM_VER, set by _initParse, resends
	 * without advancing, and any other state is ignored. Clearing mTimerRunnable gives the next
	 * step a new timer with a full retry count.
	 */
	private void _initNext() {
		switch(mInitState) {
		default:
			return;
			
		case PROG_CONFIRM_VER:
			break;
			
		case PROG_CONFIRM_VER_RESP:
		case UI_DOWNLOAD_STATUS_RESP:
		case STATUS_REQ_RESP:
		case PARA0_SET_RESP:
		case PARA1_SET_RESP:
			mInitState = mInitState.getNext();
			break;
		}
		if (mTimerRunnableHandler != null) {
			mTimerRunnableHandler.cancel(true);
			mTimerRunnable = null;
		}
		_init();
	}
	
	private void _initParse(byte cmd, byte[] data) {
		switch(mInitState) {
		default:
			break;
			
		case PROG_CONFIRM_VER_RESP:
			// all program versions
			if (cmd == 17) {
				// Byte 1 of the all-versions reply decides the step: 1 moves on, and any other
				// value requests all versions again at once. Each repeat starts with a full retry
				// count.
				if (data[1] == 1) {
					_initNext();					
				} else {
					mInitState = uInfinityComProtocol.STATE_UINFINITY_INIT.PROG_CONFIRM_VER;
					_initNext();
				}
			}
			break;
			
		case UI_DOWNLOAD_STATUS_RESP:
			// all UI download status
			if (cmd == 18) {
				_initNext();
			}
			break;
		
		case PARA0_SET_RESP:
			if (cmd == 5) {
				_initNext();
			}
			break;
		case PARA1_SET_RESP:
			if (cmd == 6) {
				// Bit 6 of byte 1 in the para1 reply gives chair id index 0 or 1.
				mParameter.mChairId = uInfinityComProtocolConstants.UINFINITY_CHAIRID.get((data[1] & 0x40) >> 6);
				_initNext();
			}
			break;
		
		case STATUS_REQ_RESP:
			// status
			if (cmd == 2) {
				_initNext();
			}
			break;
		}
	}
	
	
	/**
	 * Sends the request for the current init step and moves to its _RESP state. START clears the
	 * chair id and falls through to the version request. COMPLETED, TIMEOUT and ERROR report
	 * through uInfinityComProtocolInitFinished and arm no timer.
	 */
	private void _init() {
		STATE_UINFINITY_INIT nextInitState = STATE_UINFINITY_INIT.IDLE;
		switch(mInitState) {
		case PROG_CONFIRM_VER_RESP:
		case UI_DOWNLOAD_STATUS_RESP:
		case STATUS_REQ_RESP:
		case PARA0_SET_RESP:
		case PARA1_SET_RESP:			
			break;
		case START:
			Log.d(TAG, "initialization started.");
			mParameter.mChairId = uInfinityComProtocolConstants.UINFINITY_CHAIRID.UNKNOWN;
			mInitState = STATE_UINFINITY_INIT.PROG_CONFIRM_VER;
			// falls through
		case PROG_CONFIRM_VER:
			_requestAllProgramVer();
			nextInitState = STATE_UINFINITY_INIT.PROG_CONFIRM_VER_RESP;
			break;
		case UI_DOWNLOAD_STATUS:
			_requestAllUIDownloadStatus();
			nextInitState = STATE_UINFINITY_INIT.UI_DOWNLOAD_STATUS_RESP;
			break;
		case PARA0_SET:
			_writePara0(mParameter.getPara0Bytes());
			nextInitState = STATE_UINFINITY_INIT.PARA0_SET_RESP;
			break;
		case PARA1_SET:
			_writePara1(mParameter.getPara1Bytes());
			nextInitState = STATE_UINFINITY_INIT.PARA1_SET_RESP;
			break;
		case STATUS_REQ:
			_requestStatus();
			nextInitState = STATE_UINFINITY_INIT.STATUS_REQ_RESP;
			break;
		case COMPLETED:
			{
				Log.d(TAG, "initialization completed.");
				if (mEvent != null) {
					mEvent.uInfinityComProtocolInitFinished(this, true);
				}
			}
			return;
		case TIMEOUT:
		case ERROR:
			{
				Log.d(TAG, "initialization not completed!");
				if (mEvent != null) {
					mEvent.uInfinityComProtocolInitFinished(this, false);
				}
			}
			return;
		default:
			return;
		}
		
		mInitPrevState = mInitState;
		mInitState = nextInitState;
		if (mTimerRunnable == null) {
			mTimerRunnable = new TimerRunnable();
		}
		// The timer is re-armed for every request, so each step gets its own 3000 ms wait.
		mTimerRunnableHandler = mExecutorService.schedule(mTimerRunnable, INIT_TIMEOUT , TimeUnit.MILLISECONDS);
	}

	
	/**
	 * Entry point for register frames from the stream layer, synchronized with the timers. Each
	 * cmd is decoded only when the payload length matches. A well-formed frame then goes to the
	 * init parser if init is running, or else to the download parser if a download is running.
	 */
	@Override
	public synchronized void eventDRDY(iBridgeStreamService instance, int cmd, byte[] data) {
		boolean parsed = false;
		switch (cmd) {
		// status
		case 2:
			if (data.length == 12) {
				parsed = true;
				if (mInfo ==  null) {
					mInfo = new uInfinityInfo();
				}
				// Operation Data 0
				mInfo.Motor_Knead = (data[0] & 0x01) == 0x01; 
				mInfo.Motor_Tap = (data[0] & 0x02) == 0x02;
				mInfo.Motor_Roller = (data[0] & 0x04) == 0x04;
				mInfo.FootKnead = (data[0] & 0x08) == 0x08;
				mInfo.Vibrate = (data[0] & 0x10) == 0x10;
				mInfo.Heater = (data[0] & 0x20) == 0x20;
				mInfo.Init = (data[0] & 0x40) == 0x40;
				mInfo.StretchReady = (data[0] & 0x80) == 0x80;
				// Operation Data 1
				mInfo.Air_Shoulder = (data[1] & 0x01) == 0x01;
				mInfo.Air_Arm = (data[1] & 0x02) == 0x02;
				mInfo.Air_Thigh = (data[1] & 0x04) == 0x04;
				mInfo.Air_Seat = (data[1] & 0x08) == 0x08;
				// For example, byte 1 = 0x5A gives roller_pos 5, Air_Arm and Air_Seat true, and
				// Air_Shoulder and Air_Thigh false.
				mInfo.roller_pos = (data[1] & 0xF0) >> 4;
				// Operation Data 2
				mInfo.error = uInfinityComProtocolConstants.UINFINITY_ERROR.get((data[2] & 0x1F) >> 0);
				mInfo.buzzer_control = (data[2] & 0x60) >> 5;
				mInfo.FootActionReady = (data[2] & 0x80) == 0x80;
				// Reads bits 5 and 6 of byte 2, which also feed buzzer_control above.
				mInfo.BackWarmAir = (data[2] & 0x20) == 0x20;
				mInfo.HeadAirTapping = (data[2] & 0x40) == 0x40;
				// Operation Data 3
				mInfo.ShoulderSearchBusy = 	(data[3] & 0x01) == 0x01;
				mInfo.ShoulderSetBusy = (data[3] & 0x02) == 0x02;
				mInfo.ChairArmReset = 	(data[3] & 0x04) == 0x04;
				mInfo.ShoulderPosDet = 	(data[3] & 0x08) == 0x08;
				mInfo.TestMode = 	(data[3] & 0x10) == 0x10;
				mInfo.Motor_Lift_Run = 	(data[3] & 0x20) == 0x20;
				mInfo.RollerAtShoulderPos = (data[3] & 0x40) == 0x40;
				mInfo.PwrOnOffCmd = (data[3] & 0x80) == 0x80;
				// Operation Data 4
				mInfo.passed_time = (data[4] & 0x0F) >> 0;
				mInfo.Action = (data[4] & 0x10) == 0x10;
				mInfo.PauseTimeOver = (data[4] & 0x20) == 0x20;
				mInfo.Paused = (data[4] & 0x40) == 0x40;
				mInfo.SW_CoverOpen =  (data[4] & 0x80) == 0x80;
				// Operation Data 5
				mInfo.shoulder_pos = (data[5] & 0x0F) >> 0;
				mInfo.SW_ReclineDnLim = (data[5] & 0x10) == 0x10;
				mInfo.SW_ReclineUpLim = (data[5] & 0x20) == 0x20;
				mInfo.SW_FootLiftDnLim = (data[5] & 0x40) == 0x40;
				mInfo.SW_FootLiftUpLim = (data[5] & 0x80) == 0x80;
				// Operation Data 6
				mInfo.BluetoothPair = (data[6] & 0x08) == 0x08;
				mInfo.BluetoothPaired = (data[6] & 0x04) == 0x04;
				mInfo.Key_RC_Stop = (data[6] & 0x01) == 0x01;
				mInfo.Storage = (data[6] & 0x02) == 0x02;
				mInfo.ManualParaStatus = (data[6] & 0x10) == 0x10;
				mInfo.BluetoothOn = (data[6] & 0x20) == 0x20;
				mInfo.SW_RollerDnLim = (data[6] & 0x40) == 0x40;
				mInfo.SW_RollerUpLim= (data[6] & 0x80) == 0x80;
				// Operation Data 7
				mInfo.Button_FootrestDn = (data[7] & 0x01) == 0x01;
				mInfo.Button_FootrestUp = (data[7] & 0x02) == 0x02;
				mInfo.Button_BackrestDn = (data[7] & 0x04) == 0x04;
				mInfo.Button_BackrestUp = (data[7] & 0x08) == 0x08;
				mInfo.HatConnected = (data[7] & 0x10) == 0x10;
				// Operation Data 8 to 11
				mInfo.rcvd = uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.fromID(data[8]);
				// The 0xFF mask turns the signed byte into 0..255 before the lookup.
				mInfo.mActiveProgram = uInfinityComProtocolConstants.UINFINITY_PROGRAM.get(data[9] & 0xFF);
				mInfo.mTimeSet = uInfinityComProtocolConstants.UINFINITY_TIMESET.get(data[10] & 0xFF);
				mInfo.mLanguage = uInfinityComProtocolConstants.UINFINITY_LANGUAGE.get(data[11] & 0xFF);
				// Status change events fire only after initialization; the status read during init
				// updates mInfo silently.
				if (isInitialized() && mEvent != null) {
					mEvent.uInfinityComProtocolStatusChanged(this);
				}
			}
			break;
		// parameter responses
		case 5:
		case 6:
			if (data.length == 5) {
				parsed = true;
				Log.d(TAG, cmd == 5 ? "RFA_UINFINITY_PARA0_RESP" : "RFA_UINFINITY_PARA1_RESP");
			}
			break;
		// all program loading status
		case 16:
			// A 7-byte program loading status is accepted but not decoded.
			if (data.length == 7) {
				parsed = true;
			}
			break;
		// all program versions
		case 17:
			// Layout: byte 0 holds the entry count, byte 1 the flag _initParse checks, then 5-byte
			// entries of number, version, year, month and day. For example, 3 entries need a
			// length of 2+15=17; any other length is not parsed. Numbers missing from the table
			// are skipped.
			if (data.length >= 2) {
				int total_enry = data[0] & 0xFF;
				Log.d(TAG, "RFA_UINFINITY_ALL_PROG_VER, data length:" + data.length + " total Entry:" + total_enry);
				if(total_enry * 5 == data.length - 2) {				
					parsed = true;
					int i = 0;
					int j = 2;
					for ( i = 0; i < total_enry; i++, j += 5 ) {
						ProgInfo p;
						p = mProgInfoHashTable.get(data[j + 0]);
						if( p != null) {
							p.version(data[j + 1] & 0xFF).year(data[j + 2]).month(data[j + 3]).day(data[j + 4]);
						}
					}
					Log.d(TAG, "OK");
				}
			}
			break;
		// all UI download status, one bit per program
		case 18:
			// 7 bytes give 56 bits for 54 programs, one bit each starting at bit 0 of byte 0. For
			// example, program 30 is index 9, which is byte 1, bit 1.
			if (data.length == 7) {
				parsed = true;
				Log.d(TAG, "RFA_UINFINITY_ALL_UI_DOWNLOAD_STATUS, data length:" + data.length);
				byte index = 0; 
				for(byte i = 21; i <= 74; i++, index++) {
					ProgInfo p = mProgInfoHashTable.get(i);
					boolean downloaded = (data[(index & 0xFF) >> 3 ] & (1 << (index &0x07))) != 0;
					if (p != null) {
						p.uidownloaded(downloaded);
					}
				}
			}
			break;
		// data address request
		case 32:
			// Only the length is checked here; _downloadParse decodes the address, the page count
			// and the page size.
			if (data.length == 7) {
				parsed = true;
			}
			break;
		// program version
		case 33:
			// Same 5-byte layout as one entry of the all-versions reply.
			if (data.length == 5) {
				parsed = true;
				ProgInfo p;
				p = mProgInfoHashTable.get(data[0]);
				if( p != null) {
					p.version(data[1] & 0xFF).year(data[2]).month(data[3]).day(data[4]);
				}
			}
			break;
		// ack / nack
		case 34:
		case 35:
			// Acknowledgement and refusal frames must carry no payload.
			if (data.length == 0) {
				parsed = true;
			}
			break;
		}
		if (parsed) {
			if (isInitializing()) {
				_initParse((byte) cmd, data);
			} else if (isDownloading()) {
				_downloadParse((byte) cmd, data);
			}
		}
	}

	private void _requestStatus() {
		Log.d(TAG, "Request Status");
		// The register number and expected length match the cmd 2 branch of eventDRDY.
		mStreamService.readRFA(2, 12);
	}
	
	private void _requestAllProgLoadingStatus() {
		Log.d(TAG, "Request All Program Loading Status");
		mStreamService.readRFA(16, 7);
	}
	
	private void _requestAllUIDownloadStatus() {
		Log.d(TAG, "Request All UI Download Status");
		mStreamService.readRFA(18, 7);
	}
	
	private void _requestAllProgramVer() {
		Log.d(TAG, "Request All Program Version");
		// 128 is the length asked for; eventDRDY checks the reply against its own entry count.
		mStreamService.readRFA(17, 128);
	}
	/**
	 * Packs the command ID and the mode ID into a two-byte write.
	 */
	private void _writeOpCmd(uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND operationCommand, uInfinityComProtocolConstants.UINFINITY_OPERATION_MODE operationMode) {
		byte[] data = new byte[2];
		data[0] = operationCommand.getID();
		data[1] = operationMode.getID();
		Log.d(TAG, "Write Operation Command:" + operationCommand.getID() + " Mode: " + operationMode.getID() );
		mStreamService.writeRFA(iBridgeStreamService.RFA_TRANSFER_MODE.NORMAL, -126, data); 
	}
	
	private void _writePara0(byte[] data) {
		Log.d(TAG, "Parameters Setting Data 0");
		mStreamService.writeRFA(iBridgeStreamService.RFA_TRANSFER_MODE.NORMAL, -123, data);
	}
	
	private void _writePara1(byte[] data) {
		Log.d(TAG, "Parameters Setting Data 1");
		mStreamService.writeRFA(iBridgeStreamService.RFA_TRANSFER_MODE.NORMAL, -122, data);
	}
	

	private void _setProgramNum(byte progNum) {
		byte[] data = new byte[1];
		Log.d(TAG, "Set Program Number:" + ((int)progNum & 0xFF));
		data[0] = progNum;
		Log.d(TAG, "Select Program Number:" + (int)progNum);
		mStreamService.writeRFA(iBridgeStreamService.RFA_TRANSFER_MODE.NORMAL, -96, data);
	}

	/**
	 * The program size goes in a 2-byte field written by unsignedInt16Little, while the bitmap
	 * size below uses 4 bytes.
	 */
	private void _downloadProgram(int size) {		
		byte[] data = new byte[2];
		ByteUtils.unsignedInt16Little(data, 0, size);
		Log.d(TAG, "Download Program " + size);
		mStreamService.writeRFA(iBridgeStreamService.RFA_TRANSFER_MODE.NORMAL, -95, data);
	}
	
	private void _downloadUIBitmap(int size) {		
		byte[] data = new byte[4];
		ByteUtils.unsignedInt32Little(data, 0, size);
		Log.d(TAG, "Download UI Bitmap" + size);
		mStreamService.writeRFA(iBridgeStreamService.RFA_TRANSFER_MODE.NORMAL, -94, data);
	}
	
	/**
	 * Each frame is a 2-byte page index followed by the slice; a 64-byte page makes a 66-byte
	 * write.
	 */
	private void _dataPage(int index, byte[] data, int address, int size)
	{		
		byte[] buffer = new byte[size + 2];
		ByteUtils.unsignedInt16Little(buffer, 0, index);
		Log.d(TAG, "Data Page Index:" + index);
		System.arraycopy(data, address, buffer, 2, size);
		mStreamService.writeRFA(iBridgeStreamService.RFA_TRANSFER_MODE.NORMAL, -93, buffer);
	}
	
	private void _deleteProgram() {
		Log.d(TAG, "Delete Program");
		// The delete write carries no payload; the program it applies to is the one chosen earlier
		// through _setProgramNum.
		mStreamService.writeRFA(iBridgeStreamService.RFA_TRANSFER_MODE.NORMAL, -92, null);		
	}

	private void _requestProgramVer() {
		Log.d(TAG, "Request Program Version Confirm");
		// The reply is parsed by the cmd 33 branch, and _downloadParse checks it against the
		// selected program number.
		mStreamService.readRFA(33, 5);		
	}
}
