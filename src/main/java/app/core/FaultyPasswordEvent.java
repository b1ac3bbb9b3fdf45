package app.core;

/** The master password given to login or unlock was wrong. */
public final class FaultyPasswordEvent {
}
