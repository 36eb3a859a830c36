/*
 * Tests AmazonBillingService against the Robolectric shadow of the Appstore's PurchasingService.
 * Each test starts from a reset shadow and a service initialised for game 42, which must report
 * SUCCESSFUL. queryInventory and buyPaid wrap the common steps and parse the JSON details of the
 * recorded callback. recorded.next fails unless the named callback is the next one within 20
 * seconds, so every callback a test triggers must be taken in order.
 */
package com.calranor.orion.monetisationcore.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amazon.device.iap.ShadowPurchasingService;
import com.calranor.orion.monetisationcore.RecordedEvents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonStoreJobsTest {
	private final RecordedEvents recorded = new RecordedEvents();
	private final AmazonBillingService service = new AmazonBillingService(recorded.events);

	@Before
	public void initialise() throws Exception {
		// The shadow's receipts, approval and request sizes are static. Without this reset,
		// purchases or batch sizes from one test would leak into the next.
		ShadowPurchasingService.reset();
		service.initialise(Robolectric.buildActivity(Activity.class).get(), 42, "en", false);
		assertEquals("SUCCESSFUL", recorded.next("OnInitialisedListener")[2]);
	}

	private JSONArray queryInventory(String... skus) throws Exception {
		service.queryInventory(Arrays.asList(skus));
		// Index 3 of a recorded call is the details argument, here the JSON array of found
		// products.
		return new JSONArray((String) recorded.next("OnInventoryReceivedListener")[3]);
	}

	private String buyPaid(String sku) throws Exception {
		// The approval is a static flag in the shadow, so it stays on for later purchases in the
		// same test.
		ShadowPurchasingService.approvePayment(true);
		service.purchaseProduct(sku);
		Object[] purchased = recorded.next("OnProductPurchasedListener");
		assertEquals("SUCCESSFUL", purchased[2]);
		// Returns the transactionId of the single receipt in the details array; the consume,
		// complete and acknowledge calls take this id.
		return new JSONArray((String) purchased[3]).getJSONObject(0).getString("transactionId");
	}

	@Test
	public void initialiseThenFinalise() {
		assertTrue(service.isInitialised());
		service.finalise();
		assertFalse(service.isInitialised());
	}

	@Test
	public void queryInventorySendsBatchesOfHundredAndReportsOnce() throws Exception {
		List<String> skus = new ArrayList<>(Arrays.asList("coins_100", "remove_ads", "vip_monthly"));
		// Pads the list to 250 SKUs. The padded names are expected to be unknown, so only three
		// products come back.
		for (int i = skus.size(); i < 250; i++) {
			skus.add("unknown_" + i);
		}
		JSONArray products = queryInventory(skus.toArray(new String[0]));

		// 250 SKUs must reach the store as batches of 100, 100 and 50. The found products must
		// arrive in one callback, so the queue must be empty after it.
		assertEquals(Arrays.asList(100, 100, 50), ShadowPurchasingService.productDataRequests);
		assertEquals(3, products.length());
		assertTrue(recorded.calls.isEmpty());
		JSONObject product = products.getJSONObject(0);
		assertTrue(product.getString("price").startsWith("$"));
		assertFalse(product.getString("title").isEmpty());
	}

	@Test
	public void purchaseProductSucceedsOncePaid() throws Exception {
		queryInventory("remove_ads");
		ShadowPurchasingService.approvePayment(true);
		service.purchaseProduct("remove_ads");

		Object[] purchased = recorded.next("OnProductPurchasedListener");
		JSONObject transaction = new JSONArray((String) purchased[3]).getJSONObject(0);
		assertEquals("remove_ads", transaction.getString("sku"));
		assertEquals("ENTITLED", transaction.getString("type"));
		assertEquals("sandbox-user", transaction.getString("userId"));
		assertFalse(transaction.getString("transactionId").isEmpty());
	}

	@Test
	public void purchaseProductFailsUnpaidOrNotQueried() throws Exception {
		queryInventory("remove_ads");
		service.purchaseProduct("remove_ads");
		// subList(1, 4) is code, status and details: an unpaid purchase must give 1, "FAILED" and
		// empty details.
		assertEquals(Arrays.asList(1, "FAILED", ""), Arrays.asList(recorded.next("OnProductPurchasedListener")).subList(1, 4));

		// Paid, but vip_monthly came back from no inventory query: it must not reach the store.
		ShadowPurchasingService.approvePayment(true);
		service.purchaseProduct("vip_monthly");
		assertEquals(Arrays.asList(1, "FAILED", ""), Arrays.asList(recorded.next("OnProductPurchasedListener")).subList(1, 4));
	}

	@Test
	public void pendingAndFullPurchaseQueriesReachTheirOwnCallbacks() throws Exception {
		queryInventory("remove_ads");
		String transactionId = buyPaid("remove_ads");

		service.queryPendingPurchases();
		assertEquals(transactionId, new JSONArray((String) recorded.next("OnPendingPurchasesListener")[3])
				.getJSONObject(0).getString("transactionId"));
		// Once the purchase has been reported, a second pending query must give an empty array,
		// while queryPurchases below must still list it.
		service.queryPendingPurchases();
		assertEquals("[]", recorded.next("OnPendingPurchasesListener")[3]);
		service.queryPurchases();
		assertEquals(transactionId, new JSONArray((String) recorded.next("OnPurchasesListener")[3])
				.getJSONObject(0).getString("transactionId"));
	}

	@Test
	public void consumeCompleteAndAcknowledgeFulfilEachPurchaseOnce() throws Exception {
		queryInventory("coins_100", "remove_ads", "vip_monthly");
		String consumed = buyPaid("coins_100");
		String completed = buyPaid("remove_ads");
		String acknowledged = buyPaid("vip_monthly");

		service.consumePurchase(consumed);
		Object[] call = recorded.next("OnProductConsumedListener");
		// OnProductConsumedListener has an extra transactionId argument, so the call holds code,
		// status and id, with the details at index 4.
		assertEquals(Arrays.asList(0, "SUCCESSFUL", consumed), Arrays.asList(call).subList(1, 4));
		assertEquals(consumed, new JSONObject((String) call[4]).getString("transactionId"));
		// Consuming the same id a second time must fail.
		service.consumePurchase(consumed);
		assertEquals("FAILED", recorded.next("OnProductConsumedListener")[2]);

		service.completePurchase(completed, false);
		assertEquals(completed, new JSONObject((String) recorded.next("OnPurchaseCompletedListener")[3]).getString("transactionId"));
		service.acknowledgePurchase(acknowledged);
		assertEquals(acknowledged, new JSONObject((String) recorded.next("OnTransactionFinishedListener")[3]).getString("transactionId"));

		// The consumed purchase is no longer reported by the store.
		service.queryPurchases();
		assertFalse(((String) recorded.next("OnPurchasesListener")[3]).contains(consumed));
	}
}
