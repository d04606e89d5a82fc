/*
 * Runs the luxe main menu. It differs from the plain home screen in having a luxe program tile, a
 * head page among the manual settings, and luxe versions of the More, tutorial and
 * manual-selection screens. onCreate loads one bitmap per tile and shows a dialog that leads to
 * the download list when an unfinished download is recorded. onDestroy frees those bitmaps. The
 * massage and luxe tiles set a shared luxe-special flag before opening their program lists.
 * onPause decides whether onDestroy stops the device and music services, and the static refresh
 * flag keeps a self-refresh from stopping them.
 */
package com.quaritec.uInfinity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaritec.uInfinity.musicplayer.MusicPlayerService;
import com.quaritec.uInfinity.ui.ManualMassageSettingsAirFirstPageLuxe;
import com.quaritec.uInfinity.ui.ManualMassageSettingsAirSecondPageLuxe;
import com.quaritec.uInfinity.ui.ManualMassageSettingsBackFirstPageLuxe;
import com.quaritec.uInfinity.ui.ManualMassageSettingsBackSecondPageLuxe;
import com.quaritec.uInfinity.ui.ManualMassageSettingsFootPageLuxe;
import com.quaritec.uInfinity.ui.ManualMassageSettingsHeadPageLuxe;
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.AppSettings;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityServiceHelper;

/**
 * Tile taps arrive through onClick, which switches on the tapped view's id.
 */
public class HomeScreenActivityLuxe extends CommonActivity implements View.OnClickListener {

	private ImageView mMenuLuxeImageView;
	private ImageView mMenuMassageImageView;
	private ImageView mMenuDownloadsImageView;
	private ImageView mMenuManualImageView;
	private ImageView mMenuSettingsImageView;
	private ImageView mMenuMoreImageView;
	private View mDialogLayout;
	/**
	 * Set in onPause and read in onDestroy. While true, destroying this screen ends the app and
	 * stops both services.
	 */
	private boolean mNeedKillServiceOnExit = true;

	/**
	 * Set from outside this class. The next onResume refreshes this activity, and the following
	 * onPause clears the flag.
	 */
	public static boolean sNeedRefreshActivity;

