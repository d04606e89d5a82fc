/*
 * Lets the user step the shoulder position through nine steps, sending each step to the device as
 * a Bluetooth command. The adjustment ends with the OK button or on its own. onCreate reads the
 * intent extras, sends the start command and the first position on a background thread, and starts
 * an 8 second timeout; each arrow tap restarts it. When the timeout fires it only sets
 * mIsCountDownDone, and the next status message finishes the screen if the device is not busy and
 * the lift motor is stopped. While the lift motor runs, the set end command is sent and the arrows
 * and OK are disabled. When the motor stops, the start sequence is sent again and the controls
 * come back. setPositionAndFinish sends the end command and can open the luxe or standard control
 * panel.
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

public class ShoulderAdjustmentActivity extends CommonActivity implements View.OnClickListener {

	public static final String EXTRA_IS_GO_TO_CONTROL_PANEL = "EXTRA_IS_GO_TO_CONTROL_PANEL";
	public static final String EXTRA_INIT_SHOULDER_POS_IDX = "EXTRA_INIT_SHOULDER_POS_IDX";

	/**
	 * Shares its index with POSITION_INDEX_IMG_RES_ARRAY: both have nine entries, and
	 * mCurrentPositionIndex selects from both.
	 */
	private static final uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[] SHOULDER_CMD_ARRAY = new uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND[]{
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
	
	private static final int[] POSITION_INDEX_IMG_RES_ARRAY = new int[]{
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
	
	/**
	 * if the user does not adjust for 8sec, the shoulder position is treated as set
	 */
	private static final int ACTIVITY_TIME_OUT = 8000;
	
	private ImageView mPositionIndexImageView;
	private ImageView mUpImageView;
	private ImageView mDownImageView;
	private ImageView mPersonImageView;

	/**
	 * Passed on to the control panel; a value of -1 also hides the top banner.
	 */
	private int mMassageProgramIndex;
	private boolean mIsGoToControlPanel;
	/**
	 * Step from 0 (top, up arrow disabled) to 8 (bottom, down arrow disabled); updateArrowImage
	 * clamps it into that range.
	 */
	private int mCurrentPositionIndex;

	private Handler mHandler = new Handler();
	
	/**
	 * Records that the lift motor was seen running, so the start and the stop of the motor are
	 * each handled once.
	 */
	private boolean mIsMotorStateChanged;
	/**
	 * Set only by the timeout runnable and cleared by every updateArrowImage call, so any tap or
	 * motor stop needs a fresh full countdown.
	 */
	private boolean mIsCountDownDone;
	/**
	 * Set just before an automatic finish so that isShoulderSetFinished turns false and later
	 * status messages cannot finish a second time.
	 */
	private boolean mIsPendingToControlPanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shoulder_adjustment);
		setIsInShoulderAdjustmentPage(true);
		setBtMessageHandleListener(mBtMessageHandleListener);
		if(getIntent() != null){
			// Missing extras default to program index 0, start position 0 and no control panel.
			mMassageProgramIndex = getIntent().getIntExtra("EXTRA_MASSAGE_PROGRAM_INDEX", 0);
			mIsGoToControlPanel = getIntent().getBooleanExtra(EXTRA_IS_GO_TO_CONTROL_PANEL, false);
			mCurrentPositionIndex = getIntent().getIntExtra(EXTRA_INIT_SHOULDER_POS_IDX, 0);
			
			if(mIsGoToControlPanel || mMassageProgramIndex == -1){
				setTopPanelIsAllowShowBanner(false);
			}
		}
		initView();
		
		initShoulderStartCmd();
		resetTimer();
	}
	
	private void initView(){
		setTopPanelBannerChangedListener(new TopPanel.TopPanelListener() {
			
			@Override
			public void onStopClicked() {
			}
			
			@Override
			public void onPauseClicked() {
				// A pause cancels the pending timeout, and resuming restarts a full 8 seconds
				// instead of continuing.
				if(getIsProgramPaused()){
					// if the program is paused, we remove the time out call back
					mHandler.removeCallbacks(mTimeoutRunnable);
				} else {
					// activate the time out start
					resetTimer();
				}
			}
			
			@Override
			public void onBannerChange(boolean isShown) {
			}
		});
		mPositionIndexImageView = (ImageView) findViewById(R.id.shoulder_adjustment_position_index_img);
		mUpImageView = (ImageView) findViewById(R.id.shoulder_adjustment_up_img);
		mDownImageView = (ImageView) findViewById(R.id.shoulder_adjustment_down_img);
		
		// start person animation
		mPersonImageView = (ImageView) findViewById(R.id.shoulder_adjustment_person_img);
		mPersonImageView.setImageResource(R.drawable.shoulder_position_adjustment_body);
		AnimationDrawable personAnimation = (AnimationDrawable)mPersonImageView.getDrawable();
		personAnimation.start();
		// Clamps the start index before the array lookup below, so an extra of 12 becomes 8.
		updateArrowImage();
		
		mPositionIndexImageView.setImageResource(POSITION_INDEX_IMG_RES_ARRAY[mCurrentPositionIndex]);
		
		setImageGlowAnimation(true, (ImageView) findViewById(R.id.shoulder_adjustment_toggle_btn_bg));
	}

	@Override
	public void onClick(View v) {
		if(v == mUpImageView){
			resetTimer();
			// Decrement first and clamp after: a tap at 0 stays at 0 and resends the first
			// position command.
			mCurrentPositionIndex --;
			updateArrowImage();
			
			writeBtCommand(SHOULDER_CMD_ARRAY[mCurrentPositionIndex]);
			mPositionIndexImageView.setImageResource(POSITION_INDEX_IMG_RES_ARRAY[mCurrentPositionIndex]);

		} else if(v == mDownImageView){
			resetTimer();
			mCurrentPositionIndex ++;
			updateArrowImage();
			
			writeBtCommand(SHOULDER_CMD_ARRAY[mCurrentPositionIndex]);
			mPositionIndexImageView.setImageResource(POSITION_INDEX_IMG_RES_ARRAY[mCurrentPositionIndex]);
			
		} else if(v.getId() == R.id.shoulder_adjustment_ok_btn){
			setPositionAndFinish();
		}
	}
	
	private void updateArrowImage(){
		mIsCountDownDone = false;
		// Clamps to 0..length-1. For example, -1 becomes 0 and 9 becomes 8.
		mCurrentPositionIndex = mCurrentPositionIndex < 0 ? 0:
			(mCurrentPositionIndex >= POSITION_INDEX_IMG_RES_ARRAY.length - 1 ? POSITION_INDEX_IMG_RES_ARRAY.length - 1:mCurrentPositionIndex);
		
		mUpImageView.setEnabled(mCurrentPositionIndex == 0 ? false:true);
		mDownImageView.setEnabled(mCurrentPositionIndex == POSITION_INDEX_IMG_RES_ARRAY.length - 1? false:true);		
	}
	
	private void setPositionAndFinish(){
		// Cancels the timeout so it cannot mark the countdown done after the screen is leaving.
		mHandler.removeCallbacks(mTimeoutRunnable);
		
		writeBtCommand(uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_END);

		if(mIsGoToControlPanel){
			Intent intent;
			// The panel type follows whichever program kind is in progress, and the program index
			// and a request to send the initial commands go with it.
			if(uInfinityProgramConstants.getIsLuxeProgramInProgress()){
				intent = new Intent(ShoulderAdjustmentActivity.this, MassageProgramControlPanelActivityLuxe.class);
			} else {
				intent = new Intent(ShoulderAdjustmentActivity.this, MassageProgramControlPanelActivity.class);
			}
			
			intent.putExtra("EXTRA_MASSAGE_PROGRAM_INDEX", mMassageProgramIndex);
			intent.putExtra("EXTRA_NEED_INIT_BT_COMMAND", true);
			startActivity(intent);
		}
		finish();
	}
	
	private void resetTimer(){
		// Removing before posting keeps at most one timeout pending, and each call restarts the
		// full 8000 ms.
		mHandler.removeCallbacks(mTimeoutRunnable);
		mHandler.postDelayed(mTimeoutRunnable, ACTIVITY_TIME_OUT);
	}
	
	private boolean isShoulderSetFinished(){
		// All three must hold: the timeout has fired, the device is not busy setting the shoulder,
		// and no finish is already under way.
		return (mIsCountDownDone && !getLatestuInfinityInfo().ShoulderSetBusy() && !mIsPendingToControlPanel);
	}
	
	private void initShoulderStartCmd(){
		// Runs off the UI thread because of the 280 ms sleep between the start command and the
		// position command. The position is read when the thread runs.
		new Thread(new Runnable(){
			
			@Override
			public void run() {
				try{
					writeBtCommand(uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_START);
					Thread.sleep(280);
					writeBtCommand(SHOULDER_CMD_ARRAY[mCurrentPositionIndex]);
				} catch (Exception e){
					e.printStackTrace();
				}
				
			}
		}).start();

	}
	
	private void setEnableOKBtn(boolean isEnabled){
		View okBtn = findViewById(R.id.shoulder_adjustment_ok_btn);
		okBtn.setEnabled(isEnabled);
	}
	
	/**
	 * Does not finish by itself; finishing waits for a status message that passes
	 * isShoulderSetFinished.
	 */
	private Runnable mTimeoutRunnable = new Runnable() {
		
		@Override
		public void run() {
			// mark the count down as done, the position is applied on the next status message
			mIsCountDownDone = true;
		}
	};
	
	private BtMessageHandleListener mBtMessageHandleListener = new BtMessageHandleListener() {
		
		@Override
		public void onStateChanged(int newState) {
		}
		
		@Override
		public void handleToastMsg(String msg) {
		}
		
		@Override
		public void handleInitMsg(uInfinityComProtocol initInfo) {
			
		}
		
		@Override
		public void handleInfoStatusMsg(uInfinityComProtocol.uInfinityInfo infoStatus) {
			// With no program running, the screen closes through pendingFinishActivity and skips
			// the shoulder checks.
			if(!getIsAnyProgramActive()){
				// no program is running, back to home page
				pendingFinishActivity();
			} else if(isShoulderSetFinished()){
				// Even after the countdown, it finishes only once the lift motor has stopped.
				if(!getIsMotorLiftRun()){
					mIsPendingToControlPanel = true;
										
					setPositionAndFinish();
				}
			}
			
			// Motor start: stops the countdown, ends the shoulder set, and locks all controls
			// until the motor stops.
			if(getIsMotorLiftRun() && !mIsMotorStateChanged){
				// motor state changed to start
				mIsMotorStateChanged = true;
				mHandler.removeCallbacks(mTimeoutRunnable);
				writeBtCommand(uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_END);
				
				// disable two arrows
				mUpImageView.setEnabled(false);
				mDownImageView.setEnabled(false);
				
				// disable OK button
				setEnableOKBtn(false);

				return;
			} else if (!getIsMotorLiftRun() && mIsMotorStateChanged){
				// motor state changed to end
				mIsMotorStateChanged = false;
				// updateArrowImage also clears mIsCountDownDone, and resetTimer starts a new
				// countdown before the start sequence is sent again.
				updateArrowImage();
				resetTimer();
				initShoulderStartCmd();
				
				//enable OK button
				setEnableOKBtn(true);

				return;
			}
		}
		
		@Override
		public void handleDownloadProgressMsg(int value) {
			
		}
		
		@Override
		public void handleDownloadFinishMsg() {
			
		}
		
		@Override
		public void handleDeviceNameMsg(String name) {

		}
    };

	/**
	 * The back key is ignored, so it cannot close the screen without the set end command being
	 * sent.
	 */
	@Override
	public void onBackPressed() {
		// disable onBackPressed here
	}
}
