// Suplente de compilación: ViewModel de Lifecycle con el nombre ofuscado t0_2.
package androidx.lifecycle;

public abstract class t0_2 {
}
