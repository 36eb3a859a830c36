/*
 * Wraps one Play Billing subscription offer and turns it into JSON on demand. toJson writes the
 * offer token, the offer tags as an array and one object per pricing phase, in the order
 * getPricingPhaseList gives them. Nothing is copied at construction, so each toJson call reads the
 * offer again.
 */
package com.calranor.orion.monetisationcore.product;

import com.android.billingclient.api.ProductDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Play subscription offer: its token, tags and pricing phases, for toJson.
 */
public class GoogleSubscription implements IProduct {

  private final ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails;

  public GoogleSubscription(ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails) {
    this.subscriptionOfferDetails = subscriptionOfferDetails;
  }

  @Override
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("offerToken", subscriptionOfferDetails.getOfferToken());
      json.put("offerTags", new JSONArray(subscriptionOfferDetails.getOfferTags()));
      JSONArray pricingPhasesJson = new JSONArray();
      for (ProductDetails.PricingPhase pricingPhase :
        subscriptionOfferDetails.getPricingPhases().getPricingPhaseList()) {
        JSONObject pricingPhaseJson = new JSONObject();
        pricingPhaseJson.put("price", pricingPhase.getFormattedPrice());
        // Micros are the price times one million, so $9.99 is written as 9990000 beside its
        // formatted string.
        pricingPhaseJson.put("priceAmountMicros", pricingPhase.getPriceAmountMicros());
        pricingPhaseJson.put("priceCurrencyCode", pricingPhase.getPriceCurrencyCode());
        pricingPhaseJson.put("billingPeriod", pricingPhase.getBillingPeriod());
        pricingPhaseJson.put("billingCycleCount", pricingPhase.getBillingCycleCount());
        // The billing cycle count and the recurrence mode are written as the library's integers,
        // not as names.
        pricingPhaseJson.put("recurrenceMode", pricingPhase.getRecurrenceMode());
        pricingPhasesJson.put(pricingPhaseJson);
      }
      json.put("pricingPhases", pricingPhasesJson);
    } catch (JSONException e) {
      // An exception inside the loop skips the put of pricingPhases, so the returned JSON may hold
      // only the offer token and tags.
      e.printStackTrace();
    }
    return json;
  }
}
