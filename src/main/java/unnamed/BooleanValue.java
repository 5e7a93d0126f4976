/*
 * Value wrapping a boolean; the super call boxes it to Boolean.
 */
package unnamed;

public class BooleanValue extends Value<Boolean> {
    public BooleanValue(boolean b) {
        super(b);
    }
}
