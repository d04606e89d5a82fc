/*
 * Shows the strength-adjustment pages for a running massage as a swipeable pager with a dot
 * indicator, and sends each command the pager adapter raises to the chair through writeBtCommand.
 * The program index from the launching intent picks auto or manual mode, and both are handed to
 * the adapter. Bluetooth status messages then drive the page. Once no program is active the
 * activity closes; otherwise the adapter learns whether the motor lift is moving, and the same
 * flag blocks swiping.
 */
package com.quaritec.uInfinity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.quaritec.uInfinity.adapter.StrengthAdjustmentPagerAdapter;
import com.quaritec.uInfinity.listener.BtMessageHandleListener;
import com.quaritec.uInfinity.listener.MassageProgramSetCmdListener;
import com.quaritec.uInfinity.ui.TopPanel;
import com.viewpagerindicator.CirclePageIndicator;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocol;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants;

/**
 * 手动按摩之强度调整页面
 */
public class StrengthAdjustmentActivity extends CommonActivity implements
		View.OnClickListener {
	private ViewPager mViewPager; // viewpager
	private StrengthAdjustmentPagerAdapter mStrengthAdjustmentPagerAdapter; // adapter

	// 注意当前强度调整页是自动强度运行进入还是手动强度运行进入
	private boolean mIsAutoMassageMode;
	/**
	 * Read from EXTRA_MASSAGE_PROGRAM_INDEX, where -1 means manual. Without the extra it reads 0,
	 * which counts as auto mode with program 0.
	 */
	private int mMassageProgramIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_strength_adjustment);
		// The listener is registered before initView builds the adapter, which is why status
		// handling checks the adapter for null.
		setBtMessageHandleListener(mBtMessageHandleListener);

		mMassageProgramIndex = getIntent().getIntExtra(
				"EXTRA_MASSAGE_PROGRAM_INDEX", 0);
		// -1 表示手动按摩
		mIsAutoMassageMode = mMassageProgramIndex != -1;
		initView();
	}

	// init view
	private void initView() {
		setTopPanelBackBtnVisible(true);
		setTopPanelHomeBtnVisible(true);
		setTopPanelBannerChangedListener(new TopPanel.TopPanelListener() {

			@Override
			public void onStopClicked() {
				finish();
			}

			@Override
			public void onPauseClicked() {

			}

			@Override
			public void onBannerChange(boolean isVisible) {
			}
		});
		mViewPager = (ViewPager) findViewById(R.id.strength_adjustment_viewpager);

		CirclePageIndicator pagerIndicator = (CirclePageIndicator) findViewById(R.id.strength_adjustment_pager_indicator);

		mStrengthAdjustmentPagerAdapter = new StrengthAdjustmentPagerAdapter(
				this, mIsAutoMassageMode, mMassageProgramIndex);
		mStrengthAdjustmentPagerAdapter
				.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
		mViewPager.setAdapter(mStrengthAdjustmentPagerAdapter);

		// Returning true from onTouch consumes the event before the ViewPager sees it. Swiping
		// between pages is therefore blocked while getIsMotorLiftRun() is true and allowed
		// otherwise.
		mViewPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return getIsMotorLiftRun();
			}
		});
		pagerIndicator.setViewPager(mViewPager);

		float density = getResources().getDisplayMetrics().density;
		pagerIndicator.setSnap(true);
		// Dot radius in pixels from 3.5 dp; at density 2.0 this gives 7 px.
		pagerIndicator.setRadius(3.5f * density);
		pagerIndicator.setPageColor(getResources().getColor(
				R.color.tour_page_indicator_normal));
		pagerIndicator.setFillColor(getResources().getColor(
				R.color.tour_page_indicator_current));
		pagerIndicator.setStrokeColor(Color.TRANSPARENT);
		pagerIndicator.setStrokeWidth(0);
		pagerIndicator.setCentered(true);

		// Set on the indicator, not the pager: after setViewPager the indicator receives the
		// pager's page changes and forwards them here. This keeps the adapter's current position
		// in step with the visible page.
		pagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mStrengthAdjustmentPagerAdapter.setCurrentPosition(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		ImageView bg = (ImageView) findViewById(R.id.strength_adjustment_toggle_btn_bg);
		setImageGlowAnimation(true, bg);
	}

	// 订阅用户操作
	private MassageProgramSetCmdListener mMassageProgramSetCmdListener = new MassageProgramSetCmdListener() {

		@Override
		public void requestWriteBtCmd(uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND cmd) {
			writeBtCommand(cmd);
		}
	};

	/**
	 * Back, OK and the running banner all just close this page; only home goes through
	 * backToHomeScreen.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.top_panel_back_btn) {
			finish();
		} else if (v.getId() == R.id.top_panel_home_btn) {
			backToHomeScreen();
		} else if (v.getId() == R.id.strength_adjustment_ok_btn) {
			finish();
		} else if (v.getId() == R.id.top_panel_running_banner) {
			finish();
		}
	}

	// 接收蓝牙发过来的信息
	private BtMessageHandleListener mBtMessageHandleListener = new BtMessageHandleListener() {

		public void handleInitMsg(uInfinityComProtocol protocol) {

		}

		@Override
		public void handleInfoStatusMsg(uInfinityComProtocol.uInfinityInfo infoMsg) {
			// Every status message rechecks whether any program is still running, and
			// pendingFinishActivity closes the page once none is.
			if (getIsAnyProgramActive() == false) {
				// 程序已终止，退出此Activity
				pendingFinishActivity();
			} else if (mStrengthAdjustmentPagerAdapter != null) {
				// 根据按摩头是否在动更新页面状态
				mStrengthAdjustmentPagerAdapter
						.setIsMotorLiftRun(getIsMotorLiftRun());
			}
		}

		public void handleToastMsg(String toastContent) {

		}

		public void handleDownloadProgressMsg(int progress) {

		}

		@Override
		public void handleDeviceNameMsg(String deviceName) {

		}

		@Override
		public void onStateChanged(int state) {

		}

		@Override
		public void handleDownloadFinishMsg() {

		}
	};
}
