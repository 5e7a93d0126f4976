package unnamed;

/**
 * One action of a page, as parsed from an action string.
 */
public class Action {

    /**
     * Public and mutable; null until something assigns it.
     */
    public String path;
}
