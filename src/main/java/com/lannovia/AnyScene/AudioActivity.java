/*
 * Runs an audio-only screen for one camera picked by UID. It finds the camera and its device
 * record in MainActivity's shared lists, starts the stream with listening on, and lets the user
 * toggle listening and talking. Camera callbacks from IRegisterIOTCListener become messages on one
 * Handler, so the timer label, light button and progress popups all change inside a single switch.
 * Slow camera calls run on short-lived threads, and the light commands hold their thread until the
 * handler marks the UI update done or about ten seconds pass. Leaving goes through quit(), which
 * stops audio and the stream in the background before the activity finishes.
 */
package com.lannovia.AnyScene;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

public class AudioActivity extends Activity implements IRegisterIOTCListener{
	public int maxDeviceVolume;
	public int curDeviceVolume;
	public AudioManager audioManager;

	private Button btnSound;
	private Button btnMic;
	private Button btnLight;
	private Button btnMusic;

	private Chronometer timer;

	private Button btnClose;
	
	/**
	 * Tracks the light state last confirmed by a light command result; the light button reads it
	 * to decide what to request next.
	 */
	private boolean lightOn = true;
	/**
	 * Changes only the music button's icon and toast; no camera call depends on it.
	 */
	private boolean musicOn = true;
	private boolean micOn;
	/**
	 * Starts true so onCreate begins listening right away. Worker threads read it after the UI
	 * thread flips it, so each thread acts on the value current when it runs.
	 */
	private boolean mIsListening = true;
	private boolean mIsSpeaking=false;

	private TextView txtCameraName;
	private TextView txtUID;
	private ImageView ivPic;

	/**
	 * Start of the talk-time count shown by the chronometer; reset on every tick while voice is
	 * not connected, so the count starts when the connection is up.
	 */
	private long startTime;
	
	private String mDevNickname;
	private Camera mCamera = null;
	private DeviceInfo mDevice = null;
	private String mDevUID = "";
	/**
	 * Fixed at 0 in onCreate. Frame and channel callbacks for any other channel are dropped.
	 */
	private int mSelectedChannel;
	
	private void log_err(String err)
	{
		System.err.println("AudioActivity[mDevUID-"+mDevUID+"]:"+err);
	}
	
	private Toast mToast = null;
	/**
	 * Reuses one Toast, so a burst of messages, such as every touch event while disconnected,
	 * replaces the text instead of queueing several toasts.
	 */
	private void toastMsg(CharSequence text)
	{
	    if(mToast != null){
	        mToast.setText(text);
	    }else
	        mToast = Toast.makeText(AudioActivity.this, text, Toast.LENGTH_SHORT);
	    mToast.show();
	}
	
	/**
	 * Formats elapsed milliseconds as HH:MM:SS. For example, 3,723,000 ms gives hour 1, then
	 * 123,000 ms gives minute 2, then 3,000 ms gives second 3, which yields "01:02:03".
	 */
	private String milisec2String(long milisec){

		// 100 hours or more would need three hour digits, so the result is capped at the largest
		// two-digit value.
		if(milisec >= 100*60*60*1000) 
			return "99:59:59";

		long hour, min, sec;
		String s_hour, s_min, s_sec;

		hour = milisec / (60*60*1000);
		// Prefixing "0" and keeping the last two characters pads to two digits: 5 becomes "05",
		// and 12 becomes "012", which is cut to "12".
		s_hour = "0"+hour; 
		s_hour = s_hour.substring(s_hour.length()-2, s_hour.length());

		milisec = milisec - (hour*60*60*1000);

		min = milisec / (60*1000);
		s_min = "0"+min; 
		s_min = s_min.substring(s_min.length()-2, s_min.length());

		milisec = milisec - (min*60*1000);

		sec = milisec / (1000);
		s_sec = "0"+sec; 
		s_sec = s_sec.substring(s_sec.length()-2, s_sec.length());

		return (s_hour+":"+s_min+":"+s_sec);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log_info("onCreate");
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.audio_screen);

        // The extras must carry "dev_uid" and "dev_nickname"; the UID is the key for both list
        // lookups below.
        Bundle bundle = this.getIntent().getExtras();
		mDevUID = bundle.getString("dev_uid");
		mSelectedChannel = 0;
		mDevNickname = bundle.getString("dev_nickname");
		
