/*
 * Shows the detail screen for one massage program and lets the user start or stop it, or, for a
 * downloadable program, buy it, fetch its files and send them to the chair. Built-in programs
 * (index below 21 or from 75 up) take their text and images from resource arrays; other indexes
 * take them from intent extras or from the program details stored by a previous start. Starting
 * writes a Bluetooth command and sets a pending flag, and the chair status handler then opens the
 * shoulder detection or control panel screen. The buy flow runs billing query, purchase, `.dat`
 * download, `.bmp` download and send button, in that order. Sending to the chair transfers the
 * `.dat`, then the `.bmp` after the next download finish message, then checks the chair's program
 * table, guided by three shared flags.
 */
package com.quaritec.uInfinity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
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
import com.quaritec.uInfinity.listener.BtMessageHandleListener;
import com.quaritec.uInfinity.listener.OnServerResponseListener;
import com.quaritec.uInfinity.musicplayer.Musicplayer;
import com.quaritec.uInfinity.ui.TopPanel;
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.AppSettings;
import com.quaritec.uInfinity.util.BitmapHelper;
import com.quaritec.uInfinity.util.FileHelper;
import com.quaritec.uInfinity.util.ManualMassageTimerService;
import com.quaritec.uInfinity.util.MusicHelper;
import com.quaritec.uInfinity.util.ServerRequestHelper;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityComProtocol;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityProgramConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click listener for the buttons on this screen, and CommonActivity supplies the
 * Bluetooth service, top panel and program state queries used throughout.
 */
public class MassageProgramInfoActivityLuxe extends CommonActivity implements View.OnClickListener {
    /**
     * Intent extra keys are read back through getIntent() everywhere. The `_CUR_LANG` ones feed
     * the display, while the `ENG`, `TRAD_CHI` and `SIMP_CHI` ones are copied into
     * uInfinityProgramConstants when a downloadable program starts.
     */
    public static final String EXTRA_PROGRAM_ANDROID_ID = "EXTRA_PROGRAM_ANDROID_ID";
    public static final String EXTRA_IS_PROGRAM_LOADED = "EXTRA_IS_PROGRAM_LOADED";
    public static final String EXTRA_PROGRAM_PRICE = "EXTRA_PROGRAM_PRICE";
    public static final String EXTRA_PROGRAM_TITLE_CUR_LANG = "EXTRA_PROGRAM_TITLE_CUR_LANG";
    public static final String EXTRA_PROGRAM_SHORT_DESC_CUR_LANG = "EXTRA_PROGRAM_SHORT_DESC_CUR_LANG";
    public static final String EXTRA_PROGRAM_DETAIL_DESC_CUR_LANG = "EXTRA_PROGRAM_DETAIL_DESC_CUR_LANG";
    public static final String EXTRA_PROGRAM_TITLE_ENG = "EXTRA_PROGRAM_TITLE_ENG";
    public static final String EXTRA_PROGRAM_DETAIL_DESC_TRAD_CHI = "EXTRA_PROGRAM_DETAIL_DESC_TRAD_CHI";
    public static final String EXTRA_PROGRAM_DETAIL_DESC_SIMP_CHI = "EXTRA_PROGRAM_DETAIL_DESC_SIMP_CHI";
    public static final String EXTRA_PROGRAM_TITLE_TRAD_CHI = "EXTRA_PROGRAM_TITLE_TRAD_CHI";
    public static final String EXTRA_PROGRAM_TITLE_SIMP_CHI = "EXTRA_PROGRAM_TITLE_SIMP_CHI";
    public static final String EXTRA_PROGRAM_DETAIL_DESC_ENG = "EXTRA_PROGRAM_DETAIL_DESC_ENG";
    public static final String EXTRA_PROGRAM_SHORT_DESC_ENG = "EXTRA_PROGRAM_SHORT_DESC_ENG";
    public static final String EXTRA_PROGRAM_SHORT_DESC_TRAD_CHI = "EXTRA_PROGRAM_SHORT_DESC_TRAD_CHI";
    public static final String EXTRA_PROGRAM_SHORT_DESC_SIMP_CHI = "EXTRA_PROGRAM_SHORT_DESC_SIMP_CHI";
    public static final String EXTRA_PROGRAM_BITMAP_ID = "EXTRA_PROGRAM_BITMAP_ID";
    public static final String EXTRA_PROGRAM_ICON_ID = "EXTRA_PROGRAM_ICON_ID";
    public static final String EXTRA_PROGRAM_THUMBNAIL_ID = "EXTRA_PROGRAM_THUMBNAIL_ID";
    public static final String EXTRA_PROGRAM_BINARY_FILE = "EXTRA_PROGRAM_BINARY_FILE";
    public static final String EXTRA_IS_JUMP_TO_CONTROL_PANEL = "EXTRA_IS_JUMP_TO_CONTROL_PANEL";
    public static final String EXTRA_PROGRAM_SLOT_NUM = "EXTRA_PROGRAM_SLOT_NUM";
    /**
     * Set to the program index in every onCreate, so it holds the index of the most recently
     * created instance of this screen.
     */
    public static int sCurrentDisplayIndex;

    private ImageView mBuyBtnImageView;
    private TextView mBuyBtnTextView;
    private ImageView mProgramIconImageView;
    private ImageView mIntroImageBg;
    private ImageView mDownloadContentImageView;
    private ImageView mProgramIntroImageView;
    private WebView mProgramDetailWebView;
    private ImageView mProgramToggleBtnImg;
    private TextView mProgramToggleBtnText;
    private ImageView mVolumeBtn;
    private ImageView mMusicPlayerToggleBtn;
    private Musicplayer mMusicplayer;
    private View mLuxeHeaderLayout;

    /**
     * Delays are in milliseconds. DIALOG_DISMISS_TIME is 2000, MUSIC_PLAY_DELAY is 1000 + 500 =
     * 1500 and DOWNLOAD_DIALOG_DELAY is 5000.
     */
    private static final int CHAIR_DOWNLOAD_DELAY = 1000;
    private static final int DIALOG_DISMISS_TIME = CHAIR_DOWNLOAD_DELAY * 2;
    /**
     * Request code for the shoulder detection screen; onActivityResult finishes this screen when
     * that result asks to return to the program list.
     */
    private static final int REQUEST_CODE_SHOULDER_DETECT = 0;
    private static final int REQUEST_CODE_IN_APP_BILLING = 1001;
    private static final int MUSIC_PLAY_DELAY = CHAIR_DOWNLOAD_DELAY + (CHAIR_DOWNLOAD_DELAY / 2);
    private static final int DOWNLOAD_DIALOG_DELAY = CHAIR_DOWNLOAD_DELAY * 5;
    public static final String RESULT_EXTRA_IS_BACK_TO_PROGRAM_LIST = "RESULT_EXTRA_IS_BACK_TO_PROGRAM_LIST";
    /**
     * Placeholder token inside the HTML detail templates that setDetailWebViewText replaces with
     * the program's detail text.
     */
    private static final String DETAIL_WEBVIEW_REPLACE_TEXT = "_detail_info_content_text_";
    /**
     * Created with the activity, so it posts to the main thread; the downloading-notice runnable
     * must be posted and removed through this same handler.
     */
    private Handler mHandler = new Handler();

    /**
     * Set by startProgram and cleared by the status handler once the chair reports an active
     * program and the next screen has been opened, so that screen opens once per start.
     */
    private boolean mPendingViewChange;
    private boolean mIsJumpToControlPanel;

