package unnamed;

import com.google.firebase.components.ComponentRegistrar;

import java.util.List;

public interface ComponentsProvider {
  /**
   * Default getter that asks the registrar directly for its components.
   */
  ComponentsProvider componentsGetter = ComponentRegistrar::getComponents;

  List<RegistrarComponent<?>> getComponents(ComponentRegistrar componentRegistrar);
}
