package app.core;

/** Entries changed underneath an open list (merge or sync); lists reload. */
public final class EntriesMergedUnderneathEvent {
}
