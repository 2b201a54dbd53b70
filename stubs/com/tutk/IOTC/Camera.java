/*
 * Stand-in for the camera SDK's Camera (neither the SDK nor a camera can be had here): a session
 * with a simulated camera held in memory (SimulatedCamera), one per Camera object. It reports its
 * session and channel codes to the registered listeners, and records the simulated camera's frames
 * into a file.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Camera {
	private static final int CONNECTION_STATE_CONNECTING = 1;
	private static final int CONNECTION_STATE_CONNECTED = 2;
	private static final int CONNECTION_STATE_DISCONNECTED = 3;
	private static final int CONNECTION_STATE_WRONG_PASSWORD = 5;
	private static final int RECORD_FRAME_INTERVAL_MS = 100;

	/** the camera at the other end of the session */
	public final SimulatedCamera device = new SimulatedCamera();
	public final UrlCfg mUrlCfg = new UrlCfg(this);
	/** bit 1: listening, bit 2: speaking, as the screens leave them */
	public int LastAudioMode;

	private final List<IRegisterIOTCListener> mListeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
	private String mUID;
	private String mAccount;
	private String mPassword;
	private volatile boolean mConnected = false;
	private volatile Thread mRecorder = null;

	/** Opens the session; it is up when account and password are those of one of the camera's users. */
	public void connect(String uid, String account, String password) {
		mUID = uid;
		mAccount = account;
		mPassword = password;
		connect();
	}

	private void connect() {
		notifySession(CONNECTION_STATE_CONNECTING);
		synchronized (device) {
			mConnected = mPassword != null && mPassword.equals(device.users.get(mAccount));
		}
		notifySession(mConnected ? CONNECTION_STATE_CONNECTED : CONNECTION_STATE_WRONG_PASSWORD);
	}

	/** Drops the session, waits, and opens it again. */
	public void waitAndReconnect(long ms) {
		mConnected = false;
		notifySession(CONNECTION_STATE_DISCONNECTED);
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		connect();
	}

	private void notifySession(int code) {
		for (IRegisterIOTCListener listener : mListeners)
			listener.receiveSessionInfo(this, code);
	}

	public String getUID() {
		return mUID;
	}

	public void registerIOTCListener(IRegisterIOTCListener listener) {
		if (!mListeners.contains(listener))
			mListeners.add(listener);
	}

	public void unregisterIOTCListener(IRegisterIOTCListener listener) {
		mListeners.remove(listener);
	}

	public boolean isChannelConnected() {
		return mConnected;
	}

	public boolean isSupportUrlCmd(int avChannel) {
		return !device.legacyFirmware;
	}

	public int getRdtIdx(int avChannel) {
		return mConnected ? 0 : -1;
	}

	public int getRdtCtrlChIdx(int avChannel) {
		return mConnected ? 0 : -1;
	}

	public int getRDTP2DChIdx(int avChannel) {
		return mConnected ? 0 : -1;
	}

	public void SetStreamName(String streamName) {
		device.streamName = streamName;
	}

	/** Starts the video; on a connected session the listeners learn that channel 0 is up. */
	public void startShow() {
		device.showing = true;
		if (mConnected)
			for (IRegisterIOTCListener listener : mListeners)
				listener.receiveChannelInfo(this, 0, CONNECTION_STATE_CONNECTED);
	}

	public void stopShow() {
		device.showing = false;
	}

	public void startListening() {
		device.listening = true;
	}

	public void stopListening() {
		device.listening = false;
	}

	public void startSpeaking() {
		device.speaking = true;
	}

	public void stopSpeaking() {
		device.speaking = false;
	}

	/** The current frame, or null when no video comes. */
	public Bitmap Snapshot() {
		return (mConnected && device.showing) ? device.nextFrame() : null;
	}

	/**
	 * Writes the frames, as JPEG, into file until stopRecord. Returns 0, or -1 when no video comes
	 * and -2 when the file cannot be opened.
	 */
	public int startRecord(String file) {
		if (!mConnected || !device.showing)
			return -1;
		final OutputStream out;
		try {
			out = new FileOutputStream(file);
		} catch (IOException e) {
			return -2;
		}
		mRecorder = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (mRecorder == Thread.currentThread()) {
						Bitmap frame = Snapshot();
						if (frame != null)
							frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
						Thread.sleep(RECORD_FRAME_INTERVAL_MS);
					}
				} catch (InterruptedException e) {
					// stopRecord
				} finally {
					try {
						out.close();
					} catch (IOException e) {
						System.err.println("Camera: " + e);
					}
				}
			}
		});
		mRecorder.start();
		return 0;
	}

	public void stopRecord() {
		Thread recorder = mRecorder;
		mRecorder = null;
		if (recorder == null)
			return;
		recorder.interrupt();
		try {
			recorder.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
