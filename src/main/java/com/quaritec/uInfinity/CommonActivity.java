/*
 * Gives its subclass screens one shared link to the Bluetooth service, a top panel with a program
 * banner and action buttons, a pause overlay, and navigation back to the home or welcome screen.
 * The service handler receives numbered messages, caches the latest status and parameters in
 * static fields, updates the top panel, and then forwards each message to the listener a subclass
 * registered. Static flags such as sIsBackToWelcomeScreen, sIsBackToHomeScreen and sLastCommand
 * are shared by every instance, so one screen's action steers what another does in its onResume.
 * Commands leave through writeBtCommand, which drops a command equal to the previous one. Top
 * panel setters may run before the panel is bound, because their requested states are recorded and
 * applied later by initTopPanel.
 */
package com.quaritec.uInfinity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quaritec.uInfinity.listener.BtMessageHandleListener;
import com.quaritec.uInfinity.musicplayer.MusicPlayerService;
import com.quaritec.uInfinity.musicplayer.Musicplayer;
import com.quaritec.uInfinity.ui.TopPanel;
import com.quaritec.uInfinity.util.AppLanguage;
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.AppSettings;
import com.quaritec.uInfinity.util.BitmapHelper;
import com.quaritec.uInfinity.util.ManualMassageTimerService;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocol;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityService;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityServiceHelper;

import java.lang.ref.WeakReference;

/**
 * Subclasses register a BtMessageHandleListener and set behaviour switches such as
 * setIsRemoveBtHandlerOnPause; each lifecycle override here calls super before its own work.
 */
public class CommonActivity extends Activity { // base activity shared by all activities
	private static boolean sIsInTestingMode = false;
	private static Bitmap sProgramPauseBitmap = null;
	/**
	 * Set once the chair link is lost on a screen that is not a start page. While it is true,
	 * onResume neither attaches nor restarts the service, and the home screen turns into the
	 * welcome screen. Only setIsBackToWelcomeScreen clears it.
	 */
	private static boolean sIsBackToWelcomeScreen = false;
	/**
	 * Raised by backToHomeScreen. A program info screen that resumes while it is set finishes
	 * itself, and the home screen clears it in onResume.
	 */
	private static boolean sIsBackToHomeScreen = false;
	/**
	 * True while statuses report the manual program as active, so the first status showing no
	 * program schedules one delayed stop command.
	 */
	private static boolean sIsNeedSendCmdWhenEnd = false;
	private static boolean sIsAppShouldEnd = false;

	/**
	 * Latest status from the service. It is null before the first status, after a stop command and
	 * after a return to the welcome screen, and in those cases getActiveProgramOrdinal returns -2.
	 */
	private static uInfinityComProtocol.uInfinityInfo suInfinityInfo = null;
	private static uInfinityComProtocol.uInfinityParameter suInfinityParameter = null;

	/**
	 * Main-thread handler that runs the delayed finish, the pause button re-enable and the stop
	 * command posted from the worker thread.
	 */
	private Handler mHandler = new Handler();
	private BtMessageHandleListener mBtMessageHandleListener = null;
	private TopPanel mTopPanel = null;
	private ImageView mProgramPauseImageView = null;
	/**
	 * Requested top panel states. They are kept so that setters called while mTopPanel is still
	 * null take effect when initTopPanel binds the panel.
	 */
	private boolean mIsTopPanelVisible = false;
	private boolean mIsTopPanelBackBtnVisible = false;
	private boolean mIsTopPanelForwardBtnVisible = false;
	private boolean mIsTopPanelHomeBtnVisible = false;
	private boolean mIsTopPanelDoneBtnVisible = false;
	private boolean mIsTopPanelStopBtnVisible = false;
	private boolean mIsTopPanelPauseBtnVisible = false;
	private boolean mIsTopPanelProgramBannerVisible = false;
	private TopPanel.TopPanelListener mTopPanelListener = null;
	/**
	 * Per instance. togglePause flips it and cancelPauseLayout clears it. While it is true, back
	 * presses are ignored and the forward, back and home panel buttons stay disabled.
	 */
	private boolean mIsProgramPaused = false;
	private boolean mIsInShoulderAdjustmentPage = false;

	/**
	 * Switches set by subclasses: mIsDestroyServiceOnBack stops the services on an accepted back
	 * press, mIsAllowShowBanner gates setTopPanelProgramBannerVisible, and
	 * mIsRemoveBtHandlerOnPause detaches the service handler in onPause.
	 */
	private boolean mIsDestroyServiceOnBack = false;
	private boolean mIsAllowShowBanner = true;
	/**
	 * Stays false until BACK_BTN_ENABLE_DELAY after each resume, and turns false again after each
	 * accepted back press and on pause.
	 */
	private boolean mIsAllowBackPress = false;
	private boolean mIsRemoveBtHandlerOnPause = false;
	/**
	 * Guards pendingFinishActivity so that only one delayed finish is queued; the runnable resets
	 * it when it runs.
	 */
	private boolean mIsPendingFinish = false;
	private boolean mHatReady = true;

	/**
	 * Last command written by any activity; writeBtCommand skips a command equal to it until
	 * another command or clearLastCommand replaces it.
	 */
	private static uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND sLastCommand = null;

	/**
	 * Delays in milliseconds, used with postDelayed.
	 */
	private static final int BACK_BTN_ENABLE_DELAY = 600;
	private static final int TOP_PANEL_BTN_PAUSE_ENABLE_DELAY = 600;
	private static final int TOP_PANEL_BTN_ENABLE_DELAY = 500;
	private static final int ACTIVITY_FINISH_DELAY = 700;

	/**
	 * Broadcast action that makes every registered instance except the home screen finish itself.
	 */
	protected static final String ACTION_BACK_TO_HOME_SCREEN = CommonActivity.class.getName() + ".ACTION_BACK_TO_HOME_SCREEN";
	protected static final String EXTRA_MASSAGE_PROGRAM_INDEX = "EXTRA_MASSAGE_PROGRAM_INDEX";
	protected static final String EXTRA_NEED_REFRESH_ACTIVITY = "EXTRA_NEED_REFRESH_ACTIVITY";

