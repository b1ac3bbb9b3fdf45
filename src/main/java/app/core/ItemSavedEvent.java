package app.core;

/** An entry was saved to the vault, or an operator token was adopted. */
public final class ItemSavedEvent {
    public final boolean notify;

    public ItemSavedEvent(boolean notify) {
        this.notify = notify;
    }
}
