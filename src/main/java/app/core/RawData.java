/*
 * Holds a byte array with a separately given size; the constructor takes the size first and keeps
 * the array reference it is passed.
 */
package app.core;

public final class RawData {
    public final byte[] data;
    public final int size;

    public RawData(int size, byte[] data) {
        this.size = size;
        this.data = data;
    }
}