		// Matching ignores case, and the first entry that matches wins in each list.
		for(Camera camera : MainActivity.CameraList) {
			if(mDevUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				break;
			}
		}
			
		for(DeviceInfo device : MainActivity.DeviceList) {
			if(mDevUID.equalsIgnoreCase(device.UID)) {
				mDevice = device;
				break;
			}
		}
		
		// Without both the live camera and its device record there is nothing to show, so the
		// screen closes before any views or listeners are set up.
		if(mDevice == null || mCamera == null) {
		    finish();
		    return;
		}
		
		ivPic = (ImageView) findViewById(R.id.ivPic);
		
		
		// Shows the stored snapshot only when updSnapshot returns non-null; otherwise a
		// placeholder image is used.
		if(mDevice.updSnapshot(2) != null) {
			ivPic.setImageBitmap(mDevice.Snapshot);
		}
		else {
			ivPic.setImageResource(R.drawable.no_snapshot);
		}
		
		
		btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(btnCloseOnClickListener);
		
		btnSound = (Button) findViewById(R.id.btnSound);
		btnSound.setOnTouchListener(btnSoundOnTouchListener);
		
		btnMic = (Button) findViewById(R.id.btnMic);
		btnMic.setOnClickListener(btnMicOnClickListener);

		
		btnLight = (Button) findViewById(R.id.btnLight);
		btnLight.setOnClickListener(btnLightOnClickListener);
		// The light and music buttons get listeners but are hidden, so the user can't reach them
		// on this screen.
		btnLight.setVisibility(View.GONE);

		btnMusic = (Button) findViewById(R.id.btnMusic);
		btnMusic.setOnTouchListener(btnMusicOnTouchListener);
		btnMusic.setVisibility(View.GONE);

		txtCameraName = (TextView) findViewById(R.id.txtCameraName);
		txtCameraName.setText(mDevNickname);

		txtUID = (TextView) findViewById(R.id.txtUID);
		txtUID.setText("(UID: " + mDevUID + ")");
		
		if(mCamera != null) {
			// Registering first means status callbacks from startShow are already routed to this
			// activity's handler.
			mCamera.registerIOTCListener(this);
			mCamera.startShow();
			
			if(mIsListening)
				mCamera.startListening();
			if(mIsSpeaking)
				mCamera.startSpeaking();
			
			// Sets the mic icon to match mIsSpeaking, which is false at this point.
			btnMic.setBackgroundResource(mIsSpeaking?R.drawable.mic_on:R.drawable.mic_off);
		}
		else
			log_err("onCreate,no such camera");
		
	    audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // A reported maximum of 0 is replaced with 100, so later volume scaling never divides by
        // zero.
        maxDeviceVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if(maxDeviceVolume == 0){
            maxDeviceVolume = 100;
        }
        curDeviceVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A muted music stream changes only the icon; mIsListening stays true and listening has
        // already started.
        if(curDeviceVolume == 0){
            btnSound.setBackgroundResource(R.drawable.sound_off);
        }
		
		timer = (Chronometer) findViewById(R.id.timer);
		
		//init text
		String strMsg = getText(R.string.connstus_connecting).toString();
		timer.setText(strMsg);
		
		// The chronometer ticks about once a second, and each tick overwrites any status text the
		// handler wrote. Once voice is connected the label shows elapsed time; until then it shows
		// "connecting" and keeps moving startTime forward.
		timer.setOnChronometerTickListener(new OnChronometerTickListener() {
			public void onChronometerTick(Chronometer chronometer) {
				if( isVoiceConnect() ) 
				{
					long nowtime = System.currentTimeMillis();
					chronometer.setText(milisec2String(nowtime - startTime));
				}
				else 
				{
					startTime = System.currentTimeMillis();
					
					String strMsg = getText(R.string.connstus_connecting).toString();
					timer.setText(strMsg);
				}
			}
		});
		
