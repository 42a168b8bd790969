/*
 * Tests the lullaby store screen against the cloud server stub and BillingStore, whose static
 * wallet answers, for each SKU, whether a purchase is paid. @Before waits for the inventory the
 * app queries at start, opens the screen and lays out its rows. @After sets wallet back to unpaid,
 * so the next test starts from a declined purchase. buyFirst clicks the first row's checkout
 * button and returns that row's lullaby.
 */
package com.evnodex.monitor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.evnodex.monitor.AppTests.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;
import com.evnodex.monitor.AppPreferences;
import com.evnodex.monitor.R;
import com.evnodex.monitor.TestACApplication;
import com.evnodex.monitor.activities.PurchaseLullabyActivity;
import com.evnodex.monitor.model.Lullaby;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

import stubs.cloud.CloudServer;

/** Buying a lullaby from the store screen, with the inventory the app queried at start. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseLullabyFragmentTest {

	/**
	 * The application's server instance, so its request log includes the calls the app made.
	 */
	private final CloudServer server = TestACApplication.server();
	private ListView list;


	@Before
	public void openStore() throws Exception {
		// the app's start queries the server's SKUs and then the store
		idleUntil(() -> AppPreferences.getLullabiesAvailableForPurchase().size() == CloudServer.LULLABIES.length);
		list = Robolectric.buildActivity(PurchaseLullabyActivity.class).setup().get().findViewById(R.id.ui_purchase_lullaby_items);
		shadowOf(list).populateItems();
	}

	@After
	public void unpaid() {
		BillingStore.wallet = sku -> false;
	}

	private Lullaby buyFirst() {
		list.getChildAt(0).findViewById(R.id.ui_music_lib_row_btn_checkout).performClick();
		// Read right after the click, before any idling, so it is still the lullaby whose button
		// was pressed.
		return (Lullaby) list.getAdapter().getItem(0);
	}

	@Test
	public void storeLullabiesShowAndBuyingEndsUnpaid() throws Exception {
		View row = list.getChildAt(0);
		Lullaby lullaby = (Lullaby) list.getAdapter().getItem(0);
		assertEquals(lullaby.getTitle(), ((TextView) row.findViewById(R.id.ui_music_lib_row_title)).getText().toString());
		// The title is shown without any parenthesised suffix.
		assertFalse(lullaby.getTitle().contains("("));
		assertEquals("$0.99", ((TextView) row.findViewById(R.id.ui_music_lib_row_price)).getText().toString());

		buyFirst();
		// Waits for the error the screen logs once the store reports the purchase not completed.
		idleUntil(() -> ShadowLog.getLogsForTag("PurchaseLullabyFragment").stream().anyMatch(l -> l.type == Log.ERROR));

		List<ShadowLog.LogItem> errors = ShadowLog.getLogsForTag("PurchaseLullabyFragment");
		assertTrue(errors.stream().anyMatch(l -> l.type == Log.ERROR && l.msg.equals("Purchase not completed. (User canceled)")));
		assertTrue(AppPreferences.getLullabiesOwned().isEmpty());
		// An unpaid purchase must never reach the server's validation path.
		assertFalse(server.requests().stream().anyMatch(r -> r.endsWith("/purchases/validate/")));
	}

	@Test
	public void aPaidPurchaseIsValidatedDownloadedAndOwned() throws Exception {
		BillingStore.wallet = sku -> true;

		String sku = buyFirst().getSku();
		idleUntil(() -> !AppPreferences.getLullabiesOwned().isEmpty() && AppPreferences.getLullabiesOwned().get(0).getLocalFile() != null);

		List<Lullaby> owned = AppPreferences.getLullabiesOwned();
		assertEquals(1, owned.size());
		assertEquals(sku, owned.get(0).getSku());
		File file = owned.get(0).getLocalFile();
		assertTrue(file.length() > 0);
		// The bought lullaby leaves the store list, which shrinks by one.
		assertEquals(CloudServer.LULLABIES.length - 1, list.getAdapter().getCount());
	}
}
