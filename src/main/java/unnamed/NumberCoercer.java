package unnamed;

/**
 * Turns a value into a double: numbers as they are, booleans as 1 or 0, strings parsed.
 */
public final class NumberCoercer {
    private NumberCoercer() {
    }

    /**
     * Throws IllegalArgumentException (NumberFormatException for bad text) when the value has no
     * numeric form.
     */
    public static double toDouble(Value<?> value) {
        Object v = value.get();
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        if (v instanceof String) {
            // Surrounding whitespace is trimmed first, so " 3.5 " gives 3.5; empty or non-numeric
            // text throws NumberFormatException.
            return Double.parseDouble(((String) v).trim());
        }
        // A null value also ends here, as "Not a number: null".
        throw new IllegalArgumentException("Not a number: " + v);
    }
}
