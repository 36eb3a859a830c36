package com.calranor.orion.monetisationcore.transaction;

import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Amazon Appstore receipt with the user it belongs to, for toJson. userData can be null.
 */
public class AmazonTransaction {

  public final Receipt receipt;
  public final UserData userData;

  public AmazonTransaction(Receipt receipt, UserData userData) {
    this.receipt = receipt;
    this.userData = userData;
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      // The game hands this id back as transactionId to consume, complete or acknowledge.
      json.put("transactionId", receipt.getReceiptId());
      json.put("sku", receipt.getSku());
      json.put("type", receipt.getProductType().name());
      json.put("purchaseDate", receipt.getPurchaseDate().getTime());
      json.put("isCanceled", receipt.isCanceled());
      json.put("userId", (userData == null) ? "" : userData.getUserId());
      json.put("marketplace", (userData == null) ? "" : userData.getMarketplace());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }
}
