/*
 * One boolean switch, which FlagsModule answers from a stored preference value.
 */
package unnamed;

public interface Flags {
    boolean isEnabled();
}
