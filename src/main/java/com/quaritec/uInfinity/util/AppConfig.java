package com.quaritec.uInfinity.util;

public class AppConfig {

	/**
	 * When false, every AppLog method writes nothing; callers still build their message strings.
	 */
	public static final boolean IS_DEBUG = false;
	
	public static final boolean IS_USE_DEVELOPER_IN_DOWNLOAD_LIST = false;
	
	/**
	 * true to skip the BT connected check
	 * false to require BT to be connected
	 */
	public static final boolean DEBUG_IS_SKIP_BT_CONNECT = false;
	
	
	public static final boolean IS_USE_EXPANSION_FILE = true;
	
	// debug
	public static final int DEBUG_TEST_LANG = 0;

	
}
