/*
 * Shows the pairing screen and waits for the running service to report the chair.
 * mBtMessageHandleListener receives the service's messages: a device name swaps both texts for the
 * success texts, state changes show or hide the spinner, and the init message opens the after
 * pairing tutorial and ends this page. onResume covers a chair that reached state 4 before the
 * page was shown. The two decoded bitmaps are kept in their views' tags from initView until
 * onDestroy frees them.
 */
package com.quaritec.uInfinity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaritec.uInfinity.listener.BtMessageHandleListener;
import com.quaritec.uInfinity.util.BitmapHelper;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocol;

/**
 * pairing page: searches for the paired chair and connects to it, then opens the after pairing
 * tutorial.
 */
public class PairingActivity extends CommonActivity implements View.OnClickListener {
	private ImageView mCircleImg;
	private ImageView mChairImg;
	private ImageView mProgressImg;
	private TextView mEngText;
	private TextView mChiText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pairing);
		// Backing out of this page destroys the service.
		setIsDestroyServiceOnBack(true);
		// mBtMessageHandleListener is a field initializer, so it already exists when onCreate runs
		// and can be registered before any view is set up.
		setBtMessageHandleListener(mBtMessageHandleListener);
		initView();
	}

	private void initView() {
		mCircleImg = (ImageView) findViewById(R.id.pairing_circle_img);
		Bitmap circle = BitmapHelper.decodeFromRes(getApplicationContext(), R.drawable.welcome_circle);
		mCircleImg.setImageBitmap(circle);
		// The tag is the only reference kept to this bitmap; onDestroy reads it back to free it.
		mCircleImg.setTag(circle);
		mCircleImg.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale));

		mChairImg = (ImageView) findViewById(R.id.pairing_welcome_chair_img);
		Bitmap chair = BitmapHelper.decodeFromRes(getApplicationContext(), R.drawable.welcome_chair);
		mChairImg.setImageBitmap(chair);
		mChairImg.setTag(chair);

		mProgressImg = (ImageView) findViewById(R.id.pairing_progress_img);
		mProgressImg.startAnimation(AnimationUtils.loadAnimation(this, R.anim.progress_rotate));

		mEngText = (TextView) findViewById(R.id.pairing_eng_text);
		mChiText = (TextView) findViewById(R.id.pairing_chi_text);
		mEngText.setText(R.string.pairing_eng_desc);
		mChiText.setText(R.string.pairing_sc_desc);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The service starts with the app, so the chair may be connected before this page opens.
		if (getUInfinityService().getState() == 4) {
			// handleInitMsg does not use its argument, so null is passed here.
			mBtMessageHandleListener.handleInitMsg(null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both tags were set in initView, so the casts find the bitmaps decoded there.
		freeBitmap((Bitmap) mCircleImg.getTag());
		freeBitmap((Bitmap) mChairImg.getTag());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.top_panel_back_btn) {
			// A tap on the top panel's back button takes the same path as the system back key,
			// including the service teardown set in onCreate.
			onBackPressed();
		}
	}

	private BtMessageHandleListener mBtMessageHandleListener = new BtMessageHandleListener() {
		@Override
		public void handleInitMsg(uInfinityComProtocol protocol) {
			// The service keeps running: the next page reads the chair id from it.
			startActivity(new Intent(PairingActivity.this, AfterPairingTutorialActivity.class));
			// Finishing keeps this page out of the back stack, so back from the tutorial does not
			// return to pairing.
			finish();
		}

		@Override
		public void handleInfoStatusMsg(uInfinityComProtocol.uInfinityInfo uinfinityInfo) {
		}

		@Override
		public void handleDeviceNameMsg(String deviceName) {
			// These texts stay until the state goes back to 1, which restores the search texts.
			mEngText.setText(getString(R.string.pairing_eng_success, deviceName));
			mChiText.setText(getString(R.string.pairing_sc_success, deviceName));
		}

		@Override
		public void handleDownloadFinishMsg() {
		}

		@Override
		public void handleDownloadProgressMsg(int serviceProgress) {
		}

		@Override
		public void handleToastMsg(String toastString) {
			Toast.makeText(PairingActivity.this, toastString, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onStateChanged(int state) {
			// 1: searching, 2: connecting, 3: initialising, 4: connected
			mProgressImg.setVisibility(state == 4 ? View.INVISIBLE : View.VISIBLE);
			// Only state 1 resets the texts, so a name shown by an earlier attempt is cleared when
			// searching starts again.
			if (state == 1) {
				mEngText.setText(R.string.pairing_eng_desc);
				mChiText.setText(R.string.pairing_sc_desc);
			}
		}
	};
}
