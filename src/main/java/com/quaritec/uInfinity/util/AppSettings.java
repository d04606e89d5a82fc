/*
 * Persists the app's settings in one private SharedPreferences file and reads them back with
 * fallbacks. Each setter opens an editor, writes one key and commits it synchronously, and each
 * getter supplies its own value for an absent key. Massage settings share one base key with the
 * MassageSettings ordinal appended, and go through a static context that setContext must install
 * first. getSettingsPrefWithIndex turns a missing value into a per-setting default, partly taken
 * from enum ordinals on UI page classes. Music entries are spread over ten keys built from a
 * caller-chosen prefix, and the price is kept as the raw bits of a double inside a long.
 */
package com.quaritec.uInfinity.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaritec.uInfinity.ui.ManualMassageSettingsAirSecondPage;
import com.quaritec.uInfinity.ui.ManualMassageSettingsBackSecondPage;
import com.quaritec.uInfinity.ui.StrengthAdjustmentAirPage;
import com.quaritec.uInfinity.ui.StrengthAdjustmentAirPageLuxe;
import com.quaritec.uInfinity.ui.StrengthAdjustmentBackPage;

import java.math.BigInteger;
import java.security.SecureRandom;

public class AppSettings {
	/**
	 * Each constant's ordinal, not its name, is the index appended to KEY_MASSAGE_SETTINGS.
	 * Inserting, removing or reordering constants therefore moves every later setting onto another
	 * stored slot, so new settings belong at the end. For example BACK_FIRST_DIRECTION has ordinal
	 * 2 and is stored as KEY_MASSAGE_SETTINGS_2.
	 */
	public enum MassageSettings {
		/**
		 * Has no branch in getSettingsPrefWithIndex, so reading it before anything is stored
		 * yields -1.
		 */
		SETTINGS_VERSION,
		//BACK
		BACK_FIRST_TYPE, // BackType, default 2
		BACK_FIRST_DIRECTION, // default 3
		BACK_FIRST_WIDTH, // 0
		BACK_FIRST_TYPE_SPEED, // 1
		BACK_FIRST_BACK_ROLLING, // 3
		BACK_FIRST_NECK_ROLLING, // 3
		BACK_FIRST_BUTT_ROLLING, // 3
		BACK_FIRST_ROLLING_SPEED, // 1
		BACK_SECOND_LOWER_BACK, // DEFAULT_LEVEL_LOWER_BACK
		BACK_SECOND_SHOULDER, // DEFAULT_LEVEL_SHOULDER
		//AIR
		AIR_FIRST_HEAD,
		AIR_FIRST_UPPER_ARM, // 3
		AIR_FIRST_LOWER_ARM, // 3
		AIR_FIRST_THIGH, // 3
		AIR_FIRST_SEAT, // 3
		AIR_SECOND_UPPER_ARM, // DEFAULT_LEVEL_UPPER_ARMS
		AIR_SECOND_LOWER_ARM, // DEFAULT_LEVEL_LOWER_ARMS
		AIR_SECOND_THIGH, // DEFAULT_LEVEL_THIGHS
		AIR_SECOND_SEAT, // DEFAULT_LEVEL_SEAT
		//FOOT
		FOOT_WARM_AIR, // 3
		FOOT_CALF_GLIDE, // 3
		FOOT_VIBRATION, // 3
		//AUTO FOOT
		AUTO_FOOT_WARM_AIR, // 3
		AUTO_FOOT_CALF_GLIDE, // 0 for chair, 1 for airbed
		AUTO_FOOT_CALF_GLIDE_AIR_BED,
		AUTO_FOOT_VIBRATION, // 0 for chair, 3 for airbed
		AUTO_FOOT_VIBRATION_AIR_BED,
		//AUTO STRENGTH
		AUTO_STRENGTH_AIR_HEAD,
		AUTO_STRENGTH_AIR_UPPER_ARM,
		AUTO_STRENGTH_AIR_LOWER_ARM,
		AUTO_STRENGTH_AIR_THIGH,
		AUTO_STRENGTH_AIR_SEAT,
		AUTO_STRENGTH_BACK_SHOULDER,
		AUTO_STRENGTH_BACK_LOWER_BACK,
		/**
		 * These six sit after the AUTO_STRENGTH group rather than beside related settings. Moving
		 * them would change their ordinals and orphan values already stored. Unset defaults are
		 * the luxe head level for AIR_SECOND_HEAD, 2 for the AUTO_HEAD pair and BACK_WARM_AIR, and
		 * 3 for the MANUAL_HEAD pair.
		 */
		AIR_SECOND_HEAD,
		AUTO_HEAD_AIR,
		AUTO_HEAD_TAPPING,
		BACK_WARM_AIR,
		MANUAL_HEAD_AIR,
		MANUAL_HEAD_TAPPING
	}

