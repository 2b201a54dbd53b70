/*
 * Stand-in for the network camera itself (no camera can be had here): its state, held in memory,
 * one per Camera object.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimulatedCamera {
	public static final String FACTORY_PASSWORD = "12345678";

	/** user name to password; the camera leaves the factory with admin alone */
	public final Map<String, String> users = new LinkedHashMap<String, String>();
	/** firmware without URL commands */
	public boolean legacyFirmware = false;
	public String sensorSize = "HD720P";
	/** settings of stream 0 (primary) and 1 (secondary) */
	public final CameraCfg.VideoStream[] streams = {new CameraCfg.VideoStream(), new CameraCfg.VideoStream()};
	/** features present: 1, absent: 0 */
	public int elight = 1;
	public int mp3player = 1;
	public int light = 0;
	public int music = 0;

	public volatile boolean showing;
	public volatile boolean listening;
	public volatile boolean speaking;
	public String streamName;

	private int mFrameNo = 0;

	public SimulatedCamera() {
		users.put("admin", FACTORY_PASSWORD);
		set(streams[0], "HDSIZE", 30, 2048);
		set(streams[1], "FSIZE", 15, 512);
	}

	private static void set(CameraCfg.VideoStream stream, String imageSize, int frameRate, int bitRate) {
		stream.imagesize = imageSize;
		stream.framerate = frameRate;
		stream.h264bitrate = bitRate;
	}

	/** The next frame of the video: a picture whose colour moves on with every frame. */
	synchronized Bitmap nextFrame() {
		mFrameNo++;
		Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.rgb(mFrameNo % 256, 96, 255 - mFrameNo % 256));
		return frame;
	}
}
