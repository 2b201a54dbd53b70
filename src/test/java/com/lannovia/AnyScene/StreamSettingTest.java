/*
 * Robolectric tests of the stream setting screen for streams 0 and 1 of the first camera. They
 * cover what it shows from the simulated device, the failure display without a connection,
 * previewing a picked level and sending it with OK, and Back. Tests set fields on the simulated
 * device before opening, then wait for the shown values and for the progress window to close.
 */
package com.lannovia.AnyScene;

import static com.lannovia.AnyScene.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.tutk.IOTC.CameraCfg;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StreamSettingTest {
	private MainActivity main;
	private SimulatedCamera device;
	private CfgVideoStreamSettingActivity setting;
	/**
	 * This system property makes Robolectric deliver spinner selections as Android does. One test
	 * sets it, and settle clears it so it cannot reach other tests.
	 */
	private static final String REAL_SPINNER_SELECTION = "robolectric.useRealSpinnerSelection";

	@Before
	public void startApp() {
		main = TestSupport.startApp();
		device = MainActivity.CameraList.get(0).device;
	}

	private void open(int screen) {
		setting = TestSupport.open(TestSupport.choose(main, screen), CfgVideoStreamSettingActivity.class);
	}

	private String text(int id) {
		return ((TextView) setting.findViewById(id)).getText().toString();
	}

	private void waitForShown(String size, String frameRate, String bitRate) {
		waitFor(() -> text(R.id.tvImageSize).equals(size) && text(R.id.tvFramePerSec).equals(frameRate)
				&& text(R.id.tvBitRate).equals(bitRate) && !setting.mInProgressWindow.isShowing());
	}

	private Spinner spinner(int id) {
		return setting.findViewById(id);
	}

	@After
	public void settle() {
		TestSupport.settle();
		System.clearProperty(REAL_SPINNER_SELECTION);
	}

	/** A stream off the screen's level table, with the spinner's selection delivered after layout, as on Android. */
	@Test
	public void showsTheCameraStreamSettings() {
		// Set before open, so the spinners the screen creates use the real selection delivery.
		System.setProperty(REAL_SPINNER_SELECTION, "true");
		// PAL sensor, 12 fps and bit rate 300 on stream 1, which the screen shows as 720x576 12
		// 300.
		device.sensorSize = "PAL";
		device.streams[1].framerate = 12;
		device.streams[1].h264bitrate = 300;
		device.streams[1].prerecord = 5;
		open(TestSupport.SECONDARY_STREAM);
		waitFor(() -> spinner(R.id.spinStreamLevel).isEnabled() && spinner(R.id.spinPreRecording).isEnabled()
				&& !setting.mInProgressWindow.isShowing());
		// One more second lets any selection delivered after layout run before the checks, so the
		// shown values must survive it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("720x576 12 300", text(R.id.tvImageSize) + " " + text(R.id.tvFramePerSec) + " " + text(R.id.tvBitRate));
		assertEquals(1, spinner(R.id.spinStreamLevel).getSelectedItemPosition());
		// prerecord 5 shows as position 2 of the pre-recording spinner.
		assertEquals(2, spinner(R.id.spinPreRecording).getSelectedItemPosition());
	}

	@Test
	public void withoutConnectionShowsFailed() {
		TestSupport.offlineCamera();
		open(TestSupport.PRIMARY_STREAM);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Connection failed", TestSupport.toast());
		assertEquals("Failed", text(R.id.tvImageSize));
		assertFalse(spinner(R.id.spinStreamLevel).isEnabled());
	}

	@Test
	public void pickingALevelPreviewsItAndOkSetsItOnTheCamera() {
		open(TestSupport.PRIMARY_STREAM);
		waitForShown("1280x720", "30", "2048");
		setting.findViewById(R.id.btnOK).performClick();
		// OK with unchanged values is refused with a toast.
		assertEquals("The settings are identical to the current ones", TestSupport.toast());

		// Level 2 is previewed as 768x432, 15 fps and 512 before anything is sent.
		spinner(R.id.spinStreamLevel).setSelection(2);
		waitForShown("768x432", "15", "512");
		// Position 3 of the pre-recording spinner is sent as prerecord 10.
		spinner(R.id.spinPreRecording).setSelection(3);
		setting.findViewById(R.id.btnOK).performClick();
		CameraCfg.VideoStream stream = device.streams[0];
		// Stream 0 receives image size FSIZE, bit rate 512 and prerecord 10.
		waitFor(() -> stream.h264bitrate == 512 && stream.prerecord == 10 && "FSIZE".equals(stream.imagesize));
		assertEquals(512, device.streams[1].h264bitrate);
		// Waits for the camera channel to be connected again, then for the screen to show the new
		// level.
		waitFor(() -> MainActivity.CameraList.get(0).isChannelConnected());
		waitForShown("768x432", "15", "512");
	}

	@Test
	public void backFinishesCanceled() {
		open(TestSupport.PRIMARY_STREAM);
		setting.findViewById(R.id.btnBack).performClick();
		assertTrue(setting.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(setting).getResultCode());
	}
}
