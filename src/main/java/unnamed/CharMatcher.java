/*
 * Abstract single-character test; forChar returns an implementation built around one given char.
 */
package unnamed;

import org.jspecify.nullness.NullMarked;

@NullMarked
public abstract class CharMatcher {
  protected CharMatcher() {
  }

  public static CharMatcher forChar(char singleChar) {
    return new CharMatcherImpl(singleChar);
  }

  public abstract boolean matches(char singleChar);
}
