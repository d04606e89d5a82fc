/*
 * Holds the field keys of a downloadable music record plus KEY_IS_DOWNLOADED for the stored
 * downloaded state. It also picks the music name key that matches the app's language.
 */
package com.quaritec.uInfinity.util;

import android.content.Context;

public class MusicListKey {

    public static final String KEY_ID = "Id";
    public static final String KEY_NAME_TC = "MusicNameTC";
    public static final String KEY_NAME_SC = "MusicNameSC";
    public static final String KEY_NAME_EN = "MusicNameEN";
    public static final String KEY_ACTIVE_FLAG = "ActiveFlag";
    public static final String KEY_APPLE_PRODUCT_ID = "AppleProductId";
    public static final String KEY_ANDROID_PRODUCT_ID = "AndroidProductId";
    public static final String KEY_BINARY_FILE = "BinaryFile";
    public static final String KEY_PRICE = "Price";
    public static final String KEY_DEFAULT_FLAG = "DefaultFlag";

    // key that store is file downloaded
    public static final String KEY_IS_DOWNLOADED = "KEY_IS_DOWNLOADED";

    /**
     * return current language music name key for pre-definded download music list
     * @return current language music name
     */
    public static String getCurrentLanguageMusicNameKey(Context context){
        // Index 0 gives "MusicNameEN", 1 gives "MusicNameTC" and 2 gives "MusicNameSC", while any
        // other index returns null. MusicHelper.getCurrentLanguageMusicKey applies the same
        // mapping, so a change here must be repeated there.
        switch (AppSettings.getAppLanguage(context)){
            case 0:
                return MusicListKey.KEY_NAME_EN;
            case 1:
                return MusicListKey.KEY_NAME_TC;
            case 2:
                return MusicListKey.KEY_NAME_SC;
        }
        return null;
    }
}
