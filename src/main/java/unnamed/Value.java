package unnamed;

/**
 * A typed value of the expression evaluator.
 */
public abstract class Value<T> {
    /**
     * Fixed at construction; get() always returns this same reference.
     */
    private final T value;

    protected Value(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
