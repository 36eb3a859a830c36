// Stand-in for the Google Play Billing library's BillingClient, which no registry here serves:
// only the product type names that GoogleProduct compares against.
package com.android.billingclient.api;

public abstract class BillingClient {
  public static final class ProductType {
    public static final String INAPP = "inapp";
    public static final String SUBS = "subs";
  }
}
