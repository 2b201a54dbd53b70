package com.lannovia.AnyScene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.tutk.IOTC.Camera;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Starts the app from its launcher, as Android does, and drives the main looper for the screens' workers. */
final class TestSupport {
	static final int VIDEO = 0, AUDIO = 1, ACCOUNTS = 2, PRIMARY_STREAM = 3, SECONDARY_STREAM = 4;

	private TestSupport() {
	}

	/** Starts the activity that the manifest names as launcher, as Android does. */
	static MainActivity startApp() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	/** Picks the first camera in the launcher and the screen in its dialog; returns the intent it starts. */
	static Intent choose(MainActivity main, int screen) {
		ListView list = main.getListView();
		list.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(screen);
		return shadowOf(main).getNextStartedActivity();
	}

	/** Presses and releases the Back key, as the device does. */
	static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static <T extends Activity> T open(Intent intent, Class<T> screen) {
		return Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get();
	}

	/** Runs the main looper until cond holds; the screens' workers wait for it. */
	static void waitFor(BooleanSupplier cond) {
		long deadline = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Waits for the screens' workers (unnamed threads) to end and handles what they posted, so that
	 * nothing of one test reaches the next.
	 */
	static void settle() {
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getName().matches("Thread-\\d+")));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Puts in place of the first camera one whose session failed on a wrong password. */
	static Camera offlineCamera() {
		Camera offline = new Camera();
		offline.connect(MainActivity.DeviceList.get(0).UID, "admin", "wrong");
		MainActivity.CameraList.set(0, offline);
		return offline;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
