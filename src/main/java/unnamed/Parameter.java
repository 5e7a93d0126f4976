package unnamed;

/**
 * A parameter a Placeholder stands for.
 */
public class Parameter {
}
