/*
 * Lets the user step the chair's shoulder position through nine steps with up and down arrows,
 * sending the matching position command over Bluetooth, and closes once the device settles.
 * onCreate reads the start index and routing flags, opens a set session (start command, then the
 * current position) and starts an 8 s idle timer. Device status messages drive the rest: an
 * elapsed timer with a non-busy device ends the session, and each start or stop of the lift motor
 * closes or reopens the session and locks or unlocks the controls.
 */
package com.quaritec.uInfinity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.quaritec.uInfinity.listener.BtMessageHandleListener;
import com.quaritec.uInfinity.ui.TopPanel;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocol;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;

public class ShoulderAdjustmentActivityLuxe extends CommonActivity implements View.OnClickListener {
	public static final String EXTRA_IS_GO_TO_CONTROL_PANEL = "EXTRA_IS_GO_TO_CONTROL_PANEL";
	public static final String EXTRA_INIT_SHOULDER_POS_IDX = "EXTRA_INIT_SHOULDER_POS_IDX";
	
	/**
	 * Border images for positions 1 to 9; SHOULDER_CMD_ARRAY is read with the same index, so both
	 * arrays must keep the same order and length, giving the range 0 to 8.
	 */
	private static final int[] POSITION_INDEX_IMG_RES_ARRAY = {
		R.drawable.shoulder_adjustment_index_border_1,
		R.drawable.shoulder_adjustment_index_border_2,
		R.drawable.shoulder_adjustment_index_border_3,
		R.drawable.shoulder_adjustment_index_border_4,
		R.drawable.shoulder_adjustment_index_border_5,
		R.drawable.shoulder_adjustment_index_border_6,
		R.drawable.shoulder_adjustment_index_border_7,
		R.drawable.shoulder_adjustment_index_border_8,
		R.drawable.shoulder_adjustment_index_border_9
	};
	private static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[] SHOULDER_CMD_ARRAY = {
		uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_1,
		uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_2,
		uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_3,
		uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_4,
		uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_5,
		uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_6,
		uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_7,
		uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_8,
		uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_9
	};
	
	private Handler mHandler = new Handler();
	private int mMassageProgramIndex;
	
	private int mCurrentPositionIndex;
	private ImageView mPositionIndexImageView;
	private ImageView mUpImageView;
	private ImageView mDownImageView;
	private ImageView mPersonImageView;

	private boolean mIsGoToControlPanel;
	/**
	 * Set only by mTimeoutRunnable after 8 s without a tap; updateArrowImage clears it, so taps
	 * and motor stops restart the idle wait.
	 */
	private boolean mIsCountDownDone;
	/**
	 * Latches on the first automatic finish so later status messages don't call
	 * setPositionAndFinish again.
	 */
	private boolean mIsPendingToControlPanel;
	/**
	 * Last seen lift-motor state, so the handler reacts only when the motor starts or stops, not
	 * on every message.
	 */
	private boolean mIsMotorStateChanged;
	private BtMessageHandleListener mBtMessageHandleListener = new BtMessageHandleListener() {
		
		@Override
		public void handleDownloadProgressMsg(int progress) {}
		@Override
		public void handleDownloadFinishMsg() {}
		@Override
		public void handleToastMsg(String message) {}
		@Override
		public void handleInitMsg(uInfinityComProtocol uInfinity) {}
		@Override
		public void onStateChanged(int newState) {}

		@Override
		public void handleDeviceNameMsg(String deviceName) {}
		
		@Override
		public void handleInfoStatusMsg(uInfinityComProtocol.uInfinityInfo newInfo) {
			if(!getIsAnyProgramActive()) {
				pendingFinishActivity();
			} else {
				if(isShoulderSetFinished() && !getIsMotorLiftRun()) {
					mIsPendingToControlPanel = true;
					setPositionAndFinish();
				}
			}
			
			// Motor started: cancel the timer, end the set session and lock the arrows and OK so
			// no position command goes out while it moves.
			if(getIsMotorLiftRun() && !mIsMotorStateChanged) {
				// motor start to run
				mIsMotorStateChanged = true;
				mHandler.removeCallbacks(mTimeoutRunnable);
				writeBtCommand(uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_END);
				mUpImageView.setEnabled(false);
				mDownImageView.setEnabled(false);
				setEnableOKBtn(false);
			} else if(!getIsMotorLiftRun() && mIsMotorStateChanged) {
				// motor start to stop
				mIsMotorStateChanged = false;
				// Motor stopped: re-enable the arrows by index, clear the countdown, restart the
				// timer and reopen the set session at the current position.
				updateArrowImage();
				resetTimer();
				initShoulderStartCmd();
				setEnableOKBtn(true);
			}
		}
	};
	
	private static final int ACTIVITY_TIME_OUT = 8000;
	private Runnable mTimeoutRunnable = new Runnable() {
		
		@Override
		public void run() {
			mIsCountDownDone = true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shoulder_adjustment);
		setIsInShoulderAdjustmentPage(true);
		setBtMessageHandleListener(mBtMessageHandleListener);
		if(getIntent() != null) {
        	mMassageProgramIndex = getIntent().getIntExtra("EXTRA_MASSAGE_PROGRAM_INDEX", 0);
			mIsGoToControlPanel = getIntent().getBooleanExtra(EXTRA_IS_GO_TO_CONTROL_PANEL, false);
			mCurrentPositionIndex = getIntent().getIntExtra(EXTRA_INIT_SHOULDER_POS_IDX, 0);
			// Index -1 and the control-panel route both hide the banner; missing extras default to
			// program 0, no control panel and position 0.
			if(mIsGoToControlPanel || mMassageProgramIndex == -1) {
				setTopPanelIsAllowShowBanner(false);
			}
		}
		initView();
        initShoulderStartCmd();
        resetTimer();
	}
	
