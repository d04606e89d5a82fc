/*
 * Shows one music track and lets the user buy it through Google Play Billing or download it free,
 * then plays the downloaded file in the embedded player. onCreate reads the track's metadata from
 * the launching intent and starts the billing connection. The buy button either opens the Play
 * purchase flow or asks for confirmation. A successful purchase stores the purchase token and
 * starts the web download; on completion the track info is saved, the purchase is consumed, the
 * player is rebuilt and, after a fixed delay, playback starts. mPurchaseToken, mIsDownloadingMusic
 * and mIsDisableBack are shared between the UI handlers, the billing callbacks and the download
 * listener.
 */
package com.quaritec.uInfinity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.quaritec.uInfinity.listener.OnServerResponseListener;
import com.quaritec.uInfinity.musicplayer.Musicplayer;
import com.quaritec.uInfinity.ui.TopPanel;
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.AppSettings;
import com.quaritec.uInfinity.util.FileHelper;
import com.quaritec.uInfinity.util.MusicHelper;
import com.quaritec.uInfinity.util.ServerRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicPlaybackActivity extends CommonActivity implements
        View.OnClickListener {

    /**
     * Intent extra keys read once in onCreate; callers must put values under these constants for
     * the screen to find them.
     */
    public static final String EXTRA_MUSIC_ID = "EXTRA_MUSIC_ID";

    public static final String EXTRA_MUSIC_ANDROID_ID = "EXTRA_MUSIC_ANDROID_ID";

    public static final String EXTRA_MUSIC_DEFAULT_FLAG = "EXTRA_MUSIC_DEFAULT_FLAG";

    public static final String EXTRA_MUSIC_PRICE = "EXTRA_MUSIC_PRICE";

    public static final String EXTRA_MUSIC_BINARY_FILE = "EXTRA_MUSIC_BINARY_FILE";

    public static final String EXTRA_MUSIC_NAME = "EXTRA_MUSIC_NAME";

    public static final String EXTRA_MUSIC_NAME_TC = "EXTRA_MUSIC_NAME_TC";

    public static final String EXTRA_MUSIC_NAME_SC = "EXTRA_MUSIC_NAME_SC";

    public static final String EXTRA_MUSIC_NAME_EN = "EXTRA_MUSIC_NAME_EC";

    /**
     * True from the start of startDownloadMusicFromWeb until the download fails or the delayed
     * play runnable runs; the top panel pause handler reads it to keep the banner disabled.
     */
    private boolean mIsDownloadingMusic;

    /**
     * Localized track name used in the confirm and downloading dialogs and as the player's song
     * title.
     */
    private String mMusicCurrentLanguageName;

    private String mMusicNameTc;

    private String mMusicNameSc;

    private String mMusicNameEn;

    /**
     * Set while the message or downloading overlay is shown and cleared by hideDialog;
     * onBackPressed ignores back presses while it is true.
     */
    private boolean mIsDisableBack;

    private ImageView mBgImageView;

    private ProgressBar mDownloadProgressBar;

    private ServerRequestHelper mServerRequestHelper;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private Handler mHandler = new Handler();

    private Musicplayer mMusicplayer;

    private LinearLayout mPurchaseLayout;

    private TextView mBuyBtnTextView;

    private String mMusicId;

    private String mMusicAndroidId;

    private boolean mMusicDefaultFlag;

    private String mMusicBinaryFile;

    /**
     * Values above zero mark a paid track; a missing extra gives 0, which takes the free-download
     * path.
     */
    private double mMusicPrice;

    private GetProgramInAppBillingInfoTask mGetProgramInAppBillingInfoTask;

    private MyBillingImpl myBillingImpl;
    /**
     * Filled by onActivityResult, onPurchasesUpdated or isProductPurchased, and consumed after a
     * download is saved.
     */
    private String mPurchaseToken;

    /**
     * Wait between download completion and the start of playback.
     */
    private static final int DOWNLOAD_MUSIC_PLAY_DELAY = 4000; // unit: millisecond
    /**
     * Request code that onActivityResult matches to handle a purchase result.
     */
    private static final int REQUEST_CODE_IN_APP_BILLING = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Billing starts before the extras are read so its connection can be ready by the time the
        // user presses buy; the extras are read before initView and setupMusic because both depend
        // on mMusicId and mMusicPrice.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_playback);

        myBillingImpl = new MyBillingImpl();
        myBillingImpl.initialize(this);

        mServerRequestHelper = new ServerRequestHelper();

        // getStringExtra returns null for any key the caller did not supply.
        mMusicId = getIntent().getStringExtra(
                MusicPlaybackActivity.EXTRA_MUSIC_ID);

        mMusicAndroidId = getIntent().getStringExtra(
                MusicPlaybackActivity.EXTRA_MUSIC_ANDROID_ID);

        mMusicDefaultFlag = getIntent().getBooleanExtra(
                MusicPlaybackActivity.EXTRA_MUSIC_DEFAULT_FLAG, false);

        mMusicPrice = getIntent().getDoubleExtra(
                MusicPlaybackActivity.EXTRA_MUSIC_PRICE, 0);

        mMusicBinaryFile = getIntent().getStringExtra(
                MusicPlaybackActivity.EXTRA_MUSIC_BINARY_FILE);

        mMusicCurrentLanguageName = getIntent().getStringExtra(
                MusicPlaybackActivity.EXTRA_MUSIC_NAME);

        mMusicNameTc = getIntent().getStringExtra(
                MusicPlaybackActivity.EXTRA_MUSIC_NAME_TC);

        mMusicNameSc = getIntent().getStringExtra(
                MusicPlaybackActivity.EXTRA_MUSIC_NAME_SC);

        mMusicNameEn = getIntent().getStringExtra(
                MusicPlaybackActivity.EXTRA_MUSIC_NAME_EN);

        initView();
        setupMusic();
    }

    private void initView() {
        setTopPanelBannerChangedListener(new TopPanel.TopPanelListener() {

            @Override
            public void onPauseClicked() {
                // Keeps the banner disabled while a download runs; otherwise a pause tap
                // re-enables it.
                if (mIsDownloadingMusic) {
                    disableTopPanelBanner();
                } else {
                    enableTopPanelBanner();
                }
            }

            @Override
            public void onStopClicked() {

            }

            @Override
            public void onBannerChange(boolean isActivate) {

            }
        });

        setTopPanelDoneBtnVisible(false);
        setTopPanelBackBtnVisible(true);
        setTopPanelHomeBtnVisible(true);

        mBgImageView = (ImageView) findViewById(R.id.music_playback_bg_img);
        loadBitmapToImageView(R.drawable.music_play_back_bg, mBgImageView);

        mDownloadProgressBar = (ProgressBar) findViewById(R.id.massage_program_info_dialog_progress_bar);
        mMusicplayer = (Musicplayer) findViewById(R.id.music_playback_music_player);
        mMusicplayer.setStandAlonePlayerLayout();

        mPurchaseLayout = (LinearLayout) findViewById(R.id.music_playback_purchase_btn_layout);

        // An already downloaded track needs no purchase area, and the buy label below is set only
        // when the track is not downloaded.
        if (isMusicDownloaded()) {
            mPurchaseLayout.setVisibility(View.INVISIBLE);
        }

        mBuyBtnTextView = (TextView) findViewById(R.id.music_playback_buy_btn_text);

        if (!isMusicDownloaded()) {
            // A price of 1.5, for example, is formatted into the buy string; a price of 0 shows
            // the plain download label.
            if (mMusicPrice > 0) {
                mBuyBtnTextView.setText(String.format(
                        getString(R.string.massage_program_info_buy),
                        mMusicPrice));
            } else {
                mBuyBtnTextView
                        .setText(getString(R.string.music_playback_download));
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles a purchase that returns through an activity result: the JSON purchase data gives
        // the token, and the download starts only after the token is stored.
        if (requestCode == REQUEST_CODE_IN_APP_BILLING) {

            data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");

                    mPurchaseToken = jo.getString("purchaseToken");

                    // start download
                    startDownloadMusicFromWeb(mMusicBinaryFile, mMusicId);
                    AppLog.e("start download music from server");

                } catch (JSONException e) {
                    // On a parse failure nothing is downloaded and the token stays as it was.
                    AppLog.e("Failed to parse purchase data.");
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // A non-OK result code only logs; the purchase area stays visible so the user can
                // try again.
                AppLog.e("purchase cancelled");
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Closes the billing connection, frees the bitmap kept in the background view's tag, and
        // cancels any pending server request.
        super.onDestroy();

        myBillingImpl.endConnection();

        freeBitmap((Bitmap) mBgImageView.getTag());
        mServerRequestHelper.cancelRequest();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // for get song information display on the UI
        registerReceiver(mMusicplayer.getBroadcastReceiver(),
                mMusicplayer.getIntentFilter());

        // get currently playing song position
        if (isMusicDownloaded() && mMusicplayer.getIsDownloadMusicMode()) {
            if (Musicplayer.getIsPlayingDownloadSong()) {
                mMusicplayer.getCurrentSongInfo();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(mMusicplayer.getBroadcastReceiver());
        mMusicplayer.stopGetSongInfo();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while a dialog overlay is up, including during a download.
        if (mIsDisableBack) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.top_panel_back_btn) {
            finish();
        } else if (view.getId() == R.id.top_panel_home_btn) {
            backToHomeScreen();

        } else if (view.getId() == R.id.music_playback_cancel_btn) {
            finish();
        } else if (view.getId() == R.id.music_playback_buy_btn) {

            // A paid track that the user does not own yet goes through Play Billing. A free track,
            // or one already owned, goes straight to the confirmation. For example, a price of 2.5
            // for an owned product makes isProductPurchased return true and also recover its
            // token, which is later consumed after the download.
            if (mMusicPrice > 0 && !isProductPurchased()) {
                mGetProgramInAppBillingInfoTask = new GetProgramInAppBillingInfoTask();
                mGetProgramInAppBillingInfoTask.execute();
            } else {
                showConfirmDownloadDialog();
            }

        } else if (view.getId() == R.id.massage_program_info_dialog_cancel_btn) {
            // The overlay's cancel button is the only way to close the message dialogs, because
            // back is blocked while they are shown.
            hideDialog();
        }
    }

    private boolean isMusicDownloaded() {
        // Asks MusicHelper, by mMusicId, whether the track file is already present.
        return MusicHelper.isMusicDownloaded(this, mMusicId);
    }

    private void setupMusic() {
        // Rebuilds the player state from scratch. It is called from onCreate and again after a
        // download completes, so the static playing flag and playlist are reset each time. A
        // downloaded track gets a one-song playlist, and its duration is read in the background;
        // otherwise the playlist is cleared and the player shows "no music".
        Musicplayer.setIsPlayingDownloadSong(false);
        mMusicplayer.setIsDownloadMusicMode(true);

        if (isMusicDownloaded()) {
            mMusicplayer.stopGetSongInfo();

            Musicplayer.setDownloadPlayList(MusicHelper.getSingleOsimSongList(
                    getApplicationContext(), mMusicId));

            new GetDownloadSongInfoTask().execute((Void[]) null);
        } else {
            Musicplayer.setDownloadPlayList(null);
            clearMusicInfo();
        }
    }

    private void clearMusicInfo() {
        // Resets the title, position, song number and both times to the empty state shown when no
        // track is downloaded.
        mMusicplayer.setCurrentSongTitle(getString(R.string.music_player_no_music));
        mMusicplayer.setCurrentSongPosition(0);
        mMusicplayer.setSongNumber(0, 0);
        mMusicplayer.setSongRemainTime(0);
        mMusicplayer.setSongTotalTime(0);
    }

    private void saveDownloadedMusicInfo() {
        // Registers the new file with the media scanner, then stores the track's metadata in
        // AppSettings under mMusicId. Finally it consumes the purchase; with Play Billing, a
        // consumed in-app product is no longer reported as owned and can be bought again.
        FileHelper.scanFile(this,
                MusicHelper.getOsimMusicFilePath(this, mMusicId),
                "audio/mp3");

        AppSettings.setMusicInfo(this, mMusicId, mMusicId, "", mMusicAndroidId, true, false,
                mMusicPrice, mMusicBinaryFile, mMusicNameTc, mMusicNameSc, mMusicNameEn);

        consumePurchase(mPurchaseToken);
    }

    private void hideDialog() {
        // Restores the overlay to its default: hidden, progress area hidden, message text visible,
        // download notice hidden, and navigation buttons back. It also clears the rotation
        // animation that showDownloadingDialog started.
        mIsDisableBack = false;
        findViewById(R.id.music_playback_dialog_layout)
                .setVisibility(View.GONE);
        findViewById(R.id.massage_program_info_dialog_progress_bar_layout)
                .setVisibility(View.GONE);
        findViewById(R.id.massage_program_info_dialog_text).setVisibility(
                View.VISIBLE);
        findViewById(R.id.massage_program_info_dialog_download_notice_layout)
                .setVisibility(View.GONE);
        setTopPanelBackBtnVisible(true);
        setTopPanelHomeBtnVisible(true);

        ImageView progressImageView = (ImageView) findViewById(R.id.massage_program_info_dialog_progress_img);
        progressImageView.setAnimation(null);
    }

    private void setupMessageDialog() {
        // Shared base for the connecting, Play-failed and download-failed messages. It blocks back
        // and hides the top panel navigation until hideDialog runs, and keeps the cancel button
        // visible so the user can dismiss the message.
        mIsDisableBack = true;
        findViewById(R.id.music_playback_dialog_layout)
                .setVisibility(View.VISIBLE);
        setTopPanelBackBtnVisible(false);
        setTopPanelHomeBtnVisible(false);
        findViewById(R.id.massage_program_info_dialog_download_notice_layout)
                .setVisibility(View.GONE);
        findViewById(R.id.massage_program_info_dialog_message_layout)
                .setVisibility(View.VISIBLE);
        findViewById(R.id.massage_program_info_dialog_cancel_btn).setVisibility(
                View.VISIBLE);
    }

    private void showGooglePlayFailedDialog() {
        setupMessageDialog();

        TextView programMessageTextView = (TextView) findViewById(R.id.massage_program_info_dialog_program_message_text);
        programMessageTextView.setText(getString(R.string.inapp_connect_failed));
    }

    private void showConnectGooglePlayDialog() {
        setupMessageDialog();

        TextView programMessageTextView = (TextView) findViewById(R.id.massage_program_info_dialog_program_message_text);
        programMessageTextView.setText(getString(R.string.inapp_connecting_google_play));
    }

    private void showDownloadingDialog() {
        // Builds on setupMessageDialog, then makes the cancel button INVISIBLE so the download
        // cannot be dismissed while keeping its space in the layout. It swaps the message layout
        // for the download notice with a spinning progress image and resets the bar to 0.
        mIsDisableBack = true;

        setupMessageDialog();
        findViewById(R.id.massage_program_info_dialog_cancel_btn).setVisibility(
                View.INVISIBLE);
        findViewById(R.id.massage_program_info_dialog_download_notice_layout)
                .setVisibility(View.VISIBLE);
        findViewById(R.id.massage_program_info_dialog_message_layout)
                .setVisibility(View.GONE);

        findViewById(R.id.massage_program_info_dialog_progress_bar_layout)
                .setVisibility(View.VISIBLE);
        findViewById(R.id.massage_program_info_dialog_text).setVisibility(
                View.GONE);

        ImageView progressImageView = (ImageView) findViewById(R.id.massage_program_info_dialog_progress_img);

        Animation rotateAnim = AnimationUtils.loadAnimation(this,
                R.anim.progress_rotate);
        progressImageView.startAnimation(rotateAnim);

        TextView downloadTextView = (TextView) findViewById(R.id.massage_program_info_dialog_music_download_text);

        AppLog.e("mMusicCurrentLanguageName: " + mMusicCurrentLanguageName);

        // The download text embeds the localized track name, for example "Downloading <name>".
        downloadTextView.setText(String.format(
                getString(R.string.music_playback_downloading_music),
                mMusicCurrentLanguageName));
        downloadTextView.setVisibility(View.VISIBLE);

        mDownloadProgressBar.setProgress(0);
    }

    private void showDownloadFailedDialog() {
        // Reached from the download onError callback after hideDialog, so the overlay is rebuilt
        // as a message with a working cancel button.
        setupMessageDialog();

        TextView programMessageTextView = (TextView) findViewById(R.id.massage_program_info_dialog_program_message_text);
        programMessageTextView.setText(getString(R.string.music_download_failed));
    }

    private void showConfirmDownloadDialog() {

        // Not cancelable, so the user must choose: cancel does nothing, and download starts the
        // web download without any billing step.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.music_download_confirm_title)
                .setMessage(
                        String.format(
                                getString(R.string.music_download_confirm_desc),
                                mMusicCurrentLanguageName))
                .setNegativeButton(getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        })
                .setPositiveButton(
                        getString(R.string.music_playback_download),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                startDownloadMusicFromWeb(mMusicBinaryFile, mMusicId);

                            }
                        });

        builder.setCancelable(false);

        builder.create().show();
    }

    private void startDownloadMusicFromWeb(String musicBinaryFile, String musicId) {
        // Steps run in order: mark the download as running, disable the banner, stop playback,
        // show the blocking dialog, and record the target path as unfinished in AppSettings before
        // the request starts. If the app stops mid-download, that saved path still names the
        // partial file.
        mIsDownloadingMusic = true;
        disableTopPanelBanner();
        Musicplayer.stop();

        showDownloadingDialog();

        final String filePath = MusicHelper.getOsimMusicFilePath(this, musicId);

        AppSettings.setUnFinishDownloadMusic(this, filePath);

        // The binary file identifier is appended to the download endpoint's query string, and the
        // response is written to filePath.
        mServerRequestHelper.getDownloadRequest("http://downloads.example/showuploadphoto.ashx?Guid=" + musicBinaryFile, filePath,
                new OnServerResponseListener() {

                    @Override
                    public void onError() {
                        // On failure the partial file is deleted and the unfinished marker is
                        // cleared, so a later attempt starts clean; mIsDownloadingMusic is reset
                        // but the banner is not re-enabled here.
                        AppLog.e("onError");
                        hideDialog();
                        showDownloadFailedDialog();
                        FileHelper.removeFile(filePath);
                        mIsDownloadingMusic = false;
                        AppSettings.setUnFinishDownloadMusic(
                                MusicPlaybackActivity.this, "");
                    }

                    @Override
                    public void onComplete(Object responseObject) {

                        AppLog.e("music download completed");

                        // The unfinished marker is cleared first. Saving the info, which also
                        // consumes the purchase, comes before setupMusic, because setupMusic
                        // relies on isMusicDownloaded seeing the new file.
                        AppSettings.setUnFinishDownloadMusic(
                                MusicPlaybackActivity.this, "");

                        saveDownloadedMusicInfo();
                        setupMusic();

                        // Only after DOWNLOAD_MUSIC_PLAY_DELAY, 4000 ms, does the overlay close,
                        // the purchase area hide and the song start. mIsDownloadingMusic stays
                        // true during the wait, so the banner remains disabled until playback
                        // begins.
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                AppLog.e("play music");
                                mIsDownloadingMusic = false;
                                enableTopPanelBanner();

                                hideDialog();
                                mPurchaseLayout.setVisibility(View.INVISIBLE);

                                mMusicplayer.playFirstTimeDownloadSong();
                            }
                        }, DOWNLOAD_MUSIC_PLAY_DELAY);
                    }

                    @Override
                    public void onProgress(int progress) {
                        // The listener's progress value is passed straight to the bar, whose
                        // maximum comes from the layout.
                        mDownloadProgressBar.setProgress(progress);
                    }

                });
    }

    /**
     * onPreExecute shows the connecting dialog on the UI thread. doInBackground only issues the
     * asynchronous SKU query and returns at once, so onPostExecute runs before any answer arrives.
     * The real handling happens in the response listener, which moves back to the UI thread with
     * runOnUiThread before touching views or fields.
     */
    private class GetProgramInAppBillingInfoTask extends
            AsyncTask<Void, Void, Void> {

        private List<SkuDetails> skuDetails;
        private boolean isSuccess;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showConnectGooglePlayDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {

            List<String> skuList = new ArrayList<>();
            String androidId = mMusicAndroidId;
            AppLog.d("get product info: " + androidId);
            // Queries exactly one in-app SKU, the track's Android product id from the intent.
            skuList.add(androidId);
            SkuDetailsParams.Builder params1 = SkuDetailsParams.newBuilder();
            params1.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

            myBillingImpl.querySkuDetailsAsync(params1.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            // Process the result.

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        isSuccess = true;
                                        skuDetails = skuDetailsList;

                                        hideDialog();

                                        // then call launch billing flow
                                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetails.get(0))
                                                .build();

                                        myBillingImpl.launchBillingFlow(MusicPlaybackActivity.this, flowParams);

                                        Log.d("oppa", "onSkuDetailResponse code success: " + billingResult.getResponseCode());
                                    }
                                });

                            } else {

                                // Any non-OK response code replaces the connecting dialog with the
                                // Play-failed message.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("oppa", "onSkuDetailResponse code error: " + billingResult.getResponseCode());
                                        isSuccess = false;
                                        hideDialog();
                                        showGooglePlayFailedDialog();
                                    }
                                });

                            }

                        }
                    });

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Reads the downloaded track's duration by preparing a throwaway MediaPlayer off the UI
     * thread. onPostExecute then writes the duration and title into the player widget and releases
     * the MediaPlayer.
     */
    private class GetDownloadSongInfoTask extends AsyncTask<Void, Void, Void> {

        MediaPlayer mediaPlayer;

        boolean isPrepared;

        private boolean setMediaPlayerDataSource(
                ArrayList<HashMap<String, String>> songsList, int musicPosition) {
            // Takes the song at musicPosition. Any exception, including a missing map key, makes
            // this method return false, so prepare is skipped.
            HashMap<String, String> song = songsList.get(musicPosition);

            try {
                boolean isObbFileExist = FileHelper
                        .isFileExist(FileHelper
                                .getObbFilePath(MusicPlaybackActivity.this));

                // default music is read from the expansion (obb) file
                if (song.get("KEY_IS_OSIM_DEFAULT_MUSIC").equals(
                        "VALUE_IS_OSIM_DEFAULT_MUSIC_TRUE")
                        && isObbFileExist) {

                    final ZipResourceFile expansionFile = new ZipResourceFile(
                            FileHelper
                                    .getObbFilePath(MusicPlaybackActivity.this));
                    final AssetFileDescriptor assetFileDescriptor = expansionFile
                            .getAssetFileDescriptor(song
                                    .get(MediaStore.Audio.Media.DATA));

                    mediaPlayer.setDataSource(
                            assetFileDescriptor.getFileDescriptor(),
                            assetFileDescriptor.getStartOffset(),
                            assetFileDescriptor.getLength());
                    // The descriptor is closed once setDataSource has consumed it.
                    assetFileDescriptor.close();

                } else {
                    mediaPlayer.setDataSource(song
                            .get(MediaStore.Audio.Media.DATA));
                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            mediaPlayer = new MediaPlayer();

            // Position 0 because the list returned for mMusicId holds this single track.
            int musicPosition = 0;
            ArrayList<HashMap<String, String>> songsList = MusicHelper
                    .getSingleOsimSongList(getApplicationContext(), mMusicId);

            boolean isDataSourceSet = setMediaPlayerDataSource(songsList, musicPosition);

            try {
                if (isDataSourceSet) {
                    // A synchronous prepare is acceptable here because it runs on the background
                    // thread; isPrepared is set only if it completes.
                    mediaPlayer.prepare();
                    isPrepared = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A player that failed to prepare reports a total time of 0 instead of calling
            // getDuration on an unprepared player.
            mMusicplayer
                    .setSongTotalTime(isPrepared ? (int) mediaPlayer.getDuration() : 0);
            // The player exists only to read the duration, so it is released right away on the UI
            // thread.
            mediaPlayer.release();
            mMusicplayer.setCurrentSongTitle(mMusicCurrentLanguageName);
            mMusicplayer.setCurrentSongPosition(0);
            mMusicplayer.setSongNumber(0, 1);
        }
    }

    private void consumePurchase(final String purchaseToken) {
        // Issues the consume call on a new thread. The billing client's consume is itself
        // asynchronous, and its result is only logged in onConsumeResponse.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    myBillingImpl.consumePurchase(mPurchaseToken);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private boolean isProductPurchased() {
        // Scans the purchases from the billing client's cache for an in-app product matching
        // mMusicAndroidId and keeps its token. If several match, the last one's token wins; any
        // exception leaves the result false, so the purchase flow is offered instead.
        boolean purchased = false;

        try {

            Purchase.PurchasesResult result = myBillingImpl.queryPurchases(BillingClient.SkuType.INAPP);

            for (int i = 0; i < result.getPurchasesList().size(); i++) {

                String androidId = result.getPurchasesList().get(i).getSku();

                if (mMusicAndroidId.equals(androidId)) {
                    purchased = true;

                    mPurchaseToken = result.getPurchasesList().get(i).getPurchaseToken();
                    Log.e("oppa", "mPurchaseToken found");

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        AppLog.e("is purchased: " + purchased);

        return purchased;
    }

    /**
     * Wraps one BillingClient and serves as both its purchases-updated listener and its consume
     * listener. initialize must run before any other method, because each one dereferences
     * billingClient.
     */
    public class MyBillingImpl implements PurchasesUpdatedListener, ConsumeResponseListener {

        private BillingClient billingClient;

        public void initialize(Context context) {

            // With this billing library, the builder requires enablePendingPurchases before build
            // succeeds.
            billingClient = BillingClient.newBuilder(context)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();

            // Setup and disconnect outcomes are only logged; no reconnect is attempted.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Log.d("Oppa", "onBillingSetUpFinished");
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.d("Oppa", "onBillingServiceDisconnected");
                }
            });
        }

        public void endConnection(){
            billingClient.endConnection();
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            // 이것이 mPurchaseToken 만들기.
            // purchase token 설정하기. Purchase 객체 안에 들어있슴.
            // 여기가 콜백.

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                try {

                    Log.d("oppa", "billing result ok");

                    String sku = purchases.get(0).getSku();

                    mPurchaseToken = purchases.get(0).getPurchaseToken();

                    startDownloadMusicFromWeb(mMusicBinaryFile, mMusicId);

                } catch (Exception e) {
                    AppLog.e("Failed to parse purchase data.");
                    e.printStackTrace();
                }
            } else {
                Log.e("oppa", "purchase cancelled with billingResult code: " + billingResult.getResponseCode());
            }

        }

        /**
         * Builds consume parameters for the given token; the outcome is delivered to
         * onConsumeResponse on this same object.
         */
        public void consumePurchase(String purchaseToken) {

            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();

            billingClient.consumeAsync(consumeParams, this);
        }

        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            Log.d("oppa", "onConsumeResponse Code: " + billingResult.getResponseCode());
        }

        /**
         * Thin pass-throughs to the wrapped client, kept so the activity reaches billing only
         * through this class.
         */
        public void querySkuDetailsAsync(SkuDetailsParams skuDetailsParams, SkuDetailsResponseListener skuDetailsResponseListener) {
            billingClient.querySkuDetailsAsync(skuDetailsParams, skuDetailsResponseListener);
        }

        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            return billingClient.launchBillingFlow(activity, params);
        }

        /**
         * Returns the client's cached purchase list synchronously, which lets isProductPurchased
         * run on the UI thread.
         */
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            return billingClient.queryPurchases(skuType);
        }

    }
}
