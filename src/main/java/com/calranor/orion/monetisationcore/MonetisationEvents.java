package com.calranor.orion.monetisationcore;

/**
 * Callbacks the game implements and hands to the billing service. Each reports a status code, its
 * name or message, and the details as JSON (empty when there are none).
 */
public interface MonetisationEvents {

	//STORE
	void OnInitialisedListener(int code, String status, String details);

	void OnInventoryReceivedListener(int code, String status, String details);

	void OnProductPurchasedListener(int code, String status, String details);

	void OnPurchasesListener(int code, String status, String details);

	void OnPendingPurchasesListener(int code, String status, String details);

	void OnProductConsumedListener(int code, String status, String transactionId, String details);

	void OnPurchaseCompletedListener(int code, String status, String details);

	void OnTransactionFinishedListener(int code, String status, String details);

	//HOUSTON
	void OnPurchaseValidatedListener(int code, String status, String details);

	void OnProductsDynamicStoreReceivedListener(int code, String status, String details);

	void OnFeedDynamicStoreReceivedListener(int code, String status, String details);

	void OnActiveSubscriptionsReceivedListener(int code, String status, String details);

	//CODASHOP
	void OnCodashopPurchaseSimulatedListener(int code, String status, String details);

	void OnCodashopTransactionsReceivedListener(int code, String status, String details);

	void OnCodashopTransactionConsumedListener(int code, String status, String details);

	//XSOLLA
	void OnXsollaTransactionsReceivedListener(int code, String status, String details);

	void OnXsollaTransactionConsumedListener(int code, String status, String details);

	//APPCHARGE
	void OnAppchargeTransactionsReceivedListener(int code, String status, String details);

	void OnAppchargeTransactionConsumedListener(int code, String status, String details);
}
