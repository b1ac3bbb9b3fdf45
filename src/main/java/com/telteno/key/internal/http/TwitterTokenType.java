package com.telteno.key.internal.http;

import com.google.gson.annotations.SerializedName;

/** A twitter token answer: the bearer token (oauth2/token) or the guest token (guest/activate). */
public class TwitterTokenType {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("guest_token")
    private String guestToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getGuestToken() {
        return guestToken;
    }
}
