package unnamed;

/**
 * Stands in for a parameter; the parameter may be null.
 */
public class Placeholder {
    /**
     * Fixed at construction; subclasses read it directly and must allow null.
     */
    protected final Parameter parameter;

    public Placeholder(Parameter parameter) {
        this.parameter = parameter;
    }
}
