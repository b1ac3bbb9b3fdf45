/*
 * A grid point that also carries a listener and a changeable score. Equality and hashing still use
 * only column and row.
 */
package app.core;

final class ListenedPoint extends GridPoint {
    final PointListener listener;
    int score;

    ListenedPoint(final int column, final int row, final PointListener listener) {
        super(column, row);
        this.listener = listener;
    }
}
