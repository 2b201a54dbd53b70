/*
 * Builds the launcher list from the raw device list. For each usable line it creates and connects
 * one Camera and keeps it in the static CameraList at the same index as its DeviceInfo in
 * DeviceList, which other screens read by position. Tapping a row shows a dialog of screens, and
 * openScreen starts the chosen activity with the camera's UID plus the extra that screen needs.
 */
package com.lannovia.AnyScene;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tutk.IOTC.Camera;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The launcher: lists the cameras of the device list (res/raw/devices.csv, one camera a line:
 * UID,nickname,view account,view password), connects each one and opens the chosen screen for it.
 */
public class MainActivity extends ListActivity {
	/**
	 * These lists are static so other activities can reach the cameras. Index i of CameraList
	 * holds the camera of DeviceList's index i, since both are added together.
	 */
	public static ArrayList<Camera> CameraList = new ArrayList<Camera>();
	public static ArrayList<DeviceInfo> DeviceList = new ArrayList<DeviceInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The lists are cleared because static lists outlive the activity; a second onCreate would
		// otherwise add every camera again.
		CameraList.clear();
		DeviceList.clear();
		ArrayList<String> rows = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.devices), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] field = line.split(",");
				// Lines with fewer than four comma-separated fields are skipped, and fields past
				// the fourth are ignored. A comma inside a field would shift the fields after it.
				if (field.length < 4)
					continue;
				DeviceInfo device = new DeviceInfo(field[0], field[1], field[2], field[3], getString(R.string.app_name));
				Camera camera = new Camera();
				// Every camera is connected here at startup, before any screen opens.
				camera.connect(device.UID, device.View_Account, device.View_Password);
				DeviceList.add(device);
				CameraList.add(camera);
				rows.add(device.NickName + " (" + device.UID + ")");
			}
		} catch (IOException e) {
			// A read error keeps the cameras read so far, and the list shows their rows.
			System.err.println("MainActivity: device list unreadable: " + e);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes DeviceList directly, which holds because rows was filled in the same
		// order.
		final DeviceInfo device = DeviceList.get(position);
		new AlertDialog.Builder(this)
				.setTitle(device.NickName)
				.setItems(R.array.screens, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openScreen(device, which);
					}
				})
				.show();
	}

	/**
	 * which follows R.array.screens: live video, audio, accounts, video setting of stream 0 and of
	 * stream 1.
	 */
	private void openScreen(DeviceInfo device, int which) {
		// The array index is the dialog item. Both stream entries open the same activity and
		// differ only in stream_id.
		Class<?>[] screens = {VideoScreenActivity.class, AudioActivity.class, CfgAccountSettingActivity.class,
				CfgVideoStreamSettingActivity.class, CfgVideoStreamSettingActivity.class};
		Intent intent = new Intent(this, screens[which]);
		intent.putExtra("dev_uid", device.UID);
		if (which == 0)
			intent.putExtra("stream_name", "/live/1/h264.sdp");
		else if (which == 1)
			intent.putExtra("dev_nickname", device.NickName);
		else if (which >= 3)
			intent.putExtra("stream_id", which - 3);
		startActivity(intent);
	}
}
