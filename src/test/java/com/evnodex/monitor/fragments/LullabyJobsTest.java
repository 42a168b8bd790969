/*
 * Robolectric tests of the lullaby features against the stub cloud server, the stub camera
 * connection ShadowCameraConnect and a test BillingStore, whose wallet function decides whether a
 * purchase is paid. The helpers build the path a user takes: streamCamera logs in, adds a camera
 * and opens its stream with the settings panel, buyTwo pays for and downloads two lullabies, and
 * playOnCamera plays one from the Lullabies screen. Tests then check what the camera plays, what
 * the settings row shows, store previews through ShadowMediaPlayer, and how many purchase requests
 * the server received.
 */
package com.evnodex.monitor.fragments;

import static com.evnodex.monitor.AppTests.dialogText;
import static com.evnodex.monitor.AppTests.idleUntil;
import static com.evnodex.monitor.AppTests.logIn;
import static com.evnodex.monitor.AppTests.nextStarted;
import static com.evnodex.monitor.AppTests.server;
import static com.evnodex.monitor.AppTests.storeCameras;
import static com.evnodex.monitor.AppTests.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;
import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.activities.CameraViewActivity;
import com.evnodex.monitor.activities.LullabiesActivity;
import com.evnodex.monitor.activities.LoginActivity;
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

/** Owned lullabies on the camera (J31), the empty store (J32), previews (J33) and the purchase query and restore at start and login (J34). */
@RunWith(RobolectricTestRunner.class)
public class LullabyJobsTest {

