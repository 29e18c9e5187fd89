// Suplente de compilación: ViewModelInitializer de Lifecycle (la clase del modelo que inicializa).
package viewmodel;

public class Initializer {
   public final Class modelClass;

   public Initializer(Class modelClass) {
      this.modelClass = modelClass;
   }
}
