/*
 * Iterator adapter that wraps each String from the delegate in a NameValue; a non-String element
 * fails with ClassCastException.
 */
package unnamed;

import java.util.Iterator;

final class StringIteratorAdapter implements Iterator {
  final Iterator delegate;

  StringIteratorAdapter(Iterator iterator) {
    delegate = iterator;
  }

  @Override
  public final boolean hasNext() {
    return delegate.hasNext();
  }

  @Override
  public final Object next() {
    return new NameValue((String) delegate.next());
  }
}
