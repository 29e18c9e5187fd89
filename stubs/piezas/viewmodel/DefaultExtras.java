// Suplente de compilación: CreationExtras.Empty de Lifecycle.
package viewmodel;

public final class DefaultExtras extends Extras {
   public static final DefaultExtras INSTANCE = new DefaultExtras();
}
