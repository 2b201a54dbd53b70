/*
 * Stand-in for the camera SDK's URL configuration commands (the SDK cannot be had here): each
 * command runs against the Camera's simulated camera. A get command copies the camera's state into
 * CameraCfg and marks that part valid; a set command stores CameraCfg's values in the camera.
 * Every command returns false while the Camera is not connected.
 */
package com.tutk.IOTC;

public class UrlCfg {
	public final CameraCfg CameraCfg = new CameraCfg();

	private final Camera mCamera;

	UrlCfg(Camera camera) {
		mCamera = camera;
	}

	private SimulatedCamera device() {
		return mCamera.isChannelConnected() ? mCamera.device : null;
	}

	public boolean cmd_getUserList() {
		SimulatedCamera device = device();
		if (device == null)
			return false;
		synchronized (device) {
			CameraCfg.UserList.user.clear();
			for (String name : device.users.keySet()) {
				CameraCfg.User user = new CameraCfg.User();
				user.username = name;
				CameraCfg.UserList.user.add(user);
			}
			CameraCfg.UserList.userCnt = CameraCfg.UserList.user.size();
		}
		CameraCfg.UserList.isValid = true;
		return true;
	}

	public boolean cmd_addUser(String name, String password) {
		SimulatedCamera device = device();
		if (device == null)
			return false;
		synchronized (device) {
			return device.users.putIfAbsent(name, password) == null;
		}
	}

	public boolean cmd_editUser(String name, String password) {
		SimulatedCamera device = device();
		if (device == null)
			return false;
		synchronized (device) {
			return device.users.replace(name, password) != null;
		}
	}

	public boolean cmd_deleteUser(String name) {
		SimulatedCamera device = device();
		if (device == null)
			return false;
		synchronized (device) {
			return device.users.remove(name) != null;
		}
	}

	public boolean cmd_getVideoMisc() {
		SimulatedCamera device = device();
		if (device == null)
			return false;
		CameraCfg.VideoMisc.sensorSize = device.sensorSize;
		CameraCfg.VideoMisc.isValid = true;
		return true;
	}

	/** Reads the stream CameraCfg.VideoStream.idx. */
	public boolean cmd_getStream() {
		SimulatedCamera device = device();
		if (device == null)
			return false;
		copyStream(device.streams[CameraCfg.VideoStream.idx], CameraCfg.VideoStream);
		CameraCfg.VideoStream.isValid = true;
		return true;
	}

	/** Sets the stream CameraCfg.VideoStream.idx. */
	public boolean cmd_setStream() {
		SimulatedCamera device = device();
		if (device == null)
			return false;
		copyStream(CameraCfg.VideoStream, device.streams[CameraCfg.VideoStream.idx]);
		return true;
	}

	private static void copyStream(CameraCfg.VideoStream from, CameraCfg.VideoStream to) {
		to.imagesize = from.imagesize;
		to.framerate = from.framerate;
		to.h264bitrate = from.h264bitrate;
		to.prerecord = from.prerecord;
	}

	public boolean cmd_getSysFeature() {
		SimulatedCamera device = device();
		if (device == null)
			return false;
		CameraCfg.SysFeature.elight = device.elight;
		CameraCfg.SysFeature.mp3player = device.mp3player;
		CameraCfg.SysFeature.isValid = true;
		return true;
	}

	public boolean cmd_getLightStatus() {
		SimulatedCamera device = device();
		if (device == null)
			return false;
		CameraCfg.LightStatus.status = device.light;
		CameraCfg.LightStatus.isValid = true;
		return true;
	}

	public boolean cmd_setLightStatus() {
		SimulatedCamera device = device();
		if (device == null)
			return false;
		device.light = CameraCfg.LightStatus.status;
		return true;
	}

	public boolean cmd_getMusicStatus() {
		SimulatedCamera device = device();
		if (device == null)
			return false;
		CameraCfg.MusicStatus.playing = device.music;
		CameraCfg.MusicStatus.isValid = true;
		return true;
	}

	public boolean cmd_setMusicPlay() {
		return setMusic(1);
	}

	public boolean cmd_setMusicStop() {
		return setMusic(0);
	}

	private boolean setMusic(int playing) {
		SimulatedCamera device = device();
		if (device == null)
			return false;
		device.music = playing;
		CameraCfg.MusicStatus.playing = playing;
		CameraCfg.MusicStatus.isValid = true;
		return true;
	}
}
