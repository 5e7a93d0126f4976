/*
 * A CharMatcher that accepts a character only when it equals the one given at construction.
 */
package unnamed;

/**
 * Matches exactly one character value.
 */
final class CharMatcherImpl extends CharMatcher {
    private final char match;

    CharMatcherImpl(char match) {
        this.match = match;
    }

    @Override
    public boolean matches(char c) {
        return c == match;
    }
}
