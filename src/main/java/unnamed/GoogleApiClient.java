package unnamed;

/**
 * The client a StatusTask is started for; it carries nothing the task reads.
 */
public class GoogleApiClient {
}
