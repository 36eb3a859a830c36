/*
 * Holds one store product as a flat set of price and billing fields, filled either from a Google
 * Play Billing ProductDetails or from EOS fields through the second constructor and fromEosJson.
 * Each constructor sets only its own source's fields and gives the rest fixed defaults (empty
 * strings, zeros, false, null), so every final field is assigned. For subscriptions it keeps one
 * GoogleSubscription per offer and copies the first offer's base and introductory pricing phases
 * into the top-level fields. toJson writes every field plus the subscription list into one JSON
 * object.
 */
package com.calranor.orion.monetisationcore.product;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleProduct implements IProduct {

  public final String  type;
  public final String  sku;
  public final String  title;
  public final String  description;
  public final String  price;
  /**
   * Price in millionths of the currency unit, as Play Billing reports it; on the Play path
   * priceDecimal is derived from it.
   */
  public final long    priceAmountMicros;
  public final String  priceCurrencyCode;
  public final String  offerToken;
  public final String  offerTags;
  public final String  billingPeriod;
  public final int     billingCycleCount;
  public final int     recurrenceMode;
  public final String  introPrice;
  public final long    introPriceAmountMicros;
  public final String  introPriceCurrencyCode;
  public final String  introBillingPeriod;
  public final int     introBillingCycleCount;
  public final int     introRecurrenceMode;
  /**
   * Price as a plain number; on the Play path it is priceAmountMicros / 1000000.0, so 1990000
   * micros becomes 1.99.
   */
  public final double  priceDecimal;
  public final int     eosProductType;
  public final String  eosOfferId;
  public final String  eosItemId;
  public final boolean eosAvailableForPurchase;
  /**
   * One entry per subscription offer, in list order; stays empty for one-time products and for
   * products built from EOS fields.
   */
  public final List<GoogleSubscription> subscriptions = new ArrayList<>();

  /**
   * Source object from Play Billing; null when the product was built from EOS fields.
   */
  public final ProductDetails productDetails;

  public GoogleProduct(
      int     eosProductType,
      String  eosOfferId,
      String  eosItemId,
      String  title,
      String  description,
      String  price,
      String  priceCurrencyCode,
      double  priceDecimal,
      boolean eosAvailableForPurchase
  ) {
    this.eosProductType = eosProductType;
    this.eosOfferId = eosOfferId;
    this.eosItemId = eosItemId;
    this.title = title;
    this.description = description;
    this.price = price;
    this.priceCurrencyCode = priceCurrencyCode;
    this.priceDecimal = priceDecimal;
    this.eosAvailableForPurchase = eosAvailableForPurchase;

    // Play-only fields get neutral values; sku mirrors eosOfferId so code that keys on sku still
    // has an identifier.
    this.type = "";
    this.sku = eosOfferId;
    this.offerToken = "";
    this.offerTags = "";
    this.priceAmountMicros = 0;
    this.billingPeriod = "";
    this.billingCycleCount = 0;
    this.recurrenceMode = 0;
    this.introPrice = "";
    this.introPriceAmountMicros = 0;
    this.introPriceCurrencyCode = "";
    this.introBillingPeriod = "";
    this.introBillingCycleCount = 0;
    this.introRecurrenceMode = 0;
    this.productDetails = null;
  }

  public GoogleProduct(ProductDetails productDetails) {
    this.productDetails = productDetails;
    this.type =  productDetails.getProductType();
    this.sku =   productDetails.getProductId();
    this.title = productDetails.getTitle();
    this.description = productDetails.getDescription();

    // Only INAPP reads the one-time offer; any other product type is handled as a subscription.
    if ( type.equals(BillingClient.ProductType.INAPP) ) {
      this.price =             productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
      this.priceAmountMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
      this.priceCurrencyCode = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
      this.priceDecimal =      this.priceAmountMicros / 1000000.0d;

      // One-time purchases have no offer token, billing period or intro phase, so these stay empty
      // or zero.
      this.offerToken = "";
      this.offerTags = "";
      this.billingPeriod = "";
      this.billingCycleCount = 0;
      this.recurrenceMode = 0;
      this.introPrice = "";
      this.introPriceAmountMicros = 0;
      this.introPriceCurrencyCode = "";
      this.introBillingPeriod = "";
      this.introBillingCycleCount = 0;
      this.introRecurrenceMode = 0;
    } else {
      // Every offer is wrapped as a GoogleSubscription, but only the first offer feeds the
      // top-level fields below; get(0) needs the list to hold at least one offer.
      List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList =
        productDetails.getSubscriptionOfferDetails();
      for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails :
        subscriptionOfferDetailsList) {
        this.subscriptions.add(new GoogleSubscription(subscriptionOfferDetails));
      }

      ProductDetails.SubscriptionOfferDetails defaultSubscriptionOfferDetails =
        subscriptionOfferDetailsList.get(0);
      // Tags are comma-joined with no trailing separator: ["trial", "promo"] gives "trial,promo",
      // and no tags give an empty string.
      StringBuilder tags = new StringBuilder();
      for (String tag : defaultSubscriptionOfferDetails.getOfferTags()) {
        if (tags.length() > 0) {
          tags.append(",");
        }
        tags.append(tag);
      }
      this.offerTags = tags.toString();
      this.offerToken = defaultSubscriptionOfferDetails.getOfferToken();
      List<ProductDetails.PricingPhase> pricingPhaseList =
        defaultSubscriptionOfferDetails.getPricingPhases().getPricingPhaseList();
      // Index 0 is the base phase unless a second phase exists; introPricingPhase stays null for
      // single-phase offers.
      ProductDetails.PricingPhase defaultPricingPhase = pricingPhaseList.get(0);
      ProductDetails.PricingPhase introPricingPhase = null;
      // Example: phases of 0 micros (free trial) then 4990000 micros are swapped, making 4990000
      // the base price and the free phase the intro; with equal prices no swap happens and index 1
      // stays the intro.
      if (pricingPhaseList.size() > 1) {
        introPricingPhase = pricingPhaseList.get(1);
        // The cheaper of the first two phases is treated as the introductory one.
        if (introPricingPhase.getPriceAmountMicros() >
            defaultPricingPhase.getPriceAmountMicros()) {
          introPricingPhase = defaultPricingPhase;
          defaultPricingPhase = pricingPhaseList.get(1);
        }
      }

      // Strings pass through nullToEmpty so none of these pricing fields is null.
      this.price =             nullToEmpty(defaultPricingPhase.getFormattedPrice());
      this.priceAmountMicros = defaultPricingPhase.getPriceAmountMicros();
      this.priceCurrencyCode = nullToEmpty(defaultPricingPhase.getPriceCurrencyCode());
      this.priceDecimal =      this.priceAmountMicros / 1000000.0d;
      this.billingPeriod =     nullToEmpty(defaultPricingPhase.getBillingPeriod());
      this.billingCycleCount = defaultPricingPhase.getBillingCycleCount();
      this.recurrenceMode =    defaultPricingPhase.getRecurrenceMode();

      // Without an intro phase every intro field falls back to "" or 0, the same values the INAPP
      // branch uses.
      this.introPrice =             (introPricingPhase == null) ? "" : nullToEmpty(introPricingPhase.getFormattedPrice());
      this.introPriceAmountMicros = (introPricingPhase != null) ? introPricingPhase.getPriceAmountMicros() : 0;
      this.introPriceCurrencyCode = (introPricingPhase == null) ? "" : nullToEmpty(introPricingPhase.getPriceCurrencyCode());
      this.introBillingPeriod =     (introPricingPhase == null) ? "" : nullToEmpty(introPricingPhase.getBillingPeriod());
      this.introBillingCycleCount = (introPricingPhase == null) ? 0 : introPricingPhase.getBillingCycleCount();
      this.introRecurrenceMode =    (introPricingPhase == null) ? 0 : introPricingPhase.getRecurrenceMode();
    }

    // EOS fields have no Play source, so a Play-built product reports product type 0 and not
    // available for purchase.
    this.eosProductType = 0;
    this.eosOfferId = "";
    this.eosItemId = "";
    this.eosAvailableForPurchase = false;
  }

  @Override
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    // A JSONException is only printed; the object filled up to that point is still returned.
    try {
      json.put("type", type);
      json.put("sku", sku);
      json.put("title", title);
      json.put("description", description);
      json.put("price", price);
      json.put("priceAmountMicros", priceAmountMicros);
      json.put("priceCurrencyCode", priceCurrencyCode);
      json.put("offerToken", offerToken);
      json.put("offerTags", offerTags);
      json.put("billingPeriod", billingPeriod);
      json.put("billingCycleCount", billingCycleCount);
      json.put("recurrenceMode", recurrenceMode);
      json.put("introPrice", introPrice);
      json.put("introPriceAmountMicros", introPriceAmountMicros);
      json.put("introPriceCurrencyCode", introPriceCurrencyCode);
      json.put("introBillingPeriod", introBillingPeriod);
      json.put("introBillingCycleCount", introBillingCycleCount);
      json.put("introRecurrenceMode", introRecurrenceMode);
      json.put("priceDecimal", priceDecimal);
      json.put("eosProductType", eosProductType);
      json.put("eosOfferId", eosOfferId);
      json.put("eosItemId", eosItemId);
      json.put("eosAvailableForPurchase", eosAvailableForPurchase);
      // Each subscription serialises itself; the array key is always written, empty for one-time
      // and EOS-built products.
      JSONArray subscriptionsJson = new JSONArray();
      for (GoogleSubscription subscription : subscriptions) {
        subscriptionsJson.put(subscription.toJson());
      }
      json.put("subscriptions", subscriptionsJson);

    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }

  /**
   * Missing keys fall back to the opt defaults: 0, "" and false.
   */
  public static GoogleProduct fromEosJson(JSONObject json) {
    // Reads the keys toJson writes for the EOS constructor, so a round trip keeps those nine
    // values but rebuilds type as "", sku as eosOfferId, and drops the Play-only fields and
    // subscriptions.
    return new GoogleProduct(
        json.optInt("eosProductType"),
        json.optString("eosOfferId"),
        json.optString("eosItemId"),
        json.optString("title"),
        json.optString("description"),
        json.optString("price"),
        json.optString("priceCurrencyCode"),
        json.optDouble("priceDecimal", 0),
        json.optBoolean("eosAvailableForPurchase")
    );
  }

  private static String nullToEmpty(String s) {
    return (s == null) ? "" : s;
  }
}
