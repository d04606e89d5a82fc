package com.quaritec.uInfinity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

	/** Starts the app from its launcher activity. */
	public Activity launch() {
		// the phone's shared storage is there (the app keeps its expansion file and music on it)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageState(ShadowEnvironment.addExternalDir("sdcard"), Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		mStack.add(new Entry(Robolectric.buildActivity(MainActivity.class, intent).setup(), -1, intent));
		return top();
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
	public <T extends Activity> T waitFor(Class<T> activityClass, long maxMillis) {
		long end = System.currentTimeMillis() + maxMillis;
		while (!activityClass.isInstance(top())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("expected " + activityClass.getSimpleName() + " on top, found "
						+ (top() == null ? "none" : top().getClass().getSimpleName()));
			}
			step(20, 20);
		}
		return activityClass.cast(top());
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

	/** Carries out what the activities asked of the phone since the last step. */
	private void follow() {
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
			ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
			if (started != null && started.intent.getComponent() == null) {
				// a system screen, e.g. the permission dialog (answered above) or a web page
				System.out.println("phone: system screen for " + started.intent);
				changed = true;
			} else if (started != null) {
				pauseTop();
				start(started.intent, started.requestCode);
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
			mStack.add(new Entry(Robolectric.buildActivity(cls, intent).setup(), requestCode, intent));
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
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
