/*
 * Checks GoogleProduct's JSON for three inputs: an in-app product, a subscription with two pricing
 * phases and a sparse EOS offer. ProductDetails objects are built straight from JSON strings. The
 * tests cover the one-time price and its decimal form, the subscription's base and intro phases,
 * and the default written for each missing key.
 */
package com.calranor.orion.monetisationcore.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.billingclient.api.ProductDetails;

import org.json.JSONObject;
import org.junit.Test;

public class GoogleProductTest {

  @Test
  public void inAppProductTakesTheOneTimeOffer() throws Exception {
    JSONObject json = new GoogleProduct(new ProductDetails("{\"productId\":\"coins\",\"type\":\"inapp\",\"title\":\"Coins\","
        + "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"$4.99\",\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"USD\"}}")).toJson();

    assertEquals("coins", json.getString("sku"));
    assertEquals("$4.99", json.getString("price"));
    // 4990000 micros divided by 1,000,000 gives 4.99.
    assertEquals(4.99, json.getDouble("priceDecimal"), 1e-9);
    assertEquals(0, json.getJSONArray("subscriptions").length());
  }

  @Test
  public void subscriptionTakesTheCheaperOfTwoPhasesAsIntro() throws Exception {
    JSONObject json = new GoogleProduct(new ProductDetails("{\"productId\":\"vip\",\"type\":\"subs\",\"subscriptionOfferDetails\":["
        + "{\"offerIdToken\":\"token-1\",\"offerTags\":[\"trial\",\"vip\"],\"pricingPhases\":["
        + "{\"formattedPrice\":\"Free\",\"priceAmountMicros\":0,\"billingPeriod\":\"P1W\",\"billingCycleCount\":1,\"recurrenceMode\":2},"
        + "{\"formattedPrice\":\"$9.99\",\"priceAmountMicros\":9990000,\"billingPeriod\":\"P1M\",\"recurrenceMode\":1}]}]}")).toJson();

    assertEquals("token-1", json.getString("offerToken"));
    // The two tags must come out joined by a comma, not as an array.
    assertEquals("trial,vip", json.getString("offerTags"));
    // Of the two phases, Free at 0 micros must be taken as the intro, and $9.99 for P1M as the
    // price.
    assertEquals("$9.99", json.getString("price"));
    assertEquals("P1M", json.getString("billingPeriod"));
    assertEquals("Free", json.getString("introPrice"));
    assertEquals("P1W", json.getString("introBillingPeriod"));
    // The full phase list must still be kept, under the first entry of subscriptions.
    assertEquals(2, json.getJSONArray("subscriptions").getJSONObject(0).getJSONArray("pricingPhases").length());
  }

  @Test
  public void eosJsonWithKeysMissingGivesEveryKey() throws Exception {
    JSONObject json = GoogleProduct.fromEosJson(new JSONObject("{\"eosOfferId\":\"offer-1\",\"title\":\"Gems\"}")).toJson();

    // The offer id must stand in for the missing productId as the sku.
    assertEquals("offer-1", json.getString("sku"));
    assertEquals("offer-1", json.getString("eosOfferId"));
    // A missing price must become an empty string, and a missing availability flag must become
    // false.
    assertEquals("", json.getString("price"));
    assertFalse(json.getBoolean("eosAvailableForPurchase"));
    assertEquals(0, json.getJSONArray("subscriptions").length());
  }
}
