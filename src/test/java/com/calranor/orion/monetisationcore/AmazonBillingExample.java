/*
 * Runs one Amazon billing session end to end, as a game would. It starts the Houston server and
 * initialises AmazonBillingService for game 42 in English without sandbox. It then calls each
 * store, Houston, Codashop, Xsolla and Appcharge method once. Callbacks collect in RecordedEvents,
 * and printUntil drains and prints them, so output appears only at the two waits. Nothing is
 * asserted: the test passes unless a call throws or a wait never ends.
 */
package com.calranor.orion.monetisationcore;

import android.app.Activity;

import com.calranor.orion.monetisationcore.billing.AmazonBillingService;
import com.calranor.orion.monetisationcore.billing.IBillingService;

import java.util.Arrays;

import houston.HoustonServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part: mvn -B test -Dtest=AmazonBillingExample. Robolectric is the host app, the
 * Appstore and Houston are the stand-ins in stubs/, and every callback is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonBillingExample {
	private static final String GAME_KEY = "k3Y-for-GAME-42-houston-standin!";
	private final RecordedEvents recorded = new RecordedEvents();

	/**
	 * Takes recorded callbacks in arrival order and prints each one until one has the given method
	 * name. take blocks with no timeout, so a callback that never arrives hangs the test.
	 */
	private Object[] printUntil(String name) throws InterruptedException {
		Object[] call;
		do {
			call = recorded.calls.take();
			System.out.println(Arrays.toString(call));
		} while (!call[0].equals(name));
		return call;
	}

	@Test
	public void run() throws Exception {
		HoustonServer.start();
		IBillingService billing = new AmazonBillingService(recorded.events);
		billing.initialise(Robolectric.buildActivity(Activity.class).get(), 42, "en", false);

		billing.queryInventory(Arrays.asList("coins_100", "remove_ads", "vip_monthly"));
		// Unpaid: the Appstore stand-in answers FAILED.
		billing.purchaseProduct("coins_100");
		billing.queryPurchases();
		billing.queryPendingPurchases();
		billing.consumePurchase("no-such-purchase");

		billing.validatePurchase("coins_100", "example-receipt", "sandbox-user", "");
		billing.getProductsDynamicStore();
		billing.getFeedDynamicStore();
		billing.setApplicationUsername("player-1");
		billing.getActiveSubscriptions();
		billing.codashopSimulatePurchase(GAME_KEY, "player-1", "coins_100", "0.99", "USD");
		// The simulated order's id comes from the JSON details at index 3 of the call. The test
		// must wait for it here before it can consume that order below.
		String orderId = new JSONObject((String) printUntil("OnCodashopPurchaseSimulatedListener")[3]).getString("id");
		billing.codashopGetPendingTransactions(GAME_KEY, "player-1");
		billing.codashopConsumeTransaction(GAME_KEY, "player-1", orderId);
		billing.xsollaGetPendingTransactions(GAME_KEY, "player-1");
		billing.xsollaConsumeTransaction(GAME_KEY, "player-1", "xs-1");
		billing.appchargeGetPendingTransactions(GAME_KEY, "player-1");
		billing.appchargeConsumeTransaction(GAME_KEY, "player-1", "ac-1");
		printUntil("OnAppchargeTransactionConsumedListener");

		billing.finalise();
	}
}
