/*
 * Iterator over an IndexedSource from a start index; the size is fixed at construction and each
 * element is fetched by position.
 */
package unnamed;

final class ListIndexIterator extends IndexedIterator {

  private final IndexedSource source;

  ListIndexIterator(IndexedSource source, int index) {
    super(source.size(), index);
    this.source = source;
  }

  @Override
  protected final Object elementAt(int i) {
    return source.get(i);
  }
}
