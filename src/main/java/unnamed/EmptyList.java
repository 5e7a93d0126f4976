package unnamed;

import java.util.List;

/**
 * The shared empty, immutable list: Kotlin's EmptyList.
 */
public final class EmptyList {
    public static final List<Object> INSTANCE = kotlin.collections.CollectionsKt.emptyList();

    private EmptyList() {
    }
}
