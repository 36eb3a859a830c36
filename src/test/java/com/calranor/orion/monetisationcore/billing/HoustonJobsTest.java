/*
 * Tests the Houston-backed requests of AmazonBillingService against HoustonServer, which is
 * started before each test, with the service initialised for game 42 in French outside sandbox.
 * answer takes the next callback, fails unless its code is 0 and parses its details as JSON. The
 * tests cover receipt validation, the packs and feed store, active subscriptions, and the
 * Codashop, Xsolla and Appcharge pending and consume flows. They also cover a blank user id and
 * the sandbox host.
 */
package com.calranor.orion.monetisationcore.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calranor.orion.monetisationcore.RecordedEvents;

import java.util.Arrays;

import houston.HoustonServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HoustonJobsTest {
	/** Game 42's key in stubs/houston/games.json; the game hands it in as userId. */
	private static final String KEY = "k3Y-for-GAME-42-houston-standin!";

	private final RecordedEvents recorded = new RecordedEvents();
	private final AmazonBillingService service = new AmazonBillingService(recorded.events);

	@Before
	public void initialise() throws Exception {
		HoustonServer.start();
		initialise(false);
	}

	private void initialise(boolean sandbox) throws Exception {
		// The "fr" language is what the dynamic store test relies on for titles such as "Pack de
		// départ".
		service.initialise(Robolectric.buildActivity(Activity.class).get(), 42, "fr", sandbox);
		recorded.next("OnInitialisedListener");
	}

	private JSONObject answer(String name) throws Exception {
		Object[] call = recorded.next(name);
		// The failure message carries the status text and details, so a failed assertion shows the
		// server's answer.
		assertEquals(call[2] + " " + call[3], 0, call[1]);
		return new JSONObject((String) call[3]);
	}

	@Test
	public void validatePurchaseValidatesAReceiptOnce() throws Exception {
		service.queryInventory(Arrays.asList("coins_100"));
		// The inventory callback is taken here so that the validation callback is next in the
		// queue.
		recorded.next("OnInventoryReceivedListener");
		service.validatePurchase("coins_100", "receipt-1", "sandbox-user", "");
		assertEquals("$0.99", answer("OnPurchaseValidatedListener").getString("price"));

		// The error body's code and code_str reach the callback.
		service.validatePurchase("coins_100", "receipt-1", "sandbox-user", "");
		Object[] again = recorded.next("OnPurchaseValidatedListener");
		// The second validation must carry the error body's 409 and its text in place of the usual
		// code and status.
		assertEquals(Arrays.asList(409, "Receipt already validated"), Arrays.asList(again).subList(1, 3));
	}

	@Test
	public void dynamicStoreGivesPacksAndFeedForThePlatformAndLanguage() throws Exception {
		service.getProductsDynamicStore();
		// The details are a JSON object, with the list under the action's name.
		JSONArray packs = answer("OnProductsDynamicStoreReceivedListener").getJSONArray("packs");
		assertEquals(1, packs.length());
		assertEquals("Pack de départ", packs.getJSONObject(0).getString("title"));

		service.getFeedDynamicStore();
		JSONArray feed = answer("OnFeedDynamicStoreReceivedListener").getJSONArray("feed");
		assertEquals("Soldes d'hiver", feed.getJSONObject(0).getString("title"));
		assertEquals("VIP week", feed.getJSONObject(1).getString("title"));
	}

	@Test
	public void getActiveSubscriptionsAsksForTheApplicationUsername() throws Exception {
		service.setApplicationUsername("player-1");
		service.getActiveSubscriptions();
		JSONArray subscriptions = answer("OnActiveSubscriptionsReceivedListener").getJSONArray("subscriptions");
		assertEquals(1, subscriptions.length());
		assertEquals("vip_monthly", subscriptions.getJSONObject(0).getString("sku"));
	}

	@Test
	public void codashopSimulatedPurchaseIsPendingUntilConsumed() throws Exception {
		service.codashopSimulatePurchase(KEY, "player-1", "coins_100", "0.99", "USD");
		String orderId = answer("OnCodashopPurchaseSimulatedListener").getString("id");
		// lastHost is the host of the last request; outside sandbox, Codashop calls must go to a
		// host starting with "geo-iap.".
		assertTrue(HoustonServer.lastHost.startsWith("geo-iap."));

		service.codashopGetPendingTransactions(KEY, "player-1");
		assertEquals(orderId, answer("OnCodashopTransactionsReceivedListener").getJSONArray("transactions").getJSONObject(0).getString("id"));
		service.codashopConsumeTransaction(KEY, "player-1", orderId);
		answer("OnCodashopTransactionConsumedListener");
		service.codashopGetPendingTransactions(KEY, "player-1");
		// After the consume, the same pending query must return an empty list.
		assertEquals(0, answer("OnCodashopTransactionsReceivedListener").getJSONArray("transactions").length());
	}

	@Test
	public void xsollaPendingTransactionIsConsumed() throws Exception {
		service.xsollaGetPendingTransactions(KEY, "player-1");
		String id = answer("OnXsollaTransactionsReceivedListener").getJSONArray("transactions").getJSONObject(0).getString("id");
		service.xsollaConsumeTransaction(KEY, "player-1", id);
		assertEquals(id, answer("OnXsollaTransactionConsumedListener").getJSONObject("consumed").getString("id"));
	}

	@Test
	public void appchargePendingTransactionIsConsumedOnce() throws Exception {
		service.appchargeGetPendingTransactions(KEY, "player-1");
		String id = answer("OnAppchargeTransactionsReceivedListener").getJSONArray("transactions").getJSONObject(0).getString("id");
		service.appchargeConsumeTransaction(KEY, "player-1", id);
		answer("OnAppchargeTransactionConsumedListener");

		service.appchargeConsumeTransaction(KEY, "player-1", id);
		// A second consume of the same id must return code 404.
		assertEquals(404, recorded.next("OnAppchargeTransactionConsumedListener")[1]);
	}

	@Test
	public void blankUserIdIsRefusedWithoutARequest() throws Exception {
		// lastHost is cleared so that the null check below shows no request was sent.
		HoustonServer.lastHost = null;
		service.xsollaGetPendingTransactions(KEY, " ");
		// A user id of one space must be refused with code -999 before any request is made.
		assertEquals(-999, recorded.next("OnXsollaTransactionsReceivedListener")[1]);
		assertNull(HoustonServer.lastHost);
	}

	@Test
	public void sandboxInitialiseSendsCodashopToTheDevHost() throws Exception {
		// Initialising again with sandbox set to true must switch Codashop to a host starting with
		// "dev-iap.".
		initialise(true);
		service.codashopGetPendingTransactions(KEY, "player-1");
		answer("OnCodashopTransactionsReceivedListener");
		assertTrue(HoustonServer.lastHost.startsWith("dev-iap."));
	}
}
