// Stand-in for the Amazon Appstore (a billing service, not rebuilt here): a Robolectric shadow of
// PurchasingService, listed under shadows= in robolectric.properties. It answers each call through
// the registered listener with the SDK's own model classes, from the catalogue in
// stubs/appstore/catalogue.json. Purchases stay unpaid (FAILED) unless a test approves payment.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Every response reaches the listener synchronously, before the call returns its RequestId. The
 * Appstore SDK instead delivers responses to the registered listener asynchronously, after the
 * request has returned.
 */
@Implements(PurchasingService.class)
public class ShadowPurchasingService {
  private static PurchasingListener listener;
  private static boolean paymentApproved;
  private static final Map<String, Receipt> receipts = new LinkedHashMap<>();
  private static final Set<String> reported = new HashSet<>();
  /** Sizes of the getProductData requests, in order. */
  public static final List<Integer> productDataRequests = new ArrayList<>();

  /** A test's own call: lets purchases from now on be paid. */
  public static void approvePayment(boolean approved) {
    paymentApproved = approved;
  }

  /** Forgets the listener, the approval and every receipt, as a new device would. */
  public static void reset() {
    listener = null;
    paymentApproved = false;
    receipts.clear();
    reported.clear();
    productDataRequests.clear();
  }

  @Implementation
  protected static void registerListener(Context context, PurchasingListener purchasingListener) {
    listener = purchasingListener;
  }

  @Implementation
  protected static RequestId getUserData() {
    RequestId requestId = new RequestId();
    listener.onUserDataResponse(new UserDataResponseBuilder().setRequestId(requestId)
        .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(user()).build());
    return requestId;
  }

  @Implementation
  protected static RequestId getProductData(Set<String> skus) {
    productDataRequests.add(skus.size());
    Map<String, JSONObject> catalogue = catalogue();
    Map<String, Product> products = new HashMap<>();
    Set<String> unavailable = new HashSet<>();
    for (String sku : skus) {
      JSONObject item = catalogue.get(sku);
      if (item == null) {
        unavailable.add(sku);
      } else {
        products.put(sku, new ProductBuilder().setSku(sku).setProductType(ProductType.valueOf(item.optString("type")))
            .setTitle(item.optString("title")).setDescription(item.optString("description"))
            .setPrice(item.optString("price")).setSmallIconUrl("").setSubscriptionPeriod(item.optString("subscriptionPeriod", null)).build());
      }
    }
    RequestId requestId = new RequestId();
    listener.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(requestId)
        .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
        .setProductData(products).setUnavailableSkus(unavailable).build());
    return requestId;
  }

  @Implementation
  protected static RequestId purchase(String sku) {
    JSONObject item = catalogue().get(sku);
    PurchaseResponseBuilder response = new PurchaseResponseBuilder().setRequestId(new RequestId()).setUserData(user());
    if (item == null) {
      response.setRequestStatus(PurchaseResponse.RequestStatus.INVALID_SKU);
    } else if (!paymentApproved) {
      response.setRequestStatus(PurchaseResponse.RequestStatus.FAILED);
    } else {
      Receipt receipt = new ReceiptBuilder().setReceiptId(UUID.randomUUID().toString()).setSku(sku)
          .setProductType(ProductType.valueOf(item.optString("type"))).setPurchaseDate(new Date()).build();
      receipts.put(receipt.getReceiptId(), receipt);
      response.setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setReceipt(receipt);
    }
    PurchaseResponse built = response.build();
    listener.onPurchaseResponse(built);
    return built.getRequestId();
  }

  @Implementation
  protected static RequestId getPurchaseUpdates(boolean reset) {
    List<Receipt> answer = new ArrayList<>();
    for (Receipt receipt : receipts.values()) {
      if (reset || !reported.contains(receipt.getReceiptId())) {
        answer.add(receipt);
      }
      reported.add(receipt.getReceiptId());
    }
    RequestId requestId = new RequestId();
    listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(requestId)
        .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
        .setUserData(user()).setReceipts(answer).setHasMore(false).build());
    return requestId;
  }

  @Implementation
  protected static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    Receipt receipt = receipts.get(receiptId);
    if (receipt != null && result == FulfillmentResult.FULFILLED && receipt.getProductType() == ProductType.CONSUMABLE) {
      receipts.remove(receiptId);
    }
  }

  private static JSONObject load() {
    try {
      return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/appstore/catalogue.json")), "UTF-8"));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static UserData user() {
    JSONObject user = load().optJSONObject("user");
    return new UserDataBuilder().setUserId(user.optString("userId")).setMarketplace(user.optString("marketplace")).build();
  }

  private static Map<String, JSONObject> catalogue() {
    JSONArray products = load().optJSONArray("products");
    Map<String, JSONObject> catalogue = new HashMap<>();
    for (int i = 0; i < products.length(); i++) {
      catalogue.put(products.optJSONObject(i).optString("sku"), products.optJSONObject(i));
    }
    return catalogue;
  }
}