	/**
	 * Runs after every test, so a paying wallet set by one test never carries over into the next.
	 */
	@After
	public void unpaid() {
		BillingStore.wallet = sku -> false;
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * A lambda cannot assign a local, so the one-element array keeps the intent across polls. Once
	 * it is set, the short-circuit stops further nextStarted calls, so no later intent is
	 * consumed. The assertTrue fails if none is started in time.
	 */
	private static Intent started() {
		Intent[] next = new Intent[1];
		assertTrue(idleUntil(() -> next[0] != null || (next[0] = nextStarted()) != null));
		return next[0];
	}

	/**
	 * Matches by suffix on the server's request lines, so a method and path such as " GET
	 * /purchases/" counts every request ending with them.
	 */
	private static long requests(String request) {
		return server().requests().stream().filter(r -> r.endsWith(request)).count();
	}

	private static long purchaseQueries() {
		return requests(" GET /purchases/");
	}

	private static long downloaded() {
		// Counts owned lullabies that have a local file, which means they are downloaded as well
		// as bought.
		return AppPreferences.getLullabiesOwned().stream().filter(l -> l.getLocalFile() != null).count();
	}

	private static ListView store(Activity screen) {
		// The store list, with its row views built so rows can be read and tapped.
		ListView list = (ListView) screen.findViewById(R.id.ui_purchase_lullaby_items);
		shadowOf(list).populateItems();
		return list;
	}

	/** Streams a camera of a logged-in account, as the camera list hands it over, and opens its settings panel. */
	private static CameraViewActivity streamCamera() {
		// The account must own a camera before storeCameras, which fills AppPreferences with what
		// watch reads.
		int me = logIn("mum@example.com", "secret");
		server().addCamera(me, "Nursery");
		storeCameras();
		return watch();
	}

	/** Streams the stored camera, as the camera list hands it over, and opens its settings panel. */
	private static CameraViewActivity watch() {
		// Uses the first stored camera and hands it over in the "camera" extra.
		Camera camera = AppPreferences.getCameras().get(0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraViewActivity.class).putExtra("camera", camera);
		CameraViewActivity activity = Robolectric.buildActivity(CameraViewActivity.class, intent).setup().get();
		// Waits until the stub camera has sent video for this camera, so the stream is up before
		// the settings panel is opened.
		assertTrue(idleUntil(() -> ShadowCameraConnect.getVideoFramesSent(camera.getId()) > 0));
		activity.findViewById(R.id.ui_header_right_btn).performClick();
		// The header's right button opens the sliding menu's secondary panel, which holds the
		// settings rows the tests tap.
		assertTrue(idleUntil(() -> activity.getSlidingMenu().isSecondaryMenuShowing()));
		return activity;
	}

	@Test
	public void aBoughtLullabyPlaysOnTheCameraAndStops() {
		CameraViewActivity activity = streamCamera();
		String cameraId = AppPreferences.getCameras().get(0).getId();
		// The store's catalogue has loaded once it holds as many lullabies as the stub server
		// offers.
		assertTrue(idleUntil(() -> AppPreferences.getLullabiesAvailableForPurchase().size() == CloudServer.LULLABIES.length));

		// Play lullaby → "Lullabies": none owned yet
		activity.findViewById(R.id.ui_camera_setting_play_music_holder).performClick();
		// Picks the dialog's second item, which starts the Lullabies screen; started() then picks
		// up its intent.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent open = started();
		// Kept as a controller so the screen can be paused and resumed later, as when returning
		// from the store.
		ActivityController<LullabiesActivity> lullabies = Robolectric.buildActivity(LullabiesActivity.class, open).setup();
		View screen = lullabies.get().findViewById(android.R.id.content);
		assertEquals("No Lullabies / You haven't purchased any lullabies yet.", text(screen, R.id.ui_message_header) + " / " + text(screen, R.id.ui_message_detail));

		// the cart opens the store, where the first lullaby is bought and downloaded
		screen.findViewById(R.id.ui_music_play_btn_checkout).performClick();
		// Paying is switched on only now, after the Lullabies screen was shown empty and before
		// the store purchase.
		BillingStore.wallet = sku -> true;
		ListView store = store(start(started()));
		Lullaby bought = (Lullaby) store.getAdapter().getItem(0);
		store.getChildAt(0).findViewById(R.id.ui_music_lib_row_btn_checkout).performClick();
		// Waits for exactly one owned lullaby that also has its file downloaded.
		assertTrue(idleUntil(() -> AppPreferences.getLullabiesOwned().size() == 1 && AppPreferences.getLullabiesOwned().get(0).getLocalFile() != null));
		// the API's bearer goes to the API, not to the host the lullaby is downloaded from
		assertTrue(server().bearerRequests().stream().anyMatch(r -> r.endsWith(" POST /purchases/validate/")));
		assertFalse(server().bearerRequests().stream().anyMatch(r -> r.contains(" GET /lullabies/")));

		// back on the list, the lullaby plays on the camera and the list closes with it
		lullabies.pause().resume();
		// The pause and resume above mimic coming back from the store, and the single row after
		// them shows that the screen picks up the purchase.
		ListView list = (ListView) screen.findViewById(R.id.ui_music_play_music_list_items);
		shadowOf(list).populateItems();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(bought.getTitle(), text(list.getChildAt(0), R.id.ui_music_lib_row_title));
		list.getChildAt(0).findViewById(R.id.ui_music_lib_row_btn_play).performClick();
		// Playing sends the file to the camera and closes the Lullabies screen; both must happen.
		assertTrue(idleUntil(() -> ShadowCameraConnect.isPlayingFile(cameraId) && lullabies.get().isFinishing()));
		// The screen returns result code 2 with the played lullaby in its "lullaby" extra.
		assertEquals(2, shadowOf(lullabies.get()).getResultCode());
		Intent result = shadowOf(lullabies.get()).getResultIntent();
		assertEquals(bought.getSku(), ((Lullaby) result.getSerializableExtra("lullaby")).getSku());

		// the settings row names it; a tap stops it
		shadowOf(activity).receiveResult(open, 2, result);
		// The result is handed to the camera view as if it were returned for the intent that
		// opened the screen. A tap on the row while playing then stops playback and restores the
		// row's label.
		assertEquals(bought.getTitle(), text(activity.getWindow().getDecorView(), R.id.ui_camera_setting_play_music_title));
		activity.findViewById(R.id.ui_camera_setting_play_music_holder).performClick();
		assertTrue(idleUntil(() -> !ShadowCameraConnect.isPlayingFile(cameraId)));
		assertEquals("Play Lullaby", text(activity.getWindow().getDecorView(), R.id.ui_camera_setting_play_music_title));
	}

	/** Buys the store's first two lullabies, paid by a test wallet, and waits until both are downloaded. */
	private static void buyTwo() {
		// Needs the catalogue loaded, so it waits for it first.
		assertTrue(idleUntil(() -> AppPreferences.getLullabiesAvailableForPurchase().size() == CloudServer.LULLABIES.length));
		BillingStore.wallet = sku -> true;
		Activity screen = Robolectric.buildActivity(PurchaseLullabyActivity.class).setup().get();
		// bought is a per-loop copy of n, because the lambda needs an effectively final value. The
		// tap is on the first row each time, and the wait for two downloads shows that the second
		// tap bought a new lullaby.
		for (int n = 1; n <= 2; n++) {
			long bought = n;
			store(screen).getChildAt(0).findViewById(R.id.ui_music_lib_row_btn_checkout).performClick();
			assertTrue(idleUntil(() -> downloaded() == bought));
		}
	}

	/** Opens the camera's Lullabies screen, as the settings row's menu does, taps a row's play button and waits until the screen closes; returns the row's title. */
	private static String playOnCamera(Camera camera, int row) {
		// Built directly with the "camera" extra, which is what the settings row's menu passes.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), LullabiesActivity.class).putExtra("camera", camera);
		LullabiesActivity screen = Robolectric.buildActivity(LullabiesActivity.class, open).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.ui_music_play_music_list_items);
		shadowOf(list).populateItems();
		list.getChildAt(row).findViewById(R.id.ui_music_lib_row_btn_play).performClick();
		assertTrue(idleUntil(screen::isFinishing));
		// The title is read after the screen finishes; the row view still holds it.
		return text(list.getChildAt(row), R.id.ui_music_lib_row_title);
	}

