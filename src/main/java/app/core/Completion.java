package app.core;

/** Called when a chunk of work is done. */
public abstract class Completion {
    public abstract void onComplete();
}
