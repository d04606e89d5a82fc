/*
 * Shows the after-pairing tutorial over a decoded background and picks the luxe picture when the
 * latest parameters report the OS848 chair id. On create it sends the storage-and-key command if
 * the service is alive and in state 4. The two buttons open either WelcomeActivity or the matching
 * home screen, and both set mIsStartNewActivity so onDestroy leaves the service and music player
 * running. Each decoded bitmap is stored as its view's tag so onDestroy can free it.
 */
package com.quaritec.uInfinity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.quaritec.uInfinity.musicplayer.MusicPlayerService;
import com.quaritec.uInfinity.util.BitmapHelper;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocol;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocolConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityServiceHelper;

/**
 * This activity displays the tutorial shown after pairing
 */
public class AfterPairingTutorialActivity extends CommonActivity implements
		View.OnClickListener {
	private ImageView mBgImageView;
	private ImageView mContentImageView;
	/**
	 * Set only just before a button-driven finish; if it is still false in onDestroy (for example
	 * after the back key), the connection service and MusicPlayerService are stopped.
	 */
	private boolean mIsStartNewActivity;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_after_pairing_tutorial);
		resetRollerIfConnected();
		initView();
	}

	private void initView() {
		// init background image
		Bitmap bgBitmap = BitmapHelper.decodeFromRes(getApplicationContext(),
				R.drawable.tour_page_bg);
		mBgImageView = (ImageView) findViewById(R.id.tour_bg_img);
		mBgImageView.setImageBitmap(bgBitmap);
		mBgImageView.setTag(bgBitmap);

		boolean isLuxeChairId = false;
		// Parameters can be null when none have been received, and then the standard tutorial
		// image is used.
		uInfinityComProtocol.uInfinityParameter param = getLatestuInfinityParameter();
		if (param != null) {
			isLuxeChairId = param.getChairId() == uInfinityComProtocolConstants.UINFINITY_CHAIRID.OS848;
		}

		// init content image
		Bitmap contentImageBitmap = BitmapHelper
				.decodeFromRes(getApplicationContext(),
						isLuxeChairId ? R.drawable.after_pairing_tut_luxe
								: R.drawable.after_pairing_tut);
		mContentImageView = (ImageView) findViewById(R.id.tour_content_image);
		mContentImageView.setImageBitmap(contentImageBitmap);
		mContentImageView.setTag(contentImageBitmap);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!mIsStartNewActivity) {
			uInfinityServiceHelper.stopAndkillService();
			stopService(new Intent(this, MusicPlayerService.class));
		}

		// free bitmap object
		freeBitmap((Bitmap) mBgImageView.getTag());
		freeBitmap((Bitmap) mContentImageView.getTag());
	}

	/**
	 * Reset roller if uInfinity is connected
	 */
	private void resetRollerIfConnected() {
		if (uInfinityServiceHelper.isServiceAlive()
				&& getUInfinityService().getState() == 4) {
			writeBtCommand(uInfinityComProtocolConstants.UINFINITY_OPERATION_COMMAND.BTN_STORAGE_AND_KEY);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.after_pairing_no_btn) {
			Intent intent = new Intent(this, WelcomeActivity.class);
			startActivity(intent);
			mIsStartNewActivity = true;
			finish();
		} else if (v.getId() == R.id.after_pairing_yes_btn) {// return to
																// home screen
			uInfinityComProtocol.uInfinityParameter param = getLatestuInfinityParameter();
			// Same chair-id test as initView; the luxe flag is stored in uInfinityProgramConstants
			// for the screens that follow.
			if (param != null
					&& param.getChairId() == uInfinityComProtocolConstants.UINFINITY_CHAIRID.OS848) {
				Intent intent = new Intent(this, HomeScreenActivityLuxe.class);
				startActivity(intent);
				uInfinityProgramConstants.setIsLuxeChair(true);
			} else {
				startActivity(new Intent(this, HomeScreenActivity.class));
				uInfinityProgramConstants.setIsLuxeChair(false);
			}
			mIsStartNewActivity = true;
			finish();
		}
	}

}
