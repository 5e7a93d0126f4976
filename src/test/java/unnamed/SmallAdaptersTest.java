/*
 * Unit tests for small adapter and builder classes: an iterator over an indexed source that starts
 * at a given index, an iterator that wraps strings into NameValue objects, a lazy flag provider,
 * and builders that pass their inputs straight through. Each test builds its object directly and
 * shares no state with the others.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.junit.Test;

public class SmallAdaptersTest {
    @Test
    public void listIndexIteratorStartsAtIndex() {
        // The source has size 3 and elements "e0" to "e2". Starting at index 1, next() yields "e1"
        // and then "e2", after which the iterator is exhausted.
        ListIndexIterator it = new ListIndexIterator(new IndexedSource() {
            @Override
            public int size() {
                return 3;
            }

            @Override
            public Object get(int i) {
                return "e" + i;
            }
        }, 1);
        assertEquals("e1", it.next());
        assertEquals("e2", it.next());
        assertFalse(it.hasNext());
        assertThrows(NoSuchElementException.class, it::next);
    }

    @Test
    public void stringIteratorAdapterWrapsStrings() {
        // The second element is an Integer, so next() is expected to fail with ClassCastException.
        // hasNext() being false afterwards shows the failed element was still consumed.
        StringIteratorAdapter it = new StringIteratorAdapter(List.<Object>of("a", 1).iterator());
        assertEquals("a", ((NameValue) it.next()).name);
        assertTrue(it.hasNext());
        assertThrows(ClassCastException.class, it::next);
        assertFalse(it.hasNext());
    }

    @Test
    public void lazyProviderAsksOnce() {
        List<Flags> made = new ArrayList<>();
        // The supplier records each Flags it builds. An empty list before the first getFlags()
        // shows creation is deferred, and one entry after two calls shows the supplier ran once.
        FlagProvider lazy = FlagProviders.lazy(() -> {
            Flags f = () -> true;
            made.add(f);
            return f;
        });
        assertTrue(made.isEmpty());
        assertSame(lazy.getFlags(), lazy.getFlags());
        assertEquals(1, made.size());
    }

    @Test
    public void buildersPassValuesThrough() {
        assertEquals("h.example", new InAppMessagingService().createService("h.example").host);
        Map<String, String> params = Map.of("a", "1");
        Request r = new RequestFactory().create("https://x/y", params);
        assertEquals("https://x/y", r.url);
        assertSame(params, r.params);
        // Even when it is built with a Parameter, the placeholder's parameter field is expected to
        // stay null.
        assertNull(new NoOpPlaceholder(new Parameter()).parameter);
        List<com.google.firebase.components.Component<?>> components = new ArrayList<>();
        // The getter must return the very list that the registrar lambda supplies, not a copy.
        assertSame(components, ComponentsProvider.componentsGetter.getComponents(() -> components));
    }
}