    /**
     * True except while a chair transfer from sendProgramToChair is running;
     * handleDownloadFinishMsg ignores messages while it is true, and hideDialog keeps back
     * navigation blocked while it is false.
     */
    private boolean mIsDownloadFinished = true;
    private ServerRequestHelper mServerRequestHelper;
    private View mMusicPlayerLayout;
    /**
     * Chooses what the buy button does: false means buy or download from the web, true means send
     * the stored files to the chair.
     */
    private boolean mIsProgramReadySendToChair;
    /**
     * When true, onBackPressed does nothing; dialogs, the download screen and a running program of
     * this screen set it.
     */
    private boolean mIsDisableBack;
    private String mProgramAndroidId;
    private int mMassageProgramIndex;
    /**
     * Together with mIsProgramDataDownloadedToChair, this sequences the chair transfer: data sent,
     * then bitmap scheduled, then result checked.
     */
    private boolean mIsBitmapDownloadedToChair;
    /**
     * Maps a clamped program index to a default playlist id; SetUpOsimMusicPlayListTask clamps the
     * index to 0..3 before the lookup.
     */
    private static final int[] OSIM_DEFAULT_MUSIC_IDX = {2, 1, 0, 2};
    /**
     * False only after a failed chair transfer, so that the dialog cancel button also leaves the
     * download screen.
     */
    private boolean mIsDownloadToChairDialogDismissed = true;
    /**
     * Static so the volume saved before muting survives across instances; toggleVolume restores it
     * when unmuting.
     */
    private static int sLastVolume;
    /**
     * Asks SetUpOsimMusicPlayListTask to start playback once the playlist is ready; startProgram
     * sets it and the delayed play clears it.
     */
    private boolean mPlayMusicAfterSetup;
    private boolean mIsProgramDataDownloadedToChair;
    private AudioManager mAudioManager;
    private MyBillingImpl myBillingImpl;
    private GetProgramInAppBillingInfoTask mGetProgramInAppBillingInfoTask;
    /**
     * Guards against starting a second playlist task while one runs; each run needs a fresh
     * AsyncTask instance because an instance can execute only once.
     */
    private boolean mIsMusicSetupTaskInProgress;
    private SetUpOsimMusicPlayListTask mSetUpOsimMusicPlayListTask;
    /**
     * Token of the matching purchase, set by isProductPurchased, onPurchasesUpdated or
     * onActivityResult, and consumed after both program files are saved.
     */
    private String mPurchaseToken;

    /**
     * Starts the billing connection first so later purchase queries have a client. It then reads
     * the program index (0 when absent), registers the Bluetooth listener and builds the views.
     * The playlist task runs only when no playlist is set or nothing is playing, so music already
     * playing keeps going.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_massage_program_info);

        myBillingImpl = new MyBillingImpl();
        myBillingImpl.initialize(this);

        mMassageProgramIndex = getIntent().getIntExtra("EXTRA_MASSAGE_PROGRAM_INDEX", 0);
        sCurrentDisplayIndex = mMassageProgramIndex;
        mIsJumpToControlPanel = getIntent().getBooleanExtra(EXTRA_IS_JUMP_TO_CONTROL_PANEL, false);
        setBtMessageHandleListener(mBtMessageHandleListener);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mServerRequestHelper = new ServerRequestHelper();
        mSetUpOsimMusicPlayListTask = new SetUpOsimMusicPlayListTask();


        initView();

        // Shows the muted icon when the music stream is already at zero on entry.
        if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            setVolumeImg(true);
        }

        // Music from an earlier session is stopped unless some program is still running on the
        // chair.
        if (!getIsAnyProgramActive()) {
            Musicplayer.stop();
        }
        if (!Musicplayer.isPlaylistSet() || !Musicplayer.isPlaying()) {
            mSetUpOsimMusicPlayListTask.execute();
        }

    }

    /**
     * Fills the screen for one of two program kinds. The index decides the branch: for example 5
     * or 80 uses the resource arrays, while 30 uses intent extras and downloaded images.
     */
    private void initView() {
        // Hides the shrinkable area when the top panel shows its shrinkable banner. A pause click
        // mirrors the pause state onto the toggle button, and a stop click re-enables the toggle
        // button.
        setTopPanelBannerChangedListener(new TopPanel.TopPanelListener() {
            public void onBannerChange(boolean isShrinkableBanner) {
                findViewById(R.id.massage_program_info_shrinkable_view).setVisibility(
                        isShrinkableBanner ? View.GONE
                                : View.VISIBLE);
            }

            @Override
            public void onPauseClicked() {
                togglePauseAction();
            }

            @Override
            public void onStopClicked() {
                findViewById(R.id.massage_program_info_toggle_btn).setEnabled(true);
            }
        });
        setTopPanelHomeBtnVisible(true);
        setTopPanelBackBtnVisible(true);

        mProgramIntroImageView = (ImageView) findViewById(R.id.massage_program_info_program_intro_img);
        mProgramIconImageView = (ImageView) findViewById(R.id.massage_program_info_program_icon);
        mVolumeBtn = (ImageView) findViewById(R.id.massage_program_info_volume_btn);
        TextView headerText = (TextView) findViewById(R.id.massage_program_info_title_text);
        TextView descText = (TextView) findViewById(R.id.massage_program_info_desc_text);
        initDetailWebView();

        mProgramToggleBtnImg = (ImageView) findViewById(R.id.massage_program_info_toggle_btn_img);
        mProgramToggleBtnText = (TextView) findViewById(R.id.massage_program_info_toggle_btn_text);
        mMusicPlayerToggleBtn = (ImageView) findViewById(R.id.massage_program_info_music_player_toggle_btn);
        mMusicPlayerLayout = findViewById(R.id.massage_program_info_music_player_layout);
        mMusicplayer = (Musicplayer) findViewById(R.id.massage_program_info_music_player);
        mBuyBtnImageView = (ImageView) findViewById(R.id.massage_program_info_buy_btn_img);
        mBuyBtnTextView = (TextView) findViewById(R.id.massage_program_info_buy_btn_text);
        mLuxeHeaderLayout = findViewById(R.id.message_program_info_header_luxe_layout);

        // animation
        mDownloadContentImageView = (ImageView) findViewById(R.id.massage_program_info_download_content_img);
        // onDestroy later frees whatever Bitmap each of these image views holds as its tag.
        loadBitmapToImageView(R.drawable.massage_program_info_download_content, mDownloadContentImageView);

        mIntroImageBg = (ImageView) findViewById(R.id.massage_program_info_intro_img_bg);
        loadBitmapToImageView(R.drawable.massage_program_info_intro_img_bg, mIntroImageBg);

        ImageView background = (ImageView) findViewById(R.id.massage_program_info_toggle_btn_bg);
        setImageGlowAnimation(true, background);

        // Resource arrays are indexed directly by mMassageProgramIndex, so every luxe array needs
        // an entry at that index, including indexes from 75 up.
        if (mMassageProgramIndex < 21
                || mMassageProgramIndex >= 75) { // luxe programs, default
            // Language 0 is the one that uses the English HTML template; it gets the dedicated
            // header layout, and other languages set the text header instead.
            if (AppSettings.getAppLanguage(this) == 0) {
                mLuxeHeaderLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.massage_program_info_header).setVisibility(View.GONE);
            } else {
                TextView header = (TextView) findViewById(R.id.massage_program_info_header);
                header.setText(R.string.massage_program_info_title_luxe);
            }
            // Built-in programs need no purchase, so only the start/stop toggle is shown.
            findViewById(R.id.massage_program_info_toggle_btn_container).setVisibility(View.VISIBLE);
            findViewById(R.id.massage_program_info_purchase_btn_layout).setVisibility(View.GONE);

            String[] titles = getResources().getStringArray(R.array.massage_program_name_luxe);
            String[] descs = getResources().getStringArray(R.array.massage_program_info_desc_luxe);
            String[] details = getResources().getStringArray(R.array.massage_program_info_detail_luxe);
            TypedArray images = getResources().obtainTypedArray(R.array.massage_program_intro_img_luxe);
            TypedArray icons = getResources().obtainTypedArray(R.array.massage_program_icon_large_luxe);

            loadBitmapToImageView(images.getResourceId(mMassageProgramIndex, 0), mProgramIntroImageView);
            loadBitmapToImageView(icons.getResourceId(mMassageProgramIndex, 0), mProgramIconImageView);
            headerText.setText(titles[mMassageProgramIndex]);
            descText.setText(descs[mMassageProgramIndex]);
            setDetailWebViewText(details[mMassageProgramIndex]);
            // TypedArrays must be recycled after their resource ids are read.
            images.recycle();
            icons.recycle();
        } else { // download luxe programs and luxe special program
            TextView header = (TextView) findViewById(R.id.massage_program_info_header);
            header.setText(R.string.download_program_list_title);

            String title = getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_CUR_LANG);
            // This case covers reopening the screen for a running downloadable program without a
            // title extra. The display then comes from the details startProgram stored in
            // uInfinityProgramConstants, rather than from the extras.
            boolean hasProgDownloadInProgress = getIsAnyProgramActive()
                    && (title == null || title.length() == 0)
                    && mMassageProgramIndex >= 21;
            if (hasProgDownloadInProgress) {
                title = uInfinityProgramConstants.getCurrentDownloadProgTitle(this);
            }
            String tempText = getString(R.string.massage_program_info_chi_massage_detect_text);
            // Moves the localized detect text onto its own line in the header, but only for titles
            // of at least 6 characters.
            if (title.contains(tempText) && title.length() >= 6) {
                title = title.replace(tempText, "\n" + tempText);
            }
            headerText.setText(title);


