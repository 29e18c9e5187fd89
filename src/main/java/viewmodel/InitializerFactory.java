/*
 * Creates a view model when any stored initializer's modelClass equals the requested class,
 * returning a new SavedStateHandlesVM. If none match, it throws instead of returning null.
 */
package viewmodel;

import androidx.lifecycle.SavedStateHandlesVM;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

public final class InitializerFactory implements ViewModelProvider.Factory {
   public final Initializer[] initializers;

   public InitializerFactory(Initializer... initializers) {
      // Called with no arguments the array is empty, so every create call throws.
      this.initializers = initializers;
   }

   @Override
   public final ViewModel create(Class modelClass, CreationExtras extras) {
      SavedStateHandlesVM model = null;
      // every matching initializer is applied, so the last match wins
      for (Initializer initializer : initializers) {
         if (initializer.modelClass.equals(modelClass)) {
            model = new SavedStateHandlesVM();
         }
      }

      if (model == null) {
         // The message ends with the requested class's name.
         throw new IllegalArgumentException("No initializer set for given class ".concat(modelClass.getName()));
      }
      return model;
   }
}
