/*
 * Stand-in for the camera SDK's configuration record (the SDK cannot be had here): the parts of a
 * camera's configuration that UrlCfg's commands fetch and send. isValid marks a part as fetched.
 */
package com.tutk.IOTC;

import java.util.ArrayList;

public class CameraCfg {
	public static class User {
		public String username;
	}

	public static class UserList {
		public boolean isValid;
		public int userCnt;
		public final ArrayList<User> user = new ArrayList<User>();
	}

	public static class VideoMisc {
		public boolean isValid;
		public String sensorSize = "";
	}

	public static class VideoStream {
		public boolean isValid;
		/** the stream that cmd_getStream and cmd_setStream address: 0 primary, 1 secondary */
		public int idx;
		public String imagesize = "";
		public int framerate;
		public int h264bitrate;
		/** seconds */
		public int prerecord;
	}

	public static class SysFeature {
		public boolean isValid;
		public int elight;
		public int mp3player;
	}

	public static class LightStatus {
		public boolean isValid;
		/** 1 on, 0 off */
		public int status;
	}

	public static class MusicStatus {
		public boolean isValid;
		/** 1 playing, 0 stopped */
		public int playing;
	}

	public static class Temperature {
		public boolean isValid;
		public int temperature;
	}

	public final UserList UserList = new UserList();
	public final VideoMisc VideoMisc = new VideoMisc();
	public final VideoStream VideoStream = new VideoStream();
	public final SysFeature SysFeature = new SysFeature();
	public final LightStatus LightStatus = new LightStatus();
	public final MusicStatus MusicStatus = new MusicStatus();
	public final Temperature Temperature = new Temperature();
}
