/*
 * Checks the launcher end to end. The device list resource yields two connected cameras, and the
 * first row's label joins nickname and UID. Each of the five dialog items starts the expected
 * activity with the first camera's UID and that screen's extra, and each started activity inflates
 * its layout.
 */
package com.lannovia.AnyScene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@After
	public void settle() {
		TestSupport.settle();
	}

	@Test
	public void launcherListsConnectedCamerasAndOpensEachScreen() {
		MainActivity main = TestSupport.startApp();
		for (int row = 0; row < main.getListAdapter().getCount(); row++)
			System.out.println("MainActivity shows: " + main.getListAdapter().getItem(row));
		assertEquals(2, main.getListAdapter().getCount());
		assertEquals("Front door (AS-000001-FRONT)", main.getListAdapter().getItem(0));
		assertEquals(2, MainActivity.CameraList.size());
		assertEquals("AS-000002-GARDEN", MainActivity.DeviceList.get(1).UID);
		assertTrue(MainActivity.CameraList.get(1).isChannelConnected());

		// Kept in the dialog's order, the same as MainActivity.openScreen's table.
		Class<?>[] screens = {VideoScreenActivity.class, AudioActivity.class, CfgAccountSettingActivity.class,
				CfgVideoStreamSettingActivity.class, CfgVideoStreamSettingActivity.class};
		int[] layouts = {R.id.layout_video_screen, R.id.layout_audio_screen, R.id.layout_cfg_account_setting,
				R.id.layout_cfg_video_stream_setting, R.id.layout_cfg_video_stream_setting};
		for (int screen = 0; screen < screens.length; screen++) {
			Intent intent = TestSupport.choose(main, screen);
			assertEquals(screens[screen].getName(), intent.getComponent().getClassName());
			assertEquals("AS-000001-FRONT", intent.getStringExtra("dev_uid"));
			// The cast is needed because screens holds Class<?>, while open's type parameter
			// requires an Activity class.
			@SuppressWarnings("unchecked")
			Activity activity = TestSupport.open(intent, (Class<Activity>) screens[screen]);
			assertNotNull(activity.findViewById(layouts[screen]));
		}
		Intent video = TestSupport.choose(main, TestSupport.VIDEO);
		assertEquals("/live/1/h264.sdp", video.getStringExtra("stream_name"));
		assertEquals("Front door", TestSupport.choose(main, TestSupport.AUDIO).getStringExtra("dev_nickname"));
		// The default of -1 makes a missing stream_id fail both checks.
		assertEquals(0, TestSupport.choose(main, TestSupport.PRIMARY_STREAM).getIntExtra("stream_id", -1));
		assertEquals(1, TestSupport.choose(main, TestSupport.SECONDARY_STREAM).getIntExtra("stream_id", -1));
	}
}
