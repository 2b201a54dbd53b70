package com.lannovia.AnyScene;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

/**
 * A camera of the device list, with the last frame that VideoScreenActivity saved for it.
 */
public class DeviceInfo {
	public String UID;
	public String NickName;
	public String View_Account;
	public String View_Password;
	public Bitmap Snapshot = null;

	private final String mAppName;

	public DeviceInfo(String uid, String nickName, String viewAccount, String viewPassword, String appName) {
		UID = uid;
		NickName = nickName;
		View_Account = viewAccount;
		View_Password = viewPassword;
		mAppName = appName;
	}

	/**
	 * Reads <external storage>/<app_name>/<UID>/<UID>.jpg, decoded with the given sample size, into
	 * Snapshot. Returns it, or null when there is no such file.
	 */
	public Bitmap updSnapshot(int sampleSize) {
		File file = new File(Environment.getExternalStorageDirectory(), mAppName + "/" + UID + "/" + UID + ".jpg");
		if (!file.exists())
			return null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Snapshot = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		return Snapshot;
	}
}
