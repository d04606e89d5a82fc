/*
 * Luxe-chair counterpart of the detect page: it plays a progress animation during the shoulder
 * search and, once info shows neither search nor set busy with a program active, opens
 * MassageProgramControlPanelActivityLuxe for a real program index or, for index -1, closes after
 * the 3 s grace period. The OK button skips ahead to ShoulderAdjustmentActivityLuxe, passing
 * whether it should go on to the control panel. Back and home both stop the program first.
 */
package com.quaritec.uInfinity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.quaritec.uInfinity.listener.BtMessageHandleListener;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocol;

public class ShoulderPositionDetectActivityLuxe extends CommonActivity implements View.OnClickListener {
	/**
	 * Grace period in ms; mIsAllowFinish turns true when it elapses, through a runnable posted in
	 * onCreate.
	 */
	private static final int ALLOW_FINISH_DELAY = 3000;

	private int mMassageProgramIndex;
	private View mOkBtn;
	private boolean mIsSwitchingActivity;
	private boolean mIsAllowFinish;
	
	private BtMessageHandleListener mBtMessageHandleListener = new BtMessageHandleListener() {

		@Override
		public void onStateChanged(int newState) {}
		@Override
		public void handleToastMsg(String message) {}
		@Override
		public void handleInitMsg(uInfinityComProtocol uInfinity) {}
		@Override
		public void handleDownloadProgressMsg(int progress) {}
		@Override
		public void handleDownloadFinishMsg() {}
		@Override
		public void handleDeviceNameMsg(String deviceName) {}
		
		@Override
		public void handleInfoStatusMsg(uInfinityComProtocol.uInfinityInfo newInfo) {
			// All conditions must hold together; if they pass for index -1 before the grace period
			// ends, the flag is released so a later status message can retry. With no program
			// active the page closes whatever the search state.
			if(newInfo != null && !newInfo.ShoulderSearchBusy() && !newInfo.ShoulderSetBusy() && !mIsSwitchingActivity && getIsAnyProgramActive()) {
				mIsSwitchingActivity = true;
                if(mMassageProgramIndex != -1) {
                    Intent intent = new Intent(ShoulderPositionDetectActivityLuxe.this, MassageProgramControlPanelActivityLuxe.class);
    				intent.putExtra("EXTRA_MASSAGE_PROGRAM_INDEX", mMassageProgramIndex);
    				intent.putExtra("EXTRA_NEED_INIT_BT_COMMAND", true);
    				startActivity(intent);
                    finish();
                } else if(mIsAllowFinish) {
                	finish();
                } else {
                	mIsSwitchingActivity = false;
                }
			} else if(!getIsAnyProgramActive()) {
				finish();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shoulder_position_detect);
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mIsAllowFinish = true;
			}
		}, ALLOW_FINISH_DELAY);
		setBtMessageHandleListener(mBtMessageHandleListener);
		setTopPanelIsAllowShowBanner(false);
		// A missing extra yields 0, treated as a real program, not the -1 no-program case.
		mMassageProgramIndex = getIntent().getIntExtra("EXTRA_MASSAGE_PROGRAM_INDEX", 0);
		initView();
	}
	
	private void initView() {
		
		setTopPanelBackBtnVisible(true);
		setTopPanelHomeBtnVisible(true);
		mOkBtn = findViewById(R.id.shoulder_program_detect_ok_btn);
		ImageView progressImageView = (ImageView)findViewById(R.id.shoulder_position_detect_progress_img);
		AnimationDrawable draw = (AnimationDrawable)progressImageView.getBackground();
		draw.start();
        setImageGlowAnimation(true, (ImageView)findViewById(R.id.shoulder_position_detect_toggle_btn_bg));
	}

	@Override
	public void onBackPressed() {
		backToProgramList();
	}
	
	@Override
	public void onClick(View v) {
		if(v == mOkBtn) {
			// Keeps the status handler from launching the control panel during this hand-off.
			mIsSwitchingActivity = true;
			Intent intent = new Intent(this, ShoulderAdjustmentActivityLuxe.class);
			// Uses the adjustment page's own key constant, so the boolean lands where
			// ShoulderAdjustmentActivityLuxe reads it.
			intent.putExtra(ShoulderAdjustmentActivityLuxe.EXTRA_IS_GO_TO_CONTROL_PANEL, mMassageProgramIndex != -1);
			intent.putExtra("EXTRA_MASSAGE_PROGRAM_INDEX", mMassageProgramIndex);
			startActivity(intent);
			finish();
		} else if(v.getId() == R.id.top_panel_back_btn) {
			backToProgramList();
		} else if(v.getId() == R.id.top_panel_home_btn) {
			stopProgram();
			backToHomeScreen();
		}
	}
	
	private void backToProgramList() {
		stopProgram();
		Intent intent = new Intent();
		intent.putExtra("RESULT_EXTRA_IS_BACK_TO_PROGRAM_LIST", true);
		setResult(RESULT_OK, intent);
		finish();
	}
}
