package unnamed;

/**
 * A function of the expression evaluator: takes evaluated arguments and returns a value.
 */
public interface Function {
    /**
     * The arguments arrive already evaluated, and the varargs array may be empty.
     */
    Value<?> evaluate(EvaluationContext ctx, Value<?>... values);
}
