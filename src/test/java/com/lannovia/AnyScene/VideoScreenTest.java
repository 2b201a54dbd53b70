/*
 * Robolectric tests of the live video screen for the first camera: monitor and connection status,
 * the control panel, snapshots and recordings with their database rows, the viewer, audio, light
 * and music switches, playback streams, and how close and Back finish. Setup mounts external
 * storage and gives MediaPlayer empty media info, so the screen's player can play. Files land in
 * AnyScene/<UID> on that storage, and row reads the app database directly to check what
 * DatabaseManager wrote.
 */
package com.lannovia.AnyScene;

import static com.lannovia.AnyScene.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoScreenTest {
	private static final String UID = "AS-000001-FRONT";
	private MainActivity main;
	private Camera camera;

	@Before
	public void startApp() {
		// Snapshots and recordings need mounted storage; one test removes it to check the refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric's MediaPlayer needs media info for a data source, and an empty MediaInfo
		// lets any source be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		main = TestSupport.startApp();
		camera = MainActivity.CameraList.get(0);
	}

	private VideoScreenActivity open() {
		return TestSupport.open(TestSupport.choose(main, TestSupport.VIDEO), VideoScreenActivity.class);
	}

	private static File folder() {
		// This is the folder DeviceInfo.updSnapshot reads: <external storage>/<app name>/<UID>.
		return new File(Environment.getExternalStorageDirectory(), "AnyScene/" + UID);
	}

	private static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private static String tip() {
		return ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.txtTips)).getText().toString();
	}

	/** {type, clip_len} of the row of file */
	private static String[] row(Activity activity, String file) {
		// Opened read-only through a separate handle, so the check does not depend on
		// DatabaseManager's reads.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("AnyScene.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor cursor = db.rawQuery("SELECT type, clip_len FROM snapshot WHERE file_path = ?", new String[] {file})) {
			// Returns null when file has no row, so indexing the result then throws.
			return cursor.moveToFirst() ? new String[] {cursor.getString(0), cursor.getString(1)} : null;
		} finally {
			db.close();
		}
	}

	private static void tap(Activity activity, float x, float y) {
		// A single down event is enough to toggle the control panel, as the test below relies on.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@After
	public void settle() {
		TestSupport.settle();
	}

	@Test
	public void liveViewFollowsTheCameraAndTheControlPanelHidesAndShows() {
		VideoScreenActivity video = open();
		View panel = video.findViewById(R.id.panelControl);
		assertEquals(View.VISIBLE, panel.getVisibility());
		waitFor(() -> video.findViewById(R.id.panelMonitor).getVisibility() == View.VISIBLE);
		assertTrue(((ImageView) video.findViewById(R.id.monitor)).getDrawable() instanceof BitmapDrawable);
		TextView status = video.findViewById(R.id.tvConnStat);
		assertEquals(View.GONE, status.getVisibility());

		// waitAndReconnect blocks, so it runs on its own thread while waitFor drives the main
		// looper. The status shows Disconnected, then hides once it reads Online.
		new Thread(() -> camera.waitAndReconnect(1500)).start();
		waitFor(() -> status.getVisibility() == View.VISIBLE && status.getText().toString().equals("Disconnected"));
		waitFor(() -> status.getVisibility() == View.GONE && status.getText().toString().equals("Online"));

		// The panel hides itself with no touch; after that, each tap at (5, 100) toggles it.
		waitFor(() -> panel.getVisibility() == View.GONE);
		tap(video, 5, 100);
		assertEquals(View.VISIBLE, panel.getVisibility());
		tap(video, 5, 100);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void snapshotSavesThePictureAndItsRowOrSaysWhyNot() {
		VideoScreenActivity video = open();
		video.findViewById(R.id.btnSnapshot).performClick();
		File[] files = folder().listFiles();
		assertEquals(1, files.length);
		// The snapshot's file name is its capture time plus .jpg, and its row has type 0.
		assertTrue(files[0].getName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.jpg"));
		assertEquals("0", row(video, files[0].getPath())[0]);
		assertEquals("Snapshot saved", TestSupport.toast());
		// The screen's private player field, read by reflection, is playing after the snapshot.
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(video, "player")).isPlaying());

		// With storage removed the same screen refuses with a toast. A new screen on the offline
		// camera then refuses for lack of a connection.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		video.findViewById(R.id.btnSnapshot).performClick();
		assertEquals("No storage card", TestSupport.toast());

		TestSupport.offlineCamera();
		open().findViewById(R.id.btnSnapshot).performClick();
		assertEquals("Not possible without a connection to the camera", TestSupport.toast());
	}

	@Test
	public void recordingKeepsItsRowAndLengthAndBackLeavesThePanel() throws InterruptedException {
		VideoScreenActivity video = open();
		video.findViewById(R.id.btnRecord).performClick();
		assertEquals(View.VISIBLE, video.findViewById(R.id.panelControlRecord).getVisibility());
		assertEquals(View.GONE, video.findViewById(R.id.panelControlMain).getVisibility());

		Button control = video.findViewById(R.id.btnRecordControl);
		control.performClick();
		// Recording writes a .mov clip plus a picture named after the clip path with .jpg
		// appended.
		File[] clips = folder().listFiles((dir, name) -> name.endsWith(".mov"));
		assertEquals(1, clips.length);
		String clip = clips[0].getPath();
		assertTrue(new File(clip + ".jpg").exists());
		assertEquals(R.drawable.record_stop, background(control));
		assertEquals(View.VISIBLE, video.findViewById(R.id.recordTime).getVisibility());
		assertEquals("1", row(video, clip)[0]);
		// clip_len starts empty and is set on stop, from the row's time to the stop time.
		assertEquals("", row(video, clip)[1]);

		// Time stamps have whole seconds, so 1.5 s apart makes the stored length at least 1 even
		// after truncation.
		Thread.sleep(1500);
		control.performClick();
		assertTrue(Integer.parseInt(row(video, clip)[1]) >= 1);
		assertTrue(clips[0].length() > 0);
		assertEquals(R.drawable.record_start, background(control));

		// A third click starts a new recording. Back then stops it and returns to the main panel
		// instead of finishing.
		control.performClick();
		TestSupport.pressBack(video);
		assertFalse(video.isFinishing());
		assertFalse((Boolean) ReflectionHelpers.getField(video, "recordOn"));
		assertEquals(View.VISIBLE, video.findViewById(R.id.panelControlMain).getVisibility());
		assertEquals(View.GONE, video.findViewById(R.id.recordTime).getVisibility());
	}

	@Test
	public void clipLengthCountsAcrossMidnightWhereTheStampSaysHour24() {
		DatabaseManager db = new DatabaseManager(main);
		db.addSnapshot(UID, "/clips/late.mov", "2026-12-17 23:59:58", "", 1);
		db.updateClipLen("/clips/late.mov", "2026-12-18 24:00:03");
		assertEquals("5", row(main, "/clips/late.mov")[1]);
	}

	@Test
	public void viewerListsThePhotosAndRecordingsOfThisCamera() {
		VideoScreenActivity video = open();
		// This row belongs to the other camera and must not appear in the viewer.
		new DatabaseManager(video).addSnapshot("AS-000002-GARDEN", "/elsewhere/other.jpg", "2026-01-01 10:00:00", "", 0);
		video.findViewById(R.id.btnSnapshot).performClick();
		String photo = folder().listFiles()[0].getName();

		video.findViewById(R.id.btnVideoView).performClick();
		// Opening the viewer stops the camera's video.
		assertFalse(camera.device.showing);
		Intent intent = shadowOf(video).getNextStartedActivity();
		assertEquals(UID, intent.getStringExtra("dev_uid"));
		PhotoAndVideoViewActivity viewer = TestSupport.open(intent, PhotoAndVideoViewActivity.class);
		assertEquals(1, viewer.getListAdapter().getCount());
		// A viewer row starts with the file name, followed by the time.
		assertTrue(viewer.getListAdapter().getItem(0).toString().startsWith(photo));
	}

	@Test
	public void soundAndMicrophoneStartAndStopOnTheCamera() {
		VideoScreenActivity video = open();
		View sound = video.findViewById(R.id.btnSound);
		// Two rounds: each control switches on, then off.
		for (boolean on : new boolean[] {true, false}) {
			sound.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			sound.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
			waitFor(() -> camera.device.listening == on);
			video.findViewById(R.id.btnMicrophone).performClick();
			waitFor(() -> camera.device.speaking == on);
		}
	}

	@Test
	public void lightAndMusicAreReadFromTheCameraAndSwitchOnIt() {
		SimulatedCamera device = camera.device;
		// light is set before open, so the screen reads it as on when it starts.
		device.light = 1;
		VideoScreenActivity video = open();
		View light = video.findViewById(R.id.btnLight);
		View music = video.findViewById(R.id.btnMusic);
		// A valid MusicStatus shows the screen has also read the music state.
		waitFor(() -> background(light) == R.drawable.light_on && camera.mUrlCfg.CameraCfg.MusicStatus.isValid);
		waitFor(() -> background(music) == R.drawable.music_off);

		light.performClick();
		// Each switch shows the progress window while the camera is changed, then a tip popup with
		// the new state.
		waitFor(() -> device.light == 0 && background(light) == R.drawable.light_off && !video.mInProgressWindow.isShowing());
		assertEquals("Light off", tip());
		music.performClick();
		waitFor(() -> device.music == 1 && background(music) == R.drawable.music_on && !video.mInProgressWindow.isShowing());
		assertEquals("Music on", tip());
	}

	@Test
	public void featuresTheCameraLacksAreHidden() {
		// elight and mp3player of 0 make the screen hide light and music, while the microphone
		// stays.
		camera.device.elight = 0;
		camera.device.mp3player = 0;
		VideoScreenActivity video = open();
		assertEquals(View.GONE, video.findViewById(R.id.btnLight).getVisibility());
		assertEquals(View.GONE, video.findViewById(R.id.btnMusic).getVisibility());
		assertEquals(View.VISIBLE, video.findViewById(R.id.btnMicrophone).getVisibility());
	}

	@Test
	public void playbackHidesMicrophoneLightAndMusicAndQueriesNothing() throws InterruptedException {
		// A stream_name other than the live one opens playback.
		Intent intent = TestSupport.choose(main, TestSupport.VIDEO).putExtra("stream_name", "/disk/rtsp/20260101.mp4");
		VideoScreenActivity video = TestSupport.open(intent, VideoScreenActivity.class);
		for (int id : new int[] {R.id.btnMicrophone, R.id.btnLight, R.id.btnMusic})
			assertEquals(View.GONE, video.findViewById(id).getVisibility());
		// Gives any status query time to run, so the not-valid checks below show that none was
		// made.
		Thread.sleep(200);
		assertFalse(camera.mUrlCfg.CameraCfg.LightStatus.isValid);
		assertFalse(camera.mUrlCfg.CameraCfg.MusicStatus.isValid);
		// The camera was asked for the given playback stream.
		assertEquals("/disk/rtsp/20260101.mp4", camera.device.streamName);
	}

	@Test
	public void closeSavesTheLastFrameAndFinishesWithTheCamera() {
		VideoScreenActivity video = open();
		video.findViewById(R.id.btnClose).performClick();
		waitFor(video::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
		assertEquals(UID, shadowOf(video).getResultIntent().getStringExtra("dev_uid"));
		assertFalse(camera.device.showing);
		// Close saves the last frame as <UID>.jpg. The audio screen then loads it into
		// DeviceList's Snapshot and shows it.
		assertTrue(new File(folder(), UID + ".jpg").exists());

		AudioActivity audio = TestSupport.open(TestSupport.choose(main, TestSupport.AUDIO), AudioActivity.class);
		assertNotNull(MainActivity.DeviceList.get(0).Snapshot);
		assertEquals(MainActivity.DeviceList.get(0).Snapshot, ((BitmapDrawable) ((ImageView) audio.findViewById(R.id.ivPic)).getDrawable()).getBitmap());
	}

	@Test
	public void backFinishesWithTheCameraOnlyOnceItHasStopped() {
		VideoScreenActivity video = open();
		TestSupport.pressBack(video);
		// Like close, Back finishes with RESULT_OK and the UID, but only once the camera has
		// stopped.
		assertFalse("Back finished before the camera stopped", video.isFinishing());
		waitFor(video::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
		assertEquals(UID, shadowOf(video).getResultIntent().getStringExtra("dev_uid"));
		assertFalse(camera.device.showing);
	}
}
