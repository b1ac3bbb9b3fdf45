/*
 * Orders map entries whose values are ArrayLists by list size, largest first, by subtracting the
 * left size from the right size.
 */
package app.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

final class CountComparator implements Comparator {
    CountComparator() {
    }

    @Override
    public final int compare(Object left, Object right) {
        return ((ArrayList) ((Map.Entry) right).getValue()).size() - ((ArrayList) ((Map.Entry) left).getValue()).size();
    }
}
