// Stand-in for the Google Play Billing library's ProductDetails, which no registry here serves:
// a product read from its JSON string, with only the members GoogleProduct and
// GoogleSubscription call.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public constructor that parses a JSON string belongs to this stub only: in the Play Billing
 * library, ProductDetails has no public constructor, and apps get its instances from a product
 * details query.
 */
public final class ProductDetails {
  private final JSONObject json;

  public ProductDetails(String jsonString) throws JSONException {
    this.json = new JSONObject(jsonString);
  }

  public String getProductId() { return json.optString("productId"); }
  public String getProductType() { return json.optString("type"); }
  public String getTitle() { return json.optString("title"); }
  public String getDescription() { return json.optString("description"); }

  public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
    JSONObject offer = json.optJSONObject("oneTimePurchaseOfferDetails");
    return offer == null ? null : new OneTimePurchaseOfferDetails(offer);
  }

  public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
    JSONArray offers = json.optJSONArray("subscriptionOfferDetails");
    if (offers == null) {
      return null;
    }
    List<SubscriptionOfferDetails> list = new ArrayList<>();
    for (int i = 0; i < offers.length(); i++) {
      list.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
    }
    return list;
  }

  public static final class OneTimePurchaseOfferDetails {
    private final JSONObject json;

    OneTimePurchaseOfferDetails(JSONObject json) { this.json = json; }

    public String getFormattedPrice() { return json.optString("formattedPrice"); }
    public long getPriceAmountMicros() { return json.optLong("priceAmountMicros"); }
    public String getPriceCurrencyCode() { return json.optString("priceCurrencyCode"); }
  }

  public static final class SubscriptionOfferDetails {
    private final JSONObject json;

    SubscriptionOfferDetails(JSONObject json) { this.json = json; }

    public String getOfferToken() { return json.optString("offerIdToken"); }

    public List<String> getOfferTags() {
      List<String> tags = new ArrayList<>();
      JSONArray array = json.optJSONArray("offerTags");
      for (int i = 0; array != null && i < array.length(); i++) {
        tags.add(array.optString(i));
      }
      return tags;
    }

    public PricingPhases getPricingPhases() {
      return new PricingPhases(json.optJSONArray("pricingPhases"));
    }
  }

  public static final class PricingPhases {
    private final JSONArray phases;

    PricingPhases(JSONArray phases) { this.phases = phases; }

    public List<PricingPhase> getPricingPhaseList() {
      List<PricingPhase> list = new ArrayList<>();
      for (int i = 0; phases != null && i < phases.length(); i++) {
        list.add(new PricingPhase(phases.optJSONObject(i)));
      }
      return list;
    }
  }

  public static final class PricingPhase {
    private final JSONObject json;

    PricingPhase(JSONObject json) { this.json = json; }

    public String getFormattedPrice() { return json.optString("formattedPrice"); }
    public long getPriceAmountMicros() { return json.optLong("priceAmountMicros"); }
    public String getPriceCurrencyCode() { return json.optString("priceCurrencyCode"); }
    public String getBillingPeriod() { return json.optString("billingPeriod"); }
    public int getBillingCycleCount() { return json.optInt("billingCycleCount"); }
    public int getRecurrenceMode() { return json.optInt("recurrenceMode"); }
  }
}
