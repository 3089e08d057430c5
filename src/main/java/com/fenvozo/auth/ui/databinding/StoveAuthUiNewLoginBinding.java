/*
 * A plain view binding for the new-login screen: it keeps the inflated root and typed references
 * to its views, with no data variables. Its constructor is private, so inflate is the only way to
 * get one.
 */
package com.fenvozo.auth.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenvozo.auth.ui.R;

/** View binding of layout stove_auth_ui_new_login (no data binding: its views by id). */
public final class StoveAuthUiNewLoginBinding implements ViewBinding {
  private final View rootView;
  public final Button closeButton;
  public final ScrollView scrollView;
  public final RecyclerView listView;
  public final Button moreButton;
  public final StoveAuthUiProgressBinding progress;

  private StoveAuthUiNewLoginBinding(View rootView) {
    this.rootView = rootView;
    closeButton = rootView.findViewById(R.id.closeButton);
    scrollView = rootView.findViewById(R.id.scrollView);
    listView = rootView.findViewById(R.id.listView);
    moreButton = rootView.findViewById(R.id.moreButton);
    progress = StoveAuthUiProgressBinding.bind(rootView.findViewById(R.id.progress));
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  public static StoveAuthUiNewLoginBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating with false still takes layout params from parent but returns the new root itself,
    // which the binding must keep; attaching is then done by hand.
    View root = inflater.inflate(R.layout.stove_auth_ui_new_login, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return new StoveAuthUiNewLoginBinding(root);
  }
}
