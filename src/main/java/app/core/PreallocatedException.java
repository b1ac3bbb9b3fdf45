/*
 * Hands out one shared exception with a fixed stack trace, or a new instance whenever
 * writableStackTrace is set.
 */
package app.core;

public final class PreallocatedException extends BaseException {
    private static final PreallocatedException sharedInstance = new PreallocatedException();

    private PreallocatedException() {
    }

    public static PreallocatedException getInstance() {
        return writableStackTrace ? new PreallocatedException() : sharedInstance;
    }

    static {
        // Runs after sharedInstance is built, because static initializers run in source order.
        sharedInstance.setStackTrace(stackTrace);
    }
}