	private void initView() {
			setTopPanelBannerChangedListener(new TopPanel.TopPanelListener() {
				
				@Override
				public void onStopClicked() {}
				
				@Override
				public void onPauseClicked() {
					// Pausing stops the idle countdown so a paused program can't time out the
					// page; resuming starts a fresh 8 s wait.
					if(getIsProgramPaused()) {
						mHandler.removeCallbacks(mTimeoutRunnable);
					} else {
						resetTimer();
					}
				}

				@Override
				public void onBannerChange(boolean isBannerShow) {}
			});
		mPositionIndexImageView = (ImageView)findViewById(R.id.shoulder_adjustment_position_index_img);
		mUpImageView = (ImageView)findViewById(R.id.shoulder_adjustment_up_img);
		mDownImageView = (ImageView)findViewById(R.id.shoulder_adjustment_down_img);
		
		mPersonImageView = (ImageView)findViewById(R.id.shoulder_adjustment_person_img);
		mPersonImageView.setImageResource(R.drawable.shoulder_position_adjustment_body);
		AnimationDrawable anim = (AnimationDrawable)mPersonImageView.getDrawable();
		anim.start();
		
		// Runs before the index is used below, so an out-of-range EXTRA_INIT_SHOULDER_POS_IDX is
		// clamped first: 12 becomes 8, -3 becomes 0.
		updateArrowImage();
		
		mPositionIndexImageView.setImageResource(POSITION_INDEX_IMG_RES_ARRAY[mCurrentPositionIndex]);
        setImageGlowAnimation(true, (ImageView)findViewById(R.id.shoulder_adjustment_toggle_btn_bg));
	}

	@Override
	public void onClick(View v) {
		if(v == mUpImageView) {
			resetTimer();
			// Up lowers the index: from 3 to 2, sending SHOULDER_POS_3 and showing border_3;
			// updateArrowImage must run before the array reads to keep the index in 0..8.
			mCurrentPositionIndex--;
			updateArrowImage();
			writeBtCommand(SHOULDER_CMD_ARRAY[mCurrentPositionIndex]);
			mPositionIndexImageView.setImageResource(POSITION_INDEX_IMG_RES_ARRAY[mCurrentPositionIndex]);
		} else if(v == mDownImageView) {
			resetTimer();
			mCurrentPositionIndex++;
			updateArrowImage();
			writeBtCommand(SHOULDER_CMD_ARRAY[mCurrentPositionIndex]);
			mPositionIndexImageView.setImageResource(POSITION_INDEX_IMG_RES_ARRAY[mCurrentPositionIndex]);
		} else if(v.getId() == R.id.shoulder_adjustment_ok_btn) {
			setPositionAndFinish();
		}
	}
	
	/**
	 * Clamps the index to 0..8 and enables each arrow only when a step that way exists; it also
	 * clears mIsCountDownDone, so every caller restarts the timer with it.
	 */
	private void updateArrowImage() {
		mIsCountDownDone = false;
		if(mCurrentPositionIndex < 0) {
			mCurrentPositionIndex = 0;
		} else if(mCurrentPositionIndex >= POSITION_INDEX_IMG_RES_ARRAY.length - 1) {
			mCurrentPositionIndex = POSITION_INDEX_IMG_RES_ARRAY.length - 1;
		}
		
		mUpImageView.setEnabled(mCurrentPositionIndex != 0);
		mDownImageView.setEnabled(mCurrentPositionIndex != POSITION_INDEX_IMG_RES_ARRAY.length - 1);
	}
	
	/**
	 * Ends the set session first; when routed on, it picks the Luxe or standard panel from
	 * getIsLuxeChair and passes the program index with EXTRA_NEED_INIT_BT_COMMAND.
	 */
	private void setPositionAndFinish() {
		mHandler.removeCallbacks(mTimeoutRunnable);
		writeBtCommand(uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_END);
		if(mIsGoToControlPanel) {
			Intent intent;
			if(uInfinityProgramConstants.getIsLuxeChair()) {
				intent = new Intent(this, MassageProgramControlPanelActivityLuxe.class);
			} else {
				intent = new Intent(this, MassageProgramControlPanelActivity.class);
			}
			intent.putExtra("EXTRA_MASSAGE_PROGRAM_INDEX", mMassageProgramIndex);
			intent.putExtra("EXTRA_NEED_INIT_BT_COMMAND", true);
			startActivity(intent);
		}
		finish();
	}
	
	private void resetTimer() {
		mHandler.removeCallbacks(mTimeoutRunnable);
		mHandler.postDelayed(mTimeoutRunnable, ACTIVITY_TIME_OUT);
	}
	
	private boolean isShoulderSetFinished() {
		return mIsCountDownDone && !getLatestuInfinityInfo().ShoulderSetBusy() && !mIsPendingToControlPanel;
	}
	
	/**
	 * Sends the start command, waits 280 ms (160 + 60 + 60), then the position command, on a new
	 * thread so the pause doesn't block the UI; the index is read after the pause, so a tap in
	 * that window changes which position is sent.
	 */
	private void initShoulderStartCmd() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					writeBtCommand(uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_START);
					Thread.sleep(160 + 60 + 60);
                    writeBtCommand(SHOULDER_CMD_ARRAY[mCurrentPositionIndex]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void setEnableOKBtn(boolean isEnabled) {
		findViewById(R.id.shoulder_adjustment_ok_btn).setEnabled(isEnabled);
	}
	
	/**
	 * Back is ignored; the page leaves only through OK, the automatic finish or the program
	 * stopping.
	 */
	@Override
	public void onBackPressed() {}
}
