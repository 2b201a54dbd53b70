/*
 * Lets the user list, add, re-password and delete the login accounts of one camera, picked from
 * MainActivity.CameraList by the UID passed in the intent. Each change runs on a new background
 * thread. That thread calls a command on the camera's mUrlCfg, re-fetches the user list, then
 * posts a message to close the progress popup. After each command the worker calls
 * urlCmd_refresh_ui. It records the command name in curCmd, posts a result message to handler on
 * the UI thread and sleeps until the handler marks the UI update done, so list reloads keep step
 * with the commands. The list is rebuilt from the camera's cached UserList, and the tapped row's
 * name is kept in mCurName for the context menu's edit and delete actions.
 */
package com.lannovia.AnyScene;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.tutk.IOTC.Camera;

import java.util.ArrayList;

public class CfgAccountSettingActivity extends Activity{
	/**
	 * Set once in onCreate. The activity finishes at once when no camera matches the given UID, so
	 * later methods use it without a null check.
	 */
	private Camera mCamera = null;
	private String devUID = "";
	/**
	 * One shared Toast, so a new message replaces the text of one still showing instead of queuing
	 * behind it.
	 */
	private Toast mToast = null;

	// thread to update UI
	public static final int URL_CMD_UPDATE_UI_START = 0x5a5a;
	public static final int URL_CMD_UPDATE_UI_END   = 0xa5a5;
	/**
	 * Handshake flag between threads. The worker sets START before posting a result, the handler
	 * sets END after reloading the list, and the worker polls it to know when to go on.
	 */
	private int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
	/**
	 * Name of the command whose result the next message 11 or 12 reports. The handler compares it
	 * by reference, so it must come from the same string literals used in this class.
	 */
	private String curCmd = null;

	private ProgressDialog progressDialog;
    public static final int DESTORY_PROGRESS_MESSAGE = 0x100001;
    public static final int GET_CMD_INTERVAL_TIME = 100;
    public static final int SET_CMD_INTERVAL_TIME = 100;

    public PopupWindow mInProgressWindow;

    /**
     * True asks onWindowFocusChanged to fetch the user list once. onCreate clears it when the
     * camera is offline or lacks URL command support.
     */
    private boolean mGetConfig = true;

    /**
     * Backs the list adapter. Row positions map straight to indexes here, which the click
     * listeners rely on to set mCurName.
     */
    public ArrayList<String> mAccountNameList = new ArrayList<String>();

	private void log_err(String msg) {
		System.err.println("CfgAccountSettingActivity[UID-"+devUID+"]:"+msg);
	}

