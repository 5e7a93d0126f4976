package unnamed;

/**
 * The context of a displayed page: its component tree and its variables.
 */
public class ComponentRegistry {

    /**
     * Null until setComponentTree runs; both getters return this same tree.
     */
    private ParentNode componentTree;
    private final VariableStore variables = new VariableStore();

    public ParentNode getCurrentPage() {
        return componentTree;
    }

    public ParentNode getComponentTree() {
        return componentTree;
    }

    void setComponentTree(ParentNode tree) {
        componentTree = tree;
    }

    public VariableStore getVariables() {
        return variables;
    }
}
