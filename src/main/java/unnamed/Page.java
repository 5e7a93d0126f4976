package unnamed;

/**
 * One rendered page of a document: its root container.
 */
public class Page {

    private final ParentNode container;

    Page(ParentNode container) {
        this.container = container;
    }

    public ParentNode getContainer() {
        return container;
    }
}
