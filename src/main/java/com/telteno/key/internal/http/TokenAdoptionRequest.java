package com.telteno.key.internal.http;

/** Body of the operator token adoption call: the shared secret from the operator login and the app version. */
public class TokenAdoptionRequest {
    private String token;
    private String ver;

    public void setToken(String token) {
        this.token = token;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }
}
