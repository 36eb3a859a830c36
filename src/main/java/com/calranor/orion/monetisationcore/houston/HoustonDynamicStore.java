/*
 * Builds the Houston request for a game's dynamic store and routes the answer by request type. The
 * constructor picks the action from RequestType ("packs" for Packs, "feed" for Feed) and hands it
 * with the platform to HoustonStore. buildRequestJson sends the game id as a string, the language
 * code and the current time in milliseconds. callbackEvent passes the response code, its text and
 * its JSON to the packs or the feed listener. hasValidData refuses only a game id of zero or less;
 * the language code is not checked.
 */
package com.calranor.orion.monetisationcore.houston;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;

import org.json.JSONObject;

/**
 * Asks the Houston backend for the game's dynamic store, its packs or its feed, in the game's
 * language, and forwards the outcome to the matching listener.
 */
public class HoustonDynamicStore extends HoustonStore
{
    public enum RequestType
    {
        Packs, Feed
    }

    private final int gameId;
    private final String languageCode;
    /**
     * Kept so that callbackEvent takes the same branch as the action chosen in the constructor.
     */
    private final RequestType requestType;
    private final MonetisationEvents monetisationEvents;

    public HoustonDynamicStore(int gameId, String platform, String languageCode, MonetisationEvents monetisationEvents, RequestType requestType)
    {
        super(platform, requestType == RequestType.Packs ? "packs" : "feed");
        this.gameId = gameId;
        this.languageCode = languageCode;
        this.requestType = requestType;
        this.monetisationEvents = monetisationEvents;
    }

    @Override
    protected String buildRequestJson() throws Exception
    {
        JSONObject requestJson = new JSONObject();
        // The id goes out as a JSON string, not a number: 42 becomes "42".
        requestJson.put("product", Integer.toString(gameId));
        requestJson.put("language", languageCode);
        requestJson.put("timestamp", System.currentTimeMillis());
        Utils.Log("[HoustonDynamicStore] requestJson: " + requestJson);
        return requestJson.toString();
    }

    @Override
    protected void callbackEvent(int responseCode, String responseCodeStr, String responseCodeJson)
    {
        if(requestType == RequestType.Packs)
        {
            monetisationEvents.OnProductsDynamicStoreReceivedListener(responseCode, responseCodeStr, responseCodeJson);
        }
        else
        {
            monetisationEvents.OnFeedDynamicStoreReceivedListener(responseCode, responseCodeStr, responseCodeJson);
        }
    }

    @Override
    protected boolean hasValidData()
    {
        if(gameId <= 0)
        {
            Utils.LogError("[HoustonDynamicStore] Invalid or missing 'gameId'.");
            return false;
        }

        return true;
    }
}
