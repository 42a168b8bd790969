package com.evnodex.monitor.fragments;

import static com.evnodex.monitor.AppTests.idleUntil;
import static com.evnodex.monitor.AppTests.logIn;
import static com.evnodex.monitor.AppTests.nextStarted;
import static com.evnodex.monitor.AppTests.server;
import static com.evnodex.monitor.AppTests.storeCameras;
import static com.evnodex.monitor.AppTests.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;
import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.CameraViewActivity;
import com.evnodex.monitor.activities.LullabiesActivity;
import com.evnodex.monitor.activities.PurchaseLullabyActivity;
import com.evnodex.monitor.activities.adapter.LullabiesListAdapter;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.model.Lullaby;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubs.cloud.CloudServer;
import stubs.device.ShadowCameraConnect;

/** Owned lullabies on the camera (J31), the empty store (J32), previews (J33) and the purchase query at start and login (J34). */
@RunWith(RobolectricTestRunner.class)
public class LullabyJobsTest {

	@After
	public void unpaid() {
		BillingStore.wallet = sku -> false;
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static Intent started() {
		Intent[] next = new Intent[1];
		assertTrue(idleUntil(() -> next[0] != null || (next[0] = nextStarted()) != null));
		return next[0];
	}

	private static long purchaseQueries() {
		return server().requests().stream().filter(r -> r.endsWith(" GET /purchases/")).count();
	}

	private static ListView store(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.ui_purchase_lullaby_items);
		shadowOf(list).populateItems();
		return list;
	}

	/** Streams a camera of a logged-in account, as the camera list hands it over, and opens its settings panel. */
	private static CameraViewActivity streamCamera() {
		int me = logIn("mum@example.com", "secret");
		server().addCamera(me, "Nursery");
		storeCameras();
		Camera camera = AppPreferences.getCameras().get(0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraViewActivity.class).putExtra("camera", camera);
		CameraViewActivity activity = Robolectric.buildActivity(CameraViewActivity.class, intent).setup().get();
		assertTrue(idleUntil(() -> ShadowCameraConnect.getVideoFramesSent(camera.getId()) > 0));
		activity.findViewById(R.id.ui_header_right_btn).performClick();
		assertTrue(idleUntil(() -> activity.getSlidingMenu().isSecondaryMenuShowing()));
		return activity;
	}

	@Test
	public void aBoughtLullabyPlaysOnTheCameraAndStops() {
		CameraViewActivity activity = streamCamera();
		String cameraId = AppPreferences.getCameras().get(0).getId();
		assertTrue(idleUntil(() -> AppPreferences.getLullabiesAvailableForPurchase().size() == CloudServer.LULLABIES.length));

		// Play lullaby → "Lullabies": none owned yet
		activity.findViewById(R.id.ui_camera_setting_play_music_holder).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent open = started();
		ActivityController<LullabiesActivity> lullabies = Robolectric.buildActivity(LullabiesActivity.class, open).setup();
		View screen = lullabies.get().findViewById(android.R.id.content);
		assertEquals("No Lullabies / You haven't purchased any lullabies yet.", text(screen, R.id.ui_message_header) + " / " + text(screen, R.id.ui_message_detail));

		// the cart opens the store, where the first lullaby is bought and downloaded
		screen.findViewById(R.id.ui_music_play_btn_checkout).performClick();
		BillingStore.wallet = sku -> true;
		ListView store = store(start(started()));
		Lullaby bought = (Lullaby) store.getAdapter().getItem(0);
		store.getChildAt(0).findViewById(R.id.ui_music_lib_row_btn_checkout).performClick();
		assertTrue(idleUntil(() -> AppPreferences.getLullabiesOwned().size() == 1 && AppPreferences.getLullabiesOwned().get(0).getLocalFile() != null));

		// back on the list, the lullaby plays on the camera and the list closes with it
		lullabies.pause().resume();
		ListView list = (ListView) screen.findViewById(R.id.ui_music_play_music_list_items);
		shadowOf(list).populateItems();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(bought.getTitle(), text(list.getChildAt(0), R.id.ui_music_lib_row_title));
		list.getChildAt(0).findViewById(R.id.ui_music_lib_row_btn_play).performClick();
		assertTrue(idleUntil(() -> ShadowCameraConnect.isPlayingFile(cameraId) && lullabies.get().isFinishing()));
		assertEquals(2, shadowOf(lullabies.get()).getResultCode());
		Intent result = shadowOf(lullabies.get()).getResultIntent();
		assertEquals(bought.getSku(), ((Lullaby) result.getSerializableExtra("lullaby")).getSku());

		// the settings row names it; a tap stops it
		shadowOf(activity).receiveResult(open, 2, result);
		assertEquals(bought.getTitle(), text(activity.getWindow().getDecorView(), R.id.ui_camera_setting_play_music_title));
		activity.findViewById(R.id.ui_camera_setting_play_music_holder).performClick();
		assertTrue(idleUntil(() -> !ShadowCameraConnect.isPlayingFile(cameraId)));
		assertEquals("Play Lullaby", text(activity.getWindow().getDecorView(), R.id.ui_camera_setting_play_music_title));
	}

