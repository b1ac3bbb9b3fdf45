package app.core;

/** The session is open: the vault is loaded (login, unlock of an unloaded main screen, sync). */
public final class SessionEvent {
}