            TextView downloadText = (TextView) findViewById(R.id.massage_program_info_download_page_text);
            // The download page label always uses the title extra, even when the header uses the
            // stored title.
            downloadText.setText(getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_CUR_LANG));
            descText.setText(hasProgDownloadInProgress ? uInfinityProgramConstants.getCurrentDownloadProgShortDesc(this) : getIntent().getStringExtra(EXTRA_PROGRAM_SHORT_DESC_CUR_LANG));
            String detail = hasProgDownloadInProgress ? uInfinityProgramConstants.getCurrentDownloadProgdetailDesc(this) : getIntent().getStringExtra(EXTRA_PROGRAM_DETAIL_DESC_CUR_LANG);
            setDetailWebViewText(detail);

            // Thumbnails and icons are named by the id from the extras plus `.png` and are fetched
            // from the server when not yet cached.
            getAndSetBitmapWithFileName(hasProgDownloadInProgress ? uInfinityProgramConstants.getCurrentDownloadProgThumbFileName() : getIntent().getStringExtra(EXTRA_PROGRAM_THUMBNAIL_ID), ".png", mProgramIntroImageView);
            getAndSetBitmapWithFileName(hasProgDownloadInProgress ? uInfinityProgramConstants.getCurrentDownloadProgIconFileName() : getIntent().getStringExtra(EXTRA_PROGRAM_ICON_ID), ".png", mProgramIconImageView);
            ImageView downloadPageMiniIconImgView = (ImageView) findViewById(R.id.massage_program_info_download_page_icon);
            getAndSetBitmapWithFileName(hasProgDownloadInProgress ? uInfinityProgramConstants.getCurrentDownloadProgIconFileName() : getIntent().getStringExtra(EXTRA_PROGRAM_ICON_ID), ".png", downloadPageMiniIconImgView);

            // A running stored program counts as loaded. A loaded program shows the start toggle
            // instead of the purchase layout, and its locally cached `.dat` and `.bmp` are deleted
            // because they only serve the transfer to the chair.
            boolean isLoaded = hasProgDownloadInProgress ? true : getIntent().getBooleanExtra(EXTRA_IS_PROGRAM_LOADED, false);
            showPurchaseLayout(!isLoaded);
            if (isLoaded) { // loaded flag would be true when program has been downloading
                removeProgramFiles();
            }

            // Both files present means a previous web download finished, so the screen offers
            // sending to the chair. Otherwise it offers buying at the price extra, and a price of
            // 0 becomes a plain download button.
            if (!hasProgDownloadInProgress) {
                mProgramAndroidId = getIntent().getStringExtra(EXTRA_PROGRAM_ANDROID_ID);

                String binFilePath = generateFilePath(getIntent().getStringExtra(EXTRA_PROGRAM_BINARY_FILE), ".dat", getIntent().getIntExtra(EXTRA_PROGRAM_SLOT_NUM, 0));
                String bitmapFilePath = generateFilePath(getIntent().getStringExtra(EXTRA_PROGRAM_BITMAP_ID), ".bmp", getIntent().getIntExtra(EXTRA_PROGRAM_SLOT_NUM, 0));
                boolean isFileDownloaded = FileHelper.isFileExist(binFilePath) && FileHelper.isFileExist(bitmapFilePath);

                if (isFileDownloaded) {
                    showProgramAvailableDialog();
                    setupSendBtn();
                } else {
                    setupBuyBtn(getIntent().getDoubleExtra(EXTRA_PROGRAM_PRICE, 0));
                }
            }
        }
    }

    /**
     * Loads the language's HTML template from assets and replaces the placeholder with the detail
     * text. If anything in reading fails, the exception is caught and the WebView is given an
     * empty page.
     */
    private void setDetailWebViewText(String detail) {
        String filename = "";
        String stringBuffer = "";
        AssetManager assetManager = getAssets();

        int appLanguage = AppSettings.getAppLanguage(this);
        if (appLanguage == 0) {
            filename = "info_detail_tpl_en.html";
        } else if (appLanguage == 2) {
            filename = "info_detail_tpl_sc.html";
        } else if (appLanguage == 1) {
            filename = "info_detail_tpl_tc.html";
        }

        try {
            InputStream inputStream = assetManager.open(filename);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            StringBuilder buffer = new StringBuilder();
            // readLine drops line breaks, so the template lines are joined directly; this is
            // harmless for HTML.
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line);
            }
            bufferedReader.close();
            // Plain-text newlines become `<br>` so paragraph breaks survive HTML rendering, for
            // example "A\nB" shows as two lines.
            String displayText = detail.replace("\n", "<br>");
            stringBuffer = buffer.toString().replace(DETAIL_WEBVIEW_REPLACE_TEXT, displayText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The asset base URL lets the template refer to relative asset files such as stylesheets
        // or images.
        mProgramDetailWebView.loadDataWithBaseURL("file:///android_asset/", stringBuffer,
                "text/html", "UTF-8", null);
    }

    /**
     * Sets up the detail WebView as a local, vertically scrolling text panel.
     */
    private void initDetailWebView() {
        mProgramDetailWebView = (WebView) findViewById(R.id.massage_program_info_detail_webview);
        // Network loads are blocked, so the page can only use the template and the assets.
        mProgramDetailWebView.getSettings().setBlockNetworkImage(true);
        mProgramDetailWebView.getSettings().setBlockNetworkLoads(true);

        // The dimension resource is in pixels but setDefaultFontSize expects density-independent
        // units. For example, 48 px on a 480 dpi screen gives 48 / 3 = 16.
        int webViewDefaultFontSize = (int) convertPixelsToDp(getResources().getDimension(R.dimen
                .massage_program_info_program_detail_text));
        mProgramDetailWebView.getSettings().setDefaultFontSize(webViewDefaultFontSize);
        mProgramDetailWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        mProgramDetailWebView.setBackgroundColor(Color.TRANSPARENT);
        mProgramDetailWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // disable horizontal scrolling
        mProgramDetailWebView.setHorizontalScrollBarEnabled(false);
        mProgramDetailWebView.setHorizontalFadingEdgeEnabled(false);
        mProgramDetailWebView.setVerticalFadingEdgeEnabled(false);

        // disable long click
        mProgramDetailWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Pins the X coordinate of every move, up and cancel event to where the finger went down,
        // so horizontal drags never reach the WebView and only vertical scrolling happens.
        // Returning false lets the WebView still handle the adjusted event.
        mProgramDetailWebView.setOnTouchListener(new View.OnTouchListener() {
            private float downX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        event.setLocation(downX, event.getY());
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        event.setLocation(downX, event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        event.setLocation(downX, event.getY());
                        break;
                }
                return false;
            }
        });
    }

    // converts a pixel value to dp for the current screen density
    public float convertPixelsToDp(float px) {
        // The density scale is densityDpi / 160, so at 480 dpi the scale is 3 and 30 px gives 10
        // dp.
        float dp = px / (getResources().getDisplayMetrics().densityDpi / 160f);
        return dp;
    }

    /**
     * Re-syncs the toggle button, top panel and music info with the chair state each time the
     * screen returns to the front. It then honours a one-time request to jump to the control
     * panel.
     */
    @Override
    protected void onResume() {
        super.onResume();

        findViewById(R.id.massage_program_info_toggle_btn).setEnabled(true);
        // Registered here and unregistered in onPause, so the music player only gets broadcasts
        // while this screen is in front.
        registerReceiver(mMusicplayer.getBroadcastReceiver(), mMusicplayer.getIntentFilter());

        // When the special flag is set, program indexes are offset by 75 into this screen's index
        // space. For example, an ordinal mapping to 80 gives an activeProgramIndex of 5.
        int index = uInfinityProgramConstants.getIsLuxeSpecial() ? 75 : 0;


        int activeProgramIndex = getIsAnyProgramActive() ? uInfinityProgramConstants.getProgramIndexFromOrdinal(getActiveProgramOrdinal(), false) - index : -1;

        // Three cases. If this program is running, show stop and forward and block back. If
        // nothing is running, show start and restore back if forward was showing. If another
        // program is running, the buttons are left as they are.
        if (getIsAnyProgramActive()
                && activeProgramIndex == mMassageProgramIndex) {
            setUpStopBtn();
            setTopPanelBackBtnVisible(false);
            setTopPanelForwardBtnVisible(true);
            setTopPanelStopBtnVisible(false);
            mIsDisableBack = true;
        } else if (!getIsAnyProgramActive()) {
            setUpStartBtn();
            if (isForwardBtnVisible()) {
                setTopPanelBackBtnVisible(true);
                setTopPanelForwardBtnVisible(false);
                mIsDisableBack = false;
            }
        }

        // With a playlist, the player restarts at its first song and fetches its info; without
        // one, the display is cleared and polling for song info stops.
        if (Musicplayer.isPlaylistSet()) {
            Musicplayer.resetCurrentSongIndex();
            mMusicplayer.getCurrentSongInfo();
        } else {
            clearMusicInfo();
            mMusicplayer.stopGetSongInfo();
        }
        // The flag is cleared before opening the control panel, so returning to this screen does
        // not open it again.
        if (mIsJumpToControlPanel) {
            mIsJumpToControlPanel = false;
            openControlPanelActivity();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mMusicplayer.getBroadcastReceiver());
        mMusicplayer.stopGetSongInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the billing connection opened in onCreate, then frees the bitmaps held as view
        // tags.
        myBillingImpl.endConnection();
        Bitmap downloadBgBitmap = (Bitmap) mDownloadContentImageView.getTag();
        freeBitmap(downloadBgBitmap);
        Bitmap introBgBitmap = (Bitmap) mIntroImageBg.getTag();
        freeBitmap(introBgBitmap);
        Bitmap progIntroImgBitmap = (Bitmap) mProgramIntroImageView.getTag();
        freeBitmap(progIntroImgBitmap);
        Bitmap progIconImgBitmap = (Bitmap) mProgramIconImageView.getTag();
        freeBitmap(progIconImgBitmap);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys go to the music player and the mute icon is refreshed. super still runs, so
        // the system handles the key as well.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mMusicplayer.onKeyDown(keyCode, event);
            if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                setVolumeImg(true);
            } else {
                setVolumeImg(false);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks by view id; the toggle, buy and dialog cancel buttons carry the
        // stateful logic.
        if (v.getId() == R.id.top_panel_back_btn) {
            finish();
        } else if (v.getId() == R.id.top_panel_home_btn) {
            backToHomeScreen();
        } else if (v.getId() == R.id.massage_program_info_toggle_btn) {
            // Clicks are ignored while the motor lift is running.
            if (getIsMotorLiftRun()) {
                return;
            }

            // Same index mapping as in onResume, used to decide whether the toggle stops this
            // program or starts it.
            int index = uInfinityProgramConstants.getIsLuxeSpecial() ? 75 : 0;
            int activeProgramIndex = getIsAnyProgramActive() ? uInfinityProgramConstants.getProgramIndexFromOrdinal(getActiveProgramOrdinal(), false) - index : -1;
            if (getIsAnyProgramActive() &&
                    activeProgramIndex == mMassageProgramIndex) {

                // A paused program is first un-paused in the UI, so the pause background and
                // layout are cleared before stopping.
                if (getIsProgramPaused()) {
                    cancelPauseLayout();
                    togglePauseAction();
                }
                stopProgram();
            } else {
                // Disabled to prevent a double start; handleInfoStatusMsg re-enables it once a
                // program is active and the motor lift is idle.
                findViewById(R.id.massage_program_info_toggle_btn).setEnabled(false);
                cancelPauseLayout();
                uInfinityProgramConstants.setIsLuxeProgramInProgress(true);
                startProgram();
            }
        } else if (v.getId() == R.id.massage_program_info_music_player_toggle_btn
                || v.getId() == R.id.music_player_close_btn) {
            toggleMusicPlayer();
        } else if (v.getId() == R.id.top_panel_forward_btn) {
            openControlPanelActivity();
        } else if (v.getId() == R.id.massage_program_info_music_out_focus_overlay_1
                || v.getId() == R.id.massage_program_info_music_out_focus_overlay_2) {
            if (mMusicPlayerLayout.getVisibility() == View.VISIBLE) {
                toggleMusicPlayer();
            }
        } else if (v == mVolumeBtn) {
            toggleVolume();

        } else if (v.getId() == R.id.massage_program_info_cancel_btn) {
            finish();
        } else if (v.getId() == R.id.massage_program_info_buy_btn) {
            // Before the files are ready, a paid program not yet owned starts the billing flow,
            // while free or already owned programs go straight to the web download. Once the files
            // are ready, the button sends them to the chair.
            if (!mIsProgramReadySendToChair) {
                if (getIntent().getDoubleExtra(EXTRA_PROGRAM_PRICE, 0) > 0 && !isProductPurchased()) {
                    mGetProgramInAppBillingInfoTask = new GetProgramInAppBillingInfoTask();
                    mGetProgramInAppBillingInfoTask.execute();
                } else {
                    startDownloadProgramFromWeb(getIntent().getStringExtra(EXTRA_PROGRAM_BINARY_FILE), getIntent().getStringExtra(EXTRA_PROGRAM_BITMAP_ID));
                }
            } else {
                sendProgramToChair();
            }
        } else if (v.getId() == R.id.massage_program_info_dialog_cancel_btn) {
            // After a failed chair transfer, cancel also leaves the download screen and resets the
            // flag.
            hideDialog();

            if (!mIsDownloadToChairDialogDismissed) {
                mIsDownloadToChairDialogDismissed = true;
                showDownloadScreen(false);
            }
        }
    }

    /**
     * Adds this screen's UI reset to the base stop: start label, back shown, forward hidden, back
     * allowed.
     */
    @Override
    protected void stopProgram() {
        super.stopProgram();

        setUpStartBtn();
        setTopPanelBackBtnVisible(true);
        setTopPanelForwardBtnVisible(false);
        mIsDisableBack = false;
    }

    /**
     * Stops the manual massage timer service and rebuilds the playlist with autoplay. Downloadable
     * programs store their details so the screen can be rebuilt later. It then writes this
     * program's operation command and waits for the status handler to navigate.
     */
    private void startProgram() {
        stopService(new Intent(this, ManualMassageTimerService.class));
        if (!mIsMusicSetupTaskInProgress) {
            mPlayMusicAfterSetup = true;
            mSetUpOsimMusicPlayListTask = new SetUpOsimMusicPlayListTask();
            mSetUpOsimMusicPlayListTask.execute();
        }

        // only downloadable programs store their info as the current download program

        if (mMassageProgramIndex >= 21
                && getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_CUR_LANG) != null
                && getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_CUR_LANG).length() != 0) {
            // Copies all three language versions and the image ids, so a later instance can show
            // this program without intent extras.
            uInfinityProgramConstants.setCurrentDownloadProgIconFileName(getIntent().getStringExtra(EXTRA_PROGRAM_ICON_ID));
            uInfinityProgramConstants.setCurrentDownloadProgTitle(getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_ENG),
                    getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_TRAD_CHI),
                    getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_SIMP_CHI)
            );
            uInfinityProgramConstants.setCurrentDownloadProgDetailDesc(getIntent().getStringExtra(EXTRA_PROGRAM_DETAIL_DESC_ENG),
                    getIntent().getStringExtra(EXTRA_PROGRAM_DETAIL_DESC_TRAD_CHI),
                    getIntent().getStringExtra(EXTRA_PROGRAM_DETAIL_DESC_SIMP_CHI)
            );
            uInfinityProgramConstants.setCurrentDownloadProgShortDesc(
                    getIntent().getStringExtra(EXTRA_PROGRAM_SHORT_DESC_ENG),
                    getIntent().getStringExtra(EXTRA_PROGRAM_SHORT_DESC_TRAD_CHI),
                    getIntent().getStringExtra(EXTRA_PROGRAM_SHORT_DESC_SIMP_CHI)
            );
            uInfinityProgramConstants.setCurrentDownloadProgThumbFileName(
                    getIntent().getStringExtra(EXTRA_PROGRAM_THUMBNAIL_ID)
            );
        }

        // Must be set before the command goes out, so the first status report showing the program
        // active triggers navigation.
        mPendingViewChange = true;
        writeBtCommand(uInfinityProgramConstants.getOperationCommand(mMassageProgramIndex));
        setTopPanelProgramBannerVisible(false, 0, true, false);
        clearLastCommand();
    }

    private void setUpStopBtn() {
        mProgramToggleBtnImg.setImageResource(R.drawable.program_stop_btn);
        mProgramToggleBtnText.setText(R.string.massage_program_info_stop);
    }

    private void setUpStartBtn() {
        mProgramToggleBtnImg.setImageResource(R.drawable.program_start_btn);
        mProgramToggleBtnText.setText(R.string.massage_program_info_start);
    }

    /**
     * Paints the pause background while the chair is paused. When the active program is not this
     * screen's, the toggle is disabled while paused and enabled otherwise.
     */
    private void togglePauseAction() {
        int index = uInfinityProgramConstants.getProgramIndexFromOrdinal(getActiveProgramOrdinal());
        if (index != mMassageProgramIndex) {
            findViewById(R.id.massage_program_info_toggle_btn).setEnabled(!getIsProgramPaused());
        }
        findViewById(R.id.massage_program_info_toggle_btn_layout).setBackgroundColor(getIsProgramPaused() ? getResources().getColor(R.color.program_pause_bg) : Color.TRANSPARENT);
    }

    /**
     * Bluetooth callbacks from CommonActivity; only download finish and status messages have
     * behaviour on this screen.
     */
    private BtMessageHandleListener mBtMessageHandleListener = new BtMessageHandleListener() {
        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void handleDownloadFinishMsg() {
            AppLog.e("handleDownloadFinishMsg");
            // mIsDownloadFinished is true outside a sendProgramToChair transfer, so stray finish
            // messages are dropped.
            if (mIsDownloadFinished) {// already finished, don't need handle this
                return;
            }

            // The first finish message after the data transfer schedules the bitmap transfer 1000
            // ms later. The bitmap flag is set before the delay so a repeated message cannot
            // schedule it twice, and the next finish message, with both flags set, checks the
            // result.
            if (!mIsBitmapDownloadedToChair && mIsProgramDataDownloadedToChair) { // download  the bitmap

                final int slotNumber = getIntent().getIntExtra(EXTRA_PROGRAM_SLOT_NUM, 0);
                final String bitmapStr = getIntent().getStringExtra(EXTRA_PROGRAM_BITMAP_ID);
                mIsBitmapDownloadedToChair = true;
                new Handler().postDelayed(new Runnable() { // delay for downloading to chair

                    @Override
                    public void run() {
                        downloadBitmapToChair(slotNumber, bitmapStr);
                    }
                }, 1000);
            } else if (mIsProgramDataDownloadedToChair && mIsBitmapDownloadedToChair) { // the program data and bitmap are all downloaded, then check the result

                // Both parts have been sent, so the chair's program table can be checked.
                checkAndFinishDownload();
            }
        }

        @Override
        public void handleToastMsg(String msgString) {
        }

        @Override
        public void handleDeviceNameMsg(String deviceName) {
        }

        @Override
        public void handleDownloadProgressMsg(int progress) {
        }

        @Override
        public void handleInitMsg(uInfinityComProtocol mProtocol) {
        }

        // Runs on every status report: it resets the buttons when nothing runs and no transfer is
        // active, opens the next screen after a start, and keeps the toggle disabled while the
        // lift moves.
        @Override
        public void handleInfoStatusMsg(uInfinityComProtocol.uInfinityInfo info) {
            if (!getIsAnyProgramActive() && mIsDownloadFinished) { // no programs run, restore the initial states
                setUpStartBtn();
                setTopPanelBackBtnVisible(true);
                setTopPanelForwardBtnVisible(false);
                mIsDisableBack = false;
            }

            // open the next page once the started program is active
            if (mPendingViewChange && getIsAnyProgramActive()) {
                // While the chair reports a shoulder search, the detection screen opens and its
                // result can close this screen; otherwise the control panel opens and is asked to
                // send its initial commands.
                if (info.ShoulderSearchBusy()) { // go to shoulder detection
                    Intent intent = new Intent(MassageProgramInfoActivityLuxe.this, ShoulderPositionDetectActivityLuxe.class);
                    intent.putExtra("EXTRA_MASSAGE_PROGRAM_INDEX", mMassageProgramIndex);
                    startActivityForResult(intent, REQUEST_CODE_SHOULDER_DETECT);
                } else {
                    Intent intent = new Intent(MassageProgramInfoActivityLuxe.this, MassageProgramControlPanelActivityLuxe.class);
                    intent.putExtra("EXTRA_NEED_INIT_BT_COMMAND", true);
                    intent.putExtra("EXTRA_MASSAGE_PROGRAM_INDEX", mMassageProgramIndex);
                    startActivity(intent);
                }
                mPendingViewChange = false;
            }

            if (getIsAnyProgramActive()) {
                findViewById(R.id.massage_program_info_toggle_btn).setEnabled(!getIsMotorLiftRun());
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back is swallowed while dialogs, the download screen or a running program of this screen
        // block it.
        if (!mIsDisableBack) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the shoulder detection result, a purchase result delivered as JSON extras, a
        // music download result that rebuilds the playlist if needed, and an mp3 selection result
        // that is only logged.
        if (requestCode == REQUEST_CODE_SHOULDER_DETECT) {
            // A missing result intent counts as not going back.
            boolean isBack = data != null ? data.getBooleanExtra(RESULT_EXTRA_IS_BACK_TO_PROGRAM_LIST, false) : false;
            if (isBack) {
                finish();
            }
        } else if (requestCode == REQUEST_CODE_IN_APP_BILLING) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    // Download starts only when the product id matches this program and
                    // purchaseState is 0; JSON errors are logged and nothing else changes.
                    if (sku.equals(mProgramAndroidId) && jo.optInt("purchaseState", 0) == 0) {
                        mPurchaseToken = jo.getString("purchaseToken");
                        startDownloadProgramFromWeb(getIntent().getStringExtra(EXTRA_PROGRAM_BINARY_FILE), getIntent().getStringExtra(EXTRA_PROGRAM_BITMAP_ID));
                    } else {
                        AppLog.e("purchase not completed");
                    }

                } catch (JSONException e) {
                    AppLog.e("Failed to parse purchase data.");
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                AppLog.e("purchase cancelled");
            }
        } else if (requestCode == 1) {
            AppLog.e("download music result");
            // A new task instance is needed because an AsyncTask can only run once.
            if (!Musicplayer.isPlaylistSet() || !Musicplayer.isPlaying()) {
                if (!mIsMusicSetupTaskInProgress) {
                    mSetUpOsimMusicPlayListTask = new SetUpOsimMusicPlayListTask();
                    mSetUpOsimMusicPlayListTask.execute();
                }
            }
        } else if (requestCode == 2) {
            AppLog.e("select mp3 result");
        }
    }

    /**
     * Slides the music player in when hidden and out when shown.
     */
    private void toggleMusicPlayer() {
        boolean isSlideOut = mMusicPlayerLayout.getVisibility() != View.VISIBLE;
        isEnableMusicPlayerOverlay(isSlideOut);
        final Animation slideAnimation = AnimationUtils.loadAnimation(this, (isSlideOut) ? R.anim.music_player_slide_right
                : R.anim.music_player_slide_left);
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isSlideOut) {
                    mMusicPlayerLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        Animation toggleBtnSlideAnimation = AnimationUtils.loadAnimation(this, (isSlideOut) ? R.anim.music_player_toggle_slide_right
                : R.anim.music_player_toggle_slide_left);
        toggleBtnSlideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The toggle tab disappears while the player is open and reappears after the
                // player slides away.
                mMusicPlayerToggleBtn.setVisibility(isSlideOut ? View.INVISIBLE : View.VISIBLE);
            }
        });
        // The layout is made visible in both directions so the slide-out animation is seen; it is
        // hidden again only when the slide-out animation ends.
        mMusicPlayerLayout.setVisibility(View.VISIBLE);
        mMusicplayer.startAnimation(slideAnimation);
        mMusicPlayerToggleBtn.startAnimation(toggleBtnSlideAnimation);
    }

    /**
     * The overlays appear while the player is open; clicking either one closes the player via
     * onClick.
     */
    private void isEnableMusicPlayerOverlay(boolean isSlideOut) {
        int visibility = (isSlideOut) ? View.VISIBLE : View.INVISIBLE;
        findViewById(R.id.massage_program_info_music_out_focus_overlay_1).setVisibility(visibility);
        findViewById(R.id.massage_program_info_music_out_focus_overlay_2).setVisibility(visibility);
    }

    /**
     * Muting saves the current volume in sLastVolume before setting zero, and unmuting restores
     * that saved value.
     */
    private void toggleVolume() {
        if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, sLastVolume, 0);
            setVolumeImg(false);
        } else {
            sLastVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            setVolumeImg(true);
        }
    }

    private void setVolumeImg(boolean isMute) {
        mVolumeBtn.setImageResource((isMute) ? R.drawable.massage_program_info_volume_off
                : R.drawable.massage_program_info_volume_on);
    }

    /**
     * Images are cached in the external files dir as id plus extension. A cached file is decoded
     * at once; otherwise it is downloaded to that path and decoded on completion, and on error
     * only a log is written, so the view keeps its current image.
     */
    private Bitmap getAndSetBitmapWithFileName(final String guid, final String extStr, final ImageView imageViewWidget) {
        final String filePath = new StringBuilder(getExternalFilesDir(null) + File.separator).append(guid).append(extStr).toString();
        Bitmap bitmap = null;
        if (FileHelper.isFileExist(filePath)) {
            bitmap = BitmapHelper.decodeFromFile(getApplicationContext(), filePath);
            imageViewWidget.setImageBitmap(bitmap);
        } else {
            String url = "http://content.example/showuploadphoto.ashx?Guid=" + guid;
            mServerRequestHelper.getDownloadRequest(url, filePath, new OnServerResponseListener() {
                @Override
                public void onError() {
                    AppLog.e("onError");
                }

                @Override
                public void onComplete(Object object) {
                    Bitmap bitmap = BitmapHelper.decodeFromFile(getApplicationContext(), filePath);
                    imageViewWidget.setImageBitmap(bitmap);
                }

                @Override
                public void onProgress(int progress) {
                }
            });
        }
        return null;
    }

    /**
     * Downloads the program `.dat` to its hashed path and, only on success, chains to
     * downloadBitmap. Either failure shows the web failure dialog.
     */
    private void startDownloadProgramFromWeb(String programKey, String bitmapLink) {
        // Shows the spinner dialog with the "downloading from web" text, which also blocks back
        // and hides the top buttons.
        showWebDownloadDialog(false);
        final String programFilePath = generateFilePath(programKey, ".dat", getIntent().getIntExtra(EXTRA_PROGRAM_SLOT_NUM, 0));
        String url = "http://content.example/showuploadphoto.ashx?Guid=" + programKey;
        mServerRequestHelper.getDownloadRequest(url, programFilePath, new OnServerResponseListener() {
            @Override
            public void onError() {
                AppLog.e("onError");
                showWebFailedDialog();
            }

            @Override
            public void onComplete(Object object) {
                downloadBitmap(bitmapLink);
            }

            @Override
            public void onProgress(int progress) {
            }
        });
    }

    /**
     * Downloads the `.bmp` to its hashed path. On success it shows the completed text, and after
     * 2000 ms it closes the dialog and turns the buy button into the send button.
     */
    private void downloadBitmap(String bitmapLink) {
        String bitmapFilePath = generateFilePath(bitmapLink, ".bmp", getIntent().getIntExtra(EXTRA_PROGRAM_SLOT_NUM, 0));
        String url = "http://content.example/showuploadphoto.ashx?Guid=" + bitmapLink;
        mServerRequestHelper.getDownloadRequest(url, bitmapFilePath, new OnServerResponseListener() {
            @Override
            public void onError() {
                AppLog.e("onError");
                showWebFailedDialog();
            }

            @Override
            public void onComplete(Object object) {
                showWebDownloadDialog(true);
                new Handler().postDelayed(new Runnable() { // delay for downlaod dialog

                    @Override
                    public void run() {
                        hideDialog();
                        setupSendBtn();
                    }
                }, DIALOG_DISMISS_TIME);


                // Consumed on a worker thread once both files are saved; a consumed purchase is no
                // longer returned by queryPurchases, so isProductPurchased stops finding it.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            myBillingImpl.consumePurchase(mPurchaseToken);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                thread.start();
            }

            @Override
            public void onProgress(int progress) {
            }
        });
    }

    /**
     * Builds internal-storage paths as md5(name + salt) + "_" + slot + extension, for example
     * `<hash>_25.dat` for slot 25. The same inputs always give the same path, so the checks,
     * downloads, transfers and removals all refer to one file.
     */
    private String generateFilePath(String fileName, String extension, int slotNum) {
        String slotNumString = String.valueOf(slotNum);
        String hashValue = FileHelper.md5(fileName + AppSettings.getHashSalt(this));
        return new StringBuilder(this.getFilesDir() + File.separator).append(hashValue).append("_").append(slotNumString).append(extension).toString();
    }

    /**
     * Shows the spinner variant of the dialog with no cancel button, so the user waits for the
     * download to end or fail.
     */
    private void showWebDownloadDialog(boolean isDownloadFinished) {
        mIsDisableBack = true;
        findViewById(R.id.massage_program_info_dialog_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.massage_program_info_dialog_download_notice_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.massage_program_info_dialog_message_layout).setVisibility(View.GONE);
        findViewById(R.id.massage_program_info_dialog_cancel_btn).setVisibility(View.GONE);

        setTopPanelBackBtnVisible(false);
        setTopPanelHomeBtnVisible(false);

        ImageView progressImgView = (ImageView) findViewById(R.id.massage_program_info_dialog_progress_img);
        final Animation progressAnimation = AnimationUtils.loadAnimation(this, R.anim.progress_rotate);
        progressImgView.startAnimation(progressAnimation);

        // The "download from web" text is formatted with the program title, and the finished text
        // has no arguments.
        String text = (isDownloadFinished) ? getString(R.string.massage_program_info_download_completed) : String.format(getString(R.string.massage_program_info_download_from_web), getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_CUR_LANG));
        TextView textWidget = (TextView) findViewById(R.id.massage_program_info_dialog_text);
        textWidget.setText(text);
    }

    private void showMusicPlaylistDialog() {
        setupMessageDialog();
        TextView messageText = (TextView) findViewById(R.id.massage_program_info_dialog_program_message_text);
        messageText.setText(getString(R.string.massage_program_info_select_music_playlist));
    }

    /**
     * The title is passed twice so the format string can use it in two places.
     */
    private void showProgramAvailableDialog() {
        setupMessageDialog();

        String msgBase = getString(R.string.massage_program_info_program_available);
        String text = String.format(msgBase, getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_CUR_LANG), getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_CUR_LANG));
        TextView messageTextView = (TextView) findViewById(R.id.massage_program_info_dialog_program_message_text);
        messageTextView.setText(text);
    }

    private void showSendToChairSuccessDialog() {
        setupMessageDialog();

        String msgBase = getString(R.string.massage_program_info_send_to_chair_success);
        String text = String.format(msgBase, getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_CUR_LANG), getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_CUR_LANG));
        TextView messageTextView = (TextView) findViewById(R.id.massage_program_info_dialog_program_message_text);
        messageTextView.setText(text);
    }

    /**
     * The connecting message hides the cancel button that setupMessageDialog just showed, so the
     * user cannot dismiss it while the billing query runs.
     */
    private void showConnectGooglePlayDialog() {
        setupMessageDialog();
        findViewById(R.id.massage_program_info_dialog_cancel_btn).setVisibility(View.GONE);

        String msgBase = getString(R.string.inapp_connecting_google_play);
        String text = msgBase;
        TextView messageTextView = (TextView) findViewById(R.id.massage_program_info_dialog_program_message_text);
        messageTextView.setText(text);
    }

    private void showGooglePlayFailedDialog() {
        setupMessageDialog();

        String msgBase = getString(R.string.inapp_connect_failed);
        String text = msgBase;
        TextView messageTextView = (TextView) findViewById(R.id.massage_program_info_dialog_program_message_text);
        messageTextView.setText(text);
    }

    private void showSendToChairFailedDialog() {
        setupMessageDialog();

        String msgBase = getString(R.string.massage_program_info_send_to_chair_failed);
        String text = String.format(msgBase, getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_CUR_LANG));
        TextView messageTextView = (TextView) findViewById(R.id.massage_program_info_dialog_program_message_text);
        messageTextView.setText(text);
    }

    private void showWebFailedDialog() {
        setupMessageDialog();

        String msgBase = getString(R.string.massage_program_info_download_web_fail);
        String text = String.format(msgBase, getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_CUR_LANG));
        TextView messageTextView = (TextView) findViewById(R.id.massage_program_info_dialog_program_message_text);
        messageTextView.setText(text);
    }

    private void showDownloadingDialog() {
        setupMessageDialog();
        String text = getString(R.string.massage_program_info_downloading_notice);
        TextView messageTextView = (TextView) findViewById(R.id.massage_program_info_dialog_program_message_text);
        messageTextView.setText(text);
    }

    /**
     * Shared base for every message dialog: it blocks back, hides the top buttons, shows the
     * message layout and shows cancel. Callers set the text afterwards.
     */
    private void setupMessageDialog() {
        mIsDisableBack = true;
        findViewById(R.id.massage_program_info_dialog_layout).setVisibility(View.VISIBLE);
        setTopPanelBackBtnVisible(false);
        setTopPanelHomeBtnVisible(false);

        findViewById(R.id.massage_program_info_dialog_download_notice_layout).setVisibility(View.GONE);
        findViewById(R.id.massage_program_info_dialog_message_layout).setVisibility(View.VISIBLE);

        findViewById(R.id.massage_program_info_dialog_cancel_btn).setVisibility(View.VISIBLE);
    }

    /**
     * Closes the dialog and stops the spinner. Back and the top buttons come back only if no chair
     * transfer is running; otherwise back stays blocked.
     */
    private void hideDialog() {
        mIsDisableBack = false;
        findViewById(R.id.massage_program_info_dialog_layout).setVisibility(View.GONE);
        if (mIsDownloadFinished) {
            setTopPanelBackBtnVisible(true);
            setTopPanelHomeBtnVisible(true);
        } else {
            mIsDisableBack = true;
        }
        ImageView progressImgView = (ImageView) findViewById(R.id.massage_program_info_dialog_progress_img);
        progressImgView.setAnimation(null);
    }

    /**
     * Resets the button to the buy state. A positive price is formatted as a float, for example
     * 1.99, into the buy text; zero shows the download text.
     */
    private void setupBuyBtn(double price) {
        mIsProgramReadySendToChair = false;
        mBuyBtnImageView.setImageResource(R.drawable.massage_program_info_buy_btn);
        if (price > 0) {
            String priceString = String.format(getString(R.string.massage_program_info_buy), (float) price);
            mBuyBtnTextView.setText(priceString);
        } else {
            mBuyBtnTextView.setText(R.string.massage_program_info_download);
        }
    }

    /**
     * Switches the button so the next click sends the stored files to the chair.
     */
    private void setupSendBtn() {
        mIsProgramReadySendToChair = true;
        mBuyBtnImageView.setImageResource(R.drawable.massage_program_info_send_btn);
        mBuyBtnTextView.setText(R.string.massage_program_info_send_to_chair);
    }

    /**
     * Starts the chair transfer: it schedules the downloading notice after 5000 ms, keeps
     * Bluetooth handling alive across pause, stops music and any program, shows the download
     * screen, and sends the program data first.
     */
    private void sendProgramToChair() {
        mHandler.postDelayed(mDownloadingDialogRunnable, DOWNLOAD_DIALOG_DELAY);
        setIsRemoveBtHandlerOnPause(false);
        mIsDownloadFinished = false;
        Musicplayer.pause();
        stopProgram();
        mIsDisableBack = true;
        showDownloadScreen(true);

        int slotNumber = getIntent().getIntExtra(EXTRA_PROGRAM_SLOT_NUM, 0);
        String binaryFile = getIntent().getStringExtra(EXTRA_PROGRAM_BINARY_FILE);
        AppLog.e("download to slotNumber " + slotNumber);
        // Cleared so handleDownloadFinishMsg schedules the bitmap after the data finishes.
        mIsBitmapDownloadedToChair = false;
        downloadProgramDataToChair(slotNumber, binaryFile);

    }

    /**
     * Sends the bitmap file for the slot through the uInfinity service, using the same hashed path
     * that downloadBitmap wrote.
     */
    private void downloadBitmapToChair(int slotNumber, String bitmapStr) {
        AppLog.e("downlaod bitmap to chair: " + slotNumber);
        mIsBitmapDownloadedToChair = true;
        getUInfinityService().download(slotNumber, new File(generateFilePath(bitmapStr, ".bmp", slotNumber)));
    }

    /**
     * Sends the program data file for the slot and sets the flag that lets the next finish message
     * move on to the bitmap.
     */
    private void downloadProgramDataToChair(int slotNumber, String binaryFile) {
        AppLog.e("download program data to chair: " + slotNumber);
        mIsProgramDataDownloadedToChair = true;
        getUInfinityService().download(slotNumber, new File(generateFilePath(binaryFile, ".dat", slotNumber)));
    }

    /**
     * Ends the transfer state, cancels the pending notice and reads the slot's entry in the
     * chair's program table. The table index is slot minus 21, so slot 21 reads entry 0.
     */
    private void checkAndFinishDownload() {
        mHandler.removeCallbacks(mDownloadingDialogRunnable);
        setIsRemoveBtHandlerOnPause(true);
        mIsDownloadFinished = true;
        mIsDisableBack = false;

        uInfinityComProtocol.ProgInfo progInfo = getUInfinityService().getProgramInfoTable()[getIntent().getIntExtra(EXTRA_PROGRAM_SLOT_NUM, 0) - 21];

        // Success needs both the program and its UI image to be reported as loaded.
        final boolean isDownloadSuccess = progInfo.isLoaded() && progInfo.isUILoaded();

        if (isDownloadSuccess) {
            // On success the local files are no longer needed, and the screen switches to the
            // start toggle.
            removeProgramFiles();
            showSendToChairSuccessDialog();


            showPurchaseLayout(false);
            showDownloadScreen(false);
        } else {
            // On failure the slot is deleted on the chair, and cancelling the failure dialog also
            // leaves the download screen.
            mIsDownloadToChairDialogDismissed = false;
            int slotNum = getIntent().getIntExtra(EXTRA_PROGRAM_SLOT_NUM, 0);
            AppLog.e("delete from slot: " + slotNum);
            getUInfinityService().delete(slotNum);

            showSendToChairFailedDialog();
        }
    }

    /**
     * Swaps the main content for the download page and runs or stops the indicator's frame
     * animation; the indicator background must be an AnimationDrawable.
     */
    private void showDownloadScreen(boolean isDownloadScreenShown) {
        setTopPanelBackBtnVisible(!isDownloadScreenShown);
        setTopPanelHomeBtnVisible(!isDownloadScreenShown);
        findViewById(R.id.massage_program_info_main_content_layout).setVisibility(
                isDownloadScreenShown ? View.GONE : View.VISIBLE);
        findViewById(R.id.massage_program_info_download_page_layout).setVisibility(
                isDownloadScreenShown ? View.VISIBLE : View.GONE);
        ImageView progressAnimation = (ImageView) findViewById(R.id.massage_program_info_download_indicator);
        AnimationDrawable progressAnimationBg = (AnimationDrawable) progressAnimation.getBackground();
        if (isDownloadScreenShown) {
            progressAnimationBg.start();
        } else {
            progressAnimationBg.stop();
        }
    }

    /**
     * Deletes both cached files for this program's slot, using the same paths the downloads wrote.
     */
    private void removeProgramFiles() {
        String binFilePath = generateFilePath(getIntent().getStringExtra(EXTRA_PROGRAM_BINARY_FILE), ".dat", getIntent().getIntExtra(EXTRA_PROGRAM_SLOT_NUM, 0));
        String bitmapFilePath = generateFilePath(getIntent().getStringExtra(EXTRA_PROGRAM_BITMAP_ID), ".bmp", getIntent().getIntExtra(EXTRA_PROGRAM_SLOT_NUM, 0));
        FileHelper.removeFile(binFilePath);
        FileHelper.removeFile(bitmapFilePath);
    }

    /**
     * The start/stop toggle and the purchase buttons are mutually exclusive.
     */
    private void showPurchaseLayout(boolean isShowPurchase) {
        findViewById(R.id.massage_program_info_toggle_btn_container).setVisibility(isShowPurchase ? View.GONE : View.VISIBLE);
        findViewById(R.id.massage_program_info_purchase_btn_layout).setVisibility(isShowPurchase ? View.VISIBLE : View.GONE);
    }

    /**
     * Posted by sendProgramToChair and removed by checkAndFinishDownload, so the notice appears
     * only if the transfer takes longer than 5000 ms.
     */
    private Runnable mDownloadingDialogRunnable = new Runnable() {

        @Override
        public void run() {
            showDownloadingDialog();
        }
    };

    /**
     * Checks the billing client's in-app purchases for this program's product id in the PURCHASED
     * state, keeping its token. Any exception, such as a client not yet connected, yields false.
     */
    private boolean isProductPurchased() {
        boolean isPurchased = false;
        String sku;

        try {
            final Purchase.PurchasesResult purchasesResult = myBillingImpl.queryPurchases(BillingClient.SkuType.INAPP);

            // The loop does not stop at a match, so with several matches the last token wins.
            for (int i = 0; i < purchasesResult.getPurchasesList().size(); i++) {
                sku = purchasesResult.getPurchasesList().get(i).getSku();

                if (mProgramAndroidId.equals(sku)
                        && purchasesResult.getPurchasesList().get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    mPurchaseToken = purchasesResult.getPurchasesList().get(i).getPurchaseToken();
                    Log.e("oppa", "purchase token found");
                    isPurchased = true;
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        AppLog.e("is purchased: " + isPurchased);
        return isPurchased;
    }


    /**
     * Thin wrapper around BillingClient that also receives purchase updates and consume responses.
     * Connection callbacks only log, so callers never wait for setup.
     */
    public class MyBillingImpl implements PurchasesUpdatedListener, ConsumeResponseListener {
        private BillingClient billingClient;


        public void initialize(final Context context) {
            // enablePendingPurchases is required by this billing library version before build.
            billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
            billingClient.startConnection(new BillingClientStateListener() {
                                              @Override
                                              public void onBillingSetupFinished(BillingResult billingResult) {
                                                  Log.d("Oppa", "onBillingSetUpFinished");
                                              }

                                              @Override
                                              public void onBillingServiceDisconnected() {

                                                  Log.d("Oppa", "onBillingServiceDisconnected");
                                              }
                                          }
            );
        }

        public void endConnection() {
            billingClient.endConnection();
        }

        /**
         * On an OK result, the first purchased item matching this program's product id stores its
         * token and starts the web download; other result codes are only logged.
         */
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                try {
                    Log.d("oppa", "billing result ok");
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                && purchase.getSku().equals(mProgramAndroidId)) {
                            mPurchaseToken = purchase.getPurchaseToken();

                            // download the purchased program
                            startDownloadProgramFromWeb(getIntent().getStringExtra(EXTRA_PROGRAM_BINARY_FILE), getIntent().getStringExtra(EXTRA_PROGRAM_BITMAP_ID));
                            break;
                        }
                    }
                } catch (Exception e) {
                    AppLog.e("Failed to parse purchase data.");
                    e.printStackTrace();
                }

            } else {
                Log.e("oppa", "purchase cancelled with billingResult code: " + billingResult.getResponseCode());
            }
        }

        /**
         * Consumption is asynchronous, and its result reaches onConsumeResponse, which only logs
         * the code.
         */
        public void consumePurchase(String purchaseToken) {

            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();


            billingClient.consumeAsync(consumeParams, this);
        }

        @Override
        public void onConsumeResponse(BillingResult billingResult, String outToken) {

            Log.d("oppa", "onConsumeResponse Code: " + billingResult.getResponseCode());
        }


        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            billingClient.querySkuDetailsAsync(params, listener);
        }

        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams billingFlowParams) {
            return billingClient.launchBillingFlow(activity, billingFlowParams);
        }

        /**
         * Returns the client's cached purchases synchronously; isProductPurchased relies on this
         * running on the calling thread.
         */
        public Purchase.PurchasesResult queryPurchases(@BillingClient.SkuType String skuType) {
            return billingClient.queryPurchases(skuType);
        }

    }


    /**
     * Resets the player display to the no-music title with zeroed position, counts and times.
     */
    private void clearMusicInfo() {
        mMusicplayer.setCurrentSongTitle(getString(R.string.music_player_no_music));
        mMusicplayer.setCurrentSongPosition(0);
        mMusicplayer.setSongNumber(0, 0);
        mMusicplayer.setSongRemainTime(0);
        mMusicplayer.setSongTotalTime(0);
    }

    /**
     * Shows the connecting dialog, then asks for the program's details. doInBackground only starts
     * the asynchronous query, so onPostExecute runs before the answer arrives.
     */
    private class GetProgramInAppBillingInfoTask extends AsyncTask<Void, Void, Void> {
        private boolean mmIsSuccess;
        private List<SkuDetails> skuDetails;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showConnectGooglePlayDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ArrayList<String> ids = new ArrayList<String>();
            final String productId = getIntent().getStringExtra(EXTRA_PROGRAM_ANDROID_ID);
            AppLog.d("get product info: " + productId);
            ids.add(productId);

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(ids).setType(BillingClient.SkuType.INAPP);

            myBillingImpl.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(final BillingResult billingResult, final List<SkuDetails> mSkuDetailsList) {
                            // Code 0 is the billing OK code. The callback may arrive off the main
                            // thread, so the UI work is posted with runOnUiThread.
                            if (billingResult.getResponseCode() == 0) {

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        hideDialog();
                                        mmIsSuccess = true;
                                        skuDetails = mSkuDetailsList;


                                        // Launches the purchase with the first returned details;
                                        // the outcome arrives in onPurchasesUpdated.
                                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails(mSkuDetailsList.get(0))
                                                .build();
                                        Log.d("oppa", "onSkuDetailResponse code success: " + mSkuDetailsList.get(0).getSku() + "product id;" + productId);
                                        myBillingImpl.launchBillingFlow(MassageProgramInfoActivityLuxe.this, flowParams);
                                        Log.d("oppa", "onSkuDetailResponse code success: " + billingResult.getResponseCode());
                                    }
                                });
                            } else {
                                // Any non-OK code replaces the connecting dialog with the failure
                                // dialog.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Log.d("oppa", "onSkuDetailResponse code error: " + billingResult.getResponseCode());
                                        mmIsSuccess = false;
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
     * Rebuilds the music playlist. onPreExecute stops and clears playback on the main thread,
     * doInBackground picks and loads the playlist, and onPostExecute refreshes the player or asks
     * the user to choose music.
     */
    private class SetUpOsimMusicPlayListTask extends AsyncTask<Void, Void, Void> {
        private boolean mmIsObbExists;
        private boolean mmIsDefaultMusicExists;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the background work and cleared in onPostExecute, which is the window in
            // which startProgram and onActivityResult skip starting another run.
            mIsMusicSetupTaskInProgress = true;
            Musicplayer.stop();
            mMusicplayer.stopGetSongInfo();
            Musicplayer.clearPlayList();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mIsMusicSetupTaskInProgress = false;
            // A playlist was loaded, so the player restarts at its first song and refreshes its
            // info. Autoplay waits 1500 ms and clears its request before playing.
            if (mmIsObbExists || mmIsDefaultMusicExists) {
                Musicplayer.resetCurrentSongIndex();
                mMusicplayer.getCurrentSongInfo();
                if (mPlayMusicAfterSetup) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPlayMusicAfterSetup = false;
                            Musicplayer.play(0);
                        }
                    }, MUSIC_PLAY_DELAY);
                }
            } else {
                // No music is available, so the player shows the selection state with an empty
                // download list. The choose-music dialog appears only when nothing runs and no
                // autoplay was requested.
                mMusicplayer.setIsOsimMusicBtnSelected(true);
                Musicplayer.setDownloadPlayList(null);
                clearMusicInfo();
                if (!getIsAnyProgramActive() && !mPlayMusicAfterSetup) {// wait user to select download music
                    showMusicPlaylistDialog();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Downloadable indexes use slot 4, and every index is clamped to 3. For example index
            // 1 gives id 1, index 2 gives id 0, and index 3 or 25 gives id 2.
            int musicPlaylistIndex = Math.min((mMassageProgramIndex >= 21) ? 4 : mMassageProgramIndex, OSIM_DEFAULT_MUSIC_IDX.length - 1);
            int musicPlaylistResId = OSIM_DEFAULT_MUSIC_IDX[musicPlaylistIndex];
            mmIsObbExists = FileHelper.isFileExist(FileHelper.getObbFilePath(MassageProgramInfoActivityLuxe.this));
            // Each identifier is paired with one playlist id (0, 1 or 2), so only the check
            // matching musicPlaylistResId can make this true.
            mmIsDefaultMusicExists =
                    (MusicHelper.isMusicDownloaded(MassageProgramInfoActivityLuxe.this, "ca208f17-bc07-4907-9bd8-bb307a30bc0c") &&
                            musicPlaylistResId == 0)
                            || (MusicHelper.isMusicDownloaded(MassageProgramInfoActivityLuxe.this,
                            "05b7c82a-1a6d-4ec8-84e8-4e4b46f3681e") &&
                            musicPlaylistResId == 1)
                            || (MusicHelper.isMusicDownloaded(MassageProgramInfoActivityLuxe.this,
                            "4bf22dfa-9ad3-4308-a111-2d1c6d818620") &&
                            musicPlaylistResId == 2);

            // The start playlist id is set whether or not music exists; the list itself is loaded
            // only when the obb file or the matching default music exists.
            Musicplayer.setStartOsimDefaultMusic(musicPlaylistResId);
            if (mmIsObbExists || mmIsDefaultMusicExists) {
                Musicplayer.setOsimMusicList(getApplicationContext(), musicPlaylistResId);
            } else {
                Musicplayer.clearPlayList();
            }
            return null;
        }
    }
}
