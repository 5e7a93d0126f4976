package unnamed;

/**
 * Input of CodeScanContract. The scanner app runs with its own defaults, so there is nothing to set.
 */
public class CodeScanOptions {
}
