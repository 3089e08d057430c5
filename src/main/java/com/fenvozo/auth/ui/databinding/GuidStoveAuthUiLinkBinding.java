/*
 * Gives typed access to the account link screen and carries its LinkData as the data variable. The
 * constructor resolves each view once by id, including a nested progress binding. inflate and bind
 * build the binding through the default component. Values given to setData are drawn by the Impl's
 * executeBindings, which fills the header texts by id and toggles linkChannelDescription. No code
 * here binds the provider list in listView.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvozo.auth.ui.R;
import com.fenvozo.auth.ui.guid.LinkData;

/** Binding of layout guid_stove_auth_ui_link (layout-land too): the views the code reads. */
public abstract class GuidStoveAuthUiLinkBinding extends DataVariableBinding<LinkData> {
  public final GuidStoveAuthUiProgressBinding progress;
  public final Button backButton;
  public final Button closeButton;
  public final RecyclerView listView;
  public final TextView linkChannelDescription;

  protected GuidStoveAuthUiLinkBinding(Object bindingComponent, View root) {
    super(bindingComponent, root);
    progress = GuidStoveAuthUiProgressBinding.bind(root.findViewById(R.id.progress));
    backButton = root.findViewById(R.id.backButton);
    closeButton = root.findViewById(R.id.closeButton);
    listView = root.findViewById(R.id.listView);
    // linkChannelDescription is kept as a field because executeBindings sets its visibility. The
    // header texts are instead reached by id there.
    linkChannelDescription = root.findViewById(R.id.linkChannelDescription);
  }

  public static GuidStoveAuthUiLinkBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.guid_stove_auth_ui_link, parent, attachToParent,
        DataBindingUtil.getDefaultComponent());
  }

  public static GuidStoveAuthUiLinkBinding bind(View view) {
    return (GuidStoveAuthUiLinkBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.guid_stove_auth_ui_link);
  }
}
