/*
 * An immutable column and row pair compared by value. toString gives "3(5)" for column 3, row 5.
 */
package app.core;

public class GridPoint {
    public final int column;
    public final int row;

    public GridPoint(final int column, final int row) {
        this.column = column;
        this.row = row;
    }

    public final String toString() {
        return this.column + "(" + this.row + ')';
    }

    public final boolean equals(final Object otherObject) {
        if (!(otherObject instanceof GridPoint)) {
            return false;
        } else {
            final GridPoint other = (GridPoint) otherObject;
            return this.column == other.column && this.row == other.row;
        }
    }

    /**
     * XOR hashing makes (1,2) and (2,1) both hash to 3. Only the hash collides; equals still tells
     * the two apart.
     */
    public final int hashCode() {
        return this.column ^ this.row;
    }
}
