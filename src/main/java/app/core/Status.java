package app.core;

/**
 * Result callback of a licence validation (AccountManager.validateLicense): onStatus is called
 * once the check has ended.
 */
public abstract class Status {
    abstract void onStatus(Status status);
}
