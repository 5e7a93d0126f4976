/*
 * Placeholder that ignores its parameter and passes null to the superclass.
 */
package unnamed;

final class NoOpPlaceholder extends Placeholder {
  NoOpPlaceholder(Parameter parameter) {
    super(null);
  }
}
