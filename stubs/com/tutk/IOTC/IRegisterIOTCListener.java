/*
 * Stand-in for the camera SDK's listener interface (the SDK cannot be had here): what a Camera
 * reports to the screens registered with it.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

public interface IRegisterIOTCListener {
	void receiveFrameData(Camera camera, int avChannel, Bitmap bmp);

	void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm);

	/** resultCode: 1 connecting, 2 connected, 3 disconnected, 5 wrong password. */
	void receiveSessionInfo(Camera camera, int resultCode);

	/** resultCode: 2 when the channel's video is up. */
	void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

	void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);

	void receiveSnapshot(Camera camera, int avChannel, Bitmap snapshot);
}
