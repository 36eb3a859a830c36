/*
 * Asks HoustonStore for the pending Xsolla transactions of one user in this game, using the same
 * three hooks: hasValidData checks the user id and game id, buildRequestJson writes the body and
 * callbackEvent passes the outcome to MonetisationEvents.OnXsollaTransactionsReceivedListener. The
 * game id is read from Utils once, when the object is built.
 */
package com.calranor.orion.monetisationcore.xsolla;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.houston.HoustonStore;

import org.json.JSONObject;

public class HoustonXsollaTransactions extends HoustonStore {

  private final String           userId;
  private final int              gameId;
  private final MonetisationEvents monetisationEvents;

  private static String action = "pending-transactions";

  public HoustonXsollaTransactions(String environmentToken, String userId, MonetisationEvents monetisationEvents) {
    super(STORE_XSOLLA, action, environmentToken);

    this.userId = userId;
    // Captured once here; hasValidData and buildRequestJson both use this copy.
    this.gameId = Utils.getHoustonGameId();
    this.monetisationEvents = monetisationEvents;
  }

  @Override
  protected String buildRequestJson() throws Exception
  {
    JSONObject requestJson = new JSONObject();

    // The game id is sent as a string under "product": 42 becomes "42".
    requestJson.put("product", Integer.toString(this.gameId) );
    requestJson.put("userId", this.userId);
    requestJson.put("timestamp", System.currentTimeMillis());

    Utils.Log("[HoustonXsollaTransactions] requestJson: " + requestJson);

    return requestJson.toString();
  }

  @Override
  protected void callbackEvent(int statusCode, String errorMessage, String responseOrException)
  {
    // Status code, error message and response are forwarded unchanged.
    this.monetisationEvents.OnXsollaTransactionsReceivedListener(statusCode, errorMessage, responseOrException);
  }

  @Override
  protected boolean hasValidData() {
    if (userId == null || userId.trim().isEmpty()) {
      Utils.LogError("[HoustonXsollaTransactions] Invalid or missing 'userId'.");
      return false;
    }
    // Zero and negative game ids both count as missing.
    if (gameId <= 0) {
      Utils.LogError("[HoustonXsollaTransactions] Invalid or missing 'gameId'.");
      return false;
    }
    return true;
  }
}
