/*
 * Shows a paged screen of manual massage settings for one body area, which the caller picks
 * through intent extras. Commands that the pages request are sent on through writeBtCommand.
 * onCreate reads the extras, builds the pager adapter in initView, and only then sets the foot
 * page from the latest device info. Each incoming status message refreshes the foot page and the
 * motor-lift flag, and outside preset mode it asks the screen to close once no program is active.
 * The selected page index is shared by the page-change listener and onResume/onPause.
 */
package com.quaritec.uInfinity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.quaritec.uInfinity.adapter.ManualSettingsPagerAdapterLuxe;
import com.quaritec.uInfinity.listener.BtMessageHandleListener;
import com.quaritec.uInfinity.listener.MassageProgramSetCmdListener;
import com.quaritec.uInfinity.ui.TopPanel;
import com.viewpagerindicator.CirclePageIndicator;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocol;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants;

public class ManualMassageSettingsActivityLuxe extends CommonActivity implements View.OnClickListener {

	/**
	 * If the caller leaves out the preset flag, preset mode is assumed, and a missing shoulder
	 * position becomes index 0.
	 */
	public static final String EXTRA_CURRENT_SHOULDER_POS = "EXTRA_CURRENT_SHOULDER_POS";
	public static final String EXTRA_IS_PRESET_MODE = "EXTRA_IS_PRESET_MODE";
	public static final String EXTRA_SETTINGS_BODY_TYPE = "EXTRA_SETTINGS_BODY_TYPE";
	
	/**
	 * The body-type extra must hold the exact name of one of these constants, HEAD included,
	 * because onCreate converts it with valueOf.
	 */
	public enum SettingsBodyType {
		HEAD,
		NECK,
		BACK,
		BUTT,
		UPPER_ARMS,
		LOWER_ARMS,
		THIGH,
		LEGS
	};
	
