/*
 * Builds Extras whose map starts with every entry of another Extras, by default
 * DefaultExtras.INSTANCE.
 */
package viewmodel;

public final class MutableExtras extends Extras {
   public MutableExtras(int unused) {
      this(DefaultExtras.INSTANCE);
   }

   public MutableExtras(Extras initialExtras) {
      super();
      this.map.putAll(initialExtras.map);
   }
}
