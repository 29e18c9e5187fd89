// Suplente de compilación: RecyclerView con los campos ofuscados que lee CallbackRunnable (v = layout congelado, m = LayoutManager).
package androidx.recyclerview.widget;

import layout.ScrollLayout;

public class RecyclerView {
   public boolean v;
   public ScrollLayout m;
}
