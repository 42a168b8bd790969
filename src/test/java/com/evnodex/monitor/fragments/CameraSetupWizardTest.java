/*
 * Walks CameraSetupActivity from an empty camera list to a newly joined camera. The run steps
 * through five pages, checks the Wi-Fi field rules and decodes the generated QR image with ZXing.
 * It then lets the countdown run out into the failure and retry pages, and has the server join a
 * camera. The wizard's result is handed back to the list, which must show the new camera last. The
 * pager field is set during the test, and page and tap read the currently shown page through it.
 */
package com.evnodex.monitor.fragments;

import static com.evnodex.monitor.AppTests.dialogText;
import static com.evnodex.monitor.AppTests.idleUntil;
import static com.evnodex.monitor.AppTests.nextStarted;
import static com.evnodex.monitor.AppTests.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnodex.monitor.AppTests;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.CameraSetupActivity;
import com.evnodex.monitor.activities.CamerasListActivity;
import com.evnodex.monitor.model.CameraContainer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** J45: adding a camera with the setup wizard, from the empty camera list. */
@RunWith(RobolectricTestRunner.class)
public class CameraSetupWizardTest {

	/**
	 * Assigned once the wizard exists; page and tap depend on it.
	 */
	private ViewPager pager;

	@Test
	public void theWizardShowsTheQrCodeAndEndsWhenTheCameraJoins() throws Exception {
		int me = AppTests.logIn("mum@example.com", "secret");
		ActivityController<CamerasListActivity> list = Robolectric.buildActivity(CamerasListActivity.class).setup();
		Intent setup = nextStarted();   // no camera yet: the list opens the wizard itself
		// Pausing and stopping the list mirrors it being covered by the wizard; it is restarted
		// and resumed at the end.
		list.pause().stop();
		assertEquals(CameraSetupActivity.class.getName(), setup.getComponent().getClassName());
		CameraSetupActivity wizard = AppTests.start(setup);
		shadowOf(wizard).setIsTaskRoot(false);   // started from the list, as Android would
		pager = (ViewPager) wizard.findViewById(R.id.ui_view_pager);
		TextView title = (TextView) wizard.findViewById(R.id.header_text);

		assertEquals("Adding a Camera", title.getText().toString());
		tap(R.id.ui_setup_continue_button);
		assertEquals("Step 1 of 5", title.getText().toString());
		tap(R.id.ui_setup_continue_button);
		assertEquals("Step 2 of 5", title.getText().toString());
		tap(R.id.ui_setup_continue_button);
		assertEquals("Step 3 of 5", title.getText().toString());

		// the Wi-Fi page: a name is required
		EditText name = (EditText) page().findViewById(R.id.ui_wireless_network_etxt_netowk_name);
		EditText password = (EditText) page().findViewById(R.id.ui_wireless_network_etxt_password);
		// An empty name is rejected, and each error dialog is dismissed before the next try.
		name.setText("");
		tap(R.id.ui_setup_continue_button);
		assertEquals("Network Name Required / Please supply a valid network name and try again.", dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.ui_notif_btn_1).performClick();
		name.setText("Home Net");
		// "abc" has 3 characters, below the minimum of 4; "secret99" on the retry passes.
		password.setText("abc");
		tap(R.id.ui_setup_continue_button);
		assertEquals("Error / Please supply a valid password and try again. A valid password must be at least 4 characters.", dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.ui_notif_btn_1).performClick();
		password.setText("secret99");
		tap(R.id.ui_setup_continue_button);
		assertEquals("Step 4 of 5", title.getText().toString());
		tap(R.id.ui_setup_continue_button);
		assertEquals("Step 5 of 5", title.getText().toString());

		// the QR code page shows the network and the account for the camera to scan
		Bitmap qr = ((BitmapDrawable) ((ImageView) page().findViewById(R.id.ui_qr_ganerated_image_defult)).getDrawable()).getBitmap();
		// WI and WP carry the typed name and password, and PI carries the account id returned by
		// logIn.
		assertEquals("IF=1\nIT=1\nWI=Home Net\nWP=secret99\nDT=1\nTZ=0\nPI=" + me + "\n", decode(qr));

		// idleFor advances the main looper's clock, running any delayed tasks that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));   // the QR page's countdown ends
		assertEquals("Completing Camera Setup", title.getText().toString());
		// Reporting that the light stopped flashing leads to the failed page, and retry returns to
		// step 3 with a reminder dialog.
		tap(R.id.ui_setup_stopped_flashing_button);
		assertEquals("Camera Setup Failed", title.getText().toString());
		tap(R.id.ui_setup_retry_button);
		assertEquals("Step 3 of 5", title.getText().toString());
		assertTrue(dialogText().startsWith("Important / Verify that your home wireless network name"));

		// the camera scans the code and joins the account
		String id = server().joinCamera(me, "Nursery");
		// The camera joining completes the setup even though the wizard was sent back to step 3.
		assertTrue(idleUntil(() -> "Success! / Your camera has been added.".equals(dialogText())));
		ShadowDialog.getLatestDialog().findViewById(R.id.ui_notif_btn_1).performClick();
		assertTrue(wizard.isFinishing());

		// The result is delivered against the same setup intent that started the wizard.
		shadowOf(list.get()).receiveResult(setup, shadowOf(wizard).getResultCode(), null);
		list.restart().resume();
		ListView rows = (ListView) list.get().findViewById(R.id.ui_my_camera_contents_list_items);
		// The newest camera is expected in the last row. With an empty list the index is −1, which
		// cameraIdInRow maps to null.
		assertTrue(idleUntil(() -> id.equals(cameraIdInRow(rows, rows.getCount() - 1))));
	}

	/**
	 * Returns null for a missing adapter, a negative row, a null item or an item without a camera,
	 * so it can be polled while the list fills.
	 */
	private static String cameraIdInRow(ListView rows, int row) {
		Object item = rows.getAdapter() == null || row < 0 ? null : rows.getAdapter().getItem(row);
		return item == null || ((CameraContainer) item).getCamera() == null ? null : ((CameraContainer) item).getCamera().getId();
	}

	private View page() {
		// Ids resolve only within the current page, not in other pages of the pager.
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
	}

	private void tap(int id) {
		page().findViewById(id).performClick();
		// The condition already holds, so the call is made only for the work idleUntil runs, and
		// its result is ignored.
		idleUntil(() -> true);
	}

	private static String decode(Bitmap qr) throws Exception {
		// Pixels are packed ARGB ints with a stride of one row width. They are turned into
		// luminance and then black and white before decoding, and an unreadable image throws,
		// which fails the test.
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
	}
}