	/**
	 * Timer lengths in minutes; getMassageTimer falls back to VALUE_TIMER_15_MIN when nothing is
	 * stored.
	 */
	public static final int VALUE_TIMER_5_MIN = 5;
	public static final int VALUE_TIMER_10_MIN = 10;
    public static final int VALUE_TIMER_15_MIN = 15;

    private static final String SHARED_PREF_NAME = "uinfinity_pref";
    private static final String KEY_IS_APP_FIRST_START = "KEY_IS_APP_FIRST_START";
    private static final String KEY_APP_LANGUAGE = "KEY_APP_LANGUAGE";
    /**
     * Base key for all massage settings; the stored key is this text plus "_" plus the setting's
     * ordinal.
     */
    private static final String KEY_MASSAGE_SETTINGS = "KEY_MASSAGE_SETTINGS";
    private static final String KEY_MASSAGE_TIMER = "KEY_MASSAGE_TIMER";
    private static final String KEY_CONNECTED_DEVICE_MAC_ADDR = "KEY_CONNECTED_DEVICE_MAC_ADDR";
    private static final String KEY_HASH_SALT = "KEY_HASH_SALT";
    private static final String KEY_UNFINISH_DOWNLOAD_PROG = "KEY_UNFINISH_DOWNLOAD_PROG";
    private static final String KEY_UNFINISH_DOWNLOAD_MUSIC = "KEY_UNFINISH_DOWNLOAD_MUSIC";
    private static final String KEY_MANUAL_MASSAGE_TUTORIAL_SHOULD_SHOW = "KEY_MANUAL_MASSAGE_TUTORIAL_SHOULD_SHOW";
    private static final String KEY_LICENCE_AGREED = "KEY_LICENCE_AGREED";
    private static final String KEY_MUSIC_INFO = "KEY_MUSIC_INFO";

    public static final String SUFFIX_DEFAULT_MUSIC_ENERGIZE = "SUFFIX_DEFAULT_MUSIC_ENERGIZE";
    public static final String SUFFIX_DEFAULT_MUSIC_BALANCE = "SUFFIX_DEFAULT_MUSIC_BALANCE";
    public static final String SUFFIX_DEFAULT_MUSIC_RELAX = "SUFFIX_DEFAULT_MUSIC_RELAX";
    /**
     * Appended after the prefix, one per music field, so that each field of an entry gets its own
     * preference key.
     */
    private static final String SUFFIX_MUSIC_ID = "SUFFIX_MUSIC_ID";
    private static final String SUFFIX_MUSIC_APPLE_ID = "SUFFIX_MUSIC_APPLE_ID";
    private static final String SUFFIX_MUSIC_ANDROID_ID = "SUFFIX_MUSIC_ANDROID_ID";
    private static final String SUFFIX_MUSIC_ACTIVE_FLAG = "SUFFIX_MUSIC_ACTIVE_FLAG";
    private static final String SUFFIX_MUSIC_DEFAULT_FLAG = "SUFFIX_MUSIC_DEFAULT_FLAG";
    private static final String SUFFIX_MUSIC_PRICE = "SUFFIX_MUSIC_PRICE";
    private static final String SUFFIX_MUSIC_BINARY_FILE = "SUFFIX_MUSIC_BINARY_FILE";
    private static final String SUFFIX_MUSIC_NAME_TC = "SUFFIX_MUSIC_NAME_TC";
    private static final String SUFFIX_MUSIC_NAME_SC = "SUFFIX_MUSIC_NAME_SC";
    private static final String SUFFIX_MUSIC_NAME_EN = "SUFFIX_MUSIC_NAME_EN";
    
    private static final String KEY_MIXPANEL_DISTINCT_ID_NAME = "Mixpanel $distinctid";

