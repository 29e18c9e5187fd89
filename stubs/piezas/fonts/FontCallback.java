// Suplente de compilación: FontsContractCompat.FontRequestCallback de androidx.core (el fallo al pedir una fuente).
package fonts;

public abstract class FontCallback {
   public abstract void onTypefaceRequestFailed(int reason);
}
