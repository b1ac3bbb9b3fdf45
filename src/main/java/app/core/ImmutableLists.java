/*
 * Wraps the first length items of an array as a read-only indexed list, reusing one shared empty
 * instance whenever length is 0.
 */
package app.core;

import com.google.common.base.Preconditions;

public final class ImmutableLists
{
    /**
     * Requires 0 <= length <= elements.length and 0 <= offset <= length, otherwise
     * Preconditions throws. A length of 0 returns the shared EMPTY instance.
     */
    static <T> ReadOnlyListIterator<T> asImmutableList(T[] elements, int length, int offset)
    {
        Preconditions.checkArgument(length >= 0);
        Preconditions.checkPositionIndexes(0, length, elements.length);
        Preconditions.checkPositionIndex(offset, length);

        if (length == 0)
        {
            // The shared empty list holds no elements, so its Object element type never reaches
            // the caller.
            return (ReadOnlyListIterator<T>) ArrayImmutableList.EMPTY;
        }
        return new ArrayImmutableList<T>(elements, length, offset);
    }

    static final class ArrayImmutableList<E> extends IndexedListBase<E> {

        static final ReadOnlyListIterator<Object> EMPTY =
                new ArrayImmutableList<Object>(new Object[0], 0, 0);

        private final E[] elements;
        private final int offset;

        ArrayImmutableList(E[] elements, int length, int offset) {
            super(length, offset);
            this.elements = elements;
            this.offset = 0;
        }

        @Override
        protected final E getElement(int index)
        {
            // The backing array is stored, not copied, so later writes to that array show up in
            // the list.
            return this.elements[index];
        }
    }
}
