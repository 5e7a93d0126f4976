package unnamed;

/**
 * A WBXML page document as received from the server. load() keeps the raw bytes; they are
 * decoded when the document is rendered.
 */
public class WbxmlDocument {

    private byte[] data;

    public void load(byte[] data) {
        this.data = data;
    }
}