	/**
	 * Matched by substring in isAtClass, so a name here also matches any class whose full name
	 * contains it. For example, HomeScreenActivityLuxe matches CLASS_NAME_HOME_SCREEN, and
	 * MassageProgramInfoActivityLuxe matches CLASS_NAME_PROG_INFO.
	 */
	private static String CLASS_NAME_HOME_SCREEN = HomeScreenActivity.class.getName();
	private static String CLASS_NAME_HOME_SCREEN_LUXE = HomeScreenActivityLuxe.class.getName();
	private static String CLASS_NAME_FUNCTION = FunctionActivity.class.getName();
	private static String CLASS_NAME_AFTER_PAIR = AfterPairingTutorialActivity.class.getName();
	private static String CLASS_NAME_MAIN = MainActivity.class.getName();
	private static String CLASS_NAME_CONTROL_PANEL = MassageProgramControlPanelActivity.class.getName();
	private static String CLASS_NAME_PROG_INFO = MassageProgramInfoActivity.class.getName();
	private static String CLASS_NAME_PAIRING = PairingActivity.class.getName();
	private static String CLASS_NAME_SHOULDER_ADJUST = ShoulderAdjustmentActivity.class.getName();
	private static String CLASS_NAME_SHOULDER_POS = ShoulderPositionDetectActivity.class.getName();
	private static String CLASS_NAME_TAKE_TOUR = TakeATourActivity.class.getName();
	private static String CLASS_NAME_WELCOME = WelcomeActivity.class.getName();
	private static String CLASS_NAME_STRENDTH_ADJUST = StrengthAdjustmentActivity.class.getName();
	private static String CLASS_NAME_MANUAL_MASSAGE_SELECTION = ManualMassageSelectionActivity.class.getName();
	private static String CLASS_NAME_MANUAL_MASSAGE_SETTINGS = ManualMassageSettingsActivity.class.getName();
	private static String CLASS_NAME_END_USER_LICENCE = EndUserLicenceActivity.class.getName();

	public MixpanelAPI mMixpanel;
	public String language;
	public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
	
