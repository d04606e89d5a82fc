/*
 * Picks the app's display language and its matching font. On first start it maps the device
 * locale, or the AppConfig debug override, to one of three language indices stored through
 * AppSettings; later starts read that stored index back. The index becomes a locale code, the code
 * becomes a Locale pushed into the context's resource configuration, and the code is then mapped
 * back to an index and saved again. Fonts follow the stored index: getFontName picks an asset file
 * name, and getTypeFace loads it once per name into static fields shared by all callers.
 */
package com.quaritec.uInfinity.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;

import java.util.Locale;

public class AppLanguage {

	/**
	 * zh, zh_CN, en (zh_TW)
	 */
	public static final int DISPLAY_LANG_ENG = 0;
	public static final int DISPLAY_LANG_TRAD_CHI = 1;
	public static final int DISPLAY_LANG_SIMP_CHI = 2;

	private static final String LOCALE_CODE_ENG = "en";
	private static final String LOCALE_CODE_TRAD_CHI = "zh";
	/**
	 * Only zh_TW is ever applied for traditional Chinese, while plain zh serves as a substring
	 * test when reading device locales.
	 */
	private static final String LOCALE_CODE_TRAD_CHI_TW = "zh_TW";
	private static final String LOCALE_CODE_SIMP_CHI = "zh_CN";

	
	/**
	 * These are file names under the fonts asset folder, and getTypeFace matches requested names
	 * against these exact strings.
	 */
	private static final String FONT_NAME_ENG = "FS Albert.otf";
	private static final String FONT_NAME_TRAD_CHI = "HeiTASC-Medium.TTF";
	private static final String FONT_NAME_SIMP_CHI = "HeiSASC-Medium.TTF";
	
	private static final String FONT_NAME_ENG_BOLD = "FS Albert-Bold.otf";
	private static final String FONT_NAME_TRAD_CHI_BOLD = "HeiTASC-Bold.TTF";
	private static final String FONT_NAME_SIMP_CHI_BOLD = "HeiSASC-Bold.TTF";

	/**
	 * Fonts follow the index stored here, so this must run before getFontName is used. A
	 * DEBUG_TEST_LANG above zero overrides the device locale, but only on first start.
	 */
	public static void initLanguageSetting(Context context) {
		if (AppSettings.getIsAppFirstStart(context)) {
			if (AppConfig.DEBUG_TEST_LANG > 0) {
				AppSettings.setAppLanguage(context, AppConfig.DEBUG_TEST_LANG);
				AppLanguage.setLanguage(context,
						AppConfig.DEBUG_TEST_LANG);
			} else {
				// Locale.toString gives forms such as en_US or zh_TW, which getLanguageIdx then
				// classifies.
				String localeLang = Locale.getDefault().toString();
				int lang = getLanguageIdx(localeLang);
				AppSettings.setAppLanguage(context, lang);
				setLanguage(context, lang);
			}
		} else {
			int appLang = AppSettings.getAppLanguage(context); 
			setLanguage(context, getLocaleLanguage(appLang));
		}

	}

	/**
	 * Exactly zh_CN gives simplified Chinese, any other string containing zh gives traditional
	 * (for example zh_TW or zh_HK), and everything else, such as en_US, gives English.
	 */
	private static int getLanguageIdx(String localeLang) {
		int lang = DISPLAY_LANG_ENG;
		if (!localeLang.equals(LOCALE_CODE_SIMP_CHI)
				&& localeLang.contains(LOCALE_CODE_TRAD_CHI)) {
			// not simple chinese and contains traditional chinese (zh)
			// ..e.g. zh_TW
			lang = DISPLAY_LANG_TRAD_CHI;
		} else if (localeLang.equals(LOCALE_CODE_SIMP_CHI)) {
			lang = DISPLAY_LANG_SIMP_CHI;
		}
		return lang;
	}

	private static String getLocaleLanguage(int appLangId) {
		String langCode = LOCALE_CODE_ENG;

		// Unknown indices fall through default into the English case, so an index of 7 yields en.
		switch (appLangId) {
		case DISPLAY_LANG_TRAD_CHI:
			langCode = LOCALE_CODE_TRAD_CHI_TW;
			break;
		case DISPLAY_LANG_SIMP_CHI:
			langCode = LOCALE_CODE_SIMP_CHI;
			break;
		default:
		case DISPLAY_LANG_ENG:
			break;
		}

		AppLog.i("getDisplayLanguage: " + langCode);
		return langCode;
	}

