package com.telteno.key.internal.http;

/** The EULA server's answer: the current licence terms version. */
public class EulaVersion {
    private String version;

    public String getVersion() {
        return version;
    }
}
