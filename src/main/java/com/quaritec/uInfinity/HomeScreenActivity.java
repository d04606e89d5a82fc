/*
 * Shows the main menu. It loads one bitmap per menu tile in onCreate and frees them in onDestroy.
 * If an unfinished program download is recorded in settings, a dialog is shown that leads to the
 * download list. Taps open the menu's other activities. Before the manual screen opens, the manual
 * settings are reset unless a manual program is already running. onPause and onDestroy together
 * decide whether leaving this screen also stops the device service and the music service. The
 * static refresh flag lets this activity refresh itself without stopping them.
 */
package com.quaritec.uInfinity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaritec.uInfinity.musicplayer.MusicPlayerService;
import com.quaritec.uInfinity.ui.ManualMassageSettingsAirFirstPage;
import com.quaritec.uInfinity.ui.ManualMassageSettingsAirSecondPage;
import com.quaritec.uInfinity.ui.ManualMassageSettingsBackFirstPage;
import com.quaritec.uInfinity.ui.ManualMassageSettingsBackSecondPage;
import com.quaritec.uInfinity.ui.ManualMassageSettingsFootPage;
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.AppSettings;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityServiceHelper;

/**
 * Tile taps arrive through onClick, which switches on the tapped view's id.
 */
public class HomeScreenActivity extends CommonActivity implements View.OnClickListener {

	private ImageView mMenuMassageImageView;
	private ImageView mMenuDownloadsImageView;
	private ImageView mMenuManualImageView;
	private ImageView mMenuMusicImageView;
	private ImageView mMenuSettingsImageView;
	private ImageView mMenuMoreImageView;
	private View mDialogLayout;
	/**
	 * Decided in onPause and acted on in onDestroy. While true, destroying this activity marks the
	 * app as ending and stops both services.
	 */
	private boolean mNeedKillServiceOnExit = true;

	/**
	 * Set from outside this class. On the next onResume it makes this activity refresh with a
	 * slide animation, and onPause clears it again.
	 */
	public static boolean sNeedRefreshActivity;

