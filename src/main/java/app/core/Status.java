package app.core;

/**
 * Result callback of a licence validation (AccountManager.validateLicense): onStatus is called
 * only when the licence server confirms the licence.
 */
public abstract class Status {
    abstract void onStatus(Status status);
}
