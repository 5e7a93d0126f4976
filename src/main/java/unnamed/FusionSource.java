/*
 * Fusible source whose requestFusion takes a requested mode and returns an int.
 */
package unnamed;

public interface FusionSource<T> extends Fusible<T> {
  int requestFusion(int requestedMode);
}
