package com.telteno.key.internal.pojo;

/**
 * A partner (operator) the app knows: its referral name, tenant id, login url, icon and colour.
 * The empty provider stands for an unknown one and shows the default icon and colour.
 */
public class ServiceProvider {
    private String providerName = "";
    private String tenantId = "";
    private String title = "";
    private String providerUrl = "";
    private int providerIcon = com.telteno.key.R.drawable.provider_default;
    private String providerColor = "#607D8B";

    public ServiceProvider() {
    }

    public ServiceProvider(String providerName, String tenantId, String title, String providerUrl, int providerIcon, String providerColor) {
        this.providerName = providerName;
        this.tenantId = tenantId;
        this.title = title;
        this.providerUrl = providerUrl;
        this.providerIcon = providerIcon;
        this.providerColor = providerColor;
    }

    public String getProviderName() { return providerName; }
    public String getTenantId() { return tenantId; }
    public String getTitle() { return title; }
    public String getProviderUrl() { return providerUrl; }
    public int getProviderIcon() { return providerIcon; }
    public String getProviderColor() { return providerColor; }
}
