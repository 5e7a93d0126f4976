/*
 * Base for two-argument numeric comparisons: both values are coerced to doubles and handed to the
 * subclass's compare.
 */
package unnamed;

import com.google.android.gms.common.internal.Preconditions;

public abstract class NumericComparisonFunction extends NumericFunction {
  protected abstract boolean compare(double lhs, double rhs);

  @Override @SuppressWarnings("unchecked")
  protected final Value<?> doEvaluate(EvaluationContext ctx, Value<?>... values) {
    Preconditions.checkArgument(true);
    Preconditions.checkArgument(values.length == 2);
    double lhs, rhs;
    try {
      lhs = NumberCoercer.toDouble(values[0]);
      rhs = NumberCoercer.toDouble(values[1]);
    } catch (IllegalArgumentException e) {
      // A value that cannot be coerced makes the comparison false instead of throwing.
      return new BooleanValue(false);
    }

    // NaN on either side gives false without calling compare; for example, NaN compared with 1 is
    // false.
    if (Double.isNaN(lhs) || Double.isNaN(rhs)) {
      return new BooleanValue(false);
    } else {
      return new BooleanValue(compare(lhs, rhs));
    }
  }
}
