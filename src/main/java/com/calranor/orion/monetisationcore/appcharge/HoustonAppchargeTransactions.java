/*
 * Builds the Appcharge "pending-transactions" request for one user. The request is tied to the
 * Houston game id that Utils holds when the object is constructed. The body sends that game id as
 * a string, the user id and the current time. The input check rejects a blank user id or a
 * non-positive game id, and results go unchanged to the Appcharge transactions listener.
 */
package com.calranor.orion.monetisationcore.appcharge;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.houston.HoustonStore;

import org.json.JSONObject;

public class HoustonAppchargeTransactions extends HoustonStore{
    private static String action = "pending-transactions";
    private final String userId;
    private final int gameId;

    private final MonetisationEvents monetisationEvents;

    public HoustonAppchargeTransactions(String token, String userId, MonetisationEvents monetisationEvents) {
        super(STORE_APPCHARGE, action, token);
        this.userId = userId;
        // Read once here, so Utils.setHoustonGameId (called by AmazonBillingService.initialise)
        // must run before this object is constructed; a later change to the game id does not reach
        // an instance that already exists.
        this.gameId = Utils.getHoustonGameId();
        this.monetisationEvents = monetisationEvents;
    }

    @Override
    protected String buildRequestJson() throws Exception {

        JSONObject requestJson = new JSONObject();
        // Sent as text under the key "product", e.g. game id 42 becomes "42".
        requestJson.put("product", Integer.toString(this.gameId));
        requestJson.put("userId", this.userId);
        requestJson.put("timestamp", System.currentTimeMillis());

        Utils.Log("[HoustonAppchargeTransactions] requestJson: " +  requestJson);

        return requestJson.toString();
    }

    @Override
    protected void callbackEvent(int responseCode, String responseStatus, String details) {
        this.monetisationEvents.OnAppchargeTransactionsReceivedListener(responseCode, responseStatus, details);
    }
    @Override
    protected boolean hasValidData() {
        // Blank or null user ids fail before the game id is looked at, so only one error is logged
        // per call.
        if (userId == null || userId.trim().isEmpty()) {
            Utils.LogError("[HoustonAppchargeTransactions] Invalid or missing 'userId'.");
            return false;
        }
        // Zero or any negative id fails, so a game id that was never set to a positive value stops
        // the request here.
        if (gameId <= 0) {
            Utils.LogError("[HoustonAppchargeTransactions] Invalid or missing 'gameId'.");
            return false;
        }

        return true;
    }
}
