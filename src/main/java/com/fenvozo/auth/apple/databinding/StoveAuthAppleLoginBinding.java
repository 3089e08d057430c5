/*
 * Binds the Apple sign-in layout's views: each is looked up by id once, when the binding is made,
 * and kept in a final field; inflate builds the layout detached and passes it to bind.
 */
package com.fenvozo.auth.apple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import androidx.viewbinding.ViewBinding;
import com.fenvozo.auth.apple.R;

/** View binding of layout stove_auth_apple_login (written by hand: no binding compiler runs here). */
public final class StoveAuthAppleLoginBinding implements ViewBinding {
    private final View rootView;
    public final Button closeButton;
    public final WebView webView;
    /** The loading indicator: its root is shown while a page loads. */
    public final ViewBinding progress;

    private StoveAuthAppleLoginBinding(View rootView) {
        this.rootView = rootView;
        this.closeButton = rootView.findViewById(R.id.close_button);
        this.webView = rootView.findViewById(R.id.web_view);
        View progressView = rootView.findViewById(R.id.progress);
        // ViewBinding has one method, getRoot, so this lambda makes the loading view reachable as
        // a binding whose root it is.
        this.progress = () -> progressView;
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static StoveAuthAppleLoginBinding inflate(LayoutInflater inflater) {
        // A null parent with attach false leaves adding the root view to the caller.
        return bind(inflater.inflate(R.layout.stove_auth_apple_login, null, false));
    }

    public static StoveAuthAppleLoginBinding bind(View rootView) {
        return new StoveAuthAppleLoginBinding(rootView);
    }
}
