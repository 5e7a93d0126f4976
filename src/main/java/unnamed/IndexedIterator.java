/*
 * Walks indexes from a start index up to size, fetching each element through elementAt.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over positions 0 to size - 1, starting at the given index; subclasses supply
 * elementAt.
 */
public abstract class IndexedIterator implements Iterator<Object> {
    private final int size;
    private int position;

    protected IndexedIterator(int size, int index) {
        this.size = size;
        this.position = index;
    }

    protected abstract Object elementAt(int i);

    @Override
    public final boolean hasNext() {
        // A start at or past size gives no elements. Example: size 3, start 1 yields elementAt(1)
        // and elementAt(2), and then hasNext is false.
        return position < size;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return elementAt(position++);
    }
}