    /**
     * Used only by the settings index methods and by getMassageTimer when it is passed null; every
     * other method uses the context its caller passes in.
     */
    private static Context sAppContext;

    /**
     * Must run before setSettingsPrefWithIndex, getSettingsPrefWithIndex or getMassageTimer(null).
     * Until then sAppContext is null, and those calls throw NullPointerException inside
     * getSharedPreferences.
     */
    public static void setContext(Context context) {
        sAppContext = context;
    }

    /**
     * Every accessor goes through here, so all values live in the single MODE_PRIVATE file named
     * by SHARED_PREF_NAME. The platform caches the instance per file name, so calling this on each
     * access does not reload the file.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPrefs;
    }

    /**
     * commit writes to storage synchronously on the calling thread and returns a success flag. The
     * typed setters here do not check that flag.
     */
    private static void setBooleanPref(Context context, String key, boolean value) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        SharedPreferences.Editor sharedEditor = sharedPref.edit();
        sharedEditor.putBoolean(key, value);
        sharedEditor.commit();
    }

    private static void setIntPref(Context context, String key, int value) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        SharedPreferences.Editor sharedEditor = sharedPref.edit();
        sharedEditor.putInt(key, value);
        sharedEditor.commit();
    }

    /**
     * SharedPreferences has no double type, so the double's IEEE 754 bit pattern is stored as a
     * long. The exact value survives the round trip, for example 1.99 reads back as 1.99, with
     * none of the precision loss a float would cause.
     */
    private static void setLongPrefForDouble(Context context, String key, double value) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        SharedPreferences.Editor sharedEditor = sharedPref.edit();
        sharedEditor.putLong(key, Double.doubleToLongBits(value));
        sharedEditor.commit();
    }

    private static double getDoubleFromLongPref(Context context, String key) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        // An absent key yields 0L, whose bits decode to 0.0, so an unset price reads as zero.
        return Double.longBitsToDouble(sharedPref.getLong(key, 0L));
    }

    private static void setStringPref(Context context, String key, String value) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        SharedPreferences.Editor sharedEditor = sharedPref.edit();
        sharedEditor.putString(key, value);
        sharedEditor.commit();
    }

    /**
     * The index becomes part of the key: key "K" with index 4 is stored as "K_4", and the matching
     * getter must use the same pair.
     */
    private static void setBooleanPrefWithIndex(Context context, String key, boolean value, int index) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        SharedPreferences.Editor sharedEditor = sharedPref.edit();
        sharedEditor.putBoolean(key + "_" + index, value);
        sharedEditor.commit();
    }

    private static boolean getBooleanPrefWithIndex(Context context, String key, int index) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        // An index that was never written reads as false.
        return sharedPref.getBoolean(key + "_" + index, false);
    }

    /**
     * With KEY_MASSAGE_SETTINGS and index 5 the stored key is "KEY_MASSAGE_SETTINGS_5".
     */
    public static void setIntPrefWithIndex(Context context, String key, int value, int index) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        SharedPreferences.Editor sharedEditor = sharedPref.edit();
        sharedEditor.putInt(key + "_" + index, value);
        sharedEditor.commit();
    }

    public static int getIntPrefWithIndex(Context context, String key, int index) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        // -1 marks an absent value, so a caller cannot tell a stored -1 from a missing key.
        return sharedPref.getInt(key + "_" + index, -1);
    }

    /**
     * prefenceKey is expected to be a MassageSettings ordinal. The value is stored as given, with
     * no range check.
     */
    public static void setSettingsPrefWithIndex(int prefenceKey, int value) {
        setIntPrefWithIndex(sAppContext, KEY_MASSAGE_SETTINGS, value, prefenceKey);
    }

    // Returns the stored value, or the setting's default when nothing is stored (-1 if it has none)
    public static int getSettingsPrefWithIndex(int prefenceKey) {
        // Example: for BACK_FIRST_DIRECTION (ordinal 2) with nothing stored,
        // KEY_MASSAGE_SETTINGS_2 reads -1, the first branch matches, and 3 is returned.
        int returnValue = getIntPrefWithIndex(sAppContext, KEY_MASSAGE_SETTINGS, prefenceKey);
        // An explicitly stored -1 is also replaced by the default, because it cannot be told apart
        // from absence.
        if (returnValue == -1) {
            if (prefenceKey == MassageSettings.BACK_FIRST_DIRECTION.ordinal()) {
                returnValue = 3;
            } else if (prefenceKey == MassageSettings.BACK_FIRST_TYPE_SPEED.ordinal()) {
                returnValue = 1;
            } else if (prefenceKey == MassageSettings.BACK_FIRST_TYPE.ordinal()) {
                returnValue = 2;
            } else if (prefenceKey == MassageSettings.BACK_FIRST_WIDTH.ordinal()) {
                returnValue = 0;
            } else if (prefenceKey == MassageSettings.BACK_FIRST_BACK_ROLLING.ordinal() ||
                    prefenceKey == MassageSettings.BACK_FIRST_NECK_ROLLING.ordinal() ||
                    prefenceKey == MassageSettings.BACK_FIRST_BUTT_ROLLING.ordinal()) {
                returnValue = 3;
            } else if (prefenceKey == MassageSettings.BACK_FIRST_ROLLING_SPEED.ordinal()) {
                returnValue = 1;
            } else if (prefenceKey == MassageSettings.BACK_SECOND_LOWER_BACK.ordinal()) {
                // Several defaults are ordinals of enum constants on UI page classes. Reordering
                // those enums changes the level returned here for a setting that has never been
                // stored.
                returnValue = ManualMassageSettingsBackSecondPage.DEFAULT_LEVEL_LOWER_BACK.ordinal();
            } else if (prefenceKey == MassageSettings.BACK_SECOND_SHOULDER.ordinal()) {
                returnValue = ManualMassageSettingsBackSecondPage.DEFAULT_LEVEL_SHOULDER.ordinal();
            } else if (prefenceKey == MassageSettings.AIR_FIRST_UPPER_ARM.ordinal() ||
                    prefenceKey == MassageSettings.AIR_FIRST_LOWER_ARM.ordinal() ||
                    prefenceKey == MassageSettings.AIR_FIRST_THIGH.ordinal() ||
                    prefenceKey == MassageSettings.AIR_FIRST_SEAT.ordinal()) {
                returnValue = 3;
            } else if (prefenceKey == MassageSettings.AIR_SECOND_UPPER_ARM.ordinal()) {
                returnValue = ManualMassageSettingsAirSecondPage.DEFAULT_LEVEL_UPPER_ARMS.ordinal();
            } else if (prefenceKey == MassageSettings.AIR_SECOND_LOWER_ARM.ordinal()) {
                returnValue = ManualMassageSettingsAirSecondPage.DEFAULT_LEVEL_LOWER_ARMS.ordinal();
            } else if (prefenceKey == MassageSettings.AIR_SECOND_THIGH.ordinal()) {
                returnValue = ManualMassageSettingsAirSecondPage.DEFAULT_LEVEL_THIGHS.ordinal();
            } else if (prefenceKey == MassageSettings.AIR_SECOND_SEAT.ordinal()) {
                returnValue = ManualMassageSettingsAirSecondPage.DEFAULT_LEVEL_SEAT.ordinal();
            } else if (prefenceKey == MassageSettings.FOOT_WARM_AIR.ordinal() ||
                       prefenceKey == MassageSettings.FOOT_CALF_GLIDE.ordinal() ||
                       prefenceKey == MassageSettings.FOOT_VIBRATION.ordinal() ||
                       prefenceKey == MassageSettings.AUTO_FOOT_WARM_AIR.ordinal()) {
                returnValue = 3;
            } else if (prefenceKey == MassageSettings.AUTO_FOOT_CALF_GLIDE.ordinal()) {
                returnValue = 0;
            } else if (prefenceKey == MassageSettings.AUTO_FOOT_CALF_GLIDE_AIR_BED.ordinal()) {
                returnValue = 1;
            } else if (prefenceKey == MassageSettings.AUTO_FOOT_VIBRATION.ordinal()) {
                returnValue = 0;
            } else if (prefenceKey == MassageSettings.AUTO_FOOT_VIBRATION_AIR_BED.ordinal()) {
                returnValue = 3;
            } else if (prefenceKey == MassageSettings.AUTO_STRENGTH_AIR_UPPER_ARM.ordinal()) {
                returnValue = StrengthAdjustmentAirPage.DEFAULT_LEVEL_UPPER_ARMS.ordinal();
            } else if (prefenceKey == MassageSettings.AUTO_STRENGTH_AIR_LOWER_ARM.ordinal()) {
                returnValue = StrengthAdjustmentAirPage.DEFAULT_LEVEL_LOWER_ARMS.ordinal();
            } else if (prefenceKey == MassageSettings.AUTO_STRENGTH_AIR_THIGH.ordinal()) {
                returnValue = StrengthAdjustmentAirPage.DEFAULT_LEVEL_THIGHS.ordinal();
            } else if (prefenceKey == MassageSettings.AUTO_STRENGTH_AIR_SEAT.ordinal()) {
                returnValue = StrengthAdjustmentAirPage.DEFAULT_LEVEL_SEAT.ordinal();
            } else if (prefenceKey == MassageSettings.AUTO_STRENGTH_BACK_SHOULDER.ordinal()) {
                returnValue = StrengthAdjustmentBackPage.DEFAULT_LEVEL_SHOULDER.ordinal();
            } else if (prefenceKey == MassageSettings.AUTO_STRENGTH_BACK_LOWER_BACK.ordinal()) {
                returnValue = StrengthAdjustmentBackPage.DEFAULT_LEVEL_LOWER_BACK.ordinal();
            } else if (prefenceKey == MassageSettings.AUTO_HEAD_AIR.ordinal() ||
                    prefenceKey == MassageSettings.AUTO_HEAD_TAPPING.ordinal()) {
                returnValue = 2;
            } else if (prefenceKey == MassageSettings.AIR_SECOND_HEAD.ordinal()) {
                returnValue = StrengthAdjustmentAirPageLuxe.DEFAULT_LEVEL_HEAD.ordinal();
            } else if (prefenceKey == MassageSettings.AUTO_STRENGTH_AIR_HEAD.ordinal()) {
                returnValue = StrengthAdjustmentAirPageLuxe.DEFAULT_LEVEL_HEAD.ordinal();
            } else if (prefenceKey == MassageSettings.BACK_WARM_AIR.ordinal()) {
                returnValue = 2;
            } else if (prefenceKey == MassageSettings.MANUAL_HEAD_AIR.ordinal() ||
                    prefenceKey == MassageSettings.MANUAL_HEAD_TAPPING.ordinal()) {
                returnValue = 3;
            }
        }
        // Ordinals without a branch, such as SETTINGS_VERSION and AIR_FIRST_HEAD, fall through and
        // return -1.
        return returnValue;
    }

    public static void  setIsAppfirstStart(Context context, boolean isAppFirstStart) {
        setBooleanPref(context, KEY_IS_APP_FIRST_START, isAppFirstStart);
    }

    /**
     * Reads true until setIsAppfirstStart stores false, so a fresh install counts as a first
     * start.
     */
    public static boolean getIsAppFirstStart(Context context) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        boolean result = sharedPref.getBoolean(KEY_IS_APP_FIRST_START, true);
        return result;
    }

    public static void  setAppLanguage(Context context, int appLanguage) {
        setIntPref(context, KEY_APP_LANGUAGE, appLanguage);
    }

    public static int getAppLanguage(Context context) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        // Without a stored value the language is 0.
        int result = sharedPref.getInt(KEY_APP_LANGUAGE, 0);
        return result;
    }

    public static void setMassageTimer(Context context, int minute) {
        setIntPref(context, KEY_MASSAGE_TIMER, minute);
    }

    public static int getMassageTimer(Context context) {
        // A null context falls back to the static context, which setContext must already have set.
        if (context == null) {
            context = sAppContext;
        }
        SharedPreferences sharedPref = getSharedPreferences(context);
        int result = sharedPref.getInt(KEY_MASSAGE_TIMER, VALUE_TIMER_15_MIN);
        return result;
    }

    public static void setConnectedDeviceMacAddr(Context context, String macAddr) {
        setStringPref(context, KEY_CONNECTED_DEVICE_MAC_ADDR, macAddr);
    }

    public static String getConnectedDeviceMacAddr(Context context) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        // Returns an empty string when no device address has been saved.
        String result = sharedPref.getString(KEY_CONNECTED_DEVICE_MAC_ADDR, "");
        return result;
    }

    /**
     * Draws 130 random bits and saves them as base-32 text. That is at most 26 digits, since 130 /
     * 5 = 26, and fewer when the top digits are zero. Each call replaces any earlier salt, so
     * values derived from the old salt will no longer match.
     */
    public static void generateHashSalt(Context context) {
        SecureRandom random = new SecureRandom();
        BigInteger salt = new BigInteger(130, random);
        setStringPref(context, KEY_HASH_SALT, salt.toString(32));
    }

    public static String getHashSalt(Context context) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        // Empty until generateHashSalt has run at least once.
        String result = sharedPref.getString(KEY_HASH_SALT, "");
        return result;
    }

    public static void setUnFinishDownloadMusic(Context context, String musicID) {
        setStringPref(context, KEY_UNFINISH_DOWNLOAD_MUSIC, musicID);
    }

    public static String getUnFinishDownloadMusic(Context context) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        // Empty string when no unfinished download has been recorded.
        String result = sharedPref.getString(KEY_UNFINISH_DOWNLOAD_MUSIC, "");
        return result;
    }

    public static void setUnFinishDownloadProg(Context context, boolean isProcess) {
        setBooleanPref(context, KEY_UNFINISH_DOWNLOAD_PROG, isProcess);
    }

    public static boolean getUnFinishDownloadProg(Context context) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        // False unless setUnFinishDownloadProg stored true.
        boolean result =  sharedPref.getBoolean(KEY_UNFINISH_DOWNLOAD_PROG, false);
        return result;
    }

    public static void setManualMassageTutorialShouldShow(Context context, boolean shouldShow) {
        setBooleanPref(context, KEY_MANUAL_MASSAGE_TUTORIAL_SHOULD_SHOW, shouldShow);
    }

    public static boolean getManualMassageTutorialShouldShow(Context context) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        // Defaults to true, so the tutorial counts as due until it is explicitly turned off.
        boolean result =  sharedPref.getBoolean(KEY_MANUAL_MASSAGE_TUTORIAL_SHOULD_SHOW, true);
        return result;
    }

    public static void setLicenceAccepted(Context context, boolean isAccepted) {
        setBooleanPref(context, KEY_LICENCE_AGREED, isAccepted);
    }

    public static boolean getLicenceAccepted(Context context) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        // False until the licence is explicitly accepted.
        boolean result =  sharedPref.getBoolean(KEY_LICENCE_AGREED, false);
        return result;
    }

    /**
     * Key layout is KEY_MUSIC_INFO_<prefix>_<suffix>. For example, prefix
     * SUFFIX_DEFAULT_MUSIC_RELAX with the id suffix gives
     * KEY_MUSIC_INFO_SUFFIX_DEFAULT_MUSIC_RELAX_SUFFIX_MUSIC_ID. Two different prefixes therefore
     * never share fields.
     */
    private static String getBaseMusicKey(String prefix) {
        return KEY_MUSIC_INFO + "_" + prefix;
    }

    private static String getMusicKeyId(String prefix) {
        return getBaseMusicKey(prefix) + "_" + SUFFIX_MUSIC_ID;
    }

    private static String getMusicKeyAppleId(String prefix) {
        return getBaseMusicKey(prefix) + "_" + SUFFIX_MUSIC_APPLE_ID;
    }

    private static String getMusicKeyAndroidId(String prefix) {
        return getBaseMusicKey(prefix) + "_" + SUFFIX_MUSIC_ANDROID_ID;
    }

    private static String getMusicKeyActiveFlag(String prefix) {
        return getBaseMusicKey(prefix) + "_" + SUFFIX_MUSIC_ACTIVE_FLAG;
    }

    private static String getMusicKeyDefaultFlag(String prefix) {
        return getBaseMusicKey(prefix) + "_" + SUFFIX_MUSIC_DEFAULT_FLAG;
    }

    private static String getMusicKeyPrice(String prefix) {
        return getBaseMusicKey(prefix) + "_" + SUFFIX_MUSIC_PRICE;
    }

    private static String getMusicKeyBinaryFile(String prefix) {
        return getBaseMusicKey(prefix) + "_" + SUFFIX_MUSIC_BINARY_FILE;
    }

    private static String getMusicKeyNameTc(String prefix) {
        return getBaseMusicKey(prefix) + "_" + SUFFIX_MUSIC_NAME_TC;
    }

    private static String getMusicKeyNameSc(String prefix) {
        return getBaseMusicKey(prefix) + "_" + SUFFIX_MUSIC_NAME_SC;
    }

    private static String getMusicKeyNameEn(String prefix) {
        return getBaseMusicKey(prefix) + "_" + SUFFIX_MUSIC_NAME_EN;
    }

    /**
     * Overwrites all ten fields for the prefix, each in its own edit and commit, so a reader
     * running at the same time can see a mix of old and new fields. Passing null for a string
     * removes that key, per the SharedPreferences contract, and its getter then returns an empty
     * string.
     */
    public static void setMusicInfo(Context context, String prefix, String id, String appleId,
                                    String androidId, boolean activeFlag, boolean defaultFlag,
                                    double price, String binaryFile, String nameTc, String nameSc,
                                    String nameEn) {
        setStringPref(context, getMusicKeyId(prefix), id);
        setStringPref(context, getMusicKeyAppleId(prefix), appleId);
        setStringPref(context, getMusicKeyAndroidId(prefix), androidId);
        setBooleanPref(context, getMusicKeyActiveFlag(prefix), activeFlag);
        setBooleanPref(context, getMusicKeyDefaultFlag(prefix), defaultFlag);
        setLongPrefForDouble(context, getMusicKeyPrice(prefix), price);
        setStringPref(context, getMusicKeyBinaryFile(prefix), binaryFile);
        setStringPref(context, getMusicKeyNameTc(prefix), nameTc);
        setStringPref(context, getMusicKeyNameSc(prefix), nameSc);
        setStringPref(context, getMusicKeyNameEn(prefix), nameEn);
    }

    public static String getMusicInfoId(Context context, String prefix) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        String result = sharedPref.getString(getMusicKeyId(prefix), "");
        return result;
    }

    public static String getMusicInfoAppleId(Context context, String prefix) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        String result = sharedPref.getString(getMusicKeyAppleId(prefix), "");
        return result;
    }

    public static String getMusicInfoAndroidId(Context context, String prefix) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        String result = sharedPref.getString(getMusicKeyAndroidId(prefix), "");
        return result;
    }

    /**
     * An entry never written through setMusicInfo reads as inactive.
     */
    public static boolean getMusicInfoActiveFlag(Context context, String prefix) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        boolean result = sharedPref.getBoolean(getMusicKeyActiveFlag(prefix), false);
        return result;
    }

    /**
     * Likewise false for a prefix with no stored entry.
     */
    public static boolean getMusicInfoDefaultFlag(Context context, String prefix) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        boolean result = sharedPref.getBoolean(getMusicKeyDefaultFlag(prefix), false);
        return result;
    }
    
    /**
     * Decodes the long bits written by setLongPrefForDouble; an unknown prefix gives 0.0.
     */
    public static double getMusicInfoPrice(Context context, String prefix) {
        double result = getDoubleFromLongPref(context, getMusicKeyPrice(prefix));
        return result;
    }

    public static String getMusicInfoBinaryFile(Context context, String prefix) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        String result = sharedPref.getString(getMusicKeyBinaryFile(prefix), "");
        return result;
    }

    public static String getMusicInfoNameTc(Context context, String prefix) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        String result = sharedPref.getString(getMusicKeyNameTc(prefix), "");
        return result;
    }

    public static String getMusicInfoNameSc(Context context, String prefix) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        String result = sharedPref.getString(getMusicKeyNameSc(prefix), "");
        return result;
    }

    public static String getMusicInfoNameEn(Context context, String prefix) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        String result = sharedPref.getString(getMusicKeyNameEn(prefix), "");
        return result;
    }

    public static void setMixPanelUniqueUserId(Context context, String uniqueUserId) {
        setStringPref(context, KEY_MIXPANEL_DISTINCT_ID_NAME, uniqueUserId);
    }

    public static String getMixPanelUniqueUserId(Context context) {
        SharedPreferences sharedPref = getSharedPreferences(context);
        // Unlike the other string getters, this one returns null when unset, so callers must check
        // for null rather than for an empty string.
        String result = sharedPref.getString(KEY_MIXPANEL_DISTINCT_ID_NAME, null);
        return result;
    }
}