	/** The camera plays, and once it has told the app that the lullaby started, the app shows it playing with its title. */
	private static void assertPlaying(CameraViewActivity view, Camera camera, String title) {
		// The file reaching the camera is not enough, so time is then let pass for the camera's
		// start notice to reach the app before isPlayingLullaby and the title are checked.
		assertTrue(idleUntil(() -> ShadowCameraConnect.isPlayingFile(camera.getId())));
		CameraViewFragmentTest.pass(400);
		assertTrue(camera.getManager().isPlayingLullaby());
		assertEquals(title, text(view.getWindow().getDecorView(), R.id.ui_camera_setting_play_music_title));
	}

	/**
	 * Two lullabies bought in one session must come back after logging out and in again, and each
	 * must then play on the camera.
	 */
	@Test
	public void boughtLullabiesAreRestoredAtLoginAndEachPlaysOnTheCamera() {
		CameraViewActivity view = streamCamera();
		buyTwo();

		// log out from the menu, then in again on the login screen, whose purchase query restores both
		view.findViewById(R.id.id_menu_logout_holder).performClick();
		// Logout asks for confirmation; button 1 confirms, and a client id of 0 shows the session
		// ended.
		assertTrue(idleUntil(() -> dialogText() != null));
		ShadowDialog.getLatestDialog().findViewById(R.id.ui_notif_btn_1).performClick();
		assertEquals(0, AppPreferences.getClientId());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.ui_login_angelcare_etxt_email)).setText("mum@example.com");
		((EditText) login.findViewById(R.id.ui_login_angelcare_etxt_password)).setText("secret");
		login.findViewById(R.id.ui_login_angelcare_btn_login).performClick();
		// buyTwo validated 2 purchases, and the login's restore validates both again, so 2 + 2 = 4
		// validate requests, with both files downloaded again.
		assertTrue(idleUntil(() -> requests(" POST /purchases/validate/") == 4 && downloaded() == 2));

		// Opens the stream anew under the fresh login, from the cameras stored again.
		CameraViewActivity again = watch();
		Camera camera = AppPreferences.getCameras().get(0);
		for (int row = 0; row < 2; row++) {
			assertPlaying(again, camera, playOnCamera(camera, row));
		}
	}

	/**
	 * Ten rounds of playing row 0 and then row 1. Each round first waits until row 0 plays, then
	 * checks that row 1 is left playing and shown, so the switch never ends in a stopped or stale
	 * state.
	 */
	@Test
	public void switchingToAnotherLullabyLeavesItPlayingAndShown() {
		CameraViewActivity view = streamCamera();
		buyTwo();
		Camera camera = AppPreferences.getCameras().get(0);
		for (int i = 0; i < 10; i++) {
			playOnCamera(camera, 0);
			assertTrue(idleUntil(() -> ShadowCameraConnect.isPlayingFile(camera.getId()) && camera.getManager().isPlayingLullaby()));
			assertPlaying(view, camera, playOnCamera(camera, 1));
		}
	}

	@Test
	public void aSecondPreviewGivesTheFirstRowItsPlayButtonBack() {
		assertTrue(idleUntil(() -> AppPreferences.getLullabiesAvailableForPurchase().size() == CloudServer.LULLABIES.length));
		ListView list = store(Robolectric.buildActivity(PurchaseLullabyActivity.class).setup().get());
		// Stay -1 until the loop finds the rows of the two named SKUs.
		int twinkle = -1;
		int brahms = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Lullaby lullaby = (Lullaby) list.getAdapter().getItem(i);
			// MediaInfo with 10 000 ms of duration and a 200 ms preparation delay is registered
			// for every preview URL, so ShadowMediaPlayer can prepare whichever one is played.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(lullaby.getPreviewUrl()), new ShadowMediaPlayer.MediaInfo(10_000, 200));
			twinkle = lullaby.getSku().equals("lullaby.twinkle_twinkle_little_star") ? i : twinkle;
			brahms = lullaby.getSku().equals("lullaby.brahms_lullaby") ? i : brahms;
		}
		list.getChildAt(twinkle).findViewById(R.id.ui_music_lib_row_btn_play).performClick();
		list.getChildAt(brahms).findViewById(R.id.ui_music_lib_row_btn_play).performClick();
		// Rebuilds the row views so the visibilities read below reflect the second tap.
		shadowOf(list).populateItems();

		assertEquals(View.VISIBLE, list.getChildAt(twinkle).findViewById(R.id.ui_music_lib_row_btn_play).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(twinkle).findViewById(R.id.ui_music_lib_row_progress_bar).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(brahms).findViewById(R.id.ui_music_lib_row_btn_play).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(brahms).findViewById(R.id.ui_music_lib_row_progress_bar).getVisibility());
	}

	@Test
	public void aPreviewOnAScrolledRowPlaysThatRowsLullaby() {
		// Twelve extra lullabies make the list longer than the screen, so its row views get
		// recycled while scrolling.
		for (int i = 0; i < 12; i++) {
			server().addLullaby("lullaby.song_" + i);
		}
		logIn("mum@example.com", "secret");
		// Logging in loads the catalogue with the added ones, giving the server's count plus 12.
		assertTrue(idleUntil(() -> AppPreferences.getLullabiesAvailableForPurchase().size() == CloudServer.LULLABIES.length + 12));
		ListView list = (ListView) Robolectric.buildActivity(PurchaseLullabyActivity.class).setup().get().findViewById(R.id.ui_purchase_lullaby_items);
		shadowOf(Looper.getMainLooper()).idle();
		// scrolled down, the first row's view comes back for another lullaby
		View first = list.getChildAt(0);
		// Scrolls a third of the list's height at a time, at most 20 times, until the first row's
		// view shows a position above 0, meaning it was recycled; getPositionForView gives -1
		// while the view is off the list.
		for (int i = 0; i < 20 && list.getPositionForView(first) <= 0; i++) {
			list.scrollListBy(list.getHeight() / 3);
		}
		Lullaby shown = (Lullaby) list.getAdapter().getItem(list.getPositionForView(first));
		// The provider answers for any URL, so whichever lullaby the recycled row now shows can be
		// prepared.
		ShadowMediaPlayer.setMediaInfoProvider(preview -> new ShadowMediaPlayer.MediaInfo(10_000, 200));
		first.findViewById(R.id.ui_music_lib_row_btn_play).performClick();
		// The player must hold the preview of the lullaby the row shows now, not the one the view
		// first held.
		assertEquals(DataSource.toDataSource(shown.getPreviewUrl()), shadowOf(((LullabiesListAdapter) list.getAdapter()).mPlayer).getDataSource());
	}

	@Test
	public void aStorePreviewStreamsFromTheServerWithProgress() {
		assertTrue(idleUntil(() -> AppPreferences.getLullabiesAvailableForPurchase().size() == CloudServer.LULLABIES.length));
		PurchaseLullabyActivity screen = Robolectric.buildActivity(PurchaseLullabyActivity.class).setup().get();
		ListView list = store(screen);
		String url = ((Lullaby) list.getAdapter().getItem(0)).getPreviewUrl();
		// Previews are served by the stub server's file port on the loopback address, under
		// /previews/.
		assertTrue(url, url.startsWith("http://127.0.0.1:" + server().filePort() + "/previews/"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10_000, 200));

		View row = list.getChildAt(0);
		row.findViewById(R.id.ui_music_lib_row_btn_play).performClick();
		View wheel = row.findViewById(R.id.ui_music_lib_row_progress_bar);
		assertEquals(View.VISIBLE, wheel.getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.ui_music_lib_row_btn_play).getVisibility());
		// 2800 ms is long enough to cover the 200 ms preparation delay and start playback before
		// progress is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800));
		LullabiesListAdapter adapter = (LullabiesListAdapter) list.getAdapter();
		assertEquals(DataSource.toDataSource(url), shadowOf(adapter.mPlayer).getDataSource());
		assertTrue(adapter.mPlayer.isPlaying());
		// 2.5 s of 10 s → a quarter of the wheel
		assertEquals(90, (int) ReflectionHelpers.getField(wheel, "mProgress"));

		// tapping the wheel stops the preview
		wheel.performClick();
		// Stopping drops the adapter's player, so the field is null and the row shows its play
		// button again.
		assertEquals(null, adapter.mPlayer);
		assertEquals(View.VISIBLE, row.findViewById(R.id.ui_music_lib_row_btn_play).getVisibility());
		assertEquals(View.INVISIBLE, wheel.getVisibility());
	}

	@Test
	public void purchasesAreQueriedAtStartAndAgainAtLogin() {
		assertTrue(idleUntil(() -> AppPreferences.getLullabiesAvailableForPurchase().size() == CloudServer.LULLABIES.length));
		// One purchase query was sent at start, before anyone logged in.
		assertEquals(1, purchaseQueries());

		// A lullaby added after the start query is seen only through the second query, which the
		// login sends.
		server().addLullaby("lullaby.rock_a_bye_baby");
		logIn("mum@example.com", "secret");
		assertTrue(idleUntil(() -> AppPreferences.getLullabiesAvailableForPurchase().size() == CloudServer.LULLABIES.length + 1));
		assertEquals(2, purchaseQueries());
		ListView list = store(Robolectric.buildActivity(PurchaseLullabyActivity.class).setup().get());
		// The store then lists the added lullaby too.
		assertEquals(CloudServer.LULLABIES.length + 1, list.getAdapter().getCount());
	}

	@Test
	public void withTheServerDownTheStoreIsEmpty() {
		// Both host names for the API port fail, so no catalogue request can succeed.
		server().failHost("127.0.0.1:" + server().port());
		server().failHost("localhost:" + server().port());
		PurchaseLullabyActivity screen = Robolectric.buildActivity(PurchaseLullabyActivity.class).setup().get();
		assertTrue(idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals("Could not load available in-app purchases. Please try again later.", ShadowToast.getTextOfLatestToast());
		View view = screen.findViewById(android.R.id.content);
		// On failure the store shows a toast and its empty-state message instead of any rows.
		assertEquals(View.VISIBLE, view.findViewById(R.id.ui_message_holder).getVisibility());
		assertEquals("No Lullabies / Please check back later.", text(view, R.id.ui_message_header) + " / " + text(view, R.id.ui_message_detail));
	}
}
