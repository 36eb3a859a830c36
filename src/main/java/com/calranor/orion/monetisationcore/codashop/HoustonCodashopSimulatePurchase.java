/*
 * Builds a simulated-purchase request carrying item, price, currency and user, which HoustonStore
 * encrypts with the game key and posts, then reports through the purchase-simulated listener. Each
 * input is held as a string and checked before any request body is built.
 */
package com.calranor.orion.monetisationcore.codashop;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.houston.HoustonStore;

import org.json.JSONObject;

public class HoustonCodashopSimulatePurchase extends HoustonStore
{
    /**
     * Used as the action part of the request URL chosen by HoustonStore.
     */
    private static String action = "simulatePurchase";

    private final String userId;
    private final String sku;
    private final String price;
    private final String currency;
    private final MonetisationEvents monetisationEvents;

    public HoustonCodashopSimulatePurchase(String gameKey, String userId, String sku, String price, String currency, MonetisationEvents monetisationEvents)
    {
        super(STORE_CODASHOP, action, gameKey);
        this.userId = userId;
        this.sku = sku;
        this.price = price;
        this.currency = currency;
        this.monetisationEvents = monetisationEvents;
    }

    @Override
    protected String buildRequestJson() throws Exception
    {
        JSONObject requestJson = new JSONObject();
        requestJson.put("sku", sku);
        // The price goes into the JSON as a string exactly as given, so "1.99" is sent as the text
        // "1.99" rather than a number.
        requestJson.put("priceAmount", price);
        requestJson.put("priceCurrency", currency);
        requestJson.put("userId", userId);
        // Taken when run builds the body, after validation has passed.
        requestJson.put("timestamp", System.currentTimeMillis());
        Utils.Log("[HoustonCodashopSimulatePurchase] requestJson: " + requestJson);
        return requestJson.toString();
    }

    @Override
    protected void callbackEvent(int responseCode, String responseCodeStr, String responseCodeJson)
    {
        // Codes -999, -998 and non-200 HTTP statuses arrive with an empty JSON string, while
        // success (code 0) and server-side error codes arrive with the full response body.
        monetisationEvents.OnCodashopPurchaseSimulatedListener(responseCode, responseCodeStr, responseCodeJson);
    }

    @Override
    protected boolean hasValidData()
    {
        // Fields are checked in this order and only the first missing one is logged; a string of
        // spaces fails the same as null.
        if(userId == null || userId.trim().isEmpty())
        {
            Utils.LogError("[HoustonCodashopSimulatePurchase] Invalid or missing 'userId'.");
            return false;
        }

        if(sku == null || sku.trim().isEmpty())
        {
            Utils.LogError("[HoustonCodashopSimulatePurchase] Invalid or missing 'sku'.");
            return false;
        }

        if(price == null || price.trim().isEmpty())
        {
            Utils.LogError("[HoustonCodashopSimulatePurchase] Invalid or missing 'price'.");
            return false;
        }

        if(currency == null || currency.trim().isEmpty())
        {
            Utils.LogError("[HoustonCodashopSimulatePurchase] Invalid or missing 'currency'.");
            return false;
        }

        return true;
    }
}
