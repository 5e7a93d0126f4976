/*
 * Tests for text matching and expression functions: CharMatcher, PatternRule's parsing of keys,
 * indexes and patterns, the platform-name function, and NumericComparisonFunction with its
 * operator supplied by an anonymous subclass. Each test creates fresh objects.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.regex.PatternSyntaxException;
import org.junit.Test;

public class TextAndFunctionsTest {
    @Test
    public void charMatcherMatchesOnlyItsChar() {
        CharMatcher m = CharMatcher.forChar('x');
        assertTrue(m.matches('x'));
        // The match is case-sensitive: 'X' does not match 'x'.
        assertFalse(m.matches('X'));
    }

    @Test
    public void patternRuleKeyAndIndex() {
        PatternRule r = new PatternRule();
        // The index starts at -1. Setting "3" sets it to 3, and the non-numeric "abc" that follows
        // is ignored, so 3 is kept.
        assertEquals(-1, r.getIndex());
        r.setIndex("3");
        r.setIndex("abc");
        assertEquals(3, r.getIndex());
        // Expected results: "$k$" gives "k" and "key" gives "ey". A null key still leaves the rule
        // keyed.
        r.setKey("$k$");
        assertEquals("k", r.getKey());
        r.setKey("key");
        assertEquals("ey", r.getKey());
        r.setKey(null);
        assertTrue(r.isKeyed());
    }

    @Test
    public void patternRuleMatchesByPatternOrFieldValue() {
        PatternRule r = new PatternRule();
        // With no pattern, the rule compares the two strings for equality, yet two empty strings
        // do not match.
        assertTrue(r.matches("abc", "abc"));
        assertFalse(r.matches("abc", "abd"));
        assertFalse(r.matches("", ""));
        r.setPattern("b+");
        // Once a pattern is set, "b+" matches inside "abbc" with a null second argument. "ac"
        // fails even though both strings are equal, so the pattern replaces the equality check.
        assertTrue(r.matches("abbc", null));
        assertFalse(r.matches("ac", "ac"));
        // The pattern is compiled when it is set, so "(" fails at setPattern rather than at match
        // time.
        assertThrows(PatternSyntaxException.class, () -> r.setPattern("("));
    }

    @Test
    public void platformNameTakesNoArguments() {
        // With no arguments, evaluate() yields "Android". Any argument is rejected with
        // IllegalArgumentException.
        assertEquals("Android", new PlatformNameFunction().evaluate(null).get());
        assertThrows(IllegalArgumentException.class,
                () -> new PlatformNameFunction().evaluate(null, new StringValue("x")));
    }

    @Test
    public void numericComparison() {
        // The subclass supplies only the operator, here lhs < rhs. The base class converts the
        // arguments and checks how many there are.
        NumericComparisonFunction lt = new NumericComparisonFunction() {
            @Override
            protected boolean compare(double lhs, double rhs) {
                return lhs < rhs;
            }
        };
        // Booleans count as 0 and 1; text is trimmed and parsed.
        assertEquals(true, lt.evaluate(null, new BooleanValue(false), new StringValue(" 0.5 ")).get());
        assertEquals(false, lt.evaluate(null, new StringValue("3"), new StringValue("2")).get());
        // "NaN" parses, but every comparison with NaN is false.
        assertEquals(false, lt.evaluate(null, new StringValue("NaN"), new StringValue("2")).get());
        // Unparsable text and null text both give false instead of throwing.
        assertEquals(false, lt.evaluate(null, new StringValue("one"), new StringValue("2")).get());
        assertEquals(false, lt.evaluate(null, new StringValue(null), new StringValue("2")).get());
        // A single operand is rejected, because the comparison needs exactly two.
        assertThrows(IllegalArgumentException.class, () -> lt.evaluate(null, new StringValue("1")));
    }
}
