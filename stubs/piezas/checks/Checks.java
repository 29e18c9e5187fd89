// Suplente de compilación: Preconditions de androidx.core (requireNonNull con mensaje).
package checks;

public final class Checks {
   public static <T> T requireNonNull(String message, T value) {
      if (value == null) {
         throw new NullPointerException(message);
      }
      return value;
   }
}