	/**
	 * Codes are compared by reference, so langCode is expected to be one of the constants from
	 * getLocaleLanguage. en becomes en_US, zh_CN stays zh_CN, and any other code becomes zh_TW.
	 */
	private static void setLanguage(Context context, String langCode) {
		String lang = (langCode == LOCALE_CODE_ENG) ? "en" : "zh";
		String counName = (langCode == LOCALE_CODE_ENG) ? "US" : (langCode == LOCALE_CODE_SIMP_CHI) ? "CN" : "TW";
		
		// Only the country is checked, so when the resources already use the target country
		// nothing is applied or saved.
		if (context.getResources().getConfiguration().locale.getCountry().equals(counName)) {
			return;
		}
		AppLog.i("setLanguage: " + langCode);

		Locale locale = new Locale(lang,counName);
		Locale.setDefault(locale);
		android.content.res.Configuration config = new android.content.res.Configuration();
		config.locale = locale;
		// After the update, the code is turned back into an index and stored, so zh_TW saves
		// traditional Chinese and AppSettings matches what was applied.
		context.getResources().updateConfiguration(config,
				context.getResources().getDisplayMetrics());
		
		// save 
		AppSettings.setAppLanguage(context,getLanguageIdx(langCode));
	}

	public static void setLanguage(Context context, int langIndex) {
		setLanguage(context,getLocaleLanguage(langIndex));
	}

	/**
	 * Reads the stored index, not the current locale. An index outside the three known ones
	 * returns an empty name, for which getTypeFace returns null.
	 */
	public static String getFontName(final Context context, boolean isBold) {
		String fontName = "";
		switch (AppSettings.getAppLanguage(context)) {
		case AppLanguage.DISPLAY_LANG_ENG:
			fontName = (isBold) ? FONT_NAME_ENG_BOLD : FONT_NAME_ENG;
			break;
		case AppLanguage.DISPLAY_LANG_TRAD_CHI:
			fontName = (isBold) ? FONT_NAME_TRAD_CHI_BOLD : FONT_NAME_TRAD_CHI;
			break;
		case AppLanguage.DISPLAY_LANG_SIMP_CHI:
			fontName = (isBold) ? FONT_NAME_SIMP_CHI_BOLD : FONT_NAME_SIMP_CHI;
			break;
		default:
			break;
		}
		return fontName;
	}
	
	/**
	 * These caches are filled lazily, one per font file. A failed load leaves the field null, so
	 * the next request tries again.
	 */
	public static Typeface sTypeFaceEng = null;
	public static Typeface sTypeFaceTradChi = null;
	public static Typeface sTypeFaceSimpChi = null;
	public static Typeface sTypeFaceEngBold = null;
	public static Typeface sTypeFaceTradChiBold = null;
	public static Typeface sTypeFaceSimpChiBold = null;
	
	/**
	 * Create type face from the fonts asset folder
	 * @param context
	 * @param fontName
	 * @return the type face, or null if it cannot be created
	 */
	private static Typeface createTypeFace(Context context, final String fontName) {
	    Typeface typeFace = null;
	    try {
	    	// Any exception while loading, such as a missing asset, is printed and turns into a
	    	// null result.
	    	typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
	    	AppLog.e("inited font type: " + fontName);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    
	    return typeFace;
	}
	
	/**
	 * Unknown names return null without loading anything. Each known name is kept after its first
	 * successful load and reused after that.
	 */
	public static Typeface getTypeFace(Context context, final String fontName) {
		if (fontName.equals(FONT_NAME_ENG)) {
			if (sTypeFaceEng == null) {
				sTypeFaceEng = createTypeFace(context,fontName);
			}
			return sTypeFaceEng;
		} else if (fontName.equals(FONT_NAME_ENG_BOLD)) {
			if (sTypeFaceEngBold == null) {
				sTypeFaceEngBold = createTypeFace(context,fontName);
			}
			return sTypeFaceEngBold;
			
		}else if (fontName.equals(FONT_NAME_SIMP_CHI)) {
			if (sTypeFaceSimpChi == null) {
				sTypeFaceSimpChi = createTypeFace(context,fontName);
			}
			return sTypeFaceSimpChi;
		} else if (fontName.equals(FONT_NAME_SIMP_CHI_BOLD)) {
			if (sTypeFaceSimpChiBold == null) {
				sTypeFaceSimpChiBold = createTypeFace(context,fontName);
			}
			return sTypeFaceSimpChiBold;
		} if (fontName.equals(FONT_NAME_TRAD_CHI)) {
			if (sTypeFaceTradChi == null) {
				sTypeFaceTradChi = createTypeFace(context,fontName);
			}
			return sTypeFaceTradChi;
		} else if (fontName.equals(FONT_NAME_TRAD_CHI_BOLD)) {
			if (sTypeFaceTradChiBold == null) {
				sTypeFaceTradChiBold = createTypeFace(context,fontName);
			}
			return sTypeFaceTradChiBold;
		}
		
		return null;
	}
}
