/*
 * Copies six fields of an Amazon Appstore Product when it is built and writes them under the same
 * names in toJson. The product type is kept as its enum constant name.
 */
package com.calranor.orion.monetisationcore.product;

import com.amazon.device.iap.model.Product;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Amazon Appstore product flattened into public fields for toJson.
 */
public class AmazonProduct implements IProduct {

  public final String type;
  public final String sku;
  public final String title;
  public final String description;
  public final String price;
  public final String subscriptionPeriod;

  public AmazonProduct(Product product) {
    this.type = product.getProductType().name();
    this.sku = product.getSku();
    this.title = product.getTitle();
    this.description = product.getDescription();
    this.price = product.getPrice();
    this.subscriptionPeriod = product.getSubscriptionPeriod();
  }

  @Override
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("type", type);
      json.put("sku", sku);
      json.put("title", title);
      json.put("description", description);
      json.put("price", price);
      // If getSubscriptionPeriod returned null, this key is absent from the JSON, since
      // JSONObject.put with a null value removes the mapping.
      json.put("subscriptionPeriod", subscriptionPeriod);
    } catch (JSONException e) {
      // On an exception, the object is still returned, holding only the keys put before it.
      e.printStackTrace();
    }
    return json;
  }
}
