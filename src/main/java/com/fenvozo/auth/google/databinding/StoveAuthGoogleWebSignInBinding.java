/*
 * Binds the Google web sign-in layout's close button, web view and title text, each looked up by
 * id once when the binding is made; inflate builds the layout detached and hands it to bind.
 */
package com.fenvozo.auth.google.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.fenvozo.auth.google.R;

/** View binding of layout stove_auth_google_web_sign_in (written by hand: no binding compiler runs here). */
public final class StoveAuthGoogleWebSignInBinding implements ViewBinding {
    private final View rootView;
    public final Button closeButton;
    public final WebView webView;
    public final TextView titleText;

    /**
     * findViewById gives null for an id the layout lacks, so a field can be null when bound to
     * another layout.
     */
    private StoveAuthGoogleWebSignInBinding(View rootView) {
        this.rootView = rootView;
        this.closeButton = rootView.findViewById(R.id.close_button);
        this.webView = rootView.findViewById(R.id.web_view);
        this.titleText = rootView.findViewById(R.id.title_text);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static StoveAuthGoogleWebSignInBinding inflate(LayoutInflater inflater) {
        // The caller attaches the returned root itself.
        return bind(inflater.inflate(R.layout.stove_auth_google_web_sign_in, null, false));
    }

    public static StoveAuthGoogleWebSignInBinding bind(View rootView) {
        return new StoveAuthGoogleWebSignInBinding(rootView);
    }
}
