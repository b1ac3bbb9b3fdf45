package com.telteno.key.autofill.service.data.source;

/** Remembers which signing certificates each client package had. */
public interface PackageVerificationDataSource {

    /**
     * Stores the package's certificate hash the first time it is seen.
     *
     * @return false when the package cannot be read or its certificates changed since then
     */
    boolean putPackageSignatures(String packageName);
}
