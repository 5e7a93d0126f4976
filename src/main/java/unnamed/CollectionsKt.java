/*
 * Static list helpers that wrap arrays and lists as Kotlin-style collections, rejecting null
 * arguments through Intrinsics checks.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

class CollectionsKt {
  public static <T> ArrayList<T> arrayListOf(T ... elements) {
    Intrinsics.checkNotNullParameter(elements, "elements");
    // An empty varargs array gives a fresh empty ArrayList; otherwise the ArrayList constructor
    // copies the wrapped elements, so later writes to the array do not reach the result.
    return elements.length == 0 ? new ArrayList<T>() : new ArrayList<T>(new ArrayAsList<T>(elements, true));
  }
  
  public static final <T> Collection<T> asCollection(T[] arrayAsList) {
    Intrinsics.checkNotNullParameter(arrayAsList, "<this>");
    return new ArrayAsList<T>(arrayAsList, false);
  }
  
  public static <T> List<T> emptyListOf() {
    return (List<T>)EmptyList.INSTANCE;
  }
  
  public static final <T> int lastIndexOf(final List<? extends T> list) {
    Intrinsics.checkNotNullParameter(list, "<this>");
    // Gives -1 for an empty list, since it is size minus one.
    return list.size() - 1;
  }
  
  public static <T> List<T> listOf(T... elements) {
    Intrinsics.checkNotNullParameter(elements, "elements");
    final List<T> empty;
    // A non-empty array is viewed as a list backed by that array rather than copied; zero elements
    // give the shared empty list.
    if (elements.length > 0) {
      empty = ArraysKt.asList(elements);
    }
    else {
      empty = kotlin.collections.CollectionsKt.emptyList();
    }
    return empty;
  }
  
  public static final <T> List<T> toListOrEmpty(final List<? extends T> list) {
    Intrinsics.checkNotNullParameter(list, "<this>");
    final int size = list.size();
    List<T> empty;
    // Size 0 maps to the shared empty list, size 1 to a new single-element list, and larger lists
    // come back as the same instance, cast.
    if (size != 0) {
      if (size != 1) {
        empty = (List<T>)list;
      }
      else {
        empty = kotlin.collections.CollectionsKt.listOf((T)list.get(0));
      }
    }
    else {
      empty = kotlin.collections.CollectionsKt.emptyList();
    }
    return empty;
  }
  
  public static void throwIndexOverflow() {
    throw new ArithmeticException("Index overflow has happened.");
  }
}
