/*
 * Sends a consume-transaction request for one Xsolla transaction through HoustonStore, using the
 * three hooks it overrides: hasValidData checks the inputs, buildRequestJson creates the body and
 * callbackEvent hands the result to MonetisationEvents.OnXsollaTransactionConsumedListener. The
 * transaction and user ids are fixed at construction.
 */
package com.calranor.orion.monetisationcore.xsolla;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.houston.HoustonStore;

import org.json.JSONObject;

public class HoustonXsollaConsume extends HoustonStore {

  private final String           transactionId;
  private final String           userId;
  private final MonetisationEvents monetisationEvents;

  /**
   * Action name passed to HoustonStore in the constructor together with STORE_XSOLLA.
   */
  private static String action = "consume-transaction";

  public HoustonXsollaConsume(String environmentToken, String userId, String transactionId, MonetisationEvents monetisationEvents) {
    super(STORE_XSOLLA, action, environmentToken);

    this.userId = userId;
    this.transactionId = transactionId;
    this.monetisationEvents = monetisationEvents;
  }

  @Override
  protected String buildRequestJson() throws Exception
  {
    JSONObject requestJson = new JSONObject();

    requestJson.put("transactionId", this.transactionId);
    requestJson.put("userId", this.userId);
    // Milliseconds since the epoch, taken when the body is built, so each build gets a fresh
    // value.
    requestJson.put("timestamp", System.currentTimeMillis());

    Utils.Log("[HoustonXsollaConsume] requestJson: " + requestJson);

    return requestJson.toString();
  }

  @Override
  protected void callbackEvent(int statusCode, String errorMessage, String responseOrException)
  {
    // Status code, error message and response are forwarded unchanged.
    this.monetisationEvents.OnXsollaTransactionConsumedListener(statusCode, errorMessage, responseOrException);
  }

  @Override
  protected boolean hasValidData() {
    // Null, empty and whitespace-only ids such as "  " are rejected; the transaction id is checked
    // first and only the first failure is logged.
    if (transactionId == null || transactionId.trim().isEmpty()) {
      Utils.LogError("[HoustonXsollaConsume] Invalid or missing 'transactionId'.");
      return false;
    }

    if (userId == null || userId.trim().isEmpty()) {
      Utils.LogError("[HoustonXsollaConsume] Invalid or missing 'userId'.");
      return false;
    }

    return true;
  }
}
