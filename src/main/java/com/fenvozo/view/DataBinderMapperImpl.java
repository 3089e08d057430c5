/*
 * Maps the full and popup view fragment layouts to their binding classes by the root view's tag,
 * maps those tags back to layout ids, and names binding variable ids; other layouts are left to
 * the base-adapters mapper listed as a dependency.
 */
package com.fenvozo.view;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.fenvozo.view.databinding.StoveViewFragmentFullBindingImpl;
import com.fenvozo.view.databinding.StoveViewFragmentPopupBindingImpl;

import java.util.Collections;
import java.util.List;

/**
 * This module's binding mapper, in the form the data-binding compiler generates (none runs in this
 * build): the two view fragment layouts, found by their root's tag, and the binding variable names
 * of its BR (the ids are the indexes).
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Reordering or inserting a name shifts the answer of convertBrIdToString for every later id.
   */
  private static final String[] BR_NAMES = {"_all", "config", "data", "equalNewPassword",
      "incorrectCurrentPassword", "isLayoutDirectionRTL", "orientation", "viewModel"};

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // Other layout ids answer null rather than failing, so another mapper can take them.
    if (layoutId != R.layout.stove_view_fragment_full && layoutId != R.layout.stove_view_fragment_popup) {
      return null;
    }
    Object tag = view.getTag();
    // A missing root tag is an error only for these two layouts.
    if (tag == null) {
      throw new RuntimeException("view must have a tag");
    }
    if ("layout/stove_view_fragment_full_0".equals(tag)) {
      return new StoveViewFragmentFullBindingImpl(bindingComponent, view);
    }
    if ("layout/stove_view_fragment_popup_0".equals(tag)) {
      return new StoveViewFragmentPopupBindingImpl(bindingComponent, view);
    }
    // A tag from another layout or variant fails with the layout's resource name and the tag
    // received.
    throw new IllegalArgumentException("The tag for " + view.getResources().getResourceEntryName(layoutId)
        + " is invalid. Received: " + tag);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // Multi-root layouts are never bound here; null for every layout.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if ("layout/stove_view_fragment_full_0".equals(tag)) {
      return R.layout.stove_view_fragment_full;
    }
    if ("layout/stove_view_fragment_popup_0".equals(tag)) {
      return R.layout.stove_view_fragment_popup;
    }
    // Unknown tags answer 0, meaning no layout here.
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Out-of-range ids, negatives included, answer null instead of throwing.
    return localId >= 0 && localId < BR_NAMES.length ? BR_NAMES[localId] : null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    return Collections.singletonList(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
  }
}
