package app.core;

/** Shared state of a device-credential confirmation (state 2: confirming). */
final class AuthStateHolder {
    static AuthStateHolder instance;
    boolean confirmingDeviceCredential;
    int state;
}
