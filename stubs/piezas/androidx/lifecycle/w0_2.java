// Suplente de compilación: ViewModelProvider.Factory de Lifecycle con el nombre ofuscado w0_2 (b = create con extras).
package androidx.lifecycle;

import viewmodel.MutableExtras;

public interface w0_2 {
   t0_2 b(Class modelClass, MutableExtras extras);
}
