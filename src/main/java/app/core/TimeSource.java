/*
 * One-method interface returning a long time reading; implementers choose where the value comes
 * from.
 */
package app.core;

public interface TimeSource {
    long getTimeMillis();
}
