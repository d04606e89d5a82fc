/*
 * Shows one massage program's details and lets the user start or stop it on the chair. For
 * downloadable programs it also handles buying, downloading and installing the program. Built-in
 * programs fill the screen from resource arrays, while downloadable ones use intent extras or the
 * stored current-download metadata. The buy button runs a chain of steps: an optional billing
 * purchase, a web download of a .dat file and then a .bmp file, and a two-step transfer of both
 * files to a chair slot driven by download-finish messages. A set of boolean fields shared by the
 * click handler, the status listener and the dialog helpers records which step is running and
 * whether back navigation is allowed. A background task builds the music playlist for the program
 * and can start playback once a program is started.
 */
package com.quaritec.uInfinity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
 * Clicks from this screen's views arrive in onClick, which dispatches on the view id. Chair status
 * and transfer-finish messages arrive through mBtMessageHandleListener.
 */
public class MassageProgramInfoActivity extends CommonActivity implements View.OnClickListener {
    /**
     * Result extra checked when shoulder detection returns; when true, this screen finishes too.
     */
    public static final String RESULT_EXTRA_IS_BACK_TO_PROGRAM_LIST = "RESULT_EXTRA_IS_BACK_TO_PROGRAM_LIST";
    /**
     * When true for a downloadable program, the purchase layout is hidden and any local program
     * files for the slot are deleted.
     */
    public static final String EXTRA_IS_PROGRAM_LOADED = "EXTRA_IS_PROGRAM_LOADED";
    /**
     * Read once in onCreate and acted on once in the first onResume, which opens the control
     * panel.
     */
    public static final String EXTRA_IS_JUMP_TO_CONTROL_PANEL = "EXTRA_IS_JUMP_TO_CONTROL_PANEL";

    /**
     * Server GUID of the program's bitmap; it is used as the download id and hashed by
     * generateFilePath into the local .bmp name.
     */
    public static final String EXTRA_PROGRAM_BITMAP_ID = "EXTRA_PROGRAM_BITMAP_ID";
    public static final String EXTRA_PROGRAM_THUMBNAIL_ID = "EXTRA_PROGRAM_THUMBNAIL_ID";
    /**
     * Server GUID of the program data; it is downloaded and hashed into the local .dat name, and
     * is also the file sent to the chair first.
     */
    public static final String EXTRA_PROGRAM_BINARY_FILE = "EXTRA_PROGRAM_BINARY_FILE";
    public static final String EXTRA_PROGRAM_ICON_ID = "EXTRA_PROGRAM_ICON_ID";
    /**
     * Per-language titles, short descriptions and details; startProgram copies them into
     * uInfinityProgramConstants so the screen can be rebuilt later without extras.
     */
    public static final String EXTRA_PROGRAM_TITLE_ENG = "EXTRA_PROGRAM_TITLE_ENG";
    public static final String EXTRA_PROGRAM_TITLE_SIMP_CHI = "EXTRA_PROGRAM_TITLE_SIMP_CHI";
    public static final String EXTRA_PROGRAM_TITLE_TRAD_CHI = "EXTRA_PROGRAM_TITLE_TRAD_CHI";
    public static final String EXTRA_PROGRAM_SHORT_DESC_ENG = "EXTRA_PROGRAM_SHORT_DESC_ENG";
    public static final String EXTRA_PROGRAM_SHORT_DESC_SIMP_CHI = "EXTRA_PROGRAM_SHORT_DESC_SIMP_CHI";
    public static final String EXTRA_PROGRAM_SHORT_DESC_TRAD_CHI = "EXTRA_PROGRAM_SHORT_DESC_TRAD_CHI";
    public static final String EXTRA_PROGRAM_DETAIL_DESC_ENG = "EXTRA_PROGRAM_DETAIL_DESC_ENG";
    public static final String EXTRA_PROGRAM_DETAIL_DESC_SIMP_CHI = "EXTRA_PROGRAM_DETAIL_DESC_SIMP_CHI";
    public static final String EXTRA_PROGRAM_DETAIL_DESC_TRAD_CHI = "EXTRA_PROGRAM_DETAIL_DESC_TRAD_CHI";
    /**
     * Read as a double; a value above zero means a billing purchase is needed before downloading,
     * while zero or less shows a plain download label.
     */
    public static final String EXTRA_PROGRAM_PRICE = "EXTRA_PROGRAM_PRICE";
    /**
     * Chair slot for the program; checkAndFinishDownload indexes the program info table with slot
     * minus 21, so slot 23 reads entry 2.
     */
    public static final String EXTRA_PROGRAM_SLOT_NUM = "EXTRA_PROGRAM_SLOT_NUM";


    /**
     * Texts already in the display language; they are shown on screen and inserted into the dialog
     * messages.
     */
    public static final String EXTRA_PROGRAM_TITLE_CUR_LANG = "EXTRA_PROGRAM_TITLE_CUR_LANG";
    public static final String EXTRA_PROGRAM_SHORT_DESC_CUR_LANG = "EXTRA_PROGRAM_SHORT_DESC_CUR_LANG";
    public static final String EXTRA_PROGRAM_DETAIL_DESC_CUR_LANG = "EXTRA_PROGRAM_DETAIL_DESC_CUR_LANG";

    /**
     * Used as the in-app product id, both for the SKU detail query and for matching owned
     * purchases in isProductPurchased.
     */
    public static final String EXTRA_PROGRAM_ANDROID_ID = "EXTRA_PROGRAM_ANDROID_ID";

    /**
     * Milliseconds the playlist task waits after setup before starting the first song when
     * playback was requested.
     */
    private static final int MUSIC_PLAY_DELAY = 1500;
    /**
     * If a chair transfer is still running after 5000 ms, mDownloadingDialogRunnable shows the
     * downloading notice; checkAndFinishDownload cancels it.
     */
    private static final int DOWNLOAD_DIALOG_DELAY = 5000;
    /**
     * Gap in milliseconds between the chair finishing the program data and the start of the bitmap
     * transfer.
     */
    private static final int CHAIR_DOWNLOAD_DELAY = 1000;
    /**
     * Placeholder in the HTML detail template that setDetailWebViewText replaces with the
     * program's detail text.
     */
    private static final String DETAIL_WEBVIEW_REPLACE_TEXT = "_detail_info_content_text_";
    /**
     * How long the download-completed dialog stays before the program is sent to the chair.
     */
    private static final int DIALOG_DISMISS_TIME = 2000;
    /**
     * Static, so it keeps the index of the most recently created instance beyond this activity's
     * lifetime.
     */
    public static int sCurrentDisplayIndex;
    private static final int REQUEST_CODE_SHOULDER_DETECT = 0;
    /**
     * Request code whose result intent is parsed as JSON purchase data in onActivityResult.
     */
    private static final int REQUEST_CODE_IN_APP_BILLING = 1001;


    /**
     * Program index from the intent; below 21 or from 75 up it selects entries in the built-in
     * resource arrays, and 21 to 74 is treated as a downloadable program.
     */
    private int mMassageProgramIndex;
    private ImageView mProgramIconImageView, mProgramIntroImageView, mVolumeBtn;
    private WebView mProgramDetailWebView;
    private ImageView mProgramToggleBtnImg;
    private TextView mProgramToggleBtnText;

