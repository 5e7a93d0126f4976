/*
 * Choices for how content is encoded: automatic, text, byte or numeric.
 */
package unnamed;

public enum EncodingMode {
  AUTO,
  TEXT,
  BYTE,
  NUMERIC
}
