package unnamed;

/**
 * A cell of a component's children list: a component of its own that also points at the
 * component it belongs to.
 */
public class WidgetCell extends Component {

    /**
     * The component whose children list holds this cell.
     */
    public Component component;
}
