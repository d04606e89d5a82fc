/*
 * Holds the string keys for the fields of a downloadable program record, where each text field has
 * TC, EN and SC variants. Three lookups read the app language index from AppSettings and return
 * the key variant to use for the program name, the detail description or the short description.
 */
package com.quaritec.uInfinity.util;

import android.content.Context;

public class DownloadProgramListKey {

    public static final String KEY_ID = "Id";
    public static final String KEY_PROGRAM_NAME_TC = "ProgramNameTC";
    public static final String KEY_PROGRAM_NAME_EN = "ProgramNameEN";
    public static final String KEY_PROGRAM_NAME_SC = "ProgramNameSC";
    public static final String KEY_SHORT_DESC_TC = "ShortDescriptionTC";
    public static final String KEY_SHORT_DESC_EN = "ShortDescriptionEN";
    public static final String KEY_SHORT_DESC_SC = "ShortDescriptionSC";
    public static final String KEY_DETAIL_DESC_TC = "DetailDescriptionTC";
    public static final String KEY_DETAIL_DESC_SC = "DetailDescriptionSC";
    public static final String KEY_DETAIL_DESC_EN = "DetailDescriptionEN";
    public static final String KEY_PRICE = "Price";
    public static final String KEY_THUMBNAIL = "Thumbnail";
    public static final String KEY_BITMAP = "Bitmap";
    public static final String KEY_SLOT_NUMBER = "SlotNumber";
    public static final String KEY_MENU_ON = "MenuOn";
    public static final String KEY_MENU_OFF = "MenuOff";
    public static final String KEY_ICON = "Icon";
    public static final String KEY_ACTIVE_FLAG = "ActiveFlag";
    public static final String KEY_APPLE_PRODUCT_ID = "AppleProductId";
    public static final String KEY_ANDROID_PRODUCT_ID = "AndroidProductId";
    public static final String KEY_BINARY_FILE = "BinaryFile";


    // key that store is file downloaded
    public static final String KEY_IS_LOADED = "KEY_IS_LOADED";

    /**
     * Language index 0 picks the EN key, 1 the TC key and 2 the SC key. Any other index falls
     * through the switch and returns null, so a caller that uses the result as a map key gets null
     * rather than a default language.
     */
    public static String getCurrentLanguageProgramName(Context context){
        switch (AppSettings.getAppLanguage(context)){
            case 0:
                return DownloadProgramListKey.KEY_PROGRAM_NAME_EN;
            case 1:
                return DownloadProgramListKey.KEY_PROGRAM_NAME_TC;
            case 2:
                return DownloadProgramListKey.KEY_PROGRAM_NAME_SC;
        }
        return null;
    }

    /**
     * Uses the same index mapping as the program-name lookup but returns the detail-description
     * key. For example, index 2 gives "DetailDescriptionSC".
     */
    public static String getCurrentLanguageDetailDesc(Context context){
        switch (AppSettings.getAppLanguage(context)){
            case 0:
                return DownloadProgramListKey.KEY_DETAIL_DESC_EN;
            case 1:
                return DownloadProgramListKey.KEY_DETAIL_DESC_TC;
            case 2:
                return DownloadProgramListKey.KEY_DETAIL_DESC_SC;
        }
        return null;
    }

    /**
     * Uses the same mapping again for the short description. An unknown index yields null here
     * too, with no fallback to any language.
     */
    public static String getCurrentLanguageShortDesc(Context context){
        switch (AppSettings.getAppLanguage(context)){
            case 0:
                return DownloadProgramListKey.KEY_SHORT_DESC_EN;
            case 1:
                return DownloadProgramListKey.KEY_SHORT_DESC_TC;
            case 2:
                return DownloadProgramListKey.KEY_SHORT_DESC_SC;
        }
        return null;
    }

}
