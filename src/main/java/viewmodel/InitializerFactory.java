package viewmodel;

import androidx.lifecycle.p0_2;
import androidx.lifecycle.t0_2;
import androidx.lifecycle.w0_2;

public final class InitializerFactory implements w0_2 {
   public final Initializer[] initializers;

   public InitializerFactory(Initializer... initializers) {
      this.initializers = initializers;
   }

   @Override
   public final t0_2 b(Class modelClass, MutableExtras extras) {
      p0_2 model = null;
      // every matching initializer is applied, so the last match wins
      for (Initializer initializer : initializers) {
         if (initializer.modelClass.equals(modelClass)) {
            model = new p0_2();
         }
      }

      if (model == null) {
         throw new IllegalArgumentException("No initializer set for given class ".concat(modelClass.getName()));
      }
      return model;
   }
}
