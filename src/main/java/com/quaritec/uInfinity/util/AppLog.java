/*
 * Thin wrappers over android.util.Log that tag every message with one fixed name and print only
 * when AppConfig.IS_DEBUG is true; with that constant false, every call does nothing.
 */
package com.quaritec.uInfinity.util;

import android.util.Log;

public class AppLog {

	private static final String LOG_NAME = "osim";
	
	public static void v(String text) {
		if (AppConfig.IS_DEBUG) {
			Log.v(LOG_NAME, text);
		}
	}
	
	public static void d(String text) {
		if (AppConfig.IS_DEBUG) {
			Log.d(LOG_NAME, text);
		}
	}
	public static void i(String text) {
		if (AppConfig.IS_DEBUG) {
			Log.i(LOG_NAME, text);
		}
	}
	public static void w(String text) {
		if (AppConfig.IS_DEBUG) {
			Log.w(LOG_NAME, text);
		}
	}
	public static void e(String text) {
		if (AppConfig.IS_DEBUG) {
			Log.e(LOG_NAME, text);
		} 
	}
}
