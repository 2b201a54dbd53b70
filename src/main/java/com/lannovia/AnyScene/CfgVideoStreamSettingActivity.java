/*
 * Shows and edits the video quality and pre-recording settings of one stream of a camera chosen
 * from MainActivity.CameraList. When the window first gains focus, a worker thread fetches the
 * camera's video-misc and stream config and hands each result to the UI-thread handler through
 * urlCmd_refresh_ui. That call blocks the worker on a start/end flag until the handler has applied
 * the result. The handler turns the fetched bitrate into one of four quality levels and the
 * prerecord seconds into a spinner position. Pressing OK maps the picks back into the cached
 * config, sends it on another worker thread and reports the outcome through the same handshake.
 */
package com.lannovia.AnyScene;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;

public class CfgVideoStreamSettingActivity extends Activity
{
	private void log_info(String text)
	{
	}
	/**
	 * Prefixes each message with the camera UID and stream id; it reads mCamera, so it may only
	 * run once onCreate has found a camera.
	 */
	private void log_err(String text)
	{
		System.err.println("CfgVideoStreamSettingActivity[UID-" + mCamera.getUID() + ",Stream-" + mStreamId + "]:" + text);
	}

	
	private void toastMsg(CharSequence msg)
	{
		// Reuses one Toast so that quick successive messages replace the shown text instead of
		// queueing several toasts.
		if (mToast != null)
			mToast.setText(msg);
		else
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		
		mToast.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
		                     WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.cfg_video_stream_setting);

		Bundle bundle = this.getIntent().getExtras();
		
		String devUid = bundle.getString("dev_uid");
		mStreamId = bundle.getInt("stream_id");
		// Only values above 1 are folded back to 0, so 0 selects the primary stream and 1 the
		// secondary one.
		if(mStreamId > 1)
			mStreamId = 0;
		
		String strStreamId = mStreamId == 0 ? "Primary" : "Secondary";
		setTitle(this.getText(R.string.txtVideoSetting) + "(" + strStreamId + ")");
		
		// Takes the first camera whose UID matches the extra, ignoring case; devUid must be
		// present or this comparison throws.
		for(Camera camera : MainActivity.CameraList)
		{
			if(devUid.equalsIgnoreCase(camera.getUID()))
			{
				mCamera = camera;
				break;
			}
		}		
		// Without a matching camera the activity closes before any view is bound, so no later code
		// runs with a null mCamera from here.
		if(mCamera == null)
		{
			finish();
			return ;
		}
		
		btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(btnOKOnClickListener);
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);
		tvImageSize = (TextView)findViewById(R.id.tvImageSize);
		tvFramePerSec = (TextView)findViewById(R.id.tvFramePerSec);
		tvBitRate = (TextView)findViewById(R.id.tvBitRate);
		
		this.spinStreamLevel = (Spinner)findViewById(R.id.spinStreamLevel);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.video_quality, 
											android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinStreamLevel.setAdapter(adapter);
		// The spinner is still enabled at this point; onCreate disables it further down, so the
		// selection callback from the first layout finds it disabled and is ignored.
		spinStreamLevel.setSelection(0);
		spinStreamLevel.setOnItemSelectedListener(spinStreamLevelItemSelectedListener);
		
		spinPreRecording = (Spinner)findViewById(R.id.spinPreRecording);
		adapter = ArrayAdapter.createFromResource(this, R.array.prerecording, 
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinPreRecording.setAdapter(adapter);
		spinPreRecording.setSelection(0);
		spinPreRecording.setOnItemSelectedListener(this.spinPreRecordingItemSelectedListener);
		
	
		// mGetConfig stays true only when the channel is connected and the firmware supports URL
		// commands; otherwise the one-shot query in onWindowFocusChanged never runs.
		if(mCamera.isChannelConnected()) {
			if(!mCamera.isSupportUrlCmd(0)) {
				this.mGetConfig = false;
				toastMsg(this.getText(R.string.txtLegacyFirmwareForRemoteConfig));
			}
		}
		else {
			this.mGetConfig = false;
			toastMsg(this.getText(R.string.connstus_connection_failed));
		}
		
		// Placeholders stay until a successful getStream result replaces them; the spinners stay
		// disabled so nothing can be picked or sent before real values arrive.
		tvImageSize.setText("Failed");
		tvFramePerSec.setText("Failed");
		tvBitRate.setText("Failed");
		spinStreamLevel.setEnabled(false);
		spinPreRecording.setEnabled(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
		
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Clearing the flag first makes this a one-shot query, even though focus changes many
		// times. Running it here rather than in onCreate means the progress popup is shown against
		// a window already on screen.
		if(this.mGetConfig)
		{
			mGetConfig = false;
			queryConfig();
		}
	}
	  
	
	@Override
	protected void onDestroy() {
		// quit also dismisses any progress popup still showing, so it is not left attached to a
		// destroyed window.
		quit();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Falls through to super as well, which handles the back key itself after the result
			// has been set.
			quit();
			break;
		}	
		
		return super.onKeyDown(keyCode, event);
	}
	
	
	
	// --------------------------------------------------------------------------------

	private void quit()
	{	
		closeProgress();
		
		// The result is always RESULT_CANCELED, even after a successful save, so callers cannot
		// tell from it whether anything changed.
		setResult(RESULT_CANCELED, new Intent());		
		finish();
	}
	
	
	// Posts the command result to the UI thread and waits (up to ~10s) until the handler has processed it
	private void urlCmd_refresh_ui(String cmdStr, boolean ok)
	{	
		// curCmd and the START state must be set before the message is queued, because the handler
		// reads curCmd to choose its branch and writes END when it is done.
		curCmd = cmdStr;
		
		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
		
		Message m = handler.obtainMessage();
		// 11 tells the handler the command succeeded and 12 that it failed; case 11 and case 12 in
		// the handler must stay in step with these values.
		m.what = ok ? 11 : 12;
		
		handler.sendMessage(m);
		
		int max_try_time = 100;
		
		// Polls every GET_CMD_INTERVAL_TIME ms. The counter starts at 100 and the loop stops when
		// it reaches 0, so at most 100 sleeps of 100 ms pass before the worker moves on whether or
		// not the handler has answered.
		do
		{
			try {
				Thread.sleep(GET_CMD_INTERVAL_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		while( (mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START) && (--max_try_time > 0) );
	}
	
	
	// --------------------------------------------------------------------------------
	// ui
	
	private void showProgress()
	{
		LayoutInflater inf = getLayoutInflater();
				
		View v = inf.inflate(R.layout.in_progress, null);
		
		// A new popup is created on each call and the field keeps only the latest one, which is
		// the one closeProgress dismisses.
		mInProgressWindow = new PopupWindow(v, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true); // click window out to dismiss
		mInProgressWindow.setFocusable(true);
		
		// The popup is anchored to the root layout of this screen and centered on it, so that view
		// must exist in the inflated layout.
		View parentV = this.findViewById(R.id.layout_cfg_video_stream_setting);
		mInProgressWindow.showAtLocation(parentV, Gravity.CENTER, 0, 0);
	}
	
	private void closeProgress()
	{
		// Can be called more than once: a null dialog or a popup that is no longer showing is
		// simply skipped.
		if(progressDialog!= null) 
			progressDialog.dismiss();
		
		if(mInProgressWindow != null && mInProgressWindow.isShowing())
			mInProgressWindow.dismiss();
	}	

	private void notifyDestroyProgressDlg()
	{
		// Posting to the handler makes the dismissal run on the UI thread, after any result
		// messages this worker queued earlier.
		Message m = handler.obtainMessage();
		m.what = DESTORY_PROGRESS_MESSAGE;
		
		handler.sendMessage(m);
	}

	/**
	 * Created during construction on the UI thread, so every branch below runs there. The worker
	 * threads only reach the views through this handler.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what)
			{					
			case 11:
				// Fills the screen only when both fetched sections are valid. If only the stream
				// section is valid, the size label shows Failed and the quality spinner stays
				// disabled, but frame rate, bitrate and pre-recording are still shown.
				if(curCmd == "getStream")
				{
					if(mCamera.mUrlCfg.CameraCfg.VideoStream.isValid)
					{
						if(mCamera.mUrlCfg.CameraCfg.VideoMisc.isValid)
						{
							tvImageSize.setText(translateImageSize());
							// The derived level becomes both the pending pick and the confirmed
							// level, so pressing OK right away finds nothing changed.
							mQualityLevel = getQuality();
							mRealQuality = mQualityLevel;
							// getQuality returns -1 for an unknown sensor or stream, which leaves
							// the spinner disabled instead of selecting a position that does not
							// exist.
							if(mQualityLevel >= 0 && mQualityLevel < 4)
							{
								spinStreamLevel.setSelection(mQualityLevel);
								spinStreamLevel.setEnabled(true);
							}
							else
								spinStreamLevel.setEnabled(false);
						}
						else
						{
							tvImageSize.setText("Failed");
							spinStreamLevel.setEnabled(false);
							mQualityLevel = -1;
							mPreRecording = -1;
						}
						
						tvFramePerSec.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.VideoStream.framerate));
						tvBitRate.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate));
						// Maps prerecord seconds to spinner positions: 0→0, 3→1, 5→2, 10→3. Any
						// other value, such as 7, shows position 0.
						if(mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord == 0)
							mPreRecording = 0;
						else if(mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord == 3)
							mPreRecording = 1;
						else if(mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord == 5)
							mPreRecording = 2;
						else if(mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord == 10)
							mPreRecording = 3;
						else
							mPreRecording = 0;
							
						spinPreRecording.setEnabled(true);
						spinPreRecording.setSelection(mPreRecording);
					}
					else
					{
						tvImageSize.setText("Failed");
						tvFramePerSec.setText("Failed");
						tvBitRate.setText("Failed");
						spinStreamLevel.setEnabled(false);
						spinPreRecording.setEnabled(false);
						mQualityLevel = -1;
						mPreRecording = -1;
						
						log_err(curCmd + "failed");
					}										
				}
				else if(curCmd == "getVideo")
				{
					// the video misc result is shown together with the stream result
				}
				else if(curCmd == "setStream")
				{
					// On success the pending level becomes the confirmed one, and the labels are
					// refreshed from the config values that setQuality wrote before sending.
					mRealQuality = mQualityLevel;
					
					tvImageSize.setText(translateImageSize());
					tvFramePerSec.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.VideoStream.framerate));
					tvBitRate.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate));
				}
				else
				{
					// Breaking here skips setting END, so a worker waiting on an unrecognized
					// command runs out its full wait.
					log_err("not my cmd:" + curCmd);
					break;
				}
				
				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;				
				break;
				
			case 12:
				// A failed fetch or save clears both levels to -1 and locks the spinners, so OK
				// then stops at the validity check or the unchanged check.
				if(curCmd == "getStream")
				{
					tvImageSize.setText("Failed");
					tvFramePerSec.setText("Failed");
					tvBitRate.setText("Failed");
					spinStreamLevel.setEnabled(false);
					spinPreRecording.setEnabled(false);
					mQualityLevel = -1;
					mPreRecording = -1;
				}
				else if(curCmd == "getVideo")
				{
					// nothing to reset here
				}
				else if(curCmd == "setStream")
				{
					tvImageSize.setText("Failed");
					tvFramePerSec.setText("Failed");
					tvBitRate.setText("Failed");
					spinStreamLevel.setEnabled(false);
					spinPreRecording.setEnabled(false);
					mQualityLevel = -1;
					mPreRecording = -1;
				}
				else
				{
					log_err("not my cmd:" + curCmd);
					break;
				}
				
				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
									
				// The toast names the command itself, for example "setStream:failed!".
				toastMsg(curCmd + ":failed!");
				break;
			
			case DESTORY_PROGRESS_MESSAGE:
				closeProgress();					
				break;
			}					
			
			super.handleMessage(msg);
		}
	};
	
	private OnItemSelectedListener spinStreamLevelItemSelectedListener = new OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// Picking a level writes the matching size, frame rate and bitrate into the camera's
			// cached config right away so the labels preview it. Nothing is sent until OK. The
			// spinner's first layout also selects, while it is disabled, and the handler selects
			// the level the camera already holds: neither is a pick.
			if(!parent.isEnabled() || position == mQualityLevel)
				return;
			mQualityLevel = position;
			setQuality();
			tvImageSize.setText(translateImageSize());
			tvFramePerSec.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.VideoStream.framerate));
			tvBitRate.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate));
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
		
	};
	
	private OnItemSelectedListener spinPreRecordingItemSelectedListener = new OnItemSelectedListener() {

		// Nothing happens on selection; setConfig reads the position directly when OK is pressed.
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
		
	};
	
	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// All checks and the send happen in setConfig; the button itself does nothing else.
			setConfig();
		}

	};
	
	private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			quit();
		}

	};
	
	// --------------------------------------------------------------------------------
	// data
	
	private void queryConfig()
	{
		// The progress popup is shown on the UI thread before the worker starts, and the worker
		// closes it through notifyDestroyProgressDlg.
		if(mCamera == null)
			return;
		else
			showProgress();
		
		Thread thread = new Thread(new Runnable() {

			public void run() {
				// Video misc is fetched first because the getStream branch in the handler needs
				// its sensorSize to derive the size label and quality level.
				boolean ok = mCamera.mUrlCfg.cmd_getVideoMisc();				
				urlCmd_refresh_ui("getVideo", ok);

				// The stream index must be written into the cached config before cmd_getStream,
				// which reads it to choose which stream to fetch.
				mCamera.mUrlCfg.CameraCfg.VideoStream.idx = mStreamId;
				ok = mCamera.mUrlCfg.cmd_getStream();
				urlCmd_refresh_ui("getStream", ok);
					
				// Runs after both handshakes, so the popup closes only once both results have been
				// applied or have timed out.
				notifyDestroyProgressDlg();
			}			
		});
		
		thread.start();
	}		
	
	private void setQuality()
	{
		log_info("setQuality. mQualityLevel-" + mQualityLevel + ",sensorSize-" + mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize);
		
		// Picks the size, frame rate and bitrate for the current level from the sensor type. For
		// example, HD1080P at level 1 sets HDSIZE, 30 fps and 2048 on stream 0, and FSIZE, 10 fps
		// and 256 on stream 1. An unknown sensor or a level outside 0–3 leaves the cached values
		// unchanged.
		boolean b1080P = mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P"); 

		if(b1080P)
		{
			if(mQualityLevel == 0)
			{
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "HHDSIZE" : "FSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 15 		 : 15;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? (1024 * 4) : 512;
			}
			else if(mQualityLevel == 1)
			{
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "HDSIZE" : "FSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 30 		 : 10;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? (1024 * 2) : 256;
			}
			else if(mQualityLevel == 2)					
			{
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "FSIZE" : "QSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 15 		 : 10;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 512 : 128;
			} 
			else if(mQualityLevel == 3)
			{
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "QSIZE" : "QQSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 10 		 : 5;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 256 : 64;
			} 
		}
		else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P"))
		{
			if(mQualityLevel == 0)
			{
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "HDSIZE" : "FSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 30 		 : 15;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 1024 * 2 : 512;
			}
			else if(mQualityLevel == 1)
			{
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "HDSIZE" : "FSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 15 		 : 10;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? (1024 * 1) : 256;
			}
			else if(mQualityLevel == 2)					
			{
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "FSIZE" : "QSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 15 		 : 10;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 512 : 128;
			} 
			else if(mQualityLevel == 3)
			{
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "QSIZE" : "QQSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 10 		 : 5;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 256 : 64;
			} 
		}
		else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("VGA"))
		{
			if(mQualityLevel == 0)
			{
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "FSIZE" : "FSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 30 		 : 15;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 1024 * 2 : 512;
			}
			else if(mQualityLevel == 1)
			{
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "FSIZE" : "QSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 15 		 : 10;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 1024 * 1 : 256;
			}
			else if(mQualityLevel == 2)					
			{
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "QSIZE" : "QSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 15 		 : 10;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 512 : 128;
			} 
			else if(mQualityLevel == 3)
			{
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "QSIZE" : "QQSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 10 		 : 5;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 256 : 64;
			} 
		}
		else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("PAL") || 
				mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("NTSC"))
		{
			if(mQualityLevel == 0)
			{
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "FSIZE" : "FSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 30 		 : 15;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 1024 * 2 : 512;
			}
			else if(mQualityLevel == 1)
			{
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "FSIZE" : "QSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 15 		 : 10;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 1024 * 1 : 256;
			}
			else if(mQualityLevel == 2)					
			{
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "QSIZE" : "QSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 15 		 : 10;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 512 : 128;
			}
			else if(mQualityLevel == 3)
			{
				mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? "QSIZE" : "QQSIZE";
				mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 10 		 : 5;
				mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 256 : 64;
			}
		}
	}
	
	private void setConfig()
	{		
		if(mCamera == null)
			return;
		
		// Both sections must have been fetched successfully, because setQuality needs sensorSize
		// and the send reuses the rest of the fetched stream config.
		if(!mCamera.mUrlCfg.CameraCfg.VideoMisc.isValid || !mCamera.mUrlCfg.CameraCfg.VideoStream.isValid)
		{
			log_err("invalid.VideoMisc-VideoStream:" + mCamera.mUrlCfg.CameraCfg.VideoMisc.isValid + "-" + mCamera.mUrlCfg.CameraCfg.VideoStream.isValid);
			return;
		}
		
		// mQualityLevel already holds any spinner pick, so comparing it with mRealQuality, the
		// level last confirmed by the camera, detects a change of level; pre-recording is compared
		// with its loaded position.
		if(mQualityLevel == mRealQuality && mPreRecording == spinPreRecording.getSelectedItemPosition()) {
			toastMsg(getText(R.string.tips_identical_cfg_already));
			return;
		}
		
		// Copies the spinner positions into the fields before the worker starts, so the worker
		// never reads the spinners off the UI thread.
		mQualityLevel = spinStreamLevel.getSelectedItemPosition();
		mPreRecording = spinPreRecording.getSelectedItemPosition();
		
		showProgress();
		
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// Writes the level's values into the cached config again here, because a preview
				// pick may be the only thing that changed them so far.
				setQuality();
				// Reverse of the mapping in the handler: position 2 sends prerecord 5. A position
				// outside 0–3 keeps the fetched value.
				if(mPreRecording == 0)
					mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord = 0;
				else if(mPreRecording == 1)
					mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord = 3;
				else if(mPreRecording == 2)
					mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord = 5;
				else if(mPreRecording == 3)
					mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord = 10;
				
				mCamera.mUrlCfg.CameraCfg.VideoStream.idx = mStreamId;
				// The UI update waits until after waitAndReconnect, so the handler only refreshes
				// labels once that call has returned.
				boolean ok = mCamera.mUrlCfg.cmd_setStream();
				if(ok) {
					mCamera.waitAndReconnect(2000);
				}
				
				urlCmd_refresh_ui("setStream", ok);
					
				notifyDestroyProgressDlg();
			}			
		});
		
		thread.start();
	}
	
	private String translateImageSize()
	{
		// Returned when no pairing of stream image size and sensor below matches.
		String imageSize = "Unrecognized";
		
		if(mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("HHDSIZE"))
		{
			// HHDSIZE gives a label only on the primary stream of an HD1080P sensor; any other
			// stream or sensor stays Unrecognized.
			if(mStreamId == 0)	// 1920x1080
			{
				if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P"))
					imageSize = "1920x1080";
			}
		}
		else if(mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("HDSIZE"))
		{
			if(mStreamId == 0)		// 1280x720
			{
				if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P") || 
				   mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P"))
					imageSize = "1280x720";
			}
		}
		else if(mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("FSIZE"))
		{
			// The same size name means different resolutions per sensor. For example, FSIZE is
			// 640x480 on VGA, 720x576 on PAL, and 768x432 on HD1080P or HD720P.
			if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("VGA"))			// 640x480
				imageSize = "640x480";
			else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("PAL"))		// 720x576
				imageSize = "720x576";
			else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("NTSC"))	// 720x480
				imageSize = "720x480";
			else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P") || 
					mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P"))		// 1280x720(768x432)
				imageSize = "768x432";
		}
		else if(mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("HSIZE"))
		{
			if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("VGA"))			// 640x480(480x360)
				imageSize = "480x360";
			else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P") || 
					mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P"))		// 1280x720(768x432)
				imageSize = "768x432";
		}
		else if(mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("QSIZE"))
		{
			if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("VGA"))			// 320x240
				imageSize = "320x240";
			else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("PAL"))		// 352x288
				imageSize = "352x288";
			else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("NTSC"))	// 352x240
				imageSize = "352x240";
			else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P") || 
					mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P"))		// 1280x720(512x288)
				imageSize = "512x288";
		}
		else if(mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("QHSIZE"))
		{
			if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P") || 
				mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P"))		// 1280x720(480x270)
				
				imageSize = "480x270";
		}
		else if(mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("QQSIZE"))
		{
			if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("VGA"))			// 160x120
				imageSize = "160x120";
			else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("PAL"))		// 176x144
				imageSize = "176x144";
			else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("NTSC"))	// 176x120
				imageSize = "176x120";
			else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P") || 
					mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P"))		// 1280x720(256x144)
				imageSize = "256x144";
		}	
		else if(mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("QCIF"))
		{													// 176x144
			// QCIF is the one size named here whose label does not depend on the sensor.
			imageSize = "176x144";
		}
		
		return imageSize;
	}
	
	private int getQuality()
	{
		// Stays -1 for a sensor not listed below or a stream id other than 0 or 1.
		int ret = -1;
		int br = mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate;
		
		if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P"))
		{
			if(mStreamId == 0)
			{
				// Thresholds match the bitrates setQuality writes, so levels round-trip. For
				// example, 3000 on an HD1080P primary stream is below 4096 but at least 2048,
				// giving level 1.
				if(br >= 1024 * 4)
					ret = 0;
				else if(br >= 1024 * 2)
					ret = 1;
				else if(br >= 512)
					ret = 2;
				else
					ret = 3;
			}
			else if(mStreamId == 1)
			{
				if(br >= 512)
					ret = 0;
				else if(br >= 256)
					ret = 1;
				else if(br >= 128)
					ret = 2;
				else
					ret = 3;
			}
		}
		else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P"))
		{
			if(mStreamId == 0)
			{
				if(br >= 1024 * 2)
					ret = 0;
				else if(br >= 1024)
					ret = 1;
				else if(br >= 512)
					ret = 2;
				else
					ret = 3;
			}
			else if(mStreamId == 1)
			{
				if(br >= 512)
					ret = 0;
				else if(br >= 256)
					ret = 1;
				else if(br >= 128)
					ret = 2;
				else
					ret = 3;
			}
		}
		else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("VGA"))
		{
			if(mStreamId == 0)
			{
				if(br >= 1024 * 2)
					ret = 0;
				else if(br >= 1024)
					ret = 1;
				else if(br >= 512)
					ret = 2;
				else
					ret = 3;
			}
			else if(mStreamId == 1)
			{
				if(br >= 512)
					ret = 0;
				else if(br >= 256)
					ret = 1;
				else if(br >= 128)
					ret = 2;
				else
					ret = 3;
			}
		}
		else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("PAL"))
		{
			if(mStreamId == 0)
			{
				if(br >= 1024 * 2)
					ret = 0;
				else if(br >= 1024)
					ret = 1;
				else if(br >= 512)
					ret = 2;
				else
					ret = 3;
			}
			else if(mStreamId == 1)
			{
				if(br >= 512)
					ret = 0;
				else if(br >= 256)
					ret = 1;
				else if(br >= 128)
					ret = 2;
				else
					ret = 3;
			}
		}
		else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("NTSC"))
		{
			if(mStreamId == 0)
			{
				if(br >= 1024 * 2)
					ret = 0;
				else if(br >= 1024)
					ret = 1;
				else if(br >= 512)
					ret = 2;
				else
					ret = 3;
			}
			else if(mStreamId == 1)
			{
				if(br >= 512)
					ret = 0;
				else if(br >= 256)
					ret = 1;
				else if(br >= 128)
					ret = 2;
				else
					ret = 3;
			}
		}
		
		return ret;
	}

	
	// --------------------------------------------------------------------------------
	// member variable
	
	// session
	private Camera mCamera = null;
	/**
	 * 0 for the primary stream, 1 for the secondary one; set from the intent in onCreate.
	 */
	private int mStreamId = -1;
	/**
	 * Level last confirmed by the camera, through a successful fetch or save; -1 when unknown.
	 */
	private int mRealQuality = -1;
	/**
	 * Level currently picked, as a spinner position from 0 to 3; it can differ from mRealQuality
	 * until a save succeeds, and is -1 after a failure.
	 */
	private int mQualityLevel = -1;
	/**
	 * Pre-recording spinner position as loaded or as last sent; -1 after a failed fetch or save.
	 */
	private int mPreRecording = -1;
	
	// ui
	private Button btnBack;
	private Button btnOK;
	
	private TextView tvImageSize;
	private TextView tvFramePerSec;
	private TextView tvBitRate;
	private Spinner spinStreamLevel;
	private Spinner spinPreRecording;
	private ProgressDialog progressDialog;
	/**
	 * Tracks the latest progress popup so closeProgress can dismiss it.
	 */
	public PopupWindow mInProgressWindow;
	private Toast mToast = null;
	
	/**
	 * Values of mUrlCmdUpdateUIStat for the handshake: the worker sets START before posting a
	 * result and the handler sets END once it has applied it.
	 */
	public final static int URL_CMD_UPDATE_UI_START = 0x5a5a;
	public final static int URL_CMD_UPDATE_UI_END = 0xa5a5;
	/**
	 * Message id the handler uses to close the progress popup; it differs from the 11 and 12 used
	 * for command results.
	 */
	public final static int DESTORY_PROGRESS_MESSAGE = 0x100001;
	/**
	 * Poll interval in milliseconds for the handshake wait in urlCmd_refresh_ui.
	 */
	public final static int GET_CMD_INTERVAL_TIME = 100;
	public final static int SET_CMD_INTERVAL_TIME = 100;
	
	/**
	 * Starts at END so no handshake counts as pending before the first command.
	 */
	private int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
	/**
	 * Name of the command whose result the handler is processing; only getVideo, getStream and
	 * setStream have branches there.
	 */
	private String curCmd = null;
	
	/**
	 * True until the first query has started; onCreate clears it when the camera is offline or
	 * cannot take URL commands.
	 */
	private boolean mGetConfig = true;
	
}
