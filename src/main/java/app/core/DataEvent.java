package app.core;

/** The vault's data changed (entries or tickets). */
public final class DataEvent {
}
