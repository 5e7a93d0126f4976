package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * Array-to-list helper; the list writes through to the array.
 */
public final class ArrayAdapter {
    private ArrayAdapter() {
    }

    public static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}
