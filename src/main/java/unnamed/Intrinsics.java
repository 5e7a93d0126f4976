package unnamed;

/**
 * Null checks in the form Kotlin's Intrinsics makes them, handed on to Kotlin's own.
 */
public final class Intrinsics {
    private Intrinsics() {
    }

    /**
     * Throws NullPointerException naming the parameter when a non-null parameter is null.
     */
    public static void checkNotNullParameter(Object value, String paramName) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, paramName);
    }
}
