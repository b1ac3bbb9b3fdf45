package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the crash reporting service: keeps the reported throwables, sends nothing.
 */
public final class CrashReporter {
    public static final List<Throwable> reported = new ArrayList<>();

    public static synchronized void report(Throwable t) {
        reported.add(t);
    }
}
