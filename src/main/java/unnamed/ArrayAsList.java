package unnamed;

import java.util.AbstractList;
import java.util.Arrays;

/**
 * Read-only list view over an array (Kotlin's ArrayAsCollection).
 */
public class ArrayAsList<T> extends AbstractList<T> {
    /**
     * set and add are not overridden, so AbstractList makes them throw
     * UnsupportedOperationException.
     */
    private final T[] values;
    private final boolean isVarargs;

    /**
     * isVarargs tells that the array is a varargs array no one else holds, so toArray may hand it
     * out without copying.
     */
    public ArrayAsList(T[] values, boolean isVarargs) {
        this.values = values;
        this.isVarargs = isVarargs;
    }

    @Override
    public T get(int index) {
        return values[index];
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public Object[] toArray() {
        // Only an exact Object[] is handed out: a String[] is copied, since storing a non-String
        // into it would throw ArrayStoreException.
        if (isVarargs && values.getClass() == Object[].class) {
            return values;
        }
        return Arrays.copyOf(values, values.length, Object[].class);
    }
}
