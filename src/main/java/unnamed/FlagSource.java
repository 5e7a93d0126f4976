/*
 * Reports both whether a switch is turned on and whether it is supported.
 */
package unnamed;

public interface FlagSource {
    boolean isEnabled();

    boolean isSupported();
}
