package unnamed;

/**
 * Output of CodeScanContract: the scanned text, or null when the scan was cancelled.
 */
public class CodeScanResult {

    private final String contents;

    public CodeScanResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
