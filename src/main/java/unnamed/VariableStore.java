package unnamed;

/**
 * The variables of a page context (see ComponentRegistry.getVariables()).
 */
public class VariableStore {
}
