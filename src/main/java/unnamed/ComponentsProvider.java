/*
 * Strategy for getting Firebase components from a registrar; the default constant just calls the
 * registrar's getComponents.
 */
package unnamed;

import com.google.firebase.components.ComponentRegistrar;

import java.util.List;

public interface ComponentsProvider {
  ComponentsProvider componentsGetter = ComponentRegistrar::getComponents;

  List<com.google.firebase.components.Component<?>> getComponents(ComponentRegistrar componentRegistrar);
}
