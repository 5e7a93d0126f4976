/*
 * Holds a String in the generic Value wrapper, read back through get().
 */
package unnamed;

public class StringValue extends Value<String> {
    public StringValue(String s) {
        super(s);
    }
}
