/*
 * Shows the video stream of one camera, picked by the UID and stream name in the starting intent,
 * over a control panel for recording, snapshots, talk and listen audio, and the camera's light and
 * music player. Camera callbacks, timer tasks and worker threads never touch views themselves:
 * they post Messages to the single handler, which updates the UI on the main thread. Commands sent
 * to the camera run on worker threads, and a handshake through curCmd and mUrlCmdUpdateUIStat lets
 * each worker wait until the handler has applied its result. The stream stops in onPause and
 * restarts in onResume from the saved audio flags. Leaving goes through quit, which stops the
 * camera on a worker thread and finishes with RESULT_OK and the device UID.
 */
package com.lannovia.AnyScene;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class VideoScreenActivity extends Activity implements IRegisterIOTCListener
{
    
    ArrayAdapter<String> adapter = null;
    
    /**
     * Every message is prefixed with the current mDevUID, which stays null until onCreate has read
     * the intent extras.
     */
    private void log_err(String message)
    {
        System.err.println("VideoScreenActivity[mDevUID-" + mDevUID + "]:" + message);
    }
    
    private void log_info(String message)
    {
    }
    
    /**
     * One Toast is kept and reused, so each call updates and reshows the same Toast instead of
     * creating a new one for every message.
     */
    private Toast mToast = null;
    
    private void toastMsg(CharSequence cs)
    {
        if (mToast != null)
        {
            mToast.setText(cs);
        }
        else
        {
            mToast = Toast.makeText(this, cs, Toast.LENGTH_SHORT);
        }
        
        mToast.show();
    }
    
    /**
     * Formats a duration as two-digit hours, minutes and seconds by whole division. For example,
     * 3723000 ms gives 1 hour, leaving 123000 ms; that gives 2 minutes, leaving 3000 ms, which is
     * 3 seconds, so the result is "01:02:03".
     */
    private String milisec2String(long milisec)
    {
        // 360000000 ms is exactly 100 hours, the first value whose hour count would not fit in two
        // digits, so anything at or above it is shown as the fixed maximum.
        if (milisec >= 360000000)
        {
            return "99:59:59";
        }
        
        long hour = milisec / (3600 * 1000);
        String str_hour = "0" + hour;
        // Putting a "0" in front and keeping only the last two characters pads single digits: 7
        // becomes "07" and 12 stays "12". The same trick is used for minutes and seconds.
        str_hour = str_hour.substring(str_hour.length() - 2, str_hour.length());
        
        long milisec_left = milisec - 3600 * 1000 * hour;
        long min = milisec_left / (60 * 1000);
        String str_min = "0" + min;
        str_min = str_min.substring(str_min.length() - 2, str_min.length());
        
        milisec_left = milisec_left - 60 * 1000 * min;
        long sec = milisec_left / 1000;
        String str_sec = "0" + sec;
        str_sec = str_sec.substring(str_sec.length() - 2, str_sec.length());
        
        return str_hour + ":" + str_min + ":" + str_sec;
    }
    
    /**
     * Appended directly after the temperature number when tvTemp is filled in by the handler.
     */
    private final String tempMark = "tempMark";
    
    private ImageView ivComfort = null;
    private TextView tvTemp = null;
    private TextView tvConnStat = null;
    private Button btnClose = null;
    private Button btnRecord = null;
    private Button btnSnapshot = null;
    private Button btnMicrophone = null;
    private Button btnLight = null;
    private Button btnMusic = null;
    private Button btnSound = null;
    private FrameLayout panelControl = null;
    private LinearLayout panelMonitor = null;
    private LinearLayout panelBack = null;
    private LinearLayout panelControlMain = null;
    private LinearLayout panelControlRecord = null;
    private Button btnVideoView = null;
    private Button btnRecordControl = null;
    private Chronometer recordTime = null;
    /**
     * Wall-clock time at which the current recording started. The chronometer tick listener
     * measures elapsed time from this value and not from the Chronometer's own base.
     */
    private long startTime;
    /**
     * Timestamp used in the .mov file name when recording started. Stopping rebuilds the same path
     * from it so that the clip length can be updated in the database.
     */
    private String recStartStamp;
    
    /**
     * While true, neither the auto-hide timer nor a tap outside the panel hides the control panel.
     */
    private boolean recordOn = false;
    /**
     * lightOn and musicOn hold the last state the camera reported through the handler. The next
     * button press asks for the opposite state.
     */
    private boolean lightOn = false;
    private boolean musicOn = false;
    
    /**
     * MAIN and RECORD pick which sub-panel is visible. mCtrlPnlStat decides whether Back and the
     * close button return to the main panel or quit the screen.
     */
    public static final int CONTROL_PANEL_MAIN   = 0;
    public static final int CONTROL_PANEL_RECORD = 1;
    public static final int CONTROL_PANEL_SNAPSHOT = 2;
    private int mCtrlPnlStat       = CONTROL_PANEL_MAIN;
    /**
     * Delay in milliseconds before the control panel hides itself after the last interaction.
     */
    public static final int AUTO_HIDE_CONTROL_PANEL_TIME = 5000;
    
    /**
     * The pending auto-hide task. It is cancelled and replaced each time the timer is restarted.
     */
    public TimerTask ctrlPnlTimerTask = null;
    public boolean ctrlPnlVisible     = false;
    
    /**
     * These codes sit far above the connection status codes 1 to 10 and the command results 11 and
     * 12, which arrive through the same handler.
     */
    public static final int DESTORY_PROGRESS_MESSAGE     = 0x100001;
    public static final int HIDE_CONTROL_PANEL_MESSAGE   = 0x100002;
    private static final int HANDLE_MESSAGE_QUIT     = 0x100003;
    private static final int HANDLE_MESSAGE_POP_DISMISS  = 0x100004;
    
    /**
     * Monitor view from the layout. The camera and channel are attached to it in onCreate and
     * onResume and detached in onPause and quit.
     */
    private Monitor monitor           = null;
    private Camera mCamera            = null;
    private DeviceInfo mDevice        = null;
    private String mDevUID            = null;
    private int mSelectedChannel;
    /**
     * Replaced by the "stream_name" extra in onCreate. A name starting with "/disk/rtsp/" hides
     * the microphone, light and music buttons and makes queryConfig return early.
     */
    private String mStreamName        = "/live/1/h264.sdp";
    
    public static final int URL_CMD_UPDATE_UI_START = 0x5a5a;
    public static final int URL_CMD_UPDATE_UI_END   = 0xa5a5;
    /**
     * Set to START by urlCmd_refresh_ui before it posts a result, and set back to END by the
     * handler once the result has been applied. The waiting worker polls this field.
     */
    private int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
    
    private MediaPlayer player                      = null;
    /**
     * Name of the command whose result the handler is about to apply. Because it is a single
     * field, only one command may be in flight at a time; queryConfig and the button workers each
     * send their commands one after another.
     */
    private String curCmd                           = null;
    private ProgressDialog progressDialog           = null;
    /**
     * mIsListening and mIsSpeaking hold the wanted audio state. onResume and onActivityResult
     * apply it again after the stream restarts.
     */
    private boolean mIsListening                    = false;
    private boolean mIsSpeaking                     = false;
    
    private final static int REQUEST_CODE_CAMERA_VIEW = 1;
    
    /**
     * Makes the feature and status query in onWindowFocusChanged run only on the first focus
     * change.
     */
    private boolean mGetConfig = true;
    /**
     * The short tip popup, which closes itself after one second. Any tip still showing is
     * dismissed before a new one is created.
     */
    private PopupWindow mPopupWindow = null;
    
    /**
     * Pending task that dismisses the current tip popup; it is replaced on each new tip.
     */
    public TimerTask popWindowTimerTask = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature has to run before setContentView. The flags keep the screen on and
        // make the window full screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        setContentView(R.layout.video_screen);
        
        /* close button */
        btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(btnCloseOnClickListener);
        
        /* connection status */
        tvConnStat = (TextView) findViewById(R.id.tvConnStat);
        
        /* temperature monitor */
        tvTemp = (TextView) findViewById(R.id.tvTemp);
        // Temperature views stay hidden until a successful "getTemperature" result reaches the
        // handler.
        tvTemp.setVisibility(View.GONE);
        ivComfort = (ImageView) findViewById(R.id.ivComfort);
        ivComfort.setVisibility(View.GONE);
        
        /* control panel */
        btnRecord = (Button) findViewById(R.id.btnRecord);
        btnRecord.setOnClickListener(btnRecordOnClickListener);
        btnSnapshot = (Button) findViewById(R.id.btnSnapshot);
        btnSnapshot.setOnClickListener(btnSnapshotOnClickListener);
        btnMicrophone = (Button) findViewById(R.id.btnMicrophone);
        btnMicrophone.setOnClickListener(btnMicOnClickListener);
        btnLight = (Button) findViewById(R.id.btnLight);
        btnLight.setOnClickListener(btnLightOnClickListener);
        btnMusic = (Button) findViewById(R.id.btnMusic);
        btnMusic.setOnClickListener(btnMusicOnClickListener);
        btnSound = (Button) findViewById(R.id.btnSound);
        btnSound.setOnTouchListener(btnSoundOnTouchListener);
        panelControl = (FrameLayout) findViewById(R.id.panelControl);
        panelMonitor = (LinearLayout) findViewById(R.id.panelMonitor);
        // Hidden until the handler sees a connected state, through status 2 or the connection
        // check in its default case.
        panelMonitor.setVisibility(View.GONE);
        
        /* sub-control panels */
        panelControlMain = (LinearLayout) findViewById(R.id.panelControlMain);
        panelControlRecord = (LinearLayout) findViewById(R.id.panelControlRecord);
        btnVideoView = (Button) findViewById(R.id.btnVideoView);
        btnVideoView.setOnClickListener(btnVideoViewOnClickListener);
        btnRecordControl = (Button) findViewById(R.id.btnRecordControl);
        btnRecordControl.setOnClickListener(btnRecordControlOnClickListener);
        panelBack = (LinearLayout) findViewById(R.id.panelBack);
        panelBack.setOnClickListener(btnBackOnClickListener);
        recordTime = (Chronometer) findViewById(R.id.recordTime);
        recordTime.setText("00:00:00");
        recordTime.setVisibility(View.GONE);
        // Replaces the Chronometer's own text on every tick with the time elapsed since startTime,
        // formatted by milisec2String.
        recordTime.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            
            @Override
            public void onChronometerTick(Chronometer chronometer) 
            {
                long presentTime = System.currentTimeMillis();
                long recordingTime = presentTime - startTime;
                chronometer.setText(milisec2String(recordingTime));
            }
        });
        // Only an initial value; the record button resets it when a recording actually starts.
        startTime = System.currentTimeMillis();
        
        /* head layer and monitor */
        monitor = (Monitor) findViewById(R.id.monitor);
        monitor.setMaxZoom(3.0f);
        
        // The extras must carry "dev_uid" and "stream_name". Only channel 0 is ever shown.
        Bundle bundle = this.getIntent().getExtras();
        mDevUID = bundle.getString("dev_uid");
        mSelectedChannel   = 0;
        mStreamName = bundle.getString("stream_name");
        
        // Finds the camera and the device record by UID, ignoring case, in the shared lists kept
        // by MainActivity. The first match wins.
        for(Camera camera : MainActivity.CameraList)
        {
            if(mDevUID.equalsIgnoreCase(camera.getUID()))
            {
                mCamera = camera;
                break;
            }
        }
        
        for(DeviceInfo device : MainActivity.DeviceList)
        {
            if(mDevUID.equalsIgnoreCase(device.UID))
            {
                mDevice = device;
                break;
            }
        }
        
        // Without both a matching camera and a matching device entry the screen closes at once, so
        // the rest of the class can rely on mCamera and mDevice being set.
        if(mDevice == null || mCamera == null)
        {
            finish();
            return;
        }
        
        /* set stream name */
        
        log_err("Video[" + mStreamName + "]");
        // indexOf(...) == 0 is a prefix test. Streams with this prefix get no talk, light or music
        // controls.
        if (mStreamName.indexOf("/disk/rtsp/") == 0)
        {
            mIsSpeaking = false;
            btnMicrophone.setVisibility(View.GONE);
            btnLight.setVisibility(View.GONE);
            btnMusic.setVisibility(View.GONE);
        }

        if (mCamera != null)
        {
            // The stream name is set and this screen registered as listener before startShow, so
            // the handler receives the session and channel status for this stream.
            mCamera.SetStreamName(mStreamName);
            mCamera.registerIOTCListener(this);
            mCamera.startShow();
            
            // Both audio flags are still false at this point, so onCreate only sets the off icons
            // and starts neither audio direction.
            if (mIsListening)
            {
                mCamera.startListening();
            }
            
            btnSound.setBackgroundResource(mIsListening?R.drawable.sound_on:R.drawable.sound_off);
            
            if (mIsSpeaking)
            {
                mCamera.startSpeaking();
            }
            
            btnMicrophone.setBackgroundResource(mIsSpeaking?R.drawable.mic_on:R.drawable.mic_off);
            
            monitor.attachCamera(mCamera, mSelectedChannel);
        }
        else
        {
            log_err("onCreate,no such camera");
        }

        // Shutter sound played after a successful snapshot. quit stops and releases it.
        if (player == null)
        {
             player = MediaPlayer.create(this, R.raw.snapshot);
        }

        // The screen opens with the main sub-panel visible, and the panel hides after
        // AUTO_HIDE_CONTROL_PANEL_TIME unless the user touches it.
        setControlPanelVisible(true);
        setControlPanelStat(CONTROL_PANEL_MAIN);
        startControlPanelTimer(true);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        super.onWindowFocusChanged(hasFocus);
        
        // Only the first focus change does any work, because the flag is cleared right away.
        if (!mGetConfig)
        {   
            return;
        }
        mGetConfig = false;
        
        // If the cached feature set is not valid, it is fetched here, directly on the UI thread,
        // before button visibility is decided.
        if(mCamera.mUrlCfg.CameraCfg.SysFeature.isValid==false)
        {
            mCamera.mUrlCfg.cmd_getSysFeature();
        }

        if(mCamera.mUrlCfg.CameraCfg.SysFeature.isValid==true)
        {
            // A feature value of 0 hides the matching button. If the feature set is still invalid,
            // both buttons stay visible and their click handlers report the unclear configuration
            // instead.
            if(mCamera.mUrlCfg.CameraCfg.SysFeature.elight == 0)
            {
                btnLight.setVisibility(View.GONE);
            }
            if(mCamera.mUrlCfg.CameraCfg.SysFeature.mp3player == 0)
            {
                btnMusic.setVisibility(View.GONE);
            }
        }
        
        // After the visibility check, the light and music status are fetched on a worker thread.
        queryConfig();
    }
    
    @Override
    protected void onStart() 
    {
        super.onStart();
    }
    
    @Override
    protected void onStop() 
    {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() 
    {
        // Without quit (e.g. on rotation), the camera still holds this listener.
        if(mCamera != null)
            mCamera.unregisterIOTCListener(this);
        super.onDestroy();
    }
    
    @Override
    protected void onPause() 
    {
        // Audio is stopped before the stream, and the monitor is detached, so no audio or video
        // runs while the screen is in the background.
        super.onPause();
        
        if(mCamera != null)
        {
            mCamera.stopSpeaking();
            mCamera.stopListening();
            mCamera.stopShow();
        }
        
        if (monitor != null)
        {
            monitor.deattachCamera();
        }
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        
        // Mirrors onPause in reverse: the monitor is attached again before the stream and the
        // wanted audio directions restart.
        if (monitor != null)
        {
            monitor.attachCamera(mCamera, mSelectedChannel);
        }

        if(mCamera != null)
        {
            mCamera.startShow();
            if(mIsListening)
                mCamera.startListening();
            if(mIsSpeaking)
                mCamera.startSpeaking();
        }
    }

    /**
     * Shows a focusable popup in the centre of the screen while a light or music command runs. A
     * worker closes it by posting DESTORY_PROGRESS_MESSAGE when it is done.
     */
    private void showProgress()
    {
        View popupView = getLayoutInflater().inflate(R.layout.in_progress,
                null);

        mInProgressWindow = new PopupWindow(popupView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        mInProgressWindow.setTouchable(true);
        mInProgressWindow.setOutsideTouchable(true);
        mInProgressWindow.setFocusable(true);

        mInProgressWindow.showAtLocation(
                (View) this.findViewById(R.id.layout_video_screen), Gravity.CENTER, 0,
                0);
    }

    /**
     * Runs on the UI thread through the handler. It dismisses only what is currently showing, so
     * it may run when nothing is open.
     */
    private void closeProgress()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }

        if (mInProgressWindow != null && mInProgressWindow.isShowing())
            mInProgressWindow.dismiss();
    }
    
    /**
     * Hands a command result to the handler and blocks the calling worker until the handler has
     * applied it. It polls the flag every 100 ms, at most 100 times, so it gives up after about
     * ten seconds. It must not be called on the UI thread, because the handler runs there and
     * would never get its turn. A command name the handler does not recognise leaves the flag at
     * START, so the caller waits the full ten seconds.
     */
    private void urlCmd_refresh_ui(String cmd, boolean successful)
    {
        int i = 100;
        
        curCmd = cmd;
        mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
        
        Message msg = handler.obtainMessage();
        // 11 tells the handler the command succeeded and 12 that it failed. The handler reads
        // curCmd to know which command it is.
        msg.what = successful?11:12;
        handler.sendMessage(msg);
        
        do
        {
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }while((mUrlCmdUpdateUIStat==URL_CMD_UPDATE_UI_START) && ((--i)>0));
        
    }
    
    /**
     * ctrlPnlVisible mirrors the panel state so that touch handling can tell whether a tap only
     * revealed the panel.
     */
    private void setControlPanelVisible(boolean visible)
    {
        if (visible)
        {
            panelControl.setVisibility(View.VISIBLE);
            btnClose.setVisibility(View.VISIBLE);
            ctrlPnlVisible = true;
        }
        else
        {
            panelControl.setVisibility(View.GONE);
            btnClose.setVisibility(View.GONE);
            ctrlPnlVisible = false;
        }
    }
    
    /**
     * Values outside the range fall back to MAIN. The chosen index in the visibility array becomes
     * VISIBLE, so for MAIN (0) the main panel shows and the record panel hides, and for RECORD (1)
     * it is the other way round.
     */
    private void setControlPanelStat(int stat)
    {
        if (stat < CONTROL_PANEL_MAIN 
            || stat > CONTROL_PANEL_SNAPSHOT)
        {
            stat = CONTROL_PANEL_MAIN;
        }
        
        mCtrlPnlStat = stat;
        
        int ctrlPanelVisibilities[] = {View.GONE
                ,View.GONE};
        ctrlPanelVisibilities[stat] = View.VISIBLE;
        
        panelControlMain.setVisibility(ctrlPanelVisibilities[CONTROL_PANEL_MAIN]);
        panelControlRecord.setVisibility(ctrlPanelVisibilities[CONTROL_PANEL_RECORD]);
    }
    
    /**
     * Any pending auto-hide is cancelled first, so only the newest schedule can fire. Passing
     * false only cancels it, which keeps the panel up.
     */
    private void startControlPanelTimer(boolean start)
    {
        if (ctrlPnlTimerTask != null)
        {
            ctrlPnlTimerTask.cancel();
        }
        
        if (start)
        {
            // Each start creates a new Timer. The task runs once after the delay on that timer's
            // thread.
            Timer timer = new Timer();
            ctrlPnlTimerTask = new TimerTask() 
            {
                @Override
                public void run() 
                {
                    // Runs off the UI thread, so it posts HIDE_CONTROL_PANEL_MESSAGE instead of
                    // touching views. The handler still keeps the panel up while recording.
                    ctrlPnlTimerTask.cancel();
                    Bundle bundle = new Bundle();
                    Message msg = handler.obtainMessage();
                    msg.what = HIDE_CONTROL_PANEL_MESSAGE;
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            };
            
            timer.schedule(ctrlPnlTimerTask, AUTO_HIDE_CONTROL_PANEL_TIME);
        }
    }
    
    /**
     * Snapshots, recordings and the quit thumbnail all need external storage in the mounted state.
     */
    private static boolean isSDCardValid()
    {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * Builds the folder path external storage root, then the app name, then the device UID,
     * creating each level that does not exist yet. It returns null, with a tip toast, when storage
     * is not mounted, and returns null when directory creation throws SecurityException.
     */
    private String checkCreateTargetFolder()
    {
        if(!isSDCardValid())
        {
            toastMsg(getText(R.string.tips_no_sdcard));
            return null;
        }

        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                +"/"+getText(R.string.app_name).toString());
        if (!file.exists())
        {
            try
            {
                file.mkdir();
            }
            catch(SecurityException e)
            {
                return null;
            }
        }
        
        File file2 = new File(file.getAbsolutePath()
                +"/"+mDevUID);
        if (!file2.exists())
        {
            try
            {
                file2.mkdir();
            }
            catch(SecurityException e)
            {
                return null;
            }
        }
        
        return file2.getAbsolutePath();
    }
    
    /**
     * Saves the current frame as a JPEG in the device folder and records it in the database. Every
     * failure ends in the same failed toast.
     */
    private void snapShot()
    {
        if(mCamera == null
                || mCamera.isChannelConnected()==false)
        {
            toastMsg(getText(R.string.tips_snapshot_failed));
            return;
        }
        
        String strFolder = checkCreateTargetFolder();
        if(strFolder == null)
        {
            return;
        }

        // The timestamp becomes the file name stem and is stored as the database timestamp, so
        // both stay in step.
        String timeStamp = getTimeString();
        String snapshotFilePath = strFolder + 
                "/" + timeStamp+".jpg";

        Bitmap bm = null;
        if(mCamera != null)
        {
            bm = mCamera.Snapshot();
        }
        
        if(bm == null || saveImage(snapshotFilePath, bm) == false)
        {
            toastMsg(getText(R.string.tips_snapshot_failed));
        }
        else
        {
            // The last argument is 0 for snapshots; the record button passes 1 for .mov files.
            DatabaseManager dbMgr = new DatabaseManager(VideoScreenActivity.this);
            dbMgr.addSnapshot(mDevUID, snapshotFilePath, timeStamp, "", 0);
            
            toastMsg(getText(R.string.tips_snapshot_ok));

            // The shutter sound plays only after the image has been saved and registered.
            if (player != null)
            {
                player.start();
            }
        }
    }
    
    /**
     * Lets a worker thread close the progress popup by way of the UI thread.
     */
    private void notifyDestroyProgressDlg()
    {
        Message msg = handler.obtainMessage();
        msg.what = DESTORY_PROGRESS_MESSAGE;
        handler.sendMessage(msg);
    }
    
    /**
     * Stops any running recording, resets the record button and timer, and shows the main
     * sub-panel again with a fresh auto-hide countdown. Back, the close button and panelBack all
     * use it.
     */
    private void returnToMainView()
    {
        if (recordOn)
        {
            mCamera.stopRecord();
            recordOn = false;
            btnRecordControl.setBackgroundResource(R.drawable.record_start);
            recordTime.setVisibility(View.GONE);
            recordTime.stop();
        }
        
        setControlPanelVisible(true);
        setControlPanelStat(CONTROL_PANEL_MAIN);
        startControlPanelTimer(true);
    }
    
    /**
     * Called from the tip timer's thread, so the dismissal itself runs in the handler.
     */
    private void notifyQuitPopWindow()
    {
        Message msg = handler.obtainMessage();
        msg.what = HANDLE_MESSAGE_POP_DISMISS;
        handler.sendMessage(msg);       
    }
    
    /**
     * Replaces any pending dismissal, so a new tip always gets its full timeout even if an older
     * tip was still counting down.
     */
    private void popWindowTimer(long timeout)
    {
        if (popWindowTimerTask != null)
        {
            popWindowTimerTask.cancel();
        }
        
        Timer timer = new Timer();
        popWindowTimerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                popWindowTimerTask.cancel();
                notifyQuitPopWindow();
            }
        };
        timer.schedule(popWindowTimerTask, timeout);
    }
    
    /**
     * Fills the tip layout with an image and a text, replaces any tip still on screen, shows the
     * new one centred, and closes it after 1000 ms through popWindowTimer.
     */
    private void showPopWindowTips(int image_id, int tips_msg_id)
    {
        View popupView = getLayoutInflater().inflate(R.layout.tips_pop_window, null);
        ImageView iv = (ImageView)popupView.findViewById(R.id.ivImg);
        TextView tv = (TextView)popupView.findViewById(R.id.txtTips);
        iv.setBackgroundResource(image_id);
        tv.setText(getText(tips_msg_id));
        if (mPopupWindow != null && mPopupWindow.isShowing())
        {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        mPopupWindow = new PopupWindow(popupView,
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        // A transparent background drawable is set so the popup has no visible frame around its
        // content.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.showAtLocation((View) this.findViewById(R.id.layout_video_screen)
                , Gravity.CENTER, 0, 0);

        popWindowTimer(1000);
    }
    
    /**
     * Compares the touch point with the on-screen rectangles of the control panel and, failing
     * that, the close button. Bounds are inclusive on all four sides.
     */
    private boolean checkMotionInControlPanel(MotionEvent event)
    {
        int [] controlPositions = {0,0};
        panelControl.getLocationOnScreen(controlPositions);
        int controlLeft = controlPositions[0];
        int controlTop = controlPositions[1];
        int controlRight = controlLeft + panelControl.getWidth();
        int controlBottom = controlTop + panelControl.getHeight();
        
        if (event.getX() >= controlLeft
                && event.getX() <= controlRight
                && event.getY() >= controlTop
                && event.getY() <= controlBottom)
        {
            return true;
        }
        else
        {
            int [] closeButtonPositions = {0,0};
            btnClose.getLocationOnScreen(closeButtonPositions);
            int closeButtonLeft = closeButtonPositions[0];
            int closeButtonTop = closeButtonPositions[1];
            int closeButtonRight = closeButtonLeft + btnClose.getWidth();
            int closeButtonBottom = closeButtonTop + btnClose.getHeight();
            return (event.getX() >= closeButtonLeft
                    && event.getX() <= closeButtonRight
                    && event.getY() >= closeButtonTop
                    && event.getY() <= closeButtonBottom);
        }
    }
    
    /**
     * Only ACTION_DOWN changes panel state; every other action goes straight to the normal
     * dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        switch(event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            if (checkMotionInControlPanel(event))
            {
                boolean visible = ctrlPnlVisible;
                setControlPanelVisible(true);
                startControlPanelTimer(true);
                
                if (!visible)
                {
                    // If the panel was hidden, the first tap only reveals it and is consumed, so
                    // no button under the finger fires.
                    return true;
                }
            }
            else	
            {
                if (!ctrlPnlVisible)
                {
                    setControlPanelVisible(true);
                    startControlPanelTimer(true);
                }
                else
                {
                    // A tap outside a visible panel hides it, except while recording. The tap
                    // itself is still dispatched.
                    if (!recordOn)
                    {
                        setControlPanelVisible(false);
                    }
                }
            }
        }
        
        return super.dispatchTouchEvent(event);
    }
    
    public PopupWindow mProgressWindow = null;
    public PopupWindow mInProgressWindow = null;
    
    /**
     * Writes the bitmap as a JPEG at quality 90, replacing any existing file. It returns false for
     * a null or empty path or when any exception occurs, closing the stream if it was opened.
     */
    private boolean saveImage(String file, Bitmap bitmap)
    {
        if(file == null || file.length() <= 0)
        {
            return false;
        }
        
        FileOutputStream output = null;
        try
        {
        	output = new FileOutputStream(file, false);
        	// Compress
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
            
            output.flush();
            output.close();
            return true;
        }
        catch(Exception e)
        {
        	if (output != null)
            {
                try
                {
                    output.close();
                } catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
            return false;
        }
    }
    
    /**
     * The result contains a space and colons and is used both as the file name stem and as the
     * database timestamp.
     */
    private static String getTimeString()
    {
        return DateFormat.format("yyyy-MM-dd kk:mm:ss",
                Calendar.getInstance().getTime()).toString();
    }

    /**
     * Shows the quit progress popup and dims the whole screen to 0.3 alpha. The dismiss listener
     * restores full alpha, and HANDLE_MESSAGE_QUIT does the dismissing.
     */
    private void showQuitProgress()
    {
        View popupView = getLayoutInflater().inflate(R.layout.in_progress,
                null);

        mProgressWindow = new PopupWindow(popupView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        mProgressWindow.setTouchable(true);
        mProgressWindow.setOutsideTouchable(true);
        mProgressWindow.setFocusable(true);

        mProgressWindow.showAtLocation(
                (View) this.findViewById(R.id.layout_video_screen), Gravity.CENTER, 0,
                0);

        mProgressWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                WindowManager.LayoutParams params = VideoScreenActivity.this
                        .getWindow().getAttributes();
                params.alpha = 1f;
                VideoScreenActivity.this.getWindow().setAttributes(params);
            }
        });

        // These attributes apply to the activity window under the popup, not to the popup itself.
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.alpha = 0.3f;
        params.dimAmount = 0.3f;
        this.getWindow().setAttributes(params);
    }
    
    private void notifyQuit()
    {
        Message msg = handler.obtainMessage();
        msg.what = HANDLE_MESSAGE_QUIT;
        handler.sendMessage(msg);
    }
    
    /**
     * Leaves the screen. It saves a thumbnail, stops callbacks, resets the audio mode for live
     * streams, releases the shutter sound and detaches the monitor, all on the UI thread. The
     * camera is then stopped on a worker thread, and the screen finishes only after that worker
     * posts HANDLE_MESSAGE_QUIT.
     */
    private void quit()
    {
        ///////////////////////////////////////////////////
        //                  snapshot                     //
        ///////////////////////////////////////////////////
        if(mCamera != null)
        {
            // The thumbnail always uses the fixed name <UID>.jpg in the device folder, so each
            // quit overwrites the previous one.
            String snapshotFilePath = checkCreateTargetFolder() + "/"+mDevUID+".jpg";
            Bitmap bm = null;

            if(mCamera != null)
            {
                bm = mCamera.Snapshot();
            }

            if(bm != null)
            {
                saveImage(snapshotFilePath, bm);
            }
        }
        
        // The listener is removed before the camera is stopped, so status callbacks raised while
        // stopping no longer reach this screen's handler.
        mCamera.unregisterIOTCListener(this);
        
        // Only live streams reset LastAudioMode to 3 (flags 1 and 2 set). Playback streams keep its
        // previous value.
        if (mStreamName.indexOf("/disk/rtsp/") < 0)
        {
            mCamera.LastAudioMode = 0;
            mCamera.LastAudioMode |= 1;
            mCamera.LastAudioMode |= 2;
        }
        
        // The player is released here, so any snapshot attempted after this point plays no sound.
        if (player != null)
        {
            if (player.isPlaying())
            {
                player.stop();
            }
            
            player.release();
            player = null;
        }
        
        if(monitor != null)
        {
            monitor.deattachCamera();
        }
        showQuitProgress();
        
        // Recording, talking, listening and the stream are stopped in this order off the UI
        // thread. The handler finishes the activity only once they have all returned.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(mCamera != null)
                {
                    if (recordOn)
                    {
                        mCamera.stopRecord();
                    }
                    
                    mCamera.stopSpeaking();
                    mCamera.stopListening();
                    mCamera.stopShow();
                }
                
                notifyQuit();
            }
        }).start();
    }
    
    /**
     * In a sub-panel, Back returns to the main panel; in the main panel it quits. Either way the
     * key is consumed, so the screen finishes only through quit.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
        	if (mCtrlPnlStat != CONTROL_PANEL_MAIN)
        	{
        		returnToMainView();
        		return true;
        	}
        	
            quit();
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * The listener may be shared with other Camera instances, so callbacks from any camera other
     * than mCamera are ignored.
     */
    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) 
    {
        if (mCamera != camera) return;
        if(avChannel == mSelectedChannel)
        {

        }
    }
    
    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
            int frameRate, int onlineNm) 
    {
        if (mCamera != camera) return;
        
        if(avChannel == mSelectedChannel)
        {

        }
    }

    /**
     * The session result code is sent to the handler as the message code. Codes 1 to 10 pick a
     * status text, and any code the handler does not list falls into its default connection check.
     */
    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) 
    {
        if (mCamera != camera) return;
        
        Bundle bundle = new Bundle();
        Message msg = handler.obtainMessage();
        msg.what = resultCode;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Only status for the shown channel reaches the handler, as the message code with the channel
     * in the data bundle.
     */
    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) 
    {
        if (mCamera != camera) return;
        
        if(avChannel==mSelectedChannel)
        {
            Bundle bundle = new Bundle();
            bundle.putInt("avChannel", avChannel);
            Message msg = handler.obtainMessage();
            msg.what = resultCode;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }
    
    /**
     * The control type is forwarded as the message code. Unless it matches one of the handler's
     * cases, it ends in the default branch, which rechecks the connection.
     */
    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int what, byte[] data) 
    {
        if (mCamera != camera) return;
        
        Bundle bundle = new Bundle();
        bundle.putInt("avChannel", avChannel);
        bundle.putByteArray("data", data);
        Message msg = handler.obtainMessage();
        msg.what = what;
        handler.sendMessage(msg);
    }

    /**
     * Acts like the Back key: in a sub-panel it returns to the main panel, otherwise it quits.
     */
    private View.OnClickListener btnCloseOnClickListener = new View.OnClickListener() 
    {
        
        @Override
        public void onClick(View v) 
        {
        	if (mCtrlPnlStat != CONTROL_PANEL_MAIN)
        	{
        		returnToMainView();
        	}
        	else
        	{
        		quit();
        	}
        }
    };
    
    /**
     * Only switches to the record sub-panel; recording starts with btnRecordControl.
     */
    private View.OnClickListener btnRecordOnClickListener = new View.OnClickListener() 
    {
        
        @Override
        public void onClick(View v) 
        {
            setControlPanelStat(CONTROL_PANEL_RECORD);
        }
    };
    
    /**
     * The connection check runs before snapShot, so a disconnected camera shows the configuration
     * tip instead of the snapshot failure.
     */
    private View.OnClickListener btnSnapshotOnClickListener = new View.OnClickListener() 
    {
        
        @Override
        public void onClick(View v) 
        {
            if (!checkConnection())
            {
                toastMsg(getText(R.string.tips_cannot_cfg_without_connection));
                return;
            }
        	
            snapShot();
        }
    };
    
    /**
     * Connected means the channel reports connected and at least one of getRdtIdx(0) or
     * getRDTP2DChIdx(0) is not negative. Every button that sends something to the camera checks
     * this first.
     */
    private boolean checkConnection()
    {
        return (mCamera.isChannelConnected()
            && (     mCamera.getRdtIdx(0) >= 0
                    || mCamera.getRDTP2DChIdx(0) >= 0));
    }

    private View.OnTouchListener btnMicOnTouchListener = new View.OnTouchListener() 
    {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) 
        {
        	if (!checkConnection())
        	{
        		toastMsg(getText(R.string.tips_cannot_cfg_without_connection));
                return false;
        	}
        	
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                mIsSpeaking = true;
                btnMicrophone.setBackgroundResource(R.drawable.mic_on);
                
                if (mIsListening)
                {
                	btnSound.setBackgroundResource(R.drawable.sound_off);
                }
                showPopWindowTips(R.drawable.mic_on, R.string.tips_MicOn);
                startControlPanelTimer(false);
                                
                new Thread(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        if (mIsListening)
                        {
                            mCamera.stopListening();
                        }
                        
                        mCamera.startSpeaking();
                    }
                }).start();
                
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                mIsSpeaking = false;
                btnMicrophone.setBackgroundResource(R.drawable.mic_off);
                
                if (mIsListening)
                {
                    btnSound.setBackgroundResource(R.drawable.sound_on);
                }
                
                showPopWindowTips(R.drawable.mic_off, R.string.tips_MicOff);
                startControlPanelTimer(true);
                
                new Thread(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        new Thread(new Runnable(){
                            @Override
                            public void run() {
                                mCamera.stopSpeaking();
                                
                                if (mIsListening)
                                {
                                    mCamera.startListening();
                                }
                                
                            }}).start();
                    }
                }).start();
            }
			
            return false;
        }
    };
    
    /**
     * Toggles talking. The flag and icon change at once on the UI thread; the worker then starts
     * or stops speaking according to the flag's value when it runs.
     */
    private View.OnClickListener btnMicOnClickListener = new View.OnClickListener() 
    {
        
        @Override
        public void onClick(View v) 
        {
        	if (!checkConnection())
        	{
        		toastMsg(getText(R.string.tips_cannot_cfg_without_connection));
                return;
        	}
        	
            mIsSpeaking = !mIsSpeaking;
            btnMicrophone.setBackgroundResource(mIsSpeaking?R.drawable.mic_on:R.drawable.mic_off);
            
            showPopWindowTips(mIsSpeaking?R.drawable.mic_on:R.drawable.mic_off,
                    mIsSpeaking?R.string.tips_MicOn:R.string.tips_MicOff);
            
            new Thread(new Runnable()
            {
                @Override
                public void run() 
                {
                    if (mIsSpeaking)
                    {
                        mCamera.startSpeaking();
                    }
                    else
                    {
                        mCamera.stopSpeaking();
                    }
                }
            }).start(); 
        }
    };
    
    /**
     * Toggles the camera light. It refuses, with a tip, when the feature set is unknown or reports
     * no light. Otherwise it shows the progress popup and sends the request on a worker thread.
     */
    private View.OnClickListener btnLightOnClickListener = new View.OnClickListener() 
    {
        
        @Override
        public void onClick(View v) 
        {
        	if (!checkConnection())
        	{
        		toastMsg(getText(R.string.tips_cannot_cfg_without_connection));
                return;
        	}
        	
            if(mCamera.mUrlCfg.CameraCfg.SysFeature.isValid==false)
            {
                toastMsg(getText(R.string.tips_camera_cfg_unclear));
                return;
            }
            else if(mCamera.mUrlCfg.CameraCfg.SysFeature.elight<=0)
            {
                toastMsg(getText(R.string.tips_camera_has_no_elight));
                return;
            }
            
            showProgress();
            
            new Thread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    mCamera.mUrlCfg.CameraCfg.LightStatus.isValid = true;
                    // XOR with 1 inverts the current state: lightOn true gives 1^1 = 0 (off), and
                    // false gives 1^0 = 1 (on).
                    mCamera.mUrlCfg.CameraCfg.LightStatus.status = 1^(lightOn?1:0);
                    boolean successful = mCamera.mUrlCfg.cmd_setLightStatus();
                    // The worker waits in urlCmd_refresh_ui until the handler has updated the
                    // button, and only then asks for the progress popup to close.
                    urlCmd_refresh_ui("setLightStatus", successful);
                    
                    notifyDestroyProgressDlg();
                }
            }).start();
        }
    };
    
    /**
     * Same flow as the light button. The inverted playing value chooses between the play and stop
     * commands, and each command has its own name so the handler knows which result it is.
     */
    private View.OnClickListener btnMusicOnClickListener = new View.OnClickListener() 
    {
        
        @Override
        public void onClick(View v) 
        {
        	if (!checkConnection())
        	{
        		toastMsg(getText(R.string.tips_cannot_cfg_without_connection));
                return;
        	}
        	
            if(mCamera.mUrlCfg.CameraCfg.SysFeature.isValid==false)
            {
                toastMsg(getText(R.string.tips_camera_cfg_unclear));
                return;
            }
            else if(mCamera.mUrlCfg.CameraCfg.SysFeature.mp3player==0)
            {
                toastMsg(getText(R.string.tips_camera_does_not_support_music));
                return;
            }
            
            showProgress();
            
            new Thread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    mCamera.mUrlCfg.CameraCfg.MusicStatus.isValid=true;
                    // With musicOn true this gives 0 and the stop command is sent; with musicOn
                    // false it gives 1 and play is sent.
                    mCamera.mUrlCfg.CameraCfg.MusicStatus.playing = 1^(musicOn?1:0);
                    
                    if(mCamera.mUrlCfg.CameraCfg.MusicStatus.playing!=0)
                    {
                        boolean successful = mCamera.mUrlCfg.cmd_setMusicPlay();
                        urlCmd_refresh_ui("setMp3PlayerPlay", successful);
                    }
                    else
                    {
                        boolean successful = mCamera.mUrlCfg.cmd_setMusicStop();
                        urlCmd_refresh_ui("setMp3PlayerStop", successful);
                    }
                    
                    notifyDestroyProgressDlg();
                }
            }).start();
            
        }
    };
    
    /**
     * Toggles listening on release. The press only shows the pressed variant of the current icon.
     */
    private View.OnTouchListener btnSoundOnTouchListener = new View.OnTouchListener() 
    {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) 
        {
        	// The connection check runs for every touch event, so one tap without a connection
        	// raises the tip for both the press and the release; the shared Toast just shows it
        	// again.
        	if (!checkConnection())
        	{
        		toastMsg(getText(R.string.tips_cannot_cfg_without_connection));
                return false;
        	}
        	
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                btnSound.setBackgroundResource(mIsListening?R.drawable.sound_on_down:R.drawable.sound_off_down);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                // The flag changes on the UI thread before the worker starts, and the worker reads
                // it to decide whether to start or stop listening.
                mIsListening = !mIsListening;
                btnSound.setBackgroundResource(mIsListening?R.drawable.sound_on:R.drawable.sound_off);
                showPopWindowTips(mIsListening?R.drawable.sound_on:R.drawable.sound_off,
                        mIsListening?R.string.tips_SoundOn:R.string.tips_SoundOff);

                new Thread(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        if (mIsListening)
                        {
                            mCamera.startListening();
                        }
                        else
                        {
                            mCamera.stopListening();
                        }
                    }
                }).start();
            }
			
            // Returning false lets the button's own touch handling run as well.
            return false;
        }
    };
    
    /**
     * The back area inside a sub-panel leaves it the same way the Back key does.
     */
    private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() 
    {
        
        @Override
        public void onClick(View v) 
        {
            returnToMainView();
        }
    };
    
    /**
     * Opens the local photo and video browser for this device. The stream and audio stop first;
     * when the user comes back, onResume attaches and starts them again.
     */
    private View.OnClickListener btnVideoViewOnClickListener = new View.OnClickListener() 
    {
        
        @Override
        public void onClick(View v) 
        {
            if (!isSDCardValid())
            {
            	toastMsg(getText(R.string.tips_no_sdcard));
            	return;
            }
            
            mCamera.stopSpeaking();
            mCamera.stopListening();
            mCamera.stopShow();
            
            Bundle bundle = new Bundle();
            Intent intent = new Intent();
            
            // The browser receives the device credentials and nickname from mDevice, with "local"
            // storage and the photo view as default.
            bundle.putString("dev_uid", mDevice.UID);
            bundle.putString("view_acc", mDevice.View_Account);
            bundle.putString("view_pwd", mDevice.View_Password);
            bundle.putString("dev_nickname", mDevice.NickName);
            bundle.putString("storage_type", "local");
            bundle.putString("default_view", "photo");
            
            intent.putExtras(bundle);
            intent.setClass(VideoScreenActivity.this, PhotoAndVideoViewActivity.class);
            startActivity(intent);
        }
    };
    
    /**
     * Toggles recording. On start it creates <timestamp>.mov in the device folder, registers it
     * with type 1, and saves a thumbnail of the current frame next to it named
     * <timestamp>.mov.jpg. On stop it updates the clip length of the file named from
     * recStartStamp.
     */
    private View.OnClickListener btnRecordControlOnClickListener = new View.OnClickListener() 
    {
        
        @Override
        public void onClick(View v) 
        {
            // recordOn is flipped first and set back to false on every start failure, so the
            // auto-hide checks never see a recording that did not start.
            recordOn = !recordOn;
            
            if (recordOn)
            { 
            	String timeStamp = getTimeString();
                String strFolder = checkCreateTargetFolder();
                if (strFolder == null)
                {
                	toastMsg(getText(R.string.tips_create_folder_failed));
                    recordOn = false;
                    return;
                }
                
                String recordFilePath = strFolder + 
                        "/" + timeStamp + ".mov";

                File fp = new File(recordFilePath);
                if(!fp.exists())
                {
                    try 
                    {
                        // The empty file is created before startRecord. If it cannot be created,
                        // recording is abandoned silently.
                        fp.createNewFile();
                    } 
                    catch (IOException e) 
                    {
                        e.printStackTrace();
                        recordOn = false;
                        return;
                    }
                }
                                
                // A negative result is a failure, and the code is shown after the error tip.
                int result = mCamera.startRecord(recordFilePath);
                if(result < 0)
                {
                	recordOn = false;
                	toastMsg(getText(R.string.tips_error_start_recording) + ":" + result);
                    return;
                }
                else
                {
                    recStartStamp = timeStamp;
                    DatabaseManager dbMgr = new DatabaseManager(VideoScreenActivity.this);
                    dbMgr.addSnapshot(mDevUID, recordFilePath, timeStamp, "", 1);
                    // The thumbnail path is the recording path with ".jpg" added, so it sits
                    // beside the .mov file.
                    recordFilePath += ".jpg";

                    Bitmap bm = null;
                    if(mCamera != null)
                    {
                        bm = mCamera.Snapshot();
                    }

                    if(bm != null)
                    {
                        saveImage(recordFilePath, bm);
                    }

                    btnRecordControl.setBackgroundResource(R.drawable.record_stop);
                    recordTime.setVisibility(View.VISIBLE);
                    // startTime is reset just before the chronometer starts, so the displayed time
                    // counts from zero.
                    startTime = System.currentTimeMillis();
                    recordTime.start();
                }
                
            }
            else
            {   
                btnRecordControl.setBackgroundResource(R.drawable.record_start);
                recordTime.setVisibility(View.GONE);
                // Stopping the chronometer keeps its last text, which the final toast shows as the
                // recorded length.
                recordTime.stop();

                mCamera.stopRecord();

                //update record length
                String timeStamp = getTimeString();
                String strFolder = checkCreateTargetFolder();

                // The path is rebuilt from the start timestamp, so it matches the database entry
                // made when recording began; the stop timestamp is passed as the end time.
                String recordFilePath = strFolder
                        + "/" + recStartStamp + ".mov";

                DatabaseManager dbMgr = new DatabaseManager(VideoScreenActivity.this);
                dbMgr.updateClipLen(recordFilePath, timeStamp);

                toastMsg(getText(R.string.tips_ok_done_recording)
                        + " : " + recordTime.getText());
            }
        }
    };
    
    /**
     * For REQUEST_CODE_CAMERA_VIEW results the stream and the wanted audio directions are started
     * again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        if(requestCode == REQUEST_CODE_CAMERA_VIEW)
        {
            if(mCamera != null)
            {
                mCamera.startShow();
                if(mIsListening)
                {
                    mCamera.startListening();
                }
                
                if(mIsSpeaking)
                {
                    mCamera.startSpeaking();
                }
            }
        }
    }
    
    /**
     * Returns -1 at once for "/disk/rtsp/" streams. Otherwise it starts a worker and returns 0
     * without waiting. The worker makes sure the feature set is loaded, then fetches the light and
     * music status for the features the camera reports.
     */
    public int queryConfig()
    {
        if(mStreamName.indexOf("/disk/rtsp/") == 0)
        {
            return -1;
        }
        
        new Thread(new Runnable()
        {
            @Override
            public void run() 
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                
                if(mCamera.mUrlCfg.CameraCfg.SysFeature.isValid == false)
                {
                	mCamera.mUrlCfg.cmd_getSysFeature();
                }
                
                if(mCamera.mUrlCfg.CameraCfg.SysFeature.isValid == true)
                {
                    if(mCamera.mUrlCfg.CameraCfg.SysFeature.elight > 0)
                    {
                        // The light request and the music request run one after the other, and
                        // each waits in urlCmd_refresh_ui, so the shared curCmd is never
                        // overwritten before the handler has read it.
                        boolean successful = mCamera.mUrlCfg.cmd_getLightStatus();
                        urlCmd_refresh_ui("getLightStatus", successful);
                    }
                    
                    if(mCamera.mUrlCfg.CameraCfg.SysFeature.mp3player > 0)
                    {
                        boolean successful = mCamera.mUrlCfg.cmd_getMusicStatus();
                        urlCmd_refresh_ui("getMp3PlayerStatus", successful);
                    }
                }
            }
        }).start();
        
        return 0;
    }



    /**
     * Created as a field, so it runs on the main thread. Every view change requested by callbacks,
     * timers and workers happens here.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {               
                // Codes 1 to 10 are connection status values from the session and channel
                // callbacks. Each shows a status text, and 2 reveals the monitor panel and hides
                // the status line.
                case 1:
                    tvConnStat.setVisibility(View.VISIBLE);
                    tvConnStat.setText(R.string.connstus_connecting);
                    break;
                    
                case 2:
                    tvConnStat.setVisibility(View.GONE);
                    tvConnStat.setText(R.string.connstus_connected);
                    panelMonitor.setVisibility(View.VISIBLE);
                    
                    break;
                    
                case 3:
                    tvConnStat.setVisibility(View.VISIBLE);
                    tvConnStat.setText(R.string.connstus_disconnect);
                    break;
                    
                case 4:
                    tvConnStat.setVisibility(View.VISIBLE);
                    tvConnStat.setText(R.string.connstus_unknown_device);
                    break;
                    
                case 5:
                    tvConnStat.setVisibility(View.VISIBLE);
                    tvConnStat.setText(R.string.connstus_wrong_password);
                    break;
                    
                case 8:
                    tvConnStat.setVisibility(View.VISIBLE);
                    tvConnStat.setText(R.string.connstus_connection_failed);
                    break;
                    
                case 10:
                    tvConnStat.setVisibility(View.VISIBLE);
                    tvConnStat.setText(R.string.connstus_network_unreachable);
                    break;
                    
                // Success result: the handler reads the value the command left in the camera
                // configuration, updates the matching button and state flag, and for set commands
                // also shows a tip.
                case 11:
                {
                    if(curCmd=="getTemperature")
                    {
                        if(mCamera.mUrlCfg.CameraCfg.Temperature.isValid==true)
                        {
                            int temperature = mCamera.mUrlCfg.CameraCfg.Temperature.temperature;
                            tvTemp.setVisibility(View.VISIBLE);
                            ivComfort.setVisibility(View.VISIBLE);
                            tvTemp.setText(temperature+tempMark);
                            // A temperature strictly between 10 and 30 counts as comfortable, so
                            // 10 and 30 themselves show the other image.
                            if(temperature > 10 && temperature < 30)
                            {
                                ivComfort.setImageResource(R.drawable.temp_comfortable);
                            }
                            else
                            {
                                ivComfort.setBackgroundResource(R.drawable.temp_uncomfortable);
                            }
                        }
                        else
                        {
                            tvTemp.setVisibility(View.GONE);
                            ivComfort.setVisibility(View.GONE);
                        }
                    }
                    else if(curCmd=="getMp3PlayerStatus")
                    {                        
                        if(mCamera.mUrlCfg.CameraCfg.MusicStatus.isValid==true)
                        {
                            if(mCamera.mUrlCfg.CameraCfg.MusicStatus.playing!=0)
                            {
                                btnMusic.setBackgroundResource(R.drawable.music_on);
                                musicOn = true;
                            }
                            else
                            {
                                btnMusic.setBackgroundResource(R.drawable.music_off);
                                musicOn = false;
                            }
                        }
                    }
                    else if(    curCmd=="setMp3PlayerPlay"
                             || curCmd=="setMp3PlayerNext"
                             || curCmd=="setMp3PlayerPrevious"
                             || curCmd=="setMp3PlayerStop")
                    {
                        if(mCamera.mUrlCfg.CameraCfg.MusicStatus.isValid==true)
                        {
                            if(mCamera.mUrlCfg.CameraCfg.MusicStatus.playing!=0)
                            {
                                showPopWindowTips(R.drawable.music_on, R.string.tips_MusicOn);
                                btnMusic.setBackgroundResource(R.drawable.music_on);
                                musicOn = true;
                            }
                            else
                            {
                                showPopWindowTips(R.drawable.music_off, R.string.tips_MusicOff);
                                btnMusic.setBackgroundResource(R.drawable.music_off);
                                musicOn = false;
                            }
                        }
                    }
                    else if(curCmd=="getLightStatus")
                    {                       
                        if(mCamera.mUrlCfg.CameraCfg.LightStatus.isValid==true)
                        {
                            // A status of 1 means on and any other value means off, matching the
                            // XOR value the light button sends.
                            if(mCamera.mUrlCfg.CameraCfg.LightStatus.status==1)
                            {
                                btnLight.setBackgroundResource(R.drawable.light_on);
                                lightOn = true;
                            }
                            else
                            {
                                btnLight.setBackgroundResource(R.drawable.light_off);
                                lightOn = false;
                            }
                        }
                    }
                    else if(curCmd=="setLightStatus")
                    {                       
                        if(mCamera.mUrlCfg.CameraCfg.LightStatus.isValid == true)
                        {
                            if(mCamera.mUrlCfg.CameraCfg.LightStatus.status==1)
                            {
                                showPopWindowTips(R.drawable.light_on, R.string.tips_LightOn);
                                btnLight.setBackgroundResource(R.drawable.light_on);
                                lightOn = true;
                            }
                            else
                            {
                                showPopWindowTips(R.drawable.light_off, R.string.tips_LightOff);
                                btnLight.setBackgroundResource(R.drawable.light_off);
                                lightOn = false;
                            }
                        }
                    }
                    else
                    {
                        // An unknown command name leaves mUrlCmdUpdateUIStat at START, so the
                        // waiting worker runs until its timeout.
                        log_err("not my cmd:"+curCmd);
                        break;
                    }
                    
                    // Releases the worker waiting in urlCmd_refresh_ui.
                    mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
                }
                    break;
                    
                // Failure result: only the temperature views change; light and music buttons keep
                // their last state. Known names still release the waiting worker.
                case 12:
                {
                    if(curCmd=="getTemperature")
                    {
                        tvTemp.setVisibility(View.GONE);
                        ivComfort.setVisibility(View.GONE);
                    }
                    else if(curCmd=="getLightStatus")
                    {
                    }
                    else if(curCmd=="setLightStatus")
                    {
                    }
                    else if(    curCmd=="getMp3PlayerStatus"
                             || curCmd=="setMp3PlayerPlay"
                             || curCmd=="setMp3PlayerNext"
                             || curCmd=="setMp3PlayerPrevious"
                             || curCmd=="setMp3PlayerStop")
                    {
                    }
                    else
                    {
                        log_err("not my cmd:"+curCmd);
                        break;
                    }
                    
                    mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
                }
                    break;
                    
                case DESTORY_PROGRESS_MESSAGE:
                {
                    closeProgress();
                }
                    break;
                    
                case HIDE_CONTROL_PANEL_MESSAGE:
                {
                    if (!recordOn)
                    {
                        setControlPanelVisible(false);
                    }
                }
                    break;
                    
                // Last step of quit. It dismisses the quit progress, which restores window alpha,
                // and returns RESULT_OK with the device UID to the caller.
                case HANDLE_MESSAGE_QUIT:
                {
                    if (mProgressWindow != null && mProgressWindow.isShowing())
                    {
                        mProgressWindow.dismiss();
                        mProgressWindow = null;
                    }
                    
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent();
                    bundle.putString("dev_uid", mDevUID);
                    intent.putExtras(bundle);
                    setResult(RESULT_OK,intent);
                    finish();
                    // Returns without calling super.handleMessage, because the activity is already
                    // finishing.
                    return;
                }
                    
                // Dismisses the tip popup when its one-second timer fires, unless a newer tip has
                // already replaced it.
                case HANDLE_MESSAGE_POP_DISMISS:
                {
                    if (mPopupWindow != null && mPopupWindow.isShowing())
                    {
                        mPopupWindow.dismiss();
                        mPopupWindow = null;
                    }
                }
                    break;
                    
                // Any other code, such as control data or a session code not listed above,
                // rechecks the connection and shows either the connected state or the failure
                // text.
                default:
                {
                	if (checkConnection())
                    {
                        tvConnStat.setVisibility(View.GONE);
                        tvConnStat.setText(R.string.connstus_connected);
                        panelMonitor.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        tvConnStat.setVisibility(View.VISIBLE);
                        tvConnStat.setText(R.string.connstus_connection_failed);
                    }
                }
                    break;
            }

            super.handleMessage(msg);
        }
    };

    @Override
    public void receiveSnapshot(Camera camera, int avChannel, Bitmap bmp) {
    }
}
