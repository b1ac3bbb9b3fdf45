package app.core;

/**
 * Number of security-alert tweets found by the last timeline fetch; the main screen's drawer shows
 * it next to its twitter entry.
 */
final class TweetCounter {
    static int count = 0;

    private TweetCounter() {
    }
}