	@Test
	public void aStorePreviewStreamsFromTheServerWithProgress() {
		assertTrue(idleUntil(() -> AppPreferences.getLullabiesAvailableForPurchase().size() == CloudServer.LULLABIES.length));
		PurchaseLullabyActivity screen = Robolectric.buildActivity(PurchaseLullabyActivity.class).setup().get();
		ListView list = store(screen);
		String url = ((Lullaby) list.getAdapter().getItem(0)).getPreviewUrl();
		assertTrue(url, url.startsWith("http://127.0.0.1:" + server().filePort() + "/previews/"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10_000, 200));

		View row = list.getChildAt(0);
		row.findViewById(R.id.ui_music_lib_row_btn_play).performClick();
		View wheel = row.findViewById(R.id.ui_music_lib_row_progress_bar);
		assertEquals(View.VISIBLE, wheel.getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.ui_music_lib_row_btn_play).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800));
		LullabiesListAdapter adapter = (LullabiesListAdapter) list.getAdapter();
		assertEquals(DataSource.toDataSource(url), shadowOf(adapter.mPlayer).getDataSource());
		assertTrue(adapter.mPlayer.isPlaying());
		// 2.5 s of 10 s → a quarter of the wheel
		assertEquals(90, (int) ReflectionHelpers.getField(wheel, "mProgress"));

		// tapping the wheel stops the preview
		wheel.performClick();
		assertEquals(null, adapter.mPlayer);
		assertEquals(View.VISIBLE, row.findViewById(R.id.ui_music_lib_row_btn_play).getVisibility());
		assertEquals(View.INVISIBLE, wheel.getVisibility());
	}

	@Test
	public void purchasesAreQueriedAtStartAndAgainAtLogin() {
		assertTrue(idleUntil(() -> AppPreferences.getLullabiesAvailableForPurchase().size() == CloudServer.LULLABIES.length));
		assertEquals(1, purchaseQueries());

		server().addLullaby("lullaby.rock_a_bye_baby");
		logIn("mum@example.com", "secret");
		assertTrue(idleUntil(() -> AppPreferences.getLullabiesAvailableForPurchase().size() == CloudServer.LULLABIES.length + 1));
		assertEquals(2, purchaseQueries());
		ListView list = store(Robolectric.buildActivity(PurchaseLullabyActivity.class).setup().get());
		assertEquals(CloudServer.LULLABIES.length + 1, list.getAdapter().getCount());
	}

	@Test
	public void withTheServerDownTheStoreIsEmpty() {
		server().failHost("127.0.0.1:" + server().port());
		server().failHost("localhost:" + server().port());
		PurchaseLullabyActivity screen = Robolectric.buildActivity(PurchaseLullabyActivity.class).setup().get();
		assertTrue(idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals("Could not load available in-app purchases. Please try again later.", ShadowToast.getTextOfLatestToast());
		View view = screen.findViewById(android.R.id.content);
		assertEquals(View.VISIBLE, view.findViewById(R.id.ui_message_holder).getVisibility());
		assertEquals("No Lullabies / Please check back later.", text(view, R.id.ui_message_header) + " / " + text(view, R.id.ui_message_detail));
	}
}
