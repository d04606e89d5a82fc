/*
 * Application class that keeps a static reference to itself for getSharedApplication and registers
 * ApplicationLifecycleManager for all activity lifecycle callbacks. It installs MultiDex when the
 * base context is attached. It can identify the user to Mixpanel by a device token.
 */
package com.quaritec.uInfinity;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

public class UInfinityApplication extends MultiDexApplication {
	/**
	 * Sender ID for Android push.
	 */
	public static final String ANDROID_PUSH_SENDER_ID = "YOUR_PUSH_SENDER_ID";
	/**
	 * Set in onCreate; getSharedApplication returns null before the application has been created.
	 */
	private static UInfinityApplication sharedApplication;

	@Override
	public void onCreate() {
		super.onCreate();
		sharedApplication = this;
		registerActivityLifecycleCallbacks(new ApplicationLifecycleManager());
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// attachBaseContext runs before onCreate, so MultiDex is installed before any other app
		// code loads.
		MultiDex.install(this);
	}

	/**
	 * Identifies the user in Mixpanel by the device token.
	 *
	 * @param token    The device token.
	 */
	void sendRegistrationToServer(String token) {
		// A Mixpanel instance is fetched on each call, and the user is identified by the given
		// token.
		MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
		MixpanelAPI.People people = mixpanel.getPeople();
		people.identify(token);
	}


	public static UInfinityApplication getSharedApplication() {
		return sharedApplication;
	}
}