		startTime = System.currentTimeMillis();
		timer.start();
	}
	
	boolean isVoiceConnect()
	{
		// Voice counts as connected only when the channel is up and an RDT index for channel 0
		// exists; a negative index means none.
		if(mCamera.isChannelConnected() && mCamera.getRdtIdx(0) >= 0)
			return true;
		else
			return false;
	}
	
	boolean isConfigConnect()
	{
		if(mCamera.isChannelConnected() && mCamera.getRdtCtrlChIdx(0) >= 0)
			return true;
		else
			return false;
	}

	@Override
	protected void onStart() {
		log_info("onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		log_info("onStop");
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		log_info("onDestroy");
		// Without quit (e.g. on rotation), the camera still holds this listener, the stream and audio.
		if(mCamera != null) {
			mCamera.unregisterIOTCListener(this);
			mCamera.stopListening();
			mCamera.stopSpeaking();
			mCamera.stopShow();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		log_info("onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		log_info("onResume");
	}
	
	private OnClickListener btnCloseOnClickListener = new OnClickListener() { 
		public void onClick(View v) {
	    	AudioActivity.this.quit();
		}			
	};

	private OnTouchListener btnSoundOnTouchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// The connection is checked on every touch event, so a disconnected tap shows the
			// toast on both down and up.
			if(!checkAudioConnection()) {
				toastMsg(getText(R.string.tips_cannot_cfg_without_connection));
				return false;
			}
			// On press the icon shows a pressed look for the current state; the state itself flips
			// only on release.
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				btnSound.setBackgroundResource(mIsListening ? R.drawable.sound_on_down : R.drawable.sound_off_down);
			}
			else if(event.getAction() == MotionEvent.ACTION_UP)
			{
				mIsListening = !mIsListening;
				btnSound.setBackgroundResource(mIsListening ? R.drawable.sound_on : R.drawable.sound_off);
				toastMsg(getText(mIsListening ? R.string.tips_SoundOn : R.string.tips_SoundOff));
				// Starting or stopping listening runs off the UI thread, and the thread reads
				// mIsListening again when it runs.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						if(mIsListening)
							mCamera.startListening();
						else
							mCamera.stopListening();
					}
				}).start();
			}
			// Returning false lets the button's own touch handling run; because it keeps the
			// gesture, ACTION_UP still reaches this listener.
			return false;
		}
	};
	
	/**
	 * Push-to-talk: pressing stops listening and starts speaking; releasing stops speaking and, if
	 * listening was on, starts it again. The sound icon shows off while talking.
	 */
	private OnTouchListener btnMicOnTouchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if(!checkAudioConnection()) {
				toastMsg(getText(R.string.tips_cannot_cfg_without_connection));
				return false;
			}
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				mIsSpeaking = true;
				btnMic.setBackgroundResource(R.drawable.mic_on);
				
				if(mIsListening)
					btnSound.setBackgroundResource(R.drawable.sound_off);
				
				toastMsg(getText(R.string.tips_MicOn));
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						if(mIsListening) {
							mCamera.stopListening();
						}
						
						mCamera.startSpeaking();
					}
				}).start();
			}
			else if(event.getAction() == MotionEvent.ACTION_UP)
			{
				mIsSpeaking = false;
				btnMic.setBackgroundResource(R.drawable.mic_off);
				
				if(mIsListening)
					btnSound.setBackgroundResource(R.drawable.sound_on);
				
				toastMsg(getText(R.string.tips_MicOff));
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								// Speaking is stopped before listening is restarted, so the two
								// never run at the same time.
								mCamera.stopSpeaking();
								
								if(mIsListening)
									mCamera.startListening();
							}
						}).start();
					}
				}).start();
			}
			return false;
		}
	};
	
	private OnClickListener btnMicOnClickListener = new OnClickListener() {
        public void onClick(View v) {
        	if(!checkAudioConnection()) {
				toastMsg(getText(R.string.tips_cannot_cfg_without_connection));
				return;
			}
        	// Each click toggles talking without touching listening, unlike the touch variant
        	// above.
        	mIsSpeaking = !mIsSpeaking;
        	btnMic.setBackgroundResource(mIsSpeaking ?  R.drawable.mic_on : R.drawable.mic_off);
        	toastMsg(getText(mIsSpeaking ? R.string.tips_MicOn : R.string.tips_MicOff));
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						if(mIsSpeaking) {
							mCamera.startSpeaking();
						} else {
							mCamera.stopSpeaking();
						}
					}
				}).start();
        }	
	};
	
	private OnClickListener btnLightOnClickListener = new OnClickListener() 
	{
		public void onClick(View v)
		{
			// This only needs the channel to be up, not the audio RDT checked by the other
			// buttons.
			if(!mCamera.isChannelConnected())
			{
				toastMsg(getText(R.string.tips_cannot_cfg_without_connection));
				return;
			}
			// The popup stays up until the worker thread posts DESTORY_PROGRESS_MESSAGE after
			// urlCmd_refresh_ui returns.
			showProgress();
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					mCamera.mUrlCfg.CameraCfg.LightStatus.isValid = true;
					// Requests the opposite of lightOn: the handler treats status 1 as on, so
					// lightOn true sends 0 and false sends 1.
					mCamera.mUrlCfg.CameraCfg.LightStatus.status = lightOn?0:1;
					boolean ret  = mCamera.mUrlCfg.cmd_setLightStatus();
					// Blocks this worker thread until the handler has applied the result or the
					// wait runs out, and only then closes the progress popup.
					AudioActivity.this.urlCmd_refresh_ui(kCmd_setLightStatus,ret);
					AudioActivity.this.notifyDestroyProgressDlg();
				}
			}).start();
		} 
	};

	private OnTouchListener btnMusicOnTouchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if(!checkAudioConnection()) {
				toastMsg(getText(R.string.tips_cannot_cfg_without_connection));
				return false;
			}
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				btnMusic.setBackgroundResource(musicOn ? R.drawable.music_on_down : R.drawable.music_off_down);
			}
			else if(event.getAction() == MotionEvent.ACTION_UP)
			{
				musicOn = !musicOn;
				btnMusic.setBackgroundResource(musicOn ? R.drawable.music_on : R.drawable.music_off);
				toastMsg(getText(musicOn ? R.string.tips_MusicOn : R.string.tips_MusicOff));
			}
			return false;
		}
	};
	/**
	 * Shares the handler's switch with camera status codes and message types, so it must differ
	 * from every other case label.
	 */
	public static final int DESTORY_PROGRESS_MESSAGE = 0x100003;
	/**
	 * Created during activity construction on the main thread, so its messages, and every timer
	 * and button change here, run on the UI thread.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_MESSAGE_QUIT:
				// Dismissing fires the quit popup's dismiss listener, which restores the window
				// alpha before finishing.
				if(mProgressWindow != null && mProgressWindow.isShowing()) {
					mProgressWindow.dismiss();
					mProgressWindow = null;
				}
				finish();
				return;
			// connection state codes reported by the camera
			case 1:
				String strMsg = getText(R.string.connstus_connecting).toString();					
				timer.setText(strMsg);
				break;
				
			case 2:
				strMsg = getText(R.string.connstus_connected).toString();					
				timer.setText(strMsg);
				break;
				
			case 3:
				strMsg = getText(R.string.connstus_disconnect).toString();					
				timer.setText(strMsg);
				break;
				
			case 8:
				strMsg = getText(R.string.connstus_connection_failed).toString();				
				timer.setText(strMsg);
				break;
				
			case 4:
				strMsg = getText(R.string.connstus_unknown_device).toString();					
				timer.setText(strMsg);
				break;
				
			case 5:
				strMsg = getText(R.string.connstus_wrong_password).toString();					
				timer.setText(strMsg);
				break;
			case 10:
				strMsg = getText(R.string.connstus_network_unreachable).toString();					
				timer.setText(strMsg);
				break;
			// Only the two light commands are handled. A get result only ever turns the button on;
			// a set result sets the icon and lightOn either way, but only when the config marks
			// LightStatus valid.
			case URL_CMD_RETRUN_SUCC:
				if(curCmd == kCmd_getLightStatus) {
					if(mCamera.mUrlCfg.CameraCfg.LightStatus.isValid) {
						if(mCamera.mUrlCfg.CameraCfg.LightStatus.status == 1) {
							btnLight.setBackgroundResource(R.drawable.light_on);
							lightOn = true;
						}
					}
				}
				else if(curCmd == kCmd_setLightStatus) {
					if(mCamera.mUrlCfg.CameraCfg.LightStatus.isValid) {
						if(mCamera.mUrlCfg.CameraCfg.LightStatus.status == 1) {
							btnLight.setBackgroundResource(R.drawable.light_on);
							lightOn = true;
						}
						else {
							btnLight.setBackgroundResource(R.drawable.light_off);
							lightOn = false;
						}
					}
				}
				else {
					// An unknown command leaves the state at START, so the waiting thread in
					// urlCmd_refresh_ui polls until its timeout.
					log_err("not my cmd:"+curCmd);
					break;
				}
				// Setting END releases the wait loop in urlCmd_refresh_ui.
				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				break;
				
			case URL_CMD_RETRUN_FAIL:
				if(curCmd == kCmd_getLightStatus || curCmd == kCmd_setLightStatus) {
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
					toastMsg(curCmd + ":failed!");
				}
				else {
					log_err("not my cmd:"+curCmd);
					break;
				}
				break;
			case DESTORY_PROGRESS_MESSAGE:
				closeProgress();
				break;
			default:
				// Catches every unlisted code. receiveFrameInfo messages carry what 0, so frame
				// info refreshes the label to connected or failed by the audio check.
				strMsg = checkAudioConnection() ? getText(R.string.connstus_connected).toString() : getText(R.string.connstus_connection_failed).toString();
				timer.setText(strMsg);
				break;
			}
			
			super.handleMessage(msg);
		}
	};

	public PopupWindow mInProgressWindow;
	private void showProgress()
	{
		View popupView = getLayoutInflater().inflate(R.layout.in_progress, null);
		// The popup is focusable and dismisses on outside touches, so the user can close it before
		// the command finishes.
		mInProgressWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		
		View rootview = this.findViewById(R.id.layout_audio_screen);
		mInProgressWindow.showAtLocation(rootview, Gravity.CENTER, 0, 0);
	}
	
	private void closeProgress()
	{
		if(mInProgressWindow != null && mInProgressWindow.isShowing())
			mInProgressWindow.dismiss();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private static final int HANDLE_MESSAGE_QUIT = 0x100002;
	public PopupWindow mProgressWindow;
	private void showQuitProgress()
	{
		View popupView = getLayoutInflater().inflate(R.layout.in_progress, null);
		mProgressWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mProgressWindow.setTouchable(true);
		mProgressWindow.setOutsideTouchable(true);
		mProgressWindow.setFocusable(true);
		
		View rootview = this.findViewById(R.id.layout_audio_screen);
		mProgressWindow.showAtLocation(rootview, Gravity.CENTER, 0, 0);
		
		// Restores full window alpha whenever the popup goes away, including the dismiss done by
		// the quit message.
		mProgressWindow.setOnDismissListener(new OnDismissListener() {  
            public void onDismiss() {
                    WindowManager.LayoutParams lp=getWindow().getAttributes();  
                    lp.alpha=1.0f;  
                    getWindow().setAttributes(lp);  
            }  
        });

	    // Dims the whole window to 0.3 while the camera is shut down in the background.
	    WindowManager.LayoutParams lp=getWindow().getAttributes();  
	    lp.alpha=0.3f;
	    lp.dimAmount=0.3f;
	    getWindow().setAttributes(lp);  
	}
	
	private void notifyQuit()
	{
		Message msg = handler.obtainMessage();
		msg.what = HANDLE_MESSAGE_QUIT;
		handler.sendMessage(msg);
	}
	
	/**
	 * Unregisters first so no more callbacks post status messages while shutdown is in progress.
	 */
	private void quit() 
	{
		mCamera.unregisterIOTCListener(this);
		
		if(mCamera != null) 
		{
			showQuitProgress();
			// Stops listening and speaking only if they are on, then the stream, and finally posts
			// the quit message so finish() runs on the UI thread after the camera has stopped.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					if(mIsListening)
						mCamera.stopListening();
					
					if(mIsSpeaking)
						mCamera.stopSpeaking();
					
					mCamera.stopShow();
					
					notifyQuit();
				}
			}).start();
		}
		else
		{
			finish();
		}
	}
	
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
    	// Back is consumed, so the screen finishes only once quit() has stopped the camera.
    	if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	quit();
	    	return true;
	    }
    	
    	return super.onKeyDown(keyCode, event);
	}	
      
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		if(mCamera == camera)
			if(avChannel == mSelectedChannel) {
		    }
	}

	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm) {
		if( mCamera != camera) return;
		
		if(avChannel == mSelectedChannel )
		{
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
			
			// Sends a message with what left at 0, which falls to the handler's default case.
			Message msg = handler.obtainMessage();
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		if( mCamera != camera) return;
		
		if(avChannel == mSelectedChannel) {
		
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
	
			Message msg = handler.obtainMessage();
			// The camera's result code is used directly as the message code, so it picks the
			// status text in the handler's switch.
			msg.what = resultCode;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	public void receiveSessionInfo(Camera camera, int resultCode) {
		// Unlike the channel callbacks, session results aren't filtered by channel.
		if( mCamera != camera) return;
		
		Bundle bundle = new Bundle();
	
		Message msg = handler.obtainMessage();
		msg.what = resultCode;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		if( mCamera != camera) return;
		
		Bundle bundle = new Bundle();
		bundle.putInt("avChannel", avChannel);
		bundle.putByteArray("data", data);
		
		Message msg = handler.obtainMessage();
		// Dispatches by control message type; any type without a case goes to the default
		// connection-status refresh.
		msg.what = avIOCtrlMsgType;
		
		handler.sendMessage(msg);
	}

	private void log_info(String info)
	{
	}
	
	private boolean checkAudioConnection() {
		if( !mCamera.isChannelConnected() ) 
			return false;
		else
		{
			// Audio counts as available through either the RDT index or the P2D channel index for
			// channel 0; either one being non-negative is enough.
			if(mCamera.getRdtIdx(0)>=0 || mCamera.getRDTP2DChIdx(0)>=0) 
				return true;
		}
		
		return false;
	}
	

	public void receiveSnapshot(Camera camera, int avChannel, Bitmap snapshot) {
		
	}
	
	/**
	 * The command whose result the handler should apply next; written by worker threads and read
	 * on the UI thread.
	 */
	private String curCmd = new String();
	public static final int URL_CMD_UPDATE_UI_START = 0x5A5A;
	public static final int URL_CMD_UPDATE_UI_END = 0xA5A5;	
	/**
	 * These codes share the handler's switch with the camera status codes, so 11 and 12 must not
	 * clash with them.
	 */
	private final int URL_CMD_RETRUN_SUCC= 11 ;
	private final int URL_CMD_RETRUN_FAIL= 12 ;
	/**
	 * START while a worker waits for the handler to apply a command result, END once it has, or
	 * before any command.
	 */
	private int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
	public int queryConfig()
	{
		// Waits ten seconds before asking for the light status, then sends the result through the
		// same handler path as a set command.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				boolean ret  = mCamera.mUrlCfg.cmd_getLightStatus();
				AudioActivity.this.urlCmd_refresh_ui(kCmd_getLightStatus,ret);
			}
		}).start();
		return 0;
	}
	
	/**
	 * Must run on a worker thread: it sleeps in a loop waiting for the handler, and calling it on
	 * the UI thread would block the very handler it waits for.
	 */
	private  void urlCmd_refresh_ui(String cmd,boolean ret) {
		curCmd = cmd;
		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
		Message msg = handler.obtainMessage();
		// True maps to the success code and false to the failure code; the handler chooses its
		// branch from curCmd.
		msg.what = ret?URL_CMD_RETRUN_SUCC:URL_CMD_RETRUN_FAIL;
		handler.sendMessage(msg);
		
		// 100 polls of 100 ms cap the wait at about 10 seconds when the handler never sets END.
		int timeat = 100;
		while(true) {	//wait max 10s
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START) {
				if(--timeat <= 0)
					break;
			}
			else
				break;
		}
	}
	private void notifyDestroyProgressDlg()
	{
		Message msg = handler.obtainMessage();
		msg.what = AudioActivity.DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(msg);
	}
	
    private static final String kCmd_getLightStatus = "getLightStatus";
    private static final String kCmd_setLightStatus = "setLightStatus";
	
}
