/*
 * Entry screen that resets app-wide state, starts the music service and animates a welcome image.
 * Start leads to pairing, going through the licence page first if it has not been accepted; the
 * tour button opens TakeATourActivity. Setup in onCreate runs in a set order: settings get their
 * context first, then static flags, last command and roller are reset, then views, data and
 * animation.
 */
package com.quaritec.uInfinity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.quaritec.uInfinity.musicplayer.MusicPlayerService;
import com.quaritec.uInfinity.ui.WelcomeMenuBtn;
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.AppSettings;
import com.quaritec.uInfinity.util.BitmapHelper;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityServiceHelper;

/**
 * welcome page.
 */
public class WelcomeActivity extends CommonActivity implements View.OnClickListener {

	private static final int REQUEST_LICENCE_PAGE = 1;

	private WelcomeMenuBtn mStartBtn;
	private WelcomeMenuBtn mTourBtn;

	private ImageView mWelcomeCircleImg;
	private ImageView mWelcomeChairImg;

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Pairing Activity is started?
	 */
	private boolean isPairingActivityStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		// AppSettings gets its context before anything on this screen reads or writes settings.
		AppSettings.setContext(getApplicationContext());
		setIsDestroyServiceOnBack(true);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		setIsBackToWelcomeScreen(false);

		// Both manual-selection screens are told no program has started yet, so returning here
		// starts a fresh session.
		ManualMassageSelectionActivity.sIsProgramStartedOnce = false;
		ManualMassageSelectionActivityLuxe.sIsProgramStartedOnce = false;

		clearLastCommand();
		// Runs before initView and only acts when the Bluetooth service is alive and connected.
		resetRollerIfConnected();

		startMusicService();

		initView();
		initData();
		startAnimation();
	}

	// init view
	private void initView() {
		mWelcomeCircleImg = (ImageView) findViewById(R.id.welcome_circle_img);
		Bitmap bg1 = BitmapHelper.decodeFromRes(getApplicationContext(),
				R.drawable.welcome_circle);
		mWelcomeCircleImg.setImageBitmap(bg1);
		mWelcomeCircleImg.setTag(bg1);

		mWelcomeChairImg = (ImageView) findViewById(R.id.welcome_chair_img);
		Bitmap bg2 = BitmapHelper.decodeFromRes(getApplicationContext(),
				R.drawable.welcome_chair);
		mWelcomeChairImg.setImageBitmap(bg2);
		mWelcomeChairImg.setTag(bg2);

		mStartBtn = (WelcomeMenuBtn) findViewById(R.id.welcome_start_btn);
		mStartBtn.setButtonText(R.string.welcome_btn_area_start);

		mStartBtn.setOnClickListener(this);

		mTourBtn = (WelcomeMenuBtn) findViewById(R.id.welcome_tour_btn);
		mTourBtn.setButtonText(R.string.welcome_btn_area_tour);
		mTourBtn.setIsTopPosition(false);
		mTourBtn.setOnClickListener(this);
	}

	// init data
	private void initData() {
		// Clears the cached latest status so later screens do not act on data from an earlier
		// connection.
		setLatestuInfinityInfo(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPairingActivityStarted = false;
		// Checked on each resume, so Bluetooth is switched back on if the user turned it off while
		// away.
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after the default back handling so the app is marked to end once this screen
		// closes.
		setIsAppShouldEnd(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		freeBitmap((Bitmap) mWelcomeCircleImg.getTag());
		freeBitmap((Bitmap) mWelcomeChairImg.getTag());
	}

	private void startAnimation() {
		Animation anim = AnimationUtils.loadAnimation(WelcomeActivity.this,
				R.anim.scale);
		mWelcomeCircleImg.startAnimation(anim);
	}

	public void onClick(View view) {
		// With the licence already accepted, pairing opens at once and this screen finishes.
		// Otherwise the licence page opens for a result.
		if (view == mStartBtn) {
			isPairingActivityStarted = true;
			// 是否已接受EULA协议
			if (AppSettings.getLicenceAccepted(this)) {
				AppLog.e("starting pairing activity");
				startActivity(new Intent(WelcomeActivity.this,
						PairingActivity.class));
				finish();
			} else {
				startActivityForResult(new Intent(WelcomeActivity.this,
						EndUserLicenceActivity.class), REQUEST_LICENCE_PAGE);
			}
		} else if (view == mTourBtn) {
			startActivity(new Intent(WelcomeActivity.this,
					TakeATourActivity.class));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an accepted licence (RESULT_OK) moves on to pairing. Any other result leaves the
		// user on the welcome screen.
		if (requestCode == REQUEST_LICENCE_PAGE && resultCode == RESULT_OK) {
			AppLog.e("starting pairing activity onresult");
			isPairingActivityStarted = true;
			startActivity(new Intent(WelcomeActivity.this,
					PairingActivity.class));
			finish();
		}
	}

	private void startMusicService() {
		startService(new Intent(getApplicationContext(),
                MusicPlayerService.class));
	}

	private void resetRollerIfConnected() {
		if (uInfinityServiceHelper.isServiceAlive()) {
			// 4: connected
			if (getUInfinityService().getState() == 4) {
				// Sends BTN_STORAGE_AND_KEY only on a live, connected link; a welcome screen
				// reached without one sends nothing.
				writeBtCommand(uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.BTN_STORAGE_AND_KEY);
			}
		}

	}
}
