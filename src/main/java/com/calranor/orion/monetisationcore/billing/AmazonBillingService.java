/*
 * Implements the billing interface on the Amazon Appstore purchasing SDK and also queues Houston
 * server requests on one background thread. SDK work is asynchronous: initialise registers a
 * listener and asks for user data, and every later SDK request answers through that listener. The
 * listener fills the product and receipt tables and reports JSON to MonetisationEvents. Products
 * are fetched in batches of at most 100 SKUs, chained through the product-data callback until the
 * queue is empty. Only receipts stored by a purchase or purchase-updates response can be consumed,
 * completed or acknowledged, and each of those calls removes its receipt.
 */
package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.appcharge.HoustonAppchargeConsume;
import com.calranor.orion.monetisationcore.appcharge.HoustonAppchargeTransactions;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopConsume;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopSimulatePurchase;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopTransactions;
import com.calranor.orion.monetisationcore.houston.HoustonDynamicStore;
import com.calranor.orion.monetisationcore.houston.HoustonSubscription;
import com.calranor.orion.monetisationcore.houston.HoustonValidation;
import com.calranor.orion.monetisationcore.product.AmazonProduct;
import com.calranor.orion.monetisationcore.transaction.AmazonTransaction;
import com.calranor.orion.monetisationcore.xsolla.HoustonXsollaConsume;
import com.calranor.orion.monetisationcore.xsolla.HoustonXsollaTransactions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class AmazonBillingService implements IBillingService {
	private Activity mainActivity;
	private MonetisationEvents monetisationEvents;

	/**
	 * Keyed by SKU. Filled by product-data responses and emptied by queryInventory;
	 * purchaseProduct and validatePurchase look products up here.
	 */
	private final Hashtable<String, AmazonProduct> availableProducts = new Hashtable<>();
	/**
	 * Keyed by receipt id. An entry is added by purchase and purchase-updates responses and
	 * removed once it is fulfilled.
	 */
	private final Hashtable<String, Receipt> availablePurchases = new Hashtable<>();

	/**
	 * SKUs not yet sent to the SDK; each batch polls from the front.
	 */
	private final ArrayDeque<String> skuProcessQueue = new ArrayDeque<>();
	/**
	 * E.g. 250 SKUs give batches of 100, 100 and 50, which means three getProductData calls before
	 * the inventory listener fires.
	 */
	private final int SKU_PROCESS_BATCH_SIZE = 100;

	/**
	 * Set by queryPurchases or queryPendingPurchases and switched on in onPurchaseUpdatesResponse,
	 * so one of them has to run before a purchase-updates response arrives.
	 */
	private QueryPurchaseType queryPurchaseType;
	/**
	 * Only replaced on a successful user-data response; it is the user data attached to
	 * transactions built by consume, complete and acknowledge.
	 */
	private UserData userData;
	private String languageCode;

	/**
	 * One worker thread, so Houston requests run one at a time in the order they were submitted.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private String applicationUsername;
	/**
	 * Becomes true when the user-data response arrives, whatever its status, so it means the SDK
	 * answered, not that it succeeded.
	 */
	private boolean initialised;

	public AmazonBillingService(MonetisationEvents monetisationEvents) {
		this.monetisationEvents = monetisationEvents;
	}

	/**
	 * Builds a new listener on each call; initialise registers the one it gets.
	 */
	private PurchasingListener getPurchaseListener() {
		return new PurchasingListener() {
			@Override
			public void onUserDataResponse(UserDataResponse response) {
				Utils.Log("[onUserDataResponse] requestStatus: " + response.getRequestStatus());
				final UserDataResponse.RequestStatus status = response.getRequestStatus();
				// FAILED and NOT_SUPPORTED keep the previous userData.
				switch (status) {

					case SUCCESSFUL:
						userData = response.getUserData();
						break;
					case FAILED:
					case NOT_SUPPORTED:
						break;
				}

				initialised = true;

				monetisationEvents.OnInitialisedListener(status.ordinal(), status.name(), "");
			}

			@Override
			public void onProductDataResponse(ProductDataResponse response) {
				Utils.Log("[onProductDataResponse] requestStatus: " + response.getRequestStatus());

				String productDetails = "";
				final ProductDataResponse.RequestStatus status = response.getRequestStatus();
				switch (status) {

					case SUCCESSFUL:
						// Handle a successful response from a product data request.
						for (final Map.Entry<String, Product> product : response.getProductData().entrySet()) {
							Utils.Log("[Product] JSON: " + product.getKey() );
							// An SKU already present keeps its first product object.
							if(!availableProducts.containsKey(product.getKey())) {
								availableProducts.put(product.getKey(),new AmazonProduct(product.getValue()));
							}
						}

						// With SKUs still queued, the next batch is requested and the method
						// returns without notifying. The inventory listener therefore fires once,
						// after the last batch. A FAILED batch skips this branch, so the listener
						// fires with empty details and the SKUs still queued are not requested.
						if(!skuProcessQueue.isEmpty()) {
							requestNextSkuBatch();
							return;
						}
						else {
							// Serialises every product gathered across all batches, not just this
							// response's products.
							productDetails = ConvertProductsToJsonString(getAvailableProducts());
						}
						break;

					case FAILED:
					case NOT_SUPPORTED:
						break;
				}

				monetisationEvents.OnInventoryReceivedListener(status.ordinal(), status.name(), productDetails);
			}

			@Override
			public void onPurchaseResponse(PurchaseResponse response) {
				Utils.Log("[onPurchaseResponse] requestStatus: " + response.getRequestStatus());
				String productDetails = "";
				final PurchaseResponse.RequestStatus status = response.getRequestStatus();
				switch (status) {

					case SUCCESSFUL:
						// Stored under its receipt id so that a later consume, complete or
						// acknowledge call can find it.
						availablePurchases.put(response.getReceipt().getReceiptId(), response.getReceipt());

						final ArrayList<AmazonTransaction> purchaseList = new ArrayList<>();
						// Uses the user data carried by this response rather than the cached
						// userData field.
						purchaseList.add(new AmazonTransaction(response.getReceipt(), response.getUserData()));

						productDetails = ConvertTransactionsToJsonString(purchaseList);
						break;

					case INVALID_SKU:
					case FAILED:
					case NOT_SUPPORTED:
						break;
				}

				monetisationEvents.OnProductPurchasedListener(status.ordinal(), status.name(), productDetails);
			}

			@Override
			public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
				Utils.Log("[onPurchaseUpdatesResponse] requestStatus: " + response.getRequestStatus());
				String productDetails = "";
				final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
				switch (status) {

					case SUCCESSFUL:
						// Handle a successful response from a purchase updates request.
						final ArrayList<AmazonTransaction> purchaseList = new ArrayList<>();
						for (final Receipt receipt : response.getReceipts()) {
							// A receipt already stored is kept; every receipt in the response
							// still goes into the reported list.
							if(!availablePurchases.containsKey(receipt.getReceiptId())) {
								availablePurchases.put(receipt.getReceiptId(), receipt);
							}

							purchaseList.add(new AmazonTransaction(receipt, response.getUserData()));
						}

						productDetails = ConvertTransactionsToJsonString(purchaseList);
						break;

					case FAILED:
					case NOT_SUPPORTED:
						break;
				}

				// The same SDK response is routed to a different listener depending on which query
				// started it.
				switch (queryPurchaseType) {
					case All:
						monetisationEvents.OnPurchasesListener(status.ordinal(), status.name(), productDetails);
						break;

					case Pending:
						monetisationEvents.OnPendingPurchasesListener(status.ordinal(), status.name(), productDetails);
						break;
				}
			}
		};
	}

	// IBillingService implementation
	@Override
	public void initialise(Activity activity, int houstonGameId, String languageCode, boolean isSandboxMode) {
		// Stores the activity and the Houston settings, then registers the listener, and only then
		// requests user data; the listener needs to be in place before any response can be
		// delivered.
		Utils.Log("[initialise] Appstore SDK mode: " + LicensingService.getAppstoreSDKMode() );

		mainActivity = activity;
		Utils.setHoustonGameId(houstonGameId);
		// Sandbox mode is stored as 1, live mode as 0.
		Utils.setHoustonEnv(isSandboxMode ? 1 : 0);
		this.languageCode = languageCode;

		PurchasingService.registerListener(mainActivity.getApplicationContext(), getPurchaseListener());

        // Reset before the request, so isInitialised stays false until onUserDataResponse runs.
        initialised = false;
		PurchasingService.getUserData();
	}

	@Override
	public void finalise() {
		Utils.Log("[finalise] Ending the connection with the billing client API");
		// Drops the references and empties the product, receipt and SKU queue caches.
		this.monetisationEvents = null;
		this.mainActivity = null;
		this.userData = null;
		this.availableProducts.clear();
		this.availablePurchases.clear();
		this.skuProcessQueue.clear();
        this.initialised = false;
	}

	@Override
	public void queryInventory(List<String> skus) {
		// Both the table and the queue are cleared first, so a new query replaces earlier results
		// instead of merging with them.
		availableProducts.clear();
		skuProcessQueue.clear();
		skuProcessQueue.addAll(skus);

		requestNextSkuBatch();
	}

	private void requestNextSkuBatch() {
		final HashSet<String> productSkus = new HashSet<String>();

		int count = 0;
		// Polls up to 100 SKUs. The HashSet collapses duplicates, so a repeated SKU uses a slot in
		// the batch but is requested once.
		while (count < SKU_PROCESS_BATCH_SIZE && !skuProcessQueue.isEmpty()) {
			productSkus.add(skuProcessQueue.poll());
			++count;
		}

		PurchasingService.getProductData(productSkus);
	}

	@Override
	public void queryPurchases() {
		queryPurchaseType = QueryPurchaseType.All;
		// True asks the SDK for the full purchase history, not just changes since the last
		// request.
		PurchasingService.getPurchaseUpdates(true);
	}


	@Override
	public void queryPendingPurchases() {
		queryPurchaseType = QueryPurchaseType.Pending;
		// False asks only for updates since the previous purchase-updates request.
		PurchasingService.getPurchaseUpdates(false);
	}

	@Override
	public boolean isSubscriptionSupported() {
		// Fixed answers for this store; nothing is checked at run time.
		return true;
	}

	@Override
	public boolean isStoreAvailable() {
		return true;
	}

	/**
	 * This skuId/productID method trigger the payment flow.
	 * @param sku
	 */
	@Override
	public void purchaseProduct(String sku) {
		// Only SKUs loaded by queryInventory can be bought. An unknown SKU is reported at once
		// using the local enum, where FAILED has ordinal 1.
		if(availableProducts.containsKey(sku)){
			PurchasingService.purchase(sku);
		}
		else {
			Utils.LogWarning("Product not found for productId/Sku: "+sku+". Make sure you call QueryInventory() first.");
			monetisationEvents.OnProductPurchasedListener(AmazonRequestStatus.FAILED.ordinal(),
					AmazonRequestStatus.FAILED.name(), "");
		}
	}

    @Override
    public void purchaseProductWithOffer(String productId, String offerToken) {
        // Not supported by this store
    }

    @Override
    public void updateSubscription(String oldSubscriptionId, String newSubscriptionId, String prorationMode, int obfuscatedAccountId) {
        // Not supported by this store
    }

    @Override
    public void showSubscriptionInAppMessage() {
        // Not supported by this store
    }

    /**
	 * This transactionId is getting from purchase or purchase updated list. And we need to check if this correspond to one of the list
	 * we stored.
	 * Then: We need to trigger a fulfillment.
	 * After: We trigger the target listener's callback. In this case OnProductConsumedListener is used, but it could be
	 * otherwise.
	 * @param transactionId
	 */
	@Override
	public void consumePurchase(String transactionId) {
		// The id must match a receipt id stored from a purchase or purchase-updates response.
		if(availablePurchases.containsKey(transactionId))
		{
			final Receipt targetPurchase = availablePurchases.get(transactionId);
			final AmazonTransaction transaction = new AmazonTransaction(targetPurchase, userData);

			// Removed before fulfilment, so a second call with the same id takes the failure path.
			availablePurchases.remove(transactionId);

			// Reports the receipt as fulfilled to the Amazon SDK; no SDK result is awaited before
			// the listener is notified.
			PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED);

			// Success passes both the id and the transaction JSON; failure passes empty strings
			// for both.
			monetisationEvents.OnProductConsumedListener(AmazonRequestStatus.SUCCESSFUL.ordinal(),
					AmazonRequestStatus.SUCCESSFUL.name(), transactionId, transaction.toJson().toString());
		}
		else
		{
			Utils.LogWarning("Purchase not found to be consumed for transactionId: "+transactionId);
			monetisationEvents.OnProductConsumedListener(AmazonRequestStatus.FAILED.ordinal(),
					AmazonRequestStatus.FAILED.name(), "", "" );
		}
	}

	/**
	 * This transactionId is getting from purchase or purchase updated list. And we need to check if this correspond to one of the list
	 * we stored.
	 * Then: We need to trigger a fulfillment.
	 * After: We trigger the target listener's callback. In this case OnPurchaseCompletedListener is used, but it could be
	 * otherwise.
	 * @param transactionId
	 */
	@Override
	public void completePurchase(String transactionId, boolean consumable) {
		if(availablePurchases.containsKey(transactionId))
		{
			final Receipt targetPurchase = availablePurchases.get(transactionId);
			final AmazonTransaction transaction = new AmazonTransaction(targetPurchase, userData);

			// Same order as consumePurchase: remove, fulfil, then notify, so the receipt cannot be
			// completed twice.
			availablePurchases.remove(transactionId);

			PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED);

			monetisationEvents.OnPurchaseCompletedListener(AmazonRequestStatus.SUCCESSFUL.ordinal(),
					AmazonRequestStatus.SUCCESSFUL.name(), transaction.toJson().toString());
		}
		else
		{
			Utils.LogWarning("Purchase not found to be completed for transactionId: "+transactionId);
			monetisationEvents.OnPurchaseCompletedListener(AmazonRequestStatus.FAILED.ordinal(),
					AmazonRequestStatus.FAILED.name(), "" );
		}
	}

	/**
	 * This transactionId is getting from purchase or purchase updated list. And we need to check if this correspond to one of the list
	 * we stored.
	 * Then: We need to trigger a fulfillment.
	 * After: We trigger the target listener callback. In this case OnTransactionFinishedListener is used, but it could be
	 * otherwise.
	 * @param transactionId
	 */
	@Override
	public void acknowledgePurchase(String transactionId) {
		if(availablePurchases.containsKey(transactionId))
		{
			final Receipt targetPurchase = availablePurchases.get(transactionId);
			final AmazonTransaction transaction = new AmazonTransaction(targetPurchase, userData);

			// Same remove-fulfil-notify sequence as consumePurchase; only the listener differs.
			availablePurchases.remove(transactionId);

			PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED);

			monetisationEvents.OnTransactionFinishedListener(AmazonRequestStatus.SUCCESSFUL.ordinal(),
					AmazonRequestStatus.SUCCESSFUL.name(), transaction.toJson().toString());
		}
		else
		{
			Utils.LogWarning("Purchase not found to be acknowledge for transactionId: "+transactionId);
			monetisationEvents.OnTransactionFinishedListener(AmazonRequestStatus.FAILED.ordinal(),
					AmazonRequestStatus.FAILED.name(), "" );
		}
	}

	@Override
	public void validatePurchase(String productDetails, String receipt, String userId, String extraInfo) {

		// productDetails is used as the SKU key; an SKU that is not loaded sends an empty price.
		AmazonProduct nativeGameProductDetails = getProductBySku(productDetails);
		String price = nativeGameProductDetails != null ? nativeGameProductDetails.price : "";

		HoustonValidation validator = new HoustonValidation(receipt, userId, price,
				applicationUsername, extraInfo, monetisationEvents, "amazon");
		// Runs on the shared worker thread; the result comes through monetisationEvents, not as a
		// return value.
		executor.execute(validator);
	}

    @Override
    public void checkProductOwnership(String sku) {
        // Not supported by this store
    }

    @Override
	public void validatePurchaseV2(String productDetails, String receipt, String userId, String extraInfo,
								   String cultureInfo, String currencyRegion) {
		// Not supported by this store
	}

	@Override
	public void setApplicationUsername(String applicationUsername) {
		// Read later by validatePurchase and getActiveSubscriptions, so it should be set before
		// either is called.
		this.applicationUsername = applicationUsername;
		Utils.Log("setApplicationUsername = " + this.applicationUsername);
	}

	@Override
	public void getProductsDynamicStore() {
		// Packs and Feed share everything except the request type.
		HoustonDynamicStore dynamicStore = new HoustonDynamicStore(Utils.getHoustonGameId(), "Amazon",
				languageCode, monetisationEvents, HoustonDynamicStore.RequestType.Packs);
		executor.execute(dynamicStore);
	}

	@Override
	public void getFeedDynamicStore() {
		HoustonDynamicStore dynamicStore = new HoustonDynamicStore(Utils.getHoustonGameId(), "Amazon",
				languageCode, monetisationEvents, HoustonDynamicStore.RequestType.Feed);
		executor.execute(dynamicStore);
	}

	@Override
	public void getActiveSubscriptions() {
		// Sends whatever applicationUsername holds at this moment, which may still be null.
		HoustonSubscription subscription = new HoustonSubscription(applicationUsername,
				Utils.getHoustonGameId(), "amazon", monetisationEvents);
		executor.execute(subscription);
	}

	@Override
	public boolean isInitialised() {
		return initialised;
	}

	@Override
	public void codashopGetPendingTransactions(String userId, String receipt) {
		final HoustonCodashopTransactions houstonCodashopTransactions = new HoustonCodashopTransactions(userId, receipt, monetisationEvents);
		// Queued behind any earlier Houston request on the same thread.
		executor.execute(houstonCodashopTransactions);
	}

	@Override
	public void codashopConsumeTransaction(String userId, String receipt, String orderId) {
		final HoustonCodashopConsume houstonCodashopConsume = new HoustonCodashopConsume(userId, receipt, orderId, monetisationEvents);
		executor.execute(houstonCodashopConsume);
	}

	@Override
	public void codashopSimulatePurchase(String userId, String receipt, String bundleId, String publicKey, String udid) {
		final HoustonCodashopSimulatePurchase houstonCodashopSimulatePurchase =
				new HoustonCodashopSimulatePurchase(userId, receipt, bundleId, publicKey, udid, monetisationEvents);
		executor.execute(houstonCodashopSimulatePurchase);
	}

	@Override
	public void xsollaGetPendingTransactions(String userId, String receipt) {
		final HoustonXsollaTransactions houstonXsollaTransactions = new HoustonXsollaTransactions(userId, receipt, monetisationEvents);
		executor.execute(houstonXsollaTransactions);
	}

	@Override
	public void xsollaConsumeTransaction(String userId, String receipt, String orderId) {
		final HoustonXsollaConsume houstonXsollaConsume = new HoustonXsollaConsume(userId, receipt, orderId, monetisationEvents);
		executor.execute(houstonXsollaConsume);
	}

	@Override
	public void appchargeGetPendingTransactions(String userId, String receipt) {
		// Arguments are passed to the constructor in the order shown, and the request runs on the
		// shared executor.
		final HoustonAppchargeTransactions houstonAppchargeTransactions = new HoustonAppchargeTransactions(userId, receipt, monetisationEvents);
		executor.execute(houstonAppchargeTransactions);
	}

	@Override
	public void appchargeConsumeTransaction(String userId, String receipt, String orderId) {
		final HoustonAppchargeConsume houstonAppchargeConsume = new HoustonAppchargeConsume(userId, receipt, orderId, monetisationEvents);
		executor.execute(houstonAppchargeConsume);
	}

	// Helpers
	private enum AmazonRequestStatus {
		/**
		 * Local statuses for results decided without the SDK; ordinals are 0, 1 and 2 in this
		 * order.
		 */
		SUCCESSFUL, FAILED, NOT_SUPPORTED
	}

	/**
	 * Tells onPurchaseUpdatesResponse which listener the current query expects.
	 */
	private enum QueryPurchaseType {
		All, Pending
	}

	private AmazonProduct getProductBySku(String sku) {
		// Returns null for an unknown SKU, which validatePurchase turns into an empty price.
		if(availableProducts.containsKey(sku)){
			return availableProducts.get(sku);
		}
		return null;
	}

	private ArrayList<AmazonProduct> getAvailableProducts() {
		// Copies the values so that serialising does not iterate the live table; Hashtable gives
		// no fixed order.
		return new ArrayList<>(availableProducts.values());
	}

	private String ConvertProductsToJsonString(ArrayList<AmazonProduct> products) {
		// An empty list yields "[]", not an empty string.
		JSONArray jsonArray = new JSONArray();

		for(AmazonProduct product : products) {
			jsonArray.put(product.toJson());
		}

		return jsonArray.toString();
	}

	private String ConvertTransactionsToJsonString(ArrayList<AmazonTransaction> transactions) {
		// Each transaction's toJson() becomes one element of the array, in list order.
		JSONArray jsonArray = new JSONArray();

		for(AmazonTransaction transaction : transactions) {
			jsonArray.put(transaction.toJson());
		}

		return jsonArray.toString();
	}
}
