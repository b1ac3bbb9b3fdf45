package app.core;

/** Notes which part of the app failed (VaultSync, App's start task). */
public final class ErrorLogger {
    final Object source;

    public ErrorLogger(Object source) {
        this.source = source;
    }
}
