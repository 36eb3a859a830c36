/*
 * Defines the contract each store back end implements for the monetisation layer: setup, store
 * queries and purchases, purchase fulfilment, server validation, dynamic store and subscriptions,
 * and the Codashop, Xsolla and Appcharge server flows. Methods return nothing except the status
 * checks; results reach the caller through events.
 */
package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;

import java.util.List;

public interface IBillingService {

	//SETUP METHODS
	void initialise(Activity activity, int houstonGameId, String languageCode, boolean isSandboxMode);

	/**
	 * Releases store resources and cached state.
	 */
	void finalise();

	/**
	 * True once the store has answered the setup request.
	 */
	boolean isInitialised();

	boolean isSubscriptionSupported();

	boolean isStoreAvailable();

	//STORE METHODS
	void queryInventory(List<String> skuList);

	void queryPurchases();

	/**
	 * Pending and full queries can report through different listeners.
	 */
	void queryPendingPurchases();

	void purchaseProduct(String sku);

	void purchaseProductWithOffer(String sku, String offerToken);

	void updateSubscription(String oldSubscriptionId, String newSubscriptionId, String prorationModeString, int subscriptionReplacementBehaviourInt);

	void showSubscriptionInAppMessage();

	/**
	 * Each of these fulfilment calls takes an id reported by an earlier purchase query.
	 */
	void consumePurchase(String transactionId);

	void completePurchase(String transactionId, boolean consumable);

	void acknowledgePurchase(String transactionId);

	void checkProductOwnership(String sku);

	void validatePurchase(String productDetails, String receipt, String userId, String extraInfo);
	/**
	 * Takes the same inputs as validatePurchase plus culture and currency region.
	 */
	void validatePurchaseV2(String productDetails, String receipt, String userId, String extraInfo, String cultureInfo, String currencyRegion);

	//DYNAMIC STORE
	void setApplicationUsername(String applicationUsername);

	void getProductsDynamicStore();

	void getFeedDynamicStore();

	/**
	 * Needs the application username set beforehand.
	 */
	void getActiveSubscriptions();

	//CODASHOP
    void codashopSimulatePurchase(String userId, String productId, String packageName, String consumableName, String option);

    /**
     * Pending-transaction and consume calls exist for Codashop, Xsolla and Appcharge.
     */
    void codashopGetPendingTransactions(String userId, String receipt);

    void codashopConsumeTransaction(String userId, String receipt, String orderId);

	//XSOLLA
	void xsollaGetPendingTransactions(String userId, String receipt);

	void xsollaConsumeTransaction(String userId, String receipt, String orderId);

	//APPCHARGE
	void appchargeGetPendingTransactions(String userId, String receipt);

	void appchargeConsumeTransaction(String userId, String receipt, String orderId);
}