	private static final int REQUEST_CODE_SETTINGS = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_screen_luxe);

		initBitmaps();

		mDialogLayout = findViewById(R.id.home_screen_dialog_layout);

		// The cancel button's listener is attached only when the failed-download dialog is
		// actually shown.
		if (AppSettings.getUnFinishDownloadProg(this)) {
			findViewById(R.id.home_screen_info_dialog_cancel_btn).setOnClickListener(this);
			((TextView) findViewById(R.id.home_screen_dialog_message_text))
					.setText(R.string.home_screen_prog_download_fail);
			mDialogLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Six tiles are loaded here, including the luxe tile. freeBitmaps must release the same six
	 * views.
	 */
	private void initBitmaps() {
		mMenuMassageImageView = (ImageView) findViewById(R.id.home_screen_menu_img_massage);
		loadBitmapToImageView(R.drawable.home_screen_massage, mMenuMassageImageView);

		mMenuDownloadsImageView = (ImageView) findViewById(R.id.home_screen_menu_img_downloads);
		loadBitmapToImageView(R.drawable.home_screen_downloads, mMenuDownloadsImageView);

		mMenuManualImageView = (ImageView) findViewById(R.id.home_screen_menu_img_manual);
		loadBitmapToImageView(R.drawable.home_screen_manual, mMenuManualImageView);

		mMenuLuxeImageView = (ImageView) findViewById(R.id.home_screen_menu_img_luxe);
		loadBitmapToImageView(R.drawable.home_screen_luxe, mMenuLuxeImageView);

		mMenuSettingsImageView = (ImageView) findViewById(R.id.home_screen_menu_img_settings);
		loadBitmapToImageView(R.drawable.home_screen_settings, mMenuSettingsImageView);

		mMenuMoreImageView = (ImageView) findViewById(R.id.home_screen_menu_img_more);
		loadBitmapToImageView(R.drawable.home_screen_more, mMenuMoreImageView);
	}

	/**
	 * Each tag is cast to Bitmap before it is freed. A non-Bitmap tag would throw
	 * ClassCastException, while a null tag passes the cast.
	 */
	private void freeBitmaps() {
		freeBitmap((Bitmap) mMenuMassageImageView.getTag());
		freeBitmap((Bitmap) mMenuDownloadsImageView.getTag());
		freeBitmap((Bitmap) mMenuManualImageView.getTag());
		freeBitmap((Bitmap) mMenuLuxeImageView.getTag());
		freeBitmap((Bitmap) mMenuSettingsImageView.getTag());
		freeBitmap((Bitmap) mMenuMoreImageView.getTag());
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		System.gc();
		
		// Refresh is followed at once by the slide transition, so the animation applies to the
		// refresh.
		if (sNeedRefreshActivity) {
			refreshActivity();
			overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// A pause caused by the refresh clears the flag and keeps the services running when this
		// instance is destroyed. Any other pause stops them on destroy unless the back-to-welcome
		// flag is set.
		if (sNeedRefreshActivity) {
			sNeedRefreshActivity = false;
			mNeedKillServiceOnExit = false;
		} else {
			mNeedKillServiceOnExit = !getIsBackToWelcomeScreen();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		freeBitmaps();

		// Marks the app as ending before stopping the device service and the music service.
		if (mNeedKillServiceOnExit) {
			setIsAppShouldEnd(true);
			AppLog.e("home screen: stop and kill service");
			uInfinityServiceHelper.stopAndkillService();
			stopService(new Intent(this, MusicPlayerService.class));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_screen_info_dialog_cancel_btn:
			mDialogLayout.setVisibility(View.GONE);
			startActivity(new Intent(this, DownloadProgramListActivity.class));
			break;
		case R.id.home_screen_menu_settings:
			startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_CODE_SETTINGS);
			break;
		case R.id.home_screen_menu_downloads:
			startActivity(new Intent(this, DownloadProgramListActivity.class));
			break;
		case R.id.home_screen_menu_more:
			startActivity(new Intent(this, MoreActivityLuxe.class));
			break;
		// The massage tile clears the luxe-special flag and the luxe tile sets it. The flag is set
		// before the list activity starts, so that list sees the matching value.
		case R.id.home_screen_menu_massage:
			uInfinityProgramConstants.setIsLuxeSpecial(false);
			startActivity(new Intent(this, MassageProgramListActivity.class));
			break;
		case R.id.home_screen_menu_luxe:
			uInfinityProgramConstants.setIsLuxeSpecial(true);
			startActivity(new Intent(this, MassageProgramListActivityLuxe.class));
			break;
		case R.id.home_screen_menu_manual:
			// Manual settings are reset only when no manual program is running, so a running one
			// keeps its levels.
			if (!getIsManualProgramActive()) {
				resetAllSettings();
			}

			// The same settings flag as on the plain home screen chooses between the luxe tutorial
			// and the luxe selection screen.
			if (AppSettings.getManualMassageTutorialShouldShow(getApplicationContext())) {
				startActivity(new Intent(this, ManualMassageTutorialActivityLuxe.class));
			} else {
				startActivity(new Intent(this, ManualMassageSelectionActivityLuxe.class));
			}
			break;
		}
	}

	/**
	 * Clears all six luxe manual pages, including the head page, and then sends one air command
	 * per zone from each zone's current level. Clearing must come first so the level indices read
	 * below are the reset ones.
	 */
	private void resetAllSettings() {
		ManualMassageSettingsBackFirstPageLuxe.clearSettings();
		ManualMassageSettingsBackSecondPageLuxe.clearSettings();
		ManualMassageSettingsAirFirstPageLuxe.clearSettings();
		ManualMassageSettingsAirSecondPageLuxe.clearSettings();
		ManualMassageSettingsFootPageLuxe.clearSettings();
		ManualMassageSettingsHeadPageLuxe.clearSettings();

		// reset all manual massage settings
		uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_HEAD_AIR,
				ManualMassageSettingsAirFirstPageLuxe.CMD_HEAD_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualHeadLevel]);
		// Each command is taken from the zone's command array at its current level index. The
		// index must be valid for that array, or the lookup throws ArrayIndexOutOfBoundsException.
		uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_LOWER_ARMS,
				ManualMassageSettingsAirFirstPageLuxe.CMD_LOWER_ARMS_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualLowerArmsLevel]);
		uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_UPPER_ARMS,
				ManualMassageSettingsAirFirstPageLuxe.CMD_UPPER_ARMS_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualUpperArmsLevel]);
		uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_THIGHS,
				ManualMassageSettingsAirFirstPageLuxe.CMD_THIGHS_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualThighsLevel]);
		uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_SEAT,
				ManualMassageSettingsAirFirstPageLuxe.CMD_SEAT_ARRAY[ManualMassageSettingsAirFirstPageLuxe.sCurrentManualSeatLevel]);
	}
}
