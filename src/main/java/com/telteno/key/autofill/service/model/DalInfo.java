package com.telteno.key.autofill.service.model;

/** A web domain and the app package that shows it. */
public class DalInfo {

    public final String webDomain;
    public final String packageName;

    public DalInfo(String webDomain, String packageName) {
        this.webDomain = webDomain;
        this.packageName = packageName;
    }
}
