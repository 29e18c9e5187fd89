// Suplente de compilación: el ViewModel concreto ofuscado p0_2 que crea InitializerFactory.
package androidx.lifecycle;

public class p0_2 extends t0_2 {
}
