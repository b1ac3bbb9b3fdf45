package com.telteno.key.internal.pojo;

import java.util.concurrent.TimeUnit;

/**
 * A licence ticket kept in the vault: product "key.license" (operator licence) or "key.voucher",
 * the voucher or provider id, and the subscription length in days ("-1" unlimited).
 */
public class Ticket {
    private String product;
    private String voucherId;
    private String subscriptionLength;
    /** Expiry in Unix seconds. */
    private long expires;

    public String getProduct() { return product; }
    public void setProduct(String product) { this.product = product; }
    public String getVoucherId() { return voucherId; }
    public String getSubscriptionLength() { return subscriptionLength == null ? "" : subscriptionLength; }
    public void setSubscriptionLength(String subscriptionLength) { this.subscriptionLength = subscriptionLength; }
    public long getExpires() { return expires; }
    public void setExpires(long expires) { this.expires = expires; }

    /** Whole days until expiry, negative once expired. */
    public int getDaysLeft() {
        return (int) TimeUnit.SECONDS.toDays(expires - System.currentTimeMillis() / 1000L);
    }
}
