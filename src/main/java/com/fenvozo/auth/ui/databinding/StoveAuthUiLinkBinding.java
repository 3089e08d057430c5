/*
 * Exposes the account-linking screen's views: back and close buttons, a progress overlay and a
 * RecyclerView list. The references are fixed in the constructor, so they point at the views
 * present when the binding was created.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvozo.auth.ui.R;

/** Binding of layout stove_auth_ui_link (layout-land too): the views the code reads. */
public abstract class StoveAuthUiLinkBinding extends BaseBinding {
  public final StoveAuthUiProgressBinding progress;
  public final Button backButton;
  public final Button closeButton;
  public final RecyclerView listView;

  protected StoveAuthUiLinkBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    progress = StoveAuthUiProgressBinding.bind(root.findViewById(R.id.progress));
    backButton = root.findViewById(R.id.backButton);
    closeButton = root.findViewById(R.id.closeButton);
    // Nothing here sets an adapter or layout manager on the list, so the caller supplies both
    // before any rows appear.
    listView = root.findViewById(R.id.listView);
  }

  public static StoveAuthUiLinkBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.stove_auth_ui_link, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  /**
   * The cast assumes the view was inflated from this layout; a binding of another type makes it
   * throw ClassCastException.
   */
  public static StoveAuthUiLinkBinding bind(View view) {
    return (StoveAuthUiLinkBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.stove_auth_ui_link);
  }
}
