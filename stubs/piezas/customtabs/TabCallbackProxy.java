// Suplente de compilación: el proxy de Custom Tabs que guarda el callback del cliente.
package customtabs;

public class TabCallbackProxy {
   public TabCallback callback;
}
