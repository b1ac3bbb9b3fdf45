package app.core;

/**
 * The strength levels that EntryStore.checkStrength reports for a password.
 */
public final class PasswordStrength {

    public enum Strength { EMPTY, TOO_WEAK, MODERATE, STRONG }
}
