/*
 * Checks the order of calls IabHelper enforces. An inventory query before setup throws
 * IllegalStateException, and a second query while the first is pending throws too. Once the main
 * looper idles, the listener is called once with the inventory and the same URL map that was
 * passed in. Idling the main looper is what lets setup and the async query finish.
 */
package com.evnodex.monitor.iab_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The helper's rules the callers rely on. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

	@Test
	public void queriesNeedSetupRunOneAtATimeAndHandBackTheSkuMap() {
		IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), "key");
		List<Object[]> answers = new ArrayList<>();
		IabHelper.QueryInventoryFinishedListener listener = (result, inv, urls) -> answers.add(new Object[]{result, inv, urls});
		Map<String, String> urls = Collections.singletonMap("lullaby.night_song", "http://x/preview");

		// No startSetup yet, so the query is refused.
		assertThrows(IllegalStateException.class, () -> helper.queryInventoryAsync(listener));
		helper.startSetup(result -> { });
		shadowOf(Looper.getMainLooper()).idle();
		helper.queryInventoryAsync(true, urls, listener);
		// The main looper has not idled since the first query, so that query is still pending and
		// this one is refused.
		assertThrows(IllegalStateException.class, () -> helper.queryInventoryAsync(true, urls, listener));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, answers.size());
		Inventory inv = (Inventory) answers.get(0)[1];
		// The map comes back as the same object, not a copy.
		assertSame(urls, answers.get(0)[2]);
		assertEquals(Collections.singletonList("lullaby.night_song"), inv.getAllSkus());
		assertEquals("Night song (Monitor)", inv.getSkuDetails("lullaby.night_song").getTitle());
	}
}
