/*
 * Builds a consume request for one order and user, hands it to HoustonStore to send, and reports
 * the result through the consume listener on MonetisationEvents. HoustonStore.run calls
 * hasValidData first, then buildRequestJson, then callbackEvent with the outcome.
 */
package com.calranor.orion.monetisationcore.codashop;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.houston.HoustonStore;

import org.json.JSONObject;

public class HoustonCodashopConsume extends HoustonStore
{
    /**
     * Passed to the base constructor as the action, which fills the action slot of the request
     * URL.
     */
    private static String action = "consume";

    private final String userId;
    private final String orderId;
    private final MonetisationEvents monetisationEvents;

    public HoustonCodashopConsume(String gameKey, String userId, String orderId, MonetisationEvents monetisationEvents)
    {
        super(STORE_CODASHOP, action, gameKey);
        this.userId = userId;
        this.orderId = orderId;
        this.monetisationEvents = monetisationEvents;
    }

    @Override
    protected String buildRequestJson() throws Exception
    {
        JSONObject requestJson = new JSONObject();
        requestJson.put("orderId", orderId);
        requestJson.put("userId", userId);
        // Milliseconds since the epoch, taken when run builds the body, not when the object is
        // constructed.
        requestJson.put("timestamp", System.currentTimeMillis());
        Utils.Log("[HoustonCodashopConsume] requestJson: " + requestJson);
        return requestJson.toString();
    }

    @Override
    protected void callbackEvent(int responseCode, String responseCodeStr, String responseCodeJson)
    {
        // Receives 0 on success, -999 when hasValidData fails, -998 on an exception, or the HTTP
        // or server error code otherwise.
        monetisationEvents.OnCodashopTransactionConsumedListener(responseCode, responseCodeStr, responseCodeJson);
    }

    @Override
    protected boolean hasValidData()
    {
        // Whitespace-only values count as missing; when this returns false, run reports -999 and
        // sends nothing.
        if(userId == null || userId.trim().isEmpty())
        {
            Utils.LogError("[HoustonCodashopConsume] Invalid or missing 'userId'.");
            return false;
        }

        if(orderId == null || orderId.trim().isEmpty())
        {
            Utils.LogError("[HoustonCodashopConsume] Invalid or missing 'orderId'.");
            return false;
        }

        return true;
    }

}
