// Suplente de compilación: BottomSheetBehavior de Material, con C (llevar la hoja a un estado) como lo nombra ServiceDispatcher.
package com.google.android.material.bottomsheet;

import android.view.View;

public class BottomSheetBehavior {
   public int state;

   public void C(View child, int state, boolean animate) {
      this.state = state;
   }
}