    private ServerRequestHelper mServerRequestHelper;
    private View mMusicPlayerLayout;
    private Musicplayer mMusicplayer;
    private ImageView mMusicPlayerToggleBtn;
    private ImageView mBuyBtnImageView;
    private TextView mBuyBtnTextView;
    private boolean mIsJumpToControlPanel;
    /**
     * Created when the activity is constructed and bound to that thread's looper; it runs the
     * delayed notice dialog and the delayed music start.
     */
    private Handler mHandler = new Handler();
    private ImageView mDownloadContentImageView;
    private ImageView mIntroImageBg;
    /**
     * An AsyncTask can run only once, so startProgram and onActivityResult build a fresh instance
     * each time they rerun the setup.
     */
    private SetUpOsimMusicPlayListTask mSetUpOsimMusicPlayListTask;
    private AudioManager mAudioManager;
    /**
     * Set in the task's onPreExecute and cleared in onPostExecute; it stops startProgram and the
     * music-download result from starting a second setup while one runs.
     */
    private boolean mIsMusicSetupTaskInProgress;
    /**
     * Set by startProgram so the finished setup starts playback; the delayed runnable clears it
     * just before playing.
     */
    private boolean mPlayMusicAfterSetup;
    /**
     * Set by startProgram; the first status message that reports an active program opens the next
     * screen and clears it, so navigation happens once per start.
     */
    private boolean mPendingViewChange;
    private String mProgramAndroidId;
    /**
     * True once both program files are stored locally, which turns the buy button into a
     * send-to-chair button.
     */
    private boolean mIsProgramReadySendToChair;
    /**
     * While true, onBackPressed does nothing; dialogs and the chair transfer set it, and
     * hideDialog keeps it set while a transfer is unfinished.
     */
    private boolean mIsDisableBack;
    /**
     * Starts true and is false only between sendProgramToChair and checkAndFinishDownload. While
     * false, status messages leave the button state alone and finish messages are acted on.
     */
    private boolean mIsDownloadFinished = true;
    /**
     * Transfer-step flags. The data flag is set when the .dat upload starts, and the bitmap flag
     * is reset by sendProgramToChair and set when the .bmp upload is scheduled.
     */
    private boolean mIsProgramDataDownloadedToChair;
    private boolean mIsBitmapDownloadedToChair;
    /**
     * False only after a failed chair transfer, so the dialog's cancel button also closes the
     * download screen once.
     */
    private boolean mIsDownloadToChairDialogDismissed = true;

    /**
     * Posted with DOWNLOAD_DIALOG_DELAY by sendProgramToChair and removed by
     * checkAndFinishDownload, so the notice appears only for slow transfers.
     */
    private Runnable mDownloadingDialogRunnable = new Runnable() {
        @Override
        public void run() {
            showDownloadingDialog();
        }
    };

    /**
     * Default track number, 0 to 2, for each built-in program index. The 19 entries cover indices
     * 0 to 18, and the playlist task uses entry 4 for any higher index.
     */
    private static final int[] OSIM_DEFAULT_MUSIC_IDX = new int[]{0, 0, 1, 1, 2, 1, 1, 0, 2, 2, 1, 2, 2, 0, 0, 1, 2, 0, 1};
    private GetProgramInAppBillingInfoTask mGetProgramInAppBillingInfoTask;

    /**
     * Created and connected in onCreate and disconnected in onDestroy; every billing call in this
     * screen goes through it.
     */
    private MyBillingImpl myBillingImpl;

    /**
     * Wraps a BillingClient and receives both purchase updates and consume results through the
     * listener interfaces it implements.
     */
    public class MyBillingImpl implements PurchasesUpdatedListener, ConsumeResponseListener {
        private BillingClient billingClient;

        /**
         * The client reports purchases back to this object. The library requires
         * enablePendingPurchases before build. startConnection is asynchronous, and its callbacks
         * only log the outcome.
         */
        public void initialize(Context context) {
            billingClient = BillingClient.newBuilder(context)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();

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

        /**
         * Releases the billing service connection; called from onDestroy.
         */
        public void endConnection() {
            billingClient.endConnection();
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                try {
                    Log.d("oppa", "billing result ok");
                    String productId = purchases.get(0).getSku();
                    mPurchaseToken = purchases.get(0).getPurchaseToken();
                    startDownloadProgramFromWeb(getIntent().getStringExtra(EXTRA_PROGRAM_BINARY_FILE), getIntent().getStringExtra(EXTRA_PROGRAM_BITMAP_ID));
                } catch (Exception e) {
                    AppLog.e("Failed to parse purchase data.");
                    e.printStackTrace();
                }
            } else {
                Log.e("oppa", "purchase cancelled with billingResult code: " + billingResult.getResponseCode());
            }
        }

