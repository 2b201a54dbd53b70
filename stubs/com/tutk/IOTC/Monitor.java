/*
 * Stand-in for the camera SDK's video view (the SDK cannot be had here): shows the attached
 * camera's frames, fetching the current one ten times a second.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class Monitor extends ImageView implements Runnable {
	private static final int FRAME_INTERVAL_MS = 100;

	private Camera mCamera = null;
	private float mMaxZoom = 1.0f;

	public Monitor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxZoom(float maxZoom) {
		mMaxZoom = maxZoom;
	}

	public void attachCamera(Camera camera, int avChannel) {
		mCamera = camera;
		removeCallbacks(this);
		run();
	}

	public void deattachCamera() {
		mCamera = null;
		removeCallbacks(this);
		setImageDrawable(null);
	}

	@Override
	public void run() {
		if (mCamera == null)
			return;
		setImageBitmap(mCamera.Snapshot());
		postDelayed(this, FRAME_INTERVAL_MS);
	}
}
