// Suplente de compilación: CreationExtras de Lifecycle (el mapa de extras).
package viewmodel;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Extras {
   public final Map<Object, Object> map = new LinkedHashMap<>();
}
