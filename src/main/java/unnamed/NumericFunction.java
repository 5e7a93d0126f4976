package unnamed;

/**
 * Base for functions whose work is done in doEvaluate.
 */
public abstract class NumericFunction implements Function {
    /**
     * Final, so every subclass shares this entry point and only implements doEvaluate.
     */
    @Override
    public final Value<?> evaluate(EvaluationContext ctx, Value<?>... values) {
        return doEvaluate(ctx, values);
    }

    protected abstract Value<?> doEvaluate(EvaluationContext ctx, Value<?>... values);
}
