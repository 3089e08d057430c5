/*
 * The popup layout's binding adds one variable to the shared config and orientation: whether the
 * layout reads right to left. Its setter goes through changed, which marks the binding dirty,
 * notifies observers and schedules a rebind. setVariable routes that id here and hands every other
 * id to ViewFragmentBinding.
 */
package com.fenvozo.view.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.view.R;

import kr.ixralio.stovesdk.BR;

/** Binding of layout stove_view_fragment_popup: a page in a card over the game. */
public abstract class StoveViewFragmentPopupBinding extends ViewFragmentBinding {
  protected boolean mIsLayoutDirectionRTL;

  protected StoveViewFragmentPopupBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
  }

  public boolean getIsLayoutDirectionRTL() {
    return mIsLayoutDirectionRTL;
  }

  public void setIsLayoutDirectionRTL(boolean isLayoutDirectionRTL) {
    mIsLayoutDirectionRTL = isLayoutDirectionRTL;
    changed(BR.isLayoutDirectionRTL);
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Any other id, including config and orientation, falls through to the shared handler, which
    // returns false for ids it does not know.
    if (variableId != BR.isLayoutDirectionRTL) {
      return super.setVariable(variableId, variable);
    }
    // The cast unboxes the value, so a null variable throws NullPointerException and a non-Boolean
    // one throws ClassCastException.
    setIsLayoutDirectionRTL((Boolean) variable);
    return true;
  }

  public static StoveViewFragmentPopupBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.stove_view_fragment_popup, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static StoveViewFragmentPopupBinding bind(View view) {
    return (StoveViewFragmentPopupBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.stove_view_fragment_popup);
  }
}
