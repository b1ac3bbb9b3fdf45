/*
 * Iterator that yields one element exactly once: the first next flips consumed, after which
 * hasNext is false and next throws NoSuchElementException.
 */
package app.core;

import java.util.NoSuchElementException;

final class SingletonIterator<T> extends ReadOnlyIterator<T> {

  private final T element;
  private boolean consumed;

  SingletonIterator(final T element) {
    // A null element is returned like any other value.
    this.element = element;
  }

  @Override
  public final boolean hasNext() {
    return !this.consumed;
  }

  @Override
  public final T next() {
    if (this.consumed) {
      throw new NoSuchElementException();
    } else {
      this.consumed = true;
      return this.element;
    }
  }
}
