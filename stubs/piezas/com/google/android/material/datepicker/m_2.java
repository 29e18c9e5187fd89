// Suplente de compilación: la clase ofuscada m_2 del selector de fechas de Material (i = su RecyclerView).
package com.google.android.material.datepicker;

import androidx.recyclerview.widget.RecyclerView;

public class m_2 {
   public RecyclerView i;
}
