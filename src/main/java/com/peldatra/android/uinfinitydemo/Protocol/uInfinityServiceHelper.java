package com.peldatra.android.uinfinitydemo.Protocol;

import android.content.Context;
import android.os.Handler;

/**
 * Holds the one uInfinityService of the app. Pages reach it here and hand it their handler.
 */
public class uInfinityServiceHelper {
	private static uInfinityService sService = null;

	public static synchronized boolean isServiceAlive() {
		return sService != null;
	}

	/**
	 * Creates the service with the given handler when there is none. An existing service keeps
	 * its handler; setServiceHandler() replaces it.
	 */
	public static synchronized uInfinityService getService(Context context, Handler handler) {
		if (sService == null) {
			sService = new uInfinityService(context, handler);
		}
		return sService;
	}

	public static synchronized void setServiceHandler(Handler handler) {
		if (sService != null) {
			sService.setHandler(handler);
		}
	}

	public static synchronized void clearServiceHandler() {
		setServiceHandler(null);
	}

	public static synchronized void stopAndkillService() {
		if (sService != null) {
			sService.stop();
			sService = null;
		}
	}
}
