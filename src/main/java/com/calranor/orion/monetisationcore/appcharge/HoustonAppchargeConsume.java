/*
 * Builds the Appcharge "consume-transaction" request for one order. The constructor passes the
 * store, action and token to HoustonStore, and three overrides supply the rest: the request body,
 * the input check and the result callback. The body carries the order id, the user id and the
 * current time in milliseconds. Results go unchanged to the Appcharge-consumed listener of the
 * events object.
 */
package com.calranor.orion.monetisationcore.appcharge;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.houston.HoustonStore;

import org.json.JSONObject;

public class HoustonAppchargeConsume extends HoustonStore {
    /**
     * Action name shared by every instance and passed to HoustonStore together with
     * STORE_APPCHARGE.
     */
    private static String action = "consume-transaction";
    private final String orderId;
    private final String userId;

    private final MonetisationEvents monetisationEvents;

    public HoustonAppchargeConsume(String token, String userId, String orderId, MonetisationEvents monetisationEvents) {
        super(STORE_APPCHARGE, action, token);
        this.userId = userId;
        this.orderId = orderId;
        this.monetisationEvents = monetisationEvents;
    }

    @Override
    protected String buildRequestJson() throws Exception {

        JSONObject requestJson = new JSONObject();
        requestJson.put("orderId", this.orderId);
        requestJson.put("userId", this.userId);
        // The time is read when the body is built, not when the object is constructed, so each
        // build carries a fresh millisecond value.
        requestJson.put("timestamp", System.currentTimeMillis());

        Utils.Log("[HoustonAppchargeConsume] requestJson: " +  requestJson);

        return requestJson.toString();
    }

    @Override
    protected void callbackEvent(int responseCode, String responseStatus, String details) {
        // Response code, status and details are forwarded as received; this class does not parse
        // them.
        this.monetisationEvents.OnAppchargeTransactionConsumedListener(responseCode, responseStatus, details);
    }

    @Override
    protected boolean hasValidData() {
        // trim() means a blank value such as "  " is rejected just like null or "". The order id
        // is checked first, so when both ids are missing only the order id error is logged.
        if (orderId == null || orderId.trim().isEmpty()) {
            Utils.LogError("[HoustonAppchargeConsume] Invalid or missing 'orderId'.");
            return false;
        }
        if (userId == null || userId.trim().isEmpty()) {
            Utils.LogError("[HoustonAppchargeConsume] Invalid or missing 'userId'.");
            return false;
        }
        return true;
    }
}
