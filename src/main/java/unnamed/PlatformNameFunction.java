/*
 * Zero-argument function that always returns the string "Android"; a null or non-empty argument
 * array fails the precondition checks.
 */
package unnamed;

import com.google.android.gms.common.internal.Preconditions;

public final class PlatformNameFunction implements Function {

  @Override
  public final Value<?> evaluate(EvaluationContext ctx, final Value<?>... values) {
    Preconditions.checkArgument(values != null);
    Preconditions.checkArgument(values.length == 0);
    return new StringValue("Android");
  }
}
