package com.quaritec.uInfinity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.peldatra.android.uinfinitydemo.Protocol.uInfinityServiceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.ChairStandIn;
import standin.WebServer;

/**
 * The phone's part under Robolectric: launches the app, keeps its activity stack (starts the
 * activities the app asks for, finishes, results, back), answers permission requests as a user who
 * allows them, and lets the main looper and the app's own threads run.
 */
public class PhoneHost {
	private static class Entry {
		final ActivityController<? extends Activity> controller;
		final int requestCode;
		final Intent intent;
		boolean resumed = true;

		Entry(ActivityController<? extends Activity> controller, int requestCode, Intent intent) {
			this.controller = controller;
			this.requestCode = requestCode;
			this.intent = intent;
		}
	}

	private final List<Entry> mStack = new ArrayList<>();
	private int mScreenshotCount = 0;
	private ShadowActivity.PermissionsRequest mAnsweredPermissions;
	private ChairStandIn mChair;
	private WebServer mWebServer;
	private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();

	/** Starts the app from its launcher activity. */
	public Activity launch() {
		// the phone's shared storage is there (the app keeps its expansion file and music on it)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageState(ShadowEnvironment.addExternalDir("sdcard"), Environment.MEDIA_MOUNTED);
		// the phone's player knows every track: 3 minutes long, ready at once
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		putSongsInMediaStore("Morning Walk.mp3", "Sea Breeze.mp3", "Night Rain.mp3");
		Intent intent = launcherIntent();
		mStack.add(new Entry(Robolectric.buildActivity(MainActivity.class, intent).setup(), -1, intent));
		return top();
	}

