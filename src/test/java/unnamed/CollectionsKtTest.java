/*
 * Pins down which CollectionsKt helpers copy, which ones wrap the caller's array so that writes
 * pass through in both directions, and which ones return the shared EmptyList singleton. It also
 * checks the errors thrown for a null receiver, an index overflow and a read from the empty list.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import kotlin.collections.EmptyList;
import org.junit.Test;

public class CollectionsKtTest {
    @Test
    public void arrayListOfCopiesIntoNewMutableList() {
        String[] a = {"a", "b"};
        // arrayListOf copies the array: the later write to a does not show in the list, and the
        // list can grow.
        ArrayList<String> list = CollectionsKt.arrayListOf(a);
        list.add("c");
        a[0] = "z";
        assertEquals(Arrays.asList("a", "b", "c"), list);
        ArrayList<String> empty = CollectionsKt.arrayListOf();
        empty.add("x");
        // Each call to the empty arrayListOf gives a new list, unlike listOf, which returns the
        // shared empty instance.
        assertNotSame(empty, CollectionsKt.arrayListOf());
    }

    @Test
    public void listOfIsSharedEmptyOrViewOverArray() {
        assertSame(EmptyList.INSTANCE, CollectionsKt.listOf());
        assertSame(EmptyList.INSTANCE, CollectionsKt.emptyListOf());
        String[] a = {"a", "b"};
        List<String> list = CollectionsKt.listOf(a);
        // listOf over an array writes through to the array, and asCollection reads the array live.
        list.set(1, "c");
        assertEquals("c", a[1]);
        Collection<String> view = CollectionsKt.asCollection(a);
        a[0] = "d";
        assertEquals(Arrays.asList("d", "c"), new ArrayList<>(view));
    }

    @Test
    public void toListOrEmptyBySize() {
        assertSame(EmptyList.INSTANCE, CollectionsKt.toListOrEmpty(new ArrayList<String>()));
        // A single element gives an unmodifiable list of its own, while a list with more elements
        // is returned as the same object.
        List<String> one = CollectionsKt.toListOrEmpty(new ArrayList<>(List.of("a")));
        assertEquals(List.of("a"), one);
        assertThrows(UnsupportedOperationException.class, () -> one.add("b"));
        List<String> more = new ArrayList<>(List.of("a", "b"));
        assertSame(more, CollectionsKt.toListOrEmpty(more));
    }

    @Test
    public void lastIndexOfAndErrors() {
        assertEquals(-1, CollectionsKt.lastIndexOf(List.of()));
        assertEquals(2, CollectionsKt.lastIndexOf(List.of(1, 2, 3)));
        NullPointerException e = assertThrows(NullPointerException.class, () -> CollectionsKt.lastIndexOf(null));
        // The message names the receiver parameter, as Kotlin's generated null checks do.
        assertTrue(e.getMessage().endsWith("parameter <this>"));
        assertThrows(ArithmeticException.class, CollectionsKt::throwIndexOverflow);
        assertThrows(IndexOutOfBoundsException.class, () -> EmptyList.INSTANCE.get(0));
    }
}
