package unnamed;

/**
 * Only a namespace; the private constructor keeps it from being instantiated.
 */
public final class Api {
    private Api() {
    }

    /**
     * A connected client an API call runs on.
     */
    public interface Client {
    }
}
