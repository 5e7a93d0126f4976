package unnamed;

/**
 * Zero-argument function that always returns "Android".
 */
public final class PlatformNameFunction implements Function {

  @Override
  public final Value<?> evaluate(EvaluationContext ctx, final Value<?>... values) {
    // Any argument at all fails the check.
    Checks.checkArgument(values != null);
    Checks.checkArgument(values.length == 0);
    return new StringValue("Android");
  }
}