	// communication between activities
	private BroadcastReceiver mBackHomeBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both home screen variants ignore the broadcast; every other screen that still has
			// the receiver registered finishes.
			if (ACTION_BACK_TO_HOME_SCREEN.equals(action) && !isAtClass(CLASS_NAME_HOME_SCREEN))
			{
				finish();
			}
		} 
	};

	// filter of the back to home screen broadcast
	private IntentFilter mIntentFilter = null;

	/**
	 * Posted by pendingFinishActivity. backToHomeScreen and backToWelcomeScreen remove it so that
	 * an earlier delayed finish cannot fire after navigation was redirected.
	 */
	private Runnable mFinishActivityRunnable = new Runnable() {
		public void run() {
			finish();
			mIsPendingFinish = false;
		}
	};

	// connection to service (get instance of service from service helper)
	private void setupUInfinityService() {
		// Called on each resume so that service messages reach the activity now in front.
		if (!uInfinityServiceHelper.isServiceAlive()) { // service does not exist
			uInfinityServiceHelper.getService(getApplicationContext(), mUInfinityServiceHandler);
		} else { // service exists
			// refresh handler (otherwise, no message will be passed from service)
			uInfinityServiceHelper.setServiceHandler(mUInfinityServiceHandler);
		}
	}

	// handler for service to transmit message
	private final Handler mUInfinityServiceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each case calls mBtMessageHandleListener only when a subclass has set one; codes
			// without a case are ignored.
			switch (msg.what) {
			case 1: // state change
				AppLog.i("service handler: MESSAGE_STATE_CHANGE: " + msg.arg1);
				// State 0 always takes the else branch, and so does state 1 on any screen other
				// than pairing. For example, state 1 on the home screen returns to the welcome
				// screen, while on the pairing screen it reaches the listener. All other states go
				// to the listener.
				if (msg.arg1 != 0 && (msg.arg1 != 1 || isAtClass(CLASS_NAME_PAIRING))) {
					if (mBtMessageHandleListener != null) {
						mBtMessageHandleListener.onStateChanged(msg.arg1);
					}
				} else if (!getIsAppShouldEnd()) { // disconnected
					// Skipped once setIsAppShouldEnd(true) was called, so an intended shutdown
					// does not trigger navigation.
					backToWelcomeScreen();
				}
				break;
			case 2: // device name
				AppLog.i("service handler: MESSAGE_DEVICE_NAME");
				if (mBtMessageHandleListener != null) {
					mBtMessageHandleListener.handleDeviceNameMsg(msg.getData().getString("device_name"));
				}
				break;
			case 3: // toast
				AppLog.i("service handler: MESSAGE_TOAST");
				if (mBtMessageHandleListener != null) {
					mBtMessageHandleListener.handleToastMsg(msg.getData().getString("toast"));
				}
				break;
			case 9: // alert
				AppLog.i("service handler: MESSAGE_ALERT");
				AppLog.e(msg.getData().getString("alert"));
				break;
			case 4: // init
				AppLog.i("service handler: MESSAGE_INIT");
				// Parameters are cached statically before forwarding, so any later screen can read
				// them through getLatestuInfinityParameter.
				suInfinityParameter = ((uInfinityComProtocol) msg.obj).getParameter();
				if (mBtMessageHandleListener != null) {
					mBtMessageHandleListener.handleInitMsg((uInfinityComProtocol) msg.obj);
				}
				break;
			case 5: // info status
				AppLog.i("service handler: MESSAGE_INFO_STATUS");
				// pass out the message for some specific activities to use
				suInfinityInfo = (uInfinityComProtocol.uInfinityInfo) msg.obj;
				if (suInfinityInfo != null) {
					// set the Program Banner Display / Hide status (every time
					// handled)
					if (!getIsAnyProgramActive()) {
						setTopPanelProgramBannerVisible(false, 0, true, false);
						cancelPauseLayout();

						stopService(new Intent(CommonActivity.this, ManualMassageTimerService.class));

						// Cleared before the thread starts, so later idle statuses do not schedule
						// another stop.
						if (sIsNeedSendCmdWhenEnd) {
							AppLog.e("sIsNeedSendCmdWhenEnd");
							sIsNeedSendCmdWhenEnd = false;
							new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										// Five sleeps of 280 ms give 1400 ms in all before the
										// stop is posted to the UI thread. If a stop was sent in
										// between, the duplicate check in writeBtCommand drops
										// this one.
										Thread.sleep(280L);
										Thread.sleep(280L);
										Thread.sleep(280L);
										Thread.sleep(280L);
										Thread.sleep(280L);
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												writeBtCommand(uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.BTN_STORAGE_AND_KEY);
											}
										});
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).start();
						}
					} else {
						// Recomputed on every active status.
						sIsNeedSendCmdWhenEnd = (getActiveProgramOrdinal() == uInfinityProgramConstants.MASSAGE_PROGRAM_ORDINAL_MANUAL);
						setTopPanelTime(false);// update the time in top panel
						// Stop and pause are greyed out while the motor lift runs, which matches
						// the click handlers that return early in that case.
						mTopPanel.enableStopBtn(!getIsMotorLiftRun());
						mTopPanel.enablePauseBtn(!getIsMotorLiftRun());

						// mHatReady turns false once a status reports the hat as not connected.
						// When a later status reports it connected, the top panel stop button is
						// clicked once. That click does nothing while the motor lift runs, so it
						// is repeated on later statuses until the lift has stopped.
						if (getIsHeadReady(suInfinityInfo)) {
							if (!mHatReady) {
								mHatReady = !getIsMotorLiftRun();
								((ImageView) mTopPanel.findViewById(R.id.top_panel_stop_btn)).performClick();
							}
						} else {
							mHatReady = false;
						}
					}
					// pass out the message for some specific activities to use
					if (mBtMessageHandleListener != null) {
						// The listener gets the status after the top panel was updated, so a
						// subclass reads the same suInfinityInfo that the banner shows.
						mBtMessageHandleListener.handleInfoStatusMsg(suInfinityInfo);
					}
				}
				break;
			case 7: // download progress
				AppLog.i("service handler: MESSAGE_DOWNLOAD_PROGRESS");
				if (mBtMessageHandleListener != null) {
					mBtMessageHandleListener.handleDownloadProgressMsg(msg.arg1);
				}
				break;
			case 8: // download finished
				AppLog.i("service handler: MESSAGE_DOWNLOAD_FINISHED");
				if (mBtMessageHandleListener != null) {
					mBtMessageHandleListener.handleDownloadFinishMsg();
				}
				break;
			}
		}
	};

	// return the instance of service (determined by getService())
	protected uInfinityService getUInfinityService() {
		// Every call goes through the helper and passes this activity's handler again; onResume
		// calls it several times.
		return uInfinityServiceHelper.getService(getApplicationContext(), mUInfinityServiceHandler);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.e(getClass().getName() + " onCreate");
		AppLanguage.initLanguageSetting(getApplicationContext());
		// Analytics instance; onDestroy uses it to record the language.
		mMixpanel = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// initView runs on every resume, but the panel binding inside it happens only once,
		// because initTopPanel checks for null.
		initView();

		if (!sIsBackToWelcomeScreen) {
			// create a new service for receiving messages mainly from bluetooth
			setupUInfinityService();
			// restart the service when it is idle
			if (uInfinityServiceHelper.isServiceAlive() && getUInfinityService().getState() == 0) {
				// An idle service, state 0, is started again. Further down, state 0 or 1 sends
				// screens outside the start pages back to the welcome screen.
				getUInfinityService().start();
			}
		}

		// from home screen to welcome screen at last (when unplug chair)
		// (sIsBackToWelcomeScreen == true if unplug chair in previous run when
		// SHOULD GO BACK TO WELCOME PAGE)
		if (isAtClass(CLASS_NAME_HOME_SCREEN) && sIsBackToWelcomeScreen) {
			openWelcomeActivity();
			finish();
			return;
		} else if (isAtClass(CLASS_NAME_PROG_INFO) && sIsBackToHomeScreen) {
			// A program info screen left in the stack finishes when it comes to the front after a
			// back-to-home broadcast.
			finish();
			return;
		} else if (isAtClass(CLASS_NAME_HOME_SCREEN) && sIsBackToHomeScreen) {
			sIsBackToHomeScreen = false;
		}

		// go back to welcome page depending on the connection state
		boolean shouldBackToWelcomeScreen = (getUInfinityService().getState() == 1
				|| getUInfinityService().getState() == 0);
		boolean isAtAllowPage = (isAtClass(CLASS_NAME_MAIN) || isAtClass(CLASS_NAME_PAIRING) || isAtClass(CLASS_NAME_TAKE_TOUR) || isAtClass(CLASS_NAME_WELCOME));

		// For example, state 1 on the home screen outside testing mode calls backToWelcomeScreen
		// and skips the rest, while on the pairing screen the method continues.
		if (shouldBackToWelcomeScreen && !isAtAllowPage && !getIsInTestingMode()) {
			backToWelcomeScreen();
			return;
		}

		// update top panel banner after page updated
		// show program banner if there is any program
		setTopPanelProgramBannerVisible(getIsAnyProgramActive(), getActiveProgramOrdinal(), false, mIsProgramPaused);
		// The banner above is drawn with mIsProgramPaused, so a screen that comes back to the
		// front keeps the paused look.
		setTopPanelTime(true);// update the time in top panel
		enableTopPanelBtns();

		// prevent too fast go back action
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mIsAllowBackPress = true;
			}
		}, BACK_BTN_ENABLE_DELAY);

		// register the receiver to listen for back to home screen
		if (mIntentFilter == null) {
			// The filter also marks the receiver as registered, so each instance registers it only
			// once; onDestroy unregisters it.
			mIntentFilter = new IntentFilter();
			mIntentFilter.addAction(ACTION_BACK_TO_HOME_SCREEN);
			registerReceiver(mBackHomeBroadcastReceiver, mIntentFilter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The buttons stay disabled while the screen is in the background; enableTopPanelBtns
		// turns them on 500 ms after the next resume.
		disableTopPanelBtns();

		// remove handler (preset by the instance of service) -> prevent handler
		// from handling messages for a paused activity
		if (mIsRemoveBtHandlerOnPause) {
			// Without this, the handler stays in place until the next screen's onResume replaces
			// it through setupUInfinityService.
			uInfinityServiceHelper.clearServiceHandler();
		}

		mIsAllowBackPress = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Detaches the shared pause bitmap from this activity's view without recycling it, because
		// sProgramPauseBitmap is static and other screens use it.
		freeProgramPauseImg();
		
		// unset listener
		if (mTopPanel != null) {
			mTopPanel.setTopPanelBannerChangedListener(null);
		}
		// unregister broadcast receiver
		try {
			// Wrapped because a running banner click may already have unregistered the receiver,
			// and unregistering a receiver that is not registered throws.
			unregisterReceiver(mBackHomeBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Maps 0, 1 and 2 to analytics labels; any other value leaves language as it was.
		int curLang=AppSettings.getAppLanguage(this);
		if(curLang==0)
			language="ENG";
		else if(curLang==1)
			language="TRAD_CHI";
		else if(curLang==2)
			language="SIMP_CHI";
		
		// The language is reported on each destroy and sent at once with flush.
		mMixpanel.getPeople().set("Language", language);
		mMixpanel.flush();
	}

	@Override
	public void onBackPressed() {
		// Ignored while paused or within BACK_BTN_ENABLE_DELAY after resume. An accepted press
		// blocks further presses until the next resume.
		if (mIsAllowBackPress && !mIsProgramPaused) {
			super.onBackPressed();
			mIsAllowBackPress = false;
			// Set by subclasses whose back press leaves the app; it stops both the Bluetooth
			// service and the music service.
			if (mIsDestroyServiceOnBack) {
				uInfinityServiceHelper.stopAndkillService();
				stopService(new Intent(CommonActivity.this, MusicPlayerService.class));
			}
		}
	}

	/**
	 * Restarts the same screen with its original intent; both overridePendingTransition(0, 0)
	 * calls suppress the exit and enter animations.
	 */
	protected void refreshActivity() {
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	/**
	 * The buttons are re-enabled after TOP_PANEL_BTN_ENABLE_DELAY. The navigation buttons stay off
	 * while paused; the action buttons and the running banner come on either way.
	 */
	private void enableTopPanelBtns() {
		if (mTopPanel == null) {
			return;
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mTopPanel.findViewById(R.id.top_panel_forward_btn).setEnabled(!mIsProgramPaused);
				mTopPanel.findViewById(R.id.top_panel_back_btn).setEnabled(!mIsProgramPaused);
				mTopPanel.findViewById(R.id.top_panel_home_btn).setEnabled(!mIsProgramPaused);
				mTopPanel.findViewById(R.id.top_panel_done_btn).setEnabled(true);
				mTopPanel.findViewById(R.id.top_panel_stop_btn).setEnabled(true);
				mTopPanel.findViewById(R.id.top_panel_pause_btn).setEnabled(true);
				mTopPanel.findViewById(R.id.top_panel_running_banner).setEnabled(true);
			}
		}, TOP_PANEL_BTN_ENABLE_DELAY);
	}

	/**
	 * Called from onPause so that taps during a screen change are ignored; the running banner is
	 * left as it is.
	 */
	private void disableTopPanelBtns() {
		if (mTopPanel == null) {
			return;
		}

		mTopPanel.findViewById(R.id.top_panel_forward_btn).setEnabled(false);
		mTopPanel.findViewById(R.id.top_panel_back_btn).setEnabled(false);
		mTopPanel.findViewById(R.id.top_panel_home_btn).setEnabled(false);
		mTopPanel.findViewById(R.id.top_panel_done_btn).setEnabled(false);
		mTopPanel.findViewById(R.id.top_panel_stop_btn).setEnabled(false);
		mTopPanel.findViewById(R.id.top_panel_pause_btn).setEnabled(false);
	}

	/**
	 * Both methods need initTopPanel to have run, because mTopPanel is null before the first
	 * resume.
	 */
	protected void disableTopPanelBanner() {
		mTopPanel.findViewById(R.id.top_panel_running_banner).setEnabled(false);
	}

	protected void enableTopPanelBanner() {
		mTopPanel.findViewById(R.id.top_panel_running_banner).setEnabled(true);
	}

	/**
	 * Stored so that initTopPanel can attach the listener later if the panel is not yet bound.
	 */
	protected void setTopPanelBannerChangedListener(TopPanel.TopPanelListener listener) {
		mTopPanelListener = listener;

		if (mTopPanel != null) {
			mTopPanel.setTopPanelBannerChangedListener(listener);
		}
	}

	protected void setBtMessageHandleListener(BtMessageHandleListener listener) {
		mBtMessageHandleListener = listener;
	}

	protected void setIsDestroyServiceOnBack(boolean isDestroyServiceOnBack) {
		mIsDestroyServiceOnBack = isDestroyServiceOnBack;
	}

	protected void setIsRemoveBtHandlerOnPause(boolean remove) {
		mIsRemoveBtHandlerOnPause = remove;
	}

	/**
	 * Recycling is final, so the bitmap must no longer be shown by any view.
	 */
	protected void freeBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	/**
	 * Turning the glow off clears the view's animation; turning it on loads
	 * R.anim.program_btn_glow anew on each call.
	 */
	protected void setImageGlowAnimation(boolean isGlowOn, ImageView image) {
		if (!isGlowOn) {
			image.setAnimation(null);
		} else {
			image.startAnimation(AnimationUtils.loadAnimation(this, R.anim.program_btn_glow));
		}
	}

	/**
	 * Finishes after ACTIVITY_FINISH_DELAY. Calls made while a finish is pending are ignored.
	 */
	protected void pendingFinishActivity() {
		if (mIsPendingFinish) {
			return;
		}
		mIsPendingFinish = true;

		mHandler.removeCallbacks(mFinishActivityRunnable);
		mHandler.postDelayed(mFinishActivityRunnable, ACTIVITY_FINISH_DELAY);
	}

	// ===================================================================================
	// program pause related
	// ===================================================================================
	protected void setIsInShoulderAdjustmentPage(boolean isInShoulderAdjustment) {
		mIsInShoulderAdjustmentPage = isInShoulderAdjustment;
	}

	/**
	 * Reads false before a status arrives and after a stop command has cleared the status.
	 */
	protected boolean getIsMotorLiftRun() {
		return getLatestuInfinityInfo() == null ? false : getLatestuInfinityInfo().Motor_Lift_Run();
	}

	/**
	 * Needs the foot action to be ready and the cover switch to be closed; a null status reads as
	 * not ready.
	 */
	public boolean getIsFootReady(uInfinityComProtocol.uInfinityInfo latestuInfinityInfo) {
		return (latestuInfinityInfo != null && latestuInfinityInfo.FootActionReady() && !latestuInfinityInfo.SW_CoverOpen());
	}

	public boolean getIsHeadReady(uInfinityComProtocol.uInfinityInfo latestuInfinityInfo) {
		return (latestuInfinityInfo == null ? false : latestuInfinityInfo.HatConnected());
	}

	/**
	 * With no status the ordinal is -2. That fails the >= 2 test, so the result then depends only
	 * on the manual ordinal comparison.
	 */
	public static boolean getIsAnyProgramActive() {
		return (getActiveProgramOrdinal() >= 2 || getActiveProgramOrdinal() == uInfinityProgramConstants.MASSAGE_PROGRAM_ORDINAL_MANUAL);
	}

	/**
	 * True only when the active ordinal equals the manual program constant.
	 */
	public static boolean getIsManualProgramActive() {
		return (getIsAnyProgramActive() && getActiveProgramOrdinal() == uInfinityProgramConstants.MASSAGE_PROGRAM_ORDINAL_MANUAL);
	}

	// returns -2 if no info status has been received yet,
	// otherwise the enum ordinal of the active program
	protected static int getActiveProgramOrdinal() {
		// The field is read once into a local, so the null test and the ordinal call see the same
		// object.
		uInfinityComProtocol.uInfinityInfo info = suInfinityInfo;
		return info == null ? -2 : info.getActiveProgram().ordinal();
	}

	/**
	 * stopProgram clears this flag, so the status handler does not queue a second stop.
	 */
	protected static void setIsSendStopCmdWhenEnd(boolean isNeedWrite) {
		sIsNeedSendCmdWhenEnd = isNeedWrite;
	}

	protected static void setIsInTestingMode(boolean isInTestingMode) {
		sIsInTestingMode = isInTestingMode;
	}

	protected static boolean getIsInTestingMode() {
		return sIsInTestingMode;
	}

	protected static boolean getIsBackToWelcomeScreen() {
		return sIsBackToWelcomeScreen;
	}

	protected static void setIsBackToWelcomeScreen(boolean isBackToWelcomeScreen) {
		sIsBackToWelcomeScreen = isBackToWelcomeScreen;
	}

	protected static uInfinityComProtocol.uInfinityInfo getLatestuInfinityInfo() {
		return suInfinityInfo;
	}

	protected static void setLatestuInfinityInfo(uInfinityComProtocol.uInfinityInfo latestuInfinityInfo) {
		suInfinityInfo = latestuInfinityInfo;
	}

	protected static uInfinityComProtocol.uInfinityParameter getLatestuInfinityParameter() {
		return suInfinityParameter;
	}

	protected static void setLatestuInfinityParameter(uInfinityComProtocol.uInfinityParameter latestuInfinityParameter) {
		suInfinityParameter = latestuInfinityParameter;
	}

	protected static void setIsAppShouldEnd(boolean isAppShouldEnd) {
		sIsAppShouldEnd = isAppShouldEnd;
	}

	protected static boolean getIsAppShouldEnd() {
		return sIsAppShouldEnd;
	}

	/**
	 * Substring test on the runtime class name; see the CLASS_NAME_ fields for how the Luxe
	 * variants match.
	 */
	private boolean isAtClass(String className) {
		return (getClass().getName().contains(className));
	}

	// ===================================================================================
	// functions related
	// ===================================================================================

	private void initProgramPauseBitmap() {
		// Decoded once into a static that all activities share; nothing here recycles it.
		if (sProgramPauseBitmap == null) {
			sProgramPauseBitmap = BitmapHelper.decodeFromRes(getApplicationContext(), R.drawable.program_pause);
			AppLog.e("init program pause bitmap");
		}
	}

	// one instance per activity
	private void initProgramPauseImg() {
		// Bound lazily on the first pause click. A layout without R.id.program_pause_btn leaves
		// the field null, and the lookup is tried again on the next click.
		if (mProgramPauseImageView != null) {
			return;
		}

		mProgramPauseImageView = (ImageView) findViewById(R.id.program_pause_btn);

		if (mProgramPauseImageView != null) {
			mProgramPauseImageView.setImageBitmap(sProgramPauseBitmap);
		}
	}

	// release the pause image
	private void freeProgramPauseImg() {
		if (mProgramPauseImageView != null) {
			mProgramPauseImageView.setImageBitmap(null);
			mProgramPauseImageView = null;
		}
	}
	
	/**
	 * Sends the stop key right away. writeBtCommand also clears the cached status, so the banner
	 * goes away when a later status reports no program.
	 */
	protected void stopProgram() {
		CommonActivity.setIsSendStopCmdWhenEnd(false);
		writeBtCommand(UINFINITY_OPERATION_COMMAND.BTN_STORAGE_AND_KEY);
		CommonActivity.setIsSendStopCmdWhenEnd(false);
		cancelPauseLayout();
	}

	/**
	 * Runs on the main thread; the Bluetooth writes run on a worker thread so that the 280 ms gaps
	 * do not block the UI.
	 */
	protected void togglePause() {

		mIsProgramPaused = !mIsProgramPaused;

		UINFINITY_OPERATION_COMMAND pauseCommand = null;
		// On the shoulder adjustment page, the shoulder setting is ended before a pause and
		// started again after the pause is cancelled.
		boolean isNeedWriteShoulderCmd = mIsInShoulderAdjustmentPage;
		if (isNeedWriteShoulderCmd) {
			pauseCommand = mIsProgramPaused ? UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_END : UINFINITY_OPERATION_COMMAND.SHOULDER_POS_SET_START;
		}

		mTopPanel.findViewById(R.id.top_panel_forward_btn).setEnabled(!mIsProgramPaused);
		mTopPanel.findViewById(R.id.top_panel_back_btn).setEnabled(!mIsProgramPaused);
		mTopPanel.findViewById(R.id.top_panel_home_btn).setEnabled(!mIsProgramPaused);
		mTopPanel.findViewById(R.id.top_panel_running_banner).setEnabled(!mIsProgramPaused);
		// The pause button is disabled for TOP_PANEL_BTN_PAUSE_ENABLE_DELAY to throttle rapid
		// toggles.
		mTopPanel.findViewById(R.id.top_panel_pause_btn).setEnabled(false);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mTopPanel.findViewById(R.id.top_panel_pause_btn).setEnabled(true);
			}
		}, TOP_PANEL_BTN_PAUSE_ENABLE_DELAY);

		// The overlay shows while paused, and the banner is redrawn with the new pause state.
		findViewById(R.id.program_pause_layout).setVisibility(mIsProgramPaused ? View.VISIBLE : View.GONE);
		mTopPanel.setProgramBannerVisible(getIsAnyProgramActive(), getActiveProgramOrdinal(), false, mIsProgramPaused);

		// Copied into finals so the worker thread uses the state from this toggle even if another
		// toggle flips the field meanwhile.
		final UINFINITY_OPERATION_COMMAND shoulderCommand = pauseCommand;
		final boolean isPaused = mIsProgramPaused;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					// write the shoulder command before pausing
					if (isNeedWriteShoulderCmd && isPaused) {
						writeBtCommand(shoulderCommand);
						Thread.sleep(280L);
					}

					// pause or cancel pause
					writeBtCommand(isPaused ? UINFINITY_OPERATION_COMMAND.BTN_PAUSE : UINFINITY_OPERATION_COMMAND.BTN_PAUSE_CANCEL);

					// write the shoulder command after cancelling pause
					if (isNeedWriteShoulderCmd && !isPaused) {
						Thread.sleep(280L);
						writeBtCommand(shoulderCommand);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Used on stop and on every status without a program. It clears the pause state and re-enables
	 * navigation without sending any command.
	 */
	protected void cancelPauseLayout() {
		mIsProgramPaused = false;

		View pauseLayout = findViewById(R.id.program_pause_layout);
		if (pauseLayout != null) {
			pauseLayout.setVisibility(View.GONE);
		}

		mTopPanel.setProgramBannerVisible(getIsAnyProgramActive(), getActiveProgramOrdinal(), false, mIsProgramPaused);

		mTopPanel.findViewById(R.id.top_panel_forward_btn).setEnabled(true);
		mTopPanel.findViewById(R.id.top_panel_back_btn).setEnabled(true);
		mTopPanel.findViewById(R.id.top_panel_home_btn).setEnabled(true);

	}

	// ===================================================================================
	// programs and cycle related
	// ===================================================================================
	protected void openControlPanelActivity() {

		Intent intent;

		// The Luxe variant is chosen from the program in progress. CLEAR_TOP reuses a control
		// panel that is already in the stack, and the program index is derived from the active
		// ordinal.
		if (uInfinityProgramConstants.getIsLuxeProgramInProgress()) {
			intent = new Intent(this, MassageProgramControlPanelActivityLuxe.class);
		} else
			intent = new Intent(this, MassageProgramControlPanelActivity.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_MASSAGE_PROGRAM_INDEX, uInfinityProgramConstants.getProgramIndexFromOrdinal(getActiveProgramOrdinal()));
		startActivity(intent);
	}

	protected void openManualMassageSelectionActivity() {

		Intent intent;
		// Chosen by chair type, not by the program in progress.
		if (uInfinityProgramConstants.getIsLuxeChair()) {
			intent = new Intent(this, ManualMassageSelectionActivityLuxe.class);
		} else {
			intent = new Intent(this, ManualMassageSelectionActivity.class);
		}
		startActivity(intent);
	}

	protected void openWelcomeActivity() {
		Intent intent;
		intent = new Intent(this, WelcomeActivity.class);
		startActivity(intent);
	}

	// ===================================================================================
	// navigation controls
	// ===================================================================================
	protected boolean getIsProgramPaused() {
		return mIsProgramPaused;
	}

	private void backToWelcomeScreen() {
		// Does nothing on the start pages or in testing mode. Elsewhere the first call sets the
		// flag, and later calls return early while the flag stays set.
		if (!(isAtClass(CLASS_NAME_MAIN) || isAtClass(CLASS_NAME_PAIRING) || isAtClass(CLASS_NAME_TAKE_TOUR) || isAtClass(CLASS_NAME_WELCOME) || isAtClass(CLASS_NAME_MAIN)  || isAtClass(CLASS_NAME_END_USER_LICENCE)) && !getIsInTestingMode()) {

			// keep the status
			if (sIsBackToWelcomeScreen) { // already done
				return;
			}
			sIsBackToWelcomeScreen = true;

			// remove delayed run
			mHandler.removeCallbacks(mFinishActivityRunnable);

			// stop the service
			getUInfinityService().stop();
			// stop musicplayer and its service
			Musicplayer.stop();
			stopService(new Intent(this, MusicPlayerService.class));

			// at home screen => open welcome screen
			if (isAtClass(CLASS_NAME_HOME_SCREEN) || isAtClass(CLASS_NAME_AFTER_PAIR)) {
				// The home and after-pairing screens jump straight to the welcome screen. Other
				// screens broadcast a return home, and the home screen then sees
				// sIsBackToWelcomeScreen in onResume and opens the welcome screen.
				openWelcomeActivity();
				// clear the info
				suInfinityInfo = null;
				finish();
			}
			// at the first pages => do not finish
			else if (isAtClass(CLASS_NAME_MAIN) || isAtClass(CLASS_NAME_PAIRING) || isAtClass(CLASS_NAME_TAKE_TOUR) || isAtClass(CLASS_NAME_WELCOME)) {
				// do nothing
			} else {
				backToHomeScreen();

			}
			// empty the program info

			suInfinityInfo = null;
		}
	}

	/**
	 * Sets the flag, cancels this screen's delayed finish, and broadcasts so that every other
	 * registered screen finishes.
	 */
	protected void backToHomeScreen() {
		sIsBackToHomeScreen = true;
		mHandler.removeCallbacks(mFinishActivityRunnable);
		Intent intent = new Intent(ACTION_BACK_TO_HOME_SCREEN);
		sendBroadcast(intent);
	}

	// ===================================================================================
	// top panel related
	// ===================================================================================
	private void initView() {
		initTopPanel();

		initProgramPauseBitmap(); // different from initProgramPauseImg()

		// The overlay's own pause button toggles the pause just like the top panel button, but it
		// skips initProgramPauseImg.
		View programBtn = findViewById(R.id.program_pause_btn);
		if (programBtn != null) {
			programBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(getIsMotorLiftRun())
						return;
					
					togglePause();
					
					if(mTopPanelListener!=null)
						mTopPanelListener.onPauseClicked();
				}
			});
		}

	}

	private void initTopPanel() {
		if (mTopPanel == null) {
			// Expects every layout to contain R.id.app_top_panel. The cached visibility states are
			// applied here once per instance.
			mTopPanel = (TopPanel) findViewById(R.id.app_top_panel);
			mTopPanel.setTopPanelBannerChangedListener(mTopPanelListener);
			setTopPanelBackBtnVisible(mIsTopPanelBackBtnVisible);
			setTopPanelDoneBtnVisible(mIsTopPanelDoneBtnVisible);
			setTopPanelForwardBtnVisible(mIsTopPanelForwardBtnVisible);
			setTopPanelHomeBtnVisible(mIsTopPanelHomeBtnVisible);
			setTopPanelPauseBtnVisible(mIsTopPanelPauseBtnVisible);
			setTopPanelStopBtnVisible(mIsTopPanelStopBtnVisible);
			setTopPanelProgramBannerVisible(mIsTopPanelProgramBannerVisible, 0, false, false);

			// click running banner => go to the running program
			mTopPanel.findViewById(R.id.top_panel_running_banner).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//disable running banner
					mTopPanel.findViewById(R.id.top_panel_running_banner).setEnabled(false);

					// The running banner is disabled on click so that repeated taps cannot start
					// navigation twice; enableTopPanelBtns turns it back on at resume. Screens
					// inside a running program only finish to reveal the screen below; the manual
					// settings screen does so only while the manual program runs.
					if (isAtClass(CLASS_NAME_FUNCTION) || isAtClass(CLASS_NAME_SHOULDER_ADJUST) || isAtClass(CLASS_NAME_STRENDTH_ADJUST) || (isAtClass(CLASS_NAME_MANUAL_MASSAGE_SETTINGS) && getIsManualProgramActive())) {
						finish();
					} else if (!mIsProgramPaused) {
						
						AppLog.e("getActiveProgramOrdinal: " + getActiveProgramOrdinal());
						// a non-manual program is running (and not in program
						// control panel page)
						if (!isAtClass(CLASS_NAME_CONTROL_PANEL) && getActiveProgramOrdinal() != uInfinityProgramConstants.MASSAGE_PROGRAM_ORDINAL_MANUAL) {
							// For example, with a non-manual program at index 3 on a program info
							// screen showing index 3, the control panel opens. On any other screen
							// the stack is rebuilt as info, then control panel.
							int programIndex = uInfinityProgramConstants.getProgramIndexFromOrdinal(getActiveProgramOrdinal());

							// the enum ordinal => the corresponding program
							// index
							if (isAtClass(CLASS_NAME_PROG_INFO) && (CommonActivity.this instanceof MassageProgramInfoActivityLuxe ? MassageProgramInfoActivityLuxe.sCurrentDisplayIndex : MassageProgramInfoActivity.sCurrentDisplayIndex) == programIndex) {

								openControlPanelActivity();
								return;
							} else {
								// go to the program info of the running program
								try {
									// Unregistered first so that this screen's own broadcast does
									// not finish it; it finishes itself below unless it is a home
									// screen.
									unregisterReceiver(mBackHomeBroadcastReceiver);
								} catch (Exception e) {
									e.printStackTrace();
								}
								backToHomeScreen();
								// Cleared right after the broadcast, so the newly started info
								// screen does not finish itself in onResume.
								sIsBackToHomeScreen = false;

								uInfinityProgramConstants.setIsLuxeSpecial(uInfinityProgramConstants.getIsLuxeProgramInProgress());

								Intent intent = new Intent(CommonActivity.this, uInfinityProgramConstants.getIsLuxeProgramInProgress() ? MassageProgramInfoActivityLuxe.class : MassageProgramInfoActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								intent.putExtra(EXTRA_MASSAGE_PROGRAM_INDEX, programIndex);
								startActivity(intent);
								// Started right after the info screen, so the control panel opens
								// on top of it.
								openControlPanelActivity();

								if (!isAtClass(CLASS_NAME_HOME_SCREEN)) {
									finish();
								}
							}
						} else if (!isAtClass(CLASS_NAME_MANUAL_MASSAGE_SELECTION) && getActiveProgramOrdinal() == uInfinityProgramConstants.MASSAGE_PROGRAM_ORDINAL_MANUAL) {
							// Manual program: other screens close and the manual selection screen
							// opens, unless it is already the current screen.
							try {
								unregisterReceiver(mBackHomeBroadcastReceiver);
							} catch (Exception e) {
								e.printStackTrace();
							}
							backToHomeScreen();
							openManualMassageSelectionActivity();
							if (!isAtClass(CLASS_NAME_HOME_SCREEN)) {
								finish();
							}
						}
					}
				}
			});

			// set listener to action buttons
			mTopPanel.findViewById(R.id.top_panel_pause_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ignored while the motor lift runs, which matches the disabled state set from
					// each status.
					if(getIsMotorLiftRun())
						return;
					
					// Binds the overlay image on first use.
					initProgramPauseImg(); // simply intialize image
					togglePause();

					if(mTopPanelListener!=null)
						mTopPanelListener.onPauseClicked();
				}
			});
			mTopPanel.findViewById(R.id.top_panel_stop_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(getIsMotorLiftRun())
						return;
					
					// The listener is told after the stop command has been sent.
					stopProgram();					
					
					if(mTopPanelListener!=null)
						mTopPanelListener.onStopClicked();
				}
			});

		}
	}

	/**
	 * Each setter updates the panel if it is bound and records the request for initTopPanel.
	 */
	protected void setTopPanelVisible(boolean isVisible) {
		if (mTopPanel != null) {
			mTopPanel.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
		mIsTopPanelVisible = isVisible;
	}

	protected void setTopPanelDoneBtnVisible(boolean isVisible) {
		if (mTopPanel != null) {
			mTopPanel.setDoneBtnVisible(isVisible);
		}
		mIsTopPanelDoneBtnVisible = isVisible;
	}

	protected void setTopPanelBackBtnVisible(boolean isVisible) {
		if (mTopPanel != null) {
			mTopPanel.setBackBtnVisible(isVisible);
		}
		mIsTopPanelBackBtnVisible = isVisible;
	}

	protected void setTopPanelForwardBtnVisible(boolean isVisible) {
		if (mTopPanel != null) {
			mTopPanel.setForwardBtnVisible(isVisible);
		}
		mIsTopPanelForwardBtnVisible = isVisible;
	}

	/**
	 * Returns false before the panel is bound.
	 */
	protected boolean isForwardBtnVisible() {
		return mTopPanel != null ? mTopPanel.isForwardBtnVisible() : false;
	}

	protected void setTopPanelHomeBtnVisible(boolean isVisible) {
		if (mTopPanel != null) {
			mTopPanel.setHomeBtnVisible(isVisible);
		}
		mIsTopPanelHomeBtnVisible = isVisible;
	}

	protected void setTopPanelPauseBtnVisible(boolean isVisible) {
		if (mTopPanel != null) {
			mTopPanel.setPauseBtnVisible(isVisible);
		}
		mIsTopPanelPauseBtnVisible = isVisible;
	}

	protected void setTopPanelStopBtnVisible(boolean isVisible) {
		if (mTopPanel != null) {
			mTopPanel.setStopBtnVisible(isVisible);
		}
		mIsTopPanelStopBtnVisible = isVisible;
	}

	/**
	 * The pause button follows the banner, and so does the stop button except on the control panel
	 * screen. The states are recorded even when the panel is not yet bound.
	 */
	protected void setTopPanelProgramBannerVisible(boolean isVisible, int activeProgramOrdinal, boolean needScrollAnimation, boolean isPause) {
		if (!mIsAllowShowBanner) {
			return;
		}

		setTopPanelPauseBtnVisible((isVisible)); // pause_btn's visibility
													// should follow banner's
		setTopPanelStopBtnVisible((isAtClass(CLASS_NAME_CONTROL_PANEL) ? false : (isVisible))); // stop_btn's
																								// visibility
																								// should
																								// follow
																								// banner's

		if (mTopPanel != null) {
			mTopPanel.setProgramBannerVisible(isVisible, activeProgramOrdinal, needScrollAnimation, isPause);
		}
		mIsTopPanelProgramBannerVisible = isVisible;
	}

	// update the time in program running banner
	protected void setTopPanelTime(boolean needScrollAnimation) {
		// Nothing happens without a status or an active program. For example, a time set ordinal
		// of 1 gives 10, and with getPassedTime of 3 the banner shows 7.
		if (suInfinityInfo != null && getIsAnyProgramActive()) {
			int timeSetMin = getSetTimeFromOrdinal(suInfinityInfo.getTimeSet().ordinal());
			int remainTime = timeSetMin - suInfinityInfo.getPassedTime();
			mTopPanel.setProgramBannerRemainTime(getActiveProgramOrdinal(), remainTime, needScrollAnimation);
		}
	}

	/**
	 * When false, setTopPanelProgramBannerVisible returns at once, so statuses leave the banner
	 * and the pause and stop buttons untouched.
	 */
	protected void setTopPanelIsAllowShowBanner(boolean isAllow) {
		mIsAllowShowBanner = isAllow;
	}

	// ===================================================================================
	// other UI controls
	// ===================================================================================
	private class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private int data = 0;

		public BitmapWorkerTask(ImageView imageView) {
			// Use a WeakReference to ensure the ImageView can be garbage
			// collected
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(Integer... params) {
			// Only the first resource id is used.
			data = params[0];
			return BitmapHelper.decodeFromRes(getApplicationContext(), data);
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {

					imageView.setImageBitmap(bitmap);
					imageView.setTag(bitmap);
				}
			}
		}
	}

	/**
	 * Each call starts a new task, and no earlier task for the same view is cancelled.
	 */
	public void loadBitmapToImageView(int imageResId, ImageView imageView) {
		BitmapWorkerTask task = new BitmapWorkerTask(imageView);
		task.execute(imageResId);
	}

	// ===================================================================================
	// UINFINITY WRITE COMMAND
	// ===================================================================================
	protected void writeBtCommand(UINFINITY_OPERATION_COMMAND command) {
		// The check spans all activities. For example, pressing stop twice in a row sends only the
		// first press, while pause, cancel, pause all go out because each differs from the one
		// before.
		if (command == sLastCommand) {
			return;
		}

		AppLog.e("writeBtCommand: " + command);
		sLastCommand = command;

		// Clearing the cache makes getActiveProgramOrdinal return -2 until the next status
		// arrives.
		if (command == UINFINITY_OPERATION_COMMAND.BTN_STORAGE_AND_KEY) {
			// refresh suInfinityInfo
			suInfinityInfo = null;

		}

		// A repetitive command is written in REPEAT mode and then again as ONESHOT; any other
		// command is written once as ONESHOT.
		boolean isRepetitive = command.isRepetitive();
		getUInfinityService().writeOpCmd(
				command,
				command.isRepetitive() ? uInfinityComProtocolConstants.UINFINITY_OPERATION_MODE.REPEAT
						: uInfinityComProtocolConstants.UINFINITY_OPERATION_MODE.ONESHOT);

		// perform twice
		if (isRepetitive) {
			getUInfinityService().writeOpCmd(command, uInfinityComProtocolConstants.UINFINITY_OPERATION_MODE.ONESHOT);
		}
	}

	/**
	 * Lets the next command go out even if it equals the last one.
	 */
	protected static void clearLastCommand() {
		sLastCommand = null;
	}

	/**
	 * Ordinal 2 gives 15, ordinal 1 gives 10, and any other ordinal gives 5.
	 */
	protected int getSetTimeFromOrdinal(int timeSetOrdinal) {
		switch (timeSetOrdinal) {
		case 2:
			return 15;
		case 1:
			return 10;
		}
		return 5;
	}
}
