/*
 * Gives the full-screen fragment layout its typed entry points: inflate builds the view tree
 * through the data-binding runtime, and bind wraps a tree that is already inflated. Both use the
 * default binding component. The shared views, variables and rebind steps come from
 * ViewFragmentBinding.
 */
package com.fenvozo.view.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.view.R;

/** Binding of layout stove_view_fragment_full: a full-screen page under a navigation bar. */
public abstract class StoveViewFragmentFullBinding extends ViewFragmentBinding {
  protected StoveViewFragmentFullBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
  }

  public static StoveViewFragmentFullBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.stove_view_fragment_full, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static StoveViewFragmentFullBinding bind(View view) {
    // The explicit cast throws ClassCastException if the runtime returns a binding of another type
    // for this layout.
    return (StoveViewFragmentFullBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.stove_view_fragment_full);
  }
}
