package com.quaritec.uInfinity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.quaritec.uInfinity.musicplayer.MusicPlayerService;
import com.quaritec.uInfinity.util.AppLog;
import com.quaritec.uInfinity.util.AppSettings;
import com.quaritec.uInfinity.util.BitmapHelper;
import com.quaritec.uInfinity.util.FileHelper;
import com.quaritec.uInfinity.util.MusicHelper;
import com.peldatra.android.uinfinitydemo.Protocol.uInfinityServiceHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Random;

/**
 * Splash screen. It runs start-up setup, plays the circle fade and then the logo fade, checks
 * storage permissions and hands off to WelcomeActivity.
 */
public class MainActivity extends CommonActivity {
    private Handler mHandler = new Handler();
    private boolean isDevelopmentMode = false;

    /**
     * For time to go to Welcome screen
     */
    private static final int SWITCH_SCREEN_DELAY = 1500;

    private ImageView mSplashCircleImg;
    private ImageView mSplashLogoImg;

    /** Local bluetooth adapter */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Set only once WelcomeActivity has been started. onDestroy uses it to tell a normal hand-off
     * from the splash closing early.
     */
    private boolean mIsWelcomeActivityStarted;

    /** Set when the splash closes early because the app's task is already running. */
    private boolean mIsClosedForRunningTask;

    private Runnable mGoToWelcomeScreenRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any pending post of this runnable so the welcome screen is not started a
            // second time.
            mHandler.removeCallbacks(this);
            startActivity(new Intent(MainActivity.this, WelcomeActivity.class));
            mIsWelcomeActivityStarted = true;
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // When the launcher icon is tapped while the app's task already exists, this activity is
        // not the task root. Finishing returns the user to that task without repeating start-up.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                mIsClosedForRunningTask = true;
                finish();
                // Returning here leaves the splash views null. onDestroy's try/catch absorbs the
                // resulting exception.
                return;
            }
        }

        // init application settings for first setups
        AppSettings.setContext(getApplicationContext());

        // MANUAL massage tutorial screen
        AppSettings.setManualMassageTutorialShouldShow(getApplicationContext(), true);

        // generate the hash salt key on first start and store it locally
        if (AppSettings.getIsAppFirstStart(this)) {
            // The flag is cleared before the salt is made, so generateHashSalt runs only on a
            // start the setting reports as first.
            AppSettings.setIsAppfirstStart(this, false);
            AppSettings.generateHashSalt(this);
        }
        setIsDestroyServiceOnBack(true);

        // start Bluetooth
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth. enable() only begins
        // switching on, so the adapter may still be off after this call.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }

        // create obb folder and copy obb file if missing
        checkAndCopyObbFile();

        // init default music info
        MusicHelper.initDefaultMusicInfoSettings(getApplicationContext());

        // delete corrupted music files
        MusicHelper.deleteCorruptedFile(this);

        setIsInTestingMode(false);
        setIsAppShouldEnd(false);

        initView();
        startAnimation();
    }

    /**
     * Request runtime permissions, then go to the welcome screen
     */
    public void checkPermission ()
    {
        // Welcome opens at once only if all three are already granted. INTERNET is granted at
        // install, so in practice the two storage permissions decide.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
            mGoToWelcomeScreenRunnable.run();
        } else {
            // The request code must equal the one checked in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.INTERNET
                    },
                    212);
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 212) {
            // Only the first result, READ_EXTERNAL_STORAGE, decides. An empty result, as from an
            // interrupted request, neither proceeds nor finishes, so the splash stays up.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mGoToWelcomeScreenRunnable.run();
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                this.finish();
            }
        }
    }



    private void initView() {
        // init background
        mSplashCircleImg = (ImageView) findViewById(R.id.splash_circle_img);
        Bitmap bitmap = BitmapHelper.decodeFromRes(getApplicationContext(), R.drawable.splash_circle);
        mSplashCircleImg.setImageBitmap(bitmap);
        // The bitmap is kept as the tag so onDestroy can free it; the tag is read back as a
        // Bitmap.
        mSplashCircleImg.setTag(bitmap);

        // init logo
        mSplashLogoImg = (ImageView) findViewById(R.id.splash_logo_img);
        bitmap = BitmapHelper.decodeFromRes(getApplicationContext(), R.drawable.splash_logo);
        mSplashLogoImg.setImageBitmap(bitmap);
        mSplashLogoImg.setTag(bitmap);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            freeBitmap((Bitmap) mSplashCircleImg.getTag());
            freeBitmap((Bitmap) mSplashLogoImg.getTag());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The services are stopped only when the splash closes without handing off and no task of
        // the app is already running, for example after permission denial.
        if (!mIsWelcomeActivityStarted && !mIsClosedForRunningTask) {
            uInfinityServiceHelper.stopAndkillService();
            stopService(new Intent(this, MusicPlayerService.class));
        }

        System.gc();
    }

    private void startAnimation() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.splash_fade_in);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                mSplashCircleImg.clearAnimation();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The logo fade starts only after the circle fade ends, giving the order circle,
                // logo, permissions.
                mSplashCircleImg.clearAnimation();
                // logo will alpha animate
                startLogoAnimation();
            }
        });
        mSplashCircleImg.startAnimation(anim);
    }

    /**
     * Animate the logo
     */
    private void startLogoAnimation() {
        // start animate logo
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.splash_fade_in);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                mSplashLogoImg.clearAnimation();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mSplashLogoImg.clearAnimation();
                checkPermission();
            }
        });
        // The logo is made visible only as its own fade begins.
        mSplashLogoImg.setVisibility(View.VISIBLE);
        mSplashLogoImg.startAnimation(animation);
    }

    /**
     * 1. Check obb folder exist 2. If not, create obb folder 3. Copy data from assets if the obb
     * file is missing
     */
    private void checkAndCopyObbFile() {
        // obb folder path
        if (!FileHelper.isFolderExist(this, FileHelper.getObbFolderPath(this))) {
            // The folder must exist before the copy thread writes into it.
            FileHelper.createObbFolderPath(this);
        }

        // obb file path
        if (!FileHelper.isFileExist(FileHelper.getObbFilePath(this))) {
            // start an another thread
            new Thread(new Runnable() {

                @Override
                public void run() {
                    AppLog.e("copying obb data files");
                    // onCreate does not wait for this copy, so the obb file can still be
                    // incomplete while the next screens start.
                    FileHelper.copyObbFromAssets(getApplicationContext());
                }
            }).start();
        }
    }

    /**
     * Get Device ID for mixpanel tracking current user
     * 
     * @return the distinct id
     */
    private String getTrackingDistinctId() {
        // A stored id is reused, so tracking stays the same across launches. A new id is generated
        // and stored only when none is stored.
        String distinctId = AppSettings.getMixPanelUniqueUserId(this);
        if (distinctId == null) {
            distinctId = generateDistinctId();
            AppSettings.setMixPanelUniqueUserId(this, distinctId);
        }

        return distinctId;
    }

    private String generateDistinctId() {
        // grab the ANDROID_ID
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // incase we do not get the android ID for some reason
        if (androidId == null) {
            // An empty string keeps getBytes below from throwing; the random bytes and time still
            // vary the digest.
            androidId = "";
        }

        // mix in random bytes so the id stays distinct even when ANDROID_ID is empty
        // the number of bytes to generate for the userId
        final int NUM_RANDOM_BYTES = 32;
        byte[] randomBytes = new byte[NUM_RANDOM_BYTES];
        Random r = new Random();
        r.nextBytes(randomBytes);
        // time-tick now
        Long timeTick = new Date().getTime();

        MessageDigest md = null;
        try {
            // SHA-1 gives a 20-byte digest. Base64 without padding turns that into 27 characters.
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Cannot generate distinct user id");
        }
        md.update(androidId.getBytes());
        md.update(randomBytes);
        md.update(timeTick.byteValue());

        return Base64.encodeToString(md.digest(), Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Override
    public void onBackPressed() {
    }
}
