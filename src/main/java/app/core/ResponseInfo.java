/*
 * Mutable holder for the fields of one response; endTime, priority, index and startTime start at
 * -1 rather than 0, and isSupported returns true on every call.
 */
package app.core;

public final class ResponseInfo {
    public String url;
    public int[] dimensions;
    public boolean enabled;
    public long endTime = -1L;
    public int priority = -1;
    public int count;
    public String description;
    public String title;
    public int index = -1;
    public String label;
    public long startTime = -1L;

    public static boolean isSupported() {
        return true;
    }
}