        /**
         * Asks the service to consume the purchase for this token; the result arrives in
         * onConsumeResponse below, which only logs it.
         */
        public void consumePurchase(String purchaseToken) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
            billingClient.consumeAsync(consumeParams, this);
        }

        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            Log.d("oppa", "onConsumeResponse Code: " + billingResult.getResponseCode());
        }

        /**
         * Thin pass-throughs to the client so the activity and its tasks reach billing only
         * through this wrapper.
         */
        public void querySkuDetailsAsync(SkuDetailsParams params,
                                         SkuDetailsResponseListener listener) {
            billingClient.querySkuDetailsAsync(params, listener);
        }

        public BillingResult launchBillingFlow(Activity activity,
                                               BillingFlowParams params) {
            return billingClient.launchBillingFlow(activity, params);
        }

        /**
         * Synchronous query of the client's known purchases of the given type; isProductPurchased
         * calls it on the UI thread.
         */
        public Purchase.PurchasesResult queryPurchases(@BillingClient.SkuType String skuType) {
            return billingClient.queryPurchases(skuType);
        }
    }

    /**
     * Registered with the base class in onCreate; of these callbacks only status updates and
     * download-finish messages do any work here.
     */
    private BtMessageHandleListener mBtMessageHandleListener = new BtMessageHandleListener() {
        @Override
        public void onStateChanged(int currentState) {

        }

        @Override
        public void handleInitMsg(uInfinityComProtocol protocol) {

        }

        @Override
        public void handleInfoStatusMsg(uInfinityComProtocol.uInfinityInfo infoProtocol) {
            // When the chair is idle and no transfer runs, the screen returns to its start state
            // with back allowed.
            if (!getIsAnyProgramActive() && mIsDownloadFinished) {
                setUpStartBtn();
                setTopPanelBackBtnVisible(true);
                setTopPanelForwardBtnVisible(false);
                mIsDisableBack = false;
            }

            // After startProgram, the first status report of an active program picks the next
            // screen. A busy shoulder search opens shoulder detection for a result; otherwise the
            // control panel opens with a flag asking it to send its initial commands.
            if (mPendingViewChange && getIsAnyProgramActive()) {
                if (infoProtocol.ShoulderSearchBusy()) {
                    Intent intent = new Intent(MassageProgramInfoActivity.this, ShoulderPositionDetectActivity.class);
                    intent.putExtra("EXTRA_MASSAGE_PROGRAM_INDEX", mMassageProgramIndex);
                    startActivityForResult(intent, REQUEST_CODE_SHOULDER_DETECT);
                } else {
                    Intent intent = new Intent(MassageProgramInfoActivity.this, MassageProgramControlPanelActivity.class);
                    intent.putExtra("EXTRA_NEED_INIT_BT_COMMAND", true);
                    intent.putExtra("EXTRA_MASSAGE_PROGRAM_INDEX", mMassageProgramIndex);
                    startActivity(intent);
                }
                mPendingViewChange = false;
            }
            // The start/stop button stays disabled while the motor lift runs and is enabled again
            // when it stops.
            if (getIsAnyProgramActive()) {
                findViewById(R.id.massage_program_info_toggle_btn).setEnabled(!getIsMotorLiftRun());
            }
        }

        @Override
        public void handleToastMsg(String msg) {
        }

        @Override
        public void handleDownloadProgressMsg(int progress) {
        }

        // Drives the two-step chair transfer. The first finish after the data upload schedules the
        // bitmap upload; a finish with both steps marked done calls checkAndFinishDownload.
        // Messages arriving when no transfer is running are ignored.
        @Override
        public void handleDownloadFinishMsg() {
            AppLog.e("handleDownloadFinishMsg");
            if (mIsDownloadFinished) {
                return;
            }
            if (!mIsBitmapDownloadedToChair && mIsProgramDataDownloadedToChair) {

                // Slot and bitmap id come from the intent; the slot defaults to 0 when the extra
                // is missing.
                final int slotNumber = getIntent().getIntExtra(EXTRA_PROGRAM_SLOT_NUM, 0);
                final String bitmapId = getIntent().getStringExtra(EXTRA_PROGRAM_BITMAP_ID);
                // Marked before the delay, so the next finish message takes the completion branch.
                mIsBitmapDownloadedToChair = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        downloadBitmapToChair(slotNumber, bitmapId);
                    }
                }, CHAIR_DOWNLOAD_DELAY);

            } else if (mIsProgramDataDownloadedToChair && mIsBitmapDownloadedToChair) {
                checkAndFinishDownload();
            }
        }

        @Override
        public void handleDeviceNameMsg(String deviceName) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Billing starts before anything else so the buy button can query purchases; the program
        // index is also copied into the static sCurrentDisplayIndex.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_massage_program_info);
        myBillingImpl = new MyBillingImpl();
        myBillingImpl.initialize(this);
        mMassageProgramIndex = sCurrentDisplayIndex = getIntent().getIntExtra("EXTRA_MASSAGE_PROGRAM_INDEX", 0);
        mIsJumpToControlPanel = getIntent().getBooleanExtra(EXTRA_IS_JUMP_TO_CONTROL_PANEL, false);
        setBtMessageHandleListener(mBtMessageHandleListener);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mServerRequestHelper = new ServerRequestHelper();
        mSetUpOsimMusicPlayListTask = new SetUpOsimMusicPlayListTask();
        initView();

        // Shows the muted icon when the music stream volume is already zero.
        if(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            setVolumeImg(true);
        }

        // Stops leftover music unless a program is running on the chair. The playlist setup runs
        // when no playlist is set or nothing is playing.
        if (!getIsAnyProgramActive()) {
            Musicplayer.stop();
        }
        if (!Musicplayer.isPlaylistSet() || !Musicplayer.isPlaying()) {
            mSetUpOsimMusicPlayListTask.execute();
        }
    }

    private void initView() {
        // Collapsing the top banner hides the shrinkable section, pause updates the toggle
        // background, and stop enables the toggle button again.
        setTopPanelBannerChangedListener(new TopPanel.TopPanelListener() {
            @Override
            public void onBannerChange(boolean isCollapsed) {
                findViewById(R.id.massage_program_info_shrinkable_view).setVisibility(isCollapsed ? View.GONE : View.VISIBLE);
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
        TextView programNameTextView = (TextView) findViewById(R.id.massage_program_info_title_text);
        TextView programDescTextView = (TextView) findViewById(R.id.massage_program_info_desc_text);
        initDetailWebView();
        mProgramToggleBtnImg = (ImageView) findViewById(R.id.massage_program_info_toggle_btn_img);
        mProgramToggleBtnText = (TextView) findViewById(R.id.massage_program_info_toggle_btn_text);

        mMusicPlayerToggleBtn = (ImageView) findViewById(R.id.massage_program_info_music_player_toggle_btn);
        mMusicPlayerLayout = findViewById(R.id.massage_program_info_music_player_layout);
        mMusicplayer = (Musicplayer) findViewById(R.id.massage_program_info_music_player);
        mBuyBtnImageView = (ImageView) findViewById(R.id.massage_program_info_buy_btn_img);
        mBuyBtnTextView = (TextView) findViewById(R.id.massage_program_info_buy_btn_text);
        mDownloadContentImageView = (ImageView) findViewById(R.id.massage_program_info_download_content_img);

        // Luxe chairs get a different download-content image; loadBitmapToImageView is also used
        // for the intro background.
        loadBitmapToImageView(uInfinityProgramConstants.getIsLuxeChair() ? R.drawable.massage_program_info_download_content_luxe : R.drawable.massage_program_info_download_content, mDownloadContentImageView);

        mIntroImageBg = (ImageView) findViewById(R.id.massage_program_info_intro_img_bg);
        loadBitmapToImageView(R.drawable.massage_program_info_intro_img_bg, mIntroImageBg);
        setImageGlowAnimation(true, (ImageView) findViewById(R.id.massage_program_info_toggle_btn_bg));
        // Built-in programs take their name, description, detail, intro image and icon from
        // resource arrays at mMassageProgramIndex, so each array needs an entry at every such
        // index.
        if (mMassageProgramIndex < 21 || mMassageProgramIndex >= 75) {
            findViewById(R.id.massage_program_info_toggle_btn_container).setVisibility(View.VISIBLE);
            findViewById(R.id.massage_program_info_purchase_btn_layout).setVisibility(View.GONE);

            String[] programNameArrayList = getResources().getStringArray(R.array.massage_program_name);
            String[] programDescArrayList = getResources().getStringArray(R.array.massage_program_info_desc);
            String[] programDetailArrayList = getResources().getStringArray(R.array.massage_program_info_detail);
            TypedArray programIntroImgArrayList = getResources().obtainTypedArray(R.array.massage_program_intro_img);
            TypedArray programIconArrayList = getResources().obtainTypedArray(R.array.massage_program_icon_large);

            // getResourceId returns 0 when the array has no resource at that index.
            loadBitmapToImageView(programIntroImgArrayList.getResourceId(mMassageProgramIndex, 0), mProgramIntroImageView);
            loadBitmapToImageView(programIconArrayList.getResourceId(mMassageProgramIndex, 0), mProgramIconImageView);
            programNameTextView.setText(programNameArrayList[mMassageProgramIndex]);
            programDescTextView.setText(programDescArrayList[mMassageProgramIndex]);

            setDetailWebViewText(programDetailArrayList[mMassageProgramIndex]);

            // TypedArrays must be recycled after use; the string arrays need no release.
            programIntroImgArrayList.recycle();
            programIconArrayList.recycle();
        }
        else {

            ((TextView) findViewById(R.id.massage_program_info_header)).setText(R.string.download_program_list_title);
            // With no title extra, an active program and a downloadable index, the screen shows
            // the metadata that startProgram stored for the program now running.
            String currentLangProgTitle = getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_CUR_LANG);
            boolean isUseCurrentDownloadingTitle = (currentLangProgTitle == null || currentLangProgTitle.length() == 0)
                    && getIsAnyProgramActive() && mMassageProgramIndex >= 21;
            if (isUseCurrentDownloadingTitle) {
                currentLangProgTitle = uInfinityProgramConstants.getCurrentDownloadProgTitle(this);
            }
            // When the title contains the detection text and is at least 6 characters long, a line
            // break is inserted before each occurrence, so a title "X" plus that text shows the
            // text on a second line.
            currentLangProgTitle = !TextUtils.isEmpty(currentLangProgTitle) && currentLangProgTitle.contains(getString(R.string.massage_program_info_chi_massage_detect_text)) && currentLangProgTitle.length() >= 6 ? currentLangProgTitle.replace(getString(R.string.massage_program_info_chi_massage_detect_text), "\n" + getString(R.string.massage_program_info_chi_massage_detect_text)) : currentLangProgTitle;
            // Only the main title gets the line break; the download page label below takes the raw
            // title extra.
            programNameTextView.setText(currentLangProgTitle);
            ((TextView) findViewById(R.id.massage_program_info_download_page_text)).setText(getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_CUR_LANG));
            programDescTextView.setText(isUseCurrentDownloadingTitle ? uInfinityProgramConstants.getCurrentDownloadProgShortDesc(this) : getIntent().getStringExtra(EXTRA_PROGRAM_SHORT_DESC_CUR_LANG));

            setDetailWebViewText(isUseCurrentDownloadingTitle ? uInfinityProgramConstants.getCurrentDownloadProgdetailDesc(this) : getIntent().getStringExtra(EXTRA_PROGRAM_DETAIL_DESC_CUR_LANG));

            // Images are read from files named after these ids plus ".png", and are downloaded
            // first when not yet stored.
            getAndSetBitmapWithFileName(isUseCurrentDownloadingTitle ? uInfinityProgramConstants.getCurrentDownloadProgThumbFileName() : getIntent().getStringExtra(EXTRA_PROGRAM_THUMBNAIL_ID), ".png", mProgramIntroImageView);
            getAndSetBitmapWithFileName(isUseCurrentDownloadingTitle ? uInfinityProgramConstants.getCurrentDownloadProgIconFileName() : getIntent().getStringExtra(EXTRA_PROGRAM_ICON_ID), ".png", mProgramIconImageView);
            getAndSetBitmapWithFileName(isUseCurrentDownloadingTitle ? uInfinityProgramConstants.getCurrentDownloadProgIconFileName() : getIntent().getStringExtra(EXTRA_PROGRAM_ICON_ID), ".png", (ImageView) findViewById(R.id.massage_program_info_download_page_icon));


            // A program counts as loaded if it is the one running from stored metadata or the
            // intent says so; then the purchase buttons are hidden and local copies are deleted.
            boolean isLoadedProg = isUseCurrentDownloadingTitle || getIntent().getBooleanExtra(MassageProgramInfoActivity.EXTRA_IS_PROGRAM_LOADED, false);

            showPurchaseLayout(!isLoadedProg);
            if (isLoadedProg) {
                removeProgramFiles();
            }

            // Runs only for intent-provided programs. If both hashed files for the slot exist, the
            // program was already downloaded, so the send button is offered; otherwise the buy
            // button shows the price.
            if (!isUseCurrentDownloadingTitle) {
                mProgramAndroidId = getIntent().getStringExtra(EXTRA_PROGRAM_ANDROID_ID);
                String fileName = generateFilePath(getIntent().getStringExtra(EXTRA_PROGRAM_BINARY_FILE), ".dat", getIntent().getIntExtra(EXTRA_PROGRAM_SLOT_NUM, 0));
                String bitmapName = generateFilePath(getIntent().getStringExtra(EXTRA_PROGRAM_BITMAP_ID), ".bmp", getIntent().getIntExtra(EXTRA_PROGRAM_SLOT_NUM, 0));
                if (FileHelper.isFileExist(fileName) && FileHelper.isFileExist(bitmapName)) {
                    showProgramAvailableDialog();
                    setupSendBtn();
                } else {
                    setupBuyBtn(getIntent().getDoubleExtra(EXTRA_PROGRAM_PRICE, 0f));
                }
            }
        }
    }

    /**
     * Picks an HTML template by app language (0 English, 1 traditional and 2 simplified Chinese);
     * for other values the file name stays empty. The template lines are joined and the
     * placeholder replaced.
     */
    private void setDetailWebViewText(String detailText) {
        AssetManager assetManager = getAssets();
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        int curLang = AppSettings.getAppLanguage(MassageProgramInfoActivity.this);
        String tplFileName = "";
        if (curLang == 0) {
            tplFileName = "info_detail_tpl_en.html";
        } else if (curLang == 2) {
            tplFileName = "info_detail_tpl_sc.html";
        } else if (curLang == 1) {
            tplFileName = "info_detail_tpl_tc.html";
        }

        StringBuilder contentBuilder = new StringBuilder();
        String cotent = "";

        try {
            inputStream = assetManager.open(tplFileName);
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);

            String line;
            // readLine strips line endings, so the lines are joined with no separator, which the
            // HTML tolerates.
            while ((line = bufferedReader.readLine()) != null) {
                contentBuilder.append(line);
            }

            cotent = contentBuilder.toString();
            // Newlines in the detail text become <br>. If detailText is null, the exception is
            // caught after cotent holds the raw template, so the placeholder text is shown.
            cotent = cotent.replace(DETAIL_WEBVIEW_REPLACE_TEXT, detailText.replace("\n", "<br>"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the BufferedReader also closes the streams it wraps; the InputStream is
                // closed directly only when the reader was never built.
                if (bufferedReader != null) {
                    bufferedReader.close();
                } else if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The asset base URL lets the template load styles or images from the app's assets through
        // relative paths.
        mProgramDetailWebView.loadDataWithBaseURL("file:///android_asset/", cotent, "text/html", "UTF-8", null);
    }

    private void initDetailWebView() {
        mProgramDetailWebView = (WebView) findViewById(R.id.massage_program_info_detail_webview);
        mProgramDetailWebView.getSettings().setBlockNetworkImage(true);
        mProgramDetailWebView.getSettings().setBlockNetworkLoads(true);
        // WebView font sizes are in density-independent units, so the pixel dimension is converted
        // first.
        int textSize = (int) convertPixelsToDp(getResources().getDimension(R.dimen.massage_program_info_program_detail_text));
        mProgramDetailWebView.getSettings().setDefaultFontSize(textSize);
        mProgramDetailWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Transparent background, drawn with a software layer.
        mProgramDetailWebView.setBackgroundColor(0x00000000);
        mProgramDetailWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        mProgramDetailWebView.setHorizontalScrollBarEnabled(false);
        mProgramDetailWebView.setHorizontalFadingEdgeEnabled(false);
        mProgramDetailWebView.setVerticalFadingEdgeEnabled(false);

        //To prevent long click on webview
        mProgramDetailWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        //TO disable horizontal webview scrolling
        mProgramDetailWebView.setOnTouchListener(new View.OnTouchListener() {
            // X of the last ACTION_DOWN. Move, up and cancel events are moved back to this X so
            // the WebView sees only vertical travel, and returning false lets it still handle each
            // event.
            private float startPosX = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startPosX = event.getX();
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_CANCEL:
                        event.setLocation(startPosX, event.getY());
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Divides by the density scale, densityDpi / 160; for example 48 px at 320 dpi gives 48 / 2 =
     * 24 dp.
     */
    public float convertPixelsToDp(float px) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the button that onClick disables when starting a program. The receiver
        // registered here is unregistered in onPause.
        findViewById(R.id.massage_program_info_toggle_btn).setEnabled(true);
        registerReceiver(mMusicplayer.getBroadcastReceiver(), mMusicplayer.getIntentFilter());
        // When this screen's program is the one running, and it is not a luxe program, it shows
        // Stop, swaps back for forward and blocks back. When idle it shows Start. If a different
        // program is running, the button is left as it is.
        if (getIsAnyProgramActive() && uInfinityProgramConstants.getProgramIndexFromOrdinal(getActiveProgramOrdinal()) == mMassageProgramIndex && !uInfinityProgramConstants.getIsLuxeProgramInProgress()) {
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
        // Refreshes the player's song display if a playlist exists; otherwise it shows the
        // empty-music state.
        if (Musicplayer.isPlaylistSet()) {
            Musicplayer.resetCurrentSongIndex();
            mMusicplayer.getCurrentSongInfo();
        } else {
            clearMusicInfo();
            mMusicplayer.stopGetSongInfo();
        }

        // Cleared before opening so the jump happens only once, not on every return to this
        // screen.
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
        // Each view's tag is cast to Bitmap and freed, so these tags must hold a Bitmap or null.
        super.onDestroy();
        myBillingImpl.endConnection();
        freeBitmap((Bitmap) mDownloadContentImageView.getTag());
        freeBitmap((Bitmap) mIntroImageBg.getTag());
        freeBitmap((Bitmap) mProgramIntroImageView.getTag());
        freeBitmap((Bitmap) mProgramIconImageView.getTag());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys also go to the music player, then the mute icon is updated from the new
        // stream volume; super still handles the key.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mMusicplayer.onKeyDown(keyCode, event);

            if(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0){
                setVolumeImg(true);
            }else {
                setVolumeImg(false);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.top_panel_back_btn) {
            this.finish();
        } else if (v.getId() == R.id.top_panel_home_btn) {
            backToHomeScreen();
        } else if (v.getId() == R.id.massage_program_info_toggle_btn) {
            // Ignored while the motor lift runs. If this program is running it is stopped,
            // resuming it first when paused; otherwise the button is disabled and this program is
            // started.
            if (getIsMotorLiftRun()) return;
            if (getIsAnyProgramActive() && uInfinityProgramConstants.getProgramIndexFromOrdinal(getActiveProgramOrdinal()) == mMassageProgramIndex && !uInfinityProgramConstants.getIsLuxeProgramInProgress()) {
                if (getIsProgramPaused()) {
                    cancelPauseLayout();
                    togglePauseAction();
                }
                stopProgram();
            } else {
                // Stays disabled until a status message or onResume enables it, which blocks
                // double starts.
                findViewById(R.id.massage_program_info_toggle_btn).setEnabled(false);
                cancelPauseLayout();
                uInfinityProgramConstants.setIsLuxeProgramInProgress(false);
                startProgram();
            }
        } else if (v.getId() == R.id.massage_program_info_music_player_toggle_btn || v.getId() == R.id.music_player_close_btn) {
            toggleMusicPlayer();
        } else if (v.getId() == R.id.top_panel_forward_btn) {
            openControlPanelActivity();
        } else if (v.getId() == R.id.massage_program_info_music_out_focus_overlay_1 || v.getId() == R.id.massage_program_info_music_out_focus_overlay_2) {
            if (mMusicPlayerLayout.getVisibility() == View.VISIBLE) {
                toggleMusicPlayer();
            }
        } else if (v == mVolumeBtn) {
            toggleVolume();
        } else if (v.getId() == R.id.massage_program_info_cancel_btn) {
            this.finish();
        } else if (v.getId() == R.id.massage_program_info_buy_btn) {
            // Before the files are local, a priced program not yet owned goes through the billing
            // task, while a free or already owned one downloads directly. Once the files are
            // local, the button sends them to the chair.
            if (!mIsProgramReadySendToChair) {
                if (getIntent().getDoubleExtra(EXTRA_PROGRAM_PRICE, 0f) > 0 && !isProductPurchased()) {
                    mGetProgramInAppBillingInfoTask = new GetProgramInAppBillingInfoTask();
                    mGetProgramInAppBillingInfoTask.execute();
                } else {
                    startDownloadProgramFromWeb(getIntent().getStringExtra(EXTRA_PROGRAM_BINARY_FILE), getIntent().getStringExtra(EXTRA_PROGRAM_BITMAP_ID));
                }
            } else {
                sendProgramToChair();
            }
        } else if (v.getId() == R.id.massage_program_info_dialog_cancel_btn) {
            // After a failed chair transfer, cancel also leaves the download screen, once.
            hideDialog();
            if (!mIsDownloadToChairDialogDismissed) {
                mIsDownloadToChairDialogDismissed = true;
                showDownloadScreen(false);
            }
        }
    }

    @Override
    protected void stopProgram() {
        // After the base class stops the chair, the screen returns to the start state with back
        // allowed again.
        super.stopProgram();
        setUpStartBtn();
        setTopPanelBackBtnVisible(true);
        setTopPanelForwardBtnVisible(false);
        mIsDisableBack = false;
    }

    private void startProgram() {
        // Stops the manual timer service, then rebuilds the playlist with playback requested
        // unless a setup is already running.
        stopService(new Intent(this, ManualMassageTimerService.class));
        if (!mIsMusicSetupTaskInProgress) {
            AppLog.e("set music when start program");
            mPlayMusicAfterSetup = true;
            mSetUpOsimMusicPlayListTask = new SetUpOsimMusicPlayListTask();
            mSetUpOsimMusicPlayListTask.execute();
        }
        // For a downloadable program with a title extra, its metadata is stored so initView can
        // show it later from uInfinityProgramConstants. Titles and descriptions are passed in
        // English, traditional, simplified order.
        if (mMassageProgramIndex >= 21 && (getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_CUR_LANG) != null && getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_CUR_LANG).length() != 0)) {
            uInfinityProgramConstants.setCurrentDownloadProgIconFileName(getIntent().getStringExtra(EXTRA_PROGRAM_ICON_ID));
            uInfinityProgramConstants.setCurrentDownloadProgTitle(getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_ENG), getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_TRAD_CHI), getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_SIMP_CHI));
            uInfinityProgramConstants.setCurrentDownloadProgDetailDesc(getIntent().getStringExtra(EXTRA_PROGRAM_DETAIL_DESC_ENG), getIntent().getStringExtra(EXTRA_PROGRAM_DETAIL_DESC_TRAD_CHI), getIntent().getStringExtra(EXTRA_PROGRAM_DETAIL_DESC_SIMP_CHI));
            uInfinityProgramConstants.setCurrentDownloadProgShortDesc(getIntent().getStringExtra(EXTRA_PROGRAM_SHORT_DESC_ENG), getIntent().getStringExtra(EXTRA_PROGRAM_SHORT_DESC_TRAD_CHI), getIntent().getStringExtra(EXTRA_PROGRAM_SHORT_DESC_SIMP_CHI));
            uInfinityProgramConstants.setCurrentDownloadProgThumbFileName(getIntent().getStringExtra(EXTRA_PROGRAM_THUMBNAIL_ID));
        }
        // The next status message showing the program active opens shoulder detection or the
        // control panel.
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

    private void togglePauseAction() {
        // While another program is active, pausing enables this screen's start button and resuming
        // disables it. The layout background shows the pause colour while paused.
        if (uInfinityProgramConstants.getProgramIndexFromOrdinal(getActiveProgramOrdinal()) != mMassageProgramIndex) {
            findViewById(R.id.massage_program_info_toggle_btn).setEnabled(!getIsProgramPaused());
        }
        View progBtnLayout = findViewById(R.id.massage_program_info_toggle_btn_layout);
        progBtnLayout.setBackgroundColor(getIsProgramPaused() ? getResources().getColor(R.color.program_pause_bg) : getResources().getColor(android.R.color.transparent));
    }

    @Override
    public void onBackPressed() {
        if (!mIsDisableBack) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SHOULDER_DETECT) {
            // A null result intent counts as false, so the screen stays.
            if (data != null ? data.getBooleanExtra(RESULT_EXTRA_IS_BACK_TO_PROGRAM_LIST, false) : false) {
                this.finish();
            }
        } else if (requestCode == REQUEST_CODE_IN_APP_BILLING) {
            // Result handling for the older purchase flow: the purchase JSON gives the token, and
            // the web download starts; a parse error or a cancelled result only logs.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    mPurchaseToken = jo.getString("purchaseToken");
                    startDownloadProgramFromWeb(getIntent().getStringExtra(EXTRA_PROGRAM_BINARY_FILE), getIntent().getStringExtra(EXTRA_PROGRAM_BITMAP_ID));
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
            if (!Musicplayer.isPlaylistSet() || !Musicplayer.isPlaying()) {
                if (!mIsMusicSetupTaskInProgress) {
                    mSetUpOsimMusicPlayListTask = new SetUpOsimMusicPlayListTask();
                    mSetUpOsimMusicPlayListTask.execute();
                }
            }
        }else if (requestCode == 2) {
            AppLog.e("select mp3 result");
        }
    }

    /**
     * Stops and clears the player on the UI thread, picks the program's default track and builds
     * the playlist off the UI thread, then updates the player on the UI thread.
     */
    private class SetUpOsimMusicPlayListTask extends AsyncTask<Void, Void, Void> {
        private boolean mmIsObbExists;
        private boolean mmIsDefaultMusicExists;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mIsMusicSetupTaskInProgress = true;
            Musicplayer.stop();
            mMusicplayer.stopGetSongInfo();
            Musicplayer.clearPlayList();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Indices past the table use entry 4; for example index 30 gives entry 4, whose value
            // is 2.
            int programOsimMusicIndex = mMassageProgramIndex < OSIM_DEFAULT_MUSIC_IDX.length ? mMassageProgramIndex : 4;
            int playDefaultMusicIndex = OSIM_DEFAULT_MUSIC_IDX[programOsimMusicIndex];
            mmIsObbExists = FileHelper.isFileExist(FileHelper.getObbFilePath(MassageProgramInfoActivity.this));
            // Default music counts as present only when the downloaded track paired with the
            // chosen index exists; each id is checked together with its own index 0, 1 or 2.
            mmIsDefaultMusicExists = (MusicHelper.isMusicDownloaded(MassageProgramInfoActivity.this, "ca208f17-bc07-4907-9bd8-bb307a30bc0c") && playDefaultMusicIndex == 0) ||
                    (MusicHelper.isMusicDownloaded(MassageProgramInfoActivity.this, "05b7c82a-1a6d-4ec8-84e8-4e4b46f3681e") && playDefaultMusicIndex == 1) ||
                    (MusicHelper.isMusicDownloaded(MassageProgramInfoActivity.this, "4bf22dfa-9ad3-4308-a111-2d1c6d818620") && playDefaultMusicIndex == 2);

            Musicplayer.setStartOsimDefaultMusic(playDefaultMusicIndex);
            // With neither the OBB file nor the matching track, the playlist stays empty;
            // otherwise it is filled starting from the chosen default track.
            if (!(mmIsObbExists || mmIsDefaultMusicExists)) {
                Musicplayer.clearPlayList();
            } else {
                Musicplayer.setOsimMusicList(getApplicationContext(), playDefaultMusicIndex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mIsMusicSetupTaskInProgress = false;
            // With no music available, the download-music option is selected and the display
            // cleared. The playlist prompt appears only when idle and not triggered by
            // startProgram.
            if (!(mmIsObbExists || mmIsDefaultMusicExists)) {
                mMusicplayer.setIsOsimMusicBtnSelected(true);
                Musicplayer.setDownloadPlayList(null);
                clearMusicInfo();
                if (!getIsAnyProgramActive() && !mPlayMusicAfterSetup) {
                    showMusicPlaylistDialog();
                }
            } else {
                Musicplayer.resetCurrentSongIndex();
                mMusicplayer.getCurrentSongInfo();
                if (mPlayMusicAfterSetup) {
                    // Playback of the first song starts MUSIC_PLAY_DELAY ms later, and the request
                    // flag is cleared at that moment.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPlayMusicAfterSetup = false;
                            Musicplayer.play(0);
                        }
                    }, MUSIC_PLAY_DELAY);
                }
            }
        }
    }

    private void toggleMusicPlayer() {
        // Opening is chosen when the player is not visible. The layout is made visible first so
        // both slides can play, and it is hidden only when the closing slide ends.
        final boolean isOpen = mMusicPlayerLayout.getVisibility() != View.VISIBLE;
        isEnableMusicPlayerOverlay(isOpen);
        Animation musicPlayerAnimation = AnimationUtils.loadAnimation(this, isOpen ? R.anim.music_player_slide_right : R.anim.music_player_slide_left);
        musicPlayerAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isOpen) {
                    mMusicPlayerLayout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        Animation musicButtonAnimation = AnimationUtils.loadAnimation(this, isOpen ? R.anim.music_player_toggle_slide_right : R.anim.music_player_toggle_slide_left);
        musicButtonAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The side toggle button is hidden once the player is open and shown again once it
                // is closed.
                mMusicPlayerToggleBtn.setVisibility(isOpen ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mMusicPlayerLayout.setVisibility(View.VISIBLE);
        mMusicplayer.startAnimation(musicPlayerAnimation);
        mMusicPlayerToggleBtn.startAnimation(musicButtonAnimation);
    }

    private void isEnableMusicPlayerOverlay(boolean isEnable) {
        int visibility = isEnable ? View.VISIBLE : View.INVISIBLE;
        findViewById(R.id.massage_program_info_music_out_focus_overlay_1).setVisibility(visibility);
        findViewById(R.id.massage_program_info_music_out_focus_overlay_2).setVisibility(visibility);
    }

    /**
     * Static, so the volume before muting survives across instances; it starts at 0 and is set
     * only when muting through the volume button.
     */
    private static int sLastVolume;

    /**
     * Unmuting restores sLastVolume, and muting saves the current volume before setting zero; flag
     * 0 shows no system volume UI.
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

    private void setVolumeImg(boolean isMute){
        mVolumeBtn.setImageResource(isMute ? R.drawable.massage_program_info_volume_off : R.drawable.massage_program_info_volume_on);
    }

    /**
     * Looks for "<external files dir>/<url><ext>" and decodes it if present. Otherwise it
     * downloads from the server with the id appended and decodes on completion. A failed download
     * only logs and leaves the image unchanged.
     */
    private Bitmap getAndSetBitmapWithFileName(String url, String bitmapExt, final ImageView imageView) {

        final String fileName = getExternalFilesDir(null) + File.separator + url + bitmapExt;
        final String requestUrl = "http://downloads.example/showuploadphoto.ashx?Guid=";

        if (FileHelper.isFileExist(fileName)) {
            imageView.setImageBitmap(BitmapHelper.decodeFromFile(getApplicationContext(), fileName));
        } else {
            mServerRequestHelper.getDownloadRequest(requestUrl + url, fileName, new OnServerResponseListener() {
                @Override
                public void onError() {
                    AppLog.e("onError");
                }

                @Override
                public void onComplete(Object obj) {
                    imageView.setImageBitmap(BitmapHelper.decodeFromFile(getApplicationContext(), fileName));
                }

                @Override
                public void onProgress(int progress) {

                }
            });
        }
        return null;
    }

    /**
     * Set by a purchase update, the older purchase result or an owned-purchase match;
     * downloadBitmap consumes it once both files are stored.
     */
    private String mPurchaseToken;

    /**
     * Shows the download progress dialog and fetches the program data into its hashed .dat path.
     * On success it chains to downloadBitmap; on error it shows the failure dialog.
     */
    private void startDownloadProgramFromWeb(String fileId, final String bitmapId) {

        showWebDownloadDialog(false);
        final String fileName = generateFilePath(fileId, ".dat", getIntent().getIntExtra(EXTRA_PROGRAM_SLOT_NUM, 0));
        final String requestUrl = "http://downloads.example/showuploadphoto.ashx?Guid=";
        mServerRequestHelper.getDownloadRequest(requestUrl + fileId, fileName, new OnServerResponseListener() {
            @Override
            public void onError() {
                AppLog.e("onError");
                showWebFailedDialog();
            }

            @Override
            public void onComplete(Object obj) {
                downloadBitmap(bitmapId);
            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }

    /**
     * Fetches the bitmap into its hashed .bmp path. On success it shows "completed", then after
     * DIALOG_DISMISS_TIME turns the button into send and starts the chair transfer, and consumes
     * the purchase on a separate thread.
     */
    private void downloadBitmap(final String bitmapId) {
        final String bitmapName = generateFilePath(bitmapId, ".bmp", getIntent().getIntExtra(EXTRA_PROGRAM_SLOT_NUM, 0));
        final String requestUrl = "http://downloads.example/showuploadphoto.ashx?Guid=";
        mServerRequestHelper.getDownloadRequest(requestUrl + bitmapId, bitmapName, new OnServerResponseListener() {
            @Override
            public void onError() {
                AppLog.e("onError");
                showWebFailedDialog();
            }

            @Override
            public void onComplete(Object obj) {
                showWebDownloadDialog(true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideDialog();
                        setupSendBtn();
                        sendProgramToChair();
                    }
                }, DIALOG_DISMISS_TIME);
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

            @Override
            public void onProgress(int progress) {

            }
        });
    }

    /**
     * The file name is md5 of the GUID plus the app's hash salt, followed by the slot and
     * extension. GUID g in slot 22 with ".dat" gives "<files dir>/md5(g+salt)_22.dat", so the same
     * GUID in another slot is a different file.
     */
    private String generateFilePath(String fileGuid, String ext, int slotIndex) {
        String slotNum = String.valueOf(slotIndex);
        String fileName = FileHelper.md5(fileGuid + AppSettings.getHashSalt(this));
        return getFilesDir() + File.separator + fileName + "_" + slotNum + ext;
    }

    /**
     * Progress-style dialog with a spinning image and no cancel button; back and top-panel
     * navigation are blocked until hideDialog.
     */
    private void showWebDownloadDialog(boolean isFinish) {
        mIsDisableBack = true;
        findViewById(R.id.massage_program_info_dialog_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.massage_program_info_dialog_download_notice_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.massage_program_info_dialog_message_layout).setVisibility(View.GONE);
        findViewById(R.id.massage_program_info_dialog_cancel_btn).setVisibility(View.GONE);
        setTopPanelBackBtnVisible(false);
        setTopPanelHomeBtnVisible(false);
        ((ImageView) findViewById(R.id.massage_program_info_dialog_progress_img)).startAnimation(AnimationUtils.loadAnimation(this, R.anim.progress_rotate));
        // Shows either the completion text or the downloading text with the program title filled
        // in.
        String msg = isFinish ? getString(R.string.massage_program_info_download_completed) : String.format(getString(R.string.massage_program_info_download_from_web), getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_CUR_LANG));
        ((TextView) findViewById(R.id.massage_program_info_dialog_text)).setText(msg);
    }

    private void showMusicPlaylistDialog() {
        // Message dialogs share the shell from setupMessageDialog and differ only in their text.
        setupMessageDialog();
        ((TextView) findViewById(R.id.massage_program_info_dialog_program_message_text)).setText(getString(R.string.massage_program_info_select_music_playlist));
    }

    private void showProgramAvailableDialog() {
        // The title is passed twice because the format string can place it in two spots.
        setupMessageDialog();
        ((TextView) findViewById(R.id.massage_program_info_dialog_program_message_text)).setText(String.format(getString(R.string.massage_program_info_program_available), getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_CUR_LANG), getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_CUR_LANG)));
    }

    private void showSendToChairSuccessDialog() {
        setupMessageDialog();
        ((TextView) findViewById(R.id.massage_program_info_dialog_program_message_text)).setText(String.format(getString(R.string.massage_program_info_send_to_chair_success), getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_CUR_LANG), getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_CUR_LANG)));
    }

    private void showConnectGooglePlayDialog() {
        setupMessageDialog();
        // Cancel is hidden, so this dialog stays until the SKU query callback hides it.
        findViewById(R.id.massage_program_info_dialog_cancel_btn).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.massage_program_info_dialog_program_message_text)).setText(getString(R.string.inapp_connecting_google_play));
    }

    private void showGooglePlayFailedDialog() {
        setupMessageDialog();
        ((TextView) findViewById(R.id.massage_program_info_dialog_program_message_text)).setText(getString(R.string.inapp_connect_failed));
    }

    private void showSendToChairFailedDialog() {
        setupMessageDialog();
        ((TextView) findViewById(R.id.massage_program_info_dialog_program_message_text)).setText(String.format(getString(R.string.massage_program_info_send_to_chair_failed), getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_CUR_LANG)));
    }

    private void showWebFailedDialog() {
        setupMessageDialog();
        ((TextView) findViewById(R.id.massage_program_info_dialog_program_message_text)).setText(String.format(getString(R.string.massage_program_info_download_web_fail), getIntent().getStringExtra(EXTRA_PROGRAM_TITLE_CUR_LANG)));
    }

    private void showDownloadingDialog() {
        setupMessageDialog();
        ((TextView) findViewById(R.id.massage_program_info_dialog_program_message_text)).setText(getString(R.string.massage_program_info_downloading_notice));
    }

    /**
     * Shows the message layout with a cancel button, hides the progress layout and top-panel
     * navigation, and blocks back.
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

    private void hideDialog() {
        // Back and the top-panel buttons come back only when no chair transfer is running; during
        // a transfer back stays blocked.
        mIsDisableBack = false;
        findViewById(R.id.massage_program_info_dialog_layout).setVisibility(View.GONE);
        if (mIsDownloadFinished) {
            setTopPanelBackBtnVisible(true);
            setTopPanelHomeBtnVisible(true);
        } else {
            mIsDisableBack = true;
        }
        ((ImageView) findViewById(R.id.massage_program_info_dialog_progress_img)).setAnimation(null);
    }

    private void setupBuyBtn(double price) {
        mIsProgramReadySendToChair = false;
        mBuyBtnImageView.setImageResource(R.drawable.massage_program_info_buy_btn);
        // A positive price is formatted into the buy label; zero or less shows the plain download
        // label.
        if (price > 0) {
            mBuyBtnTextView.setText(String.format(getString(R.string.massage_program_info_buy), price));
        } else {
            mBuyBtnTextView.setText(R.string.massage_program_info_download);
        }
    }

    private void setupSendBtn() {
        mIsProgramReadySendToChair = true;
        mBuyBtnImageView.setImageResource(R.drawable.massage_program_info_send_btn);
        mBuyBtnTextView.setText(R.string.massage_program_info_send_to_chair);
    }

    private void sendProgramToChair() {
        // The notice timer starts first, and the message handler is kept when the screen pauses so
        // finish messages still arrive. mIsDownloadFinished is cleared before any finish message
        // can come in.
        mHandler.postDelayed(mDownloadingDialogRunnable, DOWNLOAD_DIALOG_DELAY);
        setIsRemoveBtHandlerOnPause(false);
        mIsDownloadFinished = false;
        Musicplayer.pause();
        stopProgram();
        mIsDisableBack = true;
        showDownloadScreen(true);
        int slotNumber = getIntent().getIntExtra(EXTRA_PROGRAM_SLOT_NUM, 0);
        String binaryFileName = getIntent().getStringExtra(EXTRA_PROGRAM_BINARY_FILE);

        // The unfinished-download flag is persisted in settings and cleared again in
        // checkAndFinishDownload.
        AppSettings.setUnFinishDownloadProg(this, true);
        // Resetting the bitmap flag makes the first finish message schedule the bitmap upload.
        mIsBitmapDownloadedToChair = false;
        AppLog.e("download to slotNumber " + slotNumber);
        downloadProgramDataToChair(slotNumber, binaryFileName);
    }

    private void downloadBitmapToChair(int slotNumber, String bitmapFileName) {
        AppLog.e("downlaod bitmap to chair: " + slotNumber);
        // Each upload marks its step before calling the service, which takes the slot and the
        // local file.
        mIsBitmapDownloadedToChair = true;
        String bitmapPath = generateFilePath(bitmapFileName, ".bmp", slotNumber);
        getUInfinityService().download(slotNumber, new File(bitmapPath));
    }

    private void downloadProgramDataToChair(int slotNumber, String programFileName) {
        AppLog.e("download program data to chair: " + slotNumber);
        mIsProgramDataDownloadedToChair = true;
        String programPath = generateFilePath(programFileName, ".dat", slotNumber);
        getUInfinityService().download(slotNumber, new File(programPath));
    }

    private void checkAndFinishDownload() {
        // Clears the persisted flag, cancels the notice, lets the handler be removed on pause
        // again and allows back.
        AppSettings.setUnFinishDownloadProg(this, false);
        mHandler.removeCallbacks(mDownloadingDialogRunnable);
        setIsRemoveBtHandlerOnPause(true);
        mIsDownloadFinished = true;
        mIsDisableBack = false;
        // Program info table entry for the slot, at index slot - 21; the program counts as
        // installed only when both isLoaded and isUILoaded are true.
        uInfinityComProtocol.ProgInfo programInfo = getUInfinityService().getProgramInfoTable()[getIntent().getIntExtra(EXTRA_PROGRAM_SLOT_NUM, 0) - 21];
        boolean isProgramLoaded = programInfo.isLoaded() && programInfo.isUILoaded();
        if (isProgramLoaded) {
            // On success the local copies are deleted and the start button replaces the purchase
            // layout.
            removeProgramFiles();
            showSendToChairSuccessDialog();
            showPurchaseLayout(false);
            showDownloadScreen(false);
        } else {
            // On failure the slot is deleted on the chair and the download screen stays until
            // cancel. The local files and send button remain, so sending can be retried.
            mIsDownloadToChairDialogDismissed = false;
            int slotNumber = getIntent().getIntExtra(EXTRA_PROGRAM_SLOT_NUM, 0);
            AppLog.e("delete from slot: " + slotNumber);
            getUInfinityService().delete(slotNumber);
            showSendToChairFailedDialog();
        }
    }

    /**
     * Switches between the main content and the download page. The indicator's background must be
     * an AnimationDrawable, which runs only while the page is shown.
     */
    private void showDownloadScreen(boolean isShow) {
        setTopPanelBackBtnVisible(!isShow);
        setTopPanelHomeBtnVisible(!isShow);
        findViewById(R.id.massage_program_info_main_content_layout).setVisibility(isShow ? View.GONE : View.VISIBLE);
        findViewById(R.id.massage_program_info_download_page_layout).setVisibility(isShow ? View.VISIBLE : View.GONE);
        AnimationDrawable anim = ((AnimationDrawable) findViewById(R.id.massage_program_info_download_indicator).getBackground());
        if (isShow) {
            anim.start();
        } else {
            anim.stop();
        }
    }

    /**
     * Deletes the hashed .dat and .bmp for this program's slot, the same paths used for download
     * and upload.
     */
    private void removeProgramFiles() {
        String programPath = generateFilePath(getIntent().getStringExtra(EXTRA_PROGRAM_BINARY_FILE), ".dat", getIntent().getIntExtra(EXTRA_PROGRAM_SLOT_NUM, 0));
        String bitmapPath = generateFilePath(getIntent().getStringExtra(EXTRA_PROGRAM_BITMAP_ID), ".bmp", getIntent().getIntExtra(EXTRA_PROGRAM_SLOT_NUM, 0));
        FileHelper.removeFile(programPath);
        FileHelper.removeFile(bitmapPath);
    }

    private void showPurchaseLayout(boolean isShow) {
        // Shows either the buy/send layout or the start/stop container, never both.
        findViewById(R.id.massage_program_info_toggle_btn_container).setVisibility(isShow ? View.GONE : View.VISIBLE);
        findViewById(R.id.massage_program_info_purchase_btn_layout).setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Scans every owned in-app purchase and keeps the token of the last one whose SKU equals
     * mProgramAndroidId. Any exception, such as a null list or a null id, leaves the result false.
     */
    private boolean isProductPurchased() {
        Purchase.PurchasesResult purchasesResult;
        boolean isPurchased = false;
        try {
            purchasesResult = myBillingImpl.queryPurchases(BillingClient.SkuType.INAPP);
            int purchaseCount = purchasesResult.getPurchasesList().size();
            for (int i = 0; i < purchaseCount; i++) {
                String purchasedSku = purchasesResult.getPurchasesList().get(i).getSku();
                if (mProgramAndroidId.equals(purchasedSku)) {
                    mPurchaseToken = purchasesResult.getPurchasesList().get(i).getPurchaseToken();
                    Log.e("oppa", "mPurchaseToken found");
                    isPurchased = true;
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        AppLog.e("is purchased: " + isPurchased);
        return isPurchased;
    }

    private void clearMusicInfo() {
        // Resets the player display to the no-music title with every position, count and time at
        // zero.
        mMusicplayer.setCurrentSongTitle(getString(R.string.music_player_no_music));
        mMusicplayer.setCurrentSongPosition(0);
        mMusicplayer.setSongNumber(0, 0);
        mMusicplayer.setSongRemainTime(0);
        mMusicplayer.setSongTotalTime(0);
    }

    /**
     * Shows the connecting dialog, then starts an asynchronous SKU query; doInBackground returns
     * right away and the result arrives in the query listener.
     */
    private class GetProgramInAppBillingInfoTask extends AsyncTask<Void, Void, Void> {
        private volatile boolean mmIsSuccess;
        private List<SkuDetails> skuDetails;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showConnectGooglePlayDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            List<String> skuList = new ArrayList<>();
            final String productId = getIntent().getStringExtra(EXTRA_PROGRAM_ANDROID_ID);
            AppLog.d("get product info: " + productId);
            skuList.add(productId);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            // The listener may run off the UI thread, so dialog and flow calls are posted with
            // runOnUiThread.
            myBillingImpl.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(final BillingResult billingResult,
                                                         final List<SkuDetails> skuDetailsList) {
                            // Process the result.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                                // On an OK result with at least one SKU, the dialog closes and the
                                // purchase flow opens for the first SKU; the outcome arrives in
                                // onPurchasesUpdated.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        hideDialog();
                                        mmIsSuccess = true;
                                        skuDetails = skuDetailsList;
                                        Log.d("oppa", "onSkuDetailResponse code success: " + skuDetailsList.get(0).getSku()+" product id "+productId);
                                        Log.d("oppa", "onSkuDetailResponse code success: " + billingResult.getResponseCode());
                                        Log.d("oppa", "skuDetails size: " + skuDetails.size());

                                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetails.get(0))
                                                .build();
                                        myBillingImpl.launchBillingFlow(MassageProgramInfoActivity.this, flowParams);
                                    }
                                });

                            } else {
                                // Any other result, or an empty list, closes the connecting dialog
                                // and shows the connection-failed message instead.
                                Log.d("oppa", "onSkuDetailResponse code error: " + billingResult.getResponseCode());
                                mmIsSuccess = false;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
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
}
