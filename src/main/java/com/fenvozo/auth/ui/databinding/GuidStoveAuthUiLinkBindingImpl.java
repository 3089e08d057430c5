package com.fenvozo.auth.ui.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.fenvozo.auth.ui.R;

/** Binding of layout/guid_stove_auth_ui_link_0 (LandImpl: layout-land): the header texts of data; the channel note only for members. */
public class GuidStoveAuthUiLinkBindingImpl extends GuidStoveAuthUiLinkBinding {
  public GuidStoveAuthUiLinkBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }

  @Override
  protected void executeBindings() {
    super.executeBindings();
    if (mData == null) {
      return;
    }
    setText(R.id.title, mData.getTitle());
    setText(R.id.description, mData.getDescription());
    setText(R.id.subDescription, mData.getSubDescription());
    linkChannelDescription.setVisibility(mData.isLinkMain() ? View.GONE : View.VISIBLE);
  }
}