    private void toastMsg(CharSequence msg) {
        if(mToast != null) {
            mToast.setText(msg);
        }else {
            mToast = Toast.makeText(CfgAccountSettingActivity.this, msg, Toast.LENGTH_SHORT);
        }

        mToast.show();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getText(R.string.txtAccountSetting));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.cfg_account_setting);

		// Expects the starting intent to carry a "dev_uid" extra. The match against each camera's
		// UID ignores letter case.
		Bundle bundle = this.getIntent().getExtras();
		String uid = bundle.getString("dev_uid");
		for(Camera camera : MainActivity.CameraList) {
			if(uid.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				break;
			}
		}
		if(mCamera == null) {
            // No such device
			finish();
			return;
		}

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(btnBackOnClickListener);

        btnAddAccount = (Button)findViewById(R.id.btnAddAccount);
        btnAddAccount.setOnClickListener(btnAddAccountOnClickListener);

        lstAccountList = (ListView)findViewById(R.id.lstAccountList);
        lstAccountList.setOnItemClickListener(accountListItemClickListener);
        lstAccountList.setOnItemLongClickListener(accountListItemLongClickListener);
        registerForContextMenu(lstAccountList);

		// Only a connected camera that reports support for URL command 0 gets its accounts
		// queried. Otherwise a toast explains why the list stays empty.
		if(mCamera.isChannelConnected()) {
			if (mCamera.isSupportUrlCmd(0)) {
				mGetConfig = true;
			} else {
				// Legacy firmware.
				mGetConfig = false;
				toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
			}
		} else {
			// Connection failed
			mGetConfig = false;
			toastMsg(getText(R.string.connstus_connection_failed));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Clearing the flag before the query means later focus changes, such as returning from a
		// dialog, do not start another fetch.
		if (mGetConfig) {
			mGetConfig = false;
			queryConfig();
		}
	}
	
	@Override
	protected void onDestroy() {
		quit();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key runs quit before the default handling, so the cancelled result is set as
		// the activity closes.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			quit();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Closes the progress popup, then finishes with RESULT_CANCELED and an empty result intent. It
	 * is reached from the back button, the back key and onDestroy.
	 */
	private void quit() {
		closeProgress();
    	Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
    }

	/**
	 * Rebuilds the names from the first userCnt entries of the cached user list. When the list is
	 * not valid, as before any successful fetch, the view shows no rows. A new adapter is set each
	 * time rather than notifying the old one.
	 */
	private void reloadAccountList() {
        mAccountNameList.clear();

        if (mCamera.mUrlCfg.CameraCfg.UserList.isValid) {
            for (int i = 0; i < mCamera.mUrlCfg.CameraCfg.UserList.userCnt; i++) {
                mAccountNameList.add(mCamera.mUrlCfg.CameraCfg.UserList.user.get(i).username);
            }
        }

        adapter = new ArrayAdapter<String>(this, R.layout.account_list_row, mAccountNameList);
        lstAccountList.setAdapter(adapter);
	}

	/**
	 * Called only from worker threads. Message 11 means success and 12 means failure. The loop
	 * then sleeps in steps of GET_CMD_INTERVAL_TIME until the handler sets END or the count
	 * reaches zero, giving at most 100 sleeps, about ten seconds.
	 */
	private void urlCmd_refresh_ui(String cmd, boolean ret) {
		int cnt;

		// curCmd must be set before the message is posted so the handler reads the right name.
		curCmd = cmd;

		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;

		Message msg = handler.obtainMessage();
		if (ret) {
			msg.what = 11;
		} else {
			msg.what = 12;
		}
		handler.sendMessage(msg);

		// wait up to 100 * 100ms for the UI thread to handle the result
		cnt = 100;
		do {
			try {
				Thread.sleep(GET_CMD_INTERVAL_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} while ((mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START) && (--cnt > 0));
	}

	/**
	 * Created with the activity on the main thread, so its messages run there and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Copied once so every branch below tests the same name.
			String currCmd = curCmd;

			switch (msg.what) {
			case 11:
				// Reference comparison. It matches because curCmd only ever holds the literals
				// passed to urlCmd_refresh_ui in this class, and equal literals are the same
				// interned string.
				if (currCmd == "getUserList") {
					reloadAccountList();

				} else if ((currCmd == "addUser") || (currCmd == "editUser") || (currCmd == "deleteUser")) {
                    reloadAccountList();

				} else {
					log_err("not my cmd:"+currCmd);
					// Leaves the flag at START, so the waiting worker runs out its full wait
					// instead of going on early.
					break;
				}

				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				break;
			case 12:
				// On failure the list is still reloaded from the cache. The user then sees the
				// command name followed by ":failed!", for example "addUser:failed!".
				if ((currCmd == "getUserList") || (currCmd == "addUser") || (currCmd == "editUser") || (currCmd == "deleteUser")) {
                    reloadAccountList();

					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;

                    toastMsg(currCmd+":failed!");
				} else {
					log_err("not my cmd:"+currCmd);
				}
				break;
			// Sent by notifyDestroyProgressDlg so the popup closes on the UI thread after the
			// worker's last step.
			case DESTORY_PROGRESS_MESSAGE:
				closeProgress();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Each call makes a new popup centred over the layout_cfg_account_setting view and keeps it in
	 * mInProgressWindow. closeProgress dismisses only the latest one.
	 */
	private void showProgress() {
		View popupView = getLayoutInflater().inflate(R.layout.in_progress, null);
		
		mInProgressWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_account_setting), Gravity.CENTER, 0, 0);
	}
	
	private void closeProgress() {
		if(progressDialog != null)
			progressDialog.dismiss();
		
		// Does nothing when no popup exists or it is already hidden, so quit can call this at any
		// time.
		if(mInProgressWindow != null && mInProgressWindow.isShowing()) {
			mInProgressWindow.dismiss();
		}
	}
	
	/**
	 * Worker threads call this last, after their final list refresh, instead of touching the popup
	 * themselves.
	 */
	private void notifyDestroyProgressDlg() {
		Message msg = handler.obtainMessage();
		msg.what = DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(msg);	
	}

	/**
	 * Shows the popup on the UI thread, then fetches the user list on a new thread. The popup
	 * closes through the posted message once the result has been handled or the wait has run out.
	 */
	private void queryConfig() {
		if (mCamera == null) {
			return;
		}

		showProgress();

		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ret = mCamera.mUrlCfg.cmd_getUserList();
				urlCmd_refresh_ui("getUserList", ret);

				notifyDestroyProgressDlg();
			}

		}).start();
	}

    /**
     * The options item and the edit context item share Menu.FIRST. They do not clash because each
     * selection handler sees only items from its own menu.
     */
    private static final int OPT_MENU_ITEM_ADD_ACCOUNT = (Menu.FIRST);
    private static final int CTX_MENU_ITEM_EDIT_ACCOUNT = (Menu.FIRST);
    private static final int CTX_MENU_ITEM_DELETE_ACCOUNT  = (Menu.FIRST + 1);

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, OPT_MENU_ITEM_ADD_ACCOUNT, 0, getText(R.string.optAdd));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case OPT_MENU_ITEM_ADD_ACCOUNT:
                addAccountDlg();

                return true;

            default:
                return false;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, CTX_MENU_ITEM_EDIT_ACCOUNT, 0, getText(R.string.ctxEdit));
        menu.add(0, CTX_MENU_ITEM_DELETE_ACCOUNT, 0, getText(R.string.ctxDelete));
    }

    /**
     * Name of the row last tapped or long-pressed, set by the list listeners before they open the
     * context menu. It is null until then, which the edit and delete paths check.
     */
    String mCurName = null;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CTX_MENU_ITEM_EDIT_ACCOUNT:
                changePwdDlg(mCurName);
                break;

            case CTX_MENU_ITEM_DELETE_ACCOUNT:
                deleteAccount(mCurName);
                break;

            default:
                break;
        }

        return true;
    }

	private void addAccountDlg() {
        // Adding needs a fetched user list, since the duplicate check below reads it.
        if (!mCamera.mUrlCfg.CameraCfg.UserList.isValid) {
            toastMsg("addAccountDlg,not get user list!");

            return;
        }

        final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.HoloAlertDialog)).create();

        dlg.setTitle(R.string.txtAddAccount);

        LayoutInflater layoutInflater = dlg.getLayoutInflater();
        View layout = layoutInflater.inflate(R.layout.add_account_dlg, null);

        dlg.setView(layout);

        final EditText edtNewAccount = (EditText) layout.findViewById(R.id.edtNewAccount);
        final EditText edtNewAccountPassword = (EditText) layout.findViewById(R.id.edtNewAccountPassword);
        final EditText edtConfirmPassword = (EditText) layout.findViewById(R.id.edtConfirmPassword);

        Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        final Button btnOk = (Button) layout.findViewById(R.id.btnOK);

        btnOk.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String account = edtNewAccount.getText().toString();
                final String pwd = edtNewAccountPassword.getText().toString();
                final String confirmPwd = edtConfirmPassword.getText().toString();

                if ((account.length() == 0) || (pwd.length() == 0) || (confirmPwd.length() == 0)) {
                    toastMsg(getText(R.string.tips_all_field_can_not_empty).toString());

                    return;
                }

                // The name admin cannot be added in any letter case, so "Admin" and "ADMIN" are
                // refused too.
                if (account.equalsIgnoreCase("admin")) {
                    toastMsg(getText(R.string.tipsAdminCanNotBeAdded).toString());

                    return;
                }

                if (!pwd.equals(confirmPwd)) {
                    toastMsg(getText(R.string.tips_new_passwords_do_not_match).toString());

                    return;
                }

                // Duplicates are found ignoring case against the cached list. For example, "bob"
                // is refused when "Bob" exists.
                for (int i = 0; i < mCamera.mUrlCfg.CameraCfg.UserList.userCnt; i++) {
                    if (account.equalsIgnoreCase(mCamera.mUrlCfg.CameraCfg.UserList.user.get(i).username)) {
                        toastMsg(getText(R.string.tipsAccountExist).toString());

                        return;
                    }
                }

                showProgress();

                // Adds the user, then re-fetches the list so the rows show what the camera now
                // holds. Each step waits in urlCmd_refresh_ui before the next one starts.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean ret = mCamera.mUrlCfg.cmd_addUser(account, pwd);
                        urlCmd_refresh_ui("addUser", ret);

                        ret = mCamera.mUrlCfg.cmd_getUserList();
                        urlCmd_refresh_ui("getUserList", ret);

                        notifyDestroyProgressDlg();
                    }

                }).start();

                // The dialog closes at once while the worker runs. The progress popup stays up
                // until the worker posts its close message.
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    private void changePwdDlg(final String account) {
        // Receives mCurName, so a null account means no row has been chosen yet.
        if (account == null) {
            return;
        }

        if (!mCamera.mUrlCfg.CameraCfg.UserList.isValid) {
            toastMsg("changePwdDlg,not get user list!");

            return;
        }

        if (account.equalsIgnoreCase("admin")) {
            toastMsg(getText(R.string.tipsAdminCanNotBeEdited).toString());

            return;
        }

        final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.HoloAlertDialog)).create();

        dlg.setTitle(R.string.txtChangePassword);

        LayoutInflater layoutInflater = dlg.getLayoutInflater();
        View layout = layoutInflater.inflate(R.layout.change_pwd_dlg, null);

        dlg.setView(layout);

        final EditText edtAccount = (EditText) layout.findViewById(R.id.edtAccount);

        // The account name is shown but locked, so only its password can change.
        edtAccount.setText(account);
        edtAccount.setEnabled(false);

        final EditText edtNewAccountPassword = (EditText) layout.findViewById(R.id.edtNewAccountPassword);
        final EditText edtConfirmPassword = (EditText) layout.findViewById(R.id.edtConfirmPassword);

        final Button btnOk = (Button) layout.findViewById(R.id.btnOK);

        Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        btnOk.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String pwd = edtNewAccountPassword.getText().toString();
                final String confirmPwd = edtConfirmPassword.getText().toString();

                boolean isExist = false;

                // The account is looked up again in the cached list when OK is pressed. A name no
                // longer there gets a toast, and no command is sent.
                for (int i = 0; i < mCamera.mUrlCfg.CameraCfg.UserList.userCnt; i++) {
                    if (account.equalsIgnoreCase(mCamera.mUrlCfg.CameraCfg.UserList.user.get(i).username)) {
                        isExist = true;

                        break;
                    }
                }

                if (!isExist) {
                    toastMsg("changePwdDlg,no such account:" + account);

                    return;
                }

                if ((pwd.length() == 0) || (confirmPwd.length() == 0)) {
                    toastMsg(getText(R.string.tips_all_field_can_not_empty).toString());

                    return;
                }

                if (!pwd.equals(confirmPwd)) {
                    toastMsg(getText(R.string.tips_new_passwords_do_not_match).toString());

                    return;
                }

                showProgress();

                // Edits the user, then re-fetches the list, in the same order and with the same
                // waits as adding.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean ret = mCamera.mUrlCfg.cmd_editUser(account, pwd);
                        urlCmd_refresh_ui("editUser", ret);

                        ret = mCamera.mUrlCfg.cmd_getUserList();
                        urlCmd_refresh_ui("getUserList", ret);

                        notifyDestroyProgressDlg();
                    }

                }).start();

                dlg.dismiss();
            }
        });

        dlg.show();
    }

    private void deleteAccount(final String account) {
        if (account == null) {
            return;
        }

        if (account.equalsIgnoreCase("admin")) {
            toastMsg(getText(R.string.tipsAdminCanNotBeDeleted).toString());

            return;
        }

        // Asks for confirmation first. Only the OK button looks up the account and starts the
        // delete.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getText(R.string.tips_warning))
                .setMessage(getText(R.string.tipsConfirmDelete))
                .setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        boolean isExist = false;

                        // The account must still be in the cached list when OK is pressed, or no
                        // delete command is sent.
                        for (int i = 0; i < mCamera.mUrlCfg.CameraCfg.UserList.userCnt; i++) {
                            if (account.equalsIgnoreCase(mCamera.mUrlCfg.CameraCfg.UserList.user.get(i).username)) {
                                isExist = true;

                                break;
                            }
                        }

                        if (!isExist) {
                            toastMsg("deleteAccount,no such account:" + account);

                            return;
                        }

                        showProgress();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Deletes the user, then re-fetches so the removed row disappears
                                // from the view.
                                boolean ret = mCamera.mUrlCfg.cmd_deleteUser(account);
                                urlCmd_refresh_ui("deleteUser", ret);

                                ret = mCamera.mUrlCfg.cmd_getUserList();
                                urlCmd_refresh_ui("getUserList", ret);

                                notifyDestroyProgressDlg();
                            }

                        }).start();
                    }
                })
                .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    private Button btnBack;
    private Button btnAddAccount;
    private ListView lstAccountList;

    private Button.OnClickListener btnBackOnClickListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            quit();
        }
    };

    private Button.OnClickListener btnAddAccountOnClickListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            addAccountDlg();
        }
    };

    /**
     * A tap records the row's name and then opens the context menu from the row view, so edit and
     * delete act on that row.
     */
    private ListView.OnItemClickListener accountListItemClickListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mCurName = mAccountNameList.get(position);

            view.showContextMenu();
        }
    };

    /**
     * A long press does the same through the list view. Returning true marks the press as handled.
     */
    private ListView.OnItemLongClickListener accountListItemLongClickListener = new ListView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            mCurName = mAccountNameList.get(position);

            parent.showContextMenu();

            return true;
        }
    };

    /**
     * Replaced on every reloadAccountList call.
     */
    ArrayAdapter<String> adapter;
}
