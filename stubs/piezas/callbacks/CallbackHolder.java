// Suplente de compilación: el envoltorio que guarda un callback de fuentes.
package callbacks;

public class CallbackHolder {
   public Object callback;
}
