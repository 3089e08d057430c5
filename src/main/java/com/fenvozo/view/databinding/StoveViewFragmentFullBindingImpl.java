/*
 * Adds one step to each rebind of the full layout: a margin on all four sides of the page
 * container. It runs after the parent's button setup.
 */
package com.fenvozo.view.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.fenvozo.view.R;
import com.fenvozo.view.ViewBindingAdapter;

/** Binding of layout/stove_view_fragment_full_0: a page that is not full screen keeps a margin around it. */
public class StoveViewFragmentFullBindingImpl extends StoveViewFragmentFullBinding {
  public StoveViewFragmentFullBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }

  @Override
  protected void executeBindings() {
    super.executeBindings();
    // With no configuration yet there is nothing to size, so the margins keep whatever values they
    // had.
    if (mConfig == null) {
      return;
    }
    // Example: at density 2, a page that is not full screen gets 16 × 2 = 32 px on every side, and
    // a full-screen page gets 0.
    float margin = mConfig.isFullScreen() ? 0 : dp(16);
    View container = getRoot().findViewById(R.id.container);
    ViewBindingAdapter.setLayoutMarginTop(container, margin);
    ViewBindingAdapter.setLayoutMarginBottom(container, margin);
    ViewBindingAdapter.setLayoutMarginStart(container, margin);
    ViewBindingAdapter.setLayoutMarginEnd(container, margin);
  }
}
