/*
 * Hosts the paged function controls with a circle page indicator and forwards commands from the
 * pages to writeBtCommand. EXTRA_MASSAGE_PROGRAM_INDEX selects auto mode for any value except -1
 * and is passed, with that mode, to the pager adapter. Status messages keep the foot page's
 * enabled state and the motor-lift running state current. Once no program is active, the activity
 * is set to finish; the top-panel stop, OK, banner and back controls also finish it.
 */
package com.quaritec.uInfinity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.quaritec.uInfinity.adapter.FunctionPagerAdapter;
import com.quaritec.uInfinity.listener.BtMessageHandleListener;
import com.quaritec.uInfinity.listener.MassageProgramSetCmdListener;
import com.quaritec.uInfinity.ui.TopPanel;
import com.viewpagerindicator.CirclePageIndicator;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocol;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants;

/**
 * This activity manipulates motor lift function
 * 
 */
public class FunctionActivity extends CommonActivity implements View.OnClickListener {
	private FunctionPagerAdapter mFunctionPagerAdapter;
	private int mMassageProgramIndex;
	private boolean mIsAutoMassageMode;
	/**
	 * Pages in the adapter call this to send a command over the inherited writeBtCommand.
	 */
	private MassageProgramSetCmdListener mMassageProgramSetCmdListener = new MassageProgramSetCmdListener() {

		@Override
		public void requestWriteBtCmd(uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND command) {
			writeBtCommand(command);
		}
	};
	
	private ViewPager mViewPager;
	private CirclePageIndicator mPageIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_function);
		setBtMessageHandleListener(mBtMessageHandleListener);

		// A missing extra yields 0, which counts as auto mode; only -1 selects manual mode.
		mMassageProgramIndex = getIntent().getIntExtra(
				"EXTRA_MASSAGE_PROGRAM_INDEX", 0);
		mIsAutoMassageMode = mMassageProgramIndex != -1;

		initView();
		// Must follow initView because it needs the adapter created there. It sets the foot page
		// from the latest known info before any status message arrives.
		initFootSettings();
	}

	private void initFootSettings() {
		if (mFunctionPagerAdapter != null) {
			mFunctionPagerAdapter.isEnableFootPage(getIsFootReady(getLatestuInfinityInfo()));
		}
	}

	private void initView() {
		setTopPanelBackBtnVisible(true);
		setTopPanelHomeBtnVisible(true);
		// Stop in the top panel finishes this screen; pause and banner changes are ignored.
		setTopPanelBannerChangedListener(new TopPanel.TopPanelListener() {
			
			@Override
			public void onStopClicked() {
				finish();
			}
			
			@Override
			public void onPauseClicked() {
				
			}
			
			@Override
			public void onBannerChange(boolean show) {
			}
		});

		mViewPager = (ViewPager) findViewById(R.id.function_viewpager);
		mPageIndicator = (CirclePageIndicator) findViewById(R.id.function_pager_indicator);
		mFunctionPagerAdapter = new FunctionPagerAdapter(this,
				mIsAutoMassageMode, mMassageProgramIndex);
		mFunctionPagerAdapter
				.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
		mViewPager.setAdapter(mFunctionPagerAdapter);
		mPageIndicator.setViewPager(mViewPager);
		mPageIndicator.setSnap(true);
		// The indicator radius is 3.5 dp converted to pixels; for example, density 2 gives 7 px.
		float density = getResources().getDisplayMetrics().density;
		mPageIndicator.setRadius(3.5f * density);
		mPageIndicator
				.setPageColor(getResources().getColor(R.color.tour_page_indicator_normal));
		mPageIndicator.setFillColor(getResources()
				.getColor(R.color.tour_page_indicator_current));
		mPageIndicator.setStrokeColor(Color.TRANSPARENT);
		// A transparent stroke of zero width leaves plain filled dots.
		mPageIndicator.setStrokeWidth(0);
		mPageIndicator.setCentered(true);
		setImageGlowAnimation(true,
				(ImageView) findViewById(R.id.function_toggle_btn_bg));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.top_panel_back_btn) {
			finish();
		} else if (v.getId() == R.id.top_panel_home_btn) {
			backToHomeScreen();
		} else if (v.getId() == R.id.function_ok_btn) {
			finish();
		}else if (v.getId() == R.id.top_panel_running_banner) {
			finish();
		}
	}

	private BtMessageHandleListener mBtMessageHandleListener = new BtMessageHandleListener() {

		@Override
		public void onStateChanged(int state) {
		}

		@Override
		public void handleToastMsg(String msg) {
		}

		@Override
		public void handleInitMsg(uInfinityComProtocol uInfinityProtocol) {
		}

		@Override
		public void handleDeviceNameMsg(String deviceName) {
		}

		@Override
		public void handleDownloadProgressMsg(int progress) {
		}

		@Override
		public void handleDownloadFinishMsg() {
		}

		@Override
		public void handleInfoStatusMsg(uInfinityComProtocol.uInfinityInfo info) {
			// Checked before the adapter update, so once no program is active the pages are no
			// longer updated.
			if (!getIsAnyProgramActive()) {
				pendingFinishActivity();
			} else {
				if (mFunctionPagerAdapter != null) {
					mFunctionPagerAdapter
							.isEnableFootPage(getIsFootReady(info));
					mFunctionPagerAdapter
							.setIsMotorLiftRun(getIsMotorLiftRun());
				}
			}
		}
	};
}
