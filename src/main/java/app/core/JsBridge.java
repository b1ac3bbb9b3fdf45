package app.core;

/**
 * Events of the vault bridge that MainActivity listens to. (The wrong-password event is
 * FaultyPasswordEvent.)
 */
public final class JsBridge {

    /** Asks the main screen to hand over to the login screen. */
    public static final class FeatureEvent {
    }
}
