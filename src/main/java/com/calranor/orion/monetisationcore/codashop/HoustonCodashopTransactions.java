/*
 * Requests the transaction list for one user and the current game, and reports it through the
 * transactions-received listener. The game id is read once, when the object is constructed, and
 * checked together with the user id before HoustonStore sends the request.
 */
package com.calranor.orion.monetisationcore.codashop;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.houston.HoustonStore;

import org.json.JSONObject;

public class HoustonCodashopTransactions extends HoustonStore
{
    private static String action = "transactions";

    private final String userId;
    private final int gameId;
    private final MonetisationEvents monetisationEvents;

    public HoustonCodashopTransactions(String gameKey, String userId, MonetisationEvents monetisationEvents)
    {
        super(STORE_CODASHOP, action, gameKey);
        this.userId = userId;
        // Read at construction, so a game id set in Utils afterwards is not seen by this request.
        this.gameId = Utils.getHoustonGameId();
        this.monetisationEvents = monetisationEvents;
    }

    @Override
    protected String buildRequestJson() throws Exception
    {
        JSONObject requestJson = new JSONObject();
        // Sent under "product" as a decimal string; for example, game id 42 becomes "42".
        requestJson.put("product", Integer.toString(gameId));
        requestJson.put("userId", userId);
        requestJson.put("timestamp", System.currentTimeMillis());
        Utils.Log("[HoustonCodashopTransactions] requestJson: " + requestJson);
        return requestJson.toString();
    }

    @Override
    protected void callbackEvent(int responseCode, String responseCodeStr, String responseCodeJson)
    {
        monetisationEvents.OnCodashopTransactionsReceivedListener(responseCode, responseCodeStr, responseCodeJson);
    }

    @Override
    protected boolean hasValidData()
    {
        if(userId == null || userId.trim().isEmpty())
        {
            Utils.LogError("[HoustonCodashopTransactions] Invalid or missing 'userId'.");
            return false;
        }

        // Zero or negative ids are rejected, which makes run report -999 through callbackEvent
        // without sending anything.
        if(gameId <= 0)
        {
            Utils.LogError("[HoustonCodashopTransactions] Invalid or missing 'gameId'.");
            return false;
        }

        return true;
    }
}
