/*
 * Builds the Houston request for a user's active subscriptions under the fixed action
 * "subscriptions". The store name and that action go to HoustonStore. buildRequestJson sends the
 * game id as a string, the application username and the current time in milliseconds.
 * callbackEvent forwards the response code, its text and its JSON unchanged to
 * OnActiveSubscriptionsReceivedListener.
 */
package com.calranor.orion.monetisationcore.houston;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;

import org.json.JSONObject;

/**
 * Asks the Houston backend for the user's active subscriptions and forwards the outcome to
 * OnActiveSubscriptionsReceivedListener.
 */
public class HoustonSubscription extends HoustonStore
{
    /**
     * This must be static or constant because the constructor passes it to super, where instance
     * fields cannot yet be used.
     */
    private static String action = "subscriptions";

    private final String applicationUsername;
    private final int gameId;
    private final MonetisationEvents monetisationEvents;

    public HoustonSubscription(String applicationUsername, int gameId, String store, MonetisationEvents monetisationEvents)
    {
        super(store, action);
        this.applicationUsername = applicationUsername;
        this.gameId = gameId;
        this.monetisationEvents = monetisationEvents;
    }

    @Override
    protected String buildRequestJson() throws Exception
    {
        JSONObject requestJson = new JSONObject();
        requestJson.put("product", Integer.toString(gameId));
        requestJson.put("username", applicationUsername);
        requestJson.put("timestamp", System.currentTimeMillis());
        Utils.Log("[HoustonSubscription] requestJson: " + requestJson);
        return requestJson.toString();
    }

    @Override
    protected void callbackEvent(int responseCode, String responseCodeStr, String responseCodeJson)
    {
        monetisationEvents.OnActiveSubscriptionsReceivedListener(responseCode, responseCodeStr, responseCodeJson);
    }

    @Override
    protected boolean hasValidData()
    {
        // A username of only spaces, such as " ", counts as missing because it is trimmed before
        // the check. The username is checked before the game id, so it is the one logged when both
        // are bad.
        if(applicationUsername == null || applicationUsername.trim().isEmpty())
        {
            Utils.LogError("[HoustonSubscription] Invalid or missing 'applicationUsername'.");
            return false;
        }

        if(gameId <= 0)
        {
            Utils.LogError("[HoustonSubscription] Invalid or missing 'gameId'.");
            return false;
        }

        return true;
    }
}
