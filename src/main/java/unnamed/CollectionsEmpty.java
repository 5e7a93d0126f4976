package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * Factories for the empty and one-element immutable lists.
 */
public final class CollectionsEmpty {
    private CollectionsEmpty() {
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> emptyList() {
        return (List<T>) EmptyList.INSTANCE;
    }

    public static <T> List<T> singletonList(T element) {
        return Collections.singletonList(element);
    }
}
