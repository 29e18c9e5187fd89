// Suplente de compilación: el LayoutManager de RecyclerView (su desplazamiento suave).
package layout;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ScrollLayout {
   public abstract void smoothScrollToPosition(RecyclerView recyclerView, int position);
}
