/*
 * Builds the Houston request that validates a store receipt under the fixed action "validation".
 * The store name and that action go to HoustonStore. buildRequestJson copies the receipt, user id,
 * price, application username and extra info into one JSON object, together with the current time
 * in milliseconds. callbackEvent forwards the response code, its text and its JSON to
 * OnPurchaseValidatedListener. hasValidData requires a non-blank receipt and then a non-blank user
 * id; price, username and extraInfo are not checked.
 */
package com.calranor.orion.monetisationcore.houston;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;

import org.json.JSONObject;

/**
 * Asks the Houston backend to validate one store receipt and forwards the outcome to
 * OnPurchaseValidatedListener.
 */
public class HoustonValidation extends HoustonStore
{
    private static String action = "validation";

    private final String receipt;
    private final String userId;
    private final String price;
    private final String applicationUsername;
    private final String extraInfo;
    private final MonetisationEvents monetisationEvents;

    public HoustonValidation(String receipt, String userId, String price, String applicationUsername, String extraInfo, MonetisationEvents monetisationEvents, String store)
    {
        super(store, action);
        this.receipt = receipt;
        this.userId = userId;
        this.price = price;
        this.applicationUsername = applicationUsername;
        this.extraInfo = extraInfo;
        this.monetisationEvents = monetisationEvents;
    }

    @Override
    protected String buildRequestJson() throws Exception
    {
        JSONObject requestJson = new JSONObject();
        requestJson.put("receipt", receipt);
        requestJson.put("userId", userId);
        // A null price, username or extraInfo is left out of the request, because JSONObject.put
        // with a null value removes the key instead of writing null.
        requestJson.put("price", price);
        requestJson.put("username", applicationUsername);
        requestJson.put("extraInfo", extraInfo);
        requestJson.put("timestamp", System.currentTimeMillis());
        Utils.Log("[HoustonValidation] requestJson: " + requestJson);
        return requestJson.toString();
    }

    @Override
    protected void callbackEvent(int responseCode, String responseCodeStr, String responseCodeJson)
    {
        monetisationEvents.OnPurchaseValidatedListener(responseCode, responseCodeStr, responseCodeJson);
    }

    @Override
    protected boolean hasValidData()
    {
        // The value is trimmed first, so a receipt of only spaces fails just as an empty or null
        // one does.
        if(receipt == null || receipt.trim().isEmpty())
        {
            Utils.LogError("[HoustonValidation] Invalid or missing 'receipt'.");
            return false;
        }

        if(userId == null || userId.trim().isEmpty())
        {
            Utils.LogError("[HoustonValidation] Invalid or missing 'userId'.");
            return false;
        }

        return true;
    }
}