	private static final int REQUEST_CODE_SETTINGS = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_screen);

		initBitmaps();

		mDialogLayout = findViewById(R.id.home_screen_dialog_layout);

		// Only the dialog's cancel button gets its listener here, and only when the dialog is
		// shown.
		if (AppSettings.getUnFinishDownloadProg(this)) {
			findViewById(R.id.home_screen_info_dialog_cancel_btn).setOnClickListener(this);
			((TextView) findViewById(R.id.home_screen_dialog_message_text))
					.setText(R.string.home_screen_prog_download_fail);
			mDialogLayout.setVisibility(View.VISIBLE);
		}
	}

	private void initBitmaps() {
		mMenuMassageImageView = (ImageView) findViewById(R.id.home_screen_menu_img_massage);
		loadBitmapToImageView(R.drawable.home_screen_massage, mMenuMassageImageView);

		mMenuDownloadsImageView = (ImageView) findViewById(R.id.home_screen_menu_img_downloads);
		loadBitmapToImageView(R.drawable.home_screen_downloads, mMenuDownloadsImageView);

		mMenuManualImageView = (ImageView) findViewById(R.id.home_screen_menu_img_manual);
		loadBitmapToImageView(R.drawable.home_screen_manual, mMenuManualImageView);

		mMenuMusicImageView = (ImageView) findViewById(R.id.home_screen_menu_img_music);
		loadBitmapToImageView(R.drawable.home_screen_music, mMenuMusicImageView);

		mMenuSettingsImageView = (ImageView) findViewById(R.id.home_screen_menu_img_settings);
		loadBitmapToImageView(R.drawable.home_screen_settings, mMenuSettingsImageView);

		mMenuMoreImageView = (ImageView) findViewById(R.id.home_screen_menu_img_more);
		loadBitmapToImageView(R.drawable.home_screen_more, mMenuMoreImageView);
	}

	/**
	 * Casts each tile's view tag to a Bitmap and passes it to freeBitmap. A tag of any other type
	 * would throw ClassCastException; a null tag casts without error.
	 */
	private void freeBitmaps() {
		freeBitmap((Bitmap) mMenuMassageImageView.getTag());
		freeBitmap((Bitmap) mMenuDownloadsImageView.getTag());
		freeBitmap((Bitmap) mMenuManualImageView.getTag());
		freeBitmap((Bitmap) mMenuMusicImageView.getTag());
		freeBitmap((Bitmap) mMenuSettingsImageView.getTag());
		freeBitmap((Bitmap) mMenuMoreImageView.getTag());
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		System.gc();
		
		// The slide transition is set right after the refresh, so it applies to the refresh's
		// activity change.
		if (sNeedRefreshActivity) {
			refreshActivity();
			overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// A pause while the refresh flag is set counts as part of the refresh. The flag is cleared
		// so only one refresh happens, and this instance will not stop the services when it is
		// destroyed.
		if (sNeedRefreshActivity) {
			sNeedRefreshActivity = false;
			mNeedKillServiceOnExit = false;
		} else {
			// Otherwise the services are stopped on destroy unless the inherited back-to-welcome
			// flag is set.
			mNeedKillServiceOnExit = !getIsBackToWelcomeScreen();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The bitmaps are freed on every destroy, whether or not the services are stopped.
		freeBitmaps();

		if (mNeedKillServiceOnExit) {
			// The app-should-end flag is set before the device service and the music service are
			// stopped.
			setIsAppShouldEnd(true);
			AppLog.e("home screen: stop and kill service");
			uInfinityServiceHelper.stopAndkillService();
			stopService(new Intent(this, MusicPlayerService.class));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Hides the failed-download dialog and goes straight to the download list.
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
		case R.id.home_screen_menu_music:
			startActivity(new Intent(this, MusicActivity.class));
			break;
		case R.id.home_screen_menu_more:
			startActivity(new Intent(this, MoreActivity.class));
			break;
		case R.id.home_screen_menu_massage:
			startActivity(new Intent(this, MassageProgramListActivity.class));
			break;
		case R.id.home_screen_menu_manual:
			// A running manual program keeps its current settings; otherwise every manual page
			// starts from cleared values.
			if (!getIsManualProgramActive()) {
				resetAllSettings();
			}
			
			// A settings flag chooses between the tutorial and the manual selection screen.
			if (AppSettings.getManualMassageTutorialShouldShow(getApplicationContext())) {
				startActivity(new Intent(this, ManualMassageTutorialActivity.class));
			} else {
				startActivity(new Intent(this, ManualMassageSelectionActivity.class));
			}
			break;
		}
	}

	/**
	 * The page settings are cleared first, and then one command per air zone is pushed from the
	 * current levels. The order matters because the level indices read below are the ones left by
	 * clearSettings.
	 */
	private void resetAllSettings() {
		ManualMassageSettingsBackFirstPage.clearSettings();
		ManualMassageSettingsBackSecondPage.clearSettings();
		ManualMassageSettingsAirFirstPage.clearSettings();
		ManualMassageSettingsAirSecondPage.clearSettings();
		ManualMassageSettingsFootPage.clearSettings();
		
		// reset all manual massage settings
		uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_LOWER_ARMS,
				ManualMassageSettingsAirFirstPage.CMD_LOWER_ARMS_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualLowerArmsLevel]);
		// Each command is looked up in the zone's command array at the zone's current level index,
		// so the level must lie within that array's bounds.
		uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_UPPER_ARMS,
				ManualMassageSettingsAirFirstPage.CMD_UPPER_ARMS_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualUpperArmsLevel]);
		uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_THIGHS,
				ManualMassageSettingsAirFirstPage.CMD_THIGHS_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualThighsLevel]);
		uInfinityProgramConstants.setChangedCmd(uInfinityProgramConstants.ControlCmdType.MANUAL_SEAT,
				ManualMassageSettingsAirFirstPage.CMD_SEAT_ARRAY[ManualMassageSettingsAirFirstPage.sCurrentManualSeatLevel]);
	}
}
