/*
 * Robolectric tests of the audio screen for the first camera: the header it shows, its
 * elapsed-time display, the sound and microphone toggles, and how close and Back stop the camera
 * before finishing. The simulated device's listening, speaking and showing flags tell what the
 * screen asked the camera to do. waitFor drives the main looper until the screen's workers have
 * acted.
 */
package com.lannovia.AnyScene;

import static com.lannovia.AnyScene.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.IOTC.Camera;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	private MainActivity main;
	private Camera camera;

	@Before
	public void startApp() {
		main = TestSupport.startApp();
		camera = MainActivity.CameraList.get(0);
	}

	private AudioActivity open() {
		return TestSupport.open(TestSupport.choose(main, TestSupport.AUDIO), AudioActivity.class);
	}

	private static void touch(View view) {
		// The sound button is driven by a down-up touch pair here, while the microphone button is
		// clicked.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Robolectric leaves windows unshown: the window is shown here, as Android shows it, for the timer to run. */
	private static String timerAfterATick(AudioActivity audio) {
		audio.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		// Advances the main looper's clock by 1100 ms, so anything posted with up to that delay
		// runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		return ((TextView) audio.findViewById(R.id.timer)).getText().toString();
	}

	@After
	public void settle() {
		TestSupport.settle();
	}

	@Test
	public void showsTheCameraThePlaceholderAndTheElapsedTime() {
		AudioActivity audio = open();
		assertEquals("Front door", ((TextView) audio.findViewById(R.id.txtCameraName)).getText().toString());
		assertEquals("(UID: AS-000001-FRONT)", ((TextView) audio.findViewById(R.id.txtUID)).getText().toString());
		// No frame was saved for this camera, so Snapshot is null and the placeholder drawable is
		// shown.
		assertNull(MainActivity.DeviceList.get(0).Snapshot);
		ImageView picture = audio.findViewById(R.id.ivPic);
		assertEquals(R.drawable.no_snapshot, shadowOf(picture.getDrawable()).getCreatedFromResId());
		// The timer reads hh:mm:ss, two digits each.
		assertTrue(timerAfterATick(audio).matches("\\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void withoutConnectionTheTimerSaysConnectingAndTogglesRefuse() {
		// camera now points at the offline camera, so the device flags checked below are that
		// camera's.
		camera = TestSupport.offlineCamera();
		AudioActivity audio = open();
		assertEquals("Connecting…", timerAfterATick(audio));
		touch(audio.findViewById(R.id.btnSound));
		assertEquals("Not possible without a connection to the camera", TestSupport.toast());
		audio.findViewById(R.id.btnMic).performClick();
		assertEquals("Not possible without a connection to the camera", TestSupport.toast());
		// The refused microphone click leaves the device not speaking.
		assertFalse(camera.device.speaking);
	}

	@Test
	public void soundAndMicrophoneToggleOnTheCamera() {
		AudioActivity audio = open();
		// Opening the screen starts listening, so the first touch turns sound off.
		assertTrue(camera.device.listening);
		touch(audio.findViewById(R.id.btnSound));
		waitFor(() -> !camera.device.listening);
		assertEquals("Sound off", TestSupport.toast());
		audio.findViewById(R.id.btnMic).performClick();
		waitFor(() -> camera.device.speaking);
		assertEquals("Microphone on", TestSupport.toast());
	}

	@Test
	public void closeStopsAudioAndVideoAndFinishes() {
		AudioActivity audio = open();
		audio.findViewById(R.id.btnMic).performClick();
		waitFor(() -> camera.device.speaking);
		audio.findViewById(R.id.btnClose).performClick();
		// Close finishes the screen; by then listening, speaking and video have all stopped on the
		// device.
		waitFor(audio::isFinishing);
		assertFalse(camera.device.listening);
		assertFalse(camera.device.speaking);
		assertFalse(camera.device.showing);
	}

	@Test
	public void backFinishesOnlyOnceAudioAndVideoHaveStopped() {
		AudioActivity audio = open();
		TestSupport.pressBack(audio);
		// Back does not finish immediately; the screen finishes only once the camera's audio and
		// video have stopped.
		assertFalse("Back finished before the camera stopped", audio.isFinishing());
		waitFor(audio::isFinishing);
		assertFalse(camera.device.listening);
		assertFalse(camera.device.showing);
	}
}
