package com.fenvozo.view.databinding;

import android.content.res.Configuration;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import com.fenvozo.view.R;
import com.fenvozo.view.ViewBindingAdapter;

/**
 * Binding of layout/stove_view_fragment_popup_0: the card is wide in landscape and tall in
 * portrait, sits at the bottom as a bottom sheet (else in the middle), and keeps its top close
 * button at the reading direction's end.
 */
public class StoveViewFragmentPopupBindingImpl extends StoveViewFragmentPopupBinding {
  public StoveViewFragmentPopupBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }

  @Override
  protected void executeBindings() {
    super.executeBindings();
    if (mConfig == null) {
      return;
    }
    View card = getRoot().findViewById(R.id.card);
    ViewBindingAdapter.setConstraintDimensionRatio(card,
        mOrientation == Configuration.ORIENTATION_LANDSCAPE ? "16:9" : "3:4");
    ((ConstraintLayout.LayoutParams) card.getLayoutParams()).verticalBias = mConfig.isBottomSheetView() ? 1f : 0.5f;
    ViewBindingAdapter.setLayoutMarginStart(topCloseButton, 0);
    ViewBindingAdapter.setLayoutMarginEnd(topCloseButton, dp(8));
    card.requestLayout();
  }
}
