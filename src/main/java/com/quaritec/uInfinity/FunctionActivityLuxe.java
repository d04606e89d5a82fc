/*
 * Hosts the paged function screen for a massage program that is either running automatically or
 * set by hand. The start intent supplies the program index and a luxe-only flag, which are handed
 * to the pager adapter. The adapter sends device commands back through a listener, which forwards
 * them to the inherited writeBtCommand. Incoming status messages either finish the screen when no
 * program is active or update which of the adapter's foot and head pages are enabled, along with
 * the motor-lift state.
 */
package com.quaritec.uInfinity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.quaritec.uInfinity.adapter.FunctionPagerAdapterLuxe;
import com.quaritec.uInfinity.listener.BtMessageHandleListener;
import com.quaritec.uInfinity.listener.MassageProgramSetCmdListener;
import com.quaritec.uInfinity.ui.TopPanel;
import com.viewpagerindicator.CirclePageIndicator;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocol;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants;

public class FunctionActivityLuxe extends CommonActivity implements View.OnClickListener {

	/**
	 * Intent extra key read in onCreate and passed to the adapter; when the extra is absent the
	 * flag is false.
	 */
	public static final String EXTRA_IS_LUXE_ONLY_PROGRAM = "EXTRA_IS_LUXE_ONLY_PROGRAM";

	private FunctionPagerAdapterLuxe mFunctionPagerAdapter;
	private ViewPager mViewPager;
	private CirclePageIndicator mPageIndicator;
	/**
	 * Index -1 marks manual mode, and any other value selects auto mode for the adapter.
	 */
	private int mMassageProgramIndex;
	private boolean mIsAutoMassageMode;
	private boolean mIsLuxeOnlyProgram;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_function);
		// The listener is registered before initView creates the adapter, so a status message
		// handled in between would find mFunctionPagerAdapter null; the handler checks for that.
		setBtMessageHandleListener(mBtMessageHandleListener);

		mMassageProgramIndex = getIntent().getIntExtra("EXTRA_MASSAGE_PROGRAM_INDEX", 0);
		mIsLuxeOnlyProgram = getIntent().getBooleanExtra(EXTRA_IS_LUXE_ONLY_PROGRAM, false);
		// A missing extra gives the default 0, so the screen opens in auto mode with program 0;
		// only an explicit -1 gives manual mode.
		mIsAutoMassageMode = (mMassageProgramIndex != -1);

		// initView must run first because the foot and head setup below reads
		// mFunctionPagerAdapter, which is only created there.
		initView();
		initFootSettings();
		initHeadSettings();
	}

	/**
	 * Enables or disables the adapter's foot page from the latest cached device info, so the pages
	 * are correct before the first status message arrives.
	 */
	private void initFootSettings() {
		if (mFunctionPagerAdapter != null) {
			mFunctionPagerAdapter.isEnableFootPage(getIsFootReady(getLatestuInfinityInfo()));
		}
	}

	private void initHeadSettings() {
		if (mFunctionPagerAdapter != null) {
			mFunctionPagerAdapter.isEnableHeadPage(getIsHeadReady(getLatestuInfinityInfo()));
		}
	}

	private void initView() {
		setTopPanelBackBtnVisible(true);
		setTopPanelHomeBtnVisible(true);

		// Stop closes this screen; pause and banner changes are ignored here.
		setTopPanelBannerChangedListener(new TopPanel.TopPanelListener() {

			@Override
			public void onStopClicked() {
				finish();
			}

			@Override
			public void onPauseClicked() {

			}

			@Override
			public void onBannerChange(boolean isPausePressed) {
			}
		});

		mViewPager = (ViewPager) findViewById(R.id.function_viewpager);
		mPageIndicator = (CirclePageIndicator) findViewById(R.id.function_pager_indicator);

		mFunctionPagerAdapter = new FunctionPagerAdapterLuxe(this, mIsAutoMassageMode, mMassageProgramIndex,
				mIsLuxeOnlyProgram);
		mFunctionPagerAdapter.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
		mViewPager.setAdapter(mFunctionPagerAdapter);

		mPageIndicator.setViewPager(mViewPager);
		mPageIndicator.setSnap(true);
		// The indicator radius is given in pixels, so 3.5 is scaled by the screen density; at
		// density 2.0 the dots get a 7 px radius.
		float density = getResources().getDisplayMetrics().density;
		mPageIndicator.setRadius(3.5f * density);
		mPageIndicator.setPageColor(getResources().getColor(R.color.tour_page_indicator_normal));
		mPageIndicator.setFillColor(getResources().getColor(R.color.tour_page_indicator_current));
		mPageIndicator.setStrokeColor(Color.TRANSPARENT);
		mPageIndicator.setStrokeWidth(0);
		mPageIndicator.setCentered(true);

		ImageView toggleBtnBg = (ImageView) findViewById(R.id.function_toggle_btn_bg);
		// Starts the inherited glow animation on the toggle button's background image.
		setImageGlowAnimation(true, toggleBtnBg);
	}

	@Override
	public void onClick(View v) {
		// Back, OK and the running banner all just close this screen; only the home button goes
		// further, through backToHomeScreen.
		if (v.getId() == R.id.top_panel_back_btn) {
			finish();
		} else if (v.getId() == R.id.top_panel_home_btn) {
			backToHomeScreen();
		} else if (v.getId() == R.id.function_ok_btn) {
			finish();
		} else if (v.getId() == R.id.top_panel_running_banner) {
			finish();
		}
	}

	/**
	 * Lets the adapter's pages send device commands without holding a reference to this activity.
	 */
	private MassageProgramSetCmdListener mMassageProgramSetCmdListener = new MassageProgramSetCmdListener() {

		@Override
		public void requestWriteBtCmd(uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND command) {
			FunctionActivityLuxe.this.writeBtCommand(command);
		}
	};

	private BtMessageHandleListener mBtMessageHandleListener = new BtMessageHandleListener() {

		@Override
		public void onStateChanged(int state) {
		}

		@Override
		public void handleToastMsg(String toastMessage) {
		}

		@Override
		public void handleInitMsg(uInfinityComProtocol protocol) {
		}

		@Override
		public void handleInfoStatusMsg(uInfinityComProtocol.uInfinityInfo info) {
			// When the status shows no program is active, the screen is scheduled to close.
			// Otherwise the adapter's foot and head pages and motor-lift state are refreshed from
			// the new info.
			if (!getIsAnyProgramActive()) {
				pendingFinishActivity();
			} else {
				if (mFunctionPagerAdapter != null) {
					mFunctionPagerAdapter.isEnableFootPage(getIsFootReady(info));
					mFunctionPagerAdapter.isEnableHeadPage(getIsHeadReady(info));
					mFunctionPagerAdapter.setIsMotorLiftRun(getIsMotorLiftRun());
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
		public void handleDeviceNameMsg(String deviceName) {
		}
	};
}