	/** What the phone's launcher starts when the app's icon is tapped. */
	public static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
	}

	/** Puts songs in the phone's media store, as the phone's media scanner does for its music files. */
	private void putSongsInMediaStore(String... fileNames) {
		for (String fileName : fileNames) {
			ContentValues song = new ContentValues();
			song.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
			song.put(MediaStore.Audio.Media.ALBUM, "Phone songs");
			song.put(MediaStore.Audio.Media.ARTIST, "Phone artist");
			song.put(MediaStore.Audio.Media.IS_MUSIC, 1);
			RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
		}
	}

	/**
	 * Pairs the phone with a chair stand-in: a bonded device named like the chair, whose serial
	 * socket's streams reach the stand-in.
	 */
	public ChairStandIn pairChair(boolean luxe) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(luxe ? "00:0E:0E:08:48:01" : "00:0E:0E:08:38:01");
		shadowOf(device).setName(luxe ? "uInfinity OS848" : "uInfinity OS838");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device)));
		// Robolectric hands every caller the same socket, so the app gets this one; a new pairing
		// (the chair switched on again) gets a new socket, as a phone gives one per connection.
		ShadowBluetoothDevice.reset();
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		mChair = new ChairStandIn(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), luxe);
		mChair.start();
		return mChair;
	}

	/**
	 * Starts the web server stand-in on this machine and sends the app's plain http requests to it,
	 * as the JVM's http proxy; the app's URLs stay as they are.
	 */
	public void startWebServer() throws Exception {
		mWebServer = new WebServer(new File("stubs/host/catalogue"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mWebServer.start()));
	}

	/**
	 * What a new user does from the app's start to the Home screen: Start on Welcome, accept the
	 * licence, switch the chair on while the pairing page searches, and Yes after pairing. Saves a
	 * screenshot of each screen when asked.
	 */
	public CommonActivity toHome(boolean luxe, boolean screenshots) throws Exception {
		launch();
		shot(screenshots, "splash");
		waitFor(WelcomeActivity.class, 10000);
		run(1000);
		shot(screenshots, "welcome");
		click(R.id.welcome_start_btn);
		waitFor(EndUserLicenceActivity.class, 2000);
		shot(screenshots, "licence");
		click(R.id.end_user_license_accept_btn);
		waitFor(PairingActivity.class, 2000);
		run(300);
		shot(screenshots, "pairing");
		pairChair(luxe);
		final TextView name = (TextView) top().findViewById(R.id.pairing_eng_text);
		waitUntil(() -> name.getText().toString().contains("uInfinity OS8"), 10000, "the chair's name");
		shot(screenshots, "pairing_found");
		waitFor(AfterPairingTutorialActivity.class, 10000);
		shot(screenshots, "after_pairing");
		click(R.id.after_pairing_yes_btn);
		CommonActivity home = waitFor(luxe ? HomeScreenActivityLuxe.class : HomeScreenActivity.class, 5000);
		run(500);
		shot(screenshots, "home");
		return home;
	}

	private void shot(boolean screenshots, String name) throws Exception {
		if (screenshots) {
			screenshot(name);
		}
	}

	public ChairStandIn chair() {
		return mChair;
	}

	/** Ends the app's activities, its link to the chair and the chair. */
	public void shutdown() {
		while (!mStack.isEmpty()) {
			finish(mStack.size() - 1);
		}
		for (ServiceController<? extends Service> service : mServices.values()) {
			service.destroy();
		}
		mServices.clear();
		uInfinityServiceHelper.stopAndkillService();
		if (mChair != null) {
			mChair.stop();
		}
		if (mWebServer != null) {
			mWebServer.stop();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
	}

	/** Lets the app run for the given time on the looper's clock, with a little real time for its threads. */
	public void run(long millis) {
		for (long t = 0; t < millis; t += 50) {
			step(50, 2);
		}
	}

	/** Runs until the top activity is of the given class, for at most maxMillis of real time. */
	public <T extends Activity> T waitFor(Class<? extends T> activityClass, long maxMillis) {
		waitUntil(() -> activityClass.isInstance(top()), maxMillis, activityClass.getSimpleName() + " on top");
		return activityClass.cast(top());
	}

	/** Runs until the condition holds, for at most maxMillis of real time. */
	public void waitUntil(BooleanSupplier condition, long maxMillis, String what) {
		long end = System.currentTimeMillis() + maxMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("expected " + what + ", found "
						+ (top() == null ? "no activity" : top().getClass().getSimpleName()) + " on top");
			}
			step(20, 20);
		}
	}

	public void click(int viewId) {
		View view = top().findViewById(viewId);
		if (view == null) {
			throw new AssertionError("no view " + viewId + " on " + top().getClass().getSimpleName());
		}
		view.performClick();
		run(100);
	}

	public void back() {
		top().onBackPressed();
		run(100);
	}

	/** Saves what the top activity shows as target/screens/NN_Name.png (needs GraphicsMode NATIVE). */
	public File screenshot(String name) throws Exception {
		View view = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, String.format("%02d_%s.png", ++mScreenshotCount, name));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private void step(long looperMillis, long realMillis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(looperMillis));
		follow();
		try {
			Thread.sleep(realMillis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Starts and stops the services that the app asked for, and ends those that stopped themselves. */
	@SuppressWarnings("unchecked")
	private void followServices() {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		mServices.values().removeIf(service -> {
			if (shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				return true;
			}
			return false;
		});
		Intent intent;
		while ((intent = application.getNextStoppedService()) != null) {
			ServiceController<? extends Service> service = mServices.remove(intent.getComponent().getClassName());
			if (service != null) {
				service.destroy();
			}
		}
		while ((intent = application.getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = mServices.get(name);
			try {
				if (service == null) {
					service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
					mServices.put(name, service);
				}
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	/** Carries out what the activities asked of the phone since the last step. */
	private void follow() {
		followServices();
		boolean changed = true;
		while (changed && !mStack.isEmpty()) {
			changed = false;
			ShadowActivity shadow = shadowOf(top());
			ShadowActivity.PermissionsRequest permissions = shadow.getLastRequestedPermission();
			if (permissions != null && permissions != mAnsweredPermissions && !top().isFinishing()) {
				mAnsweredPermissions = permissions;
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions.requestedPermissions);
				int[] granted = new int[permissions.requestedPermissions.length];
				Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
				top().onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions, granted);
				changed = true;
			}
			// Robolectric hands out the latest start first; the phone starts them in the order the app made them
			List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
			for (ShadowActivity.IntentForResult s; (s = shadow.getNextStartedActivityForResult()) != null;) {
				starts.add(0, s);
			}
			for (ShadowActivity.IntentForResult started : starts) {
				if (started.intent.getComponent() == null) {
					// a system screen, e.g. the permission dialog (answered above) or a web page
					System.out.println("phone: system screen for " + started.intent);
				} else {
					pauseTop();
					start(started.intent, started.requestCode);
				}
				changed = true;
			}
			for (int i = mStack.size() - 1; i >= 0; i--) {
				Entry entry = mStack.get(i);
				if (entry.controller.get().isFinishing()) {
					finish(i);
					changed = true;
					break;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent, int requestCode) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				clearTop(cls);
			}
			mStack.add(new Entry(Robolectric.buildActivity(cls, intent).setup(), requestCode, intent));
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** FLAG_ACTIVITY_CLEAR_TOP: an activity of the class in the stack goes, with all above it. */
	private void clearTop(Class<? extends Activity> cls) {
		for (int i = mStack.size() - 1; i >= 0; i--) {
			if (cls.isInstance(mStack.get(i).controller.get())) {
				while (mStack.size() > i) {
					Entry entry = mStack.remove(mStack.size() - 1);
					if (entry.resumed) {
						entry.controller.pause().stop();
					}
					entry.controller.destroy();
				}
				return;
			}
		}
	}

	private void pauseTop() {
		Entry entry = mStack.get(mStack.size() - 1);
		if (entry.resumed) {
			entry.controller.pause().stop();
			entry.resumed = false;
		}
	}

	private void finish(int index) {
		Entry entry = mStack.remove(index);
		boolean wasTop = index == mStack.size();
		if (entry.resumed) {
			entry.controller.pause().stop();
		}
		if (wasTop && !mStack.isEmpty()) {
			Entry below = mStack.get(mStack.size() - 1);
			if (entry.requestCode >= 0) {
				Activity finished = entry.controller.get();
				shadowOf(below.controller.get()).receiveResult(entry.intent, shadowOf(finished).getResultCode(),
						shadowOf(finished).getResultIntent());
			}
			if (!below.resumed) {
				below.controller.restart().resume().visible();
				below.resumed = true;
			}
		}
		entry.controller.destroy();
	}
}
