/*
 * Robolectric tests of the account screen against a simulated camera: listing, adding, changing
 * passwords and deleting, plus the refusals shown as toasts. Each test starts the app from its
 * launcher and takes the simulated device behind the first camera. It then opens the screen
 * through the launcher dialog and drives the main looper until the screen's worker has acted,
 * before asserting on the device's user map.
 */
package com.lannovia.AnyScene;

import static com.lannovia.AnyScene.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private MainActivity main;
	private SimulatedCamera device;
	private CfgAccountSettingActivity accounts;
	private ListView list;
	/** Positions of Edit and Delete in a row's menu. */
	private static final int EDIT = 0, DELETE = 1;

	@Before
	public void startApp() {
		main = TestSupport.startApp();
		device = MainActivity.CameraList.get(0).device;
	}

	private void open() {
		accounts = TestSupport.open(TestSupport.choose(main, TestSupport.ACCOUNTS), CfgAccountSettingActivity.class);
		list = accounts.findViewById(R.id.lstAccountList);
	}

	/** Waits for the list to show names and the worker to be done. */
	private void waitForList(String... names) {
		// Compares the activity's own name list as well as the adapter count, so a list of the
		// right size but wrong names fails. It also waits for the progress window to close,
		// meaning the worker has finished.
		waitFor(() -> list.getAdapter() != null && accounts.mAccountNameList.equals(java.util.Arrays.asList(names))
				&& list.getAdapter().getCount() == names.length && !accounts.mInProgressWindow.isShowing());
	}

	/** Types into the open add or change-password dialog and presses its OK. */
	private static void fill(String account, String password, String confirm) {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// A null account means the change-password dialog, which has no edtNewAccount field.
		if (account != null)
			((EditText) dlg.findViewById(R.id.edtNewAccount)).setText(account);
		((EditText) dlg.findViewById(R.id.edtNewAccountPassword)).setText(password);
		((EditText) dlg.findViewById(R.id.edtConfirmPassword)).setText(confirm);
		dlg.findViewById(R.id.btnOK).performClick();
	}

	/** Taps the row and chooses the item at position in the context menu that is still showing then. */
	private void onRow(String name, int position) {
		int row = accounts.mAccountNameList.indexOf(name);
		// Idling before the click lets the list lay out its children, so getChildAt(row) returns a
		// view. Idling after lets the menu dialog show.
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(row), row, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("the row's menu closed itself", menu.isShowing());
		shadowOf(menu).clickOnItem(position);
	}

	@After
	public void settle() {
		TestSupport.settle();
	}

	@Test
	public void listsTheCameraAccountsOrSaysWhyNot() {
		open();
		waitForList("admin");

		// legacyFirmware and offlineCamera only affect what the next open sees, so the screen is
		// reopened after each change.
		device.legacyFirmware = true;
		open();
		assertEquals("The camera's firmware is too old for remote configuration", TestSupport.toast());

		Camera offline = TestSupport.offlineCamera();
		open();
		assertEquals("Connection failed", TestSupport.toast());
		// After a failed connection the camera's user list stays marked not valid.
		assertFalse(offline.mUrlCfg.CameraCfg.UserList.isValid);
	}

	@Test
	public void addRefusesBadInputAndAddsOnTheCamera() {
		device.users.put("guest", "1");
		open();
		waitForList("admin", "guest");
		accounts.findViewById(R.id.btnAddAccount).performClick();
		// The refusals are checked in turn: an empty field, admin in any letter case, mismatched
		// passwords, and an existing name compared without case ("GUEST" against "guest").
		fill("", "pw", "pw");
		assertEquals("No field may be empty", TestSupport.toast());
		fill("Admin", "pw", "pw");
		assertEquals("admin can not be added", TestSupport.toast());
		fill("visitor", "pw", "other");
		assertEquals("The passwords do not match", TestSupport.toast());
		fill("GUEST", "pw", "pw");
		assertEquals("The account already exists", TestSupport.toast());

		// The options menu's first item also opens the add dialog.
		assertTrue(shadowOf(accounts).clickMenuItem(Menu.FIRST));
		fill("visitor", "pw", "pw");
		waitForList("admin", "guest", "visitor");
		assertEquals("pw", device.users.get("visitor"));
	}

	@Test
	public void changePasswordRefusesAdminAndBadInputAndChangesOnTheCamera() {
		device.users.put("guest", "1");
		open();
		waitForList("admin", "guest");
		// admin can be neither edited nor deleted; the refusal comes as a toast.
		onRow("admin", EDIT);
		assertEquals("admin can not be edited", TestSupport.toast());

		onRow("guest", EDIT);
		assertEquals("guest", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edtAccount)).getText().toString());
		fill(null, "", "");
		assertEquals("No field may be empty", TestSupport.toast());
		fill(null, "new", "old");
		assertEquals("The passwords do not match", TestSupport.toast());
		fill(null, "new", "new");
		// The device's map is checked first, then the list reloaded from the camera.
		waitFor(() -> "new".equals(device.users.get("guest")));
		waitForList("admin", "guest");
	}

	@Test
	public void deleteRefusesAdminAndDeletesOnTheCamera() {
		device.users.put("guest", "1");
		open();
		waitForList("admin", "guest");
		onRow("admin", DELETE);
		assertEquals("admin can not be deleted", TestSupport.toast());

		onRow("guest", DELETE);
		// Delete asks for confirmation, and the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForList("admin");
		assertFalse(device.users.containsKey("guest"));
	}

	@Test
	public void backFinishesCanceled() {
		open();
		waitForList("admin");
		TestSupport.pressBack(accounts);
		// Back on this screen finishes at once with RESULT_CANCELED.
		assertTrue(accounts.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(accounts).getResultCode());
	}
}