	private boolean mIsPresetMode;
	private int mCurrentShoulderPosIndex;
	private SettingsBodyType mSettingsBodyType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_manual_massage_settings);
		// The handler is registered before initView creates the adapter, which is why the handler
		// checks the adapter for null before using it.
		setBtMessageHandleListener(mBtMessageHandleListener);
		
		mIsPresetMode = getIntent().getBooleanExtra(EXTRA_IS_PRESET_MODE, true);
		mCurrentShoulderPosIndex = getIntent().getIntExtra(EXTRA_CURRENT_SHOULDER_POS, 0);
		// valueOf throws NullPointerException if the extra is absent and IllegalArgumentException
		// for any name not in SettingsBodyType; for example, "HEAD" maps to HEAD.
		mSettingsBodyType = SettingsBodyType.valueOf(getIntent().getStringExtra(EXTRA_SETTINGS_BODY_TYPE));
		
		initView();
		// This call must come after initView, because initFootSettings does nothing while the
		// adapter is still null; with no status received yet, the foot page starts disabled.
		initFootSettings();
	}
	
	private void initFootSettings(){
		if (mManualSettingsPagerAdapter != null) {
			boolean isFootReady = false;
			uInfinityComProtocol.uInfinityInfo latestInfo = getLatestuInfinityInfo();
			
			if(latestInfo != null) {
				isFootReady = getIsFootReady(latestInfo);
			}
			
			mManualSettingsPagerAdapter.isEnableFootPage(isFootReady);
		}
	}
	
	private BtMessageHandleListener mBtMessageHandleListener = new BtMessageHandleListener() {

		@Override
		public void onStateChanged(int currentState) {}

		@Override
		public void handleInitMsg(uInfinityComProtocol uInfinityReceivedData) {}

		@Override
		public void handleInfoStatusMsg(uInfinityComProtocol.uInfinityInfo uInfinityInfo) {
			// Outside preset mode the screen closes once no program is running, and in that case
			// the foot page is left as it was.
			if (!getIsAnyProgramActive() && !mIsPresetMode) {
				pendingFinishActivity();
			}else if(mManualSettingsPagerAdapter!= null) { 
				mManualSettingsPagerAdapter.isEnableFootPage(getIsFootReady(uInfinityInfo));
			}
			// This runs after either branch above, so the flag read by the pager's touch listener
			// stays current even while a finish is pending.
			if (mManualSettingsPagerAdapter!= null) {
				mIsMotorLiftRun = getIsMotorLiftRun();
				mManualSettingsPagerAdapter.setIsMotorLiftRun(mIsMotorLiftRun);
			}
		}

		@Override
		public void handleToastMsg(String toastMessage) {}

		@Override
		public void handleDeviceNameMsg(String deviceName) {}
		
		@Override
		public void handleDownloadFinishMsg() {}

		@Override
		public void handleDownloadProgressMsg(int downloadProgress) {}
	};
	
	@Override
	protected void onResume() {
		super.onResume(); 
		
		// The adapter is used without a null check, relying on onCreate having run initView. The
		// page index stays 0 until a page is selected, and the adapter's boolean result becomes
		// the shoulder-adjustment page flag.
		setIsInShoulderAdjustmentPage(mManualSettingsPagerAdapter.viewpagerResume(mViewpagerCurrentPage,getIsProgramPaused()));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		setIsInShoulderAdjustmentPage(mManualSettingsPagerAdapter.viewpagerPaused(mViewpagerCurrentPage,getIsProgramPaused()));
	}
	
	private int mViewpagerCurrentPage;
	
	private void initView() {
		
		setTopPanelBannerChangedListener(new TopPanel.TopPanelListener(){
			
			@Override
			public void onPauseClicked() {
				if (mManualSettingsPagerAdapter != null) {
					mManualSettingsPagerAdapter.setIsProgramPaused(getIsProgramPaused());
				}
			}
			
			@Override
			public void onStopClicked() {}
			
			@Override
			public void onBannerChange(boolean isShowing) {}
		});
		
		setTopPanelBackBtnVisible(true);
		setTopPanelHomeBtnVisible(true);

		ViewPager ventilatorPagerView = (ViewPager) findViewById(R.id.manual_massage_settings_viewpager);
		CirclePageIndicator ventilatorPagerIndicator = (CirclePageIndicator) findViewById(R.id.manual_massage_settings_pager_indicator);

		mManualSettingsPagerAdapter = new ManualSettingsPagerAdapterLuxe(this, mIsPresetMode, mSettingsBodyType);
		mManualSettingsPagerAdapter.setCurrentShoulderPosition(mCurrentShoulderPosIndex);
		mManualSettingsPagerAdapter.setMassageProgramSetCmdListener(mMassageProgramSetCmdListener);
		ventilatorPagerView.setAdapter(mManualSettingsPagerAdapter);
		
		// Block paging while the motor lift is running
		ventilatorPagerView.setOnTouchListener(new View.OnTouchListener() {
			  // Returning true consumes the touch before the ViewPager's own handling sees it, so
			  // swipes are ignored exactly while mIsMotorLiftRun is true.
			  public boolean onTouch(View v, MotionEvent event) {
				  return mIsMotorLiftRun;
			  }
		});

		ventilatorPagerIndicator.setViewPager(ventilatorPagerView);
		ventilatorPagerIndicator.setSnap(true);
		// Converts a 3.5 dp dot radius to pixels; at density 2.0 this gives 7 px.
		ventilatorPagerIndicator.setRadius(3.5f * getResources().getDisplayMetrics().density);
		ventilatorPagerIndicator.setPageColor(getResources().getColor(R.color.tour_page_indicator_normal));
		ventilatorPagerIndicator.setFillColor(getResources().getColor(R.color.tour_page_indicator_current));
		ventilatorPagerIndicator.setStrokeColor(0);
		ventilatorPagerIndicator.setStrokeWidth(0);
		ventilatorPagerIndicator.setCentered(true);
		// The listener is set on the indicator after setViewPager, because the indicator registers
		// itself with the pager and forwards page changes from there.
		ventilatorPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mViewpagerCurrentPage = position;
				
				// The adapter returns true when the selected page is the shoulder adjustment page.
				boolean isShoulderPage = mManualSettingsPagerAdapter.setCurrentPage(position);
				
				setIsInShoulderAdjustmentPage(isShoulderPage);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});

		setImageGlowAnimation(true, (ImageView) findViewById(R.id.manual_massage_settings_toggle_btn_bg));
	}

	private ManualSettingsPagerAdapterLuxe mManualSettingsPagerAdapter;
	
	private MassageProgramSetCmdListener mMassageProgramSetCmdListener = new MassageProgramSetCmdListener() {
		@Override
		public void requestWriteBtCmd(uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND command) {
			writeBtCommand(command);
		}
	};
	
	private boolean mIsMotorLiftRun;
	
	@Override
	public void onClick(View v) {
		// Back and OK both just close this screen, while home goes through backToHomeScreen
		// instead.
		if (v.getId() == R.id.top_panel_back_btn) {
			finish();
		} else if (v.getId() == R.id.top_panel_home_btn) {
			backToHomeScreen();
		} else if (v.getId() == R.id.manual_massage_settings_ok_btn) {
			finish();
		}
	}
}
